// Stand-in for the publisher's content server (the CMS behind mobilepush.php, bbsapi/*.php, the
// update API, the web pages and the uploaded images), which cannot be had here. It serves http on
// 127.0.0.1:80 and https on 127.0.0.1:443 for every host name the app uses (see stubs/hosts), reads
// its content from stubs/cms/content.json (or the file the system property cms.data names) and keeps
// what users change (accounts, tokens, replies, collections, subscriptions, votes) in memory.
// Every answer is computed from the request and that state; the protocol is in shared/CMS.md.
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CmsServer {
	private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static boolean started;
	private static HttpServer http;
	private static HttpsServer https;
	private static JSONObject data;
	private static final Map<String, JSONObject> news = new HashMap<>();
	private static final Map<String, JSONObject> users = new HashMap<>();
	private static final Map<String, String> tokens = new HashMap<>();
	private static final List<String> plain = new ArrayList<>();

	private CmsServer() {
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("CMS stand-in serving http://127.0.0.1:80 and https://127.0.0.1:443");
		Thread.currentThread().join();
	}

	/** Starts the server in the background; a no-op when it already runs in this JVM. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		if (data == null) {
			reset();
		}
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", CmsServer::handle);
			http.start();
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
			https.createContext("/", CmsServer::handle);
			https.start();
		} catch (BindException alreadyUp) {
			// another class loader of this JVM started it already
		}
		started = true;
	}

	/** Stops serving, as an unreachable server would; start() serves again, with the same state. */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = null;
			https = null;
		}
		started = false;
	}

	/** Reloads the content file, forgetting what users changed. */
	public static synchronized void reset() throws IOException, JSONException {
		String file = System.getProperty("cms.data", "stubs/cms/content.json");
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		news.clear();
		users.clear();
		tokens.clear();
		plain.clear();
		JSONArray list = data.getJSONArray("news");
		for (int i = 0; i < list.length(); i++) {
			news.put(list.getJSONObject(i).getString("ID"), list.getJSONObject(i));
		}
		JSONArray accounts = data.getJSONArray("users");
		for (int i = 0; i < accounts.length(); i++) {
			users.put(accounts.getJSONObject(i).getString("username"), accounts.getJSONObject(i));
		}
	}

	/** The content and state, for a test to change the server's offer (e.g. the update). */
	public static synchronized JSONObject data() {
		return data;
	}

	/** What came over plain http since the last reset: each request's path, action and parameter names. */
	public static synchronized List<String> plainRequests() {
		return new ArrayList<>(plain);
	}

	private static SSLContext tlsContext() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("test.keystore", "target/tls/server.p12"))) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = params(exchange);
			byte[] body;
			String type = "application/json; charset=utf-8";
			synchronized (CmsServer.class) {
				if (!(exchange instanceof HttpsExchange)) {
					plain.add(path + "?action=" + params.get("action") + " " + params.keySet());
				}
				if (path.endsWith("/mobilepush.php")) {
					body = json(mobilepush(params.getOrDefault("action", ""), params));
				} else if (path.endsWith("/bbsapi/ajax_login.php")) {
					body = json(login(params));
				} else if (path.endsWith("/bbsapi/ajax_register.php")) {
					body = json(register(params));
				} else if (path.endsWith("/bbsapi/ajax_commit.php")) {
					body = json(commit(params));
				} else if (path.startsWith("/3g/api/") && "update".equals(params.get("action"))) {
					body = updateXml().getBytes(StandardCharsets.UTF_8);
					type = "text/xml; charset=utf-8";
				} else if (path.endsWith(".apk")) {
					body = apk(path.substring(path.lastIndexOf('/') + 1));
					type = "application/vnd.android.package-archive";
				} else if (path.matches(".*\\.(jpg|png|gif)$")) {
					body = image(path);
					type = path.endsWith(".jpg") ? "image/jpeg" : "image/png";
				} else {
					String page = path.startsWith("/3g/api/") ? params.get("action") : path.substring(path.lastIndexOf('/') + 1);
					JSONObject pages = data.getJSONObject("pages");
					if (page == null || !pages.has(page)) {
						send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
						return;
					}
					body = pages.getString(page).getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				}
			}
			send(exchange, 200, type, body);
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Sends the body; HEAD gets the length only, a Range request the asked bytes. */
	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (code == 200 && range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			int start = Integer.parseInt(bounds[0]);
			int end = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
			byte[] part = new byte[Math.max(0, end - start + 1)];
			System.arraycopy(body, start, part, 0, part.length);
			body = part;
			code = 206;
		}
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(code, -1);
		} else {
			exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		try (InputStream in = exchange.getRequestBody()) {
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static byte[] json(JSONObject answer) {
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static JSONObject ok(String message) throws JSONException {
		return new JSONObject().put("statecode", 1).put("message", message);
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("statecode", 0).put("message", message);
	}

	private static JSONObject mobilepush(String action, Map<String, String> p) throws JSONException {
		switch (action) {
		case "get_news_list":
			return newsList(p);
		case "get_news_content":
			return newsContent(p.get("id"));
		case "get_news_pic":
			return newsPictures(p.get("id"));
		case "get_news_reply":
			return replies(p);
		case "set_news_store":
		case "get_news_store":
		case "del_news_store":
			return collections(action, p);
		case "get_baokan_news":
			return paperIssue(p);
		case "get_baokan_history":
			return paperHistory(p.get("classid"));
		case "get_zhtnews_content":
			return topic(p.get("classid"));
		case "get_zhtnews_more":
			return topicMore(p);
		case "get_zhtnews_list":
			return topicList(p);
		case "get_news_vote":
			return vote(p);
		case "set_vote_up":
			return voteUp(p);
		case "get_dingyue_list":
			return subscriptions(p.get("oauth_token"));
		case "set_news_dingyue":
			return subscribe(p);
		case "set_push_data":
			return pushData(p);
		default:
			return fail("未知的操作：" + action);
		}
	}

	// ---------------------------------------------------------------- news

	private static int intParam(Map<String, String> p, String name, int fallback) {
		try {
			return Integer.parseInt(p.get(name));
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** One page of a list: data{totalpages, value}. */
	private static JSONObject page(List<JSONObject> items, Map<String, String> p) throws JSONException {
		int limit = Math.max(1, intParam(p, "limit", 10));
		int page = Math.max(0, intParam(p, "page", 0));
		JSONArray value = new JSONArray();
		for (int i = page * limit; i < Math.min(items.size(), (page + 1) * limit); i++) {
			value.put(items.get(i));
		}
		int totalPages = (items.size() + limit - 1) / limit;
		return ok("").put("data", new JSONObject().put("totalpages", totalPages).put("value", value));
	}

	private static boolean knownColumn(int classid) throws JSONException {
		JSONArray columns = data.getJSONArray("columns");
		for (int i = 0; i < columns.length(); i++) {
			if (columns.getJSONObject(i).getInt("classid") == classid) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject newsList(Map<String, String> p) throws JSONException {
		int classid = intParam(p, "classid", -1);
		if (!knownColumn(classid)) {
			return fail("栏目不存在");
		}
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject n : sortedNews()) {
			JSONArray in = n.getJSONArray("classid");
			for (int i = 0; i < in.length(); i++) {
				if (in.getInt(i) == classid) {
					items.add(item(n, false));
				}
			}
		}
		return page(items, p);
	}

	private static List<JSONObject> sortedNews() throws JSONException {
		List<JSONObject> all = new ArrayList<>();
		JSONArray list = data.getJSONArray("news");
		for (int i = 0; i < list.length(); i++) {
			all.add(list.getJSONObject(i));
		}
		all.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
		return all;
	}

	private static String seconds(String time) {
		return String.valueOf(LocalDateTime.parse(time, TIME).atZone(ZONE).toEpochSecond());
	}

	private static String picture(JSONObject n, String suffix) throws JSONException {
		return "http://cms.portal.example/uploads/" + n.getString("ID") + suffix + ".jpg";
	}

	/** A news item as every list shows it; unixTime gives PublishTime in unix seconds. */
	private static JSONObject item(JSONObject n, boolean unixTime) throws JSONException {
		String id = n.getString("ID");
		int isPic = n.optInt("IsPic");
		JSONObject item = new JSONObject().put("ID", id).put("title", n.getString("title"))
				.put("PublishTime", unixTime ? seconds(n.getString("time")) : n.getString("time"))
				.put("Url", n.optString("Url", "http://cms.portal.example/news/" + id + ".html"))
				.put("pic", isPic == 1 ? picture(n, "s") : "").put("ypic", isPic == 1 ? picture(n, "") : "")
				.put("Hits", n.optString("Hits", "0")).put("reply", String.valueOf(replyList(id).length()))
				.put("IsAtlas", n.optString("IsAtlas", "0")).put("IsPic", isPic).put("IsTitle", n.optInt("IsTitle"))
				.put("ClassID", String.valueOf(n.getJSONArray("classid").optInt(0))).put("absContent", n.getString("title"));
		JSONArray tuji = new JSONArray();
		JSONArray photos = n.optJSONArray("photos");
		for (int i = 0; photos != null && i < photos.length(); i++) {
			tuji.put(new JSONObject().put("ImageUrl", picture(n, "_p" + i)));
		}
		return item.put("tuji", tuji);
	}

	private static JSONObject newsContent(String id) throws JSONException {
		JSONObject n = news.get(id);
		if (n == null) {
			return fail("新闻不存在");
		}
		JSONArray img = new JSONArray();
		JSONArray images = n.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++) {
			img.put(new JSONObject().put("width", images.getJSONArray(i).getInt(0))
					.put("height", images.getJSONArray(i).getInt(1)).put("ref", "<!--IMG#" + i + "-->")
					.put("url", picture(n, "_" + i)));
		}
		String html = n.optString("content", "<p>" + n.getString("title") + "</p>");
		JSONObject content = new JSONObject().put("title", n.getString("title"))
				.put("Content", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)))
				.put("PublishTime", n.getString("time")).put("Source", n.optString("Source"))
				.put("reply", String.valueOf(replyList(id).length())).put("IMG", img);
		JSONArray related = new JSONArray();
		JSONArray ids = n.optJSONArray("related");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject r = item(news.get(ids.getString(i)), false);
			related.put(new JSONObject().put("ID", r.get("ID")).put("title", r.get("title")).put("pic", r.get("pic"))
					.put("Url", r.get("Url")));
		}
		return ok("").put("data", content).put("related", related);
	}

	private static JSONObject newsPictures(String id) throws JSONException {
		JSONObject n = news.get(id);
		if (n == null || !n.has("photos")) {
			return fail("图集不存在");
		}
		JSONArray photos = n.getJSONArray("photos");
		JSONArray value = new JSONArray();
		for (int i = 0; i < photos.length(); i++) {
			value.put(new JSONObject().put("ID", id + "_" + i).put("Title", photos.getJSONArray(i).getString(0))
					.put("Content", photos.getJSONArray(i).getString(1)).put("ImageUrl", picture(n, "_p" + i)));
		}
		return ok("").put("data", new JSONObject().put("total", photos.length()).put("value", value));
	}

	// ---------------------------------------------------------------- replies

	private static JSONArray replyList(String id) throws JSONException {
		JSONObject replies = data.getJSONObject("replies");
		if (!replies.has(id)) {
			replies.put(id, new JSONArray());
		}
		return replies.getJSONArray(id);
	}

	private static JSONObject replies(Map<String, String> p) throws JSONException {
		String id = p.get("aid");
		if (!news.containsKey(id)) {
			return fail("新闻不存在");
		}
		JSONArray all = replyList(id);
		int limit = Math.max(1, intParam(p, "limit", 10));
		int page = Math.max(0, intParam(p, "page", 0));
		JSONArray posts = new JSONArray();
		for (int i = all.length() - 1 - page * limit; i >= 0 && i > all.length() - 1 - (page + 1) * limit; i--) {
			JSONObject r = all.getJSONObject(i);
			JSONObject author = users.get(r.getString("author"));
			posts.put(new JSONObject().put("author", r.getString("author")).put("content", r.getString("content"))
					.put("dateline", seconds(r.getString("time")))
					.put("avatar", author == null ? "" : author.optString("photo")));
		}
		return ok("").put("data", new JSONObject().put("total", all.length()).put("posts", posts));
	}

	private static JSONObject user(String token) {
		String name = token == null ? null : tokens.get(token);
		return name == null ? null : users.get(name);
	}

	private static JSONObject commit(Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("oauth_token"));
		if (user == null) {
			return fail("请先登录");
		}
		if (!news.containsKey(p.get("tid"))) {
			return fail("新闻不存在");
		}
		String content = p.getOrDefault("content", "").trim();
		if (content.isEmpty()) {
			return fail("评论内容不能为空");
		}
		replyList(p.get("tid")).put(new JSONObject().put("author", user.getString("username")).put("content", content)
				.put("time", LocalDateTime.now(ZONE).format(TIME)));
		return ok("评论成功");
	}

	// ---------------------------------------------------------------- collections

	private static JSONObject collections(String action, Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("oauth_token"));
		if (user == null) {
			return fail("请先登录");
		}
		if (!user.has("collects")) {
			user.put("collects", new JSONArray());
		}
		JSONArray collects = user.getJSONArray("collects");
		String id = p.get("id");
		int at = -1;
		for (int i = 0; i < collects.length(); i++) {
			if (collects.getJSONObject(i).getString("ID").equals(id)) {
				at = i;
			}
		}
		if ("get_news_store".equals(action)) {
			List<JSONObject> items = new ArrayList<>();
			for (int i = collects.length() - 1; i >= 0; i--) {
				JSONObject c = collects.getJSONObject(i);
				items.add(item(news.get(c.getString("ID")), false).put("zt", c.getInt("zt")));
			}
			return page(items, p);
		}
		if (!news.containsKey(id)) {
			return fail("新闻不存在");
		}
		if ("del_news_store".equals(action)) {
			if (at < 0) {
				return fail("没有收藏这条新闻");
			}
			collects.remove(at);
			return ok("已取消收藏");
		}
		if (at >= 0) {
			return fail("已经收藏过了");
		}
		collects.put(new JSONObject().put("ID", id).put("zt", intParam(p, "zt", 0)));
		return ok("收藏成功");
	}

	// ---------------------------------------------------------------- papers

	/** Noon of the issue's date in the paper's zone, in unix seconds. */
	private static long issueSeconds(String date) {
		return LocalDate.parse(date).atTime(12, 0).atZone(ZONE).toEpochSecond();
	}

	private static List<JSONObject> issues(String classid) throws JSONException {
		List<JSONObject> found = new ArrayList<>();
		JSONArray all = data.getJSONArray("issues");
		for (int i = 0; i < all.length(); i++) {
			if (String.valueOf(all.getJSONObject(i).getInt("classid")).equals(classid)) {
				found.add(all.getJSONObject(i));
			}
		}
		found.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
		return found;
	}

	private static JSONObject paperIssue(Map<String, String> p) throws JSONException {
		List<JSONObject> issues = issues(p.get("classid"));
		JSONObject issue = issues.isEmpty() ? null : issues.get(0);
		if (p.containsKey("dates") && issue != null) {
			String date = java.time.Instant.ofEpochSecond(Long.parseLong(p.get("dates"))).atZone(ZONE).toLocalDate().toString();
			issue = null;
			for (JSONObject candidate : issues) {
				if (candidate.getString("date").equals(date)) {
					issue = candidate;
				}
			}
		}
		if (issue == null) {
			return fail("没有这一期报纸").put("pubtime", LocalDate.now(ZONE).toString());
		}
		JSONArray sections = new JSONArray();
		JSONArray parts = issue.getJSONArray("sections");
		for (int i = 0; i < parts.length(); i++) {
			JSONArray value = new JSONArray();
			JSONArray ids = parts.getJSONObject(i).getJSONArray("value");
			for (int j = 0; j < ids.length(); j++) {
				value.put(item(news.get(ids.getString(j)), false));
			}
			sections.put(new JSONObject().put("ClassCN", parts.getJSONObject(i).getString("ClassCN")).put("value", value));
		}
		return ok("").put("pubtime", issue.getString("date")).put("data", sections);
	}

	private static JSONObject paperHistory(String classid) throws JSONException {
		if (paper(intParam(Map.of("classid", classid == null ? "" : classid), "classid", -1)) == null) {
			return fail("报刊不存在");
		}
		JSONArray dates = new JSONArray();
		for (JSONObject issue : issues(classid)) {
			dates.put(new JSONObject().put("PublishTime", String.valueOf(issueSeconds(issue.getString("date")))));
		}
		return ok("").put("data", dates);
	}

	// ---------------------------------------------------------------- topics

	private static JSONObject topicGroup(JSONObject topic, String name) throws JSONException {
		JSONObject group = topic.getJSONObject("groups").getJSONObject(name);
		JSONArray value = new JSONArray();
		JSONArray ids = group.getJSONArray("value");
		for (int i = 0; i < ids.length(); i++) {
			value.put(item(news.get(ids.getString(i)), true));
		}
		return new JSONObject().put("title", group.getString("title")).put("value", value);
	}

	private static JSONObject topic(String id) throws JSONException {
		JSONObject topic = news.get(id);
		if (topic == null || !topic.has("groups")) {
			return fail("专题不存在");
		}
		JSONObject groups = new JSONObject().put("tuwen", topicGroup(topic, "tuwen"))
				.put("wenzi", topicGroup(topic, "wenzi")).put("tuji", topicGroup(topic, "tuji"));
		return ok("").put("Title", topic.getString("title")).put("toppic", picture(topic, ""))
				.put("reply", String.valueOf(replyList(id).length())).put("ID", id).put("data", groups);
	}

	private static JSONObject topicMore(Map<String, String> p) throws JSONException {
		JSONObject topic = news.get(p.get("classid"));
		String group = Map.of("pic", "tuwen", "txt", "wenzi", "tuji", "tuji").get(p.getOrDefault("type", ""));
		if (topic == null || !topic.has("groups") || group == null) {
			return fail("专题不存在");
		}
		JSONArray value = topicGroup(topic, group).getJSONArray("value");
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < value.length(); i++) {
			items.add(value.getJSONObject(i));
		}
		return page(items, p);
	}

	private static JSONObject topicList(Map<String, String> p) throws JSONException {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject n : sortedNews()) {
			if (n.has("groups")) {
				items.add(item(n, false));
			}
		}
		return page(items, p);
	}

	// ---------------------------------------------------------------- votes

	private static JSONObject vote(Map<String, String> p) throws JSONException {
		JSONObject n = news.get(p.get("id"));
		if (n == null || !n.has("vote")) {
			return fail("投票不存在");
		}
		JSONObject vote = n.getJSONObject("vote");
		JSONObject user = user(p.get("oauth_token"));
		boolean voted = user != null && vote.optJSONObject("voters") != null
				&& vote.getJSONObject("voters").has(user.getString("username"));
		JSONArray reply = new JSONArray();
		JSONArray posts = replies(Map.of("aid", n.getString("ID"), "limit", "3")).getJSONObject("data").getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			reply.put(posts.get(i));
		}
		JSONArray related = new JSONArray();
		JSONArray ids = n.optJSONArray("related");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			related.put(new JSONObject().put("ID", ids.getString(i)).put("title", news.get(ids.getString(i)).getString("title")));
		}
		String text = n.optString("content", n.getString("title"));
		JSONObject option = new JSONObject().put("ID", vote.getString("ID")).put("title", vote.getString("title"))
				.put("yitou", voted ? 1 : 0).put("value", vote.getJSONArray("options"));
		return ok("").put("pic", picture(n, "")).put("title", n.getString("title")).put("type", vote.getInt("type"))
				.put("Content", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)))
				.put("reply", reply).put("related", related).put("option", option);
	}

	private static JSONObject voteUp(Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("oauth_token"));
		if (user == null) {
			return fail("请先登录");
		}
		JSONObject n = news.get(p.get("newsid"));
		if (n == null || !n.has("vote") || !n.getJSONObject("vote").getString("ID").equals(p.get("id"))) {
			return fail("投票不存在");
		}
		JSONObject vote = n.getJSONObject("vote");
		if (!vote.has("voters")) {
			vote.put("voters", new JSONObject());
		}
		if (vote.getJSONObject("voters").has(user.getString("username"))) {
			return fail("您已经投过票了");
		}
		JSONArray options = vote.getJSONArray("options");
		for (int i = 0; i < options.length(); i++) {
			JSONObject option = options.getJSONObject(i);
			if (option.getString("ID").equals(p.get("oid"))) {
				option.put("voteNum", option.getInt("voteNum") + 1);
				vote.getJSONObject("voters").put(user.getString("username"), option.getString("ID"));
				return ok("投票成功").put("data", new JSONObject().put("value", options));
			}
		}
		return fail("选项不存在");
	}

	// ---------------------------------------------------------------- accounts and subscriptions

	private static JSONObject column(int classid) throws JSONException {
		JSONArray columns = data.getJSONArray("columns");
		for (int i = 0; i < columns.length(); i++) {
			if (columns.getJSONObject(i).getInt("classid") == classid) {
				return columns.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject paper(int classid) throws JSONException {
		JSONArray papers = data.getJSONArray("papers");
		for (int i = 0; i < papers.length(); i++) {
			if (papers.getJSONObject(i).getInt("classid") == classid) {
				return papers.getJSONObject(i);
			}
		}
		return null;
	}

	/** The columns (with orders) or papers the ids name. */
	private static JSONArray named(JSONArray ids, boolean papers) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject c = papers ? paper(ids.getInt(i)) : column(ids.getInt(i));
			JSONObject row = new JSONObject().put("title", c.getString("title")).put("classid", c.getInt("classid"));
			out.put(papers ? row.put("image", c.getString("image")) : row.put("orders", c.getInt("orders")));
		}
		return out;
	}

	private static JSONObject login(Map<String, String> p) throws JSONException {
		JSONObject user = users.get(p.get("username"));
		if (user == null || !user.getString("password").equals(p.get("password"))) {
			return fail("用户名或密码错误");
		}
		String token = newToken(user);
		if (p.containsKey("userid") && p.containsKey("channelId")) {
			user.put("push", new JSONObject().put("userid", p.get("userid")).put("channelId", p.get("channelId")));
		}
		return ok("登录成功").put("username", user.getString("username")).put("auth", token)
				.put("photo", user.optString("photo")).put("mobile", user.getString("mobile"))
				.put("uid", user.getString("uid")).put("user_agent", "hnrb-android")
				.put("lanmu", named(user.getJSONArray("lanmu"), false)).put("baokan", named(user.getJSONArray("baokan"), true));
	}

	private static String newToken(JSONObject user) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user.getString("username"));
		return token;
	}

	private static JSONObject register(Map<String, String> p) throws JSONException {
		String name = p.getOrDefault("username", "").trim();
		if (name.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
			return fail("用户名和密码不能为空");
		}
		if (users.containsKey(name)) {
			return fail("用户名已存在");
		}
		JSONObject defaults = data.getJSONObject("defaults");
		JSONObject user = new JSONObject().put("username", name).put("password", p.get("password"))
				.put("mobile", p.getOrDefault("mobile", "")).put("uid", String.valueOf(1000 + users.size()))
				.put("lanmu", new JSONArray(defaults.getJSONArray("lanmu").toString()))
				.put("baokan", new JSONArray(defaults.getJSONArray("baokan").toString()));
		data.getJSONArray("users").put(user);
		users.put(name, user);
		return ok("注册成功").put("data", new JSONObject().put("username", name).put("auth", newToken(user))
				.put("user_agent", "hnrb-android"));
	}

	private static JSONObject subscriptions(String token) throws JSONException {
		if (user(token) == null) {
			return fail("请先登录");
		}
		JSONArray lanmu = new JSONArray();
		JSONArray columns = data.getJSONArray("columns");
		for (int i = 0; i < columns.length(); i++) {
			if (columns.getJSONObject(i).has("orders")) {
				lanmu.put(columns.getJSONObject(i).getInt("classid"));
			}
		}
		JSONArray baokan = new JSONArray();
		JSONArray papers = data.getJSONArray("papers");
		for (int i = 0; i < papers.length(); i++) {
			baokan.put(papers.getJSONObject(i).getInt("classid"));
		}
		return ok("").put("lanmu", named(lanmu, false)).put("baokan", named(baokan, true));
	}

	private static JSONObject subscribe(Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("oauth_token"));
		if (user == null) {
			return fail("请先登录");
		}
		int classid = intParam(p, "classid", -1);
		boolean isPaper = paper(classid) != null;
		JSONObject col = column(classid);
		if (!isPaper && (col == null || !col.has("orders"))) {
			return fail("栏目不存在");
		}
		JSONArray mine = user.getJSONArray(isPaper ? "baokan" : "lanmu");
		int at = -1;
		for (int i = 0; i < mine.length(); i++) {
			if (mine.getInt(i) == classid) {
				at = i;
			}
		}
		if ("1".equals(p.get("cle"))) {
			if (at >= 0) {
				mine.remove(at);
			}
			return ok("已取消订阅");
		}
		if (at < 0) {
			mine.put(classid);
		}
		return ok("订阅成功");
	}

	private static JSONObject pushData(Map<String, String> p) throws JSONException {
		if (p.getOrDefault("userid", "").isEmpty() || p.getOrDefault("channelId", "").isEmpty()) {
			return fail("缺少推送绑定信息");
		}
		data.getJSONObject("pushes").put(p.get("userid"), p.get("channelId"));
		return ok("ok");
	}

	// ---------------------------------------------------------------- update, apk and images

	private static String updateXml() throws JSONException {
		JSONObject u = data.getJSONObject("update");
		String file = "hnrb-" + u.getString("versionName") + ".apk";
		String md5 = u.has("md5") ? u.getString("md5") : md5(apk(file));
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><name>" + u.getString("name") + "</name><versionCode>"
				+ u.getInt("versionCode") + "</versionCode><versionName>" + u.getString("versionName")
				+ "</versionName><url>http://app.newsportal.example/3g/apk/" + file + "</url><description>"
				+ u.getString("description") + "</description><md5>" + md5 + "</md5></update>";
	}

	/** The installer's bytes: made from its file name, so its md5 is stable. */
	private static byte[] apk(String file) {
		StringBuilder bytes = new StringBuilder("PK-stand-in ").append(file).append('\n');
		for (int i = 0; i < 200; i++) {
			bytes.append(file).append(' ').append(i).append('\n');
		}
		return bytes.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String md5(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A small picture, its colour taken from the path. */
	private static byte[] image(String path) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(path.hashCode() & 0xffffff));
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, path.endsWith(".jpg") ? "jpg" : "png", out);
		return out.toByteArray();
	}
}

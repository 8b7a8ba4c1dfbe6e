/*
 * Shows one news article by fetching its JSON from the server, Base64-decoding the body, swapping
 * image placeholders for clickable img tags and wrapping the result in an HTML template sized to
 * the screen before loading it into a WebView. onCreate and onNewIntent both read the article keys
 * from the intent and call getNewsDetailsData, whose callback also fills photoList and relateList.
 * Those lists later feed the photo viewer and the related-news rows. Reply and collect actions
 * require login: when logged out they start LoginActivity with a request code, and
 * onActivityResult resumes the chosen action. Share results arrive through the SDK listener and
 * are posted to shareHandler, which shows a toast.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.CollectNews;
import cn.com.elrotor.mobile.hnrb.unit.Content;
import cn.com.elrotor.mobile.hnrb.unit.DensityUtil;
import cn.com.elrotor.mobile.hnrb.unit.JsObject_Image;
import cn.com.elrotor.mobile.hnrb.unit.SnsShare;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives image taps from the WebView through the JavaScript bridge callback, and share outcomes
 * through the share SDK listener methods.
 */
public class NewsDetailActivity extends SherlockActivity implements
		JsObject_Image.OnClickImageCallback, PlatformActionListener {

	private MyApplication mApp;
	/**
	 * Article id, sent as the request parameter and appended to the user name to form the local
	 * collect key.
	 */
	private String ID = "";
	private String title;
	private String Url;
	private String pic;
	private RelativeLayout bglogoview;

	/**
	 * Template pieces assigned by initFont. getNewsDetailsData puts them in this order with the
	 * initial scale, title, source, publish time and body between them.
	 */
	private String HTML0;
	private String HTML1;
	private String HTML2;
	private String HTML3;
	private String HTML4;
	private String HTML5;

	/**
	 * Small set: title 18px, meta 10px, body 15px. Each set defines onclickimage, which forwards
	 * an index to the "onimage" object registered in onCreate.
	 */
	final private String HTML0_small_font = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta id=\"viewport\" name=\"viewport\" content=\"width=device-width, maximum-scale=2.0,minimum-scale=1.1,initial-scale=";
	final private String HTML1_small_font = "\" /><title></title><style type=\"text/css\"><!--*li{list-style-type:none;}img{border:0px;width:90%;clear: both; display: block; margin:auto; }#container{width:100%;margin:0px auto;overflow:hidden;zoom:1;background-image:url(images/bk-1.gif);background-repeat:no-repeat;}.head{width:90%;margin-top:20px;margin-left:5%;}.video{margin-top:16px;}--></style><script language=\"javascript\" type=\"text/javascript\">function onclickimage(index){ onimage.onclick(index); }</script></head><body><div><div style=\"font-size:18px; color:#333; line-height:1.2em;; font-weight:bold\">";
	final private String HTML2_small_font = "</div><div style=\"font-size:10px; color:#999; line-height:16px; padding:4px 0; overflow:hidden\"><div style=\"float:left; font-size:10px; padding-right:20px;\">";
	final private String HTML3_small_font = "</div><div style=\"float:left;\">";
	final private String HTML4_small_font = "</div></div><div style=\"padding:10px 0\"><div style=\"font-size:15px; color:#666; line-height:24px; padding-bottom:10px; text-indent:2em;\">";
	final private String HTML5_small_font = "</div></div></div></body></html>";

	/**
	 * Normal set: title 22px, meta 14px, body 19px. It is used only on screens larger than
	 * 1080x1920 in both dimensions.
	 */
	final private String HTML0_normal_font = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta id=\"viewport\" name=\"viewport\" content=\"width=device-width, maximum-scale=2.0,minimum-scale=1.1,initial-scale=";
	final private String HTML1_normal_font = "\" /><title></title><style type=\"text/css\"><!--*li{list-style-type:none;}img{border:0px;width:90%;clear: both; display: block; margin:auto; }#container{width:100%;margin:0px auto;overflow:hidden;zoom:1;background-image:url(images/bk-1.gif);background-repeat:no-repeat;}.head{width:90%;margin-top:20px;margin-left:5%;}.video{margin-top:16px;}--></style><script language=\"javascript\" type=\"text/javascript\">function onclickimage(index){ onimage.onclick(index); }</script></head><body><div><div style=\"font-size:22px; color:#333; line-height:1.2em;; font-weight:bold\">";
	final private String HTML2_normal_font = "</div><div style=\"font-size:14px; color:#999; line-height:16px; padding:4px 0; overflow:hidden\"><div style=\"float:left; font-size:14px; padding-right:20px;\">";
	final private String HTML3_normal_font = "</div><div style=\"float:left;\">";
	final private String HTML4_normal_font = "</div></div><div style=\"padding:10px 0\"><div style=\"font-size:19px; color:#666; line-height:24px; padding-bottom:10px; text-indent:2em;\">";
	final private String HTML5_normal_font = "</div></div></div></body></html>";

	private WebView webView;
	private String newsContent;
	/**
	 * Reply count kept as text for the replyNum button. Falls back to "0" when the intent has
	 * none.
	 */
	private String reply = "0";
	/**
	 * The value "push" marks a launch from a push message. Back then opens MainTabHostActivity
	 * instead of simply finishing, and the reply and bottom bars stay hidden.
	 */
	private String action = null;
	/**
	 * Sent as the zt parameter. When it is 1, replies are posted with type=1 and the replies
	 * screen gets zt=1.
	 */
	private int zt = 0;
	private int newspaper = 0;
	private ProgressDialog progress;
	private LinearLayout replayView;
	private LinearLayout bottomBar;
	/**
	 * Image URLs gathered while parsing the IMG array, handed whole to PhotoShowActivity.
	 */
	private ArrayList<String> photoList = new ArrayList<String>();
	Button collect;

	Animation operatingAnim;

	private LinearLayout relatedview;

	private ScrollView scrollview;

	private LinearLayout relatedcontainer;

	/**
	 * These two codes let onActivityResult tell whether the login was started for replying or for
	 * collecting.
	 */
	private static final int requestCode_ToReplys = 3333;
	private static final int requestCode_ToCollect = 4444;
	/**
	 * Built as a field, so it is bound to the looper of the thread that creates the activity and
	 * shows the toast there. msg.obj carries the text already composed by the share callbacks.
	 */
	private Handler shareHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String text = "";

			// All three codes handle the text the same way. Any other what value leaves text
			// empty.
			switch (msg.what) {
			case -1: {
				// 失败
				text = (String) msg.obj;
			}
				break;
			case 0: {
				// 取消
				text = (String) msg.obj;
			}
				break;
			case 1: {
				// 成功
				text = (String) msg.obj;
			}
				break;
			}

			Toast.makeText(NewsDetailActivity.this, text, Toast.LENGTH_SHORT)
					.show();

		}

	};

	private Button toReply;
	private Button replyNum;
	/**
	 * Width in pixels, used to cap inline image widths in getNewsDetailsData.
	 */
	private int screenWidth;

	@Override
	protected void onNewIntent(Intent intent) {
		// Reached when the activity is reused, for example a related item started with SINGLE_TOP
		// while this screen is on top. reply and action are not read here, so they keep their
		// earlier values.
		ID = intent.getStringExtra("ID");
		title = intent.getStringExtra("title");
		pic = intent.getStringExtra("pic");
		Url = intent.getStringExtra("Url");
		zt = intent.getIntExtra("zt", 0);
		newspaper = intent.getIntExtra("newspaper", 0);
		// Rebuilds the action bar, so the collected state of the collect button is checked again
		// for the new ID.
		initTitle();
		// Must run before the fetch, because addRelatedView only appends rows and never removes
		// existing ones.
		clearRelatedView();
		if (bglogoview != null) {
			bglogoview.setVisibility(View.VISIBLE);
		}
		getNewsDetailsData();
	}

	private void initFont() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int Width = dm.widthPixels;
		int height = dm.heightPixels;
		// The comparison is strict: a 1080x1920 screen gets the small set, while 1440x2560 gets
		// the normal set.
		if (Width > 1080 && height > 1920) {
			HTML0 = HTML0_normal_font;
			HTML1 = HTML1_normal_font;
			HTML2 = HTML2_normal_font;
			HTML3 = HTML3_normal_font;
			HTML4 = HTML4_normal_font;
			HTML5 = HTML5_normal_font;
		} else {
			HTML0 = HTML0_small_font;
			HTML1 = HTML1_small_font;
			HTML2 = HTML2_small_font;
			HTML3 = HTML3_small_font;
			HTML4 = HTML4_small_font;
			HTML5 = HTML5_small_font;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsdetails);
		mApp = (MyApplication) getApplication();
		ID = getIntent().getStringExtra("ID");
		// May be null when the extra is absent. The isEmpty check below replaces that with "0".
		reply = getIntent().getStringExtra("reply");
		title = getIntent().getStringExtra("title");
		pic = getIntent().getStringExtra("pic");
		Url = getIntent().getStringExtra("Url");
		zt = getIntent().getIntExtra("zt", 0);
		newspaper = getIntent().getIntExtra("newspaper", 0);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		initTitle();
		// Must run before getNewsDetailsData, because the fetch callback concatenates the HTML
		// fields this sets.
		initFont();
		action = getIntent().getStringExtra("action");
		if (TextUtils.isEmpty(reply)) {
			reply = "0";
		}
		replayView = (LinearLayout) findViewById(R.id.replyview);
		bottomBar = (LinearLayout) findViewById(R.id.bottombar);
		bglogoview = (RelativeLayout) findViewById(R.id.bg_logo);
		scrollview = (ScrollView) findViewById(R.id.scrollview);
		relatedview = (LinearLayout) findViewById(R.id.relatedview);
		relatedcontainer = (LinearLayout) findViewById(R.id.relatedcontainer);
		relatedview.setVisibility(View.GONE);
		// && binds tighter than ||, so this reads as newspaper == 1, or action is non-empty and
		// equals "push".
		if (newspaper == 1 || !TextUtils.isEmpty(action)
				&& action.equals("push")) {
			replayView.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
		}
		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		// JavaScript is needed so the template's onclickimage function can reach the bridge
		// object.
		webSettings.setJavaScriptEnabled(true);
		JsObject_Image JSObject = new JsObject_Image();
		JSObject.setOnClickImageCallback(this);
		// The name must match the "onimage.onclick" call in the HTML templates.
		webView.addJavascriptInterface(JSObject, "onimage");
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		toReply = (Button) findViewById(R.id.reply);
		replyNum = (Button) findViewById(R.id.replynum);
		toReply.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toReplyAction();
			}
		});
		// Shows the count from the intent until the fetch returns a "reply" value.
		replyNum.setText(reply);
		replyNum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toReplays();
			}
		});
		// The logo acts as a loading placeholder. The fetch callback hides it whatever the
		// outcome.
		bglogoview.setVisibility(View.VISIBLE);
		getNewsDetailsData();
	}

	private void initTitle() {

		// This animation plays on the collect button while the collect request is running.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		View customNav = LayoutInflater.from(this).inflate(
				R.layout.newsdetailtitle, null); // layout为导航栏要显示的layout
		RelativeLayout container = (RelativeLayout) customNav
				.findViewById(R.id.container);
		container.setBackgroundColor(Color.WHITE);
		Button back = (Button) customNav.findViewById(R.id.back);
		collect = (Button) customNav.findViewById(R.id.collect);
		Button share = (Button) customNav.findViewById(R.id.share);
		Button download = (Button) customNav.findViewById(R.id.download);
		download.setVisibility(View.GONE);

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!TextUtils.isEmpty(action) && action.equals("push")) {
					Intent i = new Intent(NewsDetailActivity.this,
							MainTabHostActivity.class);
					startActivity(i);
					finish();
				} else {
					finish();
				}
			}
		});

		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onSnsShare();
			}

		});

		collect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((MyApplication) getApplication()).isLogin()) {
					onCollectAction();
				} else {
					tologin(requestCode_ToCollect);
				}

			}

		});
		// The key is the user name plus the article ID, the same key onCollectAction saves.
		// Already collected articles get the filled icon and a disabled button.
		if (mApp.isLogin()
				&& CollectNews.hasCollect(mApp.getUserName() + ID)) {
			collect.setBackgroundResource(R.drawable.icon_a11);
			collect.setClickable(false);
		}

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.FILL_PARENT,
				ActionBar.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void onSnsShare() {
		SnsShare.share(this, this, "分享自#晨光新闻#:" + title, title, Url, pic);
	}

	/**
	 * Dismisses any dialog still showing before creating a new one, so two requests never stack
	 * dialogs. The new dialog is indeterminate and cancelable.
	 */
	private void showProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		progress = null;
		progress = ProgressDialog.show(this, null, getResources().getString(
				R.string.proress), true, true);
	}

	private void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		progress = null;
	}

	/**
	 * Logs an analytics event, then posts the reply with the login token. On statecode 1 it closes
	 * the input panel and opens the replies screen. The server message is toasted in every JSON
	 * case, and stays empty if parsing failed.
	 */
	private void publishReply(String content) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("newsid", ID);
		MobclickAgent.onEvent(this, "ONREPLY", map);
		String url = "https://cms.news-portal.example/voccgi/app/mobile/bbsapi/ajax_commit.php";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oauth_token", mApp.getUserAuth());
		params.put("tid", ID);
		params.put("content", content);
		// The type flag is sent only for zt == 1. Otherwise the key is left out entirely.
		if (zt == 1) {
			params.put("type", 1);
		}
		showProgress();
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				dismissProgress();
				if (json != null) {
					String msg = "";
					try {
						int StateCode = json.getInt("statecode");
						msg = json.getString("message");
						if (StateCode == 1) {
							hideReplyView();
							toReplays();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(NewsDetailActivity.this, msg,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(NewsDetailActivity.this,
							"Error:" + status.getCode(), Toast.LENGTH_LONG)
							.show();
				}
			}

		});
	}

	/**
	 * Loads the article and rebuilds the page. A statecode other than 1, or a parse error, leaves
	 * the page unchanged without a toast. Only a null response toasts the HTTP code.
	 */
	private void getNewsDetailsData() {
		String url = "http://cms.news-portal.example/voccgi/app/mobile/mobilepush.php?action=get_news_content";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", ID);
		params.put("zt", zt);
		showProgress();
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				dismissProgress();
				bglogoview.setVisibility(View.GONE);
				if (json != null) {
					try {
						if (json.getInt("statecode") == 1) {
							JSONObject data = json.getJSONObject("data");
							String text = data.getString("Content");
							String title = data.getString("title");
							String PublishTime = data.getString("PublishTime");
							String Source = data.getString("Source");
							// "reply" is optional. If it is missing, the count shown stays as it
							// was.
							try {
								reply = data.getString("reply");
								replyNum.setText(reply);
							} catch (Exception e) {
							}
							// "related" is optional. relateList is cleared only once the array is
							// found, and a bad item stops the loop but keeps the items added
							// before it.
							try {
								JSONArray related = json
										.getJSONArray("related");

								relateList.clear();
								for (int i = 0; i < related.length(); i++) {
									JSONObject tmp = related.getJSONObject(i);
									relatedItem item = new relatedItem();
									item.ID = tmp.getString("ID");
									item.pic = tmp.getString("pic");
									item.title = tmp.getString("title");
									item.Url = tmp.getString("Url");
									relateList.add(item);

								}

							} catch (Exception e) {

							}

							// An empty source shows nothing; otherwise it gets the "来源：" prefix.
							if (TextUtils.isEmpty(Source)) {
								Source = "";
							} else {
								Source = "来源：" + Source;
							}

							// The body arrives Base64-encoded. new String(b) decodes the bytes
							// with the platform default charset.
							byte[] b = Base64.decode(text, Base64.DEFAULT);
							newsContent = new String(b);
							JSONArray imges = data.getJSONArray("IMG");

							photoList.clear();
							// Each entry's "ref" text in the body is replaced by an img tag whose
							// onclick passes this loop index. Example: screenWidth 720 gives a cap
							// of 640, so a 500-wide image keeps width 500px and a 900-wide one
							// becomes 640px. Height is always "auto", and the extra imageheight
							// format argument is ignored.
							for (int i = 0; i < imges.length(); i++) {
								JSONObject tmp = imges.getJSONObject(i);
								try {
									int imagewidth = tmp.getInt("width");
									int imageheight = tmp.getInt("height");
									String ref = tmp.getString("ref");
									String imageurl = tmp.getString("url");
									photoList.add(imageurl);
									int refw;
									String whref;
									if (imagewidth <= (screenWidth - 80)) {
										whref = String.format(
												"width=\"%dpx\" height=\"auto\"",
												imagewidth, imageheight);
									} else {
										refw = (screenWidth - 80);
										whref = String
												.format("width=\"%dpx\" height=\"auto\"",
														refw);
									}
									String refimg = String.format(
											"<img src=\"%s\" %s onclick=\"onclickimage(%d)\"/>",
											imageurl, whref, i);
									// String.replace swaps every occurrence of the placeholder,
									// not only the first.
									newsContent = newsContent.replace(ref,
											refimg);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// "1.2" lands inside the viewport meta as initial-scale, because HTML0
							// ends right after "initial-scale=".
							String HTMLMAIN = HTML0 + "1.2" + HTML1 + title
									+ HTML2 + Source + HTML3 + PublishTime
									+ HTML4 + newsContent + HTML5;
							// Using the asset folder as base URL lets relative paths such as
							// images/bk-1.gif resolve against the app's assets.
							webView.loadDataWithBaseURL("file:///android_asset",
									HTMLMAIN, "text/html", "utf-8", null);
							// Runs after the page load is queued, so related rows appear for
							// successful fetches only.
							addRelatedView();
							if (scrollview != null) {
								scrollview.scrollTo(0, 0);
							}

							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(NewsDetailActivity.this,
							"Error:" + status.getCode(), Toast.LENGTH_LONG)
							.show();
				}
			}

		});
	}

	@Override
	public void callback(int index) {
		Intent i = new Intent(this, PhotoShowActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle extras = new Bundle();
		extras.putStringArrayList("photolist", photoList);
		extras.putInt("index", index);
		i.putExtras(extras);
		startActivity(i);

	}

	/**
	 * Shows the reply panel in place of the bottom bar and forces the soft keyboard onto the
	 * input. The listeners are set again on each call, replacing the earlier ones.
	 */
	private void showReplyView() {
		replayView.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.GONE);
		RelativeLayout replywidow = (RelativeLayout) replayView
				.findViewById(R.id.replaywindow);
		// Tapping the panel's background window closes it, the same as pressing cancel.
		replywidow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideReplyView();
			}
		});
		EditText replycontent = (EditText) replayView
				.findViewById(R.id.replycontent);
		replycontent.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(replycontent,
				InputMethodManager.SHOW_FORCED);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		// View.setAlpha exists only from API 11 (Honeycomb), hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			replayView.setAlpha(0.9f);
		}
		Button ok = (Button) replayView.findViewById(R.id.ok);
		Button cancel = (Button) replayView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideReplyView();
			}
		});
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText replycontent = (EditText) replayView
						.findViewById(R.id.replycontent);
				String content = replycontent.getText().toString();
				// Empty input is ignored silently, and no request is sent.
				if (!TextUtils.isEmpty(content)) {
					publishReply(content);
				}
			}
		});
	}

	private void hideReplyView() {
		// Does nothing in newspaper or push mode, where onCreate hid both bars, so the bottom bar
		// is never brought back there.
		if (newspaper != 1 && !"push".equals(action)) {
			EditText replycontent = (EditText) replayView
					.findViewById(R.id.replycontent);
			InputMethodManager imm = (InputMethodManager) getSystemService(NewsDetailActivity.this.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(replycontent.getWindowToken(), 0);
			replayView.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	private boolean replyViewIsShowing() {
		// isShown is true only when the panel and all its ancestors are visible.
		return replayView != null && replayView.isShown();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open reply panel, then applies the push rule, and only otherwise
		// uses the default behavior.
		if (replyViewIsShowing()) {
			hideReplyView();
		} else if (!TextUtils.isEmpty(action) && action.equals("push")) {
			Intent i = new Intent(this, MainTabHostActivity.class);
			startActivity(i);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	private void toReplyAction() {
		if (((MyApplication) getApplication()).isLogin()) {
			showReplyView();
		} else {
			tologin(requestCode_ToReplys);
		}
	}

	/**
	 * Spins the collect button while the store request runs. On statecode 1 it locks the button
	 * and saves a CollectNews keyed by user name plus ID, which initTitle checks on later visits.
	 */
	private void onCollectAction() {
		if (operatingAnim != null && collect != null) {
			collect.startAnimation(operatingAnim);
		}
		String url = "https://cms.news-portal.example/voccgi/app/mobile/mobilepush.php?action=set_news_store";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("newsid", ID);
		MobclickAgent.onEvent(this, "ONCOLLECT", map);
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oauth_token", mApp.getUserAuth());
		params.put("id", ID);
		params.put("zt", zt);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// The animation is cleared before the response is checked, so it also stops on
				// failures.
				if (collect != null)
					collect.clearAnimation();
				if (json != null) {
					String msg = "";
					try {
						int StateCode = json.getInt("statecode");
						msg = json.getString("message");
						if (StateCode == 1) {
							collect.setBackgroundResource(R.drawable.icon_a11);
							collect.setClickable(false);
							CollectNews news = new CollectNews();
							news.nid = mApp.getUserName() + ID;
							news.save();
							hideReplyView();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(NewsDetailActivity.this, msg,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(NewsDetailActivity.this,
							"Error:" + status.getCode(), Toast.LENGTH_LONG)
							.show();
				}
			}

		});
	}

	/**
	 * SINGLE_TOP lets an already topmost replies screen be reused instead of stacked.
	 */
	private void toReplays() {
		Intent i = new Intent(this, NewsReplysActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("ID", ID);
		if (zt == 1) {
			i.putExtra("zt", 1);
		}
		startActivity(i);
	}

	/**
	 * The request code comes back in onActivityResult, which decides which action to resume.
	 */
	private void tologin(int requestCode) {
		Intent i = new Intent(this, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the login screen resumes the action. A cancelled login does nothing.
		if (requestCode == requestCode_ToReplys && resultCode == RESULT_OK) {
			showReplyView();
		}
		if (requestCode == requestCode_ToCollect && resultCode == RESULT_OK) {
			onCollectAction();
		}
	}

	/**
	 * The platform name is turned into display text by Content.getPlatformChineseName. what 0
	 * marks a cancel for shareHandler.
	 */
	@Override
	public void onCancel(Platform arg0, int arg1) {
		Message msg = new Message();
		msg.obj = "取消" + Content.getPlatformChineseName(arg0.getName()) + "分享！";
		msg.what = 0;
		shareHandler.sendMessage(msg);
	}

	@Override
	public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
		Message msg = new Message();
		msg.obj = Content.getPlatformChineseName(arg0.getName()) + "分享成功！";
		msg.what = 1;
		shareHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		// what -1 marks a failure, and the message includes the throwable's text.
		Message msg = new Message();
		msg.obj = Content.getPlatformChineseName(arg0.getName()) + "分享失败："
				+ arg2.getMessage();
		msg.what = -1;
		shareHandler.sendMessage(msg);
		arg2.printStackTrace();
	}

	/**
	 * Umeng session tracking needs onResume and onPause called as a pair.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * One related article. It is stored as the row view's tag, so the click handler can read it
	 * back.
	 */
	class relatedItem {
		public String ID;
		public String title;
		public String pic;
		public String Url;
	}

	private ArrayList<relatedItem> relateList = new ArrayList<relatedItem>();

	/**
	 * Empties both the data list and the inflated rows, and hides the section.
	 */
	public void clearRelatedView() {
		if (relateList != null) {
			relateList.clear();
		}
		if (relatedview != null && relatedcontainer != null) {
			relatedview.setVisibility(View.GONE);
			relatedcontainer.removeAllViews();

		}
	}

	/**
	 * Adds one row per related item with a divider between rows but none after the last: 3 items
	 * give 5 children. A click starts this same activity with SINGLE_TOP without zt or newspaper,
	 * so onNewIntent reads both as 0.
	 */
	public void addRelatedView() {
		if (relateList != null && relateList.size() != 0 && relatedview != null
				&& relatedcontainer != null) {
			relatedview.setVisibility(View.VISIBLE);
			for (int i = 0; i < relateList.size(); i++) {
				View tmp = LayoutInflater.from(this).inflate(
						R.layout.relateditem, null);
				TextView title = (TextView) tmp.findViewById(R.id.title);
				title.setText(relateList.get(i).title);
				tmp.setTag(relateList.get(i));
				tmp.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						relatedItem i = (relatedItem) v.getTag();
						Intent intent = new Intent(NewsDetailActivity.this,
								NewsDetailActivity.class);
						intent.putExtra("ID", i.ID);
						intent.putExtra("title", i.title);
						intent.putExtra("pic",
								TextUtils.isEmpty(i.pic) ? "" : i.pic);
						intent.putExtra("Url", i.Url);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
				relatedcontainer.addView(tmp);
				if (i != relateList.size() - 1) {
					relatedcontainer.addView(getDividerView());
				}
			}
		} else {
			relatedview.setVisibility(View.GONE);
		}
	}

	/**
	 * A full-width light grey bar, 1dp tall and converted to pixels by DensityUtil.
	 */
	private View getDividerView() {
		LinearLayout divider = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(this, 1.0f));
		divider.setLayoutParams(lp);
		divider.setBackgroundColor(Color.rgb(222, 222, 222));
		return divider;
	}
}

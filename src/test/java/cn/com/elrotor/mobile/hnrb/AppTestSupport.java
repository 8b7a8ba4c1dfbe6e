package cn.com.elrotor.mobile.hnrb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;


import cms.CmsServer;

import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Helpers shared by the tests: start screens as Android would, and wait for the server's answers. */
public final class AppTestSupport {
	/**
	 * Maps each started activity to its controller so that newIntent and comeBack can drive it
	 * later. Entries are never removed.
	 */
	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

	private AppTestSupport() {
	}

	/**
	 * Starts the CMS stand-in (once per JVM) with the content file's state. Each test is a new start
	 * of the app, so AQuery's static caches (memory and the cache folder it remembers) start empty,
	 * and the phone's storage is mounted, as on a phone with its storage in place.
	 */
	public static void server() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reset restores the content file's state, so replies and collections added by one test
		// don't leak into the next.
		CmsServer.start();
		CmsServer.reset();
		BitmapAjaxCallback.clearCache();
		AQUtility.setCacheDir(null);
	}

	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** Starts the manifest's MAIN/LAUNCHER activity with the launcher's intent. */
	public static Activity launch() throws Exception {
		// Asks the package manager for the launch intent, so the test goes through whichever
		// activity the manifest marks as launcher.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(launch);
	}

	/** Creates, starts and resumes the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		// The intent must be explicit: an intent without a component throws here.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		CONTROLLERS.put(controller.get(), controller);
		// Lets the loads the activity starts on resume begin and, when quick, arrive.
		settle();
		return controller.get();
	}

	/** Completes the login screen the caller opened for a result, and hands the caller its result. */
	public static void loginFor(Activity caller, String name, String password) throws Exception {
		// The caller must just have started the login screen; the result then reaches it as if
		// login had returned on its own.
		Intent started = nextIntent(caller, LoginActivity.class);
		returnResult(caller, started, submitLogin(started, name, password));
	}

	/** Logs in through the login screen. */
	public static void login(String name, String password) throws Exception {
		// No caller here, so no one receives the login's result.
		submitLogin(new Intent(app(), LoginActivity.class), name, password);
	}

	private static LoginActivity submitLogin(Intent intent, String name, String password) throws Exception {
		LoginActivity login = start(intent);
		((EditText) login.findViewById(R.id.inputid)).setText(name);
		((EditText) login.findViewById(R.id.inputpassword)).setText(password);
		login.findViewById(R.id.login).performClick();
		// A wrong password keeps the screen open, and this fails after the 15 s wait.
		if (!waitFor(login::isFinishing)) {
			throw new AssertionError("login as " + name + " failed");
		}
		return login;
	}

	/** Hands the running activity a new intent, as Android does for a single-top start. */
	public static void newIntent(Activity activity, Intent intent) throws InterruptedException {
		// Only for activities opened through start(); any other has no controller and throws.
		CONTROLLERS.get(activity).newIntent(intent);
		settle();
	}

	/** Hands the caller the result the finished activity set, for the request that started it. */
	public static void returnResult(Activity caller, Intent started, Activity finished) throws InterruptedException {
		// Passes the started intent, so the result answers the request that started the activity.
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		settle();
	}

	/** Pauses and resumes the activity, as coming back to it from another screen does. */
	public static void comeBack(Activity activity) throws InterruptedException {
		CONTROLLERS.get(activity).pause().resume();
		settle();
	}

	/** Starts the activity that the given one started last, checking its class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		return start(nextIntent(from, type));
	}

	/** The intent the given activity started last, checking the class it names. */
	public static Intent nextIntent(Activity from, Class<? extends Activity> type) {
		// Takes the intent off the shadow's queue, so each start can be checked only once; null
		// when nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " but was " + intent);
		}
		return intent;
	}

	/** Runs the main looper until the condition holds (or 15 s pass). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Returns false on timeout instead of throwing, so the caller's assertion reports the
		// failure.
		long deadline = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < deadline) {
			// Idling advances the paused main looper by 10 ms and runs what is due; the sleep
			// gives network threads real time. One round costs about 20 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Lets pending work and answers arrive for a short while. */
	public static void settle() throws InterruptedException {
		// Always takes about 300 ms, even when nothing is pending.
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** The views of the given type in the tree, in order. */
	public static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> out = new ArrayList<>();
		// The root itself counts, so the result is in depth-first pre-order.
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return out;
	}

	/** Pulls up while the server is unreachable and waits for the error toast; the server then serves again. */
	public static void failedPullUp(PullToRefreshBase<?> list) throws Exception {
		// Stops the server so the pull fails; the finally block restarts it even when the
		// assertion throws.
		CmsServer.stop();
		try {
			pull(list, true);
			// String.valueOf turns a missing toast into "null" rather than throwing.
			if (!waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error:"))) {
				throw new AssertionError("no error shown for the failed pull");
			}
		} finally {
			CmsServer.start();
		}
	}

	/** The requests that carried a user's token or password over plain http. */
	public static List<String> plainSecrets() {
		List<String> out = new ArrayList<>();
		for (String request : CmsServer.plainRequests()) {
			// Matches anywhere in the request text, so any part of the request that contains
			// either word counts.
			if (request.contains("oauth_token") || request.contains("password")) {
				out.add(request);
			}
		}
		return out;
	}

	/** Releases a pull on the list as the user's gesture would: down reloads, up asks for more. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void pull(PullToRefreshBase list, boolean up) {
		// Reads the library's private listener fields. A two-way listener gets the direction; the
		// one-way listener ignores up.
		PullToRefreshBase.OnRefreshListener2 listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		if (listener != null) {
			if (up) {
				listener.onPullUpToRefresh(list);
			} else {
				listener.onPullDownToRefresh(list);
			}
		} else {
			((PullToRefreshBase.OnRefreshListener) ReflectionHelpers.getField(list, "mOnRefreshListener")).onRefresh(list);
		}
	}

	/** The home tab's column titles, in the order shown. */
	public static List<String> homeTabs(MainTabHostActivity main) {
		List<String> titles = new ArrayList<>();
		PagerAdapter adapter = main.getHomeFragment().viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(adapter.getPageTitle(i).toString());
		}
		return titles;
	}

	/** Shows the home tab's page at the given position and returns the rows it lists once it has some. */
	public static List<String> homeRows(MainTabHostActivity main, int position) throws InterruptedException {
		HomeFragment home = main.getHomeFragment();
		home.viewPager.setCurrentItem(position);
		List<String> rows = new ArrayList<>();
		// The wait's outcome is ignored: after 15 s without rows the list comes back empty.
		waitFor(() -> {
			for (Fragment page : home.getChildFragmentManager().getFragments()) {
				// Only the page the user sees and whose view exists; rows come from the first pull
				// list in it, which must exist.
				if (page != null && page.getUserVisibleHint() && page.getView() != null) {
					rows.clear();
					rows.addAll(rows(find(page.getView(), PullToRefreshListView.class).get(0).getRefreshableView()));
				}
			}
			return !rows.isEmpty();
		});
		return rows;
	}

	/** The columns' titles, in order. */
	public static List<String> titles(List<NewsColumnInfo> columns) {
		List<String> titles = new ArrayList<>();
		for (NewsColumnInfo info : columns) {
			titles.add(info.title);
		}
		return titles;
	}

	/** A second start of the app: a new MyApplication over the same files and database. */
	public static MyApplication restart() {
		MyApplication second = new MyApplication();
		// attach is hidden, so it is called by reflection; sharing the base context gives the
		// second start the same files and database.
		ReflectionHelpers.callInstanceMethod(second, "attach",
				ClassParameter.from(Context.class, app().getBaseContext()));
		second.onCreate();
		return second;
	}

	/** The texts of each row the list's adapter shows. */
	public static List<String> rows(AdapterView<?> list) {
		List<String> out = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		// A list without an adapter yields no rows; items that are null are skipped.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) {
				// A fresh row per item, its texts joined, e.g. a title and its cancel button give
				// "湘江两岸冬景如画 | 取消收藏".
				out.add(String.join(" | ", texts(adapter.getView(i, null, list))));
			}
		}
		return out;
	}

	/** Every text shown in the view tree, in order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Buttons are TextViews, so their labels count. Hidden or empty texts are left out, but
		// children of a hidden group are still visited.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			String text = ((TextView) view).getText().toString();
			if (!text.isEmpty()) {
				out.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}

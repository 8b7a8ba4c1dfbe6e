/*
 * Robolectric tests of the update check at launch and of push, each run after
 * AppTestSupport.server(). startWithOffer rewrites the update entry of CmsServer.data() before
 * launching, so each test sets what the server offers. A newer version must be downloaded and
 * offered with an install intent, while the same version or a bad md5 leaves neither a dialog nor
 * a file. The push tests check that the bind reaches the server once and again with the login, and
 * that notification clicks go through MainTabHostActivity to the item in push mode.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import cms.CmsServer;

import cn.com.elrotor.mobile.hnrb.unit.Content;
import cn.com.elrotor.mobile.hnrb.unit.Utils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The version update and push notifications. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePushTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	/** Starts the app with the server offering the given version (and md5, when not null). */
	private static MainTabHostActivity startWithOffer(int versionCode, String md5) throws Exception {
		// The entry is changed in place before launch, and the version name follows the code. So 2
		// gives 1.2.0, which the dialog message and the file name hnrb-1.2.0.apk use.
		JSONObject update = CmsServer.data().getJSONObject("update").put("versionCode", versionCode)
				.put("versionName", "1." + versionCode + ".0");
		if (md5 != null) {
			update.put("md5", md5);
		}
		MainTabHostActivity main = (MainTabHostActivity) AppTestSupport.launch();
		// A dialog may rightly never come, so the result of waitFor is ignored and a deadline 1.5
		// seconds ahead ends the wait without failing.
		long until = System.currentTimeMillis() + 1500;
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || System.currentTimeMillis() > until);
		return main;
	}

	@Test
	public void newerVersionIsDownloadedCheckedAndOffered() throws Exception {
		MainTabHostActivity main = startWithOffer(2, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本升级", shadowOf(dialog).getTitle().toString());
		assertEquals("1.2.0发布了，赶紧升级哟！", shadowOf(dialog).getMessage().toString());
		// The apk must already be on disk when the dialog shows, before the user agrees.
		File apk = new File(Content.getLocalFolder(), "hnrb-1.2.0.apk");
		assertTrue(apk.length() > 0);
		// Agreeing must start a view intent for that file with the Android package archive type.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getAbsolutePath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertFalse(CmsServer.plainRequests().toString().contains("action=update"));
	}

	@Test
	public void sameVersionOrABadMd5OffersNothing() throws Exception {
		// Version 1 must bring neither a dialog nor a downloaded file.
		startWithOffer(1, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(Content.getLocalFolder(), "hnrb-1.1.0.apk").exists());

		// Version 3 would be newer, so the md5 given here is what must stop both the offer and the
		// kept file. This second launch runs in the same test, after the first.
		startWithOffer(3, "00000000000000000000000000000000");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(Content.getLocalFolder(), "hnrb-1.3.0.apk").exists());
	}

	@Test
	public void pushBindIsHandedToTheServerOnceAndWithTheLogin() throws Exception {
		// Launching binds push and stores the user and channel ids locally. The server's pushes
		// object must then map the user id to the channel id once hasPush holds.
		AppTestSupport.launch();
		Context app = AppTestSupport.app();
		assertTrue(Utils.hasBind(app));
		String userId = Utils.getBindUserId(app);
		JSONObject pushes = CmsServer.data().getJSONObject("pushes");
		assertTrue(AppTestSupport.waitFor(() -> Utils.hasPush(app)));
		assertEquals(Utils.getBindChannelId(app), pushes.getString(userId));

		// With the server entry removed, a second MyApplication is attached to the same base
		// context and created. A new launch must then keep the user id without sending it to the
		// server again.
		pushes.remove(userId);
		MyApplication second = new MyApplication();
		ReflectionHelpers.callInstanceMethod(second, "attach", ClassParameter.from(Context.class, AppTestSupport.app().getBaseContext()));
		second.onCreate();
		AppTestSupport.launch();
		assertEquals(userId, Utils.getBindUserId(app));
		assertFalse(pushes.has(userId));

		// Logging in hands the bind to the server with the user, so the first entry of users must
		// get the same user id and channel id.
		AppTestSupport.login("demo", "123456");
		JSONObject demo = CmsServer.data().getJSONArray("users").getJSONObject(0).getJSONObject("push");
		assertEquals(userId, demo.getString("userid"));
		assertEquals(Utils.getBindChannelId(app), demo.getString("channelId"));
	}

	/** Delivers a clicked notification to the app's push receiver, as the push service does. */
	private static Intent clickNotification(String custom) throws Exception {
		Intent click = new Intent("com.baidu.android.pushservice.action.notification.CLICK");
		click.setPackage(AppTestSupport.app().getPackageName());
		click.putExtra("notification_title", "晨光新闻");
		click.putExtra("extra_extra_custom_content", custom);
		AppTestSupport.app().sendBroadcast(click);
		AppTestSupport.settle();
		Intent open = shadowOf(AppTestSupport.app()).getNextStartedActivity();
		assertEquals(MainTabHostActivity.class.getName(), open.getComponent().getClassName());
		return open;
	}

	@Test
	public void clickedNotificationOpensTheItemInPushModeAndBackReturnsHome() throws Exception {
		MainTabHostActivity main = (MainTabHostActivity) AppTestSupport.launch();
		// Type 0 with ID 1001 must lead to NewsDetailActivity with the action push.
		AppTestSupport.newIntent(main, clickNotification("{\"type\":0,\"ID\":\"1001\"}"));
		Intent article = AppTestSupport.nextIntent(main, NewsDetailActivity.class);
		assertEquals("push", article.getStringExtra("action"));
		assertEquals("1001", article.getStringExtra("ID"));
		NewsDetailActivity detail = AppTestSupport.start(article);
		// In push mode the bottom bar and the reply view are hidden, and back must finish the
		// detail and start MainTabHostActivity.
		assertEquals(View.GONE, detail.findViewById(R.id.bottombar).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.replyview).getVisibility());
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		AppTestSupport.nextIntent(detail, MainTabHostActivity.class);

		// Type 1 leads instead to the photo screen, also in push mode.
		AppTestSupport.newIntent(main, clickNotification("{\"type\":1,\"ID\":\"1003\"}"));
		Intent photos = AppTestSupport.nextIntent(main, GetPhotoShowActivity.class);
		assertEquals("1003", photos.getStringExtra("ID"));
		assertEquals("push", photos.getStringExtra("action"));
	}
}

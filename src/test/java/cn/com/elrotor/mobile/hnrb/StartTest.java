/*
 * Tests the first start, a restart, and the main screen's title bar and back key against the test
 * server. The first test checks the four tab labels, that the eight default home columns are both
 * shown and saved, and that the launcher icon is copied from the assets into the local folder. The
 * second changes saved state through the application, restarts, and checks that the columns and
 * login are read back.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TabWidget;

import cn.com.elrotor.mobile.hnrb.unit.Content;
import cn.com.elrotor.mobile.hnrb.unit.CustomSharedPreferences;
import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;
import cn.com.elrotor.mobile.hnrb.unit.User;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start, the title bar and leaving with back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The eight default home columns in the order the tab strip and the saved records must both
	 * show.
	 */
	private static final List<String> DEFAULTS = List.of("头条", "经济", "深度", "观点", "舆情", "视觉", "湘江", "湖南印象");

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	@Test
	public void startsToFourTabsWithTheDefaultColumnsSaved() throws Exception {
		MainTabHostActivity main = (MainTabHostActivity) AppTestSupport.launch();
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			labels.addAll(AppTestSupport.texts(tabs.getChildTabViewAt(i)));
		}
		assertEquals(List.of("首页", "报章", "地市", "报刊"), labels);
		assertEquals(DEFAULTS, AppTestSupport.homeTabs(main));
		assertEquals(DEFAULTS, AppTestSupport.titles(NewsColumnInfo.getAll(main)));
		// The copy may finish after launch, so the test waits until the file's length matches the
		// asset before comparing bytes.
		byte[] asset = main.getAssets().open("ic_launcher.png").readAllBytes();
		File icon = new File(Content.getLocalFolder(), "ic_launcher.png");
		assertTrue(AppTestSupport.waitFor(() -> icon.length() == asset.length));
		assertArrayEquals(asset, Files.readAllBytes(icon.toPath()));
	}

	@Test
	public void secondStartReadsTheColumnsAndTheLoginBack() throws Exception {
		MyApplication first = AppTestSupport.app();
		// Deletes the second column, 经济, and saves a user and a login before restarting. The
		// restart must then read back 7 columns without 经济, a login, and the saved mobile number.
		first.lanmu.get(1).delete();
		User user = new User();
		user.username = "demo";
		user.mobile = "13800138000";
		user.save();
		first.saveIsLogin("demo", "token", "agent");

		MyApplication second = AppTestSupport.restart();
		assertEquals(7, second.lanmu.size());
		assertFalse(AppTestSupport.titles(second.lanmu).contains("经济"));
		assertEquals(7, NewsColumnInfo.getAll(second).size());
		assertTrue(second.isLogin());
		assertEquals("demo", second.getUserName());
		assertEquals("13800138000", second.getLoginUser().mobile);

		// After logout, a restarted app is logged out and the stored login flag reads false even
		// when true is passed as its default.
		second.exitLogin();
		assertFalse(AppTestSupport.restart().isLogin());
		assertFalse(CustomSharedPreferences.getSharedPreferencesBooleanValueFromDefValue(second,
				"LOGIN_PREFERENCES", "KEY_ISLOGIN", true));
	}

	@Test
	public void titleBarOpensSettingsLoginOrPersonalAndBackTwiceLeaves() throws Exception {
		MainTabHostActivity main = (MainTabHostActivity) AppTestSupport.launch();
		View bar = main.getSupportActionBar().getCustomView();
		// The left button opens settings; the right one opens login until a login is saved, then
		// opens the personal screen.
		bar.findViewById(R.id.left).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		bar.findViewById(R.id.right).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		AppTestSupport.app().saveIsLogin("demo", "token", "agent");
		bar.findViewById(R.id.right).performClick();
		assertEquals(PersonalActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The first back press only shows a press-again toast and keeps the activity open; a
		// second press right after finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}

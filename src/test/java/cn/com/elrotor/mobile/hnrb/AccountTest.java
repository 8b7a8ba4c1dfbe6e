/*
 * Robolectric tests that drive the account flow through the app's screens: registering with its
 * field checks, logging in with a wrong and then the right password, the personal page and logging
 * out. Each screen is started from the intent the previous one recorded, and results go back
 * through returnResult in the order Android would deliver them, register to login and then login
 * to main. Server answers arrive asynchronously, so they are awaited with waitFor, while settle
 * only runs pending work for a short while.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.elrotor.mobile.hnrb.unit.CustomSharedPreferences;
import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;
import cn.com.elrotor.mobile.hnrb.unit.User;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, the personal page and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Set by openLogin; it later receives the login result and opens the personal page, so a test
	 * must call openLogin before using it.
	 */
	private MainTabHostActivity main;
	/**
	 * Kept so returnResult can hand the login screen's result to main for the request main made.
	 */
	private Intent loginIntent;

	@Before
	public void setUp() throws Exception {
		// Resets CmsServer's data and the image caches before each test, so each test starts from
		// the same server content.
		AppTestSupport.server();
	}

	/** Starts the app and opens the login screen from the title bar's right button. */
	private LoginActivity openLogin() throws Exception {
		main = (MainTabHostActivity) AppTestSupport.launch();
		// With nobody logged in, the title bar's right button leads to login; nextIntent fails the
		// test if main started anything else.
		main.getSupportActionBar().getCustomView().findViewById(R.id.right).performClick();
		loginIntent = AppTestSupport.nextIntent(main, LoginActivity.class);
		return AppTestSupport.start(loginIntent);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Overwrites all four fields on each call and then presses register, so the toast asserted
	 * afterwards belongs to whichever check this input fails.
	 */
	private static void fill(RegisterActivity register, String name, String phone, String password, String confirm) {
		type(register, R.id.inputnickname, name);
		type(register, R.id.inputphonenumber, phone);
		type(register, R.id.inputpassword, password);
		type(register, R.id.inputconfirmps, confirm);
		register.findViewById(R.id.register).performClick();
	}

	@Test
	public void registerChecksEachFieldAndSendsNothing() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.register).performClick();
		RegisterActivity register = AppTestSupport.next(login, RegisterActivity.class);
		// Each case breaks one field while the others stay valid: an empty nickname, a six-digit
		// phone, an empty phone, an empty password, and a confirmation that differs.
		fill(register, "", "13912345678", "pw", "pw");
		assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
		fill(register, "新用户", "139123", "pw", "pw");
		assertEquals("手机号应为11位！", ShadowToast.getTextOfLatestToast());
		fill(register, "新用户", "", "pw", "pw");
		assertEquals("手机号不能为空！", ShadowToast.getTextOfLatestToast());
		fill(register, "新用户", "13912345678", "", "");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		fill(register, "新用户", "13912345678", "pw", "pw2");
		assertEquals("密码不一致，请重新输入!", ShadowToast.getTextOfLatestToast());
		// Lets any pending work run, so the asserts below show that no failed check finished the
		// screen or logged anyone in.
		AppTestSupport.settle();
		assertFalse(register.isFinishing());
		assertFalse(AppTestSupport.app().isLogin());

		// "demo" already exists, so this input passes the local checks and is refused by the
		// server; that toast arrives later, hence waitFor.
		fill(register, "demo", "13912345678", "pw", "pw");
		assertTrue(AppTestSupport.waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(register.isFinishing());
	}

	@Test
	public void registerLogsInAndTheCallersGoOn() throws Exception {
		AppTestSupport.login("demo", "123456");
		// Logging in as demo and then out through the personal page's exit leaves demo's data
		// behind, which the asserts on the mobile field below check against.
		AppTestSupport.start(new Intent(AppTestSupport.app(), PersonalActivity.class)).findViewById(R.id.exit).performClick();
		LoginActivity login = openLogin();
		login.findViewById(R.id.register).performClick();
		// Kept so the result that register sets can be handed back to login for this request.
		Intent registerIntent = AppTestSupport.nextIntent(login, RegisterActivity.class);
		RegisterActivity register = AppTestSupport.start(registerIntent);
		fill(register, "新用户", "13912345678", "secret", "secret");
		assertTrue(AppTestSupport.waitFor(register::isFinishing));
		assertTrue(AppTestSupport.app().isLogin());
		assertEquals("新用户", AppTestSupport.app().getUserName());
		assertNotNull(User.getUser("新用户"));
		// The register result makes login finish itself; login's result then makes main start the
		// personal page.
		AppTestSupport.returnResult(login, registerIntent, register);
		assertTrue(login.isFinishing());
		AppTestSupport.returnResult(main, loginIntent, login);
		PersonalActivity personal = AppTestSupport.next(main, PersonalActivity.class);
		assertEquals("新用户", ((TextView) personal.findViewById(R.id.username)).getText().toString());
		// The new user registered with a phone number, yet the page shows no mobile, and demo's
		// stored mobile is unchanged.
		assertEquals("", ((TextView) personal.findViewById(R.id.mobile)).getText().toString());
		assertEquals("13800138000", User.getUser("demo").mobile);
		// plainSecrets lists the plain-http requests that held an oauth_token or password; an
		// empty list means neither register nor login sent one that way.
		assertEquals(List.of(), AppTestSupport.plainSecrets());
	}

	@Test
	public void loginStoresTheUserTakesItsColumnsAndPapersAndOpensThePersonalPage() throws Exception {
		LoginActivity login = openLogin();
		type(login, R.id.inputid, "demo");
		type(login, R.id.inputpassword, "wrong");
		login.findViewById(R.id.login).performClick();
		assertTrue(AppTestSupport.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(login.isFinishing());
		assertFalse(AppTestSupport.app().isLogin());

		// Only the password is retyped; the id field still holds "demo".
		type(login, R.id.inputpassword, "123456");
		login.findViewById(R.id.login).performClick();
		assertTrue(AppTestSupport.waitFor(login::isFinishing));
		MyApplication app = AppTestSupport.app();
		assertTrue(app.isLogin());
		assertEquals("13800138000", User.getUser("demo").mobile);
		assertEquals("demo", CustomSharedPreferences.getSharedPreferencesValue(app, "LOGIN_PREFERENCES", "KEY_LOGIN_USERNAME"));
		// Login also fetches the user's four columns and paper subscriptions, 2150 among them.
		assertEquals(4, NewsColumnInfo.getAll(app).size());
		assertTrue(app.isSubBaoKan(2150));
		AppTestSupport.returnResult(main, loginIntent, login);
		// comeBack pauses and resumes main, and the home tab is then expected to list those four
		// columns in their stored order.
		AppTestSupport.comeBack(main);
		assertEquals(List.of("头条", "经济", "深度", "体育"), AppTestSupport.homeTabs(main));

		PersonalActivity personal = AppTestSupport.next(main, PersonalActivity.class);
		assertEquals("demo", ((TextView) personal.findViewById(R.id.username)).getText().toString());
		assertEquals("13800138000", ((TextView) personal.findViewById(R.id.mobile)).getText().toString());
		personal.findViewById(R.id.collects).performClick();
		AppTestSupport.nextIntent(personal, MyCollectsListActivity.class);
		personal.findViewById(R.id.exit).performClick();
		assertTrue(personal.isFinishing());
		assertFalse(app.isLogin());
		// The read defaults to true, so false here means a false value was stored on logout.
		assertFalse(CustomSharedPreferences.getSharedPreferencesBooleanValueFromDefValue(app, "LOGIN_PREFERENCES",
				"KEY_ISLOGIN", true));
		// Once logged out, the same title button leads to login again instead of the personal
		// page.
		main.getSupportActionBar().getCustomView().findViewById(R.id.right).performClick();
		AppTestSupport.nextIntent(main, LoginActivity.class);
	}
}

/*
 * Main tabbed screen: four fragment tabs share one content container, and each tab change detaches
 * every existing tab fragment and attaches or creates the selected one in a single transaction.
 * onCreate starts the analytics, sharing and push services, launches an update check and builds
 * the tabs. Update results come back through Observer.update, which forwards them to handler2, and
 * handler2 shows an install dialog. Push notifications arrive as intents carrying "action" =
 * "push", handled by onAction both at creation and through onNewIntent.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.Content;
import cn.com.elrotor.mobile.hnrb.unit.DummyTabContent;
import cn.com.elrotor.mobile.hnrb.unit.Utils;
import cn.com.elrotor.mobile.hnrb.unit.saveAssetsToSd;
import cn.com.elrotor.mobile.hnrb.versionupdate.AutoUpdateApk;
import cn.com.elrotor.mobile.hnrb.versionupdate.UpdateInfo;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.baidu.android.pushservice.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Observable;
import java.util.Observer;

public class MainTabHostActivity extends SherlockFragmentActivity implements
		Observer {
	TabHost tabHost;
	FragmentTransaction ft;
	HnrbNewsPaperFragment newspapersFragment;
	NewsPapersFragment wallFragment;
	hngc_Fragment tab3Fragment;
	public HomeFragment homeFragment;
	/**
	 * Time of the last back press that showed the exit toast; it starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	RelativeLayout tabIndicator1, tabIndicator2, tabIndicator3, tabIndicator4,
			tabIndicator5;
	TabWidget tabWidget;

	LinearLayout bottom_layout;
	private AutoUpdateApk autoUpdate;
	/**
	 * Last selected tab index (TAB_INDEX_1..4), used only when onTabChanged gets an unknown tab
	 * id; at 0 that fallback shows the newspaper tab.
	 */
	int CURRENT_TAB = 0;
	/** tab index */
	final static int TAB_INDEX_1 = 1;
	final static int TAB_INDEX_2 = 2;
	final static int TAB_INDEX_3 = 3;
	final static int TAB_INDEX_4 = 4;
	/** tab标签 */
	final static String TAB_STR_1 = "TAB_1";
	final static String TAB_STR_2 = "TAB_2";
	final static String TAB_STR_3 = "TAB_3";
	final static String TAB_STR_4 = "TAB_4";

	private static final int requestCode_ToPerson = 2222;

	/**
	 * Opens a detail screen for a push intent: type 0 goes to NewsDetailActivity and type 1 to
	 * GetPhotoShowActivity, both with the same ID. Any other type, a missing type (-1) or a
	 * non-push action does nothing.
	 */
	public void onAction(Intent intent, String Action) {
		if (!TextUtils.isEmpty(Action) && Action.equals("push")) {
			try {
				int type = intent.getIntExtra("type", -1);
				String id = intent.getStringExtra("ID");
				if (type == 0) {
					Intent i = new Intent(this, NewsDetailActivity.class);
					i.putExtra("action", "push");
					i.putExtra("ID", id + "");
					startActivity(i);
				} else if (type == 1) {
					Intent i = new Intent(this, GetPhotoShowActivity.class);
					i.putExtra("action", "push");
					i.putExtra("ID", id + "");
					startActivity(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Runs when a new intent is delivered to this existing instance, so push intents are
		// handled without recreating the tabs.
		String action = intent.getStringExtra("action");
		onAction(intent, action);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainhost);
		/**
		 * 加载ShareSDK
		 */
		ShareSDK.initSDK(this);
		// 友盟在线参数
		MobclickAgent.updateOnlineConfig(this);
		String action = getIntent().getStringExtra("action");
		saveAssetsToSd task = new saveAssetsToSd(this);
		task.execute("ic_launcher.png", Content.getLocalFolder());

		// 初始化apk更新
		initUpDate();
		// 初始化baidu云推送
		if (!Utils.hasBind(getApplicationContext())) {
			PushManager.startWork(getApplicationContext(), 0,
					Utils.getMetaValue(this, "api_key"));
		}

		initTitle();
		// findTabView must run before tabHost.setup() and initTab, because it fills tabHost,
		// tabWidget and the indicator views they use.
		findTabView();

		tabHost.setup();

		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Refreshes all four fragment fields from the manager by tag on each change; the
				// isTab* helpers read these fields and the shared ft.
				FragmentManager fm = getSupportFragmentManager();
				homeFragment = (HomeFragment) fm.findFragmentByTag(TAB_STR_2);
				wallFragment = (NewsPapersFragment) fm.findFragmentByTag(TAB_STR_3);
				tab3Fragment = (hngc_Fragment) fm.findFragmentByTag(TAB_STR_4);
				newspapersFragment = (HnrbNewsPaperFragment) fm
						.findFragmentByTag(TAB_STR_1);
				ft = fm.beginTransaction();

				if (homeFragment != null)
					ft.detach(homeFragment);
				if (wallFragment != null)
					ft.detach(wallFragment);
				if (tab3Fragment != null)
					ft.detach(tab3Fragment);
				if (newspapersFragment != null)
					ft.detach(newspapersFragment);

				if (tabId.equalsIgnoreCase(TAB_STR_1)) {
					isTabMessage();
					CURRENT_TAB = TAB_INDEX_1;
					MobclickAgent.onEvent(MainTabHostActivity.this,
							"ONCLICK_ZX");
				} else if (tabId.equalsIgnoreCase(TAB_STR_2)) {
					isTabHome();
					CURRENT_TAB = TAB_INDEX_2;
					MobclickAgent.onEvent(MainTabHostActivity.this,
							"ONCLICK_ZQ");
				} else if (tabId.equalsIgnoreCase(TAB_STR_3)) {
					isTabWall();
					CURRENT_TAB = TAB_INDEX_3;
					MobclickAgent.onEvent(MainTabHostActivity.this,
							"ONCLICK_HNGC");
				}

				else if (tabId.equalsIgnoreCase(TAB_STR_4)) {
					isTab3();
					CURRENT_TAB = TAB_INDEX_4;
					MobclickAgent.onEvent(MainTabHostActivity.this,
							"ONCLICK_BY");
				} else {
					// Unknown tab id: show the tab recorded in CURRENT_TAB again, falling back to
					// the newspaper tab.
					switch (CURRENT_TAB) {
					case TAB_INDEX_1:
						isTabMessage();
						break;
					case TAB_INDEX_2:
						isTabHome();
						break;
					case TAB_INDEX_3:
						isTabWall();
						break;
					case TAB_INDEX_4:
						isTab3();
						break;
					default:
						isTabMessage();
						break;
					}
				}
				ft.commit();
			}
		};

		// No tabs exist yet, so this selection has no effect; the listener is registered before
		// initTab so adding the first tab reports it and attaches its fragment.
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(tabChangeListener);
		initTab();
		tabHost.setCurrentTab(0);
		onAction(getIntent(), action);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed: a press more than 2000 ms after the previous toast shows the toast
			// again, and a press within that window finishes. Example: toast at t=5000, press at
			// t=6500 gives 1500 ≤ 2000, so the activity finishes.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				Toast.makeText(MainTabHostActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();

				mExitTime = System.currentTimeMillis();

			} else {

				this.finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);

		}

	}

	private void initUpDate() {
		autoUpdate = new AutoUpdateApk(
				this.getApplicationContext());
		// This activity observes the updater, so update() is called when a check produces a
		// result.
		autoUpdate.addObserver(this);
		AutoUpdateApk.enableMobileUpdates();
		autoUpdate.checkUpdatesManually();

	}

	// ///////////////////////////////initialization Title
	private void initTitle() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);// 隐藏图标
		actionBar.setDisplayShowTitleEnabled(false);// 隐藏标题
		View customNav = LayoutInflater.from(this).inflate(R.layout.main_titler,
				null);
		Button left = (Button) customNav.findViewById(R.id.left);
		Button right = (Button) customNav.findViewById(R.id.right);
		left.setBackgroundResource(R.drawable.selector_btn_setting);
		right.setBackgroundResource(R.drawable.selector_btn_personl);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toSettings();

			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The personal button opens the personal page when logged in; otherwise it opens
				// login and continues in onActivityResult.
				if (((MyApplication) getApplication()).isLogin()) {
					toPersonal();
				} else {
					tologin();
				}
			}
		});
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(customNav, lp);// 在ActionBar容器显示

		actionBar.setDisplayShowCustomEnabled(true);
	}

	public HomeFragment getHomeFragment() {
		// Looks up by tag, so this returns null until the home tab has been shown once.
		return (HomeFragment) getSupportFragmentManager().findFragmentByTag(
				TAB_STR_2);
	}

	/**
	 * The isTab* helpers add to or attach on the open transaction ft, so they only work inside
	 * onTabChanged after ft is begun and the fields are refreshed. Each one creates its fragment
	 * on first selection and reattaches it after that.
	 */
	public void isTabHome() {
		if (homeFragment == null)
			ft.add(R.id.realtabcontent, new HomeFragment(), TAB_STR_2);
		else
			ft.attach(homeFragment);
	}

	public void isTabWall() {
		if (wallFragment == null)
			ft.add(R.id.realtabcontent, new NewsPapersFragment(), TAB_STR_3);
		else
			ft.attach(wallFragment);
	}

	public void isTab3() {
		if (tab3Fragment == null)
			ft.add(R.id.realtabcontent, new hngc_Fragment(), TAB_STR_4);
		else
			ft.attach(tab3Fragment);
	}

	public void isTabMessage() { // 报章
		if (newspapersFragment == null)
			ft.add(R.id.realtabcontent, new HnrbNewsPaperFragment(), TAB_STR_1);
		else
			ft.attach(newspapersFragment);
	}

	public void findTabView() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);

		// Each indicator inflates tab_indicator and expects child 0 to be the ImageView and child
		// 1 the TextView.
		tabIndicator1 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tabWidget, false);
		TextView tvTab1 = (TextView) tabIndicator1.getChildAt(1);
		((ImageView) tabIndicator1.getChildAt(0))
				.setBackgroundResource(R.drawable.selector_mood_tab1);
		tvTab1.setText(R.string.buttom_home);

		tabIndicator2 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tabWidget, false);
		TextView tvTab2 = (TextView) tabIndicator2.getChildAt(1);
		((ImageView) tabIndicator2.getChildAt(0))
				.setBackgroundResource(R.drawable.selector_mood_tab2);
		tvTab2.setText(R.string.buttom_wall);

		tabIndicator3 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tabWidget, false);
		TextView tvTab3 = (TextView) tabIndicator3.getChildAt(1);
		((ImageView) tabIndicator3.getChildAt(0))
				.setBackgroundResource(R.drawable.selector_mood_tab3);
		tvTab3.setText(R.string.buttom_camera);

		tabIndicator4 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tabWidget, false);
		TextView tvTab4 = (TextView) tabIndicator4.getChildAt(1);
		((ImageView) tabIndicator4.getChildAt(0))
				.setBackgroundResource(R.drawable.selector_mood_tab4);
		tvTab4.setText(R.string.buttom_message);
	}

	// 初始化 tab
	public void initTab() {

		// Display order is TAB_2 (home), TAB_1, TAB_4, TAB_3, and each spec is paired with a
		// differently numbered indicator. The dummy content only fills the TabHost; the real pages
		// are fragments in realtabcontent.
		TabHost.TabSpec tSpecHome = tabHost.newTabSpec(TAB_STR_2);
		tSpecHome.setIndicator(tabIndicator1);
		tSpecHome.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecHome);

		TabHost.TabSpec tSpecMessage = tabHost.newTabSpec(TAB_STR_1);
		tSpecMessage.setIndicator(tabIndicator4);
		tSpecMessage.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecMessage);

		TabHost.TabSpec tSpecCamera = tabHost.newTabSpec(TAB_STR_4);
		tSpecCamera.setIndicator(tabIndicator3);
		tSpecCamera.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecCamera);

		TabHost.TabSpec tSpecWall = tabHost.newTabSpec(TAB_STR_3);
		tSpecWall.setIndicator(tabIndicator2);
		tSpecWall.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpecWall);
	}

	private void tologin() {
		Intent i = new Intent(MainTabHostActivity.this, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Started for a result so that a successful login (RESULT_OK with this code) leads
		// straight to the personal page.
		startActivityForResult(i, requestCode_ToPerson);
	}

	private void toPersonal() {
		MobclickAgent.onEvent(this, "ONCLICK_PERSON");
		Intent i = new Intent(MainTabHostActivity.this, PersonalActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	private void toSettings() {
		MobclickAgent.onEvent(this, "ONCLICK_SETTING");
		Intent i = new Intent(MainTabHostActivity.this, SettingsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCode_ToPerson
				&& resultCode == Activity.RESULT_OK) {
			toPersonal();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this);
	}

	/**
	 * Package file offered by the latest update dialog; the install button reads this field, so a
	 * later dialog replaces it.
	 */
	private Uri installUri = null;

	private void showUpdataDialog(String version, final Uri updateUri) {
		// Skipped while the activity is finishing, since a dialog cannot be shown for a closing
		// window.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		this.installUri = updateUri;
		builer.setTitle("版本升级");
		builer.setMessage(version + "发布了，赶紧升级哟！");
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			// dialog参数不用管，在onClick已经就关闭对话框了
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				// Hands the downloaded file to the system as an Android package, which lets the
				// installer open it.
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(installUri,
						"application/vnd.android.package-archive");
				startActivity(intent);
			}
		});

		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}

	/**
	 * Created with the activity on the main thread, so the dialog is built there whatever thread
	 * update() runs on.
	 */
	private Handler handler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message code that update() also sets; obj carries the UpdateInfo.
			case 32768: // new version available

				UpdateInfo updateInfo = (UpdateInfo) msg.obj;
				showUpdataDialog(updateInfo.getVersionName(),
						Uri.parse("file://" + updateInfo.getFilePath()));
				break;

			}
		}

	};

	/**
	 * Reacts only to the AUTOUPDATE_GOT_UPDATE action, compared ignoring case, and passes the
	 * updater's info to handler2. data must be a String or the cast throws.
	 */
	public void update(Observable observable, Object data) {
		String action = (String) data;
		if (AutoUpdateApk.AUTOUPDATE_GOT_UPDATE.equalsIgnoreCase(action)) {
			Message msg = new Message();
			msg.what = 32768;
			msg.obj = ((AutoUpdateApk) observable).getUpdateInfo();
			handler2.sendMessage(msg);

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent sees each visible period of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}

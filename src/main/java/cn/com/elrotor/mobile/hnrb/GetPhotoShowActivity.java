/*
 * Shows a news item's photo gallery full screen: it reads a news ID from the launching intent,
 * fetches that item's photo list as JSON, and pages through the photos in a ViewPager. The pager's
 * adapter reads the same photoList that the fetch fills, so filling or clearing the list and then
 * calling notifyDataSetChanged is how the pages change. The custom action bar offers back, collect
 * and download. Collecting and posting a reply both need a logged-in user; otherwise LoginActivity
 * is started with a request code, and onActivityResult uses that code to resume the action.
 * Download hands the current photo's URL to DownloadFileService and keeps its button disabled
 * until a result broadcast arrives, while ShareSDK callbacks become toasts through a Handler.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.downlloadfilebythreadpoint.DownloadFileService;
import cn.com.elrotor.mobile.hnrb.unit.CollectNews;
import cn.com.elrotor.mobile.hnrb.unit.Content;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.LayoutParams;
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

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GetPhotoShowActivity extends SherlockActivity implements
		PlatformActionListener {
	/**
	 * Request codes passed to LoginActivity; onActivityResult matches them to resume either the
	 * reply input or the collect request after a successful login.
	 */
	private static final int requestCode_ToReplys = 3333;
	private static final int requestCode_ToCollect = 4444;
	
	/**
	 * Overlay that is hidden and shown together with the action bar when the photo is tapped.
	 */
	private LinearLayout upview;
	/**
	 * Tapping the drawn photo toggles full-screen viewing: the support action bar and upview are
	 * hidden or shown in the same step, so they stay in step with each other after every tap.
	 */
	private PhotoViewAttacher.OnPhotoTapListener imageclick = new PhotoViewAttacher.OnPhotoTapListener() {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// 如果导航条不是空
			if (getSupportActionBar() != null) {
				if (getSupportActionBar().isShowing()) {
					getSupportActionBar().hide();
					upview.setVisibility(View.GONE);
				} else {
					getSupportActionBar().show();
					upview.setVisibility(View.VISIBLE);
				}
			}

		}

	};
	/**
	 * Tapping outside the drawn photo does the same toggle, but checks and changes the bar
	 * returned by getActionBar.
	 */
	private PhotoViewAttacher.OnViewTapListener imageclick2 = new PhotoViewAttacher.OnViewTapListener() {

		@Override
		public void onViewTap(View view, float x, float y) {
			// 如果导航条不是空
			if (getActionBar() != null) {
				if (getActionBar().isShowing()) {
					getActionBar().hide();
					upview.setVisibility(View.GONE);
				} else {
					getActionBar().show();
					upview.setVisibility(View.VISIBLE);
				}
			}

		}

	};
	/**
	 * The adapter holds a reference to photoList itself, not a copy of it.
	 */
	SamplePagerAdapter mAdapter;
	private ViewPager mViewPager;
	private TextView title;
	private TextView index;
	private TextView content;
	private LinearLayout replayView;

	private LinearLayout bottomBar;
	private Button toReply;
	private Button replyNum;
	Button collect;
	Button download;
	
	private String action;
	/**
	 * Photo count as reported by the server and shown as the denominator of the index. It can
	 * differ from photoList.size(), and it keeps its last value when parsing fails.
	 */
	private int total;
	private String ID;
	private ArrayList<PhotoItemInfo> photoList = new ArrayList<PhotoItemInfo>();
	private ProgressDialog progress;
	/**
	 * Reply count shown on replyNum; it falls back to "0" when the intent carries none.
	 */
	private String reply="0";
	/**
	 * The what code marks the outcome (-1 error, 0 cancel, 1 complete), but every case shows the
	 * text carried in obj. A no-argument Handler made during field setup posts to the thread that
	 * created the activity.
	 */
	private Handler shareHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String text = "";
			switch (msg.what) {
			case -1:
				text = (String) msg.obj;
				break;

			case 0:
				text = (String) msg.obj;
				break;

			case 1:
				text = (String) msg.obj;
				break;

			}

			Toast.makeText(GetPhotoShowActivity.this, text, Toast.LENGTH_SHORT)
					.show();
		}
	};
	/**
	 * Registered in onStart and unregistered in onStop, so it receives broadcasts only while the
	 * activity is started.
	 */
	private MyBroadcastReceive mReceive = new MyBroadcastReceive();
	private MyApplication mApp;
	Animation operatingAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.getphotoshow);
		mApp = (MyApplication) this.getApplication();
		action = this.getIntent().getStringExtra("action");
		ID = this.getIntent().getStringExtra("ID");
		reply = this.getIntent().getStringExtra("reply");
		if(TextUtils.isEmpty(reply)){
			reply = "0";
		}
		// The order matters: initTitle needs ID for the collected check, initView needs reply and
		// action, and the fetch needs the adapter that initView creates.
		initTitle();
		initView();
		getPhotoListData();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses this instance for a different gallery. initTitle rebuilds the action bar so the
		// collect state matches the new ID.
		action = intent.getStringExtra("action");
		ID = intent.getStringExtra("ID");
		reply = intent.getStringExtra("reply");
		replyNum.setText(TextUtils.isEmpty(reply) ? "0" : reply);
		initTitle();
		// The list is emptied and the adapter notified before fetching, because getPhotoListData
		// only appends; without this, old and new photos would be mixed.
		photoList.clear();
		mAdapter.notifyDataSetChanged();
		getPhotoListData();
	}

	// 初始化导航条
	private void initTitle() {
		// Played on the collect button while its request is running; the request callback clears
		// it.
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);// 隐藏默认的Logo
		actionBar.setDisplayShowTitleEnabled(false); // 隐藏标题
		View customNav = LayoutInflater.from(this).inflate(
				R.layout.photosshow, null); // 自定义布局
		RelativeLayout container=(RelativeLayout)customNav.findViewById(R.id.container);
		container.setBackgroundColor(getResources().getColor(R.color.bg_color_phototitler));
		Button back = (Button) customNav.findViewById(R.id.back); // 初始化自定义布局中的控件
		collect = (Button) customNav.findViewById(R.id.collect);
		download = (Button) customNav.findViewById(R.id.download);
		// Downloads only the photo on the current page. The button stays unclickable until
		// DownloadFileService broadcasts success or error, which MyBroadcastReceive listens for,
		// so repeated taps do not start more downloads.
		download.setVisibility(View.VISIBLE);
		download.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photoList != null && photoList.size() > 0) {
					Intent i = new Intent(getApplicationContext(),
							DownloadFileService.class);
					i.putExtra("url", photoList.get(
							mViewPager.getCurrentItem())
							.ImageUrl);
					startService(i);
					download.setClickable(false);
				}
			}
		});
		back.setOnClickListener(new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						GetPhotoShowActivity.this.finish();
					}
				});
		
		collect.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
					MyApplication myapp = ((MyApplication) GetPhotoShowActivity.this
								.getApplication());
						// Without a login the collect is deferred: tologin starts LoginActivity,
						// and onActivityResult calls onCollectAction on RESULT_OK.
						if (myapp.isLogin()) {
							onCollectAction();
						} else {
							tologin(requestCode_ToCollect);
						}

					}
				});

		// Collected items are stored locally under the user name joined with the news ID, so the
		// collected state is kept per user. A match shows the collected icon and disables the
		// button.
		if (CollectNews.hasCollect(mApp.getUserName() + ID)) {
			collect.setBackgroundResource(R.drawable.icon_a11);
			collect.setClickable(false);
		}

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);  
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void initView() {

		int screenwidth = GetPhotoShowActivity.this.getWindowManager()
				.getDefaultDisplay().getWidth();
		upview = (LinearLayout) findViewById(R.id.view2);
		replayView = (LinearLayout) findViewById(R.id.replyview);
		bottomBar = (LinearLayout) findViewById(R.id.bottombar);
		mViewPager = (HackyViewPager) this.findViewById(R.id.view_pager);

		title = (TextView) this.findViewById(R.id.title);
		index = (TextView) this.findViewById(R.id.index);
		content = (TextView) this.findViewById(R.id.content);
		toReply = (Button) findViewById(R.id.reply);
		replyNum = (Button) findViewById(R.id.replynum);
		toReply.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						toReplyAction();

					}
				});
		replyNum.setText(reply);
		replyNum.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						toReplays();

					}
				});
		// Galleries opened from a push hide the reply input and the bottom bar; onBackPressed also
		// treats this action specially.
		if (!TextUtils.isEmpty(action) && action.equals("push")) {
			replayView.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
		}


		// The caption area's height is 0.1875 of the screen width; for example, a width of 720 px
		// gives (int)(720 * 0.1875) = 135 px.
		int height = (int) (screenwidth * 0.1875f);
		ScrollView contentview = (ScrollView) this
				.findViewById(R.id.contentview);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, height);
		contentview.setLayoutParams(lp);

		mAdapter = new SamplePagerAdapter(GetPhotoShowActivity.this, photoList);
		mViewPager.setAdapter(mAdapter);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Position is checked against photoList because onNewIntent can empty the list.
				// For example, position 2 with total 12 shows "3/12".
				if (position >= 0 && position < photoList.size()) {
					title.setText(photoList.get(position).Title);
					index.setText(String.format("%d/%d", position + 1, total));
					content.setText(photoList.get(position).Content);
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	/**
	 * Requests the photos for ID and appends each entry to photoList. It never clears the list, so
	 * a caller that loads a different gallery must clear it first.
	 */
	private void getPhotoListData() {
		String url = "http://cms.news.example/cgi/app/mobile/mobilepush.php?action=get_news_pic";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", ID);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						// Only statecode 1 is parsed; any other code leaves photoList unchanged,
						// and no message is shown.
						int StateCode = json.getInt("statecode");
						if (StateCode == 1) {

							JSONObject data = json.getJSONObject("data");

							// total is parsed on its own, so a missing or non-numeric total does
							// not stop the photos from loading; total then keeps its previous
							// value, which is 0 on the first load.
							try {
								total = Integer.valueOf(data
										.getString("total"));
							} catch (Exception e) {
								e.printStackTrace();
							}

							JSONArray value = data.getJSONArray("value");
							// A missing field in any entry throws to the outer catch, so entries
							// parsed before it stay in photoList and the rest are dropped.
							for (int i = 0; i < value.length(); ++i) {
								JSONObject tmp = value.getJSONObject(i);

								PhotoItemInfo info = new PhotoItemInfo();
								info.Content = tmp.getString("Content");
								info.ID = tmp.getString("ID");
								info.ImageUrl = tmp.getString("ImageUrl");
								info.Title = tmp.getString("Title");
								photoList.add(info);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The header is filled here for the first photo, since onPageSelected only
					// updates it on page changes; with total 12 the index reads "1/12".
					if (photoList != null && photoList.size() > 0) {
						title.setText(photoList.get(0).Title);
						index.setText(String.format("%d/%d", 1, total));
						content.setText(photoList.get(0).Content);
						mAdapter.notifyDataSetChanged();
					}

				} else {
					// A null json means the request or its JSON parsing failed; the toast shows
					// AQuery's status code.
					Toast.makeText(GetPhotoShowActivity.this,
							"Error:" + status.getCode(), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	/**
	 * Sends the collect request with the user's auth token and the news ID; the button spins until
	 * the callback arrives.
	 */
	private void onCollectAction() {
		String url = "https://cms.news.example/cgi/app/mobile/mobilepush.php?action=set_news_store";
		if(operatingAnim != null && collect != null)
		{
			collect.startAnimation(operatingAnim);
		}
		
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oauth_token", mApp.getUserAuth());
		params.put("id", ID);

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(collect!=null)
				{
					collect.clearAnimation();
				}
				
				if (json != null) {
					String msg = "";
					try {
						int StateCode = json.getInt("statecode");
						msg = json.getString("message");
						// On success the button is marked collected, and userName+ID is saved
						// locally under the same key that initTitle checks, so the state remains
						// when the gallery is reopened.
						if (StateCode == 1) {
							collect.setBackgroundResource(R.drawable.icon_a11);
							collect.setClickable(false);
							CollectNews news = new CollectNews();
							news.nid = mApp.getUserName() + ID;
							news.save();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Shows the server's message whatever the statecode was; if the message field
					// is missing, the toast is empty.
					Toast.makeText(GetPhotoShowActivity.this, msg,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(GetPhotoShowActivity.this,
							"Error:" + status.getCode(), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	/**
	 * Builds pages on demand: each position gets a new PhotoView, and that view also serves as the
	 * key object the ViewPager keeps for the page.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private Context mContext;
		ArrayList<PhotoItemInfo> mPhotoList;

		public SamplePagerAdapter(Context cx, ArrayList<PhotoItemInfo> photoItems) {
			this.mContext = cx;
			mPhotoList = photoItems;
		}

		@Override
		public int getCount() {
			return photoList == null ? 0 : photoList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			// The launcher icon shows until AQuery loads the image. AQuery sets
			// image_loading_small as the background and as the fallback, with memory and file
			// caching on and a target width of 0.
			photoView.setImageResource(R.drawable.ic_launcher);
			photoView.setOnPhotoTapListener(imageclick);
			photoView.setOnViewTapListener(imageclick2);

			if (photoList != null && photoList.size() > 0) {
				if (!TextUtils.isEmpty(photoList.get(position).ImageUrl)) {

					AQuery aq = new AQuery(mContext);
					aq.background(R.drawable.image_loading_small)
							.id(photoView)
							.image(photoList.get(position).ImageUrl, true,
									true, 0, R.drawable.image_loading_small);
				}

			}
			container.addView(photoView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		// 换了一组图片时旧的页面都要重建
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE for every object makes notifyDataSetChanged destroy and
			// re-create all live pages, including pages whose data did not move.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself, so an identity comparison is enough.
			return view == object;
		}

	}

	/**
	 * Holder for one gallery entry, filled from the JSON fields of the same names.
	 */
	class PhotoItemInfo {
		public String Title;
		public String Content;
		public String ID;
		public String ImageUrl;
	}

	/**
	 * Opens the reply input at once for a logged-in user; otherwise login comes first, and
	 * onActivityResult reopens the input on RESULT_OK.
	 */
	private void toReplyAction() {
		MyApplication myapp = ((MyApplication) GetPhotoShowActivity.this
				.getApplication());
		if (myapp.isLogin()) {

			showReplyView();

		} else {
			tologin(requestCode_ToReplys);
		}

	}

	/**
	 * Restores the bottom bar and hides the keyboard that was opened for the reply field.
	 */
	private void hideReplyView() {
		replayView.setVisibility(View.GONE);
		bottomBar.setVisibility(View.VISIBLE);
		EditText replycontent = (EditText) replayView
				.findViewById(R.id.replycontent);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(replycontent.getWindowToken(),
				InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	/**
	 * Covers the page with the reply input and forces the keyboard open. The listeners are set
	 * again on each call, replacing the earlier ones. Tapping the surrounding window area or
	 * cancel closes the input.
	 */
	private void showReplyView() {
		replayView.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.GONE);

		RelativeLayout replywidow = (RelativeLayout) replayView
				.findViewById(R.id.replaywindow);
		replywidow.setOnClickListener(new RelativeLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideReplyView();

			}
		});

		EditText replycontent = (EditText) replayView
				.findViewById(R.id.replycontent);
		replycontent.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(replycontent,
				InputMethodManager.SHOW_FORCED);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.SHOW_IMPLICIT);

		Button ok = (Button) replayView.findViewById(R.id.ok);
		Button cancel = (Button) replayView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideReplyView();

			}
		});
		ok.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText replycontent = (EditText) replayView
						.findViewById(R.id.replycontent);
				String content = replycontent.getText().toString();
				// Empty text is ignored with no message, and the input stays open.
				if (!TextUtils.isEmpty(content)) {
					publishReply(content);
				}

			}
		});
	}

	/**
	 * isShown is true only if replayView and every one of its ancestors are visible.
	 */
	private boolean replyViewIsShowing() {
		return replayView != null && replayView.isShown();
	}

	public void onBackPressed() {
		// Back first closes an open reply input. A gallery opened from a push then goes to
		// MainTabHostActivity and finishes. Any other case uses the default back behaviour.
		if (replyViewIsShowing()) {
			hideReplyView();
		}else if (!TextUtils.isEmpty(action) && action.equals("push")) {
			Intent i = new Intent(GetPhotoShowActivity.this,
					MainTabHostActivity.class);
			startActivity(i);
			finish();
		}
		else {
			super.onBackPressed();
		}

	}

	/**
	 * Dismisses any dialog still showing before creating a new one, so only one stays open. The
	 * new dialog is indeterminate, and the user can cancel it.
	 */
	private void showProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		progress = null;
		progress = ProgressDialog.show(this, null, getResources().getString(R.string.proress), true,
				true);
	}

	private void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		progress = null;
	}

	/**
	 * Logs a Umeng ONREPLY event tagged with the news ID, then posts the reply text with the auth
	 * token. The callback dismisses the progress dialog before anything else, whatever the result.
	 */
	private void publishReply(String content) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("newsid", ID);
		MobclickAgent.onEvent(GetPhotoShowActivity.this, "ONREPLY", map);

		String url = "https://cms.news.example/cgi/app/mobile/bbsapi/ajax_commit.php";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oauth_token", mApp.getUserAuth());
		params.put("tid", ID);
		params.put("content", content);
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

							// On success the reply input closes, and then the reply list for this
							// ID opens.
							hideReplyView();
							toReplays();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Toast.makeText(GetPhotoShowActivity.this, msg,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(GetPhotoShowActivity.this,
							"Error:" + status.getCode(), Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

	/**
	 * With SINGLE_TOP, an existing NewsReplysActivity at the top of the stack is reused instead of
	 * a new one being stacked on it.
	 */
	private void toReplays() {
		Intent i = new Intent(this, NewsReplysActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("ID", ID);
		startActivity(i);

	}

	/**
	 * The result comes back to onActivityResult with the given request code.
	 */
	private void tologin(int requestCode) {
		Intent i = new Intent(this, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK resumes the action, so a cancelled login leaves the screen unchanged.
		if (requestCode == requestCode_ToReplys) {
			if (resultCode == RESULT_OK) {
				showReplyView();
			}
		}
		if (requestCode == requestCode_ToCollect) {
			if (resultCode == RESULT_OK) {
				onCollectAction();
			}
		}
	}

	private void onSnsShare() {
	}

	/**
	 * The share callbacks post to shareHandler, so the toast is shown on the thread that created
	 * the activity, whichever thread calls them.
	 */
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.obj = "取消"
				+ Content.getPlatformChineseName(platform.getName())
				+ "分享！";
		msg.what = 0;
		shareHandler.sendMessage(msg);
	}

	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		Message msg = new Message();
		msg.obj = Content.getPlatformChineseName(platform.getName())
				+ "分享成功！";
		msg.what = 1;
		shareHandler.sendMessage(msg);
	}

	public void onError(Platform platform, int action, Throwable t) {
		Message msg = new Message();
		msg.obj = Content.getPlatformChineseName(platform.getName())
				+ "分享失败：" + t.getMessage();
		// The toast text carries the throwable's message after the platform name.
		msg.what = -1;
		shareHandler.sendMessage(msg);
		t.printStackTrace();

	}

	@Override
	protected void onStop() {
		super.onStop();
		unRegisterBroadCast();
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerBroadCast();
	}

	/**
	 * Accepts only the two download result actions, the same ones that MyBroadcastReceive checks.
	 */
	private void registerBroadCast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadFileService.Result_BroadCast_Error);
		intentFilter.addAction(DownloadFileService.Result_BroadCast_Success);

		registerReceiver(mReceive, intentFilter);
	}

	private void unRegisterBroadCast() {
		unregisterReceiver(mReceive);
	}

	/**
	 * Re-enables the download button after either result; it does not tell success from error.
	 */
	private class MyBroadcastReceive extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadFileService.Result_BroadCast_Error.equals(action)
					|| DownloadFileService.Result_BroadCast_Success.equals(action)) {
				if (download != null) {
					download.setClickable(true);
				}
			}
		}

	}
}

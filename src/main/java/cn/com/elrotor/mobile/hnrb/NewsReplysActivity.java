/*
 * Lists the replies to one news item, named by the "ID" extra, in a pull-to-refresh list ten per
 * page. Pulling down reloads from page 0; pulling up requests the next page. getReplysListData and
 * its callback share pageId, totalPages and mListData: the callback clears the list on page 0,
 * appends posts, recomputes totalPages, and rolls pageId back on failure. Posting a reply needs a
 * login, so toReplyAction either shows the reply panel or opens LoginActivity for a result.
 * onActivityResult then opens the panel, and publishReply sends the text and closes the panel on
 * success.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.ReplysItem;
import cn.com.elrotor.mobile.hnrb.unit.TimeConvert;
import cn.com.elrotor.mobile.hnrb.widget.RoundTransformation;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsReplysActivity extends BaseActivity {

	private MyApplication mApp;
	private Handler handler = new Handler();
	private PullToRefreshListView mPullRefreshListView;
	ArrayList<ReplysItem> mListData = new ArrayList<ReplysItem>();
	private CustomAdapter mAdapter;
	private LinearLayout replayView;

	private String id;
	private LinearLayout bottomBar;
	private Button toReply;
	private int totalPages = 0;
	private int pageId = 0;
	/**
	 * Read from the "zt" extra. When it is 1, the reply query also sends type=1.
	 */
	private int zt = 0;
	/**
	 * Request code that ties the login result back to this screen, so onActivityResult knows to
	 * open the reply panel.
	 */
	private static final int requestCode_ToReplys = 5555;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getIntent().getStringExtra("ID");
		zt = getIntent().getIntExtra("zt", 0);
		mApp = (MyApplication) getApplication();

		setContentView(R.layout.newsreplys);
		initView();
		// The first load runs with pageId 0, so the callback clears and fills the list.
		getReplysListData();
	}

	private void initView() {
		titletv.setText(R.string.reply_title);
		replayView = (LinearLayout) findViewById(R.id.replyview);
		bottomBar = (LinearLayout) findViewById(R.id.bottombar);
		toReply = (Button) findViewById(R.id.reply);
		toReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toReplyAction();
			}
		});
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down, which reloads from page 0, and pull-up, which loads the next
		// page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

						// Do work to refresh the list here.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_ABBREV_ALL
										| DateUtils.FORMAT_SHOW_DATE);
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Resetting to page 0 makes the callback clear the list before adding
						// results, so a reload replaces the rows instead of appending to them.
						pageId = 0;
						getReplysListData();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// pageId is zero-based, so another page exists only while pageId is below
						// totalPages - 1. For example, 25 replies give 3 pages; at pageId 2 the
						// check fails and the end-of-list toast appears instead.
						if (totalPages > 0 && totalPages - 1 > pageId) {
							pageId++;
							getReplysListData();
						} else {


							// No request runs in this branch, so the pull-up refresh state has to
							// be ended here, after a 300 ms delay.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(NewsReplysActivity.this,
											"没有内容了！", Toast.LENGTH_SHORT)
											.show();
									mAdapter.notifyDataSetChanged();
									mPullRefreshListView.onRefreshComplete();

								}
							}, 300);

						}
					}
				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {

					}
				});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}

		});

		// The pull-to-refresh widget wraps an inner ListView, and the context menu and adapter are
		// attached to that inner view.
		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);

		mAdapter = new CustomAdapter(this, mListData);
		// 设置适配器
		actualListView.setAdapter(mAdapter);
	}

	private void getReplysListData() {

		String url = "https://cms.news.example/voccgi/app/mobile/mobilepush.php?action=get_news_reply";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		// page is zero-based, and limit must stay 10 because the callback computes totalPages by
		// dividing by 10.
		params.put("page", pageId);
		params.put("limit", 10);
		params.put("aid", id);
		// The token is sent only when logged in, so anonymous users can still read replies.
		if (mApp.isLogin())
			params.put("oauth_token", mApp.getUserAuth());
		if (zt == 1)
			params.put("type", 1);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				// The callback runs on both success and failure. A null json means no JSON was
				// parsed, and that case is reported with the HTTP status code.
				if (json != null) {
					int StateCode = 0;
					String msg = "";
					try {
						StateCode = json.getInt("statecode");
						msg = json.getString("message");

						if (StateCode == 1) {
							// The list is cleared only after a successful page-0 response, so a
							// failed reload leaves the old rows visible.
							if (pageId == 0)
								mListData.clear();

							JSONObject data = json.getJSONObject("data");
							int total = data.getInt("total");
							// Ceiling division: a total of 25 gives 25 / 10 = 2, plus 1 for the
							// remainder 5, so 3 pages. A total of 20 gives exactly 2, and a total
							// of 0 gives 0, which blocks pull-up.
							totalPages = total / 10;
							if (total % 10 > 0)
								totalPages++;
							JSONArray value = data.getJSONArray("posts");
							for (int i = 0; i < value.length(); i++) {
								JSONObject tmp = value.getJSONObject(i);
								ReplysItem info = new ReplysItem();
								info.author = tmp.getString("author");
								info.dateline = tmp.getString("dateline");
								info.content = tmp.getString("content");
								info.avatar = tmp.getString("avatar");
								// A missing key throws, which skips the rest of this page's posts
								// but keeps those already appended.
								mListData.add(info);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// StateCode stays 0 when the server reports 0 or when parsing fails before it
					// is read. In both cases the page counter is rolled back so the next pull-up
					// requests the same page again, and the message, possibly empty, is shown.
					// Codes other than 0 and 1 change nothing here.
					if (StateCode == 0) { 
						if (pageId > 0)
							pageId--;
						Toast.makeText(NewsReplysActivity.this, msg,
								Toast.LENGTH_LONG).show();
					}
				} else {
					// Without JSON the same rollback applies, so a later pull-up retries the page
					// that failed.
					if (pageId > 0)
						pageId--;

					Toast.makeText(NewsReplysActivity.this,
							"Error:" + status.getCode(), Toast.LENGTH_LONG)
							.show();
				}
				// Runs on every outcome, so the list redraws and the refresh indicator always
				// ends.
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();

			}
		});

	}

	/**
	 * Posting needs a login. Without one, the login screen opens for a result, and the panel
	 * appears later in onActivityResult.
	 */
	private void toReplyAction() {
		MyApplication mApp = (MyApplication) getApplication();

		if (mApp.isLogin()) {
			showReplyView();
		} else
			tologin(requestCode_ToReplys);

	}

	private void tologin(int requestCode) {
		Intent i = new Intent(this, LoginActivity.class);
		// SINGLE_TOP stops a second LoginActivity from being stacked when one is already on top.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, requestCode);
	}

	/**
	 * Swaps the bottom bar for the reply panel. Its click listeners are set again on each show,
	 * replacing earlier ones. Tapping the panel's outer window or cancel closes it.
	 */
	private void showReplyView() {
		replayView.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.GONE);
		RelativeLayout replywidow = (RelativeLayout) replayView
				.findViewById(R.id.replaywindow);
		replywidow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideReplyView();
			}
		});
		final EditText replycontent = (EditText) replayView
				.findViewById(R.id.replycontent);
		replycontent.requestFocus();
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is requested for the focused field and then force-toggled, to bring it up
		// as the panel opens.
		inputMethodManager.showSoftInput(replycontent, InputMethodManager.SHOW_FORCED);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		Button ok = (Button) replayView.findViewById(R.id.ok);
		Button cancel = (Button) replayView.findViewById(R.id.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideReplyView();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText replycontent = (EditText) replayView
						.findViewById(R.id.replycontent);
				String content = replycontent.getText().toString();
				// Empty text is ignored, so nothing is sent and the panel stays open.
				if (!TextUtils.isEmpty(content))
					publishReply(content);
			}
		});

	}

	private void hideReplyView() {

		
		final EditText replycontent = (EditText) replayView
				.findViewById(R.id.replycontent);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the text field's window token before the panel is
		// removed.
		imm.hideSoftInputFromWindow(replycontent.getWindowToken(),0);
		replayView.setVisibility(View.GONE);
		bottomBar.setVisibility(View.VISIBLE);
	}

	private boolean replyViewIsShowing() {
		// isShown also requires every ancestor to be visible, so this returns false whenever the
		// panel is gone.
		return replayView != null && replayView.isShown();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open reply panel first, and leaves the screen only when the panel is
		// hidden.
		if (replyViewIsShowing())
			hideReplyView();
		else
			super.onBackPressed();
	}

	private ProgressDialog progress;

	/**
	 * Any dialog still showing is dismissed first, so only one is on screen. The new dialog is
	 * indeterminate and cancelable.
	 */
	private void showProgress() {
		if (progress != null && progress.isShowing())
			progress.dismiss();

		progress = null;
		progress = ProgressDialog.show(this, null, this.getResources()
				.getString(R.string.proress), true, true);
	}

	private void dismissProgress() {
		if (progress != null && progress.isShowing())
			progress.dismiss();
		progress = null;
	}

	private void publishReply(String content) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("newsid", id);
		// Records an analytics event tagged with the news id before the post is sent.
		MobclickAgent.onEvent(this, "ONREPLY", map);
		String url = "https://cms.news.example/voccgi/app/mobile/bbsapi/ajax_commit.php";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oauth_token", mApp.getUserAuth());
		params.put("tid", id);
		params.put("content", content);
		showProgress();
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// The dialog is dismissed before anything else, whatever the outcome.
				dismissProgress();
				if (json != null) {
					int StateCode;
					String msg = "";
					try {
						StateCode = json.getInt("statecode");
						msg = json.getString("message");
						// Only statecode 1 closes the panel. Otherwise the panel stays open with
						// its text, so the user can send again. The server message is toasted in
						// both cases, and is empty if parsing failed before reading it.
						if (StateCode == 1) {
							hideReplyView();

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					Toast.makeText(NewsReplysActivity.this, msg,
							Toast.LENGTH_LONG).show();
				} else {

					Toast.makeText(NewsReplysActivity.this,
							"Error:" + status.getCode(), Toast.LENGTH_LONG)
							.show();
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The panel opens only after a completed login with RESULT_OK. A cancelled login leaves
		// the screen unchanged.
		if (requestCode == requestCode_ToReplys
				&& resultCode == RESULT_OK) {
			showReplyView();
		}
	}

	/**
	 * Adapter over the activity's reply list. Each row shows avatar, author, formatted date and
	 * content, and rows alternate their background by position.
	 */
	private class CustomAdapter extends BaseAdapter {
		Context mContext;
		final int TYPE_1 = 0;
		final int TYPE_2 = 1;
		int screenWidth = 0;

		private ArrayList<ReplysItem> mListData;

		public CustomAdapter(Context context, ArrayList<ReplysItem> List) {
			super();
			mContext = context;
			mListData = List;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;

		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {

			// Even and odd rows report different types, so a recycled view is reused only for rows
			// of the same parity. getViewTypeCount must stay 2 to cover the values 0 and 1.
			if (position % 2 == 0)
				return TYPE_1;
			else
				return TYPE_2;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			ReplysItem info = mListData.get(position);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.replyitem, null);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.avater);
				holder.author = (TextView) convertView
						.findViewById(R.id.author);
				holder.dateline = (TextView) convertView.findViewById(R.id.date);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.mainview = (LinearLayout) convertView
						.findViewById(R.id.mainview);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The background is set on every bind because the row's parity decides the colour.
			if(position % 2 == 0)
				holder.mainview.setBackgroundColor( mContext.getResources().getColor(R.color.replyitem_bg_1));
			else
				holder.mainview.setBackgroundColor( mContext.getResources().getColor(R.color.replyitem_bg_2));
			// Each field is set to empty text when its value is missing, so a recycled row never
			// keeps the previous reply's text.
			if (!TextUtils.isEmpty(info.author))
				holder.author.setText(info.author);
			else
				holder.author.setText("");
			if (!TextUtils.isEmpty(info.dateline))
				holder.dateline.setText(TimeConvert.getStrTime(info.dateline, "yyyy-MM-dd HH:mm:ss"));
			else
				holder.dateline.setText("");
			if (!TextUtils.isEmpty(info.content))
				holder.content.setText("\t\t\t\t"+info.content);
			else
				holder.content.setText("");

			if (!TextUtils.isEmpty(info.avatar))
				Picasso.with(mContext).load(info.avatar)
						.transform(new RoundTransformation())
						.into(holder.avatar);
			else {
				// Cancelling any pending Picasso load for this ImageView stops an earlier row's
				// avatar from arriving in a reused row.
				Picasso.with(mContext).cancelRequest(holder.avatar);
				holder.avatar.setImageDrawable(null);
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView avatar;
			public TextView author;
			public TextView dateline;
			public TextView content;
			public LinearLayout mainview;

		}
	}
}

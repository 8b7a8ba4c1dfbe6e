/*
 * Shows the logged-in user's saved news items from the server in a pull-to-refresh list, ten per
 * page. onCreate builds the list and requests page 0. Pulling down resets to page 0, and pulling
 * up advances pageId while totalPages allows; getCollectListData then fills mListData, which the
 * adapter shares by reference. Each row's cancel button calls cancelCollectNews, which asks the
 * server to drop the item and, on success, removes it from the list and from the local CollectNews
 * table. Tapping a row opens a screen chosen by the item's IsTitle and IsAtlas flags.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.CollectNews;
import cn.com.elrotor.mobile.hnrb.unit.NewsItemInfo;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectsListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycollectslist);
		mApp = (MyApplication) getApplication();
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		initView();
		getCollectListData();
	}

	private CustomAdapter mAdapter;
	private Handler handler = new Handler();
	ArrayList<NewsItemInfo> mListData = new ArrayList<NewsItemInfo>();
	/**
	 * totalPages comes from the last successful response; pageId is the zero-based page last
	 * requested and is stepped back when a later page fails.
	 */
	private int totalPages = 0;
	private int pageId = 0;
	private PullToRefreshListView mPullRefreshListView;
	private MyApplication mApp;
	Animation operatingAnim;
	private ProgressDialog progress;
	private String id;

	class CollectItem {
		public String addtime;
		public String id;
		public String tid;
		public String title;
	}

	private class CustomAdapter extends BaseAdapter {
		/**
		 * Same list object as the activity's mListData, so notifyDataSetChanged picks up edits
		 * made in the network callbacks.
		 */
		private ArrayList<NewsItemInfo> mListData;
		Context mContext;
		int screenWidth = 0;

		public CustomAdapter(Context context, ArrayList<NewsItemInfo> List) {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			NewsItemInfo info = mListData.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.collectlistitem, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.cancel = (Button) convertView.findViewById(R.id.cancel);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is reattached on every bind, so a recycled row acts on its current
			// position rather than the one it was first inflated for.
			final int pos = position;

			holder.cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NewsItemInfo info = mListData.get(pos);
					cancelCollectNews(info.ID, v);
				}
			});

			if (!TextUtils.isEmpty(info.title))
				holder.title.setText(info.title);

			return convertView;
		}

		public class ViewHolder {
			public TextView title;
			public Button cancel;
		}
	}

	private void initView() {
		titletv.setText(R.string.str_collect);
		View emptyview = LayoutInflater.from(this).inflate(R.layout.bigloadingview, null, false);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down (reload) and pull-up (next page).
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		mPullRefreshListView.setEmptyView(emptyview);

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// With pageId 0, the response callback clears the list before adding items, so a
				// reload replaces the list.
				pageId = 0;
				getCollectListData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Pages are zero-based. With totalPages 3 and pageId 1, 3 > 2 loads page 2; at
				// pageId 2, 3 > 3 fails and the "no more" toast is shown instead.
				if (totalPages > pageId + 1) {
					pageId++;
					getCollectListData();
				} else {
					// The refresh indicator is ended from a 300 ms delayed task on this branch,
					// since no request callback will end it.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MyCollectsListActivity.this, "没有内容了！", Toast.LENGTH_SHORT).show();

							mAdapter.notifyDataSetChanged();
							mPullRefreshListView.onRefreshComplete();
						}
					}, 300);
				}

			}

		});

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});

		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexes by id, which getItemId makes the adapter index, instead of position,
				// which counts the pull-to-refresh header. The bounds check rejects rows outside
				// the data, such as headers.
				if (mListData != null && mListData.size() > 0 && id >= 0 && id < mListData.size()) {
					// IsTitle == 1 takes priority and opens the item's Url with a VIEW intent.
					if (mListData.get((int) id).IsTitle == 1) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(mListData.get((int) id).Url);
						intent.setData(content_url);
						startActivity(intent);
					} else if (mListData.get((int) id).IsAtlas.equals("1")) {
						Intent i = new Intent(MyCollectsListActivity.this, GetPhotoShowActivity.class);
						i.putExtra("reply", mListData.get((int) id).reply);
						i.putExtra("ID", mListData.get((int) id).ID);
						i.putExtra("title", mListData.get((int) id).title);
						i.putExtra("pic", mListData.get((int) id).pic);
						i.putExtra("Url", mListData.get((int) id).Url);
						i.putExtra("zt", mListData.get((int) id).zt);
						startActivity(i);
					} else if (mListData.get((int) id).IsAtlas.equals("2")) {
						Intent i = new Intent(MyCollectsListActivity.this, TopicNewsListActivity.class);
						i.putExtra("id", mListData.get((int) id).ID);
						i.putExtra("title", mListData.get((int) id).title);
						// The topic screen gets ypic instead of pic, under the lowercase key "id".
						i.putExtra("pic", mListData.get((int) id).ypic);
						i.putExtra("zt", mListData.get((int) id).zt);
						startActivity(i);
					} else if (mListData.get((int) id).IsAtlas.equals("3")) {
						Intent i = new Intent(MyCollectsListActivity.this, VotesActivity.class);
						i.putExtra("reply", mListData.get((int) id).reply);
						i.putExtra("ID", mListData.get((int) id).ID);
						i.putExtra("title", mListData.get((int) id).title);
						i.putExtra("pic", mListData.get((int) id).pic);
						i.putExtra("Url", mListData.get((int) id).Url);
						i.putExtra("zt", mListData.get((int) id).zt);
						startActivity(i);
					} else {
						Intent i = new Intent(MyCollectsListActivity.this, NewsDetailActivity.class);
						i.putExtra("ID", mListData.get((int) id).ID);
						i.putExtra("reply", mListData.get((int) id).reply);
						i.putExtra("title", mListData.get((int) id).title);
						// The detail screen gets an image only when IsPic is 1, otherwise an empty
						// string.
						if (mListData.get((int) id).IsPic == 1)
							i.putExtra("pic", mListData.get((int) id).pic);
						else
							i.putExtra("pic", "");
						i.putExtra("zt", mListData.get((int) id).zt);
						i.putExtra("Url", mListData.get((int) id).Url);
						startActivity(i);
					}
				}
			}
		});

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(actualListView);
		mAdapter = new CustomAdapter(this, mListData);
		actualListView.setAdapter(mAdapter);

	}

	/**
	 * v is the pressed cancel button; any animation on it is cleared when the reply arrives. The
	 * dialog is dismissed whatever the outcome.
	 */
	private void cancelCollectNews(String id, View v) {
		String url = "https://cms.elrotor.com.cn/voccgi/app/mobile/mobilepush.php?action=del_news_store";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("oauth_token", mApp.getUserAuth());
		params.put("id", id);
		showProgress();
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (v != null)
					v.clearAnimation();
				dismissProgress();
				if (json != null) {
					int StateCode;
					String msg = "";
					try {
						StateCode = json.getInt("statecode");
						msg = json.getString("message");
						// statecode 1 means the server removed it. The first item with a matching
						// ID is dropped, and its local record is deleted under the key user name +
						// ID, the same key getCollectListData writes.
						if (StateCode == 1) {
							// 从数据列表中移除数据
							for (int i = 0; i < mListData.size(); i++) {
								NewsItemInfo info = mListData.get(i);
								if (info.ID.equals(id)) {
									mListData.remove(i);
									CollectNews.deleteItem(mApp.getUserName() + info.ID);
									mAdapter.notifyDataSetChanged();
									mPullRefreshListView.onRefreshComplete();
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
					// The server message is shown for every parsed reply; if parsing threw before
					// message was read, the toast is empty.
					Toast.makeText(MyCollectsListActivity.this, msg, Toast.LENGTH_LONG).show();
				} else {
					// A null json means no usable reply, so the status code is shown instead.
					Toast.makeText(MyCollectsListActivity.this, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	/**
	 * Requests page pageId with 10 items per page, using the session token.
	 */
	private void getCollectListData() {
		String url = "https://cms.elrotor.com.cn/voccgi/app/mobile/mobilepush.php?action=get_news_store";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", pageId);
		params.put("limit", 10);
		params.put("oauth_token", mApp.getUserAuth());
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					int StateCode = 0;
					String msg = "";
					try {
						StateCode = json.getInt("statecode");
						msg = json.getString("message");
						if (StateCode == 1) {
							// Page 0 replaces the list; later pages append.
							if (pageId == 0)
								mListData.clear();
							JSONObject data = json.getJSONObject("data");
							totalPages = data.getInt("totalpages");
							JSONArray value = data.getJSONArray("value");
							for (int i = 0; i < value.length(); i++) {
								JSONObject tmp = value.getJSONObject(i);
								NewsItemInfo info = new NewsItemInfo();
								info.Hits = tmp.getString("Hits");
								info.Url = tmp.getString("Url");
								info.ID = tmp.getString("ID");
								info.pic = tmp.getString("pic");
								info.ypic = tmp.getString("ypic");
								info.title = tmp.getString("title");
								info.PublishTime = tmp.getString("PublishTime");
								info.IsAtlas = tmp.getString("IsAtlas");
								info.reply = tmp.getString("reply");
								info.IsPic = tmp.getInt("IsPic");
								info.zt = tmp.getInt("zt");
								info.IsTitle = tmp.getInt("IsTitle");
								// 保存列表里面信息为 收藏
								CollectNews news = new CollectNews();
								news.nid = mApp.getUserName() + info.ID;
								news.save();

								mListData.add(info);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

					}

					// Only a zero or unread statecode rolls pageId back and toasts; other non-1
					// codes change nothing. For example, a failed pull-up to page 2 returns pageId
					// to 1, so the next pull-up retries page 2.
					if (StateCode == 0) {
						if (pageId > 0)
							pageId--;
						Toast.makeText(MyCollectsListActivity.this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					if (pageId > 0)
						pageId--;
					Toast.makeText(MyCollectsListActivity.this, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
				}

				// Runs on every outcome, so the list redraws and the refresh indicator always
				// stops.
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

	/**
	 * Any dialog still showing is dismissed first, so only one is ever open; the new one is
	 * indeterminate and cancelable.
	 */
	private void showProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		progress = null;
		progress = ProgressDialog.show(this, null, getResources().getString(R.string.proress), true, true);
	}

	private void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		progress = null;
	}

}

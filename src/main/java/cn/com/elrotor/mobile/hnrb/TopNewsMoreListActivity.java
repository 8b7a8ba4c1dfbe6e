/*
 * Shows a paged list of news items fetched as JSON from a remote endpoint, filtered by the
 * "classid" and optional "type" extras of the launching Intent. Pulling down reloads page 0 and
 * replaces the list; pulling up requests the next page and appends it. The fetch callback parses
 * the response into mListData, which the inner adapter holds by reference, then notifies the
 * adapter and ends the refresh state. Each item's IsAtlas value picks both its row layout in the
 * adapter and the activity a click opens.
 */
package cn.com.elrotor.mobile.hnrb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.DensityUtil;
import cn.com.elrotor.mobile.hnrb.unit.NewsItemInfo;
import cn.com.elrotor.mobile.hnrb.unit.TimeConvert;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopNewsMoreListActivity extends BaseActivity {


	/**
	 * Read in getTopicNewsMoreListData for login state, so it must be set before the first fetch.
	 */
	private MyApplication mApp;
	/**
	 * Created during field initialization on the main thread, so posted runnables run there and
	 * may touch views.
	 */
	private Handler handler = new Handler();
	private PullToRefreshListView mPullRefreshListView;
	private CustomAdapter mAdapter;
	/**
	 * The same list instance is handed to CustomAdapter, so changes made here show up after
	 * notifyDataSetChanged without re-setting the adapter.
	 */
	ArrayList<NewsItemInfo> mListData = new ArrayList<NewsItemInfo>();
	/**
	 * Page count from the last successful response; it starts at 0, so a pull-up before any page
	 * has loaded goes to the "no more content" branch.
	 */
	private int totalPages = 0;
	/**
	 * Zero-based page index sent as "page"; it is advanced before a pull-up request and stepped
	 * back if that request fails.
	 */
	private int pageId = 0;
	private String classid;
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topnewsmorelist);
		// Both extras are read before the first fetch because they become request parameters; a
		// null or empty type is simply not sent.
		classid = getIntent().getStringExtra("classid");
		type = getIntent().getStringExtra("type");
		mApp = (MyApplication) getApplication();
		// initView must run before the fetch, because the fetch callback uses mAdapter and
		// mPullRefreshListView.
		initView();
		getTopicNewsMoreListData();
	}

	private void initView() {
		View emptyview = LayoutInflater.from(this).inflate(
				R.layout.bigloadingview, null, false);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(Mode.BOTH);
		// Shown in place of the list while it has no rows, which covers the initial load.
		mPullRefreshListView.setEmptyView(emptyview);
		// 刷新
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting to 0 makes the fetch callback clear mListData before adding the first
				// page, so a pull-down replaces rather than appends.
				pageId = 0;
				getTopicNewsMoreListData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {


				// Pages are zero-based, so a next page exists only while totalPages exceeds pageId
				// + 1; with totalPages 3, pageId 1 loads page 2, and pageId 2 shows the toast.
				if (totalPages > pageId + 1) {
					pageId++;
					getTopicNewsMoreListData();
				} else {
					// No request is made on this path, so onRefreshComplete is called here, 300 ms
					// later, to end the pull-up state.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(TopNewsMoreListActivity.this, "没有内容了！",
									Toast.LENGTH_SHORT).show();
							mAdapter.notifyDataSetChanged();
							mPullRefreshListView.onRefreshComplete();
						}
					}, 300);
				}
			}
		});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
					}
				});
		mPullRefreshListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The id comes from the adapter's getItemId, which returns the data index,
						// so pull-to-refresh header rows do not shift it; the bounds check
						// excludes anything outside mListData.
						if (mListData != null && mListData.size() > 0 && id >=0 && id < mListData.size()) {
							// IsAtlas "1" opens the photo viewer, "2" a topic list, "3" a vote
							// page, and any other value a news detail page; all four pass zt = 1.
							if (mListData.get((int)id).IsAtlas.equals("1")) {
								Intent i = new Intent(
										TopNewsMoreListActivity.this,
										GetPhotoShowActivity.class);
								i.putExtra("reply", mListData.get((int)id).reply);
								i.putExtra("ID", mListData.get((int)id).ID);
								i.putExtra("title", mListData.get((int)id).title);
								i.putExtra("pic", mListData.get((int)id).pic);
								i.putExtra("Url", mListData.get((int)id).Url);
								i.putExtra("zt", 1);
								startActivity(i);
							} else if (mListData.get((int)id).IsAtlas.equals("2")) {
								Intent i = new Intent(
										TopNewsMoreListActivity.this,
										TopicNewsListActivity.class);
								i.putExtra("id", mListData.get((int)id).ID);
								i.putExtra("title", mListData.get((int)id).title);
								// The topic list receives ypic rather than pic as its picture.
								i.putExtra("pic",
										mListData.get((int)id).ypic);
								i.putExtra("zt", 1);
								startActivity(i);
							} else if (mListData.get((int)id).IsAtlas.equals("3")) {
								Intent i = new Intent(
										TopNewsMoreListActivity.this,
										VotesActivity.class);
								i.putExtra("reply", mListData.get((int)id).reply);
								i.putExtra("ID", mListData.get((int)id).ID);
								i.putExtra("title", mListData.get((int)id).title);
								i.putExtra("pic", mListData.get((int)id).pic);
								i.putExtra("Url", mListData.get((int)id).Url);
								i.putExtra("zt", 1);
								startActivity(i);
							} else {
								Intent i = new Intent(
										TopNewsMoreListActivity.this,
										NewsDetailActivity.class);
								i.putExtra("ID", mListData.get((int)id).ID);
								i.putExtra("reply", mListData.get((int)id).reply);
								i.putExtra("title", mListData.get((int)id).title);
								// The detail page gets the picture URL only for items flagged
								// IsPic == 1, and an empty string otherwise.
								if (mListData.get((int)id).IsPic == 1) {
									i.putExtra("pic", mListData.get((int)id).pic);
								} else {
									i.putExtra("pic", "");
								}
								i.putExtra("zt", 1);
								i.putExtra("Url", mListData.get((int)id).Url);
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
	 * Requests page pageId with 10 items per page, adding the token only when logged in; the
	 * callback runs later, so pageId may only be changed by the refresh listeners before this
	 * call.
	 */
	private void getTopicNewsMoreListData() {
		String url = "https://cms.news.example/cgi/app/mobile/mobilepush.php?action=get_zhtnews_more";
		AQuery aq = new AQuery(this);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", pageId);
		params.put("limit", 10);
		if (mApp.isLogin()) {
			params.put("oauth_token", mApp.getUserAuth());
		}
		params.put("classid", classid);
		if(!TextUtils.isEmpty(type)){
			params.put("type", type);
		}

		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						if (json != null) {
							int StateCode = 0;
							String msg = "";

							try {
								StateCode = json.getInt("statecode");
								msg = json.getString("message");

								if (StateCode == 1) {

									// Only a first-page response clears the list, so later pages
									// append to what is already shown.
									if (pageId == 0) {
										mListData.clear();
									}
									JSONObject data = json
											.getJSONObject("data");
									totalPages = data.getInt("totalpages");

									JSONArray value = data
											.getJSONArray("value");
									NewsItemInfo info;
									for (int i = 0; i < value.length(); i++) {
										JSONObject tmp = value
												.getJSONObject(i);
										info = new NewsItemInfo();
										info.Hits = tmp
												.getString("Hits");
										info.Url = tmp.getString("Url");
										info.ID = tmp.getString("ID");
										// pic and ypic share one try, so a missing pic also leaves
										// ypic unread, while the item is still added.
										try {
											info.pic = tmp.getString("pic");
											info.ypic = tmp.getString("ypic");

										} catch (Exception e) {
											e.printStackTrace();
										}
										// These fields are required: if one is missing the
										// exception reaches the outer catch, stopping the loop
										// with the earlier items of the page kept.
										info.title = tmp.getString("title");
										info.PublishTime = tmp.getString(
												"PublishTime");
										info.IsAtlas = tmp.getString("IsAtlas");
										info.reply = tmp.getString("reply");
										info.IsPic = tmp.getInt("IsPic");
										// A missing or malformed "tuji" array is ignored, and the
										// item is added with whatever images were read before the
										// failure.
										try {
											JSONArray tuji = tmp
													.getJSONArray("tuji");
											for (int j = 0; j < tuji.length(); j++) {
												JSONObject t = tuji
														.getJSONObject(j);
												info.tuji.add(t
														.getString("ImageUrl"));
											}
										} catch (Exception e) {
										}
										mListData.add(info);
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

							// StateCode also stays 0 when "statecode" itself could not be read, so
							// a malformed response rolls back the page and shows msg, which may
							// still be empty.
							if (StateCode == 0) {
								// Stepping back undoes the increment made by the pull-up, so the
								// next pull-up asks for the same page again.
								if (pageId > 0) {
									pageId--;
								}
								Toast.makeText(TopNewsMoreListActivity.this,
										msg, Toast.LENGTH_LONG).show();

							}
						} else {
							if (pageId > 0) {
								pageId--;
							}

							Toast.makeText(TopNewsMoreListActivity.this, "Error:" + status.getCode(),
									Toast.LENGTH_LONG).show();

						}
						// Runs on every outcome, so the refresh indicator always ends once the
						// request returns.
						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.onRefreshComplete();

					}

				});

	}
	/**
	 * Binds rows of the shared list, using one of four layouts chosen by IsAtlas and sizing the
	 * row and its images from the screen width measured once in the constructor.
	 */
	private class CustomAdapter extends BaseAdapter {
		private static final int Type_Normal = 0;
		private static final int Type_Album = 1;
		private static final int Type_Zt = 2;
		private static final int Type_Hd = 3;
		private ArrayList<NewsItemInfo> mListData;
		Context mContext;
		AQuery aq;
		int screenWidth = 0;

		public CustomAdapter(Context context, ArrayList<NewsItemInfo> listData) {
			mContext = context;
			mListData = listData;
			aq = new AQuery(mContext);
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

		/**
		 * A non-numeric IsAtlas, or a number outside 0 to 3, maps to Type_Normal, which keeps the
		 * result inside the range declared by getViewTypeCount.
		 */
		@Override
		public int getItemViewType(int position) {
			int type;
			try {
				type = Integer.valueOf(mListData.get(position).IsAtlas);
			} catch (Exception e) {
				return Type_Normal;
			}
			switch (type) {
			case Type_Normal:
				return Type_Normal;
			case Type_Album:
				return Type_Album;
			case Type_Zt:
				return Type_Zt;
			case Type_Hd:
				return Type_Hd;
			}
			return Type_Normal;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the four type constants, 0 to 3, that getItemViewType can return, so that
			// recycled views are only reused for rows of the same layout.
			return 4;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final NewsItemInfo info = mListData.get(position);

			// A non-numeric IsAtlas leaves type at Type_Normal, matching getItemViewType for that
			// case.
			int type = Type_Normal;
			try {
				type = Integer.valueOf(mListData.get(position).IsAtlas);
			} catch (Exception e) {
			}
			ViewHolder holder;
			// Holder fields not present in the inflated layout stay null: the Hd layout sets
			// neither image nor time, and the Zt layout sets no time; the binding steps below only
			// touch the fields their type provides.
			if (convertView == null) {
				holder = new ViewHolder();

				if (type == Type_Album) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.newsitem1, null);
					holder.image = (ImageView) convertView
							.findViewById(R.id.image);
					holder.image1 = (ImageView) convertView
							.findViewById(R.id.image1);
					holder.image2 = (ImageView) convertView
							.findViewById(R.id.image2);
					holder.time = (TextView) convertView
							.findViewById(R.id.time);
				} else if (type == Type_Zt) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.newsitem2, null);
					holder.image = (ImageView) convertView
							.findViewById(R.id.image);
				} else if (type == Type_Hd) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.newsitem3, null);
				} else {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.newsitem, null);
					holder.image = (ImageView) convertView
							.findViewById(R.id.image);
					holder.time = (TextView) convertView
							.findViewById(R.id.time);
				}
				holder.container = (LinearLayout) convertView
						.findViewById(R.id.container);
				holder.info = (TextView) convertView.findViewById(R.id.title);
				holder.reply = (TextView) convertView.findViewById(R.id.hits);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			// With a 1080-pixel screen, rows are 291 pixels high, or 490 (1080 / 2.2) for albums.
			int imageh = (int) (screenWidth / 3.7);
			if (type == Type_Album) {
				imageh = (int) (screenWidth / 2.2);
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					screenWidth, imageh);
			lp.gravity = Gravity.CENTER;
			holder.container.setLayoutParams(lp);

			if (type == Type_Normal || type == Type_Zt) {
				
				if (info.IsPic == 1) {
					holder.image.setVisibility(View.VISIBLE);
					// If dip2px returns 90, a 291-pixel row gives hh = 201 and ww =
					// (int)(1.3396226415094339 * 201) = 269.
					int ww = (int) (1.3396226415094339 * (imageh - DensityUtil.dip2px(
							mContext, 30)));
					int hh = imageh - DensityUtil.dip2px(mContext, 30);
					FrameLayout.LayoutParams imagelp = new FrameLayout.LayoutParams(
							ww, hh);
					holder.image.setLayoutParams(imagelp);
					holder.image.setScaleType(ScaleType.CENTER_CROP);
					if (!TextUtils.isEmpty(info.pic)) {
						aq.background(R.drawable.image_loading_small)
								.id(holder.image)
								.image(info.pic, true, true, ww,
										R.drawable.image_loading_small);
					}
				} else {
					holder.image.setVisibility(View.GONE);
				}

				
			}
			if (type == Type_Album) {
				// If dip2px returns 90 on a 1080-pixel screen, each of the three images is 270 by
				// 201 pixels.
				holder.image.setVisibility(View.VISIBLE);
				int ww = screenWidth / 3 - DensityUtil.dip2px(mContext, 30);
				int hh = (int) (screenWidth / 3.7 - DensityUtil.dip2px(mContext,
						30));

				LinearLayout.LayoutParams imagelp = new LinearLayout.LayoutParams(
						ww, hh);
				// The first image gets a right margin, the middle one both sides, and the last a
				// left margin, so adjacent images are separated by two margins.
				imagelp.bottomMargin = DensityUtil.dip2px(mContext, 10);
				imagelp.topMargin = DensityUtil.dip2px(mContext, 10);
				imagelp.rightMargin = DensityUtil.dip2px(mContext, 10);

				LinearLayout.LayoutParams imagelp1 = new LinearLayout.LayoutParams(
						ww, hh);
				imagelp1.bottomMargin = DensityUtil.dip2px(mContext, 10);
				imagelp1.topMargin = DensityUtil.dip2px(mContext, 10);
				imagelp1.rightMargin = DensityUtil.dip2px(mContext, 10);
				imagelp1.leftMargin = DensityUtil.dip2px(mContext, 10);

				LinearLayout.LayoutParams imagelp2 = new LinearLayout.LayoutParams(
						ww, hh);
				imagelp2.bottomMargin = DensityUtil.dip2px(mContext, 10);
				imagelp2.topMargin = DensityUtil.dip2px(mContext, 10);
				imagelp2.leftMargin = DensityUtil.dip2px(mContext, 10);

				holder.image.setLayoutParams(imagelp);
				holder.image.setScaleType(ScaleType.CENTER_CROP);
				holder.image1.setLayoutParams(imagelp1);
				holder.image1.setScaleType(ScaleType.CENTER_CROP);
				holder.image2.setLayoutParams(imagelp2);
				holder.image2.setScaleType(ScaleType.CENTER_CROP);

				// All three are made visible again first because a recycled row may have hidden
				// some; the checks below then hide from the first missing URL onward, so a missing
				// first URL hides all three.
				holder.image.setVisibility(View.VISIBLE);
				holder.image1.setVisibility(View.VISIBLE);
				holder.image2.setVisibility(View.VISIBLE);
				if (info.tuji == null || info.tuji.size() < 1
						|| TextUtils.isEmpty(info.tuji.get(0))) {
					holder.image.setVisibility(View.INVISIBLE);
					holder.image1.setVisibility(View.INVISIBLE);
					holder.image2.setVisibility(View.INVISIBLE);
				} else {
					aq.background(R.drawable.image_loading_small)
							.id(holder.image)
							.image(info.tuji.get(0), true, true, ww,
									R.drawable.image_loading_small);
				}

				if (info.tuji == null || info.tuji.size() < 2
						|| TextUtils.isEmpty(info.tuji.get(1))) {
					holder.image1.setVisibility(View.INVISIBLE);
					holder.image2.setVisibility(View.INVISIBLE);
				} else {
					aq.background(R.drawable.image_loading_small)
							.id(holder.image1)
							.image(info.tuji.get(1), true, true, ww,
									R.drawable.image_loading_small);
				}

				if (info.tuji == null || info.tuji.size() < 3
						|| TextUtils.isEmpty(info.tuji.get(2))) {
					holder.image2.setVisibility(View.INVISIBLE);
				} else {
					aq.background(R.drawable.image_loading_small)
							.id(holder.image2)
							.image(info.tuji.get(2), true, true, ww,
									R.drawable.image_loading_small);
				}

			}
			// Only the Normal and Album layouts have a time view, so other types skip this step to
			// avoid the null holder.time.
			if ((type == Type_Normal || type == Type_Album)
					&& !TextUtils.isEmpty(info.PublishTime)) {
				holder.time.setText(TimeConvert.getStrTime(info.PublishTime,
						"MM月dd日"));
			}

			if (!TextUtils.isEmpty(info.title)) {
				holder.info.setText(info.title);
			}
			if (!TextUtils.isEmpty(info.reply)) {
				holder.reply.setText(info.reply);
			}

			return convertView;
		}

		public class ViewHolder {
			public TextView info, reply, time;
			public ImageView image, image1, image2;
			public LinearLayout container;
		}
	}
}

/*
 * Shows a newspaper edition as a pull-to-refresh expandable list, with sections as groups and
 * articles as children. getNewsListData sends classid (2144 unless an "ID" argument is given) and
 * an optional date, parses the JSON reply into the index-aligned lists groupData and childData,
 * then notifies CustomExpandableListAdapter and expands every group. A load starts from
 * onActivityCreated, from each pull-down and from a date chosen on the history screen. PublishTime
 * is the shared date filter: it is cleared before the history screen opens and set from its
 * result. Tapping an article opens a browser, a photo viewer or a detail screen, depending on the
 * item's flags.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.DensityUtil;
import cn.com.elrotor.mobile.hnrb.unit.NewsItemInfo;
import cn.com.elrotor.mobile.hnrb.unit.TimeConvert;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报刊新闻列表的Fragment
 * 
 */
public class HnrbNewsPaperFragment extends Fragment {

	/**
	 * Root view inflated in onCreateView; initView finds every child view in it, so it must be
	 * assigned first.
	 */
	private View contextView;
	private static final String KEY = "key";
	private static final int requestCode_History = 1111;
	private PullToRefreshExpandableListView mPullRefreshListView;
	/**
	 * groupData.get(i) names the section whose articles are childData.get(i); the callback clears
	 * and rebuilds both together so the indices stay matched.
	 */
	private List<String> groupData = new ArrayList<String>();
	private List<List<NewsItemInfo>> childData = new ArrayList<List<NewsItemInfo>>();
	private CustomExpandableListAdapter mAdapter;
	private int ID = 2144;
	private String title;
	private String date;
	private TextView dateTv;
	/**
	 * Null means the latest edition; it is sent as "dates" only when non-empty.
	 */
	private String PublishTime = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load runs here, after onCreateView has built the list, header and adapter that
		// the response callback writes to.
		getNewsListData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			ID = getArguments().getInt("ID", ID);
			title = getArguments().getString("title");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contextView = inflater.inflate(R.layout.newspaperlist, container, false);
		initView();
		return contextView;
	}

	private void initView() {
		View emptyview = LayoutInflater.from(getActivity()).inflate(
				R.layout.bigloadingview, null, false);
		mPullRefreshListView = (PullToRefreshExpandableListView) contextView
				.findViewById(R.id.pull_refresh_expandable_list);
		// Only pull-down is enabled; each pull reloads with the current PublishTime.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mPullRefreshListView.setEmptyView(emptyview);
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						getNewsListData();

					}
				});

		View headview = LayoutInflater.from(getActivity()).inflate(
				R.layout.newspaperheadview, null);
		dateTv = (TextView) headview.findViewById(R.id.date);
		ImageView history = (ImageView) headview.findViewById(R.id.history);
		history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toHistoryList();
			}

		});
		TextView topicbt = (TextView) headview.findViewById(R.id.topicbt);
		topicbt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getActivity(), TopicListActivity.class);
				startActivity(i);
			}
		});

		mAdapter = new CustomExpandableListAdapter(getActivity());
		// The header is added before setAdapter, because ListView on older Android rejects
		// addHeaderView after an adapter is set.
		mPullRefreshListView.getRefreshableView().addHeaderView(headview);
		mPullRefreshListView.getRefreshableView().setAdapter(mAdapter);
		// A null indicator removes the default expand arrow from the group rows.
		mPullRefreshListView.getRefreshableView().setGroupIndicator(null);
		mPullRefreshListView.getRefreshableView().setOnChildClickListener(
				new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						if ((childData != null && childData.size() != 0)
								&& ((groupPosition >= 0 || groupPosition < childData
										.size()) && (childPosition >= 0 || childPosition < childData
										.get(groupPosition).size()))) {
							// The order of checks decides the target: IsTitle 1 opens the item's
							// Url through ACTION_VIEW, otherwise IsAtlas "1" opens
							// GetPhotoShowActivity, otherwise NewsDetailActivity; returning true
							// marks the click as handled.
							if (childData.get(groupPosition).get(childPosition).IsTitle == 1) {
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(childData.get(
										groupPosition).get(childPosition).Url);
								intent.setData(content_url);
								startActivity(intent);
							} else {
								if (childData.get(groupPosition)
										.get(childPosition).IsAtlas
										.equals("1")) {
									Intent i = new Intent(getActivity(),
											GetPhotoShowActivity.class);
									i.putExtra("reply",
											childData.get(groupPosition)
													.get(childPosition).reply);
									i.putExtra("ID",
											childData.get(groupPosition)
													.get(childPosition).ID);
									i.putExtra("title",
											childData.get(groupPosition)
													.get(childPosition).title);
									i.putExtra("pic", childData
											.get(groupPosition)
											.get(childPosition).pic);
									i.putExtra("Url", childData
											.get(groupPosition)
											.get(childPosition).Url);
									startActivity(i);
								} else {
									Intent i = new Intent(getActivity(),
											NewsDetailActivity.class);
									i.putExtra("ID", childData
											.get(groupPosition)
											.get(childPosition).ID);
									i.putExtra("reply", childData
											.get(groupPosition)
											.get(childPosition).reply);
									i.putExtra("title", childData
											.get(groupPosition)
											.get(childPosition).title);
									// The picture URL is passed only when IsPic is 1, otherwise an
									// empty string, so the extra is always present.
									if (childData.get(groupPosition)
											.get(childPosition).IsPic == 1) {
										i.putExtra("pic", childData
												.get(groupPosition)
												.get(childPosition).pic);
									} else {
										i.putExtra("pic", "");
									}
									i.putExtra("newspaper", 1);
									i.putExtra("Url", childData
											.get(groupPosition)
											.get(childPosition).Url);
									startActivity(i);
								}
							}
							return true;
						}
						return false;

					}
				});

	}

	private void toHistoryList() {
		// With PublishTime cleared first, backing out of the history screen without choosing
		// leaves later pulls loading the latest edition.
		PublishTime = null;
		Intent i = new Intent(getActivity(), NewsHistoryListActivity.class);
		i.putExtra("classid", ID);
		// The chosen date comes back through onActivityResult under requestCode_History.
		startActivityForResult(i, requestCode_History);

	}

	/**
	 * Reads the fragment's groupData and childData directly and inflates a new row on every call,
	 * ignoring convertView.
	 */
	class CustomExpandableListAdapter extends BaseExpandableListAdapter {
		int screenWidth = 0;
		Context mContext;
		AQuery aq;

		CustomExpandableListAdapter(Context context) {
			mContext = context;
			aq = new AQuery(mContext);
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			// The screen width in pixels is kept so getChildView can size thumbnails in proportion
			// to the screen.
			screenWidth = dm.widthPixels;
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Relies on childData having one list per group, which the response parser adds in
			// step with groupData.
			return childData.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns null while no data has loaded, instead of indexing an empty list.
			return (groupData != null && groupData.size() != 0) ? groupData
					.get(groupPosition) : null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (childData != null && childData.size() != 0
					&& childData.get(groupPosition) != null && childData.get(
					groupPosition).size() != 0) ? childData.get(groupPosition)
					.get(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are just positions, so they are not stable across reloads.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View group = LayoutInflater.from(mContext).inflate(
					R.layout.expendable_group_layout, null);
			TextView name = (TextView) group.findViewById(R.id.groupname);
			name.setText(groupData.get(groupPosition));
			return group;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View Child = LayoutInflater.from(mContext).inflate(
					R.layout.expendable_child_layout, null);
			TextView name = (TextView) Child.findViewById(R.id.childname);
			ImageView image = (ImageView) Child.findViewById(R.id.image);
			final NewsItemInfo info = childData.get(groupPosition).get(
					childPosition);
			name.setText(info.title);
			if (info.IsPic == 1) {
				image.setVisibility(View.VISIBLE);
				// Worked example: a 1080-pixel screen gives imageh 291; if dip2px(30) yields 90,
				// hh is 201 and ww is (int)(201 × 1.3396…) = 269.
				int imageh = (int) (screenWidth / 3.7);
				int ww = (int) ((imageh - DensityUtil.dip2px(mContext, 30)) * 1.3396226415094339);
				int hh = imageh - DensityUtil.dip2px(mContext, 30);
				LinearLayout.LayoutParams imagelp = new LinearLayout.LayoutParams(
						ww, hh);
				imagelp.rightMargin = DensityUtil.dip2px(mContext, 15);
				image.setLayoutParams(imagelp);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if (!TextUtils.isEmpty(info.pic)) {
					int resId = R.drawable.image_loading_small;
					// AQuery shows resId as the background while loading, uses both memory and
					// file cache, downsamples to width ww, and falls back to resId.
					aq.background(resId).id(image)
							.image(info.pic, true, true, ww, resId);
				}
			} else {
				image.setVisibility(View.GONE);
			}
			return Child;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Runs asynchronously; every view update happens in the callback on the main thread.
	 */
	private void getNewsListData() {
		String url = "http://cms.paper.example/cgi/app/mobile/mobilepush.php?action=get_baokan_news";
		AQuery aq = new AQuery(getActivity());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classid", ID);
		if (!TextUtils.isEmpty(PublishTime))
			params.put("dates", PublishTime);

		// 设置请求回调
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						// The response can arrive after the fragment has detached; with no
						// Activity, the callback returns before touching any views.
						if (getActivity() == null) {
							return;
						}
						if (json != null) {
							try {
								int StateCode = json.getInt("statecode");
								// The edition date is shown whatever statecode is; hyphens become
								// slashes to match the yyyy/MM/dd form used in onActivityResult.
								String pubtime = json.getString("pubtime");
								dateTv.setText(pubtime.replace("-", "/"));
								// The lists are cleared only on statecode 1, so any other code
								// keeps the previous contents on screen.
								if (StateCode == 1) {
									JSONArray data = json.getJSONArray("data");
									groupData.clear();
									childData.clear();
									for (int i = 0; i < data.length(); i++) {
										JSONObject jsongroup = data
												.getJSONObject(i);
										groupData.add(jsongroup
												.getString("ClassCN"));
										JSONArray value = jsongroup
												.getJSONArray("value");
										ArrayList<NewsItemInfo> itemlist = new ArrayList<NewsItemInfo>();
										for (int j = 0; j < value.length(); j++) {
											JSONObject tmp = value
													.getJSONObject(j);
											NewsItemInfo info = new NewsItemInfo();
											info.Hits = tmp.getString("Hits");
											// Url is optional: a missing Url is caught here and
											// the item is still added, while any other missing key
											// throws to the outer catch and stops parsing.
											try {
												info.Url = tmp.getString("Url");
											} catch (Exception e) {
												e.printStackTrace();
											}
											info.ID = tmp.getString("ID");
											info.pic = tmp.getString("pic");
											info.ypic = tmp.getString("ypic");
											info.title = tmp
													.getString("title");
											info.PublishTime = tmp
													.getString("PublishTime");
											info.IsAtlas = tmp
													.getString("IsAtlas");
											info.reply = tmp.getString("reply");
											// getInt throws when IsPic or IsTitle is missing or
											// not numeric.
											info.IsPic = tmp.getInt("IsPic");
											info.IsTitle = tmp.getInt("IsTitle");
											itemlist.add(info);
										}
										childData.add(itemlist);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// Invalid request
							Toast.makeText(getActivity(),
									"Error:" + status.getCode(),
									Toast.LENGTH_LONG).show();
						}
						// This tail runs for success, parse errors and network errors alike, so
						// the refresh header always closes.
						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.onRefreshComplete();
						// Groups are expanded after notifyDataSetChanged, so the list already
						// knows the new groups when expandGroup is called.
						for (int i = 0; i < mAdapter.getGroupCount(); i++) {
							mPullRefreshListView.getRefreshableView().expandGroup(i);
						}
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode_History == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				// The history screen returns the chosen edition date under "PublishTime"; it is
				// kept for this and later loads.
				PublishTime = data.getStringExtra("PublishTime");
				dateTv.setText(TimeConvert.getStrTime(PublishTime, "yyyy/MM/dd"));
				// The refreshing header is shown manually because this load is not started by a
				// pull.
				mPullRefreshListView.setRefreshing();
				getNewsListData();
			}
		}
	}
}

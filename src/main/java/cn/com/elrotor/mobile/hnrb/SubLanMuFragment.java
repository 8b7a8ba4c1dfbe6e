/*
 * Shows a four-column grid of news columns fetched from a subscription-list endpoint and toggles a
 * column's subscription when it is tapped. onActivityCreated calls getListData, which refills
 * mListData in place; the adapter holds that same list, so each network callback ends with
 * notifyDataSetChanged to redraw. Tapping a column that is not a default one calls subAction,
 * which posts the toggle request behind a progress dialog. On success it updates the application's
 * local column set, logs an analytics event and flips the item's ok flag. Failures show a toast
 * with the server message or the request status code.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubLanMuFragment extends Fragment{
	
	View contextView;
	private ProgressDialog proress = null;
	MyApplication mApp;
	
	/**
	 * Only ever mutated in place (clear, add, sort, flag flips) and never reassigned, because
	 * CustomAdapter keeps this same reference and would otherwise show a stale list.
	 */
	ArrayList<SubColumnInfo>mListData = new ArrayList<SubColumnInfo>();
	private GridView mGridView;
	private CustomAdapter mAdapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched here because initView's click handler and both requests read it later in the
		// lifecycle.
		mApp = (MyApplication)getActivity().getApplication();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView already ran in onCreateView, so mAdapter exists by the time the request
		// callback calls notifyDataSetChanged.
		getListData();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contextView = inflater.inflate(R.layout.subitem, container, false);
		initView();
		return contextView;
	}
	
	private void initView(){
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
		int widthPixels=dm.widthPixels;
		
		mGridView = (GridView)contextView.findViewById(R.id.grid);	
		
		mGridView.setNumColumns(4);
		mGridView.setColumnWidth(60);
		// A transparent selector leaves the per-cell background colours set in getView as the only
		// visible state.
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// id equals position because getItemId returns position; the bounds check ignores
				// taps that land while the list is empty or has been cleared.
				if (mListData != null && mListData.size() > 0 && id >= 0 && id < mListData.size()) {
					// Columns the application reports as default cannot be toggled, so taps on
					// them do nothing.
					if(!mApp.isDefaultLanMu(mListData.get((int) id).classid)){
						subAction((int)id);
					}
				}
			}
		});
		mAdapter = new CustomAdapter(getActivity(), mListData);
		mGridView.setAdapter(mAdapter);
	}
	
	
	private void subAction(final int index){
		String url ="https://api.example/cgi/app/mobile/mobilepush.php?action=set_news_dingyue";
		final int classid = mListData.get(index).classid;
		// 1 when already subscribed (cancel), 0 to subscribe
		final int okFlag = mListData.get(index).ok?1:0;
		AQuery aq = new AQuery(getActivity());
		Map<String, Object> params = new HashMap<String, Object>();		
		params.put("oauth_token", mApp.getUserAuth());
		params.put("classid", classid);
		params.put("cle", okFlag);
		// A dialog left over from an earlier tap is dismissed before being replaced, so only one
		// is showing.
		if (proress != null && proress.isShowing()) {
			proress.dismiss();
		}
		proress = null;
		proress = new ProgressDialog(getActivity());
		proress.setMessage("请稍候......");
		proress.show();
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						if (proress != null && proress.isShowing()) {
							proress.dismiss();
						}
						if (json != null) {
							int StateCode = 0;
							String msg = "";
							try {
								StateCode = json.getInt("statecode");
								msg = json.getString("message");															
								// The callback reads mListData.get(index) again at response time,
								// so it acts on whatever item sits at that index when the reply
								// arrives.
								if (StateCode ==1 ) {	
									Activity mActivity = getActivity();
									// Marks the host activity as changed when it is a
									// SubscriptionActivity; any other host is left alone.
									if (mActivity instanceof SubscriptionActivity) {
										((SubscriptionActivity) mActivity).change = true;
									}								
									// ok still holds the state from before the request here, so
									// true means the subscription was cancelled and the column is
									// removed from the local set.
									if (mListData.get(index).ok) {
										mApp.delLanMu(
												getActivity(),
												mListData
														.get(index));
									} else {
										mApp.addLanMu(
												getActivity(),
												mListData
														.get(index));
									}
									
									//统计代码	
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("type","lanmu");
									if (mListData.get(index).ok)
										map.put("action","cancel");
									else
										map.put("action","sub");
									map.put("classid",""+mListData.get(index).classid);
									MobclickAgent.onEvent(getActivity(),"ONSUBSECTION",map);
									
									// Flipped last, because the local set update and the logged
									// action above both depend on the old value; flipping earlier
									// would invert both.
									mListData.get(index).ok = !mListData.get(index).ok;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A toast appears only while StateCode is 0; if reading statecode
							// throws, it stays 0 and msg stays empty. A non-zero code other than 1
							// shows nothing.
							if (StateCode == 0 && getActivity() != null) {
								Toast.makeText(getActivity(), msg,
										Toast.LENGTH_LONG).show();
							}

						} else if (getActivity() != null) {

							Toast.makeText(getActivity(),
									"Error:" + status.getCode(),
									Toast.LENGTH_LONG).show();

						}
						// Runs on every path, so the cell's colours always follow the current ok
						// flag.
						mAdapter.notifyDataSetChanged();
					}

				});
	}
	
	
	private void getListData(){
		String url ="https://api.example/cgi/app/mobile/mobilepush.php?action=get_dingyue_list";
		AQuery aq = new AQuery(getActivity());
		Map<String, Object> params = new HashMap<String, Object>();		
		params.put("oauth_token", mApp.getUserAuth());		
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						if (json != null) {
							int StateCode = 0;
							String msg = "";
							try {
								StateCode = json.getInt("statecode");
								msg = json.getString("message");															
								if (StateCode ==1 ) {											
									JSONArray lanmu = json.getJSONArray("lanmu");
									// Cleared only after a successful statecode and a present
									// lanmu array, so a failed reply keeps the old items; an
									// exception partway through the loop leaves only the items
									// added so far, unsorted.
									mListData.clear();
									for(int i=0;i<lanmu.length();i++){
										JSONObject tmp = lanmu.getJSONObject(i);
										String title = tmp.getString("title");
										int classid = tmp.getInt("classid");
										int orders = tmp.getInt("orders");
										SubColumnInfo info = new SubColumnInfo(orders,title,classid,NewsColumnInfo.typeNormal);
										// The initial flag comes from the application's local
										// subscription record, not from the server reply.
										if (mApp.isSubLanMu(classid))
											info.ok = true;
										mListData.add(info);
									}	
									// Ascending by orders, e.g. orders 3, 1, 2 are displayed as 1,
									// 2, 3.
									Collections.sort(mListData,new SortSubColumn());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (StateCode == 0 && getActivity() != null) {
								Toast.makeText(getActivity(), msg,
										Toast.LENGTH_LONG).show();
							}

						} else if (getActivity() != null) {

							Toast.makeText(getActivity(),
									"Error:" + status.getCode(),
									Toast.LENGTH_LONG).show();

						}
						mAdapter.notifyDataSetChanged();
					}

				});
	}
	

	
	
	/**
	 * Holds the fragment's list by reference rather than a copy, so changes to mListData show
	 * after notifyDataSetChanged.
	 */
	private class CustomAdapter extends BaseAdapter {
		Context mContext;
		private ArrayList<SubColumnInfo> mListData;

		public CustomAdapter(Context context,
				ArrayList<SubColumnInfo> listData) {
			mContext = context;
			mListData = listData;
		}
		public int getCount() {
			return mListData.size();
		}

		public Object getItem(int position) {
			return mListData.get(position);
		}

		/**
		 * The click handler treats this id as a list index.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SubColumnInfo info = mListData.get(position);
			ViewHolder holder;
			// Recycled cells reuse the holder stored in their tag instead of inflating and looking
			// up the views again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.sublanmu, null);
				holder.lanmu = (TextView) convertView
						.findViewById(R.id.lanmu);
				holder.container = (LinearLayout) convertView
						.findViewById(R.id.container);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}									
			if (!TextUtils.isEmpty(info.title)) {
				holder.lanmu.setText(info.title);
			}
			// Both branches set text and background colour, so a recycled cell never keeps the
			// colours of the item it showed before.
			if (info.ok) {
				holder.lanmu.setTextColor(Color.WHITE);
				holder.container.setBackgroundColor(mContext.getResources().getColor(
						R.color.main_titler_bg));	
			} else {
				holder.lanmu.setTextColor(Color.BLACK);
				holder.container
						.setBackgroundColor(Color.WHITE);	
			}
			return convertView;
		}

		public class ViewHolder {
			public LinearLayout container;
			public TextView lanmu;			
		}
	}
	
	/**
	 * ok is the grid's view of whether the user is subscribed; it is seeded from the application's
	 * record and flipped after each successful toggle.
	 */
	class SubColumnInfo extends NewsColumnInfo {
		public boolean ok = false;		

		public SubColumnInfo(int orders, String title, int classid, int type) {
			super(orders, title, classid, type);

		}
	}
	
	class SortSubColumn implements Comparator<SubColumnInfo> {
		public int compare(SubColumnInfo o1, SubColumnInfo o2) {
			// A negative result puts o1 first, e.g. orders 2 and 5 give -3, so 2 comes before 5.
			return o1.orders - o2.orders;
		}
	}
	

	
	class PaperInfo {
		public String image;
		public String ID;
	}

}

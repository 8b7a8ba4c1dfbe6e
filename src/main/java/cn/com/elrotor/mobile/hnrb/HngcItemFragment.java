/*
 * Shows one news column as a pull-to-refresh list, optionally topped by an auto-scrolling ad
 * carousel, and opens the tapped item in a browser, a photo viewer or a detail screen. Setup
 * happens in onCreateView, and the first fetches start in onActivityCreated, so both adapters
 * exist before any response arrives. Each fetch posts to the same list endpoint. Its callback
 * fills a shared list (mListData or mAdData) and then notifies the adapter that reads that list.
 * Pull-down reloads page 0; pull-up asks for the next page only while pages remain.
 */
package cn.com.elrotor.mobile.hnrb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;
import cn.com.elrotor.mobile.hnrb.unit.NewsItemInfo;
import cn.com.elrotor.mobile.hnrb.widget.ViewFlow.CircleFlowIndicator;
import cn.com.elrotor.mobile.hnrb.widget.ViewFlow.ViewFlow;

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

public class HngcItemFragment extends Fragment {

	/**
	 * Root view inflated in onCreateView and returned to the framework.
	 */
	private View contextView;
	private PullToRefreshListView mPullRefreshListView;
	private CustomAdapter mAdapter;
	/**
	 * Created on the fragment's thread; used only to defer the "no more content" step on pull-up.
	 */
	private Handler handler = new Handler();

	private viewFlowImageAdapter mviewFlowAdapter;
	/**
	 * The same instance is handed to CustomAdapter, so filling it in the fetch callback and then
	 * calling notifyDataSetChanged is how the list updates.
	 */
	ArrayList<NewsItemInfo> mListData = new ArrayList<NewsItemInfo>();

	/**
	 * Shared in the same way with viewFlowImageAdapter; it is cleared and refilled on each
	 * successful ad fetch.
	 */
	ArrayList<NewsItemInfo> mAdData = new ArrayList<NewsItemInfo>();

	/**
	 * Page count from the last successful list response; pull-up stops once pageId + 1 reaches it.
	 */
	private int totalPages = 0;
	/**
	 * Zero-based page index sent as "page"; 0 means the first page, and a successful reply for
	 * page 0 replaces the list instead of adding to it.
	 */
	private int pageId = 0;
	private int classid=0;
	private int adclassid=0;

	/**
	 * Column kind from the arguments; only NewsColumnInfo.typeContainAd adds the ad header and
	 * reads adclassid.
	 */
	private int type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contextView = inflater.inflate(R.layout.fragment_item, container, false);
		Bundle mBundle = getArguments();
		// getArguments() must be non-null here; the caller has to supply "type" and "classid",
		// plus "adclassid" for ad columns.
		type = mBundle.getInt("type");
		classid=mBundle.getInt("classid");
		if (type==NewsColumnInfo.typeContainAd){
			adclassid=mBundle.getInt("adclassid");
		}

		mPullRefreshListView = (PullToRefreshListView) contextView.findViewById(R.id.pull_refresh_list);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting to 0 makes the callback clear mListData before adding. The old rows
				// stay visible until the reply arrives.
				pageId=0;
				getNewsListData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				// Example: totalPages = 3 and pageId = 1 gives 3 > 2, so page 2 loads. At pageId =
				// 2 the test is 3 > 3, which is false, so the toast path runs instead.
				if (totalPages > pageId + 1) {
					pageId++;
					getNewsListData();
				} else {
					// Posted rather than run inline, so onRefreshComplete runs after this listener
					// has returned and the pull-up indicator is dismissed.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getActivity(), "没有内容了！",
									Toast.LENGTH_SHORT).show();
							mAdapter.notifyDataSetChanged();
							mPullRefreshListView.onRefreshComplete();
						}
					}, 300);

				}

			}
		});
		// Add an end-of-list listener
		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {

			}
		});

		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mListData != null && mListData.size() > 0) {
					// Uses id rather than position. CustomAdapter reports the data index as its
					// id, so header rows (the ad carousel and any list header) do not shift the
					// index, and headers report a negative id that this range check drops.
					if (id >= 0 && id < mListData.size()) {

						// IsTitle == 1 marks an item whose Url opens in an external viewer through
						// ACTION_VIEW. Otherwise IsAtlas "1" routes to the photo viewer, and
						// anything else routes to the article screen.
						if (mListData.get((int) id).IsTitle == 1) {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri content_url = Uri.parse(mListData.get((int) id).Url);
							intent.setData(content_url);
							startActivity(intent);
						} else {
							if (mListData.get((int) id).IsAtlas.equals("1")) {
								Intent i = new Intent(getActivity(),
										GetPhotoShowActivity.class);
								i.putExtra("reply",
										mListData.get((int) id).reply);
								i.putExtra("ID", mListData.get((int) id).ID);
								i.putExtra("title",
										mListData.get((int) id).title);
								i.putExtra("pic", mListData.get((int) id).pic);
								i.putExtra("Url", mListData.get((int) id).Url);
								startActivity(i);
							} else {

								Intent i = new Intent(getActivity(),
										NewsDetailActivity.class);
								i.putExtra("ID", mListData.get((int) id).ID);
								i.putExtra("reply",
										mListData.get((int) id).reply);
								i.putExtra("title",
										mListData.get((int) id).title);
								// The article screen gets the picture only when IsPic is 1;
								// otherwise it gets an empty string.
								if (mListData.get((int) id).IsPic == 1) {
									i.putExtra("pic",
											mListData.get((int) id).pic);
								} else {
									i.putExtra("pic", "");
								}

								i.putExtra("Url", mListData.get((int) id).Url);
								startActivity(i);
							}}
					}

				}
			}
		});
		ListView actualListView = mPullRefreshListView.getRefreshableView();

		if (type == NewsColumnInfo.typeContainAd) {
			// The header must be added before setAdapter below. createAdView also creates
			// mviewFlowAdapter, which the ad fetch callback notifies.
			actualListView.addHeaderView(createAdView());
		}

		registerForContextMenu(actualListView);
		// Shown by the pull-to-refresh list while mListData is empty, which covers the first load.
		View emptyview=inflater.inflate(R.layout.bigloadingview, container,false);	
		mPullRefreshListView.setEmptyView(emptyview);
		mAdapter = new CustomAdapter(getActivity(), mListData);
		actualListView.setAdapter(mAdapter);

		return contextView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Fetching starts only after onCreateView has built mAdapter and mPullRefreshListView,
		// because both callbacks touch them unconditionally.
		getNewsListData();
		if (type == NewsColumnInfo.typeContainAd) {
			getAdNewsListData();
		}

	}


	/**
	 * Feeds the ad carousel from mAdData, with one page per ad. Tapping a page's image routes the
	 * same way as a tap on a list row.
	 */
	class viewFlowImageAdapter extends BaseAdapter {

		private Context mContext;

		ArrayList<NewsItemInfo> mData;
		
		AQuery aq ;
		
	
		private LayoutInflater mInflater;

		public viewFlowImageAdapter(Context context,ArrayList<NewsItemInfo> data) {
			mContext = context;
			mData=data;
			aq = new AQuery(mContext);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}

		@Override
		public int getCount() {
			// Reports one page when there are no ads, so the carousel has a placeholder page. For
			// that page getView gets no item and leaves the title and image untouched.
			return mData.size()==0?1:mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null) {
			    convertView = mInflater.inflate(R.layout.ad_item, null);  
			}
			NewsItemInfo info=null;
			if (mData.size()>0){
				info=mData.get(position);
			}
			// Copied into a final local so the click listener can read the index it was bound
			// with.
			final int pos=position;
		    ImageView adimage=(ImageView)convertView.findViewById(R.id.adimage);
		    TextView titler=(TextView)convertView.findViewById(R.id.title);
		    
		   
			if (info!=null&&!TextUtils.isEmpty(info.title) ) {
				titler.setText(info.title);
			}

			adimage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
		        // the placeholder page shown before any ad is loaded has no item
		        if(pos>=mData.size())
		        	{
		        	  return;
		        	}
		        // The same routing as the list click: IsTitle == 1 opens the Url externally,
		        // IsAtlas "1" opens the photo viewer, and anything else opens the article screen
		        // with the picture only when IsPic is 1.
		        if(mData.get(pos).IsTitle==1)
		        	{
		        	  Intent intent = new Intent();
		        	  intent.setAction("android.intent.action.VIEW");
		        	  Uri content_url = Uri.parse(mData.get(pos).Url);
		        	  intent.setData(content_url);
		        	  startActivity(intent);
		        	}
		        else
		        	{
		        	  if(mData.get(pos).IsAtlas.equals("1"))
		        	  {
		        		  Intent i = new Intent(getActivity(), GetPhotoShowActivity.class);
		        	      i.putExtra("ID", mData.get(pos).ID);
		        	      i.putExtra("reply", mData.get(pos).reply);
		        	      i.putExtra("title", mData.get(pos).title);
		        		  i.putExtra("pic", mData.get(pos).pic);
		        		  i.putExtra("Url", mData.get(pos).Url);
		        		  startActivity(i);
		        	  }
		        	  else
		        	  {
		        		  Intent i = new Intent(getActivity(), NewsDetailActivity.class);
		        	      i.putExtra("ID", mData.get(pos).ID);
		        	      i.putExtra("reply", mData.get(pos).reply);
		        	      i.putExtra("title", mData.get(pos).title);
		        	      if(mData.get(pos).IsPic==1)
		        	      {i.putExtra("pic", mData.get(pos).pic);
		        	      }
		        	      else
		        	      {
		        	    	  i.putExtra("pic", "");
		        	      }		        		  
		        		  i.putExtra("Url", mData.get(pos).Url);	  
		        	  	  startActivity(i);
		        	  }
		        	}						
				}
			});
			
			if (info!=null&&!TextUtils.isEmpty(info.ypic) ) {
				// AQuery loads the image asynchronously and shows image_loading_big until it
				// arrives. The two true flags enable its memory and file caches.
				aq.id(adimage).image(info.ypic,  true, true, 0, R.drawable.image_loading_big);
			}
			
		    
			return convertView;
		}

	}

	/**
	 * List adapter over the shared mListData. It recycles row views through ViewHolder tags, and
	 * getItemId returns the position so item clicks can index the data directly.
	 */
	private class CustomAdapter extends BaseAdapter {
		Context mContext;
		private ArrayList<NewsItemInfo> mListData;
		AQuery aq;
		int screenWidth = 0;

		public CustomAdapter(Context context, ArrayList<NewsItemInfo> List) {
			mContext = context;
			mListData = List;
			aq = new AQuery(mContext);
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Screen width is read once, at construction, and then used to size every row.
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

			NewsItemInfo info = mListData.get(position);

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.newsitem, null);
				holder.container = (LinearLayout) convertView
						.findViewById(R.id.container);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.info = (TextView) convertView.findViewById(R.id.title);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.reply = (TextView) convertView.findViewById(R.id.hits);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row height is screen width divided by 3.9, truncated to an int. For example, 1080 px
			// gives 276.9, so 276 px.
			int imageh = (int) ((screenWidth) / (3.9));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth,
					imageh);
			holder.container.setLayoutParams(lp);

			// The thumbnail is hidden on every row, so the ImageView never shows in this list.
			holder.image.setVisibility(View.GONE);

			// Empty fields are set to "" explicitly so a recycled row never keeps text from the
			// item it showed before.
			if (!TextUtils.isEmpty(info.PublishTime)) {
				holder.time.setText(info.PublishTime);
			} else {
				holder.time.setText("");
			}

			if (!TextUtils.isEmpty(info.title)) {
				holder.info.setText(info.title);
			} else {
				holder.info.setText("");
			}

			if (!TextUtils.isEmpty(info.reply)) {
				holder.reply.setText(info.reply);
			} else {
				holder.reply.setText("");
			}

			return convertView;
		}

		public class ViewHolder {
			public LinearLayout container;
			public ImageView image;
			public TextView info;
			public TextView time;
			public TextView reply;
		}
	}

	/**
	 * Requests one page of 10 items for classid. A successful reply replaces the list when pageId
	 * is 0 and adds to it otherwise. It also refreshes totalPages and ends the refresh animation
	 * whatever the outcome.
	 */
	private void getNewsListData() {
		String url = "http://cms.portal.example/cgi/app/mobile/mobilepush.php?action=get_news_list";
		AQuery aq = new AQuery(getActivity());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", pageId);
		params.put("limit", 10);
		params.put("classid", classid);
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						// The reply can arrive after the fragment has detached. Without an
						// activity there is nothing to show a toast or update, so the callback
						// exits early.
						if (getActivity() == null) {
							return;
						}
						if (json != null) {
							try {

								if (json.getInt("statecode") == 1) {
									if (pageId == 0) {
										mListData.clear();
									}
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
										// Wrapped in its own try, so an item whose "tuji" is
										// missing or malformed is still added, with only the image
										// URLs read before the failure.
										try{
											JSONArray tuji=tmp.getJSONArray("tuji");
											for (int j = 0; j < tuji.length(); j++){
												JSONObject t = tuji.getJSONObject(j);
												info.tuji.add(t.getString("ImageUrl"));
											}
										}catch(Exception e){
											
										}
										
										info.PublishTime = tmp.getString("PublishTime");
										info.IsAtlas = tmp.getString("IsAtlas");
										info.reply = tmp.getString("reply");
										// Any other missing key throws to the outer catch. Items
										// parsed before it stay in the list, and the rest of the
										// page is dropped.
										info.IsPic = tmp.getInt("IsPic");
										info.IsTitle = tmp.getInt("IsTitle");
										mListData.add(info);

									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							// When there is no JSON at all, the page index is stepped back so the
							// next pull-up asks for the same page again.
							if (pageId > 0) {
								pageId--;
							}
							Toast.makeText(getActivity(),
									"Error:" + status.getCode(),
									Toast.LENGTH_LONG).show();
						}

						// Runs on every path that has an activity, so the pull indicator is always
						// released.
						mAdapter.notifyDataSetChanged();
						mPullRefreshListView.onRefreshComplete();
					}
				});
	}
	
	/**
	 * Fetches the ad items for adclassid with no page or limit parameters, and replaces mAdData on
	 * each successful reply. Only called for ad columns, after createAdView has set
	 * mviewFlowAdapter.
	 */
	private void getAdNewsListData() {
		String url = "http://cms.portal.example/cgi/app/mobile/mobilepush.php?action=get_news_list";
		AQuery aq = new AQuery(getActivity());

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classid", adclassid);
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						if (getActivity() == null) {
							return;
						}
						if (json != null) {
							try {

								if (json.getInt("statecode") == 1) {
								
										mAdData.clear();
									
									JSONObject data = json.getJSONObject("data");
									data.getInt("totalpages"); // 广告的页数，不是新闻列表的 totalPages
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
										info.IsTitle = tmp.getInt("IsTitle");
										mAdData.add(info);

									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							Toast.makeText(getActivity(),
									"Error:" + status.getCode(),
									Toast.LENGTH_LONG).show();
						}
						// mviewFlowAdapter is non-null here only because onCreateView built the
						// header for ad columns before this fetch started.
						mviewFlowAdapter.notifyDataSetChanged();
					}
				});
	}
	
	/**
	 * Builds the carousel header. Its height is half the display width; for example, a 720 px wide
	 * screen gives a 360 px carousel. It binds the carousel to mAdData and its indicator, and
	 * starts auto-advance with a 5000 ms span.
	 */
	private View createAdView() {
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		int w = display.getWidth();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, w / 2);
		View adview = LayoutInflater.from(getActivity()).inflate(
				R.layout.adviewflow, null);
		ViewFlow viewFlow = (ViewFlow) adview.findViewById(R.id.viewflow);
		viewFlow.setLayoutParams(lp);
		mviewFlowAdapter = new viewFlowImageAdapter(getActivity(),mAdData);
		viewFlow.setAdapter(mviewFlowAdapter);

		// The carousel keeps three views buffered on each side of the current page.
		viewFlow.setmSideBuffer(3);

		CircleFlowIndicator indic = (CircleFlowIndicator) adview
				.findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		viewFlow.setSelection(0);
		viewFlow.startAutoFlowTimer();
		viewFlow.setTimeSpan(5000);
		// Page taps are handled by the image click listener in viewFlowImageAdapter, so this
		// listener does nothing.
		viewFlow.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
			
		});
		return adview;
	}
}

/*
 * Shows one news column as a pull-to-refresh list. It loads pages of ten items from a JSON
 * endpoint and, for columns of the ad type, a swiping header of featured items fetched with a
 * second column id. Fragment arguments choose the column, and onActivityCreated starts the
 * requests. Their callbacks fill mListData and mAdData, which CustomAdapter and
 * viewFlowImageAdapter read by reference. For ad columns the list setup in initView waits until
 * the ad response arrives, so the header is built with the ad items already present; taps in the
 * list and header route by IsTitle and IsAtlas to a browser or one of four detail screens.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.DensityUtil;
import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;
import cn.com.elrotor.mobile.hnrb.unit.NewsItemInfo;
import cn.com.elrotor.mobile.hnrb.widget.ViewFlow.CircleFlowIndicator;
import cn.com.elrotor.mobile.hnrb.widget.ViewFlow.ViewFlow;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemFragment extends Fragment {
	private PullToRefreshListView mPullRefreshListView;
	private Handler handler = new Handler();
	private CustomAdapter mAdapter;
	private viewFlowImageAdapter mviewFlowAdapter;
	/**
	 * Column layout kind from the arguments; compared with NewsColumnInfo.typeContainAd to decide
	 * whether the list gets an ad header.
	 */
	private int type;
	private int classid;
	private View contextView;
	
	/**
	 * Backing list for CustomAdapter, which keeps this same reference, so clearing and appending
	 * here changes the rows once notifyDataSetChanged runs.
	 */
	ArrayList<NewsItemInfo>  mListData = new ArrayList<NewsItemInfo>(); 
	/**
	 * Backing list for the header pages, shared by reference with viewFlowImageAdapter in the same
	 * way.
	 */
	ArrayList<NewsItemInfo>  mAdData = new ArrayList<NewsItemInfo>(); 
	private View emptyview;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		contextView = inflater.inflate(R.layout.fragment_item, container, false);
		Bundle mBundle = getArguments();
		type = mBundle.getInt("type");
		classid = mBundle.getInt("classid");
		if(type == NewsColumnInfo.typeContainAd){
			 // Read only for ad columns; it is the column id sent when fetching the header items.
			 adclassid = mBundle.getInt("adclassid");
		}
		// Records an analytics event for five specific column ids; other columns record nothing
		// here.
		if(classid == 2093){
			MobclickAgent.onEvent(getActivity(),"ONCLICK_ZQYW");
		}else if(classid == 2092){
			MobclickAgent.onEvent(getActivity(),"ONCLICK_ZQRS");
		}else if(classid == 2094){
			MobclickAgent.onEvent(getActivity(),"ONCLICK_XXDJ");
		}else if(classid == 2095){
			MobclickAgent.onEvent(getActivity(),"ONCLICK_XXLL");
		}else if(classid == 2096){
			MobclickAgent.onEvent(getActivity(),"ONCLICK_XXZL");
		}
		emptyview = inflater.inflate(R.layout.bigloadingview, container, false);
		// Non-ad columns are set up at once, while ad columns only get the list view and its
		// loading placeholder here; their initView runs from the ad request's callback.
		if(type !=NewsColumnInfo.typeContainAd){
			initView();
		}else{
			mPullRefreshListView = (PullToRefreshListView) contextView
					.findViewById(R.id.pull_refresh_list);
			mPullRefreshListView.setEmptyView(emptyview);
		}

		return contextView;
	}

	private void initView() {
		mPullRefreshListView = (PullToRefreshListView) contextView
				.findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down to reload from page 0 and pull-up to append the next page.
		mPullRefreshListView.setMode(Mode.BOTH);

		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 下拉刷新业务代码
						String label = DateUtils.formatDateTime(getActivity()
								.getApplicationContext(), System
								.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						
						// Resetting to 0 makes the callback clear mListData before adding, so the
						// reload replaces the rows instead of appending to them.
						pageId = 0;
						getNewsListData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// pageId is zero-based while totalPages is a count: with totalPages 3,
						// pageId 1 loads page 2, and at pageId 2 the test 3 > 3 fails and no
						// request is made.
						if (totalPages > pageId + 1) {
							pageId++;
							getNewsListData();
						} else {
							// No request runs here whose callback would end the pull, so this
							// delayed task shows the notice and completes the refresh itself after
							// 300 ms.
							handler.postDelayed(new Runnable() {
								public void run() {
									Toast.makeText(getActivity(), "没有内容了！",
											Toast.LENGTH_SHORT).show();
									// 这个方法是刷新数据源
									mAdapter.notifyDataSetChanged();
									// 停止刷新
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
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Uses id rather than position: header rows shift positions, getItemId
						// returns the data index, and header rows give a negative id that this
						// test rejects.
						if (mListData != null && mListData.size() > 0
								&& id >= 0 && id < mListData.size()) {
							// IsTitle 1 opens Url in a browser; otherwise IsAtlas picks the album,
							// topic, vote or default article screen, each with its own extras.
							if(mListData.get((int) id).IsTitle  == 1){
								Intent intent = new Intent();        
								intent.setAction("android.intent.action.VIEW");    
								Uri content_url = Uri.parse(mListData.get((int) id).Url);   
								intent.setData(content_url);  
								startActivity(intent);
							}else 	if(mListData.get((int) id).IsAtlas.equals("1")){
								Intent i = new Intent(getActivity() ,GetPhotoShowActivity.class);
								i.putExtra("reply", mListData.get((int) id).reply);
								i.putExtra("ID", mListData.get((int) id).ID);
								i.putExtra("title", mListData.get((int) id).title);
								i.putExtra("pic", mListData.get((int) id).pic);
								i.putExtra("Url", mListData.get((int) id).Url);
								startActivity(i);
							}else if(mListData.get((int) id).IsAtlas.equals("2")){
								Intent i = new Intent(getActivity() ,TopicNewsListActivity.class);
								i.putExtra("id", mListData.get((int) id).ID);
								i.putExtra("title", mListData.get((int) id).title);
								// The topic screen receives ypic as its picture rather than pic.
								i.putExtra("pic", mListData.get((int) id).ypic);
								i.putExtra("Url", mListData.get((int) id).Url);
								startActivity(i);
							}else if(mListData.get((int) id).IsAtlas.equals("3")){
								Intent i = new Intent(getActivity() ,VotesActivity.class);
								i.putExtra("reply", mListData.get((int) id).reply);
								i.putExtra("ID", mListData.get((int) id).ID);
								i.putExtra("title", mListData.get((int) id).title);
								i.putExtra("pic", mListData.get((int) id).pic);
								i.putExtra("Url", mListData.get((int) id).Url);
								startActivity(i);
							}else{
								Intent i = new Intent(getActivity() ,NewsDetailActivity.class);
								i.putExtra("ID", mListData.get((int) id).ID);
								i.putExtra("reply", mListData.get((int) id).reply);
								i.putExtra("title", mListData.get((int) id).title);
								// The article screen gets pic only when IsPic is 1, and an empty
								// string otherwise.
								if(mListData.get((int) id).IsPic == 1){
									i.putExtra("pic", mListData.get((int) id).pic);
								}else{
									i.putExtra("pic", "");
								}
								i.putExtra("Url", mListData.get((int) id).Url);
								startActivity(i);
							}
					}
			}});
		

		ListView actualListView = mPullRefreshListView.getRefreshableView();
		// The header is attached only while the list already holds at most one header view.
		if (type == NewsColumnInfo.typeContainAd) {
			HeaderView = createAdView();
			if (actualListView.getHeaderViewsCount() <= 1) {
				actualListView.addHeaderView(HeaderView);
			}
		}

		registerForContextMenu(actualListView);
		mPullRefreshListView.setEmptyView(emptyview);
		// The adapter wraps the fragment's own mListData, so items fetched before this point show
		// up at once.
		mAdapter = new CustomAdapter(getActivity(), mListData);
		actualListView.setAdapter(mAdapter);

	}

	private int totalPages = 0;
	private int pageId = 0;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both requests start together and may finish in either order; the news callback copes
		// with a null mAdapter when an ad column's list is not yet built.
		pageId = 0;
		getNewsListData();
		if (type == NewsColumnInfo.typeContainAd) {
			getAdNewsListData();
		}
	}

	/**
	 * Requests page pageId of ten items for classid. On success it replaces (page 0) or extends
	 * mListData and stores totalPages; in every case it then refreshes the adapter and ends the
	 * pull, if the list has been built.
	 */
	private void getNewsListData() {
		String url = "http://cms.portal.example/cgi/app/mobile/mobilepush.php?action=get_news_list";
		AQuery aq = new AQuery(getActivity());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", pageId);
		params.put("limit", 10);
		params.put("classid",classid);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// The response can arrive after the fragment is detached, when there is no
				// activity for Toasts or views.
				if (getActivity() == null) {
					return;
				}
				if (json != null) {
					try {
						// A statecode other than 1 leaves the list, totalPages and pageId
						// unchanged.
						if (json.getInt("statecode") == 1) {
							if(pageId == 0){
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
								info.ID  = tmp.getString("ID");
								info.pic = tmp.getString("pic");
								// tuji is optional: a missing or malformed array is swallowed here
								// so the item's other fields are still read, keeping any image
								// URLs added before the failure.
								try{
									JSONArray  tuji  = tmp.getJSONArray("tuji");
									for(int j = 0 ; j < tuji.length() ;j++) {
										JSONObject t = tuji.getJSONObject(j);
										info.tuji.add(t.getString("ImageUrl"));
									}
								}catch(Exception e){
									
								}
								info.ypic = tmp.getString("ypic");
								info.title = tmp.getString("title");
								info.PublishTime = tmp.getString("PublishTime");
								info.IsAtlas = tmp.getString("IsAtlas");
								info.reply = tmp.getString("reply");
								info.IsPic  = tmp.getInt("IsPic");
								info.IsTitle  = tmp.getInt("IsTitle");
								mListData.add(info);
							}
						}
					} catch (Exception e) {
						// A missing required field stops parsing the rest of this page, but items
						// already appended stay in the list.
						e.printStackTrace();
					}
				} else {
					// A failed request undoes the increment made by pull-up, so the next pull-up
					// asks for the same page again.
					if (pageId > 0) {
						pageId--;
					}
					Toast.makeText(getActivity(), "Error:" + status.getCode(),
							Toast.LENGTH_LONG).show();
				}
				// mAdapter is still null for an ad column whose ad response has not arrived; the
				// items then wait in mListData until initView creates the adapter over that list.
				if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
				}
			}
		});
	}
	
	/**
	 * Fetches the header items for adclassid with no page or limit parameters, replacing mAdData
	 * on success.
	 */
	private void getAdNewsListData() {
		String url = "http://cms.portal.example/cgi/app/mobile/mobilepush.php?action=get_news_list";
		AQuery aq = new AQuery(getActivity());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classid",adclassid);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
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
								info.ID  = tmp.getString("ID");
								info.pic = tmp.getString("pic");
								info.ypic = tmp.getString("ypic");
								info.title = tmp.getString("title");
								info.PublishTime = tmp.getString("PublishTime");
								info.IsAtlas = tmp.getString("IsAtlas");
								info.reply = tmp.getString("reply");
								info.IsPic  = tmp.getInt("IsPic");
								info.IsTitle  = tmp.getInt("IsTitle");
								mAdData.add(info);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getActivity(), "Error:" + status.getCode(),
							Toast.LENGTH_LONG).show();
				}
				// The list and header are built only now, so createAdView sizes the flow's side
				// buffer from the loaded ad count; this also runs after a failed request, leaving
				// just the placeholder page.
				initView();
				mviewFlowAdapter.notifyDataSetChanged();
				mAdapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Header built by createAdView, kept in a field so initView can attach it to the list.
	 */
	private View HeaderView; 
	/**
	 * Column id for header items, set only when the column type contains ads.
	 */
	private int adclassid;

	/**
	 * Builds the swiping header with a height of half the screen width, so a 1080 px wide screen
	 * gives a 540 px tall banner, bound to mAdData through a new viewFlowImageAdapter with a round
	 * page indicator.
	 */
	private View createAdView(){
		Display  display  = getActivity().getWindowManager().getDefaultDisplay(); 
		@SuppressWarnings("deprecation")
		int w = display.getWidth();  
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, w/2);

		View adview = LayoutInflater.from(getActivity()).inflate(R.layout.adviewflow, null);
		ViewFlow viewFlow = 	(ViewFlow) adview.findViewById(R.id.viewflow);
		viewFlow.setLayoutParams(lp);
		mviewFlowAdapter = new viewFlowImageAdapter(getActivity(), mAdData);
		viewFlow.setAdapter(mviewFlowAdapter);
		// The side buffer takes the ad count at the time of this call, which is why the header is
		// built after the ad data arrives.
		viewFlow.setmSideBuffer(mAdData.size());
	  
	  CircleFlowIndicator indic = (CircleFlowIndicator) adview
				.findViewById(R.id.viewflowindic);
	  viewFlow.setFlowIndicator(indic);
	  viewFlow.setSelection(0);
	  // Taps are handled by each page's image listener in viewFlowImageAdapter, not by this
	  // flow-level listener.
	  viewFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
		});
		return adview;
	}
	/**
	 * Renders news rows with one of four layouts chosen by each item's IsAtlas value, sizing rows
	 * and thumbnails from the screen width measured once in the constructor.
	 */
	private class CustomAdapter extends BaseAdapter {
		Context mContext;
		AQuery  aq;
		private ArrayList<NewsItemInfo> mListData;
		public CustomAdapter(Context context,
				ArrayList<NewsItemInfo> List) {
			mContext = context;
			mListData = List;
			aq = new AQuery(mContext);
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
		}
	    int screenWidth = 0;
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
			// The position doubles as the id; the fragment's click handler relies on this to index
			// mListData.
			return position;
		}
		
		private static final int Type_Album= 1;//组图
		private static final int Type_Hd= 3;//互动
		private static final int Type_Zt = 2;//专题
		private static final int Type_Normal = 0;//普通新闻
	    /**
	     * Maps IsAtlas to a recycling type in 0 to 3; non-numeric or out-of-range values fall back
	     * to Type_Normal, so the result always stays below getViewTypeCount.
	     */
	    @Override  
	    public int getItemViewType(int position)  
	    {  
	        // 异常情况处理  
	        // 数据中存储的type字段为String类型  
	        try  
	        {  
	            int type = Integer.valueOf(mListData.get(position).IsAtlas);  
	            switch (type)  
	            {  
	            case Type_Normal:  
	                return Type_Normal;  
	            case Type_Album:  
	                return Type_Album;  
	            case Type_Zt:  
	                return Type_Zt;  
	            case Type_Hd:  
	                return Type_Hd;  
	            }  
	        } catch (Exception e)  
	        {  
	        }  
	        return Type_Normal; 
	    }  
		@Override
		public int getViewTypeCount() {  
		    // Must cover the four values getItemViewType can return, so recycled views are only
		    // handed back to rows of the same layout.
		    return 4;
		}  
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final NewsItemInfo info = mListData.get(position);
			int type = 0 ; 
			try{
			// Parsed again here; a value that fails to parse keeps type 0 and uses the normal
			// layout.
			type = Integer.valueOf(mListData.get(position).IsAtlas);  
			}catch(Exception e){  
	        }  
			// Each layout fills only the holder fields its row contains: the interactive layout
			// has no image or time, and only the album layout has image1 and image2. Later code
			// reads each field only for the types that set it.
			if (convertView == null) {
				holder = new ViewHolder();
				if(type == Type_Album){
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.newsitem1, null);
					holder.image = (ImageView) convertView
							.findViewById(R.id.image);
					holder.image1 = (ImageView) convertView
							.findViewById(R.id.image1);
					holder.image2 = (ImageView) convertView
							.findViewById(R.id.image2);
					holder.time = (TextView) convertView.findViewById(R.id.time);
				}else if(type == Type_Zt){
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.newsitem2, null);
					holder.image = (ImageView) convertView
							.findViewById(R.id.image);
				}else if(type == Type_Hd){
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.newsitem3, null);
				}else{
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.newsitem, null);
					holder.image = (ImageView) convertView
							.findViewById(R.id.image);
					holder.time = (TextView) convertView.findViewById(R.id.time);
				}
				holder.container = (LinearLayout) convertView.findViewById(R.id.container);
				holder.info = (TextView) convertView.findViewById(R.id.title);
				holder.reply = (TextView) convertView.findViewById(R.id.hits);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			// Row height is screenWidth / 3.7, or / 2.3 for albums: a 1080 px screen gives 291 px
			// and 469 px after truncation.
			int imageh = (int) (screenWidth / 3.7); 
			if(type == Type_Album){
				imageh = (int) (screenWidth / 2.3); 
			}
			LinearLayout.LayoutParams   contlp = new LinearLayout.LayoutParams(screenWidth, imageh);
			contlp.gravity = Gravity.CENTER;
			holder.container.setLayoutParams(contlp);
			if(type == Type_Normal || type == Type_Zt){
			if( info.IsPic == 1){
				holder.image.setVisibility(View.VISIBLE);
			// Thumbnail height is the row height less 30 dp, and width is that height times a
			// fixed ratio; with a 291 px row and 30 dp at 90 px, hh is 201 and ww is 269.
			int ww = (int) (1.3396226415094339 * (imageh - DensityUtil.dip2px(mContext, 30)));
			int hh = imageh - DensityUtil.dip2px(mContext, 30);
			FrameLayout.LayoutParams   imagelp = new FrameLayout.LayoutParams(ww,hh);
			holder.image.setLayoutParams(imagelp);
			holder.image.setScaleType(ScaleType.CENTER_CROP);
				if(!TextUtils.isEmpty(info.pic)){
					// ww is passed as the target width so the library can downsample; the two true
					// flags turn on its memory and file caches.
					aq.background(R.drawable.image_loading_small).id(holder.image)
					.image(info.pic , true, true , ww , R.drawable.image_loading_small);
				}
			}else{
				holder.image.setVisibility(View.GONE);
			}
			}
			if(type == Type_Album){
				holder.image.setVisibility(View.VISIBLE);
				// Each album thumbnail is a third of the width minus 30 dp wide and screenWidth /
				// 3.7 minus 30 dp tall; at 1080 px with 90 px that gives 270 by 201. The margins
				// leave 20 dp between neighbours and no side margin at the outer edges.
				int ww =  (int) (screenWidth /3 - DensityUtil.dip2px(mContext, 30));
				int hh =  (int) (screenWidth /3.7 - DensityUtil.dip2px(mContext, 30));
				LinearLayout.LayoutParams   imagelp = new LinearLayout.LayoutParams (ww,hh);
				imagelp.bottomMargin = DensityUtil.dip2px(mContext, 10);
				imagelp.topMargin = DensityUtil.dip2px(mContext, 10);
				imagelp.rightMargin = DensityUtil.dip2px(mContext, 10);
				LinearLayout.LayoutParams   imagelp1 = new LinearLayout.LayoutParams (ww,hh);
				imagelp1.bottomMargin = DensityUtil.dip2px(mContext, 10);
				imagelp1.topMargin = DensityUtil.dip2px(mContext, 10);
				imagelp1.rightMargin = DensityUtil.dip2px(mContext, 10);
				imagelp1.leftMargin = DensityUtil.dip2px(mContext, 10);
				
				LinearLayout.LayoutParams    imagelp2 = new LinearLayout.LayoutParams (ww,hh);
				imagelp2.bottomMargin = DensityUtil.dip2px(mContext, 10);
				imagelp2.topMargin = DensityUtil.dip2px(mContext, 10);
				imagelp2.leftMargin = DensityUtil.dip2px(mContext, 10);
				
				holder.image.setLayoutParams(imagelp);
				holder.image.setScaleType(ScaleType.CENTER_CROP);
				
				holder.image1.setLayoutParams(imagelp1);
				holder.image1.setScaleType(ScaleType.CENTER_CROP);
				
				holder.image2.setLayoutParams(imagelp2);
				holder.image2.setScaleType(ScaleType.CENTER_CROP);
				
				// A missing first picture hides all three slots and a missing second hides the
				// last two, so the pictures shown always form a prefix of tuji.
				if(info.tuji != null && info.tuji.size() >= 1 &&	!TextUtils.isEmpty(info.tuji.get(0))){
					aq.background(R.drawable.image_loading_small).id(holder.image)
					.image(info.tuji.get(0) , true, true , ww , R.drawable.image_loading_small);
				}else{
					holder.image.setVisibility(View.INVISIBLE);
					holder.image1.setVisibility(View.INVISIBLE);
					holder.image2.setVisibility(View.INVISIBLE);
				}
				if(info.tuji != null && info.tuji.size() >= 2 && 	!TextUtils.isEmpty(info.tuji.get(1))){
					aq.background(R.drawable.image_loading_small).id(holder.image1)
					.image(info.tuji.get(1) , true, true , ww , R.drawable.image_loading_small);
				}else{
					holder.image1.setVisibility(View.INVISIBLE);
					holder.image2.setVisibility(View.INVISIBLE);
				}
				
				if(info.tuji != null && info.tuji.size() >= 3 &&  !TextUtils.isEmpty(info.tuji.get(2))){
					aq.background(R.drawable.image_loading_small).id(holder.image2)
					.image(info.tuji.get(2) , true, true , ww , R.drawable.image_loading_small);
				}else{
					holder.image2.setVisibility(View.INVISIBLE);
				}
			}
			
			// Only the normal and album layouts have a time view.
			if(type == Type_Normal || type == Type_Album){
			if (!TextUtils.isEmpty(info.PublishTime)) { 
				holder.time.setText(info.PublishTime);
			} else {
				holder.time.setText("");
			}
			}
			// Empty texts are set explicitly so a recycled row does not keep the previous item's
			// text.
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
		/**
		 * Caches a row's child views in the view's tag so recycling skips findViewById; fields a
		 * layout lacks stay null.
		 */
		public class ViewHolder {
			public LinearLayout container;
			public ImageView image;
			public ImageView image1;
			public ImageView image2;
			public TextView time;
			public TextView info;
			public TextView reply;
			
		}
	}
	
	/**
	 * Feeds the header pages from mAdData, showing each item's title and ypic image and routing
	 * taps on the image.
	 */
	class viewFlowImageAdapter extends BaseAdapter {
		private Context mContext;
		AQuery  aq;
		ArrayList<NewsItemInfo>  mData;  
		private LayoutInflater mInflater;
		public viewFlowImageAdapter(Context context, ArrayList<NewsItemInfo> data) {
			mContext = context;
			mData = data;
			aq = new AQuery(mContext);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reports one page while mAdData is empty, so the flow still has a placeholder page to
			// show.
			return mData.size() == 0 ? 1 : mData.size();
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
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ad_item, null);
			}
			
			 NewsItemInfo  info = null;
			 // On that placeholder page info stays null, leaving the title and image as inflated.
			 if(mData.size() > 0){
				 info =  mData.get(position);
			 }
			// Copied into a final local so the click listener can read it; the item is looked up
			// again when tapped.
			final int pos = position;
			ImageView adimage = (ImageView) convertView
					.findViewById(R.id.adimage);
			TextView titler = (TextView) convertView.findViewById(R.id.title);
			if (info != null && !TextUtils.isEmpty(info.title)) {
				titler.setText(info.title);
			}
		
			adimage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// the placeholder page shown while there is no ad data has nothing to open
					if(pos >= mData.size()){
						return;
					}
					// Routing follows the list's click handler, except that the topic branch here
					// passes only the id, title and ypic.
					if(mData.get(pos).IsTitle  == 1){
						Intent intent = new Intent();        
						intent.setAction("android.intent.action.VIEW");    
						Uri content_url = Uri.parse(mData.get(pos).Url);   
						intent.setData(content_url);  
						startActivity(intent);
					}else if(mData.get(pos).IsAtlas.equals("1")){
						Intent i = new Intent(getActivity() ,GetPhotoShowActivity.class);
						i.putExtra("reply",mData.get(pos).reply);
						i.putExtra("ID", mData.get(pos).ID);
						i.putExtra("title",mData.get(pos).title);
						i.putExtra("pic",mData.get(pos).pic);
						i.putExtra("Url", mData.get(pos).Url);
						startActivity(i);
					}else if(mData.get(pos).IsAtlas.equals("2")){
						Intent i = new Intent(getActivity() ,TopicNewsListActivity.class);
						i.putExtra("id", mData.get(pos).ID);
						i.putExtra("title",mData.get(pos).title);
						i.putExtra("pic",mData.get(pos).ypic);
						startActivity(i);
					}else if(mData.get(pos).IsAtlas.equals("3")){
						Intent i = new Intent(getActivity() ,VotesActivity.class);
						i.putExtra("reply", mData.get(pos).reply);
						i.putExtra("ID", mData.get(pos).ID);
						i.putExtra("title", mData.get(pos).title);
						i.putExtra("pic", mData.get(pos).pic);
						i.putExtra("Url", mData.get(pos).Url);
						startActivity(i);
					}else{
						Intent i = new Intent(getActivity() ,NewsDetailActivity.class);
						i.putExtra("ID", mData.get(pos).ID);
						i.putExtra("reply", mData.get(pos).reply);
						i.putExtra("title", mData.get(pos).title);
						if(mData.get(pos).IsPic == 1){
							i.putExtra("pic", mData.get(pos).pic);
						}else{
							i.putExtra("pic", "");
						}
						i.putExtra("Url", mData.get(pos).Url);
						startActivity(i);
					}
				}
			});
			if (info != null && !TextUtils.isEmpty(info.ypic)) {
				// A target width of 0 loads the image at full size, with the big loading drawable
				// as fallback.
				aq.id(adimage).image(info.ypic,true,true,0,R.drawable.image_loading_big);
			}
			return convertView;
		}
	}
}

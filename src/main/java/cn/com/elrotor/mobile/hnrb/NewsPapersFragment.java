/*
 * Displays the application-wide paper list, read from mApp.baokan in onCreate, as a grid of
 * images. Tapping a cell opens NewsPaperListActivity with that entry's ID and ClassCN as extras.
 * onCreate must run before onCreateView, because initView hands the stored list to the adapter.
 * The adapter keeps that same list object and reads it on every getCount and getView. Each cell's
 * image is sized from the screen width, which is measured once when the adapter is built.
 */
package cn.com.elrotor.mobile.hnrb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.elrotor.mobile.hnrb.unit.DensityUtil;
import cn.com.elrotor.mobile.hnrb.unit.NewsPaperInfo;

import com.androidquery.AQuery;

import java.util.ArrayList;

public class NewsPapersFragment extends Fragment {
	View contextView;
	ArrayList<NewsPaperInfo> mListData;
	private CustomAdapter mAdapter;
	private MyApplication mApp;
	private GridView mGridView;
	private Handler handler = new Handler();

	private int type;
	private int totalPages = 0;
	private int pageId = 0;
	private int classid = 2079;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp=(MyApplication) getActivity().getApplication();
		mListData=mApp.baokan;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contextView = inflater.inflate(R.layout.newspapers, container, false);
		View emptyview = inflater.inflate(R.layout.bigloadingview, container, false);
		initView(emptyview);
		return contextView;
	}


	private void initView(View emptyview) {

		
		mGridView = (GridView)contextView. findViewById(R.id.grid);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's getItemId returns the position, so id serves directly as the list
				// index. The size check stops a tap from reading outside the list when the list is
				// empty or has shrunk.
				if(mListData!=null&&mListData.size()>0&&id>=0&&id<mListData.size())
				{
					Intent i = new Intent(getActivity(),
							NewsPaperListActivity.class);
					i.putExtra("ID",
							mListData.get((int) id).ID);
					i.putExtra("title",
							mListData.get((int)id).ClassCN);
					startActivity(i);
				
				}
			}
			
		});

		mAdapter = new CustomAdapter(getActivity(), mListData);
		// 设置适配器
		mGridView.setAdapter(mAdapter);
	}
	/**
	 * Adapter over the paper list that shows one image per grid cell. It reuses cell views through
	 * a ViewHolder stored in each view's tag.
	 */
	private class CustomAdapter extends BaseAdapter {
		Context mContext;
		AQuery aq;
		int screenWidth=0;

		private ArrayList<NewsPaperInfo> mListData;

		public CustomAdapter(Context context,
				ArrayList<NewsPaperInfo> List) {
			super();
			mContext = context;
			mListData = List;
			aq = new AQuery(mContext);
			DisplayMetrics dm = new DisplayMetrics();      
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);         
			// The width in pixels is read only here, so cell sizes follow the screen width at the
			// time the adapter is built.
			screenWidth= dm.widthPixels;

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
			NewsPaperInfo info = mListData.get(position);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.paperitem, null);
				holder.image = (ImageView) convertView
						.findViewById(R.id.paperimage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Two columns share the width left after subtracting 40 dp. For example, at 1080 px
			// with dip2px returning 120, mw = (1080 - 120) / 2 = 480 and mh = (int)(480 *
			// 0.32692307) = 156. Every cell therefore gets the same proportions.
			int mw=(screenWidth-DensityUtil.dip2px(mContext, 40))/2;
			int mh= (int) (mw * 0.32692307f);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(mw, mh);

			holder.image.setLayoutParams(lp);	

			// A bundled drawable id above 0 takes priority over a URL. A URL is loaded with memory
			// and file caching, no target width, and the loading drawable as both background and
			// fallback. When neither value is set, no image call is made for this row.
			if(info.imageId>0)
				aq.id(holder.image).image(
						info.imageId);
			else
				if(!TextUtils.isEmpty(info.imageUrl))
					aq.background(R.drawable.image_loading_small).id(holder.image).image(
							info.imageUrl, true, true,0, R.drawable.image_loading_small);

			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
		}
	}


}

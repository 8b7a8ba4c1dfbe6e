/*
 * Shows one topic's news page: a header with the topic title and top picture, and three expandable
 * sections of picture-and-text, text-only and gallery items. onCreate reads the topic id, builds
 * the views, then sends one request keyed by that id. The callback fills the parallel lists
 * groupData and childData, refreshes the adapter and expands every group.
 * CustomExpandableListAdapter and GridAdapter render straight from those shared lists. A bottom
 * bar opens either the reply list or a reply overlay, which requires login first and then posts
 * through publishReply.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.DensityUtil;
import cn.com.elrotor.mobile.hnrb.unit.TimeConvert;
import cn.com.elrotor.mobile.hnrb.widget.MyGridView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicNewsListActivity extends BaseActivity {
	private View headView;
	private TextView  toptitle;
	private ImageView topimg;
	private Button replyNum;
	private Button toReply;
	private ExpandableListView mListView;
	/**
	 * Reads groupData and childData directly rather than holding its own copies, so the lists must
	 * be filled before notifyDataSetChanged is called.
	 */
	private CustomExpandableListAdapter mAdapter;
	/**
	 * Parallel to childData: index i here names and types the section whose items sit at childData
	 * index i. The response handler keeps them aligned by clearing both and then adding one entry
	 * to each per section.
	 */
	private List<GroupItem> groupData = new ArrayList<GroupItem>();
	private List<List<Item>> childData = new ArrayList<List<Item>>();
	private String title;
	private String replys;
	private String pic;
	/**
	 * Topic id from the launching intent; it is sent as classid when loading sections, passed on
	 * by the "more" links, and logged as newsid when replying.
	 */
	private String id;
	/**
	 * Request code for the login screen; onActivityResult matches it to reopen the reply overlay
	 * once login succeeds.
	 */
	private static final int requestCode_ToReplys = 1515;
	/**
	 * Thread id taken from the response's "ID"; posting uses it as tid and the replies screen
	 * receives it as ID, so both work only after the load succeeds.
	 */
	private String replyId;
	private MyApplication mApp;
	private LinearLayout bottomBar;
	private LinearLayout replayll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topnewslist);
		// Must be read before getNewsListData, which sends it as the request's classid.
		id=getIntent().getStringExtra("id");
		mApp = (MyApplication)getApplication();
		// Runs before the request because the response callback writes into the header views and
		// the adapter created here.
		initView();
		getNewsListData();
	}
	
	private void initView(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		headView = LayoutInflater.from(this).inflate(R.layout.topheaditem, null);
		toptitle = (TextView)headView.findViewById(R.id.title);
		topimg = (ImageView) headView.findViewById(R.id.image);
		// The header picture fills the width at half its height; for example, a 1080-pixel-wide
		// screen gives a 540-pixel-high image.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.MATCH_PARENT, (screenWidth/2));
		topimg.setLayoutParams(lp);
		replayll = (LinearLayout)findViewById(R.id.replyv);
		bottomBar = (LinearLayout)findViewById(R.id.bottombar);
		toReply = (Button)findViewById(R.id.reply);
		replyNum = (Button)findViewById(R.id.replynum);
		toReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toReplyAction();
			}
		});

		replyNum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toReplays();
			}
		});
		
		mListView = (ExpandableListView)findViewById(R.id.list);
		// The header is added before setAdapter, so it scrolls with the list as its first row.
		mListView.addHeaderView(headView);

		mAdapter = new CustomExpandableListAdapter(this);
		mListView.setAdapter(mAdapter);
		// Removes the expand arrows; every group is expanded after loading anyway.
		mListView.setGroupIndicator(null);
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// Returns false without handling the click when no sections have been loaded yet.
				if(childData==null || childData.size()==0 ||
						groupPosition<0 && groupPosition>=childData.size() ||
						childPosition<0 && childPosition>=childData.get(groupPosition).size()){
					return false;
				}
				
				// Gallery sections have a single grid child whose cells handle their own clicks,
				// so the click is consumed here and goes no further.
				if(groupData.get(groupPosition).type==2){
					return true;
				}else{
					Item item = childData.get(groupPosition).get(childPosition);
					Intent i = new Intent(TopicNewsListActivity.this, NewsDetailActivity.class);
					i.putExtra("ID", item.ID);
					i.putExtra("reply",item.reply);
					i.putExtra("title", item.title);
					// Marks the detail screen as opened from a topic page.
					i.putExtra("zt", 1);
					// The picture URL is sent only when IsPic is exactly "1"; otherwise an empty
					// string goes. Text-only items never have pic parsed, so they rely on this
					// branch.
					if(item.IsPic.equals("1")){
						i.putExtra("pic", item.pic);
					}else{
						i.putExtra("pic", "");
					}
					i.putExtra("Url", item.Url);
					startActivity(i);
					return true;
				}
			}
		});

	}
	
	private void getNewsListData(){
		String url= "http://cms.paper.example/cgi/app/mobile/mobilepush.php?action=get_zhtnews_content";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("classid", id);
		// Asynchronous JSON request; AQuery runs the callback on the main thread, so views and
		// adapter can be touched directly there.
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status){
				if(json!=null){
					
					// Preset to 0 and empty, so a response without statecode falls through to the
					// toast branch and shows an empty message.
					int StateCode=0;
					String msg="";
					try {
						StateCode = json.getInt("statecode");
						msg = json.getString("message");
						// Only statecode 1 counts as success. Any other value leaves the lists and
						// header as they were and shows the server's message.
						if(StateCode==1){
							title = json.getString("Title");
							pic = json.getString("toppic");
							replys = json.getString("reply");
							replyId = json.getString("ID");
							JSONObject data = json.getJSONObject("data");
							// Cleared together so a repeated load cannot leave sections duplicated
							// or the two lists misaligned.
							groupData.clear();
							childData.clear();

							JSONObject tuwen = data.getJSONObject("tuwen");
							// Sections are always added in picture-and-text, text, gallery order.
							// Positions 0, 1 and 2 therefore carry types 0, 1 and 2, matching the
							// Type_ constants.
							groupData.add(new GroupItem(tuwen.getString("title"),Type_Tuwen));
							JSONArray tuwenarray = tuwen.getJSONArray("value");
							ArrayList<Item> itemlist = new ArrayList<Item>();
							for(int i=0;i<tuwenarray.length();i++){
								JSONObject tmp = tuwenarray.getJSONObject(i);
								Item info = new Item(Type_Tuwen);
								info.ID = tmp.getString("ID");
								info.ClassID = tmp.getString("ClassID");
								info.Url = tmp.getString("Url");
								info.IsPic = tmp.getString("IsPic");
								info.IsAtlas = tmp.getString("IsAtlas");
								info.pic = tmp.getString("pic");
								info.ypic = tmp.getString("ypic");
								info.title = tmp.getString("title");
								info.PublishTime = tmp.getString("PublishTime");
								info.absContent = tmp.getString("absContent");
								info.reply = tmp.getString("reply");
								info.Hits = tmp.getString("Hits");
								itemlist.add(info);
							}
							// Added even when the array is empty, keeping an entry in childData
							// for every group.
							childData.add(itemlist);
							
							JSONObject wenzi = data.getJSONObject("wenzi");
							groupData.add(new GroupItem(wenzi.getString("title"),Type_Wenzi));
							JSONArray wenziarray = wenzi.getJSONArray("value");
							ArrayList<Item> wenzilist = new ArrayList<Item>();
							// Text-only items read fewer fields: pic, ypic, reply and Hits stay
							// null for them.
							for(int i=0;i<wenziarray.length();i++){
								JSONObject tmp = wenziarray.getJSONObject(i);
								Item info = new Item(Type_Wenzi);
								info.ID = tmp.getString("ID");
								info.ClassID = tmp.getString("ClassID");
								info.Url = tmp.getString("Url");
								info.IsPic = tmp.getString("IsPic");
								info.IsAtlas = tmp.getString("IsAtlas");
								info.title = tmp.getString("title");
								info.PublishTime = tmp.getString("PublishTime");
								info.absContent = tmp.getString("absContent");
								wenzilist.add(info);
							}
							childData.add(wenzilist);
							
							JSONObject tuji = data.getJSONObject("tuji");
							groupData.add(new GroupItem(tuji.getString("title"),Type_Tuji));
							JSONArray tujiarray = tuji.getJSONArray("value");
							ArrayList<Item> tujilist = new ArrayList<Item>();
							// Gallery items skip reply and Hits, so the photo screen receives a
							// null reply extra.
							for(int i=0;i<tujiarray.length();i++){
								JSONObject tmp = tujiarray.getJSONObject(i);
								Item info = new Item(Type_Tuji);
								info.ID = tmp.getString("ID");
								info.ClassID = tmp.getString("ClassID");
								info.Url = tmp.getString("Url");
								info.IsPic = tmp.getString("IsPic");
								info.IsAtlas = tmp.getString("IsAtlas");
								info.pic = tmp.getString("pic");
								info.ypic = tmp.getString("ypic");
								info.title = tmp.getString("title");
								info.PublishTime = tmp.getString("PublishTime");
								info.absContent = tmp.getString("absContent");
								tujilist.add(info);
							}
							childData.add(tujilist);
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(StateCode!=1){
						Toast.makeText(TopicNewsListActivity.this, msg, Toast.LENGTH_LONG).show();
					}else{
						if(replyNum!=null && !TextUtils.isEmpty(replys)){
							replyNum.setText(replys);
						}
						if(!TextUtils.isEmpty(title) && toptitle!=null){
							toptitle.setText(title);
							// titletv also gets the topic title, keeping it in step with the
							// header text.
							titletv.setText(title);
						}
						if(!TextUtils.isEmpty(pic) && topimg!=null){
							// Shows the loading drawable as background while the header picture
							// downloads, caching it in memory and on disk, with the same drawable
							// as fallback.
							@SuppressWarnings("deprecation")
							AQuery m = new AQuery(TopicNewsListActivity.this).background(R.drawable.image_loading_small).id(topimg);
							m.image(pic, true, true, 0, R.drawable.image_loading_small);
						}
						mAdapter.notifyDataSetChanged();
						// Expands every section right after the refresh, so all items show without
						// any taps.
						for(int i=0;i<mAdapter.getGroupCount();i++){
							mListView.expandGroup(i);
						}
					}
					
				}else{
					// A null body means the request or JSON parse failed; the toast shows the HTTP
					// status code from AjaxStatus.
					Toast.makeText(TopicNewsListActivity.this, "Error:"+status.getCode(), Toast.LENGTH_LONG).show();
				}
			}
			
		});
	}
	
	/**
	 * These values double as section indices, child view types and the tag read by each "more"
	 * link's click handler.
	 */
	private final int Type_Tuwen=0;
	private final int Type_Wenzi=1;
	private final int Type_Tuji=2;
	class CustomExpandableListAdapter extends BaseExpandableListAdapter{
		Context mContext;
		/**
		 * Measured once at construction and used to size picture-and-text rows.
		 */
		int screenWidth = 0;
		AQuery aq;
		CustomExpandableListAdapter(Context context) {
			mContext = context;
			aq = new AQuery(mContext);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
		}

		@Override
		public int getGroupCount() {
			return groupData.size();
		}

		// A picture-gallery group is shown as a single grid child
		@Override
		public int getChildrenCount(int groupPosition) {
			return (childData!=null && childData.size()>0) ? 
					(childData.get(groupPosition).size()==0 ? 0 :
						childData.get(groupPosition).get(0).type==Type_Tuji ? 1 : 
						childData.get(groupPosition).size()) : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return (groupData!=null && groupData.size()!=0) ?
					groupData.get(groupPosition) : null;
		}

		/**
		 * Returns null when the group's item list is empty.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return (childData!=null && childData.size()!=0 && 
					childData.get(groupPosition)!=null && 
					childData.get(groupPosition).size()!=0) ? 
							childData.get(groupPosition).get(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Ids are plain positions, so they change whenever the lists are reloaded.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Uses the section type, 0 to 2, as the view type, so recycled child views are only handed
		 * back to rows of the same layout.
		 */
		@Override
		public int getChildType(int groupPos, int childPos) {
			return (groupData!=null && groupData.size()!=0) ? 
					groupData.get(groupPos).type : 1;
		}

		/**
		 * Must stay equal to the number of Type_ values; getChildType returns 0, 1 or 2.
		 */
		@Override
		public int getChildTypeCount() {
			return 3;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new group view is inflated on each call; convertView is not reused.
			View group = LayoutInflater.from(mContext).inflate(R.layout.expendable_group_layout, null);
			TextView name = (TextView)group.findViewById(R.id.groupname);
			name.setText(groupData.get(groupPosition).name);
			TextView more = (TextView)group.findViewById(R.id.more);
			
			// The section type is stored on the link so the shared click handler can tell which
			// list to open.
			more.setTag(groupData.get(groupPosition).type);
			more.setVisibility(View.VISIBLE);
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// If the tag cannot be read as an Integer, type stays -1. The default case
					// then starts the screen without a type extra.
					int type = -1;
					try {
						type = (Integer)view.getTag();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Intent i = new Intent(TopicNewsListActivity.this, TopNewsMoreListActivity.class);
					i.putExtra("classid", id);
					switch (type) {
						case Type_Tuwen:
							i.putExtra("type", "pic");
							break;
						case Type_Wenzi:
							i.putExtra("type", "txt");
							break;
						case Type_Tuji:
							i.putExtra("type", "tuji");
							break;
						default:
							break;
					}
					startActivity(i);
				}
			});
			
			return group;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// Each branch inflates a fresh layout chosen by the section type and ignores the
			// passed-in convertView.
			if(groupData.get(groupPosition).type==Type_Tuwen){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.newsitem, null);
				ImageView image = (ImageView)convertView.findViewById(R.id.image);
				TextView time = (TextView)convertView.findViewById(R.id.time);
				LinearLayout container = (LinearLayout)convertView.findViewById(R.id.container);
				TextView info = (TextView)convertView.findViewById(R.id.title);
				TextView reply = (TextView)convertView.findViewById(R.id.hits);
				
				// Row height is screen width over 3.7; a 1080-pixel screen gives (int)291.89 =
				// 291.
				int imageh = (int)(screenWidth/3.7);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, imageh);
				lp.gravity = Gravity.CENTER;
				container.setLayoutParams(lp);
				
				// The image height is the row height minus DensityUtil.dip2px(mContext, 30). Width
				// is that height times the fixed factor. If dip2px returns 90 on that screen, hh =
				// 291 - 90 = 201 and ww = (int)(201 × 1.33962…) = 269.
				int ww = (int)((imageh-DensityUtil.dip2px(mContext, 30))*1.3396226415094339);
				int hh = imageh-DensityUtil.dip2px(mContext, 30);
				FrameLayout.LayoutParams imagelp=new FrameLayout.LayoutParams(ww,hh);
				image.setLayoutParams(imagelp);
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				if(!TextUtils.isEmpty(childData.get(groupPosition).get(childPosition).pic)){
					// The picture is requested at target width ww, so AQuery can scale it down to
					// the slot instead of decoding it at full size.
					aq.background(R.drawable.image_loading_small).id(image).
					image(childData.get(groupPosition).get(childPosition).pic, true, true, ww,R.drawable.image_loading_small);
				}
				if(!TextUtils.isEmpty(childData.get(groupPosition).get(childPosition).PublishTime)){
					// PublishTime goes through TimeConvert.getStrTime with the month/day pattern
					// before display.
					time.setText(TimeConvert.getStrTime(childData.get(groupPosition).get(childPosition).PublishTime, "MM月dd日"));
				}
				if(!TextUtils.isEmpty(childData.get(groupPosition).get(childPosition).title)){
					info.setText(childData.get(groupPosition).get(childPosition).title);
				}
				if(!TextUtils.isEmpty(childData.get(groupPosition).get(childPosition).reply)){
					reply.setText(childData.get(groupPosition).get(childPosition).reply);
				}
			}else if(groupData.get(groupPosition).type==Type_Tuji){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.expendable_child_grid_layout, null);
				MyGridView gv = (MyGridView)convertView.findViewById(R.id.gridview);
				// The single grid child gets the whole gallery list, so the grid shows every item
				// of the section.
				initExpendListGridView(gv, (ArrayList<Item>)childData.get(groupPosition));
			}else if(groupData.get(groupPosition).type==Type_Wenzi){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.topnewexpendable_child_layout, null);
				TextView name = (TextView)convertView.findViewById(R.id.childname);
				// Text rows show only the title; unlike the other branches, it is set even when
				// empty.
				name.setText(childData.get(groupPosition).get(childPosition).title);
			}
			return convertView;
		}

		/**
		 * Returning true lets onChildClick fire for every child, including the gallery grid row.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
	class Item{
		/**
		 * Defaults to 0, so the no-argument constructor produces a picture-and-text item.
		 */
		int type=0;
		String ID;
		String ClassID;
		String Url;
		String IsPic;
		String IsAtlas;
		String pic;
		String ypic;
		String title;
		String PublishTime;
		String absContent;
		String reply;
		String Hits;
		public Item(){}
		
		public Item(int t){
			type = t;
		}
		
	}
	class GroupItem{
		String name;
		/**
		 * -1 until set by the constructor; the handler always passes one of the Type_ values.
		 */
		int type=-1;
		public GroupItem(String n,int t){
			type=t;
			name=n;
		}
	}
	
	/**
	 * datalist is final so the click listener can read the tapped item by its grid position.
	 */
	private void initExpendListGridView(MyGridView gv,final ArrayList<Item> datalist){
		GridAdapter gadapter = new GridAdapter(this, datalist);
		gv.setAdapter(gadapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Item item = datalist.get(position); 
				// Opens the photo screen with the gallery item's id, title, picture, link and
				// reply value.
				Intent intent = new Intent(TopicNewsListActivity.this, GetPhotoShowActivity.class);
				intent.putExtra("reply", item.reply);
				intent.putExtra("ID", item.ID);
				intent.putExtra("title", item.title);
				intent.putExtra("pic", item.pic);
				intent.putExtra("Url", item.Url);
				startActivity(intent);
			}
		});
	}

	/**
	 * Renders one gallery section as a grid; getView builds a fresh cell for each position from
	 * the shared item list.
	 */
	class GridAdapter extends BaseAdapter{
		AQuery aq;
		int screenWidth = 0;
		private Context context;
		private ArrayList<Item> data;
		GridAdapter(Context context,ArrayList<Item> datalist){
			this.context = context;
			data = datalist;
			aq = new AQuery(context);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth = dm.widthPixels;
		}

		@Override
		public int getCount() {
			// The list is shared with childData, so the grid reflects the section contents at the
			// time it is drawn.
			return data.size();
		}

		@Override
		public Object getItem(int item) {
			return data.get(item);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each cell is inflated anew; convertView is not reused.
			View view = LayoutInflater.from(context).inflate(R.layout.expendlistgridviewitem,null);
			
			ImageView image = (ImageView)view.findViewById(R.id.ItemImage);
			TextView title = (TextView)view.findViewById(R.id.ItemText);
			
			// Two columns share the screen width minus DensityUtil.dip2px(context, 30), each at a
			// 4:3 ratio. If that call returns 90 on a 1080-pixel screen: imagew = (1080 - 90) / 2
			// = 495 and imageh = (int)(495 × 0.75) = 371.
			int imagew = (screenWidth-DensityUtil.dip2px(context, 30))/2;
			int imageh = (int)(imagew*3.0/4);
			LinearLayout.LayoutParams imagelp=new LinearLayout.LayoutParams(imagew,imageh);
			imagelp.setMargins(DensityUtil.dip2px(context, 15), DensityUtil.dip2px(context, 15), 
					DensityUtil.dip2px(context, 15), DensityUtil.dip2px(context, 15));
			image.setLayoutParams(imagelp);
			
			Item info = data.get(position);
			if(!TextUtils.isEmpty(info.title)){
				title.setText(info.title);
			}
			if(!TextUtils.isEmpty(info.pic)){
				@SuppressWarnings("deprecation")
				AQuery m = aq.background(R.drawable.image_loading_small).id(image);
				// Target width 0 loads the picture without downsampling, with memory and file
				// caching and the loading drawable as fallback.
				m.image(info.pic, true, true, 0, R.drawable.image_loading_small);
			}
			return view;
		}
	    public class ViewHolder{
	    	public ImageView image;
			public TextView title;
	    }
	}


	/**
	 * Swaps the bottom bar for the reply overlay and focuses the text box. Listeners are set again
	 * on each call, replacing the previous ones.
	 */
	private void showReplyView(){
		replayll.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.GONE);
		RelativeLayout replywidow = (RelativeLayout)replayll.findViewById(R.id.replaywindow);
		// Tapping the overlay area around the form closes it, the same as cancel.
		replywidow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideReplyView();
			}
		});
		EditText replycontent = (EditText)replayll.findViewById(R.id.replycontent);
		replycontent.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the soft keyboard for the focused box, then toggles it with SHOW_FORCED.
        inputMethodManager.showSoftInput(replycontent, InputMethodManager.SHOW_FORCED);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		// setAlpha only exists from API 11 onward, so older devices show the overlay fully opaque.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			replayll.setAlpha(0.9f);
		}
		Button ok = (Button)replayll.findViewById(R.id.ok);
		Button cancel = (Button)replayll.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideReplyView();
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText replycontent = (EditText)replayll.findViewById(R.id.replycontent);
				String content = replycontent.getText().toString();
				// An empty reply is ignored without any message, and the overlay stays open.
				if(!TextUtils.isEmpty(content)){
					publishReply(content);
				}
			}
		});
	}
	private void hideReplyView(){
		// The keyboard is hidden through the text box's window token before the overlay goes, so
		// it does not linger over the bar.
		EditText replycontent = (EditText)replayll.findViewById(R.id.replycontent);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replycontent.getWindowToken(), 0);
		replayll.setVisibility(View.GONE);
		bottomBar.setVisibility(View.VISIBLE);
	}
	private boolean replyViewIsShowing(){
		// isShown also requires every ancestor to be visible, not just the overlay itself.
		return replayll!=null && replayll.isShown();
	}
	/**
	 * Logged-out users go to login first; onActivityResult opens the overlay only if login returns
	 * RESULT_OK.
	 */
	private void toReplyAction(){
		if(((MyApplication)getApplication()).isLogin()){
			showReplyView();
		}else{
			tologin(requestCode_ToReplys);
		}
	}

	private void tologin(int requestCode) {
		Intent i = new Intent(this, LoginActivity.class);
		// SINGLE_TOP keeps a second login screen from stacking if one is already on top.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, requestCode);
	}

	private void publishReply(String content){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("newsid", id);
		// Records a reply event for this topic id through MobclickAgent before posting.
		MobclickAgent.onEvent(TopicNewsListActivity.this,"ONREPLY",map); 
		String url= "https://cms.paper.example/cgi/app/mobile/bbsapi/ajax_commit.php";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("oauth_token", mApp.getUserAuth());
		// replyId is only set by a successful load; before that this sends null.
		params.put("tid", replyId);
		params.put("content", content);
		// Shown before the request and dismissed first thing in the callback, whatever the
		// outcome.
		showProgress();
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status){
				dismissProgress();
				if(json!=null){
					int StateCode=0;
					String msg="";
					try {
						StateCode = json.getInt("statecode");
						msg = json.getString("message");
						// Success closes the overlay and opens the replies list. Any other outcome
						// leaves the typed text in place.
						if(StateCode==1){
							hideReplyView();
							toReplays();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Shown for every parsed body, success or not; it may be empty if message was
					// missing.
					Toast.makeText(TopicNewsListActivity.this, msg, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(TopicNewsListActivity.this, "Error:"+status.getCode(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void toReplays(){
		Intent i = new Intent(this, NewsReplysActivity.class);
		// SINGLE_TOP avoids a duplicate replies screen when one is already on top.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("ID", replyId);
		startActivity(i);
	}
	
	private ProgressDialog progress;
	private void showProgress(){
		// Closes any dialog still open, so repeated posts never stack progress dialogs.
		if(progress!=null && progress.isShowing()){
			progress.dismiss();
		}
		progress = null;
		// Indeterminate and cancelable, so back closes it without stopping the request; the
		// callback still runs dismissProgress.
		progress = ProgressDialog.show(this, null,getResources().getString(R.string.proress), true, true);
	}
	
	private void dismissProgress(){
		if(progress!=null && progress.isShowing()){
			progress.dismiss();
		}
		// Cleared so the next showProgress starts fresh and a second dismiss has no effect.
		progress = null;
	}

	
	@Override
	public void onBackPressed() {
		// Back first closes an open reply overlay and its keyboard, and only leaves the screen
		// when none is showing.
		if(replyViewIsShowing()){
			hideReplyView();
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Only a successful return from the login screen started by toReplyAction opens the
		// overlay; cancelling leaves the bottom bar as it was.
		case requestCode_ToReplys:
			if(resultCode==RESULT_OK){
				showReplyView();
			}
			break;
		default:
			break;
		}
	}
}

/*
 * Shows one vote-style news item and lets the user vote on it, reply to it, bookmark it and share
 * it. On create it fetches the item with AQuery and fills the shared fields: pic, title, type,
 * content, the reply, related and option lists. The success callback then calls setView, which
 * builds the page from those fields. Voting, replying and bookmarking each post to the server and
 * update the UI in their own callbacks. If the user is not logged in, LoginActivity is opened for
 * a result, and onActivityResult resumes the pending action by its request code; ShareSDK results
 * reach shareHandler as Messages and are shown as toasts.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.elrotor.mobile.hnrb.unit.CollectNews;
import cn.com.elrotor.mobile.hnrb.unit.Content;
import cn.com.elrotor.mobile.hnrb.unit.DensityUtil;
import cn.com.elrotor.mobile.hnrb.unit.ReplysItem;
import cn.com.elrotor.mobile.hnrb.unit.SnsShare;
import cn.com.elrotor.mobile.hnrb.unit.TimeConvert;
import cn.com.elrotor.mobile.hnrb.widget.RoundTransformation;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VotesActivity  extends SherlockActivity  implements PlatformActionListener{
	
	 /**
	  * Request codes given to tologin; onActivityResult matches them to resume the vote, reply or
	  * bookmark that was waiting for login.
	  */
	 private static final int requestCode_ToVote = 1212;	
	 private static final int requestCode_ToReplys = 1414;
	 private static final int requestCode_ToCollect = 1313;
	 private String id; 
	 private RelativeLayout bglogoview;
	 private ProgressDialog progress;
	 private String pic;
	 private String title;
	 /**
	  * Layout kind read from the server: 2 selects the two-button vote and result layouts, and any
	  * other value selects the list layouts.
	  */
	 private int type;
	 private String content;
	 /**
	  * These three collections are filled by getNewsListData's callback and read by setView;
	  * onVotesUp also clears and refills the option items.
	  */
	 private ArrayList<ReplysItem> mReplyList = new ArrayList<ReplysItem>();
	 private ArrayList<Related> mRelatedList = new ArrayList<Related>();
	 private OptionData mOptionData = new OptionData();
	 private TextView titleTv;
	 private TextView contentTv;
	 Button collect;
     private Button replyNum;
     private Button toReply;
     /**
      * Launch extra; only the value "push" changes behavior: the reply panel and bottom bar are
      * hidden, and back opens MainTabHostActivity.
      */
     private String action=null;
	 private LinearLayout optioncontainer;
	 private LinearLayout relatecontainer;
	 private LinearLayout replycontainer;
	 private LinearLayout replyview;
	 private LinearLayout relatedview;
	 private LinearLayout replayll;
	 private LinearLayout bottomBar;
	 private LinearLayout windowview;
	 private MyApplication mApp;
	 private ImageView topPic;
	 /**
	  * Link passed to SnsShare; it comes only from the launching intent, not from the server.
	  */
	 private String Url;
	 /**
	  * Pixel width taken in initView; it sets the header image height and the width of the
	  * list-style result bars.
	  */
	 private int screenWidth;
	 
	   
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        // id, action and mApp are read before initTitle, which needs id and mApp for the
	        // bookmark check and action for its back button. The request starts last so its
	        // callback finds every view already looked up.
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.votes);
	        id = getIntent().getStringExtra("ID");
	        action = getIntent().getStringExtra("action");
	        Url =getIntent().getStringExtra("Url");
	        mApp=(MyApplication)getApplication();
	        initTitle();
	        initView();
	        getNewsListData();
	       
	        
	 }
	 
	 private void initView(){
		 	// The header image spans the full width and is half as tall as the screen is wide,
		 	// e.g. 1080 px wide gives 540 px high.
		 	DisplayMetrics dm = new DisplayMetrics(); 
		 	getWindowManager().getDefaultDisplay().getMetrics(dm); 
		 	screenWidth = dm.widthPixels;
		 	LayoutParams lp=  new LayoutParams(LayoutParams.MATCH_PARENT, screenWidth/2);
	        bglogoview=(RelativeLayout) findViewById(R.id.bg_logo);
	        topPic = (ImageView) findViewById(R.id.image);
	        topPic.setLayoutParams(lp);
	        titleTv = (TextView) findViewById(R.id.title);
	        contentTv = (TextView) findViewById(R.id.content);
	        optioncontainer=(LinearLayout)findViewById(R.id.optioncontainer);
	        relatecontainer=(LinearLayout)findViewById(R.id.relatecontainer);
	        replycontainer=(LinearLayout)findViewById(R.id.replycontainer);
	        replyview=(LinearLayout)findViewById(R.id.replyview);
	        relatedview=(LinearLayout)findViewById(R.id.related);
	        replayll=(LinearLayout)findViewById(R.id.replyv);
	        bottomBar=(LinearLayout)findViewById(R.id.bottombar);
	        windowview=(LinearLayout)findViewById(R.id.windowview);
	        
	        // Push launches start with neither the reply panel nor the bottom bar visible.
	        if (!TextUtils.isEmpty(action)&&action.equals("push")) {
				replayll.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
			}
	        
	        toReply = (Button) findViewById(R.id.reply);
	        replyNum = (Button) findViewById(R.id.replynum);
	        toReply.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					toReplyAction();
				}
			});
	        replyNum.setVisibility(View.GONE);
	        TextView replymore =(TextView) findViewById(R.id.replymore);
	        replymore.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 toReplays();
				}
			});
	        
	 }
	 
	 private void initTitle() {
			
		 // operatingAnim is loaded here and run by onCollectAction on the bookmark button while
		 // its request is pending; the linear interpolator keeps the speed constant.
		 operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
	     LinearInterpolator lin = new LinearInterpolator();
	     operatingAnim.setInterpolator(lin);
		  
		 ActionBar actionBar = getSupportActionBar();
	     actionBar.setDisplayShowHomeEnabled(false);
	     actionBar.setDisplayShowTitleEnabled(false);
	     LayoutInflater inflator = LayoutInflater.from(this);
		 View customNav = inflator.inflate(R.layout.newsdetailtitle, null);
		 RelativeLayout container = (RelativeLayout)customNav.findViewById(R.id.container);
		 container.setBackgroundColor(Color.WHITE);
		 Button back = (Button)customNav.findViewById(R.id.back);
		 collect = (Button)customNav.findViewById(R.id.collect);
		 Button mShare = (Button)customNav.findViewById(R.id.share);
		 Button download = (Button)customNav.findViewById(R.id.download);
		 
		 download.setVisibility(View.GONE);
		 back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same rule as onBackPressed, minus the reply-panel check, since this button sits
				// in the action bar.
				if (!TextUtils.isEmpty(action)&&action.equals("push")) {
					
					Intent i = new Intent(VotesActivity.this,MainTabHostActivity.class);
					startActivity(i);
					finish();
				}else {
					finish();
				}
			 }
		 });
		 
		 mShare.setOnClickListener(new OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
				onSnsShare();
			 }
		 });
		 collect.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Bookmarking needs a login; otherwise the login screen opens, and on
					// RESULT_OK onActivityResult calls onCollectAction.
					if(((MyApplication)getApplication()).isLogin()){
						onCollectAction();
					}else{
						tologin(requestCode_ToCollect);
					}
				}
			});
		 // The key is the user name joined to the item id, e.g. user "u1" and id "42" give "u142".
		 // onCollectAction saves the same key, so an item already bookmarked opens with the filled
		 // icon and a disabled button.
		 if(CollectNews.hasCollect(mApp.getUserName() + id)){
			 collect.setBackgroundResource(R.drawable.icon_a11);
			 collect.setClickable(false);
		 }
		 ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		 lp.gravity = Gravity.CENTER;
		 actionBar.setCustomView(customNav, lp);
		 actionBar.setDisplayShowCustomEnabled(true);
	}
	 
	 
	 private void onSnsShare(){
		 // title and pic are set only by a successful load, so a share tapped before then passes
		 // null for them.
		 SnsShare.share(this, this, "分享自#晨光新闻#:", title, Url, pic);
	 }
	 
	 /**
	  * Opens the reply panel over the bottom bar, focuses the text field and forces the soft
	  * keyboard up. Each call sets new listeners on the same buttons, replacing the earlier ones.
	  */
	 private void showReplyView(){
		 replayll.setVisibility(View.VISIBLE);
		 bottomBar.setVisibility(View.GONE);
		 RelativeLayout replywidow=(RelativeLayout) replayll.findViewById(R.id.replaywindow);

			replywidow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideReplyView();
				}
			});
		 EditText replycontent=(EditText) replayll.findViewById(R.id.replycontent);
		 replycontent.requestFocus();

			InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.showSoftInput(replycontent, InputMethodManager.SHOW_FORCED);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
			// View.setAlpha exists only from API 11 (Honeycomb), so on older devices the panel
			// stays opaque.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				replayll.setAlpha(0.9f);
			}
		 Button ok=(Button) replayll.findViewById(R.id.ok);
		 Button cancel =(Button) replayll.findViewById(R.id.cancel);
		 cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideReplyView();
				}
			});
		 ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is read when tapped; an empty field sends nothing and leaves the panel
				// open.
				EditText replycontent=(EditText) replayll.findViewById(R.id.replycontent);
				String content = replycontent.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					publishReply(content);
				}
			}
		});
		
	 }
	 
	 /**
	  * The keyboard is closed through the text field's window token before the panel is hidden,
	  * then the bottom bar is restored.
	  */
	 private void hideReplyView(){
		EditText replycontent=(EditText) replayll.findViewById(R.id.replycontent);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(replycontent.getWindowToken(), 0);
		replayll.setVisibility(View.GONE);
		bottomBar.setVisibility(View.VISIBLE);
	}
	 
	 /**
	  * isShown is false if the panel or any ancestor is not visible. The null check covers calls
	  * made before initView has looked up the panel.
	  */
	 private boolean replyViewIsShowing(){
		 if (replayll==null) {
			return false;
		 }else {
			 return replayll.isShown();
		 }
	 }
	 
	 /**
	  * Logged-in users get the panel at once; others go to login, and on RESULT_OK
	  * onActivityResult opens the panel.
	  */
	 private void toReplyAction(){
			if(((MyApplication)getApplication()).isLogin()){
				 showReplyView();
			}else{
				tologin(requestCode_ToReplys);
			}
	  }
	 
	 /**
	  * Logs an analytics event carrying the news id, then posts the token, the id as tid, and the
	  * text. The progress dialog shown here is dismissed first thing in the callback.
	  */
	 private void publishReply(String content){
	    	HashMap<String,String> map =new HashMap<String,String>();
	        map.put("newsid", id);  
	        MobclickAgent.onEvent(VotesActivity.this, "ONREPLY", map);
			String url = "https://cms.newsapp.example/cgi/app/mobile/bbsapi/ajax_commit.php";
			AQuery aq = new AQuery(this);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("oauth_token", mApp.getUserAuth());
			params.put("tid", id);
			params.put("content", content);
			showProgress();
			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					dismissProgress();
					if (json != null) {
						String msg="";
						try {
							int StateCode = json.getInt("statecode");
							msg = json.getString("message");
							// A statecode of 1 closes the panel and opens the full reply list. The
							// server message is shown in every case; if parsing throws before it
							// is read, the toast is empty.
							if(StateCode==1){
								hideReplyView();
								toReplays();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(VotesActivity.this, msg, Toast.LENGTH_LONG).show();
					}else{
						//ajax error, show error code
						Toast.makeText(VotesActivity.this, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
					}
				}
			});
	  
	  }
	 
	 private void toReplays(){
		Intent i = new Intent(this,NewsReplysActivity.class);
		// SINGLE_TOP reuses NewsReplysActivity instead of stacking a second copy when it is
		// already on top.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("ID", id);
		startActivity(i);
	}
	 
	 Animation operatingAnim;
	 /**
	  * Spins the bookmark button while the request runs; the callback stops the spin whatever the
	  * outcome.
	  */
	 private void onCollectAction(){
		 	if (operatingAnim != null && collect != null) 
				 collect.startAnimation(operatingAnim);
			String url = "https://cms.newsapp.example/cgi/app/mobile/mobilepush.php?action=set_news_store";
			AQuery aq = new AQuery(this);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("oauth_token", mApp.getUserAuth());
			params.put("id", id);
			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (collect != null)
						collect.clearAnimation();
					if (json != null) {
						String msg="";
						try {
							int StateCode = json.getInt("statecode");
							msg = json.getString("message");
							// On success the button switches to the filled icon and is disabled,
							// and a CollectNews record is saved under the user-name-plus-id key
							// that initTitle checks on the next open.
							if(StateCode==1){
								collect.setBackgroundResource(R.drawable.icon_a11);
								collect.setClickable(false);
								CollectNews news = new CollectNews();
								news.nid=mApp.getUserName()+id;
								news.save();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(VotesActivity.this, msg, Toast.LENGTH_LONG).show();
					}else{
						//ajax error, show error code
						Toast.makeText(VotesActivity.this, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
					}
				}
			});      
	 }
	 
	 @Override
	    public void onBackPressed() {
			// An open reply panel is closed first; only when it is hidden does back follow the
			// push rule or the default behavior.
			if (replyViewIsShowing()) {
				hideReplyView();
			}else if (!TextUtils.isEmpty(action)&&action.equals("push")) {
				Intent i = new Intent(this,MainTabHostActivity.class);
				startActivity(i);
				finish();
			}else {
				super.onBackPressed();
			}
	 }
	 
	 
	 
	 /**
	  * Each section of the page is built only when its data arrived, and it is hidden otherwise.
	  */
	 private void setView(){
		 	if (!TextUtils.isEmpty(pic)&&topPic!=null) {
		 			AQuery taq = new AQuery(this);
		 			taq.background(R.drawable.image_loading_small).id(topPic).image(pic, true, true, 0,R.drawable.image_loading_small);
		 			
			}
			if (!TextUtils.isEmpty(title)&&titleTv!=null) {		
				titleTv.setText(title);
			}   
			if (!TextUtils.isEmpty(content)&&contentTv!=null) {
				contentTv.setText("\t\t\t\t"+content);
			}
			if (mReplyList!=null&&mReplyList.size()>0&&replycontainer!=null&&replyview!=null) {
				replycontainer.setVisibility(View.VISIBLE);
				addReplysView();
			}else {
				replycontainer.setVisibility(View.GONE);
			}
			// Options appear only when the server sent at least one. yitou equal to 1 shows the
			// result view instead of clickable options.
			if (mOptionData!=null&&mOptionData.mOptionItemList!=null&&mOptionData.mOptionItemList.size()>0&&optioncontainer!=null) {
				optioncontainer.setVisibility(View.VISIBLE); 
				if (mOptionData.yitou==1) {
					addVotesResultView();
				}else {
					addOptionView();
				}
				
			}else {
				optioncontainer.setVisibility(View.GONE);
			}
			if (mRelatedList!=null&&mRelatedList.size()>0&&relatecontainer!=null&&relatedview!=null) {
				relatecontainer.setVisibility(View.VISIBLE);
				addRelatedView();
			}else {
				relatecontainer.setVisibility(View.GONE);
			}
			
	 }
	 
	 /**
	  * For type 2, each item with yes equal to 1 fills the positive button and every other item
	  * fills the negative one. If several items fall on one side, the last one processed sets that
	  * button.
	  */
	 public void addOptionView(){
		 	View tmp =null;
			if (type==2) {
				tmp = LayoutInflater.from(this).inflate(R.layout.voteoption2, null);
				Button post = (Button) tmp.findViewById(R.id.post);
				Button negative = (Button) tmp.findViewById(R.id.negative);
				TextView negativetext = (TextView) tmp.findViewById(R.id.negativetext);
				TextView posttext = (TextView) tmp.findViewById(R.id.posttext);
				for (int i = 0; i < mOptionData.mOptionItemList.size(); i++) {
					OptionItem item = mOptionData.mOptionItemList.get(i);
					if (item.yes==1) {
						posttext.setText(item.title);
						post.setTag(item);
						post.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								OptionItem item = (OptionItem) v.getTag();
								onVotesUpAction(mOptionData.id, item.ID);
							}
						});
					}else {
						negativetext.setText(item.title);
						negative.setTag(item);
						negative.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								OptionItem item = (OptionItem) v.getTag();
								onVotesUpAction(mOptionData.id, item.ID);
							}
						});
					}
				}
				optioncontainer.addView(tmp);
			}else {
				tmp = LayoutInflater.from(this).inflate(R.layout.voteoption1, null);
				TextView optiontitle = (TextView) tmp.findViewById(R.id.optiontitle);
				optiontitle.setText(mOptionData.title);
				LinearLayout votecontainer = (LinearLayout) tmp.findViewById(R.id.votecontainer);
				for (int i = 0; i < mOptionData.mOptionItemList.size(); i++) {
					OptionItem item = mOptionData.mOptionItemList.get(i);
					View  itemview = LayoutInflater.from(this).inflate(R.layout.optionselectitem, null);
					itemview.setTag(item);
					TextView text = (TextView)  itemview.findViewById(R.id.text);
					text.setText(item.title);
					itemview.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							OptionItem item = (OptionItem) v.getTag();
							onVotesUpAction(mOptionData.id, item.ID);
						}
					});
					votecontainer.addView(itemview);
				}
				optioncontainer.addView(tmp);
			}
			
	}
	 /**
	  * The chosen vote is kept in fields so that, after a detour through login, onActivityResult
	  * can send it with onVotesUp.
	  */
	 private String vote_id;
	 private String vote_oid;
	 private void onVotesUpAction(String id,String oid){
		vote_id=id;
		vote_oid=oid;
		// Without a login a dialog opens. Its positive button goes to login with
		// requestCode_ToVote; its negative button only closes the dialog.
		if (!mApp.isLogin()) {
			AlertDialog.Builder builder =new AlertDialog.Builder(this);
			builder.setMessage("请先登陆");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tologin(requestCode_ToVote);
				}
			});
		    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
			});
		    builder.create().show();
		}else {
			onVotesUp(vote_id, vote_oid);
		}
	}
	 
	private void tologin(int requestCode){
		Intent i =new Intent(this,LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i,requestCode);
	}
	/**
	 * Any dialog still showing is dismissed first, so at most one is tracked in progress. The last
	 * argument makes it cancelable, so the user can close it before the request ends.
	 */
	private void showProgress(){
		if (progress!= null && progress.isShowing()) {
			progress.dismiss();
		}
		progress = null;
		progress = ProgressDialog.show(this, null,getResources().getString(R.string.proress), true, true);	
	}

	private void dismissProgress(){
		if (progress!=null&&progress.isShowing()) {
			progress.dismiss();
		}
		progress = null;
	}
	 /**
	  * Posts the vote with the vote id, option id and news id. A successful reply carries the
	  * updated option list in data.value, which replaces the current items before the result view
	  * is drawn.
	  */
	 private void onVotesUp(String vid,String oid){
			String url = "https://cms.newsapp.example/cgi/app/mobile/mobilepush.php?action=set_vote_up";
			AQuery aq = new AQuery(this);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("oauth_token", mApp.getUserAuth());
			params.put("id", vid);
			params.put("oid", oid);
			params.put("newsid", id);
			showProgress();
			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					dismissProgress();
					if (json != null) {
						// StateCode starts at 0, so a response that fails before statecode is read
						// shows the message toast but no result view.
						int StateCode=0;
						String msg="";
						try {
							StateCode = json.getInt("statecode");
							msg = json.getString("message");
							if(StateCode==1){
								// Cleared first so the refreshed counts replace the old entries
								// instead of adding to them. voteNum and yes keep their default 0
								// when the server omits them.
								mOptionData.mOptionItemList.clear();
								JSONArray optionlist = json.getJSONObject("data").getJSONArray("value");
								for (int i = 0; i < optionlist.length(); i++) {
									try {
										JSONObject tmp = optionlist.getJSONObject(i);
										OptionItem info = new OptionItem();
										info.ID = tmp.getString("ID");
										info.title=tmp.getString("title");
										try {
											info.voteNum = tmp.getInt("voteNum");
										} catch (Exception e) {
											e.printStackTrace();
										}
										
										try {
											info.yes = tmp.getInt("yes");
										} catch (Exception e) {
											e.printStackTrace();
										}
										mOptionData.mOptionItemList.add(info);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
								}
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Toast.makeText(VotesActivity.this, msg, Toast.LENGTH_LONG).show();
						if (StateCode==1) {
							addVotesResultView();
						}
					}else{
						//ajax error, show error code
						Toast.makeText(VotesActivity.this, "Error:" + status.getCode(), Toast.LENGTH_LONG).show();
					}
				}
			});
			
	 }
	 /**
	  * The loop sums every option's votes. Only the list layout uses that total; the two-button
	  * layout sizes its bars by weight instead.
	  */
	 public void addVotesResultView(){	
		 	int totle=0;
		 	for (int i = 0; i < mOptionData.mOptionItemList.size(); i++) {
				OptionItem item = mOptionData.mOptionItemList.get(i);
				totle+=item.voteNum;
			}
		 	View tmp =null;
			if (type==2) {
				// The clickable option views are removed before the results are added, so both
				// never show together.
				optioncontainer.removeAllViews();
				tmp = LayoutInflater.from(this).inflate(R.layout.voteoption2result, null);
				Button post = (Button) tmp.findViewById(R.id.post);
				Button negative = (Button) tmp.findViewById(R.id.negative);
				TextView negativetext = (TextView) tmp.findViewById(R.id.negativetext);
				TextView posttext = (TextView) tmp.findViewById(R.id.posttext);
				
				TextView postnumtext = (TextView) tmp.findViewById(R.id.postnumtext);
				TextView negativenumtext = (TextView) tmp.findViewById(R.id.negativenumtext);
				
				LinearLayout postnum = (LinearLayout) tmp.findViewById(R.id.postnum);
				LinearLayout negativenum = (LinearLayout) tmp.findViewById(R.id.negativenum);
				for (int i = 0; i < mOptionData.mOptionItemList.size(); i++) {
					OptionItem item = mOptionData.mOptionItemList.get(i);
					if (item.yes==1) {
						posttext.setText(item.title);
						post.setTag(item);
						postnumtext.setText(""+item.voteNum+"票");
						// Each bar's layout weight equals its vote count. Its share of the
						// parent's leftover space therefore follows the counts of the bars that
						// share that parent.
						float weight= item.voteNum;
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,DensityUtil.dip2px(this, 5));
					    lp.weight = weight;
					    postnum.setBackgroundColor(Color.rgb(205, 102, 103));  
					    postnum.setLayoutParams(lp); 
					    
					}else {
						negativetext.setText(item.title);
						negative.setTag(item);
						negativenumtext.setText(""+item.voteNum+"票");
						float weight= item.voteNum;
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,DensityUtil.dip2px(this, 5));
					    lp.weight = weight;
					    negativenum.setBackgroundColor(Color.rgb(102, 154, 204));  
					    negativenum.setLayoutParams(lp); 
					}
				}
				optioncontainer.addView(tmp);
			}else {
				tmp = LayoutInflater.from(this).inflate(R.layout.voteoption1, null);
				TextView optiontitle = (TextView) tmp.findViewById(R.id.optiontitle);
				optiontitle.setText(mOptionData.title);
				LinearLayout votecontainer = (LinearLayout) tmp.findViewById(R.id.votecontainer);
				optioncontainer.removeAllViews();
				
				for (int i = 0; i < mOptionData.mOptionItemList.size(); i++) {
					OptionItem item = mOptionData.mOptionItemList.get(i);
					View  itemview = LayoutInflater.from(this).inflate(R.layout.votesrelustitem, null);
					itemview.setTag(item);
					
					TextView text = (TextView)  itemview.findViewById(R.id.text);
					text.setText(item.title);
					TextView votenumtext = (TextView)  itemview.findViewById(R.id.votenumtext);
					votenumtext.setText(""+item.voteNum+"票");
					LinearLayout votenum = (LinearLayout)  itemview.findViewById(R.id.votenum);
					// bar width is this option's share of all votes
					int  w= (int) (((float)item.voteNum/totle)*(screenWidth-DensityUtil.dip2px(this, 100)));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w,DensityUtil.dip2px(this, 5));
					votenum.setBackgroundColor(Color.rgb(205, 102, 103));  
				    votenum.setLayoutParams(lp); 
					
					votecontainer.addView(itemview);
				}
				optioncontainer.addView(tmp);
			}
		 
	 }
	 
	 /**
	  * Rows alternate between two background colors by even and odd index. Each field is set only
	  * when the server sent text for it.
	  */
	 public void addReplysView(){
		 	
			for (int i = 0; i < mReplyList.size(); i++) {
				ReplysItem info = mReplyList.get(i);
				View tmp = LayoutInflater.from(this).inflate(R.layout.replyitem, null);
				ImageView avatar = (ImageView) tmp.findViewById(R.id.avater);
				TextView author = (TextView) tmp.findViewById(R.id.author);
				TextView dateline = (TextView) tmp.findViewById(R.id.date);
				TextView content = (TextView) tmp.findViewById(R.id.content);
				LinearLayout mainview = (LinearLayout) tmp.findViewById(R.id.mainview);
				if (i%2==0) {
					mainview.setBackgroundColor(getResources().getColor(R.color.replyitem_bg_1));
				}else {
					mainview.setBackgroundColor(getResources().getColor(R.color.replyitem_bg_2));
				}
				if (!TextUtils.isEmpty(info.author)) {
					author.setText(info.author);
				}
				if (!TextUtils.isEmpty(info.dateline)) {
					// dateline is handed to TimeConvert.getStrTime with this pattern and shown as
					// the formatted result.
					dateline.setText(TimeConvert.getStrTime(info.dateline,"yyyy-MM-dd HH:mm:ss"));
				}
				if (!TextUtils.isEmpty(info.content)) {
					content.setText("\t\t\t\t"+info.content);
				}
				if (!TextUtils.isEmpty(info.avatar)) {
					// Picasso loads the avatar in the background and rounds it with
					// RoundTransformation before it is placed in the view.
					Picasso.with(this).load(info.avatar).transform(new RoundTransformation()).into(avatar);
				}
				tmp.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
					}
				});
				replyview.addView(tmp);
				// Dividers go between rows only, so n rows get n - 1 dividers.
				if (i!=mReplyList.size()-1) {
					replyview.addView(getDividerView());
				}
				
			}
		 
	 }
	 
	 /**
	  * Builds a full-width grey strip 1 dp high, used between reply and related rows.
	  */
	 private View getDividerView(){
		    LinearLayout divider =new LinearLayout(this); 
	        LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,DensityUtil.dip2px(this, 1));
			divider.setLayoutParams(lp);
			divider.setBackgroundColor(Color.rgb(222, 222, 222));
			return divider;
	 }
	 
	 /**
	  * Each row carries its Related entry as a tag. A tap opens NewsDetailActivity with that id
	  * and title, and with empty pic and Url extras.
	  */
	 public void addRelatedView(){
		 
			for (int i = 0; i < mRelatedList.size(); i++) {
				View tmp = LayoutInflater.from(this).inflate(R.layout.relateditem, null);
				TextView title = (TextView) tmp.findViewById(R.id.title);
				title.setText(mRelatedList.get(i).title);
				
				tmp.setTag(mRelatedList.get(i));
				tmp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Related i= (Related) v.getTag();
						Intent intent = new Intent(VotesActivity.this,NewsDetailActivity.class);
						intent.putExtra("ID", i.id);
						intent.putExtra("title", i.title);
						intent.putExtra("pic","");
						intent.putExtra("Url", "");
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				});
				relatedview.addView(tmp);
				
				if (i!=mRelatedList.size()-1) {
					relatedview.addView(getDividerView());
				}
			} 
		 
	} 
	 
	 /**
	  * The token is sent only when logged in, so the same request serves anonymous users.
	  */
	 private void getNewsListData() {
		String url = "https://cms.newsapp.example/cgi/app/mobile/mobilepush.php?action=get_news_vote";
		AQuery aq = new AQuery(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		if (mApp.isLogin()) {
			params.put("oauth_token", mApp.getUserAuth());
		}
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, final JSONObject json,
							AjaxStatus status) {
						if (json != null) {
							int StateCode=0;
							String msg="";
							try {
								StateCode = json.getInt("statecode");
							    msg = json.getString("message");
								if(StateCode==1){
									
									// StateCode is already 1 when these reads run. If a later
									// required field is missing, the outer catch stops parsing,
									// but setView still runs with whatever was filled.
									pic = json.getString("pic");
									title = json.getString("title");
									
									type  = json.getInt("type");
									// Content arrives Base64-encoded; the decoded bytes become a
									// String in the platform default charset.
									byte[] b = Base64.decode(json.getString("Content"), Base64.DEFAULT);
									content = new String(b);

									JSONArray reply = json.getJSONArray("reply");
									for (int i = 0; i < reply.length(); i++) {
										// Each reply is parsed in its own try, so an entry missing
										// a field is skipped and the rest are kept.
										try {
											JSONObject tmp = reply.getJSONObject(i);
											ReplysItem info = new ReplysItem();
											info.author = tmp.getString("author");
											info.dateline=tmp.getString("dateline");
											info.content = tmp.getString("content");
											info.avatar = tmp.getString("avatar");
											mReplyList.add(info);
										} catch (Exception e) {
											e.printStackTrace();
										}
										
									}
									
									JSONArray related = json.getJSONArray("related");
									for (int i = 0; i < related.length(); i++) {
										try {
											JSONObject tmp = related.getJSONObject(i);
											Related info = new Related();
											info.id = tmp.getString("ID");
											info.title=tmp.getString("title");
											mRelatedList.add(info);
										} catch (Exception e) {
											e.printStackTrace();
										}
										
									}
									
									// The option block has no try of its own: a missing option
									// object, title, ID or yitou ends all parsing here.
									JSONObject option = json.getJSONObject("option");
									mOptionData.title=option.getString("title");
									mOptionData.id = option.getString("ID");
									mOptionData.yitou=option.getInt("yitou");
									JSONArray optionlist = option.getJSONArray("value");
									for (int i = 0; i < optionlist.length(); i++) {
										try {
											JSONObject tmp = optionlist.getJSONObject(i);
											OptionItem info = new OptionItem();
											info.ID = tmp.getString("ID");
											info.title=tmp.getString("title");
											// Missing voteNum or yes fields leave those values at
											// 0 instead of dropping the option.
											try {
												info.voteNum = tmp.getInt("voteNum");
											} catch (Exception e) {
												e.printStackTrace();
											}
											
											try {
												info.yes = tmp.getInt("yes");
											} catch (Exception e) {
												e.printStackTrace();
											}
											mOptionData.mOptionItemList.add(info);
										} catch (Exception e) {
											e.printStackTrace();
										}
										
									}	
									
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// Any statecode other than 1 only shows the server message. Success
							// hides the loading logo and builds the page.
							if (StateCode!=1) {
								Toast.makeText(VotesActivity.this,
										msg, Toast.LENGTH_LONG)
										.show();
							} else {
								if (bglogoview!=null) {
									bglogoview.setVisibility(View.GONE);
								}
								setView();
							}
						} else {
							Toast.makeText(
									VotesActivity.this,
									"Error:" + status.getCode(), Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}




	/**
	 * One related-news entry from the related array, carried as a row tag to open its detail page.
	 */
	class Related {
		public String id;
		public String title;
	}
		


	/**
	 * One vote choice: ID is sent as oid when voting, voteNum sizes its result bar, and yes equal
	 * to 1 puts it on the positive side of the two-button layouts.
	 */
	class OptionItem {
		public String ID;
		public String title;
		public int voteNum;
		public int yes=0;

	}

	/**
	 * The vote itself: id is sent with each vote, title heads the list layouts, and yitou selects
	 * results or choices in setView.
	 */
	class OptionData {
		public String id;
		public String title;
		public int yitou;
		ArrayList<OptionItem> mOptionItemList = new ArrayList<OptionItem>();
		
	}
	
		
	    @Override
		protected void onActivityResult(int requestCode,
				int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Each request code resumes its own action only on RESULT_OK; a cancelled login or any
			// other code does nothing.
			if (requestCode==requestCode_ToVote&&resultCode==Activity.RESULT_OK) {
				onVotesUp(vote_id, vote_oid);
			}
			if (requestCode==requestCode_ToReplys&&resultCode==Activity.RESULT_OK) {
				 showReplyView();
			}
			if (requestCode==requestCode_ToCollect&&resultCode==Activity.RESULT_OK) {
				onCollectAction();
			 } 
		}

	@Override
	public void onCancel(Platform platform, int action) {
		// The three share callbacks build a toast text from the platform name and post it with
		// what set to 0, 1 or -1 for cancel, success or failure.
		Message msg = new Message();
		msg.obj="取消"+Content.getPlatformChineseName(platform.getName())+"分享！";
		msg.what = 0;
		shareHandler.sendMessage(msg); 
	}

	@Override
	public void onComplete(Platform platform, int action,HashMap<String, Object> res) {
		Message msg = new Message();
		msg.obj= Content.getPlatformChineseName(platform.getName())+"分享成功！";
		msg.what = 1;
		shareHandler.sendMessage(msg);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		Message msg = new Message();
		msg.obj=Content.getPlatformChineseName(platform.getName())+"分享失败："+throwable.getMessage();
		msg.what = -1;
		shareHandler.sendMessage(msg);
		throwable.printStackTrace();
	}
	
	/**
	 * The Handler is created while the activity is constructed, so it is bound to the main
	 * thread's looper, and handleMessage runs there. The three cases fall through to one body; any
	 * other what value shows an empty toast.
	 */
	private Handler shareHandler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 String text="";
			 switch (msg.what) {
			    case 1: //成功
			    case 0: //取消
			    case -1: //失败
			    	text=(String)msg.obj;
			}
			Toast.makeText(VotesActivity.this, text, Toast.LENGTH_SHORT).show();
			}
	 };
	 
}

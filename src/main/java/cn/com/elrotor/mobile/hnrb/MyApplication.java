/*
 * Holds process-wide state: the login session (flag, user name, auth token, agent string) and the
 * subscribed column and newspaper lists that screens read and edit. onCreate restores the session
 * from shared preferences, and saveIsLogin and exitLogin write it back. onCreate loads the columns
 * from the database, or falls back to a built-in default set and stores it. Newspapers start from
 * a built-in list and stay in memory only. Adding or removing a column sets lanmuIsChange so other
 * code can see that the list was edited.
 */
package cn.com.elrotor.mobile.hnrb;

import android.content.Context;
import android.text.TextUtils;

import cn.com.elrotor.mobile.hnrb.unit.Content;
import cn.com.elrotor.mobile.hnrb.unit.CustomSharedPreferences;
import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;
import cn.com.elrotor.mobile.hnrb.unit.NewsPaperInfo;
import cn.com.elrotor.mobile.hnrb.unit.User;
import cn.com.elrotor.mobile.hnrb.unit.Utils;

import com.activeandroid.ActiveAndroid;
import com.baidu.frontia.FrontiaApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyApplication extends FrontiaApplication {
	/**
	 * Cached user, null until onCreate restores a logged-in session, a getter builds it, or
	 * exitLogin clears it.
	 */
	private User user = null;
	private boolean islogin;
	private String username, userauth,useragent;
	public ArrayList<NewsColumnInfo> lanmu; // 用于记录栏目
	public ArrayList<NewsPaperInfo> baokan; // 用于记录报刊
	public boolean lanmuIsChange = false;

	/**
	 * Only the first call with no cached user looks the name up. It falls back to an empty User
	 * when no record matches; after that the cached object is returned and the argument is not
	 * read.
	 */
	public User getUser(String username) {
		if (user == null) {
			user = User.getUser(username);
			if (user == null) {
				user = new User();
			}
		}
		return user;
	}

	/**
	 * Same lazy lookup as getUser, but keyed by the stored session name, which is null after
	 * exitLogin.
	 */
	public User getLoginUser() {
		if (user == null) {
			user = User.getUser(this.username);
			if (user == null) {
				user = new User();
			}
		}
		return user;
	}

	/**
	 * 用于存储默认的栏目
	 */
	private ArrayList<NewsColumnInfo> defaultLanMu;

	/**
	 * 湖南日报默认的报纸
	 */
	public ArrayList<NewsPaperInfo> defaultBaokan = new ArrayList<NewsPaperInfo>() {
		{
			// Each entry pairs a paper id with a logo drawable and a display title.
			add(new NewsPaperInfo(2144, null, R.drawable.logo_hnrb, "湖南日报"));
			add(new NewsPaperInfo(2145, null, R.drawable.logo_wcb, "文萃报"));
			add(new NewsPaperInfo(2146, null, R.drawable.logo_sxdsb, "三湘都市报"));
			add(new NewsPaperInfo(2147, null, R.drawable.logo_dzwsb, "大众卫生报"));
			add(new NewsPaperInfo(2148, null, R.drawable.logo_kjxb, "科教新报"));
			add(new NewsPaperInfo(2149, null, R.drawable.logo_hszz, "华声杂志"));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialises ActiveAndroid here; the column save calls in this class go through it.
		ActiveAndroid.initialize(this);
		// 默认的栏目

		defaultLanMu = new ArrayList<NewsColumnInfo>();
		// Only the first default column uses the ad-carrying type and the extra ad class id
		// argument.
		defaultLanMu.add(new NewsColumnInfo(0, "头条", 2080, NewsColumnInfo.typeContainAd, 2198));
		defaultLanMu.add(new NewsColumnInfo(1, "经济", 2347, NewsColumnInfo.typeNormal));
		defaultLanMu.add(new NewsColumnInfo(2, "深度", 2086, NewsColumnInfo.typeNormal));
		defaultLanMu.add(new NewsColumnInfo(3, "观点", 2090, NewsColumnInfo.typeNormal));
		defaultLanMu.add(new NewsColumnInfo(4, "舆情", 2088, NewsColumnInfo.typeNormal));
		defaultLanMu.add(new NewsColumnInfo(5, "视觉", 2081, NewsColumnInfo.typeNormal));
		defaultLanMu.add(new NewsColumnInfo(6, "湘江", 2082, NewsColumnInfo.typeNormal));
		defaultLanMu.add(new NewsColumnInfo(7, "湖南印象", 2089, NewsColumnInfo.typeNormal));

		// A missing preference counts as logged out.
		islogin = CustomSharedPreferences.getSharedPreferencesBooleanValueFromDefValue(getApplicationContext(), Content.LOGIN_PREFERENCES, Content.KEY_ISLOGIN, false);
		if(islogin==true){
			username = CustomSharedPreferences.getSharedPreferencesValue(getApplicationContext(), Content.LOGIN_PREFERENCES, Content.KEY_LOGIN_USERNAME);
			userauth = CustomSharedPreferences.getSharedPreferencesValue(getApplicationContext(), Content.LOGIN_PREFERENCES, Content.KEY_LOGIN_USERAUTH);
			useragent = CustomSharedPreferences.getSharedPreferencesValue(getApplicationContext(), Content.LOGIN_PREFERENCES, Content.KEY_LOGIN_USERAGENT);
			// May leave user null when no record exists; getLoginUser then supplies an empty User.
			user  = User.getUser(username);
		}
		
		// A stored, non-empty list wins. Otherwise the defaults are saved so the next launch reads
		// them from the database.
		lanmu = (ArrayList<NewsColumnInfo>) NewsColumnInfo.getAll(this);
		if (lanmu == null || lanmu.size() == 0) {
			// lanmu and defaultLanMu become the same list object, so later add and remove calls
			// change both.
			lanmu = defaultLanMu;
			NewsColumnInfo.savelist(lanmu);

		}

		// Also an alias of the default list; newspaper edits are not persisted.
		baokan = defaultBaokan;

		// Re-sends the push binding when the device is bound but not yet registered. It needs both
		// ids non-empty.
		if (Utils.hasBind(this) && !Utils.hasPush(this)) {
			String uid = Utils.getBindUserId(this);
			String cid = Utils.getBindChannelId(this);
			if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(cid)) {
				MyPushMessageReceiver.setPushData(this, uid, cid);
			}
		}

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		ActiveAndroid.dispose();
	}

	public boolean isLogin() {
		return islogin;
	}

	/**
	 * Updates the in-memory session and all four preference keys.
	 */
	public void saveIsLogin(String username,String userauth,String user_agent) {
		this.username = username;
		this.userauth = userauth;
		this.useragent = user_agent;
		islogin = true;
		CustomSharedPreferences.saveSharedPreferences(getApplicationContext(), Content.LOGIN_PREFERENCES, Content.KEY_ISLOGIN, true);
		CustomSharedPreferences.saveSharedPreferences(getApplicationContext(), Content.LOGIN_PREFERENCES, Content.KEY_LOGIN_USERNAME,username);
		CustomSharedPreferences.saveSharedPreferences(getApplicationContext(), Content.LOGIN_PREFERENCES, Content.KEY_LOGIN_USERAUTH,userauth);
		CustomSharedPreferences.saveSharedPreferences(getApplicationContext(), Content.LOGIN_PREFERENCES, Content.KEY_LOGIN_USERAGENT,user_agent);
	}

	/**
	 * Only the login flag is rewritten in preferences. The next onCreate therefore skips restoring
	 * the stored name and token, and useragent keeps its value in memory.
	 */
	public void exitLogin() {
		username = null;
		userauth = null;
		user = null;
		islogin = false;
		CustomSharedPreferences.saveSharedPreferences(getApplicationContext(), Content.LOGIN_PREFERENCES, Content.KEY_ISLOGIN, false);
	}
	public String getUserName(){
		return username;
	}
	public String getUserAuth(){
		return userauth;
	}
	public String getUserAgent(){
		return useragent;
	}

	
	// 定义用于按照 orders 排序的比较方法

	static class sortNewsColumn implements Comparator<NewsColumnInfo> {
		@Override
		public int compare(NewsColumnInfo o1, NewsColumnInfo o2) {
			// Ascending by orders, e.g. orders 2 and 5 give -3, so the first sorts earlier.
			return o1.orders - o2.orders;
		}
	}

	public static void sortLanMu(ArrayList<NewsColumnInfo> l) {
		if (l != null && l.size() > 0) {
			Collections.sort(l, new sortNewsColumn());
		}
	}

	/**
	 * Dedupes by classid. A new column is added to the list, and a fresh record with copied fields
	 * is saved to the database.
	 */
	public void addLanMu(Context context, NewsColumnInfo info) {
		if (lanmu != null) {
			boolean contain = false;
			for (int i = 0; i < lanmu.size(); i++) {
				if (info.classid == lanmu.get(i).classid) {
					contain = true;
					break;
				}
			}
			if (!contain) {
				lanmu.add(info);
				lanmuIsChange = true;
				// 如果不包含 则存入数据库
				NewsColumnInfo save = new NewsColumnInfo();
				save.adclassid = info.adclassid;
				save.classid = info.classid;
				save.title = info.title;
				save.type = info.type;
				save.orders = info.orders;
				save.save();
			}
		}
	}

	/**
	 * Dedupes by ID and changes only the in-memory list.
	 */
	public void addBaoKan(NewsPaperInfo info) {
		if (baokan != null) {
			boolean contain = false;
			for (int i = 0; i < baokan.size(); i++) {
				if (info.ID == baokan.get(i).ID) {
					contain = true;
					break;
				}
			}
			if (!contain) {
				baokan.add(info);
			}
		}

	}

	/**
	 * Removes the first column with the same classid and deletes its database row; lanmuIsChange
	 * is set only when a match is found.
	 */
	public void delLanMu(Context context, NewsColumnInfo info) {

		if (lanmu != null) {

			for (int i = 0; i < lanmu.size(); i++) {
				if (info.classid == lanmu.get(i).classid) {
					lanmu.remove(i);
					lanmuIsChange = true;

					// 删除相应的栏目
					NewsColumnInfo.deleteItem(info.classid);
					break;
				}
			}
		}
	}

	public void delBaoKan(NewsPaperInfo info) {

		if (baokan != null) {

			for (int i = 0; i < baokan.size(); i++) {
				if (info.ID == baokan.get(i).ID) {
					baokan.remove(i);
					break;
				}
			}
		}

	}

	public boolean isDefaultLanMu(int classis) {
		return false;
	}

	public boolean isDefaultBaoKan(int ID) {
		return false;
	}

	/**
	 * Linear scan of the current subscribed columns by classid.
	 */
	public boolean isSubLanMu(int classis) {
		for (int i = 0; i < lanmu.size(); i++) {
			if (lanmu.get(i).classid == classis) {
				return true;
			}
		}
		return false;
	}

	public boolean isSubBaoKan(int ID) {
		for (int i = 0; i < baokan.size(); i++) {
			if (baokan.get(i).ID == ID) {
				return true;
			}
		}
		return false;
	}

}

/*
 * Holds app-wide constants, such as preference file and key names, plus two helpers: one builds
 * the app's folder path on external storage and one maps a ShareSDK platform name to its Chinese
 * label.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import android.os.Environment;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class Content {
	public static final boolean DEBUG = false;

	public static final String LogoName = "ic_launcher.png";

	public static final String LOGIN_PREFERENCES = "LOGIN_PREFERENCES";

	public static final String KEY_ISLOGIN = "KEY_ISLOGIN";
	public static final String KEY_LOGIN_USERNAME = "KEY_LOGIN_USERNAME";
	public static final String KEY_LOGIN_USERAUTH = "KEY_LOGIN_USERAUTH";
	public static final String KEY_LOGIN_USERAGENT = "KEY_LOGIN_USERAGENT";

	public static final String PREFERENCES_READ_HELP = "PREFERENCES_READ_HELP";
	public static final String KEY_READ_HELP = "KEY_READ_HELP";

	public static String getLocalFolder() {

		// The result is the external storage root plus "/hnrb", so a root of /sdcard gives
		// /sdcard/hnrb.
		String sLocalFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/hnrb";
		return sLocalFolder;
	}

	public static String getPlatformChineseName(String name) {

		// A name matching none of the four platforms returns this initial value, and a null name
		// throws at the first equals call.
		String cName = "";

		if (name.equals(Wechat.NAME))
			cName = "微信";

		if (name.equals(WechatMoments.NAME))
			cName = "微信朋友圈";

		if (name.equals(WechatFavorite.NAME))
			cName = "微信收藏";

		if (name.equals(SinaWeibo.NAME))
			cName = "新浪微博";

		return cName;
	}
}

package cn.com.elrotor.mobile.hnrb.unit;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 推送绑定信息（SharedPreferences）与 manifest 中的 meta-data
 */
public class Utils {
	private static final String PUSH_PREFERENCES = "PUSH_PREFERENCES";

	public static boolean hasBind(Context context) {
		return CustomSharedPreferences.getSharedPreferencesBooleanValueFromDefValue(context, PUSH_PREFERENCES,
				"KEY_BIND", false);
	}

	public static void setBind(Context context, String userId, String channelId) {
		CustomSharedPreferences.saveSharedPreferences(context, PUSH_PREFERENCES, "KEY_USERID", userId);
		CustomSharedPreferences.saveSharedPreferences(context, PUSH_PREFERENCES, "KEY_CHANNELID", channelId);
		CustomSharedPreferences.saveSharedPreferences(context, PUSH_PREFERENCES, "KEY_BIND", true);
	}

	public static String getBindUserId(Context context) {
		return CustomSharedPreferences.getSharedPreferencesValue(context, PUSH_PREFERENCES, "KEY_USERID");
	}

	public static String getBindChannelId(Context context) {
		return CustomSharedPreferences.getSharedPreferencesValue(context, PUSH_PREFERENCES, "KEY_CHANNELID");
	}

	/** 绑定信息是否已交给服务器 */
	public static boolean hasPush(Context context) {
		return CustomSharedPreferences.getSharedPreferencesBooleanValueFromDefValue(context, PUSH_PREFERENCES,
				"KEY_PUSH", false);
	}

	public static void setPush(Context context, boolean push) {
		CustomSharedPreferences.saveSharedPreferences(context, PUSH_PREFERENCES, "KEY_PUSH", push);
	}

	public static String getMetaValue(Context context, String metaKey) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			return metaData == null ? null : metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}

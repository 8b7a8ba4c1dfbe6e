/*
 * Holds a mutable current version string and fixed product name and platform tags as static
 * fields.
 */
package cn.com.elrotor.mobile.hnrb.versionupdate;

public class Preferences {
	// 当前版本
	public static String VERSION = "1.0.0";
	// 产品名称
	public static final String PRODUCT_NAME = "hnrb-android-phone";
	//应用通道标识
	public static final String PLATFORM = "aphone";
}

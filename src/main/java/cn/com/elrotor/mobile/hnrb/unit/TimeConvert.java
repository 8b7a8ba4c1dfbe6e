/*
 * Formats Unix timestamps given in seconds as text using a SimpleDateFormat pattern, returning an
 * empty string when parsing or formatting fails.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeConvert {
	// 根据格式，返回string
	public static String getStrTime(String cc_time, String pattern) {
		String re_StrTime = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);

			Long lcc_time = Long.valueOf(cc_time);
			// Seconds are scaled to milliseconds, so "1" becomes 1000 ms, one second past the
			// epoch.
			re_StrTime = sdf.format(new Date(lcc_time * 1000L));

		} catch (Exception e) {

		}
		return re_StrTime;
	}

	// 根据格式，返回string
	public static String getStrTime(long cc_time, String pattern) {
		String re_StrTime = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);

			re_StrTime = sdf.format(new Date(1000L * cc_time));

		} catch (Exception e) {

		}
		return re_StrTime;
	}

}

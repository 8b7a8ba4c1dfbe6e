// Stand-in for Baidu push's PushManager (Baidu push SDK, not served): startWork binds at once and
// delivers the bind with generated user and channel ids to the app's push receiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.Random;

public class PushManager {
	private static final Random random = new Random();

	/**
	 * loginType is ignored here; Baidu's SDK reads it to tell how apiKey is meant.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent bind = new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE);
		bind.setPackage(context.getPackageName());
		bind.putExtra("method", "method_bind");
		bind.putExtra("error_msg", 0);
		bind.putExtra("app_id", apiKey);
		bind.putExtra("user_id", String.valueOf(Math.abs(random.nextLong())));
		bind.putExtra("channel_id", String.valueOf(Math.abs(random.nextLong())));
		bind.putExtra("request_id", String.valueOf(System.currentTimeMillis()));
		context.sendBroadcast(bind);
	}
}

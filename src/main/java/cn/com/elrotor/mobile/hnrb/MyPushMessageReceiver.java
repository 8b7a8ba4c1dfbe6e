package cn.com.elrotor.mobile.hnrb;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.com.elrotor.mobile.hnrb.unit.Utils;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 百度云推送的接收者：绑定后保存 userId/channelId 并交给服务器；点击通知打开相应新闻
 */
public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		if (errorCode == 0) {
			Utils.setBind(context, userId, channelId);
			if (!Utils.hasPush(context)) {
				setPushData(context, userId, channelId);
			}
		}
	}

	@Override
	public void onNotificationClicked(Context context, String title, String description,
			String customContentString) {
		if (TextUtils.isEmpty(customContentString)) {
			return;
		}
		try {
			JSONObject custom = new JSONObject(customContentString);
			Intent intent = new Intent(context, MainTabHostActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("action", "push");
			intent.putExtra("type", custom.getInt("type"));
			intent.putExtra("ID", custom.getString("ID"));
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 把推送的 userId/channelId 交给服务器，成功后记下，不再重复发送 */
	public static void setPushData(final Context ctx, String uid, String cid) {
		String url = "http://cms.portal.example/cgi/app/mobile/mobilepush.php?action=set_push_data";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", uid);
		params.put("channelId", cid);
		params.put("type", 0);
		new AQuery(ctx).ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null && json.optInt("statecode") == 1) {
					Utils.setPush(ctx, true);
				}
			}
		});
	}
}

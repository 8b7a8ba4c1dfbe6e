// Stand-in for ShareSDK's OnekeyShare (not served): show() lets the user pick a platform, shows what
// will be shared with 分享 and 取消, hands the customize callback the share params and reports the
// outcome to the listener. Nothing leaves the device.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class OnekeyShare {
	private static final Platform[] PLATFORMS = { new Wechat(), new WechatMoments(), new WechatFavorite(),
			new SinaWeibo() };
	private final HashMap<String, Object> params = new HashMap<String, Object>();
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setNotification(int icon, String title) {
		params.put("notificationIcon", icon);
		params.put("notificationTitle", title);
	}

	public void setAddress(String address) {
		params.put("address", address);
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setImagePath(String imagePath) {
		params.put("imagePath", imagePath);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void show(final Context context) {
		String[] names = new String[PLATFORMS.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = PLATFORMS[i].getName();
		}
		new AlertDialog.Builder(context).setTitle((String) params.get("site"))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						edit(context, PLATFORMS[which]);
					}
				}).show();
	}

	/** The platform's page: what will be shared, with 分享 and 取消. */
	private void edit(Context context, final Platform platform) {
		final Platform.ShareParams shareParams = new Platform.ShareParams(new HashMap<String, Object>(params));
		if (customizeCallback != null) {
			customizeCallback.onShare(platform, shareParams);
		}
		new AlertDialog.Builder(context).setTitle(platform.getName()).setMessage(shareParams.getText())
				.setPositiveButton("分享", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 分享 only reports onComplete with an empty map, and onError is never
						// called here, whereas the real OnekeyShare sends the content to the
						// chosen platform and reports its answer.
						if (callback != null) {
							callback.onComplete(platform, 9, new HashMap<String, Object>());
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onCancel(platform, 9);
						}
					}
				}).show();
	}
}

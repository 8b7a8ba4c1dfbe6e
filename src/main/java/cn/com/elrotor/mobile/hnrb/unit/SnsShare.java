/*
 * Opens ShareSDK's one-key share panel, filling title, text, link, image and comment from the
 * arguments. An empty image URL falls back to the logo file in the app's local folder.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import cn.com.elrotor.mobile.hnrb.R;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

public class SnsShare {
	public static void share(final Context context,
			PlatformActionListener partener, String Title, String Text,
			String Url, String imageUrl) {
		OnekeyShare oks = new OnekeyShare();
		// Here the context is cast to Activity, so passing a context that is not an Activity
		// throws ClassCastException.
		oks.setNotification(R.drawable.ic_launcher,
				((Activity) context).getString(R.string.app_name));
		oks.setAddress("");
		oks.setTitle(Title);
		oks.setTitleUrl(Url);

		if (!TextUtils.isEmpty(Text))
			oks.setText(Text + Url);

		if (!TextUtils.isEmpty(imageUrl)) {
			oks.setImageUrl(imageUrl);
		} else {
			oks.setImagePath(Content.getLocalFolder() + "/" + Content.LogoName);
		}

		if (!TextUtils.isEmpty(Url))
			oks.setUrl(Url);

		if (TextUtils.isEmpty(Text))
			oks.setComment("分享一张精彩好图");
		else
			oks.setComment(Text);

		oks.setSite(context.getString(R.string.app_name));
		oks.setSiteUrl(Url);

		oks.setCallback(partener);

		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
		oks.show(context);
	}
	
}

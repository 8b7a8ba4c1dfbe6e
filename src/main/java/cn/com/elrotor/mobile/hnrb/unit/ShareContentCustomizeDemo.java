/*
 * ShareSDK customize callback whose onShare leaves every platform's share parameters exactly as
 * they were passed in.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

public class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
	}

}

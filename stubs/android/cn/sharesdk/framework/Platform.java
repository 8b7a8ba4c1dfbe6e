// Stand-in for ShareSDK's Platform (not served): a share target known by its name.
package cn.sharesdk.framework;

public abstract class Platform {
	public abstract String getName();

	public static class ShareParams {
		public String title;
		public String text;
		public String url;
		public String imageUrl;
	}
}

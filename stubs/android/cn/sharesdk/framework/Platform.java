// Stand-in for ShareSDK's Platform (not served): a share target known by its name.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
	public abstract String getName();

	/** What is shared, by field name (title, text, url, imageUrl …). */
	public static class ShareParams {
		private final HashMap<String, Object> params;

		public ShareParams(HashMap<String, Object> params) {
			this.params = params;
		}

		public String getText() {
			return (String) params.get("text");
		}
	}
}

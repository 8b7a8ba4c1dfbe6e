/*
 * Forwards image taps from WebView JavaScript to Java: onclick parses the index and passes it to
 * the registered callback.
 */
package cn.com.elrotor.mobile.hnrb.unit;

import android.webkit.JavascriptInterface;

public class JsObject_Image {
	OnClickImageCallback mCallback;
	
	public interface OnClickImageCallback	{
		void callback(int index);
	}
	
	@JavascriptInterface
	public void onclick(String index)
	{
		try {
			// Non-numeric input throws here and is only logged.
			int i = Integer.valueOf(index);
			if(mCallback != null){
				mCallback.callback(i);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setOnClickImageCallback(OnClickImageCallback c){
		mCallback = c;
	}
}

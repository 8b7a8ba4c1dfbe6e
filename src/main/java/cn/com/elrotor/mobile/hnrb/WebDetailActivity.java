package cn.com.elrotor.mobile.hnrb;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页：标题为 title（缺省为应用名），加载 url
 */
public class WebDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		String title = getIntent().getStringExtra("title");
		titletv.setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}

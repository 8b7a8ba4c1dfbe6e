package cn.com.elrotor.mobile.hnrb.unit;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * TabHost 的空内容：真正的内容由 Fragment 显示
 */
public class DummyTabContent implements TabHost.TabContentFactory {
	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(mContext);
	}
}

package cn.com.elrotor.mobile.hnrb;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

/**
 * 带标题栏的Activity基类：标题文字 titletv，左边按钮返回
 */
public class BaseActivity extends SherlockActivity {
	protected TextView titletv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titletv = initTitle(this, getSupportActionBar());
	}

	/** 标题栏：custom_titler，左边按钮关闭页面；返回标题的TextView */
	static TextView initTitle(final Activity activity, ActionBar actionBar) {
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		View customNav = LayoutInflater.from(activity).inflate(R.layout.custom_titler, null);
		TextView titletv = (TextView) customNav.findViewById(R.id.titlername);
		Button left = (Button) customNav.findViewById(R.id.left);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(customNav, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		return titletv;
	}
}

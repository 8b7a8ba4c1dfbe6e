package cn.com.elrotor.mobile.hnrb;

import android.os.Bundle;
import android.view.View;

/**
 * 使用帮助：一张帮助图，点击或返回关闭
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		titletv.setText(R.string.help_title);
		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

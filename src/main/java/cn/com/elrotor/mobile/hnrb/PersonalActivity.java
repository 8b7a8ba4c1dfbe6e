package cn.com.elrotor.mobile.hnrb;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.elrotor.mobile.hnrb.unit.User;
import cn.com.elrotor.mobile.hnrb.widget.RoundTransformation;

import com.squareup.picasso.Picasso;

/**
 * 个人中心：用户信息、我的收藏、退出登录
 */
public class PersonalActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		titletv.setText(R.string.personal_title);
		final MyApplication mApp = (MyApplication) getApplication();
		User user = mApp.getLoginUser();
		((TextView) findViewById(R.id.username)).setText(user.username);
		((TextView) findViewById(R.id.mobile)).setText(user.mobile);
		if (!TextUtils.isEmpty(user.photo)) {
			Picasso.with(this).load(user.photo).transform(new RoundTransformation())
					.into((ImageView) findViewById(R.id.photo));
		}
		LinearLayout collects = (LinearLayout) findViewById(R.id.collects);
		collects.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PersonalActivity.this, MyCollectsListActivity.class));
			}
		});
		Button exit = (Button) findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mApp.exitLogin();
				finish();
			}
		});
	}
}

package cn.com.elrotor.mobile.hnrb;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * 某一报刊的最新一期，按版面列出
 */
public class NewsPaperListActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		BaseActivity.initTitle(this, getSupportActionBar()).setText(title);
		if (savedInstanceState == null) {
			HnrbNewsPaperFragment fragment = new HnrbNewsPaperFragment();
			Bundle args = new Bundle();
			args.putInt("ID", getIntent().getIntExtra("ID", 2144));
			args.putString("title", title);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}

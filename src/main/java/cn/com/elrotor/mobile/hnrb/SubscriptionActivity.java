package cn.com.elrotor.mobile.hnrb;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.viewpagerindicator.TabPageIndicator;

/**
 * 订阅：栏目与报刊两页
 */
public class SubscriptionActivity extends SherlockFragmentActivity {
	public boolean change = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homefragment);
		BaseActivity.initTitle(this, getSupportActionBar()).setText(R.string.sub_title);
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new SubPagerAdapter(getSupportFragmentManager()));
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
	}

	class SubPagerAdapter extends FragmentPagerAdapter {
		SubPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? new SubLanMuFragment() : new SubBaoKanFragment();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(position == 0 ? R.string.sub_lanmu : R.string.sub_baokan);
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}

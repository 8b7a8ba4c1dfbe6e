/*
 * Shows a swipeable tab list of news columns for one city, chosen by the launching Intent.
 * onCreate reads the "ID" and "tite" extras, looks the ID up in szMaps to pick one of fourteen
 * two-column arrays, then builds a custom action-bar title and a ViewPager fed by
 * TabPageIndicatorAdapter, which creates one ItemFragment per column. columnInfo is the shared
 * state: it is set once in onCreate and read by the adapter, so it must be assigned before
 * initView installs the adapter. MobclickAgent analytics tracking follows onResume and onPause.
 */
package cn.com.elrotor.mobile.hnrb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.HashMap;

public class HngcListActivity extends SherlockFragmentActivity {

	private String ID;
	private String title;
	/**
	 * Each city array holds two columns, and array order fixes tab order; the integer is the
	 * classid handed to ItemFragment.
	 */
	private NewsColumnInfo[] cscolumnInfo = {
			new NewsColumnInfo("时政", 2115, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2129, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] zzcolumnInfo = {
			new NewsColumnInfo("时政", 2116, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2130, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] xtcolumnInfo = {
			new NewsColumnInfo("时政", 2117, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2131, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] hycolumnInfo = {
			new NewsColumnInfo("时政", 2118, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2133, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] sycolumnInfo = {
			new NewsColumnInfo("时政", 2119, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2134, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] yycolumnInfo = {
			new NewsColumnInfo("时政", 2120, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2135, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] cdcolumnInfo = {
			new NewsColumnInfo("时政", 2121, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2136, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] yiycolumnInfo = {
			new NewsColumnInfo("时政", 2122, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2137, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] ldcolumnInfo = {
			new NewsColumnInfo("时政", 2123, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2138, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] czcolumnInfo = {
			new NewsColumnInfo("时政", 2124, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2139, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] yongzcolumnInfo = {
			new NewsColumnInfo("时政", 2125, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2140, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] hhcolumnInfo = {
			new NewsColumnInfo("时政", 2126, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2141, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] jscolumnInfo = {
			new NewsColumnInfo("时政", 2127, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2142, NewsColumnInfo.typeNormal) };
	private NewsColumnInfo[] zjjcolumnInfo = {
			new NewsColumnInfo("时政", 2128, NewsColumnInfo.typeNormal),
			new NewsColumnInfo("社会", 2143, NewsColumnInfo.typeNormal) };

	/**
	 * Selected city's columns, taken from szMaps in onCreate; it stays null when the ID is missing
	 * or is not one of the keys 2101 to 2114.
	 */
	private NewsColumnInfo[] columnInfo;

	public ViewPager viewPager;

	/**
	 * The anonymous HashMap subclass fills itself in an instance initializer, which works only
	 * because field initializers run in textual order, so the arrays above already exist when put
	 * runs; moving this field above them would store nulls.
	 */
	private HashMap<String, NewsColumnInfo[]> szMaps = new HashMap<String, NewsColumnInfo[]>() {
		{
			put("2101", cscolumnInfo);
			put("2102", zzcolumnInfo);
			put("2103", xtcolumnInfo);
			put("2104", hycolumnInfo);
			put("2105", sycolumnInfo);
			put("2106", yycolumnInfo);
			put("2107", cdcolumnInfo);
			put("2108", yiycolumnInfo);
			put("2109", ldcolumnInfo);
			put("2110", czcolumnInfo);
			put("2111", yongzcolumnInfo);
			put("2112", hhcolumnInfo);
			put("2113", jscolumnInfo);
			put("2114", zjjcolumnInfo);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homefragment);
		// 获取具体某个城市列表的ID
		Intent intent = this.getIntent();
		ID = intent.getStringExtra("ID");
		// initTitle reads title, so it must be set before initTitle runs.
		title = getIntent().getStringExtra("tite");
		columnInfo = szMaps.get(ID);
		initTitle();
		initView();
	}

	private void initTitle() {
		ActionBar actionBar = getSupportActionBar();
		// Hides the default icon and title so only the custom view below is visible.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		View customNav = LayoutInflater.from(this).inflate(
				R.layout.custom_titler, null);
		TextView titletv = (TextView) customNav.findViewById(R.id.titlername);
		titletv.setText(title);
		Button left = (Button) customNav.findViewById(R.id.left);
		Button right = (Button) customNav.findViewById(R.id.right);
		// The left button closes this screen and returns to the caller.
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// MATCH_PARENT with centre gravity lets the custom title span the whole action bar with
		// its text centred.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		actionBar.setCustomView(customNav, lp);
		// Without this flag the custom view set above is not drawn.
		actionBar.setDisplayShowCustomEnabled(true);
	}

	private void initView() {
		FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(
				getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		// Binding the indicator makes it build one tab per adapter page, titled by getPageTitle.
		indicator.setViewPager(viewPager);

		// The listener goes on the indicator, not the pager, because setViewPager makes the
		// indicator the pager's own listener and it forwards page events to this one.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int item) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	class TabPageIndicatorAdapter extends FragmentPagerAdapter {

		public TabPageIndicatorAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
			// so the arguments set here stay fixed for that page.
			Fragment fragment = new ItemFragment();
			Bundle args = new Bundle();
			args.putString("arg", columnInfo[position].title);
			args.putInt("type", columnInfo[position].type);
			args.putInt("classid", columnInfo[position].classid);
			// adclassid is only added for ad-bearing columns; every array in this class uses
			// typeNormal, so here it is never added.
			if (columnInfo[position].type == NewsColumnInfo.typeContainAd) {
				args.putInt("adclassid", columnInfo[position].adclassid);
			}
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index in range: with two columns, position 3 gives index 1.
			return columnInfo[position % columnInfo.length].title;
		}

		@Override
		public int getCount() {
			return columnInfo.length;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}

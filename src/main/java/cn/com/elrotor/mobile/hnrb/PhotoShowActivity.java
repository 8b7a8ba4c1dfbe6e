package cn.com.elrotor.mobile.hnrb;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * 文章中的图片浏览：从第 index 张开始，显示 n/总数
 */
public class PhotoShowActivity extends Activity {
	private ArrayList<String> photoList;
	private TextView indexTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoshow);
		photoList = getIntent().getStringArrayListExtra("photolist");
		if (photoList == null) {
			photoList = new ArrayList<String>();
		}
		int index = getIntent().getIntExtra("index", 0);
		indexTv = (TextView) findViewById(R.id.index);
		ViewPager viewPager = (HackyViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new PhotoPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		viewPager.setCurrentItem(index);
		showIndex(index);
	}

	private void showIndex(int position) {
		indexTv.setText((position + 1) + "/" + photoList.size());
	}

	class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			new AQuery(PhotoShowActivity.this).id(photoView).image(photoList.get(position), true, true, 0,
					R.drawable.image_loading_big);
			container.addView(photoView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}

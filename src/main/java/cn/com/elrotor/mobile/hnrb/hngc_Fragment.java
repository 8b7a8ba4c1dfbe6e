/*
 * Shows a scalable map image with one button per entry of szbuttons, each placed by coordinates
 * given in a 580 by 690 design space. onCreate records the screen size from the activity's display
 * metrics, and initView uses it after onCreateView inflates the layout. initView sizes the map to
 * fit the screen while keeping its aspect ratio. It then scales each button's size and offset by
 * the same ratio and adds the button to the map container. Clicking a button logs an analytics
 * event and opens HngcListActivity with that entry's id and name.
 */
package cn.com.elrotor.mobile.hnrb;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.elrotor.mobile.hnrb.unit.DensityUtil;

import com.umeng.analytics.MobclickAgent;

public class hngc_Fragment extends Fragment {
	private int screenWidth;
	private int screenHight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so screenWidth and screenHight are already set when
		// initView reads them.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHight = dm.heightPixels;
	}

	/**
	 * Design-space size of the map; the coordinates and sizes in szbuttons are measured in this
	 * space, and mapw/mapW gives the scale factor.
	 */
	private final float mapW = 580;
	private final float mapH = 690;
	/**
	 * Each entry is x, y, width, height, background, id and name. The id and name are what the
	 * click sends to the list activity.
	 */
	private SZButtonInfo[] szbuttons = {
			new SZButtonInfo(496, 201, 96, 50, 0, "2101", "长沙"),
			new SZButtonInfo(496, 386, 96, 50, 0, "2102", "株洲"),
			new SZButtonInfo(496, 287, 96, 50, 0, "2103", "湘潭"),
			new SZButtonInfo(323, 627, 96, 50, 0, "2104", "衡阳"),
			new SZButtonInfo(126, 491, 96, 50, 0, "2105", "邵阳"),
			new SZButtonInfo(423, 24, 96, 50, 0, "2106", "岳阳"),
			new SZButtonInfo(245, 24, 90, 50, 0, "2107", "常德"),
			new SZButtonInfo(1, 214, 96, 50, 0, "2108", "益阳"),
			new SZButtonInfo(1, 287, 96, 50, 0, "2109", "娄底"),
			new SZButtonInfo(440, 569, 96, 50, 0, "2110", "郴州"),
			new SZButtonInfo(126, 567, 96, 50, 0, "2111", "永州"),
			new SZButtonInfo(1, 388, 96, 50, 0, "2112", "怀化"),
			new SZButtonInfo(1, 115, 96, 50, 0, "2113", "湘西"),
			new SZButtonInfo(89, 24, 96, 50, 0, "2114", "张家界") };
	class SZButtonInfo {
		public Button button;
		public int background;
		public String name;
		public int x, y, w, h;
		public String id;

		public SZButtonInfo(int x, int y, int w, int h, int background,
				String id, String name) {
			this.name = name;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.background = background;
			this.id = id;
		}
	}

	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.hngc, container, false);
		initView();
		return rootView;
	}

	private void initView() {
		float realMapW = DensityUtil.dip2px(getActivity(), mapW);
		float realMapH = DensityUtil.dip2px(getActivity(), mapH);
		ImageView hnmap = (ImageView) rootView.findViewById(R.id.hnmap);
		// 对图片动态缩放
		int mapw;
		int maph;
		// The map keeps its converted size only if it fits the screen width and leaves 200 px of
		// height spare. Otherwise it takes the screen width minus 50 and derives the height from
		// the aspect ratio. If that is still too tall, the height is capped and the width derived
		// from it. For example, realMapW 1160 and realMapH 1380 on a 1080x1920 screen give mapw
		// 1030 and maph 1225.
		if (screenWidth > realMapW && (screenHight - 200) > realMapH) {
			mapw = (int) realMapW;
			maph = (int) realMapH;
		} else {
			mapw = screenWidth - 50;
			maph = (int) (mapw * (realMapH / realMapW));
			if (maph > (screenHight - 200)) {
				maph = screenHight - 200;
				mapw = (int) (maph * (realMapW / realMapH));
			}
		}
		RelativeLayout.LayoutParams maplp = new RelativeLayout.LayoutParams(
				mapw, maph);
		hnmap.setLayoutParams(maplp);
		RelativeLayout mapcontainer = (RelativeLayout) rootView
				.findViewById(R.id.mapcontainer);
		for (int i = 0; i < szbuttons.length; i++) {
			final int index = i;
			final SZButtonInfo info = szbuttons[index];
			// 动态创建布局参数
			Button szbt = new Button(getActivity());
			// mapw is an int and mapW a float, so the ratio is a float. With mapw 1030 the factor
			// is about 1.776, which makes a 96-wide button 170 px and an x of 496 a left margin of
			// 880 px.
			int btw = (int) (info.w * (mapw / mapW));
			int bth = (int) (info.h * (maph / mapH));
			RelativeLayout.LayoutParams btlp = new RelativeLayout.LayoutParams(
					btw, bth);
			// 按地图缩放比例调整按钮位置
			int btMarginleft = (int) (info.x * (mapw / mapW));
			int btMargintop = (int) (info.y * (maph / mapH));
			// Only the left and top margins are set, so each button is positioned from the
			// container's top-left corner.
			btlp.setMargins(btMarginleft, btMargintop, 0, 0);
			szbt.setLayoutParams(btlp);
			szbt.setText(info.name);
			szbt.setTextSize(12);
			szbt.setBackgroundResource(R.drawable.selector_btn_map);
			szbt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(getActivity(), "ONCLICK_HNGCDZ");
					Intent i = new Intent(getActivity(),
							HngcListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// index is captured on each pass of the loop, so each listener reads its own
					// entry. The name is sent under the key tite exactly as written.
					i.putExtra("ID", szbuttons[index].id);
					i.putExtra("tite", szbuttons[index].name);
					startActivity(i);

				}
			});
			mapcontainer.addView(szbt);
		}
	}

}

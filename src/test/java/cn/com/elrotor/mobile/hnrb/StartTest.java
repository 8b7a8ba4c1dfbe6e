package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;

import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	@Test
	public void startsToFourTabsWithTheDefaultColumnsSaved() throws Exception {
		MainTabHostActivity main = (MainTabHostActivity) AppTestSupport.launch();
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			labels.addAll(AppTestSupport.texts(tabs.getChildTabViewAt(i)));
		}
		assertEquals(List.of("首页", "报章", "地市", "报刊"), labels);
		List<String> columns = new ArrayList<>();
		for (int i = 0; i < main.getHomeFragment().viewPager.getAdapter().getCount(); i++) {
			columns.add(main.getHomeFragment().viewPager.getAdapter().getPageTitle(i).toString());
		}
		List<String> defaults = List.of("头条", "经济", "深度", "观点", "舆情", "视觉", "湘江", "湖南印象");
		assertEquals(defaults, columns);
		List<String> saved = new ArrayList<>();
		for (NewsColumnInfo info : NewsColumnInfo.getAll(main)) {
			saved.add(info.title);
		}
		assertEquals(defaults, saved);
	}
}

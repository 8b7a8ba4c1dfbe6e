/*
 * Opens the province map on the third tab and checks it holds 14 city buttons, the first labelled
 * 长沙. Clicking that city must open HngcListActivity with the city name in its title bar and two
 * column pages, 时政 and 社会, that together show two rows.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The province map to a city's two columns. */
@RunWith(RobolectricTestRunner.class)
public class ProvinceMapTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	@Test
	public void mapCityOpensItsTwoColumns() throws Exception {
		MainTabHostActivity main = (MainTabHostActivity) AppTestSupport.launch();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		AppTestSupport.settle();
		RelativeLayout map = (RelativeLayout) main.findViewById(R.id.mapcontainer);
		List<Button> cities = AppTestSupport.find(map, Button.class);
		assertEquals(14, cities.size());
		assertEquals("长沙", cities.get(0).getText().toString());
		cities.get(0).performClick();

		HngcListActivity city = AppTestSupport.next(main, HngcListActivity.class);
		TextView title = (TextView) city.getSupportActionBar().getCustomView().findViewById(R.id.titlername);
		assertEquals("长沙", title.getText().toString());
		assertEquals("时政", city.viewPager.getAdapter().getPageTitle(0));
		assertEquals("社会", city.viewPager.getAdapter().getPageTitle(1));
		List<String> rows = new ArrayList<>();
		// Each poll clears the list, then gathers the rows of every pull-to-refresh list on the
		// city screen, so a retry does not count rows twice. Two rows in all are expected, in the
		// order the lists are found.
		assertTrue(AppTestSupport.waitFor(() -> {
			rows.clear();
			for (PullToRefreshListView list : AppTestSupport.find(city.getWindow().getDecorView(), PullToRefreshListView.class)) {
				rows.addAll(AppTestSupport.rows(list.getRefreshableView()));
			}
			return rows.size() == 2;
		}));
		assertTrue(rows.get(0).startsWith("长沙地铁六号线全线贯通"));
		assertTrue(rows.get(1).startsWith("邵阳非遗技艺走进校园"));
	}
}

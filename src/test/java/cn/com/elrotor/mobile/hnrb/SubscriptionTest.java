/*
 * Robolectric tests of subscribing, each run after AppTestSupport.server() in setUp. The column
 * test signs in from the home screen's add button and flips two column cells on the first pager
 * page. It then checks that the home tabs and rows, a restarted MyApplication and a fresh login
 * all agree. The paper test ticks the one unticked paper on the second page, finds it on the wall
 * in tab 3 and opens its issue. The grid, cell and subscribed helpers find a grid by its cell
 * count and read a cell's state from freshly built views, so the tests see what the adapter holds
 * now.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Subscribe columns and papers, the paper wall. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	/** The subscription screen's grid on the given page, once it lists count cells. */
	private static GridView grid(SubscriptionActivity subscription, int page, int count) throws Exception {
		ViewPager pager = (ViewPager) subscription.findViewById(R.id.pager);
		// The page is selected and left to settle before the search, because this method tells
		// grids apart only by how many cells their adapters hold.
		pager.setCurrentItem(page);
		AppTestSupport.settle();
		List<GridView> grids = new ArrayList<>();
		// waitFor reruns the check, so the list is cleared on each pass. It passes only when
		// exactly one grid has the count, as with 11 columns on page 0 and 8 papers on page 1.
		assertTrue(AppTestSupport.waitFor(() -> {
			grids.clear();
			for (GridView grid : AppTestSupport.find(pager, GridView.class)) {
				if (grid.getAdapter().getCount() == count) {
					grids.add(grid);
				}
			}
			return grids.size() == 1;
		}));
		return grids.get(0);
	}

	/**
	 * Builds every cell afresh with a null convertView and returns the first index whose texts
	 * include the title. A missing title throws AssertionError instead of giving -1, so a wrong
	 * position is never clicked.
	 */
	private static int cell(GridView grid, String title) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (AppTestSupport.texts(grid.getAdapter().getView(i, null, grid)).contains(title)) {
				return i;
			}
		}
		throw new AssertionError("no cell " + title);
	}

	private static boolean subscribed(GridView grid, String title) {
		// A subscribed cell shows its lanmu text in white; any other colour counts as not
		// subscribed.
		View cell = grid.getAdapter().getView(cell(grid, title), null, grid);
		return ((TextView) cell.findViewById(R.id.lanmu)).getCurrentTextColor() == Color.WHITE;
	}

	@Test
	public void subscribingColumnsChangesTheHomeTabsAndTheNextLogin() throws Exception {
		MainTabHostActivity main = (MainTabHostActivity) AppTestSupport.launch();
		// The first row of home tab 3 is read before any change, to compare with the row it shows
		// afterwards.
		assertTrue(AppTestSupport.homeRows(main, 3).get(0).startsWith("评论：让营商环境更优"));
		main.findViewById(R.id.subadd).performClick();
		AppTestSupport.loginFor(main, "demo", "123456");
		SubscriptionActivity subscription = AppTestSupport.next(main, SubscriptionActivity.class);
		GridView columns = grid(subscription, 0, 11);
		assertTrue(subscribed(columns, "深度"));
		assertTrue(!subscribed(columns, "科技"));
		// Each click passes the cell index as both position and id and toggles that column: 科技
		// goes on, 深度 goes off.
		columns.performItemClick(null, cell(columns, "科技"), cell(columns, "科技"));
		assertTrue(AppTestSupport.waitFor(() -> subscribed(columns, "科技")));
		columns.performItemClick(null, cell(columns, "深度"), cell(columns, "深度"));
		assertTrue(AppTestSupport.waitFor(() -> !subscribed(columns, "深度")));
		assertTrue(AppTestSupport.app().isSubLanMu(2094));

		AppTestSupport.comeBack(main);
		// Back home, the tab titles must match exactly, order included, and tab 3 must now start
		// with a different row.
		assertEquals(List.of("头条", "经济", "体育", "科技"), AppTestSupport.homeTabs(main));
		assertTrue(AppTestSupport.homeRows(main, 2).get(0).startsWith("常德柳叶湖马拉松开跑"));
		assertTrue(AppTestSupport.homeRows(main, 3).get(0).startsWith("科技创新大会在长沙召开"));
		// A restarted application, its columns sorted with sortLanMu, must list the same four
		// titles, so the choice is not held only in the first instance.
		MyApplication restarted = AppTestSupport.restart();
		MyApplication.sortLanMu(restarted.lanmu);
		assertEquals(List.of("头条", "经济", "体育", "科技"), AppTestSupport.titles(restarted.lanmu));
		// Logging out and in again must still give the same tabs.
		AppTestSupport.app().exitLogin();
		AppTestSupport.login("demo", "123456");
		AppTestSupport.comeBack(main);
		assertEquals(List.of("头条", "经济", "体育", "科技"), AppTestSupport.homeTabs(main));
		assertEquals(List.of(), AppTestSupport.plainSecrets());
	}

	@Test
	public void subscribedPaperShowsOnTheWallAndOpensItsIssue() throws Exception {
		// Logging in first lets SubscriptionActivity be started directly, without the login step
		// the column test goes through.
		AppTestSupport.login("demo", "123456");
		MainTabHostActivity main = (MainTabHostActivity) AppTestSupport.launch();
		SubscriptionActivity subscription = AppTestSupport.start(new Intent(main, SubscriptionActivity.class));
		GridView papers = grid(subscription, 1, 8);
		int ticked = 0;
		// Counts the cells whose ok tick is visible: 7 of the 8 papers start ticked, and index 7
		// is the one that is not.
		for (int i = 0; i < 8; i++) {
			ticked += papers.getAdapter().getView(i, null, papers).findViewById(R.id.ok).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(7, ticked);
		// Clicking index 7 subscribes it; the wait ends once the app records paper 2151.
		papers.performItemClick(null, 7, 7);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.app().isSubBaoKan(2151)));
		assertEquals(View.VISIBLE, papers.getAdapter().getView(7, null, papers).findViewById(R.id.ok).getVisibility());

		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		AppTestSupport.settle();
		GridView wall = (GridView) main.findViewById(R.id.grid);
		assertEquals(8, wall.getAdapter().getCount());
		ImageView logo = (ImageView) wall.getAdapter().getView(0, null, wall).findViewById(R.id.paperimage);
		// The first paper's image must come from the logo_hnrb drawable resource.
		assertEquals(R.drawable.logo_hnrb, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// Opening the last paper loads its issue asynchronously, so the sections are waited for
		// before the one group and its row are checked.
		wall.performItemClick(null, 7, 7);
		NewsPaperListActivity paper = AppTestSupport.next(main, NewsPaperListActivity.class);
		ExpandableListView sections = AppTestSupport.find(paper.getWindow().getDecorView(), ExpandableListView.class).get(0);
		assertTrue(AppTestSupport.waitFor(() -> sections.getExpandableListAdapter().getGroupCount() == 1));
		assertEquals("A01 头版", sections.getExpandableListAdapter().getGroup(0));
		assertTrue(AppTestSupport.texts(sections.getExpandableListAdapter().getChildView(0, 0, true, null, sections))
				.contains("长沙晚报 头版：地铁新线开通"));
		assertEquals(List.of(), AppTestSupport.plainSecrets());
	}
}

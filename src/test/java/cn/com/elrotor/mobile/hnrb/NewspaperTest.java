/*
 * Tests the newspaper tab (tab index 1) against the test CMS server. It covers the newest issue's
 * sections as groups of an expandable list, opening their rows, choosing a past issue from the
 * history screen, and paging the topic list. openPaperTab launches the app, switches tabs and
 * waits for two groups. The tests then drive each started activity through AppTestSupport, and
 * returnResult passes the history screen's result back to the main activity.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cms.CmsServer;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The newspaper tab, past issues and the topic list. */
@RunWith(RobolectricTestRunner.class)
public class NewspaperTest {
	/**
	 * Set by openPaperTab; date and the next-intent helpers read from it, so it is valid only
	 * after that call.
	 */
	private MainTabHostActivity main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	/**
	 * Returns once the adapter reports exactly two groups, the section count the tests expect for
	 * the issue first shown.
	 */
	private ExpandableListView openPaperTab() throws Exception {
		main = (MainTabHostActivity) AppTestSupport.launch();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		AppTestSupport.settle();
		PullToRefreshExpandableListView pull = (PullToRefreshExpandableListView) main.findViewById(R.id.pull_refresh_expandable_list);
		ExpandableListView list = pull.getRefreshableView();
		assertTrue(AppTestSupport.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2));
		return list;
	}

	private static String date(MainTabHostActivity main) {
		return ((TextView) main.findViewById(R.id.date)).getText().toString();
	}

	/**
	 * Builds the group's first child view afresh through the adapter and returns its first text,
	 * so the result does not depend on which rows are on screen.
	 */
	private static String firstRow(ExpandableListView list, int group) {
		return AppTestSupport.texts(list.getExpandableListAdapter().getChildView(group, 0, true, null, list)).get(0);
	}

	@Test
	public void newestIssueIsGroupedBySectionAndRowsOpenTheirItems() throws Exception {
		ExpandableListView list = openPaperTab();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals("2026/12/10", date(main));
		assertEquals("第一版 要闻", adapter.getGroup(0));
		assertEquals("第二版 图片", adapter.getGroup(1));
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		assertEquals("湖南日报 今日要闻：全省经济稳中向好", firstRow(list, 0));

		// Packs group 0, child 0 into a packed position and converts it to the flat position the
		// click needs; no view is passed.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		Intent article = AppTestSupport.nextIntent(main, NewsDetailActivity.class);
		assertEquals("3001", article.getStringExtra("ID"));
		// The detail intent marks a newspaper article with the int extra 1, and the started screen
		// is then expected to hide its bottom bar.
		assertEquals(1, article.getIntExtra("newspaper", 0));
		NewsDetailActivity detail = AppTestSupport.start(article);
		assertEquals(android.view.View.GONE, detail.findViewById(R.id.bottombar).getVisibility());
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
		assertEquals("3003", AppTestSupport.nextIntent(main, GetPhotoShowActivity.class).getStringExtra("ID"));

		// A pull-down refresh must rebuild the same two groups and expand them again; waiting on
		// group 1 checks the expansion too.
		AppTestSupport.pull((PullToRefreshExpandableListView) main.findViewById(R.id.pull_refresh_expandable_list), false);
		assertTrue(AppTestSupport.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2 && list.isGroupExpanded(1)));
	}

	@Test
	public void pastIssuePickedFromTheHistoryIsShownWithItsDate() throws Exception {
		ExpandableListView list = openPaperTab();
		main.findViewById(R.id.history).performClick();
		Intent started = AppTestSupport.nextIntent(main, NewsHistoryListActivity.class);
		// The history screen is asked for class id 2144.
		assertEquals(2144, started.getIntExtra("classid", 0));
		NewsHistoryListActivity history = AppTestSupport.start(started);
		ListView dates = AppTestSupport.find(history.getWindow().getDecorView(), ListView.class).get(0);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(dates).equals(List.of("2026/12/10", "2026/12/09"))));
		// Choosing the second date, at position 1, finishes the history screen; returnResult then
		// hands its result back to main.
		dates.performItemClick(null, 1, 1);
		assertTrue(history.isFinishing());
		AppTestSupport.returnResult(main, started, history);
		assertEquals("2026/12/09", date(main));
		// The groups reload for the chosen date and the second section title changes with it.
		assertTrue(AppTestSupport.waitFor(() -> "第五版 地方".equals(list.getExpandableListAdapter().getGroup(1))));
		assertEquals("湖南日报 要闻：省政府常务会议召开", firstRow(list, 0));
	}

	@Test
	public void topicListPagesAndOpensATopic() throws Exception {
		// Before launch, appends ten entries to the server's news data, with IDs 500 to 509,
		// titles numbered 0 to 9 and the dates January 1 to 10.
		JSONArray news = CmsServer.data().getJSONArray("news");
		for (int i = 0; i < 10; i++) {
			news.put(new JSONObject().put("ID", "50" + i).put("title", "往期专题" + i).put("time", String.format("2026-01-%02d 08:00", i + 1))
					.put("classid", new JSONArray()).put("IsAtlas", "2").put("groups", new JSONObject()));
		}
		openPaperTab();
		main.findViewById(R.id.topicbt).performClick();
		TopicListActivity topics = AppTestSupport.next(main, TopicListActivity.class);
		PullToRefreshListView pull = (PullToRefreshListView) topics.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		// The list is expected to hold twelve topics: a first page of 10, then 2 more after a
		// pull-up, the last being the first appended entry. A further pull-up only shows the
		// end-of-list toast.
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 10));
		assertEquals(List.of("聚焦2026湖南经济年会", "湖南经济年会直播"), AppTestSupport.rows(list).subList(0, 2));
		AppTestSupport.failedPullUp(pull);
		AppTestSupport.pull(pull, true);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 12));
		assertEquals("往期专题0", AppTestSupport.rows(list).get(11));
		AppTestSupport.pull(pull, true);
		assertTrue(AppTestSupport.waitFor(() -> "没有内容了！".equals(ShadowToast.getTextOfLatestToast())));
		// Clicks the first position after the header views, which is the first topic row.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent topic = AppTestSupport.nextIntent(topics, TopicNewsListActivity.class);
		assertEquals("1004", topic.getStringExtra("id"));
		assertEquals("聚焦2026湖南经济年会", topic.getStringExtra("title"));
	}
}

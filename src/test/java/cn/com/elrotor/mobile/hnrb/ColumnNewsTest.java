/*
 * Drives the app's home screen under Robolectric against the test CMS server that each setUp
 * prepares through AppTestSupport.server. The tests reach the headlines list through
 * openHeadlines. It launches MainTabHostActivity and stores both the activity and the found
 * pull-to-refresh list in fields that later helpers such as click read. The tests cover paging to
 * the end and reloading, and the screen each kind of row opens. They also cover the ad carousel's
 * swipe, click and auto-advance, and the error toast when the server is stopped.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TabHost;

import cms.CmsServer;

import cn.com.elrotor.mobile.hnrb.unit.NewsItemInfo;
import cn.com.elrotor.mobile.hnrb.widget.ViewFlow.CircleFlowIndicator;
import cn.com.elrotor.mobile.hnrb.widget.ViewFlow.ViewFlow;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A column's news, paged, with the ad carousel, and a row opening by its kind. */
@RunWith(RobolectricTestRunner.class)
public class ColumnNewsTest {
	/**
	 * Set by openHeadlines or by the error test; click and the tab switches read it, so it is only
	 * valid after a launch.
	 */
	private MainTabHostActivity main;
	/**
	 * Set by headlines when its wait succeeds; the pull helpers act on this wrapper while
	 * assertions read its inner ListView.
	 */
	private PullToRefreshListView headlines;

	@Before
	public void setUp() throws Exception {
		// JUnit runs this before every test, so each test starts by preparing the server the same
		// way.
		AppTestSupport.server();
	}

	/** Starts the app and waits for the 头条 list, the one with the ad carousel. */
	private ListView openHeadlines() throws Exception {
		main = (MainTabHostActivity) AppTestSupport.launch();
		return headlines();
	}

	/** Waits for the 头条 list shown to list its first page. */
	private ListView headlines() throws Exception {
		// Polls until some pull-to-refresh list on screen both contains a ViewFlow carousel and
		// shows exactly 10 rows. Matching on the carousel tells the headlines list apart from the
		// other columns' lists, and requiring 10 rows waits out the first page load.
		assertTrue(AppTestSupport.waitFor(() -> {
			for (PullToRefreshListView list : AppTestSupport.find(main.getWindow().getDecorView(), PullToRefreshListView.class)) {
				if (!AppTestSupport.find(list, ViewFlow.class).isEmpty() && list.getRefreshableView().getAdapter() != null
						&& AppTestSupport.rows(list.getRefreshableView()).size() == 10) {
					headlines = list;
					return true;
				}
			}
			return false;
		}));
		// Returns the inner list of the match saved above; if the wait failed, assertTrue has
		// already thrown.
		return headlines.getRefreshableView();
	}

	@Test
	public void pagesThroughTheColumnToItsEndAndReloads() throws Exception {
		ListView list = openHeadlines();
		assertTrue(AppTestSupport.rows(list).get(0).startsWith("省委常委会召开会议研究部署经济工作"));
		// failedPullUp runs before the real pull-up, so the count of 14 below also checks that the
		// list still pages after it.
		AppTestSupport.failedPullUp(headlines);
		AppTestSupport.pull(headlines, true);
		// The next page adds 4 rows to the first 10, giving 14, with the last one at index 13.
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 14));
		assertTrue(AppTestSupport.rows(list).get(13).startsWith("常德柳叶湖马拉松开跑"));
		// Pulls up at most five more times and stops as soon as the end-of-list toast appears, so
		// a slow response is retried without looping forever.
		for (int i = 0; i < 5 && !"没有内容了！".equals(ShadowToast.getTextOfLatestToast()); i++) {
			AppTestSupport.pull(headlines, true);
			AppTestSupport.settle();
		}
		assertEquals("没有内容了！", ShadowToast.getTextOfLatestToast());
		// Reaching the end must neither add nor drop rows, so the count stays at 14.
		assertEquals(14, AppTestSupport.rows(list).size());
		// A pull-down refresh reloads the column back to its first page of 10 rows.
		AppTestSupport.pull(headlines, false);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 10));

		AppTestSupport.pull(headlines, true);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 14));
		// Pages up to 14 again, then switches to the third tab and back to check what returning to
		// the home tab does to the list.
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(2);
		AppTestSupport.settle();
		tabs.setCurrentTab(0);
		// headlines() searches the screen again rather than reusing the saved view, and waits for
		// 10 rows.
		List<String> rows = AppTestSupport.rows(headlines());
		AppTestSupport.settle();
		// After settling, the rows must be unchanged and all 10 distinct, so the tab return
		// neither reloaded a different set nor repeated a page.
		assertEquals(rows, AppTestSupport.rows(headlines.getRefreshableView()));
		assertEquals(10, new HashSet<>(rows).size());
	}

	/**
	 * Walks the adapter for an item that is a NewsItemInfo with the given ID and skips entries of
	 * other types. It clicks that row with a freshly built view and returns the intent the
	 * activity started. It throws AssertionError when no row matches.
	 */
	private Intent click(ListView list, String id) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof NewsItemInfo && ((NewsItemInfo) item).ID.equals(id)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				// getNextStartedActivity removes the intent it returns, so each click reads only
				// the start it caused.
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + id);
	}

	@Test
	public void eachKindOfRowOpensItsScreen() throws Exception {
		// Each ID below is expected to open a different screen: article detail, photo set, topic
		// list, vote, and an external link.
		ListView list = openHeadlines();
		Intent article = click(list, "1001");
		assertEquals(NewsDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("1001", article.getStringExtra("ID"));
		assertEquals("2", article.getStringExtra("reply"));
		assertEquals("http://cms.portal.example/uploads/1001s.jpg", article.getStringExtra("pic"));
		Intent photos = click(list, "1003");
		assertEquals(GetPhotoShowActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals("1003", photos.getStringExtra("ID"));
		Intent topic = click(list, "1004");
		assertEquals(TopicNewsListActivity.class.getName(), topic.getComponent().getClassName());
		// The topic screen's intent carries a lowercase id extra, unlike the other screens' ID.
		assertEquals("1004", topic.getStringExtra("id"));
		Intent vote = click(list, "1005");
		assertEquals(VotesActivity.class.getName(), vote.getComponent().getClassName());
		assertEquals("1005", vote.getStringExtra("ID"));
		Intent link = click(list, "1006");
		// The link row starts ACTION_VIEW with its URL as the data instead of an app activity.
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://paper.newsportal.example/mobile/about/gywm.html", link.getDataString());
	}

	/**
	 * Sends one single-pointer touch of the given action at x and a fixed y of 10, with down time
	 * and event time both now, and recycles the event after dispatch.
	 */
	private static void touch(ViewFlow flow, int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
		flow.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void adCarouselShowsTheAdColumnFollowsTheSwipeAndOpensAnAd() throws Exception {
		openHeadlines();
		ViewFlow flow = AppTestSupport.find(headlines, ViewFlow.class).get(0);
		CircleFlowIndicator indicator = AppTestSupport.find(headlines, CircleFlowIndicator.class).get(0);
		// Waits for three carousel pages and a laid-out width, because the swipe coordinates below
		// are derived from the width.
		assertTrue(AppTestSupport.waitFor(() -> flow.getChildCount() == 3 && flow.getWidth() > 0));
		assertEquals("2026年第一场雪", AppTestSupport.texts(flow.getChildAt(0)).get(0));
		// Dragging from 10 px inside the right edge, through the middle, to x 10 is a leftward
		// swipe of nearly the full width. It must move the carousel from page 0 to 1 and move the
		// indicator's private current field along with it.
		touch(flow, MotionEvent.ACTION_DOWN, flow.getWidth() - 10);
		touch(flow, MotionEvent.ACTION_MOVE, flow.getWidth() / 2f);
		touch(flow, MotionEvent.ACTION_MOVE, 10);
		touch(flow, MotionEvent.ACTION_UP, 10);
		assertEquals(1, flow.getSelectedItemPosition());
		assertEquals(1, (int) ReflectionHelpers.getField(indicator, "current"));

		// Back on the first ad, an image click is expected to open photo set 1019.
		flow.setSelection(0);
		flow.getChildAt(0).findViewById(R.id.adimage).performClick();
		Intent ad = shadowOf(main).getNextStartedActivity();
		assertEquals(GetPhotoShowActivity.class.getName(), ad.getComponent().getClassName());
		assertEquals("1019", ad.getStringExtra("ID"));

		// A 1000 ms span with 1500 ms of main-looper time lets the timer fire once, moving the
		// carousel from 0 to 1.
		flow.setTimeSpan(1000);
		flow.startAutoFlowTimer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1, flow.getSelectedItemPosition());
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		AppTestSupport.settle();
		// Once another tab is shown, five more seconds of looper time must leave the carousel
		// where it was, so auto-advance stops while the home tab is hidden.
		int shown = flow.getSelectedItemPosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(shown, flow.getSelectedItemPosition());
	}

	@Test
	public void unreachableServerToastsTheError() throws Exception {
		// Stops the server so loading fails; the finally block restarts it so later tests still
		// find it.
		CmsServer.stop();
		try {
			main = (MainTabHostActivity) AppTestSupport.launch();
			assertTrue(AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
					&& ShadowToast.getTextOfLatestToast().startsWith("Error:")));
			// Beyond the Error: prefix the wait matched, the full toast text is checked as well.
			assertEquals("Error:-101", ShadowToast.getTextOfLatestToast());
		} finally {
			CmsServer.start();
		}
	}
}

/*
 * Robolectric tests of collecting articles, votes and photo sets, of the user's collection list,
 * and of reading, posting and paging replies. Collecting or replying while logged out first opens
 * the login screen; loginFor completes it and hands back the result, so the interrupted action
 * carries on. Collected state is checked through CollectNews.hasCollect, keyed by user name
 * followed by item id as in "demo1001", and on screen by the collect button's icon and
 * clickability. Paged lists are loaded with pull-up gestures, one of them while CmsServer is
 * stopped, and the row counts afterwards show a failed page neither loses rows nor repeats them.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cms.CmsServer;

import cn.com.elrotor.mobile.hnrb.unit.CollectNews;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Collect, my collections, read and post replies. */
@RunWith(RobolectricTestRunner.class)
public class CollectReplyTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	/**
	 * The title bar belongs to either a NewsDetailActivity or a VotesActivity; any other activity
	 * makes the cast throw.
	 */
	private static View titleButton(Activity activity, int id) {
		View bar = activity instanceof NewsDetailActivity ? ((NewsDetailActivity) activity).getSupportActionBar().getCustomView()
				: ((VotesActivity) activity).getSupportActionBar().getCustomView();
		return bar.findViewById(id);
	}

	/**
	 * A collected item's button is made unclickable and given the icon_a11 background; both must
	 * hold.
	 */
	private static boolean collected(View collect) {
		return !collect.isClickable()
				&& shadowOf(collect.getBackground()).getCreatedFromResId() == R.drawable.icon_a11;
	}

	@Test
	public void collectGoesThroughLoginAndStaysMarked() throws Exception {
		NewsDetailActivity detail = AppTestSupport.start(ArticleTest.article("1001"));
		titleButton(detail, R.id.collect).performClick();
		// The tap started login for a result; once loginFor returns it, the collect goes ahead and
		// its toast is awaited.
		AppTestSupport.loginFor(detail, "demo", "123456");
		assertTrue(AppTestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(collected(titleButton(detail, R.id.collect)));
		assertTrue(CollectNews.hasCollect("demo1001"));
		// A fresh screen for the same article is marked from the start, without another tap.
		NewsDetailActivity again = AppTestSupport.start(ArticleTest.article("1001"));
		assertTrue(collected(titleButton(again, R.id.collect)));
		LinearLayout related = (LinearLayout) again.findViewById(R.id.relatedcontainer);
		assertTrue(AppTestSupport.waitFor(() -> related.getChildCount() > 0));
		related.getChildAt(0).performClick();
		// The related article opens in this same instance, and its button must be reset rather
		// than keep the previous article's mark.
		AppTestSupport.newIntent(again, AppTestSupport.nextIntent(again, NewsDetailActivity.class));
		assertTrue(titleButton(again, R.id.collect).isClickable());
		assertFalse(collected(titleButton(again, R.id.collect)));

		VotesActivity vote = AppTestSupport.start(new Intent(detail, VotesActivity.class).putExtra("ID", "1005"));
		// Already logged in, so collecting the vote needs no login screen.
		titleButton(vote, R.id.collect).performClick();
		assertTrue(AppTestSupport.waitFor(() -> collected(titleButton(vote, R.id.collect))));
		VotesActivity voteAgain = AppTestSupport.start(new Intent(detail, VotesActivity.class).putExtra("ID", "1005"));
		assertTrue(collected(titleButton(voteAgain, R.id.collect)));

		GetPhotoShowActivity photos = AppTestSupport.start(new Intent(detail, GetPhotoShowActivity.class).putExtra("ID", "1003"));
		// Clears the earlier success toast; otherwise the waitFor below would match it at once.
		ShadowToast.reset();
		photos.getSupportActionBar().getCustomView().findViewById(R.id.collect).performClick();
		assertTrue(AppTestSupport.waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast())));
		// A second tap on the same photo set is reported as already collected instead of adding it
		// again.
		photos.getSupportActionBar().getCustomView().findViewById(R.id.collect).performClick();
		assertTrue(AppTestSupport.waitFor(() -> "已经收藏过了".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(List.of(), AppTestSupport.plainSecrets());
	}

	private static ListView list(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	@Test
	public void myCollectionsPageOpenByKindAndCancel() throws Exception {
		// This user has twelve collections on the server, served ten per page.
		AppTestSupport.login("湘君", "xiangjun");
		MyCollectsListActivity mine = AppTestSupport.start(new Intent(AppTestSupport.app(), MyCollectsListActivity.class));
		ListView list = list(mine);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 10));
		assertTrue(AppTestSupport.rows(list).get(0).startsWith("网络热议：冬季供暖"));
		// The failed page is not counted: the next pull brings the list from 10 to 12, not past
		// it.
		AppTestSupport.failedPullUp((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list));
		AppTestSupport.pull((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list), true);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 12));
		assertTrue(CollectNews.hasCollect("湘君1003"));

		// rows() skips items that are null, which header rows give, so adding the header count
		// turns the row's index into its adapter position for performItemClick and getView.
		int photoSet = AppTestSupport.rows(list).indexOf("湘江两岸冬景如画 | 取消收藏") + list.getHeaderViewsCount();
		// A photo-set row opens GetPhotoShowActivity with its own id, 1003.
		list.performItemClick(null, photoSet, list.getAdapter().getItemId(photoSet));
		assertEquals("1003", AppTestSupport.nextIntent(mine, GetPhotoShowActivity.class).getStringExtra("ID"));

		View row = list.getAdapter().getView(photoSet, null, list);
		// The row's cancel button removes the item from the list and from CollectNews.
		row.findViewById(R.id.cancel).performClick();
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 11));
		assertFalse(AppTestSupport.rows(list).contains("湘江两岸冬景如画 | 取消收藏"));
		assertFalse(CollectNews.hasCollect("湘君1003"));
		// A new screen also loads only 11 rows, so the cancel reached the server.
		MyCollectsListActivity again = AppTestSupport.start(new Intent(AppTestSupport.app(), MyCollectsListActivity.class));
		AppTestSupport.pull((PullToRefreshListView) again.findViewById(R.id.pull_refresh_list), true);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list(again)).size() == 11));
		assertEquals(List.of(), AppTestSupport.plainSecrets());
	}

	@Test
	public void postedReplyIsListedAndCounted() throws Exception {
		NewsDetailActivity detail = AppTestSupport.start(ArticleTest.article("1001"));
		// Replying while logged out also goes through login before the reply panel shows.
		detail.findViewById(R.id.reply).performClick();
		AppTestSupport.loginFor(detail, "demo", "123456");
		View panel = detail.findViewById(R.id.replyview);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Pressing OK with empty content keeps the panel open and starts no screen.
		panel.findViewById(R.id.ok).performClick();
		AppTestSupport.settle();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(null, shadowOf(detail).getNextStartedActivity());

		((EditText) panel.findViewById(R.id.replycontent)).setText("写得好，支持！");
		panel.findViewById(R.id.ok).performClick();
		// A posted reply hides the panel and opens the reply list.
		assertTrue(AppTestSupport.waitFor(() -> panel.getVisibility() == View.GONE));
		NewsReplysActivity replies = AppTestSupport.next(detail, NewsReplysActivity.class);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list(replies)).size() == 3));
		// Replies are listed newest first, so the new reply by demo is row 0.
		assertTrue(AppTestSupport.rows(list(replies)).get(0).startsWith("demo | "));
		assertTrue(AppTestSupport.rows(list(replies)).get(0).endsWith("写得好，支持！"));
		NewsDetailActivity again = AppTestSupport.start(ArticleTest.article("1001"));
		// A new article screen shows 3, one more than the two it had before.
		assertTrue(AppTestSupport.waitFor(() -> "3".equals(((android.widget.Button) again.findViewById(R.id.replynum)).getText().toString())));
		assertEquals(List.of(), AppTestSupport.plainSecrets());
	}

	@Test
	public void repliesArePagedTenAtATime() throws Exception {
		// Article 1002 has twelve replies, newest first; the first page holds ten.
		NewsReplysActivity replies = AppTestSupport.start(new Intent(AppTestSupport.app(), NewsReplysActivity.class).putExtra("ID", "1002"));
		ListView list = list(replies);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 10));
		assertTrue(AppTestSupport.rows(list).get(0).contains("第12楼：通勤方便多了。"));
		PullToRefreshListView pull = (PullToRefreshListView) replies.findViewById(R.id.pull_refresh_list);
		AppTestSupport.failedPullUp(pull);
		AppTestSupport.pull(pull, true);
		// After the failed pull, one pull adds the last two, ending with the first floor's reply
		// at row 11.
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 12));
		assertTrue(AppTestSupport.rows(list).get(11).contains("第1楼：通勤方便多了。"));
		// A pull past the last page only shows the no-more-content toast.
		AppTestSupport.pull(pull, true);
		assertTrue(AppTestSupport.waitFor(() -> "没有内容了！".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void replyRowReusedForAReplyWithoutAvatarShowsNoOtherAvatar() throws Exception {
		JSONArray thread = new JSONArray();
		for (String author : new String[] { "湘君", "湘君", "游客" }) {
			thread.put(new JSONObject().put("author", author).put("content", "好看").put("time", "2026-12-10 10:00"));
		}
		// Replaces article 1003's replies on the server before the screen loads them.
		CmsServer.data().getJSONObject("replies").put("1003", thread);
		NewsReplysActivity replies = AppTestSupport.start(new Intent(AppTestSupport.app(), NewsReplysActivity.class).putExtra("ID", "1003"));
		ListView list = list(replies);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(list).size() == 3));
		int first = list.getHeaderViewsCount();
		// Listed newest first, so position first + 2 is the earliest reply, whose author has an
		// avatar, and position first is the last one.
		View row = list.getAdapter().getView(first + 2, null, list);
		ImageView avatar = (ImageView) row.findViewById(R.id.avater);
		assertTrue(AppTestSupport.waitFor(() -> avatar.getDrawable() != null));
		// Passing the row as convertView makes the adapter reuse it for the other reply.
		assertEquals(row, list.getAdapter().getView(first, row, list));
		// Lets any late avatar load for the earlier reply arrive, so the null below shows it never
		// lands on the reused row.
		AppTestSupport.settle();
		assertEquals(null, avatar.getDrawable());
		assertEquals("游客", ((TextView) row.findViewById(R.id.author)).getText().toString());
	}
}

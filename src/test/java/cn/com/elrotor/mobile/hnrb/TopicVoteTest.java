/*
 * Robolectric tests of the topic page and the vote screen, each run after AppTestSupport.server().
 * The topic test loads topic 1004 and walks its three expanded groups. It opens an article child
 * and an item of the photo grid in the last group, pages through the more list, and sends a reply
 * that ends on the replies screen. The vote tests open a vote by id through openVote and read its
 * option texts through options. They cover voting while logged out, voting on a list vote, and a
 * repeat vote being refused. clickChild turns a group and child into the flat position that list
 * clicks need.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.elrotor.mobile.hnrb.widget.MyGridView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The topic and votes. */
@RunWith(RobolectricTestRunner.class)
public class TopicVoteTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	/**
	 * ExpandableListView clicks take flat positions, so the packed group/child position is
	 * converted. With group 0 expanded and no header views, group 0 is flat position 0 and its
	 * child 0 is flat position 1. The child index is passed as the id.
	 */
	private static void clickChild(ExpandableListView list, int group, int child) {
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, child);
	}

	@Test
	public void topicShowsItsThreeGroupsOpensItemsPagesMoreAndTakesReplies() throws Exception {
		AppTestSupport.login("demo", "123456");
		// The topic id goes in the extra "id", in lower case, while the vote and detail screens
		// are addressed with "ID".
		TopicNewsListActivity topic = AppTestSupport.start(new Intent(AppTestSupport.app(), TopicNewsListActivity.class).putExtra("id", "1004"));
		ExpandableListView list = (ExpandableListView) topic.findViewById(R.id.list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The groups arrive after a load, so their count is waited for before anything else is
		// read.
		assertTrue(AppTestSupport.waitFor(() -> adapter.getGroupCount() == 3));
		assertEquals("聚焦2026湖南经济年会", ((TextView) topic.findViewById(R.id.title)).getText().toString());
		// Group 2 holds a single child whose MyGridView carries two items, checked just below.
		assertEquals(List.of(3, 12, 1), List.of(adapter.getChildrenCount(0), adapter.getChildrenCount(1), adapter.getChildrenCount(2)));
		// All groups start expanded, which the flat positions used by clickChild rely on.
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1) && list.isGroupExpanded(2));
		assertEquals("图文报道", AppTestSupport.texts(adapter.getGroupView(0, true, null, list)).get(0));
		assertTrue(AppTestSupport.texts(adapter.getChildView(0, 0, false, null, list)).contains("省委常委会召开会议研究部署经济工作"));
		GridView grid = AppTestSupport.find(adapter.getChildView(2, 0, true, null, list), MyGridView.class).get(0);
		assertEquals(2, grid.getAdapter().getCount());

		// The first article must open with ID 1001 and zt 1, and the grid's second item must open
		// the photo screen with ID 1018.
		clickChild(list, 0, 0);
		Intent article = AppTestSupport.nextIntent(topic, NewsDetailActivity.class);
		assertEquals("1001", article.getStringExtra("ID"));
		assertEquals(1, article.getIntExtra("zt", 0));
		grid.performItemClick(null, 1, 1);
		assertEquals("1018", AppTestSupport.nextIntent(topic, GetPhotoShowActivity.class).getStringExtra("ID"));

		// The more button sits in group 1's header view, and its intent must target
		// TopNewsMoreListActivity with type txt.
		adapter.getGroupView(1, true, null, list).findViewById(R.id.more).performClick();
		Intent more = AppTestSupport.nextIntent(topic, TopNewsMoreListActivity.class);
		assertEquals("txt", more.getStringExtra("type"));
		TopNewsMoreListActivity moreList = AppTestSupport.start(more);
		PullToRefreshListView pull = (PullToRefreshListView) moreList.findViewById(R.id.pull_refresh_list);
		ListView rows = pull.getRefreshableView();
		// The first page holds 10 rows. A failed pull-up comes first, then a pull that must bring
		// the list to 12, and one more pull must end in the 没有内容了！ toast rather than more rows.
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(rows).size() == 10));
		AppTestSupport.failedPullUp(pull);
		AppTestSupport.pull(pull, true);
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(rows).size() == 12));
		AppTestSupport.pull(pull, true);
		assertTrue(AppTestSupport.waitFor(() -> "没有内容了！".equals(ShadowToast.getTextOfLatestToast())));

		// The reply button opens the replyv panel. Sending hides the panel and moves on to
		// NewsReplysActivity, whose single row must end with the text sent.
		topic.findViewById(R.id.reply).performClick();
		View panel = topic.findViewById(R.id.replyv);
		((EditText) panel.findViewById(R.id.replycontent)).setText("专题做得很全面");
		panel.findViewById(R.id.ok).performClick();
		assertTrue(AppTestSupport.waitFor(() -> panel.getVisibility() == View.GONE));
		NewsReplysActivity replies = AppTestSupport.next(topic, NewsReplysActivity.class);
		ListView replyRows = ((PullToRefreshListView) replies.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.rows(replyRows).size() == 1));
		assertTrue(AppTestSupport.rows(replyRows).get(0).endsWith("专题做得很全面"));
		assertEquals(List.of(), AppTestSupport.plainSecrets());
	}

	private static VotesActivity openVote(String id) throws Exception {
		// The ID extra selects the vote, and the bg_logo view being gone is taken as the sign that
		// the vote has loaded.
		VotesActivity vote = AppTestSupport.start(new Intent(AppTestSupport.app(), VotesActivity.class).putExtra("ID", id));
		assertTrue(AppTestSupport.waitFor(() -> vote.findViewById(R.id.bg_logo).getVisibility() == View.GONE));
		return vote;
	}

	private static List<String> options(VotesActivity vote) {
		// Gives all texts under optioncontainer in view order; counts such as 13票 join this list
		// once results show.
		return AppTestSupport.texts(vote.findViewById(R.id.optioncontainer));
	}

	@Test
	public void forAgainstVoteGoesThroughLoginAndShowsTheResult() throws Exception {
		// There is no login here, so posting must first ask 请先登陆.
		VotesActivity vote = openVote("1005");
		assertEquals("你支持城区限行新规吗？", ((TextView) vote.findViewById(R.id.title)).getText().toString());
		// The content text keeps four leading tabs.
		assertEquals("\t\t\t\t长沙拟在早晚高峰实施城区限行，你怎么看？", ((TextView) vote.findViewById(R.id.content)).getText().toString());
		assertEquals(List.of("支持", "支持", "反对", "反对"), options(vote));
		vote.findViewById(R.id.post).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请先登陆", org.robolectric.Shadows.shadowOf(ask).getMessage().toString());
		// Confirming the dialog leads to login. Once loginFor signs in, the vote goes through and
		// the counts 13票 and 5票 and the toast 投票成功 must appear.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		AppTestSupport.loginFor(vote, "demo", "123456");
		assertTrue(AppTestSupport.waitFor(() -> options(vote).contains("13票")));
		assertTrue(options(vote).contains("5票"));
		assertEquals("投票成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listVoteShowsItsOptionsAndCounts() throws Exception {
		// The user is logged in beforehand, so clicking an option votes at once with no dialog.
		AppTestSupport.login("demo", "123456");
		VotesActivity vote = openVote("1007");
		LinearLayout options = (LinearLayout) vote.findViewById(R.id.votecontainer);
		assertEquals(List.of("最美景点", "张家界", "岳阳楼", "凤凰古城"), options(vote));
		// After the click, every option is followed by its count, while the heading 最美景点 gets
		// none.
		options.getChildAt(2).performClick();
		assertTrue(AppTestSupport.waitFor(() -> options(vote).contains("16票")));
		assertEquals(List.of("最美景点", "张家界", "20票", "岳阳楼", "8票", "凤凰古城", "16票"), options(vote));
		assertEquals(List.of(), AppTestSupport.plainSecrets());
	}

	@Test
	public void votedUserSeesTheResultAndASecondVoteIsRefused() throws Exception {
		// The user 湘君 has already voted on 1005, so voting with the negative button after logging
		// in as that user must end in the 您已经投过票了 toast.
		VotesActivity open = openVote("1005");
		open.findViewById(R.id.negative).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.settle();
		AppTestSupport.loginFor(open, "湘君", "xiangjun");
		assertTrue(AppTestSupport.waitFor(() -> "您已经投过票了".equals(ShadowToast.getTextOfLatestToast())));

		// Opening the vote again must show 12票 and list 湘君 in the reply view, and its first
		// related item must open the article with ID 1002.
		VotesActivity vote = openVote("1005");
		assertTrue(options(vote).contains("12票"));
		assertTrue(AppTestSupport.texts(vote.findViewById(R.id.replyview)).contains("湘君"));
		LinearLayout related = (LinearLayout) vote.findViewById(R.id.related);
		assertEquals("长沙地铁六号线全线贯通", AppTestSupport.texts(related).get(0));
		related.getChildAt(0).performClick();
		assertEquals("1002", AppTestSupport.nextIntent(vote, NewsDetailActivity.class).getStringExtra("ID"));
	}
}

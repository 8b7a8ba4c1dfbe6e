/*
 * Robolectric tests of the article screen: the HTML it loads into its WebView, the reply count,
 * the related-news list, opening the image viewer from an image tap, and the share sheet's
 * outcomes. page() reads the last loadDataWithBaseURL call recorded by the WebView's shadow, so
 * each test waits until that HTML holds a known headline before asserting. A related article opens
 * in the running activity through newIntent, and the checks after it show that the page, the reply
 * count and the related list are replaced rather than appended to.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.elrotor.mobile.hnrb.unit.JsObject_Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The article with its images and related news, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

	@Before
	public void setUp() throws Exception {
		// Resets CmsServer's data and the image caches so each test loads the same articles.
		AppTestSupport.server();
	}

	/**
	 * Also used by CollectReplyTest; the screen takes the article id from the "ID" extra.
	 */
	static Intent article(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class);
		intent.putExtra("ID", id);
		return intent;
	}

	private static String page(NewsDetailActivity detail) {
		ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) detail.findViewById(R.id.webview))
				.getLastLoadDataWithBaseURL();
		// Before any load the shadow has no record, so returning an empty string keeps the
		// contains() checks false instead of throwing.
		return load == null ? "" : load.data;
	}

	@Test
	public void articleShowsItsPageImagesReplyCountAndRelatedNews() throws Exception {
		NewsDetailActivity detail = AppTestSupport.start(article("1001"));
		assertTrue(AppTestSupport.waitFor(() -> page(detail).contains("省委常委会召开会议研究部署经济工作")));
		String html = page(detail);
		assertTrue(html.contains("来源：湖南日报"));
		assertTrue(html.contains("2026-12-10 09:30"));
		// Each image marker in the body becomes an img tag whose onclick passes the image's index,
		// counted from 0; no marker may remain.
		assertTrue(html.contains("<img src=\"http://cms.portal.example/uploads/1001_0.jpg\" width=\"")
				&& html.contains("onclick=\"onclickimage(0)\""));
		assertTrue(html.contains("onclick=\"onclickimage(1)\"") && !html.contains("<!--IMG#"));
		// Article 1001 has two replies on the server.
		assertEquals("2", ((Button) detail.findViewById(R.id.replynum)).getText().toString());
		LinearLayout related = (LinearLayout) detail.findViewById(R.id.relatedcontainer);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.relatedview).getVisibility());
		assertEquals("长沙地铁六号线全线贯通", ((TextView) related.getChildAt(0).findViewById(R.id.title)).getText().toString());

		related.getChildAt(0).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		// The related row starts NewsDetailActivity again; newIntent hands that intent to the same
		// instance, as a single-top start would.
		AppTestSupport.newIntent(detail, next);
		assertTrue(AppTestSupport.waitFor(() -> page(detail).contains("长沙地铁6号线今日全线贯通")));
		assertEquals("12", ((Button) detail.findViewById(R.id.replynum)).getText().toString());
		// Only one related view is left, so the container is cleared before the new article's list
		// is added.
		assertEquals(1, ((LinearLayout) detail.findViewById(R.id.relatedcontainer)).getChildCount());
	}

	@Test
	public void tappedImageOpensTheViewerAtThatImage() throws Exception {
		NewsDetailActivity detail = AppTestSupport.start(article("1001"));
		assertTrue(AppTestSupport.waitFor(() -> page(detail).contains("onclickimage(1)")));
		// The page's onclickimage calls this object registered as "onimage", so calling
		// onclick("1") does what tapping the second image does.
		JsObject_Image onimage = (JsObject_Image) shadowOf((WebView) detail.findViewById(R.id.webview))
				.getJavascriptInterface("onimage");
		onimage.onclick("1");
		PhotoShowActivity viewer = AppTestSupport.next(detail, PhotoShowActivity.class);
		// Index 1 opens pager item 1, and the label counts from one over the total, so it reads
		// 2/2.
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.index)).getText().toString());
		assertEquals(1, ((HackyViewPager) viewer.findViewById(R.id.view_pager)).getCurrentItem());
	}

	/** Picks the platform in the share sheet, then shares or cancels on its page. */
	private static void share(int platform, int button) throws Exception {
		// Picks the row at that index in the share sheet; the next dialog is that platform's page,
		// whose button shares or cancels.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(platform);
		AppTestSupport.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppTestSupport.settle();
	}

	@Test
	public void shareReportsTheOutcomeOfEachPlatform() throws Exception {
		NewsDetailActivity detail = AppTestSupport.start(article("1001"));
		detail.getSupportActionBar().getCustomView().findViewById(R.id.share).performClick();
		share(0, AlertDialog.BUTTON_POSITIVE);
		assertEquals("微信分享成功！", ShadowToast.getTextOfLatestToast());

		// The vote screen has the same share flow; row 3 with the negative button reports a cancel
		// for that platform.
		Intent voteIntent = new Intent(detail, VotesActivity.class).putExtra("ID", "1005");
		VotesActivity vote = AppTestSupport.start(voteIntent);
		vote.getSupportActionBar().getCustomView().findViewById(R.id.share).performClick();
		share(3, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("取消新浪微博分享！", ShadowToast.getTextOfLatestToast());
	}
}

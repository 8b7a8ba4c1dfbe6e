/*
 * Tests the settings screen: the cache size label, clearing the cache, and the help and web pages
 * it opens. The cache test launches the app and logs in, then waits for files in the cache
 * directory. It checks that clearing empties that directory but keeps the login and the saved
 * column records.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.elrotor.mobile.hnrb.unit.NewsColumnInfo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

/** Settings, the cache, help and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	private static String cacheSize(SettingsActivity settings) {
		return ((TextView) settings.findViewById(R.id.cachesize)).getText().toString();
	}

	/**
	 * Counts the files under dir recursively; a directory counts only by what it contains, and a
	 * null listing counts as zero.
	 */
	private static long cacheFiles(File dir) {
		long count = 0;
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			count += files[i].isDirectory() ? cacheFiles(files[i]) : 1;
		}
		return count;
	}

	@Test
	public void cacheSizeIsShownAndClearingEmptiesOnlyTheCache() throws Exception {
		MainTabHostActivity main = (MainTabHostActivity) AppTestSupport.launch();
		// Logs in first so the test can later confirm that clearing the cache leaves the login in
		// place.
		AppTestSupport.login("demo", "123456");
		File cache = AppTestSupport.app().getCacheDir();
		assertTrue(AppTestSupport.waitFor(() -> cacheFiles(cache) > 0));
		main.getSupportActionBar().getCustomView().findViewById(R.id.left).performClick();
		SettingsActivity settings = AppTestSupport.next(main, SettingsActivity.class);
		assertTrue(AppTestSupport.waitFor(() -> !cacheSize(settings).isEmpty()));
		assertNotEquals("0.00B", cacheSize(settings));
		// The label is a number with exactly two decimals and a unit of B, KB or MB, as in
		// 12.34KB; 0.00B is the value expected for an empty cache.
		assertTrue(cacheSize(settings).matches("\\d+\\.\\d\\d(B|KB|MB)"));

		settings.findViewById(R.id.clearcache).performClick();
		// A progress dialog shows while clearing runs.
		assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
		assertTrue(AppTestSupport.waitFor(() -> "0.00B".equals(cacheSize(settings))));
		assertEquals(0, cacheFiles(cache));
		// Clearing must keep the login and the four records NewsColumnInfo.getAll returns.
		assertTrue(AppTestSupport.app().isLogin());
		assertEquals(4, NewsColumnInfo.getAll(settings).size());
	}

	@Test
	public void helpAndWebPagesOpenFromSettings() throws Exception {
		SettingsActivity settings = AppTestSupport.start(new Intent(AppTestSupport.app(), SettingsActivity.class));
		settings.findViewById(R.id.usehelp).performClick();
		Intent help = AppTestSupport.nextIntent(settings, HelpActivity.class);
		assertEquals("setting", help.getAction());
		HelpActivity helpScreen = AppTestSupport.start(help);
		helpScreen.onBackPressed();
		assertTrue(helpScreen.isFinishing());

		// The three arrays line up by index: a settings row, the title its web page must show, and
		// the URL its WebView must load last.
		int[] rows = { R.id.apprecommend, R.id.business, R.id.about };
		String[] titles = { "晨光新闻", "商务合作", "关于我们" };
		String[] urls = { "http://app.newsportal.example/3g/api/?action=recommend&source=hnrb",
				"http://paper.newsportal.example/mobile/about/swhz.html",
				"http://paper.newsportal.example/mobile/about/gywm.html" };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			WebDetailActivity page = AppTestSupport.next(settings, WebDetailActivity.class);
			View bar = page.getSupportActionBar().getCustomView();
			assertEquals(titles[i], ((TextView) bar.findViewById(R.id.titlername)).getText().toString());
			WebView web = AppTestSupport.find(page.getWindow().getDecorView(), WebView.class).get(0);
			assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
		}
	}
}

/*
 * Tests the photo-set screen and the photo download service. open starts GetPhotoShowActivity for
 * an ID and waits until the page counter shows the expected total. The tests then page the pager,
 * toggle the bars with taps and load a second set into the same activity. They run
 * DownloadFileService by hand from the intents the activity recorded and check the saved files,
 * toasts, notification and error broadcast.
 */
package cn.com.elrotor.mobile.hnrb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.elrotor.mobile.hnrb.downlloadfilebythreadpoint.DownloadFileService;
import cn.com.elrotor.mobile.hnrb.unit.Content;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

/** The photo set and downloading a photo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSetTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
	}

	/**
	 * The expected total is 3 pages for set 1003 and 2 for any other ID, so the counter must end
	 * in a slash and that number, as in 1/3.
	 */
	private static GetPhotoShowActivity open(String id) throws Exception {
		Intent intent = new Intent(AppTestSupport.app(), GetPhotoShowActivity.class).putExtra("ID", id);
		GetPhotoShowActivity photos = AppTestSupport.start(intent);
		assertTrue(AppTestSupport.waitFor(() -> text(photos, R.id.index).endsWith("/" + (id.equals("1003") ? 3 : 2))));
		return photos;
	}

	private static String text(GetPhotoShowActivity photos, int id) {
		return ((TextView) photos.findViewById(id)).getText().toString();
	}

	@Test
	public void photoSetPagesWithItsCaptionsAndATapTogglesTheBars() throws Exception {
		GetPhotoShowActivity photos = open("1003");
		assertEquals("橘子洲头", text(photos, R.id.title));
		assertEquals("1/3", text(photos, R.id.index));
		assertEquals("橘子洲头冬日晨雾", text(photos, R.id.content));
		HackyViewPager pager = (HackyViewPager) photos.findViewById(R.id.view_pager);
		// Jumping to index 2 shows the third photo, and the title, counter and caption all follow.
		pager.setCurrentItem(2);
		AppTestSupport.settle();
		assertEquals("湘江大桥", text(photos, R.id.title));
		assertEquals("3/3", text(photos, R.id.index));
		assertEquals("湘江大桥车流", text(photos, R.id.content));

		PhotoView photo = AppTestSupport.find(pager, PhotoView.class).get(0);
		// Calls the tap listener directly: the first tap hides both the action bar and view2, and
		// the second tap shows both again.
		photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
		AppTestSupport.settle();
		assertFalse(photos.getSupportActionBar().isShowing());
		assertEquals(View.GONE, photos.findViewById(R.id.view2).getVisibility());
		photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
		AppTestSupport.settle();
		assertTrue(photos.getSupportActionBar().isShowing());
		assertEquals(View.VISIBLE, photos.findViewById(R.id.view2).getVisibility());

		// Records set 1003's photo views before set 1018 is delivered to the same activity.
		pager.setCurrentItem(0);
		List<PhotoView> oldPages = AppTestSupport.find(pager, PhotoView.class);
		// After the new intent, the pager's adapter must hold 2 pages and share no PhotoView
		// instance with the old set, so the pages are rebuilt rather than reused.
		AppTestSupport.newIntent(photos, new Intent(photos, GetPhotoShowActivity.class).putExtra("ID", "1018"));
		assertTrue(AppTestSupport.waitFor(() -> text(photos, R.id.title).equals("韶山冲")));
		assertEquals("1/2", text(photos, R.id.index));
		assertEquals(2, pager.getAdapter().getCount());
		List<PhotoView> pages = AppTestSupport.find(pager, PhotoView.class);
		assertFalse(pages.isEmpty());
		assertTrue(Collections.disjoint(oldPages, pages));
	}

	/** Runs the service the activity started, as Android would. */
	private static ServiceController<DownloadFileService> runService(GetPhotoShowActivity photos) {
		// Robolectric records startService instead of running it. The recorded intent is therefore
		// checked to target DownloadFileService and built into a service that is created and given
		// a start with id 1.
		Intent started = shadowOf(photos).getNextStartedService();
		assertEquals(DownloadFileService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(DownloadFileService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void downloadSavesTheServedPhotoAndQueuesASecondOne() throws Exception {
		GetPhotoShowActivity photos = open("1003");
		View download = photos.getSupportActionBar().getCustomView().findViewById(R.id.download);
		download.performClick();
		// The download control stays unclickable while a download runs, so the test re-enables it
		// by hand to queue the second photo.
		assertFalse(download.isClickable());
		ServiceController<DownloadFileService> service = runService(photos);
		((HackyViewPager) photos.findViewById(R.id.view_pager)).setCurrentItem(1);
		download.setClickable(true);
		download.performClick();
		// The same service instance receives the second intent as start id 2, so both downloads
		// run in one service.
		service.withIntent(shadowOf(photos).getNextStartedService()).startCommand(0, 2);

		// Saved files are named from the set ID and the page index, as 1003_p0.jpg for page 0.
		File first = new File(Content.getLocalFolder(), "1003_p0.jpg");
		File second = new File(Content.getLocalFolder(), "1003_p1.jpg");
		// Waits for the second photo's finished toast and then expects the first one's too; each
		// toast ends with the local folder path.
		assertTrue(AppTestSupport.waitFor(() -> ShadowToast.showedToast("1003_p1.jpg下载完成,保存于" + Content.getLocalFolder())));
		assertTrue(ShadowToast.showedToast("1003_p0.jpg下载完成,保存于" + Content.getLocalFolder()));
		// The first file must match the bytes the server returns for the same URL, while the
		// second only needs to be non-empty.
		try (InputStream served = new URL("http://cms.portal.example/uploads/1003_p0.jpg").openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(first.toPath()));
		}
		assertTrue(second.length() > 0);
		// Once both downloads end, the control is clickable again and notification id 1 shows the
		// finished label in its content view.
		assertTrue(download.isClickable());
		Notification done = shadowOf((NotificationManager) photos.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertTrue(AppTestSupport.texts(done.contentView.apply(photos, null)).contains("下载完成"));
	}

	@Test
	public void badUrlEndsInTheErrorBroadcastWithNoFile() throws Exception {
		GetPhotoShowActivity photos = open("1003");
		View download = photos.getSupportActionBar().getCustomView().findViewById(R.id.download);
		download.performClick();
		Intent started = shadowOf(photos).getNextStartedService();
		// Swaps the recorded url extra for a missing file before the service runs, so the download
		// fails.
		started.putExtra("url", "http://cms.portal.example/uploads/missing.txt");
		Robolectric.buildService(DownloadFileService.class, started).create().startCommand(0, 1);
		// Failure also re-enables the control. It leaves no file of that name, and a broadcast
		// with action DownloadFile_Error is sent.
		assertTrue(AppTestSupport.waitFor(() -> download.isClickable()));
		assertFalse(new File(Content.getLocalFolder(), "missing.txt").exists());
		assertTrue(shadowOf(AppTestSupport.app()).getBroadcastIntents().stream()
				.anyMatch(i -> "DownloadFile_Error".equals(i.getAction())));

		// Android passes a null intent when it restarts a service after its process died; on that
		// start the service must stop itself.
		DownloadFileService restarted = Robolectric.buildService(DownloadFileService.class).create().get();
		restarted.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(restarted).isStoppedBySelf());
	}
}

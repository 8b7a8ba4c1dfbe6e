/*
 * Launches the app as a test and waits three seconds of wall time. It then prints to standard
 * output the tab labels, the home columns, the rows of every shown list that has an adapter, and
 * the latest toast if any. It asserts nothing, so it passes whatever the screen shows.
 */
package cn.com.elrotor.mobile.hnrb;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android's launcher would (the README's start command runs it) and prints what
 * the main screen shows: the tabs, the home columns, the rows each list shows and any toast.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppTestSupport.server();
		Activity main = AppTestSupport.launch();
		// waitFor serves as a delay here: the condition becomes true only once three seconds have
		// passed, and its result is ignored.
		long until = System.currentTimeMillis() + 3000;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		StringBuilder out = new StringBuilder("\n=== ").append(main.getClass().getSimpleName()).append(" ===\n");
		out.append("tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			out.append(" [").append(String.join(" ", AppTestSupport.texts(tabs.getChildTabViewAt(i)))).append("]");
		}
		out.append("\nhome columns:");
		for (String column : AppTestSupport.homeTabs((MainTabHostActivity) main)) {
			out.append(" [").append(column).append("]");
		}
		out.append('\n');
		// Skips lists that are hidden or have no adapter yet.
		for (AdapterView<?> list : AppTestSupport.find(main.getWindow().getDecorView(), AdapterView.class)) {
			if (list.isShown() && list.getAdapter() != null) {
				out.append("list ").append(list.getClass().getSimpleName()).append(":\n");
				for (String row : AppTestSupport.rows(list)) {
					out.append("  - ").append(row).append('\n');
				}
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		System.out.println(out);
	}
}

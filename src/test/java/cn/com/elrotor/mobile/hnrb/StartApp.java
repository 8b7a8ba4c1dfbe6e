package cn.com.elrotor.mobile.hnrb;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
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
		long until = System.currentTimeMillis() + 3000;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > until);
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		StringBuilder out = new StringBuilder("\n=== ").append(main.getClass().getSimpleName()).append(" ===\n");
		out.append("tabs:");
		for (int i = 0; i < tabs.getTabCount(); i++) {
			out.append(" [").append(String.join(" ", AppTestSupport.texts(tabs.getChildTabViewAt(i)))).append("]");
		}
		out.append("\nhome columns:");
		PagerAdapter columns = ((MainTabHostActivity) main).getHomeFragment().viewPager.getAdapter();
		for (int i = 0; i < columns.getCount(); i++) {
			out.append(" [").append(columns.getPageTitle(i)).append("]");
		}
		out.append('\n');
		printLists(main.getWindow().getDecorView(), out);
		if (ShadowToast.getLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		System.out.println(out);
	}

	private static void printLists(View view, StringBuilder out) {
		if (view instanceof AdapterView && view.isShown()) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			out.append("list ").append(view.getClass().getSimpleName()).append(":\n");
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, (ViewGroup) view);
				out.append("  - ").append(String.join(" | ", AppTestSupport.texts(row))).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printLists(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}

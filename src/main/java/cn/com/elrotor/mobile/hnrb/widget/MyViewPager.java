/*
 * A ViewPager that, on each touch event it intercepts or handles, asks two enclosing scrollers to
 * stop intercepting. These are the home fragment's pager, when the context is MainTabHostActivity,
 * and a PullToRefreshListView registered through the setter. The paging itself is left to the base
 * class, so horizontal swipes on this pager are not taken over by the outer pager or the list.
 */
package cn.com.elrotor.mobile.hnrb.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.com.elrotor.mobile.hnrb.MainTabHostActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class MyViewPager extends ViewPager {

	/**
	 * Optional: it stays null until the setter is called, and each handler skips it while null.
	 */
	private PullToRefreshListView pullToRefreshListView;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, int sideBuffer) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullToRefreshListView(
			PullToRefreshListView pullToRefreshListView) {
		this.pullToRefreshListView = pullToRefreshListView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// getAction() is compared unmasked, so multi-touch events such as a second pointer going
		// down carry index bits. They match no case and fall to default without any request.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The cast is only tried when this view's context is the hosting activity; under any
			// other context only the list is told.
			if (getContext() instanceof MainTabHostActivity) {
				MainTabHostActivity m = (MainTabHostActivity) getContext();
				// On a ViewGroup this request also travels up through its parents. Because a
				// ViewGroup clears the flag when a new gesture starts, the request is repeated on
				// every action.
				m.getHomeFragment().viewPager
						.requestDisallowInterceptTouchEvent(true);
			}
			if (pullToRefreshListView != null) {
				pullToRefreshListView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (getContext() instanceof MainTabHostActivity) {
				MainTabHostActivity m = (MainTabHostActivity) getContext();
				m.getHomeFragment().viewPager
						.requestDisallowInterceptTouchEvent(true);
			}
			if (pullToRefreshListView != null) {
				pullToRefreshListView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (getContext() instanceof MainTabHostActivity) {
				MainTabHostActivity m = (MainTabHostActivity) getContext();
				m.getHomeFragment().viewPager
						.requestDisallowInterceptTouchEvent(true);
			}
			if (pullToRefreshListView != null) {
				pullToRefreshListView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (getContext() instanceof MainTabHostActivity) {
				MainTabHostActivity m = (MainTabHostActivity) getContext();
				m.getHomeFragment().viewPager
						.requestDisallowInterceptTouchEvent(true);
			}
			if (pullToRefreshListView != null) {
				pullToRefreshListView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		default:
			break;
		}
		// The return value comes only from the base pager, so the requests above never change
		// whether this pager intercepts.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Repeats the same requests for events this pager consumes itself, since once it owns the
		// gesture its onInterceptTouchEvent is no longer called for it.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getContext() instanceof MainTabHostActivity) {
				MainTabHostActivity m = (MainTabHostActivity) getContext();
				m.getHomeFragment().viewPager
						.requestDisallowInterceptTouchEvent(true);
			}
			if (pullToRefreshListView != null) {
				pullToRefreshListView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (getContext() instanceof MainTabHostActivity) {
				MainTabHostActivity m = (MainTabHostActivity) getContext();
				m.getHomeFragment().viewPager
						.requestDisallowInterceptTouchEvent(true);
			}
			if (pullToRefreshListView != null) {
				pullToRefreshListView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (getContext() instanceof MainTabHostActivity) {
				MainTabHostActivity m = (MainTabHostActivity) getContext();
				m.getHomeFragment().viewPager
						.requestDisallowInterceptTouchEvent(true);
			}
			if (pullToRefreshListView != null) {
				pullToRefreshListView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (getContext() instanceof MainTabHostActivity) {
				MainTabHostActivity m = (MainTabHostActivity) getContext();
				m.getHomeFragment().viewPager
						.requestDisallowInterceptTouchEvent(true);
			}
			if (pullToRefreshListView != null) {
				pullToRefreshListView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

}

package cn.com.elrotor.mobile.hnrb.widget.ViewFlow;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * 横向翻页的AdapterView（广告轮播）：手指滑动翻页，可定时自动翻页，点击交给 OnItemClickListener
 */
public class ViewFlow extends AdapterView<Adapter> {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter mAdapter;
	private int mCurrent = 0;
	private int mSideBuffer = 1;
	private FlowIndicator mIndicator;
	private long mTimeSpan = 3000;
	private final Handler mHandler = new Handler();
	private boolean mAutoFlowing;
	private float mDownX;
	private boolean mMoved;
	private final int mTouchSlop;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}
	};

	private final Runnable mAutoFlow = new Runnable() {
		@Override
		public void run() {
			if (mAdapter != null && mAdapter.getCount() > 0) {
				setSelection((mCurrent + 1) % mAdapter.getCount());
			}
			mHandler.postDelayed(this, mTimeSpan);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	/** 当前页两边要保留的页数：页数很少，全部页都会建好 */
	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setViewFlow(this);
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		mAutoFlowing = true;
		mHandler.removeCallbacks(mAutoFlow);
		mHandler.postDelayed(mAutoFlow, mTimeSpan);
	}

	/** 自动翻页只在显示时进行：移出窗口时停下，重新显示时再开始 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAutoFlowing) {
			startAutoFlowTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mAutoFlow);
		super.onDetachedFromWindow();
	}

	@Override
	public View getSelectedView() {
		return mCurrent < getChildCount() ? getChildAt(mCurrent) : null;
	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrent;
	}

	@Override
	public void setSelection(int position) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0) {
			return;
		}
		int old = mCurrent;
		mCurrent = Math.max(0, Math.min(position, count - 1));
		scrollTo(mCurrent * getWidth(), 0);
		if (mIndicator != null) {
			mIndicator.onScrolled(mCurrent * getWidth(), 0, old * getWidth(), 0);
			mIndicator.onSwitched(getSelectedView(), mCurrent);
		}
	}

	/** 按适配器重建全部页（广告页数很少） */
	private void populate() {
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
		}
		setSelection(count == 0 ? 0 : Math.min(mCurrent, count - 1));
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(mCurrent * width, 0);
	}

	/** 点击交给各页自己的视图，横向滑动超过 touchSlop 才由 ViewFlow 接管 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mMoved = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			mMoved = true;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return mMoved;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mMoved = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			mMoved |= Math.abs(dx) > mTouchSlop;
			if (mMoved) {
				scrollTo((int) (mCurrent * getWidth() - dx), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
			float delta = ev.getX() - mDownX;
			if (!mMoved) {
				View child = getSelectedView();
				if (child != null) {
					performItemClick(child, mCurrent, mAdapter.getItemId(mCurrent));
				}
			} else if (Math.abs(delta) > getWidth() / 4) {
				setSelection(mCurrent + (delta < 0 ? 1 : -1));
			} else {
				setSelection(mCurrent);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			setSelection(mCurrent);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}

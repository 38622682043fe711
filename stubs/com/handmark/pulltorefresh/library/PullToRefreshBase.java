/*
 * Small working replacement, written for this app, of the pull-to-refresh widget library's base
 * class (not served by any registry): a vertical layout around one scrolling view; dragging that
 * view past its start (or end) by more than a threshold and letting go shows a progress row and
 * calls the refresh listener, until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() { return this == PULL_FROM_START || this == BOTH; }
		boolean permitsPullFromEnd() { return this == PULL_FROM_END || this == BOTH; }
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final FrameLayout mHeader, mFooter;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mListener;
	private OnRefreshListener2<T> mListener2;
	private boolean mRefreshing;
	private final int mTouchSlop, mThreshold;
	private float mDownY;
	private int mPulling; // 0 none, 1 from start, -1 from end

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (64 * context.getResources().getDisplayMetrics().density);
		mHeader = newIndicator(context);
		mFooter = newIndicator(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	private static FrameLayout newIndicator(Context context) {
		FrameLayout f = new FrameLayout(context);
		f.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		return f;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its first item at the top, so a pull down may start. */
	protected abstract boolean isReadyForPullStart();

	/** True when the view shows its last item at the bottom, so a pull up may start. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public Mode getMode() {
		return mMode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
		mListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener2 = listener;
		mListener = null;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Ends the refresh: the progress row goes away. */
	public void onRefreshComplete() {
		mRefreshing = false;
		setIndicatorHeight(mHeader, 0);
		setIndicatorHeight(mFooter, 0);
	}

	private void setIndicatorHeight(View indicator, int h) {
		LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
		if (lp.height != h) {
			lp.height = h;
			indicator.setLayoutParams(lp);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED || mRefreshing) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			if (dy > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) mPulling = 1;
			else if (-dy > mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) mPulling = -1;
			return mPulling != 0;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mPulling == 0) return false;
		int distance = (int) Math.max(0, (ev.getY() - mDownY) * mPulling / 2);
		View indicator = mPulling > 0 ? mHeader : mFooter;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setIndicatorHeight(indicator, distance);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean fromStart = mPulling > 0;
			mPulling = 0;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && distance >= mThreshold) {
				setIndicatorHeight(indicator, mThreshold);
				mRefreshing = true;
				if (mListener != null) mListener.onRefresh(this);
				else if (mListener2 != null) {
					if (fromStart) mListener2.onPullDownToRefresh(this);
					else mListener2.onPullUpToRefresh(this);
				}
			} else {
				setIndicatorHeight(indicator, 0);
			}
			return true;
		}
		return true;
	}
}

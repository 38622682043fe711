package com.melrenia.app.slidingmenu;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu behind the activity's screen at its left side. The drawer takes the activity's content
 * into itself; opening slides that content to the right and shows the menu, closing slides it
 * back. While open, a touch on the part of the content still shown closes the drawer. A new
 * drawer made for the same activity takes the place of the previous one.
 */
public class SimpleSideDrawer extends FrameLayout {
	private final FrameLayout mAbove;
	private final FrameLayout mBehind;
	private final int mMenuWidth;
	private View mBehindView;
	private boolean mClosed = true;

	public SimpleSideDrawer(Activity act) {
		super(act);
		ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
		mMenuWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
		mBehind = new FrameLayout(act);
		mBehind.setVisibility(INVISIBLE);
		mAbove = new FrameLayout(act);

		ViewGroup from = content;
		if (content.getChildCount() == 1 && content.getChildAt(0) instanceof SimpleSideDrawer)
			from = ((SimpleSideDrawer) content.getChildAt(0)).mAbove;
		while (from.getChildCount() > 0) {
			View v = from.getChildAt(0);
			from.removeViewAt(0);
			mAbove.addView(v);
		}
		content.removeAllViews();

		addView(mBehind, new LayoutParams(mMenuWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu from the layout and returns it. */
	public View setLeftBehindContentView(int layoutId) {
		mBehind.removeAllViews();
		mBehindView = LayoutInflater.from(getContext()).inflate(layoutId, mBehind, false);
		mBehind.addView(mBehindView);
		return mBehindView;
	}

	public View getLeftBehindView() {
		return mBehindView;
	}

	/** The background shown behind the screen's own views. */
	@SuppressWarnings("deprecation")
	public void setBackgroundBG(Drawable d) {
		mAbove.setBackgroundDrawable(d);
	}

	public boolean isClosed() {
		return mClosed;
	}

	public void toggleLeftDrawer() {
		if (mClosed) openLeftSide();
		else closeLeftSide();
	}

	private void openLeftSide() {
		mClosed = false;
		mBehind.setVisibility(VISIBLE);
		mAbove.animate().translationX(mMenuWidth).setDuration(250).withEndAction(null);
	}

	public void closeLeftSide() {
		mClosed = true;
		mAbove.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
			public void run() {
				if (mClosed) mBehind.setVisibility(INVISIBLE);
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !mClosed && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() >= mMenuWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mClosed && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() >= mMenuWidth) {
			closeLeftSide();
			return true;
		}
		return super.onTouchEvent(ev);
	}
}

package com.melrenia.app.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text with a count badge at its right top corner, hidden while the count is 0.
 */
public class BadgeTextView extends TextView {
	private int mCount;

	public BadgeTextView(Context context) {
		super(context);
	}

	public BadgeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BadgeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCount(int count) {
		mCount = count;
		invalidate();
	}

	public int getCount() {
		return mCount;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Badge.draw(canvas, getResources().getDisplayMetrics().density, getWidth(), 0, mCount);
	}
}

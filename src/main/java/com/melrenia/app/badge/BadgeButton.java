package com.melrenia.app.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with a count badge at its right top corner, hidden while the count is 0.
 */
public class BadgeButton extends Button {
	private int mCount;

	public BadgeButton(Context context) {
		super(context);
	}

	public BadgeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BadgeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCount(int count) {
		mCount = count;
		invalidate();
	}

	public int getCount() {
		return mCount;
	}

	/** The icon left of the text; null removes it. */
	public void setLeftDrawble(Drawable d) {
		setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Badge.draw(canvas, getResources().getDisplayMetrics().density, getWidth(), 0, mCount);
	}
}

package com.melrenia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image that is checked and unchecked by a click, like a check box. When selectable, a checked
 * image is drawn dimmed with a check mark; when not, the image is left as it is.
 */
public class CheckImageView extends ImageView implements Checkable {
	private boolean mChecked;
	private boolean mSelectable = true;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CheckImageView(Context context) {
		super(context);
	}

	public CheckImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			invalidate();
		}
	}

	public void toggle() {
		setChecked(!mChecked);
	}

	/** false: the checked state no longer changes the image. */
	public void setSelectable(boolean selectable) {
		mSelectable = selectable;
		invalidate();
	}

	/** A click toggles the state before the click listener reads it. */
	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mSelectable || !mChecked) return;
		int w = getWidth(), h = getHeight();
		canvas.drawColor(0x66000000);
		mPaint.setColor(Color.WHITE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(Math.max(2, w / 10f));
		canvas.drawLine(w * 0.25f, h * 0.5f, w * 0.45f, h * 0.7f, mPaint);
		canvas.drawLine(w * 0.45f, h * 0.7f, w * 0.75f, h * 0.3f, mPaint);
	}
}

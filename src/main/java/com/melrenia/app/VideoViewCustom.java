/*
 * setDimensions stores a forced size and requests a layout pass; onMeasure then applies that size
 * in place of the video's own.
 */
package com.melrenia.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that takes the size given by setDimensions instead of the video's own.
 */
public class VideoViewCustom extends VideoView {
	private int mForceWidth, mForceHeight;

	public VideoViewCustom(Context context) {
		super(context);
	}

	public VideoViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoViewCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDimensions(int w, int h) {
		mForceWidth = w;
		mForceHeight = h;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sizes must be positive; with either at 0, as before any call, VideoView measures as
		// usual.
		if (mForceWidth > 0 && mForceHeight > 0) setMeasuredDimension(mForceWidth, mForceHeight);
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

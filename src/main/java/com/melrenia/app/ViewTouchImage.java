/*
 * Turns touches into image matrix changes. Each gesture copies the current matrix into mStart and
 * rebuilds from that copy on every move, so changes do not pile up across moves. Every mode change
 * goes through setMode, which tells the listener only when the mode differs.
 */
package com.melrenia.app;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image moved by one finger and zoomed by two (scale type MATRIX). The PanAndZoomListener
 * hears the mode whenever it changes: NONE when no finger is down, DRAG, ZOOM.
 */
public class ViewTouchImage extends ImageView {
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;

	public interface PanAndZoomListener {
		void onPanZoomChanged(int mode);
	}

	private PanAndZoomListener mListener;
	private int mMode = NONE;
	private final Matrix mStart = new Matrix();
	private float mDownX, mDownY, mStartDist, mMidX, mMidY;

	public ViewTouchImage(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ViewTouchImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public ViewTouchImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	public void setPanAndZoomListener(PanAndZoomListener listener) {
		mListener = listener;
	}

	private void setMode(int mode) {
		if (mode == mMode) return;
		mMode = mode;
		if (mListener != null) mListener.onPanZoomChanged(mode);
	}

	/**
	 * Uses the first two pointers, so callers need at least two down.
	 */
	private static float distance(MotionEvent e) {
		float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStart.set(getImageMatrix());
			mDownX = e.getX();
			mDownY = e.getY();
			setMode(DRAG);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mStartDist = distance(e);
			// Fingers under 10 pixels apart start no zoom, which avoids a huge scale from a tiny
			// start distance; the mode stays DRAG.
			if (mStartDist > 10f) {
				mStart.set(getImageMatrix());
				mMidX = (e.getX(0) + e.getX(1)) / 2;
				mMidY = (e.getY(0) + e.getY(1)) / 2;
				setMode(ZOOM);
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			// Starting from mStart makes the change the total since the gesture began: fingers 100
			// px apart at start and 150 now give scale 1.5 around the first midpoint.
			Matrix m = new Matrix(mStart);
			if (mMode == DRAG) {
				m.postTranslate(e.getX() - mDownX, e.getY() - mDownY);
			} else if (mMode == ZOOM && e.getPointerCount() > 1) {
				float scale = distance(e) / mStartDist;
				m.postScale(scale, scale, mMidX, mMidY);
			} else {
				// In ZOOM with one pointer, or in NONE, the matrix is left as it is.
				break;
			}
			setImageMatrix(m);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left down goes on dragging from where it is.
			int rest = e.getActionIndex() == 0 ? 1 : 0;
			mStart.set(getImageMatrix());
			mDownX = e.getX(rest);
			mDownY = e.getY(rest);
			setMode(DRAG);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setMode(NONE);
			break;
		}
		// Returning true for every event keeps the rest of the gesture coming to this view.
		return true;
	}
}

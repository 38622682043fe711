/*
 * Small working replacement, written for this app, of the dynamic grid library's view (not served
 * by any registry): a GridView whose items, in edit mode, are moved by dragging one onto another
 * cell; the adapter (a BaseDynamicGridAdapter) then holds them in the new order.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class DynamicGridView extends GridView {
	private boolean mEditMode;
	private int mDragFrom = INVALID_POSITION;

	public DynamicGridView(Context context) {
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	public void startEditMode() {
		mEditMode = true;
		mDragFrom = INVALID_POSITION;
	}

	public void stopEditMode() {
		mEditMode = false;
		mDragFrom = INVALID_POSITION;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mEditMode || !(getAdapter() instanceof BaseDynamicGridAdapter)) return super.onTouchEvent(ev);
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The long press that started edit mode may still be down: its item is the one dragged.
			mDragFrom = position;
			break;
		case MotionEvent.ACTION_UP:
			if (mDragFrom != INVALID_POSITION && position != INVALID_POSITION && position != mDragFrom)
				((BaseDynamicGridAdapter) getAdapter()).reorderItems(mDragFrom, position);
			mDragFrom = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragFrom = INVALID_POSITION;
			break;
		}
		return true;
	}
}

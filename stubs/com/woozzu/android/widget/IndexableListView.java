/*
 * Small working replacement, written for this app, of the indexable list library's list (not
 * served by any registry): with fast scroll on and an adapter that is a SectionIndexer, an index
 * bar of the adapter's sections runs down the right side; touching a section scrolls the list to
 * its first row.
 */
package com.woozzu.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

public class IndexableListView extends ListView {
	private boolean mIndexEnabled;
	private int mIndexerOffsetY;
	private boolean mIndexing;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mBarWidth;

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mBarWidth = 20 * density;
		mPaint.setTextSize(11 * density);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(0xff666666);
	}

	/** Shows or hides the index bar (the platform's own fast scroller stays off). */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		mIndexEnabled = enabled;
		invalidate();
	}

	/** Starts the index bar that many pixels below the list's top. */
	public void setIndexerOffetY(int offsetY) {
		mIndexerOffsetY = offsetY;
		invalidate();
	}

	private SectionIndexer getIndexer() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private Object[] getSections() {
		SectionIndexer indexer = getIndexer();
		Object[] sections = indexer == null ? null : indexer.getSections();
		return sections == null || sections.length == 0 || !mIndexEnabled ? null : sections;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Object[] sections = getSections();
		if (sections == null) return;
		float rowH = (getHeight() - mIndexerOffsetY) / (float) sections.length;
		float x = getWidth() - mBarWidth / 2;
		for (int i = 0; i < sections.length; i++) {
			canvas.drawText(String.valueOf(sections[i]), x, mIndexerOffsetY + rowH * (i + 0.5f) - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getSections() != null && ev.getAction() == MotionEvent.ACTION_DOWN && inBar(ev)) return true;
		return super.onInterceptTouchEvent(ev);
	}

	private boolean inBar(MotionEvent ev) {
		return ev.getX() >= getWidth() - mBarWidth && ev.getY() >= mIndexerOffsetY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Object[] sections = getSections();
		if (sections != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) mIndexing = inBar(ev);
			if (mIndexing) {
				float rowH = (getHeight() - mIndexerOffsetY) / (float) sections.length;
				int section = Math.max(0, Math.min(sections.length - 1, (int) ((ev.getY() - mIndexerOffsetY) / rowH)));
				int position = getIndexer().getPositionForSection(section);
				if (position >= 0) setSelection(position + getHeaderViewsCount());
				if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) mIndexing = false;
				return true;
			}
		}
		return super.onTouchEvent(ev);
	}
}

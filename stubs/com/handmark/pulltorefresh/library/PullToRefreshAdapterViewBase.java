/*
 * Small working replacement, written for this app, of the pull-to-refresh library's base for
 * list and grid views (not served by any registry): the adapter and listener calls go to the
 * inner view, and a pull may start at its first or last row.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		T v = getRefreshableView();
		if (v.getChildCount() == 0) return true;
		return v.getFirstVisiblePosition() == 0 && v.getChildAt(0).getTop() >= v.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		T v = getRefreshableView();
		int n = v.getChildCount();
		if (n == 0) return true;
		View last = v.getChildAt(n - 1);
		return v.getLastVisiblePosition() == v.getCount() - 1
				&& last.getBottom() <= v.getHeight() - v.getPaddingBottom();
	}
}

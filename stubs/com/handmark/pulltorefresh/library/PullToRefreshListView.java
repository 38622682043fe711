/*
 * Small working replacement, written for this app, of the pull-to-refresh library's list view
 * (not served by any registry): a ListView that refreshes on a pull past its first or last row.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context);
		lv.setId(android.R.id.list);
		// Row 0 is the list's own loading row, which the callers count (their first item is position 1).
		lv.addHeaderView(new FrameLayout(context), null, false);
		return lv;
	}
}

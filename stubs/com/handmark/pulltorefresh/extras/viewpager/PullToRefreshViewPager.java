/*
 * Small working replacement, written for this app, of the pull-to-refresh library's view pager
 * extra (not served by any registry): a ViewPager that refreshes on a pull on its first or last
 * page.
 */
package com.handmark.pulltorefresh.extras.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

	public PullToRefreshViewPager(Context context) {
		super(context);
	}

	public PullToRefreshViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
		ViewPager vp = new ViewPager(context);
		vp.setId(android.R.id.list);
		return vp;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getCurrentItem() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		PagerAdapter a = getRefreshableView().getAdapter();
		return a != null && getRefreshableView().getCurrentItem() == a.getCount() - 1;
	}
}

package com.melrenia.app.badge;

import java.util.HashMap;

/**
 * Holds the badge counts by index, for the tabs of the BadgeTabWidget given to init (index = tab)
 * and for other counters with higher indexes. A changed count redraws the tab bar.
 */
public class BadgeTabManager {
	private static final BadgeTabManager sInstance = new BadgeTabManager();
	private final HashMap<Integer, Integer> mCounts = new HashMap<Integer, Integer>();
	private BadgeTabWidget mTabWidget;

	public static BadgeTabManager getInstance() {
		return sInstance;
	}

	public static void init(BadgeTabWidget tabWidget) {
		sInstance.mTabWidget = tabWidget;
	}

	public void setBadgeAtIndex(int num, int index) {
		synchronized (mCounts) {
			mCounts.put(index, num);
		}
		if (mTabWidget != null) mTabWidget.postInvalidate();
	}

	public int getBadgeNumAtIndex(int index) {
		Integer n;
		synchronized (mCounts) {
			n = mCounts.get(index);
		}
		return n == null ? 0 : n;
	}
}

package com.melrenia.app.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

/**
 * A tab bar that draws on each tab the count BadgeTabManager holds for that tab's index, hidden
 * while the count is 0.
 */
public class BadgeTabWidget extends TabWidget {

	public BadgeTabWidget(Context context) {
		super(context);
	}

	public BadgeTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BadgeTabWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		BadgeTabManager m = BadgeTabManager.getInstance();
		for (int i = 0; i < getTabCount(); i++) {
			View tab = getChildTabViewAt(i);
			Badge.draw(canvas, density, tab.getRight() - 4 * density, tab.getTop() + 2 * density,
					m.getBadgeNumAtIndex(i));
		}
	}
}

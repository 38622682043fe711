/*
 * Animates a view's layout height, from 0 up to its content height or from its current height down
 * to 0, by writing each frame into its layout params.
 */
package com.melrenia.util;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/** Height animations that open and close a view. */
public class AndroidViewTools {

	public static void expand(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int target = v.getMeasuredHeight();
		// Height 0 before showing it, so it does not flash at full size.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		animate(v, 0, target, false);
	}

	public static void collapse(final View v) {
		animate(v, v.getMeasuredHeight(), 0, true);
	}

	private static void animate(final View v, int from, int to, final boolean hideAtEnd) {
		ValueAnimator a = ValueAnimator.ofInt(from, to);
		// Half a millisecond per pixel, at least 100 ms: 600 px takes 300 ms.
		a.setDuration(Math.max(100, Math.abs(to - from) / 2));
		a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator va) {
				int h = (Integer) va.getAnimatedValue();
				boolean last = va.getAnimatedFraction() >= 1f;
				// On the last frame an opened view goes back to WRAP_CONTENT.
				v.getLayoutParams().height = last && !hideAtEnd ? ViewGroup.LayoutParams.WRAP_CONTENT : h;
				if (last && hideAtEnd) v.setVisibility(View.GONE);
				v.requestLayout();
			}
		});
		a.start();
	}
}

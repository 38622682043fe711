/*
 * Maps each touch to a character offset and decides whether a link or the parent row handles it.
 * getInstance lazily creates one shared instance. onTouchEvent selects the link on down and runs
 * it on up, returning false in every other case so the event is not consumed.
 */
package com.melrenia.app;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement for text in list rows: a tap on a link runs the link, any other touch is left to
 * the row, so the row stays clickable.
 */
public class EnhancedMovementMethod extends LinkMovementMethod {
	private static EnhancedMovementMethod sInstance;

	public static EnhancedMovementMethod getInstance() {
		if (sInstance == null) sInstance = new EnhancedMovementMethod();
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		// Moves and other actions are not consumed here, so they reach the row.
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) return false;
		// Converts view coordinates into layout coordinates by removing padding and adding scroll.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		android.text.Layout layout = widget.getLayout();
		if (layout == null) return false;
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
		// A tap right of a line's end still maps to the last offset, so comparing x with the
		// line's right edge keeps blank space after a link from opening it.
		if (links.length == 0 || x > layout.getLineRight(line)) {
			Selection.removeSelection(buffer);
			return false;
		}
		if (action == MotionEvent.ACTION_UP) links[0].onClick(widget);
		else Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
		return true;
	}
}

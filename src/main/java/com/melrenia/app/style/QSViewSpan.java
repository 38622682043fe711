/*
 * namePaint copies the given paint on each call, so the caller's paint stays unchanged. getSize
 * measures the name with that same copy, so the width reserved matches the drawn text, and it
 * reports the font's own metrics so the line height is kept.
 */
package com.melrenia.app.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Shows a member mention marker as the member's name, in bold and the mention colour.
 */
public class QSViewSpan extends ReplacementSpan {
	private final String mName;

	public QSViewSpan(String name) {
		mName = name;
	}

	private Paint namePaint(Paint paint) {
		Paint p = new Paint(paint);
		p.setFakeBoldText(true);
		p.setColor(0xff3b5b88);
		return p;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if (fm != null) paint.getFontMetricsInt(fm);
		return Math.round(namePaint(paint).measureText(mName));
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
		canvas.drawText(mName, x, y, namePaint(paint));
	}
}

package com.melrenia.app.badge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Draws a count as a red round badge whose right top corner is at (right, top); nothing at 0 or
 * less. Shared by the badge widgets of this package.
 */
class Badge {
	private static final Paint sFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint sText = new Paint(Paint.ANTI_ALIAS_FLAG);

	static void draw(Canvas canvas, float density, float right, float top, int count) {
		if (count <= 0) return;
		String s = count > 999 ? "999+" : String.valueOf(count);
		sText.setColor(Color.WHITE);
		sText.setTextSize(11 * density);
		sText.setFakeBoldText(true);
		float h = 17 * density;
		float w = Math.max(h, sText.measureText(s) + 8 * density);
		sFill.setColor(0xFFE53935);
		canvas.drawRoundRect(right - w, top, right, top + h, h / 2, h / 2, sFill);
		Paint.FontMetrics fm = sText.getFontMetrics();
		canvas.drawText(s, right - w + (w - sText.measureText(s)) / 2, top + (h - fm.ascent - fm.descent) / 2, sText);
	}
}

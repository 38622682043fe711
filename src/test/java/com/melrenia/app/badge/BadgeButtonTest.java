/*
 * Checks the count a badge button draws by recording every text its draw pass sends to a canvas. A
 * count of 3 draws "3", 1200 draws "999+", and 0 draws nothing.
 */
package com.melrenia.app.badge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgeButtonTest {
	private final List<String> drawn = new ArrayList<String>();

	private List<String> draw(BadgeButton button) {
		drawn.clear();
		// The override records each text without calling the real drawText, so only the strings
		// are captured.
		button.draw(new Canvas(Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		// A copy is returned so the next draw's clear does not change earlier results.
		return new ArrayList<String>(drawn);
	}

	/** As the file list sets its tab buttons' counts. */
	@Test
	public void showsTheCountAndHidesItAtZero() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BadgeButton btnF0 = new BadgeButton(activity);
		// The button is laid out at the bitmap's 200 by 80 size so the draw pass has a size to
		// work with.
		btnF0.layout(0, 0, 200, 80);
		btnF0.setCount(3);
		assertEquals("[3]", draw(btnF0).toString());
		btnF0.setCount(1200);
		assertEquals("[999+]", draw(btnF0).toString());
		btnF0.setCount(0);
		assertEquals("[]", draw(btnF0).toString());
	}
}

/*
 * Checks the side drawer as a screen sets it up: building it wraps the activity's content, so the
 * drawer becomes the content root's first child and the screen sits two levels below it. Toggling
 * opens the drawer, shifting the screen right and showing the menu. A touch at the right edge then
 * closes it again, and the main looper is idled after each change so the slide can finish.
 */
package com.melrenia.app.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrenia.nearbig.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SimpleSideDrawerTest {

	/** As the main screen sets its side menu up and opens it from its menu button. */
	@Test
	public void opensOverTheScreenAndClosesOnATapBesideTheMenu() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView screen = new TextView(activity);
		activity.setContentView(screen);
		SimpleSideDrawer slide_me = new SimpleSideDrawer(activity);
		// Any layout serves as the menu; the returned view is the one the drawer reports as its
		// left behind view.
		View contentV = slide_me.setLeftBehindContentView(R.layout.qs_token4edit);
		assertSame(contentV, slide_me.getLeftBehindView());
		assertSame(slide_me, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertSame(slide_me, screen.getParent().getParent());
		assertTrue(slide_me.isClosed());
		// While closed, the menu's container is hidden.
		assertEquals(View.INVISIBLE, ((View) contentV.getParent()).getVisibility());

		slide_me.toggleLeftDrawer();
		// Idling the main looper for a second lets the opening slide end.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(slide_me.isClosed());
		assertEquals(View.VISIBLE, ((View) contentV.getParent()).getVisibility());
		assertTrue(((View) screen.getParent()).getTranslationX() > 0);

		// Laying out 480 wide puts x 470 on the shifted screen beside the menu.
		slide_me.layout(0, 0, 480, 800);
		long t = SystemClock.uptimeMillis();
		// A single down event there is enough to close the drawer.
		slide_me.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 470, 400, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(slide_me.isClosed());
		assertEquals(0f, ((View) screen.getParent()).getTranslationX(), 0f);
		assertEquals(View.INVISIBLE, ((View) contentV.getParent()).getVisibility());
	}
}

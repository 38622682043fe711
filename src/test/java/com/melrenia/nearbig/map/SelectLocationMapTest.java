/*
 * Opens the place picker with the phone's geocoder and last known place set up. A blank search
 * must raise a no-result dialog. A long press 40 by 30 pixels off the map's centre must then show
 * that point's address as a row. Tapping the row must return the pressed coordinates and the name.
 */
package com.melrenia.nearbig.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Picking a place: a blank search finds nothing, a long press on the map names the place, and a tap on its name hands it back. */
@RunWith(RobolectricTestRunner.class)
public class SelectLocationMapTest {

	@Test
	public void longPressedPlaceIsHandedBackWithItsAddress() throws Exception {
		StartTest.phone(); // the phone's geocoder and last known place
		SelectLocationMapActivity a = Robolectric.buildActivity(SelectLocationMapActivity.class, new Intent()).setup().get();
		// The dialog already on screen is remembered so the loop below can wait for a newer one.
		AlertDialog maps = ShadowAlertDialog.getLatestAlertDialog(); // Play services' own question
		a.findViewById(R.id.btnSearch).performClick(); // a blank search finds nothing
		// Idles the main looper, up to 500 times about 10 ms apart, until a dialog other than the
		// remembered one becomes the latest, which is the search's answer.
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == maps; i++, Thread.sleep(10)) shadowOf(Looper.getMainLooper()).idle();
		// The expected message is the no-result text formatted with the empty query.
		assertEquals(a.getString(R.string.msg_search_noresult, ""), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		View map = ((ViewGroup) a._mapFragment.getView()).getChildAt(0);
		int x = map.getWidth() / 2 + 40, y = map.getHeight() / 2 + 30;
		// The expected LatLng is taken from the map's own projection before the press, so it
		// matches the same screen point (x, y).
		LatLng pressed = a._mapFragment.getMap().getProjection().fromScreenLocation(new Point(x, y));
		long t = SystemClock.uptimeMillis();
		// The DOWN event gives the map the touch position at (x, y), and CANCEL ends the gesture
		// without a tap, so performLongClick below acts as a long press at that point.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, x, y, 0));
		map.performLongClick();

		TextView name = null;
		for (int i = 0; i < 500 && name == null; i++, Thread.sleep(10)) {	// the address is looked up in the background
			shadowOf(Looper.getMainLooper()).idle();
			name = (TextView) a.findViewById(R.id.loc_name);
		}
		assertEquals("Sejong-daero", name.getText().toString());
		((View) name.getParent()).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent picked = shadowOf(a).getResultIntent();
		// Defaults of 999 make a missing extra fail; the coordinates must match to within 1e-9
		// degrees.
		assertEquals(pressed.latitude, picked.getDoubleExtra("_selectLatitude", 999), 1e-9);
		assertEquals(pressed.longitude, picked.getDoubleExtra("_selectLongitude", 999), 1e-9);
		assertEquals("Sejong-daero", picked.getStringExtra("_selectLocName"));
	}
}

/*
 * Checks the app's message dialog as its builder assembles it: the message text, a hidden neutral
 * button when none is set, which button index reaches the click listener, and whether a click
 * closes the dialog. The first dialog stays open after its clicks because both buttons have a
 * listener; the second, whose OK button has a null listener, is closed by the click.
 */
package com.melrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.melrenia.nearbig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
	/**
	 * Holds the which argument of the listener's last call.
	 */
	private int pressed;

	/** As the screens build their message dialogs: title, message, OK and Cancel. */
	@Test
	public void reportsThePressedButtonAndDismissesWithoutListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				pressed = which;
			}
		};
		CustomDialog dialog = new CustomDialog.Builder(activity).setTitle(R.string.lb_common_group)
				.setMessage("Leave the group?").setPositiveButton(R.string.lb_ok, listener)
				.setNegativeButton(activity.getString(R.string.lb_cancel), listener).create();
		dialog.show();
		assertEquals("Leave the group?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		// Only positive and negative buttons were set, so the neutral one is gone.
		assertEquals(View.GONE, dialog.findViewById(R.id.neutralButton).getVisibility());
		dialog.findViewById(R.id.negativeButton).performClick();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, pressed);
		dialog.findViewById(R.id.positiveButton).performClick();
		assertEquals(DialogInterface.BUTTON_POSITIVE, pressed);
		// With a listener given, clicks leave the dialog open.
		assertTrue(dialog.isShowing());

		CustomDialog info = new CustomDialog.Builder(activity).setMessage("Saved").setPositiveButton(R.string.lb_ok, null).create();
		info.show();
		info.findViewById(R.id.positiveButton).performClick();
		// The null listener makes the OK click close the dialog.
		assertFalse(info.isShowing());
	}
}

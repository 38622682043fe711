/*
 * Shows the chat room list screen and handles leaving the app from it. onCreate sets the window
 * orientation from the stored screen mode, inflates the layout and only then publishes the
 * activity through the static getter. onDestroy clears that reference. Pressing back does not
 * close the screen at once; it asks for confirmation in a dialog first.
 */
package com.melrenia.nearbig.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;

/**
 * getInstance returns null until onCreate has finished, and again once the activity is destroyed.
 */
public class ChatRoomListActivity extends Activity {

	private static ChatRoomListActivity _instance = null;

	public static ChatRoomListActivity getInstance() {
		return _instance;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 화면 회전 제한 기능을 지원하기 위한 설정입니다.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value lets the sensor
		// decide. The mode is applied before super.onCreate and before the content view is set.
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatroom_activity);
		_instance = this;
	}

	@Override
	protected void onDestroy() {
		// The reference is cleared only while it still points to this instance, so an instance
		// created later is not wiped by the destruction of an older one.
		if (_instance == this) {
			_instance = null;
		}
		super.onDestroy();
	}

	public void onBackPressed() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(R.string.msg_appclose)
				.setPositiveButton(R.string.lb_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss(); // dismiss the dialog
								// Only the positive button runs the default back handling, which
								// finishes the activity. The negative button just cancels the
								// dialog and leaves the screen open.
								ChatRoomListActivity.super.onBackPressed();
							}
						})
				.setNegativeButton(R.string.lb_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
		AlertDialog alert = ab.create();
		alert.show();
	}

}

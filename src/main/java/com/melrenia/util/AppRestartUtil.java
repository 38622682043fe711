/*
 * Restarts the app by scheduling its launch activity through AlarmManager and then ending the
 * current process; every failure path is only logged.
 */
package com.melrenia.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppRestartUtil {
	static final String TAG = "AppRestartUtil";

	public static void doRestart(Activity activity) {
		try {
			if (activity != null) {
				PackageManager pm = activity.getPackageManager();
				if (pm != null) {
					Intent mStartActivity = pm.getLaunchIntentForPackage(activity.getPackageName());
					if (mStartActivity != null) {
						// These flags are added to the launch intent's own flags so the relaunch
						// clears the existing task and history.
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						int mPendingIntentId = 223344;
						// FLAG_CANCEL_CURRENT drops any pending intent already registered under
						// the same request code, so a repeat call schedules the new one.
						PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId,
								mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
						activity.finish();
						// The alarm fires 100 ms after scheduling; exiting the process right after
						// finish() makes that launch start in a new process.
						System.exit(2);
					} else {
						Log.e(TAG, "Was not able to restart application, mStartActivity null");
					}
				} else {
					Log.e(TAG, "Was not able to restart application, PM null");
				}
			} else {
				Log.e(TAG, "Was not able to restart application, Context null");
			}
		} catch (Exception e) {
			Log.e(TAG, "Was not able to restart application", e);
		}
	}
}

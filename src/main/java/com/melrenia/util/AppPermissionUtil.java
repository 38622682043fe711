/*
 * Helpers for Android runtime permissions, plus one broadcast trigger. checkSelfPermission reports
 * a permission as granted below API 23, where permissions are granted at install, and otherwise
 * asks the context. requestPermission can show a rationale toast and then starts the system
 * request, whose result returns to the activity with the given request code.
 * sendIntentCheckAddrbook stores a flag and then sends an explicit broadcast to MoimReceiver.
 */
package com.melrenia.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.service.MoimReceiver;

public class AppPermissionUtil {
	public static final int REQUEST_CODE_NONE = 0;
	
	public static final int REQUEST_CODE_PHONE = 10000;
	public static final int REQUEST_CODE_STORAGE = 20000;
	public static final int REQUEST_CODE_CAMERA = 30000;
	public static final int REQUEST_CODE_LOCATION = 40000;
		/**
		 * Sub-codes add a small offset to their group's base, so 40001 through 40003 stay inside
		 * the 40000 block.
		 */
		public static final int REQUEST_CODE_LOCATION_WIFIFREELISTFRAGMENT = REQUEST_CODE_LOCATION + 1;
		public static final int REQUEST_CODE_LOCATION_WIFIFREELISTFRAGMENT_MYPOINT = REQUEST_CODE_LOCATION + 2;
		public static final int REQUEST_CODE_LOCATION_BOARDLISTVIEWLMFRAGMENT_NFTYPE_RECOMMEND = REQUEST_CODE_LOCATION + 3;
	public static final int REQUEST_CODE_SMS = 50000;
		public static final int REQUEST_CODE_SMS_SEND = REQUEST_CODE_SMS+1;
	public static final int REQUEST_CODE_CONTACTS = 60000;
		public static final int REQUEST_CODE_CONTACTS_CHECKADDRBOOK = REQUEST_CODE_CONTACTS+1;
		public static final int REQUEST_CODE_READ_CONTACTS = REQUEST_CODE_CONTACTS+2;
		public static final int REQUEST_CODE_WRITE_CONTACTS = REQUEST_CODE_CONTACTS+3;
		public static final int REQUEST_CODE_WRITE_CONTACTS_SETGROUP = REQUEST_CODE_CONTACTS+4;
	public static final int REQUEST_CODE_CALENDAR = 70000;
		public static final int REQUEST_CODE_READ_CALENDAR = REQUEST_CODE_CALENDAR+1;

	public static final String PERMISSION_GROUP_LOCATION = "android.permission-group.LOCATION";

	public static boolean checkSelfPermission(Context context, String permission) {
		if (Build.VERSION.SDK_INT >= 23)
			return checkPermission(context, permission);
		else 
			return true;
	}
	
	/**
	 * Kept separate and annotated so the API 23 call is reached only through the version check
	 * above.
	 */
	@TargetApi(23)
	private static boolean checkPermission(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	@TargetApi(23)
	public static void requestPermission(Activity activity, String msg, String[] permission, int requestCode) {
		if (msg != null && msg.length() > 0) {
			for (String p : permission) {
				// The loop breaks after the first permission that needs a rationale, so the toast
				// appears at most once; a null or empty msg skips it.
				if (activity.shouldShowRequestPermissionRationale(p)) {
					Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
		
		activity.requestPermissions(permission, requestCode);
	}
	
	public static void sendIntentCheckAddrbook(Context context) {
		PropertyUtil.getInstance(context).setPropertyInt("checkaddrbook", 1);
		Intent it = new Intent(context.getString(R.string.BCMSG_CheckAddrbook));
		it.setClass(context, MoimReceiver.class);
		context.sendBroadcast(it);
	}
}

/*
 * Hosts the friends-list fragment from frndslist_activity and keeps a static reference to the
 * latest created instance for other code to reach. On request code 60001 it sends the address-book
 * check intent once both contact permissions are granted. Back presses go first to the fragment in
 * fragment_place. If no fragment consumes the press, a confirmation dialog is shown, and only its
 * OK button runs the default back behaviour.
 */
package com.melrenia.nearbig;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.util.AppPermissionUtil;

public class FriendsListActivity extends Activity {
	/**
	 * This is set in onCreate and cleared in onDestroy. It returns null until the first instance
	 * is created.
	 */
	private static FriendsListActivity _instance=null;
	public static FriendsListActivity getInstance() {
		return _instance;
	}
	/**Called when the activity is first crated. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        NMConfiguration conf=NMConfiguration.getInstance(this);
        if (conf.getScreenMode() == 1)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (conf.getScreenMode() == 2)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.frndslist_activity);
        // Set after setContentView, so getInstance returns an activity whose layout is already in
        // place.
        _instance = this;
    }
	@Override
	protected void onDestroy() {
		// Only clears the reference if it still points here, so a newer instance created in the
		// meantime is kept.
		if (_instance == this)
			_instance = null;
		super.onDestroy();
	}
	public void updateBadgeInfo() {
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 60001: {
	        	// Both WRITE_CONTACTS and READ_CONTACTS must be granted; otherwise the result is
	        	// ignored and no intent is sent.
	        	boolean bWRITE_CONTACTS=AppPermissionUtil.checkSelfPermission(this, "android.permission.WRITE_CONTACTS");
	        	boolean bREAD_CONTACTS=AppPermissionUtil.checkSelfPermission(this, "android.permission.READ_CONTACTS");
	            if (bWRITE_CONTACTS && bREAD_CONTACTS) {
	            	AppPermissionUtil.sendIntentCheckAddrbook(this);
	            }
	        }
	    }
	}
	@Override
	public void onBackPressed() {
		Fragment f=getFragmentManager().findFragmentById(R.id.fragment_place);

		// The fragment is cast to FriendsListFragment; when releaseChecked returns true the back
		// press is consumed and nothing else happens.
		if (f == null || !((FriendsListFragment) f).releaseChecked()) {
			// The dialog uses the parent activity as its context, so this activity is expected to
			// run inside a parent.
			AlertDialog.Builder ab=new AlertDialog.Builder(this.getParent());
			ab.setMessage(R.string.msg_appclose).setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
                	// Calls the default back handling directly, skipping this override so the
                	// dialog is not shown again.
                	FriendsListActivity.super.onBackPressed();
    			}
			})
			.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
	    			
			AlertDialog alert = ab.create();
			alert.show();
		}
	}
}

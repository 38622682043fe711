/*
 * Hosts the group-list fragment, applies the configured screen orientation and exposes its most
 * recent instance through a static getter. Back press first lets the fragment clear its checked
 * items; if nothing was cleared, it asks the user to confirm closing the app.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.melrenia.nearbig.conf.NMConfiguration;

public class MoimListActivity extends Activity 
{
	/**
	 * Set at the end of onCreate and not cleared in this class, so it may refer to a destroyed
	 * activity.
	 */
	private static MoimListActivity _instance = null;
	
	public static MoimListActivity getInstance()
	{
		return _instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		final NMConfiguration conf = NMConfiguration.getInstance(this);
		if ( conf.getScreenMode() == 1 )
			 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if ( conf.getScreenMode() == 2 )
			 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.moimlist_activity);		
		_instance = this;
	}
	
	public void updateBadgeInfo()
	{
	}
	
    @Override
    public void onBackPressed() 
    {
    	// releaseChecked returning true means the press only cleared a selection and nothing else
    	// happens.
    	MoimListFragment mlist = (MoimListFragment)getFragmentManager().findFragmentById(R.id.fragment_place);
		if ( mlist == null || !mlist.releaseChecked() )
		{
			// The dialog is built on the parent activity's context.
			AlertDialog.Builder ab = new AlertDialog.Builder(getParent());
			ab.setMessage(R.string.msg_appclose)
			.setPositiveButton(getString(R.string.lb_ok),
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
					// Confirming runs the normal back handling, which closes this activity.
					MoimListActivity.super.onBackPressed();
				}}
			)
			.setNegativeButton(R.string.lb_cancel,
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = ab.create();
			alert.show();
		}
    }
}

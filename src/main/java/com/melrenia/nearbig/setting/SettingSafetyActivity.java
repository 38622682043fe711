/*
 * Turns an app lock on or off from a single button. When the stored lock status is above zero, a
 * tap clears it at once. Otherwise it launches PasswordChecker in mode 1 under request code 1.
 * onActivityResult then stores the returned password and sets the status to 1. After each change,
 * checkLock4UI re-reads the status from NMConfiguration and relabels the button to match.
 */
package com.melrenia.nearbig.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.PasswordChecker;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;

public class SettingSafetyActivity extends EzActivity
{

	EditText etPasswd;
	/**
	 * Holds the last password returned by PasswordChecker before it is passed to setLockStatus.
	 */
	String _newPwd = null;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
			Window win = getWindow();
	        // Must come before setContentView, which super.onCreate and the next line lead to;
	        // Android rejects a feature request after content is set.
	        win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
	        


	        
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.setting_safetylock);


	        win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

			EzButton btnLeft = (EzButton) findViewById(R.id.ctbar_btnleft);


			btnLeft.setVisibility(View.VISIBLE);
	        btnLeft.setOnClickListener(new Button.OnClickListener() {
	    		public void onClick(View v) {
					onBackPressed();
	    		}
	    	});

			EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
			btnRight.setText(R.string.lb_close);
			// INVISIBLE keeps the right button's space in the title bar while hiding it.
			btnRight.setVisibility(View.INVISIBLE);

			btnLeft.setText(R.string.lb_setting_pitem4);

			
		       NMConfiguration conf = NMConfiguration.getInstance(SettingSafetyActivity.this);
				if (conf.getScreenMode() == 1)
				{
					setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				else if (conf.getScreenMode() == 2)
				{
					setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else
				{
					setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			
	        Button button = (Button) findViewById(R.id.btnLock);
	        button.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v) {
					
					// Any status above zero counts as locked; only turning the lock on asks for a
					// password.
					if (NMConfiguration.getInstance(SettingSafetyActivity.this).getLockStatus() > 0)
					{
						//disable 으로 바꾼다... 인증 불필요함.
						
						NMConfiguration.getInstance(SettingSafetyActivity.this).setLockStatus(0,null);
						
						// Relabels the button right away, since no other activity is started in
						// this branch.
						checkLock4UI();
						
					}
					else
					{
						Intent it = new Intent(SettingSafetyActivity.this, PasswordChecker.class);
						it.putExtra("mode", 1);
						// Request code 1 must match case 1 in onActivityResult, or the returned
						// password is ignored.
						startActivityForResult(it, 1);

					}
				}
			});
	        
	        // Sets the first label from the stored status before any tap.
	        checkLock4UI();

	}


	/**
	 * Reads the status fresh from NMConfiguration on every call, so the label follows what is
	 * stored, not a cached field.
	 */
	private void checkLock4UI()
	{
	    Button button = (Button) findViewById(R.id.btnLock);     
        if (NMConfiguration.getInstance(this).getLockStatus() > 0)
        {
        	//이미 lock 설정이 되어 있다. 이때만 인증이 필요한거고...
        	button.setText(R.string.layout_ss_m3);
        }
        else
        {
        	button.setText(R.string.layout_ss_m1);
        }
	}
	
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent intent)
    {
	    super.onActivityResult(requestCode, resultCode, intent);
	    // Only request code 1 is handled; a cancelled PasswordChecker leaves the lock off and the
	    // label unchanged.
	    switch(requestCode)
	    {
	    	case 1:
	        if(resultCode == Activity.RESULT_OK)
	        {
	        	// store the new password and turn the lock on
	        	_newPwd = intent.getStringExtra("password");
				
	        	// Status 1 together with the new password switches the lock on; the next tap will
	        	// turn it off.
	        	NMConfiguration.getInstance(this).setLockStatus(1, _newPwd);

				
	            checkLock4UI();
	            
			}
		}
    }

	/**
	 * For id 1 it shows strData[0] in a dialog titled with the settings label, closed by OK; so id
	 * 1 needs at least one string. Any other id builds nothing, and nothing is shown.
	 */
	protected void showCustomDialog(int id, String... strData) {
		String msg= "";
		Dialog dialog=null;
		CustomDialog.Builder customBuilder;
		switch(id)
		{
		case 1:
			msg = strData[0];
			customBuilder = new CustomDialog.Builder(this);
			customBuilder
			.setTitle(R.string.lb_common_setting)
			.setMessage(msg)

			.setPositiveButton(getString(R.string.lb_ok),
			new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
           }
        });

	       dialog = customBuilder.create();

			break;

		}

	    if (dialog != null)
	    	dialog.show();
	}

}

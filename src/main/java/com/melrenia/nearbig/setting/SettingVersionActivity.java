/*
 * Shows the installed app version, asks the server for the latest one, and offers a store link
 * when the server's is newer. onCreate reads versionName into pkg_version and hides the upgrade
 * button. It then starts DoAuthTasker in check-version mode with this activity as listener.
 * processResponse stores the server's appVer and serviceDate, and updateUI compares appVer with
 * pkg_version to choose the shown version and the button's visibility. onClick sends the two
 * article views to AuthTerms in view modes 20 and 21 and any other view to the store page.
 */
package com.melrenia.nearbig.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.auth.AuthTerms;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.worker.DoAuthTasker;

import java.util.Map;

public class SettingVersionActivity extends EzActivity implements View.OnClickListener,AsyncTaskerUIListener
{
	/**
	 * Latest version from the server; null until processResponse accepts a response with outmode
	 * "51".
	 */
	String appVer;
	/**
	 * Set in processResponse and rewritten with dashes, e.g. "12345678" becomes "1234-56-78".
	 */
	String serviceDate;
	/**
	 * Stays empty when the package lookup fails, so the version label shows nothing.
	 */
	String pkg_version = "";
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
			      // Same mapping as the other settings screens: 1 portrait, 2 landscape, anything
			      // else follows the sensor.
			      NMConfiguration conf = NMConfiguration.getInstance(SettingVersionActivity.this);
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
				
			Window win = getWindow();
	        // Requested before setContentView, which Android requires for window features.
	        win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
	        

	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.setting_version);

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
			btnRight.setVisibility(View.INVISIBLE);

			btnLeft.setText(R.string.lb_setting_bitem3);
			
	        try 
	        {
	        	PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
	        	// Prefixed with "V", e.g. versionName "1.2" becomes "V1.2"; updateUI compares this
	        	// exact string with appVer.
	        	pkg_version = "V" + i.versionName;
				
			} catch (PackageManager.NameNotFoundException e) {
				// the version text stays empty
			}

			Cursor c = MoimDBAdapter.getInstance(this).getConfigData("001004");
			c.moveToFirst();
			int i = c.getColumnIndex("downloadAt");
			c.getString(i);
			c.close();
	        
	        
	        
	        TextView tvV = (TextView) findViewById(R.id.tv_appver);
	        tvV.setText(pkg_version);
	        
	        TextView view = (TextView) findViewById(R.id.tv_appverl);
	        
	        
	        Button button = (Button) findViewById(R.id.btn_upgrade);     
	        // Hidden until updateUI finds a newer server version, so no upgrade is offered before
	        // the check answers.
	        button.setVisibility(View.INVISIBLE);
	        // This activity is the listener; in onClick, the final else branch is the one this
	        // button reaches.
	        button.setOnClickListener(this);

	        // The activity is passed both as context and as the AsyncTaskerUIListener that gets
	        // processResponse and updateUI.
	        new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_CHECKVERSION));
	        
	        
	        TextView tvA = (TextView) findViewById(R.id.tvArticle);
	        tvA.setOnClickListener(this);
	        
	        TextView tvA1 = (TextView) findViewById(R.id.tvArticle1);
	        tvA1.setOnClickListener(this);
	        
	}
	

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		{

			// Dispatches on view id because the two article views and the upgrade button share
			// this one listener.
			if (v.getId() == R.id.tvArticle)
			{
				Intent it = new Intent(SettingVersionActivity.this, AuthTerms.class);
				it.putExtra("_viewMode", 20);

				startActivity(it);				
			}
			else if (v.getId() == R.id.tvArticle1)
			{
				Intent it = new Intent(SettingVersionActivity.this, AuthTerms.class);
				it.putExtra("_viewMode", 21);

				startActivity(it);				
			}
			else
			{
				// Opens this package's page through a market: URI.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						                             						Uri.parse("market://details?id=" + getPackageName()));
				startActivity(marketIntent);
			}

		}

	}


	/**
	 * Id 1 shows strData[0] with an OK that only closes. Id 6 also opens NeMoimActivity with the
	 * "_boot" extra and finishes this screen. Both need at least one string; other ids show
	 * nothing.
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
			case 6:
				msg = strData[0];
				customBuilder = new CustomDialog.Builder(this);
				customBuilder
				.setTitle(R.string.lb_common_setting)
				.setMessage(msg)

				.setPositiveButton(getString(R.string.lb_ok),
				new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	                  dialog.dismiss();


	                  Intent i = new Intent(SettingVersionActivity.this, NeMoimActivity.class);
	                  // SINGLE_TOP reuses NeMoimActivity if it is already on top instead of
	                  // stacking a new copy.
	                  i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    			  	
	                  i.putExtra("_boot","_updateMoimList");
	          			
	                  startActivity(i);
	                  finish();

	               }
            });

		       dialog = customBuilder.create();
				break;
		}

	    if (dialog != null)
	    	dialog.show();
	}


	@Override
	public void preExecute(int cmdType, String... strData) {
		
	}


	@Override
	public boolean processResponse(int cmdType, String _command, String outmode,
			Map resParams) {
		boolean bRet = false;
		// Only outmode "51" fills the fields; any other outmode returns false and leaves them as
		// they were.
		if (outmode.equals("51"))
		{
			appVer = ProtocolTools.getStringValue(resParams, "appVer");
			serviceDate = ProtocolTools.getStringValue(resParams, "serviceDate");
			
			// Takes characters 0-3, 4-5 and 6-7, so serviceDate must have at least eight
			// characters or substring throws.
			serviceDate = serviceDate.substring(0, 4) + "-" + serviceDate.substring(4, 6) + "-" + serviceDate.substring(6, 8);
			bRet = true;
		}
		return bRet;
	}


	@Override
	public boolean updateUI(int cmdType, String... strData) {
		
		boolean bRet = false;
		// A null strData changes nothing and returns false.
		if (strData != null)
		{
			strData[0].trim();
			TextView tvV = (TextView) findViewById(R.id.tv_curver);
			Button button = (Button) findViewById(R.id.btn_upgrade);
			
			// offer the upgrade button only when the server reports a newer version
			if (appVer.compareToIgnoreCase(pkg_version) <= 0)
			{
				tvV.setText(pkg_version);
				button.setVisibility(View.INVISIBLE);
			}
			else
			{
				tvV.setText(appVer);
				button.setVisibility(View.VISIBLE);
			}
			
			bRet = true;
			
		}
		return bRet;
	}

}

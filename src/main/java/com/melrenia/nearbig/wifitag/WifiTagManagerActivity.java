/*
 * Shows a three-tab Wi-Fi screen (shared, connection history and bookmarks) by swapping a fragment
 * into fragment_place when one of three badge buttons is clicked. onCreate sets the orientation
 * and custom title before the layout exists, then wires the buttons and opens the shared tab by
 * calling onClick directly. Each click builds a new fragment with the shared empty _bundle as its
 * arguments and marks only that tab as selected.
 */
package com.melrenia.nearbig.wifitag;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;

public class WifiTagManagerActivity extends Activity implements View.OnClickListener
{
    private Bundle _bundle = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Screen mode 1 locks portrait and 2 locks landscape; any other value follows the sensor.
    	NMConfiguration conf =  NMConfiguration.getInstance(this);
        if(conf.getScreenMode() == 1)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(conf.getScreenMode() == 2)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
        // The theme and custom-title feature are requested before setContentView, as Android
        // requires for window features; the title layout is set afterwards.
        setTheme(R.style.custom_titlebar);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        
        // One empty bundle is handed to every fragment this activity creates.
        _bundle = new Bundle();
        setContentView(R.layout.wifitag_manager_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_left);

    	Button reqLeft = (Button)findViewById(R.id.ctbar_btnleft);
        reqLeft.setText(R.string.lb_common_wifi);
    	findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
    	
    	
		BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
			btnSF0.setText(getString(R.string.lb_common_shared));
			btnSF0.setOnClickListener(this);
    	BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
			btnSF1.setText(getString(R.string.lb_wifi_connect_history));
			btnSF1.setOnClickListener(this);
		BadgeButton btnSF2 = (BadgeButton)findViewById(R.id.btnSTF2);
			btnSF2.setText(getString(R.string.lb_wifi_bookmark));
			btnSF2.setOnClickListener(this);
		
		// The shared tab is shown first on every creation.
		onClick(btnSF0);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	public void onClick(View v) 
	{
		// Any id other than btnSTF0 or btnSTF1 falls through to the bookmark tab.
		FragmentManager fm = getFragmentManager();
		
		Fragment fr;
		BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
		BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
		BadgeButton btnSF2 = (BadgeButton)findViewById(R.id.btnSTF2);

		if(v.getId() == R.id.btnSTF0) // 공유
		{
			fr = new WifiTagShareListFragment();
			fr.setArguments(_bundle);
			btnSF0.setSelected(true);
			btnSF1.setSelected(false);
			btnSF2.setSelected(false);
			
			btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
			btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
			btnSF2.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
		}
		else if(v.getId() == R.id.btnSTF1) // 연결 내역
		{
			fr = new WifiTagHistoryListFragment();
			fr.setArguments(_bundle);
			btnSF0.setSelected(false);
			btnSF1.setSelected(true);
			btnSF2.setSelected(false);
			
			btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
			btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
			btnSF2.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
		}
		else // 북마크
		{
			fr = new WifiTagBookmarkListFragment();
			fr.setArguments(_bundle);
			btnSF0.setSelected(false);
			btnSF1.setSelected(false);
			btnSF2.setSelected(true);
			
			btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
			btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
			btnSF2.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
		}

		// replace discards the previous tab's fragment and nothing is added to the back stack, so
		// returning to a tab rebuilds it and the back key leaves the activity.
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, fr);
		fragmentTransaction.commit();
	}
	
    @Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
    
	@Override
    protected void onResume() 
    {
        super.onResume();
    }
	
	@Override
	public void onPause()
	{
		super.onPause();
		
	}

	@Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }
}

/*
 * Shows the settings screen. onCreate applies the configured orientation, sets up a custom title
 * bar whose left button goes back, hides the right button, and places a new SettingMainFragment
 * into the fragment_place container with an empty bundle as its arguments.
 */
package com.melrenia.nearbig.setting;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;

public class SettingMainActivity extends Activity {
	/**
	 * Created empty in onCreate and passed to the fragment as its arguments.
	 */
	private Bundle _bundle = null;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 forces portrait and 2 forces landscape; any other value follows the
		// sensor.
		if (conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// The theme and the custom-title feature are set before super.onCreate and setContentView,
		// because window features must be requested before content is added.
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		
		_bundle = new Bundle();
		
		setContentView(R.layout.setting_main_activity);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
		btnLeft.setText(R.string.lb_common_setting);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.ctbar_btnright).setVisibility(View.GONE);


		// show the settings fragment
		FragmentManager fm = getFragmentManager();
		Fragment fr = new SettingMainFragment();
		fr.setArguments(_bundle);
		FragmentTransaction ft = fm.beginTransaction();
		// Runs on every onCreate, whatever savedInstanceState holds, and replace swaps out
		// whatever fragment the container already shows.
		ft.replace(R.id.fragment_place, fr);
		ft.commit();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}

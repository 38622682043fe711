/*
 * Sets up an edit screen whose mode comes from the launching intent. onCreate applies the
 * configured orientation and then sets the custom-title theme and window feature before
 * super.onCreate, because the window must be configured before content is attached. It then loads
 * the layout, fills the custom title bar and wires two title buttons: the left one closes the
 * screen and the right one goes to this class's onClick.
 */
package com.melrenia.nearbig.poll;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;

import java.util.Map;

public class EzPollEditActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener {

	/**
	 * Values for the "_execMode" intent extra read in onCreate; WRITE is used when the extra is
	 * absent.
	 */
	public static final int EDIT_TYPE_WRITE = 0;
	public static final int EDIT_TYPE_MODIFY = 1;
	
	@Override
	public void preExecute(int cmdType, String... strData) {

	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		return false;
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		
		return false;
	}

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		NMConfiguration conf = NMConfiguration.getInstance(this);
		// screen mode: 1 = portrait, 2 = landscape, otherwise follow the sensor
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}	else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		// Theme and requestWindowFeature must come before super.onCreate and setContentView, since
		// Android rejects window features once content has been added.
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_moimschedule);

		// The custom title layout is installed only after setContentView; the buttons below are
		// looked up across the whole window, so this runs before those lookups.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		
		_execMode = getIntent().getIntExtra("_execMode", EDIT_TYPE_WRITE);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setText(R.string.lb_common_schedule);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Finishes without setResult, so a caller that started this screen for a result
				// receives RESULT_CANCELED.
				finish();
			}
		});

		Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_common_done);
		btnRight.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
	}
}

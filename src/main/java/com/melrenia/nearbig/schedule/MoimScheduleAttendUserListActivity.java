/*
 * Shows a meeting schedule's attendees split across two sub-tabs, one for those attending and one
 * for those not. Each tab click builds a new MoimScheduleAttendUserListFragment and swaps it into
 * fragment_place. The selected tab is stored in this activity's own Intent under "_viewType", not
 * in the fragment's arguments. The start tab comes from the "_viewType" extra it was launched
 * with.
 */
package com.melrenia.nearbig.schedule;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleDayItem;
import com.melrenia.nearbig.data.MoimScheduleItem;

public class MoimScheduleAttendUserListActivity extends Activity implements View.OnClickListener {
	public static final int VIEW_TYPE_ATTEND_Y = 0;
	public static final int VIEW_TYPE_ATTEND_N = 1;
	
	/**
	 * Holds the start tab read from the Intent; tab clicks update the Intent's extra instead.
	 */
	private int _viewType = VIEW_TYPE_ATTEND_Y;
	
	private MoimScheduleItem _moimScheduleItem;
	private MoimScheduleDayItem _msDayItem;
	private MoimInfo _moimInfo;
	
	private Fragment fr;
	/**
	 * The same empty Bundle is passed as arguments to every fragment this activity creates.
	 */
	private Bundle _bundle = null;
	
	/**
	 * Holds the view ID of the tab now shown; -1 means none yet, so the first onClick always loads
	 * a fragment.
	 */
	private int _preTabId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
	    if (conf.getScreenMode() == 1) {
	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else if (conf.getScreenMode() == 2) {
	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    } else {
	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    }
	    
		setTheme(R.style.custom_titlebar);
		// The theme and custom title feature are set before super.onCreate and setContentView,
		// because a window feature can't be requested once content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		_bundle = new Bundle();
		Intent intent = getIntent();
		
		_viewType = intent.getIntExtra("_viewType", VIEW_TYPE_ATTEND_Y);
		
		_moimScheduleItem = (MoimScheduleItem)getIntent().getParcelableExtra("_moimScheduleItem");
		_moimInfo = (MoimInfo) getIntent().getParcelableExtra("_moimInfo");
		
		// These flags are written into the Intent that the activity itself returns from getIntent.
		intent.putExtra("_isPopup", true);
		intent.putExtra("_isSubTab", true);
		
		setContentView(R.layout.common_popup_sub2tab_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setText(R.string.lb_common_attendee);
		((Button) findViewById(R.id.ctbar_btnright)).setVisibility(View.GONE);
		
		findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
		
		BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
		BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
		btnSF0.setText(getString(R.string.lb_schedule_attend_yes));
		btnSF1.setText(getString(R.string.lb_schedule_attend_no));

		btnLeft.setOnClickListener(this);
		btnSF0.setOnClickListener(this);
		btnSF1.setOnClickListener(this);
		
		// The start tab is chosen by calling onClick directly, so the first fragment goes through
		// the same path as a user tap.
		if(_viewType == VIEW_TYPE_ATTEND_N)
			onClick(btnSF1);
		else
			onClick(btnSF0);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = getIntent();
		FragmentManager fm = getFragmentManager();
		BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
		BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
		if(v.getId() == R.id.btnSTF0) {
			// Tapping the tab already shown returns early, so the list is not rebuilt.
			if (v.getId() == _preTabId) return;
			if (fr != null) {
				fr.onDestroy();
				fr = null;
			}
			
			intent.removeExtra("_viewType");
			intent.putExtra("_viewType", VIEW_TYPE_ATTEND_Y);
			
			fr = new MoimScheduleAttendUserListFragment();
			fr.setArguments(_bundle);
			btnSF0.setSelected(true);
			btnSF1.setSelected(false);
			btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
			btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
		} else if(v.getId() == R.id.btnSTF1) {
			if (v.getId() == _preTabId) return;
			
			intent.removeExtra("_viewType");
			intent.putExtra("_viewType", VIEW_TYPE_ATTEND_N);
			
			fr = new MoimScheduleAttendUserListFragment();
			fr.setArguments(_bundle);
			btnSF0.setSelected(false);
			btnSF1.setSelected(true);
			btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
			btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
		} else if(v.getId() == R.id.ctbar_btnleft) {
			onBackPressed();
			return;
		} else {
			return;
		}
		// Only the two tab branches reach this point; the back button and unknown views have
		// already returned.
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, fr);
		fragmentTransaction.commit();
		_preTabId = v.getId();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The result is always RESULT_CANCELED, so a caller gets no data back from this screen.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

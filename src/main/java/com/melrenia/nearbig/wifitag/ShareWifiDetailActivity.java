package com.melrenia.nearbig.wifitag;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;

/**
 * Popup screen for one shared Wi-Fi tag with its replies (ShareWifiDetailFragment). It is started
 * with the tag as "_wifiBookmarkItem" and hands the possibly updated tag back the same way.
 */
public class ShareWifiDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 locks portrait and 2 locks landscape. Any other value follows the sensor.
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// The custom title must be requested before the content is set.
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		getIntent().putExtra("_isPopup", true);
		setContentView(R.layout.common_popup_sub2tab_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		WifiTagBookmarkItem wifiTagItem = getIntent().getParcelableExtra("_wifiBookmarkItem");
		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setText(wifiTagItem != null ? wifiTagItem.getName() : getString(R.string.lb_common_wifi));

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.fragment_place, new ShareWifiDetailFragment()).commit();
		}
	}

	/**
	 * Back works as the title's back button, so the caller always gets the tag back.
	 */
	@Override
	public void onBackPressed() {
		findViewById(R.id.ctbar_btnleft).performClick();
	}
}

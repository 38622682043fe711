/*
 * Shows one Wi-Fi network's posts in a popup-style layout with a custom title bar. onCreate works
 * out the network's BSSID, SSID and display name, either from a parcelled bookmark item or from
 * string extras plus a bookmark lookup. It writes those values back into the launching intent's
 * extras. It then sets up the title bar and two sub-tab buttons, hides the sub-tab row, and calls
 * onClick on the second tab so BoardListViewLmFragment fills fragment_place. In onClick, tab
 * clicks swap the fragment kept in fr, the left title button goes back, and the right one opens
 * the post editor tagged with this network.
 */
package com.melrenia.nearbig.wifitag;

import android.Manifest;
import android.annotation.TargetApi;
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
import com.melrenia.nearbig.NearbigDef;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardListViewLmFragment;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.util.AppPermissionUtil;

public class WifiViewType1Activity extends Activity implements View.OnClickListener {
	/**
	 * Fragment currently placed in fragment_place; each sub-tab click replaces it with a new
	 * instance.
	 */
	private Fragment fr;
	/**
	 * Created empty in onCreate and passed as arguments to every fragment built in onClick; this
	 * class puts nothing into it.
	 */
	private Bundle _bundle = null;
	/**
	 * When null or blank, onCreate skips the bookmark lookup and the post action in onClick does
	 * nothing.
	 */
	private String _wifiMac;
	private String _wifiSsid;
	/**
	 * Text of the left title button; starts as the generic Wi-Fi label and is replaced by a
	 * bookmark name or a fallback.
	 */
	private String _wifiName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);

		// Screen mode 1 locks portrait, 2 locks landscape, and any other value lets the sensor
		// decide.
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		setTheme(R.style.custom_titlebar);
		// The custom title feature must be requested before any content is set, so this comes
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		_bundle = new Bundle();

		_wifiName = getString(R.string.lb_common_wifi);
		Intent intent = getIntent();
		
		
		// A parcelled bookmark item takes priority over the string extras; its BSSID, SSID, name
		// and key replace the four extras.
		WifiTagBookmarkItem wifiTagItem = intent.getParcelableExtra("_wifiBookmarkItem");
		if(wifiTagItem != null) {
			_wifiMac = wifiTagItem.getWifiBSSID();
			_wifiSsid = wifiTagItem.getWifiSSID();
			_wifiName = wifiTagItem.getName();
			this.getResources().getIdentifier("wi_" + wifiTagItem.getIconType(), "drawable", this.getPackageName());
			
			intent.removeExtra("wifi_BSSID");
			intent.removeExtra("wifi_SSID");
			intent.removeExtra("wifi_NAME");
			intent.removeExtra("wifiKey");

			intent.putExtra("wifi_BSSID", _wifiMac);
			intent.putExtra("wifi_SSID", wifiTagItem.getWifiSSID());
			intent.putExtra("wifi_NAME", wifiTagItem.getName());
			intent.putExtra("wifiKey", wifiTagItem.getWifiKey());

			
		} else {

			_wifiMac = intent.getStringExtra("wifi_BSSID");
			_wifiSsid = intent.getStringExtra("wifi_SSID");
			String tempWifiName = intent.getStringExtra("wifi_NAME");

			// With a blank or missing BSSID, no extras are rewritten and the title keeps the
			// generic Wi-Fi label.
			if(_wifiMac != null && _wifiMac.trim().length() > 0) {
				WifiTagBookmarkItem tempWifiTagItem = WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(this,_wifiMac, _wifiSsid, null);
				// An id above zero is treated as a stored bookmark, whose SSID and name override
				// the values from the extras.
				if(tempWifiTagItem.getId() > 0) {
					_wifiSsid = tempWifiTagItem.getWifiSSID();
					_wifiName = tempWifiTagItem.getName();
					this.getResources().getIdentifier("wi_" + tempWifiTagItem.getIconType(), "drawable", this.getPackageName());

					intent.removeExtra("wifi_BSSID");
					intent.removeExtra("wifi_SSID");
					intent.removeExtra("wifi_NAME");
					intent.removeExtra("wifiKey");

					intent.putExtra("wifi_BSSID", _wifiMac);
					intent.putExtra("wifi_SSID", tempWifiTagItem.getWifiSSID());
					intent.putExtra("wifi_NAME", tempWifiTagItem.getName());
					intent.putExtra("wifiKey", tempWifiTagItem.getWifiKey());

				} else {
					// The title falls back to the wifi_NAME extra, then the SSID, then the generic
					// label; an empty name with SSID "Cafe" gives "Cafe".
					if (tempWifiName != null && tempWifiName.trim().length() > 0) {
						_wifiName = tempWifiName;
					} else if(_wifiSsid != null && _wifiSsid.trim().length() > 0) {
						_wifiName = _wifiSsid;
					}

					// Unlike the bookmark branches, this one removes wifiKey without putting it
					// back, and wifi_NAME gets the resolved fallback name.
					intent.removeExtra("wifi_BSSID");
					intent.removeExtra("wifi_SSID");
					intent.removeExtra("wifi_NAME");
					intent.removeExtra("wifiKey");

					intent.putExtra("wifi_BSSID", _wifiMac);
					intent.putExtra("wifi_SSID", _wifiSsid);
					intent.putExtra("wifi_NAME", _wifiName);
				}
			}
		}
		
		
		intent.putExtra("_isPopup", true);
		intent.putExtra("_isSubTab", true);

		// Popup 타입
		{
			setContentView(R.layout.common_popup_sub2tab_activity);

			// The custom title layout is installed after setContentView, once the window feature
			// requested above is active.
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

			Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
			btnLeft.setText(_wifiName);
			btnLeft.setOnClickListener(this);
			Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
			btnRight.setText(R.string.lb_common_tag);
			btnRight.setOnClickListener(this);

			// The sub-tab row is shown while its buttons are set up and then hidden again, so only
			// the tab opened below appears.
			findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
			BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
			btnSF0.setText(getString(R.string.lb_common_info));
			btnSF0.setOnClickListener(this);
			BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
			btnSF1.setText(getString(R.string.lb_common_tag));
			btnSF1.setOnClickListener(this);			
			findViewById(R.id.button_layout).setVisibility(View.GONE);

			// A simulated click on the second tab loads the first fragment through the same path
			// as a user tap.
			onClick(btnSF1);
		}
	}

	@Override
	public void onClick(View v) {
		// Sub-tab clicks fall through to the transaction at the end; the two title buttons return
		// before it, so they never replace the fragment.
		FragmentManager fm = getFragmentManager();
		BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
		BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);

		if(v.getId() == R.id.btnSTF0) {
			if (fr != null) {
				fr.onDestroy();
				fr = null;
			}
			fr = new WifiInfoListFragment();
			fr.setArguments(_bundle);

			btnSF0.setSelected(true);
			btnSF1.setSelected(false);
			btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
			btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
			findViewById(R.id.ctbar_btnright).setVisibility(View.INVISIBLE);
		} else if(v.getId() == R.id.btnSTF1) {
			if (fr != null) {
				fr.onDestroy();
				fr = null;
			}
			fr = new BoardListViewLmFragment();
			fr.setArguments(_bundle);
			
			btnSF0.setSelected(false);
			btnSF1.setSelected(true);
			btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
			btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
			if(_wifiMac != null && _wifiMac.trim().length() > 0) {
				findViewById(R.id.ctbar_btnright).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.ctbar_btnright).setVisibility(View.INVISIBLE);
			}
		} else if(v.getId() == R.id.ctbar_btnleft) {
			// The left button, which shows the network name, acts as back.
			onBackPressed();
			return;
		} else if(v.getId() == R.id.ctbar_btnright) {
			// 글올리기.
			if(_wifiMac != null && _wifiMac.trim().length() > 0) {
				// The editor gets new-post mode, targetPks "0;%" and a Wi-Fi tag built from the
				// single pair {SSID, BSSID}; SINGLE_TOP reuses the editor if it is already on top.
				Intent i = new Intent(this, BoardWriteActivity.class);
				i.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
				i.putExtra("_execMode", NearbigDef.EXEC_BOARDWRITE_NEW);
				i.putExtra("targetPks", String.valueOf(0) + ";" + "%");
				i.putExtra("wifiTags",BoardItem.parseWifiTagsArrayToString(new String[][]{{_wifiSsid, _wifiMac}}));
				startActivity(i);
			}
			return;
		}

		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, fr);
		fragmentTransaction.commit();		



	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// For request 60001, both contacts permissions are checked again instead of reading
		// grantResults, and the address book step runs only when both are granted.
		if (requestCode == 60001) {
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
			if(bWRITE_CONTACTS && bREAD_CONTACTS) {
				AppPermissionUtil.sendIntentCheckAddrbook(this);
			}
		}
	}
	
	/**
	 * The lifecycle overrides below only call the superclass; the left title button reaches
	 * onBackPressed through onClick.
	 */
	@Override
	public void onBackPressed() {

		super.onBackPressed();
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

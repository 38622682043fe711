/*
 * Popup activity with two sub-tabs for choosing sharing targets. The _selectType extra decides the
 * title, the tab labels, whether the tab bar shows, and which pair of fragments the tabs open:
 * history and bookmark, or members and all Wi-Fi. onClick swaps fragments in R.id.fragment_place.
 * Before it drops the current fragment, it copies that fragment's selection into this activity's
 * Intent as "wifiTags" or "targetPks", so the choice is kept across tab switches.
 */
package com.melrenia.nearbig.wifitag;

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

public class WifiSelectTargetActivity extends Activity implements View.OnClickListener{
	private Fragment fr;
	
	public static final int SELECT_TYPE_HISTORY_BOOKMARK = 1;  // 접속이력/북마크 통합
	public static final int SELECT_TYPE_HISTORY_BOOKMARK_RADIO = 10;
	public static final int SELECT_TYPE_HISTORY_ONLY = 3;  // 접속이력
	public static final int SELECT_TYPE_HISTORY_ONLY_RADIO = 11;
	public static final int SELECT_TYPE_MEMBER_ALLWIFI = 0;  // 전체와이파이/대화멤버 결과
	public static final int SELECT_TYPE_MEMBER_ALLWIFI_AUTH = 2; // 전체와이파이용도
	public static final int SELECT_TYPE_FRIENDS_INVITE_ACTIVITY_GROUP 	= 31; 	// 친구초대
	public static final int SELECT_TYPE_FRIENDS_INVITE_ACTIVITY_FRIEND 	= 32; 	// 친구초대
	
	private int _selectType = 0;
	/**
	 * Holds the id of the last opened tab and starts at -1, so the first onClick always builds a
	 * fragment. A second click on the open tab returns without doing anything.
	 */
	private int _preTabId = -1;
	/**
	 * One shared Bundle is passed as the arguments of every fragment this activity creates.
	 */
	private Bundle _bundle = null;
	
	public void onCreate(Bundle savedInstanceState) {
	    NMConfiguration conf = NMConfiguration.getInstance(this);
	    // A screen mode of 1 locks portrait, 2 locks landscape, and any other value lets the
	    // sensor decide.
	    if(conf.getScreenMode() == 1){
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }else if(conf.getScreenMode() == 2){ // 가로
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }else{
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    }
	    
		// Must be called before set content view
        this.setTheme(R.style.custom_titlebar); //위치는 반드시 여기
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	
        super.onCreate(savedInstanceState);
        
        _bundle = new Bundle();
        
        Intent intent = getIntent();
    	// If the caller gave no type, 0 (SELECT_TYPE_MEMBER_ALLWIFI) is used, which leads to the
    	// members and all-Wi-Fi tabs.
    	_selectType = intent.getIntExtra("_selectType", SELECT_TYPE_MEMBER_ALLWIFI);
    	
    	// 겹치는 popup setting
    	intent.putExtra("_isPopup", true);
		// These flags go onto this activity's own Intent, the same object returned by later
		// getIntent calls.
		intent.putExtra("_isSubTab", true);
		
        setContentView(R.layout.common_popup_sub2tab_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        
		Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft); 
		Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_common_done);
		// The tab bar is shown by default and hidden below for the invite and history-only types.
		// Those types leave the invite and history types on the first tab.
		findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
		

		BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
		BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
		
		if(_selectType == SELECT_TYPE_HISTORY_BOOKMARK || _selectType == SELECT_TYPE_HISTORY_BOOKMARK_RADIO){
			btnLeft.setText(R.string.lb_common_wifi);
			btnSF0.setText(getString(R.string.lb_wifi_connect_history));
			btnSF1.setText(getString(R.string.lb_wifi_bookmark));
		}else if(_selectType == SELECT_TYPE_FRIENDS_INVITE_ACTIVITY_FRIEND || SELECT_TYPE_FRIENDS_INVITE_ACTIVITY_GROUP == _selectType){
			btnLeft.setText(R.string.lb_frnds_invite_wifi);
			findViewById(R.id.button_layout).setVisibility(View.GONE);
		}else if(_selectType == SELECT_TYPE_HISTORY_ONLY || _selectType == SELECT_TYPE_HISTORY_ONLY_RADIO){
			btnLeft.setText(R.string.lb_common_wifi);
			findViewById(R.id.button_layout).setVisibility(View.GONE);
		}
		else{
			btnLeft.setText(R.string.lb_targetshare_wifi);
			btnSF0.setText(getString(R.string.lb_common_peoples));
			btnSF1.setText(getString(R.string.lb_common_wifi));
		}
		
		btnLeft.setOnClickListener(this);
		btnSF0.setOnClickListener(this);
		btnSF1.setOnClickListener(this);

		// Opens the first tab at start. Because _preTabId is still -1, the same-tab check does not
		// skip it.
		onClick(btnSF0);
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = getIntent();
		FragmentManager fm = getFragmentManager();
		
		BadgeButton btnSF0 = (BadgeButton)findViewById(R.id.btnSTF0);
		BadgeButton btnSF1 = (BadgeButton)findViewById(R.id.btnSTF1);
		
		if(v.getId() == R.id.btnSTF0){
			if(v.getId() == _preTabId)return;
			
			if(fr != null){
				// The bookmark selection is copied only for SELECT_TYPE_HISTORY_BOOKMARK, not for
				// its radio variant. The all-Wi-Fi selection is copied for every type except
				// SELECT_TYPE_MEMBER_ALLWIFI_AUTH.
				if(_selectType == SELECT_TYPE_HISTORY_BOOKMARK && fr instanceof WifiSelectTargetBookmarkFragment){
					intent.removeExtra("wifiTags");
					intent.putExtra("wifiTags", ((WifiSelectTargetBookmarkFragment)fr).getSelectedTargets());
				}
				else if(fr instanceof WifiSelectTargetAllWifiFragment && _selectType != SELECT_TYPE_MEMBER_ALLWIFI_AUTH){
					intent.removeExtra("wifiTags");
					intent.putExtra("wifiTags", ((WifiSelectTargetAllWifiFragment)fr).getSelectedTargets());
				}
				
				fr.onDestroy();
				fr = null;
			}
			// Every type that is not a history type, including the invite types, gets the member
			// fragment on the first tab.
			if(_selectType == SELECT_TYPE_HISTORY_BOOKMARK || _selectType == SELECT_TYPE_HISTORY_ONLY || 
					_selectType == SELECT_TYPE_HISTORY_ONLY_RADIO || _selectType == SELECT_TYPE_HISTORY_BOOKMARK_RADIO){
				fr = new WifiSelectTargetHistoryFragment();
			}else{
				fr = new WifiSelectTargetConnectMemberFragment();
			}
			fr.setArguments(_bundle);
			
			btnSF0.setSelected(true);
			btnSF1.setSelected(false);
			btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
			btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
		}else if(v.getId() == R.id.btnSTF1){
			if(v.getId() == _preTabId)return;
			
			if(fr != null){
				if(_selectType == SELECT_TYPE_HISTORY_BOOKMARK && fr instanceof WifiSelectTargetHistoryFragment){
					intent.removeExtra("wifiTags");
					intent.putExtra("wifiTags", ((WifiSelectTargetHistoryFragment)fr).getSelectedTargets());
				}else if(fr instanceof WifiSelectTargetConnectMemberFragment && _selectType != SELECT_TYPE_MEMBER_ALLWIFI_AUTH){
					intent.removeExtra("targetPks");
					intent.putExtra("targetPks", ((WifiSelectTargetConnectMemberFragment)fr).getSelectedTargets());
				}
				
				fr.onDestroy();
				fr = null;
			}
			
			
			// Only the two bookmark types open the bookmark fragment on the second tab; every
			// other type opens the all-Wi-Fi fragment.
			if(_selectType == SELECT_TYPE_HISTORY_BOOKMARK || _selectType == SELECT_TYPE_HISTORY_BOOKMARK_RADIO){
				fr = new WifiSelectTargetBookmarkFragment();
			}else{
				fr = new WifiSelectTargetAllWifiFragment();
			}
			fr.setArguments(_bundle);
			
			btnSF0.setSelected(false);
			btnSF1.setSelected(true);
			btnSF0.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
			btnSF1.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
		}else{
			// Any other view does not switch tabs; only the left title button acts, by going back.
			if(v.getId() == R.id.ctbar_btnleft){
				this.onBackPressed();
			}
			return;
		}
		
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_place, fr);
		fragmentTransaction.commit();
		// Set only after the commit, so the early returns above leave the recorded tab unchanged.
		_preTabId = v.getId();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Back, including the left title button routed here, sets RESULT_CANCELED and finishes.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}

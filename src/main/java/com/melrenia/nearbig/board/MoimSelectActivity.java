/*
 * Lets the user tick one or more MoimInfo groups in a list and returns them to the caller. The
 * intent extras targetPks, oemGroupShow and expectSecretMoim are read in onCreate and passed to
 * MoimTools.getMoimInfos to fill the adapter. With oemGroupShow 1 a two-tab header appears, and
 * onClick flips _groupTargetType between 0 and 1, then calls changeMode to restyle the tabs and
 * reload the list. The done button returns the ticked items under _retVal with RESULT_OK, and the
 * left button returns RESULT_CANCELED; updateUI handles the results of commands 101 and 105.
 */
package com.melrenia.nearbig.board;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.util.AndroidTools;

import java.util.ArrayList;
import java.util.Map;

public class MoimSelectActivity extends EzActivity implements AsyncTaskerUIListener,  OnClickListener {

	private MoimSelectAdapter mAdapter;
	private ListView mListView;
	private ArrayList<MoimInfo> mItems;
	private int _oemGroupShow = 0;
	/**
	 * 0 selects the list loaded with type 0, and 1 the list loaded with type 50; only the header
	 * tabs change it.
	 */
	private int _groupTargetType = 0;		//그룹 모드
	private String _prevTargetPks = null;
	private boolean _expectSecretMoim = false;
	private LinearLayout _buttonLayout = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		
		NMConfiguration conf= NMConfiguration.getInstance(this);
		// Orientation, theme and the custom title feature are all set before super.onCreate and
		// setContentView, since Android requires requestWindowFeature before content is added;
		// setFeatureInt installs the title layout only afterwards.
		if(conf.getScreenMode() == 1) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(conf.getScreenMode() == 2) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        this.setTheme(R.style.custom_titlebar);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_simpletab_activity);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        
        _prevTargetPks = getIntent().getStringExtra("targetPks");
        _oemGroupShow = getIntent().getIntExtra("oemGroupShow", 0);
        _expectSecretMoim = getIntent().getBooleanExtra("expectSecretMoim", false);
        
        Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
        btnLeft.setText(R.string.lb_cenb_msa_shared_group_selected);
		
        Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
        btnRight.setOnClickListener( new View.OnClickListener() {
			
        	@Override
			public void onClick(View arg0) {
				
        		// With nothing ticked, a dialog asks for a selection and the activity stays open.
        		if(mAdapter.getCheckedItem().size() == 0 ) {
        			AndroidTools.showCustomDialog(MoimSelectActivity.this, 9001, 
							getString(R.string.msg_select_shared_group));
        		}else {
        			Intent ir = new Intent();
                	// The values of getCheckedItem() are copied into a new ArrayList to form the
                	// result extra.
                	ir.putExtra("_retVal", new ArrayList<MoimInfo>(mAdapter.getCheckedItem().values()));
                	setResult(Activity.RESULT_OK, ir);
        			finish();
        		}
			}
		});
        btnRight.setText(R.string.lb_common_done);
        
        mListView=(ListView)findViewById(R.id.mylist);

        mItems=new ArrayList<MoimInfo>();
        
		mAdapter = new MoimSelectAdapter(this, R.layout.item_2line, mItems, null, false);
		// initHeaderView must run first, because changeMode reads both tab buttons from
		// _buttonLayout, which initHeaderView assigns.
		if(_oemGroupShow == 1) {
			initHeaderView();
			changeMode();
		}else {
			ArrayList<MoimInfo> items;
			if(_oemGroupShow == 1 && _groupTargetType == 1) {
				items = MoimTools.getMoimInfos(this, 50, mAdapter, _prevTargetPks);
			}else 	items = MoimTools.getMoimInfos(this, 0, mAdapter, _prevTargetPks, _expectSecretMoim);
			mAdapter.clear();
			mAdapter.addAll(items);
		}

		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
    }
    
    private void initHeaderView() {
		if(_buttonLayout == null) _buttonLayout = (LinearLayout) findViewById(R.id.button_layout);

		BadgeButton btnSF0 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF0);
		btnSF0.setText(getString(R.string.lb_common_group));
		btnSF0.setOnClickListener(this);
		BadgeButton btnSF1 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF1);
		btnSF1.setText(getString(R.string.lb_common_address_group));
		btnSF1.setOnClickListener(this);
		_buttonLayout.setVisibility(View.VISIBLE);
	}

    /**
     * Marks the active tab with the checked background and the other with the selector, then
     * refills the adapter; clear before addAll makes this a replacement rather than an append.
     */
    private void changeMode() {
		BadgeButton btnSF0 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF0);
		BadgeButton btnSF1 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF1);
		if( _groupTargetType != 1 ) {
			btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
			btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
		}else {
			btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
			btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
		}
		ArrayList<MoimInfo> items;
		if(_oemGroupShow == 1 && _groupTargetType == 1) {
			items = MoimTools.getMoimInfos(this, 50, mAdapter, _prevTargetPks);
		}else 	items = MoimTools.getMoimInfos(this, 0, mAdapter, _prevTargetPks, _expectSecretMoim);
		mAdapter.clear();
		mAdapter.addAll(items);
	}

	public void onClick(View v) {
		// Clicking the tab that is already active does nothing, so the list reloads only on a real
		// switch.
		if(v.getId() == R.id.btnSTF0) {
			if( _groupTargetType == 1 ) {
				_groupTargetType = 0;
				changeMode();
			}
		}else if(v.getId() == R.id.btnSTF1) {
			if( _groupTargetType == 0 ) {
				_groupTargetType = 1;
				changeMode();
			}
		}
	}
	
   
    @Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

    public void ShowMessage(String sMsg) { Toast.makeText(this, sMsg, Toast.LENGTH_SHORT).show(); }
    
	/**
	 * AsyncTaskerUIListener 
	 */
	public void preExecute(int cmdType, String... strData) {
	}
	
	/**
	 * Reports success only when outmode is "101"; every other outmode returns false.
	 */
	public boolean processResponse(int cmdType, String inmode, String outmode, Map resParams) {
		boolean ret = false;
		if(outmode.equals("101")){
			ret = true;
		}
		return ret;
	}

	public boolean updateUI(int cmdType, String... strData) {
		
		boolean ret = false;
		if(strData != null) {
			
			// The upgrade and auth check runs first on strData[1] and the optional strData[2];
			// when it returns true, the activity closes and no command is handled.
			if( strData.length > 1 && AndroidTools.checkUpgradeNAuth(this, strData[1], strData.length > 2 ? strData[2] : null) ) {
				finish();

				ret = true;
				return ret;
			}
	
			int _cmd = -1;
	        // A non-numeric strData[0] becomes -1, which matches neither command, so the call
	        // still returns true without acting.
	        try {   _cmd = Integer.parseInt(strData[0]);
	        } catch (Exception e) {   _cmd = -1;   }
	        
	        if(_cmd == 101) {
	        	// For 101, a strData[1] of "0" closes the activity with RESULT_OK, and any other
	        	// value shows the create error with strData[2] in parentheses; for 105, only a
	        	// failure shows a dialog.
	        	if(strData[1].equals("0")) {
					setResult(RESULT_OK);
	        		finish();
	        	}else AndroidTools.showCustomDialog(this, 9001, 
	        			getString(R.string.msg_error_shared_group_create)+"("+strData[2]+")");
			}else if(_cmd == 105) {
				if(!strData[1].equals("0")) AndroidTools.showCustomDialog(this, 9001, 
	        			getString(R.string.msg_error_shared_group_modify)+"("+strData[2]+")");
			}
	        ret = true;
		}
		return ret;
	}

}

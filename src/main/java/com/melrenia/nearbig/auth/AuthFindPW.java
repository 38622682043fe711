/*
 * Collects a phone number and email for a password-reset request, sends it through DoAuthTasker
 * and reacts to the reply. onCreate fills the form from the AccountInfo passed in the intent.
 * onClick validates the input and starts the request, and updateUI receives the outcome; all three
 * share _curHpInfo. A successful reply shows a dialog with id 1, whose button goes through
 * onDialogButtonClick to onBackPressed, which picks the next screen from _viewMode.
 */
package com.melrenia.nearbig.auth;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.setting.SettingManageAccountActivity;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.EzCountryCodeUtil;
import com.melrenia.util.ToolTip;

import java.util.Map;

public class AuthFindPW extends EzActivity implements AuthDefines, View.OnClickListener, AsyncTaskerUIListener, CustmDialogListener {

	/**
	 * Read from the "_viewMode" extra; on back, 1 returns to AuthLogin and 16 opens account
	 * settings.
	 */
	private int _viewMode = 1;
	AccountInfo _curHpInfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation is requested before super.onCreate: screen mode 1 locks portrait, 2 locks
		// landscape, and any other value follows the sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_findpw);
		
		_viewMode = getIntent().getIntExtra("_viewMode",1);
		_curHpInfo = getIntent().getParcelableExtra("_phoneInfo");
		

		Spinner spPhoneCountry = (Spinner)findViewById(R.id.spPhoneCountry);
		spPhoneCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long id) {
				// The code is everything after the first "+" of the item text, e.g. "Korea +82"
				// yields "82"; without a "+" indexOf gives -1, so the whole text is kept.
				String cc = (String) parent.getSelectedItem();
				int sepi = cc.indexOf("+")+1;
				_curHpInfo._phoneCountryCode = cc.substring(sepi);
				_curHpInfo._selectedIndexCC = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The listener is attached before the adapter and before the stored index is selected, so
		// selection events write the chosen entry's code back into _curHpInfo.
		spPhoneCountry.setAdapter(EzCountryCodeUtil.getCountryCodeAdapter(this));
		spPhoneCountry.setSelection(_curHpInfo._selectedIndexCC);
		
		EditText edPhone = (EditText)findViewById(R.id.edPhone);
		edPhone.requestFocus();
		edPhone.setText(_curHpInfo._phone);		
		
		
		Button btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnCancel) 
			onBackPressed();
		else if(v.getId() == R.id.btnNext) {
			EditText edPhone = (EditText)findViewById(R.id.edPhone);
			EditText edAuthEmail = (EditText)findViewById(R.id.edAuthEmail);
			
			// Both fields are copied into _curHpInfo before validation, so on back they reach
			// AuthLogin even when the checks fail.
			_curHpInfo._phone = edPhone.getText().toString();
			_curHpInfo._email = edAuthEmail.getText().toString();
			// The phone needs at least 8 characters, and the email format is checked only after
			// that passes.
			if(_curHpInfo._phone.length() < 8) {
				edPhone.requestFocus();
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_auth_errmsg1));
			} else if (!ToolTip.checkEmail(_curHpInfo._email)) {
				edAuthEmail.requestFocus();
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_auth_errmsg6));				
			} else {
				// Phone and country code are stored in the shared configuration before the request
				// runs; the request arguments are the mail-password command id, "0", an empty
				// string, the email and the country code.
				NMConfiguration.getInstance(this).setPhoneNum(_curHpInfo._phone);
				NMConfiguration.getInstance(this).setScountryCode(_curHpInfo._phoneCountryCode);
				new DoAuthTasker(this,this,true).execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_REQ_MAILPASSWD),
				"0","",_curHpInfo._email, _curHpInfo._phoneCountryCode});
			}	
		}
	}


	@Override
	public void onBackPressed() {
		if(_viewMode == 1){
			Intent it = new Intent(this, AuthLogin.class);
			it.putExtra("_viewMode", _viewMode);
			if(_curHpInfo !=null)
				it.putExtra("_phoneInfo", _curHpInfo);
			startActivity(it);
			finish();
		}else if(_viewMode == 16){
			Intent it = new Intent(this, SettingManageAccountActivity.class);
			startActivity(it);
			finish();
		}else
			super.onBackPressed();
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode,
			Map resParams) {
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		boolean handled = false;		
		System.out.println("AuthLogin: updateUI called:" + (strData == null ? null : strData[0]));
		if(strData == null) {
		} else {
			// strData[0] is the command id and falls back to 0 if it doesn't parse; strData[1] is
			// the result code, "0" meaning success; on failure, strData[2] is inserted into
			// lb_err_net.
			int cmd = 0;
			try {
				cmd = Integer.parseInt(strData[0].trim());
			} catch(Exception e) {}
			
			if(strData[1].equals("0")) {
				if(cmd==MoimRequest.IMODE_MOIM_REQ_MAILPASSWD) {
					// Dialog id 1 with this as listener makes its button call onDialogButtonClick
					// and leave the screen; the error dialogs use 9001 with no listener, which
					// keeps the user on the form.
					AndroidTools.showCustomDialog(this, 9001, 1, getString(R.string.msg_send_password_regemail),this);
				}
			} else {
				String msg = String.format(getString(R.string.lb_err_net), strData[2]);
				AndroidTools.showCustomDialog(this, 9001, msg);
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public void onDialogButtonClick(int id, int btnType) {
		// Only the success dialog (id 1) navigates away.
		if(id == 1) {
			onBackPressed();
		}
	}

	@Override
	public void onDialogCancel() {
	}

	
}

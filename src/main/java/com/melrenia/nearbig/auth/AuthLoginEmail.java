/*
 * Signs a user in or registers them with phone number, password and email, then routes to the next
 * auth screen based on the server reply. onCreate restores the AccountInfo from the intent or
 * builds one, guessing the phone from the device line number when permission allows. onClick
 * validates the input and starts a DoAuthTasker request, and updateUI branches on the returned
 * command id and result code. Error text reaches the dialog through _dlgMessage, which
 * showCustomDialog reads. onResume asks once for READ_PHONE_STATE, and onRequestPermissionsResult
 * handles the answer.
 */
package com.melrenia.nearbig.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.AppRestartUtil;
import com.melrenia.util.EzAddrUtil;
import com.melrenia.util.EzCountryCodeUtil;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.util.Locale;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

public class AuthLoginEmail extends EzActivity implements AuthDefines, View.OnClickListener, AsyncTaskerUIListener {

	private RequestToken g_reqToken;
	private Twitter g_Twitter;
	private static final int DIALOG_ID_ERRMSG=9001;
	private static final int DIALOG_ID_CHANGELOGIN=9002;
	private static final int DIALOG_ID_GETPREVPWCHECK=9003;
	private String _certNum;
	/**
	 * Message for the next DIALOG_ID_ERRMSG dialog; set it before calling showCustomDialog.
	 */
	private String _dlgMessage="";
	private boolean _bIsStartView=false;
	
	/**
	 * Forced to 1 in onClick before any request, so a successful registration in updateUI always
	 * runs the full first-login setup.
	 */
	private int _viewMode = 1;
	AccountInfo _curHpInfo = null;
	private boolean bEditEmailFirst=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_login_email);
		
		_viewMode = getIntent().getIntExtra("_viewMode",1);
		_curHpInfo = getIntent().getParcelableExtra("_phoneInfo");
		// When the intent carries a certification number, the next request registers the user
		// instead of asking for a number.
		_certNum = getIntent().getStringExtra("_certNum");
		
		if(_curHpInfo==null){
			_curHpInfo = new AccountInfo();
			// 현재 전화 국가 코드를 적용해 본다. 
			TelephonyManager telManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			
			// 권한이 있을 때만 단말 전화번호를 읽는다.
			String sLine1 = null;
			if (AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)){
				sLine1 = telManager.getLine1Number();
			}	
			
			String countrycode = Locale.getDefault().getCountry();
			String callingCode = "+" + EzCountryCodeUtil.getCallingCode(countrycode);
			// A line number that starts with the locale's calling code loses that prefix, and for
			// +82 and +81 a leading 0 is added, e.g. "+821012345678" becomes "01012345678".
			// Numbers with another prefix are kept as they are, and a missing number becomes "".
			if(sLine1 !=null) {
				if ( sLine1.startsWith( callingCode))
				{
					sLine1=sLine1.substring( callingCode.length());
					if ("+82".equals(callingCode) || "+81".equals(callingCode))
					{
						sLine1="0"+sLine1;
					}
				}
			}else
				sLine1="";
			_curHpInfo._phone = sLine1;
			EzCountryCodeUtil.CountryCodeAdapter ccAdapter = EzCountryCodeUtil.getCountryCodeAdapter(this);
			// The spinner index comes from the locale's country, not from the line number.
			_curHpInfo._selectedIndexCC = ccAdapter.getPositionByCountryCode(countrycode);

		}
		
		String authV = PropertyUtil.getInstance(this).getProperty("auth.startView");
		// An auth.startView of "AuthLogin" or "AuthLoginOnce" marks this screen as the start view
		// and sets the configuration's first-query flag. "AuthLoginOnce" is then rewritten to
		// "AuthMain", so later starts skip this.
		if(authV != null && (authV.equals("AuthLogin") || authV.equals("AuthLoginOnce"))) {
			_bIsStartView = true;
			NMConfiguration.getInstance(this).setJiin1stQueryNeed();
			
			if(authV.equals("AuthLoginOnce")) {
				PropertyUtil.getInstance(this).setProperty("auth.startView", "AuthMain");
			}
		}
		
		Spinner spPhoneCountry = (Spinner)findViewById(R.id.spPhoneCountry);
		spPhoneCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long id) {
				String cc = (String) parent.getSelectedItem();
				// Keeps the text after the first "+" as the country code and remembers the spinner
				// position.
				int sepi = cc.indexOf("+")+1;
				_curHpInfo._phoneCountryCode = cc.substring(sepi);
				_curHpInfo._selectedIndexCC = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spPhoneCountry.setAdapter(EzCountryCodeUtil.getCountryCodeAdapter(this));
		spPhoneCountry.setSelection(_curHpInfo._selectedIndexCC);
		
		EditText edPhone = (EditText)findViewById(R.id.edPhone);
		edPhone.setText(_curHpInfo._phone);
		edPhone.requestFocus();
		
 		Button btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		
		ImageView ivFindPwd =(ImageView)findViewById(R.id.ivFindPwd);
		ivFindPwd.setOnClickListener(this);
		
		MoimDBAdapter.getInstance(this).checkValidity();
		
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnCancel) 
			onBackPressed();
		else {
			EditText edPhone = (EditText)findViewById(R.id.edPhone);
			// Every click other than cancel first normalises the typed number with the selected
			// country code and rejects an empty result, so even the find-password icon needs a
			// number.
			_curHpInfo._phone = EzAddrUtil.convertOutphoneToInphone(edPhone.getText().toString(), _curHpInfo._phoneCountryCode);
			
			if(_curHpInfo._phone.length() < 1) {
				edPhone.requestFocus();
				_dlgMessage = getString(R.string.lb_auth_errmsg1);
				showCustomDialog(DIALOG_ID_ERRMSG);
			} else {
				if(v.getId() == R.id.btnNext){
					EditText edPwd = (EditText)findViewById(R.id.edAuthPwd);
					EditText edAuthEmail = (EditText)findViewById(R.id.edAuthEmail);
					_curHpInfo._passwd = edPwd.getText().toString();
					_curHpInfo._email = edAuthEmail.getText().toString();

					// The email format is checked before the password, which needs at least 4
					// characters.
					if (!ToolTip.checkEmail(_curHpInfo._email)) {
						edAuthEmail.requestFocus();
						AndroidTools.showCustomDialog(this, DIALOG_ID_ERRMSG, getString(R.string.lb_auth_errmsg6));
					}else if(_curHpInfo._passwd.length() < 4) {
						edPwd.requestFocus();
						_dlgMessage = getString(R.string.lb_auth_errmsg2);
						showCustomDialog(DIALOG_ID_ERRMSG);
					} else {
						NMConfiguration.getInstance(this).setPhoneNum(_curHpInfo._phone);
						NMConfiguration.getInstance(this).setScountryCode(_curHpInfo._phoneCountryCode);
						_viewMode = 1;		
						// Both requests send mode "2", the number converted back to external form,
						// the password, the email, the country code and "0"; the registration
						// request also carries _certNum right after the mode.
						if(_certNum!=null){				
							new DoAuthTasker(this,this,true).execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_REG_USER),
								"2", _certNum, EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "0"});
						}else{	
							new DoAuthTasker(this,this,true).execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),
									"2", EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "0"});
						}					
					}
				}else if(v.getId() == R.id.ivFindPwd){
					// Opens the reset screen in mode 1, so its back action returns to AuthLogin,
					// and hands over the current account info.
					Intent it = new Intent(this, AuthFindPW.class);
					it.putExtra("_viewMode", 1);
					it.putExtra("_phoneInfo", _curHpInfo);
					startActivity(it);
					finish();					
				}
			}
		}
	}
	@Override
	public void preExecute(int cmdType, String... strData) {
	}
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode,
			Map resParams) {
		
		return false;
	}
	/**
	 * Only DIALOG_ID_ERRMSG gets a title, message and a done button that just dismisses; any other
	 * id shows a dialog built with none of these.
	 */
	protected void showCustomDialog(int id) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		
		switch (id) {
		case DIALOG_ID_ERRMSG:
			customBuilder.setTitle(R.string.lb_usercertification_title)
			.setMessage(_dlgMessage)
			.setPositiveButton(R.string.lb_common_done,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	
	                    	dialog.dismiss();
	                    }
			});
			break;
		default:
			break;
		}
		customBuilder.create().show();		
	}
	
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		boolean handled = false;		
		System.out.println("AuthLogin: updateUI called:" + (strData == null ? null : strData[0]));
		if(strData == null) {
		} else {
			int cmd = 0;
			try {
				// strData[0] is the command id, falling back to 0 if unparsable; strData[1] is the
				// result code and strData[2] the server detail.
				cmd = Integer.parseInt(strData[0].trim());
			} catch(Exception e) {}
				
			// Registration results are matched before the generic "0" check, so a successful
			// registration never falls into it. That path resets firstWorkJob, records the current
			// time under mydir.vwtime and saves the country code.
			if(cmd==MoimRequest.IMODE_MOIM_REG_USER && strData[1].equals("0")){
				PropertyUtil.getInstance(this).setPropertyInt("firstWorkJob", 0);
				PropertyUtil.getInstance(this).setPropertyLong("mydir.vwtime", System.currentTimeMillis());
				NMConfiguration conf = NMConfiguration.getInstance(this);
				conf.setScountryCode(_curHpInfo._phoneCountryCode);
				conf.save();
				
				if(_viewMode == 1) {
					// The broadcast asks MoimReceiver for first-work step "_2" and the password is
					// kept as the lock password. Any running NeMoimActivity is finished so that a
					// fresh one starts with the first-boot extra.
					Intent itfw = new Intent(getString(R.string.BCMSG_FIRSTWORK));
					itfw.setClass(this, MoimReceiver.class);
					itfw.putExtra("fwcommand", "_2");
					sendBroadcast(itfw);
					
					conf.setLockPasswd(_curHpInfo._passwd);
					conf.setAuthFirstTime();
					
					if(NeMoimActivity.getInstance() != null)
						NeMoimActivity.getInstance().finish();
					
					Intent i = new Intent(this, NeMoimActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("_boot", "_firstboot_after_authok_req_data_");
					startActivity(i);
					finish();
				}
			}else if(cmd==MoimRequest.IMODE_MOIM_REG_USER && !strData[1].equals("0")){

				// Registration failures show the server's text from strData[2] without formatting.
				_dlgMessage = strData[2];
				showCustomDialog(DIALOG_ID_ERRMSG);
			
			}else if(strData[1].equals("0")) {
				// For other successes, a mail-password reply shows a notice and a
				// certification-number reply moves to AuthCertNum with the current mode and
				// account info.
				if(cmd==MoimRequest.IMODE_MOIM_REQ_MAILPASSWD) {
					_dlgMessage = getString(R.string.msg_send_password_regemail);
					showCustomDialog(DIALOG_ID_ERRMSG);
				}else if(cmd==MoimRequest.IMODE_MOIM_REQ_CERTNUM){
					Intent it = new Intent(this, AuthCertNum.class);
					it.putExtra("_viewMode", _viewMode);
					it.putExtra("_phoneInfo", _curHpInfo);
					startActivity(it);
					finish();								

				}
			}else if(strData[1].equals("13")){
				// Result "13" reports an email already in use; "9" reports a wrong password and
				// also clears the password field.
				_dlgMessage = getString(R.string.msg_cena_al_already_email);
				showCustomDialog(DIALOG_ID_ERRMSG);
			}else if(strData[1].equals("9")){
				_dlgMessage = getString(R.string.msg_cena_al_notpassword);
				showCustomDialog(DIALOG_ID_ERRMSG);
				EditText edPwd = (EditText)findViewById(R.id.edAuthPwd);
				edPwd.setText("");
				edPwd.requestFocus();
			
			}else {
				// Any other result formats strData[2] into the network error text and clears the
				// password.
				_dlgMessage = String.format(getString(R.string.lb_err_net), strData[2]);
				showCustomDialog(DIALOG_ID_ERRMSG);
				EditText edPwd = (EditText)findViewById(R.id.edAuthPwd);
				edPwd.setText("");
				edPwd.requestFocus();
			}
			handled = true;
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		// Back always returns to AuthLogin with the account info but without the view mode.
		Intent it = new Intent(this, AuthLogin.class);
		it.putExtra("_phoneInfo", _curHpInfo);
		startActivity(it);
		finish();
	}
	/**
	 * Set once the permission has been requested, so onResume asks at most once until a grant
	 * resets it.
	 */
	private boolean _isReqAppPermissionReadPhoneState=false;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		boolean  bREAD_PHONE_STATE = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE);
			
		if(bREAD_PHONE_STATE==false && _isReqAppPermissionReadPhoneState==false){
			// Request code 10000 is the one matched in onRequestPermissionsResult.
			AppPermissionUtil.requestPermission(this, null, new String[]{android.Manifest.permission.READ_PHONE_STATE }, 10000);
			_isReqAppPermissionReadPhoneState = true;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,	int[] grantResults) {
		System.out.println("onRequestPermissionsResult.requestCode"+requestCode);
		if(requestCode == 10000){
			
			boolean  bREAD_PHONE_STATE = AppPermissionUtil.checkSelfPermission(this,android.Manifest.permission.READ_PHONE_STATE);
			
			if(bREAD_PHONE_STATE == true){
				// 앱을 재부팅합니다.
				_isReqAppPermissionReadPhoneState =false;	// 권한에서 되돌아 와서 더이상 체크 할 필요 없음.
				// The configuration is reloaded before AppRestartUtil.doRestart is called.
				NMConfiguration.getInstance(this).load();
				AppRestartUtil.doRestart(this);
	
			}else{
				// Without the permission this screen closes, and NeMoimActivity is brought to the
				// top with SINGLE_TOP and CLEAR_TOP and the "KILL_ACT" boot extra.
				Toast.makeText(this,R.string.msg_no_phone_state_permission, Toast.LENGTH_LONG).show();
				
				finish();
				
				Intent intent = new Intent(this,NeMoimActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("_boot", "KILL_ACT");
				startActivity(intent);	
			}
		}
	}
	
}

/*
 * Verifies a phone number by SMS code. It asks the server for a code through DoAuthTasker and
 * catches the incoming SMS with a broadcast receiver that fills in the code field. It then submits
 * the entered code either to register the user or only to check the code. The _viewMode extra
 * decides which phone is used (current or previous), which flags go with each request, and where
 * Next, success and Back lead. Server results come back through updateUI, which restarts the
 * resend countdown, completes registration, or passes the code on, and shows the server's message
 * in a dialog on failure. _isRegisterSMS and _countDownTimer are shared with onDestroy, which
 * releases the receiver and stops the timer.
 */
package com.melrenia.nearbig.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.EzAddrUtil;
import com.melrenia.util.PropertyUtil;

import java.util.Map;

public class AuthCertNum extends Activity implements AuthDefines, AsyncTaskerUIListener {
	
	/**
	 * Only id handled by showCustomDialog; the dialog shows whatever _dlgMessage holds at call
	 * time.
	 */
	private static final int DIALOG_ID_ERRMSG = 9001;
	
	/**
	 * Read from the intent (default 1). It picks the request arguments in sendCertSMS and the Next
	 * handler, the Back target, and the success path in updateUI.
	 */
	private int _viewMode;
	/**
	 * Code typed by the user, captured when Next is pressed, then passed on to AuthAskRegister or
	 * returned to the caller after a successful check.
	 */
	private String _certNum;
	private String _dlgMessage = ""; 
	
	/**
	 * Parcelable extras from the caller. Every sendCertSMS branch reads _curHpInfo fields, and
	 * modes 4, 5, 32 and 42 also read _prevHpInfo, so those extras must be present for those
	 * modes.
	 */
	private AccountInfo _curHpInfo = null;
	private AccountInfo _prevHpInfo = null;
		
	/**
	 * True while _authSMSRecver is registered: set after each registerReceiver call, cleared when
	 * the receiver unregisters itself, and checked in onDestroy.
	 */
	boolean _isRegisterSMS = false; 
	
	/**
	 * Receives SMS_RECEIVED broadcasts and copies the code from the first message part that
	 * carries the marker into the code field.
	 */
	BroadcastReceiver _authSMSRecver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			if (bundle != null) {
				// "pdus" is the standard SMS_RECEIVED extra holding one raw byte array per message
				// part.
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				if (pdusObj != null) {
					msgs = new SmsMessage[pdusObj.length];
					for (int i = 0; i < pdusObj.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
						String smsMsg = msgs[i].getDisplayMessageBody();
						// Only parts containing the "[NearBig]" marker are used. The code is the
						// trimmed text after the first ':' found from sfi+9 on. For a marker at
						// index 0, the search starts at index 9, just past the 9-character marker.
						int sfi = smsMsg.indexOf("[NearBig]");
						if(sfi >= 0) {
							
							int fi;
							// 인증번호는 ':' 뒤에 온다
							if((fi = smsMsg.indexOf(":", sfi+9)) > 0) {
								EditText edCertNum = (EditText)findViewById(R.id.edtCertNum);
								// Example: "[NearBig] code: 1234" has the marker at 0 and ':' at
								// 14; substring(15) is " 1234", and trim gives "1234".
								edCertNum.setText(smsMsg.substring(fi+1).trim());
							}
							// Stops at the first part with the marker; parts after it are not
							// examined.
							break;
						}
					}
					
					// Runs after any broadcast with pdus, marker or not, so a later SMS is caught
					// only once a resend registers the receiver again.
					unregisterReceiver(this);
					_isRegisterSMS = false;
				}
			}
		}
	};
	

	private Button btnSendSMS = null;
	/**
	 * Resend countdown started by startCountDownTimer; cancelled in onDestroy so ticks stop
	 * touching the button once the activity is gone.
	 */
	private CountDownTimer _countDownTimer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Screen mode 1 forces portrait, 2 forces landscape, and anything else follows the sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(conf.getScreenMode() == 2) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.auth_certsms);
		
		Intent it = getIntent();
		
		// Any mode not handled in the chains below does nothing on Next, and falls to the generic
		// request in sendCertSMS and to default Back handling.
		_viewMode = it.getIntExtra("_viewMode", 1);
		
		_curHpInfo = it.getParcelableExtra("_phoneInfo");
		_prevHpInfo = it.getParcelableExtra("_prevPhoneInfo");
		
		btnSendSMS = (Button)findViewById(R.id.btn_sendsms);
		btnSendSMS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edCertNum = (EditText)findViewById(R.id.edtCertNum);
				edCertNum.setText("");

				// Registers again before each resend, because the receiver removes itself after
				// the previous SMS.
				registerReceiver(_authSMSRecver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
				_isRegisterSMS = true;
				
				sendCertSMS();
			}
		});
		
		Button btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setText(R.string.lb_next);

		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText edCertNum = (EditText)findViewById(R.id.edtCertNum);
				_certNum = edCertNum.getText().toString();
				
				// Only length is checked: "123" shows the error dialog, while "1234" or any longer
				// text is sent as is.
				if(_certNum.length() < 4) {
					_dlgMessage = getString(R.string.lb_auth_errmsg4);
					showCustomDialog(DIALOG_ID_ERRMSG);
					return;
				}
				
				
				// Modes 1, 3, 31 and 41 use the current phone with a last argument of "0", "2",
				// "3" and "4". Modes 4, 5, 32 and 42 send the same values but use the previous
				// phone's number. The second argument is "2" in every registration call here.
				if(_viewMode == 1) {
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER),"2", _certNum, EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "0");
				}
				else if(_viewMode == 3) {
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER),"2", _certNum, EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "2");
				}
				else if(_viewMode == 31) {
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER),"2", _certNum, EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "3");
				}
				else if(_viewMode == 41) {
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER),"2", _certNum, EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "4");
				}
				else if(_viewMode == 4) {
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER),"2", _certNum, EzAddrUtil.convertInphoneToOutphone(_prevHpInfo._phone, _prevHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode,"0");
				}
				else if(_viewMode == 5) {
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER),"2", _certNum, EzAddrUtil.convertInphoneToOutphone(_prevHpInfo._phone, _prevHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode,"2");
				}
				else if(_viewMode == 32) {
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER),"2", _certNum, EzAddrUtil.convertInphoneToOutphone(_prevHpInfo._phone, _prevHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode,"3");
				}
				else if(_viewMode == 42) {
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER),"2", _certNum, EzAddrUtil.convertInphoneToOutphone(_prevHpInfo._phone, _prevHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode,"4");
				}
				else if(_viewMode == 0) { 
					// Modes 0 and 51 only ask the server to check the code; the result is handled
					// in updateUI's CHECK_CERTNUM branch.
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_CHECK_CERTNUM), _certNum);
				}
				else if(_viewMode == 51) {
					new DoAuthTasker(AuthCertNum.this, AuthCertNum.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_CHECK_CERTNUM), _certNum);
				}
			}
		});
		
		
		TextView tvTermsPrivate = (TextView)findViewById(R.id.tvTermsPrivate);
		tvTermsPrivate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(AuthCertNum.this, AuthTerms.class);
				// private 페이지 보여주기.
				it.putExtra("_viewMode", 21);
				// Mode 21 asks AuthTerms for the privacy page; the result is not read in this
				// class.
				AuthCertNum.this.startActivityForResult (it, 0);
			}
		});
		

		// Registered at creation so the SMS answering the request made below is already being
		// listened for.
		registerReceiver(_authSMSRecver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		_isRegisterSMS = true;
		
		
		// 0/51 모드는 문자보내기 버튼을 누르지 않아도 바로 인증 문자를 요청한다.
		if(_viewMode != 0 && _viewMode != 51)
			startCountDownTimer();
		else
			sendCertSMS();
		
	}
	
	/**
	 * The caller sets _dlgMessage first; the Done button only dismisses the dialog.
	 */
	protected void showCustomDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_ERRMSG: {
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				customBuilder.setTitle(R.string.lb_usercertification_title)
						.setMessage(_dlgMessage)
						.setPositiveButton(R.string.lb_common_done,	new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				dialog = customBuilder.create();
			} break;
		}
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the flag guards the call.
		if(_isRegisterSMS) {
			unregisterReceiver(_authSMSRecver);
		}
		if(_countDownTimer != null) {
			_countDownTimer.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Mode 0 returns to AuthMain. Modes 1, 3, 31 and 41 return to AuthLogin in mode 1. Modes 4, 5,
	 * 32 and 42 return to AuthChangeNum with both phone records. Mode 51 reports RESULT_CANCELED
	 * to its caller. Other modes use the default Back behaviour.
	 */
	@Override
	public void onBackPressed() {
		if (_viewMode == 0) {
			Intent it = new Intent(AuthCertNum.this, AuthMain.class);
			it.putExtra("_viewMode", 0);
			if(_curHpInfo != null) it.putExtra("_phoneInfo", _curHpInfo);				
			startActivity(it);
			finish();
		} else if (_viewMode == 1 || _viewMode == 3 
					|| _viewMode == 31
					|| _viewMode == 41
				) {
			Intent it = new Intent(AuthCertNum.this, AuthLogin.class);
			it.putExtra("_viewMode", 1);
			if(_curHpInfo != null) it.putExtra("_phoneInfo", _curHpInfo);				
			startActivity(it);
			finish();
		} else if (_viewMode == 4 || _viewMode == 5 
				|| _viewMode == 32
				|| _viewMode == 42
				) {
			Intent it = new Intent(AuthCertNum.this, AuthChangeNum.class);
			if(_curHpInfo != null) it.putExtra("_phoneInfo", _curHpInfo);			
			if(_prevHpInfo != null) it.putExtra("_prevPhoneInfo", _prevHpInfo);			
			startActivity(it);
			finish();
		} else if (_viewMode == 51) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	
	/**
	 * Disables resend for 100 seconds with one tick per second. For example, 45300 ms left shows
	 * the label followed by " (45)"; on finish the button is enabled again and the plain label is
	 * restored.
	 */
	protected void startCountDownTimer() {
		btnSendSMS.setEnabled(false);
		CountDownTimer conutdownTimer = new CountDownTimer(100000, 1000) {
            public void onTick(long millisUntilFinished) {
            	btnSendSMS.setText(getString(R.string.lb_sendsms) + " ("+ millisUntilFinished / 1000 + ")");
            }
            public void onFinish() {
            	btnSendSMS.setEnabled(true);
            	btnSendSMS.setText(getString(R.string.lb_sendsms));
            }
        };
        _countDownTimer = conutdownTimer;
        conutdownTimer.start();		
	}
	
	/**
	 * Requests a new code. The branches match the Next handler's phone choice and last argument,
	 * but modes 5, 32 and 42 send "1" as the second argument instead of "2".
	 */
	protected void sendCertSMS() {
		if(_viewMode == 1) {
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),"2", EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "0");
		}
		else if(_viewMode == 3) {
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),"2", EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "2");
		}
		else if(_viewMode == 31) {
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),"2", EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "3");
		}
		else if(_viewMode == 41) {
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),"2", EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "4");
		}
		else if(_viewMode == 4) {
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),"2", EzAddrUtil.convertInphoneToOutphone(_prevHpInfo._phone, _prevHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "0");
		}
		else if(_viewMode == 5) {
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),"1", EzAddrUtil.convertInphoneToOutphone(_prevHpInfo._phone, _prevHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "2");
		}
		else if(_viewMode == 32) {
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),"1", EzAddrUtil.convertInphoneToOutphone(_prevHpInfo._phone, _prevHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "3");
		}
		else if(_viewMode == 42) {
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),"1", EzAddrUtil.convertInphoneToOutphone(_prevHpInfo._phone, _prevHpInfo._phoneCountryCode), _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "4");
		}
		else if(_viewMode != 0 && _viewMode != 51) {
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM), Integer.toString(_viewMode), _curHpInfo._phone, _curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode);
		}
		else {
			// Modes 0 and 51 send "4", an empty phone and email, and "1" as the last argument.
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM), "4", "", _curHpInfo._passwd, "", _curHpInfo._phoneCountryCode, "1");

		}
	}

	////////////////////////////////////////////////////////////////////
	/// 
	/// EntryPoint for AsyncTasker
	/// 
	@Override
	public void preExecute(int cmdType, String... strData) {
	}
	/**
	 * Returns false without reading the response; all handling is done in updateUI.
	 */
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		return false;
	}
	/**
	 * strData[0] is the command id and strData[1] the result code, where "0" means success. On
	 * failure strData[2] holds the message to show.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if (strData == null)
			return false;
		
		String cmd = strData[0].trim();
		if( cmd.equals(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER)) && strData[1].equals("0") ) {
			// On registration success, the first-work flag and the device-info time are stored,
			// and the phone's country code is saved to the configuration.
			PropertyUtil.getInstance(this).setPropertyInt("firstWorkJob", 0);
			// 내 기기정보의 변경시간 기록.
			PropertyUtil.getInstance(this).setPropertyLong("mydir.vwtime", System.currentTimeMillis());
			
			NMConfiguration conf = NMConfiguration.getInstance(this);
			conf.setScountryCode(_curHpInfo._phoneCountryCode);
			conf.save();
			
			
			// 아래 모드들은 firstwork 를 태운 뒤 메인 화면을 다시 띄운다.
			if(_viewMode == 1 || _viewMode == 3 || _viewMode == 31
					|| _viewMode == 41 || _viewMode == 4 || _viewMode == 5
					|| _viewMode == 32 
					|| _viewMode == 42 
					) {
				// Explicit broadcast to MoimReceiver carrying fwcommand "_2".
				Intent itfw = new Intent(getString(R.string.BCMSG_FIRSTWORK));
				itfw.setClass(AuthCertNum.this, MoimReceiver.class);
				itfw.putExtra("fwcommand", "_2");
				sendBroadcast(itfw);
				
				// The account password is also stored as the lock password before the first-auth
				// mark is set.
				conf.setLockPasswd(_curHpInfo._passwd);
				conf.setAuthFirstTime();
				
				// Any running NeMoimActivity is finished, then a fresh one is started with the
				// boot extra so the main screen starts over after authentication.
				if(NeMoimActivity.getInstance() != null)
				{
					NeMoimActivity.getInstance().finish();
				}
				
				Intent i = new Intent(this, NeMoimActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("_boot", "_firstboot_after_authok_req_data_");
				startActivity(i);
				finish();
				
			}
			else // 그 외의 경우는 firstwork 없이 AuthAskRegister 로 이동한다.
			{
				// In any other mode, only the first-auth mark is saved before moving to
				// AuthAskRegister.
				conf.setAuthFirstTime();
				
				
				Intent i = new Intent(this, AuthAskRegister.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
			
		}
		else if( cmd.equals(Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM)) && strData[1].equals("0") ) {
			
			// A new code was sent: the old input is cleared and the resend countdown starts. In
			// modes 0 and 51 this is the first time the countdown starts, since onCreate skips it
			// there.
			EditText edCertNum = (EditText)findViewById(R.id.edtCertNum);
			edCertNum.setText("");
			
			Toast.makeText(this, getString(R.string.msg_cersms_sent), Toast.LENGTH_SHORT).show();
			
			startCountDownTimer();

		}
		else if( cmd.equals(Integer.toString(MoimRequest.IMODE_MOIM_CHECK_CERTNUM)) && strData[1].equals("0") ) {
			// Mode 0 continues to AuthAskRegister with the phone record and code. Any other mode,
			// such as 51, returns the code to the activity that started this one for a result.
			if(_viewMode == 0 ) {
				Intent it = new Intent(this, AuthAskRegister.class);
				it.putExtra("_viewMode", 0);
				it.putExtra("_phoneInfo", _curHpInfo);
				it.putExtra("_certNum", _certNum);
				startActivity(it);
				finish();
			} else {
				// 호출한 화면으로 인증번호를 돌려준다.
				Intent it = new Intent();
				it.putExtra("_certNum", _certNum);
				setResult(RESULT_OK, it);
				finish();
			}
		}
		else if(!strData[1].equals("0")) {
			_dlgMessage = strData[2];
			showCustomDialog(DIALOG_ID_ERRMSG);
		}
		
		// Returns true for any non-null input, including a command that matched no branch.
		return true;
	}
	
	/**
	 * Shows msg as a short toast.
	 */
	public void ShowMessage(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}

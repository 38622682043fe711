/*
 * Collects an e-mail and password once the phone number is known and sends them through
 * DoAuthTasker, which reports back into updateUI. The _viewMode, _phoneInfo and _certNum extras
 * read in onCreate decide which command a click sends. onClick and register fill the password and
 * e-mail of the shared _curHpInfo before the request, and updateUI reads them back when the reply
 * comes.
 */
package com.melrenia.nearbig.auth;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.EzAddrUtil;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.util.Map;

/**
 * Asks for an e-mail and password for the account.
 * Mode 0 (new user, after AuthCertNum checked the code): registers with command 2, with the e-mail
 * (cermode "0", regType "0") or, on skip, with the phone alone (cermode "1", regType "1"), then
 * goes on to AuthSetProfile.
 * Other modes (19 from the group list, or none from the main screen): a phone-only user registers an
 * e-mail with command 11; skip only stops the question.
 */
public class AuthAskRegister extends EzActivity implements AuthDefines, View.OnClickListener, AsyncTaskerUIListener {

	/**
	 * Defaults to 19 both here and when the intent carries no _viewMode, so any mode other than 0
	 * takes the e-mail change path.
	 */
	private int _viewMode = 19;
	private AccountInfo _curHpInfo = null;
	private String _certNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 fixes portrait, 2 landscape, and anything else follows the sensor; this is
		// set before super.onCreate and the layout.
		if (conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_askregister);

		_viewMode = getIntent().getIntExtra("_viewMode", 19);
		_curHpInfo = getIntent().getParcelableExtra("_phoneInfo");
		_certNum = getIntent().getStringExtra("_certNum");
		if (_curHpInfo == null)
			_curHpInfo = new AccountInfo();

		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnSkip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSkip) {
			if (_viewMode == 0) {
				register("1", "", "", "1");
			} else {
				// auth.askRegister is set to 1 here and after a successful e-mail change.
				PropertyUtil.getInstance(this).setPropertyInt("auth.askRegister", 1);
				finish();
			}
			return;
		}
		EditText edAuthEmail = (EditText) findViewById(R.id.edAuthEmail);
		EditText edPwd = (EditText) findViewById(R.id.edAuthPwd);
		String email = edAuthEmail.getText().toString();
		String pwd = edPwd.getText().toString();
		// The e-mail is checked before the password; a password needs at least 4 characters, so
		// "abc" is refused and "abcd" accepted.
		if (!ToolTip.checkEmail(email)) {
			edAuthEmail.requestFocus();
			AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_auth_errmsg6));
		} else if (pwd.length() < 4) {
			edPwd.requestFocus();
			AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_auth_errmsg2));
		} else if (_viewMode == 0) {
			register("0", pwd, email, "0");
		} else {
			_curHpInfo._email = email;
			_curHpInfo._passwd = pwd;
			String prevPwd = NMConfiguration.getInstance(this).getLockPasswd();
			// Arguments are the command, new e-mail, new password, the stored lock password or an
			// empty string when there is none, and a trailing "0".
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_CHANGEMAIL), email, pwd, prevPwd == null ? "" : prevPwd, "0");
		}
	}

	private void register(String cermode, String pwd, String email, String regType) {
		// Kept in _curHpInfo because updateUI stores them after the reply; on skip both are empty.
		_curHpInfo._passwd = pwd;
		_curHpInfo._email = email;
		// Argument order is command, cermode, certification number, phone in the form
		// convertInphoneToOutphone builds from the domestic number and calling code, password,
		// e-mail, calling code, regType.
		new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER), cermode, _certNum,
				EzAddrUtil.convertInphoneToOutphone(_curHpInfo._phone, _curHpInfo._phoneCountryCode),
				pwd, email, _curHpInfo._phoneCountryCode, regType);
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if (strData == null)
			return false;
		// strData[1] is the result code, where "0" means success, and strData[2] is the error text
		// shown otherwise; the screen stays open for another try.
		if (!strData[1].equals("0")) {
			AndroidTools.showCustomDialog(this, 9001, String.format(getString(R.string.lb_err_net), strData[2]));
			return true;
		}
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Runs for both commands, so a registration made by skipping stores an empty lock
		// password.
		conf.setLockPasswd(_curHpInfo._passwd);
		// strData[0] holds the command that was sent, so comparing it with command 2 tells a
		// registration reply from an e-mail change.
		if (strData[0].trim().equals(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER))) {
			// Registered: MoimDataManager stored the new account from the reply.
			PropertyUtil.getInstance(this).setPropertyInt("firstWorkJob", 0);
			conf.setScountryCode(_curHpInfo._phoneCountryCode);
			conf.save();
			conf.setAuthFirstTime();
			startActivity(new Intent(this, AuthSetProfile.class));
		} else {
			conf.setRegType(0);
			conf.setRegEmail(_curHpInfo._email);
			conf.save();
			PropertyUtil.getInstance(this).setPropertyInt("auth.askRegister", 1);
			setResult(RESULT_OK);
		}
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		// A new user goes back to the start; a later question is just left.
		if (_viewMode == 0) {
			Intent it = new Intent(this, AuthMain.class);
			it.putExtra("_viewMode", 0);
			it.putExtra("_phoneInfo", _curHpInfo);
			startActivity(it);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}

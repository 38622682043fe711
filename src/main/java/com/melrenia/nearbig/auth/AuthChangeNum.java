/*
 * Moves an existing account to a new phone number. Two AccountInfo records are kept: _curHpInfo
 * for the new number passed in, and _prevHpInfo for the old number the user types. onClick reads
 * the three fields into these records, checks them, then either sends command 2 through
 * DoAuthTasker or hands both records to AuthCertNum. The spinner listener keeps the old number's
 * calling code in step with the chosen country. On a successful reply, updateUI resets start-up
 * state and restarts the main screen.
 */
package com.melrenia.nearbig.auth;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.EzAddrUtil;
import com.melrenia.util.EzCountryCodeUtil;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.util.Map;

/**
 * A user whose phone number changed: "_phoneInfo" is the new, certified number, and the user enters
 * the previous number with the account's e-mail and password. With the certification number from
 * AuthMain ("_certNum") the account moves at once by command 2 (cermode "2" with the previous
 * number); without it AuthCertNum certifies first in mode 4.
 */
public class AuthChangeNum extends EzActivity implements AuthDefines, View.OnClickListener, AsyncTaskerUIListener {

	private AccountInfo _curHpInfo = null;
	private AccountInfo _prevHpInfo = null;
	private String _certNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 fixes portrait, 2 landscape, and anything else follows the sensor, before
		// super.onCreate runs.
		if (conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_changenum);

		_curHpInfo = getIntent().getParcelableExtra("_phoneInfo");
		_prevHpInfo = getIntent().getParcelableExtra("_prevPhoneInfo");
		_certNum = getIntent().getStringExtra("_certNum");
		// When no previous record comes in, the old number starts empty on the same country
		// position as the new one; _curHpInfo must be present because its index is read here.
		if (_prevHpInfo == null) {
			_prevHpInfo = new AccountInfo();
			_prevHpInfo._phone = "";
			_prevHpInfo._selectedIndexCC = _curHpInfo._selectedIndexCC;
		}

		Spinner spPhoneCountry = (Spinner) findViewById(R.id.spPhoneCountry);
		spPhoneCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				String cc = (String) parent.getSelectedItem();
				// Only this listener fills the old number's calling code, from the text after "+".
				// An item ending "+82" gives "82", and an item with no "+" gives its whole text,
				// since indexOf returns -1.
				_prevHpInfo._phoneCountryCode = cc.substring(cc.indexOf("+") + 1);
				_prevHpInfo._selectedIndexCC = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spPhoneCountry.setAdapter(EzCountryCodeUtil.getCountryCodeAdapter(this));
		spPhoneCountry.setSelection(_prevHpInfo._selectedIndexCC);

		((EditText) findViewById(R.id.edPrevPhone)).setText(_prevHpInfo._phone);
		((EditText) findViewById(R.id.edAuthEmail)).setText(_curHpInfo._email);
		findViewById(R.id.btnNext).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		EditText edPrev = (EditText) findViewById(R.id.edPrevPhone);
		EditText edAuthEmail = (EditText) findViewById(R.id.edAuthEmail);
		EditText edPwd = (EditText) findViewById(R.id.edAuthPwd);
		// The typed old number is turned into domestic form with the selected calling code before
		// its length is checked.
		_prevHpInfo._phone = EzAddrUtil.convertOutphoneToInphone(edPrev.getText().toString(), _prevHpInfo._phoneCountryCode);
		_curHpInfo._email = edAuthEmail.getText().toString();
		_curHpInfo._passwd = edPwd.getText().toString();

		// Checks run in the order old number, e-mail, then password of at least 4 characters; the
		// first failure focuses its field and shows its message.
		if (_prevHpInfo._phone.length() < 1) {
			edPrev.requestFocus();
			AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_auth_errmsg1));
		} else if (!ToolTip.checkEmail(_curHpInfo._email)) {
			edAuthEmail.requestFocus();
			AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_auth_errmsg6));
		} else if (_curHpInfo._passwd.length() < 4) {
			edPwd.requestFocus();
			AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_auth_errmsg2));
		} else if (_certNum != null) {
			// The old number is sent in external form, while the calling code sent is the new
			// number's.
			new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_REG_USER), "2", _certNum,
					EzAddrUtil.convertInphoneToOutphone(_prevHpInfo._phone, _prevHpInfo._phoneCountryCode),
					_curHpInfo._passwd, _curHpInfo._email, _curHpInfo._phoneCountryCode, "0");
		} else {
			// AuthCertNum gets both records so it can make the same move once the new number is
			// certified; this screen closes.
			Intent it = new Intent(this, AuthCertNum.class);
			it.putExtra("_viewMode", 4);
			it.putExtra("_phoneInfo", _curHpInfo);
			it.putExtra("_prevPhoneInfo", _prevHpInfo);
			startActivity(it);
			finish();
		}
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		return false;
	}

	/**
	 * A successful move starts the main screen the way AuthCertNum does after a log-in.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if (strData == null)
			return false;
		// strData[1] is the result code ("0" is success) and strData[2] the error text; on failure
		// the screen stays open.
		if (!strData[1].equals("0")) {
			AndroidTools.showCustomDialog(this, 9001, String.format(getString(R.string.lb_err_net), strData[2]));
			return true;
		}
		PropertyUtil.getInstance(this).setPropertyInt("firstWorkJob", 0);
		PropertyUtil.getInstance(this).setPropertyLong("mydir.vwtime", System.currentTimeMillis());
		NMConfiguration conf = NMConfiguration.getInstance(this);
		conf.setScountryCode(_curHpInfo._phoneCountryCode);
		conf.save();

		// The first-work broadcast is addressed explicitly to MoimReceiver, with fwcommand "_2".
		Intent itfw = new Intent(getString(R.string.BCMSG_FIRSTWORK));
		itfw.setClass(this, MoimReceiver.class);
		itfw.putExtra("fwcommand", "_2");
		sendBroadcast(itfw);

		conf.setLockPasswd(_curHpInfo._passwd);
		conf.setAuthFirstTime();
		// Any main screen still running is finished before a new one is started with CLEAR_TOP and
		// the boot extra.
		if (NeMoimActivity.getInstance() != null)
			NeMoimActivity.getInstance().finish();

		Intent i = new Intent(this, NeMoimActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("_boot", "_firstboot_after_authok_req_data_");
		startActivity(i);
		finish();
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back always restarts AuthMain in new-user mode with the new number; the old number typed
		// here is not passed on.
		Intent it = new Intent(this, AuthMain.class);
		it.putExtra("_viewMode", 0);
		it.putExtra("_phoneInfo", _curHpInfo);
		startActivity(it);
		finish();
	}
}

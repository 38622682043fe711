/*
 * Shows the stored phone and registered e-mail and sends each of four buttons to its screen, with
 * the set of visible buttons depending on the registration type. Values and visibility are read in
 * onResume, not onCreate, so changes made in the opened screens appear when the user comes back.
 */
package com.melrenia.nearbig.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.auth.AccountInfo;
import com.melrenia.nearbig.auth.AuthAskRegister;
import com.melrenia.nearbig.auth.AuthFindPW;
import com.melrenia.nearbig.conf.NMConfiguration;

/**
 * The account in the settings: shows the phone and registered e-mail and leads to changing the
 * phone or password, finding the password (AuthFindPW returns here in mode 16) and, for a
 * phone-only account (regType 1), registering an e-mail.
 */
public class SettingManageAccountActivity extends EzActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_manage_account);

		// Listeners are set once here for all four buttons; onResume only hides or shows them, so
		// a hidden button keeps its listener.
		findViewById(R.id.btnChangePhone).setOnClickListener(this);
		findViewById(R.id.btnChangePassword).setOnClickListener(this);
		findViewById(R.id.btnFindPassword).setOnClickListener(this);
		findViewById(R.id.btnRegisterEmail).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		NMConfiguration conf = NMConfiguration.getInstance(this);
		((TextView) findViewById(R.id.tvPhone)).setText(conf.getPhoneNum());
		((TextView) findViewById(R.id.tvEmail)).setText(conf.getRegEmail());
		// regType 1 shows e-mail registration and hides both password buttons; any other type
		// shows the password buttons and hides registration.
		boolean phoneOnly = conf.getRegType() == 1;
		findViewById(R.id.btnRegisterEmail).setVisibility(phoneOnly ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnChangePassword).setVisibility(phoneOnly ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnFindPassword).setVisibility(phoneOnly ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnChangePhone) {
			startActivity(new Intent(this, SettingChangePhoneActivity.class));
		} else if (v.getId() == R.id.btnChangePassword) {
			startActivity(new Intent(this, SettingChangePasswordActivity.class));
		} else if (v.getId() == R.id.btnRegisterEmail) {
			Intent it = new Intent(this, AuthAskRegister.class);
			it.putExtra("_viewMode", 19);
			startActivity(it);
		} else if (v.getId() == R.id.btnFindPassword) {
			NMConfiguration conf = NMConfiguration.getInstance(this);
			// The password finder gets the phone and e-mail already stored, so the user need not
			// type them again.
			AccountInfo ai = new AccountInfo();
			ai._phone = conf.getPhoneNum();
			ai._email = conf.getRegEmail();
			Intent it = new Intent(this, AuthFindPW.class);
			it.putExtra("_viewMode", 16);
			it.putExtra("_phoneInfo", ai);
			startActivity(it);
			// Closing this screen keeps it off the back stack, so pressing back in AuthFindPW does
			// not reopen this instance.
			finish();
		}
	}
}

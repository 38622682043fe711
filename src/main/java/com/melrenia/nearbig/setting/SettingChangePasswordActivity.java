/*
 * Lets the user change their password from three fields: the old password, the new one and its
 * confirmation. onCreate sets up the title bar and gives all three fields the same input filters.
 * The OK button triggers onClick, which checks lengths and that the two new entries match, then
 * starts a DoAuthTasker with the change-password mode, the old password and the new one. The
 * result returns through updateUI. On success it shows a dialog registered with id 1 and this
 * activity as listener, so onDialogButtonClick closes the screen; on failure it shows the server's
 * message.
 */
package com.melrenia.nearbig.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteLengthFilter;

import java.util.Map;
import java.util.regex.Pattern;

public class SettingChangePasswordActivity extends EzActivity implements
		OnClickListener, AsyncTaskerUIListener, CustmDialogListener {
	/**
	 * Old and new passwords as read at the most recent OK click, kept so they can be passed to the
	 * tasker.
	 */
	private String mPrePw = null;
	private String mNewPw = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Window win = getWindow();
		// Window features must be requested before any content is set, so this call precedes
		// super.onCreate and setContentView.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_changepwd);

		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		findViewById(R.id.ctbar_btnright).setVisibility(View.GONE);

		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 forces portrait and 2 forces landscape; any other value lets the sensor
		// decide.
		if (conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		Button button = (Button) findViewById(R.id.ctbar_btnright);
		button.setText(R.string.lb_ok);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		
		EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingChangePasswordActivity.this.onBackPressed();
			}
		});
		btnLeft.setText(R.string.layout_st_m1);

		// One filter array instance is shared by all three password fields, and Android applies
		// the filters in order.
		InputFilter[] filters = new InputFilter[] {
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source,
							int start, int end, Spanned dest, int dstart,
							int dend) {

						// The pattern is matched against the whole inserted chunk, so a paste such
						// as "ab-c" is dropped entirely while "abc" is kept. Returning "" discards
						// the insertion and null accepts it; a deletion has an empty source, fails
						// the match and returns "", which still deletes.
						Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
						if (!ps.matcher(source).matches()) {
							return "";
						}

						return null;
					}
				},
				new ByteLengthFilter(32, "KSC5601") };
		EditText edPasswd = (EditText) findViewById(R.id.edtPrePwd);
		edPasswd.setFilters(filters);

		EditText edNewPasswd = (EditText) findViewById(R.id.edtNewPwd);
		edNewPasswd.setFilters(filters);

		EditText edNewPasswdC = (EditText) findViewById(R.id.edtNewPwdC);
		edNewPasswdC.setFilters(filters);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {

		// The checks run in order: old password, new password, confirmation (each needs at least 4
		// chars), then equality. The first failure shows a notice, focuses the offending field and
		// returns without sending anything; for example, an old password "abc" stops at the first
		// check.
		EditText edPasswd = (EditText) findViewById(R.id.edtPrePwd);
		EditText edNewPasswd = (EditText) findViewById(R.id.edtNewPwd);
		EditText edNewPasswdC = (EditText) findViewById(R.id.edtNewPwdC);

		mPrePw = edPasswd.getText().toString();
		if (mPrePw.length() < 4) {
			AndroidTools.showCustomDialog(this, 9001,
					getString(R.string.lb_auth_errmsgp2));
			edPasswd.requestFocus();
			return;
		}

		mNewPw = edNewPasswd.getText().toString();
		if (mNewPw.length() < 4) {
			AndroidTools.showCustomDialog(this, 9001,
					getString(R.string.lb_auth_errmsg2));
			edNewPasswd.requestFocus();
			return;
		}

		String pwC = edNewPasswdC.getText().toString();
		if (pwC.length() < 4) {
			AndroidTools.showCustomDialog(this, 9001,
					getString(R.string.lb_auth_errmsg2));
			edNewPasswdC.requestFocus();
			return;
		}

		// Compared only after all lengths pass, so "abcd" against "abce" reaches this check and
		// shows the mismatch message.
		if (!mNewPw.equals(pwC)) {
			AndroidTools.showCustomDialog(this, 9001,
					getString(R.string.lb_auth_errmsg5));
			edNewPasswdC.requestFocus();
			return;
		}

		// The activity is passed as the UI listener, and updateUI recognises the reply by the same
		// mode number sent as the first argument here.
		DoAuthTasker task = new DoAuthTasker(this, this, true);
		task.execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_CHANGEPASSWD), mPrePw, mNewPw });
	}

	@Override
	public void onDialogButtonClick(int id, int btnType) {
		// Id 1 is the id given together with this listener when updateUI shows the success dialog,
		// so only that dialog closes the screen.
		if (id == 1) { // password change confirmed
			finish();
		}

	}

	@Override
	public void onDialogCancel() {

	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	@Override
	public boolean processResponse(int cmdType, String command, String outmode, Map resParams) {
		return false;
	}

	@Override
	public boolean updateUI(int cmdtype, String... strData) {
		// Stays false only when strData is null; any non-null reply, even for another command,
		// returns true.
		boolean bret = false;
		System.out
				.println("SettingChangAccountActivity: updateUI called:" + (strData == null ? null : strData[0]));
		if (strData != null) {
			// strData[0] carries the mode as text and is trimmed before comparison. In strData[1],
			// "0" means success; otherwise strData[2] holds the message shown to the user.
			String cmd = strData[0].trim();
			if (cmd.equals(Integer.toString(MoimRequest.IMODE_MOIM_CHANGEPASSWD)))// password change result
			{
				if (strData[1].equals("0")) {
					AndroidTools
							.showCustomDialog(this, 9001, 1,
									getString(R.string.msg_changepassword_ok), this);
				} else {
					AndroidTools.showCustomDialog(this, 9001,
							strData[2]);
				}

			}
			bret = true;
		}
		return bret;
	}
}

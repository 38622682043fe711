/*
 * Changes the account's phone number in two round trips. The OK button checks the phone and
 * password lengths, and sendCertSMS asks the server for a certification number. When updateUI sees
 * that request succeed, it opens the certification-input dialog. That dialog's Done button sends
 * the change-phone request with the entered number, the new phone, the password and the country
 * code. On success, updateUI stores the new phone and country code in NMConfiguration and shows a
 * notice that closes the screen. The country spinner keeps mPhoneCountryCode and the calling-code
 * field in step, and mNewPhone, mPw and mPhoneCountryCode carry the user's input between these
 * steps.
 */
package com.melrenia.nearbig.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.util.ByteLengthFilter;
import com.melrenia.util.EzAddrUtil;
import com.melrenia.util.EzCountryCodeUtil;
import com.melrenia.util.EzCountryCodeUtil.CountryCodeAdapter;
import com.melrenia.util.ToolTip;

import java.util.Map;
import java.util.regex.Pattern;

public class SettingChangePhoneActivity extends EzActivity implements OnClickListener, AsyncTaskerUIListener {
	/**
	 * Holds the view inflated for the certification dialog, so its Done handler can read the
	 * entered number from it.
	 */
	private View mCertNumView;
	private String mNewPhone = null;
	/**
	 * Updated from the spinner in onItemSelected; it keeps "KR" until that callback first runs.
	 */
	private String mPhoneCountryCode = "KR";
	private String mPw = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Window win = getWindow();
		// Window features must be requested before content is set, so this call precedes
		// super.onCreate.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_changephone);

		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		NMConfiguration conf = NMConfiguration.getInstance(this);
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
				SettingChangePhoneActivity.this.onBackPressed();
			}
		});
		btnLeft.setText(R.string.lb_setting_pitem2);

		// Only the password field gets the letters-and-digits filter and the ByteLengthFilter; the
		// phone field is left unfiltered.
		EditText edPasswd = (EditText) findViewById(R.id.edtAuthNewPwd);
		InputFilter[] filters = new InputFilter[] {
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence source,
							int start, int end, Spanned dest, int dstart,
							int dend) {

						Pattern ps = Pattern.compile("^[a-zA-Z0-9]+$");
						if (!ps.matcher(source).matches()) {
							return "";
						}

						return null;
					}
				},
				new ByteLengthFilter(32, "KSC5601") };

		edPasswd.setFilters(filters);

		String countrycode = NMConfiguration.getInstance(this).getScountryCode();
		CountryCodeAdapter ccAdapter = EzCountryCodeUtil.getCountryCodeAdapter(SettingChangePhoneActivity.this);
		// The spinner starts at the position of the country code already stored in the
		// configuration.
		int curpos = ccAdapter.getPositionByCountryCode(countrycode);

		Spinner spPhoneCountry = (Spinner) findViewById(R.id.spPhoneCountry);
		spPhoneCountry.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View v,
					int position, long id) {
				// Everything after the first "+" in the item text becomes the country code.
				// Without a "+", indexOf returns -1, so sepi is 0 and the whole text is kept; the
				// matching calling code is then written into the edPhoneCountry field.
				String cc = (String) arg0.getSelectedItem();
				int sepi = cc.indexOf("+") + 1;
				mPhoneCountryCode = cc.substring(sepi);

				EditText edPhoneCountryCode = (EditText) findViewById(R.id.edPhoneCountry);

				String countryCallingCode = EzCountryCodeUtil.getCallingCode(mPhoneCountryCode);

				edPhoneCountryCode.setText(countryCallingCode);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		spPhoneCountry.setAdapter(ccAdapter);
		// The listener is attached before the adapter and the selection, so the initial selection
		// also fills the calling-code field.
		spPhoneCountry.setSelection(curpos);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {

		EditText edPhone = (EditText) findViewById(R.id.edPhone);
		EditText edPw = (EditText) findViewById(R.id.edtAuthNewPwd);

		// The phone number is checked first (at least 8 chars, so "0101234" fails), then the
		// password (at least 4); each failure shows a plain notice with id 1.
		mNewPhone = edPhone.getText().toString();
		mPw = edPw.getText().toString();
		if (mNewPhone.length() < 8) {
			showCustomDialog(1,
					getString(R.string.lb_auth_errmsg1));
			return;
		} else if (mPw.length() < 4) {
			showCustomDialog(1,
					getString(R.string.lb_auth_errmsg2));
			return;
		}

		// send cert sms
		sendCertSMS(true);
	}

	/**
	 * With true, this activity is the tasker's listener, so updateUI receives the
	 * certification-number reply and opens the input dialog. With false, used by the resend button
	 * inside that dialog, null is passed instead, so this activity is not handed to the tasker.
	 * Both branches send the same arguments: the phone converted with the chosen country code, the
	 * password, an empty string, the country code and the stored registration type.
	 */
	protected void sendCertSMS(boolean bCallLisenter) {
		int regType = NMConfiguration.getInstance(this).getRegType();
		if (bCallLisenter) {
			DoAuthTasker task = new DoAuthTasker(this, this, false);
			task.execute(new String[] {
					Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),
					"3",
					EzAddrUtil.convertInphoneToOutphone(mNewPhone,
							mPhoneCountryCode), mPw, "", mPhoneCountryCode,
					String.valueOf(regType) });

		} else {
			DoAuthTasker task = new DoAuthTasker(this, null, false);
			task.execute(new String[] {
					Integer.toString(MoimRequest.IMODE_MOIM_REQ_CERTNUM),
					"3",
					EzAddrUtil.convertInphoneToOutphone(mNewPhone,
							mPhoneCountryCode), mPw, "", mPhoneCountryCode,
					String.valueOf(regType) });
		}
	}

	/**
	 * The certification number read from the input dialog when Done is pressed.
	 */
	private String _certNum = null;

	/**
	 * Id 1 shows a notice that only dismisses, id 12 shows a notice that also finishes the
	 * activity, and id 0 shows the certification-input dialog. Ids 1 and 12 read their message
	 * from strData[0]; any other id leaves dialog null, so nothing is shown.
	 */
	protected void showCustomDialog(int id, String... strData) {
		Dialog dialog = null;
		CustomDialog.Builder customBuilder = null;
		switch (id) {
		case 1:// simple notice
		{
			String msg = strData[0];
			customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(R.string.lb_common_setting)
					.setMessage(msg)
					.setPositiveButton(getString(R.string.lb_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			dialog = customBuilder.create();
		}
			break;
		case 12: // notice that closes the screen
		{
			String msg = strData[0];
			customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(R.string.lb_common_setting)
					.setMessage(msg)
					.setPositiveButton(getString(R.string.lb_ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									SettingChangePhoneActivity.this.finish();
								}
							});
			dialog = customBuilder.create();
		}
			break;
		case 0: // certification number input
		{
			// A fresh view is inflated each time this dialog opens, replacing the one held in
			// mCertNumView.
			mCertNumView = getLayoutInflater().inflate(
					R.layout.auth_certsms, null);
			TextView tvInfo = (TextView) mCertNumView
					.findViewById(R.id.tvcertnum_info);
			String sInfo = getString(R.string.lb_cersms_info);
			// The phone is put in front of the info text, and any "$NEWPHONE$" placeholder inside
			// that text is replaced with the phone as well.
			sInfo = mNewPhone + sInfo;
			sInfo = sInfo.replace("$NEWPHONE$", mNewPhone);
			tvInfo.setText(sInfo);

			Button btnSend = (Button) mCertNumView
					.findViewById(R.id.btn_sendsms);
			btnSend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sendCertSMS(false);
				}
			});

			customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(R.string.lb_usercertification_title)
					.setPositiveButton(R.string.lb_common_done,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog is dismissed before validation, so an entry
									// shorter than 4 characters leaves only the error notice on
									// screen.
									dialog.dismiss();

									EditText edCertNum = (EditText) mCertNumView
											.findViewById(R.id.edtCertNum);
									_certNum = edCertNum.getText().toString();
									if (_certNum.length() < 4) {
										showCustomDialog(
												1,
												getString(R.string.lb_auth_errmsg4));
										return;
									}
									
									// Unlike the certification request, this sends mNewPhone as
									// typed, without convertInphoneToOutphone; the reply returns
									// to updateUI under the change-phone mode.
									DoAuthTasker task = new DoAuthTasker(
											SettingChangePhoneActivity.this,
											SettingChangePhoneActivity.this,
											true);
									task.execute(new String[] {
											Integer.toString(MoimRequest.IMODE_MOIM_CHANGEPHONE),
											_certNum,
											mNewPhone,
											mPw,
											mPhoneCountryCode });
								}
							})
					.setNegativeButton(R.string.lb_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setContentView(mCertNumView);
			dialog = customBuilder.create();
		}
			break;
		}
		if (dialog != null) {
			dialog.show();
		}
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
		boolean bret = false;
		System.out.println("SettingChangePhoneActivity: updateUI called:" + (strData == null ? null : strData[0]));
		if (strData != null) {
			// The mode text is turned into an int through ToolTip.getIntValue, with 0 given as the
			// fallback argument.
			int cmd = ToolTip.getIntValue(strData[0], 0);
			if (cmd == MoimRequest.IMODE_MOIM_CHANGEPHONE)// phone change result
			{
				if (strData[1].equals("0")) {
					// The new phone and country code are saved to the configuration before notice
					// 12 appears, so they are already stored when the screen closes.
					NMConfiguration.getInstance(this).setPhoneNum(mNewPhone);
					NMConfiguration.getInstance(this).setScountryCode(mPhoneCountryCode);
					NMConfiguration.getInstance(this).save();

					showCustomDialog(12,
							getString(R.string.msg_cens_scpa_change_phone_success));

				} else {
					showCustomDialog(
							1,
							getString(R.string.msg_cens_scpa_change_phone_fail)
									+ "(" + strData[2] + ")");
				}
			} else if (cmd == MoimRequest.IMODE_MOIM_REQ_CERTNUM)// cert num send.
			{
				if (strData[1].equals("0")) {
					// Case 0 does not read strData, so the empty string only fills the varargs.
					showCustomDialog(0, "");
				} else {
					showCustomDialog(1, strData[2]);
				}

			}
			// Returns true for any non-null reply, whichever command it carries.
			bret = true;
		}
		return bret;
	}
}

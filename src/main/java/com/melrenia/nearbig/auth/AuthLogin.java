/*
 * Collects the phone number and country, then routes the user to one of four log-in paths.
 * onCreate takes the number from the SIM when READ_PHONE_STATE is granted and the country from the
 * locale. Every click first reads the typed number into _curHpInfo in domestic form. The e-mail
 * and new-user buttons forward at once, while Facebook and Twitter first fetch an account id
 * asynchronously and then call startCertification. The Twitter log-in takes two TwitterTask runs:
 * the first stores g_Twitter and g_reqToken, and the second, started from onNewIntent with the
 * verifier, needs both.
 */
package com.melrenia.nearbig.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.EzAddrUtil;
import com.melrenia.util.EzCountryCodeUtil;

import java.util.Locale;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Start screen of a registered user: log in with e-mail (AuthLoginEmail), with a Facebook account
 * (certification mode 3, regType 2) or a Twitter account (mode 31, regType 3), or start as a new
 * user (AuthMain). For the SNS accounts the account id is sent as e-mail and password; the phone
 * number entered here is certified by AuthCertNum.
 */
public class AuthLogin extends EzActivity implements AuthDefines, View.OnClickListener {

	/**
	 * Given when the request token is made; onNewIntent accepts only returning URIs that start
	 * with it.
	 */
	private static final String TWITTER_CALLBACK = "nearbig://twitter";

	AccountInfo _curHpInfo = null;
	private String _certNum;

	/**
	 * Set by the first TwitterTask run and used by the second; a verifier that arrives while
	 * g_reqToken is null is ignored.
	 */
	private RequestToken g_reqToken;
	private Twitter g_Twitter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if (conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_login);

		_curHpInfo = getIntent().getParcelableExtra("_phoneInfo");
		_certNum = getIntent().getStringExtra("_certNum");

		// The locale country picks both the calling code stripped from the SIM number and the
		// starting spinner position.
		String countrycode = Locale.getDefault().getCountry();
		if (_curHpInfo == null) {
			_curHpInfo = new AccountInfo();
			String sLine1 = null;
			if (AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
				sLine1 = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			}
			String callingCode = "+" + EzCountryCodeUtil.getCallingCode(countrycode);
			// A SIM number in international form loses its calling code, and for +82 and +81 a
			// leading 0 is added, so "+821012345678" becomes "01012345678". Other numbers are kept
			// as read, and a missing one becomes empty.
			if (sLine1 != null && sLine1.startsWith(callingCode)) {
				sLine1 = sLine1.substring(callingCode.length());
				if ("+82".equals(callingCode) || "+81".equals(callingCode))
					sLine1 = "0" + sLine1;
			}
			_curHpInfo._phone = (sLine1 == null) ? "" : sLine1;
			_curHpInfo._selectedIndexCC = EzCountryCodeUtil.getCountryCodeAdapter(this).getPositionByCountryCode(countrycode);
		}

		Spinner spPhoneCountry = (Spinner) findViewById(R.id.spPhoneCountry);
		spPhoneCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				String cc = (String) parent.getSelectedItem();
				// _phoneCountryCode is filled only here, from the text after "+" in the selected
				// item.
				_curHpInfo._phoneCountryCode = cc.substring(cc.indexOf("+") + 1);
				_curHpInfo._selectedIndexCC = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spPhoneCountry.setAdapter(EzCountryCodeUtil.getCountryCodeAdapter(this));
		spPhoneCountry.setSelection(_curHpInfo._selectedIndexCC);

		((EditText) findViewById(R.id.edPhone)).setText(_curHpInfo._phone);

		findViewById(R.id.btnLoginEmail).setOnClickListener(this);
		findViewById(R.id.btnLoginFacebook).setOnClickListener(this);
		findViewById(R.id.btnLoginTwitter).setOnClickListener(this);
		findViewById(R.id.btnNewUser).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		EditText edPhone = (EditText) findViewById(R.id.edPhone);
		// Read on every click so each path carries the number typed last, in domestic form for the
		// selected calling code.
		_curHpInfo._phone = EzAddrUtil.convertOutphoneToInphone(edPhone.getText().toString(), _curHpInfo._phoneCountryCode);

		if (v.getId() == R.id.btnNewUser) {
			Intent it = new Intent(this, AuthMain.class);
			it.putExtra("_viewMode", 0);
			it.putExtra("_phoneInfo", _curHpInfo);
			startActivity(it);
			finish();
		} else if (v.getId() == R.id.btnLoginEmail) {
			Intent it = new Intent(this, AuthLoginEmail.class);
			it.putExtra("_viewMode", 1);
			it.putExtra("_phoneInfo", _curHpInfo);
			// A _certNum received from the caller is passed on only to the e-mail log-in.
			if (_certNum != null)
				it.putExtra("_certNum", _certNum);
			startActivity(it);
			finish();
		} else if (_curHpInfo._phone.length() < 1) {
			// The SNS log-ins certify the entered number, so it must be there first.
			edPhone.requestFocus();
			AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_auth_errmsg1));
		} else if (v.getId() == R.id.btnLoginFacebook) {
			// Once the session opens, the Graph "me" request gives the user id, which becomes the
			// account for certification mode 3; a failed session or request shows the network
			// error.
			setUserRequestAction();
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (state.isOpened()) {
						Request.newMeRequest(session, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								if (user != null)
									startCertification(3, user.getId());
								else
									showNetError(String.valueOf(response.getError()));
							}
						}).executeAsync();
					} else if (exception != null) {
						showNetError(exception.getMessage());
					}
				}
			});
		} else if (v.getId() == R.id.btnLoginTwitter) {
			// A null argument makes TwitterTask begin with a request token.
			new TwitterTask().execute((String) null);
		}
	}

	/**
	 * Sends the SNS account to AuthCertNum, which certifies the phone and logs in with command 2.
	 */
	private void startCertification(int viewMode, String accountId) {
		// The number and calling code are also stored in NMConfiguration before AuthCertNum runs.
		NMConfiguration.getInstance(this).setPhoneNum(_curHpInfo._phone);
		NMConfiguration.getInstance(this).setScountryCode(_curHpInfo._phoneCountryCode);
		// The same id serves as e-mail and password, so a Twitter user id 12345 gives e-mail
		// "12345" and password "12345".
		_curHpInfo._email = accountId;
		_curHpInfo._passwd = accountId;
		Intent it = new Intent(this, AuthCertNum.class);
		it.putExtra("_viewMode", viewMode);
		it.putExtra("_phoneInfo", _curHpInfo);
		startActivity(it);
		finish();
	}

	private void showNetError(String msg) {
		AndroidTools.showCustomDialog(this, 9001, String.format(getString(R.string.lb_err_net), msg));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The active Facebook session must receive this result to finish opening.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	/**
	 * Twitter returns to this screen through the callback URL with the OAuth verifier, or without one
	 * ("denied") when the user cancelled, which ends the Twitter log-in.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// All four conditions are needed: data present, the callback prefix, a request token from
		// the first run, and a verifier.
		if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK) && g_reqToken != null && uri.getQueryParameter("oauth_verifier") != null) {
			new TwitterTask().execute(uri.getQueryParameter("oauth_verifier"));
		}
	}

	/**
	 * Without a verifier it asks for a request token and opens the authorization page; with one
	 * it takes the access token, whose user id is the account.
	 */
	private class TwitterTask extends AsyncTask<String, Integer, Object> {
		@Override
		protected Object doInBackground(String... verifier) {
			try {
				if (verifier[0] == null) {
					g_Twitter = new TwitterFactory().getInstance();
					g_Twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
					g_reqToken = g_Twitter.getOAuthRequestToken(TWITTER_CALLBACK);
					return g_reqToken;
				}
				return g_Twitter.getOAuthAccessToken(g_reqToken, verifier[0]);
			} catch (Exception e) {
				// Errors are returned instead of thrown, so onPostExecute can show them on the UI
				// thread.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result type picks the step: a request token opens the authorization page, an
			// access token starts certification mode 31, and anything else is an exception.
			if (result instanceof RequestToken) {
				setUserRequestAction();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((RequestToken) result).getAuthorizationURL())));
			} else if (result instanceof AccessToken) {
				startCertification(31, String.valueOf(((AccessToken) result).getUserId()));
			} else {
				showNetError(((Exception) result).getMessage());
			}
		}
	}
}

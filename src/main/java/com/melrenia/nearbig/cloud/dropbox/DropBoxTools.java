/*
 * Process-wide holder of a Dropbox API client. The first getInstance call fixes the context,
 * initApi builds the session lazily from tokens saved in the "prefs" preferences, and checkLogin
 * finishes or starts authentication and saves new tokens. An OAuth 2 token is stored with the key
 * value "oauth2:" and the token in the secret slot; any other stored pair is treated as OAuth 1.
 * getApi returns null until checkLogin has run once. getSharableLink and move send REST requests
 * on the same session.
 */
package com.melrenia.nearbig.cloud.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.Date;
import java.util.Map;

public class DropBoxTools {
	private static final String TAG = "DropBoxTools";
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	private static final Session.AccessType ACCESS_TYPE = Session.AccessType.AUTO;

	private DropboxAPI<AndroidAuthSession> mDBApi;
	private boolean mDropBoxLoggedIn = false;

	private Context _context;

	private static DropBoxTools _instance = null;

	/**
	 * The first caller's context is kept for the process; contexts passed later are ignored.
	 */
	public static DropBoxTools getInstance(Context context) {
		if (_instance == null) {
			_instance = new DropBoxTools(context);
		}
		return _instance;
	}

	/**
	 * Instances built directly do not share state with the one returned by getInstance.
	 */
	public DropBoxTools(Context context) {
		_context = context;
	}

	public DropboxAPI<AndroidAuthSession> getApi() {
		return mDBApi;
	}

	/**
	 * Runs its body only once; a stored token is restored only when both key and secret are
	 * non-empty.
	 */
	private void initApi() {
		if (mDBApi == null) {
			AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
			AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
			SharedPreferences prefs = _context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
			String key = prefs.getString(ACCESS_KEY_NAME, null);
			String secret = prefs.getString(ACCESS_SECRET_NAME, null);
			if (key != null && secret != null && key.length() > 0 && secret.length() > 0) {
				if (key.equals("oauth2:")) {
					session.setOAuth2AccessToken(secret);
				} else {
					session.setAccessTokenPair(new AccessTokenPair(key, secret));
				}
			}
			mDBApi = new DropboxAPI<AndroidAuthSession>(session);
			mDropBoxLoggedIn = session.isLinked();
		}
	}

	/**
	 * authenticationSuccessful is true on returning from the Dropbox login screen, so the token is
	 * saved then. Otherwise a forced call opens that screen and re-reads isLinked, and an unforced
	 * call just returns the cached flag.
	 */
	public boolean checkLogin(boolean bForceLoginActivate) {
		initApi();
		AndroidAuthSession session = mDBApi.getSession();
		if (session.authenticationSuccessful()) {
			try {
				// Mandatory call to complete the auth
				session.finishAuthentication();

				// Store it locally in our app for later use
				storeDropBoxAuth(session);
				mDropBoxLoggedIn = true;
			} catch (IllegalStateException e) {
				// On failure, the logged-in flag keeps its earlier value.
				Log.i(TAG, "Error authenticating", e);
			}
		} else if (bForceLoginActivate) {
			mDBApi.getSession().startOAuth2Authentication(_context);
			mDropBoxLoggedIn = mDBApi.getSession().isLinked();
		}
		return mDropBoxLoggedIn;
	}

	/**
	 * OAuth 2 takes precedence: a token "abc" is saved as key "oauth2:" and secret "abc", which
	 * initApi recognises. commit writes synchronously.
	 */
	private void storeDropBoxAuth(AndroidAuthSession session) {
		// Store the OAuth 2 access token, if there is one.
		String oauth2AccessToken = session.getOAuth2AccessToken();
		if (oauth2AccessToken != null) {
			SharedPreferences prefs = _context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
			Editor edit = prefs.edit();
			edit.putString(ACCESS_KEY_NAME, "oauth2:");
			edit.putString(ACCESS_SECRET_NAME, oauth2AccessToken);
			edit.commit();
			return;
		}
		// Store the OAuth 1 access token, if there is one.
		AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
		if (oauth1AccessToken != null) {
			SharedPreferences prefs = _context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
			Editor edit = prefs.edit();
			edit.putString(ACCESS_KEY_NAME, oauth1AccessToken.key);
			edit.putString(ACCESS_SECRET_NAME, oauth1AccessToken.secret);
			edit.commit();
			return;
		}
	}

	public static String getDirectLinkUrl(String previewUrl) {
		// replaceFirst takes a regular expression, so each "." matches any character; only the
		// first match, such as the www host, is rewritten.
		return previewUrl.replaceFirst("www.dropbox", "dl.dropboxusercontent");
	}

	@SuppressWarnings("unchecked")
	public String getSharableLink(String path) throws DropboxException {
		// The path is appended as given after the access type, so it is expected to begin with
		// "/".
		String target = "/shares/" + mDBApi.getSession().getAccessType() + path;
		Map<String, Object> result = (Map<String, Object>) RESTUtility.request(RESTUtility.RequestMethod.GET, //
				mDBApi.getSession().getAPIServer(), target, 1, //
				new String[] { "locale", mDBApi.getSession().getLocale().toString(), "short_url",
						"false" },
				mDBApi.getSession());
		final String url = (String) result.get("url");
		final Date expires = RESTUtility.parseDate((String) result.get("expires"));

		// Both url and expires must parse or the call throws, though only the url is returned.
		if (url == null || expires == null) {
			throw new DropboxParseException("Could not parse share response.");
		}
		return url;
	}

	@SuppressWarnings("unchecked")
	public DropboxAPI.Entry move(String from , String to) throws DropboxException{
		String target = "/fileops/move";
		Map<String, Object> result = (Map<String, Object>) RESTUtility.request(RESTUtility.RequestMethod.POST, //
				mDBApi.getSession().getAPIServer(), target, 1, //
				new String[] { "locale", mDBApi.getSession().getLocale().toString(), 
								"root", "dropbox", 
								"from_path", from ,
								"to_path", to}, 
								mDBApi.getSession());
		
		return new DropboxAPI.Entry(result);
	}
}

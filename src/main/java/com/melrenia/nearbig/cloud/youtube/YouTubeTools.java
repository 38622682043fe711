package com.melrenia.nearbig.cloud.youtube;

import android.app.Activity;
import android.content.Context;

import com.melrenia.nearbig.cloud.GoogleAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one shared YouTube service for the process; the account flow comes from GoogleAccount.
 */
public class YouTubeTools extends GoogleAccount {
	public static final int REQUEST_AUTHENTICATE = 1;
	private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/youtube";
	private static final Pattern YOUTUBE_LINK = Pattern.compile(
			"(https?://)?(www\\.|m\\.)?(youtube\\.com/(watch|embed/|shorts/)|youtu\\.be/)[^\\s]+");
	private static YouTubeTools _instance = null;

	YouTube mService;
	String mAppName = "NearBig";

	public static YouTubeTools getInstance(Context ctx) {
		if (_instance == null) {
			_instance = new YouTubeTools();
		}
		return _instance;
	}

	public YouTube getService() {
		return mService;
	}

	/**
	 * The service is built once with the first appName; the token then comes through gotAccount.
	 */
	public void initAccount(Activity act, String appName, ConnectionCallbackResult callback) {
		if (mAccountManager == null) {
			mAccountManager = new GoogleAccountManager(act);
			mCredential = new GoogleCredential();
			mService = new YouTube.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), mCredential)
					.setApplicationName(appName).build();
		}
		mAppName = appName;
		gotAccount(act, AUTH_TOKEN_TYPE, REQUEST_AUTHENTICATE, callback);
	}

	public void gotAccount(Activity act, ConnectionCallbackResult callback) {
		gotAccount(act, AUTH_TOKEN_TYPE, REQUEST_AUTHENTICATE, callback);
	}

	public void chooseAccount(Activity act, ConnectionCallbackResult callback) {
		chooseAccount(act, AUTH_TOKEN_TYPE, callback);
	}

	@Override
	protected void onAuthToken(Activity activity, ConnectionCallbackResult callback) {
		if (callback != null)
			callback.onConnected(0);
	}

	/**
	 * Returns the first YouTube video link in a shared text (as the YouTube app shares it, e.g.
	 * "Title https://youtu.be/ID"), or null when the text has none.
	 */
	public static String parseYouTubeShareText(String text) {
		if (text == null)
			return null;
		Matcher m = YOUTUBE_LINK.matcher(text);
		return m.find() ? m.group() : null;
	}
}

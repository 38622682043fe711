// Replacement for the Dropbox v1 SDK (not served): links the app to a Dropbox store kept in a local
// folder (files dir/dropbox). Linking goes through AuthActivity, where the user allows or cancels.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.util.Locale;

public class AndroidAuthSession implements Session {
	private final AccessType accessType;
	private String token;
	private File root;

	public AndroidAuthSession(AppKeyPair appKeys, AccessType accessType) {
		this.accessType = accessType;
	}

	/** Starts the screen where the user allows the link; its answer is read by authenticationSuccessful. */
	public void startOAuth2Authentication(Context context) {
		root = new File(context.getApplicationContext().getFilesDir(), "dropbox");
		AuthActivity.result = null;
		Intent i = new Intent(context, AuthActivity.class);
		if (!(context instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	public boolean authenticationSuccessful() {
		return AuthActivity.result != null;
	}

	public String finishAuthentication() {
		if (AuthActivity.result == null)
			throw new IllegalStateException("The user has not allowed the link.");
		token = AuthActivity.result;
		AuthActivity.result = null;
		root.mkdirs();
		return token;
	}

	/** Links the session to a token stored earlier; its files are in the same folder as after startOAuth2Authentication. */
	public void setOAuth2AccessToken(String accessToken) {
		token = accessToken;
		try {
			Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			root = new File(app.getFilesDir(), "dropbox");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("No application to hold the Dropbox folder.", e);
		}
		root.mkdirs();
	}

	/** This store issues no OAuth1 pairs (see AccessTokenPair), so a pair links nothing. */
	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
	}

	public String getOAuth2AccessToken() {
		return token;
	}

	public AccessTokenPair getAccessTokenPair() {
		return null;
	}

	@Override
	public boolean isLinked() {
		return token != null;
	}

	@Override
	public AccessType getAccessType() {
		return accessType;
	}

	@Override
	public String getAPIServer() {
		return "localhost";
	}

	@Override
	public Locale getLocale() {
		return Locale.getDefault();
	}

	@Override
	public File getLocalRoot() {
		return root;
	}
}

/*
 * Gets an OAuth access token for a Google account through Android's AccountManager, stores it on
 * the shared GoogleCredential, and then hands control to the subclass's onAuthToken. gotAccount
 * looks up the remembered account name and asks for a token for it. If no such account exists, it
 * falls through to chooseAccount, which lets the system pick an account and records its name. When
 * the authenticator needs user interaction, it returns an Intent that is launched with the
 * caller's request code, and no token arrives on that pass. mAccountManager and mCredential are
 * dereferenced without checks, so a subclass must assign both before any request is made.
 */
package com.melrenia.nearbig.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;

import java.io.IOException;

public abstract class GoogleAccount {
	private final String TAG = "GoogleAccount";

	protected GoogleAccountManager mAccountManager;
	protected GoogleCredential mCredential;
	/**
	 * Name of the account whose token is requested; chooseAccount overwrites it with the account
	 * the system picked, so the next gotAccount can find it.
	 */
	protected String _gdrive_accountName = null;
	public String getGoogleDriveAccountName() {
		return _gdrive_accountName;
	}
	public void setGoogleDriveAccountName(String accout) {
		_gdrive_accountName = accout;
	}

	public GoogleCredential getCredential() {
		return mCredential;
	}

	public void gotAccount(final Activity activity, final String AUTH_TOKEN_TYPE, final int requestCode, final ConnectionCallbackResult callback) {
		// A null or unknown name yields no account, which routes the request to the account picker
		// instead.
		Account account = mAccountManager.getAccountByName(_gdrive_accountName);
		if (account == null) {
			chooseAccount(activity, AUTH_TOKEN_TYPE, callback);
			return;
		}
		// On SDK 16 and above, the overload taking an options Bundle (null here) is used; older
		// devices use the overload without it, and both callbacks handle the result the same way.
		if(Build.VERSION.SDK_INT >= 16)
		{
			mAccountManager.getAccountManager().getAuthToken( //
					account, //
					AUTH_TOKEN_TYPE, //
					null, //
					true, //
					new AccountManagerCallback<Bundle>() {
						@Override
						public void run(AccountManagerFuture<Bundle> future) {
							try {
								Bundle bundle = future.getResult();
								// KEY_INTENT means the authenticator needs the user to sign in or
								// approve, so the token is not delivered now and the caller's
								// onActivityResult sees requestCode instead.
								if (bundle.containsKey(AccountManager.KEY_INTENT)) {
									Intent intent = bundle
											.getParcelable(AccountManager.KEY_INTENT);
									// An activity started with FLAG_ACTIVITY_NEW_TASK returns a
									// cancelled result immediately, so the flag is cleared for
									// startActivityForResult to wait for the real outcome.
									intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.startActivityForResult(
											intent,
											requestCode);
								} else if (bundle
										.containsKey(AccountManager.KEY_AUTHTOKEN)) {
									setAuthToken(bundle
											.getString(AccountManager.KEY_AUTHTOKEN));

									// The credential already holds the token when the subclass is
									// notified; if the bundle has neither key, the callback is
									// never invoked.
									onAuthToken(activity, callback);
								}
							} catch (Exception e) {
								onFailure(e, callback);
							}
						}
					}, null);
		}
		else
		{
			mAccountManager.getAccountManager().getAuthToken( //
					account, //
					AUTH_TOKEN_TYPE, //
					true, new AccountManagerCallback<Bundle>() {
						@Override
						public void run(AccountManagerFuture<Bundle> future) {
							try {
								Bundle bundle = future.getResult();
								if (bundle.containsKey(AccountManager.KEY_INTENT)) {
									Intent intent = bundle
											.getParcelable(AccountManager.KEY_INTENT);
									intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
									activity.startActivityForResult(
											intent,
											requestCode);
								} else if (bundle
										.containsKey(AccountManager.KEY_AUTHTOKEN)) {
									setAuthToken(bundle
											.getString(AccountManager.KEY_AUTHTOKEN));

									onAuthToken(activity, callback);
								}
							} catch (Exception e) {
								onFailure(e, callback);
							}
						}
					}, null);
		}
	}

	/**
	 * Reports a failed token request: -1 for cancelled (not logged), -2 for authenticator error,
	 * -3 for I/O error and -9 for anything else. The callback may be null.
	 */
	private void onFailure(Exception e, ConnectionCallbackResult callback) {
		if (!(e instanceof OperationCanceledException))
			Log.e(TAG, e.getMessage(), e);
		if (callback != null)
			callback.onConnected(e instanceof OperationCanceledException ? -1
					: e instanceof AuthenticatorException ? -2 : e instanceof IOException ? -3 : -9);
	}

	public interface ConnectionCallbackResult {
		void onConnected(int result);
	};

	/**
	 * With a null handler, AccountManager runs its callbacks on the main thread, so
	 * implementations are called there.
	 */
	protected abstract void onAuthToken(Activity activity, final ConnectionCallbackResult callback);

	/**
	 * Asks for any "com.google" account; passing the activity lets the system show its account
	 * chooser or add-account screens, and a cancel there reaches onFailure as
	 * OperationCanceledException.
	 */
	public void chooseAccount(final Activity activity, final String AUTH_TOKEN_TYPE, final ConnectionCallbackResult callback) {
		mAccountManager
				.getAccountManager()
				.getAuthTokenByFeatures(
						"com.google",
						AUTH_TOKEN_TYPE,
						null,
						activity,
						null,
						null, new AccountManagerCallback<Bundle>() {
							@Override
							public void run(AccountManagerFuture<Bundle> future) {
								try {
									Bundle bundle = future.getResult();
									// The name is stored before the token so a later gotAccount
									// finds this account without prompting again.
									setGoogleDriveAccountName(bundle.getString(AccountManager.KEY_ACCOUNT_NAME));

									setAuthToken(bundle
											.getString(AccountManager.KEY_AUTHTOKEN));
									onAuthToken(activity, callback);
								} catch (Exception e) {
									onFailure(e, callback);
								}
							}
						}, null);
	}

	/**
	 * Replaces the access token on the shared credential; a missing token string is passed through
	 * as null.
	 */
	void setAuthToken(String setAuthToken) {
		mCredential.setAccessToken(setAuthToken);
	}
}

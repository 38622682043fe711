// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
// Sign-in asks the user in a dialog; the account stays signed in (token in preferences) until the
// app's data is cleared. Answers are delivered on the main thread, as the SDK does.
package com.microsoft.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.UUID;

public class LiveAuthClient {
	private final Context context;
	private final String clientId;
	private final Handler main = new Handler(Looper.getMainLooper());

	public LiveAuthClient(Context context, String clientId) {
		this.context = context.getApplicationContext();
		this.clientId = clientId;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("com.microsoft.live." + clientId, 0);
	}

	private LiveConnectSession session(String token) {
		File root = new File(context.getFilesDir(), "onedrive");
		root.mkdirs();
		return new LiveConnectSession(token, root);
	}

	/** Reports CONNECTED with the stored account's session, or NOT_CONNECTED when none is stored. */
	public void initialize(Iterable<String> scopes, final LiveAuthListener listener) {
		final String token = prefs().getString("refresh_token", null);
		main.post(() -> {
			if (token != null)
				listener.onAuthComplete(LiveStatus.CONNECTED, session(token), null);
			else
				listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
		});
	}

	public void login(Activity activity, Iterable<String> scopes, final LiveAuthListener listener) {
		new AlertDialog.Builder(activity)
				.setTitle("OneDrive")
				.setMessage("Sign in and let this app use your OneDrive files?")
				.setPositiveButton("Sign in", (d, w) -> {
					String token = UUID.randomUUID().toString();
					prefs().edit().putString("refresh_token", token).commit();
					listener.onAuthComplete(LiveStatus.CONNECTED, session(token), null);
				})
				.setNegativeButton("Cancel", (d, w) -> d.cancel())
				.setOnCancelListener(d -> listener.onAuthError(
						new LiveAuthException("access_denied: the user cancelled the sign-in"), null))
				.show();
	}
}

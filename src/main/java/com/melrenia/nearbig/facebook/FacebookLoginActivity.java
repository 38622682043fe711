package com.melrenia.nearbig.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.melrenia.nearbig.R;

/**
 * Signs in to Facebook (the SDK's active session, its login screen when needed), then acts by the
 * "execMode" extra: MODE_LOGININFO only returns RESULT_OK to the caller once signed in; otherwise
 * the Facebook requests dialog opens, where the user picks the friends who get the message: the
 * app invitation by default, or "inviteMsg" and "inviteUrl" with MODE_PICKFRIENDS4BOARDSHARE.
 * A failed or cancelled sign-in returns RESULT_CANCELED.
 */
public class FacebookLoginActivity extends Activity {
	public static final int MODE_LOGININFO = 1;
	public static final int MODE_PICKFRIENDS4BOARDSHARE = 2;

	private int _execMode;
	private boolean _done = false;

	private final Session.StatusCallback _callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened()) {
				onOpened(session);
			} else if (state.isClosed()) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_execMode = getIntent().getIntExtra("execMode", 0);
		Session session = Session.openActiveSession(this, true, _callback);
		if (session != null && session.isOpened())
			onOpened(session);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null)
			session.onActivityResult(this, requestCode, resultCode, data);
	}

	private void onOpened(Session session) {
		if (_done)
			return;
		_done = true;
		if (_execMode == MODE_LOGININFO) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		String msg = getString(R.string.msg_invite);
		if (_execMode == MODE_PICKFRIENDS4BOARDSHARE) {
			msg = getIntent().getStringExtra("inviteMsg");
			String url = getIntent().getStringExtra("inviteUrl");
			if (url != null)
				msg = (msg == null ? "" : msg + "\n") + url;
		}
		WebDialog dialog = new WebDialog.RequestsDialogBuilder(this, session)
				.setMessage(msg)
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						setResult(error == null && values != null && values.getString("request") != null ? RESULT_OK : RESULT_CANCELED);
						finish();
					}
				}).build();
		dialog.show();
	}
}

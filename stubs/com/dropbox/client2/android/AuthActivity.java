// Replacement for the Dropbox v1 SDK (not served): the screen where the user allows the app to use
// the local Dropbox store, or cancels. Allowing leaves a new token in result.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class AuthActivity extends Activity {
	static String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(this);
		tv.setText("Allow this app to use your Dropbox files?");
		ll.addView(tv);
		Button allow = new Button(this);
		allow.setText("Allow");
		allow.setOnClickListener(v -> {
			result = UUID.randomUUID().toString();
			finish();
		});
		ll.addView(allow);
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(v -> finish());
		ll.addView(cancel);
		setContentView(ll);
	}
}

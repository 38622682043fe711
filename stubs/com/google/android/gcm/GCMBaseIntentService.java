// Replacement for Google Cloud Messaging's GCMBaseIntentService (not served). The app's service
// subclass gets the intents GCMRegistrar and FakeGCMReceiver hand to runIntentInService:
// REGISTRATION intents go to onRegistered / onUnregistered / onError, RECEIVE intents to onMessage.
// Each intent is handled on the main thread, then the service stops itself.
package com.google.android.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GCMBaseIntentService extends Service {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected String[] getSenderIds(Context context) {
		return new String[0];
	}

	/** Hands the intent to the service class named (the app's GCMIntentService). */
	public static void runIntentInService(Context context, Intent intent, String className) {
		intent.setClassName(context, className);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Context ctx = getApplicationContext();
			if (ACTION_RECEIVE.equals(intent.getAction())) {
				onMessage(ctx, intent);
			} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
				if (intent.getStringExtra("error") != null)
					onError(ctx, intent.getStringExtra("error"));
				else if (intent.getStringExtra("unregistered") != null)
					onUnregistered(ctx, intent.getStringExtra("unregistered"));
				else
					onRegistered(ctx, intent.getStringExtra("registration_id"));
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

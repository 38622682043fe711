// Replacement for Google Cloud Messaging's GCMRegistrar (not served). There is no push server:
// register makes a device token on this device, keeps it, and hands it to the app's
// <package>.GCMIntentService (onRegistered); unregister drops it (onUnregistered). send is GCM's
// delivery: the backend replacement hands it a token's message, which reaches the device that
// holds the token as a RECEIVE intent to the same service.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	/** The devices that registered, by token. */
	private static final Map<String, Context> devices = new ConcurrentHashMap<>();

	private GCMRegistrar() {
	}

	/** Every device has this replacement, so there is nothing to refuse. */
	public static void checkDevice(Context context) {
	}

	/** Throws when the manifest does not declare the service the intents are handed to. */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClassName(context)), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + serviceClassName(context) + " in the manifest");
		}
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString().replace("-", "");
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
		devices.put(regId, context.getApplicationContext());
		send(context, "registration_id", regId);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(KEY_REG_ID).commit();
		devices.remove(regId);
		send(context, "unregistered", regId);
	}

	/** Delivers a message (its data, key by key) to the device holding the token, on its main thread; false when none does. */
	public static boolean send(String regId, Map<String, String> data) {
		final Context context = devices.get(regId);
		if (context == null) return false;
		final Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
		for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
		new Handler(Looper.getMainLooper()).post(() -> GCMBaseIntentService.runIntentInService(context, intent, serviceClassName(context)));
		return true;
	}

	private static void send(Context context, String key, String value) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(key, value);
		GCMBaseIntentService.runIntentInService(context, intent, serviceClassName(context));
	}

	private static String serviceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}

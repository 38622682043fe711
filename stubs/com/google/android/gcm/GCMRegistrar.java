// Replacement for Google Cloud Messaging's GCMRegistrar (not served). There is no push server:
// register makes a device token on this device, keeps it, and hands it to the app's
// <package>.GCMIntentService (onRegistered); unregister drops it (onUnregistered).
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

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
		send(context, "registration_id", regId);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(KEY_REG_ID).commit();
		send(context, "unregistered", regId);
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

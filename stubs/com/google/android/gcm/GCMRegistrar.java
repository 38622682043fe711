// Stand-in for Google Cloud Messaging's GCMRegistrar (not served): this device has no push service,
// so it is never registered and register/unregister do nothing.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String... senderIds) {
	}

	public static void unregister(Context context) {
	}
}

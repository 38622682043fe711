// Replacement for wifihotspotutils' WifiApManager (not served by any registry): holds the device's
// WifiManager for the hotspot helpers; the app only creates it.
package com.whitebyte.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiApManager {
	private final WifiManager mWifiManager;

	public WifiApManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}
}

/*
 * Reads a scan result's security from its capabilities text and sets a WifiConfiguration's key
 * management, ciphers and key to match one of the four security names.
 */
package com.melrenia.util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

/** Wi-Fi security of a scan result, and a WifiConfiguration set up for it. */
public class WifiConfUtil {

	public static final String OPEN = "OPEN";
	public static final String WEP = "WEP";
	public static final String PSK = "PSK";
	public static final String EAP = "EAP";

	public static String getScanResultSecurity(ScanResult scanResult) {
		String cap = scanResult.capabilities == null ? "" : scanResult.capabilities;
		// The first match wins in this order: "[WPA2-PSK-CCMP][ESS]" gives PSK, and no match gives
		// OPEN.
		if (cap.contains(WEP)) return WEP;
		if (cap.contains(PSK)) return PSK;
		if (cap.contains(EAP)) return EAP;
		return OPEN;
	}

	public static void setupSecurity(WifiConfiguration config, String security, String password) {
		// All five sets are cleared first so flags from an earlier setup of the same config do not
		// remain.
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		String pw = password == null ? "" : password;
		if (WEP.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			// hex keys of 10, 26 or 58 digits go unquoted
			boolean hex = pw.matches("[0-9A-Fa-f]+") && (pw.length() == 10 || pw.length() == 26 || pw.length() == 58);
			// A hex key of a valid length is stored as is; any other text is wrapped in quotes.
			config.wepKeys[0] = hex ? pw : "\"" + pw + "\"";
			config.wepTxKeyIndex = 0;
		} else if (PSK.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			// Exactly 64 hex digits is stored unquoted; any other passphrase is quoted.
			config.preSharedKey = pw.matches("[0-9A-Fa-f]{64}") ? pw : "\"" + pw + "\"";
		} else if (EAP.equals(security)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
	}
}

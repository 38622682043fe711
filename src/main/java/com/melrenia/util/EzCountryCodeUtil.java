package com.melrenia.util;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Countries with their calling codes. The spinner entries read "KR +82": the text after the '+'
 * is the calling code that the screens keep as the phone's country code.
 */
public class EzCountryCodeUtil {

	// ISO code and calling code, in ISO order
	private static final String TABLE =
		"AE971 AR54 AT43 AU61 BD880 BE32 BR55 CA1 CH41 CL56 CN86 CO57 CZ420 DE49 DK45 EG20 ES34 FI358 "
		+ "FR33 GB44 GR30 HK852 HU36 ID62 IE353 IL972 IN91 IR98 IT39 JP81 KH855 KR82 KZ7 LA856 MN976 MO853 "
		+ "MX52 MY60 NL31 NO47 NZ64 PE51 PH63 PK92 PL48 PT351 QA974 RO40 RU7 SA966 SE46 SG65 TH66 TR90 "
		+ "TW886 UA380 US1 UZ998 VN84 ZA27";

	private static String[] iso, calling;

	private static synchronized void init() {
		if (iso != null) return;
		String[] t = TABLE.split(" ");
		iso = new String[t.length];
		calling = new String[t.length];
		for (int i = 0; i < t.length; i++) {
			iso[i] = t[i].substring(0, 2);
			calling[i] = t[i].substring(2);
		}
	}

	/** "KR" (or an already numeric "82") gives "82"; an unknown code gives "". */
	public static String getCallingCode(String code) {
		init();
		if (code == null) return "";
		code = code.trim();
		if (code.length() > 0 && code.matches("\\d+")) return code;
		for (int i = 0; i < iso.length; i++)
			if (iso[i].equalsIgnoreCase(code)) return calling[i];
		return "";
	}

	public static CountryCodeAdapter getCountryCodeAdapter(Context context) {
		return new CountryCodeAdapter(context);
	}

	public static class CountryCodeAdapter extends ArrayAdapter<String> {
		CountryCodeAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_item);
			init();
			for (int i = 0; i < iso.length; i++) add(iso[i] + " +" + calling[i]);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		/** Position of an ISO code ("KR") or calling code ("82"); 0 when unknown. */
		public int getPositionByCountryCode(String code) {
			if (code == null) return 0;
			for (int i = 0; i < iso.length; i++)
				if (iso[i].equalsIgnoreCase(code) || calling[i].equals(code)) return i;
			return 0;
		}
	}
}

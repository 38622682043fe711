package com.melrenia.util;

/**
 * Phone numbers between the domestic form the user types ("01012345678") and the international
 * form the servers use ("+821012345678"). The country is a calling code ("82") or an ISO code ("KR").
 */
public class EzAddrUtil {

	public static String convertInphoneToOutphone(String phone, String country) {
		if (phone == null) return null;
		String num = phone.replaceAll("[^0-9+]", "");
		if (num.startsWith("+") || num.length() == 0) return num;
		String cc = EzCountryCodeUtil.getCallingCode(country);
		if (cc.length() == 0) return num;
		if (num.startsWith("0")) num = num.substring(1);
		return "+" + cc + num;
	}

	/** "+821012345678" with "82" gives "01012345678"; a number of another country stays international. */
	public static String convertOutphoneToInphone(String phone, String country) {
		if (phone == null) return null;
		String num = phone.replaceAll("[^0-9+]", "");
		String cc = EzCountryCodeUtil.getCallingCode(country);
		if (cc.length() > 0 && num.startsWith("+" + cc)) {
			num = num.substring(cc.length() + 1);
			// Korea and Japan write the domestic number with its leading 0
			if ((cc.equals("82") || cc.equals("81")) && !num.startsWith("0")) num = "0" + num;
		}
		return num;
	}
}

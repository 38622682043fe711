/*
 * Base for parsed server responses. _parse is left to subclasses, and the getters read the
 * protected standard fields and the _params list of per-row maps that subclasses fill. Helpers
 * split query-style strings into multi-valued maps, decrypt with _seedKey using AES/ECB, and pull
 * upgrade details when the output mode is OUTMODE_SELUPGRADE. isSuccess holds only when the result
 * code is exactly "0".
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public abstract class BaseResponse {

	public static final String RESCODE_UPGRADE_UG = "2";
	public static final String RESCODE_AUTHFAIL = "5";

	public static final String OUTMODE_PREVCALL = "-1004";
	public static final String OUTMODE_POOLING = "9990";
	public static final String OUTMODE_SELUPGRADE = "9991";

	public static final String KEY_APPVER = "appVer";
	public static final String KEY_MGRVER = "mgrVer";
	public static final String KEY_SVCDATE = "serviceDate";
	public static final String KEY_DESC = "description";

	// **************************************
	//
	// 특징 키 값(Standard Key) 공통
	//
	// **************************************
	// ResponseParam에서 공통으로 사용하는 키 값들을 정의한다
	public static String KEY_RESCODE = "resCode";
	public static String KEY_RESMSG = "resMsg";
	public static String KEY_EXISTNP = "existNP";

	public static String KEY_ESU = "esu";

	public static String KEY_HPL1 = "HPL1";

	public static String KEY_OUTPUTMODE = "outputMode";

	protected long _HPL1;

	protected String _resCode;
	protected String _resMsg;
	protected String _existNP;
	protected int _esu;	

	protected String _seedKey;
	protected ArrayList<Map> _params;

	public BaseResponse() {
		_params = new ArrayList<Map>();
	}

	protected abstract void _parse(String data);	

	/**
	 * Scans once with index p: a name runs to the next '=' or '&', and a value runs to the next
	 * '&'. A repeated name is stored first as a String, then promoted to an ArrayList, and at the
	 * end every entry becomes a String[]. For example, "a=1&b&a=2" gives a→{"1","2"} and b→{""}.
	 * Null or empty input yields an empty map.
	 */
	protected Map<String, String[]> parseUrlQueryString(String query) {
		int p = 0, start = 0;

		if (query == null) {
			return new HashMap<String, String[]>(0);
		} else {
			HashMap<String, Object> map1 = new HashMap<String, Object>();
			while (p < query.length()) {
				start = p;
				while (p < query.length() && query.charAt(p) != '=' && query.charAt(p) != '&')
					p++;
				String name = urlDecode(query.substring(start, p));
				if (p < query.length() && query.charAt(p) == '=')
					p++;
				start = p;
				while (p < query.length() && query.charAt(p) != '&')
					p++;
				String value = urlDecode(query.substring(start, p));
				if (p < query.length() && query.charAt(p) == '&')
					p++;
				Object x = map1.get(name);
				if (x == null) {
					map1.put(name, value);
				} else if (x instanceof String) {
					ArrayList<String> a = new ArrayList<String>();
					a.add((String) x);
					a.add(value);
					map1.put(name, a);
				} else {
					ArrayList<String> a = (ArrayList<String>) x;
					a.add(value);
				}
			}
			HashMap<String, String[]> map2 = new HashMap<String, String[]>(map1.size());
			for (Map.Entry<String, Object> e : map1.entrySet()) {
				String name = e.getKey();
				Object x = e.getValue();
				String[] v;
				if (x instanceof String) {
					v = new String[1];
					v[0] = (String) x;
				} else {
					ArrayList<String> a = (ArrayList<String>) x;
					v = new String[a.size()];
					v = a.toArray(v);
				}
				map2.put(name, v);
			}
			return map2;
		}
	}

	/**
	 * Returns its input unchanged, so names and values keep any %-escapes or '+' signs unless a
	 * subclass overrides this.
	 */
	protected String urlDecode(String s) {
		return s;
	}
	
	/**
	 * Needs _seedKey set first. Null or blank input returns null without decrypting, and any
	 * exception during decryption also returns null after its stack trace is printed.
	 */
	protected String decodeString(String enc) {

		String dec = null;

		try {

			AESCryptS aes;

			if (enc != null && enc.trim().length() > 0) {

				aes = new AESCryptS(_seedKey);

				// 시드키로 복호화
				aes.init("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE);
				dec = aes.decodeString(enc);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return dec;
	}

	protected boolean _parseSELUpgrade(String outmode, Map<String, String[]> mapLine, Map<String, String> params) {

		boolean bFound = false;

		// outmode must not be null, since equals is called on it.
		if (outmode.equals(BaseResponse.OUTMODE_SELUPGRADE)) {

			// Each field is copied only when present and is trimmed; the description arrives as
			// hex text and is turned back into bytes, then decoded with the platform default
			// charset.
			String v = getValue(mapLine.get(KEY_APPVER));
			if (v != null)
				params.put(KEY_APPVER, v.trim());
			v = getValue(mapLine.get(KEY_MGRVER));
			if (v != null)
				params.put(KEY_MGRVER, v.trim());
			v = getValue(mapLine.get(KEY_SVCDATE));
			if (v != null)
				params.put(KEY_SVCDATE, v.trim());
			v = getValue(mapLine.get(KEY_DESC));
			if (v != null)
				params.put(KEY_DESC, new String(ByteUtils.toBytesFromHexString(v.trim())));

			// True whenever the mode matches, even if none of the four keys were present.
			bFound = true;
		}

		return bFound;
	}

	/**
	 * Takes the first value of a multi-valued entry; a null or empty array gives null.
	 */
	protected String getValue(String[] v) {
		if (v != null && v.length > 0) {
			return v[0];
		}
		return null;
	}

	public int getSizeOfParams() {
		return _params.size();
	}

	/**
	 * i must be below getSizeOfParams or get throws. A missing key gives null, a present value
	 * comes back trimmed, and a non-String value fails the cast with ClassCastException.
	 */
	public String getValue(int i, String key) {

		Map map = _params.get(i);
		String value = null;

		if (map != null) {
			value = (String) map.get(key);
		}

		if (value != null)
			value = value.trim();

		return value;
	}

	public Map getParamMap(int i) {
		return _params.get(i);
	}

	// **************************************
	//
	// Get Standard keys
	//
	// **************************************	
	public String getResCode() {
		// Never null: a missing code reads as "", while isSuccess still treats it as failure.
		return (_resCode == null) ? "" : _resCode;
	}

	public String getResMsg() {
		return _resMsg;
	}

	public String getExistNP() {
		return _existNP;
	}

	public int getESU() {
		return _esu;
	}

	public long getHPL1() {
		return _HPL1;
	}	
	
	public boolean isSuccess() {
		return (_resCode != null) && (_resCode.equals("0"));
	}
}

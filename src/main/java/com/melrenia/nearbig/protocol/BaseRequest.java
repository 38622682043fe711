/*
 * Collects request parameters as an ordered list of name/value pairs, which subclasses turn into
 * encrypted HTTP parameters through getEncParams4Http. setParam appends and never replaces, so a
 * key set twice is sent twice. toParamString joins the pairs as name=value with '&' and no
 * escaping. parseParamString splits such a string and appends its pairs to the current list.
 */
package com.melrenia.nearbig.protocol;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class BaseRequest {

	/**
	 * Header keys; the board encoders send these in clear text, and HKEY_HTTPPARAM names the pair
	 * that carries the encrypted blob.
	 */
	public static String HKEY_VERSION = "version";				// 버전 정보
	public static String HKEY_LANGCODE = "HPS1";			// 언어 코드
	public static String HKEY_HTTPPARAM = "mParam";		// 암호화된 파라미터

	// **************************************
	//
	// 특징 키 값(Standard Key) 공통
	//
	// **************************************
	public static String KEY_CLIENTID = "clientId";

	public static String KEY_SHPHONE = "shphone";
	public static String KEY_P2P = "P2P";
	public static String KEY_PCO = "PCO";
	public static String KEY_USERUDPK = "udpk";
	public static String KEY_LOPWD = "loPwd";
	public static String KEY_INPUTMODE = "inputMode";

	protected ArrayList<NameValuePair> nameValuePairs;

	public BaseRequest() {
		nameValuePairs = new ArrayList<NameValuePair>();
	}
	
	public abstract ArrayList<NameValuePair> getEncParams4Http(String seedKey);
	
	public void setParam(String key, long value) {
		nameValuePairs.add(new BasicNameValuePair(key, Long.toString(value)));
	}

	public void setParam(String key, String value) {
		nameValuePairs.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Returns the live list rather than a copy, so a caller that changes it changes this request.
	 */
	public ArrayList<NameValuePair> getParams() {
		return nameValuePairs;
	}

	public String toParamString() {

		StringBuilder sbParam = new StringBuilder();

		for (int i = 0; i < nameValuePairs.size(); i++) {
			if (i > 0)
				sbParam.append("&");

			NameValuePair np = nameValuePairs.get(i);

			sbParam.append(np.getName()).append("=").append(np.getValue());
		}

		return sbParam.toString();
	}
	
	public void parseParamString(String params) {

		if (params != null) {
			String[] nvstr = params.split("&");

			if (nvstr != null) {
				for (int i = 0; i < nvstr.length; i++) {
					// A limit of 2 splits only at the first '=', so "a=b=c" gives key "a" and
					// value "b=c"; a piece with no '=', such as an empty one from "&&", is
					// skipped.
					String[] nv = nvstr[i].split("=", 2);

					if (nv != null && nv.length == 2) {
						setParam(nv[0], nv[1]);
					}
				}
			}
		}
	}
}

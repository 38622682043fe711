/*
 * Pairs a key string with a boolean flag, both public and reassignable.
 */
package com.melrenia.nearbig.protocol;

public class BaseKey {

	public String key;
	public boolean bHexEnc;

	public BaseKey(String k, boolean benc) {
		key = k;
		bHexEnc = benc;
	}
	
}

/*
 * Holds a single string constant, a file-name prefix.
 */
package com.melrenia.nearbig.conf;

public class TempFileInfo {

	public static final String PREFIX_SHAREFILE_THUMB = "sfthumb_";
}

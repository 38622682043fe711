/*
 * Constants for two view types: by date (0) and by kind (1).
 */
package com.melrenia.nearbig.mydir;

public interface MyDirViewDefines {
	public static final int VT_DATE =  0;
	public static final int VT_KIND =  1;
}

/*
 * Command-type codes shared by both async UI listener interfaces, which extend it so implementers
 * read the codes unqualified. The codes are sparse and not in numeric order, so a new code must be
 * checked against every value here to avoid a clash.
 */
package com.melrenia.nearbig.listener;

public interface AysncTaskerDef {
	public static final int CMDTYPE_AUTH				= 0;
	public static final int CMDTYPE_MOIM				= 1;
	public static final int CMDTYPE_JIIN				= 2;
	
	public static final int CMDTYPE_CHAT				= 3;
	public static final int CMDTYPE_BOARD				= 4;
	
	public static final int CMDTYPE_GPS					= 9;
	public static final int CMDTYPE_LOGOUT				= 10;
	public static final int CMDTYPE_SFILE				= 20;
	
	public static final int CMDTYPE_PUNCH				= 21;
	public static final int CMDTYPE_PRS					= 22;
	
	public static final int CMDTYPE_CHATSEARCH			= 97;
	public static final int CMDTYPE_CHECKTIMERSET		= 95;
	public static final int CMDTYPE_CONNECTWIFI			= 96;
	public static final int CMDTYPE_FIRSTWORK			= 90;
	
	public static final int CMDTYPE_NO_AYSNC_CALL		= 9999;
	
	public static final int CMDTYPE_SMS					= 50; 
}

package com.melrenia.nearbig.protocol;

/**
 *  자주 사용되는 서버 응답 코드를 정의한다.
 */
public class ResCodeDefine
{
	/**
	 * Codes are strings, so compare them with equals, not ==.
	 */
	public final static String MSG_CODE_11251 = "11251"; 
	
	public final static String MSG_CODE_11253 = "11253"; 
}

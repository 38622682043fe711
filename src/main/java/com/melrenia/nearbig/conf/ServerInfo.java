package com.melrenia.nearbig.conf;

/**
 * Compile-time endpoint constants. Each service pairs a host with its own port, and several
 * services share one host.
 */
public class ServerInfo {

	
	
	public static final String CHAT_SVR = "app.example";
	public static final int CHAT_SVR_PORT = 40001;
	public static final String MOIM_SVR = "app.example";
	public static final int MOIM_SVR_PORT = 40002;
	public static final String BOARD_SVR = "app.example";
	public static final int BOARD_SVR_PORT = 40003;
	public static final String JIIN_SVR = "app.example";
	public static final int JIIN_SVR_PORT = 40004;
	public static final String PRS_SVR =  "files.example";
	public static final int PRS_SVR_PORT = 3000;
	public static final String FILE_SVR = "app.example";
	public static final int FILE_SVR_PORT = 30301;
	public static final String PUNCH_SVR =  "files.example";
	public static final int PUNCH_SVR_PORT = 3008;
	public static final String POOLING_SVR = "app.example";
	public static final int POOLING_SVR_PORT = 30001;
	public static final String AUTH_SVR = "app.example";
	/**
	 * These are full URLs with scheme and path, unlike the bare host names above.
	 */
	public static final String COMPANY_JOIN_URL = "http://app.example/nbm/cer/cca.jsp";
	public static final String AUTHTERM_URL = "http://app.example/agree";
	public static final String BIT4SNS_URL = "http://app.example/moim_admin/BIT4SNS";
	public static final long ONOFFMIX_LINKED_COMPANY_COPK = 2975;
	public static final String DEBUG_LOG_URL = "http://logs.example/moim_admin/clientRealLog.jsp";

	
	public static final String SEC_KEY = "PLACEHOLDER_KEY1";
	public static final String SEC_KEY4SHARE = "PLACEHOLDER_KEY2";
	public static final String SEC_BIT4SNS_KEY = "PLACEHOLDER_KEY3";	
}

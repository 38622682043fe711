package com.melrenia.nearbig.conf;

/**
 * Endpoint constants. Each service pairs a host with its own port, and several
 * services share one host.
 */
public class ServerInfo {

	/**
	 * One setting points every host below at one machine: the system property "nearbig.server"
	 * (e.g. 127.0.0.1). The web pages are then served from its WEB_PORT. Unset, the names stand.
	 */
	public static final String SERVER = System.getProperty("nearbig.server");
	public static final int WEB_PORT = 30080;
	
	
	public static final String CHAT_SVR = host("app.example");
	public static final int CHAT_SVR_PORT = 40001;
	public static final String MOIM_SVR = host("app.example");
	public static final int MOIM_SVR_PORT = 40002;
	public static final String BOARD_SVR = host("app.example");
	public static final int BOARD_SVR_PORT = 40003;
	public static final String JIIN_SVR = host("app.example");
	public static final int JIIN_SVR_PORT = 40004;
	public static final String PRS_SVR =  host("files.example");
	public static final int PRS_SVR_PORT = 3000;
	public static final String FILE_SVR = host("app.example");
	public static final int FILE_SVR_PORT = 30301;
	public static final String PUNCH_SVR =  host("files.example");
	public static final int PUNCH_SVR_PORT = 3008;
	public static final String POOLING_SVR = host("app.example");
	public static final int POOLING_SVR_PORT = 30001;
	public static final String AUTH_SVR = host("app.example");
	/**
	 * These are full URLs with scheme and path, unlike the bare host names above.
	 */
	public static final String COMPANY_JOIN_URL = url("http://app.example/nbm/cer/cca.jsp");
	public static final String AUTHTERM_URL = url("http://app.example/agree");
	public static final String BIT4SNS_URL = url("http://app.example/moim_admin/BIT4SNS");
	public static final long ONOFFMIX_LINKED_COMPANY_COPK = 2975;
	public static final String DEBUG_LOG_URL = url("http://logs.example/moim_admin/clientRealLog.jsp");

	
	public static final String SEC_KEY = "PLACEHOLDER_KEY1";
	public static final String SEC_KEY4SHARE = "PLACEHOLDER_KEY2";
	public static final String SEC_BIT4SNS_KEY = "PLACEHOLDER_KEY3";	

	static String host(String name) {
		return SERVER == null ? name : SERVER;
	}

	static String url(String url) {
		return SERVER == null ? url : url.replaceFirst("//[^/]+", "//" + SERVER + ":" + WEB_PORT);
	}
}

/*
 * Shared constants: mode codes carried under the EXEC_MODE intent key, quick-action timer codes,
 * intent and preference key strings, cloud share types, SNS codes and request codes. The numeric
 * codes are distinct only within their own group: for example 70 is both EXEC_BOARDLIST_SEARCHKEY
 * and SNS_TYPE_CODE_KAKAO, and 60 and 61 also appear among the EXEC_ADDRS and EXEC_BOARDLIST
 * groups. A reader of any value must therefore know which group it came from.
 */
package com.melrenia.nearbig;

public interface NearbigDef {

	/**
	 * Upper limit on the number of members in a group.
	 */
	int	MAX_MOIM_MEMBERS = 500;
	/**
	 * Timer choices run consecutively from 1970 (off) to 1977 (30 days).
	 */
	int QUICKACTION_TIMER_OFF	= 1970;
	int QUICKACTION_TIMER_2S	= 1971;
	int QUICKACTION_TIMER_5S	= 1972;

	int QUICKACTION_TIMER_1M	= 1973;
	int QUICKACTION_TIMER_1H	= 1974;
	int QUICKACTION_TIMER_1D	= 1975;
	int QUICKACTION_TIMER_1W	= 1976;
	int QUICKACTION_TIMER_30D	= 1977;

	/**
	 * Address-book tab modes 0 to 7; the later address-book modes use 10, 12, 20 to 22, 30, 40 to
	 * 46 and 50 to 51.
	 */
	int EXEC_ADDRS_TABFRNDS	= 0;
	int EXEC_ADDRS_TABFRNDSSUB	= 1;
	int EXEC_ADDRS_TABFRNDSRECV	= 2;
	int EXEC_ADDRS_TABFRNDSSEND	= 3;
	int EXEC_ADDRS_TABMOIMRECV	= 4;
	int EXEC_ADDRS_TABFRNDSMAX	= 5;
	int EXEC_ADDRS_FRNDSREJECT	= 6;
	int EXEC_ADDRS_TABMOIMSENDREQJOIN	= 7;


	/**
	 * Invites new users to an existing group.
	 */
	int EXEC_ADDRS_NEWMOIMUSER	= 10; // 기존그룹 새유저 초대 
	int EXEC_ADDRS_NEWMOIMUSER_F	= 12; // group grant fail
	
	int EXEC_ADDRS_ADDMOIMUSER_A	= 30; // group grant accept
	
	/**
	 * Group member management; 21 also grants operator rights.
	 */
	int EXEC_ADDRS_MOIMMGMT	= 20; // 그룹멤버 관리
	int EXEC_ADDRS_MOIMMGMT_COP	= 21; // 그룹멤버 관리(운영자권한부여)
	int EXEC_ADDRS_MOIMDETAIL	= 22;

	int EXEC_ADDRS_BOARDNOTIFY	= 50;			// 그룹원 주소록 선택
	int EXEC_ADDRS_BOARDNOTIFY_REPLY	= 51;	// 그룹원 주소록 선택

	int EXEC_ADDRS_SENDADDRINCHAT	= 40;
	int EXEC_ADDRS_SENDEDADDRINCHAT	= 41;
	int EXEC_ADDRS_RECVADDRINCHAT	= 42;
	int EXEC_ADDRS_RECVADDRINBOARD	= 43;
	int EXEC_ADDRS_RECVADDRINBOARDREPLY	= 44;
	int EXEC_ADDRS_ADDCHATUSER	= 45;
	int EXEC_ADDRS_ADDCHATUSER4SETTING	= 46;

	int EXEC_SETTING	= 900;

	int EXEC_WIFITAG_MANAGER	= 700;
	int EXEC_WIFIVIEW_TYPE1	= 701;

	int EXEC_NFTYPE_PROPOSEFRNDS	= 200;
	int EXEC_NFTYPE_SEARCHMEMB	= 201;
	/**
	 * NearWifiMainFragment writes WIFI (202), CONNECT (212) and FREE (213) under EXEC_MODE, one
	 * for each of its tabs.
	 */
	int EXEC_NFTYPE_WIFI	= 202;
	int EXEC_NFTYPE_NEARSEARCH	= 203;
	/**
	 * Intent extra key under which the mode codes of this interface are stored.
	 */
	String EXEC_MODE	= "_execMode";

	int EXEC_NFTYPE_CONNECT	= 212;
	int EXEC_NFTYPE_FREE	= 213;
	int EXEC_NFTYPE_RECOMMEND_MOIM	= 214;
	int EXEC_NFTYPE_NEARSHARELINE	= 215;

	/**
	 * Board list modes 60 to 65, then 68 to 71; 66 and 67 are not assigned.
	 */
	int EXEC_BOARDLIST_RECENT	= 60; // recentBoard
	int EXEC_BOARDLIST_GROUP	= 61; // groupBoard
	int EXEC_BOARDLIST_FRNDS	= 62; // frndsBoard
	int EXEC_BOARDLIST_MYBOOKMARK	= 63;
	int EXEC_BOARDLIST_ADDRGROUP	= 64; // addressGroupBoard
	int EXEC_BOARDLIST_MY	= 65;
	int EXEC_BOARDLIST_REPLY	= 68;
	int EXEC_BOARDLIST_SYMPATHY	= 69;
	int EXEC_BOARDLIST_SEARCHKEY	= 70;
	int EXEC_BOARDLIST_SEARCHKEYGPS	= 71;

	String INTENT_CLOUD_ACTIONTO	= "_cloudActionTo";
	String INTENT_CLOUD_FILEITEM = "_cloudFileItem";
	String INTENT_CLOUD_DIRECTUPLOADITEM = "_cloudDirectUploadItem";

	int EXEC_FRIENDINVITE_FRIEND	= 600; // 친구초대
	int EXEC_FRIENDINVITE_GROUP	= 610; // 그룹초대

	int EXEC_BOARDWRITE_NEW	= 80;
	int EXEC_BOARDWRITE_MODIFY	= 81;
	int EXEC_BOARDWRITE_REPLYNEW	= 85;
	int EXEC_BOARDWRITE_REPLYMODIFY	= 86;

	int EXEC_GROUP_MGMT_INFO	= 500;
	int EXEC_GROUP_MGMT_MEMBER	= 501;
	int EXEC_GROUP_MGMT_WAITJOINMEMBER	= 502;
	int EXEC_GROUP_MGMT_VIEW	= 503;

	/**
	 * 505 is the pending-join screen seen by the requester, and 507 is the join-request
	 * confirmation screen seen by the group leader.
	 */
	int EXEC_GROUP_PENDINGVIEW	= 505;  // 그룹가입요청 대기화면(가입요청한 사람)
	int EXEC_GROUP_REQJOINVIEW	= 507;  // 그룹가입요청 확인화면(그룹장)
	

	int EXEC_CLOUD_UPLOAD	= 300;
	// send cloud...
	int SHARETYPE_GDRIVE	= 0;
	int SHARETYPE_DROPBOX	= 1;
	int SHARETYPE_OONEDRIVE	= 2;
	int SHARETYPE_YOUTUBE	= 3;
	/**
	 * Cloud services use 0 to 3, while direct sending (-1) and the system share attachment list
	 * (-2) use negative values.
	 */
	int SHARETYPE_DIRECT	= -1;

	int SHARETYPE_ATTACH	= -2; // system share attach file list

	// Key String
	String KEY_GPSInfo	= "_GPSInfo";


	String INTENT_NAME_WIFI_SSID	= "wifi_SSID";
	/**
	 * The constant for the MAC address holds the key string "wifi_BSSID".
	 */
	String INTENT_NAME_WIFI_MAC	= "wifi_BSSID";
	String INTENT_NAME_WIFI_NAME	= "wifi_NAME";
	String INTENT_NAME_WIFI_KEY	= "wifiKey";

	String INTENT_NAME_WIFIBOOKMARKITEM = "_wifiBookmarkItem";

	// for attachfile
	int EXEC_ATTACHFILE	= 100;
	/**
	 * Attachment modes run from 100 to 110, and the Wi-Fi tag bookmark image modes are 161 and
	 * 162; each thumbnail variant is one above its full-size code.
	 */
	int EXEC_ATTACHFILE_PROFILEPHOTO	= 101;
	int EXEC_ATTACHFILE_PROFILEPHOTO4GROUP	= 102;
	int EXEC_ATTACHFILE_BOARD	= 105;
	int EXEC_ATTACHFILE_BOARDREPLY	= 106;
	int EXEC_ATTACHFILE_BOARD_THUMB	= 107;
	int EXEC_ATTACHFILE_BOARDREPLY_THUMB	= 108;
	int EXEC_ATTACHFILE_LONGTEXT	= 110;
	int EXEC_ATTACHFILE_WIFITAGBOOKMARK	= 161;	// WiFi Image 메세지 작성시
	int EXEC_ATTACHFILE_WIFITAGBOOKMARK_THUMB	= 162;	// WiFi Image 메세지 작성시

	// EmotionPage Type
	int EMOTICON_TAB_TYPE_CHAT	= 0;
	/**
	 * Selects the emoticon page for chat (0) or for Wi-Fi tags (1).
	 */
	int EMOTICON_TAB_TYPE_WIFITAG	= 1;

	// 파일쉐어 sns type
	int SNS_TYPE_CODE_KAKAO	= 70;
	/**
	 * Codes for file sharing through social services run from 70 to 77, with 77 for any other
	 * target.
	 */
	int SNS_TYPE_CODE_FACEBOOK	= 71;
	int SNS_TYPE_CODE_BAND	= 72;
	int SNS_TYPE_CODE_WHATSAPP	= 73;
	int SNS_TYPE_CODE_LINE	= 74;
	int SNS_TYPE_CODE_SMS	= 75;
	int SNS_TYPE_CODE_EMAIL	= 76;
	int SNS_TYPE_CODE_OTHER	= 77;

	// Request codes
	int GDRIVE_CHOOSER_REQUEST	= 24;
	/**
	 * The chooser codes 22 (Dropbox), 24 (Google Drive) and 26 (OneDrive) interleave with the
	 * multi-upload link codes 21 and 23 below, so all five request codes are distinct.
	 */
	int DROPBOX_CHOOSER_REQUEST	= 22;
	int ONEDRIVE_CHOOSER_REQUEST	= 26;

	// download id 저장
	String STRPREF_DOWNLOAD_ID	= "PREF_DOWNLOAD_ID";

	// dropbox multi file upload link
	int DROPBOX_MULTIUPLOAD_LINK	= 21;
	// gdrive multi file upload link
	int GDRIVE_MULTIUPLOAD_LINK	= 23;

}

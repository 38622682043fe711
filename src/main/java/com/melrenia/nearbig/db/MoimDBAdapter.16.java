package com.melrenia.nearbig.db;
import android.provider.BaseColumns;

/**
 * Holds only table and column name constants. Each nested class gives one table name in TABLE plus
 * its column names. Classes that implement BaseColumns also inherit _ID ("_id") and _COUNT
 * ("_count"); the others do not.
 */
public class MoimDBAdapter {

	public static final class ConfigColumns implements BaseColumns {
		//글로벌 설정만 담는다.
		public static final String TABLE = "moimConf";
		public static final String VERSION = "version";
		public static final String UDPK = "udpk";
		public static final String FIRSTAUTHTIME = "firstAuthTime";
		public static final String IMEI = "imei";
		public static final String PHONENUM = "phoneNum";
		public static final String COUNTRYCODE = "countryCode";
		public static final String LANGUAGECODE = "languageCode";	//"ko"
		public static final String TIMEZONEHOURS = "timeZoneHours";
		public static final String TIMEZONESECONDS = "timeZoneSeconds";
		public static final String DEVICETOKEN = "deviceToken";
		public static final String POLLINGHTTPURI = "pollingHTTPURI";
		public static final String POLLINGUDPURI = "pollingUDPURI";
		public static final String POLLINGINTERVAL = "pollingInterval";
		public static final String PASSWD = "passwd";
		public static final String AUTOFRIENDS = "autoFriends";
		public static final String AUTOWORK = "autoWork";
		public static final String SMALLTALK = "smallTalk";
		public static final String SETLOCK = "setLock";
		public static final String CHATROOMSET = "chatRoomSET";
		public static final String REGTYPE = "regType";
		public static final String CHATURI = "chatURI";
		public static final String EVENTURI = "eventURI";
		public static final String MOIMURI = "moimURI";

		public static final String UOPK = "uopk";
		public static final String USERNAME = "userName";
		public static final String PROFILEPHOTO = "profilePhoto";	//uopk, name, phone photoID와 함께 사용하는 값은 나의 프로파일 user
		public static final String USERID = "userId";						

		public static final String LASTVIEWTIMEFRIENDTAB = "lastViewTimeFriendtab";

		public static final String REGEMAIL = "regEmail";			//서버로부터 등록증인 email
		public static final String SYNCMMSEQ = "syncMMSEQ";		//동기화를 위한 값
		public static final String SYNCCHSEQ = "syncCHSEQ";		//동기화를 위한 값
		public static final String SYNCJNSEQ = "syncJNSEQ";		//동기화를 위한 값
		public static final String SFILEUPAUTO = "sfileUPAUTO";	//Shared File 자동 업로드 
		public static final String SFILEWIFIONLY = "sfileWIFIOnly";	//Shared File WIFI Only
		public static final String LASTPOPUPNOTIID = "lastPopupNotiID";	//마지막 팝업으로 보여준 NotiID
		public static final String ALRIMCONFIG = "alrimConfig"; 			//자헤설정 : ALRIM VIBRATE
		public static final String ALLOWSCNAME = "allowSearchName"; 		//자헤설정 : allow search name
		public static final String ALLOWSCWIFI= "allowSearchWifi"; 		//자헤설정 : allow search wifi
		public static final String USEGPS= "useGPS"; 						//자헤설정 : use GPS
		public static final String CHATURI4SSL = "chatURI4SSL";	
		public static final String EVENTURI4SSL = "eventURI4SSL";	
		public static final String MOIMURI4SSL = "moimURI4SSL";	
		public static final String MGRVERSION = "mgrVersion";	//현재버전에서 업그레이드 해야하는...

		public static final String LASTFAQID = "lastFaqID";	//마지막 자주묻는 질문 reading ID
		public static final String LASTNOTIID = "lastNotiID";	//마지막 노티 reading ID
		public static final String LASTBOARDTIMERSET = "lastBoardTimerSet";	//마지막 광장의 마지막 timerset
		public static final String BANNERVER = "bannerVer";	//마지막 bannerVer
		public static final String LASTSNSSHARETYPE = "lastSnsShareType";	//마지막 SNSSHARETYPE

		public static final String DOWNLOADAT= "downloadAt"; 						//자헤설정 : 미디어 자동 다운하기
		//한방앱 링크
		public static final String LINKAPPVER= "linkappVer"; 						//한방앱 : 최신버전
		
		public static final String ALLOWSFUPBETTERY= "allowSFUploadBetteryPercent"; 		//자헤설정 : allow betetry  for upload
		public static final String ALLOWSFUPRECHANGEONLY= "allowSFUploadRechangeOnly"; 	//자헤설정 : allow rechangeonly for upload
		public static final String ALLOWSFUPLINK= "allowSFUploadLink"; 					//자헤설정 : allow link for upload
		public static final String BIRTHDAY = "birthday";					//생일
		public static final String SCREENMODE = "screenMode";				//화면 모드
	};

	public static final class AlrimSoundColumns implements BaseColumns {
		public static final String TABLE = "AlrimSound";
		public static final String TITLE = "title";
		public static final String FILEPATH = "filePath";
	}

	public static final class SendVCardsColumns implements BaseColumns {
		public static final String TABLE = "SendVCards";

		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String PHONE = "phone";
		public static final String VCARD = "vcard";
		public static final String ORDERTAG = "ordertag";
		public static final String FILENO = "fileno";
	};

	/**
	 * Same column set as SendVCardsColumns. A column added to one class is not added to the other.
	 */
	public static final class RecvVCardsColumns implements BaseColumns {
		public static final String TABLE = "RecvVCards";

		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String PHONE = "phone";
		public static final String VCARD = "vcard";
		public static final String ORDERTAG = "ordertag";
		public static final String FILENO = "fileno";
	};

	public static final class FontFacesColumns implements BaseColumns {
		public static final String TABLE = "FontFaces";
		public static final String NAME = "facename";
		public static final String RESOURCER = "resource";
	};
	
	public static final class NoticeColumns implements BaseColumns {
		public static final String TABLE = "Notices";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String CREATETIME = "createTime";
		public static final String UNTIL = "until";
		public static final String STATUS = "status";	//is read?
	};

	public static final class JobColumns implements BaseColumns {
		public static final String TABLE = "Job";
		public static final String REGAT = "regat";
		public static final String KIND = "kind";		//Server Datakind
		public static final String COMMAND = "command";	//download, upload 
		public static final String JOBDATA = "jobdata";
		public static final String STATUS = "status";	//wait, success, fail
		public static final String NTRY = "ntry";		//retry count
		public static final String RESCODE = "rescode";//server rescode
		public static final String RESMSG = "resmsg";//server resmsg
		public static final String PRIORITY = "priority";//Priority in performence job 
	}

	public static final class PhotosColumns implements BaseColumns {
		/**
		 * KIND takes one of these values, 0 through 5, with no gaps.
		 */
		public static final int KIND_MEMBER = 0;
		public static final int KIND_MOIM = 1;
		public static final int KIND_PROFILE = 2;
		public static final int KIND_CHAT = 3;
		public static final int KIND_BANNER = 4;
		public static final int KIND_CHATROOM = 5;
		public static final String TABLE = "Photos";
		public static final String KIND = "kind";
		public static final String IMAGE = "image";
	};

	public static final class BannerColumns implements BaseColumns {
		public static final String TABLE = "Banner";

		public static final String ITEMFLG = "itemFlg";
		public static final String ITEMDV = "itemDv";
		public static final String ITEMRT = "itemRt";
		public static final String ITEMVER = "itemVer";
		public static final String ITEMSTDT = "itemStDt";		//시작시간
		public static final String ITEMENDDT = "itemEndDt";	//종료시간
		public static final String ITEMTITLE = "itemTitle";
		public static final String ITEMCHBODY = "itemChBody";
		public static final String ITEMLINK = "itemLink";

		/**
		 * The width is stored under the column "photoID", the same string other tables use for a
		 * photo ID. Only the height has its own column, "photoIDH".
		 */
		public static final String PHOTOID_W = "photoID"; //사진 width
		public static final String PHOTOID_H = "photoIDH"; // 사진 Height
	}

	public static final class BoardColumns implements BaseColumns {
		public static final String TABLE = "Board";

		public static final String BTYPE = "bType";
		public static final String TARGETMOIMID = "targetMoimID";
		public static final String TARGETPKS = "targetPks";
		public static final String SGROUPID = "sgroupID";
		public static final String UOPK = "uopk";
		public static final String WRITERUDPK = "writerUdpk";
		public static final String WRITERNAME = "writerName";
		public static final String WRITERPHONE = "writerPhone";
		public static final String HIDDENPROFILE = "hiddenProfile";
		public static final String FRIENDRELATION = "friendRelation";
		public static final String MESSAGE = "message";
		public static final String ENCODED = "encoded";
		public static final String EXTRADATA = "extraData";
		public static final String CREATEDTIME = "createdTime";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String VER = "ver";
		public static final String FREQ = "freq";
		public static final String TIMERSET = "timerSet";
		public static final String ISSECRET = "isSecret";
		public static final String SECRETKEYVER = "secretKeyVer";
		public static final String ISSHARE = "isShare";
		public static final String ISRECENT = "isRecent";
		public static final String ISSYMED = "isSymed";
		public static final String BOOKMARK = "bookmark";
		public static final String REPCNT = "repCnt";
		public static final String SYMCNT = "symCnt";
		public static final String QSEXISTS = "qsExists";

		public static final String FILEID = "fileID";
		public static final String FILETYPE = "fileType";
		public static final String FILEWIDTH = "fileWidth";
		public static final String FILEHEIGHT = "fileHeight";
		public static final String EXISTTHUMB = "existThumb";
		public static final String THUMBDATA = "thumbData";
		public static final String AFIMG = "afImg";
		public static final String AFTHUMB = "afThumb";
		public static final String HASSHAREFILE = "hasShareFile";
		public static final String SFILEDNINFO = "sfileDNInfo";

		public static final String HASGPS = "hasGPS";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String LOCNAME = "locName";
		public static final String WIFISSID = "wifiSSID";
		public static final String WIFIBSSID = "wifiBSSID";
		public static final String WIFITAGS = "wifiTags";
	}

	/**
	 * Shares most column strings with BoardColumns. It adds PARENTBNO and OWNERONLY, and it lacks
	 * the ISRECENT, ISSYMED, BOOKMARK, REPCNT, SYMCNT and location columns.
	 */
	public static final class BoardReplyColumns implements BaseColumns {
		public static final String TABLE = "BoardReply";

		public static final String PARENTBNO = "parentBNO";
		public static final String TARGETMOIMID = "targetMoimID";
		public static final String TARGETPKS = "targetPks";
		public static final String OWNERONLY = "ownerOnly";
		public static final String UOPK = "uopk";
		public static final String WRITERUDPK = "writerUdpk";
		public static final String WRITERNAME = "writerName";
		public static final String WRITERPHONE = "writerPhone";
		public static final String HIDDENPROFILE = "hiddenProfile";
		public static final String FRIENDRELATION = "friendRelation";
		public static final String MESSAGE = "message";
		public static final String ENCODED = "encoded";
		public static final String EXTRADATA = "extraData";
		public static final String CREATEDTIME = "createdTime";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String VER = "ver";
		public static final String FREQ = "freq";
		public static final String TIMERSET = "timerSet";
		public static final String ISSECRET = "isSecret";
		public static final String SECRETKEYVER = "secretKeyVer";
		public static final String ISSHARE = "isShare";
		public static final String QSEXISTS = "qsExists";

		public static final String FILEID = "fileID";
		public static final String FILETYPE = "fileType";
		public static final String FILEWIDTH = "fileWidth";
		public static final String FILEHEIGHT = "fileHeight";
		public static final String EXISTTHUMB = "existThumb";
		public static final String THUMBDATA = "thumbData";
		public static final String AFIMG = "afImg";
		public static final String AFTHUMB = "afThumb";
		public static final String HASSHAREFILE = "hasShareFile";
		public static final String SFILEDNINFO = "sfileDNInfo";
	}

	public static final class ChatColumns implements BaseColumns {
		/**
		 * Values stored in STATUS below; they run 0 to 2 with no gaps.
		 */
		public static final int STATUS_SENDING = 0;	//전송중
		public static final int STATUS_SENT = 1;	//정상적으로 전송
		public static final int STATUS_SENTFAIL = 2;	//실패

		public static final String TABLE = "Chat";
		public static final String ROOMID = "roomID";
		public static final String MEMBERID = "memberID";
		public static final String TYPE  = "type";              //msgtype
		public static final String MSGID = "msgID";             //서버전송을 위한 unique id
		public static final String PHOTOID = "photoID";
		public static final String ENCODED = "encoded";
		public static final String CREATETIME = "createTime";
		public static final String DATA = "data";               
		public static final String STATUS = "status";           // sending, sent, sendfail
		public static final String ATTFILENUM = "attFileNum";
		public static final String TIMERSET = "timerSet";
		public static final String SECRETKEYVER = "secretKeyVer";
		public static final String UNREADCNT = "unreadCnt";             //읽지 않음으로 표시된 Count
		public static final String INEMO = "inEmo";
		public static final String SENDER_NAME = "senderName";  //보낸사람 이름
		public static final String SENDER_PHONE = "senderPhone";//보낸사람 Phone
		public static final String SENDER_UOPK = "senderUopk"; 	//보낸사람 uopk
		public static final String SEARCHFIELD = "searchField"; //검색 필드
		public static final String TIMERSETSTIME = "timerSetSTime"; //TIMERSET이 적용된 시작시간 
	}

	public static final class ChatRoomColumns implements BaseColumns {
		public static final String TABLE = "ChatRoom";
		public static final String TITLE = "title";             //방제목
		public static final String NOTISET = "notiset";
		public static final String BGCOLOR = "bgColor";         //바탕색
		public static final String BGIMAGE = "bgImage";         //바탕화면의 image
		public static final String FONTSTYLE = "fontStyle";     //글씨체
		public static final String FONTSIZE = "fontSize";       //글씨 크기
		public static final String CREATETIME = "createTime";   //채팅방생성시각
		public static final String ROOMNUM = "roomNum";
		public static final String ROOMTYPE = "roomType";
		public static final String ROOMEXTINFO = "roomExtInfo";

		public static final String PHOTOID = "photoID";
		public static final String SGROUPID = "sgroupID";
		public static final String ISSECURE = "isSecure";
		public static final String SECUREKEY = "secureKey";	

		public static final String SENTREADMSGID = "sentReadMsgId";	//서버로 읽음 응답보냄
		public static final String LASTREADMSGID = "lastReadMsgId";	//마지막으로 읽은 메시지 id

		public static final String STATUS = "status";
		public static final String UNREADCNT = "unreadCnt";     //읽지 않은 것 카운트
		public static final String TIMERSET = "timerSet";

		public static final String SPAMINVITEUOPK = "spamInviteUopk";
	}

	/**
	 * Same shape as MoimSecKeysColumns, with ROOMID in place of MOIMID.
	 */
	public static final class ChatRoomSecKeysColumns implements BaseColumns {
		public static final String TABLE = "ChatRoomSecKeys";
		public static final String ROOMID = "roomID";
		public static final String SECRETKEY = "secretKey";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String SECRETKEYVER = "secretKeyVer";
	}

	/**
	 * Does not implement BaseColumns, so there is no _ID column constant. ROOMID and MEMBERID are
	 * the only identifying columns declared.
	 */
	public static final class ChatMemberColumns {
		/**
		 * Values for STATUS. 2 to 8 are unused and EXITED is 9.
		 */
		public static final int STATUS_NORMAL = 0;
		public static final int STATUS_MOIMMEMBER = 1; //모임멤버일 경우
		public static final int STATUS_EXITED = 9;		//방에 있다가 나간것

		public static final String TABLE = "ChatMembers";
		public static final String ROOMID = "roomID";
		public static final String MEMBERID = "memberID";
		public static final String STATUS = "status";
		public static final String LASTMSGID = "lastMsgId";
		public static final String FIRSTMSGID = "firstMsgId";
	}

	public static final class MoimSecKeysColumns implements BaseColumns {
		public static final String TABLE = "MoimSecKeys";
		public static final String MOIMID = "moimID";
		public static final String SECRETKEY = "secretKey";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String SECRETKEYVER = "secretKeyVer";
	}

	/**
	 * Not a BaseColumns class either. TYPE takes one of the TYPE_ values 1, 2 or 4; MID and BID
	 * are the only other columns.
	 */
	public static final class BMMapColumns {
		public static final String TABLE = "BMMap";
		public static final String TYPE = "type";
		public static final int TYPE_MOIM = 1;
		public static final int TYPE_FRNDS = 2;
		public static final int TYPE_ADDRGROUP = 4;
		public static final String MID = "mid";
		public static final String BID = "bid";
	}

	/**
	 * No BaseColumns here. STATUS takes the STATUS_ values below; 3 is unused, and WITHDRAW is 4
	 * but the parsers never return it.
	 */
	public static final class MoimMemberColumns {
		public static final String TABLE = "MoimMembers";

		public static final int STATUS_NOTACCEPTED = 0;
		public static final int STATUS_ACCEPTED = 1;//멤버
		public static final int STATUS_OWNER = 2;	//모임장
		public static final int STATUS_WITHDRAW = 4;	//나가기

		public static final String MOIMID = "moimID";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String MEMBERID = "memberID";	
		public static final String CDNAME = "cdName";	//계층형 이름
		public static final String STATUS = "status";		
		/**
		 * The column string is "requetbyme", spelled differently from the constant name. Any SQL
		 * built from this constant uses that exact spelling.
		 */
		public static final String REQUESTBYME = "requetbyme";
		
		/**
		 * Maps a status string to a member status. Surrounding whitespace is trimmed first, so " 1
		 * " yields STATUS_ACCEPTED. Only "0", "1" and "2" are recognised. Null, an empty string,
		 * "4" and any other text all fall back to STATUS_NOTACCEPTED, so STATUS_WITHDRAW is never
		 * returned.
		 */
		public static int getMoimMemberStatus(String status) {
			if (status != null) {
				status = status.trim();
				if ("0".equals(status))
					return MoimMemberColumns.STATUS_NOTACCEPTED;
				else if ("1".equals(status))
					return MoimMemberColumns.STATUS_ACCEPTED;
				else if ("2".equals(status))
					return MoimMemberColumns.STATUS_OWNER;
			}
			return MoimMemberColumns.STATUS_NOTACCEPTED;
		}
		
		/**
		 * Integer form of the string overload, with the same mapping. 0, 1 and 2 pass through.
		 * Every other value, including 4 (STATUS_WITHDRAW) and negatives, becomes
		 * STATUS_NOTACCEPTED. Keep the two overloads in step when a status is added.
		 */
		public static int getMoimMemberStatus(int status) {
			switch(status) {
			case 0:
				return MoimMemberColumns.STATUS_NOTACCEPTED;				
			case 1:
				return MoimMemberColumns.STATUS_ACCEPTED;				
			case 2:
				return MoimMemberColumns.STATUS_OWNER;				
			}
			return MoimMemberColumns.STATUS_NOTACCEPTED;
		}
		
	};

	/**
	 * No BaseColumns. STATUS is 0 for a request and 1 for a rejection, and the parsers below never
	 * produce any other value.
	 */
	public static final class MoimReqMembersColumns {
		public static final String TABLE = "MoimReqMembers";

		public static final int STATUS_REQUEST = 0;
		public static final int STATUS_REJECT = 1;

		public static final String MOIMID = "moimID";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String MEMBERID = "memberID";
		public static final String REQMSG = "reqMsg";
		public static final String STATUS = "status";		
		
		/**
		 * After trimming, only "1" maps to STATUS_REJECT. Null, empty and every other string count
		 * as STATUS_REQUEST, so an unknown value reads as a pending request, not a rejection.
		 */
		public static int getMoimReqMemberStatus(String status) {
			if (status != null) {
				status = status.trim();
				if ("1".equals(status))
					return MoimReqMembersColumns.STATUS_REJECT;
			}
			return MoimReqMembersColumns.STATUS_REQUEST;
		}
		
		/**
		 * Same rule for ints: 1 is STATUS_REJECT, and everything else, including unknown codes, is
		 * STATUS_REQUEST.
		 */
		public static int getMoimReqMemberStatus(int status) {
			switch(status) {
			case 1:
				return MoimReqMembersColumns.STATUS_REJECT;				
			}
			return MoimReqMembersColumns.STATUS_REQUEST;
		}
		
	};

	public static final class MembersColumns implements BaseColumns {
		public static final String TABLE = "Members";
		public static final String MTYPE = "mtype";
		public static final String USERID = "userID";
		public static final String UOPK = "uopk";
		public static final String PHONE = "phone";
		public static final String NAME = "name";
		public static final String ORDERTAG = "ordertag"; //연락처 정렬 인덱스
		public static final String PHOTOID = "photoID";
		public static final String NAMESET = "nameset";		//사용자 설정
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String SYNC = "sync";		//(0:wait, 1:done, 2:none)
		public static final String SMALLTALK = "smallTalk";
		public static final String STATUS = "status";
		public static final String FOLLOW = "follow";
		public static final String BOOKMARK = "bookmark";

		public static final String SECKEY = "secKey";

		public static final String FRNDSTIME = "frndsTime";
		public static final String BIRTHDAY = "birthday";
		public static final String BIRTHDAYST = "birthdayst";
		public static final String FSTATUS = "fstatus";
		public static final String KEYEXPIRE = "keyExpire";
		public static final String RECORDPID = "recordPID";	
		public static final String RECORDID = "recordID";		

		/**
		 * Values for STATUS. 3 to 8 are unused and CHAT is 9, so the codes are not contiguous.
		 */
		public static final int MEMBER_STATUS_UNDEF = 0;
		public static final int MEMBER_STATUS_SUBSCRIBER = 1;
		public static final int MEMBER_STATUS_NONSUBSCRIBER = 2;
		public static final int MEMBER_STATUS_CHAT = 9;	//not subscriber, Chat Sequence !!!

		/**
		 * The FSTATUS codes are not numbered in the order listed: UNDEF 0, SENT 1, RECV 5, REJECT
		 * 8, OK 9. Compare against the named constants instead of relying on numeric order.
		 */
		public static final int MEMBER_FSTATUS_UNDEF = 0;	//아직 동작 수행안함
		public static final int MEMBER_FSTATUS_SENT = 1;  //동작을 수행했고, 수행중
		public static final int MEMBER_FSTATUS_REJECT = 8;//reject동작 응답을 받았다.
		public static final int MEMBER_FSTATUS_RECV = 5;  //동작을 받았다.
		public static final int MEMBER_FSTATUS_OK = 9;//follow 되었다.

		/**
		 * Values for the SYNC column, matching its (0:wait, 1:done, 2:none) note.
		 */
		public static final int SYNC_WAIT = 0;
		public static final int SYNC_DONE = 1;
		public static final int SYNC_NONE = 2;
	};

	public static final class MoimColumns implements BaseColumns {
		public static final String TABLE = "Moim";

		public static final String FOLLOW = "follow";
		public static final String BOOKMARK = "bookmark";

		public static final String HASGPS = "hasGPS";
		public static final String LATITUDE = "latitude";
		/**
		 * The constant name is spelled LONGGITUDE, but the column string is "longitude", matching
		 * BoardColumns.LONGITUDE. SQL built from it uses the string, not the name.
		 */
		public static final String LONGGITUDE = "longitude";
		public static final String GPK = "gpk";
		public static final String LOCNAME = "locName";
		public static final String WIFIMAC = "wifiMac";
		public static final String WIFISSID = "wifiSsid";

		public static final String MOIMCOPK = "moimCopk";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String LASTVIEWNOTISEQ = "lastViewNotiSeq";	//마지막으로 보고 있는 SeqID
		public static final String LASTVIEWMEMREQTIME = "lastViewMemReqTime";	

		public static final String ISSECRET = "isSecret";

		public static final String MEMREQCOUNT = "memReqCount";
		public static final String MEMREQREJECTCOUNT = "memReqRejectCount";
		public static final String MEMALLCOUNT = "memALLCount";
		public static final String MEMACPCOUNT = "memACPCount";
		public static final String MEMNEWREQCOUNT = "memNewReqCount";
		public static final String NOVIEWNOTICNT = "noViewNotiCnt";
		public static final String ADDMEMTYPE = "addmemtype";
		public static final String CGSTYPE = "cgsType";
		public static final String ALLOWSEARCH = "allowSearch";

		public static final String OWNERUOPK = "ownerUOPK";
		public static final String OWNERPHONE = "ownerPhone";
		public static final String OWNERNAME = "ownerName";

		public static final String STATUS = "status";		
		public static final String MOIMTYPE = "moimType";
		public static final String SGROUPID = "sgroupID";	
		public static final String PHOTOID = "photoID";	
		public static final String CREATETIME = "createTime";	
		public static final String SHAREJOINTYPE = "shareJoinType";
		public static final String SHAREPASSWORD = "sharePassword";	//공유 비번
		public static final String SHAREPASSWORDHINT = "sharePasswordHint";
		public static final String LASTNOTITITLE = "lastNotiTitle";			//마지막 보고 있는 Noti의 Title
		public static final String LINKEDCOMPANYNAME = "linkedCompanyName";	//연동된 회사명

		/**
		 * These status and type fields are static but not final, so they are not compile-time
		 * constants. They cannot be used as switch case labels, and readers get the current value
		 * at run time instead of an inlined copy.
		 */
		public static int STATUS_NOACTIVATE = 0;
		public static int STATUS_ACCEPTED = 1;	//수락
		public static int STATUS_EXIT = 3;		//나감
		public static int STATUS_REJECT = 4;	//거절

		public static int STATUS_CHANNEL_PLUS_NOJOIN = 10;	//채널플러스 수락안됨 상태...
		public static int STATUS_PENDING = 20;
		public static int STATUS_PENDING_ACPF = 21;

		public static int STATUS_REQJOIN = 25;

		/**
		 * MOIMTYPE values are sparse (0, 1, 2, 10, 51, with STATUS_OEMGROUP at 50 among them), so
		 * a range check would accept undefined types.
		 */
		public static int MOIMTYPE_NORMAL = 0;
		public static int MOIMTYPE_CHANNEL = 1;
		public static int MOIMTYPE_CHANNEL_PLUS = 2;//채널플러스
		public static int MOIMTYPE_ONOFFMIX = 10;	//온오프믹스
		public static int STATUS_OEMGROUP = 50;	//oem그룹
		public static int MOIMTYPE_LINKED = 51;	//연동된경우

		/**
		 * Values for the CGSTYPE column: 0 for view, 1 for hidden.
		 */
		public static int CGSTYPE_VIEW = 0;
		public static int CGSTYPE_HIDDEN = 1;
	};
}

package com.melrenia.nearbig.protocol;

import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;

import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.Cipher;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChatRequest extends BaseRequest {
	public boolean bEncryptedMessage = false;
	public static final int IMODE_CHAT_RECVMSG			=	0;	// 메시지 가져오기.		, once ::	remain, local, proxy & new message show
	
	public static final int IMODE_CHAT_MAKEROOM 		= 	1;	// 채팅방만들기
	public static final int IMODE_CHAT_INVITE			=	2;	// 초대
	public static final int IMODE_CHAT_EXITROOM			=	3;	// 나가기
	public static final int IMODE_CHAT_SENDMSG			=	4;	// 메시지보내기.				, once :: remain
	public static final int IMODE_CHAT_SENDMSG4CLOUD	= 	15;	// 메시지보내기. 로컬에 남기지 않음.	, once :: remain
	public static final int IMODE_CHAT_ROOMINFO			=	6;	// 방정보가져오기.(최초,정보변경시) , remain
	public static final int IMODE_CHAT_FORCEEXIT		=	7;	// 강제이용중지에 대한 처리처리요청, remain
	public static final int IMODE_CHAT_FORWARDSECKEY	=	8;	// 보안Key Forwarding, once
	public static final int IMODE_CHAT_REQUESTSECKEY	=	9;	// 보안Key Request, once ::	add Secure Key Request queue
	public static final int IMODE_CHAT_SENDFILE			=	11;	// 파일첨부 요청, once :: 서버에 전송 후, 해당정보 local로 copy & update
	public static final int IMODE_CHAT_SENDVCARD		=	12;	// 명함보내기, once :: 서버에 전송 후, 해당정보 local로 copy & update
	public static final int IMODE_CHAT_SENDVCAL			=	13;	// 일정보내기, once :: 서버에 전송 후, 해당정보 local로 copy & update
	public static final int IMODE_CHAT_SENDMSG4SFILE	=	14;	// Silver File로 전송시.
	public static final int IMODE_CHAT_COLLECTMSG		=	60;
	public static final int IMODE_CHAT_SETTIMER			=	61;	// timer설정/변경/해제..
	public static final int IMODE_REQUESTED_CFILE_DOWNLOAD	= 98;	// 요청된 크라우드파일 다운로드
	public static final int IMODE_CHAT_GETPREVMSG		=	99;	// 로컬에 보여줄 메시지 가져오기. (서버 BackUP에서), local & proxy
	
	public static final int IMODE_SFILE_REQUEST_P2PLOGIN		=100;
	public static final int IMODE_SFILE_REQUEST_P2PLOGOUT		= 101;
	
	public static final int IMODE_CHAT_STARTVIEW		=-1;	// 파일리스트 업데이트 (pk, selphone, seq 갱신).remain
	public static final int IMODE_SFILE_ADDSGROUP		=101;	// 새롭게 만듦
	public static final int IMODE_SFILE_EDTSGROUPNAME	=105;	// 이름과 비번만
	public static final int IMODE_SFILE_DELSGROUP		=107;	// 폴더 삭제, next step possible :: local, show
	public static final int IMODE_SFILE_EDTSGROUPMEMS	=111;	// 멤버변경 ;
	public static final int IMODE_SFILE_ADD				=121;	// 파일등록 (base64 4kb 추가) , next step possible :: local, show
	
	public static final int IMODE_SFILE_DELBYMGMT		=127;	// 파일삭제			
	public static final int IMODE_SFILE_DELNOEXISTS		=128;	// 파일삭제	null
	public static final int IMODE_SFILE_DELDOWNINFO		=130;	// 파일 다운로드로 삭제 ;

	public static final int IMODE_SFILE_NEARSEARCH		=148;	// 근거리 검색
	
	// for P2P messages
	public static final int IMODE_SFILE_REQUEST			=151;	// 파일요청 ;
	public static final int IMODE_SFILE_REQUEST_MULTI	=152;	// 다중대상 파일요청 ;
	public static final int IMODE_SFILE_REQUEST_DENY	=154;	// 파일요청 거부;	//다중대상 거평문부 ;
	public static final int IMODE_SFILE_REQUEST_ACCEPT	=156;	//파일요청 수락;	//다중대상 수락 후 ;
	public static final int IMODE_SFILE_REQUEST_CANCEL	=157;	//DEST. 다중대상 취소;
	
	public static final int IMODE_SET_P2PAVAILABLE		=999;
	
	// for files
	public static final int IMODE_SFILE_DOWNLOAND_DONE		=159;	// for LINKER GET
	public static final int IMODE_SFILE_QUERY_LINKER		=160;	// 링크연결상태 확인 ;
	
	public final static int IMODE_SFILE_NO_RELATE_USER	= 170;    // 작업대상에게 권한이 없는경우 관련자 삭제하라고 응용단에서 ProxyServer로 요청 ;'
	
	public static final int IMODE_SFILE_RELAYREGISTER	= 180;
	
	public static final int IMODE_SFILE_GETLISTNEW		=146;	//서버에서 최신 리스트 요청 ;
	
	public static final int IMODE_SFILE_GETLISTNEW4WIFISAMEAP	=147;	//서버에서 최신 리스트 요청(Same AP에 있는 사람들끼리) ;
	public static final int IMODE_SFILE_GETLISTNEW4WIFIUSER		=150;	//LINKER GET LIST ;
	
	
	public static String	KEY_MOIMID			="gpk"		;//클라우드 폴더 ID ;
	
	public static String	KEY_ROOMNUM			="roomNum"		;//CHAT ROOM 관련 ;
	public static String	KEY_ROOMNANE		="roomName"		;//CHAT ROOM 관련 ;
	public static String	KEY_ROOMTYPE		="roomType"		;//CHAT ROOM 관련 ;
	public static int		ROOMTYPE_ONE2ONE	= 0;
	public static int		ROOMTYPE_MULTIPLE	= 1;
	public static int		ROOMTYPE_MOIM		= 2;
	
	public static String	KEY_TARGETPHONE		="targetPhones"		;//CHAT ROOM 관련 ;
		
	public static String	KEY_MESSAGE			="message"		;//보낼내용 ;
	public static String	KEY_INEMO			="inEmo"		;//이모티콘 ;
	
	public static String	KEY_FILENO			="fileNum"		;
	public static String	KEY_LASTMSGID		="lastMsgId"	;
	public static String	KEY_READMSGIDS		="readMsgIds"	;
	
	public static String	KEY_GNAME			="gName"		;//GROUP NAME  ;
	public static String	KEY_FNAMES			="fNames"		;//파일이름 개행문자' #BR#'로 대체 ;
	public static String	KEY_SGSEQ			="sg_seq"		;//SUBGROUP SEQ  ;
	public static String	KEY_FILEID			="fileId"		;//파일번호 ;
	public static String	KEY_FILEIDS			="fileIds"		;//파일번호; 다중(파일 or local/server 다른 디렉토리 )  ;
	public static String	KEY_FILEUIDS		="fileUids"		;//파일번호; 다중(파일 or local/server 다른 디렉토리 )  ;
	public static String	KEY_STYPE			="sType"		;//서버디렉토리 분별;
	public static String	KEY_FTYPE			="fType"		;//파일타입 ;
	
	public static String	KEY_TARGETUOPK		="targetUopk"	;//RECEIVER UOPK ;
	public static String	KEY_TARGETPK		="targetPk"		;//RECEIVER PK ;
	public static String	KEY_TARGETPKS		="targetPks"	;//CONCATENATED CONNECTOR' | ';
	public static String	KEY_TARGETUDPK		="targetUdpk"	;//RECEIVER UDPK ;
	
	public static String	KEY_FIRSTFILEID		="firstFileId"	;//요청된  gte 부터...  ;
	public static String	KEY_PAGELISTSIZE	="pageListSize"	;//페이지에 표시 최대갯수  ;
	public static String	KEY_LISTMODE		="listMode"	;//리스트모드 :: '1=upload', '2=download', '3=share&all' . default는 ''(=all) ;
	public static String	KEY_REJECTINFOS		="rejectInfos"	;//거부할목록정보.
	public static String	KEY_FNAME			="fName"		;//파일명.  ;
	public static String	KEY_ACCEPTINFOS		="acceptInfos"	;//승인할목록정보.
	
	public byte[] getEncParams4Tcp(String seedkey) {
		StringBuilder params = new StringBuilder();
		boolean bFirstVL = true;
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;
		for (Iterator<NameValuePair> itr = nameValuePairs.iterator(); itr.hasNext();)
		{
		    NameValuePair element = itr.next();
		    if (element.getName().equals(HKEY_VERSION) || element.getName().equals(HKEY_LANGCODE)) {
		    	if (bFirstVL) {
		    		bFirstVL = false;
		    	} else {
		    		params.append("&");
		    	}
		    	params.append(element.getName() + "=" + element.getValue());
		    	continue;
		    }
		    
		    if (bFirst) {
		    	bFirst = false;
		    } else {
		    	sb.append("&");
		    }
		    String v = element.getValue();
		    if (v == null) {
		    	v = "";
		    }
		    String name = element.getName();
		    if (name.equals(KEY_ROOMNANE)
		    	|| (!bEncryptedMessage && name.equals(KEY_MESSAGE))
		    	|| name.equals(KEY_GNAME)
		    	|| name.equals(KEY_FNAME)
		    	|| (name.indexOf("PSX") == 0)) {
		    	v = ByteUtils.toHexString(v.getBytes());
		    }
		    sb.append(element.getName()).append("=").append(v);
		}
		String encParams = "";
		try {
			AESCryptS crypt;
			crypt = new AESCryptS(seedkey);
			crypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
			encParams= crypt.encodeString(sb.toString()); 
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		params.append("&" + HKEY_HTTPPARAM + "=" + encParams);
		return params.toString().getBytes();
	}

	@Override
	public ArrayList<NameValuePair> getEncParams4Http(String seedkey) {
		StringBuilder sb = new StringBuilder();
		ArrayList<NameValuePair> _newEncParam = new ArrayList<NameValuePair>();
		
		boolean bFirst = true;
		for (Iterator<NameValuePair> itr = nameValuePairs.iterator(); itr.hasNext();)
		{
		    NameValuePair element = itr.next();
		    if (element.getName().equals(HKEY_VERSION) || element.getName().equals(HKEY_LANGCODE)) {
		    	_newEncParam.add(element);
		    	continue;
		    }
		    
		    if (bFirst) {
		    	bFirst = false;
		    } else {
		    	sb.append("&");
		    }
		    String v = element.getValue();
		    if (v == null) {
		    	v = "";
		    }
		    String name = element.getName();
		    if (name.equals(KEY_ROOMNANE)
		    	|| name.equals(KEY_MESSAGE)
		    	|| name.equals(KEY_GNAME)
		    	|| name.equals(KEY_FNAME)) {
		    	v = ByteUtils.toHexString(v.getBytes());
		    }
		    sb.append(element.getName()).append("=").append(v);
		}
		String encParams = "";
		try {
			AESCryptS crypt;
			crypt = new AESCryptS(seedkey);
			crypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
			encParams= crypt.encodeString(sb.toString()); 
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		_newEncParam.add(new BasicNameValuePair(HKEY_HTTPPARAM, encParams));
		return _newEncParam;
	}
}

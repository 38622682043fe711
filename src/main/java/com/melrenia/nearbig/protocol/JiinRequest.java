/*
 * Defines the Jiin input modes and parameter keys, and turns a request's name/value pairs into the
 * encrypted form sent to the server. Both encoders split the pairs the same way. The version and
 * language fields stay readable, while every other pair is joined as name=value&... and
 * AES-encrypted with the given key into one HKEY_HTTPPARAM value. getEncParams4Http returns pairs
 * for an HTTP form, and getEncParams4Tcp returns one byte string for the TCP framing in
 * JiinProtocolHelper.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 자님 프로토콜 요청처리
 */
public class JiinRequest extends BaseRequest{
	/**
	 * Input mode values, sent as the inputmode parameter; each one selects a server function.
	 */
	public static final int IMODE_JIIN_LOGIN = 0;			// 로긴 & 동기
	public static final int IMODE_JIIN_QUERY1ST = 10;		// 초기 자님 정보
	public static final int IMODE_JIIN_ADD = 11;			// 자님등록
	public static final int IMODE_JIIN_QUERY = 31;			// 자넘 정보 요청
	public static final int IMODE_JIIN_CHANGENAME = 16;		// 이름변경
	public static final int IMODE_JIIN_DELETE = 21;			// 자님철회
	public static final int IMODE_JIIN_ADDGROUP = 41;		// 그룹 추가
	public static final int IMODE_JIIN_MODYGROUP = 42;		// 그룹 변경
	public static final int IMODE_JIIN_DELGROUP = 43;		// 그룹 삭제
	public static final int IMODE_JIIN_DELGROUPALL = 44;	// 복구를위한 그룹 삭제
	public static final int IMODE_JIIN_ADDMEMBINGROUP=46;	// 그룹 멤버 추가
	public static final int IMODE_JIIN_DELMEMBINGROUP=47;	// 그룹 멤버 삭제
	public static final int IMODE_JIIN_ADDNINFO = 50;		// 자님 상세 정보
	public static final int IMODE_JIIN_PROFILEPHOTO = 51;	// 프로필 사진 정보
	public static final int IMODE_JIIN_GETSECUREKEY = 61;	// 보안인증 키
	public static final int IMODE_JIIN_FRNDSLIST = 201;		// 이목 리스트 정보
	public static final int IMODE_JIIN_FRNDSMGMT = 250;		// 이목 관리
	public static final int IMODE_JIIN_FRNDSREQ = 251;		// 이목 요청
	public static final int IMODE_JIIN_AUTOFRNDS = 200;		// 자동이목수락/거절
	public static final int IMODE_JIIN_PROFILEPHOTOSRC = 60;// 프로필 사진 원본
	public static final int IMODE_JIIN_ADD4AUTH = 111;		// 자님등록 (시간걸림 모드)
	public static final int IMODE_JIIN_SEARCH = 100;		// 자님 검색
	public static final int IMODE_JIIN_SEARCH_WIFI_USER = 102;		// 같은 AP주변 사용자 검색
	public static final int IMODE_JIIN_SEARCH_WIFI_SAMEAP = 101;		// 같은 AP 사용자 검색
	public static final int IMODE_JIIN_SEARCH_NEAR_USER = 103;		// 내 주변 사용자 검색
	

	public static final String KEY_TARGETUOPK = "targetUopk";
	public static final String KEY_TARGETUOPKS = "targetUopks";
	public static final String KEY_LASTMSGID = "lastMsgId";
	
	public static final int QRYMODE_JIINONLY = 0;					// 자님 받은사람 하나만
	public static final int QRYMODE_SELECTED = 1;					// 지정한 목록만
	public static final int QRYMODE_ALLCLEAR = 2;					// 네모임상의 모든 자님 교환

	public static final int ADDMODE_NORMAL = 0;
	public static final int ADDMODE_SLOW= 1;

	public static final int DELMODE_SELECTED = 0;					// 선택한 항목
	public static final int DELMODE_ALL= 1;							// 자님 전체 삭제
	
	public static final String KEY_TARGETPHONES = "targetPhones";	// 전화번호
	public static final String KEY_SCMODE = "scMode";
	public static final String KEY_PHMODE = "phMode";				// PS1 데이터 타입 멀티  (KEY_TARGETPHONES로 사용가능)
	public static final String KEY_CGKEY = "cgKey";
	public static final String KEY_CGNAME = "cgName";
	@Override
	public ArrayList<NameValuePair> getEncParams4Http(String seedKey) {
		final StringBuilder sb = new StringBuilder();
		final ArrayList<NameValuePair> _newEncParam = new ArrayList<NameValuePair>();
		
	   	boolean bFirst = true;
	    for (final Iterator<NameValuePair> itr = nameValuePairs.iterator();itr.hasNext();) {
	        final NameValuePair element = itr.next();
	        // Version and language pairs are copied as they are and never enter the encrypted
	        // string.
	        if (element.getName().equals(HKEY_VERSION) || element.getName().equals(HKEY_LANGCODE)) {	// 버전정보는 쌈싸서 보냄
	        	_newEncParam.add(element);
	        	continue;
	        }
	        // bFirst places an & only between pairs, so the result looks like a=1&b=2, with no
	        // leading or trailing separator.
	        if (bFirst) {
	        	bFirst = false;
	        } else {
		    	sb.append("&");
	        }
	        String value = element.getValue();
	        // A null value is sent as empty, giving key= with nothing after it.
	        if (value == null) {
	        	value = "";
	        }
	    	sb.append(element.getName()).append("=").append(value);
	    }
		String encParams = "";
		try {
			AESCryptS aes = new AESCryptS(seedKey);
			// Any failure in key setup or encryption is rethrown as an unchecked exception, so
			// callers never get a partial parameter list.
			aes.init("AES/ECB/PKCS5Padding", 1);	// 1: 암호화 모드
	    	encParams = aes.encodeString(sb.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

    	_newEncParam.add(new BasicNameValuePair(HKEY_HTTPPARAM, encParams));
	    return _newEncParam;
	}

	/**
	 * 실제 전송 파라미터 생성
	 */
	public byte[] getEncParams4Tcp(String seedKey) {
		final StringBuilder params = new StringBuilder();
		final StringBuilder sb = new StringBuilder();
		
		boolean bFirstVL = true;
	   	boolean bFirst = true;
	    for (final Iterator<NameValuePair> itr = nameValuePairs.iterator(); itr.hasNext();) {
	        final NameValuePair element = itr.next();
	        if (element.getName().equals(HKEY_VERSION) || element.getName().equals(HKEY_LANGCODE)) {	// 버전정보는 쌈싸서 보냄
	        	// The readable part uses its own separator flag, so with both fields present it
	        	// reads name=value&name=value in list order.
	        	if (bFirstVL) {
	        		bFirstVL = false;
	        	} else {
	        		params.append("&");	
	        	}
	        	params.append(element.getName()+"="+element.getValue());
	        	continue;
	        }
	        

	        if (bFirst) {
	        	bFirst = false;
	        } else {
		    	sb.append("&");
	        }
	        String value = element.getValue();
	        if (value == null) {
	        	value = "";
	        }
			String key = element.getName();
			// Values of cgName, and of any key beginning with PSX, are hex-encoded before
			// encryption. The HTTP encoder does not do this, and JiinResponse hex-decodes PSX keys
			// on the way back.
			if (key.equals(KEY_CGNAME) || key.indexOf("PSX") == 0) {
				value = ByteUtils.toHexString(value.getBytes());
			}
	    	sb.append(element.getName()).append("=").append(value);
	    }
		String encParams = "";
		try {
			AESCryptS aes = new AESCryptS(seedKey);
			aes.init("AES/ECB/PKCS5Padding", 1);	// 1: 암호화 모드
	    	encParams = aes.encodeString(sb.toString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

	    // The encrypted part is appended with a leading &, so the output begins with & when there
	    // was no version or language pair.
	    params.append("&"+HKEY_HTTPPARAM + "=" + encParams);

	    // The string is turned into bytes with the platform default charset.
	    return params.toString().getBytes();
	}
	
}

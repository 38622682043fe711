package com.melrenia.nearbig.protocol;

import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Parses a newline-separated response. The first line is a query-string header carrying the result
 * fields. Each later line becomes one record map in _params, and lines wrapped in "ZZ" attach
 * thumbnails to the record before them.
 */
public class MoimResponse 
	extends BaseResponse
	implements MoimParams {

    public static final String OMODE_MOIM_REG_USER      =  "2";
    public static final String OMODE_MOIM_FOLLOW        = "26";
    public static final String OMODE_MOIM_CHECKVERSION  = "51";
    public static final String OMODE_MOIM_NOTIITEM      = "53";
    public static final String OMODE_MOIM_RESETGCM      = "13";
    public static final String OMODE_MOIM_GETPROFILE    = "16";
    public static final String OMODE_MOIM_EXISTING_USERS   =  "6";
    
    public static final String OMODE_MOIM_LASTMSGID     = "100";
    
    public static final String OMODE_MOIM_NEW_MOIM		= "101";
    public static final String OMODE_MOIM_OBTAIN_POWER	= "103";
    public static final String OMODE_MOIM_CHANGETITLE	= "105";
    
    public static final String OMODE_MOIM_SECKEY        = "111";
    public static final String OMODE_MOIM_REQ_SECKEY    = "112";
    public static final String OMODE_MOIM_RES_SECKEY    = "113";
    public static final String OMODE_MOIM_RESETSECKEY    = "18";
    
    // 대화방 설정 정보
    public static final String OMODE_MOIM_ADD_MEMBER	= "121"; 	// 대화 멤버 추가 요청
    public static final String OMODE_MOIM_REQUEST_MOIMJOIN = "221"; // 대화방 멤버 가입 요청 
    public static final String OMODE_MOIM_REQUEST_MOIMJOIN_CANCEL = "222"; // 대화방 멤버 가입 요청 취소

    public static final String OMODE_MOIM_REQUEST_MOIMJOIN_APPROVE = "226"; // 대화방 멤버 가입 요청 승인
    public static final String OMODE_MOIM_REQUEST_MOIMJOIN_REJECT = "227"; // 대화방 멤버 가입 요청 거부
    
    
    
    // 대화방 설정 정보 관리
    // 대화방 공개 설정시
    public static final String OMODE_MOIM_MOIMINFO = "301"; // 대화방 정보
    public static final String OMODE_MOIM_MEMBERS_INFO = "303"; // 대화방 멤버 정보
    public static final String OMODE_MOIM_MOIMPHOTO = "305"; // 대화방 사진
    
    public static final String OMODE_MOIM_PENDINGLIST = "321"; // 대기중 멤버 정보
    public static final String OMODE_MOIM_PENDINGMEMBLIST = "323"; // 대기중 멤버 목록 (기존 멤버)
    
    public static final String OMODE_MOIM_REJECTLIST = "331"; // 대화방 초대 거부 회원 정보
    
    // 회원 추가 시
    public static final String OMODE_MOIM_REQUESTLIST = "325"; // 대화방 가입요청 회원 조회.

    public static final String OMODE_MOIM_SEARCHINFO = "341"; // 회원 검색 결과 회원 정보

    // 회원 가입 요청
    public static final String OMODE_MOIM_REQACEPTED = "351"; // 회원 가입 요청시 이전 가입 이력

    public static final String OMODE_MOIM_CHANGEINFO = "352"; // 회원 정보 수정

    public static final String OMODE_MOIM_CHANGE_MEMBER = "353";
    // 탈퇴
    public static final String OMODE_MOIM_DROPOUT = "354";
    public static final String OMODE_MOIM_JOINED = "371";
    public static final String OMODE_MOIM_RESETALL = "370";
    public static final String OMODE_MOIM_WITHDRAW = "372";
    
    public static final String OMODE_MOIM_SCHEDULE_ATTEND_INFO = "425"; // 특정 일정에 대한 참석자 정보
    public static final String OMODE_MOIM_SCHEDULE_INFO = "424"; // 특정 일정 정보
    public static final String OMODE_MOIM_SCHEDULE_SET_ATTEND = "421"; // 특정 일정 참석 설정

    public static final String OMODE_MOIM_ADD_SCHEDULE = "411"; // 일정 등록
    public static final String OMODE_MOIM_MOD_SCHEDULE = "414"; // 일정 수정
    public static final String OMODE_MOIM_DEL_SCHEDULE = "417"; // 일정 삭제
    
    public static final String OMODE_MOIM_LINKED_COMPANY_CHANGE_INFO = "381";
    
    public static final String OMODE_MOIM_CHANNEL_NEWNOTI_CNT = "390";
    public static final String OMODE_MOIM_CHANNEL_NOTI_LIST = "391";
    public static final String OMODE_MOIM_CHANNEL_NOTI_INFO = "392";
    
    // 공지 및 FAQ 관련
    public static final String OMODE_NOTI_LIST = "911"; // 공지 사항 이력 
    public static final String OMODE_NOTI_CONTENT = "912"; // 공지 사항 내용
    
    public static final String OMODE_NOTIFAQ_COUNT = "901"; // 전체 및 신규 공지 및 FAQ 수
    public static final String OMODE_FAQ_LIST = "921"; // FAQ 목록
    public static final String OMODE_FAQ_CONTENT = "922"; // FAQ 내용
    public static final String OMODE_POPUP_NOTI = "930"; // 팝업 공지 조회
    
    public static final String OMODE_SHAREWIFI_LIST4ZONE_CNT = "622"; // 지역기반 공유 와이파이 개수 조회
    public static final String OMODE_SHAREWIFI_LIST4ZONE 	 = "623"; // 지역기반 공유 와이파이 요약 목록 조회
    public static final String OMODE_SHAREWIFI_LIST 		= "621"; // 공유 와이파이 요약 목록 조회
    public static final String OMODE_SHAREWIFI_INFO_CNT 	= "631"; // 공유 와이파이 정보 개수
    public static final String OMODE_SHAREWIFI_INFO 	= "632"; // 공유 와이파이 정보
    
    public static final String OMODE_SHAREWIFI_REP_INFO 	= "636"; // 공유 와이파이 신고
    public static final String OMODE_SHAREWIFI_SYM_INFO 	= "638"; // 와이파이 운영자 신청
    
    // 와이파이 북마크
    public static final String OMODE_WIFIBOOKMARD_INFO = "601"; // 와이파이 북마크 
    
    // 배너 정보
    public static final String OMODE_BANNER_CHGVER = "950"; // 배너 버전 변경
    public static final String OMODE_BANNER_ITEM = "951"; // 배너 아이템
    public static final String OMODE_BANNER_DELETE = "952"; // 배너 아이템 삭제
    
    // PPSImage 정보
    public static final String OMODE_PPSIMAGE_GROUP = "965"; // PPS 이미지 그룹
    public static final String OMODE_PPSIMAGE_LIST = "966"; // PPS 이미지 리스트
    
    // 연관 App 정보
    public static final String OMODE_LINKAPP_CHGVER = "960"; // 연관 App 변경
    public static final String OMODE_LINKAPP_ITEM = "961"; // 연관 App 아이템
    public static final String OMODE_LINKAPP_DELETE = "962"; // 연관 App 아이템 삭제    
    
    /**
     * Thumbnail slots are filled in this order by "ZZ" lines, so a record keeps at most five and
     * any further ones are dropped.
     */
    public static final String[] KEY_THUMBIMG = {"THUMB0", "THUMB1", "THUMB2",
		"THUMB3", "THUMB4"};
    
	
	/**
	 * Maps a resKeyInfo index to its key name; an index outside resKeyInfo throws.
	 */
	public static String getKey(int ikey) {
		return resKeyInfo[ikey].key;
	}

	/**
	 * _seedKey is assigned before _parse runs, so it is already set while the lines are decoded.
	 */
	public MoimResponse(String seedKey, String res) {
		_seedKey = seedKey;		
		_parse(res);
	}
	
	public MoimResponse(String res) {
		_parse(res);
	}
	
	public String getValue(int i, int ikey) {
		String key = resKeyInfo[ikey].key;
		return getValue(i, key);
	}
	
	@Override
	protected void _parse(String res) {
		if (res == null || res.length() == 0) {
				return;
		}
		
		String[] lines = res.split("\n");
		// split drops trailing empty strings, so input made only of newlines, e.g. "\n\n", yields
		// zero lines and nothing is parsed.
		if (lines == null || lines.length <= 0) {
			return ;
		}
		
	    // 결과 코드.
		String line = lines[0];
		Map<String, String[]> mapLine = parseUrlQueryString(line);
	    _resCode = getValue(mapLine.get(KEY_RESCODE));
	    // The message arrives hex-encoded and is turned into text with the platform default
	    // charset.
	    _resMsg = new String(ByteUtils.toBytesFromHexString(getValue(mapLine.get(KEY_RESMSG))));
	    _existNP = getValue(mapLine.get(KEY_EXISTNP));
	    // 0 is passed as the default for both numeric header fields.
	    _esu = ToolTip.getIntValue(getValue(mapLine.get(KEY_ESU)), 0);
	    _HPL1 = ToolTip.getLongValue(getValue(mapLine.get(KEY_HPL1)), 0L);
	    
	    String v = null;
 
	    Map pm = null;
	    for (int i=1; i<lines.length; i++) {
	    	// A "ZZ...ZZ" line is a thumbnail for the current record. The two-character markers
	    	// are stripped and the rest goes into the first free THUMB slot. Before any record
	    	// exists there is nothing to attach it to, so it is ignored.
	    	if (lines[i].startsWith("ZZ") && lines[i].endsWith("ZZ")) {
	    		if (pm ==  null) continue;
	    		for (int ti=0; ti < KEY_THUMBIMG.length; ti++) {
	    			if (!pm.containsKey(KEY_THUMBIMG[ti])) {
	    				pm.put(KEY_THUMBIMG[ti], lines[i].substring(2, lines[i].length()-2));
	    				break;
	    			}
	    		}
	    		continue;
	    	}

            // A fresh map is started for every non-thumbnail line, including one that decodeString
            // rejects; such a line adds no record.
            pm = new Hashtable();
    		line = decodeString(lines[i]);
    		if (line == null) {
    			continue;
    		}
    		
		    mapLine = parseUrlQueryString(line);
		    v = getValue(mapLine.get(KEY_OUTPUTMODE));
		    // Stored trimmed, but _parseSELUpgrade receives the untrimmed value.
		    if (v != null) {
		    	pm.put(KEY_OUTPUTMODE, v.trim());
		    }
		    
		    // When _parseSELUpgrade handles the line, the record is added as it filled it, and the
		    // generic key mapping below is skipped.
		    if (_parseSELUpgrade(v, mapLine, pm)) {
		    	_params.add(pm);
		    	continue;
		    }
		    
		    for (int j=0; j < resKeyInfo.length; j++) {
		    	String key = resKeyInfo[j].key;
		    	boolean benc = resKeyInfo[j].bHexEnc;
		    	v = getValue(mapLine.get(key));
		    	if (v != null) {
		    		// Keys flagged bHexEnc in resKeyInfo are hex-decoded; every known value is
		    		// trimmed.
		    		if (benc) {
		    			pm.put(key, new String(ByteUtils.toBytesFromHexString(v.trim())));
		    		} else {
		    			pm.put(key, v.trim());
		    		}	

		    		// 처리한 키는 제거하여 아래에서 다시 처리하지 않는다.
		    		mapLine.remove(key);
		    	}
		    }

		    //Add for Flexable outmode.
	        Iterator<Map.Entry<String, String[]>> it = mapLine.entrySet().iterator();
	        // Keys left here are not in resKeyInfo. They are copied untrimmed, except names
	        // containing "PSX", whose values are hex-decoded.
	        while (it.hasNext()) {
	            Map.Entry pairs = (Map.Entry)it.next();

                if (((String)pairs.getKey()).indexOf("PSX") >= 0) {
                	pm.put(pairs.getKey(), new String(ByteUtils.toBytesFromHexString(
                			getValue((String[])pairs.getValue()))));
                }
                else {
                	pm.put(pairs.getKey(), getValue((String[])pairs.getValue()));
                }
                it.remove();
	        }
	        // Record indexes count only lines that produced a map; thumbnail lines and lines
	        // rejected by decodeString take no index.
	        _params.add(pm);
	    }
	    
	}
	
}

/*
 * Parses a Jiin server reply into a result header and a list of records. The first line is a
 * URL-query-style header with the result code, a hex-encoded message and paging fields. Each later
 * line is decoded and parsed into one record map, which is added to _params. A line wrapped in
 * ZZ...ZZ attaches a thumbnail to the record before it. Callers read record fields through
 * getValue, using either a field name or one of the KEY_ index constants into resKeyInfo.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * 자님 프로토콜 응답처리
 */
public class JiinResponse extends BaseResponse {
	/**
	 * Output mode values that can appear in a record's outputmode field.
	 */
	public static final String OMODE_JIIN_SETMSGID = "0";		// 모든 메세지 읽었음을 설정
	public static final String OMODE_JIIN_NEXTPAGE = "10";		// Set 응답 (나머지 요청)
	public static final String OMODE_JIIN_JOININFO = "11";		// 자님-다른 추가
	public static final String OMODE_JIIN_CHANGENUM = "21";		// 전화번호 변경
	public static final String OMODE_JIIN_JOINED = "12";		// 자님-추가됨
	public static final String OMODE_JIIN_JOINOTHER = "26";		// 다른어플리케이션에서 Join
	public static final String OMODE_JIIN_DELETED = "321";		// 자님-철회됨
	public static final String OMODE_JIIN_REJOIN = "13";		// 자님-다른 추가 (나머지 요청)
	public static final String OMODE_JIIN_JOININFOEXT = "50";	// 추가된 사람 상세 정보
	public static final String OMODE_JIIN_GET_PROFILEPHOTO = "51";// 프로필 사진 정보
	public static final String OMODE_JIIN_GET_PROFILEPHOTOSRC = "60";// 프로필 사진 내려 받기
	public static final String OMODE_JIIN_SET_SECKEY = "14";	// 상대방 보안 키 (싱글 이목)
	public static final String OMODE_JIIN_RET_SECKEY = "61";	// 상대방 보안 키 응답(복수)
	public static final String OMODE_JIIN_FRNDSINFO = "201";	// 이목정보
	public static final String OMODE_JIIN_FRNDSSTAT = "252";	// 이목 상태정보 (온라인)
	public static final String OMODE_JIIN_FRNDSSTATEXT = "253";	// 이목 확장 상태정보 (GPS/IP)
	public static final String OMODE_JIIN_FRNDSMGMT = "250";	// 이목 관리 결과
	public static final String OMODE_JIIN_FRNDSRECV = "251";	// 이목 요청정보
	public static final String OMODE_JIIN_SET_MYPROFILE2OTHERDEV = "58";
	
	public static final String OMODE_JIIN_WITHDRAW = "16";
	public static final String OMODE_JIIN_CHANGENAME = "326";	// 이름 변경요청 보냄
	public static final String OMODE_JIIN_ADDED = "311";	// 자님 추가된거임
	public static final String OMODE_JIIN_DELETE_PROFILE = "59";// 프로필 삭제됨

	public static final String OMODE_JIIN_SET_PROFILENAME = "52";// 프로필 이름설정
	public static final String OMODE_JIIN_SET_PROFILEMSG = "53";// 프로필 메세지설정
	public static final String OMODE_JIIN_SET_PROFILEPHOTO = "54";// 프로필 사진업로드
	public static final String OMODE_JIIN_SET_PROFILEBRITH = "55";// 프로필 생일설정
	
	public final static String KEY_THUMBIMG = "THUMB";
	/**
	 * Maps a KEY_ index to its field name, so each index constant below must equal that field's
	 * position in resKeyInfo; for example, KEY_SNAME 2 gives "sname".
	 */
	public static String getKey(int ikey) {
		return resKeyInfo[ikey].key;
	}
	public static int KEY_UOPK = 0;
	public static int KEY_LASTMSGID = 1;
	public static int KEY_SNAME = 2;
	public static int KEY_SHPHONE = 3;
	public static int KEY_NEWSHPHONE = 4;
	public static int KEY_PREUOPK = 5;
	public static int KEY_SCVALUE = 6;
	public static int KEY_EXISTPHOTO = 7;
	public static int KEY_LINEMSG = 8;
	public static int KEY_FTYPE = 9;
	public static int KEY_BIRTHDAY = 10;
	public static int KEY_SCTYPE = 11;
	
	/**
	 * Known record fields in index order. The boolean marks fields sent as hex, which _parse
	 * decodes to text; sname, scValue and lineMsg are the ones marked.
	 */
	public static BaseKey[] resKeyInfo = {
		new BaseKey("uopk", false),
		new BaseKey("lastMsgId", false),
		new BaseKey("sname", true),
		new BaseKey("shphone", false),
		new BaseKey("newShphone", false),
		new BaseKey("preUopk", false),
		new BaseKey("scValue", true),
		new BaseKey("existPhoto", false),
		new BaseKey("lineMsg", true),
		new BaseKey("fType", false),
		new BaseKey("birthDay", false),
		new BaseKey("scType", false),
	}; 

	public JiinResponse(String res) {
		_parse(res);
	}
	/**
	 * The seed key is stored before parsing, so it is already set while _parse runs.
	 */
	public JiinResponse(String seedKey, String res) {
		_seedKey = seedKey;
		_parse(res);
	}
	public String getValue(int i, int ikey) {
		return getValue(i, resKeyInfo[ikey].key);
	}

	private String _resultSrc = null;
	@Override
	protected void _parse(String res) {
		String line;
		String[] lines;
		_resultSrc = res;
		// 최초 파라미터 분석
		if (res == null || res.length() == 0) {
			return;
		}
		lines = res.split("\n");
		if (lines == null || lines.length <= 0	) {
			return;
		}
		line = lines[0];
		Map<String, String[]> mapLine = parseUrlQueryString(line);
		_resCode = getValue(mapLine.get(KEY_RESCODE));
		// resMsg is hex on the wire, and the error replies built in JiinProtocolHelper encode it
		// the same way.
		_resMsg = new String(ByteUtils.toBytesFromHexString(getValue(mapLine.get(KEY_RESMSG))));
		_existNP = getValue(mapLine.get(KEY_EXISTNP));
		_esu = ToolTip.getIntValue(getValue(mapLine.get(KEY_ESU)), 0);
		_HPL1 = ToolTip.getLongValue(getValue(mapLine.get(KEY_HPL1)), 0L);
		
		Map<String, String> pm = null;
		for (int i=1; i< lines.length; ++i) {
			// A thumbnail line has no key of its own. The text between the ZZ markers is stored
			// under THUMB in the latest record map, and it is dropped if no record line has come
			// before it.
			if (lines[i].startsWith("ZZ") && lines[i].endsWith("ZZ")) {
				if (pm != null) {
					pm.put(KEY_THUMBIMG, lines[i].substring(2, lines[i].length()-2));
				}
			} else {
				// A new map is made for each record line. A line that decodeString returns null
				// for is skipped and adds no record.
				pm = new Hashtable<String, String>();
				String v = decodeString(lines[i]);
				if (v == null) {
					continue;
				}
				mapLine = parseUrlQueryString(v);
				v = getValue(mapLine.get(KEY_OUTPUTMODE));
				if (v != null) {
					pm.put(KEY_OUTPUTMODE, v.trim());
				}
				// When _parseSELUpgrade reports that it handled the line, the generic copying
				// below is skipped, but the map is still added.
				if (_parseSELUpgrade(v, mapLine, pm) == false) {
					// Known keys are trimmed, hex-decoded where marked, and removed from mapLine,
					// so the second pass sees only the remaining keys.
					for (int j = 0; j< resKeyInfo.length; ++j) {
						String key = resKeyInfo[j].key;
						boolean benc = resKeyInfo[j].bHexEnc;
						
						v = getValue(mapLine.get(key));
						if (v != null) {
							if (benc) {
								pm.put(key, new String(ByteUtils.toBytesFromHexString(v.trim())));
							} else {
								pm.put(key, v.trim());
							}
							mapLine.remove(key);
						}
					}
					for (Iterator<Map.Entry<String, String[]>> it = mapLine.entrySet().iterator(); it.hasNext();) {
						Map.Entry<String, String[]> pairs = it.next();
						// Any remaining key that contains PSX is hex-decoded, matching
						// JiinRequest's hex-encoding of PSX keys. All other remaining values are
						// stored untrimmed.
						if (pairs.getKey().indexOf("PSX") >= 0) {
							pm.put(pairs.getKey(), new String(ByteUtils.toBytesFromHexString(getValue(pairs.getValue()))));
						} else {
							pm.put(pairs.getKey(), getValue(pairs.getValue()));
						}
						it.remove(); // avoids a ConcurrentModificationException
					}
				}
				_params.add(pm);
			}
		}
	}
	
	/**
	 * Returns the raw reply text exactly as it was passed in, before parsing.
	 */
	public String toDebugString() {
		return _resultSrc;
	}
}

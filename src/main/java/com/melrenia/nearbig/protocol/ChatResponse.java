/*
 * Parses a newline-separated server reply into header fields plus one key-value map per entry. The
 * constructors run _parse, which reads the result code, message and flags from the first line,
 * then turns each later line into a Hashtable and attaches any ZZ-wrapped thumbnail line to the
 * entry just before it. Callers read entries by position through getValue, where the integer KEY_
 * constants index resKeyInfo to find the wire name. setMsgId4AttachFileRequet appends a locally
 * built entry to the same list, so callers read it like a parsed one.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ChatResponse extends BaseResponse {
	// indexes into resKeyInfo
	public static final int KEY_ROOMNUM = 0;
	public static final int KEY_ROOMNAME = 1;
	public static final int KEY_ROOMTYPE = 2;
	public static final int KEY_TARGETPHONE = 3;
	public static final int KEY_SENDERPHONE = 4;
	public static final int KEY_MESSAGE = 5;
	public static final int KEY_REQDATE = 6;
	public static final int KEY_SNAME = 7;
	public static final int KEY_FILEKIND = 8;
	public static final int KEY_FILEDATE = 9;
	public static final int KEY_FILENUM = 10;
	public static final int KEY_FILENAME = 11;
	public static final int KEY_THUMBNAIL = 12;
	public static final int KEY_MSGID = 13;
	public static final int KEY_READCNT = 14;
	public static final int KEY_MSGCNT = 15;
	public static final int KEY_GPK = 16;
	public static final int KEY_READMSGIDS = 17;
	public static final int KEY_STYPE = 18;
	public static final int KEY_FTYPE = 19;
	public static final int KEY_SGSEQ = 20;
	public static final int KEY_FILEID = 21;
	public static final int KEY_FILEUID = 22;
	public static final int KEY_TARGETPK = 23;
	public static final int KEY_FILESIZE = 24;
	public static final int KEY_UOPK = 25;
	public static final int KEY_RETKIND = 26;
	public static final int KEY_SENDERUOPK = 27;
	public static final int KEY_RETMSG = 28;
	public static final int KEY_GNAME = 29;
	public static final int KEY_TARGETPKS = 30;
	public static final int KEY_UDPK = 31;
	public static final int KEY_SENDERUDPK = 32;

	/**
	 * Header key whose integer value becomes _HPI1; when the header lacks it, _parse passes 3 as
	 * the fallback.
	 */
	public static String KEY_HPI1="HPI1";
	/**
	 * Wire names in the order the KEY_ index constants expect, each flagged with whether the value
	 * arrives hex-encoded; inserting or reordering an element shifts every index after it, so the
	 * constants must be renumbered with it.
	 */
	private static BaseKey[] resKeyInfo = {
		new BaseKey("roomNum", false)			//0
		,new BaseKey("roomName", true)			//1
		,new BaseKey("roomType", false)		//2
		,new BaseKey("targetPhones", false)	//3
		,new BaseKey("senderPhone", false)	//4
		,new BaseKey("message", true)			//5
		,new BaseKey("reqDate", false)		//6
		,new BaseKey("sname", true)			//7
		,new BaseKey("fileKind", false)		//8
		,new BaseKey("fileDate", false)		//9
		,new BaseKey("fileNum", false)		//10
		,new BaseKey("fileName", true)		//11
		,new BaseKey("existThumbnail", false)		//12
		,new BaseKey("msgId", false)		//13
		,new BaseKey("readCnt", false)		//14
		,new BaseKey("msgCnt", false)		//15
		,new BaseKey("gpk", false)		//16
		,new BaseKey("readMsgIds", false)		//17
		,new BaseKey("sType", false)		//18
		,new BaseKey("fType", false)		//19
		,new BaseKey("sg_seq", false)		//20
		,new BaseKey("fileId", false)		//21
		,new BaseKey("fileUid", false)		//22
		,new BaseKey("targetPk", false)		//23
		,new BaseKey("fileSize", false)		//24
		,new BaseKey("uopk", false)		//25
		,new BaseKey("retKind", false)		//26
		,new BaseKey("senderUopk", false)		//27
		,new BaseKey("retMsg", true)		//28
		,new BaseKey("gName", true)		//29
		,new BaseKey("targetPks", false)		//30
		,new BaseKey("udpk", false)		//31
		,new BaseKey("senderUdpk", false)		//32
	};
	/**
	 * Starts at 3 and is overwritten from the header by _parse; a null or empty reply leaves it at
	 * 3.
	 */
	protected int _HPI1 = 3;
	
	/**
	 * Parses at once; a null or empty reply leaves the header fields and the entry list untouched.
	 */
	public ChatResponse(String res) {
		_parse(res);
	}
	/**
	 * Stores the seed key before _parse runs, so anything parsing reads from _seedKey already
	 * holds it.
	 */
	public ChatResponse(String seedkey, String res) {
		_seedKey = seedkey;
		_parse(res);
	}

	public int getHPI1() {
		return _HPI1;
	}
	
	/**
	 * Maps an index constant to its wire name, e.g. getKey(KEY_MSGID) gives msgId; an index
	 * outside 0..32 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getKey(int ikey) {
		return resKeyInfo[ikey].key;
	}
	/**
	 * Reads field ikey of entry i, e.g. getValue(0, KEY_ROOMNUM) looks up roomNum in the first
	 * entry map.
	 */
	public String getValue(int i, int ikey) {
		String key = resKeyInfo[ikey].key;
		return getValue(i, key);
	}

	/**
	 * Map key that holds a thumbnail line's content after the two-character ZZ marker on each side
	 * is stripped.
	 */
	public static final String KEY_THUMBIMG = "THUMB";
	
	@Override
	protected void _parse(String res)
	{
		if (res == null || res.length() == 0) return;
		String[] lines = res.split("\n");
		if (lines != null && lines.length > 0) {
			String line = lines[0];
			Map<String, String[]> mapLine = parseUrlQueryString(line);
			// Result code and flags are taken as sent, while the result message is hex-decoded
			// into text.
			_resCode = getValue(mapLine.get(KEY_RESCODE));
			_resMsg = new String(ByteUtils.toBytesFromHexString(getValue(mapLine.get(KEY_RESMSG))));
			_existNP = getValue(mapLine.get(KEY_EXISTNP));
			// 0, 3 and 0 are passed as the fallback values for ESU, HPI1 and HPL1.
			_esu = ToolTip.getIntValue(getValue(mapLine.get(KEY_ESU)), 0);
			_HPI1 = ToolTip.getIntValue(getValue(mapLine.get(KEY_HPI1)), 3);// 세션 후 미인증. ;
			_HPL1 = ToolTip.getLongValue(getValue(mapLine.get(KEY_HPL1)), 0);
			
			Map pm = null;
			boolean bNoNeedCheckDec;
			for (int i = 1; i < lines.length; i++) {
				// thumbnail lines are wrapped in "ZZ" and belong to the preceding entry
				if (lines[i].startsWith("ZZ") && lines[i].endsWith("ZZ")) {
					// A thumbnail line with no preceding entry is dropped; for example ZZabcZZ
					// after an entry puts abc under THUMB in that entry's map.
					if (pm != null) {
						String thumbimg = lines[i].substring(2, lines[i].length() - 2);
						pm.put(KEY_THUMBIMG, thumbimg);
					}
					continue;
				}
				// Each non-thumbnail line starts a new map before decoding, even when decoding
				// then fails and the line is skipped.
				pm = new Hashtable();
				String v = decodeString(lines[i]);
				if(v==null){
					continue;
				}
				mapLine = parseUrlQueryString(v);
				// The trimmed output mode is kept so consumers can tell entry kinds apart by the
				// OMODE_ values.
				String outmode = getValue(mapLine.get(KEY_OUTPUTMODE));
				if(outmode!=null){
					pm.put(KEY_OUTPUTMODE, outmode.trim());
				}
				
				// For these four modes, message and fileName are stored as they arrive instead of
				// being hex-decoded.
				if (  OMODE_CHAT_MSG4SFILE.equals(outmode)//btsend.activity
					|| OMODE_CHAT_MSG4CLOUD.equals(outmode)//btsend.activity
					|| OMODE_CHAT_READMSG4TIMER.equals(outmode) //read.activity (남김)
					|| OMODE_CHAT_COLLECTMSG.equals(outmode) //메세지삭제(read.activity)
					){//서버로부터의 수신 아님
					bNoNeedCheckDec = true;
				} else {
					bNoNeedCheckDec = false;
				}
				
				// When _parseSELUpgrade does not take the line, each known key found is copied
				// into the map and removed from mapLine, so the loop that follows sees only
				// unknown keys.
				if (!_parseSELUpgrade(v, mapLine, pm)) {
					// A PI5 value of exactly 1 also turns off hex decoding of message and fileName
					// for this entry.
					String pi2 = getValue(mapLine.get("PI5"));
					for (int j = 0; j < resKeyInfo.length; j++) {
						boolean benc;
						String key = resKeyInfo[j].key;
						if (("fileName".equals(key)
								|| ("message".equals(key)))
								&& (bNoNeedCheckDec
										|| (pi2 != null && "1".equals(pi2)))
							) {
							benc = false;
						}
						else {
							benc = resKeyInfo[j].bHexEnc;
						}
						v = getValue(mapLine.get(key));
						if(v!=null) {
							if (benc) {
								pm.put(key, new String(ByteUtils.toBytesFromHexString(v.trim())));
							} else {
								pm.put(key, v.trim());
							}
							mapLine.remove(key);
						}
					}
					
					Iterator it2 = mapLine.entrySet().iterator();
					while (it2.hasNext()) {
						Map.Entry pairs = (Map.Entry)it2.next();
						String key = (String)pairs.getKey();
						// A leftover key containing PSX anywhere is hex-decoded, matching
						// ChatRequest's hex-encoding of names that start with PSX; other leftovers
						// are copied as sent.
						if (key.indexOf("PSX") >= 0) {// 비암호화
							pm.put(pairs.getKey(), new String(ByteUtils.toBytesFromHexString(getValue((String[])pairs.getValue()))));
						} else {
							pm.put(pairs.getKey(), getValue((String[])pairs.getValue()));
						}
						it2.remove();
					}
				}
				// Entries are appended in line order, but thumbnail lines and lines that failed to
				// decode add no entry, so entry indexes can fall behind line positions.
				_params.add(pm);
			}// end for  
		}
	}

	/**
	 * Output-mode values compared with the outputMode stored in each entry map.
	 */
	public final static String OMODE_CHAT_NEWMESSAGE		= "0";
	public final static String OMODE_CHAT_MAKEROOM			= "1";
	public final static String OMODE_CHAT_EXITUSER			= "2";
	public final static String OMODE_CHAT_ADDUSER			= "3";
	public final static String OMODE_CHAT_MESSAGENO			= "4";
	public final static String OMODE_CHAT_ROOMINFO			= "6";
	public final static String OMODE_CHAT_SECUREKEY			= "8";
	public final static String OMODE_CHAT_REQSECUREKEY		= "9";
	public final static String OMODE_CHAT_ATTACHFILE		= "11";
	public final static String OMODE_CHAT_VCARD				= "12";
	public final static String OMODE_CHAT_VCAL				= "13";
	public final static String OMODE_CHAT_MSG4SFILE			= "14";
	public final static String OMODE_CHAT_MSG4CLOUD			= "15";
	public final static String OMODE_CHAT_SETTIMER			= "61";
	public final static String OMODE_CHAT_COLLECTMSG		= "60";
	public final static String OMODE_CHAT_READMSG4TIMER		= "22";
	public final static String OMODE_CHAT_READCNTINFO		= "21";
	public final static String OMODE_CHAT_NEWMSGINFO		= "20";
	
	//중계서버
	public final static String OMODE_SFILE_ADDSGROUP		= "101";
	public final static String OMODE_SFILE_CHANGE_TARGETS	="112";
	public final static String	OMODE_SFILE_GETSGROUPLIST	="141";	// 목록	
	
	public final static String OMODE_SFILE_GETLISTNEW		="146";
	
	public final static String OMODE_SFILE_NEARSEARCH		="148";
	
	public final static String OMODE_SFILE_RECVREQ_ACCEPT	="156";
	public final static String OMODE_SFILE_RECVREQ_DONE	="159";
	public final static String OMODE_SFILE_RECVREQ_CANCEL	= "158";
	
	public final static String OMODE_SFILE_LINKER			="160";	// 클라이언트 역할(Server-Server상에서)
	public final static String OMODE_SFILE_SUBSCRIBE		="162";
	public final static String OMODE_SFILE_REQP2PLOGIN		="171";
	
	public final static String OMODE_SFILE_NO_RELATE_USER  = "170";//프락시 서버에 통지
	
	public final static String OMODE_SFILE_RELAYLOGIN			="181";
	public final static String OMODE_SFILE_REQUEST_RSLT			="151";
	public final static String OMODE_SFILE_RECVREQ			="153";	// 파일요청받음;
	public final static String OMODE_SFILE_RECVREQ_DENY		="154";		// 요청 거부;
	
	public final static String OMODE_SFILE_ADDED				="121";
	public final static String OMODE_SFILE_SGROUP_CHGBNO		="114";	// 주인 변경됨;
	public final static String OMODE_SFILE_SGROUP_DELETED		="113";	// 주인삭제됨;
	
	/**
	 * Appends a locally built entry in MESSAGENO mode that carries a room's message id, readable
	 * through the same getValue calls as parsed entries; the file number goes in only when
	 * positive, the file name only when non-null, and kind always, so fileNo 0 leaves fileNum
	 * absent.
	 */
	public void setMsgId4AttachFileRequet(String roomNum, long msgid, long fileNo, String fileName, int kind)
	{
		Map pm = new Hashtable();
		pm.put(KEY_OUTPUTMODE, OMODE_CHAT_MESSAGENO);
		pm.put(getKey(KEY_ROOMNUM), roomNum);
		pm.put(getKey(KEY_MSGID), String.valueOf(msgid));
		if (fileNo > 0) {
			pm.put(getKey(KEY_FILENUM), String.valueOf(fileNo));
		}
		if (fileName != null) {
			pm.put(getKey(KEY_FILENAME), fileName);
		}
		pm.put(getKey(KEY_FILEKIND), String.valueOf(kind));
		_params.add(pm);
	}
}

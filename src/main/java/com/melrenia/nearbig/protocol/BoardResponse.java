/*
 * Parses a board server's newline-separated text response into header status fields and a list of
 * per-entry maps. The first line is a URL query string that carries the result code, a hex-encoded
 * message, the existNP flag and the esu and HPL1 numbers. Each later line is decoded, parsed into
 * a Hashtable and appended to the inherited _params list. Lines wrapped in "ZZ" markers instead
 * add thumbnail values to the most recent entry map. Callers then read entry fields through
 * getValue, by row index and either a key name or a resKeyInfo index.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class BoardResponse extends BaseResponse implements BoardParams {
    /**
     * Twenty thumbnail keys, TB0 to TB19, are filled in order for each entry, so a twenty-first ZZ
     * line for the same entry finds no free key and is dropped.
     */
    public static final String[] KEY_THUMB;
    public static final String OMODE_ADDRESULT = "111";
    public static final String OMODE_ALBUM_ADD = "301";
    public static final String OMODE_ALBUM_GETLIST_IMAGE = "366";
    public static final String OMODE_ALBUM_LIST = "361";
    public static final String OMODE_BOOKMARK_BNOS = "419";
    public static final String OMODE_GETINFO_IMAGEGEO = "125";
    public static final String OMODE_GETLIST = "101";
    public static final String OMODE_GETLISTLM = "103";
    public static final String OMODE_GETLISTLM_CG = "104";
    public static final String OMODE_GETLISTLM_NC = "105";
    public static final String OMODE_GETLISTLM_NC4NETERR = "1105";
    public static final String OMODE_GETLISTLM_RM = "106";
    public static final String OMODE_GETLIST_IMAGE = "121";
    public static final String OMODE_GETLIST_IMAGEMONTH = "123";
    public static final String OMODE_GETREPLYLIST_EXT = "203";
    public static final String OMODE_GETREPLYLIST_EXT_CG = "204";
    public static final String OMODE_GETREPLYLIST_EXT_NC = "205";
    public static final String OMODE_GETREPLYLIST_EXT_RM = "206";
    public static final String OMODE_GETSYMPHAYLIST = "170";
    public static final String OMODE_GET_EXTINFO = "102";
    public static final String OMODE_REPLYCNTINFO = "161";
    public static final String OMODE_REPLY_ADDRESULT_EXT = "211";
    public static final String OMODE_SENDFILENO = "11";

    static {
        String[] strArr = new String[20];
        strArr[0] = "TB0";
        strArr[1] = "TB1";
        strArr[2] = "TB2";
        strArr[3] = "TB3";
        strArr[4] = "TB4";
        strArr[5] = "TB5";
        strArr[6] = "TB6";
        strArr[7] = "TB7";
        strArr[8] = "TB8";
        strArr[9] = "TB9";
        strArr[10] = "TB10";
        strArr[11] = "TB11";
        strArr[12] = "TB12";
        strArr[13] = "TB13";
        strArr[14] = "TB14";
        strArr[15] = "TB15";
        strArr[16] = "TB16";
        strArr[17] = "TB17";
        strArr[18] = "TB18";
        strArr[19] = "TB19";
        KEY_THUMB = strArr;
    }

    /**
     * Maps a resKeyInfo index to its key name; an index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getKey(int ikey) {
        return resKeyInfo[ikey].key;
    }

    /**
     * The seed key is stored before _parse runs, so it is already set during parsing.
     */
    public BoardResponse(String seedKey, String res) {
        this._seedKey = seedKey;
        _parse(res);
    }

    public BoardResponse(String res) {
        _parse(res);
    }

    /**
     * Translates the index into a key name and delegates to the inherited getValue(int, String).
     */
    public String getValue(int i, int ikey) {
        String key = resKeyInfo[ikey].key;
        return getValue(i, key);
    }

    protected void _parse(String res) {
        // A null or empty response leaves every header field at its default and adds no entries.
        if (res != null && res.length() != 0) {
            String[] lines = res.split("\n");
            if (lines != null && lines.length > 0) {
                Map<String, String[]> params = parseUrlQueryString(lines[0]);
                this._resCode = getValue(params.get(KEY_RESCODE));
                // The hex bytes are turned into text with the platform default charset.
                this._resMsg = new String(ByteUtils.toBytesFromHexString(getValue(params.get(KEY_RESMSG))));
                this._existNP = getValue(params.get(KEY_EXISTNP));
                // Zero is passed as the fallback for esu, and likewise for HPL1 below.
                this._esu = ToolTip.getIntValue(getValue(params.get(KEY_ESU)), 0);
                this._HPL1 = ToolTip.getLongValue(getValue(params.get(KEY_HPL1)), 0);
                // Holds the most recent entry map and stays null until the first non-ZZ line, so
                // ZZ lines before any entry are ignored.
                Map dic = null;
                int i = 1;
                while (i < lines.length) {
                    // Lines wrapped in "ZZ" hold thumbnail data for the preceding entry
                    if (lines[i].startsWith("ZZ") && lines[i].endsWith("ZZ")) {
                        if (dic != null) {
                            int t = 0;
                            while (t < KEY_THUMB.length) {
                                if (!dic.containsKey(KEY_THUMB[t])) {
                                    // Strips the two-character markers, so "ZZabcZZ" stores "abc"
                                    // under the first TB key the entry lacks.
                                    dic.put(KEY_THUMB[t], lines[i].substring(2, lines[i].length() - 2));
                                    break;
                                }
                                t++;
                            }
                        }
                    } else {
                        // A fresh map is made even when decodeString returns null; that map is
                        // never added to _params, yet any ZZ lines that follow still go into it.
                        dic = new Hashtable();
                        String line = decodeString(lines[i]);
                        if (line != null) {
                            params = parseUrlQueryString(line);
                            String omode = getValue(params.get(KEY_OUTPUTMODE));
                            if (omode != null) {
                                dic.put(KEY_OUTPUTMODE, omode.trim());
                            }
                            // When _parseSELUpgrade returns true, the generic copying below is
                            // skipped for this line.
                            if (!_parseSELUpgrade(omode, params, dic)) {
                                // Known keys are copied first, trimmed and hex-decoded when
                                // bHexEnc is set, and each is removed from params so the loop
                                // below does not copy it a second time.
                                for (int ikey = 0; ikey < resKeyInfo.length; ikey++) {
                                    String key = resKeyInfo[ikey].key;
                                    boolean bIsHexEnc = resKeyInfo[ikey].bHexEnc;
                                    String temp = getValue(params.get(key));
                                    if (temp != null) {
                                        if (bIsHexEnc) {
                                            dic.put(key, new String(ByteUtils.toBytesFromHexString(temp.trim())));
                                        } else {
                                            dic.put(key, temp.trim());
                                        }
                                        params.remove(key);
                                    }
                                }
                                // Remaining keys are copied as-is; keys containing "PSX" are hex-encoded
                                Iterator<Map.Entry<String, String[]>> iterator = params.entrySet().iterator();
                                while (iterator.hasNext()) {
                                    Map.Entry<String, String[]> pairs = iterator.next();
                                    // Leftover values are not trimmed, unlike known keys; those
                                    // whose key contains "PSX" are hex-decoded.
                                    if (pairs.getKey().indexOf("PSX") >= 0) {
                                        dic.put(pairs.getKey(), new String(ByteUtils.toBytesFromHexString(getValue(pairs.getValue()))));
                                    } else {
                                        dic.put(pairs.getKey(), getValue(pairs.getValue()));
                                    }
                                    // Removing each pair leaves params empty once the loop ends.
                                    iterator.remove();
                                }
                            }
                            // The header's next-page flag is copied into every entry map, so each
                            // row carries it.
                            if (this._existNP != null) {
                                dic.put(KEY_EXISTNP, this._existNP);
                            }
                            this._params.add(dic);
                        }
                    }
                    i++;
                }
            }
        }
    }
}

/*
 * Turns a request's name/value pairs into an encrypted form for two transports. getEncParams4Http
 * and getEncParams4Tcp both walk the inherited nameValuePairs list and let the HKEY_VERSION and
 * HKEY_LANGCODE pairs through in plain form. They join every other pair as key=value text
 * separated by &, hex-encode the values of a fixed set of keys, and AES-encrypt the joined text
 * with the caller's seed key. The result goes under HKEY_HTTPPARAM, as a list of pairs for HTTP
 * and as a single query-style byte string for TCP. getKey turns a MoimParams code into its
 * parameter name for those key checks.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MoimRequest extends BaseRequest implements MoimParams {


    /**
     * Request-mode codes are grouped loosely by hundreds but not listed in numeric order, so 105
     * appears after 305. Every IMODE_ and INMODE_ value in this class is distinct, so a new code
     * needs a number not already used.
     */
    public static final int IMODE_MOIM_LOGIN = 0;
    public static final int IMODE_MOIM_REQ_CERTNUM = 1;
    public static final int IMODE_MOIM_REG_USER = 2;
    public static final int IMODE_MOIM_CHANGEACCOUNT = 3;
    public static final int IMODE_MOIM_MULTIDEIVCE = 4;
    public static final int IMODE_MOIM_CHECK_CERTNUM = 5;
    public static final int IMODE_MOIM_SEARCH_ACCOUNT = 6;
    public static final int IMODE_MOIM_DELETE_ACCOUNT = 7;
    public static final int IMODE_MOIM_REQ_MAILPASSWD = 8;
    public static final int IMODE_MOIM_CHANGEMAIL = 11;
    public static final int IMODE_MOIM_CHANGEPHONE = 12;
    public static final int IMODE_MOIM_REQ_SETPUSHTOKEN = 13;
    public static final int IMODE_MOIM_CHANGEPASSWD = 14;
    public static final int IMODE_MOIM_SETPROFILE = 15;
    public static final int IMODE_MOIM_GETPROFILE = 16;
    public static final int IMODE_MOIM_CHANGELANG = 17; // 언어변경요청
    public static final int IMODE_MOIM_REG_SECKEY = 18;
    public static final int IMODE_MOIM_SETFOLLOW = 25;
    public static final int IMODE_MOIM_GETFOLLOWS = 26;

    public static final int IMODE_MOIM_SET_PENDINGMOIM = 201;   // 비공개밴드생성
    public static final int IMODE_MOIM_WITHDRAW_MOIM = 202;     // 당사자탈퇴
    public static final int IMODE_MOIM_WITHDRAW_ALL = 203;      // 제3자탈퇴
    public static final int IMODE_MOIM_MOIM_DELETE = 204;      // 밴드삭제

    public static final int IMODE_MOIM_SEND_JOIN_REQUESTCANCEL = 221;  // 가입요청취소
    public static final int IMODE_MOIM_SNS_JOIN = 222;  // SNS 가입
    
public static final int IMODE_MOIM_APPROVEREJECT_JOIN_REQUEST = 226;        // 가입요청 승인/거부
    
    public static final int IMODE_MOIM_GET_MYLIST = 301;
    public static final int IMODE_MOIM_GET_LISTNMEMBERS = 302;
    public static final int IMODE_MOIM_GET_MEMBERS = 303;
    public static final int IMODE_MOIM_GET_MOIMINFO = 304;
    public static final int IMODE_MOIM_GET_MOIMPHOTO = 305;

    public static final int IMODE_MOIM_CHANGEINFO = 105;        // 기본정보 수정
    public static final int IMODE_MOIM_CHANGE_OWNER = 103;
    public static final int IMODE_MOIM_SET_STATE = 102;
    public static final int IMODE_MOIM_NEW_MOIM = 101;
    public static final int IMODE_MOIM_REQOWNER = 106;
    

    public static final int IMODE_MOIM_GET_PENDINGLIST = 321;
    public static final int IMODE_MOIM_GET_PENDINGMEMBLIST = 323;
    public static final int IMODE_MOIM_GET_REQUESTLIST = 325;
    public static final int IMODE_MOIM_GET_REQUESTLIST_CHANNEL_PLUS = 327;
  
    public static final int IMODE_MOIM_GET_REJECTLIST = 331;
    public static final int IMODE_MOIM_GET_SEARCHMOIM = 341;

    public static final int IMODE_MOIM_GET_NOTILIST = 53;

    public static final int IMODE_NOTIFAQ_COUNT = 901;

    public static final int IMODE_NOTI_LIST = 911;

    public static final int IMODE_NOTI_CONTENT = 912;

    public static final int IMODE_FAQ_LIST = 921; 

    public static final int IMODE_FAQ_CONTENT = 922;

    public static final int IMODE_MOIM_GET_CHANNEL_NOTI_LIST = 391;

    public static final int IMODE_MOIM_GET_CHANNEL_NOTI_INFO = 392;

    public static final int IMODE_REPORT_SPAM = 930;

    public static final int IMODE_ASK_SERVICE = 931;

    public static final int IMODE_BANNER_LIST = 951;

    public static final int IMODE_LINKAPP_LIST = 961;

 public static final int IMODE_PPSIMAGE_LIST = 965; 

    public static final int IMODE_PPSIMAGE_RANDOM = 966;

    public static final int IMODE_MOIM_CHECKVERSION = 51;

    /*
     *  일정용
     */ 
    public static final int IMODE_MOIM_ADD_SCHEDULE = 411;
    public static final int IMODE_MOIM_MOD_SCHEDULE = 414;
    public static final int IMODE_MOIM_DEL_SCHEDULE = 417;
    public static final int IMODE_MOIM_GET_SCHEDULES = 424;

    public static final int IMODE_MOIM_SCHEDULE_SET_ATTEND = 421;

    /*
     *  멤버 초대
     */ 

    public static final int IMODE_MOIM_ADD_MEMBER = 121;
    public static final int IMODE_MOIM_WITHDRAW_MEMBER = 122;
    public static final int IMODE_MOIM_ADD_MEMBER_RE = 1121;

    public static final int IMODE_MOIM_REQ_SECKEY = 111; 
    public static final int IMODE_MOIM_RES_SECKEY = 113; 
    
    public static final int  INMODE_WIFIBOOKMARK_MANAGE = 601;
    public static final int  INMODE_WIFIBOOKMARK_GET_LIST = 602;
    public static final int  INMODE_WIFIBOOKMARK_GET_DETAIL4MAC = 603;

    public static final int  INMODE_SHAREWIFI_GET_LIST = 621;
    public static final int  INMODE_SHAREWIFI_GET_LIST4ZONE = 622;
    public static final int  INMODE_SHAREWIFI_GET_DETAIL = 631;
    public static final int  INMODE_SHAREWIFIINFO_GET_LIST4MAC = 633;
    
    public static final int  INMODE_SHAREWIFI_REP_ADD = 641;
    public static final int  INMODE_SHAREWIFI_REP_MOD = 642;
    public static final int  INMODE_SHAREWIFI_REP_DEL = 643;
    
    public static final int  INMODE_SHAREWIFI_SYM_ADD = 651;
    public static final int  INMODE_SHAREWIFI_SYM_DEL = 653;
    
    public static final int  INMODE_SHAREWIFI_REP_GET_LIST = 636;
    public static final int  INMODE_SHAREWIFI_SYM_GET_LIST = 638;

public static final int  INMODE_SHAREWIFIINFO_GET_LIST = 632;    
    

    /**
     * These are String codes rather than ints because parameter values travel as text in the
     * name/value pairs.
     */
    public static final String MOIM_SETSTATE_ACTIVATE = "1";              // 밴드활성화
    public static final String MOIM_SETSTATE_DELETE = "2";              // 밴드삭제
    public static final String CERMODE_NEW = "0";
    public static final String CERMODE_EXISTING = "1";
    public static final String CERMODE_UPDATE = "2";

  
    
    
/**
 * Indexes resKeyInfo directly, so getKey(KEY_PWD) reads index 17 and returns "pwd". A code outside
 * 0..72 throws ArrayIndexOutOfBoundsException rather than returning null.
 */
public static String getKey(int ikey){
    return resKeyInfo[ikey].key;
}


   
    /**
     * The version and language pairs are copied into the result in their original order. All other
     * pairs are folded into one encrypted value, so version=V, uopk=5, pwd=ab becomes [version=V,
     * HKEY_HTTPPARAM=encryption of "uopk=5&pwd=6162"].
     */
    @Override
    public ArrayList<NameValuePair> getEncParams4Http(String seedKey) {
        StringBuilder sb = new StringBuilder();
        ArrayList<NameValuePair> _newEncParam = new ArrayList<NameValuePair>();
        // bFirst suppresses the & before the first joined pair. Pass-through pairs skip the loop
        // body before this check, so they never leave a leading or doubled separator.
        boolean bFirst = true;

        for ( Iterator<NameValuePair> itr = nameValuePairs.iterator();itr.hasNext(); ) {
            NameValuePair element = itr.next();
            if ( element.getName().equals(HKEY_VERSION) || element.getName().equals(HKEY_LANGCODE) ) {
                _newEncParam.add(element);
                continue;
            }
            if ( bFirst ) bFirst = false;
            else
                sb.append("&");

            String value = element.getValue();
            String key = element.getName();

            // A null value is sent as an empty value (key=), not dropped, so the key still appears
            // in the encrypted text.
            if ( value == null ) value = "";

            // These values are sent hex-encoded inside the encrypted payload
            if ( key.equals(KEY_LOPWD)
                || key.equals(getKey(MoimParams.KEY_PUSHTOKEN))
                || key.equals(getKey(MoimParams.KEY_PWD))
                || key.equals(getKey(MoimParams.KEY_CURPWD))
                || key.equals(getKey(MoimParams.KEY_NEWPWD))
                || key.equals(getKey(MoimParams.KEY_TITLE))
                || key.equals(getKey(MoimParams.KEY_MEMO))
                || key.equals(getKey(MoimParams.KEY_UEMAIL)) ) value = ByteUtils.toHexString(value.getBytes());

            // Hex encoding uses getBytes() in the platform default charset, so "ab" becomes 6162.
            // The hex form holds only hex digits, so those values cannot add & or = to the joined
            // string; other values are appended exactly as given.
            sb.append(key).append("=").append(value);
        }

        String encParams = "";
        // Any failure in key setup or encryption is rethrown unchecked as IllegalStateException
        // with the cause attached, so the caller never receives a partial list.
        try {
            AESCryptS aes = new AESCryptS(seedKey);
            // getEncParams4Tcp passes the same transformation string and argument 1, so both
            // transports encrypt the joined text with identical settings.
            aes.init("AES/ECB/PKCS5Padding", 1);
            encParams = aes.encodeString(sb.toString());
        }catch(Exception e) {
            throw new IllegalStateException(e);
        }

        // The pair is added after the loop, so the encrypted pair is always the last element of
        // the returned list.
        _newEncParam.add(new BasicNameValuePair(HKEY_HTTPPARAM,encParams));
        
    
        return _newEncParam;
    }
    
    /**
     * With version=V, language=L and uopk=5 in that order, the payload is the bytes of
     * HKEY_VERSION=V&HKEY_LANGCODE=L&HKEY_HTTPPARAM= followed by the encryption of "uopk=5", where
     * each HKEY_ name is replaced by its string value.
     */
    public byte[] getEncParams4Tcp(String seedKey) {
        StringBuilder params = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        // Separate first-flags are needed because the plain prefix and the text to encrypt are
        // built in different builders, and each builder places its own separators.
        boolean bFirstVL = true;
        boolean bFirst = true;

        for ( Iterator<NameValuePair> itr = nameValuePairs.iterator();itr.hasNext(); ) {
            NameValuePair element = itr.next();
            if ( element.getName().equals(HKEY_VERSION) || element.getName().equals(HKEY_LANGCODE) ) {
                if ( bFirstVL ) bFirstVL = false;
                else
                    params.append("&");

                params.append(element.getName() + "=" + element.getValue());
                continue;
            }
            if ( bFirst ) bFirst = false;
            else
                sb.append("&");

            String value = element.getValue();
            if ( value == null) value = "";
            String key = element.getName();

            // This hex-encoded set matches the HTTP variant except that it also matches the
            // literal name "contents" and does not check KEY_LOPWD.
            if ( key.equals(getKey(MoimParams.KEY_PUSHTOKEN))
                || key.equals(getKey(MoimParams.KEY_PWD))
                || key.equals(getKey(MoimParams.KEY_CURPWD))
                || key.equals(getKey(MoimParams.KEY_NEWPWD))
                || key.equals(getKey(MoimParams.KEY_TITLE))
                || key.equals(getKey(MoimParams.KEY_MEMO))
                || key.equals(getKey(MoimParams.KEY_UEMAIL))
                || key.equals("contents")) value = ByteUtils.toHexString(value.getBytes());

            sb.append(element.getName()).append("=").append(value);
        }

        String encParams = "";
        try {
            AESCryptS aes = new AESCryptS(seedKey);
            aes.init("AES/ECB/PKCS5Padding", 1);
            encParams = aes.encodeString(sb.toString());
        }catch(Exception e) {
            throw new IllegalStateException(e);
        }

        params.append("&"+ HKEY_HTTPPARAM +"=" + encParams);
        // The string is converted with getBytes() in the platform default charset. The encrypted
        // part is whatever text encodeString returned.
        return params.toString().getBytes();
    }
}

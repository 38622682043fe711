/*
 * Holds one PRS record as an array of fields split on semicolons, with the PD_ constants giving
 * each field's index, and tracks when it was last set and when it was last hidden. setPRSData
 * fills the array and stamps the refresh time; objectAt, getUDPK and getPunchID read fields back,
 * with the UDPK and punch ID read as hexadecimal, and toPRSFormat joins them again. The static
 * helpers turn an InetAddress into 'A' or 'B' prefixed address text and back, and build the field
 * subset sent for a punch ID from an earlier record and a PRSRule.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;

import java.net.Inet6Address;
import java.net.InetAddress;

public class PRSData {
	
	public static final String CMD_REQ = "~";
	
	// PRS Data 항목 정의.
	public static final int PD_UDPK = 0; // FID 이자 UDPK. 
	public static final int PD_AVAILABLE_SEND = 1;
	public static final int PD_FILESEND_STATE = 2;
	public static final int PD_PUNCHCON_STATE = 3;
	public static final int PD_NET_VENDER = 4; 
	public static final int PD_NET_MODE = 5;
	public static final int PD_RESTRICT_TYPE = 6;
	public static final int PD_LOCAL_ADDR = 7;
	public static final int PD_LOCAL_NETMASK = 8;
	public static final int PD_PUBLIC_ADDR = 9;
	public static final int PD_PRIORITY = 10;
	public static final int PD_NET_SET_SFTYPE= 11;
	public static final int PD_WIFI_BSSID= 12;
	public static final int PD_NET_STATUS= 14;

	public static final int PD_PUNCHID = 13;
	
	/**
	 * Count of field indexes 0 through 14; PD_PUNCHID (13) sits before PD_NET_STATUS (14) even
	 * though it is declared after it.
	 */
	public static final int PD_LENGTH = 15;
	
	public static final String SEP_TOK = ";";
	public static final String SEP_TOK_FPIDS = ",";
	public static final String SEP_CMD_END = "\r\n";

	
	/**
	 * Null until setPRSData runs; until then length, objectAt and toPRSFormat report 0, null and
	 * an empty string.
	 */
	protected String[] _arrayPRSData = null;
	protected long _refreshTime = 0;
	protected long _offTime = 0;
	
	protected boolean _showOn = false;
	protected boolean _ispunchreq = false;
	
	protected PRSRule.FileOwnerAccessable _checkedPRS = null; 
	
	public PRSData() {
	}
	
	
	/**
	 * Input of null or a single character leaves the record empty and also skips setting _showOn,
	 * so such an object stays off even when bOn is true.
	 */
	public PRSData(String prsdata, boolean bOn, boolean fromPunch) {
		if (prsdata == null || prsdata.length() <= 1) {
			return;
		}
		
		setPRSData(prsdata.trim(), fromPunch);
		
		_showOn = bOn;		
	}
	
	public PRSRule.FileOwnerAccessable getCheckedPRS() {
		return _checkedPRS;
	}

	public void setCheckedPRS(PRSRule.FileOwnerAccessable cprs) {
		_checkedPRS = cprs;
	}

	
	public void setPRSData(String prsdata, boolean fromPunch) {
		_arrayPRSData = prsdata.split(SEP_TOK);
		
		// 펀치아이디 로부터 수신된 응답 데이터는 UDPK 의 16진수값이 그대로 전송 되기 때문에 변환해야 한다.
		if (fromPunch) {
			// After this rewrite field 0 is upper-case hex, which getUDPK reads as base 16; a
			// record built without fromPunch must already hold hex there.
			long udpk = ToolTip.getLongValue(_arrayPRSData[0]);
			// UDPK 를 16진수 처리 한다.
			_arrayPRSData[0] = Long.toHexString(udpk).toUpperCase();
		}
		
		_refreshTime = System.currentTimeMillis();
		
	}
	
	public boolean isPunchReq() {
		return _ispunchreq;
	}
	
	public void setPunchReq(boolean bSet) {
		_ispunchreq = bSet;
	}
	
	public boolean isShowOn() {
		return _showOn;
	}
	
	public void setShowOnOff(boolean bOn) {
		_showOn = bOn;
		
		// Only a switch to off stamps _offTime; switching on keeps the old value, so
		// getShowOffTime reports when the record was last hidden.
		if (bOn == false) {
			_offTime = System.currentTimeMillis();
		}
	}
	
	public long getRefreshTime() {
		return _refreshTime;
	}
	
	public long getShowOffTime() {
		return _offTime;
	}
	
	public int length() {
		return _arrayPRSData !=  null ? _arrayPRSData.length : 0;
	}
	
	/**
	 * Returns null for an index at or past the end, so a short record, such as one without the
	 * trailing PD_PUNCHID or PD_NET_STATUS fields, reads those fields as missing instead of
	 * failing.
	 */
	public String objectAt(int i) {
		return _arrayPRSData != null && i < _arrayPRSData.length ? _arrayPRSData[i] : null;
	}
	
	public long getUDPK() {
		String udpk = objectAt(0);
		// An empty record gives 0 without calling ToolTip; otherwise the field is read as
		// hexadecimal, matching the form setPRSData stores.
		return udpk != null ? ToolTip.getLongValue(udpk, 16, 0) : 0;
	}

	public long getPunchID() {
		return ToolTip.getLongValue(objectAt(PD_PUNCHID), 16, 0);
	}

	/**
	 * PRS 포멧으로 변환한다. 
	 * @return
	 */
	public String toPRSFormat() {
		StringBuilder sb = new StringBuilder();
		if (_arrayPRSData != null) {
			for (int i=0; i < _arrayPRSData.length; i++) {
				// The separator goes only between fields, so splitting the output on SEP_TOK gives
				// back the same fields, apart from trailing empty ones that String.split drops.
				if (i > 0) sb.append(SEP_TOK);
				sb.append(_arrayPRSData[i]);
			}
		}
		return sb.toString();
	}
	
	public void debugPrint() {
		System.out.println("UDPK:" + objectAt(PD_UDPK));
		System.out.println("PD_AVAILABLE_SEND:" + objectAt(PD_AVAILABLE_SEND));
		System.out.println("PD_FILESEND_STATE:" + objectAt(PD_FILESEND_STATE));
		System.out.println("PD_PUNCHCON_STATE:" + objectAt(PD_PUNCHCON_STATE));
		System.out.println("PD_NET_VENDER:" + objectAt(PD_NET_VENDER));
		System.out.println("PD_NET_MODE:" + objectAt(PD_NET_MODE));
		System.out.println("PD_LOCAL_ADDR:" + objectAt(PD_LOCAL_ADDR));
		System.out.println("PD_LOCAL_NETMASK:" + objectAt(PD_LOCAL_NETMASK));
		System.out.println("PD_PUBLIC_ADDR:" + objectAt(PD_PUBLIC_ADDR));
		System.out.println("PD_PRIORITY:" + objectAt(PD_PRIORITY));
		System.out.println("PD_NET_SET_SFTYPE:" + objectAt(PD_NET_SET_SFTYPE));
		System.out.println("PD_BSSID:" + objectAt(PD_WIFI_BSSID));
		System.out.println("PD_NETSTATUS:" + objectAt(PD_NET_STATUS));

		System.out.println("PD_PUNCHID:" + objectAt(PD_PUNCHID));
	}
	
	public static String convertAddr2PRSFormat(InetAddress iaddr) {

        StringBuilder sb = new StringBuilder();
        
        if (iaddr instanceof Inet6Address) { // Ipv6.
            String ip6Addr = iaddr.getHostAddress().toUpperCase();
            // The zone suffix after '%' is cut off so only the address itself goes into the text.
            int delim = ip6Addr.indexOf('%');
            sb.append("B");
            sb.append(delim >= 0 ? ip6Addr.substring(0, delim) : ip6Addr);
        }
        else {
            // IPv4 bytes are written as hex in reversed byte order; parsePRSFormatAddr reverses
            // them back.
            sb.append("A").append(ByteUtils.toHexStringROrder(iaddr.getAddress()));
        }
        return sb.toString();
	}
	
	
	public static InetAddress parsePRSFormatAddr(String prsaddr) {
		
		String tmp = prsaddr.substring(1);
		InetAddress iaddr = null;
		try {
			// The first character picks the family: 'B' means IPv6 text, and any other prefix is
			// read as hex bytes in reversed order.
			if (prsaddr.charAt(0)  == 'B') { 
				// IPV6.
				iaddr = InetAddress.getByName(tmp);   
			}
			else {
				byte[] ha = ByteUtils.toBytesFromHexString(tmp);
				byte[] hra = new byte[ha.length];
				
				int len = hra.length;
				for (int i=0; i < len; i++) {
					// Example: decoded bytes 1, 0, 0, 127 become 127, 0, 0, 1, that is 127.0.0.1.
					hra[i] = ha[len-i-1];
				}
				
				iaddr = InetAddress.getByAddress(hra);
			}
			
		} catch (Exception e) {
			// Any failure is printed and the method returns null, so callers must check the
			// result.
			e.printStackTrace();
		}
		
		return iaddr;
	}

	/**
	 * PRS 펀치 ID 값을 구한다.
	 * @param lastPRSInfo
	 * @return
	 */
	public static String getInfo4PRSPunchID(String lastPRSInfo, PRSRule rule) {
		// Parsed with fromPunch false, so field 0 is copied exactly as stored.
		PRSData lastPRS = new PRSData(lastPRSInfo, false, false);
		StringBuilder sb = new StringBuilder();
		sb.append(lastPRS.objectAt(PRSData.PD_UDPK));
		// Copies only fields 1 to 12, never PD_PUNCHID or PD_NET_STATUS. Fields the rule excepts
		// are left out, except the public address, which is always kept. Missing fields are
		// appended as empty fields.
		for (int i=1; i < 13; i++) {
			if (rule.isExceptField(i) && i != PRSData.PD_PUBLIC_ADDR) {
				continue;
			}
			sb.append(SEP_TOK).append(lastPRS.objectAt(i) != null ? lastPRS.objectAt(i) : "");
		}
		return sb.toString();
    }
	
}

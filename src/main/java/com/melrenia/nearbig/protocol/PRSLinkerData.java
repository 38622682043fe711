/*
 * Holds one linker record as an array of comma-separated fields indexed by the PLD_ constants,
 * stamping the time of each setData call. Readers use objectAt, which returns null past the end,
 * and getUDPK; the record is only replaced whole, never edited field by field.
 */
package com.melrenia.nearbig.protocol;

import com.melrenia.util.ToolTip;

public class PRSLinkerData {

	public static final String CMD_REQ = "+";
	
	// PRS Data 항목 정의.
	public static final int PLD_UDPK            = 0; // FID 이자 UDPK. 
	public static final int PLD_PUNCHID        	= 1;
	public static final int PLD_PUNCHCON_STATE  = 2;
	public static final int PLD_TRANS_STATE		= 3;
	
	public static final int PLD_LENGTH          = 4;

	public static final String SEP_TOK = ",";
	public static final String SEP_CMD_END = "\r\n";

	protected String[] _arrayData = null;
	protected long _refreshTime = 0;
	protected long _offTime = 0;
	
	public PRSLinkerData() {
	}
	
	
	public PRSLinkerData(String linkerdata) {
		// Null or one-character input leaves the record empty, so length is 0 and every objectAt
		// returns null.
		if (linkerdata == null 
				|| linkerdata.length() <= 1) {
			return;
		}
		setData(linkerdata.trim());
	}
	
	public void setData(String prsdata) {
		_arrayData = prsdata.split(SEP_TOK);
		_refreshTime = System.currentTimeMillis();
	}
	
	public long getRefreshTime() {
		return _refreshTime;
	}
	
	public long getShowOffTime() {
		return _offTime;
	}
	
	public int length() {
		return _arrayData !=  null ? _arrayData.length : 0;
	}
	
	public String objectAt(int i) {
		return _arrayData != null && i < _arrayData.length ? _arrayData[i] : null;
	}
	
	public long getUDPK() {
		String udpk = objectAt(PLD_UDPK);
		// Unlike PRSData.getUDPK, no radix 16 is passed here, so this field goes through ToolTip's
		// one-argument form; an empty record gives 0.
		return udpk != null ? ToolTip.getLongValue(udpk) : 0;
	}

	public void debugPrint() {
		System.out.println("UDPK:" + objectAt(PLD_UDPK));
		System.out.println("PLD_PUNCHID:" + objectAt(PLD_PUNCHID));
		System.out.println("PLD_PUNCHCON_STATE:" + objectAt(PLD_PUNCHCON_STATE));
		System.out.println("PLD_TRANS_STATE:" + objectAt(PLD_TRANS_STATE));
	}
	
}

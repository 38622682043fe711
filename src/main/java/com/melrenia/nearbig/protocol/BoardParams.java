/*
 * Defines the board protocol keys as small integer indices into resKeyInfo. The entry at each
 * index gives the wire name sent to or read from the server and a bHexEnc flag. Code resolves
 * names through these indices, for example BoardRequest.getKey(KEY_TITLE) yields "title", and
 * KEY_MOIMID (0) resolves to "gpk". Constants and table are tied only by position, so the order of
 * the array is the contract.
 */
package com.melrenia.nearbig.protocol;

public interface BoardParams {

	// Indices into resKeyInfo
	public static final int KEY_MOIMID = 0x00;
	
	public static final int KEY_TITLE = 0x01;
	public static final int KEY_CONTENTS = 0x02;
	public static final int KEY_BNO = 0x03;	
	public static final int KEY_FIRSTBNO = 0x04;		
	public static final int KEY_LASTBNO = 0x05;
	public static final int KEY_RENO = 0x06;		
	public static final int KEY_LASTRENO = 0x07;
	public static final int KEY_SYMNO = 0x08;		
	public static final int KEY_LASTSYMNO = 0x09;
	public static final int KEY_PAGELISTSIZE = 0x0a;	
	public static final int KEY_WRITE_UOPK = 0x0b;
	public static final int KEY_WRITE_PHONE = 0x0c;
	public static final int KEY_WRITE_NAME = 0x0d;
	public static final int KEY_WRITE_TIME = 0x0e;
	public static final int KEY_REPCNT = 0x0f;
	public static final int KEY_SYMCNT = 0x10;
	public static final int KEY_ATTACHCNT = 0x11;
	
	/**
	 * 0x12 has no constant, but the table still holds "existNextPage" in that slot; dropping the
	 * entry would shift every later key by one.
	 */
	public static final int KEY_EXISTTHUMBNAIL = 0x13;
	public static final int KEY_THUMBNAILTYPE = 0x14;
	public static final int KEY_FILEID = 0x15;
	public static final int KEY_FILETYPE = 0x16;
	public static final int KEY_FILENAME = 0x17;
	public static final int KEY_READFILEID = 0x18;		
	public static final int KEY_FILEIDS = 0x19;	
	public static final int KEY_USEGPS = 0x1a;	
	public static final int KEY_LATITUDE = 0x1b;
	public static final int KEY_LONGITUDE = 0x1c;	
	public static final int KEY_LISTMODE = 0x1d;
	public static final int KEY_LASTFILEID = 0x1e;		
	public static final int KEY_SEARCH = 0x1f;
	public static final int KEY_WRITE_DAY = 0x20;	
	public static final int KEY_LOCATION = 0x21;
	public static final int KEY_FILECNT = 0x22;	
	public static final int KEY_FIRSTFILEID = 0x23;
	
	public static final int KEY_BTYPE = 0x24;
	public static final int KEY_ISSHARE = 0x25;
	public static final int KEY_ISSYM = 0x26;
	public static final int KEY_EXISTBNO = 0x27;
	public static final int KEY_PHOTOSIZE = 0x28;
	public static final int KEY_MVER = 0x29;
	public static final int KEY_OWNERUOPK = 0x2a;
	public static final int KEY_MRUOPK = 0x2b;
	public static final int KEY_ISBOARD = 0x2c;
	
	public static final int KEY_LOCNAME = 0x2d;
	public static final int KEY_STYPE = 0x2e;

	public static final int KEY_TARGETPK = 0x2f;
	public static final int KEY_SGSEQ = 0x30;	
	public static final int KEY_GNAME = 0x31;
	public static final int KEY_FNAMES = 0x32;
	
	public static final int KEY_TARGETPKS = 0x33;	
	
	/**
	 * The highest index, 0x34, is the last table slot; a new key needs the next index and an entry
	 * appended at the end.
	 */
	public static final int KEY_WRITE_UDPK = 0x34;
		
	/**
	 * Position equals the KEY_ value: appending keeps every index valid, while inserting or
	 * removing an entry remaps all later keys. The table has 53 entries, so the valid indices run
	 * from 0 to 0x34. Only title, contents, write_name, fileName, locName and gName are marked
	 * true.
	 */
	public static BaseKey[] resKeyInfo = new BaseKey[] {
		new BaseKey("gpk", false),
		new BaseKey("title", true),
		new BaseKey("contents", true),
		new BaseKey("bno", false),
		new BaseKey("firstBno", false),
		new BaseKey("lastBno", false),
		new BaseKey("reno", false),
		new BaseKey("lastReno", false),
		new BaseKey("symno", false),
		new BaseKey("lastSymno", false),
		new BaseKey("pageListSize", false),
		new BaseKey("write_uopk", false),
		new BaseKey("write_phone", false),
		new BaseKey("write_name", true),
		new BaseKey("write_time", false),
		new BaseKey("repCnt", false),
		new BaseKey("symCnt", false),
		new BaseKey("attachCnt", false),
		
		new BaseKey("existNextPage", false),
		new BaseKey("existThumbnail", false),
		new BaseKey("thumbnailType", false),
		new BaseKey("fileId", false),
		new BaseKey("fileType", false),
		new BaseKey("fileName", true),
		new BaseKey("readFileId", false),
		new BaseKey("fileIds", false),
		new BaseKey("useGps", false),
		new BaseKey("latitude", false),
		new BaseKey("longitude", false),
		new BaseKey("listMode", false),
		new BaseKey("lastFileId", false),
		new BaseKey("search", false),
		new BaseKey("write_day", false),		
		new BaseKey("location", false),
		new BaseKey("fileCnt", false),
		new BaseKey("firstFileId", false),
		new BaseKey("bType", false),		
		new BaseKey("isShare", false),
		new BaseKey("isSym", false),
		new BaseKey("existBno", false),
		new BaseKey("photoSize", false),
		new BaseKey("mver", false),
		new BaseKey("ownerUopk", false),
		new BaseKey("mrUopk", false),
		new BaseKey("isBoard", false),		
		new BaseKey("locName", true),
		new BaseKey("sType", false),
		new BaseKey("targetPk", false),
		new BaseKey("sg_seq", false),
		new BaseKey("gName", true),
		new BaseKey("fNames", false),
		new BaseKey("targetPks", false),
		new BaseKey("write_udpk", false),		
	};			
}

/*
 * Parses the attachment token carried with a message into file number, date and name according to
 * the attachment type, and builds the local paths where downloaded attachments are stored. The
 * constructor does all the parsing. Each getSavedFilePath overload picks a naming scheme by mode,
 * using getSavedFileName for mode 100 and BoardItem.getCacheFileName otherwise, and every scheme
 * passes names through baseFileName first.
 */
package com.melrenia.nearbig.data;

import com.melrenia.util.ContactUtils;
import com.melrenia.util.ToolTip;

import java.io.File;


public class AttachFileInfo {

	public static final int TYPE_FILE = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_VOICE = 3;
	public static final int TYPE_CONTACT = 4;
	public static final int TYPE_CALENDAR = 5;
	public static final int TYPE_CLOUDFILE = 21;
	public static final int TYPE_CONTACTFILE = 7;
	public static final int TYPE_LONGTEXT = 9;
	public static final int TYPE_SHAREFILE = 11;
	public static final int TYPE_PROFILEPHOTO = 50;
	public static final int TYPE_LINKPREVIEW = 31;
	
	public static final String SEP_MSGTOK = "|";
	

	public long msgId;
	public boolean isRecv = false;
	public int type;
	public long fileNo;
	public String fileDate;
	public String fileName;
	public long fileSize;
	public String uri = null;

	public AttachFileInfo(long msgId, int type, boolean isRecv, String uri) {
		super();
		
		this.msgId = msgId;
		this.type = type;
		this.uri = uri;
		this.isRecv = isRecv;
		
		if (type == TYPE_CONTACTFILE) {
			
			// uri: fileNo|fileDate|fileName followed by the contact data
			int si = uri.indexOf(ContactUtils.SEP_LINE_SENDADDR);
			// A separator at position 0, or none at all, leaves uri whole and the file fields
			// unset. Otherwise uri keeps what follows the separator's first character, e.g.
			// "12|d1|card.vcf", then the separator, then contact data gives fileNo 12, fileDate
			// "d1", fileName "card.vcf" and uri set to the contact data.
			if (si > 0) {
				String filetoken = uri.substring(0, si);
				this.uri = uri.substring(si+1);
				
				si = 0;
				int ei = filetoken.indexOf(SEP_MSGTOK);
				if (ei > 0) {
					fileNo = ToolTip.getLongValue(filetoken.substring(si, ei), 0);
					si = ei + 1;
					
					ei = filetoken.indexOf(SEP_MSGTOK, si);
					fileDate = filetoken.substring(si, ei);
					
					si = ei + 1;
					fileName = filetoken.substring(si);
				}			
			}
		}
		else if (type == TYPE_CALENDAR || type == 6) {
			this.uri = uri;
		}
		else {
			// uri: fileNo|fileDate|fileName[|fileSize...]
			int si = 0;
			int ei = uri.indexOf(SEP_MSGTOK);
			// With no '|', or with one at position 0, nothing is parsed and the file fields keep
			// their defaults.
			if (ei > 0) {
				fileNo = ToolTip.getLongValue(uri.substring(si, ei), 0);
				si = ei + 1;
				
				ei = uri.indexOf(SEP_MSGTOK, si);
				fileDate = uri.substring(si, ei);
				
				si = ei + 1;
				ei = uri.indexOf(SEP_MSGTOK, si);
				// "12|d1|a.txt" gives fileName "a.txt" through the else branch. "12|d1|a.txt|300"
				// also gives "a.txt" but leaves fileSize 0, because a size is read only when yet
				// another '|' follows, and then all text after the third '|' goes to
				// ToolTip.getIntValue.
				if (ei > 0) {
					fileName = uri.substring(si, ei);
					si = ei + 1;
					int patt = uri.indexOf(SEP_MSGTOK, si);
					if (patt > 0) {
						fileSize = ToolTip.getIntValue(uri.substring(si));
					}
				}
				else fileName = uri.substring(si);
			}
		}
	}
	
	
	
	
	

	/**
	 * Mode 100 gives room_msgId_fileNo_name; mode 106 and every other mode hand the name to
	 * BoardItem.getCacheFileName with 1 and 0 respectively. E.g. "dl", "r1", 5, 12, "x/a.txt",
	 * mode 100 gives "dl" + separator + "r1_5_12_a.txt".
	 */
	public static String getSavedFilePath(String downTempDirPath, String roomNum, long msgId, long fileNo, String fileName, int mode)
	{
		
		String filePath; 
		fileName = baseFileName(fileName);
		
		
		if (mode == 100) {
			filePath = downTempDirPath + File.separator + getSavedFileName(roomNum, String.valueOf(msgId), String.valueOf(fileNo), fileName);
		}
		else if (mode == 106) {
			filePath = downTempDirPath + File.separator + BoardItem.getCacheFileName(msgId, 1, fileNo, fileName);
		}
		else {
			filePath = downTempDirPath + File.separator + BoardItem.getCacheFileName(msgId, 0, fileNo, fileName);
		}
		
		
		return filePath;
	}
	

	public static String getSavedFilePath(String downTempDirPath, String roomNum, AttachFileInfo afi, int mode)
	{
		
		String filePath; 
		
		if (mode == 100) {
			// Contact files are named without a file-name part, e.g. "r1_5_12".
			if (afi.type == TYPE_CONTACTFILE) {
				filePath = downTempDirPath + File.separator + getSavedFileName(roomNum, String.valueOf(afi.msgId), String.valueOf(afi.fileNo), null);
			}
			else {
				filePath = downTempDirPath + File.separator + getSavedFileName(roomNum, String.valueOf(afi.msgId), String.valueOf(afi.fileNo), afi.fileName);
			}
		}
		else if (mode == 106) {
			filePath = downTempDirPath + File.separator + BoardItem.getCacheFileName(afi.msgId, 1, afi.fileNo, baseFileName(afi.fileName));
		}
		else {
			filePath = downTempDirPath + File.separator + BoardItem.getCacheFileName(afi.msgId, 0, afi.fileNo, baseFileName(afi.fileName));
		}
		
		
		return filePath;
	}

	public static String getSavedFileName(String roomNum, String msgID, String fileNo, String fileName)
	{
		
		String sfileName = roomNum + "_" + msgID + "_" + fileNo;
		fileName = baseFileName(fileName);
		if (fileName != null && fileName.length() > 0) {
			sfileName += "_" + fileName;
		}
		
		return sfileName;
	}
	
	/**
	 * Keeps only the text after the last '/' or '\', so "dir/sub\a.txt" becomes "a.txt" and no
	 * directory part reaches the built path; null stays null.
	 */
	private static String baseFileName(String fileName)
	{
		if (fileName == null) return null;
		int idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return idx >= 0 ? fileName.substring(idx + 1) : fileName;
	}
	
}

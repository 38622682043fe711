/*
 * Holds one board post, or a search-result row wrapping a chat message, a group or a "more" item,
 * with its owner, counters, location, wifi tags and attachments, and carries it between Android
 * components as a Parcelable. The post constructors build the attachment array from a
 * '%'-separated list and record three things on the way: whether a share file exists, the index of
 * the link-preview attachment and the long-text file id. Static helpers build cache file names,
 * turn delimited file-info strings into FileItem objects, delete cached temp files and hex-encode
 * wifi tag pairs. writeToParcel and readFromParcel must keep the same field order, and the GPS
 * block is present only when hasGPS is 1.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrenia.util.ByteUtils;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BoardItem implements android.os.Parcelable {
	
	public static final int BTYPE_DUMMY = 1000;
	public static final int BTYPE_SYMPATHY = 999;
	
	/**
	 * 999 - 9 gives 990, and the next constant 999 - 19 gives 980.
	 */
	public static final int BTYPE_LABEL4SEARCH = (BTYPE_SYMPATHY - 9);
	public static final int BTYPE_LABEL4SEARCH_WIFIVIEW_TYPE1 = (BTYPE_SYMPATHY - 19);
	
	/**
	 * bno stays -1 for rows that are not real posts, such as MoreItem rows. bnoAD is used instead
	 * of bno by getRealBNO only when bType is at least 90 and bnoAD is positive.
	 */
	public long bno = -1, bnoAD = -1;
	public String title;
	public String contents;
	public long ownerUopk;
	public long ownerUdpk;
	public String ownerName;
	public String ownerPhone;
	public long writeTime;
	public int repCnt;
	public int symCnt;
	public int existThumbnail;
	public String targetPks; 
	
	public int isShare;
	public int isSymed; 

	/**
	 * Stays 0 unless a constructor meets an attachment of the long-text type, whose file id it
	 * then holds.
	 */
	public long longTextFileId = 0; 
	public int hasShareFile = 0;

	/**
	 * Null when a constructor saw no attachments. After readFromParcel it is an array, possibly
	 * empty, never null.
	 */
	public BIAttachFile [] biAttachFiles = null;
	
	public MoimInfo moimInfo;
	public ChatMessage chatMessage;
	public MoreItem moreItem;
	
	public int isRecent = 0;
	
	public int bType = 0;
	
	public long parentbno = -1;
	/**
	 * -1 means no link preview. Otherwise it is the index in biAttachFiles of the last
	 * link-preview attachment, because a later one overwrites an earlier one.
	 */
	public int linkPreview = -1;
	public String sfileDnInfo = null;
    
    public long modifyTime;
    
    public long timerSet = 0;
    
    public int ownerOnly = 0;
    public int qsExists = 0;
    
    /**
     * Set to 4 for chat-message rows, 2 for group rows and the caller's value for MoreItem rows.
     * It stays 0 for posts.
     */
    public int searchType = 0;
	
	public int existNextPage;
	public int hasGPS;
	public double latitude;
	public double longitude;
	
	public String wifiTags;
	
	public String isSecret = "N";
	public long secKeyVer;
	public long targetMoimID;
	
	public int encoded = 0;
	
	public int ver;
	public String locName;
	
	public int parentHiddenProfile = 0;
	public int hiddenProfile = 0;
	public int friendRelation = 0;
	
	public long sgroup_id;
	public long sgroup_seqno;
	
	public String afImg;
	public String afThumb;
	
	/**
	 * Builds placeholder or label rows such as BTYPE_DUMMY, carrying only a type and text, with
	 * bno forced to -1.
	 */
	public BoardItem(int btype, String contents)
	{
		this.bno = -1;
		this.bType = btype;
		this.contents = contents;
	}
	
	public BoardItem(	long bno, 
						String contents, 
						long oUopk, long oUdpk, 
						String oName, String oPhone, 
						long wTime, 
						int reqCnt, int symCnt, 
						int existThumb, 
						long fileId, int fileType, int thumbX, int thumbY, 
						String thumbData, 
						String extraData, 
						int hasGPS, double lat, double lng,
						int isShare, int isSym,
						int ver, int hasShareFile,
						String locName)
	{
		this.bno = bno;
		this.contents = contents;
		
		this.ownerUopk = oUopk;
		this.ownerUdpk = oUdpk;
		this.ownerName = oName;
		this.ownerPhone = oPhone;
		this.writeTime = wTime;
		
		this.repCnt = reqCnt;
		this.symCnt = symCnt;
		
		this.existThumbnail = existThumb;
		this.hasShareFile = hasShareFile;
		
		// A file id of 0 or less means no attachments, so biAttachFiles stays null. The chaining
		// constructor below passes -1 for this reason.
		if (fileId > 0) {
			ArrayList<BIAttachFile> attachList = new ArrayList<BIAttachFile>();
			// File가 있을 때	
			int existThumb2 = 0;
			// The thumbnail flag comes from whether thumbData is non-empty, not from the
			// existThumb argument.
			if (thumbData != null && thumbData.length() > 0) existThumb2 = 1;
			BIAttachFile biAttachFile = 
					new BIAttachFile(this, fileId, fileType, existThumb2,
							thumbX, thumbY, thumbData);
			if (biAttachFile.fileType == AttachFileInfo.TYPE_SHAREFILE)
				this.hasShareFile = 1;			
			else if (biAttachFile.fileType == AttachFileInfo.TYPE_LINKPREVIEW)
				this.linkPreview = attachList.size();
			else if (biAttachFile.fileType == AttachFileInfo.TYPE_LONGTEXT)
				this.longTextFileId = biAttachFile.fileId;
			attachList.add(biAttachFile);
			// Each extra entry is parsed by BIAttachFile's string constructor. The same three
			// flags are then set, here tested by numeric file type.
			if (extraData != null) {
				// Extra File이 있을 때
				String fileIdList [] = extraData.split("%");
				for (int i = 0; i < fileIdList.length; i++) {
					biAttachFile = new BIAttachFile(this, fileIdList[i]);
					if (biAttachFile.fileType == 11)
						this.hasShareFile = 1;	
					else if (biAttachFile.fileType == 31)
						this.linkPreview = attachList.size();
					else if (biAttachFile.fileType == 9)
						this.longTextFileId = biAttachFile.fileId;
					attachList.add(biAttachFile);				
				}
			}
			
			this.biAttachFiles = attachList.toArray(new BIAttachFile[0]);
			
		}
		
		this.isShare = isShare;
		this.isSymed = isSym;
					
		this.hasGPS = hasGPS;
		this.latitude = lat;
		this.longitude = lng;
		this.ver = ver;
		this.locName = locName;
	}

	/**
	 * Builds a post whose attachments all come from the '%'-separated atchIds, with no primary
	 * file passed apart. Entries of thumbArr are handed out in order, but only to attachments
	 * whose existThumb is 1. For example, ids A (thumb), B (none) and C (thumb) with thumbArr [t0,
	 * t1] give A t0 and C t1. If thumbArr runs out, the remaining attachments keep their own
	 * thumbData. Here hasShareFile is always recomputed from the attachments rather than taken
	 * from the caller.
	 */
	public BoardItem(	long bno, 
			String contents, 
			long oUopk, long oUdpk, 
			String oName, String oPhone, 
			long wTime, 
			int reqCnt, int symCnt, 
			int existThumb, 
			String atchIds,
			String[] thumbArr, 
			int hasGPS, double lat, double lng,
			int isShare, int isSym,
			int ver,
			String locName)
	{
		this.bno = bno;
		this.contents = contents;
		
		this.ownerUopk = oUopk;
		this.ownerUdpk = oUdpk;
		this.ownerName = oName;
		this.ownerPhone = oPhone;
		this.writeTime = wTime;
		
		this.repCnt = reqCnt;
		this.symCnt = symCnt;
		
		this.existThumbnail = existThumb;
		this.isShare = isShare;
		this.isSymed = isSym;
		
		this.hasShareFile = 0;
		
		if (atchIds != null && atchIds.length() > 0) {
			// File가 있을 때	
			ArrayList<BIAttachFile> attachList = new ArrayList<BIAttachFile>();
			
			if (atchIds != null && atchIds.length() > 0) {
				String atchIdList[] = atchIds.split("%");
				BIAttachFile batf;
				int ti = 0;
				for (int i = 0; i < atchIdList.length; i++) {
					batf = new BIAttachFile(this, atchIdList[i]);
					if (batf.existThumb == 1 && thumbArr != null && ti < thumbArr.length)
						batf.thumbData = thumbArr[ti++];
					if (batf.fileType == 11)
						this.hasShareFile = 1;	
					else if (batf.fileType == 31)
						this.linkPreview = attachList.size();
					else if (batf.fileType == 9)
						this.longTextFileId = batf.fileId;
					attachList.add(batf);				
				}
			}
			
			this.biAttachFiles = attachList.toArray(new BIAttachFile[0]);
		}
				
		this.hasGPS = hasGPS;
		this.latitude = lat;
		this.longitude = lng;
		this.ver = ver;
		this.locName = locName;
	}
	
	/**
	 * Fields are filled only by readFromParcel, so they follow the parcel order written by
	 * writeToParcel.
	 */
	public BoardItem(Parcel in) {
		this.readFromParcel(in);
	}

	/**
	 * The chat message id becomes bno, so the row can be keyed like a post.
	 */
	public BoardItem(ChatMessage chatMessage){
		this.searchType = 4;
		this.bno = chatMessage.getID();
		this.chatMessage = chatMessage;
	}
	
	public BoardItem(MoimInfo moimInfo)
	{
		this.searchType = 2;
		this.bno = moimInfo.getGPKLong();
		this.moimInfo = moimInfo;
	}

	/**
	 * bno is left at -1, since a MoreItem carries no post number here.
	 */
	public BoardItem(MoreItem moreItem, int type)
	{
		this.searchType = type;
		this.moreItem = moreItem;
	}
	
	/**
	 * Examples: with bType 90 and bnoAD 500 the result is 500. With bType 90 and bnoAD -1, or with
	 * bType 10, the result is bno.
	 */
	public long getRealBNO()	{
		if (this.bType >= 90 && bnoAD > 0)
			return bnoAD;
		else
			return bno;
	}
	
	/**
	 * Convenience form for a post with no files. The file arguments of -1 and null keep
	 * biAttachFiles null and linkPreview at -1.
	 */
	public BoardItem(long bno, String contents, 
			long oUopk, long oUdpk, 
			String oName, String oPhone, 
			long wTime,
			int reqCnt, int symCnt, 
			int existThumb, 
			int hasGPS, double lat, double lng,
			int isShare, int isSym,
			int ver, int hasShareFile,
			String locName)
	{
		this(bno, contents, 
			oUopk, oUdpk,
			oName, oPhone,
			wTime,
			reqCnt, symCnt,
			existThumb,
			-1, -1, -1, -1, null, null, 
			hasGPS, lat, lng, 
			isShare, isSym,
			ver, hasShareFile,
			locName);
	}
	
	public boolean hasAttachItem() {
		return biAttachFiles != null && biAttachFiles.length > 0;
	}
	
	/**
	 * Stores the pairs as the hex text built by parseWifiTagsArrayToString. The getter parses that
	 * text back on every call.
	 */
	public void setWifiTagsArray(String[][] wifiTagsArr) {
		this.wifiTags = parseWifiTagsArrayToString(wifiTagsArr);
	}
	
	public String[][] getWifiTagsArray() {
		return parseStringToWifiTagsArray(this.wifiTags);
	}
	
	/**
	 * Returns null unless there are at least two attachments. Index 0 is skipped because the first
	 * constructor takes the primary file in separate parameters. Each later attachment's
	 * toString() is followed by '%', so three files give two '%'-terminated entries.
	 */
	public String getExtraData4DB()
	{
		String extras = null;
		if (biAttachFiles != null && biAttachFiles.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i < biAttachFiles.length; i++) {
				sb.append(biAttachFiles[i].toString()).append("%");
			}
			extras = sb.toString();
		}
		return extras;
	}
	
	public static String getCacheFileName(long bno, long parentbno, long fileno, String filename) {
		return getCacheFileName(bno, parentbno, fileno, filename, false);
	}
	
    /**
     * A parentbno above 0 marks the post as a reply, which changes the name prefix.
     */
    public static String getCacheFileName(long bno, long parentbno, long fileno, String filename, boolean isThumb)
    {
    	return getCacheFileName(String.valueOf(bno), parentbno > 0, String.valueOf(fileno), filename, isThumb);    	
    }
	
	public static String getCacheFileName(String bno, boolean isReplyPost, String fileno, String filename) {
		return getCacheFileName(bno, isReplyPost, fileno, filename, false);
	}
	
    /**
     * Without a filename the name is the prefix plus fileno. For example, a non-reply,
     * non-thumbnail file 42 gives "bi_42", and a reply thumbnail file 7 gives "birpT_7". With a
     * filename the result is ToolTip's prefix of that filename, '_', this base name, '.', and
     * ToolTip's extension.
     */
    public static String getCacheFileName(String bno, boolean isReplyPost, String fileno, String filename, boolean isThumb)
    {
    	String fname;
    	if (isReplyPost) {
    		if (isThumb) fname = "birpT_" + fileno;
    		else 		 fname = "birp_" + fileno;
    	} else {			
    		if (isThumb) fname = "biT_" + fileno;
    		else 		 fname = "bi_" + fileno;
    	}
    	
    	if (filename != null) {
    		String fprex = ToolTip.getFilePrefix(filename);
    		String fext = ToolTip.getFileExtention(filename);
    		fname = fprex + "_" + fname + "." + fext;
    	}
    	
    	return fname;
    }
    
    /**
     * Only the first token, the file id, is required. Missing later tokens default to size 0, name
     * "", type 0, uid 0, status 'N' and no thumbnail. Owner, write time and group key version come
     * from the post.
     */
    public static FileItem getFileItem(BoardItem bitem, String sfileInfo) {
    	String tok[] = StringUtil.splitKeepingEmpty(sfileInfo, "\b\f\t");
		long fileId = ToolTip.getLongValue(tok[0]);
		long fileSize = tok.length > 1 ? ToolTip.getLongValue(tok[1]) : 0;
		String fname = tok.length > 2 ? tok[2].trim() : "";
		int fileType = tok.length > 3 ? ToolTip.getIntValue(tok[3]) : 0;
		long fileUid = tok.length > 4 ? ToolTip.getLongValue(tok[4]) : 0;
		char dstatus = tok.length > 5 ? tok[5].charAt(0) : 'N';
		int existThumb = tok.length > 6 ? ToolTip.getIntValue(tok[6]) : 0;

    	FileItem fitem = new FileItem(
				fileId, fileUid,
				bitem.ownerUopk, bitem.ownerUdpk,
				bitem.ownerPhone,
				fileType,
				fname,
				fileSize,
				bitem.writeTime,
				-9,
				dstatus);
		
		fitem.existThumb = existThumb;
		fitem.boardTargetMoimID = bitem.targetMoimID;
		fitem.boardTargetMoimSecKeyVer = bitem.secKeyVer;
		
		return fitem;
    }

    /**
     * At least five tokens are required (cloud type, file type, size, name and download URL), and
     * a sixth, the key, is optional. The parent number uses getRealBNO, so ad rows point at bnoAD.
     */
    public static FileItem getCloudFileItem(BoardItem bitem, String sfileInfo) {
    	String tok[] = StringUtil.splitKeepingEmpty(sfileInfo, "\b\f\t");
		int ctype = ToolTip.getIntValue(tok[0]);
		int fileType = ToolTip.getIntValue(tok[1]);
		long fileSize = ToolTip.getLongValue(tok[2]);
		String fileName = tok[3].trim();
		String downUrl = tok[4].trim();
		String cFileKey = tok.length > 5 ? tok[5] : null;
		
		FileItem fitem = new FileItem(fileName, fileSize, 0);
		fitem.cType = ctype;
		fitem.fType = fileType;
		fitem.downUrl = downUrl;
    	fitem.ownerUdpk = bitem.ownerUdpk;
    	fitem.ownerUopk = bitem.ownerUopk;
    	fitem.ownerPhone = bitem.ownerPhone;
    	fitem.ownerName = bitem.ownerName;
    	fitem.parentRootNo = bitem.parentbno;
    	fitem.parentNo = bitem.getRealBNO();
    	fitem.cFileKey = cFileKey;
    	
    	fitem.boardTargetMoimID = bitem.targetMoimID;
		fitem.boardTargetMoimSecKeyVer = bitem.secKeyVer;
		
		return fitem;
    }
    
    /**
     * Accepts names that begin with the given text. A null name is rejected.
     */
    static class FileStartWithFilter implements FilenameFilter {   
    	
    	private String fileName;
    	
    	public FileStartWithFilter(String fileName) {
    		this.fileName = fileName;
    	}

        @Override
        public boolean accept(File dir, String name) {
            return name != null ? name.startsWith(fileName) : false;
        }
    }
    
    /**
     * For each attachment, this deletes the exact name built without a filename. If that file is
     * missing, it deletes every file in tmpDir whose name starts with that name and does not go on
     * with a digit, so "bi_42" never takes "bi_420".
     */
    public static void deleteTmpFiles(BoardItem bitem, String tmpDir) {
		if (bitem.biAttachFiles != null) {
			String swFname;
			BIAttachFile batf;			
			File tmpf, f; 
			File files[];
			File dir = new File(tmpDir);
			for (int ia = 0; ia < bitem.biAttachFiles.length; ia++) {
				batf = bitem.biAttachFiles[ia];
				// The name is built without a filename, so it is the bare base such as "bi_42" or
				// "birp_42".
				swFname = getCacheFileName(bitem.bno, bitem.parentbno, batf.fileId, null);
				tmpf = new File(tmpDir, swFname);
				if (tmpf.exists()) {
					tmpf.delete();
				} else {
					files = dir.listFiles(new FileStartWithFilter(swFname)); 
					// File.listFiles returns null when tmpDir is not a readable directory, and
					// then nothing is deleted for this attachment.
					if (files != null) {						
						for (int i = 0; i < files.length; i++) {
							f = files[i];
							// rest is what follows the base name. For "bi_42.part" it is ".part",
							// which is deleted. For "bi_420" it is "0", which is kept.
							String rest = f.getName().substring(swFname.length());
							if (f.exists() && (rest.length() == 0 || !Character.isDigit(rest.charAt(0)))) {
								f.delete();
							}
						}
					}
				}
			}
		}
    }
    
    /**
     * Each pair becomes hex(first) ';' hex(second) '%', using the platform default charset for the
     * bytes. A row that throws, for example a null entry or a row shorter than two, is skipped by
     * the empty catch. Null input yields "".
     */
    public static String parseWifiTagsArrayToString(String[][] wifiTagsArr)
    {
    	StringBuffer sb = new StringBuffer();
    	if (wifiTagsArr != null) {
	    	for (int i=0; i < wifiTagsArr.length; i++) {
	    		try {
					sb.append(ByteUtils.toHexString(wifiTagsArr[i][0].getBytes())).append(";")
					  .append(ByteUtils.toHexString(wifiTagsArr[i][1].getBytes()))
					  .append("%");
	    		} catch(Exception ex) {
	    			
	    		}
	    	}
    	}
    	return sb.toString();
    }
    
    /**
     * Text of 10 characters or fewer yields null. Entries lacking a ';' or failing hex decoding
     * are dropped, and the result is trimmed to the rows that parsed. For example, three entries
     * with one lacking ';' give a 2-row array. If no entry parses, the result is null.
     */
    public static String[][] parseStringToWifiTagsArray(String strWifiTags)
    {
    	String[][] wifiTagsArr = null;
	    if (strWifiTags != null && strWifiTags.length() > 10) {
	    	String[] strarr1 = strWifiTags.split("%");
	    	if (strarr1 != null) {
	    		String[] strarr2;
	    		String tempWifiTagsArr[][] = new String[strarr1.length][2];	    		
	    		int cnt=0;
	    		
	    		for (int i=0; i < strarr1.length; i++) {
	    			try {
	    				strarr2 = strarr1[i].split(";");
	    				if (strarr2 != null && strarr2.length > 1) {
	    					tempWifiTagsArr[cnt][0] = new String(ByteUtils.toBytesFromHexString(strarr2[0].trim()));
	    					tempWifiTagsArr[cnt][1] = new String(ByteUtils.toBytesFromHexString(strarr2[1].trim()));	    			
	    					cnt++;
	    				}
	    			} catch(Exception ex) {
	    				
	    			}
	    		}
	    		
	    		if (cnt > 0) {
	    			wifiTagsArr = new String[cnt][2];
	    			for (int i=0; i < cnt; i++) 
	    				wifiTagsArr[i] = tempWifiTagsArr[i];
	    		}
	    	}
	    }
	    return wifiTagsArr;
    }
    
	/**
	 * Rebuilds items through the Parcel constructor, so reading follows writeToParcel's order.
	 */
	public static final Parcelable.Creator<BoardItem> CREATOR = new Parcelable.Creator() {

        public BoardItem createFromParcel(Parcel in) {
            return new BoardItem(in);
        }

        public BoardItem[] newArray(int size) {
            return new BoardItem[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields left out of the parcel, such as moimInfo, chatMessage, moreItem, searchType, ver,
	 * isRecent, sfileDnInfo and the sgroup values, come back at their defaults on the other side.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.bno);
		dest.writeLong(this.bnoAD);
		dest.writeString(this.title);
		dest.writeString(this.contents);
		dest.writeLong(this.ownerUopk);
		dest.writeLong(this.ownerUdpk);
		dest.writeString(this.ownerName);
		dest.writeString(this.ownerPhone);
		dest.writeLong(this.writeTime);
		dest.writeInt(this.repCnt);
		dest.writeInt(this.symCnt);
		dest.writeInt(this.existNextPage);
		dest.writeInt(this.existThumbnail);
		
		dest.writeString(this.targetPks);
		dest.writeInt(this.isShare);
		dest.writeInt(this.isSymed);
		
		dest.writeInt(this.bType);
		dest.writeInt(this.hasShareFile);
		dest.writeInt(this.linkPreview);

		dest.writeLong(this.modifyTime);
		dest.writeLong(this.timerSet);
		
		dest.writeInt(this.ownerOnly);
		dest.writeInt(this.qsExists);
		
		dest.writeInt(this.hasGPS);
		// Coordinates and place name are written only for hasGPS 1, and readFromParcel checks the
		// same flag before reading them.
		if (this.hasGPS == 1) {
			dest.writeDouble(this.latitude);
			dest.writeDouble(this.longitude);
			dest.writeString(this.locName);
		}
	
		dest.writeLong(this.parentbno);
		dest.writeLong(this.longTextFileId);
		dest.writeString(this.wifiTags);
		
		dest.writeString(this.isSecret);
		dest.writeLong(this.secKeyVer);
		dest.writeLong(this.targetMoimID);
		
		dest.writeInt(this.encoded);

		dest.writeInt(this.parentHiddenProfile);
		dest.writeInt(this.hiddenProfile);
		dest.writeInt(this.friendRelation);
		
		dest.writeString(this.afImg);
		dest.writeString(this.afThumb);
		
		// A null array is written as an empty list, so a read-back item holds an empty array and
		// hasAttachItem still returns false.
		if (this.biAttachFiles != null) {
			List<BIAttachFile> attachL = Arrays.asList(this.biAttachFiles);
			dest.writeTypedList(attachL);
		} else {
			List<BIAttachFile> attachL = new ArrayList<BIAttachFile>();
			dest.writeTypedList(attachL);
		}
	}

	protected void readFromParcel(Parcel in) {
		this.bno = in.readLong();
		this.bnoAD = in.readLong();
		this.title = in.readString();
		this.contents = in.readString();
		this.ownerUopk = in.readLong();
		this.ownerUdpk = in.readLong();
		this.ownerName = in.readString();
		this.ownerPhone = in.readString();
		this.writeTime = in.readLong();
		this.repCnt = in.readInt();
		this.symCnt = in.readInt();
		this.existNextPage = in.readInt();
		this.existThumbnail = in.readInt();
		
		this.targetPks = in.readString();
		this.isShare = in.readInt();
		this.isSymed = in.readInt();
		
		this.bType = in.readInt();
		this.hasShareFile = in.readInt();
		this.linkPreview = in.readInt();

		this.modifyTime = in.readLong();
		this.timerSet = in.readLong();
		
		this.ownerOnly = in.readInt();
		this.qsExists = in.readInt();
		
		this.hasGPS = in.readInt();
		if (this.hasGPS == 1) {
			this.latitude = in.readDouble();
			this.longitude = in.readDouble();
			this.locName = in.readString();
		}

		this.parentbno = in.readLong();
		this.longTextFileId = in.readLong();
		this.wifiTags = in.readString();	
		
		this.isSecret = in.readString();
		this.secKeyVer = in.readLong();
		this.targetMoimID = in.readLong();
		
		this.encoded = in.readInt();
		
		this.parentHiddenProfile = in.readInt();
		this.hiddenProfile = in.readInt();
		this.friendRelation = in.readInt();

		this.afImg = in.readString();
		this.afThumb = in.readString();
		
		ArrayList<BIAttachFile> attachL = new ArrayList<BIAttachFile>();
		in.readTypedList(attachL, BIAttachFile.CREATOR);		
		this.biAttachFiles = attachL.toArray(new BIAttachFile[attachL.size()]);
		if (this.biAttachFiles != null) {
			// Restores each attachment's link to this item, as the constructors do by passing
			// this.
			for (BIAttachFile bia : this.biAttachFiles)
				bia.setParent(this);
		}
	}
}

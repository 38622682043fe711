/*
 * Describes one file with its owner ids, size, paths, cloud kind and status flags, and carries it
 * between Android components as a Parcel. Each constructor fills a different subset of fields, and
 * fromFile builds an item from a path on disk. getFileUploadInfo packs type, uid, size and name
 * into one delimited record. The static getPrevImagePath helpers build a cached preview file name,
 * choosing between the uid and the server id by comparing the owner with the caller's id. Only
 * some fields cross a Parcel; the rest take their initializer values on the receiving side.
 */
package com.melrenia.nearbig.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;

import java.io.File;

public class FileItem implements Parcelable
{
	/**
	 * Cloud kind codes for cType. checkCloudType maps the inputs 10, 11 and 12 onto 0, 1 and 2.
	 */
	public static final int FICLOUDE_GOOGLDRIVE = 0;
	public static final int FICLOUDE_DROPBOX = 1;
	public static final int FICLOUDE_ONEDRIVE = 2;
	public static final int FICLOUDE_YOUTUBE = 100;
	
	/**
	 * The default for shstatus. Items rebuilt from a Parcel keep this value, because shstatus is
	 * not parceled.
	 */
	public static final int FIT_LABEL = -9;

	
	public long _id    = -1;
	public long fileid = -1; 
	public long fileuid = -1; 
	public long ownerUopk;
	public long ownerUdpk;
	public String ownerPhone;
	public String ownerName;
	public long sgseq;
	public int fType = 0;
	public int cType = -1;
	public String fileName;
	public long fileSize;
	public long fileDate;
	public int existThumb = 0;
	public String filePath;
	public String downUrl;
	public String cFileKey = null;
	public Bitmap bitmapThumb = null;
	public int shstatus = FIT_LABEL;
	public char dstatus = 'N';
	public long offset = 0;	
	public long boardTargetMoimID = 0;
	public long boardTargetMoimSecKeyVer = 0;
	
	public int existNextPage;
	public long parentRootNo;
	public long parentNo;
	
	public int alternateProfileCode = -1;
	
	/**
	 * Keeps fileid and fileuid separate and sets the download status. sgseq stays 0 and filePath
	 * stays null.
	 */
	public FileItem(long fileid, long fileuid, 
					long ownerUopk, long ownerUdpk, String ownerPhone,
					int ftype, String fileName, long fileSize, long fileDate,
					int shstatus, char dstatus) {
		this.fileid = fileid;
		this.fileuid = fileuid;
		this.ownerUopk = ownerUopk;
		this.ownerUdpk = ownerUdpk;
		this.ownerPhone = ownerPhone;
		this.fType = ftype;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileDate = fileDate;
		this.shstatus = shstatus;
		this.dstatus = dstatus;
	}
	
	/**
	 * Records a transfer offset. fileuid keeps its -1 default and fType keeps 0.
	 */
	public FileItem(long fileid, long ownerUopk, long ownerUdpk, String ownerPhone,
					long sgseq, String fileName, long fileSize, long offset, int shstatus) {
		this.fileid = fileid;
		this.sgseq = sgseq;
		this.ownerUopk = ownerUopk;
		this.ownerUdpk = ownerUdpk;
		this.ownerPhone = ownerPhone;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.offset = offset;
		this.shstatus = shstatus;
	}
	
	/**
	 * Uses uid for both fileid and fileuid and marks sgseq as -1. fromFile relies on this
	 * constructor.
	 */
	public FileItem(long uid, 
			        long ownerUopk, long ownerUdpk, String ownerPhone,
			        int ftype, String fileName, long fileSize, long fileDate,
			        String filePath, int shstatus) {
		this.fileid = uid;
		this.fileuid = uid;
		this.sgseq = -1;
		this.ownerUopk = ownerUopk;
		this.ownerUdpk = ownerUdpk;
		this.ownerPhone = ownerPhone;
		this.fType = ftype;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileDate = fileDate;
		this.filePath = filePath;
		this.shstatus = shstatus;
	}
	
	public FileItem(String fileName, long ownerUopk) {
		this.fileName = fileName;
		this.ownerUopk = ownerUopk;
	}
	
	/**
	 * Takes the current time in milliseconds as fileid. Two items created in the same millisecond
	 * get the same id.
	 */
	public FileItem(String fileName, long fileSize, long fileDate) {
		this.fileid = System.currentTimeMillis();
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileDate = fileDate;
	}
	
	/**
	 * Needs a non-null fileName, otherwise getBytes throws. Example: fType 2, fileuid 7 and
	 * fileSize 100 give "2;7;100;" followed by the hex of the name's bytes, then "%".
	 */
	public String getFileUploadInfo() {
		//  fileType;fileuid;fileSize;Hexcode(fileName)%
		StringBuilder sb = new StringBuilder();
		sb.append(fType);
		sb.append(";");
		sb.append(fileuid);
		sb.append(";");
		sb.append(fileSize);
		sb.append(";");
		// getBytes uses the platform default charset, so the hex text follows the device encoding
		// of the name.
		sb.append(ByteUtils.toHexString(fileName.getBytes()));
		sb.append("%");
		return sb.toString(); 
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must mirror readFromParcel field for field. _id, fileDate, ownerPhone, ownerName,
		// existThumb, shstatus, dstatus, offset and bitmapThumb are not sent. The receiver sees
		// their initializer values instead.
		dest.writeLong(fileid);
		dest.writeLong(fileuid);
		dest.writeLong(ownerUopk);
		dest.writeLong(ownerUdpk);
		dest.writeLong(sgseq);
		
		dest.writeInt(cType);
		dest.writeInt(fType);
		dest.writeString(fileName);
		dest.writeLong(fileSize);
		dest.writeString(filePath);
		dest.writeString(downUrl);
		
		dest.writeString(cFileKey);
		dest.writeLong(boardTargetMoimID);
		dest.writeLong(boardTargetMoimSecKeyVer);
		
		dest.writeInt(alternateProfileCode);
		
	}
	
	public FileItem(Parcel in) {
		readFromParcel(in);
	}
	
    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
	
	protected void readFromParcel(Parcel in)
	{
		fileid = in.readLong();
		fileuid = in.readLong();
		ownerUopk = in.readLong();
		ownerUdpk = in.readLong();
		sgseq = in.readLong();
		
		cType = in.readInt();
		fType = in.readInt();
		fileName = in.readString();
		fileSize = in.readLong();
		filePath = in.readString();
		downUrl = in.readString();
		
		cFileKey = in.readString();
		boardTargetMoimID = in.readLong();
		boardTargetMoimSecKeyVer = in.readLong();
		
		alternateProfileCode = in.readInt();
	}
	
	/**
	 * Reads the name and size from disk; File.length gives 0 for a missing file. Both ids are -1,
	 * fileDate and shstatus are 0, and ownerPhone is null.
	 */
	public static FileItem fromFile(String filePath, long userUopk, long userUdpk, int existTubmnail) {
		File file = new File(filePath);
		String filenName = file.getName();
		int ftype = AndroidTools.getFileType(filenName);
		long filesize = file.length();
		
		FileItem fitem = new FileItem(-1L, userUopk, userUdpk, null, 
				                      ftype, filenName, filesize, 0, 
				                      filePath, 0);

		fitem.existThumb = existTubmnail;
		
		return fitem;
	}

	/**
	 * Only codes of 10 or more change cType, which becomes the code minus 10; for example, 12
	 * gives 2. Smaller codes leave cType unchanged, so it stays -1 on a fresh item.
	 */
	public void checkCloudType(int cloudType) {
		if (cloudType >= 10) {
			cType = cloudType - 10;
		}
	}
	
	/**
	 * The caller's own files are keyed by fileuid and use the uid_ prefix. Anyone else's files are
	 * keyed by fileid and use the sid_ prefix.
	 */
	public static String getPrevImagePath(String cachdir, FileItem fitem, long myuOpk) {
		if (fitem.ownerUopk == myuOpk) {
			return getPrevImagePath(cachdir, fitem.fileuid, true);
		}
		else {
			return getPrevImagePath(cachdir, fitem.fileid, false);
		}

	}
	
	/**
	 * Example: cachdir "/c", fuid 42 and isUID true give "/c/uid_42.jpg". With isUID false the
	 * result is "/c/sid_42.jpg".
	 */
	public static String getPrevImagePath(String cachdir, long fuid, boolean isUID) {
		String path = cachdir + File.separator;
		if (isUID) {
			path += "uid_" + fuid + ".jpg";
		}
		else {
			path += "sid_" + fuid + ".jpg";
		}
		return path;
	}

}

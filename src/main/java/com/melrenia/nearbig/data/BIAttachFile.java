/*
 * Describes one file attached to a BoardItem, with id, type, thumbnail flag, size and optional
 * thumbnail text, and converts both to a Parcel and to a semicolon string. The string constructor
 * and toString use the same layout, and readFromParcel must read fields in the order writeToParcel
 * writes them. Only these six fields travel in either form. The parent link, itemPos and the two
 * FileItem lists do not, so a copy rebuilt from a Parcel has no parent until setParent is called.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrenia.util.ToolTip;

import java.util.ArrayList;

public class BIAttachFile implements Parcelable {

	public static final Parcelable.Creator<BIAttachFile> CREATOR = new Parcelable.Creator<BIAttachFile>() {
        public BIAttachFile createFromParcel(Parcel in) {
            return new BIAttachFile(in);
        }

        public BIAttachFile[] newArray(int size) {
            return new BIAttachFile[size];
        }
    };
	
	
	private BoardItem _parent = null;
	
	public long fileId;
	public int fileType;
	public int existThumb;
	public int fileW;
	public int fileH;
	public String thumbData;
	
	public int itemPos = 0;

	public void setParent(BoardItem bi) { _parent = bi; }
	public BoardItem getParent() { return _parent; }
	
	public ArrayList<FileItem> _sfileItems;
	public ArrayList<FileItem> _cfileItems;
	public BIAttachFile(Parcel in) {
		readFromParcel(in);
	}
	
	public BIAttachFile(BoardItem parent) {
		_parent = parent;
	}
	public BIAttachFile(BoardItem parent, long fid, int ftype, int thumb, int w, int h, String data) {
		_parent = parent;
		fileId = fid;
		fileType = ftype;
		existThumb = thumb;
		fileW = w;
		fileH = h;
		thumbData = data;
	}
	
	// fileinfos: fileId;fileType;existThumb;fileW;fileH[;ZZ:thumbData]
	public BIAttachFile(BoardItem parent, String fileinfos) {
		_parent = parent;
		
		
			// The thumbnail text is cut off first, so it may itself contain ';'. E.g.
			// "7;1;1;320;240;ZZ:abc" yields thumbData "abc" and fields 7, 1, 1, 320, 240.
			int fidx = fileinfos.indexOf(";ZZ:");
			if (fidx > 0) {
				thumbData = fileinfos.substring(fidx+4);
				fileinfos = fileinfos.substring(0, fidx);
			}
			else {
				thumbData = null;
			}
			
			String[] tok = fileinfos.split(";");
			// With fewer than five fields the numeric values stay 0.
			if (tok != null && tok.length >= 5) {
				fileId = ToolTip.getLongValue(tok[0]);
				fileType = ToolTip.getIntValue(tok[1]);
				existThumb = ToolTip.getIntValue(tok[2]);
				fileW = ToolTip.getIntValue(tok[3]);
				fileH = ToolTip.getIntValue(tok[4]);
			}
		
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(fileId);
		dest.writeInt(fileType);
		dest.writeInt(existThumb);
		dest.writeInt(fileW);
		dest.writeInt(fileH);
		dest.writeString(thumbData);
	}

    protected void readFromParcel(Parcel in) {
    	fileId = in.readLong();
    	fileType = in.readInt();
    	existThumb = in.readInt();
    	fileW = in.readInt();
    	fileH = in.readInt();
    	thumbData = in.readString();
    }

    
 	public String toString() {
 		
 		StringBuilder sb = new StringBuilder();
 		sb.append(fileId).append(";")
 			.append(fileType).append(";")
 			.append(existThumb).append(";")
 			.append(fileW).append(";")
 			.append(fileH);
 		// Thumbnail text is written only when existThumb is 1, so with any other flag a string
 		// round trip leaves thumbData null.
 		if (existThumb == 1) {
 			sb.append(";ZZ:").append(thumbData);
 		}
 		
 		return sb.toString();
 	}
	
	
}

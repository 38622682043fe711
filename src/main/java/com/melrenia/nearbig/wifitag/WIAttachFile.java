/*
 * Holds the metadata for one file attached to a Wi-Fi bookmark item: id, type, thumbnail flag,
 * width, height and thumbnail text. It can be built from separate values, parsed from a
 * semicolon-separated string, or restored from a Parcel. toString writes the same string form that
 * the string constructor reads back. The Parcel form carries only these six values, so the parent
 * item and the file lists are not restored.
 */
package com.melrenia.nearbig.wifitag;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.util.ToolTip;

import java.util.ArrayList;

public class WIAttachFile implements Parcelable {
	public long fileId;
	public int fileType;
	public int existThumb;
	public int fileW;
	public int fileH;
	public String thumbData;
	
	/**
	 * WIAttachFileFetcher.getId reads the parent's sKey through getParent, so the parent must be
	 * set before the fetcher uses it. An instance rebuilt from a Parcel has no parent until
	 * setParent is called.
	 */
	private WifiTagBookmarkItem _parent;
	public void setParent(WifiTagBookmarkItem wi){ _parent = wi; }
	public WifiTagBookmarkItem getParent(){ return _parent; }
	
	public ArrayList<FileItem> _cfileItems;
	public ArrayList<FileItem> _sfileItems;
	public int itemPos = 0;
	
	public WIAttachFile(Parcel in){
		readFromParcel(in);
	}
	
	public WIAttachFile(WifiTagBookmarkItem parent){
		_parent = parent;
	}
	
	public WIAttachFile(WifiTagBookmarkItem parent, long fid, int ftype, int thumb, int w, int h, String data){
		_parent = parent;
		fileId = fid;
		fileType = ftype;
		existThumb = thumb;
		fileW = w;
		fileH = h;
		thumbData = data;
	}
	
	/**
	 * For example, "12;1;1;640;480;ZZ:abc" gives thumbData "abc", and the rest "12;1;1;640;480"
	 * fills the five numbers in order. A ";ZZ:" at index 0 is not treated as a marker. With fewer
	 * than five tokens, the numeric fields stay 0.
	 */
	public WIAttachFile(WifiTagBookmarkItem parent, String fileinfos){
		_parent = parent;
		
		int fidx = fileinfos.indexOf(";ZZ:");
		if(fidx > 0){
			thumbData = fileinfos.substring(fidx+4);
			fileinfos = fileinfos.substring(0, fidx);
		}else{
			thumbData = null;
		}
		
		String[] tok = fileinfos.split(";");
		if(tok != null && tok.length >= 5){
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
		// The write order here must match the read order in readFromParcel exactly, or every field
		// after a mismatch is read wrongly.
		dest.writeLong(fileId);
		dest.writeInt(fileType);
		dest.writeInt(existThumb);
		dest.writeInt(fileW);
		dest.writeInt(fileH);
		dest.writeString(thumbData);
	}
	
	protected void readFromParcel(Parcel in){ 
		fileId = in.readLong();
		fileType = in.readInt();
		existThumb = in.readInt();
		fileW = in.readInt();
		fileH = in.readInt();
		thumbData = in.readString();
	}
	
	public static final Parcelable.Creator<WIAttachFile> CREATOR = new Parcelable.Creator() {
		public WIAttachFile createFromParcel(Parcel source) {	    	
			return new WIAttachFile(source);
		}

		public WIAttachFile[] newArray(int size) {
			return new WIAttachFile[size];
		}
	};
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(fileId).append(";")
		.append(fileType).append(";")
		.append(existThumb).append(";")
		.append(fileW).append(";")
		.append(fileH);
		// The thumbnail part is written only when existThumb is 1, so thumbData is dropped from
		// the string for any other flag value.
		if(existThumb == 1){
			sb.append(";ZZ:").append(thumbData);
		}
		
		return sb.toString();
	}
}

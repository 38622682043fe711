/*
 * Holds one emoticon's identity and type codes and carries it across Android Parcels.
 * writeToParcel and readFromParcel handle the same nine fields in the same order, so CREATOR can
 * rebuild an equal object from the bytes.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

// 이모티콘 정보 표현
public class EmoData implements Parcelable
{
	public long _id;
	public String name;
	public String gname;
	
	public int kind;
	public int authtype;
	public int type;
	public int rctype;
	public String rcuri;
	public int sendtype;
	
	/**
	 * Sets only _id. The strings stay null and every int stays 0 until they are assigned.
	 */
	public EmoData(long _id) {
		this._id = _id;
	}
	
	public EmoData(long _id, String name, String gname, 
				   int kind, int authtype, int type, 
				   int rctype, String rcuri, int sendtype) {
		this._id      = _id;
		this.name     = name;
		this.gname    = gname;
		this.kind     = kind;
		this.authtype = authtype;
		this.type     = type;
		this.rctype   = rctype;
		this.rcuri    = rcuri;
		this.sendtype = sendtype;
	}

	/**
	 * Wraps gname and name, joined by an underscore, in parentheses after a leading \b escape. For
	 * example, gname "smile" and name "01" give \b(smile_01). A null part appears as the text
	 * null.
	 */
	public String getEmoPattern() {
		// 이모티콘 패턴을 만들어줌.
		return  "\b" + "(" + gname + "_" + name + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel exactly, because Parcel data carries no field
		// names. Changing one side without the other shifts every later value.
		dest.writeLong(_id);
		dest.writeString(name);
		dest.writeString(gname);
		
		dest.writeInt(kind);
		dest.writeInt(authtype);
		dest.writeInt(type);
		dest.writeInt(rctype);
		dest.writeString(rcuri); 
		dest.writeInt(sendtype);
	}
	
	public EmoData(Parcel in) {
		readFromParcel(in);
	}
	
    public static final Creator<EmoData> CREATOR = new Creator<EmoData>() {
        @Override
        public EmoData createFromParcel(Parcel in) {
            return new EmoData(in);
        }

        @Override
        public EmoData[] newArray(int size) {
            return new EmoData[size];
        }
    };
	
	private void readFromParcel(Parcel in)
	{
		_id = in.readLong();
		name = in.readString();
		gname = in.readString();
		
		kind = in.readInt();
		authtype = in.readInt();
		type = in.readInt();
		rctype = in.readInt();
		rcuri = in.readString(); 
		sendtype = in.readInt();
		
	}
	
}

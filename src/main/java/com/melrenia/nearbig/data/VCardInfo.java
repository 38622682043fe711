/*
 * Carries one contact-card payload between Android components as a Parcelable: display strings, a
 * receive-type code defaulting to VCARD_RCTYPE_STR, a message id, a file name, a title and a group
 * type. writeToParcel and readFromParcel share one field order, and CREATOR rebuilds an instance
 * through the Parcel constructor.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VCardInfo implements Parcelable {
	public static final int VCARD_RCTYPE_STR = 0;
	public static final int VCARD_RCTYPE_FILE = 1;



	public int cnt = 0;
	/**
	 * The list is created here because readFromParcel fills this existing list through
	 * readStringList, which cannot write into a null list.
	 */
	public ArrayList<String> displayItems = new ArrayList<String>();
	public int rctype = VCARD_RCTYPE_STR;
	public String rcinfo;
	public long msgid;
	public String vardFile = null;
	public String title;
	public String grouptype;

	public VCardInfo() {
	}

	public VCardInfo(Parcel in) {
		this.readFromParcel(in);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// implements Parcelable
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents(){
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match readFromParcel field by field, or the strings and numbers
		// shift into the wrong fields.
		dest.writeInt(cnt);
		dest.writeStringList(displayItems);
		dest.writeInt(rctype);
		dest.writeString(rcinfo);
		dest.writeLong(msgid);
		dest.writeString(vardFile);
		dest.writeString(title);
		dest.writeString(grouptype);
	}

	protected void readFromParcel(Parcel in) {
		cnt = in.readInt();
		in.readStringList(displayItems);
		rctype = in.readInt();
		rcinfo = in.readString();
		msgid = in.readLong();
		vardFile = in.readString();
		title = in.readString();
		grouptype = in.readString();
	}

	public static final Creator<VCardInfo> CREATOR = new Creator() {
		@Override
		public VCardInfo createFromParcel(Parcel source) {
			return new VCardInfo(source);
		}

		@Override
		public VCardInfo[] newArray(int size) {
			return new VCardInfo[size];
		}
	};

}

/*
 * Holds one versioned secret key of a moim: a row id, the moim id, a key version, the raw key
 * bytes and a modification time. In a parcel, the key bytes travel as a hex string through
 * ByteUtils. A null key is written as a null string and reads back as null.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrenia.util.ByteUtils;

/**
 secure_key 전용 다중버전 테이블
 */
public class MoimSecKeysItem implements Parcelable {
	private long    id;
	private long    moimID;
	private long    secretKeyVer;
	/**
	 * The constructor and the setter store the caller's array itself, not a copy, and getSecretKey
	 * hands out that same array.
	 */
	private byte[]  secretKey 	= null;
	private long    modifiedTime;
	
	public MoimSecKeysItem(
			long id, 
			long moimID, 
			long secretKeyVer,
			byte[] secretKey, 
			long modifiedTime) {

		this.id				= id;
		this.moimID			= moimID;
		this.secretKeyVer	= secretKeyVer;
		this.secretKey		= secretKey;
		this.modifiedTime	= modifiedTime;
	}

	public MoimSecKeysItem(Parcel source) {
		readFromParcel(source);
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getMoimID() {
		return moimID;
	}
	public void setMoimID(long moimID) {
		this.moimID = moimID;
	}
	public long getSecretKeyVer() {
		return secretKeyVer;
	}
	public void setSecretKeyVer(long secretKeyVer) {
		this.secretKeyVer = secretKeyVer;
	}
	public byte[] getSecretKey() {
		return secretKey;
	}
	public void setSecretKey(byte[] secretKey) {
		this.secretKey = secretKey;
	}
	public long getModifiedTime() {
		return modifiedTime;
	}
	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The key is written as hex text between secretKeyVer and modifiedTime; readFromParcel decodes
	 * it at the same position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(moimID);
		dest.writeLong(secretKeyVer);
		if( null != secretKey) {
			dest.writeString(ByteUtils.toHexString(secretKey));
		} else {
			dest.writeString(null);
		}
		dest.writeLong(modifiedTime);
	}

	private void readFromParcel(Parcel source) {
		this.id				= source.readLong();
		this.moimID			= source.readLong();
		this.secretKeyVer	= source.readLong();
		// Set to null first, so a null string read from the parcel leaves no key.
		this.secretKey   	= null;
		
		String key = source.readString();
		if(null != key) {
			this.secretKey = ByteUtils.toBytesFromHexString(key);
		}
	
		this.modifiedTime	= source.readLong();
	}
	
	public static final Parcelable.Creator<MoimSecKeysItem> CREATOR = new Parcelable.Creator<MoimSecKeysItem>() {
		public MoimSecKeysItem createFromParcel(Parcel in) {
			return new MoimSecKeysItem(in);
		}

		public MoimSecKeysItem[] newArray(int size) {
			return new MoimSecKeysItem[size];
		}
	};
	
}

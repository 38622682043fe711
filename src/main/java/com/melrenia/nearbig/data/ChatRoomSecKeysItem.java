/*
 * Holds one stored secret-key version of a chat room and carries it across Parcel boundaries,
 * writing and reading its five fields in the same order.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One version of a secure chat room's key (a ChatRoomSecKeys row).
 */
public class ChatRoomSecKeysItem implements Parcelable {
	private long    id;
	private long    roomID;
	private long    secretKeyVer;
	private byte[]  secretKey;
	private long    modifiedTime;

	public ChatRoomSecKeysItem(long id, long roomID, long secretKeyVer, byte[] secretKey, long modifiedTime) {
		this.id				= id;
		this.roomID			= roomID;
		this.secretKeyVer	= secretKeyVer;
		this.secretKey		= secretKey;
		this.modifiedTime	= modifiedTime;
	}

	public void setId(long id) {
		this.id = id;
	}
	public long getRoomID() {
		return roomID;
	}
	public long getSecretKeyVer() {
		return secretKeyVer;
	}
	/**
	 * Returns the array itself, not a copy, so changes made by the caller alter this item.
	 */
	public byte[] getSecretKey() {
		return secretKey;
	}
	public long getModifiedTime() {
		return modifiedTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the constructor arguments read in createFromParcel: id, roomID,
		// secretKeyVer, secretKey, modifiedTime.
		dest.writeLong(id);
		dest.writeLong(roomID);
		dest.writeLong(secretKeyVer);
		dest.writeByteArray(secretKey);
		dest.writeLong(modifiedTime);
	}

	public static final Parcelable.Creator<ChatRoomSecKeysItem> CREATOR = new Parcelable.Creator<ChatRoomSecKeysItem>() {
		public ChatRoomSecKeysItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads follow the write order; a null
			// key written by writeByteArray comes back as null.
			return new ChatRoomSecKeysItem(in.readLong(), in.readLong(), in.readLong(), in.createByteArray(), in.readLong());
		}

		public ChatRoomSecKeysItem[] newArray(int size) {
			return new ChatRoomSecKeysItem[size];
		}
	};
}

/*
 * Holds one reply posted on a shared Wi-Fi entry, with its own number, the Wi-Fi keys it belongs
 * to, the writer's number, contact and name, the text and the write time. It moves between Android
 * components as a Parcelable. writeToParcel and readFromParcel must handle the fields in the same
 * order, and that order starts with wifiKey and sKey rather than repNo as declared. CREATOR
 * rebuilds an instance through the Parcel constructor.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareWifiRepItem implements Parcelable {

	/**
	 * The number fields start at 0, so an item made with the no-argument constructor reports 0
	 * until a setter runs.
	 */
	private long repNo = 0;           // 고유번호
	private long wifiKey = 0;           // 와이파이 키
	private long sKey = 0;           // 와이파이의 고유번호
	private long writerUopk = 0;           // 작성자의 번호
	/**
	 * The String fields start as null, and Parcel.writeString and readString carry null through
	 * unchanged.
	 */
	private String writerPhone; // 작성자의 연락처;
	private String writerName; // 작성자의 이름;
	private String contents; // 내용
	private long writeTime = 0;           // 작성시간

	public ShareWifiRepItem() {

	}

	public ShareWifiRepItem(Parcel in) {
		this.readFromParcel(in);
	}

	public long getRepNo() {
		return repNo;
	}

	public void setRepNo(long repNo) {
		this.repNo = repNo;
	}

	public long getWifiKey() {
		return wifiKey;
	}

	public void setWifiKey(long wifiKey) {
		this.wifiKey = wifiKey;
	}

	public long getsKey() {
		return sKey;
	}

	public void setsKey(long sKey) {
		this.sKey = sKey;
	}

	public long getWriterUopk() {
		return writerUopk;
	}

	public void setWriterUopk(long writerUopk) {
		this.writerUopk = writerUopk;
	}

	public String getWriterPhone() {
		return writerPhone;
	}

	public void setWriterPhone(String writerPhone) {
		this.writerPhone = writerPhone;
	}

	public String getWriterName() {
		return writerName;
	}

	public void setWriterName(String writerName) {
		this.writerName = writerName;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public long getWriteTime() {
		return writeTime;
	}

	public void setWriteTime(long writeTime) {
		this.writeTime = writeTime;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// implements Parcelable
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int describeContents() {
		// Returning 0 declares that the flattened content holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the format. Any change must be repeated in readFromParcel, or values
		// shift into neighbouring fields of the same type with no error.
		dest.writeLong(wifiKey);
		dest.writeLong(sKey);
		dest.writeLong(repNo);
		dest.writeLong(writerUopk);
		dest.writeString(writerPhone);
		dest.writeString(writerName);
		dest.writeString(contents);
		dest.writeLong(writeTime);


	}

	/**
	 * This is only reached through the Parcel constructor, and it reads in exactly the order
	 * writeToParcel wrote.
	 */
	private void readFromParcel(Parcel in) {
		wifiKey = in.readLong();
		sKey = in.readLong();
		repNo = in.readLong();
		writerUopk = in.readLong();
		writerPhone = in.readString();
		writerName = in.readString();
		contents = in.readString();
		writeTime = in.readLong();
	}

	public static final Creator<ShareWifiRepItem> CREATOR = new Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			return new ShareWifiRepItem(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new ShareWifiRepItem[size];
		}
	};


}

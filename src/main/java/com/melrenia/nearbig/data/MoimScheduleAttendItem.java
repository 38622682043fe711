/*
 * Carries one user's attendance answer for one schedule day. It is keyed by the common schedule
 * PK, the day PK, the moim PK and the user PK, and it can be passed in a Parcel. writeToParcel and
 * readFromParcel must list the six fields in the same order, or values land in the wrong fields.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MoimScheduleAttendItem implements Parcelable {
	
    private long 	_id;//db primary key
    private long 	msSeq;		//일정공통 PK
    private long 	msdSeq;		//일정일자 PK
    private long 	moimId;		//모임정보 PK	
    private long 	uopk;		//사용자PK		
    private String 	attendYn;	//참석여부 (Y:참석, N:불참)
	
    public long get_id() {
		return _id;
	}
	public void set_id(long _id) {
		this._id = _id;
	}
	public long getMsSeq() {
		return msSeq;
	}
	public void setMsSeq(long msSeq) {
		this.msSeq = msSeq;
	}
	public long getMsdSeq() {
		return msdSeq;
	}
	public void setMsdSeq(long msdSeq) {
		this.msdSeq = msdSeq;
	}
	public long getMoimId() {
		return moimId;
	}
	public void setMoimId(long moimId) {
		this.moimId = moimId;
	}
	public long getUopk() {
		return uopk;
	}
	public void setUopk(long uopk) {
		this.uopk = uopk;
	}
	public String getAttendYn() {
		return attendYn;
	}
	public void setAttendYn(String attendYn) {
		this.attendYn = attendYn;
	}

	/**
	 * For callers that fill fields through setters; until then the longs are 0 and attendYn is
	 * null.
	 */
	public MoimScheduleAttendItem() { }
	
	public MoimScheduleAttendItem(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes five longs and then the string; MoimScheduleDayItem nests this output in its two
	 * typed lists.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeLong(msSeq);
		dest.writeLong(msdSeq);
		dest.writeLong(moimId);
		dest.writeLong(uopk);
		dest.writeString(attendYn);
	}

	public static final Parcelable.Creator<MoimScheduleAttendItem> CREATOR = new Parcelable.Creator<MoimScheduleAttendItem>() {
		public MoimScheduleAttendItem createFromParcel(Parcel in) {
			return new MoimScheduleAttendItem(in);
		}

		public MoimScheduleAttendItem[] newArray(int size) {
			return new MoimScheduleAttendItem[size];
		}
	};
	
	/**
	 * Reads back in write order; attendYn comes back null if it was null when written.
	 */
	private void readFromParcel(Parcel source) {
		_id     	= source.readLong();
		msSeq   	= source.readLong();
		msdSeq  	= source.readLong();
		moimId  	= source.readLong();
		uopk		= source.readLong();
		attendYn 	= source.readString();
	}
	

}

/*
 * Holds one day of a moim schedule: its time range, alarm time, attendance counts, and two lists
 * of MoimScheduleAttendItem, one for attendees and one for absentees. It travels in
 * MoimScheduleItem's day list and is rebuilt from a parcel using the same field order used for
 * writing. The counts are kept separately from the lists, so cntAttendY is not derived from the
 * attendee list's size.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MoimScheduleDayItem implements Parcelable {

    private long 			_id; 			//db primary key
    private String 			searchDay;		//현재조회하고있는일자
    private long 			msSeq;			//일정공통 PK
    private long 			gpk;			//그룹PK
    private long 			moimId;			//모임정보 PK	
    private int 			attendDH;		//참석체크여부
    private long 			stTime;			//일정시작일
    private long 			endTime;		//일정종료일
    private long 			alrimTime;		//알림설정시간
    private int 			cntAttendY;		//일정참석 테이블의 참석자Y수
    private int 			cntAttendN;		//일정참석 테이블의 참석자N수
    /**
     * Both lists start empty so that readTypedList has a list to fill; they are parceled after
     * every scalar field.
     */
    private ArrayList<MoimScheduleAttendItem> 	
    						arrMsaYItem = new ArrayList<MoimScheduleAttendItem>();			//모임일정참석 (참석) 아이템
    private ArrayList<MoimScheduleAttendItem> 	
	    					arrMsaNItem = new ArrayList<MoimScheduleAttendItem>();			//모임일정참석 (불참) 아이템
    
	
	public MoimScheduleDayItem() { }
	
	public MoimScheduleDayItem(Parcel source) {
		readFromParcel(source);
	}
    
	public String getSearchDay() {
		return searchDay;
	}
	public void setSearchDay(String searchDay) {
		this.searchDay = searchDay;
	}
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
	public long getGpk() {
		return gpk;
	}
	public void setGpk(long gpk) {
		this.gpk = gpk;
	}
	public long getMoimId() {
		return moimId;
	}
	public void setMoimId(long moimId) {
		this.moimId = moimId;
	}
	public int getAttendDH() {
		return attendDH;
	}
	public void setAttendDH(int attendDH) {
		this.attendDH = attendDH;
	}
	public long getStTime() {
		return stTime;
	}
	public void setStTime(long stTime) {
		this.stTime = stTime;  
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public long getAlrimTime() {
		return alrimTime;
	}
	public void setAlrimTime(long alrimTime) {
		this.alrimTime = alrimTime;
	}
	/**
	 * Only appends to the attendee list; cntAttendY is not changed, so callers must keep the count
	 * in step themselves.
	 */
	public void addAttendY(MoimScheduleAttendItem item) {
		arrMsaYItem.add(item);
	}
	public int getCntAttendY() {
		return cntAttendY;
	}
	public void setCntAttendY(int cntAttendY) {
		this.cntAttendY = cntAttendY;
	}
	public int getCntAttendN() {
		return cntAttendN;
	}
	public void setCntAttendN(int cntAttendN) {
		this.cntAttendN = cntAttendN;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * searchDay is written after the counts even though it is declared first; any new field needs
	 * the same slot here and in readFromParcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_id);
		dest.writeLong(msSeq);
		dest.writeLong(gpk);
		dest.writeLong(moimId);
		dest.writeInt(attendDH);
		dest.writeLong(stTime);
		dest.writeLong(endTime);
		dest.writeLong(alrimTime);
		dest.writeInt(cntAttendY);
		dest.writeInt(cntAttendN);
		dest.writeString(searchDay);
		// writeTypedList stores the list size, then each item through
		// MoimScheduleAttendItem.writeToParcel.
		dest.writeTypedList(arrMsaYItem);
		dest.writeTypedList(arrMsaNItem);
	}

	public static final Parcelable.Creator<MoimScheduleDayItem> CREATOR = new Parcelable.Creator<MoimScheduleDayItem>() {
		public MoimScheduleDayItem createFromParcel(Parcel in) {
			return new MoimScheduleDayItem(in);
		}

		public MoimScheduleDayItem[] newArray(int size) {
			return new MoimScheduleDayItem[size];
		}
	};
	
	/**
	 * Runs only from the Parcel constructor, so both lists are still empty when they are read
	 * into.
	 */
	private void readFromParcel(Parcel source) {
		_id     	= source.readLong();
		msSeq    	= source.readLong();
		gpk  		= source.readLong();
		moimId  	= source.readLong();
		attendDH	= source.readInt();
		stTime  	= source.readLong();
		endTime 	= source.readLong();
		alrimTime 	= source.readLong();
		cntAttendY  = source.readInt();
		cntAttendN  = source.readInt();
		searchDay   = source.readString();
		// Each entry is rebuilt by the attend item's CREATOR, so that class's field order affects
		// this read too.
		source.readTypedList(arrMsaYItem, MoimScheduleAttendItem.CREATOR);
		source.readTypedList(arrMsaNItem, MoimScheduleAttendItem.CREATOR);
	}	
}

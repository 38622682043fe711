/*
 * Represents a moim schedule entry: a type code, the owner, the user's own attendance answer, a
 * secrecy flag, an encoding marker and a key version, plus a list of MoimScheduleDayItem days. A
 * single writeToParcel call carries the whole tree, because the scalars come first, then the day
 * list, and each day nests its two attendance lists. readFromParcel mirrors this write order
 * exactly.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MoimScheduleItem implements Parcelable {
	
	/**
	 * The type codes are 0, 51 and 52; nothing in this class checks that msType holds one of them.
	 */
	public final static int MS_TYPE_SCHEDULE 	= 0;	// 일반일정
	public final static int MS_TYPE_EVENT		= 51;	// 이벤트
	public final static int MS_TYPE_MEMBER_BIRTH= 52;	// 모임 멤버 생일

    private int			msType;			//일정타입 (0:일반일정 51:이벤트)
    private long		msSeq;			//일정공통 PK
    private long 		gpk;			//그룹 PK
    private long 		moimId;			//모임정보 PK
    private String 		moimTitle;		//모임 제목
    private long 		ownerUopk;		//그룹장정보 PK (ownerUopk)
    private String 		strCal;			//이벤트일정행사내용
    private String 		attendYn;			//본인참석여부
    /**
     * isSecret starts as "N", encoded as 0 and secKeyVer as -1; readFromParcel overwrites all
     * three with the parceled values.
     */
    private String 		isSecret  = "N";	//그룹전용여부 (기본 N)
    private int 		encoded   = 0;//평문
    private long 		secKeyVer = -1; // 복호화에 사용될 key pair id
    
    private ArrayList<MoimScheduleDayItem> 	
	    				arrMsdItem = new ArrayList<MoimScheduleDayItem>();			//일정일자 아이템

	public MoimScheduleItem() { }
	
	public MoimScheduleItem(Parcel source) {
		readFromParcel(source);
	}
    
    public String getMoimTitle() {
		return moimTitle;
	}
	public void setMoimTitle(String moimTitle) {
		this.moimTitle = moimTitle;
	}
	public int getMsType() {
		return msType;
	}
	public void setMsType(int msType) {
		this.msType = msType;
	}
	public long getMsSeq() {
		return msSeq;
	}
	public void setMsSeq(long msSeq) {
		this.msSeq = msSeq;
	}
	public long getMoimId() {
		return moimId;
	}
	public void setMoimId(long moimId) {
		this.moimId = moimId;
	}
	public long getGpk() {
		return gpk;
	}
	public void setGpk(long gpk) {
		this.gpk = gpk;
	}
	public long getOwnerUopk() {
		return ownerUopk;
	}
	public void setOwnerUopk(long ownerUopk) {
		this.ownerUopk = ownerUopk;
	}
	public String getStrCal() {
		return strCal;
	}
	public void setStrCal(String strCal) {
		this.strCal = strCal;
	}
	public String getAttendYn() {
		return attendYn;
	}
	public void setAttendYn(String attendYn) {
		this.attendYn = attendYn;
	}
	public String getIsSecret() {
		return isSecret;
	}
	public void setIsSecret(String isSecret) {
		this.isSecret = isSecret;
	}
	public int getEncoded() {
		return encoded;
	}
	public void setEncoded(int encoded) {
		this.encoded = encoded;
	}
	public long getSecKeyVer() {
		return secKeyVer;
	}
	public void setSecKeyVer(long secKeyVer) {
		this.secKeyVer = secKeyVer;
	}
	/**
	 * Appends with no sorting or duplicate check, so days keep the order in which they were added.
	 */
	public void addMoimScheduleDayItem(MoimScheduleDayItem item) {
		arrMsdItem.add(item);
	}
	/**
	 * Returns a new array on each call; changing the array does not change the list, though the
	 * day objects are shared.
	 */
	public MoimScheduleDayItem[] getMoimScheduleDayItemList() {
		return arrMsdItem.toArray(new MoimScheduleDayItem[0]);
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * isSecret, encoded and secKeyVer sit between attendYn and the day list; readFromParcel must
	 * read them at that same position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(msType);
		dest.writeLong(msSeq);
		dest.writeLong(gpk);
		dest.writeLong(moimId);
		dest.writeString(moimTitle);
		dest.writeLong(ownerUopk);
		dest.writeString(strCal);
		dest.writeString(attendYn);
 
		dest.writeString(isSecret);
		dest.writeInt(encoded);
		dest.writeLong(secKeyVer);
		
		// Each day writes its own scalars and then its two attendance lists, so the parcel's size
		// grows with days times attendees.
		dest.writeTypedList(arrMsdItem);
	}

	public static final Parcelable.Creator<MoimScheduleItem> CREATOR = new Parcelable.Creator<MoimScheduleItem>() {
		public MoimScheduleItem createFromParcel(Parcel in) {
			return new MoimScheduleItem(in);
		}

		public MoimScheduleItem[] newArray(int size) {
			return new MoimScheduleItem[size];
		}
	};
	
	/**
	 * Called only from the Parcel constructor, while arrMsdItem is still empty.
	 */
	private void readFromParcel(Parcel source) {
		msType  	= source.readInt();
		msSeq    	= source.readLong();
		gpk  		= source.readLong();
		moimId  	= source.readLong();
		moimTitle   = source.readString();
		ownerUopk   = source.readLong();
		strCal   	= source.readString();
		attendYn    = source.readString();

		isSecret	= source.readString();
		encoded		= source.readInt();
		secKeyVer   = source.readLong();
		
		// Days are rebuilt through MoimScheduleDayItem.CREATOR, which in turn reads each day's
		// attendance lists.
		source.readTypedList(arrMsdItem, MoimScheduleDayItem.CREATOR);
	}
	

}

/*
 * Holds one member of a moim on top of BaseMember, adding a join status, a request message and a
 * cdName. Static helpers turn a pair of join status and status into an owner check, a list label
 * and a text color. A parcel carries BaseMember's fields first, then join status, uopk and cdName;
 * reqMsg is not written, so it comes back null after a parcel round trip.
 */
package com.melrenia.nearbig.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrenia.nearbig.R;

public class MoimMember extends BaseMember {
	public static final int COLOR_OWNER	  = 0xFF0000CD;
	public static final int COLOR_MYGROUP = 0xFF3B5B88;
	public static final int COLOR_ACTIVE  = 0xFF000000;
	public static final int COLOR_INACTIVE= 0xFFD3D3D3;
	
	private String 		reqMsg;
	private String 		cdName; // 그룹으로 부터 받은 상태 값.

	/**
	 * Passes -1 as join status and 0 as photo id, so a member built this way fails
	 * isMemberJoinsInGroup and isMoimOwner until setJoinStatus is called.
	 */
	public MoimMember(long id, String phoneNum, String name, String info, int status, long uopk) {
		this(id, phoneNum, name, info, status, -1, uopk, 0L);
	} 
	
	/**
	 * BaseMember takes uopk before status, the reverse of this signature; join status goes into
	 * the inherited _mbstatus field.
	 */
	public MoimMember(long id, String phoneNum, String name, String info, int status, int joinstatus, long uopk, long photoid) {
		super(id, phoneNum, name, info, uopk, status, photoid);
		_mbstatus = joinstatus;
	} 
	
	public MoimMember(Parcel source) {
		super(source);
	}

	public int getJoinStatus() {
		return _mbstatus;
	}
	
	public void setJoinStatus(int joinstatus) {
		_mbstatus = joinstatus;
	}
	
	public String getReqMsg() {
		return reqMsg;
	}

	public void setReqMsg(String reqMsg) {
		this.reqMsg = reqMsg;
	}
	
	public String getCdName() {
		return cdName;
	}

	public void setCdName(String cdName) {
		this.cdName = cdName;
	}
	
	/**
	 * Appends an int, a long and a String after BaseMember's data; readFromParcel must read them
	 * back in the same order and types.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(_mbstatus);
		dest.writeLong(_uopk);
		dest.writeString(cdName);
	}
	
	@Override
	protected void readFromParcel(Parcel source) { 
		super.readFromParcel(source);
		_mbstatus  = source.readInt();
		_uopk      = source.readLong();
		cdName     = source.readString();
	}
	
	public static final Parcelable.Creator<MoimMember> CREATOR = new Parcelable.Creator<MoimMember>() {
		public MoimMember createFromParcel(Parcel in) { return new MoimMember(in); }
		public MoimMember[] newArray(int size) { return new MoimMember[size]; }
	};
	
	/**
	 * The phone number serves as the item key, so two members with the same number share an id.
	 */
	public String getItemId() {
		return phoneNum;
	}
	
	/**
	 * Adds the lb_moim_notjoin label only when status is 2; e.g. status 2 gives "name(label)",
	 * while status 1 gives just the name.
	 */
	public String getDisplayListText(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.name);

		if (_status == 2)
			sb.append("("+ context.getString(R.string.lb_moim_notjoin) +")");
		
		return sb.toString();
	}
	
	/**
	 * True only for join status 1 with status 2, stricter than isMemberJoinsInGroup, which also
	 * accepts status 1.
	 */
	public final static boolean isMoimOwner( MoimMember mm ){
		return mm.getJoinStatus() == 1 && mm.getStatus() == 2;
	}
	
	/**
	 * Status 50 gives COLOR_ACTIVE whatever the join status; e.g. join -1 with status 50 is
	 * active, join 1 with status 3 is inactive.
	 */
	public final static int getMemberTextColor( MoimMember mm ){
		
		return (isMemberJoinsInGroup(mm.getJoinStatus(), mm.getStatus()) || mm.getStatus() == 50) ? COLOR_ACTIVE : COLOR_INACTIVE;
	}
	
	public final static boolean isMemberJoinsInGroup( int joinStatus, int status ){
		return (joinStatus == 1 && (status == 2 || status == 1));
	}
	 
	/**
	 * Joined pairs give an empty string; any other pair gives the label with a leading space,
	 * ready to append after a name.
	 */
	public static String getMemberStatus( Context context, int joinStatus, int status ){
		return isMemberJoinsInGroup(joinStatus, status) ? "" : " ("+ context.getString(R.string.lb_moim_notjoin) +")";
	}
}

/*
 * Holds one group's identity, owner, member counts, sharing, location and notification state, plus
 * its member list and secret key list, and carries it across Android Parcels. Display helpers
 * build text or simple HTML from Context string resources. Status 1 shows accepted and total
 * counts, and any other status shows only the total. getSecKeyItem4Ver searches the in-memory key
 * list first, then falls back to MoimTools storage and reloads the list on a hit. writeToParcel
 * and readFromParcel must walk the same fields in the same order, including the optional thumbnail
 * bytes and both typed lists.
 */
package com.melrenia.nearbig.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.moim.MoimTools;

import java.util.ArrayList;

public class MoimInfo implements Parcelable
{
	private long id;
	private String gpk;
	private String title;
	private String memo;
	private int status;
	
	private long owner_uopk;
	private String owner_name;
	private String owner_phone;
	
	private int memberCnt;
	private int acceptMemberCnt;
	
	public int addmemType;
	public long lastViewNotiSeq;
	public String lastNotiTitle;
	public int noViewNotiCnt;
	public int reqMemberCnt; 
	public int reqRejectCnt;
	public int newReqMemberCnt;
	
	public int allowSearch;
	public int bookmark;   // 즐겨찾기
	public int follow;     // 팔로우
	
	public int shareJoinType = 1;
	public String sharePassword = "";
	public String sharePasswordHint = "";
	
	public String wifiMac;
	public String wifiSsid;
	
	public long createTime;
	public int moimType;
	public long moimCopk = -1;
	public String isSecret = "N";
	
	public byte[] imsiThumb;
	public boolean hasImsiThumb;
	
	
	public String getItemId() {
		return getGPK();
	}
	
	public long getId() {
		return id;
	}
	public String getGPK() {
		return gpk;
	}
	/**
	 * Parses gpk as a decimal long. Any failure, including a null or non-numeric gpk, is swallowed
	 * and yields 0, so callers cannot tell 0 apart from a bad key.
	 */
	public long getGPKLong() {
		long lgpk = 0;
		try {
			lgpk = Long.parseLong(gpk);
		}
		catch (Exception e) {
		}
		return lgpk;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getMemo() {
		return memo;
	}
	
	public long getOwnerUOPK() {
		return owner_uopk;
	}
	public String getOwnerName() {
		return owner_name;
	}
	public String getOwnerPhone() {
		return owner_phone;
	}
	
	public int getMemberCount() {
		return memberCnt;
	}
	
	public int getAcceptMemberCount() {
		return acceptMemberCnt;
	}
	
	public int getStatus() {
		return status;
	}
	
	public long sgid = -1;
	
	/**
	 * Defaults to -1. The full constructor overwrites it, and every shorter constructor passes -1.
	 */
	private long _photoid = -1;
	
	public double latitude =999;
	public double longitude =999;
	public String locName ="";
	
	public int hasGPS;
	
	public int cgsType;
	
	public String linkedCompanyName;

	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setId(long l) {
		this.id = l;
	}

	public void setGPK(String gpk) {
		this.gpk = gpk;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
	
	public void setOwnerUOPK(long ouopk) {
		this.owner_uopk = ouopk;
	}
	
	public void setOwnerName(String oname) {
		this.owner_name = oname;
	}
	
	public void setOwnerPhone(String ophone) {
		this.owner_phone = ophone;
	}

	public void setMemberCount(int memberCnt) {
		this.memberCnt =  memberCnt;
	}
	
	public void setAcceptMemberCount(int acceptMemberCnt) {
		this.acceptMemberCnt =  acceptMemberCnt;
	}

	
	/**
	 * Null until setMembers is called. After a Parcel round trip it is an empty list rather than
	 * null, because writeToParcel sends an empty list in place of null.
	 */
	private ArrayList<MoimMember> listMembers = null;

	public ArrayList<MoimMember> getMembers() {
		return listMembers;
	}
	
	public void setMembers(ArrayList<MoimMember> listMembers) {
		this.listMembers = listMembers;
	}
	
	private String pendingMembers = null;
	
	public String getPendingMembers() {
		return pendingMembers;
	}
	
	public void setPendingMembers(String pendingMembers) {
		this.pendingMembers = pendingMembers;
	}
	
	public void setPhotoid(long photoid) {
		this._photoid = photoid;
	}
	
	public long getPhotoid() {
		return _photoid;
	}
	
	/**
	 * Besides the setter, getSecKeyItem4Ver can replace this list with one read from storage, so a
	 * caller's reference may go stale.
	 */
	private ArrayList<MoimSecKeysItem> listSecKeys = null;
	
	public ArrayList<MoimSecKeysItem> getSecKeys() {
		return listSecKeys;
	}
	
	public void setSecKeys(ArrayList<MoimSecKeysItem> listSecKeys) {
		this.listSecKeys = listSecKeys;
	}
	
	/**
	 * Returns the final element, or null when the list is null or empty. With three keys it
	 * returns index 2.
	 */
	public MoimSecKeysItem getLastSecKeyItem()
	{
		MoimSecKeysItem lastItem = null;
		
		int cnt = 0;
		if (listSecKeys != null) {
			cnt = listSecKeys.size();	
			if (cnt > 0) {
				lastItem = listSecKeys.get(cnt - 1);
			}
		}
		
		return lastItem;
	}
	
	/**
	 * Matches on getSecretKeyVer. A version missing from both memory and storage yields null and
	 * leaves the list untouched.
	 */
	public  MoimSecKeysItem getSecKeyItem4Ver(Context context, long secKeyVer)
	{
		MoimSecKeysItem keyItem = null;
		int cnt = 0;
		
		if (listSecKeys != null) {
			cnt = listSecKeys.size();
			
			// A linear scan in which the first matching version wins if versions repeat.
			for (int i = 0; i < cnt; i++) {
				if (secKeyVer == listSecKeys.get(i).getSecretKeyVer()) {
					keyItem = listSecKeys.get(i);
					break;
				}
			}
		}
		
		// 목록에 없으면 저장소에서 찾고, 찾으면 목록을 다시 읽음
		if (keyItem == null) {
			// Looks up storage by this group's id and the requested version, passing -1 as the
			// first id. On a hit the whole list is reloaded, so later calls find the key in
			// memory.
			keyItem = MoimTools.getMoimSecretKeysItem(context, -1, id, secKeyVer);
			if (keyItem != null) {
				listSecKeys = MoimTools.getMoimSecretKeysArrayList(context, id);
			}
		}
		
		return keyItem;
	}
	
	/**
	 * Example: acceptMemberCnt 3 and memberCnt 5 give "(3/5)". Any negative acceptMemberCnt, such
	 * as the -1 set by the short constructors, drops that part and gives "(5)".
	 */
	public String getDisplayAttandeeInfo()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("(");
		
		if (acceptMemberCnt > -1) {
			sb.append(acceptMemberCnt).append("/");
		}
		
		sb.append(memberCnt).append(")");
		
		return sb.toString();
	}
	
	public String getDetailText(Context context)
	{
		return getDetailText(context, null);
	}
	
	/**
	 * members is optional and adds a bracketed line only when non-null. The status check picks
	 * between the two party count resources.
	 */
	public String getDetailText(Context context, String members)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(context.getString(R.string.lb_common_groupname) + ":").append(title).append("\n");
		// A null owner_name prints as empty here, unlike getDetailHtml, which falls back to the
		// phone.
		sb.append(context.getString(R.string.lb_common_admin) + ":").append(owner_name==null?"":owner_name).append("(").append(owner_phone).append(")\n");
		if (status == 1) {
			sb.append(context.getString(R.string.lb_common_group_partycount_s1, acceptMemberCnt, memberCnt) + "\n");
		}
		else {
			sb.append(context.getString(R.string.lb_common_group_partycount_s2, memberCnt) + "\n");
		}
		
		if (members != null) {
			sb.append("[").append(members).append("]\n");
		}
		
		sb.append(context.getString(R.string.lb_common_explanation) + ":").append(memo).append("\n");
		
		return sb.toString();
	}
	
	public String getDetailTextSimple()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(owner_name==null?"":owner_name).append("(").append(owner_phone).append(") ");
		sb.append(memo);
		return sb.toString();
	}
	
	/**
	 * Prefers the name and returns the phone only when the name is null. Both may be null.
	 */
	public String getDisplayOwnerName()
	{
		return (owner_name != null) ? owner_name : owner_phone;
	}
	
	/**
	 * Inserts title, owner and memo into the markup as they are, with no escaping.
	 */
	public String getDetailHtml(Context context)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<p><h3><u> ").append(title).append(" </u></h3></p>");
		
		sb.append(context.getString(R.string.lb_common_admin) + " : ").append(getDisplayOwnerName()).append("(").append(owner_phone).append(")<br/>");
		if (status == 1) {
			sb.append(context.getString(R.string.lb_common_group_partycount_s1, acceptMemberCnt, memberCnt) + "<br/>");
		}
		else {
			sb.append(context.getString(R.string.lb_common_group_partycount_s2, memberCnt) + "<br/>");
		}
		
		sb.append(context.getString(R.string.lb_common_explanation) + " : ").append(memo);
		return sb.toString();
	}
	
	public String getOwnerInfo(Context context)
	{
		StringBuilder sb = new StringBuilder();
		// A zero or negative owner_uopk, including the -1 set by the short constructors, shows the
		// no-admin message.
		if (owner_uopk <= 0) {
			sb.append(context.getString(R.string.lb_profile_moimadmin_noexist));
		}
		else {
			sb.append(context.getString(R.string.lb_common_admin) + " : ").append(getDisplayOwnerName()).append("(").append(owner_phone).append(")");
		}
		
		return sb.toString();
	}
	
	public String getMemberInfo(Context context)
	{
		StringBuilder sb = new StringBuilder();
		if (status == 1) {
			sb.append(context.getString(R.string.lb_common_group_partycount_s1, acceptMemberCnt, memberCnt));
		}
		else {
			sb.append(context.getString(R.string.lb_common_group_partycount_s2, memberCnt));
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Delegates to the full constructor with status 0, owner -1, memberCnt 0, acceptMemberCnt -1
	 * and photo id -1.
	 */
	public MoimInfo(long id, long gpk, String gname)
	{
		this(id, Long.toString(gpk), gname, null, 0, -1, null, null, 0, -1, -1);
	}
	
	public MoimInfo(long id, String gpk, String gname, String memo, int status, long ouopk, String oname, String ophone, int memberCnt) {
		this(id, gpk, gname, memo, status, ouopk, oname, ophone, memberCnt, -1, -1);
	}
	
	/**
	 * Like the id and name form, but also records memberCnt.
	 */
	public MoimInfo(long id, long gpk, String gname, int memberCnt)
	{
		this(id, Long.toString(gpk), gname, null, 0, -1, null, null, memberCnt, -1, -1);
	}


	/**
	 * The constructor the others delegate to. Fields not listed here keep their declared defaults.
	 */
	public MoimInfo(long id, String gpk, String gname, String memo, int status, long ouopk, String oname, String ophone, int memberCnt, int acceptMemberCnt, long photoid) {
		this.id = id;
		this.gpk = gpk;
		this.title = gname;
		this.memo = memo;
		this.status = status;
		this.owner_uopk = ouopk;
		this.owner_name = oname;
		this.owner_phone = ophone;
		this.memberCnt = memberCnt;
		this.acceptMemberCnt = acceptMemberCnt;
		this._photoid = photoid;
	}
	
	/**
	 * Builds an item known only by gpk and status. id and owner are -1 and counts are 0 and -1.
	 */
	public MoimInfo(String gpk, int status)
	{
		this(-1, gpk, null, null, status, -1, null, null, 0, -1, -1);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This sequence must stay in step with readFromParcel. Inserting or reordering a field
		// here without the same change there misreads every later value.
		dest.writeLong(id);
		dest.writeString(gpk);
		dest.writeString(title);
		dest.writeString(memo);
		dest.writeLong(owner_uopk);
		dest.writeString(owner_name);
		dest.writeString(owner_phone);
		dest.writeInt(memberCnt);
		dest.writeInt(acceptMemberCnt);
		dest.writeInt(status);
		dest.writeLong(sgid);
		dest.writeLong(_photoid);
		dest.writeString(pendingMembers);
		dest.writeInt(bookmark);
		dest.writeInt(follow);
		dest.writeInt(addmemType);
		dest.writeInt(allowSearch);
		
		dest.writeInt(shareJoinType);
		dest.writeString(sharePassword);
		dest.writeString(sharePasswordHint);
		
		
		dest.writeInt(hasGPS);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(locName);
		
		dest.writeInt(reqMemberCnt);
		dest.writeInt(reqRejectCnt);
		
		dest.writeString(wifiMac);
		dest.writeString(wifiSsid);
		
		dest.writeLong(createTime);
		
		dest.writeInt(moimType);
		dest.writeLong(moimCopk);
		
		dest.writeInt(cgsType);
		
		dest.writeLong(lastViewNotiSeq);
		dest.writeString(lastNotiTitle);
		dest.writeInt(noViewNotiCnt);
		dest.writeString(isSecret);
		
		dest.writeString(linkedCompanyName);
		dest.writeInt(newReqMemberCnt);
		
		// Writes a 1/0 flag, then the length, then the bytes. hasImsiThumb may be true only while
		// imsiThumb is non-null.
		int imsiFlg = hasImsiThumb ? 1 : 0;
		dest.writeInt(imsiFlg);
		if (hasImsiThumb) {
			dest.writeInt(imsiThumb.length);
			dest.writeByteArray(imsiThumb);
		}
		
		// Writing an empty list for null keeps the reader's readTypedList call aligned with the
		// stream.
		if (listMembers != null) {
			dest.writeTypedList(listMembers);
		}
		else {
			dest.writeTypedList(new ArrayList<MoimMember>());
		}
		
		if (listSecKeys != null) {
			dest.writeTypedList(listSecKeys);
		}
		else {
			dest.writeTypedList(new ArrayList<MoimSecKeysItem>());
		}
		
	}

	public MoimInfo(Parcel in) {
		readFromParcel(in);
	}

    public static final Creator<MoimInfo> CREATOR = new Creator<MoimInfo>() {
    	@Override
    	public MoimInfo createFromParcel(Parcel in) {
    		return new MoimInfo(in);
    	}

    	@Override
    	public MoimInfo[] newArray(int size) {
    		return new MoimInfo[size];
    	}
    };

	private void readFromParcel(Parcel in)
	{
		id = in.readLong();
		gpk = in.readString();
		title = in.readString();
		memo = in.readString();
		owner_uopk = in.readLong();
		owner_name = in.readString();
		owner_phone = in.readString();
		
		memberCnt = in.readInt();
		acceptMemberCnt = in.readInt();
		status = in.readInt();
		
		sgid = in.readLong();
		_photoid = in.readLong();
		pendingMembers = in.readString();
		bookmark = in.readInt();
		follow = in.readInt();
		addmemType = in.readInt();
		allowSearch = in.readInt();
		
		shareJoinType = in.readInt();
		sharePassword = in.readString();
		sharePasswordHint = in.readString();
		
		hasGPS = in.readInt();
		latitude = in.readDouble();
		longitude = in.readDouble();
		locName = in.readString();
		
		reqMemberCnt = in.readInt();
		reqRejectCnt = in.readInt();
		
		wifiMac = in.readString();
		wifiSsid = in.readString();
		
		createTime = in.readLong();
		
		moimType = in.readInt();
		moimCopk = in.readLong();
		
		cgsType = in.readInt();
		
		lastViewNotiSeq = in.readLong();
		lastNotiTitle = in.readString();
		noViewNotiCnt = in.readInt();
		isSecret = in.readString();
		
		linkedCompanyName = in.readString();
		newReqMemberCnt = in.readInt();
		
        // The explicit length sizes the array first, because readByteArray fills an existing array
        // whose length must match the stored one.
        hasImsiThumb = (in.readInt() == 1);
        if (hasImsiThumb) {
        	int imsiLength = in.readInt();
        	imsiThumb = new byte[imsiLength];
        	in.readByteArray(imsiThumb);
        }
		
		// Always assigns a fresh list before readTypedList fills it, so listMembers and
		// listSecKeys are never null after unparceling.
		listMembers = new ArrayList<MoimMember>();
		in.readTypedList(listMembers, MoimMember.CREATOR);
		
		
		listSecKeys = new ArrayList<MoimSecKeysItem>();
		in.readTypedList(listSecKeys, MoimSecKeysItem.CREATOR);
		

	}

}

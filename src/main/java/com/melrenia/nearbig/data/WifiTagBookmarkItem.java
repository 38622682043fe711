/*
 * Models one saved or shared Wi-Fi entry and carries it between Android components as a
 * Parcelable. The entry holds network identifiers, an optional location, password and memo,
 * bookmark and share flags, owner details, rating and reply counts, and an array of attached
 * files. Attachment ids arrive as a "%"-joined string and become WIAttachFile objects that point
 * back at this item, and getAttatFileIdsForServer builds the outgoing id string from that array.
 * writeToParcel and readFromParcel share one field order, and equals treats two items as the same
 * when they share a positive sKey or a positive id.
 */
package com.melrenia.nearbig.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrenia.nearbig.wifitag.WIAttachFile;
import com.melrenia.util.NetUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiTagBookmarkItem implements Parcelable {

	/**
	 * equals uses both id and sKey as identity, and a value of 0 or below counts as unset there.
	 */
	private long id;
	private long sKey;
	private String name;
	private String wifiSSID;
	private String wifiBSSID;
	private int hasGPS;
	private double latitude;
	private double longitude;
	private String locName;
	private long regTime;
	private String wifiPw;
	private String memo;
	private int isBookmark;
	private int isShare;
	private int iconType;
	private int wifiPwShareType;
	private long ownerUopk;
	private long bookmarkTime;
	private long shareTime;
	private long wifiKey;
	private String ownerShphone;
	private String ownerName;
	private int viewAuth;

	/**
	 * This is null when setAttatFileIds got null or an empty string, but it is a zero-length array
	 * after unparceling, so callers should test for both.
	 */
	private WIAttachFile[] wiAttachFiles = null;

	private boolean isCurrentWifi = false;

	/**
	 * The counts and the distance start at these values and are filled only through setters or the
	 * parcel, never by the full constructor.
	 */
	private int cntGoodWifi = 0;
	private int cntBadWifi = 0;
	private int myGoodBad = -1; // -1:미평가 0:좋다 1:나쁘다
	private int cntReply = 0;
	private int wifiKey4Cnt = 0;
	private float distanceMeters = 0;

	public WifiTagBookmarkItem() {

	}

	/**
	 * Fills every stored field except ownerShphone, ownerName, viewAuth, isCurrentWifi, the counts
	 * and the distance. fileIds is not stored as a string but parsed into wiAttachFiles.
	 */
	public WifiTagBookmarkItem(long id, long sKey, String name, String wifiSSID, String wifiBSSID,
							   int hasGPS, double latitude, double longitude, String locName,
							   long regTime, String wifiPw, String memo, int isBookmark, int isShare,
							   int iconType, String fileIds, int wifiPwShareType, long ownerUopk,
							   long bookmarkTime, long shareTime, long wifiKey) {
		this.id = id;
		this.sKey = sKey;
		// name goes through NetUtils.clearDoubleQuotesSsid here and in setName, while wifiSSID is
		// stored exactly as given.
		this.name = NetUtils.clearDoubleQuotesSsid(name);
		this.wifiSSID = wifiSSID;
		this.wifiBSSID = wifiBSSID;
		this.hasGPS = hasGPS;
		this.latitude = latitude;
		this.longitude = longitude;
		this.locName = locName;
		this.regTime = regTime;
		this.wifiPw = wifiPw;
		this.memo = memo;
		this.isBookmark = isBookmark;
		this.isShare = isShare;
		this.iconType = iconType;
		// This runs before wifiPwShareType and the later fields are assigned, so each WIAttachFile
		// receives this item while those fields still hold their defaults.
		this.setAttatFileIds(fileIds);
		this.wifiPwShareType = wifiPwShareType;
		this.ownerUopk = ownerUopk;
		this.bookmarkTime = bookmarkTime;
		this.shareTime = shareTime;
		this.wifiKey = wifiKey;
	}

	public WifiTagBookmarkItem(Parcel in) {
		this.readFromParcel(in);
	}

	public float getDistanceMeters() {
		return distanceMeters;
	}

	public void setDistanceMeters(float distanceMeters) {
		this.distanceMeters = distanceMeters;
	}

	public int getWifiKey4Cnt() {
		return wifiKey4Cnt;
	}

	public void setWifiKey4Cnt(int wifiKey4Cnt) {
		this.wifiKey4Cnt = wifiKey4Cnt;
	}

	public int getCntGoodWifi() {
		return cntGoodWifi;
	}

	public void setCntGoodWifi(int cntGoodWifi) {
		this.cntGoodWifi = cntGoodWifi;
	}

	public int getCntBadWifi() {
		return cntBadWifi;
	}

	public void setCntBadWifi(int cntBadWifi) {
		this.cntBadWifi = cntBadWifi;
	}

	public int getMyGoodBad() {
		return myGoodBad;
	}

	public void setMyGoodBad(int myGoodBad) {
		this.myGoodBad = myGoodBad;
	}

	public int getCntReply() {
		return cntReply;
	}

	public void setCntReply(int cntReply) {
		this.cntReply = cntReply;
	}

	public boolean isCurrentWifi() {
		return isCurrentWifi;
	}

	public void setIsCurrentWifi(boolean isCurrentWifi) {
		this.isCurrentWifi = isCurrentWifi;
	}

	public String getOwnerShphone() {
		return ownerShphone;
	}

	public void setOwnerShphone(String ownerShphone) {
		this.ownerShphone = ownerShphone;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public int getViewAuth() {
		return viewAuth;
	}

	public void setViewAuth(int viewAuth) {
		this.viewAuth = viewAuth;
	}

	public long getWifiKey() {
		return wifiKey;
	}

	public void setWifiKey(long wifiKey) {
		this.wifiKey = wifiKey;
	}

	public int getWifiPwShareType() {
		return wifiPwShareType;
	}

	public void setWifiPwShareType(int wifiPwShareType) {
		this.wifiPwShareType = wifiPwShareType;
	}

	public long getOwnerUopk() {
		return ownerUopk;
	}

	public void setOwnerUopk(long ownerUopk) {
		this.ownerUopk = ownerUopk;
	}

	public long getBookmarkTime() {
		return bookmarkTime;
	}

	public void setBookmarkTime(long bookmarkTime) {
		this.bookmarkTime = bookmarkTime;
	}

	public long getShareTime() {
		return shareTime;
	}

	public void setShareTime(long shareTime) {
		this.shareTime = shareTime;
	}


	public void setAttatFileIds( String fileIds )
	{
		// Null or empty input sets the attachments to null rather than to an empty array.
		if( fileIds != null && fileIds.length() > 0 )
		{
			ArrayList<WIAttachFile> list = new ArrayList<WIAttachFile>();
			if( fileIds != null && fileIds.length()>0 ) {
				// For example, "a%b" splits into "a" and "b", giving two files that each have this
				// item as parent. String.split drops trailing empty pieces, so "a%b%" gives the
				// same two files.
				String[] files = fileIds.split("%");
				for( int i =0; i<files.length; i++ ){
					WIAttachFile atf = new WIAttachFile(this,files[i]);
					list.add(atf);
				}
			}
			// This replaces any earlier array; the previous WIAttachFile objects are dropped, not
			// reused.
			wiAttachFiles = list.toArray(new WIAttachFile[0]);
		}
		else { wiAttachFiles = null; }

	}
	public String getAttatFileIdsForServer()
	{
		// Each id is followed by ";" and its position, and each entry ends in "%": files "x" and
		// "y" give "x;0%y;1%". With no files the result is "", not null.
		String fileIds = "";
		if( wiAttachFiles != null && wiAttachFiles.length > 0 )
		{
			for( int i =0; i<wiAttachFiles.length;i++ )
			{
				fileIds+=wiAttachFiles[i].fileId+";"+i+"%";
			}
		}
		return fileIds;
	}

	public WIAttachFile[] getWiAttachFiles() {
		return wiAttachFiles;
	}

	public void setWiAttachFiles(WIAttachFile[] wiAttachFiles) {
		this.wiAttachFiles = wiAttachFiles;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getsKey() {
		return sKey;
	}

	public void setsKey(long sKey) {
		this.sKey = sKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// This applies the same processing the constructor gives name, so both paths store names
		// alike.
		this.name = NetUtils.clearDoubleQuotesSsid(name);
	}

	public String getWifiSSID() {
		return wifiSSID;
	}

	public void setWifiSSID(String wifiSSID) {
		this.wifiSSID = wifiSSID;
	}

	public String getWifiBSSID() {
		return wifiBSSID;
	}

	public void setWifiBSSID(String wifiBSSID) {
		this.wifiBSSID = wifiBSSID;
	}

	public int getHasGPS() {
		return hasGPS;
	}

	public void setHasGPS(int hasGPS) {
		this.hasGPS = hasGPS;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getLocName() {
		return locName;
	}

	public void setLocName(String locName) {
		this.locName = locName;
	}

	public long getRegTime() {
		return regTime;
	}

	public void setRegTime(long regTime) {
		this.regTime = regTime;
	}

	public String getWifiPw() {
		return wifiPw;
	}

	public void setWifiPw(String wifiPw) {
		this.wifiPw = wifiPw;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getIsBookmark() {
		return isBookmark;
	}

	public void setIsBookmark(int isBookmark) {
		this.isBookmark = isBookmark;
	}

	public int getIsShare() {
		return isShare;
	}

	public void setIsShare(int isShare) {
		this.isShare = isShare;
	}

	public int getIconType() {
		return iconType;
	}

	public void setIconType(int iconType) {
		this.iconType = iconType;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// implements Parcelable
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the format, and any reordering must be repeated in readFromParcel.
		dest.writeLong(id);
		dest.writeLong(sKey);
		dest.writeString(name);
		dest.writeString(wifiSSID);
		dest.writeString(wifiBSSID);
		dest.writeInt(hasGPS);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(locName);
		dest.writeLong(regTime);
		dest.writeString(wifiPw);
		dest.writeString(memo);
		dest.writeInt(isBookmark);
		dest.writeInt(isShare);
		dest.writeInt(iconType);
		dest.writeInt(wifiPwShareType);
		dest.writeLong(ownerUopk);
		dest.writeLong(bookmarkTime);
		dest.writeLong(shareTime);
		dest.writeLong(wifiKey);
		dest.writeString(ownerShphone);
		dest.writeString(ownerName);
		dest.writeInt(viewAuth);
		// The boolean travels as an int: 1 for true, 0 for false.
		dest.writeInt(isCurrentWifi?1:0);
		dest.writeInt(cntGoodWifi);
		dest.writeInt(cntBadWifi);
		dest.writeInt(myGoodBad);
		dest.writeInt(cntReply);
		dest.writeInt(wifiKey4Cnt);
		dest.writeFloat(distanceMeters);
		// A null array is written as an empty typed list, so the reader always finds a list at
		// this position.
		if( wiAttachFiles != null ) {
			List<WIAttachFile> list = Arrays.asList(wiAttachFiles);
			dest.writeTypedList(list);
		}
		else { dest.writeTypedList(new ArrayList<WIAttachFile>()); }
	}

	private void readFromParcel(Parcel in) {
		id = in.readLong();
		sKey = in.readLong();
		name = in.readString();
		wifiSSID = in.readString();
		wifiBSSID = in.readString();
		hasGPS = in.readInt();
		latitude = in.readDouble();
		longitude = in.readDouble();
		locName = in.readString();
		regTime = in.readLong();
		wifiPw = in.readString();
		memo = in.readString();
		isBookmark = in.readInt();
		isShare = in.readInt();
		iconType = in.readInt();
		wifiPwShareType = in.readInt();
		ownerUopk = in.readLong();
		bookmarkTime = in.readLong();
		shareTime = in.readLong();
		wifiKey = in.readLong();
		ownerShphone = in.readString();
		ownerName = in.readString();
		viewAuth = in.readInt();
		// Any value other than 1 reads back as false.
		isCurrentWifi = (in.readInt()==1)?true:false;
		cntGoodWifi = in.readInt();
		cntBadWifi = in.readInt();
		myGoodBad = in.readInt();
		cntReply = in.readInt();
		wifiKey4Cnt = in.readInt();
		distanceMeters = in.readFloat();

		ArrayList<WIAttachFile> list = new ArrayList<WIAttachFile>();
		in.readTypedList(list,WIAttachFile.CREATOR);
		// toArray always returns an array, so a null wiAttachFiles on the sending side arrives
		// here as a zero-length array.
		wiAttachFiles=list.toArray(new WIAttachFile[list.size()]);
		if( wiAttachFiles != null ) {
			for (WIAttachFile wia : wiAttachFiles) {
				// Each rebuilt file gets this item as its parent again, as setAttatFileIds does
				// when it creates files.
				wia.setParent(this);
			}
		}


	}

	/**
	 * Parcel uses this to rebuild items through the Parcel constructor; newArray returns an array
	 * whose slots are all null.
	 */
	public static final Creator<WifiTagBookmarkItem> CREATOR = new Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			return new WifiTagBookmarkItem(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new WifiTagBookmarkItem[size];
		}
	};

	@Override
	public boolean equals(Object o) {
		// sKey is checked first and then id, and only this item's key has to be positive. For
		// example, this item with sKey 5 and id 1 equals one with sKey 5 and id 2. This item with
		// sKey 0 and id 3 equals one with sKey 9 and id 3. If neither key matches, the result
		// falls back to Object identity.
		if( o != null && sKey > 0 && o instanceof  WifiTagBookmarkItem ) {
			if( this.sKey == ((WifiTagBookmarkItem) o).sKey ) {
				return true;
			}
		}
		if( o != null && id > 0 && o instanceof  WifiTagBookmarkItem ) {
			if( this.id == ((WifiTagBookmarkItem) o).id ) {
				return true;
			}
		}
		return super.equals(o);
	}

	/**
	 * equals can match on either sKey or id, so no single key can be hashed. A constant keeps every
	 * pair of equal items in the same bucket.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	/**
	 * 첨부파일의 캐시 파일 이름을 만든다.
	 * @param sKey - 사용되지 않는다.
	 * @param isThumb - 썸네일 파일이면 true
	 * @param fileno - 파일 번호
	 * @return 캐시 파일 이름
	 */
	public static String getCacheFileName(String sKey, boolean isThumb, String fileno) {
		String fname = "";
		// For example, fileno "12" gives "wtbt_12" for a thumbnail and "wtb_12" otherwise. A null
		// fileno gives "wtb_null" through string concatenation.
		if (isThumb) {
			fname = "wtbt_" + fileno;
		}
		else {
			fname = "wtb_" + fileno;
		}

		return fname;
	}
}

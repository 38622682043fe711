/*
 * Room state that can be parcelled: the room number, type, name, unread count and status, plus the
 * member tables. It also holds display settings that fall back to a configured default, the room's
 * secret-key list and per-message transfer progress. Members live in two Hashtables: one keyed by
 * UOPK that holds every member, and one keyed by local ID that holds only members with a positive
 * ID. The add, set and remove methods keep the two tables in step and reset the cached not-moim
 * count. Only a subset of fields crosses the Parcel, so a rebuilt instance has empty member tables
 * and default settings.
 */
package com.melrenia.nearbig.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class ChatRoomInfo implements Parcelable {
	
	
	/**
	 * Compared against roomType; hasMemberNotMoimMember tests the same "2" as a literal.
	 */
	public final static String RT_MOIMCHAT = "2";
	
	private long _id; //고유번호
	private String roomNum;
	private String roomType;
	private String roomName;
	private String gpk;
	private boolean isTempRoom=false;
	
	/**
	 * Set to the creation time and advanced only by setRefreshTime.
	 */
	private long ltimeRefresh=0l;
	private int unreadCnt;
	
	private Hashtable <Long, BaseMember> mChatMembersID = new Hashtable <Long, BaseMember>();
	private Hashtable <Long, BaseMember> mChatMembersUopk = new Hashtable <Long, BaseMember>();
	
	/**
	 * Set to true by the name, background and font setters; nothing in this class resets it.
	 */
	public boolean isSetChanged = false;
	private String _target = null;
	private String _msgReadInfo = null;
	private long lastMsgId = 0l;
	
	public long timerSet =0l;
	public int isSecure = 0;
	public boolean bIsActive = false;
	public long spamInviteUopk = 0l;
	public long serverLastTime = 0l;
	
	private int mStatus;
	
	/**
	 * _defrs is the shared default from NMConfiguration. _roomSet is this room's own override and
	 * stays null until the first display setter runs.
	 */
	private ChatRoomSetting _defrs = null;
	private ChatRoomSetting _roomSet = null;
	
	private ArrayList<ChatRoomSecKeysItem> listSecKeys= null;
	
	private int activeMember = 0;
	
	public ChatRoomInfo (Context context, long id, String roomNum, String roomType, String roomName, String gpk, int unreadCnt, int status, boolean isTempRoom){
		this._id = id;
		this.roomNum = roomNum;
		this.roomType = roomType;
		this.roomName = roomName;
		this.gpk = gpk;
		this.unreadCnt = unreadCnt;
		this.isTempRoom = isTempRoom;
		_defrs = NMConfiguration.getInstance(context).getDefChatRoomSetting();
		mStatus = status;
		ltimeRefresh = System.currentTimeMillis();
	}
	
	public ChatRoomInfo(Parcel in) {
		readFromParcel(in);
		// The default setting is fetched after readFromParcel with a null context. Unparcelled
		// fields such as gpk, isTempRoom and lastMsgId keep their initial values.
		_defrs = NMConfiguration.getInstance(null).getDefChatRoomSetting();
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public void setStatus(int status) {
		mStatus = status;
	}

	public long getLastMsgId(){ return lastMsgId;}
	public void setLastMsgId(long id){ lastMsgId =id;}

	/**
	 * Seeds a new override from the default's font size, face, colour and image, so changing one
	 * property keeps the others as they were.
	 */
	private void checkRootSetDef(){
		if(_roomSet == null){
			_roomSet = new ChatRoomSetting();
			_roomSet.fontSize = _defrs.fontSize;
			_roomSet.setFontFace(_defrs.fontFace);
			_roomSet.bgcolor = _defrs.bgcolor;
			_roomSet.bgImageUri = _defrs.bgImageUri;					
		}
		
	}
	
	/**
	 * Colour and image exclude each other: a colour clears the image to "", and an image sets the
	 * colour to -1.
	 */
	public void setRoomBGColor(int bgcolor){
		checkRootSetDef();
		_roomSet.bgcolor = bgcolor;
		_roomSet.bgImageUri = "";
		isSetChanged = true;	
	}

	public void setRoomBGImage(String imgURI){
		// A null URI is ignored completely, and isSetChanged is left as it was.
		if(imgURI != null) {
			checkRootSetDef();
			_roomSet.bgcolor = -1;
			_roomSet.bgImageUri = imgURI;
			isSetChanged = true;	
		}
	}

	public void setRoomFontSize(int size){
		// A size of 0 becomes 18, the same default that ChatRoomSetting uses.
		if (size == 0 )	size = 18;
		checkRootSetDef();
			_roomSet.fontSize = size;			
			isSetChanged = true;	
	}
	
	public ChatRoomSetting getRoomSet(){
		return getRoomSet(true);
	}
	
	/**
	 * When bNullDef is true, the room's override or else the default is returned. When it is
	 * false, the result may be null, which tells the caller the room has no settings of its own.
	 */
	public ChatRoomSetting getRoomSet(boolean bNullDef) {
		return bNullDef?((_roomSet == null) ? _defrs: _roomSet): _roomSet;
	}
	
	public void setRoomSet(ChatRoomSetting rset){
		_roomSet = rset;		
	}
	
	public static ChatRoomInfo getChatRoomInfo(Context context,  String roomNum, String roomType, String roomName, String gpk, int unreadCnt, boolean isTempRoom){
		return new ChatRoomInfo(context, -1, roomNum, roomType, roomName, gpk, unreadCnt, 0, isTempRoom);
	}
		
	public long getID() {
		return _id;
	}

	public void setID(long id) {
		this._id = id;
	}


	public boolean isTempRoom(){
		return isTempRoom;
	}
	public String getRoomNum(){
		return roomNum;		
	}
	public String getRoomType(){
		return roomType;		
	}
	

	
	public int getRoomTypeInt(){
		return ToolTip.getIntValue(roomType, -1);	
	}
	
	public String getRoomName(){
		return roomName;		
	}
	
	public String getRoomName4Chat(){
		// Appends the ID table's size plus one only when status is 1 and the room is not type "2".
		// For example, three ID-keyed members give "Name(4)". Members without a positive ID are
		// not counted.
		return (mStatus == 1 && !RT_MOIMCHAT.equals(roomType)) ?roomName+"("+(mChatMembersID.size()+1)+")":roomName;
	}

	public String getGPK(){
		return (gpk == null) ? "" : gpk;		
	}

	public int getUnreadCnt(){
		return unreadCnt;
	}
	
	public int getCountofChatMembers(){
		// Counts members in the UOPK table whose status is not 9. The count is also left in
		// activeMember.
		activeMember = 0;
		Iterator<BaseMember> iter = mChatMembersUopk.values().iterator();
		while(iter.hasNext()){
			BaseMember bm = iter.next();
			if(bm.getMBStatus() != 9) activeMember++;
		}
		return activeMember;
	}
	
	public Collection<BaseMember> getChatMembersCollection(){
		return mChatMembersUopk.values();
	}

	public Long[] getChatMembersUopkKey(){
		return  mChatMembersUopk.keySet().toArray(new Long[mChatMembersUopk.size()]);
	}

	
	public BaseMember[] getChatMembers(){
		return  mChatMembersUopk.values().toArray(new BaseMember[mChatMembersUopk.size()]);
	}
	
	public BaseMember getChatMemberByUopk(long uopk){
		return mChatMembersUopk.get(uopk);
	}
	
	/**
	 * Joins the names of members whose status is not 9, in Hashtable order. mi counts the names
	 * already appended, so commas go only between names even when members are skipped.
	 */
	public String getChatMembersName(){
		BaseMember[] members = getChatMembers();
		StringBuilder sbMN = new StringBuilder(); 
		int mi=0;
		for (int i=0; i < members.length; i++){
			if(members[i].getMBStatus() == 9) continue; 
			if(mi>0) sbMN.append(",");
			sbMN.append(members[i].getName());		
			mi++;
		}
		return sbMN.toString();
	}
	
	public void setRoomNum(String roomNum, boolean isTempRoom){
		this.roomNum = roomNum;	
		this.isTempRoom =isTempRoom;
	}
	
	public void setRoomType(String roomType){
		this.roomType = roomType;	
	}
	
	public void setRoomName(String roomName){
		this.roomName = roomName;	
		isSetChanged = true;
	}

	public void setUnreadCnt(int unreadCnt){
		this.unreadCnt = unreadCnt;	
	}
	
	/**
	 * Cache for hasMemberNotMoimMember: -1 means not yet computed. Every method that changes
	 * members resets it to -1. Only type "2" rooms count members whose status is not 1; other room
	 * types cache 0, which gives false.
	 */
	private int _hashNotMoimMember =-1;
	public boolean hasMemberNotMoimMember(){
		if(_hashNotMoimMember < 0){
			_hashNotMoimMember = 0;
			if(roomType.equals("2")){
				BaseMember[] members = getChatMembers();
				for(int i=0 ; i < members.length ; i++){
					if(members[i].getMBStatus() != 1) _hashNotMoimMember++;
				}
			}
		}
		return _hashNotMoimMember <=0 ? false : true;
	}
	
	public void setChatMembers(BaseMember member){	
		_hashNotMoimMember =-1;
		// The old entry's ID mapping is removed first, so a member whose ID changed does not stay
		// in the ID table under its former key.
		BaseMember old = mChatMembersUopk.remove(member.getUOPK());
		if(old != null && old.getId() > 0) mChatMembersID.remove(old.getId());
		mChatMembersUopk.put(member.getUOPK(), member);
		if(member.getId() > 0) {
			if(mChatMembersID.containsKey(member.getId())) mChatMembersID.remove(member.getId());
			mChatMembersID.put(member.getId(), member);
		}
	}
	
	
	/**
	 * Puts each member by UOPK, overwriting any entry with that key, and adds an ID entry for each
	 * positive ID.
	 */
	public void setChatMembers(ArrayList<BaseMember> members){
		_hashNotMoimMember =-1;
		BaseMember bm;
		for(int i=0 ; i < members.size(); i++){
			bm  = members.get(i);
			mChatMembersUopk.put(new Long(bm.getUOPK()), bm);
			if(bm.getId() > 0) mChatMembersID.put(bm.getId(), bm);
		}
	}

	/**
	 * Each "%"-separated entry is read as "uopk;hexname". Entries whose trimmed length is 10 or
	 * less are skipped, as are existing UOPKs and the user's own UOPK from configuration. The name
	 * is hex-decoded into bytes and then into a String with the default charset. New members get
	 * ID -1, so they enter only the UOPK table.
	 */
	public void setChatMembersForUopk(String members){		
		_hashNotMoimMember =-1;
		String[] memb =  members.split("%");
		String[] uopknamepair;
		Long ltargetuopk;
		long myuopk = NMConfiguration.getInstance(null).getUOPK();
		for ( int i=0; memb != null && i < memb.length; i++){
			if(memb[i].trim().length() > 10){
				uopknamepair = memb[i].split(";");
				ltargetuopk = new Long(uopknamepair[0].trim());
				if(mChatMembersUopk.containsKey(ltargetuopk) || myuopk == ltargetuopk) continue;
				mChatMembersUopk.put(ltargetuopk, new BaseMember(-1, "", new String(ByteUtils.toBytesFromHexString(uopknamepair[1].trim())), uopknamepair[0].trim(), 0));
			}
		}
	}

	public void addChatMembers(BaseMember member){
		addChatMembers(member,  false);
	}

	/**
	 * An existing UOPK is left unchanged, so a newer BaseMember for the same user is not stored.
	 */
	public void addChatMembers(BaseMember member, boolean bSaveDB){
		_hashNotMoimMember =-1;
		if (mChatMembersUopk == null) return;
		if(!mChatMembersUopk.containsKey(new Long(member.getUOPK()))){
			mChatMembersUopk.put(new Long(member.getUOPK()), member);
			if(member.getId() > 0) mChatMembersID.put(member.getId(), member);
		}
	}
	
	public void removeChatMembers(Long lUopk){
		_hashNotMoimMember =-1;
		if (mChatMembersUopk == null) return;		
		if(mChatMembersUopk.containsKey(lUopk)){
			BaseMember bm = mChatMembersUopk.remove(lUopk);
			if(bm.getId() > 0) mChatMembersID.remove(bm.getId());
			// Clearing _target makes the next isChangeTarget call return true after a member
			// leaves.
			_target = null;
		}
	}

	/**
	 * Finds only members whose ID was positive when they were added.
	 */
	public BaseMember getMember (long memberID) {
		return (mChatMembersID.containsKey(memberID)) ? mChatMembersID.get(memberID) : null;  
	}
	
	public BaseMember getMemberForUopk (long uopk) {
		return (mChatMembersUopk.containsKey(uopk)) ? mChatMembersUopk.get(uopk) : null;  
	}
	
	public long getRefreshTime() {
		return ltimeRefresh;
	}
	
	public void setRefreshTime(){
		ltimeRefresh = System.currentTimeMillis();
	}
		
	/**
	 * Returns true and stores the target when it differs from the last one seen or none was seen
	 * yet, and returns false on a repeat. isChangeReadInfo applies the same rule to read info.
	 */
	public boolean isChangeTarget(String target){		
		if(_target == null || !_target.equals(target)) {
			_target = target;
			return true;
		}
		return false;
	}
	
	public void resetChatMembers(){
		_hashNotMoimMember =-1;
		mChatMembersUopk.clear();
		mChatMembersID.clear();	
	}
	
	public boolean isChangeReadInfo(String readInfo){		
		if(_msgReadInfo == null || !_msgReadInfo.equals(readInfo)) {
			_msgReadInfo = readInfo;
			return true;
		}
		return false;
	}
	
	public ArrayList<ChatRoomSecKeysItem> getSecKeys() {
		return listSecKeys;
	}
	public void setSecKeys(ArrayList<ChatRoomSecKeysItem> listSecKeys) {
		this.listSecKeys = listSecKeys;
	}

	/**
	 * Returns the list's final element, or null when the list is null or empty.
	 */
	public ChatRoomSecKeysItem getLastSecKeyItem() {
		ChatRoomSecKeysItem lastItem = null;
		if (listSecKeys != null && listSecKeys.size() > 0) {
				lastItem = listSecKeys.get(listSecKeys.size()-1); 
		}
		return lastItem;
	}

	
	//해당 버전 정보가 있는지 검사 없으면 다시 읽음
	public ChatRoomSecKeysItem getSecKeyItem4Ver(Context context, long secKeyVer) {
		ChatRoomSecKeysItem newChatRoomSecKeysItem = null;
		if (listSecKeys != null && listSecKeys.size() > 0) {
			for (int i=0; i< listSecKeys.size(); i++){
				if (secKeyVer == listSecKeys.get(i).getSecretKeyVer()) {
					newChatRoomSecKeysItem = listSecKeys.get(i);
					return newChatRoomSecKeysItem;
				}
			}
		}
		//없으면 이 버전이 대처된 것인지 확인한다.
		newChatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(context, -1, _id, secKeyVer) ; 
		if (newChatRoomSecKeysItem != null) {
			//있으면 새로 업데이트 한다.
			listSecKeys = ChatTools.getChatSecretKeysArrayList(context, _id);
		} else {
			newChatRoomSecKeysItem = null;
		}

		return newChatRoomSecKeysItem ;
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes must match readFromParcel exactly. A null key list is written as an
		// empty list.
		dest.writeLong(_id);
		dest.writeString(roomNum);
		dest.writeString(roomType);
		dest.writeString(roomName);
		dest.writeInt(unreadCnt);
		dest.writeInt(mStatus);
		dest.writeLong(timerSet);		
		dest.writeInt(isSecure);
		dest.writeLong(spamInviteUopk);
		if(listSecKeys!= null) dest.writeTypedList(listSecKeys);
		else  dest.writeTypedList(new ArrayList<ChatRoomSecKeysItem>());
	}
	private void readFromParcel(Parcel in) {
		 _id = in.readLong();
		 roomNum = in.readString();
		 roomType = in.readString();
		 roomName = in.readString();
		 unreadCnt = in.readInt();
		 mStatus = in.readInt();
		 timerSet = in.readLong();
		 isSecure = in.readInt();
		 spamInviteUopk = in.readLong();
		 // After reading, listSecKeys is always non-null, even if it was null before parcelling.
		 listSecKeys = new ArrayList<ChatRoomSecKeysItem>();
		 in.readTypedList(listSecKeys, ChatRoomSecKeysItem.CREATOR) ;
	     
	}
	
	public static final Parcelable.Creator<ChatRoomInfo> CREATOR = new Parcelable.Creator() {
		public ChatRoomInfo createFromParcel(Parcel in) {
			return new ChatRoomInfo(in);
		}

		public ChatRoomInfo[] newArray(int size) {
			return new ChatRoomInfo[size];
		}
	};
	
	public void printDebug(){
		BaseMember[] ids = mChatMembersID.values().toArray(new BaseMember[0]);
		for (int i=0; ids!=null&&i< ids.length ; i++){
			System.out.println("@@@@@@@:"+ids[i].getId()+ " " + ids[i].getPhoneNum());
		}

		BaseMember[] phones = mChatMembersUopk.values().toArray(new BaseMember[0]);
		for (int i=0; phones!=null&&i< phones.length ; i++){
			System.out.println("@@@@@@@:"+phones[i].getId()+ " " + phones[i].getUOPK());
		}
	}	
	
	/**
	 * Transfer progress keyed by message number.
	 */
	Hashtable<Long, Integer> _transMsgInfo = new Hashtable<Long, Integer>();
	
	/**
	 * Returns -1 for unknown messages. A value of 100 is returned once and then removed, so the
	 * next call for that message returns -1.
	 */
	public int getMsgTransRate(long msgNo){
		int retV = -1;
		if(_transMsgInfo.containsKey(msgNo)) {
			retV = _transMsgInfo.get(msgNo);
			if (retV == 100) {
				//성공하면 삭제한다.
				_transMsgInfo.remove(msgNo);
			}
			
		}
		return retV; 
	}

	public void setMsgTransRate(long msgNo, int tr){
		_transMsgInfo.put(msgNo, tr);
	}
	
}

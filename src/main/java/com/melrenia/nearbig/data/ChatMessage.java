/*
 * A chat message record that carries the sender's UOPK, phone and name, a local owner ID, the
 * text, an optional byte payload and a type code from the DTYPE_ constants. It also holds a
 * timestamp, the server message ID and an unread count. Constructors differ in which sender fields
 * they fill, and most mark _id and ownerID as -1. Public room and security fields are assigned by
 * callers after construction. getShortText turns the message into a one-line preview, using the
 * room's member table to resolve the sender's display name.
 */
package com.melrenia.nearbig.data;

import android.content.Context;

import com.melrenia.nearbig.chat.ChatTools;

public class ChatMessage {
	/**
	 * Codes stored in dataType: 0 to 7 are kinds of content, and 8, 9 and 11 to 13 are labels and
	 * notices shown in the list.
	 */
	public final static int DTYPE_TEXT=0; //텍스트
	public final static int DTYPE_IMAGE=1; // 이미지
	public final static int DTYPE_VIDEO=2; //비디오
	public final static int DTYPE_AUDIO=3; //음성
	public final static int DTYPE_FILE=4; //파일
	public final static int DTYPE_CONTACT=5; //연락처
	public final static int DTYPE_CALENDAR=6; //일정
	public final static int DTYPE_CONTACTFILE=7; //연락처 파일, 전송할 메시지 등록용
	public final static int DTYPE_TIMELABEL=8; //날자 표시용 레이블
	public final static int DTYPE_LABEL=9; //레이블
	public final static int DTYPE_SFILE=10; //비정상 파일, 앱에서 전송시에는 체크해서 걸러야함
	public final static int DTYPE_LABEL_EXIT=11; //나가기 레이블
	public final static int DTYPE_LABEL_TIMERSET=12; //자동소멸 타이머 설정 공지
	public final static int DTYPE_LABEL_ADDMEMB=13; //초대 공지
	public final static int DTYPE_CLOUD = 20;
	
	private long _id; //고유번호
	private long ownerUopk;
	private String ownerPhone; //메세지 소유자 전화번호
	private String ownerName; //소유자 이름
	private long ownerID; //포린키
	private String message;
	/**
	 * Stays "N" unless a constructor receives a non-null sEmo, so getInEmo returns "N" for
	 * messages built without one.
	 */
	private String inEmo = "N";
	private byte[] data;
	private int dataType;
	private long msgAt;
	private int photoID;
	private long msgId;
	private int unreadCnt;
	
	/**
	 * No constructor sets these public fields; callers assign them directly after building the
	 * message.
	 */
	public long timerSet=0l;
	public long attFileNum=0l;
	public int encoded=0;
	
	public long roomNum = 0l;
	public int isSecureRoom=0;
	public long roomID = 0l;
	public long secKeyVer;
	
	public ChatMessage(){

	}
	
	/**
	 * ownerPhone, ownerName and msgAt stay at their defaults (null and 0) with this constructor.
	 */
	public ChatMessage(long id, long ownerID,String message, int datatype, long msgId, int unreadCnt) {
		this.message = message;
		this.dataType = datatype;
		_id = id;
		this.ownerID = ownerID;
		this.msgId = msgId;
		this.unreadCnt =unreadCnt;
	}

	/**
	 * ownerUopk is set only by this constructor and the one that takes sUopk; _id and ownerID are
	 * both -1 here.
	 */
	public ChatMessage(long senderUopk, String senderPhoneNum, String senderName,  String message,  String sEmo, byte[] data, int dataType, long msgId, int unreadCnt, long msgAt) {
		// receive content message or file message
		this.ownerUopk = senderUopk;
		this.ownerPhone = senderPhoneNum;
		this.ownerName = senderName;
		this.message = message;
		this.data = data;
		this.dataType = dataType;
		this.msgAt = msgAt;
		_id = -1;
		this.ownerID=-1;
		this.msgId = msgId;
		this.unreadCnt =unreadCnt;
	}

	/**
	 * Leaves data null, so this form suits messages without a byte payload.
	 */
	public ChatMessage(String owner, String message, String sEmo, int dataType, long msgId, int unreadCnt, long msgAt2){
		this.ownerPhone = owner;
		this.message = message;
		this.dataType = dataType;
		this.msgAt = msgAt2;
		_id = -1;
		this.ownerID=-1;
		this.msgId = msgId;
		this.unreadCnt =unreadCnt;
		if(sEmo !=  null) inEmo = sEmo;
	}

	public ChatMessage(String owner, String message, String sEmo, byte[] data, int dataType, long msgId, int unreadCnt, long msgAt2){
		this.ownerPhone = owner;
		this.message = message;
		this.data = data;
		this.dataType = dataType;
		this.msgAt = msgAt2;
		_id = -1;
		this.ownerID=-1;
		this.msgId = msgId;
		this.unreadCnt =unreadCnt;
		if(sEmo !=  null) inEmo = sEmo;
	}

	/**
	 * Delegates with DTYPE_TEXT, so the result is always a text message.
	 */
	public ChatMessage(String owner, String message, String sEmo, long msgId, int unreadCnt, long msgAt2){
		this(owner, message, sEmo, DTYPE_TEXT, msgId, unreadCnt, msgAt2);
	}

	public ChatMessage(String owner, String message, String sEmo,  int unreadCnt){
		// msgId is -1 and msgAt is the current clock time, for a text message that has not yet
		// received a server ID.
		this(owner, message, sEmo, DTYPE_TEXT, -1, unreadCnt, System.currentTimeMillis());
	}
	
	public ChatMessage(long sUopk, String owner, String name, String message, String sEmo, long msgId, int unreadCnt, long msgAt2){
		// Delegation runs first; ownerUopk and ownerName can only be filled in afterwards.
		this(owner, message, sEmo, DTYPE_TEXT, msgId, unreadCnt, msgAt2);
		this.ownerUopk = sUopk;
		ownerName = name;
	}

	public long getID() {
		return _id;
	}

	public void setID(long id) {
		this._id = id;
	}
	
	public long getOwnerID() {
		return ownerID;
	}

	public void setOwnerID(long _id) {
		this.ownerID = _id;
	}

	public String getOwnerPhone() {
		return ownerPhone;
	}
	public String getOwnerName() {
		return ownerName;
	}
	public long getOwnerUopk() {
		return ownerUopk;
	}

	public String getMessage() {
		return message;
	}
	public String getInEmo(){
		return inEmo;
	}
	public byte[] getData(){
		return data;
	}
	
	public int getDataType(){
		return dataType;
	}
	
	public long getMsgAt(){
		return msgAt;
	}
	
	public int getPhotoID(){
		return photoID;
	}
	
	public long getMsgId(){
		return msgId;
	}

	public int getUnreadCnt(){
		return unreadCnt;
	}
	
	public void setOwnerPhone(String phoneno){
		this.ownerPhone = phoneno;		
	}
	public void setOwnerUopk(long uopk){
		this.ownerUopk = uopk;		
	}

	public void setOwnerName(String name){
		this.ownerName = name;		
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setDataType(int datatype){
		this.dataType = datatype;		
	}
	public void setMsgAt(long sMsgAt){
		this.msgAt = sMsgAt;		
	}
	public void setPhotoID(int sPhotoID){
		this.photoID = sPhotoID;		
	}
	
	/**
	 * Returns null when message or rinfo is null. The sender is looked up by ownerID in the room's
	 * ID table, which holds only members with a positive ID. Messages built with ownerID -1
	 * therefore miss the lookup and show ownerPhone instead. An example result is "↓ 010…: "
	 * followed by ChatTools' summary text.
	 */
	public String getShortText(Context context, ChatRoomInfo rinfo ) {
		String retS = null;
		if ( message != null && rinfo != null)  {
				BaseMember bm =  rinfo.getMember(ownerID);
				retS = "\u2193 "
						+ (bm == null ? ownerPhone : bm.getName()) + ": "
						+ ChatTools.makeSummaryText(context, this);
		}
		return retS;
	}

}

package com.melrenia.nearbig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.util.DateTimeUtil;

public class MoimDBAdapter {
	protected final Context mCtx;
    
    /** Pointer to the database that this adapter talks to */
    private SQLiteDatabase mDb;

	public long getCreateTimeDateLabel(long roomID){
		long epochTime = 0;
		
		Cursor mCursor = mDb.query(true, "Chat", 
				new String[] {"createTime"}, "roomID" + "=" + roomID + " AND " +
				"type" + "=" + 8 + " AND " + "createTime" + ">=" +
				DateTimeUtil.getUnixTimeToday(), null, null, null, "_id" + " ASC", null);
		
		if( (mCursor != null) && (mCursor.getCount() > 0) ){
			mCursor.moveToFirst();
			
			epochTime = mCursor.getLong(0);
		}
		
		mCursor.close();
		return epochTime;
	}

	public long insertChatMessage(long roomId, long memberId, String msg, 
			String inemo, int msgType, int status, int photoId, 
			long mid, int unreadCnt, long createTime, 
			long senderUopk, String phoneNum, String senderName, 
			long timerSet, long filenum, int encoded, boolean inRoom, long secretKeyVer ) {
		
		String searchField = null;
		try{
			if( (msgType >= 1) && (msgType <= 7) ){
				searchField = ChatTools.parseSearchField(memberId<=0, msgType, msg,
									0, null);
			}else if( (msgType == 10) || (msgType == 20) ){
				Cursor c = fetchChatRoom(roomId);
				if( c != null ){
					int isSecret = c.getInt(15);
					
					byte[] secKey = null;
					if( isSecret == 1 ){
						secKey = ChatTools.getChatRoomSecretKeysItem(
								mCtx, -1, roomId, secretKeyVer).getSecretKey();
					}
					c.close();
					
					searchField = ChatTools.parseSearchField(memberId<=0, msgType, msg,
							isSecret, secKey);
				}
			}
		}catch(Exception ex){ ex.printStackTrace(); }
		    
	    ContentValues initialValues = new ContentValues();
	    initialValues.put("roomID", roomId);	   
	    initialValues.put("memberID", memberId);
	    initialValues.put("status", status);	   
	    initialValues.put("unreadCnt", unreadCnt);
	    
	    if(msg == null){
	    	initialValues.putNull("data");
	    }else{
	    	initialValues.put("data", msg);
	    	initialValues.put("inEmo", inemo);
	    }
	    initialValues.put("type", msgType);
	    
	    initialValues.put("photoID", photoId);	    
	    
	    if(mid >= 0){ 	
	    	initialValues.put("msgID", mid);
	    }else{
	    	initialValues.putNull("msgID");
	    }
	    
	    initialValues.put("createTime", createTime);
	    
	    initialValues.put("senderUopk", senderUopk);
	    initialValues.put("senderPhone", phoneNum);
	    initialValues.put("senderName", senderName);
	    initialValues.put("timerSet", timerSet);
	    initialValues.put("attFileNum", filenum);
	    
	    initialValues.put("encoded", encoded);
	    
	    if( (memberId > 0) && (timerSet > 0) && inRoom){
	    	long nTs = System.currentTimeMillis()/1000;
	    	initialValues.put("timerSetSTime", nTs);
	    }
	    
	    initialValues.put("searchField", searchField);
	    initialValues.put("secretKeyVer", secretKeyVer);
	    
	    return mDb.insert("Chat", null, initialValues);
	}
		
	public void updateChatMessage4URCNT(long roomId){
		int unreadCntMask = 1;

		StringBuilder sbQuery = new StringBuilder();		
		sbQuery.append("UPDATE ").append("Chat")				//UPDATE Chat
		.append(" SET ").append("unreadCnt").append("=")					//SET unreadCnt=
		.append("((SELECT COUNT(").append("memberID")					//((SELECT COUNT(memberID)
		.append(") - (Case ").append("Chat").append(".").append("memberID")			//- (Case Chat.memberID
		.append(" When 0 Then 0 Else ").append(unreadCntMask).append(" END)")	//	When 0 Then 0 Else 1 END)
		.append(" FROM ").append("ChatMembers")				//FROM ChatMembers
		.append(" WHERE ").append("roomID").append("=").append(Long.toString(roomId))		//WHERE roomID=
		.append(" AND ").append("firstMsgId").append("<=").append("Chat").append(".").append("msgID")
		.append(")-(SELECT COUNT(").append("memberID").append(")")	
		.append(" FROM ").append("ChatMembers")	
		.append(" WHERE ").append("roomID").append("=").append(Long.toString(roomId))		
		.append(" AND ").append("memberID").append("!=").append("Chat").append(".").append("memberID")
		.append(" AND ").append("firstMsgId").append("<=").append("Chat").append(".").append("msgID")
		.append(" AND ").append("lastMsgId").append(">=").append("Chat").append(".").append("msgID").append("))")
		.append(" WHERE ").append("roomID").append("=").append(Long.toString(roomId))
		.append(" AND ((").append("memberID").append("=0 AND ").append("status").append("=").append(1).append(") OR ")
		.append("memberID").append(">0)")
		.append(" AND ").append("_id").append(">=")
		.append(" (SELECT MIN(").append("_id").append(") FROM ").append("Chat")
		.append(" WHERE ").append("roomID").append("=").append(Long.toString(roomId))
		.append(" AND ").append("unreadCnt").append(">0)");

		mDb.execSQL(sbQuery.toString());
	}
	
	// Marks the other members' unread messages of the room as read
	public void updateChatMessageStaus2Readed(long roomId){
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("UPDATE ").append("Chat")					//UPDATE Chat
		.append(" SET ").append("status").append("=").append(1).append(" WHERE ")	//SET status=1 WHERE
		.append("roomID").append("=").append(Long.toString(roomId))		//roomID=
		.append(" AND ").append("memberID").append(">0")				//AND memberID>0
		.append(" AND ").append("status").append("=").append(0);	//AND status=0
		
		mDb.execSQL(sbQuery.toString());		
	}
	
	// Sets the unread count of the other members' messages of the room to 0
	public void updateChatMessageUnReadCnt2Readed4One2One(long roomId){
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("UPDATE ").append("Chat")					//UPDATE Chat
		.append(" SET ").append("unreadCnt").append("=0 WHERE ")			//SET unreadCnt=0 WHERE
		.append("roomID").append("=").append(roomId)						//roomID=
		.append(" AND ").append("memberID").append(">0");				//AND memberID>0
		
		mDb.execSQL(sbQuery.toString());		
	}
	
	public void checkChatMessageSending(long roomId){
		ContentValues args = new ContentValues();	
		args.put("status", 2);

		String qw = "roomID" + "=" + roomId;
		qw += " AND " + "memberID" + "<=0 AND " + "status" + "=0";
		mDb.update("Chat", args, qw, null);
	}
	
	public int updateChatMessage(long msgID, ContentValues initialValues) {
		String qw = "_id" + "=" + msgID;

		return mDb.update("Chat", initialValues, qw, null);
	}
	
	public boolean deleteChatMessage(long msgID) {
		String qw = "_id" + "=" + msgID;

		return mDb.delete("Chat", qw, null) > 0;
	}
	
	public boolean isExistChatMsgId(long roomId, long msgid){
		//FROM Chat WHERE msgID=msgid AND roomID=roomId
		String qw = "msgID" + "=" + msgid;
		if( roomId > 0 )
			qw = "roomID" + "=" + roomId + " AND " + qw;

		boolean bExist = false;
		Cursor mCursor = mDb.query("Chat", new String[] { "_id" }, qw, null, null, null, null, null);				        		                         
				
		if( (mCursor != null) && (mCursor.getCount()>0) )
			bExist = true;
			
		mCursor.close();
		
		return bExist;
	}
	
	// true if a row other than localMsgId already has serverMsgId as its msgID
	public boolean checkDuplicateChatMsgId(long localMsgId, long serverMsgId){
		String qury = "SELECT " + "_id" + " FROM " + "Chat" +
				" WHERE " + "msgID" + "=" + serverMsgId + " AND " +
			    "_id" + "!=" + localMsgId;
				
		Cursor mCursor = mDb.rawQuery(qury, null);		
		boolean bExsits = false;
		
		if( mCursor.getCount() > 0 )
			bExsits = true;
		
		mCursor.close();
		return bExsits;		
	}
	
	public Cursor getBoardListCached(int execMode, int sType, long targetPk, 
			long fBno, String listMode, int limit, String targetBnos){
	
		String qryWB = "";
		if( fBno > 0 ){
			if( listMode.equals("P"))
			{
				qryWB = "_id" + ">=" + fBno;
			}else
			{
				qryWB = "_id" + "<=" + fBno;
			}
		}
		
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("_id").append(",ver FROM ");
			
		if( (execMode == 60) &&
			(sType == -1) ){
			
			sbQuery.append("Board");				
			
			if( fBno > 0 )
				sbQuery.append(" WHERE ").append(qryWB);			
		}else if( execMode == 62 ){
			sbQuery.append("Board"); 
			sbQuery.append(" WHERE ").append("uopk")
			.append("=" + targetPk);
			
			if( fBno > 0 )
				sbQuery.append(" AND ").append(qryWB);
		}
		else if( execMode == 63 )
		{
			if( sType == -1 )
			{
				sbQuery.append("Board"); 
				sbQuery.append(" WHERE ").append("_id").append(" IN (").append(targetBnos).append(")");
				if( fBno > 0 )
					sbQuery.append(" AND ").append(qryWB);
			}else
			{
				sbQuery.append("Board").append(" b,").append("BMMap").append(" m");	
				sbQuery.append(" WHERE ").append(" b.").append("_id").append(" IN (").append(targetBnos).append(")");
				
				if( fBno > 0 )
					sbQuery.append(" AND b.").append(qryWB);
				
				sbQuery.append(" AND m.").append("type").append("=" + sType);
				sbQuery.append(" AND m.").append("mid")
				.append("=" + targetPk).append(" AND ").append(" m.")
				.append("bid").append("=b.").append("_id");
			}
		}else{
			sbQuery.append("Board").append(" b,").append("BMMap").append(" m");
			sbQuery.append(" WHERE ");
			if( fBno > 0 )
				sbQuery.append(" b.").append(qryWB).append(" AND ");
			
			sbQuery.append(" m.").append("type").append("=" + sType);
			sbQuery.append(" AND m.").append("mid")
			.append("=" + targetPk).append(" AND ").append(" m.")
			.append("bid").append("=b.").append("_id");
		}
		
		sbQuery.append(" ORDER BY ").append("_id").append(" DESC ");
		if( limit > 0 )
			sbQuery.append(" LIMIT ").append(limit);
				
		Cursor mCursor = mDb.rawQuery(sbQuery.toString(), null);	
		if( (mCursor != null) && (mCursor.getCount() > 0) ){
			mCursor.moveToFirst();
		}
		
		return mCursor;		
	}
	
	public Cursor getBoardReplyListCached(long parentBno, long fBno, String listMode, int limit){
		String qryWB = "parentBNO" + "=" + parentBno;
		
		if( fBno > 0 ){
			if( listMode.equals("N"))
				qryWB += (" AND " + "_id" + ">" + fBno);
			else
				qryWB += (" AND " + "_id" + "<" + fBno);
		}
		
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("_id").append(",ver FROM ").append("BoardReply");
		sbQuery.append(" WHERE ").append(qryWB);
		sbQuery.append(" ORDER BY ").append("_id").append(" ASC ");

		if( limit > 0 )
			sbQuery.append(" LIMIT ").append(limit);
				
		Cursor mCursor = mDb.rawQuery(sbQuery.toString(), null);
		
		if( (mCursor != null) && (mCursor.getCount()>0) )
			mCursor.moveToFirst();
		
		return mCursor;
	}
	
	public Cursor getBoardListCached4My(long targetPk, long fBno, String listMode, int limit){
		StringBuilder sbQuery = new StringBuilder();
		
		sbQuery.append("SELECT ").append("_id").append(",ver FROM ");			
				
		sbQuery.append("Board");			
		sbQuery.append(" WHERE ").append("uopk")
		.append("=" + targetPk);
		
		if( fBno > 0 ) {		
			if( listMode.equals("P") )
			{
				sbQuery.append(" AND ").append("_id").append(">=" + fBno);
			}else
				sbQuery.append(" AND ").append("_id").append("<=" + fBno);	
		}	
							
		sbQuery.append(" ORDER BY ").append("_id").append(" DESC ");
		if( limit > 0 )
			sbQuery.append(" LIMIT ").append(limit);
				
		Cursor mCursor = mDb.rawQuery(sbQuery.toString(), null);
		if( (mCursor != null) && (mCursor.getCount()>0) )
			mCursor.moveToFirst();
		
		return mCursor;
	}
	
	// -1 if the item is not cached, otherwise its bookmark value (at least 0)
	public int isExistBoardItem(long bno){
		int nExist = -1;
		Cursor c = mDb.query("Board", new String[] {"_id", "bookmark"},
				"_id" + "=?",
				new String[] { Long.toString(bno) }, null, null, null);
		
		if(c.getCount()>0)
		{
			c.moveToFirst();
			nExist = c.getInt(1);
			if( nExist < 0 )
				nExist = 0;
		}
		c.close();		
		
		return nExist;
	}
	
	public boolean isExistBoardReplyItem(long bno){
		boolean bExist = false;
		Cursor c = mDb.query("BoardReply", new String[] {"_id"},
				"_id" + "=?",
				new String[] { Long.toString(bno) }, null, null, null);
		
		if(c.getCount()>0)
			bExist = true;
		
		c.close();		
		
		return bExist;
	}
	
	public boolean isExistsBoardMap(int type, long bno, long mapid){
		String qury = "SELECT bid FROM " + "BMMap" +
				" WHERE type=" + type + " AND mid=" + mapid + " AND bid=" + bno;
				
		Cursor mCursor = mDb.rawQuery(qury, null);		
		boolean bExsits = false;
		
		if( mCursor.getCount() > 0 )
			bExsits = true;
		
		mCursor.close();
		return bExsits;
	}
	
	public boolean setBoardMap( int type, long bno, long mapid)
	{
		if( !isExistsBoardMap(type, bno, mapid) ){
			//bnomap Insert
			ContentValues initialValues = new ContentValues();
			
			initialValues.put("bid", bno);
			initialValues.put("mid", mapid);
			initialValues.put("type", type);
			
			long result = mDb.insert("BMMap", null, initialValues);
			if( result <= 0 )
				return false;
		}
		return true;
	}
	
	public long insertBoardItem(BoardItem bi) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("_id", bi.bno);
		initialValues.put("uopk", bi.ownerUopk);
		initialValues.put("writerUdpk", bi.ownerUdpk);
		initialValues.put("writerName", bi.ownerName);
		initialValues.put("writerPhone", bi.ownerPhone);	
		initialValues.put("existThumb", bi.existThumbnail);
		
		if (bi.hasAttachItem()) {
			initialValues.put("fileID", bi.biAttachFiles[0].fileId);
			initialValues.put("fileType", bi.biAttachFiles[0].fileType);
			initialValues.put("fileWidth", bi.biAttachFiles[0].fileW);
			initialValues.put("fileHeight", bi.biAttachFiles[0].fileH);
			
			if( bi.biAttachFiles[0].existThumb > 0 )
				initialValues.put("thumbData", bi.biAttachFiles[0].thumbData);
			
			if( bi.biAttachFiles.length > 1 ){
				//if extradata exist, set attach etc info is json string
				String jsonStr = bi.getExtraData4DB();
				if( jsonStr != null )
					initialValues.put("extraData", jsonStr);
			}
		}

		initialValues.put("message", bi.contents);
		
		initialValues.put("symCnt", bi.symCnt);
		initialValues.put("repCnt", bi.repCnt);

		initialValues.put("hasGPS", bi.hasGPS);
		if (bi.hasGPS == 1) {
			initialValues.put("latitude", bi.latitude);
			initialValues.put("longitude", bi.longitude);
		}

		initialValues.put("isShare", bi.isShare);
		initialValues.put("isSymed", bi.isSymed);
		initialValues.put("ver", bi.ver);
		initialValues.put("hasShareFile", bi.hasShareFile);
		initialValues.put("isRecent", bi.isRecent);
		
		if( bi.locName != null ){
			initialValues.put("locName", bi.locName);
		}

		if( bi.targetPks != null )
			initialValues.put("targetPks", bi.targetPks);
		
		initialValues.put( "bType", bi.bType );
		initialValues.put( "createdTime", bi.writeTime );
		initialValues.put( "modifiedTime", bi.modifyTime );
		
		if( bi.sfileDnInfo != null )
			initialValues.put( "sfileDNInfo", bi.sfileDnInfo );
		
		initialValues.put( "timerSet", bi.timerSet );
		initialValues.put( "qsExists", bi.qsExists );
		
		initialValues.put( "wifiTags", bi.wifiTags );
		
		initialValues.put( "isSecret", bi.isSecret);
		initialValues.put( "targetMoimID", bi.targetMoimID);
		
		initialValues.put( "secretKeyVer", bi.secKeyVer);
		initialValues.put( "encoded", bi.encoded);
		
		initialValues.put( "hiddenProfile", bi.hiddenProfile);
		initialValues.put( "friendRelation", bi.friendRelation);
		
		initialValues.put( "afImg", bi.afImg );
		initialValues.put( "afThumb", bi.afThumb );
		
		return mDb.insert("Board", null, initialValues);
	}
	
	public long insertBoardReplyItem(BoardItem bi){
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("_id", bi.bno);
		initialValues.put("uopk", bi.ownerUopk);
		initialValues.put("writerUdpk", bi.ownerUdpk);
		initialValues.put("writerName", bi.ownerName);
		initialValues.put("writerPhone", bi.ownerPhone);
		initialValues.put("existThumb", bi.existThumbnail);

		if (bi.hasAttachItem()) {
			initialValues.put("fileID", bi.biAttachFiles[0].fileId);
			initialValues.put("fileType", bi.biAttachFiles[0].fileType);
			initialValues.put("fileWidth", bi.biAttachFiles[0].fileW);
			initialValues.put("fileHeight", bi.biAttachFiles[0].fileH);

			if( bi.biAttachFiles[0].existThumb > 0 )
				initialValues.put("thumbData", bi.biAttachFiles[0].thumbData);
			
			if( bi.biAttachFiles.length > 1 ){
				//if extradata exist, set attach etc info is json string
				String jsonStr = bi.getExtraData4DB();
				if( jsonStr != null )
					initialValues.put("extraData", jsonStr);	
			}
		}
		
		initialValues.put("message", bi.contents);		
		initialValues.put("isShare", bi.isShare);
		initialValues.put("ver", bi.ver);
		
		initialValues.put("hasShareFile", bi.hasShareFile);
		initialValues.put("createdTime", bi.writeTime);
		initialValues.put("modifiedTime", bi.modifyTime);
		initialValues.put("parentBNO", bi.parentbno);
		
		if( bi.sfileDnInfo != null )
			initialValues.put( "sfileDNInfo", bi.sfileDnInfo );
		
		initialValues.put( "timerSet", bi.timerSet );
		if( bi.targetPks != null )
			initialValues.put("targetPks", bi.targetPks);
		
		initialValues.put("ownerOnly", bi.ownerOnly);
		initialValues.put("qsExists", bi.qsExists);
		
		initialValues.put( "isSecret", bi.isSecret);
		initialValues.put( "targetMoimID", bi.targetMoimID);
		
		initialValues.put( "secretKeyVer", bi.secKeyVer);
		initialValues.put( "encoded", bi.encoded);
		
		initialValues.put( "hiddenProfile", bi.hiddenProfile);
		initialValues.put( "friendRelation", bi.friendRelation);
		
		initialValues.put( "afImg", bi.afImg );
		initialValues.put( "afThumb", bi.afThumb );
		
		return mDb.insert("BoardReply", null, initialValues);
	}
	
	public boolean deleteBoardItem(long bno, boolean bDelReply){
		boolean bret = mDb.delete("Board", "_id" + "=?", 
				new String[]{ Long.toString(bno) }) > 0;
		
		if( bDelReply ){
			deleteAnyTable("BoardReply", 
					"parentBNO" + "=" + bno, null);
		}
		
        return bret;
	}
	
	public boolean updateBoardItem(long bno, int replycnt, int symcnt, int symstate, int mver){
		long ctime = System.currentTimeMillis()/1000;
		
		ContentValues cv = new ContentValues();
	    cv.put("repCnt", replycnt);
	    cv.put("symCnt", symcnt);
	    cv.put("isSymed", symstate);
	    cv.put("ver", mver);
	    cv.put("modifiedTime", ctime);
		
	    int affectedRow = mDb.update( "Board", cv, 
	    		"_id" + "=?", new String[]{ Long.toString(bno) });
		
	    return ( affectedRow > 0 );	    
	}
	
	public long insertPhoto(int kind, byte[] images) {
		if (images == null)
			return 0;

		ContentValues initialValues = new ContentValues();

		initialValues.put("kind", kind);
		initialValues.put("image", images);

		return mDb.insert("Photos", null, initialValues);
	}

}

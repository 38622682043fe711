package com.melrenia.nearbig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;
import com.melrenia.nearbig.conf.NMConfiguration;

public class MoimDBAdapter 
{
	protected final Context mCtx;
	
	private SQLiteDatabase mDb;

	public boolean isMoimMember(long moimID, long memberID)
	{
		boolean isMember = false;
		int cnt = 0;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT count(").append("memberID").append(") FROM ").append("MoimMembers")
		.append(" WHERE ");
		if(moimID > 0)
			sbQuery.append("moimID").append("=").append(moimID).append(" AND ");
		sbQuery.append("memberID").append("=").append(memberID);
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			cnt = c.getInt(0);
		}
		c.close();
		isMember = (cnt > 0) ? true : false;
		return isMember;
	}
	
	public boolean isMoimReqMember(long moimID, long memberID)
	{
		boolean isReqMember = false;
		int cnt = 0;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT count(").append("memberID").append(") FROM ").append("MoimReqMembers")
		.append(" WHERE ");
		if(moimID > 0)
			sbQuery.append("moimID").append("=").append(moimID).append(" AND ");
		sbQuery.append("memberID").append("=").append(memberID);
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			cnt = c.getInt(0);
		}
		c.close();
		isReqMember = (cnt > 0) ? true : false;
		return isReqMember;
	}
	

	/*** Chat Room *****************************/


	public Cursor fetchChatRooms()
	{

		Cursor mCursor;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		queryBuilder.setTables("ChatRoom");

		String[] asColumnsToReturn = { "_id",
				"title", "createTime",
				"unreadCnt", "roomType",
				"photoID", "roomNum",
				"notiset","isSecure",
				"spamInviteUopk"
				};

		mCursor = queryBuilder.query(mDb, asColumnsToReturn, null, null, null,
				null, "createTime" + " DESC");

		return mCursor;

	}

	/**
	 * Return a Cursor positioned at the chat room that matches the given id
	 * 
	 * @param _id
	 *            id of the chat room to retrieve
	 * @return Cursor positioned to the matching chat room, or null if not found
	 * @throws SQLException
	 *             if the chat room could not be retrieved
	 */
	public Cursor fetchChatRoom(long _id) throws SQLException
	{

		Cursor mCursor = mDb.query(true, "ChatRoom", new String[] {
				"_id", "roomNum","title",
				"createTime", "bgColor",
				"bgImage", "fontSize",
				"notiset", "unreadCnt",
				"roomType", "roomExtInfo",
				"fontStyle", "status",
				"photoID","timerSet","isSecure",
				"spamInviteUopk"}, "_id"
				+ "=" + _id, null, null, null, null, null);

		if (mCursor != null && mCursor.getCount() > 0)
		{
			mCursor.moveToFirst();
		}
		else
			mCursor = null;

		return mCursor;

	}
	
	 public long getChatRoomIDByUOPKS(String uopks, int memCount, String roomType, boolean bSecureChat) 
	    {    
	        StringBuilder sbQuery = new StringBuilder();
	        String[] selArgs = null;
	        sbQuery.append("SELECT a.").append("roomID").append(" FROM ")
	        .append("(SELECT ").append("roomID").append(",COUNT(").append("roomID").append(") mc").append(" FROM ")
	        .append("ChatMembers").append(" GROUP BY ").append("roomID")
	        .append(" HAVING mc=").append(memCount).append(") a").append(", ")	        
	        .append("(SELECT ").append("roomID").append(",COUNT(").append("roomID").append(") mc").append(" FROM ")
        	.append("ChatMembers").append(" cm,(")
        	.append("SELECT ").append("_id").append(" FROM ").append("Members").append(" WHERE ").append("uopk").append(" IN (")
        	.append(uopks).append(")) m ").append(" WHERE cm.").append("memberID").append("=m.").append("_id")
        	.append(" GROUP BY ").append("roomID").append(") b");

	        if(bSecureChat)
	        {
	        	sbQuery.append(",").append("ChatRoom").append(" c").append(", (SELECT DISTINCT(").append("roomID").append(") ")
	        	.append("roomID").append(" FROM ").append("ChatRoomSecKeys")
	        	.append(" WHERE ").append("secretKey").append(" IS NOT NULL ").append(" AND LENGTH(").append("secretKey").append(")>0").append(") d")
	        	.append(" WHERE a.").append("roomID").append("=b.").append("roomID").append(" AND a.mc=b.mc")
	        	.append(" AND a.").append("roomID").append(">0").append(" AND a.").append("roomID").append("=c.").append("_id")
	        	.append(" AND c.").append("isSecure").append("=1")
	        	.append(" AND a.").append("roomID").append("=d.").append("roomID")
	        	.append(" AND c.").append("roomType").append("!=2");
	        }
	        else
	        {
	        	if(roomType != null)
	        	{
	        		sbQuery.append(",").append("ChatRoom").append(" c").append(" WHERE a.").append("roomID").append("=b.").append("roomID").append(" AND a.mc=b.mc")
	        			.append(" AND a.").append("roomID").append(">0").append(" AND a.").append("roomID").append("=c.").append("_id")
	        			.append(" AND c.").append("roomType").append("=?")
	        			.append(" AND  c.").append("isSecure").append("=0")
	        			.append(" AND c.").append("roomType").append("!=2");
	        		selArgs = new String[] { roomType };
	        	}
	        	else
	        	{
	        		sbQuery.append(",").append("ChatRoom").append(" c").append(" WHERE a.").append("roomID").append("=b.").append("roomID").append(" AND a.mc=b.mc")
	        			.append(" AND a.").append("roomID").append(">0").append(" AND a.").append("roomID").append("=c.").append("_id")
	        			.append(" AND  c.").append("isSecure").append("=0")
	        			.append(" AND c.").append("roomType").append("!=2");//excluded Chat room by GPK
	        	}
	        }
	        
	        long roomID = -1;
	        Cursor mCursor = mDb.rawQuery(sbQuery.toString(), selArgs);
	        if (mCursor.getCount() > 0) 
	        {
	            mCursor.moveToFirst();
	            roomID = mCursor.getLong(0);        
	        }
	        mCursor.close();
	        
	        return roomID;
	    }
	 
	 public int getChatUnreadCount(long roomID)
	 {
		 int nUR =0;
			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("SELECT SUM(").append("unreadCnt").append(") FROM ").append("ChatRoom");
			if(roomID> 0)
			{
				sbQuery.append(" WHERE ").append("_id").append("=").append(roomID);
			}
			Cursor c = mDb.rawQuery(sbQuery.toString(), null);
			if(c != null && c.getCount() > 0)
			{
				c.moveToFirst();
				nUR = c.getInt(0);
			}
			c.close();
			return nUR;	 
	 }
	 
	 public Cursor fetchChatMembers(long roomID, long moimID)
	 {		 
		StringBuilder sbQuery = new StringBuilder();
		if(moimID > 0)
		{
			sbQuery.append("SELECT ").append("_id").append(",").append("phone").append(",").append("name").append(",")
			.append("uopk").append(",").append("photoID")
			.append(",cm.").append("status")
			.append(",mm.").append("moimID")
			.append(",").append("secKey")
			.append(",").append("keyExpire")
			.append(" FROM ").append("Members")
			.append(" m,").append("ChatMembers")
			.append(" cm")
			.append(" LEFT OUTER JOIN ").append("MoimMembers")
			.append(" mm")
			.append(" ON ").append("cm.memberID=mm.memberID AND mm.moimID="+moimID)
			.append(" WHERE cm.").append("roomID").append("=").append(roomID)
			.append(" AND cm.").append("memberID").append("=m.").append("_id")
			.append(" ORDER BY ").append("name").append(" ASC");
		}
		else
		{
			sbQuery.append("SELECT ").append("_id").append(",").append("phone").append(",").append("name").append(",")
			.append("uopk").append(",").append("photoID")
			.append(",mm.").append("status")
			.append(",").append(0)
			.append(",").append("secKey")
			.append(",").append("keyExpire")
			.append(" FROM ").append("Members").append(" m,").append("ChatMembers").append(" mm")
			.append(" WHERE mm").append(".").append("roomID").append("=").append(roomID)
			.append(" AND mm").append(".").append("memberID").append("=m.").append("_id")
			.append(" ORDER BY ").append("name").append(" ASC");
		}
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if(c != null && c.getCount()>0)
			c.moveToFirst();
		
		return c;
	 }
	 
		public int getCountChatMessage(long roomID, int qryType)
		{
			int ncount = 0;
			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("SELECT count(").append("_id").append(") FROM ").append("Chat")
			.append(" WHERE ").append("roomID").append("=").append(roomID);
			if(qryType == 1) 
				sbQuery.append(" AND date(").append("createTime").append("/1000,'unixepoch') > date('now', '-3 days')");
			
			Cursor c = mDb.rawQuery(sbQuery.toString(), null);
			if(c != null && c.getCount()>0)
			{
				c.moveToFirst();
				ncount = c.getInt(0);
			}
			c.close();
			return ncount;		
		}
		
	    
	    public int getCountNestChatMessage(long roomID, long messageID, int qryType)
	    {
	    	int ncount = 0;
			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("SELECT count(").append("_id").append(") FROM ").append("Chat")
			.append(" WHERE ").append("roomID").append("=").append(roomID)
			.append(" AND ").append("_id").append(">").append(messageID);
			if(qryType == 1) 
				sbQuery.append(" AND date(").append("createTime").append("/1000,'unixepoch') > date('now', '-3 days')");
			
			Cursor c = mDb.rawQuery(sbQuery.toString(), null);
			if(c != null && c.getCount()>0)
			{
				c.moveToFirst();
				ncount = c.getInt(0);
			}
			c.close();
			return ncount;	
	    }
	    
	    public Cursor fetchChatImages(long roomID)
	    {
	    	StringBuilder sbQuery = new StringBuilder();
	    	sbQuery.append("SELECT ").append("data").append(",IFNULL(").append("msgID").append(",")
	    	.append(Long.MAX_VALUE).append(") ").append("msgID").append(",").append("memberID")
	    	.append(" FROM ").append("Chat")
	    	.append(" WHERE ").append("roomID").append("=" + roomID)
	    	.append(" AND ").append("type").append("=1")
	    	.append(" ORDER BY ").append("msgID").append(" ASC");
	    	Cursor c = mDb.rawQuery(sbQuery.toString(), null);
	    	if(c != null && c.getCount() > 0)
	    		c.moveToFirst();
	    	return c;
	    }

	/**
	 * Return a Cursor over a page of chat messages of the given room
	 * @return Cursor over chat messages
	 */
	public Cursor fetchChatMessage(long roomID, int limit, int offset, boolean bExceptMe, boolean bExceptLabel)
	{
	    StringBuilder sbQuery = new StringBuilder();
	    sbQuery.append("SELECT * FROM (SELECT c.").append("_id")
	    .append(",").append("memberID")
	    .append(",c.").append("status")
	    .append(",").append("data")
	    .append(",").append("inEmo")
	    .append(",").append("type")
	    .append(",c.").append("photoID")
	    .append(",").append("unreadCnt")	    
	    .append(",").append("IFNULL(").append("msgID").append(",").append(Long.MAX_VALUE).append(") ").append("msgID")
	    .append(",").append("createTime")
	    .append(",").append("name")
	    .append(", m.").append("photoID").append(" mphotoID")
	    .append(",").append("senderUopk")
	    .append(",").append("senderPhone")
	    .append(",").append("senderName")
	    .append(",").append("timerSet")
	    .append(",").append("timerSetSTime")
	    .append(",").append("attFileNum")
	    .append(",").append("encoded")
	    .append(",").append("secretKeyVer")
	    
	    .append(" FROM ").append("Chat").append(" c")
	    .append(" LEFT OUTER JOIN ").append("Members").append(" m")	    
	    .append(" ON c.").append("memberID").append("=m.").append("_id")
	    .append(" WHERE ").append("roomID").append("=").append(roomID);
	    if(bExceptMe)
	    	sbQuery.append(" AND ").append("memberID").append(">0");
	    if(bExceptLabel)
	    	sbQuery.append(" AND ").append("type").append(" NOT IN (8,9,11,13)");
	    
	    sbQuery.append(" ORDER BY ").append("msgID").append(" DESC");
	    sbQuery.append(" LIMIT ");
	    if(offset >= 0) sbQuery.append(offset).append(",");
	    sbQuery.append(limit);
	    sbQuery.append(") ORDER BY ").append("msgID").append(" ASC");
	    
	    Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if(c != null && c.getCount()>0)
			c.moveToFirst();
		
		return c;
	}

	/**
	 * return chat_message rows whose text or search field contains the 'keyword' 
	 * @return Cursor over chat messages 
	 */
	public Cursor fetchChatMessageSearch( String keyword, int limit, int offset, boolean bExceptMe, boolean bExceptLabel) {
		StringBuilder sbQuery = new StringBuilder();
	    sbQuery.append("SELECT * FROM (SELECT c.").append("_id")
	    .append(",c.").append("roomID")
	    .append(",c.").append("memberID")
	    .append(",c.").append("status")
	    .append(",c.").append("data")
	    .append(",c.").append("inEmo")
	    .append(",c.").append("type")
	    .append(",c.").append("photoID")
	    .append(",c.").append("unreadCnt")	    
	    .append(",").append("IFNULL(c.").append("msgID").append(",").append(Long.MAX_VALUE).append(") ").append("msgID")
	    .append(",c.").append("createTime")
	    .append(",m.").append("name")
	    .append(", m.").append("photoID").append(" mphotoID")
	    .append(",c.").append("senderUopk")
	    .append(",c.").append("senderPhone")
	    .append(",c.").append("senderName")
	    .append(",c.").append("timerSet")
	    .append(",c.").append("timerSetSTime")
	    .append(",c.").append("attFileNum")
	    .append(",c.").append("encoded")
	    .append(",c.").append("secretKeyVer")
	    .append(",r.").append("roomNum")	    
	    .append(",r.").append("isSecure")
	    
	    .append(" FROM ").append("Chat").append(" c")
	    .append(" LEFT OUTER JOIN ").append("Members").append(" m")	    
	    .append(" ON c.").append("memberID").append("=m.").append("_id")
	    .append(" , ").append("ChatRoom").append(" r ")
	    
	    .append(" WHERE c.").append("roomID").append("=r.").append("_id")
	    .append(" AND r.").append("status").append("=0")	    
	    .append(" AND ( ")
	    .append(" ( c.").append("type").append(" = 0 ")
	    .append(" AND c.").append("data").append(" like ? ) ")		
		.append(" OR ")
	    .append(" ( c.").append("type").append(" in (1,2,3,4,5,6,7,10,20) ")
	    .append(" AND c.").append("searchField").append(" like ? ) ")
	    .append(" ) ");
	    
	    
	    sbQuery.append(" AND c.").append("encoded").append("=0");
	    if(bExceptMe)
	    	sbQuery.append(" AND c.").append("memberID").append(">0");
	    if(bExceptLabel)
	    	sbQuery.append(" AND c.").append("type").append(" NOT IN (8,9,11,13)");
	    
	    sbQuery.append(" ORDER BY ").append("msgID").append(" DESC");
	    sbQuery.append(" LIMIT ");
	    if(offset >= 0) sbQuery.append(offset).append(",");
	    sbQuery.append(limit);
	    sbQuery.append(") ORDER BY ").append("msgID").append(" DESC");
	    
	    
	    Cursor c = mDb.rawQuery(sbQuery.toString(), new String[]{ "%"+keyword+"%" , "%"+keyword+"%"  });
		if(c != null && c.getCount()>0)
			c.moveToFirst();
	    
		return c;
	}	

	public long getLastChatRoomMsgId( long roomId ) throws SQLException {
		long lastId = 0 ;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT MAX(").append("msgID").append(") FROM ").append("Chat");
		if(roomId > 0)
			sbQuery.append(" WHERE ").append("roomID").append("=").append(Long.toString(roomId));
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			lastId = c.getLong(0);
		}
		c.close();
		return lastId;
	}
	/**
	 * return chat message status 
	 * @return chat message status 
	 */
	public int getChatMessageStatus( long roomId, long msgid )  throws SQLException {
		int status = 0;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("status").append(" FROM ").append("Chat")
		.append(" WHERE ").append("roomID").append("=").append(roomId)
		.append(" AND ").append("msgID").append("=").append(msgid);
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if(c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			status = c.getInt(0);
		}
		c.close();
		return status;
	}
	/**
	 * Return the id of the chat room that matches the given room number
	 * 
	 * @param roomNum
	 *            room number to look up
	 * @return chat room id, or -1 if not found
	 */
	public long getChatRoomID(String roomNum) throws SQLException
	{

		long roomID = -1;
		
		Cursor mCursor = mDb.query(true, "ChatRoom", new String[] {
				"_id"}, 
				"roomNum" + "=?", new String[] { String.valueOf(roomNum) }, null, null, null, null);

		if (mCursor != null && mCursor.getCount() > 0)
		{
			mCursor.moveToFirst();
			roomID = mCursor.getLong(0);
		}
		mCursor.close();
		
		return roomID;

	}
	
	public long getChatRoomIDByGPK(String gpk) throws SQLException
	{
		long roomID = -1;
		
		Cursor mCursor = mDb.query(true, "ChatRoom", new String[] {
				"_id"}, 
				"roomExtInfo" + "=?", new String[] { String.valueOf(gpk) }, null, null, null, null);
		
		if (mCursor != null && mCursor.getCount() > 0)
		{
			mCursor.moveToFirst();
			roomID = mCursor.getLong(0);
		}
		mCursor.close();
		
		return roomID;
	}
	 
	
	/**
	 * Create a new chat room. The group key is stored only for room type 2.
	 * 
	 * @param roomType
	 *            room type as text
	 * @return rowId or -1 if failed
	 */
	public long insertChatRoom(String roomNum, String roomName, String roomType,
			String gpk, long photoId, int status, long timerSet, int isSecure, long spamInviteUopk, long serverLastTime) {
		long ctime = System.currentTimeMillis();
		if(serverLastTime > 0) ctime = serverLastTime;
		ContentValues initialValues = new ContentValues();
		initialValues.put("roomNum", roomNum);
		initialValues.put("title", roomName);
		initialValues.put("photoID", photoId);
		initialValues.put("roomType", roomType);
		initialValues.put("status", status);
		initialValues.put("unreadCnt", 0);
		initialValues.put("createTime", ctime);
		if (roomType.equals("2") && gpk != null)
			initialValues.put("roomExtInfo", gpk);
		else
			initialValues.put("roomExtInfo", "");

		initialValues.put("timerSet", timerSet);
		initialValues.put("isSecure", isSecure);
		initialValues.put("spamInviteUopk", spamInviteUopk);

		return mDb.insert("ChatRoom", null, initialValues);
	}


	// the inviter is unrelated unless it is me, a friend, or a member of one of my active moims
	public boolean isUnrelatedChatInviter(long inviterUopk) {
		boolean isUnrelatedUser = true;
		if(inviterUopk == NMConfiguration.getInstance(mCtx).getUOPK()) {
			isUnrelatedUser = false;
		}
		else {
			String sql1 = " select _id from Members where uopk=" + inviterUopk + " and fstatus in (1,9) ";
			Cursor c = queryAnyTable(sql1, null);
			if(c != null && c.getCount() > 0) {
				isUnrelatedUser = false;
			} c.close();
			if(isUnrelatedUser) {
				sql1 = " select C._id from Moim A, MoimMembers B, Members C "
						+" where A.status = 1"
						+" and A._id = B.moimID"
						+" and B.status in (1,2)"
						+" and B.memberID = C._id"
						+" and C.uopk = "+inviterUopk;
				c  = queryAnyTable(sql1, null);
				if(c != null && c.getCount() > 0) {
					isUnrelatedUser = false;
				} c.close();
			}

		} return isUnrelatedUser;
	}

	public long insertChatMember(long roomID, long memberID, long firstMsgId,
			long lastMsgId) {
		ContentValues initialValues = new ContentValues();

		initialValues.put("roomID", roomID);
		initialValues.put("memberID", memberID);
		initialValues.put("status", 0);
		if (firstMsgId >= 0)
			initialValues.put("firstMsgId", firstMsgId);
		if (lastMsgId >= 0)
			initialValues.put("lastMsgId", lastMsgId);

		return mDb.insert("ChatMembers", null, initialValues);
	}

	public void updateChatRoomNewMsg(long roomID, long ownerId, long msgAtTime) {
		if(msgAtTime <= 0) msgAtTime = System.currentTimeMillis();
		String query;
		
 		if (ownerId == 0) 
		{
			query = "Update " + "ChatRoom" + " set "
					+ "createTime" + "=" + msgAtTime
					+ " Where " + "_id" + "=" + roomID;
		}
		else 
		{
			query = "Update " + "ChatRoom" + " set "
					+ "unreadCnt" + "= CASE WHEN " + "unreadCnt"
					+ " IS NULL THEN 1 ELSE " + "unreadCnt"+ "+1 END,"
					+ "createTime" + "=" + msgAtTime
					+ " Where " + "_id" + "=" + roomID;
		}

		mDb.execSQL(query);
	}

	public boolean updateChatRoom(long roomID, String... argsdb)
	{
		boolean b = false;
		ContentValues args = new ContentValues();
		
		if (argsdb.length % 2 != 0) {
			Log.e("MoimDbAdapter", "Invalide argumetns");
		} else {
			for (int i = 0; i < argsdb.length; i = i + 2) 
			{
		        if(argsdb[i+1] == null)
		        	args.putNull(argsdb[i]);
		        else
		        	args.put(argsdb[i], argsdb[i+1]);
		    }
		
			if(mDb.update("ChatRoom", args, "_id" + "=" + roomID, null) > 0) b = true;
		}
		
		return b;		
	}
	
	public void deleteChatRoom(long roomID) {
		mDb.delete("Chat", "roomID" + "=" + roomID, null);
		mDb.delete("ChatMembers", "roomID" + "=" + roomID, null);
		mDb.delete("ChatRoom", "_id" + "=" + roomID,null);
	}

	public boolean deleteChatMember(long roomID, long memberID) {
		int count = mDb.delete("ChatMembers", "roomID"
				+ "=" + roomID
				+ " AND "
				+ "memberID"
				+ "="
				+ memberID, null);
		return (count > 0);
	}
}

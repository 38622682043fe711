package com.melrenia.nearbig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ToolTip;

/**
 * Every method works directly on mDb, which must be open. The tables used are Members, MoimMembers
 * and MoimReqMembers.
 */
public class MoimDBAdapter {
	private SQLiteDatabase mDb;
	protected final Context mCtx;
	private int nAddedMember = 0;
	
    /**
     * Delete the moim membership of the member with the given phone and uopk,
     * together with the member's schedule attendance in that moim
     *
     * @return true if deleted, false otherwise
     */
    public boolean deleteMoimMember(long moimRowID, long uopk, String phone) { 
    	StringBuilder sbQuery = new StringBuilder();
    	sbQuery.append("moimID").append("=").append(moimRowID).append(" AND ")
    	.append("memberID").append(" IN (SELECT ").append("_id").append(" FROM ").append("Members")
    	.append(" WHERE ").append("phone").append("=? ")
    	.append("AND ").append("uopk").append("=").append(uopk).append(" )");
    	
    	// Attendance is removed before the membership row and whether or not a membership row
    	// exists. String.valueOf on a null phone binds the text "null", which matches no null
    	// phone.
    	MoimScheduleUtil.deleteMoimScheduleAttend4Uopk(mCtx, moimRowID, uopk);
    	
    	int nret = mDb.delete("MoimMembers", sbQuery.toString(), new String[]{String.valueOf(phone)});    	

        return nret > 0 ;
    }
    
    public boolean deleteMoimMember(long moimRowID, long memberRowID) { 
    	int ret;
    	// A moimRowID of 0 or less removes the member from every moim.
    	if(moimRowID > 0)
    		ret = mDb.delete("MoimMembers", "moimID="+moimRowID
    				+" AND memberID="+memberRowID, null);
    	else
    		ret = mDb.delete("MoimMembers",
    				"memberID="+memberRowID, null);
        return ret > 0;
    }

    
    public boolean insertMoimMember(long moimRowID, long uopk, String phone, String name,  int groupJoinstatus, int requestbyme,
    		long requestTime, boolean bFirst)
    {
    	return insertMoimMember(moimRowID, uopk, phone, name, groupJoinstatus, requestbyme, requestTime, "", bFirst);
    }
    
    public boolean insertMoimMember(long moimRowID, long uopk, String phone, String name,  int groupJoinstatus, int requestbyme,
    		long requestTime, String cdName, boolean bFirst)
    {
        boolean  bOK = false;
        
        NMConfiguration oNMConf = NMConfiguration.getInstance(mCtx);
    	
    	// The account's own UOPK is never added as a moim member; this returns false with nothing
    	// written.
    	if(oNMConf.getUOPK() == uopk) {
    		return bOK;
    	}

        long recId = -1;

        // A uopk above 0 is looked up by uopk, otherwise by phone among non-joined members. A
        // negative row ID means no Members row matched.
        long memberRowID = uopk > 0 ? getMemberID(uopk, null) :
        	getMemberIDNotJoined(phone, null, false);
        String newName = name;

        if (memberRowID < 0)          // is it a new member?
        {
        	// A contact-mapped name replaces the given name. The given name is kept when the
        	// lookup finds nothing or the contact permissions are missing, and the phone is used
        	// when the name ends up null or empty.
        	newName = this.getNameFromOEMAddr(phone, name)[0];
        	if(newName == null || newName.length() == 0)
        		newName = phone;
            // bFirst passes 1 as reqFrndsTime, which is stored as frndsTime 1. Otherwise 0 makes
            // insertMember store the current time, e.g. 1700000000000.
            if(bFirst)
            {
            	memberRowID = insertMember(newName, phone, 0, -1, recId, uopk, 0, 1);
            } else {
            	memberRowID = insertMember(newName, phone, 0, -1, recId, uopk, 0, 0);
            }
            // The insert result is not checked, so true is returned even if the MoimMembers insert
            // gives -1.
            insertMoimMember(moimRowID, memberRowID, groupJoinstatus, requestbyme, requestTime, cdName);
        	bOK = true;
        } else {
        	if(!isMoimMember(moimRowID, memberRowID)) {
	            insertMoimMember(moimRowID, memberRowID, groupJoinstatus, requestbyme, requestTime, cdName);
	            bOK = true;
        	}
        	
        	// The pending request row is dropped only when a membership was just added for an
        	// already known member with a uopk.
        	if (bOK && uopk > 0 ) {
        		this.deleteMoimReqMember(moimRowID, memberRowID);
        	}
        }
        return bOK;
    }
    
    public long insertMoimMember(long moimRowID, long memberRowID, int status, int requestbyme, long reqtime) {
    	return insertMoimMember(moimRowID, memberRowID, status, requestbyme, reqtime, "");
    }
    
    public long insertMoimMember(long moimRowID, long memberRowID, int status, int requestbyme, long reqtime, String cdName) {
    	// A reqtime of 0 or less is replaced by the current time.
    	long reqt = reqtime <= 0 ? System.currentTimeMillis() : reqtime;
    	
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("moimID", moimRowID);
    	initialValues.put("memberID", memberRowID);
    	initialValues.put("status", status);
    	initialValues.put("requetbyme", requestbyme);
    	initialValues.put("modifiedTime", reqt);
    	initialValues.put("cdName", cdName);
    	
    	long lret = mDb.insert("MoimMembers", null, initialValues);
    	
    	return lret;
    }
    
    /**
     * Unlike insertMoimMember, this throws on failure instead of returning -1, and it writes no
     * cdName, so that column takes its default.
     */
    public long insertOrThrowMoimMember(long moimRowID, long memberRowID,
    		int status, int requestbyme, long reqtime) {
    	long reqt = reqtime <= 0 ? System.currentTimeMillis() : reqtime;
    	
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("moimID", moimRowID);
    	initialValues.put("memberID", memberRowID);
    	initialValues.put("status", status);
    	initialValues.put("requetbyme", requestbyme);
    	initialValues.put("modifiedTime", reqt);
    
    	return mDb.insertOrThrow("MoimMembers", null, initialValues);
    }

    /**
     * Create a new member contact.
     * If the contact is successfully created return the new rowId,
     * otherwise return -1 to indicate failure.
     *
     * @param name the name of the member contact
     * @param phone the phone number of this contact
     * @return rowId or -1 if failed
     */
    public long insertMember(String name, String phone,
    		int status, long recId, long recPId, long uopk, int sync, long reqFrndsTime) {
    	// The short form passes null smalltalk, birthday and secKey, fstatus 0, mtype 0 and
    	// keyExpire 0.
    	return insertMember(name, phone, status, recId, recPId, uopk, sync, null, 0, null, reqFrndsTime, 0, null, 0);
    }
    
    public long insertMember(String name, String phone,
    		int status, long recId, long recPId, long uopk, int sync, String smalltalk,
    		int fstatus, String birthday,
    		long reqFrndsTime, int mem_type, String secKey, long keyExpire) {
    	
        long ctime = System.currentTimeMillis();
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("phone", phone);
        initialValues.put("status", status);
        initialValues.put("recordID", recId);
        initialValues.put("recordPID", recPId);
        initialValues.put("modifiedTime", ctime);
        initialValues.put("uopk", uopk);
        initialValues.put("sync", sync);
        initialValues.put("ordertag", ToolTip.getOrderTag(name));

        // A null or empty smalltalk is left out, so the column keeps its default.
        if(smalltalk != null && smalltalk.length() > 0)
        	initialValues.put("smallTalk", smalltalk);
        
        initialValues.put("fstatus", fstatus);
        
        if(birthday != null && birthday.length() > 0)
        	initialValues.put("birthday", birthday);
        else
        	initialValues.putNull("birthday");

        // A reqFrndsTime of 0 or less falls back to the creation time.
        if( reqFrndsTime > 0 )
        	initialValues.put("frndsTime", reqFrndsTime);
        else
        	initialValues.put("frndsTime", ctime);

        initialValues.put("mtype", mem_type);
        
        if( secKey != null)
        	initialValues.put("secKey", secKey);
        else
        	initialValues.putNull("secKey");
        
        initialValues.put("keyExpire", keyExpire);
        
        long memberRowID = mDb.insert("Members", null, initialValues);
        
        // The counter is increased even when insert returns -1.
        nAddedMember++;

        return memberRowID;
    }

    public boolean insertMoimReqMember(long moimRowID, long uopk, String phone, String name,  int reqStatus, String reqMsg,
    		long requestTime, boolean bFirst)
    {
        boolean  bOK = false;
        
        NMConfiguration oNMConf = NMConfiguration.getInstance(mCtx);

    	if(oNMConf.getUOPK() == uopk) {
    		return bOK;
    	}

        long recId = -1;

        long memberRowID = uopk > 0 ? getMemberID(uopk, null) :
        	getMemberIDNotJoined(phone, null, false);
        String newName = name;

        if (memberRowID < 0)          // is it a new member?
        {
        	newName = this.getNameFromOEMAddr(phone, name)[0];
        	if(newName == null || newName.length() == 0)
        		newName = phone;
            if(bFirst)
            	memberRowID = insertMember(newName, phone, 0, -1, recId, uopk, 0, 1);
            else
            	memberRowID = insertMember(newName, phone, 0, -1, recId, uopk, 0, 0);
            insertMoimReqMember(moimRowID, memberRowID, reqStatus, reqMsg, requestTime);
        	bOK = true;
        } else {
        	// An existing request row is updated instead of duplicated, so this branch always
        	// reports true.
        	if(!isMoimReqMember(moimRowID, memberRowID)) {
        		insertMoimReqMember(moimRowID, memberRowID, reqStatus, reqMsg, requestTime);
        		bOK = true;
        	}
        	else {
        		updateMoimReqMember(moimRowID, memberRowID, reqStatus, reqMsg, requestTime);
        		bOK = true;
        	}
        }
        // The moim's member count is refreshed after every insert or update of a request.
        if(bOK) {
        	updateMoimMemCount(moimRowID);
        }
        return bOK;
    }

    public long insertMoimReqMember(long moimRowID, long memberRowID, int status, String reqMsg, long reqtime) {
    	long reqt = reqtime <= 0 ? System.currentTimeMillis() : reqtime;
    	
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("moimID", moimRowID);
    	initialValues.put("memberID", memberRowID);
    	initialValues.put("status", status);
    	initialValues.put("reqMsg", reqMsg);
    	initialValues.put("modifiedTime", reqt);
    	
    	long lret = mDb.insert("MoimReqMembers", null, initialValues);
    	
    	return lret;
    }

    public int updateMoimReqMember(long moimRowID, long memberRowID, int status, String reqMsg, long reqtime) {
    	long reqt = reqtime <= 0 ? System.currentTimeMillis() : reqtime;
    	
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("status", status);
    	initialValues.put("reqMsg", reqMsg);
    	initialValues.put("modifiedTime", reqt);
    	
    	int lret = mDb.update("MoimReqMembers", initialValues, "moimID="+moimRowID+" and "+
    			"memberID="+memberRowID, null);
    	
    	return lret;
    }
    
    public boolean deleteMoimReqMember(long moimRowID, long memberRowID) { 
    	int ret;
    	// A moimRowID of 0 or less removes the member's requests in every moim.
    	if(moimRowID > 0)
    		ret = mDb.delete("MoimReqMembers", "moimID="+moimRowID
    				+" AND memberID="+memberRowID, null);
    	else
    		ret = mDb.delete("MoimReqMembers",
    				"memberID="+memberRowID, null);
        return ret > 0;
    }

    
    /**
     * The copy gets a new _id and uopk 0, and keeps the old modifiedTime. Columns not listed here
     * take their defaults, not the source row's values.
     */
    public void copyMembersExceptUOPK(long memberRowID) {
    	StringBuilder sbQuery = new StringBuilder();
    	sbQuery.append("INSERT INTO ").append("Members").append(" (")
    		   .append("name").append(",")
    		   .append("phone").append(",")
    		   .append("status").append(",")
    		   .append("recordID").append(",")
    		   .append("recordPID").append(",")
    		   .append("uopk").append(",")
    		   .append("modifiedTime").append(",")
    		   .append("sync").append(",")
    		   .append("ordertag").append(",")
    		   .append("mtype")
    		   .append(") SELECT ")
    		   .append("name").append(",")
    		   .append("phone").append(",")
    		   .append("status").append(",")
    		   .append("recordID").append(",")
    		   .append("recordPID").append(",")
    		   .append("0").append(",")
    		   .append("modifiedTime").append(",")
    		   .append("sync").append(",")
    		   .append("ordertag").append(",")
    		   .append("mtype")
    		   .append(" FROM ").append("Members").append(" WHERE ")
    		   .append("_id").append("=").append(memberRowID);
    		   
        mDb.execSQL(sbQuery.toString());
	}
    
    public String[] getNameFromOEMAddr(String phone, String defName)
    {
        String name = defName;

        boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(mCtx, android.Manifest.permission.WRITE_CONTACTS);
        boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(mCtx, android.Manifest.permission.READ_CONTACTS);

        // Without both contact permissions no query runs, and defName is returned with null record
        // IDs.
        if(!bWRITE_CONTACTS || !bREAD_CONTACTS)
        	return new String[]{name, null, null};
        
        StringBuilder sbQ = new StringBuilder();
        // Only members linked to a contact (recordID > 0) that has a name-map entry match. If
        // several rows match, the first one is used.
        sbQ.append("SELECT nm._name,")
        		.append("recordID").append(",")
        		.append("recordPID").append(" FROM ").append("Members")
        		.append(" m,contactsnamemap nm")
        		.append(" WHERE m.").append("phone").append("=? ")
        		.append(" AND m.").append("recordID").append(">0 ")
        		.append(" AND m.").append("recordID").append("=nm._id");

        Cursor mCursor = mDb.rawQuery(sbQ.toString(), new String[]{String.valueOf(phone)});
        String recordId = null;
        String recordPId = null;
        if ((mCursor != null) && (mCursor.getCount() > 0))
        {
            mCursor.moveToFirst();
            name = mCursor.getString(0);
            recordId = mCursor.getString(1);
            recordPId = mCursor.getString(2);
        }
        mCursor.close();

        return new String[]{name, recordId, recordPId}	;
    }
    
	public boolean updateMemberNameByOEM(long contactID, String name) {
		 ContentValues args = new ContentValues();
	     args.put("name", name);
	     args.put("ordertag", ToolTip.getOrderTag(name));

	     // Rows with a nonzero nameset are left unchanged.
	     return mDb.update("Members", args, "recordID="+contactID+" AND "+
				 "nameset=0", null) > 0;
	}

    /**
     * The where clause is passed as given, with no arguments bound.
     */
    public boolean updateMember(String where, ContentValues args) { 
    	return mDb.update("Members", args, where, null) > 0 ;
    }

    public boolean updateMember(long memberRowID, ContentValues args) { 
    	return mDb.update("Members", args, "_id="+memberRowID, null) > 0;
    }
    
    public boolean updateMember(String where, ContentValues args, String[] whereArg) { 
    	return mDb.update("Members", args, where, whereArg) > 0;
    }
    
    /**
     * Delete a member contact using the contact's ID
     *
     * @param memberRowID id of contact to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteMember(long memberRowID) { 
    	
    	int ret = mDb.delete("Members", "_id="+memberRowID, null);
    	
        return ret > 0;
    }
    
    public boolean deleteMemberByPhone(String phone) { 
    	String qryW = "phone=?";
    	String[] qryArgs = new String[]{String.valueOf(phone)};
    	
    	String qryWMM = "memberID IN (SELECT _id"
    			+ " FROM Members WHERE " + qryW + ")";
    	
    	// MoimMembers rows go first because the subquery finds their memberIDs through Members
    	// rows with this phone, and those rows are gone after the second delete. The same phone
    	// argument is bound in both statements.
    	int ret = mDb.delete("MoimMembers", qryWMM, qryArgs);
    	if(ret > 0) {
    		
    	}
    	
    	boolean bRet = false;
    	ret = mDb.delete("Members", qryW, qryArgs);
    	if(ret > 0) 
    		bRet = true;
    	
    	return bRet;
    }
    
    /**
     * photoID is read before it is cleared so that the photo row can be deleted. A null or 0
     * photoID means nothing is deleted.
     */
    public boolean resetProfile(long memberID) {
    	String[] cols = new String[]{"photoID"};
    	Cursor mCursor = mDb.query(true, "Members", cols, "_id="+memberID,
    			null, null, null, null, null);
    	
    	long photoId = 0;
    	if(mCursor.getCount() > 0) {
    		mCursor.moveToFirst();
    		if(!mCursor.isNull(0))
    			photoId = mCursor.getLong(0);
    	}
        
    	mCursor.close();
    	
    	if(photoId > 0) 
    		this.deletePhoto(photoId);
    	
    	 ContentValues args = new ContentValues();
    	 args.putNull("smallTalk");
    	 args.putNull("photoID");
    	 
    	 return mDb.update("Members", args, "_id="+memberID, null) > 0;
    }
    
}

package com.melrenia.nearbig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MoimDBAdapter {
	public static final String DATABASE_NAME = "moimdb";

    public static final int DATABASE_VERSION = 123;
    
    
	private static final String TAG = "MoimDbAdapter";

    protected final Context mCtx;

    private DatabaseHelper mDbHelper;

    private SQLiteDatabase mDb;

    private static MoimDBAdapter _instance = null;

    private int nAddedMember = 0;

    /**
     * Lazily created. The Context from the first call is kept for the life of the instance.
     */
    public static MoimDBAdapter getInstance(Context ctx) {
        if (_instance==null)
            _instance = new MoimDBAdapter(ctx);
        
        return _instance;
    }
    
    public SQLiteDatabase getDatabase(){
    	return mDb;
    }

    public MoimDBAdapter(Context mCtx) {
        super();
        this.mCtx = mCtx;

        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
    }

    /**
     * Read-and-reset: a second call returns 0 until nAddedMember grows again.
     */
    public int getAddedMemberCount() {
        int nam = nAddedMember;
        nAddedMember = 0;
        return nam;
    }

    public boolean isOpen() {
    	return ((mDb != null) && mDb.isOpen());
    }

    /**
     * mDb is nulled so isOpen reports false afterwards. A second close does nothing.
     */
    public void close() {
    	if (isOpen()) {
    		mDb.close();
    		mDb = null;
    		if (mDbHelper != null)
    			mDbHelper.close();
    		mDbHelper = null;
    	}
    }

    
    
    public long insertConfigData(String version, long uopk, String phonenum, String token, String imei) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("version", version);
        initialValues.put("uopk", uopk);
        initialValues.put("phoneNum", phonenum);
        initialValues.put("deviceToken", token);
        initialValues.put("imei", imei);
        // New config rows start with autoFriends on.
        initialValues.put("autoFriends", 1);

        return mDb.insert("moimConf", null, initialValues);
    }

    public Cursor getConfigData(String version) throws SQLException {

        Cursor mCursor =
                mDb.rawQuery("SELECT * FROM moimConf"
                        + " WHERE " 
                        + "version=?",
                		new String[] {String.valueOf(version)});
        if (mCursor != null) {
            // The returned cursor is positioned on its first row; the caller must close it.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getConfigDataLastVersion() throws SQLException {

        Cursor mCursor =
                mDb.rawQuery("SELECT * FROM " 
                        + "moimConf"
                        + " order by version desc limit 1 "
                		,null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * argsdb holds column/value pairs; an odd count writes nothing and returns false.
     */
    public boolean updateConfigData(long id, String... argsdb) {
        ContentValues args = new ContentValues();
        if ((argsdb.length % 2) != 0) {
            Log.e("MoimDBConfAdapter", "Invalide argumetns");
            return false;
        }
        
        for (int i=0; i<argsdb.length; i+=2) {
            args.put(argsdb[i], argsdb[i+1]);
        }
        
        return (mDb.update("moimConf", args, "_id=" + id, null) > 0);
    }
    
    /**
     * Update by version, or insert when no row matched. On the insert path the caller's
     * ContentValues gains a "version" entry.
     */
    public boolean updateConfigData(String version, ContentValues initialValues) {

        int count = mDb.update("moimConf", initialValues,
                "version=?", new String[] {String.valueOf(version)});
        if (0 == count) {
            initialValues.put("version", version);
            // insert returns -1 on failure, hence the > 0 test.
            return (mDb.insert("moimConf", null, initialValues)>0);
        }
        
        return (count > 0);
    }


    
    public void checkValidity() {
        mDbHelper.checkValidity(mDb);
    }

    /**
     * Reopens the helper, then drops and recreates the whole schema.
     */
    public void reset() {
        mDbHelper.close();
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();

        mDbHelper.dropDatabase(mDb);
        mDbHelper.onCreate(mDb);
    }

    /**
     * Drops only the moim tables, recreates them, and marks every Members row unsynced.
     */
    public void reset4INIT() {
        mDb.execSQL("DROP TABLE IF EXISTS Moim");
        mDb.execSQL("DROP TABLE IF EXISTS MoimSecKeys");
        mDb.execSQL("DROP TABLE IF EXISTS MoimMembers");
        mDb.execSQL("DROP TABLE IF EXISTS MoimReqMembers");
        mDb.execSQL("DROP TABLE IF EXISTS MoimSchedule");
        mDb.execSQL("DROP TABLE IF EXISTS MoimScheduleDay");
        mDb.execSQL("DROP TABLE IF EXISTS MoimScheduleAttend");

        mDbHelper.createMoimTable(mDb, 1);
        
        ContentValues initialValues = new ContentValues();
        initialValues.put("sync", 0);
        mDb.update("Members", initialValues, null, null);
    }

    public long insertMoim4OEMGroup (String title, long gpk, String cids) {
        long ctime = System.currentTimeMillis();
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("gpk", gpk);
        initialValues.put("description", mCtx.getString(R.string.lb_common_address_group));
        initialValues.put("createTime", ctime);
        initialValues.put("status", MoimColumns.STATUS_OEMGROUP);

        long moimid = mDb.insert("Moim", null, initialValues);

        ctime = System.currentTimeMillis();
        if (cids != null && cids.length() > 0) {
            // cids is spliced into the SQL text as an IN list of Members.recordID values. Example:
            // "3,7" links the members with recordID 3 or 7 to the new moim with status 1.
            String mapqry = "INSERT INTO MoimMembers"
                + " (moimID, memberID, status, modifiedTime)"
                + " SELECT "
                + moimid + " as moimID"
                + ",_id as memberID"
                + ",1 as status," + ctime + " as modifiedTime"
                + " FROM Members"
                + " WHERE recordID"
                + " IN (" + cids + ")";

            mDb.execSQL(mapqry);
        }

        return moimid;
    }
    
    public long insertMoim (MoimInfo moim) {
        // Any existing non-OEM-group row with the same gpk is deleted first, so a gpk maps to at
        // most one such row after the insert.
        long moimID = getMoimID(moim.getGPK(), false);
        if (moimID > 0)
            deleteMoim(moimID);

        long ctime = System.currentTimeMillis();
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", moim.getTitle());
        initialValues.put("description", moim.getMemo());
        initialValues.put("gpk", moim.getGPK());
        initialValues.put("status", moim.getStatus());
        initialValues.put("ownerUOPK", moim.getOwnerUOPK());
        initialValues.put("ownerName", moim.getOwnerName());
        initialValues.put("ownerPhone", moim.getOwnerPhone());
        initialValues.put("memALLCount", moim.getMemberCount());
        initialValues.put("memACPCount", moim.getAcceptMemberCount());
        initialValues.put("photoID", moim.getPhotoid());
        initialValues.put("addmemtype", moim.addmemType);
        initialValues.put("allowSearch", moim.allowSearch);
        initialValues.put("shareJoinType", moim.shareJoinType);
        initialValues.put("sharePassword", moim.sharePassword);
        initialValues.put("sharePasswordHint", moim.sharePasswordHint);
        initialValues.put("hasGPS", moim.hasGPS);
        initialValues.put("latitude", moim.latitude);
        initialValues.put("longitude", moim.longitude);
        initialValues.put("locName", moim.locName);
        initialValues.put("wifiMac", moim.wifiMac);
        initialValues.put("wifiSsid", moim.wifiSsid);
        if(moim.createTime > 0) {
            // A positive createTime is taken as seconds and stored as milliseconds. Example:
            // 1700000000 becomes 1700000000000.
            initialValues.put("createTime", moim.createTime * 1000L);
        } else {
            initialValues.put("createTime", ctime);
        }
        initialValues.put("moimType", moim.moimType);
        initialValues.put("moimCopk", moim.moimCopk);
        initialValues.put("cgsType", moim.cgsType);
        initialValues.put("isSecret", moim.isSecret);
        initialValues.put("linkedCompanyName", moim.linkedCompanyName);
        initialValues.put("lastViewMemReqTime", ctime);
        long newMoimID = mDb.insert("Moim", null, initialValues);
        // Secret keys are stored only when the insert succeeded, because they need the new row id.
        if (newMoimID > 0) {
            moim.setId(newMoimID);
            MoimTools.insertMoimSecKeys(mCtx, moim);
        }
        return newMoimID;
    }

    public boolean updateMoimMemCount (long moimID) {
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append ("Update ").append("Moim")
            .append (" set ").append("memALLCount")
            .append ("=(")
            .append ("SELECT COUNT(*) FROM ")
            .append("MoimMembers")
            .append(" WHERE ").append("moimID").append("=").append(Long.toString(moimID))
            .append(" AND ").append("status").append("<").append(4)
            .append (")")
            .append ("+(case when(").append("status").append("=").append(MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN).append(") then 0 else 1 end)")
            .append (",")
            .append ("memACPCount")
            .append ("=(")
            .append ("SELECT COUNT(*) FROM ")
            .append("MoimMembers")
            .append(" WHERE ").append("moimID").append("=").append(Long.toString(moimID))
            .append(" AND ").append("status").append(" in (").append(1)
                                        .append(",").append(2)
                                        .append(") ")
            .append (")")
            .append ("+(case when(").append("status").append("=").append(MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN).append(") then 0 else 1 end)")
            .append (", ")
            .append ("memReqCount").append ("=(")
            .append ("SELECT COUNT(*) FROM ")
            .append("MoimReqMembers")
            .append(" WHERE ").append("moimID").append("=").append(moimID).append(")")
            .append(", ")
            .append ("memReqRejectCount").append ("=(")
            .append ("SELECT COUNT(*) FROM ")
            .append("MoimReqMembers")
            .append (" WHERE ").append("moimID").append("=").append(moimID)
            .append (" and ").append ("status").append(" = ").append(1).append(")")
            .append (", ")
            .append ("memNewReqCount")
            .append ("=(")
            .append ("SELECT COUNT(mrm.").append("memberID")
            .append (") FROM ")
            .append("MoimReqMembers").append (" mrm,").append("Moim").append (" m")
            .append (" WHERE m.").append("_id").append("=").append(moimID)
            .append (" and mrm.").append("moimID").append ("= m.").append("_id")
            .append (" and mrm.").append("modifiedTime").append (" > m.").append("lastViewMemReqTime")
            .append (" and mrm.").append ("status").append(" = ").append(0)
            .append(")")
            .append(" WHERE ").append("_id").append ("=").append(moimID)
            ;
        
        // The statement runs unconditionally, so the result is always true.
        mDb.execSQL(sbQuery.toString());
        return true;
    }
    
    public boolean updateMoim_LastViewMemReqTime (long moiID) {
        boolean bRet = false;
        ContentValues args = new ContentValues();
        
        long ctime = System.currentTimeMillis();

        // Clearing the count and moving the view time forward means the next recount includes only
        // requests modified after now.
        args.put("memNewReqCount", 0);
        args.put("lastViewMemReqTime", ctime);
        int count = mDb.update("Moim", args, "_id=" + moiID, null);
        bRet = (count > 0);
        return bRet;
    }

    /**
     * argsdb holds column/value pairs. An odd count is rejected before any write.
     */
    public boolean updateMoimData(long moiID, String... argsdb) {
        boolean bRet = false;
        ContentValues args = new ContentValues();
        if ((argsdb.length % 2) != 0) {
            Log.e("MoimDBConfAdapter", "Invalide argumetns");
            return false;
        }
        
        long ctime = System.currentTimeMillis();
        for (int i=0; i<argsdb.length; i+=2) {
            // A null value skips its pair, leaving that column unchanged.
            if (argsdb[i+1] != null)
                args.put(argsdb[i], argsdb[i+1]);
        }
        
        // modifiedTime is always set, so the update reports success for any existing row even when
        // every pair was skipped.
        args.put("modifiedTime", ctime);
        int count = mDb.update("Moim", args, "_id=" + moiID, null);
        bRet = (count > 0);
        return bRet;
    }

    public int deleteMoim (long moimID) {
        // Order matters: linked no-join channel-plus moims, schedules, secret keys and the member
        // map are removed before the Moim row itself.
        deleteNojoinChannelPlusMoim(moimID);

        MoimScheduleUtil.deleteMoimSchedule4MoimId(mCtx, moimID);

        MoimTools.deleteMoimSecretKeysItem4MoimID(mCtx, moimID);

        deleteMoimMemberMap(moimID);

        return mDb.delete("Moim",
                    "_id=" + moimID, null);
    }

    public int updateMoimStatus(long moimID, int status) {
        long ctime = System.currentTimeMillis();
            
        // Leaving or rejecting also drops the no-join channel-plus moims tied to this channel.
        if (status == MoimColumns.STATUS_EXIT || status == MoimColumns.STATUS_REJECT) {
            deleteNojoinChannelPlusMoim(moimID);
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("status", status);
        initialValues.put("modifiedTime", ctime);

        return mDb.update("Moim",
                            initialValues, "_id=" + moimID, null);
    }



    /**
     * The Moim row is kept as STATUS_REJECT with follow 0 rather than deleted. Its members,
     * requests and schedules are removed. An unknown gpk gives moimID -1, and nothing matches.
     */
    public int withdrawMoim(String gpk) {
        long moimID = getMoimID(gpk, false);

        deleteNojoinChannelPlusMoim(moimID);
        mDb.delete("MoimMembers",
            "moimID=" + moimID, null);
        mDb.delete("MoimReqMembers",
            "moimID=" + moimID, null);
        MoimScheduleUtil.deleteMoimSchedule4MoimId(mCtx, moimID);

        long ctime = System.currentTimeMillis();
        ContentValues initialValues = new ContentValues();
        initialValues.put("follow", 0);
        initialValues.put("status", MoimColumns.STATUS_REJECT);
        initialValues.put("modifiedTime", ctime);

        return mDb.update("Moim",
        		initialValues, "_id=" + moimID, null);
    }

    /**
     * Finds CHANNEL_PLUS rows still in STATUS_CHANNEL_PLUS_NOJOIN that share a positive moimCopk
     * with the given CHANNEL moim. Each is passed to deleteMoim, and that nested call finds
     * nothing further because the query requires the given row to be a CHANNEL.
     */
    public void deleteNojoinChannelPlusMoim(long moimID) {
        StringBuilder sbQ = new StringBuilder();
        sbQ. append("SELECT M1.").append("_id").append(",M1.").append("gpk")
            .append(" FROM ").append("Moim").append(" M1, ").append("Moim").append(" M2 ")
            .append(" WHERE ").append("M2.").append("moimCopk").append(" > 0 ")
            .append(" and M2.").append("_id").append("=").append(moimID)
            .append(" and M2.").append("moimType")
                .append("=").append(MoimColumns.MOIMTYPE_CHANNEL)
            .append(" and M1.").append("moimCopk").append(" = ")
                .append("M2.").append("moimCopk")
            .append(" and M1.").append("moimType").append("=").append(MoimColumns.MOIMTYPE_CHANNEL_PLUS)
            .append(" and M1.").append("status")
                .append("=").append(MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN);
        Cursor c = queryAnyTable(sbQ.toString(), null);
        if (c != null) {
            if (c.getCount() > 0)
                c.moveToFirst();
            
            // An empty cursor already reports isAfterLast, so skipping moveToFirst above leaves
            // the loop unentered.
            while (!c.isAfterLast()) {
                long moimId = c.getLong(0);
                deleteMoim(moimId);
                c.moveToNext();
            }
            c.close();
        }
    }
    
    public void resetMoim() {
        String qryW = "SELECT _ID"
                    + " FROM Moim"
                    + " WHERE status!=" + MoimColumns.STATUS_OEMGROUP;

        mDb.delete("MoimMembers", 
            "moimID IN(" + qryW + ")", null);
        mDb.delete("MoimReqMembers", 
            "moimID IN(" + qryW + ")", null);
        // The Moim rows go last because the two deletes above find their moimIDs through a
        // subquery on Moim. Deleting Moim first would leave the member rows behind.
        mDb.delete("Moim", 
            "status!=" + MoimColumns.STATUS_OEMGROUP,null);

        MoimScheduleUtil.deleteMoimScheduleAll(mCtx);
    }
    
    /**
     * The owner name falls back to the phone number. Members in status 2 move to status 1 only
     * when the Moim update succeeded; an unknown gpk returns -1 and changes nothing.
     */
    public long setMoimOwner(String gpk) {
        long moimID = getMoimID(gpk, false);
        NMConfiguration conf = NMConfiguration.getInstance(mCtx);
        String ownername = conf.getUserName();
        String ownerphone = conf.getPhoneNum();
        if (ownername == null) {
            ownername = ownerphone;
        }

        boolean bRet = updateMoimData(moimID
            ,"ownerName", ownername
            ,"ownerPhone", ownerphone
            );
        if (bRet) {
            long ctime = System.currentTimeMillis();
            ContentValues initialValues = new ContentValues();
            initialValues.put("status", 1);
            initialValues.put("modifiedTime", ctime);

            mDb.update ("MoimMembers",
                initialValues, 
                "moimID=" + moimID + " AND status=2",
                null
            );
        }

        return moimID;
    }
    
    /**
     * Returns -1 when no row matches. OEM-group rows are never returned. gpk must not be null
     * because it is trimmed.
     */
    public long getMoimID (String gpk, boolean bExceptReject) {
        long _id = -1;

        StringBuilder sbQ = new StringBuilder();
        sbQ.append("SELECT ").append("_id")
            .append(" FROM ").append("Moim")
            .append(" WHERE gpk=? AND ").append("status")
                .append("!=").append(MoimColumns.STATUS_OEMGROUP)
            ;
        
        if (bExceptReject)
            sbQ.append(" AND status!=").append(MoimColumns.STATUS_REJECT);

        String qry = sbQ.toString();
        Cursor c = mDb.rawQuery(qry, new String[] {gpk.trim()});
        
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            _id = c.getLong(0);
        }
        c.close();
        return _id;
    }

    /**
     * gpk is read as text and parsed. A missing row or a non-numeric value gives -1.
     */
    public long getMoimGpk (long moimId, boolean bExceptReject) {
        long gpk = -1;

        StringBuilder sbQ = new StringBuilder();
        sbQ.append("SELECT ").append("gpk")
            .append(" FROM ").append("Moim")
            .append(" WHERE ").append("_id")
                .append("=" + moimId + " AND ").append("status")
                .append("!=").append(MoimColumns.STATUS_OEMGROUP)
            ;
        
        if (bExceptReject)
            sbQ.append(" AND status!=").append(MoimColumns.STATUS_REJECT);

        String qry = sbQ.toString();
        Cursor c = mDb.rawQuery(qry, null);
        
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            try {
                gpk = Long.parseLong(c.getString(0));
            }
            catch (Exception e) {
            }
        }
        c.close();
        return gpk;

    }

    /**
     * Returns {sgroupID, SGroup.sgpk}, with -1 in each slot that could not be resolved.
     */
    public long[] getMoimSGroupID (long id) {
        long[] _ids = {-1,-1};
        
        String qry = "SELECT sgroupID FROM Moim"
            + " WHERE _id=" + id;
        Cursor c = mDb.rawQuery(qry, null);
        
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            _ids[0] = c.getLong(0);
        }

        c.close();
        
        if (_ids[0] > 0) {
            qry = "SELECT sgpk FROM SGroup WHERE _id=" + _ids[0];
            c = mDb.rawQuery(qry, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                _ids[1] = c.getLong(0);
                c.close();
            }
            else {
                // the linked SGroup row is gone, so clear the stale reference
                c.close();
                ContentValues initialValues = new ContentValues();
                initialValues.putNull("sgroupID");
                updateAnyTable("Moim", "_id=" + id, null, initialValues);
                _ids[0] = -1;
            }
        }
        
        return _ids;
    }
    
    /**
     * Only rejected rows are excluded, so an OEM-group row with this gpk can match. Returns null
     * when none does.
     */
    public String getMoimName (String gpk) {
        String title = null;
        Cursor c = mDb.rawQuery("SELECT title"
            + " FROM Moim"
            + " WHERE gpk=? AND status!=" + MoimColumns.STATUS_REJECT,
            new String[] {String.valueOf(gpk)});
        
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            title = c.getString(0);
        }
        c.close();

        return title;
        
    }

    /**
     * Matches only accepted moims with exactly this title.
     */
    public boolean isExistMoim(String gname) {
        boolean bExist = false;
        Cursor mCursor =
            mDb.query(true, "Moim", null,
                    "title=? AND status=" + MoimColumns.STATUS_ACCEPTED,
                    new String[] {gname},
                    null,
                    null, null, null);
        bExist = (mCursor != null && mCursor.getCount() > 0);
        mCursor.close();
        return bExist;
    }

    public String getMoimOwnerPhone (String gpk) {
        Cursor c = mDb.rawQuery("SELECT ownerPhone"
            + " FROM Moim"
            + " WHERE gpk=? AND status!=" + MoimColumns.STATUS_REJECT,
            new String[] {String.valueOf(gpk)});

        String owphone = null;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            owphone = c.getString(0);
        }
        c.close();
        return owphone;
    }
    
    public boolean deleteMoimMemberMap(long moimID) {
        int ret = mDb.delete("MoimMembers", 
                        "moimID=" + moimID, null);
        
        return (ret > 0);
    }
    

    public class OwnerNameCache extends HashMap<Long, SoftReference<String>> {
        /**
         * This overloads get(Long). A call through a Map reference or with an Object-typed key
         * reaches HashMap.get and loads nothing. A lookup happens when the key is absent or its
         * soft reference was cleared.
         */
        public SoftReference<String> get(Long uopk) {
            if (!super.containsKey(uopk) || super.get(uopk).get() == null) {
                String ownerName = null;
                if (uopk > 0)
                    ownerName = getOwnerName(uopk);

                // Empty names and non-positive uopk values are not cached, so the result can be
                // null. The caller must also allow the reference's get() to return null later.
                if (ownerName != null && ownerName.length() > 0)
                    put(uopk, new SoftReference<String>(ownerName));
            }
            return super.get(uopk);
        }
    }
    private OwnerNameCache _cacheNames = new OwnerNameCache();

    public class OwnerPhoneCache extends HashMap<Long, SoftReference<String>> {
        public SoftReference<String> get(Long uopk) {
            if (!super.containsKey(uopk) || super.get(uopk).get() == null) {
                String OwnerPhone = null;
                if (uopk > 0)
                    OwnerPhone = getMemberPhone(uopk.toString());

                // Unlike names, an empty phone is cached; only null is skipped.
                if (OwnerPhone != null)
                    put(uopk, new SoftReference<String>(OwnerPhone));
            }
            return super.get(uopk);
        }
    }
    private OwnerPhoneCache _cachePhones = new OwnerPhoneCache();
}

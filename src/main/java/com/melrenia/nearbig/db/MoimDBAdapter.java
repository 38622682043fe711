package com.melrenia.nearbig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melrenia.nearbig.NearbigDef;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ToolTip;
import android.database.sqlite.SQLiteQueryBuilder;
import com.melrenia.util.HangulUtils;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimService;
import java.io.File;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import com.melrenia.util.PropertyUtil;
import java.util.Locale;
import android.provider.BaseColumns;

public class MoimDBAdapter {
	public static final String DATABASE_NAME = "moimdb";

    public static final int DATABASE_VERSION = 123;
    
    
	private static final String TAG = "MoimDbAdapter";

    protected final Context mCtx;

    private DatabaseHelper mDbHelper;

	/**
	 * Every method runs directly on this handle, so it must be open before any call.
	 */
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
    

	/**
	 * Inner, not static: each cache belongs to one adapter instance and loads through it.
	 */
	public class OwnerNameCache extends HashMap<Long, SoftReference<String>> {
		/**
		 * This overloads HashMap.get(Object) rather than overriding it. Only a call whose argument
		 * is statically a Long loads on a miss. A call through a Map-typed reference, or with an
		 * Object argument, gets the plain lookup. A null uopk throws NullPointerException when it
		 * is unboxed for the > 0 test.
		 */
		public SoftReference<String> get(Long uopk) {
			// A missing key and a reference the collector has cleared both count as a miss and
			// trigger a reload.
			if (super.containsKey(uopk) == false
					|| super.get(uopk).get() == null) {
				String ownerName = null;

				if (uopk > 0) {
					ownerName = getOwnerName(uopk);
				}
				// Empty names are not stored, so every later call for that key repeats the lookup.
				if (ownerName != null && ownerName.length() > 0) {
					super.put(uopk, new SoftReference<String>(ownerName));
				}
			}
			// Returns null when nothing was ever cached for this key. That happens for uopk 0 or
			// below, and when the lookup gave null or an empty name. If an earlier entry was
			// cleared and the reload fails, the old SoftReference stays, so its get() returns
			// null. Callers must check both levels.
			return super.get(uopk);
		}
    }
    private OwnerNameCache _cacheNames = new OwnerNameCache();

    public class OwnerPhoneCache extends HashMap<Long, SoftReference<String>> {
		public SoftReference<String> get(Long uopk) {
			if (super.containsKey(uopk) == false
					|| super.get(uopk).get() == null) {
				String OwnerPhone = null;

				if (uopk > 0) {
					OwnerPhone = getMemberPhone(uopk.toString());
				}
				// Unlike the name cache, an empty phone string is cached; only a null result is
				// left out.
				if (OwnerPhone != null) {
					super.put(uopk, new SoftReference<String>(OwnerPhone));
				}
			}
			// Same return rules as the name cache: null when never cached, or a cleared reference
			// when a reload after collection gave null.
			return super.get(uopk);
		}
    }
    private OwnerPhoneCache _cachePhones = new OwnerPhoneCache();

	/*
	 * Every method works directly on mDb, which must be open. The tables used are Members, MoimMembers
	 * and MoimReqMembers.
	 */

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
	
	
	/**
	 * Builds the group list query for a given type. Types 50, 20, 17, 9 and 5 read Moim alone;
	 * every other type gets the full joined column set, and a type with no WHERE branch below (for
	 * example 0) returns every group, unfiltered and unordered. An orderType of 9 puts bookmarked
	 * groups first.
	 */
	public String getMoimQuery(int type, int orderType) {
		String version = NMConfiguration.getInstance(mCtx).getVersion();
		StringBuilder sbQuery = new StringBuilder();
		if(type == 50) { //# OEM groups
			sbQuery.append("SELECT ").append("_id").append(",").append("title").append(" name")
			.append(",").append("gpk").append(" oemId")
			.append(",").append("status")
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("status="+MoimColumns.STATUS_OEMGROUP)
			.append(" ORDER BY ").append("title").append(" ASC");
		} else if(type == 20) { //# Bookmarked joined groups
			sbQuery.append("SELECT ").append("_id").append(",").append("title")
			.append(",").append("gpk")
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("status="+MoimColumns.STATUS_ACCEPTED)
			.append(" AND ").append("bookmark=1")
			.append(" ORDER BY ").append("title").append(" ASC");
		} else if(type == 17) { //# Groups requesting to join, in friend list row format
			// The column list matches the friend row shape (name, phone, photoID, recordID,
			// smallTalk, uopk, status, fstatus, ordertag, level) so these rows can be shown
			// alongside friend rows.
			sbQuery.append("SELECT ").append("_id")
			.append(",").append("title").append(" name")
			.append(",").append("ownerPhone").append(" phone")
			.append(",").append("photoID")
			.append(",0 recordID")
			.append(",\"\" smallTalk")
			.append(",").append("gpk").append(" uopk")
			.append(",").append("status")
			.append(",-17 fstatus,1 ordertag,0 level")
			.append(",").append("modifiedTime")
			.append(",").append("createTime").append(" createTime")
			.append(",").append("memACPCount").append(" joinedMemberCnt") //본인포함가입중인멤버수
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("status="+MoimColumns.STATUS_REQJOIN);
		} else if(type == 9) { //# Joined groups
			sbQuery.append("SELECT ").append("_id").append(",")
			.append("title").append(",").append("gpk")
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("status="+MoimColumns.STATUS_ACCEPTED);
			sbQuery.append(" ORDER BY ");
			if(orderType == 9)
				sbQuery.append("bookmark").append(" DESC,");
			sbQuery.append("title").append(" ASC");
		} else if(type==5) { //# Pending groups, in friend list row format
			// Twelve columns in the same order as the friend SELECTs in
			// getCountPndMoimsNRecvFrnds, which UNIONs them with this query. Adding or removing a
			// column here breaks that UNION.
			sbQuery.append("SELECT ").append("_id").append(",").append("title").append(" name")
			.append(",").append("ownerPhone").append(" phone").append(",").append("photoID")
			.append(",0 recordID").append(",\"\" smallTalk")
			.append(",").append("gpk").append(" uopk").append(",").append("status").append(",-5 fstatus,1 ordertag,0 level")
			.append(",").append("modifiedTime")
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("status>="+MoimColumns.STATUS_PENDING)
			.append(" AND ").append("status<"+MoimColumns.STATUS_REQJOIN)
			;
		} else { //# Full group info with member counts and owner name
			
			sbQuery.append("SELECT ").append("_id")
			.append(",").append("gpk")
			.append(",").append("status")
			.append(",").append("title")
			.append(",").append("description")
			.append(",").append("ownerUOPK")
			.append(",mb.name ").append("ownerName")
			.append(",").append("ownerPhone")
			.append(",IFNULL(j.").append("memALLCount").append(",1)")
			.append("-(case when(").append("status").append("=")
			.append(MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN).append(") then 1 else 0 end)")
			.append(" memALLCount")
			.append(",IFNULL(k.").append("memACPCount").append(",1)")
			.append("-(case when(").append("status").append("=")
			.append(MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN).append(") then 1 else 0 end)")
			.append(" memACPCount")
			.append(",").append("photoID")
			.append(",").append("follow")
			.append(",").append("bookmark")
			.append(",").append("addmemtype")
			.append(",m.").append("allowSearch")
			.append(",m.").append("shareJoinType")
			.append(",m.").append("sharePassword")
			.append(",m.").append("sharePasswordHint")
			.append(",m.").append("hasGPS")
			.append(",m.").append("latitude")
			.append(",m.").append("longitude")
			.append(",m.").append("locName")
			.append(",m.").append("memReqCount")
			.append(",m.").append("memReqRejectCount")
			.append(",m.").append("wifiMac")
			.append(",m.").append("wifiSsid")
			.append(",m.").append("moimCopk")
			.append(",m.").append("moimType")
			.append(",m.").append("cgsType")
			.append(",m.").append("isSecret")
			.append(",m.").append("createTime")
			.append(",m.").append("linkedCompanyName")
			.append(",m.").append("memNewReqCount")
			.append(" FROM ").append("Moim").append(" m ")
			.append(" LEFT OUTER JOIN ")
			.append("(SELECT ").append("moimID").append(",COUNT(").append("memberID").append(")+1 memALLCount ")
			.append(" FROM ").append("MoimMembers").append(" mm,").append("Members").append(" mb ")
			.append(" WHERE mm.").append("memberID").append("=mb.").append("_id")
			.append(" AND ((").append(" mb.").append("uopk").append(">0 AND mb.").append("status").append("=").append(1)
			.append(") OR mb.").append("uopk").append("<=0")
			.append(") GROUP BY moimID) j ")
			.append("ON  m._id=j.moimID")
			.append(" LEFT OUTER JOIN ")
			.append("(SELECT ").append("moimID").append(",COUNT(").append("memberID").append(")+1 memACPCount ")
			.append(" FROM ").append("MoimMembers").append(" mm,").append("Members").append(" mb ")
			.append(" WHERE mm.").append("memberID").append("=mb.").append("_id")
			.append(" AND ((").append("mm.").append("status").append("=").append(1)
				.append(" OR mm.").append("status").append("=").append(2)
			.append(") AND mb.").append("status").append("=").append(1)
			.append(") GROUP BY moimID) k ")
			.append("ON  m._id=k.moimID")
			.append(" LEFT OUTER JOIN ")
			.append(" (select ").append("moimCopk as joinChannelMoimCopk ")
			.append(" from ").append("Moim")
			.append(" where ").append("moimType").append(" = ").append(MoimColumns.MOIMTYPE_CHANNEL)
			.append(" and ").append("moimCopk").append(">0")
			.append(" and ").append("status").append("=").append(MoimColumns.STATUS_ACCEPTED)
			.append(" ) joinChannelMoim")
			.append(" ON ").append(" m.").append("moimCopk").append("=").append("joinChannelMoim.joinChannelMoimCopk ")
			.append(" LEFT OUTER JOIN ")
			.append("(select ifnull(userName,'"+mCtx.getString(R.string.lb_common_me)+"') name,uopk from ").append("moimConf")
			.append(" where ").append("version") .append("=").append("'").append(version).append("'") 
			.append(" UNION ").append("select ").append("name").append(",")
			.append("uopk").append(" from ").append("Members")
			.append(" WHERE ").append("uopk").append("!=").append(NMConfiguration.getInstance(mCtx).getUOPK())
			.append(") mb ") 
			.append(" ON m.").append("ownerUOPK").append("=mb.uopk ");
			//Merge MoimInfo and Who is owner
			
			if(type == 1) {
				// This WHERE has no AND, so the ORs need no parentheses. Sorting status DESC
				// places the higher of the two statuses first.
				sbQuery.append(" WHERE ").append("status="+MoimColumns.STATUS_ACCEPTED);
				sbQuery.append(" OR ").append("status="+MoimColumns.STATUS_OEMGROUP);
				sbQuery.append(" ORDER BY ").append("status").append(" DESC,").append("title").append(" ASC");
			} else if(type == 2) {
				sbQuery.append(" WHERE ").append("status="+MoimColumns.STATUS_ACCEPTED);
				sbQuery.append(" ORDER BY ");
				if(orderType == 9)	sbQuery.append("bookmark").append(" DESC,");
				sbQuery.append("title").append(" ASC");
			} else if(type == 3) {
				sbQuery.append(" WHERE ").append("status="+MoimColumns.STATUS_OEMGROUP);
				sbQuery.append(" ORDER BY ");
				if(orderType == 9)	sbQuery.append("bookmark").append(" DESC,");
				sbQuery.append("title").append(" ASC");
			} else if(type == 4) {
				sbQuery.append(" WHERE ").append("status="+MoimColumns.STATUS_REJECT);
				sbQuery.append(" ORDER BY ");
				if(orderType == 9)	sbQuery.append("bookmark").append(" DESC,");
				sbQuery.append("title").append(" ASC");	
			} else if(type==61) {
				sbQuery.append(" WHERE ").append("status="+MoimColumns.STATUS_ACCEPTED);
				sbQuery.append(" OR ").append("status="+MoimColumns.STATUS_OEMGROUP);
				sbQuery.append(" OR (").append("status="+MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN).append(" and ")
				.append("cgsType="+MoimColumns.CGSTYPE_VIEW).append(" and joinChannelMoim.joinChannelMoimCopk is not null")
				.append(")");
				// moimCopk DESC groups rows that share a moimCopk together. Within a group the
				// order is by moimType, then status, then title.
				sbQuery.append(" ORDER BY ").append("moimCopk").append(" DESC,").append("moimType").append(" ASC,")
				.append("status").append(" ASC,")
				.append("title").append(" ASC");
			} else if(type==62) {
				sbQuery.append(" WHERE ").append("status="+MoimColumns.STATUS_ACCEPTED);
				sbQuery.append(" OR (").append("status="+MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN).append(" and ")
				.append("cgsType="+MoimColumns.CGSTYPE_VIEW).append(" and joinChannelMoim.joinChannelMoimCopk is not null")
				.append(")");
				sbQuery.append(" ORDER BY ");
				// With orderType 9, bookmark and title decide the order first, so the moimCopk
				// keys only break ties between equal titles.
				if(orderType == 9)	sbQuery.append("bookmark").append(" DESC,").append("title").append(" ASC,");
				sbQuery.append("moimCopk").append(" DESC,").append("moimType").append(" ASC,")
				.append("status").append(" ASC,")
				.append("title").append(" ASC");
			} 
			else if(type==63) {
				sbQuery.append(" WHERE ");
				// In SQL, NULL != 'Y' is not true, so rows whose isSecret is NULL are excluded
				// along with 'Y'.
				sbQuery.append("( ").append("status="+MoimColumns.STATUS_ACCEPTED).append(" AND m.")
				 .append("isSecret")
				 .append(" != 'Y' ").append(" ) ");
				sbQuery.append(" OR (").append("status="+MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN).append(" and ")
				.append("cgsType="+MoimColumns.CGSTYPE_VIEW).append(" and joinChannelMoim.joinChannelMoimCopk is not null")
				.append(" AND m.").append("isSecret")
				.append(" != 'Y' ")
				.append(")");

				sbQuery.append(" ORDER BY ");
				if(orderType == 9)	sbQuery.append("bookmark").append(" DESC,").append("title").append(" ASC,");
				sbQuery.append("moimCopk").append(" DESC,").append("moimType").append(" ASC,")
				.append("status").append(" ASC,")
				.append("title").append(" ASC");
			} 
		}
		return sbQuery.toString();
	}
	
	public Cursor fetchMoims(int type) {
		// orderType 0 means no bookmark-first ordering.
		return fetchMoims(type, 0);
	}
	
	public Cursor fetchMoims(int type, int orderType) {
		String query = getMoimQuery(type, orderType);
		return mDb.rawQuery(query, null);		
	}

	public Cursor fetchMoim(long moimID) 
	{
		String version = NMConfiguration.getInstance(mCtx).getVersion();
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("_id").append(",").append("gpk")
		.append(",").append("status")
		.append(",").append("title")
		.append(",").append("description")
		.append(",").append("ownerUOPK")
		.append(",mb.name")
		.append(",").append("ownerPhone")
		.append(",").append("memALLCount")
		.append(",").append("memACPCount")
		.append(",").append("photoID")
		.append(",").append("follow")
		.append(",").append("bookmark")
		.append(",").append("addmemtype")
		.append(",m.").append("allowSearch")
		.append(",m.").append("shareJoinType")
		.append(",m.").append("sharePassword")
		.append(",m.").append("sharePasswordHint")
		.append(",m.").append("hasGPS")
		.append(",m.").append("latitude")
		.append(",m.").append("longitude")
		.append(",m.").append("locName")
		.append(",m.").append("memReqCount")
		.append(",m.").append("memReqRejectCount")
		.append(",m.").append("wifiMac")
		.append(",m.").append("wifiSsid")
		.append(",m.").append("createTime")
		.append(",m.").append("moimType")
		.append(",m.").append("moimCopk")
		.append(",m.").append("cgsType")
		.append(",m.").append("isSecret")
		.append(",m.").append("linkedCompanyName")
		.append(",m.").append("memNewReqCount")
		.append(" FROM ").append("Moim").append(" m")
		.append(" LEFT OUTER JOIN ")
		.append("(select ifnull(userName,'"+mCtx.getString(R.string.lb_common_me)+"') name,uopk from ").append("moimConf")
		.append(" where ").append("version") .append("=").append("'").append(version).append("'") 
		.append(" UNION ").append("select ").append("name")
		.append(",").append("uopk")
		.append(" from ").append("Members")
		.append(") mb ") 
		.append(" ON m.").append("ownerUOPK").append("=mb.uopk ")
		.append(" WHERE m.").append("_id="+moimID);
		// The caller owns and must close the returned cursor. When the group is not found, the
		// cursor has count 0 and is left before the first row.
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
		}
		return c;
	}

	public int getCountOfMoim(int type) {
		StringBuilder sbQuery;
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Moim");
		sbQuery = new StringBuilder();
		sbQuery.append("SELECT count(").append("_id")
		.append(") FROM ").append("Moim");
		
		// A type other than 1 to 4 leaves qWhere null and counts every row in Moim.
		String qWhere = null;
		if (type == 1)
		{ //# Count Approved and Pending
			qWhere = "status="+MoimColumns.STATUS_ACCEPTED + " OR " +
					"(" + "status>="+MoimColumns.STATUS_PENDING + " AND " +
							"status<"+MoimColumns.STATUS_REQJOIN + ")";
		}
		else if (type == 2)
		{ //# Count Approved
			qWhere = "status="+MoimColumns.STATUS_ACCEPTED;
		}
		else if (type == 3)
		{ //# Count Pending
			qWhere = "status>="+MoimColumns.STATUS_PENDING + " AND " +
							"status<"+MoimColumns.STATUS_REQJOIN;
		}
		else if (type == 4)
		{ //# Count Approval request
			qWhere = "status="+MoimColumns.STATUS_REQJOIN;
		}
		
		if (qWhere != null)
			sbQuery.append(" WHERE ").append(qWhere);
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		int cnt = 0;
		if(c != null && c.getCount()>0) 
		{
			c.moveToFirst();
			cnt = c.getInt(0);
		}
		c.close();
		return cnt;
	}
	
	public int getCountPndMoimsNRecvFrnds(int qryType) {
		String myphone = NMConfiguration.getInstance(mCtx).getPhoneNum();
		StringBuilder sbQ = new StringBuilder();
		sbQ.append("SELECT COUNT(_id) FROM (");
		//# Frnd add/receive related queries 
		if (qryType <= 1) {
			sbQ.append("SELECT _id,name,phone,photoID,recordID,smallTalk,uopk,status,fstatus,1 ordertag,1 level, 0")
			.append(" FROM ").append("Members").append(" m,")
			.append(" (SELECT MIN(_id) _did FROM ").append("Members")
			.append(" WHERE ").append("fstatus=5")
			.append(" AND ").append("phone").append("!='"+myphone+"'") //exclude own phone number
			.append("   GROUP BY ").append("phone").append(" ORDER BY ").append("_id").append(" ASC) dm")
			.append(" WHERE m._id=dm._did ");
		} else if (qryType == 3) {
			sbQ.append("SELECT _id,name,phone,photoID,recordID,smallTalk,uopk,status,fstatus,1 ordertag,1 level, 0")
			.append(" FROM ").append("Members").append(" m,")
			.append(" (SELECT MIN(_id) _did FROM ").append("Members")
			.append(" WHERE ").append("fstatus=1")
			.append(" AND ").append("phone").append("!='"+myphone+"'") //exclude own phone number
			.append("   GROUP BY ").append("phone").append(" ORDER BY ").append("_id").append(" ASC) dm")
			.append(" WHERE m._id=dm._did ");
		} else if (qryType == 4) {
			sbQ.append("SELECT ").append("_id")
			.append(" FROM ").append("Members").append(" m,")
			.append(" (SELECT MIN(_id) _did FROM ").append("Members")
			.append(" WHERE ").append("status=1 AND ")
			.append("fstatus=0")
			.append(" AND ").append("phone").append("!='"+myphone+"'") //exclude own phone number
			.append("   GROUP BY ").append("phone").append(" ORDER BY ").append("_id").append(" ASC) dm")
			.append(" WHERE m._id=dm._did ");	
		}
		
		if (qryType == 0)
			sbQ.append(" UNION ");		
		
		// qryType 2 counts only pending groups. The outer SELECT COUNT wraps whichever parts were
		// appended.
		if (qryType == 0 || qryType == 2)
		{ //# Pending groups
			sbQ.append(getMoimQuery(5, 0));
		}
		
		sbQ.append(")");
		String query = sbQ.toString();
		Cursor c = mDb.rawQuery(query, null);
		int nCnt = 0;
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			nCnt = c.getInt(0);
		}
		c.close();
		return nCnt;
	}

	/*
	 *  App DB Adapter
	 */

    /**
     * All Moims and not updated moims and received Friends
     * 
     * 전체 모임 및 갱신되지 있는 모임 정보
     * 받은 친구신청 정보
     * 
     * @param qryType 0: 전체 모임, 1. 받은 친구신청, 2. 전체모임, 3. 친구 보관함 4. 추천 친구, 9.모임참여 요청, 17:초대하기
     */
    public Cursor fetchPndMoimsNRecvFrnds(int qryType) {
        // Every branch builds one SQL string ordered by level, ordertag, then name. Header rows
        // use _id 0 and ordertag -1 or 0, so they sort before member rows (ordertag 1) that share
        // their level.
        String myphone = NMConfiguration.getInstance(mCtx).getPhoneNum();
        StringBuilder sbQuery = new StringBuilder();

        if (qryType == 0) {
            // Every SELECT joined by UNION must yield the same column count in the same order (12
            // here), so getMoimQuery(5, 0) has to match this column list. The dm subquery keeps
            // one row per phone, the lowest _id, and leaves out the device's own phone. Standby
            // header is level 0, recommendations level 1, and friend requests level 2.
            sbQuery.append("SELECT _id,name,phone,photoID,recordID,smallTalk,uopk,status,fstatus,1 ordertag,")

                    .append("CASE WHEN fstatus=5 THEN 2 WHEN fstatus=1 THEN 3 ELSE 2 END level")
                    .append(",frndsTime")

                    .append(" FROM Members m,")
                    .append(" (SELECT MIN(_id) _did FROM Members WHERE fstatus=5 AND phone!='" + myphone
                        + "'   GROUP BY phone ORDER BY _id ASC) dm")
                    .append(" WHERE m._id=dm._did ")

                    // Standby group, shown when pending moims exist
                    .append(" UNION SELECT 0,'" +  mCtx.getString(R.string.lb_common_standby_group)
                        + "',null,null,null,null,null,0 status,-1,0 ordertag,0 level,0")
                    .append(" where exists (select _id from Moim where status >=" + MoimColumns.STATUS_PENDING)
                    .append(" and status<" + MoimColumns.STATUS_OEMGROUP + ")")

                    .append(" UNION SELECT _id,name,phone,photoID,recordID,smallTalk,uopk,status,fstatus,1 ordertag,1 level, 0 ")
                    .append(" FROM Members ")
                    .append(" where ").append("status").append("=1 AND ")
                    .append("fstatus").append("=0 AND ")
                    .append(" phone!='" + NMConfiguration.getInstance(mCtx).getPhoneNum() + "'")

                    // 추천친구가 있을경우 표시
                    .append(" UNION SELECT 0,'" +  mCtx.getString(R.string.lb_frndsrecom)
                        + "',null,null,null,null,null,1 status,0,-1 ordertag,1 level, 0 ")
                    .append(" where exists (select _id from ").append("Members")
                        .append(" where ").append("status").append("=1 AND ")
                        .append("fstatus").append("=0 AND ")
                        .append(" phone!='" + NMConfiguration.getInstance(mCtx).getPhoneNum() + "')")

                    // 친구신청 이 있을경우 노출.
                    .append(" UNION SELECT 0,'" +  mCtx.getString(R.string.lb_common_friend_reqest)
                        + "',null,null,null,null,null,0 status,-1,0 ordertag,2 level, 0")
                    .append(" where exists (select _id from Members where fstatus=5)")

                    .append(" UNION " + getMoimQuery(5, 0))

                    // level, ordertag, name 순으로 정렬
                    .append(" ORDER BY level asc, ordertag asc, name asc")
            ;

        // 받은 친구요청목록/ Received friends requests list
        } else if (qryType == 1) {
            // Here received requests sit at level 1, with their header at ordertag 0, so the
            // header lists first.
            sbQuery.append("SELECT _id,name,phone,photoID,recordID,smallTalk,uopk,status,fstatus,1 ordertag,")

                    .append("CASE WHEN fstatus=5 THEN 1 WHEN fstatus=1 THEN 2 ELSE 1 END level")
                    .append(",frndsTime")

                    .append(" FROM Members m,")
                    .append(" (SELECT MIN(_id) _did FROM Members WHERE fstatus=5 AND phone!='" + myphone
                        + "'   GROUP BY phone ORDER BY _id ASC) dm")
                    .append(" WHERE m._id=dm._did ")

                    .append(" UNION SELECT 0,'" +  mCtx.getString(R.string.lb_common_friend_reqest)
                        + "',null,null,null,null,null,0 status,-1,0 ordertag,1 level, 0")
                    .append(" where exists (select _id from Members where fstatus=5)")
                    .append(" ORDER BY level asc, ordertag asc, name asc")
                    ;

        // Moims list
        } else if (qryType == 2) {
            // The standby header's upper status bound here is STATUS_REQJOIN, not the
            // STATUS_OEMGROUP used for qryType 0.
            sbQuery.append(getMoimQuery(5, 0))

                    .append(" UNION ")

                    // STANDBY Group
                    .append("SELECT 0,'" +  mCtx.getString(R.string.lb_common_standby_group)
                        + "',null,null,null,null,null,0 status,-1,0 ordertag,0 level,0")
                    .append(" where exists (select _id from Moim where status >=" + MoimColumns.STATUS_PENDING)
                    .append(" and status<" + MoimColumns.STATUS_REQJOIN + ")")

                    .append(" ORDER BY level asc, ordertag asc, name asc")
                    ;
        } else if (qryType == 3) {
            // Groups accepted friends by phone. In SQLite, a bare _id next to MAX() comes from the
            // row holding the maximum, so a phone whose rows have statuses 0 and 1 yields the _id
            // of the status=1 row. The header uses ordertag -1, so it comes first within level 2.
            sbQuery.append("SELECT _id,name,phone,photoID,recordID,smallTalk,uopk,status,fstatus,1 ordertag,")
                    .append("2 level")
                    .append(",frndsTime")

                    .append(" FROM Members m,")

                    .append(" (SELECT MAX(forder) mf,_id _did FROM ")
                    .append("(SELECT CASE WHEN status=1 THEN 1 ELSE 0 END forder,* FROM Members  WHERE fstatus=1 AND phone!='"
                        + myphone + "')")
                    .append(" GROUP BY phone ) dm")

                    .append(" WHERE m._id=dm._did ")

                    .append(" UNION SELECT 0,'" +  mCtx.getString(R.string.lb_common_acceptting_friend)
                        + "',null,null,null,null,null,1 status,1,-1 ordertag,2 level,0 ")
                    .append(" where exists (select _id from ").append("Members")
                        .append(" where ").append("status").append("=1 AND ")
                        .append("fstatus").append("=1)")

                    .append(" ORDER BY level asc, ordertag asc, name asc")
            ;


        } else if (qryType == 4) {
            // 추천 친구 / Recommended friends
            sbQuery.append("SELECT _id,name,phone,photoID,recordID,smallTalk,uopk,status,fstatus,1 ordertag,")

                .append("CASE WHEN fstatus=5 THEN 2 WHEN fstatus=1 THEN 3 ELSE 2 END level")
                .append(",frndsTime")

                .append(" FROM Members m,")
                .append(" (SELECT MIN(_id) _did FROM Members WHERE status=1 AND fstatus=0 AND mtype=0 AND phone!='"
                    + myphone
                    + "'  AND phone IN (SELECT phone FROM Members WHERE recordID>0) GROUP BY phone ORDER BY _id ASC) dm")
                    .append(" WHERE m._id=dm._did ")

                    .append(" UNION SELECT 0,'" +  mCtx.getString(R.string.lb_frndsrecom)
                    + "',null,null,null,null,null,1 status,0,-1 ordertag,1 level,0 ")
                    .append(" where exists (select _id from ").append("Members")
                    .append(" where ").append("status").append("=1 AND ")
                    .append("fstatus").append("=0 AND mtype=0 AND ")
                    .append(" phone!='" + NMConfiguration.getInstance(mCtx).getPhoneNum() + "'")
                    .append(" AND phone IN (SELECT phone FROM Members WHERE recordID>0) )")

                    .append(" ORDER BY level asc, ordertag asc, name asc")
            ;
        // 모임에서 친구 신청상태일 경우
         } else if (qryType == 9) {
            // When friends request from Moim.
            sbQuery.append("SELECT m._id,name,phone,m.photoID,uopk,m.status,mm.status,title,gpk,moimID")
                    .append(",mm.modifiedTime")
                    .append(" FROM Members m,")
                    .append("MoimMembers").append(" mm,")
                    .append("Moim").append(" mc")
                    .append(" WHERE ")
                    .append("mm.requetbyme=1 AND mm.status=0 AND mm.memberID=m._id AND mm.moimID=mc._id")
                    .append(" ORDER BY name asc");

        } else if (qryType == 17) {

            // 초대중 상태가 있을경우 상단에 모임에 초대중임을 명시
            sbQuery
                    .append(getMoimQuery(17, 0))

                    .append(" UNION ")

                    .append("SELECT 0,'" +  mCtx.getString(R.string.lb_sm_sent_reqjoinmoim)
                            + "',null,null,null,null,null,0 status,-1,0 ordertag,0 level,0,0,0")
                    .append(" where exists (select _id from Moim where status =" + MoimColumns.STATUS_REQJOIN + ")")

                    .append(" ORDER BY level asc, ordertag asc, name asc")
            ;
        }

        // The qryType 17 header row has 14 columns, three more than the others, so
        // getMoimQuery(17, 0) must return 14 as well. qryType 9 has no header row and sorts by
        // name only.
        String qry = sbQuery.toString();
        Cursor c = mDb.rawQuery(qry, null);
        // A cursor with rows is returned on its first row. An empty cursor is returned as it is.
        if (c != null && c.getCount() > 0)
            c.moveToFirst();
        return c;
    }

    /**
     * Count of bookmark
     *
     * 즐겨찾기 정보 건수
     *
     * @return count
     */
    public int getCountOfBookmark() {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("Members");

        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("SELECT count(").append("_id").append(") FROM ").append("Members")
            .append(" WHERE ").append("bookmark").append("=1")
            .append(" ORDER BY ").append("name").append(" ASC");


        String qry = sbQuery.toString();
        // count() always returns exactly one row, so the ORDER BY has no effect on the result.
        Cursor c = mDb.rawQuery(qry, null);
        // Stays 0 when no row is read.
        int cnt=0;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            cnt = c.getInt(0);
        }
        c.close();
        return cnt;
    }

	private static String toSqlLiteral(String value) {
		if (value == null) {
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	private String getQueryMembers4Frnds(int qryType, String searchKeyword
			, String searchExtraInfo, long exceptSGId, String exceptUopks, boolean justCount){
		long newmemTime = System.currentTimeMillis() - 600000L; //최근 10분

		StringBuilder sbQuery = new StringBuilder();
		StringBuilder sbQueryFW = new StringBuilder(); //Follow
		StringBuilder sbQueryBW = new StringBuilder(); //BookMark
		StringBuilder sbQueryNew = new StringBuilder(); //New Added Friends
		
		if(justCount){
			sbQuery.append("SELECT count(").append("_id").append(")");
		}else{			
			sbQuery.append("SELECT ").append("_id")
				.append(",").append("name")
				.append(",").append("phone")
				.append(",").append("photoID")
				.append(",").append("recordID")
				.append(",").append("smallTalk")
				.append(",").append("uopk")
				.append(",").append("status")
				.append(",").append("fstatus")
				.append(",").append("bookmark")
				.append(",").append("follow")
				.append(",").append("birthday")
				.append(",").append("secKey")
				.append(",").append("keyExpire");
			
			if(qryType==9 && (searchKeyword==null || searchKeyword.trim().length()==0)){
				//즐겨찾는 친구, BookMark, 최근 추가된 친구인   더미자료
				String qry1 = sbQuery.toString();
				sbQueryFW.append(qry1);
				sbQueryFW.append(",-3,1 level ").
				append(" FROM ").append("Members"); //Follow
				
				sbQueryBW.append(qry1);
				sbQueryBW.append(",-5,1 level ").
				append(" FROM ").append("Members"); //BookMark
				
				sbQueryNew.append(qry1);
				sbQueryNew.append(",-2,1 level ").
				append(" FROM ").append("Members");//New Friends
				
				sbQuery.append(",").append("ordertag").append(",1 level ");
				
			}else if(qryType!=11 && qryType!=12){
				if (qryType==22){
					sbQuery.append(",").append("ordertag").append(",ifnull(dm.level, 1) level ");	
				}else{
					sbQuery.append(",").append("ordertag").append(",1 level ");
				}
			}else{
				String qry1 = sbQuery.toString();
				sbQueryBW.append(qry1);
				sbQueryBW.append(",-5,1 level ").
				append(" FROM ").append("Members"); //BookMark
				
				sbQuery.append(",").append("ordertag").append(",1 level ");
			}
		}
		
		String tW=""; //기본필터
		String tW1=""; //기본 Appendix필터
		String newAddedFrndsExceptW=""; //최근 추가된 친구 제외 필터
		String newAddedFrndsW=""; //최근 추가된 친구 필터
		String bookmarkW=""; //북마크필터
		String followW=""; //팔로우필터
		
		switch(qryType){
			case 5://친구아닌 회원찾기
				tW = "fstatus=5";
				tW1 = tW;
				break;			
				
			case 7://인증요청중
				tW = "fstatus<1";
				tW1 = tW;
				break;			
				
			case 8://거절자목록
				tW = "fstatus=8";
				tW1 = tW;
				break;	
				
			case 9://친구목록
				newAddedFrndsW = "status=1 AND fstatus=9";
				if(searchKeyword!=null && searchKeyword.length()!=0) {
					newAddedFrndsExceptW = "";
				}else{
					newAddedFrndsW += " AND frndsTime>"+newmemTime;
					newAddedFrndsExceptW = " AND ifnull(frndsTime,0)<="+newmemTime;
				}
				
				tW = "status=1 AND fstatus=9"+newAddedFrndsExceptW;
				tW1 = "fstatus=9";
				bookmarkW = "status=1 AND fstatus=9 AND bookmark=1";
				followW = "status=1 AND fstatus=9 AND follow=1";
				break;
				
			case 11:
				bookmarkW = "status=1 AND fstatus=9 AND bookmark=1";
			case 10:
			case 12:
			case 22:
				tW = "status=1 AND fstatus=9";
				tW1 = "fstatus=9";
				break;
				
			case 29://최근 추가된 친구
				tW = "status=1 AND fstatus=9";
				tW = tW +" AND frndsTime>"+ newmemTime;
				break;
				
			default:
				break;
		}
		
		String qryW="";
		if(searchKeyword!=null && searchKeyword.length()>0){				
			StringBuilder sbQueryW = new StringBuilder();
			sbQueryW.append(tW1);
			if(HangulUtils.isInitialSound(searchKeyword.charAt(0))){//초성검색일때
				sbQueryW.append(" AND (m.").append("ordertag").append("=")
				.append(ToolTip.getOrderTag(searchKeyword)).append(")");
					
			}else {
				// quotes are doubled so the keyword stays inside the SQL literal
				String escapedKeyword = searchKeyword.replace("'", "''");
				sbQueryW.append(" AND (m.").append("name").append(" like '%")
				.append(escapedKeyword).append("%'")
				.append(" OR m.").append("phone").append(" like '%")
				.append(escapedKeyword).append("%')");
			}
			qryW = " AND "+sbQueryW.toString();
		}
			
		StringBuilder sbQueryTargetW = new StringBuilder();
		sbQueryTargetW.append(tW)
			.append(" AND phone!='"+NMConfiguration.getInstance(mCtx).getPhoneNum()+"'  ");
	
		//이미 대화방에 참여?제외한 친구 검색
		if(qryType!=22 && exceptSGId>0){
			if(qryType==12){ 
				//일반 모임의 모임멤버는 이전 모임이력에 기초해서 추가
				sbQueryTargetW.append(" AND ").append("uopk")
					.append(" IN (SELECT ")
						.append("uopk")
						.append(" FROM ").append("MoimMembers")
						.append(",").append("Members")
						.append(" WHERE ").append("moimID")
						.append("=").append(exceptSGId).append(" AND ")
						.append("memberID").append("=")
						.append("_id");
						
				if (exceptUopks !=null) {
					sbQueryTargetW.append(" UNION SELECT ")
						.append("uopk")
						.append(" FROM ").append("Members")
						.append(" WHERE ").append("uopk")
						.append(" IN (").append(exceptUopks).append(")");
					
					if(searchExtraInfo!=null && searchExtraInfo.length() > 0) {
						sbQueryTargetW.append(" AND ").append("phone")
								.append(" IN (").append(searchExtraInfo).append(")");
					}
	
				} else if (searchExtraInfo != null && searchExtraInfo.length() > 0){
					sbQueryTargetW.append(" UNION SELECT ")
							.append("uopk")
							.append(" FROM ").append("Members")
							.append(" WHERE ").append("phone")
							.append(" IN (").append(searchExtraInfo).append(")");
						
				}
			
				sbQueryTargetW.append(") ");
				
			}else if(qryType==11){
				sbQueryTargetW.append(" AND ").append("uopk")
					.append(" NOT IN (SELECT ")
						.append("uid")
						.append(" FROM ").append("SGUMap")
						.append(" WHERE ").append("gid")
						.append("=").append(exceptSGId);
	
				if (exceptUopks !=null)
					sbQueryTargetW.append(" UNION SELECT ")
						.append("uopk")
						.append(" FROM ").append("Members")
						.append(" WHERE ").append("uopk")
						.append(" IN (").append(exceptUopks).append(")");
								
				sbQueryTargetW.append(") ");
				
			}else if(qryType==10){
				sbQueryTargetW.append(" AND ").append("_id")
						.append(" NOT IN (SELECT ")
							.append("memberID")
							.append(" FROM ").append("MoimMembers")
							.append(" WHERE ").append("moimID")
							.append("=").append(exceptSGId);
	
				if (exceptUopks !=null)
					sbQueryTargetW.append(" UNION SELECT ")
						.append("uopk")
						.append(" FROM ").append("Members")
						.append(" WHERE ").append("uopk")
						.append(" IN (").append(exceptUopks).append(")");
	
				sbQueryTargetW.append(") ");
			}
		}else if(exceptUopks !=null && exceptUopks.length()>0){
			if(qryType==12){
				sbQueryTargetW.append(" AND (")
					.append("uopk").append(" IN (")
					.append(exceptUopks).append(") ");
				
				if(searchKeyword!=null && searchKeyword.length()>0)
					sbQueryTargetW.append(" OR ")
						.append("phone").append(" IN (")
						.append(toSqlLiteral(searchKeyword)).append(")");
				
				sbQueryTargetW.append(")");
				
			}else{
				StringBuilder sbX = new StringBuilder();
				sbX.append(" AND ")
					.append("uopk").append(" NOT IN (")
					.append(exceptUopks).append(") ");
				sbQueryTargetW.append(sbX.toString());
			
				if (qryType==11){
					bookmarkW = bookmarkW + sbX.toString();
				}
			}
		}
		String qryTargetW =sbQueryTargetW.toString();
		
		if(qryType==7) {
			//회원목록 중복필터링처리
			sbQuery.append(" FROM ").append("Members")
				.append(" m,(SELECT ").append("_id")
				.append(" _did"
						+ " FROM ").append("Members")
						.append(" WHERE ")
						.append("_id").append(" IN (SELECT MIN(").append("_id")
						.append(") FROM ").append("Members")
						.append(" WHERE ").append("_id")
						.append(" NOT IN (")
						.append("SELECT ").append("_id")
						.append(" FROM ").append("Members")
						.append(" WHERE ").append("phone")
						.append(" IN (").append("SELECT ").append("phone")
						.append(" FROM ").append("Members")
						.append(" WHERE ").append("status").append("=").append(1)
						.append(")) GROUP BY ").append("phone").append(")) dm WHERE m.")
						.append("_id").append("=dm._did AND ").append(qryTargetW)
						.append(qryW);
					
		}else if (qryType==22) {
			sbQuery.append(" FROM ").append("Members")
				.append(" m,(SELECT MIN(").append("_id")
				.append(") _did, b.level level FROM ").append("Members")
				.append(" im LEFT OUTER JOIN "
						+ "(SELECT DISTINCT ").append("uopk")
						.append(", 0 level FROM ").append("BoardReply")
						.append(" WHERE ").append("parentBNO")
						.append("=").append(exceptSGId).append(") b "
						+ "ON im.uopk = b.uopk ")
						.append(" WHERE ").append(qryTargetW)
						.append(" GROUP BY ").append("phone")
						.append(" ORDER BY ").append("_id").append(" ASC) dm WHERE m.")
						.append("_id").append("=dm._did").append(qryW);
		
		}else{
			sbQuery.append(" FROM ").append("Members")
				.append(" m,(SELECT MIN(").append("_id").append(") _did"
						+ " FROM ").append("Members")
						.append(" WHERE ").append(qryTargetW)
						.append(" GROUP BY ").append("phone")
						.append(" ORDER BY ").append("_id").append(" ASC) dm WHERE m.")
						.append("_id").append("=dm._did")
						.append(qryW);			
		}
		
		String qryNew; 
		if(!justCount) {
			if(qryType==9) { //친구선택
				if(searchKeyword==null || searchKeyword.trim().length()==0) {
					sbQueryFW.append(" WHERE ").append(followW);
					sbQueryBW.append(" WHERE ").append(bookmarkW);
					sbQueryNew.append(" WHERE ").append(newAddedFrndsW);
					sbQuery.append(" UNION ").append(sbQueryFW.toString());
					sbQuery.append(" UNION ").append(sbQueryBW.toString());
					sbQuery.append(" UNION ").append(sbQueryNew.toString());
				}
				
				qryNew = "SELECT _id,name,nm.phone phone,photoID,ifnull(jm.recordID,nm.recordID) recordID,"
								+ "smallTalk,uopk,status,fstatus,bookmark,follow,birthday,secKey,keyExpire,ordertag,1 level "
						+ " FROM ("
							+ sbQuery.toString()
						+ ") nm LEFT OUTER JOIN (SELECT phone, max(recordID) recordID" +
							" From Members WHERE recordID > 0 " +
							"GROUP BY PHONE) jm ON nm.phone = jm.phone ";
				sbQuery = new StringBuilder();
				sbQuery.append(qryNew);
				
				if(searchKeyword==null || searchKeyword.trim().length()==0) {
    				String lb_mypf = mCtx.getString(R.string.lb_setting_pitem1); //내프로필
    				String lb_myname = mCtx.getString(R.string.lb_myname);
    				
    				String version = NMConfiguration.getInstance(mCtx).getVersion();
    				
    				sbQuery.append(" UNION select -2,'"+lb_mypf+"',null,null,null,null,null,0,0,0,0,null,null,0,-8,-2 ");
    				sbQuery.append(" UNION select -1"+",ifnull(userName,'"+lb_myname+"'),phoneNum,profilePhoto,null,smallTalk,null,1,0,0,0,birthday,null,0,-7,-1"
    						+ " from moimConf where version='" + version + "'");
    				
    				sbQuery.append(" UNION select -2,'"+mCtx.getString(R.string.lb_common_bookmark)+"',null,null,null,null,null,0,0,0,0,null,null,0,-6,-2 where exists (select _id from Members where " + bookmarkW +")");
    				sbQuery.append(" UNION select -2,'"+mCtx.getString(R.string.lb_friends_follow)+"',null,null,null,null,null,0,0,0,0,null,null,0,-4,-2 where exists (select _id from Members where "+followW +")");
    				sbQuery.append(" UNION select -2,'"+mCtx.getString(R.string.lb_common_newadd_friend)+"',null,null,null,null,null,0,0,0,0,null,null,0,-2,-2 where exists (select _id from Members where "+newAddedFrndsW +")");
    				sbQuery.append(" UNION select -2,'"+mCtx.getString(R.string.lb_common_friend)+"',null,null,null,null,null,0,0,0,0,null,null,0,-1,-2 where exists (select _id from Members where "+tW+newAddedFrndsExceptW+")");
					
				}
				sbQuery.append(" ORDER BY ").append("ordertag").append(", ");
				sbQuery.append("level").append(" asc , ");
				sbQuery.append("name").append(" asc");
				
			}else if(qryType==7) { //인증요청중
				sbQuery.append(" UNION SELECT 0,'"+mCtx.getString(R.string.lb_common_addrfriend_inform)+"',null,null,null,null,null,2 status"+
						",0,0,0,null,null,0,-1 ordertag,0 level ")
					.append(" where exists (select _id from Members where "
							+ "status!=1 OR uopk IS NULL)");
						
				sbQuery.append(" ORDER BY ").append("status").append(" asc, ");
				sbQuery.append("fstatus").append(" asc, ");
				sbQuery.append("ordertag").append(" asc,");
				sbQuery.append("level").append(" asc,");
			    sbQuery.append("name").append(" asc");
			    
			}else if(qryType==8) { //거절자목록
				sbQuery.append(" UNION SELECT 0,'"+mCtx.getString(R.string.lb_frndsrejected)+"',null,null,null,null,null,1 status"+
						",8,0,0,null,null,0,-1 ordertag,0 level ")
						.append(" where exists (select _id from Members where fstatus=8)");
				sbQuery.append(" ORDER BY ").append("status").append(" asc, ");
				sbQuery.append("fstatus").append(" asc, ");
			    sbQuery.append("ordertag").append(" asc,");
				sbQuery.append("level").append(" asc,");
			    sbQuery.append("name").append(" asc");
			    
			}else if(qryType==11) { //즐겨찾기 친구목록
				sbQueryBW.append(" WHERE ").append(bookmarkW);
				sbQuery.append(" UNION ").append(sbQueryBW.toString());
				
				sbQuery.append(" UNION select -2,'"+mCtx.getString(R.string.lb_common_bookmark)+"',null,null,null,null,null,0,0,0,0,null,null,0,-6,-2 where exists (select _id from Members where " + bookmarkW +")");
				sbQuery.append(" UNION select -2,'"+mCtx.getString(R.string.lb_common_friend)+"',null,null,null,null,null,0,0,0,0,null,null,0,-1,-2 where exists (select _id from Members where "+tW+newAddedFrndsExceptW+")");
				sbQuery.append(" ORDER BY ").append("ordertag").append(", ");
				sbQuery.append("level").append(" asc , ");
				sbQuery.append("name").append(" asc");
				
			}else if(qryType==22) { //회원목록
				sbQuery.append(" ORDER BY ").append("level").append(" asc , ");
				sbQuery.append("ordertag").append(" asc, ");
				sbQuery.append("name").append(" asc");
				
			}else if(qryType==29) {
				sbQuery.append(" ORDER BY ").append("frndsTime").append(" desc").append(", ");
				sbQuery.append("name").append(" asc");
				
			}else{
				sbQuery.append(" ORDER BY ").append("ordertag").append(" asc, ");
				sbQuery.append("level").append(" asc , ");
				sbQuery.append("name").append(" asc");
			}
			
		}
		return sbQuery.toString();
	}	
	
	/**
	 * Runs the member query for the given friend list type.
	 * 
	 * @return Cursor on the first row when rows were found
	 */
	public Cursor fetchMembers4Friends(int qryType, String searchKeyword
			, String searchExtraInfo, long exceptSharedGid, String exceptUopks) {
		
		String query = getQueryMembers4Frnds(qryType, searchKeyword, searchExtraInfo, exceptSharedGid, exceptUopks, false);
		Cursor c = mDb.rawQuery(query, null);
	    if (c != null && c.getCount()>0) 
	    	c.moveToFirst();
	    
	    return c;
	}
	
	public int countNewFriend(long lastTime) {
		long newmemTime = System.currentTimeMillis() - 600000L; //최근 10분
		newmemTime = Math.max(newmemTime, lastTime);
		
		int cnt = 0;
		
		String sql = " select _id from Members"
			+ " WHERE status=1 AND fstatus=9"
			+ " AND frndsTime>"+newmemTime;
		Cursor c = mDb.rawQuery(sql, null);
	    if (c != null && c.getCount()>0) 
	    	cnt = c.getCount();
	    if (c != null)
	    	c.close();
	    
	    return cnt;	    
	}
		
	public Cursor fetchMembers(int qryType, String searchW) {
		return fetchMembers(qryType, searchW, -1L, -1L);
	}
	
	public Cursor fetchMembers(int qryType, String searchW, long moimID) {
		return fetchMembers(qryType, searchW, moimID, -1L);
	}

	/*
	 * Query methods that read member lists for a moim, a chat room, or the OEM
	 * address book.
	 */

  	/**
	 * 멤버 조회
	 */
	public Cursor fetchMembers(int qryType, String searchW, long moimID, long roomID) {
		Cursor mCursor = null;
		if (qryType == 9) {
			// all members, or only those of the given moim
			if (moimID > 0L) {
				mCursor = mDb.rawQuery("select m.* from members m, moimmembers mm where mm.moimid="+moimID+" and mm.memberid=m._id", null);
			} else {
				mCursor = mDb.rawQuery("select * from members", null);
			}
		} else if (qryType == 1) {
			// address book contacts, grouped under their name-order headers
			StringBuilder sbQuery = new StringBuilder();
			
			String exceptTargetW = null;
			if (moimID > 0L) {
				StringBuilder sbQueryExceptTargetW = new StringBuilder();
				sbQueryExceptTargetW.append("SELECT ").append("memberID").append(" FROM ").append("MoimMembers").append(" WHERE ").append("moimID")
				.append("="+moimID);
				
				exceptTargetW = sbQueryExceptTargetW.toString();
			}
			
			String qryW = "";
			if (searchW != null) {
				StringBuilder sbQueryW = new StringBuilder();
				sbQueryW.append(" (m.name like '%").append(searchW.replace("'", "''")).append("%' OR ")
				.append("m.phone like '%").append(searchW.replace("'", "''")).append("%')");					
						
				if (exceptTargetW != null) {
					qryW = " AND m._id not in (" + exceptTargetW + ") AND " + sbQueryW.toString();
					String whereW = " WHERE _id not in (" + exceptTargetW + ") AND " + sbQueryW.toString();
				} else {
					qryW = " AND " + sbQueryW.toString();
					String whereW = " WHERE " + sbQueryW.toString();
				}
			} else if (exceptTargetW != null) {
				qryW = " AND m._id not in (" + exceptTargetW + ")";
				String whereW = " WHERE _id not in (" + exceptTargetW + ")";
			}
			
			StringBuilder sbRQ = new StringBuilder();
			sbRQ.append(" FROM ").append("Members").append(" m,(")
				.append("SELECT MIN(").append("_id").append(") _did FROM ").append("Members")
				.append(" WHERE ").append("recordID").append(">0 ")
				.append(" GROUP BY ").append("phone")
				.append(",").append("name")
				.append(" ORDER BY ").append("_id").append(" ASC) dm")
				.append(" WHERE m.").append("_id").append("=dm._did").append(qryW);
			
			String qryTargetW = sbRQ.toString();
	        
			sbQuery.append("SELECT ").append("_id").append(",").append("name").append(",").append("phone").append(",").append("photoID")
			.append(",").append("recordID").append(",").append("smallTalk").append(",").append("uopk")
			.append(",").append("status").append(",").append("fstatus")
			.append(",").append("ordertag,1 level ").append(qryTargetW)
			.append(" UNION ")
			.append("SELECT 0,name,null"
					+ ",null"
					+ ",null"
					+ ",null"
					+ ",null"
					+ ",0"//status
					+ ",0"//fstatus
					+ ",no.ordertag,0 level FROM NameOrder no, ")
			.append("(SELECT ordertag,count(*) mc ").append(qryTargetW).append(" GROUP BY ordertag) ot ")
			.append(" WHERE no.ordertag=ot.ordertag AND ot.mc > 0 ")
			.append(" ORDER BY ordertag , ").append("level")
		        .append(" asc , ").append("name");
			
			String strSQL = sbQuery.toString();
			mCursor = mDb.rawQuery(strSQL, null);
			
			if ((mCursor != null) && (mCursor.getCount() > 0)) {
				mCursor.moveToFirst();
			}
		} else if (qryType == 2) {
			// registered members, plus the own profile rows when not searching
			StringBuilder sbQuery = new StringBuilder();
			
			String qryW = "";
			if (searchW != null) {
				StringBuilder sbQueryW = new StringBuilder();
				sbQueryW.append(" (m.name like '%").append(searchW.replace("'", "''")).append("%' OR ")
				.append("m.phone like '%").append(searchW.replace("'", "''")).append("%')");	
				
				qryW = " AND " + sbQueryW.toString();
			}
			
			StringBuilder sbQueryTargetW = new StringBuilder();
			String myphone = NMConfiguration.getInstance(mCtx).getPhoneNum();
			sbQueryTargetW.append("phone!='"+(myphone == null ? null : myphone.replace("'", "''"))+"' AND (")
			.append("status").append("=").append(1)
			.append(" AND ").append("recordID").append(">0) OR ")
			.append("_id").append(" IN (")
			.append("SELECT DISTINCT ").append("memberID").append(" FROM ").append("MoimMembers")
			.append(" WHERE ");
			if (moimID > 0L) {
				sbQueryTargetW.append("moimID").append("="+moimID).append(" AND ");
			}
			sbQueryTargetW.append("(").append("status").append("=").append(1)
			.append(" OR ").append("status").append("=").append(2).append(")");
			
			sbQueryTargetW.append(")");

			String qryTargetW = sbQueryTargetW.toString();
	        
			String version = NMConfiguration.getInstance(mCtx).getVersion();
			sbQuery.append("SELECT ").append("_id").append(",").append("name").append(",").append("phone").append(",").append("photoID")
			.append(",").append("recordID").append(",").append("smallTalk").append(",").append("uopk")
			.append(",").append("status").append(",").append("fstatus")
			.append(",").append("ordertag,1 level ")
			.append(" FROM ").append("Members").append(" m,(")
				.append("SELECT MIN(").append("_id").append(") _did FROM ").append("Members")
				.append(" WHERE ").append(qryTargetW)
				.append(" GROUP BY ").append("phone").append(" ORDER BY ").append("_id").append(" ASC) dm")
				.append(" WHERE m.").append("_id").append("=dm._did")
	
			.append(qryW)
			.append(" UNION ")
			.append("SELECT 0,name,null"
						+ ",null"
						+ ",null"
						+ ",null"
						+ ",null"
						+ ",0" + ",0"
						+ ",no.ordertag, 0 level FROM NameOrder no, ")
				.append("(SELECT ordertag,count(*) mc FROM ").append("Members").append(" m WHERE ").append(qryTargetW)
				.append(qryW).append(" GROUP BY ordertag) ot ")
				.append(" WHERE no.ordertag=ot.ordertag AND ot.mc > 0 ");
			
			if (moimID != -2L &&
					(searchW == null || searchW.trim().length() == 0)) {
				String lb_mypf = mCtx.getString(R.string.lb_setting_pitem1);
				String lb_myname = mCtx.getString(R.string.lb_myname);
				sbQuery.append(" UNION select -2,'"+lb_mypf+"',null"
						+ ",null"
						+ ",null"
						+ ",null"
						+ ",null"
						+ ",0" + ",0"
						+ ",0,-2 ");
				sbQuery.append(" UNION select -1,ifnull(userName,'"+lb_myname+"')"			
						+ ",phoneNum"
						+ ",profilePhoto"
						+ ",null"
						+ ",smallTalk"
						+ ",null"
						+ ",0" + ",0"
						+ ",0,-1 from moimConf where version='").append(version).append("'");
			}
			sbQuery.append(" ORDER BY ordertag , ").append("level")
		        .append(" asc , ").append("name");
			
			String strSQL = sbQuery.toString();
			mCursor = mDb.rawQuery(strSQL, null);
			if ((mCursor != null) && (mCursor.getCount() > 0)) {
				mCursor.moveToFirst();
			}
		} else if (qryType == 3) {
			// phones whose members are not synced yet
			StringBuilder sbQuery = new StringBuilder();
			
			sbQuery.append("SELECT ").append("phone").append(",").append("name").append(",max(").append("recordID").append(")")
			.append(",max(").append("sync").append(") msync").append(" FROM ").append("Members")
			.append(" GROUP BY ").append("phone")
			.append(" Having ").append("msync").append("=0")
			.append(" ORDER BY ").append("_id").append(" ASC ");
			
			String strSQL = sbQuery.toString();
			mCursor = mDb.rawQuery(strSQL, null);
			
			if ((mCursor != null) && (mCursor.getCount() > 0)) {
				mCursor.moveToFirst();
			}
		} else if (qryType == 4) {
			// members of the given moim
			StringBuilder sbQuery = new StringBuilder();
			
			String qryW = "";
			if (searchW != null) {
				StringBuilder sbQueryW = new StringBuilder();
				sbQueryW.append(" (m.name like '%").append(searchW.replace("'", "''")).append("%' OR ")
				.append("m.phone like '%").append(searchW.replace("'", "''")).append("%')");					
						
				qryW = " AND " + sbQueryW.toString();
			}
			
			StringBuilder sbQueryTargetW = new StringBuilder();
			sbQueryTargetW.append(",").append("MoimMembers").append(" mm ").append(" WHERE ").append("moimID")
			.append("="+moimID).append(" AND ").append("mm.").append("memberID").append("=m.").append("_id")
			.append(qryW);

			String qryTargetW = sbQueryTargetW.toString();
	        
			sbQuery.append("SELECT ").append("_id").append(",").append("name").append(",").append("phone").append(",").append("photoID")
			.append(",").append("recordID").append(",").append("smallTalk").append(",").append("uopk")
			.append(",ordertag,1 level ")
			.append(" FROM ").append("Members").append(" m ")
			.append(qryTargetW)
			.append(" UNION ")
			.append("SELECT 0,name,null"
						+ ",null"
						+ ",null"
						+ ",null"
						+ ",null"
						+ ",no.ordertag, 0 level FROM NameOrder no, ")
				.append("(SELECT ordertag,count(*) mc FROM ").append("Members").append(" m ").append(qryTargetW)
				.append(" GROUP BY ordertag) ot ")
				.append(" WHERE no.ordertag=ot.ordertag AND ot.mc > 0 ");
			sbQuery.append(" ORDER BY ordertag , ").append("level")
		        .append(" asc , ").append("name");
			
			String strSQL = sbQuery.toString();
			mCursor = mDb.rawQuery(strSQL, null);
			if ((mCursor != null) && (mCursor.getCount() > 0)) {
				mCursor.moveToFirst();
			}
		}
		else if (qryType == 5) {
			// candidates to invite into a moim or a chat room
			StringBuilder sbQuery = new StringBuilder();
			
			String qryW = "";
			if (searchW != null) {
				StringBuilder sbQueryW = new StringBuilder();
				sbQueryW.append(" (m.name like '%").append(searchW.replace("'", "''")).append("%' OR ")
				.append("m.phone like '%").append(searchW.replace("'", "''")).append("%')");					
						
				qryW = " AND " + sbQueryW.toString();
			}
			
			StringBuilder sbQueryTargetW = new StringBuilder();
			String myphone = NMConfiguration.getInstance(mCtx).getPhoneNum();
			sbQueryTargetW.append("phone").append("!='"+(myphone == null ? null : myphone.replace("'", "''"))+"' AND ");

			if (moimID > 0L) {
				sbQueryTargetW.append("status").append("=").append(1).append(" AND ");
			} else {			
				sbQueryTargetW.append("fstatus").append("=").append(9).append(" AND ");
			}
			String exceptTargetW = "";
			if (roomID > 0L) {
				// members already active in the chat room
				StringBuilder sbQueryExceptTargetW = new StringBuilder();
				sbQueryExceptTargetW.append("SELECT ").append("memberID").append(" FROM ").append("ChatMembers").append(" WHERE ").append("roomID")
				.append("="+roomID).append(" AND ")
				.append("status").append("=0");
				
				exceptTargetW = sbQueryExceptTargetW.toString();
			}
			
			if (moimID > 0L) {
				if (roomID > 0L) {
					sbQueryTargetW.append("status").append("=").append(1).append(" AND ")
					.append("_id").append(" IN (").append("SELECT DISTINCT ").append("memberID")
					.append(" FROM ").append("MoimMembers").append(" WHERE ").append("moimID").append("="+moimID).append(" EXCEPT ").append(exceptTargetW)
					.append(")");
				} else {
					sbQueryTargetW.append("status").append("=").append(1).append(" AND ")
					.append("_id").append(" IN (").append("SELECT DISTINCT ").append("memberID")
					.append(" FROM ").append("MoimMembers").append(" WHERE ").append("moimID").append("="+moimID)
					.append(")");					
				}
			} else {
				if (roomID > 0L) {
					sbQueryTargetW.append("(").append("status").append("=").append(1)
					.append(")").append(" AND ")
					.append("_id").append(" NOT IN (").append(exceptTargetW)
					.append(")");						
				} else {
					sbQueryTargetW.append("(").append("status").append("=").append(1)
					.append(" AND ").append("fstatus").append("=").append(9)
					.append(")");						
				}				
			}

			String qryTargetW = sbQueryTargetW.toString();
	        
			sbQuery.append("SELECT ").append("_id").append(",").append("name").append(",").append("phone").append(",").append("photoID")
			.append(",").append("recordID").append(",").append("smallTalk").append(",").append("uopk")
			.append(",").append("status").append(",").append("secKey")
			.append(",").append("keyExpire")
			.append(",ordertag,1 level ")
			.append(" FROM ").append("Members").append(" m ")
			.append(" WHERE ")
			.append(qryTargetW)
			.append(qryW)
			;
			
			sbQuery.append(" ORDER BY ordertag , ").append("level")
		     .append(" asc , ").append("name asc");
			
			String strSQL = sbQuery.toString();
			mCursor = mDb.rawQuery(strSQL, null);
			if ((mCursor != null) && (mCursor.getCount() > 0)) {
				mCursor.moveToFirst();
			}
		} else {
			SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
			queryBuilder.setTables("Members");
			String[] asColumnsToReturn = {"_id", "name", "phone", "photoID"};
			if (mDb != null) {
				mCursor = queryBuilder.query(mDb, asColumnsToReturn, null, null, null, null, "name ASC");
			} else {
				mCursor = null;
			}
		}
		
		return mCursor;
	}

	public Cursor fetchMembersOEMAddrExceptFrnds(String searchW,
			String exceptPhones) {

		StringBuilder sbQuery = new StringBuilder();
		
		// phones of members who are already friends
		StringBuilder sbQueryExceptTargetW = new StringBuilder();
		sbQueryExceptTargetW.append("SELECT ")
			.append("phone").append(" FROM ")
			.append("Members").append(" WHERE ")
			.append("uopk").append(">0 AND ")
			.append("status=1").append(" AND ")
			.append("fstatus=9");
		
		String exceptTargetW = sbQueryExceptTargetW.toString();
		
		String qryW = " AND recordID>0 ";
		if (searchW != null) {
			StringBuilder sbQueryW = new StringBuilder();
			sbQueryW.append(" AND (m.name like '%").append(searchW.replace("'", "''")).append("%' OR ")
			.append("m.phone like '%").append(searchW.replace("'", "''")).append("%')");					
			
			qryW += sbQueryW.toString();
		}
		
		if(exceptPhones!=null && exceptPhones.length()>0)
			qryW += (" AND m.phone NOT IN ("+exceptPhones+")");
		
		qryW += (" AND m.phone NOT IN ("+exceptTargetW+")");
		
		StringBuilder sbRQ = new StringBuilder();
		sbRQ.append(" FROM ").append("Members").append(" m,(")
			.append("SELECT MIN(").append("_id").append(") _did FROM ").append("Members")
			.append(" GROUP BY ").append("phone")
			.append(",").append("name")
			.append(" ORDER BY ").append("_id").append(" ASC) dm")
			.append(" WHERE m.").append("_id").append("=dm._did").append(qryW);
		
		String qryTargetW = sbRQ.toString();
        
		sbQuery.append("SELECT ").append("_id").append(",").append("name").append(",").append("phone").append(",").append("photoID")
		.append(",").append("recordID").append(",").append("smallTalk").append(",").append("uopk")
		.append(",").append("status").append(",").append("fstatus")
		.append(",").append("ordertag,1 level ").append(qryTargetW)
		.append(" UNION ")
		.append("SELECT 0,name,null"
				+ ",null"
				+ ",null"
				+ ",null"
				+ ",null"
				+ ",0"//status
				+ ",0"//fstatus
				+ ",no.ordertag,0 level FROM NameOrder no, ")
		.append("(SELECT ordertag,count(*) mc ").append(qryTargetW).append(" GROUP BY ordertag) ot ")
		.append(" WHERE no.ordertag=ot.ordertag AND ot.mc > 0 ")
		.append(" ORDER BY ordertag , ").append("level")
	    .append(" asc , ").append("name");
		
		String strSQL = sbQuery.toString();
		Cursor c = mDb.rawQuery(strSQL, null);
		
		if ((c != null) && (c.getCount() > 0)) {
			ToolTip.debugCursor(c);
			c.moveToFirst();
		}
		
		return c;
	}

	public Cursor fetchMembersInOEMGroup(String contactIds) {
		StringBuilder sbQuery = new StringBuilder();
		
		sbQuery.append("SELECT DISTINCT ")
		.append("_id")
		.append(",").append(50)
		.append(",").append("status")
		.append(",").append("name")
		.append(",").append("phone")
		.append(",").append("uopk")
		.append(",").append("photoID")
		.append(",").append("smallTalk")
		.append(",").append("fstatus")
		.append(",").append("secKey")
		.append(",").append("keyExpire")
		.append(",").append("recordPID");
		
		sbQuery.append(" FROM ").append("Members").append(" m")
		.append(" WHERE ").append("recordID").append(" IN (")
		.append(contactIds)
		.append(")");
		
		sbQuery.append(" ORDER BY ").append("name")
        .append(" ASC");
		
		String strSQL = sbQuery.toString();
		Cursor c = mDb.rawQuery(strSQL, null);
		
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor fetchJoinedMembersInOEMGroup(long mid) {
		StringBuilder sbQuery = new StringBuilder();
		
		sbQuery.append("SELECT DISTINCT ")
		.append("_id")
		.append(",").append(50)
		.append(",")
		.append("mk.").append("status")
		.append(",")
		.append("mk.").append("name")
		.append(",")
		.append("mk.").append("phone")
		.append(",")
		.append("mk.").append("uopk")
		.append(",")
		.append("mk.").append("photoID")
		.append(",")
		.append("mk.").append("smallTalk");
		
		// accepted members sharing a phone with any member of the moim
		sbQuery.append(" FROM ").append("Members").append(" mk,(")
		.append("SELECT ").append("phone")
		.append(" FROM ").append("Members").append(" m,")
		.append("MoimMembers").append(" mm ")
		.append(" WHERE mm.").append("moimID")
		.append("="+mid)
		.append(" AND mm.").append("memberID").append("=m.").append("_id")
		.append(") mp")
		.append(" WHERE mk.").append("phone").append("=mp.").append("phone")
		.append(" AND mk.").append("status").append("=").append(1);

		String strSQL = sbQuery.toString();
		Cursor c = mDb.rawQuery(strSQL, null);
		
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
		}
		return c;
	}
	
    /**
     * Members of a moim with their membership status; ordertype 1 lists
     * active members first.
     */
    public Cursor fetchMembersInMoim(long moimId, int ordertype) {
    	StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("SELECT ").append("_id").append(",mm.").append("status").append(",m.").append("status").append(",").append("name")
        .append(",").append("phone").append(",").append("uopk").append(",").append("photoID") 
        .append(",").append("smallTalk").append(",").append("birthday")  
		.append(",").append("secKey")
		.append(",").append("keyExpire");  
        
        if (ordertype == 1) {
			sbQuery.append(",CASE WHEN (mm.status=1)" +
					" THEN 1 WHEN (mm.status=2)" +
					" THEN 1 ELSE 0 END mmsv," +
					"CASE WHEN (m.status=1)" +
					" THEN 1 ELSE 0 END msv");
        }
        
        sbQuery.append(",").append("birthday");   
        sbQuery.append(",m.").append("recordPID");  
        sbQuery.append(",mm.").append("cdName");  
        
         sbQuery.append(" FROM ").append("Members").append(" m,")
        .append("MoimMembers").append(" mm" ).append(" WHERE mm.").append("moimID")
         .append("=").append(moimId)
         .append(" AND mm.").append("memberID")
         .append("=m.").append("_id")
         .append(" AND ((m.").append("uopk").append(">0")
         	.append(" AND m.").append("status").append("=").append(1).append(")")
         	.append(" OR m.").append("uopk").append("<=0")
         	.append(")");
         if (ordertype == 1) {
        	 sbQuery.append(" ORDER BY ").append("(mmsv+msv)" ).append(" DESC,")
        	 .append("name").append(" ASC");
         } else {
        	 sbQuery.append(" ORDER BY ").append("name").append(" ASC");
         }
        
         
        String strSQL = sbQuery.toString();
		Cursor c = mDb.rawQuery(strSQL, null);
		
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
		}
		return c;
    }
    
    public Cursor fetchAcceptedMembersInMoim(long moimId, boolean bExceptOwner) {
   	 return fetchAcceptedMembersInMoim(moimId, bExceptOwner, -1L);
   }
    
    public Cursor fetchAcceptedMembersInMoim(long moimId, boolean bExceptOwner, long uopk) {
     	StringBuilder sbQuery = new StringBuilder();
         sbQuery.append("SELECT ").append("_id").append(",mm.").append("status").append(",m.").append("status").append(",m.").append("name")
         .append(",m.").append("phone").append(",m.").append("uopk").append(",m.").append("photoID") 
         .append(",m.").append("smallTalk").append(",m.").append("birthday")
 		.append(",m.").append("secKey")
 		.append(",m.").append("keyExpire")
 		.append(",m.").append("fstatus");
 
          sbQuery.append(" FROM ").append("Members").append(" m,")
         .append("MoimMembers").append(" mm" ).append(" WHERE mm.").append("moimID")
          .append("=").append(moimId)
          .append(" AND mm.").append("memberID")
          .append("=m.").append("_id")
          .append(" AND (mm.").append("status").append("=").append(1);
          if (bExceptOwner) {
          	sbQuery.append(")");
          } else {
          	sbQuery.append(" OR mm.").append("status").append("=").append(2)
          	.append(")");
          }
          
         if (uopk > 0L) {
         	sbQuery.append(" AND m.").append("uopk").append("=").append(uopk);
         }
         sbQuery.append(" AND m.").append("status").append("=").append(1)
         .append(" ORDER BY ").append("name").append(" ASC");
  
         String strSQL = sbQuery.toString();
		Cursor c = mDb.rawQuery(strSQL, null);
 		if ((c != null) && (c.getCount() > 0)) {
 			c.moveToFirst();
 		}
 		return c;
    }

	/*
	 * 하위 SQLiteDatabase를 관리 하는 Adapter  <br/>
	 */

	//참여자 이름을 캐시에서 읽는다. 없으면 defv를 반환한다.
	public String getCachedName(long uopk, String defv){
		SoftReference<String> sr= _cacheNames.get(uopk);
		// A SoftReference may be cleared by the garbage collector at any time, so a cached entry
		// can vanish without a reset. A cleared, missing or empty entry all give defv.
		return ((sr == null || sr.get() ==null || sr.get().length() <=0)? defv :  sr.get());
	}	
	
	public String getCachedPhone(long uopk){
		SoftReference<String> sr= _cachePhones.get(uopk);
		// Unlike getCachedName, a miss here yields null, never "".
		return ((sr == null || sr.get() == null || sr.get().length() <=0)? null :  sr.get());
	}
	
	public void resetPhoneCache(long uopk){
		// -1 is the "drop everything" key. Any other value removes just that uopk.
		if(uopk == -1 ){
			_cachePhones.clear();
			return;
		}
		_cachePhones.remove(uopk);
	}
	
	//전체 삭제/ 특정UOPK 삭제 - -1:전체삭제
	public void resetNameCache(long uopk){
		if(uopk == -1 ){
			_cacheNames.clear();
			return;
		}
		_cacheNames.remove(uopk);
	}
	
	public String getOwnerName(long uopk){
		// The signed-in user's own name comes from the configuration, not from Members.
		if(NMConfiguration.getInstance(mCtx).getUOPK() == uopk )
			return NMConfiguration.getInstance(mCtx).getUserName();
		return getMemberName(uopk, null, null);
	}
	
	public String getMemberName(long uopk, String phone , String defName){
		String name ="";

		// uopk 0 or negative skips the uopk lookup and goes straight to the phone.
		if(uopk >0)
			name = getMemberName(String.valueOf(uopk));
		
		if(name.length()>0)
			defName = name;
		else{
			if(phone != null && phone.length()>0){
				name = getMemberNameByPhone(phone);
				
				// getMemberNameByPhone hands back the phone itself when no row matches, so an
				// equal result means "not found" and the caller's defName is kept instead of
				// showing a bare number as a name.
				defName = name.equals(phone) ? defName : name;
			}
			// Reached only when neither uopk nor phone produced a name and no default was given:
			// the phone is used, or "" when phone is null, so this method never returns null.
			if(defName == null) defName = (phone != null) ? phone : "";
		}
		return defName;
	}
	
	public String getMemberName(long udpk, long filesid){
		String _name="";
		StringBuilder sbQuery = new StringBuilder ();
		sbQuery.append(" SELECT ").append("name")
		.append(" , sh.").append("alternateProfileCode") 
		.append(" FROM ").append("Members").append(" m,")
		.append("SHistory").append(" sh")
		.append(" WHERE sh.targetUdpk="+udpk+" AND sh.fileId="+filesid)  
		.append(" AND sh.targetUopk=m.").append("uopk");
		
		// There is no ORDER BY, so when several history rows match, which row's name and code are
		// used is up to SQLite.
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			_name = c.getString(0);
			
			int alternateProfileCode = c.getInt(1);
			// -1 keeps the real member name. Any other code is replaced by a label, and when udpk
			// is this device's own UDPK the "me" label wins regardless of the code.
			if (alternateProfileCode != -1) {
				if (udpk == NMConfiguration.getInstance(mCtx).getUDPK()) {
					_name = mCtx.getString(R.string.lb_common_me);
				} else {
					// Only 1, 5 and 55 get their own labels. Every other non -1 code falls through
					// to the anonymous label.
					switch (alternateProfileCode) {
					case 1:
						_name = mCtx.getString(R.string.lb_common_me);
						break;
					case 5:
						_name = mCtx.getString(R.string.lb_alternate_profile_name_friend);
						break;
					case 55:
						_name = mCtx.getString(R.string.lb_alternate_profile_name_friend_of_friend);
						break;
					default:
						_name = mCtx.getString(R.string.lb_alternate_profile_name_anonymous);
						break;
					}
				}
			}
		}
		c.close();
		return _name;
	}
	

	public String getMemberName(String uopk) {
		String _name = "";
		StringBuilder sbQuery = new StringBuilder();
		// Rows with status 1 sort first, then the highest recordID. With no row at all the result
		// is "", which getMemberName(long, String, String) treats as "try the phone".
		sbQuery.append(" SELECT ").append("name")
			.append(",CASE WHEN status=1 THEN 1 ELSE 0 END msv")//가입된 멤버가 우선
			.append(" FROM ").append("Members")
			.append(" WHERE ").append("uopk").append(" =?")
			.append(" ORDER BY msv DESC,").append("recordID").append(" DESC");
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[] { String.valueOf(uopk) });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			_name = c.getString(0);		
		}
		c.close();
		return _name;	
	}
	public String getMemberName4Id(long memberId) {
		String _name = "";
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append(" SELECT ").append("name")
			.append(",CASE WHEN status=1 THEN 1 ELSE 0 END msv")//가입된 멤버가 우선
			.append(" FROM ").append("Members")
			.append(" WHERE ").append("_id").append(" =" + memberId)
			.append(" ORDER BY msv DESC,").append("recordID").append(" DESC");
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			_name = c.getString(0);		
		}
		c.close();
		return _name;	
	}
	
	private String getMemberPhone(String uopk){
		String phone = "";
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append(" SELECT ").append("phone")
		.append(" FROM ").append("Members")
		.append(" WHERE ").append("uopk").append(" =?");
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[] { String.valueOf(uopk) });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			phone = c.getString(0);
		}
		c.close();
		return phone;	
	}
	
	public Cursor fetchAcceptedMembersInAllMoim(long uopk) {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT distinct ")
		.append("m.").append("_id")
			.append(",").append("1")
			.append(",m.").append("status")
			.append(",m.").append("name")
			.append(",m.").append("phone").append(",m.").append("uopk")
			.append(",m.").append("photoID")
			.append(",m.").append("smallTalk")
			.append(",m.").append("birthday")
			.append(",m.").append("secKey")
			.append(",m.").append("keyExpire")
			.append(",m.").append("fstatus")
		
		.append(" FROM ").append("Moim").append(" moim,")
			.append("Members").append(" m,")
			.append("MoimMembers").append(" mm")
		.append(" WHERE moim.").append("status").append("=").append(MoimColumns.STATUS_ACCEPTED)
		// 활성화된 moim의 멤버 중 mm 상태가 1 또는 2인 경우
			.append(" AND moim.").append("_id").append("=mm.")
			.append("moimID").append(" AND mm.")
			.append("memberID").append("=m.")
			.append("_id").append(" AND (mm.")
			.append("status").append("=").append(1)
			.append(" OR mm.")
			.append("status").append("=").append(2)
			.append(")");
		// uopk 0 or negative returns accepted members of every accepted moim. DISTINCT collapses a
		// member who belongs to several such moims into one row.
		if (uopk > 0) {
			sbQuery.append(" AND m.").append("uopk")
				.append("=").append(uopk);
		}
		sbQuery.append(" AND m.").append("status")
			.append("=").append(1);
		sbQuery.append(" ORDER BY ").append("name")
			.append(" ASC");
		// The cursor is left on its first row when non-empty and is owned by the caller, who must
		// close it.
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor fetchMember(long _id) throws SQLException {
		return fetchMember(_id, true);
	}

	public Cursor fetchMember(long _id, boolean justPhoneName) throws SQLException {
		Cursor mCursor = null;
		String [] cols = null;
		// With justPhoneName false, cols stays null, which makes query() return every column of
		// Members.
		if(justPhoneName)
			cols = new String[] { "phone", "name" };
		mCursor = mDb.query(true, "Members", 
				cols, "_id"
						+ "=" + _id, null, null, null, null, null);
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}
	
	public Cursor fetchWaitJoinMembersInMoim(long moimId, int ordertype) {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ")
			.append("_id")		// 0
			.append(",mm.").append("status")	// 1
			.append(",m.").append("status")	// 2
			.append(",").append("name")			// 3
			.append(",").append("phone")		// 4
			.append(",").append("uopk")			// 5
			.append(",").append("photoID")	// 6
			.append(",").append("smallTalk")	// 7
			.append(",").append("birthday")		// 8
			.append(",").append("secKey")		// 9
			.append(",").append("keyExpire")	// 10
			.append(",mm.").append("reqMsg");		// 11
			
		// These add columns 12 (birthday again) and 13 (recordPID) after the eleven listed above,
		// so callers reading by index must count them.
		sbQuery.append(","+ "birthday");
		sbQuery.append(",m."+ "recordPID");
			
		sbQuery.append(" FROM ").append("Members").append(" m,")
			.append("MoimReqMembers").append(" mm")
			.append(" WHERE mm.").append("moimID").append("=").append(moimId)
			.append(" AND mm.").append("memberID").append("=m.")
			.append("_id")
			.append(" AND ((m.").append("uopk").append(">0 AND m.").append("status")
			.append("=").append(1)
			.append(") OR m.").append("uopk").append("<=0)");
		sbQuery.append(" ORDER BY ").append("name").append(" ASC");
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
		}
		return c;
	}
	
	public String getMemberNameByPhone(String phone){
		// The phone doubles as the "not found" result. When several rows share the phone, the one
		// with the highest recordID wins.
		String _name = phone;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append(" SELECT ").append("name")
		.append(" FROM ").append("Members")
		.append(" WHERE ").append("phone").append(" = ?")
		.append(" ORDER BY ").append("recordID").append(" DESC ");
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[] { String.valueOf(phone) });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			_name = c.getString(0);		
		}
		c.close();
		return _name;
	}

	public Cursor getJoinedMemberInfoByPhone(String phone){
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ")
			.append("_id")		// 0
			.append(",")
				.append("50,")	// 1
			.append("status")	// 2
			.append(",").append("name")			// 3
			.append(",").append("phone")		// 4
			.append(",").append("uopk")			// 5
			.append(",").append("photoID")	// 6
			.append(",").append("smallTalk")	// 7
			.append(",").append("fstatus")	// 8
		    .append(",").append("secKey")	// 9
		    .append(",").append("keyExpire")	// 10
			.append(",").append("recordPID"); // 11
		sbQuery.append(" FROM ").append("Members")
			.append(" WHERE ").append("phone").append("=?")
			.append(" AND ").append("status").append("=").append(1);
		
		Cursor mCursor = mDb.rawQuery(sbQuery.toString(), new String[] { String.valueOf(phone) });
		// The cursor is positioned on the first row if there is one. The caller must close it.
		mCursor.moveToFirst();
		return mCursor;
	}
	
	public Cursor getMemberInfo(long uopk)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("Members");
		String[] asColumnsToReturn = new String[] { "_id", "phone", 
				"status","name",
				"photoID","fstatus" };
		String where = "uopk"+"="+uopk;
		Cursor mCursor = queryBuilder.query(mDb, asColumnsToReturn,where, null, null, null, null);
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getMemberInfoByOEMKey(long recordPID) {
		// 주소록 Phone ID(recordPID)가 일치하는 회원만
		StringBuilder sbQuery = new StringBuilder();
		sbQuery
				.append("SELECT ")
				.append("_id")
				.append(",m.").append("status")
				.append(",").append("phone")
				.append(",COUNT(")
					.append("moimID")
				.append(") FROM ")
					.append("Members")
					.append(" m ").append("LEFT OUTER JOIN ")
					.append("MoimMembers")
					.append(" mm ")
					.append("ON m.").append("_id").append("=").append("mm.").append("memberID")
									
				.append(" WHERE m.").append("recordPID").append("=").append(
						recordPID)
				.append(" GROUP BY m.").append("_id")
				.append(",").append("m.").append("status")
				.append(",").append("m.").append("phone")
		;
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
		}
		return c;
	}
	
	public Cursor getPhoneNameByOEMCIDs(String contactIds) {
		// Ids are split on commas and trimmed, with one "?" per id so the argument count always
		// matches. A null input binds no arguments.
		String[] ids = (contactIds == null) ? new String[0] : contactIds.split(",");
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ids[i].trim();
			if (i > 0)
				placeholders.append(",");
			placeholders.append("?");
		}
		StringBuilder sbQuery = new StringBuilder();
		sbQuery
				.append("SELECT DISTINCT(").append("phone")
				.append("),")
				.append("name")
				.append(",").append("recordID")
				.append(" FROM ")
				.append("Members")
				.append(" WHERE ")
				.append("recordID")
				.append(" IN (").append(placeholders).append(")");

		Cursor c = mDb.rawQuery(sbQuery.toString(), ids);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
		}
		return c;
	}
	
	/**
	 * 회원의 _id를 반환, 없는 경우 -1 리턴
	 * 
	 * @param phone
	 * @param bm  - MemberInfo null값을 허용
	 * @return
	 */
	public long getMemberID(String phone, BaseMember bm) {
		long _id = -1;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery
				.append("SELECT ")
				.append("_id")		//0
				.append(",").append("name")		//1
				.append(",").append("photoID")	//2
				.append(",").append("phone")	//3
				.append(",").append("uopk")		//4
				.append(",").append("recordID")	//5
				.append(",").append("recordPID")//6
				.append(",abs(").append("status").append("-1) astatus ")
				.append(" FROM ").append("Members")
				.append(" WHERE ").append("phone").append("=?")
				.append(" ORDER BY astatus ASC,")
				.append("recordID").append(" DESC,").append("_id").append(" ASC");
		
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[] { String.valueOf(phone) });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			_id = c.getLong(0);
			if(bm != null){
				bm.setName(c.getString(1));
				bm.setPhotoid(c.isNull(2) ? -1:c.getLong(2));
				bm.setUOPK(c.getLong(4));
				bm.setOemRawID(c.getLong(5));
				bm.setOemPhoneID(c.getLong(6));
			}
		}
		c.close();
		return _id;
	}
	
	public long getMemberID(long uopk,BaseMember bm) {
		long _id = -1;
		// uopk 0 or below returns -1 without querying.
		if (uopk < 1) {
			return _id;
		}

		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("_id").append(",")
				.append("name").append(",")
				.append("photoID").append(",") // 2
				.append("phone").append(",")
				.append("uopk").append(",")
				.append("status").append(",")
				.append("fstatus").append(",")
				.append("recordID").append(",")
				// 7
				.append("recordPID")
				// 8
				.append(",abs(").append("status")
				.append("-1) astatus")
				// 9
				.append(",")
				.append("nameset")
				.append(",")
				.append("mtype")
				.append(",")
				.append("secKey")
				.append(",")
				.append("keyExpire")
				.append(" FROM ").append("Members")
				.append(" WHERE ").append("uopk").append("=")
				.append(uopk)
				.append(" ORDER BY astatus ASC,")
				.append("recordID")
				.append(" DESC,").append("_id").append(" ASC");


		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			_id = c.getLong(0);
			if(bm != null){
				bm.setName(c.getString(1));
				bm.setPhotoid(c.isNull(2) ? -1:c.getLong(2));
				// A phone already set on bm is kept. Only an empty or null one is filled from the
				// row.
				if(bm.getPhoneNum() == null || bm.getPhoneNum().length() ==0 )
					bm.setPhoneNum(c.getString(3));
				if(uopk < 0)
					bm.setUOPK(c.getLong(4));
				
				bm.setStatus(c.getInt(5));
				bm.setFrndStatus(c.getInt(6));
				bm.setOemRawID(c.getLong(7));
				bm.setOemPhoneID(c.getLong(8));
				// The later columns are looked up by name, so they do not depend on the index
				// comments in the query.
				bm.nameset = c.getInt(c.getColumnIndex("nameset"));
				bm.setType(c.getInt(c.getColumnIndex("mtype")));
				bm._secureKey = c.getString(c.getColumnIndex("secKey"));
				bm._keyExpire = c.getLong(c.getColumnIndex("keyExpire"));
				
			}
		}
		c.close();
		return _id;
	}
	
	public long getMemberIDByUopkNPhone(long uopk,String phone,BaseMember bm) {
		long _id = -1;
		
		// Only negative uopk is rejected, so uopk 0 still queries. There is no ORDER BY, so with
		// several matches the row used is up to SQLite.
		if (uopk < 0) {
			return _id;
		}
		
		// uopk, phone 모두 일치하는 회원
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append(" SELECT ").append("_id").append(",")
				.append("name").append(",")
				.append("photoID").append(",") // 2
				.append("phone").append(",")
				.append("uopk").append(",")
				.append("status").append(",")
				.append("fstatus").append(",")
				.append("recordID").append(",")
				// 7
				.append("recordPID")
				// 8
				.append(",abs(").append("status")
				.append("-1) astatus")
				// 9
				.append(",")
				.append("nameset")
				.append(" FROM ").append("Members")
				.append(" WHERE ").append("uopk").append("=")
				.append(uopk).append(" AND ").append("phone")
				.append("=?");
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[] { String.valueOf(phone) });
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			_id = c.getLong(0);
			if(bm != null){
				bm.setName(c.getString(1));
				bm.setPhotoid(c.isNull(2) ? -1:c.getLong(2));
				if(bm.getPhoneNum() == null || bm.getPhoneNum().length() ==0 )
					bm.setPhoneNum(c.getString(3));
				if(uopk < 0)
					bm.setUOPK(c.getLong(4));
				
				bm.setStatus(c.getInt(5));
				bm.setFrndStatus(c.getInt(6));
				bm.setOemRawID(c.getLong(7));
				bm.setOemPhoneID(c.getLong(8));
				bm.nameset = c.getInt(c.getColumnIndex("nameset"));
				
			}
		}
		c.close();
		return _id;
	}
	
	/**
	 * 회원의 번호를 가지고 회원아이디를 반환
	 * 
	 * bExceptionGroupMember == true  일경우  그룹원 제외 
	 */
	public long getMemberIDNotJoined(String phone, BaseMember bm,boolean bExceptionGroupMember ) {
		// Returns -1 when nothing matches. Only rows whose status is not 1 and whose uopk is 0 or
		// below qualify.
		long _id = -1;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append(" SELECT ").append("_id").append(",")
				.append("name").append(",")
				.append("photoID").append(",") // 2
				.append("phone").append(",")
				.append("uopk").append(",")
				.append("status").append(",")
				.append("fstatus").append(",")
				.append("recordID").append(",")
				// 7
				.append("recordPID")
				// 8
				.append(",abs(").append("status")
				.append("-1) astatus")
				// 9
				.append(",")
				.append("nameset")
				.append(" FROM ").append("Members")
				.append(" WHERE ").append("phone").append("=?")
				.append(" AND ")
					.append("status").append("!=").append(1)
				.append(" AND ")
					.append("uopk").append("<=0");
		if (bExceptionGroupMember) {
			// 그룹원 제외 
			sbQuery
					.append(" AND _id NOT IN (")
					.append(" SELECT ")
					.append("A.")
					.append("_id")
					.append(" FROM ")
					.append("Members")
					.append(" A , ")
					.append("MoimMembers")
					.append(" B ")
					.append(" WHERE A.")
					.append("_id")
					.append(" = B.")
					.append("memberID")
					.append(" AND A.")
					.append("phone")
					.append(" = ?)");
		}
		// One bind value per "?", so the phone is passed twice when the second SELECT is appended.
		String[] args = bExceptionGroupMember
				? new String[] { String.valueOf(phone), String.valueOf(phone) }
				: new String[] { String.valueOf(phone) };
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), args);
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			_id = c.getLong(0);
			if(bm != null){
				bm.setName(c.getString(1));
				bm.setPhotoid(c.isNull(2) ? -1:c.getLong(2));
				if(bm.getPhoneNum() == null || bm.getPhoneNum().length() ==0 )
					bm.setPhoneNum(c.getString(3));
				bm.setUOPK(c.getLong(4));
				bm.setStatus(c.getInt(5));
				bm.setFrndStatus(c.getInt(6));
				bm.setOemRawID(c.getLong(7));
				bm.setOemPhoneID(c.getLong(8));
				bm.nameset = c.getInt(c.getColumnIndex("nameset"));
	    		
			}
		}
		c.close();
		return _id;
	}
	
	public long getMemberIDExceptMe(String phone, long exceptID) {
		long _id = -1;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery
		.append("SELECT ")
			.append("_id")		//0
			.append(",abs(").append("status").append("-1) astatus")
			.append(" FROM ").append("Members")
			.append(" WHERE ").append("phone").append("=?").append(" AND ").append("_id"+"!="+exceptID)
			.append(" ORDER BY astatus ASC,").append("recordID").append(" DESC,").append("_id").append(" ASC");
		
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[] { String.valueOf(phone) });
		
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			_id = c.getLong(0);
		}
		if (c != null) {
			c.close();
		}
		return _id;
	}

	public int getStatusMoimMember(long moimID, long memberID) {
		// -1 means no status was found by either lookup.
		int status = -1;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery
				.append("SELECT ")
				.append("status")
				.append(" FROM ")
				.append("MoimMembers")
				.append(" WHERE ")
		;
		sbQuery.append("moimID").append("=").append(moimID)
		.append(" AND ")
		.append("memberID").append("=").append(memberID)
		;
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			status = c.getInt(0);	
		}
		else
		{
			/* 
			 * memberID로 MoimMembers에서 status를 얻을 수 없는 경우, 같은 전화번호를 가진
			 * uopk < 1 인 Member를 찾은 후 그 Member의 _id와 moimid로 status를 다시 얻는다.
			 */
			
			c.close();
			
			// The builder is reused, so it must be emptied before the next query is appended.
			sbQuery.setLength(0);
			// Looks for a member with uopk below 1 that shares memberID's phone. Without an ORDER
			// BY, the first such row found is used.
			sbQuery
			.append("SELECT ")
				.append("_id")		//0
				.append(" FROM ").append("Members")
				.append(" WHERE ").append("phone").append("=")
				.append(" (select ").append("phone").append(" from ").append("Members")
				.append(" where ").append("_id").append(" = ").append(memberID).append(" ) ").append(" AND ").append("uopk").append(" < 1 ");
			
			c = mDb.rawQuery(sbQuery.toString(), null);
			
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				long accept_memberID = c.getLong(0);
				// This cursor is closed here because c is reassigned below. The final close
				// handles whichever cursor c holds last.
				c.close();
	
				sbQuery.setLength(0);
				sbQuery
				.append("SELECT ")
				.append("status")
				.append(" FROM ")
				.append("MoimMembers")
				.append(" WHERE ")
				;
				sbQuery.append("moimID").append("=").append(moimID)
				.append(" AND ")
				.append("memberID").append("=").append(accept_memberID)
				;

				c = mDb.rawQuery(sbQuery.toString(), null);
			
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					status = c.getInt(0);	
				}
			}
		}
		
		c.close();
		return status;
	}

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
		else {
			if (mCursor != null)
				mCursor.close();
			mCursor = null;
		}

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
		initialValues.put("status", ChatMemberColumns.STATUS_NORMAL);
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
		args.put("status", ChatColumns.STATUS_SENTFAIL);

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
			
		if( (execMode == NearbigDef.EXEC_BOARDLIST_RECENT) &&
			(sType == -1) ){
			
			sbQuery.append("Board");				
			
			if( fBno > 0 )
				sbQuery.append(" WHERE ").append(qryWB);			
		}else if( execMode == NearbigDef.EXEC_BOARDLIST_FRNDS ){
			sbQuery.append("Board"); 
			sbQuery.append(" WHERE ").append("uopk")
			.append("=" + targetPk);
			
			if( fBno > 0 )
				sbQuery.append(" AND ").append(qryWB);
		}
		else if( execMode == NearbigDef.EXEC_BOARDLIST_MYBOOKMARK )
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

	/*
	 * Thin wrapper over mDb. Cursors returned by the getters belong to the caller, who must close
	 * them, and they are already moved to the first row when there is one.
	 */

	/**
	 * Uses the caller's id as the row key. Returns 0 without touching the table when images is
	 * null, and -1 if the insert fails.
	 */
	public long insertPhoto(int kind, long id, byte[] images) {
		long pid = 0;
		if (images == null)
			return pid;
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", id);
		initialValues.put("kind", kind);
		initialValues.put("image", images);

		pid = mDb.insert("Photos", null, initialValues);

		return pid;
	}

	/**
	 * 멤버 이미지 변경
	 */
	public long updateMemberPhoto(long _id, byte[] photo) {
		String[] cols = new String[] { "photoID" };
		Cursor mCursor = mDb.query(true, "Members", cols,
				"_id=" + _id, null, null, null, null, null);
		long photoId = 0;
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			if (!mCursor.isNull(0)) {
				photoId = mCursor.getLong(0);
			}
		}
		mCursor.close();

		// The old photo row is removed first so the same id can be inserted again. That keeps
		// Members.photoID pointing at the same value.
		if (photoId > 0)
			deletePhoto(photoId);

		if (photo != null) {
			if (photoId > 0)
				photoId = insertPhoto(2, photoId,
						photo);
			else
				photoId = insertPhoto(2, photo);

			// insert returns -1 on failure, so the member row is only updated for a real id.
			if (photoId > 0) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("photoID", photoId);
				mDb.update("Members", initialValues,
						"_id=" + _id, null);
			}
		} else {
			// With no new photo the member's photoID is cleared. The returned value is still the
			// deleted row's id, or 0 if the member had none.
			ContentValues initialValues = new ContentValues();
			initialValues.putNull("photoID");
			mDb.update("Members", initialValues,
					"_id=" + _id, null);
		}

		// Reset the photo of the member's chat rooms whose type is not '0'
		StringBuilder sbQry = new StringBuilder();
		sbQry.append("_id")
				.append(" IN (SELECT ")
				.append("roomID")
				.append(" FROM ")
				.append("ChatMembers")
				.append(" WHERE ")
				.append("memberID")
				.append("=")
				.append(_id)
				.append(")")
				.append(" AND ")
				.append("roomType")
				.append("!='0'");
		ContentValues initialValues = new ContentValues();
		initialValues.putNull("photoID");
		mDb.update("ChatRoom", initialValues,
				sbQry.toString(), null);

		return photoId;
	}

	public boolean deletePhoto(long id) {
		return mDb.delete("Photos", "_id=" + id, null) > 0;
	}

	public byte[] getPhoto(long pid, String roomType) {
		String qry;
		String[] cols = new String[] { "image" };
		Cursor mCursor = null;
		// For type "0" pid is a member id, resolved through Members.photoID. For any other type
		// pid is the Photos row id itself. roomType must not be null.
		if (roomType.equals("0")) {
			qry = "Select image from Photos p, Members m" + " where m._id="
					+ pid + " and m.photoID=p._id";
			mCursor = mDb.rawQuery(qry, null);
		} else {
			mCursor = mDb.query(true, "Photos", cols,
					"_id=" + pid, null,
					null, null, null, null);
		}

		byte[] images = null;
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			// Any failure reading the blob leaves the result null, the same as when no row is
			// found.
			try {
				images = mCursor.getBlob(0);
			} catch (Exception e) {

			}
		}
		mCursor.close();
		return images;
	}

	public Cursor getAlrimSound() {
		Cursor mCursor = null;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("AlrimSound");

		String[] asColumnsToReturn = new String[] { "title", "filePath" };

		// Returns null when the database is not open.
		if (mDb != null) {
			mCursor = queryBuilder.query(mDb, asColumnsToReturn, null, null,
					null, null, "title ASC");

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		}
		return mCursor;
	}

	public void deleteRecvVCard(int type, long fileno) {
		mDb.delete(
				"RecvVCards",
				"type=? AND fileno=?",
				new String[] { String.valueOf(type), String.valueOf(fileno) });

	}

	public long addRecvVCard(int type, long fileno, String vcard) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("type", type);
		initialValues.put("fileno", fileno);
		// Name and first phone are pulled from the vCard so lists can be sorted and shown without
		// parsing it again. ordertag is derived from the name.
		String name = ProtocolTools.getName_ContactToken(vcard);
		initialValues.put("name", name);
		String phone = ProtocolTools.getFirstPhone_ContactToken(vcard);
		initialValues.put("phone", phone);
		initialValues.put("ordertag", ToolTip.getOrderTag(name));
		initialValues.put("vcard", vcard);

		return mDb.insert("RecvVCards", null, initialValues);
	}

	public int getCountRecvVCards(int type, long fileno) {
		int ncnt = 0;
		Cursor mCursor = mDb
				.rawQuery("SELECT count(*) FROM " + "RecvVCards"
						+ " WHERE type=" + type + " AND fileno=" + fileno,
						null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			ncnt = mCursor.getInt(0);
			mCursor.close();
		}

		return ncnt;
	}

	public Cursor getRecvVCards(int type, long fileno) {

		Cursor mCursor = null;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("RecvVCards");

		String[] asColumnsToReturn = new String[] { "_id", "name",
				"phone", "ordertag", "vcard" };

		if (mDb != null) {
			mCursor = queryBuilder.query(mDb, asColumnsToReturn, "type=" + type
					+ " AND fileno=" + fileno, null, null, null, "name ASC");

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		}
		return mCursor;
	}

	/**
	 * Any SendVCards row for this type and fileno means the file's cards have already been parsed.
	 */
	public boolean isParsedSendVCards(int type, long fileno) {
		boolean bParsed = false;
		Cursor mCursor = null;

		mCursor = mDb.rawQuery("SELECT count(_id) FROM " + "SendVCards"
				+ " WHERE type=" + type + " AND fileno=" + fileno, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			if (mCursor.getInt(0) > 0)
				bParsed = true;
			mCursor.close();
		}

		return bParsed;
	}

	public long addSendVCard(int type, long fileno, String vcard) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("type", type);
		initialValues.put("fileno", fileno);
		String name = ProtocolTools.getName_ContactToken(vcard);
		initialValues.put("name", name);
		String phone = ProtocolTools.getFirstPhone_ContactToken(vcard);
		initialValues.put("phone", phone);
		initialValues.put("ordertag", ToolTip.getOrderTag(name));
		initialValues.put("vcard", vcard);

		return mDb.insert("SendVCards", null, initialValues);

	}

	public Cursor getSendVCards(int type, long fileno) {
		Cursor mCursor = null;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("SendVCards");

		String[] asColumnsToReturn = new String[] { "_id", "name",
				"phone", "ordertag", "vcard" };

		if (mDb != null) {
			mCursor = queryBuilder.query(mDb, asColumnsToReturn, "type=" + type
					+ " AND fileno=" + fileno, null, null, null, "name ASC");

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		}
		return mCursor;
	}

	public Cursor fetchFontFaces() {
		Cursor mCursor = null;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("FontFaces");

		String[] asColumnsToReturn = new String[] { "_id",
				"facename", "resource" };

		if (mDb != null) {
			mCursor = queryBuilder.query(mDb, asColumnsToReturn, null, null,
					null, null, "_id" + " ASC", "3");

			if (mCursor != null) {
				mCursor.moveToFirst();
			}
		}
		return mCursor;
	}

	public long addJob(int command, int kind, int priority, String jobdata) {
		// regat is stored in seconds, while SFile.regTime is stored in milliseconds.
		long ctime = System.currentTimeMillis() / 1000;

		ContentValues initialValues = new ContentValues();
		initialValues.put("command", command);
		initialValues.put("kind", kind);
		initialValues.put("priority", priority);
		initialValues.put("jobdata", jobdata);
		initialValues.put("regat", ctime);
		return addJob(initialValues);
	}

	/**
	 * The row is inserted before the service is woken, so the worker can see it. The service is
	 * woken even when insert returns -1.
	 */
	public long addJob(ContentValues initialValues) {
		long jobid = mDb.insert("Job", null, initialValues);
		if (MoimService.getInstance() != null) {
			MoimService.getInstance().wakeUpJob();
		}
		return jobid;
	}

	public void setDoneJob(long jobID) {
		mDb.delete("Job", "_id=" + jobID, null);
	}

	/**
	 * The result code and message are not stored; a finished job's row is simply deleted.
	 */
	public void setDoneJob(long jobID, int resCode, String resMsg) {
		setDoneJob(jobID);
	}

	/**
	 * Status 2 keeps the row eligible for getJob, so a failed job is retried until its try count
	 * reaches the limit.
	 */
	public void setFailJob(long jobID, String resCode, String resMsg) {
		ContentValues cv = new ContentValues();
		cv.put("status", 2);
		cv.put("rescode", resCode);
		cv.put("resmsg", resMsg);

		mDb.update("Job", cv, "_id=" + jobID, null);
	}

	/**
	 * Sets status 1 so getJob skips the job while it runs, and counts the attempt. Only status 0
	 * or 2 with ntry below 3 is picked up, so ntry going 0, 1, 2 allows three attempts and a job
	 * at ntry 3 is never fetched again.
	 */
	public void updateJobTryCount(long jobId) {
		StringBuilder sbQuery = new StringBuilder();

		sbQuery.append("Update ").append("Job").append(" set ")
				.append("status").append("=1,")
				.append("ntry").append("=")
				.append("ntry").append("+1")
				.append(" WHERE ").append("_id").append("=")
				.append(jobId);

		mDb.execSQL(sbQuery.toString());
	}

	public Cursor getJob(int type, int limit) {
		long now = System.currentTimeMillis() / 1000;
		String slimit = null;

		if (limit > 0) {
			slimit = Integer.toString(limit);
		}
		// Fewest tries first, then the lower priority value, then the oldest row. A limit of zero
		// or less passes null, which means no limit.
		Cursor mCursor = mDb.query(true, "Job", null,
				"(status=0 or status=2)  and ntry<3 ", null, null, null,
				"ntry asc,priority asc,_id asc", slimit);

		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Only status 0 counts, so failed jobs waiting for a retry are not included.
	 */
	public int countNewJob() {
		long now = System.currentTimeMillis() / 1000;
		int newJobCnt = 0;

		Cursor mCursor = mDb.query(true, "Job", null,
				" status=0 ", null, null, null, null, null);

		if (mCursor != null) {
			newJobCnt = mCursor.getCount();

			mCursor.close();
		}
		return newJobCnt;
	}

	public boolean hasPRSJob(String hexaudpk) {
		boolean hasJob = false;
		// Same pending rule as getJob, plus a substring match of hexaudpk anywhere in jobdata.
		String where = "kind=8 AND command=402 AND jobdata LIKE ?"
				+ " AND (status=0 or status=2)  and ntry<3 ";

		Cursor c = mDb.query(true, "Job", null, where,
				new String[] { "%" + hexaudpk + "%" }, null,
				null, "_id" + " desc", null);
		if (c != null && c.getCount() > 0)
			hasJob = true;

		c.close();
		return hasJob;
	}
	
	/**
	 * Updates the row if the id exists, otherwise inserts it. An update reports true when a row
	 * changed. An insert reports true only when the returned row id equals id.
	 */
	public boolean addBanner(long id, String ver, String dv, String flg, int rt, String title, long stdt, long enddt, String link, String body, long photoId_w, long photoId_h) {
		boolean result = false;
		ContentValues initialValues;
		Cursor mCursor = mDb.query(true, "Banner", 
				new String[]{"_id"},
				"_id=" + id, null, null, null, "_id" + " asc", null);
		if(mCursor!=null && mCursor.getCount()>0) {
			mCursor.close();
			initialValues = new ContentValues();
			initialValues.put("itemVer", ver);
			initialValues.put("itemDv", dv);
			initialValues.put("itemFlg", flg);
			initialValues.put("itemRt", rt);
			initialValues.put("itemTitle", title);
			initialValues.put("itemStDt", stdt);
			initialValues.put("itemEndDt", enddt);
			initialValues.put("itemLink", link);
			initialValues.put("itemChBody", body);
			initialValues.put("photoID", photoId_w);
			initialValues.put("photoIDH", photoId_h);
			result = (mDb.update("Banner", initialValues, "_id=" + id, null) > 0);
		} else {
			mCursor.close();
			initialValues = new ContentValues();
			initialValues.put("_id", id);
			initialValues.put("itemVer", ver);
			initialValues.put("itemDv", dv);
			initialValues.put("itemFlg", flg);
			initialValues.put("itemRt", rt);
			initialValues.put("itemTitle", title);
			initialValues.put("itemStDt", stdt);
			initialValues.put("itemEndDt", enddt);
			initialValues.put("itemLink", link);
			initialValues.put("itemChBody", body);
			initialValues.put("photoID", photoId_w);
			initialValues.put("photoIDH", photoId_h);
			result = (mDb.insert("Banner", null, initialValues) == id);
		}
		return result;
	}
	
	public boolean deleteBanner(String ids) {
		// ids is a comma-separated list placed directly in IN, so "3,7" becomes "_id IN (3,7)".
		return mDb.delete("Banner", "_id" + " IN ("+ids+")", null) > 0;
	}
	
	public String getBannerListIds() {
		StringBuilder sbR = new StringBuilder();
		Cursor mCursor = mDb.query(true, "Banner", 
				new String[]{"_id", "itemVer"}, 
				null, null, null, null, "_id" + " asc", null);
		if(mCursor!=null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()) {
				// Each row is written as "id;ver%", so rows 3/"1.0" and 7/"2" give "3;1.0%7;2%".
				// The result is an empty string when there are no rows.
				sbR.append(mCursor.getLong(0)).append(";").append(mCursor.getString(1)).append("%");
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		return sbR.toString();
	}
	
	public Cursor getTodayBannerInfo() {
		StringBuilder sbW = new StringBuilder();
		long now = DateTimeUtil.getUnixTimeToday();
		// A banner is shown when its start is at or before today and its end is at or after today.
		// Flagged and higher-rated banners come first.
		sbW.append("itemStDt").append("<=").append(now)
		   .append(" and ").append("itemEndDt").append(">=").append(now);
		Cursor mCursor = mDb.query(true, "Banner", 
				null,
				sbW.toString(), null, null, null, "itemFlg desc,itemRt desc,_id asc", null);
		if(mCursor!=null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor getBanner(long id) {
		Cursor mCursor = mDb.query(true, "Banner", 
				null,
				"_id=" + id, null, null, null, null, null);
		if(mCursor!=null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public String getLinkAppItemIds() {
		StringBuilder sbR = new StringBuilder();
		Cursor mCursor = mDb.query(true, "LinkApp", 
				new String[]{"_id", "ver"}, 
				null, null, null, null, "_id" + " asc", null);
		if(mCursor!=null && mCursor.getCount()>0) {
			mCursor.moveToFirst();
			while(!mCursor.isAfterLast()) {
				// Uses the same "id;ver%" format as getBannerListIds.
				sbR.append(mCursor.getLong(0)).append(";").append(mCursor.getString(1)).append("%");
				mCursor.moveToNext();
			}
		}
		mCursor.close();
		return sbR.toString();
	}
	
	public boolean addLinkAppItem(long id, String ver, String ext, String name, String pack) {
		boolean result = false;
		ContentValues initialValues;
		Cursor mCursor = mDb.query(true, "LinkApp", 
				new String[]{"_id"},
				"_id=?", new String[]{Long.toString(id)}, null, null, null, null);
		if(mCursor!=null && mCursor.getCount()>0) {
			mCursor.close();
			initialValues = new ContentValues();
			initialValues.put("ver", ver);
			// The extension is lowercased only when an existing row is updated.
			initialValues.put("ext", ext.toLowerCase());
			initialValues.put("name", name);
			initialValues.put("pack", pack);
			result = (mDb.update("LinkApp", initialValues, "_id=" + id, null) > 0);
		} else {
			mCursor.close();
			initialValues = new ContentValues();
			initialValues.put("_id", id);
			initialValues.put("ver", ver);
			initialValues.put("ext", ext);
			initialValues.put("name", name);
			initialValues.put("pack", pack);
			result = (mDb.insert("LinkApp", null, initialValues) == id);
		}
		return result;
	}
	
	public Cursor getRawQuery(String query) {
		Cursor c = mDb.rawQuery(query, null);
		if(c!=null && c.getCount()>0)
			c.moveToFirst();
		return c;
	}

	public long getSFileId(String path) {
		StringBuilder sbQuery = new StringBuilder();

		sbQuery.append("SELECT _id FROM ").append("SFile")
		.append("  WHERE ").append("path").append("=?");

		// 0 means the path is not registered, and addSGroupFile depends on this.
		long _id = 0;
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[]{path});
		if(c!=null && c.getCount()>0) {
			c.moveToFirst();

			_id = c.getLong(0);
		}
		c.close();
		return _id;
	}

	public String getSFilePathBySID(long sfid) {
		StringBuilder sbQuery = new StringBuilder();

		sbQuery.append("SELECT path FROM ").append("SFile").append(" s,")
		.append("SHistory").append(" h")
		.append(" WHERE h.").append("fileId").append("="+sfid)
		.append(" AND h.").append("fileUId").append("=s.").append("_id");
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);

		String path = null;
		if(c!=null && c.getCount()>0) {
			c.moveToFirst();
			path = c.getString(0);
		}
		c.close();
		return path;
	}

	public String[] getSFilePathNTimeBySID(long udpk, long sfid, int validity) {
		StringBuilder sbQuery = new StringBuilder();
		String path = null, regtime = null, qvalidity = null;
		// Returns {path, regtime in seconds, validity}.
		sbQuery.append("SELECT path,h.REGTIME").append(" FROM ").append("SFile").append(" s,")
		.append("SHistory").append(" h")
		.append(" WHERE h.").append("fileId").append("="+sfid)
		.append(" AND h.").append("targetUdpk").append("="+udpk)
		.append(" AND h.").append("fileUId").append("=s.").append("_id");
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);

		if(c!=null && c.getCount()>0) {
			c.moveToFirst();
			path = c.getString(0);
			// REGTIME is kept in milliseconds and returned in seconds, so 1234567 becomes "1234".
			regtime = Long.toString(c.getLong(1)/1000);
			qvalidity = "1";
		}
		c.close();

		// Fall back to the shared-file directory when the file isn't registered
		if(path==null) {
			sbQuery = new StringBuilder();
			sbQuery.append("SELECT fileName,REGTIME").append(" FROM ").append("SHistory")
			.append(" WHERE ").append("fileId").append("="+sfid);
			c = mDb.rawQuery(sbQuery.toString(), null);
			if(c!=null && c.getCount()>0) {
				c.moveToFirst();
				String filename = c.getString(0);
				path = NMConfiguration.getInstance(mCtx).getNearFileSFDirPath()+File.separator+filename;
				regtime = Long.toString(c.getLong(1)/1000);
				qvalidity = "0";
			}
			c.close();
		}
		return new String[]{path,regtime,qvalidity};
	}

	public String getSFilePathByUID(long ufid) {
		Cursor c = getSFile(ufid);
		String path = null;
		if(c!=null && c.getCount()>0) {
			// Relies on getSFile having already moved the cursor to the first row.
			path = c.getString(c.getColumnIndex("path"));
		}
		c.close();
		return path;
	}

	public Cursor getSFile(long fid) {
		StringBuilder sbQuery = new StringBuilder();

		sbQuery.append("SELECT * FROM ").append("SFile")
		.append("  WHERE ").append("_id")
		.append("="+fid);

		Cursor c = mDb.rawQuery(sbQuery.toString(), null);

		if(c!=null && c.getCount()>0) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getSGroupFiles(long gid) {
		return getSGroupFiles(gid, null);
	}

	public Cursor getSGroupFiles(long gid, String filter) {
		StringBuilder sbQuery = new StringBuilder();

		String qryFilter = "";
		// A null filter or "-1" means all types. Any other value is compared with f.type as
		// written.
		if(filter!=null && !filter.equals("-1")) {
			qryFilter = " AND f."+"type"+"="+filter;
		}

		sbQuery.append("SELECT ")
		.append("f.").append("_id")
		.append(",f.").append("name")
		.append(",f.").append("type")
		.append(",f.").append("path")
		.append(",f.").append("regTime")
		.append(" FROM ").append("SFile").append(" f,")
		.append("SGFMap").append(" m ")
		.append("WHERE m.").append("gid").append("="+gid)
		.append(" AND m.").append("fid").append("=f.").append("_id")
		.append(qryFilter)
		.append(" ORDER BY ").append("_id").append(" ASC");

		Cursor c = mDb.rawQuery(sbQuery.toString(), null);

		if(c!=null && c.getCount()>0) {
			c.moveToFirst();
		}
		return c;
	}

	public long addSGroupFile(long gid, String fname, String path, int ftype) {
		// Files are keyed by path, so the same file shared into several groups reuses one SFile
		// row and only adds a mapping.
		long fid = getSFileId(path);

		if(fid==0) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("type", ftype);
			initialValues.put("name", fname);
			initialValues.put("path", path);
			// regTime is in milliseconds, which is why getSFilePathNTimeBySID divides it by 1000.
			initialValues.put("regTime", System.currentTimeMillis());

			fid = mDb.insert("SFile", null, initialValues);
		}

		// When the SFile insert fails, fid is -1 and no mapping is added. The caller sees -1.
		if(fid>0) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("gid", gid);
			initialValues.put("fid", fid);

			mDb.insert("SGFMap", null, initialValues);
		}

		return fid;
	}

	/**
	 * Moves the listed file mappings from prevgid to gid. Returns true if at least one mapping
	 * moved.
	 */
	public boolean setGroupIdSGroupFiles(long prevgid, long gid, String fids) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("gid", gid);
		String[] fidArgs = splitIds(fids);
		int iUpdateCnt = mDb.update("SGFMap", initialValues, "gid="+prevgid+" AND " +
				 "fid IN (" + placeholders(fidArgs.length)+")", fidArgs);
		return iUpdateCnt>0;
	}

	/**
	 * Blank or null input gives an empty array. Entries are trimmed, and trailing empty entries
	 * from "3,7," are dropped by split, but "3,,7" keeps an empty entry.
	 */
	private static String[] splitIds(String ids) {
		if (ids == null || ids.trim().length() == 0) return new String[0];
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++) parts[i] = parts[i].trim();
		return parts;
	}

	/**
	 * One "?" per id, joined by commas. For example, 3 gives "?,?,?".
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}
	
	/**
	 * Removes the file from every group and its history too. Returns true only if the SFile row
	 * existed.
	 */
	public boolean delSGroupFile(long fuid){

		mDb.delete("SGFMap", "fid="+fuid, null);
		mDb.delete("SHistory", "fileUId="+fuid, null);
		return mDb.delete("SFile", "_id="+fuid, null) > 0;
	}

	//사용자가 선택한 파일들을 삭제할 때 고유번호들을 ,로구분한다.
	public boolean delSGroupFiles(long gid, String fids){
		String[] fidArgs = splitIds(fids);
		String fidMarks = placeholders(fidArgs.length);
		//SGFMap에서 fids목록에 해당한 데이터들을 모두 삭제한다.
		mDb.delete("SGFMap", "gid="+gid +" AND "+
		"fid IN (" + fidMarks+")", fidArgs);

		//SHistory에서 fids목록에 해당한 데이터들을 모두 삭제한다.
		mDb.delete("SHistory", "sgseq=(select sgpk" +
		" from SGroup where _id="+gid +") and fileUId" +
		" in (" + fidMarks+") ", fidArgs);

		//아무데도 없는 파일들을 Sharedfile에서 삭제한다.
		String delqry = "_id IN (" + fidMarks+")"+
		" AND NOT EXISTS (SELECT 1 FROM SGFMap WHERE fid=SFile._id AND fid IN ("+fidMarks+"))";
		// fidMarks appears twice in delqry, so the ids are bound twice. For fids "3, 7" the args
		// are {"3","7","3","7"}.
		String[] delArgs = new String[fidArgs.length * 2];
		System.arraycopy(fidArgs, 0, delArgs, 0, fidArgs.length);
		System.arraycopy(fidArgs, 0, delArgs, fidArgs.length, fidArgs.length);
		return mDb.delete("SFile", delqry, delArgs) > 0;
	}
	
	/**
	 * qrytype 1 matches linkID, any other value matches sgpk. Only the first row counts, and 0
	 * means no group was found.
	 */
	public long getSGroupID(long sgpk, int qrytype){
		String where = null;
		if(qrytype==1) where = "linkID="+sgpk;
		else where = "sgpk="+sgpk;
		
		Cursor mCursor = mDb.query(true, "SGroup", new String[] {"_id"}, where, null,
				null, null, null, null);
		
		long gid =0;
		if (mCursor!=null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			gid = mCursor.getLong(0);
		}
		mCursor.close();
		
		return gid;
	}
	
	/**
	 * When both arguments are 0 or less the filter is empty and every group id is returned. The
	 * result is null when there are no rows, otherwise ids joined like "4,9", the format
	 * deleteSGroups accepts.
	 */
	public String getSGroupIDByBNO(long linkBno, long linkReBno){
		String where = "";
		if(linkBno>0)where = "linkBno="+linkBno;
		if(linkReBno>0) {
			if(linkBno>0) where += " AND ";
			where += "linkReBno="+linkReBno;
		}
		
		Cursor mCursor = mDb.query(true, "SGroup", new String[] {"_id"}, where, null,
				null, null, null, null);
		
		String gids=null;
		if (mCursor!=null && mCursor.getCount() > 0) {
			int i=0;
			mCursor.moveToFirst();
			StringBuilder sb = new StringBuilder();
			while (mCursor.isAfterLast() == false) {
				if(i++>0)sb.append(",");
				sb.append(String.valueOf(mCursor.getLong(0)));
				mCursor.moveToNext();
			}
			gids = sb.toString();
		}
		mCursor.close();
		
		return gids;
	}
	
	/**
	 * Returns {_id, sgpk} of the first match, or {0,0} when there is none. Non-positive arguments
	 * are ignored as in getSGroupIDByBNO.
	 */
	public long[] getSGroupIDSEQByBNO(long linkBno, long linkReBno){
		String where = "";
		if(linkBno>0)where = "linkBno="+linkBno;
		if(linkReBno>0) {
			if(linkBno>0) where += " AND ";
			where += "linkReBno="+linkReBno;
		}
		
		Cursor mCursor = mDb.query(true, "SGroup", new String[] {"_id", "sgpk"}, where, null,
				null, null, null, null);
		
		long[] rev={	0,	0};
		if (mCursor!=null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			rev[0]=mCursor.getLong(0);
			rev[1]=mCursor.getLong(1);
		}
		mCursor.close();
		return rev;
	}
	/**
	 * 공유 그룹을 추가한다. 
	 */
	public long addSGroup(int type,long sgpk, String sgname, int autoName,int linkType 
			,long linkId, long linkBno, long linkRebno) {
		
		// The refresh flag is set before the insert, so it is set even when the insert returns -1.
		NMConfiguration.getInstance(mCtx).setRefreshNeed("2:3");
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("type", type);
		initialValues.put("sgpk", sgpk);
		initialValues.put("name", sgname);
		initialValues.put("autoname", autoName);
		initialValues.put("linkType", linkType);
		initialValues.put("linkID", linkId);
		initialValues.put("linkBno", linkBno);
		initialValues.put("linkReBno", linkRebno);		

		// regTime is in milliseconds since the epoch.
		initialValues.put("regTime", System.currentTimeMillis());
		return mDb.insert("SGroup", null, initialValues);
	}
	
	/**
	 * A negative type keeps the stored type, and a null name keeps both name and autoname. regTime
	 * is always put, so the update never has empty values. Returns the number of rows changed.
	 */
	public long editSGroup(long gid, int type, String sgname,int autoName) {
		
		NMConfiguration.getInstance(mCtx).setRefreshNeed("2:3");
		
		ContentValues initialValues = new ContentValues();
		if(type>=0)initialValues.put("type", type);
		if(sgname!=null){
			initialValues.put("name", sgname);
			initialValues.put("autoname", autoName);
		}
		initialValues.put("regTime", System.currentTimeMillis());
		return mDb.update("SGroup", initialValues, "_id="+gid, null);
	}
	
	public boolean deleteSGroup(long gid){

		NMConfiguration.getInstance(mCtx).setRefreshNeed("2:3");
		
		//sharedgroup과 sharedgroupmap, sharedfile의 mapping을 없앤다.
		mDb.delete("SGFMap", "gid="+gid, null);
		//아무데도 없는 파일들을 Sharedfile에서 삭제한다.
		String delqry = "_id NOT IN (SELECT fid FROM SGFMap)";
		mDb.delete("SFile", delqry, null);
		
		mDb.delete("SGUMap", "gid="+gid, null);
		
		//History삭제
		mDb.delete("SHistory", "sgseq=(select sgpk" +
		" from SGroup where _id="+gid +")", null);
		//删除sharedGroup

		return mDb.delete("SGroup", "_id="+gid, null) > 0;
	}

	/**
	 * Same order as deleteSGroup, for a comma-separated list such as "4, 9". A blank or null list
	 * gives no ids, so only the orphan SFile cleanup can remove rows.
	 */
	public boolean deleteSGroups(String gids){

		NMConfiguration.getInstance(mCtx).setRefreshNeed("2:3");
		
		String[] gidArgs = splitIds(gids);
		String gidMarks = placeholders(gidArgs.length);
		//sharedgroup과 sharedgroupmap, sharedfile의 mapping을 없앤다.
		mDb.delete("SGFMap", "gid IN ("+gidMarks+")", gidArgs);
		//아무데도 없는 파일들을 Sharedfile에서 삭제한다.
		String delqry = "_id NOT IN (SELECT fid FROM SGFMap)";
		mDb.delete("SFile", delqry, null);

		mDb.delete("SGUMap", "gid IN ("+gidMarks+")", gidArgs);

		//History삭제
		String qw = "sgseq IN ("+"select sgpk" +
		" from SGroup where _id IN ("+gidMarks+"))";
		mDb.delete("SHistory", qw, gidArgs);
		//删除sharedGroup
		return mDb.delete("SGroup", "_id IN ("+gidMarks+")", gidArgs) > 0;
	}

	public boolean delSGroupMembers(long gid ){
		return mDb.delete("SGUMap", "gid="+gid, null) > 0;
	}
	/**
	 * Deletes this group's history rows whose targetUopk is no longer a recipient. Recipients are
	 * the direct members (type 1, uid not -1), every Members row with fstatus 9 when the group has
	 * the uid -1 entry, and members of type-0 linked moims whose MoimMembers status is 1 or 2.
	 */
	public boolean delSHistoryBySGroupMembersUpdate(long gid ){
		StringBuilder sbGF = new StringBuilder();
		sbGF.append("sgseq").append("= (select ").append("sgpk").append(" from ").append("SGroup").append(" where ").append("_id").append("=").append(gid).append(" ) ")
		.append(" and ").append("targetUopk").append(" not in (")
		.append(" select ").append("uid").append(" uopk from ").append("SGUMap").append(" where ").append("gid").append("=").append(gid).append(" and ").append("type").append("=").append("1").append(" and ").append("uid").append("!=").append("-1")
		.append(" union ")
		.append(" select ").append("B.").append("uopk").append(" from ").append("SGUMap").append(" A,").append("Members").append(" B ")
		.append(" where A.").append("gid").append("=").append(gid).append(" and A.").append("type").append("=").append("1").append(" and A.").append("uid").append("=").append("-1")
			.append(" and B.").append("fstatus").append("=").append("9")
		.append(" union ")
		.append(" select ").append("C.").append("uopk").append(" from ").append("MoimMembers").append(" A,").append("SGUMap").append(" B,").append("Members").append(" C,").append("Moim").append(" D ")
		.append(" where B.").append("gid").append("=").append(gid).append(" and B.").append("type").append("=").append("0").append(" and B.").append("uid").append("=D.").append("gpk").append(" and D.").append("_id").append("=A.").append("moimID")
			.append(" and A.").append("status").append(" in (").append(2).append(",").append(1).append(")")
			.append(" and A.").append("memberID").append("=C.").append("_id")
		.append(" ) ");


		return mDb.delete("SHistory", sbGF.toString(), null) > 0;
	}
	public boolean isExistSGroup(String gname){
		Cursor mCursor = mDb.query(true, "SGroup", null, 
				"name=?", new String[] {gname},
				null, null, null, null);

		boolean bExist = false;
		if (mCursor!=null && mCursor.getCount() > 0) bExist = true; 
		mCursor.close();
		return bExist;
	}
	/**
	 * The cursor comes back on its first row, and the caller must close it.
	 */
	public Cursor getSGroups() {
		Cursor mCursor = mDb.query(true, "SGroup", null, 
				null, null, null, null, null, null);

		if (mCursor!=null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor getSGroup(long gid) {
		Cursor mCursor = mDb.query(true, "SGroup", null, 
				"_id=?", new String[] {Long.toString(gid)},
				null, null, null, null);

		if (mCursor!=null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * True when any group has the type 1, uid -1 entry that stands for all members.
	 */
	public boolean isExistsSharedAllGroup(){
		boolean result = false;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT COUNT(*) FROM ").append("SGUMap").append(" WHERE ").append("type").append("=1 AND ")
		 .append("uid").append("=-1");
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		int cntSG=0;
		if (c!=null) {
			c.moveToFirst();
			cntSG = c.getInt(0);
			c.close();
		}
		if (cntSG>0) result = true;
		return result;
	}
	public void addSGroupMember(long gid, long uopk, boolean isMoim){
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("gid", gid);
		initialValues.put("uid", uopk);
		initialValues.put("type", (isMoim?1:0));
		mDb.insert("SGUMap", null, initialValues);
		
	}
	
	public Cursor getSGroupMoims(long gid) {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("_id")
		.append(",").append("title").append(",").append("gpk").append(" FROM ")
		.append("Moim").append(" c,").append("SGUMap").append(" m WHERE m.")
		.append("gid").append("="+gid).append(" AND m.").append("type").append("=0")
		.append(" AND m.")
		.append("uid").append("=c.").append("gpk")
		.append(" ORDER BY ").append("title").append(" ASC");
	Cursor c = mDb.rawQuery(sbQuery.toString(), null);
	if (c!=null && c.getCount()>0) {
		c.moveToFirst();
	}
	return c;
	}
	

	public Cursor fetchMoim4Share(String gpk) {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("_id")
		.append(",").append("title").append(",").append("gpk")
		.append(",").append("memALLCount")
		.append(" FROM ").append("Moim").append(" WHERE ").append("gpk").append("=?").append(" AND ").append("status")
		 .append("!="+MoimColumns.STATUS_OEMGROUP);
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[] {gpk});
		if (c!=null && c.getCount()>0) {
			c.moveToFirst();
		}
		return c;
	}
	
	/**
	 * Returns {member rows of the moim, status-1 rows matched by phone}, and {0,0} when nothing
	 * matches.
	 */
	public int[] getOEMAddrInfo(long mid){
		StringBuilder sbQuery = new StringBuilder();
		int membC = 0;
		int acpmC = 0;
		sbQuery.append("SELECT count(").append("_id").append(") ")
		.append(" FROM ").append("Members").append(" m,").append("MoimMembers").append(" mm ").append(" WHERE mm.")
		.append("moimID").append("="+mid).append(" AND mm.").append("memberID")
		.append("=m.").append("_id");
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c!=null && c.getCount()>0) {
			c.moveToFirst();
			membC = c.getInt(0);
		}
		c.close();
		
		//가입되였고 탈퇴 하지 않은 사람들만 계산한다.
		StringBuilder sbQuery1 = new StringBuilder();
		// Counts status-1 Members rows that share a phone with a member of this moim. The join
		// counts a phone once per matching moim member, so two moim members with the same phone
		// and one status-1 row give 2.
		sbQuery1.append("SELECT count(mk.").append("_id").append(") ")
		.append(" FROM ").append("Members").append(" mk,(").append("SELECT ").append("phone").append(" FROM ").append("Members")
		.append(" m,").append("MoimMembers").append(" mm ").append(" WHERE mm.")
		.append("moimID").append("="+mid).append(" AND mm.").append("memberID")
		.append("=m.").append("_id")
		.append(") mp WHERE mk.phone=mp.phone AND mk.status=1");
		c = mDb.rawQuery(sbQuery1.toString(), null);
		if (c!=null && c.getCount()>0) {
			c.moveToFirst();
			acpmC = c.getInt(0);
		}
		c.close();
		return new int[]{membC,acpmC};
	}
	
	/**
	 * The union adds one row with _id -1, name 'ALL', uopk -1 and phone '' when the group has a
	 * type 1, uid -1 entry. ORDER BY sorts the whole union by name. The cursor is left on the
	 * first row when it has any, and the caller closes it.
	 */
	public Cursor getSGroupMembers(long gid) {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("_id")
		.append(",").append("name").append(",").append("uopk")
		.append(",").append("phone")
		.append(" FROM ").append("Members").append(" c,").append("SGUMap").append(" m WHERE m.")
		.append("gid").append("="+gid).append(" AND m.").append("type").append("=1")
		.append(" AND m.").append("uid").append("=c.").append("uopk")
		
		.append(" union ")
		.append(" SELECT -1 ").append("_id")
		.append(", 'ALL' ").append("name").append(", -1 ").append("uopk")
		.append(",''")
		.append(" FROM ").append("SGUMap").append(" m WHERE m.")
		.append("gid").append("="+gid).append(" AND m.").append("type").append("=1")
		.append(" AND m.").append("uid").append("=-1")


		.append(" ORDER BY ").append("name").append(" ASC");
	Cursor c = mDb.rawQuery(sbQuery.toString(), null);
	if (c!=null && c.getCount()>0) {
		c.moveToFirst();
	}
	return c;
	}

	public Cursor fetchMember4Share(String uopk) {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("_id")
		.append(",").append("name").append(",").append("uopk")
		.append(",").append("phone")
		.append(",").append("status")
		.append(" FROM ").append("Members").append(" WHERE ").append("uopk").append("=?");
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[] {uopk});
		if (c!=null && c.getCount()>0) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor fetchMember4ShareByPhone(String phone) {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("_id")
		.append(",").append("name").append(",").append("uopk")
		.append(",").append("phone")
		.append(" FROM ").append("Members")
		.append(" WHERE ").append("phone").append(" = ?")  //폰번호로 회원을 찾는다.
		.append(" ORDER BY ").append("recordID").append(" DESC ");
		// Sorted by recordID DESC, so the first row is the most recent record for the phone.
		Cursor c = mDb.rawQuery(sbQuery.toString(), new String[] {String.valueOf(phone)});
		if (c!=null && c.getCount()>0) {
			c.moveToFirst();
		}
		return c;
	}

	
	public Cursor getRequestedSharedFile(long uopk, long fileId, int updown){
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT * FROM ").append("SHistory").append("  WHERE ").append("targetUopk")
		.append("="+uopk).append(" AND ").append("fileId").append("="+fileId).append(" AND ")
		.append("updown").append("="+updown);
	Cursor c = mDb.rawQuery(sbQuery.toString(), null);
	if (c!=null && c.getCount()>0) {
		c.moveToFirst();
	}
	return c;
	}
	//==================================
	//   [S]ShareFile History managing
	//==================================
	public long insertSHistory(ContentValues initialValues) {
		return mDb.insert("SHistory", null, initialValues);
	}
	public Cursor getSHistory(long uopk, long fileid) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("SHistory");
		String[] asColumnsToReturn = new String[] { "status", "fileName", 
				"savedPath" };

		Cursor mCursor = null;
		if(mDb!=null){
			mCursor = queryBuilder.query(mDb, asColumnsToReturn, "targetUopk="+uopk+" AND "+
					"fileId="+fileid, null, null, 
					null, "status ASC");
			if (mCursor!=null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
			}
		}
		return mCursor;
	}
	
	public Cursor getSHistoryByDownurl(long uopk, String downUrl) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("SHistory");
		String[] asColumnsToReturn = new String[] { "status", "fileName", 
				"savedPath" };

		Cursor mCursor = null;
		if(mDb!=null){
			mCursor = queryBuilder.query(mDb, asColumnsToReturn, "targetUopk="+uopk+" AND "+
					"downUrl= ? ", new String[]{downUrl}, null, null, "status ASC");
			if (mCursor!=null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
			}
		}
		return mCursor;
	}
	
	/**
	 * This overload filters on targetUdpk, not targetUopk. A fileid of 0 or less matches every
	 * file of that udpk.
	 */
	public Cursor getSHistory(long udpk, long fileid, String qryStatus) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("SHistory");
		String[] asColumnsToReturn = new String[] { "status", "fileName"};

		Cursor mCursor = null;
		if(mDb!=null){
			String qw = "targetUdpk="+udpk;
			if(fileid>0)qw+=" AND fileId="+fileid;
			// qryStatus is an extra condition appended as-is
			if(qryStatus!=null)qw+=qryStatus;
			mCursor = queryBuilder.query(mDb, asColumnsToReturn, qw, null, null, 
					null, "status ASC");
			if (mCursor!=null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
			}
		}
		return mCursor;
	}
	
	/**
	 * Rows are sorted by status ASC, so the lowest status for the file wins. Returns -9 when there
	 * is no row or the status is null.
	 */
	public int checkSHistoryStatus(long fileid) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("SHistory");
		String[] asColumnsToReturn = new String[] { "status"};

		int status = -9;	
		if(mDb!=null){
			Cursor mCursor = queryBuilder.query(mDb, asColumnsToReturn, "fileId="+fileid, null, null, 
					null, "status ASC");
			if (mCursor!=null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				if(!mCursor.isNull(0))status = mCursor.getInt(0);	
			}
			mCursor.close();
		}
		
		return status;
	}

	
	/**
	 * Uses the first matching row. offset is multiplied by 100 before the integer division, so 250
	 * of 1000 gives 25. A fileSize of 0 or less gives 0.
	 */
	public int getSHTransferPercent(long udpk, long fileid) {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("fileSize").append(",").append("offset").append(" FROM ")
		  .append("SHistory").append("  WHERE ").append("targetUdpk").append("="
			+udpk).append(" AND ").append("fileId").append("="+fileid);
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		int percents =0;
		if (c!=null && c.getCount()>0) {
			c.moveToFirst();
			long sumfsize = c.getLong(0);
			long sumoffset = c.getLong(1) * 100;
			if(sumfsize>0)percents = (int)(sumoffset / sumfsize);
		}
		c.close();
		return percents;
	}
	
	/**
	 * Returns {status, percent}, computed as in getSHTransferPercent. Status is -9 when no row
	 * matches.
	 */
	public int[] getSHistoryStatusNPercent(long udpk, long fileid) {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("status")
		.append(",").append("fileSize").append(",").append("offset").append(" FROM ")
		  .append("SHistory").append("  WHERE ").append("targetUdpk").append("="+udpk).append(" AND ").append("fileId").append("="+fileid);
		int[] re = new int[] { -9,	0 };
		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c!=null && c.getCount()>0) {
			c.moveToFirst();
			re[0] = c.getInt(0);
			long sumfsize = c.getLong(1);
			long sumoffset = c.getLong(2) * 100;
			if(sumfsize>0) re[1] = (int)(sumoffset / sumfsize);
		}
		c.close();
		return re;
	}
	

	/**
	 * Takes the code from the row with the lowest status. Returns -1 when there is no row or the
	 * value is null.
	 */
	public int getShistoryAlternateProfileCode(long fileid) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("SHistory");
		String[] asColumnsToReturn = new String[] { "alternateProfileCode"};

		int alternateProfileCode = -1;
		if(mDb!=null){
			Cursor mCursor = queryBuilder.query(mDb, asColumnsToReturn, "fileId="+fileid, null, null, 
					null, "status ASC");
			if (mCursor!=null && mCursor.getCount() > 0) {
				mCursor.moveToFirst();
				if(!mCursor.isNull(0))alternateProfileCode = mCursor.getInt(0);	
			}
			mCursor.close();
		}
		
		return alternateProfileCode;
	}

	public int getCountSHJob(int qryType) {
		return getCountSHJob(qryType, -1);
	}

	/**
	 * [SHistory] Table 에 등록된 하나에 Job 목록에서 해당내용이 몇건인지를 조회한다.
	 * 
	 * @param whereType
	 *            조회 조건의 종류
	 * @param lparam
	 *            whereType 이 80 일때에는 그룹아이디, 그 외에는 targetUdpk
	 * @return count
	 */
	public int getCountSHJob(int whereType, long lparam) {

		String qryW = "";
		// The group filter applies only when lparam > 0. It counts rows whose fileUId is mapped to
		// group lparam in SGFMap.
		if (whereType == 80 && lparam > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("fileUId").append(" IN (")
					.append("SELECT ").append("fid")
					.append(" FROM ").append("SGFMap")
					.append(" WHERE ").append("gid")
					.append("=" + lparam).append(")");
			qryW = sb.toString();
		} else {
			// 94 counts rows with updown below 2 and status 0 to 5 for every device except lparam.
			if (whereType == 94)
				qryW = "targetUdpk!=" + lparam
						+ " AND updown<2 AND status<6 AND status>-1";
			else {
				// The targetUdpk prefix is added only when lparam > 0. Otherwise the status
				// filters count rows for all devices.
				if (lparam > 0)
					qryW = "targetUdpk=" + lparam + " AND ";
				if (whereType == 97)
					qryW += "updown=1 AND status<1";
				else if (whereType == 98)
					qryW += "updown=1 AND status=7";
				else if (whereType == 99)
					qryW += "updown<2 AND status<6 AND status>-1";
				else if (whereType == 200)
					qryW += "updown<2 AND status<6 AND updown=0";
				else if (whereType == 100)
					qryW += "updown<2 AND status<7 AND updown=1";
				else if (whereType == -2)
					qryW += "updown<2 AND status=-2";
				else if (whereType == 500)
					qryW += "updown>2 AND status>=20 AND status<208";
			}
		}
		// 하나에 Job 목록에서 해당내용이 몇건인지를 조회한다.
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT COUNT(").append("_id")
				.append(")  FROM ").append("SHistory")
				.append(" WHERE ").append(qryW);

		Cursor mc = mDb.rawQuery(sbQuery.toString(), null);
		int nJob = 0;
		// The count stays 0 when the query yields no row.
		if (mc != null && mc.getCount() > 0) {
			mc.moveToFirst();
			nJob = mc.getInt(0);
		}
		mc.close();
		return nJob;
	}

	public long getSFileOwnerByFilePath(String filepath) {
		// Single quotes are doubled so the path stays inside the SQL literal. For example, a'b.jpg
		// becomes savedPath='a''b.jpg'.
		String fpath = filepath.replaceAll("'", "''");
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append("targetUopk").append(" FROM ").append("SHistory")
				.append(" WHERE ").append("savedPath").append("='").append(fpath).append("'");
		Cursor c = queryAnyTable(sb.toString(), null);
		// Returns 0 when no row matches. When several rows match, only the first row's owner is
		// returned.
		long owner = 0;
		if (c.getCount() > 0) {
			c.moveToFirst();
			owner = c.getLong(0);
		}
		c.close();
		return owner;
	}

	public Cursor getFIFOSHistory(int qryType, long targetudpk,
			String targetWhere, boolean bRegTimeDesc) {
		String regTimeOrder = (bRegTimeDesc) ? " DESC" : " ASC";
		String qryW = "";
		// qryType 1 keeps updown=1 and qryType 2 keeps updown=0. qryType 10 or <= 0 skips the
		// status>-1 bound, so the filter is only "status< 6".
		if (qryType != 10 && qryType > 0) {
			if (qryType == 1)
				qryW = "updown=1 AND ";
			else if (qryType == 2)
				qryW = "updown=0 AND ";
			qryW += "status>-1 AND ";
		}
		qryW = qryW + "status< 6";

		// targetudpk takes precedence over targetWhere. targetWhere is placed verbatim inside IN
		// (...), so it must be a comma-separated list.
		if (targetudpk > 0) {
			qryW = "targetUdpk=" + targetudpk
					+ " AND " + qryW;
		} else if (targetWhere != null && targetWhere.length() > 0) {
			qryW = "targetUdpk IN (" + targetWhere
					+ ") AND " + qryW;
		}

		Cursor mCursor = mDb.query("SHistory",
				null,
				qryW, null, null, null,
				"regTime" + regTimeOrder, null);

		// The cursor is returned open and already on its first row. On an empty result moveToFirst
		// returns false. The caller must close it.
		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}

	/**
	 * 다운로드 작업이 타당한 작업결과를 선정한다.
	 * 
	 * @param targetUdpk
	 *            대상 디바이스
	 * @param exceptTargetList
	 *            제외할 _id 목록(콤마로 구분)
	 * @return Cursor
	 */
	public Cursor fetchSHistoryDOWN(long targetUdpk, String exceptTargetList) {

		StringBuilder sbQuery = new StringBuilder();
		// The WHERE clause keeps only status 0 to 6, so every row gets level 0 and the order is
		// effectively regTime DESC, then _id DESC. exceptTargetList goes verbatim inside NOT IN
		// (...), so it must be a comma-separated list of _id values.
		sbQuery.append("SELECT _id,targetUopk,targetUdpk,targetPhone,sgseq,fileId,fileUId,fileName,fileSize,offset,status,regTime, ")
				.append(" CASE WHEN status=-1 THEN 1 WHEN status<7 THEN 0 WHEN status=7 THEN 2 ELSE 3 END level ")
				.append(" ,")
				.append("alternateProfileCode")
				.append(" FROM ")
				.append("SHistory")
				.append(" WHERE ")
				.append("targetUdpk").append("=" + targetUdpk)
				.append(" AND ").append("updown").append("=")
				.append(1)
				.append(" AND ").append("status").append(">")
				.append(-1).append(" AND ")
				.append("status").append("<")
				.append(7).append(" AND ")
				.append("_id").append(" NOT IN (")
				.append(exceptTargetList).append(")")
				.append(" ORDER BY level ASC,")
				.append("regTime")
				.append(" DESC, _id DESC");
		Cursor mCursor = mDb.rawQuery(sbQuery.toString(), null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * [SHistory] 테이블에서 등록된 유저들의 디바이스 리스트를 반환한다.
	 * 
	 * @param udpk
	 *            이 값보다 큰 디바이스만 조회
	 * @param countPerPage
	 *            페이지당 표시할 데이터 줄수
	 * @param curPageNumber
	 *            조회를 시작할 행 위치(offset)
	 * @return Cursor
	 * 
	 */
	public Cursor fetchSHistoryUserDevices(long udpk, int countPerPage,
			int curPageNumber) {

		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT distinct targetUdpk ")
				.append(" FROM ")
				.append("SHistory").append(" WHERE ")
				.append("targetUdpk").append(">" + udpk)
				.append(" AND ").append("status")
				.append(">").append(-1)
				.append(" AND ").append("status")
				.append("<").append(6)
				.append(" ORDER BY ")
				.append("targetUdpk").append(" ASC");
		// curPageNumber is a row offset, not a page index. For example, countPerPage 20 and
		// curPageNumber 40 give "limit 40,20", which is rows 41 to 60. countPerPage <= 0 returns
		// every row.
		if (countPerPage > 0)
			sbQuery.append(" limit ").append(curPageNumber)
					.append(",").append(countPerPage);
		Cursor mCursor = mDb.rawQuery(sbQuery.toString(), null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * [SHistory] 정보를 가져온다.
	 * 
	 * @param qryType
	 *            : 매개변수에 따라 Where 결과 값이 달라진다.
	 * @param targetParm
	 *            : qryType 에 따라 targetUdpk 또는 fileId 또는 _id 로 인식함
	 */
	public Cursor fetchSHistory(int qryType, long targetParm) {
		StringBuilder sbQuery = new StringBuilder();
		// -16 is matched here first. It lists rows with updown 0 or 2, and updown=2 rows get level
		// 4, so they sort after every status-based level.
		if (qryType == -16) {
			// Projection 상태값를 좀더 명확하게 나타내기 위해서 level 값으로 구분한다.
			sbQuery.append("SELECT _id,targetUopk,targetUdpk,targetPhone,sgseq,fileId,fileUId,fileName,fileSize,offset,status,regTime,")
					.append(" CASE WHEN updown=2 THEN 4 WHEN status =-2 THEN 1 WHEN status<6 THEN 0 WHEN status=6 THEN 2 ELSE 3 END level,transBytes ")
					.append(" ,").append("alternateProfileCode")
					.append(" FROM ").append("SHistory")
					.append(" WHERE (").append("updown").append("=").append(0)
					.append(" OR ").append("updown").append("=").append(2)
					.append(")")
					.append(" ORDER BY level ASC,")
					.append("regTime").append(" DESC, _id DESC");

		} else if (qryType != -7 && qryType != -8) {
			// -17 lists rows with updown=1 or updown>2. Rows whose updown is not 1 get level 4.
			// When targetParm > 0, rows whose fileId equals targetParm sort ahead of others with
			// the same level and regTime.
			if (qryType == -17) {
				sbQuery.append("SELECT _id,targetUopk,targetUdpk,targetPhone,sgseq,fileId,fileUId,fileName,fileSize,offset,status,regTime, ")
						.append(" CASE WHEN updown=1 THEN CASE WHEN status=-1 THEN 1 WHEN status<7 THEN 0 WHEN status=7 THEN 3 ELSE 2 END ")
						.append(" ELSE 4 END level,updown,savedPath ");
				if (targetParm > 0)
					sbQuery.append(",CASE WHEN fileId=" + targetParm + " THEN 1 ELSE 0 END targetorder ");
				sbQuery.append(" ,").append("alternateProfileCode");
				sbQuery.append(" FROM ").append("SHistory")
						.append(" WHERE ").append("updown").append("=").append(1)
						.append(" OR ").append("updown").append(">").append(2)
						.append(" ORDER BY level ASC,")
						.append("regTime").append(" DESC");
				if (targetParm > 0)
					sbQuery.append(",targetorder DESC");
				sbQuery.append(",_id DESC");

			} else if (qryType == -6) {
				// Projection 상태값를 좀더 명확하게 나타내기 위해서 level 값으로 구분한다.
				sbQuery.append("SELECT _id,targetUopk,targetUdpk,targetPhone,sgseq,fileId,fileUId,fileName,fileSize,offset,status,regTime,")
						.append(" CASE WHEN status =-2 THEN 1 WHEN status<6 THEN 0 WHEN status=6 THEN 2 ELSE 3 END level ")
						.append(" ,").append("alternateProfileCode")
						.append(" FROM ").append("SHistory")
						.append(" WHERE ").append("updown").append("=").append(0)
						.append(" ORDER BY level ASC,")
						.append("regTime").append(" DESC, _id DESC");

			} else if (qryType == -4) {
				// Projection 상태값를 좀더 명확하게 나타내기 위해서 level 값으로 구분한다.
				// targetUdpk=? 에 매개변수(targetParm)를 보낸다.
				sbQuery.append("SELECT _id,targetUopk,targetUdpk,targetPhone,sgseq,fileId,fileUId,fileName,fileSize,offset,status,regTime, ")
						.append(" CASE WHEN status=-1 THEN 1 WHEN status<7 THEN 0 WHEN status=7 THEN 2 ELSE 3 END level ")
						.append(" ,").append("alternateProfileCode")
						.append(" FROM ").append("SHistory")
						.append(" WHERE ").append("targetUdpk").append("=" + targetParm)
						.append(" AND ").append("updown").append("=").append(1)
						.append(" AND ").append("status").append(">").append(-1)
						.append(" AND ").append("status").append("<").append(7)
						.append(" ORDER BY level ASC,")
						.append("regTime").append(" DESC, _id DESC");

			} else if (qryType == -16) {
				sbQuery.append("SELECT _id,targetUopk,targetUdpk,targetPhone,sgseq,fileId,fileUId,fileName,fileSize,offset,status,regTime,")
						.append(" CASE WHEN status =-2 THEN 1 WHEN status<6 THEN 0 WHEN status=6 THEN 2 ELSE 3 END level ")
						.append(" ,").append("alternateProfileCode")
						.append(" FROM ").append("SHistory")
						.append(" WHERE ").append("updown").append("=").append(0)
						.append(" AND ").append("status").append("<").append(0)
						.append(" ORDER BY level ASC,")
						.append("regTime").append(" DESC, _id DESC");

			} else if (qryType == -44) {
				// 링커맵에서 해당 디바이스(targetParm)에 연결된 fileId 의 작업을 가져온다.
				sbQuery.append("SELECT _id,targetUopk,targetUdpk,targetPhone,sgseq,fileId,fileUId,fileName,fileSize,offset,status,regTime, ")
						.append(" CASE WHEN status=-1 THEN 1 WHEN status<7 THEN 0 WHEN status=7 THEN 2 ELSE 3 END level ")
						.append(" ,").append("alternateProfileCode")
						.append(" FROM ").append("SHistory")
						.append(" WHERE ").append("fileId").append(" IN (")
						.append("SELECT fileId FROM ").append("SHistoryLinkerMap")
						.append(" WHERE udpk=" + targetParm).append(") AND ")
						.append("updown").append("=").append(1)
						.append(" AND ").append("status").append(">").append(-1)
						.append(" AND ").append("status").append("<").append(7)
						.append(" ORDER BY level ASC,")
						.append("regTime").append(" DESC, _id DESC");

			} else if (qryType == 500) {
				// With targetParm > 0 only that _id is returned. Otherwise every row with updown>2
				// and status 20 to 27 is returned.
				if (targetParm > 0) {
					sbQuery.append("SELECT _id,sgseq,downUrl,fileName,updown ").append(" ,")
							.append("alternateProfileCode").append(" FROM ").append("SHistory")
							.append(" WHERE ").append("_id=" + targetParm)
							.append(" AND ").append("updown>2 AND status>=20 AND status<28");
				} else {
					sbQuery.append("SELECT _id,sgseq,downUrl,fileName,updown ").append(" ,")
							.append("alternateProfileCode").append(" FROM ").append("SHistory")
							.append(" WHERE ").append("updown>2 AND status>=20 AND status<28");
				}
			}
		} else {
			// Reached only for -7 and -8. -7 lists every row with updown=1. -8 also requires
			// status 0 to 6. targetorder works the same way as in -17.
			sbQuery.append("SELECT _id,targetUopk,targetUdpk,targetPhone,sgseq,fileId,fileUId,fileName,fileSize,offset,status,regTime, ")
					.append(" CASE WHEN status=-1 THEN 1 WHEN status<7 THEN 0 WHEN status=7 THEN 2 ELSE 3 END level ");
			if (targetParm > 0)
				sbQuery.append(",CASE WHEN fileId=" + targetParm + " THEN 1 ELSE 0 END targetorder ");
			sbQuery.append(" ,").append("alternateProfileCode");
			sbQuery.append(" FROM ").append("SHistory")
					.append(" WHERE ").append("updown").append("=").append(1);
			if (qryType == -8)
				sbQuery.append(" AND ").append("status").append(">").append(-1)
						.append(" AND ").append("status").append("<").append(7);
			sbQuery.append(" ORDER BY level ASC,").append("regTime").append(" DESC");
			if (targetParm > 0)
				sbQuery.append(",targetorder DESC");
			sbQuery.append(",_id DESC");
		}

		Cursor mCursor = mDb.rawQuery(sbQuery.toString(), null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public void deleteSHistory(long id) {
		mDb.delete("SHistory", "_id=" + id, null);
	}

	public void deleteSHistory(long targetUdpk, long fileId) {
		mDb.delete("SHistory",
				"targetUdpk=" + targetUdpk
						+ " AND fileId=" + fileId, null);
	}

	public void resetSHistory(long uopk) {
		mDb.delete("SHistory", "targetUopk"
				+ "=" + uopk, null);
	}

	/**
	 * GROUP BY with HAVING MAX(regTime)=regTime gives one row per targetUdpk, taken from that
	 * device's latest failure. Only devices that still have a SHistory row with status 0 to 5 are
	 * included.
	 */
	public Cursor fetchLastFailedPunchIDs4SharedUser(long mypunchid) {

		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ")
				.append("targetUdpk")
				.append(",")
				.append("targetPunchID")
				.append(" FROM ")
				.append("PunchFailedHistory")
				.append(" WHERE ")
				.append("punchID")
				.append("=")
				.append(mypunchid)
				.append(" AND ")
				.append("targetUdpk")
				.append(" IN (")
				.append("SELECT DISTINCT ")
				.append("targetUdpk")
				.append(" FROM ")
				.append("SHistory")
				.append(" WHERE ")
				.append("status")
				.append(">")
				.append(-1)
				.append(" AND ")
				.append("status")
				.append("<")
				.append(6)
				.append(")")
				.append(" GROUP BY ")
				.append("targetUdpk")
				.append(" HAVING MAX(")
				.append("regTime")
				.append(")=")
				.append("regTime");

		Cursor c = mDb.rawQuery(sbQuery.toString(), null);
		if (c.getCount() > 0)
			c.moveToFirst();

		return c;
	}

	public long getLastFailedPunchID(long mypunchid, long targetudpk) {

		long fpunchID = 0;
		// Rows are ordered by regTime DESC and only the first is read, so this is the most recent
		// targetPunchID. It is 0 when there is none.
		Cursor c = mDb.query(true, "PunchFailedHistory",
				new String[] { "targetPunchID" },

				"punchID=" + mypunchid + " AND "
						+ "targetUdpk=" + targetudpk,

				null, null, null,
				"regTime DESC", null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			fpunchID = c.getLong(0);
		}
		c.close();

		return fpunchID;
	}

	public String getLastFailedPunchID(long targetudpk) {

		String failedInfo = null;
		Cursor c = mDb.query(true, "PunchFailedHistory",
				new String[] { "punchID",
						"targetPunchID" },

				"targetUdpk=" + targetudpk, null,
				null, null, "regTime DESC", null);

		if (c.getCount() > 0) {
			c.moveToFirst();
			// The result is "punchID;targetPunchID", for example "12;34". It is null when the
			// device has no failure row.
			failedInfo = c.getLong(0) + ";" + c.getLong(1);
		}
		c.close();
		return failedInfo;
	}

	public boolean isFailedPunchID(long mypunchID, long targetudpk,
			long fpunchID, boolean bUpdateTime) {

		boolean bExist = false;
		Cursor c = mDb.query(true, "PunchFailedHistory",
				new String[] { "targetPunchID" },

				"punchID=" + mypunchID + " AND "
						+ "targetUdpk=" + targetudpk + " AND "
						+ "targetPunchID=" + fpunchID,

				null, null, null, null, null);

		if (c.getCount() > 0) {
			bExist = true;
		}
		c.close();

		// Refreshing regTime makes an existing failure count as the latest one in the
		// regTime-ordered lookups.
		if (bExist && bUpdateTime) {
			ContentValues iv = new ContentValues();
			iv.put("regTime", System.currentTimeMillis());
			mDb.update("PunchFailedHistory", iv,

			"punchID=" + mypunchID + " AND "
					+ "targetUdpk=" + targetudpk
					+ " AND targetPunchID=" + fpunchID,

			null);
		}

		return bExist;
	}

	/**
	 * Relay요청 대상 디바이스의 실패한 펀치아이디를 갱신함
	 * 
	 * @param mypunchID
	 *            자신의 펀치아이디
	 * @param targetudpk
	 *            타겟 대상 디바이스
	 * @param fpunchID
	 *            타겟 대상 디바이스에 Relay 요청시 실패한 펀치아이디
	 * @return 펀치아이디가 0 이면 false
	 */
	public boolean addFiledPunchID(long mypunchID, long targetudpk,
			long fpunchID) {
		// A zero punch ID is rejected before anything is written. targetudpk is not checked.
		if (mypunchID == 0 || fpunchID == 0)
			return false;

		// Passing true refreshes the regTime of an existing entry, so a repeated failure is not
		// inserted twice. The relay request is added in both cases.
		if (!isFailedPunchID(mypunchID, targetudpk, fpunchID, true)) {
			ContentValues iv = new ContentValues();
			iv.put("punchID", mypunchID);
			iv.put("targetUdpk", targetudpk);
			iv.put("targetPunchID", fpunchID);
			mDb.insert("PunchFailedHistory", null, iv);
		}
		addRelayRequest(targetudpk);
		return true;
	}

	/**
	 * RelayServer를 이용한 통신 요청 대상을 추가한다.
	 * 
	 * @param targetUdpk
	 *            하나에 Job이 타겟 디바이스
	 * @return true
	 */
	public boolean addRelayRequest(long targetUdpk) {
		// With bWorked false any row for the device counts, whatever its age. Through this path a
		// device therefore gets at most one row.
		if (!hasRelayRequest(targetUdpk, false)) {
			ContentValues iv = new ContentValues();
			iv.put("targetUdpk", targetUdpk);
			iv.put("regTime", System.currentTimeMillis());
			mDb.insert("RelayRequest", null, iv);
		}
		return true;
	}

	public boolean updateRelayRequestWork(long targetUdpk, int work) {

		ContentValues iv = new ContentValues();
		iv.put("lastStatus", work);
		iv.put("lastWTime", System.currentTimeMillis());
		return mDb.update("RelayRequest", iv,
				"targetUdpk=" + targetUdpk, null) > 0;
	}

	public boolean updateRelayRequestWork(long targetUdpk, ContentValues upvalues) {
		boolean bExist = false;
		// A row is created first so the update has something to match. The method returns false
		// only when the update touches no row.
		if (!hasRelayRequest(targetUdpk, false))
			addRelayRequest(targetUdpk);

		if (mDb.update("RelayRequest", upvalues,
				"targetUdpk=" + targetUdpk, null) > 0) {
			bExist = true;
		}
		return bExist;
	}

	/**
	 * 대상 디바이스의 RelayRequest 레코드를 테이블에서 삭제한다.
	 * 
	 * @param targetUdpk
	 *            대상 디바이스
	 */
	public void deleteRelayRequestWork(long targetUdpk) {

		mDb.delete("RelayRequest", "targetUdpk=" + targetUdpk, null);

	}

	public boolean hasRelayRequest(long targetUdpk, boolean bWorked) {
		boolean bExist = false;
		// 등록 후 5분, 작업(lastStatus=5) 후 1분 이내인 요청만 유효한 것으로 본다.
		long reqLimitTime = System.currentTimeMillis() - 300000L;
		long workLimitTime = System.currentTimeMillis() - 60000L;
		StringBuilder sbW = new StringBuilder();
		// Rows with lastStatus 5 are judged by lastWTime. All other rows are judged by regTime.
		if (bWorked) {
			sbW.append("targetUdpk").append("=").append(targetUdpk)
					.append(" AND ((")
					.append("lastStatus").append("=").append(5)
					.append(" AND ")
					.append("lastWTime").append(">").append(workLimitTime)
					.append(")").append(" OR (")
					.append("lastStatus").append("!=").append(5)
					.append(" AND ")
					.append("regTime").append(">").append(reqLimitTime)
					.append("))");
		} else {
			sbW.append("targetUdpk").append("=").append(targetUdpk);
		}

		Cursor c = mDb.query(true, "RelayRequest",
				new String[] { "_id" },
				sbW.toString(), null, null, null, null, null);
		if (c.getCount() > 0) {
			bExist = true;
		}
		c.close();

		return bExist;
	}

	/**
	 * SHistory 에 진행중인 작업(status>-1, status<6)이 남아있지 않은 대상 디바이스를<br>
	 * RelayRequest 테이블에서 삭제한다.
	 */
	public void checkSHistoryDone4RelayRequest() {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("targetUdpk")
				.append(" NOT IN (")
				.append("SELECT distinct targetUdpk ")
				.append(" FROM ")
				.append("SHistory")
				.append(" WHERE ")
				.append("status")
				.append(">")
				.append(-1)
				.append(" AND ")
				.append("status")
				.append("<")
				.append(6)
				.append(")");
		// Removes relay requests for every device that has no SHistory row with status 0 to 5.
		mDb.delete("RelayRequest", sbQuery.toString(), null);
	}

	/**
	 * Relay 요청을 처리해야 할 대상 디바이스를 RelayRequest 테이블에서 쿼리한다.<br>
	 * 기준 시각은 20분 전이며 qryType 이 1 이면 시간 제한이 없다.
	 * 
	 * @param qryType
	 *            2 : lastStatus 가 1 보다 크거나, 1 이면서 기준 시각 이후에 작업된 대상<br>
	 *            그 외 : lastStatus 가 0 이면서 기준 시각 이후에 등록되었거나, 1 이면서 기준 시각 이후에 작업된 대상
	 * @return Cursor 반환 데이터 값 <br>
	 *         [0] targetUdpk <br>
	 *         [1] serverIp <br>
	 *         [2] serverPort<br>
	 *         [3] serverKey<br>
	 *         [4] regTime<br>
	 */
	public Cursor fetchRelayRequestTarget(int qryType) {

		// 1200000 ms is 20 minutes. Setting checkT to 0 for qryType 1 lets every time value pass.
		long checkT = System.currentTimeMillis() - 1200000L;
		if (qryType == 1)
			checkT = 0L;

		StringBuilder sbQuery = new StringBuilder();
		if (qryType == 2) {
			// For qryType 2, rows with lastStatus above 1 match regardless of time.
			sbQuery.append("lastStatus").append(">").append(1)
					.append(" OR (").append("lastStatus").append("=").append(1)
					.append(" AND ").append("lastWTime").append(">").append(checkT)
					.append(")");
		} else {
			sbQuery.append("(")
					.append("lastStatus").append("=").append(0)
					.append(" AND ").append("regTime").append(">").append(checkT)
					.append(") OR (")
					.append("lastStatus").append("=").append(1)
					.append(" AND ").append("lastWTime").append(">").append(checkT)
					.append(")");
		}

		Cursor c = mDb.query(true, "RelayRequest",
				new String[] {
						"targetUdpk",
						"serverIp",
						"serverPort",
						"serverKey",
						"regTime" },

				sbQuery.toString(), null, null, null, null, null);
		// The cursor is returned open. The caller must close it.
		c.moveToFirst();
		return c;
	}

	/**
	 * RelayServer 요청 목록테이블을 갱신한다.<br>
	 * SHistory 테이블에 진행중인 작업이 있는 대상 디바이스 중 RelayRequest 테이블에 없는 것을 모두 추가한다. <br>
	 */
	public void checkRelayRequestTarget() {
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("INSERT INTO ")
				.append("RelayRequest")
				.append("(")
				.append("targetUdpk")
				.append(") ")
				.append("SELECT DISTINCT ")
				.append("targetUdpk")
				.append(" FROM ")
				.append("SHistory")
				.append(" WHERE ")
				.append("status")
				.append(">")
				.append(-1)
				.append(" AND ")
				.append("status")
				.append("<")
				.append(6)
				.append(" AND ")
				.append("targetUdpk")
				.append(" NOT IN (")
				.append("SELECT ")
				.append("targetUdpk")
				.append(" FROM ")
				.append("RelayRequest")
				.append(")");
		String qry = sbQuery.toString();

		mDb.execSQL(qry);
	}

	/**
	 * Database Free Style quieries
	 * 
	 * @param query
	 *            to ask
	 * @param keys
	 *            selection arguments
	 * @return Cursor that result
	 */
	public Cursor queryAnyTable(String query, String[] keys) {
		return mDb.rawQuery(query, keys);
	}

	/**
	 * Insert a new row into the given table using the values provided.
	 * 
	 * @param table
	 *            is tablename
	 * @param initialValues
	 *            contains initial key and value, These are table about field
	 * @return rowId of inserted item
	 */
	public long insertAnyTable(String table, ContentValues initialValues) {
		return mDb.insert(table, null, initialValues);
	}

	/**
	 * Update rows of the given table that match wheres with new values.
	 * 
	 * @param table
	 *            is tablename
	 * @param wheres
	 *            where query
	 * @param keys
	 *            key list
	 * @param initialValues
	 *            field and updated value
	 * @return number of affected rows
	 */
	public int updateAnyTable(String table, String wheres,
			String[] keys, ContentValues initialValues) {
		return mDb.update(table, initialValues, wheres, keys);
	}

	/**
	 * Delete that have indicated wheres.
	 * 
	 * @param table
	 *            is tablename
	 * @param wheres
	 *            where query
	 * @param keys
	 *            key list
	 * @return number of affected rows
	 */
	public int deleteAnyTable(String table, String wheres, String[] keys) {
		return mDb.delete(table, wheres, keys);
	}

	/**
	 * Pair with endTrans in a finally block. Changes are kept only if setTransOK is called before
	 * endTrans.
	 */
	public void beginTrans() {
		mDb.beginTransaction();
	}

	public void setTransOK() {
		mDb.setTransactionSuccessful();
	}

	public void endTrans() {
		mDb.endTransaction();
	}

    /**
     * Opens the "moimdb" database at schema version 123. It builds the schema from scratch on
     * first creation and steps older files forward in onUpgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context _context;

        DatabaseHelper(Context context) {
            super(context, "moimdb", null, 123);
            _context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("MoimDbAdapter", "onCresate");
            // Must stay equal to the version passed to the helper's constructor.
            db.setVersion(123);

            dropDatabase(db);

            checkValidity(db);

        }

        /**
         * Creates every table the adapter uses. onCreate calls it right after dropDatabase, so
         * each table is built on an empty database.
         */
        public void checkValidity(SQLiteDatabase db) {

            createConfigTable(db);
            createMoimTable(db, 0);
            createChatTable(db);
            createEtcTable(db);
            createAlrimSoundTable(db);
            createRecvVCardsTable(db);
            createSendVCardsTable(db);
            createFontFacesTable(db);
            createBoardTable(db);
            createSharedTable(db);
            createEmoticonTable(db);

        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            Log.i("MoimDbAdapter", "onOpen");
            super.onOpen(db);

        }

        /**
         * Returns true only when opening "moimdb" read-write succeeds. The handle is closed before
         * returning. An SQLiteException is logged and reported as false.
         */
        private boolean DBExists() {
            SQLiteDatabase db = null;

            try {
                db = SQLiteDatabase.openDatabase("moimdb", null, SQLiteDatabase.OPEN_READWRITE);
                db.setLocale(Locale.getDefault());
                db.setLockingEnabled(true);
                db.setVersion(1);
            } catch (SQLiteException e) {
                Log.e("SqlHelper", "database not found");
            }
            if (db != null) {
                db.close();
            }

            return db == null ? false : true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("MoimDbAdapter", "Upgrading database from " + oldVersion + " to " + newVersion + ", & db.version=" + db.getVersion());

            if (oldVersion < 86) {
                // Any follow value of 1 is reset to 0 in both Members and Moim. Other values are
                // kept.
                String qry = "UPDATE Members SET follow=0 WHERE follow=1";
                db.execSQL(qry);
                qry = "UPDATE Moim SET follow=0 WHERE follow=1";
                db.execSQL(qry);
            }

            if (oldVersion < 87) {
                db.execSQL("ALTER TABLE Members ADD mtype INTEGER DEFAULT 0;");
            }
            if (oldVersion < 88) {
                db.execSQL("ALTER TABLE Board ADD sfileDNInfo Text;");
            }
            if (oldVersion < 89) {
                db.execSQL("ALTER TABLE BoardReply ADD sfileDNInfo Text;");
            }

            if (oldVersion < 91) {
                db.execSQL("ALTER TABLE Board ADD timerSet INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE BoardReply ADD timerSet INTEGER DEFAULT 0;");
            }

            if (oldVersion < 92) {
                db.execSQL("ALTER TABLE Chat ADD timerSet INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Chat ADD timerSetSTime INTEGER DEFAULT 253370765569;");

                db.execSQL("ALTER TABLE ChatRoom ADD timerSet INTEGER DEFAULT 0;");

                db.execSQL("ALTER TABLE SGroup ADD timerSet INTEGER DEFAULT 0;");
            }
            if (oldVersion < 93) {
                db.execSQL("ALTER TABLE ChatRoom ADD lastReadMsgId INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE ChatRoom ADD sentReadMsgId INTEGER DEFAULT 0;");
            }
            if (oldVersion < 94) {
                // Both history tables are emptied before the index is added, so the index is built
                // over no old rows.
                db.execSQL("Delete FROM PunchIDHistory");
                db.execSQL("Delete FROM PunchFailedHistory");

                db.execSQL("CREATE INDEX IF NOT EXISTS pfh_idx ON PunchFailedHistory(targetUdpk,punchID);");

                // 중계서버 요청 관련
                db.execSQL("CREATE TABLE IF NOT EXISTS RelayRequest (_id INTEGER PRIMARY KEY autoincrement,targetUdpk INTEGER,serverIp TEXT,serverPort INTEGER," +
                        "serverKey TEXT,regTime INTEGER DEFAULT 0,lastStatus INTEGER DEFAULT 0,lastWTime INTEGER DEFAULT 0);");
                db.execSQL("CREATE INDEX IF NOT EXISTS relayreq_idx ON RelayRequest(targetUdpk);");

            }
            if (oldVersion < 95) {
                db.execSQL("ALTER TABLE SGroup ADD deleted INTEGER DEFAULT 0;");
            }
            if (oldVersion < 96) {
                db.execSQL("ALTER TABLE BoardReply ADD targetPks TEXT;");
                db.execSQL("ALTER TABLE BoardReply ADD ownerOnly INTEGER DEFAULT 0;");
            }
            if (oldVersion < 97) {
                db.execSQL("ALTER TABLE Board ADD qsExists INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE BoardReply ADD qsExists INTEGER DEFAULT 0;");
            }
            if (oldVersion < 98) {
                createAlrimSoundTable(db);
            }
            if (oldVersion < 99) {
                db.execSQL("ALTER TABLE Members ADD secKey TEXT;");
            }
            if (oldVersion < 100) {
                // Unlike most blocks, a failure here is caught and the upgrade continues. If the
                // first ALTER throws, the second is skipped.
                try {
                    db.execSQL("ALTER TABLE ChatRoom ADD isSecure INTEGER DEFAULT 0;");
                    db.execSQL("ALTER TABLE ChatRoom ADD secureKey TEXT;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 101) {
                // If the ALTER throws, the sec.firstup property is not set, because that call
                // comes after it inside the same try.
                try {
                    db.execSQL("ALTER TABLE Members ADD keyExpire INTEGER DEFAULT 0;");

                    // 보안키 업데이트 필요 처리
                    PropertyUtil.getInstance(_context).setPropertyInt("sec.firstup", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (oldVersion < 102) {
                db.execSQL("ALTER TABLE Chat ADD attFileNum INTEGER DEFAULT 0;");
            }
            if (oldVersion < 103) {
                db.execSQL("ALTER TABLE Chat ADD encoded INTEGER DEFAULT 0;");
            }
            if (oldVersion < 104) {
                db.execSQL("ALTER TABLE moimConf ADD allowSFUploadRechangeOnly INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE moimConf ADD allowSFUploadBetteryPercent INTEGER DEFAULT 20;");
            }
            if (oldVersion < 105) {
                db.execSQL("ALTER TABLE moimConf ADD lastSnsShareType INTEGER DEFAULT 70;");
            }
            if (oldVersion < 106) {
                // 모임 업그레이드
                db.execSQL("ALTER TABLE Moim ADD allowSearch INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Moim ADD shareJoinType INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Moim ADD sharePassword TEXT;");
                db.execSQL("ALTER TABLE Moim ADD sharePasswordHint TEXT;");

                db.execSQL("ALTER TABLE Moim ADD hasGPS INTEGER DEFAULT 0;");
                // Upgraded rows get 999, which lies outside any valid latitude or longitude.
                db.execSQL("ALTER TABLE Moim ADD latitude DOUBLE DEFAULT 999;");
                db.execSQL("ALTER TABLE Moim ADD longitude DOUBLE DEFAULT 999;");
                db.execSQL("ALTER TABLE Moim ADD locName TEXT;");

                db.execSQL("ALTER TABLE Moim ADD memReqCount INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Moim ADD memReqRejectCount INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Moim ADD wifiMac TEXT;");
                db.execSQL("ALTER TABLE Moim ADD wifiSsid TEXT;");

                // 모임 요청자 정보 테이블
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS MoimReqMembers (" +
                                "moimID INTEGER," +
                                "memberID INTEGER," +
                                "status INTEGER," +
                                "reqMsg TEXT," +
                                "modifiedTime INTEGER," +
                                "PRIMARY KEY(moimID, memberID), " +
                                "FOREIGN KEY(moimID) REFERENCES Moim(_id) ON DELETE CASCADE);"
                );

                // WIFI 인증정보 테이블
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS WIFIHistory (" +
                                "_id INTEGER PRIMARY KEY," +
                                "sKey INTEGER," +
                                "name TEXT," +
                                "wifiSSID TEXT," +
                                "wifiBSSID TEXT," +
                                "hasGPS INTEGER DEFAULT 0," +
                                "latitude DOUBLE," +
                                "longitude DOUBLE," +
                                "locName TEXT," +
                                "regTime INTEGER," +
                                "wifiPw TEXT," +
                                "memo TEXT," +
                                "isBookmark INTEGER DEFAULT 1," +
                                "isShare INTEGER DEFAULT 0," +
                                "iconType INTEGER DEFAULT 0," +
                                "attatInfos TEXT, " +
                                "wifiPwShareType INTEGER DEFAULT 0," +
                                "ownerUopk INTEGER DEFAULT 0," +
                                "bookmarkTime INTEGER DEFAULT 0," +
                                "shareTime INTEGER DEFAULT 0 ," +
                                "wifiKey INTEGER DEFAULT 0  );"
                );

            }

            if (oldVersion < 107) {
                // 블랙이 초기 추가
                String sqlEmoti = "INSERT INTO Emoticon (name,gname,kind,type,rctype,rcuri,authtype,lastused) VALUES('blacy','blacy'," +
                        "0,0,1,'emo/blacy/9.png',1,1);";
                db.execSQL(sqlEmoti);

                String[] blacy_names = ChatTools.blacyNames;

                int blacy_1st_cnt = 20;
                // Uses blacyNames indexes 0 to 19, with file names 0.png to 19.png. The array must
                // hold at least 20 entries or the upgrade throws.
                for (int i = 0; i < blacy_1st_cnt; i++) {
                    sqlEmoti = "INSERT INTO Emoticon (name,gname,kind,type,rctype,rcuri,authtype,sendtype) VALUES('" + blacy_names[i] + "','" +
                            "blacy',0,1,1,'emo/blacy/" + i + ".png',1,0);";

                    db.execSQL(sqlEmoti);
                }

            }

            if (oldVersion < 108) {
                db.execSQL("ALTER TABLE Board ADD wifiTags TEXT;");
            }
            if (oldVersion < 109) {
                db.execSQL("ALTER TABLE moimConf ADD lastBoardTimerSet INTEGER default 0;");
            }
            if (oldVersion < 110) {
                db.execSQL("ALTER TABLE ChatRoom ADD spamInviteUopk INTEGER default 0;");

                String[] blacy_names = ChatTools.blacyNames;

                int blacy_2nd_cnt = 30;
                // Continues the set from the 107 block with indexes 20 to 29. An upgrade from
                // below 107 runs both loops and ends with 0 to 29 in order. blacyNames needs at
                // least 30 entries here.
                for (int i = 20; i < blacy_2nd_cnt; i++) {
                    StringBuilder sqlEmoti = new StringBuilder();
                    sqlEmoti.append("INSERT INTO Emoticon (name,gname,kind,type,rctype,rcuri,authtype,sendtype) VALUES('").append(blacy_names[i]).append("','").append("blacy',0,1,1,'emo/blacy/").append(i).append(".png',1,0);");
                    db.execSQL(sqlEmoti.toString());
                }
            }

            if (oldVersion < 111) {
                db.execSQL("ALTER TABLE moimConf ADD lastViewTimeFriendtab INTEGER default 0;");
                // Existing moimConf rows get the upgrade time in milliseconds rather than the
                // column default of 0. The same applies to lastViewMemReqTime in the 123 block.
                db.execSQL("UPDATE moimConf set lastViewTimeFriendtab = " + System.currentTimeMillis());
            }

            if (oldVersion < 112) {
                // Chat 검색용 필드 추가
                db.execSQL("ALTER TABLE Chat ADD searchField TEXT;");
            }

            if (oldVersion < 113) {
                // 일정관리 테이블 생성
                db.execSQL("CREATE TABLE IF NOT EXISTS MoimSchedule (" +
                        "_id INTEGER PRIMARY KEY," +
                        "msSeq INTEGER," +
                        "moimID INTEGER," +
                        "uopk INTEGER," +
                        "ezCal TEXT," +
                        "attendYn CHAR default 'N'," +
                        "regTime INTEGER  );"
                );
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS moimsechedule_uidx1 ON MoimSchedule(msSeq);");
                db.execSQL("CREATE INDEX IF NOT EXISTS moimsechedule_idx1 ON MoimSchedule(moimID);");

                // 일정관리 상세 일자 테이블 생성
                db.execSQL("CREATE TABLE IF NOT EXISTS MoimScheduleDay (" +
                        "_id INTEGER PRIMARY KEY," +
                        "msSeq INTEGER," +
                        "moimID INTEGER," +
                        "attendDh INTEGER," +
                        "stTime INTEGER," +
                        "endTime INTEGER," +
                        "alrimTime INTEGER," +
                        "alrimStatus INTEGER default 0," +
                        "regTime INTEGER  );"
                );
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS moimsecheduleday_uidx1 ON MoimScheduleDay(msSeq,attendDh);");
                db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleday_idx1 ON MoimScheduleDay(msSeq,stTime,endTime);");
                db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleday_idx2 ON MoimScheduleDay(moimID,stTime,endTime);");
                db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleday_idx3 ON MoimScheduleDay(alrimTime);");

                // 일정관리 사용자별 답변 테이블 생성
                db.execSQL("CREATE TABLE IF NOT EXISTS MoimScheduleAttend (" +
                        "_id INTEGER PRIMARY KEY," +
                        "msSeq INTEGER," +
                        "msdSeq INTEGER," +
                        "moimID INTEGER," +
                        "uopk INTEGER," +
                        "attendYn CHAR default 'N'," +
                        "regTime INTEGER  );"
                );
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS moimsecheduleattend_uidx1 ON MoimScheduleAttend(msdSeq,uopk);");
                db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleattend_idx1 ON MoimScheduleAttend(msSeq,msdSeq,uopk);");
                db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleattend_idx2 ON MoimScheduleAttend(moimID);");
            }

            if (oldVersion < 114) {
                // 일정관리 하루종일 여부 추가
                db.execSQL("ALTER TABLE MoimScheduleDay ADD allDay INTEGER default 0;");

                // GMT time offset 시간/초 추가
                db.execSQL("ALTER TABLE moimConf ADD timeZoneHours INTEGER default 0;");
                db.execSQL("ALTER TABLE moimConf ADD timeZoneSeconds INTEGER default 0;");
                // Offsets are taken from the device at upgrade time and written to every moimConf
                // row.
                db.execSQL("UPDATE moimConf set timeZoneHours = " + DateTimeUtil.getGMTOffsetHours());
                db.execSQL("UPDATE moimConf set timeZoneSeconds = " + DateTimeUtil.getGMTOffsetSeconds());

            }

            if (oldVersion < 115) {
                // Values below the bound are taken as seconds and turned into milliseconds. For
                // example, 1,400,000,000 becomes 1,400,000,000,000. Rows already at or above the
                // bound are left unchanged, so running this twice does not scale them again.
                db.execSQL("UPDATE Moim set createTime=createTime*1000 where createTime<900000000000");
            }

            if (oldVersion < 116) {
                db.execSQL("ALTER TABLE Moim ADD moimType INTEGER default 0;");
                db.execSQL("ALTER TABLE Moim ADD moimCopk INTEGER default -1;");
                db.execSQL("ALTER TABLE Moim ADD cgsType INTEGER default 0;");
                db.execSQL("ALTER TABLE MoimMembers ADD cdName TEXT;");
            }
            if (oldVersion < 117) {
                db.execSQL("ALTER TABLE Moim ADD lastViewNotiSeq INTEGER default 0;");
                db.execSQL("ALTER TABLE Moim ADD lastNotiTitle TEXT;");
                db.execSQL("ALTER TABLE Moim ADD noViewNotiCnt INTEGER default 0;");
            }
            if (oldVersion < 118) {
                db.execSQL("update Members set ordertag = ordertag + 100 where ordertag >= 0 and ordertag <= 13;");
                db.execSQL("update Members set ordertag = ordertag - 12 where ordertag >= 14 and ordertag <= 15;");
                db.execSQL("update Members set ordertag = 0 where ordertag = 16 and length(name) > 0 and substr(name,1,1) >= \'0\' and substr(name,1,1) <= \'9\';");
                db.execSQL("update Members set ordertag = 1 where ordertag = 16;");
                // Has to run after the updates for 14, 15 and 16, because the parked 100 to 113
                // range cannot collide with their new values 1 to 3.
                db.execSQL("update Members set ordertag = ordertag - 96 where ordertag >= 100 and ordertag <= 113;");

                // Keeps NameOrder in line with the Members remap. Every tag gains 4, matching 0 to
                // 13 becoming 4 to 17. '#', 'A~Z' and 'a~z' then take 1, 2 and 3, and the new
                // '0~9' row takes 0.
                db.execSQL("update NameOrder set ordertag = ordertag+4;");
                db.execSQL("update NameOrder set ordertag = 2 where name = 'A~Z';");
                db.execSQL("update NameOrder set ordertag = 3 where name = 'a~z';");
                db.execSQL("update NameOrder set ordertag = 1 where name = '#';");
                db.execSQL("INSERT INTO NameOrder VALUES('0~9',0);");
            }
            if (oldVersion < 119) {
                db.execSQL("ALTER TABLE Moim ADD isSecret CHAR default 'N';");

                db.execSQL("ALTER TABLE Board ADD isSecret CHAR default 'N';");
                db.execSQL("ALTER TABLE Board ADD targetMoimID INTEGER default 0;");
                db.execSQL("ALTER TABLE Board ADD secretKeyVer INTEGER default 0;");
                db.execSQL("ALTER TABLE Board ADD encoded INTEGER default 0;");

                db.execSQL("ALTER TABLE BoardReply ADD isSecret CHAR default 'N';");
                db.execSQL("ALTER TABLE BoardReply ADD targetMoimID INTEGER default 0;");
                db.execSQL("ALTER TABLE BoardReply ADD secretKeyVer INTEGER default 0;");
                db.execSQL("ALTER TABLE BoardReply ADD encoded INTEGER default 0;");

                db.execSQL("ALTER TABLE MoimSchedule ADD isSecret CHAR default 'N';");
                db.execSQL("ALTER TABLE MoimSchedule ADD encoded INTEGER default 0;");

                db.execSQL("ALTER TABLE Chat ADD secretKeyVer INTEGER default 0;");

                // 모임 암호화 키 테이블 생성
                db.execSQL("CREATE TABLE IF NOT EXISTS MoimSecKeys (" +
                        "_id INTEGER PRIMARY KEY," +
                        "moimID INTEGER," +
                        "secretKeyVer INTEGER," +
                        "secretKey INTEGER," +
                        "modifiedTime INTEGER);"
                );
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS moimseckeys_uidx1 ON MoimSecKeys(moimID, secretKeyVer);");

                // 채팅방 암호화 키 테이블 생성
                db.execSQL("CREATE TABLE IF NOT EXISTS ChatRoomSecKeys (" +
                        "_id INTEGER PRIMARY KEY," +
                        "roomID INTEGER," +
                        "secretKeyVer INTEGER," +
                        "secretKey INTEGER," +
                        "modifiedTime INTEGER);"
                );
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS chatroomseckeys_uidx1 ON ChatRoomSecKeys(roomID, secretKeyVer);");

                // Copies each secure room's existing key into ChatRoomSecKeys as key version 0.
                // Rooms with isSecure other than 1, or with a null secureKey, get no row.
                db.execSQL("INSERT INTO ChatRoomSecKeys (roomID,secretKeyVer,secretKey,modifiedTime ) " +
                        " select _id,0,secureKey," + String.valueOf(System.currentTimeMillis()) + " from ChatRoom where isSecure = 1 " +
                        " and secureKey is not null;");


                StringBuilder query = new StringBuilder();
                query.append("SELECT ").append("gpk").append(" FROM ").append("Moim")
                        .append(" WHERE ").append("status").append("=").append(MoimColumns.STATUS_ACCEPTED);

                // The query only decides whether any accepted Moim exists. The gpk values are
                // never read, and at most one Job row is inserted no matter how many rooms match.
                Cursor c = db.rawQuery(query.toString(), null);
                if (c.getCount() > 0) {
                    // regat is stored in seconds, unlike the millisecond times written elsewhere
                    // in this method. For example, 1,700,000,000,000 ms is stored as
                    // 1,700,000,000.
                    long ctime = System.currentTimeMillis() / 1000;
                    ContentValues jobRow = new ContentValues();
                    jobRow.put("command", Integer.valueOf(304));
                    jobRow.put("kind", Integer.valueOf(999));
                    jobRow.put("priority", Integer.valueOf(1));
                    jobRow.put("jobdata", "ALL_MOIM_INFO_CHECK");
                    jobRow.put("regat", Long.valueOf(ctime));
                    db.insert("Job", null, jobRow);
                }
                c.close();
            }
            if (oldVersion < 120) {
                db.execSQL("ALTER TABLE MoimSchedule ADD secretKeyVer INTEGER default -1;");
            }
            if (oldVersion < 121) {
                db.execSQL("ALTER TABLE Board ADD hiddenProfile INTEGER default 0;");
                db.execSQL("ALTER TABLE Board ADD friendRelation INTEGER default 0;");
                db.execSQL("ALTER TABLE Board ADD afImg TEXT;");
                db.execSQL("ALTER TABLE Board ADD afThumb TEXT;");

                db.execSQL("ALTER TABLE BoardReply ADD hiddenProfile INTEGER default 0;");
                db.execSQL("ALTER TABLE BoardReply ADD friendRelation INTEGER default 0;");
                db.execSQL("ALTER TABLE BoardReply ADD afImg TEXT;");
                db.execSQL("ALTER TABLE BoardReply ADD afThumb TEXT;");

                db.execSQL("ALTER TABLE SHistory ADD alternateProfileCode INTEGER default -1;");
            }
            if (oldVersion < 122) {
                db.execSQL("ALTER TABLE Moim ADD linkedCompanyName TEXT;");

                // 119 이상에서 올라온 경우 모임 정보 확인 작업을 다시 등록
                if (oldVersion > 118) {
                    StringBuilder query = new StringBuilder();
                    query.append("SELECT ").append("gpk").append(" FROM ").append("Moim")
                            .append(" WHERE ").append("status").append("=").append(MoimColumns.STATUS_ACCEPTED);

                    Cursor c = db.rawQuery(query.toString(), null);
                    if (c.getCount() > 0) {
                        long ctime = System.currentTimeMillis() / 1000;
                        ContentValues jobRow = new ContentValues();
                        jobRow.put("command", Integer.valueOf(304));
                        jobRow.put("kind", Integer.valueOf(999));
                        jobRow.put("priority", Integer.valueOf(1));
                        jobRow.put("jobdata", "ALL_MOIM_INFO_CHECK");
                        jobRow.put("regat", Long.valueOf(ctime));
                        db.insert("Job", null, jobRow);
                    }
                    c.close();
                }
            }
            // Runs last, so this is the highest version handled. The 123 passed to the constructor
            // and set in onCreate must equal it. A new step needs its own oldVersion block added
            // below it, with both constants raised.
            if (oldVersion < 123) {
                db.execSQL("ALTER TABLE Moim ADD memNewReqCount INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE Moim ADD lastViewMemReqTime INTEGER DEFAULT 0;");
                db.execSQL("update Moim set lastViewMemReqTime = " + System.currentTimeMillis() + " ;");
            }

        }

		/*
		 * The create helpers fall into two kinds. Those using only IF NOT EXISTS keep existing data,
		 * while the ones that drop their table first (NameOrder, LinkApp, Emoticon, AlrimSound,
		 * RecvVCards, SendVCards, FontFaces) reset it to its seeded or empty state.
		 */

        /**
         * This creates moimConf, Notices, Job, Photos and Banner. IF NOT EXISTS keeps the existing
         * data in all of them when the method runs again.
         */
        private void createConfigTable(SQLiteDatabase db){

            db.execSQL("CREATE TABLE IF NOT EXISTS moimConf "
                    + "(_id INTEGER PRIMARY KEY autoincrement,"
                    + "version TEXT,"
                    + "uopk INTEGER,"
                    + "phoneNum TEXT,"
                    + "deviceToken TEXT,"
                    + "imei TEXT,"
                    + "syncMMSEQ TEXT,"
                    + "syncJNSEQ TEXT,"
                    + "syncCHSEQ TEXT,"
                    + "pollingInterval INTEGER,"
                    + "pollingHTTPURI TEXT,"
                    + "pollingUDPURI TEXT,"
                    + "chatURI TEXT,"
                    + "chatURI4SSL TEXT,"
                    + "moimURI4SSL TEXT,"
                    + "eventURI TEXT,"
                    + "eventURI4SSL TEXT,"
                    + "setLock INTEGER,"
                    + "userId TEXT,"
                    + "userName TEXT,"
                    + "profilePhoto INTEGER,"
                    + "smallTalk TEXT,"
                    + "passwd TEXT,"
                    + "lastNotiID INTEGER,"
                    + "lastFaqID INTEGER,"
                    + "downloadAt DATE default CURRENT_DATE,"
                    + "bannerVer VARCHAR(20),"
                    + "alrimConfig VARCHAR(100),"
                    + "autoWork INTEGER,"
                    + "screenMode INTEGER,"
                    + "chatRoomSET VARCHAR(100),"
                    + "sfileUPAUTO INTEGER DEFAULT 1,"
                    + "sfileWIFIOnly INTEGER DEFAULT 0,"
                    + "linkappVer VARCHAR(20),"
                    + "firstAuthTime INTEGER,"
                    + "lastPopupNotiID INTEGER,"
                    + "mgrVersion TEXT,"
                    + "countryCode VARCHAR(10) default 'KR',"
                    + "languageCode VARCHAR(10) default 'KO',"
                    + "udpk INTEGER,"
                    + "autoFriends INTEGER default 1,"
                    + "useGPS CHAR default 'N',"
                    + "birthday VARCHAR(10),"
                    + "allowSearchName CHAR default 'Y',"
                    + "allowSearchWifi CHAR default 'Y',"
                    + "allowSFUploadLink CHAR default 'Y',"
                    + "regType INTEGER default 0,"
                    + "regEmail TEXT,"
                    + "allowSFUploadRechangeOnly INTEGER default 0,"
                    + "allowSFUploadBetteryPercent INTEGER default 20 ,"
                    + "lastSnsShareType INTEGER default 70 ,"
                    + "lastBoardTimerSet INTEGER default 0 ,"
                    + "lastViewTimeFriendtab INTEGER default 0 ,"
                    + "timeZoneHours INTEGER default 0 ,"
                    + "timeZoneSeconds INTEGER default 0 "
                    + ");");

            // These UPDATEs have no WHERE clause, so they overwrite every row already in moimConf.
            // When the table has just been created it is empty, and they change nothing.
            db.execSQL("UPDATE moimConf set lastViewTimeFriendtab = " + System.currentTimeMillis());
            db.execSQL("UPDATE moimConf set timeZoneHours = " + DateTimeUtil.getGMTOffsetHours());
            db.execSQL("UPDATE moimConf set timeZoneSeconds = " + DateTimeUtil.getGMTOffsetSeconds());

            db.execSQL("CREATE TABLE IF NOT EXISTS Notices "
                    + "(_id INTEGER PRIMARY KEY autoincrement,"
                    + "title TEXT,"
                    + "createTime DATE,"
                    + "status INTEGER,"
                    + "until INTEGER);");

            db.execSQL("CREATE TABLE IF NOT EXISTS Job "
                    + "(_id INTEGER PRIMARY KEY autoincrement,"
                    + "command INTEGER,"
                    + "kind INTEGER,"
                    + "priority INTEGER,"
                    + "status INTEGER DEFAULT 0,"
                    + "jobdata TEXT,"
                    + "ntry INTEGER DEFAULT 0,"
                    + "rescode INTEGER,"
                    + "resmsg TEXT,"
                    + "regat INTEGER);");
            // Column order matters here. The index serves lookups that filter on status first,
            // then ntry and regat, with priority last.
            db.execSQL("CREATE INDEX IF NOT EXISTS job_idx ON Job(status,ntry,regat,priority);");

            db.execSQL("CREATE TABLE IF NOT EXISTS Photos "
                    + "(_id INTEGER PRIMARY KEY autoincrement,"
                    + "image BLOB,"
                    + "kind INTEGER);");

            // Without AUTOINCREMENT, SQLite may reuse the largest rowid once that row has been
            // deleted.
            db.execSQL("CREATE TABLE IF NOT EXISTS Banner "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "itemVer VARCHAR(20),"
                    + "itemDv VARCHAR(1),"
                    + "itemFlg VARCHAR(1),"
                    + "itemRt INTEGER DEFAULT 0,"
                    + "itemTitle TEXT,"
                    + "itemStDt INTEGER,"
                    + "itemEndDt INTEGER,"
                    + "itemLink TEXT,"
                    + "itemChBody TEXT,"
                    + "photoID INTEGER,"
                    + "photoIDH INTEGER"
                    + ");");

        }

        /**
         * Every statement here uses IF NOT EXISTS, so running it again leaves existing tables and
         * rows alone. Only the Members table depends on aDBVer.
         */
        private void createMoimTable(SQLiteDatabase db, int aDBVer){
            // Under SQLite affinity rules, any declared type containing CHAR, VRACHAR included,
            // gets TEXT affinity. The length in parentheses is never enforced.
            db.execSQL("CREATE TABLE IF NOT EXISTS Moim "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "title VRACHAR(100),"
                    + "description VRACHAR(200),"
                    + "gpk TEXT,"
                    + "status INTEGER,"
                    + "photoID INTEGER,"
                    + "createTime INTEGER,"
                    + "modifiedTime INTEGER,"
                    + "ownerUOPK INTEGER,"
                    + "ownerName TEXT,"
                    + "ownerPhone TEXT,"
                    + "memALLCount INTEGER,"
                    + "memACPCount INTEGER,"
                    + "sgroupID INTEGER,"
                    + "bookmark INTEGER DEFAULT 0,"
                    + "follow INTEGER DEFAULT 0,"
                    + "addmemtype INTEGER DEFAULT 0,"
                    + "allowSearch INTEGER DEFAULT 0,"
                    + "shareJoinType INTEGER DEFAULT 0,"
                    + "sharePassword TEXT,"
                    + "sharePasswordHint TEXT,"
                    + "hasGPS INTEGER DEFAULT 0,"
                    + "latitude DOUBLE DEFAULT 999,"
                    + "longitude DOUBLE DEFAULT 999,"
                    + "locName TEXT,"
                    + "memReqCount INTEGER DEFAULT 0,"
                    + "memReqRejectCount INTEGER DEFAULT 0,"
                    + "wifiMac TEXT,"
                    + "wifiSsid TEXT,"
                    + "moimType INTEGER default 0,"
                    + "moimCopk INTEGER default -1,"
                    + "cgsType INTEGER default 0,"
                    + "lastViewNotiSeq INTEGER default 0,"
                    + "lastNotiTitle TEXT,"
                    + "noViewNotiCnt INTEGER default 0,"
                    + "isSecret CHAR default 'N',"
                    + "linkedCompanyName TEXT,"
                    + "memNewReqCount INTEGER default 0,"
                    + "lastViewMemReqTime INTEGER default 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS MoimSecKeys "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "moimID INTEGER,"
                    + "secretKeyVer INTEGER,"
                    + "secretKey INTEGER,"
                    + "modifiedTime INTEGER);");
            // There is at most one key per version for each moim. Inserting a second row with the
            // same moimID and secretKeyVer fails with a constraint error.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS moimseckeys_uidx1 ON MoimSecKeys(moimID, secretKeyVer);");

            // The Members table is only created when the type is 0
            if (aDBVer == 0) {
                db.execSQL("CREATE TABLE IF NOT EXISTS Members "
                        + "(_id INTEGER PRIMARY KEY autoincrement,"
                        + "name VRACHAR(50),"
                        + "phone VRACHAR(30),"
                        + "status INTEGER,"
                        + "recordID INTEGER,"
                        + "recordPID INTEGER,"
                        + "photoID INTEGER,"
                        + "modifiedTime INTEGER,"
                        + "smallTalk TEXT,"
                        + "userID VARCHAR(30),"
                        + "uopk INTEGER,"
                        + "sync INTEGER DEFAULT 0,"
                        + "ordertag INTEGER DEFAULT 0,"
                        + "fstatus INTEGER DEFAULT 0,"
                        + "frndsTime INTEGER,"
                        + "bookmark INTEGER DEFAULT 0,"
                        + "birthday VARCHAR(10),"
                        + "follow INTEGER DEFAULT 0,"
                        + "nameset INTEGER DEFAULT 0,"
                        + "mtype INTEGER DEFAULT 0,"
                        + "secKey TEXT,"
                        + "keyExpire INTEGER DEFAULT 0);");
                db.execSQL("CREATE INDEX IF NOT EXISTS members_idx ON Members(phone,recordID);");
                db.execSQL("CREATE INDEX IF NOT EXISTS members_idx1 ON Members(status,fstatus);");
                db.execSQL("CREATE INDEX IF NOT EXISTS members_idx2 ON Members(name);");
            }
            // There is no _id column. The composite key allows each member once per moim, and a
            // repeated pair is rejected. SQLite applies the cascade only when foreign-key
            // enforcement is switched on for the connection.
            db.execSQL("CREATE TABLE IF NOT EXISTS MoimMembers "
                    + "(moimID INTEGER,"
                    + "memberID INTEGER,"
                    + "status INTEGER,"
                    + "requetbyme INTEGER DEFAULT 0,"
                    + "modifiedTime INTEGER,"
                    + "cdName TEXT,"
                    + "PRIMARY KEY(moimID, memberID),"
                    + " FOREIGN KEY(moimID) REFERENCES Moim(_id) ON DELETE CASCADE);");
            // This uses the same composite key and cascade rule as MoimMembers: one request row
            // per member per moim.
            db.execSQL("CREATE TABLE IF NOT EXISTS MoimReqMembers "
                    + "(moimID INTEGER,"
                    + "memberID INTEGER,"
                    + "status INTEGER,"
                    + "reqMsg TEXT,"
                    + "modifiedTime INTEGER,"
                    + "PRIMARY KEY(moimID, memberID),"
                    + " FOREIGN KEY(moimID) REFERENCES Moim(_id) ON DELETE CASCADE);");

            db.execSQL("CREATE TABLE IF NOT EXISTS MoimSchedule "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "msSeq INTEGER,"
                    + "moimID INTEGER,"
                    + "uopk INTEGER,"
                    + "ezCal TEXT,"
                    + "attendYn CHAR default 'N',"
                    + "regTime INTEGER, "
                    + "isSecret CHAR default 'N',"
                    + "encoded INTEGER default 0, "
                    + "secretKeyVer INTEGER default -1 "
                    + " );");
            // msSeq is unique, so each schedule exists only once locally.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS moimsechedule_uidx1 ON MoimSchedule(msSeq);");
            db.execSQL("CREATE INDEX IF NOT EXISTS moimsechedule_idx1 ON MoimSchedule(moimID);");

            db.execSQL("CREATE TABLE IF NOT EXISTS MoimScheduleDay "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "msSeq INTEGER,"
                    + "moimID INTEGER,"
                    + "attendDh INTEGER,"
                    + "stTime INTEGER,"
                    + "endTime INTEGER,"
                    + "alrimTime INTEGER,"
                    + "alrimStatus INTEGER default 0,"
                    + "allDay INTEGER default 0, "
                    + "regTime INTEGER "
                    + " );");
            // There is one day row for each (msSeq, attendDh) pair. A duplicate insert fails.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS moimsecheduleday_uidx1 ON MoimScheduleDay(msSeq,attendDh);");
            db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleday_idx1 ON MoimScheduleDay(msSeq,stTime,endTime);");
            db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleday_idx2 ON MoimScheduleDay(moimID,stTime,endTime);");
            db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleday_idx3 ON MoimScheduleDay(alrimTime);");

            db.execSQL("CREATE TABLE IF NOT EXISTS MoimScheduleAttend "
                    + "(_id INTEGER PRIMARY KEY,"
                    + "msSeq INTEGER,"
                    + "msdSeq INTEGER,"
                    + "moimID INTEGER,"
                    + "uopk INTEGER,"
                    + "attendYn CHAR default 'N',"
                    + "regTime INTEGER "
                    + " );");
            // Each user has at most one attendance row per schedule day.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS moimsecheduleattend_uidx1 ON MoimScheduleAttend(msdSeq,uopk);");
            db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleattend_idx1 ON MoimScheduleAttend(msSeq,msdSeq,uopk);");
            db.execSQL("CREATE INDEX IF NOT EXISTS moimsecheduleattend_idx2 ON MoimScheduleAttend(moimID);");

        }

        /**
         * This creates the chat tables and their indexes. Nothing is dropped, so stored messages
         * and rooms survive repeated calls.
         */
        private void createChatTable(SQLiteDatabase db){
            db.execSQL("CREATE TABLE IF NOT EXISTS ChatRoom "
                    + "(_id INTEGER PRIMARY KEY autoincrement,"
                    + "title VRACHAR(100),"
                    + "createTime INTEGER,"
                    + "status INTEGER,"
                    + "bgImage VARCHAR(50),"
                    + "bgColor VARCHAR(20),"
                    + "fontStyle VARCHAR(20),"
                    + "fontSize INTEGER,"
                    + "roomNum TEXT,"
                    + "notiset INTEGER DEFAULT 1,"
                    + "unreadCnt INTEGER,"
                    + "photoID INTEGER,"
                    + "roomType VARCHAR(1) NOT NULL,"
                    + "roomExtInfo TEXT,"
                    + "sgroupID INTEGER,"
                    + "timerSet INTEGER DEFAULT 0,"
                    + "lastReadMsgId INTEGER DEFAULT 0,"
                    + "sentReadMsgId INTEGER DEFAULT 0,"
                    + "isSecure INTEGER DEFAULT 0,"
                    + "secureKey TEXT,"
                    + " spamInviteUopk INTEGER DEFAULT 0);");
            db.execSQL("CREATE TABLE IF NOT EXISTS ChatRoomSecKeys "
                    + "(_id INTEGER PRIMARY KEY autoincrement,"
                    + "roomID INTEGER,"
                    + "secretKeyVer INTEGER,"
                    + "secretKey INTEGER,"
                    + "modifiedTime INTEGER);");
            // There is at most one key per version for each chat room. Inserting the same roomID
            // and secretKeyVer twice is rejected.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS chatroomseckeys_uidx1 ON ChatRoomSecKeys(roomID, secretKeyVer);");
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_roomid_idx ON ChatRoom(roomNum);");
            // There is one row per member per room. Rows are removed with their ChatRoom only
            // while foreign-key enforcement is on.
            db.execSQL("CREATE TABLE IF NOT EXISTS ChatMembers "
                    + "(roomID INTEGER,"
                    + "memberID INTEGER,"
                    + "status INTEGER,"
                    + "firstMsgId INTEGER DEFAULT 0,"
                    + "lastMsgId INTEGER DEFAULT 0,"
                    + "PRIMARY KEY(roomID, memberID),"
                    + " FOREIGN KEY(roomID) REFERENCES ChatRoom(_id) ON DELETE CASCADE);");
            // This index covers filtering a room's members by their first and last message ids.
            db.execSQL("CREATE INDEX IF NOT EXISTS chatmember_idx ON ChatMembers(roomID,firstMsgId,lastMsgId);");
            db.execSQL("CREATE TABLE IF NOT EXISTS Chat "
                    + "(_id INTEGER PRIMARY KEY autoincrement,"
                    + "roomID INTEGER,"
                    + "memberID INTEGER,"
                    + "type INTEGER,"
                    + "data TEXT,"
                    + "createTime INTEGER,"
                    + "status INTEGER,"
                    + "unreadCnt INTEGER,"
                    + "photoID INTEGER,"
                    + "msgID INTEGER,"
                    + "inEmo CHAR DEFAULT 'N',"
                    + "senderUopk INTEGER,"
                    + "senderPhone VRACHAR(30),"
                    + "senderName VRACHAR(50),"
                    + "timerSet INTEGER DEFAULT 0,"
                    + "timerSetSTime INTEGER DEFAULT 253370765569,"
                    + "attFileNum INTEGER DEFAULT 0,"
                    + "encoded INTEGER DEFAULT 0,"
                    + "searchField TEXT,"
                    + "secretKeyVer INTEGER DEFAULT 0);");
            // This index covers reading a room's messages in createTime order.
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_idx ON Chat(roomID,createTime);");
            // This index covers finding a message by roomID and msgID.
            db.execSQL("CREATE INDEX IF NOT EXISTS chat_idx1 ON Chat(roomID,msgID);");


        }

        /**
         * This rebuilds the NameOrder and LinkApp lookup tables from scratch on every call.
         */
        private void createEtcTable(SQLiteDatabase db){
            // NameOrder is dropped first so the fixed rows below are rebuilt exactly once per run,
            // with no duplicate rows.
            db.execSQL("DROP TABLE IF EXISTS NameOrder");
            db.execSQL("CREATE TABLE IF NOT EXISTS NameOrder (name VARCHAR(20), ordertag INTEGER DEFAULT 0); ");
            // ordertag is the sort rank for each name group: digits, then '#', then uppercase,
            // then lowercase, then the Korean initial consonants.
            db.execSQL("INSERT INTO NameOrder VALUES('0~9',0);");
            db.execSQL("INSERT INTO NameOrder VALUES('#',1);");
            db.execSQL("INSERT INTO NameOrder VALUES('A~Z',2);");
            db.execSQL("INSERT INTO NameOrder VALUES('a~z',3);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㄱ',4);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㄴ',5);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㄷ',6);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㄹ',7);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅁ',8);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅂ',9);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅅ',10);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅇ',11);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅈ',12);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅊ',13);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅋ',14);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅍ',15);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅌ',16);");
            db.execSQL("INSERT INTO NameOrder VALUES('ㅎ',17);");


            // LinkApp is dropped and recreated empty, so whatever rows it held before are
            // discarded.
            db.execSQL("DROP TABLE IF EXISTS LinkApp");
            db.execSQL("CREATE TABLE IF NOT EXISTS LinkApp (_id INTEGER PRIMARY KEY,"
                    + "ver INTEGER,"
                    + "ext VARCHAR(10),"
                    + "name TEXT,"
                    + "pack TEXT);");
            db.execSQL("CREATE INDEX IF NOT EXISTS linkapp_idx ON LinkApp(ext);");
        }

        private void createEmoticonTable(SQLiteDatabase db) {
            // Emoticon is dropped before it is recreated, so the seed rows below never pile up on
            // a second run. Any lastused values already stored are lost.
            db.execSQL("DROP TABLE IF EXISTS Emoticon");
            db.execSQL("CREATE TABLE IF NOT EXISTS Emoticon " +
                    "(_id INTEGER PRIMARY KEY autoincrement,name TEXT,kind INTEGER,type INTEGER DEFAULT 0,rctype INTEGER DEFAULT 0," +
                    "rcuri TEXT," +
                    "gname TEXT," +
                    "authtype INTEGER NOT NULL," +
                    "lastused INTEGER," +
                    "sendtype INTEGER DEFAULT 0);");

            db.execSQL("CREATE INDEX IF NOT EXISTS emoticon_idx ON Emoticon(name);");
            db.execSQL("CREATE INDEX IF NOT EXISTS emoticon_idx ON Emoticon(type);");
            db.execSQL("CREATE INDEX IF NOT EXISTS emoticon_idx1 ON Emoticon(gname,type);");



            // This is the group row for the buttery set, with type 0 and lastused 1. The rows in
            // the loop below are the individual items, with type 1 and sendtype 0.
            db.execSQL("INSERT INTO Emoticon (name,gname,kind,type,rctype,rcuri,authtype,lastused) VALUES('buttery','buttery',0,0,1,'emo/buttery/18.png',1,1);");
            String[] butteryname = ChatTools.butteryNames;
            // The bound here is a fixed 20, not the array length, so ChatTools.butteryNames must
            // hold at least 20 entries or this throws ArrayIndexOutOfBoundsException. Entry i is
            // paired with the image file i, so emo/buttery/0.png through emo/buttery/19.png.
            for ( int i = 0; i < 20; i++) {
                // Each name is spliced into a quoted SQL literal, so a name containing a single
                // quote would break the statement.
                db.execSQL("INSERT INTO Emoticon (name,gname,kind,type,rctype,rcuri,authtype,sendtype) VALUES('"+butteryname[i]+"','buttery',0,1,1,'emo/buttery/" + i + ".png',1,0);");
            }


            // This is the blacy group row, built the same way as the buttery one. Its loop below
            // follows the array length, so any number of names works.
            db.execSQL("INSERT INTO Emoticon (name,gname,kind,type,rctype,rcuri,authtype,lastused) VALUES('blacy','blacy',0,0,1,'emo/blacy/9.png',1,1);");
            String[] blacyname = ChatTools.blacyNames;
            for ( int i = 0; i < blacyname.length; i++) {
                db.execSQL("INSERT INTO Emoticon (name,gname,kind,type,rctype,rcuri,authtype,sendtype) VALUES('"+blacyname[i]+"','blacy',0,1,1,'emo/blacy/" + i + ".png',1,0);");
            }
        }

        private void createAlrimSoundTable(SQLiteDatabase db) {
            // AlrimSound is dropped first so the three seed rows are never duplicated.
            db.execSQL("DROP TABLE IF EXISTS AlrimSound");
            db.execSQL("CREATE TABLE IF NOT EXISTS AlrimSound (_id INTEGER PRIMARY KEY autoincrement,title VARCHAR(20)" +
                    ",filePath VARCHAR(100));");
            db.execSQL("INSERT INTO AlrimSound (TITLE,FILEPATH) VALUES('lb_alrim_sound1','ns_01.mp3');");
            db.execSQL("INSERT INTO AlrimSound (TITLE,FILEPATH) VALUES('lb_alrim_sound2','ns_02.mp3');");
            db.execSQL("INSERT INTO AlrimSound (TITLE,FILEPATH) VALUES('lb_alrim_sound3','ns_03.mp3');");

        }

        /**
         * This recreates RecvVCards empty on every call, together with its lookup index on type,
         * fileno and name.
         */
        private void createRecvVCardsTable(SQLiteDatabase db) {
            //RecvVCards
            db.execSQL("DROP TABLE IF EXISTS RecvVCards");
            db.execSQL("CREATE TABLE IF NOT EXISTS RecvVCards (_id INTEGER PRIMARY KEY autoincrement,type INTEGER DEFAULT 0,fileno INTEGER," +
                    "name VARCHAR(50),phone VARCHAR(30),ordertag INTEGER,vcard VARCHAR(200));");
            db.execSQL("CREATE INDEX IF NOT EXISTS recvvcards_idx ON RecvVCards(type,fileno,name);");

        }

        private void createSendVCardsTable(SQLiteDatabase db) {
            // SendVCards is dropped and recreated empty, so its rows do not survive this call.
            db.execSQL("DROP TABLE IF EXISTS SendVCards");
            db.execSQL("CREATE TABLE IF NOT EXISTS SendVCards (_id INTEGER PRIMARY KEY autoincrement,type INTEGER DEFAULT 0,fileno INTEGER," +
                    "name VARCHAR(50),phone VARCHAR(30),ordertag INTEGER,vcard VARCHAR(200));");
            db.execSQL("CREATE INDEX IF NOT EXISTS sendvcards_idx ON SendVCards(type,fileno,name);");
        }

        private void createFontFacesTable(SQLiteDatabase db) {
            // FontFaces is dropped first so the three seed rows appear only once.
            db.execSQL("DROP TABLE IF EXISTS FontFaces");
            db.execSQL("CREATE TABLE IF NOT EXISTS FontFaces (_id INTEGER PRIMARY KEY autoincrement,facename VARCHAR(20),resource VARCHAR(20));");
            db.execSQL("INSERT INTO FontFaces (facename,resource) VALUES('sans','sans');");
            db.execSQL("INSERT INTO FontFaces (facename,resource) VALUES('serif','serif');");
            db.execSQL("INSERT INTO FontFaces (facename,resource) VALUES('monospace','monospace');");
        }

		// Creates the board tables (Board, BMMap, BoardReply) and the WIFIHistory table.
		private void createBoardTable(SQLiteDatabase db) {
			// Every CREATE here uses IF NOT EXISTS, so running this against an existing database
			// changes nothing. A column added to one of these strings will not appear in a table
			// that already exists. Board columns are literals, not tied to any column-constant
			// class. Board's _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse
			// the highest id after that row is deleted.
			String SQL = "CREATE TABLE IF NOT EXISTS Board (_id INTEGER PRIMARY KEY,uopk INTEGER,writerUdpk INTEGER,writerName VARCHAR(50),writerPhone VARCHAR(30),createdTime INTEGER,modifiedTime INTEGER,fileID INTEGER,fileType INTEGER,fileWidth INTEGER,fileHeight INTEGER,existThumb INTEGER,extraData TEXT,message TEXT,thumbData TEXT,symCnt INTEGER DEFAULT 0,repCnt INTEGER DEFAULT 0,hasGPS INTEGER DEFAULT 0,latitude DOUBLE,longitude DOUBLE,isShare INTEGER DEFAULT 0,isSymed INTEGER DEFAULT 0,ver INTEGER DEFAULT 0,freq INTEGER DEFAULT 0,hasShareFile INTEGER DEFAULT 0,isRecent INTEGER DEFAULT 0,locName TEXT,sgroupID INTEGER,targetPks TEXT,bType INTEGER DEFAULT 0,bookmark INTEGER DEFAULT 0,wifiSSID TEXT,wifiBSSID TEXT,sfileDNInfo TEXT,timerSet INTEGER DEFAULT 0,qsExists INTEGER DEFAULT 0,wifiTags TEXT,isSecret CHAR default 'N',targetMoimID INTEGER DEFAULT 0,secretKeyVer INTEGER DEFAULT 0,encoded INTEGER DEFAULT 0,hiddenProfile INTEGER DEFAULT 0,friendRelation INTEGER DEFAULT 0,afImg TEXT,afThumb TEXT);";
			
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS board_idx2 ON Board(isRecent);";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS board_idx3 ON Board(bookmark);";
			db.execSQL(SQL);

			// BMMap has no key or unique constraint, so a repeated (mid, bid, type) row is
			// accepted. Its index leads with type, so it serves lookups on type or on type and
			// mid, not on mid alone.
			SQL = "CREATE TABLE IF NOT EXISTS BMMap (mid INTEGER NOT NULL,bid INTEGER NOT NULL,type INTEGER DEFAULT 0);";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS bmmap_idx ON BMMap(type,mid);";
			db.execSQL(SQL);

			// parentBNO is NOT NULL, so every reply insert must supply it; its index serves
			// fetching the replies of one post.
			SQL = "CREATE TABLE IF NOT EXISTS BoardReply (_id INTEGER PRIMARY KEY,uopk INTEGER,writerUdpk INTEGER,writerName VARCHAR(50),writerPhone VARCHAR(30),createdTime INTEGER,modifiedTime INTEGER,fileID INTEGER,fileType INTEGER,fileWidth INTEGER,fileHeight INTEGER,existThumb INTEGER,extraData TEXT,message TEXT,thumbData TEXT,isShare INTEGER DEFAULT 0,ver INTEGER DEFAULT 0,freq INTEGER DEFAULT 0,hasShareFile INTEGER DEFAULT 0,parentBNO NOT NULL,sfileDNInfo TEXT,timerSet INTEGER DEFAULT 0,targetPks TEXT,ownerOnly INTEGER DEFAULT 0,qsExists INTEGER DEFAULT 0,isSecret CHAR default 'N',targetMoimID INTEGER DEFAULT 0,secretKeyVer INTEGER DEFAULT 0,encoded INTEGER DEFAULT 0,hiddenProfile INTEGER DEFAULT 0,friendRelation INTEGER DEFAULT 0,afImg TEXT,afThumb TEXT);";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS boardreply_idx1 ON BoardReply(parentBNO);";
			db.execSQL(SQL);

			// isBookmark defaults to 1, so a row inserted without it counts as bookmarked. The
			// other flag and time columns default to 0.
			SQL = "CREATE TABLE IF NOT EXISTS WIFIHistory ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ WIFIHistoryColumns.SKEY + " INTEGER,"
					+ WIFIHistoryColumns.NAME + " TEXT,"
					+ WIFIHistoryColumns.WIFISSID + " TEXT,"
					+ WIFIHistoryColumns.WIFIBSSID + " TEXT,"
					+ WIFIHistoryColumns.HASGPS + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.LATITUDE + " DOUBLE,"
					+ WIFIHistoryColumns.LONGITUDE + " DOUBLE,"
					+ WIFIHistoryColumns.LOCNAME + " TEXT,"
					+ WIFIHistoryColumns.REGTIME + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.WIFIPW + " TEXT,"
					+ WIFIHistoryColumns.MEMO + " TEXT,"
					+ WIFIHistoryColumns.ISBOOKMARK
					+ " INTEGER DEFAULT 1,"
					+ WIFIHistoryColumns.ISSHARE + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.ICONTYPE + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.ATTATINFOS + " TEXT, "
					+ WIFIHistoryColumns.WIFIPWSHARETYPE + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.OWNERUOPK + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.BOOKMARKTIME + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.SHARETIME + " INTEGER DEFAULT 0 ,"
					+ WIFIHistoryColumns.WIFIKEY + " INTEGER DEFAULT 0 "
					+ " );";
			db.execSQL(SQL);
		}

		private void createSharedTable(SQLiteDatabase db) {
			// TYPE defaults to 9, the value of SGroupColumns.TYPE_DEFAULT; keep the two equal.
			// Tables with AUTOINCREMENT never reuse an _id, even after deletes.
			String SQL = "CREATE TABLE IF NOT EXISTS SGroup ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ SGroupColumns.NAME + " TEXT," + SGroupColumns.TYPE
					+ " INTEGER DEFAULT 9," + SGroupColumns.SGPK
					+ " INTEGER," + SGroupColumns.LINKTYPE
					+ " INTEGER DEFAULT 0," + SGroupColumns.LINKID
					+ " INTEGER," + SGroupColumns.LINKBNO + " INTEGER,"
					+ SGroupColumns.LINKREBNO + " INTEGER,"
					+ SGroupColumns.AUTONAME + " INTEGER DEFAULT 0,"
					+ SGroupColumns.REGTIME + " INTEGER,"
					+ SGroupColumns.TIMERSET + " INTEGER DEFAULT 0,"
					+ SGroupColumns.DELETED + " INTEGER DEFAULT 0"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS sgroup_idx ON SGroup("
					+ SGroupColumns.TYPE + "," + SGroupColumns.SGPK + ");";
			db.execSQL(SQL);

			SQL = "CREATE TABLE IF NOT EXISTS SFile ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ SFileColumns.TYPE + " INTEGER DEFAULT 0,"
					+ SFileColumns.NAME + " TEXT," + SFileColumns.PATH
					+ " TEXT," + SFileColumns.UPCOUNT
					+ " INTEGER DEFAULT 0," + SFileColumns.REGTIME
					+ " INTEGER"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS sfile_idx ON SFile("
					+ SFileColumns.TYPE + "," + SFileColumns.REGTIME + ");";
			db.execSQL(SQL);

			// Neither SGFMap nor SGUMap has a unique constraint, so nothing in the schema rejects
			// a repeated pair.
			SQL = "CREATE TABLE IF NOT EXISTS SGFMap ("
					+ SGFMapColumns.GID + " INTEGER,"
					+ SGFMapColumns.FID + " INTEGER"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS sgfmap_idx ON SGFMap("
					+ SGFMapColumns.GID + "," + SGFMapColumns.FID + ");";
			db.execSQL(SQL);

			SQL = "CREATE TABLE IF NOT EXISTS SGUMap ("
					+ SGUMapColumns.GID + " INTEGER,"
					+ SGUMapColumns.UID + " INTEGER,"
					+ SGUMapColumns.TYPE + " INTEGER DEFAULT 0"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS sgumap_idx ON SGUMap("
					+ SGUMapColumns.GID + "," + SGUMapColumns.TYPE + ","
					+ SGUMapColumns.UID + ");";
			db.execSQL(SQL);
			
			// createSHistory in turn calls createSHistory4Ext, so this one call creates every
			// table from SGroup through RelayRequest.
			createSHistory(db);
		}
		
		private void createSHistory(SQLiteDatabase db) {
			// updown defaults to 0, which is UPDOWN_UP. status has no default and stays NULL
			// unless set. alternateProfileCode defaults to -1.
			String SQL = "CREATE TABLE IF NOT EXISTS SHistory ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ SHistoryColumns.UPDOWN + " INTEGER DEFAULT 0,"
					+ SHistoryColumns.TARGETUOPK + " INTEGER,"
					+ SHistoryColumns.TARGETUDPK + " INTEGER,"
					+ SHistoryColumns.TARGETPHONE + " VRACHAR(30),"
					+ SHistoryColumns.SGSEQ + " INTEGER,"
					+ SHistoryColumns.FILEID + " INTEGER,"
					+ SHistoryColumns.FILEUID + " INTEGER,"
					+ SHistoryColumns.FILENAME + " TEXT,"
					+ SHistoryColumns.FILESIZE + " INTEGER DEFAULT 0,"
					+ SHistoryColumns.OFFSET
					+ " INTEGER DEFAULT 0,"
					+ SHistoryColumns.TRANSBYTES + " INTEGER DEFAULT 0,"
					+ SHistoryColumns.STATUS + " INTEGER,"
					+ SHistoryColumns.NTRY + " INTEGER DEFAULT 0, "
					+ SHistoryColumns.REGTIME + " INTEGER,"
					+ SHistoryColumns.SAVEDPATH + " TEXT,"
					+ SHistoryColumns.DOWNURL + " TEXT,"
					+ SHistoryColumns.ALTERNATEPROFILECODE 
					+ " INTEGER default -1"
					+ ");";
			db.execSQL(SQL);
			// Two indexes, each ending in fileId, serve per-file lookups by either target key.
			SQL = "CREATE INDEX IF NOT EXISTS shistory_idx ON SHistory("
					+ SHistoryColumns.TARGETUOPK + "," + SHistoryColumns.FILEID + ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS shistory_idx1 ON SHistory("
					+ SHistoryColumns.TARGETUDPK + "," + SHistoryColumns.FILEID + ");";
			db.execSQL(SQL);
			
			createSHistory4Ext(db);
		}
		
		private void createSHistory4Ext(SQLiteDatabase db) {
			String SQL = "CREATE TABLE IF NOT EXISTS SHistoryLinkerMap ("
					+ 	SHistoryLinkerMapColumns.FILEID + " INTEGER,"
					+ 	SHistoryLinkerMapColumns.UDPK + " INTEGER"
					+ ");";
			db.execSQL(SQL);

			// punchID is INTEGER PRIMARY KEY, the rowid alias, so inserting an existing punchID
			// fails unless a conflict clause is given. regTime here is filled by CURRENT_TIMESTAMP
			// as UTC text in 'YYYY-MM-DD HH:MM:SS' form, unlike the INTEGER regTime columns
			// elsewhere.
			SQL = "CREATE TABLE IF NOT EXISTS PunchIDHistory ("
					+ PunchIDHistColumns.PUNCHID + " INTEGER PRIMARY KEY,"
					+ PunchIDHistColumns.PRSDATA + " TEXT,"
					+ PunchIDHistColumns.REGTIME + " DATETIME DEFAULT CURRENT_TIMESTAMP" 
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE TABLE IF NOT EXISTS PunchFailedHistory ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ PunchFailedHistColumns.PUNCHID + " INTEGER,"
					+ PunchFailedHistColumns.TARGETUDPK + " INTEGER,"
					+ PunchFailedHistColumns.TARGETPUNCHID + " INTEGER,"
					+ PunchFailedHistColumns.REGTIME + " DATETIME DEFAULT CURRENT_TIMESTAMP"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS pfh_idx ON PunchFailedHistory("
					+ PunchFailedHistColumns.TARGETUDPK + "," 
					+ PunchFailedHistColumns.PUNCHID + ");";
			db.execSQL(SQL);
			
			// lastStatus defaults to 0, which is RelayRequestColumns.LS_REQUESTED.
			SQL = "CREATE TABLE IF NOT EXISTS RelayRequest ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ RelayRequestColumns.TARGETUDPK + " INTEGER,"
					+ RelayRequestColumns.SERVERIP + " TEXT,"
					+ RelayRequestColumns.SERVERPORT + " INTEGER,"
					+ RelayRequestColumns.SERVERKEY + " TEXT,"
					+ RelayRequestColumns.REGTIME + " INTEGER DEFAULT 0,"
					+ RelayRequestColumns.LASTSTATUS + " INTEGER DEFAULT 0,"
					+ RelayRequestColumns.LASTWTIME + " INTEGER DEFAULT 0"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS relayreq_idx ON RelayRequest("
					+ RelayRequestColumns.TARGETUDPK + ");";
			db.execSQL(SQL);
		}
		
		/**
		 * IF EXISTS lets this run on a database that lacks any of these tables. Dropping a table
		 * also drops its indexes, so none are dropped separately. The list includes tables not
		 * created in this class.
		 */
		private void dropDatabase(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS NameOrder");
			db.execSQL("DROP TABLE IF EXISTS moimConf");
			db.execSQL("DROP TABLE IF EXISTS Moim");
			db.execSQL("DROP TABLE IF EXISTS MoimSecKeys");
			db.execSQL("DROP TABLE IF EXISTS MoimMembers");
			db.execSQL("DROP TABLE IF EXISTS MoimReqMembers");
			db.execSQL("DROP TABLE IF EXISTS " + MoimScheduleColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MoimScheduleDayColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MoimScheduleAttendColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS ChatRoom");
			db.execSQL("DROP TABLE IF EXISTS ChatRoomSecKeys");
			db.execSQL("DROP TABLE IF EXISTS ChatMembers");
			db.execSQL("DROP TABLE IF EXISTS Chat");
			db.execSQL("DROP TABLE IF EXISTS Members");
			db.execSQL("DROP TABLE IF EXISTS Notices");
			db.execSQL("DROP TABLE IF EXISTS Photos");
			db.execSQL("DROP TABLE IF EXISTS Job");
			db.execSQL("DROP TABLE IF EXISTS Banner");
			db.execSQL("DROP TABLE IF EXISTS contacts");
			db.execSQL("DROP TABLE IF EXISTS contactsnamemap");
			db.execSQL("DROP TABLE IF EXISTS AlrimSound");
			db.execSQL("DROP TABLE IF EXISTS RecvVCards");
			db.execSQL("DROP TABLE IF EXISTS SendVCards");
			db.execSQL("DROP TABLE IF EXISTS FontFaces");
			db.execSQL("DROP TABLE IF EXISTS Board");
			db.execSQL("DROP TABLE IF EXISTS BoardReply");
			db.execSQL("DROP TABLE IF EXISTS BMMap");
			db.execSQL("DROP TABLE IF EXISTS " + SGroupColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SFileColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SGFMapColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SGUMapColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SHistoryColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SHistoryLinkerMapColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PunchIDHistColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PunchFailedHistColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + RelayRequestColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + LinkAppColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + EmoticonColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WIFIHistoryColumns.TABLE);
		}

    }

	
	/**
	 * These values match the SGroup.type column, whose default is TYPE_DEFAULT.
	 */
	public static final class SGroupColumns implements BaseColumns {
		public static final int TYPE_ALL = 0;
		public static final int TYPE_PRIVATE = 3;
		public static final int TYPE_DEFAULT = 9;

		public static final int LINKTYPE_CHAT = 1;

		/**
		 * Every TABLE value in these classes is also used by dropDatabase, so a rename there
		 * leaves the old table in place.
		 */
		public static final String TABLE = "SGroup";
		public static final String NAME = "name";
		public static final String TYPE = "type";
		public static final String SGPK = "sgpk";
		public static final String LINKTYPE = "linkType";
		public static final String LINKID = "linkID";
		public static final String LINKBNO = "linkBno";
		public static final String LINKREBNO = "linkReBno";
		public static final String AUTONAME = "autoname";
		public static final String REGTIME = "regTime";
		public static final String TIMERSET = "timerSet";
		public static final String DELETED = "deleted";
	}

	public static final class SFileColumns implements BaseColumns {
		public static final String TABLE = "SFile";
		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String PATH = "path";
		public static final String UPCOUNT = "upcount";
		public static final String REGTIME = "regTime";
	}

	public static final class SGFMapColumns {
		public static final String TABLE = "SGFMap";
		public static final String GID = "gid";
		public static final String FID = "fid";
	}

	public static final class SGUMapColumns {
		public static final String TABLE = "SGUMap";
		public static final String GID = "gid";
		public static final String UID = "uid";
		public static final String TYPE = "type";
	}

	public static final class SHistoryColumns implements BaseColumns {
		public static final String TABLE = "SHistory";
		public static final String UPDOWN = "updown";
		/**
		 * Stored in SHistory.updown; the column default 0 equals UPDOWN_UP.
		 */
		public static final int UPDOWN_UP = 0;
		public static final int UPDOWN_DOWN = 1;
		public static final int UPDOWN_SUBUP = 2;
		public static final int UPDOWN_CLOUD = 10;
		public static final String TARGETUOPK = "targetUopk";
		public static final String TARGETUDPK = "targetUdpk";
		public static final String TARGETPHONE = "targetPhone";
		public static final String SGSEQ = "sgseq";
		public static final String FILEID = "fileId";
		public static final String FILEUID = "fileUId";
		public static final String FILENAME = "fileName";
		public static final String FILESIZE = "fileSize";
		public static final String OFFSET = "offset";
		public static final String TRANSBYTES = "transBytes";
		public static final String STATUS = "status";
		public static final String NTRY = "ntry";
		public static final String REGTIME = "regTime";
		public static final String SAVEDPATH = "savedPath";
		public static final String DOWNURL = "downUrl";
		public static final String ALTERNATEPROFILECODE = "alternateProfileCode";

		public static final String FAILREASON = "failReason";

		/**
		 * Status codes are stored in SHistory.status, so existing numbers must not change. From -2
		 * through 15 the upload codes are even and the download codes odd, e.g. UPFAIL 4 / DNFAIL
		 * 5. STATUS_DOWNLOAD_CLOUD = 20 does not follow that pattern.
		 */
		public static final int STATUS_DNASKED = -1;
		public static final int STATUS_UPASKED = -2;

		public static final int STATUS_UPACCEPT = 0;
		public static final int STATUS_DNACCEPT = 1;

		public static final int STATUS_UPLOADING = 2;
		public static final int STATUS_DOWNLOADING = 3;

		public static final int STATUS_UPFAIL = 4;
		public static final int STATUS_DNFAIL = 5;
		public static final int STATUS_UPFAIL_NOMORE = 12;
		public static final int STATUS_DNFAIL_NOMORE = 13;
		public static final int STATUS_DNFAIL_FILENOTFOUND = 15;

		public static final int STATUS_UPDONE = 6;
		public static final int STATUS_DNDONE = 7;

		public static final int STATUS_UPREJECT = 8;
		public static final int STATUS_DNREJECT = 9;

		public static final int STATUS_UPCANCEL = 10;
		public static final int STATUS_DNCANCEL = 11;
		
		public static final int STATUS_DOWNLOAD_CLOUD = 20;
	}

	public static final class SHistoryLinkerMapColumns {
		public static final String TABLE = "SHistoryLinkerMap";
		public static final String FILEID = "fileId";
		public static final String UDPK = "udpk";
	}
	public static final class PunchIDHistColumns {
		public static final String TABLE = "PunchIDHistory";
		public static final String PUNCHID = "punchID";
		public static final String PRSDATA = "prsData";
		public static final String REGTIME = "regTime";
	}
	public static final class PunchFailedHistColumns implements BaseColumns {
		public static final String TABLE = "PunchFailedHistory";
		public static final String PUNCHID = "punchID";
		public static final String TARGETUDPK = "targetUdpk";
		public static final String TARGETPUNCHID = "targetPunchID";
		public static final String REGTIME = "regTime";
	}
	public static final class RelayRequestColumns implements BaseColumns {
		public static final String TABLE = "RelayRequest";
		public static final String TARGETUDPK = "targetUdpk";
		public static final String SERVERIP = "serverIp";
		public static final String SERVERPORT = "serverPort";
		public static final String SERVERKEY = "serverKey";
		public static final String REGTIME = "regTime";
		public static final String LASTSTATUS = "lastStatus";
		public static final String LASTWTIME = "lastWTime";
		

		/**
		 * Stored in RelayRequest.lastStatus. The values skip numbers (0, 1, 2, 5, 9), so an array
		 * indexed by status or a contiguous range check would not line up.
		 */
		public static final int LS_REQUESTED = 0;
		public static final int LS_RECEIVED = 1;
		public static final int LS_CONNECTED = 2;
		public static final int LS_STARTED = 5;
		public static final int LS_ENDED = 9;
	}
	
	public static final class LinkAppColumns implements BaseColumns {
		public static final String TABLE = "LinkApp";
		public static final String EXT = "ext";
		public static final String PACK = "pack";
		public static final String NAME = "name";
		public static final String VER = "ver";
	}
	
	public static final class EmoticonColumns implements BaseColumns {
		public static final String TABLE = "Emoticon";
		public static final String GROUPNAME = "gname";
		public static final String TYPE = "type";
		public static final String KIND = "kind";
		public static final String AUTHTYPE = "authtype";
		public static final String LASTUSED = "lastused";
		public static final String NAME = "name";
		public static final String RCTYPE = "rctype";
		public static final String RCURI = "rcuri";
		public static final String SENDTYPE = "sendtype";
	}
	
	/**
	 * These strings are the column names used in the WIFIHistory CREATE. Changing one renames the
	 * column only in newly created databases.
	 */
	public static final class WIFIHistoryColumns implements BaseColumns {
		public static final String TABLE = "WIFIHistory";
		public static final String SKEY = "sKey";
		public static final String NAME = "name";
		public static final String WIFISSID = "wifiSSID";
		public static final String WIFIBSSID = "wifiBSSID";
		public static final String HASGPS = "hasGPS";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String LOCNAME = "locName";
		public static final String REGTIME = "regTime";
		public static final String WIFIPW = "wifiPw";
		public static final String MEMO = "memo";
		public static final String ISBOOKMARK = "isBookmark";
		public static final String ISSHARE = "isShare";
		public static final String ICONTYPE = "iconType";
		public static final String ATTATINFOS = "attatInfos";
		public static final String WIFIPWSHARETYPE = "wifiPwShareType";
		public static final String OWNERUOPK = "ownerUopk";
		public static final String BOOKMARKTIME = "bookmarkTime";
		public static final String SHARETIME = "shareTime";
		public static final String WIFIKEY = "wifiKey";
	}

	public static final class MoimScheduleColumns implements BaseColumns {
		public static final String TABLE = "MoimSchedule";
		public static final String MOIMID = "moimID";
		public static final String MSSEQ = "msSeq";
		public static final String UOPK = "uopk";
		public static final String REGTIME = "regTime";

		public static final String ATTENDYN = "attendYn";
		public static final String ENCODED = "encoded";
		public static final String EZCAL = "ezCal";
		public static final String ISSECRET = "isSecret";
		public static final String SECRETKEYVER = "secretKeyVer";

	}
	
	public static final class MoimScheduleDayColumns implements BaseColumns {
		public static final String TABLE = "MoimScheduleDay";
		
		public static final String MOIMID = "moimID";
		public static final String MSSEQ = "msSeq";
		public static final String STTIME = "stTime";
		public static final String ENDTIME = "endTime";
		public static final String ALLDAY = "allDay";
		public static final String ATTENDDH = "attendDh";

		public static final String ALRIMTIME = "alrimTime";
		public static final String ALRIMSTATUS = "alrimStatus";

		public static final String REGTIME = "regTime";
	}

	public static final class MoimScheduleAttendColumns implements BaseColumns {
		public static final String TABLE = "MoimScheduleAttend";

		public static final String MOIMID = "moimID";
		public static final String MSSEQ = "msSeq";
		public static final String MSDSEQ = "msdSeq";
		public static final String UOPK = "uopk";

		public static final String ATTENDYN = "attendYn";
		public static final String REGTIME = "regTime";
	}

	/*
	 * Holds only table and column name constants. Each nested class gives one table name in TABLE plus
	 * its column names. Classes that implement BaseColumns also inherit _ID ("_id") and _COUNT
	 * ("_count"); the others do not.
	 */

	public static final class ConfigColumns implements BaseColumns {
		//글로벌 설정만 담는다.
		public static final String TABLE = "moimConf";
		public static final String VERSION = "version";
		public static final String UDPK = "udpk";
		public static final String FIRSTAUTHTIME = "firstAuthTime";
		public static final String IMEI = "imei";
		public static final String PHONENUM = "phoneNum";
		public static final String COUNTRYCODE = "countryCode";
		public static final String LANGUAGECODE = "languageCode";	//"ko"
		public static final String TIMEZONEHOURS = "timeZoneHours";
		public static final String TIMEZONESECONDS = "timeZoneSeconds";
		public static final String DEVICETOKEN = "deviceToken";
		public static final String POLLINGHTTPURI = "pollingHTTPURI";
		public static final String POLLINGUDPURI = "pollingUDPURI";
		public static final String POLLINGINTERVAL = "pollingInterval";
		public static final String PASSWD = "passwd";
		public static final String AUTOFRIENDS = "autoFriends";
		public static final String AUTOWORK = "autoWork";
		public static final String SMALLTALK = "smallTalk";
		public static final String SETLOCK = "setLock";
		public static final String CHATROOMSET = "chatRoomSET";
		public static final String REGTYPE = "regType";
		public static final String CHATURI = "chatURI";
		public static final String EVENTURI = "eventURI";
		public static final String MOIMURI = "moimURI";

		public static final String UOPK = "uopk";
		public static final String USERNAME = "userName";
		public static final String PROFILEPHOTO = "profilePhoto";	//uopk, name, phone photoID와 함께 사용하는 값은 나의 프로파일 user
		public static final String USERID = "userId";						

		public static final String LASTVIEWTIMEFRIENDTAB = "lastViewTimeFriendtab";

		public static final String REGEMAIL = "regEmail";			//서버로부터 등록증인 email
		public static final String SYNCMMSEQ = "syncMMSEQ";		//동기화를 위한 값
		public static final String SYNCCHSEQ = "syncCHSEQ";		//동기화를 위한 값
		public static final String SYNCJNSEQ = "syncJNSEQ";		//동기화를 위한 값
		public static final String SFILEUPAUTO = "sfileUPAUTO";	//Shared File 자동 업로드 
		public static final String SFILEWIFIONLY = "sfileWIFIOnly";	//Shared File WIFI Only
		public static final String LASTPOPUPNOTIID = "lastPopupNotiID";	//마지막 팝업으로 보여준 NotiID
		public static final String ALRIMCONFIG = "alrimConfig"; 			//자헤설정 : ALRIM VIBRATE
		public static final String ALLOWSCNAME = "allowSearchName"; 		//자헤설정 : allow search name
		public static final String ALLOWSCWIFI= "allowSearchWifi"; 		//자헤설정 : allow search wifi
		public static final String USEGPS= "useGPS"; 						//자헤설정 : use GPS
		public static final String CHATURI4SSL = "chatURI4SSL";	
		public static final String EVENTURI4SSL = "eventURI4SSL";	
		public static final String MOIMURI4SSL = "moimURI4SSL";	
		public static final String MGRVERSION = "mgrVersion";	//현재버전에서 업그레이드 해야하는...

		public static final String LASTFAQID = "lastFaqID";	//마지막 자주묻는 질문 reading ID
		public static final String LASTNOTIID = "lastNotiID";	//마지막 노티 reading ID
		public static final String LASTBOARDTIMERSET = "lastBoardTimerSet";	//마지막 광장의 마지막 timerset
		public static final String BANNERVER = "bannerVer";	//마지막 bannerVer
		public static final String LASTSNSSHARETYPE = "lastSnsShareType";	//마지막 SNSSHARETYPE

		public static final String DOWNLOADAT= "downloadAt"; 						//자헤설정 : 미디어 자동 다운하기
		//한방앱 링크
		public static final String LINKAPPVER= "linkappVer"; 						//한방앱 : 최신버전
		
		public static final String ALLOWSFUPBETTERY= "allowSFUploadBetteryPercent"; 		//자헤설정 : allow betetry  for upload
		public static final String ALLOWSFUPRECHANGEONLY= "allowSFUploadRechangeOnly"; 	//자헤설정 : allow rechangeonly for upload
		public static final String ALLOWSFUPLINK= "allowSFUploadLink"; 					//자헤설정 : allow link for upload
		public static final String BIRTHDAY = "birthday";					//생일
		public static final String SCREENMODE = "screenMode";				//화면 모드
	};

	public static final class AlrimSoundColumns implements BaseColumns {
		public static final String TABLE = "AlrimSound";
		public static final String TITLE = "title";
		public static final String FILEPATH = "filePath";
	}

	public static final class SendVCardsColumns implements BaseColumns {
		public static final String TABLE = "SendVCards";

		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String PHONE = "phone";
		public static final String VCARD = "vcard";
		public static final String ORDERTAG = "ordertag";
		public static final String FILENO = "fileno";
	};

	/**
	 * Same column set as SendVCardsColumns. A column added to one class is not added to the other.
	 */
	public static final class RecvVCardsColumns implements BaseColumns {
		public static final String TABLE = "RecvVCards";

		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String PHONE = "phone";
		public static final String VCARD = "vcard";
		public static final String ORDERTAG = "ordertag";
		public static final String FILENO = "fileno";
	};

	public static final class FontFacesColumns implements BaseColumns {
		public static final String TABLE = "FontFaces";
		public static final String NAME = "facename";
		public static final String RESOURCER = "resource";
	};
	
	public static final class NoticeColumns implements BaseColumns {
		public static final String TABLE = "Notices";
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String CREATETIME = "createTime";
		public static final String UNTIL = "until";
		public static final String STATUS = "status";	//is read?
	};

	public static final class JobColumns implements BaseColumns {
		public static final String TABLE = "Job";
		public static final String REGAT = "regat";
		public static final String KIND = "kind";		//Server Datakind
		public static final String COMMAND = "command";	//download, upload 
		public static final String JOBDATA = "jobdata";
		public static final String STATUS = "status";	//wait, success, fail
		public static final String NTRY = "ntry";		//retry count
		public static final String RESCODE = "rescode";//server rescode
		public static final String RESMSG = "resmsg";//server resmsg
		public static final String PRIORITY = "priority";//Priority in performence job 
	}

	public static final class PhotosColumns implements BaseColumns {
		/**
		 * KIND takes one of these values, 0 through 5, with no gaps.
		 */
		public static final int KIND_MEMBER = 0;
		public static final int KIND_MOIM = 1;
		public static final int KIND_PROFILE = 2;
		public static final int KIND_CHAT = 3;
		public static final int KIND_BANNER = 4;
		public static final int KIND_CHATROOM = 5;
		public static final String TABLE = "Photos";
		public static final String KIND = "kind";
		public static final String IMAGE = "image";
	};

	public static final class BannerColumns implements BaseColumns {
		public static final String TABLE = "Banner";

		public static final String ITEMFLG = "itemFlg";
		public static final String ITEMDV = "itemDv";
		public static final String ITEMRT = "itemRt";
		public static final String ITEMVER = "itemVer";
		public static final String ITEMSTDT = "itemStDt";		//시작시간
		public static final String ITEMENDDT = "itemEndDt";	//종료시간
		public static final String ITEMTITLE = "itemTitle";
		public static final String ITEMCHBODY = "itemChBody";
		public static final String ITEMLINK = "itemLink";

		/**
		 * The width is stored under the column "photoID", the same string other tables use for a
		 * photo ID. Only the height has its own column, "photoIDH".
		 */
		public static final String PHOTOID_W = "photoID"; //사진 width
		public static final String PHOTOID_H = "photoIDH"; // 사진 Height
	}

	public static final class BoardColumns implements BaseColumns {
		public static final String TABLE = "Board";

		public static final String BTYPE = "bType";
		public static final String TARGETMOIMID = "targetMoimID";
		public static final String TARGETPKS = "targetPks";
		public static final String SGROUPID = "sgroupID";
		public static final String UOPK = "uopk";
		public static final String WRITERUDPK = "writerUdpk";
		public static final String WRITERNAME = "writerName";
		public static final String WRITERPHONE = "writerPhone";
		public static final String HIDDENPROFILE = "hiddenProfile";
		public static final String FRIENDRELATION = "friendRelation";
		public static final String MESSAGE = "message";
		public static final String ENCODED = "encoded";
		public static final String EXTRADATA = "extraData";
		public static final String CREATEDTIME = "createdTime";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String VER = "ver";
		public static final String FREQ = "freq";
		public static final String TIMERSET = "timerSet";
		public static final String ISSECRET = "isSecret";
		public static final String SECRETKEYVER = "secretKeyVer";
		public static final String ISSHARE = "isShare";
		public static final String ISRECENT = "isRecent";
		public static final String ISSYMED = "isSymed";
		public static final String BOOKMARK = "bookmark";
		public static final String REPCNT = "repCnt";
		public static final String SYMCNT = "symCnt";
		public static final String QSEXISTS = "qsExists";

		public static final String FILEID = "fileID";
		public static final String FILETYPE = "fileType";
		public static final String FILEWIDTH = "fileWidth";
		public static final String FILEHEIGHT = "fileHeight";
		public static final String EXISTTHUMB = "existThumb";
		public static final String THUMBDATA = "thumbData";
		public static final String AFIMG = "afImg";
		public static final String AFTHUMB = "afThumb";
		public static final String HASSHAREFILE = "hasShareFile";
		public static final String SFILEDNINFO = "sfileDNInfo";

		public static final String HASGPS = "hasGPS";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String LOCNAME = "locName";
		public static final String WIFISSID = "wifiSSID";
		public static final String WIFIBSSID = "wifiBSSID";
		public static final String WIFITAGS = "wifiTags";
	}

	/**
	 * Shares most column strings with BoardColumns. It adds PARENTBNO and OWNERONLY, and it lacks
	 * the ISRECENT, ISSYMED, BOOKMARK, REPCNT, SYMCNT and location columns.
	 */
	public static final class BoardReplyColumns implements BaseColumns {
		public static final String TABLE = "BoardReply";

		public static final String PARENTBNO = "parentBNO";
		public static final String TARGETMOIMID = "targetMoimID";
		public static final String TARGETPKS = "targetPks";
		public static final String OWNERONLY = "ownerOnly";
		public static final String UOPK = "uopk";
		public static final String WRITERUDPK = "writerUdpk";
		public static final String WRITERNAME = "writerName";
		public static final String WRITERPHONE = "writerPhone";
		public static final String HIDDENPROFILE = "hiddenProfile";
		public static final String FRIENDRELATION = "friendRelation";
		public static final String MESSAGE = "message";
		public static final String ENCODED = "encoded";
		public static final String EXTRADATA = "extraData";
		public static final String CREATEDTIME = "createdTime";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String VER = "ver";
		public static final String FREQ = "freq";
		public static final String TIMERSET = "timerSet";
		public static final String ISSECRET = "isSecret";
		public static final String SECRETKEYVER = "secretKeyVer";
		public static final String ISSHARE = "isShare";
		public static final String QSEXISTS = "qsExists";

		public static final String FILEID = "fileID";
		public static final String FILETYPE = "fileType";
		public static final String FILEWIDTH = "fileWidth";
		public static final String FILEHEIGHT = "fileHeight";
		public static final String EXISTTHUMB = "existThumb";
		public static final String THUMBDATA = "thumbData";
		public static final String AFIMG = "afImg";
		public static final String AFTHUMB = "afThumb";
		public static final String HASSHAREFILE = "hasShareFile";
		public static final String SFILEDNINFO = "sfileDNInfo";
	}

	public static final class ChatColumns implements BaseColumns {
		/**
		 * Values stored in STATUS below; they run 0 to 2 with no gaps.
		 */
		public static final int STATUS_SENDING = 0;	//전송중
		public static final int STATUS_SENT = 1;	//정상적으로 전송
		public static final int STATUS_SENTFAIL = 2;	//실패

		public static final String TABLE = "Chat";
		public static final String ROOMID = "roomID";
		public static final String MEMBERID = "memberID";
		public static final String TYPE  = "type";              //msgtype
		public static final String MSGID = "msgID";             //서버전송을 위한 unique id
		public static final String PHOTOID = "photoID";
		public static final String ENCODED = "encoded";
		public static final String CREATETIME = "createTime";
		public static final String DATA = "data";               
		public static final String STATUS = "status";           // sending, sent, sendfail
		public static final String ATTFILENUM = "attFileNum";
		public static final String TIMERSET = "timerSet";
		public static final String SECRETKEYVER = "secretKeyVer";
		public static final String UNREADCNT = "unreadCnt";             //읽지 않음으로 표시된 Count
		public static final String INEMO = "inEmo";
		public static final String SENDER_NAME = "senderName";  //보낸사람 이름
		public static final String SENDER_PHONE = "senderPhone";//보낸사람 Phone
		public static final String SENDER_UOPK = "senderUopk"; 	//보낸사람 uopk
		public static final String SEARCHFIELD = "searchField"; //검색 필드
		public static final String TIMERSETSTIME = "timerSetSTime"; //TIMERSET이 적용된 시작시간 
	}

	public static final class ChatRoomColumns implements BaseColumns {
		public static final String TABLE = "ChatRoom";
		public static final String TITLE = "title";             //방제목
		public static final String NOTISET = "notiset";
		public static final String BGCOLOR = "bgColor";         //바탕색
		public static final String BGIMAGE = "bgImage";         //바탕화면의 image
		public static final String FONTSTYLE = "fontStyle";     //글씨체
		public static final String FONTSIZE = "fontSize";       //글씨 크기
		public static final String CREATETIME = "createTime";   //채팅방생성시각
		public static final String ROOMNUM = "roomNum";
		public static final String ROOMTYPE = "roomType";
		public static final String ROOMEXTINFO = "roomExtInfo";

		public static final String PHOTOID = "photoID";
		public static final String SGROUPID = "sgroupID";
		public static final String ISSECURE = "isSecure";
		public static final String SECUREKEY = "secureKey";	

		public static final String SENTREADMSGID = "sentReadMsgId";	//서버로 읽음 응답보냄
		public static final String LASTREADMSGID = "lastReadMsgId";	//마지막으로 읽은 메시지 id

		public static final String STATUS = "status";
		public static final String UNREADCNT = "unreadCnt";     //읽지 않은 것 카운트
		public static final String TIMERSET = "timerSet";

		public static final String SPAMINVITEUOPK = "spamInviteUopk";
	}

	/**
	 * Same shape as MoimSecKeysColumns, with ROOMID in place of MOIMID.
	 */
	public static final class ChatRoomSecKeysColumns implements BaseColumns {
		public static final String TABLE = "ChatRoomSecKeys";
		public static final String ROOMID = "roomID";
		public static final String SECRETKEY = "secretKey";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String SECRETKEYVER = "secretKeyVer";
	}

	/**
	 * Does not implement BaseColumns, so there is no _ID column constant. ROOMID and MEMBERID are
	 * the only identifying columns declared.
	 */
	public static final class ChatMemberColumns {
		/**
		 * Values for STATUS. 2 to 8 are unused and EXITED is 9.
		 */
		public static final int STATUS_NORMAL = 0;
		public static final int STATUS_MOIMMEMBER = 1; //모임멤버일 경우
		public static final int STATUS_EXITED = 9;		//방에 있다가 나간것

		public static final String TABLE = "ChatMembers";
		public static final String ROOMID = "roomID";
		public static final String MEMBERID = "memberID";
		public static final String STATUS = "status";
		public static final String LASTMSGID = "lastMsgId";
		public static final String FIRSTMSGID = "firstMsgId";
	}

	public static final class MoimSecKeysColumns implements BaseColumns {
		public static final String TABLE = "MoimSecKeys";
		public static final String MOIMID = "moimID";
		public static final String SECRETKEY = "secretKey";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String SECRETKEYVER = "secretKeyVer";
	}

	/**
	 * Not a BaseColumns class either. TYPE takes one of the TYPE_ values 1, 2 or 4; MID and BID
	 * are the only other columns.
	 */
	public static final class BMMapColumns {
		public static final String TABLE = "BMMap";
		public static final String TYPE = "type";
		public static final int TYPE_MOIM = 1;
		public static final int TYPE_FRNDS = 2;
		public static final int TYPE_ADDRGROUP = 4;
		public static final String MID = "mid";
		public static final String BID = "bid";
	}

	/**
	 * No BaseColumns here. STATUS takes the STATUS_ values below; 3 is unused, and WITHDRAW is 4
	 * but the parsers never return it.
	 */
	public static final class MoimMemberColumns {
		public static final String TABLE = "MoimMembers";

		public static final int STATUS_NOTACCEPTED = 0;
		public static final int STATUS_ACCEPTED = 1;//멤버
		public static final int STATUS_OWNER = 2;	//모임장
		public static final int STATUS_WITHDRAW = 4;	//나가기

		public static final String MOIMID = "moimID";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String MEMBERID = "memberID";	
		public static final String CDNAME = "cdName";	//계층형 이름
		public static final String STATUS = "status";		
		/**
		 * The column string is "requetbyme", spelled differently from the constant name. Any SQL
		 * built from this constant uses that exact spelling.
		 */
		public static final String REQUESTBYME = "requetbyme";
		
		/**
		 * Maps a status string to a member status. Surrounding whitespace is trimmed first, so " 1
		 * " yields STATUS_ACCEPTED. Only "0", "1" and "2" are recognised. Null, an empty string,
		 * "4" and any other text all fall back to STATUS_NOTACCEPTED, so STATUS_WITHDRAW is never
		 * returned.
		 */
		public static int getMoimMemberStatus(String status) {
			if (status != null) {
				status = status.trim();
				if ("0".equals(status))
					return MoimMemberColumns.STATUS_NOTACCEPTED;
				else if ("1".equals(status))
					return MoimMemberColumns.STATUS_ACCEPTED;
				else if ("2".equals(status))
					return MoimMemberColumns.STATUS_OWNER;
			}
			return MoimMemberColumns.STATUS_NOTACCEPTED;
		}
		
		/**
		 * Integer form of the string overload, with the same mapping. 0, 1 and 2 pass through.
		 * Every other value, including 4 (STATUS_WITHDRAW) and negatives, becomes
		 * STATUS_NOTACCEPTED. Keep the two overloads in step when a status is added.
		 */
		public static int getMoimMemberStatus(int status) {
			switch(status) {
			case 0:
				return MoimMemberColumns.STATUS_NOTACCEPTED;				
			case 1:
				return MoimMemberColumns.STATUS_ACCEPTED;				
			case 2:
				return MoimMemberColumns.STATUS_OWNER;				
			}
			return MoimMemberColumns.STATUS_NOTACCEPTED;
		}
		
	};

	/**
	 * No BaseColumns. STATUS is 0 for a request and 1 for a rejection, and the parsers below never
	 * produce any other value.
	 */
	public static final class MoimReqMembersColumns {
		public static final String TABLE = "MoimReqMembers";

		public static final int STATUS_REQUEST = 0;
		public static final int STATUS_REJECT = 1;

		public static final String MOIMID = "moimID";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String MEMBERID = "memberID";
		public static final String REQMSG = "reqMsg";
		public static final String STATUS = "status";		
		
		/**
		 * After trimming, only "1" maps to STATUS_REJECT. Null, empty and every other string count
		 * as STATUS_REQUEST, so an unknown value reads as a pending request, not a rejection.
		 */
		public static int getMoimReqMemberStatus(String status) {
			if (status != null) {
				status = status.trim();
				if ("1".equals(status))
					return MoimReqMembersColumns.STATUS_REJECT;
			}
			return MoimReqMembersColumns.STATUS_REQUEST;
		}
		
		/**
		 * Same rule for ints: 1 is STATUS_REJECT, and everything else, including unknown codes, is
		 * STATUS_REQUEST.
		 */
		public static int getMoimReqMemberStatus(int status) {
			switch(status) {
			case 1:
				return MoimReqMembersColumns.STATUS_REJECT;				
			}
			return MoimReqMembersColumns.STATUS_REQUEST;
		}
		
	};

	public static final class MembersColumns implements BaseColumns {
		public static final String TABLE = "Members";
		public static final String MTYPE = "mtype";
		public static final String USERID = "userID";
		public static final String UOPK = "uopk";
		public static final String PHONE = "phone";
		public static final String NAME = "name";
		public static final String ORDERTAG = "ordertag"; //연락처 정렬 인덱스
		public static final String PHOTOID = "photoID";
		public static final String NAMESET = "nameset";		//사용자 설정
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String SYNC = "sync";		//(0:wait, 1:done, 2:none)
		public static final String SMALLTALK = "smallTalk";
		public static final String STATUS = "status";
		public static final String FOLLOW = "follow";
		public static final String BOOKMARK = "bookmark";

		public static final String SECKEY = "secKey";

		public static final String FRNDSTIME = "frndsTime";
		public static final String BIRTHDAY = "birthday";
		public static final String BIRTHDAYST = "birthdayst";
		public static final String FSTATUS = "fstatus";
		public static final String KEYEXPIRE = "keyExpire";
		public static final String RECORDPID = "recordPID";	
		public static final String RECORDID = "recordID";		

		/**
		 * Values for STATUS. 3 to 8 are unused and CHAT is 9, so the codes are not contiguous.
		 */
		public static final int MEMBER_STATUS_UNDEF = 0;
		public static final int MEMBER_STATUS_SUBSCRIBER = 1;
		public static final int MEMBER_STATUS_NONSUBSCRIBER = 2;
		public static final int MEMBER_STATUS_CHAT = 9;	//not subscriber, Chat Sequence !!!

		/**
		 * The FSTATUS codes are not numbered in the order listed: UNDEF 0, SENT 1, RECV 5, REJECT
		 * 8, OK 9. Compare against the named constants instead of relying on numeric order.
		 */
		public static final int MEMBER_FSTATUS_UNDEF = 0;	//아직 동작 수행안함
		public static final int MEMBER_FSTATUS_SENT = 1;  //동작을 수행했고, 수행중
		public static final int MEMBER_FSTATUS_REJECT = 8;//reject동작 응답을 받았다.
		public static final int MEMBER_FSTATUS_RECV = 5;  //동작을 받았다.
		public static final int MEMBER_FSTATUS_OK = 9;//follow 되었다.

		/**
		 * Values for the SYNC column, matching its (0:wait, 1:done, 2:none) note.
		 */
		public static final int SYNC_WAIT = 0;
		public static final int SYNC_DONE = 1;
		public static final int SYNC_NONE = 2;
	};

	public static final class MoimColumns implements BaseColumns {
		public static final String TABLE = "Moim";

		public static final String FOLLOW = "follow";
		public static final String BOOKMARK = "bookmark";

		public static final String HASGPS = "hasGPS";
		public static final String LATITUDE = "latitude";
		/**
		 * The constant name is spelled LONGGITUDE, but the column string is "longitude", matching
		 * BoardColumns.LONGITUDE. SQL built from it uses the string, not the name.
		 */
		public static final String LONGGITUDE = "longitude";
		public static final String GPK = "gpk";
		public static final String LOCNAME = "locName";
		public static final String WIFIMAC = "wifiMac";
		public static final String WIFISSID = "wifiSsid";

		public static final String MOIMCOPK = "moimCopk";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String MODIFIEDTIME = "modifiedTime";
		public static final String LASTVIEWNOTISEQ = "lastViewNotiSeq";	//마지막으로 보고 있는 SeqID
		public static final String LASTVIEWMEMREQTIME = "lastViewMemReqTime";	

		public static final String ISSECRET = "isSecret";

		public static final String MEMREQCOUNT = "memReqCount";
		public static final String MEMREQREJECTCOUNT = "memReqRejectCount";
		public static final String MEMALLCOUNT = "memALLCount";
		public static final String MEMACPCOUNT = "memACPCount";
		public static final String MEMNEWREQCOUNT = "memNewReqCount";
		public static final String NOVIEWNOTICNT = "noViewNotiCnt";
		public static final String ADDMEMTYPE = "addmemtype";
		public static final String CGSTYPE = "cgsType";
		public static final String ALLOWSEARCH = "allowSearch";

		public static final String OWNERUOPK = "ownerUOPK";
		public static final String OWNERPHONE = "ownerPhone";
		public static final String OWNERNAME = "ownerName";

		public static final String STATUS = "status";		
		public static final String MOIMTYPE = "moimType";
		public static final String SGROUPID = "sgroupID";	
		public static final String PHOTOID = "photoID";	
		public static final String CREATETIME = "createTime";	
		public static final String SHAREJOINTYPE = "shareJoinType";
		public static final String SHAREPASSWORD = "sharePassword";	//공유 비번
		public static final String SHAREPASSWORDHINT = "sharePasswordHint";
		public static final String LASTNOTITITLE = "lastNotiTitle";			//마지막 보고 있는 Noti의 Title
		public static final String LINKEDCOMPANYNAME = "linkedCompanyName";	//연동된 회사명

		/**
		 * These status and type fields are static but not final, so they are not compile-time
		 * constants. They cannot be used as switch case labels, and readers get the current value
		 * at run time instead of an inlined copy.
		 */
		public static int STATUS_NOACTIVATE = 0;
		public static int STATUS_ACCEPTED = 1;	//수락
		public static int STATUS_EXIT = 3;		//나감
		public static int STATUS_REJECT = 4;	//거절

		public static int STATUS_CHANNEL_PLUS_NOJOIN = 10;	//채널플러스 수락안됨 상태...
		public static int STATUS_PENDING = 20;
		public static int STATUS_PENDING_ACPF = 21;

		public static int STATUS_REQJOIN = 25;

		/**
		 * MOIMTYPE values are sparse (0, 1, 2, 10, 51, with STATUS_OEMGROUP at 50 among them), so
		 * a range check would accept undefined types.
		 */
		public static int MOIMTYPE_NORMAL = 0;
		public static int MOIMTYPE_CHANNEL = 1;
		public static int MOIMTYPE_CHANNEL_PLUS = 2;//채널플러스
		public static int MOIMTYPE_ONOFFMIX = 10;	//온오프믹스
		public static int STATUS_OEMGROUP = 50;	//oem그룹
		public static int MOIMTYPE_LINKED = 51;	//연동된경우

		/**
		 * Values for the CGSTYPE column: 0 for view, 1 for hidden.
		 */
		public static int CGSTYPE_VIEW = 0;
		public static int CGSTYPE_HIDDEN = 1;
	};
}

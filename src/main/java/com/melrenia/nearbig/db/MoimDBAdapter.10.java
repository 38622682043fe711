package com.melrenia.nearbig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ToolTip;

import java.io.File;

/**
 * Thin wrapper over mDb. Cursors returned by the getters belong to the caller, who must close
 * them, and they are already moved to the first row when there is one.
 */
public class MoimDBAdapter {
	protected final Context mCtx;
	private SQLiteDatabase mDb;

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

}

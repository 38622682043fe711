package com.melrenia.nearbig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import com.melrenia.nearbig.conf.NMConfiguration;

public class MoimDBAdapter {

	protected final Context mCtx;
	private SQLiteDatabase mDb;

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
		" AND NOT EXISTS (SELECT 1 FROM SGFMap WHERE fid IN ("+fidMarks+"))";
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
}

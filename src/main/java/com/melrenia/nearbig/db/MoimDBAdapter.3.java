package com.melrenia.nearbig.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;

public class MoimDBAdapter
{
	protected final Context mCtx;

	private SQLiteDatabase mDb;
	
	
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
		Cursor c = mDb.rawQuery(query, null);
		return c;		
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
}

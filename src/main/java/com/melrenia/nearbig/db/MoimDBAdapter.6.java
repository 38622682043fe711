package com.melrenia.nearbig.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.util.ToolTip;

/**
 * Query methods that read member lists for a moim, a chat room, or the OEM
 * address book.
 */
public class MoimDBAdapter {

	protected final Context mCtx;
	/** DB관련 변수 */
	private SQLiteDatabase mDb;

    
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
    
}

package com.melrenia.nearbig.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.util.HangulUtils;
import com.melrenia.util.ToolTip;

public class MoimDBAdapter {
	
	protected final Context mCtx;
	private SQLiteDatabase mDb;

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
							.append(" IN (").append(toSqlLiteral(searchKeyword)).append(")");
						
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
}

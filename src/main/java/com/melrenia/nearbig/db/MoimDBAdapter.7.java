package com.melrenia.nearbig.db;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import java.lang.ref.SoftReference;

/**
 * 하위 SQLiteDatabase를 관리 하는 Adapter  <br/>
 */
public class MoimDBAdapter {
	
	protected final Context mCtx;
	private SQLiteDatabase mDb;
	private OwnerNameCache _cacheNames = new OwnerNameCache();
	private OwnerPhoneCache _cachePhones = new OwnerPhoneCache();
		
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
					.append("ON m.").append("_id").append("=").append("mm.").append("moimID")
									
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
					.append(" EXCEPT ")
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
					.append(" = ?");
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
}

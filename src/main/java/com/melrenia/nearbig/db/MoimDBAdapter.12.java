package com.melrenia.nearbig.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MoimDBAdapter {

	/**
	 * Every method runs directly on this handle, so it must be open before any call.
	 */
	private SQLiteDatabase mDb;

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
}

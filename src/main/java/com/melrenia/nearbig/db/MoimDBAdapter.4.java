package com.melrenia.nearbig.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;

/**
 *  App DB Adapter
 */
public class MoimDBAdapter {
    protected final Context mCtx;
    private SQLiteDatabase mDb;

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
}

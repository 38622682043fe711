package com.melrenia.nearbig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.PropertyUtil;
import java.util.Locale;

public class MoimDBAdapter {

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
                db.execSQL("update Members set ordertag = 1 where ordertag = 16;");
                db.execSQL("update Members set ordertag = 0 where ordertag = 16 and length(name) > 0 and substr(name,1,1) >= \'0\' and substr(name,1,1) <= \'9\';");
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

    }

}

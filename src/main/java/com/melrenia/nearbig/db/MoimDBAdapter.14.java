package com.melrenia.nearbig.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.util.DateTimeUtil;

public class MoimDBAdapter {

    /**
     * The create helpers fall into two kinds. Those using only IF NOT EXISTS keep existing data,
     * while the ones that drop their table first (NameOrder, LinkApp, Emoticon, AlrimSound,
     * RecvVCards, SendVCards, FontFaces) reset it to its seeded or empty state.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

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
    }
}

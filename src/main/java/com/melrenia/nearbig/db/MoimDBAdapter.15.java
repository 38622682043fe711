package com.melrenia.nearbig.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MoimDBAdapter {

	private static class DatabaseHelper extends SQLiteOpenHelper {

		// Creates the board tables (Board, BMMap, BoardReply) and the WIFIHistory table.
		private void createBoardTable(SQLiteDatabase db) {
			// Every CREATE here uses IF NOT EXISTS, so running this against an existing database
			// changes nothing. A column added to one of these strings will not appear in a table
			// that already exists. Board columns are literals, not tied to any column-constant
			// class. Board's _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse
			// the highest id after that row is deleted.
			String SQL = "CREATE TABLE IF NOT EXISTS Board (_id INTEGER PRIMARY KEY,uopk INTEGER,writerUdpk INTEGER,writerName VARCHAR(50),writerPhone VARCHAR(30),createdTime INTEGER,modifiedTime INTEGER,fileID INTEGER,fileType INTEGER,fileWidth INTEGER,fileHeight INTEGER,existThumb INTEGER,extraData TEXT,message TEXT,thumbData TEXT,symCnt INTEGER DEFAULT 0,repCnt INTEGER DEFAULT 0,hasGPS INTEGER DEFAULT 0,latitude DOUBLE,longitude DOUBLE,isShare INTEGER DEFAULT 0,isSymed INTEGER DEFAULT 0,ver INTEGER DEFAULT 0,freq INTEGER DEFAULT 0,hasShareFile INTEGER DEFAULT 0,isRecent INTEGER DEFAULT 0,locName TEXT,sgroupID INTEGER,targetPks TEXT,bType INTEGER DEFAULT 0,bookmark INTEGER DEFAULT 0,wifiSSID TEXT,wifiBSSID TEXT,sfileDNInfo TEXT,timerSet INTEGER DEFAULT 0,qsExists INTEGER DEFAULT 0,wifiTags TEXT,isSecret CHAR default 'N',targetMoimID INTEGER DEFAULT 0,secretKeyVer INTEGER DEFAULT 0,encoded INTEGER DEFAULT 0,hiddenProfile INTEGER DEFAULT 0,friendRelation INTEGER DEFAULT 0,afImg TEXT,afThumb TEXT);";
			
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS board_idx2 ON Board(isRecent);";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS board_idx3 ON Board(bookmark);";
			db.execSQL(SQL);

			// BMMap has no key or unique constraint, so a repeated (mid, bid, type) row is
			// accepted. Its index leads with type, so it serves lookups on type or on type and
			// mid, not on mid alone.
			SQL = "CREATE TABLE IF NOT EXISTS BMMap (mid INTEGER NOT NULL,bid INTEGER NOT NULL,type INTEGER DEFAULT 0);";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS bmmap_idx ON BMMap(type,mid);";
			db.execSQL(SQL);

			// parentBNO is NOT NULL, so every reply insert must supply it; its index serves
			// fetching the replies of one post.
			SQL = "CREATE TABLE IF NOT EXISTS BoardReply (_id INTEGER PRIMARY KEY,uopk INTEGER,writerUdpk INTEGER,writerName VARCHAR(50),writerPhone VARCHAR(30),createdTime INTEGER,modifiedTime INTEGER,fileID INTEGER,fileType INTEGER,fileWidth INTEGER,fileHeight INTEGER,existThumb INTEGER,extraData TEXT,message TEXT,thumbData TEXT,isShare INTEGER DEFAULT 0,ver INTEGER DEFAULT 0,freq INTEGER DEFAULT 0,hasShareFile INTEGER DEFAULT 0,parentBNO NOT NULL,sfileDNInfo TEXT,timerSet INTEGER DEFAULT 0,targetPks TEXT,ownerOnly INTEGER DEFAULT 0,qsExists INTEGER DEFAULT 0,isSecret CHAR default 'N',targetMoimID INTEGER DEFAULT 0,secretKeyVer INTEGER DEFAULT 0,encoded INTEGER DEFAULT 0,hiddenProfile INTEGER DEFAULT 0,friendRelation INTEGER DEFAULT 0,afImg TEXT,afThumb TEXT);";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS boardreply_idx1 ON BoardReply(parentBNO);";
			db.execSQL(SQL);

			// isBookmark defaults to 1, so a row inserted without it counts as bookmarked. The
			// other flag and time columns default to 0.
			SQL = "CREATE TABLE IF NOT EXISTS WIFIHistory ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ WIFIHistoryColumns.SKEY + " INTEGER,"
					+ WIFIHistoryColumns.NAME + " TEXT,"
					+ WIFIHistoryColumns.WIFISSID + " TEXT,"
					+ WIFIHistoryColumns.WIFIBSSID + " TEXT,"
					+ WIFIHistoryColumns.HASGPS + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.LATITUDE + " DOUBLE,"
					+ WIFIHistoryColumns.LONGITUDE + " DOUBLE,"
					+ WIFIHistoryColumns.LOCNAME + " TEXT,"
					+ WIFIHistoryColumns.REGTIME + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.WIFIPW + " TEXT,"
					+ WIFIHistoryColumns.MEMO + " TEXT,"
					+ WIFIHistoryColumns.ISBOOKMARK
					+ " INTEGER DEFAULT 1,"
					+ WIFIHistoryColumns.ISSHARE + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.ICONTYPE + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.ATTATINFOS + " TEXT, "
					+ WIFIHistoryColumns.WIFIPWSHARETYPE + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.OWNERUOPK + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.BOOKMARKTIME + " INTEGER DEFAULT 0,"
					+ WIFIHistoryColumns.SHARETIME + " INTEGER DEFAULT 0 ,"
					+ WIFIHistoryColumns.WIFIKEY + " INTEGER DEFAULT 0 "
					+ " );";
			db.execSQL(SQL);
		}

		private void createSharedTable(SQLiteDatabase db) {
			// TYPE defaults to 9, the value of SGroupColumns.TYPE_DEFAULT; keep the two equal.
			// Tables with AUTOINCREMENT never reuse an _id, even after deletes.
			String SQL = "CREATE TABLE IF NOT EXISTS SGroup ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ SGroupColumns.NAME + " TEXT," + SGroupColumns.TYPE
					+ " INTEGER DEFAULT 9," + SGroupColumns.SGPK
					+ " INTEGER," + SGroupColumns.LINKTYPE
					+ " INTEGER DEFAULT 0," + SGroupColumns.LINKID
					+ " INTEGER," + SGroupColumns.LINKBNO + " INTEGER,"
					+ SGroupColumns.LINKREBNO + " INTEGER,"
					+ SGroupColumns.AUTONAME + " INTEGER DEFAULT 0,"
					+ SGroupColumns.REGTIME + " INTEGER,"
					+ SGroupColumns.TIMERSET + " INTEGER DEFAULT 0,"
					+ SGroupColumns.DELETED + " INTEGER DEFAULT 0"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS sgroup_idx ON SGroup("
					+ SGroupColumns.TYPE + "," + SGroupColumns.SGPK + ");";
			db.execSQL(SQL);

			SQL = "CREATE TABLE IF NOT EXISTS SFile ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ SFileColumns.TYPE + " INTEGER DEFAULT 0,"
					+ SFileColumns.NAME + " TEXT," + SFileColumns.PATH
					+ " TEXT," + SFileColumns.UPCOUNT
					+ " INTEGER DEFAULT 0," + SFileColumns.REGTIME
					+ " INTEGER"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS sfile_idx ON SFile("
					+ SFileColumns.TYPE + "," + SFileColumns.REGTIME + ");";
			db.execSQL(SQL);

			// Neither SGFMap nor SGUMap has a unique constraint, so nothing in the schema rejects
			// a repeated pair.
			SQL = "CREATE TABLE IF NOT EXISTS SGFMap ("
					+ SGFMapColumns.GID + " INTEGER,"
					+ SGFMapColumns.FID + " INTEGER"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS sgfmap_idx ON SGFMap("
					+ SGFMapColumns.GID + "," + SGFMapColumns.FID + ");";
			db.execSQL(SQL);

			SQL = "CREATE TABLE IF NOT EXISTS SGUMap ("
					+ SGUMapColumns.GID + " INTEGER,"
					+ SGUMapColumns.UID + " INTEGER,"
					+ SGUMapColumns.TYPE + " INTEGER DEFAULT 0"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS sgumap_idx ON SGUMap("
					+ SGUMapColumns.GID + "," + SGUMapColumns.TYPE + ","
					+ SGUMapColumns.UID + ");";
			db.execSQL(SQL);
			
			// createSHistory in turn calls createSHistory4Ext, so this one call creates every
			// table from SGroup through RelayRequest.
			createSHistory(db);
		}
		
		private void createSHistory(SQLiteDatabase db) {
			// updown defaults to 0, which is UPDOWN_UP. status has no default and stays NULL
			// unless set. alternateProfileCode defaults to -1.
			String SQL = "CREATE TABLE IF NOT EXISTS SHistory ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ SHistoryColumns.UPDOWN + " INTEGER DEFAULT 0,"
					+ SHistoryColumns.TARGETUOPK + " INTEGER,"
					+ SHistoryColumns.TARGETUDPK + " INTEGER,"
					+ SHistoryColumns.TARGETPHONE + " VRACHAR(30),"
					+ SHistoryColumns.SGSEQ + " INTEGER,"
					+ SHistoryColumns.FILEID + " INTEGER,"
					+ SHistoryColumns.FILEUID + " INTEGER,"
					+ SHistoryColumns.FILENAME + " TEXT,"
					+ SHistoryColumns.FILESIZE + " INTEGER DEFAULT 0,"
					+ SHistoryColumns.OFFSET
					+ " INTEGER DEFAULT 0,"
					+ SHistoryColumns.TRANSBYTES + " INTEGER DEFAULT 0,"
					+ SHistoryColumns.STATUS + " INTEGER,"
					+ SHistoryColumns.NTRY + " INTEGER DEFAULT 0, "
					+ SHistoryColumns.REGTIME + " INTEGER,"
					+ SHistoryColumns.SAVEDPATH + " TEXT,"
					+ SHistoryColumns.DOWNURL + " TEXT,"
					+ SHistoryColumns.ALTERNATEPROFILECODE 
					+ " INTEGER default -1"
					+ ");";
			db.execSQL(SQL);
			// Two indexes, each ending in fileId, serve per-file lookups by either target key.
			SQL = "CREATE INDEX IF NOT EXISTS shistory_idx ON SHistory("
					+ SHistoryColumns.TARGETUOPK + "," + SHistoryColumns.FILEID + ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS shistory_idx1 ON SHistory("
					+ SHistoryColumns.TARGETUDPK + "," + SHistoryColumns.FILEID + ");";
			db.execSQL(SQL);
			
			createSHistory4Ext(db);
		}
		
		private void createSHistory4Ext(SQLiteDatabase db) {
			String SQL = "CREATE TABLE IF NOT EXISTS SHistoryLinkerMap ("
					+ 	SHistoryLinkerMapColumns.FILEID + " INTEGER,"
					+ 	SHistoryLinkerMapColumns.UDPK + " INTEGER"
					+ ");";
			db.execSQL(SQL);

			// punchID is INTEGER PRIMARY KEY, the rowid alias, so inserting an existing punchID
			// fails unless a conflict clause is given. regTime here is filled by CURRENT_TIMESTAMP
			// as UTC text in 'YYYY-MM-DD HH:MM:SS' form, unlike the INTEGER regTime columns
			// elsewhere.
			SQL = "CREATE TABLE IF NOT EXISTS PunchIDHistory ("
					+ PunchIDHistColumns.PUNCHID + " INTEGER PRIMARY KEY,"
					+ PunchIDHistColumns.PRSDATA + " TEXT,"
					+ PunchIDHistColumns.REGTIME + " DATETIME DEFAULT CURRENT_TIMESTAMP" 
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE TABLE IF NOT EXISTS PunchFailedHistory ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ PunchFailedHistColumns.PUNCHID + " INTEGER,"
					+ PunchFailedHistColumns.TARGETUDPK + " INTEGER,"
					+ PunchFailedHistColumns.TARGETPUNCHID + " INTEGER,"
					+ PunchFailedHistColumns.REGTIME + " DATETIME DEFAULT CURRENT_TIMESTAMP"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS pfh_idx ON PunchFailedHistory("
					+ PunchFailedHistColumns.TARGETUDPK + "," 
					+ PunchFailedHistColumns.PUNCHID + ");";
			db.execSQL(SQL);
			
			// lastStatus defaults to 0, which is RelayRequestColumns.LS_REQUESTED.
			SQL = "CREATE TABLE IF NOT EXISTS RelayRequest ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY autoincrement,"
					+ RelayRequestColumns.TARGETUDPK + " INTEGER,"
					+ RelayRequestColumns.SERVERIP + " TEXT,"
					+ RelayRequestColumns.SERVERPORT + " INTEGER,"
					+ RelayRequestColumns.SERVERKEY + " TEXT,"
					+ RelayRequestColumns.REGTIME + " INTEGER DEFAULT 0,"
					+ RelayRequestColumns.LASTSTATUS + " INTEGER DEFAULT 0,"
					+ RelayRequestColumns.LASTWTIME + " INTEGER DEFAULT 0"
					+ ");";
			db.execSQL(SQL);
			SQL = "CREATE INDEX IF NOT EXISTS relayreq_idx ON RelayRequest("
					+ RelayRequestColumns.TARGETUDPK + ");";
			db.execSQL(SQL);
		}
		
		/**
		 * IF EXISTS lets this run on a database that lacks any of these tables. Dropping a table
		 * also drops its indexes, so none are dropped separately. The list includes tables not
		 * created in this class.
		 */
		private void dropDatabase(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS NameOrder");
			db.execSQL("DROP TABLE IF EXISTS moimConf");
			db.execSQL("DROP TABLE IF EXISTS Moim");
			db.execSQL("DROP TABLE IF EXISTS MoimSecKeys");
			db.execSQL("DROP TABLE IF EXISTS MoimMembers");
			db.execSQL("DROP TABLE IF EXISTS MoimReqMembers");
			db.execSQL("DROP TABLE IF EXISTS " + MoimScheduleColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MoimScheduleDayColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MoimScheduleAttendColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS ChatRoom");
			db.execSQL("DROP TABLE IF EXISTS ChatRoomSecKeys");
			db.execSQL("DROP TABLE IF EXISTS ChatMembers");
			db.execSQL("DROP TABLE IF EXISTS Chat");
			db.execSQL("DROP TABLE IF EXISTS Members");
			db.execSQL("DROP TABLE IF EXISTS Notices");
			db.execSQL("DROP TABLE IF EXISTS Photos");
			db.execSQL("DROP TABLE IF EXISTS Job");
			db.execSQL("DROP TABLE IF EXISTS Banner");
			db.execSQL("DROP TABLE IF EXISTS contacts");
			db.execSQL("DROP TABLE IF EXISTS contactsnamemap");
			db.execSQL("DROP TABLE IF EXISTS AlrimSound");
			db.execSQL("DROP TABLE IF EXISTS RecvVCards");
			db.execSQL("DROP TABLE IF EXISTS SendVCards");
			db.execSQL("DROP TABLE IF EXISTS FontFaces");
			db.execSQL("DROP TABLE IF EXISTS Board");
			db.execSQL("DROP TABLE IF EXISTS BoardReply");
			db.execSQL("DROP TABLE IF EXISTS BMMap");
			db.execSQL("DROP TABLE IF EXISTS " + SGroupColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SFileColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SGFMapColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SGUMapColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SHistoryColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + SHistoryLinkerMapColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PunchIDHistColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PunchFailedHistColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + RelayRequestColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + LinkAppColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + EmoticonColumns.TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + WIFIHistoryColumns.TABLE);
		}
		
		
	}

	
	/**
	 * These values match the SGroup.type column, whose default is TYPE_DEFAULT.
	 */
	public static final class SGroupColumns implements BaseColumns {
		public static final int TYPE_ALL = 0;
		public static final int TYPE_PRIVATE = 3;
		public static final int TYPE_DEFAULT = 9;

		public static final int LINKTYPE_CHAT = 1;

		/**
		 * Every TABLE value in these classes is also used by dropDatabase, so a rename there
		 * leaves the old table in place.
		 */
		public static final String TABLE = "SGroup";
		public static final String NAME = "name";
		public static final String TYPE = "type";
		public static final String SGPK = "sgpk";
		public static final String LINKTYPE = "linkType";
		public static final String LINKID = "linkID";
		public static final String LINKBNO = "linkBno";
		public static final String LINKREBNO = "linkReBno";
		public static final String AUTONAME = "autoname";
		public static final String REGTIME = "regTime";
		public static final String TIMERSET = "timerSet";
		public static final String DELETED = "deleted";
	}

	public static final class SFileColumns implements BaseColumns {
		public static final String TABLE = "SFile";
		public static final String TYPE = "type";
		public static final String NAME = "name";
		public static final String PATH = "path";
		public static final String UPCOUNT = "upcount";
		public static final String REGTIME = "regTime";
	}

	public static final class SGFMapColumns {
		public static final String TABLE = "SGFMap";
		public static final String GID = "gid";
		public static final String FID = "fid";
	}

	public static final class SGUMapColumns {
		public static final String TABLE = "SGUMap";
		public static final String GID = "gid";
		public static final String UID = "uid";
		public static final String TYPE = "type";
	}

	public static final class SHistoryColumns implements BaseColumns {
		public static final String TABLE = "SHistory";
		public static final String UPDOWN = "updown";
		/**
		 * Stored in SHistory.updown; the column default 0 equals UPDOWN_UP.
		 */
		public static final int UPDOWN_UP = 0;
		public static final int UPDOWN_DOWN = 1;
		public static final int UPDOWN_SUBUP = 2;
		public static final int UPDOWN_CLOUD = 10;
		public static final String TARGETUOPK = "targetUopk";
		public static final String TARGETUDPK = "targetUdpk";
		public static final String TARGETPHONE = "targetPhone";
		public static final String SGSEQ = "sgseq";
		public static final String FILEID = "fileId";
		public static final String FILEUID = "fileUId";
		public static final String FILENAME = "fileName";
		public static final String FILESIZE = "fileSize";
		public static final String OFFSET = "offset";
		public static final String TRANSBYTES = "transBytes";
		public static final String STATUS = "status";
		public static final String NTRY = "ntry";
		public static final String REGTIME = "regTime";
		public static final String SAVEDPATH = "savedPath";
		public static final String DOWNURL = "downUrl";
		public static final String ALTERNATEPROFILECODE = "alternateProfileCode";

		public static final String FAILREASON = "failReason";

		/**
		 * Status codes are stored in SHistory.status, so existing numbers must not change. From -2
		 * through 15 the upload codes are even and the download codes odd, e.g. UPFAIL 4 / DNFAIL
		 * 5. STATUS_DOWNLOAD_CLOUD = 20 does not follow that pattern.
		 */
		public static final int STATUS_DNASKED = -1;
		public static final int STATUS_UPASKED = -2;

		public static final int STATUS_UPACCEPT = 0;
		public static final int STATUS_DNACCEPT = 1;

		public static final int STATUS_UPLOADING = 2;
		public static final int STATUS_DOWNLOADING = 3;

		public static final int STATUS_UPFAIL = 4;
		public static final int STATUS_DNFAIL = 5;
		public static final int STATUS_UPFAIL_NOMORE = 12;
		public static final int STATUS_DNFAIL_NOMORE = 13;
		public static final int STATUS_DNFAIL_FILENOTFOUND = 15;

		public static final int STATUS_UPDONE = 6;
		public static final int STATUS_DNDONE = 7;

		public static final int STATUS_UPREJECT = 8;
		public static final int STATUS_DNREJECT = 9;

		public static final int STATUS_UPCANCEL = 10;
		public static final int STATUS_DNCANCEL = 11;
		
		public static final int STATUS_DOWNLOAD_CLOUD = 20;
	}

	public static final class SHistoryLinkerMapColumns {
		public static final String TABLE = "SHistoryLinkerMap";
		public static final String FILEID = "fileId";
		public static final String UDPK = "udpk";
	}
	public static final class PunchIDHistColumns {
		public static final String TABLE = "PunchIDHistory";
		public static final String PUNCHID = "punchID";
		public static final String PRSDATA = "prsData";
		public static final String REGTIME = "regTime";
	}
	public static final class PunchFailedHistColumns implements BaseColumns {
		public static final String TABLE = "PunchFailedHistory";
		public static final String PUNCHID = "punchID";
		public static final String TARGETUDPK = "targetUdpk";
		public static final String TARGETPUNCHID = "targetPunchID";
		public static final String REGTIME = "regTime";
	}
	public static final class RelayRequestColumns implements BaseColumns {
		public static final String TABLE = "RelayRequest";
		public static final String TARGETUDPK = "targetUdpk";
		public static final String SERVERIP = "serverIp";
		public static final String SERVERPORT = "serverPort";
		public static final String SERVERKEY = "serverKey";
		public static final String REGTIME = "regTime";
		public static final String LASTSTATUS = "lastStatus";
		public static final String LASTWTIME = "lastWTime";
		

		/**
		 * Stored in RelayRequest.lastStatus. The values skip numbers (0, 1, 2, 5, 9), so an array
		 * indexed by status or a contiguous range check would not line up.
		 */
		public static final int LS_REQUESTED = 0;
		public static final int LS_RECEIVED = 1;
		public static final int LS_CONNECTED = 2;
		public static final int LS_STARTED = 5;
		public static final int LS_ENDED = 9;
	}
	
	public static final class LinkAppColumns implements BaseColumns {
		public static final String TABLE = "LinkApp";
		public static final String EXT = "ext";
		public static final String PACK = "pack";
		public static final String NAME = "name";
		public static final String VER = "ver";
	}
	
	public static final class EmoticonColumns implements BaseColumns {
		public static final String TABLE = "Emoticon";
		public static final String GROUPNAME = "gname";
		public static final String TYPE = "type";
		public static final String KIND = "kind";
		public static final String AUTHTYPE = "authtype";
		public static final String LASTUSED = "lastused";
		public static final String NAME = "name";
		public static final String RCTYPE = "rctype";
		public static final String RCURI = "rcuri";
		public static final String SENDTYPE = "sendtype";
	}
	
	/**
	 * These strings are the column names used in the WIFIHistory CREATE. Changing one renames the
	 * column only in newly created databases.
	 */
	public static final class WIFIHistoryColumns implements BaseColumns {
		public static final String TABLE = "WIFIHistory";
		public static final String SKEY = "sKey";
		public static final String NAME = "name";
		public static final String WIFISSID = "wifiSSID";
		public static final String WIFIBSSID = "wifiBSSID";
		public static final String HASGPS = "hasGPS";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String LOCNAME = "locName";
		public static final String REGTIME = "regTime";
		public static final String WIFIPW = "wifiPw";
		public static final String MEMO = "memo";
		public static final String ISBOOKMARK = "isBookmark";
		public static final String ISSHARE = "isShare";
		public static final String ICONTYPE = "iconType";
		public static final String ATTATINFOS = "attatInfos";
		public static final String WIFIPWSHARETYPE = "wifiPwShareType";
		public static final String OWNERUOPK = "ownerUopk";
		public static final String BOOKMARKTIME = "bookmarkTime";
		public static final String SHARETIME = "shareTime";
		public static final String WIFIKEY = "wifiKey";
	}


	/**
	 * Inner, not static: each cache belongs to one adapter instance and loads through it.
	 */
	public class OwnerNameCache extends HashMap<Long, SoftReference<String>> {
		/**
		 * This overloads HashMap.get(Object) rather than overriding it. Only a call whose argument
		 * is statically a Long loads on a miss. A call through a Map-typed reference, or with an
		 * Object argument, gets the plain lookup. A null uopk throws NullPointerException when it
		 * is unboxed for the > 0 test.
		 */
		public SoftReference<String> get(Long uopk) {
			// A missing key and a reference the collector has cleared both count as a miss and
			// trigger a reload.
			if (super.containsKey(uopk) == false
					|| super.get(uopk).get() == null) {
				String ownerName = null;

				if (uopk > 0) {
					ownerName = getOwnerName(uopk);
				}
				// Empty names are not stored, so every later call for that key repeats the lookup.
				if (ownerName != null && ownerName.length() > 0) {
					super.put(uopk, new SoftReference<String>(ownerName));
				}
			}
			// Returns null when nothing was ever cached for this key. That happens for uopk 0 or
			// below, and when the lookup gave null or an empty name. If an earlier entry was
			// cleared and the reload fails, the old SoftReference stays, so its get() returns
			// null. Callers must check both levels.
			return super.get(uopk);
		}
	}

	public class OwnerPhoneCache extends HashMap<Long, SoftReference<String>> {
		public SoftReference<String> get(Long uopk) {
			if (super.containsKey(uopk) == false
					|| super.get(uopk).get() == null) {
				String OwnerPhone = null;

				if (uopk > 0) {
					OwnerPhone = getMemberPhone(uopk.toString());
				}
				// Unlike the name cache, an empty phone string is cached; only a null result is
				// left out.
				if (OwnerPhone != null) {
					super.put(uopk, new SoftReference<String>(OwnerPhone));
				}
			}
			// Same return rules as the name cache: null when never cached, or a cleared reference
			// when a reload after collection gave null.
			return super.get(uopk);
		}
	}

	public static final class MoimScheduleColumns implements BaseColumns {
		public static final String TABLE = "MoimSchedule";
		public static final String MOIMID = "moimID";
		public static final String MSSEQ = "msSeq";
		public static final String UOPK = "uopk";
		public static final String REGTIME = "regTime";

		public static final String ATTENDYN = "attendYn";
		public static final String ENCODED = "encoded";
		public static final String EZCAL = "ezCal";
		public static final String ISSECRET = "isSecret";
		public static final String SECRETKEYVER = "secretKeyVer";

	}
	
	public static final class MoimScheduleDayColumns implements BaseColumns {
		public static final String TABLE = "MoimScheduleDay";
		
		public static final String MOIMID = "moimID";
		public static final String MSSEQ = "msSeq";
		public static final String STTIME = "stTime";
		public static final String ENDTIME = "endTime";
		public static final String ALLDAY = "allDay";
		public static final String ATTENDDH = "attendDh";

		public static final String ALRIMTIME = "alrimTime";
		public static final String ALRIMSTATUS = "alrimStatus";

		public static final String REGTIME = "regTime";
	}

	public static final class MoimScheduleAttendColumns implements BaseColumns {
		public static final String TABLE = "MoimScheduleAttend";

		public static final String MOIMID = "moimID";
		public static final String MSSEQ = "msSeq";
		public static final String MSDSEQ = "msdSeq";
		public static final String UOPK = "uopk";

		public static final String ATTENDYN = "attendYn";
		public static final String REGTIME = "regTime";
	}
}

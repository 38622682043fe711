package com.melrenia.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.Enumeration;

/**
 * SQLite를 사용하여 key/value 쌍을 저장/탐색할 수 있는 메소드를 정의함.
 * 
 */
public class ContactNameMapSQLiteStore {
	private static final String TAG_LOG = "ContactNameMapSQLiteStore";

	public final static String ID_COLUMN_NAME = "_id";
	public final static String VERSION_COLUMN_NAME = "_version";
	public final static String NAME_COLUMN_NAME = "_name";
	
	/**
	 * key 값 검색용 column
	 */
	protected final String[] QUERY_KEY_COLUMN = new String[] {
			ID_COLUMN_NAME
	};

	/**
	 * value 값 검색용 column
	 */
	protected final String[] QUERY_VALUE_COLUMN =
			new String[] { VERSION_COLUMN_NAME, NAME_COLUMN_NAME };

	/**
	 * key/value 값 검색용 column
	 */
	protected final String[] QUERY_KEY_VALUE_COLUMN =
			new String[] { ID_COLUMN_NAME, VERSION_COLUMN_NAME, NAME_COLUMN_NAME };

	protected String tableName;
	/**
	 * The database passed to the constructor. Every method uses it directly, so it must stay open
	 * while this store is in use.
	 */
	protected SQLiteDatabase dbStore;
	
	/**
	 * key/value 값을 저장/관리할 테이블을 정의함.
	 * @param context 어플리케이션 컨텍스트 객체
	 * @param dbFileName SQLite database 파일명
	 * @param tableName 저장용 테이블명
	 * @param publicDB 사용할 database
	 */
	public ContactNameMapSQLiteStore(Context context, String dbFileName, String tableName, SQLiteDatabase publicDB) {
		// publicDB must be non-null, because the table is created on it right away. CREATE TABLE
		// IF NOT EXISTS keeps existing rows when the same table is opened again.
		this.tableName = tableName;

		open();

		dbStore = publicDB;
		
		//내부 테이블을 생성한다.
		dbStore.execSQL(getCreateSQLCommand());
	}

	/**
	 * key, version, name 값을 DB에 저장하는 기능을 수행한다.
	 * 
	 * @param key DB에 저장할 key 값.
	 * @param version DB에 저장할 version 값
	 * @param name DB에 저장할 name 값
	 */
	public void add(String key, String version, String name) {
		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN_NAME, key);
		cv.put(VERSION_COLUMN_NAME, version);
		cv.put(NAME_COLUMN_NAME, name);
		if (dbStore == null) {
			open();
		}
	
		// _id is the INTEGER PRIMARY KEY, so a key already present is not replaced here. The
		// insert result is not checked, so use update for existing keys.
		dbStore.insert(tableName, null, cv);
	}

	/**
	 * key에 해당하는 레코드의 version, name 값을 수정한다.
	 * 
	 * @param key 수정할 key 값.
	 * @param version DB에 저장할 version 값
	 * @param name DB에 저장할 name 값
	 */
	public void update(String key, String version, String name) {
		ContentValues cv = new ContentValues();
		cv.put(ID_COLUMN_NAME, key);
		cv.put(VERSION_COLUMN_NAME, version);
		cv.put(NAME_COLUMN_NAME, name);
		if (dbStore == null) {
			open();
		}

		StringBuffer where = new StringBuffer(ID_COLUMN_NAME);
		where.append("=?");

		if (dbStore.update(tableName, cv, where.toString(), new String[] { String.valueOf(key) }) > 0) {
			// 수정이 성공했음.
			Log.d(TAG_LOG, "Update record. Key: " + key + " value: " + version + " name: " + name);
		} else {
			// 수정이 성공하지 못했음.
			Log.e(TAG_LOG, "Error while update record. Key: " + key + " value: " + version + " name: " + name);
		}
	}

	/**
	 * Plain key/value puts are not supported. This always throws, and add or update must be used
	 * instead.
	 */
	public String put(String key, String value) throws Exception {
		throw new Exception("Operation not allowed in StringKeyValueSQLiteStore");		
	}


	/**
	 * 입력한 key값에 해당하는 value 값을 리턴함.
	 * @param key 검색할 key 값
	 * @return 찾은 value 값을 리턴하고 존재하지 않을 경우 null을 리턴한다.
	 */
	public ContactMapPair get(String key) {
		ContactMapPair result = null;

		if (dbStore == null) {
			open();
		}

		StringBuffer where = new StringBuffer(ID_COLUMN_NAME);
		where.append("=?");

		//첫 번째 레코드만 사용한다.
		Cursor resultCursor = dbStore.query(
				true, tableName, QUERY_VALUE_COLUMN, where.toString(), new String[] { String.valueOf(key) }, null, null, null, null);
		if (resultCursor.getCount() > 0) {
			int colIndex = resultCursor.getColumnIndexOrThrow(VERSION_COLUMN_NAME);
			int colIndex1 = resultCursor.getColumnIndexOrThrow(NAME_COLUMN_NAME);
			
			resultCursor.moveToFirst();
			// The data field carries the name and phone is null. The result is null when no row
			// has this key.
			result = new ContactMapPair(key, resultCursor.getString(colIndex), resultCursor.getString(colIndex1), null);
		}
		
		resultCursor.close();
		
		return result;
	}

	/**
	 * 테이블 내 등록된 key 값을 리턴함.
	 * @return key 값을 enumerator 형태로 리턴,
	 * 등록된 key가 존재하지 않을 경우 빈 enumerator를 리턴한다.
	 */
	public Enumeration keys() {
		if (dbStore == null) {
			open();
		}

		// The cursor stays open until hasMoreElements sees the end, so iterate fully to release
		// it.
		Cursor result = dbStore.query(true, tableName, QUERY_KEY_COLUMN, null, null, null, null, "_id ASC", null);

		final int keyColumnIndex = result.getColumnIndexOrThrow(ID_COLUMN_NAME);
		// On an empty table the cursor is already after the last row, so the first hasMoreElements
		// returns false and closes it.
		result.moveToFirst();

		//단독으로 참조하기 위해 별도로 Enumeration 생성함.
		return(new Enumeration() {
			boolean last = false;

			public Object nextElement() {
				String value = result.getString(keyColumnIndex);

				// Advances after reading, so nextElement must only follow a hasMoreElements that
				// returned true.
				result.moveToNext();
				return(value);
			}

			public boolean hasMoreElements() {
				if (!last) {
					last = result.isAfterLast();
					if (last) result.close();
				}

				return(!last);
			}
		});
	}

	/**
	 * 테이블 내 등록된 key/value 값을 리턴함.
	 * @return ContactMapPair 값을 enumerator 형태로 리턴,
	 * 등록된 key가 존재하지 않을 경우 빈 enumerator를 리턴한다.
	 */
	public Enumeration keyValuePairs() {
		if (dbStore == null) {
			open();
		}

		Cursor result = dbStore.query(
				true, tableName, QUERY_KEY_VALUE_COLUMN, null, null, null, null, "_id ASC", null);

		final int keyColumnIndex = result.getColumnIndexOrThrow(ID_COLUMN_NAME);
		final int versionColumnIndex = result.getColumnIndexOrThrow(VERSION_COLUMN_NAME);
		final int nameColIndex = result.getColumnIndexOrThrow(NAME_COLUMN_NAME);
		result.moveToFirst();

		//단독으로 참조하기 위해 별도로 Enumeration 생성함.
		return(new Enumeration() {
			boolean last = false;

			public Object nextElement() {
				String key = result.getString(keyColumnIndex);
				String value = result.getString(versionColumnIndex);
				String name = result.getString(nameColIndex);

				result.moveToNext();
				return new ContactMapPair(key, value, name, null);
			}

			public boolean hasMoreElements() {
				if (!last) {
					last = result.isAfterLast();
					if (last) result.close();
				}

				return(!last);
			}
		});
	}

	/**
	 * 테이블 내 등록된 key/value 값을 조회함.
	 * @return key/value 값 조회 Cursor
	 */
	public Cursor keyValueCursor() {
		if (dbStore == null) {
			open();
		}

		// The caller owns this cursor and must close it.
		Cursor result = dbStore.query(
				true, tableName, QUERY_KEY_VALUE_COLUMN, null, null, null, null, "_id ASC", null);

		return result;
	}
	
	/**
	 * 해당 key 값이 테이블에 등록되었는지 확인함.
	 * @param key 검색할 key값
	 * @return 검색해 true/false 리턴함.
	 */
	public boolean contains(String key) {
		if (dbStore == null) {
			open();
		}

		StringBuffer where = new StringBuffer(ID_COLUMN_NAME);
		where.append("=?");

		Cursor result = dbStore.query(true, tableName, QUERY_VALUE_COLUMN, where.toString(), new String[] { String.valueOf(key) }, null, null, null, null);
		int count = result.getCount();
		result.close();
		return(count > 0 ? true : false);
	}
	
	/**
	 * Always returns null. A key with no row deletes nothing.
	 */
	public String remove(String key) {
		if (dbStore == null) {
			open();
		}
		
		StringBuffer where = new StringBuffer(ID_COLUMN_NAME);
		where.append("=?");		

		dbStore.delete(tableName, where.toString(), new String[] { String.valueOf(key) });
		
		return null;
	}	
	
	/**
	 * 개체의 내용을 영구 저장소에 저장함.
	 * @throws IOException SQLite 사용시 예외가 발생하지 않으나 전체 클래스 호환을 위해 사용함.
	 */
	public void save() throws IOException {
		//모든 내용이 바로 영구 저장소에 반영되기 때문에 별도의 작업은 하지 않음
	}

	/**
	 * 개체 초기화를 위해 영구 저장소를 로딩함.
	 * @throws IOException SQLite 사용시 예외가 발생하지 않으나 전체 클래스 호환을 위해 사용함.
	 */
	public void load() throws IOException {
		//모든 내용이 바로 영구 저장소에 반영되기 때문에 별도의 작업은 하지 않음
	}	
	
	/**
	 * 개체의 내용을 초기화함.
	 */
	public void reset() throws IOException {
		if (dbStore == null) {
			open();
		}		

		// Deletes every row but keeps the table.
		dbStore.delete(tableName, null, null);
	}	

	/**
	 * For table "names" this gives: CREATE TABLE IF NOT EXISTS names (_id INTEGER PRIMARY
	 * KEY,_version varchar[50],_name varchar[50]); SQLite does not enforce the declared lengths.
	 */
	protected String getCreateSQLCommand() {
		StringBuffer result = new StringBuffer("CREATE TABLE IF NOT EXISTS ").append(this.tableName + " (");
		result.append(ID_COLUMN_NAME + " INTEGER PRIMARY KEY,");
		result.append(VERSION_COLUMN_NAME + " varchar[50],");
		result.append(NAME_COLUMN_NAME + " varchar[50]");		
		result.append(");");
		
		return result.toString();
	}

	private void open() {
		
	}	
}

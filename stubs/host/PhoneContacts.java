// Plain stand-in of the host: the phone's contacts provider (ContactsContract: raw contacts, their data rows,
// contacts, groups with their member counts) and call log, in a SQLite database, as far as the app's queries
// and batches use them. A contact is its one raw contact (no joining); deleting a raw contact removes it.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class PhoneContacts extends ContentProvider {
	static final String NAME = "(SELECT data1 FROM data n WHERE n.raw_contact_id=r._id AND n.mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "')";
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		String data = "";
		for (int i = 1; i <= 15; i++) data += ", data" + i + " TEXT";
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " deleted INTEGER DEFAULT 0, version INTEGER DEFAULT 1, last_time_contacted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data_version INTEGER DEFAULT 0" + data + ")");
		db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, account_type TEXT,"
				+ " group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER)");
		db.execSQL("CREATE VIEW view_raw AS SELECT r.*, r._id AS contact_id, " + NAME + " AS display_name FROM raw_contacts r");
		db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name FROM view_raw WHERE deleted=0");
		db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, r.display_name, r.account_name, r.account_type"
				+ " FROM data d JOIN view_raw r ON r._id=d.raw_contact_id");
		db.execSQL("CREATE VIEW view_groups AS SELECT g.*, (SELECT count(*) FROM data m WHERE m.mimetype='" + GroupMembership.CONTENT_ITEM_TYPE
				+ "' AND m.data1=g._id) AS summ_count FROM groups g");
		return true;
	}

	/** What a uri names: {the view read, the table written, the rows its path picks}. */
	static String[] table(Uri uri) {
		String p = uri.getPath().replaceAll("/\\d+$", "");
		String id = p.equals(uri.getPath()) ? null : "_id=" + uri.getLastPathSegment();
		String kind = p.endsWith("/phones") ? Phone.CONTENT_ITEM_TYPE : p.endsWith("/emails") ? Email.CONTENT_ITEM_TYPE : null;
		if (kind != null) id = where("mimetype='" + kind + "'", id);
		if (p.startsWith("/data")) return new String[] { "view_data", "data", id };
		if (p.startsWith("/groups")) return new String[] { "view_groups", "groups", id };
		if (p.equals("/calls")) return new String[] { "calls", "calls", id };
		return new String[] { p.equals("/contacts") ? "view_contacts" : "view_raw", "raw_contacts", id };
	}

	static String where(String a, String b) {
		return a == null || a.isEmpty() ? b : b == null || b.isEmpty() ? a : "(" + a + ") AND (" + b + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
		String[] t = table(uri);
		return db.query(t[0], cols, where(t[2], sel), args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		if (v == null) v = new ContentValues();
		long id = db.insert(table(uri)[1], "_id", v);
		if (v.containsKey("raw_contact_id")) // a raw contact's version counts its changes
			db.execSQL("UPDATE raw_contacts SET version=version+1 WHERE _id=?", new Object[] { v.getAsLong("raw_contact_id") });
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues v, String sel, String[] args) {
		String[] t = table(uri);
		return db.update(t[1], v, where(t[2], sel), args);
	}

	@Override
	public int delete(Uri uri, String sel, String[] args) {
		String[] t = table(uri);
		String w = where(t[2], sel);
		// Android's contacts provider, unless the caller is a sync adapter, only sets deleted=1 on
		// a raw contact and keeps the row until it is synced; this stub removes the raw contact
		// and its data rows at once.
		if (t[1].equals("raw_contacts"))
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + (w == null ? "" : " WHERE " + w) + ")", args);
		return db.delete(t[1], w, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

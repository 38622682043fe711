// Plain stand-in of the host: the phone's calendar provider (CalendarContract) in a SQLite database, as far as the app's
// queries and inserts use it: one calendar (of the phone's Google account), the events and reminders put in, and the
// instances of the events that meet a window (instances/when/<begin>/<end>). A repeating event steps by its rule's FREQ
// and INTERVAL up to its UNTIL (the rules the app writes; BYDAY and the like are the start's own day); a duration has one unit ("P1D", "P3600S").
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PhoneCalendar extends ContentProvider {
	static final List<String> FREQ = Arrays.asList("DAILY", "WEEKLY", "MONTHLY", "YEARLY");
	static final int[] STEP = { Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };
	static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, isPrimary INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
				+ " eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, rrule TEXT,"
				+ " eventTimezone TEXT, hasAlarm INTEGER DEFAULT 0, lunar INTEGER)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE expanded (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER, end INTEGER, startDay INTEGER, startMinute INTEGER)");
		db.execSQL("CREATE VIEW Instances AS SELECT x.*, e.* FROM expanded x JOIN events e ON e._id=x.event_id"); // the event's _id is "_id:1"
		db.execSQL("INSERT INTO calendars (account_name, isPrimary) VALUES ('moim.user@gmail.com', 1)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
		List<String> p = uri.getPathSegments();
		if (!p.get(0).equals("instances")) return db.query(p.get(0), cols, sel, args, null, null, order);
		expand(Long.parseLong(p.get(2)), Long.parseLong(p.get(3)));
		return db.query("Instances", cols, sel, args, null, null, order == null ? "begin" : order);
	}

	/** Lays out the instances that meet [from, to]; the same window gives the same instance ids. */
	void expand(long from, long to) {
		db.delete("expanded", null, null);
		Cursor c = db.rawQuery("SELECT _id, dtstart, dtend, duration, rrule, allDay, eventTimezone FROM events ORDER BY _id", null);
		while (c.moveToNext()) {
			long start = c.getLong(1), len = c.isNull(2) ? duration(c.getString(3)) : c.getLong(2) - start;
			Map<String, String> rule = new HashMap<>();
			if (!c.isNull(4)) for (String kv : c.getString(4).split(";")) rule.put(kv.split("=")[0], kv.substring(kv.indexOf('=') + 1));
			int f = FREQ.indexOf(rule.get("FREQ")), n = Integer.parseInt(rule.getOrDefault("INTERVAL", "1"));
			long until = rule.containsKey("UNTIL") ? utc((rule.get("UNTIL") + "T235959").substring(0, 15)) : Long.MAX_VALUE;
			boolean allDay = c.getInt(5) != 0;
			Calendar cal = Calendar.getInstance(allDay || c.isNull(6) ? UTC : TimeZone.getTimeZone(c.getString(6)));
			for (int k = 0; k == 0 || f >= 0; k++) {
				cal.setTimeInMillis(start);
				if (f >= 0) cal.add(STEP[f], k * n);
				long b = cal.getTimeInMillis(), day = b + (allDay ? 0 : TimeZone.getDefault().getOffset(b));
				if (b > to || b > until) break;
				if (b + len >= from) db.execSQL("INSERT INTO expanded (event_id, begin, end, startDay, startMinute) VALUES (?, ?, ?, ?, ?)",
						new Object[] { c.getLong(0), b, b + len, day / 86400000 + 2440588, day % 86400000 / 60000 }); // Julian day
			}
		}
		c.close();
	}

	static long duration(String d) {
		if (d == null) return 0;
		return Long.parseLong(d.replaceAll("\\D", "")) * new long[] { 604800000, 86400000, 3600000, 60000, 1000 }["WDHMS".indexOf(d.charAt(d.length() - 1))];
	}

	static long utc(String s) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		f.setTimeZone(UTC);
		try {
			return f.parse(s).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException(s);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, v));
	}

	@Override
	public int update(Uri uri, ContentValues v, String sel, String[] args) {
		throw new UnsupportedOperationException("the app changes no calendar rows");
	}

	@Override
	public int delete(Uri uri, String sel, String[] args) {
		throw new UnsupportedOperationException("the app deletes no calendar rows");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

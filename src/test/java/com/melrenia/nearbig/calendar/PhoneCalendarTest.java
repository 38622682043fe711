package com.melrenia.nearbig.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrenia.nearbig.R;
import com.melrenia.util.ByteUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's own calendar: list its events, view one and hand it on, preview what was handed on. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCalendarTest {

	/** The phone's calendar provider with one weekly event tomorrow, answering in the asked columns. */
	public static class PhoneCalendar extends ContentProvider {
		static final long BEGIN = System.currentTimeMillis() / 60000 * 60000 + 86400000L;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			Map<String, Object> ev = new LinkedHashMap<String, Object>();
			Object[][] cols = { { "_id", 7 }, { "event_id", 3 }, { "title", "Dentist" }, { "begin", BEGIN },
					{ "end", BEGIN + 3600000 }, { "dtstart", BEGIN }, { "dtend", BEGIN + 3600000 }, { "duration", null }, { "allDay", 0 },
					{ "eventLocation", "Clinic" }, { "rrule", "FREQ=WEEKLY;BYDAY=MO" }, { "hasAlarm", 0 }, { "startDay", 1 },
					{ "description", null }, { "eventTimezone", "UTC" } };
			for (Object[] c : cols) ev.put((String) c[0], c[1]);
			String[] names = projection != null ? projection : ev.keySet().toArray(new String[0]);
			MatrixCursor m = new MatrixCursor(names);
			Object[] row = new Object[names.length];
			for (int i = 0; i < names.length; i++) row[i] = ev.get(names[i]);
			m.addRow(row);
			return m;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static String texts(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) texts(list.getAdapter().getView(i, null, list), sb);
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	@Test
	public void listViewAndPreviewAnEvent() {
		Robolectric.buildContentProvider(PhoneCalendar.class).create("com.android.calendar");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);

		Activity list = Robolectric.buildActivity(CalendarListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.mylist);
		assertEquals(4, lv.getAdapter().getCount());	// from-label, the day, the event, to-label
		assertTrue(texts(lv), texts(lv).contains("Dentist|Clinic|"));
		shadowOf(lv).performItemClick(2);
		Intent view = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(7, view.getLongExtra("inst_id", 0));

		Activity event = Robolectric.buildActivity(CalendarViewActivity.class, view).setup().get();
		event.findViewById(R.id.ctbar_btnright).performClick();
		String ezCal = shadowOf(event).getResultIntent().getStringExtra("iCalendar");
		assertTrue(ezCal, ezCal.startsWith("T:" + ByteUtils.toHexString("Dentist".getBytes()) + ";")
				&& ezCal.contains("R:" + ByteUtils.toHexString("FREQ=WEEKLY;BYDAY=MO".getBytes()) + ";"));

		Activity preview = Robolectric.buildActivity(CalendarPreviewActivity.class,
				new Intent().putExtra("ezCal", ezCal)).setup().get();
		// the preview of what was handed on shows the same rows as the event did
		assertEquals(texts((ListView) event.findViewById(R.id.mylist)), texts((ListView) preview.findViewById(R.id.mylist)));
	}
}

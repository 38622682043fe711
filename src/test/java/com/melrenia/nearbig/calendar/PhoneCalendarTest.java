/*
 * Robolectric test that drives the app against the device's calendar provider. It seeds the
 * provider with one weekly and one single event through put, opens a group's long-press menu
 * through menu, and reads screens as joined visible text through texts. The test saves a group
 * schedule twice from its view screen, expecting success and then refusal, and checks the provider
 * holds one such event with one 10-minute reminder. It then lists provider events from the post
 * screen, picks a Dentist row and expects it attached to the post.
 */
package com.melrenia.nearbig.calendar;

import static com.melrenia.nearbig.StartTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.data.MoimNodeTV;
import com.melrenia.nearbig.schedule.EditMoimScheduleActivity;
import com.melrenia.nearbig.schedule.MoimCalendarActivity;
import com.melrenia.nearbig.schedule.MoimCalendarTest;
import com.melrenia.nearbig.schedule.MoimScheduleViewActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone's own calendar: a group schedule is saved into it once, and its events are listed to attach one to a post. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCalendarTest {

	/** Another calendar app puts an hour's event into the phone's calendar. */
	static void put(ContentResolver cr, String title, long begin, String rrule) {
		ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, 1);
		v.put(Events.TITLE, title);
		v.put(Events.EVENT_LOCATION, "Clinic");
		v.put(Events.DTSTART, begin);
		v.put(Events.EVENT_TIMEZONE, "UTC");
		// A single event gets an end of begin plus 3,600,000 ms, one hour, as a string; a
		// recurring one gets DURATION P3600S instead, since the calendar contract takes a duration
		// rather than DTEND for events with a recurrence rule.
		v.put(rrule == null ? Events.DTEND : Events.DURATION, rrule == null ? begin + 3600000 + "" : "P3600S");
		v.put(Events.RRULE, rrule);
		cr.insert(Events.CONTENT_URI, v);
	}

	/** Taps the item of the group's long-press menu in the group list. */
	static void menu(ListView groups, String title, int item) {
		// Scans adapter positions until an item is a MoimNodeTV of type 1 whose group title
		// matches, so the group must already be listed.
		int r = 0;
		for (Object n; !((n = groups.getAdapter().getItem(r)) instanceof MoimNodeTV && ((MoimNodeTV) n).getType() == 1
				&& title.equals(((MoimNodeTV) n).getMoim().getTitle()));) r++;
		// Selection scrolls the row on screen; ListView only has children for visible rows, so the
		// child index is the position minus the first visible position.
		groups.setSelection(r);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the row out
		groups.getChildAt(r - groups.getFirstVisiblePosition()).performLongClick();
		// The item index chooses the entry of the dialog the long press opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Joins the text of each visible TextView depth-first, each followed by "|"; a hidden view
	 * drops its whole subtree. A row showing Dentist and Clinic yields "Dentist|Clinic|".
	 */
	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void aGroupScheduleIsSavedOnceIntoThePhonesCalendarWhoseEventsAreListedToAttachOne() throws Exception {
		restart();
		NeMoimActivity main = register("01055508200", "Me");
		ContentResolver cr = main.getContentResolver();
		// Truncates now to a whole minute, then adds a day: 90,061,234 becomes 90,060,000, plus
		// 86,400,000.
		long tomorrow = System.currentTimeMillis() / 60000 * 60000 + 86400000L;
		// Weekly, so it recurs in each week the list covers.
		put(cr, "Dentist", tomorrow, "FREQ=WEEKLY;WKST=SU");
		put(cr, "Lunch", tomorrow + 86400000L, null);
		ListView groups = MoimCalendarTest.makeGroup(main, "Hiking");

		menu(groups, "Hiking", 3); // the group's calendar: a schedule with an alarm, then Save on its screen
		MoimCalendarActivity cal = next(main, MoimCalendarActivity.class);
		cal.findViewById(R.id.ctbar_btnright).performClick();
		EditMoimScheduleActivity edit = next(cal, EditMoimScheduleActivity.class);
		((EditText) edit.findViewById(R.id.etTitle)).setText("Picnic");
		edit.findViewById(R.id.tvAlramSet).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 10 minutes before
		edit.findViewById(R.id.ctbar_btnright).performClick();
		await(edit::isFinishing);
		// Robolectric does not route results between activities, so the editor's result is handed
		// to the calendar by hand.
		shadowOf(cal).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		ListView days = ((PullToRefreshListView) cal.findViewById(R.id.mylist)).getRefreshableView();
		// Skips the list headers and one more row to reach the first day row.
		int h = days.getHeaderViewsCount() + 1; // the pull-to-refresh row, today's label
		days.performItemClick(days.getAdapter().getView(h, null, days), h, h);
		MoimScheduleViewActivity view = next(cal, MoimScheduleViewActivity.class);
		// The first Save expects the success message, the second the already-exists message.
		for (int said : new int[] { R.string.msg_schedule_save_ok, R.string.msg_schedule_save_fail_exist }) { // a second save is refused
			view.findViewById(R.id.ctbar_btnright).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Save
			assertEquals(view.getString(said), dialogText());
		}
		Cursor e = cr.query(Events.CONTENT_URI, new String[] { Events._ID }, "title=?", new String[] { "Picnic" }, null);
		assertEquals(1, e.getCount()); // the phone's calendar holds it once, with its alarm
		e.moveToFirst();
		// Reads the reminders tied to the one Picnic event by its id.
		Cursor r = cr.query(Reminders.CONTENT_URI, new String[] { Reminders.MINUTES }, "event_id=" + e.getLong(0), null, null);
		assertTrue(r.moveToFirst() && r.getInt(0) == 10 && r.getCount() == 1);

		menu(groups, "Hiking", 1); // "Send file": the write screen, whose drawer attaches a schedule of the phone's calendar
		BoardWriteActivity w = next(main, BoardWriteActivity.class);
		w.findViewById(R.id.btnDocument).performClick();
		w.findViewById(R.id.sm_share_item11).performClick();
		CalendarListActivity list = next(w, CalendarListActivity.class);
		ListView lv = list.findViewById(R.id.mylist);
		String shown = "";
		int dentist = -1;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			shown += texts(lv.getAdapter().getView(i, null, lv));
			// Keeps the first position whose text leaves the running string ending in
			// Dentist|Clinic|, the first Dentist row.
			if (dentist < 0 && shown.endsWith("Dentist|Clinic|")) dentist = i;
		}
		assertTrue(shown, shown.contains("Lunch|Clinic|") && shown.contains("Picnic|"));
		// Four occurrences split the text into five pieces, given text follows the last one.
		assertEquals(shown, 5, shown.split("Dentist").length); // weekly: four times in the four weeks shown
		lv.performItemClick(lv.getAdapter().getView(dentist, null, lv), dentist, lv.getAdapter().getItemId(dentist));
		CalendarViewActivity ev = next(list, CalendarViewActivity.class);
		assertTrue(texts(ev.findViewById(R.id.mylist)), texts(ev.findViewById(R.id.mylist)).contains("Dentist|"));
		ev.findViewById(R.id.ctbar_btnright).performClick(); // hand it on to the post
		// Results travel back by hand one step at a time, from the event screen to the list, then
		// from the list to the write screen.
		shadowOf(list).receiveResult(ev.getIntent(), shadowOf(ev).getResultCode(), shadowOf(ev).getResultIntent());
		shadowOf(w).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(texts(w.findViewById(R.id.llAttachesOther)), texts(w.findViewById(R.id.llAttachesOther)).contains("Dentist"));
	}
}

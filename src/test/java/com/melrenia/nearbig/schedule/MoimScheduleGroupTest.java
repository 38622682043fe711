/*
 * Drives the group schedule screens end to end: a new schedule is typed into the editor, saved,
 * then opened again from what the app stored, in the editor or the view screen. Each test starts
 * from the user and the one group made in signUpAndMakeAGroup, and passes that group as the
 * "_moimInfo" extra. waitFor idles the main looper until a condition holds, so results posted back
 * from background work reach the screens. pick and save press the editor's controls. msSeq and
 * days read the local database, so the assertions check stored rows as well as screen text.
 */
package com.melrenia.nearbig.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.StartTest;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimNodeTV;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.DateTimeUtil;

import java.util.Date;
import java.util.Random;
import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A group's schedules through the backend replacement: add, repeat and edit one; attend one and list who attends. */
@RunWith(RobolectricTestRunner.class)
public class MoimScheduleGroupTest {
	/**
	 * The context returned by the restart, used for every database read and for loading a saved
	 * schedule back.
	 */
	Context ctx;
	/**
	 * The group made in setup, taken from the group list's row rather than built by hand, so it
	 * carries whatever the list holds for it.
	 */
	MoimInfo moim;

	/** This phone's user (a new number each test: the backend keeps the accounts) registers through the screens and makes a group there. */
	@Before
	public void signUpAndMakeAGroup() throws Exception {
		ctx = StartTest.restart();
		// 1000000 + nextInt(8999999) lies in 1000000..9999998, so the number is always "0106" plus
		// seven digits, and each run gets a different account.
		ListView groups = MoimCalendarTest.makeGroup(StartTest.register("0106" + (1000000 + new Random().nextInt(8999999)), "Me"), "Hiking");
		// row gives the index of the "Hiking" row; the adapter item at that index is a MoimNodeTV
		// holding the group.
		moim = ((MoimNodeTV) groups.getAdapter().getItem(MoimCalendarTest.row(groups, "Hiking"))).getMoim();
	}

	/**
	 * Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds. The loop
	 * stops as soon as done holds, and the final assert fails the test if it never did.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The save button is found through the window rather than the content view. Waiting for
	 * isFinishing lets any asynchronous save finish before the result code is read.
	 */
	static void save(Activity edit) throws InterruptedException {
		edit.getWindow().findViewById(R.id.ctbar_btnright).performClick();
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	/** The picker dialog the editor shows, with its wheels turned to the given items. */
	static View pick(Activity edit, int field, String tag, int[] wheels, int... items) {
		// The click only queues the dialog fragment; idling commits it, otherwise
		// findFragmentByTag would return null.
		edit.findViewById(field).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View picker = ((DialogFragment) edit.getFragmentManager().findFragmentByTag(tag)).getView();
		// wheels and items pair by index, and the loop runs over items, so wheels needs at least
		// as many entries.
		for (int i = 0; i < items.length; i++) ((WheelView) picker.findViewById(wheels[i])).setCurrentItem(items[i]);
		return picker;
	}

	/** The key of the group's one schedule, as the app stored it. */
	long msSeq() {
		// Takes the first row of the whole table, so it relies on there being exactly one
		// schedule; on an empty table moveToFirst fails and getLong throws.
		Cursor c = MoimDBAdapter.getInstance(ctx).getDatabase().rawQuery("select msSeq from MoimSchedule", null);
		c.moveToFirst();
		long msSeq = c.getLong(0);
		c.close();
		return msSeq;
	}

	/**
	 * At most the first three day rows of all schedules, earliest first. stTime is in seconds,
	 * hence the times 1000. Each day is followed by "|", so three weekly days read "20300107
	 * 10:00|20300114 10:00|20300121 10:00|".
	 */
	String days() {
		Cursor c = MoimDBAdapter.getInstance(ctx).getDatabase().rawQuery("select stTime from MoimScheduleDay order by stTime limit 3", null);
		StringBuilder days = new StringBuilder();
		while (c.moveToNext()) days.append(DateTimeUtil.getFormatedDate(new Date(c.getLong(0) * 1000), "yyyyMMdd HH:mm|"));
		c.close();
		return days.toString();
	}

	@Test
	public void addAWeeklyScheduleOnALunarDateThenEditIt() throws Exception {
		// Only the group is passed, so the editor opens for a new schedule.
		Activity edit = Robolectric.buildActivity(EditMoimScheduleActivity.class, new Intent().putExtra("_moimInfo", moim)).setup().get();
		((EditText) edit.findViewById(R.id.etTitle)).setText("Picnic");
		// The year wheel's item is the year minus 1900, here 130. Month item 0 is January and day
		// item 6 is the 7th.
		View day = pick(edit, R.id.tvStDate, "DayPickerDialog", new int[] { R.id.wvYear, R.id.wvMonth, R.id.wvDay }, 2030 - 1900, 0, 6);
		((CheckBox) day.findViewById(R.id.cb_lunar)).setChecked(true);	// 2030-01-07, a Monday, taken as its lunar date
		day.findViewById(R.id.positiveButton).performClick();
		// Hour item 10 and minute item 0 give the 10:00 seen in the stored days.
		pick(edit, R.id.tvStTime, "TimePickerDialog", new int[] { R.id.wvHour, R.id.wvMinute }, 10, 0)
				.findViewById(R.id.positiveButton).performClick();
		edit.findViewById(R.id.tvRepeatRule).performClick();
		// clickOnItem picks the rule from the latest AlertDialog, which is the repeat-rule list
		// the click above opened.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);	// every week on its weekday
		save(edit);
		// Three stored days, seven days apart from the picked start, all at 10:00.
		assertEquals("20300107 10:00|20300114 10:00|20300121 10:00|", days());

		// the whole series opened again shows its lunar date; a new title is saved and the days stay
		long msSeq = msSeq();
		// Passing the stored item as well opens the editor on the existing schedule instead of a
		// new one.
		edit = Robolectric.buildActivity(EditMoimScheduleActivity.class, new Intent().putExtra("_moimInfo", moim)
				.putExtra("_moimScheduleItem", MoimScheduleUtil.getMoimScheduleItemAndFirstDay(ctx, msSeq))).setup().get();
		String shown = ((TextView) edit.findViewById(R.id.tvStDate)).getText().toString();
		assertTrue(shown, shown.endsWith("(" + edit.getString(R.string.lb_common_lunarshort) + ")"));
		((EditText) edit.findViewById(R.id.etTitle)).setText("Beach");
		save(edit);
		// The title is read from the "T" field of the stored calendar string, not from the screen.
		assertEquals("Beach", ProtocolTools.parseCalendar(MoimScheduleUtil.getMoimScheduleItemAndFirstDay(ctx, msSeq).getStrCal()).get("T"));
		// Changing only the title leaves the day rows as they were.
		assertEquals("20300107 10:00|20300114 10:00|20300121 10:00|", days());
	}

	@Test
	public void aLunarSchedulesRepeatEndIsShownAsTheLunarDatePicked() throws Exception {
		Activity edit = Robolectric.buildActivity(EditMoimScheduleActivity.class, new Intent().putExtra("_moimInfo", moim)).setup().get();
		((EditText) edit.findViewById(R.id.etTitle)).setText("Picnic");
		View day = pick(edit, R.id.tvStDate, "DayPickerDialog", new int[] { R.id.wvYear, R.id.wvMonth, R.id.wvDay }, 2030 - 1900, 0, 6);
		((CheckBox) day.findViewById(R.id.cb_lunar)).setChecked(true);
		day.findViewById(R.id.positiveButton).performClick();
		edit.findViewById(R.id.tvRepeatRule).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);	// every week on its weekday
		// The repeat-end list; item 1 is "until a date", which opens the day picker.
		edit.findViewById(R.id.tvRepeatStop).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);	// until a date, lunar like the start
		// Idled so the day picker fragment is added before it is looked up; its preset date is
		// confirmed unchanged.
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) edit.getFragmentManager().findFragmentByTag("DayPickerDialog")).getView().findViewById(R.id.positiveButton).performClick();
		// Captured before saving so both reopened screens can be compared with what the editor
		// showed.
		String until = ((TextView) edit.findViewById(R.id.tvRepeatStop)).getText().toString();
		save(edit);

		// The same intent opens the editor and then the view screen, and both must show the end
		// exactly as it was picked.
		Intent open = new Intent().putExtra("_moimInfo", moim).putExtra("_moimScheduleItem", MoimScheduleUtil.getMoimScheduleItemAndFirstDay(ctx, msSeq()));
		assertEquals(until, ((TextView) Robolectric.buildActivity(EditMoimScheduleActivity.class, open).setup().get().findViewById(R.id.tvRepeatStop)).getText().toString());
		assertEquals(until, ((TextView) Robolectric.buildActivity(MoimScheduleViewActivity.class, open).setup().get().findViewById(R.id.tvRepeatStop)).getText().toString());
	}

	@Test
	public void theLunarDayPickerTurnsToAYearWithoutALeapMonth() throws Exception {
		Activity edit = Robolectric.buildActivity(EditMoimScheduleActivity.class, new Intent().putExtra("_moimInfo", moim)).setup().get();
		// Starts at solar 2025, month item 6 (July), day item 0, before the lunar switch.
		View day = pick(edit, R.id.tvStDate, "DayPickerDialog", new int[] { R.id.wvYear, R.id.wvMonth, R.id.wvDay }, 2025 - 1900, 6, 0);
		((CheckBox) day.findViewById(R.id.cb_lunar)).setChecked(true);	// lunar 2025 has thirteen months, a leap sixth one
		((WheelView) day.findViewById(R.id.wvMonth)).setCurrentItem(12);	// its last, the twelfth month
		((WheelView) day.findViewById(R.id.wvYear)).setCurrentItem(2024 - 1900);	// lunar 2024 has twelve
		// With lunar 2024 having fewer months than item 12 needs, confirming must still produce a
		// date, shown as starting "2024.01.".
		day.findViewById(R.id.positiveButton).performClick();
		String shown = ((TextView) edit.findViewById(R.id.tvStDate)).getText().toString();
		assertTrue(shown, shown.startsWith("2024.01."));
	}

	@Test
	public void viewAScheduleAttendAndListWhoAttends() throws Exception {
		Activity edit = Robolectric.buildActivity(EditMoimScheduleActivity.class, new Intent().putExtra("_moimInfo", moim)).setup().get();
		((EditText) edit.findViewById(R.id.etTitle)).setText("Picnic");
		((CheckBox) edit.findViewById(R.id.cbAttend)).setChecked(true);	// the members are asked who attends
		// Saved with attendance on, so the view screen shows the attendance controls and counter.
		save(edit);

		Activity view = Robolectric.buildActivity(MoimScheduleViewActivity.class, new Intent().putExtra("_moimInfo", moim)
				.putExtra("_moimScheduleItem", MoimScheduleUtil.getMoimScheduleItemAndFirstDay(ctx, msSeq()))).setup().get();
		final TextView attending = (TextView) view.findViewById(R.id.tvAttendYList);
		assertEquals("Picnic", ((TextView) view.findViewById(R.id.etTitle)).getText().toString());
		// No one has answered yet, so the counter starts at "0".
		assertEquals("0", attending.getText().toString());
		((CheckBox) view.findViewById(R.id.cbAttendY)).setChecked(true);
		// The answer goes to the backend, so the counter is polled until it reads "1".
		waitFor(() -> "1".equals(attending.getText().toString()));

		attending.performClick();
		// Clicking the counter starts the attendee list; that started intent is used to build the
		// list screen.
		Activity list = Robolectric.buildActivity(MoimScheduleAttendUserListActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
		// Idled so the list's loaded rows are in the adapter.
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.mylist)).getRefreshableView();
		// Row 0 after the list's header views must be this user, registered as "Me" in setup.
		assertEquals("Me", ((TextView) rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows).findViewById(R.id.tvAddrbookName)).getText().toString());
	}

	@Test
	public void aScheduleOpenedWithoutItsGroupIsAttendedAndDeleted() throws Exception {
		Activity edit = Robolectric.buildActivity(EditMoimScheduleActivity.class, new Intent().putExtra("_moimInfo", moim)).setup().get();
		((EditText) edit.findViewById(R.id.etTitle)).setText("Picnic");
		((CheckBox) edit.findViewById(R.id.cbAttend)).setChecked(true);
		save(edit);

		// Only the schedule item is passed; attending and deleting must still work without the
		// group.
		Activity view = Robolectric.buildActivity(MoimScheduleViewActivity.class, new Intent()	// no group info, which the screen allows
				.putExtra("_moimScheduleItem", MoimScheduleUtil.getMoimScheduleItemAndFirstDay(ctx, msSeq()))).setup().get();
		((CheckBox) view.findViewById(R.id.cbAttendY)).setChecked(true);
		waitFor(() -> "1".equals(((TextView) view.findViewById(R.id.tvAttendYList)).getText().toString()));
		view.getWindow().findViewById(R.id.ctbar_btnright).performClick();	// the owner's menu
		// Item 1 of the owner's menu deletes the schedule; the screen then finishes with
		// RESULT_OK.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);	// delete
		waitFor(view::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
	}
}

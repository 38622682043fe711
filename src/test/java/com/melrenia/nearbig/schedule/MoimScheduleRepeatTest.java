package com.melrenia.nearbig.schedule;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.pim.EventRecurrence;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A repeating schedule is stored with a row for each day its rule gives (MoimScheduleUtil). */
@RunWith(RobolectricTestRunner.class)
public class MoimScheduleRepeatTest {

	/** The days (yyyyMMdd) stored for an all-day schedule starting on day with the rule. */
	static String days(long msSeq, String day, String rule) {
		Context ctx = RuntimeEnvironment.getApplication();
		MoimScheduleItem item = new MoimScheduleItem();
		item.setMsSeq(msSeq);
		item.setMoimId(1);
		item.setStrCal("T:" + ByteUtils.toHexString("t".getBytes()) + ";S:" + day + "000000;E:" + day
				+ "235959;J:1;R:" + ByteUtils.toHexString(rule.getBytes()) + ";");
		MoimScheduleUtil.replaceMoimSchedule(ctx, item, 0);
		Cursor c = MoimDBAdapter.getInstance(ctx).getDatabase().rawQuery(
				"select stTime from MoimScheduleDay where msSeq=? order by stTime", new String[] { "" + msSeq });
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(' ').append(DateTimeUtil.getFormatedDate(new Date(c.getLong(0) * 1000L), "yyyyMMdd"));
		c.close();
		return sb.toString().trim();
	}

	@Test
	public void eachRuleGivesItsDays() {
		// a month without a 31st is passed over
		assertEquals("20250131 20250331 20250531",
				days(1, "20250131", "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=31;UNTIL=20250601T000000Z"));
		// the editor's "every year": the start's month and day
		assertEquals("20250310 20260310 20270310", days(2, "20250310", "FREQ=YEARLY;WKST=SU;UNTIL=20280101T000000Z"));
		// every second week from the start's week (weeks begin on Sunday)
		assertEquals("20250107 20250111 20250121 20250125",
				days(3, "20250107", "INTERVAL=2;FREQ=WEEKLY;WKST=SU;BYDAY=TU,SA;UNTIL=20250201T000000Z"));
		// the rule as the editor writes it back with a new end ("this and following"); 2TU is the
		// Tuesday of the month's second calendar row
		EventRecurrence r = new EventRecurrence();
		r.parse("FREQ=MONTHLY;WKST=SU;BYDAY=2TU;");
		r.until = "20250401T000000Z";
		assertEquals("20250107 20250204 20250304", days(4, "20250107", r.toString()));
		// the same every second month
		assertEquals("20250107 20250304 20250506",
				days(5, "20250107", "INTERVAL=2;FREQ=MONTHLY;WKST=SU;BYDAY=2TU;UNTIL=20250601T000000Z"));
		// a day of month after UNTIL is not added, though its month begins before it
		assertEquals("20250131 20250331", days(6, "20250131", "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=31;UNTIL=20250510T000000Z"));
		assertEquals("20250115", days(7, "20250115", "INTERVAL=2;FREQ=MONTHLY;WKST=SU;BYMONTHDAY=15;UNTIL=20250310T000000Z"));
		assertEquals("20250310 20260310", days(8, "20250310", "FREQ=YEARLY;WKST=SU;UNTIL=20270305T000000Z"));
		assertEquals("20250215", days(9, "20250215", "FREQ=YEARLY;WKST=SU;BYMONTHDAY=15;UNTIL=20250310T000000Z"));
		assertEquals("20250310", days(10, "20250310", "INTERVAL=2;FREQ=YEARLY;WKST=SU;UNTIL=20270305T000000Z"));
		assertEquals("20250215", days(11, "20250215", "INTERVAL=2;FREQ=YEARLY;WKST=SU;BYMONTHDAY=15;UNTIL=20250310T000000Z"));
	}
}

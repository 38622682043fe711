/*
 * Empties the database and stores one group and one schedule that starts 11 minutes from now. It
 * then asks MoimScheduleAlarmUtil to set the day's alarms. The only alarm must trigger 10 minutes
 * before the start. Firing it must post a notification under the id derived from the schedule
 * sequence that the alarm intent carries. That notification's tap must open the schedule view with
 * the same schedule.
 */
package com.melrenia.nearbig.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The alarm before a schedule is set, and when it goes off the notification opens the schedule. */
@RunWith(RobolectricTestRunner.class)
public class MoimScheduleAlarmTest {

	@Test
	public void alarmBeforeAScheduleFiresItsNotification() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MoimDBAdapter dba = MoimDBAdapter.getInstance(ctx);
		// Resetting the database leaves this schedule as the only one, so getNextScheduledAlarm
		// returns its alarm.
		dba.reset();
		NMConfiguration.getInstance(ctx).setUOPK(77);
		long mid = dba.insertMoim(new MoimInfo(-1, "100", "Hiking", null, 1, 77, "Me", "0100", 1));
		// Whole seconds plus 660 s: at a clock of 1,000,500 ms this gives 1,660,000 ms, and the
		// expected trigger is 1,060,000 ms, one minute after now.
		long start = (System.currentTimeMillis() / 1000 + 11 * 60) * 1000;	// the alarm 10 minutes before is a minute away
		MoimScheduleItem item = new MoimScheduleItem();
		item.setMsSeq(5);
		item.setMoimId(mid);
		item.setOwnerUopk(77);
		// The title is hex-encoded, and the start and end, one hour apart, are written as GMT
		// strings.
		item.setStrCal("T:" + ByteUtils.toHexString("Picnic".getBytes()) + ";S:" + gmt(start) + ";E:" + gmt(start + 3600000)
				+ ";J:0;I:m10;");
		MoimScheduleUtil.replaceMoimSchedule(ctx, item, 0);
		MoimScheduleAlarmUtil.addAlarm_MoimScheduleDay(ctx);

		ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(start - 10 * 60 * 1000, alarm.getTriggerAtMs());
		// Sending the PendingIntent runs the alarm's receiver; idling the main looper lets it post
		// the notification.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		// The notification id is derived from the _msdSeq extra the alarm intent carries, so the
		// test reads it from there.
		long msdSeq = shadowOf(alarm.operation).getSavedIntent().getLongExtra("_msdSeq", -1);
		Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(AndroidTools.getMoimScheduleDayNotiID(msdSeq));
		assertEquals("Hiking", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MoimScheduleViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(5, ((MoimScheduleItem) open.getParcelableExtra("_moimScheduleItem")).getMsSeq());
	}

	/**
	 * Formats in GMT so the schedule string does not depend on the test machine's time zone.
	 */
	static String gmt(long ms) {
		return DateTimeUtil.getFormatedDateGMTZero(new Date(ms), "yyyyMMddHHmmss");
	}
}

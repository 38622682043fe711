/*
 * Schedules wake-up alarms for upcoming schedule-day rows and turns a fired alarm into a
 * notification. Each row's alrimStatus moves from 1 (waiting) to 2 (alarm set) once its alarm is
 * registered with AlarmManager. Alarms only cover the next 24 hours, so addAlarm_MoimScheduleDay
 * must be called again to pick up later rows. When an alarm's broadcast reaches MoimReceiver with
 * the row ID in "_msdSeq", addNotification_MoimScheduleAlarm rebuilds the schedule and posts the
 * notification.
 */
package com.melrenia.nearbig.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleDayItem;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.CalendarUtil;

import java.util.Map;

public class MoimScheduleAlarmUtil {
	public static void readdAlarm4Reboot(Context context) {
		try {
			MoimDBAdapter dbAdapter = MoimDBAdapter.getInstance(context);
			ContentValues mCV = new ContentValues();
			mCV.put("alrimStatus", Integer.valueOf(1));
			// AlarmManager alarms do not survive a reboot, so rows marked 2 whose time is still
			// ahead go back to 1 and are rescheduled by the next call; rows already in the past
			// stay at 2 and are never fired.
			dbAdapter.updateAnyTable("MoimScheduleDay", "alrimStatus=2 AND alrimTime>=" + (System.currentTimeMillis() / 1000), null, mCV);
			addAlarm_MoimScheduleDay(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * 예약되어있지 않은 Alarm을 추가한다. DB를 검색해서 앞으로 24시간 이내의 알림을 설정한다.
	 * @param context
	 */
	public static void addAlarm_MoimScheduleDay(Context context)
	{
		Cursor mDBCursor = null;
		try {
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			MoimDBAdapter dbAdapter = MoimDBAdapter.getInstance(context);
			
			// The join with Moim keeps only rows whose meeting still exists; the time window is
			// inclusive, now to now + 86400 seconds, and rows further out stay at status 1.
			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("select ");
			sbQuery.append("MSD._id msdSeq");
			sbQuery.append(" , ");
			sbQuery.append("MSD.alrimTime alrimTime");
			
			sbQuery.append(" from ");
			sbQuery.append("MoimScheduleDay MSD ");
			sbQuery.append(" , ");
			sbQuery.append("Moim M ");
			
			sbQuery.append(" WHERE M.");
			sbQuery.append("_id");
			sbQuery.append("=MSD.");
			sbQuery.append("moimID");
			sbQuery.append(" AND ");
			
			sbQuery.append("MSD.");
			sbQuery.append("alrimStatus");
			sbQuery.append("=");
			sbQuery.append(1);
			sbQuery.append(" AND ");
											
			sbQuery.append("MSD.");
			sbQuery.append("alrimTime");
			sbQuery.append(">=");
			sbQuery.append(System.currentTimeMillis() / 1000);
			sbQuery.append(" AND ");

			sbQuery.append("MSD.");
			sbQuery.append("alrimTime");
			sbQuery.append("<=");
			sbQuery.append(((System.currentTimeMillis() / 1000) + (24 * 60 * 60)));
			
			mDBCursor = dbAdapter.queryAnyTable(sbQuery.toString(), null);
			
			ContentValues mCV4Update;
			long msdSeq, alrimTime;
			
			// One ContentValues is reused for every row's update, since each update writes the
			// same status 2.
			mCV4Update = new ContentValues();
			mCV4Update.put("alrimStatus", Integer.valueOf(2));
			
			if(mDBCursor != null && mDBCursor.getCount() > 0) {
				for(mDBCursor.moveToFirst();!mDBCursor.isAfterLast();mDBCursor.moveToNext()) {
					msdSeq = mDBCursor.getLong(0);
					alrimTime = mDBCursor.getLong(1);
					
					// alrimTime is in seconds and AlarmManager takes milliseconds. The request
					// code is the same per-row ID the notification uses, so each row maps to one
					// PendingIntent. RTC_WAKEUP wakes the device, so the broadcast arrives near
					// alrimTime even when it is asleep.
					am.set(AlarmManager.RTC_WAKEUP, alrimTime * 1000, PendingIntent.getBroadcast(context, AndroidTools.getMoimScheduleDayNotiID(msdSeq), new Intent(context, MoimReceiver.class).setAction(context.getString(R.string.BCMSG_MOIM_SCHEDULE_NOTIFY)).putExtra("_msdSeq", msdSeq), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
					
					// Marking the row 2 right after setting its alarm keeps a later call from
					// selecting it again.
					dbAdapter.updateAnyTable("MoimScheduleDay", "_id=" + msdSeq, null, mCV4Update);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed even when the query or a row throws.
			if(mDBCursor != null) try { mDBCursor.close(); } catch(Exception e) { }
		}
	}
	
	/**
	 * 모임 스케쥴 알림.
	 * 받은 모임 스케쥴 일정을 알림으로 이벤트를 발생한다.
	 * @param context
	 * @param msdSeq
	 */
	public static void addNotification_MoimScheduleAlarm(Context context, long msdSeq) {
		// IDs below 1 cannot match a stored row, so nothing is done.
		if(msdSeq < 1)
			return;
		
		try {
			MoimScheduleItem moimScheduleItem = MoimScheduleUtil.getMoimScheduleItem4Msdseq(context, msdSeq, null);
			
			if(moimScheduleItem != null && moimScheduleItem.getMoimId() > 0L) {
				if(moimScheduleItem.getMoimScheduleDayItemList() != null && moimScheduleItem.getMoimScheduleDayItemList().length > 0) {
					// Only the first day item is checked; its alarm time decides whether to
					// notify.
					MoimScheduleDayItem moimScheduleDayItem = moimScheduleItem.getMoimScheduleDayItemList()[0];
					
					// The alarm time must lie within 180 seconds either side of now, so a delayed
					// or early broadcast for a stale row is dropped silently.
					if(moimScheduleDayItem.getAlrimTime() >= (System.currentTimeMillis() / 1000) - (1 * 60 * 3) && moimScheduleDayItem.getAlrimTime() <= (System.currentTimeMillis() / 1000) + (1 * 60 * 3)) {
						MoimInfo moimInfo = MoimDataManager.getInstance(context).getMoimInfo(moimScheduleItem.getMoimId());
						
						// Notifications are shown only for meetings the user has accepted.
						if(moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {
							Map<String, String> mapParsed = ProtocolTools.parseCalendar(moimScheduleItem.getStrCal());
							
							String msTitle = mapParsed.get("T");
							String msIntervals = mapParsed.get("I");
							
							if(msIntervals != null && msIntervals.length() > 0) {
								// Only the first comma-separated interval sets the label; a
								// negative result shows nothing.
								int alrimMinute = CalendarUtil.parseAlrimMinutesFromAlrimStr(msIntervals.split(",")[0].trim());
								
								String alrimViewStr = context.getResources().getString(R.string.lb_common_schedule);
								
								if(alrimMinute > -1) {
									// For example 2880 minutes is divisible by 1440 and gives the
									// day text with 2, 120 gives the hour text with 2, and 90
									// falls through to the minute text with 90.
									if(alrimMinute == 0)
										alrimViewStr = alrimViewStr + " " + context.getResources().getString(R.string.lb_vcard_alrim_ontime);
									else if(alrimMinute % 1440 == 0) {
										alrimViewStr = alrimViewStr + " " + String.format(context.getResources().getString(R.string.lb_vcard_alrim_day), (alrimMinute / 1440));
									} else if(alrimMinute % 60 == 0) {
										alrimViewStr = alrimViewStr + " " + String.format(context.getResources().getString(R.string.lb_vcard_alrim_hour), (alrimMinute / 60));
									} else {
										alrimViewStr = alrimViewStr + " " + String.format(context.getResources().getString(R.string.lb_vcard_alrim_min), alrimMinute);
									}
									
									alrimViewStr = alrimViewStr + " : " + msTitle;
									
									Intent it = new Intent(context, MoimScheduleViewActivity.class);
									it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									it.putExtra("_moimInfo", moimInfo);
									it.putExtra("_moimScheduleItem", moimScheduleItem);
									// The notification ID equals the alarm's request code, so one
									// row maps to one notification and a repeat replaces it.
									AndroidTools.showNotify(context, AndroidTools.getMoimScheduleDayNotiID(msdSeq), "M", moimInfo.getGPK(), it, moimInfo.getTitle(), alrimViewStr, false);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

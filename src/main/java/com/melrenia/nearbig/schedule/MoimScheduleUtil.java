/*
 * Keeps the local group-schedule tables in step with incoming schedule items. A schedule row lives
 * in MoimSchedule, each dated occurrence in MoimScheduleDay, and each member's answer for an
 * occurrence in MoimScheduleAttend. replaceMoimSchedule stores or updates the schedule row and,
 * when needed, calls resetMoimScheduleDay. That method parses the calendar string for start, end,
 * all-day, reminder and recurrence fields and writes one day row per occurrence through
 * addMoimScheduleDay. Attendance rows point at day rows by msdSeq, so the delete helpers remove
 * attendance first, then days, then schedules. The rest reads a schedule back with attendance
 * counts, lists members with birthdays, re-pins all-day times after a zone change, decodes secret
 * calendar strings, and queues request 424 jobs through MoimDBAdapter.addJob.
 */
package com.melrenia.nearbig.schedule;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.MoimScheduleDayItem;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.pim.EventRecurrence;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.CalendarUtil;
import com.melrenia.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Holds only static helpers; each call fetches the MoimDBAdapter singleton itself, so no state is
 * kept between calls.
 */
public class MoimScheduleUtil {

	/**
	 * Default type code beside the schedule (1) and member-birthday (2) codes below.
	 */
	public static final int SCHEDULE_TYPE_DEFAULT = 0;
	
	/** 일정 */
	public static final int SCHEDULE_TYPE_MOIM_SCHEDULE = 1;
	
	/** 멤버 생일 */
	public static final int SCHEDULE_TYPE_MOIM_MEMBER_BIRTH = 2;

    /**
     * Upserts the schedule keyed by msSeq and returns its local _id: the id found by the lookup,
     * or insertAnyTable's result for a new row. Day rows are rebuilt only when the item is not
     * encoded and either the row is new or the calendar string changed. Pass longDelAttendTime 0
     * for a full rebuild. Pass a nonzero yyyyMMddHH cutoff to drop only the day and attendance
     * rows after that hour. In that case nothing is re-added, so the caller is left with the
     * earlier rows only.
     */
    public static long replaceMoimSchedule(Context context, MoimScheduleItem item, long longDelAttendTime){
        // -1 is the "not stored yet" marker tested below; an existing row replaces it with its
        // _id.
        long msId = -1;
        String preEzCal = null;
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        // msSeq is concatenated into the selection rather than bound. Only the first row's _id and
        // ezCal are read, so if several rows shared an msSeq the first one returned decides the
        // path.
        Cursor c = mDBAdapter.getDatabase().query(true, "MoimSchedule",
                new String[] {"_id", "ezCal"}, 
                "msSeq" + "=" + item.getMsSeq(), 
                null, null, null, null, null);
        if(c.getCount() > 0){
            c.moveToFirst();
            msId = c.getLong(0);
            preEzCal = c.getString(1);
        }
        c.close();
        // New schedule: every column is written, including ezCal, and regTime is set here only.
        // Later updates never touch regTime.
        if(msId == -1){
            ContentValues initialValues = new ContentValues();
            initialValues.put("msSeq", item.getMsSeq());
            initialValues.put("moimID", item.getMoimId());
            initialValues.put("uopk", item.getOwnerUopk());
            initialValues.put("ezCal", item.getStrCal());
            initialValues.put("attendYn", item.getAttendYn());
            // regTime is in milliseconds, while the day table's stTime, endTime and alrimTime are
            // stored in seconds.
            initialValues.put("regTime", System.currentTimeMillis());
            initialValues.put("isSecret", item.getIsSecret());
            initialValues.put("encoded", item.getEncoded());
            initialValues.put("secretKeyVer", item.getSecKeyVer());
            
            msId = mDBAdapter.insertAnyTable("MoimSchedule", initialValues);
            
            // An encoded item's calendar string is not expanded, so a new encoded schedule gets no
            // day rows at all.
            if(item.getEncoded() == 0){	// encode되지 않았으면..
                resetMoimScheduleDay(context, item);
            }
        }
        else{
            // Same calendar string as stored: the schedule's timing has not changed, so ezCal is
            // left out of the update and the day rows are kept unless the item is now encoded.
            if(item.getStrCal().equals(preEzCal)){
                // Any attendYn other than exactly "Y", including null, wipes every attendance row
                // of this schedule. The day rows stay.
                if(!"Y".equals(item.getAttendYn())){
                    mDBAdapter.deleteAnyTable("MoimScheduleAttend", "msSeq" + " = ? ", 
                            new String[]{String.valueOf(item.getMsSeq())});
                }
                // No regTime here, so the insert-time value survives every update.
                ContentValues initialValues = new ContentValues();
                initialValues.put("msSeq", item.getMsSeq());
                initialValues.put("moimID", item.getMoimId());
                initialValues.put("uopk", item.getOwnerUopk());
                
                initialValues.put("attendYn", item.getAttendYn());
                
                initialValues.put("isSecret", item.getIsSecret());
                initialValues.put("encoded", item.getEncoded());
                initialValues.put("secretKeyVer", item.getSecKeyVer());
                
                mDBAdapter.updateAnyTable("MoimSchedule", "msSeq" + " = ? ", 
                		new String[]{String.valueOf(item.getMsSeq())}, initialValues);
                
                // Once the item is encoded, both the attendance rows and the day rows of the
                // schedule are removed. Attendance goes first, because its rows point at the day
                // rows.
                if(item.getEncoded() == 1){	// encode된 경우, 일정 항목을 모두 삭제
                    mDBAdapter.deleteAnyTable("MoimScheduleAttend", "msSeq" + " = ?  ", 
                            new String[]{String.valueOf(item.getMsSeq())});
                    mDBAdapter.deleteAnyTable("MoimScheduleDay", "msSeq" + " = ? ", 
                            new String[]{String.valueOf(item.getMsSeq())});
                }
            }
            else{
                // The calendar string changed. ezCal is rewritten, then the day rows are either
                // dropped (encoded), rebuilt in full, or trimmed after a cutoff.
                ContentValues initialValues = new ContentValues();
                initialValues.put("msSeq", item.getMsSeq());
                initialValues.put("moimID", item.getMoimId());
                initialValues.put("uopk", item.getOwnerUopk());
                initialValues.put("ezCal", item.getStrCal());
                initialValues.put("attendYn", item.getAttendYn());
                
                initialValues.put("isSecret", item.getIsSecret());
                initialValues.put("encoded", item.getEncoded());
                initialValues.put("secretKeyVer", item.getSecKeyVer());
                
                mDBAdapter.updateAnyTable("MoimSchedule", "msSeq" + " = ? ", 
                		new String[]{String.valueOf(item.getMsSeq())}, initialValues);
                
                if(item.getEncoded() == 1){	// encode된 경우, 일정 항목을 모두 삭제
                    mDBAdapter.deleteAnyTable("MoimScheduleAttend", "msSeq" + " = ?  ", 
                            new String[]{String.valueOf(item.getMsSeq())});
                    mDBAdapter.deleteAnyTable("MoimScheduleDay", "msSeq" + " = ? ", 
                            new String[]{String.valueOf(item.getMsSeq())});
                }
                else{
                    // Zero means rebuild everything. resetMoimScheduleDay itself deletes all
                    // attendance and day rows of the schedule before re-adding them.
                    if(longDelAttendTime == 0){
                        resetMoimScheduleDay(context, item);
                    }
                    else{
                        // Trims only occurrences whose attendDh is later than the cutoff. Both
                        // values use the yyyyMMddHH form written by addMoimScheduleDay, so rows in
                        // the cutoff hour or earlier stay with their answers. Attendance must be
                        // deleted before the day rows, because its subquery finds the affected
                        // msdSeq values by reading MoimScheduleDay. msSeq is bound twice, once for
                        // each table.
                        mDBAdapter.deleteAnyTable("MoimScheduleAttend", 
                                "msSeq" + " = ? and "
                                + " msdSeq in ( "
                                + " select " + "MoimScheduleDay" + "." + "_id"
                                + " from " + "MoimScheduleDay" + " where " 
                                + "MoimScheduleDay" + "." + "msSeq" + " = ?"
                                + " and " + "MoimScheduleDay" + "." + "attendDh" + " > ? "
                                + " ) ", 
                                new String[]{
                                	String.valueOf(item.getMsSeq()),
                                	String.valueOf(item.getMsSeq()),
                                	String.valueOf(longDelAttendTime)
                                });
                        // The same cutoff is then applied to the day rows themselves. No
                        // replacement rows are added on this branch.
                        mDBAdapter.deleteAnyTable("MoimScheduleDay", 
                                "msSeq" + " = ? and " + "attendDh" + " > ? ", 
                                new String[]{
                        			String.valueOf(item.getMsSeq()),
                        			String.valueOf(longDelAttendTime)
                                });
                    }
                }
            }
        }
        // On both update paths this is the _id read by the lookup, not a row count.
        return msId;
    }
	
	/**
	 * Child tables are cleared before the schedule row, in the same attendance, day, schedule
	 * order used everywhere in this class.
	 */
	public static void deleteMoimSchedule(Context context, long msSeq){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        mDBAdapter.deleteAnyTable("MoimScheduleAttend", "msSeq" + " = ? ", new String []{String.valueOf(msSeq)});
        mDBAdapter.deleteAnyTable("MoimScheduleDay", "msSeq" + " = ? ", new String []{String.valueOf(msSeq)});
        mDBAdapter.deleteAnyTable("MoimSchedule", "msSeq" + " = ? ", new String []{String.valueOf(msSeq)});
	}

	/**
	 * Resolves the group key to the local moimID and delegates. Whatever id getMoimID returns for
	 * an unknown key is passed through unchanged.
	 */
	public static void deleteMoimSchedule4Gpk(Context context, String gpk){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        long moimID = mDBAdapter.getMoimID(gpk, false);
        deleteMoimSchedule4MoimId(context, moimID);
	}
	
    /**
     * Clears all three tables by group. This relies on each attendance and day row carrying its
     * own moimID column.
     */
    public static void deleteMoimSchedule4MoimId(Context context, long moimId){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        mDBAdapter.deleteAnyTable("MoimScheduleAttend", "moimID" + " = ? ", new String []{String.valueOf(moimId)});
        mDBAdapter.deleteAnyTable("MoimScheduleDay", "moimID" + " = ? ", new String []{String.valueOf(moimId)});
        mDBAdapter.deleteAnyTable("MoimSchedule", "moimID" + " = ? ", new String []{String.valueOf(moimId)});
    }
	
    /**
     * The filter moimID > -1 matches every row whose moimID is zero or more, which is how all
     * schedules are cleared through the adapter's delete helper.
     */
    public static void deleteMoimScheduleAll(Context context){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        mDBAdapter.deleteAnyTable("MoimScheduleAttend", "moimID" + " > ? ", new String []{"-1"});
        mDBAdapter.deleteAnyTable("MoimScheduleDay", "moimID" + " > ? ", new String []{"-1"});
        mDBAdapter.deleteAnyTable("MoimSchedule", "moimID" + " > ? ", new String []{"-1"});
    }
    
    /**
     * Drops the occurrences and answers of one schedule but keeps its MoimSchedule row.
     * resetMoimScheduleDay uses this before it re-expands.
     */
    public static void deleteMoimScheduleDay(Context context, MoimScheduleItem item){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        mDBAdapter.deleteAnyTable("MoimScheduleAttend", "msSeq" + " = ? ", new String []{String.valueOf(item.getMsSeq())});
        mDBAdapter.deleteAnyTable("MoimScheduleDay", "msSeq" + " = ? ", new String []{String.valueOf(item.getMsSeq())});
    }

    /**
     * Rebuilds every day row of one schedule from its calendar string. Keys read: J (all-day when
     * "1"), S and E (yyyyMMddHHmmss start and end), I (reminder list) and R (recurrence rule). The
     * first occurrence is always written. The rule is then expanded by walking a Calendar cursor
     * forward from the start until UNTIL or a fixed far bound. Each later occurrence copies the
     * first one's duration, reminder and all-day flag.
     */
    @SuppressWarnings("deprecation")
	public static void resetMoimScheduleDay(Context context, MoimScheduleItem item){
		
		MoimDBAdapter.getInstance(context);
		
		// The parsed map is keyed by the field names of the calendar string. A missing key comes
		// back as null, and each field below handles that separately.
		Map<String, String> params = ProtocolTools.parseCalendar(item.getStrCal());
		String lunarFlag = params.get("IL");
		boolean isLunar = false;
		if("1".equals(lunarFlag)){
			isLunar = true;
		}
        
        // Only the exact string "1" marks an all-day event; an absent J or any other value means a
        // timed event.
        String allDayFlag = params.get("J");
        boolean isAllDay = false;
        if(allDayFlag != null && allDayFlag.equals("1")) {isAllDay = true;}
        
        long stCalLong = 0L;
        long stGMTCalLong = System.currentTimeMillis();
        long endCalLong = System.currentTimeMillis();
        // All-day bounds are read in the device's zone, so the stored instants follow local
        // wall-clock time. Timed bounds in the else branch are read as GMT.
        if(isAllDay){
            // 종일 일정은 기기 시간대 기준으로 계산
            String st = params.get("S");
            Calendar tscal = DateTimeUtil.toCalendar(st, "yyyyMMddHHmmss");
            Calendar tsGMTcal = DateTimeUtil.toCalendarGMTZero(st, "yyyyMMddHHmmss");
            stGMTCalLong = tsGMTcal.getTimeInMillis() + (tsGMTcal.getTimeInMillis() - tscal.getTimeInMillis());
            stGMTCalLong = tsGMTcal.getTimeInMillis();
            // stCalLong ends up as S read in the device's zone. That matches addMoimScheduleDay,
            // which formats attendDh for all-day rows in the device zone too.
            stCalLong = tscal.getTimeInMillis();
            
            st = params.get("E");
            tscal = DateTimeUtil.toCalendar(st, "yyyyMMddHHmmss");
            tsGMTcal = DateTimeUtil.toCalendarGMTZero(st, "yyyyMMddHHmmss");
            endCalLong = tsGMTcal.getTimeInMillis() + (tsGMTcal.getTimeInMillis() - tscal.getTimeInMillis());
            endCalLong = tsGMTcal.getTimeInMillis();
            // The last assignment wins: endCalLong is E read in the device's zone, the same basis
            // as the start.
            endCalLong = tscal.getTimeInMillis();
        }
        else{
            // Timed events treat S and E as UTC wall times. A start ending in 090000 becomes 09:00
            // UTC whatever zone the device is in.
            String st = params.get("S");
            Calendar calendar = DateTimeUtil.toCalendarGMTZero(st, "yyyyMMddHHmmss");
            stCalLong = calendar.getTimeInMillis();

            st = params.get("E");
            Calendar calendar2 = DateTimeUtil.toCalendarGMTZero(st, "yyyyMMddHHmmss");
            endCalLong = calendar2.getTimeInMillis();
        }
        
        // -1 means no reminder. For a list of two entries such as "a, b", only the trimmed first
        // entry is passed to the parser and the rest are ignored.
        int alrimMin = -1;
        String alrimList = params.get("I");
        if(alrimList != null){
            String[] alrimStr = alrimList.split(",");
            if(alrimStr != null && alrimStr.length > 0){
                alrimMin = CalendarUtil.parseAlrimMinutesFromAlrimStr(alrimStr[0].trim());
            }
        }
        
        // Delete-then-add keeps a rebuild from duplicating rows. The start occurrence is written
        // whether or not a rule follows, so the loops below always begin one step after it.
        deleteMoimScheduleDay(context, item);
        addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), stCalLong, endCalLong, alrimMin, isAllDay);
        
        // Without R the schedule keeps exactly the single row written above.
        String rrule = params.get("R");
        if(rrule != null){
        	
        	// The cursor uses the device's default zone. Weekday, week-of-month and month tests
        	// below are therefore made in local time, even for timed events whose bounds were
        	// parsed as GMT.
        	Calendar stCal = Calendar.getInstance();
        	stCal.setTimeInMillis(stCalLong);
        	// Used as the end bound when the rule has no usable UNTIL. This keeps every expansion
        	// loop finite for open-ended rules.
        	Calendar untilCal = DateTimeUtil.toCalendarGMTZero("20500101000000", "yyyyMMddHHmmss");
        	
            EventRecurrence evRecur = new EventRecurrence();
            evRecur.parse(rrule);
            
            // Duration in milliseconds. For S at 09:00 and E at 10:30 it is 5,400,000, and every
            // later occurrence ends that long after its own start.
            long intervalStEnd = (endCalLong - stCalLong);
            
            // UNTIL is honoured only in the UTC form yyyyMMdd'T'HHmmss'Z'. A date-only UNTIL fails
            // isValid and the fixed bound stays.
            if(evRecur.until != null && DateTimeUtil.isValid(evRecur.until, "yyyyMMdd'T'HHmmss'Z'")){
            	untilCal = DateTimeUtil.toCalendarGMTZero(evRecur.until, "yyyyMMdd'T'HHmmss'Z'");
            }
            
            // Daily. An interval of 0 or 1 steps one day at a time; larger intervals step by the
            // interval.
            if(evRecur.freq == 4) {	// daily
            	if(evRecur.interval <= 1){
            		// Any BYDAY on a daily rule switches to weekday-only expansion.
            		if(evRecur.bydayCount > 0){
            			stCal.add(Calendar.DATE, 1);
            			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
            				// DAY_OF_WEEK runs from Sunday (1) to Saturday (7), so this test is
            				// true exactly on weekends. Only Monday to Friday get rows, and the
            				// listed BYDAY values are not consulted.
            				if(stCal.get(Calendar.DAY_OF_WEEK) <= Calendar.SUNDAY 
            						|| stCal.get(Calendar.DAY_OF_WEEK) >= Calendar.SATURDAY){
        						stCal.add(Calendar.DATE, 1);
            					continue;
            				}
			            	addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
			            			stCal.getTimeInMillis(), 
			            			stCal.getTimeInMillis() + intervalStEnd,
			            			alrimMin,
			            			isAllDay);
			            	stCal.add(Calendar.DATE, 1);
            			}
            		}
            		else{
            			// Plain daily rule: one row per day from the day after the start until the
            			// bound.
            			stCal.add(Calendar.DATE, 1);
            			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            	addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
			            			stCal.getTimeInMillis(), 
			            			stCal.getTimeInMillis() + intervalStEnd,
			            			alrimMin,
			            			isAllDay);
			            	stCal.add(Calendar.DATE, 1);
            			}
            		}
            	}
            	else{
            		// Interval stepping. With interval 3 the rows fall on start+3, start+6 and so
            		// on, each keeping the start's time of day in the device's zone.
            		stCal.add(Calendar.DATE, evRecur.interval);
        			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
		            	addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
		            			stCal.getTimeInMillis(), 
		            			stCal.getTimeInMillis() + intervalStEnd,
		            			alrimMin,
		            			isAllDay);
		            	stCal.add(Calendar.DATE, evRecur.interval);
        			}
            	}
            }
            else if(evRecur.freq == 5) {	// weekly
		        // A weekly rule with no BYDAY repeats on the start's weekday. A single BYDAY entry
		        // is seeded from the start date's DAY_OF_WEEK, so the loops below need no special
		        // case.
		        if(evRecur.bydayCount <= 0){
		        	evRecur.bydayCount = 1;
		        	evRecur.byday = new int[1];
		        	evRecur.byday[0] = stCal.get(Calendar.DAY_OF_WEEK);
		        }
		        
		        // Interval above 1: the first loop scans the rest of the start's week and leaves the
		        // cursor on the next Sunday, or does not run at all when the next day is Sunday. Then
		        // (interval-1) weeks are skipped, seven days are scanned, and the skip repeats.
		        if(evRecur.interval > 1){
            		// Scanning starts the day after the first occurrence, which was already
            		// written.
            		stCal.add(Calendar.DATE, 1);
            		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()
            				&& stCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
	            		// The inner loop does not stop after a match, so duplicate BYDAY entries
	            		// would insert the same day twice.
	            		for(int j = 0; j < evRecur.bydayCount; ++j){
	    		        	if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
	    		            	addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
	    		            			stCal.getTimeInMillis(), 
	    		            			stCal.getTimeInMillis() + intervalStEnd,
	    		            			alrimMin,
	    		            			isAllDay);
	    		        	}
	            		}
	            		
	            		// Saturday closes the partial week. Stepping to Sunday before the break
	            		// leaves the cursor where the interval skip expects a week start.
	            		if(stCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
	            			stCal.add(Calendar.DATE, 1);
	            			break;
	            		}
	            		else{
		            		stCal.add(Calendar.DATE, 1);
	            		}
            		}
            		// Worked case: interval 2, start on a Wednesday. Thursday to Saturday are
            		// scanned, the cursor reaches Sunday, and adding 7 days skips one whole week.
            		// Then a full seven-day week is scanned and the skip repeats.
            		stCal.add(Calendar.DATE, (evRecur.interval-1) * 7);
            		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
						for(int i = 0; i < 7; ++i){
		            		for(int j = 0; j < evRecur.bydayCount; ++j){
		            			// Checked per day, so a week cut by the bound adds nothing past
		            			// it. The outer for still advances the cursor, and the while test
		            			// then ends the loop.
		            			if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()){
		            				break;
		            			}
		    		        	if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
		    		            	addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
		    		            			stCal.getTimeInMillis(), 
		    		            			stCal.getTimeInMillis() + intervalStEnd,
		    		            			alrimMin,
		    		            			isAllDay);
		    		        	}
								
		            		}
		            		
		            		stCal.add(Calendar.DATE, 1);
						}
	            		// After seven days the cursor is on the next Sunday, and (interval-1)
	            		// weeks are skipped again.
	            		stCal.add(Calendar.DATE, (evRecur.interval-1) * 7);
            		}
		        }
		        else{
        			// Interval 0 or 1: every day until the bound is tested against the BYDAY list.
        			stCal.add(Calendar.DATE, 1);
        			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            for (int j = 0; j < evRecur.bydayCount; ++j) {
	    		        	if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
	    		            	addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
	    		            			stCal.getTimeInMillis(), 
	    		            			stCal.getTimeInMillis() + intervalStEnd,
	    		            			alrimMin,
	    		            			isAllDay);
	    		        	}
			            }
						stCal.add(Calendar.DATE, 1);
        			}
		        }
            }
            else if(evRecur.freq == 6){	// monthly
		        // Monthly with BYSETPOS. A day is written when its WEEK_OF_MONTH equals a BYSETPOS
		        // value and its weekday is in BYDAY. WEEK_OF_MONTH depends on the calendar's first
		        // day of week and minimal days. With Sunday first and one minimal day, a month
		        // whose 1st is a Saturday has that Saturday in week 1 and the next day in week 2.
		        // A negative BYSETPOS never matches, since this field is never negative.
		        if(evRecur.bysetposCount > 0){
		        	if(evRecur.interval <= 1){
	            		// Week and month of the start are saved so the first block covers only the
	            		// rest of the start's own week.
	            		int weekOfMonth = stCal.get(Calendar.WEEK_OF_MONTH);
	            		int month = stCal.get(Calendar.MONTH)+1;
	            		stCal.add(Calendar.DATE, 1);
	            		// The first block runs only if the next day is still in the same week and
	            		// month. It matches BYDAY alone, without the BYSETPOS test.
	            		if(weekOfMonth == stCal.get(Calendar.WEEK_OF_MONTH)
	            				&& month == stCal.get(Calendar.MONTH)+1){
	            			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()
	            					&& stCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
			            		for(int j = 0; j < evRecur.bydayCount; ++j){
			            			if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()){
			            				break;
			            			}
					        		if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
					        			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
						            			stCal.getTimeInMillis(), 
						            			stCal.getTimeInMillis() + intervalStEnd,
						            			alrimMin,
						            			isAllDay);
					        		}
			            		}
								stCal.add(Calendar.DATE, 1);
			            		if(weekOfMonth != stCal.get(Calendar.WEEK_OF_MONTH)
			            				|| month != stCal.get(Calendar.MONTH)+1){
			            			break;
			            		}
	            			}
	            		}
	            		// Main pass: one day per iteration until the bound, so every day in range
	            		// is examined.
	            		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
							weekOfMonth = stCal.get(Calendar.WEEK_OF_MONTH);
		            		for(int i = 0; i < evRecur.bysetposCount; ++i){
		            			// Position test. With BYSETPOS 2 and BYDAY TU, only a Tuesday
		            			// whose WEEK_OF_MONTH is 2 gets a row.
		            			if(weekOfMonth == evRecur.bysetpos[i]){
		            				for(int j = 0; j < evRecur.bydayCount; ++j){
		            					if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()){
		            						break;
		            					}
						            	if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
						            		addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
							            			stCal.getTimeInMillis(), 
							            			stCal.getTimeInMillis() + intervalStEnd,
							            			alrimMin,
							            			isAllDay);
						            	}
		            				}
		            			}
		            		}
	        				stCal.add(Calendar.DATE, 1);
	        			}
	            	}
	            	else{
	            		// Interval above 1. This starts with the same partial-week block as the
	            		// interval-1 case, and the month skip follows it.
	            		int weekOfMonth = stCal.get(Calendar.WEEK_OF_MONTH);
	            		int month = stCal.get(Calendar.MONTH)+1;
	            		stCal.add(Calendar.DATE, 1);
	            		if(weekOfMonth == stCal.get(Calendar.WEEK_OF_MONTH)
	            				&& month == stCal.get(Calendar.MONTH)+1){
	            			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()
	            					&& stCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
			            		for(int j = 0; j < evRecur.bydayCount; ++j){
			            			if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()){
			            				break;
			            			}
					        		if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
					        			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
						            			stCal.getTimeInMillis(), 
						            			stCal.getTimeInMillis() + intervalStEnd,
						            			alrimMin,
						            			isAllDay);
					        		}
			            		}
								stCal.add(Calendar.DATE, 1);
			            		if(weekOfMonth != stCal.get(Calendar.WEEK_OF_MONTH)
			            				|| month != stCal.get(Calendar.MONTH)+1){
			            			break;
			            		}
	            			}
	            		}

		        		// Once the first block has crossed into a new month, the cursor moves
		        		// interval minus one further months; interval 2 skips one month.
		        		if(month != stCal.get(Calendar.MONTH)+1){
		        			stCal.add(Calendar.MONTH, evRecur.interval-1);
		        		}
		        		
	            		// month is refreshed on each day, so the test at the loop end can tell
	            		// when a single day step enters a new month.
	            		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
							weekOfMonth = stCal.get(Calendar.WEEK_OF_MONTH);
							month = stCal.get(Calendar.MONTH)+1;
		            		for(int i = 0; i < evRecur.bysetposCount; ++i){
		            			if(weekOfMonth == evRecur.bysetpos[i]){
		            				for(int j = 0; j < evRecur.bydayCount; ++j){
		            					if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()){
		            						break;
		            					}
						            	if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
						            		addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
							            			stCal.getTimeInMillis(), 
							            			stCal.getTimeInMillis() + intervalStEnd,
							            			alrimMin,
							            			isAllDay);
						            	}
		            				}
		            			}
		            		}
	        				stCal.add(Calendar.DATE, 1);
			        		// A day step that enters a new month lands on day 1, so adding
			        		// interval-1 months keeps the cursor on a 1st. With interval 3 and a
			        		// January start, stepping into February moves to April, so January,
			        		// April and July are the months scanned.
			        		if(month != stCal.get(Calendar.MONTH)+1){
			        			stCal.add(Calendar.MONTH, evRecur.interval-1);
			        		}
	        			}
	            	}
		        }
		        else if(evRecur.bydayCount > 0){
		        	if(evRecur.interval <= 1){
	            		int weekOfMonth = stCal.get(Calendar.WEEK_OF_MONTH);
	            		int month = stCal.get(Calendar.MONTH)+1;
	            		stCal.add(Calendar.DATE, 1);
	            		if(weekOfMonth == stCal.get(Calendar.WEEK_OF_MONTH)
	            				&& month == stCal.get(Calendar.MONTH)+1){
	            			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()
	            					&& stCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
			            		for(int j = 0; j < evRecur.bydayCount; ++j){
			            			if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()){
			            				break;
			            			}
					        		if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
					        			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
						            			stCal.getTimeInMillis(), 
						            			stCal.getTimeInMillis() + intervalStEnd,
						            			alrimMin,
						            			isAllDay);
					        		}
									
			            		}
								stCal.add(Calendar.DATE, 1);
			            		if(weekOfMonth != stCal.get(Calendar.WEEK_OF_MONTH)
			            				|| month != stCal.get(Calendar.MONTH)+1){
			            			break;
			            		}
	            			}
	            		}
	            		
	            		// Each day is tested against every paired entry. Several entries can match
	            		// different days of the same week.
	            		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
							weekOfMonth = stCal.get(Calendar.WEEK_OF_MONTH);
		            		for(int i = 0; i < evRecur.bydayCount; ++i){
		            			// Unlike the BYSETPOS branch, position and weekday come from the
		            			// same index i, not from two separate lists.
		            			if(weekOfMonth == evRecur.bydayNum[i]
		            			   &&
		            			   stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[i])){
				            		addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					            			stCal.getTimeInMillis(), 
					            			stCal.getTimeInMillis() + intervalStEnd,
					            			alrimMin,
					            			isAllDay);
		            			}
		            		}
		            		
		            		stCal.add(Calendar.DATE, 1);
	            		}
	            	}
	            	else{
	            		int weekOfMonth = stCal.get(Calendar.WEEK_OF_MONTH);
	            		int month = stCal.get(Calendar.MONTH)+1;
	            		stCal.add(Calendar.DATE, 1);
	            		if(weekOfMonth == stCal.get(Calendar.WEEK_OF_MONTH)
	            				&& month == stCal.get(Calendar.MONTH)+1){
	            			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()
	            					&& stCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
			            		for(int j = 0; j < evRecur.bydayCount; ++j){
			            			if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()){
			            				break;
			            			}
					        		if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
					        			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
						            			stCal.getTimeInMillis(), 
						            			stCal.getTimeInMillis() + intervalStEnd,
						            			alrimMin,
						            			isAllDay);
					        		}
									
			            		}
								stCal.add(Calendar.DATE, 1);
			            		if(weekOfMonth != stCal.get(Calendar.WEEK_OF_MONTH)
			            				|| month != stCal.get(Calendar.MONTH)+1){
			            			break;
			            		}
	            			}
	            		}
	            		

		        		// Same month skip as the BYSETPOS interval branch. It applies only if the
		        		// first block ended by entering a new month.
		        		if(month != stCal.get(Calendar.MONTH)+1){
		        			stCal.add(Calendar.MONTH, evRecur.interval-1);
		        		}
	            		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
							weekOfMonth = stCal.get(Calendar.WEEK_OF_MONTH);
							month = stCal.get(Calendar.MONTH)+1;
		            		for(int i = 0; i < evRecur.bydayCount; ++i){
		            			if(weekOfMonth == evRecur.bydayNum[i]
		            			   &&
		            			   stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[i])){
				            		addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					            			stCal.getTimeInMillis(), 
					            			stCal.getTimeInMillis() + intervalStEnd,
					            			alrimMin,
					            			isAllDay);
		            			}
		            		}
		            		
		            		stCal.add(Calendar.DATE, 1);
			        		// Entering a new month skips interval-1 more, so interval 2 scans
			        		// every other month.
			        		if(month != stCal.get(Calendar.MONTH)+1){
			        			stCal.add(Calendar.MONTH, evRecur.interval-1);
			        		}
	            		}
	            	}
		        }
		        else{
		        	// Monthly by day of month. This is the default when neither BYSETPOS nor BYDAY
		        	// is set.
		        	if(evRecur.interval <= 1){
	            		// The first block walks the rest of the start month day by day and writes
	            		// days that equal a BYMONTHDAY value.
	            		int month = stCal.get(Calendar.MONTH)+1;
	            		stCal.add(Calendar.DATE, 1);
	            		// If the start was the month's last day, the step already sits on day 1 of
	            		// the next month and the block is skipped.
	            		if(month == stCal.get(Calendar.MONTH)+1){
	            			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
			            			if(stCal.get(Calendar.DATE) == evRecur.bymonthday[j]){
					        			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
						            			stCal.getTimeInMillis(), 
						            			stCal.getTimeInMillis() + intervalStEnd,
						            			alrimMin,
						            			isAllDay);
			            			}
			            		}
								stCal.add(Calendar.DATE, 1);
			            		if(month != stCal.get(Calendar.MONTH)+1){
			            			break;
			            		}
	            			}
	            		}

	            		// After the first block the cursor is on day 1 of a month. Each pass then
	            		// jumps straight to the listed days instead of walking every day.
	            		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
		            		// Days beyond the month's length are skipped. BYMONTHDAY 31 writes
		            		// nothing in a 30-day month rather than spilling into the next month.
		            		int lastDate = stCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		            		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
		            			if(evRecur.bymonthday[j] <= lastDate){
			            			stCal.set(Calendar.DATE, evRecur.bymonthday[j]);
			            			// Each listed day is checked against the bound on its own, and
			            			// continue moves on to the next listed day.
			            			if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()) continue;
					        		
			            			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					            			stCal.getTimeInMillis(), 
					            			stCal.getTimeInMillis() + intervalStEnd,
					            			alrimMin,
					            			isAllDay);
		            			}
		            		}
		            		
		            		// Going back to the 1st before adding a month means the while test
		            		// compares the first of the next month with the bound.
		            		// getActualMaximum is then read for the right month.
		            		stCal.set(Calendar.DATE, 1);
		            		stCal.add(Calendar.MONTH, 1);
	            		}
	            	}
	            	else{
	            		// Interval above 1. This has the same first block as interval 1, followed
	            		// by a skip that spaces months by the interval.
	            		int month = stCal.get(Calendar.MONTH)+1;
	            		stCal.add(Calendar.DATE, 1);
	            		if(month == stCal.get(Calendar.MONTH)+1){
	            			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
			            			if(stCal.get(Calendar.DATE) == evRecur.bymonthday[j]){
					        			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
						            			stCal.getTimeInMillis(), 
						            			stCal.getTimeInMillis() + intervalStEnd,
						            			alrimMin,
						            			isAllDay);
			            			}
			            		}
								stCal.add(Calendar.DATE, 1);
			            		if(month != stCal.get(Calendar.MONTH)+1){
			            			break;
			            		}
	            			}
	            		}
	            		// Worked case: interval 2, start on the 10th of March. The rest of March
	            		// is scanned, the cursor lands on the 1st of April and moves one month to
	            		// May. The main loop then steps two months at a time: May, July and so on.
	            		stCal.add(Calendar.MONTH, evRecur.interval-1);
	            		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
		            		int lastDate = stCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		            		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
		            			if(evRecur.bymonthday[j] <= lastDate){
					        		
		            				stCal.set(Calendar.DATE, evRecur.bymonthday[j]);
		            				if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()) continue;
					        		
			            			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					            			stCal.getTimeInMillis(), 
					            			stCal.getTimeInMillis() + intervalStEnd,
					            			alrimMin,
					            			isAllDay);
		            			}
		            		}
		            		
		            		stCal.set(Calendar.DATE, 1);
		            		// The step is the full interval here because every pass already starts
		            		// from the 1st of a scanned month.
		            		stCal.add(Calendar.MONTH, evRecur.interval);
	            		}
	            	}
		        }
            }
            else if(evRecur.freq == 7){	// yearly
            	
		        // A yearly rule with no BYMONTHDAY, BYSETPOS or BYDAY falls back to the start's
		        // day of month, and without BYMONTH to the start's month.
		        if(evRecur.bymonthdayCount < 1 && evRecur.bysetposCount < 1
		           &&
		           evRecur.bydayCount < 1){
		        	// The fallback makes bymonthdayCount 1, so a yearly rule without BYMONTHDAY,
		        	// BYSETPOS or BYDAY always takes the BYMONTHDAY branch below.
		        	evRecur.bymonthdayCount = 1;
		        	evRecur.bymonthday = new int[1];
		        	evRecur.bymonthday[0] = stCal.get(Calendar.DATE);
		        	if(evRecur.bymonthCount < 1){
		        		evRecur.bymonthCount = 1;
		        		evRecur.bymonth = new int[]{stCal.get(Calendar.MONTH)+1};
		        	}
		        }
		        
		        // Yearly by day of month. Worked case with a start on the 15th of March and no BY
		        // parts: the fallback gives BYMONTHDAY 15 and BYMONTH 3. The rest of March holds
		        // no further 15th, and the monthly walk then writes the 15th of each later March.
		        if(evRecur.bymonthdayCount > 0){
		        	if(evRecur.interval <= 1){
			        	// The first block below matches BYMONTHDAY only. Later days of the start
			        	// month are written even if that month is not listed in BYMONTH.
			        	if(evRecur.bymonthCount > 0){
	                		int month = stCal.get(Calendar.MONTH)+1;
	                		stCal.add(Calendar.DATE, 1);
	                		if(month == stCal.get(Calendar.MONTH)+1){
	                			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			                		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
			                			if(stCal.get(Calendar.DATE) == evRecur.bymonthday[j]){
					                        addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					                                stCal.getTimeInMillis(), 
					                                stCal.getTimeInMillis() + intervalStEnd,
					                                alrimMin,
					                                isAllDay);
			                			}
			                		}
									stCal.add(Calendar.DATE, 1);
				            		if(month != stCal.get(Calendar.MONTH)+1){
				            			break;
				            		}
	                			}
	                		}

	                		// This walks month by month from a 1st. Listed days are written only
	                		// in months named by BYMONTH.
	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		int lastDate = stCal.getActualMaximum(Calendar.DAY_OF_MONTH);
								month = stCal.get(Calendar.MONTH)+1;
			            		for(int i = 0; i < evRecur.bymonthCount; ++i){
			            			// The first matching BYMONTH entry fills the month, and the
			            			// break stops duplicate entries from filling it twice.
			            			if(month == evRecur.bymonth[i]){
					            		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
					            			if(evRecur.bymonthday[j] <= lastDate){
					            				stCal.set(Calendar.DATE, evRecur.bymonthday[j]);
					            				if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()) continue;
							        			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
									            		stCal.getTimeInMillis(), 
									            		stCal.getTimeInMillis() + intervalStEnd,
								            			alrimMin,
								            			isAllDay);
					            			}
					            		}
					            		
					            		// Back to the 1st before the loop adds a month, for the
					            		// same reason as in the monthly branch.
					            		stCal.set(Calendar.DATE, 1);
				            			break;
			            			}
			            		}
			            		stCal.add(Calendar.MONTH, 1);
	                		}
			        	}
			        	else{
	                		int month = stCal.get(Calendar.MONTH)+1;
	                		stCal.add(Calendar.DATE, 1);
	                		if(month == stCal.get(Calendar.MONTH)+1){
	                			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			                		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
			                			if(stCal.get(Calendar.DATE) == evRecur.bymonthday[j]){
					                        addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					                                stCal.getTimeInMillis(), 
					                                stCal.getTimeInMillis() + intervalStEnd,
					                                alrimMin,
					                                isAllDay);
			                			}
			                		}
									stCal.add(Calendar.DATE, 1);
				            		if(month != stCal.get(Calendar.MONTH)+1){
				            			break;
				            		}
	                			}
	                		}

	                		// Monthly walk over all months, as in the monthly branch, capped per
	                		// month by getActualMaximum.
	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		int lastDate = stCal.getActualMaximum(Calendar.DAY_OF_MONTH);
					            for (int j = 0; j < evRecur.bymonthdayCount; ++j) {
					                if (evRecur.bymonthday[j] <= lastDate) {
					                    stCal.set(Calendar.DATE, evRecur.bymonthday[j]);
					                    if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()) continue;

							        	addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
							            		stCal.getTimeInMillis(), 
							            		stCal.getTimeInMillis() + intervalStEnd,
								            	alrimMin,
								            	isAllDay);
					                }
					            }
					            stCal.set(Calendar.DATE, 1);
	                			stCal.add(Calendar.MONTH, 1);
	                		}
			        	}
		        	}
		        	else{
			        	// Yearly with an interval above 1 and BYMONTH. Whole years are skipped
			        	// whenever the walk reaches January.
			        	if(evRecur.bymonthCount > 0){
	                		int month = stCal.get(Calendar.MONTH)+1;
	                		stCal.add(Calendar.DATE, 1);
	                		if(month == stCal.get(Calendar.MONTH)+1){
	                			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			                		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
			                			if(stCal.get(Calendar.DATE) == evRecur.bymonthday[j]){
					                        addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					                                stCal.getTimeInMillis(), 
					                                stCal.getTimeInMillis() + intervalStEnd,
					                                alrimMin,
					                                isAllDay);
			                			}
			                		}
									stCal.add(Calendar.DATE, 1);
				            		if(month != stCal.get(Calendar.MONTH)+1){
				            			break;
				            		}
	                			}
	                		}
	                		
	                		// If the first block ended in January, the start was in December, so
	                		// interval-1 years are skipped at once.
	                		month = stCal.get(Calendar.MONTH)+1;
	                		if(month == 1 ){
	                			stCal.add(Calendar.YEAR, evRecur.interval-1);
	                		}
	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		int lastDate = stCal.getActualMaximum(Calendar.DAY_OF_MONTH);
								month = stCal.get(Calendar.MONTH)+1;
			            		for(int i = 0; i < evRecur.bymonthCount; ++i){
			            			if(month == evRecur.bymonth[i]){
					            		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
					            			if(evRecur.bymonthday[j] <= lastDate){
					            				stCal.set(Calendar.DATE, evRecur.bymonthday[j]);
					            				if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()) continue;
							        			addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
									            		stCal.getTimeInMillis(), 
									            		stCal.getTimeInMillis() + intervalStEnd,
								            			alrimMin,
								            			isAllDay);
					            			}
					            		}
					            		
					            		stCal.set(Calendar.DATE, 1);
				            			break;
			            			}
			            		}
			            		stCal.add(Calendar.MONTH, 1);
		                		
		                		// Worked case: interval 2. Stepping from December into January
		                		// adds one more year, so only every other year's listed months are
		                		// scanned.
		                		month = stCal.get(Calendar.MONTH)+1;
		                		if(month == 1 ){
		                			stCal.add(Calendar.YEAR, evRecur.interval-1);
		                		}
	                		}
			        	}
			        	else{
	                		int month = stCal.get(Calendar.MONTH)+1;
	                		stCal.add(Calendar.DATE, 1);
	                		if(month == stCal.get(Calendar.MONTH)+1){
	                			while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			                		for(int j = 0; j < evRecur.bymonthdayCount; ++j){
			                			if(stCal.get(Calendar.DATE) == evRecur.bymonthday[j]){
					                        addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					                                stCal.getTimeInMillis(), 
					                                stCal.getTimeInMillis() + intervalStEnd,
					                                alrimMin,
					                                isAllDay);
			                			}
			                		}
									stCal.add(Calendar.DATE, 1);
				            		if(month != stCal.get(Calendar.MONTH)+1){
				            			break;
				            		}
	                			}
	                		}
	                		
	                		month = stCal.get(Calendar.MONTH)+1;
	                		if(month == 1 ){
	                			stCal.add(Calendar.YEAR, evRecur.interval-1);
	                		}
	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		int lastDate = stCal.getActualMaximum(Calendar.DAY_OF_MONTH);
					            for (int j = 0; j < evRecur.bymonthdayCount; ++j) {
					                if (evRecur.bymonthday[j] <= lastDate) {
					                    stCal.set(Calendar.DATE, evRecur.bymonthday[j]);
					                    if(stCal.getTimeInMillis() >= untilCal.getTimeInMillis()) continue;

							        	addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
							            		stCal.getTimeInMillis(), 
							            		stCal.getTimeInMillis() + intervalStEnd,
								            	alrimMin,
								            	isAllDay);
					                }
					            }
					            stCal.set(Calendar.DATE, 1);
	                			stCal.add(Calendar.MONTH, 1);

	                			month = stCal.get(Calendar.MONTH)+1;
	                    		if(month == 1 ){
	                    			stCal.add(Calendar.YEAR, evRecur.interval-1);
	                    		}
	                		}
			        	}
		        	}
		        }
		        else if(evRecur.bysetposCount > 0){
		        	// Yearly with BYSETPOS, interval 0 or 1. The cursor walks day by day from the
		        	// day after the start.
		        	if(evRecur.interval <= 1){
			        	// With BYMONTH, position means WEEK_OF_MONTH inside a listed month.
			        	// Without it, the branch below uses WEEK_OF_YEAR.
			        	if(evRecur.bymonthCount > 0){
	                		stCal.add(Calendar.DATE, 1);

	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		for(int i = 0; i < evRecur.bymonthCount; ++i){
			            			if(stCal.get(Calendar.MONTH)+1 == evRecur.bymonth[i]){
			            				for(int j = 0; j < evRecur.bysetposCount; ++j){
			            					// The breaks end the search after the first matching
			            					// month, then the first matching position, then the
			            					// first matching weekday. A day therefore gets at most
			            					// one row even when the lists overlap.
			            					if(stCal.get(Calendar.WEEK_OF_MONTH) == evRecur.bysetpos[j]){
					            				for(int k = 0; k < evRecur.bydayCount; ++k){
							            			if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[k])){
									                    addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
									                            stCal.getTimeInMillis(), 
									                            stCal.getTimeInMillis() + intervalStEnd,
									                            alrimMin,
									                            isAllDay);
							            				break;
							            			}
					            				}
					            				// The first position that matches the day ends the
					            				// position search whether or not a weekday matched.
					            				break;
			            					}
			            				}
			            				break;
			            			}
			            		}
			            		stCal.add(Calendar.DATE, 1);
	                		}
			        	}
			        	else{
	                		// Without BYMONTH, BYSETPOS is compared with WEEK_OF_YEAR. BYSETPOS 10
	                		// with BYDAY MO writes the Monday of week 10, numbered by the
	                		// calendar's own week rules.
	                		stCal.add(Calendar.DATE, 1);

	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		for(int j = 0; j < evRecur.bysetposCount; ++j){
			            			// Each day matches at most one position; the break after it
			            			// keeps one row per day.
			            			if(stCal.get(Calendar.WEEK_OF_YEAR) == evRecur.bysetpos[j]){
			            				for(int k = 0; k < evRecur.bydayCount; ++k){
					            			if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[k])){
							                    addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
							                            stCal.getTimeInMillis(), 
							                            stCal.getTimeInMillis() + intervalStEnd,
							                            alrimMin,
							                            isAllDay);
					            				break;
					            			}
			            				}
			            				break;
			            			}
			            		}
			            		stCal.add(Calendar.DATE, 1);
	                		}
			        	}
		        	}
		        	else{
			        	// Interval above 1. A year change caused by a day step skips interval-1
			        	// more years.
			        	if(evRecur.bymonthCount > 0){
	                		// The year is saved before the step so a crossing can be detected; it
	                		// is refreshed at the top of every pass.
	                		int year = stCal.get(Calendar.YEAR);
	                		stCal.add(Calendar.DATE, 1);
	                		if(year != stCal.get(Calendar.YEAR)){
	                			stCal.add(Calendar.YEAR, evRecur.interval-1);
	                		}
	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		year = stCal.get(Calendar.YEAR);
			            		for(int i = 0; i < evRecur.bymonthCount; ++i){
			            			if(stCal.get(Calendar.MONTH)+1 == evRecur.bymonth[i]){
			            				for(int j = 0; j < evRecur.bysetposCount; ++j){
			            					if(stCal.get(Calendar.WEEK_OF_MONTH) == evRecur.bysetpos[j]){
					            				for(int k = 0; k < evRecur.bydayCount; ++k){
							            			if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[k])){
									                    addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
									                            stCal.getTimeInMillis(), 
									                            stCal.getTimeInMillis() + intervalStEnd,
									                            alrimMin,
									                            isAllDay);
							            				break;
							            			}
					            				}
					            				break;
			            					}
			            				}
			            				break;
			            			}
			            		}
			            		stCal.add(Calendar.DATE, 1);
			            		
		                		// Worked case: interval 2. Stepping from the last day of year Y
		                		// into Y+1 adds one year, so scanning resumes on the first day of
		                		// Y+2.
		                		if(year != stCal.get(Calendar.YEAR)){
		                			stCal.add(Calendar.YEAR, evRecur.interval-1);
		                		}
	                		}
			        	}
			        	else{
	                		// Same year skip as above, with positions taken from WEEK_OF_YEAR.
	                		int year = stCal.get(Calendar.YEAR);
	                		stCal.add(Calendar.DATE, 1);
	                		if(year != stCal.get(Calendar.YEAR)){
	                			stCal.add(Calendar.YEAR, evRecur.interval-1);
	                		}
	                		
	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		year = stCal.get(Calendar.YEAR);
			            		for(int j = 0; j < evRecur.bysetposCount; ++j){
			            			if(stCal.get(Calendar.WEEK_OF_YEAR) == evRecur.bysetpos[j]){
			            				for(int k = 0; k < evRecur.bydayCount; ++k){
					            			if(stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[k])){
							                    addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
							                            stCal.getTimeInMillis(), 
							                            stCal.getTimeInMillis() + intervalStEnd,
							                            alrimMin,
							                            isAllDay);
					            				break;
					            			}
			            				}
			            				break;
			            			}
			            		}
			            		stCal.add(Calendar.DATE, 1);
			            		
		                		if(year != stCal.get(Calendar.YEAR)){
		                			stCal.add(Calendar.YEAR, evRecur.interval-1);
		                		}
	                		}
			        	}
		        	}
		        }
		        else if(evRecur.bydayCount > 0){
		        	// Yearly BYDAY with ordinals. bydayNum is compared with WEEK_OF_MONTH in
		        	// listed months, or with WEEK_OF_YEAR when no BYMONTH is set.
		        	if(evRecur.interval <= 1){
			        	if(evRecur.bymonthCount > 0){
	                		stCal.add(Calendar.DATE, 1);

	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		for(int i = 0; i < evRecur.bymonthCount; ++i){
			            			if(stCal.get(Calendar.MONTH)+1 == evRecur.bymonth[i]){
				            			for(int j = 0; j < evRecur.bydayCount; ++j){
					            			// Worked case: BYMONTH 5 with BYDAY 2SU writes a
					            			// Sunday in May whose WEEK_OF_MONTH is 2. The breaks
					            			// keep it to one row per day.
					            			if(stCal.get(Calendar.WEEK_OF_MONTH) == evRecur.bydayNum[j]
							            			&& stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
							                    addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
							                            stCal.getTimeInMillis(), 
							                            stCal.getTimeInMillis() + intervalStEnd,
							                            alrimMin,
							                            isAllDay);
							                    break;
					            			}
				            			}
				            			break;
			            			}
			            		}
			            		
			            		stCal.add(Calendar.DATE, 1);
	                		}
			        	}
			        	else{
	                		// Without BYMONTH, an entry such as 20FR matches the Friday of week 20
	                		// of the year.
	                		stCal.add(Calendar.DATE, 1);

	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		for(int j = 0; j < evRecur.bydayCount; ++j){
			            			// Ordinal and weekday come from the same index j, so each
			            			// BYDAY entry carries its own position.
			            			if(stCal.get(Calendar.WEEK_OF_YEAR) == evRecur.bydayNum[j]
					            			&& stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
					                    addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					                            stCal.getTimeInMillis(), 
					                            stCal.getTimeInMillis() + intervalStEnd,
					                            alrimMin,
					                            isAllDay);
					                    break;
			            			}
			            		}
			            		stCal.add(Calendar.DATE, 1);
	                		}
			        	}
		        	}
		        	else{
			        	// Interval above 1 with ordinals. This uses the same year-skip scheme as
			        	// the BYSETPOS interval branches.
			        	if(evRecur.bymonthCount > 0){
	                		int year = stCal.get(Calendar.YEAR);
	                		stCal.add(Calendar.DATE, 1);
	                		if(year != stCal.get(Calendar.YEAR)){
	                			stCal.add(Calendar.YEAR, evRecur.interval-1);
	                		}
	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		year = stCal.get(Calendar.YEAR);
			            		for(int i = 0; i < evRecur.bymonthCount; ++i){
			            			if(stCal.get(Calendar.MONTH)+1 == evRecur.bymonth[i]){
			            				for(int j = 0; j < evRecur.bydayCount; ++j){
				            				if(stCal.get(Calendar.WEEK_OF_MONTH) == evRecur.bydayNum[j]
						            			&& stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
								                    addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
								                            stCal.getTimeInMillis(), 
								                            stCal.getTimeInMillis() + intervalStEnd,
								                            alrimMin,
								                            isAllDay);
				            					break;
				            				}
			            				}
			            				break;
			            			}
			            		}
			            		stCal.add(Calendar.DATE, 1);
			            		
		                		if(year != stCal.get(Calendar.YEAR)){
		                			stCal.add(Calendar.YEAR, evRecur.interval-1);
		                		}
	                		}
			        	}
			        	else{
	                		int year = stCal.get(Calendar.YEAR);
	                		stCal.add(Calendar.DATE, 1);
	                		if(year != stCal.get(Calendar.YEAR)){
	                			stCal.add(Calendar.YEAR, evRecur.interval-1);
	                		}

	                		while(stCal.getTimeInMillis() < untilCal.getTimeInMillis()){
			            		year = stCal.get(Calendar.YEAR);
			            		for(int j = 0; j < evRecur.bydayCount; ++j){
			            			if(stCal.get(Calendar.WEEK_OF_YEAR) == evRecur.bydayNum[j]
					            			&& stCal.get(Calendar.DAY_OF_WEEK) == EventRecurrence.day2CalendarDay(evRecur.byday[j])){
					                    addMoimScheduleDay(context, item.getMsSeq(), item.getMoimId(), 
					                            stCal.getTimeInMillis(), 
					                            stCal.getTimeInMillis() + intervalStEnd,
					                            alrimMin,
					                            isAllDay);
					                    break;
			            			}
			            		}
			            		stCal.add(Calendar.DATE, 1);
			            		
		                		if(year != stCal.get(Calendar.YEAR)){
		                			stCal.add(Calendar.YEAR, evRecur.interval-1);
		                		}
	                		}
			        	}
		        	}
		        }
		        else{
		        	if(evRecur.interval <= 1){
			        	if(evRecur.bymonthCount > 0){
			        	}
			        	else{
			        	}
		        	}
		        	else{
			        	if(evRecur.bymonthCount > 0){
			        	}
			        	else{
			        	}
		        	}
		        }
            }
        }
    }
    
    /**
     * Inserts one occurrence row. Times arrive in milliseconds and are stored in seconds. attendDh
     * is the start's yyyyMMddHH as an int; a ten-digit value stays below Integer.MAX_VALUE for
     * years up to 2147.
     */
    private static void addMoimScheduleDay(Context context,
                                            long msSeq, long moimId, 
                                            long stTime, long endTime, int alrimMin, 
                                            boolean allDay){
        // Timed occurrences get their hour key in GMT, matching the GMT parse of S in
        // resetMoimScheduleDay.
        int attendDH = Integer.parseInt(DateTimeUtil.getFormatedDateGMTZero(new Date(stTime), "yyyyMMddHH"));
        if(allDay){
            // All-day rows key on the device-zone hour instead. changeTimeZoneSeconds later reads
            // this key back to re-pin their times.
            attendDH = Integer.parseInt(DateTimeUtil.getFormatedDate(new Date(stTime), "yyyyMMddHH"));
        }
        
        // alrimTime -1 with alrimStatus 0 means no reminder. A negative alrimMin always leads
        // here.
        long alrimTime = -1;
        boolean useAlrim = false;
        if(alrimMin >= 0){
        	// Seconds before the start. With stTime 7,200,000 ms and alrimMin 30, alrimTime is
        	// 7200 - 1800 = 5400. alrimMin 0 still counts as a reminder, set at the start time
        	// itself.
        	alrimTime = stTime / 1000 - alrimMin * 60;
        	useAlrim = true;
        }
        
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        ContentValues initialValues = new ContentValues();
        initialValues.put("msSeq", msSeq);
        initialValues.put("moimID", moimId);
        initialValues.put("attendDh", attendDH);
        // endTime keeps the first occurrence's duration, because every caller passes start plus
        // intervalStEnd.
        initialValues.put("stTime", stTime / 1000);
        initialValues.put("endTime", endTime / 1000);
        initialValues.put("alrimTime", alrimTime);
        initialValues.put("alrimStatus", useAlrim ? 1:0);
        // regTime is the only column kept in milliseconds.
        initialValues.put("regTime", System.currentTimeMillis());
        initialValues.put("allDay", allDay ? 1:0);
        
        mDBAdapter.insertAnyTable("MoimScheduleDay", initialValues);
    }
    
    /**
     * Returns the _id of the day row for this schedule and hour key, or 0 when none exists. Both
     * numbers are concatenated into the selection.
     */
    public static long getMoimScheduleDayId(Context context, long msSeq, int attendDh){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        long msdSeq = 0;
        // Every matching row has the same attendDh, so the DESC order does not pick among them.
        // With duplicates, the first row returned wins.
        Cursor c = mDBAdapter.getDatabase().query(true, "MoimScheduleDay",
                new String[] {"_id"}, 
                "msSeq" + "=" + msSeq + " AND " + "attendDh" + "=" + attendDh, 
                null, null, null, "attendDh" + " DESC", null);
        if(c.getCount() > 0){
            c.moveToFirst();
            msdSeq = c.getLong(0);
        }
        c.close();
        return msdSeq;
    }
    
    /**
     * True when a day row with this _id exists. The caller can check this before attaching an
     * answer to an occurrence.
     */
    public static boolean isExistMoimScheduleDay(Context context, long msdSeq){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        boolean exist = false;
        Cursor c = mDBAdapter.getDatabase().query(true, "MoimScheduleDay",
                new String[] {"_id"}, 
                "_id" + "=" + msdSeq, 
                null, null, null, null, null);
        if(c.getCount() > 0){
        	exist = true;
        }
        c.close();
        return exist;
    }
    
    /**
     * Returns one member's stored answer for an occurrence, or null when no attendance row exists.
     * Callers must treat null as "no answer".
     */
    public static String getAttendYn4Uopk(Context context, long msSeq, long msdSeq, long uopk){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        String strAttend = null;
        Cursor c = mDBAdapter.getDatabase().query(true, "MoimScheduleAttend",
                new String[] {"attendYn"}, 
                "msSeq" + "=" + msSeq 
                + " AND " + "msdSeq" + "=" + msdSeq
                + " AND " + "uopk" + "=" + uopk, 
                null, null, null, null, null);
        if(c.getCount() > 0){
            c.moveToFirst();
            strAttend = c.getString(0);
        }
        c.close();
        return strAttend;
    }
    
	/**
	 * Group-key overload. The key is resolved to the local moimID before deleting that member's
	 * answers in the group.
	 */
	public static void deleteMoimScheduleAttend4Uopk(Context context, String gpk, long uopk){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        long moimID = mDBAdapter.getMoimID(gpk, false);
        deleteMoimScheduleAttend4Uopk(context, moimID, uopk);
    }

	/**
	 * Removes one member's answers across every schedule of one group.
	 */
	public static void deleteMoimScheduleAttend4Uopk(Context context, long moimId, long uopk){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        mDBAdapter.deleteAnyTable("MoimScheduleAttend", "moimID" + " = ? AND "
                + "uopk" + " = ? " , new String []{String.valueOf(moimId), String.valueOf(uopk)});
    }

	/**
	 * Removes one member's answers in every group.
	 */
	public static void deleteMoimScheduleAttend4Uopk(Context context, long uopk){
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        mDBAdapter.deleteAnyTable("MoimScheduleAttend", 
                "uopk" + " = ? " , 
                new String []{String.valueOf(uopk)});
    }
    
    /**
     * Queues request 424 for a group as a job through MoimDBAdapter.addJob. The parameters are
     * serialised by toParamString and stored as the job's data.
     */
    public static void addJob_SearchMoimScheduleList(Context context, String gpk){
        MoimRequest req = MoimProtocolHelper.getRequest(424, true);
        req.setParam("gpk", gpk);
        
        // refreshMoimSchedule4Seckeyver sends the same request with PI1 1, PI2 1 and PL1 set to
        // one msSeq. This call sends 0, 100 and -1 instead.
        req.setParam("PI1", "0");
        req.setParam("PI2", "100");
        
        req.setParam("PL1", "-1");
        
        req.setParam("PS1", "Y");
        String jobdata = req.toParamString();
        // The job code matches the request code. The trailing 1 and 4 are passed exactly as
        // refreshMoimSchedule4Seckeyver passes them.
        MoimDBAdapter.getInstance(context).addJob(424, 
        		1, 4, jobdata);
    }
    
    /**
     * Loads a schedule with only its earliest occurrence, or returns null when the schedule has no
     * day rows. A MoimSchedule row alone is not enough, because the query starts from
     * MoimScheduleDay.
     */
    public static MoimScheduleItem getMoimScheduleItemAndFirstDay(Context context, long msSeq){
        MoimDBAdapter dbAdapter = MoimDBAdapter.getInstance(context);
        
        StringBuilder sbQuery = new StringBuilder();
        // Column order matters: the reads below use fixed indexes 0-14. cntAY and cntAN count
        // answers for this occurrence from member rows with uopk > 0, member status 1 and
        // membership status 1 or 2. attendMy is the current user's own answer. The left outer join
        // leaves the MS columns null if the schedule row is missing.
        sbQuery.append("select ")
                    .append("MSD").append(".").append("_id").append(" msdSeq ")
                    .append(" ,").append("MSD").append(".").append("msSeq")
                    .append(" ,").append("MSD").append(".").append("attendDh")
                    .append(" ,").append("MSD").append(".").append("stTime")
                    .append(" ,").append("MSD").append(".").append("endTime")
                    .append(" , (SELECT count(").append("m").append(".").append("_id").append(") ")
                            .append(" FROM ").append("Members").append(" ").append("m").append(" ")
                            .append(", ").append("MoimMembers").append(" ").append("mm").append(" ")
                            .append(", ").append("MoimScheduleAttend").append(" ").append("msa").append(" ")
                            .append(" WHERE  ").append("mm").append(".").append("moimID")
                                    .append("=").append("MSD").append(".").append("moimID")
                            .append(" AND ").append("m").append(".").append("_id").append("=")
                                    .append("mm").append(".").append("memberID")
                            .append(" AND ").append("m").append(".").append("uopk").append(">0 ")
                            .append(" AND ").append("m").append(".").append("status").append("=")
                                    .append(1)
                            .append(" AND ").append("mm").append(".").append("status")
                                    .append(" in (").append(1)
                                    .append(",").append(2).append(") ")
                            .append(" AND ").append("msa").append(".").append("msSeq")
                                    .append("=").append("MSD").append(".").append("msSeq")
                            .append(" AND ").append("msa").append(".").append("msdSeq")
                                    .append("=").append("MSD").append(".").append("_id")
                            .append(" AND ").append("msa").append(".").append("attendYn").append("='Y') cntAY ")
                    .append(" , (SELECT count(").append("m").append(".").append("_id").append(") ")
                            .append(" FROM ").append("Members").append(" ").append("m").append(" ")
                            .append(", ").append("MoimMembers").append(" ").append("mm").append(" ")
                            .append(", ").append("MoimScheduleAttend").append(" ").append("msa").append(" ")
                            .append(" WHERE  ").append("mm").append(".").append("moimID")
                                    .append("=").append("MSD").append(".").append("moimID")
                            .append(" AND ").append("m").append(".").append("_id").append("=")
                                    .append("mm").append(".").append("memberID")
                            .append(" AND ").append("m").append(".").append("uopk").append(">0 ")
                            .append(" AND ").append("m").append(".").append("status").append("=")
                                    .append(1)
                            .append(" AND ").append("mm").append(".").append("status")
                                    .append(" in (").append(1)
                                    .append(",").append(2).append(") ")
                            .append(" AND ").append("msa").append(".").append("msSeq")
                                    .append("=").append("MSD").append(".").append("msSeq")
                            .append(" AND ").append("msa").append(".").append("msdSeq")
                                    .append("=").append("MSD").append(".").append("_id")
                            .append(" AND ").append("msa").append(".").append("attendYn").append("='N') cntAN ")
                    .append(" , ").append("MS").append(".").append("ezCal").append(" ezcal ")
                    .append(" , ").append("MS").append(".").append("uopk").append(" ownerUopk ")
                    .append(" , ").append("MS").append(".").append("attendYn").append(" attendYn ")
                    .append(" , (SELECT ").append("msa").append(".").append("attendYn").append(" ")
                            .append(" FROM ").append("MoimScheduleAttend").append(" ").append("msa").append(" ")
                            .append(" WHERE  ").append("msa").append(".").append("msSeq").append("=")
                                    .append("MSD").append(".").append("msSeq")
                            .append(" AND ").append("msa").append(".").append("msdSeq").append("=")
                                    .append("MSD").append(".").append("_id")
                            .append(" AND ").append("msa").append(".").append("uopk").append("=")
                                    .append(NMConfiguration.getInstance(context).getUOPK()).append(" ) attendMy ")
                    .append(" , ").append("MS").append(".").append("moimID")
                    .append(" , ").append("MS").append(".").append("isSecret")
                    .append(" , ").append("MS").append(".").append("encoded")
                    .append(" , ").append("MS").append(".").append("secretKeyVer").append(" ")
                    .append(" from ").append("MoimScheduleDay").append(" ").append("MSD").append(" ")
            		.append(" left outer join ").append("MoimSchedule")
            		.append(" " + "MS").append(" on ").append("MS").append(".").append("msSeq")
                    .append(" = ").append("MSD").append(".").append("msSeq")
                    .append(" where ").append("MSD").append(".").append("msSeq")
					.append(" = ? ")
					.append(" order by ").append("MSD").append(".").append("stTime").append(" ASC limit 1 ");
        
        // Stays null unless the cursor has a row.
        MoimScheduleItem moimScheduleItem = null;
        
        Cursor mDBCursor = dbAdapter.queryAnyTable(sbQuery.toString(), new String[]{String.valueOf(msSeq)});
        // LIMIT 1 with stTime ASC gives at most the earliest occurrence.
        if (mDBCursor != null && mDBCursor.getCount() > 0) {
        	mDBCursor.moveToFirst();
            if (!mDBCursor.isAfterLast()) {
                // Index 10 is attendMy and 11 is moimID. Both are needed before building the
                // items, because the group key is derived from moimID.
                String attendMy = mDBCursor.getString(10);
                long moimID = mDBCursor.getLong(11);
                long gpk = dbAdapter.getMoimGpk(moimID, true);
                
                moimScheduleItem = new MoimScheduleItem();
                // 시작 시간이 가장 빠른 첫 항목
                MoimScheduleDayItem moimScheduleDayItem = new MoimScheduleDayItem();
                moimScheduleDayItem.set_id(mDBCursor.getLong(0));
                moimScheduleDayItem.setMsSeq(mDBCursor.getLong(1));
                moimScheduleDayItem.setAttendDH(mDBCursor.getInt(2));
                
                moimScheduleDayItem.setStTime(mDBCursor.getLong(3));
                moimScheduleDayItem.setEndTime(mDBCursor.getLong(4));
                
                int i = mDBCursor.getInt(5);
                // The current user's own answer is added on top of the member counts. With 3
                // members answering Y and attendMy "Y", the item shows 4.
                moimScheduleDayItem.setCntAttendY(i + ("Y".equals(attendMy)?1:0));
                
                int i1 = mDBCursor.getInt(6);
                moimScheduleDayItem.setCntAttendN(i1 + ("N".equals(attendMy)?1:0));
                
                moimScheduleDayItem.setMoimId(moimID);
                moimScheduleDayItem.setGpk(gpk);
                // The search day is always today's date here, not the occurrence's date.
                moimScheduleDayItem.setSearchDay(DateTimeUtil.getFormatString("yyyyMMdd"));
                
                moimScheduleItem.setStrCal(mDBCursor.getString(7));
                moimScheduleItem.setMsSeq(moimScheduleDayItem.getMsSeq());
                moimScheduleItem.setMoimId(moimID);
                moimScheduleItem.setGpk(gpk);
                moimScheduleItem.setOwnerUopk(mDBCursor.getInt(8));
                moimScheduleItem.setAttendYn(mDBCursor.getString(9));
                moimScheduleItem.setIsSecret(mDBCursor.getString(12));
                moimScheduleItem.setEncoded(mDBCursor.getInt(13));
                moimScheduleItem.setSecKeyVer(mDBCursor.getLong(14));
                
                moimScheduleItem.addMoimScheduleDayItem(moimScheduleDayItem);
                
                mDBCursor.moveToNext();
            }
        }
        if(mDBCursor != null){
        	mDBCursor.close();
        }
        
        return moimScheduleItem;
    }
    
    /**
     * Loads a schedule built around one given occurrence. The select matches
     * getMoimScheduleItemAndFirstDay plus alrimTime at index 12, which moves isSecret, encoded and
     * secretKeyVer to 13-15. Returns null when no day row has this _id.
     */
    public static MoimScheduleItem getMoimScheduleItem4Msdseq(Context context, long msdSeq, String searchDay){
        MoimDBAdapter dbAdapter = MoimDBAdapter.getInstance(context);
        
        // Changing a column here means shifting every later index read below.
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("select ")
                    .append("MSD").append(".").append("_id").append(" msdSeq ")
                    .append(" ,").append("MSD").append(".").append("msSeq")
                    .append(" ,").append("MSD").append(".").append("attendDh")
                    .append(" ,").append("MSD").append(".").append("stTime")
                    .append(" ,").append("MSD").append(".").append("endTime")
                    .append(" , (SELECT count(").append("m").append(".").append("_id").append(") ")
                            .append(" FROM ").append("Members").append(" ").append("m").append(" ")
                            .append(", ").append("MoimMembers").append(" ").append("mm").append(" ")
                            .append(", ").append("MoimScheduleAttend").append(" ").append("msa").append(" ")
                            .append(" WHERE  ").append("mm").append(".").append("moimID")
                                    .append("=").append("MSD").append(".").append("moimID")
                            .append(" AND ").append("m").append(".").append("_id").append("=")
                                    .append("mm").append(".").append("memberID")
                            .append(" AND ").append("m").append(".").append("uopk").append(">0 ")
                            .append(" AND ").append("m").append(".").append("status").append("=")
                                    .append(1)
                            .append(" AND ").append("mm").append(".").append("status")
                                    .append(" in (").append(1)
                                    .append(",").append(2).append(") ")
                            .append(" AND ").append("msa").append(".").append("msSeq")
                                    .append("=").append("MSD").append(".").append("msSeq")
                            .append(" AND ").append("msa").append(".").append("msdSeq")
                                    .append("=").append("MSD").append(".").append("_id")
                            .append(" AND ").append("msa").append(".").append("attendYn").append("='Y') cntAY ")
                    .append(" , (SELECT count(").append("m").append(".").append("_id").append(") ")
                            .append(" FROM ").append("Members").append(" ").append("m").append(" ")
                            .append(", ").append("MoimMembers").append(" ").append("mm").append(" ")
                            .append(", ").append("MoimScheduleAttend").append(" ").append("msa").append(" ")
                            .append(" WHERE  ").append("mm").append(".").append("moimID")
                                    .append("=").append("MSD").append(".").append("moimID")
                            .append(" AND ").append("m").append(".").append("_id").append("=")
                                    .append("mm").append(".").append("memberID")
                            .append(" AND ").append("m").append(".").append("uopk").append(">0 ")
                            .append(" AND ").append("m").append(".").append("status").append("=")
                                    .append(1)
                            .append(" AND ").append("mm").append(".").append("status")
                                    .append(" in (").append(1)
                                    .append(",").append(2).append(") ")
                            .append(" AND ").append("msa").append(".").append("msSeq")
                                    .append("=").append("MSD").append(".").append("msSeq")
                            .append(" AND ").append("msa").append(".").append("msdSeq")
                                    .append("=").append("MSD").append(".").append("_id")
                            .append(" AND ").append("msa").append(".").append("attendYn").append("='N') cntAN ")
                    .append(" , ").append("MS").append(".").append("ezCal").append(" ezcal ")
                    .append(" , ").append("MS").append(".").append("uopk").append(" ownerUopk ")
                    .append(" , ").append("MS").append(".").append("attendYn").append(" attendYn ")
                    .append(" , (SELECT ").append("msa").append(".").append("attendYn").append(" ")
                            .append(" FROM ").append("MoimScheduleAttend").append(" ").append("msa").append(" ")
                            .append(" WHERE  ").append("msa").append(".").append("msSeq").append("=")
                                    .append("MSD").append(".").append("msSeq")
                            .append(" AND ").append("msa").append(".").append("msdSeq").append("=")
                                    .append("MSD").append(".").append("_id")
                            .append(" AND ").append("msa").append(".").append("uopk").append("=")
                                    .append(NMConfiguration.getInstance(context).getUOPK()).append(" ) attendMy ")
                    .append(" , ").append("MS").append(".").append("moimID")
                    .append(" , ").append("MSD").append(".").append("alrimTime")
                    .append(" , ").append("MS").append(".").append("isSecret")
                    .append(" , ").append("MS").append(".").append("encoded")
                    .append(" , ").append("MS").append(".").append("secretKeyVer").append(" ")
                    .append(" from ").append("MoimScheduleDay").append(" ").append("MSD").append(" ")
            		.append(" left outer join ").append("MoimSchedule")
            		.append(" " + "MS").append(" on ").append("MS").append(".").append("msSeq")
                    .append(" = ").append("MSD").append(".").append("msSeq")
                    .append(" where ").append("MSD").append(".").append("_id")
					.append(" = ? ");
        
        MoimScheduleItem moimScheduleItem = null;
        
        Cursor mDBCursor = dbAdapter.queryAnyTable(sbQuery.toString(), new String[]{String.valueOf(msdSeq)});
        if (mDBCursor != null && mDBCursor.getCount() > 0) {
        	mDBCursor.moveToFirst();
            if (!mDBCursor.isAfterLast()) {
                String attendMy = mDBCursor.getString(10);
                long moimID = mDBCursor.getLong(11);
                long gpk = dbAdapter.getMoimGpk(moimID, true);
                
                moimScheduleItem = new MoimScheduleItem();
                MoimScheduleDayItem moimScheduleDayItem = new MoimScheduleDayItem();
                moimScheduleDayItem.set_id(mDBCursor.getLong(0));
                moimScheduleDayItem.setMsSeq(mDBCursor.getLong(1));
                moimScheduleDayItem.setAttendDH(mDBCursor.getInt(2));
                
                moimScheduleDayItem.setStTime(mDBCursor.getLong(3));
                moimScheduleDayItem.setEndTime(mDBCursor.getLong(4));
                
                int i = mDBCursor.getInt(5);
                moimScheduleDayItem.setCntAttendY(i + ("Y".equals(attendMy)?1:0));
                
                int i1 = mDBCursor.getInt(6);
                moimScheduleDayItem.setCntAttendN(i1 + ("N".equals(attendMy)?1:0));
                
                moimScheduleDayItem.setMoimId(moimID);
                moimScheduleDayItem.setGpk(gpk);
                // A valid yyyyMMdd searchDay is kept. Null or malformed input falls back to the
                // occurrence's own date.
                if(searchDay != null && DateTimeUtil.isValid(searchDay, "yyyyMMdd")){
                    moimScheduleDayItem.setSearchDay(searchDay);
                }
                else{
                    // stTime is stored in seconds, hence the factor 1000. The date is formatted in
                    // the device's zone.
                    moimScheduleDayItem.setSearchDay(DateTimeUtil.getFormatedDate(new Date(moimScheduleDayItem.getStTime() * 1000), "yyyyMMdd"));
                }
                
                moimScheduleItem.setStrCal(mDBCursor.getString(7));
                moimScheduleItem.setMsSeq(moimScheduleDayItem.getMsSeq());
                moimScheduleItem.setMoimId(moimID);
                moimScheduleItem.setGpk(gpk);
                moimScheduleItem.setOwnerUopk(mDBCursor.getInt(8));
                moimScheduleItem.setAttendYn(mDBCursor.getString(9));
                
                // alrimTime goes on the day item, since each occurrence keeps its own reminder
                // time.
                moimScheduleDayItem.setAlrimTime(mDBCursor.getLong(12));

                moimScheduleItem.setIsSecret(mDBCursor.getString(13));
                moimScheduleItem.setEncoded(mDBCursor.getInt(14));
                moimScheduleItem.setSecKeyVer(mDBCursor.getLong(15));
                
                moimScheduleItem.addMoimScheduleDayItem(moimScheduleDayItem);
                
                mDBCursor.moveToNext();
            }
        }
        if(mDBCursor != null){
        	mDBCursor.close();
        }
        
        return moimScheduleItem;
    }
    
    /**
     * Lists members of one group whose birthday may be shown, with the current user first when
     * eligible. An empty array comes back for an unknown group or a group whose status is neither
     * 1 nor 2. A searchUopk below 1 means all members. The user's own uopk returns only the user;
     * any other value is passed to the adapter's member query.
     */
    public static MoimMember[] getMoimMembersBirth(Context context, long moimId, long searchUopk){
    	MoimInfo moimInfo = MoimDataManager.getInstance(context).getMoimInfo(moimId);
    	ArrayList<MoimMember> arrMembers = new ArrayList<MoimMember>();
    	
    	// The empty array is built from the still-empty list, so callers never receive null.
    	if(moimInfo == null){
    		return arrMembers.toArray(new MoimMember[0]);
    	}
    	// Only statuses 1 and 2 go on; the empty if-body lets them fall through.
    	if(moimInfo.getStatus() == 1
    			|| moimInfo.getStatus() == 2){
    	}
    	else{
    		return arrMembers.toArray(new MoimMember[0]);
    	}
    	
    	NMConfiguration conf = NMConfiguration.getInstance(context);
    	MoimMember mm = null;
		// The user's own entry needs a stored birthday of at least 8 characters. If it is shorter
		// the user is left out, but other members are still fetched.
		if(conf.getBirthday() != null && conf.getBirthday().length() >= 8
				&& 
			(searchUopk < 1 || searchUopk == conf.getUOPK())
		   ){
			// -1 marks this entry as built from configuration rather than a Members row; the two 1
			// values are passed as status and join status.
			mm = new MoimMember(-1,
                    conf.getPhoneNum(),
                    conf.getUserName(),
                    conf.getSmallTalk(),
                    1,
                    1,
                    conf.getUOPK(),
                    conf.getProfilePhoto());
    		mm.setBirthday(conf.getBirthday());
    		arrMembers.add(mm);
		}
    	
		// Searching for oneself ends here, so the user is never looked up in the member tables.
		if(searchUopk == conf.getUOPK()){
    		return arrMembers.toArray(new MoimMember[0]);
		}
		
        // A null cursor returns whatever was collected so far, which is at most the user's own
        // entry.
        Cursor cursor = MoimDBAdapter.getInstance(context).fetchAcceptedMembersInMoim(moimId, false, searchUopk);
        if (cursor == null) {
        	return arrMembers.toArray(new MoimMember[0]);
        }
        // No moveToFirst is called here. Rows are read from wherever the returned cursor is
        // positioned, using fixed column indexes 0-11.
        while (!cursor.isAfterLast()) {
            long _id = cursor.getLong(0);
            int status = cursor.getInt(1);
            int joinstatus = cursor.getInt(2);
            String name = cursor.getString(3);
            String phone = cursor.getString(4);
            long uopk = cursor.getLong(5);
            long photoid = 0;
            if(!cursor.isNull(6)){
                photoid = cursor.getLong(6);
            }
            String info = cursor.getString(7);
            String birthday = cursor.getString(8);
            int fstatus = cursor.getInt(11);
            
            mm = new MoimMember(_id, phone, name, info,
                    status, joinstatus, uopk, photoid);
            mm.setBirthday(birthday);
            mm._secureKey = cursor.getString(9);
            mm._keyExpire = cursor.getLong(10);
            mm.setFrndStatus(fstatus);
            
            // Every row is built, but only those whose friend status and birthday pass
            // canDisplayBirthday are kept.
            if(AndroidTools.canDisplayBirthday(fstatus, birthday)){
            	arrMembers.add(mm);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return arrMembers.toArray(new MoimMember[0]);
    }
    
    /**
     * Same rules as getMoimMembersBirth without the group lookup or status check. Members are
     * drawn from all groups through fetchAcceptedMembersInAllMoim.
     */
    public static MoimMember[] getAllMembersBirth(Context context, long searchUopk){
    	ArrayList<MoimMember> arrMembers = new ArrayList<MoimMember>();
    	
    	NMConfiguration conf = NMConfiguration.getInstance(context);
    	MoimMember mm = null;
		if(conf.getBirthday() != null && conf.getBirthday().length() >= 8
				&& 
			(searchUopk < 1 || searchUopk == conf.getUOPK())
		   ){
			mm = new MoimMember(-1,
                    conf.getPhoneNum(),
                    conf.getUserName(),
                    conf.getSmallTalk(),
                    1,
                    1,
                    conf.getUOPK(),
                    conf.getProfilePhoto());
    		mm.setBirthday(conf.getBirthday());
    		arrMembers.add(mm);
		}
    	
		// Searching for oneself returns only the configuration entry, or an empty array when no
		// birthday is stored.
		if(searchUopk == conf.getUOPK()){
    		return arrMembers.toArray(new MoimMember[0]);
		}
		
        Cursor cursor = MoimDBAdapter.getInstance(context).fetchAcceptedMembersInAllMoim(searchUopk);
        if (cursor == null) {
        	return arrMembers.toArray(new MoimMember[0]);
        }
        while (!cursor.isAfterLast()) {
            long _id = cursor.getLong(0);
            int status = cursor.getInt(1);
            int joinstatus = cursor.getInt(2);
            String name = cursor.getString(3);
            String phone = cursor.getString(4);
            long uopk = cursor.getLong(5);
            long photoid = 0;
            if(!cursor.isNull(6)){
                photoid = cursor.getLong(6);
            }
            String info = cursor.getString(7);
            String birthday = cursor.getString(8);
            int fstatus = cursor.getInt(11);
            
            mm = new MoimMember(_id, phone, name, info,
                    status, joinstatus, uopk, photoid);
            mm.setBirthday(birthday);
            mm._secureKey = cursor.getString(9);
            mm._keyExpire = cursor.getLong(10);
            mm.setFrndStatus(fstatus);
            
            if(AndroidTools.canDisplayBirthday(fstatus, birthday)){
            	arrMembers.add(mm);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return arrMembers.toArray(new MoimMember[0]);
    }
    
    /**
     * Re-pins every all-day occurrence to the device's current zone. Each row's attendDh, written
     * in device-zone time, is read back in the current zone to give the new start. endTime and
     * alrimTime are shifted by the same amount, so duration and reminder lead stay unchanged. Only
     * allDay = 1 rows are touched; timed rows keep their GMT-based seconds.
     */
    public static void changeTimeZoneSeconds(Context context, long timeZoneSeconds){
    	
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        
        StringBuilder sbQuery = new StringBuilder();
        // Only the columns needed to recompute the times are selected, in the index order read
        // below.
        sbQuery.append("select ")
                    .append("MSD").append(".").append("_id").append(" msdSeq ")
                    .append(" ,").append("MSD").append(".").append("attendDh")
                    .append(" ,").append("MSD").append(".").append("stTime")
                    .append(" ,").append("MSD").append(".").append("endTime")
                    .append(" ,").append("MSD").append(".").append("alrimTime")
                    
                    .append(" FROM ").append("MoimScheduleDay").append(" ").append("MSD").append(" ")
                    .append(" WHERE  ").append("MSD").append(".").append("allDay")
                    .append("=1");
    
        Cursor mDBCursor = mDBAdapter.queryAnyTable(sbQuery.toString(), null);

        ContentValues initialValues = new ContentValues();
        if (mDBCursor != null && mDBCursor.getCount() > 0) {
        	mDBCursor.moveToFirst();
            while(!mDBCursor.isAfterLast()){
            	// One ContentValues is reused; clearing it keeps a previous row's alrimTime from
            	// leaking into a row without a reminder.
            	initialValues.clear();
            	
            	long _id = mDBCursor.getLong(0);
            	int attenddh = mDBCursor.getInt(1);
            	long sttime = mDBCursor.getLong(2);
            	long endtime = mDBCursor.getLong(3);
            	long alrimtime = mDBCursor.getLong(4);
            	
            	String strAttendDh =String.valueOf(attenddh);
            	// attendDh plus "0000" forms yyyyMMddHH0000, the stored hour at minute zero, read
            	// in the device's current zone and converted to seconds.
            	long dayTime = DateTimeUtil.toCalendar(strAttendDh+"0000", "yyyyMMddHHmmss").getTimeInMillis() / 1000;
            	// Worked case: if the new dayTime is 3600 s later than the stored stTime, interval
            	// is -3600, so endTime and alrimTime each gain 3600 s.
            	long interval = sttime - dayTime;
            	
            	initialValues.put("stTime", dayTime);
            	initialValues.put("endTime", endtime - interval);
            	// Only positive reminder times are shifted, so the -1 "no reminder" value written
            	// by addMoimScheduleDay stays as it is.
            	if(alrimtime > 0){
            		initialValues.put("alrimTime", alrimtime - interval);
            	}

                mDBAdapter.updateAnyTable("MoimScheduleDay", "_id" + " = ? ", 
                        new String[]{String.valueOf(_id)}, initialValues);

            	mDBCursor.moveToNext();
            }
        }
        if(mDBCursor != null){
        	mDBCursor.close();
        }
        
    }
    
    /**
     * Returns a plain calendar string. A non-secret string (SCSECT not "1") comes back unchanged.
     * A secret one is rebuilt from its plain fields plus the decoded SCSECC payload. Null comes
     * back when the key for its version is missing, when parsing throws, or when decoding yields
     * nothing.
     */
    public static String decodeSchedule(Context context, long moimID, String ezCal){
		Map<String, String> params = ProtocolTools.parseCalendar(ezCal);
		
		String val = params.get("SCSECT");
		boolean isSecure = false;
		String decodedEzCal = null;
		// SCSECT must be exactly "1"; any other value is treated as plain text.
		if("1".equals(val)){
			isSecure = true;
		}
		if(isSecure){
			String val1 = params.get("SCSECTV");
			try{
				long secKeyVer = Long.parseLong(val1);
				// The key is looked up by the version stored in SCSECTV. A non-numeric version
				// throws, the catch below swallows it, and null is returned.
				MoimSecKeysItem lastMoimSecKeysItem = MoimTools.getMoimSecretKeysItem(context, -1, moimID, secKeyVer);
				if(lastMoimSecKeysItem == null){
					return null;
				}
				
				// Output order is SCT, then GSI, then the other plain keys, then the decoded text.
				// Each key is written as KEY:value; so parseCalendar can read the result back.
				String encodeEzCal = "";
				val1 = params.get("SCT");
				if(val1 != null){
					encodeEzCal += "SCT:" + val1 + ";";
				}
				
				val1 = params.get("GSI");
				if(val1 != null){
					encodeEzCal += "GSI:" + val1 + ";";
				}
				
				// The remaining keys follow the key-set order of the map parseCalendar returned.
				// The five markers and the fields already written are skipped.
				String[] strKeys = params.keySet().toArray(new String[0]);
				
				for(int i = 0; i < strKeys.length; ++i){
					if("SCSECT".equals(strKeys[i])
						|| "SCSECTV".equals(strKeys[i])
						|| "SCSECC".equals(strKeys[i])
						|| "SCT".equals(strKeys[i])
						|| "GSI".equals(strKeys[i])){
						continue;
					}
					val1 = params.get(strKeys[i]);
					encodeEzCal += strKeys[i] + ":" + val1 + ";";
				}
				
				// The decoded payload is appended as it is, so it must already carry its own
				// KEY:value; separators.
				val1 = params.get("SCSECC");
				val1 = MoimTools.decodeMsg(val1, lastMoimSecKeysItem.getSecretKey());
				// An empty or null decode leaves decodedEzCal null, so callers cannot tell a bad
				// key from a missing one.
				if(val1 != null && val1.length() > 0){
					encodeEzCal += val1;
					decodedEzCal = encodeEzCal;

				}
			}catch(Exception e){}
		}
		else{
			decodedEzCal = ezCal;
		}
		return decodedEzCal;
	}
    
	/**
	 * Returns the key version of a secret calendar string, or -1 when the string is not secret or
	 * SCSECTV is missing or not a number.
	 */
	public static long getSecKeyVer4Ezcal(String ezCal){
		long secKeyVer = -1;
		Map<String, String> params = ProtocolTools.parseCalendar(ezCal);
		String val = params.get("SCSECT");
		if("1".equals(val)){
			String val1 = params.get("SCSECTV");
			try{
				secKeyVer = Long.parseLong(val1);
			}catch(Exception e){}
		}
		return secKeyVer;
	}
    
    /**
     * For each secret, encoded schedule of a group stored under the given key version, this
     * deletes the local rows and queues request 424 for that single schedule. The server copy can
     * then replace it. It returns true as written.
     */
    public static boolean refreshMoimSchedule4Seckeyver(Context context, String sGpk, long moimID, long secKeyVer){
    	boolean isSucess = true;
        MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(context);
        
        // Only rows with isSecret 'Y', encoded 1 and the exact version are picked. moimID and
        // secKeyVer are concatenated into the selection.
        Cursor c = mDBAdapter.getDatabase().query(true, "MoimSchedule",
                new String[] {"msSeq"}, 
                "moimID" + "=" + moimID + " AND " 
                + "isSecret" + " = 'Y' AND " + "encoded" + " = 1 AND "
                + "secretKeyVer" + "=" + secKeyVer, 
                null, null, null, null, null);
        if(c.getCount() > 0){
            c.moveToFirst();
            while(c.isAfterLast() == false){
            	long msId = c.getLong(0);
            	// Non-positive sequence values are skipped, so only real schedules are deleted and
            	// re-requested.
            	if(msId > 0){
	                MoimRequest req = MoimProtocolHelper.getRequest(424, true);
	                req.setParam("gpk", sGpk);
	                
	                req.setParam("PI1", "1");
	                req.setParam("PI2", "1");
	                
	                req.setParam("PL1", String.valueOf(msId));

	                req.setParam("PS1", "Y");
	                
	                String jobdata = req.toParamString();

		        	// Local rows are removed before the job is queued, so the stale encoded
		        	// occurrences are gone whether or not the request runs.
		        	deleteMoimSchedule(context, msId);
	                
	                mDBAdapter.addJob(424, 
	                			1, 4, jobdata);
            	}
            	c.moveToNext();
            }
        }
        c.close();
    	// The flag never changes after its initialisation, so callers always receive true.
    	return isSucess;
    }
}

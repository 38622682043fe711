/*
 * Shows one moim schedule occurrence, or a member's birthday entry, as read-only rows, and lets
 * the user copy it into the device calendar, answer attendance, delete it or open it for editing.
 * onCreate reads the item and moim from the launching intent and calls initUIData, which decodes
 * the item's calendar string with ProtocolTools.parseCalendar and fills or hides each table row,
 * or finishes at once when the entry no longer exists locally. The right title button, handled in
 * onClick, branches on item type and ownership into saveSchedule, a delete request or
 * EditMoimScheduleActivity. Network calls go through DoMoimNetWorker and report back in updateUI;
 * after an attendance change, reloadData rebuilds the item from the local database and initUIData
 * redraws it. The coordinate fields and _hasRepeat are written while drawing and read later by the
 * click handlers.
 */
package com.melrenia.nearbig.schedule;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.MoimMemberBirthInfo;
import com.melrenia.nearbig.data.MoimScheduleDayItem;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.pim.EventRecurrence;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.CalendarUtil;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.SunLunarConverter;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves as its own click listener for the title button, map icon and attendee counts, and as the
 * AsyncTaskerUIListener that DoMoimNetWorker reports its results to.
 */
public class MoimScheduleViewActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener  {

	public static final int WIFITAG_ICON_CNT = 23;

	/**
	 * Request codes for startActivityForResult. onActivityResult acts only on PICK_GPS, which
	 * comes from the location dialog, and MODIFY_MS, which comes from the edit menu entries.
	 */
	private final int REQUEST_CODE_PICK_IMAGE = 1;
    private final int REQUEST_CODE_PICK_GPS = 2;
    private final int REQUEST_CODE_PICK_ICON = 3;
    private final int REQUEST_CODE_MODIFY_MS = 10;
    
    /**
     * Ids for showCustomDialog. updateUI uses DIALOG_TYPE_MSG for server errors; the other two
     * build the location-change and save-done dialogs.
     */
    private final int DIALOG_TYPE_MSG = 1;
    private final int DIALOG_TYPE_GPSMODIFY = 2;
    private final int DIALOG_TYPE_SAVEDONE = 6;
    
    /**
     * The schedule being shown. reloadData replaces it after an attendance change, and initUIData
     * always redraws from this field.
     */
    private MoimScheduleItem _moimScheduleItem;
    /**
     * Can stay null. The birthday branch then searches all members instead of one moim, and the
     * congratulatory message targets the owner's uopk instead of the moim.
     */
    private MoimInfo _moimInfo;
    /**
     * The single occurrence this screen shows: element 0 of the item's day list. Its id keys the
     * existence check, the attendance requests and the reload query.
     */
    private MoimScheduleDayItem _msDayItem;
    
    /**
     * 999.0 lies outside the ±200 window that onActivityResult accepts, so it marks "no
     * coordinates". A failed LP parse in initUIData resets both fields to it.
     */
    private double _tempLatitude = 999.0;
    private double _tempLongitude = 999.0;
    private String _tempLocName = "";
    
    /**
     * Set true when the item carries an R repeat rule. onClick reads it to offer "edit all" and
     * "edit after" instead of a single edit entry.
     */
    private boolean _hasRepeat = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
		}
		
		// The theme and the custom title feature are set before super.onCreate and setContentView,
		// because Android rejects requestWindowFeature once content has been set.
		setTheme(R.style.custom_titlebar);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.moim_schedule_view_activity);
		
		// This must follow setContentView. It fills the custom title with titlebar_left, which
		// supplies the ctbar_btnleft and ctbar_btnright buttons looked up below and in initUIData.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		
		// The item extra drives everything: if it is absent, initUIData takes neither branch and
		// the layout stays empty.
		_execMode 		= getIntent().getIntExtra("_execMode", 0);
		_moimScheduleItem 	= getIntent().getParcelableExtra("_moimScheduleItem");
		_moimInfo 	= getIntent().getParcelableExtra("_moimInfo");
		// Without the extra the moim is read by the item's own moim id, as the calendar does; it
		// stays null for an item of no moim (id -1), such as a birthday posted outside a moim.
		if ( _moimInfo == null && _moimScheduleItem != null ) {
			_moimInfo = MoimDataManager.getInstance(this).getMoimInfo(_moimScheduleItem.getMoimId());
		}
		
		long msSeq = getIntent().getLongExtra("_msSeq",-1);
		if (_moimScheduleItem == null && msSeq > 0) {
		}
		
		LayoutInflater li = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
		btnLeft.setText(R.string.lb_common_schedule);
		// Closes without setting a result of its own, so the caller gets whatever result was last
		// set, for example RESULT_OK after an attendance change.
		btnLeft.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						MoimScheduleViewActivity.this.finish();
					}
		});
		
		// These listeners are attached once here. initUIData may run again after a reload, but it
		// only changes visibility, text and tags.
		ImageView btnSetLocation = (ImageView) findViewById(R.id.btnSetLocation);
		btnSetLocation.setOnClickListener(this);

		TextView tvAttendYList = (TextView)findViewById(R.id.tvAttendYList);
		TextView tvAttendNList = (TextView)findViewById(R.id.tvAttendNList);
		tvAttendYList.setOnClickListener(this);
		tvAttendNList.setOnClickListener(this);
		
		// Drawing, or an immediate finish for a vanished entry, happens only after the title bar
		// exists, because both branches configure ctbar_btnright.
		initUIData();
		
	}
	
	private void initUIData() {
		
		MoimDBAdapter dbAdapter = MoimDBAdapter.getInstance(this);
		
		TextView etTitle = (TextView)findViewById(R.id.etTitle);
		
		TableRow trMemoLine = (TableRow) findViewById(R.id.trMemoLine);
		TableRow trMemo = (TableRow) findViewById(R.id.trMemo);
		TextView etMemo = (TextView) findViewById(R.id.etMemo);
		
		TableRow trLocNameLine = (TableRow) findViewById(R.id.trLocNameLine);
		TableRow trLocName = (TableRow) findViewById(R.id.trLocName);
		TextView tvLocName = (TextView) findViewById(R.id.tvLocName);
		ImageView btnSetLocation = (ImageView) findViewById(R.id.btnSetLocation);
		TextView tvDate = (TextView)findViewById(R.id.tvDate);
		TextView tvAllDay = (TextView)findViewById(R.id.tvAllDay);
		TableRow trRepeatRuleLine = (TableRow) findViewById(R.id.trRepeatRuleLine);
		TableRow trRepeatRule = (TableRow) findViewById(R.id.trRepeatRule);
		TextView tvRepeatRule = (TextView) findViewById(R.id.tvRepeatRule);
		TableRow trRepeatStopLine = (TableRow) findViewById(R.id.trRepeatStopLine);
		TableRow trRepeatStop = (TableRow) findViewById(R.id.trRepeatStop);
		TextView tvRepeatStop = (TextView)findViewById(R.id.tvRepeatStop);
		TableRow trAlramSetLine = (TableRow) findViewById(R.id.trAlramSetLine);
		TableRow trAlramSet = (TableRow) findViewById(R.id.trAlramSet);
		TextView tvAlramSet = (TextView)findViewById(R.id.tvAlramSet);
		TableRow trAttendLine = (TableRow) findViewById(R.id.trAttendLine);
		TableRow trAttend = (TableRow) findViewById(R.id.trAttend);
		CheckBox cbAttendY = (CheckBox)findViewById(R.id.cbAttendY);
		TextView tvAttendYList = (TextView)findViewById(R.id.tvAttendYList);
		CheckBox cbAttendN = (CheckBox)findViewById(R.id.cbAttendN);
		TextView tvAttendNList = (TextView)findViewById(R.id.tvAttendNList);
		
	    // Type 52 items are drawn as birthdays. The entry counts as gone unless a birth record for
	    // the owner still matches its start day.
	    if ( _moimScheduleItem != null && _moimScheduleItem.getMsType() == 52 ) {
	    
	    	boolean isDeleteSchedule = false;
	    	
	    	Map<String, String> params1 = null;
	    	if ( _moimInfo != null ) {
	    		
	    		// Only a moim in status 1 or 2 is searched for the owner's birth record. Any other
	    		// status, or no matching member, marks the entry gone.
	    		if ( _moimInfo.getStatus() == 1 || _moimInfo.getStatus() == 2) {
	    			MoimMember[] moimMembers = MoimScheduleUtil.getMoimMembersBirth(this, _moimInfo.getId(), _moimScheduleItem.getOwnerUopk());
	    			
	    			if ( moimMembers != null && moimMembers.length > 0 ) {
	    				// Only the first member returned is checked. S is parsed as local time and
	    				// cut to yyyyMMdd, so 19900315000000 gives 19900315, and that day must
	    				// pass isBirthDay.
	    				MoimMemberBirthInfo mmb = new MoimMemberBirthInfo(moimMembers[0]);
	    				
	    				params1 = ProtocolTools.parseCalendar(_moimScheduleItem.getStrCal());
						String startStr = params1.get("S");
		    			Calendar sCal = DateTimeUtil.toCalendar(startStr,"yyyyMMddHHmmss");
		    			String sday = DateTimeUtil.getFormatedDate(sCal.getTime(),"yyyyMMdd");
		    			
	    				if ( !mmb.isBirthDay(sday) ) {
		    				isDeleteSchedule = true;
		    			}
	    			} else {
	    				isDeleteSchedule = true;
	    			}
	    		} else {
	    			isDeleteSchedule = true;
	    		}
	    	} else {
	    		// With no moim known, the owner's birth record is looked up among all members.
	    		MoimMember[] moimMembers = MoimScheduleUtil.getAllMembersBirth(this, _moimScheduleItem.getOwnerUopk());
				
	    		if ( moimMembers != null && moimMembers.length > 0 ) {
					MoimMemberBirthInfo mmb = new MoimMemberBirthInfo(moimMembers[0]);
					
	    			params1 = ProtocolTools.parseCalendar(_moimScheduleItem.getStrCal());
					String startStr = params1.get("S");
	    			Calendar sCal = DateTimeUtil.toCalendar(startStr,"yyyyMMddHHmmss");
	    			String sday = DateTimeUtil.getFormatedDate(sCal.getTime(),"yyyyMMdd");
	    			
					if ( !mmb.isBirthDay(sday) ) {
	    				isDeleteSchedule = true;
	    			}
					
				} else {
					isDeleteSchedule = true;
				}
	    	}
	    	
	    	// finish does not return from this method. Nothing else is drawn only because all the
	    	// drawing sits in the else branch. RESULT_OK tells the caller the entry disappeared.
	    	if ( isDeleteSchedule ) {
	    		
	    		ShowMessage(getString(R.string.msg_schedule_error_not_exist));
	    		this.setResult(Activity.RESULT_OK);
    			MoimScheduleViewActivity.this.finish();
	    		
	    	} else {
	    	
				final Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
				btnRight.setOnClickListener(this);
				// For birthdays, someone else's entry gets the management label, because onClick
				// then offers save or a congratulatory message. The owner's own entry can only be
				// saved.
				if ( _moimScheduleItem.getOwnerUopk() != NMConfiguration.getInstance(this).getUOPK() ) {
					btnRight.setText(R.string.lb_common_management);
				} else {
					btnRight.setText(R.string.lb_save);
				}
				
				// params1 is non-null here: reaching this branch needs a member found and a
				// passing birth check, and both paths parse the calendar string before that check.
				Map<String, String> params2 = params1;
				
				String title = params2.get("T");
				if ( title != null ) {
					etTitle.setText(title);
				}
				
				String locName = params2.get("L");
				trLocNameLine.setVisibility(View.GONE);
				trLocName.setVisibility(View.GONE);
				if ( locName != null ) {
					tvLocName.setText(locName);
					trLocNameLine.setVisibility(View.VISIBLE);
					trLocName.setVisibility(View.VISIBLE);
				}
				
				String locLatLng = params2.get("LP");
				btnSetLocation.setVisibility(View.GONE);
				if ( locLatLng != null ) {
					 
					// "37.5,127.0" yields 37.5 and 127.0 and shows the map icon. A value with no
					// comma or a non-number throws, resets both fields to 999.0 and keeps the icon
					// hidden. The raw string is kept as a tag on tvLocName.
					String[] tempGps = locLatLng.split(",");
					try {
						_tempLatitude = Double.parseDouble(tempGps[0]);
						_tempLongitude = Double.parseDouble(tempGps[1]);
						tvLocName.setTag(R.id.NearBig_TagKey0, locLatLng);
						
						btnSetLocation.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						_tempLatitude = 999.0;
						_tempLongitude = 999.0;
					} 
					
				}
				
				String memo = params2.get("M");
				trMemoLine.setVisibility(View.GONE);
				trMemo.setVisibility(View.GONE);
				
				if ( memo != null ) {
					etMemo.setText(memo);
					trMemoLine.setVisibility(View.VISIBLE);
					trMemo.setVisibility(View.VISIBLE);
				}
				
				boolean isLunar = false;
				String lunarFlag = params2.get("IL");
				if ( "1".equals(lunarFlag) ) {
					isLunar = true;
				}
				
				String s = params2.get("J");
				tvAllDay.setVisibility(View.GONE);
				long temp = 0;
				long lstart = 0;
				
				temp = System.currentTimeMillis();
				
				String startStr = params2.get("S");
				// Birthdays show only the start date, parsed in local time from S, with no end and
				// no time of day.
				Calendar calendarSt = DateTimeUtil.toCalendar(startStr,"yyyyMMddHHmmss");
				lstart = calendarSt.getTimeInMillis();
				
				String strTvDate;
				// sol2lun turns the solar yyyyMMdd into a lunar yyyyMMdd, and isLeap is read
				// afterwards so it reflects that same conversion. Lunar "20240101" prints as
				// "2024.01.01" followed by the leap or lunar short label in parentheses.
				if (isLunar) {
					SunLunarConverter sunLunarConverter = new SunLunarConverter();
					String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendarSt.getTime(),"yyyyMMdd"));
					
					boolean isLeap = sunLunarConverter.isLeap();
					
					strTvDate = String.format("%04d.%02d.%02d(%s)",
							Integer.parseInt(lunDate.substring(0, 4)),
							Integer.parseInt(lunDate.substring(4, 6)),
							Integer.parseInt(lunDate.substring(6, 8)),
							(isLeap?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)));
					
				} else {
					strTvDate = DateTimeUtil.getFormatString("yyyy.M.d(E)", calendarSt.getTime());
				}
				
				tvDate.setText(strTvDate);
				
				String rrule = params2.get("R");
				trRepeatRuleLine.setVisibility(View.GONE);
				trRepeatRule.setVisibility(View.GONE);
				trRepeatStopLine.setVisibility(View.GONE);
				trRepeatStop.setVisibility(View.GONE);
				if ( rrule != null ) {
					
					// UNTIL is split off the rule. The rule text is built from the full rrule and
					// the start date, while the tag keeps the rule without UNTIL, because the stop
					// date gets its own row.
					EventRecurrence evRecur = new EventRecurrence();
					evRecur.parse(rrule);
					String tepmRepeatStopTime = evRecur.until;
					evRecur.until = null ;
					
					tvRepeatRule.setText(ProtocolTools.getRRule2Kor(rrule,new Date(lstart)));
					tvRepeatRule.setTag(R.id.NearBig_TagKey0, evRecur.toString());
					
					trRepeatRuleLine.setVisibility(View.VISIBLE);
					trRepeatRule.setVisibility(View.VISIBLE);
					
					_hasRepeat = true;
					
					// Only an UNTIL in compact UTC form, such as 20241231T150000Z, shows the stop
					// row. An UNTIL in any other form leaves that row hidden.
					if ( tepmRepeatStopTime != null && DateTimeUtil.isValid(tepmRepeatStopTime,"yyyyMMdd'T'HHmmss'Z'") ) {
						// Parsed at GMT zero because the Z suffix marks UTC. Tag 0 gets the solar
						// yyyyMMdd even in lunar mode, and tag 1 keeps the original "UNTIL="
						// clause text.
						Calendar untilCal = DateTimeUtil.toCalendarGMTZero(tepmRepeatStopTime,"yyyyMMdd'T'HHmmss'Z'");
						if ( isLunar ) {
							SunLunarConverter sunLunarConverter = new SunLunarConverter();
							String solDate = DateTimeUtil.getFormatedDate(untilCal.getTime(),"yyyyMMdd");
							String lunDate = sunLunarConverter.sol2lun(solDate.substring(0,4),solDate.substring(4,6),solDate.substring(6,8));
							
							boolean isLeap = sunLunarConverter.isLeap();
							
							tvRepeatStop.setText(String.format("%04d.%02d.%02d(%s)",
									Integer.parseInt(lunDate.substring(0, 4)),
									Integer.parseInt(lunDate.substring(4, 6)),
									Integer.parseInt(lunDate.substring(6, 8)),
											(isLeap?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort))));
							
							tvRepeatStop.setTag(R.id.NearBig_TagKey0, solDate);
							tvRepeatStop.setTag(R.id.NearBig_TagKey1, "UNTIL="+tepmRepeatStopTime);
							
						} else {
							String ymd = DateTimeUtil.getFormatedDate(untilCal.getTime(),"yyyyMMdd");
							tvRepeatStop.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", untilCal.getTime()));
							tvRepeatStop.setTag(R.id.NearBig_TagKey0, ymd);
							tvRepeatStop.setTag(R.id.NearBig_TagKey1, "UNTIL="+tepmRepeatStopTime);
						}
						
						trRepeatStopLine.setVisibility(View.VISIBLE);
						trRepeatStop.setVisibility(View.VISIBLE);
					}
				}
				
				// Only the first entry of the comma-separated alarm list is shown. A parsed minute
				// count below 0 hides the row.
				String alrimList = params2.get("I");
				trAlramSetLine.setVisibility(View.GONE);
				trAlramSet.setVisibility(View.GONE);
				if ( alrimList != null ) {
					
					String[] alrimStr = alrimList.split(",");
					if ( alrimStr != null && alrimStr.length > 0 ) {
						int alrimTime = CalendarUtil.parseAlrimMinutesFromAlrimStr(alrimStr[0].trim());
						if ( alrimTime > -1 ) {
							String alrimViewStr;
							// Minutes pick the largest whole unit: 0 shows "on time", 2880 shows 2
							// days, 120 shows 2 hours, and 90 stays 90 minutes because 90 % 60 is
							// 30.
							if (alrimTime == 0) {
								alrimViewStr = getResources().getString(R.string.lb_vcard_alrim_ontime);
							} else if (alrimTime % 1440 == 0) {
								alrimViewStr = String.format(getResources().getString(R.string.lb_vcard_alrim_day), alrimTime/1440);
							} else if (alrimTime % 60 == 0) {
								alrimViewStr = String.format(getResources().getString(R.string.lb_vcard_alrim_hour), alrimTime/60);
							} else {
								alrimViewStr = String.format(getResources().getString(R.string.lb_vcard_alrim_min), alrimTime);
							}
							tvAlramSet.setText(alrimViewStr);
							tvAlramSet.setTag(R.id.NearBig_TagKey0, alrimStr[0].trim());
							trAlramSetLine.setVisibility(View.VISIBLE);
							trAlramSet.setVisibility(View.VISIBLE);
						}
					}
				}
				
				// Birthdays have no attendance, so the checkbox listeners are detached and the
				// attendance rows stay hidden.
				cbAttendY.setOnCheckedChangeListener(null);
				cbAttendN.setOnCheckedChangeListener(null);
				
				trAttendLine.setVisibility(View.GONE);
				trAttend.setVisibility(View.GONE);
	    	}
	    	
	    } else if ( _moimScheduleItem != null ) {
	    	
	    	boolean isDeleteSchedule = false;
	    	
	    	// The item is expected to carry at least one day item. This first one is the
	    	// occurrence whose dates, attendance and counts are shown.
	    	_msDayItem = _moimScheduleItem.getMoimScheduleDayItemList()[0];
	    	
	    	// The day row is looked up by id in the local database. If it has been removed, the
	    	// screen closes with a toast and RESULT_OK, as in the birthday branch.
	    	if ( !MoimScheduleUtil.isExistMoimScheduleDay(this, _msDayItem.get_id()) ) {
	    		isDeleteSchedule = true;
	    	}
	    	
	    	if ( isDeleteSchedule ) {
	    		
	    		ShowMessage(getString(R.string.msg_schedule_error_not_exist));
	    		this.setResult(Activity.RESULT_OK);
    			MoimScheduleViewActivity.this.finish();
	    		
	    	} else {
	    	
				final Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
				btnRight.setOnClickListener(this);
				// For ordinary schedules, the owner gets the management label, which opens the
				// save, delete and edit menu in onClick. Others can only save.
				if ( _moimScheduleItem.getOwnerUopk() == NMConfiguration.getInstance(this).getUOPK() ) {
					btnRight.setText(R.string.lb_common_management);
				} else {
					btnRight.setText(R.string.lb_save);
				}
				
				Map<String, String> params = ProtocolTools.parseCalendar(_moimScheduleItem.getStrCal());
				
				String title = params.get("T");
				if ( title != null ) {
					etTitle.setText(title);
				}
				
				String locName = params.get("L");
				trLocNameLine.setVisibility(View.GONE);
				trLocName.setVisibility(View.GONE);
				if ( locName != null ) {
					tvLocName.setText(locName);
					trLocNameLine.setVisibility(View.VISIBLE);
					trLocName.setVisibility(View.VISIBLE);
				}
				
				String locLatLng = params.get("LP");
				btnSetLocation.setVisibility(View.GONE);
				if ( locLatLng != null ) {
					 
					String[] tempGps = locLatLng.split(",");
					try {
						_tempLatitude = Double.parseDouble(tempGps[0]);
						_tempLongitude = Double.parseDouble(tempGps[1]);
						tvLocName.setTag(R.id.NearBig_TagKey0, locLatLng);
						
						btnSetLocation.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						_tempLatitude = 999.0;
						_tempLongitude = 999.0;
					} 
					
				}
				
				String memo = params.get("M");
				trMemoLine.setVisibility(View.GONE);
				trMemo.setVisibility(View.GONE);
				
				if ( memo != null ) {
					etMemo.setText(memo);
					trMemoLine.setVisibility(View.VISIBLE);
					trMemo.setVisibility(View.VISIBLE);
				}
				
				boolean isLunar = false;
				String lunarFlag = params.get("IL");
				if ( "1".equals(lunarFlag) ) {
					isLunar = true;
				}
				
				String s = params.get("J");
				tvAllDay.setVisibility(View.GONE);
				long temp = 0;
				long lstart = 0;
				
				temp = System.currentTimeMillis();
				String strTvDate;
				// All-day dates come from the day item's stTime and endTime, which are in seconds
				// and multiplied by 1000, rather than from S and E. Each occurrence of a repeating
				// schedule therefore shows its own date. stTime 1700000000 becomes 1700000000000
				// ms.
				if ( s != null && s.equals("1") ) {
					tvAllDay.setVisibility(View.VISIBLE);
					
					String s3 = params.get("S");
					lstart = _msDayItem.getStTime()*1000L;
					
					Calendar calendarSt = Calendar.getInstance();
		    		calendarSt.setTime(new Date(lstart));
		    		
					String s1 = params.get("E");
			    	long lend = _msDayItem.getEndTime()*1000L;
			    	
			    	Calendar calendarEnd = Calendar.getInstance();
			    	calendarEnd.setTime(new Date(lend));
			    	
			    	if (isLunar) {
						SunLunarConverter sunLunarConverter = new SunLunarConverter();
						String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendarSt.getTime(),"yyyyMMdd"));
						
						boolean isLeap = sunLunarConverter.isLeap();
						
						strTvDate = String.format("%04d.%02d.%02d(%s)",
								Integer.parseInt(lunDate.substring(0, 4)),
								Integer.parseInt(lunDate.substring(4, 6)),
								Integer.parseInt(lunDate.substring(6, 8)),
								(isLeap?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)));
						
					} else {
						strTvDate = DateTimeUtil.getFormatString("yyyy.M.d(E)", calendarSt.getTime());
					}
					
					// A span across days appends "~" and the end date, so a three-day event reads
					// like 2024.3.5(Tue)~2024.3.7(Thu). A single-day event shows one date.
					if ( calendarSt.get(Calendar.DAY_OF_YEAR) != calendarEnd.get(Calendar.DAY_OF_YEAR) ) {
						
						strTvDate += "~";
						
						if (isLunar) {
							SunLunarConverter sunLunarConverter = new SunLunarConverter();
							String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendarEnd.getTime(),"yyyyMMdd"));
							
							boolean isLeap = sunLunarConverter.isLeap();
							
							strTvDate += String.format("%04d.%02d.%02d(%s)",
									Integer.parseInt(lunDate.substring(0, 4)),
									Integer.parseInt(lunDate.substring(4, 6)),
									Integer.parseInt(lunDate.substring(6, 8)),
									(isLeap?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)));
							
						} else {
							strTvDate += DateTimeUtil.getFormatString("yyyy.M.d(E)", calendarEnd.getTime());
						}
					}
					
					tvDate.setText(strTvDate);
					
				} else {
					
					// The calendar parsed from S is immediately overwritten with the day item's
					// start. Switching to the default time zone makes the date and time fields
					// read in local time.
					String startStr = params.get("S");
					Calendar calendarSt = DateTimeUtil.toCalendarGMTZero(startStr,"yyyyMMddHHmmss");
					calendarSt.setTimeInMillis(_msDayItem.getStTime()*1000L);
					calendarSt.setTimeZone(TimeZone.getDefault());
					
					lstart = calendarSt.getTimeInMillis();
					
					String endStr = params.get("E");
					Calendar calendarEnd = DateTimeUtil.toCalendarGMTZero(endStr,"yyyyMMddHHmmss");
					calendarEnd.setTimeInMillis(_msDayItem.getEndTime()*1000L);
					calendarEnd.setTimeZone(TimeZone.getDefault());
					
					// Different days print date and time at both ends. The same day prints the
					// date once, for example 2024.3.5(Tue) PM 2:00~PM 4:00, with the end given as
					// time only.
					if ( calendarSt.get(Calendar.DAY_OF_YEAR) != calendarEnd.get(Calendar.DAY_OF_YEAR) ) {
						if (isLunar) {
							SunLunarConverter sunLunarConverter = new SunLunarConverter();
							String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendarSt.getTime(),"yyyyMMdd"));
							
							boolean isLeap = sunLunarConverter.isLeap();
							
							strTvDate = String.format("%04d.%02d.%02d(%s)",
									Integer.parseInt(lunDate.substring(0, 4)),
									Integer.parseInt(lunDate.substring(4, 6)),
									Integer.parseInt(lunDate.substring(6, 8)),
							(isLeap?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)));
							
						} else {
							strTvDate = DateTimeUtil.getFormatString("yyyy.M.d(E)", calendarSt.getTime());
						}
						
						strTvDate += DateTimeUtil.getFormatString(" a h:mm",calendarSt.getTime());
						
						strTvDate += "~";
						
						if (isLunar) {
							SunLunarConverter sunLunarConverter = new SunLunarConverter();
							String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendarEnd.getTime(),"yyyyMMdd"));
							
							boolean isLeap = sunLunarConverter.isLeap();
							
							strTvDate += String.format("%04d.%02d.%02d(%s)",
									Integer.parseInt(lunDate.substring(0, 4)),
									Integer.parseInt(lunDate.substring(4, 6)),
									Integer.parseInt(lunDate.substring(6, 8)),
							(isLeap?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)));
							
						} else {
							strTvDate += DateTimeUtil.getFormatString("yyyy.M.d(E)", calendarEnd.getTime());
						}
						
						strTvDate += DateTimeUtil.getFormatString(" a h:mm",calendarEnd.getTime());
						
						
					} else {
						if (isLunar) {
							SunLunarConverter sunLunarConverter = new SunLunarConverter();
							String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendarSt.getTime(),"yyyyMMdd"));
							
							boolean isLeap = sunLunarConverter.isLeap();
							
							strTvDate = String.format("%04d.%02d.%02d(%s)",
									Integer.parseInt(lunDate.substring(0, 4)),
									Integer.parseInt(lunDate.substring(4, 6)),
									Integer.parseInt(lunDate.substring(6, 8)),
							(isLeap?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)));
							
						} else {
							strTvDate = DateTimeUtil.getFormatString("yyyy.M.d(E)", calendarSt.getTime());
						}
						
						strTvDate += DateTimeUtil.getFormatString(" a h:mm",calendarSt.getTime());
						
						strTvDate += "~";
						
						strTvDate += DateTimeUtil.getFormatString("a h:mm",calendarEnd.getTime());
					}    
					
					tvDate.setText(strTvDate);
				}
				
				String rrule = params.get("R");
				trRepeatRuleLine.setVisibility(View.GONE);
				trRepeatRule.setVisibility(View.GONE);
				trRepeatStopLine.setVisibility(View.GONE);
				trRepeatStop.setVisibility(View.GONE);
				if ( rrule != null ) {
					
					EventRecurrence evRecur = new EventRecurrence();
					evRecur.parse(rrule);
					String tepmRepeatStopTime = evRecur.until;
					evRecur.until = null ;
					
					// lstart holds this occurrence's local start, so the rule text is phrased
					// relative to the day being shown rather than the series start.
					tvRepeatRule.setText(ProtocolTools.getRRule2Kor(rrule,new Date(lstart)));
					tvRepeatRule.setTag(R.id.NearBig_TagKey0, evRecur.toString());
					
					trRepeatRuleLine.setVisibility(View.VISIBLE);
					trRepeatRule.setVisibility(View.VISIBLE);
					
					_hasRepeat = true;
					
					if ( tepmRepeatStopTime != null && DateTimeUtil.isValid(tepmRepeatStopTime,"yyyyMMdd'T'HHmmss'Z'") ) {
						Calendar untilCal = DateTimeUtil.toCalendarGMTZero(tepmRepeatStopTime,"yyyyMMdd'T'HHmmss'Z'");
						
						if ( isLunar ) {
							SunLunarConverter sunLunarConverter = new SunLunarConverter();
							String solDate = DateTimeUtil.getFormatedDate(untilCal.getTime(),"yyyyMMdd");
							String lunDate = sunLunarConverter.sol2lun(solDate.substring(0,4),solDate.substring(4,6),solDate.substring(6,8));
							
							boolean isLeap = sunLunarConverter.isLeap();
							
							tvRepeatStop.setText(String.format("%04d.%02d.%02d(%s)",
									Integer.parseInt(lunDate.substring(0, 4)),
									Integer.parseInt(lunDate.substring(4, 6)),
									Integer.parseInt(lunDate.substring(6, 8)),
							(isLeap?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort))));
							
							tvRepeatStop.setTag(R.id.NearBig_TagKey0, solDate);
							tvRepeatStop.setTag(R.id.NearBig_TagKey1, "UNTIL="+tepmRepeatStopTime);
							
						} else {
							String ymd = DateTimeUtil.getFormatedDate(untilCal.getTime(),"yyyyMMdd");
							tvRepeatStop.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", untilCal.getTime()));
							tvRepeatStop.setTag(R.id.NearBig_TagKey0, ymd);
							tvRepeatStop.setTag(R.id.NearBig_TagKey1, "UNTIL="+tepmRepeatStopTime);
						}
						
						trRepeatStopLine.setVisibility(View.VISIBLE);
						trRepeatStop.setVisibility(View.VISIBLE);
					}
				}
				
				String alrimList = params.get("I");
				trAlramSetLine.setVisibility(View.GONE);
				trAlramSet.setVisibility(View.GONE);
				if ( alrimList != null ) {
					
					String[] alrimStr = alrimList.split(",");
					if ( alrimStr != null && alrimStr.length > 0 ) {
						int alrimTime = CalendarUtil.parseAlrimMinutesFromAlrimStr(alrimStr[0].trim());
						if ( alrimTime > -1 ) {
							String alrimViewStr;
							if (alrimTime == 0) {
								alrimViewStr = getResources().getString(R.string.lb_vcard_alrim_ontime);
							} else if (alrimTime % 1440 == 0) {
								alrimViewStr = String.format(getResources().getString(R.string.lb_vcard_alrim_day), alrimTime/1440);
							} else if (alrimTime % 60 == 0) {
								alrimViewStr = String.format(getResources().getString(R.string.lb_vcard_alrim_hour), alrimTime/60);
							} else {
								alrimViewStr = String.format(getResources().getString(R.string.lb_vcard_alrim_min), alrimTime);
							}
							tvAlramSet.setText(alrimViewStr);
							tvAlramSet.setTag(R.id.NearBig_TagKey0, alrimStr[0].trim());
							
							trAlramSetLine.setVisibility(View.VISIBLE);
							trAlramSet.setVisibility(View.VISIBLE);
						}
					}
				}
				
				cbAttendY.setOnCheckedChangeListener(null);
				cbAttendN.setOnCheckedChangeListener(null);
				
				// Attendance rows appear only when the item's attendYn is "Y". The user's own
				// answer is read from the database by msSeq, day id and uopk, and checks at most
				// one box; any other value leaves both boxes unchecked.
				if ( "Y".equals(_moimScheduleItem.getAttendYn()) ) {
					
					String attendMy = MoimScheduleUtil.getAttendYn4Uopk(this,_moimScheduleItem.getMsSeq(),
							_msDayItem.get_id(),NMConfiguration.getInstance(this).getUOPK());
					
					trAttendLine.setVisibility(View.VISIBLE);
					trAttend.setVisibility(View.VISIBLE);
					
					cbAttendY.setChecked("Y".equals(attendMy));
					cbAttendN.setChecked("N".equals(attendMy));
					
					// Listeners are reattached only after setChecked, so restoring the saved
					// answer does not send an attendance request.
					cbAttendY.setOnCheckedChangeListener(onCheckedChangeListener);
					cbAttendN.setOnCheckedChangeListener(onCheckedChangeListener);
					
					// The counts come from the day item. After a reload these are the database
					// counts, with the user's own answer added in reloadData.
					tvAttendYList.setText(String.valueOf(_msDayItem.getCntAttendY()));
					tvAttendNList.setText(String.valueOf(_msDayItem.getCntAttendN()));
					
					attendMy = null;
				} else {
					trAttendLine.setVisibility(View.GONE);
					trAttend.setVisibility(View.GONE);
				}
	    	}
	    	
	    }
		
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvAttendYList) {
			// Both count views open the attendee list, passing the view type along with the same
			// item and moim.
			Intent it = new Intent(this, MoimScheduleAttendUserListActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("_viewType", MoimScheduleAttendUserListActivity.VIEW_TYPE_ATTEND_Y); // 0: Y attend, 1 : N Attend
			it.putExtra("_moimScheduleItem", _moimScheduleItem); 				
			it.putExtra("_moimInfo", _moimInfo); 				
			startActivity(it);
		} else if (v.getId() == R.id.tvAttendNList) {
			Intent it = new Intent(this, MoimScheduleAttendUserListActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("_viewType", MoimScheduleAttendUserListActivity.VIEW_TYPE_ATTEND_N); // 0: Y attend, 1 : N Attend
			it.putExtra("_moimScheduleItem", _moimScheduleItem); 				
			it.putExtra("_moimInfo", _moimInfo); 				
			startActivity(it);
		} else if (v.getId() == R.id.btnSetLocation ) {
			// The map icon is visible only after LP parsed, so the coordinates passed here are
			// real ones rather than 999.0.
			Intent it = new Intent(this, SelectLocationMapActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("_execMode", SelectLocationMapActivity.EXEC_LOCATION_VIEW);
			it.putExtra("latLng", new LatLng(_tempLatitude,_tempLongitude));
			startActivity(it);
		} else if (v.getId() == R.id.ctbar_btnright ) {
			
			// The right button branches on item type first, then on whether the current uopk owns
			// the item.
			if ( _moimScheduleItem.getMsType() == 52 ) {
				
				if ( _moimScheduleItem.getOwnerUopk() == NMConfiguration.getInstance(this).getUOPK() ) {
					// BIRTH
					// 내생일은 저장 뿐임
					saveSchedule();
				} else {
					// Rel friend's BIRTH
					String[] items;
					
					// Index 0 saves to the device calendar. Index 1 starts a congratulatory board
					// post.
					items = new String[] {getString(R.string.lb_save),getString(R.string.lb_write_congratulatory_message)};
					
					AlertDialog.Builder ab=new AlertDialog.Builder(this);
					ab.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (whichButton == 0)  { // SAVE
								saveSchedule();																
							} else if ( whichButton == 1 ) {
								Intent ib = new Intent(MoimScheduleViewActivity.this, BoardWriteActivity.class);
								ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								ib.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
								
								// The target is "1;" plus the moim GPK plus "%" when the moim is
								// known, otherwise "2;" plus the owner uopk plus "%". Item type 6
								// and the raw calendar string go along, and this screen closes
								// with RESULT_OK once the writer is started.
								String targetPks = "";
								if ( _moimInfo != null ) {
									targetPks = "1;"+_moimInfo.getGPK()+"%"; 
								} else {
									targetPks = "2;"+_moimScheduleItem.getOwnerUopk()+"%"; 
								}
								
								ib.putExtra("write_from", 2);
								ib.putExtra("targetPks", targetPks);
								ib.putExtra("itemType", 6);
								ib.putExtra("itemData", _moimScheduleItem.getStrCal()); 
								
								startActivity(ib);
								
								MoimScheduleViewActivity.this.setResult(Activity.RESULT_OK);
								MoimScheduleViewActivity.this.finish();
								
							}
							dialog.dismiss();
						}
					});
					
					Dialog dlg=ab.create();
					dlg.show();
				}
				
			} else {

				if ( _moimScheduleItem.getOwnerUopk() == NMConfiguration.getInstance(this).getUOPK() ) {
					
					// Menu indexes: 0 saves, 1 deletes, and 2 edits, which becomes "edit all" for
					// repeating items. Index 3, "edit after", exists only when _hasRepeat is true.
					String[] items = new String[] {getString(R.string.lb_save),getString(R.string.lb_common_delete), getString(R.string.lb_common_editing)};
					
					if ( _hasRepeat ) {
						items = new String[] {getString(R.string.lb_save),getString(R.string.lb_common_delete),getString(R.string.lb_schedule_edit_all),getString(R.string.lb_schedule_edit_after)};
					}
					
					AlertDialog.Builder ab=new AlertDialog.Builder(this);
					ab.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (whichButton == 0)  { // SAVE
								saveSchedule();																
							} else if ( whichButton == 1 ) {
								// The delete request sends the mode, moim GPK and msSeq. updateUI
								// closes the screen with RESULT_OK when the server reports
								// success.
								new DoMoimNetWorker(MoimScheduleViewActivity.this, MoimScheduleViewActivity.this, true)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_DEL_SCHEDULE), _moimInfo.getGPK(),String.valueOf(_moimScheduleItem.getMsSeq()));
							} else if ( whichButton == 2 ) {
								// Edit-all and edit-after differ only in _edit_type. On RESULT_OK,
								// onActivityResult closes this screen.
								Intent ib = new Intent(MoimScheduleViewActivity.this, EditMoimScheduleActivity.class);
								ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    						ib.putExtra("_moimInfo", _moimInfo);
	    						ib.putExtra("_moimScheduleItem", _moimScheduleItem);
	    						ib.putExtra("_edit_type", EditMoimScheduleActivity.MS_EDIT_TYPE_ALL);
	    						startActivityForResult(ib, REQUEST_CODE_MODIFY_MS);
							} else if ( whichButton == 3 ) {
								Intent ib = new Intent(MoimScheduleViewActivity.this, EditMoimScheduleActivity.class);
								ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    						ib.putExtra("_moimInfo", _moimInfo);
	    						ib.putExtra("_moimScheduleItem", _moimScheduleItem);
	    						ib.putExtra("_edit_type", EditMoimScheduleActivity.MS_EDIT_TYPE_AFTER);
	    						startActivityForResult(ib, REQUEST_CODE_MODIFY_MS);
							}
							dialog.dismiss();
						}
					});
					
					Dialog dlg=ab.create();
					dlg.show();

				} else {
					// Non-owners of an ordinary schedule can only copy it into the device
					// calendar.
					saveSchedule();
				}
			}
		} 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if ( requestCode == REQUEST_CODE_PICK_GPS ) {
			// 지도에서 장소 선택
			if ( resultCode == RESULT_OK ) {
				
				// A missing extra falls back to 999.0, which fails the ±200 check below, so a
				// result without coordinates changes nothing.
				_tempLatitude = data.getDoubleExtra("_selectLatitude", 999.0);
                _tempLongitude = data.getDoubleExtra("_selectLongitude", 999.0);
                _tempLocName = data.getStringExtra("_selectLocName");
                EditText tvLocName = (EditText) findViewById(R.id.tvLocName);
                ImageView btnSetLocation = (ImageView) findViewById(R.id.btnSetLocation);
                
				if ( Math.abs(_tempLatitude) <= 200 && Math.abs(_tempLongitude) <= 200 ) {
                    btnSetLocation.setSelected(true);
					tvLocName.setText(_tempLocName);
					
					// The tag uses the same "lat,lng" form that initUIData parses from LP: 37.5
					// and 127.0 give "37.5,127.0".
					tvLocName.setTag(R.id.NearBig_TagKey0, _tempLatitude+","+_tempLongitude);
				}
			}
			
		} else if ( requestCode == REQUEST_CODE_MODIFY_MS ) {
			// Modify
			if ( resultCode == RESULT_OK ) {
				// After an edit the shown item is out of date, so the RESULT_OK is passed upward
				// and the screen closes instead of redrawing.
				setResult(Activity.RESULT_OK);
				MoimScheduleViewActivity.this.finish();
			}
			
		}
		
	}
	
	
	@Override
	public void preExecute(int cmdType, String... strData) {
		
	}
	
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		boolean result = true ;
		
		if ( cmdType == CMDTYPE_MOIM ) {
			if(strData[1].equals("0")) {
				if(strData[0].equals(String.valueOf(MoimRequest.IMODE_MOIM_SCHEDULE_SET_ATTEND))) {
					// The order matters: initUIData draws from _moimScheduleItem, so the database
					// row must be reloaded first. RESULT_OK then tells the caller that counts
					// changed.
					reloadData();
					initUIData();
					
					setResult(Activity.RESULT_OK);
				} else if(strData[0].equals(String.valueOf(MoimRequest.IMODE_MOIM_DEL_SCHEDULE))) {
					setResult(Activity.RESULT_OK);
					MoimScheduleViewActivity.this.finish();
				}
			} else {
				// Any nonzero result code shows the server's message in an OK-only dialog,
				// whatever request produced it.
				showCustomDialog(DIALOG_TYPE_MSG, strData[2]);
			}
		} else {
			result = false;
		}
		
		return result;
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode,
			Map _resParam) {
		// Returns false, so no raw response is consumed here; results reach this screen only
		// through updateUI.
		return false;
	}
	
	public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); 
	}
	
	/**
	 * Builds one of three CustomDialogs, keyed by id. An id that matches no case leaves dialog
	 * null, so nothing is shown.
	 */
	protected void showCustomDialog(int id, String... strData) {

        Dialog dialog=null;
        switch (id) {
        
        case DIALOG_TYPE_MSG:
            {
            	String msg = strData[0];
            	
            	CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
            	customBuilder.setMessage(msg)
				        .setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				            }
				        });
            	dialog = customBuilder.create();
            	break;
            }
        case DIALOG_TYPE_GPSMODIFY:
            {
            	String msg = strData[0];
            	
            	CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
            	customBuilder.setMessage(msg)
				        .setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				                // OK clears the chosen location: both coordinates return to 999.0,
				                // the icon is unselected and the name is emptied.
				                _tempLatitude = 999.0;
                                _tempLongitude = 999.0;
                                _tempLocName = "";
                                ImageView ib = (ImageView) findViewById(R.id.btnSetLocation);
                                ib.setSelected(false);
                                TextView etLocName = (TextView) findViewById(R.id.tvLocName);
                                etLocName.setText(_tempLocName);
				            }
				        })
				        .setNeutralButton(R.string.lb_common_modify, new DialogInterface.OnClickListener() {
        		            public void onClick(DialogInterface dialog, int which) {
        		                dialog.dismiss();
        		                // Modify reopens the map in modify mode, seeded with the current
        		                // coordinates. The result arrives in onActivityResult under
        		                // REQUEST_CODE_PICK_GPS.
        		                Intent it = new Intent(MoimScheduleViewActivity.this, SelectLocationMapActivity.class);
        		    			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		    			it.putExtra("_execMode", SelectLocationMapActivity.EXEC_LOCATION_MODIFY);
        		    			it.putExtra("latLng", new LatLng(_tempLatitude,_tempLongitude));
        		    			startActivityForResult(it,REQUEST_CODE_PICK_GPS);
        		            }
				        })
				        .setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				            }
				        });
            	dialog = customBuilder.create();
            	break;
            }
        case DIALOG_TYPE_SAVEDONE:
        {
        	String msg = strData[0];
        	
        	CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        	customBuilder.setMessage(msg)
			        .setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			                // Save-done returns the shown item to the caller in the result intent
			                // before closing.
			                Intent resultIt = new Intent();
							resultIt.putExtra("_moimScheduleItem", _moimScheduleItem);
							MoimScheduleViewActivity.this.setResult(RESULT_OK, resultIt);
			                MoimScheduleViewActivity.this.finish();
			            }
			        });
        	dialog = customBuilder.create();
        	break;
        }
            
        }
        if(dialog != null) {
        	dialog.show();
        }
    }
	
	/**
	 * Keeps the Y and N boxes mutually exclusive and sends one attendance request per user tap.
	 * The answer is "Y", "N", or "D" when both boxes end up unchecked.
	 */
	CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if ( buttonView.getId() == R.id.cbAttendY ) {
				CheckBox cbAttendN = (CheckBox) findViewById(R.id.cbAttendN);
				if (isChecked) {
					if ( cbAttendN.isChecked() ) {
						// Unchecking the other box with its listener detached keeps that change
						// from re-entering this listener. The single request below carries the
						// final answer.
						cbAttendN.setOnCheckedChangeListener(null);
						cbAttendN.setChecked(false);
						cbAttendN.setOnCheckedChangeListener(onCheckedChangeListener);
					}
					
					// The request sends the mode, moim GPK, msSeq, the day's attendDH and the
					// answer. Switching from N to Y clears N silently and sends only "Y".
					new DoMoimNetWorker(MoimScheduleViewActivity.this, MoimScheduleViewActivity.this, true)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_SCHEDULE_SET_ATTEND), 
							_moimInfo.getGPK(), 
							String.valueOf(_moimScheduleItem.getMsSeq()),
							String.valueOf(_msDayItem.getAttendDH()), "Y");
				} else {
					
					// Unchecking Y sends "D" only when N is also unchecked. So a user who had Y
					// and taps it off withdraws the answer.
					if ( !cbAttendN.isChecked() ) {
						new DoMoimNetWorker(MoimScheduleViewActivity.this, MoimScheduleViewActivity.this, true)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_SCHEDULE_SET_ATTEND), 
								_moimInfo.getGPK(), 
								String.valueOf(_moimScheduleItem.getMsSeq()),
								String.valueOf(_msDayItem.getAttendDH()), "D");
					}
					
				}
			} else if ( buttonView.getId() == R.id.cbAttendN ){
				CheckBox cbAttendY = (CheckBox) findViewById(R.id.cbAttendY);
				if (isChecked) {
					if ( cbAttendY.isChecked() ) {
						cbAttendY.setOnCheckedChangeListener(null);
						cbAttendY.setChecked(false);
						cbAttendY.setOnCheckedChangeListener(onCheckedChangeListener);
					}
					
					new DoMoimNetWorker(MoimScheduleViewActivity.this, MoimScheduleViewActivity.this, true)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_SCHEDULE_SET_ATTEND), 
							_moimInfo.getGPK(), 
							String.valueOf(_moimScheduleItem.getMsSeq()),
							String.valueOf(_msDayItem.getAttendDH()), "N");
				} else {
					
					// Same rule for N: clearing it sends "D" only when Y is not checked.
					if ( !cbAttendY.isChecked() ) {
						new DoMoimNetWorker(MoimScheduleViewActivity.this, MoimScheduleViewActivity.this, true)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_SCHEDULE_SET_ATTEND), 
								_moimInfo.getGPK(), 
								String.valueOf(_moimScheduleItem.getMsSeq()),
								String.valueOf(_msDayItem.getAttendDH()), "D");
					}
					
				}
			}
			
		}
	};

	/**
	 * Rebuilds _moimScheduleItem for the current day id from the local MoimScheduleDay row,
	 * left-joined to its MoimSchedule, with attendance counts computed in subqueries. Only the
	 * first row is used.
	 */
	private void reloadData() {
		
		MoimDBAdapter dbAdapter = MoimDBAdapter.getInstance(this);
		
	    StringBuilder sbQuery = new StringBuilder();
	    
		// Each count takes members with uopk above 0 and status 1, whose moim membership has
		// status 1 or 2 and who answered Y (cntAY) or N (cntAN) for this day. attendMy is the
		// current user's own answer.
		sbQuery.append("select MSD.").append("_id").append(" msdSeq ")
		.append(" ,MSD.").append("msSeq")
		.append(" ,MSD.").append("attendDh")
		.append(" ,MSD.").append("stTime")
		.append(" ,MSD.").append("endTime")
		
		.append(" , (SELECT count(m.").append("_id").append(") ")
		.append(" FROM ").append("Members").append(" m ")
		.append(", ").append("MoimMembers").append(" mm ")
		.append(", ").append("MoimScheduleAttend").append(" msa ")
		.append(" WHERE  mm.").append("moimID").append("=MSD.").append("moimID")
		.append(" AND m.").append("_id").append("=mm.").append("memberID")
		.append(" AND m.").append("uopk").append(">0 ")
		.append(" AND m.").append("status").append("=").append(1)
		.append(" AND mm.").append("status").append(" in (").append(1).append(",").append(2).append(") ")
		.append(" AND m.").append("uopk").append("=msa.").append("uopk")
		.append(" AND msa.").append("msSeq").append("=MSD.").append("msSeq")
		.append(" AND msa.").append("msdSeq").append("=MSD.").append("_id")
		.append(" AND msa.").append("attendYn").append("='Y') cntAY ")
		
		.append(" , (SELECT count(m.").append("_id").append(") ")
		.append(" FROM ").append("Members").append(" m ")
		.append(", ").append("MoimMembers").append(" mm ")
		.append(", ").append("MoimScheduleAttend").append(" msa ")
		.append(" WHERE  mm.").append("moimID").append("=MSD.").append("moimID")
		.append(" AND m.").append("_id").append("=mm.").append("memberID")
		.append(" AND m.").append("uopk").append(">0 ")
		.append(" AND m.").append("status").append("=").append(1)
		.append(" AND mm.").append("status").append(" in (").append(1).append(",").append(2).append(") ")
		.append(" AND m.").append("uopk").append("=msa.").append("uopk")
		.append(" AND msa.").append("msSeq").append("=MSD.").append("msSeq")
		.append(" AND msa.").append("msdSeq").append("=MSD.").append("_id")
		.append(" AND msa.").append("attendYn").append("='N') cntAN ")
		
		.append(" , MS.").append("ezCal").append(" ezcal ")
		.append(" , MS.").append("uopk").append(" ownerUopk ")
		
		.append(" , MS.").append("attendYn").append(" attendYn ")
		
		.append(" , (SELECT msa.").append("attendYn")
		.append(" ").append(" FROM ").append("MoimScheduleAttend").append(" msa ")
		.append(" WHERE  msa.").append("msSeq").append("=MSD.").append("msSeq")
		.append(" AND msa.").append("msdSeq").append("=MSD.").append("_id")
		.append(" AND msa.").append("uopk").append("=").append(NMConfiguration.getInstance(this).getUOPK())
		.append(" ) attendMy ")
		
		.append(" , MS.").append("isSecret")
		.append(" ")
		.append(" , MS.").append("encoded")
		.append(" ")
		.append(" , MS.").append("secretKeyVer")
		.append(" ")
		
		.append(" from ").append("MoimScheduleDay").append(" MSD ")
		.append(" left outer join ").append("MoimSchedule").append(" MS on MS.").append("msSeq")                     
		.append(" = MSD.").append("msSeq")
		.append(" where MSD.").append("_id").append(" = ? ");
	    
		// The day id is bound as the single ? argument. A null cursor or an empty result leaves
		// _moimScheduleItem unchanged.
		Cursor mDBCursor = dbAdapter.queryAnyTable(sbQuery.toString(), new String[]{String.valueOf(_msDayItem.get_id())} );
		if (mDBCursor != null && mDBCursor.getCount() > 0) {
			mDBCursor.moveToFirst();
			if (!mDBCursor.isAfterLast()) {
				
				// Column order follows the select list: 0 msdSeq, 1 msSeq, 2 attendDh, 3 stTime, 4
				// endTime, 5 cntAY, 6 cntAN, 7 ezcal, 8 ownerUopk, 9 attendYn, 10 attendMy, 11
				// isSecret, 12 encoded, 13 secretKeyVer.
				String attendMy = mDBCursor.getString(10);
				
				MoimScheduleItem moimScheduleItem = new MoimScheduleItem();
				
				MoimScheduleDayItem moimScheduleDayItem = new MoimScheduleDayItem();
				moimScheduleDayItem.set_id(mDBCursor.getLong(0));
				moimScheduleDayItem.setMsSeq(mDBCursor.getLong(1));
				moimScheduleDayItem.setAttendDH(mDBCursor.getInt(2));
				moimScheduleDayItem.setStTime(mDBCursor.getLong(3));
				moimScheduleDayItem.setEndTime(mDBCursor.getLong(4));
				// The user's own answer adds one to its count: with cntAY 3 and attendMy "Y", the
				// shown Y count is 4.
				moimScheduleDayItem.setCntAttendY(mDBCursor.getInt(5)+("Y".equals(attendMy)?1:0));
				moimScheduleDayItem.setCntAttendN(mDBCursor.getInt(6)+("N".equals(attendMy)?1:0));
				// Moim id and GPK come from _moimInfo, because the query does not return them.
				moimScheduleDayItem.setMoimId(_moimInfo.getId());
				moimScheduleDayItem.setGpk(_moimInfo.getGPKLong());
				// searchDay is not in the query, so it is carried over from the previous day item.
				moimScheduleDayItem.setSearchDay(_msDayItem.getSearchDay());
				
				moimScheduleItem.setStrCal(mDBCursor.getString(7));
				moimScheduleItem.setMsSeq(moimScheduleDayItem.getMsSeq());
				moimScheduleItem.setMoimId(_moimInfo.getId());
				moimScheduleItem.setGpk(_moimInfo.getGPKLong());
				moimScheduleItem.setOwnerUopk(mDBCursor.getInt(8));
				moimScheduleItem.setAttendYn(mDBCursor.getString(9));
				
				moimScheduleItem.setIsSecret(mDBCursor.getString(11));
				moimScheduleItem.setEncoded(mDBCursor.getInt(12));
				moimScheduleItem.setSecKeyVer(mDBCursor.getLong(13));
				
				// The new item holds just this one day item, which initUIData then picks up again
				// as _msDayItem.
				moimScheduleItem.addMoimScheduleDayItem(moimScheduleDayItem);
				
				_moimScheduleItem = moimScheduleItem;
				
				mDBCursor.moveToNext();
			}
		}
		
		// The cursor is closed whether or not a row was read.
		if ( mDBCursor != null ) mDBCursor.close();
	}
	
	/**
	 * Copies the schedule into the device calendar unless an instance with the same title and
	 * exact begin and end already exists there. The outcome is reported through AndroidTools
	 * dialogs.
	 */
	private void saveSchedule() {
		
		boolean bWRITE_CALENDAR = AppPermissionUtil.checkSelfPermission(MoimScheduleViewActivity.this, Manifest.permission.WRITE_CALENDAR);
		if(!bWRITE_CALENDAR) {
			// Without WRITE_CALENDAR, this only asks for the permission and saves nothing. The
			// user must tap save again after granting it.
			AppPermissionUtil.requestPermission(MoimScheduleViewActivity.this,null,new String[]{Manifest.permission.WRITE_CALENDAR}, 0);
		} else {
			
			// The instances/when URI takes the begin and end of the search window as two appended
			// ids.
			Uri.Builder builder = AndroidTools.getCalendarUri("/instances/when").buildUpon();
			
			Map<String, String> params = ProtocolTools.parseCalendar(_moimScheduleItem.getStrCal());
			
			String checkQry = "";
			
			String allDayFlag = params.get("J");
			// All-day items parse both S and E at GMT zero. Those same millisecond values bound
			// the window and must match the instance's begin and end exactly.
			if ( allDayFlag != null && allDayFlag.equals("1") ) {
				String startStr = params.get("S");
				Calendar tsGMTcal = DateTimeUtil.toCalendarGMTZero(startStr, "yyyyMMddHHmmss");
				long temp = tsGMTcal.getTimeInMillis();
				
				String endStr = params.get("E");
				Calendar teGMTcal = DateTimeUtil.toCalendarGMTZero(endStr, "yyyyMMddHHmmss");
				long temp2 = teGMTcal.getTimeInMillis();
				
				ContentUris.appendId(builder, temp);
				ContentUris.appendId(builder, temp2);
				
				checkQry=" and begin="+temp+" and end="+temp2;
			} else {
				
				// For timed items each bound is appended and filtered only when its key is
				// present.
				String startStr = params.get("S");
				if ( startStr != null ) {
					long temp = DateTimeUtil.toCalendarGMTZero(startStr, "yyyyMMddHHmmss").getTimeInMillis();
					checkQry=" and begin="+temp;
					ContentUris.appendId(builder, temp);
				}
				
				String endStr = params.get("E");
				if ( endStr != null ) {
					long temp = DateTimeUtil.toCalendarGMTZero(endStr, "yyyyMMddHHmmss").getTimeInMillis();
					checkQry+=" and end="+temp;
					ContentUris.appendId(builder, temp);
				}
			}
			
			String title = params.get("T");
			
			ContentResolver cr = this.getContentResolver();
			// The selection is title=? plus the exact begin/end clauses. String.valueOf turns a
			// missing title into the text "null".
			Cursor instanceCursor = cr.query(builder.build(),
				        new String[] {
				        	CalendarContract.Instances._ID,
				        	CalendarContract.Instances.TITLE
				        	  }, "title=?"+checkQry, new String[] { String.valueOf(title) }, "begin ASC");
			
			// 기달력에 같은 이름 이 있는지 조회 
			if ( instanceCursor.getCount() > 0 ) {
				instanceCursor.close();
				// 동일한 schedule이 존재함, 저장불가
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_schedule_save_fail_exist));
			} else {
				instanceCursor.close();
				// addCalendar receives the raw calendar string. A negative return is reported as a
				// failed save, and any other value as success.
				if ( AndroidTools.addCalendar(this, _moimScheduleItem.getStrCal(),-1) < 0 ) {
					AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_schedule_save_fail));
				} else {
					AndroidTools.showCustomDialog(this, 9004, getString(R.string.msg_schedule_save_ok));
				}
			}
		}
		
	}

	
}

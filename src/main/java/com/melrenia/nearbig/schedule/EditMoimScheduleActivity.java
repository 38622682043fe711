/*
 * Runs the screen where a user creates a new group schedule entry or edits an existing one, then
 * sends it to the server. initUIData fills the form, either from the item passed in the launching
 * Intent or with default times. Each date, time, repeat, alarm and location field keeps its
 * machine value in view tags, while its visible text is only for display. The pickers in onClick
 * rewrite these tags and keep start before end, and the done button reads every tag back into a
 * "KEY:value;" string. DoMoimNetWorker then runs the add or modify request, and updateUI closes
 * the screen when the server reports success.
 */
package com.melrenia.nearbig.schedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.calendar.WheelDayPickerDialog;
import com.melrenia.nearbig.calendar.WheelTimePickerDialog;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleDayItem;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.pim.EventRecurrence;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.CalendarUtil;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.SunLunarConverter;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Tag conventions shared by every method: date fields keep the solar yyyyMMdd in NearBig_TagKey0
 * and "1"/"0" for lunar display in NearBig_TagKey1. Time fields keep HHmm in NearBig_TagKey0.
 * tvRepeatRule keeps the rule text without UNTIL, and tvRepeatStop keeps the stop date plus an
 * "UNTIL=..." clause. tvLocName keeps "lat,lng", and tvAlramSet keeps an alarm code such as "h1".
 */
public class EditMoimScheduleActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener{	

	public static final int WIFITAG_ICON_CNT = 23;	
	private final int REQUEST_CODE_PICK_IMAGE			=1;
	private final int REQUEST_CODE_PICK_GPS				=2;
	private final int REQUEST_CODE_PICK_ICON			=3;
	private final int DIALOG_TYPE_MSG					=1;
	private final int DIALOG_TYPE_GPSMODIFY				=2;
	private final int DIALOG_TYPE_SAVEDONE				=6;	
	public final int MAX_ATTACHIMAGES					=9;
	/**
	 * Edit modes read from the "_edit_type" extra: ALL rewrites the item as a whole, while AFTER
	 * may split a repeating series at the edited occurrence when saving.
	 */
	public static final int MS_EDIT_TYPE_ALL			=0;
	public static final int MS_EDIT_TYPE_AFTER			=1;
	
	private ImageView btnImage=null;	
	private LinearLayout _llAttachesImageLL=null;
	/**
	 * 999 marks "no location"; onActivityResult accepts a coordinate pair only when both absolute
	 * values are at most 200, so the default never passes as a real position.
	 */
	private double _tempLatitude=999,_tempLongitude=999;
	private String _tempLocName="";
		
	/**
	 * Null when creating a new schedule; its presence chooses the edit branches in initUIData and
	 * in the save path.
	 */
	private MoimScheduleItem _moimScheduleItem;
	private MoimInfo _moimInfo;
	private boolean _isShowShare=false;
	private int _edit_type=MS_EDIT_TYPE_ALL;
	/**
	 * Series start parsed from the stored "S" parameter in milliseconds; in an AFTER split it
	 * becomes the start time sent for the old, shortened series.
	 */
	private long _preStartTime=0;
	
	/**
	 * Window setup order matters: the orientation, the theme and
	 * requestWindowFeature(FEATURE_CUSTOM_TITLE) are applied before setContentView, because
	 * Android rejects window features requested after content is set, and setFeatureInt can only
	 * install the custom title layout afterwards.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Screen mode 1 forces portrait, 2 forces landscape, and any other value follows the
		// sensor.
		NMConfiguration conf=NMConfiguration.getInstance(this);
		if (conf.getScreenMode()==1){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}				
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);			
		setContentView(R.layout.setting_moimschedule);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
				
		// Intent extras: "_moimScheduleItem" is absent for a new schedule, and "_selectDate"
		// (yyyyMMdd) only seeds the date of a new one.
		_execMode = getIntent().getIntExtra("_execMode",0);		
		_isShowShare=getIntent().getBooleanExtra("_isShowShare", false);
		_moimScheduleItem=getIntent().getParcelableExtra("_moimScheduleItem");
		_moimInfo=getIntent().getParcelableExtra("_moimInfo");
		String _selectDate = getIntent().getStringExtra("_selectDate");
		_edit_type=getIntent().getIntExtra("_edit_type",MS_EDIT_TYPE_ALL);		
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The left title button closes the screen without setting a result, discarding any edits.
		Button btn = (Button)findViewById(R.id.ctbar_btnleft);
		btn.setText(R.string.lb_common_schedule);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The right title button is the done button; its click reaches the ctbar_btnright branch
		// of onClick, which builds and sends the request.
		final Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_common_done);		
		btnRight.setOnClickListener(this);
		
		EditText etTitle = (EditText)findViewById(R.id.etTitle);
		EditText etMemo = (EditText)findViewById(R.id.etMemo);
		
		EditText tvLocName = (EditText)findViewById(R.id.tvLocName);
		ImageView btnSetLocation = (ImageView)findViewById(R.id.btnSetLocation);
		
		EditText tvStDate = (EditText)findViewById(R.id.tvStDate);
		EditText tvStTime = (EditText)findViewById(R.id.tvStTime);
		EditText tvEndDate = (EditText)findViewById(R.id.tvEndDate);
		EditText tvEndTime = (EditText)findViewById(R.id.tvEndTime);
		CheckBox cbAllDay = (CheckBox)findViewById(R.id.cbAllDay);
		EditText tvRepeatRule = (EditText)findViewById(R.id.tvRepeatRule);
		TableRow trRepeatStop = (TableRow)findViewById(R.id.trRepeatStop);
		EditText tvRepeatStop = (EditText)findViewById(R.id.tvRepeatStop);
		EditText tvAlramSet = (EditText)findViewById(R.id.tvAlramSet);
		CheckBox cbAttend = (CheckBox)findViewById(R.id.cbAttend);
		
		btnSetLocation.setOnClickListener(this);		
		tvStDate.setOnClickListener(this);
		tvStTime.setOnClickListener(this);
		tvEndDate.setOnClickListener(this);
		tvEndTime.setOnClickListener(this);
		
		// All-day only hides the two time fields; their HHmm tags are kept, so unchecking restores
		// the earlier times, and the save path ignores them while the box is checked.
		cbAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
				if (isChecked)  {
					findViewById(R.id.tvStTime).setVisibility(View.GONE);
					findViewById(R.id.tvEndTime).setVisibility(View.GONE);
				} else {
					findViewById(R.id.tvStTime).setVisibility(View.VISIBLE);
					findViewById(R.id.tvEndTime).setVisibility(View.VISIBLE);
				}
			}
		});
		tvRepeatRule.setOnClickListener(this);
		tvRepeatStop.setOnClickListener(this);
		tvAlramSet.setOnClickListener(this);
		cbAttend.setOnClickListener(this);
		
		// initUIData must run before any picker opens, because the click handlers read date and
		// time tags that only it sets first.
		initUIData(_selectDate);
		
	}
	
	/**
	 * Fills every form field and its tags; the defaults set first stay in place for any parameter
	 * the stored calendar string lacks, such as a missing repeat rule or alarm.
	 */
	private void initUIData(String selectDate) {
		EditText etTitle = (EditText)findViewById(R.id.etTitle);
		EditText etMemo = (EditText)findViewById(R.id.etMemo);
		
		EditText tvLocName = (EditText)findViewById(R.id.tvLocName);
		ImageView btnSetLocation = (ImageView)findViewById(R.id.btnSetLocation);
		
		EditText tvStDate = (EditText)findViewById(R.id.tvStDate);
		EditText tvStTime = (EditText)findViewById(R.id.tvStTime);
		EditText tvEndDate = (EditText)findViewById(R.id.tvEndDate);
		EditText tvEndTime = (EditText)findViewById(R.id.tvEndTime);
		CheckBox cbAllDay = (CheckBox)findViewById(R.id.cbAllDay);
		EditText tvRepeatRule = (EditText)findViewById(R.id.tvRepeatRule);
		TableRow trRepeatStopLine = (TableRow)findViewById(R.id.trRepeatStopLine);
		TableRow trRepeatStop = (TableRow)findViewById(R.id.trRepeatStop);
		EditText tvRepeatStop = (EditText)findViewById(R.id.tvRepeatStop);
		EditText tvAlramSet = (EditText)findViewById(R.id.tvAlramSet);
		CheckBox cbAttend = (CheckBox)findViewById(R.id.cbAttend);
		// Repeat-stop rows start hidden and become visible only when a repeat rule is present.
		trRepeatStopLine.setVisibility(View.GONE);
		trRepeatStop.setVisibility(View.GONE);
		tvRepeatRule.setText(R.string.lb_vcard_repeat_none);	
		tvRepeatStop.setText("Infinite");	
		tvRepeatStop.setTag(R.id.NearBig_TagKey0,null);
		
		tvAlramSet.setText(R.string.lb_vcard_alrim_none);	
		
		if (_moimScheduleItem!=null){
			// Display times come from the first day item (seconds since the epoch, multiplied by
			// 1000 below), so editing one occurrence shows that occurrence's times, not the series
			// start.
			MoimScheduleDayItem msDayItem=_moimScheduleItem.getMoimScheduleDayItemList()[0];
			
			// parseCalendar splits the stored calendar string into its single-letter or short keys
			// (T, L, LP, M, IL, J, S, E, R, I) that the save path writes back.
			Map<String, String> params = ProtocolTools.parseCalendar(_moimScheduleItem.getStrCal());
			String tempStr = params.get("T");// T : 제목
			if (tempStr!=null)
				etTitle.setText(tempStr);
			
			tempStr = params.get("L");// 파라미터 L : 위치명칭
			if (tempStr!=null) {
				tvLocName.setText(tempStr);
				_tempLocName = tempStr;
			}
			
			// LP is "lat,lng"; the raw string is kept as the location tag so saving can write it
			// back unchanged. A parse failure resets both coordinates to the 999 sentinel and
			// leaves the tag unset.
			tempStr = params.get("LP");// LP : 위치좌표
			if (tempStr!=null){
				String[] tempGps = tempStr.split(",");
				try{
					_tempLatitude = Double.parseDouble(tempGps[0]);
					_tempLongitude = Double.parseDouble(tempGps[1]);
					tvLocName.setTag(R.id.NearBig_TagKey0, tempStr);
				}catch(Exception e){
					_tempLatitude=999.0;_tempLongitude=999.0;
				}
			}			
		
			tempStr = params.get("M");// M : 메모
			if (tempStr!=null){
				etMemo.setText(tempStr);
			}
			
			// lstart keeps the displayed start in milliseconds; the repeat-rule description below
			// is phrased relative to it.
			long lstart=0;
			boolean isLunar=false;
			tempStr = params.get("IL");// IL  : 음력표시 ( 0 : 양력, 1 : 음력 )
			if ( "1".equals(tempStr)){
				isLunar = true;
			}
			tempStr = params.get("J");// J :하루종일표시 ( 0 : 미선택, 1 : 선택 )
			
			long tmpLTime = System.currentTimeMillis();			
			// All-day entries store S in local time and timed entries store it in GMT-zero (see
			// the save path), so each branch parses S with the matching method to keep
			// _preStartTime consistent.
			if (tempStr !=null && tempStr.equals("1")){
				cbAllDay.setChecked(true);			
				tempStr = params.get("S");
					Calendar calendarSt = DateTimeUtil.toCalendar(tempStr,  "yyyyMMddHHmmss");					
					_preStartTime = calendarSt.getTimeInMillis();
				
				// Day item times are in seconds; multiplying by 1000L in long avoids int overflow.
				long temp = msDayItem.getStTime()*1000L;
				lstart=temp;
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(temp));
				// In lunar mode sol2lun returns a yyyyMMdd lunar date that is shown as
				// "yyyy.MM.dd(label)", with the leap label when the converter that just ran
				// sol2lun reports a leap month. The tag below still keeps the solar date.
				if (isLunar==true){
					SunLunarConverter sunLunarConverter = new SunLunarConverter();
					String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendar.getTime(), "yyyyMMdd"));
					boolean isLeap = sunLunarConverter.isLeap();					
					tvStDate.setText(String.format("%04d.%02d.%02d(%s)", Integer.parseInt(lunDate.substring(0, 4)),Integer.parseInt(lunDate.substring(4, 6)),Integer.parseInt(lunDate.substring(6, 8)), ((isLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
				} else {
					tvStDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", calendar.getTime()));	
				}
				tvStDate.setTag(R.id.NearBig_TagKey0,DateTimeUtil.getFormatString("yyyyMMdd", calendar.getTime()));
				tvStDate.setTag(R.id.NearBig_TagKey1,(isLunar?"1":"0"));				
				tvStTime.setText(DateTimeUtil.getFormatString("a h:mm", calendar.getTime()));
				tvStTime.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatString("HHmm", calendar.getTime()));
				// The time text and tag are filled even though the field is hidden, so unchecking
				// all-day later shows real times.
				tvStTime.setVisibility(View.GONE);
				
				tempStr = params.get("E");
				long temp2 = msDayItem.getEndTime()*1000L;
				calendar.setTime(new Date(temp2));

				if (isLunar==true){
					SunLunarConverter sunLunarConverter = new SunLunarConverter();
					String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendar.getTime(), "yyyyMMdd"));
					boolean isLeap = sunLunarConverter.isLeap();					
					tvEndDate.setText(String.format("%04d.%02d.%02d(%s)", Integer.parseInt(lunDate.substring(0, 4)),Integer.parseInt(lunDate.substring(4, 6)),Integer.parseInt(lunDate.substring(6, 8)), ((isLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
				} else {
					tvEndDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", calendar.getTime()));	
				}
				tvEndDate.setTag(R.id.NearBig_TagKey0,DateTimeUtil.getFormatString("yyyyMMdd", calendar.getTime()));
				tvEndDate.setTag(R.id.NearBig_TagKey1,(isLunar?"1":"0"));
				tvEndTime.setText(DateTimeUtil.getFormatString("a h:mm", calendar.getTime()));
				tvEndTime.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatString("HHmm", calendar.getTime()));
				tvEndTime.setVisibility(View.GONE);
			} else {
				tempStr = params.get("S");
				// Timed entries: S is read as GMT-zero only to get _preStartTime, then the same
				// Calendar is reset to the occurrence start from the day item for display.
				Calendar calendarSt = DateTimeUtil.toCalendarGMTZero(tempStr,  "yyyyMMddHHmmss");				
				_preStartTime = calendarSt.getTimeInMillis();
					
				calendarSt.setTimeInMillis(msDayItem.getStTime()*1000L);
				lstart=calendarSt.getTimeInMillis();
				if (isLunar){
					SunLunarConverter sunLunarConverter = new SunLunarConverter();
					String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendarSt.getTime(), "yyyyMMdd"));
					boolean isLeap = sunLunarConverter.isLeap();					
					tvStDate.setText(String.format("%04d.%02d.%02d(%s)", Integer.parseInt(lunDate.substring(0, 4)),Integer.parseInt(lunDate.substring(4, 6)),Integer.parseInt(lunDate.substring(6, 8)), ((isLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
				} else {					
					tvStDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", calendarSt.getTime()));
				}
				tvStDate.setTag(R.id.NearBig_TagKey0,DateTimeUtil.getFormatString("yyyyMMdd", calendarSt.getTime()));
				tvStDate.setTag(R.id.NearBig_TagKey1,(isLunar?"1":"0"));
				tvStTime.setText(DateTimeUtil.getFormatString("a h:mm", calendarSt.getTime()));
				tvStTime.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatString("HHmm", calendarSt.getTime()));				
				
				tempStr = params.get("E");
				// The parsed E value is replaced at once by the day item's end time; only the
				// Calendar instance is reused.
				Calendar calendarEnd = DateTimeUtil.toCalendarGMTZero(tempStr,  "yyyyMMddHHmmss");
				calendarEnd.setTimeInMillis(msDayItem.getEndTime()*1000L );
                                         
				if (isLunar){
					SunLunarConverter sunLunarConverter = new SunLunarConverter();
					String lunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(calendarEnd.getTime(), "yyyyMMdd"));
					boolean isLeap = sunLunarConverter.isLeap();					
					tvEndDate.setText(String.format("%04d.%02d.%02d(%s)", Integer.parseInt(lunDate.substring(0, 4)),Integer.parseInt(lunDate.substring(4, 6)),Integer.parseInt(lunDate.substring(6, 8)), ((isLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
				} else {
					tvEndDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", calendarEnd.getTime()));	
				}				
				tvEndDate.setTag(R.id.NearBig_TagKey0,DateTimeUtil.getFormatString("yyyyMMdd", calendarEnd.getTime()));
				tvEndDate.setTag(R.id.NearBig_TagKey1,(isLunar?"1":"0"));
				tvEndTime.setText(DateTimeUtil.getFormatString("a h:mm", calendarEnd.getTime()));
				tvEndTime.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatString("HHmm", calendarEnd.getTime()));
			}
				
			tempStr = params.get("R");// R : 반복 
			if (tempStr!=null){
				// The rule is parsed so its UNTIL part can be split off: the rule tag stores the
				// rule without UNTIL, and tvRepeatStop keeps the stop clause separately, which
				// lets the save path rebuild "rule;UNTIL=...;".
				EventRecurrence evRecur = new EventRecurrence();
					evRecur.parse(tempStr);	
				String tepmRepeatStopTime=evRecur.until;
					evRecur.until=null;
				// The description is built from the raw rule text including UNTIL, relative to the
				// displayed start date.
				tvRepeatRule.setText(ProtocolTools.getRRule2Kor(tempStr,new Date(lstart)));
				tvRepeatRule.setTag(R.id.NearBig_TagKey0,evRecur.toString()); 
				
				trRepeatStopLine.setVisibility(View.VISIBLE);
				trRepeatStop.setVisibility(View.VISIBLE);
				// Only an UNTIL in the form yyyyMMdd'T'HHmmss'Z' is shown as a stop date; anything
				// else displays as infinite with no stop-date tag.
				if (tepmRepeatStopTime !=null && DateTimeUtil.isValid(tepmRepeatStopTime,"yyyyMMdd'T'HHmmss'Z'")){
					Calendar untilCal=DateTimeUtil.toCalendarGMTZero(tepmRepeatStopTime,"yyyyMMdd'T'HHmmss'Z'");
					if (isLunar){
						SunLunarConverter sunLunarConverter = new SunLunarConverter();
						String solDate =DateTimeUtil.getFormatedDate(untilCal.getTime(), "yyyyMMdd"); 
						String lunDate = sunLunarConverter.sol2lun(solDate);
						boolean isLeap = sunLunarConverter.isLeap();					
						tvRepeatStop.setText(String.format("%04d.%02d.%02d(%s)", Integer.parseInt(lunDate.substring(0, 4)),Integer.parseInt(lunDate.substring(4, 6)),Integer.parseInt(lunDate.substring(6, 8)), ((isLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
						tvRepeatStop.setTag(R.id.NearBig_TagKey0, solDate);
						// NearBig_TagKey1 keeps the original UNTIL clause exactly, so an unchanged
						// stop date is saved with the same value.
						tvRepeatStop.setTag(R.id.NearBig_TagKey1, "UNTIL="+tepmRepeatStopTime);
					} else {
						String ymd=DateTimeUtil.getFormatedDate(untilCal.getTime(), "yyyyMMdd");
						tvRepeatStop.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", untilCal.getTime()));	
						tvRepeatStop.setTag(R.id.NearBig_TagKey0, ymd);
						tvRepeatStop.setTag(R.id.NearBig_TagKey1, "UNTIL="+tepmRepeatStopTime);
					}
				} else {
					tvRepeatStop.setText("Infinite");	
					tvRepeatStop.setTag(R.id.NearBig_TagKey0,null);
				}				
			}
			
			// Only the first entry of a comma-separated alarm list is shown and kept; the tag
			// stores the raw code, so saving writes just that one alarm.
			tempStr = params.get("I");// I : 알람표시 
			tvAlramSet.setText(R.string.lb_vcard_alrim_none);	
			if (tempStr!=null){
				String[] alrimStr=tempStr.split(",");				
				if (alrimStr!=null && alrimStr.length>0){
					int alrimTime=CalendarUtil.parseAlrimMinutesFromAlrimStr(alrimStr[0].trim());
					// Negative minutes mean the code did not parse and the "none" text stays.
					// Otherwise 0 shows on-time; 2880 is a whole number of days and shows 2 days;
					// 120 is not a day multiple but is an hour multiple and shows 2 hours; 45
					// shows 45 minutes.
					if (alrimTime>-1) {
						String alrimViewStr="";
						if (alrimTime==0)
							alrimViewStr =getResources().getString(R.string.lb_vcard_alrim_ontime);
						else if (alrimTime%1440==0) //// 하루 
							alrimViewStr = String.format( getResources().getString(R.string.lb_vcard_alrim_day), (alrimTime/1440));
						else if (alrimTime%60==0)
							alrimViewStr = String.format( getResources().getString(R.string.lb_vcard_alrim_hour), (alrimTime/60));
						else
							alrimViewStr = String.format( getResources().getString(R.string.lb_vcard_alrim_min), (alrimTime));
					
						tvAlramSet.setText(alrimViewStr);	
						tvAlramSet.setTag(R.id.NearBig_TagKey0,alrimStr[0].trim()); 
					}
				}
			}
			
			cbAttend.setChecked("Y".equals(_moimScheduleItem.getAttendYn()));
			
			
		} else {
			// New schedule: the date comes from selectDate when it is a valid yyyyMMdd, and the
			// current time of day is kept.
			Calendar  calendar = Calendar.getInstance();
			if (selectDate!=null && DateTimeUtil.isValid(selectDate,"yyyyMMdd")){
				calendar.set(Calendar.YEAR, Integer.parseInt(selectDate.substring(0,4)) );
				calendar.set(Calendar.MONTH, Integer.parseInt(selectDate.substring(4,6)) -1 );
				calendar.set(Calendar.DAY_OF_MONTH , Integer.parseInt(selectDate.substring(6,8)) );
			}
			
			// Start is rounded to a whole hour: before 23:00 it moves to the next full hour (14:37
			// gives 15:00), at 23:xx it drops back to 23:00 so the start stays on the chosen day.
			if (calendar.get(Calendar.HOUR_OF_DAY) < 23) {
				calendar.set(Calendar.MINUTE, 0);
				calendar.add(Calendar.HOUR_OF_DAY , 1);
			} else {
				calendar.set(Calendar.MINUTE, 0);
			}
			tvStDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", calendar.getTime()));
			tvStDate.setTag(R.id.NearBig_TagKey0,DateTimeUtil.getFormatString("yyyyMMdd", calendar.getTime()));
			tvStDate.setTag(R.id.NearBig_TagKey1,"0");
			tvStTime.setText(DateTimeUtil.getFormatString("a h:mm", calendar.getTime()));
			tvStTime.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatString("HHmm", calendar.getTime()));
			// End is one hour after start; Calendar.add rolls the date, so a 23:00 start ends at
			// 00:00 on the following day.
			calendar.add(Calendar.HOUR_OF_DAY , 1); //1시간 뒤
			tvEndDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", calendar.getTime()));
			tvEndDate.setTag(R.id.NearBig_TagKey0,DateTimeUtil.getFormatString("yyyyMMdd", calendar.getTime()));
			tvEndDate.setTag(R.id.NearBig_TagKey1,"0");
			tvEndTime.setText(DateTimeUtil.getFormatString("a h:mm", calendar.getTime()));
			tvEndTime.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatString("HHmm", calendar.getTime()));
		}	

	}
	
	/**
	 * Dispatches clicks from every field and from the done button. Picker callbacks only rewrite
	 * text and tags; all checks that must hold before saving are repeated in the ctbar_btnright
	 * branch.
	 */
	public void onClick(final View v) {
		// Start date picker. The picked date may be lunar, in which case lun2sol turns it into the
		// solar yyyyMMdd kept in the tag.
		if(v.getId() == R.id.tvStDate) {
			WheelDayPickerDialog wdpDialog = new WheelDayPickerDialog();
			wdpDialog.setContext(this);
			wdpDialog.setOnSelectedDayListener(new WheelDayPickerDialog.OnSelectedDayListener()
			{
				public void onSelectedDay(String ymd, int year, int month, int day, boolean isLunar, boolean isLeap) {					
					TextView tvStDate = (TextView)findViewById(R.id.tvStDate);
					// The lunar flag before this pick, compared below to decide whether the end
					// date must switch calendars as well.
					boolean preIsLunar = "1".equals(tvStDate.getTag(R.id.NearBig_TagKey1));	
					if (isLunar){
						SunLunarConverter sunLunarConverter = new SunLunarConverter();
						String solDate = sunLunarConverter.lun2sol(year, month, day, isLeap);
						tvStDate.setText(String.format("%04d.%02d.%02d(%s)", year,month,day, ((isLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
						tvStDate.setTag(R.id.NearBig_TagKey0, solDate);
						tvStDate.setTag(R.id.NearBig_TagKey1, "1");		
					} else {
						Calendar calNow = DateTimeUtil.getNow(String.valueOf(year),String.valueOf(month),String.valueOf(day));
						tvStDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", calNow.getTime()));							
						tvStDate.setTag(R.id.NearBig_TagKey0, ymd);
						tvStDate.setTag(R.id.NearBig_TagKey1, "0");	
					}
					
					CheckBox cbAllDay = (CheckBox)findViewById(R.id.cbAllDay);
					TextView tvStTime = (TextView)findViewById(R.id.tvStTime);
					TextView tvEndDate = (TextView)findViewById(R.id.tvEndDate);
					TextView tvEndTime = (TextView)findViewById(R.id.tvEndTime);					
					
					// Start and end are rebuilt from the date and HHmm tags plus "00" seconds;
					// these tags must be non-null, which initUIData ensures.
					Calendar stCal=DateTimeUtil.toCalendar( (String)tvStDate.getTag(R.id.NearBig_TagKey0)+(String)tvStTime.getTag(R.id.NearBig_TagKey0)+"00" ,"yyyyMMddHHmmss");					
					Calendar endCal=DateTimeUtil.toCalendar( (String)tvEndDate.getTag(R.id.NearBig_TagKey0)+(String)tvEndTime.getTag(R.id.NearBig_TagKey0)+"00" ,"yyyyMMddHHmmss");					
					// All-day compares only the yyyyMMdd strings, while a timed entry compares
					// full instants. For example, a start of 15:00 against an end of 14:00 on the
					// same day is invalid.
					if ((cbAllDay.isChecked()==true && 
							(DateTimeUtil.getFormatString("yyyyMMdd",stCal.getTime()).compareTo(DateTimeUtil.getFormatString("yyyyMMdd",endCal.getTime()))>0) )
						|| (cbAllDay.isChecked()==false && stCal.getTimeInMillis()>endCal.getTimeInMillis()) 
						) {
						// When start passes end, the end is moved to start plus one hour (start
						// 15:00 gives end 16:00, possibly on the next day) and shown in the
						// calendar type just picked.
						stCal.add(Calendar.HOUR_OF_DAY , 1); //1시간 뒤
						if (isLunar){		
							SunLunarConverter sunLunarConverter = new SunLunarConverter();
							String tempLunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMdd"));
							boolean tempIsLeap =sunLunarConverter.isLeap();	
							tvEndDate.setText(String.format("%04d.%02d.%02d(%s)", Integer.parseInt(tempLunDate.substring(0, 4)),Integer.parseInt(tempLunDate.substring(4, 6)),Integer.parseInt(tempLunDate.substring(6, 8)), ((tempIsLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
							tvEndDate.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMdd"));
							tvEndDate.setTag(R.id.NearBig_TagKey1, "1");		
						} else {							
							tvEndDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", stCal.getTime()));	
							tvEndDate.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMdd"));
							tvEndDate.setTag(R.id.NearBig_TagKey1, "0");
						}
						tvEndTime.setText(DateTimeUtil.getFormatString("a h:mm", stCal.getTime()));
						tvEndTime.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(stCal.getTime(), "HHmm"));						
					} else {						
						// When the order is fine but the calendar type changed, the end date keeps
						// its solar value and is only re-rendered, so both dates show in the same
						// calendar.
						if (preIsLunar != isLunar){							
							if (isLunar){		
								SunLunarConverter sunLunarConverter = new SunLunarConverter();
								String tempLunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(endCal.getTime(), "yyyyMMdd"));
								boolean tempIsLeap =sunLunarConverter.isLeap();	
								tvEndDate.setText(String.format("%04d.%02d.%02d(%s)", Integer.parseInt(tempLunDate.substring(0, 4)),Integer.parseInt(tempLunDate.substring(4, 6)),Integer.parseInt(tempLunDate.substring(6, 8)), ((tempIsLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
								tvEndDate.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(endCal.getTime(), "yyyyMMdd"));
								tvEndDate.setTag(R.id.NearBig_TagKey1, "1");		
							} else {							
								tvEndDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", endCal.getTime()));	
								tvEndDate.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(endCal.getTime(), "yyyyMMdd"));
								tvEndDate.setTag(R.id.NearBig_TagKey1, "0");
							}
						}
					}		
					
					//반복 초기화
					TextView tvRepeatRule = (TextView)findViewById(R.id.tvRepeatRule);
					// The repeat rule and stop date are cleared after any start-date change,
					// because the offered rules are derived from the start date's weekday, month
					// day and week of month.
					tvRepeatRule.setText(R.string.lb_vcard_repeat_none);	
					tvRepeatRule.setTag(R.id.NearBig_TagKey0,null);
					
					TextView tvRepeatStop = (TextView)findViewById(R.id.tvRepeatStop);
					tvRepeatStop.setText(R.string.lb_schedule_repeat_until_infinite);	
					tvRepeatStop.setTag(R.id.NearBig_TagKey0, null);					
					findViewById(R.id.trRepeatStopLine).setVisibility(View.GONE);
					findViewById(R.id.trRepeatStop).setVisibility(View.GONE);
				}
			});	
			
			// The picker is seeded from this field's tags; NearBig_TagKey1 must be "0" or "1", or
			// the equals call fails.
			String solYmd = (String)v.getTag(R.id.NearBig_TagKey0);
			boolean isLundar = (((String)v.getTag(R.id.NearBig_TagKey1)).equals("1") );
			wdpDialog.setDate(solYmd, isLundar); 
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			wdpDialog.show(transaction, "DayPickerDialog");	
		} else if(v.getId() == R.id.tvStTime) {
			WheelTimePickerDialog wtpDialog = new WheelTimePickerDialog();
			wtpDialog.setContext(this);
			wtpDialog.setOnSelectedTimeListener(new WheelTimePickerDialog.OnSelectedTimeListener()
			{
				public void onSelectedTime(String hm,int hour,int min) {										
					// calNow is only used to format the picked hour and minute for display; the
					// tag keeps the picker's HHmm string.
					Calendar calNow = DateTimeUtil.getNow();
					calNow.set(Calendar.HOUR_OF_DAY, hour);
					calNow.set(Calendar.MINUTE, min);
					
					TextView tvStTime = (TextView)findViewById(R.id.tvStTime);						
					tvStTime.setText(DateTimeUtil.getFormatString("a h:mm", calNow.getTime()));
					tvStTime.setTag(R.id.NearBig_TagKey0, hm);
					
					TextView tvStDate = (TextView)findViewById(R.id.tvStDate);	
					TextView tvEndDate = (TextView)findViewById(R.id.tvEndDate);
					TextView tvEndTime = (TextView)findViewById(R.id.tvEndTime);					
					
					Calendar stCal=DateTimeUtil.toCalendar( (String)tvStDate.getTag(R.id.NearBig_TagKey0)+(String)tvStTime.getTag(R.id.NearBig_TagKey0)+"00" ,"yyyyMMddHHmmss");					
					Calendar endCal=DateTimeUtil.toCalendar( (String)tvEndDate.getTag(R.id.NearBig_TagKey0)+(String)tvEndTime.getTag(R.id.NearBig_TagKey0)+"00" ,"yyyyMMddHHmmss");					
					//시작일이 종료일 보다 이후인 경우.
					if (stCal.getTimeInMillis()>endCal.getTimeInMillis()){						
						//시작이 이후면 무조건 자동으로 1시간 추가해서 Endtime을 변경한다.
						boolean isLunar="1".equals((String)tvStDate.getTag(R.id.NearBig_TagKey1)) ;
						// A start time later than the end pushes the end to start plus one hour,
						// in the start date's calendar type. There is no all-day check here,
						// because the time fields are hidden while all-day is on.
						stCal.add(Calendar.HOUR_OF_DAY , 1); //1시간 뒤
						if (isLunar){		
							SunLunarConverter sunLunarConverter = new SunLunarConverter();
							String tempLunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMdd"));
							boolean tempIsLeap =sunLunarConverter.isLeap();	
							tvEndDate.setText(String.format("%04d.%02d.%02d(%s)", Integer.parseInt(tempLunDate.substring(0, 4)),Integer.parseInt(tempLunDate.substring(4, 6)),Integer.parseInt(tempLunDate.substring(6, 8)), ((tempIsLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
							tvEndDate.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMdd"));
							tvEndDate.setTag(R.id.NearBig_TagKey1, "1");		
						} else {							
							tvEndDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", stCal.getTime()));	
							tvEndDate.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMdd"));
							tvEndDate.setTag(R.id.NearBig_TagKey1, "0");
						}
						tvEndTime.setText(DateTimeUtil.getFormatString("a h:mm", stCal.getTime()));
						tvEndTime.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(stCal.getTime(), "HHmm"));
					}					
				}
			});	
			
			String hm = (String)v.getTag(R.id.NearBig_TagKey0);
			// The HHmm tag is split into hour (first two digits) and minute (last two) to seed the
			// picker.
			wtpDialog.setTime(Integer.parseInt(hm.substring(0, 2)), Integer.parseInt(hm.substring(2, 4)));
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			wtpDialog.show(transaction, "TimePickerDialog");	
		} else if(v.getId() == R.id.tvEndDate) {
			WheelDayPickerDialog wdpDialog = new WheelDayPickerDialog();
			wdpDialog.setContext(this);
			wdpDialog.setOnSelectedDayListener(new WheelDayPickerDialog.OnSelectedDayListener()
			{
				public void onSelectedDay(String ymd, int year, int month, int day, boolean isLunar, boolean isLeap) {					
					TextView tvEndDate = (TextView)findViewById(R.id.tvEndDate);
					// The end date picker mirrors the start picker, but does not move the start
					// when the end falls before it; that order is only checked at save time.
					boolean preIsLunar = "1".equals(tvEndDate.getTag(R.id.NearBig_TagKey1));	
					if (isLunar){
						SunLunarConverter sunLunarConverter = new SunLunarConverter();
						String solDate = sunLunarConverter.lun2sol(year, month, day, isLeap);
						tvEndDate.setText(String.format("%04d.%02d.%02d(%s)", year,month,day, ((isLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
						tvEndDate.setTag(R.id.NearBig_TagKey0, solDate);
						tvEndDate.setTag(R.id.NearBig_TagKey1, "1");		
					} else {						
						Calendar calNow = DateTimeUtil.getNow(String.valueOf(year),String.valueOf(month),String.valueOf(day));
						tvEndDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", calNow.getTime()));							
						tvEndDate.setTag(R.id.NearBig_TagKey0, ymd);
						tvEndDate.setTag(R.id.NearBig_TagKey1, "0");	
					}
					// When the end date switches between solar and lunar, the start date is
					// re-rendered in the same calendar, and the repeat settings are reset because
					// they depend on the start date.
					if (preIsLunar != isLunar){							
						TextView tvStDate = (TextView)findViewById(R.id.tvStDate);
						TextView tvStTime = (TextView)findViewById(R.id.tvStTime);
						
						Calendar stCal=DateTimeUtil.toCalendar((String)tvStDate.getTag(R.id.NearBig_TagKey0)+(String)tvStTime.getTag(R.id.NearBig_TagKey0)+"00", "yyyyMMddHHmmss");							
						if (isLunar){		
							SunLunarConverter sunLunarConverter = new SunLunarConverter();
							String tempLunDate = sunLunarConverter.sol2lun(DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMdd"));
							boolean tempIsLeap =sunLunarConverter.isLeap();	
							tvStDate.setText(String.format("%04d.%02d.%02d(%s)", Integer.parseInt(tempLunDate.substring(0, 4)),Integer.parseInt(tempLunDate.substring(4, 6)),Integer.parseInt(tempLunDate.substring(6, 8)), ((tempIsLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
							tvStDate.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMdd"));
							tvStDate.setTag(R.id.NearBig_TagKey1, "1");		
						} else {							
							tvStDate.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", stCal.getTime()));	
							tvStDate.setTag(R.id.NearBig_TagKey0, DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMdd"));
							tvStDate.setTag(R.id.NearBig_TagKey1, "0");
						}						
						//반복 초기화
						TextView tvRepeatRule = (TextView)findViewById(R.id.tvRepeatRule);
						tvRepeatRule.setText(R.string.lb_vcard_repeat_none);	
						tvRepeatRule.setTag(R.id.NearBig_TagKey0,null);
						
						TextView tvRepeatStop = (TextView)findViewById(R.id.tvRepeatStop);
						tvRepeatStop.setText(R.string.lb_schedule_repeat_until_infinite);	
						tvRepeatStop.setTag(R.id.NearBig_TagKey0, null);					
						findViewById(R.id.trRepeatStopLine).setVisibility(View.GONE);
						findViewById(R.id.trRepeatStop).setVisibility(View.GONE);
					}
				}
			});	
			
			String solYmd = (String)v.getTag(R.id.NearBig_TagKey0);
			boolean isLundar = (((String)v.getTag(R.id.NearBig_TagKey1)).equals("1") );
			wdpDialog.setDate(solYmd, isLundar); 
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			wdpDialog.show(transaction, "DayPickerDialog");	
		} else if(v.getId() == R.id.tvEndTime) {
			WheelTimePickerDialog wtpDialog = new WheelTimePickerDialog();
			wtpDialog.setContext(this);
			wtpDialog.setOnSelectedTimeListener(new WheelTimePickerDialog.OnSelectedTimeListener()
			{
				public void onSelectedTime(String hm,int hour,int min) {										
					Calendar calNow = DateTimeUtil.getNow();
					calNow.set(Calendar.HOUR_OF_DAY, hour);
					calNow.set(Calendar.MINUTE, min);
					
					// The end time is set with no ordering check here; the save path rejects an
					// end before the start.
					TextView tvEndTime = (TextView)findViewById(R.id.tvEndTime);						
					tvEndTime.setText(DateTimeUtil.getFormatString("a h:mm", calNow.getTime()));
					tvEndTime.setTag(R.id.NearBig_TagKey0, hm);
				}
			});	
			
			String hm = (String)v.getTag(R.id.NearBig_TagKey0);
			wtpDialog.setTime(Integer.parseInt(hm.substring(0, 2)), Integer.parseInt(hm.substring(2, 4)));
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			wtpDialog.show(transaction, "TimePickerDialog");	
		} else if(v.getId() == R.id.tvRepeatRule) {//반복
			// Repeat choices are computed from the solar start date tag parsed as GMT-zero;
			// weekday, day of month, week of month and month all come from that Calendar.
			TextView tvStDate = (TextView)findViewById(R.id.tvStDate);
			String solYmd = (String)tvStDate.getTag(R.id.NearBig_TagKey0);
			Calendar tempCal = DateTimeUtil.toCalendarGMTZero(solYmd, "yyyyMMdd");
			
			ArrayList<String> items = new ArrayList<String>();
			items.add(getResources().getString(R.string.lb_vcard_repeat_none));
			items.add(getResources().getString(R.string.lb_vcard_repeat_d2));
			items.add( String.format( getResources().getString(R.string.lb_vcard_repeat_w2), DateTimeUtil.getFormatString("E", tempCal.getTime()) ) );
			items.add( String.format( getResources().getString(R.string.lb_vcard_repeat_w1), 2, DateTimeUtil.getFormatString("E", tempCal.getTime()) ) );
			items.add( String.format( getResources().getString(R.string.lb_vcard_repeat_m2), tempCal.get(Calendar.DAY_OF_MONTH) ) );
			items.add( String.format( getResources().getString(R.string.lb_vcard_repeat_m1), tempCal.get(Calendar.WEEK_OF_MONTH),DateTimeUtil.getFormatString("E", tempCal.getTime()) ) );
			items.add( String.format( getResources().getString(R.string.lb_vcard_repeat_y3), tempCal.get(Calendar.MONTH)+1, tempCal.get(Calendar.DAY_OF_MONTH) ) );
		     
			// arrMenus and arrRrule are parallel by index: the label at position n is saved as the
			// rule at position n, and index 0 (null) means no repeat. A start on day 15 gives
			// "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=15" for the month-day option.
			final String [] arrMenus = items.toArray(new String[items.size()]);
			final String [] arrRrule = new String []  {
					null,
				    "FREQ=DAILY;WKST=SU",
				    "FREQ=WEEKLY;WKST=SU;BYDAY="+CalendarUtil.getWeek2Char(tempCal.get(Calendar.DAY_OF_WEEK) ),	//요일
				    "INTERVAL=2;FREQ=WEEKLY;WKST=SU;BYDAY="+CalendarUtil.getWeek2Char(tempCal.get(Calendar.DAY_OF_WEEK) ),	//격주 요일
				    "FREQ=MONTHLY;WKST=SU;BYMONTHDAY="+tempCal.get(Calendar.DAY_OF_MONTH),	//날만 
				    "FREQ=MONTHLY;WKST=SU;BYDAY="+tempCal.get(Calendar.WEEK_OF_MONTH)+CalendarUtil.getWeek2Char(tempCal.get(Calendar.DAY_OF_WEEK)),	//주차/요일
			    	"FREQ=YEARLY;WKST=SU"	//년
			};
			 
			new AlertDialog.Builder(EditMoimScheduleActivity.this).setItems(arrMenus, new DialogInterface.OnClickListener() 
	        {
				@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
					TextView tvRepeatRule = (TextView)findViewById(R.id.tvRepeatRule);
					tvRepeatRule.setText(arrMenus[which]);
					tvRepeatRule.setTag(R.id.NearBig_TagKey0,arrRrule[which]);
					// Choosing a rule resets the stop to infinite, clearing both stop tags so an
					// UNTIL from an earlier rule cannot be reused. The save path reads the stop
					// tags only when a rule tag is set.
					if (which>0){
						TextView tvRepeatStop = (TextView)findViewById(R.id.tvRepeatStop);
						tvRepeatStop.setText(R.string.lb_schedule_repeat_until_infinite);
						tvRepeatStop.setTag(R.id.NearBig_TagKey0, null);	
						tvRepeatStop.setTag(R.id.NearBig_TagKey1, null);
						
						findViewById(R.id.trRepeatStopLine).setVisibility(View.VISIBLE);
						findViewById(R.id.trRepeatStop).setVisibility(View.VISIBLE);
					} else {
						TextView tvRepeatStop = (TextView)findViewById(R.id.tvRepeatStop);
						tvRepeatStop.setText(R.string.lb_schedule_repeat_until_infinite);
						tvRepeatStop.setTag(R.id.NearBig_TagKey0, null);	
						findViewById(R.id.trRepeatStopLine).setVisibility(View.GONE);
						findViewById(R.id.trRepeatStop).setVisibility(View.GONE);
					}
	                dialog.dismiss();
	            }
	        }).show(); 
			
			
		} else if(v.getId() == R.id.tvRepeatStop) {
			// Stop choices: index 0 makes the repeat infinite; index 1 opens a day picker for the
			// last date.
			String[] arrMenus={
					getString(R.string.lb_schedule_repeat_until_infinite),
					getString(R.string.lb_schedule_repeat_until_enddate)
			};
			
			new AlertDialog.Builder(EditMoimScheduleActivity.this).setItems(arrMenus, new DialogInterface.OnClickListener() 
	        {
				@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
					TextView tvRepeatStop = (TextView)findViewById(R.id.tvRepeatStop);								
					if (which==0) {	
						tvRepeatStop.setText(getString(R.string.lb_schedule_repeat_until_infinite));
						tvRepeatStop.setTag(R.id.NearBig_TagKey0, null);
						tvRepeatStop.setTag(R.id.NearBig_TagKey1, null);
					} else {						
						TextView tvStDate = (TextView)findViewById(R.id.tvStDate);
						String endYmd = (String)tvRepeatStop.getTag(R.id.NearBig_TagKey0);
						boolean isLundar = (((String)tvStDate.getTag(R.id.NearBig_TagKey1)).equals("1") );
						
						int solYear=0;
						int solMonth=0;
						int solDay=0;
						// The picker is seeded with the current stop date when one is stored.
						// Otherwise it uses the start date moved two years ahead, so a start in
						// year Y opens at Y+2.
						if (endYmd!=null && DateTimeUtil.isValid(endYmd, "yyyyMMdd"))
						{
							solYear =Integer.parseInt(endYmd.substring(0,4) );
							solMonth =Integer.parseInt(endYmd.substring(4,6) );
							solDay =Integer.parseInt(endYmd.substring(6,8) );
						} else {
							endYmd = (String)tvStDate.getTag(R.id.NearBig_TagKey0);
							solYear =Integer.parseInt(endYmd.substring(0,4) ) + 2;
							solMonth =Integer.parseInt(endYmd.substring(4,6) );
							solDay =Integer.parseInt(endYmd.substring(6,8) );
						}
						
						WheelDayPickerDialog wdpDialog = new WheelDayPickerDialog();
						wdpDialog.setContext(EditMoimScheduleActivity.this);
						wdpDialog.setOnSelectedDayListener(new WheelDayPickerDialog.OnSelectedDayListener()
						{
							public void onSelectedDay(String ymd, int year, int month, int day, boolean isLunar, boolean isLeap) {	
								if (isLunar){
									SunLunarConverter sunLunarConverter = new SunLunarConverter();
									String solDate = sunLunarConverter.lun2sol(year, month, day, isLeap);
									
									TextView tvRepeatStop = (TextView)findViewById(R.id.tvRepeatStop);
									tvRepeatStop.setText(String.format("%04d.%02d.%02d(%s)", year,month,day, ((isLeap)?getString(R.string.lb_common_leapshort):getString(R.string.lb_common_lunarshort)) ));
									tvRepeatStop.setTag(R.id.NearBig_TagKey0, solDate);
									// A lunar pick is converted to solar for both tags. The UNTIL
									// clause ends at 23:59:59 of that solar date with a Z suffix,
									// the same format initUIData parses back.
									tvRepeatStop.setTag(R.id.NearBig_TagKey1, "UNTIL="+solDate+"T235959"+"Z");
								} else {
									Calendar calNow = DateTimeUtil.getNow(String.valueOf(year),String.valueOf(month),String.valueOf(day));
									
									TextView tvRepeatStop = (TextView)findViewById(R.id.tvRepeatStop);
									tvRepeatStop.setText(DateTimeUtil.getFormatString("yyyy.M.d(E)", calNow.getTime()));							
									tvRepeatStop.setTag(R.id.NearBig_TagKey0, ymd);
									tvRepeatStop.setTag(R.id.NearBig_TagKey1, "UNTIL="+ymd+"T235959Z");									
								}					
							}
						});	
						
						// The seed year is clamped to 2100 before the picker opens.
						if (solYear > 2100) solYear = 2100;
						
						wdpDialog.setDate(solYear, solMonth, solDay, isLundar); 
						// The stop picker follows the start date's calendar type and cannot switch
						// it.
						wdpDialog.setLunarChangeable(false);
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						wdpDialog.show(transaction, "DayPickerDialog");
					}				
	                dialog.dismiss();
	            }
	        }).show(); 
		} else if(v.getId() == R.id.tvAlramSet) {
			ArrayList<String> items = new ArrayList<String>();
			items.add(getResources().getString(R.string.lb_vcard_alrim_none));
			items.add(getResources().getString(R.string.lb_vcard_alrim_ontime));
			items.add(String.format( getResources().getString(R.string.lb_vcard_alrim_min), 10));
			items.add(String.format( getResources().getString(R.string.lb_vcard_alrim_min), 20));
			items.add(String.format( getResources().getString(R.string.lb_vcard_alrim_min), 30));
			items.add(String.format( getResources().getString(R.string.lb_vcard_alrim_hour), 1));
			items.add(String.format( getResources().getString(R.string.lb_vcard_alrim_hour), 2));
			items.add(String.format( getResources().getString(R.string.lb_vcard_alrim_day), 1));
			items.add(String.format( getResources().getString(R.string.lb_vcard_alrim_day), 2));
		     
			// Alarm options: index 0 stores a null tag so the save path omits "I"; the others map
			// to codes of a unit letter (m, h, d) and a count, for example index 5 gives "h1".
			final String [] arrMenus = items.toArray(new String[items.size()]);
			new AlertDialog.Builder(EditMoimScheduleActivity.this).setItems(arrMenus, new DialogInterface.OnClickListener() 
	        {
				@Override
	            public void onClick(DialogInterface dialog, int which)
	            {
					TextView tvAlramSet = (TextView)findViewById(R.id.tvAlramSet);
					tvAlramSet.setText(arrMenus[which]);
					String tempAlrim=null;
					switch(which){
						case 1: tempAlrim = "m0";break;
						case 2: tempAlrim = "m10";break;
						case 3: tempAlrim = "m20";break;
						case 4: tempAlrim = "m30";break;
						case 5: tempAlrim = "h1";break;
						case 6: tempAlrim = "h2";break;
						case 7: tempAlrim = "d1";break;
						case 8: tempAlrim = "d2";break;
					}
					tvAlramSet.setTag(R.id.NearBig_TagKey0,tempAlrim); 
	                dialog.dismiss();
	            }
	        }).show(); 
		} else if(v.getId() == R.id.btnSetLocation) { 
			// The button's selected state means a location is set; then the dialog offers to
			// delete or modify it, otherwise the map picker opens directly.
			if (v.isSelected()) {
				showCustomDialog(DIALOG_TYPE_GPSMODIFY, getString(R.string.msg_common_locationinfo_del) );
			} else {
				Intent it= new Intent(EditMoimScheduleActivity.this, SelectLocationMapActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(it, REQUEST_CODE_PICK_GPS);				
			}
		}else if(v.getId() == R.id.ctbar_btnright) {  
			// The done button is disabled to block duplicate submissions; each early return below
			// re-enables it, and updateUI re-enables it after the server reply.
			v.setEnabled(false);
			
			EditText etTitle = (EditText)findViewById(R.id.etTitle);
			EditText etMemo = (EditText)findViewById(R.id.etMemo);
			
			EditText tvLocName = (EditText)findViewById(R.id.tvLocName);
			ImageView btnSetLocation = (ImageView)findViewById(R.id.btnSetLocation);
			
			EditText tvStDate = (EditText)findViewById(R.id.tvStDate);
			EditText tvStTime = (EditText)findViewById(R.id.tvStTime);
			EditText tvEndDate = (EditText)findViewById(R.id.tvEndDate);
			EditText tvEndTime = (EditText)findViewById(R.id.tvEndTime);
			CheckBox cbAllDay = (CheckBox)findViewById(R.id.cbAllDay);
			
			EditText tvRepeatRule = (EditText)findViewById(R.id.tvRepeatRule);
			TableRow trRepeatStopLine = (TableRow)findViewById(R.id.trRepeatStopLine);
			TableRow trRepeatStop = (TableRow)findViewById(R.id.trRepeatStop);
			EditText tvRepeatStop = (EditText)findViewById(R.id.tvRepeatStop);
			
			EditText tvAlramSet = (EditText)findViewById(R.id.tvAlramSet);
			String attendYn = ( ((CheckBox)findViewById(R.id.cbAttend)).isChecked() )?"Y":"N";			
			String tempStr="";
			// isAddBoard is "Y" for a new schedule, and for an edit it stays "N" unless an AFTER
			// split creates a new series.
			String isAddBoard="Y";
			
			// sbCal collects "KEY:value;" pairs using the same keys that initUIData reads; free
			// text (title, memo, repeat, location name) is passed through ByteUtils.toHexString,
			// while dates, flags, coordinates and alarm codes are written as they are.
			StringBuilder sbCal=new StringBuilder();
			
			tempStr=etTitle.getText().toString();			
			if (tempStr.length()==0){				
				ShowMessage (getString(R.string.lb_mm_msg_title) );
				v.setEnabled(true);
				return ;
			} else {
				sbCal.append("T:"+ByteUtils.toHexString(tempStr.getBytes()) +";");
			}
			
			tempStr=etMemo.getText().toString();
			if (tempStr!=null && tempStr.length()>0){
				sbCal.append("M:"+ByteUtils.toHexString(tempStr.getBytes()) +";");
			}
						
			long stTime=0;
			long endTime=0;
								
			if (cbAllDay.isChecked()){
				//시작시간, 종료시간 하루종일
				Calendar stCal = DateTimeUtil.toCalendar( (String)tvStDate.getTag(R.id.NearBig_TagKey0)+"000000" ,"yyyyMMddHHmmss");					
				// All-day bounds are the start date at 00:00:00 and the end date at 23:59:59 in
				// local time, written with the local formatter to match initUIData's all-day
				// parsing.
				sbCal.append("S:"+DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMddHHmmss") +";");
				stTime =stCal.getTimeInMillis();

				stCal = DateTimeUtil.toCalendar( (String)tvEndDate.getTag(R.id.NearBig_TagKey0)+"235959" ,"yyyyMMddHHmmss");					
				sbCal.append("E:"+DateTimeUtil.getFormatedDate(stCal.getTime(), "yyyyMMddHHmmss") +";");
				endTime  =stCal.getTimeInMillis();
				
				sbCal.append("J:1" +";");	
			} else {
				// Timed entries are parsed in local time but written with the GMT-zero formatter,
				// which initUIData reverses with toCalendarGMTZero.
				Calendar stCal = DateTimeUtil.toCalendar( (String)tvStDate.getTag(R.id.NearBig_TagKey0)+(String)tvStTime.getTag(R.id.NearBig_TagKey0)+"00" ,"yyyyMMddHHmmss");					
				sbCal.append("S:"+DateTimeUtil.getFormatedDateGMTZero(stCal.getTime(), "yyyyMMddHHmmss") +";");
				stTime = stCal.getTimeInMillis();

				stCal = DateTimeUtil.toCalendar( (String)tvEndDate.getTag(R.id.NearBig_TagKey0)+(String)tvEndTime.getTag(R.id.NearBig_TagKey0)+"00" ,"yyyyMMddHHmmss");					
				sbCal.append("E:"+DateTimeUtil.getFormatedDateGMTZero(stCal.getTime(), "yyyyMMddHHmmss") +";");
				endTime = stCal.getTimeInMillis();
				
				sbCal.append("J:0" +";");	
			}
			// The start must not be later than the end; an equal start and end is allowed.
			if (stTime>endTime){
				ShowMessage(getString(R.string.msg_schedule_error_endtime));
				v.setEnabled(true);
				return;
			}
			// scheduleLastTime is the last instant the schedule covers and is sent to the server
			// in seconds. It starts as the end time and is widened below for repeating entries.
			long scheduleLastTime=endTime;
			
			// IL copies the start date's lunar flag, so the calendar type of the start field
			// decides how the whole entry is read back.
			tempStr = (String)tvStDate.getTag(R.id.NearBig_TagKey1);
			if (tempStr!=null && tempStr.length()>0){
				sbCal.append("IL:"+tempStr +";");				
			}
						
			tempStr=(String)tvRepeatRule.getTag(R.id.NearBig_TagKey0);
			if (tempStr!=null && tempStr.length()>0){
				//반복이면 마지막 종료시간을 한정 없음.
				scheduleLastTime=DateTimeUtil.toCalendarGMTZero("21010101235959" ,"yyyyMMddHHmmss").getTimeInMillis();				
				// Without a stop date a repeating entry is treated as lasting until 2101-01-01
				// 23:59:59 GMT. The rule text gets a trailing ";" so an UNTIL clause can be
				// appended.
				tempStr+=";";				
				String tempRepeatStop=(String)tvRepeatStop.getTag(R.id.NearBig_TagKey1);
				//종료일이 없으면 무제한.
				if (tempRepeatStop !=null && tempRepeatStop.length()>5){
					// The stop clause counts only when it is longer than five characters; it is
					// appended as "UNTIL=...;" to the rule.
					tempStr+=tempRepeatStop+";";
					//종료일 을 비교해본다.
					String tempRepeatStopYmd=(String)tvRepeatStop.getTag(R.id.NearBig_TagKey0);
					if (tempRepeatStopYmd !=null && DateTimeUtil.isValid(tempRepeatStopYmd,"yyyyMMdd")){
						// With a valid stop date the last time becomes 23:59:59 GMT of that day,
						// and a start after it is rejected.
						Calendar untilCal=DateTimeUtil.toCalendarGMTZero(tempRepeatStopYmd+"235959" ,"yyyyMMddHHmmss");
						scheduleLastTime =untilCal.getTimeInMillis();						
						if (stTime>scheduleLastTime){
							ShowMessage(getString(R.string.msg_schedule_error_repeat_until));
							v.setEnabled(true);
							return;
						}
					}
				}
				sbCal.append("R:"+ByteUtils.toHexString(tempStr.getBytes()) +";");
			}
			
			// A location name is required before coordinates are written, so LP never appears
			// without L.
			tempStr=tvLocName.getText().toString();
			if (tempStr!=null && tempStr.length()>0){
				sbCal.append("L:"+ByteUtils.toHexString(tempStr.getBytes()) +";");
				tempStr=(String)tvLocName.getTag(R.id.NearBig_TagKey0);
				if (tempStr !=null && tempStr.length()>0){
					sbCal.append("LP:"+tempStr+";");
				}
			}
			
			tempStr=(String)tvAlramSet.getTag(R.id.NearBig_TagKey0);
			if (tempStr!=null && tempStr.length()>0){
				sbCal.append("I:"+tempStr +";");
			}
			
			// Editing an existing item: the server gets a modify request carrying an old series
			// and an optional new one. tempModType "0" updates in place, and "1" means split.
			if (_moimScheduleItem!=null){
				isAddBoard="N";
				long newStTime=0;
				long newScheduleLastTime=0;
				StringBuilder  sbNewCal=new StringBuilder();
				String newAttendYn ="";
				String tempModType="0";
				// AFTER split: this applies only when the edited occurrence starts later than the
				// series start in "S", parsed in local or GMT-zero time to match the stored "J"
				// flag. Editing the first occurrence falls through as a plain update.
				if (_edit_type==MS_EDIT_TYPE_AFTER){
					MoimScheduleDayItem msDayItem=_moimScheduleItem.getMoimScheduleDayItemList()[0];
					Map<String, String> params = ProtocolTools.parseCalendar(_moimScheduleItem.getStrCal());
					String oldStartParam = params.get("S");
					Calendar tscal="1".equals(params.get("J")) ? DateTimeUtil.toCalendar(oldStartParam, "yyyyMMddHHmmss") : DateTimeUtil.toCalendarGMTZero(oldStartParam, "yyyyMMddHHmmss");
					
					if (msDayItem.getStTime()*1000L > tscal.getTimeInMillis()) {
						// The edited values move to the new series (sbNewCal, newStTime,
						// newScheduleLastTime, newAttendYn), and a board entry is requested for
						// it.
						tempModType="1";
						isAddBoard="Y";
						newStTime=stTime;
						newScheduleLastTime=scheduleLastTime;
						// The old series keeps its original start (_preStartTime), and sbCal is
						// rebuilt from its stored parameters. T is read without a null check, so
						// the stored string needs a title.
						stTime=_preStartTime;
						sbNewCal.append(sbCal.toString());
						newAttendYn=attendYn;
						
						sbCal.setLength(0);
						String tempStr2 = params.get("T"); //title
						sbCal.append("T:"+ByteUtils.toHexString(tempStr2.getBytes()) +";");
						tempStr2 = params.get("M");// M : 메모
						if (tempStr2!=null && tempStr2.length()>0){
							sbCal.append("M:"+ByteUtils.toHexString(tempStr2.getBytes()) +";");
						}
						tempStr2 = params.get("S"); //시작일시
						sbCal.append("S:"+tempStr2+";");
						tempStr2 = params.get("E"); //종료일시
						sbCal.append("E:"+tempStr2+";");
						tempStr2 = params.get("J");// J :하루종일표시 ( 0 : 미선택, 1 : 선택 )
						if (tempStr2!=null && tempStr2.length()>0){
							sbCal.append("J:"+tempStr2+";");
						}
						tempStr2 = params.get("IL");// IL  : 음력표시 ( 0 : 양력, 1 : 음력 )
						if (tempStr2!=null && tempStr2.length()>0){
							sbCal.append("IL:"+tempStr2+";");
						}
						tempStr2 = params.get("R");// R : 반복 
						if (tempStr2!=null && tempStr2.length()>0){
							EventRecurrence evRecur = new EventRecurrence();
							evRecur.parse(tempStr2);							
							// The old series now stops one second before the new series starts: a
							// new start at 10:00:00 gives an UNTIL of 09:59:59, formatted in
							// GMT-zero, and its last time is set to match.
							Date tempUntil=new Date(newStTime-1000);
							evRecur.until=DateTimeUtil.getFormatedDateGMTZero(tempUntil, "yyyyMMdd'T'HHmmss'Z'");
							sbCal.append("R:"+ByteUtils.toHexString(evRecur.toString().getBytes()) +";");
							scheduleLastTime = tempUntil.getTime();
						}
						tempStr2 = params.get("L");//  L : 위치명칭
						if (tempStr2!=null && tempStr2.length()>0){
							sbCal.append("L:"+ByteUtils.toHexString(tempStr2.getBytes()) +";");
						}
						tempStr2 = params.get("LP");
						if (tempStr2!=null && tempStr2.length()>0){
							sbCal.append("LP:"+tempStr2+";");
						}
						tempStr2 = params.get("I");
						if (tempStr2!=null && tempStr2.length()>0){
							sbCal.append("I:"+tempStr2+";");
						}
					}										
				} 
				// Empty unless an AFTER split happened; it is still passed through encoding and
				// sent.
				String strNewCal=sbNewCal.toString();
								
				String boardTitle="";
				String boardContents="";
				long secKeyVer=0;
				String strCal;
				// In a secret group the last secret key must exist with more than one byte,
				// otherwise saving stops with an error dialog.
				if ("Y".equals(_moimInfo.isSecret)){
					MoimSecKeysItem lastMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
					if (lastMoimSecKeysItem==null ||  lastMoimSecKeysItem.getSecretKey()==null || lastMoimSecKeysItem.getSecretKey().length<=1){
						showCustomDialog(DIALOG_TYPE_MSG, getString(R.string.msg_error_notexist_secretkey_save) );
						v.setEnabled(true);
						return;
					}
					secKeyVer =lastMoimSecKeysItem.getSecretKeyVer();
					// For a modify request the calendar string is wrapped with the schedule
					// sequence and the GPK. In secret mode the "KEY:value;" body goes inside
					// SCSECC, encoded with MoimTools.encodeMsg, and SCSECTV carries the key
					// version.
					strCal = "SCT:1;GSI:"+_moimScheduleItem.getMsSeq()+","+_moimInfo.getGPK()+";SCSECT:1;SCSECTV:"+secKeyVer+";SCSECC:"+ MoimTools.encodeMsg(sbCal.toString(), lastMoimSecKeysItem.getSecretKey())+";";
					strNewCal = MoimTools.encodeMsg(strNewCal, lastMoimSecKeysItem.getSecretKey());
					boardTitle = MoimTools.encodeMsg(boardTitle, lastMoimSecKeysItem.getSecretKey());
					boardContents = MoimTools.encodeMsg(boardContents, lastMoimSecKeysItem.getSecretKey());
				} else {
					// In non-secret mode the body follows the "SCSECT:0;" header as plain text,
					// and the empty board title and contents are passed through
					// ByteUtils.toHexString instead of encodeMsg.
					strCal = "SCT:1;GSI:"+_moimScheduleItem.getMsSeq()+","+_moimInfo.getGPK()+";SCSECT:0;"+sbCal.toString();
					boardTitle =ByteUtils.toHexString(boardTitle.getBytes());
					boardContents =ByteUtils.toHexString(boardContents.getBytes());
				}
				// The arguments are positional strings (17 for a modify, 11 for an add below)
				// whose order must match what DoMoimNetWorker reads; times are sent in seconds.
				new DoMoimNetWorker(this, (AsyncTaskerUIListener)this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {	
						Integer.toString(MoimRequest.IMODE_MOIM_MOD_SCHEDULE), _moimInfo.getGPK(), tempModType, String.valueOf(_moimScheduleItem.getMsSeq()),String.valueOf(stTime/1000L),String.valueOf(scheduleLastTime/1000L), strCal, attendYn, 
						String.valueOf(newStTime/1000L),String.valueOf(newScheduleLastTime/1000L), strNewCal, newAttendYn,				
						isAddBoard, _moimInfo.isSecret, String.valueOf(secKeyVer),boardTitle,boardContents });								
			} else {	
				String boardTitle="";
				String boardContents="";
				long secKeyVer=0;
				String strCal;
				// Adding a new schedule: the same key check applies, but the whole calendar string
				// is encoded without the SCT/GSI header used for modify requests.
				if ("Y".equals(_moimInfo.isSecret)){
					MoimSecKeysItem lastMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
					if (lastMoimSecKeysItem==null ||  lastMoimSecKeysItem.getSecretKey()==null || lastMoimSecKeysItem.getSecretKey().length<=1){
						showCustomDialog(DIALOG_TYPE_MSG, getString(R.string.msg_error_notexist_secretkey_save) );
						v.setEnabled(true);
						return;
					}
					secKeyVer =lastMoimSecKeysItem.getSecretKeyVer();
					strCal = MoimTools.encodeMsg(sbCal.toString(), lastMoimSecKeysItem.getSecretKey());
					boardTitle = MoimTools.encodeMsg(boardTitle, lastMoimSecKeysItem.getSecretKey());
					boardContents = MoimTools.encodeMsg(boardContents, lastMoimSecKeysItem.getSecretKey());
				} else {
					strCal =sbCal.toString();
					boardTitle =ByteUtils.toHexString(boardTitle.getBytes());
					boardContents =ByteUtils.toHexString(boardContents.getBytes());
				}
				
				new DoMoimNetWorker(this, (AsyncTaskerUIListener)this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {	
						Integer.toString(MoimRequest.IMODE_MOIM_ADD_SCHEDULE), _moimInfo.getGPK(),String.valueOf(stTime/1000L),String.valueOf(scheduleLastTime/1000L), strCal, attendYn, 				
						isAddBoard, _moimInfo.isSecret, String.valueOf(secKeyVer),boardTitle,boardContents });								
			}		
		} 
	}
	
	/**
	 * Receives the map picker result. Coordinates missing from the result default to 999 and fail
	 * the ±200 range check, so the field and the button state stay unchanged.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		if (requestCode == REQUEST_CODE_PICK_GPS && resultCode == RESULT_OK) {
			
			_tempLatitude = data.getDoubleExtra("_selectLatitude", 999) ;
			_tempLongitude = data.getDoubleExtra("_selectLongitude", 999) ;
			_tempLocName = data.getStringExtra("_selectLocName");			
			
			EditText tvLocName = (EditText)findViewById(R.id.tvLocName);
			ImageView btnSetLocation = (ImageView)findViewById(R.id.btnSetLocation);
			
			if ( Math.abs(_tempLatitude)<=200 && Math.abs(_tempLongitude)<=200){
				btnSetLocation.setSelected(true);
				tvLocName.setText(_tempLocName);
				// The tag becomes "lat,lng", which the save path writes as LP; selecting the
				// button switches its later clicks to the delete-or-modify dialog.
				tvLocName.setTag(R.id.NearBig_TagKey0, _tempLatitude+","+_tempLongitude);				
			}			
		}		
	}
	/**
	 * No work is done before the network request starts.
	 */
	public void preExecute(int cmdType, String... strData){
	    	
	}
	/**
	 * Handles the worker's reply: strData[0] is the request mode, strData[1] is "0" on success,
	 * and strData[2] holds the message to show otherwise. It returns true only for the two
	 * schedule modes, so any other reply is left unhandled.
	 */
	public boolean updateUI(int cmdType, String... strData){			
		if (cmdType == CMDTYPE_MOIM) {
			if( strData[0].equals( String.valueOf(MoimRequest.IMODE_MOIM_ADD_SCHEDULE) )) {
					// On success RESULT_OK is set with no data and the screen closes; on failure
					// the message is shown in a dialog and the done button becomes usable again.
					if (strData[1].equals("0")){
						setResult(RESULT_OK);
						finish();
					} else {
						showCustomDialog(DIALOG_TYPE_MSG, strData[2]);						
					}
					findViewById(R.id.ctbar_btnright).setEnabled(true);
				return true;
			} else 	if( strData[0].equals( String.valueOf(MoimRequest.IMODE_MOIM_MOD_SCHEDULE) )) {
				if (strData[1].equals("0")){	
					setResult(RESULT_OK);
					finish();
				} else {
					showCustomDialog(DIALOG_TYPE_MSG, strData[2]);
					
				}	
				findViewById(R.id.ctbar_btnright).setEnabled(true);
				return true;
			} 	
		}		
		return false;
	}
	/**
	 * No response is processed here; it always returns false.
	 */
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		return false;
	}
	/**
	 * Short toast used for the validation messages in the save path.
	 */
	public void ShowMessage(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT ).show();
	}
	
	/**
	 * Builds and shows the dialog for an id; an id with no matching case leaves dialog null, so
	 * nothing is shown.
	 */
	protected void showCustomDialog(int id, String... strData){
		Dialog dialog = null;
		switch(id) {
		case DIALOG_TYPE_MSG: {
			String msg = strData[0];			
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(EditMoimScheduleActivity.this);
			customBuilder.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			dialog = customBuilder.create();
			break;
		}
		case DIALOG_TYPE_SAVEDONE: {
			String msg = strData[0];			
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(EditMoimScheduleActivity.this);
			customBuilder.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						Intent resultIt = new Intent();
						// Unlike updateUI, this case returns the schedule item passed in, not the
						// edited values.
						resultIt.putExtra("_moimScheduleItem", _moimScheduleItem);
						setResult(RESULT_OK, resultIt);
						finish();					
					}
				});
			dialog = customBuilder.create();
			break;
		}
		// Location dialog: OK deletes the location, the neutral button reopens the map in modify
		// mode, and cancel only dismisses.
		case DIALOG_TYPE_GPSMODIFY: {
			String msg = strData[0];			
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(EditMoimScheduleActivity.this);
			customBuilder
				.setMessage(msg)
				.setPositiveButton(getString(R.string.lb_ok), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {													
							dialog.dismiss();
							
							// Deleting restores the 999 sentinel, clears the name and the
							// "lat,lng" tag so the save path writes neither L nor LP, and
							// deselects the button so the next click opens the picker.
							_tempLatitude=999;
							_tempLongitude=999;
							_tempLocName = "";
							
							ImageView tmptBtnSetlocation = (ImageView)findViewById(R.id.btnSetLocation);
							tmptBtnSetlocation.setSelected(false);
							TextView tvLocname = (TextView)findViewById(R.id.tvLocName);
							tvLocname.setText(_tempLocName);
							tvLocname.setTag(R.id.NearBig_TagKey0, null);
			
						}
					}
				).setNeutralButton(R.string.lb_common_modify,new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							
							Intent it= new Intent(EditMoimScheduleActivity.this, SelectLocationMapActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
							it.putExtra("_execMode", SelectLocationMapActivity.EXEC_LOCATION_MODIFY);
							
							// The map is seeded with the current coordinates; its result returns
							// through onActivityResult with the same request code as a fresh pick.
							it.putExtra("latLng", new LatLng(_tempLatitude,_tempLongitude));
							startActivityForResult(it, REQUEST_CODE_PICK_GPS);					
						}
					}
				)
				.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			dialog = customBuilder.create();
			break;
		}
		
		}
		
		if (dialog!=null)
			dialog.show();
	}
	
}

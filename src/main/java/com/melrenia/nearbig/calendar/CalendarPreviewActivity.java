/*
 * Shows one calendar entry, passed in as the "ezCal" intent string, and lets the user save it to
 * the device calendar. onCreate reads the extras and calls setCalendar, which parses the string
 * with ProtocolTools.parseCalendar into title, date/time, repeat, place and explanation rows for
 * EventViewAdapter. The Save button checks write permission, queries the provider for an instance
 * with the same title and times, and calls AndroidTools.addCalendar only when none exists. After a
 * successful save, the first button of the confirmation dialog returns the original string to the
 * caller as "iCalendar" with RESULT_OK.
 */
package com.melrenia.nearbig.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Instances;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CalendarPreviewActivity extends EzActivity implements CustmDialogListener {
	ArrayAdapter<String> mArrayAdapter;
	ListView mListView;
	EventViewAdapter mAdapter;
	
	/**
	 * Passed to the success dialog so that onDialogButtonClick can recognise its button presses.
	 */
	private final int DLG_ID_CALENDAR_SAVE = 1;
	
	List<String> mItems = new ArrayList<String>();
	
	/**
	 * Raw entry string from the intent; the preview and the save path each parse it again.
	 */
	String ezCal = null;
	String sendCalendar;
	
	/**
	 * Filled from the int "from" extra (default -1) and handed unchanged to
	 * AndroidTools.addCalendar.
	 */
	int requestCode = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// apply the configured screen orientation (SCREEN_MODE)
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_event_view);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		mListView = (ListView) findViewById(R.id.mylist);

		Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving by this button reports RESULT_CANCELED, so the caller learns that
				// nothing was saved.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		btnLeft.setText(R.string.lb_common_schedule);
		
		Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_save);
		btnRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bWRITE_CALENDAR = false;
				bWRITE_CALENDAR = AppPermissionUtil.checkSelfPermission(CalendarPreviewActivity.this, Manifest.permission.WRITE_CALENDAR);
				if(!bWRITE_CALENDAR){
					// Without the grant this tap only requests it (request code 0) and saves
					// nothing.
					AppPermissionUtil.requestPermission(CalendarPreviewActivity.this, null, new String[]{Manifest.permission.WRITE_CALENDAR}, 0);
				} else {
					// 이미 등록되었는지 체크
					Uri eventsUri = AndroidTools.getCalendarUri("/instances/when");
					Uri.Builder uri = eventsUri.buildUpon();
					// The parsed map is keyed by single letters; this path reads J ("1" means
					// all-day), S and E (start and end as yyyyMMddHHmmss) and T (title).
					Map<String, String> ret = ProtocolTools.parseCalendar(ezCal);

					String checkQry = "";
					String tempVal = null;
					long tms = 0;
					long tme = 0;
					String val = ret.get("J");
					// All-day entries always append both bounds to the URI and both equality
					// conditions to the selection.
					if(val != null && val.equals("1")){// 종일
						String tVal = ret.get("S");
						Calendar tsGMTcal = DateTimeUtil.toCalendarGMTZero(tVal, "yyyyMMddHHmmss");
						tms = tsGMTcal.getTimeInMillis();
						String teVal = ret.get("E");
						Calendar teGMTcal = DateTimeUtil.toCalendarGMTZero(teVal, "yyyyMMddHHmmss");
						tme = teGMTcal.getTimeInMillis();
						ContentUris.appendId(uri, tms);
						ContentUris.appendId(uri, tme);
						// The times go into the selection as plain numbers, so only an exact
						// millisecond match counts; for example, tms 1000 and tme 2000 give " and
						// begin=1000 and end=2000".
						checkQry = " and begin="+tms+ " and end="+tme;
					}else{
						// For timed entries each bound is added only if present, so a missing S
						// leaves checkQry as just " and end=…".
						val = ret.get("S");
						if(val != null){
							Calendar tcal2 = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
							tms = tcal2.getTimeInMillis();
							checkQry = " and begin="+tms;
							ContentUris.appendId(uri, tms);
						}
						val = ret.get("E");
						if(val != null){
							Calendar tcal2 = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
							tme = tcal2.getTimeInMillis();
							checkQry += " and end="+tme;
							ContentUris.appendId(uri, tme);
						}
					}
					
					String checkTitle = null;
					tempVal = ret.get("T");
					if(tempVal != null)
						checkTitle = tempVal;
					ContentResolver cr = getContentResolver();
					Cursor instanceCursor = cr.query(uri.build(), 
							new String[] {Instances._ID, Instances.TITLE},
							"title=?"+checkQry, new String[] {String.valueOf(checkTitle)}, "begin ASC");

					// Any matching instance means the entry already exists, so an error dialog is
					// shown and nothing is written.
					if(instanceCursor.getCount() > 0){
						instanceCursor.close();
						AndroidTools.showCustomDialog(CalendarPreviewActivity.this, 9001, getString(R.string.msg_schedule_save_fail_exist));
					}else{
						instanceCursor.close();
						long eventID = AndroidTools.addCalendar(CalendarPreviewActivity.this, ezCal, requestCode);
						// A negative event id from addCalendar means failure. Otherwise the
						// success dialog is tied to DLG_ID_CALENDAR_SAVE with this activity as
						// listener, which leads to onDialogButtonClick.
						if(eventID < 0) AndroidTools.showCustomDialog(CalendarPreviewActivity.this, 9001, getString(R.string.msg_schedule_save_fail));
						else AndroidTools.showCustomDialog(CalendarPreviewActivity.this, 9004, DLG_ID_CALENDAR_SAVE, getString(R.string.msg_schedule_save_ok), CalendarPreviewActivity.this);
					}
				}
			}
		});

		ezCal = getIntent().getStringExtra("ezCal");
		sendCalendar = ezCal;
		requestCode = getIntent().getIntExtra("from",-1);
		setCalendar();
	}

	@Override
	public void onDialogButtonClick(int id, int which){
		if(id==DLG_ID_CALENDAR_SAVE){
			// Only button index 0 returns the result and closes the screen; other buttons leave it
			// open.
			if(which == 0){
				Intent i = new Intent();
				i.putExtra("iCalendar", sendCalendar);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}

	@Override
	public void onDialogCancel(){}

	/**
	 * Rebuilds the rows from ezCal; when ezCal is null, an empty adapter is attached.
	 */
	public void setCalendar(){

		mAdapter = new EventViewAdapter();
		
		if(ezCal != null){
			Map<String, String> cal = ProtocolTools.parseCalendar(ezCal);
			String title = cal.get("T");
			// The title row has no content, so getView hides its second line.
			mAdapter.addItem(title, null);
			String val;
			boolean isAllDay = false;
			val = cal.get("J");
			long lstart = 0;
			long lend = 0;
			if(val != null && val.equals("1")){
				isAllDay = true;
				String vsGMT = cal.get("S");
				Calendar tscal = DateTimeUtil.toCalendar(vsGMT, "yyyyMMddHHmmss");
				Calendar tsGMTcal = DateTimeUtil.toCalendarGMTZero(vsGMT, "yyyyMMddHHmmss");
				Calendar ts = Calendar.getInstance();
				ts.setTimeInMillis(tsGMTcal.getTimeInMillis() + (tsGMTcal.getTimeInMillis() - tscal.getTimeInMillis()));
				// In the all-day branch, lstart and lend come from the local-time parse of S and
				// E, whereas the timed branch below uses the GMT-zero parse.
				lstart = tscal.getTimeInMillis();
				String veGMT = cal.get("E");
				Calendar tecal = DateTimeUtil.toCalendar(veGMT, "yyyyMMddHHmmss");
				Calendar teGMTcal = DateTimeUtil.toCalendarGMTZero(veGMT, "yyyyMMddHHmmss");
				Calendar te = Calendar.getInstance();
				te.setTimeInMillis(teGMTcal.getTimeInMillis() + (teGMTcal.getTimeInMillis() - tecal.getTimeInMillis()));
				lend = tecal.getTimeInMillis();
				if(lend <= lstart) // end not after start: end at 23:59:59 of the start day
					lend = DateTimeUtil.toCalendar(cal.get("S").substring(0, 8)+"235959", "yyyyMMddHHmmss").getTimeInMillis();
			}else{
				val =  cal.get("S");
				// A missing S or E leaves lstart or lend at 0, the epoch.
				if(val != null){
					Calendar tcal2 = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
					lstart = tcal2.getTimeInMillis();
				}
				val =  cal.get("E");
				if(val != null){
					Calendar tcal2 = DateTimeUtil.toCalendarGMTZero(val, "yyyyMMddHHmmss");
					lend = tcal2.getTimeInMillis();
				}
			}
			// For all-day entries getDateDesc shows only the start, so lend affects only timed
			// entries.
			mAdapter.addItem(getString(R.string.lb_common_dateandtime), getDateDesc(isAllDay, new Date(lstart), new Date(lend)));
			
			val = cal.get("R");
			// indexOf > 0 requires "YEARLY" to appear after the first character, as in
			// "FREQ=YEARLY".
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && val != null && val.indexOf("YEARLY") > 0){ 
				// older platforms: drop INTERVAL from yearly rules
				int i = val.indexOf("INTERVAL");
				if(i > 0){
					// Removes the text from INTERVAL through its trailing ';', or to the end when
					// no ';' follows; for example, "FREQ=YEARLY;INTERVAL=1;BYMONTH=3" gives i 12,
					// rem "INTERVAL=1;" and the result "FREQ=YEARLY;BYMONTH=3".
					String rem = val.indexOf(";", i + 8) < 0 ? val.substring(i) : val.substring(i, val.indexOf(";", i + 8) + 1);
					val = val.replace(rem, "");
				}
			}
			// Any rule that is present, even an empty one, adds a repeat row, which is described
			// relative to the start time.
			if(val != null)
				mAdapter.addItem(getString(R.string.lb_common_repeat), ProtocolTools.getRRule2Kor(val, new Date(lstart)));
			val = cal.get("L");
			// Place and explanation rows are skipped when their value is absent or empty.
			if(val != null && val.length() > 0) 
				mAdapter.addItem(getString(R.string.lb_common_place), val);
			val = cal.get("M");
			if(val != null && val.length() > 0)
				mAdapter.addItem(getString(R.string.lb_common_explanation), val);
		}
		
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * All-day shows the start date only. Otherwise it shows "start ~ end", where the end omits
	 * year and month when they match the start, and shows only the time when the whole date
	 * matches.
	 */
	public String getDateDesc(boolean isAllDay, Date start, Date end){
		StringBuilder sb = new StringBuilder();
		if(isAllDay){
			sb.append(DateTimeUtil.getFormatedDate(start, getString(R.string.lb_common_timeview_ymde)));
		}else{
			sb.append(DateTimeUtil.getFormatedDate(start, getString(R.string.lb_common_timeview_ymdeahm))).append(" ~ ");
			// Each part of the end that differs is prefixed in turn, so when both year and month
			// change the end shows year, then month, then day and time.
			if(start.getYear() != end.getYear())
				sb.append(DateTimeUtil.getFormatedDate(end, getString(R.string.lb_common_timeview_y)+" "));
			if(start.getMonth() != end.getMonth())
				sb.append(DateTimeUtil.getFormatedDate(end, getString(R.string.lb_common_timeview_m)+" "));
			// The full end date is printed whenever the day, month or year differs, so the same
			// day number in two different months still shows the date; only an end on the same day
			// shrinks to hour and minute.
			if(start.getDate() != end.getDate() || start.getMonth() != end.getMonth() || start.getYear() != end.getYear())
				sb.append(DateTimeUtil.getFormatedDate(end, getString(R.string.lb_common_timeview_deahm)));
			else
				sb.append(DateTimeUtil.getFormatedDate(end, getString(R.string.lb_common_timeview_hm)));
		}
		return sb.toString();
	}

	/**
	 * One preview row, with the title on the first line and the content on the second.
	 */
	class CVItem {
		public String title;
		public String content;

		public CVItem(String t, String c) {
			super();
			title = t;
			content = c;
		}
	};

	private class EventViewAdapter extends BaseAdapter {
		private ArrayList<CVItem> mData = new ArrayList<CVItem>();
		private LayoutInflater mInflater;

		public EventViewAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(String t, String c) {
			mData.add(new CVItem(t, c));
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public CVItem getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CVItem item = getItem(position);
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.item_2line, null);

			TextView main = (TextView)convertView.findViewById(R.id.mainText);
			main.setTextColor(0xff191970);
			// getDimensionPixelSize already returns pixels, so passing COMPLEX_UNIT_PX keeps the
			// size from being scaled a second time.
			main.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertView.getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_basic));
			TextView sub = (TextView)convertView.findViewById(R.id.subText);
			sub.setTextColor(0xff666666);
			sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertView.getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_basic));

			main.setText(item.title);
			// The second line is hidden when content is null or empty, as for the title row.
			if (item.content != null && item.content.length() != 0) {
				sub.setVisibility(View.VISIBLE);
				sub.setText(item.content);
			}else
				sub.setVisibility(View.GONE);

			convertView.setTag(item);
			return convertView;
		}

	}

}

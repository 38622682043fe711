/*
 * Lists calendar event instances from the system calendar provider, grouped under one label row
 * per day, for a window running from a week before opening to four weeks after. onCreate fixes the
 * window and then either builds the list at once or waits for the read-calendar grant in
 * onRequestPermissionsResult. setCalendar queries that window and fills a fresh EventsAdapter with
 * a header row, date labels, event rows and a footer row. Tapping the header or footer widens the
 * shared from/to window and rebuilds everything, while tapping an event opens its detail screen.
 * An OK result from that screen is passed up before this screen closes.
 */
package com.melrenia.nearbig.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Instances;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarListActivity extends EzActivity {
	
	List<String> mItems = new ArrayList<String>();
	EventsAdapter mAdapter;
	ArrayAdapter<String> mArrayAdapter;
	
	ListView mListView;

	/**
	 * Window bounds in epoch milliseconds; only onCreate sets them from the current time, after
	 * which the click listener can only widen them.
	 */
	long from, to;
	long	now;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// apply the configured screen orientation (SCREEN_MODE)
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Any screen mode other than 1 or 2 leaves rotation to the sensor.
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// Theme and the custom title feature must be set before setContentView, since Android
		// rejects window feature requests once content has been added.
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_simple_activity);
		// The title bar layout can only be installed after setContentView; the right button is
		// hidden because this screen has no second action.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		findViewById(R.id.ctbar_btnright).setVisibility(View.GONE);
		Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btnLeft.setText(R.string.lb_common_schedule);
		
		mListView = (ListView) findViewById(R.id.mylist);
		mListView.setOnItemClickListener(mItemClickListener);
		
		now = new Date().getTime();
		from = now - 60*60*24*7*1000;// 7 days back
		// The 28-day span is 2,419,200,000 ms, beyond int range, so the long literal keeps the
		// product from wrapping; the 7-day span of 604,800,000 ms still fits in an int.
		to = now + 60L*60*24*28*1000;// 28 days ahead
		boolean bREAD_CALENDAR = false;
		bREAD_CALENDAR = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);
		if(!bREAD_CALENDAR){
			// Request code 70001 is matched in onRequestPermissionsResult, which builds the list
			// once the permission is granted.
			AppPermissionUtil.requestPermission(this, null, new String[]{Manifest.permission.READ_CALENDAR}, 70001);
		} else {
			setCalendar();
		}
	}
	
	/**
	 * Rebuilds the whole list for the current from/to window; it runs on start, after the
	 * permission grant and after each widening click. A new adapter replaces the old one, so
	 * earlier rows are dropped rather than merged.
	 */
	public void setCalendar() {
		String strDateFormat = getString(R.string.lb_common_timeview_ymd);
		String strDateFormat2 = getString(R.string.lb_common_timeview_ymde);
		Uri eventsUri = AndroidTools.getCalendarUri("/instances/when");
		Uri.Builder builder = eventsUri.buildUpon();
		// Appending from and then to as path segments limits the provider's answer to instances
		// within that span.
		ContentUris.appendId(builder, from);
		ContentUris.appendId(builder, to);

		mAdapter = new EventsAdapter();
		String t = String.format(getString(R.string.msg_cenc_cla_ymd_after_schedule_press), DateTimeUtil.getFormatedDate(new Date(from), strDateFormat));
		// Header row: its id "-1" becomes -1 in getItemId, which the click listener takes as "load
		// one more week back". Type 0 equals TYPE_LABEL_HEADER.
		mAdapter.addItem(0, "-1", t, null, null, false, false);

		ContentResolver cr = getContentResolver();

		// The column indices read below follow this projection order (0 _ID, 1 TITLE, 2 BEGIN, 4
		// ALL_DAY, 5 EVENT_LOCATION, 6 RRULE, 7 HAS_ALARM), so reordering it breaks every
		// getString and getLong call. Sorting by start day and then start minute keeps each day's
		// instances together, which the date label step depends on.
		Cursor instanceCursor = cr.query(builder.build(), 
				new String[] {Instances._ID, Instances.TITLE, 
			Instances.BEGIN, Instances.END, Instances.ALL_DAY, 
			Instances.EVENT_LOCATION, Instances.RRULE, Instances.HAS_ALARM, Instances.START_DAY}, 
			null, null, Instances.START_DAY+" ASC, "+ Instances.START_MINUTE+" ASC"); 

		int cDate = 0;

		while (instanceCursor.moveToNext()) {
			Date dTime;
			String _id = instanceCursor.getString(0);
			String title = instanceCursor.getString(1);
			String locat = instanceCursor.getString(5);
			// Any non-null recurrence rule marks the row as repeating.
			boolean isRepeat = instanceCursor.getString(6) != null;
			// HAS_ALARM and ALL_DAY are read as text, and anything other than "0" counts as set.
			boolean isAlarm = !instanceCursor.getString(7).equals("0");
			boolean isAllDay;
			if(!instanceCursor.getString(4).equals("0")) {
				isAllDay = true;
			}else{
				isAllDay = false;
			}
			
			dTime = new Date(instanceCursor.getLong(2));
			if(isAllDay){
				// all-day events are stored in UTC; reinterpret as local time
				String temp = DateTimeUtil.getFormatedDateGMTZero(dTime, "yyyyMMddHHmmss");
				Calendar tcal = DateTimeUtil.toCalendar(temp, "yyyyMMddHHmmss");
				dTime = new Date(tcal.getTimeInMillis());
			}
			
			// Year, month and day are compared as one key. cDate starts at 0, which no such key equals,
			// so the first event always gets a label.
			int dKey = dTime.getYear() * 10000 + dTime.getMonth() * 100 + dTime.getDate();
			// Month*100+day is at most 1131, below 10000, so keys from different years never
			// collide; for example, month 0 day 31 adds 31 and month 1 day 1 adds 101.
			if (cDate != dKey) {
				cDate = dKey;
				// Date labels carry id "-3", which matches no branch in the click listener, so
				// tapping one does nothing.
				mAdapter.addItem(TYPE_LABEL_DATE, "-3", DateTimeUtil.getFormatedDate(dTime, strDateFormat2), null, null, false, false);
			}
			
			if(isAllDay){
				t = getString(R.string.lb_common_day_all);
			}else{
				t = DateTimeUtil.getFormatedDate(dTime, "a HH:mm");
			}
			// Event rows carry the instance _ID, a positive number, so a tap reaches the listener
			// with id > 0.
			mAdapter.addItem(TYPE_ITEM, _id, title, locat, t, isRepeat, isAlarm);
		}

		instanceCursor.close();
		t = String.format(getString(R.string.msg_cenc_cla_ymd_until_schedule_press), DateTimeUtil.getFormatedDate(new Date(to), strDateFormat));
		// Footer row: its id "-2" becomes -2, which the listener takes as "extend four more weeks
		// ahead".
		mAdapter.addItem(TYPE_LABEL_FOOTER, "-2", t, null, null, false, false);
		// The adapter is attached only after all rows are added, so the notifyDataSetChanged calls
		// inside addItem have no list to redraw until this point.
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Dispatches on the id from EventsAdapter.getItemId, not on position: -1 is the header, -2 the
	 * footer and a positive value an event, while 0 and -3 fall through.
	 */
	OnItemClickListener mItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			if(id == -1){
				// Moves the start back another week and rebuilds, so the window keeps growing.
				from -= 60*60*24*7*1000;// 7 days back
				setCalendar();
			}else if(id == -2){
				to += 60L*60*24*28*1000;// 28 days ahead
				setCalendar();
			}else if(id > 0) {
				Intent mIntent = new Intent(CalendarListActivity.this, CalendarViewActivity.class);
				// The detail screen receives the instance id together with the current window
				// bounds; request code 1 is the one onActivityResult forwards.
				mIntent.putExtra("inst_id", id);
				mIntent.putExtra("from", from);
				mIntent.putExtra("to", to);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(mIntent, 1);
			}

		}
	};

	/**
	 * Row kinds are stored in EventItem._type and returned by getItemViewType. Every value must
	 * stay below TYPE_MAX_COUNT, which getViewTypeCount reports; TYPE_ITEM is the largest at 3, so
	 * the count is 4.
	 */
	final private static int TYPE_LABEL_HEADER = 0;
	final private static int TYPE_LABEL_FOOTER = 1;
	final private static int TYPE_ITEM = 3;
	final private static int TYPE_LABEL_DATE = 2;

	final private static int TYPE_MAX_COUNT = TYPE_ITEM + 1;

	/**
	 * Label rows use only _type, _id and mainText; event rows also use subText for the location,
	 * time, and both icon flags.
	 */
	class EventItem {
		public String mainText;
		boolean isRepeat, isAlrim;
		public String subText;
		public int _type;
		public String time;
		public String _id;

		public EventItem(int type, String id, String m, String s, String ti, boolean repeat, boolean alrim) {
			super();
			_type = type;
			_id = id;
			mainText = m;
			subText = s;
			time = ti;
			isRepeat = repeat;
			isAlrim = alrim;
		}
	}

	private class EventsAdapter extends BaseAdapter {
		private ArrayList<EventItem> mData = new ArrayList<EventItem>();
		private LayoutInflater mInflater;

		public EventsAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(int type, String id, String main, String sub, String time, boolean repeat, boolean alrim) {
			mData.add(new EventItem(type, id, main, sub, time, repeat, alrim));
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return mData.get(position)._type;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public EventItem getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A null or unparseable id falls back to 0, which the click listener ignores.
			String sid = getItem(position)._id;
			long id = 0;
			try {
				id = Long.parseLong(sid);
			} catch (Exception e) {
			}
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EventItem item = getItem(position);
			int type = item._type;
			// All four row kinds inflate the same calendar_item layout, so a recycled view of any
			// kind can come back here; each case therefore sets the visibility of both sub-layouts
			// to undo what the previous row left.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.calendar_item, null);

			LinearLayout lyoutLabel = (LinearLayout)convertView.findViewById(R.id.item_label_layout);
			LinearLayout lyoutContent = (LinearLayout)convertView.findViewById(R.id.item_content_layout);

			switch (type) {
				case TYPE_LABEL_HEADER:
				case TYPE_LABEL_FOOTER:
				case TYPE_LABEL_DATE:
					lyoutContent.setVisibility(View.GONE);
					lyoutLabel.setVisibility(View.VISIBLE);
					TextView tvLabel = ((TextView)convertView.findViewById(R.id.tvLabelTitle));
					if(type == TYPE_LABEL_DATE){
						// Date labels use a fixed ARGB background with black text, while the
						// header and footer use the colour resources.
						lyoutLabel.setBackgroundColor(0xff4682b4);
						tvLabel.setTextColor(Color.BLACK);
					}else{
						lyoutLabel.setBackgroundColor(getResources().getColor(R.color.nearbig_listview_label_bg_color));
						tvLabel.setTextColor(getResources().getColor(R.color.nearbig_listview_label_font_color));
					}
					tvLabel.setText(item.mainText);
					break;
				case TYPE_ITEM:
					lyoutLabel.setVisibility(View.GONE);
					lyoutContent.setVisibility(View.VISIBLE);
					((TextView)convertView.findViewById(R.id.tvTime)).setText(item.time);
					((TextView)convertView.findViewById(R.id.tvTitle)).setText(item.mainText);
					((TextView)convertView.findViewById(R.id.tvInfo)).setText(item.subText);
					// Both icons are explicitly shown or hidden on every bind, for the same
					// recycling reason.
					if(item.isRepeat){
						((ImageView)convertView.findViewById(R.id.ivRepeat)).setVisibility(View.VISIBLE);
					}else{
						((ImageView)convertView.findViewById(R.id.ivRepeat)).setVisibility(View.GONE);
					}
					if(item.isAlrim){
						((ImageView)convertView.findViewById(R.id.ivAlrim)).setVisibility(View.VISIBLE);
					}else{
						((ImageView)convertView.findViewById(R.id.ivAlrim)).setVisibility(View.GONE);
					}
					break;
			}

			convertView.setTag(item);
			return convertView;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the detail screen (request code 1) is forwarded to this screen's
		// caller, and this screen then closes; other results leave the list as it is.
		if(resultCode == Activity.RESULT_OK){
			switch(requestCode){
				case 1:
					setResult(RESULT_OK, data);
					finish();
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The list is built as soon as READ_CALENDAR shows as granted among the results; if it was
		// denied or absent, the screen is left through onBackPressed.
		if(requestCode == 70001){
			int perCnt = permissions != null ? permissions.length : 0;
			for (int i = 0; i < perCnt; i++) {
				String permisson = permissions[i];
				if (Manifest.permission.READ_CALENDAR.equals(permisson) && grantResults != null && grantResults.length > i && grantResults[i]==PackageManager.PERMISSION_GRANTED) {
					setCalendar();
					return;
				}
			}
			onBackPressed();
		}
	}
}

/*
 * Shows one calendar event instance, read from the calendar provider's instances table, as a list
 * of title and value rows, and builds a compact KEY:value; string describing the same event.
 * onCreate sets the orientation and a custom title bar with two buttons, reads the instance id and
 * time window from the launching intent, then calls setCalendar. setCalendar queries the instance,
 * fills EventViewAdapter with display rows and stores the encoded string in sendCalendar. The
 * right button hands that string back to the caller as the "iCalendar" extra with RESULT_OK; the
 * left button returns RESULT_CANCELED with no data.
 */
package com.melrenia.nearbig.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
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
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.CalendarUtil;
import com.melrenia.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarViewActivity extends EzActivity {
	
	ListView mListView;
	ArrayAdapter<String> mArrayAdapter;
	List<String> mItems = new ArrayList<String>();
	EventViewAdapter mAdapter;
	
	/**
	 * Taken from the queried instance row and used as the filter when looking up that event's
	 * reminders.
	 */
	long event_id = 0L;
	long inst_id = 0L;
	/**
	 * Bounds of the time window appended to the instances URI; both come from the intent and
	 * default to 0.
	 */
	long from = 0L;
	long to = 0L;
	
	/**
	 * Null until setCalendar runs; stays an empty string when no instance row matches.
	 */
	String sendCalendar = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// orientation follows the configured screen mode
		NMConfiguration conf = NMConfiguration.getInstance(this);
		 
		// Screen mode 1 forces portrait, 2 forces landscape, and any other value lets the sensor
		// decide.
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	 	} else if (conf.getScreenMode() == 2) {
	 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	 	} else {
	 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	 	}
		
        // The theme and the custom-title feature must be set before super.onCreate and
        // setContentView, because window features cannot be requested once content is set.
        setTheme(R.style.custom_titlebar);            
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_event_view);
        
    	// The custom title layout is installed only after setContentView, and the two buttons are
    	// looked up afterwards because they live in that title layout.
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);                
        Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
        btnLeft.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {

        		CalendarViewActivity.this.setResult(Activity.RESULT_CANCELED);
        		CalendarViewActivity.this.finish();
        			
        	}
        });
        btnLeft.setText(R.string.lb_common_schedule);
        	
        Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
        btnRight.setText(R.string.lb_ok);
        btnRight.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
                
        		// The extra may be an empty string if no event was found, since sendCalendar is
        		// always assigned by setCalendar.
        		Intent i = new Intent();
        		i.putExtra("iCalendar", sendCalendar);
        		CalendarViewActivity.this.setResult(RESULT_OK, i);
        		CalendarViewActivity.this.finish();
        			
        	}
        });
        
        mListView = (ListView)findViewById(R.id.mylist);
        
        // A missing extra yields 0, which makes the selection Instances._id=0.
        inst_id = getIntent().getLongExtra("inst_id", 0L);
        from = getIntent().getLongExtra("from", 0L);
        to = getIntent().getLongExtra("to", 0L);
        
        setCalendar();
    }
	
	/**
	 * Runs one provider query, reads only the first matching row, and feeds each field both to the
	 * display adapter and to the KEY:value; string, in a fixed key order.
	 */
	public void setCalendar() {
		
		mAdapter = new EventViewAdapter();
        
        Uri.Builder builder;
        // Produces the instances/when URI with from then to as path segments, so the instance is
        // found only if it falls in that window.
        builder = AndroidTools.getCalendarUri("/instances/when").buildUpon();
        ContentUris.appendId(builder, from);
        ContentUris.appendId(builder, to);
        ContentResolver cr = getContentResolver();
        Cursor instanceCursor = cr.query(builder.build(), null, "Instances._id=" + inst_id, null, null);
        
        StringBuilder sbCal = new StringBuilder();        
        
        // With no cursor or no row, sbCal stays empty and the list shows nothing.
        if(instanceCursor  != null && instanceCursor.moveToFirst()) {
            
            int colEvent_id = instanceCursor.getColumnIndex("event_id");
            int colTitle = instanceCursor.getColumnIndex("title");
            int colDtstart = instanceCursor.getColumnIndex("dtstart");
            int colDtend = instanceCursor.getColumnIndex("dtend");
            int colDuration = instanceCursor.getColumnIndex("duration");
            int colBegin = instanceCursor.getColumnIndex("begin");
            int colEnd = instanceCursor.getColumnIndex("end");
            int colAllDay = instanceCursor.getColumnIndex("allDay");
            int colRrule = instanceCursor.getColumnIndex("rrule");
            int colEventLocation = instanceCursor.getColumnIndex("eventLocation");
            int colDescription = instanceCursor.getColumnIndex("description");
            int colEventTimezone = instanceCursor.getColumnIndex("eventTimezone");
            int colHasAlarm = instanceCursor.getColumnIndex("hasAlarm");
            int colLunar = instanceCursor.getColumnIndex("lunar");
            
            if(colEventTimezone >= 0 && !instanceCursor.isNull(colEventTimezone)) {
            	System.out.println("eventTimezone:" + instanceCursor.getString(colEventTimezone));
            }
            
            event_id = instanceCursor.getLong(colEvent_id);
            
            // each field is appended as KEY:value; to the outgoing calendar string
            String text = instanceCursor.getString(colTitle);
            // Title row has null content, so getView hides the second line and shows only the
            // title.
            mAdapter.addItem(text, null);
            // A null title is encoded as an empty byte array; the text uses the platform default
            // charset before ByteUtils.toHexString.
            sbCal.append("T:").append(ByteUtils.toHexString((text != null ? text : "").getBytes())).append(";");
            
            // dtstart and dtend belong to the event, while begin and end belong to this instance;
            // the display row uses the instance times, and the encoded string uses the event
            // times.
            Date dtstart = new Date(instanceCursor.getLong(colDtstart));
            long lend = instanceCursor.getLong(colDtend);
            String sduration = instanceCursor.getString(colDuration);
            Date begin = new Date(instanceCursor.getLong(colBegin));
            Date end = new Date(instanceCursor.getLong(colEnd));
            instanceCursor.getString(colAllDay);
            // Any stored value other than "0" counts as all-day.
            boolean allday = !(instanceCursor.getString(colAllDay).equals("0"));
            mAdapter.addItem(getString(R.string.lb_common_dateandtime), getDateDesc(allday, begin, end));
            
            if(allday) {
                sbCal.append("S:").append(DateTimeUtil.getFormatedDateGMTZero(dtstart, "yyyyMMddHHmmss")).append(";");
            } else {
                sbCal.append("S:").append(DateTimeUtil.getFormatedDateGMTZero(dtstart, "yyyyMMddHHmmss")).append(";");
            }
            
            Date dtend = null;
            // When dtend is 0 the end comes from the duration string, whose parsed value is added
            // to dtstart's millisecond time, so it is used as milliseconds.
            if(lend == 0) {
                dtend = new Date(dtstart.getTime() + ProtocolTools.parseRFC2445Duration(sduration));
            } else {
                dtend = new Date(lend);
            }
            
            if(allday) {
                // When the end is not after the start, the event ends on the start day at
                // 235959, e.g. "yyyyMMdd" + "235959".
                if(dtend.getTime() <= dtstart.getTime()) {
                    sbCal.append("E:").append(DateTimeUtil.getFormatedDateGMTZero(dtstart, "yyyyMMdd") + "235959").append(";");
                } else {
                    // An all-day event that ends after its start keeps its full end timestamp.
                    sbCal.append("E:").append(DateTimeUtil.getFormatedDateGMTZero(dtend, "yyyyMMddHHmmss")).append(";");
                }
            } else {
                sbCal.append("E:").append(DateTimeUtil.getFormatedDateGMTZero(dtend, "yyyyMMddHHmmss")).append(";");
            }
            
            // J carries the all-day flag as 1 or 0.
            if(allday) {
                sbCal.append("J:1").append(";");
            } else {
                sbCal.append("J:0").append(";");
            }
            
            String rrule = instanceCursor.getString(colRrule);
            // R is written only when a recurrence rule exists, and its display row is built from
            // the rule together with dtstart.
            if(rrule != null) {
                mAdapter.addItem(getString(R.string.lb_common_repeat), ProtocolTools.getRRule2Kor(rrule, dtstart));
                sbCal.append("R:").append(ByteUtils.toHexString(rrule.getBytes())).append(";");
            }
            System.out.println("$$$$$RRULE[" + rrule + "]");

            text = instanceCursor.getString(colEventLocation);
            // L and M are written only for non-empty text, hex-encoded like the title.
            if(text != null && text.length() > 0) {
                mAdapter.addItem(getString(R.string.lb_common_place), text);
                sbCal.append("L:").append(ByteUtils.toHexString(text.getBytes())).append(";");
            }
            
            text = instanceCursor.getString(colDescription);
            if(text != null && text.length() > 0) {
                mAdapter.addItem(getString(R.string.lb_common_explanation), text);
                sbCal.append("M:").append(ByteUtils.toHexString(text.getBytes())).append(";");
            }
            
            instanceCursor.getString(colEventTimezone);
            
            String hasAlarm = instanceCursor.getString(colHasAlarm);
            // Reminders are queried only when hasAlarm is not "0".
            if(hasAlarm.equals("0") == false) {

            	// The projection puts minutes at index 1, which is why the loop reads getInt(1).
            	Cursor reminderCursor = cr.query(AndroidTools.getCalendarUri("/reminders").buildUpon().build(), new String[]{ "event_id", "minutes" }, "event_id="+event_id, null, null);
   		
                if(reminderCursor  != null) {
                	String alrimList = null;
                	reminderCursor.moveToFirst();
                	
                	// Negative minutes and unconvertible values are skipped, and the rest are
                	// joined with commas, e.g. two reminders converting to a and b give I:a,b;
                	// (unlike the text fields, this value is not hex-encoded).
                	while ( !reminderCursor.isAfterLast()) {
                		int alrimTime = reminderCursor.getInt(1);
                		if(alrimTime >= 0) {
                			String alrimStr = CalendarUtil.parseAlrimStrFromAlrimMinutes(alrimTime);
                			if(alrimStr != null) {
                				if(alrimList != null) {
                					alrimList = alrimList + "," + alrimStr;
                				} else {
                					alrimList = alrimStr;
                				}
                			}
                		}
                		reminderCursor.moveToNext();
                	}
                	if(alrimList != null) {
                		sbCal.append("I:").append(alrimList).append(";");
                	}
                	reminderCursor.close();
                }
            }

            // The lunar column may be absent from the provider, so IL is written only when the
            // column exists and holds a value.
            if(colLunar >= 0 && !instanceCursor.isNull(colLunar)) {
            	int lunar = instanceCursor.getInt(colLunar);
            	sbCal.append("IL:").append(lunar).append(";");
            }
            
        }
        if(instanceCursor != null) {
            instanceCursor.close();
        }
        
        sendCalendar = sbCal.toString();
        
        // The adapter is attached only after all rows have been added.
        mListView.setAdapter(mAdapter);
	    mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * All-day events show only the start, formatted in GMT; timed events show the full local
	 * start, then " ~ ", then only the end parts that differ from the start. For example, a
	 * 10:00–11:00 event on a single day shows the full start and then just the end's hour and
	 * minute, while crossing into a new month adds the month part and the day-and-time part.
	 */
	public String getDateDesc(boolean allday, Date start, Date end) {
	    String dateStr = null;
	    if(allday) {
	        dateStr = DateTimeUtil.getFormatedDateGMTZero(start, getString(R.string.lb_common_timeview_ymde));
	    } else {
	        StringBuilder sb = new StringBuilder();
	        sb.append(DateTimeUtil.getFormatedDate(start, getString(R.string.lb_common_timeview_ymdeahm))).append(" ~ ");
	        // The Date getters used for these comparisons use the local time zone, the same one
	        // getFormatedDate formats in.
	        if(start.getYear() != end.getYear()) {
	            sb.append(DateTimeUtil.getFormatedDate(end, getString(R.string.lb_common_timeview_y) + " "));
	        }
	        if(start.getMonth() != end.getMonth()) {
	            sb.append(DateTimeUtil.getFormatedDate(end, getString(R.string.lb_common_timeview_m) + " "));
	        }
	        if(start.getDate() != end.getDate() || start.getMonth() != end.getMonth() || start.getYear() != end.getYear()) {
	            sb.append(DateTimeUtil.getFormatedDate(end, getString(R.string.lb_common_timeview_deahm)));
	        } else {
	            sb.append(DateTimeUtil.getFormatedDate(end, getString(R.string.lb_common_timeview_hm)));
	        }
	        dateStr = sb.toString();
	    }
	    return dateStr;
	}
	
	/**
	 * One display row; a null or empty content makes it a single-line row.
	 */
	class CVItem {
		public CVItem(String itemTitle, String itemContent) {
			title = itemTitle;
			content = itemContent;
			
		}
		public String title;
		public String content;
	}
	/**
	 * Holds the rows added by setCalendar in insertion order and renders each one with the
	 * item_2line layout.
	 */
	private class EventViewAdapter extends BaseAdapter {
		private ArrayList<CVItem> mData = new ArrayList<CVItem>();
		private LayoutInflater mInflater;
		
		public EventViewAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Each add notifies listeners immediately, so rows added before setAdapter are picked up
		 * when the list attaches.
		 */
		public void addItem(String title, String content) {
			CVItem newItem = new CVItem(title, content);
			
			mData.add(newItem);
			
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
			// Row ids are simply positions, since rows are never removed or reordered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CVItem item = getItem(position);
			
			// Recycled views are reused, so every styling call below is repeated for each bind
			// rather than only on inflation.
			if(convertView == null) { 
				convertView = mInflater.inflate(R.layout.item_2line, null);
			}
			
			TextView main = (TextView)convertView.findViewById(R.id.mainText);
			main.setTextColor(0xff191970);
			main.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertView.getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_basic));
			
			TextView sub = (TextView)convertView.findViewById(R.id.subText);
			sub.setTextColor(0xff666666);
			sub.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertView.getContext().getResources().getDimensionPixelSize(R.dimen.font_size_label_basic));
			
			main.setText(item.title);
			
			// The visibility is reset both ways because a recycled view may have hidden the sub
			// line for an earlier row.
			if(item.content != null && item.content.length() != 0) {
				sub.setVisibility(View.VISIBLE);
				sub.setText(item.content);
			} else {
				sub.setVisibility(View.GONE);
			}
			
			// The tag lets callers get this row's item from the view.
			convertView.setTag(item);
			return convertView;
		}
		
	}
}

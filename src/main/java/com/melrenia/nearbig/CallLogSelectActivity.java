/*
 * Shows the device call log in a list and returns the chosen entries to the calling activity as an
 * ArrayList of "name:number" strings under the "_retVal" extra. The intent action picks the mode;
 * a missing action means multiple pick. Multiple pick shows checkboxes, collects toggled rows in
 * mCheckLog and returns them from the right title button. Any other action hides that button and
 * returns on the first row tap. The inner adapter looks up column indexes once and reuses them
 * when binding rows and building items, and the activity closes the cursor it opened in onDestroy.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;

public class CallLogSelectActivity extends EzActivity {
	/**
	 * Action from the launching intent, or the multiple-pick default; onCreate and bindView
	 * compare it to choose between checkbox and single-tap behaviour.
	 */
	String _action;
	private Cursor mDBCursor = null;
	/**
	 * Entries are "name:number", with the name falling back to the number, which is the same
	 * format getItem builds, so contains/remove match. Example: no cached name and number
	 * 01012345678 gives "01012345678:01012345678".
	 */
	private ArrayList<String> mCheckLog = new ArrayList<String>();
	private ListView mListView;
	private CallLogDBAdapter mAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		NMConfiguration conf=NMConfiguration.getInstance(this);
		if (conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		// The theme and the custom-title feature are set before super.onCreate and setContentView,
		// because Android rejects window features requested after content is added.
		setTheme(R.style.custom_titlebar);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_simple_activity);
        // The custom title layout can only be installed after setContentView, once the feature has
        // been granted.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        
		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		_action = getIntent().getAction();
		if (_action == null)
			_action = "ez.ACTION_MULTIPLE_PICK";
		
        btnLeft.setText(R.string.lb_cen_clsa_callrecord_user_select);
		Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
		if (_action.equals("ez.ACTION_MULTIPLE_PICK")) {
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent ir=new Intent();
					// Sends every checked entry; with nothing checked the list is empty but the
					// result is still RESULT_OK.
					ir.putExtra("_retVal",mCheckLog);
					    
					setResult(Activity.RESULT_OK,ir);
					finish();
				}
			});
			btnRight.setText(R.string.lb_common_done);
		} else {
			btnRight.setVisibility(View.INVISIBLE);
		}
		
		mListView = (ListView) findViewById(R.id.mylist);
		// Only single-pick mode listens for row taps; in multiple-pick mode selection comes from
		// checkbox clicks handled by the adapter's onClick.
		if (!_action.equals("ez.ACTION_MULTIPLE_PICK"))
			mListView.setOnItemClickListener(mItemSingleClickListener);
        
		// A null projection returns all columns, which the adapter looks up by name; the selection
		// keeps numbers longer than 7 characters, and rows are sorted newest first by DATE.
		mDBCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, " length(number)>7 ", null, CallLog.Calls.DATE + " DESC");
		mAdapter  = new CallLogDBAdapter(CallLogSelectActivity.this, R.layout.item_2line, mDBCursor);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		mDBCursor.close();
		super.onDestroy();
	}
	
	AdapterView.OnItemClickListener mItemSingleClickListener =
		new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// getItem moves the cursor to the tapped position and builds the "name:number" string
			// from it.
			String item = mAdapter.getItem(position);
			
			// Checkboxes are hidden in this mode, so the list normally holds just this entry when
			// it is returned.
			mCheckLog.add(item);
		
			Intent ir=new Intent();
			ir.putExtra("_retVal",mCheckLog);
		    
			setResult(Activity.RESULT_OK,ir);
			finish();
		}
	};
	
	/**
	 * Binds each call-log row to a two-line item with a checkbox, and also acts as the click
	 * listener for those checkboxes.
	 */
	class CallLogDBAdapter extends CursorAdapter implements View.OnClickListener {
		private int mResource;
		private int idxName;
		private int idxNumber;
		private int idxDate;
		private int idxType;
		
		public CallLogDBAdapter(Context context, int layoutResource, Cursor cursor) {
			super(context, cursor);
			
			mResource = layoutResource;
			
			// Indexes are resolved once against the cursor passed in, so it must be non-null and
			// contain these call-log columns.
			idxType   = cursor.getColumnIndex(CallLog.Calls.TYPE);
			idxName   = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
			idxNumber = cursor.getColumnIndex(CallLog.Calls.NUMBER);
			idxDate   = cursor.getColumnIndex(CallLog.Calls.DATE);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			CheckBox cb     = (CheckBox) convertView.findViewById(R.id.CheckBox01);
			TextView tvName = (TextView) convertView.findViewById(R.id.mainText);
			TextView tvInfo = (TextView) convertView.findViewById(R.id.subText);
			
			int type = cursor.getInt(idxType);
			String Name=cursor.getString(idxName);
			String phone=cursor.getString(idxNumber);
			// Name falls back to the number, so a row without a cached name is keyed and shown by
			// its number.
			if (Name == null) {
				Name = phone;
			}
			
			if (_action.equals("ez.ACTION_MULTIPLE_PICK")) {
				// The tag is the selection key used by onClick; it stays null only when both name
				// and number are null, and onClick then ignores the click.
				if (Name == null)
					cb.setTag(null);
				else
					cb.setTag(Name +":"+phone);
				
				// Row views are recycled, so the checked state is set again from mCheckLog on
				// every bind; otherwise a reused checkbox would keep the previous row's state.
				if (!mCheckLog.contains(cb.getTag()))
					cb.setChecked(false);
				else
					cb.setChecked(true);
			
				cb.setVisibility(View.VISIBLE);
			} else {
				cb.setVisibility(View.GONE);
			}
			
			long time=cursor.getLong(idxDate);
			
			// Placeholder text only for display; the tag was already decided above.
			if (Name == null)
				Name = getString(R.string.lb_cen_clsa_number_info_none);
			
			cb.setOnClickListener(this);
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimensionPixelSize(R.dimen.font_size_label_basic));
			tvName.setText(Name);
			
			tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimensionPixelSize(R.dimen.font_size_label_micro));
			// Incoming and outgoing calls get their own arrow icons; every other call type shares
			// the dotted red arrow.
			if (type == CallLog.Calls.INCOMING_TYPE) {
				tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left_red, 0, 0, 0);
			} else if (type == CallLog.Calls.OUTGOING_TYPE) {
				tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right_green, 0, 0, 0);
			} else {
				tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_left_red_dot, 0, 0, 0);
			}
			tvInfo.setText("  " + DateTimeUtil.getFormatStr4List(CallLogSelectActivity.this, new Date(time)));
		}

	    @Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
	        View convertView = inflater.inflate(mResource, parent, false);
	        bindView(convertView, context, cursor);
	        
	        return convertView;
	    }
	    
	    @Override
	    public String getItem(int position) {
	    	// Moves the adapter's shared cursor; the string is built from whatever row the cursor
	    	// is then on.
	    	getCursor().moveToPosition(position);
	    	
			String Name=getCursor().getString(idxName);
			String phone=getCursor().getString(idxNumber);
			if (Name == null)
				Name = phone;
			
	    	return Name +":" + phone;
	    }
	    
		@Override
		public void onClick(View v) {
			if (v.getTag() == null)
				return;
			
			String data=(String)v.getTag();
			boolean bCheck=false;

			// Only a CheckBox can set bCheck, so a click from any other tagged view removes the
			// entry.
			if (v instanceof CheckBox) {
				data=(String)v.getTag();
				bCheck=((CheckBox)v).isChecked();
			}
			
			// The contains check keeps the list free of duplicates; remove drops the first
			// matching string.
			if (bCheck) {
				if (!mCheckLog.contains(data))
					mCheckLog.add(data);
			} else {
				if (mCheckLog.contains(data))
					mCheckLog.remove(data);
			}
		}
	};
	
	public void ShowMessage(String str)
	{
		Toast.makeText(CallLogSelectActivity.this, str, Toast.LENGTH_SHORT).show();
	}
}

/*
 * Shows two cyclic wheels for hour (0–23) and minute (0–59), starting at the values given to
 * setTime. When OK is pressed, it passes the selection to the listener as an HHmm string plus its
 * two numbers, then closes.
 */
package com.melrenia.nearbig.calendar;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrenia.nearbig.R;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelTimePickerDialog extends DialogFragment {
	
	public interface OnSelectedTimeListener {
		public void onSelectedTime(String time,int hour,int minute);
	}
	
	Context context;
	OnSelectedTimeListener onSelectedTimeListener;
	
	/**
	 * These values are applied only in onCreateView, so setTime must be called before the view is
	 * created to take effect.
	 */
	int selHour = 0,selMin = 0;
	
	public WheelTimePickerDialog() {
		
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setOnSelectedTimeListener(OnSelectedTimeListener listener) {
		this.onSelectedTimeListener = listener;
	}
	
	public void setTime(int hour,int minute) {
		this.selHour = hour;
		this.selMin = minute;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.wheel_time_picker_dialog_layout, container, false);
		
		final WheelView wvHour = (WheelView)mView.findViewById(R.id.wvHour);
		final WheelView wvMinute = (WheelView)mView.findViewById(R.id.wvMinute);

		Button positiveButton = (Button) mView.findViewById(R.id.positiveButton);
		Button neutralButton = (Button) mView.findViewById(R.id.neutralButton);
		Button negativeButton = (Button) mView.findViewById(R.id.negativeButton);
		
		positiveButton.setText(R.string.lb_ok);
		neutralButton.setVisibility(View.GONE);
		negativeButton.setText(R.string.lb_cancel);
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onSelectedTimeListener!=null) {
					// Pads each part to two digits: hour 7 and minute 5 give "0705", and a zero
					// part gives "00".
					int ihour = wvHour.getCurrentItem();
					int imin = wvMinute.getCurrentItem();
					String hm = "";
					if(ihour>9) hm = String.valueOf(ihour);
					else if(ihour>0) hm = "0" + String.valueOf(ihour);
					else hm = "00";
					if(imin>9) hm = hm + String.valueOf(imin);
					else if(imin>0) hm = hm + "0" + String.valueOf(imin);
					else hm += "00";
					onSelectedTimeListener.onSelectedTime(hm, ihour, imin);
				}
				// Closes on OK whether or not a listener is set.
				dismiss();
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Both ranges start at 0, so a wheel index equals the hour or minute it shows, which is
		// what setCurrentItem and getCurrentItem rely on.
		wvHour.setViewAdapter(new NumericWheelAdapter(context, 0, 23, "%02d"));
		wvHour.setCyclic(true);
		wvMinute.setViewAdapter(new NumericWheelAdapter(context, 0, 59, "%02d"));
		wvMinute.setCyclic(true);

		wvHour.setCurrentItem(selHour);
		wvMinute.setCurrentItem(selMin);
			
		return mView;
	}
}

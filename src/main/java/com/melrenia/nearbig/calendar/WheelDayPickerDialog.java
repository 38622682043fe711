/*
 * Lets the user pick a date on three cyclic wheels (year, month, day) in either the solar or the
 * lunar calendar, switched by a checkbox, and reports the choice to a listener when OK is pressed.
 * Callers set the context, listener and starting date before the view is created. onCreateView
 * builds the wheels, calls initDate, and only then attaches the wheel listener. Moving the year or
 * month wheel rebuilds the month and day label lists through changeYear and changeMonth. Those
 * methods share the arrMonth, arrMaxDayMonth and leapMonth state with changeLunar, which converts
 * the shown date whenever the checkbox flips.
 */
package com.melrenia.nearbig.calendar;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melrenia.nearbig.R;
import com.melrenia.util.SunLunarConverter;

import java.util.ArrayList;
import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelDayPickerDialog extends DialogFragment {
	
	/**
	 * Receives the chosen date as a yyyyMMdd string plus its parts; for lunar picks the month is
	 * the lunar month number, and isLeap marks the leap month.
	 */
	public interface OnSelectedDayListener {
		public void onSelectedDay(String dateYmd, int year, int month, int day, boolean isLunar, boolean isLeap);
	}
	
	Context context;
	OnSelectedDayListener onSelectedDayListener;
	WheelView wvYear;
	/**
	 * Labels for years 1900 to 2100 that are never rebuilt, so a year wheel index is always the
	 * year minus 1900.
	 */
	ArrayList<String> arrYear = new ArrayList<String>();
	WheelView wvMonth;
	/**
	 * Month labels on the wheel; in a lunar leap year a 13th entry, the leap label, is inserted
	 * right after its base month.
	 */
	ArrayList<String> arrMonth = new ArrayList<String>();
	/**
	 * Lunar month lengths, kept index-aligned with arrMonth so changeMonth can look up the length
	 * of the selected entry.
	 */
	ArrayList<String> arrMaxDayMonth = new ArrayList<String>();
	/**
	 * Lunar month that is followed by a leap month in the year last built by changeYear, or 0 if
	 * there is none; changeLunar's lunar-to-solar path relies on it still holding that lunar
	 * year's value.
	 */
	int leapMonth = 0;
	WheelView wvDay;
	ArrayList<String> arrDay = new ArrayList<String>();
	CheckBox cb_lunar;
	ArrayWheelAdapter adapterYear, adapterMonth, adapterDay;
	
	/**
	 * Starting date, always read as a solar date; initDate converts it to lunar when selIsLunar is
	 * set.
	 */
	int selYear=0, selMonth=0, selDay=0;
	boolean selIsLunar = false;
	
	boolean _lunarChangdable = true;
	
	SunLunarConverter sunLunarConverter = new SunLunarConverter();
	
	/**
	 * Fills the default solar lists; day labels stop at 30 here, and changeMonth replaces them
	 * with the real month length during initDate.
	 */
	public WheelDayPickerDialog() {
		for(int i=1900;i<2101;i++) {
			arrYear.add(String.valueOf(i));
		}
		
		for(int i=1;i<13;i++) {
			if(i<10) arrMonth.add("0" +String.valueOf(i));
			else arrMonth.add(String.valueOf(i));
		}
		
		for(int i=1;i<31;i++) {
			if(i<10) arrDay.add("0" +String.valueOf(i));
			else arrDay.add(String.valueOf(i));
		}
		
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setOnSelectedDayListener(OnSelectedDayListener listener) {
		this.onSelectedDayListener = listener;
	}
	
	public void setDate(int year,int month,int day,boolean isLunar) {
		this.selYear = year;
		this.selMonth = month;
		this.selDay = day;
		this.selIsLunar = isLunar;
	}
	
	/**
	 * Parses by fixed positions: characters 0–4 give the year, 4–6 the month and 6–8 the day, so a
	 * shorter string throws StringIndexOutOfBoundsException.
	 */
	public void setDate(String solYmd,boolean isLunar) {
		this.selYear = Integer.parseInt(solYmd.substring(0, 4));
		this.selMonth = Integer.parseInt(solYmd.substring(4, 6));
		this.selDay = Integer.parseInt(solYmd.substring(6, 8));
		this.selIsLunar = isLunar;
	}
	
	/**
	 * Stores the flag for onCreateView and, if the view already exists, applies it to the checkbox
	 * at once.
	 */
	public void setLunarChangeable(boolean _changeable) {
		this._lunarChangdable = _changeable;
		if(cb_lunar!=null) {
			cb_lunar.setEnabled(_changeable);
			cb_lunar.setClickable(_changeable);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.wheel_day_picker_dialog_layout, container, false);
		
		wvYear = (WheelView)mView.findViewById(R.id.wvYear);
		wvMonth = (WheelView)mView.findViewById(R.id.wvMonth);
		wvDay = (WheelView)mView.findViewById(R.id.wvDay);
		cb_lunar = (CheckBox)mView.findViewById(R.id.cb_lunar);
		
		Button positiveButton = (Button) mView.findViewById(R.id.positiveButton);
		Button neutralButton = (Button) mView.findViewById(R.id.neutralButton);
		Button negativeButton = (Button) mView.findViewById(R.id.negativeButton);
		
		positiveButton.setText(R.string.lb_ok);
		neutralButton.setVisibility(View.GONE);
		negativeButton.setText(R.string.lb_cancel);
		
		cb_lunar.setEnabled(_lunarChangdable);
		cb_lunar.setClickable(_lunarChangdable);
		
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onSelectedDayListener!=null) {
					boolean isLunar = cb_lunar.isChecked();
					int iYear = Integer.parseInt(arrYear.get(wvYear.getCurrentItem()));
					if(isLunar) {
						// Turns the wheel index into a lunar month: with leap month 4 the list is
						// 01,02,03,04,04(leap),05,…, so index 4 gives month 4 with isLeap set, and
						// index 6 gives month 6.
						int iMonth = wvMonth.getCurrentItem()+1;
						int iDay = wvDay.getCurrentItem()+1;
						boolean isLeap = false;
						if(leapMonth>0) {
							if((iMonth-1)==leapMonth) isLeap = true;
							if((iMonth-1)>=leapMonth) iMonth--;
						}
						// The lunar result is rebuilt from numbers because the month label may
						// carry the leap suffix.
						String lunDate = String.format("%04d", iYear) + String.format("%02d", iMonth) + String.format("%02d", iDay);
						onSelectedDayListener.onSelectedDay(lunDate, iYear, iMonth, iDay, true, isLeap);
					} else {
						// Solar labels are already zero-padded, so joining them yields yyyyMMdd.
						String solDate = arrYear.get(wvYear.getCurrentItem()) +
								arrMonth.get(wvMonth.getCurrentItem()) +
								arrDay.get(wvDay.getCurrentItem());
						int iMonth = Integer.parseInt(arrMonth.get(wvMonth.getCurrentItem()));
						int iDay = Integer.parseInt(arrDay.get(wvDay.getCurrentItem()));
						onSelectedDayListener.onSelectedDay(solDate, iYear, iMonth, iDay, false, false);
					}
				}
				dismiss();
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		cb_lunar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changeLunar();
			}
		});

		// The context is handed to every adapter here and in changeYear and changeMonth, so
		// setContext should come before the dialog is shown.
		adapterYear = new ArrayWheelAdapter<String>(context, arrYear.toArray(new String[0]));
		adapterMonth = new ArrayWheelAdapter<String>(context, arrMonth.toArray(new String[0]));
		adapterDay = new ArrayWheelAdapter<String>(context, arrDay.toArray(new String[0]));
		
		wvYear.setViewAdapter(adapterYear);
		wvYear.setCyclic(true);
		wvMonth.setViewAdapter(adapterMonth);
		wvMonth.setCyclic(true);
		wvDay.setViewAdapter(adapterDay);
		wvDay.setCyclic(true);
		
		// This runs before the wheel listener is attached, so initDate calls changeYear and
		// changeMonth itself after moving each wheel.
		initDate();
		
		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A day change alters nothing below it, so only year and month changes trigger a
				// rebuild.
				if(wheel.equals(wvYear)) 			changeYear();
				else if(wheel.equals(wvMonth)) 		changeMonth();
			}
		};
		
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}
			@Override
			public void onScrollingFinished(WheelView wheel) {
			}
		};
		
		wvYear.addChangingListener(wheelListener);
		wvMonth.addChangingListener(wheelListener);
		wvDay.addChangingListener(wheelListener);
		
		wvYear.addScrollingListener(scrollListener);
		wvMonth.addScrollingListener(scrollListener);
		wvDay.addScrollingListener(scrollListener);
		
		return mView;
	}
	
	private void initDate() {
		// The checkbox listener is already registered, so checking it here also runs changeLunar
		// on the wheels' starting positions before the lines below set the real date.
		cb_lunar.setChecked(selIsLunar);
		if(selIsLunar) {
			String lunYmd = sunLunarConverter.sol2lun(this.selYear, this.selMonth, this.selDay);
			boolean isLeap = sunLunarConverter.isLeap();
			int iYear = Integer.parseInt(lunYmd.substring(0, 4));
			int iMonth = Integer.parseInt(lunYmd.substring(4, 6));
			int iDay = Integer.parseInt(lunYmd.substring(6, 8));
			wvYear.setCurrentItem(iYear-1900);
			changeYear();
			// Finds the plain month label in the rebuilt lunar list, then steps one further onto
			// the leap entry that follows it; with leap month 4 this lands on index 4.
			iMonth = arrMonth.indexOf(lunYmd.substring(4, 6));
			if(isLeap) iMonth ++;
			wvMonth.setCurrentItem(iMonth);
			changeMonth();
			wvDay.setCurrentItem(iDay-1);
		} else {
			wvYear.setCurrentItem(this.selYear-1900);
			changeYear();
			wvMonth.setCurrentItem(this.selMonth-1);
			changeMonth();
			wvDay.setCurrentItem(this.selDay-1);
		}
	}
	
	private void changeLunar() {
		boolean isLunar =  cb_lunar.isChecked();
		if(isLunar) {
			// arrMonth still holds solar labels here, because the lists are rebuilt only by
			// changeYear below.
			String lunYmd = sunLunarConverter.sol2lun(
					arrYear.get(wvYear.getCurrentItem()),
					arrMonth.get(wvMonth.getCurrentItem()),
					arrDay.get(wvDay.getCurrentItem()));
			boolean isLeap = sunLunarConverter.isLeap();
			int iYear = Integer.parseInt(lunYmd.substring(0, 4));
			int iMonth = Integer.parseInt(lunYmd.substring(4, 6));
			int iDay = Integer.parseInt(lunYmd.substring(6, 8));
			wvYear.setCurrentItem(iYear-1900);
			changeYear();

			// Maps a lunar month to its wheel index. With leap month 4, month 6 becomes 7 (index
			// 6) because the leap entry sits before it, and leap month 4 becomes 5 (index 4).
			if(leapMonth>0 && iMonth>leapMonth) iMonth = iMonth + 1;
			iMonth = iMonth + (isLeap?1:0);
			wvMonth.setCurrentItem(iMonth - 1);
			changeMonth();
			wvDay.setCurrentItem(iDay-1);
		} else {
			// Reverses that mapping using the leapMonth of the lunar year still on screen; this
			// must happen before changeYear, which builds the solar list and resets leapMonth to
			// 0.
			int iYear = wvYear.getCurrentItem() + 1900;
			int iMonth = wvMonth.getCurrentItem()+1;
			int iDay = wvDay.getCurrentItem()+1;
			boolean isLeap = false;
			if(leapMonth>0) {
				if((iMonth-1)==leapMonth) isLeap = true;
				if((iMonth-1)>=leapMonth) iMonth--;
			}
			
			String solYmd = sunLunarConverter.lun2sol(iYear, iMonth, iDay, isLeap);
			iYear = Integer.parseInt(solYmd.substring(0, 4));
			iMonth = Integer.parseInt(solYmd.substring(4, 6));
			iDay = Integer.parseInt(solYmd.substring(6, 8));
			
			wvYear.setCurrentItem(iYear-1900);
			changeYear();
			wvMonth.setCurrentItem(iMonth-1);
			changeMonth();
			wvDay.setCurrentItem(iDay-1);
		}
	}
	
	private void changeYear() {
		int iYear = Integer.parseInt(arrYear.get(wvYear.getCurrentItem()));

		boolean isLunar = cb_lunar.isChecked();
		leapMonth = 0;
		if(isLunar) {
			int iTemp = 0;
			arrMonth.clear();
			arrMaxDayMonth.clear();
			for(int m=0;m<12;++m) {
				iTemp = m + 1;
				// Reads 12 codes per lunar year from kk, counted from 1841. Code 1 gives 29 days
				// and other codes up to 2 give 30. Codes 3 to 6 add a leap month, and the switch
				// sets both months' lengths.
				int tMaxDay = SunLunarConverter.kk[(iYear-1841)*12+m];
				if(tMaxDay>2) {
					leapMonth = m+1;
					if(iTemp < 10) arrMonth.add("0" +String.valueOf(iTemp));
					else arrMonth.add(String.valueOf(iTemp));
					if(m+1<10) arrMonth.add("0" +String.valueOf(iTemp)+"("+getString(R.string.lb_common_leapshort)+")");
					else arrMonth.add(String.valueOf(iTemp)+"("+getString(R.string.lb_common_leapshort)+")");
					
					switch(tMaxDay) {
						case 3: arrMaxDayMonth.add("29"); arrMaxDayMonth.add("29"); break;
						case 4: arrMaxDayMonth.add("29"); arrMaxDayMonth.add("30"); break;
						case 5: arrMaxDayMonth.add("30"); arrMaxDayMonth.add("29"); break;
						case 6: arrMaxDayMonth.add("30"); arrMaxDayMonth.add("30"); break;
					}
				} else {
					if(iTemp < 10) arrMonth.add("0" +String.valueOf(iTemp));
					else arrMonth.add(String.valueOf(iTemp));
					if(tMaxDay==1) arrMaxDayMonth.add("29");
					else arrMaxDayMonth.add("30");
				}
			}

			adapterMonth = new ArrayWheelAdapter<String>(context, arrMonth.toArray(new String[0]));
			wvMonth.setViewAdapter(adapterMonth);
			// An index past the new list's end, for example 12 after leaving a 13-entry leap year,
			// falls back to the first month.
			if(wvMonth.getCurrentItem()>=arrMonth.size()) {
				wvMonth.setCurrentItem(0);
			}
			// The day list depends on the selected month, so it is rebuilt right after.
			changeMonth();
		} else {
			arrMonth.clear();
			for(int i=1;i<13;i++) {
				if(i<10) arrMonth.add("0" +String.valueOf(i));
				else arrMonth.add(String.valueOf(i));
			}

			adapterMonth = new ArrayWheelAdapter<String>(context, arrMonth.toArray(new String[0]));
			wvMonth.setViewAdapter(adapterMonth);
			if(wvMonth.getCurrentItem()>=arrMonth.size()) {
				wvMonth.setCurrentItem(0);
			}
			changeMonth();
		}
	}
	
	private void changeMonth() {
		boolean isLunar =  cb_lunar.isChecked();
		
		if(isLunar) {
			// Uses the month wheel's index directly, which is why arrMaxDayMonth must stay aligned
			// with arrMonth.
			int lunMaxDay = Integer.parseInt(arrMaxDayMonth.get(wvMonth.getCurrentItem()));
			
			arrDay.clear();
			for(int i=1;i<=lunMaxDay;++i) {
				if(i<10) arrDay.add("0" +String.valueOf(i));
				else arrDay.add(String.valueOf(i));
			}
			adapterDay = new ArrayWheelAdapter<String>(context, arrDay.toArray(new String[0]));

			wvDay.setViewAdapter(adapterDay);
			// A day beyond the new length resets to the first day rather than the last; for
			// example, 30 in a 29-day month becomes 01.
			int tempIdx = wvDay.getCurrentItem();
			if(tempIdx>=arrDay.size()) {
				wvDay.setCurrentItem(0);
			}
		} else {
			int iYear = Integer.parseInt(arrYear.get(wvYear.getCurrentItem()));
			int iMonth = Integer.parseInt(arrMonth.get(wvMonth.getCurrentItem()));
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR,iYear);
			calendar.set(Calendar.MONTH,iMonth-1);
			// Calendar starts at the current time; with a current day of 31, choosing February
			// would roll over into March and report March's length unless the day is set to 1
			// first.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

			arrDay.clear();
			for(int i=1;i<=lastDay;++i) {
				if(i<10) arrDay.add("0" +String.valueOf(i));
				else arrDay.add(String.valueOf(i));
			}
			adapterDay = new ArrayWheelAdapter<String>(context, arrDay.toArray(new String[0]));
			wvDay.setViewAdapter(adapterDay);

			int tempIdx = wvDay.getCurrentItem();
			if(tempIdx>=arrDay.size()) {
				wvDay.setCurrentItem(0);
			}
		}
	}
}

/*
 * Shows a month-and-day birthday picker in a dialog and converts its state to a short text form
 * such as "L;0307;F", and back again. Builder.create inflates the layout, wires the optional
 * buttons, seeds the DatePicker from the static month, day and lunar fields, and hides the year
 * spinner. It also registers the dialog as listener for date changes and for the lunar check box.
 * Both listeners write the static fields and redraw the title, so the next dialog opens on the
 * last chosen date. getBirthday, setBirthday and setMessage look up views, so they work only after
 * create has set the content view.
 */
package com.melrenia.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melrenia.nearbig.R;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ToolTip;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dialog for choosing a birthday as month and day only, marked solar or lunar, plus a share flag.
 * The date and lunar state live in static fields shared by every instance, so they persist
 * from one dialog to the next.
 */
public class CustomBirthdayPicker extends Dialog implements DatePicker.OnDateChangedListener, CompoundButton.OnCheckedChangeListener {
	
    public CustomBirthdayPicker(Context context) {
        super(context);
    }

    /**
     * Used by Builder.create with the R.style.Dialog theme.
     */
    public CustomBirthdayPicker(Context context, int theme) {
        super(context, theme);
    }
    
    /**
     * Assigned only in Builder.create; both listener methods write the formatted birthday into it.
     */
    TextView tvTitle = null;
    /**
     * One-based month, with -1 meaning not yet chosen; shared by every instance, so a value set
     * here outlives the dialog that set it.
     */
    static int _monthOfYearBirth = -1;
    /**
     * Day of month, -1 until set; create replaces the pair with the picker's own date only when
     * both are negative.
     */
    static int _dayOfMonthBirth = -1;
    /**
     * Lunar flag, shared like the date; create copies it into the lunar check box and
     * onCheckedChanged overwrites it.
     */
    static boolean _isLunar = false;
    /**
     * Looks up the message view on each call, so it works only once the layout has been set as
     * content.
     */
    public void setMessage(String message) {
        TextView tvmsg = (TextView) findViewById(R.id.message);
        tvmsg.setText(message);
    }
    
    /**
     * Expects the layout returned by getBirthday: char 0 is 'L' for lunar, chars 2-3 the month,
     * 4-5 the day, and char 7 the share flag. Input shorter than 6 chars throws. A non-lunar
     * string unchecks cbLunar, and when the length is not 8 the share box is left as it was.
     */
    public void setBirthday(String ezBirthForm) {
        CheckBox cbLunar = (CheckBox) findViewById(R.id.cbLunar);
        CheckBox cbShare = (CheckBox) findViewById(R.id.cbShare);
        DatePicker datePicker = (DatePicker) findViewById(R.id.birthday);
        
        // If this changes the box's state, onCheckedChanged runs here, before the month and day
        // below are applied, so the title it writes uses the date the picker held before this
        // call.
        cbLunar.setChecked(ezBirthForm.charAt(0)=='L');
        
        // Characters 2-3 and 4-5 hold the one-based month and the day; for "S;1225;N" this gives m
        // = 12 and d = 25.
        int m = ToolTip.getIntValue(ezBirthForm.substring(2,4));
        int d = ToolTip.getIntValue(ezBirthForm.substring(4, 6));
        // The picker's year is kept and the month is made zero-based, so the example above becomes
        // updateDate(year, 11, 25).
        datePicker.updateDate(datePicker.getYear(), m-1, d);
        
        if(ezBirthForm.length()==8) {
            if(ezBirthForm.charAt(7)=='F')
                cbShare.setChecked(true);
            else
                cbShare.setChecked(false);
        }
    }
    
    /**
     * Builds "L;" or "S;", then a two-digit month and day, then ";F" or ";N"; a shared lunar
     * birthday on 7 March reads "L;0307;F". Month and day come from the text shown in the spinners
     * when both read as positive numbers, and otherwise from the picker's getMonth and
     * getDayOfMonth.
     */
    public String getBirthday() {
        CheckBox cbLunar = (CheckBox) findViewById(R.id.cbLunar);
        CheckBox cbShare = (CheckBox) findViewById(R.id.cbShare);
        DatePicker datePicker = (DatePicker) findViewById(R.id.birthday);
        
        // A NumberPicker takes in edited text when its input field loses focus, so focus is
        // cleared before the spinner texts are read.
        datePicker.clearChildFocus(getCurrentFocus());
        datePicker.clearFocus();
        
        int month = 0;
        int day = 0;
        
        // From API 21 the inner spinners are found by the platform's "day" and "month" view ids;
        // getIdentifier returns 0 when no such id exists, which leaves the value at 0.
        if(Build.VERSION.SDK_INT >= 21) {
            int id_day = Resources.getSystem().getIdentifier("day", "id", "android");
            if(id_day != 0){
                View day_picker = datePicker.findViewById(id_day);
                if(day_picker != null && day_picker instanceof NumberPicker){
                    NumberPicker spinner = (NumberPicker)day_picker;                      
                    // Scans the spinner's children for its text field; if several children are
                    // EditText, the last one wins.
                    for(int i = 0; i < spinner.getChildCount(); i++){
                        if(spinner.getChildAt(i) instanceof EditText){                   
                            day = ToolTip.getIntValue( ((EditText) spinner.getChildAt(i)).getText().toString() );
                        }
                    }
                }
            }
            
            int id_month = Resources.getSystem().getIdentifier("month", "id", "android");
            if(id_month != 0){
                View month_picker = datePicker.findViewById(id_month);
                if(month_picker != null && month_picker instanceof NumberPicker){
                    NumberPicker spinner = (NumberPicker)month_picker;                      
                    for(int i = 0; i < spinner.getChildCount(); i++){
                        if(spinner.getChildAt(i) instanceof EditText){                               
                            month = ToolTip.getIntValue( ((EditText) spinner.getChildAt(i)).getText().toString() );
                        }
                    }
                }
            }
            
        } else {
            // Below API 21 the spinner text fields are reached through the picker class's declared
            // fields. Only names containing "Input" and also "Month" or "Day" at a position past
            // their first character match.
            Field[] datePickerfFields = datePicker.getClass().getDeclaredFields();
            for (Field datePickerField : datePickerfFields) {
            	// A failure on one field, such as a value that is not an EditText, is swallowed
            	// and that field is skipped, so the value stays 0 and the fallback below applies.
            	try {
	                if (datePickerField.getName().indexOf("Input")>0) {
	                    if (datePickerField.getName().indexOf("Month") > 0) {
	                    	datePickerField.setAccessible(true);
	                        Object dayPicker = new Object();
	                        dayPicker = datePickerField.get(datePicker);
	                        month = ToolTip.getIntValue( ((EditText) dayPicker).getText().toString() );
	                    }
	                    if (datePickerField.getName().indexOf("Day") > 0) {
	                        datePickerField.setAccessible(true);
	                        Object dayPicker = new Object();
	                        dayPicker = datePickerField.get(datePicker);
	                        day = ToolTip.getIntValue( ((EditText) dayPicker).getText().toString() );
	                    }
	                }
            	} catch (Exception ex) {
            		
            	}
            }
        }
        
        StringBuilder sbBirth = new StringBuilder();
        if(cbLunar.isChecked())
            sbBirth.append("L;");
        else
            sbBirth.append("S;");
        
        // Locale.US with pattern "00" pads to two ASCII digits, so month 3 becomes "03" whatever
        // the device locale.
        DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        df.applyPattern("00");
        
        // Both values must be positive; a 0 from a failed read sends both to the picker's own
        // month and day, with its zero-based month converted.
        if(month > 0 && day > 0) {
            sbBirth.append(df.format(month));
            sbBirth.append(df.format(day));
        }
        else {
            sbBirth.append(df.format(datePicker.getMonth() + 1));
            sbBirth.append(df.format(datePicker.getDayOfMonth()));
        }
        
        // The share box is read only here and set only in setBirthday; this class registers no
        // listener on it.
        if(cbShare.isChecked())
            sbBirth.append(";F");
        else
            sbBirth.append(";N");
        
        return sbBirth.toString();
    }
 
    /**
     * Registered through DatePicker.init in create. The month argument is zero-based and is stored
     * one-based, so picking March stores 3.
     */
    public void onDateChanged(DatePicker dp, int year, int month, int date) {
        _monthOfYearBirth = (month+1);
        _dayOfMonthBirth = date;
        // Year 1970 is passed only so that month and day can be formatted with the
        // lb_format_birthday pattern; the picked year plays no part.
        Date dateBirth = DateTimeUtil.getNow("1970", String.valueOf(_monthOfYearBirth), String.valueOf(_dayOfMonthBirth)).getTime();
        String strBirth = DateTimeUtil.getFormatString(getContext().getString(R.string.lb_format_birthday), dateBirth);
        
        // The lunar prefix depends on the stored flag, which this method never changes.
        if(_isLunar)
        	tvTitle.setText("(" + getContext().getString(R.string.lb_common_lunarshort) + ")" + strBirth);
        else
        	tvTitle.setText(strBirth);
    } 
  
    /**
     * Registered only on the lunar check box in create. Reads month and day from the spinners in
     * the same way as getBirthday, stores them with the new lunar state in the static fields, and
     * redraws the title.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	DatePicker datePicker = (DatePicker) findViewById(R.id.birthday);
        
        datePicker.clearChildFocus(getCurrentFocus());
        datePicker.clearFocus();
        
        int month = 0;
        int day = 0;
        
        if(Build.VERSION.SDK_INT >= 21) {
            int id_day = Resources.getSystem().getIdentifier("day", "id", "android");
            if(id_day != 0){
                View day_picker = datePicker.findViewById(id_day);
                if(day_picker != null && day_picker instanceof NumberPicker){
                    NumberPicker spinner = (NumberPicker)day_picker;                      
                    for(int i = 0; i < spinner.getChildCount(); i++){
                        if(spinner.getChildAt(i) instanceof EditText){                   
                            day = ToolTip.getIntValue( ((EditText) spinner.getChildAt(i)).getText().toString() );
                        }
                    }
                }
            }
            
            int id_month = Resources.getSystem().getIdentifier("month", "id", "android");
            if(id_month != 0){
                View month_picker = datePicker.findViewById(id_month);
                if(month_picker != null && month_picker instanceof NumberPicker){
                    NumberPicker spinner = (NumberPicker)month_picker;                      
                    for(int i = 0; i < spinner.getChildCount(); i++){
                        if(spinner.getChildAt(i) instanceof EditText){                               
                            month = ToolTip.getIntValue( ((EditText) spinner.getChildAt(i)).getText().toString() );
                        }
                    }
                }
            }
        } else {
            Field[] datePickerfFields = datePicker.getClass().getDeclaredFields();
            for (Field datePickerField : datePickerfFields) {
            	try {
	                if (datePickerField.getName().indexOf("Input")>0) {
	                    if (datePickerField.getName().indexOf("Month") > 0) {
	                    	datePickerField.setAccessible(true);
	                        Object dayPicker = new Object();
	                        dayPicker = datePickerField.get(datePicker);
	                        month = ToolTip.getIntValue( ((EditText) dayPicker).getText().toString() );
	                    }
	                    if (datePickerField.getName().indexOf("Day") > 0) {
	                    	datePickerField.setAccessible(true);
	                        Object dayPicker = new Object();
	                        dayPicker = datePickerField.get(datePicker);
	                        day = ToolTip.getIntValue( ((EditText) dayPicker).getText().toString() );
	                    }
	                }
            	} catch (Exception ex) {
            		
            	}
            }
        }
    	
    	// As in getBirthday, the picker's own state is used when either value could not be
    	// read.
    	if(month > 0 && day > 0) {
    	    _monthOfYearBirth = month;
    	    _dayOfMonthBirth = day;
    	} else {
    	    _monthOfYearBirth = datePicker.getMonth() + 1;
    	    _dayOfMonthBirth = datePicker.getDayOfMonth();
    	}
    	// Stored before the title is built so that the prefix below matches the box.
    	_isLunar = isChecked;
    	
        Date dateBirth = DateTimeUtil.getNow("1970", String.valueOf(_monthOfYearBirth), String.valueOf(_dayOfMonthBirth)).getTime();
        String strBirth = DateTimeUtil.getFormatString(getContext().getString(R.string.lb_format_birthday), dateBirth);
        
        if(_isLunar)
        	tvTitle.setText("(" + getContext().getString(R.string.lb_common_lunarshort) + ")" + strBirth);
        else
        	tvTitle.setText(strBirth);
    }  
    
    /**
     * Collects texts, listeners and optional views, then builds the dialog in create. Button
     * setters given a resource id resolve the text at once through the context.
     */
    public static class Builder {
        private Context context;
        private String positiveButtonText;
        private String negativeButtonText;
        private String neutralButtonText;
        private String message;
        private View contentView;
        /**
         * Applied to the message view in create whether or not a message was set.
         */
        private int _messageVisibility = View.VISIBLE;
 
        private DialogInterface.OnClickListener
                positiveButtonClickListener,
                negativeButtonClickListener;
        
        private DialogInterface.OnClickListener
                neutralButtonClickListener;
 
        public Builder(Context context) {
            this.context = context;
        }
 
        /**
         * Set the Dialog message from String
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
 
        /**
         * Set the Dialog message from resource
         */
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }
 
        /**
         * Set a custom content view for the Dialog.
         * It is added to the dialog body below the message.
         */
        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }
 
        /**
         * Set the positive button resource and it's listener
         */
        public Builder setPositiveButton(int positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }
 
        /**
         * Set the positive button text and it's listener
         */
        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        /**
         * Set the neutral button resource and it's listener
         */
        public Builder setNeutralButton(int neutralButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.neutralButtonText = (String) context
                    .getText(neutralButtonText);
            this.neutralButtonClickListener = listener;
            return this;
        }
 
        /**
         * Set the neutral button text and it's listener
         */
        public Builder setNeutralButton(String neutralButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.neutralButtonText = neutralButtonText;
            this.neutralButtonClickListener = listener;
            return this;
        }
        
        /**
         * Set the negative button resource and it's listener
         */
        public Builder setNegativeButton(int negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) context
                    .getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }
 
        /**
         * Set the negative button text and it's listener
         */
        public Builder setNegativeButton(String negativeButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }
 
        /**
         * Create the custom dialog
         */
        public CustomBirthdayPicker create() {
            // Each call inflates a new layout and makes a new dialog, but the date and lunar state
            // read below are the shared statics.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomBirthdayPicker dialog = new CustomBirthdayPicker(context,
                    R.style.Dialog);
            final View layout = inflater
                    .inflate(R.layout.birthday_pcker_flat_w, null);
            // The inflated layout is added here and set again as content further down; the title
            // view is taken from it right after, so the listeners have a target.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // set the dialog title
            dialog.tvTitle = ((TextView) layout.findViewById(com.facebook.android.R.id.title));
            
            // set the confirm button
            if (positiveButtonText != null) {
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveButtonText);
                // With text but no listener, the button is shown yet gets no click handler from
                // this code. A handler only forwards the dialog and the button constant to the
                // listener; nothing here dismisses the dialog, so the listener must do that if
                // needed.
                if (positiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveButtonClickListener.onClick(
                                            dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                            });
                }
            } else {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.positiveButton).setVisibility(
                        View.GONE);
            }

            // set the neutral button
            if (neutralButtonText != null) {
            	// Only the neutral button is null-checked, so a layout without it skips the text
            	// and the listener.
            	Button naButton = ((Button) layout.findViewById(R.id.neutralButton));
            	
            	if(naButton != null) {
            		naButton.setText(neutralButtonText);
            		if (neutralButtonClickListener != null) {
            			naButton.setOnClickListener(new View.OnClickListener() {
            				public void onClick(View v) {
            					neutralButtonClickListener.onClick(
            							dialog,
            							DialogInterface.BUTTON_NEUTRAL);
            				}
            			});
            		}
            	}
            } else {
                // if no neutral button just set the visibility to GONE
                layout.findViewById(R.id.neutralButton).setVisibility(
                        View.GONE);
            }
            
            // set the cancel button
            if (negativeButtonText != null) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeButtonText);
                if (negativeButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeButtonClickListener.onClick(
                                            dialog,
                                            DialogInterface.BUTTON_NEGATIVE);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.negativeButton).setVisibility(
                        View.GONE);
            }
            // set the content message
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            }
            
            ((TextView) layout.findViewById(R.id.message)).setVisibility(_messageVisibility);
           
            // The extra view goes into the content container, which is then made vertical so the
            // view stacks with what the container already holds.
            if (contentView != null) {
                // add the contentView to the dialog body
                LinearLayout linearLayout = ((LinearLayout) layout
                        .findViewById(R.id.content));
                linearLayout.addView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                
                linearLayout.setOrientation(LinearLayout.VERTICAL);
            }
            dialog.setContentView(layout);
            
            // lunar and solar birth form config
            CheckBox cbLunar = (CheckBox) layout.findViewById(R.id.cbLunar);
            // Set before the listener is attached, so restoring the shared lunar state does not
            // run onCheckedChanged.
            cbLunar.setChecked(_isLunar);
            cbLunar.setOnCheckedChangeListener(dialog);
            
            try {
                DatePicker datePicker = (DatePicker) layout.findViewById(R.id.birthday);
                
                // Both must be negative: on first use the picker's current date seeds the shared
                // fields, while a date set through setDateBirth is kept.
                if(_monthOfYearBirth < 0 && _dayOfMonthBirth < 0) {
	            	_monthOfYearBirth = datePicker.getMonth() + 1;
	            	_dayOfMonthBirth = datePicker.getDayOfMonth();
                }
                
                // Keeps the picker's year and makes the stored month zero-based again; passing the
                // dialog here routes later date changes to onDateChanged.
                datePicker.init(datePicker.getYear(), _monthOfYearBirth - 1
                        , _dayOfMonthBirth, dialog );
                // Called directly so the title shows the starting date as soon as the dialog
                // appears.
                dialog.onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());  
                
                // hide the year spinner, only month and day are picked
                if(android.os.Build.VERSION.SDK_INT >= 21) {
                    // The year spinner is hidden, not removed, so the picker still carries a year,
                    // which getBirthday ignores.
                    int id_year = Resources.getSystem().getIdentifier("year", "id", "android");
                    if(id_year != 0){
                        View year_picker = datePicker.findViewById(id_year);
                        if(year_picker != null){
                            year_picker.setVisibility(View.GONE);
                        }
                    }
                } else {
                    Field[] datePickerfFields = datePicker.getClass().getDeclaredFields();
                    for (Field datePickerField : datePickerfFields) {
                        // Below API 21 the year spinner is reached by one of these two field
                        // names; if neither exists, nothing is hidden.
                        if ("mYearPicker".equals(datePickerField.getName()) || "mYearSpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = new Object();
                            dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                // Reflection failures are only printed; the dialog is still returned, with the
                // year spinner possibly visible.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return dialog;
        }
        
        /**
         * Writes the shared static month, day and lunar state that create uses to initialise the picker, so
         * call it before create. The month is one-based.
         */
        public Builder setDateBirth(int nM, int nD, boolean isLunar) {
            // Values are stored unchecked; passing -1 for both month and day makes create fall
            // back to the picker's current date.
            _monthOfYearBirth = nM;
            _dayOfMonthBirth = nD;
            _isLunar = isLunar;
                
            return this;
        }
        
         /**
          * Takes a View visibility constant such as View.GONE; it is applied to the message view
          * during create.
          */
         public Builder setMessageVisibility(int visibility) {
            _messageVisibility = visibility;
            return this;
        }
    }
}

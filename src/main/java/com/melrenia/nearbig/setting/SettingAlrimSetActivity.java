/*
 * Builds the alarm settings screen, where the user switches the alarm on or off, chooses sound or
 * vibration, and picks the sound. On creation it merges the app's own sounds, read from the
 * database and played from assets, with the system notification ringtones into one list that has
 * header rows. A one-item spinner shows the chosen title, and touching it opens a custom dialog
 * list that previews each sound when tapped. Every choice is written into the shared AlrimConfig,
 * and the whole configuration is saved when the activity is destroyed.
 */
package com.melrenia.nearbig.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AlrimConfig;
import com.melrenia.nearbig.data.AlrimSoundItem;
import com.melrenia.nearbig.db.MoimDBAdapter;

import java.util.ArrayList;

/**
 * Acts as the change listener for both the on/off group and the sound/vibration group, and tells
 * them apart by group id.
 */
public class SettingAlrimSetActivity extends EzActivity  implements RadioGroup.OnCheckedChangeListener{
	
	/**
	 * Only displays the chosen title; its touch listener stands in for the normal dropdown.
	 */
	Spinner spAlrimSound = null;

	SpinnerAdapter adapterASI;
	/**
	 * Index into sItems of the chosen sound, or -1 until onCreate resolves it.
	 */
	int selASItemPos = -1;
	/**
	 * Single-element array that backs the spinner, so element 0 is overwritten with the chosen
	 * title and the adapter is rebuilt.
	 */
	String arrAlrmSound[] = {""};
	
	SpinnerSoundAdapter adapterAS;
	/**
	 * Combined sound list in which type 9 rows are headers, type 0 rows are asset sounds and type
	 * 1 rows are ringtone URIs.
	 */
	AlrimSoundItem sItems[] = null;
	
	SpinnerAdapter aspinNM;
	SpinnerAdapter aspinSO;

	/**
	 * Shared config object; every change made on this screen is written here and persisted in
	 * onDestroy.
	 */
	AlrimConfig asconf = null;
	
	private Handler mHandler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Screen mode 1 forces portrait, 2 forces landscape, and any other value follows the
		// sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode()==1) { 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else if(conf.getScreenMode()==2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		final Window win = getWindow();
        // Must run before setContentView, because Android rejects feature requests once content
        // has been added.
        win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_alrim);
		// Installs the custom title layout, which only works after the content view is set.
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {             
            public void onClick(View v) { 
            	onBackPressed();
            } 
        });
		EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_close);		
		// The right title button is hidden, so the left one is the only way out besides the back
		// key.
		btnRight.setVisibility(View.INVISIBLE);
		
		btnLeft.setText(R.string.lb_setting_sitem2);
		
		asconf = NMConfiguration.getInstance(this).getAlrimConfig();
		RadioGroup rg = (RadioGroup)findViewById(R.id.alrimset);
		rg.setOnCheckedChangeListener(this);
		
		rg = (RadioGroup)findViewById(R.id.alrimtype);
		rg.setOnCheckedChangeListener(this);

		spAlrimSound = (Spinner)findViewById(R.id.sp_alrimsound);

		// Type 1 means sound and enables the picker; any other value is treated as vibration.
		if(asconf.getAlrimType() == 1){
			((RadioButton)findViewById(R.id.alrimtype_sound)).setChecked(true);
			spAlrimSound.setEnabled(true);
		}else
		{
			((RadioButton)findViewById(R.id.alrimtype_vibration)).setChecked(true);
			spAlrimSound.setEnabled(false);
		}
		// Loaded before the matching loop below, which indexes into this array.
		sItems = getAlrimSoundItems();

		adapterASI = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, arrAlrmSound);
		spAlrimSound.setAdapter(adapterASI);

		// The listener is registered before the radio buttons are set below, so those setChecked
		// calls run onCheckedChanged and write the same values back into asconf.
		spAlrimSound.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				
				// The dialog opens only on ACTION_UP; returning true for every event keeps the
				// spinner from opening its own dropdown.
				if(event.getAction()==MotionEvent.ACTION_UP){
					Dialog d = makeAlrimSoundDialog();
					d.show();
				}
					
				 return true; //to consume event

			}

			});
			
			
			// fall back to the first selectable (non-group) item when the saved sound is not found
			int tempSelASItemPos = -1;
			// Matches on both type and title; for example, with items [header, A, B, header, R1]
			// and saved type 1 / R1 the result is 4, while the fallback would be 1.
			for(int i=0; i< sItems.length; i++){
				if (tempSelASItemPos == -1 && sItems[i].getType()!=9) 
					tempSelASItemPos = i;

				if (sItems[i].getType() == asconf.getSoundType() && 
						sItems[i].getTitle().equals(asconf.getSoundTitle()) )
				{
					selASItemPos = i;
					break;
				}
			}

			
			// Writing the fallback into the config makes the saved settings agree with what the
			// spinner shows.
			if (selASItemPos==-1 && tempSelASItemPos >-1)
			{
				selASItemPos = tempSelASItemPos;
				asconf.setSoundType(sItems[selASItemPos].getType());
				asconf.setSoundTitle(sItems[selASItemPos].getTitle());
				asconf.setSoundInfo(sItems[selASItemPos].getInfo());
				
			}


			// getAlrimSoundItems always puts a header at index 0, so a value above 0 means a real
			// sound was resolved.
			if (selASItemPos > 0)
			{
				arrAlrmSound[0] = sItems[selASItemPos].getTitle();
				adapterASI = new SpinnerAdapter(this, android.R.layout.simple_spinner_item, arrAlrmSound);
				spAlrimSound.setAdapter(adapterASI);
				spAlrimSound.setSelection(0);
			}
			
		// With the alarm off, the sound picker and both type buttons are disabled and greyed to
		// match onCheckedChanged.
		if(asconf.isAlrimSet() == true)
			((RadioButton)findViewById(R.id.alrimset_on)).setChecked(true);
		else{
			((RadioButton)findViewById(R.id.alrimset_off)).setChecked(true);
			spAlrimSound.setEnabled(false);
			((RadioButton)findViewById(R.id.alrimtype_sound)).setEnabled(false);
			((RadioButton)findViewById(R.id.alrimtype_sound)).setTextColor(0xFFC3C3C3);
			((RadioButton)findViewById(R.id.alrimtype_vibration)).setEnabled(false);
			((RadioButton)findViewById(R.id.alrimtype_vibration)).setTextColor(0xFFC3C3C3);
		}
		
		mHandler = new Handler();
		
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Persists everything that the radio handlers and the sound dialog changed in asconf.
		NMConfiguration.getInstance(this).save();
	}
	

public void onCheckedChanged(RadioGroup group, int checkedId) {

// Turning the alarm on re-enables the type buttons but enables the spinner only if sound is the
// checked type.
if(group.getId()==R.id.alrimset){
	if(checkedId == R.id.alrimset_on){
		asconf.setAlrimSet(true);
		((RadioButton)findViewById(R.id.alrimtype_sound)).setEnabled(true);
		((RadioButton)findViewById(R.id.alrimtype_sound)).setTextColor(0xFF000000);
		((RadioButton)findViewById(R.id.alrimtype_vibration)).setEnabled(true);
		((RadioButton)findViewById(R.id.alrimtype_vibration)).setTextColor(0xFF000000);
		if(((RadioButton)findViewById(R.id.alrimtype_sound)).isChecked())
			spAlrimSound.setEnabled(true);
	}else
	{
		asconf.setAlrimSet(false);
		((RadioButton)findViewById(R.id.alrimtype_sound)).setEnabled(false);
		((RadioButton)findViewById(R.id.alrimtype_sound)).setTextColor(0xFFC3C3C3);
		((RadioButton)findViewById(R.id.alrimtype_vibration)).setEnabled(false);
		((RadioButton)findViewById(R.id.alrimtype_vibration)).setTextColor(0xFFC3C3C3);
		spAlrimSound.setEnabled(false);
	}
} else if(group.getId() == R.id.alrimtype){
		// Vibration is stored as type 0 and sound as type 1, which matches the check in onCreate.
		if(checkedId == R.id.alrimtype_vibration){
			asconf.setAlrimType(0);
			spAlrimSound.setEnabled(false);
		}
		else
		{
			asconf.setAlrimType(1);
			spAlrimSound.setEnabled(true);
		}
	}
}


/**
 * Spinner adapter that applies a pixel text size, taken from a dimension resource, to both the
 * closed view and the dropdown rows.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	Context context;
	int resourceId;
	String [] items = new String [0];

	/**
	 * Both constructors overwrite this initial value with the dimension resource.
	 */
	private int textSize = 244;
	
	/**
	 * Treats resource as a string-array id for the items and shows the resolved text size in a
	 * toast.
	 */
	public SpinnerAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
		items = context.getResources().getStringArray(resource);
		
		textSize = context.getResources().getDimensionPixelSize(R.dimen.font_size_label_basic);
		Toast.makeText(context, String.valueOf(getSpinnerTextSize()), Toast.LENGTH_LONG).show();
	}

	/**
	 * Keeps the caller's array itself, so the rows show whatever arrAlrmSound holds when the
	 * adapter is built.
	 */
	public SpinnerAdapter(Context context, int textViewResourceId, String[] objects) {	
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
		this.resourceId = textViewResourceId;

		textSize = context.getResources().getDimensionPixelSize(R.dimen.font_size_label_basic);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated only when there is no recycled view, so the 80px minimum height is
		// applied once per view.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(resourceId, parent, false);
			
			convertView.setMinimumHeight(80);
		}
		
		TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		tv.setText(items[position]);
		tv.setGravity(Gravity.CENTER);
		
		// The size is in pixels because it came from getDimensionPixelSize; a scaled unit would
		// enlarge it a second time.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Always inflates simple_spinner_item, whatever resourceId was passed in.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
				android.R.layout.simple_spinner_item, parent, false);
		}

		TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		tv.setText(items[position]);
		
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		return convertView;
	}
	
	public void setSpinnerTextSize(int size){
		textSize = size;
	}
	
	public int getSpinnerTextSize(){
		return textSize;
	}
}


/**
 * Dialog list adapter that shows header rows as labels and sound rows with a radio button, and
 * plays a preview when a row is tapped.
 */
public class SpinnerSoundAdapter extends ArrayAdapter<AlrimSoundItem> implements View.OnClickListener{

	Context context;
	AlrimSoundItem[ ] items = new AlrimSoundItem [0];
	/**
	 * The radio button currently shown as checked; onClick unchecks it when another row is picked.
	 */
	RadioButton selectedRB = null;
	
	MediaPlayer mp = null;
	Ringtone ringtone = null;
	
	/**
	 * Index into items of the picked row; the dialog's OK handler reads it back.
	 */
	int selectedPos = -1;

	public  int getSelectedPos(){
		return selectedPos;
	}

	public void setSelectedPos(int pos){
		this.selectedPos = pos;
	}
	Runnable timerLimit = new Runnable() {
	    public void run() {
	    	endPlaying();
	    }
	};
	public SpinnerSoundAdapter(Context context, int textViewResourceId, AlrimSoundItem [] objects, int selpos) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
		this.selectedPos = selpos;
	}
	
	/**
	 * Type 0 rows name an asset file played with MediaPlayer, and any other type is parsed as a
	 * ringtone URI.
	 */
	public void playAlrimSound(int pos)
	{
		if (items[pos].getType() == 0)
		{
			try {
				mp = new MediaPlayer();
				AssetFileDescriptor afd = SettingAlrimSetActivity.this.getAssets().openFd(items[pos].getInfo());
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				// Set before prepare, because MediaPlayer only accepts a stream type before it is
				// prepared.
				mp.setAudioStreamType(AudioManager.STREAM_ALARM);
				mp.setLooping(false);
				mp.prepare();
				mp.start();
			} catch (Exception e) {
				// On failure the player is released and nulled, so endPlaying skips it.
				if (mp != null) {
					mp.release();
					mp = null;
				}
			}
		}else
		{
			RingtoneManager rm = new RingtoneManager(SettingAlrimSetActivity.this);
			rm.setType(RingtoneManager.TYPE_NOTIFICATION);
			Uri ringtoneUri = Uri.parse(items[pos].getInfo());
			try {
				ringtone = RingtoneManager.getRingtone(SettingAlrimSetActivity.this, ringtoneUri);
				ringtone.play();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Nulling mp makes repeated calls do nothing for the player; the ringtone is only stopped and
	 * its reference is kept.
	 */
	public void endPlaying()
	{
		if(mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		if(ringtone != null)
			ringtone.stop();
	}

	/**
	 * Rows are recycled, so both branches set every visibility explicitly rather than relying on
	 * the previous row's state.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.select_list_singlechoice_item, parent, false);
		}

		TextView tv = (TextView)convertView.findViewById(R.id.textview01);
		TextView tvlabel = (TextView)convertView.findViewById(R.id.textview_label);
		RadioButton rb = (RadioButton)convertView.findViewById(R.id.radiobutton01);
		
		// type 9 items are group headers
		if (items[position].getType() == 9)
		{
			tvlabel.setText(items[position].getTitle());
			tvlabel.setOnClickListener(null);
			tvlabel.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
			rb.setVisibility(View.GONE);
			
		}else
		{
			tv.setText(items[position].getTitle());
			tvlabel.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			rb.setVisibility(View.VISIBLE);
			
			// The check state is set every time because a recycled radio may still be checked from
			// another position.
			if( position == selectedPos){
				rb.setChecked(true);
				
				if( selectedRB == null) {
					selectedRB = rb;
				}
			}else
				rb.setChecked(false);
			
			// The radio carries its position and the title carries its radio, so onClick resolves
			// either view to the same index.
			rb.setTag(new Integer(position));
			rb.setOnClickListener(this);
		
			tv.setBackgroundColor(Color.TRANSPARENT);
			tv.setTag(rb);
			tv.setOnClickListener(this);
		}
		
		// Keeps selectedRB pointing at the radio that currently shows selectedPos, since recycling
		// moves rows between views.
		if(position == selectedPos)
			selectedRB = rb;
		
		return convertView;
	}

	/**
	 * For example, tapping the title of row 3 resolves through its tag to the row's radio and
	 * position 3, stops the old preview, moves the check, sets selectedPos to 3 and plays item 3.
	 */
	public void onClick(View view) {
		
		RadioButton srb;
		
		if (view instanceof RadioButton)
			srb= (RadioButton)view; 
		else
			srb= (RadioButton)view.getTag();
		
		int pos = ((Integer)srb.getTag()).intValue();

		if(selectedRB !=null )
		{
			endPlaying();
			selectedRB.setChecked(false);
			selectedRB.invalidate();
		}
		
		selectedRB = srb;
		selectedPos = pos;

		selectedRB.setChecked(true);
		selectedRB.invalidate();

		playAlrimSound(pos);
		
	}
}

	
	
	/**
	 * Builds the list as an "own sounds" header and database rows (type 0), then a "system" header
	 * and notification ringtones (type 1); the first header appears only if the database returns
	 * rows.
	 */
	protected AlrimSoundItem[] getAlrimSoundItems()
	{
		ArrayList<AlrimSoundItem> sitems = new ArrayList<AlrimSoundItem>(); 

		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		
		Cursor c = dba.getAlrimSound();
		if (c.getCount()>0)
		{
			sitems.add(new AlrimSoundItem(9, SettingAlrimSetActivity.this.getString(R.string.lb_alrim_own),""));

			Resources res = this.getResources();
			int rcid;
				while(!c.isAfterLast())
				{
					String atitle = c.getString(0);
					// getIdentifier returns 0 when no string resource has that name, so the raw
					// database title is kept.
					rcid = res.getIdentifier(atitle, "string", getPackageName());
					
					if (rcid>0) atitle = SettingAlrimSetActivity.this.getString(rcid); 

					sitems.add(new AlrimSoundItem(0,atitle, c.getString(1)));
					c.moveToNext();
				}
		}

		c.close();

		sitems.add(new AlrimSoundItem(9,SettingAlrimSetActivity.this.getString(R.string.lb_alrim_system),""));
		
		RingtoneManager rm = new RingtoneManager(this);
		rm.setType(RingtoneManager.TYPE_NOTIFICATION);
		c = rm.getCursor();
		int ct = c.getColumnIndex("title");
		
		// Counts cursor rows so that getRingtoneUri(i) returns the URI of the same row whose title
		// is read.
		int i = 0;
		for (c.moveToFirst();!c.isAfterLast();c.moveToNext())
		{
			sitems.add(new AlrimSoundItem(1, c.getString(ct), rm.getRingtoneUri(i).toString()));
			i++;
		}	
		
		return sitems.toArray(new AlrimSoundItem[sitems.size()]);
	}

	/**
	 * Id 1 shows strData[0] with an OK button; id 6 additionally reopens NeMoimActivity with an
	 * update flag and finishes this screen; other ids show nothing.
	 */
	protected void showCustomDialog(int id, String ...strData)
	{
		Dialog dialog = null;

		String msg;
		switch (id)
		{
			case 1:
				msg = strData[0];
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				customBuilder.setTitle(R.string.lb_common_setting).setMessage(msg).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
						         public void onClick(DialogInterface dialog, int which){												
											dialog.dismiss();
									}
									});
				dialog = customBuilder.create();
				break;
				
			case 6:
				msg = strData[0];
				CustomDialog.Builder customBuilder1 = new CustomDialog.Builder(this);
				customBuilder1.setTitle(R.string.lb_common_setting).setMessage(msg).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
						         public void onClick(DialogInterface dialog, int which){												
											dialog.dismiss();
											Intent i = new Intent(SettingAlrimSetActivity.this, NeMoimActivity.class);
											 // SINGLE_TOP reuses an existing NeMoimActivity on top
											 // of the stack instead of stacking a new one.
											 i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											 i.putExtra("_boot", "_updateMoimList");
											 startActivity(i);
											 finish();
									}
									});
				dialog = customBuilder1.create();
				break;
		}

		if (dialog != null) dialog.show();
	}	
	

	private View mDlgViewInput;
	
	/**
	 * Creates a fresh adapter on each call, seeded with selASItemPos, so an earlier cancelled pick
	 * is not carried over.
	 */
	public Dialog makeAlrimSoundDialog() {
 	
		mDlgViewInput = getLayoutInflater().inflate(R.layout.select_dlgview,null);
        ListView   lv = (ListView)mDlgViewInput.findViewById(R.id.listview_addrlist);
        
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapterAS = new SpinnerSoundAdapter(SettingAlrimSetActivity.this, android.R.layout.simple_list_item_single_choice, sItems, selASItemPos);
        lv.setAdapter(adapterAS);

	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    // Leaves 80px of horizontal margin and 400px of vertical margin; for example, a 720x1280
	    // display gives a 640x880 list.
	    int wsize = display.getWidth() - 80;
	    int hsize = display.getHeight() - 400; 

	    // fix the dimensions in DP, dp값은 density에 의해 유동적이다 
	    int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, 
	    		mDlgViewInput.getResources().getDisplayMetrics());

	    // The height never drops below 150dp; for example, at density 2 that is 300px, so a
	    // computed height of 200 becomes 300.
	    hsize = Math.max(hsize, px);
	    
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(wsize,hsize);
	    lv.setLayoutParams(param);
		
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(SettingAlrimSetActivity.this);

		customBuilder.setTitle(R.string.lb_cens_sasa_alrim_sound_select)
	     .setPositiveButton(R.string.lb_select_ok, new DialogInterface.OnClickListener() {
	         // Stops the preview, then copies the picked row into the spinner and the config.
	         public void onClick(DialogInterface dialog, int which){												
	         				dialog.dismiss();

	         				adapterAS.endPlaying();
	         				selASItemPos = adapterAS.getSelectedPos();
							arrAlrmSound[0] = sItems[selASItemPos].getTitle();
							adapterASI = new SpinnerAdapter(SettingAlrimSetActivity.this, android.R.layout.simple_spinner_item, arrAlrmSound);
							spAlrimSound.setAdapter(adapterASI);
							spAlrimSound.setSelection(0);

							asconf.setSoundType(sItems[selASItemPos].getType());
							asconf.setSoundTitle(sItems[selASItemPos].getTitle());
							asconf.setSoundInfo(sItems[selASItemPos].getInfo());
						}
	     })
		.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
       
        public void onClick(DialogInterface dialog, int which) {
        	
			// Cancel only stops the preview; selASItemPos and asconf keep their previous values.
			adapterAS.endPlaying();
        	dialog.dismiss();	 
		
		}
	    })
	    .setContentView(mDlgViewInput)
	    .setMessageVisibility(8);
	    
		return customBuilder.create(); 
		
	}
	
}

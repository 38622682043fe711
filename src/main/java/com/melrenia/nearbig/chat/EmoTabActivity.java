/*
 * Hosts the emoticon picker as tabs, each tab running EmoSelGridActivity as its content. In normal
 * mode, initTab creates one tab per Emoticon row with type 0, ordered by lastused. It passes that
 * row as the "_emoData" extra and uses its image as the tab icon. In wifi-tag mode,
 * initTabWifiTagIcon creates a single tab with the tab strip hidden and passes the wifi-tag view
 * type instead. The child grid sets the selection result on this activity, while a touch that
 * reaches this activity unhandled finishes it with RESULT_CANCELED.
 */
package com.melrenia.nearbig.chat;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melrenia.nearbig.NearbigDef;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.EmoData;
import com.melrenia.nearbig.db.MoimDBAdapter;

public class EmoTabActivity extends TabActivity implements TabHost.OnTabChangeListener{
	public static final String TAG = "EmoticonSelectActivity"; 

	private TabHost m_tabHost = null;	
	private Intent[] _tabIntent = null;
	private EmoData[] _tabData = null;		
	private int _viewType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);
		// Before Honeycomb, the window gets a dialog animation and FLAG_DIM_BEHIND with a dim
		// amount of 0, so nothing behind it is darkened.
		if (Build.VERSION.SDK_INT  < Build.VERSION_CODES.HONEYCOMB){
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
			lpWindow.flags =  WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lpWindow.dimAmount = 0;
			lpWindow.windowAnimations = android.R.style.Animation_Dialog;
			getWindow().setAttributes(lpWindow);
		}
		_viewType = getIntent().getIntExtra("_viewType", 0);
		setContentView(R.layout.emoticon_tab);

		if (_viewType == NearbigDef.EMOTICON_TAB_TYPE_WIFITAG) {
			initTabWifiTagIcon();
		}else{
			initTab();
		}
	}

	public void initTab(){

		m_tabHost = getTabHost();

		// Existing tab views are removed from the child count down to index 1, so this loop never
		// removes index 0.
		if(m_tabHost.getTabWidget().getChildCount() > 0){
			m_tabHost.setCurrentTab(0);
			for(int i = m_tabHost.getTabWidget().getChildCount(); i > 0; i--){             
				m_tabHost.getTabWidget().removeView(m_tabHost.getTabWidget().getChildTabViewAt(i));              
			}
		}	

		TabWidget tabWidget = (TabWidget)findViewById(android.R.id.tabs);  
		Display display = getWindowManager().getDefaultDisplay();
		int screen_width = display.getWidth();
		display.getHeight();
		// The tab strip is made at least as wide as the display.
		tabWidget.setMinimumWidth(screen_width);

		ChatTools ctools = ChatTools.getInstance(this);
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		Cursor c = dba.getDatabase().rawQuery("SELECT _id,name,gname,kind,authtype,type,rctype,rcuri,sendtype FROM Emoticon "+
				"WHERE type=0 order by lastused asc", null);

		// The arrays are sized to the row count, and tabidx keeps each EmoData, its intent and its
		// tab id ("0", "1", and so on) at the same index.
		_tabData = new EmoData[c.getCount()];
		_tabIntent = new Intent[c.getCount()];
		c.moveToFirst();
		int tabidx = 0;
		while(!c.isAfterLast()) {
			_tabData[tabidx] = new EmoData(c.getLong(0), c.getString(1), c.getString(2),
					c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getString(7), c.getInt(8));
			_tabIntent[tabidx] = new Intent(this, EmoSelGridActivity.class);
			_tabIntent[tabidx].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The group travels as the "_emoData" extra, which EmoSelGridActivity reads in
			// onCreate and again in onResume.
			_tabIntent[tabidx].putExtra("_emoData", _tabData[tabidx]);
			BitmapDrawable bd = new BitmapDrawable(getResources(), ctools.loadImageFromUrl(_tabData[tabidx].type,_tabData[tabidx].rctype, _tabData[tabidx].rcuri));
			setupTab(tabidx, _tabIntent[tabidx], null, bd);
			tabidx++;
			c.moveToNext();
		}

		c.close();


		// Each tab is 60 dp high and 5/3 of that wide; at density 2.0 that is 120 px high by 200
		// px wide.
		int tabH = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, m_tabHost.getResources().getDisplayMetrics());
		for(int i=0; i < m_tabHost.getTabWidget().getChildCount(); i++){

			m_tabHost.getTabWidget().getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(tabH*5/3, tabH));
		}
		m_tabHost.setCurrentTab(0);
		m_tabHost.getTabWidget().setCurrentTab(0);

		m_tabHost.setOnTabChangedListener(this);
	}

	public void initTabWifiTagIcon(){

		m_tabHost = getTabHost();

		if(m_tabHost.getTabWidget().getChildCount() > 0){
			m_tabHost.setCurrentTab(0);
			for(int i = m_tabHost.getTabWidget().getChildCount(); i > 0; i--){			    
				m_tabHost.getTabWidget().removeView(m_tabHost.getTabWidget().getChildTabViewAt(i));				
			}
		}	

		TabWidget tabWidget = (TabWidget)findViewById(android.R.id.tabs);  
		tabWidget.setMinimumWidth(0);
		// With a single tab, the strip is hidden and only the grid content shows.
		tabWidget.setVisibility(View.GONE);

		_tabData = new EmoData[1];
		_tabIntent = new Intent[1];
		int tabidx = 0;
		_tabIntent[0] = new Intent(this, EmoSelGridActivity.class);
		_tabIntent[0].addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// No "_emoData" extra is added, so the grid depends on the view type alone.
		_tabIntent[0].putExtra("_viewType", NearbigDef.EMOTICON_TAB_TYPE_WIFITAG);

		m_tabHost.setOnTabChangedListener(this);
		
		

		// The indicator gets no text, so its label is hidden, and no icon is set on it.
		View tabview = createTabView(tabidx, m_tabHost.getContext(),null);

		TabHost.TabSpec setContent = m_tabHost.newTabSpec(Integer.toString(tabidx)).setIndicator(tabview).setContent(_tabIntent[0]);
		m_tabHost.addTab(setContent);

		m_tabHost.getTabContentView().setBackgroundColor(Color.parseColor("#FFFFFF"));

	}


	/**
	 * Adds one tab whose indicator shows the drawable scaled with CENTER_INSIDE and whose content
	 * is the given intent, using the index as a string for the tab id.
	 */
	private void setupTab(int tabidx, Intent intent, String tag, Drawable drawable){

		View tabview = createTabView(tabidx, m_tabHost.getContext(),tag);

		ImageView tabicon = (ImageView)tabview.findViewById(R.id.tabicon);
		tabicon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);		
		tabicon.setImageDrawable(drawable);

		TabHost.TabSpec setContent = m_tabHost.newTabSpec(Integer.toString(tabidx)).setIndicator(tabview).setContent(intent);		

		m_tabHost.addTab(setContent);

	}


	/**
	 * Scales a bitmap drawable to the given size with independent x and y factors, so the aspect
	 * ratio can change; for example, 100x50 resized to 50x50 uses factors 0.5 and 1.0.
	 */
	public BitmapDrawable resize(float newWidth, float newHeight, BitmapDrawable bdImage) {

		Bitmap bitmapOrig = bdImage.getBitmap();

		// calculate the scale
		float scaleWidth = newWidth/ bitmapOrig.getWidth();
		float scaleHeight = newHeight/ bitmapOrig.getHeight();

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, true);

		// make a Drawable from Bitmap to allow to set the BitMap
		// to the ImageView, ImageButton or what ever
		BitmapDrawable bitmapDrawableResized = new BitmapDrawable(resizedBitmap);

		return bitmapDrawableResized;
	}

	/**
	 * The label is hidden when text is null or empty; initTab's tabs go through setupTab with a
	 * null tag, so they show only an icon.
	 */
	private View createTabView(int tabidx, final Context context, String text){
		View view = LayoutInflater.from(context).inflate(R.layout.emoticon_tabs_bg, null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		if(text!=null && text.length()>0){
			tv.setText(text);
		}else{
			tv.setVisibility(View.GONE);
		}

		return view;	
	}

	@Override
	public void onTabChanged(String tabId) {

		// Only writes the new tab id to standard error.
		System.err.println(">>>>>>>>:tab changed="+tabId);
		return;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Activity.onTouchEvent receives touches that no view consumed; lifting the finger there
		// closes the picker with RESULT_CANCELED.
		if(event.getAction() == MotionEvent.ACTION_UP){
			setResult(RESULT_CANCELED);
			finish();
		}
		return super.onTouchEvent(event);
	}

}

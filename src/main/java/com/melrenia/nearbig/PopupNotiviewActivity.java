/*
 * Activity that shows up to two popup notices from the configuration's list in web views; each
 * entry holds an ID at index 0 and a URL at index 1. The first entry's ID is written back to the
 * configuration with false on every open. If the user presses the no-show button, the ID is
 * written again with true and the shared list is emptied. Back is ignored, so only the two buttons
 * close the screen.
 */
package com.melrenia.nearbig;

import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.util.ToolTip;

import java.util.ArrayList;

public class PopupNotiviewActivity extends EzActivity {
	public static final String TAG = "PopupNotiviewActivity";
	
	/**
	 * ID of the first notice, parsed from its string form by ToolTip.getLongValue.
	 */
	private long lastPopupNotiId = 0;
	
	private Button _cbNoShow = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
			lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lpWindow.dimAmount = 0.3f;
			lpWindow.windowAnimations = android.R.style.Animation_Dialog;
			getWindow().setAttributes(lpWindow);
		}
		setContentView(R.layout.popup_notiview);
		
		// The list must hold at least one entry, because get(0) throws on an empty list.
		ArrayList<String[]> pnoti = NMConfiguration.getInstance(this).getPopupNoti();
		WebView wv1 = (WebView) findViewById(R.id.wvPN1);
		wv1.loadUrl(pnoti.get(0)[1]);
		
		WebView wv2 = (WebView) findViewById(R.id.wvPN2);
		// Any count other than two, such as one or three, shows only the first notice, stretched
		// to two thirds of the display height. For example, a 1920-pixel display gives 1280
		// pixels. The second view is removed from the layout.
		if (pnoti.size() != 2) {
			Display display = getWindowManager().getDefaultDisplay(); 
			int height = display.getHeight();
			wv1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height * 2 / 3));

			wv2.setVisibility(View.GONE);
		} else {			
			wv2.loadUrl(pnoti.get(1)[1]);
		}
		lastPopupNotiId = ToolTip.getLongValue(pnoti.get(0)[0]); 
		
		_cbNoShow = (Button) findViewById(R.id.cbNoShow);
		_cbNoShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// finish only schedules the close, so the calls below still run. Clearing the
				// shared list means later reads of it in this process find it empty.
				PopupNotiviewActivity.this.finish();
				NMConfiguration.getInstance(PopupNotiviewActivity.this).setLastPopupNotiID(lastPopupNotiId, true);
				NMConfiguration.getInstance(PopupNotiviewActivity.this).getPopupNoti().clear();
			}
		});
		
		Button btnClose = (Button)findViewById(R.id.positiveButton);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupNotiviewActivity.this.finish();
			}
		});
		// Records the shown ID with false on every open, before any button is pressed.
		NMConfiguration.getInstance(this).setLastPopupNotiID(ToolTip.getLongValue(pnoti.get(0)[0]), false);
	}
	
    @Override   
    public boolean onTouchEvent(MotionEvent event) {        
        return super.onTouchEvent( event );
    }
    
    @Override
    public void onBackPressed() {
    }
}

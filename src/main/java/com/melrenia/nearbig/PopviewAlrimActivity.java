/*
 * Dialog-styled activity that shows a title and a message passed as intent extras, with two
 * buttons. One button closes the screen and starts the intent stored statically by setExecIntent;
 * the other only closes it. Both buttons call AndroidTools.restoreScreenOff after finishing. A new
 * intent delivered to a running instance refreshes the text without rebuilding the screen, and
 * back does nothing.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melrenia.util.AndroidTools;

public class PopviewAlrimActivity extends Activity {
	public static final String TAG = "PopviewAlrimActivity";
	
	public static final String AMTITLE = "_alrimTitle";
	public static final String AMMSG = "_alrimMessage";
	
	/**
	 * Static, so it is shared by every instance and outlives them; setExecIntent must be called
	 * before the go button is pressed.
	 */
	private static Intent _execIntent = null;
	
	public static void setExecIntent(Intent it) {
		_execIntent = it;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Locked to portrait before the window is set up.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// Dims the content behind only slightly (0.01) and uses the platform dialog animation;
		// unlike the other popups, this is applied on every Android version.
		lpWindow.dimAmount = 0.01f;
		lpWindow.windowAnimations = android.R.style.Animation_Dialog;
		getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.popview_alrim);
		
		String title = getIntent().getStringExtra(AMTITLE);
		String msg = getIntent().getStringExtra(AMMSG);

		TextView tvTitle = (TextView) findViewById(R.id.alertTitle);
		tvTitle.setText(title);

		TextView tvMsg = (TextView) findViewById(R.id.alertMessage);
		tvMsg.setText(msg);
				
		Button btnGo = (Button)findViewById(R.id.positiveButton);
		btnGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopviewAlrimActivity.this.finish();
				AndroidTools.restoreScreenOff();
				// Started after finish has been requested; finish does not stop the rest of this
				// method.
				PopviewAlrimActivity.this.startActivity(_execIntent);
			}
		});
		
		Button btnClose = (Button)findViewById(R.id.negativeButton);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopviewAlrimActivity.this.finish();
				AndroidTools.restoreScreenOff();
			}
		});
	}
	
    @Override
	protected void onNewIntent(Intent intent) {
    	// Reads from the delivered intent, because getIntent() keeps returning the original one
    	// unless setIntent is called.
    	String title = intent.getStringExtra(AMTITLE);
    	String msg = intent.getStringExtra(AMMSG);
        
        TextView tvTitle = (TextView) findViewById(R.id.alertTitle);
    	tvTitle.setText(title);
    	
    	TextView tvMsg = (TextView) findViewById(R.id.alertMessage);
    	tvMsg.setText(msg);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override   
    public boolean onTouchEvent(MotionEvent event) {        
        return super.onTouchEvent( event );
    }
    
    @Override
    public void onBackPressed() {
    	
    }
}

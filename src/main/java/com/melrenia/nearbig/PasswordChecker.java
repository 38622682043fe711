/*
 * Shows a numeric keypad for a four-digit lock code and runs one of three flows chosen by the MODE
 * extra. Check mode compares the code with the stored one. Init mode asks for a new code and then
 * a confirmation of it. Change mode first verifies the old code and then continues as init. Each
 * key press updates two four-box displays, and the fourth digit schedules checkPassword, which
 * either shakes the boxes or calls goToNextPhase. The final phase marks the lock as passed,
 * returns the code as the result and, when NEXT_ACTIVITY names a class, starts that activity.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melrenia.nearbig.conf.NMConfiguration;

public class PasswordChecker extends Activity implements View.OnClickListener 
{
	/**
	 * Intent extra keys: NEXT_ACTIVITY holds a class name, REQUESTCODE -99 marks the boot-time
	 * lock, and FORCECHECK keeps the prompt up even after the lock was passed.
	 */
	public static final String PASSWORD = "password";
	public static final String RESULT_PASSWORD = "resultPassword";
	public static final String NEXT_ACTIVITY = "nextActivity";
	public static final String MODE = "mode";
	public static final String REQUESTCODE = "requestCode";
	public static final String FORCECHECK = "forceCheck";
	
	/**
	 * Modes double as phases: change moves to init, init moves to check, and check finishes the
	 * activity.
	 */
	public static final int MODE_CHANGE_PASSWORD = 0;
	public static final int MODE_INIT_PASSWORD = 1;
	public static final int MODE_CHECK_PASSWORD = 2;
	public static final int PHASE_INIT_PASSWORD = 0;
	public static final int PHASE_INPUT_PASSWORD = 1;
	public static final int PHASE_CONFIRM_PASSWORD = 2;
	
	private int requestCode = -1;
	/**
	 * currentMode moves through the phases, while initMode stays at the mode the intent asked for.
	 */
	private int currentMode = MODE_CHECK_PASSWORD;
	private int initMode = MODE_CHECK_PASSWORD; 
	private int passwordLength = 9999;
	private boolean bForceCheck = false;
	
	/**
	 * onClick feeds the same text to both forms, and each is capped at four characters.
	 */
	private String sPasswordForm="";
	private String sPasswordConfirmForm="";
	
	private Intent nextActivity;
    private ViewFlipper passwordFlipper;
    private TextView passwdTitle;
    private TextView passwdComment;
    private LinearLayout password_layout;
    private TextView password1;
    private TextView password2;
    private TextView password3;
    private TextView password4;
    private LinearLayout password_confirm_layout;
    private TextView password_confirm1;
    private TextView password_confirm2;
    private TextView password_confirm3;
    private TextView password_confirm4;
    
    private TranslateAnimation pushLeftIn;
    private TranslateAnimation pushLeftOut;
    private TranslateAnimation shakeAni;
    
	/**
	 * Holds the new code between the init and confirm phases and is returned as PASSWORD and
	 * RESULT_PASSWORD.
	 */
	private String currentPassword;
	/**
	 * Set in onCreate and onResume and cleared in onDestroy, so isOpened() reports whether an
	 * instance is alive.
	 */
	private static PasswordChecker _instance=null;
	
	public static boolean isOpened() {
		return _instance!=null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// A window feature must be requested before content is set, so this comes before
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.passwordcheck);
		
		_instance = this;
		init();
		initAnimation();
	}
	
	@Override
	public void onResume() {
		_instance = this;
		// A plain check request skips the prompt once the lock has been passed, unless FORCECHECK
		// is set.
		if(NMConfiguration.getInstance(this).isLockChecked() && initMode == MODE_CHECK_PASSWORD && !bForceCheck){
			finish();
			goToNext();
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		_instance = null;
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// For the boot-time lock, backing out restarts the package, closes the main activity and
		// resets the lock flag; every path then returns RESULT_CANCELED.
		if(requestCode == -99){
			ActivityManager am = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
			if(NeMoimActivity.getInstance()!=null) NeMoimActivity.getInstance().finish();
			NMConfiguration.getInstance(this).setLockCheckReset();
		}
		
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	private Handler passwordHandler;
	private Runnable passwordRunnable = new Runnable(){
		public void run() {
			checkPassword();
		}
	};
	
	/**
	 * Run 200 ms after the fourth digit; it judges the entry by currentMode, shakes the boxes on
	 * failure and always clears both forms afterward.
	 */
	private void checkPassword() {
		switch(currentMode){
		case MODE_CHANGE_PASSWORD:
			if(NMConfiguration.getInstance(this).isEqualsPw(sPasswordForm))
				goToNextPhase();
			else
				password_layout.startAnimation(shakeAni);
			break;
		case MODE_INIT_PASSWORD:
			currentPassword = sPasswordForm;
			// Entry only reaches here at four digits, so this guard rejects shorter codes only if
			// reached another way.
			if(currentPassword.length() < 4) {
				password_layout.startAnimation(shakeAni);
			} else {
				goToNextPhase();
			}
			break;	
		case MODE_CHECK_PASSWORD:
			String currentForm = sPasswordConfirmForm;
			if(initMode == MODE_CHECK_PASSWORD){
				// Compare the entered password with the stored one
				currentForm = sPasswordForm;
				currentPassword = currentForm;
				if(NMConfiguration.getInstance(this).isEqualsPw(currentPassword)){
					goToNextPhase();
				}else{
					password_layout.startAnimation(shakeAni);
				}
			}else{
				// In the confirm phase the entry must equal the code saved during init; a null
				// saved code also fails.
				if(currentPassword == null || !currentPassword.equals(currentForm))
				{
					password_layout.startAnimation(shakeAni);
					password_confirm_layout.startAnimation(shakeAni);
				}
				else
				{
					goToNextPhase();
				}
			}
			break;
		}
		setPassword("");
		setPasswordConfirm("");
	}
	
	/**
	 * Advances one phase: change goes to init and retitles, init slides to the confirm row, and
	 * check succeeds and leaves.
	 */
	private void goToNextPhase() {
		switch(currentMode) {
		case MODE_CHANGE_PASSWORD:
			currentPassword = sPasswordForm;
			currentMode = MODE_INIT_PASSWORD;
			if(passwdTitle != null) passwdTitle.setText(R.string.lb_password_title);
			passwdComment.setText(R.string.msg_cen_pc_lock_password_input);
			break;
		case MODE_INIT_PASSWORD:
			currentPassword = sPasswordForm;
			currentMode = MODE_CHECK_PASSWORD;
			// The slide animations move the old row out left and the confirm row in from the
			// right.
			passwordFlipper.setInAnimation(pushLeftIn);
			passwordFlipper.setOutAnimation(pushLeftOut);
			passwordFlipper.showPrevious();
			break;
		case MODE_CHECK_PASSWORD:
			//비밀번호 변경일때에도, 여기서 setResult실행후에 goToNext()실행
	 		NMConfiguration.getInstance(this).setLockCheckOK();
			Intent it = new Intent();
			it.putExtra(PASSWORD, currentPassword);
			setResult(Activity.RESULT_OK, it);
			// finish() does not stop this method, so goToNext still starts the next activity.
			finish();
				
			goToNext();
			break;
		}
	}
	
	/**
	 * Does nothing when no NEXT_ACTIVITY class was given; otherwise it passes the code on.
	 */
	private void goToNext() {
		if(nextActivity != null){
			nextActivity.putExtra(RESULT_PASSWORD, currentPassword);
			if(requestCode == -99){
				// setFlags replaces any flags already on the intent, and the "_boot" extra tells
				// the next activity the boot-time check passed.
				nextActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);				
				nextActivity.putExtra("_boot","_passworkcheck_OK");
			}
			
			startActivity(nextActivity);
		}
	}
	
	private void init() 
	{
		// The system keyboard stays hidden because entry comes from the on-screen keypad.
		getWindow().setSoftInputMode(
				 WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
        Button bInput; 
	    bInput = (Button) findViewById(R.id.Button00);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.Button01);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.Button02);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.Button03);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.Button04);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.Button05);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.Button06);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.Button07);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.Button08);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.Button09);
	    bInput.setOnClickListener(this);        
	    bInput = (Button) findViewById(R.id.ButtonC);
	    bInput.setOnClickListener(this);
	    ImageButton bInputD = (ImageButton) findViewById(R.id.ButtonD);
	    bInputD.setOnClickListener(this);
        
        // orientation check
        if(NMConfiguration.getInstance(this).getScreenMode() == 1)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if(NMConfiguration.getInstance(this).getScreenMode() == 2)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		Intent intent = getIntent();
		String nextActivityClassString = intent.getStringExtra(NEXT_ACTIVITY);
		if(nextActivityClassString != null){
			nextActivity = new Intent();
			nextActivity.setClassName(this, nextActivityClassString);
		}

		// Missing extras default to check mode, request code -1 and no forced check.
		initMode = intent.getIntExtra(MODE, MODE_CHECK_PASSWORD);
		requestCode = intent.getIntExtra(REQUESTCODE, -1);
		bForceCheck = intent.getBooleanExtra(FORCECHECK, false);
		currentMode = initMode;
		passwordLength = 8;
		
		passwordFlipper = (ViewFlipper) findViewById(R.id.password_flipper);
		
		passwdComment=(TextView) findViewById(R.id.passwdcomment);
		// Change mode begins by asking for the current code.
		if (initMode == MODE_CHANGE_PASSWORD) {
			passwdComment.setText(R.string.msg_cen_pc_prepassword_input);
		}
		
		password_layout = (LinearLayout) findViewById(R.id.password_layout);
		password1 = (TextView) findViewById(R.id.password1);
		password2 = (TextView) findViewById(R.id.password2);
		password3 = (TextView) findViewById(R.id.password3);
		password4 = (TextView) findViewById(R.id.password4);
		
		password_confirm_layout = (LinearLayout) findViewById(R.id.password_confirm_layout);
		password_confirm1 = (TextView) findViewById(R.id.password_confirm1);
		password_confirm2 = (TextView) findViewById(R.id.password_confirm2);
		password_confirm3 = (TextView) findViewById(R.id.password_confirm3);
		password_confirm4 = (TextView) findViewById(R.id.password_confirm4);
	}
	
	private void initAnimation() 
	{
		// Each slide covers one full view width in 200 ms, and fillAfter keeps the view where the
		// slide ends.
		pushLeftIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);//{100%, 0%, 0%, 0%}
		pushLeftIn.setDuration(200);
		pushLeftIn.setFillAfter(true);
		pushLeftOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f); //{0%, -100%, 0%, 0%}
		pushLeftOut.setDuration(200);
		pushLeftOut.setFillAfter(true);
		
		// Moves 5% of the width, and CycleInterpolator(2) swings it back and forth twice within
		// 300 ms.
		shakeAni = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.05f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f); // {0%, 5%, 0%, 0%}
		shakeAni.setDuration(300);
		shakeAni.setInterpolator(new CycleInterpolator(2));
	}

	public void onClick(View v) 
	{
		// The delete key is an ImageButton, so it is handled before the cast to Button below.
		if(v.getId() == R.id.ButtonD){
			String s = sPasswordForm;
			// Removes the last digit, e.g. "123" becomes "12"; on an empty entry nothing changes.
			if(s.length() >0) {
				s = s.substring(0, s.length() - 1);
				setPassword(s);
				setPasswordConfirm(s);
			}
		} else {
			Button b = (Button) v;
			String bt = b.getText().toString();
			if( v.getId() == R.id.ButtonC ) {
				// The C key cancels the prompt the same way as the back key.
				onBackPressed();
			} else {
				String ns = sPasswordForm+bt;
				setPassword(ns);
				setPasswordConfirm(ns);
				// The 200 ms delay lets the fourth box light up before the check clears it.
				if(sPasswordForm.length() == 4) {
					passwordHandler = new Handler(); 
					passwordHandler.postDelayed( passwordRunnable, 200 );
				}
			}
		}
	}
	
	/**
	 * Truncates to four characters, turns null into "", then lights one box per character, e.g.
	 * "12" lights boxes 1 and 2.
	 */
	private void setPassword(String str) {
		if(str != null && str.length() > 4)
			str = str.substring(0,4);
		if(str == null)
			str = "";
		sPasswordForm = str;
		
		if(str.length() > 0) password1.setBackgroundResource(R.drawable.pw_bghighlight_drawable);
		else password1.setBackgroundResource(R.drawable.pw_bgnormal_drawable);
		if(str.length() > 1) password2.setBackgroundResource(R.drawable.pw_bghighlight_drawable);
		else password2.setBackgroundResource(R.drawable.pw_bgnormal_drawable);
		if(str.length() > 2) password3.setBackgroundResource(R.drawable.pw_bghighlight_drawable);
		else password3.setBackgroundResource(R.drawable.pw_bgnormal_drawable);
		if(str.length() > 3) password4.setBackgroundResource(R.drawable.pw_bghighlight_drawable);
		else password4.setBackgroundResource(R.drawable.pw_bgnormal_drawable);
	}
	
	/**
	 * Same handling as setPassword, applied to the confirm row and sPasswordConfirmForm.
	 */
	private void setPasswordConfirm(String str) {
		if(str != null && str.length() > 4)
			str = str.substring(0,4);
		if(str == null)
			str = "";
		sPasswordConfirmForm = str;
		
		if(str.length() > 0) password_confirm1.setBackgroundResource(R.drawable.pw_bghighlight_drawable);
		else password_confirm1.setBackgroundResource(R.drawable.pw_bgnormal_drawable);
		if(str.length() > 1) password_confirm2.setBackgroundResource(R.drawable.pw_bghighlight_drawable);
		else password_confirm2.setBackgroundResource(R.drawable.pw_bgnormal_drawable);
		if(str.length() > 2) password_confirm3.setBackgroundResource(R.drawable.pw_bghighlight_drawable);
		else password_confirm3.setBackgroundResource(R.drawable.pw_bgnormal_drawable);
		if(str.length() > 3) password_confirm4.setBackgroundResource(R.drawable.pw_bghighlight_drawable);
		else password_confirm4.setBackgroundResource(R.drawable.pw_bgnormal_drawable);
	}
}

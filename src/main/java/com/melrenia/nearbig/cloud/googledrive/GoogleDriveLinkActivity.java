/*
 * Lets the user pick Google Drive files or upload local files to Google Drive, either from a menu
 * screen or directly when the launching intent asks for it. Every path starts the account through
 * GoogleDriveTools.initAccount. The outcome arrives in onConnected, where _checkActionTo decides
 * whether to open GoogleDriveSelector or run a GoogleDriveUploadTask. Results from the selector,
 * the file browser and the upload task (through updateUI) go back to the caller with setResult
 * before finishing. In direct modes, cancels finish with RESULT_CANCELED.
 */
package com.melrenia.nearbig.cloud.googledrive;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NearBigApplication;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.cloud.GoogleAccount;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class GoogleDriveLinkActivity extends EzActivity implements View.OnClickListener, AsyncTaskerUIListenerExt, GoogleAccount.ConnectionCallbackResult{
	
    private static final String TAG = "GoogleDriveLinkActivity";
	
	/**
	 * Requested action: a GOOGLEDRIVE_ value, 2 for a picker chosen from the menu, or -1 when the
	 * intent has none; onConnected, onActivityResult and checkResultCanceled all branch on it.
	 */
	protected int _checkActionTo = -1; 
	/**
	 * Browser filter: 1 image, 2 video, 3 music, 0 other; an unlisted view keeps the last value.
	 */
	protected int _fileSelectType = -1;
    protected static final int REQUEST_CODE_OPENER = 2;
    protected static final int REQUEST_CODE_RESOLUTION = 3;

	/**
	 * True only when the intent carried a non-empty upload list; cancels and negative connection
	 * results then finish the activity.
	 */
	protected boolean _bDirectUpload = false;
	protected ArrayList<String> _fileUploadList = null;
	protected String _appName = "NearBig";
	
	/**
	 * These serve both as _cloudActionTo action codes and as request codes; GOOGLEDRIVE_UPLOAD
	 * marks both the upload action and the file-browser result.
	 */
	public static int GOOGLEDRIVE_UPLOAD = 100;
	public static int GOOGLEDRIVE_SELECT4DIRECT = 101;
	public static int GOOGLEDRIVE_SELECT = 102;
	public static int GOOGLEDRIVE_COPY_DIRECT = 103;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Screen mode 1 locks portrait, 2 landscape, anything else follows the sensor.
        NMConfiguration conf = NMConfiguration.getInstance(this);
        if(conf.getScreenMode() == 1)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if(conf.getScreenMode() == 2)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
		NearBigApplication app = (NearBigApplication) getApplication();
		// Paired with the false call in onDestroy.
		app.checkBackgroundLock(true);
		
		_checkActionTo = getIntent().getIntExtra("_cloudActionTo", -1);
		_fileUploadList = getIntent().getStringArrayListExtra("_cloudDirectUploadItem");
		// A non-empty upload list overrides any _cloudActionTo from the intent and forces the
		// upload action.
		if (_fileUploadList != null && _fileUploadList.size() > 0) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dummyview);
			
			_bDirectUpload = true;
			_checkActionTo = GOOGLEDRIVE_UPLOAD;
			GoogleDriveTools.getInstance(GoogleDriveLinkActivity.this).initAccount(GoogleDriveLinkActivity.this, _appName, GoogleDriveLinkActivity.this);
		} else if ( _checkActionTo == GOOGLEDRIVE_SELECT4DIRECT ){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dummyview);
			
			GoogleDriveTools.getInstance(GoogleDriveLinkActivity.this).initAccount(GoogleDriveLinkActivity.this, _appName, GoogleDriveLinkActivity.this);
		} else if ( _checkActionTo == GOOGLEDRIVE_COPY_DIRECT ){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dummyview);
			
			GoogleDriveTools.getInstance(GoogleDriveLinkActivity.this).initAccount(GoogleDriveLinkActivity.this, _appName, GoogleDriveLinkActivity.this);
		} else {
			// The theme and title feature are set before super.onCreate and setContentView,
			// because a window feature must be requested before content is added.
			setTheme(R.style.custom_titlebar);
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.googledrivelink_activity);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
			Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GoogleDriveLinkActivity.this.finish();
				}
			});
	        btnLeft.setText(R.string.title_cloudlink);
	        Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
	        btnRight.setVisibility(View.INVISIBLE);
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.ll_cloudupload_image);
			ll.setOnClickListener(this);
			ll = (LinearLayout)findViewById(R.id.ll_cloudupload_video);
			ll.setOnClickListener(this);
			ll = (LinearLayout)findViewById(R.id.ll_cloudupload_music);
			ll.setOnClickListener(this);
			ll = (LinearLayout)findViewById(R.id.ll_cloudupload_etc);
			ll.setOnClickListener(this);
			ll = (LinearLayout)findViewById(R.id.ll_cloudselect);
			ll.setOnClickListener(this);
			
	        // Initialize the GoogleAccount class and intiate login
			GoogleDriveTools.getInstance(GoogleDriveLinkActivity.this).initAccount(GoogleDriveLinkActivity.this, _appName, GoogleDriveLinkActivity.this);
		}
		// From here on, uses in onConnected and onActivityResult get the resource string.
		_appName = getString(R.string.app_name);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		NearBigApplication app = (NearBigApplication) getApplication();
		app.checkBackgroundLock(false);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onConnected(int retv) {
		Log.i(TAG, "API client connected called:"+retv);
		// Only 0 counts as connected. Action 2 and both direct select modes open the picker. The
		// upload action turns each stored path into a File and starts GoogleDriveUploadTask with
		// this activity as listener, so its outcome returns through updateUI.
		if ( retv == 0 ){
			if ( _checkActionTo == 2 || _checkActionTo == GOOGLEDRIVE_SELECT4DIRECT || _checkActionTo == GOOGLEDRIVE_COPY_DIRECT ) {
				launchGDrivePicker();
			}else if ( _checkActionTo == GOOGLEDRIVE_UPLOAD ){
				ArrayList<File> upFiles = new ArrayList<File>();
				
				for (String filePath : _fileUploadList) {
					upFiles.add(new File(filePath));
				}
				GoogleDriveUploadTask upload = new GoogleDriveUploadTask(this, GoogleDriveLinkActivity.this, GoogleDriveTools.getInstance(GoogleDriveLinkActivity.this).getService(), _appName, GoogleDriveTools.getInstance(this).getAppFolderId(), upFiles);
				upload.execute();
			}
		} else {
	        // A negative result ends only direct modes, and no result is set; other non-zero
	        // results do nothing.
	        if ( retv < 0 && (_bDirectUpload || _checkActionTo == GOOGLEDRIVE_SELECT4DIRECT || _checkActionTo == GOOGLEDRIVE_COPY_DIRECT) ) {
	        	finish();
	        }
		}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    	// On success, continue with the granted account; otherwise ask for an account again. The
    	// return keeps this case out of the branches below.
    	if ( requestCode == GoogleDriveTools.REQUEST_AUTHENTICATE){
    		if (resultCode == RESULT_OK) {
    			GoogleDriveTools.getInstance(GoogleDriveLinkActivity.this).gotAccount(GoogleDriveLinkActivity.this, this);
    		}
    		else {
    			GoogleDriveTools.getInstance(GoogleDriveLinkActivity.this).chooseAccount(GoogleDriveLinkActivity.this,this);
    		}
    		return;
    	}
    	if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == GOOGLEDRIVE_SELECT) {// 구글드라이브에서 파일 링크건 경우 
	        	// Copy mode returns RESULT_OK with no data; otherwise the selector's own intent
	        	// goes back tagged GDRIVE_CHOOSER_REQUEST.
	        	if ( _checkActionTo == GOOGLEDRIVE_COPY_DIRECT ) {
		        	setResult(Activity.RESULT_OK);
		        	finish();
	        	}else{		        	
		    		intent.putExtra("_cloudActionTo", GDRIVE_CHOOSER_REQUEST);
		        	setResult(Activity.RESULT_OK, intent);
		        	finish();
	        	}
	        } else if (requestCode == GOOGLEDRIVE_UPLOAD){// 파일을 업로드 해야하는 경우
	        	// The browser returns the chosen paths under filePathRet. initAccount runs again,
	        	// so onConnected sees GOOGLEDRIVE_UPLOAD and starts the upload.
	        	ArrayList<String> path = intent.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
	        	_fileUploadList = path;
	        	if (_fileUploadList.size() > 0) {
	        		_checkActionTo = GOOGLEDRIVE_UPLOAD;
	        		GoogleDriveTools.getInstance(GoogleDriveLinkActivity.this).initAccount(GoogleDriveLinkActivity.this, _appName, GoogleDriveLinkActivity.this);
	        	}
	        }
    	}else{
    		// Any result that is not RESULT_OK, from either child activity, lands here.
    		checkResultCanceled();
    	}
    }


    /** 취소된 경우의 처리
     * 
     */
    protected void checkResultCanceled(){
    	// In menu mode a cancel leaves the screen open so the user can choose again.
    	if ( _checkActionTo == GOOGLEDRIVE_SELECT4DIRECT || _checkActionTo == GOOGLEDRIVE_COPY_DIRECT || _bDirectUpload ) {// 직접 업로드인 경우 리턴코드만 리턴하고 종료
    		setResult(Activity.RESULT_CANCELED);
    		finish();
    	}
    }
    
	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
    /**
     * Starts the Drive Picker.
     */
    private void launchGDrivePicker() {
    	// Copy mode forwards the caller's _fileItems and _execMode; both cases use
    	// GOOGLEDRIVE_SELECT, so the result reaches the matching branch of onActivityResult.
    	if ( _checkActionTo == GOOGLEDRIVE_COPY_DIRECT ) {
    		Intent i = new Intent(this, GoogleDriveSelector.class);
        	i.putExtra("_execMode", GOOGLEDRIVE_COPY_DIRECT );
    		i.putParcelableArrayListExtra("_fileItems", getIntent().getParcelableArrayListExtra("_fileItems"));
        	this.startActivityForResult(i,
        			GOOGLEDRIVE_SELECT);
    	}else{
        	Intent is = new Intent(this, GoogleDriveSelector.class);
        	this.startActivityForResult(is,
        			GOOGLEDRIVE_SELECT);
    	}
    }
    
	/**
	 * 파일선택루틴 
	 * @param selectType
	 */
	private void launchFileBrowser(int selectType){
		// The filter becomes fileExtFilter; the chosen paths come back under request code
		// GOOGLEDRIVE_UPLOAD.
		Intent intentFb = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, getBaseContext(), FileBrowserActivity.class);
		intentFb.putExtra("com.syravio.androidfilebrowser.fileExtFilter", selectType);
		intentFb.putExtra("com.syravio.androidfilebrowser.selectType", 1);
		startActivityForResult(intentFb, GOOGLEDRIVE_UPLOAD);
	}

    @Override
    public void onClick(View v) {
    	int viewId = v.getId();
    	if ( viewId == R.id.ll_cloudselect ) {
			// The picker opens at once here, without waiting for onConnected.
			_checkActionTo = 2;
			launchGDrivePicker();
    	}else{
    		if ( viewId == R.id.ll_cloudupload_image ) {
    			_fileSelectType = 1;
    		}else if ( viewId == R.id.ll_cloudupload_video ) {
    			_fileSelectType = 2;
    		}else if ( viewId == R.id.ll_cloudupload_music ) {
    			_fileSelectType = 3;
    		}else if ( viewId == R.id.ll_cloudupload_etc) {
    			_fileSelectType = 0;
    		}
			launchFileBrowser(_fileSelectType);
    	}
    }


	@Override
	public void preExecute(int cmdType, Intent data) {
		
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode,
			Map resParams) {
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, Intent data) {
		System.out.println(">>>>>UpdateUI:"+cmdType);
		// Results with data are tagged GDRIVE_MULTIUPLOAD_LINK and returned. Null data ends a
		// direct upload with RESULT_CANCELED and leaves menu mode open.
		if ( cmdType == CMDTYPE_SFILE ) {
			if (data != null) {
				data.putExtra("_cloudActionTo", GDRIVE_MULTIUPLOAD_LINK);
				setResult(Activity.RESULT_OK, data);
				finish();
			}else if ( _bDirectUpload ){
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
		return true;
	}
    
	
	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu){
		// Clearing first leaves the single item 444, which gets only the default handling in
		// onOptionsItemSelected.
		menu.clear();
		
		menu.add(Menu.NONE,444,0,"디버깅").setIcon(android.R.drawable.ic_menu_help);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		
		int menuId = item.getItemId();
		
		switch(menuId){
			case 444:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}

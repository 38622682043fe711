/*
 * Activity with a blank layout that either lets the user pick a YouTube video or uploads local
 * videos to YouTube, then hands the outcome back to its caller through setResult(). The mode comes
 * from the launching intent: a non-empty upload list forces a direct upload, select mode connects
 * the Google account first, and plain upload mode opens a file browser and connects only after
 * files are chosen. onConnected() launches YouTubeSelector or a YouTubeUploadTask that reports
 * back through updateUI(). Cancellations and failures finish the activity only in select or
 * direct-upload mode.
 */
package com.melrenia.nearbig.cloud.youtube;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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

public class YouTubeLinkActivity extends EzActivity implements AsyncTaskerUIListenerExt, GoogleAccount.ConnectionCallbackResult {
	
	private static final String TAG = "YoutubeLinkActivity";
	
	/**
	 * Used both as request codes for startActivityForResult and as values of the _cloudActionTo
	 * extra.
	 */
	public static int YOUTUBE_UPLOAD = 100;
	public static int YOUTUBE_SELECT = 101;
	
    private ProgressDialog _progressDlg;

	/**
	 * Current mode; -1 only until onCreate reads the intent.
	 */
	protected int _checkActionTo = -1;
	/**
	 * The initial -1 is what launchFileBrowser receives as the extension filter from onCreate.
	 */
	protected int _fileSelectType = -1;
	/**
	 * Set when the caller supplied files; it makes cancel and failure paths finish the activity.
	 */
	protected boolean _bDirectUpload = false;
	protected ArrayList<String> _fileUploadList = null;
	
	/**
	 * Overwritten with the app_name string at the end of onCreate, so initAccount calls made
	 * earlier in onCreate receive this default.
	 */
	protected String _appName = "NearBig";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	NMConfiguration mNMConf = NMConfiguration.getInstance(this);
        // Orientation is requested before super.onCreate: mode 1 gives portrait, 2 gives
        // landscape, and anything else follows the sensor.
        if( mNMConf.getScreenMode() == 1 ) 
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if( mNMConf.getScreenMode() == 2 )
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else 
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummyview);

        NearBigApplication mApp = (NearBigApplication) getApplication();
        // Paired with checkBackgroundLock(false) in onDestroy.
        mApp.checkBackgroundLock(true);
        
        //-. create progress bar
        _progressDlg = new ProgressDialog( this );
        _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	_progressDlg.setMessage(getString(R.string.lb_connecting));
    	_progressDlg.setIndeterminate(false);
    	_progressDlg.show();
        
        // A missing extra defaults to select mode.
        _checkActionTo = this.getIntent().getIntExtra("_cloudActionTo", YOUTUBE_SELECT);
        _fileUploadList = this.getIntent().getStringArrayListExtra("_cloudDirectUploadItem");
        
        // A non-empty direct list overrides whatever action was requested.
        if( _fileUploadList != null && _fileUploadList.size() > 0 ) {
        	_bDirectUpload = true;
        	_checkActionTo = YOUTUBE_UPLOAD;
        	YouTubeTools.getInstance(this).initAccount(this, _appName, this);
		} else if( _checkActionTo == YOUTUBE_SELECT ) {
			YouTubeTools.getInstance(this).initAccount(this, _appName, this);
		} else if( _checkActionTo == YOUTUBE_UPLOAD ) {
			// Browse-upload mode skips the account connection for now; it starts in
			// onActivityResult once files are chosen.
			_progressDlg.dismiss();
			launchFileBrowser(_fileSelectType);
		}
        
        _appName = this.getString(R.string.app_name);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	NearBigApplication mApp = (NearBigApplication) getApplication();
    	mApp.checkBackgroundLock(false);
    }

	/**
	 * super is not called, so the base class's handling of this event is skipped.
	 */
	@Override
	protected void onUserLeaveHint() {
		// Intentionally does nothing
	}

    //////////////////////////////////////////////////
    // Initializing
    //////////////////////////////////////////////////

    /**
     * Called when the Google account connection finishes; retv 0 means connected,
     * a negative value means canceled or failed.
     */
	@Override
	public void onConnected( int retv ) {
		Log.i(TAG, "API client connected called:"+retv);
		
		// In upload mode _fileUploadList is non-null here, because both the direct path and the
		// file browser path set it before connecting.
		if( retv == 0 ) {
			if( _checkActionTo == YOUTUBE_SELECT ) {
				launchYouTubePicker();
				_progressDlg.dismiss();
			} else if( _checkActionTo == YOUTUBE_UPLOAD ) {
				ArrayList<File> upFiles = new ArrayList<File>();
				for( String filePath : _fileUploadList ) {
					upFiles.add( new File(filePath) );
				}
				YouTubeUploadTask mUpload = new YouTubeUploadTask(this, this, 
						YouTubeTools.getInstance(this).getService(), _appName, upFiles);
				// The task shows its own progress dialog, so the connecting spinner is dismissed
				// right after starting it.
				mUpload.execute();
				
				_progressDlg.dismiss();
			}
		} else if( retv < 0 ) { /// Canceled or something wrong.
			_progressDlg.dismiss();
			// In browse-upload mode the activity stays open after a failed connection.
			if( _bDirectUpload || _checkActionTo == YOUTUBE_SELECT ) {
				finish();
			}
		}
	}
	
	///////////////////
	// System
	///////////////////

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == YouTubeTools.REQUEST_AUTHENTICATE ) {
        	// A refused authorization leads back to account selection rather than finishing.
        	if (resultCode == Activity.RESULT_OK) {
        		YouTubeTools.getInstance(this).gotAccount(this, this);
        	} else {
        		YouTubeTools.getInstance(this).chooseAccount(this, this);
        	}
        } else {
            if( resultCode == Activity.RESULT_OK ) {
    			if( requestCode == YOUTUBE_SELECT ) {
    				// Picker results go back with 24 and upload results with 23 (set in updateUI),
    				// so the caller can tell them apart.
    				data.putExtra("_cloudActionTo", 24);
        			setResult( Activity.RESULT_OK, data );
    				finish();
    			} else if( requestCode == YOUTUBE_UPLOAD ) {
    				// The file browser returns the chosen paths under this key; an empty selection
    				// leaves the activity waiting.
    				_fileUploadList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
    				if( _fileUploadList.size() > 0 ) {
	    	        	_checkActionTo = YOUTUBE_UPLOAD;
	    	        	YouTubeTools.getInstance(this).initAccount(this, _appName, this);
    				}
    			} 
    		} else {
    			checkResultCanceled();
    		}
        }
    }
    
    ////////////////////////////
    // Process
    ////////////////////////////
    
    protected void checkResultCanceled() {
    	// In browse-upload mode a cancelled result leaves the activity open.
    	if( _checkActionTo == YOUTUBE_SELECT || _bDirectUpload ) {
    		setResult( Activity.RESULT_CANCELED );
    		finish();
    	}
    }
    
    public void showMessage(String message) {
    	Toast.makeText( this, message, Toast.LENGTH_LONG).show();
	}
	  /////////////////////////////////////////
	  //-. Functions
	  /////////////////////////////////////////

	private void launchYouTubePicker() {
		Intent i = new Intent(this, YouTubeSelector.class);
		startActivityForResult(i, YOUTUBE_SELECT);
	}

	private void launchFileBrowser(int fileType) {
	  Intent i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, getBaseContext(), FileBrowserActivity.class );
	  i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", fileType);
	  i.putExtra("com.syravio.androidfilebrowser.selectType", 1);
	  startActivityForResult(i, YOUTUBE_UPLOAD );
	}
	
	   ///////////////////////////////////////////////////////////
    // System extra menus
    ///////////////////////////////////////////////////////////
    
    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        // Clearing first keeps the item from being added again each time the menu is prepared.
        menu.clear();
        menu.add(Menu.NONE, 444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_help);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item 444 does nothing beyond the default handling.
		case 444:

			break;
		}   
		return super.onOptionsItemSelected(item);
	}

	////////////////////////////////////////////////
    // @Override for Application Call-back
    ////////////////////////////////////////////////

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
		// Non-null data from YouTubeUploadTask holds either _cloudFileItem or error extras, and
		// both return RESULT_OK, so the caller must inspect the extras. Null comes from the task's
		// cancel path.
		if( cmdType == CMDTYPE_SFILE ) {
			if( data != null) {
				data.putExtra("_cloudActionTo", 23);
				setResult( Activity.RESULT_OK, data );
				finish();
			} else if( _bDirectUpload ) {
				setResult( Activity.RESULT_CANCELED );
				finish();
			}
		}
		return true;
	}

}

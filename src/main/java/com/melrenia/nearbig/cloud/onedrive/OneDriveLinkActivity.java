/*
 * Connects the app to OneDrive and then runs one of four jobs chosen by the launching Intent:
 * upload a given list of paths, open the OneDrive selector, copy given items through the selector,
 * or, when none of these applies, show a menu of upload categories and a select entry. onCreate
 * stores a new auth client in the OneDriveConfig singleton, and onStart tries a cached session
 * once. A connected session also puts a LiveConnectClient there, which the later steps and the
 * upload task read. The direct modes log in interactively when no cached session exists and finish
 * with RESULT_CANCELED on failure, while the menu mode logs in on the first click. Results from
 * child activities and from OneDriveUploadTask come back through onActivityResult and updateUI,
 * which set this activity's result and finish it.
 */
package com.melrenia.nearbig.cloud.onedrive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NearBigApplication;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class OneDriveLinkActivity 
extends EzActivity
implements View.OnClickListener, AsyncTaskerUIListenerExt
{
	/**
	 * Request codes and _cloudActionTo values: ONEDRIVE_UPLOAD is the file browser request, and
	 * the other two select the direct modes.
	 */
	public static int ONEDRIVE_UPLOAD = 100;
	public static int ONEDRIVE_SELECT4DIRECT = 101;
	public static int ONEDRIVE_COPY_DIRECT = 103;
	private ProgressDialog _progressDlg;
	protected String _appName = null;
	/**
	 * Stores the clicked view across an interactive login so the click can be replayed once a
	 * session exists.
	 */
	protected View _loginCheckView = null;
	protected int _fileSelectType = -1;
	protected int _checkActionTo = -1;
	protected boolean _bDirectUpload = false;
	protected ArrayList<String> _fileUploadList = null;
	/**
	 * Guards onStart so auth initialization runs only once per instance, not again each time the
	 * activity returns from a child activity.
	 */
	private boolean _authStarted = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		NMConfiguration conf =NMConfiguration.getInstance(this);
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		if( conf.getScreenMode() == 1 )	
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );	
		else if( conf.getScreenMode() == 2 )	
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );	
		else	
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );	

		NearBigApplication app = (NearBigApplication)getApplication();
		// Paired with checkBackgroundLock(false) in onDestroy.
		app.checkBackgroundLock(true);

		_checkActionTo = getIntent().getIntExtra("_cloudActionTo", -1);
		_fileUploadList = getIntent().getStringArrayListExtra("_cloudDirectUploadItem");
		// A non-empty upload list takes priority over _cloudActionTo, and the three direct modes
		// use a plain layout and wait for auth instead of showing the menu.
		if( _fileUploadList!=null && _fileUploadList.size()>0 )
			{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dummyview);
			_bDirectUpload = true;
			LiveAuthClient mAuthClient = new LiveAuthClient(this, "YOUR_ONEDRIVE_CLIENT_ID");
			OneDriveConfig.getInstance().setAuthClient(mAuthClient);
			_progressDlg = ProgressDialog.show(this, "", getString(R.string.msg_onedrive_connecting), true);
			}
		else if (_checkActionTo == ONEDRIVE_SELECT4DIRECT)
			{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dummyview);
			LiveAuthClient mAuthClient = new LiveAuthClient(this, "YOUR_ONEDRIVE_CLIENT_ID");
			OneDriveConfig.getInstance().setAuthClient(mAuthClient);
			_progressDlg = ProgressDialog.show(this, "", getString(R.string.msg_onedrive_connecting), true);
			}
		else if (_checkActionTo == ONEDRIVE_COPY_DIRECT)
			{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dummyview);
			LiveAuthClient mAuthClient = new LiveAuthClient(this, "YOUR_ONEDRIVE_CLIENT_ID");
			OneDriveConfig.getInstance().setAuthClient(mAuthClient);
			_progressDlg = ProgressDialog.show(this, "", getString(R.string.msg_onedrive_connecting), true);
			}
		else
			{
			// setTheme and requestWindowFeature run before any content is set, because Android
			// rejects window features requested after setContentView.
			this.setTheme(R.style.custom_titlebar);
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.onedrivelink_activity);
			this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
			LiveAuthClient mAuthClient = new LiveAuthClient(this, "YOUR_ONEDRIVE_CLIENT_ID");
			OneDriveConfig.getInstance().setAuthClient(mAuthClient);
			_progressDlg = ProgressDialog.show(this, "", getString(R.string.msg_onedrive_connecting), true);
			
			Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft); //타이틀바 설정 
			btnLeft.setVisibility(View.VISIBLE); 
			btnLeft.setOnClickListener(new View.OnClickListener(){ 
				public void onClick(View v) { finish(); }
				}); 
			btnLeft.setText(R.string.title_cloudlink); 
			Button btnRight = (Button)findViewById(R.id.ctbar_btnright); 
			btnRight.setVisibility(View.INVISIBLE);

			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_cloudupload_image);
			ll.setOnClickListener(this);		
			LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll_cloudupload_video);
			ll1.setOnClickListener(this);
			LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll_cloudupload_music);
			ll2.setOnClickListener(this);
			LinearLayout ll3 = (LinearLayout) findViewById(R.id.ll_cloudupload_etc);
			ll3.setOnClickListener(this);
			LinearLayout ll4 = (LinearLayout) findViewById(R.id.ll_cloudselect);
			ll4.setOnClickListener(this);
			}
		_appName = getString(R.string.app_name);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		if (_authStarted)
			return;
		_authStarted = true;
		// Runs on the first onStart only and first tries a cached session. If that fails, only the direct
		// modes fall through to an interactive login; the menu mode logs in on the first click
		// instead.
		OneDriveConfig.getInstance().getAuthClient().initialize(Arrays.asList(OneDriveConfig.SCOPES)
				,new LiveAuthListener() {
	
		@Override
		public void onAuthError(LiveAuthException ex, Object userState)
			{
			// Only the direct modes close here; in menu mode the activity stays open and login
			// happens on the next click.
			_progressDlg.dismiss();
			checkResultCanceled();
			}
		
		@Override
		public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
			_progressDlg.dismiss();
			if (status == LiveStatus.CONNECTED) {
				OneDriveConfig.getInstance().setSession(session);
				OneDriveConfig.getInstance().setConnectClient(new LiveConnectClient(session));
				checkDirectJobWork();
			} else {
				if (_checkActionTo == ONEDRIVE_SELECT4DIRECT || _checkActionTo == ONEDRIVE_COPY_DIRECT || _bDirectUpload)
					{
					// no cached auth, login
					OneDriveConfig.getInstance().getAuthClient().login(
							OneDriveLinkActivity.this,
							Arrays.asList(OneDriveConfig.SCOPES),
							new LiveAuthListener() {
								@Override
								public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState)
									{
									if (status == LiveStatus.CONNECTED)
										{
										OneDriveConfig.getInstance().setSession(session);
										OneDriveConfig.getInstance().setConnectClient(new LiveConnectClient(session));
										checkDirectJobWork();
										}
									else
										checkResultCanceled();
									}

								@Override
								public void onAuthError(LiveAuthException exception, Object userState)
									{
									checkResultCanceled();
									}								
								});
					}
			}
		}
	});
}	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		((NearBigApplication)getApplication()).checkBackgroundLock(false);
	}
	
	/**
	 * Left empty and does not call super, so the parent class's onUserLeaveHint does not run for
	 * this activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}	
	
	/**
	 * Called once a session is stored, and chooses the job from the same flags that onCreate read.
	 * In menu mode nothing matches, so the method returns and the menu waits for a click.
	 */
	protected void checkDirectJobWork() {
		if (_bDirectUpload && _fileUploadList != null && _fileUploadList.size()>0)
			doUploadWork();
		else if (_checkActionTo == ONEDRIVE_SELECT4DIRECT)
			{
			Intent it1 = new Intent(this, SkyDriveSelector.class);
			startActivityForResult(it1, ONEDRIVE_CHOOSER_REQUEST);
			}
		else if (_checkActionTo == ONEDRIVE_COPY_DIRECT)
			{
			Intent it1 = new Intent(this, SkyDriveSelector.class);
			it1.putExtra("_execMode", ONEDRIVE_COPY_DIRECT);
			// The items to copy are passed on unchanged from this activity's own Intent.
			it1.putParcelableArrayListExtra("_fileItems", getIntent().getParcelableArrayListExtra("_fileItems"));
			startActivityForResult(it1, ONEDRIVE_CHOOSER_REQUEST);
			}
	}
	
	/**
	 * Does nothing in menu mode, so a failed login or a cancelled child activity there leaves the
	 * menu open.
	 */
	protected void checkResultCanceled() {
		if (_checkActionTo == ONEDRIVE_SELECT4DIRECT || _checkActionTo == ONEDRIVE_COPY_DIRECT || _bDirectUpload)
			{
			setResult(RESULT_CANCELED);
			finish();
			}
		}
	
	/**
	 * Turns each stored path into a File and hands the files to OneDriveUploadTask, with this
	 * activity as both context and listener, so the task reports back through updateUI.
	 */
	protected void doUploadWork() {
	    ArrayList<File>  upFiles = new ArrayList<File>();
	    for (String filePath : _fileUploadList)
	    	upFiles.add(new File(filePath));
		new OneDriveUploadTask(this, this, OneDriveConfig.getInstance().getConnectClient(), _appName, null, upFiles).execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// A result other than OK from either request goes through checkResultCanceled.
		if (resultCode == RESULT_OK)
			{
			if (requestCode == ONEDRIVE_CHOOSER_REQUEST)
				{
				// Copy mode returns plain RESULT_OK, while select mode forwards the selector's
				// Intent tagged with the chooser request code.
				if (_checkActionTo == ONEDRIVE_COPY_DIRECT)
					{
					setResult(RESULT_OK);
					this.finish();
					}
				else
					{
					intent.putExtra("_cloudActionTo", ONEDRIVE_CHOOSER_REQUEST);
					setResult(RESULT_OK, intent);
					this.finish();
					}
				}
			else if (requestCode == ONEDRIVE_UPLOAD)
				{
				// The file browser returns the chosen paths under this extra, and they replace any
				// list taken from the launching Intent.
				_fileUploadList = intent.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
				doUploadWork();
				}
			}
		else
			checkResultCanceled();
	}

	private void launchFileBrowser(int fileType)
	{
		// fileType is the code set in onClick (1 for the image row, 2 for video, 3 for music, 0
		// for etc). The chosen files come back to onActivityResult under ONEDRIVE_UPLOAD.
		Intent i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, getBaseContext(), FileBrowserActivity.class);
		i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", fileType);
		i.putExtra("com.syravio.androidfilebrowser.selectType", 1);
		startActivityForResult(i, ONEDRIVE_UPLOAD);
	}

	@Override
	public void onClick(View v)
	{
		// Without a client, the click is stored and replayed through onClick after a successful
		// login, which then finds the client and takes the else branch.
		if (OneDriveConfig.getInstance().getConnectClient() == null)
			{
			_loginCheckView = v;
			// no cached auth, login
			OneDriveConfig.getInstance().getAuthClient().login(this, Arrays.asList(OneDriveConfig.SCOPES),
				   new LiveAuthListener() {
				@Override
				public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
					if (status == LiveStatus.CONNECTED) {
						OneDriveConfig.getInstance().setSession(session);
						OneDriveConfig.getInstance().setConnectClient(new LiveConnectClient(session));
						OneDriveLinkActivity.this.onClick(_loginCheckView);
						} 
					else
						alert(getString(R.string.msg_onedrive_connect_error)+"\n(status="+status+")", 1);
					}
				@Override
				public void onAuthError(LiveAuthException ex, Object userState)
					{
					alert(getString(R.string.msg_onedrive_connect_error)+"\n("+ex.getMessage()+")", 1);
					}
				});
			}
		else
			{
			int id = v.getId();
			if (id == R.id.ll_cloudselect)
					{
					Intent it1 = new Intent(this, SkyDriveSelector.class);
					startActivityForResult(it1, ONEDRIVE_CHOOSER_REQUEST);
					}
			else
				{
				// An id that matches none of these rows keeps the previous _fileSelectType, which
				// is -1 before any click.
				if (id == R.id.ll_cloudupload_image)
					_fileSelectType = 1;
				else if (id == R.id.ll_cloudupload_video)
					_fileSelectType = 2;
				else if (id == R.id.ll_cloudupload_music)
					_fileSelectType = 3;
				else if (id == R.id.ll_cloudupload_etc)
					_fileSelectType = 0;

				launchFileBrowser(_fileSelectType);
				}
			}
	}
	@Override
	public void preExecute(int cmdType, Intent data)
	{
	}

	@Override
	public boolean processResponse(int cmdType, String _command,
			String outmode, Map resParams)
	{
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, Intent data)
	{
		// Non-null data is a finished or failed transfer and is returned as the result. Null data
		// ends the activity only in direct upload mode.
		if( cmdType == CMDTYPE_SFILE )
			{
			if (data != null)
				{
				data.putExtra("_cloudActionTo", 26);
				setResult(RESULT_OK, data);
				finish();
				}
			else if (_bDirectUpload)
				{
				setResult(RESULT_CANCELED);
				finish();
				}
			}
		return true;
	}

	/**
	 * Only action 999 finishes the activity. Both callers here pass 1, so after an auth error the
	 * dialog just closes and the activity stays open.
	 */
	private void alert(String message, final int action) {		
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.app_name)
		.setMessage(message)
		.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int whichButton)
				{
				dialog.dismiss();
				if (action == 999) {
					setResult(RESULT_CANCELED);
					finish();
					}
				}
			})
		.create().show();
	}	
	
	/**
	 * This runs each time the menu is shown, so clear() comes first to stop item 444 from being
	 * added twice.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
//재정의     
		menu.clear();
		menu.add(0, 444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_help);

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int idx = item.getItemId();
		if(idx == 444)
			{
			}
		return super.onOptionsItemSelected(item);
	}	
}

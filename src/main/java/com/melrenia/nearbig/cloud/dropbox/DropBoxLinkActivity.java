/*
 * Activity that connects to Dropbox either to upload local files into a folder named after the app
 * or to pick or copy items through DropBoxSelector, returning the outcome to its caller. The
 * launching intent chooses the mode: a non-empty "_cloudDirectUploadItem" list uploads at once
 * behind a blank layout, "_cloudActionTo" selects direct select or direct copy, and otherwise a
 * menu lets the user pick a file type or open the selector. Because checkLogin(true) may start
 * Dropbox's login screen, the pending action is kept in _checkActionTo and carried out in onResume
 * once login succeeds. Results come back through onActivityResult from the file browser and
 * selector, and through updateUI from the upload task.
 */
package com.melrenia.nearbig.cloud.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NearBigApplication;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class DropBoxLinkActivity extends EzActivity implements OnClickListener, AsyncTaskerUIListenerExt {

	/**
	 * These codes serve both as "_cloudActionTo" values and as pending-action markers;
	 * DROPBOX_UPLOAD is also the request code for the file browser.
	 */
	public static int DROPBOX_UPLOAD = 100;
	public static int DROPBOX_SELECT4DIRECT = 101;
	public static int DROPBOX_SELECT = 102;
	public static int DROPBOX_COPY_DIRECT = 103;

	/**
	 * Action waiting for login to finish, or -1 when none is pending.
	 */
	protected int _checkActionTo = -1;
	/**
	 * File-type filter for the browser, set by onClick: 1 image, 2 video, 3 music, 0 other.
	 */
	protected int _fileSelectType = -1;
	protected String _appName = "NearBig";

	/**
	 * Set once a direct action has been started so onResume does not start it a second time.
	 */
	protected boolean _bLaunchedAction4Direct = false;
	protected ArrayList<String> _fileUploadList = null;
	protected boolean _bDirectUpload = false;

	/**
	 * The first onResume after onCreate runs before the user can finish the login that
	 * checkLogin(true) opened, so it is skipped; a later not-logged-in resume means the user came
	 * back without linking, and the direct mode closes.
	 */
	private boolean bFirstDirectLoginCheck = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		if (conf.getScreenMode() == 1) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		((NearBigApplication)getApplication()).checkBackgroundLock(true);

		_checkActionTo = getIntent().getIntExtra("_cloudActionTo", -1);
		_fileUploadList = getIntent().getStringArrayListExtra("_cloudDirectUploadItem");
		if (_fileUploadList != null && _fileUploadList.size() > 0) {
			// direct upload .
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dummyview);
			_bDirectUpload = true;
			// The action is forced to upload so onResume can start it if login is still in
			// progress.
			_checkActionTo = DROPBOX_UPLOAD;

			// When already linked, the upload starts now; otherwise login has been opened and
			// onResume performs the upload.
			if (DropBoxTools.getInstance(this).checkLogin(true)) {
				_bLaunchedAction4Direct = true;
				ArrayList<File> upFiles = new ArrayList<File>();
				for (String filePath : _fileUploadList) {
					upFiles.add(new File(filePath));
				}

				DropBoxUploadTask upload = new DropBoxUploadTask(this, //
						this, DropBoxTools.getInstance(this).getApi(), "/" + _appName + "/", upFiles);
				upload.execute();
			}
		} else if (_checkActionTo == DROPBOX_SELECT4DIRECT) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dummyview);

			if (DropBoxTools.getInstance(this).checkLogin(true)) {
				_bLaunchedAction4Direct = true;
				Intent i = new Intent(this, DropBoxSelector.class);
				// DROPBOX_CHOOSER_REQUEST is the request code for DropBoxSelector, and
				// onActivityResult matches on it.
				startActivityForResult(i, DROPBOX_CHOOSER_REQUEST);
			}
		} else if (_checkActionTo == DROPBOX_COPY_DIRECT) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dummyview);
			if (DropBoxTools.getInstance(this).checkLogin(true)) {
				_bLaunchedAction4Direct = true;
				Intent i = new Intent(this, DropBoxSelector.class);
				// The selector receives the caller's "_fileItems" unchanged, for it to copy.
				i.putExtra("_execMode", DropBoxSelector.EXEC_DROPBOX_SELECTOR_COPY_DIRECT);
				i.putParcelableArrayListExtra("_fileItems", getIntent().getParcelableArrayListExtra("_fileItems"));
				startActivityForResult(i, DROPBOX_CHOOSER_REQUEST);
			}
		} else {
			// Theme and the custom title feature must be requested before the window content is
			// created, which is why each branch calls super.onCreate itself.
			setTheme(R.style.custom_titlebar);
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dropboxlink_activity);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

			Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			btnLeft.setText(R.string.title_cloudlink);
			Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
			btnRight.setVisibility(View.INVISIBLE);

			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_cloudupload_image);
			ll.setOnClickListener(this);
			ll = (LinearLayout) findViewById(R.id.ll_cloudupload_video);
			ll.setOnClickListener(this);
			ll = (LinearLayout) findViewById(R.id.ll_cloudupload_music);
			ll.setOnClickListener(this);
			ll = (LinearLayout) findViewById(R.id.ll_cloudupload_etc);
			ll.setOnClickListener(this);
			ll = (LinearLayout) findViewById(R.id.ll_cloudselect);
			ll.setOnClickListener(this);
		}
		_appName = getString(R.string.app_name);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_checkActionTo == DROPBOX_UPLOAD) {
			// checkLogin(false) completes a login that has just returned without opening a new
			// one.
			if (DropBoxTools.getInstance(this).checkLogin(false)) {
				if (_bDirectUpload) {
					if (!_bLaunchedAction4Direct) {
						_bLaunchedAction4Direct = true;
						ArrayList<File> upFiles = new ArrayList<File>();
						for (String filePath : _fileUploadList) {
							upFiles.add(new File(filePath));
						}
						DropBoxUploadTask upload = new DropBoxUploadTask(this, //
								this, DropBoxTools.getInstance(this).getApi(), "/" + _appName + "/", upFiles);
						upload.execute();
					}
				} else {
					// The pending action is cleared before the browser opens, so returning from
					// the browser does not reopen it.
					_checkActionTo = -1;
					launchFileBrowser(_fileSelectType);
				}
			} else {
				// Only a direct upload closes on failed login; the menu mode stays open for
				// another try.
				if (_bDirectUpload) {
					if (bFirstDirectLoginCheck) {
						bFirstDirectLoginCheck = false;
					} else {
						finish();
					}
				}
			}
		} else if (_checkActionTo == DROPBOX_SELECT4DIRECT || _checkActionTo == DROPBOX_SELECT) {
			if (DropBoxTools.getInstance(this).checkLogin(false)) {
				if (!_bLaunchedAction4Direct) {
					// A menu-started select is one-shot and cleared, while a direct select keeps
					// its code so onActivityResult and checkResultCanceled still treat it as
					// direct.
					if (_checkActionTo == DROPBOX_SELECT) {
						_checkActionTo = -1;
					} else {
						_bLaunchedAction4Direct = true;
					}
					Intent i = new Intent(this, DropBoxSelector.class);
					startActivityForResult(i, DROPBOX_CHOOSER_REQUEST);
				}
			} else {
				if (_checkActionTo == DROPBOX_SELECT4DIRECT) {
					if (bFirstDirectLoginCheck) {
						bFirstDirectLoginCheck = false;
					} else {
						finish();
					}
				}
			}
		} else if (_checkActionTo == DROPBOX_COPY_DIRECT) {
			if (DropBoxTools.getInstance(this).checkLogin(false)) {
				if (!_bLaunchedAction4Direct) {
					_bLaunchedAction4Direct = true;
					Intent i = new Intent(this, DropBoxSelector.class);
					i.putExtra("_execMode", DropBoxSelector.EXEC_DROPBOX_SELECTOR_COPY_DIRECT);
					i.putParcelableArrayListExtra("_fileItems", getIntent().getParcelableArrayListExtra("_fileItems"));
					startActivityForResult(i, DROPBOX_CHOOSER_REQUEST);
				}
			} else {
				if (_checkActionTo == DROPBOX_COPY_DIRECT) {
					if (bFirstDirectLoginCheck) {
						bFirstDirectLoginCheck = false;
					} else {
						finish();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((NearBigApplication)getApplication()).checkBackgroundLock(false);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The chooser result and the browser result are told apart by request code; any non-OK
		// result goes to checkResultCanceled.
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK) {
			if (requestCode == DROPBOX_CHOOSER_REQUEST) {
				if (_checkActionTo == DROPBOX_COPY_DIRECT) {
					// Direct copy reports success without data, while the other selector modes
					// forward the selector's intent tagged with action 21.
					setResult(Activity.RESULT_OK);
				} else {
					intent.putExtra("_cloudActionTo", 21);
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
			} else if (requestCode == DROPBOX_UPLOAD) {
				// Paths chosen in the file browser are uploaded to the same app folder as a direct
				// upload.
				_fileUploadList = intent.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");

				ArrayList<File> upFiles = new ArrayList<File>();
				for (String filePath : _fileUploadList) {
					upFiles.add(new File(filePath));
				}
				DropBoxUploadTask upload = new DropBoxUploadTask(this, //
						this, DropBoxTools.getInstance(this).getApi(), "/" + _appName + "/", upFiles);
				upload.execute();
			}
		} else {
			checkResultCanceled();
		}
	}

	/**
	 * Cancelling closes the activity only in direct modes; in menu mode the user stays on the
	 * menu.
	 */
	protected void checkResultCanceled() {
		if (_checkActionTo == DROPBOX_SELECT4DIRECT || _checkActionTo == DROPBOX_COPY_DIRECT || _bDirectUpload) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	private void launchFileBrowser(int fileType) {
		// create new Intent
		Intent i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, getBaseContext(),
				FileBrowserActivity.class);
		i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", fileType);
		// selectType 1 is passed to the browser alongside the type filter.
		i.putExtra("com.syravio.androidfilebrowser.selectType", 1);
		startActivityForResult(i, DROPBOX_UPLOAD);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_cloudselect:
			// Without a link, the select is recorded as pending and is opened by onResume after
			// login.
			if (DropBoxTools.getInstance(this).checkLogin(true)) {
				Intent i = new Intent(this, DropBoxSelector.class);
				startActivityForResult(i, DROPBOX_CHOOSER_REQUEST);
			} else {
				_checkActionTo = DROPBOX_SELECT;
			}

			break;
		default:
			// If none of these ids match, _fileSelectType keeps its previous value, initially -1.
			if (v.getId() == R.id.ll_cloudupload_image) {
				_fileSelectType = 1;
			} else if (v.getId() == R.id.ll_cloudupload_video) {
				_fileSelectType = 2;
			} else if (v.getId() == R.id.ll_cloudupload_music) {
				_fileSelectType = 3;
			} else if (v.getId() == R.id.ll_cloudupload_etc) {
				_fileSelectType = 0;
			}
			if (DropBoxTools.getInstance(this).checkLogin(true)) {
				launchFileBrowser(_fileSelectType);
			} else {
				_checkActionTo = DROPBOX_UPLOAD;
			}
		}

	}

	@Override
	public void preExecute(int cmdType, Intent data) {
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, Intent data) {
		// For the upload task's result, non-null data is returned to the caller tagged
		// DROPBOX_MULTIUPLOAD_LINK; null data cancels a direct upload and is ignored in menu mode.
		if (cmdType == CMDTYPE_SFILE) {
			if (data != null) {
				data.putExtra("_cloudActionTo", DROPBOX_MULTIUPLOAD_LINK);
				setResult(Activity.RESULT_OK, data);
				finish();
			} else {
				if (_bDirectUpload) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		menu.clear();
		menu.add(Menu.NONE, 444, Menu.NONE, "디버깅").setIcon(android.R.drawable.ic_menu_help);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 444:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}

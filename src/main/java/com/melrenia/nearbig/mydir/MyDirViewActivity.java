/*
 * Lists the files in the app's configured download folder, grouped either by day or by file kind,
 * and lets the user open, share or delete them. A background loader rebuilds the ordered map of
 * section name to cursor. When loading finishes, the cursors go into the existing list adapter, or
 * a new adapter is built once the list has been laid out. Tapping a file's button stores it as the
 * selected item and opens a context menu. Share choices go to cloud-upload or board-write screens,
 * and their results come back through onActivityResult. Banner and transfer-progress
 * notifications, ads, and a logcat capture option share the same screen.
 */
package com.melrenia.nearbig.mydir;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.EzButton;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeLinkActivity;
import com.melrenia.nearbig.cloud.youtube.YouTubeUploadTask;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.gallery.CustomGallery;
import com.melrenia.nearbig.gallery.SectionedGridViewAdapter.OnGridItemClickListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.BannerManager.BannerNotifyListener;
import com.melrenia.nearbig.mydir.MyDirDateViewAdapter.ButtonViewHolder;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.LogcatProcessor;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;

import net.daum.adam.publisher.AdView;
import com.melrenia.nearbig.NearbigDef;

/**
 * One instance receives grid clicks, tab and item-button clicks, dialog answers and banner
 * notifications, so each callback tells its sources apart by view id, tag or dialog id.
 */
public class MyDirViewActivity extends Activity implements MyDirViewDefines,  OnGridItemClickListener,
																					OnClickListener,
																					CustmDialogListener,
																					BannerNotifyListener	{
	protected static final String TAG = "MyDirViewActivity";
	
	/**
	 * Null means the next finished load builds a fresh adapter, so it is cleared whenever the view
	 * type changes or files are deleted.
	 */
	private MyDirDateViewAdapter adapter = null;
	/**
	 * Section label to cursor. Insertion order is kept, so in date view sections run newest day
	 * first and in kind view they follow the resource array.
	 */
	private LinkedHashMap<String, Cursor> cursorMap;
	
	// view type:0 -> date view
	// view type:1 -> type view 
	private int _viewType = VT_DATE;
	/**
	 * Holds the two view-type tabs, whose backgrounds changeView swaps to mark the active one.
	 */
	private LinearLayout _buttonLayout = null;
	private ListView listView;
	/**
	 * Passed to the share-type selector; onDialogButtonClick matches it and reads btnType as the
	 * chosen share target.
	 */
	private static final int DLGID_SHARETYPE = 999;

	/**
	 * Snapshot of checked paths taken when delete is pressed, read later when the confirm dialog
	 * is answered.
	 */
	ArrayList<String> _checkedItems = null;
	/**
	 * Request code for the board-write screen; onActivityResult acts only on request code 900, so
	 * this result gets no handling here.
	 */
	protected static final int AR_SHARE_FILE = 100;
	/**
	 * Set by onClick from an item button's tag before the context menu opens; the menu, open-with
	 * and share paths all read the file path through it.
	 */
	ButtonViewHolder _selectedItem = null;
	
	/**
	 * Time of the previous visit; files modified at or after it are flagged new in both views.
	 */
	private long _lastReadTime = 0L;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Screen mode 1 forces portrait, 2 forces landscape, and any other value follows the
		// sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		// The theme and the custom title feature must be requested before super.onCreate and
		// setContentView, or the window rejects the feature.
		setTheme(R.style.custom_titlebar);
		boolean _customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_gallery_picker);
		
		// Reads the previous visit time and then stores now. On a first visit the default is the
		// current time, so only files modified from this moment on count as new.
		_lastReadTime = PropertyUtil.getInstance(this).getPropertyLong("mydir.vwtime", System.currentTimeMillis());
		PropertyUtil.getInstance(this).setPropertyLong("mydir.vwtime", System.currentTimeMillis());
		
		// The title buttons exist only in the custom title layout, so they are wired only when
		// that feature was granted.
		if (_customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

			Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
			btnLeft.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				};
			});
			btnLeft.setText(R.string.lb_sm_myfile);

			EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
			btnRight.setText(R.string.lb_common_delete);
			btnRight.setOnClickListener(mDeleteClickListener);
		}
		
		// The tab texts are set here; their checked backgrounds are applied later by changeView
		// once the first load finishes.
		_buttonLayout = (LinearLayout) findViewById(R.id.layout_button);
		_buttonLayout.setVisibility(View.VISIBLE);
		Button btnF0 = (Button) _buttonLayout.findViewById(R.id.btnTF0);
		btnF0.setOnClickListener(this);
		btnF0.setText( getString(R.string.lb_gallery_orderbydate));
		
		Button btnF1 = (Button) _buttonLayout.findViewById(R.id.btnTF1);
		btnF1.setOnClickListener(this);
		btnF1.setText( getString(R.string.lb_mydir_orderbykind) );
		
		listView = (ListView)findViewById(R.id.listview);

		initBannerConf();
		
		// Index 0 holds the Adam ad view and index 1 the AdMob view; either may be null, and later
		// lifecycle calls check for that.
		Object[] nArray = AdViewManager.makeAdView(this);
		adView = (AdView)nArray[0];
		adMob = (com.google.android.gms.ads.AdView)nArray[1];

		// 롱 클릭 이벤트
		registerForContextMenu(listView);

		// Starts the async load only; since adapter is still null, onPostExecute builds the list
		// and marks the tabs.
		changeView(true, false);
		
		requestAdView();
	}
	
	/**
	 * Loads an AdMob request only when that view exists and is not already shown.
	 */
	public void requestAdView() {
		if (adMob != null && !adMob.isShown())
			adMob.loadAd( NMConfiguration.ADMOB_REQUEST );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (adView != null) {
			adView.resume();
         }
		
		if (adMob != null) {
			adMob.resume();
        }
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
         }
		if (adMob != null) {
			adMob.pause();
        }
		// Released while finishing, before the screen below resumes and sets its own listener.
		if (isFinishing())
			BannerManager.getInstance(this).setBannerListener(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Each ad view is detached from the list's parent before being destroyed; the cast
		// requires that parent to be a LinearLayout.
		if (adView != null) {
			 LinearLayout relativeLayout = (LinearLayout)findViewById(R.id.listview).getParent();
			 relativeLayout.removeView(adView);
             adView.destroy();
             adView = null;
         }
		if (adMob != null) {
			 LinearLayout relativeLayout = (LinearLayout)findViewById(R.id.listview).getParent();
			 relativeLayout.removeView(adMob);
			 adMob.destroy();
			 adMob = null;
       }
		// Stops a capture left running from the options menu so its callbacks stop posting lines.
		if (mLogcatter != null) {
			mLogcatter.stopCatter();
			mLogcatter = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The menu is built only after an item button set _selectedItem, so a long press alone shows
	 * nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		if (_selectedItem == null)
			return;
		MenuInflater milfter = getMenuInflater();
		milfter.inflate(R.menu.file_context_menu, menu);
		File file = new File(_selectedItem.getFilePath(cursorMap) );
		menu.setHeaderView(AndroidTools.getSFileContextMenuHeader(this, file));
		// Hides the second and fourth inflated entries by position, so reordering the menu
		// resource changes which entries disappear.
		menu.getItem(1).setVisible(false);
		menu.getItem(3).setVisible(false);
    	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		
		switch( item.getItemId() ) {
		
		case R.id.file_ctxmenu_openwith :
			File file = new File(_selectedItem.getFilePath(cursorMap));
			AndroidTools.openLinkApp(this, file);
			break;
		case R.id.file_ctxmenu_share :
			String filePath = _selectedItem.getFilePath(cursorMap);
			// The third argument is true only for file type 2; the user's choice returns through
			// onDialogButtonClick under DLGID_SHARETYPE.
			AndroidTools.showShareTypeSelector(
					this, DLGID_SHARETYPE, AndroidTools.getFileType(filePath)==2 ? true : false, false, this);
			break;
		
		}
		
		return true;
	}

	public void onClick(View v) {
		// A tab acts only when it differs from the current type. Clearing adapter makes the reload
		// build a new one with the new type instead of swapping cursors.
		if( v.getId() == R.id.btnTF0 && _viewType != VT_DATE ) {
			_viewType = VT_DATE;
			adapter = null;
			changeView(true, true);
		} else if( v.getId() == R.id.btnTF1 && _viewType != VT_KIND ) {
			_viewType = VT_KIND;
			adapter = null;
			changeView(true, true);
		} else if ( v.getTag() != null && v.getTag() instanceof ButtonViewHolder ) {
			_selectedItem = (ButtonViewHolder) v.getTag();
			openContextMenu(listView);
		}
	}
	
	@Override
	public void onGridItemClicked(String sectionName, int position, View v) {
		// Reads columns 0 and 1 of the clicked row in the named section. It returns the built item
		// as the "video_item" result and finishes, and does nothing if the position is out of
		// range.
		Cursor sectionCursor = cursorMap.get(sectionName);
		if (sectionCursor.moveToPosition(position)) {
			CustomGallery item = new CustomGallery(
					sectionCursor.getString(0),
					sectionCursor.getLong(1),
					0
					);
			item.fid = item._id;
			item.thumbPath = AndroidTools.getVideoThumbnailPathForLocalFile(this, item.sdcardPath);
			Intent data = new Intent().putExtra("video_item", item);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * The log buffer is flushed once the count passes this, which happens on the 101st line.
	 */
	public static final int MAX_LINES = 100;
	protected LogcatProcessor mLogcatter = null;
	private StringBuilder mLogBuffer = null;
	private int mLineNum = 0;
	
	private static final int MSG_NEWLINE = 1;
	/**
	 * Created with the activity on the UI thread, so handleMessageNewline and the delayed list
	 * retries run there, whatever thread sends them.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NEWLINE:
				handleMessageNewline(msg);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears and re-adds both capture items each time the menu opens, so they never pile up;
		// ids 4444 start capture and 4445 stop it.
		menu.clear();
		MenuItem mi = menu.add(0, 4444, 0, "로그캡쳐");
		mi.setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, 4445, 0, "로그캡쳐중지").setIcon(android.R.drawable.ic_menu_agenda);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 4444) {
				// A new capture replaces any running one, which is stopped first so two processors
				// never feed the same buffer.
				if (mLogcatter != null) {
					mLogcatter.stopCatter();
				}
				mLogcatter = new LogcatProcessor() {
					@Override
					public void onError(String msg, Throwable e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(MyDirViewActivity.this, msg, Toast.LENGTH_LONG).show();
							}
						});
					}
	
					@Override
					public void onNewline(String line) {
						Message msg = mHandler.obtainMessage(MSG_NEWLINE);
						msg.obj = line;
						mHandler.sendMessage(msg);
					}
				};
				mLogcatter.start();
				// Also reloads the file list while capture is running.
				getReloadMyFiles();
		} else if(item.getItemId() == 4445) {
			// Stopping flushes whatever lines are still buffered, even if fewer than MAX_LINES.
			if (mLogcatter != null) {
				mLogcatter.stopCatter();
				mLogcatter = null;
			}
			sendLog();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the adapter only when none exists, using the list's measured size. The width must
	 * already be above zero, which changeView checks before calling.
	 */
	private void initListView() {
		
		if(adapter == null) {
			int iw = getResources().getDimensionPixelSize(R.dimen.photo_width);
			int ih = getResources().getDimensionPixelSize(R.dimen.photo_height);
			// Three columns with 16 px taken off the width; for example, a 1080 px list gives
			// (1080-16)/3 = 354 px per item.
			int iw1 = (listView.getWidth()-16)/3;
			adapter = new MyDirDateViewAdapter(this, cursorMap, listView.getWidth(), listView.getHeight(), iw1, ih, _viewType, null, this);
			adapter.setMultiplePick(true);
			listView.setAdapter(adapter);
			listView.setDividerHeight(adapter.gapBetweenChildrenInRow());
		}
	}
	
	/**
	 * With reloadData true it only starts the loader and returns. The list build and tab marking
	 * happen later, when onPostExecute calls back with (false, true) because adapter is null.
	 */
	private void changeView(boolean reloadData, boolean bInitList) {
		
		if(reloadData) {
			getReloadMyFiles();
		} else {
			
			if( bInitList ) {
				// Before layout the list width is 0, so the build is retried once after 100 ms; if
				// the width is still 0 then, no adapter is built.
				if(listView != null && listView.getWidth() > 0) {
					initListView();
				} else if(listView != null) {
					try {
						// list not laid out yet; retry once it has a width
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(	listView != null &&	listView.getWidth() > 0) {
									initListView();
								}
							}
						}, 100);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}

			Button btnF0 = (Button) _buttonLayout.findViewById(R.id.btnTF0);
			Button btnF1 = (Button) _buttonLayout.findViewById(R.id.btnTF1);
			
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable
			// with the same drawables.
			int versionCode = android.os.Build.VERSION.SDK_INT;
			if(versionCode < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				if(_viewType == VT_DATE) {
					btnF0.setBackgroundDrawable( getResources().getDrawable(R.drawable.btn_bg_subtab_checked) );
					btnF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector) );
				} else {
					btnF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector) );
					btnF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked) );
				}
				
			} else {
				if(_viewType == VT_DATE) {
					btnF0.setBackground(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
					btnF1.setBackground(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
				} else {
					btnF0.setBackground(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
					btnF1.setBackground(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
				}
			}
		}
		
	}
	
	/**
	 * Dialog 9001 only reports that nothing is checked. Dialog 9002 asks for confirmation and
	 * reports back with id 9 to this activity.
	 */
	OnClickListener mDeleteClickListener = new OnClickListener() {
		public void onClick( View v ) {
			_checkedItems = adapter.getSelected();
			if( _checkedItems.size() == 0 ) {
				AndroidTools.showCustomDialog(MyDirViewActivity.this, 9001, 
						getString(R.string.lb_cenb_flva_myfile_checked4delete_nosel_fail));
			} else {
				// dialog id 9 is answered in onDialogButtonClick
				AndroidTools.showCustomDialog(MyDirViewActivity.this, 9002, 
					9,
					getString(R.string.lb_cenb_flva_myfile_checked4delete_ask), MyDirViewActivity.this);
			}
		}
	};

	/**
	 * Id 9 with btnType 1 is the delete confirmation. Id DLGID_SHARETYPE carries the share choice
	 * in btnType.
	 */
	@Override
	public void onDialogButtonClick(int id, int btnType) {
		if(id == 9 && btnType == 1) {
			
			for(String filePath : _checkedItems) {
				File file = new File(filePath);
				Uri uri = Uri.fromFile(file);
				file.delete();

				// After each delete, a media-scan broadcast for the same path lets the media store
				// drop its entry for the removed file.
				Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				i.setData(uri);
				sendBroadcast(i);
			}
			
			// Deletion changes the sections, so the adapter is rebuilt from a fresh load rather
			// than reused.
			adapter = null;
			changeView(true, true);
			
		} else if(id == DLGID_SHARETYPE) {

			// Non-negative targets go to a cloud upload screen with request code 900, launched 250
			// ms later. A negative choice opens board write with the single file.
			_cloudTarget = btnType;
			String filePath = _selectedItem.getFilePath(cursorMap);
			
			if( _cloudTarget >= 0 ) {
				ArrayList<String> uploadList = new ArrayList<String>();
				uploadList.add(filePath);
				
				if( _cloudTarget == NearbigDef.SHARETYPE_GDRIVE ) {
					Intent i = new Intent(this, GoogleDriveLinkActivity4Direct.class);
					i.putExtra("_cloudDirectUploadItem", uploadList);
					
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(i, 900);
						}
					}, 250);
					
				} else if( _cloudTarget == NearbigDef.SHARETYPE_DROPBOX ) {
					Intent i = new Intent(this, DropBoxLinkActivity4Direct.class);
					i.putExtra("_cloudDirectUploadItem", uploadList);
					
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(i, 900);
						}
					}, 250);
					
				} else if( _cloudTarget == NearbigDef.SHARETYPE_OONEDRIVE ) {
					Intent i = new Intent(this, OneDriveLinkActivity4Direct.class);
					i.putExtra("_cloudDirectUploadItem", uploadList);
					
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(i, 900);
						}
					}, 250);
					
				} else if( _cloudTarget == NearbigDef.SHARETYPE_YOUTUBE ) {
					Intent i = new Intent(this, YouTubeLinkActivity.class);
					i.putExtra("_cloudDirectUploadItem", uploadList);
					
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(i, 900);
						}
					}, 250);
				}
				
			} else {
				ArrayList<String> sfileList = new ArrayList<String>();
				sfileList.add(filePath);
				
				Intent i = new Intent(this, BoardWriteActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("_execMode", NearbigDef.EXEC_BOARDWRITE_NEW);
				i.putExtra("action", 1);
				i.putExtra("_selectedFiles", sfileList);
				startActivityForResult(i, AR_SHARE_FILE);
			}
		}
	}

	/**
	 * Remembers the chosen share target so onActivityResult knows which service's extras to read.
	 */
	private int _cloudTarget = -1;

	@Override
	public void onDialogCancel() {
	}
	
	/**
	 * Only a successful result for request 900 is handled. YouTube reports an error string
	 * directly; OneDrive reports one only when retcode is 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode == RESULT_OK && requestCode == 900) {
			String err_msg = null;
			
			if( _cloudTarget == NearbigDef.SHARETYPE_YOUTUBE) {
				err_msg = data.getStringExtra(YouTubeUploadTask.YOUTUBE_ERROR_MSG);
			} else if( _cloudTarget == NearbigDef.SHARETYPE_OONEDRIVE) {
				int retCode = data.getIntExtra("retcode", 0);
				if(retCode == 1) {
					err_msg = data.getStringExtra("message");
				}
			}
			
			if(err_msg !=null && err_msg.length() > 0) {
				
				// Error type 401 shows a sign-up dialog; any other error text is shown as a plain
				// message. With no error, the result is passed back and this screen finishes.
				int err_type = data.getIntExtra(YouTubeUploadTask.YOUTUBE_ERROR_TYPE, -1);
				if(err_type == 401) {
					AndroidTools.showCustomDialog(this, 9002, 
							401,
							getResources().getString(R.string.msg_error_youtube_signup_required), MyDirViewActivity.this);
				} else {
					AndroidTools.showCustomDialog(this, 9001, err_msg);
				}
				
			} else {
				setResult(resultCode, data);
				finish();
			}
		}
		
	}

	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;

	/**
	 * Points cursorMap at a new empty map before the loader fills it from the worker thread;
	 * onPostExecute then hands that same map to the adapter.
	 */
	private void getReloadMyFiles() {
		
		if( cursorMap != null ) {
			cursorMap = null;
		}
		cursorMap = new LinkedHashMap<String, Cursor>();
		
		MyDirFileLoader task = new MyDirFileLoader();
		task.execute(new String[] {});
	}
	
	/**
	 * Runs the directory scan off the UI thread behind a spinner and fills cursorMap according to
	 * _viewType at the time it runs.
	 */
	class MyDirFileLoader extends AsyncTask<String, Void, Integer> {
		private ProgressDialog _progressDlg;
		
		public MyDirFileLoader() {
		}
		
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        _progressDlg = new ProgressDialog(MyDirViewActivity.this);
	        _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        _progressDlg.setMessage(getString(R.string.msg_common_server_checking));
	        _progressDlg.setIndeterminate(false);
	        _progressDlg.show();
	    }

	    // Automatically done on worker thread (separate from UI thread)
	    protected Integer doInBackground(String... params) {
	    	
	    	// Scans only the configured folder; the returned value is always 0 and carries no
	    	// meaning.
	    	File dnDir = new File(NMConfiguration.getInstance(MyDirViewActivity.this).getNearFileSFDirPath());
	    	loadFileList(dnDir);
	    	
			return 0;
	    }
	    
	    /**
	     * Lists only the folder's direct files, because the filter rejects directories along with
	     * unreadable or zero-length files. Nothing is added if the folder is missing or
	     * unreadable.
	     */
	    private void loadFileList(File path) {
	    	
	        if (path.exists() && path.canRead()) {
	        	
	        	final ContentResolver cr = getContentResolver();
	    		// Selection by file path, used to look up an audio file's album id in the media
	    		// store.
	    		String audioW = MediaStore.Audio.Media.DATA+"=?";
	    		String[] audioColumns = {
	    				MediaStore.Audio.Media.ALBUM_ID
	    				};
	        	
	    		FilenameFilter filter = new FilenameFilter() {
		    		 
		    		 public boolean accept(File dir, String filename) {
		    		  File sel = new File(dir, filename);
		    		  boolean showReadableFile = sel.canRead();
		    		  if( sel.isFile() && sel.length() == 0 )
		    			  showReadableFile = false;
		    		  if( sel.isDirectory() ) {
		    			  showReadableFile = false;
		    		  }
		    		  return showReadableFile;
		    		 }
		    	};
	    		
	    		File[] files = path.listFiles(filter);
	    		
	    		if( _viewType == VT_DATE ) {
	    			///////////////////////////////////////////////////////////
		            // 날짜별 보기
		    		///////////////////////////////////////////////////////////
	    			String[] FCOLUMNS = {
				        "path",
				        "kind",
				        "date",
				        "abmid",
				        "isnew",
				        };
	    			
	    			// 등록 역순
	    			Arrays.sort(files, new Comparator<File>(){
		        	     // Newest modification time first, so files with the same day label arrive
		        	     // one after another.
		        	     public int compare(File f1, File f2) {
		        	         long d1 = f1.lastModified();
		        	         long d2 = f2.lastModified();
		        	         return d1<d2 ? 1 : d1>d2 ? -1 : 0;
		        }});
	    			
	    			MatrixCursor cursor = null;
	    			MatrixCursor cursorPrev = null;
	    			int isNew = 0;
	    			
	    			ArrayList<Object[]> imgFiles = new ArrayList<Object[]>();
	    			ArrayList<Object[]> otherFiles = new ArrayList<Object[]>();
	    			
	    			// Rows are buffered and written into a day's cursor only when the next label
	    			// starts, images first. For example, day A with doc1, img1, doc2 gets rows
	    			// img1, doc1, doc2. This relies on equal labels being consecutive.
	    			for(int i=0; i<files.length; i++) {
	    				
	    				isNew = files[i].lastModified() >= _lastReadTime ? 1 : 0;
	    				
	    				String lbDate = DateTimeUtil.getDateString(new Date(files[i].lastModified()));
	    				int fileType = AndroidTools.getFileType(files[i].getName());
	    				
	    				// A missing cursor means a new label has begun; the buffered rows belong
	    				// to cursorPrev, the previous day.
	    				cursor = (MatrixCursor)cursorMap.get(lbDate);
	    				
	    				if( cursor == null ) {
	    					
	    					// a new date starts: flush the pending rows into the previous date's cursor, images first
	    					if( cursorPrev != null ) {
	    						for(int j=0; j<imgFiles.size(); j++) {
	    							cursorPrev.addRow(imgFiles.get(j));
	    						}
	    						imgFiles.clear();
	    						
	    						for(int j=0; j<otherFiles.size(); j++) {
	    							cursorPrev.addRow(otherFiles.get(j));
	    						}
	    						otherFiles.clear();
	    					}
	    					
	    					cursor = new MatrixCursor(FCOLUMNS);
	    				}
	    				
	    				// Types 1 and 2 count as images and carry album id 0.
	    				if( fileType == 1 || fileType == 2 ) {
	    					imgFiles.add(new Object[] {files[i].getAbsolutePath(), fileType, lbDate, 0L, isNew});
    					} else {
    						long album_id = 0;
    						// Only type 3 looks up an album id; it stays 0 when the media store
    						// has no row for the path.
    						if( fileType == 3 ) {
    							Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
	    		                        audioColumns,
	    		                        audioW,
	    		                        new String[] {files[i].getAbsolutePath()},
	    		                        null);
    							if(c.getCount()>0) {
    								c.moveToFirst();
    								album_id = c.getLong(0);
    							}
    							c.close();
	    		        	}
    						
    						otherFiles.add(new Object[] {files[i].getAbsolutePath(), fileType, lbDate, album_id, isNew});
    					}
					
					// Runs for every file, putting the same cursor again; the map keeps its first
					// insertion position, so day order stays newest first.
					cursorMap.put(lbDate, cursor);
					cursorPrev = cursor;
	    			}
	    			
	    			// The last day has no following label to trigger its flush, so its buffered
	    			// rows are written here. The cursor is null only when there were no files.
	    			if( cursor != null ) {
    					for(int j=0; j<imgFiles.size(); j++) {
    						cursor.addRow(imgFiles.get(j));
    					}
    					imgFiles.clear();
    					for(int j=0; j<otherFiles.size(); j++) {
    						cursor.addRow(otherFiles.get(j));
    					}
    					otherFiles.clear();
    				}
	    			
	    		} else {
	    			
	    			///////////////////////////////////////////////////////////
		            // 종류별 보기
		    		///////////////////////////////////////////////////////////
	    			
	    			
	    			String[] FCOLUMNS = {
				        "path",
				        "kind",
				        "date",
				        "size",
				        "abmid",
				        "isnew",
				        };
	    			
	    			// 이름순
	    			Arrays.sort(files);  
		        
	    			// One empty cursor per kind label, added in array order, so sections appear in
	    			// that order. The mapping below needs at least five labels.
	    			String[] alKind = getResources().getStringArray(R.array.mydir_filetype);
		        	for(String kind : alKind) {
						cursorMap.put(kind, new MatrixCursor(FCOLUMNS));
	        		}
		        	
	    			for(int i=0; i<files.length; i++) {
	    				
	    				long album_id = 0;
	    				
	    				int fileType = AndroidTools.getFileType(files[i].getName());
	    				// Type 1 goes to section 0, type 2 to section 1, type 6 to section 2, type
	    				// 3 to section 3, and anything else to section 4.
	    				int sectionIdx = 0;
	    				if( fileType == 1 ) {
	    					sectionIdx = 0;
	    				} else if( fileType == 2  ) {
	    					sectionIdx = 1;
	    				} else if( fileType == 3 ) {
	    					sectionIdx = 3;
	    					
	    					Cursor c = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		                        audioColumns,
		                        audioW,
		                        new String[] {files[i].getAbsolutePath()},
		                        null);
	    					if(c.getCount()>0) {
	    						c.moveToFirst();
	    						album_id = c.getLong(0);
	    					}
	    					c.close();
	    					
	        	        } else if( fileType == 6 ) {
	    					sectionIdx = 2;
	    				} else {
	    					sectionIdx = 4;
	    				}
	    				
	    				MatrixCursor cursor = (MatrixCursor)cursorMap.get(alKind[sectionIdx]);
	    				if( cursor == null ) {
	    					cursor = new MatrixCursor(FCOLUMNS);
	    				}
	    				Log.d(TAG, "path:"+files[i].getAbsolutePath() + 
	    						"\nfileType:" + fileType + 
	    						"\nsectionIdx:" + sectionIdx
	    						);
	    				// Unlike date view, the date column holds raw milliseconds and a size
	    				// column is added.
	    				cursor.addRow(new Object[] {
	    						files[i].getAbsolutePath(),
	    						fileType,
	    						files[i].lastModified(),
	    						files[i].length(),
	    					album_id,
	    					
	    					files[i].lastModified() >= _lastReadTime ? 1 : 0
	        			});
	    				
	    				cursorMap.put(alKind[sectionIdx], cursor);
	    			}
	    			
	    			// Kinds with no files are dropped so no empty sections are shown.
	    			for(String kind : alKind) {
	    				if( ((MatrixCursor)cursorMap.get(kind)).getCount() == 0 ){
	    					cursorMap.remove(kind);
	    				}
	    			}
	    		}
	        }
	    }

	    /**
	     * The dismiss call is guarded because the dialog's window may already be gone. An existing
	     * adapter just takes the new map; otherwise changeView builds the list.
	     */
	    protected void onPostExecute(Integer val) {
	    	if(_progressDlg != null && _progressDlg.isShowing()) {
	    		try{_progressDlg.dismiss();}catch(Exception e){}
	    	}
	    	_progressDlg = null;
	    	
	    	if(isCancelled()) {}
	    	
	    	if( adapter != null ) {
	    		adapter.changeCursor(cursorMap);
	    		adapter.notifyDataSetChanged();
	    	} else {
	        	changeView(false, true);
	    	}
	    }
	    
	    /**
	     * Only the spinner is cleaned up; the partly filled cursorMap is left as it is.
	     */
	    protected void onCancelled() {
	    	if(_progressDlg != null && _progressDlg.isShowing()) {
	    		try{_progressDlg.dismiss();}catch(Exception e){}
	    	}
	    	_progressDlg = null;
	    	super.onCancelled();
	    }
	}
	
	/**
	 * Registers this screen as the banner listener, which onPause clears when finishing. It shows
	 * today's banner with the close button hidden.
	 */
	private void initBannerConf() {
		BannerManager.getInstance(this).setBannerListener(this);
		
		findViewById(R.id.layout_fbanner).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.btnBClose)).setVisibility(View.GONE);
		
		ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
		ivBanner.setOnClickListener(_bannerClick);
		
		BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
		if(bi != null) {
			ivBanner.setTag(bi);

			DisplayMetrics displaymetrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    int heightPixels = displaymetrics.heightPixels;
		    int widthPixels = displaymetrics.widthPixels;
			
			// The banner's tall bitmap is used in portrait and its wide one in landscape; any
			// other orientation sets no image.
			Configuration mConfig = this.getResources().getConfiguration();
			if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
			} else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
			}
		}
	}
	
	/**
	 * A Button click hides the banner area. A tagged banner image opens the banner's link in a
	 * viewer app.
	 */
	OnClickListener _bannerClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v instanceof Button) {
				findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
			} else if (v.getTag() != null && v.getTag() instanceof BannerItem) {
				BannerItem bi = (BannerItem)v.getTag();
				Intent i  = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(bi.getLink());
				i.setData(u);
				startActivity(i);
			}
		}
	};
	
	/**
	 * Created with the activity, so posts to it run on the UI thread.
	 */
	Handler handlerBanner = new Handler();

	/**
	 * Latest notification values; they are written only inside tasks posted to handlerBanner, just
	 * before bannerNotifyRun reads them.
	 */
	private int _BNnotiType;
	private long _BNnotiOwner;
	private String _BNnotiInfo;
	private int _BNnotiFileTransRate;
	
	/**
	 * Bit 1 of the type drives channel 1 and bit 2 drives channel 2, and both can be set. For
	 * example, type 3 with rate 40 shows the same text and 40% on both.
	 */
	private Runnable bannerNotifyRun = new Runnable() {
		
		@Override
		public void run() {
			ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
			if(bnVG != null) {
				bnVG.setVisibility(View.VISIBLE);
				ViewGroup vgFCH1 = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
				ViewGroup vgFCH2 = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);
				
				// bit 1: transfer channel 1
				if( (_BNnotiType & 1) > 0) {
					ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch1);
					ivIcon.setVisibility(View.GONE);
					TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch1);
					tvInfo.setText(_BNnotiInfo);
					
					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch1);
					// A rate of 0 marks a new transfer, so the bar's maximum is reset to 100
					// before progress is set.
					if(_BNnotiFileTransRate == 0) {
						pbar.setMax(100);
					}
					pbar.setProgress(_BNnotiFileTransRate);
					vgFCH1.setVisibility(View.VISIBLE);
				} 
				
				// bit 2: transfer channel 2
				if( (_BNnotiType & 2) > 0) {
					ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch2);
					ivIcon.setVisibility(View.GONE);
					TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch2);
					tvInfo.setText(_BNnotiInfo);
					
					ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch2);
					if(_BNnotiFileTransRate == 0) {
						pbar.setMax(100);
					}
					pbar.setProgress(_BNnotiFileTransRate);
					vgFCH2.setVisibility(View.VISIBLE);
				} 
				
				findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
			}
		}
	};
	

	/**
	 * Posts the values to a handler created with the activity, so views are touched only on the
	 * UI thread, and each notification shows its own values.
	 */
	@Override
	public void notify(final int notiType, final long owner, final String notiInfo, final int notiFileTransRate) {
		handlerBanner.post(new Runnable() {
			@Override
			public void run() {
				_BNnotiType = notiType;
				_BNnotiOwner = owner;
				_BNnotiInfo = notiInfo;
				_BNnotiFileTransRate = notiFileTransRate;
				bannerNotifyRun.run();
			}
		});
	}

	@Override
	public void cancel(final int notiType) {
		// Hides each channel panel whose bit is set in notiType, and the close button with it, on
		// the UI thread.
		handlerBanner.post(new Runnable() {

			@Override
			public void run() {
				if( (notiType & 1) > 0) {
					ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
					bnVG.setVisibility(View.GONE);
					findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
				
				if( (notiType & 2) > 0) {
					ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);
					bnVG.setVisibility(View.GONE);
					findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
				
			}
		});
	}

	/**
	 * Creates the buffer on the first line after a flush and sends it once more than MAX_LINES
	 * lines have built up.
	 */
	private void handleMessageNewline(Message msg) {
		String line = (String) msg.obj;
		if (mLogBuffer == null)
			mLogBuffer = new StringBuilder();

		mLogBuffer.append(line).append("\n");
		mLineNum++;

		if (mLineNum > MAX_LINES)
			sendLog();
	}

	/**
	 * Does nothing when no lines are buffered; otherwise it hands the text to ToolTip.logS and
	 * resets both the buffer and the count.
	 */
	private void sendLog() {
		if (mLogBuffer != null) {
			ToolTip.logS(mLogBuffer.toString());
			mLogBuffer = null;
			mLineNum = 0;
		}
	}
}

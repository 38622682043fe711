/*
 * An Android activity that browses a Dropbox account one folder at a time and lets the user check
 * entries and act on them: make a folder, delete, move, download to local storage, upload, return
 * share links, or copy items passed in the intent into the current folder. Navigation keeps the
 * shown folder in mCurrentFolderId and its parents on mPrevFolderIds, and loadFolder starts a
 * DropBoxNetWorker task that fetches the listing off the UI thread and swaps it into
 * DropBoxListAdapter. checkMenuButton recomputes the three menu buttons' labels and tags from the
 * mode, the pending-move flag and the checked set, and onClick dispatches on those tags. Results
 * go back to the caller through setResult, while ad views and a transfer-status banner fed by
 * BannerManager run alongside.
 */
package com.melrenia.nearbig.cloud.dropbox;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Account;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxServerException;
import com.melrenia.app.CheckImageView;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.NearbigDef;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.glide.DropBoxThumbModelLoader;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.BannerManager.BannerNotifyListener;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Stack;

import net.daum.adam.publisher.AdView;

/**
 * The activity is its own click listener for the three menu buttons, the right title button and
 * every row checkbox, and onClick tells them apart by view id or by the CheckBox type.
 */
public class DropBoxSelector extends Activity implements OnClickListener, BannerNotifyListener, AsyncTaskerUIListenerExt, CustmDialogListener {

	/**
	 * Read from the "_execMode" intent extra in onCreate. The COPY_DIRECT mode hides the share
	 * button and the row checkboxes, and it reduces the menu to new folder and copy here.
	 */
	public final static int				EXEC_DROPBOX_SELECTOR_BASIC		= 102;
	public final static int				EXEC_DROPBOX_SELECTOR_COPY_DIRECT= 103;

	/**
	 * Taken from the DropBoxTools singleton in the constructor, so every task run from this
	 * activity shares this one API object.
	 */
	private DropboxAPI<AndroidAuthSession> mDBApi;
	private ListView mListView = null;
	private DropBoxListAdapter mAdapter;
	private static final String HOME_FOLDER = "/";
	/**
	 * Path of the folder on screen. Child paths for new folders, moves, copies and uploads are
	 * built by appending "/" and a name to it, so it must be set before any task reads it.
	 */
	private String mCurrentFolderId;
	/**
	 * Paths of the folders above the current one. A path is pushed when a subfolder is opened and
	 * popped by the ".." header or the back key, so an empty stack means the listing is at the top
	 * level.
	 */
	private Stack<String> mPrevFolderIds;
	private View mPopupView;
	/**
	 * Checked entries keyed by path, so checking the same entry twice keeps one copy. The
	 * background task reads it, and the UI thread changes it.
	 */
	private Hashtable<String, Entry> mObjsChecked;
	private int			_execMode = EXEC_DROPBOX_SELECTOR_BASIC;
	/**
	 * True while a move is pending: the user picked entries and is browsing to the target. While
	 * it is set, loadFolder keeps the checked set and the adapter disables the rows.
	 */
	private boolean bSetMove = false;
	/**
	 * Folder where the pending move began. Finishing the move in that same folder only leaves move
	 * mode.
	 */
	private String	fileSavedFolderId = null;
	public static final String		EXTRA_PATH		= "path";	// 선택된 폴더의 path 값
	/**
	 * The ".." row, inflated once in checkParentFolder and then added or removed as the stack
	 * empties or fills.
	 */
	private View _headerViewUpFolder = null;
	private AdView adView = null;
	private com.google.android.gms.ads.AdView					adMob = null;

	/**
	 * The close Button hides the floating banner. Any other view carrying a BannerItem tag (the
	 * banner image) opens that item's link with ACTION_VIEW.
	 */
	OnClickListener _bannerClick = new OnClickListener() {
			public void onClick(View v) {
				if(v instanceof Button) {
					DropBoxSelector.this.findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
				}
				else {
					if(v.getTag() != null && v.getTag() instanceof BannerItem) {
						BannerItem bi = (BannerItem) v.getTag();
						Intent i = new Intent(Intent.ACTION_VIEW);
						Uri u = Uri.parse(bi.getLink());
						i.setData(u);
						startActivity(i);
					}
				}
			}
	};
	
	
	/**
	 * The API and the checked table are made once per instance, so both exist before onCreate
	 * loads the top folder.
	 */
	public DropBoxSelector() {
		mDBApi = DropBoxTools.getInstance(this).getApi();
		mObjsChecked = new Hashtable<String, Entry>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value lets the sensor
		// decide.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    	else if(conf.getScreenMode() == 2) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
    	
		// The theme and the custom title feature are requested before super.onCreate and
		// setContentView, because a window feature cannot be requested once content is set. The
		// title layout is applied with setFeatureInt after setContentView.
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_cloud_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		// With no extra, the activity runs in the basic mode.
		this._execMode = getIntent().getIntExtra("_execMode", EXEC_DROPBOX_SELECTOR_BASIC);
		
		Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}});
		btnLeft.setText(R.string.lb_sm_cloud_dropbox);
		TextView tvInfo = (TextView)findViewById(R.id.ctbar_info);
		tvInfo.setVisibility(View.VISIBLE);
		tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dropbox, 0, 0, 0);
		Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
		// In copy mode the right button, which shares the checked files, is not offered.
		if(_execMode == EXEC_DROPBOX_SELECTOR_COPY_DIRECT) {
			btnRight.setVisibility(View.GONE);
		}
		else {
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(R.string.lb_common_shared);
			btnRight.setOnClickListener(this);
		}

		// The stack must exist before loadFolder and before any list click can push or pop.
		mPrevFolderIds = new Stack<String>();

		mPopupView = (LinearLayout) this.findViewById(R.id.menu_layout);
		Button button = (Button) mPopupView.findViewById(R.id.btnF1);
		button.setOnClickListener(this);
		Button button1 = (Button) mPopupView.findViewById(R.id.btnF2);
		button1.setOnClickListener(this);
		Button button2 = (Button) mPopupView.findViewById(R.id.btnF3);
		button2.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.mylist);
		mListView.setTextFilterEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header row is only attached by checkParentFolder while the stack holds a
				// path, so tapping it pops the parent and reloads it.
				if(_headerViewUpFolder != null && _headerViewUpFolder.equals(view)) {	// up folder
					loadFolder(mPrevFolderIds.pop());
				}
				else {
					// getItemAtPosition goes through the list's header-aware adapter, so the ".."
					// row offset is already allowed for. Tapping a file does nothing, because only
					// folders navigate.
					Entry item = (Entry) parent.getItemAtPosition(position);
					if (item.isDir) {
						// The current path is pushed before loadFolder replaces it, so back or
						// ".." returns here.
						mPrevFolderIds.push(mCurrentFolderId);
						loadFolder(item.path);
					}
				}
			}
		});
		mAdapter = new DropBoxListAdapter(this);
		mListView.setAdapter(mAdapter);

		// Navigation starts at the top folder. The menu buttons get their tags from
		// checkMenuButton inside loadFolder, before any of them can be tapped.
		loadFolder(HOME_FOLDER);
		
		initBannerConf();

		// Element 0 is the first ad view and element 1 the Google Mobile Ads view. Either may be
		// null, which is why every lifecycle method checks both.
		Object [] objAd = AdViewManager.makeAdView(this);
		adView = (net.daum.adam.publisher.AdView)	objAd[0];
		adMob = (com.google.android.gms.ads.AdView) objAd[1];
		requestAdView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DropBoxTools.getInstance(this).checkLogin(true)) {
		}

		if(adView != null) 		adView.resume();
		if(adMob != null) 		adMob.resume();
	}

	public void onPause() {
		// The ad views are paused before the activity itself pauses.
		if(adView != null) {
			adView.pause();
		}

		if(adMob != null) {
			adMob.pause();
		}

		super.onPause();
	}

	protected void onDestroy() {
		if(adView != null) {
	        // Each ad view is detached from the llBanner layout before it is destroyed, and then
	        // its field is cleared so later calls skip it.
	        LinearLayout relativeLayout = (LinearLayout)findViewById(R.id.llBanner);
	        relativeLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}

		if(adMob != null) {
			LinearLayout relativeLayout = (LinearLayout)findViewById(R.id.llBanner);
			relativeLayout.removeView(adMob);
			adMob.destroy();
			adMob = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// At the root, back goes to the default handling and no folder is popped.
			if (mPrevFolderIds.isEmpty()) {
				status = super.onKeyDown(keyCode, event);
			} else {
				loadFolder(mPrevFolderIds.pop());
				status = true;
			}
			return status;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Scans the checked set and stops at the first directory. It returns false for an empty set.
	 * Save and share use it to refuse folders.
	 */
	private boolean isCheckedFolderExists() {
		boolean fRet = false;
		Enumeration<Entry> valuesEnumeration = mObjsChecked.elements();
		while(valuesEnumeration.hasMoreElements()) {
			Entry item = valuesEnumeration.nextElement();
			if(item.isDir) {
				fRet = true;
				break;
			}
		}
		return fRet;
	}

	/**
	 * Recomputes the menu from state alone: copy mode takes priority, then a pending move, then
	 * whether anything is checked. The tags set here are the commands onClick reads, so this must
	 * run after any change to the mode, bSetMove or mObjsChecked. Example: in basic mode with two
	 * files checked, the buttons carry "_delete", "_move" and "_save".
	 */
	private void checkMenuButton() {
		Button buttonF1 = (Button) mPopupView.findViewById(R.id.btnF1);
		Button buttonF2 = (Button) mPopupView.findViewById(R.id.btnF2);
		Button buttonF3 = (Button) mPopupView.findViewById(R.id.btnF3);

		if(_execMode == EXEC_DROPBOX_SELECTOR_COPY_DIRECT) {
			this.mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
			buttonF3.setVisibility(View.GONE);

			buttonF1.setText(R.string.lb_common_newfolder);
			buttonF1.setTag("_newfolder");
			buttonF2.setText(R.string.lb_common_copydone);
			// "_saveHear" is the copy-into-this-folder command handled by CMD_COPYFILE.
			buttonF2.setTag("_saveHear");
		}
		else if (bSetMove) {
			this.mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
			buttonF3.setVisibility(View.GONE);
			buttonF1.setText(R.string.lb_common_movedone);
			buttonF1.setTag("_movedone");
			buttonF2.setText(R.string.lb_cancel);
			buttonF2.setTag("_cancel");
		} else {
			if(mObjsChecked.size() > 0) {
				this.mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.VISIBLE);
				buttonF3.setVisibility(View.VISIBLE);
				// Only the tag is set for this button, so its label stays as the layout defines
				// it.
				buttonF3.setTag("_save");

				buttonF1.setText(R.string.lb_common_delete);
				buttonF1.setTag("_delete");
				buttonF2.setText(R.string.lb_common_move);
				buttonF2.setTag("_move");
			}
			else {
				this.mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
				buttonF3.setVisibility(View.GONE);
				buttonF1.setText(R.string.lb_common_newfolder);
				buttonF1.setTag("_newfolder");
				buttonF2.setText(R.string.lb_common_upload);
				buttonF2.setTag("_upload");
			}
		}
	}

	/**
	 * Shows the ".." header only when there is a parent to go back to. The adapter is taken off
	 * and put back around each header change, because older platform versions only accept header
	 * changes while no adapter is set.
	 */
	private void checkParentFolder() {
		if(mPrevFolderIds.isEmpty()) {
			if(mListView.getHeaderViewsCount() > 0 && _headerViewUpFolder != null) {
				mListView.setAdapter(null);
				mListView.removeHeaderView(_headerViewUpFolder);
				mListView.setAdapter(mAdapter);
			}
		}
		else {
			if(_headerViewUpFolder == null) {
				// Built once and reused. Its checkbox is hidden and its thumbnail is not
				// selectable, so it can't join the checked set.
				_headerViewUpFolder = LayoutInflater.from(this).inflate(R.layout.cloud_list_item, null);
				CheckImageView	imgThumb = (CheckImageView)_headerViewUpFolder.findViewById(R.id.thumbnail);
				imgThumb.setSelectable(false);
				imgThumb.setImageResource(R.drawable.ftype_dir);
				TextView tvName = (TextView)_headerViewUpFolder.findViewById(R.id.mainText);
				tvName.setText("..");
				_headerViewUpFolder.findViewById(R.id.subText).setVisibility(View.GONE);
				_headerViewUpFolder.findViewById(R.id.CheckBox01).setVisibility(View.INVISIBLE);
			}
			if(mListView.getHeaderViewsCount() == 0) {
				mListView.setAdapter(null);
				mListView.addHeaderView(_headerViewUpFolder);
				mListView.setAdapter(mAdapter);
			}
		}
	}

	/**
	 * Menu commands arrive as button tags set by checkMenuButton, the right title button shares,
	 * and any other view reaching here is treated as a row checkbox.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.btnF1 || v.getId() == R.id.btnF2 || v.getId() == R.id.btnF3) {
			String cmd = (String) v.getTag();
			if (cmd.equals("_newfolder")) {
				LayoutInflater li = getLayoutInflater();
				final View mDlgViewInput = li.inflate(R.layout.titleinput_dlgview, null);
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				customBuilder.setTitle(R.string.lb_common_newfolder).setMessage(R.string.lb_input_foldername)
					.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EditText edName = (EditText) mDlgViewInput.findViewById(R.id.edtTitle);
						String name = edName.getText().toString();
						// An empty name shows a toast. Only the non-empty branch dismisses the
						// dialog and clears the field, so the user can retry.
						if (name.length() == 0) {
							String message = getString(R.string.lb_input_name_req);
							Toast.makeText(DropBoxSelector.this, message, Toast.LENGTH_SHORT).show();
						} else {
							dialog.dismiss();
							edName.setText("");
							// The full new path goes in params[1]. The task creates the folder and
							// then reloads the current listing.
							new DropBoxNetWorker(true).execute(new String[]{DropBoxNetWorker.CMD_NEWFOLDER, mCurrentFolderId + "/" + name});
						}
					}
				})
				.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setContentView(mDlgViewInput);
				Dialog dialog = customBuilder.create();
				dialog.show();
			} else if (cmd.equals("_delete")) {
				// Deletion needs at least one checked entry. Otherwise a notice is shown and the
				// menu is recomputed.
				if(mObjsChecked.size() > 0) {
					new DropBoxNetWorker(true).execute(new String[]{DropBoxNetWorker.CMD_DELETEFILE});
				}
				else {
					AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_cenb_flva_myfile_checked4delete_nosel_fail));
					checkMenuButton();
				}
			} else if (cmd.equals("_cancel")) {
				bSetMove = false;
				mObjsChecked.clear();
				mAdapter.notifyDataSetChanged();
				checkMenuButton();
			} else if (cmd.equals("_upload")) {
				// Uploading needs both storage permissions. When either is missing, only the
				// missing ones are requested with request code 0, and nothing is launched on this
				// tap.
				boolean	bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				boolean	bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE){
					Intent i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("_execMode", NearbigDef.EXEC_CLOUD_UPLOAD);
					i.putExtra("com.syravio.androidfilebrowser.selectType", 1);
					// The picker's result is handled by onActivityResult, which only accepts
					// request code 1 with RESULT_OK.
					FileBrowserActivity.launchPopup(this, i, getString(R.string.lb_cloud_upload_add), -1, 1);
				} else {
					ArrayList<String>	arrReqPermission = new ArrayList<String>();
					if(!bREAD_EXTERNAL_STORAGE){
						arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
					if(!bWRITE_EXTERNAL_STORAGE) {
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
					AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
				}
			} else if (cmd.equals("_move")) {
				if(mObjsChecked.size() > 0) {
					// Starts a pending move: the source folder is remembered, rows are redrawn
					// disabled, and the menu turns into move done and cancel. Browsing keeps the
					// selection because loadFolder does not clear it while bSetMove is set.
					bSetMove = true;
					fileSavedFolderId = mCurrentFolderId;
					mAdapter.notifyDataSetChanged();
					checkMenuButton();
				}
				else {
					AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_cenb_flva_myfile_checked4move_nosel_fail));
					checkMenuButton();
				}
			} else if (cmd.equals("_movedone")) {
				// With no source folder, or the target equal to the source, there is nothing to
				// move, so the code only leaves move mode and clears the selection.
				if (fileSavedFolderId == null || fileSavedFolderId.equals(mCurrentFolderId)){
					bSetMove = false;
					mObjsChecked.clear();
					mAdapter.notifyDataSetChanged();
					checkMenuButton();
				} else {
					new DropBoxNetWorker(true).execute(new String[]{DropBoxNetWorker.CMD_MOVEFILE});
				}
			} else if (cmd.equals("_save")) {
				if(mObjsChecked.size() > 0) {
					boolean	bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
					boolean	bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

					if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
						// Folders can't be downloaded. Files are saved by a task built with false,
						// which shows a horizontal progress dialog with a cancel button instead of
						// a spinner.
						if(isCheckedFolderExists()) {
							AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_error_foldercannotsave));
						}
						else {
							new DropBoxNetWorker(false).execute(new String[]{DropBoxNetWorker.CMD_SAVEFILE});
						}
					} else {
						ArrayList<String> arrReqPermission = new ArrayList<String>();
						if(!bREAD_EXTERNAL_STORAGE){
							arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
						}
						if(!bWRITE_EXTERNAL_STORAGE) {
							arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
						AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
					}
				}
				else {
					AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_cenb_flva_myfile_checked4save_nosel_fail));
					checkMenuButton();
				}
			} else if (cmd.equals("_saveHear")) {
				// Copies the file items passed in the "_fileItems" extra into the current folder.
				new DropBoxNetWorker(true).execute(new String[]{DropBoxNetWorker.CMD_COPYFILE});
			}
		} else if (v.getId() == R.id.ctbar_btnright) {
			if(mObjsChecked.size() > 0) {
				if(isCheckedFolderExists()) {
					AndroidTools.showCustomDialog(DropBoxSelector.this, 9001, getString(R.string.msg_error_foldercannotshare));
				}
				else {
					new DropBoxNetWorker(true).execute(new String[]{DropBoxNetWorker.CMD_GETSHARELINK});
				}
			}
			else {
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_select_shared_file));
			}
		} else {
			// The tag is the Entry set by getView. The containsKey checks keep a repeated check or
			// uncheck from changing the set twice.
			if (v instanceof CheckBox) {
				Entry item = (Entry) v.getTag();
				CheckBox cb = (CheckBox) v;
				if (cb.isChecked() && !mObjsChecked.containsKey(item.path)) {
					mObjsChecked.put(item.path, item);
				} else if (!cb.isChecked() && mObjsChecked.containsKey(item.path)) {
					mObjsChecked.remove(item.path);
				}
				checkMenuButton();
			}
		}
	}

	/**
	 * Turns the paths chosen in the file browser into Files and uploads them into the current
	 * folder. The upload task reports back through updateUI, which reloads the listing.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1) {	// OK button
			ArrayList<String> filePaths = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
			ArrayList<File> upFiles = new ArrayList<File>();
			for(String filePath : filePaths) {
				upFiles.add(new File(filePath));
			}
			// The trailing "/" makes the folder path ready for file names to be appended.
			new DropBoxUploadTask(this, this, DropBoxTools.getInstance(this).getApi(), mCurrentFolderId + "/", upFiles).execute();
		}
	}

	private void loadFolder(String folderPath) {
		assert folderPath != null;
		// Set before the task starts, because doInBackground reads mCurrentFolderId to choose
		// which folder to list.
		mCurrentFolderId = folderPath;
		// During a pending move, the selection survives navigation so it can be moved into the
		// folder reached.
		if(!bSetMove) {
			mObjsChecked.clear();
			checkMenuButton();
		}
		new DropBoxNetWorker(true).execute(new String[]{DropBoxNetWorker.CMD_LOADFOLDER});
	}

	/**
	 * Runs one command per execute() call. params[0] is a CMD_ value, and CMD_NEWFOLDER also takes
	 * the new folder's path in params[1]. The activity's checked set is read from the background
	 * thread; a new entry list is built there and replaces the adapter's list in onPostExecute.
	 */
	class DropBoxNetWorker extends AsyncTask<String, String, Integer> {
		
		public final static String	CMD_LOADFOLDER	= "_1";
		public final static String	CMD_GETSHARELINK= "_2";
		public final static String	CMD_NEWFOLDER	= "_3";
		public final static String	CMD_DELETEFILE	= "_5";
		public final static String	CMD_MOVEFILE	= "_6";
		public final static String	CMD_SAVEFILE	= "_7";
		public final static String	CMD_COPYFILE	= "_8";

		/**
		 * Kept from params[0] so that onPostExecute can choose the follow-up for the same command.
		 */
		private String _command;
		private Entry	_entryCurrentDown;

		private ProgressDialog	_progressDlg;
		private String				_resultErrorMsg;
		/**
		 * Share results for CMD_GETSHARELINK, returned to the caller in onPostExecute.
		 */
		private ArrayList<FileItem>	mResultItems;
		private Account	_accountDB;
		/**
		 * True picks a plain spinner; false picks a horizontal bar with a cancel button, used for
		 * downloads.
		 */
		private boolean		_bSpinnerPrs;
		/**
		 * New listing to swap into the adapter. It stays null when a load fails, which leaves the
		 * shown list as it was.
		 */
		private ArrayList<Entry>	_loadedObjs;

		public DropBoxNetWorker(boolean	bSpinnerPrs) {
			super();
			mResultItems = null;
			_resultErrorMsg = null;
			_bSpinnerPrs = bSpinnerPrs;
		}


		@Override
		protected void onPreExecute() {
			_progressDlg = new ProgressDialog(DropBoxSelector.this);
			if(_bSpinnerPrs) {
				_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				_progressDlg.setMessage(getString(R.string.msg_common_server_checking));
				_progressDlg.setIndeterminate(false);
			}
			else {
				// The download dialog can't be dismissed with back, because the key listener
				// consumes back presses. Its only way out is the cancel button, which calls
				// cancel(true), and the download loop checks isCancelled before each file.
				_progressDlg.setMax(100);
				_progressDlg.setMessage(getString(R.string.msg_common_server_checking));
				_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				_progressDlg.setProgress(0);
				_progressDlg.setCancelable(false);
				_progressDlg.setOnKeyListener( new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) ? true : false;
					}});
				_progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int which) {
			              cancel(true);
			          }});
			}
			_progressDlg.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Progress messages carry a marker, a percent as text, and the file name, in that
			// order.
			if(progress[0].equals("progress")) {
				_progressDlg.setProgress(Integer.parseInt(progress[1]));
				_progressDlg.setMessage(getString(R.string.lb_download) + ": " + progress[2]);
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			_command = params[0];
			// Making a folder and moving both end by reloading the current folder, so the three
			// commands share the listing code below.
			if (_command.equals(CMD_LOADFOLDER) || _command.equals(CMD_NEWFOLDER) || _command.equals(CMD_MOVEFILE)) {
				try {
					if (_command.equals(CMD_NEWFOLDER)) {
						mDBApi.createFolder(params[1]);
					}
					else if (_command.equals(CMD_MOVEFILE)) {
						// Each checked entry moves into the current folder under its own name. A
						// failure jumps to the outer catch, so the entries after it are not moved
						// and no reload happens.
						Enumeration<Entry> checkedObject = mObjsChecked.elements();
						DropBoxTools dbTool = DropBoxTools.getInstance(DropBoxSelector.this);
						while(checkedObject.hasMoreElements()) {
							Entry entry = checkedObject.nextElement();
							dbTool.move(entry.path, mCurrentFolderId + "/" + entry.fileName());
						}
					}

					// Asks for the folder's children (list = true) with the library's default file
					// limit. The result is built in a new list on this background thread, and it
					// replaces the adapter's list in onPostExecute.
					Entry entries = mDBApi.metadata(mCurrentFolderId, DropboxAPI.METADATA_DEFAULT_LIMIT, null, true, null);
					
					ArrayList<Entry> dropboxObjs = new ArrayList<Entry>();
					
					// Two passes put folders first and then files, each in server order, and
					// deleted entries are skipped. Example: [a.txt, B, c.jpg] becomes [B, a.txt,
					// c.jpg].
					for(int i = 0; i < entries.contents.size(); i++) {
						Entry e = entries.contents.get(i);
						if(!e.isDeleted && e.isDir) {
							dropboxObjs.add(e);
						}
					}
					for(int i = 0; i < entries.contents.size(); i++) {
						Entry e = entries.contents.get(i);
						if(!e.isDeleted && !e.isDir) {
							dropboxObjs.add(e);
						}
					}
					_loadedObjs = dropboxObjs;

				} catch (Exception e) {
					// Any failure, including the create or move step, becomes the message shown in
					// onPostExecute. The adapter list is then left as it was.
					e.printStackTrace();
					_resultErrorMsg = String.format(getString(R.string.lb_err_net), e.getMessage());
				}
			} else if (_command.equals(CMD_GETSHARELINK)) {
				// Each checked file gets a share link and a copy reference. A file whose calls
				// fail is skipped, so the list returned can be shorter than the selection or
				// empty.
				mResultItems = new ArrayList<FileItem>();
				Enumeration<Entry> checkedObject = mObjsChecked.elements();
				DropBoxTools dbTool = DropBoxTools.getInstance(DropBoxSelector.this);
				while(checkedObject.hasMoreElements()) {
					Entry entry = checkedObject.nextElement();
					try {
						String shareLink = dbTool.getSharableLink(entry.path);
						DropboxAPI.CreatedCopyRef copyRef = dbTool.getApi().createCopyRef(entry.path);
						// The copy reference stored in cFileKey is what a copy-mode run of this
						// activity later passes to addFromCopyRef.
						FileItem fitem = new FileItem(entry.fileName(), entry.bytes, 0L);
						fitem.cType = FileItem.FICLOUDE_DROPBOX;
						fitem.downUrl = shareLink;
						fitem.fType = AndroidTools.getFileType(entry.fileName());
						fitem.cFileKey = copyRef.copyRef;
						mResultItems.add(fitem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (_command.equals(CMD_DELETEFILE)) {
				// Works on a copy of the adapter list so the UI thread's list is not changed from
				// the background. The checked entries are the same objects the adapter holds,
				// taken from the checkbox tags, so remove matches them. Only entries whose delete
				// succeeded leave the list.
				ArrayList<Entry>	dropboxObjs = new ArrayList<Entry>(mAdapter.getDropBoxObjs());
				Enumeration<Entry> checkedObject = mObjsChecked.elements();
				DropBoxTools dbTool = DropBoxTools.getInstance(DropBoxSelector.this);
				while(checkedObject.hasMoreElements()) {
					Entry entry = checkedObject.nextElement();
					try {
						dbTool.getApi().delete(entry.path);
						dropboxObjs.remove(entry);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				_loadedObjs = dropboxObjs;
			} else if (_command.equals(CMD_SAVEFILE)) {
				mAdapter.getDropBoxObjs();
				Enumeration<Entry> checkedObject = mObjsChecked.elements();
				DropBoxTools dbTool = DropBoxTools.getInstance(DropBoxSelector.this);
				String saveDir = NMConfiguration.getInstance(DropBoxSelector.this).getNearFileSFDirPath();
				while(checkedObject.hasMoreElements() && !isCancelled()) {
					_entryCurrentDown = checkedObject.nextElement();
					publishProgress(new String[]{"progress", Long.toString(0L), _entryCurrentDown.fileName()});
					// Files are written into the configured local folder under their own names.
					// FileOutputStream truncates any existing file of the same name.
					File saveFile = new File(saveDir, _entryCurrentDown.fileName());
					try {
						OutputStream out = new FileOutputStream(saveFile);
						try {
							dbTool.getApi().getFile(_entryCurrentDown.path, null, out, new ProgressListener() {
								public void onProgress(long bytes, long total) {
									// Percent is bytes done times 100 over the total. For example,
									// 512 of 2048 bytes gives 25.
									publishProgress(new String[]{"progress", Long.toString(bytes*100/total), _entryCurrentDown.fileName()});
								}});
						} finally {
							out.close();
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						// A failed download removes its partial file and records the error, and
						// the loop goes on with the next file. When several downloads fail, the
						// last message wins.
						saveFile.delete();
						_resultErrorMsg = String.format(getString(R.string.lb_err_net), e.getMessage());
					}
					publishProgress(new String[]{"progress", Long.toString(100L), _entryCurrentDown.fileName()});
				}
			} else if(_command.equals(CMD_COPYFILE)) {
				// Each item's cFileKey is hex text. Its bytes are turned back into the
				// copy-reference string and added under the current folder with the item's file
				// name.
				ArrayList<FileItem> arrayFileItem = getIntent().getParcelableArrayListExtra("_fileItems");
				DropBoxTools dbTool = DropBoxTools.getInstance(DropBoxSelector.this);
				String errorMsg = null;
				int i = 0;
				for(i = 0; i < arrayFileItem.size(); i++) {
					try
					{
						FileItem fitem = arrayFileItem.get(i);
						dbTool.getApi().addFromCopyRef(new String(ByteUtils.toBytesFromHexString(fitem.cFileKey)), mCurrentFolderId + "/" + fitem.fileName);
					}
					catch(Exception e) {
						e.printStackTrace();
						
						// The copy stops at the first failure. The server's error text is used
						// when the exception carries one; otherwise a generic message is used.
						if (e instanceof DropboxServerException) {
							errorMsg = ((DropboxServerException) e).body.error;
						}
						if (errorMsg != null) {
							errorMsg = getApplicationContext().getString(R.string.lb_err_net, errorMsg);
						} 
						else {
							errorMsg = getApplicationContext().getString(R.string.msg_error_unprepared);
						}
						break;
					}
				}
				if(errorMsg != null) {
					_resultErrorMsg = errorMsg;
					// The nonzero result skips the reload and makes onPostExecute show the plain
					// dialog, so the activity stays open.
					return 99999;
				}
				
				try {
					Entry entries = mDBApi.metadata(mCurrentFolderId, DropboxAPI.METADATA_DEFAULT_LIMIT, null, true, null);
					
					ArrayList<Entry> dropboxObjs = new ArrayList<Entry>();
					
					for(i = 0; i < entries.contents.size(); i++) {
						Entry e = entries.contents.get(i);
						if(!e.isDeleted && e.isDir) {
							dropboxObjs.add(e);
						}
					}
					for(i = 0; i < entries.contents.size(); i++) {
						Entry e = entries.contents.get(i);
						if(!e.isDeleted && !e.isDir) {
							dropboxObjs.add(e);
						}
					}
					_loadedObjs = dropboxObjs;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// On success this holds a confirmation rather than an error, so the dialog shown
				// in onPostExecute ends the copy flow.
				_resultErrorMsg = getApplicationContext().getString(R.string.msg_common_save);
			}
			try {
				// Account info is fetched after every command to refresh the quota shown in the
				// title. A failure leaves it null, and the title is kept as it was.
				_accountDB = mDBApi.accountInfo();
			} catch (Exception e) {}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer val) {
			try {
				if (_progressDlg != null && _progressDlg.isShowing()) {
					_progressDlg.dismiss();
				}
				_progressDlg = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The new entries replace the contents of the adapter's own list rather than the list
			// object, since the adapter keeps that reference.
			if (_loadedObjs != null) {
				mAdapter.getDropBoxObjs().clear();
				mAdapter.getDropBoxObjs().addAll(_loadedObjs);
			}
			if (_resultErrorMsg != null) {
				// A successful copy uses the dialog that reports back to this activity, whose
				// button or cancel ends it with RESULT_OK in copy mode.
				if(_command.equals(CMD_COPYFILE) && val.intValue() == 0) {
					AndroidTools.showCustomDialog(DropBoxSelector.this, 9001, val.intValue(), _resultErrorMsg, DropBoxSelector.this);
				}
				else {
					AndroidTools.showCustomDialog(DropBoxSelector.this, 9001, _resultErrorMsg);
				}
				_resultErrorMsg = null;
			}
			// Sharing returns the collected items in "_cloudFileItem" and closes the activity.
			if(_command.equals(CMD_GETSHARELINK)) {
				Intent data = new Intent();
				data.putExtra("_cloudFileItem", mResultItems);
				setResult(RESULT_OK, data);
				finish();
			} else if(_command.equals(CMD_DELETEFILE)) {
				mObjsChecked.clear();
				mAdapter.notifyDataSetChanged();
				checkMenuButton();
			} else if(_command.equals(CMD_MOVEFILE)) {
				bSetMove = false;
				mObjsChecked.clear();
				mAdapter.notifyDataSetChanged();
				checkMenuButton();
			} else if(_command.equals(CMD_SAVEFILE)) {
				mObjsChecked.clear();
				mAdapter.notifyDataSetChanged();
				checkMenuButton();
			} else if(_command.equals(CMD_COPYFILE)) {
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.notifyDataSetChanged();
			}
			
			// Run after every command, because the stack may have changed since the task started.
			checkParentFolder();
			
			if(_accountDB != null) {
				// The title shows the Dropbox label with used space, normal plus shared quota,
				// over the total quota.
				String sizeT=getString(R.string.lb_sm_cloud_dropbox) + " (" + 
    					AndroidTools.getFileSizeDisplayedShort(_accountDB.quotaNormal + _accountDB.quotaShared) + 
    					"/" + AndroidTools.getFileSizeDisplayedShort(_accountDB.quota) + ")";
    			Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
    			btnLeft.setText(sizeT);
			}
		}
		
		@Override
		protected void onCancelled() {
			// On cancel onPostExecute is skipped, so the listing, the checked set and the menu
			// stay as they were, and files already downloaded remain on disk.
			if (_progressDlg != null && _progressDlg.isShowing()) {
				_progressDlg.dismiss();
			}
			_progressDlg = null;
			super.onCancelled();
		}
	}

	/**
	 * Owns the entry list that DropBoxNetWorker replaces in onPostExecute.
	 */
	private class DropBoxListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * The list object is kept for the adapter's whole life. DropBoxNetWorker clears and
		 * refills it in place.
		 */
		private ArrayList<Entry> mDropBoxObjs;
		private View				mView;

		public DropBoxListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDropBoxObjs = new ArrayList<Entry>();
		}

		public ArrayList<Entry> getDropBoxObjs() {
			return mDropBoxObjs;
		}
		
		@Override
		public int getCount() {
			return mDropBoxObjs.size();
		}

		@Override
		public Entry getItem(int position) {
			// A position past the end yields null instead of throwing.
			return (position < mDropBoxObjs.size() ? mDropBoxObjs.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Entry item = getItem(position);
			// A recycled row is reused, so every field below is reset for each position.
			mView = (convertView == null ? null : convertView);
			if (mView == null) {
				mView = mInflater.inflate(R.layout.cloud_list_item, parent, false);
			}
			CheckImageView	imgThumb = (CheckImageView)mView.findViewById(R.id.thumbnail);
			imgThumb.setSelectable(false);
			TextView tvName = (TextView) mView.findViewById(R.id.mainText);
			TextView tvSize = (TextView) mView.findViewById(R.id.subText);
			CheckBox cb = (CheckBox) mView.findViewById(R.id.CheckBox01);
			tvName.setText(item.fileName());

			if (item.isDir) {
				imgThumb.setImageResource(R.drawable.ftype_dir);
				tvSize.setVisibility(View.GONE);
				cb.setVisibility(View.INVISIBLE);
			} else {
				int	fileIcon = AndroidTools.getFileExtentionIcon(item.fileName(), 0);

				imgThumb.setImageResource(fileIcon);
				// Entries with a server thumbnail load it through Glide with a Dropbox model
				// loader keyed by "DropBox:" and the path. The type icon stays as the placeholder
				// until it arrives.
				if(item.thumbExists) {
					Glide.with(DropBoxSelector.this)
					.using(new DropBoxThumbModelLoader(DropBoxSelector.this))
					.load("DropBox:" + item.path)
					.centerCrop()
					.placeholder(fileIcon)
					.animate(R.anim.fade_in)
					.into(imgThumb);
				}

				tvSize.setVisibility(View.VISIBLE);
				tvSize.setText(item.size);
			}
			cb.setVisibility(View.VISIBLE);
			// The check state comes from the checked set on every bind, so a recycled row can't
			// keep another entry's tick.
			if (mObjsChecked.containsKey(item.path)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			// The tag is how onClick finds which entry a checkbox belongs to.
			cb.setTag(item);
			cb.setOnClickListener(DropBoxSelector.this);

			// Rows are disabled during a pending move, so the selection can't change until the
			// move finishes or is cancelled.
			if (bSetMove) {
				tvName.setEnabled(false);
				imgThumb.setEnabled(false);
				cb.setEnabled(false);
			} else {
				tvName.setEnabled(true);
				imgThumb.setEnabled(true);
				cb.setEnabled(true);
			}
			
			// In copy mode nothing is selected, so the checkbox is hidden after the other settings
			// are made.
			if(DropBoxSelector.this._execMode == EXEC_DROPBOX_SELECTOR_COPY_DIRECT) {
				cb.setVisibility(View.INVISIBLE);
			}
			
			return mView;
		}
	}

	/////////////////////////////////////////////
	//	AsyncTask Listener
	/////////////////////////////////////////////
	@Override
	public void preExecute(int i, Intent intent) {
	}

	@Override
	public boolean processResponse(int cmd, String outMode,	String result, Map pairResult) {
		return false;
	}

	@Override
	public boolean updateUI(int cmd, Intent intent) {
		// 20: upload task finished, reload the current folder
		if(cmd == CMDTYPE_SFILE) {
			// Reloading keeps the path, so the stack and the header stay unchanged.
			loadFolder(mCurrentFolderId);
		}
		// The menu is recomputed after every call, whatever the command.
		checkMenuButton();
		return true;
	}

	/////////////////////////////////////////
	//	Admob
	/////////////////////////////////////////
	/**
	 * Attempts to load a new ad from the Google Mobile Ads SDK.
	 */
	public void requestAdView() {
		// Only asks for an ad when the view exists and is not already showing.
		if (adMob != null && !adMob.isShown()) {
			/** 광고 요청 */
			adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
		}
	}

	/////////////////////////////////////////
	//	BannerNotify
	/////////////////////////////////////////
	private int	_BNnotiType;
	private long	_BNnotiOwner;
	private String	_BNnotiInfo;
	/**
	 * Percent shown on the channel progress bars.
	 */
	private int		_BNnotiFileTransRate;
	/**
	 * Notices are posted through this handler, so the fields above are written and read on the
	 * thread that created the activity.
	 */
	Handler	handlerBanner = new Handler();

	/**
	 * Registers for transfer notices and sets up the daily banner. The close button starts hidden,
	 * and the image is picked by the orientation current at creation.
	 */
	private void initBannerConf() {
		BannerManager.getInstance(this).setBannerListener(this);

		Button btnBClose = (Button)findViewById(R.id.btnBClose);
		btnBClose.setOnClickListener(_bannerClick);
		btnBClose.setVisibility(View.GONE);

		ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
		ivBanner.setOnClickListener(_bannerClick);
		BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
		if(bi != null) {
			ivBanner.setTag(bi);
			
			DisplayMetrics displaymetrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		 
			int heightPixels = displaymetrics.heightPixels;
			int widthPixels = displaymetrics.widthPixels;
			Configuration mConfig=getResources().getConfiguration();
	
			if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
			} 
			else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
			}
		}
	}

	/**
	 * Makes the floating banner visible and fills each channel whose bit is set. Example: type 3
	 * updates both channels with the same text and rate.
	 */
	private Runnable		bannerNotifyRun = new Runnable() {
			public void run() {
				ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
				if(bnVG != null) {
					bnVG.setVisibility(View.VISIBLE);
					ViewGroup vgFCH1 = (ViewGroup)findViewById(R.id.ll_filetrans_ch1);
					ViewGroup vgFCH2 = (ViewGroup)findViewById(R.id.ll_filetrans_ch2);

					// bit 1: file transfer channel 1
					if((_BNnotiType & 1) > 0) {
						ImageView ivIcon = (ImageView)findViewById(R.id.status_icon_ch1);
						ivIcon.setVisibility(View.GONE);
						TextView tvInfo = (TextView)bnVG.findViewById(R.id.status_text_ch1);
						tvInfo.setText(_BNnotiInfo);

						ProgressBar pbar = (ProgressBar)bnVG.findViewById(R.id.status_progress_ch1);
						// The maximum is set to 100 when the rate is 0, so each bar uses a 0 to
						// 100 scale.
						if(_BNnotiFileTransRate == 0) {
							pbar.setMax(100);
						}
						pbar.setProgress(_BNnotiFileTransRate);
						vgFCH1.setVisibility(View.VISIBLE);
					}
					// bit 2: file transfer channel 2
					if((_BNnotiType & 2) > 0) {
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
					DropBoxSelector.this.findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
				}
			}
	};

	@Override
	public void notify(final int notiType, final long owner, final String notiInfo, final int notiFileTransRate) {
		// Each notice posts its own values, which are stored and shown on the handler's thread.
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
		// Hides each channel whose bit is set and hides the close button with it. The banner frame
		// itself is left visible.
		handlerBanner.post(new Runnable() {
			public void run() {
				if((notiType & 1) > 0) {
					ViewGroup bnVG = (ViewGroup)findViewById(R.id.ll_filetrans_ch1);
					bnVG.setVisibility(View.GONE);
					DropBoxSelector.this.findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
				if((notiType & 2) > 0) {
					ViewGroup bnVG = (ViewGroup)findViewById(R.id.ll_filetrans_ch2);
					bnVG.setVisibility(View.GONE);
					DropBoxSelector.this.findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs when the activity handles configuration changes itself. Only a visible banner is
		// redrawn.
		super.onConfigurationChanged(newConfig);

		ViewGroup bnVG = (ViewGroup)findViewById(R.id.layout_fbanner);
		if(bnVG != null && bnVG.getVisibility() == View.VISIBLE)
		{
			ImageView ivBanner = (ImageView)findViewById(R.id.ivBanner);
			// A missing BannerItem tag falls back to the bundled portrait or landscape banner
			// image.
			BannerItem bi = null;
			if(ivBanner.getTag() != null) {
				bi = (BannerItem)ivBanner.getTag();
			}
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if(bi != null)	ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
				else 			ivBanner.setImageResource(R.drawable.banner_h);
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if(bi != null)	ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
				else			ivBanner.setImageResource(R.drawable.banner_w);
			}
		}
	}

	/////////////////////////////////////////////
	//	CustmDialogListener
	/////////////////////////////////////////////
	
	@Override
	public void onDialogButtonClick(int id, int btnType) {
		// In copy mode, button type 0 of dialog id 0 ends the activity with RESULT_OK.
		if(btnType == 0 && id == 0 && _execMode == EXEC_DROPBOX_SELECTOR_COPY_DIRECT) {
			DropBoxSelector.this.setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onDialogCancel() {
		// Cancelling a dialog in copy mode also ends the activity with RESULT_OK, matching the
		// button path.
		if(_execMode == EXEC_DROPBOX_SELECTOR_COPY_DIRECT) {
			DropBoxSelector.this.setResult(RESULT_OK);
			finish();
		}		
	}

}

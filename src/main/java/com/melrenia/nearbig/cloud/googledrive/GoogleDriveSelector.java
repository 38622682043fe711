/*
 * Lets the user browse a Google Drive folder tree and act on the checked entries: create folders,
 * delete, move them into another folder, download them to a local directory, return share links to
 * the caller, or upload local files; in copy-direct mode it instead copies items passed in the
 * intent into the folder shown. Every Drive call runs in a GoogleDriveNetWorker started from
 * onClick or loadFolder, which reads mCurrentFolderId and mObjsChecked in the background and, back
 * on the UI thread, swaps the adapter's list, clears the selection and calls checkMenuButton and
 * checkParentFolder. mPrevFolderIds is the navigation stack shared by the back key, the '..'
 * header row and checkParentFolder, while bSetMove keeps the selection alive across folder loads
 * until a move ends. Banner and ad views sit beside the list, and BannerManager notices are posted
 * to a Handler that redraws them.
 */
package com.melrenia.nearbig.cloud.googledrive;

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
import android.widget.AdapterView.OnItemClickListener;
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
import com.melrenia.app.CheckImageView;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.NearbigDef;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.BannerManager.BannerNotifyListener;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.daum.adam.publisher.AdView;

public class GoogleDriveSelector extends Activity implements OnClickListener, BannerNotifyListener, AsyncTaskerUIListenerExt, CustmDialogListener {

	/**
	 * Values of the _execMode intent extra; COPY_DIRECT hides the right title button and the row
	 * checkboxes and reduces the menu to new-folder and copy-done.
	 */
	public static final int EXEC_GOOGLEDRIVE_SELECTOR_BASIC = 102;
	public static final int EXEC_GOOGLEDRIVE_SELECTOR_COPY_DIRECT = 103;

	private Drive mService;
	public static final String EXTRA_PATH = "path";
	private ListView mListView;
	private GDriveListAdapter mAdapter;

	/**
	 * Id of the folder on screen; every worker command uses it as its target or source folder, and
	 * only loadFolder sets it.
	 */
	private String mCurrentFolderId;
	/**
	 * Checked entries keyed by Drive file id, so checking the same row twice keeps one entry;
	 * checkbox clicks in onClick fill and empty it, and the worker commands and
	 * isCheckedFolderExists read it.
	 */
	private Hashtable<String, File> mObjsChecked = new Hashtable<String, File>();

	protected String _appName = "NearBig";

	private int _execMode = EXEC_GOOGLEDRIVE_SELECTOR_BASIC;

	/**
	 * True from choosing move until it is done or cancelled; while set, loadFolder keeps the
	 * selection, rows are drawn disabled and the menu offers move-done and cancel.
	 */
	private boolean bSetMove = false;
	/**
	 * Folder the move started from, compared with mCurrentFolderId when move-done is pressed.
	 */
	private String fileSavedFolderId = null;

	/**
	 * Ids of the folders above the current one, pushed on entering a subfolder and popped by back
	 * or the '..' row; empty means the root is on screen.
	 */
	private Stack<String> mPrevFolderIds;
	private LinearLayout mPopupView;

	/**
	 * The '..' row, built on first need by checkParentFolder and attached only while
	 * mPrevFolderIds is not empty.
	 */
	private View _headerViewUpFolder = null;

	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;

	/**
	 * Runs a single Drive command, given as params[0], off the UI thread, then updates the list,
	 * the dialogs and the quota label in onPostExecute. It reads the activity's selection fields
	 * directly; a new list is built here and replaces the adapter's list in onPostExecute.
	 */
	class GoogleDriveNetWorker extends AsyncTask<String, String, Integer> {

		private ProgressDialog _progressDlg;
		/**
		 * Download stream of the file being saved, kept as a field so the cancel button on the
		 * progress dialog can close it before cancelling the task.
		 */
		private InputStream _inFileDown;

		/**
		 * Command codes passed as params[0]; each picks a branch in both doInBackground and
		 * onPostExecute.
		 */
		public static final String CMD_LOADFOLDER = "_1";
		public static final String CMD_GETSHARELINK = "_2";
		public static final String CMD_NEWFOLDER = "_3";

		public static final String CMD_DELETEFILE = "_5";
		public static final String CMD_MOVEFILE = "_6";

		public static final String CMD_SAVEFILE = "_7";

		public static final String CMD_COPYFILE = "_8";

		private String _command;
		private About _aboutDrive = null;
		/**
		 * Share-link items built by CMD_GETSHARELINK and handed back to the caller in the result
		 * intent.
		 */
		private ArrayList<FileItem> mResultItems = null;
		/**
		 * Text shown in a dialog after the task; failures set it, and so does a successful
		 * CMD_COPYFILE with its saved message.
		 */
		private String _resultErrorMsg = null;
		/**
		 * New contents for the list; left null, the adapter's list is not touched.
		 */
		private ArrayList<File> _loadedObjs = null;

		/**
		 * True gives a spinner dialog; false, used only for CMD_SAVEFILE, gives a 0 to 100 bar
		 * with a cancel button.
		 */
		private boolean _bSpinnerPrs = true;

		public GoogleDriveNetWorker(boolean bSpinnerPrs) {
			_bSpinnerPrs = bSpinnerPrs;
		}

		protected void onPreExecute() {
			// No dialog is made once the activity is finishing, so _progressDlg can be null when
			// onPostExecute runs.
			if (!isFinishing()) {
				_progressDlg = new ProgressDialog(GoogleDriveSelector.this);

				if (_bSpinnerPrs) {
					_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					_progressDlg.setMessage(getString(R.string.msg_common_server_checking));
					_progressDlg.setIndeterminate(false);
				} else {
					_progressDlg.setMax(100);
					_progressDlg.setMessage(getString(R.string.msg_common_server_checking));
					_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					_progressDlg.setProgress(0);
					// The bar dialog can't be dismissed by touch, and the key listener consumes
					// the back press, so its cancel button is the way to stop a download.
					_progressDlg.setCancelable(false);
					_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) ? true : false;
						}
					});
					// Closes the stream first, then cancel(true); the save loop checks isCancelled
					// before each next file.
					_progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (_inFileDown != null) {
								try {
									_inFileDown.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							cancel(true);
						}
					});
				}
				_progressDlg.show();
			}
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Values arrive as {"progress", percent, title}; the percent is parsed for the bar and
			// the title goes into the message.
			if (progress[0].equals("progress")) {
				_progressDlg.setProgress(Integer.parseInt(progress[1]));
				_progressDlg.setMessage(getString(R.string.lb_download) + ": " + progress[2]);
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			_command = params[0];

			// All three commands end by listing the current folder again after their own step.
			if (_command.equals(CMD_LOADFOLDER) || _command.equals(CMD_NEWFOLDER) || _command.equals(CMD_MOVEFILE)) {

				try {
					if (_command.equals(CMD_NEWFOLDER)) {
						GoogleDriveTools.getInstance(GoogleDriveSelector.this).createPublicFolder(mService, mCurrentFolderId, params[1]);
					} else if (_command.equals(CMD_MOVEFILE)) {
						Enumeration<File> checkedObject = mObjsChecked.elements();
						// One list holding just the current folder is set as the parents of every
						// checked entry before its update call; a failing entry records its
						// message and the loop moves on to the rest.
						List<ParentReference> parents = Arrays.asList(new ParentReference().setId(mCurrentFolderId));
						while (checkedObject.hasMoreElements()) {
							File entry = checkedObject.nextElement();
							entry.setParents(parents);

							try {
								mService.files().update(entry.getId(), entry).execute();
							} catch (GoogleJsonResponseException ge) {
								GoogleJsonError error = ge.getDetails();
								// A later failure overwrites an earlier message, so only the last
								// error reaches the dialog.
								_resultErrorMsg = error.getMessage() + "(" + error.getCode() + ")";
							} catch (Exception e) {
								e.printStackTrace();
								_resultErrorMsg = String.format(getString(R.string.lb_err_net), e.getMessage());
							}
						} // while
					}

					// After creating a folder or moving files, the current folder is listed again.
					// If the query throws, the view keeps the old list and the error is shown.
					ArrayList<File> listObjs = new ArrayList<File>();

					Drive.Files.List list = mService.files().list();
					// Matches the direct children of the current folder, with the id placed
					// between double quotes in the query.
					list.setQ("\"" + mCurrentFolderId + "\" in parents");
					FileList fileList = list.execute();
					List<File> result = fileList.getItems();

					// folders first, then files
					for (int i = 0; i < result.size(); i++) {
						if (isFolder(result.get(i))) {
							listObjs.add(result.get(i));
						}
					}
					for (int i = 0; i < result.size(); i++) {
						if (!isFolder(result.get(i))) {
							listObjs.add(result.get(i));
						}
					}
					_loadedObjs = listObjs;
				} catch (Exception e) {
					e.printStackTrace();
					_resultErrorMsg = String.format(getString(R.string.lb_err_net), e.getMessage());
				}

			} else if (_command.equals(CMD_GETSHARELINK)) {

				// Each checked file is made readable by anyone, read back from Drive and turned
				// into a FileItem carrying its id and direct link; a file whose calls throw is
				// left out of the result with no message.
				mResultItems = new ArrayList<FileItem>();
				Enumeration<File> checkedObject = mObjsChecked.elements();
				while (checkedObject.hasMoreElements()) {
					File entry = checkedObject.nextElement();
					try {
						GoogleDriveTools.insertPermission(mService, entry.getId(), "anyone", "anyone", "reader");
						entry = mService.files().get(entry.getId()).execute();

						String shareLink = GoogleDriveTools.getDirectDownloadLink(entry);

						FileItem fitem = new FileItem(entry.getTitle(), entry.getFileSize(), 0);

						fitem.cType = FileItem.FICLOUDE_GOOGLDRIVE;
						fitem.downUrl = shareLink;
						fitem.fType = AndroidTools.getFileType(entry.getTitle());
						fitem.cFileKey = entry.getId();

						mResultItems.add(fitem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (_command.equals(CMD_DELETEFILE)) {

				// Works on a copy of the adapter's list so the background thread leaves the shown
				// list alone; each entry whose delete call returned is removed, and onPostExecute
				// swaps the copy in.
				ArrayList<File> listObjs = new ArrayList<File>(mAdapter.getListObjs());
				Enumeration<File> checkedObject = mObjsChecked.elements();
				while (checkedObject.hasMoreElements()) {
					File entry = checkedObject.nextElement();
					try {
						mService.files().delete(entry.getId()).execute();
						listObjs.remove(entry);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				_loadedObjs = listObjs;
			} else if (_command.equals(CMD_SAVEFILE)) {

				mAdapter.getListObjs();
				Enumeration<File> checkedObject = mObjsChecked.elements();
				// Files go to the directory named by the configuration; the loop stops before the
				// next file once the task is cancelled.
				String saveDir = NMConfiguration.getInstance(GoogleDriveSelector.this).getNearFileSFDirPath();

				while (checkedObject.hasMoreElements() && !isCancelled()) {
					File entry = checkedObject.nextElement();
					// A file with no size reported is treated as size 0.
					long filesize = entry.getFileSize() == null ? 0 : entry.getFileSize().longValue();

					publishProgress(new String[] { "progress", Long.toString(0L), entry.getTitle() });

					java.io.File saveFile = null;
					try {

						long ltotal = 0;
						// A title that resolves outside saveDir throws here and lands in the catch
						// below like any download error.
						saveFile = resolveSaveFile(saveDir, entry.getTitle());
						_inFileDown = mService.files().get(entry.getId()).executeMediaAsInputStream();

						OutputStream out = new FileOutputStream(saveFile);
						byte[] buf = new byte[3000];
						int nread;

						// Copies in 3000-byte chunks, flushing each and reporting percent of the
						// known size, e.g. 6000 of 12000 bytes gives 6000*100/12000 = 50.
						while (true) {
							nread = _inFileDown.read(buf);
							if (!(nread > 0)) break;

							out.write(buf, 0, nread);
							out.flush();

							ltotal += nread;

							publishProgress(new String[] { "progress", Long.toString((ltotal * 100) / filesize), entry.getTitle() });
						}
						out.close();
						_inFileDown.close();

					} catch (Exception e) {
						// On a failure the partial local file is deleted and the error recorded,
						// and the next checked file is still tried.
						e.printStackTrace();
						if (saveFile != null)
							saveFile.delete();
						_resultErrorMsg = String.format(getString(R.string.lb_err_net), e.getMessage());
					}

					// Sent after success or failure, so the bar reads 100 before the next file
					// starts again at 0.
					publishProgress(new String[] { "progress", Long.toString(100), entry.getTitle() });
				}

			} else if (_command.equals(CMD_COPYFILE)) {

				// Copy-direct mode gets the items to copy from the launching intent's _fileItems
				// extra.
				@SuppressWarnings("unchecked")
				ArrayList<FileItem> arrayFileItem = getIntent().getParcelableArrayListExtra("_fileItems");

				int i = 0;
				String errorMsg = null;
				List<ParentReference> parents = Arrays.asList(new ParentReference().setId(mCurrentFolderId));

				for (i = 0; i < arrayFileItem.size(); i++) {
					try {
						File file = new File();
						FileItem fitem = arrayFileItem.get(i);

						file.setParents(parents);
						file.setTitle(fitem.fileName);
						// convert hex string to byte[]

						String fileKey = new String(ByteUtils.toBytesFromHexString(fitem.cFileKey));
						mService.files().copy(fileKey, file).execute();
					} catch (Exception e) {
						e.printStackTrace();
						// The first failure stops the loop, so later items are not copied; a JSON
						// error's details go into the network-error text, any other exception
						// gives the unprepared message.
						if (e instanceof GoogleJsonResponseException) {
							errorMsg = ((GoogleJsonResponseException) e).getDetails().toString();
						}

						if (errorMsg != null) {
							errorMsg = getApplicationContext().getString(R.string.lb_err_net, errorMsg);
						} else {
							errorMsg = getApplicationContext().getString(R.string.msg_error_unprepared);
						}
						break;
					}
				} // for

				if (errorMsg != null) {
					_resultErrorMsg = errorMsg;
					// 99999 marks a failed copy, so onPostExecute shows the plain dialog instead
					// of the one given this activity as its listener.
					return 99999;
				}

				// A failed relist after a successful copy is only logged; the saved message is
				// still set.
				try {
					ArrayList<File> listObjs = new ArrayList<File>();

					Drive.Files.List list = mService.files().list();
					list.setQ("\"" + mCurrentFolderId + "\" in parents");

					List<File> result = list.execute().getItems();
					for (i = 0; i < result.size(); i++) {
						if (isFolder(result.get(i))) {
							listObjs.add(result.get(i));
						}
					}
					for (i = 0; i < result.size(); i++) {
						if (!isFolder(result.get(i))) {
							listObjs.add(result.get(i));
						}
					}
					_loadedObjs = listObjs;
				} catch (Exception e) {
					e.printStackTrace();
				}

				_resultErrorMsg = getApplicationContext().getString(R.string.msg_common_save);
			}

			try {
				// Quota is read after every command except a failed copy, for the title label; an
				// IOException just leaves _aboutDrive null.
				_aboutDrive = mService.about().get().execute();

			} catch (IOException e) {
				System.out.println("An error occurred: " + e);
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer val) {

			if (!isFinishing()) {
				try {
					if (_progressDlg != null && _progressDlg.isShowing()) {
						_progressDlg.dismiss();
					}
					_progressDlg = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (_resultErrorMsg != null) {
				// Only a successful copy shows the dialog wired to this activity, whose dialog
				// callbacks finish it in copy-direct mode.
				if (_command.equals(CMD_COPYFILE) && val.intValue() == 0) {
					AndroidTools.showCustomDialog(GoogleDriveSelector.this, 9001, val.intValue(), _resultErrorMsg, GoogleDriveSelector.this);
				} else {
					AndroidTools.showCustomDialog(GoogleDriveSelector.this, 9001, _resultErrorMsg);
				}
				_resultErrorMsg = null;
			}
			// Filled in place because the adapter keeps this list object; notifyDataSetChanged
			// below redraws it.
			if (_loadedObjs != null) {
				mAdapter.getListObjs().clear();
				mAdapter.getListObjs().addAll(_loadedObjs);
			}

			// Share links end the activity, handing the FileItem list back under _cloudFileItem
			// with RESULT_OK.
			if (_command.equals(CMD_GETSHARELINK)) {
				Intent data = new Intent();
				data.putExtra("_cloudFileItem", mResultItems);
				setResult(RESULT_OK, data);
				finish();
			} else if (_command.equals(CMD_DELETEFILE)) {
				mObjsChecked.clear();
				mAdapter.notifyDataSetChanged();
				checkMenuButton();
			} else if (_command.equals(CMD_MOVEFILE)) {
				// A finished move leaves move mode and drops the selection.
				bSetMove = false;
				mObjsChecked.clear();
				mAdapter.notifyDataSetChanged();
				checkMenuButton();
			} else if (_command.equals(CMD_SAVEFILE)) {
				mObjsChecked.clear();
				mAdapter.notifyDataSetChanged();
				checkMenuButton();
			} else if (_command.equals(CMD_COPYFILE)) {
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter.notifyDataSetChanged();
			}
			// Run after every command, because a load may have changed the folder depth and with
			// it whether the '..' row is needed.
			checkParentFolder();

			// The left title button then reads the Drive label followed by "(used/total)" in short
			// size units.
			if (_aboutDrive != null) {
				String sizeT = getString(R.string.lb_sm_cloud_gdrive) + " (" + AndroidTools.getFileSizeDisplayedShort(_aboutDrive.getQuotaBytesUsed()) + "/"
						+ AndroidTools.getFileSizeDisplayedShort(_aboutDrive.getQuotaBytesTotal()) + ")";
				Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
				btnLeft.setText(sizeT);
			}
		}

		/**
		 * A cancelled save skips onPostExecute, so list, selection and menu stay as they were;
		 * only the dialog is removed.
		 */
		protected void onCancelled() {
			if (_progressDlg != null && _progressDlg.isShowing()) {
				_progressDlg.dismiss();
			}
			_progressDlg = null;
			super.onCancelled();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Screen mode 1 locks portrait, 2 landscape, and any other value follows the sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		// Theme and custom title must be requested before super.onCreate and setContentView, since
		// a window feature has to be requested before content is set; the title layout is applied
		// right after.
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_cloud_activity);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		Intent _i = this.getIntent();
		// A missing extra falls back to basic mode.
		_execMode = _i.getIntExtra("_execMode", EXEC_GOOGLEDRIVE_SELECTOR_BASIC);

		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		// Closes the selector with RESULT_CANCELED; onPostExecute later puts the quota into this
		// same button's text.
		btnLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btnLeft.setText(R.string.lb_sm_cloud_gdrive);

		TextView tvInfo = (TextView) findViewById(R.id.ctbar_info);
		tvInfo.setVisibility(View.VISIBLE);
		tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gdrive, 0, 0, 0);

		Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
		// The right title button asks for share links of the checked files and is hidden in
		// copy-direct mode.
		if (_execMode == EXEC_GOOGLEDRIVE_SELECTOR_COPY_DIRECT) {
			btnRight.setVisibility(View.GONE);
		} else {
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setText(R.string.lb_common_shared);
			btnRight.setOnClickListener(this);
		}

		_appName = getString(R.string.app_name);

		// The workers all use this one service reference.
		mService = GoogleDriveTools.getInstance(this).getService();
		mPrevFolderIds = new Stack<String>();

		mPopupView = (LinearLayout) findViewById(R.id.menu_layout);
		Button btnF1 = (Button) mPopupView.findViewById(R.id.btnF1);
		btnF1.setOnClickListener(this);
		Button btnF2 = (Button) mPopupView.findViewById(R.id.btnF2);
		btnF2.setOnClickListener(this);
		Button btnF3 = (Button) mPopupView.findViewById(R.id.btnF3);
		btnF3.setOnClickListener(this);
		// Sets the menu labels and tags before the first load; onClick dispatches on these tags.
		checkMenuButton();

		mListView = (ListView) findViewById(R.id.mylist);
		mListView.setTextFilterEnabled(true);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The '..' row pops back to the parent and a folder row pushes the current id and
				// opens that folder; file rows do nothing here, as selection goes through their
				// checkboxes.
				if (_headerViewUpFolder != null && _headerViewUpFolder.equals(view)) {
					loadFolder(mPrevFolderIds.pop());
				} else {
					File item = (File) parent.getItemAtPosition(position);
					if (isFolder(item)) {
						mPrevFolderIds.push(mCurrentFolderId);
						loadFolder(item.getId());
					}
				}
			}
		});
		mAdapter = new GDriveListAdapter(this);
		mListView.setAdapter(mAdapter);

		// The first load starts at the root with an empty stack, so no '..' row is shown.
		loadFolder(GoogleDriveTools.getInstance(this).getRootFolderId());

		initBannerConf();

		// makeAdView returns two views by position, index 0 cast to AdView and index 1 to the
		// AdMob view; the lifecycle methods check each for null.
		Object[] objAd = AdViewManager.makeAdView(this);
		this.adView = (AdView) objAd[0];
		this.adMob = (com.google.android.gms.ads.AdView) objAd[1];
		requestAdView();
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
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}

		if (adMob != null) {
			adMob.pause();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Each ad view is taken out of the llBanner layout before it is destroyed and its field
		// cleared.
		if (adView != null) {
			LinearLayout relativeLayout = (LinearLayout) findViewById(R.id.llBanner);
			relativeLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}

		if (adMob != null) {
			LinearLayout relativeLayout = (LinearLayout) findViewById(R.id.llBanner);
			relativeLayout.removeView(adMob);
			adMob.destroy();
			adMob = null;
		}

		super.onDestroy();
	}

	/**
	 * Handle the back button, returning to the previous folder
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one folder while the stack holds one. At the root it goes to super.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!mPrevFolderIds.isEmpty()) {
				loadFolder(mPrevFolderIds.pop());
				handled = true;
			} else {
				handled = super.onKeyDown(keyCode, event);
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * True as soon as one checked entry is a folder, false for an empty selection; share and save
	 * refuse folders through it.
	 */
	private boolean isCheckedFolderExists() {
		boolean retVal = false;

		File item;
		Enumeration<File> valuesEnumeration = mObjsChecked.elements();
		while (valuesEnumeration.hasMoreElements()) {
			item = valuesEnumeration.nextElement();
			if (isFolder(item)) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Sets the labels and tags of the three menu buttons in this order of priority: copy-direct
	 * mode, then move mode, then a non-empty selection, then the default new-folder and upload
	 * pair. Call it after any change to bSetMove or mObjsChecked; the third button and its divider
	 * appear only with a selection.
	 */
	private void checkMenuButton() {
		Button buttonF1 = (Button) mPopupView.findViewById(R.id.btnF1);
		Button buttonF2 = (Button) mPopupView.findViewById(R.id.btnF2);
		Button buttonF3 = (Button) mPopupView.findViewById(R.id.btnF3);

		if (_execMode == EXEC_GOOGLEDRIVE_SELECTOR_COPY_DIRECT) {
			mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
			buttonF3.setVisibility(View.GONE);

			buttonF1.setText(R.string.lb_common_newfolder);
			buttonF1.setTag("_newfolder");

			buttonF2.setText(R.string.lb_common_copydone);
			buttonF2.setTag("_saveHear");

		} else if (bSetMove) {
			mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
			buttonF3.setVisibility(View.GONE);

			buttonF1.setText(R.string.lb_common_movedone);
			buttonF1.setTag("_movedone");

			buttonF2.setText(R.string.lb_cancel);
			buttonF2.setTag("_cancel");
		} else if (mObjsChecked.size() > 0) {
			mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.VISIBLE);
			buttonF3.setVisibility(View.VISIBLE);
			buttonF3.setTag("_save");

			buttonF1.setText(R.string.lb_common_delete);
			buttonF1.setTag("_delete");

			buttonF2.setText(R.string.lb_common_move);
			buttonF2.setTag("_move");

		} else {
			mPopupView.findViewById(R.id.tvDiv3).setVisibility(View.GONE);
			buttonF3.setVisibility(View.GONE);

			buttonF1.setText(R.string.lb_common_newfolder);
			buttonF1.setTag("_newfolder");

			buttonF2.setText(R.string.lb_common_upload);
			buttonF2.setTag("_upload");
		}
	}

	/**
	 * Adds or removes the '..' header to match the stack; the adapter is detached and set again
	 * around each change, since before Android 4.4 a ListView header could only be added while no
	 * adapter was set.
	 */
	private void checkParentFolder() {
		if (mPrevFolderIds.isEmpty()) {
			if (mListView.getHeaderViewsCount() > 0 && _headerViewUpFolder != null) {
				mListView.setAdapter(null);
				mListView.removeHeaderView(_headerViewUpFolder);
				mListView.setAdapter(mAdapter);
			}
		} else {
			if (_headerViewUpFolder == null) {
				// Built once and reused; its checkbox is invisible and its thumbnail not
				// selectable, so it can't be checked like a file.
				_headerViewUpFolder = LayoutInflater.from(this).inflate(R.layout.cloud_list_item, null);
				CheckImageView imgThumb = (CheckImageView) _headerViewUpFolder.findViewById(R.id.thumbnail);
				imgThumb.setSelectable(false);
				imgThumb.setImageResource(R.drawable.ftype_dir);

				TextView tvName = (TextView) _headerViewUpFolder.findViewById(R.id.mainText); // fileName
				tvName.setText("..");
				_headerViewUpFolder.findViewById(R.id.subText).setVisibility(View.GONE);

				_headerViewUpFolder.findViewById(R.id.CheckBox01).setVisibility(View.INVISIBLE);
			}

			if (mListView.getHeaderViewsCount() == 0) {
				mListView.setAdapter(null);
				mListView.addHeaderView(_headerViewUpFolder);
				mListView.setAdapter(mAdapter);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnF1 || v.getId() == R.id.btnF2 || v.getId() == R.id.btnF3) {
			// The tag set by checkMenuButton picks the action, so one button id can mean several
			// commands.
			String cmd = (String) v.getTag();

			if (cmd.equals("_newfolder")) {

				final View mDlgViewInput = getLayoutInflater().inflate(R.layout.titleinput_dlgview, null);

				CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				customBuilder.setTitle(R.string.lb_common_newfolder).setMessage(R.string.lb_input_foldername).setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EditText edName = (EditText) mDlgViewInput.findViewById(R.id.edtTitle);
						String name = edName.getText().toString();
						// An empty name keeps the dialog open with a toast; otherwise the field is
						// cleared and the folder is created in the current folder, which the
						// worker then lists again.
						if (name.length() == 0) {
							String message = getString(R.string.lb_input_name_req);
							Toast.makeText(GoogleDriveSelector.this, message, Toast.LENGTH_SHORT).show();
						} else {
							dialog.dismiss();
							edName.setText("");
							new GoogleDriveNetWorker(true).execute(GoogleDriveNetWorker.CMD_NEWFOLDER, name);
						}
					}
				}).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setContentView(mDlgViewInput);
				Dialog dialog = customBuilder.create();
				dialog.show();

			} else if (cmd.equals("_delete")) {
				if (mObjsChecked.size() > 0) {
					new GoogleDriveNetWorker(true).execute(GoogleDriveNetWorker.CMD_DELETEFILE);
				} else {
					AndroidTools.showCustomDialog(GoogleDriveSelector.this, 9001, getString(R.string.lb_cenb_flva_myfile_checked4delete_nosel_fail));
					checkMenuButton();
				}
			} else if (cmd.equals("_cancel")) {
				bSetMove = false;
				mObjsChecked.clear();
				mAdapter.notifyDataSetChanged();
				checkMenuButton();

			} else if (cmd.equals("_upload")) {
				// Both storage permissions are needed before the file browser opens; the missing
				// ones are requested instead.
				boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					Intent i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("_execMode", NearbigDef.EXEC_CLOUD_UPLOAD);
					i.putExtra("com.syravio.androidfilebrowser.selectType", 1);
					// onActivityResult treats request code 1 as the selected paths returned by the
					// browser.
					FileBrowserActivity.launchPopup(this, i, getString(R.string.lb_cloud_upload_add), -1, 1);
				} else {
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (!bREAD_EXTERNAL_STORAGE) {
						arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					}
					if (!bWRITE_EXTERNAL_STORAGE) {
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
					AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
				}

			} else if (cmd.equals("_move")) {
				if (mObjsChecked.size() > 0) {
					// Move mode records the starting folder; the user then browses, and the
					// selection survives because loadFolder skips clearing it while bSetMove is
					// set.
					bSetMove = true;
					fileSavedFolderId = mCurrentFolderId;
					mAdapter.notifyDataSetChanged();
					checkMenuButton();
				} else {
					AndroidTools.showCustomDialog(GoogleDriveSelector.this, 9001, getString(R.string.lb_cenb_flva_myfile_checked4move_nosel_fail));
					checkMenuButton();
				}
			} else if (cmd.equals("_movedone")) {
				// moving into the same folder just ends move mode
				if (!(fileSavedFolderId != null && !fileSavedFolderId.equals(mCurrentFolderId))) {
					bSetMove = false;
					mObjsChecked.clear();
					mAdapter.notifyDataSetChanged();
					checkMenuButton();
				} else {
					// Otherwise the checked entries are moved into the folder now shown.
					new GoogleDriveNetWorker(true).execute(GoogleDriveNetWorker.CMD_MOVEFILE);
				}
			} else if (cmd.equals("_save")) {
				if (mObjsChecked.size() > 0) {
					boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
					boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
						// Folders can't be downloaded here; a save uses the bar dialog with its
						// cancel button.
						if (isCheckedFolderExists()) {
							AndroidTools.showCustomDialog(GoogleDriveSelector.this, 9001, getString(R.string.msg_error_foldercannotshare));
						} else {
							new GoogleDriveNetWorker(false).execute(GoogleDriveNetWorker.CMD_SAVEFILE);
						}
					} else {
						ArrayList<String> arrReqPermission = new ArrayList<String>();
						if (!bREAD_EXTERNAL_STORAGE) {
							arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
						}
						if (!bWRITE_EXTERNAL_STORAGE) {
							arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
						AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
					}
				} else {
					AndroidTools.showCustomDialog(GoogleDriveSelector.this, 9001, getString(R.string.lb_cenb_flva_myfile_checked4save_nosel_fail));
					checkMenuButton();
				}
			} else if (cmd.equals("_saveHear")) {
				// Copy-done copies the intent's items into the folder now shown.
				new GoogleDriveNetWorker(true).execute(GoogleDriveNetWorker.CMD_COPYFILE);
			}
		} else if (v.getId() == R.id.ctbar_btnright) {
			if (mObjsChecked.size() > 0) {
				if (isCheckedFolderExists()) {
					AndroidTools.showCustomDialog(GoogleDriveSelector.this, 9001, getString(R.string.msg_error_foldercannotshare));
				} else {
					new GoogleDriveNetWorker(true).execute(GoogleDriveNetWorker.CMD_GETSHARELINK);
				}
			} else {
				AndroidTools.showCustomDialog(GoogleDriveSelector.this, 9001, getString(R.string.msg_select_shared_file));
			}
		} else if (v instanceof CheckBox) {
			// Row checkboxes carry their Drive File as the tag set in getView; the map follows the
			// checked state and the menu is redrawn.
			File item = (File) v.getTag();
			CheckBox cb = (CheckBox) v;
			if (cb.isChecked() && !mObjsChecked.containsKey(item.getId())) {
				mObjsChecked.put(item.getId(), item);
			} else if (!cb.isChecked() && mObjsChecked.containsKey(item.getId())) {
				mObjsChecked.remove(item.getId());
			}
			checkMenuButton();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result is handled; the returned paths are uploaded into the current
		// folder by GoogleDriveUploadTask, with this activity passed as both context and listener.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1: {

					ArrayList<String> filePaths = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");

					ArrayList<java.io.File> upFiles = new ArrayList<java.io.File>();
					for (String filePath : filePaths) {
						upFiles.add(new java.io.File(filePath));
					}

					new GoogleDriveUploadTask(this, this, GoogleDriveTools.getInstance(this).getService(), "", mCurrentFolderId, upFiles).execute();

					break;
				}
			}
		}
	}

	/**
	 * Sets the current folder and starts a relist; outside move mode it also drops the selection,
	 * since checked ids belong to the folder being left.
	 */
	private void loadFolder(String folderId) {
		assert folderId != null;
		mCurrentFolderId = folderId;
		if (!bSetMove) {// keep the selection while moving
			mObjsChecked.clear();
			checkMenuButton();
		}

		new GoogleDriveNetWorker(true).execute(GoogleDriveNetWorker.CMD_LOADFOLDER);
	}

	/**
	 * Shows mListObjs, one list object kept for the adapter's life and refilled by onPostExecute;
	 * row state comes from the activity's mObjsChecked, bSetMove and _execMode, so
	 * notifyDataSetChanged is needed after changing any of them.
	 */
	private class GDriveListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<File> mListObjs;
		private View mView;

		public GDriveListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mListObjs = new ArrayList<File>();
		}

		public ArrayList<File> getListObjs() {
			return mListObjs;
		}

		@Override
		public int getCount() {
			return mListObjs.size();
		}

		@Override
		public File getItem(int position) {
			// Positions past the end give null.
			return position < mListObjs.size() ? mListObjs.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			File item = getItem(position);

			if (item == null) return null;

			mView = convertView == null ? null : convertView;
			if (mView == null) {
				mView = mInflater.inflate(R.layout.cloud_list_item, parent, false);
			}

			CheckImageView imgThumb = (CheckImageView) mView.findViewById(R.id.thumbnail);
			imgThumb.setSelectable(false);

			TextView tvName = (TextView) mView.findViewById(R.id.mainText); // fileName
			TextView tvSize = (TextView) mView.findViewById(R.id.subText); // fileSize

			CheckBox cb = (CheckBox) mView.findViewById(R.id.CheckBox01);

			tvName.setText(item.getTitle());

			if (isFolder(item)) {
				imgThumb.setImageResource(R.drawable.ftype_dir);
				tvSize.setVisibility(View.GONE);
			} else {
				int fileIcon = AndroidTools.getFileExtentionIcon(item.getTitle(), 0);
				imgThumb.setImageResource(fileIcon);
				// A Drive thumbnail is loaded by Glide over the type icon, except for text files
				// or when the file has no thumbnail link.
				if (fileIcon != R.drawable.ftype_txt && (item.getThumbnailLink() != null && !item.getThumbnailLink().isEmpty())) {
					Glide.with(GoogleDriveSelector.this).load(item.getThumbnailLink()).centerCrop().placeholder(fileIcon).animate(R.anim.fade_in).into(imgThumb);
				}

				tvSize.setVisibility(View.VISIBLE);

				Long lFileSize = item.getFileSize();
				if (lFileSize != null) {
					tvSize.setText(AndroidTools.getFileSizeDisplayed(lFileSize.longValue()));
				} else {
					tvSize.setText("");
				}
			}

			cb.setVisibility(View.VISIBLE);

			// Check state is set from mObjsChecked on every bind, so a recycled row doesn't keep
			// an old tick.
			if (mObjsChecked.containsKey(item.getId())) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}

			cb.setTag(item);
			cb.setOnClickListener(GoogleDriveSelector.this);

			// In move mode rows are drawn disabled, so the selection can't change while browsing
			// to the target.
			if (bSetMove) {
				tvName.setEnabled(false);
				imgThumb.setEnabled(false);
				cb.setEnabled(false);
			} else {
				tvName.setEnabled(true);
				imgThumb.setEnabled(true);
				cb.setEnabled(true);
			}

			//// save from gdrive
			if (_execMode == EXEC_GOOGLEDRIVE_SELECTOR_COPY_DIRECT) {
				cb.setVisibility(View.INVISIBLE);
			}

			return mView;
		}

	}

	/**
	 * Folders are told apart only by Drive's folder MIME type.
	 */
	public boolean isFolder(File f) {
		return f.getMimeType().equals("application/vnd.google-apps.folder");
	}

	/**
	 * Rejects a title whose canonical path leaves saveDir, e.g. "../x". The base path gets a
	 * trailing separator so a sibling such as /dir2/a doesn't pass a startsWith check against
	 * /dir.
	 */
	private java.io.File resolveSaveFile(String saveDir, String title) throws IOException {
		java.io.File target = new java.io.File(saveDir, title);
		String basePath = new java.io.File(saveDir, ".").getCanonicalPath();
		if (!basePath.endsWith(java.io.File.separator)) {
			basePath += java.io.File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + title);
		}
		return target;
	}

	/**
	 * Both no-op callbacks are part of the listener the upload task reports to; its results take
	 * effect through updateUI.
	 */
	@Override
	public void preExecute(int cmdType, Intent data) {
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {

		return false;
	}

	/**
	 * A CMDTYPE_SFILE result lists the current folder again so uploaded files appear; the menu is
	 * refreshed for every type.
	 */
	@Override
	public boolean updateUI(int cmdType, Intent data) {
		switch (cmdType) {
			case CMDTYPE_SFILE: {
				loadFolder(mCurrentFolderId);
				break;
			}
		}

		checkMenuButton();

		return true;
	}

	/////////////// AdView
	public void requestAdView() {
		// Loads an AdMob ad only while the view isn't shown; bannerNotifyRun calls this for each
		// notice too.
		if (adMob != null && !adMob.isShown()) {
			adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
		}
	}
	/////////////// AdView

	// / BANNER UPDATE
	private int _BNnotiType;
	private long _BNnotiOwner;
	private String _BNnotiInfo;
	private int _BNnotiFileTransRate;

	/**
	 * Registers this activity for banner notices, hides the close button and shows today's banner
	 * in the variant for the current orientation; with no banner the image keeps its tag null.
	 */
	private void initBannerConf() {
		BannerManager.getInstance(this).setBannerListener(this);
		Button btnBClose = (Button) findViewById(R.id.btnBClose);
		btnBClose.setOnClickListener(_bannerClick);
		btnBClose.setVisibility(View.GONE);

		ImageView ivBanner = (ImageView) findViewById(R.id.ivBanner);
		ivBanner.setOnClickListener(_bannerClick);

		BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
		if (bi != null) {
			ivBanner.setTag(bi);

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int heightPixels = displaymetrics.heightPixels;
			int widthPixels = displaymetrics.widthPixels;

			Configuration mConfig = getResources().getConfiguration();
			if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
			} else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
			}
		}
	}

	/**
	 * Created with the thread that builds the activity, so posted banner work runs there and can
	 * touch views.
	 */
	Handler handlerBanner = new Handler();
	private Runnable bannerNotifyRun = new Runnable() {
		public void run() {
			ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
			if (bnVG != null) {

				bnVG.setVisibility(View.VISIBLE);
				requestAdView();

				ImageView vCH1 = null;
				ImageView vCH2 = null;

				ViewGroup vgFCH1 = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
				ViewGroup vgFCH2 = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);

				// Bit 1 of the type drives channel 1 and bit 2 channel 2; type 3 updates both rows
				// with the same text and rate.
				if ((_BNnotiType & 1) > 0) {
					vCH1 = (ImageView) findViewById(R.id.status_icon_ch1);
					vCH1.setVisibility(View.GONE);
					TextView tvInfo = (TextView) bnVG.findViewById(R.id.status_text_ch1);
					tvInfo.setText(_BNnotiInfo);

					ProgressBar pbar = (ProgressBar) bnVG.findViewById(R.id.status_progress_ch1);
					// The bar's max is set to 100 only when a notice with rate 0 arrives.
					if (_BNnotiFileTransRate == 0) {
						pbar.setMax(100);
					}
					pbar.setProgress(_BNnotiFileTransRate);

					vgFCH1.setVisibility(View.VISIBLE);
				}

				if ((_BNnotiType & 2) > 0) {
					vCH2 = (ImageView) findViewById(R.id.status_icon_ch2);
					vCH2.setVisibility(View.GONE);
					TextView tvInfo = (TextView) bnVG.findViewById(R.id.status_text_ch2);
					tvInfo.setText(_BNnotiInfo);

					ProgressBar pbar = (ProgressBar) bnVG.findViewById(R.id.status_progress_ch2);
					if (_BNnotiFileTransRate == 0) {
						pbar.setMax(100);
					}
					pbar.setProgress(_BNnotiFileTransRate);

					vgFCH2.setVisibility(View.VISIBLE);
				}

				findViewById(R.id.layout_banner).setVisibility(View.VISIBLE);
			}
		}
	};

	// /////// BannerMangerNotifyListner
	@Override
	public void notify(final int notiType, final long owner, final String notiInfo, final int notiFileTransRate) {
		// Posts the values with the view update, so each notice is stored and drawn on the
		// handler's thread.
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
		// Hides the channel rows whose bits are set, posted like notify so it runs on the same
		// thread.
		handlerBanner.post(new Runnable() {
			public void run() {
				if ((notiType & 1) > 0) {
					ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
					bnVG.setVisibility(View.GONE);
					findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
				if ((notiType & 2) > 0) {
					ViewGroup bnVG = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);
					bnVG.setVisibility(View.GONE);
					findViewById(R.id.btnBClose).setVisibility(View.GONE);
				}
			}
		});
	}

	// /////// EVENT
	View.OnClickListener _bannerClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The close button hides the whole banner area; tapping the image opens the banner's
			// link with ACTION_VIEW.
			if (v instanceof Button) {
				findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
			} else if (v.getTag() != null && v.getTag() instanceof BannerItem) {
				BannerItem bi = (BannerItem) v.getTag();
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(bi.getLink());
				i.setData(u);
				startActivity(i);
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
		// Only a visible banner area gets its image swapped for the new orientation, falling back
		// to the built-in banner drawables when no banner item was tagged.
		if (bnVG != null && bnVG.getVisibility() == View.VISIBLE) {
			ImageView ivBanner = (ImageView) findViewById(R.id.ivBanner);
			BannerItem bi = null;

			if (ivBanner.getTag() != null) {
				bi = (BannerItem) ivBanner.getTag();
			}

			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
				} else {
					ivBanner.setImageResource(R.drawable.banner_h);
				}
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
				} else {
					ivBanner.setImageResource(R.drawable.banner_w);
				}
			}
		}
	}

	@Override
	public void onDialogButtonClick(int id, int btnType) {
		// In copy-direct mode the first button of a dialog with id 0 ends the activity with
		// RESULT_OK; other ids and buttons do nothing.
		if (btnType == 0) {
			if (id == 0) {
				if (_execMode == EXEC_GOOGLEDRIVE_SELECTOR_COPY_DIRECT) {
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	@Override
	public void onDialogCancel() {
		// Dismissing a dialog in copy-direct mode also ends the activity with RESULT_OK.
		if (_execMode == EXEC_GOOGLEDRIVE_SELECTOR_COPY_DIRECT) {
			setResult(RESULT_OK);
			finish();
		}
	}

}

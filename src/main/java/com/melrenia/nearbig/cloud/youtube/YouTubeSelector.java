/*
 * Lists the signed-in user's uploaded YouTube videos in a checkable list with thumbnails. From
 * that list the user can play, delete or upload videos, or return the checked ones to the caller
 * as share items. Network calls run in YouTubeNetWorker, an AsyncTask chosen by a command string.
 * Its background step fills its own fields, and onPostExecute copies them into the adapter's list
 * on the UI thread. The checked set mObjsChecked is shared by three parts: the adapter reads it to
 * restore checkboxes, onClick edits it, and the worker reads it for share and delete. Uploads run
 * in YouTubeUploadTask, which reports back through updateUI. A banner area shows ad views and
 * file-transfer progress posted through a Handler.
 */
package com.melrenia.nearbig.cloud.youtube;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.nearbig.PopupWebViewDialog;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import net.daum.adam.publisher.AdView;

public class YouTubeSelector extends Activity implements View.OnClickListener, BannerManager.BannerNotifyListener, AsyncTaskerUIListenerExt, CustmDialogListener {
	public static final String EXTRA_PATH = "path";
	private ListView mListView;
	private YouTubeListAdapter mAdapter;

	/**
	 * Checked videos keyed by videoId. The values are the same VideoEntry objects held in the
	 * adapter list, so the delete path can remove them from a copy of that list by identity.
	 * Cleared on every load and after a delete.
	 */
	private Hashtable<String, VideoEntry> mObjsChecked = new Hashtable<String, VideoEntry>();

	private YouTube mService;
	private String mCurrentFolderId;
	/**
	 * Back key pops the top id here and reloads it; when the stack is empty, back falls through to
	 * the default behaviour.
	 */
	private Stack<String> mPrevFolderIds;

	private LinearLayout mPopupView;

	/**
	 * Passed as the folder id to loadVideos. The load step does not read that id and always
	 * fetches the uploads playlist.
	 */
	private final static String MYUPLOADS = "_myUpload";
	private final static String MYFAVORITE = "_myFavorite";
	protected String _appName = "NearBig";

	/** 광고 */
	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;

	/**
	 * The close Button hides the whole banner. Any other view opens its BannerItem link with
	 * ACTION_VIEW, and a view without a BannerItem tag does nothing.
	 */
	View.OnClickListener _bannerClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v instanceof Button) {
				findViewById(R.id.layout_fbanner).setVisibility(View.INVISIBLE);
			} else {
				if (v.getTag() != null && v.getTag() instanceof BannerItem) {
					BannerItem bi = (BannerItem) v.getTag();
					Intent i = new Intent(Intent.ACTION_VIEW);
					Uri u = Uri.parse(bi.getLink());
					i.setData(u);
					startActivity(i);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		setTheme(R.style.custom_titlebar); // for Custom TitleBar
		// Window features must be requested before setContentView or Android throws, so the theme
		// and the custom title come before super.onCreate and the layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_cloud_activity);

		/** Custom TitleBar */
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Leaving through the title bar returns RESULT_CANCELED, so the caller receives no
				// items.
				YouTubeSelector.this.setResult(RESULT_CANCELED);
				finish();
			}
		});
		btnLeft.setText(R.string.lb_sm_cloud_youtube);
		TextView tvInfo = (TextView) findViewById(R.id.ctbar_info);
		tvInfo.setVisibility(View.VISIBLE);
		tvInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.youtube, 0, 0, 0);
		Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText(R.string.lb_common_shared);
		// The right title button is the share action, handled in onClick under ctbar_btnright.
		btnRight.setOnClickListener(this);

		_appName = getString(R.string.app_name);
		mService = YouTubeTools.getInstance(this).getService();
		mPrevFolderIds = new Stack<String>();

		mPopupView = (LinearLayout) findViewById(R.id.menu_layout);
		Button btnF1 = (Button) mPopupView.findViewById(R.id.btnF1);
		btnF1.setOnClickListener(this);
		Button btnF2 = (Button) mPopupView.findViewById(R.id.btnF2);
		btnF2.setText(R.string.lb_common_upload);
		btnF2.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.mylist);
		mListView.setTextFilterEnabled(true);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VideoEntry item = (VideoEntry) parent.getItemAtPosition(position);
				Intent intent = new Intent(YouTubeSelector.this, YouTubePlayerActivity.class);
				intent.putExtra(YouTubePlayerActivity.VIDEO_ID, item.videoId);
				// Request code 9 is not handled in onActivityResult, so returning from the player
				// changes nothing here.
				startActivityForResult(intent, 9);
			}
		});
		mAdapter = new YouTubeListAdapter(this);
		mListView.setAdapter(mAdapter);

		// Starts the first load at once; the adapter must already be attached because
		// onPostExecute fills its list.
		loadVideos(MYUPLOADS);		
		initBannerConf();

		// request) admob
		Object[] objAd = AdViewManager.makeAdView(this);
		// Index 0 and index 1 of the returned array hold the two ad views; every lifecycle method
		// checks each one for null before using it.
		adView = (net.daum.adam.publisher.AdView) objAd[0];
		adMob = (com.google.android.gms.ads.AdView) objAd[1];
		requestAdView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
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
		if (adView != null) {
			// Each ad view is detached from llBanner before it is destroyed, and the field is
			// nulled so later calls skip it.
			LinearLayout llBanner = (LinearLayout) findViewById(R.id.llBanner);
			llBanner.removeView(adView);
			adView.destroy();
			adView = null;
		}
		if (adMob != null) {
			LinearLayout llBanner = (LinearLayout) findViewById(R.id.llBanner);
			llBanner.removeView(adMob);
			adMob.destroy();
			adMob = null;
		}
		// Releases every thumbnail loader that finished initializing, then empties the map.
		for (YouTubeThumbnailLoader loader : mAdapter.thumbnailViewToLoaderMap.values()) {
			loader.release();
		}
		mAdapter.thumbnailViewToLoaderMap.clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back with no previous id lets the activity close normally.
			if (mPrevFolderIds.isEmpty()) {
				handled = super.onKeyDown(keyCode, event);
			} else {
				loadVideos(mPrevFolderIds.pop());
				handled = true;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCancel) {
			// Clears the selection and redraws, so every visible checkbox unchecks through
			// getView.
			mObjsChecked.clear();
			mAdapter.notifyDataSetChanged();
		} else if (v.getId() == R.id.btnF1) {
			// Deleting needs at least one checked video; with none, dialog 9001 asks the user to
			// select one.
			if (mObjsChecked.size() > 0) {
				new YouTubeNetWorker().execute(YouTubeNetWorker.CMD_DELETEFILE);
			} else {
				// 삭제할 파일을 하나 이상 선택해 주세요.
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.lb_cenb_flva_myfile_checked4delete_nosel_fail));
			}
		} else if (v.getId() == R.id.btnF2) {// upload
			boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// Opens the file browser only when both storage permissions are held; otherwise it
			// requests just the missing ones, and the user has to tap upload again.
			if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
				Intent i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("com.syravio.androidfilebrowser.selectType", 1);
				i.putExtra("shareCloud", 0);
				FileBrowserActivity.launchPopup(this, i, getString(R.string.lb_cloud_upload_add), 2, 1);
			} else {
				ArrayList<String> arrReqPermission = new ArrayList<String>();

				if (bREAD_EXTERNAL_STORAGE == false)
					arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);

				if (bWRITE_EXTERNAL_STORAGE == false)
					arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				AppPermissionUtil.requestPermission(YouTubeSelector.this, null, arrReqPermission.toArray(new String[0]), 0);
			}
		} else if (v.getId() == R.id.ctbar_btnright) {
			if (mObjsChecked.size() > 0) {
				new YouTubeNetWorker().execute(YouTubeNetWorker.CMD_GETSHARELINK);
			} else {
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_select_shared_file));
			}
		} else if (v instanceof CheckBox) {
			VideoEntry item = (VideoEntry) v.getTag();
			CheckBox cb = (CheckBox) v;
			// The containsKey guards make repeated check or uncheck events no-ops.
			if (cb.isChecked() && !mObjsChecked.containsKey(item.videoId)) {
				mObjsChecked.put(item.videoId, item);
			} else if (!cb.isChecked() && mObjsChecked.containsKey(item.videoId)) {
				mObjsChecked.remove(item.videoId);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK uploads. Each returned path becomes a File, and the
		// whole list goes to one YouTubeUploadTask whose result arrives in updateUI with this
		// activity as listener.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			ArrayList<String> filePaths = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");

			// 파일 목록 가지 고 오기
			ArrayList<File> upFiles = new ArrayList<File>();
			for (String filePath : filePaths) {
				upFiles.add(new File(filePath));
			}
			new YouTubeUploadTask(this, this, YouTubeTools.getInstance(this).getService(), _appName, upFiles).execute();

		}

	}

	private void loadVideos(String folderId) {
		assert folderId != null;
		mCurrentFolderId = folderId;
		// The selection is cleared because checked entries belong to the list being replaced.
		mObjsChecked.clear();

		// "_1" is YouTubeNetWorker.CMD_LOADFOLDER; the folder id is passed as the second
		// parameter.
		new YouTubeNetWorker().execute("_1", mCurrentFolderId);
	}

	@SuppressWarnings("unused")
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public boolean isFolder(com.google.api.services.drive.model.File file) {
		return file.getMimeType().equals("application/vnd.google-apps.folder");
	}

	private class YouTubeListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private View mView;
		/**
		 * A view gets an entry only after its initialization succeeds. getView uses this to tell
		 * an initialized recycled view from one still initializing.
		 */
		private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailViewToLoaderMap;
		private final ThumbnailListener thumbnailListener;

		private ArrayList<VideoEntry> mListObjs;

		public YouTubeListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mListObjs = new ArrayList<VideoEntry>();

			thumbnailViewToLoaderMap = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
			thumbnailListener = new ThumbnailListener();

		}

		public ArrayList<VideoEntry> getListObjs() {
			return this.mListObjs;
		}

		public int getCount() {
			return mListObjs.size();
		}

		public VideoEntry getItem(int i) {
			// An out-of-range index yields null, and getView then returns null for that row.
			return i < mListObjs.size() ? mListObjs.get(i) : null;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View rtnVal = null;
			final VideoEntry item = getItem(position);
			if (item != null) {
				mView = convertView == null ? null : convertView;
				if (mView == null) {
					mView = mInflater.inflate(R.layout.youtube_list_item, parent, false);
					YouTubeThumbnailView thumbnail = (YouTubeThumbnailView) mView.findViewById(R.id.thumbnail);
					// Thumbnail initialization is asynchronous; the videoId stored in the tag is
					// what onInitializationSuccess loads.
					thumbnail.setTag(item.videoId);
					thumbnail.initialize(YouTubeSelector.this.getString(R.string.youtube_key), thumbnailListener);
				} else {
					YouTubeThumbnailView thumbnail = ((YouTubeThumbnailView) mView.findViewById(R.id.thumbnail));
					YouTubeThumbnailLoader loader = thumbnailViewToLoaderMap.get(thumbnail);
					if (loader == null) {
						// the tag must be the new video for the thumbnail whose
						// loader is not initialized.
						// So the videoId will be set for initializing the
						// thumbnail.
						thumbnail.setTag(item.videoId);

					} else {
						// The recycled view already has a loader, so it shows the placeholder and
						// loads the new video through that loader.
						thumbnail.setImageResource(R.drawable.loading_thumbnail);
						loader.setVideo(item.videoId);
					}
				}
				TextView textTitle = (TextView) mView.findViewById(R.id.text);
				CheckBox cb = (CheckBox) mView.findViewById(R.id.CheckBox01);
				textTitle.setText(item.text);

				// Recycled rows keep the previous row's check state, so it is always reset from
				// mObjsChecked.
				if (mObjsChecked.containsKey(item.videoId)) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}

				cb.setTag(item);
				// Clicks go to the activity's onClick, which finds the VideoEntry through this
				// tag.
				cb.setOnClickListener(YouTubeSelector.this);
				rtnVal = mView;
			}
			return rtnVal;
		}

		private final class ThumbnailListener implements YouTubeThumbnailView.OnInitializedListener, YouTubeThumbnailLoader.OnThumbnailLoadedListener {

			@Override
			public void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
				loader.setOnThumbnailLoadedListener(this);
				// After registering the view, it loads whatever id the tag holds at this moment,
				// which is the newest one if getView recycled the view meanwhile.
				thumbnailViewToLoaderMap.put(view, loader);
				view.setImageResource(R.drawable.loading_thumbnail);
				String videoId = (String) view.getTag();
				loader.setVideo(videoId);
			}

			@Override
			public void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason) {
				view.setImageResource(R.drawable.no_thumbnail);
			}

			@Override
			public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
			}

			@Override
			public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
				view.setImageResource(R.drawable.no_thumbnail);
			}
		}
	}

	/**
	 * params[0] picks the command: "_1" loads the uploads, "_2" builds share items, "_5" deletes
	 * the checked videos. Each instance runs once, as AsyncTask requires.
	 */
	class YouTubeNetWorker extends AsyncTask<String, Void, Integer> {
		public static final String CMD_LOADFOLDER = "_1";
		public static final String CMD_DELETEFILE = "_5";
		public static final String CMD_GETSHARELINK = "_2";

		private String _command;
		private ProgressDialog _progressDlg;

		private ArrayList<FileItem> mResultItems = null;
		private ArrayList<VideoEntry> mLoadedItems = null;
		private String mLoadError = null;
		/**
		 * Set when the account has no channel; onPostExecute then shows the sign-up dialog instead
		 * of the list error.
		 */
		private boolean mNoChannel = false;

		public YouTubeNetWorker() {
		}

		@Override
		protected void onPreExecute() {
			_progressDlg = new ProgressDialog(YouTubeSelector.this );
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(YouTubeSelector.this.getString(R.string.msg_common_server_checking));
			_progressDlg.setIndeterminate(false);
			// The dialog can't be cancelled, so the user can't start another command while this
			// one runs.
			_progressDlg.setCancelable(false);
			_progressDlg.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			_command = params[0];
			if (_command.equals(CMD_LOADFOLDER)) {
				YouTube youtube = mService;
				try {
					// We need to make two calls to the API, one to fetch the
					// ID of the channel's playlist that their videos have been
					// uploaded to, and another to fetch the actual playlist
					// items stored in that playlist.
					ArrayList<VideoEntry> listObjs = new ArrayList<VideoEntry>();
					// Assigned before any request, so after a failure onPostExecute still replaces
					// the list with whatever was gathered so far, for example an empty list if the
					// channel request failed.
					mLoadedItems = listObjs;

					YouTube.Channels.List channelRequest = youtube.channels().list("contentDetails");
					channelRequest.setMine(true);
					channelRequest.setFields("items/contentDetails,nextPageToken,pageInfo");
					ChannelListResponse channelResult = channelRequest.execute();

					List<Channel> channelsList = channelResult.getItems();

					if (channelsList == null || channelsList.isEmpty()) {
						mNoChannel = true;
					} else {
						// Only the first channel's uploads playlist is read.
						String uploadPlaylistId = channelsList.get(0).getContentDetails().getRelatedPlaylists().getUploads();

						// Now query this playlist for all of the videos that
						// have been uploaded
						YouTube.PlaylistItems.List playlistItemRequest = youtube.playlistItems().list("id,contentDetails,snippet");
						playlistItemRequest.setPlaylistId(uploadPlaylistId);
						playlistItemRequest.setFields("items(contentDetails/videoId,snippet/title,snippet/publishedAt),nextPageToken,pageInfo");

						// Paging starts with an empty token and continues with each response's
						// nextPageToken until it is null. For example, three pages use tokens "",
						// A and B, then stop.
						String nextToken = "";

						do {
							playlistItemRequest.setPageToken(nextToken);
							PlaylistItemListResponse playlistItemResult = playlistItemRequest.execute();

							List<PlaylistItem> items = playlistItemResult.getItems();

							for (int i = 0; i < items.size(); i++) {
								PlaylistItem item = items.get(i);
								// One extra videos request per playlist item reads its upload
								// status. Only "processed" and "uploaded" videos are listed;
								// others are left out.
								YouTube.Videos.List request = youtube.videos().list("status");
								request.setId(item.getContentDetails().getVideoId());
								VideoListResponse result = request.execute();
								Video video = result.getItems().get(0);

								String upStatus = video.getStatus().getUploadStatus();
								if (upStatus.equals("processed") || upStatus.equals("uploaded")) {

									// File size is stored as 0 because no size is requested from
									// the API.
									listObjs.add(new VideoEntry(item.getSnippet().getTitle(), item.getContentDetails().getVideoId(), 0, item.getSnippet().getPublishedAt()));
								}
							}

							nextToken = playlistItemResult.getNextPageToken();
						} while (nextToken != null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception ends the whole load, and its text becomes the error dialog
					// message.
					mLoadError = e.toString();
				}
			} else if (_command.equals(CMD_GETSHARELINK)) { // 2.다운로드링크얻기
				mResultItems = new ArrayList<FileItem>();

				Enumeration<VideoEntry> checkedObject = mObjsChecked.elements();
				while (checkedObject.hasMoreElements()) {
					VideoEntry entry = checkedObject.nextElement();
					// Each checked entry becomes a FileItem. Its video id serves as both download
					// URL and cloud key, and its type comes from the title.
					FileItem fitem = new FileItem(entry.text, entry.fileSize, 0);
					fitem.cType = FileItem.FICLOUDE_YOUTUBE;
					fitem.downUrl = entry.videoId;
					fitem.fType = AndroidTools.getFileType(fitem.fileName);
					fitem.cFileKey = entry.videoId;

					mResultItems.add(fitem);
				}
			} else if (_command.equals(CMD_DELETEFILE)) {// 5.파일삭제
				// Edits a copy so the adapter's list is not changed off the UI thread;
				// onPostExecute swaps the copy in.
				ArrayList<VideoEntry> listObjs = new ArrayList<VideoEntry>(mAdapter.getListObjs());
				mLoadedItems = listObjs;
				Enumeration<VideoEntry> checkedObject = mObjsChecked.elements();
				while (checkedObject.hasMoreElements()) {
					VideoEntry entry = checkedObject.nextElement();
					try {
						mService.videos().delete(entry.videoId).execute();
						// Removal is by identity. A video whose delete throws stays in the list,
						// and the error is only printed.
						listObjs.remove(entry);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The result is always 0; the outcome travels in the task's fields.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (_progressDlg != null && _progressDlg.isShowing()) {
					_progressDlg.dismiss();
				}

				_progressDlg = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Sharing ends the activity with RESULT_OK and the items under "_cloudFileItem".
			if (_command.equals(CMD_GETSHARELINK)) {
				Intent data = new Intent();
				data.putExtra("_cloudFileItem", mResultItems);
				YouTubeSelector.this.setResult(Activity.RESULT_OK, data);
				YouTubeSelector.this.finish();

			} else if (_command.equals(CMD_DELETEFILE)) {
				ArrayList<VideoEntry> listObjs = mAdapter.getListObjs();
				listObjs.clear();
				listObjs.addAll(mLoadedItems);
				mObjsChecked.clear();
				mAdapter.notifyDataSetChanged();
			} else {
				// Load path: the list is replaced only when items were set. No dialog is shown if
				// the activity is already finishing.
				if (mLoadedItems != null) {
					ArrayList<VideoEntry> listObjs = mAdapter.getListObjs();
					listObjs.clear();
					listObjs.addAll(mLoadedItems);
				}
				mAdapter.notifyDataSetChanged();
				if (!YouTubeSelector.this.isFinishing()) {
					if (mNoChannel) {
						// The sign-up dialog's button leads to onDialogButtonClick, which opens
						// channel creation.
						AndroidTools.showCustomDialog(YouTubeSelector.this, 9002, 401, getResources().getString(R.string.msg_error_youtube_signup_required), YouTubeSelector.this);
					} else if (mLoadError != null) {
						AndroidTools.showCustomDialog(YouTubeSelector.this, 9001, mLoadError);
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			if (_progressDlg != null && _progressDlg.isShowing()) {
				_progressDlg.dismiss();
			}
			_progressDlg = null;

			super.onCancelled();
		}
	}

	/**
	 * Has no equals override, so list removal and comparison use object identity.
	 */
	class VideoEntry {
		private final String text;
		private final String videoId;
		private final long fileSize;
		@SuppressWarnings("unused")
		private final DateTime publishAt;

		public VideoEntry(String text, String videoId, long fileSize, DateTime at) {
			this.text = text;
			this.videoId = videoId;
			this.fileSize = fileSize;
			this.publishAt = at;
		}
	}

	@Override
	public void preExecute(int cmdType, Intent data) {
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		// Always returns false.
		return false;

	}

	@Override
	public boolean updateUI(int cmdType, Intent data) {
		// Only cmdType 20 from the upload task is handled. errType 0 reloads the uploads, and 401
		// shows a dialog whose button opens channel creation. Any other error shows its message
		// only when one is present. A cancelled upload hands no data and changes nothing.
		if (cmdType == CMDTYPE_SFILE && data != null) {
			int errType = data.getIntExtra(YouTubeUploadTask.YOUTUBE_ERROR_TYPE, 0);
			String errMsg = data.getStringExtra(YouTubeUploadTask.YOUTUBE_ERROR_MSG);
			if (errType == 0) {
				loadVideos(YouTubeSelector.MYUPLOADS);
			} else if (errType == 401) {
				AndroidTools.showCustomDialog(this, 9002, errType, getResources().getString(R.string.msg_error_youtube_signup_required), this);
			} else {
				if (errMsg != null) {
					AndroidTools.showCustomDialog(this, 9001, errMsg);
				}
			}
		}
		// Returns true for every call, handled or not.
		return true;
	}

	public void requestAdView() {
		if (adMob != null) {
			// Requests a new ad only while the AdMob view is not on screen.
			if (!adMob.isShown()) {
				adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
			}
		}
	}

	// Banner-------------------------------------------
	private void initBannerConf() {
		BannerManager.getInstance(this).setBannerListener(this);

		Button btnBClose = (Button) findViewById(R.id.btnBClose);
		btnBClose.setOnClickListener(_bannerClick);
		btnBClose.setVisibility(View.GONE);
		ImageView ivBanner = (ImageView) findViewById(R.id.ivBanner);
		ivBanner.setOnClickListener(_bannerClick);

		BannerItem bi = BannerManager.getInstance(this).getTodayBanner();
		if (bi != null) {
			// The tag lets clicks and orientation changes reach the banner. Portrait uses the _h
			// bitmap and landscape the _w bitmap; any other orientation leaves the image unset.
			ivBanner.setTag(bi);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int heightPixels = displaymetrics.heightPixels;
			int widthPixels = displaymetrics.widthPixels;
			Configuration mConfig = this.getResources().getConfiguration();
			if (mConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
			} else if (mConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
			}
		}
	}

	/**
	 * Written only by the Runnable that notify posts, and read right after by bannerNotifyRun on
	 * the same thread.
	 */
	private int _BNnotiType;
	private long _BNnotiOwner;
	private String _BNnotiInfo;
	private int _BNnotiFileTransRate;

	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * touch views on that thread.
	 */
	Handler handlerBanner = new Handler();

	/**
	 * Reads the fields that each notify's own post sets just before it runs.
	 */
	private Runnable bannerNotifyRun = new Runnable() {
		public void run() {
			ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
			if (bnVG != null) {
				bnVG.setVisibility(View.VISIBLE);
				requestAdView();

				ViewGroup vgFCH1 = (ViewGroup) findViewById(R.id.ll_filetrans_ch1);
				ViewGroup vgFCH2 = (ViewGroup) findViewById(R.id.ll_filetrans_ch2);

				// bit 1: file transfer channel 1
				if ((_BNnotiType & 1) > 0) {
					ImageView ivIcon = (ImageView) findViewById(R.id.status_icon_ch1);
					ivIcon.setVisibility(View.GONE);
					TextView tvInfo = (TextView) bnVG.findViewById(R.id.status_text_ch1);
					tvInfo.setText(_BNnotiInfo);
					ProgressBar pbar = (ProgressBar) bnVG.findViewById(R.id.status_progress_ch1);
					// A rate of 0 resets the bar's maximum to 100. When both bits are set, as in
					// type 3, both channels show the same text and rate.
					if (_BNnotiFileTransRate == 0) {
						pbar.setMax(100);
					}
					pbar.setProgress(_BNnotiFileTransRate);
					vgFCH1.setVisibility(View.VISIBLE);
				}
				// bit 2: file transfer channel 2
				if ((_BNnotiType & 2) > 0) {
					ImageView ivIcon = (ImageView) findViewById(R.id.status_icon_ch2);
					ivIcon.setVisibility(View.GONE);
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
	public void cancel(int notiType) {
		handlerBanner.post(new Runnable() {

			@Override
			public void run() {
				// Hides only the channel rows whose bits are set, plus the close button; the
				// banner container stays visible.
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

	// //Banner-------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ViewGroup bnVG = (ViewGroup) findViewById(R.id.layout_fbanner);
		if (bnVG != null) {
			// Redraws only a visible banner, using the tagged BannerItem's bitmap or the built-in
			// drawable for the new orientation.
			if (bnVG.getVisibility() == View.VISIBLE) {
				ImageView ivBanner = (ImageView) findViewById(R.id.ivBanner);

				BannerItem bi = null;
				if (ivBanner.getTag() != null) {
					bi = (BannerItem) ivBanner.getTag();
				}
				if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (bi != null)
						ivBanner.setImageBitmap(bi.getPhotoBitmap_h(this));
					else
						ivBanner.setImageResource(R.drawable.banner_h);
				} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (bi != null)
						ivBanner.setImageBitmap(bi.getPhotoBitmap_w(this));
					else
						ivBanner.setImageResource(R.drawable.banner_w);
				}
			}
		}
	}

	@Override
	public void onDialogButtonClick(int id, int btnType) {
		// Every button of every dialog with this listener opens YouTube's channel creation page in
		// a web dialog, whatever id or btnType it reports.
		String url = "https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done";
		PopupWebViewDialog createChannelDialog = new PopupWebViewDialog(this, url);
		createChannelDialog.show();
	}

	@Override
	public void onDialogCancel() {
	}

}

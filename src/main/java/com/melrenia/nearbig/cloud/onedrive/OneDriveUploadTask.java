/*
 * Uploads a queue of local files one at a time to OneDrive through the Live Connect client, shows
 * a horizontal progress dialog, and reports the collected results to the listener. execute() takes
 * the first file and shows the dialog. If no folder id was supplied, it resolves one on a worker
 * thread with checkUploadFolder() and then posts startUpload() back to the calling thread. Each
 * onUploadCompleted() callback records a FileItem and starts the next uploadAsync with the same
 * listener, so files go strictly in sequence. A failure or error result ends the chain with
 * retcode 1, and finishing the queue reports retcode 0 with all items.
 */
package com.melrenia.nearbig.cloud.onedrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.util.AndroidTools;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneDriveUploadTask {
	
	private Context mContext;
	private AsyncTaskerUIListenerExt _listener;
	private LiveConnectClient _client = null;
	/**
	 * The upload in flight, replaced for each file so the Cancel button always cancels the current
	 * one.
	 */
	private LiveOperation _operation = null;
	private ProgressDialog _progressDlg;
	private String mUploadFolderName;
	/**
	 * Null means the folder must be looked up or created by name before uploading.
	 */
	private String mUploadFolderId;
	/**
	 * Pending files; this is the caller's own list, and it shrinks as each upload is started.
	 */
	private ArrayList<File> mFileList;
	/**
	 * File currently uploading; the completion callback reads it to build the result item.
	 */
	private File mediaFile;
	private ArrayList<FileItem> mResultItems = new ArrayList<FileItem>();
	/**
	 * Root path used as the target when the named folder cannot be resolved.
	 */
	private static final String HOME_FOLDER = "me/skydrive";
	
	public OneDriveUploadTask(Context context, AsyncTaskerUIListenerExt listener,
			LiveConnectClient client, String uploadFolderName, String uploadFolderId, ArrayList<File> files) {
		
		mContext = context;
		_listener = listener;
		_client = client;
		mUploadFolderName = uploadFolderName;
		mUploadFolderId = uploadFolderId;
		mFileList = files;
	}
	
	public void execute(Void... params) {

		// Requires at least one file, otherwise remove(0) throws IndexOutOfBoundsException.
		mediaFile = mFileList.remove(0);
		
		//-. Create progress bar
        _progressDlg = new ProgressDialog(mContext);
        _progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        _progressDlg.setMax(100);
        _progressDlg.setMessage(mContext.getString(R.string.lb_upload) + ": " + mediaFile.getName());
        _progressDlg.setCancelable(false);
        _progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true for Back key-down consumes it, so Back neither closes the
					// dialog nor reaches the activity.
					return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN;
			}
        });
        _progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {
      	  public void onClick(DialogInterface dialog, int which) {
      		  // The positive button also dismisses the dialog, which is what makes startUpload()
      		  // abort if the folder lookup is still running; the listener then gets null data.
      		  if( _operation != null)
      			  _operation.cancel();
      		  if( _listener !=null )
  			  _listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, null);
      	  }
      	});
        _progressDlg.show();
        
        // Look up (or create) the upload folder on a worker thread, then start the upload on this thread
        if( mUploadFolderId == null ) {
			// The lookup does network calls, so it cannot run on this thread. The upload is
			// started back on this thread once checkUploadFolder() finishes.
			final Handler handler = new Handler();
			Thread iThread = new Thread(new Runnable() {
				public void run() {
					mUploadFolderId = checkUploadFolder();
					handler.post(new Runnable() {
						public void run() {
							startUpload();
						}
					});
				}
			});
			iThread.start();
		} else {
			startUpload();
		}
	}

	private void startUpload() {
		// If the user pressed Cancel while the folder lookup ran, the dialog is gone and no upload
		// is started.
		if( !_progressDlg.isShowing() )
			return;
        
        // checkUploadFolder() returns null when the folder was neither found nor created, or when
        // an exception occurred.
        if( mUploadFolderId == null )
        	mUploadFolderId = HOME_FOLDER;
        _operation = _client.uploadAsync(mUploadFolderId, mediaFile.getName() , mediaFile , _uploadListener);
		
	}
	
	LiveUploadOperationListener _uploadListener = new LiveUploadOperationListener() {
		@Override
		public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
			// Percent sent, for example total 2000 and remaining 500 gives 1500 / 2000 = 0.75,
			// then 75.
			int percentCompleted = (int) (((float) (totalBytes - bytesRemaining) / totalBytes) * 100);
			_progressDlg.setProgress(percentCompleted);
		}

		@Override
		public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
			
			// A failure ends the batch: the remaining queued files are not uploaded and earlier
			// results are not reported, only the error.
			_progressDlg.dismiss();
			System.out.println("UploadFaile:" + exception.getMessage() + "\n" + exception.toString());
			
			Intent resData = new Intent();
			resData.putExtra("retcode", 1);
			resData.putExtra("error", exception.getMessage());
			
			if( _listener !=null ) {
				_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, resData);
			}
		}
	
		@Override
		public void onUploadCompleted(LiveOperation operation) {
			JSONObject result = operation.getResult();
			// A completed operation can still carry an error object in its JSON result; its code
			// and message go into extras different from onUploadFailed's "error".
			if (result.has("error")) {
				_progressDlg.dismiss();
				JSONObject error = result.optJSONObject("error");
				String message = error.optString("message");
				String code = error.optString("code");
				Intent resData = new Intent();
				resData.putExtra("retcode", 1);
				resData.putExtra("code", code);
				resData.putExtra("message", message);
				if( _listener !=null )
					_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, resData);
			} else {
				String source = result.optString("source");
				String id = result.optString("id");
				// Name and size come from the local file, not from the server response.
				FileItem fitem = new FileItem(mediaFile.getName(), mediaFile.length(), 0L);
				fitem.cType = FileItem.FICLOUDE_ONEDRIVE;
				fitem.downUrl = source;
				fitem.fType = AndroidTools.getFileType(mediaFile.getName());
				fitem.cFileKey = id;
				mResultItems.add(fitem);
				
				// Continue with the next file, or report all results when done
				if( mFileList.size() > 0 ) {
					mediaFile = mFileList.remove(0);
					_progressDlg.setMessage(mContext.getString(R.string.lb_upload)+": "+mediaFile.getName());
					_progressDlg.setProgress(0);
					// The next upload reuses the resolved folder id and this listener, but takes
					// the client from the OneDriveConfig singleton rather than _client.
					_operation = OneDriveConfig.getInstance().getConnectClient().uploadAsync(mUploadFolderId, mediaFile.getName() , mediaFile , _uploadListener);
				} else {
					_progressDlg.dismiss();
					Intent resData = new Intent();
					resData.putExtra("retcode", 0);
					resData.putExtra("_cloudFileItem", mResultItems);
					if( _listener !=null )
						_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, resData);
				}
				
			}
		}
	};

    /**
     * Runs blocking get/post calls, so it must run off the main thread. It scans the root listing
     * for the first entry whose name equals mUploadFolderName exactly, and otherwise creates a
     * folder of that name under the root and returns its id. It returns null on an error result or
     * any exception, which is printed and swallowed.
     */
    public String checkUploadFolder() {
    	String targetFolderId = null;
    	try	{
			LiveOperation operation = OneDriveConfig.getInstance().getConnectClient().get("me/skydrive/files");
			JSONObject result;
			JSONArray data;
			if( operation != null ) {
				result = operation.getResult();
				if (!result.has("error")) {
					data = result.optJSONArray("data");
					// The break keeps the first match when several entries share the name.
					for( int i = 0; i < data.length(); i++) {
						SkyDriveObject skyDriveObj = SkyDriveObject.create(data.optJSONObject(i));
						if( skyDriveObj.getName().equals(mUploadFolderName) ) {
							targetFolderId = skyDriveObj.getId();
							break;
						}
					}
				}
			}
			
			if( targetFolderId == null ) {
				Map<String, String> folder = new HashMap<String, String>();
				folder.put("name", mUploadFolderName);
				folder.put("description", "NearBig upload folder");
				operation = OneDriveConfig.getInstance().getConnectClient().post("me/skydrive", new JSONObject(folder) );
				if( operation != null ) {
					result = operation.getResult();
					if (!result.has("error")) {
						targetFolderId = result.optString("id");
					}
				}
			}

		} catch( Exception e) {e.printStackTrace();}
    	return targetFolderId;
	}
}

/*
 * Downloads a list of OneDrive items one at a time into a local folder and shows the current file
 * name and percent in a horizontal progress dialog. execute takes the first item and starts its
 * download. Each completion callback takes the next item from the same list and starts it, so only
 * one download runs at a time and the caller's list is emptied as the batch goes. The listener
 * gets CMDTYPE_SFILE with retcode 0 after the last file, retcode 1 plus the error message on the
 * first failure, or null data if the user presses cancel.
 */
package com.melrenia.nearbig.cloud.onedrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperationException;

import java.io.File;
import java.util.ArrayList;

public class OneDriveDownloadTask
{
	private static final String HOME_FOLDER = "me/skydrive";
	private Context mContext;
	private LiveConnectClient _client;
	private AsyncTaskerUIListenerExt _listener;
	private ProgressDialog _progressDlg;
	/**
	 * Holds the download in flight so that the cancel button stops the current file, not one that
	 * has already finished.
	 */
	private LiveDownloadOperation _operation = null;
	/**
	 * This is the same list object the caller passed in, and items are removed from its front as
	 * their downloads start.
	 */
	private ArrayList<SkyDriveObject> mFileList;
	private SkyDriveObject mediaFile;
	private String mSaveDir;
	
	public OneDriveDownloadTask(Context context, AsyncTaskerUIListenerExt pCallback, LiveConnectClient connClient, ArrayList<SkyDriveObject> downlist, String saveDirPath)
	{
		mContext = context;
		_listener = pCallback;
		_client = connClient;
		mSaveDir = saveDirPath;
		mFileList = downlist;
	}

	public void execute(Void... params)
	{
		// The list must not be empty, since remove(0) on an empty ArrayList throws
		// IndexOutOfBoundsException.
		mediaFile = mFileList.remove(0);
		_progressDlg = new ProgressDialog(mContext);
		_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_progressDlg.setMax(100);
		_progressDlg.setMessage(mContext.getString(R.string.lb_download)+": "+mediaFile.getName());
		_progressDlg.setCancelable(false);
		_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        // Prevent dialog close on back press button
		        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN;
		    }
		});
		// Cancel stops the active download and reports CMDTYPE_SFILE with null data, whereas the
		// completion and failure paths always send an Intent.
		_progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.lb_cancel), new DialogInterface.OnClickListener(){
			@Override public void onClick(DialogInterface dialog, int which) {
				if (_operation != null)
					{
					_operation.cancel();
					}
				if (_listener != null)
					_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, null);
			}
		});
		_progressDlg.show();		
		File file = new File(mSaveDir, mediaFile.getName());
		// The item id followed by /content addresses the file's bytes, and the local file takes
		// the item's name inside mSaveDir.
		_operation = _client.downloadAsync(mediaFile.getId() + "/content", file, _downloadListener);
	}
	
	LiveDownloadOperationListener _downloadListener = new LiveDownloadOperationListener() {
		@Override
		public void onDownloadCompleted(LiveDownloadOperation op)
		{
			if (mFileList.size()>0)
				{
				mediaFile = mFileList.remove(0);
				_progressDlg.setMessage(mContext.getString(R.string.lb_download)+": "+mediaFile.getName());
				_progressDlg.setProgress(0);
				File file = new File(mSaveDir, mediaFile.getName());
				_operation = _client.downloadAsync(mediaFile.getId() + "/content", file, _downloadListener);
				}
			else
				{
				_progressDlg.dismiss();
				Intent data = new Intent();
				data.putExtra("retcode", 0);
				if (_listener != null)
					_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, data);
				}
		}

		@Override
		public void onDownloadFailed(LiveOperationException e, LiveDownloadOperation op)
		{
			// A failure ends the whole batch, and the items still left in mFileList are not
			// attempted.
			_progressDlg.dismiss();
			Intent data = new Intent();
			data.putExtra("retcode", 1);
			data.putExtra("error", e.getMessage());
			if (_listener != null)
				_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, data);
		}

		@Override
		public void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation op)
		{
			// The float cast avoids integer division truncating to 0: totalBytes 2000 and
			// bytesRemaining 500 give 1500/2000*100 = 75.
			int percentCompleted = (int) ((float) (totalBytes - bytesRemaining) / totalBytes * 100);
			_progressDlg.setProgress(percentCompleted);
		}
	
	};	
}

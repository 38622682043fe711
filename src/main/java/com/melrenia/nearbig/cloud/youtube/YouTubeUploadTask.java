package com.melrenia.nearbig.cloud.youtube;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.util.AndroidTools;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * AsyncTask that uploads each file as an unlisted YouTube video with the Data API v3 resumable
 * uploader, showing a horizontal progress dialog and collecting a FileItem per uploaded video.
 * onPreExecute builds the dialog and notifies the listener; doInBackground loops over the files
 * until cancelled and returns a status string. onPostExecute maps "" to the collected items,
 * "youtubeSignupRequired" to error type 401, and anything else to 999, always through updateUI.
 * Cancelling calls onCancelled instead, which reports null data.
 */
public class YouTubeUploadTask extends AsyncTask<Void, Long, String> {
	
	private static String VIDEO_FILE_FORMAT = "video/*";
	
    /**
     * Intent extra keys for error reports sent to the listener.
     */
    public static String YOUTUBE_ERROR_TYPE = "YouTubeErrorType";
    public static String YOUTUBE_ERROR_MSG = "YouTubeErrorMsg";
    
    private Context mContext;
	private AsyncTaskerUIListenerExt _listener;
	private YouTube mService;
	private String mAppName;
	private ArrayList<File> mFileList;
	private String mErrorMsg;
	/**
	 * Written by the background loop and read by onProgressUpdate on the UI thread to label the
	 * dialog.
	 */
	private File mediaFile;
	
	private ArrayList<FileItem> mResultItems = new ArrayList<FileItem>();

    private ProgressDialog _progressDlg = null;
	
	public YouTubeUploadTask(Context context, AsyncTaskerUIListenerExt listener,
			YouTube service, String appName, ArrayList<File> files) {
		
		mContext = context;
		_listener = listener;
		mService = service;
		mAppName = appName;
		mFileList = files;
		// Requires a non-empty list, otherwise get(0) throws IndexOutOfBoundsException.
		mediaFile = mFileList.get(0);
	}

	@Override
	protected void onPreExecute() {
		if( _progressDlg == null ) { // If do not attach progress-bar before
		    _progressDlg = new ProgressDialog(mContext);
		    _progressDlg.setMax(100);
		    _progressDlg.setMessage(mContext.getString(R.string.lb_upload) + ": " + mFileList.get(0).getName());
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDlg.setProgress(0);
		    _progressDlg.setCancelable(false);
		    _progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN;
				}
		    });
		    _progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {
		  	  public void onClick(DialogInterface dialog, int which) {
		  		  // cancel(true) interrupts the background thread; AsyncTask then runs onCancelled
		  		  // instead of onPostExecute.
		  		  YouTubeUploadTask.this.cancel(true);
		  	  }
		  	});
		    _progressDlg.show();
		}
		super.onPreExecute();
		
	    if( _listener != null ) {
	    	_listener.preExecute(AysncTaskerDef.CMDTYPE_SFILE, null);
	    }
	}
	

	@Override
	protected String doInBackground(Void... params) {
		// This message survives to onPostExecute only if no file succeeds and no caught error
		// replaces it.
		String errMsg = NeMoimActivity.getContext().getString(R.string.msg_error_unprepared);
		// Cancellation is checked only between files; an upload already running stops only if the
		// interrupt reaches it.
		for( int i=0; i < mFileList.size() && !isCancelled(); i++ ) {
			mediaFile = mFileList.get(i);
			long fileSize = mediaFile.length();
			InputStreamContent mediaContent = null;
			try {
				// Add extra information to the video before uploading.
				Video videoObjectDefiningMetadata = new Video();

				// Set the video to upload to "Not listed"
				VideoStatus status = new VideoStatus();
				status.setPrivacyStatus("unlisted");
				videoObjectDefiningMetadata.setStatus(status);
				
				VideoSnippet snippet = new VideoSnippet();

				// Add title, description, and tags
				Calendar cal = Calendar.getInstance();
				snippet.setTitle(mediaFile.getName());
				// The description embeds the current time in Date.toString() form.
				snippet.setDescription("Upload by " + mAppName + " at " + cal.getTime());
				// Set keywords.
				List<String> tags = new ArrayList<String>();
				tags.add(mediaFile.getName());
				tags.add(mAppName);
				tags.add("Android");
				tags.add("YouTube Data API V3");
				snippet.setTags(tags);
	
				videoObjectDefiningMetadata.setSnippet(snippet);
	
				mediaContent = new InputStreamContent(
						VIDEO_FILE_FORMAT, new BufferedInputStream(new FileInputStream(mediaFile)));
				// The uploader needs the total length to compute the progress fraction used below.
				mediaContent.setLength(fileSize);
	
				// The part list selects which parts of the created video are sent and returned.
				YouTube.Videos.Insert videoInsert = mService.videos()
						.insert("snippet,statistics,status", videoObjectDefiningMetadata,
								mediaContent);
	
				// Set the upload type and add an event listener.
				MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
	
				// Indicate whether direct media upload is enabled.
				// A value of "True" indicates direct media upload is enabled and disabled otherwise.
				uploader.setDirectUploadEnabled(false);
	
				MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
					public void progressChanged(MediaHttpUploader uploader) throws IOException {
						switch (uploader.getUploadState()) {
							case INITIATION_STARTED:
								System.out.println("Initiation Started");
								publishProgress(0L);
								break;
							case INITIATION_COMPLETE:
								System.out.println("Initiation Completed");
								break;
							case MEDIA_IN_PROGRESS:
								// getProgress() is a fraction from 0 to 1, for example 0.42
								// becomes 42 percent.
								publishProgress((long) (uploader.getProgress() * 100));
								break;
							case MEDIA_COMPLETE:
								System.out.println("Upload Completed!");
								publishProgress(100L);
								break;
							case NOT_STARTED:
								System.out.println("Upload Not Started!");
								break;
						}
					}
				};
				uploader.setProgressListener(progressListener);
	
				// Blocks this background thread until the whole file has been sent.
				Video returnedVideo = videoInsert.execute();
				if( returnedVideo != null ) {
					FileItem fitem = new FileItem(returnedVideo.getSnippet().getTitle(), fileSize, 0L);
					fitem.cType = FileItem.FICLOUDE_YOUTUBE;
					// The video id serves both as the download reference and as the cloud key.
					fitem.downUrl = returnedVideo.getId();
					fitem.fType = AndroidTools.getFileType(fitem.fileName);
					fitem.cFileKey = returnedVideo.getId();
					mResultItems.add(fitem);
					
					// The status reflects the last file that set it: if file 1 succeeds and file 2
					// throws IOException, the network message is returned and file 1's item is not
					// reported; if the order is reversed, "" is returned and only file 2's item is
					// reported.
					errMsg = "";
				}
			} catch( GoogleJsonResponseException gjre ) {
				int statusCode = gjre.getStatusCode();
				// Other 401 reasons, and other status codes, leave errMsg unchanged.
				if( statusCode == 401 ) { /// Unauthorized: check whether a YouTube channel is required
					List<GoogleJsonError.ErrorInfo> errors = gjre.getDetails().getErrors();
					if( errors != null ) {
						if( errors.size() > 0 ) {
							for( int k = 0; k < errors.size(); k++ ) {
								if( errors.get(k).getReason().equals("youtubeSignupRequired") ) {
									errMsg = "youtubeSignupRequired";
									break;
								}
							}
						}
					} 
				}
	        } catch (UserRecoverableAuthIOException e) {
	        } catch (IOException e) {
				errMsg = NeMoimActivity.getContext().getString(R.string.msg_error_network);
	            e.printStackTrace();
			} catch (Exception se) {
				se.printStackTrace();
			} finally {
				// Closes the stream opened for this file whether the upload succeeded or failed;
				// close errors are ignored.
				if( mediaContent != null ) {
					try {
						mediaContent.getInputStream().close();
					} catch (IOException e) {
					}
				}
			}
		}
		return errMsg;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// The label is refreshed on every update so it follows the loop on to the next file.
		_progressDlg.setMessage(mContext.getString(R.string.lb_upload)+": "+mediaFile.getName());
		_progressDlg.setProgress(progress[0].intValue());
	}

	@Override
	protected void onPostExecute(String result) {
	    if( _progressDlg != null ) {
	    	try {
	    		// cancel() also dismisses the dialog; any exception from it is ignored.
	    		_progressDlg.cancel();
	    		_progressDlg = null;
	    	} catch( Exception e) {}
	    }
	    
	    // "" is only set right after an item is added, so this branch always has items to report.
	    if( result.equals("") ) { 
		    if( _listener != null ) {
		    	if( mResultItems.size() > 0 ) {
			    	Intent resData = new Intent();
					resData.putExtra("_cloudFileItem", mResultItems);
			    	_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, resData);
		    	}
		    }
	    } else if( result.equals("youtubeSignupRequired") ) {
		    if( _listener != null ) {
		    	Intent resData = new Intent();
		    	// 401 marks the missing YouTube channel case.
		    	resData.putExtra(YOUTUBE_ERROR_TYPE, 401);
		    	resData.putExtra(YOUTUBE_ERROR_MSG, result);
		    	_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, resData );
		    }
	    } else {
		    if( _listener != null ) {
		    	Intent resData = new Intent();
		    	// 999 covers every other non-empty status, including the initial unprepared
		    	// message.
		    	resData.putExtra(YOUTUBE_ERROR_TYPE, 999);
		    	resData.putExtra(YOUTUBE_ERROR_MSG, result);
		    	_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, resData );
		    }
	    }
	}
	
	@Override
	protected void onCancelled() {
	    
	    if( _progressDlg != null ) {
	    	try {
	    		_progressDlg.cancel();
	    		_progressDlg = null;
	    	} catch( Exception e) {}
	    }
	    
	    if( _listener != null ) {
	    	// Null data is the cancel signal; YouTubeLinkActivity.updateUI finishes with
	    	// RESULT_CANCELED on it in direct-upload mode.
	    	_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, null);
	    }
		super.onCancelled();
	}
	
}

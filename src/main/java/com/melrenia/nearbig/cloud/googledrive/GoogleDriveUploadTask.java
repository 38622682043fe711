/*
 * Uploads a list of local files into one Drive folder, makes each upload readable by anyone, and
 * hands the resulting FileItems to a listener. onPreExecute shows a horizontal progress dialog
 * with a Cancel button and notifies the listener. doInBackground first ensures the target folder
 * exists, creating a public one by name when needed, and then uploads each file in chunks while
 * FileUploadProgressListener turns upload state into 0–100 progress. Each uploaded file is read
 * back to build a FileItem with a direct link. onPostExecute delivers the items under the Intent
 * extra "_cloudFileItem"; cancellation closes the open stream and notifies the listener with null.
 */
package com.melrenia.nearbig.cloud.googledrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ToolTip;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveUploadTask extends AsyncTask<Void, Long, Boolean>{
	private ProgressDialog _progressDlg;
	private AsyncTaskerUIListenerExt _listener;
	private Context mContext;
	private String mErrorMsg;
	/**
	 * The file currently uploading. onProgressUpdate reads it on the UI thread to label the
	 * dialog.
	 */
	private File mediaFile;
	private Drive mService;
    /**
     * Shared by the upload loop, the Cancel button and the progress listener, so any of them can
     * close the current file's stream.
     */
    private InputStreamContent _mediaContent = null;
    private String mUploadFolderName;
    /**
     * May be replaced by checkUploadFolder when a new folder is created.
     */
    private String mUploadFolderId;
    
    private ArrayList<File> mFileList;
    private ArrayList<FileItem> mResultItems = new ArrayList<FileItem>();

	/**
	 * The files list must be non-empty, since its first element is read both here and in
	 * onPreExecute.
	 */
	public GoogleDriveUploadTask(Context ctx, AsyncTaskerUIListenerExt listener, Drive service, String gdriveFolderName, String gdriveFolderId, ArrayList<File> files) {
		mContext = ctx;
		_listener = listener;
		mService = service;
		mUploadFolderName = gdriveFolderName;
		mUploadFolderId = gdriveFolderId;
		mFileList = files;
		mediaFile = mFileList.get(0);
	}

	@Override
	protected void onPreExecute() {
		if(_progressDlg == null){
			_progressDlg = new ProgressDialog(mContext);
			_progressDlg.setMax(100);
			_progressDlg.setMessage(mContext.getString(R.string.lb_upload) + ": " + mFileList.get(0).getName());
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDlg.setProgress(0);
			_progressDlg.setCancelable(false);
	    	_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
						return true;
					}
					return false;
				}
	    	});
	    	// The stream is closed before cancel(true). If cancel returns false because the task
	    	// has already finished, onCancelled will not run, so the listener is notified here
	    	// instead.
	    	_progressDlg.setButton(ProgressDialog.BUTTON_POSITIVE, mContext.getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(_mediaContent != null){
						try{
							_mediaContent.getInputStream().close();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					boolean cancelled = cancel(true);
					if(_listener != null && !cancelled){
						_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, null);
					}
				}
			});
	    	
	    	_progressDlg.show();
		}
		super.onPreExecute();
		if(_listener != null){
			_listener.preExecute(AysncTaskerDef.CMDTYPE_SFILE, null);
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean res = true;
		
		// Returning false leaves mResultItems empty, so onPostExecute delivers nothing.
		if(checkUploadFolder() == false){
			return false;
		}
		
		// Built after checkUploadFolder, so it uses the possibly replaced folder id and is shared
		// by all files.
		List<ParentReference> ppList = Arrays.asList(new ParentReference().setId(mUploadFolderId));
		
		Permission newPermission = new Permission();
		newPermission.setValue("anyone");
		newPermission.setType("anyone");
		newPermission.setRole("reader");
		
		
		// Cancellation is checked before each file. A failure on one file is logged and the loop
		// moves on, leaving that file out of the results.
		for(int i=0; i<mFileList.size() && !isCancelled(); i++){
			mediaFile = mFileList.get(i);
			long fileSize = mediaFile.length();
			
			try {
				_mediaContent = new InputStreamContent(ToolTip.getMimeType(mediaFile.getName()),new BufferedInputStream(new FileInputStream(mediaFile)));
				_mediaContent.setLength(fileSize);
				
				com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
				file.setTitle(mediaFile.getName());
				file.setMimeType(ToolTip.getMimeType(mediaFile.getName()));
				file.setParents(ppList);
				
				Drive.Files.Insert mInsert = mService.files().insert(file, _mediaContent);
				MediaHttpUploader uploader = mInsert.getMediaHttpUploader();
		        // Disabling direct upload makes the uploader send the file in resumable chunks of
		        // the size chosen below.
		        uploader.setDirectUploadEnabled(false);
		        uploader.setChunkSize(getDataChunkSize(fileSize));
		        uploader.setProgressListener(new FileUploadProgressListener());
		        file = mInsert.execute();
		        
		        if(file != null){
		            // A failed permission insert returns null and is not checked, so the item is
		            // still recorded.
		            GoogleDriveTools.insertPermission(mService, file.getId(), "anyone", "anyone", "reader");
		            
		            // Reads the file back to get its stored size and webContentLink for the
		            // FileItem.
		            com.google.api.services.drive.model.File inserted = mService.files().get(file.getId()).execute();
		            FileItem fitem = new FileItem(inserted.getTitle(), inserted.getFileSize(), 0);
		            fitem.cType = FileItem.FICLOUDE_GOOGLDRIVE;
		            fitem.downUrl = GoogleDriveTools.getDirectDownloadLink(inserted);
		            fitem.fType = AndroidTools.getFileType(inserted.getTitle());
		            fitem.cFileKey = file.getId();
		            
		            mResultItems.add(fitem);
		        }
		    } catch (UserRecoverableAuthIOException e) {

	        } catch (IOException e) {
	        	e.printStackTrace();
	        }catch(Exception e){
	        	e.printStackTrace();
	        }finally{
	        	// Runs after each file, whether it succeeded or failed, so no file's stream stays
	        	// open into the next iteration.
	        	if(_mediaContent != null){
	        		try{
	        			_mediaContent.getInputStream().close();
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	        	}
	        }
		}
		
		return res;
	}
	
	/**
	 * MINIMUM_CHUNK_SIZE is 256 KiB, so the default chunk is 1 MiB. Files under 1 MiB use 256 KiB,
	 * and files over 25 × 10 MiB use 10 MiB chunks. Example: a 300,000,000-byte file gives
	 * 12,000,000 / 25 > 10,485,760, so 10 MiB; a 100 MB file stays at 1 MiB.
	 */
	private int getDataChunkSize(long fsize){
        int chunkSize = MediaHttpUploader.MINIMUM_CHUNK_SIZE * 4;

        if(fsize < chunkSize){//256k
        	chunkSize = MediaHttpUploader.MINIMUM_CHUNK_SIZE;
        }else if(fsize / 25 > 10485760L){
        	chunkSize = 10485760;
        }
        
        return chunkSize;
	}
	
	/**
	 * Keeps mUploadFolderId when it names an existing folder. A null id, a 404, or an id that
	 * points to a non-folder leads to creating a public folder titled mUploadFolderName and
	 * storing its id. Any other I/O error, or a failed creation, gives false.
	 */
	public boolean checkUploadFolder(){
		boolean res = false;
		if(mUploadFolderId != null){
			try {
				com.google.api.services.drive.model.File f = mService.files().get(mUploadFolderId).execute();
				if(f != null && f.getMimeType().equals("application/vnd.google-apps.folder")){
					res = true;
					return res;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if(!(e instanceof GoogleJsonResponseException)
						|| ((GoogleJsonResponseException) e).getStatusCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND){
					return false;
				}
			}

		}
		
		try {
			com.google.api.services.drive.model.File f = GoogleDriveTools.getInstance(mContext).createPublicFolder(mService, null, mUploadFolderName);
			mUploadFolderId = f.getId();
			res = true;
		} catch (IOException e) {
		}
		
		return res;
	}
	
	    /**
	     * Updates the progress dialog with the current file name and progress.
	     */
	@Override
	protected void onProgressUpdate(Long... changed) {
        // The label is refreshed because mediaFile changes from file to file, while progress
        // restarts at 0–100 for each file.
        _progressDlg.setMessage(mContext.getString(R.string.lb_upload) + ": " + mediaFile.getName());
	    _progressDlg.setProgress(changed[0].intValue());
	}
	    
	@Override
	protected void onPostExecute(Boolean result) {
		if(_progressDlg != null){
			try{
				_progressDlg.dismiss();
				_progressDlg = null;
			}catch(Exception e){}
		}
		
		if(_listener != null){
			// If nothing was uploaded, the listener receives no updateUI call from here.
			if(mResultItems.size() > 0){
				Intent data = new Intent();
				data.putExtra("_cloudFileItem", mResultItems);
				_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, data);
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		// Reached after cancel(true); it closes the stream, removes the dialog and reports null to
		// the listener.
		if(_mediaContent != null){
			try{
				_mediaContent.getInputStream().close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if(_progressDlg != null){
			try{
				_progressDlg.cancel();
				_progressDlg = null;
			}catch(Exception e){}
		}
		
		if(_listener != null){
			_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, null);
		}
	
		super.onCancelled();
	}

	class FileUploadProgressListener implements MediaHttpUploaderProgressListener{

    	@Override
		public void progressChanged(MediaHttpUploader uploader) throws IOException {
    		// After cancellation, progress is no longer published and the stream is closed.
    		if(isCancelled() == true){
    			_mediaContent.getInputStream().close();
    			return;
    		}
			switch(uploader.getUploadState()){
				case INITIATION_STARTED:
				case INITIATION_COMPLETE:
					publishProgress((long) 0);
					break;
				case MEDIA_IN_PROGRESS:
					// getProgress returns a fraction between 0 and 1, so for example 0.37 becomes
					// 37. It is available because the content length is set before the insert.
					publishProgress((long) (uploader.getProgress() * 100));
					break;
				case MEDIA_COMPLETE:
					publishProgress((long) 100);
					break;
				case NOT_STARTED:
					Log.d("GoogleDriveUploadTask","NOT_STARTED");
					break;
				}
    		
    	}	
    }
	
}

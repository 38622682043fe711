package com.melrenia.nearbig.cloud.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListenerExt;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.util.AndroidTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Uploads each file in order into the Dropbox folder mPath and collects one FileItem per
 * successful upload. A failing file does not stop the rest, and mErrorMsg keeps only the last
 * failure's message.
 */
public class DropBoxUploadTask extends AsyncTask<Void, Long, Boolean> {

	private Context mContext;
	private DropboxAPI<?> mApi;
	private ArrayList<File> mFileList;
	private String mPath;
	private DropboxAPI.UploadRequest mRequest;
	
	private ProgressDialog _progressDlg;
	private AsyncTaskerUIListenerExt _listener;
	
	private File mFile;
	private String mErrorMsg;
	private ArrayList<FileItem> mResultItems = new ArrayList<FileItem>();
	
	public DropBoxUploadTask(Context context,
							AsyncTaskerUIListenerExt l,
							DropboxAPI<?> api,
							String dropboxPath,
							ArrayList<File> files) {
		mContext = context;
		_listener = l;
		mApi = api;
		mPath = dropboxPath;
		mFileList = files;
		// The constructor reads element 0, so the list must not be empty. mFile names the file
		// shown before the first progress update.
		mFile = mFileList.get(0);
	}

	@Override
	protected void onPreExecute() {
		if (_progressDlg == null) {
			_progressDlg = new ProgressDialog(mContext);
			_progressDlg.setMax(100);
			_progressDlg.setMessage(mContext.getString(R.string.lb_upload)+": "+mFileList.get(0).getName());
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDlg.setProgress(0);
			_progressDlg.setCancelable(false);
			
			_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	                // Swallowing the Back key-down means the dialog can only be left through its
	                // cancel button.
	                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	                    return true;
	                } else {
	                    return false; // pass on to be processed as normal
	                }
	            }
	        });

			// cancel(true) interrupts the background thread, and onCancelled gives the listener code
			// 20 with null data, which means no result. The button reports it only when the task
			// had already ended.
			_progressDlg.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // We canceled the operation to denote it's not running anymore.
                    boolean cancelled = DropBoxUploadTask.this.cancel(true);
                    if (_listener != null && !cancelled)
            			_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, null);
                }
            });
			_progressDlg.show();
		}
		super.onPreExecute();
		if (_listener != null)
			_listener.preExecute(AysncTaskerDef.CMDTYPE_SFILE, null);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {

		// Files go up one at a time. onProgressUpdate reads mFile, so the percentage and name
		// always refer to the file in this iteration.
		for(int idx=0;idx < mFileList.size() && !isCancelled();idx++){
			mFile = mFileList.get(idx);
			try {
				// By creating a request, we get a handle to the putFile operation,
				// so we can cancel it later if we want to
				FileInputStream fis = new FileInputStream(mFile);
				// The name is appended to mPath directly, so mPath must end with a separator for
				// the file to land inside that folder.
				String path = mPath + mFile.getName();

				mRequest = mApi.putFileOverwriteRequest(path, fis, mFile.length(),
				        new ProgressListener() {
							@Override
							public long progressInterval() {
								// Update the progress bar every half-second or so
								return 500;
							}
				
							@Override
							public void onProgress(long progress, long total) {
								publishProgress(progress);
							}
				        });
				
				if (mRequest != null) {
				    DropboxAPI.Entry response = mRequest.upload();
				    
		        	// These two calls are extra requests made after the upload has finished. If
		        	// either throws, the file stays uploaded but gets no FileItem.
		        	DropboxAPI.CreatedCopyRef copyRef = mApi.createCopyRef(response.path);
		        	String sharableLink4File = getSharableLink(response.path);
		        
			    	FileItem fitem = new FileItem(response.fileName(), response.bytes, 0L);
			    	fitem.cType = FileItem.FICLOUDE_DROPBOX;
			    	fitem.downUrl = sharableLink4File;
			    	fitem.fType = AndroidTools.getFileType(response.fileName());
			    	fitem.cFileKey = copyRef.copyRef;
			    	mResultItems.add(fitem);
				}
			} catch (DropboxUnlinkedException e) {
				// This session wasn't authenticated properly or user unlinked
				mErrorMsg = "This app wasn't authenticated properly.";
			} catch (DropboxFileSizeException e) {
				// File size too big to upload via the API
				mErrorMsg = "This file is too big to upload";
			} catch (DropboxPartialFileException e) {
				// We canceled the operation
				mErrorMsg = "Upload canceled";
			} catch (DropboxServerException e) {
				// Server-side exception.  These are examples of what could happen,
				// but we don't do anything special with them here.
				if (e.error == DropboxServerException._401_UNAUTHORIZED) {
					// Unauthorized, so we should unlink them.  You may want to
					// automatically log the user out in this case.
				} else if (e.error == DropboxServerException._403_FORBIDDEN) {
					// Not allowed to access this
				} else if (e.error == DropboxServerException._404_NOT_FOUND) {
					// path not found (or if it was the thumbnail, can't be
					// thumbnailed)
				} else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
					// user is over quota
				} else {
					// Something else
				}
				// This gets the Dropbox error, translated into the user's language
				mErrorMsg = e.body.userError;
				// userError is the translated text and may be absent, so the raw error string is
				// the fallback.
				if (mErrorMsg == null) {
					mErrorMsg = e.body.error;
				}
			} catch (DropboxIOException e) {
				// Happens all the time, probably want to retry automatically.
				mErrorMsg = "Network error.  Try again.";
			} catch (DropboxParseException e) {
				// Probably due to Dropbox server restarting, should retry
				mErrorMsg = "Dropbox error.  Try again.";
			} catch (DropboxException e) {
				// Unknown error
				mErrorMsg = "Unknown error.  Try again.";
			} catch (FileNotFoundException e) {
			}
		}
		
	    // This is true even when every file failed. Callers learn of success only from whether any
	    // items are delivered.
	    return true;
	}

	public String getSharableLink(String path) throws DropboxException{
		// Entry paths begin with a slash, so none is inserted between the access type and the
		// path.
		String _path = "/shares/"+mApi.getSession().getAccessType()+path;
        @SuppressWarnings("unchecked")
		Map<String, Object> ret = (Map<String, Object>) RESTUtility.request(RESTUtility.RequestMethod.GET, mApi.getSession().getAPIServer(),
                		  _path, 1,
        				  new String[] {
                				"locale", mApi.getSession().getLocale().toString(),
                				"short_url", "false",
        				  }, mApi.getSession());

        String url = (String) ret.get("url");
        Date expires = RESTUtility.parseDate((String) ret.get("expires"));
        // A response is accepted only when both url and a parseable expires are present. Anything
        // else counts as malformed.
        if (url != null && expires != null) {
            return url;
        } else {
            throw new DropboxParseException("Could not parse share response.");
        }
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent. 512 of 1024 bytes gives 50, and 1 of 3 bytes gives 33.83,
		// which truncates to 33.
		int percent = (int)(100.0*(double)progress[0]/mFile.length() + 0.5);
		_progressDlg.setMessage(mContext.getString(R.string.lb_upload)+": "+mFile.getName());
		_progressDlg.setProgress(percent);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (_progressDlg != null) {
			try {
				// Errors while dismissing are ignored, so a dialog whose window is already gone
				// cannot crash the callback.
				_progressDlg.cancel();
				_progressDlg = null;
			}
			catch(Exception e){
			}
		}
		if (_listener != null) {
			// The listener hears nothing here when no file succeeded.
			if (mResultItems.size() > 0) {
				Intent data = new Intent();
				data.putExtra("_cloudFileItem", mResultItems);
				_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, data);
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Aborting stops the upload that is in flight, not only the loop.
		if (mRequest != null) {
			mRequest.abort();
		}
		if (_progressDlg != null) {
			try {
				_progressDlg.cancel();
				_progressDlg = null;
			}
			catch(Exception e){
			}
		}				
		if (_listener != null)
			_listener.updateUI(AysncTaskerDef.CMDTYPE_SFILE, null);

		super.onCancelled();
	}
}

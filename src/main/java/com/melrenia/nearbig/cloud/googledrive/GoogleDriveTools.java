/*
 * Connects the app to a Google Drive account, makes sure a per-app folder exists there, and offers
 * static helpers for permissions and download links. initAccount builds the credential and Drive
 * client once and then starts the inherited token flow. When onAuthToken fires, ApiClientAsyncTask
 * reads the root folder id off the UI thread, looks under the root for a folder titled with the
 * app name, creates a public one if none is found, and reports 0 or -1 to the callback. The
 * resulting ids live on the instance cached by getInstance. existsURL probes a link, following
 * redirects by hand, so getDirectDownloadLink can choose between two URLs.
 */
package com.melrenia.nearbig.cloud.googledrive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.cloud.GoogleAccount;
import com.melrenia.nearbig.data.FileItem;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class GoogleDriveTools extends GoogleAccount {
	private final String TAG = "GDriveTools";
	public static final int REQUEST_AUTHENTICATE = 1;
    private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive";
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	private static GoogleDriveTools _instance = null;
    private Context _context;
	Drive		mServiceDrive;
    /**
     * Filled in by the connection task from the About response; set back to null when any Drive
     * call in that task fails, which is how failure is reported.
     */
    String _RootFolderId = null;
    /**
     * Set from the first matching folder or from a newly created one; it stays null until one of
     * these succeeds.
     */
    String _AppFolderId = null;
    String mAppName = "NearBig";
    
	
	public GoogleDriveTools(Context ctx){
		super();
		_context = ctx;
	}
	
	/**
	 * The context from the first call is the one kept; contexts passed on later calls are ignored.
	 */
	public static GoogleDriveTools getInstance(Context ctx){

		if(_instance == null){
			_instance = new GoogleDriveTools(ctx);
		}
		

		return _instance;
	}
	
	public Drive getService(){
		return mServiceDrive;
	}
	
	public String getRootFolderId(){
		return _RootFolderId;
	}
	
	public String getAppFolderId(){
		return _AppFolderId;
	}
	
	
    /**
     * The client is rebuilt only on the first call or after resetAccount. mCredential serves as
     * both the credential and the request initializer, so a token set on it applies to every Drive
     * request. mAppName is refreshed on every call because the connection task uses it as the
     * folder title.
     */
    public void initAccount(Activity act, String appName, ConnectionCallbackResult callback){
    	if(mAccountManager==null){
    		mAccountManager = new GoogleAccountManager(act);
    		mCredential = new GoogleCredential();
    		mServiceDrive = new Drive.Builder(
    		        AndroidHttp.newCompatibleTransport(),
    		        new GsonFactory(), mCredential).setApplicationName(appName).setHttpRequestInitializer(mCredential).build();
    		        
    	}
    	
    	mAppName = appName;
    	gotAccount(act, AUTH_TOKEN_TYPE, REQUEST_AUTHENTICATE, callback);
    }
      
    /**
     * Clearing mAccountManager makes the next initAccount build a new client; the folder ids are
     * left as they are.
     */
    public void resetAccount(){
    	mAccountManager = null;
    	mServiceDrive = null;
    	mCredential = null;
    }
    
    /**
     * Makes two requests, one to insert the folder and one to grant read access to anyone. A null
     * parent leaves placement to Drive's default. If the permission request throws, the folder has
     * already been created and the IOException propagates to the caller.
     */
    public com.google.api.services.drive.model.File createPublicFolder(Drive service, String parentsFolderId, String folderName) throws IOException{
    	File body = new File();
		body.setTitle(folderName);
		body.setMimeType("application/vnd.google-apps.folder");
		
		if(parentsFolderId != null){
			body.setParents(Arrays.asList(new ParentReference().setId(parentsFolderId)));
		}
		File folder = service.files().insert(body).execute();

		Permission etPermission = new Permission();
		etPermission.setValue("");
		etPermission.setType("anyone");
		etPermission.setRole("reader");
		
		service.permissions().insert(folder.getId(), etPermission).execute();
		
		return folder;
		
    }

    public void gotAccount(Activity act, ConnectionCallbackResult callback){
    	gotAccount(act, AUTH_TOKEN_TYPE, REQUEST_AUTHENTICATE, callback);
    }

    public void chooseAccount(Activity act, ConnectionCallbackResult callback){
    	chooseAccount(act, AUTH_TOKEN_TYPE, callback);
    }

	/**
	 * Started from onAuthToken once a token exists; the Drive calls run in doInBackground because
	 * they perform network I/O.
	 */
	class ApiClientAsyncTask extends AsyncTask<Void, Long, Boolean> {
		private Activity _activity;
		private ConnectionCallbackResult _callback;
		private int _failCode = 0;
		private ProgressDialog _progressDlg = null;
		
	    public ApiClientAsyncTask(Activity act, ConnectionCallbackResult callback) {
		  this._activity = act;
		  _callback = callback;
	    }
	    
	    @Override
		protected void onPreExecute() {
	    	_progressDlg = new ProgressDialog(_activity);
	    	_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	_progressDlg.setMessage(_activity.getString(R.string.msg_gdrive_connecting));
	    	_progressDlg.setIndeterminate(false);
	    	_progressDlg.setCancelable(false);
	    	// Consuming the Back key-down keeps the spinner on screen until the task ends.
	    	_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
						return true;
					}
					return false;
				}
	    		
	    	});	    	

	    	_progressDlg.show();

	    	
			super.onPreExecute();
		}
	    
		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d("TAG","in background");
			Boolean res = true;
		        try {
		        	//check if root and app folder are created
		        	About about = mServiceDrive.about().get().execute();
		        	_RootFolderId = about.getRootFolderId();
		        	
		        	Drive.Files.List files_list = mServiceDrive.files().list();
					// With the app name NearBig the query is: "<rootId>" in parents and
					// title='NearBig' and mimeType='application/vnd.google-apps.folder'.
					files_list.setQ("\"" + _RootFolderId + "\" in parents and title='" + mAppName + "' and mimeType='application/vnd.google-apps.folder'");
					FileList result = files_list.execute();
					List<File> items = result.getItems();
					// If several folders share the title, the first one returned is used.
					if(items.size() > 0){
						_AppFolderId = items.get(0).getId();	
					}
					
					if(_AppFolderId == null){
						File app_fold = createPublicFolder(mServiceDrive, null, mAppName);
						_AppFolderId = app_fold.getId();
					}

		        } catch (IOException e) {
		        	Log.e(TAG, "Drive connect failed", e);
		        	// The Boolean result stays true whatever happens, so onPostExecute decides by
		        	// checking whether _RootFolderId is null.
		        	_RootFolderId = null;
				}
				return res;
		    }
		

			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Exceptions from cancelling the dialog are swallowed so the callback still runs.
				if(_progressDlg != null){
					try{
						_progressDlg.cancel();
						_progressDlg = null;
					}catch(Exception e){}
				}
				
				if(_callback != null){
					// Success means the root id was read and the app folder was found or
					// created; any I/O failure clears the root id.
					if(_RootFolderId != null){
						_callback.onConnected(0);
					}else{
						_callback.onConnected(-1);
					}
				}
				
		    }
			
			@Override
			protected void onCancelled() {
				if(_progressDlg != null){
					try{
						_progressDlg.cancel();
						_progressDlg = null;
					}catch(Exception e){}
				}
				super.onCancelled();
			}
		}
	  
	/**
	 * Called by the base class after the token arrives; the task reports back through the same
	 * callback.
	 */
	@Override
	protected void onAuthToken(Activity act, ConnectionCallbackResult callback) {
		Log.d(TAG,"Received aut token succesfully");

		new ApiClientAsyncTask(act,callback).execute();

	}
	
    /**
     * Insert new permission.
     *
     * @param service Drive API service instance.
     * @param fileId ID of the file to insert permission for.
     * @param value User or group e-mail address, domain name or {@code null}
     *        "default" type.
     * @param type The value "user", "group", "domain" or "default".
     * @param role The value "owner", "writer" or "reader".
     * @return The inserted permission if successful, {@code null} otherwise.
     */
	public static Permission insertPermission(Drive service, String fileId,
            String value, String type, String role) {
    	Permission newPermission = new Permission();
    	newPermission.setValue(value);
    	newPermission.setType(type);
    	newPermission.setRole(role);
    
    	// An IOException is printed rather than thrown, so callers only see null.
    	Permission inserteds = null;
    	try {
    		inserteds = service.permissions().insert(fileId, newPermission).execute();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return inserteds;
    }
	
	/**
	 * Prefers the googledrive.com/host/ URL built from the file id when it resolves to HTTP 200,
	 * and otherwise falls back to webContentLink. Because it opens a network connection, it has to
	 * run off the UI thread.
	 */
	public static String getDirectDownloadLink(File f){
		String durl = "https://googledrive.com/host/" + f.getId();
		if(existsURL(durl) == false){
			durl = f.getWebContentLink();
		}
		return durl;
	}
	
	public static boolean existsURL(String URLName){
		return existsURL(URLName, 0);
	}
	
	/**
	 * try_times counts the redirects followed so far. Any exception gives false. Example: the
	 * first request answers 302 with Location B, and B answers 200, so the result is true with
	 * try_times at 1.
	 */
	private static boolean existsURL(String URLName, int try_times){
		boolean bRet = false;
		try {
			// These static setters turn off automatic redirects for every later HttpURLConnection
			// in the process, not only this one.
			HttpURLConnection.setFollowRedirects(false);
			HttpsURLConnection.setFollowRedirects(false);
			
			HttpURLConnection con =  (HttpURLConnection) 
					(new URL(URLName).openConnection());
			
			// On API 14 and 15 only the first request uses GET; redirected requests use HEAD.
			if(try_times == 0 && (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH 
					|| android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)){
				con.setRequestMethod("GET");
			}else{
				con.setRequestMethod("HEAD");
			}
			
			con.setUseCaches(true);
			con.setInstanceFollowRedirects(false);
			
			con.setReadTimeout(10000);
			con.setConnectTimeout(5000);
			con.connect();
			int respCode = con.getResponseCode();

			String new_url = con.getHeaderField("Location");

			// follow redirects manually, at most 5 times
			if(try_times < 5 && (respCode == 301 || respCode == 302) && new_url != null && !new_url.equals(URLName)){
				con.disconnect();
				bRet = existsURL(new_url, ++try_times);
			}else{
				con.disconnect();
				if(respCode == HttpURLConnection.HTTP_OK){
					bRet = true;
				}else{
					bRet = false;
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return bRet;
	}
	
	/**
	 * The uri is examined only when cType is the Drive type, thanks to short-circuit evaluation,
	 * so a null uri with another type returns false.
	 */
	public static boolean isDirectDownloadLink(int cType, String uri){
		if(cType == FileItem.FICLOUDE_GOOGLDRIVE && (uri.indexOf("https://googledrive.com/host/") == 0)){
			return true;
		}else{
			return false;
		}
	}
	
	
}

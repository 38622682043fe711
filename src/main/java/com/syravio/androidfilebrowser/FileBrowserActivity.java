/*
 * Lets the user pick photos, videos, documents, music or arbitrary files, or take a new photo or
 * video, and returns the chosen paths to the activity that started it. onCreate copies the intent
 * extras into fields and then either launches the camera at once (capture modes) or draws the
 * first screen through changeView. changeView branches on _fileExtFilter: it shows a category
 * menu, hands off to EzImagePicker, lists music from the media store, or browses directories
 * through loadFileList. Taps and checkboxes add to the shared lists _addedFileItems,
 * _checkedFileItems and _offFileItems. workDone or onActivityResult turns those lists into the
 * result intent, optionally going through a cloud upload activity first. The static launchPopup
 * shows the share menu that starts this screen with the matching filter extra.
 */
package com.syravio.androidfilebrowser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.MakeMessageActivity;
import com.melrenia.nearbig.PopupWebViewDialog;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.calendar.CalendarListActivity;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeUploadTask;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.CustomGallery;
import com.melrenia.nearbig.gallery.EzImagePicker;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Serves as the click listener for the music tab and search buttons, and as the dialog listener
 * for share-type and error dialogs opened through AndroidTools.
 */
public class FileBrowserActivity extends EzActivity implements OnClickListener, CustmDialogListener {
	
	/**
	 * Values for the returnTypeParameter extra; onCreate stores the value in _returnType.
	 */
	public static final int RETURN_TYPE_DEFAULT = 0;
	public static final int RETURN_TYPE_FILEITEM = 1;
	/**
	 * Chooses the row layout in createFileListAdapter. MULTI gives checkbox rows that toggle
	 * selection. SINGLE gives one button per row, and tapping that button returns its file at
	 * once.
	 */
	public static final int MULTI_SELECT_TYPE_MULTI = 0;
	public static final int MULTI_SELECT_TYPE_SINGLE = 1;
	
	/**
	 * Intent extra keys shared with callers. returnFileParameter carries an ArrayList<String> of
	 * paths in both directions: the caller's earlier picks come in through it and the final
	 * selection goes out through it.
	 */
	public static final String returnDirectoryParameter = "com.syravio.androidfilebrowser.directoryPathRet";
	public static final String returnFileParameter = "com.syravio.androidfilebrowser.filePathRet";
	/**
	 * Carries a long[] of database ids for saved group files the user unchecked. It is filled only
	 * for SELECT_TYPE_BUTTONONOFF.
	 */
	public static final String returnOffFileParameter = "com.syravio.androidfilebrowser.fileOffIDRet";
	/**
	 * Read into showHiddenFilesAndDirs. When true, the listing filter keeps entries even if they
	 * cannot be read.
	 */
	public static final String showCannotReadParameter = "com.syravio.androidfilebrowser.showCannotRead";
    public static final String startDirectoryParameter = "com.syravio.androidfilebrowser.directoryPath";
    public static final String selectTypeParameter = "com.syravio.androidfilebrowser.selectType";
    public static final String fileGroupParameter = "com.syravio.androidfilebrowser.fileGroupID";
    public static final String returnTypeParameter = "com.syravio.androidfilebrowser.returnType";
    public static final String multiSelectTypeParameter = "com.syravio.androidfilebrowser.multiSelectType";
    

	/**
	 * Key for the filter that changeView branches on. -1 shows the category menu and 0 (ETC)
	 * browses with no extension filter. The camera request codes 500 and 501 also arrive through
	 * this key and make onCreate launch the camera.
	 */
	public static final String fileExtFilterParameter = "com.syravio.androidfilebrowser.fileExtFilter";
	public static final int FILE_EXTFILTER_NONE = -1;
	public static final int FILE_EXTFILTER_IMAGE = 1;
	public static final int FILE_EXTFILTER_MOVIE = 2;
	public static final int FILE_EXTFILTER_MUSIC = 3;
	public static final int FILE_EXTFILTER_DOC = 6;
	/**
	 * DIR and SECKEY are set by callers. SECKEY limits file listings to "nms" files. In the two
	 * group management exec modes, both values also change the label on the left title button.
	 */
	public static final int FILE_EXTFILTER_DIR = 100000;
	public static final int FILE_EXTFILTER_NEARBIG_SECKEY = 100001;
	public static final int FILE_EXTFILTER_ETC = 0;
    
	
    /**
     * An intent with INTENT_ACTION_SELECT_FILE lets the listing filter include files. Any other
     * action leaves currentAction at SELECT_DIRECTORY, so only directories are listed and the
     * select-folder button stays visible.
     */
    public static final String INTENT_ACTION_SELECT_DIR = "com.syravio.androidfilebrowser.SELECT_DIRECTORY_ACTION";
    public static final String INTENT_ACTION_SELECT_FILE = "com.syravio.androidfilebrowser.SELECT_FILE_ACTION";
    /**
     * Also used as request codes for EzImagePicker: the image pick uses 1 and the movie pick uses
     * 2. onActivityResult branches on these codes.
     */
    private static final int SELECT_DIRECTORY = 1;
    private static final int SELECT_FILE = 2;
    
    /**
     * DEFAULT returns the tapped file at once. BUTTON and BUTTONONOFF show checkboxes and open a
     * tapped file in another app. BUTTONONOFF also preloads the group's saved files as checked and
     * reports the ones the user unchecked.
     */
    public static final int SELECT_TYPE_DEFAULT = 0;
    public static final int SELECT_TYPE_BUTTON = 1;
    public static final int SELECT_TYPE_BUTTONONOFF = 2;
    
    private static final String LOGTAG = "F_PATH";
    
    /**
     * Holds the current path split on "/". An absolute path starts with an empty segment, so
     * "/storage/emulated" becomes ["", "storage", "emulated"], and updateCurrentDirectoryTextView
     * joins it back as "/storage/emulated/".
     */
    ArrayList<String> pathDirsList = new ArrayList<String>();
    /**
     * Every adapter built in createFileListAdapter wraps this same list object. Code changes it in
     * place with clear and add, then calls notifyDataSetChanged, instead of building a new list.
     */
    private List<FBItem> fileList = new ArrayList<FBItem>();
    /**
     * Null means the top level: the storage root list when browsing, or the folder overview in
     * music folder mode.
     */
    private File _currentDirPath = null;
    /**
     * Index 0 is primary external storage. Index 1 is the first existing directory named in
     * SECONDARY_STORAGE, or null. Row positions in the storage root list index into this array.
     */
    private File[] _sdCardDir = null;
    private boolean showHiddenFilesAndDirs = true;
    private int _selectType = SELECT_TYPE_DEFAULT;
    private int _fileExtFilter = -1;
    private long _fileGroupID = -1;
    private int _returnType = RETURN_TYPE_DEFAULT;
    private int _multiSelectType = MULTI_SELECT_TYPE_MULTI;
 
    private String chosenFile;
    ArrayAdapter<FBItem> adapter;
    
    boolean _customTitleSupported = false;
    long _limitSize = -1;
    
	/**
	 * With _shareCloud equal to 1, the user must choose a share type before the activity finishes.
	 * -9 in _cloudTarget means no type has been chosen yet; the selector dialog with id 999 sets
	 * it.
	 */
	private int _shareCloud = 0;
    private int _cloudTarget = -9;
    private int _showAttachMenu = 0;
    
    private int _musicOrderType = 0; //0: all, 1: by folder, 2: recently added
    /**
     * Set once the music tab buttons and the search box have their listeners, so later changeView
     * calls only refresh the tab highlight and the list.
     */
    private boolean _musicViewReady = false;
    
    
    /**
     * Four selection lists. _checkedFileItems holds paths that show as checked. _savedFileItems
     * maps each saved group file path to its database id. _offFileItems holds ids of saved files
     * that were unchecked. _addedFileItems holds the paths that will be returned.
     */
    ArrayList<String> _checkedFileItems = new ArrayList<String>();
    Hashtable<String, Long>    _savedFileItems = new Hashtable<String, Long>();
    ArrayList<Long>  _offFileItems = new  ArrayList<Long>();
    ArrayList<String> _addedFileItems = new ArrayList<String>();
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	
    	// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
    	NMConfiguration conf = NMConfiguration.getInstance(this);
    	if(conf.getScreenMode()==1)
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	else if(conf.getScreenMode()==2)
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	else
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	
    	
        // getAction() is called on the result directly, so the launching intent must carry an
        // action.
        Intent thisInt = this.getIntent();
        currentAction = SELECT_DIRECTORY;
        if (thisInt.getAction().equalsIgnoreCase(INTENT_ACTION_SELECT_FILE))
        {
            Log.d(LOGTAG, "SELECT ACTION - SELECT FILE");
            currentAction = SELECT_FILE;
        }
        
        // All extras are read before super.onCreate because the branch below picks the theme, and
        // the theme has to be set before super.onCreate and setContentView.
        showHiddenFilesAndDirs = thisInt.getBooleanExtra(showCannotReadParameter, true);
        _execMode = thisInt.getIntExtra("_execMode", 0);
        _selectType = thisInt.getIntExtra(selectTypeParameter, SELECT_TYPE_DEFAULT);
        _fileExtFilter = thisInt.getIntExtra(fileExtFilterParameter, -1);
        _fileGroupID = thisInt.getLongExtra(fileGroupParameter, -1);
        _limitSize = thisInt.getLongExtra("limitSize", -1);
        _returnType = thisInt.getIntExtra(returnTypeParameter, RETURN_TYPE_DEFAULT);
        
        _shareCloud = thisInt.getIntExtra("shareCloud", 0); 
        _showAttachMenu = thisInt.getIntExtra("ezgallery.set.showattach", 0);
        _multiSelectType = thisInt.getIntExtra(multiSelectTypeParameter, MULTI_SELECT_TYPE_MULTI);
        
        // Paths the caller passes back in replace the empty checked list, so those rows show as
        // already checked.
        ArrayList<String> prevAddedItem = thisInt.getStringArrayListExtra(returnFileParameter);
        if(prevAddedItem!=null)
        	_checkedFileItems = prevAddedItem;
                
        
        // Capture mode uses a transparent layout so only the camera app is visible. The output
        // file is named "camera_" plus the time in yyyyMMdd_HHmmss format plus ".jpg", inside the
        // NMConfiguration share directory.
        if(_fileExtFilter==CAMERA_CAPTURE_IMAGE)
        {	
	    	this.setTheme(R.style.Theme_Transparent);
	    	super.onCreate(savedInstanceState);
	    	setContentView(R.layout.layout_transparent);
	    	
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    	String timeStamp = sdf.format(new Date());
	    	
	    	
	    	String url = "camera_"+timeStamp+".jpg"; 
	    	
	    	Uri captureUri = Uri.fromFile(new File(NMConfiguration.getInstance(this).getNearFileSFDirPath(), url));
	    	// The target path is stored under CamerCaptureURI. onActivityResult reads it back from
	    	// there to scan and return the captured file.
	    	PropertyUtil.getInstance(this).setProperty(CamerCaptureURI, captureUri.getPath());
        	
        	_bUserRequestedAction = true;
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        // FileProvider turns the file into a content uri for the camera app. The authority
	        // string must match a provider declared for this app, or getUriForFile throws.
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.melrenia.nearbig.fileprovider", new File(captureUri.getPath())));
	        intent.putExtra("return-data", false);
	        
	        // The request code equals the filter value, and onActivityResult matches on that
	        // value.
	        startActivityForResult(intent, CAMERA_CAPTURE_IMAGE);
        }
        else if(_fileExtFilter==CAMERA_CAPTURE_VIDEO)
        {	
	    	this.setTheme(R.style.Theme_Transparent);
	    	super.onCreate(savedInstanceState);
	    	setContentView(R.layout.layout_transparent);
	    	
	    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    	String timeStamp = sdf.format(new Date());
	    	
	    	
	    	String url = "camera_"+timeStamp+".mp4"; 
	    	
	    	Uri captureUri = Uri.fromFile(new File(NMConfiguration.getInstance(this).getNearFileSFDirPath(), url));
	    	PropertyUtil.getInstance(this).setProperty(CamerCaptureURI, captureUri.getPath());
        	
        	_bUserRequestedAction = true;
	        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	        // Video quality 1 asks the camera for its high quality setting. The output is an
	        // ".mp4" file with the same naming scheme as photos.
	        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.melrenia.nearbig.fileprovider", new File(captureUri.getPath())));
	        intent.putExtra("return-data", false);
	        
	        startActivityForResult(intent, CAMERA_CAPTURE_VIDEO);
        }
        else
        {	
	        // The custom title has to be requested before super.onCreate. If the request fails,
	        // _customTitleSupported stays false and neither title button gets a label or a
	        // listener.
	        this.setTheme(R.style.custom_titlebar);
	        _customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.filebrowser_layout);
	        
	        if ( _customTitleSupported ) {
	        	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);								
				Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
				btnLeft.setText( R.string.lb_close);
	            // The later setText wins, so the left button shows the browser title unless a
	            // group management mode replaces it below.
	            btnLeft.setText( R.string.lb_sharefilebrowser_title );
	            
	            if((_execMode==EXEC_GROUP_MGMT_INFO) ||
	               (_execMode==EXEC_GROUP_MGMT_VIEW)){
	            	if(_fileExtFilter==FILE_EXTFILTER_DIR)
	            		btnLeft.setText( R.string.lb_seckey_fileout );
	            	else if(_fileExtFilter==FILE_EXTFILTER_NEARBIG_SECKEY)
	            		btnLeft.setText( R.string.lb_seckey_filein );
	            }
	            	   
	            
	            btnLeft.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
	            
	           
	            
				Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
	             
	            // Upload and group management modes label the right button as a confirm button.
	            // Every other mode labels it as a share button.
	            if((_execMode==EXEC_CLOUD_UPLOAD) ||(_execMode==EXEC_GROUP_MGMT_INFO) ||  (_execMode==EXEC_GROUP_MGMT_VIEW))
	            	btnRight.setText( R.string.lb_ok );
	            else
	            	btnRight.setText( R.string.lb_common_shared );	      	
				btnRight.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {		
						// Hides the soft keyboard left open by the music search box before the
						// activity moves on.
						EditText edSearch = (EditText)findViewById(R.id.edtSearch);
						if(edSearch!=null)
						{
							InputMethodManager imm = (InputMethodManager)getSystemService(
				      	          Context.INPUT_METHOD_SERVICE);
				      	      imm.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);
						}
						
	    				// On the first tap with sharing enabled, the user is asked for a target
	    				// through dialog 999. The choice arrives in onDialogButtonClick, which
	    				// calls workDone. Once a target is set, the tap calls workDone directly.
	    				if((_shareCloud==1) && (_cloudTarget==-9)){
	    					AndroidTools.showShareTypeSelector(FileBrowserActivity.this, 999, false, false, FileBrowserActivity.this);
	    				}   				    				
	    				else
	    					workDone();
						
					}
				});
				       
	        }
	        
	        
	        // Every row in the group's file cursor is recorded with its id and marked as checked.
	        // Unchecking one of these later puts its id in _offFileItems instead of just dropping
	        // the path. The loop reads until the cursor is past its last row.
	        if(_fileGroupID>0 && _selectType==SELECT_TYPE_BUTTONONOFF)
	        {
	        	Cursor c = MoimDBAdapter.getInstance(this).getSGroupFiles(_fileGroupID);
	        	int idxId = c.getColumnIndex("_id");
	    		int idxPath = c.getColumnIndex("path");
	        	while(!c.isAfterLast())
	        	{
	        		String fpath = c.getString(idxPath);
	        		_savedFileItems.put(fpath, c.getLong(idxId));
	        		_checkedFileItems.add(fpath);
	        		c.moveToNext();
	        	}
	        	c.close();
	        }
	        
	        // Storage roots are found once. SECONDARY_STORAGE holds paths separated by colons; for
	        // example, "/mnt/a:/mnt/b" where only /mnt/b exists makes /mnt/b the second root.
	        if(_sdCardDir==null){
		        _sdCardDir = new File[2];
		        _sdCardDir[0] = Environment.getExternalStorageDirectory();
		        _sdCardDir[1] = null;
		        String allStorage = System.getenv("SECONDARY_STORAGE");
		        if(allStorage!=null){
			        String[] tokDir = allStorage.split(":");
			        for(int it = 0; it<tokDir.length; it++)
			        {
			        	if(new File(tokDir[it]).isDirectory()){
			        		_sdCardDir[1] = new File(tokDir[it]);
			        		break;
			        	}
			        }
		        }
	        }
	        
	        // Draws the first screen for the current filter. With no filter extra, that is the
	        // category menu.
	        this.changeView();
        }	 
    }
    /**
     * Static, so every instance shares it. onCreate sets it on each launch, and initializeButtons
     * and the filename filter read it.
     */
    private static int currentAction = -1;
    /**
     * Used both as request codes and as filter values: launchPopup puts them into
     * fileExtFilterParameter to start capture mode.
     */
    public final static int CAMERA_CAPTURE_IMAGE = 500;
	public final static int CAMERA_CAPTURE_VIDEO = 501;
	public final static String CamerCaptureURI = "filebrowser.camerCaptureURI";
    
	@Override
	public void onDialogButtonClick(int id, int btnType) {
		// Dialog 999 is the share-type selector; the button type becomes the cloud target, and
		// workDone acts on it.
		if(id==999){
			_cloudTarget = btnType;
			workDone();
			
		}else if(id ==401){

			String url = "https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done";
			PopupWebViewDialog createChannelDialog = new PopupWebViewDialog(this, url);
		 	    
		 	createChannelDialog.show();
		}
	}
	@Override
	public void onDialogCancel() {
		// In capture modes the layout is transparent and there is no list behind it, so cancelling
		// the selector ends the activity.
		if(_fileExtFilter==CAMERA_CAPTURE_IMAGE || _fileExtFilter==CAMERA_CAPTURE_VIDEO){
			finish();
		}	
	}
	
	/**
	 * A non-negative target starts the matching cloud upload activity with _addedFileItems, under
	 * request code 900. The start is posted 250 ms later on a Handler on this thread. A
	 * non-negative target that matches none of the three types does nothing. A negative target
	 * builds the result and finishes here.
	 */
	private void workDone(){
		if(_cloudTarget>=0){

			if(_cloudTarget==SHARETYPE_GDRIVE){
				
				final Intent i = new Intent(this,
						GoogleDriveLinkActivity4Direct.class);
				i.putExtra("_cloudDirectUploadItem", _addedFileItems);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivityForResult(i, 900);
					}
				}, 250);
			}else if(_cloudTarget==SHARETYPE_DROPBOX){
				
				final Intent i = new Intent(this,
						DropBoxLinkActivity4Direct.class);
				i.putExtra("_cloudDirectUploadItem", _addedFileItems);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivityForResult(i, 900);
					}
				}, 250);
			}else if(_cloudTarget==SHARETYPE_OONEDRIVE){
				
				final Intent i = new Intent(this,
						OneDriveLinkActivity4Direct.class);
				i.putExtra("_cloudDirectUploadItem", _addedFileItems);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivityForResult(i, 900);
					}
				}, 250);
			}
			
		}else
		{
			Intent retIntent = new Intent();
			
			// After an image capture with the attach share type, the paths also go out as a
			// String[] under the gallery keys, so the caller can read the result like a gallery
			// pick.
			if(_fileExtFilter==CAMERA_CAPTURE_IMAGE &&
			  _cloudTarget==SHARETYPE_ATTACH)
			{
				retIntent.putExtra("ezgallery.return.sharetype", _cloudTarget);
				retIntent.putExtra("ezgallery.return.paths", _addedFileItems.toArray(new String[0]) );
				retIntent.putExtra(FileBrowserActivity.returnFileParameter, _addedFileItems);
			}
			else{
				retIntent.putExtra(returnFileParameter, _addedFileItems);
				StringBuilder fList = new StringBuilder();
				
				// Intent.putExtra accepts a long[] directly, so the list of Long ids is copied
				// element by element into a primitive array.
				if(_selectType==SELECT_TYPE_BUTTONONOFF){
					long[] result = new long[_offFileItems.size()];
  
					for(int i=0; i<_offFileItems.size(); i++){
						result[i]=_offFileItems.get(i);
					}
					retIntent.putExtra(returnOffFileParameter,result);
				}
			}			
		 	
	    	setResult(RESULT_OK, retIntent);
	        finish();
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        // Only the superclass handles the change; the orientation branches are empty.
        super.onConfigurationChanged(newConfig);              
        
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	
        }

    }
  
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo) 
    {
        // Inflates the file-type filter menu; onContextItemSelected handles each choice.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        getMenuInflater().inflate(R.menu.file_filter_menu, menu);                
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        super.onContextItemSelected(item);                
        // Maps the chosen menu id to a filter and redraws. An id outside these five keeps the old
        // filter, but the view is still redrawn.
        int mid = item.getItemId();

        if(mid==R.id.ff_all)
        	_fileExtFilter = -1;
        else if(mid==R.id.ff_image)
        	_fileExtFilter = FILE_EXTFILTER_IMAGE;
        else if(mid==R.id.ff_mov)
        	_fileExtFilter = FILE_EXTFILTER_MOVIE;
        else if(mid==R.id.ff_music)
        	_fileExtFilter = FILE_EXTFILTER_MUSIC;
        else if(mid==R.id.ff_doc)
        	_fileExtFilter = FILE_EXTFILTER_DOC;
        
       
        changeView();
        
        return true;
    }
    
    
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Results come from EzImagePicker (codes 1 and 2), the camera (500, 501) and a cloud
    	// upload (900). Each successful pick ends in setResult and finish.
    	super.onActivityResult(requestCode, resultCode, data);
    	
	    if(resultCode==RESULT_OK)
    	{
    		if(requestCode==SELECT_DIRECTORY)
	   		{
	    		// If the picker result carries "_cloudActionTo" or the attach share type, it is
	    		// passed to the caller unchanged.
	    		int shareType = data.getIntExtra("ezgallery.return.sharetype", -1);
	    		
	    		if(data.hasExtra("_cloudActionTo") || shareType==SHARETYPE_ATTACH){
	   				setResult(RESULT_OK, data);
	   			}else{
	   				Intent retIntent = new Intent();  	
			    	// DEFAULT select type expects one path under "single_path". Other types expect
			    	// a String[] under "ezgallery.return.paths", which must be present for the
			    	// loop to run.
			    	if(_selectType==SELECT_TYPE_DEFAULT)
			    	{
				        String file_path = data.getStringExtra("single_path");		    
				        _addedFileItems.add(file_path);
				        
			    	}
			        else{		        
			        	String[] all_path = data.getStringArrayExtra("ezgallery.return.paths");
			        	for(int i=0; i<all_path.length; i++){
			        		_addedFileItems.add(all_path[i]);
			        	}
			        }
			        
			    	retIntent.putExtra(returnFileParameter, _addedFileItems);
		     
			    	int useThumb = data.getIntExtra("ezgallery.return.usethumb", 0);			    		
		    		retIntent.putExtra("ezgallery.return.usethumb", useThumb);
				    		
				    // In BUTTONONOFF mode, unchecked saved ids go back with the new paths, as in
				    // workDone.
				    if(_selectType==SELECT_TYPE_BUTTONONOFF){
				    	long[] result = new long[_offFileItems.size()];
				  
						for(int i=0; i<_offFileItems.size(); i++){
							result[i]=_offFileItems.get(i);
						}
						retIntent.putExtra(returnOffFileParameter,result);
					}
			    	
			        setResult(RESULT_OK, retIntent);
	   			}
		               
		        finish();
	   		}
    		else if(requestCode==SELECT_FILE) 
	   		{    
    			// Code 2 is the movie pick. Each returned CustomGallery item contributes its
    			// sdcardPath, and the list must be present.
    			if(data.hasExtra("_cloudActionTo")){
    				setResult(RESULT_OK, data);		        	
		        }
    			else {
    				ArrayList<CustomGallery> listVideos = data.getParcelableArrayListExtra("ezgallery.return.items");
    				int useThumb = data.getIntExtra("ezgallery.return.usethumb", 0);
    				
    				for(final CustomGallery cgitem : listVideos){
    					_addedFileItems.add(cgitem.sdcardPath);
    				}
    				
		        	Intent retIntent = new Intent(); 
				    retIntent.putExtra(returnFileParameter, _addedFileItems);	
				    retIntent.putExtra("ezgallery.return.usethumb", useThumb);
				    setResult(RESULT_OK, retIntent);
		        }
    			
                finish();               
	   		} 
    		else if(requestCode==CAMERA_CAPTURE_IMAGE || requestCode==CAMERA_CAPTURE_VIDEO) 
    		{
    			// Reads back the path stored in onCreate. The scan broadcast makes the media store
    			// index the new file.
    			String savedImagePath = PropertyUtil.getInstance(this).getProperty(CamerCaptureURI);
    			
    			Uri uri = Uri.parse("file://" + savedImagePath);
    	        Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    	        i.setData(uri);
    	        this.sendBroadcast(i);
                
                File sFile = new File(savedImagePath);
                
                // Only a file that exists on disk is added; otherwise the activity ends as
                // cancelled.
                if(sFile.exists()){
                	_addedFileItems.add(savedImagePath);
                	
                	// This early return skips the filter reset at the end of this method. The
                	// filter therefore still holds the camera value, and onDialogCancel can finish
                	// the activity if the selector is dismissed.
                	if(_shareCloud==1  && _cloudTarget==-9 ){
                		AndroidTools.showShareTypeSelector(this, 999, (requestCode==CAMERA_CAPTURE_VIDEO), (_showAttachMenu==1), this);
                		return;
			    	}
                	else{
                		Intent retIntent = new Intent(); 
	    				retIntent.putExtra(returnFileParameter, _addedFileItems);	
	    				setResult(RESULT_OK, retIntent);
	                       
	    				retIntent.putExtra("ezgallery.return.usethumb", 1);
	    				
	    				 finish();
	                }
                }
	    		else{
	    			setResult(Activity.RESULT_CANCELED);
	                finish();
	    		}
                
    		}
    		else if(requestCode==900)
    		{
    			// Code 900 is the cloud upload return. An error message is taken only for the
    			// YOUTUBE target and for the OONEDRIVE target when "retcode" is 1. An empty or
    			// missing message counts as success, and data is passed through.
    			String err_msg = null;
    			
    			if(_cloudTarget ==SHARETYPE_YOUTUBE){
    				err_msg = data.getStringExtra(YouTubeUploadTask.YOUTUBE_ERROR_MSG);
    			}else if(_cloudTarget ==SHARETYPE_OONEDRIVE){
    				int retcode =data.getIntExtra("retcode", 0);
    				if(retcode==1){
    					err_msg = data.getStringExtra("message");
    				}
    				
    			}
    			
				if(err_msg!=null && err_msg.length()>0){
					int errtype= data.getIntExtra(YouTubeUploadTask.YOUTUBE_ERROR_TYPE, -1);
					// Error type 401 opens dialog 9002 with a button id of 401, which
					// onDialogButtonClick turns into the web page popup. Other errors get a plain
					// message dialog.
					if(errtype==401){
						AndroidTools.showCustomDialog(this, 9002, 401, getResources().getString(R.string.msg_error_youtube_signup_required) ,this);
					}else{
						AndroidTools.showCustomDialog(this, 9001, err_msg);
					}
    			}
				else{
					setResult(RESULT_OK, data);
    		
        			finish();
				}
				
    		} 
	    	
    	}
	    else if(requestCode==SELECT_DIRECTORY || requestCode==SELECT_FILE || requestCode>=CAMERA_CAPTURE_IMAGE)
	   		{
	    			setResult(Activity.RESULT_CANCELED);
	    			finish();
	   		}
	    
	    // Reset to -1 after every result except the early return above, so later row taps treat
	    // the list as the category menu again.
	    _fileExtFilter = -1;
    }
   
    private void changeView() 
    {
       
    	// The five category rows follow the resource array order. onItemClick maps position 0 to
    	// images, 1 to movies, 2 to documents and 3 to music, and any other position to the
    	// unfiltered browser. These rows are made with canRead false, so their filePath stays
    	// null.
    	if(_fileExtFilter==-1)
        {
    		
    		fileList.clear();
    		String[] alMenu = getResources().getStringArray(R.array.menu_sharefilebrowser);
    		
    		fileList.add(0, new FBItem(alMenu[0], R.drawable.ftype_img, false));
    		fileList.add(1, new FBItem(alMenu[1], R.drawable.ftype_avi, false));
    		fileList.add(2, new FBItem(alMenu[2], R.drawable.ftype_txt, false));
    		fileList.add(3, new FBItem(alMenu[3], R.drawable.ftype_mp3, false));
    		fileList.add(4, new FBItem(alMenu[4], R.drawable.ftype_un, false));
    		
    		createFileListAdapter();
    		initializeButtons();
            initializeFileListView();
           
            // Nothing on the category menu can be confirmed, so the right button and the path bar
            // are hidden.
            findViewById(R.id.ctbar_btnright).setVisibility(View.GONE);	
            findViewById(R.id.layoutDefaultNavi).setVisibility(View.GONE);
        }
        else if(_fileExtFilter==FILE_EXTFILTER_IMAGE)
        {
        	// Images are picked by EzImagePicker. Select type 0 asks for a single pick and any
        	// other type for multiple picks. The result comes back under request code
        	// SELECT_DIRECTORY.
        	Intent i = new Intent(FileBrowserActivity.this, EzImagePicker.class);
			if(_selectType == 0) 
		    	i.setAction("ez.ACTION_PICK");
		    else
		    	i.setAction("ez.ACTION_MULTIPLE_PICK");
			
			i.putExtra("_execMode", _execMode);
			i.putExtra("ezgallery.set.showattach", _showAttachMenu);
			i.putExtra("shareCloud", _shareCloud);
			
			FileBrowserActivity.this.startActivityForResult(i,
					SELECT_DIRECTORY);
        }
        else if(_fileExtFilter==FILE_EXTFILTER_MOVIE)
        {
        	// Movies use the same picker with target 1 and the size limit from the intent. The
        	// result comes back under request code SELECT_FILE.
        	Intent i = new Intent(FileBrowserActivity.this, EzImagePicker.class);
			if(_selectType == 0) 
		    	i.setAction("ez.ACTION_PICK");
		    else
		    	i.setAction("ez.ACTION_MULTIPLE_PICK");
			
			i.putExtra("ezgallery.set.target", 1);
			i.putExtra("limitSize", _limitSize);
			i.putExtra("shareCloud", _shareCloud);
			i.putExtra("_execMode", _execMode);
			
			FileBrowserActivity.this.startActivityForResult(i,
					SELECT_FILE);
        }
        else if(_fileExtFilter==FILE_EXTFILTER_MUSIC)
        {
        	// The tab buttons are looked up on every call because their highlight and text change
        	// with _musicOrderType.
        	final LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.layout_button);
            Button btnF0 = (Button)buttonLayout.findViewById(R.id.btnTF0);
            Button btnF1 = (Button)buttonLayout.findViewById(R.id.btnTF1);
            Button btnF2 = (Button)buttonLayout.findViewById(R.id.btnTF2);
            LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);
        	
			if(!_musicViewReady)
			{
				// The one-time setup wires the three tab buttons and the search button to this
				// activity's onClick.
				_musicViewReady = true;
	            createFileListAdapter();
	    		initializeButtons();
	            initializeFileListView();
	           
	            findViewById(R.id.ctbar_btnright).setVisibility(View.GONE);	
	            findViewById(R.id.layoutDefaultNavi).setVisibility(View.GONE);
				
				buttonLayout.setVisibility(View.VISIBLE);
				
				btnF0.setOnClickListener(this);
				btnF0.setText(getString(R.string.lb_common_allview));
				btnF1.setOnClickListener(this);	
				btnF1.setText(getString(R.string.lb_gallery_orderbyfolder));
				btnF2.setOnClickListener(this);
				btnF2.setText(getString(R.string.lb_sharefilebrowser_newadded));
				
				EditText edSearch = (EditText)findViewById(R.id.edtSearch);
				edSearch.setHint(R.string.lb_sharefilebrowser_searchnumsicname);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(
	      	          Context.INPUT_METHOD_SERVICE);
	      	      imm.hideSoftInputFromWindow(edSearch.getWindowToken(), 0);
	      	      
				Button btnSearch = (Button)findViewById(R.id.btnSearch);
				btnSearch.setOnClickListener(this);
				btnSearch.requestFocus();
				
			}
			
			
			
			findViewById(R.id.ctbar_btnright).setVisibility(View.VISIBLE);
			
			// Order 0 shows all tracks with search. Order 1 hides search at the folder overview,
			// and once inside a folder it changes the tab's text to the back label. Order 2 shows
			// recently added tracks.
			if(_musicOrderType==0){
				layoutSearch.setVisibility(View.VISIBLE);
				btnF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
				btnF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
				btnF2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
				btnF1.setText(getString(R.string.lb_gallery_orderbyfolder));
				
				btnF0.setSelected(true);
				btnF1.setSelected(false);
				btnF2.setSelected(false);
				
			}else if(_musicOrderType==1){
				btnF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
				btnF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
				btnF2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
				
				if(_currentDirPath==null){
					layoutSearch.setVisibility(View.GONE);
					btnF1.setText(getString(R.string.lb_gallery_orderbyfolder));
				}
				else{
					layoutSearch.setVisibility(View.VISIBLE);
					btnF1.setText(getString(R.string.lb_gallery_orderbyfolderPrev));
				}
				
				btnF0.setSelected(false);
				btnF1.setSelected(true);
				btnF2.setSelected(false);
			}else{
				btnF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
				btnF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
				btnF2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
				
				btnF0.setSelected(false);
				btnF1.setSelected(false);
				btnF2.setSelected(true);
			}
			
			// The list is emptied and refilled from the media store with no search key.
			fileList.clear();
			adapter.notifyDataSetChanged();
			searchMusic(null);
        }
        else 
        {
	        // Browsing mode. When a directory is already set, a valid start directory from the
	        // intent replaces it, and the path is split again. When it is null, loadFileList shows
	        // the storage root list.
	        if (_currentDirPath != null)
	        {
	            setInitialDirectory();
	            parceDirectoryPath();
	            Log.d(LOGTAG, _currentDirPath.getAbsolutePath());
	        }
        	
            loadFileList();            
            
            createFileListAdapter();
            initializeButtons();            
            initializeFileListView();
            updateCurrentDirectoryTextView();
            
            findViewById(R.id.ctbar_btnright).setVisibility(View.VISIBLE);
        }
        
        // Both group management modes always hide the right button, whatever branch ran above.
        if(_execMode==EXEC_GROUP_MGMT_INFO || _execMode==EXEC_GROUP_MGMT_VIEW)
        	findViewById(R.id.ctbar_btnright).setVisibility(View.GONE);
    }
    
    /**
     * Builds a SQL selection for the media store. Quotes in the key are doubled, so rock'n becomes
     * '%rock''n%' inside the LIKE. Order 2 adds date_added greater than the current epoch seconds
     * minus 604800, which is seven days.
     */
    private void searchMusic(String searchKey)
    {
    	String searchW = null;
        if(searchKey!=null)
        	searchW = "_display_name like '%"+searchKey.replace("'", "''")+"%'";
        if(_musicOrderType==2){
        	if(searchW==null)
        		searchW= "date_added>"+(System.currentTimeMillis()/1000-604800);
        	else
        		searchW = searchW + " AND " + "date_added>"+(System.currentTimeMillis()/1000-604800);
        }
        
        ContentResolver resolver = getContentResolver();
    	// The folder overview selects distinct replace(_data, _display_name, '') values; for
    	// "/music/a.mp3" that is "/music/". Each folder then gets a count of tracks whose path
    	// starts with it. Tracks in subfolders are counted too.
    	if(_musicOrderType==1){
    		if(_currentDirPath==null)
    		{
    			String[] folderColumn = {"distinct replace(_data, _display_name, '')"};
        	    Cursor folderListCursor = resolver.query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI  , folderColumn  , null  , null , null);
        	    if ( ( null != folderListCursor ) && ( 0 < folderListCursor.getCount() ) ) {
        	        String where = "_data like ?";
        	        folderListCursor.moveToFirst();
        	        while ( ! folderListCursor.isAfterLast() ) {
        	            String folder = folderListCursor.getString( 0 );
        	            String[] whereArgs = { folder + "%" };
        	            Cursor audioCursor = resolver.query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , new String [] { "count(*) AS count" } , where  , whereArgs  , null);
        	            audioCursor.moveToFirst();
        	            // The three-argument FBItem keeps the count in inFiles, and toString shows
        	            // it next to the folder name.
        	            fileList.add(new FBItem(folder, R.drawable.ftype_dir, audioCursor.getInt(0)));
        	            audioCursor.close();
        	            folderListCursor.moveToNext();
        	        }
        	    }
        	    if ( null != folderListCursor ) folderListCursor.close();
        	    Collections.sort(fileList, new ItemFileNameComparator());
    		}
    		else
    		{
    		    // Inside a folder, the tracks whose path starts with that folder are listed, with
    		    // the search condition added when present. ALBUM_ID goes into the icon field, and
    		    // the adapter later loads album art with it.
    		    String[] proj = {  MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.DISPLAY_NAME , MediaStore.Audio.Media.SIZE  };
    		    String where = "_data like ?";
    		    if(searchW!=null)
    	        	where = where + " AND " + searchW;
    		    
    		    String[] whereArgs = { _currentDirPath.getAbsolutePath() + "%" };
	    		Cursor musiccursor =  resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ,proj, where  , whereArgs  , null);
		    
			    musiccursor.moveToFirst();
			    int i=0;
			    while (!musiccursor.isAfterLast()) {
			    	  fileList.add(i++, new FBItem(musiccursor.getString(1), musiccursor.getInt(0)));
			          musiccursor.moveToNext();
			    }
	    		musiccursor.close();
    		}
    		
    	}else{

    		
            String[] proj = {  MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA,MediaStore.Audio.Media.DISPLAY_NAME , MediaStore.Audio.Media.SIZE  };
        
        	// All tracks, or recent ones under order 2, sorted by display name. The search
        	// selection may be null, which matches every track.
        	Cursor musiccursor =  resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI ,proj, searchW  , null  , MediaStore.Audio.Media.DISPLAY_NAME+" ASC");
	    
		    musiccursor.moveToFirst();
		    int i=0;
		    while (!musiccursor.isAfterLast()) {
		    	  fileList.add(i++, new FBItem(musiccursor.getString(1), musiccursor.getInt(0)));
		          musiccursor.moveToNext();
		    }
    		musiccursor.close();
        }
				
		adapter.notifyDataSetChanged();
    }
    
    private void refreshListView() 
    {
        // Builds a fresh adapter over fileList, attaches it again and updates the path bar.
        createFileListAdapter();
        initializeFileListView();
        updateCurrentDirectoryTextView();
    }
    
    private void setInitialDirectory()
    {
        // The start directory from the intent is used only if it names an existing directory.
        String requestedStartDir = getIntent().getStringExtra(startDirectoryParameter);
        if(requestedStartDir!=null && requestedStartDir.length()>0)     
        {
            File tempFile = new File(requestedStartDir);
            if(tempFile.isDirectory())            
            	_currentDirPath = tempFile;
        }
        	
        if(_currentDirPath==null)
        {
	        // The fallback is the parent of external storage when that storage can be read,
	        // otherwise the filesystem root.
	        if(Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canRead())
	        	_currentDirPath = Environment.getExternalStorageDirectory().getParentFile();
	        else
	        	_currentDirPath = new File("/");
        }
    }
    
    private void parceDirectoryPath()
    {
    	pathDirsList.clear();
    	
        // Java's split drops trailing empty strings, so "/" gives an empty list.
        // updateCurrentDirectoryTextView then shows "/" and disables the up button.
        String pathString = _currentDirPath.getAbsolutePath();
        String[] parts = pathString.split("/");
        int i = 0;
        while(i < parts.length) 
        {
            pathDirsList.add(parts[i]);
            i++;
        }
    }    
       
    private void initializeButtons()
    {  
    	// Search belongs to the music view only, so it is hidden whenever the buttons are set up
    	// again.
    	LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);
    	layoutSearch.setVisibility(View.GONE);
    	
        Button upDirButton = (Button) this.findViewById(R.id.upDirectoryButton);
        upDirButton.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View v)     
            {
                Log.d(LOGTAG, "onclick for upDirButton");
                // Going up trims the path and clears fileList, then the directory is listed again
                // and the view refreshed.
                loadDirectoryUp();
                loadFileList();
                adapter.notifyDataSetChanged();
                updateCurrentDirectoryTextView();
            }
        });
        
        Button selectFolderButton = (Button) this.findViewById(R.id.selectCurrentDirectoryButton);
        // The select-folder button is shown only in directory mode. It returns the current
        // directory through returnDirectoryFinishActivity.
        if (currentAction == SELECT_DIRECTORY)
        {

        	selectFolderButton.setOnClickListener(new OnClickListener() 
	        {
	            public void onClick(View v)
	            {
	                Log.d(LOGTAG, "onclick for selectFolderButton");
	                returnDirectoryFinishActivity();
	            }
	        });
        }
        else
        	selectFolderButton.setVisibility(View.GONE);
    }
    
    /**
     * Cuts the path just before the last segment's last occurrence, so "/a/b/c" with segment "c"
     * becomes "/a/b". A storage root is pushed as one full path; going up from it leaves an empty
     * path, and loadFileList shows the storage root list again.
     */
    private void loadDirectoryUp()
    {
        // present directory removed from list
        String s = pathDirsList.remove(pathDirsList.size() - 1);
        // path modified to exclude present directory
        _currentDirPath = new File(_currentDirPath.toString().substring(0, 
                _currentDirPath.toString().lastIndexOf(s)));
        fileList.clear();
    }
    
    private void updateCurrentDirectoryTextView()
    {
    	// The path bar is hidden in music mode and at the storage root list.
    	if(_fileExtFilter==FILE_EXTFILTER_MUSIC || _currentDirPath==null)
    		findViewById(R.id.layoutDefaultNavi).setVisibility(View.GONE);
    	else
    		findViewById(R.id.layoutDefaultNavi).setVisibility(View.VISIBLE);
    		
        int i = 0;
        String curDirString = "";
        while(i < pathDirsList.size())
        {
            curDirString += pathDirsList.get(i) + "/";
            i++;
        }
        
        // With no segments the up button is disabled, and that keeps loadDirectoryUp from removing
        // from an empty list.
        if(pathDirsList.size()==0)
        {
        	((Button) findViewById(R.id.upDirectoryButton)).setEnabled(false);
        	curDirString = "/";
        }     
        else
        	((Button) findViewById(R.id.upDirectoryButton)).setEnabled(true);
        
        ((TextView) findViewById(R.id.currentDirectoryTextView)).setText(getString(R.string.fba_cur_dir) + ":\n" + curDirString);
    }
    
    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    private void initializeFileListView()
    {
    	// Every row tap goes through the listener below; rows with their own buttons or checkboxes
    	// also have separate listeners set in the adapter.
    	ListView lView = (ListView) this.findViewById(R.id.fileListView);
    	
    	android.widget.LinearLayout.LayoutParams lParam =new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.FILL_PARENT);
    	lParam.setMargins(15, 5, 15, 5);
    	lView.setAdapter(adapter);
    	lView.setOnItemClickListener(new OnItemClickListener() {

            @SuppressLint("NewApi")
			public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) 
            {
            	// On the category menu a tap only sets the filter; changeView then opens the
            	// matching view.
            	if(_fileExtFilter==-1)
    			{
            		if(position==0)
            			_fileExtFilter = FILE_EXTFILTER_IMAGE;
            		else if(position==1)
            			_fileExtFilter = FILE_EXTFILTER_MOVIE;
            		else if(position==2)
            			_fileExtFilter = FILE_EXTFILTER_DOC;
            		else if(position==3)
            			_fileExtFilter = FILE_EXTFILTER_MUSIC;
            		else
            			_fileExtFilter = 0;
            		
    				changeView();
    			}
            	else
            	{
            		File sel;
		            // At the storage root list the row position indexes _sdCardDir directly: 0 is
		            // the device, 1 the external card.
		            if(_fileExtFilter!=FILE_EXTFILTER_MUSIC && _currentDirPath==null)
		            { 
		            	// storage root list: the position selects the device or external card
		            	sel = _sdCardDir[position];
		            	chosenFile = sel.getAbsolutePath();
		            } else {
			            chosenFile = fileList.get(position).file;
			            // The unfiltered and document views build the file from the current
			            // directory and the row name. Music rows hold a full path in filePath.
			            if(_fileExtFilter==FILE_EXTFILTER_ETC || _fileExtFilter==FILE_EXTFILTER_DOC)
			            	sel = new File(_currentDirPath + "/" + chosenFile);
			            else
			            	sel = new File(fileList.get(position).filePath);
		            }
			            
	            	Log.d(LOGTAG, "Clicked:" + chosenFile);
		          
					// A readable directory is pushed onto pathDirsList and entered. Music mode
					// redraws through changeView, which lists that folder's tracks; other modes
					// list the directory again.
					if (sel.isDirectory() ) 
	                {
	                    if(sel.canRead())
	                    {
	                        // Adds chosen directory to list
	                        pathDirsList.add(chosenFile); 
	                        _currentDirPath = new File(sel + "");
	                        Log.d(LOGTAG, "Just reloading the list"); 
	                        if(_fileExtFilter==FILE_EXTFILTER_MUSIC)
	    	        			changeView();
	                        else
	                        	loadFileList();                       
	                        adapter.notifyDataSetChanged();
	                        updateCurrentDirectoryTextView();
	                        Log.d(LOGTAG, _currentDirPath.getAbsolutePath());
	                    }
	                    else
	                    {
	                    	showToast("Path does not exist or cannot be read");
	                    }
	                }
	                // File picked or an empty directory message clicked
	                else 
	                {
	                	Log.d(LOGTAG, "File selected:" + chosenFile);
	                    // In SINGLE mode a row tap does nothing, because the row button handles
	                    // the choice. In DEFAULT mode the file is returned at once; in other modes
	                    // AndroidTools.openLinkApp opens it.
	                    if ((fileList.get(position).icon != -1) || (!"Directory is empty".equals(chosenFile)) )
	                    {
	                    	if(_multiSelectType==MULTI_SELECT_TYPE_SINGLE)
	                    		;
	                    	else {
		                    	if(_selectType==SELECT_TYPE_DEFAULT)
		                    		returnFileFinishActivity(sel.getAbsolutePath());
		                        else{
		                        	AndroidTools.openLinkApp(FileBrowserActivity.this, sel);
		                        }
	                    	}
	                    }
	                }
    		   	}  
	        }
    	});
    }
    
    private void returnDirectoryFinishActivity()
    {
        // The current directory is returned
        Intent retIntent = new Intent();        
        
        // In the button select types the result carries no directory path, only RESULT_OK.
        if (_selectType == SELECT_TYPE_BUTTON || _selectType == SELECT_TYPE_BUTTONONOFF)
        {
        	// button select types return no directory path
        }
        else  
            retIntent.putExtra(returnDirectoryParameter, _currentDirPath.getAbsolutePath());
        
        setResult(RESULT_OK, retIntent);        
        finish();
    }
    
    private void returnFileFinishActivity(String filePath)
    {
        // The selected file is returned
        Intent retIntent = new Intent();  
        
        // The single path is wrapped in a list, so callers read the same ArrayList extra as for a
        // multiple selection.
        ArrayList<String> afp = new ArrayList<String>();
        afp.add(filePath);
        retIntent.putExtra(returnFileParameter, afp);
        setResult(RESULT_OK, retIntent);        
        finish();
    }
    
    private void loadFileList()         
    {
    	// Shows the storage root list when there is no directory, or when the File length is 0 (as
    	// for the empty path left by loadDirectoryUp). It also does so when the path equals a root
    	// path.
    	if(_currentDirPath==null || (_currentDirPath.length() == 0) || (_sdCardDir[0].getAbsolutePath().equals(_currentDirPath)) || (_sdCardDir[1]!=null && _sdCardDir[1].getAbsolutePath().equals(_currentDirPath)) )
        {
    		fileList.clear();
    		fileList.add(0, new FBItem(getString(R.string.lb_sdcard_device), R.drawable.ftype_dir, false));
    		
    		if(_sdCardDir[1]!=null && _sdCardDir[1].exists())
    			fileList.add(1, new FBItem(getString(R.string.lb_sdcard_external), R.drawable.ftype_dirsd, false));
    		
    		// Cleared so that row taps index _sdCardDir and the path bar stays hidden.
    		_currentDirPath = null;
    		
    		findViewById(R.id.layoutDefaultNavi).setVisibility(View.GONE);
    		
    		return;
        }
    	
    	findViewById(R.id.layoutDefaultNavi).setVisibility(View.VISIBLE);
        try
        {
        	// Creates the directory if it is missing. A SecurityException is only logged, and
        	// listing goes on.
        	_currentDirPath.mkdirs(); 
        }
        catch(SecurityException e)
        {
        	Log.e(LOGTAG, "unable to write on the sd card ");
        }
        fileList.clear();        
        
        if(_currentDirPath.exists() && _currentDirPath.canRead())
        {
        	
        	
            // In directory mode only directories are kept. In file mode, empty files are dropped
            // and the document and "nms" filters keep only their extensions plus all directories.
            // Other filters keep every entry that passes the readability setting.
            FilenameFilter filter = new FilenameFilter() 
            { 
                public boolean accept(File dir, String filename) 
                { 
                    File sel = new File(dir, filename);
                    
                    boolean showReadableFile = showHiddenFilesAndDirs || sel.canRead();    
                    
                    if(currentAction==SELECT_DIRECTORY)
                    	return sel.isDirectory() && showReadableFile;
                    else if(currentAction==SELECT_FILE)
                    { 
                    	
                    	if(sel.isFile())
                    	{
                    		if(sel.length()==0){
                    			showReadableFile = false;
                    		}
                    	}
                    	
                    	
                    	if(showReadableFile)
                    	{
	                    	if (_fileExtFilter == FILE_EXTFILTER_DOC)
	                        {
	                        	if(sel.isDirectory()){

	                        	}
	                        	else
	                        	{
	                        		String extn = ToolTip.getFileExtention(sel.getName());
	                        		if(extn.equalsIgnoreCase("txt") || extn.equalsIgnoreCase("doc"))
	                        		{
	                        			
	                        		}
	                        		else if(extn.equalsIgnoreCase("docx") || extn.equalsIgnoreCase("xls"))
	                        		{	
	                        		
	                        		}
	                        		else if(extn.equalsIgnoreCase("xlsx") || extn.equalsIgnoreCase("ppt"))
	                        		{
	                        			
	                        		}
	                        		else if(extn.equalsIgnoreCase("pptx") || extn.equalsIgnoreCase("pdf"))
	                        		{
	                        			
	                        		}
	                        		else if(extn.equalsIgnoreCase("hwp"))
	                        		{      	
	                        			
	                        		} 
	                        		else
	                        			showReadableFile = false;
	                        		
	                        	}
	                        }
	                    	else if (_fileExtFilter == FILE_EXTFILTER_NEARBIG_SECKEY)
	                        {
	                        	if(sel.isDirectory()){
	
	                        	}
	                        	else{
	                        		String extn = ToolTip.getFileExtention(sel.getName());
	                        		if(!extn.equalsIgnoreCase("nms"))
	                        			showReadableFile = false;
	                        	}
	                        }
                    	}
                    	
                        return showReadableFile;
                    }
                    else
                    	return true;
                } 
            }; 
                       
            String[] fList = _currentDirPath.list(filter);
			    			
			int i = 0;

            while(i < fList.length)
            {
            	File sel = new File(_currentDirPath, fList[i]);
                boolean canRead = sel.canRead();
                // An unreadable directory keeps -1, and a file whose icon lookup gives 0 or less
                // keeps that value. Either way the entry is skipped by the check below.
                int drawableID = -1;
                
                if(sel.isDirectory())
                {
	                if(canRead) 
	                	drawableID = R.drawable.ftype_dir;
                }
                else
                	drawableID = AndroidTools.getFileExtentionIcon(sel.getName(), 0);
                
                if(drawableID>0)
                	fileList.add(new FBItem(fList[i], drawableID, canRead));
               
                i++;
            }            
            
            // An empty listing gets a placeholder row with icon -1, so it has no icon and no
            // checkbox. Otherwise the comparator sorts unreadable directories first, then readable
            // directories, then files, each group by name.
            if(fileList.size() == 0)
            	fileList.add(0, new FBItem("Directory is empty", -1, true));
            else
            	 Collections.sort(fileList, new ItemFileNameComparator());
        }
        else
        {
        	Log.e(LOGTAG, "path does not exist or cannot be read"); 
        }
    }
	
	/**
	 * This options object is shared by every album art decode; getAlbumBitmapImage sets
	 * inJustDecodeBounds and inSampleSize on each call.
	 */
	BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
	Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
	private ProgressDialog _progressDlg = null;
	
    /**
     * Loads album art by album id and scales it to w by h. Any failure returns null, and the
     * adapter then shows the music icon. The first decode only reads the image size.
     */
    public Bitmap getAlbumBitmapImage(int id, int w, int h) {
		ContentResolver res = getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, id);

		Bitmap b = null;
		if (uri != null) {
			ParcelFileDescriptor fd = null;
			try {
				fd = res.openFileDescriptor(uri, "r");
				int sampleSize = 1;

				// Compute the closest power-of-two scale factor 
				// and pass that to sBitmapOptionsCache.inSampleSize, which will
				// result in faster decoding and better quality
				sBitmapOptionsCache.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(
						fd.getFileDescriptor(), null, sBitmapOptionsCache);
				// The sample size doubles while the halved size stays above the target. For
				// 600x600 art and a 50x50 target, 300, 150 and 75 each pass, giving a size of 8
				// and a decode of 75x75, which is then scaled to 50x50.
				int nextWidth = sBitmapOptionsCache.outWidth >> 1;
				int nextHeight = sBitmapOptionsCache.outHeight >> 1;
				while (nextWidth>w && nextHeight>h) {
					sampleSize <<= 1;
					nextWidth >>= 1;
					nextHeight >>= 1;
				}

				sBitmapOptionsCache.inSampleSize = sampleSize;
				sBitmapOptionsCache.inJustDecodeBounds = false;
				b = BitmapFactory.decodeFileDescriptor(
						fd.getFileDescriptor(), null, sBitmapOptionsCache);

				if (b != null) {
					// finally rescale to exactly the size we need
					if (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h) {
						Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
						b.recycle();
						b = tmp;
					}
				}
			} catch (FileNotFoundException e) {
				b = null;
			} catch (Exception e){
				b = null;
			}
			finally {
				try {
					if (fd != null)
						fd.close();
				} catch (IOException e) {
					/* ignore */ }
			}
		}
		return b;
	}
    
	@SuppressLint("DefaultLocale")
	private class DoSearchFile extends AsyncTask<String, FBItem, Long>
	{
		@Override
		protected void onPreExecute() {
			
			_progressDlg = new ProgressDialog(FileBrowserActivity.this);
			_progressDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(getString(R.string.lb_common_progress_searching));
			_progressDlg.setIndeterminate(false);
			_progressDlg.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected Long doInBackground(String... params) {
			long lnRecvMsg = 0;
			
			processDirectory(_currentDirPath);    
			
			return lnRecvMsg;
		}
		
		/**
		 * Depth-first recursion. listFiles returns null for a directory that cannot be listed, and
		 * that case is only logged.
		 */
		public void processDirectory(File aFile) {
			
			if ( aFile.isFile() )
					processFile(aFile);
	  
		  else if( aFile.isDirectory() )
		  {
		      File[] listOfFiles = aFile.listFiles();
		      if(listOfFiles!=null){
		        for (int i=0; i<listOfFiles.length; i++ ) { 
		          processDirectory( listOfFiles[i] ); 
		        }
		      } else {
		        Log.d(LOGTAG, " [ACCESS DENIED]");
		      }
		      
		  }
		}
	
		public void processFile( File aFile ){
			
			int drawableID = 0;
			String extn = ToolTip.getFileExtention(aFile.getName());
			
			// Each filter has its own extension set. A match gets its icon from the extension and
			// is published as a full-path FBItem.
			if(_fileExtFilter==FILE_EXTFILTER_IMAGE){
				if(extn.equalsIgnoreCase("jpg") ||
	                 extn.equalsIgnoreCase("gif") ||
	                 extn.equalsIgnoreCase("jpeg")||
	                 extn.equalsIgnoreCase("png") )
	        	{
	        		drawableID = AndroidTools.getFileExtentionIcon(aFile.getName(), 0);
	        		publishProgress(new FBItem(aFile.getAbsolutePath(), drawableID));
				}
			}
			else if(_fileExtFilter==FILE_EXTFILTER_MOVIE)
			{
				if(extn.equalsIgnoreCase("avi") ||
	                 extn.equalsIgnoreCase("wmv") ||
	                 extn.equalsIgnoreCase("flv")||
	                 extn.equalsIgnoreCase("mp4") || 
	                 extn.equalsIgnoreCase("webm"))
	        	{
	        		drawableID = AndroidTools.getFileExtentionIcon(aFile.getName(), 0);
	        		publishProgress(new FBItem(aFile.getAbsolutePath(), drawableID));
				}
			}
			else if(_fileExtFilter==FILE_EXTFILTER_MUSIC)
			{
				if(extn.equalsIgnoreCase("mp3"))
	        	{
	        		drawableID = AndroidTools.getFileExtentionIcon(aFile.getName(), 0);
	        		publishProgress(new FBItem(aFile.getAbsolutePath(), drawableID));
				}
			}
			else if(_fileExtFilter==FILE_EXTFILTER_DOC)
			{
				if(extn.equalsIgnoreCase("txt") ||
						extn.equalsIgnoreCase(".doc") ||
						extn.equalsIgnoreCase(".docx") ||
						extn.equalsIgnoreCase(".xls") ||
						extn.equalsIgnoreCase(".xlsx") ||
						extn.equalsIgnoreCase(".ppt") ||
						extn.equalsIgnoreCase(".pptx") ||
						extn.equalsIgnoreCase(".pdf") ||
						extn.equalsIgnoreCase(".hwp"))
	        	{
	        		drawableID = AndroidTools.getFileExtentionIcon(aFile.getName(), 0);
	        		publishProgress(new FBItem(aFile.getAbsolutePath(), drawableID));
				}
			}
			else if(_fileExtFilter==FILE_EXTFILTER_NEARBIG_SECKEY)
			{
				if(extn.equalsIgnoreCase("nms"))
	        	{
	        		drawableID = AndroidTools.getFileExtentionIcon(aFile.getName(), 0);
	        		publishProgress(new FBItem(aFile.getAbsolutePath(), drawableID));
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(FBItem ...item) {
			// Runs on the UI thread. ArrayAdapter.add appends to the list the adapter wraps, which
			// is fileList.
			adapter.add(item[0]);
		}
		
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			
			// The dialog is dismissed on both completion and cancellation; exceptions from dismiss
			// are ignored.
			if( _progressDlg != null ) {
				try {
					_progressDlg.dismiss();
					_progressDlg = null;
				} catch ( Exception e) {}
			}
		}
		
		@Override
		protected void onCancelled() {
			if( _progressDlg != null ) {
				try {
					_progressDlg.dismiss();
					_progressDlg = null;
				} catch ( Exception e) {}
			}
			
			super.onCancelled();
		}
	}
	
	private class ItemFileNameComparator implements Comparator<FBItem> 
	{
		/**
		 * Orders items by getType first, then by name ignoring case. Items of the same type with a
		 * null name fall to the else branch and return 1.
		 */
		public int compare(FBItem lhs, FBItem rhs) {
			int ltype = lhs.getType();
			int rtype = rhs.getType();
			if(ltype==rtype && lhs.file!=null && rhs.file!=null)
				return (lhs.file.toLowerCase().compareTo(rhs.file.toLowerCase()));
			else
			{
				if(ltype<rtype)
					return -1;
				else
					return 1;
			}
		}
	}
    
    private void createFileListAdapter()
    {
    	// Both variants show the row text with FBItem.toString; they differ only in the per-row
    	// control.
    	if(_multiSelectType==MULTI_SELECT_TYPE_SINGLE)
    	{	
    		adapter = new ArrayAdapter<FBItem>(this, R.layout.file_item_row4select, R.id.tvName, fileList) 
    		{
		    	@Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			    	View view = super.getView(position, convertView, parent);
			    	
			    	int drawableID = 0;		
			    	FBItem fitem = fileList.get(position);
			    	
			    	// An icon of -1 leaves drawableID at 0, so setImageResource(0) shows no image.
			    	if(fitem.icon!=-1)
			    		drawableID = fileList.get(position).icon;
			    	
			    	ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
			    	// In music mode the folder overview shows a drawable icon, while track rows
			    	// treat the icon field as an album id and load 50x50 art.
			    	if(_fileExtFilter == FILE_EXTFILTER_MUSIC)
					{
			    		if(_musicOrderType==1 && _currentDirPath==null){
			    			ivIcon.setImageResource(drawableID);
			    		}else{
			    			Bitmap b = getAlbumBitmapImage(drawableID, 50, 50);
			    			if(b!=null)
			    				ivIcon.setImageBitmap(b);
			    			else
			    				ivIcon.setImageResource(R.drawable.ftype_mp3);
			    		}
			    		
					}
			    	else
			    		ivIcon.setImageResource(drawableID);
		    		
			    	Button bt = (Button)view.findViewById(R.id.btItem);
        			// The choose button is shown only for real file rows: not in the category
        			// menu, not for directories, and not for the placeholder row. Its tag holds
        			// the position that fileClick reads.
        			if(_fileExtFilter!=-1 && drawableID!=R.drawable.ftype_dir && drawableID!=R.drawable.ftype_dirs && drawableID!=R.drawable.ftype_dirsd && fitem.icon!=-1){
        				bt.setVisibility(View.VISIBLE);
        				bt.setTag(position);
        				bt.setOnClickListener(fileClick);
			    		
			    	}
        			else
			    		bt.setVisibility(View.GONE);
        			
			    	return view;
    		    }
		    };	  
    	
    	}
    	else
    	{
    		adapter = new ArrayAdapter<FBItem>(this, R.layout.file_item_row4check, R.id.tvName, fileList) 
    		{
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			    	View view = super.getView(position, convertView, parent);
			    	
			    	int drawableID = 0;		
			    	FBItem fitem = fileList.get(position);
			    	
			    	if(fitem.icon!=-1)
			    		drawableID = fileList.get(position).icon;
			    	
			    	ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
			    	if(_fileExtFilter == FILE_EXTFILTER_MUSIC)
					{
			    		if(_musicOrderType==1 && _currentDirPath==null){
			    			ivIcon.setImageResource(drawableID);
			    		}else{
			    			Bitmap b = getAlbumBitmapImage(drawableID, 50, 50);
			    			if(b!=null)
			    				ivIcon.setImageBitmap(b);
			    			else
			    				ivIcon.setImageResource(R.drawable.ftype_mp3);
			    		}
			    		
					}
			    	else
			    		ivIcon.setImageResource(drawableID);
		    		
			    	CheckBox cb = (CheckBox)view.findViewById(R.id.cbItem);
			    	// Checkboxes also need a non-default select type. The checked state is set
			    	// again on every getView because row views are reused.
			    	if(_fileExtFilter!=-1 && drawableID!=R.drawable.ftype_dir && drawableID!=R.drawable.ftype_dirs && drawableID!=R.drawable.ftype_dirsd && fitem.icon!=-1 && _selectType!=SELECT_TYPE_DEFAULT) 	    	
        			{
        				cb.setVisibility(View.VISIBLE);
        				cb.setTag(position);
			    		cb.setOnClickListener(sharedClick);
			    		
			    		if(_checkedFileItems.contains(fitem.filePath))
					    	cb.setChecked(true);
					    else
					    	cb.setChecked(false);
			    		
			    	}
        			else
			    		cb.setVisibility(View.GONE);
        			
			    	return view;
    		    }
    		};	    	
    	}
    	 
    }

    @Override
	public void onClick(View v) {
		
		// Each tab clears _currentDirPath, so the folder tab always starts at the folder overview
		// and also serves as the way back from inside a folder.
		if(v.getId()==R.id.btnTF0)
		{
			_musicOrderType = 0;
			_currentDirPath = null;
			changeView();
		}
		else if(v.getId()==R.id.btnTF1)
		{
			_musicOrderType = 1;
			_currentDirPath = null;
			changeView();
		}
		else if(v.getId()==R.id.btnTF2)
		{
			_musicOrderType = 2;
			_currentDirPath = null;
			changeView();
		}
		else if(v.getId()==R.id.cbCloud)
		{
		}
		else
		{
			// Any other registered click comes from the search button. An empty keyword shows
			// dialog 9001; otherwise the list is emptied and the search runs.
			EditText edSearch = (EditText) this.findViewById(R.id.edtSearch);
			String searchKeyword = edSearch.getText().toString();
			
			if(searchKeyword.length()==0)
			{
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_common_searchword_input));
			}
			else
			{
				fileList.clear();
				adapter.notifyDataSetChanged();
				searchMusic(searchKeyword);
			}
			
		}
	}

	private final OnClickListener sharedClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			
			
			// Toggles one file. For a saved file with id 7, unchecking puts 7 in _offFileItems and
			// checking it again takes 7 out. For a new file, checking adds it to _addedFileItems
			// and unchecking removes it. A missing or empty file only shows a toast.
			int position = (Integer)v.getTag();
			FBItem fitem =  fileList.get(position);
			File f = new File(fitem.filePath);
			
			 if(!f.exists() || f.length()==0)
 			{
				String msg = String.format(getString(R.string.msg_error_invalidfile), f.getName());
				showToast(msg);
 			}
			 else
			{
				if(_checkedFileItems.contains(fitem.filePath))
				{
					_checkedFileItems.remove(fitem.filePath);
					_addedFileItems.remove(fitem.filePath);
					
					if(_savedFileItems.containsKey(fitem.filePath))
					{
						long id = _savedFileItems.get(fitem.filePath);
						if(!_offFileItems.contains(id))
							_offFileItems.add(id);
					}
				}
				else
				{
					_checkedFileItems.add(fitem.filePath);
					if(_savedFileItems.containsKey(fitem.filePath))
					{
						long id = _savedFileItems.get(fitem.filePath);
						if(_offFileItems.contains(id))
							_offFileItems.remove(id);
					}
					else
						_addedFileItems.add(fitem.filePath);
				}
				
			}
		
		// The checkbox is set from _checkedFileItems, so a rejected file shows as unchecked again.
		CheckBox cb = (CheckBox)v;
		if(_checkedFileItems.contains(fitem.filePath))
	    	cb.setChecked(true);
	    else
	    	cb.setChecked(false);
	
			
		}
	};	
	
	private final OnClickListener fileClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Single choice: the added list becomes just this path, and workDone then uploads or
			// returns it.
			int position = (Integer)v.getTag();
			FBItem fitem =  fileList.get(position);
			File f = new File(fitem.filePath);
			
			if(!f.exists() || f.length()==0)
 			{
				String msg = String.format(getString(R.string.msg_error_invalidfile), f.getName());
				showToast(msg);
 			}
			else
			{
				_addedFileItems.clear();
				_addedFileItems.add(fitem.filePath);
				
				workDone();
			}
			
		}
	};
	
	private Handler mHandler = new Handler();
    /**
     * Posting refreshRun to mHandler refreshes the adapter on the main thread.
     */
    private Runnable refreshRun = new Runnable() 
    {
        public void run() {
            adapter.notifyDataSetChanged();
         }
    };
	
	/**
	 * One list row. filePath is the full path, file is the shown name, and icon holds a drawable
	 * id, -1 for the placeholder row, or an album id for music tracks.
	 */
	public class FBItem 
	{		
		public String filePath;		
		public String file;		
		public int icon;
		public boolean canRead;
		public int inFiles;
		
		/**
		 * Takes the text after the last separator as the name, so "/a/b.mp3" becomes "b.mp3".
		 */
		public FBItem(String filepath, int icon) 
		{
			this.filePath = filepath;			
			this.file = filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.length());
			this.icon = icon;
		}
		
		/**
		 * filePath is set only when canRead is true, and then _currentDirPath must not be null.
		 * Category and storage root rows pass false and keep a null path.
		 */
		public FBItem(String file, int icon, boolean canRead) 
		{
			this.file = file;
			
			if(canRead)
				this.filePath = _currentDirPath.getAbsolutePath() + File.separator + file;
			
			this.icon = icon;
		}
		
		/**
		 * Used for music folders; inFiles holds the track count shown by toString.
		 */
		public FBItem(String filepath, int icon, int inFiles) 
		{
			this.filePath = filepath;		
			this.file =  new File(filepath).getName();
			this.icon = icon;
			this.inFiles = inFiles;
		}
		
		/**
		 * Returns 2 for non-directory icons, 1 for readable directories and 0 for unreadable ones;
		 * the comparator orders by this value.
		 */
		public int getType()
		{
			if(icon!=R.drawable.ftype_dir && icon!=R.drawable.ftype_dirs && icon!=R.drawable.ftype_dirsd)
				return 2;
			else
			{
				if(canRead)
					return 1;
				else
					return 0;
			}
		}
		
		@Override
		public String toString()
		{
			// ArrayAdapter shows this text. At the music folder overview the count is added, as in
			// "music(12)".
			if(_fileExtFilter==FILE_EXTFILTER_MUSIC && _musicOrderType==1 && _currentDirPath==null){
				return file + "(" +inFiles + ")";
			}else{
				return file;
			}
		}
	}
    
    /**
     * Caches a popup row's image and text views in the row's tag.
     */
    public static class ITViewHolder{
		public ImageView ivPhoto;
		public TextView tvItem;
	}
	
	/**
	 * Shows the share menu rows. Each icon is found by drawable name in the app package, so the
	 * icon list must be at least as long as the menu list.
	 */
	public static class popupMenuAdapter extends ArrayAdapter<String> {

		private final String TAG = "popupMenuAdapter";
		@SuppressWarnings("unused")
		private Context mContext;
		private List<String> mMenuList;
		private final int resId;
		private List<String> mIcons;

		public popupMenuAdapter(Context context, int textViewResourceId, List<String> items, List<String> icons) {
			super(context, textViewResourceId, items);
			mContext = context;
			mMenuList = items;
			resId = textViewResourceId;
			mIcons = icons;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			ITViewHolder holder = null;
			if ( row == null ) {
				LayoutInflater inflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflator.inflate(resId,null);
				holder = new ITViewHolder();

				holder.ivPhoto = (ImageView)row.findViewById(R.id.iv_image);
				holder.tvItem = (TextView)row.findViewById(R.id.tv_item);
				
				row.setTag(holder);
			} else {
				holder = (ITViewHolder)row.getTag();
			}
			
			String menuText = mMenuList.get(position);
			if ( menuText != null ) {
				if ( mIcons != null ) {
					int resID = mContext.getResources().getIdentifier(mIcons.get(position), "drawable", mContext.getApplicationContext().getPackageName());
					holder.ivPhoto.setImageResource(resID);
					holder.ivPhoto.setVisibility(ImageView.VISIBLE);
				} else {
					holder.ivPhoto.setVisibility(ImageView.GONE);
				}
				holder.tvItem.setText(menuText);
			}
			
			return row;
		}
	}
	public static void launchPopup(Activity activity, Intent data, String title, int filterType, int requestCode)
	{
		// -1 for both attach codes keeps the address book and calendar items out of the menu.
		launchPopup(activity, data, title, filterType, requestCode, -1, -1);
	}
	
	public static void launchPopup(Activity activity, Intent data, String title, int filterType, int requestCode, int attAddrbook, int attCalendar)
	{
		if(title==null)
			title = activity.getString(R.string.lb_share);
		
		View vtitle = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popupsfbrowser_title, null);
	  	TextView tvTitle = ((TextView)vtitle.findViewById(R.id.tv_title));
	  	TextView tvSub = ((TextView)vtitle.findViewById(R.id.tv_sub));
	  	
	  	// The title is split at its first colon: "Share:Photos" becomes title "Share" and subtitle
	  	// "Photos". A colon at index 0 does not split.
	  	int isep = title.indexOf(":");
	  	if(isep>0){
		  	tvTitle.setText(title.substring(0, isep));
		  	tvSub.setText(title.substring(isep+1));
	  	}
	  	else{
	  		tvTitle.setText(title);
	  	}
		
	  	if(filterType==-1)
	  	{
	  		ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(activity.getResources().getStringArray(R.array.menu_sharefilebrowser)));
	  		ArrayList<String> alMenuIcons = new ArrayList<String>(Arrays.asList(activity.getResources().getStringArray(R.array.menu_sharefilebrowser_icon)));
	  		
	  		// The calendar is inserted at 7 first and the address book at 7 after it. With both
	  		// present, the address book is item 7, the calendar 8, and the rest move down. The
	  		// resource array needs at least seven entries.
	  		if(attCalendar>0)
	  		{
	  			alMenu.add(7, activity.getString(R.string.lb_common_schedule));
				alMenuIcons.add(7, activity.getString(R.string.lb_attach_calendar_icon));
	  		}
  			if(attAddrbook>0)
	  		{
  				alMenu.add(7, activity.getString(R.string.lb_attach_addrbook));
				alMenuIcons.add(7, activity.getString(R.string.lb_attach_addrbook_icon));
	  		}
  			
	  		popupMenuAdapter adapter = new popupMenuAdapter(activity, R.layout.popupsfbrowser_item, alMenu, alMenuIcons);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  switch(which){
					  	case 0:
					  		// Cases 0 and 1 send data to FileBrowserActivity4Direct with a camera
					  		// filter. The later cases keep the component data already names and
					  		// set only the filter.
					  		data.setClass(activity, FileBrowserActivity4Direct.class);
							data.putExtra(fileExtFilterParameter, CAMERA_CAPTURE_IMAGE);
						  	break;
					  	case 1:
					  		data.setClass(activity, FileBrowserActivity4Direct.class);
							data.putExtra(fileExtFilterParameter, CAMERA_CAPTURE_VIDEO);
						  	break;
					  	case 2:
					  		data.putExtra(fileExtFilterParameter, FILE_EXTFILTER_IMAGE);
						  	break;
					  	case 3:
					  		data.putExtra(fileExtFilterParameter, FILE_EXTFILTER_MOVIE);
						  	break;
					  	case 4:
					  		data.putExtra(fileExtFilterParameter, FILE_EXTFILTER_DOC);
						  	break;
					  	case 5:
					  		data.putExtra(fileExtFilterParameter, FILE_EXTFILTER_MUSIC);
						  	break;
					  	case 6:
					  		data.putExtra(fileExtFilterParameter, FILE_EXTFILTER_ETC);
						  	break;
						default:
							// items past the fixed menu: address book, calendar or plain message
							int launchFnc = which;
							if(attAddrbook<=0)
								launchFnc++;
							if(attCalendar<=0 && launchFnc>=8)
								launchFnc++;
							
							if(launchFnc==7){
								Intent i = new Intent(activity, AddrbookSelectActivity.class); 
								i.putExtra("_execMode", EXEC_ADDRS_SENDADDRINCHAT);
								activity.startActivityForResult(i, attAddrbook);
								
							}
							else if(launchFnc==8){
								// Without calendar permission, the permission is requested and
								// nothing is launched, so the user has to pick the item again.
								boolean bREAD_CALENDAR = AppPermissionUtil.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR);
								if(!bREAD_CALENDAR) {
									AppPermissionUtil.requestPermission(activity, null, new String[]{Manifest.permission.READ_CALENDAR}, 0);
						    		return;
						    	}
								
								Intent i = new Intent(activity, CalendarListActivity.class); 
						        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								activity.startActivityForResult(i, attCalendar);
							}
							else{
								Intent ndata = new Intent(activity, MakeMessageActivity.class);
								ndata.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								// The message activity gets data's extras and uses the caller's
								// request code.
								ndata.putExtras(data.getExtras());
								activity.startActivityForResult(ndata, requestCode);
							}
							return;
					  }
					  
					  // The attach flag lets the next screen offer the attach option when either
					  // attach item was offered.
					  if(attAddrbook>0 || attCalendar>0)
				  		data.putExtra("ezgallery.set.showattach", 1);
			  		
					  // An exec mode of 0, or no exec mode at all, becomes EXEC_BOARDWRITE_NEW.
					  if(data.getIntExtra("_execMode", 0)==0)
						  data.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
					  
					  activity.startActivityForResult(data, requestCode);
				  }
				});

			builder.setCustomTitle(vtitle);
			
			Dialog dlgPopup = builder.create();
			
			dlgPopup.show();
	  	}
	  	else if(filterType==FILE_EXTFILTER_MOVIE)
	  	{
	  		// The movie menu has two choices: 0 records a video and 1 picks one. This branch
	  		// changes neither data's component nor its filter for other indexes.
	  		ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(activity.getResources().getStringArray(R.array.menu_sharefilebrowser_movie)));
	  		ArrayList<String> alMenuIcons = new ArrayList<String>(Arrays.asList(activity.getResources().getStringArray(R.array.menu_sharefilebrowser_movie_icon)));
	  		
	  		popupMenuAdapter adapter = new popupMenuAdapter(activity, R.layout.popupsfbrowser_item, alMenu, alMenuIcons);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
		
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  switch(which){
					  	case 0:
							data.putExtra(fileExtFilterParameter, CAMERA_CAPTURE_VIDEO);
						  break;
					  	case 1:
					  		data.putExtra(fileExtFilterParameter, FILE_EXTFILTER_MOVIE);
						  break;
					  }
					  
					  // Here the exec mode is always replaced with EXEC_BOARDWRITE_NEW, unlike the
					  // full menu, which sets it only when missing.
					  data.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
					  activity.startActivityForResult(data, requestCode);
				  }
				});

			builder.setCustomTitle(vtitle);
			
			Dialog dlgPopup = builder.create();
			
			dlgPopup.show();
	  	}
	}
}

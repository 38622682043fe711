/*
 * Collects images or videos through a separate gallery picker, shows them in a reorderable grid,
 * and returns them to the caller or hands them to a cloud link screen. onCreate reads the mode
 * extras, builds the title bar and grid, and for any action other than edit opens the picker at
 * once. Picked items come back in onActivityResult under request 200 and are appended to the
 * adapter. Tapping an image sends it to a crop screen (request 1), and tapping a video plays it.
 * The OK button runs _workDoneButton, which may first ask for a share type, then either starts a
 * cloud activity (request 900) or finishes with the results; _cloudTarget holds the chosen type
 * across these steps.
 */
package com.melrenia.nearbig.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.PopupWebViewDialog;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeLinkActivity;
import com.melrenia.nearbig.cloud.youtube.YouTubeUploadTask;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.util.AndroidTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * Acts as its own grid item listener, dialog listener and async-task UI listener, so the replies
 * from pickers, dialogs and tasks all land in this one activity.
 */
public class EzImagePicker extends EzActivity implements EzGalleryDefines, AdapterView.OnItemClickListener, AsyncTaskerUIListener, View.OnClickListener, CustmDialogListener {

	Handler												handler;
	DynamicGridView										gridGallery;
	EzImageAdapter										adapter;
	ViewSwitcher 										viewSwitcher;
	ImageView 											imgSinglePick;
	Button												btnGalleryPick;
	Button												btnGalleryPickMul;
	String 												action;
	/**
	 * Position of the last tapped grid item; onActivityResult request 1 uses it to find the item
	 * whose path the crop output replaces.
	 */
	int													selPos			=	-1;
	Uri 												mImageCaptureUri = null;
	/**
	 * Three location strings taken from a GPS reply in updateUI; only index 2 is shown on screen.
	 */
	private String []									_gpsLocation	= {"","",""};
	private int											_useGPS			= 0;
	private long 										_albumKey		= -1;
	private String 										_albumTitle		= null;
	private MoimInfo 									_moimInfo		= null;
	private String										_targetPks;
	
	/**
	 * The value 1 means video mode: two columns, the video picker, playback on tap and parcelable
	 * items returned; any other value means images.
	 */
	private int 										imageType		= 0;
	/**
	 * A value of -1 or 0 turns off the item limit checked in launchPicker.
	 */
	private int											maxItems		= -1;
	/**
	 * When this is 1, the header is shown and the first OK press asks for a share type.
	 */
	private int											useCloud4Share		= 0;
	/**
	 * -9 means no share type chosen yet; a cancelled request 900 resets it to -9 so the next OK
	 * asks again.
	 */
	private int											_cloudTarget		= -9;
	private int											showAttachMenu		= 0;
	
	private static final int DLGID_SHARETYPE					=	999;

    private static final int REQ_SHAREFILE						=   10;
    public static final int QUICK_MENU_ALLMEMBS		= 50;
    public static final int QUICK_MENU_JUSTFRNDS		= 51;
    public static final int QUICK_MENU_ONEMOIM			= 52;
    public static final int QUICK_MENU_CHECKDIRECT		= 55;
    public static final int QUICK_MENU_CHECKPRIVATE		= 56;	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Screen mode 1 forces portrait, 2 forces landscape, and any other value follows the
        // sensor.
        NMConfiguration conf = NMConfiguration.getInstance(this);
        if(conf.getScreenMode() == 1){
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if(conf.getScreenMode() == 2){
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        
        setTheme(R.style.custom_titlebar);
        // requestWindowFeature must run before setContentView, so the theme and the custom title
        // are set up ahead of super.onCreate and the layout.
        boolean  _customTitleSupported =  requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ez_image_picker);
		Intent intent = this.getIntent();

		// _execMode is read again in _workDoneButton to decide whether the thumbnail flag is
		// returned.
		_execMode			= intent.getIntExtra ("_execMode",0);
		action				= intent.getAction();

		imageType			= intent.getIntExtra("ezgallery.set.target",0);
		maxItems			= intent.getIntExtra("ezgallery.set.maxitems",-1);
			
		useCloud4Share		= intent.getIntExtra("shareCloud",0);
		showAttachMenu		= intent.getIntExtra("ezgallery.set.showattach",0);
		
	    //-- Set customized titlebar
        if (_customTitleSupported) {
            // The title-bar buttons and initHeader are set up only when the custom title feature
            // was granted.
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
            EzButton btnLeft = (EzButton)findViewById (R.id.ctbar_btnleft);
            initHeader();
            // The label follows the action first (edit), then the media type (video or image).
            if(action.equals ("ez.ACTION_EDIT")) {
                btnLeft.setText(R.string.lb_common_imageedit);
            } else if(imageType == 1) {
                btnLeft.setText(R.string.lb_clp_ip_video_select);
                ((TextView)findViewById (R.id.tvLabel)).setText (R.string.msg_clp_ip_click_video_play);
            }else {
                btnLeft.setText(R.string.lb_clp_ip_image_select);
            }
     
            btnLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The left button always cancels, whatever has been picked.
                    setResult  (Activity.RESULT_CANCELED);
                    finish ();
                }
            });
            EzButton btnRight = (EzButton)findViewById (R.id.ctbar_btnright);
            btnRight.setText(R.string.lb_ok);
            btnRight.setOnClickListener(_workDoneButton);
        }
			
		// Edit mode fills the grid from preselected paths in init, so it does not open the picker.
		// Here init has not run yet and adapter is still null, which is why launchPicker checks
		// adapter before the limit.
		if(!action.equals("ez.ACTION_EDIT"))
			launchPicker(false);
		
		init();
	    registerForContextMenu(gridGallery);	
	}  

	@Override
	public void onBackPressed() {
		
		// Back first leaves drag-to-reorder mode; only a second press leaves the activity.
		if (gridGallery.isEditMode()) {
			gridGallery.stopEditMode();
		} else {
			super.onBackPressed();
		}
	}	

	private void initHeader() {
		if(useCloud4Share == 0 )
			findViewById (R.id.layoutHeader).setVisibility(View.GONE);
		else {
			findViewById (R.id.layoutHeader).setVisibility(View.VISIBLE);
		}
		
		//-- add sourceMode button
		Button btnAdd = (Button)findViewById (R.id.btnAdd);
		btnAdd.setVisibility (View.VISIBLE);
		// Reopens the picker with the current paths preselected, so the user can add to the
		// selection.
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchPicker(true);

			}
		});
	}	
	private void init() {
		handler	= new Handler();
		gridGallery			= (DynamicGridView) findViewById(R.id.gridGallery);
		// Two columns for videos and three for images; the same count goes to the adapter so it
		// can size its cells.
		int columCount	= imageType == 1 ? 2 : 3;
		
	    gridGallery.setNumColumns(columCount);
	    gridGallery.setFastScrollEnabled(true);
	    
		adapter				= new EzImageAdapter(getApplicationContext(), new ArrayList<CustomGallery>(), columCount);
	    adapter.setMultiplePick(false);
	    adapter.setPicketType(imageType);
	    gridGallery.setAdapter(adapter);
	    gridGallery.setOnItemClickListener (this);
	    // A long press starts drag reordering and returns false, so the click is not consumed.
	    gridGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				gridGallery.startEditMode();
				return false;
			}
		});
	    viewSwitcher		= (ViewSwitcher) findViewById(R.id.viewSwitcher);
	    // Child 1 stays shown until there are items; every place that adds items switches to child
	    // 0.
	    viewSwitcher.setDisplayedChild(1);
        imgSinglePick		= (ImageView) findViewById(R.id.imgSinglePick);
	
        if(action.equals("ez.ACTION_EDIT")){
    		// Each preselected path becomes an item that carries only its sdcardPath.
    		String [] all_path	= getIntent().getStringArrayExtra("ezgallery.presel.data");
    		ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();
    		  
    		for (String string : all_path) {
    		    CustomGallery item = new CustomGallery();
    		    item.sdcardPath = string;
    		  
    		    dataT.add(item);
    		}
        	viewSwitcher.setDisplayedChild(0);
    		adapter.addAll(dataT);
        }
	}
	
	private void launchPicker(boolean bUpdated) {
		
		// Example: with maxItems 5 and 5 items already in the grid, a message dialog is shown and
		// no picker opens.
		if(maxItems>0 && adapter != null && adapter.getCount ()>=maxItems) {
			String msg = String.format (getString(R.string.msg_cenb_bwa_attimage_maxcnt), maxItems);
			AndroidTools.showCustomDialog(this, 9001, msg );
			return;
		}
		// Video mode forwards this activity's own action. Image mode always asks for multiple
		// pick, but only when the action is multiple pick or edit; for any other action nothing is
		// launched.
		if(imageType == 1) {
			Intent i = new Intent(EzImagePicker.this, EzGalleryPicker.class);
	        i.setAction( action );
			i.putExtra("ezgallery.set.target",imageType);
			i.putExtra("ezgallery.set.maxitems",maxItems);
			// Preselected paths are sent only for the Add button, never on the first launch.
			if(bUpdated) i.putExtra("ezgallery.presel.data", adapter.getImagetPath ());
	        startActivityForResult( i , 200);
		} else {
	        if (action.equalsIgnoreCase( "ez.ACTION_MULTIPLE_PICK" ) || action.equalsIgnoreCase("ez.ACTION_EDIT")) {
	        	Intent i = new Intent(EzImagePicker.this, EzGalleryPicker.class);
	            i.setAction( "ez.ACTION_MULTIPLE_PICK" );
    			i.putExtra("ezgallery.set.target",imageType);
	    		i.putExtra("ezgallery.set.maxitems",maxItems);
				if(bUpdated)
					i.putExtra("ezgallery.presel.data", adapter.getImagetPath ());
				startActivityForResult( i , 200);
	        }    
		}    
	}

	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.cbCloud ) {
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// selPos is saved before branching so the crop result can find the item later.
		selPos = position;
		if(imageType == 1) {
				//-- launch video player
				Intent i = new Intent(android.content.Intent.ACTION_VIEW);    
				Uri uri = Uri.parse("file://"+adapter.getItem (position).sdcardPath );
		        i.setDataAndType(uri, "video/*");
		        startActivity(i);					
		} else {
		    Intent intent = new Intent(this, CropImage.class);
		    intent.putExtra("image-path",adapter.getImagetPath(position));
		    try {
		    	// The crop output goes to a new empty file in the temp folder, named by the
		    	// current time. If creating it fails, the crop screen is not launched.
		    	String url = "imgcrop_" + System.currentTimeMillis ();			    	
				File saveFile = new File(NMConfiguration.getInstance(this).getNearFileTmpPath (), url);
				saveFile.createNewFile();
				mImageCaptureUri = Uri.fromFile (saveFile);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		    intent.putExtra ("save-path", mImageCaptureUri.getPath ());
		    intent.putExtra("scale",false);
		    // Request 1 is handled in onActivityResult, which writes the new path into the tapped
		    // item.
		    startActivityForResult(intent, 1);	
		}
	}

	@Override
	public void onDialogButtonClick(int id, int btnType) {
		// Stores the chosen share type and runs the OK logic again; _cloudTarget is no longer -9,
		// so the dialog does not repeat.
		if(id == DLGID_SHARETYPE) {
			_cloudTarget = btnType;
			_workDoneButton.onClick(null);
		} else if(id == 401 && btnType == 1 ) {
			String url = "https://m.youtube.com/create_channel?chromeless=1&next=/channel_creation_done";
			PopupWebViewDialog createChannelDialog =  new PopupWebViewDialog(this, url );
	        createChannelDialog.show();
		}
	}

	@Override
	public void onDialogCancel() {
	}
	
	/**
	 * Three outcomes: ask for a share type, start a cloud upload, or return the results directly.
	 */
	private View.OnClickListener _workDoneButton =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(useCloud4Share == 1 && _cloudTarget == -9 ) {
				//-- show share dialog
				AndroidTools.showShareTypeSelector (EzImagePicker.this, DLGID_SHARETYPE
						, (imageType == 1)
						,showAttachMenu==1, EzImagePicker.this);

			} else if(_cloudTarget>=0) {
				//-- upload to cloud and return
				String [] paths = adapter.getImagetPath();
				// The paths are copied into an ArrayList for the _cloudDirectUploadItem extra.
				ArrayList<String> uploadList = new ArrayList<String>(Arrays.asList(paths));
				if ( _cloudTarget == SHARETYPE_GDRIVE ) {
					final Intent i = new Intent(EzImagePicker.this, GoogleDriveLinkActivity4Direct.class);
					i.putExtra ("_cloudDirectUploadItem", uploadList);
		            // Each cloud branch starts its link activity after a 250 ms delay with request
		            // 900; a target that matches none of the four types does nothing.
		            Handler h = new Handler();
		            h.postDelayed(new Runnable()
		            {
		                @Override 
		                public void run()
		                {
		            		EzImagePicker.this.startActivityForResult(i, 900);	                	
		                }
		            }, 250);
				} else if ( _cloudTarget == SHARETYPE_DROPBOX ) {
					final Intent i = new Intent(EzImagePicker.this, DropBoxLinkActivity4Direct.class);
					i.putExtra ("_cloudDirectUploadItem", uploadList);
		            Handler h = new Handler();
		            h.postDelayed(new Runnable()
		            {
		                @Override 
		                public void run()
		                {
		                	EzImagePicker.this.startActivityForResult(i, 900);
		                }
		            }, 250);
				} else if ( _cloudTarget == SHARETYPE_OONEDRIVE ) {
					final Intent i = new Intent(EzImagePicker.this, OneDriveLinkActivity4Direct.class);
					i.putExtra ("_cloudDirectUploadItem", uploadList);
		            Handler h = new Handler();
		            h.postDelayed(new Runnable()
		            {
		                @Override 
		                public void run()
		                {
		                	EzImagePicker.this.startActivityForResult(i, 900);
		                }
		            }, 250);
				} else if ( _cloudTarget == SHARETYPE_YOUTUBE ) {
					final Intent i = new Intent(EzImagePicker.this, YouTubeLinkActivity.class);
					i.putExtra ("_cloudDirectUploadItem", uploadList);
		            Handler h = new Handler();
		            h.postDelayed(new Runnable()
		            {
		                @Override 
		                public void run()
		                {
		                	EzImagePicker.this.startActivityForResult(i, 900);
		                }
		            }, 250);
				}
			} else {
				final Intent i = new Intent();
				// The share type goes back even when unset, so the caller can receive -9.
				i.putExtra ("ezgallery.return.sharetype",_cloudTarget);
				
				// The thumbnail flag is added only for execution modes in the board-write range.
				if(	_execMode >= EXEC_BOARDWRITE_NEW && _execMode <= EXEC_BOARDWRITE_REPLYMODIFY  ) {
					CheckBox  cbThumbUse = (CheckBox)findViewById (R.id.cbThumbuse);
					i.putExtra ("ezgallery.return.usethumb", cbThumbUse.isChecked()?1 :0);
				}
				// Videos return the adapter's parcelable items, while images return only a path
				// array.
				if(imageType == 1) {
					i.putParcelableArrayListExtra("ezgallery.return.items", adapter.getItems());
					setResult( Activity.RESULT_OK, i );	
					finish();
				} else {
					String [] paths = adapter.getImagetPath();
					i.putExtra( "ezgallery.return.paths", paths );
					setResult( Activity.RESULT_OK, i );	
					finish();
				}
			}
		}
	};	

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data ) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK replies are processed here; every other result goes to the else branch
		// below.
		if ( resultCode == RESULT_OK ) {
			switch( requestCode ) {
				
			case 1: {
				CustomGallery item = adapter.getItem (selPos);
				item.sdcardPath		= mImageCaptureUri.getPath ();
				adapter.notifyDataSetChanged ();
				break;				
			}

			case QUICK_MENU_CHECKDIRECT: {			
				// The direct-target screen returns either an all-friends flag or target keys with
				// display names; null names become empty so the label never shows null.
				boolean checkJF = data.getBooleanExtra ("checkAllFrnds", false);
				if(checkJF) {
					TextView tvstrText = (TextView)findViewById (R.id.tvTargets);
					tvstrText.setVisibility (View.VISIBLE);
					tvstrText.setText(R.string.lb_targetshare_friends );
				} else {
					_targetPks = data.getStringExtra ("targetPks");
					String targetNames = data.getStringExtra ("targetNames");
					if(targetNames == null)
						targetNames = "";
					TextView tvstrText = (TextView)findViewById (R.id.tvTargets);
					tvstrText.setVisibility (View.VISIBLE);
					tvstrText.setText(getResources ().getString (R.string.lb_boardtarget) + " " + targetNames);
				}
				Button btnF2 = (Button) findViewById (R.id.btnF2);
				// The button text gets a down-pointing triangle to mark it as a drop-down.
				btnF2.setText(getString(R.string.lb_common_direct_select	) + "\u25bc");
				break;				
			}
			
			case 200:{
				// Newly picked items are appended to the grid, and the grid view is shown.
				ArrayList<CustomGallery> dataT = data.getParcelableArrayListExtra("ezgallery.return.items");
				viewSwitcher.setDisplayedChild(0);
				adapter.addAll(dataT);
				break;
			}
				
            case 900:
            	// Only YouTube and OneDrive replies can carry an error (OneDrive only when retcode
            	// is 1), so Google Drive and Dropbox always finish with the reply passed through.
            	String err_msg = null;
            	if(_cloudTarget == SHARETYPE_YOUTUBE) //-- youtube
            		err_msg = data.getStringExtra(YouTubeUploadTask.YOUTUBE_ERROR_MSG);
            	else if(_cloudTarget == SHARETYPE_OONEDRIVE) { //-- onedrive
            		int retcode = data.getIntExtra("retcode", 0 );
            		if(retcode == 1)
            			err_msg = data.getStringExtra("message");
            	}
            	
            	if(err_msg != null && err_msg.length() > 0) {
            		// Error type 401 shows the sign-up dialog; any other error shows its message
            		// and keeps the activity open.
            		int errCode = data.getIntExtra(YouTubeUploadTask.YOUTUBE_ERROR_TYPE, -1 );
            		if( errCode == 401) {
            			AndroidTools.showCustomDialog (this, 9002, 401, getResources ().getString (R.string.msg_error_youtube_signup_required), this);
            		} else
            			AndroidTools.showCustomDialog(this, 9001, err_msg);
            	} else {
	    			// On success the cloud screen's result and data go unchanged to this
	    			// activity's caller.
	    			setResult( resultCode, data );	
	    			finish();      	    				            		
            	}
                break;
            default:
                break;
			}
		} else {
			// A cancelled cloud upload clears the share type so the next OK asks again.
			if(requestCode == 900)
				_cloudTarget		= -9;
			//-- if return result is failure(image get fail..), go back to caller activity
			if(adapter.getCount()==0)
				onBackPressed();
			
		}
	}
	
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode,
			Map _resParam) {
		// No response is handled here; the method always returns false.
		return false;
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		// In a GPS reply, strData[1] equal to "0" means success and strData[2..4] hold the
		// location; an empty index 2 shows the no-info message.
		if(strData != null ) {
			if(cmdType == CMDTYPE_GPS) {

				if(strData[1].equals("0") ) {
					_gpsLocation = new String[] {strData[2], strData[3], strData[4]};
					if(_gpsLocation[2] != null && _gpsLocation[2].length()>0) ((TextView)findViewById (R.id.textviewLocation)).setText(_gpsLocation[2]);
					else ((TextView)findViewById (R.id.textviewLocation)).setText(R.string.msg_gps_hasnoinfo);
				} else {
					((TextView)findViewById (R.id.textviewLocation)).setText(R.string.msg_gps_hasnoinfo);
				}
			} else {
				int _cmd = -1;
				// strData[0] holds the command number; a value that can't be parsed stays -1 and
				// matches no branch.
				try {_cmd = Integer.parseInt (strData[0]);} catch (Exception e) {}				
				// Commands 111 and 331 are handled the same way: "0" finishes with RESULT_OK, and
				// anything else shows strData[2] in a dialog.
				if(_cmd == 111 ) {
					if(strData[1].equals("0") ) {
						setResult( Activity.RESULT_OK );	
						finish();
					} else {
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
						customBuilder.setMessage(strData[2])
						    .setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						            dialog.dismiss();
						        }
						    });					
						customBuilder.create().show();
					}
						
				} else if(_cmd == 331 ) {
					if(strData[1].equals("0") ) {
						setResult( Activity.RESULT_OK );	
						finish();
					} else {
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
						customBuilder.setMessage(strData[2])
						    .setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						            dialog.dismiss();
						        }
						    });					
						customBuilder.create().show();
					}
						
				}
				
			}
		}
		// Returns true whenever the method completes, even for commands it does not handle.
		return true;
	}
	

}

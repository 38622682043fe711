/*
 * Collects the user's sign-up profile (display name, birthday, profile photo and an auto-friends
 * choice), saves it to the local configuration and database, then sends it to the server as a
 * set-profile request. The photo can come from a network URL in the launching intent, from the
 * gallery or camera by way of a crop screen, or from a picker of proposed images. mImageCaptureUri
 * and mImageCaptureBitmap hold the current choice across these paths. The next button writes
 * network images to a local file so that one encoding step handles every source. DoAuthTasker
 * reports back through updateUI, which waits briefly in _mainStarter and then opens the main
 * activity.
 */
package com.melrenia.nearbig.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.melrenia.app.CustomBirthdayPicker;
import com.melrenia.app.CustomDialog;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.EzImagePickerNet;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

public class AuthSetProfile extends EzActivity implements View.OnClickListener, AsyncTaskerUIListener, ImageDownloaderSetter
{
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult;
     * CROP_FROM_FILE marks the return from the crop screen.
     */
    private static final int PICK_FROM_CAMERA = 10;
    private static final int PICK_FROM_ALBUM = 11;
    private static final int CROP_FROM_FILE = 33;
    private static final int PICK_FROM_PPSIMAGE = 15;

	/**
	 * Dialog ids for showCustomDialog; the _EXIT variant continues to the main view after its OK
	 * button.
	 */
	private static final int DIALOG_ID_MSGVIEW=1014;
	private static final int DIALOG_ID_MSGVIEW_EXIT=1015;
	String appVer;
	String serviceDate;
    /**
     * Current photo source: a network URL, a picked file path, or the crop output file. Null means
     * no photo was chosen on this screen, and the next button then uploads no image.
     */
    private Uri mImageCaptureUri;
    /**
     * Decoded bitmap of the current network image or crop result; when saving a network image the
     * next button prefers it over the view's drawing cache.
     */
    private Bitmap mImageCaptureBitmap;
	/**
	 * Sent as "N" when true and "Y" otherwise, as the last parameter of the set-profile request.
	 */
	private boolean _bNetworkImage=false;
		
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Screen mode 1 forces portrait, 2 forces landscape, and any other value follows the
    	// sensor; the orientation is requested before super.onCreate and the layout.
    	NMConfiguration conf=NMConfiguration.getInstance(this);
    	if (conf.getScreenMode()==1) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        	    		
    	} else if(conf.getScreenMode()==2) { 
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);    	
    	} else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);  
    	} 
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_setprofile); 

		Intent thisIntent=getIntent();
		_execMode=thisIntent.getIntExtra("_execMode", 0);	
		
		// Both extras are optional and are null when the launcher did not supply them.
		String _regAccountPictureUrl=thisIntent.getStringExtra("_regAccountPictureUrl");
		String _regAccountName=thisIntent.getStringExtra("_regAccountName");

		initPrivateProfile(_regAccountName, _regAccountPictureUrl);
    } 
    
    /**
     * Picture precedence: a network-URL picture from the intent replaces the configured
     * "init.profile.url" default. A stored profile photo is set synchronously below, so it can
     * appear first and then be overwritten when the Glide download finishes.
     */
    private void initPrivateProfile(String name, String pictureUrl)
    {
    	EditText etN=((EditText)findViewById(R.id.et_name));
    	ImageView iv=(ImageView) findViewById(R.id.iv_profile);
    	    	
    	String profilImgURL=PropertyUtil.getInstance(this).getProperty("init.profile.url");
    	
		if (pictureUrl!=null && URLUtil.isNetworkUrl(pictureUrl)) {
			profilImgURL=pictureUrl;
		}
		
		// Only URLs accepted by URLUtil.isNetworkUrl are loaded; otherwise mImageCaptureUri stays
		// null and no image is uploaded unless the user picks one.
		if (profilImgURL!=null && URLUtil.isNetworkUrl(profilImgURL)) {
			_bNetworkImage=true;
			
			mImageCaptureUri =Uri.parse(profilImgURL);
        	
			// Glide fetches the image at a requested 1024x1024 with no disk cache and re-encodes
			// it as JPEG quality 90 bytes. Those bytes are decoded back into a bitmap and kept, so
			// the next button can save it without reading the view.
			Glide.with(this).load(profilImgURL)
				.asBitmap()
				.toBytes(CompressFormat.JPEG, 90)
				.animate(R.anim.fade_in)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(new SimpleTarget<byte[]>( 1024, 1024) {
                @Override
                public void onResourceReady(byte[] byteImg, GlideAnimation anim) {
                    // set the bitmap.
                    if(anim!=null && anim instanceof Animatable) {
                    	((Animatable)anim).start();
    	                }
                    
                    Bitmap bitmap= BitmapFactory.decodeByteArray(byteImg, 0, byteImg.length);
                    mImageCaptureBitmap=bitmap;
                    
                	ImageView iv=(ImageView) findViewById(R.id.iv_profile);
                    iv.setImageBitmap(bitmap);    
                }
            });

		}
       
		NMConfiguration conf=NMConfiguration.getInstance(this);
		if (name != null && name.length()>0) {
			etN.setText(name);
		} else {
			// An empty name only shows the phone number as a hint; the next button substitutes
			// that number if the field is still empty.
			etN.setHint(conf.getPhoneNum());	 
		}
		
		// A positive profile-photo id points to a stored photo row; its blob is decoded within a
		// 100x100 bound for the preview.
		if((NMConfiguration.getInstance(this)).getProfilePhoto()>0) 
		{
			byte[] blob=MoimDBAdapter.getInstance(this).getPhoto((NMConfiguration.getInstance(this)).getProfilePhoto(), "9");
			if (blob !=null) {
				Bitmap bmp=ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);			
				iv.setImageBitmap(bmp);	
			}
		}		
		
		initBirth();
		
		iv.setOnClickListener(this);
		
		findViewById(R.id.btnNext).setOnClickListener(this);
		
		
		CheckBox cbAutoFrnds = (CheckBox ) findViewById(R.id.cb_autofriends);
		// Mode 0 means checked. The next button writes 0 for checked and 1 otherwise, so the
		// checkbox and the stored mode stay in step.
		if(conf.getAutoFriendsMode()==0) {
			cbAutoFrnds.setChecked(true);
		} else {
			cbAutoFrnds.setChecked(false);
		}
		
    }

    /**
     * Pending birthday: null or "" means none, and values of at least 6 characters are treated as
     * a set birthday.
     */
    private String _prevBirth;
    /**
     * Values shorter than 6 characters only hide the delete button and leave the birthday button's
     * text as it was, so a caller that clears the birthday must blank the text itself, as the
     * delete listener does.
     */
    private void setBirth(String ezBirthFrom) {
       	final Button btnBirth = (Button) findViewById(R.id.btnBirth);
       	Button btnBirthDel = (Button) findViewById(R.id.btnBirthDel);

       	if (ezBirthFrom == null || ezBirthFrom.length()<6) {
       		btnBirthDel.setVisibility(View.INVISIBLE);
       	} else {
       		btnBirth.setText(AndroidTools.getBirthdayDisplay(this, ezBirthFrom));    
       		btnBirthDel.setVisibility(View.VISIBLE);
       	}
    }
    
    private void initBirth() {
    	final Button btnBirth = (Button) findViewById(R.id.btnBirth);
    	Button btnBirthDel = (Button) findViewById(R.id.btnBirthDel);

    	// Starts from the stored birthday so that pressing next without touching the picker
    	// re-sends it.
    	_prevBirth=NMConfiguration.getInstance(this).getBirthday();
		setBirth(_prevBirth);    	

		btnBirth.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomBirthdayPicker.Builder customBuilder = new CustomBirthdayPicker.Builder(AuthSetProfile.this);
				customBuilder.setMessage(getString(R.string.msg_birthday_set))
					.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			                // The picked birthday is read from the dialog after dismiss and kept
			                // in _prevBirth until the next button stores and sends it.
			                _prevBirth =((CustomBirthdayPicker)dialog).getBirthday();
			        		setBirth(_prevBirth );
			        	}
			        })
			        .setNegativeButton(getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                        dialog.cancel();
			                }
			        });
					
				CustomBirthdayPicker dialog = customBuilder.create();
				// The picker is pre-filled only with a birthday of at least 6 characters.
				if (_prevBirth!=null && _prevBirth.length()>=6) {
					dialog.setBirthday(_prevBirth);
				}
				dialog.show();
			}
		});  	    	

		btnBirthDel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		final Button btnBirth = (Button) findViewById(R.id.btnBirth);
	    		btnBirth.setText("");
	    		v.setVisibility(View.INVISIBLE);
	    		// Set to "" rather than null; either way the next button's length check then skips
	    		// the birthday field entirely.
	    		_prevBirth="";
	    		setBirth(_prevBirth);
			}
		});
		
    }    
    
	protected void onDestroy ()
	{
		super.onDestroy();
	}
	
	/**
	 * Back is consumed without calling super, so this step cannot be left with the Back key.
	 */
	public void onBackPressed() 
	{
	}
	
	 public void onActivityResult(int requestCode, int resultCode, Intent intent) 
	 {
		super.onActivityResult(requestCode, resultCode, intent);
		Log.d("AuthSetProfile","onActivityResult:request:"+requestCode+" result:"+resultCode);	        	

        // Gallery and camera results are turned into a file path through the MediaStore DATA
        // column, and that file is sent to the crop screen. A missing intent, URI, cursor or row
        // returns quietly and leaves the previous choice in place.
        if((requestCode == PICK_FROM_ALBUM || requestCode == PICK_FROM_CAMERA) && resultCode == RESULT_OK)
		{
			if (intent != null) {        
				Uri pickedUri = intent.getData();
				if (pickedUri == null) {
					return;
				}
		        
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor actualimagecursor = getContentResolver().query(pickedUri,proj,null,null,null);
				if (actualimagecursor == null) {
					return;
				}
				int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				String img_path = null;
				if (actualimagecursor.moveToFirst()) {
					img_path = actualimagecursor.getString(actual_image_column_index);
				}
				actualimagecursor.close();
				if (img_path == null) {
					return;
				}
				// For a moment this holds the source path, which the crop intent reads as
				// "image-path" before the field is replaced by the output file.
				mImageCaptureUri =Uri.parse(img_path);
			
				// goto CROP....
				Intent intentCrop = new Intent(this, CropImage.class);
				intentCrop.putExtra("image-path", this.mImageCaptureUri.getPath());
	            try {
					// Every crop writes to the same fixed file, overwriting the previous result.
					// If the file cannot be created, the crop is not started.
					String url="myprofile";
					File saveFile = new File(Environment.getExternalStorageDirectory(), url);
	                saveFile.createNewFile();
	                mImageCaptureUri = Uri.fromFile(saveFile);
	            }
	            catch (Exception e) {
	            	e.printStackTrace();
	            	return;
	            }
				intentCrop.putExtra("save-path", this.mImageCaptureUri.getPath());
				// The crop output is 640x640 at a 1:1 aspect with scaling up allowed; cropMode 2
				// is passed through unchanged.
				intentCrop.putExtra("outputX", 640);
				intentCrop.putExtra("outputY", 640);
				intentCrop.putExtra("aspectX", 1);
				intentCrop.putExtra("aspectY", 1);
				intentCrop.putExtra("scale", true);
				intentCrop.putExtra("scaleUpIfNeeded", true);
				intentCrop.putExtra("cropMode", 2);
				
		    	startActivityForResult(intentCrop, CROP_FROM_FILE);
				
			}
        }  
        else if(requestCode == PICK_FROM_PPSIMAGE && resultCode == RESULT_OK) 
        {
			// Only network URLs are loaded here, and mImageCaptureUri is pointed at the chosen URL.
			String imgUrl=intent.getStringExtra("ezgallery.return.paths");
			// Assumes a non-null result intent whenever the picker returns RESULT_OK.
			ImageView view=(ImageView)findViewById(R.id.iv_profile);

			if (imgUrl!=null && URLUtil.isNetworkUrl(imgUrl)) {
				mImageCaptureUri =Uri.parse(imgUrl);
				// Cleared first, so if next is pressed before the download finishes, the view's
				// drawing cache is saved instead of a stale bitmap.
				mImageCaptureBitmap=null;
				Glide.with(this).load(imgUrl)
					.asBitmap()
					.toBytes(CompressFormat.JPEG, 90)
					.animate(R.anim.fade_in)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.into(new SimpleTarget<byte[]>( 1024, 1024) {
	                @Override
	                public void onResourceReady(byte[] byteImg, GlideAnimation anim) {
	                    // set the bitmap.
	                    if(anim!=null && anim instanceof Animatable) {
	                    	((Animatable)anim).start();
	    	                }
	                    
	                    Bitmap bitmap= BitmapFactory.decodeByteArray(byteImg, 0, byteImg.length);
	                    mImageCaptureBitmap=bitmap;
	                    
	                	ImageView iv=(ImageView) findViewById(R.id.iv_profile);
	                    iv.setImageBitmap(bitmap);
	                }
	            });

			}
        }
        else if(requestCode == CROP_FROM_FILE && resultCode == RESULT_OK)
        {
            try {
            	// Any failure, such as an unreadable crop file, is only logged and the earlier
            	// image stays on screen.
            	setProfilePhoto(mImageCaptureUri);
            	
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }
        
		
	 }	
	 
	 
		public void onClick(View v)
		{
			if(v.getId() == R.id.iv_profile) {  
				// The order of these items fixes the indexes 0 to 3 used in the switch below.
				String[] items = new String[] {getString(R.string.lb_common_photoalbum), getString(R.string.lb_common_camera), getString(R.string.lb_common_proposeimage), getString(R.string.lb_common_delete)};
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(R.string.lb_cens_spa_photo_select);
				ab.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton) {
						case 0: // gallery
				        {
				            Intent i = new Intent( Intent.ACTION_PICK );
				            i.setDataAndType( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image" );
				            startActivityForResult(i,PICK_FROM_ALBUM);
						} break;
						case 1: // camera
						{
							// No output extra is given, so the camera result takes the same path
							// as the gallery and needs a data URI in the returned intent.
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
				            startActivityForResult(intent, PICK_FROM_CAMERA); 						
						} break;
						case 2: // proposed images
						{			
							Intent intent =new Intent(AuthSetProfile.this, EzImagePickerNet.class);
							startActivityForResult(intent,PICK_FROM_PPSIMAGE);
							
						} break;
						case 3: // delete..
						{			
							// Deletes the stored photo row, zeroes the id in memory and in the
							// config table, restores the placeholder and clears the current
							// choice, so next uploads no image.
							NMConfiguration conf=NMConfiguration.getInstance(AuthSetProfile.this);
							if((NMConfiguration.getInstance(AuthSetProfile.this)).getProfilePhoto()>0) {
								MoimDBAdapter.getInstance(AuthSetProfile.this).deletePhoto((NMConfiguration.getInstance(AuthSetProfile.this)).getProfilePhoto());	
							}

							conf.setProfilePhoto(0);
							ContentValues upValues = new ContentValues();
							upValues.put("profilePhoto", 0);
							MoimDBAdapter.getInstance(AuthSetProfile.this).updateConfigData(conf.getVersion(), upValues);   
							
							ImageView iv = (ImageView) findViewById(R.id.iv_profile);
							iv.setImageResource(R.drawable.photo);
							mImageCaptureUri =null;
							mImageCaptureBitmap=null;

						} break;
						}
						dialog.dismiss();
					}
				});
				Dialog dlg = ab.create();
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog) {
					}
				});
				dlg.show();
			}
			else if(v.getId()==R.id.btnNext)
			{
				 // upValues collects the config-table columns for the local update, and
				 // profileInfo collects the typed fields for the server request.
				 NMConfiguration conf=NMConfiguration.getInstance(this);
				 ContentValues upValues;
				 upValues = new ContentValues();

				 String name=((EditText)findViewById(R.id.et_name)).getText().toString();
 				 if (name==null || name.length()==0) {
 					 name=conf.getPhoneNum();
 				 }
 				
 				 // Sent as is, in the request's name-type position.
 				 String nameType="1";
					
					conf.setUserName(name);
					upValues.put("userName", name);
					
				 String []profileInfo;

				 int index=0;
				 // Six slots hold up to three (type code, hex value) pairs, filled from index 0 in
				 // this order: "5" birthday, "3" image, "10" auto-friends. Unused slots stay "".
				 // Example: birthday and auto-friends only gives ["5", hex(birth), "10", hex("0"),
				 // "", ""].
				 profileInfo= new String[]{"","","","","",""}; 

					
				if(_prevBirth != null && _prevBirth.length() > 0) 
				{
					conf.setBirthday(_prevBirth, false);
					
					upValues.put("birthday", _prevBirth);
					
					profileInfo[index++]="5";
					// Hex of the birthday string's bytes in the platform default charset.
					profileInfo[index++]=ByteUtils.toHexString(_prevBirth.getBytes());
				} 					 				
 				 
				if (mImageCaptureUri !=null) {
					// network image: save it to the local profile photo file first
					if (URLUtil.isNetworkUrl(mImageCaptureUri.toString()))
					{
						Bitmap bitmapProfile;
						if (mImageCaptureBitmap !=null) {
							bitmapProfile=mImageCaptureBitmap;
						} else {
							ImageView iv=(ImageView) findViewById(R.id.iv_profile);
							
							iv.buildDrawingCache();
							// Fallback when the download has not finished: whatever the view is
							// showing, such as the stored photo or the placeholder, is saved.
							bitmapProfile=iv.getDrawingCache();
						}
						
	                    // The local photo file is named after getUOPK under the profile photo
	                    // path; setImage writes the same file and the cleanup below deletes it.
	                    File myProfilPhotoFile= new File(NMConfiguration.getInstance(this).getProfilePhotoPath(), Long.toString(conf.getUOPK()));
	                    
	                    try {
	                    	FileOutputStream fout = new FileOutputStream(myProfilPhotoFile);
	                    	bitmapProfile.compress(CompressFormat.JPEG, 90, fout);
	                    	fout.flush();
	                    	fout.close();                    	
	                    } catch(Exception e) {
	                    	e.printStackTrace();
	                    	myProfilPhotoFile.delete(); // no partial file is sent
	                    }  
	                    
	                    // The URI is switched to the local file even if saving failed and the file
	                    // was deleted.
	                    mImageCaptureUri =Uri.fromFile(myProfilPhotoFile);	
	                    _bNetworkImage=true;
	                    
					}
					
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					
					// A missing or undecodable file (e.g. a failed save above) sends no image, so
					// the stored photo is kept.
					if (ImageUtils.makeJPEGUploadDecodeBitmapFile(mImageCaptureUri.getPath(), stream) != null) {
						profileInfo[index++]="3"; // image
						byte[] byteArrayThumb =stream.toByteArray();
						profileInfo[index++]=ByteUtils.toHexString(byteArrayThumb);
						
						// The new thumbnail row (type 2) is inserted before the old row is
						// deleted, and its id replaces the old one in memory and in upValues.
						long id=MoimDBAdapter.getInstance(this).insertPhoto(2, byteArrayThumb);
						if(conf.getProfilePhoto()>0) {
							MoimDBAdapter.getInstance(this).deletePhoto(conf.getProfilePhoto());	
						}					 
						conf.setProfilePhoto((int) id);
						
						upValues.put("profilePhoto",(int) id);
					}
					 
					// Removes the temporary network-image file after encoding; the crop output
					// file lives elsewhere and is not touched here.
					File myProfilPhotoFile= new File(NMConfiguration.getInstance(this).getProfilePhotoPath(), Long.toString(conf.getUOPK()));
					if (myProfilPhotoFile.exists()) {
						myProfilPhotoFile.delete();
					}
					 
				} // mImageCaptureUri !=null
								
				if(((CheckBox)findViewById(R.id.cb_autofriends)).isChecked()) {
					conf.setAutoFriendsMode(0,false);
				} else {
					conf.setAutoFriendsMode(1,false);
				}			
				upValues.put("autoFriends", conf.getAutoFriendsMode());
				
				// The auto-friends pair is always added, so at least the first two slots are
				// filled.
				profileInfo[index++]="10"; 
				profileInfo[index++]=ByteUtils.toHexString(String.valueOf(conf.getAutoFriendsMode()).getBytes());									
				 
				 // Local config is written before the request runs, so these values stay even if
				 // the server rejects them. The request sends the mode, nameType, the hex name,
				 // the six profileInfo slots and the network flag, in that order.
				 MoimDBAdapter.getInstance(this).updateConfigData(conf.getVersion(), upValues);
				 
				 // command 15: set profile
				 new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_SETPROFILE),
						 nameType,
						 ByteUtils.toHexString(name.getBytes()),
						 profileInfo[0],
						 profileInfo[1],
						 profileInfo[2],
						 profileInfo[3],		
						 profileInfo[4],
						 profileInfo[5],
						 _bNetworkImage?"N":"Y"
						 );
			}
		}
		
	
		/**
		 * strData[0] is the message text; an unknown id shows nothing.
		 */
		protected void showCustomDialog(int id, String...strData)
		{
				Dialog dialog =null;
				switch (id){
				case DIALOG_ID_MSGVIEW: {
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
					customBuilder.setMessage(strData[0])
					.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				        	}
				        });

					dialog = customBuilder.create();
				} break;	
				case DIALOG_ID_MSGVIEW_EXIT: {
					CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
					customBuilder.setMessage(strData[0])
					.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				                // Moves on to the main view even after a failed request, once the
				                // user acknowledges the message.
				                new _mainStarter().execute();
				        	}
				        });

					dialog = customBuilder.create();
				} break;				
				}	
				if (dialog != null) {
					dialog.show();
				}
		}

		@Override
		public void preExecute(int cmdType, String ...strData) {
		}
		
		public boolean processResponse(int cmdType, String _command, String outmode, Map resParams)
		{
			return false;
			
		}
		
		/**
		 * strData[0] carries the command number. For set-profile, strData[1] is the error code and
		 * strData[2] the message. Success ("0") goes straight to the main view, and a failure
		 * shows a message first and then goes there too. Returns true for any non-null strData,
		 * whatever the command.
		 */
		@Override
		public boolean updateUI(int cmdType, String ...strData) {
			
			boolean handled=false;
	    	String _mode;	    	
	    	if(strData == null) {
	    		
	    	} else {
		    	_mode =strData[0];
				int nCommand=ToolTip.getIntValue(_mode, 0);
				
	    		switch(nCommand)
	    		{
	    		case MoimRequest.IMODE_MOIM_SETPROFILE: { // set profile
	    			String errorCode=strData[1];
					if(errorCode.equals("0")) 
					{	
						 new _mainStarter().execute();					
					}
					else
					{
						 showCustomDialog (DIALOG_ID_MSGVIEW_EXIT, strData[2]);
					}					
	    		} break;
	    			
	    		}	
	    		handled=true;    		
	    	}
	    	return handled;
		}
		
		private void startMainView() {
				// Marks registration as asked, sends the first-work broadcast with command "_2" to
				// MoimReceiver, and finishes any running main activity so that a fresh instance
				// starts with the first-boot extra.
				PropertyUtil.getInstance(this).setPropertyInt("auth.askRegister", 1);

				Intent itfw= new Intent( getString(R.string.BCMSG_FIRSTWORK) );
				itfw.setClass(this, MoimReceiver.class);				
				itfw.putExtra("fwcommand","_2");
				this.sendBroadcast(itfw);	
				
				if (null !=NeMoimActivity.getInstance()) {
        	    	NeMoimActivity.getInstance().finish();
        	    } 

				NMConfiguration.getInstance(this).setAuthFirstTime();
				Intent i = new Intent(this, NeMoimActivity.class);			 
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);     				 
		   	    i.putExtra("_boot", "_firstboot_after_authok_req_data_");

				startActivity(i);  			
				// Finishes this screen so it is not left behind the main activity.
				this.finish();	
		}
				
		/**
		 * Shows a spinner that cannot be cancelled, sleeps 3 × 500 ms = 1.5 s in the background,
		 * then dismisses the spinner and calls startMainView on the UI thread.
		 */
		private class _mainStarter extends AsyncTask<String, Integer, Integer> {
			private ProgressDialog _progressDlg;
	
			@Override
			protected void onPreExecute () {
				super.onPreExecute() ;
				
				_progressDlg=new ProgressDialog(AuthSetProfile.this);
				_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				_progressDlg.setMessage(getString(R.string.msg_common_app_starting));
				_progressDlg.setIndeterminate(false);
				_progressDlg.setCancelable(false);	
				_progressDlg.show ();				
			}
	
			@Override
			protected void onProgressUpdate(Integer... progress) {
				super.onProgressUpdate(progress);
			}
			
			@Override
			protected Integer doInBackground(String... params) {
				int waitCnt=3;
				for (int i=0; i<waitCnt;i++) {
					try {
						// An interrupt is ignored and the loop simply goes on to the next sleep.
						Thread.sleep(500);
					} catch(Exception e) {
					}
				}

				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer val) {
				super.onPostExecute(val);
	
				if (_progressDlg != null && _progressDlg.isShowing())
					_progressDlg.dismiss();
				_progressDlg = null;
				
				startMainView();
			}
			
			@Override
			protected void onCancelled() {
				// Cancelling only dismisses the spinner; the main view is not started.
				if (_progressDlg != null && _progressDlg.isShowing())
					_progressDlg.dismiss();
				_progressDlg = null;
				
				super.onCancelled();
			}
		}
		
		/**
		 * Decodes the file at mImageCaptureUri (the caller passes that same value). If
		 * BitmapFactory cannot decode it, a null bitmap is stored and the view is cleared.
		 */
		private void setProfilePhoto(Uri uri) throws Exception
	    {
            File imgFile=new File(mImageCaptureUri.getPath());
            FileInputStream fis = new FileInputStream(imgFile);
            Bitmap imageBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            
            mImageCaptureBitmap=imageBitmap;
            
    	    ImageView iv = (ImageView) findViewById(R.id.iv_profile);
    	    
    	    iv.setImageBitmap(imageBitmap);
    	    
	    }

		@Override
		public void setImage(ImageView imageView, Bitmap bmp) {
	    	// Shows the downloaded bitmap, caches it as the local photo file, and points the
	    	// current choice at that file so the next button uploads it like a picked image.
	    	// _bNetworkImage is left as it was. A failed save is only logged, and the URI is still
	    	// set.
	    	imageView.setImageBitmap(bmp);
		    		    
		    // save local cache...
			NMConfiguration conf=NMConfiguration.getInstance(this);
		    File myProfilPhotoFile= new File(conf.getProfilePhotoPath(), Long.toString(conf.getUOPK()));
			
		    try  
		    {  
		        FileOutputStream fout = new FileOutputStream(myProfilPhotoFile);  
		        bmp.compress(CompressFormat.JPEG, 90, fout);  
		        fout.flush();  
		        fout.close();
		    } 
		    catch (Exception e)  
		    {  
		    	e.printStackTrace();
		    } 
		    
		    mImageCaptureUri= Uri.fromFile(myProfilPhotoFile);
		    mImageCaptureBitmap=bmp;
		}
		
		 @Override
		 public boolean onPrepareOptionsMenu(Menu menu) {
			 // The menu is rebuilt each time it opens and holds a single item with id 4444.
			 menu.clear();
			 menu.add(0,4444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_add);		     
		     return super.onPrepareOptionsMenu(menu);
		 }   
		 
		 @Override
		 public boolean onOptionsItemSelected(MenuItem item) { 
			 switch(item.getItemId()) {
			  case 4444: {
				 // Returns false without doing anything, so the selection is not consumed.
				 return false;
			  } 
			 }
			 
			 return super.onOptionsItemSelected(item);
		 }    

}

/*
 * Edits one Wi-Fi tag bookmark passed in the launching intent, then saves it to the server and to
 * the local WIFIHistory table. onCreate wires the form and initUIData fills it from the item.
 * Clicks and onActivityResult then change the form, the held location (_tempLatitude,
 * _tempLongitude, _tempLocName) and the attachment rows in _llAttachesImageLL, where each row's
 * tag is its WWAttachData. Done checks the form, copies it into the item and runs
 * _attachFileUploader, which uploads new images in chunks, sends the bookmark and, on success,
 * writes the server's answer to the database. The saved dialog returns the updated item to the
 * caller and closes the screen.
 */
package com.melrenia.nearbig.wifitag;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.chat.EmoTabActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.EzImagePicker;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.NetUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;

public class WifiTagBookmarkSettingActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener {

	/**
	 * Request codes tell onActivityResult which launched screen is answering: the image picker,
	 * the location map or the icon picker.
	 */
	private final int REQUEST_CODE_PICK_IMAGE = 1;
	private final int REQUEST_CODE_PICK_GPS   = 2;
	private final int REQUEST_CODE_PICK_ICON  = 3;

	/**
	 * Ids understood by showCustomDialog; any other id shows nothing.
	 */
	private final int DIALOG_TYPE_MSG = 1;
	private final int DIALOG_TYPE_GPSMODIFY = 2;
	private final int DIALOG_TYPE_SAVEDONE = 6;
	
	/**
	 * Upper bound on rows in _llAttachesImageLL. It is checked each time a row is added, for
	 * server attachments and newly picked images alike, and is also passed to the picker as its
	 * item limit.
	 */
	public final int MAX_ATTACHIMAGES = 9;
	/**
	 * Valid icon types run from 0 to 22, and each maps to a drawable named "wi_" plus the number,
	 * so type 5 uses "wi_5". initUIData resets anything outside that range to 0.
	 */
	public static final int WIFITAG_ICON_CNT = 23;
	
	private WifiTagBookmarkItem wifiTagBookmarkItem;
	private ImageView btnImage = null;
	/**
	 * Package-private so WifiTagAttachDragListener can pass it as the drag's local state; each
	 * child is one attachment row tagged with its WWAttachData.
	 */
	LinearLayout _llAttachesImageLL = null;
	/**
	 * 999 marks "no location" because it lies outside any real latitude or longitude. The save
	 * step treats a location as set only when both absolute values are under 200 and a place name
	 * exists.
	 */
	private double _tempLatitude = 999;
	private double _tempLongitude = 999;
	private String  _tempLocName = "";
	/**
	 * Whether the share row is shown; onCreate forces it off when the item is neither the current
	 * network nor already shared.
	 */
	private boolean _isShowShare = false;
	
	
	/**
	 * Carries the attachment rows' data into _attachFileUploader.execute as one parameter; cnt
	 * must equal the length of arrAtt, because the upload loop counts up to cnt.
	 */
	private class ArrayWWAttachData {
		public int cnt = 0;
		public WWAttachData[] arrAtt;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		NMConfiguration conf = NMConfiguration.getInstance( this );
		if( conf.getScreenMode() == 1 ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}else if( conf.getScreenMode() == 2 ) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}else{
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
		}
		// The theme and the custom-title request must come before super.onCreate and
		// setContentView, because window features are fixed once content is set; setFeatureInt
		// then puts the title layout in place.
		setTheme(R.style.custom_titlebar);
		requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_wifitagbookmark);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		 
		_execMode = getIntent().getIntExtra("_execMode", 0);
		_isShowShare = getIntent().getBooleanExtra("_isShowShare", false);
		wifiTagBookmarkItem = getIntent().getParcelableExtra("_wifiBookmarkItem");
		// Sharing is only offered for the network the device is on now, or for an item that is
		// already shared.
		if(!(wifiTagBookmarkItem.isCurrentWifi()) && wifiTagBookmarkItem.getIsShare() == 0) {
			_isShowShare = false;
		}
		
		@SuppressWarnings("unused")
		LayoutInflater layoutInflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		
		TableRow trShare = (TableRow) findViewById(R.id.trShare);
		if(!(_isShowShare)) {
			trShare.setVisibility(View.GONE);
		}
		
		// The left title button just closes the screen, without saving or setting a result.
		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setText(R.string.lb_common_wifi);
	    btnLeft.setOnClickListener(new Button.OnClickListener() {
	        public void onClick(View v) {
	            finish();
	        }
	    });
	    
		// Done is handled in onClick under ctbar_btnright, which runs the save.
		Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_common_done);
		btnRight.setOnClickListener(this);
		
		CheckBox cbAllShare = (CheckBox) findViewById(R.id.cbAllShare);
		cbAllShare.setOnClickListener(this);
		TextView tvWifiSsid = (TextView) findViewById(R.id.tvWifiSsid);
		
		Button btnWifiBookmark = (Button) findViewById(R.id.btnWifiBookmark);
		btnWifiBookmark.setOnClickListener(this);
		EditText etWifiName = (EditText) findViewById(R.id.etWifiName);
		Button btnWifiIcon = (Button) findViewById(R.id.btnWifiIcon);
		btnWifiIcon.setOnClickListener(this);
		EditText etWifiPw = (EditText) findViewById(R.id.etWifiPw);
		CheckBox cbWifiPwShareType = (CheckBox) findViewById(R.id.cbWifiPwShareType);
		EditText etWifiMemo = (EditText) findViewById(R.id.etWifiMemo);
		
		
		ImageView btnSetLocation = (ImageView) findViewById(R.id.btnSetLocation);
		btnSetLocation.setOnClickListener(this);
		
		TextView tvLocname = (TextView) findViewById(R.id.tvLocname);
		
		
		/* 첨부 */
		btnImage = (ImageView) findViewById(R.id.btnImage);
		btnImage.setOnClickListener(this);
		
		_llAttachesImageLL = (LinearLayout) findViewById(R.id.llAttaches);
		// Only logs each drag action on the attachment strip; returning false leaves the event
		// unhandled by this view.
		_llAttachesImageLL.setOnDragListener(new View.OnDragListener() {
		    @Override
		    public boolean onDrag(View v, DragEvent event) {
		 
		        //Handle each of the expected events
		        if(event.getAction() == DragEvent.ACTION_DRAG_STARTED){
		            //signal for the start of a drag operation
		        	Log.e("DRAG", "ACTION_DRAG_STARTED");
		        }
		        else if(event.getAction() == DragEvent.ACTION_DRAG_ENTERED){
		            //the drag point has entered the bounding box of the view
		        	Log.e("DRAG", "ACTION_DRAG_ENTERED, X:" + event.getX() + ", Y:" + event.getY());
		        }
		        else if(event.getAction() == DragEvent.ACTION_DRAG_LOCATION){
		            //the user has moved the drag shadow within the bounding box of the view
		        	Log.e("DRAG", "ACTION_DRAG_LOCATION, X:" + event.getX() + ", Y:" + event.getY());
		        }
		        else if(event.getAction() == DragEvent.ACTION_DRAG_EXITED){
		            //drag shadow has left the bounding box of the view
		        	Log.e("DRAG", "ACTION_DRAG_EXITED, X:" + event.getX() + ", Y:" + event.getY());
		    	}
		        else if(event.getAction() == DragEvent.ACTION_DROP){
		            //the drag shadow was released within the view
		        	Log.e("DRAG", "ACTION_DROP, X:" + event.getX() + ", Y:" + event.getY());
		    	}
		        else if(event.getAction() == DragEvent.ACTION_DRAG_ENDED){
		            //the drag and drop operation has concluded
		        	Log.e("DRAG", "ACTION_DRAG_ENDED");
		    	}
		        
	            return false;
		    }   
		});
		
		// Called after all listeners are set, so the form opens showing the item's stored values.
		initUIData();
	}	// onCreate()

	private void initUIData() {
		// With no item, the form keeps the values the layout defines.
		if(wifiTagBookmarkItem == null) {
			return;
		}
		
		if(wifiTagBookmarkItem.getIconType() <0 || wifiTagBookmarkItem.getIconType() >= WIFITAG_ICON_CNT) {
			wifiTagBookmarkItem.setIconType(0);
		}
		
		TableRow row = (TableRow) findViewById(R.id.trShare);
		CheckBox cbAllShare = (CheckBox) findViewById(R.id.cbAllShare);
		TextView tvWifiSsid = (TextView) findViewById(R.id.tvWifiSsid);
		Button btnWifiBookmark = (Button) findViewById(R.id.btnWifiBookmark);
		EditText etWifiName = (EditText) findViewById(R.id.etWifiName);
		Button btnWifiIcon = (Button) findViewById(R.id.btnWifiIcon);
		EditText etWifiPw = (EditText) findViewById(R.id.etWifiPw);
		CheckBox cbWifiPwShareType = (CheckBox) findViewById(R.id.cbWifiPwShareType);
		EditText etWifiMemo = (EditText) findViewById(R.id.etWifiMemo);
		ImageView btnSetLocation = (ImageView) findViewById(R.id.btnSetLocation);
		TextView tvLocname = (TextView) findViewById(R.id.tvLocname);
			
		// Server flags map to UI state here: isShare 1 checks the share box, isBookmark 0 selects
		// the bookmark button, and password share type 2 checks its box. The save step in onClick
		// reverses the same mapping.
		cbAllShare.setChecked(wifiTagBookmarkItem.getIsShare()==1?true:false);
		tvWifiSsid.setText(NetUtils.clearDoubleQuotesSsid(wifiTagBookmarkItem.getWifiSSID()));
		
		btnWifiBookmark.setSelected(wifiTagBookmarkItem.getIsBookmark()==0?true:false);		// 0(북마크) 1(연결기록)
		// The name falls back to the SSID when it is null or empty; clearDoubleQuotesSsid is
		// applied to whichever value is shown.
		if(wifiTagBookmarkItem.getName()!=null && wifiTagBookmarkItem.getName().length()>0) {
			etWifiName.setText(NetUtils.clearDoubleQuotesSsid(wifiTagBookmarkItem.getName()));
		}else {
			etWifiName.setText(NetUtils.clearDoubleQuotesSsid(wifiTagBookmarkItem.getWifiSSID()));
		}		
		
		btnWifiIcon.setBackgroundResource( getResources().getIdentifier( "wi_" + wifiTagBookmarkItem.getIconType(), "drawable", getPackageName()));
		// The tag holds the chosen icon type, and the save step reads it back as an Integer, so
		// anything that changes the icon must set this tag too.
		btnWifiIcon.setTag(new Integer(wifiTagBookmarkItem.getIconType()));
		
		etWifiPw.setText(wifiTagBookmarkItem.getWifiPw());
		cbWifiPwShareType.setChecked(wifiTagBookmarkItem.getWifiPwShareType()==2?true:false);
		etWifiMemo.setText(wifiTagBookmarkItem.getMemo());
		
		// Loads the stored location into the held values, so saving without touching it keeps it;
		// an item without GPS gets the 999 sentinel instead.
		if(wifiTagBookmarkItem.getHasGPS()==1) {
			btnSetLocation.setSelected(true);
			tvLocname.setText(wifiTagBookmarkItem.getLocName());
			_tempLatitude = wifiTagBookmarkItem.getLatitude();
			_tempLongitude = wifiTagBookmarkItem.getLongitude();
			_tempLocName = wifiTagBookmarkItem.getLocName();
		}else{
			btnSetLocation.setSelected(false);
			tvLocname.setText("");
			_tempLatitude = 999;
			_tempLongitude = 999;
			_tempLocName = "";
		}
		// Rows for existing attachments are built only when the item has any.
		if(wifiTagBookmarkItem.getWiAttachFiles()!=null && wifiTagBookmarkItem.getWiAttachFiles().length>0) {
			parseAttacheItems();
		}
	}
	/**
	 * Rebuilds the attachment strip from the item's server-side files, inflating one row per file
	 * until MAX_ATTACHIMAGES rows exist; each file beyond that only shows a toast.
	 */
	private void parseAttacheItems() {
		_llAttachesImageLL.removeAllViews();
		
		WIAttachFile[] wIAttachFiles = wifiTagBookmarkItem.getWiAttachFiles();
		LayoutInflater layoutInflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		for(WIAttachFile attatFile : wIAttachFiles) {
			if(_llAttachesImageLL.getChildCount() < MAX_ATTACHIMAGES) {
				final LinearLayout llimg = (LinearLayout) layoutInflater.inflate( R.layout.board_write_image, null );
				// Builds a path under the temp directory named from the parent's sKey and the file
				// id, using the same getCacheFileName naming the uploader uses when it renames a
				// freshly sent file.
				String imgpath = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator + WifiTagBookmarkItem.getCacheFileName(String.valueOf(attatFile.getParent().getsKey()), true, String.valueOf(attatFile.fileId));
				// Type 1 is the kind the delete handler removes. The non-null file object makes
				// the uploader send this file's existing id instead of uploading it again.
				WWAttachData att = new WWAttachData( 1, imgpath, llimg, attatFile );
				
				ImageView ivMemoThumb = (ImageView) llimg.findViewById(R.id.ivMemoThumb);
				
				// The thumbnail is loaded through the custom model loader with disk caching off,
				// and image_error is shown if loading fails.
				Glide.with(this).using( new WifiTagBookmarkAttachFileInfoModelLoader(this,null,true )).load(attatFile )
				.asBitmap().fitCenter()
				.error( R.drawable.image_error )
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.into(new BitmapImageViewTarget(ivMemoThumb) {
				    @Override
				    public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
				        super.onResourceReady(bitmap, anim);
				    }
				});
				
				
				Button btnDelAtt = (Button)llimg.findViewById( R.id.btnDelete );
				// The delete button and the row carry the same WWAttachData. A delete click can
				// then find the row to remove, and the save step can collect the data from each
				// row.
				btnDelAtt.setTag( att );
				btnDelAtt.setOnClickListener( this );
	
				llimg.setTag( att );
				
				setDragAction4Layout(llimg);
				
				_llAttachesImageLL.addView( llimg );
				// A selected image button marks that at least one attachment exists.
				btnImage.setSelected(true);
			}else {
				Toast.makeText(this, R.string.msg_error_maxattachfile, 0).show();
			}
		}
	}
	
	public void setDragAction4Layout(LinearLayout llimg) {
	}

	@Override
	public void onClick(View v) {

		// Dispatches on the clicked view's id; the share check box needs no action here, because
		// its state is read when saving.
		if(v.getId() == R.id.cbAllShare) {
		}else if(v.getId() == R.id.btnWifiBookmark) {
			Button btnWifiBookmark = (Button) findViewById(R.id.btnWifiBookmark);
			
			// Toggles the bookmark; a selected button is saved as isBookmark 0.
			btnWifiBookmark.setSelected(!btnWifiBookmark.isSelected());
			
		}else if(v.getId() == R.id.btnWifiIcon) {
			// The icon picker's choice comes back in onActivityResult as "_emoItemId".
			Intent it = new Intent( WifiTagBookmarkSettingActivity.this,EmoTabActivity.class );
			it.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
			it.putExtra("_viewType", EMOTICON_TAB_TYPE_WIFITAG);
			
			startActivityForResult( it, REQUEST_CODE_PICK_ICON );
         
		}else if(v.getId() == R.id.btnSetLocation) {
			// A selected location button means a location is held, so the user is asked whether to
			// delete or change it; otherwise the map opens to pick a new one.
			if(v.isSelected()) {
				showCustomDialog(DIALOG_TYPE_GPSMODIFY, getString(R.string.msg_common_locationinfo_del));
			}else {
				Intent it = new Intent( WifiTagBookmarkSettingActivity.this,SelectLocationMapActivity.class );
				it.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivityForResult( it, REQUEST_CODE_PICK_GPS );
			}
		}else if(v.getId() == R.id.btnImage) {
			
			// Both storage permissions must be granted before the picker opens; missing ones are
			// requested, and the user has to tap again once they are granted.
			boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
				// 권한이 있으면 이미지 선택
				if( _llAttachesImageLL.getChildCount() > 0 ) {
					// With 9 rows already present, a dialog states the limit instead of opening
					// the picker.
					if( _llAttachesImageLL.getChildCount() >= MAX_ATTACHIMAGES ) {
						String tempStrMaxAtt = String.format( getString( R.string.msg_cenb_bwa_attimage_maxcnt ),MAX_ATTACHIMAGES );
						AndroidTools.showCustomDialog(this, 9001, tempStrMaxAtt );
					}else {
						String[] imgPath = new String[_llAttachesImageLL.getChildCount()];
						for( int i = 0; i < _llAttachesImageLL.getChildCount(); i++ ) {
							imgPath[i] = ( ( WWAttachData ) ( _llAttachesImageLL.getChildAt( i ).getTag() ) ).data.getAction();
						}
						Intent i = new Intent(this, EzImagePicker.class);
						i.setAction( "ez.ACTION_MULTIPLE_PICK");
						i.putExtra("ezgallery.set.maxitems", MAX_ATTACHIMAGES);
						
						startActivityForResult(i, REQUEST_CODE_PICK_IMAGE);
					}
				}else {
					Intent i = new Intent(this, EzImagePicker.class);
					i.setAction( "ez.ACTION_MULTIPLE_PICK");
					i.putExtra("ezgallery.set.maxitems", MAX_ATTACHIMAGES);
					startActivityForResult(i, REQUEST_CODE_PICK_IMAGE);
				}
			}else {
				// 권한이 없으면 권한 요청
				
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				// Only the permissions not yet granted are requested.
				if(!bREAD_EXTERNAL_STORAGE) {
					arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				if(!bWRITE_EXTERNAL_STORAGE) {
					arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
			}
			
			
		}else if(v.getId() == R.id.btnDelete) {
			
			// Guards the cast, since only a WWAttachData tag identifies the row to delete.
			if( v.getTag() != null && v.getTag() instanceof WWAttachData ) {
				final WWAttachData attData = ( WWAttachData ) v.getTag();
				AlertDialog.Builder ab = new AlertDialog.Builder(WifiTagBookmarkSettingActivity.this);
		 		ab.setTitle(R.string.lb_common_file_del)
		 		.setMessage(R.string.msg_cenb_bwa_attfile_delete)
				.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Only type 1 rows are removed. When the last one goes, the strip is
						// hidden and the image button is unselected.
						if( attData.type == 1 ) {
							_llAttachesImageLL.removeView( attData.view );
							_llAttachesImageLL.invalidate();
							if( _llAttachesImageLL.getChildCount() == 0 ) {
								_llAttachesImageLL.setVisibility( View.GONE );
								btnImage.setSelected(false);
							}
						}
					}})
				.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.cancel(); 
					}});
		 		ab.create().show();
			}
			
		}else if(v.getId() == R.id.ctbar_btnright) {

			// check value...
			v.setEnabled(false);
			// Done stays disabled from here on to stop a second save while one runs. Each early
			// return below re-enables it, and the uploader does so when it finishes or is
			// cancelled.
			if(!(NetUtils.isNetworkAvailable(this))) {
				showCustomDialog( DIALOG_TYPE_MSG, getString(R.string.msg_checknetwork) );
				v.setEnabled(true);
				return;
			}else {
				CheckBox cbAllShare = (CheckBox) findViewById(R.id.cbAllShare);
				
				Button btnWifiBookmark = (Button) findViewById(R.id.btnWifiBookmark);
				EditText etWifiName = (EditText) findViewById(R.id.etWifiName);
				Button btnWifiIcon = (Button) findViewById(R.id.btnWifiIcon);
				EditText etWifiPw = (EditText) findViewById(R.id.etWifiPw);
				CheckBox cbWifiPwShareType = (CheckBox) findViewById(R.id.cbWifiPwShareType);
				EditText etWifiMemo = (EditText) findViewById(R.id.etWifiMemo);
				
				// The trimmed name, with its double quotes removed, is written back into the
				// field, so the saved value matches what the user sees; if the result is empty,
				// the save stops.
				etWifiName.setText( NetUtils.clearDoubleQuotesSsid( etWifiName.getText().toString().trim() ));
				
				if( etWifiName.getText().toString().trim().equals("")) {
					showCustomDialog( DIALOG_TYPE_MSG, getString(R.string.msg_common_input_name_req) );
					v.setEnabled(true);
					return;
				}
				
				int cntAttch = _llAttachesImageLL.getChildCount();
				// Attachments may only be uploaded for a shared or bookmarked item, so rows on an
				// item that is neither block the save.
				if(cntAttch>0 && !(cbAllShare.isChecked()) && !(btnWifiBookmark.isSelected())) {
					// 공유나 북마크가 아닌 경우는 첨부파일 업로드 못함.......
					showCustomDialog( DIALOG_TYPE_MSG, getString(R.string.msg_error_wifishare_attach) );
					v.setEnabled(true);
					return;
				}
				
				
				// Copies the form into the item using the mapping initUIData reads: a checked
				// share box gives 1, a selected bookmark gives 0, and a checked password-share box
				// gives 2.
				wifiTagBookmarkItem.setIsShare(cbAllShare.isChecked()?1:0);
				wifiTagBookmarkItem.setIsBookmark(btnWifiBookmark.isSelected()?0:1);
				wifiTagBookmarkItem.setName(etWifiName.getText().toString());
				wifiTagBookmarkItem.setIconType(((Integer) btnWifiIcon.getTag()).intValue());
				wifiTagBookmarkItem.setWifiPw(etWifiPw.getText().toString());
				wifiTagBookmarkItem.setWifiPwShareType(cbWifiPwShareType.isChecked()?2:0);
				wifiTagBookmarkItem.setMemo(etWifiMemo.getText().toString());
				
				// Example: held values 37.5 and 127.0 with a place name pass this check and set
				// hasGPS 1. The sentinel 999 fails abs < 200, so the item is saved with 999, an
				// empty name and hasGPS 0.
				if(Math.abs(_tempLatitude) < 200 && Math.abs(_tempLongitude) < 200 && _tempLocName != null && _tempLocName.length()>0) {
					wifiTagBookmarkItem.setLatitude(_tempLatitude);
					wifiTagBookmarkItem.setLongitude(_tempLongitude);
					wifiTagBookmarkItem.setLocName(_tempLocName);
					wifiTagBookmarkItem.setHasGPS(1);
				}else {
					wifiTagBookmarkItem.setLatitude(999);
					wifiTagBookmarkItem.setLongitude(999);
					wifiTagBookmarkItem.setLocName("");
					wifiTagBookmarkItem.setHasGPS(0);
				}
				
				// Collects each row's WWAttachData in display order, which is also the order the
				// uploader sends the files and lists their ids.
				WWAttachData[] listAtt = new WWAttachData[cntAttch];
				if( _llAttachesImageLL.getChildCount() > 0 ) {
					for(int i=0; i<cntAttch; i++) {
						listAtt[i] = (WWAttachData) _llAttachesImageLL.getChildAt(i).getTag();
					}
				}
				
				ArrayWWAttachData arrayAttData = new ArrayWWAttachData();
				arrayAttData.cnt = cntAttch;
				arrayAttData.arrAtt = listAtt;
				
				new _attachFileUploader().execute(arrayAttData);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Results are routed by request code. Picked images and icons are used only on RESULT_OK;
	    // the location branch checks RESULT_OK inside.
	    if( resultCode == RESULT_OK && requestCode == REQUEST_CODE_PICK_IMAGE ) {
	    	String[] all_path = data.getStringArrayExtra("ezgallery.return.paths");
	    	
	    	
	    	String imgpath;
			LayoutInflater layoutInflater = ( LayoutInflater ) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// Each picked path becomes a new row until 9 rows exist; every path beyond that only
			// shows a toast.
			for( int i = 0; i < all_path.length; i++ ) {
				imgpath = all_path[i];
			
				if( _llAttachesImageLL.getChildCount() < MAX_ATTACHIMAGES ) {
					
					final LinearLayout llimg = (LinearLayout) layoutInflater.inflate( R.layout.board_write_image, null );
					// A null file object marks the row as a local image the uploader must send.
					WWAttachData att = new WWAttachData( 1, imgpath, llimg, null );
					
					ImageView ivMemoThumb = (ImageView) llimg.findViewById(R.id.ivMemoThumb);
					// The thumbnail is decoded on the main thread through
					// ImageUtils.SafeDecodeBitmapFile.
					ivMemoThumb.setImageBitmap(ImageUtils.SafeDecodeBitmapFile(imgpath,100));
					Button btnDelAtt = (Button)llimg.findViewById( R.id.btnDelete );
					btnDelAtt.setTag( att );
					btnDelAtt.setOnClickListener( this );
		
					llimg.setTag( att );
					
					setDragAction4Layout(llimg);
					
					_llAttachesImageLL.addView( llimg );
					// Re-shows the strip, which the delete handler hides when its last row goes.
					_llAttachesImageLL.setVisibility( View.VISIBLE );
					btnImage.setSelected(true);
				}else {
					Toast.makeText(this, R.string.msg_error_maxattachfile, 0).show();
				}
			}
	    }else if( requestCode == REQUEST_CODE_PICK_GPS ) {
	    	if(resultCode == RESULT_OK) {
	    		// Missing extras fall back to the 999 sentinel, which the save step treats as no
	    		// location.
	    		_tempLatitude = data.getDoubleExtra("_selectLatitude", 999);
	    		_tempLongitude = data.getDoubleExtra("_selectLongitude", 999);
	    		_tempLocName = data.getStringExtra("_selectLocName");
	    		
	    		ImageView btnSetLocation = (ImageView) findViewById(R.id.btnSetLocation);
	    		btnSetLocation.setSelected(true);
	    		
	    		TextView tvLocname = (TextView) findViewById(R.id.tvLocname);
	    		tvLocname.setText(_tempLocName);
	    	}
	    	
			
		}else if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_PICK_ICON) {
			// A missing extra gives icon 0. The value sets both the button background and the tag
			// read when saving.
			int iconType = data.getIntExtra("_emoItemId", 0);
			
			Button btnWifiIcon = (Button) findViewById(R.id.btnWifiIcon);
			btnWifiIcon.setBackgroundResource( getResources().getIdentifier( "wi_" + iconType, "drawable", getPackageName()));
			btnWifiIcon.setTag(new Integer(iconType));
		}
	}
	
	@Override
	public void preExecute(int cmdType, String... strData) {
	}


	@Override
	public boolean updateUI(int cmdType, String... strData) {
		return false;
	}


	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, @SuppressWarnings("rawtypes") Map _resParam) {
		return false;
	}
	
	/* ========================================================================================================= *
	 * Custom Dialog View
	 * ========================================================================================================= */
	protected void showCustomDialog( int id, final String... strData ) {
		// Builds one CustomDialog by id, each taking its message from strData[0]; an unknown id
		// leaves dialog null, so nothing is shown.
		Dialog dialog = null;
		switch( id ) {
			case DIALOG_TYPE_MSG: {
				String msg = strData[0];
				CustomDialog.Builder customBuilder = new CustomDialog.Builder( this );
				customBuilder
					.setMessage( msg )
					.setPositiveButton( getString( R.string.lb_ok ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
						}
					});
				dialog = customBuilder.create();
				break;
			}
			
			case DIALOG_TYPE_GPSMODIFY: {
				String msg = strData[0];
				CustomDialog.Builder customBuilder = new CustomDialog.Builder( this );
				customBuilder.setMessage( msg )
					.setPositiveButton( getString( R.string.lb_ok ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
							
							// OK resets the held location to the sentinel and unselects the
							// button; the item itself changes only when the form is saved.
							_tempLatitude = 999;
							_tempLongitude = 999;
							_tempLocName = "";
							
				    		ImageView btnSetLocation = (ImageView) findViewById(R.id.btnSetLocation);
				    		btnSetLocation.setSelected(false);
				    		
				    		TextView tvLocname = (TextView) findViewById(R.id.tvLocname);
				    		tvLocname.setText(_tempLocName);
						}
					})
					.setNeutralButton( R.string.lb_common_modify, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
							// Modify reopens the map in modify mode, centred on the held
							// coordinates; its answer comes back through REQUEST_CODE_PICK_GPS
							// like a fresh pick.
							Intent it = new Intent( WifiTagBookmarkSettingActivity.this,SelectLocationMapActivity.class );
							it.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
							it.putExtra("_execMode", SelectLocationMapActivity.EXEC_LOCATION_MODIFY);
							it.putExtra("latLng", new LatLng(_tempLatitude,_tempLongitude));
							startActivityForResult( it, REQUEST_CODE_PICK_GPS );
						}
					})
					.setNegativeButton( R.string.lb_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
						}
					});
				dialog = customBuilder.create();
				break;
			}

			case DIALOG_TYPE_SAVEDONE: {
				String msg = strData[0];
				CustomDialog.Builder customBuilder = new CustomDialog.Builder( this );
				customBuilder
					.setMessage( msg )
					.setPositiveButton( getString( R.string.lb_ok ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							dialog.dismiss();
							// Returns the item, already updated from the server response, to the
							// caller before closing.
							Intent resultIt = new Intent();
							resultIt.putExtra("_wifiBookmarkItem", wifiTagBookmarkItem);
							setResult(RESULT_OK, resultIt);
							finish();
						}
					});
				dialog = customBuilder.create();
				break;
			}
		}
		if( dialog!=null ) {
			dialog.show();
		}
	}

	
	
/**
 * Drag shadow that draws the thumbnail's drawable at the source view's size, touched at its
 * centre. As an inner class it is built through an activity instance, and the constructor casts
 * the view, so the view passed in must be an ImageView. Example: a 120 by 80 view gives a 120 by
 * 80 shadow held at 60, 40.
 */
class MyDragShadowBuilder extends View.DragShadowBuilder {
    
	private int height;
	private int width;

	// The drag shadow image, defined as a drawable thing
	private Drawable shadow;

	// Defines the constructor for myDragShadowBuilder
	public MyDragShadowBuilder(View v) {

		// Stores the View parameter passed to myDragShadowBuilder.
		super(v);

		// Uses the image of the given ImageView as the drag shadow.
		shadow = ((ImageView) v).getDrawable();
	}

	// Defines a callback that sends the drag shadow dimensions and touch point back to the system.
	@Override
	public void onProvideShadowMetrics (Point size, Point touch){
		// Sets the width of the shadow to the width of the original view
		width = getView().getWidth();

		// Sets the height of the shadow to the height of the original view
		height = getView().getHeight();

		// Sets the drawable's dimensions to be the same as the Canvas that the system will provide.
		// As a result, the drag shadow will fill the Canvas.
		shadow.setBounds(0, 0, width, height);

		// Sets the size parameter's width and height values. These get back to the system
		// through the size parameter.
		size.set(width, height);

		// Sets the touch point's position to be in the middle of the drag shadow
		touch.set(width / 2, height / 2);
	}

	// Defines a callback that draws the drag shadow in a Canvas that the system constructs
	// from the dimensions passed in onProvideShadowMetrics().
	@Override
	public void onDrawShadow(Canvas canvas) {

		// Draws the drawable in the Canvas passed in from the system.
		shadow.draw(canvas);
	}
}

	/**
	 * Runs the save off the main thread: it uploads new images, then sends the bookmark and
	 * records the response. doInBackground sets the fields _errCode, _errMsg and _res, and
	 * onPostExecute reads them; the Integer result is not used.
	 */
	class _attachFileUploader extends AsyncTask<Object, Void, Integer> {

		private ProgressDialog _progressDlg;
		private String _errMsg = null;
		/**
		 * Zero while everything succeeds. It becomes 1 for a missing file, 2 for any other
		 * exception, or the server's result code. Any non-zero value ends the loop and skips
		 * sending the bookmark.
		 */
		private int _errCode = 0;

		/**
		 * Set only when the bookmark request is sent, which lets onPostExecute tell a local upload
		 * failure from a server answer.
		 */
		MoimResponse _res = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			_progressDlg = new ProgressDialog(WifiTagBookmarkSettingActivity.this);
			_progressDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			_progressDlg.setMessage(getString( R.string.msg_common_file_saving ));
			_progressDlg.setIndeterminate(false);
			// Touches outside cannot close it; the back key is handled by the listener below.
			_progressDlg.setCancelable(false);
			_progressDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean retval = false;
					// Back, on key-down only, asks whether to cancel. Confirming calls
					// cancel(true), which interrupts the background thread and leads to
					// onCancelled instead of onPostExecute. Returning true consumes the key so the
					// spinner stays up.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// 업로드 취소 여부 확인
							AlertDialog.Builder builder = new AlertDialog.Builder(WifiTagBookmarkSettingActivity.this);
							builder.setMessage(R.string.msg_cenb_bwa_attfile_cancelask)
							       .setCancelable(false)
							       .setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface diag, int id) {
							        	   diag.dismiss();
							        	   _attachFileUploader.this.cancel(true);
							           }
							       })
							       .setNegativeButton(R.string.lb_common_no, new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface diag, int id) {
							                diag.cancel();
							           }
							       });
							AlertDialog alert = builder.create();
							alert.show();
							retval = true;
						}
					}
					return retval;						
				}
			});
			_progressDlg.show();
			
		}
		@Override
		protected Integer doInBackground(Object... params) {

			ArrayWWAttachData arrayAttch = null;
			// Without a valid parameter, an empty bundle with cnt 0 is used, so no file is sent
			// and the bookmark goes with no file ids.
			if(params!=null && params.length > 0 && params[0] != null && params[0] instanceof ArrayWWAttachData ) {
				arrayAttch = (ArrayWWAttachData)params[0];
			}else {
				arrayAttch = new ArrayWWAttachData();
			}
			
			StringBuilder sbFileIds = new StringBuilder();
			String tempDirPath = NMConfiguration.getInstance(WifiTagBookmarkSettingActivity.this).getNearFileTmpPath();
			// One fixed temp file is reused for every image, which works because images are
			// handled one after another.
			String tempFileName = "_tmpUpWtb.jpg";
			
			
			// Stops at the first error or on cancellation; any remaining rows are then not sent.
			for(int i=0; _errCode == 0 && !isCancelled() && i<arrayAttch.cnt; i++) {
				WWAttachData aItem = arrayAttch.arrAtt[i];
				// A server file with a positive id is not uploaded again. Its stored details are
				// appended to the id list as "id;type;thumb;width;height%".
				if(aItem.waf!=null && aItem.waf.fileId > 0) {
					// 이미 첨부가 된 파일은 건너뜀..
					sbFileIds.append( aItem.waf.fileId+";"+aItem.waf.fileType+";"+aItem.waf.existThumb+";"+aItem.waf.fileW+";"+aItem.waf.fileH+"%" );
					continue;
				}
				String imgPath = aItem.data.getAction();
				FileInputStream filein = null;
				AttachFileRequest fileReq = null;
				try {
					File imgFile = new File(Uri.parse(imgPath).getPath());
					long imgFileSize = imgFile.length();
					String fileName = imgFile.getName();
					
					Bitmap imageBitmap = ImageUtils.SafeDecodeBitmapFile(imgFile.getAbsolutePath(),800); // 800px 사이즈로 압축....
					
					// The width and height sent to the server are those of the decoded bitmap.
					// That bitmap is then written into the temp file as JPEG at quality 100 and
					// recycled.
					int imgW = imageBitmap.getWidth();
					int imgH = imageBitmap.getHeight();
					FileOutputStream fout = new FileOutputStream( new File(tempDirPath,tempFileName) );
					imageBitmap.compress( Bitmap.CompressFormat.JPEG, 100, fout );
					fout.flush();
					fout.close();
					imageBitmap.recycle();
					
					
					File file = new File(tempDirPath,tempFileName);
		            long filePSize = file.length();
					filein = new FileInputStream(file);
					long totalLen = filePSize;
					
					// Chunks are 512,000 bytes, cut to the file length for smaller files. Example:
					// a 1,200,000-byte file goes as 512,000, 512,000 and 176,000 bytes at offsets
					// 0, 512,000 and 1,024,000, while a 300,000-byte file goes in one chunk.
					int maxbufsize = 512 * 1000;
					if( maxbufsize > totalLen ) {
						maxbufsize = (int)totalLen;
					}
					byte[] byteArraySRC = new byte[maxbufsize];
					int nRead = 0;
					int curLoc = 0;
					int fileType = 1; // 이미지 파일
					
					fileReq = new AttachFileRequest( WifiTagBookmarkSettingActivity.this, false, "YOUR_ATTACH_FILE" );
					
					// 파일을 버퍼 크기 단위로 나눠서 업로드
					while( ( nRead = filein.read( byteArraySRC ) ) != -1 ) {
						// The first chunk carries the file name, total length and image size;
						// later chunks carry only their offset and length. Each doWork call sends
						// one chunk.
						if(curLoc==0) {
							fileReq.setUploadWifiTagBookmarkFile(0, fileType, fileName, (int)totalLen, curLoc, nRead, byteArraySRC, imgW, imgH);
						}else{
							fileReq.setUploadFileSplitInfo( curLoc, nRead, byteArraySRC );
						}
						fileReq.doWork(true);
						curLoc += nRead;
						// Once all bytes are sent with result 0, the server's file number is
						// appended with type 1 and thumb flag 1. A non-zero result code on any
						// chunk stops the loop and sets an error message.
						if( curLoc == totalLen && fileReq.getResCode()==0 && fileReq.getFileNo() > 0 ) {
							_errCode = fileReq.getResCode();
							sbFileIds.append( fileReq.getFileNo()+";"+"1;1;"+imgW+";"+imgH+"%" );
		 					break;
						}else if( fileReq.getResCode()!=0 ) {
							_errCode = fileReq.getResCode();
							_errMsg = getString( R.string.msg_error_sendfile ) + "("+ fileReq.getResMsg() + ")";
							break;
						}
					}
					filein.close();
				}catch( FileNotFoundException ox ) {
					Log.d( "BoardNet", "Exception:" + ox );
					ox.printStackTrace();
					
					_errMsg = ""+getString( R.string.msg_error_filenotfound );
					_errCode = 1;
				}catch( Exception ox ) {
					Log.d( "BoardNet", "Exception:" + ox );
					ox.printStackTrace();
					
					_errMsg = ""+getString( R.string.msg_error_sendfile );
					_errCode = 2;
				}finally {
					// The connection is closed whether the upload succeeded or not.
					if(fileReq!=null) {
						fileReq.forceDisconnect();
					}
					File delFile = new File(tempDirPath,tempFileName);;
					// On success, the temp file is renamed to the cache name for the new file
					// number; any file already there is deleted first so the rename does not
					// collide. On failure, the temp file is deleted.
					if(_errCode == 0) {
						// 바로 전에 업로드 완료된 파일 저장명을 변경..
						String newPath = NMConfiguration.getInstance(WifiTagBookmarkSettingActivity.this).getNearFileTmpPath() + File.separator + WifiTagBookmarkItem.getCacheFileName("", false, String.valueOf(fileReq.getFileNo()));
		    			File moveFile = new File(newPath);
						moveFile.delete();
		    			delFile.renameTo(moveFile);
					}else {
						delFile.delete();
					}
				}
			}
			
			// The bookmark is sent only if no file failed and the upload was not cancelled. The
			// file ids sent are in the '%'-separated format built above.
			if( _errCode == 0 && !isCancelled() ) {
				
				wifiTagBookmarkItem.setAttatFileIds(sbFileIds.toString());
				
				// An item with a positive sKey is sent as an existing record ("1" plus its sKey);
				// otherwise it is sent as new ("0" with an empty key).
				_res = MoimProtocolHelper.sendWifiBookMarkManage(
	    				wifiTagBookmarkItem.getsKey()>0?"1":"0",
	    				wifiTagBookmarkItem.getWifiSSID(),
	        			wifiTagBookmarkItem.getWifiBSSID(),
	        			String.valueOf(wifiTagBookmarkItem.getLatitude()),    			
	        			String.valueOf(wifiTagBookmarkItem.getLongitude()),    			
	        			wifiTagBookmarkItem.getLocName(),   			
	        			wifiTagBookmarkItem.getName(),
	        			wifiTagBookmarkItem.getsKey()>0?String.valueOf(wifiTagBookmarkItem.getsKey()):"",
	        			wifiTagBookmarkItem.getWifiPw(),
	        			wifiTagBookmarkItem.getMemo(),
	        			String.valueOf(wifiTagBookmarkItem.getIsBookmark()),
	        			String.valueOf(wifiTagBookmarkItem.getIsShare()),
	        			String.valueOf(wifiTagBookmarkItem.getIconType()),
	        			String.valueOf(wifiTagBookmarkItem.getWifiPwShareType()),
	        			wifiTagBookmarkItem.getAttatFileIdsForServer(),
	    				true
	    			);
			}
			
			// The outcome travels in the fields, not in this return value.
			return 0;
			
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if( _progressDlg != null && _progressDlg.isShowing() ) {
				_progressDlg.dismiss();
			}
			_progressDlg = null;
			// 결과 처리...
			
			if( _res != null ) {
				// A response means the bookmark was sent. Success stores the server's data and
				// shows the saved dialog, while failure shows the server's message. With no
				// response, the local upload error is shown.
				if( _res.isSuccess() ) {
					processResponse( _res );
					showCustomDialog( DIALOG_TYPE_SAVEDONE, getString(R.string.msg_common_save) );
					
				}else{
					showCustomDialog( DIALOG_TYPE_MSG, _res.getResMsg() );
				}
			}else if( _errMsg != null ) {
				showCustomDialog( DIALOG_TYPE_MSG, _errMsg );
			}
			Button ctbar_btnright = (Button) findViewById(R.id.ctbar_btnright);
			ctbar_btnright.setEnabled(true);
		}
		
		/**
		 * Applies each response block whose output mode is "601" to the item and writes the item
		 * to WIFIHistory; blocks with other modes are ignored.
		 */
		private void processResponse(MoimResponse res) {
			int szMsg = res.getSizeOfParams();
			for(int i=0; i<szMsg; i++) {
				Map pMap = res.getParamMap(i);
				String outputmode = (String)pMap.get(MoimResponse.KEY_OUTPUTMODE);

				if(outputmode.equals("601")) {
					wifiTagBookmarkItem.setWifiSSID(ProtocolTools.getStringValue(pMap, "PSX1"));
					wifiTagBookmarkItem.setWifiBSSID(ProtocolTools.getStringValue(pMap, "PSX2"));
					// A missing latitude defaults to 999, which gives hasGPS 0 below.
					wifiTagBookmarkItem.setLatitude(ProtocolTools.getDoubleValue(pMap, "PD1",999));
					wifiTagBookmarkItem.setLongitude(ProtocolTools.getDoubleValue(pMap, "PD2",999));
					wifiTagBookmarkItem.setLocName(ProtocolTools.getStringValue(pMap, "PSX3"));
					wifiTagBookmarkItem.setName(ProtocolTools.getStringValue(pMap, "PSX4"));
					wifiTagBookmarkItem.setBookmarkTime(ProtocolTools.getLongValue(pMap, "PL1",0));
					wifiTagBookmarkItem.setsKey(ProtocolTools.getLongValue(pMap, "PL2",0));
					wifiTagBookmarkItem.setWifiPw(ProtocolTools.getStringValue(pMap, "PSX5"));
					wifiTagBookmarkItem.setMemo(ProtocolTools.getStringValue(pMap, "PSX6"));
					wifiTagBookmarkItem.setIsBookmark(ProtocolTools.getIntValue(pMap, "PI1" ,0));
					wifiTagBookmarkItem.setIsShare(ProtocolTools.getIntValue(pMap, "PI2" ,0));
					wifiTagBookmarkItem.setIconType((ProtocolTools.getIntValue(pMap, "PI3" ,0)));
					wifiTagBookmarkItem.setWifiPwShareType(ProtocolTools.getIntValue(pMap, "PI4" ,0));
					
					String attatFileInfos =  ProtocolTools.getStringValue(pMap,"PS2");
							
					wifiTagBookmarkItem.setWifiKey(ProtocolTools.getLongValue(pMap, "PL3" , -1));
					wifiTagBookmarkItem.setOwnerUopk(ProtocolTools.getLongValue(pMap, "PL4" , -1));
					wifiTagBookmarkItem.setShareTime(ProtocolTools.getLongValue(pMap, "PL5" ,0));
					wifiTagBookmarkItem.setAttatFileIds(attatFileInfos);
					wifiTagBookmarkItem.setHasGPS((Math.abs(wifiTagBookmarkItem.getLatitude())<200)?1:0);
					
					ContentValues initialValues = new ContentValues();
					
					initialValues.put("wifiSSID", wifiTagBookmarkItem.getWifiSSID());
					initialValues.put("hasGPS", wifiTagBookmarkItem.getHasGPS());
					initialValues.put("latitude", wifiTagBookmarkItem.getLatitude());
					initialValues.put("longitude", wifiTagBookmarkItem.getLongitude());
					initialValues.put("locName", wifiTagBookmarkItem.getLocName());
					initialValues.put("name", wifiTagBookmarkItem.getName());
					initialValues.put("sKey", wifiTagBookmarkItem.getsKey());
					initialValues.put("wifiPw", wifiTagBookmarkItem.getWifiPw());
					initialValues.put("memo", wifiTagBookmarkItem.getMemo());
					initialValues.put("isBookmark", wifiTagBookmarkItem.getIsBookmark()); 		// 1(연결기록) 0(즐겨찾기)
					initialValues.put("isShare", wifiTagBookmarkItem.getIsShare());		//0/1
					initialValues.put("iconType", wifiTagBookmarkItem.getIconType());		// 아이콘 종류
					initialValues.put("attatInfos", attatFileInfos);
					
					initialValues.put("wifiKey", wifiTagBookmarkItem.getWifiKey());
					initialValues.put("wifiPwShareType", wifiTagBookmarkItem.getWifiPwShareType());
					initialValues.put("ownerUopk", wifiTagBookmarkItem.getOwnerUopk());
					initialValues.put("bookmarkTime", wifiTagBookmarkItem.getBookmarkTime());
					initialValues.put("shareTime", wifiTagBookmarkItem.getShareTime());
					
					// Updates the row matching this BSSID and owner. If none matched, the row is
					// inserted with the BSSID added as a value, since only an insert needs it
					// there, and the new row id is stored on the item.
					int n = MoimDBAdapter.getInstance(WifiTagBookmarkSettingActivity.this).updateAnyTable("WIFIHistory", "wifiBSSID = ? and ownerUopk = ? ", new String[] {wifiTagBookmarkItem.getWifiBSSID(),String.valueOf(wifiTagBookmarkItem.getOwnerUopk())} ,initialValues);
						
					if(n<1) {	// 갱신된 행이 없으면 새로 추가
						initialValues.put("wifiBSSID", wifiTagBookmarkItem.getWifiBSSID());
						long wifi_id = MoimDBAdapter.getInstance(WifiTagBookmarkSettingActivity.this).insertAnyTable("WIFIHistory", initialValues);
						wifiTagBookmarkItem.setId(wifi_id);
					}
					
					if(wifiTagBookmarkItem.getIsBookmark()==1 && wifiTagBookmarkItem.getIsShare()==0 ) {
						// 공유하지 않는 연결기록으로 저장하는 경우 regTime 이 0 인 sKey 기록 삭제
						MoimDBAdapter.getInstance(WifiTagBookmarkSettingActivity.this).deleteAnyTable("WIFIHistory", "sKey = ? and regTime = 0 ", new String[] {String.valueOf(wifiTagBookmarkItem.getsKey())});
					}
					
				}
				
			}
			
		}

		 
		
		@Override
		protected void onCancelled() {
			if( _progressDlg != null && _progressDlg.isShowing() ) {
				_progressDlg.dismiss();
			}
			_progressDlg = null;
			Button ctbar_btnright = (Button) findViewById(R.id.ctbar_btnright);
			ctbar_btnright.setEnabled(true);
			
			super.onCancelled();
		}
		
	}

}

/*
 * Sends a support inquiry. The activity fills in the email from the first device account whose
 * name matches an email pattern, and the phone from the SIM line number with the calling code
 * removed. The user may attach up to five images, and Send checks the form. An AsyncTask then
 * uploads each image in chunks and, if all uploads succeed, posts the inquiry with the collected
 * file numbers. The image strip's child rows carry BWAttachData tags holding the image paths, and
 * both the picker relaunch and the uploader read the paths from those tags, so the strip is the
 * only store of the selection.
 */
package com.melrenia.nearbig.setting;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BWAttachData;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.gallery.EzImagePicker;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.AppRestartUtil;
import com.melrenia.util.EzCountryCodeUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class SettingAskService extends EzActivity implements OnClickListener {
	/**
	 * Passed to the picker as its item limit and checked again when the picker's result is added,
	 * so a result longer than five keeps only the first five paths.
	 */
	public final int MAX_ATTACHIMAGES = 5;
	/**
	 * Holds one inflated row per attached image, each tagged with its BWAttachData. It is hidden
	 * when the last row is deleted and shown again after a pick adds rows.
	 */
	private LinearLayout _llAttachesImageLL = null;
	
	/**
	 * Set from the form only after each field passes its check on Send, then read by the
	 * uploader's background work.
	 */
	String _email;
	String _phone;
	String _contents;
	
	/**
	 * Makes onResume request the permission only once per instance, although onResume runs again
	 * after the system permission dialog closes. Reset to false when the permission is granted.
	 */
	private boolean _isReqAppPermissionReadPhoneState = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);		
		if(conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		Window win = getWindow();
		// Android requires requestFeature before setContentView, so the custom title is requested
		// before super.onCreate and the layout are set. setFeatureInt must come after the content
		// view.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_askservice);
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		
		EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);	
		
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_close);
		// The right title button gets a label but stays invisible, so the left button, which acts
		// as back, is the only title action.
		btnRight.setVisibility(View.INVISIBLE);
		btnLeft.setText(R.string.lb_setting_bitem4);		
		
		ImageView ivClear = (ImageView)findViewById(R.id.ivEmail);
		ivClear.setOnClickListener(this);
		
		ImageView ivClearPhone = (ImageView)findViewById(R.id.ivPhone);
		ivClearPhone.setOnClickListener(this);		
		
		// 사진첨부 버튼리스너
		Button btnImage = (Button)findViewById(R.id.btnImage);
		btnImage.setOnClickListener(this);
		
		// 보내기 버튼 리스너
		Button btnSend = (Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		
		// 사진첨부리스트
		_llAttachesImageLL = (LinearLayout)findViewById(R.id.llAttaches);
		
		// Runs after the views are bound because it writes into the email and phone fields.
		intiAccount();
	}
	
    private void intiAccount() {
    	EditText edEmail = (EditText)findViewById(R.id.edEmail);
    	Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    	// Takes the first account whose name is a valid email address. If none matches, the email
    	// field keeps whatever the layout gave it.
    	Account[] accounts = AccountManager.get(this).getAccounts();
    	for (Account account : accounts) {
    	    if (emailPattern.matcher(account.name).matches()) {
    	        String possibleEmail = account.name;
    	        edEmail.setText(possibleEmail);
    	        break;
    	    } 
    	}    	

    	EditText edPhone = (EditText)findViewById(R.id.edPhone);
    	TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	String phone = null;
    	// The line number is read only while the permission is held. Otherwise phone stays null
    	// and the field is set to an empty string.
    	if(AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)){
    		phone = telManager.getLine1Number(); 
    	}	    

    	String countrycode = Locale.getDefault().getCountry();
    	// Example: with callingCode "+82" and a line number "+821012345678", the prefix is
    	// stripped to "1012345678". Because +82 and +81 get a leading zero, the field shows
    	// "01012345678". A number that does not start with the calling code is kept unchanged.
    	String callingCode = "+"+ EzCountryCodeUtil.getCallingCode(countrycode);
    	if(phone!=null){
			if(phone.startsWith(callingCode)){
				phone = phone.substring(callingCode.length());
				if ("+82".equals(callingCode) || "+81".equals(callingCode) ){
					phone = "0" + phone;
				}
			}
    	}else{
    		phone = "";
    	}
    	
    	edPhone.setText(phone);
    	
    }	

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }    

	/**
	 * One handler serves the two clear icons, the attach button, the send button and every
	 * attachment row's delete button, chosen by view id.
	 */
	public void onClick(View v) 
    {
        // 이메일 지우기
        if(v.getId() == R.id.ivEmail) {
        	EditText edEmail = (EditText)findViewById(R.id.edEmail);
        	edEmail.setText("");
        }
        // 전화번호 지우기
        else if(v.getId() == R.id.ivPhone) {
        	EditText edPhone = (EditText)findViewById(R.id.edPhone);
        	edPhone.setText("");
        }
        // 이미지 첨부
        else if(v.getId() == R.id.btnImage) {
    	    Intent i = null;
	    	// With images already attached, the picker opens in edit mode with the current paths
	    	// preselected, so it returns the whole new selection. Otherwise it opens in
	    	// multiple-pick mode. Both use request code 1, which onActivityResult handles by
	    	// rebuilding the strip.
	    	if(_llAttachesImageLL.getChildCount() > 0)
	    	{
		    	String[] imgPath = new String[_llAttachesImageLL.getChildCount()];
		    	for(int i1=0; i1< _llAttachesImageLL.getChildCount(); i1++)
		    	{
		    		View v1 = _llAttachesImageLL.getChildAt(i1);
		    		BWAttachData aItem = (BWAttachData)v1.getTag();
		    		// The image path is kept as the action string of BWAttachData's data and is
		    		// read back the same way here and in the uploader.
		    		imgPath[i1] = aItem.data.getAction();
		    	}
	    	
	    		i = new Intent(this, EzImagePicker.class);
	    		i.setAction("ez.ACTION_EDIT");
	    		i.putExtra("ezgallery.presel.data", imgPath);
	    		i.putExtra("ezgallery.set.maxitems", MAX_ATTACHIMAGES);
		    	startActivityForResult(i, 1);
	    	} 
	    	else {
	    		i = new Intent(this, EzImagePicker.class);
	    		i.setAction("ez.ACTION_MULTIPLE_PICK");
	    		i.putExtra("ezgallery.set.maxitems", MAX_ATTACHIMAGES);
		    	startActivityForResult(i, 1);
	    	}			
        }
        // 이미지 첨부삭제
        else if(v.getId() == R.id.btnDelete) {
        	// Each delete button carries its row's BWAttachData as its tag (set in
        	// onActivityResult). On confirmation, attData.view, the row inflated for that image,
        	// is removed from the strip.
        	if(v.getTag() != null && v.getTag() instanceof BWAttachData){
				final BWAttachData attData = (BWAttachData)v.getTag();	
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(R.string.lb_common_file_del).setMessage(R.string.msg_cenb_bwa_attfile_delete).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						if(attData.type == AttachFileInfo.TYPE_IMAGE) {
							_llAttachesImageLL.removeView(attData.view);
							_llAttachesImageLL.invalidate();
							
							// Hides the empty strip; onActivityResult makes it visible again after
							// a later pick.
							if(_llAttachesImageLL.getChildCount() == 0) {
								_llAttachesImageLL.setVisibility(View.GONE);
							}
						}
					}
				}).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				
				Dialog dlg = ab.create();
				dlg.show();
			}        	
        } 
        else if(v.getId() == R.id.btnSend) {
        	EditText edEmail = (EditText)findViewById(R.id.edEmail);
        	EditText edPhone = (EditText)findViewById(R.id.edPhone);
        	EditText edContents = (EditText)findViewById(R.id.edContents);
        	CheckBox cbAgree = (CheckBox)findViewById(R.id.cbAgree);
        	
        	_email = edEmail.getText().toString();
        	// Checks run in order: email, phone, contents, size, then agreement. The first failure
        	// focuses its field, shows a one-button dialog and returns, so the upload starts only
        	// when every check passes.
        	if(_email == null || _email.length() == 0 || !ToolTip.checkEmail(_email)){
        		edEmail.requestFocus();
        		showCustomDialog(Dialog_CustomOK, getString(R.string.msg_cens_sas_email_check));
        		return;
        	}

        	_phone = edPhone.getText().toString();
			// The phone must be longer than eight characters: "12345678" is rejected and
			// "123456789" accepted. No digit check is made.
			if(_phone == null || _phone.length() <= 8){
        		edPhone.requestFocus();
        		showCustomDialog(Dialog_CustomOK, getString(R.string.msg_cens_sas_phonenum_check));
        		return;
        	} 			

			_contents = edContents.getText().toString();
			// Contents may be empty only while at least one image is attached.
			if((_contents == null || _contents.length() == 0) && (_llAttachesImageLL.getChildCount() == 0) ) {
				edContents.requestFocus();
				showCustomDialog(Dialog_CustomOK, getString(R.string.msg_cens_sas_content_check));
				return;
			}
			
        	// The limit counts encoded bytes in the platform default charset, not characters. With
        	// UTF-8, 500 Korean syllables take 1500 bytes and pass, while 501 fail.
        	if(_contents.getBytes().length > 1500){
        		edContents.requestFocus();
        		showCustomDialog(Dialog_CustomOK, getString(R.string.msg_cens_sas_content_check_max));
        		return;
        	}
        	
        	if(!cbAgree.isChecked()){
        		cbAgree.requestFocus();
        		showCustomDialog(Dialog_CustomOK, getString(R.string.msg_cens_sas_userinfo_collect));
        		return;
        	}        	
	    	
	    	// A new task is created on each Send because an AsyncTask instance can be executed
	    	// only once.
	    	new _attachFileUploader().execute();
        } 
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// A cancelled picker leaves the current attachments as they are; only RESULT_OK rebuilds
    	// the strip.
    	if(resultCode != RESULT_OK) return;
    	
    	if(requestCode == 1) {    		
    		// The strip is cleared first because the picker returns the whole selection, including
    		// paths preselected in edit mode, not just the new ones.
    		_llAttachesImageLL.removeAllViews();
    		String[] all_path = data.getStringArrayExtra("ezgallery.return.paths");
    		
    		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		for (String imgpath : all_path) {
    			// Paths beyond MAX_ATTACHIMAGES get no row.
    			if(_llAttachesImageLL.getChildCount() < MAX_ATTACHIMAGES) { 
					LinearLayout llimg = (LinearLayout)layoutInflater.inflate(R.layout.board_write_image, null);
					BWAttachData att = new BWAttachData(AttachFileInfo.TYPE_IMAGE, imgpath, llimg, null);
					ImageView ivThumb = (ImageView)llimg.findViewById(R.id.ivMemoThumb);
					// The thumbnail is decoded with size 100, while the uploader decodes the same
					// file with 800.
					ivThumb.setImageBitmap(ImageUtils.SafeDecodeBitmapFile(imgpath, 100));
					
					Button btnDelAtt = (Button)llimg.findViewById(R.id.btnDelete);
					btnDelAtt.setTag(att);
					btnDelAtt.setOnClickListener(this);
					
					llimg.setTag(att);
					_llAttachesImageLL.addView(llimg);
				}
    			else {
    				Toast.makeText(this, R.string.msg_error_maxattachfile, Toast.LENGTH_SHORT);
    			}
    		}
    		// 모두 삭제되어 숨겨진 첨부리스트를 다시 표시
    		if(_llAttachesImageLL.getChildCount() > 0) {
    			_llAttachesImageLL.setVisibility(View.VISIBLE);
    		}
    	}
    }
	
	@Override
	protected void onResume() {
		super.onResume();		
		boolean bREAD_PHONE_STATE =  AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);		
		if (!bREAD_PHONE_STATE && !_isReqAppPermissionReadPhoneState) {		
			// Request code 10000 is the one matched in onRequestPermissionsResult; it also sets
			// the flag so the request is not repeated.
			AppPermissionUtil.requestPermission(this, null, new String[]{Manifest.permission.READ_PHONE_STATE}, 10000);
			_isReqAppPermissionReadPhoneState = true;			
		} 
	}
	
	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		System.out.println("onRequestPermissionsResult.requestCode" + requestCode);
		// Granting reloads the configuration and restarts the app. Refusing shows a long toast
		// (duration 1 is Toast.LENGTH_LONG), finishes this screen and brings NeMoimActivity to the
		// top, clearing activities above it, with a KILL_ACT boot extra.
		if(requestCode == 10000){
			boolean bREAD_PHONE_STATE =  AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			if (bREAD_PHONE_STATE) { 
				_isReqAppPermissionReadPhoneState = false;
				
				NMConfiguration.getInstance(this).load();
				
				AppRestartUtil.doRestart(this);
				
			} else { 				
				Toast.makeText(this, R.string.msg_no_phone_state_permission,1).show();				
				finish();
				Intent intent = new Intent(this, NeMoimActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.putExtra("_boot", "KILL_ACT");
	            startActivity(intent);
	        }
		}
	}	
    
	/**
	 * Id of the plain message dialog. Dialog_CustomOK + 5 (6) shows the same dialog but also
	 * finishes the activity on OK; it is used after a successful inquiry.
	 */
	final static int Dialog_CustomOK = 1;
    protected void showCustomDialog(int id, String... strData) {
		Dialog dialog = null;
		
		switch(id) {    
		case Dialog_CustomOK:
		{
			// Callers pass the message as the first vararg, and an empty vararg would throw here.
			// Any id other than the two cases shows nothing.
			String msg = strData[0];
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);

			customBuilder.setMessage(msg)
				      	 .setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int which) {
				        		dialog.dismiss();
				        	}});
			dialog = customBuilder.create();

			break;
		}
		
		case Dialog_CustomOK + 5:
		{
			String msg = strData[0];
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);

			customBuilder.setMessage(msg)
				      	 .setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int which) {
				        		dialog.dismiss();
				        		finish();
				        		
				        	}});
			dialog = customBuilder.create();

			break;
		}		
		}
		
		if(dialog != null) dialog.show();
	}	
    
    
	//-------------------------------------------------------
	// attach file 
	//-------------------------------------------------------
	class _attachFileUploader extends AsyncTask<String, Void, Integer> 
    {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute or onCancelled, all on the UI
		 * thread.
		 */
		private ProgressDialog _progressDlg;
		private String _errMsg = null;
		/**
		 * 0 means no failure so far, and the upload loop continues only while it is 0. It becomes
		 * 1 when a file is not found, 2 for any other exception, or the server's result code when
		 * a chunk is rejected.
		 */
		private int _errCode = 0;

		/**
		 * Stays null unless the inquiry itself was sent, which lets onPostExecute tell an inquiry
		 * result from an upload error.
		 */
		MoimResponse _res = null;		
		@Override
		protected void onPreExecute() 
		{
        	super.onPreExecute();
        	
            _progressDlg = new ProgressDialog(SettingAskService.this);
            _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDlg.setMessage(getString(R.string.msg_common_file_saving));
            _progressDlg.setIndeterminate(false);
            // Not cancelable, so back does not simply close the dialog; the key listener asks for
            // confirmation instead.
            _progressDlg.setCancelable(false);
            _progressDlg.setOnKeyListener( new DialogInterface.OnKeyListener() {
	  	          public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	  	        	  boolean rc = false;
	  	        	  if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	  	        		  final AlertDialog.Builder builder = new AlertDialog.Builder(SettingAskService.this);		  	    		  
		  	    		  builder.setMessage(R.string.msg_cenb_bwa_attfile_cancelask)
		  	    		       .setCancelable(false)
		  	    		       .setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
		  	    		           public void onClick(DialogInterface diag, final int id) {
		  	    		        	   diag.dismiss();
		  	    		        	   // cancel(true) interrupts the background thread and marks
		  	    		        	   // the task cancelled. The loop checks isCancelled before
		  	    		        	   // each image, and onCancelled then runs instead of
		  	    		        	   // onPostExecute.
		  	    		        	   cancel(true);
		  	    		           }
		  	    		       })
		  	    		       .setNegativeButton(R.string.lb_common_no, new DialogInterface.OnClickListener() {
		  	    		           public void onClick(DialogInterface diag, final int id) {
		  	    		            diag.cancel();
		  	    		           }
		  	    		       });
		  	    		   final AlertDialog alert = builder.create();
		  	    		   alert.show();
		  	    		   // Returning true consumes the back press so the progress dialog does
		  	    		   // not also handle it.
		  	    		   rc = true;
	  	        	  }
	  	        	  return rc;
	  	          }
  	        }); 

			_progressDlg.show();
		}

		
		@Override
		protected Integer doInBackground(String... params) 
		{			
			StringBuilder sbFileIds = new StringBuilder();			
			// 1. 업로드할 리스트의 데이터 전송 수행
			for(int i=0; _errCode == 0 && !isCancelled() && i<_llAttachesImageLL.getChildCount(); i++){
		    	View v1 = _llAttachesImageLL.getChildAt(i);
		    	BWAttachData aItem = (BWAttachData)v1.getTag();
		    	String imgPath = aItem.data.getAction();

				// 2. 전송하기
				InputStream is = null;
				int fileType = 1;
				AttachFileRequest fileReq = null;
				
				try {
					int bytesRead = 0;
					int totalWrite = 0;
					
					// The path is parsed as a Uri so a file: scheme is stripped; for a plain path,
					// getPath returns the path itself.
					File imgFile = new File(Uri.parse(imgPath).getPath());
					imgFile.length();
					String fileName = imgFile.getName();
					
					int imgW = 0;
					int imgH = 0;
					
					// 800 크기로 줄여 임시파일로 저장
					Bitmap imageBitmap = ImageUtils.SafeDecodeBitmapFile(imgFile.getAbsolutePath(), 800);
					imgW = imageBitmap.getWidth();
					imgH = imageBitmap.getHeight();
					FileOutputStream fout = openFileOutput("_tmpUp", Context.MODE_PRIVATE);
					
					// 파일 생성(기존파일은 삭제후 생성)
					imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
					fout.flush();
					fout.close();
					imageBitmap.recycle();
					
					long fileLen = new File(getFilesDir(), "_tmpUp").length();
					is = openFileInput("_tmpUp");
					
					// Chunks are at most 512000 bytes, and a smaller file gets a buffer of its own
					// size. Example: a 1,200,000-byte temp file is read as 512000, 512000 and
					// 176000 bytes.
					int bufLen = 512000;
					
					//--- 파일크기로 읽을 버퍼의 크기를 제한한다.
					if(bufLen > fileLen)
						bufLen = (int) fileLen;

					fileReq = new AttachFileRequest(SettingAskService.this, false, "YOUR_16CHAR_KEY_");
					byte byteArraySRC[] = new byte[bufLen];					
					
				    while( (bytesRead = is.read(byteArraySRC)) != -1 )
					{
				    	// The first chunk carries the file header (name, total length, offset 0,
				    	// width, height); later chunks carry only the offset, length and buffer.
				    	// Each chunk is sent by doWork before the offset advances.
				    	if(totalWrite == 0) 
				    		fileReq.setUploadASKFile(0, fileType, fileName, (int)fileLen, totalWrite, bytesRead, byteArraySRC, imgW, imgH);
					    else				    		
				    		fileReq.setUploadFileSplitInfo(totalWrite, bytesRead, byteArraySRC);
				    	
				    	fileReq.doWork(true);

						totalWrite += bytesRead;
						
						// An image is finished only when all its bytes are sent, the server
						// returned code 0 and the file number is positive. Each number is appended
						// followed by '%', so two images numbered 101 and 102 give "101%102%".
						if(		totalWrite == fileLen 
							&&  fileReq.getResCode() == 0 
							&&  fileReq.getFileNo() > 0)
						{
							// The result code is 0 in this branch, so _errCode stays 0 and the
							// next image is uploaded.
							_errCode = fileReq.getResCode();
							sbFileIds.append(fileReq.getFileNo()+"%");

							break;
						}
						else if(fileReq.getResCode() != 0) {
							_errCode = fileReq.getResCode();
							_errMsg = getString(R.string.msg_error_sendfile) + "(" + fileReq.getResMsg() + ")";
							break;
						}
				    }
				    
				    is.close();
				} catch(FileNotFoundException e) {
					Log.d("BoardNet", "Exception:" + e);
					e.printStackTrace();
					_errMsg = getString(R.string.msg_error_filenotfound);
					_errCode = 1;
				} catch(Exception e) {
					Log.d("BoardNet", "Exception:" + e);
					e.printStackTrace();
					_errMsg = "" + getString(R.string.msg_error_sendfile);
					_errCode = 2;
				} finally {
					// Runs on success, error and exception alike: the connection is closed and the
					// temp file removed, so each image starts with a fresh "_tmpUp".
					if(fileReq != null) 
					{
						fileReq.forceDisconnect();
					}
					new File(getFilesDir(), "_tmpUp").delete();
				}				
			}	
			
			// The inquiry is sent only when _errCode is 0 after the loop and the upload was not
			// cancelled; with no images the file id list is empty.
			if(_errCode == 0 && !isCancelled()) {								
				_res = MoimProtocolHelper.sendAskService(_email, _phone, _contents, sbFileIds.toString(), "Y", "N", true);				
			}
			// The return value is not used; onPostExecute decides from _res and _errMsg instead.
			return 0;
		}

		@Override
        protected void onPostExecute(Integer val) 
		{
        	super.onPostExecute(val);
       
        	// Progress Dialog close 
			if(_progressDlg != null && _progressDlg.isShowing()) 
				_progressDlg.dismiss();
			_progressDlg = null;
			
			// A non-null _res means the inquiry was sent. Success shows the receipt dialog that
			// closes the activity on OK, and failure shows the server's message. Without _res, the
			// upload error message is shown if there is one.
			if(_res != null) {
				if(_res.isSuccess()){
					showCustomDialog(Dialog_CustomOK + 5, getString(R.string.msg_cens_sas_ask_receipt));
				} else {
					showCustomDialog(Dialog_CustomOK+0, _res.getResMsg());
				}
			}			
			else if(_errMsg != null)
				showCustomDialog(Dialog_CustomOK + 0, _errMsg);
        }

		@Override
		protected void onCancelled() 
		{
			// Progress Dialog close 
			if(_progressDlg != null && _progressDlg.isShowing()) 
				_progressDlg.dismiss();
			// Dismissed here as well because a cancelled task skips onPostExecute.
			_progressDlg = null;
		
			super.onCancelled();
		}
    }
}

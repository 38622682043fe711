package com.melrenia.nearbig.board;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.facebook.FacebookLoginActivity;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;
import com.facebook.Session;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickAction;

/**
 * Screen for writing and modifying board posts, including attachments, secret moim posts and SNS
 * sharing.
 */
public class BoardWriteActivity extends EzActivity implements
		AsyncTaskerUIListener,
		View.OnClickListener,
		OnActionItemClickListener,
		CustmDialogListener,
		MultiTagsTextView.URLTokenListener {

	private String                         _linkPreview;
	private boolean mHasPerformedLongPress;
	private BoardItem                      _boardItemParent              =  null;
	private BoardItem                      _boardItemMody                =  null;
	private String[]                       _firstImgInfo                 =  null;
	private QuickAction                    _quickMenuTargets             =  null;
	private int                            _quickMenuTargetsSelectedIndex  =  0;
	private long                           _timerSet                     =  0;
	private String                         _memo4sending                 =  null;
	private String[]                       _gpsLocation                   =  {"", "", ""};
	private int                            _useGPS                         =  0;
	private String                         _targetPks                     =  null;
	private String                         _wifiTags                     =  null;
	private String                         _sg_seq                         =  "";
	private int                            _subMenuSns                     =  0;
	private HashMap<Integer, String>       _contentsInfo                 =  new HashMap<Integer, String>();
	private boolean                        _writeSnsShare                 =  false;
	private ArrayList<BWAttachData>        _attachFiles                  =  new ArrayList<BWAttachData>();
	/**
	 * Only "Y" marks a secret post; every other value is treated as not secret.
	 */
	private String                         _isSecret                     =  "N";
	private long                           _targetMoimID                 =  0;
	private MoimSecKeysItem                 _targetMoimSecKeysItem          =  null;
	private Hashtable<String, FileItem>      _sfileMody                    = new Hashtable<String, FileItem>() ;
	
	
	
	private void modifyBoard() {
		_contentsInfo.clear();
		_firstImgInfo       =  null;
		// The targets of the existing post are kept unless new ones were already chosen.
		if (_targetPks ==  null)
			_targetPks = _boardItemMody.targetPks;		
		_isSecret      =  _boardItemMody.isSecret;
		_targetMoimID  =  _boardItemMody.targetMoimID;
		_targetMoimSecKeysItem = MoimTools.getMoimSecretKeysItem(this, -1, _targetMoimID,  _boardItemMody.secKeyVer);
		// A secret post cannot be saved without the moim key; the right title-bar button is
		// enabled again so the user can try again after the error.
		if ( "Y".equals(_boardItemMody.isSecret)) {
			if ( _targetMoimSecKeysItem == null ||  _targetMoimSecKeysItem.getSecretKey() ==  null ) {
				showMessage(getString(R.string.msg_error_notexist_secretkey_save));
				View btn = findViewById(R.id.ctbar_btnright);		
				if (btn != null) {
					btn.setEnabled(true);			
				}				
                return;	
			}
		}
		// With new attachments the uploader task runs; without them the post is sent straight
		// away.
		if (_attachFiles.size() > 0) {
			// A link preview stores the share-url label under key 31; otherwise key 0 holds the
			// memo cut to 100.
			if( _linkPreview.length() > 0){
				_contentsInfo.put(31, getString(R.string.msg_shareurl));				
			}else{	
				_contentsInfo.put(0, ToolTip.cut1(_memo4sending, 100, true));				
			}
			_boardAttachFileUploader t = new _boardAttachFileUploader(this);
			t.execute();
		} else {
			_sg_seq     =  "";
				
        	// "-2" tells the server that already attached files are kept
        	if ( _sfileMody.size() > 0 ) {
        		_sg_seq = "-2"; 
        	}
        	
			if( _linkPreview.length() > 0){				
				_contentsInfo.put(31, getString(R.string.msg_shareurl));
			} else {
				_contentsInfo.put(0, ToolTip.cut1(_memo4sending, 100, true));
			}
			
			String title =  ToolTip.cut2(_memo4sending, 20);
			// From Honeycomb on, the worker is put on the thread pool so it runs in parallel;
			// before that, execute() is used because executeOnExecutor does not exist there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DoBoardNetWorker(
				            this, 
						    this,
						    true, 
						    -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,						
					   new String[] {
				            Integer.toString(115), 
							String.valueOf(_boardItemMody.getRealBNO()),
							title, 
							_memo4sending, 
							Integer.toString( _useGPS), 
							_gpsLocation[0], 
							_gpsLocation[1], 
							_gpsLocation[2], 
							"", 
							_targetPks, 
							_sg_seq, 
							"", 
							"", 
							"", 
							_linkPreview, 
							String.valueOf(_timerSet), 
							_wifiTags, 
							_isSecret, 
							_targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0",
							ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null)
					});			
	    	} else {
				new DoBoardNetWorker(
				            this, 
						    this,
						    true, 
						    -1).execute(						
					   new String[] {
							Integer.toString(115),
							String.valueOf(_boardItemMody.getRealBNO()),
							title, 
							_memo4sending, 
							Integer.toString( _useGPS), 
							_gpsLocation[0], 
							_gpsLocation[1], 
							_gpsLocation[2], 
							"", 
							_targetPks,
							_sg_seq, 
							"", 
							"", 
							"", 
							_linkPreview, 
							String.valueOf(_timerSet), 
							_wifiTags,  
							_isSecret, 
							_targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0",
							ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null)
							});
	    	}			
		}
	
	}
	
	/**
	 * Returns true only when the chosen SNS can be used now; any id not listed below returns
	 * false.
	 */
	private boolean checkSnsInstallAndLogin(){
		int snsId = 0;
		
		if( _writeSnsShare ){
			// In share-write mode the id comes from the selected quick-menu item; in modes 80 and
			// 81 it comes from the sub-menu.
			snsId = (int) _quickMenuTargets.getActionItem(_quickMenuTargetsSelectedIndex).getActionId();
		} else if( this._execMode == 80 || this._execMode == 81){
			snsId = this._subMenuSns;
		}
		
		boolean ret = false;
		
		// Mode 80 requires an SNS to be chosen, while mode 81 accepts none.
		if( this._execMode == 80 && snsId == 0 ){
			ShowMessage(getString(R.string.msg_choose_sns2share));
		} else if( this._execMode == 81 && snsId == 0 ){
			ret = true;
		} else if ( snsId == 71){
			Session session = Session.getActiveSession();			
			if( session != null && session.isOpened() ){
				ret = true;
			} else {				
				Intent it =  new Intent(this, FacebookLoginActivity.class);
				it.putExtra( "execMode", FacebookLoginActivity.MODE_LOGININFO);
				startActivityForResult(it, 902);
			}		
		} else if ( snsId == 70){

			boolean b = AndroidTools.isPackageInstalled(getApplicationContext(), "com.kakao.talk");
			if ( b == true){
				ret = true;				
			} else {
				ShowMessage(getString(R.string.applink_errmsg, getString(R.string.lb_sns_kakao)));
			}
		} else if ( snsId == 72){
			boolean b = AndroidTools.isPackageInstalled(getApplicationContext(), "com.nhn.android.band");
			if ( b == true){
				ret = true;	
			}else {
				ShowMessage(getString(R.string.applink_errmsg, getString(R.string.lb_sns_band)));
			}			
		} else if ( snsId == 73){
			boolean b = AndroidTools.isPackageInstalled(getApplicationContext(), "com.whatsapp");
			if ( b == true){
				ret = true;	
			}else {
				ShowMessage(getString(R.string.applink_errmsg, getString(R.string.lb_sns_whatsapp)));
			}				
		} else if ( snsId == 74){
			boolean b = AndroidTools.isPackageInstalled(getApplicationContext(), "jp.naver.line.android");
			if ( b == true){
				ret = true;	
			}else {
				ShowMessage(getString(R.string.applink_errmsg, getString(R.string.lb_sns_line)));
			}				
		} else if ( snsId == 75){	
			ret = true;
		} else if ( snsId == 76){
			ret = true;
		} else if ( snsId == 77){			
			ret = true;
		}
		
		return ret;
	}
	
	class CheckForLongPress implements Runnable {
		
		/**
		 * The flag is set only when the long click was actually handled.
		 */
		public void run() {
			if (performLongClick()) {
				mHasPerformedLongPress = true;
			}
		}
	}
	
	/**
	 * Uploads the attachments of a post and shows a spinner with a percentage while it runs.
	 */
	class _boardAttachFileUploader extends AsyncTask<String, Integer, Integer> {
		
		private ProgressDialog            _progressDlg           =  null;		
		private String                   _errMsg                =  null;
		private int                      _errCode                =  0;
		private BoardResponse             _res                   =  null;
		private String                   _pgMsg                 =  "";
	
		public _boardAttachFileUploader(Context ctx) {
			super();
		}
		protected void onPreExecute() {
			super.onPreExecute();
	        _progressDlg =   new ProgressDialog (BoardWriteActivity.this);
	        _progressDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER);
	        _progressDlg.setMessage(getString(R.string.msg_common_file_saving));
	        _progressDlg.setIndeterminate(false);
	        // The dialog is not cancelable, so the back key is caught below and has to be
	        // confirmed.
	        _progressDlg.setCancelable( false);
	        _progressDlg.setOnKeyListener( new DialogInterface.OnKeyListener() {
		        @Override
		        public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event) {
		            if ( keyCode ==  KeyEvent.KEYCODE_BACK && event.getAction() ==  KeyEvent.ACTION_DOWN) {
			            AlertDialog.Builder builder = new AlertDialog.Builder(BoardWriteActivity.this);
			            builder.setMessage(R.string.msg_cenb_bwa_attfile_cancelask)
			                .setCancelable( false)
			                .setPositiveButton(R.string.lb_ok,  new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface diag, int id) {
			                        diag.dismiss();
			                        // Cancels the task and lets the running upload be interrupted.
			                        cancel( true);	                        
			                    }
			                })
			                .setNegativeButton(R.string.lb_common_no,  new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface diag, int id) {
			                        diag.cancel();
			                    }
			                }) ;
			            AlertDialog alert = builder.create();
			            alert.show() ;			            
		            	// Returning true consumes the back key so the progress dialog stays open.
		            	return true;
		            }
		            return false;
		        }
	        });   
	        
	        _progressDlg.show();       	
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			
			if ( _progressDlg != null) {
				// progress[0] is a percentage; 45 shows as the saving message followed by "(45%)".
				String msg =  getString(R.string.msg_common_file_saving) + "(" +progress[0] +"%)";
				_progressDlg.setMessage(msg);
			}
		};			
		
		/**
		 * Sends one attachment in chunks and returns the request so the caller can read the result
		 * code and file number.
		 */
		protected AttachFileRequest uploadData(String chatAttachFileName, long fileSize, int attachType, int attachImgW, int attachImgH, InputStream _is) throws IOException, Exception{
			ByteArrayOutputStream baos = null;
			FileOutputStream fos = null;
			byte[] bFilename        = chatAttachFileName.getBytes();
			byte[] byteExtraData = null;
			
			// Secret boards: file name, content and preview data are encrypted with the moim key
			if ( "Y".equals(_isSecret) ) {
				AESCryptS aes = MoimTools.getAESCryptSEnc4Key(_targetMoimSecKeysItem.getSecretKey());
				bFilename = aes.encodeByte(bFilename);
				
				if ( attachType == 4) {
					try {
						 baos = new ByteArrayOutputStream();
                         byte[] tempBuff  = new byte[1024];
                         int tempRead = 0;
                         while ( (tempRead = _is.read(tempBuff)) >  0 ) {
                        	 baos.write(tempBuff, 0, tempRead);
                         }
                         _is.close();
                         
                         // The plain text is kept only to build the preview; the stream itself is
                         // sent encrypted.
                         String tempContact = new String(baos.toByteArray());
                         
                         byte[] tempEncByte = aes.encodeByte( baos.toByteArray() );
                         _is = new ByteArrayInputStream( tempEncByte );
                         fileSize = tempEncByte.length;
                         
                         // Preview: the first 10 lines of the contact
                         String[] tempContactInfos = tempContact.split("\n");
                         String shortContact = "";
                         for ( int i = 0; i < 10 && i < tempContactInfos.length; i++ ) {
                        	 if ( i >  0)
                        		 shortContact += "\n";
                        	 
                        	 shortContact += tempContactInfos[i];
                         }
                         
                         byteExtraData = aes.encodeByte( shortContact.getBytes());                      	
                         
					}catch ( Exception e) {
						e.printStackTrace();
					}					  
				} else if ( attachType == 1) {
					// Type 1 is written to a random-named temp file as well as memory, because the
					// thumbnail is built from a file path.
					String tempFileName = UUID.randomUUID().toString();
                	File savefileSecure = new File(NMConfiguration.getInstance(BoardWriteActivity.this).getNearFileTmpPath(), tempFileName);
                	
                	try {
	                	baos = new ByteArrayOutputStream();
	                	fos  = new FileOutputStream(savefileSecure);
	                	byte[] tempBuff  = new byte[1024];
	                	int tempRead = 0;
	                	while ( (tempRead = _is.read(tempBuff)) >  0 ) {
	                		fos.write(tempBuff, 0, tempRead);
	                		baos.write(tempBuff, 0, tempRead);
	                	}
	                	fos.flush();
	                	fos.close();
	                	_is.close();
	                	
                      byte[] tempEncByte = aes.encodeByte( baos.toByteArray() );
                      _is = new ByteArrayInputStream( tempEncByte );
                      fileSize = tempEncByte.length;

                      // Thumbnail is made from a plain temp copy, which is deleted afterwards
                      int _imgW = 300;
                      int _imgH = 300;
                      // The thumbnail is limited to 300x300 and encrypted as extra data like the
                      // other previews.
                      byte[] thumb = ChatTools.makeAttachThumb( Uri.fromFile(savefileSecure).getPath() , _imgW  , _imgH);                       
                      byteExtraData = aes.encodeByte(thumb );                   		
	                  
	                	savefileSecure.delete();                	    	
	                } catch (Exception e) {
	                          	e.printStackTrace();
                    }
				} else {					
					try {
		        		baos = new ByteArrayOutputStream();
	                   	byte[] tempBuff  =  new byte[1024];
	                   	int    tempRead  =  0;	                   	
	                   	while ((tempRead =  _is.read(tempBuff)) >  0) {
		                    baos.write(tempBuff, 0, tempRead);	                    
						}   
	                   	_is.close();
	                   	
	                    byte[] tempEncByte = aes.encodeByte( baos.toByteArray() );
	                    _is = new ByteArrayInputStream( tempEncByte );
	                    fileSize = tempEncByte.length;
		            } catch ( Exception e) {
		            	e.printStackTrace();
		            }					
				}
			}
			
			// Chunk size is 512000 bytes, capped at the file size so a small file gets one exact
			// buffer; for example 1,200,000 bytes go as 512000, 512000 and 176000.
			int fileSplitSize = 512000;
			if ( fileSplitSize >  fileSize){
				fileSplitSize = (int) fileSize;
			}
			
			AttachFileRequest fileReq =  new AttachFileRequest(
					BoardWriteActivity.this,
					false,
					"REPLACE_WITH_KEY");
			
			byte[] byteArraySRC     =  new byte[fileSplitSize];
			int offset              =  0;
			int nRead               =  0;
			
			// Upload in chunks; the first chunk carries the file header
			while (( nRead =  _is.read(byteArraySRC)) !=  -1) {
				// Only the first chunk sends the full header (type, name, total size, preview
				// data, key version); later chunks send just offset, length and bytes.
				if ( offset ==  0) {
					// A parent item means this is a reply, so the header goes out through the
					// reply variant.
					if ( _boardItemParent != null) {
						fileReq.setUploadFile4BoardReply(
								0,
								attachType,
								bFilename,
								(int)fileSize,
								offset,
								nRead,
								byteArraySRC,
								attachImgW,
								attachImgH,
								("Y".equals(_isSecret) ? 1 : 0),
								byteExtraData,
								(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKeyVer() : 0));
					} else {
						fileReq.setUploadFile4Board(
								0,
								attachType,
								bFilename,
								(int)fileSize,
								offset,
								nRead,
								byteArraySRC,
								attachImgW,
								attachImgH,
								("Y".equals(_isSecret) ? 1 : 0),
								byteExtraData,
								(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKeyVer() : 0));
					}
				} else {
					fileReq.setUploadFileSplitInfo(
							offset,
							nRead,
							byteArraySRC);
				}
				
				fileReq.doWork(true);
				offset += nRead;	
				
			    // Finished only when every byte is sent, the server reported success and returned
			    // a file number above zero.
			    if (offset ==  fileSize && fileReq.getResCode() ==  0 && fileReq.getFileNo() >  0) {
					_errCode = fileReq.getResCode();
			        break;
			    }

				// Any nonzero result code stops the upload and keeps the server message for
				// display.
				if (fileReq.getResCode() != 0) {
					_errCode = fileReq.getResCode();
					_errMsg  = getString(R.string.msg_error_sendfile) 
							+"\n("+fileReq.getResMsg()+")";
					break;
				}
			}
			return fileReq;
		}
	}		
}

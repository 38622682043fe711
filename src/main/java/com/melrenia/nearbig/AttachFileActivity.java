/*
 * Shows or hands back one attachment from a chat message, a board post, a board reply or a profile
 * photo, with the exec mode and file type from the launching intent choosing the layout and the
 * handling. onCreate copies the intent extras into fields, works out a local file path for the
 * mode, and then calls intFileLoad (or loadFile directly for board documents), which sends each
 * file type to its own loader. Each loader uses the local file if it exists; otherwise it starts
 * DoRecvFileTasker, which downloads in chunks on a background thread, renames or parses the
 * result, and then calls updateUI so the same loader runs again. Contact, calendar and document
 * types end the activity with a result carrying a path or an action instead of displaying
 * anything. Video playback sizes the view from the dimensions the media player reports.
 */
package com.melrenia.nearbig;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.EzButton;
import com.melrenia.app.VideoViewCustom;
import com.melrenia.app.ViewTouchImage;
import com.melrenia.nearbig.board.BoardListViewLmActivity;
import com.melrenia.nearbig.board.BoardTools;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.nearbig.protocol.BoardRequest;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.ToolTip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The MediaPlayer callbacks size the video once its dimensions are known, the click handler serves
 * the title-bar button and the reply and sympathy counters, and AsyncTaskerUIListener receives the
 * result of the album-image delete request.
 */
public class AttachFileActivity extends EzActivity 
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener, AsyncTaskerUIListener {
	private static final String LOG_TAG = "AttachFile";
	
	/**
	 * Holds a user key, or a group key in the group profile mode; a value above 0 makes the
	 * activity show the matching profile photo file, otherwise it falls back to long text.
	 */
	private long 	_uopk = 0;
	/**
	 * Photo id passed to MoimDBAdapter.getPhoto when the file type is TYPE_PROFILEPHOTO.
	 */
	private long 	_photoid = 0;
	private String	title_top = "";
	private String  roomNum;
	private String  msgId;
	/**
	 * Expected size, which is filled only in board mode; loadFile treats a local file at least
	 * this long as complete, so with the default 0 any existing file counts as complete.
	 */
	private long	fileSize = 0;
	private String  fileNo;
	private String  fileDate;
	private String  fileName;
	private String	filePath;
	/**
	 * Raw type codes from the intent pass through getFileType in chat mode; the profile modes
	 * overwrite this later in onCreate.
	 */
	private int fileType;
	
	/**
	 * Written by DoRecvFileTasker on its background thread and read by updateUI on the UI thread;
	 * 0 means success and 7000 marks an exception during the download.
	 */
	private int _resCode;
	private String _resMsg;
	
	/**
	 * Filled in onCreate only for the image and video layout; resize and playVideo use these as
	 * the upper bounds for the video view.
	 */
	private int screen_width;
	private int screen_height;
	private int media_width;
	private int media_height;
	/**
	 * When true, resize swaps the screen width and height before fitting the video.
	 */
	private boolean landscape;
	
	private ProgressDialog _progressDlg;
	
	private VideoViewCustom videoView;
	
	/**
	 * These two values are packed into the bundle returned on a configuration change, under
	 * LOCATION and POSITION.
	 */
	private String videoLocation;
	private int videoPosition;
	
	public static final String PARAM_FILEPATH = "filePath";
	private static final int REQ_REPLYLIST = 160;
	private static final int REQ_SYMPLIST = 170;
	
	/**
	 * A value of -1 keeps the reply and sympathy counters hidden; loadImage shows them only when
	 * both are 0 or more, and onActivityResult refreshes them.
	 */
	private int repCnt = -1;
	private int symCnt = -1;
	private MoimInfo _moimInfo = null;
	private long _ownerUopk = 0L;
	private String _ownerName;
	/**
	 * A positive album key turns the left title button into a delete button in board image mode.
	 */
	private long _albumKey = -1;
	private long _targetMoimID;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Screen mode 1 locks portrait, 2 locks landscape, and any other value follows the sensor.
    	NMConfiguration conf = NMConfiguration.getInstance(this);
        if (conf.getScreenMode() == 1)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
        if (conf.getScreenMode() == 2)
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	
    	Intent intent = getIntent();
    	
    	// A missing mode extra defaults to plain chat attachment viewing.
    	_execMode = intent.getIntExtra("_execMode", EXEC_ATTACHFILE);
    	title_top = intent.getStringExtra("title_top");
    	if (title_top != null) title_top = title_top;
    	if (_execMode == EXEC_ATTACHFILE_LONGTEXT) {
    		roomNum = intent.getStringExtra("roomNum");
        	msgId = intent.getStringExtra("msgId");
        	fileType = intent.getIntExtra("fileType", 0);
        	fileNo = intent.getStringExtra("fileNo");
    	} else
    	if (_execMode == EXEC_ATTACHFILE) {
    		roomNum = intent.getStringExtra("roomNum");
        	msgId = intent.getStringExtra("msgId");
        	fileType = intent.getIntExtra("fileType", 0);
        	fileDate = intent.getStringExtra("fileDate");
        	fileNo = intent.getStringExtra("fileNo");
        	fileName = intent.getStringExtra("fileName");
        	// Chat type codes 4, 5 and 6 are remapped here; the long-text mode skips this and
        	// keeps the raw code.
        	fileType = getFileType(fileType);
        	// Without both a server file number and a date, the attachment can only be a local
        	// file given as fileUri; if that is missing too, the activity cancels. super.onCreate
        	// is still called first because Android requires it even for an activity that finishes
        	// at once.
        	if (fileNo == null || fileDate == null) {
        		filePath = intent.getStringExtra("fileUri");
        		if (filePath == null) {
        			super.onCreate(savedInstanceState);
        			setResult(RESULT_CANCELED);
        			finish();
        			return;
        		}
        	}
    	} else
    	if (_execMode == EXEC_ATTACHFILE_BOARD) {
    		msgId = intent.getStringExtra("msgId");
        	fileType = intent.getIntExtra("fileType", 0);
        	fileNo = intent.getStringExtra("fileNo");
        	fileSize = intent.getLongExtra("fileSize", 0);
        	fileName = intent.getStringExtra("fileName");
        	repCnt = intent.getIntExtra("repCnt", -1);
        	symCnt = intent.getIntExtra("symCnt", -1);
        	_targetMoimID = intent.getLongExtra("targetMoimID", 0L);
        	// A board attachment cannot be fetched without its file number, so the activity
        	// cancels.
        	if (fileNo == null) {
        		super.onCreate(savedInstanceState);
        		setResult(RESULT_CANCELED);
        		finish();
    			return;
        	}
    	} else
    	if (_execMode == EXEC_ATTACHFILE_BOARDREPLY) {
    		msgId = intent.getStringExtra("msgId");
        	fileType = intent.getIntExtra("fileType", 0);
        	fileNo = intent.getStringExtra("fileNo");
        	_targetMoimID = intent.getLongExtra("targetMoimID", 0L);
        	if (fileNo == null) {
        		super.onCreate(savedInstanceState);
        		setResult(RESULT_CANCELED);
        		finish();
    			return;
        	}
    	} else
    	if (_execMode == EXEC_ATTACHFILE_PROFILEPHOTO4GROUP) {
    		_uopk = intent.getLongExtra("gpk", 0);
    	} else {
	    	// The remaining modes are the profile-photo ones; fileType is still 0 here, so
	    	// getFileType returns 0 and the real type is set further down.
	    	_uopk = intent.getLongExtra("uopk", 0);
	    	_photoid = intent.getLongExtra("photoid", 0);
	    	fileType = getFileType(fileType);
    	}
    	
    	// Board documents get an invisible translucent window with no title, because loadFile
    	// either finishes at once with a result or shows only the download dialog. The theme must
    	// be set before super.onCreate for it to apply.
    	if (_execMode == EXEC_ATTACHFILE_BOARD && fileType == AttachFileInfo.TYPE_FILE) {
    		setTheme(android.R.style.Theme_Translucent);
    		super.onCreate(savedInstanceState);
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		setContentView(R.layout.dummy);
    		// Documents are cached in the SF directory; the second argument to getCacheFileName is
    		// 0L for a post and 1L for a reply.
    		filePath = NMConfiguration.getInstance(this).getNearFileSFDirPath() + File.separator + 
    			BoardItem.getCacheFileName(ToolTip.getLongValue(msgId), 0L, ToolTip.getLongValue(fileNo), fileName);
    		loadFile();
    		
    	} else
    	if (_execMode == EXEC_ATTACHFILE_BOARDREPLY && fileType == AttachFileInfo.TYPE_FILE) {
    		setTheme(android.R.style.Theme_Translucent);
    		super.onCreate(savedInstanceState);
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    		setContentView(R.layout.dummy);
    		filePath = NMConfiguration.getInstance(this).getNearFileSFDirPath() + File.separator + 
    			BoardItem.getCacheFileName(ToolTip.getLongValue(msgId), 1L, ToolTip.getLongValue(fileNo), fileName);
    		loadFile();
    		
    	} else {
    		// The custom title feature has to be requested before super.onCreate and
    		// setContentView, and setFeatureInt can only follow setContentView.
    		setTheme(R.style.custom_titlebar);
    		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    		super.onCreate(savedInstanceState);

    		if (_execMode == EXEC_ATTACHFILE_LONGTEXT || fileType == AttachFileInfo.TYPE_LONGTEXT) 
    			setContentView(R.layout.attachfile_longtext);
    		else
    			setContentView(R.layout.attachfile_activity); // 이미지&비디오 부착보기
    		
    		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
    		
    		EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
    		btnLeft.setText(title_top);
    		
    		// The long-text view has no save action, so the right button is hidden and the left
    		// button closes the activity through onClick.
    		if (_execMode == EXEC_ATTACHFILE_LONGTEXT || fileType == AttachFileInfo.TYPE_LONGTEXT) {
    			findViewById(R.id.ctbar_btnright).setVisibility(View.GONE);
    			btnLeft.setOnClickListener(this);
    			btnLeft.setVisibility(View.VISIBLE);
    		} else {
    			Display display = getWindowManager().getDefaultDisplay(); 
    			screen_height = display.getHeight();
    			screen_width = display.getWidth();
    			
    			EzButton btnSave = (EzButton)findViewById(R.id.ctbar_btnright);
    			btnSave.setText(R.string.lb_save);
    			btnSave.setVisibility(View.VISIBLE);
    			
    			// In chat mode an image is registered in the media store by its path, while a
    			// video is copied into a new media-store entry and then announced with a media
    			// scan broadcast. Failures are only printed, so the user gets no message.
    			if (_execMode == EXEC_ATTACHFILE) {
	    			btnSave.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View v) {
	    					try {
		    					if (fileType== AttachFileInfo.TYPE_IMAGE) {
		    						addImage2Gallery(new File(filePath), ImageUtils.GetImageMimeType(filePath));
			    					ShowMessage(getString(R.string.msg_common_save));
		    					} else if (fileType== AttachFileInfo.TYPE_VIDEO) {
	    							String uri = insertVideo();
	    							if (uri == null) return;
	    							Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    							i.setData(Uri.parse(uri));
	    							sendBroadcast(i);
	    							
	    							ShowMessage(getString(R.string.msg_common_save));
		    					}
	    					} catch (Exception e) {
	    						e.printStackTrace();
	    					}
	    				}
	    			});
	    			// A path from fileUri is kept as given; otherwise the chat attachment is
	    			// expected in the temp directory, with contact files stored under a name built
	    			// without the file name.
	    			if (filePath == null)
	    				if (fileType == AttachFileInfo.TYPE_CONTACTFILE) {
	    					filePath = AttachFileInfo.getSavedFilePath(NMConfiguration.getInstance(this).getNearFileTmpPath(), roomNum, 
	    							ToolTip.getLongValue(msgId), ToolTip.getLongValue(fileNo), null, 100);
	    				} else
	    					filePath = AttachFileInfo.getSavedFilePath(NMConfiguration.getInstance(this).getNearFileTmpPath(), roomNum, 
	    						ToolTip.getLongValue(msgId), ToolTip.getLongValue(fileNo), fileName, 100);
    			} else if ((_execMode == EXEC_ATTACHFILE_BOARD)
	    			|| _execMode == EXEC_ATTACHFILE_BOARDREPLY) {
	    			btnSave.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View v) {
	    					try {
		    					if (fileType == AttachFileInfo.TYPE_IMAGE) {
		    						addImage2Gallery(new File(filePath), ImageUtils.GetImageMimeType(filePath));
			    					ShowMessage(getString(R.string.msg_common_save));
		    					}
	    					} catch (Exception e) {
	    						e.printStackTrace();
	    					}
	    				}
	    			});
	    			// Board images and videos are cached in the temp directory, unlike board
	    			// documents, which go to the SF directory.
	    			if (_execMode == EXEC_ATTACHFILE_BOARDREPLY) {
	    				filePath = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator 
	    					+ BoardItem.getCacheFileName(ToolTip.getLongValue(msgId), 1L, ToolTip.getLongValue(fileNo), fileName);
	    			} else {
	    				filePath = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator 
						+ BoardItem.getCacheFileName(ToolTip.getLongValue(msgId), 0L, ToolTip.getLongValue(fileNo), fileName);
	    			}
    			} else {
	    			// Profile photos have no save button; the left button closes the activity
	    			// through onClick.
	    			if (_execMode == EXEC_ATTACHFILE_PROFILEPHOTO || _execMode == EXEC_ATTACHFILE_PROFILEPHOTO4GROUP) {
	    				findViewById(R.id.ctbar_btnright).setVisibility(View.GONE);
	    				btnLeft.setOnClickListener(this);
	    				btnLeft.setVisibility(View.VISIBLE);
	    			}
	    			btnSave.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View v) {
	    					try {
	    						if (fileType == AttachFileInfo.TYPE_IMAGE) {
	    							if (_execMode == EXEC_ATTACHFILE_PROFILEPHOTO
	    									|| _execMode == EXEC_ATTACHFILE_PROFILEPHOTO4GROUP) {
	    								// A profile photo is copied to the SF directory as
	    								// title_top plus ".jpg", with getSavedFileNameNotExists
	    								// picking a name not yet used, and the copy is the one
	    								// registered in the gallery.
	    								String saveName = title_top + ".jpg";
	    								File saveF = new File(AndroidTools.getSavedFileNameNotExists(NMConfiguration.getInstance(AttachFileActivity.this).getNearFileSFDirPath(), saveName));
	    								File srcF = new File(filePath);
	    								if (srcF.exists())
	    									AndroidTools.copyFile(srcF, saveF);
	    								addImage2Gallery(saveF, ImageUtils.GetImageMimeType(saveF.getPath()));
	    							} else {
			    						addImage2Gallery(new File(filePath), ImageUtils.GetImageMimeType(filePath));
	    							}
			    					ShowMessage(getString(R.string.msg_common_save));
	    						}
	    					} catch (Exception e) {
	    						e.printStackTrace();
	    					}
	    				}
	    			});
	    			
	    			// Example: group key 42 reads the file "mm_42" in the profile photo directory,
	    			// while user key 42 reads the file "42".
	    			if (_uopk > 0) {
			    		if (_execMode == EXEC_ATTACHFILE_PROFILEPHOTO4GROUP) {
			    			filePath = NMConfiguration.getInstance(this).getProfilePhotoPath() + File.separator + "mm_" + _uopk;
			    		} else
			    			filePath = NMConfiguration.getInstance(this).getProfilePhotoPath() + File.separator + _uopk;
			    		fileType = AttachFileInfo.TYPE_IMAGE;
	    			} else {
	    				fileType = AttachFileInfo.TYPE_LONGTEXT;
	    			}
	    			
    			}
    			// videoView is looked up only for the image and video layout and stays null for
    			// long text, whose path through intFileLoad never touches it.
    			videoView = (VideoViewCustom)findViewById(R.id.videoView);

    		}

    		
    		// For board documents this line is not reached, since those return through loadFile
    		// above.
    		intFileLoad();
    	}
    }
    
    /**
     * Sends each file type to its loader; updateUI calls this again after a long-text download so
     * the text is read from the new file.
     */
    private void intFileLoad() {

    	if (fileType == AttachFileInfo.TYPE_IMAGE) { // image
    		videoView.setVisibility(View.GONE);
    		// Album images in board mode carry extra data for the reply and sympathy screens and
    		// for the delete request.
    		if (_execMode == EXEC_ATTACHFILE_BOARD) {
    			// 모임 갤러리 상세
    			_albumKey = getIntent().getLongExtra("albumKey", -1L);
    			_moimInfo = getIntent().getParcelableExtra("moimInfo");
    			_ownerUopk = getIntent().getLongExtra("ownerUopk", 0L);
    			_ownerName = getIntent().getStringExtra("ownerName");
    			if (_albumKey > 0) {
    				EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
    				btnLeft.setText(R.string.lb_common_delete);
    				btnLeft.setVisibility(View.VISIBLE);
    				btnLeft.setOnClickListener(this);
    			}
    		}
    		loadImage();
    	}
        else if (fileType ==AttachFileInfo.TYPE_VIDEO) { // video
        	findViewById(R.id.layoutImage).setVisibility(View.GONE);
        	videoView.setVisibility(View.VISIBLE);
        	loadVideo();
        } else if (fileType == AttachFileInfo.TYPE_CONTACTFILE || 
        		((_execMode == EXEC_ATTACHFILE_BOARD
        				|| _execMode == EXEC_ATTACHFILE_BOARDREPLY) && fileType == AttachFileInfo.TYPE_CONTACT)) {
        	findViewById(R.id.layoutImage).setVisibility(View.GONE);
        	videoView.setVisibility(View.GONE);
        	loadVCards();
        } else if (fileType == AttachFileInfo.TYPE_FILE) {
        	loadFile();
        } else if (fileType == AttachFileInfo.TYPE_CALENDAR) {
        	loadCalendar();
		} else if (fileType == AttachFileInfo.TYPE_PROFILEPHOTO) {
        	videoView.setVisibility(View.GONE);
        	ViewTouchImage iv = (ViewTouchImage)findViewById(R.id.iv_recvfile);
        	// The stored blob is decoded within a 100 by 100 bound; when there is no blob, the
        	// view stays empty.
        	byte[] blob = MoimDBAdapter.getInstance(AttachFileActivity.this).getPhoto(_photoid, "9");
        	if (blob != null) {
				Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
				iv.setImageBitmap(bmp);
        	}
		} else if (fileType == AttachFileInfo.TYPE_LONGTEXT) {
			// A board reply uses the board cache name with the reply flag 1L; all other modes use
			// the chat saved-file name built without a file name.
			if (_execMode == EXEC_ATTACHFILE_BOARDREPLY) {
				filePath = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator 
				+ BoardItem.getCacheFileName(ToolTip.getLongValue(msgId), 1L, ToolTip.getLongValue(fileNo), fileName);
			} else
				filePath = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator 
				+ AttachFileInfo.getSavedFileName(roomNum, msgId, fileNo, null);
			File file = new File(filePath);
			if (file.exists()) {
				try {
					// The whole file is read in 10000-char chunks with the platform default
					// charset.
					FileInputStream fis = new FileInputStream(file);
					InputStreamReader reader = new InputStreamReader(fis);
					StringBuilder sbBuf = new StringBuilder();
					char[] buffer = new char[10000];
					int nRead;
					for (;;) {
						nRead = reader.read(buffer);
						if (nRead == -1) break;
						sbBuf.append(buffer, 0, nRead);
					}
					fis.close();
					
					TextView tvMsg = (TextView)findViewById(R.id.tvMessage);
					// Reply text is formatted by BoardTools; other text runs through the chat
					// emoticon converter with a line height of twice the basic label font.
					if (_execMode == EXEC_ATTACHFILE_BOARDREPLY)
						tvMsg.setText(BoardTools.setQSFriendsText(this, tvMsg, sbBuf.toString(), 1));
					else {
						final int _fontHeight = AndroidTools.getFontHeight(getResources().getDimensionPixelSize(R.dimen.font_size_label_basic), getResources(), true) * 2;
						tvMsg.setText(ChatTools.getInstance(this).getEmoText(sbBuf.toString(), _fontHeight, false, 0, null));
					}
			        // A long press offers one menu item, which copies the full displayed text to
			        // the clipboard.
			        tvMsg.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							final String tvdata = ((TextView)view).getText().toString();
							ArrayList<String> items = new ArrayList<String>();
							items.add(getString(R.string.lb_common_copy));
							final String[] arrMenus = items.toArray(new String[items.size()]);
						    new AlertDialog.Builder(AttachFileActivity.this)
						    .setItems(arrMenus, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int which) {
						        	   if (arrMenus[which].equals(getString(R.string.lb_common_copy))) {
						        		   ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						        		   clipboard.setText(tvdata);
						        	   }
						        	   dialog.dismiss();
						           }
						    }).show();
							return true;
						}
			        });
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else
				new DoRecvFileTasker().execute("dnfile", roomNum, msgId, fileNo, fileDate, fileName);
		}
    	
    }
    
    
    /**
     * Adds a media-store image row that points at the existing file by its absolute path and MIME
     * type; the file itself stays where it is.
     */
    public void addImage2Gallery(File file, String mimeType) throws Exception
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
	    getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    /**
     * Example: orgType 5 returns TYPE_CONTACT and orgType 3 returns 3 unchanged.
     */
    private int getFileType(int orgType) {
		int fileType 	= 0;
		if ( orgType == 4 )			{ fileType = AttachFileInfo.TYPE_FILE; 	}		// 문서 파일
		else if ( orgType == 5 )	{ fileType = AttachFileInfo.TYPE_CONTACT; 	}		// vcard
		else if ( orgType == 6 )	{ fileType = AttachFileInfo.TYPE_CALENDAR; 	}		// 일정
		else if ( orgType == 6 )	{ fileType = AttachFileInfo.TYPE_CALENDAR; 	}		// 일정
		else 						{ fileType = orgType;	}	// 1 : 이미지,  2: 동영상
		return fileType;
    }
    
    /**
     * Takes the MIME type from the extension of fileName, creates an empty video entry in the
     * media store, and streams filePath into it in 4 KB blocks. On any failure it closes both
     * streams, deletes the half-written entry and returns null, so the caller skips the scan
     * broadcast.
     */
    private String insertVideo() {
    	String extn= MimeTypeMap.getFileExtensionFromUrl(fileName);
        String xyzMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extn);
        Log.d(LOG_TAG,"extn: " + extn + " | xyzMimeType: " + xyzMimeType);
        
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Video.Media.MIME_TYPE, xyzMimeType);

        Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(filePath);
            os = getContentResolver().openOutputStream(uri);
            byte[] buffer = new byte[4096]; // just a buffer
            int len;
            while( (len=is.read(buffer)) != -1){
                os.write(buffer,0,len);
            }
            os.flush();
            is.close();
            os.close();
        } catch (Exception e) {
            Log.e(LOG_TAG,"exception while writing video: ",e);
            try { if (is != null) is.close(); } catch (Exception ce) {}
            try { if (os != null) os.close(); } catch (Exception ce) {}
            getContentResolver().delete(uri, null, null);
            return null;
        }   

        return uri.toString();
    }
    
    /**
     * Keeps the video location and the current playback position across a configuration change;
     * the position is read only when a video view exists.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        Log.d(LOG_TAG,"onRetainNonConfigurationInstance called");
        if (videoView != null)
        	videoPosition=videoView.getCurrentPosition();
        Bundle data = new Bundle();
        data.putString("LOCATION", videoLocation);
        data.putInt("POSITION", videoPosition);
        return data;
    }
    
    /**
     * A complete file ends the activity with RESULT_OK and the action "_showContextMenu". A
     * partial file resumes the download from its current length, and a missing file starts from
     * offset 0. Example: fileSize 1000 with 400 bytes on disk starts the task with the offset
     * argument "400".
     */
    private void loadFile() {
		File file = new File(filePath);
		if (file.exists() && file.length() >= fileSize) {
			Intent ir = new Intent();
			ir.setAction("_showContextMenu");
			setResult(RESULT_OK, ir);
			finish();
		} else
			if (file.exists()) {
				new DoRecvFileTasker().execute("dnfile", roomNum, msgId, fileNo, fileDate, fileName, Long.toString(file.length()));
			} else
				new DoRecvFileTasker().execute("dnfile", roomNum, msgId, fileNo, fileDate, fileName, "0");
    }
    
    /**
     * Shows the image if it is present, together with the reply and sympathy counters when both
     * are set; otherwise it downloads the image, and updateUI calls this method again.
     */
    private void loadImage() {
		File file = new File(filePath);
		Log.d(LOG_TAG, "loadImage filepath:" + filePath + " file exists:" + file.exists());
		if (file.exists()) {
			try {
				if (repCnt >= 0 && symCnt >= 0) {
        			TextView tvReply = (TextView)findViewById(R.id.tvReply);
        			TextView tvSymp = (TextView)findViewById(R.id.tvSymp);
        			tvReply.setText(String.valueOf(repCnt));
        			tvSymp.setText("?\ufffd\ufffd " + symCnt);
        			tvReply.setOnClickListener(this);
        			tvSymp.setOnClickListener(this);
        			tvReply.setVisibility(View.VISIBLE);
        			tvSymp.setVisibility(View.VISIBLE);
				}
				ViewTouchImage iv = (ViewTouchImage)findViewById(R.id.iv_recvfile);
				Bitmap img = ImageUtils.SafeDecodeBitmapFile(filePath);
	    		iv.setImageBitmap(img);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	} else
    		new DoRecvFileTasker().execute("dnfile", roomNum, msgId, fileNo, fileDate, fileName);
    }
    
    /**
     * Plays the local video if it exists; otherwise it downloads it, and updateUI comes back here.
     */
    private void loadVideo() {
		File file = new File(filePath);
		Log.d(LOG_TAG, "loadVideo filepath:" + filePath + " file exists:" + file.exists());
		if (file.exists())
			playVideo();
		else
			new DoRecvFileTasker().execute("dnfile", roomNum, msgId, fileNo, fileDate, fileName);
    }
	
    private void loadVCards() {
    	loadVCards(false);
    }
    
    /**
     * The database is checked for rows already parsed for this attachment: key type 1 uses the
     * file number for board posts, 2 uses it for replies, and 0 uses the message id for chat. If
     * rows exist, the path is returned to the caller. If none exist after a background pass
     * (callbythread), the activity cancels so it does not loop; otherwise a "justparse" run only
     * parses the file already on disk.
     */
    private void loadVCards(boolean callbythread) {
		File file = new File(filePath);
		if (file.exists()) {
			// 실제 연락처에 포함 안되었으면 vcard parsing 을 한다
			int cnt;
			if (_execMode == EXEC_ATTACHFILE_BOARD) {
				cnt = MoimDBAdapter.getInstance(this).getCountRecvVCards(1, ToolTip.getLongValue(fileNo));
			} else if (_execMode == EXEC_ATTACHFILE_BOARDREPLY) {
				cnt = MoimDBAdapter.getInstance(this).getCountRecvVCards(2, ToolTip.getLongValue(fileNo));
			} else
				cnt = MoimDBAdapter.getInstance(this).getCountRecvVCards(0, ToolTip.getLongValue(msgId));
			if (cnt > 0) {
				getIntent().putExtra("filePath", filePath);
				setResult(RESULT_OK, getIntent());
				finish();
			} else {
				if (callbythread) {
					setResult(RESULT_CANCELED, getIntent());
					finish();
				} else
					new DoRecvFileTasker().execute("justparse", roomNum, msgId, fileNo, fileDate, fileName);
			}
		} else
			new DoRecvFileTasker().execute("dnfile", roomNum, msgId, fileNo, fileDate, fileName);
    }
	
    /**
     * A calendar file is never shown here; its path goes back to the caller in the launching
     * intent's extras.
     */
    private void loadCalendar() {
		File file = new File(filePath);
		Log.d(LOG_TAG, "loadCalendar filepath:" + filePath + " file exists:" + file.exists());
		if (file.exists()) {
			getIntent().putExtra("filePath", filePath);
			setResult(RESULT_OK, getIntent());
			finish();
		} else
			new DoRecvFileTasker().execute("dnfile", roomNum, msgId, fileNo, fileDate, fileName);
    }
	
    /**
     * The window is set to a translucent pixel format before the video surface is used; the media
     * controller is anchored to the video view, and playback starts only when start is true.
     */
    public void videoPlayer(String videoLoc, boolean start) {
    	getWindow().setFormat(PixelFormat.TRANSLUCENT);
    	
    	MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);    
        videoView.setMediaController(mediaController);
        videoView.setVideoPath(videoLoc);
        videoView.requestFocus();
        
        if (start) {
        	videoView.start();
        }
    }
    
    /**
     * The first sizing uses the screen size with 50 pixels less height, because the media size is
     * still 0 and resize falls back to the screen; onPrepared then fits the real video size.
     */
    private void playVideo() {
    	videoView.setDimensions(screen_width, screen_height-50);
    	videoView.getHolder().setFixedSize(screen_width, screen_height);
    	videoView.setOnPreparedListener(this);
	
    	resize();
    	videoPlayer(filePath, true);
    }

    /**
     * New intents are ignored, so the extras read in onCreate stay in force for the life of the
     * activity.
     */
    @Override
	protected void onNewIntent(Intent intent) {
	}
    
    /**
     * In the long-text and profile modes only the left button reacts and closes with RESULT_OK. In
     * board mode the left button deletes the album image, tvReply opens the reply list and any
     * other clicked view opens the sympathy list; clicks in plain chat mode do nothing.
     */
    public void onClick(View v) {
    	if (_execMode != EXEC_ATTACHFILE_LONGTEXT && _execMode != EXEC_ATTACHFILE_PROFILEPHOTO && _execMode != EXEC_ATTACHFILE_PROFILEPHOTO4GROUP
    		&& fileType != AttachFileInfo.TYPE_LONGTEXT) {
    		if (_execMode == EXEC_ATTACHFILE_BOARD) {
	    		if (v.getId() == R.id.ctbar_btnleft) {
					// From API 11 on, the delete request is put on the thread pool executor so it
					// runs alongside other tasks instead of waiting on the serial default
					// executor.
					if (Build.VERSION.SDK_INT >= 11)
						new DoBoardNetWorker(this, this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(BoardRequest.IMODE_ALBUM_DEL_IMAGE), String.valueOf(_albumKey), fileNo + "%"});
					else
						new DoBoardNetWorker(this, this, true, -1).execute(new String[] {Integer.toString(BoardRequest.IMODE_ALBUM_DEL_IMAGE), String.valueOf(_albumKey), fileNo + "%"});
	    		} else if (v.getId() == R.id.tvReply) {
	    			// 답글 Activity 띄우기
	    			Intent it = new Intent(AttachFileActivity.this, BoardListViewLmActivity.class);
	    			it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    			it.putExtra("_execMode", EXEC_BOARDLIST_REPLY);
	    			it.putExtra("moimInfo", _moimInfo);
	    			it.putExtra("ownerUopk", _ownerUopk);
	    			it.putExtra("ownerName", _ownerName);
	    			it.putExtra("notiBNO", ToolTip.getLongValue(msgId, -1));
	    			startActivityForResult(it, REQ_REPLYLIST);
	    		} else {
	    			// 공감 Activity 띄우기
	    			Intent it = new Intent(AttachFileActivity.this, BoardListViewLmActivity.class);
	    			it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	    			it.putExtra("_execMode", EXEC_BOARDLIST_SYMPATHY);
	    			it.putExtra("moimInfo", _moimInfo);
	    			it.putExtra("ownerUopk", _ownerUopk);
	    			it.putExtra("ownerName", _ownerName);
	    			it.putExtra("notiBNO", ToolTip.getLongValue(msgId, -1));
	    			startActivityForResult(it, REQ_SYMPLIST);
	    		}
    		}
    	} else
    		if (v.getId() == R.id.ctbar_btnleft) {
    			setResult(RESULT_OK);
    			finish();
    		}
    }
    
    /**
     * Scales the video to the largest size that fits while keeping its aspect ratio. Example: on a
     * 720x1280 screen a 1920x1080 video gives factor 0.375 and 720x405, which fits. A 480x1080
     * video gives 720x1620 first, which is too tall, so it is scaled by 1280/1620 to about
     * 568x1280.
     */
    public void resize() {
        // Resize it
        int w = landscape? screen_height:screen_width;
        int h = landscape? screen_width:screen_height;

        if (media_width > 0 && media_height > 0) {
        	float max_w = w;
        	float max_h = h;

        	float temp_w = media_width;
        	float temp_h = media_height;

        	// Try to maximize the width.  Will our height be within the limtit?
        	float factor = max_w / temp_w;
        	temp_w *= factor;
        	temp_h *= factor;
                
        	// If not, we must maximize the height instead.
        	if (temp_h > max_h) {
        		factor = max_h / temp_h;
        		temp_w *= factor;
        		temp_h *= factor;
        	}
        
        	w = (int) temp_w;
        	h = (int) temp_h;
        }
        
        videoView.setDimensions(w, h);
        videoView.getHolder().setFixedSize(w, h);
    }

	/**
	 * If the size is not known yet, starting waits for onVideoSizeChanged to report a positive
	 * size.
	 */
	public void onPrepared(MediaPlayer mp) {
		media_width = mp.getVideoWidth();
		media_height = mp.getVideoHeight();
		
		Log.i(LOG_TAG, "onPrepared " + media_width + "x" + media_height);
		
		if (media_width > 0 && media_height > 0) {
	        resize();
	        videoView.start();
		} else {
			mp.setOnVideoSizeChangedListener(this);
		}
	}

	/**
	 * Once a positive size arrives, the view is resized and started, and the listener is removed
	 * so this happens only once.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		media_width = width;
		media_height = height;
		
		Log.i(LOG_TAG, "onVideoSizeChanged " + media_width + "x" + media_height);
		
		if (media_width > 0 && media_height > 0) {
	        resize();
	        videoView.start();
	        mp.setOnVideoSizeChangedListener(null);
		}
	}

	/**
	 * Downloads an attachment or only parses one; the progress dialog is shared through the
	 * activity field so the end and cancel callbacks can dismiss it.
	 */
	private class DoRecvFileTasker extends AsyncTask<String, Integer, Long> {
        @Override
        protected void onPreExecute() {
        	_progressDlg = new ProgressDialog(AttachFileActivity.this);
            _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDlg.setMessage(getString(R.string.msg_common_file_downloading));
            _progressDlg.setIndeterminate(false);
            _progressDlg.show();
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... strData) {
            // The arguments are command, room number, message id, file number, file date, file
            // name, and an optional resume offset as the seventh item.
            long lnRecvMsg = 0;
            String cmd = strData[0];

            // "justparse" skips the network and counts as a success, leaving only the vCard
            // parsing below.
            if (cmd.equals("justparse")) {
            	_resCode = 0;
            } else {
            	AttachFileRequest fileReq = new
                		AttachFileRequest(AttachFileActivity.this, false, "PLACEHOLDER__KEY");
                try {
                	// The room number is parsed as the group key for the chat request, with -1
                	// when it cannot be parsed.
                	long gpk = ToolTip.getLongValue(strData[1], -1);
                	long msgid = ToolTip.getLongValue(strData[2], -1);
                	long fileno = ToolTip.getLongValue(strData[3], -1);

                	int offset = 0;
                	if (strData.length > 6)
                		offset = ToolTip.getIntValue(strData[6], 0);
                	
                	// Each pass asks for up to 600000 bytes at the current offset. The loop
                	// continues only while the result is 0, the reply's offset matches the one
                	// asked for and the total is still below the file size. Example: a
                	// 1,500,000-byte file is fetched at offsets 0, 600000 and 1200000, reaching
                	// 1500000 after three passes.
                	for (;;) {
                    	if (_execMode == EXEC_ATTACHFILE_BOARD)
                    		fileReq.setDownloadFile4Board(msgid, fileno, offset, 600000, _targetMoimID);
                    	else if (_execMode == EXEC_ATTACHFILE_BOARDREPLY)
                    		fileReq.setDownloadFile4BoardReply(msgid, fileno, offset, 600000, _targetMoimID);
                    	else
                    		fileReq.setDownloadFile(strData[4], gpk, msgid, fileno, offset, 600000);
                    	fileReq.doWork(true);
                		_resCode = fileReq.getResCode();
                		_resMsg = fileReq.getResMsg();
                		if (_resCode == 0 && fileReq.getOffset() == offset) {
                			offset += fileReq.getRecvSize();
                			int fileSize = fileReq.getFileSize();
                			Log.d(LOG_TAG, "download:offset:" + offset + " filesize:" + fileSize);
                			if (offset < fileSize)
                				continue;
                		}
                		break;
                	}
                } catch (Exception e){
                	e.printStackTrace();
                	_resCode = 7000;
                	_resMsg = getString(R.string.msg_error_sendfile);
                } finally {
                	// The connection is closed in finally, so it is closed on both success and
                	// failure.
                	fileReq.forceDisconnect();
                }
            }
            
            // 저장 파일명 변경
            if (fileType != AttachFileInfo.TYPE_CONTACTFILE && 
            		!((_execMode == EXEC_ATTACHFILE_BOARD
            				|| _execMode == EXEC_ATTACHFILE_BOARDREPLY) && fileType == AttachFileInfo.TYPE_CONTACT)) {
            	 if (_resCode == 0 && _execMode == EXEC_ATTACHFILE && fileName != null) {
            		 String dnfilePath = NMConfiguration.getInstance(AttachFileActivity.this).getNearFileTmpPath() + File.separator + roomNum + "_" + msgId + "_" + fileNo;
            		 File dnFile = new File(dnfilePath);
            		 if (dnFile.exists()) {
            			 File newFile = new File(filePath);
            			 dnFile.renameTo(newFile);
            		 }
            	 } else if (_resCode == 0 && _execMode == EXEC_ATTACHFILE_BOARD && fileType == AttachFileInfo.TYPE_FILE) {
            		 String dnfilePath = NMConfiguration.getInstance(AttachFileActivity.this).getNearFileTmpPath() + File.separator 
            		 + BoardItem.getCacheFileName(msgId, false, fileNo, null);
            		 File dnFile = new File(dnfilePath);
            		 if (dnFile.exists()) {
            			 File newFile = new File(filePath);
            			 dnFile.renameTo(newFile);
            		 }
            	 } else if (_resCode == 0 && _execMode == EXEC_ATTACHFILE_BOARDREPLY && fileType == AttachFileInfo.TYPE_FILE) {
            		 String dnfilePath = NMConfiguration.getInstance(AttachFileActivity.this).getNearFileTmpPath() + File.separator 
            		 + BoardItem.getCacheFileName(msgId, true, fileNo, null);
            		 File dnFile = new File(dnfilePath);
            		 if (dnFile.exists()) {
            			 File newFile = new File(filePath);
            			 dnFile.renameTo(newFile);
            		 }
            	 }
            } else {
            	// vcard 값을 parsing 해서 vcard 테이블에 저장한다
            	MoimDBAdapter dba = MoimDBAdapter.getInstance(AttachFileActivity.this);
            	// Parsing runs in one transaction; old rows for this key are deleted first so that
            	// parsing again adds no duplicates. A first line starting with "CNT" is skipped,
            	// and each other line becomes one row. The transaction is marked OK only after the
            	// whole file is read, and endTrans always runs.
            	dba.beginTrans();
            	int etype;
            	long eno;
            	if (_execMode == EXEC_ATTACHFILE_BOARD) {
            		etype = 1;
            		eno = ToolTip.getLongValue(fileNo);
            	}
            	else if (_execMode == EXEC_ATTACHFILE_BOARDREPLY) {
            		etype = 2;
            		eno = ToolTip.getLongValue(fileNo);
            	}
            	else {
            		etype = 0;
            		eno = ToolTip.getLongValue(msgId);
            	}
            	dba.deleteRecvVCard(etype, eno);
            	BufferedReader in = null;
            	try {
	            	in = new BufferedReader(new FileReader(filePath));
	            	String line;
	            	int iline = 0;
    				while ((line = in.readLine()) != null) {
    					if (iline == 0 && line.indexOf("CNT") == 0) {}
    					else
    						dba.addRecvVCard(etype, eno, line);
    					++iline;
		            }
    				dba.setTransOK();
            	} catch (Exception e) {
            		e.printStackTrace();
            	} finally {
            		dba.endTrans();
            		if (in != null)
            			try {
            				in.close();
            			} catch (Exception e) {}
            	}
            }
            
            // onProgressUpdate is empty, so this call changes nothing on screen.
            publishProgress(0);
            return lnRecvMsg;
        }
        protected void onProgressUpdate(Integer... progress) {
        }
        /**
         * Runs on the UI thread; it closes the dialog before updateUI, which may finish the
         * activity.
         */
        protected void onPostExecute(Long result) {
        	if (_progressDlg != null)
	        	try {
					_progressDlg.dismiss();
					_progressDlg = null;
				} catch (Exception e) {}
        	
        	updateUI();
        	
			super.onPostExecute(result);
        }
        /**
         * A cancelled task only closes the dialog and leaves the activity open.
         */
        @Override
        protected void onCancelled() {
        	if (_progressDlg != null)
	        	try {
					_progressDlg.dismiss();
					_progressDlg = null;
				} catch (Exception e) {}

        	super.onCancelled();
        }
    }
	/**
	 * Board network results are handled in updateUI(int, String...), not here.
	 */
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		return false;
	}

	public void preExecute(int cmdType, String... strData) {
	}

	/**
	 * For the album delete, strData holds the command, the result code and a message. A result of
	 * "0" returns fileType -9 to the caller and finishes; any other result shows the message. A
	 * command that cannot be parsed stays -1 and is ignored.
	 */
	public boolean updateUI(int cmdType, String... strData) {
		if (strData != null) {
			int _cmd = -1;
			try {
				_cmd = Integer.parseInt(strData[0]);
			} catch (Exception e) {
			}
			if (_cmd == BoardRequest.IMODE_ALBUM_DEL_IMAGE) {
				if (strData[1].equals("0")) {
					Intent ir = new Intent();
					ir.putExtra("fileType", -9);
					setResult(RESULT_OK, ir);
					finish();
				} else {
					Toast.makeText(this, strData[2], Toast.LENGTH_SHORT).show();
				}
			}
		}
		return true;
	}
	
    /**
     * Called after each background task: on success the loader for the file type runs again and
     * now finds the file; on failure the server message is shown and the activity cancels.
     */
    public void updateUI() {
    	if (_resCode == 0) {
    		if (fileType == AttachFileInfo.TYPE_IMAGE) { // image
        		loadImage();
        	}
            else if (fileType ==AttachFileInfo.TYPE_VIDEO) { // video
            	loadVideo();
            } else if (fileType == AttachFileInfo.TYPE_CONTACT) {
            	// The true flag makes the loader cancel, rather than parse again, if parsing
            	// produced no rows.
            	loadVCards(true);
            } else if (fileType ==AttachFileInfo.TYPE_CALENDAR) { // 일정
            	loadCalendar();
            } else if (fileType ==AttachFileInfo.TYPE_CONTACTFILE) { // 부착
            	setResult(RESULT_OK, getIntent());
            	finish();
            } else if (fileType == AttachFileInfo.TYPE_FILE) {
            	loadFile();
            	
            } else if (fileType == AttachFileInfo.TYPE_LONGTEXT) {
            	intFileLoad();
            }
    	} else {
    		ShowMessage(_resMsg);
    		setResult(RESULT_CANCELED);
    		finish();
    	}
    }
    
    public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The reply and sympathy lists may send back new counts; missing extras keep the current
     * values, and the counter views are refreshed either way.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	Log.d(LOG_TAG, "onActivityResult:request:" + requestCode + " result:" + resultCode);
    	
    	if ((requestCode == REQ_REPLYLIST || requestCode == REQ_SYMPLIST) && data != null) {
    		repCnt = data.getIntExtra("repCnt", repCnt);
    		symCnt = data.getIntExtra("symCnt", symCnt);
    		
			TextView tvReply = (TextView)findViewById(R.id.tvReply);
			TextView tvSymp = (TextView)findViewById(R.id.tvSymp);
			tvReply.setText(String.valueOf(repCnt));
			tvSymp.setText("?\ufffd\ufffd " + symCnt);
    	}
    }
}

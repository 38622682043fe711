package com.melrenia.nearbig.board;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.app.slidingmenu.SimpleSideDrawer;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.google.android.gms.maps.model.LatLng;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickAction;

public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener,
	CustmDialogListener, MultiTagsTextView.URLTokenListener {
    /**
     * Upper limits on how many attachments of each kind one post may carry.
     */
    private static final int MAX_ATTACHIMAGES = 9; 
    private static final int MAX_ATTACHCLOUDFILES = 50; 
    private static final int MAX_ATTACHCALENDAR = 1; 
    private static final int MAX_ATTACHPOLL = 1; 
    private static final int MAX_ATTACHFILES = 10; 
    private static final int MAX_ATTACHSHAREFILES = 100;
    
    private static final int SNS_POST = 100;
    /**
     * 0x21 is 33, which is outside the PICK_FROM range.
     */
    private static final int CROP_FROM_FILE = 0x21;
 
	/**
	 * Request codes for startActivityForResult. Results are told apart only by these codes, so
	 * each must differ from the others and from the 900-range codes.
	 */
	private static final int PICK_FROM_CAMERA = 0;
    private static final int PICK_FROM_ALBUM = 1;
    private static final int PICK_FROM_VIDEO = 2;
    private static final int PICK_FROM_ADDRBOOK = 3;
    private static final int PICK_FROM_CALENDAR = 4;
    private static final int PICK_FROM_ETCFILE = 5;
    private static final int PICK_FROM_SHAREFILE = 6;
    private static final int PICK_FROM_ALBUM_EDIT = 7;
    private static final int PICK_FROM_POLL = 8;
    private static final int PICK_FROM_ATTACH = 10;
    private static final int PICK_FROM_CLOUDLINK = 20;
    private static final int PICK_FROM_LOCATION_MAP = 45;
	
    public static final int ACTION_NORMAL = 0;
    public static final int ACTION_SHAREFILE = 1;
    public static final int ACTION_CLOUDFILE = 2;
	public static final int ACTION_CAMERA_PHOTO = 5;
    public static final int ACTION_CAMERA_MOVIE = 6;
    
    public static final int WRITE_FROM_NORMAL = 0;
    public static final int WRITE_FROM_CHATROOM = 1;
    public static final int WRITE_FROM_MOIMMEMBER_BIRTH = 2;
    
    /**
     * Menu item IDs. Each must be unique within the menu that uses it, or the click handler cannot
     * tell the items apart.
     */
    public static final int QUICK_MENU_PASTE 		= 90;
    
    public static final int QUICK_MENU_ALLMEMBS 	= 50;
    public static final int QUICK_MENU_SNS 			= 51;
    public static final int QUICK_MENU_ALLFRNDS	 	= 52;
    public static final int QUICK_MENU_MOIM 		= 53;
    public static final int QUICK_MENU_FRNDS 		= 54;
    public static final int QUICK_MENU_CHECKOEMADDR = 55;
    public static final int QUICK_MENU_CHECKBOOKMARK = 56;
    public static final int QUICK_MENU_CHECKPRIVATE = 57;
    public static final int QUICK_MENU_REPLY_ALLMEMBS 	= 60;
    public static final int QUICK_MENU_REPLY_JUSTOWNER 	= 61;
    public static final int QUICK_MENU_REPLY_SETFRNDS 	= 62;
    
    public static final int QUICK_MENU_WIFI 		= 49;
    public static final int REQUEST_WIFI_SELECT		= 903;
    
    public static final int QUICK_MENU_SNS_KAKAO	= 70;
    public static final int QUICK_MENU_SNS_FACEBOOK	= 71;
    public static final int QUICK_MENU_SNS_BAND		= 72;
    public static final int QUICK_MENU_SNS_WHATSAPP	= 73;
    public static final int QUICK_MENU_SNS_LINE		= 74;
    public static final int QUICK_MENU_SNS_SMS		= 75;
    public static final int QUICK_MENU_SNS_EMAIL	= 76;
    public static final int QUICK_MENU_SNS_OTHER	= 77;
    public static final int REQUEST_SNS_LOGIN_FACEBOOK = 902;
	public static final int REQUEST_CODE_MENU_SNS_SELECT = 901;
	
	public static final int REQUEST_CODE_EXTRA_CLOUD = 900;
    
    /**
     * Keys for _contentsInfo. They are kept in the 9000 range, away from the menu and request
     * codes.
     */
    private static final int ATTINFO_SHAREFILE_COUNT = 9000;
    private static final int ATTINFO_SHAREFILE_SIZE = 9001;
    private static final int ATTINFO_CLOUDFILE_COUNT = 9002;
    private static final int ATTINFO_CLOUDFILE_SIZE = 9003;
    
    private static final String TAG = "boardW";

    private static BoardWriteActivity _instance = null;
    
    public static int MENU_ID_REFRESH = 2;
    public static int MENU_ID_NEW = 3;
    
    /**
     * Returns the last instance stored in _instance, or null if none has been set.
     */
    public static BoardWriteActivity getInstance() { return _instance; }
	
    private TextCrawler textCrawler;
    
    private int _write_from = WRITE_FROM_NORMAL;
    private int _action = ACTION_NORMAL;
    private MoimInfo _moimInfo = null;
    private BoardItem _boardItemParent = null;
    private BoardItem _boardItemMody = null;
    private long _addedItemNo = 0;
    private String[] _firstImgInfo = null;
    private int _parentTargetMenu = 0;
    private HashMap<String, String> _parentTargetParms = null;
    private QuickAction _quickMenuTargets = null;
    private int _quickMenuTargetsSelectedIndex = 0; 
    private int _quickMenuTargetsSelectedIndexPrev = 0; 
    private String _postSNSMsg = null;
    private long _timerSet = 0;
    private boolean _customTitleSupported = false;
    
    private String _memo4sending = null;
    
    /**
     * Starts as empty strings so the map listener sees "no location" until one is set.
     */
    private String[] _gpsLocation  = {"", "", ""};
    private int _useGPS = 0;
    
    private String _targetPks = null;  
    private String _wifiTags = null;
    private String _sg_seq = "";
    private String _FNames = "";
    private String _CLDFiles = "";
    private String _gName = "";

    private String _targetUopks4Reply2 = null;
    
    private int _subMenuSns = 0;
    
    private ArrayList<BaseMember> _targetNotRegUser = new ArrayList<BaseMember>();
    private ArrayList<BaseMember> _targetAllUserFromOEMAddr = new ArrayList<BaseMember>();
    
    private HashMap<Integer, String> _contentsInfo = new HashMap<Integer, String>();

    private boolean _quickMode = false;
    private boolean _writeSnsShare = false;
    
    private LinearLayout _llAttachesOther = null;
    private LinearLayout _llAttachesImageLL = null;
    private LinearLayout _llAttachesSFile = null;
    private LinearLayout _llAttachesETCFile = null;
    private LinearLayout _llAttachesVCard = null;
    private LinearLayout _llAttachesCloud = null;
    
    private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();
    private int _cntAttachImage = 0;
    private int _cntAttachCloudFile = 0;
    private int _cntAttachCalendar = 0;
    private int _cntAttachPoll = 0;
    
    private BWAttachData _adVideo2SFile = null;
    private Hashtable<String, Bitmap> _useThumbSFileList = new Hashtable<String, Bitmap>();
   
    private String _isSecret = "N";
    private long _targetMoimID = 0;
    private MoimSecKeysItem _targetMoimSecKeysItem = null;
    
	VCardInfo _vcardInfo4Download = null;
	BIAttachFile _batf4Download = null;
	
	private Hashtable<String, FileItem> _sfileMody = new Hashtable<String, FileItem>(); 
	private Hashtable<String, BIAttachFile> _imgMody = new Hashtable<String, BIAttachFile>(); 
	int _prevMenuIdx = 0;

	boolean bCheckLock;
	// Orders board items by real board number, newest first
    Comparator<BoardItem> comparator = new Comparator<BoardItem>() { 
    	@Override 
    	public int compare(BoardItem arg0, BoardItem arg1) { 
    		// Uses comparisons rather than subtracting, so large board numbers cannot overflow the
    		// int result. Equal numbers return 0.
    		return (arg0.getRealBNO() > arg1.getRealBNO() ? -1 : (arg0.getRealBNO() == arg1.getRealBNO() ? 0 : 1)); 
    	} 
    };
    
	private QuickSearchTextView _edMemo;
	
	private Uri mImageCaptureUri;
	
	private String _extraTextPreviewFailContents;
	private String _linkPreview;
	private int _viewWidth;
	
	// Opens the map for the attached location, if any
	private View.OnClickListener _gpsInfoClickListener = new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    try { 
		        // Only _gpsLocation[2] is checked, so a non-empty entry there counts as an
		        // attached location.
		        if (_useGPS == 1 && _gpsLocation[2] != null && _gpsLocation[2].length() > 0) {
		        	Intent it = new Intent(BoardWriteActivity.this, SelectLocationMapActivity.class);
		        	it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		        	
		        	it.putExtra("_execMode", 2);
		        	// _gpsLocation holds latitude at 0 and longitude at 1. If either is empty or
		        	// not a number, parseDouble throws, the catch below swallows it, and no map
		        	// opens.
		        	it.putExtra("latLng", new LatLng( Double.parseDouble(_gpsLocation[0]),(Double.parseDouble(_gpsLocation[1]))));
		        	startActivityForResult(it, PICK_FROM_LOCATION_MAP);
		        }
		    } catch (Exception e) { }
		  }
		};
		
		private int mTouchSlop;
	    private float mLastMotionX = 0;
	    private float mLastMotionY = 0;
	    private boolean mHasPerformedLongPress;
	    private CheckForLongPress mPendingCheckForLongPress;
	    /**
	     * Created while the activity is built, so long-press checks post to the thread that
	     * constructed it.
	     */
	    private Handler mHandler = new Handler();	
	    
		class CheckForLongPress implements Runnable {
		      @Override
		      public void run() {
		    	  // The press is marked as handled only if the long click was consumed, so
		    	  // ACTION_UP then skips the keyboard.
		    	  if (performLongClick()) {
		    		  mHasPerformedLongPress = true;
		    	  }
		      }
		  } 
		
		private QuickAction _pasteMenu = null;
		private CharSequence _pasteText = null;

		// Detects long presses on the memo box; a short tap shows the soft keyboard
		private View.OnTouchListener _touchL4EditBox = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						mLastMotionX = event.getX();
						mLastMotionY = event.getY();
						// Reset on every new touch so a previous long press does not suppress this
						// one.
						mHasPerformedLongPress = false;
						
						postCheckForLongClick(0);
						
						break;				
					case MotionEvent.ACTION_CANCEL:
						// A long press that already fired is left alone. Only a pending check is
						// removed.
						if (!mHasPerformedLongPress) {
							removeLongPressCallback();
						}
						break;
					case MotionEvent.ACTION_UP:
						if (!mHasPerformedLongPress) {
							removeLongPressCallback();
							
				         	float diffX = event.getX() - mLastMotionX;
				         	float diffY = event.getY() - mLastMotionY;
				         	
				            // Counts as a tap only when the finger moved less than mTouchSlop on
				            // both axes. A drag or a fired long press never opens the keyboard.
				            if (Math.abs(diffX) < mTouchSlop && Math.abs(diffY) < mTouchSlop) {
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.showSoftInput(_edMemo, InputMethodManager.SHOW_FORCED);
				            }
						}
			         
						break;
		
					case MotionEvent.ACTION_MOVE:
						 final float x = event.getX();
						 final float y = event.getY();
						 // Truncated to int, so a move of 7.9 px counts as 7.
						 final int deltaX = (int) (mLastMotionX - x);
						 final int deltaY = (int) (mLastMotionY - y);
						
						 // Movement past the slop cancels the pending long-press check, unless it
						 // has already fired.
						 if ((Math.abs(deltaX) >= mTouchSlop || Math.abs(deltaY) >= mTouchSlop) && !mHasPerformedLongPress) {
							removeLongPressCallback();
						 }
						 
						break;
				}
				// Returns false so the EditText still handles the touch itself, including cursor
				// placement and selection.
				return false;
			}
		};		
	
		private SimpleSideDrawer slide_me;
		
		private String linkpv_Description;
		private String linkpv_ImgUrl;
		private String linkpv_Title;
		private String linkpv_Url;
		private EditText linkpv_edDescription;
		private EditText linkpv_edTitle;
		private boolean linkpv_noThumb;
		private View linkpv_mainView = null;
		private int linkPreview_imgW = 0;
		private int linkPreview_imgH = 0;
		private int linkpv_currentItem = 0;
		
		ArrayList<String> arrExtraFilePath = new ArrayList<String>();
		boolean isExtraOnlyImage = true;
		boolean isExtraOnlyMovie = true;
		int extraCloudTarget = -2;
		
		private LinkPreviewCallback _linkPreviewCallback = new LinkPreviewCallback() {
			private LinearLayout linearLayout;
			
			@Override
			public void onPre() {
				hideSoftKeyboard();
				// Clears state from any earlier preview before the new crawl starts.
				linkpv_currentItem = 0;
				linkpv_noThumb = false;
				linkpv_Title = linkpv_Description = linkpv_Url = "";
				
				// Show a loading view at the top of the attachments while the link is crawled
				linkpv_mainView = getLayoutInflater().inflate(R.layout.link_preview_main, null);
				linearLayout = (LinearLayout) linkpv_mainView.findViewById(R.id.external);
				getLayoutInflater().inflate(R.layout.link_loading, linearLayout);
				// Index 0 places the preview above every other attachment.
				_llAttachesOther.addView(linkpv_mainView, 0);
			}
			
			@Override
			public void onPos(SourceContent sourceContent, boolean isNull) {
				// Removes the loading view before the preview or the failure handling runs.
				linearLayout.removeAllViews();
				
				// isNull is checked first so getFinalUrl() is never called on a null result. An
				// empty final URL also counts as a failed preview.
				if (!isNull && !sourceContent.getFinalUrl().equals("")) {
					addLinkPreview(linearLayout, sourceContent.getFinalUrl(), sourceContent.getImages(), 
							sourceContent.getTitle(), sourceContent.getDescription());
				} else {
					releaseLinkPreview();
					
					// Preview failed: put the shared text back into the memo
					if (_extraTextPreviewFailContents != null) {
						if (_edMemo != null) {
							_edMemo.setText(_extraTextPreviewFailContents);
						}
						// Cleared after use so the shared text is put back only once, even if a
						// later preview also fails.
						_extraTextPreviewFailContents = null;
					}
				}
			}
		};
    
}

/*
 * Composes one board post or reply, new or edited, and sends it with its attachments, share
 * targets, location and timer setting. onCreate reads the launch intent, chat items and system
 * share intents, and turns each item into a BWAttachData in _attachFiles plus a view in an
 * attachment container. The title-bar save button validates the input, then either sends at once
 * through DoBoardNetWorker or, when anything is attached, runs _boardAttachFileUploader, which
 * uploads each attachment in chunks and then sends the request itself. processResponse stores the
 * returned item locally; updateUI saves the timer, may hand a share link to an SNS app or invite
 * unregistered members, and finishes.
 */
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
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import com.melrenia.app.badge.BadgeImageButton;
import com.melrenia.nearbig.cloud.youtube.YouTubeTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.wifitag.WifiSelectTargetActivity;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.nearbig.worker.GpsHelper;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;
import com.syravio.androidfilebrowser.FileBrowserActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import net.londatiga.android.ActionItem;
import android.text.Html;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.worker.BoardAttachFileDownloader;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.StringUtil;
import java.util.List;
import javax.crypto.Cipher;
import android.content.ContentResolver;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.melrenia.nearbig.gallery.CustomGallery;
import com.melrenia.util.CalendarUtil;
import com.melrenia.util.DateTimeUtil;
import java.util.Date;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.cloud.youtube.YouTubeUploadTask;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import android.annotation.TargetApi;
import com.melrenia.nearbig.gallery.EzImagePicker;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.MakeMessageActivity;
import com.melrenia.nearbig.calendar.CalendarListActivity;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeLinkActivity;
import com.melrenia.nearbig.poll.EzPollEditActivity;
import com.syravio.androidfilebrowser.FileBrowserActivity4Direct;
import android.text.TextUtils;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import net.londatiga.android.QuickActionBase;
import com.melrenia.nearbig.protocol.BoardResponse;
import java.util.Map;
import android.app.Activity;
import android.view.KeyEvent;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.NewMoimInputActivity;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import android.app.ProgressDialog;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.facebook.FacebookLoginActivity;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.facebook.Session;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;
import com.melrenia.nearbig.glide.BIAttachFileFetcher;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.util.ContactUtils;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Iterator;
import com.melrenia.nearbig.protocol.BoardRequest;

/**
 * The activity is its own listener for several things: network results (preExecute,
 * processResponse, updateUI), view clicks, quick-action menu picks (onItemClick), custom dialog
 * buttons (onDialogButtonClick) and URLs typed into the memo box (onURLTokenAdded). All of these
 * run on the UI thread except processResponse, which the uploader also calls from its background
 * thread. A single live instance is published through getInstance while the screen exists.
 */
public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener,
	CustmDialogListener, MultiTagsTextView.URLTokenListener {
    /**
     * Per-kind attachment limits that the add paths enforce: 9 images, 50 cloud files, 1 calendar
     * entry, 1 poll, 10 entries in the attachment list checked by checkAttach, and 100 shared
     * files in one group. Most call sites repeat the number as a literal, so a change here has to
     * be mirrored at those sites.
     */
    private static final int MAX_ATTACHIMAGES = 9; 
    private static final int MAX_ATTACHCLOUDFILES = 50; 
    private static final int MAX_ATTACHCALENDAR = 1; 
    private static final int MAX_ATTACHPOLL = 1; 
    private static final int MAX_ATTACHFILES = 10; 
    private static final int MAX_ATTACHSHAREFILES = 100;
    
    /**
     * Request code 100 is also what updateUI passes straight to onActivityResult after an SNS
     * hand-off; that branch reopens the main activity if it is gone, or else sets RESULT_OK, and
     * finishes in both cases.
     */
    private static final int SNS_POST = 100;
    /**
     * Request code for the CropImage screen, which is started after a camera capture; its result
     * adds the cropped image as a normal image attachment.
     */
    private static final int CROP_FROM_FILE = 0x21;
 
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 * PICK_FROM_ALBUM_EDIT deliberately falls through to PICK_FROM_ALBUM there, so the edited
	 * selection replaces the current images instead of being added to them.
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
    /**
     * Result of SelectLocationMapActivity; it carries the chosen latitude, longitude and place
     * name, which replace _gpsLocation.
     */
    private static final int PICK_FROM_LOCATION_MAP = 45;
	
    /**
     * Values of the "action" launch extra, handled near the end of onCreate: 1 adds the paths in
     * "_selectedFiles" as shared files, 2 adds the cloud items carried by the launch intent, and 5
     * and 6 simulate clicks on the item1 and item2 views.
     */
    public static final int ACTION_NORMAL = 0;
    public static final int ACTION_SHAREFILE = 1;
    public static final int ACTION_CLOUDFILE = 2;
	public static final int ACTION_CAMERA_PHOTO = 5;
    public static final int ACTION_CAMERA_MOVIE = 6;
    
    /**
     * Values of the "write_from" extra. 1 and 2 make onCreate convert the chat item in
     * "itemType"/"itemData" into an attachment; with 1 and itemType 0 the item data is instead
     * treated as shared text.
     */
    public static final int WRITE_FROM_NORMAL = 0;
    public static final int WRITE_FROM_CHATROOM = 1;
    public static final int WRITE_FROM_MOIMMEMBER_BIRTH = 2;
    
    /**
     * Action id of the one-entry paste menu that performLongClick builds when the memo box itself
     * does not handle the long press.
     */
    public static final int QUICK_MENU_PASTE 		= 90;
    
    /**
     * Action ids of the target menu for posts. onItemClick maps them to
     * _quickMenuTargetsSelectedIndex through resetQuickMenu: all members 0, all friends 1, chosen
     * friends 2 (after result 54), groups 3 (after result 53), private 4, SNS 5; WiFi uses 6 and
     * the address-book picker 7. The menu order in initTargetMenu matches indices 0 to 5.
     */
    public static final int QUICK_MENU_ALLMEMBS 	= 50;
    public static final int QUICK_MENU_SNS 			= 51;
    public static final int QUICK_MENU_ALLFRNDS	 	= 52;
    public static final int QUICK_MENU_MOIM 		= 53;
    public static final int QUICK_MENU_FRNDS 		= 54;
    public static final int QUICK_MENU_CHECKOEMADDR = 55;
    public static final int QUICK_MENU_CHECKBOOKMARK = 56;
    public static final int QUICK_MENU_CHECKPRIVATE = 57;
    /**
     * Target choices offered for replies: 60 sets _targetPks to "0", 61 to "1", and 62 opens the
     * address book so that specific members can be notified; its result sets _targetPks to "2".
     */
    public static final int QUICK_MENU_REPLY_ALLMEMBS 	= 60;
    public static final int QUICK_MENU_REPLY_JUSTOWNER 	= 61;
    public static final int QUICK_MENU_REPLY_SETFRNDS 	= 62;
    
    /**
     * 49 is both the menu action id and the request code used when WiFi targets are picked from
     * the target menu; 903 is used by the WiFi badge and by the save-time redirect when WiFi was
     * chosen without any tags.
     */
    public static final int QUICK_MENU_WIFI 		= 49;
    public static final int REQUEST_WIFI_SELECT		= 903;
    
    /**
     * SNS ids used by the separate SNS-share menu and, as _subMenuSns, by the normal SNS target.
     * checkSnsInstallAndLogin and the post-save hand-off in updateUI dispatch on these values.
     */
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
     * Extra keys into _contentsInfo for the count and total size of shared files (9000, 9001) and
     * cloud files (9002, 9003); makeInviteMessage reads them together with the per-type text under
     * keys 11 and 21.
     */
    private static final int ATTINFO_SHAREFILE_COUNT = 9000;
    private static final int ATTINFO_SHAREFILE_SIZE = 9001;
    private static final int ATTINFO_CLOUDFILE_COUNT = 9002;
    private static final int ATTINFO_CLOUDFILE_SIZE = 9003;
    
    private static final String TAG = "boardW";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no write
     * screen exists.
     */
    private static BoardWriteActivity _instance = null;
    
    public static int MENU_ID_REFRESH = 2;
    public static int MENU_ID_NEW = 3;
    
    public static BoardWriteActivity getInstance() { return _instance; }
	
    /**
     * Fetches title, description and images of a URL; results arrive in _linkPreviewCallback,
     * which builds or removes the preview view.
     */
    private TextCrawler textCrawler;
    
    private int _write_from = WRITE_FROM_NORMAL; // 1:chatRoom --> Board,  2:chatList --> Board 
    /**
     * Launch action from the "action" extra; see the ACTION_ constants.
     */
    private int _action = ACTION_NORMAL;
    /**
     * Group the screen was opened for. When it is set and its status is not 50, initTargetMenu
     * preselects it as the target (menu index 3) and shows its title and member count.
     */
    private MoimInfo _moimInfo = null;
    /**
     * Post that a reply belongs to; null when a post is written or modified. The uploader uses it
     * to choose the reply upload header and the reply cache file names, and updateUI returns it to
     * the caller.
     */
    private BoardItem _boardItemParent = null;
    /**
     * Item being modified. In onCreate its shared group id and sequence are filled in from the
     * local database; processResponse replaces it with the reply the server sent back for reply
     * output modes.
     */
    private BoardItem _boardItemMody = null;
    /**
     * Number the server gave the new item; used for the SNS share token and for the invite SMS.
     */
    private long _addedItemNo = 0;
    /**
     * File number, width and height of the first attached image, filled by the uploader; updateUI
     * turns it into the image preview passed to the SNS app.
     */
    private String[] _firstImgInfo = null;
    /**
     * Target menu type (TPP_0) of the parent post, read only when the current user owns it; type 4
     * hides the "specific members" reply option, and 3 makes the address picker get the group key
     * TPP_1.
     */
    private int _parentTargetMenu = 0;
    private HashMap<String, String> _parentTargetParms = null;
	//------target quick menu ----------------------
    private QuickAction _quickMenuTargets = null;
    /**
     * Selected target index. -2 means nothing chosen yet and blocks saving a new post; 5 is SNS, 6
     * WiFi and 7 the address-book selection, which also enables the invite SMS after saving.
     */
    private int _quickMenuTargetsSelectedIndex = 0; 
    private int _quickMenuTargetsSelectedIndexPrev = 0; 
    private String _postSNSMsg = null;
    /**
     * Timer in seconds. The timer dialog sets 0, 2, 5, 60, 3600, 86400, 604800 or 2592000; a
     * successful save stores it as the default for the next post.
     */
    private long _timerSet = 0;
	//-------------------------------------------
    private boolean _customTitleSupported = false;
    
    /**
     * Memo text actually sent. Memos over 1000 characters are cut to 1000 here and the full text
     * travels as a long-text attachment.
     */
    private String _memo4sending = null;
    
    // 0 : lat, 1: lon, 2: adr
    private String[] _gpsLocation  = {"", "", ""};	//위치공유 장소에 대한 정보 
    /**
     * 1 when a location is attached; sent as a string field and restored from the item in modify
     * mode.
     */
    private int _useGPS = 0;
    
    /**
     * Encoded share targets. For replies it is "0" (all), "1" (owner only) or "2" (chosen
     * members); for posts it is built by ProtocolTools.getShareFileTargets and parsed back with
     * BoardTools.parseTargetPks into TPP_ fields.
     */
    private String _targetPks = null;  
    /**
     * The badge count is the number of "%"-separated parts, so "a%b%c" shows 3.
     */
    private String _wifiTags = null;	// wifi 태그	
    /**
     * Shared-file group sequence sent with the request: "" for none, "-1" for newly added shared
     * files, "-2" to keep the item's existing group, or the existing sequence number when the
     * group's files are being edited.
     */
    private String _sg_seq = "";
    /**
     * Upload results for shared files, cloud files and the shared group name, filled by the
     * uploader and sent with the post request.
     */
    private String _FNames = "";
    private String _CLDFiles = "";
    private String _gName = "";

	//For REPLYADD2/MODIFYADD2
    private String _targetUopks4Reply2 = null;
    
    /**
     * SNS id returned by SnsPostActivity for the normal SNS target; 0 means none was chosen, which
     * blocks saving a new post.
     */
    private int _subMenuSns = 0;
    
    /**
     * Members picked as targets who are not registered users; a non-empty list after saving a post
     * makes updateUI offer the invite SMS.
     */
    private ArrayList<BaseMember> _targetNotRegUser = new ArrayList<BaseMember>();
    /**
     * Every member chosen through the address-book picker (result 55); with index 7 this whole
     * list receives the invite SMS.
     */
    private ArrayList<BaseMember> _targetAllUserFromOEMAddr = new ArrayList<BaseMember>();
    
    /**
     * Summary used by makeInviteMessage, keyed by attachment type: 0 memo, 1 image, 2 video, 4
     * contacts, 5 schedule, 11 shared files, 21 cloud files, 31 link, plus the 9000 to 9003 count
     * and size keys. It is cleared at the start of each save.
     */
    private HashMap<Integer, String> _contentsInfo = new HashMap<Integer, String>();

    /**
     * In quick mode releasing the back key cancels the screen with RESULT_CANCELED.
     */
    private boolean _quickMode = false;
    /**
     * When set, a new post uses the SNS-share target menu and the SNS id comes from that menu's
     * selected item.
     */
    private boolean _writeSnsShare = false;
    
    /**
     * Container for every non-image attachment view; the link preview is always inserted at index
     * 0 so it stays on top.
     */
    private LinearLayout _llAttachesOther = null;
	// 이미지 첨부
    //attach area
    private LinearLayout _llAttachesImageLL = null;
    /**
     * Group views for shared files, other files, contacts and cloud files, each created on its
     * first item. The group's delete button tag holds its BWAttachData, whose intent holds the
     * item list; null means the group is not shown.
     */
    private LinearLayout _llAttachesSFile = null;
    private LinearLayout _llAttachesETCFile = null;
    private LinearLayout _llAttachesVCard = null;
    private LinearLayout _llAttachesCloud = null; // _llAttachesOther 의 하위 요소
    
	// 첨부 리스트
    private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();
    /**
     * Counters checked against the per-kind limits; they are kept in step by the add and delete
     * paths.
     */
    private int _cntAttachImage = 0;
    private int _cntAttachCloudFile = 0;
    private int _cntAttachCalendar = 0;
    private int _cntAttachPoll = 0;
    
    /**
     * Video over the size limit, kept while the user decides whether to send it as a shared file
     * (dialog id 2).
     */
    private BWAttachData _adVideo2SFile = null;
    /**
     * Thumbnails of shared files keyed by path, passed to FileDataManager when the files are
     * registered.
     */
    private Hashtable<String, Bitmap> _useThumbSFileList = new Hashtable<String, Bitmap>();
   
    /**
     * Secret-group state resolved at save time: "Y" only when the target group is secret and a
     * usable key exists; the key version and bytes then go with every request and upload.
     */
    private String _isSecret = "N";
    private long _targetMoimID = 0;
    private MoimSecKeysItem _targetMoimSecKeysItem = null;
    
	/**
	 * vCard info and attachment waiting for a "dn_vcard" download; updateUI builds the contact
	 * view from them when the file arrives.
	 */
	VCardInfo _vcardInfo4Download = null;
	BIAttachFile _batf4Download = null;
	
	// for modify
	//FOR MODIFY MODE - 동기화 할 공유파일
	private Hashtable<String, FileItem> _sfileMody = new Hashtable<String, FileItem>(); 
	/**
	 * Existing uploaded images by path, so an image that comes back unchanged from the picker edit
	 * keeps its uploaded file instead of being uploaded again.
	 */
	private Hashtable<String, BIAttachFile> _imgMody = new Hashtable<String, BIAttachFile>(); 
	int _prevMenuIdx = 0;

	boolean bCheckLock;
	// Orders board items by real board number, newest first
    Comparator<BoardItem> comparator = new Comparator<BoardItem>() { 
    	@Override 
    	public int compare(BoardItem arg0, BoardItem arg1) { 
    		return (arg0.getRealBNO() > arg1.getRealBNO() ? -1 : (arg0.getRealBNO() == arg1.getRealBNO() ? 0 : 1)); 
    	} 
    };
    
	private QuickSearchTextView _edMemo = null;
	
	// 카메라 촬영 이미지 Uri
	private Uri mImageCaptureUri;
	
	/**
	 * Shared text whose preview is being fetched; it is put into the memo only when the preview
	 * fails.
	 */
	private String _extraTextPreviewFailContents;
	/**
	 * Serialized link preview taken from getLinkPreview at save time; an empty string means no
	 * preview.
	 */
	private String _linkPreview;
    /**
     * Screen width minus 80 pixels; video thumbnails are fitted into three quarters of it.
     */
    private int _viewWidth = 0;
	
	// Opens the map for the attached location, if any
	private View.OnClickListener _gpsInfoClickListener = new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    try { 
		        // Only a located, named place opens the map; a missing or unparsable coordinate
		        // ends in the empty catch.
		        if (_useGPS == 1 && _gpsLocation[2] != null && _gpsLocation[2].length() > 0) {
		        	Intent it = new Intent(BoardWriteActivity.this, SelectLocationMapActivity.class);
		        	it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		        	
		        	it.putExtra("_execMode", 2);
		        	// The map is opened in mode 2 centred on the stored coordinates, parsed back
		        	// from the strings in _gpsLocation.
		        	it.putExtra("latLng", new LatLng( Double.parseDouble(_gpsLocation[0]),(Double.parseDouble(_gpsLocation[1]))));
		        	startActivityForResult(it, PICK_FROM_LOCATION_MAP);
		        }
		    } catch (Exception e) { }
		  }
		};
		
		/**
		 * Long-press detection on the scroll view around the memo box; mTouchSlop is the system
		 * movement tolerance in pixels.
		 */
		private int mTouchSlop;
	    private float mLastMotionX = 0;
	    private float mLastMotionY = 0;
	    private boolean mHasPerformedLongPress;
	    private CheckForLongPress mPendingCheckForLongPress;
	    private Handler mHandler = new Handler();	
	    
		/**
		 * Posted with the long-press timeout; when it runs before the finger lifts or moves, the
		 * paste handling in performLongClick takes over.
		 */
		class CheckForLongPress implements Runnable {
		      @Override
		      public void run() {
		    	  if (performLongClick()) {
		    		  mHasPerformedLongPress = true;
		    	  }
		      }
		  } 
		
		/**
		 * Paste menu, built on first use, and the clipboard text it would insert.
		 */
		private QuickAction _pasteMenu = null;
		private CharSequence _pasteText = null;

		// Detects long presses on the memo box; a short tap shows the soft keyboard
		private View.OnTouchListener _touchL4EditBox = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				
				switch (action) {
					// Touch start: remember the position and schedule the long-press check.
					case MotionEvent.ACTION_DOWN:
						mLastMotionX = event.getX();
						mLastMotionY = event.getY();
						mHasPerformedLongPress = false;
						
						postCheckForLongClick(0);
						
						break;				
					case MotionEvent.ACTION_CANCEL:
						if (!mHasPerformedLongPress) {
							removeLongPressCallback();
						}
						break;
					// A release before the long press fired counts as a tap only if the finger
					// moved less than the slop on both axes; the keyboard is then forced open for
					// the memo.
					case MotionEvent.ACTION_UP:
						if (!mHasPerformedLongPress) {
							removeLongPressCallback();
							
				         	float diffX = event.getX() - mLastMotionX;
				         	float diffY = event.getY() - mLastMotionY;
				         	
				            if (Math.abs(diffX) < mTouchSlop && Math.abs(diffY) < mTouchSlop) {
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.showSoftInput(_edMemo, InputMethodManager.SHOW_FORCED);
				            }
						}
			         
						break;
		
					// Moving beyond the slop before the long press fired cancels it, so a scroll
					// never opens the paste menu.
					case MotionEvent.ACTION_MOVE:
						 final float x = event.getX();
						 final float y = event.getY();
						 final int deltaX = (int) (mLastMotionX - x);
						 final int deltaY = (int) (mLastMotionY - y);
						
						 if ((Math.abs(deltaX) >= mTouchSlop || Math.abs(deltaY) >= mTouchSlop) && !mHasPerformedLongPress) {
							removeLongPressCallback();
						 }
						 
						break;
				}
				// Returning false leaves the event to the scroll view, so scrolling keeps working.
				return false;
			}
		};		
	
		/**
		 * Left drawer with the attachment menu, built in resetSlidingMenuButton.
		 */
		private SimpleSideDrawer slide_me;
		
		/**
		 * State of the link preview: its texts and image URL, the editors for title and
		 * description, whether the thumbnail was removed, its view (null when absent), the loaded
		 * image size and the index of the shown image.
		 */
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
		
		/**
		 * Paths of files received from a share intent or chat, with flags telling the share-type
		 * selector whether they are only images or only videos; onDialogButtonClick uses the list
		 * for the chosen destination.
		 */
		ArrayList<String> arrExtraFilePath = new ArrayList<String>();
		boolean isExtraOnlyImage = true;
		boolean isExtraOnlyMovie = true;
		int extraCloudTarget = -2;   //ETC cloud -2, drop box : 1, google : 0, Onedrive: 2, Youtube : 3
		
		/**
		 * Drives the link preview: onPre shows a loading view, onPos replaces it with the preview
		 * or removes it.
		 */
		private LinkPreviewCallback _linkPreviewCallback = new LinkPreviewCallback() {
			private LinearLayout linearLayout;
			
			@Override
			public void onPre() {
				// Resets the preview state before the loading view is placed at the top of the
				// attachments.
				hideSoftKeyboard();
				linkpv_currentItem = 0;
				linkpv_noThumb = false;
				linkpv_Title = linkpv_Description = linkpv_Url = "";
				
				// Show a loading view at the top of the attachments while the link is crawled
				linkpv_mainView = getLayoutInflater().inflate(R.layout.link_preview_main, null);
				linearLayout = (LinearLayout) linkpv_mainView.findViewById(R.id.external);
				getLayoutInflater().inflate(R.layout.link_loading, linearLayout);
				_llAttachesOther.addView(linkpv_mainView, 0);
			}
			
			@Override
			public void onPos(SourceContent sourceContent, boolean isNull) {
				// The loading view is removed in both outcomes.
				linearLayout.removeAllViews();
				
				// A result counts only when it is non-null and has a final URL.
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
						_extraTextPreviewFailContents = null;
					}
				}
			}
		};
	
	/**
	 * Tells whether a URI's path lies inside this app's data directory, comparing canonical paths
	 * so "..", links and sibling prefixes are handled. With a data directory "/d/app",
	 * "/d/app/../app/f" resolves inside and returns true, while "/d/appx/f" fails because the
	 * prefix must end with the separator. A missing path or an IOException returns true, so such
	 * items are skipped by the share-intent code.
	 */
	private boolean isInAppDataDir(Uri uri) {
		String uriPath = uri.getPath();
		if (uriPath == null)
			return true;
		try {
			String path = new File(uriPath).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Orientation follows the configured screen mode: 1 portrait, 2 landscape, anything else
		// the sensor.
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else {
			// follow the device sensor
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// The custom title must be requested before super.onCreate and setContentView, or the
		// request has no effect.
		setTheme(R.style.custom_titlebar);
		_customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.board_writeactivityalist);
		
		// Mode, action and targets come from the launch intent; EXEC_BOARDWRITE_NEW is the default
		// mode.
		_execMode = getIntent().getIntExtra("_execMode", EXEC_BOARDWRITE_NEW);
		_action = getIntent().getIntExtra("action", 0);
		_quickMode = getIntent().getBooleanExtra("quickMode", false);
		_writeSnsShare = getIntent().getBooleanExtra("writeSnsShare", false);		
		
		_targetPks = getIntent().getStringExtra("targetPks");		
		_moimInfo = getIntent().getParcelableExtra("moimInfo");
		_wifiTags = getIntent().getStringExtra("wifiTags");
		_write_from = getIntent().getIntExtra("write_from", 0);
		
		// itemType -1 and null itemData mean no chat item was passed.
		int itemType = getIntent().getIntExtra("itemType", -1);
		String itemData = getIntent().getStringExtra("itemData");
		
		// In reply modes the parent post comes in "boardItem" and, for modify, the reply in
		// "boardItemReply"; the reply's shared group id and sequence are looked up locally by both
		// numbers.
		if(_execMode == EXEC_BOARDWRITE_REPLYNEW || _execMode == EXEC_BOARDWRITE_REPLYMODIFY){
			_boardItemParent = getIntent().getParcelableExtra("boardItem");
			_boardItemMody = getIntent().getParcelableExtra("boardItemReply"); // exist only modify mode
			if(_boardItemMody != null){
				long[] sg_seqno = MoimDBAdapter.getInstance(this).getSGroupIDSEQByBNO(_boardItemParent.getRealBNO(), _boardItemMody.getRealBNO());
				_boardItemMody.sgroup_id = sg_seqno[0];
				_boardItemMody.sgroup_seqno = sg_seqno[1];
			}
		}else if(_execMode == EXEC_BOARDWRITE_MODIFY){
			_boardItemParent = null;
			_boardItemMody = getIntent().getParcelableExtra("boardItem");
			
			long[] sg_id_seq = MoimDBAdapter.getInstance(this).getSGroupIDSEQByBNO(_boardItemMody.getRealBNO(), -1L);
			_boardItemMody.sgroup_id = sg_id_seq[0];
			_boardItemMody.sgroup_seqno = sg_id_seq[1];
			
			_targetPks = _boardItemMody.targetPks;
			_wifiTags = _boardItemMody.wifiTags;
		}
		
		// setFeatureInt must follow setContentView; the layout then provides the left and right
		// title buttons.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
		
		if (_customTitleSupported) {
			btnLeft.setOnClickListener(new View.OnClickListener() {
		        @Override
				public void onClick(View v) {
		        	onBackPressed();
		        	hideSoftKeyboard();
		        }
			});
			
			Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
			btnRight.setText(R.string.lb_save);
			btnRight.setFocusableInTouchMode(false);
			btnRight.setSelected(true);
			btnRight.setOnClickListener(new View.OnClickListener() {
		        
				@Override
				public void onClick(View v) {
	
					// The button is disabled at once to stop double submits; every early return
					// below enables it again, and the result handlers enable it on failure.
					v.setEnabled(false);
					
					// Nothing is sent without a network connection.
					if (!NetUtils.isNetworkAvailable(BoardWriteActivity.this)) {
						ShowMessage(getString(R.string.msg_checknetwork));
						v.setEnabled(true);
						return;
					}

					
					hideSoftKeyboard(_edMemo);
					
					String memo = _edMemo.getText().toString();
					
					// Long-text entries from an earlier attempt are dropped first, so repeated
					// taps never stack them.
					for (int ia = _attachFiles.size() - 1; ia >= 0; ia--) {
						if (_attachFiles.get(ia).type == AttachFileInfo.TYPE_LONGTEXT) _attachFiles.remove(ia);
					}
					// A 1500-character memo sends its first 1000 characters as the memo and the
					// full 1500 as a long-text attachment, which also forces the upload path.
					if(memo != null && memo.length() > 1000 ){
						_memo4sending = memo.substring(0, 1000);
						
						Intent idata = new Intent();
						idata.putExtra("_longTextSRC", memo);
						
						BWAttachData wad = new BWAttachData(AttachFileInfo.TYPE_LONGTEXT, idata, null, null);
						_attachFiles.add(wad);
					}else
						_memo4sending = memo;
					
					// The preview is serialized before branching, because every branch checks its
					// length.
					_linkPreview = getLinkPreview();
					// A new reply defaults to all targets ("0"). If the parent's targets point to
					// a secret group, the latest key of that group is required; a missing key or
					// one of at most one byte cancels the save with a message.
					if(_execMode == EXEC_BOARDWRITE_REPLYNEW){ // write a reply
						if(_targetPks == null)
							_targetPks = "0";
						
						long targetMoimID = BoardTools.getTargetMoimID4TargetPks(BoardWriteActivity.this, _boardItemParent.targetPks);
						if(targetMoimID > 0 && MoimTools.isSecertMoim(BoardWriteActivity.this, targetMoimID)){
							_targetMoimSecKeysItem = MoimTools.getLastMoimSecretKeysItem(BoardWriteActivity.this, targetMoimID);
							if(_targetMoimSecKeysItem == null || _targetMoimSecKeysItem.getSecretKey() == null || _targetMoimSecKeysItem.getSecretKey().length <= 1){
								_isSecret = "N";
								_targetMoimID = 0;
								_targetMoimSecKeysItem = null;

								showMessage(getString(R.string.msg_error_notexist_secretkey_save));
								v.setEnabled(true);
								return;
							}else{
								_isSecret = "Y";
								_targetMoimID = targetMoimID;
							}
						}else{
							_isSecret = "N";
							_targetMoimID = 0;
							_targetMoimSecKeysItem = null;
						}
						
						
						// Any attachment goes through the uploader, which sends the reply itself
						// once the files are up.
						if( _attachFiles.size() > 0 ){
							new _boardAttachFileUploader(BoardWriteActivity.this).execute(new String[0]);
						}else{
							// With no attachments a reply needs either memo text or a link
							// preview.
							if ((_memo4sending == null || _memo4sending.length() == 0) && _attachFiles.size() == 0 && _linkPreview.length() == 0) {
								ShowMessage(getString(R.string.msg_error_nocontents));
								v.setEnabled(true);
								return;
							}else{
								// From API 11 the thread-pool executor is used so this request
								// does not wait behind other async tasks. Arguments: mode, parent
								// number, memo, targets, preview, timer, notify members, secret
								// flag, key version ("0" without a key) and key bytes in hex.
								if (Build.VERSION.SDK_INT >= 11) {
									new DoBoardNetWorker(BoardWriteActivity.this, BoardWriteActivity.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_REPLY_ADD_EXT),
										String.valueOf(_boardItemParent.getRealBNO()), _memo4sending, "", _targetPks, "", "", "", "", _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2,
										_isSecret, _targetMoimSecKeysItem != null? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)
										);
								}else{
									new DoBoardNetWorker(BoardWriteActivity.this, BoardWriteActivity.this, true, -1L).execute(Integer.toString(BoardRequest.IMODE_REPLY_ADD_EXT),
											String.valueOf(_boardItemParent.getRealBNO()), _memo4sending, "", _targetPks, "", "", "", "", _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2,
											_isSecret, _targetMoimSecKeysItem != null? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)
											);
								}
							}
						}
					}else if(_execMode == EXEC_BOARDWRITE_REPLYMODIFY){ // modify a Reply.
						// A modified reply keeps its secret flag, group and key version; the key
						// version stored on the reply must still resolve to a key, otherwise the
						// save stops.
						if(_targetPks == null)
							_targetPks = String.valueOf(_boardItemMody.isShare);
						_isSecret = _boardItemMody.isSecret;
						_targetMoimID = _boardItemMody.targetMoimID;
						_targetMoimSecKeysItem = MoimTools.getMoimSecretKeysItem(BoardWriteActivity.this, -1L, _boardItemMody.targetMoimID, _boardItemMody.secKeyVer);
						if("Y".equals(_boardItemMody.isSecret) && (_targetMoimSecKeysItem == null || _targetMoimSecKeysItem.getSecretKey() == null)){
							showMessage(getString(R.string.msg_error_notexist_secretkey_save));
							v.setEnabled(true);
							return;
						}else{
							if( _attachFiles.size() > 0 ){
								new _boardAttachFileUploader(BoardWriteActivity.this).execute(new String[0]);
							}else{
								if ((_memo4sending == null || _memo4sending.length() == 0) && _attachFiles.size() == 0 && _linkPreview.length() == 0) {
									ShowMessage(getString(R.string.msg_error_nocontents));
									v.setEnabled(true);
									return;
								}else{
									// "-2" keeps the reply's existing shared files when nothing
									// new is uploaded.
									_sg_seq = "";
									if(_sfileMody.size() > 0)
										_sg_seq = "-2";
									if (Build.VERSION.SDK_INT >= 11) {
										new DoBoardNetWorker(BoardWriteActivity.this, BoardWriteActivity.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_REPLY_MODIFY_EXT),
											String.valueOf(_boardItemParent.getRealBNO()), String.valueOf(_boardItemMody.getRealBNO()), _memo4sending, "", _targetPks, _sg_seq, "", 
											"", "", _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2, _isSecret, _targetMoimSecKeysItem != null? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)
											);
									}else{
										new DoBoardNetWorker(BoardWriteActivity.this, BoardWriteActivity.this, true, -1L).execute(Integer.toString(BoardRequest.IMODE_REPLY_MODIFY_EXT),
											String.valueOf(_boardItemParent.getRealBNO()), String.valueOf(_boardItemMody.getRealBNO()), _memo4sending, "", _targetPks, _sg_seq, "", 
											"", "", _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2, _isSecret, _targetMoimSecKeysItem != null? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)
											);
									}
								}
							}
							
						}
					}else if(_execMode == EXEC_BOARDWRITE_NEW){ // write a New Board
						
						// -2 means no target was chosen yet.
						if(_quickMenuTargetsSelectedIndex == -2){
							ShowMessage(getString(R.string.msg_select_shared_target));
							v.setEnabled(true);
							return;
						}
						if(_attachFiles.size() == 0 && (_memo4sending == null || _memo4sending.length() == 0) && _attachFiles.size() == 0 && _linkPreview.length() == 0 ){
							ShowMessage(getString(R.string.msg_error_nocontents));
							v.setEnabled(true);
							return;
						}else if(_quickMenuTargetsSelectedIndex == 6 && (_targetPks == null || _targetPks.trim().length() < 1 || _targetPks.startsWith("11;-1%")) && (_wifiTags == null || _wifiTags.trim().length() < 1 )){
							ShowMessage(getString(R.string.msg_error_select_wifi));
							v.setEnabled(true);
							
							Intent intent = new Intent(BoardWriteActivity.this, WifiSelectTargetActivity.class);
							intent.putExtra("_selectType",1);
							if(_wifiTags != null)
								intent.putExtra("wifiTags", _wifiTags);
							
							startActivityForResult(intent, REQUEST_WIFI_SELECT);
						}else if( !_writeSnsShare && _quickMenuTargetsSelectedIndex != 5 ){
							writeNewBoard();
						}else{
							// If the SNS check fails it has already shown a message or started a
							// login; a successful login resumes the save through
							// REQUEST_SNS_LOGIN_FACEBOOK.
							if(checkSnsInstallAndLogin())
								writeNewBoard();
							else
								v.setEnabled(true);
						}
					}else if(_execMode == EXEC_BOARDWRITE_MODIFY){ // modify/update a New Board
						// Modifying a post applies the same content and WiFi checks; the SNS check
						// only runs when the SNS target is selected.
						if( _attachFiles.size() == 0 && (_memo4sending == null || _memo4sending.length() == 0) && _attachFiles.size() == 0 && _linkPreview.length() == 0){
							ShowMessage(getString(R.string.msg_error_nocontents));
							v.setEnabled(true);
							return;
						}else if(_quickMenuTargetsSelectedIndex == 6 && (_targetPks == null || _targetPks.trim().length() < 1 || _targetPks.startsWith("11;-1%")) && (_wifiTags == null || _wifiTags.trim().length() < 1 ) ){
							ShowMessage(getString(R.string.msg_error_select_wifi));
							v.setEnabled(true);
							
							Intent intent = new Intent(BoardWriteActivity.this, WifiSelectTargetActivity.class);
							intent.putExtra("_selectType",1);
							if(_wifiTags != null)
								intent.putExtra("wifiTags", _wifiTags);
							
							startActivityForResult(intent, REQUEST_WIFI_SELECT);
						}
						else{
							if(_quickMenuTargetsSelectedIndex == 5){
								if(checkSnsInstallAndLogin())
									modifyBoard();
								else
									v.setEnabled(true);
							}else
								modifyBoard();
						}
					}
				}
			});
		}		
		
		// Published before the views are set up, so other screens can reach this one during the
		// rest of onCreate.
		_instance = this;
		textCrawler = new TextCrawler(this);
		_edMemo = (QuickSearchTextView)findViewById(R.id.etMemo);
		_edMemo.setMinHeight(180);
		_edMemo.setFocusableInTouchMode(true);		
		_edMemo.setURLTokenListener(this);
		// The touch slop is read from the system so the tap test in _touchL4EditBox matches normal
		// touch handling.
		final ViewConfiguration configuration = ViewConfiguration.get(this);
        mTouchSlop = configuration.getScaledTouchSlop();

		// Touches on the surrounding scroll view drive the long-press paste and the forced
		// keyboard.
		ScrollView svBoard = (ScrollView)findViewById(R.id.svBoard);
		svBoard.setOnTouchListener(_touchL4EditBox);
		
		_llAttachesOther = (LinearLayout)findViewById(R.id.llAttachesOther);
        _llAttachesImageLL = (LinearLayout)findViewById(R.id.llAttaches);
        
        // Camera and document buttons, and the image and movie shortcuts, all end in onClick.
        findViewById(R.id.btnCamera).setOnClickListener(this);
        findViewById(R.id.btnDocument).setOnClickListener(this);

        findViewById(R.id.sm_share_image).setOnClickListener(this);
        findViewById(R.id.sm_share_movie).setOnClickListener(this);
        
		ImageButton btnLocation = (ImageButton)findViewById(R.id.btnLocation);

        // The drawer must exist before onClick handles btnDocument or any drawer item.
        resetSlidingMenuButton();
		
		// Location and the WiFi badge are offered only for posts; replies get a reply label and no
		// location button.
		if(_execMode == EXEC_BOARDWRITE_NEW || _execMode == EXEC_BOARDWRITE_MODIFY){ // write or modify a New Board
			btnLeft.setText(R.string.lb_share);
			
			btnLocation.setVisibility(View.VISIBLE);
			btnLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Turning location on needs both location permissions; GpsHelper runs with
					// command 4001 and its fix arrives in updateUI as CMDTYPE_GPS, while a
					// "searching" label is shown. Without permission only the request is made
					// (code 0, not handled in onRequestPermissionsResult), so the user taps again
					// once it is granted.
					if(!((ImageButton)v).isSelected()){
		        		boolean bACCESS_FINE_LOCATION = AppPermissionUtil.checkSelfPermission(BoardWriteActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
		        		boolean bACCESS_COARSE_LOCATION = AppPermissionUtil.checkSelfPermission(BoardWriteActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
		        		if(bACCESS_FINE_LOCATION && bACCESS_COARSE_LOCATION) {
							((ImageButton) v).setSelected(true);

							new GpsHelper(BoardWriteActivity.this, BoardWriteActivity.this).execute(new String[]{String.valueOf(4001)});
							_useGPS = 1;

							setLocationInfo(false, getString(R.string.msg_gps_ing));
						}else {
							ArrayList<String> arrReqPermission = new ArrayList<>();
							if(!bACCESS_FINE_LOCATION){
								arrReqPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
							}

							if(!bACCESS_COARSE_LOCATION){
								arrReqPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
							}
							AppPermissionUtil.requestPermission(BoardWriteActivity.this, null,
									arrReqPermission.toArray(new String[0])
									, 0);
						}
					} else{
						((ImageButton) v).setSelected(false);
						_useGPS = 0;
						
						_gpsLocation[0] = "";
						_gpsLocation[1] = "";
						_gpsLocation[2] = "";
						// clear the location info
						setLocationInfo(false, "");
					}
				}
			});
			
			
			// The WiFi badge stays hidden, but it keeps its listener and count.
			BadgeImageButton bibtWifiTag = (BadgeImageButton)findViewById(R.id.bibtWifiTag);
			bibtWifiTag.setVisibility(View.GONE);
			bibtWifiTag.setOnClickListener(this);			
		}else { // write or modify a reply
			btnLeft.setText(R.string.lb_reply_write);
			btnLocation.setVisibility(View.GONE);
		}
		
		// Builds the target menu and label from the current mode and targets.
		initTargetMenu();
		if(_writeSnsShare){
			// In SNS-share mode the last used SNS type is applied as if the user had picked it
			// from the menu.
			int lastSnsShareType = NMConfiguration.getInstance(this).getLastSnsShareType();
			onItemClick(null, 0, lastSnsShareType);
		}
		
		findViewById(R.id.layoutTargets).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A modified secret post keeps its targets; the menu is rebuilt each time so it
				// reflects the current state.
				if(_execMode == EXEC_BOARDWRITE_MODIFY && "Y".equals(_boardItemMody.isSecret)){
					BoardWriteActivity.this.showMessage(getString(R.string.msg_error_not_chagne_target_for_secert_group_board));
				}else{
					initTargetMenu();
					_quickMenuTargets.show(v, -1, -1);
				}
			}
		});
		
		findViewById(R.id.btnTimer).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The dialog position maps to seconds: 0, 2, 5, 60, 3600, 86400, 604800, and
				// anything later 2592000.
				ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_timer_dlg)));
				FileBrowserActivity.popupMenuAdapter adapter = new FileBrowserActivity.popupMenuAdapter(BoardWriteActivity.this, R.layout.popupsfbrowser_item, alMenu, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(BoardWriteActivity.this);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch(which){
							case 0:
								_timerSet = 0;
								break;
							case 1:
								_timerSet = 2;
								break;
							case 2:
								_timerSet = 5;
								break;
							case 3:
								_timerSet = 60;
								break;
							case 4:
								_timerSet = 3600;
								break;
							case 5:
								_timerSet = 86400;
								break;
							case 6:
								_timerSet = 604800;
								break;
							default:
								_timerSet = 2592000;
								break;
						}

						TextView tvTimer = (TextView)findViewById(R.id.tvTime);
						tvTimer.setText(ProtocolTools.getTimerString(BoardWriteActivity.this, _timerSet));
					}
				});
				View vtitle = LayoutInflater.from(BoardWriteActivity.this).inflate(R.layout.popupsfbrowser_title, null);
				
				TextView tvTitle = (TextView)vtitle.findViewById(R.id.tv_title);
				tvTitle.setText(getString(R.string.lb_title_settimer));
				
				builder.setCustomTitle(vtitle).setNegativeButton(R.string.lb_cancel, null);

				Dialog dlgPopup = builder.create();
				dlgPopup.show();					    				
			}
		});
		
		// Edits keep the item's timer; new items take the "timerSet" extra, or the last saved
		// timer when that extra is missing or negative.
		if(_execMode == EXEC_BOARDWRITE_MODIFY || _execMode == EXEC_BOARDWRITE_REPLYMODIFY)
			_timerSet = _boardItemMody.timerSet;
		else{
			_timerSet = getIntent().getLongExtra("timerSet", -1);
			if(_timerSet < 0)
				_timerSet = NMConfiguration.getInstance(this).getLastBoardTimerSet();
		}
		TextView tvTimer = (TextView)findViewById(R.id.tvTime);
		tvTimer.setText(ProtocolTools.getTimerString(this,_timerSet));		
					
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Used later to size video thumbnails.
		_viewWidth = metrics.widthPixels-80;
		
		// Launch actions are applied after the views exist, since they add attachment views or
		// simulate clicks.
		if(_action == 1){
			
			ArrayList<String> addedSharedFiles = getIntent().getStringArrayListExtra("_selectedFiles");
			if(addedSharedFiles != null){
				Intent sdata = new Intent();
				sdata.putExtra("com.syravio.androidfilebrowser.filePathRet", addedSharedFiles);
				addSharedFiles(sdata, null);
			}
		}else if( _action == 2){
			
			addCloudItem(getIntent());
		}else if( _action == 5){
			onClick(findViewById(R.id.item1));
		}else if( _action == 6){
			onClick(findViewById(R.id.item2));
		}
		
		Uri uriImg[] = null, uriMov[] = null, uriAddr[] = null, uriEtc[] = null;
		String extraText = null;
		String[] strExtraImages = null;
		String[] strExtraCalendar = null;
		
		Intent itapp = getIntent();
		// A single shared item is taken from EXTRA_STREAM, or from the intent data when there are
		// no extras; without a URI the shared text is used instead.
		if(Intent.ACTION_SEND.equals(itapp.getAction())
				|| Intent.ACTION_VIEW.equals(itapp.getAction())){ // a single shared item
			Uri uri = null;
			
			if(itapp.getExtras() != null){
				uri = (Uri)itapp.getExtras().getParcelable(Intent.EXTRA_STREAM);
				
				if(uri != null){
					uriImg = new Uri[1];
					uriImg[0] = uri;
				}else{
					extraText = itapp.getStringExtra(Intent.EXTRA_TEXT);
				}
			}else{
				uri = itapp.getData();
				if(uri != null){
					uriImg = new Uri[1];
					uriImg[0] = uri;
				}else{
					extraText = itapp.getStringExtra(Intent.EXTRA_TEXT);
				}
				
			}
		}else if(Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())){ // several shared items
		    
			Bundle extras = getIntent().getExtras();
			ArrayList<Uri> arrParcelable = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
			if(arrParcelable != null && arrParcelable.size() > 0){
				uriImg = arrParcelable.toArray(new Uri[0]);
			}
			
		}
		
		ArrayList<String> tempArrImg = new ArrayList<String>();
		ArrayList<Uri> tempArrVideo = new ArrayList<Uri>();
		ArrayList<Uri> tempArrAddr = new ArrayList<Uri>();
		ArrayList<String> tempArrCalendar = new ArrayList<String>();
		ArrayList<Uri> tempArrEtc = new ArrayList<Uri>();
		// Each URI is sorted into images, videos, contacts, calendar ids or other files, and the
		// share-type flags are cleared as soon as a non-image or non-video item appears. Items
		// inside the app's own data directory are skipped.
		if(uriImg != null ){
			for(int i=0;i< uriImg.length;i++){
				final int idx = i;
				// content URIs are classified by the MIME type the resolver reports; vCards become
				// contacts, and vCalendar content is not attached at all.
				if("content".equalsIgnoreCase(uriImg[idx].getScheme())){
					String realPath = getRealPathFromURI(uriImg[idx]);
					if(realPath != null && isInAppDataDir(Uri.fromFile(new File(realPath))))
						continue;
					if(getContentResolver().getType(uriImg[idx]).startsWith("image/")) {
						tempArrImg.add(realPath);
						arrExtraFilePath.add(realPath);
						isExtraOnlyMovie = false;
					} else if(getContentResolver().getType(uriImg[idx]).startsWith("video/")) {
						tempArrVideo.add(uriImg[idx]);
						arrExtraFilePath.add(realPath);
						isExtraOnlyImage = false;
					} else if(getContentResolver().getType(uriImg[idx]).equals("text/x-vcard")){
						tempArrAddr.add(uriImg[idx]);
					} else if(!getContentResolver().getType(uriImg[idx]).equals("text/x-vcalendar")){
						tempArrEtc.add(uriImg[idx]);
						arrExtraFilePath.add(realPath);
						isExtraOnlyImage = false;
						isExtraOnlyMovie = false;
					}
				}else if( "file".equalsIgnoreCase(uriImg[idx].getScheme()) && !isInAppDataDir(uriImg[idx])){
					if(uriImg[idx].getPath().toLowerCase().endsWith(".jpg")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".gif")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".png")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".bmp")){
						tempArrImg.add(uriImg[idx].getPath());
						arrExtraFilePath.add(getRealPathFromURI(uriImg[idx]));
						isExtraOnlyMovie = false;
					}else if(uriImg[idx].getPath().toLowerCase().endsWith(".3gp")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".mov")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".avi")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".mp4")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".mpg")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".mpeg")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".k3g")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".wmv")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".skm")
							|| uriImg[idx].getPath().toLowerCase().endsWith(".asf")){
						tempArrVideo.add(uriImg[idx]);
						arrExtraFilePath.add(getRealPathFromURI(uriImg[idx]));
						isExtraOnlyImage = false;
					}
					else if(uriImg[idx].getPath().toLowerCase().endsWith(".vcs"))
					{
						// A .vcs file counts as a calendar only if it has a BEGIN:VCALENDAR line
						// followed by UID lines whose part after the last "/" is a number;
						// "UID:x/123" yields id "123". A non-numeric id, a read error or no UID at
						// all turns it into a plain file attachment.
						boolean isCalFile = false;
						File f = new File(uriImg[idx].getPath());
						if(f != null && f.isFile()){
							int tempIdx = -1;
							BufferedReader br = null;
							try{
								br = new BufferedReader(new FileReader(f));
								String line;
								while ((line = br.readLine()) != null) {
									if(line.trim().length() > 0){
										if(line.startsWith("BEGIN:VCALENDAR"))
											isCalFile = true;	
										
										if(isCalFile && line.startsWith("UID:")){
											String tempUid = line.substring(4);
											tempIdx = tempUid.lastIndexOf("/");
											
											// a non-numeric id aborts parsing and treats the file as a plain file
											Integer.parseInt(tempUid.substring(tempIdx+1));
											tempArrCalendar.add(tempUid.substring(tempIdx+1));
										}
									}
								} 
								if(tempIdx < 0)
									isCalFile = false;
							}catch(Exception e){
								isCalFile = false;
							}finally{
								try{
									br.close();
								}catch(Exception e){}
							}
							if(!isCalFile)
								tempArrEtc.add(uriImg[idx]);
						}
					}
					else{
						tempArrEtc.add(uriImg[idx]);
						arrExtraFilePath.add(getRealPathFromURI(uriImg[idx]));
						isExtraOnlyImage = false;
						isExtraOnlyMovie = false;
					}
				}
			}
			strExtraImages = tempArrImg.toArray(new String[0]);
			uriMov = tempArrVideo.toArray(new Uri[0]);
			uriAddr = tempArrAddr.toArray(new Uri[0]);
			strExtraCalendar = tempArrCalendar.toArray(new String[0]);
			uriEtc = tempArrEtc.toArray(new Uri[0]);
		}
		
		// Images, videos and other files are not attached yet; the user first picks where they go,
		// and the answer arrives in onDialogButtonClick with id 9498.
		if((strExtraImages != null && strExtraImages.length > 0)
				|| (uriMov != null && uriMov.length > 0)
				|| (uriEtc != null && uriEtc.length > 0))
			AndroidTools.showShareTypeSelector(this, 9498, isExtraOnlyMovie, isExtraOnlyImage, this);
		 
		// Contacts and calendar events are attached directly.
		if(uriAddr != null && uriAddr.length > 0){
			addExtraAddr(uriAddr);
		}
		if(strExtraCalendar != null && strExtraCalendar.length > 0){
			addExtraCalendar(strExtraCalendar);
		}
		
		// A text item forwarded from a chat room is handled like shared text.
		if( _write_from == 1 && itemType == 0 ){
			extraText = itemData;
		}
		
		if( extraText != null && extraText.length() > 0){
			String youtubeUrls;
			URL extraUrl;
			// A YouTube share goes into the memo and gets a preview. Another URL is only
			// previewed, with the text kept in _extraTextPreviewFailContents so it reaches the
			// memo if the preview fails. Plain text goes straight into the memo, after any
			// existing text and a newline.
			youtubeUrls = YouTubeTools.parseYouTubeShareText(extraText);
			extraUrl = BoardTools.checkURL(extraText);
			String contents = _edMemo.getText().toString();
			
			if(contents != null && contents.length() > 0){
				contents += "\n" + extraText;
			}else
				contents = extraText;
			if(youtubeUrls != null) {
				_edMemo.setText(contents);
				textCrawler.makePreview(_linkPreviewCallback, youtubeUrls);
			}
			else if(extraUrl != null){
				_extraTextPreviewFailContents = contents;
				textCrawler.makePreview(_linkPreviewCallback, extraUrl.toString());
			}else{
				_edMemo.setText(contents);
			}
		}

		// members that can be mentioned in the memo
		Hashtable<Long, ActionItem> _hashQS = new Hashtable<Long, ActionItem>();
		
		// Members with a positive key become mention candidates in the memo box; a null photo id
		// becomes 0. The hash lets stored mentions be matched back to members below.
		ArrayList<ActionItem> list = new ArrayList<ActionItem>();
		Cursor c = MoimDBAdapter.getInstance(this).fetchMembers4Friends(12, null, null, -1L, null);

		if (c.getCount() > 0) {
			int nameI = c.getColumnIndex("name");
			int photoI = c.getColumnIndex("photoID");
			int uopkI = c.getColumnIndex("uopk");

			for (; !c.isAfterLast(); c.moveToNext()) {
				long uopk = c.getLong(uopkI);
				if (uopk > 0) {
					long photoid;
					if (c.isNull(photoI))
						photoid = 0;
					else
						photoid = c.getLong(photoI);

					ActionItem aitem = new ActionItem(uopk, c.getString(nameI), photoid);
					list.add(aitem);
					_hashQS.put(aitem.getActionId(), aitem);
				}
			}
		}
		// The cursor is closed even when it had no rows.
		c.close();

		_edMemo.addItemAll(list);
		
		if(_boardItemMody != null){
			// Existing attachments are rebuilt for both post and reply edits; only posts also
			// restore their location.
			if (_execMode == EXEC_BOARDWRITE_MODIFY) {
				// add the attached files of the board being modified
				parseAttacheItems();
				
				// restore the location of the board
				if(_boardItemMody.hasGPS == 1){
					_useGPS = 1;
					_gpsLocation[0] = String.valueOf(_boardItemMody.latitude);
					_gpsLocation[1] = String.valueOf(_boardItemMody.longitude);
					_gpsLocation[2] = _boardItemMody.locName;
					
					setLocationInfo(true, _gpsLocation[2]);
				}
			}else if (_execMode == EXEC_BOARDWRITE_REPLYMODIFY) { // modify Reply
				parseAttacheItems();
			}
				
			// Each stored mention token is stripped of its "\b@" prefix and read as a member key.
			// The user's own key maps to an item built from the configuration; others are looked
			// up in the hash and removed once bound, so a repeated token binds only the first
			// time.
			if (_boardItemMody.qsExists == 1) {
				Spannable spannable = Spannable.Factory.getInstance()	.newSpannable(_boardItemMody.contents);
				Matcher matcher = BoardTools.QSPattern	.matcher(_boardItemMody.contents);

				ActionItem aitem_me = new ActionItem(conf.getUOPK(), conf.getUserName(), 0);
				while (matcher.find()) {
					long qsuopk;
					String matchTok = matcher.group();
					qsuopk = ToolTip.getLongValue(matchTok.replace("\b@", ""));
					ActionItem aitem;
					
					if(qsuopk == aitem_me.getActionId()){
						aitem = aitem_me;
					}else
						aitem = _hashQS.get(qsuopk);

					if (aitem != null) {
						
						_edMemo.setObject(aitem, matchTok, 0, false);
						_hashQS.remove(qsuopk);
					}

				}
				_edMemo.setText(spannable);

			}else{
				
				_edMemo.setText(_boardItemMody.contents);
			}

		}			
			
		// Chat-originated screens convert the passed chat item into an attachment.
		if(_write_from == 1 || _write_from == 2){
			parseAttacheItemsFromChatroom(itemType, itemData);
		}
		
	}
        
    /**
     * Rebuilds the target menu and the two target labels. Reply modes get "all" plus either "owner
     * only" (when the user does not own the parent) or "specific members" (when the user owns it
     * and its target type is not 4). Post modes get the SNS-share menu or the normal six-item
     * menu, then choose the selected index from the moim, the existing targets or -2.
     */
    private void initTargetMenu() {
        TextView tvTargetsMenu = (TextView) findViewById(R.id.tvTargetsMenu);
        TextView tvTargetsInfo = (TextView) findViewById(R.id.tvTargetsInfo);
    	if(_execMode != EXEC_BOARDWRITE_NEW && _execMode != EXEC_BOARDWRITE_MODIFY) {            		
        	ActionItem[] menuTargetsItems = new ActionItem[2];
        	_quickMenuTargets = new QuickAction(this, 2, false);
        	String[] shareMenu = getResources().getStringArray(R.array.menu_reply_share_type);
        	menuTargetsItems[0] = new ActionItem(60L, shareMenu[0], null);
        	if(this._boardItemParent.ownerUopk == NMConfiguration.getInstance(this).getUOPK()) {
        		_parentTargetParms = BoardTools.parseTargetPks(_boardItemParent.targetPks);
        		_parentTargetMenu = ToolTip.getIntValue(_parentTargetParms.get("TPP_0"));
        		if(_parentTargetMenu != 4) menuTargetsItems[1] = new ActionItem(62L, shareMenu[2], null);
        	}
        	else menuTargetsItems[1] = new ActionItem(61L, shareMenu[1], null);        		
        	// A modified reply shows its stored choice: isShare 0 is all, 1 owner only, anything
        	// else specific members with their names.
        	if(_execMode == EXEC_BOARDWRITE_REPLYMODIFY) { //수정인경우 기본값
        		if(_boardItemMody.isShare == 0) tvTargetsMenu.setText(shareMenu[0]);
        		else if(_boardItemMody.isShare == 1) tvTargetsMenu.setText(shareMenu[1]);
        		else {
        			tvTargetsMenu.setText(shareMenu[2]);
                    tvTargetsInfo.setVisibility(View.VISIBLE);
                    tvTargetsInfo.setText(BoardTools.getTargetsLinkedDisplay(this, true, MoimDBAdapter.getInstance(this), _boardItemMody.targetPks, null, false, false, false, true, null));        			
        		}
        	}
        	else tvTargetsMenu.setText(shareMenu[0]);
        	
        	_quickMenuTargets.addActionItem(menuTargetsItems[0]);
        	if(menuTargetsItems[1] != null) _quickMenuTargets.addActionItem(menuTargetsItems[1]);
    	}
        else {
            String[] shareMenu, tempShareMenu;
        	ActionItem[] menuTargetsItems;
        	// The SNS-share menu uses entries 0 and 2 to 7 of the string array with ids 70 and 72
        	// to 77; entry 1 and id 71 are not offered.
        	if(_writeSnsShare && _execMode == EXEC_BOARDWRITE_NEW){
                tempShareMenu = getResources().getStringArray(R.array.menu_sns_share_type);
                shareMenu = new String[tempShareMenu.length-1];
                shareMenu[0] = tempShareMenu[0];
                shareMenu[1] = tempShareMenu[2];
                shareMenu[2] = tempShareMenu[3];
                shareMenu[3] = tempShareMenu[4];
                shareMenu[4] = tempShareMenu[5];
                shareMenu[5] = tempShareMenu[6];
                shareMenu[6] = tempShareMenu[7];
            	menuTargetsItems = new ActionItem[shareMenu.length];
                _quickMenuTargets = new QuickAction(this, 2, false);
                int index = 0;
                menuTargetsItems[index++] = new ActionItem(70L, shareMenu[0], null);
                menuTargetsItems[index++] = new ActionItem(72L, shareMenu[1], null);
                menuTargetsItems[index++] = new ActionItem(73L, shareMenu[2], null);
                menuTargetsItems[index++] = new ActionItem(74L, shareMenu[3], null);
                menuTargetsItems[index++] = new ActionItem(75L, shareMenu[4], null);
                menuTargetsItems[index++] = new ActionItem(76L, shareMenu[5], null);
                menuTargetsItems[index++] = new ActionItem(77L, shareMenu[6], null);
                for(int i = 0; i < menuTargetsItems.length; i++) {
                	_quickMenuTargets.addActionItem(menuTargetsItems[i]);
                }
        	}
        	else{
            	// Menu positions equal the selected-index values set by onItemClick: 0 all
            	// members, 1 all friends, 2 friends, 3 groups, 4 private, 5 SNS.
            	int cntShowMenu = 6;
            	shareMenu = getResources().getStringArray(R.array.menu_share_type);
            	menuTargetsItems = new ActionItem[cntShowMenu];
            	_quickMenuTargets = new QuickAction(this, 2, false);
            	int index = 0;
            	menuTargetsItems[index++] = new ActionItem(50L, shareMenu[0], null);
            	menuTargetsItems[index++] = new ActionItem(52L, shareMenu[1], null);
            	menuTargetsItems[index++] = new ActionItem(54L, shareMenu[2], null);
            	menuTargetsItems[index++] = new ActionItem(53L, shareMenu[3], null);
            	menuTargetsItems[index++] = new ActionItem(57L, shareMenu[4], null);

                menuTargetsItems[index++] = new ActionItem(51L, shareMenu[5], null);

                for(int i = 0; i < cntShowMenu; i++) {
                	_quickMenuTargets.addActionItem(menuTargetsItems[i]);
                }
        	}
        	// A passed group with status other than 50 becomes the target directly, labelled
        	// "title(count)".
        	if(_moimInfo != null && _moimInfo.getStatus() != 50) {
        		_targetPks = ProtocolTools.getShareFileTargets(1, _moimInfo.getGPK(), null);
        		tvTargetsInfo.setVisibility(View.VISIBLE);
        		tvTargetsInfo.setText(_moimInfo.getTitle() + "(" + _moimInfo.getMemberCount() + ")");
        		_quickMenuTargetsSelectedIndex = 3;
        		tvTargetsMenu.setText(shareMenu[_quickMenuTargetsSelectedIndex]);        		
        	}
        	else {
        		if(_targetPks != null) {
        			// TPP_0 of the existing targets is the selected index. In SNS-share mode the
        			// index is kept, so the SNS choice made earlier survives. The info line is
        			// hidden for all-members, all-friends, private, SNS without a sub-choice and
        			// SNS-share mode, and for WiFi without member targets (TPP_2).
        			HashMap<String, String> targets = BoardTools.parseTargetPks(_targetPks);
            		if(_writeSnsShare) _quickMenuTargetsSelectedIndexPrev = _quickMenuTargetsSelectedIndex;
            		else _quickMenuTargetsSelectedIndexPrev = _quickMenuTargetsSelectedIndex = ToolTip.getIntValue(targets.get("TPP_0"));
            		if(!_writeSnsShare && _quickMenuTargetsSelectedIndex == 5 && _subMenuSns == 0) tvTargetsInfo.setVisibility(View.GONE);
            		else if(_quickMenuTargetsSelectedIndex == 1 || _quickMenuTargetsSelectedIndex == 0
            				|| _quickMenuTargetsSelectedIndex == 4 || _writeSnsShare) {
            			tvTargetsInfo.setVisibility(View.GONE);
            		}
            		else if(_quickMenuTargetsSelectedIndex == 6) {
            			if(targets.get("TPP_2") == null || targets.get("TPP_2").length() < 1) tvTargetsInfo.setVisibility(View.GONE);
                		else {
                			tvTargetsInfo.setVisibility(View.VISIBLE);
                			if(_quickMenuTargetsSelectedIndex != 5) tvTargetsInfo.setText(BoardTools.getTargetsLinkedDisplay(this, true, MoimDBAdapter.getInstance(this), _targetPks, null, false, false, false, false, null));            			            			
                		}
            		}
            		else {
                		tvTargetsInfo.setVisibility(View.VISIBLE);                		
                		if(_quickMenuTargetsSelectedIndex != 5){
                            tvTargetsInfo.setText(BoardTools.getTargetsLinkedDisplay(this, true, MoimDBAdapter.getInstance(this), _targetPks, null, false, false, false, false, null));
                		}
            		}
        			// The label shows the menu entry at the selected index.
        			tvTargetsMenu.setText(shareMenu[_quickMenuTargetsSelectedIndex]);
        		}
        		else {
        			tvTargetsInfo.setVisibility(View.GONE);
        			// No targets yet: nothing is selected and the label asks for a choice.
        			_quickMenuTargetsSelectedIndex = -2; //기존과 값 날리기 위해서 -2을 넣는다.
        			tvTargetsMenu.setText(R.string.lb_targetshare_choose_target);
        		}
        	}

        	// "a%b" gives a badge count of 2; a malformed value leaves 0.
        	int cntWifiTag = 0;
        	try {
        		if(_wifiTags != null && _wifiTags.length() > 0) cntWifiTag = _wifiTags.split("%").length;
        	}
        	catch(Exception e){}
            BadgeImageButton bibtWifiTag = (BadgeImageButton)findViewById(R.id.bibtWifiTag);
        	bibtWifiTag.setCount(cntWifiTag);
    	}
        // Set after every rebuild, since the menu object is new each time.
        _quickMenuTargets.setOnActionItemClickListener(this);
    }
    /**
     * Rebuilds the attachment views of the item being edited. Each view gets the original
     * BIAttachFile, so the uploader sends its existing file id instead of uploading it again. Long
     * text is merged from its cache file or downloaded ("dn_longtext", finished in updateUI). Type
     * 31 is a link preview, 11 shared files, 21 cloud files, 5 calendar, 4 contacts and 1 images;
     * other types are ignored.
     */
    private void parseAttacheItems() {
    	if(_boardItemMody == null) return;
    	// A smaller minimum height leaves room for the attachments.
    	_edMemo.setMinHeight(60);	
    	if(_boardItemMody.longTextFileId > 0) {
			String morefile = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator + 
					     BoardItem.getCacheFileName(_boardItemMody.getRealBNO(), _boardItemMody.parentbno, _boardItemMody.longTextFileId, null);
			if(new File(morefile).exists()) {
				_boardItemMody.contents = BoardTools.makeMoreText(this, -1, _boardItemMody.contents, _boardItemMody.getRealBNO(), morefile, null).toString();
			}
			else new BoardAttachFileDownloader(this, _execMode, this).execute("dn_longtext", String.valueOf(_boardItemMody.getRealBNO()), String.valueOf(_boardItemMody.longTextFileId), String.valueOf(_boardItemMody.targetMoimID));			
    	}
    	MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
    	if(_boardItemMody.hasAttachItem()) {
        	for(int ia = 0; ia < _boardItemMody.biAttachFiles.length; ia++) {
        		BIAttachFile batf = _boardItemMody.biAttachFiles[ia];
        		if(batf.fileType == 31 && batf.thumbData != null) {
        			// Preview data is split on "\b\f\t", keeping empty fields; at least five
        			// fields are needed: [1] URL, [2] image (may be empty), [3] title, [4]
        			// description.
        			String[] pvdata = StringUtil.splitKeepingEmpty(batf.thumbData, "\b\f\t");
        			if(pvdata != null && pvdata.length >= 5) {
        				this.linkpv_mainView = getLayoutInflater().inflate(R.layout.link_preview_main, null);
            			LinearLayout ll = (LinearLayout) linkpv_mainView.findViewById(R.id.external);
            			
                        _llAttachesOther.addView(this.linkpv_mainView, 0);
                        
            			List<String> images = new ArrayList<String>();
            			if(pvdata[2] != null && pvdata[2].length() > 0) images.add(pvdata[2]);            			            			
            			addLinkPreview(ll, pvdata[1], images, pvdata[3], pvdata[4]);
        			}
        		}        		
        		else if(batf.fileType == 11 && batf.thumbData != null) { //공유문서 
        			ArrayList<String> sfileList = new ArrayList<String>();
    				// One shared file per line. Paths are resolved locally by file uid; an unknown
    				// file gets "unknown" plus its index so each stays a distinct key in
    				// _sfileMody.
    				String[] line = batf.thumbData.split("\n");
    		        for(int i = 0; i < line.length; i++) {
    		        	FileItem fitem = BoardItem.getFileItem(_boardItemMody, line[i]);
    		        	fitem.filePath = dba.getSFilePathByUID(fitem.fileuid);
    		        	if(fitem.filePath == null) fitem.filePath = "unknown" + i;
    		        	_sfileMody.put(fitem.filePath, fitem);
        		        sfileList.add(fitem.filePath);
    		        }    		        
		        	if(sfileList.size() > 0) {
		        		Intent resultData = new Intent(); 
		    	        resultData.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileList);
		    	        addSharedFiles(resultData, batf);		        		
		        	}
        		}
        		else if(batf.fileType == 21 && batf.thumbData != null) { //클라우드서버의 파일
        			// One cloud file per line; its stored file key is hex and is decoded back to a
        			// string before the view is built.
        			String[] line = batf.thumbData.split("\n");
    		        for(int i = 0; i < line.length; i++) {
    		        	FileItem fitem = BoardItem.getCloudFileItem(_boardItemMody, line[i]);
    		        	if(fitem.cFileKey != null) fitem.cFileKey = new String(ByteUtils.toBytesFromHexString(fitem.cFileKey.trim()));    		        	
    		        	addCloudItem(fitem, batf);
    		        }
        		}
        		else if(batf.fileType == 5){
	        		Intent data = new Intent();
	        		data.putExtra("iCalendar", batf.thumbData);
	        		addCalendar(data, batf);
        		}
        		else if(batf.fileType == 4){
        			// Contact sets with more than 10 entries are read from the cached vCard file,
        			// or downloaded first ("dn_vcard", finished in updateUI). Smaller sets are
        			// built from the display tokens with ids -1, -2 and so on.
        			VCardInfo vcardInfo = ProtocolTools.getVCardInfo_ConatctToken(5, batf.thumbData);
        			// The cache name's second argument is 1 for a reply being modified and 0 for a
        			// post, matching the names used when the files were cached.
        			vcardInfo.vardFile = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator + BoardItem.getCacheFileName(_boardItemMody.getRealBNO(), (_execMode == EXEC_BOARDWRITE_REPLYMODIFY ? 1L : 0L), batf.fileId, null);
        			ArrayList<ContactItem> arrItem = new ArrayList<ContactItem>();
        			if(vcardInfo.cnt > 10) {
        				if(new File(vcardInfo.vardFile).exists()) parseVCardFile(vcardInfo.vardFile, arrItem);
        				else {
        					_vcardInfo4Download = vcardInfo;
        					_batf4Download = batf;
        					new BoardAttachFileDownloader(this, _execMode, this).execute("dn_vcard", String.valueOf(_boardItemMody.getRealBNO()), String.valueOf(batf.fileId), String.valueOf(_boardItemMody.targetMoimID));
        				}
        			}
        			else {
        				long itemid = -1;
        	        	for(String ctoken : vcardInfo.displayItems) {
        	        		arrItem.add(ContactItem.fromContackTocken(ctoken, itemid--));
        	        	}
        			}
        			
                	ContactItem[] citems = arrItem.toArray(new ContactItem[0]);
                    Intent data = new Intent();
                    data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    data.putExtra("_execMode", EXEC_ADDRS_SENDADDRINCHAT);
                    data.putExtra("roomID", -1);
                    data.putExtra("_selItems", citems);
                    data.putExtra("_retMsg", vcardInfo.title);
                    data.putExtra("_groupType", vcardInfo.grouptype);                    
                    addContacts(data, batf);
        		}
        		else if(batf.fileType == 1){
        			// The first image shows the image row and its "edit" link.
        			if(_llAttachesImageLL.getChildCount() == 0) {
        				findViewById(R.id.llAttachesImage).setVisibility(View.VISIBLE);
                        TextView tvEditImage = (TextView)findViewById(R.id.tvImageEdit);
                        tvEditImage.setText(Html.fromHtml("<a href=\"#\">" + getString(R.string.lb_common_editing) + "</a>"));
                        tvEditImage.setOnClickListener(this);
        			}
        			// An existing image is shown from its cache file; the path travels as the
        			// intent action, which addImage reads.
        			String imgPath = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator + 
        					BoardItem.getCacheFileName(_boardItemMody.getRealBNO(), (_execMode == EXEC_BOARDWRITE_REPLYMODIFY ? 1L : 0L), batf.fileId, null);        			
	        		Intent data = new Intent(imgPath);
					addImage(data, batf);
        		}        		
        	}
    	}
    }
    /**
     * Converts one item forwarded from a chat into an attachment: type 1 is an image path (routed
     * through the share-type selector), 5 and 7 contacts, 6 a calendar entry, 10 shared files and
     * 20 cloud files. A null itemData does nothing.
     */
    private void parseAttacheItemsFromChatroom(int itemType, String itemData) {
    	if(itemData == null) return;
    	_edMemo.setMinHeight(60);
    	int isSecureChat = getIntent().getIntExtra("isSecureChat", 0);
    	byte[] secureKeyChat = getIntent().getByteArrayExtra("secureKeyChat");
    	
    	if(itemType == 1) {
    		isExtraOnlyMovie = false;
    		isExtraOnlyImage = true;
    		arrExtraFilePath.add(itemData);

    		AndroidTools.showShareTypeSelector(this, 9498, isExtraOnlyMovie, isExtraOnlyImage, this);
    	}
    	else if(itemType == 5 || itemType == 7){
			VCardInfo vcardInfo = ProtocolTools.getVCardInfo_ConatctToken(5, itemData);
			ArrayList<ContactItem> arrItem = new ArrayList<ContactItem>();
			long itemid = -1;
        	for(String ctoken : vcardInfo.displayItems) {
        		arrItem.add(ContactItem.fromContackTocken(ctoken, itemid--));
        	}			
        	ContactItem[] citems = arrItem.toArray(new ContactItem[0]);
            Intent data = new Intent();
            data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            data.putExtra("_execMode", EXEC_ADDRS_SENDADDRINCHAT);
            data.putExtra("roomID", -1);
            data.putExtra("_selItems", citems);
            data.putExtra("_retMsg", vcardInfo.title);
            data.putExtra("_groupType", vcardInfo.grouptype);            
            addContacts(data, null);
    	}
    	else if(itemType == 6){
			Intent data = new Intent();
    		data.putExtra("iCalendar", itemData);
    		addCalendar(data, null);
    	}
    	else if(itemType == 10){
    		// For types 10 and 20 only the text before the first "[" is used (when "[" is not the
    		// first character); entries are "%"-separated and fields ";"-separated.
    		int si = itemData.indexOf("[");
    		String s = si > 0 ? itemData.substring(0, si) : itemData;

    		ArrayList<String> sfileList = new ArrayList<String>();
    		String[] sfileItem = s.split("%");
    		// The first field is the file uid, resolved to a local path; unresolved or malformed
    		// entries are skipped.
    		for(int i = 0; sfileItem != null && i < sfileItem.length; i++) { //fileuid;sname;ssize;fk
    			String[] sfileInfo = sfileItem[i].split(";");
    			if(sfileInfo != null && sfileInfo.length > 0) {
    				try {
    					String filePath = MoimDBAdapter.getInstance(this).getSFilePathByUID(Long.parseLong(sfileInfo[0]));
    					if(filePath != null && filePath.length() > 0) sfileList.add(filePath.trim());
    				}
    				catch(Exception ex){}
    			}
    		}
    		
    		if(sfileList.size() > 0) {
    			Intent sfileIntent = new Intent();
    	        sfileIntent.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileList);
    	        addSharedFiles(sfileIntent, null);
    		}     				
    	}
    	else if(itemType == 20){
    		int si = itemData.indexOf("[");
    		String s = si > 0 ? itemData.substring(0, si) : itemData;
    		String[] cludeItem = s.split("%");
    		ArrayList<FileItem> cfileList = new ArrayList<FileItem>();
    		for(int i = 0; cludeItem != null && i < cludeItem.length; i++) {
    			String[] cludeInfo = cludeItem[i].split(";");
    			// Cloud entries need at least six fields: type, file type, size, then name, URL
    			// and key in hex. In a secure chat those hex fields are also AES/ECB decrypted
    			// with the chat key. A bad entry is skipped by the catch.
    			if(cludeInfo != null && cludeInfo.length > 5) {
    				try {
        				if(isSecureChat == 1) { //보안채팅인 경우
        					AESCryptS aes = new AESCryptS(secureKeyChat);
        					aes.init("AES/ECB/PKCS7Padding", Cipher.DECRYPT_MODE);                			
    						FileItem fitem = new FileItem(new String(aes.decodeByte(ByteUtils.toBytesFromHexString(cludeInfo[3].trim()))), Long.parseLong(cludeInfo[2]), 0L);
    						fitem.cType = ToolTip.getIntValue(cludeInfo[0]);
                			fitem.fType = ToolTip.getIntValue(cludeInfo[1]);
                			fitem.downUrl = new String(aes.decodeByte(ByteUtils.toBytesFromHexString(cludeInfo[4].trim())));
                			if(cludeInfo.length > 5) fitem.cFileKey =  new String(aes.decodeByte(ByteUtils.toBytesFromHexString(cludeInfo[5].trim())));    		
                			addCloudItem(fitem, null);
                			
        				} else {    						
            				FileItem fitem = new FileItem(new String(ByteUtils.toBytesFromHexString(cludeInfo[3].trim())), Long.parseLong(cludeInfo[2]), 0L);
            				fitem.cType = ToolTip.getIntValue(cludeInfo[0]);
                			fitem.fType = ToolTip.getIntValue(cludeInfo[1]);
                			fitem.downUrl = new String(ByteUtils.toBytesFromHexString(cludeInfo[4].trim()));
                			if(cludeInfo.length > 5) fitem.cFileKey =  new String(ByteUtils.toBytesFromHexString(cludeInfo[5].trim()));    		
                			addCloudItem(fitem, null);
        				}
    				}
    				catch(Exception ex){}
    			}
    		}
    	}
    }  

    /**
     * Reads a vCard dump one contact per line into ContactItems with ids -1, -2 and so on. Read
     * errors are printed and leave the items read so far.
     */
    private void parseVCardFile(String vcardfile, ArrayList<ContactItem> arrItem) {
        try {
            BufferedReader bufferedReader  = new BufferedReader(new FileReader(vcardfile));
            String line;
            long i = -1;
            int iline = 0;
            while ((line=bufferedReader.readLine()) != null) {
                // a leading "CNT" line is a header, not a contact
                if (iline == 0 && line.indexOf("CNT") == 0) {
                    iline++;
                    continue;
                }
                ContactItem t_contact = ContactItem.fromContackTocken(line, i--);
                arrItem.add(t_contact);
                iline++;
            }
            bufferedReader.close();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Returns a file path for a URI: the MediaStore DATA column for content URIs, the path itself
     * for file URIs, and null for vCard or vCalendar types, other schemes or providers without
     * that column.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String result = null;

        ContentResolver cr = getContentResolver();
        String mimeType = cr.getType(contentUri);
        if ("text/x-vcard".equals(mimeType) || "text/x-vcalendar".equals(mimeType)) {
            // vCard and vCalendar content has no file path
        } else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = cr.query(contentUri, proj, null, null, null);
            int column_index
                    = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0) {
                cursor.moveToFirst();
                result = cursor.getString(column_index);
            }
            cursor.close();
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            result = contentUri.getPath();
        }
        return result;
    }

    /**
     * Adds images by path until 9 are attached; the rest are dropped with one message.
     */
    public void addExtraImage(String[] all_path) {
        _edMemo.setMinHeight(60);

        if (_llAttachesImageLL.getChildCount() == 0) {
            findViewById(R.id.llAttachesImage).setVisibility(View.VISIBLE);
            TextView image_edit = (TextView) findViewById(R.id.tvImageEdit);
            image_edit.setText(Html.fromHtml("<a href=\"#\">" + getString(R.string.lb_common_editing) + "</a>"));
            image_edit.setOnClickListener(this);
        }

        for (String imgpath : all_path) {
            if ( _cntAttachImage >= 9 ) {
                ShowMessage(getString(R.string.msg_error_maxattachfile) );
                break;
            }
            Intent pickedData = new Intent(imgpath);

            addImage(pickedData, null);
        }
    }

    /**
     * Adds videos from content URIs as shared files. Each URI is queried for its file path and
     * media id; only the first row counts and URIs with no rows are skipped.
     */
    public void addExtraVideo(Uri[] contentUri) {

        ArrayList<CustomGallery> selected = new ArrayList<CustomGallery>();
        ArrayList<String> arrPath = new ArrayList<String>();

        String[] columns = new String[]{MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Media._ID,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED};

        ContentResolver cr = getContentResolver();
        Cursor videocursor;
        for(int i = 0; i < contentUri.length; i++) {
            videocursor = cr.query(contentUri[i], columns, null, null, null);
            if(videocursor != null && videocursor.getCount() > 0) {
                int dataColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
                int idColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Media._ID);
                int dateColumnIndex = videocursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);

                if (videocursor.moveToNext()) {
                    long _id = videocursor.getLong(idColumnIndex);

                    String sdcardPath = videocursor.getString(dataColumnIndex);
                    videocursor.getLong(dateColumnIndex);

                    AndroidTools.getVideoThumailPath(this, _id);

                    CustomGallery galitem = new CustomGallery(sdcardPath, _id, 1);
                    selected.add(galitem);

                    arrPath.add(sdcardPath);
                }
            }
            if (videocursor != null)
                videocursor.close();
        }

        if (selected.size() > 0) {
            _edMemo.setMinHeight(60);

            Intent pickedData = (new Intent()).putParcelableArrayListExtra("ezgallery.return.items", selected);
            pickedData.putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", arrPath);

            addSharedFiles(pickedData, null);
        }
    }

    /**
     * Attaches contacts from vCard share URIs. The third path segment holds lookup keys joined by
     * ":", and each key is resolved to a contact id and name. With several contacts the label
     * reads as the first name plus the number of others.
     */
    public void addExtraAddr(Uri[] contentUri) {
        ArrayList<ContactItem> arrItem = new ArrayList<ContactItem>();
        String strCol[] = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        for(int i = 0; i < contentUri.length; i++) {
            String key = contentUri[i].getPathSegments().get(2);

            if (key != null && key.length() > 0) {
                String[] keys = key.split(":");
                for(int j = 0; j < keys.length; j++) {
                    Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            keys[j]);
                    if (lookupUri != null) {
                        Uri res = ContactsContract.Contacts.lookupContact(getContentResolver(), lookupUri);
                        if (res != null) {
                            Cursor t_cursor = getContentResolver().query(res, strCol, null, null, null);
                            if (t_cursor.moveToFirst()) {
                                String t_contactId = t_cursor.getString(0);
                                String name = t_cursor.getString(1);

                                ContactItem c = new ContactItem(Long.parseLong(t_contactId), name, null, -1, -1, null);
                                arrItem.add(c);
                            }
                            if (t_cursor != null) t_cursor.close();
                        }
                    }
                }
            }
        }

        if (arrItem.size() > 0) {
            _edMemo.setMinHeight(60);

            ContactItem[] citems = arrItem.toArray(new ContactItem[0]);

            String sendMsg = "";
            if (citems.length > 1) {
                sendMsg = getString(R.string.lb_roomname_multi,
                        citems[0].getName(),citems.length-1 );
            }

            Intent pickedData = new Intent();

            pickedData.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pickedData.putExtra("_execMode", EXEC_ADDRS_SENDADDRINCHAT);
            pickedData.putExtra("roomID", -1);
            pickedData.putExtra("_selItems", citems);
            pickedData.putExtra("_retMsg", sendMsg);
            pickedData.putExtra("_groupType", "N");

            addContacts(pickedData, null);
        }
    }

    public void addExtraCalendar(String[] calendarIds) {
        if (calendarIds == null || calendarIds.length <= 0)
            return;

        String[] ss = {
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.DURATION,
                CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.RRULE,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_TIMEZONE,
                CalendarContract.Events.HAS_ALARM
        };

        StringBuilder sbCal = new StringBuilder();

        Uri searchUri = AndroidTools.getCalendarUri("/events");
        searchUri = searchUri.buildUpon().build();

        ContentResolver cr = getContentResolver();

        for(int i = 0; i < calendarIds.length; i++) {

            // Only one calendar entry is allowed; later ids stop with a message.
            if (_cntAttachCalendar >= 1) {
                ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_schedule), 1));
                break;
            }

            Cursor instanceCursor = cr.query(searchUri, null, CalendarContract.Events._ID + "=?", new String[] { calendarIds[i] }, null);
            if(instanceCursor != null){
                // An id with no event is skipped.
                if (!instanceCursor.moveToFirst()) {
                    instanceCursor.close();
                    continue;
                }

                int col_id = instanceCursor.getColumnIndex(CalendarContract.Events._ID);
                int colTitle = instanceCursor.getColumnIndex(CalendarContract.Events.TITLE);
                int colDtstart = instanceCursor.getColumnIndex(CalendarContract.Events.DTSTART);
                int colDtend = instanceCursor.getColumnIndex(CalendarContract.Events.DTEND);
                int colDuration = instanceCursor.getColumnIndex(CalendarContract.Events.DURATION);
                int colAllDay = instanceCursor.getColumnIndex(CalendarContract.Events.ALL_DAY);
                int colRrule = instanceCursor.getColumnIndex(CalendarContract.Events.RRULE);
                int colEventLocation = instanceCursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
                int colDescription = instanceCursor.getColumnIndex(CalendarContract.Events.DESCRIPTION);
                int colEventTimezone = instanceCursor.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE);
                int colHasAlarm = instanceCursor.getColumnIndex(CalendarContract.Events.HAS_ALARM);
                int colLunar = instanceCursor.getColumnIndex("lunar");

                sbCal.setLength(0);

                long _id = instanceCursor.getLong(col_id);
                String t = instanceCursor.getString(colTitle);
                // Text fields are hex-encoded so ";" inside them cannot break the field list.
                sbCal.append("T:").append(ByteUtils.toHexString(t.getBytes())).append(";");

                Date dtstart = new Date(instanceCursor.getLong(colDtstart));
                long lend = instanceCursor.getLong(colDtend);
                String sduration = instanceCursor.getString(colDuration);
                boolean allday;
                t = instanceCursor.getString(colAllDay);
                if (!t.equals("0"))
                    allday = true;
                else
                    allday = false;
                // Times are formatted in GMT as yyyyMMddHHmmss whether or not the event is
                // all-day.
                if (allday) {
                    sbCal.append("S:").append(DateTimeUtil.getFormatedDateGMTZero(dtstart, "yyyyMMddHHmmss")).append(";");
                } else {
                    sbCal.append("S:").append(DateTimeUtil.getFormatedDateGMTZero(dtstart, "yyyyMMddHHmmss")).append(";");
                }
                Date dtend;
                // without an end time the end is derived from the RFC 2445 duration
                if (lend == 0) {
                    // An event without an end time ends at its start plus its RFC 2445 duration.
                    dtend = new Date(dtstart.getTime()+ ProtocolTools.parseRFC2445Duration(sduration));
                } else {
                    dtend = new Date(lend);
                }
                if (allday) {
                    sbCal.append("E:").append(DateTimeUtil.getFormatedDateGMTZero(dtend, "yyyyMMddHHmmss")).append(";");
                } else {
                    sbCal.append("E:").append(DateTimeUtil.getFormatedDateGMTZero(dtend, "yyyyMMddHHmmss")).append(";");
                }
                if (allday)
                    sbCal.append("J:1").append(";");
                else
                    sbCal.append("J:0").append(";");

                t = instanceCursor.getString(colRrule);
                if (t != null)
                    sbCal.append("R:").append(ByteUtils.toHexString(t.getBytes())).append(";");
                t = instanceCursor.getString(colEventLocation);
                if (t != null && t.length() > 0)
                    sbCal.append("L:").append(ByteUtils.toHexString(t.getBytes())).append(";");
                t = instanceCursor.getString(colDescription);
                if (t != null && t.length() > 0)
                    sbCal.append("M:").append(ByteUtils.toHexString(t.getBytes())).append(";");

                instanceCursor.getString(colEventTimezone);
                t = instanceCursor.getString(colHasAlarm);
                if (!t.equals("0")) {
                    Cursor remindersCursor = cr.query(AndroidTools.getCalendarUri("/reminders").buildUpon().build(),
                            new String[] { CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD },
                            CalendarContract.Reminders.EVENT_ID + "=" + _id, null, null);

                    if(remindersCursor!=null) {
                        String alrimList = null;
                        remindersCursor.moveToFirst();
                        while( !remindersCursor.isAfterLast() ) {
                            int alrimTime = remindersCursor.getInt(1);

                            if (alrimTime >= 0) {
                                String alrimStr = CalendarUtil.parseAlrimStrFromAlrimMinutes(alrimTime);
                                if (alrimStr != null) {
                                    if (alrimList != null)
                                        alrimList += ("," + alrimStr);
                                    else
                                        alrimList = alrimStr;
                                }
                            }
                            remindersCursor.moveToNext();
                        }

                        if (alrimList != null) {
                            sbCal.append("I:").append(alrimList).append(";");
                        }

                        remindersCursor.close();
                    }
                }

                // The lunar column exists only on some providers, so it is read only when present
                // and not null.
                if (colLunar >= 0 && !instanceCursor.isNull(colLunar)) {
                    int lunar = instanceCursor.getInt(colLunar);
                    sbCal.append("IL:").append(lunar).append(";");
                }

                String ical = sbCal.toString();

                Intent calIntent = new Intent();
                calIntent.putExtra("iCalendar", ical);

                _edMemo.setMinHeight(60);

                addCalendar(calIntent, null);
            }
            if (instanceCursor != null)
                instanceCursor.close();
        }

    }

    /**
     * Attaches files from URIs as shared files using their resolved paths.
     */
    public void addExtraEtc(Uri[] contentUri) {
        ArrayList<String> arrPath = new ArrayList<String>();

        for(int i = 0; i < contentUri.length; i++) {
            String ext_file = getRealPathFromURI(contentUri[i]);
            arrPath.add(ext_file);
        }

        if (arrPath.size() > 0) {
            _edMemo.setMinHeight(60);
            Intent _pickedData = (new Intent()).putExtra("ezgallery.return.paths", arrPath.toArray(new String[0]) );
            _pickedData.putExtra("updated", false);
            _pickedData.putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", arrPath);

            addSharedFiles(_pickedData, null);
        }
    }

    public void addExtraEtc(ArrayList<String> arrPath) {
        if (arrPath.size() > 0) {
            _edMemo.setMinHeight(60);
            Intent _pickedData = (new Intent()).putExtra("ezgallery.return.paths", arrPath.toArray(new String[0]) );
            _pickedData.putExtra("updated", false);
            _pickedData.putStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet", arrPath);

            addSharedFiles(_pickedData, null);
        }
    }

    public void addYoutubeLink(String title, String url) {
    }

    /**
     * The memo box takes focus each time the screen returns.
     */
    @Override
	protected void onResume() {
		super.onResume();

        if (_edMemo != null)
		    _edMemo.requestFocus();
	}

	@Override
	protected void onDestroy() {
		_instance = null;
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.boardwrite_imagelayout_menu, menu);
	}
	/**
	 * "Delete all" removes every image view and every image and video entry.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		switch (item.getItemId()) {
		case R.id.bwimgmenu_delall:
			_llAttachesImageLL.removeAllViews();
			findViewById(R.id.llAttachesImage).setVisibility(View.GONE);
			// drop the photo (1) and video (2) attachments
			for (int idx=_attachFiles.size() - 1; idx >= 0; idx--) {
				if (_attachFiles.get(idx).type == AttachFileInfo.TYPE_IMAGE || _attachFiles.get(idx).type == AttachFileInfo.TYPE_VIDEO)
					_attachFiles.remove(idx);
			}
			break;
		}
		return true;
	}
	
	/**
	 * Adds cloud items from a picker result. Only action codes 21, 23, 24 and 26 are accepted; a
	 * missing code defaults to 22 and is ignored. Items beyond 50 are dropped with a message.
	 */
	private void addCloudItem(Intent data) {
		
		int actionTo = data.getIntExtra("_cloudActionTo", 22);
		if ( actionTo != 21
				&& actionTo != 24
				&& actionTo != 23
				&& actionTo != 26 )
			return;

		ArrayList<FileItem> upfiles;
		upfiles = data.getParcelableArrayListExtra("_cloudFileItem");
		if (upfiles != null) {
			for (FileItem fitem : upfiles) {

                if ( _cntAttachCloudFile < 50) {
                    addCloudItem(fitem, null);
                } else {
                    ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_cloud), 50));
                    break;
                }
			}
		}
	}


	/**
	 * Besides request codes, this handles results re-dispatched internally: 100 after an SNS
	 * hand-off, 909 after the invite SMS, and 6 for a successful cloud upload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("boardW", "onActivityResult:request:" + requestCode + " result:" + resultCode);

    	// 100 reopens the main activity if it is gone, or sets RESULT_OK, then closes this screen.
    	if( requestCode == 100  ) {
			if ( NeMoimActivity.getInstance() == null ) {
				Intent it = new Intent( this , NeMoimActivity.class );
				startActivity( it );
			}
			else 
				setResult( RESULT_OK );
			finish();
		}
		else if ( requestCode == 909  ) {
			//멀티파일 전송에 필요한 액션을 실행하라 
			onDialogButtonClick(909, 2);
		}
		else if ( requestCode == REQUEST_CODE_EXTRA_CLOUD ) {
			
			//정상적으로 수신됨 
			if( resultCode == RESULT_OK ) { 
				// An upload error comes as a YouTube error message for target 3, or as "message"
				// with retcode 1 for target 2; error type 401 offers sign-up. Without an error the
				// result is handled as request 6.
				String err_msg = null;
				if ( extraCloudTarget == 3 ) err_msg = data.getStringExtra( YouTubeUploadTask.YOUTUBE_ERROR_MSG ); 
				else if( extraCloudTarget == 2 ) {
					//녹음->유튜브의 경우에 오류는 되었다면 서버에서 처리한 메시지를 포함한다.  
					int retcode = data.getIntExtra( "retcode" , 0 );
					if( retcode == 1 ) //오류일경우 
						err_msg = data.getStringExtra( "message" );
				}
				
				if( err_msg != null && err_msg.length() > 0 ) {
					// 유튜브 가입여부에 대한 에러는 가입에 연결하게끔 한다. 
					if ( data.getIntExtra( YouTubeUploadTask.YOUTUBE_ERROR_TYPE , -1 ) == 401 )
						AndroidTools.showCustomDialog(BoardWriteActivity.this, 9002, 401, getResources().getString( R.string.msg_error_youtube_signup_required ), BoardWriteActivity.this);
					else 
						//아니면 단순한 메시지로 대체한다. 
						AndroidTools.showCustomDialog( BoardWriteActivity.this , 9001 , err_msg);
				} 
				else onActivityResult(6, RESULT_OK, data);
			}
		}
		else if ( requestCode == REQUEST_CODE_MENU_SNS_SELECT  ) {
			//선택된 SNS 유형 정보를 표시해준다. 
			if( resultCode == RESULT_OK ) { 
				// The chosen SNS defaults to 77; "other" gets a fixed label.
				_subMenuSns 	= data.getIntExtra("_selectSns", 77);
				String selSnsName = data.getStringExtra("_selectSnsName");
				if( _subMenuSns == QUICK_MENU_SNS_OTHER ) selSnsName = getString( R.string.lb_sns_other ); 
				
				TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
				tvTargetsInfo.setVisibility( View.VISIBLE );
				tvTargetsInfo.setText( selSnsName );
			}
		}
    	else if ( requestCode == REQUEST_SNS_LOGIN_FACEBOOK  ) {
			//작성이후 복귀하여 결과를 전송한다 
			if( resultCode == RESULT_OK ) {
				// Returning from the login screen resumes the save that was waiting for it.
				if( _execMode == EXEC_BOARDWRITE_NEW ) writeNewBoard();
				else if( _execMode == EXEC_BOARDWRITE_MODIFY ) modifyBoard();
			}
		}
    	else if ( requestCode ==  REQUEST_WIFI_SELECT ) {
			if( resultCode == RESULT_OK ) {
				// Only the badge count changes; the targets stay as they are.
				_wifiTags = data.getStringExtra( "_wifiTags" );
				int cntWifiTag = 0;
				try {
					if( _wifiTags != null && _wifiTags.length() > 0 )
						cntWifiTag = _wifiTags.split("%").length;
				} catch( Exception e ) {}
				
				BadgeImageButton bibtWifiTag = (BadgeImageButton) findViewById( R.id.bibtWifiTag );
				//카운트를 표시한다. 
				bibtWifiTag.setCount( cntWifiTag );
			}
		}
		else {
			if (resultCode == RESULT_OK) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				switch (requestCode) {
				case 6: {
					//카메라 앨범뷰를 통해서 촬영하여 신규파일이 추가되는경우이다. 
					_edMemo.setMinHeight(60);
					//먼저 구글유튜브를 대상으로 하는 녹음파일인지 여부를 제일 먼저 판단해본다. 
					if ( data.hasExtra( "_cloudActionTo" ) ) {
						//구글유튜브 처리가 요구되는 케이스들을 처리한다. 
						addCloudItem( data );
					}
					else {
						// Files picked through the browser go in as images when the share type is
						// SHARETYPE_ATTACH, and as shared files otherwise.
						int shareType = data.getIntExtra( "ezgallery.return.sharetype" , -1 );
						if ( shareType == SHARETYPE_ATTACH ) {
							//멀티파일 선택 전송에 대한 경우는 선택된 작업을 재랑한다 
							addImages(data);
						}
						else addSharedFiles(data, null);
					}
				}
					break;
					
				case CROP_FROM_FILE: {
					_edMemo.setMinHeight(60);
					if( _llAttachesImageLL.getChildCount() == 0 ) {
						findViewById(R.id.llAttachesImage).setVisibility( View.VISIBLE );
					}

					LinearLayout llimg = (LinearLayout) layoutInflater.inflate( R.layout.board_write_image, null );
					BWAttachData att = new BWAttachData( AttachFileInfo.TYPE_IMAGE, data, llimg, null );
					
					// The crop result's path is carried in the intent action; a 200-pixel
					// thumbnail is decoded for display.
					ImageView ivso = (ImageView) llimg.findViewById( R.id.ivMemoThumb );
					//bmp 파일의 크기를 조절하라 
					ivso.setImageBitmap( ImageUtils.SafeDecodeBitmapFile( Uri.parse( data.getAction() ).getPath(), 200 ) );
										
					Button btnDelAtt = (Button)llimg.findViewById( R.id.btnDelete );
					btnDelAtt.setTag( att );
					btnDelAtt.setOnClickListener( this );
					
					llimg.setTag( att );
					_llAttachesImageLL.addView( llimg );
					_attachFiles.add( att );
					_cntAttachImage++;
				}
					break;

				case PICK_FROM_LOCATION_MAP:
				{
					//위치에 대한 정보가 수신이 됨 
					double _tempLatitude = data.getDoubleExtra( "_selectLatitude", 999 );
					double _tempLongitude = data.getDoubleExtra( "_selectLongitude", 999 );
					String _tempLocName = data.getStringExtra( "_selectLocName" );

					//근데 이게 200 이 넘어가는 경우가 있네 
					if( Math.abs(_tempLatitude) <= 200 && Math.abs(_tempLongitude) <= 200 ) { 
						_gpsLocation = new String[]{ String.valueOf( _tempLatitude ), String.valueOf( _tempLongitude ), _tempLocName };
						setLocationInfo( true, _gpsLocation[2] );
					}
					else {
						setLocationInfo( true, getString( R.string.msg_gps_hasnoinfo ) );
					}
				}
					break;
			
					
				case PICK_FROM_ADDRBOOK:
					_edMemo.setMinHeight(60);
					addContacts(data, null);
					break;
					
				case PICK_FROM_CALENDAR:
					_edMemo.setMinHeight(60);
					addCalendar(data, null);
					break;
					
				case PICK_FROM_ETCFILE:
					_edMemo.setMinHeight(60);
					addEtcFiles(data, null);
					break;
					
					//전체삭제 요구시에 전송한다 
				case PICK_FROM_ALBUM_EDIT:
					// Every current image is removed so the edited selection replaces them.
					for ( int ii = 0; ii < _llAttachesImageLL.getChildCount(); ii++) {
						BWAttachData aItem = (BWAttachData)_llAttachesImageLL.getChildAt(ii).getTag();
						_attachFiles.remove( aItem );
					}
					_llAttachesImageLL.removeAllViews();
					_cntAttachImage = 0;
					// falls through: the returned images are added afterwards
					
				case PICK_FROM_ALBUM: {
					// Also reached by falling through from PICK_FROM_ALBUM_EDIT.
					_edMemo.setMinHeight(60);
					addImages( data );
				}
					break;
					
				case PICK_FROM_VIDEO: {
					Uri movieUri = data.getData();
					try {
						AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor( movieUri, "r");
						long filesize = afd.getLength();
						// Videos over 3145728 bytes (3 MB) are not attached directly; the user is
						// asked whether to send them as a shared file instead (dialog id 2). Empty
						// videos are refused.
						if ( filesize > 3145728L ) {
							afd.close();
							_adVideo2SFile =  new BWAttachData( AttachFileInfo.TYPE_VIDEO, data, null, null );
							AndroidTools.showCustomDialog( this , 9002, 2 , getString( R.string.msg_cenb_bwa_bigfile_sharefile ), this );
							return;
						}
						else if( afd.getLength() == 0 ) {
							afd.close();
							AndroidTools.showCustomDialog( this , 9001 , getString( R.string.msg_error_file_select4send ) );
							return;
						}
						afd.close();
					
						String strUri = movieUri.toString();
						// The media id is the last path segment, so ".../media/57" gives 57; a
						// non-numeric segment leaves 0. The id and size go into the intent for the
						// thumbnail and the upload.
						int idx = strUri.lastIndexOf( "/" );
						int gID = 0;
						if ( idx > 0 ) {
							try { gID = Integer.parseInt( strUri.substring(idx+1)); } catch ( Exception e ) {}
						}
						
						//썸네일을 바로 생성하도록 한다. 
						data.putExtra( "_mediaID", gID );
						data.putExtra( "_mediaSize", filesize );
						
						_edMemo.setMinHeight(60);
						LinearLayout llvideo = (LinearLayout) layoutInflater.inflate( R.layout.board_item_video, null );
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				        params.setMargins( 10, 5, 10, 2);
				        params.gravity = Gravity.CENTER;
						llvideo.setLayoutParams( params ); 
						llvideo.setVisibility( View.VISIBLE );
						
						BWAttachData att = new BWAttachData( AttachFileInfo.TYPE_VIDEO, data, llvideo, null );
						
						//bmp 파일의 크기를 조절하라 
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						Bitmap bmpThumb = MediaStore.Video.Thumbnails.getThumbnail( getContentResolver(), gID, MediaStore.Video.Thumbnails.MINI_KIND, options );

						// The thumbnail is fitted inside a square of three quarters of _viewWidth.
						int vW = _viewWidth*3/4;						
						Point imgP = ImageUtils.calculateFitImage( bmpThumb.getWidth(), bmpThumb.getHeight(), vW, vW, null );
						ImageView ivImage = (ImageView) llvideo.findViewById( R.id.ivImagePhoto );
						ivImage.getLayoutParams().width = imgP.x;
						ivImage.getLayoutParams().height = imgP.y;
						ivImage.setImageBitmap( bmpThumb );
						
						Button btnDelAtt = (Button)llvideo.findViewById( R.id.btnDelete );
						btnDelAtt.setVisibility( View.VISIBLE );
						btnDelAtt.setTag( att );
						btnDelAtt.setOnClickListener( this );
						
						_llAttachesOther.addView( llvideo );
						_attachFiles.add( att );
						
					} catch( Exception e ) { e.printStackTrace(); };
					
					
				}
					break;
					
				case PICK_FROM_CAMERA: {
					
					// The capture is found in mImageCaptureUri, then in the saved
					// "boardCaptureUri" property (non-empty file only), then in the last capture
					// the system knows.
					boolean bExistImage = false;
					//보더라이트에서 어떻게 넘어오냐에 따라 달라지는부분이다. 
					if( mImageCaptureUri != null ) {
						bExistImage = (new File( mImageCaptureUri.getPath() )).exists();
					}
					else {
						//보더가 넘어오지 않았다면 
						File captureF = new File( PropertyUtil.getInstance( this ).getProperty( "boardCaptureUri" ) );
						bExistImage = captureF.exists() && captureF.length() > 0 ;
						if( bExistImage ) mImageCaptureUri = Uri.fromFile( captureF );
					}
					
					if( !bExistImage ) {
						mImageCaptureUri = AndroidTools.getLastCapturedUri( BoardWriteActivity.this );
						bExistImage = ( new File( mImageCaptureUri.getPath() )).exists();
					}
					
					
					if ( bExistImage ) {
						setUserRequestAction();
						Intent intent = new Intent( BoardWriteActivity.this, CropImage.class);
						intent.putExtra("image-path", mImageCaptureUri.getPath());
						
						try {
							// The crop output goes to a new empty temp file named "board_" plus
							// the current milliseconds.
							String url = "board_" + System.currentTimeMillis();
							File saveFile = new File(NMConfiguration.getInstance( BoardWriteActivity.this ).getNearFileTmpPath(), url);
							saveFile.createNewFile();
							mImageCaptureUri = Uri.fromFile( saveFile );
						} catch (Exception e) { e.printStackTrace(); }

						intent.putExtra("save-path", mImageCaptureUri.getPath());
						intent.putExtra("scale", false);
						startActivityForResult( intent, CROP_FROM_FILE );

					}
				}
				break;

				case PICK_FROM_CLOUDLINK:
					_edMemo.setMinHeight(60);
					addCloudItem( data );
					break;

				case 49: {
					// WiFi targets: the chosen members, or none, are encoded as type 11 with "-1";
					// the badge shows the tag count.
					resetQuickMenu(6);
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra( "_selItems" );
					_wifiTags = data.getStringExtra( "_wifiTags" );
					_targetNotRegUser.clear();
					_targetAllUserFromOEMAddr.clear();
					if ( members != null ) {
						BaseMember membs[] = members.toArray( new BaseMember[ members.size() ] );
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 11, "-1", membs );
						_targetPks = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( (String)targetInfo.get( "_targetNames" ) );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_wifi ) );
					}
					else {
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 11, "-1", null );
						_targetPks = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.GONE );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_wifi ) );
					}
					
					int cntWifiTag = 0;
					try {
						if( _wifiTags != null && _wifiTags.length() > 0 )
							cntWifiTag = _wifiTags.split("%").length;
					} catch( Exception e ) {}
					
					BadgeImageButton bibtWifiTag = (BadgeImageButton) findViewById( R.id.bibtWifiTag );
					//카운트를 표시한다. 
					bibtWifiTag.setCount( cntWifiTag );
				}
					break;

				case 53: {
					// Groups become type 1 targets. Members of address-book groups are merged by
					// phone number, so a person in two such groups is counted once, then encoded
					// together as type 2; the unregistered ones are kept for the invite.
					resetQuickMenu(3);
					ArrayList<MoimInfo> moims = data.getParcelableArrayListExtra( "_retVal" );
					if ( moims != null ) {
						StringBuilder sbTargetPks = new StringBuilder();
						StringBuilder sbTargetNames = new StringBuilder();
						// members of address-book groups, kept once per phone number
						Hashtable<String, MoimMember> oemMemList = new Hashtable<String, MoimMember>();
						for ( int ii = 0; ii < moims.size(); ii++ ) {
							MoimInfo mi = moims.get( ii );
							if ( mi.getStatus() == MoimDBAdapter.MoimColumns.STATUS_OEMGROUP ) {
								for ( MoimMember mm : MoimDataManager.getInstance( this ).getMembersInOEMGroup( mi.getGPK() ) ) {
									if ( !oemMemList.containsKey( mm.getPhoneNum() ) )
										oemMemList.put( mm.getPhoneNum(), mm );
								}
							}
							else {
								sbTargetPks.append( ProtocolTools.getShareFileTargets( 1, mi.getGPK(), null ) );
								if ( sbTargetNames.length() > 0 ) sbTargetNames.append( "," );
								sbTargetNames.append( mi.getTitle() ).append( "(" ).append( mi.getMemberCount() ).append( ")" );
							}
						}
						
						_targetNotRegUser.clear();
						_targetAllUserFromOEMAddr.clear();
						if ( oemMemList.size() > 0 ) {
							ArrayList<MoimMember> arry = new ArrayList<MoimMember>( oemMemList.values() );
							BaseMember members[] = arry.toArray( new BaseMember[0] );
							HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 2, null, members );
							if ( sbTargetPks.length() > 0 ) sbTargetNames.append( "," );
							sbTargetNames.append( targetInfo.get( "_targetNames" ) );
							sbTargetPks.append( targetInfo.get( "_targetPks" ) );
							if ( targetInfo.containsKey( "_notreguser" ) )
								_targetNotRegUser.addAll( (ArrayList)targetInfo.get( "_notreguser" ) );
						}
						
						_targetPks = sbTargetPks.toString();
						String targetNames = sbTargetNames.toString();
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( targetNames );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_group ) );
					}
				}
					break;

				case 54: {
					// "All friends" chosen in the picker is handled as the all-friends menu item.
					if ( data.getBooleanExtra( "_isAllFriends", false ) ) {
						onItemClick( null, 0, 52L );
						break;
					}
					resetQuickMenu(2);
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra( "_selItems" );
					_targetNotRegUser.clear();
					_targetAllUserFromOEMAddr.clear();
					if ( members != null ) {
						BaseMember membs[] = members.toArray( new BaseMember[ members.size() ] );
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 2, null, membs );
						_targetPks = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( (String)targetInfo.get( "_targetNames" ) );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_friends ) );
						_targetNotRegUser.clear();
						if ( targetInfo.containsKey( "_notreguser" ) )
							_targetNotRegUser.addAll( (ArrayList)targetInfo.get( "_notreguser" ) );
					}
				}
					break;

				case 55: {
					// Address-book targets: all chosen members are kept for the SMS invite,
					// besides the unregistered ones.
					resetQuickMenu(7);
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra( "_selItems" );
					_targetNotRegUser.clear();
					_targetAllUserFromOEMAddr.clear();
					if ( members != null ) {
						BaseMember membs[] = members.toArray( new BaseMember[ members.size() ] );
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( 2, null, membs );
						_targetPks = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( (String)targetInfo.get( "_targetNames" ) );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_oemaddr ) );
						_targetAllUserFromOEMAddr.addAll( members );
						_targetNotRegUser.clear();
						if ( targetInfo.containsKey( "_notreguser" ) )
							_targetNotRegUser.addAll( (ArrayList)targetInfo.get( "_notreguser" ) );
					}
				}
					break;

				case 62: {
					// Reply to chosen members: the target mode is "2" and the member keys go into
					// _targetUopks4Reply2.
					_targetPks = "2";
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra( "_selItems" );
					_targetNotRegUser.clear();
					_targetAllUserFromOEMAddr.clear();
					if ( members != null ) {
						BaseMember membs[] = members.toArray( new BaseMember[ members.size() ] );
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos( -1, null, membs );
						_targetUopks4Reply2 = (String)targetInfo.get( "_targetPks" );
						TextView tvTargetsInfo = (TextView) findViewById( R.id.tvTargetsInfo ); 
						tvTargetsInfo.setVisibility( View.VISIBLE );
						tvTargetsInfo.setText( (String)targetInfo.get( "_targetNames" ) );
						TextView tvTargetsMenu = (TextView) findViewById( R.id.tvTargetsMenu );
						tvTargetsMenu.setText( getResources().getString( R.string.lb_targetshare_friends ) );
					}
				}
					break;

				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the contacts request (60001) is followed up; once both permissions are granted the
		// address-book check starts.
		switch (requestCode) {
		case 60001:
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
			if (bWRITE_CONTACTS && bREAD_CONTACTS) {
				AppPermissionUtil.sendIntentCheckAddrbook(this);
			}
			break;
		}

	}	
	
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
	    case R.id.tvImageEdit:
	    	// The current image paths, read from each view's tag, are passed to the picker so the
	    	// edited selection comes back as PICK_FROM_ALBUM_EDIT.
	    	String[] imgPath = new String[_llAttachesImageLL.getChildCount()];
	    	for (int i = 0; i < _llAttachesImageLL.getChildCount(); i++) {
	    		View vImg = _llAttachesImageLL.getChildAt(i);
	    		BWAttachData aItem = (BWAttachData)vImg.getTag();
	    		imgPath[i] = aItem.data.getAction();
	    	}
	    	Intent i;
			i = new Intent(this, EzImagePicker.class);
			i.setAction("ez.ACTION_EDIT");
			i.putExtra("ezgallery.presel.data", imgPath);
			i.putExtra("ezgallery.set.maxitems", 9);
			startActivityForResult(i, PICK_FROM_ALBUM_EDIT);	    	
	    	break;
		case R.id.btnCamera :			
			// Camera menu: position 0 picks images, position 1 videos, through the drawer items.
			ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_camera)));
			ArrayList<String> alMenuIcons = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_camera_icon)));
			AlertDlgMenuAdapter adapter = new AlertDlgMenuAdapter(this, R.layout.popupsfbrowser_item, alMenu, alMenuIcons);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setAdapter(adapter, 
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			            switch (which) {
			            case 0:
			        		doWorkSM(R.id.sm_share_item1);
			            	break;
			            case 1:
			            	doWorkSM(R.id.sm_share_item2);
			            	break;
			            }
			        }
			    });
			builder.create().show();			
			
			break;
		case R.id.sm_share_image :
    		doWorkSM(R.id.sm_share_item1);
			break;
		case R.id.sm_share_movie :
        	doWorkSM(R.id.sm_share_item2);
			break;
		case R.id.btnDocument :
			// Before the drawer opens, the "my files" label is updated with the folder's total
			// size; errors there leave the label as it was.
			hideSoftKeyboard();

			try {
				View contentV = slide_me.getLeftBehindView();
				LinearLayout ll = (LinearLayout)contentV.findViewById(R.id.ll_profile_myfile);
				TextView tvMyFile = (TextView)ll.findViewById(R.id.tvMyfile);
				long dirsize = AndroidTools.getFileSize(new File(NMConfiguration.getInstance(this).getNearFileSFDirPath()), false);
				tvMyFile.setText(getString(R.string.lb_sm_myfile) + " ("+ AndroidTools.getFileSizeDisplayedShort(dirsize) + ")");
			} catch (Exception e) {}

			slide_me.toggleLeftDrawer();
			break;
			
		case R.id.bibtWifiTag:
			Intent intent1 = new Intent(this, WifiSelectTargetActivity.class);
			intent1.putExtra("_selectType", 3);
			if (_wifiTags != null) {
				intent1.putExtra("wifiTags", _wifiTags);
			}			
			startActivityForResult(intent1, REQUEST_WIFI_SELECT);
			
			break;
			
		case R.id.close :
			if (!slide_me.isClosed()) {
				slide_me.closeLeftSide();
			}
			break;			
			
		default:
			// Drawer items are handled first; then the view tag decides what is deleted. A
			// BWAttachData tag removes the whole attachment after confirmation; a View tag removes
			// one row inside a group.
			if (doWorkSM(id)) {
				return;
			}
			
			if (v.getTag() == null) {
				return;
			}

			if (v.getTag() instanceof BWAttachData) {
				final BWAttachData attData = (BWAttachData)v.getTag();
				AlertDialog.Builder ab=new AlertDialog.Builder(this);
				ab.setTitle(R.string.lb_common_file_del)
				.setMessage(R.string.msg_cenb_bwa_attfile_delete)
		    	.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener()
		    	{
					public void onClick(DialogInterface dialog, int whichButton){
		    			dialog.dismiss();

						_attachFiles.remove(attData);
						
						// Removing an image lowers the count and hides the row when it becomes
						// empty; a calendar lowers its count.
						if (attData.type == AttachFileInfo.TYPE_IMAGE) {
							_cntAttachImage--;
							_llAttachesImageLL.removeView(attData.view);
							_llAttachesImageLL.invalidate();
							if (_llAttachesImageLL.getChildCount() == 0) {
								findViewById(R.id.llAttachesImage).setVisibility(View.GONE);
							}
						} else if (attData.type == AttachFileInfo.TYPE_CALENDAR) {
							_cntAttachCalendar--;
							_llAttachesOther.removeView(attData.view);
							_llAttachesOther.invalidate();
						} else {
							// For group attachments the matching entries are removed and the group
							// field is cleared, so the next add creates a new group.
							if (attData.type == AttachFileInfo.TYPE_FILE) {
								for (int i1=_attachFiles.size()-1; i1>0; i1--) {
									if (_attachFiles.get(i1).type == AttachFileInfo.TYPE_FILE) {
										_attachFiles.remove(i1);
									}
								}
								_llAttachesETCFile = null;
							} else if (attData.type == AttachFileInfo.TYPE_SHAREFILE) {
								for (int i1=_attachFiles.size()-1; i1>0; i1--) {
									if (_attachFiles.get(i1).type == AttachFileInfo.TYPE_SHAREFILE) {
										_attachFiles.remove(i1);
									}
								}
								_llAttachesSFile = null;
							} else if (attData.type == AttachFileInfo.TYPE_CONTACT || attData.type == AttachFileInfo.TYPE_CONTACTFILE) {
								for (int i1=_attachFiles.size()-1; i1>0; i1--) {
									if (_attachFiles.get(i1).type == AttachFileInfo.TYPE_CONTACT
											|| _attachFiles.get(i1).type == AttachFileInfo.TYPE_CONTACTFILE) {
										_attachFiles.remove(i1);
									}
								}
								
								_llAttachesVCard = null;					
							} else if (attData.type == AttachFileInfo.TYPE_CLOUDFILE) {
								for (int i1=_attachFiles.size()-1; i1>0; i1--) {
									if (_attachFiles.get(i1).type == AttachFileInfo.TYPE_CLOUDFILE) {
										_attachFiles.remove(i1);
									}
								}
								
								_llAttachesCloud = null;
							}
							_llAttachesOther.removeView(attData.view);
							_llAttachesOther.invalidate();
						}
		    		}
		    	})
		        .setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener()
		    	{
		    		public void onClick(DialogInterface dialog, int whichButton)
		    		{
		    			/* User clicked Cancel */
		             	   dialog.cancel();
		    		}
		    	});
				ab.create().show();
				return;
			}

			final View vv = (View)v.getTag();
			AlertDialog.Builder ab=new AlertDialog.Builder(this);
			ab.setTitle(R.string.lb_common_file_del)
			.setMessage(R.string.msg_cenb_bwa_attfile_delete)
	    	.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener()
	    	{
				public void onClick(DialogInterface dialog, int whichButton){
	    			dialog.dismiss();

	    			// A FileItem tag is one cloud file: it is removed from the group list and the
	    			// count; an emptied group disappears.
	    			if (vv.getTag() instanceof FileItem) {
	    				FileItem fitem = (FileItem)vv.getTag();

	    				LinearLayout llsfile = (LinearLayout) _llAttachesCloud.findViewById(R.id.llContentsView);
	    				llsfile.removeView(vv);
	    				Button btnDelete = (Button) _llAttachesCloud.findViewById(R.id.btnDelete);
        				BWAttachData att = (BWAttachData) btnDelete.getTag();
        				ArrayList<FileItem> cfileListF = att.data.getParcelableArrayListExtra("_cloudFileItem");

        				if (cfileListF.contains(fitem)) {
        					cfileListF.remove(fitem);
        					_cntAttachCloudFile --;
        				}
        				
        				if (cfileListF.size() == 0) {
        					_attachFiles.remove(att);
        					_llAttachesOther.removeView(_llAttachesCloud);
        					_llAttachesCloud = null;        					
    	        		} else {
		    				att.baf = null;
    	        		}		    				
	    			} else {
	        			// Other row tags read "type\b\f\tpath": type 0 is a row in the other-files
	        			// group, type 11 a shared-file row, which also drops its thumbnail. An
	        			// emptied group is removed entirely.
	        			String[] fileInfo = ((String)vv.getTag()).split("\b\f\t");
	        			int attType = ToolTip.getIntValue(fileInfo[0], -1);
	        			if (attType == 0) {
	        				LinearLayout llsfile = (LinearLayout) _llAttachesETCFile.findViewById(R.id.llContentsView);
	        				llsfile.removeView(vv);
	        				
	        				Button btnDelete = (Button) _llAttachesETCFile.findViewById(R.id.btnDelete);
	        				BWAttachData att = (BWAttachData) btnDelete.getTag();
	        				ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
	        				
	        				if (sfileListF.contains(fileInfo[1])) {
	        					sfileListF.remove(fileInfo[1]);
	        				}
	        				
	        				if (sfileListF.size() == 0) {
	        					_attachFiles.remove(att);
	        					_llAttachesOther.removeView(_llAttachesETCFile);
	        					_llAttachesETCFile = null;
	        				}		        				
	        				
	        			} else if (attType == 11) {
	        				LinearLayout llsfile = (LinearLayout) _llAttachesSFile.findViewById(R.id.llContentsView);
	        				llsfile.removeView(vv);
	        				
	        				Button btnDelete = (Button) _llAttachesSFile.findViewById(R.id.btnDelete);
	        				BWAttachData att = (BWAttachData) btnDelete.getTag();
	        				ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
	        				
	        				if (sfileListF.contains(fileInfo[1])) {
	        					sfileListF.remove(fileInfo[1]);
	        				}

	        				if (_useThumbSFileList.containsKey(fileInfo[1])) {
	        					_useThumbSFileList.remove(fileInfo[1]);
	        				}
	        				
	        				if (sfileListF.size() == 0) {
	        					_attachFiles.remove(att);
	        					_llAttachesOther.removeView(_llAttachesSFile);
	        					_llAttachesSFile = null;
	        				}
	        			}
	    			}
	    		}
	    	})
	        .setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton)
	    		{
	    			/* User clicked Cancel */
	             	   dialog.cancel();
	    		}
	    	});
			ab.create().show();
			break;

		}
		
	}


    /**
     * Handles the drawer's menu items and returns true when it acted, including when it only asked
     * for permissions. The do-while(false) lets cases leave with break; items 6 to 12 and the
     * cloud items do nothing while the drawer is closed.
     */
    private boolean doWorkSM(int id) {
        boolean result = false;
        do {
            boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean bCAMERA = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.CAMERA);

            Intent i;
            switch(id) {
                case R.id.sm_share_item1:
                case R.id.sm_share_item2:
                case R.id.sm_share_item4:
                case R.id.sm_share_item5:
                case R.id.sm_share_item6:
                case R.id.sm_share_item7:
                case R.id.sm_share_item8:
                {
                    // File-browser items share one intent: multi-select, the current shared-file
                    // list so the browser can show it selected, and cloud sharing enabled.
                    i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("com.syravio.androidfilebrowser.selectType", 1);

                    //이미 첨부된 리스트를 전달.
                    if(null != _llAttachesSFile) {
                        Button btnDelete = _llAttachesSFile.findViewById(R.id.btnDelete);
                        BWAttachData att = (BWAttachData) btnDelete.getTag();
                        ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
                        i.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileListF);
                    }

                    i.putExtra("shareCloud", 1);

                    // Each menu sets its file filter; missing permissions are requested instead of opening the browser.
                    switch (id) {
                        // Images (500) and videos (501) use the direct browser and also need the
                        // camera permission; items 4 to 8 use filters 1, 2, 3, 6 and 0.
                        case R.id.sm_share_item1: {
                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE && bCAMERA) {
                                i.setClass(this, FileBrowserActivity4Direct.class);
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 500);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bCAMERA) {
                                    arrReqPermission.add(Manifest.permission.CAMERA);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item2: {
                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE && bCAMERA) {
                                i.setClass(this, FileBrowserActivity4Direct.class);
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 501);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bCAMERA) {
                                    arrReqPermission.add(Manifest.permission.CAMERA);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item4: {
                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 1);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item5: {
                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 2);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item6: {
                            if(slide_me.isClosed()) {
                                return false;
                            }

                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 3);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item7: {
                            if(slide_me.isClosed()) {
                                return false;
                            }

                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 6);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                        case R.id.sm_share_item8: {
                            if(slide_me.isClosed()) {
                                return false;
                            }

                            if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                                i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 0);
                            } else {
                                ArrayList<String> arrReqPermission = new ArrayList<>();

                                if(! bREAD_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                if(! bWRITE_EXTERNAL_STORAGE) {
                                    arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }

                                AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                                return true;
                            }
                            break;
                        }
                    }

                    i.putExtra("ezgallery.set.showattach", 1);
                    i.putExtra("_execMode", EXEC_BOARDWRITE_NEW);

                    // Every browser pick returns as request 6.
                    startActivityForResult(i, 6);

                    slide_me.closeLeftSide();
                    result = true;
                    break;
                }
                case R.id.sm_share_item9: { // Share Cloud
                    if(slide_me.isClosed()) {
                        break;
                    }

                    if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                        i = new Intent(this, MakeMessageActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        i.putExtra("shareCloud", 1);

                        startActivityForResult(i, 6);

                        slide_me.closeLeftSide();
                        result = true;
                        break;
                    } else {
                        ArrayList<String> arrReqPermission = new ArrayList<>();

                        if(! bREAD_EXTERNAL_STORAGE) {
                            arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        if(! bWRITE_EXTERNAL_STORAGE) {
                            arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }

                        AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 0);
                        result = true;
                        break;
                    }
                }
                case R.id.sm_share_item10:  // Addrbook Select
                {
                    if(slide_me.isClosed()) {
                        break;
                    }

                    boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
                    boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

                    if(!bWRITE_CONTACTS || !bREAD_CONTACTS) {
                        ArrayList<String> arrReqPermission = new ArrayList<>();

                        if(!bWRITE_CONTACTS) {
                            arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
                        }

                        if(!bREAD_CONTACTS) {
                            arrReqPermission.add(Manifest.permission.READ_CONTACTS);
                        }
                        AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[]{}), 60001);
                        result = true;
                        break;
                    }

                    Intent it = new Intent(this, AddrbookSelectActivity.class);
                    it.putExtra("_execMode", EXEC_ADDRS_SENDADDRINCHAT);
                    it.putExtra("_title", getString(R.string.lb_targetshare_oemaddr));
                    startActivityForResult(it, PICK_FROM_ADDRBOOK);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_item11: { // 일정 메뉴
                    if(slide_me.isClosed()) {
                        break;
                    }

                    boolean bREAD_CALENDAR = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CALENDAR);

                    if(!bREAD_CALENDAR) {
                        AppPermissionUtil.requestPermission(this, null, new String[]{Manifest.permission.READ_CALENDAR}, 0);
                        result = true;
                        break;
                    }

                    // Only one calendar entry and one poll are allowed; the drawer closes either
                    // way.
                    if(_cntAttachCalendar >= 1) {
                        ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_schedule), 1));
                    } else {
                        i = new Intent(this, CalendarListActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivityForResult(i, PICK_FROM_CALENDAR);
                    }

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_item12: { // 투표 메뉴
                    if(slide_me.isClosed()) {
                        break;
                    }

                    if(_cntAttachPoll >= 1) {
                        ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_poll), 1));
                    } else {
                        i = new Intent(this, EzPollEditActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        i.putExtra("_edit_type", 0);
                        startActivityForResult(i, PICK_FROM_POLL);
                    }
                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_citem1: { // GoogleDrive
                    if(slide_me.isClosed()) {
                        break;
                    }

                    i = new Intent(this, GoogleDriveLinkActivity4Direct.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
                    startActivityForResult(i, PICK_FROM_CLOUDLINK);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_citem2: { // DropBox
                    if(slide_me.isClosed()) {
                        break;
                    }

                    i = new Intent(this, DropBoxLinkActivity4Direct.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("_cloudActionTo", DropBoxLinkActivity4Direct.DROPBOX_SELECT4DIRECT);
                    startActivityForResult(i, PICK_FROM_CLOUDLINK);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_citem3: { // OneDrive
                    if(slide_me.isClosed()) {
                        break;
                    }

                    i = new Intent(this, OneDriveLinkActivity4Direct.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
                    startActivityForResult(i, PICK_FROM_CLOUDLINK);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
                case R.id.sm_share_citem4: { // YouTube
                    if(slide_me.isClosed()) {
                        break;
                    }

                    i = new Intent(this, YouTubeLinkActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("_cloudActionTo", YouTubeLinkActivity.YOUTUBE_SELECT);
                    startActivityForResult(i, PICK_FROM_CLOUDLINK);

                    slide_me.closeLeftSide();

                    result = true;
                    break;
                }
            }
        } while(false);

        return result;
    }

    /**
     * Changes the selected target index and keeps the old one in _prevMenuIdx; selecting the same
     * index again changes nothing.
     */
    private void resetQuickMenu(int pos) {
        if (pos != _quickMenuTargetsSelectedIndex) {
            _prevMenuIdx = _quickMenuTargetsSelectedIndex;
            _quickMenuTargetsSelectedIndex = pos;
        }
    }


	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	/**
	 * Handles both the paste menu and the target menus. Direct choices set _targetPks and the
	 * labels at once; friend, group, address-book and reply-member choices open a picker and
	 * finish in onActivityResult. SNS-share ids only count in SNS-share mode for new posts, where
	 * the index is the item's position in that menu.
	 */
	@Override
	public void onItemClick(QuickActionBase source, int pos, long actionId) {

		TextView tvTargetsMenu = (TextView) findViewById(R.id.tvTargetsMenu);
		TextView tvTargetsInfo = (TextView) findViewById(R.id.tvTargetsInfo);

		// The clipboard text is appended after the memo, and is then forgotten.
		if (actionId == QUICK_MENU_PASTE) { //붙어넣기
			if ( _pasteText != null ) {
				CharSequence memo = _edMemo.getText();
				_edMemo.setText(TextUtils.concat(memo,_pasteText));
				_pasteText = null;
			}
		} else if ( actionId == QUICK_MENU_REPLY_ALLMEMBS ) {
			_targetPks = "0";
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_all));
		} else if ( actionId == QUICK_MENU_REPLY_JUSTOWNER ) {
			_targetPks = "1";
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_owneronly));
		} else if ( actionId == QUICK_MENU_REPLY_SETFRNDS ) {
			// The picker gets the parent post's targets: its group key for type 3, otherwise its
			// member keys and phone numbers when present.
			Intent it = new Intent(this, AddrbookSelectActivity.class);
	   		it.putExtra("_execMode", EXEC_ADDRS_BOARDNOTIFY_REPLY);
	   		it.putExtra("_title", getString(R.string.lb_targetshare_oemaddr));
	   		it.putExtra("targetMenuType", _parentTargetMenu);

	   		if (_parentTargetParms != null) {
	   			if (_parentTargetMenu == 3) {
					it.putExtra("gpk", _parentTargetParms.get("TPP_1"));
	   			} else {
	   				String v = _parentTargetParms.get("TPP_2");
	   				if (v != null) {
	   					it.putExtra("targetPks", v);
	   				}
	   				v = _parentTargetParms.get("TPP_3");
	   				if (v != null) {
	   					it.putExtra("targetPhones", v);
	   				}
	   			}
	   		}
			startActivityForResult(it, 62);
		} else if ( actionId == QUICK_MENU_ALLMEMBS ) {
			resetQuickMenu(0);
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			_targetPks = ProtocolTools.getShareFileTargets(0, null, null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_all));
		} else if ( actionId == QUICK_MENU_SNS ) { //SNS
			// The SNS target also asks which SNS; the answer sets _subMenuSns.
			resetQuickMenu(5);
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			_targetPks = ProtocolTools.getShareFileTargets(10, null, null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_sns));

			Intent intent = new Intent(this, SnsPostActivity.class);
			intent.putExtra("_targetSelectOnly", true);
			startActivityForResult(intent, REQUEST_CODE_MENU_SNS_SELECT);

		} else if ( actionId == QUICK_MENU_WIFI ) { //WiFi
			resetQuickMenu(6);
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			_targetPks = ProtocolTools.getShareFileTargets(11, "-1", null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_wifi));

			Intent intent = new Intent(this, WifiSelectTargetActivity.class);
			intent.putExtra("_selectType", 0);
			if (_targetPks != null) {
				intent.putExtra("targetPks", _targetPks);
			}
			if (_wifiTags != null) {
				intent.putExtra("wifiTags", _wifiTags);
			}
			startActivityForResult(intent, 49);

		} else if ( actionId == QUICK_MENU_ALLFRNDS ) {
			resetQuickMenu(1);
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			_targetPks = ProtocolTools.getShareFileTargets(2, "-1", null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_allfriends));
		} else if ( actionId == QUICK_MENU_FRNDS ) {
	   		Intent it = new Intent(this, AddrbookSelectActivity.class);
	   		it.putExtra("_execMode", EXEC_ADDRS_BOARDNOTIFY);
			if (_targetPks != null) {
				it.putExtra("targetPks", _targetPks);
			}
	   		startActivityForResult(it, 54);
		} else if ( actionId == QUICK_MENU_CHECKPRIVATE ) {
			resetQuickMenu(4);
			_targetNotRegUser.clear();
			_targetAllUserFromOEMAddr.clear();
			_targetPks = ProtocolTools.getShareFileTargets(3, null, null);
			tvTargetsInfo.setVisibility(View.GONE);
			tvTargetsMenu.setText(getString(R.string.lb_targetshare_private));
		} else if ( actionId == QUICK_MENU_MOIM ) {
			Intent it = new Intent(this, MoimSelectActivity.class);
			if (_targetPks != null) {
				it.putExtra("targetPks", _targetPks);
			}
			// When modifying, the group picker is told to expect a secret group.
			if (_execMode == EXEC_BOARDWRITE_MODIFY) {
		   		it.putExtra("expectSecretMoim", true);
			}
			startActivityForResult(it, 53);
		} else if ( actionId == QUICK_MENU_CHECKOEMADDR ) {
			Intent it = new Intent(this, AddrbookSelectActivity.class);
	   		it.putExtra("_execMode", 10);
	   		it.putExtra("_title", getString(R.string.lb_targetshare_settarget));
	   		it.putExtra("_isGroupViewFirst", false);
			startActivityForResult(it, 55);
		} else if ( _writeSnsShare && _execMode == EXEC_BOARDWRITE_NEW ) { //SNS
			if ( actionId == QUICK_MENU_SNS_KAKAO) {
				resetQuickMenu(0);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_kakao));
			}  else if ( actionId == QUICK_MENU_SNS_FACEBOOK ) {
				resetQuickMenu(7);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_facebook));
			} else if ( actionId == QUICK_MENU_SNS_BAND ) {
				resetQuickMenu(1);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_band));
			} else if ( actionId == QUICK_MENU_SNS_WHATSAPP ) {
				resetQuickMenu(2);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_whatsapp));
			} else if ( actionId == QUICK_MENU_SNS_LINE ) {
				resetQuickMenu(3);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_line));
			} else if ( actionId == QUICK_MENU_SNS_SMS ) {
				resetQuickMenu(4);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_sms));
			} else if ( actionId == QUICK_MENU_SNS_EMAIL ) {
				resetQuickMenu(5);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_email));
			} else if ( actionId == QUICK_MENU_SNS_OTHER ) {
				resetQuickMenu(6);
				_targetNotRegUser.clear();
				_targetAllUserFromOEMAddr.clear();
				_targetPks = ProtocolTools.getShareFileTargets(10, "-1", null);
				tvTargetsInfo.setVisibility(View.GONE);
				tvTargetsMenu.setText(getString(R.string.lb_sns_other));
			}
		}
	}

	/**
	 * Opens a source only while the attachment list holds at most 10 entries; otherwise a dialog
	 * shows the limit.
	 */
	protected void checkAttach(int whichButton) {
		if (_attachFiles.size() <= 10 ) {
			getAttachFile(whichButton);
		} else {
			String tempStrMaxAtt =String.format(getString(R.string.msg_cenb_bwa_attfile_maxcnt), 10);
			AlertDialog.Builder ab=new AlertDialog.Builder(this);
			ab.setTitle(R.string.lb_common_file_attach)
					.setMessage(tempStrMaxAtt)
					.setPositiveButton(R.string.lb_ok, null);
			Dialog dlg=ab.create();
			dlg.show();
		}
	}

	/**
	 * Starts the camera with its output in the temp folder, named "boardimg_" plus the
	 * yyyyMMdd_HHmmss time and ".jpg". The path is also saved as a property so the result handler
	 * can find it.
	 */
	public void captureCameraImage() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String url = "boardimg_" + timeStamp + ".jpg";
		mImageCaptureUri = Uri.fromFile(new File(NMConfiguration.getInstance(BoardWriteActivity.this).getNearFileTmpPath(), url));

		PropertyUtil pm = PropertyUtil.getInstance(BoardWriteActivity.this);
		pm.setProperty("boardCaptureUri", mImageCaptureUri.getPath());

		setUserRequestAction();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        intent.putExtra("return-data", false);
        startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	/**
	 * Opens one attachment source by position: 0 camera, 1 album, 2 video, 3 contacts, 4 calendar,
	 * 6 file browser, 20 cloud menu. Camera and album stop at 9 images.
	 */
	protected void getAttachFile(int whichButton){
		switch(whichButton) {
		case 0:	//사진 촬영

			if (_llAttachesImageLL.getChildCount() >= 9) {
				String tempStrMaxAtt = String.format(getString(R.string.msg_cenb_bwa_attimage_maxcnt), 9);
				AndroidTools.showCustomDialog(this, 9001, tempStrMaxAtt);
				return;
			}

	    	captureCameraImage();
			break;

		case 1://사진 선택

			if (_llAttachesImageLL.getChildCount() >= 9) {
				String tempStrMaxAtt =String.format(getString(R.string.msg_cenb_bwa_attimage_maxcnt), 9);
				AndroidTools.showCustomDialog(this, 9001, tempStrMaxAtt);
			} else {
				Intent i = new Intent(this, EzImagePicker.class);
		        i.setAction("ez.ACTION_MULTIPLE_PICK");
				i.putExtra("ezgallery.set.maxitems", 9);
			    startActivityForResult(i, PICK_FROM_ALBUM);
			}

			break;

		case 2://동영상 선택
			_bUserRequestedAction = true;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("video/*");
			startActivityForResult(i, PICK_FROM_VIDEO);
			break;

		case 3:
	   		Intent it1 = new Intent(this, AddrbookSelectActivity.class);
       		it1.putExtra("_execMode", EXEC_ADDRS_SENDADDRINCHAT);
       		it1.putExtra("_title", getString(R.string.lb_targetshare_oemaddr));
			startActivityForResult(it1, PICK_FROM_ADDRBOOK);
			break;

		case 4://일정 선택

			Intent intentCal = new Intent(this, CalendarListActivity.class);
			intentCal.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(intentCal, PICK_FROM_CALENDAR);
			break;

		case 6://파일 선택(sd card)

			Intent i2 = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
			i2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    i2.putExtra("com.syravio.androidfilebrowser.selectType", 1);
			if (_llAttachesSFile != null) {
				Button btnDelete = (Button) _llAttachesSFile.findViewById(R.id.btnDelete);
				BWAttachData att = (BWAttachData) btnDelete.getTag();
				ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
				i2.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileListF);
			}
		    i2.putExtra("shareCloud", 1);
			FileBrowserActivity.launchPopup(this, i2, null, -1, 6, 3, 4);
		    break;

		case 20:
			ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_cloudlink)));
			ArrayList<String> alMenuIcons = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_cloudlink_icon)));
			FileBrowserActivity.popupMenuAdapter adapter = new FileBrowserActivity.popupMenuAdapter(this, R.layout.popupsfbrowser_item, alMenu, alMenuIcons);

			String title = getString(R.string.lb_common_cloud);
			LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vtitle = inflator.inflate(R.layout.popupsfbrowser_title, null);
			TextView tvTitle = (TextView) vtitle.findViewById(R.id.tv_title);
			TextView tvSub = (TextView) vtitle.findViewById(R.id.tv_sub);
			// A title "main:sub" is split into the title and subtitle views.
			int isep = title.indexOf(":");
			if ( isep > 0 ) {
				tvTitle.setText(title.substring(0, isep));
				tvSub.setText(title.substring(isep+1));
			} else {
				tvTitle.setText(title);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   dialog.dismiss();
							   switch(which)
							   {
									case 0 :
										Intent it0 = new Intent(BoardWriteActivity.this, GoogleDriveLinkActivity4Direct.class);
										it0.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										it0.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
										startActivityForResult(it0, PICK_FROM_CLOUDLINK);
										break;
									case 1 :
										Intent it1 = new Intent(BoardWriteActivity.this, YouTubeLinkActivity.class);
										it1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										it1.putExtra("_cloudActionTo", YouTubeLinkActivity.YOUTUBE_SELECT);
										startActivityForResult(it1, PICK_FROM_CLOUDLINK);
										break;
									case 2 :
										Intent it2 = new Intent(BoardWriteActivity.this, DropBoxLinkActivity4Direct.class);
										it2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										it2.putExtra("_cloudActionTo", DropBoxLinkActivity4Direct.DROPBOX_SELECT4DIRECT);
										startActivityForResult(it2, PICK_FROM_CLOUDLINK);
										break;
									case 3 :
										Intent it3 = new Intent(BoardWriteActivity.this, OneDriveLinkActivity4Direct.class);
										it3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										it3.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
										startActivityForResult(it3, PICK_FROM_CLOUDLINK);
										break;
							   }
						 }
					    });

			builder.setCustomTitle(vtitle);
			Dialog dlgPopup = builder.create();
			dlgPopup.show();
		    break;
		}
	}

	/**
	 * A short toast, unlike showMessage, which shows a dialog.
	 */
	public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Applies a server response to local data by output mode: 161 updates the parent post's reply
     * and sympathy counts, 211 and 111 store the new item number, 103/104 rebuild a post and store
     * it, and 203/204 rebuild a reply into _boardItemMody and store it. Always returns false.
     */
    @Override
    public boolean processResponse(int cmdType, String _command, String outmode, Map _resParams) {
    	
    	boolean isShow = false;
    	if(outmode.equals("161")) {
    		long parent_bno = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(3), 0);
    		int newReplyCount = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(15), 0);
    		int newSymCount = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(16), 0);

    		if(_boardItemParent != null && _boardItemParent.getRealBNO() == parent_bno) {
    			_boardItemParent.repCnt = newReplyCount;
    			_boardItemParent.symCnt = newSymCount;
    		}
    		
    	}else if(outmode.equals("211")) {
			_addedItemNo = ProtocolTools.getLongValue(_resParams, "PL1", 0);
		} else if(outmode.equals("111")){
    		_addedItemNo = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(3), 0);
		} else if(outmode.equals("103")
    			|| outmode.equals("104")){
			
			long bno = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(3), 0);
			int newReplyCount = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(15), 0);
			int newSymCount = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(16), 0);
			
			int issym = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(38), 0);
			int mver = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(41), 0);	
			
			String tmpScreen = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(2));
			long uopk = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(11), 0);
			long udpk = ProtocolTools.getLongValue(_resParams, BoardResponse.getKey(52), 0);
			String phoneNum = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(12));
			String uname = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(13));
			// Times arrive in seconds and are stored in milliseconds.
			long cTime = ProtocolTools.getLongValue(_resParams, "PI1", 0);
			cTime = cTime*1000;
			String postImgKeys = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(25));
			// The thumbnail count is clamped to between 0 and the number of thumbnail keys, so a
			// bad count cannot index past KEY_THUMB.
			int ithumbs = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(19), 0);
			ithumbs = Math.max(0, Math.min(ithumbs, BoardResponse.KEY_THUMB.length));
			int hasLocation = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(26), 0);
    		String lat = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(27));
    		String lon = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(28));
    		
    		int bType = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(36), 0);
    		int isShare = ProtocolTools.getIntValue(_resParams, BoardResponse.getKey(37), 0);
    		
			String locName = null;
    		if(hasLocation == 1) {//현재 좌표
    			locName = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(45));
    		}
    		
    		String targetPks = ProtocolTools.getStringValue(_resParams, BoardResponse.getKey(51));
    		
			long bnoAD = -1;
			// Board types of 90 and above carry an extra number in PL1.
			if(bType >= 90) {
				//추가적인 정보
				bnoAD = ProtocolTools.getLongValue(_resParams, "PL1", -1);
			}
			String sfileDnInfo = ProtocolTools.getStringValue(_resParams, "PS1");
			if(sfileDnInfo != null && sfileDnInfo.length() == 0)
				sfileDnInfo = null;
			
			
			long mTime = ProtocolTools.getLongValue(_resParams, "PI2", 0);
			mTime *= 1000;
			int timerSet = ProtocolTools.getIntValue(_resParams, "PI3", 0);
			
			int qsexists = ProtocolTools.getIntValue(_resParams, "PI4", 0);

			String isWifi = ProtocolTools.getStringValue(_resParams, "PS2");
			String isSecret = ProtocolTools.getStringValue(_resParams, "PS3");
			
			ProtocolTools.getStringValue(_resParams, "PBX1");
			String contents2 = ProtocolTools.getStringValue(_resParams, "PBX2");
			
			long secKeyVer = ProtocolTools.getLongValue(_resParams, "PL2", 0);
			int friendRelation = ProtocolTools.getIntValue(_resParams, "PI6", 0);
			
			String afInfo = ProtocolTools.getStringValue(_resParams, "PS4");
			double latitude = 0.0d;
			double longitude = 0.0d;
			if(hasLocation == 1) {
        			try {
    				latitude = Double.parseDouble(lat);
    				longitude = Double.parseDouble(lon);
    			}catch(Exception e) {
    				e.printStackTrace();
    			}
			}
			
			String[] thumbData = new String[ithumbs];
			byte[][] byteThumbData = new byte[ithumbs][];
			if(ithumbs > 0) {
				for(int i = 0; i < ithumbs; i++) {
					byte[] pdata = ByteUtils.toBytesFromHexString(ProtocolTools.getStringValue(_resParams, BoardResponse.KEY_THUMB[i]));
					byteThumbData[i] = ProtocolTools.convertThumbImage(pdata);
					thumbData[i] = new String(ProtocolTools.convertThumbImage(pdata));
				}
			}
			
			String finalMsg = tmpScreen;
			
			
			// A poster with the user's own phone number but another member key is shown by phone
			// number instead of name.
			if(phoneNum.equals(NMConfiguration.getInstance(this).getPhoneNum()) &&
					uopk != NMConfiguration.getInstance(this).getUOPK()) {
				uname = phoneNum;
			}
			
			
			long targetMoimID=0;//타겟 모임ID
			int encoded=0;
			
			// Secret posts use the encrypted body. With the group's key for the item's key
			// version, the text, thumbnails and file info are decoded; if decoding fails or no key
			// or group is found, the item is marked encoded and its thumbnails are dropped.
			if("Y".equals(isSecret) ) {//시크릿 룸
				finalMsg = contents2;
				targetMoimID = BoardTools.getTargetMoimID4TargetPks(this, targetPks);//타겟 pks를 이용해 타겟 모임id를 추출한다.
				if(targetMoimID > 0) {
					try {
						// 현재 키의 형태를 가져온다.
						MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(this, -1, targetMoimID, secKeyVer);
						String decMsg = MoimTools.decodeMsg(contents2, moimSecKeysItem.getSecretKey());
						if(ithumbs > 0) {
							BoardTools.decodeThumbInfos(this, moimSecKeysItem.getSecretKey(), postImgKeys, thumbData, byteThumbData);
						}
						
						if(sfileDnInfo != null) {
							sfileDnInfo = BoardTools.decodeSFileDnInfo(this, moimSecKeysItem.getSecretKey(), sfileDnInfo);
						}
						
						
						if(decMsg != null) {//해독 성공
							finalMsg = decMsg;
							encoded = 0;
						} else {
							encoded = 1;
							
							mver = 0;
							postImgKeys = "";
							ithumbs= 0;
							thumbData = new String[ithumbs];
						}
						
					}catch(Exception e) {
						encoded = 1;
						targetMoimID = 0;
						
						mver = 0;
						postImgKeys = "";
						ithumbs = 0;
						thumbData = new String[ithumbs];
					}
				} else {
					encoded = 1;
					targetMoimID = 0;
					
					mver = 0;
					postImgKeys = "";
					ithumbs = 0;
					thumbData = new String[ithumbs];
				}
			}
			
			
			if(thumbData != null && thumbData.length > 0) {
				BoardTools.decodeThumbSchedule(this, targetMoimID, postImgKeys, thumbData);
			}
			
			BoardItem bi = new BoardItem(
					bno,finalMsg, 
					uopk,udpk, uname, phoneNum,
					cTime, newReplyCount, newSymCount,
					ithumbs,postImgKeys,thumbData,
					hasLocation,latitude,
					longitude,isShare,
					issym,
					mver,locName);
			bi.targetPks = targetPks;
			bi.bType = bType;
			bi.bnoAD = bnoAD;
			bi.sfileDnInfo = sfileDnInfo;
			
			bi.modifyTime = mTime;
			bi.timerSet = timerSet;
			bi.qsExists = qsexists;
			
			bi.wifiTags = isWifi;
			bi.isSecret = isSecret;
			bi.targetMoimID = targetMoimID;
			bi.encoded = encoded;
			bi.secKeyVer = secKeyVer;
			bi.friendRelation = friendRelation;
			// Profile info reads "hidden;hexImage;hexThumb"; malformed data is ignored.
			if(afInfo != null) {
				try {
					String[] afInfos = afInfo.split(";",10);
					
					int __hiddenProfile = Integer.parseInt(afInfos[0]);
					String __afImg = new String(ByteUtils.toBytesFromHexString(afInfos[1]));
					String __afThumb = new String(ByteUtils.toBytesFromHexString(afInfos[2]));
					
					bi.hiddenProfile = __hiddenProfile;
					bi.afImg = __afImg;
					bi.afThumb = __afThumb;		
				}catch(Exception e) {
					
				}
			}
			// Any stored copy is deleted first, so the post is stored once with the new data.
			MoimDBAdapter.getInstance(this).deleteBoardItem(bno, false);//먼저 지우고 
            if(MoimDBAdapter.getInstance(this).isExistBoardItem(bi.bno) < 0) {
                MoimDBAdapter.getInstance(this).insertBoardItem(bi);
            }
		} else if(outmode.equals("203")
    			|| outmode.equals("204")){
		
			long bno = ProtocolTools.getLongValue(_resParams, "PL1", 0);
			int mver = ProtocolTools.getIntValue(_resParams, "PI2", 0);
			String msg = ProtocolTools.getStringValue(_resParams, "PSX1");
			long uopk = ProtocolTools.getLongValue(_resParams, "PL2", 0);
			long udpk = ProtocolTools.getLongValue(_resParams, "PL3", 0);
			String phoneNum = ProtocolTools.getStringValue(_resParams, "PS1");
			String uname = ProtocolTools.getStringValue(_resParams, "PSX2");
			long cTime = ProtocolTools.getLongValue(_resParams, "PI4", 0);
			cTime = cTime*1000;
			String postImgKeys = ProtocolTools.getStringValue(_resParams, "PS3");
			int share = ProtocolTools.getIntValue(_resParams, "PI1", 0);
			int ithumbs = ProtocolTools.getIntValue(_resParams, "PI3", 0);
			ithumbs = Math.max(0, Math.min(ithumbs, BoardResponse.KEY_THUMB.length));
			
			String sfileDnInfo = ProtocolTools.getStringValue(_resParams, "PS4");
			
			long mTime = ProtocolTools.getLongValue(_resParams, "PI5", 0);
			mTime *= 1000;
			int timerSet = ProtocolTools.getIntValue(_resParams, "PI6", 0);
			int ownerOnly = ProtocolTools.getIntValue(_resParams, "PI7", 0);
			int qsexists = ProtocolTools.getIntValue(_resParams, "PI8", 0);
			
			String isSecret = ProtocolTools.getStringValue(_resParams, "PS6");
			String origContents = ProtocolTools.getStringValue(_resParams, "PBX1");
			long secKeyVer = ProtocolTools.getLongValue(_resParams, "PL4", 0);
			
			int friendRelation = ProtocolTools.getIntValue(_resParams, "PI9", 0);
			String afInfo = ProtocolTools.getStringValue(_resParams, "PS7");
			
			String[] thumbData = new String[ithumbs];
			byte[][] byteThumbData = new byte[ithumbs][];
			if(ithumbs > 0) {
				for(int i = 0; i < ithumbs; i++) {
					String thumbImg = ProtocolTools.getStringValue(_resParams, BoardResponse.KEY_THUMB[i]);
					
					byte[] pdata = ByteUtils.toBytesFromHexString(thumbImg);
					byteThumbData[i] = ProtocolTools.convertThumbImage(pdata);
					thumbData[i] = new String(ProtocolTools.convertThumbImage(pdata));
					
				}
				
			}
			String finalMsg = msg;
			// Replies use the parent post's group for decoding.
			long targetMoimID=_boardItemParent.targetMoimID;//타겟 모임ID
			int encoded=0;
			
			if("Y".equals(isSecret) ) {//시크릿 룸
				finalMsg = origContents;
				if(targetMoimID > 0) {
					try {
						// 현재 키의 형태를 가져온다.
						MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(this, -1, targetMoimID, secKeyVer);
						String decMsg = MoimTools.decodeMsg(origContents, moimSecKeysItem.getSecretKey());
						if(ithumbs > 0) {
							BoardTools.decodeThumbInfos(this, moimSecKeysItem.getSecretKey(), postImgKeys, thumbData, byteThumbData);
						}
						
						if(sfileDnInfo != null) {
							sfileDnInfo = BoardTools.decodeSFileDnInfo(this, moimSecKeysItem.getSecretKey(), sfileDnInfo);
						}
						
						if(decMsg != null) {//해독 성공
							finalMsg = decMsg;
							encoded = 0;
						} else {
							encoded = 1;
							mver = 0;
							postImgKeys = "";
							ithumbs= 0;
							thumbData = new String[ithumbs];
						}
						
					}catch(Exception e) {
						encoded = 1;
						targetMoimID = 0;
						mver = 0;
						postImgKeys = "";
						ithumbs = 0;
						thumbData = new String[ithumbs];
					}
				} else {
					encoded = 1;
					targetMoimID = 0;
					mver = 0;
					postImgKeys = "";
					ithumbs = 0;
					thumbData = new String[ithumbs];
				}
			}
			
			if(thumbData != null && thumbData.length > 0) {
				BoardTools.decodeThumbSchedule(this, targetMoimID, postImgKeys, thumbData);
			}
			
			_boardItemMody = new BoardItem(
					bno,finalMsg, 
					uopk,udpk, uname, phoneNum,
					cTime, 0, 0,
					ithumbs,postImgKeys,thumbData,
					-1,-1.0, 
					-1.0,share, 
					-1, 
					mver,null);
			_boardItemMody.parentbno = _boardItemParent.getRealBNO();
			_boardItemMody.sfileDnInfo = sfileDnInfo;
			_boardItemMody.modifyTime = mTime;
			_boardItemMody.timerSet = timerSet;
			_boardItemMody.ownerOnly = ownerOnly;
			_boardItemMody.qsExists = qsexists;
			
			_boardItemMody.isSecret = isSecret;
			_boardItemMody.targetMoimID = targetMoimID;
			_boardItemMody.encoded = encoded;
			_boardItemMody.secKeyVer = secKeyVer;
			_boardItemMody.friendRelation = friendRelation;
			if(afInfo != null) {
				try {
					String[] afInfos = afInfo.split(";",10);
					
					int __hiddenProfile = Integer.parseInt(afInfos[0]);
					String __afImg = new String(ByteUtils.toBytesFromHexString(afInfos[1]));
					String __afThumb = new String(ByteUtils.toBytesFromHexString(afInfos[2]));
					
					_boardItemMody.hiddenProfile = __hiddenProfile;
					_boardItemMody.afImg = __afImg;
					_boardItemMody.afThumb = __afThumb;		
				}catch(Exception e) {
					
				}
			}
		    // A modified reply (204) replaces its stored row.
		    if(outmode.equals("204")) {//수정된 댓글은 삭제하고 다시 넣어준다.
		        MoimDBAdapter.getInstance(this).deleteAnyTable("BoardReply", "_id=?", new String[] {Long.toString(bno)});
		    }
            
            MoimDBAdapter.getInstance(this).insertBoardReplyItem(_boardItemMody);
		}
		
    	return isShow;
    }

    /**
     * Handles results from GpsHelper, the attachment downloader and the board requests. Board
     * results are keyed by the request mode in strData[0], with result code "0" in strData[1]
     * meaning success and the message in strData[2]. Always returns false.
     */
    @Override
    public boolean updateUI(int cmdType , String... strData)
    {
        if (strData != null)
        {
            if (cmdType == CMDTYPE_GPS)
            {
                if (strData[1].equals("0"))                            //success
                {
                    // A fix arrives as latitude, longitude and place name; without a name a "no
                    // info" label is shown.
                    _gpsLocation = new String[]{ strData[2], strData[3], strData[4] };

                    if (_gpsLocation[2] != null && _gpsLocation[2].length() > 0)
                        setLocationInfo(true, _gpsLocation[2]);
                    else
                        setLocationInfo(true, getString(R.string.msg_gps_hasnoinfo));
                }
                else
                    setLocationInfo(true, getString(R.string.msg_gps_hasnoinfo));
            }
            else if (strData[0].equals("dn_longtext"))
            {
                String morefile = NMConfiguration.getInstance(this).getNearFileTmpPath() + File.separator +
                        BoardItem.getCacheFileName(_boardItemMody.getRealBNO(), _boardItemMody.parentbno, _boardItemMody.longTextFileId, null);
                // The downloaded long text is merged into the content and shown in the memo box.
                if (new File(morefile).exists())
                {
                    _boardItemMody.contents = BoardTools.makeMoreText(this, -1, _boardItemMody.contents, _boardItemMody.getRealBNO(), morefile, null).toString();
                    _edMemo.setText(_boardItemMody.contents);
                }
            }
            else if (strData[0].equals("dn_vcard"))
            {
                ArrayList<ContactItem> arrItem = new ArrayList<ContactItem>();
                parseVCardFile(_vcardInfo4Download.vardFile, arrItem);

                ContactItem[] citems = arrItem.toArray(new ContactItem[0]);

                Intent data = new Intent();
                data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                data.putExtra("_execMode", EXEC_ADDRS_SENDADDRINCHAT);
                data.putExtra("roomID", -1);
                data.putExtra("_selItems", citems);
                data.putExtra("_retMsg", _vcardInfo4Download.title);
                data.putExtra("_groupType", _vcardInfo4Download.grouptype);

                addContacts(data, _batf4Download);
            }
            else
            {
                int _cmd = -1;
                try
                {
                    _cmd = Integer.parseInt(strData[0]);
                }
                catch(Exception  ex) { }

	            switch(_cmd)
                {
                    // reply results
                    case 211:
	                case 215:
                        if (strData[1].equals("0"))                            //success
                        {
                            // On success the timer becomes the default and, when the shared files
                            // were replaced ("-2" on a modify), the old local shared group is
                            // deleted.
                            NMConfiguration.getInstance(this).setLastBoardTimerSet(_timerSet);
                            NMConfiguration.getInstance(this).save();

                            if (_sg_seq.equals("-2") && _cmd == 215)
                                MoimDBAdapter.getInstance(this).deleteSGroup(_boardItemMody.sgroup_id);

                            // The caller gets the parent post plus the modified reply, or the new
                            // reply's number.
                            Intent it = new Intent();
                            it.putExtra("retBoardItem", _boardItemParent);
                            if (_cmd == 215)
                                it.putExtra("retBoardItemReply", _boardItemMody);
                            else
                                it.putExtra("addedItemNo", _addedItemNo);
                            setResult(Activity.RESULT_OK, it);

                            finish();
                        }
                        else
                        {
                            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
                            customBuilder.setTitle(R.string.lb_reply_write).setMessage(strData[2]).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            customBuilder.create().show();
                            Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
                            btnRight.setEnabled(true);
                        }
                        break;
                    // contents write results
                    case 111:
                    case 115:
                        if (strData[1].equals("0"))                            //success
                        {
                            NMConfiguration.getInstance(this).setLastBoardTimerSet(_timerSet);
                            NMConfiguration.getInstance(this).save();

                            if (_sg_seq.equals("-2") && _cmd == 115)
                                MoimDBAdapter.getInstance(this).deleteSGroup(_boardItemMody.sgroup_id);

                            // SNS sharing after a post: the SNS id is saved as the last used type
                            // and the item number is AES/ECB encrypted into a token for the share
                            // link.
                            if (_writeSnsShare || (_quickMenuTargetsSelectedIndex == 5 && _subMenuSns > 0))
                            {
                                int checkSnsId = 0;

                                if (_writeSnsShare)
                                {
                                    checkSnsId = (int)_quickMenuTargets.getActionItem(_quickMenuTargetsSelectedIndex).getActionId();
                                }
                                else if (_execMode == EXEC_BOARDWRITE_NEW || _execMode == EXEC_BOARDWRITE_MODIFY)
                                    checkSnsId = _subMenuSns;

                                NMConfiguration.getInstance(this).setLastSnsShareType( checkSnsId );
                                NMConfiguration.getInstance(this).save();

                                String enKey = null;
                                try {
                                    AESCryptS aes = new AESCryptS("SHARE_KEY_PLACEH");
                                    aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                                    if (_boardItemMody != null)
                                        enKey = aes.encodeString(String.valueOf(_boardItemMody.bno));
                                    else
                                        enKey = aes.encodeString(String.valueOf(_addedItemNo));
                                } catch (Exception e1) { e1.printStackTrace(); }
                                String postURL = "http://app-server.example/share/" + NMConfiguration.getInstance(this).getSlanguageCode() + "/" + enKey + "\n";
                                String content = "";

                                if (_boardItemMody != null)
                                    content = makeInviteMessage(_boardItemMody.bno, false, false);
                                else
                                    content = makeInviteMessage(_addedItemNo, false, false);

                                String[] imgInfo = null;
                                if (_firstImgInfo != null && _firstImgInfo.length > 2)
                                {
                                    try {
                                        AESCryptS aes = new AESCryptS("IMAGE_KEY_PLACEH");
                                        aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                                        String encodeFileSeq = aes.encodeString("0000000000" + _firstImgInfo[0]);
                                        String BIT4SNS_URL = "http://app-server.example/moim_admin/BIT4SNS?I=" + encodeFileSeq;
                                        int nImgw = Integer.parseInt(_firstImgInfo[1]);
                                        int nImgh = Integer.parseInt(_firstImgInfo[2]);
                                        // The image preview is scaled so its longer side is at
                                        // most 300 while keeping the ratio: 1200x800 becomes
                                        // 300x200 and 600x900 becomes 200x300.
                                        if (nImgw >= nImgh && nImgw > 300)
                                        {
                                            nImgh = nImgh * 300 / nImgw;
                                            nImgw = 300;
                                        }
                                        else if (nImgw < nImgh && nImgh > 300)
                                        {
                                            nImgw = nImgw * 300 / nImgh;
                                            nImgh = 300;
                                        }

                                        imgInfo = new String[3];
                                        imgInfo[0] =  BIT4SNS_URL;
                                        imgInfo[1] =  String.valueOf(nImgw);
                                        imgInfo[2] =  String.valueOf(nImgh);
                                    }
                                    catch (Exception ex) { }
                                }

                                // The social network gets the token alone; every other SNS gets
                                // the full link.
                                if (checkSnsId == QUICK_MENU_SNS_FACEBOOK)
                                    AndroidTools.sendSnsUrlMessage(this, checkSnsId, content, enKey, imgInfo);
                                else
                                    AndroidTools.sendSnsUrlMessage(this, checkSnsId, content, postURL, imgInfo);

                                onActivityResult(100, Activity.RESULT_OK, null);
                                return true;
                            }
                            else if(_cmd == 111 && _quickMenuTargetsSelectedIndex == 7 && _targetAllUserFromOEMAddr.size() > 0
                                    ||  _cmd == 111 && _targetNotRegUser.size() > 0)
                            {
                                AndroidTools.showCustomDialog(this, 9002, 909, getString(R.string.msg_sharenotify_notreguser), this);
                            }
                            else
                            {
                                if (NeMoimActivity.getInstance() == null)
                                {
                                    Intent it = new Intent(this, com.melrenia.nearbig.NeMoimActivity.class);
                                    startActivity(it);
                                }
                                else
                                    setResult(Activity.RESULT_OK);

                                finish();
                            }
                        }
                        else
                        {
                            showMessage(strData[2]);
                            Button btnRight = (Button)findViewById(R.id.ctbar_btnright);
                            btnRight.setEnabled(true);
                        }
                        break;
                }
            }
        }
        return false;
    }

    /**
     * In quick mode, back cancels the screen with RESULT_CANCELED.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // If the back button is pressed
        if (_quickMode && keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * A dialog with one OK button, used for errors the user must acknowledge.
     */
    private void showMessage(String msg){
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
        customBuilder.setMessage(msg).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customBuilder.create().show();
    }

    /**
     * Builds the invite text from _contentsInfo. The first present key among 11, 21, 4, 5, 2, 1
     * and 31 chooses the wording. The memo (key 0) is the fallback, cut to 8 for SMS, or else is
     * appended in brackets cut to 100 when not sending SMS. With bIncludeURL the encrypted share
     * link is added on a new line.
     */
    private String makeInviteMessage(long key, boolean isSMS, boolean bIncludeURL)
    {
        String inviteMsg = null;
        String url = "";

        if (bIncludeURL) {
            String enKey = null;
            try {
                AESCryptS aes = new AESCryptS("SHARE_KEY_PLACEH");
                aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                enKey = aes.encodeString(String.valueOf(key));
            } catch (Exception e) {

                e.printStackTrace();
            }
            url = "http://app-server.example/share/" + NMConfiguration.getInstance(this).getSlanguageCode() + "/" + enKey + "\n";
        }

        if (_contentsInfo.containsKey(11))
            inviteMsg = getString(R.string.msg_shareinvite_msgext, _contentsInfo.get(9000), _contentsInfo.get(9001), _contentsInfo.get(11));
        else if (_contentsInfo.containsKey(21))
            inviteMsg = getString(R.string.msg_shareinvite_msgext, _contentsInfo.get(9002), _contentsInfo.get(9003), _contentsInfo.get(21));
        else if (_contentsInfo.containsKey(4))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(4));
        else if (_contentsInfo.containsKey(5))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(5));
        else if (_contentsInfo.containsKey(2))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(2));
        else if (_contentsInfo.containsKey(1))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(1));
        else if (_contentsInfo.containsKey(31))
            inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(31));


        if(_contentsInfo.containsKey(0)) {
            if(inviteMsg == null) {
                if(isSMS) {
                    inviteMsg = getString(R.string.msg_shareinvite_sms, ToolTip.cutToWidth(_contentsInfo.get(0), 8, true));
                }else {
                    inviteMsg = getString(R.string.msg_shareinvite_sms, _contentsInfo.get(0));

                }

            }  else if (!isSMS && _contentsInfo.get(0).trim().length() > 0) {
                inviteMsg += "\n[" + ToolTip.cutToWidth(_contentsInfo.get(0), 100, true) + "]";
            }
        }

        if (bIncludeURL)
            inviteMsg += "\n" + url;

        return inviteMsg;
    }

    /**
     * Handles the share-type selector (9498) and the big-video (2) and invite (909) dialogs. In
     * the selector -2 attaches images, 0 to 3 start a cloud upload after 250 ms, and any other
     * choice attaches files. Button 1 confirms a dialog; any other button on the invite dialog
     * just closes the screen.
     */
    @Override
    public void onDialogButtonClick(int id, int btnType)
    {
        if (id == 9498){
            switch (btnType) {
                case -2:
                    extraCloudTarget = -2;
                    addExtraImage(arrExtraFilePath.toArray(new String[0]));
                    break;
                case 0:
                    final Intent iG = new Intent(this, GoogleDriveLinkActivity4Direct.class);
                    iG.putExtra("_cloudDirectUploadItem", arrExtraFilePath);
                    Handler handlerG = new Handler();
                    handlerG.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(iG, REQUEST_CODE_EXTRA_CLOUD);
                        }
                    }, 250);
                    break;
                case 1:
                    final Intent iD = new Intent(this, DropBoxLinkActivity4Direct.class);
                    iD.putExtra("_cloudDirectUploadItem", arrExtraFilePath);
                    Handler handlerD = new Handler();
                    handlerD.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(iD, REQUEST_CODE_EXTRA_CLOUD);
                        }
                    }, 250);
                    break;
                case 2:
                    final Intent iO = new Intent(this, OneDriveLinkActivity4Direct.class);
                    iO.putExtra("_cloudDirectUploadItem", arrExtraFilePath);
                    Handler handlerO = new Handler();
                    handlerO.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(iO, REQUEST_CODE_EXTRA_CLOUD);
                        }
                    }, 250);
                    break;
                case 3:
                    final Intent iY = new Intent(this, YouTubeLinkActivity.class);
                    iY.putExtra("_cloudDirectUploadItem", arrExtraFilePath);
                    Handler handlerY = new Handler();
                    handlerY.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(iY, REQUEST_CODE_EXTRA_CLOUD);
                        }
                    }, 250);
                    break;
                default:
                    addExtraEtc(arrExtraFilePath);
                    break;
            }
        }else if (btnType == 1) {
            // The big video is attached as a shared file by its file path.
            if (2 == id && _adVideo2SFile != null) {
                String filepath = AndroidTools.getFilePathFromContentUri(_adVideo2SFile.data.getData(), getContentResolver());
                ArrayList<String> fileList = new ArrayList<String>();
                fileList.add(filepath);
                Intent sdata = new Intent();
                sdata.putExtra("com.syravio.androidfilebrowser.filePathRet", fileList);
                addSharedFiles(sdata, null);
            }
            else if (id == 909) {
                // The invite SMS goes to every address-book target for index 7, otherwise to the
                // unregistered targets.
                Intent itsms = new Intent(this, NewMoimInputActivity.class);
                itsms.putExtra("_execMode", NewMoimInputActivity.EXCE_MODE_SENDSMS);
                if (_quickMenuTargetsSelectedIndex == 7)
                    itsms.putParcelableArrayListExtra("_members", _targetAllUserFromOEMAddr);
                else
                    itsms.putParcelableArrayListExtra("_members", _targetNotRegUser);
                itsms.putExtra("sms_body", makeInviteMessage(_addedItemNo, true, true));
                itsms.putExtra("_addExtra", false);
                startActivityForResult(itsms, 909);
            }
        }
        else {
            if (id == 909) {
                if (NeMoimActivity.getInstance() == null) {
                    Intent it = new Intent(this, com.melrenia.nearbig.NeMoimActivity.class);
                    startActivity(it);
                } else
                    setResult(Activity.RESULT_OK);

                finish();
            }
        }
    }

    @Override
    public void onDialogCancel() {

    }

    /**
     * Adds one image whose path is the intent action. A passed BIAttachFile is recorded by path,
     * and a later add of the same path without one reuses it, so an image kept through an edit is
     * not uploaded again.
     */
    private void addImage(Intent data, BIAttachFile baf) {
        String imgPath = data.getAction();
        if (baf != null && !_imgMody.containsKey(imgPath))
            _imgMody.put(data.getAction(), baf);
        else if (baf == null && _imgMody.containsKey(imgPath))
            baf = _imgMody.get(imgPath);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (_llAttachesImageLL.getChildCount() == 0)
            findViewById(R.id.llAttachesImage).setVisibility(View.VISIBLE);

        LinearLayout llimg = (LinearLayout) layoutInflater.inflate(R.layout.board_write_image, null);
        BWAttachData att = new BWAttachData(AttachFileInfo.TYPE_IMAGE, data, llimg, baf);
        ImageView ivimg = (ImageView) llimg.findViewById(R.id.ivMemoThumb);

        ivimg.setImageBitmap(ImageUtils.SafeDecodeBitmapFile(Uri.parse(data.getAction()).getPath(), 200));
        Button btnDelAtt = (Button) llimg.findViewById(R.id.btnDelete);
        btnDelAtt.setTag(att);
        btnDelAtt.setOnClickListener(this);
        llimg.setTag(att);

        _llAttachesImageLL.addView(llimg);
        _attachFiles.add(att);
        _cntAttachImage++;
    }


	/**
	 * Adds the first path of the result to the other-files group. The group is created once, with
	 * its own path list in the intent; duplicate paths are ignored.
	 */
	private void addEtcFiles(Intent data, BIAttachFile baf) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ArrayList<String> sfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
		String filePath = sfileList.get(0);

		if(_llAttachesETCFile == null) {
			_llAttachesETCFile = (LinearLayout) layoutInflater.inflate(R.layout.board_item_attach, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			_llAttachesETCFile.setLayoutParams(params);
			
			TextView tvLabel = (TextView) _llAttachesETCFile.findViewById(R.id.tvLabel);
			tvLabel.setText(R.string.lb_bitem_etc);

			_llAttachesOther.addView(_llAttachesETCFile);

			data.removeExtra("com.syravio.androidfilebrowser.filePathRet");
			ArrayList<String> sfileListF = new ArrayList<String>();
			sfileListF.add(filePath);
			data.putExtra("com.syravio.androidfilebrowser.filePathRet", sfileListF);
			
			BWAttachData att = new BWAttachData(AttachFileInfo.TYPE_FILE, data, _llAttachesETCFile, baf); 
			_attachFiles.add(att);
			
			Button btnDelete = (Button) _llAttachesETCFile.findViewById(R.id.btnDelete);
			btnDelete.setTag(att);
		} else {
			Button btnDelete = (Button) _llAttachesETCFile.findViewById(R.id.btnDelete);
			BWAttachData att = (BWAttachData) btnDelete.getTag();
			ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
			
			if(sfileListF.contains(filePath)) return;	// 이미 포한되어 있음 추가하지 않는다
			
			// 추가!
			sfileListF.add(filePath);
		}
		
		LinearLayout llsfile = (LinearLayout) _llAttachesETCFile.findViewById(R.id.llContentsView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_row),
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);
		
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		long myUopk = NMConfiguration.getInstance(this).getUOPK();
		long myUdpk = NMConfiguration.getInstance(this).getUDPK();

		FileItem fitem = FileItem.fromFile(filePath, myUopk, myUdpk, 0);
		View vv = BoardTools.makeSFileUI(this, layoutInflater, dba, myUopk, 
				1, fitem, null, null, this, false, 0);
		
		// 태그: 첨부유형 + 구분자 + 파일경로
		vv.setTag("0\b\f\t" + filePath);
		llsfile.addView(vv, params);
	}

	// SharedFile 전용이다!
	private void addSharedFiles(Intent data, BIAttachFile baf) {
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ArrayList<String> sfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
		if(sfileList == null || sfileList.size() == 0) return;
		
		int usePreviewImage = data.getIntExtra("ezgallery.return.usethumb", 0);

		ArrayList<String> sfileListFiltered;
		if(_llAttachesSFile == null) {
			_llAttachesSFile = (LinearLayout) layoutInflater.inflate(R.layout.board_item_attach, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_witem_margin_left), 0, 
					getResources().getDimensionPixelSize(R.dimen.board_witem_margin_right), 0);
			_llAttachesSFile.setLayoutParams(params);
			
			TextView tvLabel = (TextView) _llAttachesSFile.findViewById(R.id.tvLabel);
			tvLabel.setText(R.string.lb_bitem_sfl);

			_llAttachesOther.addView(_llAttachesSFile);

			if(sfileList.size() > 100) {
				for(int i = sfileList.size() -1; i >= 100; i--) {
					sfileList.remove(i);
				}
				
				// 한정개수를 넘어 첨부가 진행됬다는 메세지를 표시해 줌
				ShowMessage(getString(R.string.msg_error_board_maxattach, 
						getString(R.string.lb_common_sharedfile), 100));
			}
						
			BWAttachData att = new BWAttachData(AttachFileInfo.TYPE_SHAREFILE, data, _llAttachesSFile, baf); 
			_attachFiles.add(att);
			
			Button btnDelete = (Button) _llAttachesSFile.findViewById(R.id.btnDelete);
			btnDelete.setTag(att);
			
			sfileListFiltered = sfileList;
		} else {
			Button btnDelete = (Button) _llAttachesSFile.findViewById(R.id.btnDelete);
			BWAttachData att = (BWAttachData) btnDelete.getTag();
			ArrayList<String> sfileListF = att.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
			
			// 중복제거
			sfileListFiltered = new ArrayList<String>();
			int cntExistFile = sfileListF.size();
			int cntShareFile = cntExistFile;
			if (cntExistFile < 100) {
				for (int i = 0; i < sfileList.size(); i++) {
					if(cntShareFile >= 100) {
						ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_sharedfile), 100));
						break;
					}
						
					if(!sfileListF.contains(sfileList.get(i))) {
						sfileListF.add(sfileList.get(i));
						sfileListFiltered.add(sfileList.get(i));
						cntShareFile ++;
					}
				}
			} else {
				ShowMessage(getString(R.string.msg_error_board_maxattach, getString(R.string.lb_common_sharedfile), 100));
			}
		}
		
		LinearLayout llsfile = (LinearLayout) _llAttachesSFile.findViewById(R.id.llContentsView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_row),
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);
		
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		long myUopk = NMConfiguration.getInstance(this).getUOPK();
		long myUdpk = NMConfiguration.getInstance(this).getUDPK();
		for(String sfile : sfileListFiltered) {
			FileItem fitem = FileItem.fromFile(sfile, myUopk, myUdpk, usePreviewImage);
			if(fitem.fileSize <= 0) {
				String msg = String.format(getString(R.string.msg_error_invalidfile), fitem.fileName);
				ShowMessage(msg);
				continue;
			}
			
			View vv = BoardTools.makeSFileUI(this, layoutInflater, dba, myUopk, 
					1, fitem, null, null, this, false, 0);
			// The tag marks a shared-file row (11) and its path for deletion.
			vv.setTag("11\b\f\t" + sfile);
			if(fitem.bitmapThumb != null) {
				_useThumbSFileList.put(sfile, fitem.bitmapThumb);
			}
			
			llsfile.addView(vv, params);
		}
	}

	/**
	 * Adds the paths returned by the picker as images until 9 are attached; missing or empty files
	 * get a message.
	 */
	private void addImages(Intent data) {
		// 첫 이미지일 때 이미지 영역과 편집 링크를 표시
		if(_llAttachesImageLL.getChildCount() == 0) {
			findViewById(R.id.llAttachesImage).setVisibility(View.VISIBLE);
			TextView tvEditImage = (TextView) findViewById(R.id.tvImageEdit);
			tvEditImage.setText(Html.fromHtml("<a href=\"#\">" + getString(R.string.lb_common_editing) + "</a>"));
			tvEditImage.setOnClickListener(this);
		}
		
		String[] all_path = data.getStringArrayExtra("ezgallery.return.paths");
		for(String imgpath : all_path) {
			File fileAtt = new File(imgpath);
			
			if(fileAtt.exists() && fileAtt.length() > 0) {
				if(_cntAttachImage >= 9) {
					ShowMessage(getString(R.string.msg_error_maxattachfile));
					return;
				}
				addImage(new Intent(imgpath), null);
			} else {
				String msg = String.format(getString(R.string.msg_error_invalidfile), fileAtt.getName());
				ShowMessage(msg);
			}
		}
	}

	/**
	 * Adds a calendar entry built from the "iCalendar" field string, and increases the calendar
	 * count.
	 */
	private void addCalendar(Intent data, BIAttachFile baf) {

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		String ical = data.getStringExtra("iCalendar");
		LinearLayout llcal = (LinearLayout) layoutInflater.inflate(R.layout.board_item_calendar, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 5, 10, 2);
		params.gravity = Gravity.CENTER;
		llcal.setLayoutParams(params);
		llcal.setVisibility(View.VISIBLE);
						
		BWAttachData att = new BWAttachData(AttachFileInfo.TYPE_CALENDAR, data, llcal, baf);
		Button btnDelAtt = (Button) llcal.findViewById(R.id.btnDelete);
		btnDelAtt.setTag(att);
		btnDelAtt.setOnClickListener(this);
		btnDelAtt.setVisibility(View.VISIBLE);
		
		BoardTools.setVCalendarInfo(ical, (TextView) llcal.findViewById(R.id.tvYear),
				(TextView) llcal.findViewById(R.id.tvDate), (TextView) llcal.findViewById(R.id.tvCalInfo));
		
		_llAttachesOther.addView(llcal);
		_attachFiles.add(att);

		_cntAttachCalendar ++;
	}
	
	
	/**
	 * Adds contacts to the contact group. The first call creates the group and a member map stored
	 * in the group's intent, which the uploader later reads; later calls reuse that map. The
	 * picked members are removed from the incoming intent.
	 */
	private void addContacts(Intent data, BIAttachFile baf) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Parcelable[] addMembs = data.getParcelableArrayExtra("_selItems");
		data.removeExtra("_selItems");

		LinearLayout llcard;
		HashMap<Long, BaseMember> _contactItems;
		
		if(_llAttachesVCard == null) {
			// add
			_llAttachesVCard = (LinearLayout) layoutInflater.inflate(R.layout.board_item_attach, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			_llAttachesVCard.setLayoutParams(params);
			
			TextView tvLabel = (TextView) _llAttachesVCard.findViewById(R.id.tvLabel);
			tvLabel.setText(R.string.lb_bitem_vcd);

			_llAttachesOther.addView(_llAttachesVCard);
			
			_contactItems = new HashMap<Long, BaseMember>();
			data.putExtra("_contactItems", _contactItems);
			
			BWAttachData att = new BWAttachData(AttachFileInfo.TYPE_CONTACT, data, _llAttachesVCard, baf);
			_attachFiles.add(att);

			Button btnDelAtt = (Button) _llAttachesVCard.findViewById(R.id.btnDelete);
			btnDelAtt.setVisibility(View.VISIBLE);
			btnDelAtt.setTag(att);
			btnDelAtt.setOnClickListener(this);
			
			llcard = (LinearLayout) _llAttachesVCard.findViewById(R.id.llContentsView);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params2.setMargins(10, 5, 10, 2);
			llcard.setLayoutParams(params2);
		} else {
			Button btnDelete = (Button) _llAttachesVCard.findViewById(R.id.btnDelete);
			BWAttachData att = (BWAttachData) btnDelete.getTag();

			if(addMembs != null && addMembs.length > 0) {
				att.baf = null;
			}
			
			llcard = (LinearLayout) _llAttachesVCard.findViewById(R.id.llContentsView);

			_contactItems = (HashMap<Long, BaseMember>) att.data.getSerializableExtra("_contactItems");

			att.baf = baf;
		}
		
		String retMsg = data.getStringExtra("_retMsg");

		ProtocolTools.makeVCardUI4Write(this, layoutInflater, _viewWidth, addMembs, retMsg, _contactItems, llcard);
	}
	
	/**
	 * Adds one cloud file to the cloud group, creating the group and its item list on first use,
	 * and increases the cloud count.
	 */
	private void addCloudItem(FileItem fitem, BIAttachFile baf) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(_llAttachesCloud == null) {
			_llAttachesCloud = (LinearLayout) layoutInflater.inflate(R.layout.board_item_attach, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_witem_margin_left), 0, 
					getResources().getDimensionPixelSize(R.dimen.board_witem_margin_right), 0);
			_llAttachesCloud.setLayoutParams(params);
			
			TextView tvLabel = (TextView) _llAttachesCloud.findViewById(R.id.tvLabel);
			tvLabel.setText(R.string.lb_bitem_cdf);

			_llAttachesOther.addView(_llAttachesCloud);

			ArrayList<FileItem> clditems = new ArrayList<FileItem>();
			clditems.add(fitem);

			Intent cloud_datai = new Intent();
			cloud_datai.putExtra("_cloudFileItem", clditems);

			BWAttachData att = new BWAttachData(AttachFileInfo.TYPE_CLOUDFILE, cloud_datai, _llAttachesCloud, baf); 
			_attachFiles.add(att);
			
			_cntAttachCloudFile ++;
			
			Button btnDelete = (Button) _llAttachesCloud.findViewById(R.id.btnDelete);
			btnDelete.setTag(att);
		} else {
			Button btnDelete = (Button) _llAttachesCloud.findViewById(R.id.btnDelete);
			BWAttachData att = (BWAttachData) btnDelete.getTag();
			ArrayList<FileItem> clditems = att.data.getParcelableArrayListExtra("_cloudFileItem");
			clditems.add(fitem);
			
			_cntAttachCloudFile ++;
			
			att.baf = baf;
		}
		
		LinearLayout llsfile = (LinearLayout) _llAttachesCloud.findViewById(R.id.llContentsView);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(getResources().getDimensionPixelSize(R.dimen.board_item_margin_left), 
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_row),
						getResources().getDimensionPixelSize(R.dimen.board_item_margin_right), 0);
		

		View vv = BoardTools.makeCloudUI(this, layoutInflater, fitem, null, null, this);
		
		llsfile.addView(vv, params);
	}
	

	/**
	 * Shows the location label. With a named fix it becomes a clickable link that opens the map;
	 * otherwise a non-empty text is shown plainly and an empty one hides the label.
	 */
	private void setLocationInfo(boolean bSetWifi, String gpsInfo) {
		boolean isLink = false;
		if(_useGPS == 1 && _gpsLocation[2] != null
				&& _gpsLocation[2].length() > 0) {
			isLink = true;
		}
		
		TextView tvLoc = (TextView) findViewById(R.id.textviewLocation);

		if(isLink) {
			if(gpsInfo != null && gpsInfo.length() != 0) {
				if(bSetWifi) {
					// WIFI정보 추가
					String[] wifiinfo = null;
					if(wifiinfo != null && wifiinfo[1] != null && wifiinfo[1].length() > 0) {
						tvLoc.setText(BoardTools.getLinkedDisplay4BoardwriteLocation(this, _gpsInfoClickListener, wifiinfo[1], gpsInfo));
					} else {
						tvLoc.setText(BoardTools.getLinkedDisplay4BoardwriteLocation(this, _gpsInfoClickListener, null, gpsInfo));
					}
				} else {
					tvLoc.setText(BoardTools.getLinkedDisplay4BoardwriteLocation(this, _gpsInfoClickListener, null, gpsInfo));
				}

				tvLoc.setMovementMethod(LinkMovementMethod.getInstance());
				tvLoc.setVisibility(View.VISIBLE);
			} else {
				tvLoc.setVisibility(View.GONE);
			}
		} else {
			// 위치정보가 없는경우에는 안보이게 한다.
			if(gpsInfo == null || gpsInfo.length() == 0) {
				tvLoc.setVisibility(View.GONE);
			} else {
				if(bSetWifi) {
					// WIFI정보 추가
					String[] wifiinfo = null;
					if(wifiinfo != null && wifiinfo[1] != null && wifiinfo[1].length() > 0) {
						String tempWifi = "\"wifi " + wifiinfo[1].replaceAll("\"", "") + "\"";
						tvLoc.setText(tempWifi + ", " + gpsInfo);
					} else {
						tvLoc.setText(gpsInfo);
					}
				} else {
					tvLoc.setText(gpsInfo);
				}

				tvLoc.setMovementMethod(null); 
				tvLoc.setVisibility(View.VISIBLE);
			}
		}
	}

	
	/**
	 * Creates the drawer and routes its menu items to onClick.
	 */
	public void resetSlidingMenuButton() {
		slide_me = new SimpleSideDrawer(this);
		View contentV = slide_me.setLeftBehindContentView(R.layout.sliding_menu4bw);
		
		contentV.findViewById(R.id.close).setOnClickListener(this);
		
			contentV.findViewById(R.id.sm_share_item1).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item2).setOnClickListener(this);

			contentV.findViewById(R.id.sm_share_item4).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item5).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item6).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item7).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item8).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item9).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item10).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_item11).setOnClickListener(this);

			contentV.findViewById(R.id.sm_share_citem1).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_citem2).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_citem3).setOnClickListener(this);
			contentV.findViewById(R.id.sm_share_citem4).setOnClickListener(this);
	}

    /**
     * Schedules the long-press check after the system long-press timeout, less the given offset.
     */
    private void postCheckForLongClick(int delayOffset) {
        mHasPerformedLongPress = false;
        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        mHandler.postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout() - delayOffset);
    }

    /**
     * Cancels a pending long-press check.
     */
    private void removeLongPressCallback() {
        if (mPendingCheckForLongPress != null) {
            mHandler.removeCallbacks(mPendingCheckForLongPress);
        }
    }

    /**
     * Long press: the memo box handles it first; only when it does not is the clipboard read (old
     * or new clipboard API by version) and the paste menu shown.
     */
    public boolean performLongClick() {
        if (_pasteMenu == null) {
            _pasteMenu = new QuickAction(BoardWriteActivity.this, 3, false);
            _pasteMenu.addActionItem(new ActionItem(90L, getString(R.string.lb_menu_paste), null));
            _pasteMenu.setOnActionItemClickListener(BoardWriteActivity.this);
        }

        _edMemo.requestFocus();
        _edMemo.post(new Runnable() {
            @Override
            public void run() {
                // Fall back to an own paste menu when the edit text handles no long click
                if (!_edMemo.performLongClick()) {
                    _pasteText = null;
                    if (Build.VERSION.SDK_INT >= 11) {
                        ClipboardManager c_manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (c_manager.hasPrimaryClip()) {
                            ClipData clip = c_manager.getPrimaryClip();
                            _pasteText = clip.getItemAt(0).getText();
                        }
                    } else {
                        android.text.ClipboardManager c_manager = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        if (c_manager.hasText()) _pasteText = c_manager.getText();
                    }
                    if (_pasteText != null) _pasteMenu.show(_edMemo, -1, -1);
                }
            }
        });
        return true;
    }

    /**
     * Starts a preview only when none exists, so a later URL does not replace it.
     */
    @Override
    public void onURLTokenAdded(URL url) {
        if ((url != null) && (linkpv_mainView == null)) {
            textCrawler.makePreview(_linkPreviewCallback, url.toString());
        }
    }

    /**
     * Removes the preview; a null view means none, so getLinkPreview then returns "".
     */
    private void releaseLinkPreview() {
        if (linkpv_mainView != null) {
            _llAttachesOther.removeView(linkpv_mainView);
            linkpv_mainView = null;
        }
    }

    /**
     * Shows another preview image and records its URL and size for getLinkPreview. Prev is
     * disabled on the first image, next on the last, and the counter reads "n / total".
     */
    private void changeImage(final Button previousButton, final Button forwardButton, int newCurrent, final List<String> imgArr, final TextView who_text, final ImageView image_post_set, final String imgUrl, int prevState) {
        linkpv_ImgUrl = imgUrl;
        Glide.with(this)
              .load(imgUrl)
              .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
              .centerCrop()
              .fitCenter()
              .error(R.drawable.image_error)
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation glideAnimation) {
                            linkPreview_imgW = resource.getIntrinsicWidth();
                            linkPreview_imgH = resource.getIntrinsicHeight();

                            image_post_set.setImageDrawable(resource);
                        }
                    });

        linkpv_currentItem = newCurrent;
        if (newCurrent == 0) {
            previousButton.setEnabled(false);
        } else {
            previousButton.setEnabled(true);
        }
        if (newCurrent == (imgArr.size() - 1)) {
            forwardButton.setEnabled(false);
        } else {
            forwardButton.setEnabled(true);
        }

        if (who_text != null) who_text.setText((newCurrent+1) + " / " + imgArr.size());
    }

    /**
     * With the image shown the info takes weight 2; without it, weight 3.
     */
    private void showHideImage(View image, View info, boolean show) {
        if (show) {
            image.setVisibility(View.VISIBLE);

            info.setPadding(5, 5, 5, 5);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        } else {
            image.setVisibility(View.GONE);

            info.setPadding(5, 5, 5, 5);
            info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        }
    }

    private void hideSoftKeyboard() {
        hideSoftKeyboard(_edMemo);
        if (linkpv_edTitle != null) hideSoftKeyboard(linkpv_edTitle);
        if (linkpv_edDescription != null) hideSoftKeyboard(linkpv_edDescription);
    }

    private void hideSoftKeyboard(final EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }
    /**
     * Serializes the preview as "0;url;image;title;description;width;height%", with the texts
     * hex-encoded. The image is empty when the thumbnail was removed. Text still being edited is
     * taken from the editors. Returns "" without a preview.
     */
    private String getLinkPreview() {
        String info = "";
        if (linkpv_mainView != null) {
            if (linkpv_edTitle.getVisibility() == View.VISIBLE)
                linkpv_Title = TextCrawler.extendedTrim(linkpv_edTitle.getText().toString());
            if (linkpv_edDescription.getVisibility() == View.VISIBLE)
                linkpv_Description = TextCrawler.extendedTrim(linkpv_edDescription.getText().toString());
            info = "0;"+ ByteUtils.toHexString(linkpv_Url.getBytes());
            info += ";";
            if (!linkpv_noThumb && (linkpv_ImgUrl != null) && (linkpv_ImgUrl.length() > 0)) info += ByteUtils.toHexString(linkpv_ImgUrl.getBytes());
            info += ";"+ ByteUtils.toHexString(linkpv_Title.getBytes()) + ";"+ ByteUtils.toHexString(linkpv_Description.getBytes());
            info += ";" + linkPreview_imgW +";" + linkPreview_imgH +"%";
        }

        return info;
    }

    /**
     * Fills the preview view: title and description switch to editors on tap and back on Enter,
     * the thumbnail can be removed or browsed, and the close button removes the preview. Empty
     * texts get default labels.
     */
    private void addLinkPreview(LinearLayout wrapper, String sourceUrl, final List<String> images, String title, String description) {
        linkpv_Title = title;
        linkpv_Description = description;
        linkpv_Url = sourceUrl;

        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.link_preview_content, wrapper);
        final LinearLayout info = (LinearLayout) v.findViewById(R.id.info_wrap);
        LinearLayout title_wrap = (LinearLayout) info.findViewById(R.id.title_wrap);
        final ViewGroup thumbnail_options = (ViewGroup) v.findViewById(R.id.thumbnail_options);
        LinearLayout thumbnail_navi = (LinearLayout) v.findViewById(R.id.thumbnail_navi);
        TextView thumb_close = (TextView) thumbnail_options.findViewById(R.id.thumb_close);
        final ImageView image_post_set = (ImageView) v.findViewById(R.id.image_post_set);
        TextView title_close = (TextView) title_wrap.findViewById(R.id.close);
        final TextView titleTextView = (TextView) title_wrap.findViewById(R.id.title);
        linkpv_edTitle = (EditText) title_wrap.findViewById(R.id.input_title);
        TextView urlTextView = (TextView) v.findViewById(R.id.url);
        final TextView descriptionTextView = (TextView) v.findViewById(R.id.description);
        linkpv_edDescription = (EditText) v.findViewById(R.id.input_description);
        final Button prev = (Button) thumbnail_options.findViewById(R.id.post_previous);
        final Button next = (Button) thumbnail_options.findViewById(R.id.post_forward);

        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                titleTextView.setVisibility(View.GONE);
                linkpv_edTitle.setText(TextCrawler.extendedTrim(titleTextView.getText().toString()));
                linkpv_edTitle.setVisibility(View.VISIBLE);
            }
        });
        linkpv_edTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    linkpv_edTitle.setVisibility(View.GONE);
                    linkpv_Title = TextCrawler.extendedTrim(linkpv_edTitle.getText().toString());
                    titleTextView.setText(linkpv_Title);
                    titleTextView.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
                return false;
            }
        });

        descriptionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionTextView.setVisibility(View.GONE);
                linkpv_edDescription.setText(TextCrawler.extendedTrim(descriptionTextView.getText().toString()));
                linkpv_edDescription.setVisibility(View.VISIBLE);
            }
        });
        linkpv_edDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    linkpv_edDescription.setVisibility(View.GONE);
                    linkpv_Description = TextCrawler.extendedTrim(linkpv_edDescription.getText().toString());
                    descriptionTextView.setText(linkpv_Description);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                }
                return false;
            }
        });

        thumb_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkpv_noThumb = true;
                thumbnail_options.setVisibility(View.GONE);
                showHideImage(image_post_set, info, !linkpv_noThumb);
            }
        });

        title_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseLinkPreview();
            }
        });

        prev.setEnabled(false);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkpv_currentItem > 0) {
                    changeImage(prev, next, (linkpv_currentItem - 1), images, null, image_post_set, images.get(linkpv_currentItem - 1), linkpv_currentItem);
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (linkpv_currentItem < (images.size() - 1)) {
                    changeImage(prev, next, (linkpv_currentItem + 1), images, null, image_post_set, images.get(linkpv_currentItem + 1), linkpv_currentItem);
                }
            }
        });

        if (images.size() > 0) {
            thumbnail_options.setVisibility(View.VISIBLE);
            if (images.size() > 1) {
                thumbnail_navi.setVisibility(View.VISIBLE);
            } else {
                thumbnail_navi.setVisibility(View.GONE);
            }

            linkpv_ImgUrl = images.get(0);
            Glide.with(this)
                  .load(images.get(0))
                  .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                  .centerCrop()
                  .fitCenter()
                  .error(R.drawable.image_error)
                  .diskCacheStrategy(DiskCacheStrategy.NONE)
                  .into(new SimpleTarget<GlideDrawable>() {
                            @Override
                            public void onResourceReady(GlideDrawable resource, GlideAnimation glideAnimation) {
                                linkPreview_imgW = resource.getIntrinsicWidth();
                                linkPreview_imgH = resource.getIntrinsicHeight();

                                image_post_set.setImageDrawable(resource);
                            }
                        });
        } else {
            thumbnail_options.setVisibility(View.GONE);
            showHideImage(image_post_set, info, false);
        }

        if (title == null || title.equals("")) title = getString(R.string.lb_mm_msg_title);
        if (description == null || description.equals("")) description = getString(R.string.lb_mm_msg_content);

        titleTextView.setText(title);
        urlTextView.setText(TextCrawler.cannonicalPage(sourceUrl));
        descriptionTextView.setText(description);
    }

    /**
     * Saves a new post. Targets default to all members. A secret target group needs its latest
     * key, longer than one byte, or the save stops. With attachments the uploader sends the post;
     * otherwise it is sent directly with a title of the memo's first 20 bytes.
     */
    private void writeNewBoard() {
        _contentsInfo.clear();
        _firstImgInfo = null;
        if (_targetPks == null) _targetPks = ProtocolTools.getShareFileTargets(0, null, null);

        long targetMoimID = BoardTools.getTargetMoimID4TargetPks(this, _targetPks);
        if ((targetMoimID > 0) && MoimTools.isSecertMoim(this, targetMoimID)) {
            _targetMoimSecKeysItem = MoimTools.getLastMoimSecretKeysItem(this, targetMoimID);
            if ((_targetMoimSecKeysItem == null) || (_targetMoimSecKeysItem.getSecretKey() == null) || (_targetMoimSecKeysItem.getSecretKey().length <= 1)) {
                _isSecret = "N";
                _targetMoimID = 0;
                _targetMoimSecKeysItem = null;

                showMessage(getString(R.string.msg_error_notexist_secretkey_save));
                View crmenu = findViewById(R.id.ctbar_btnright);
                if (crmenu != null) crmenu.setEnabled(true);
                return;
            } else {
                _isSecret = "Y";
                _targetMoimID = targetMoimID;
            }
        } else {
            _isSecret = "N";
            _targetMoimID = 0;
            _targetMoimSecKeysItem = null;
        }

        if (_attachFiles.size() > 0) {
            _boardAttachFileUploader _uploader = new _boardAttachFileUploader(this);
            _uploader.execute(new String[0]);
        } else {
            // Summary for the invite message: a link, else the memo cut to 100.
            if (_linkPreview.length() > 0) {
                _contentsInfo.put(31, getString(R.string.msg_shareurl));
            } else {
                _contentsInfo.put(0, ToolTip.cutToWidth(_memo4sending, 100, true));
            }
            String title = ToolTip.cutToBytes(_memo4sending, 20);

            if (Build.VERSION.SDK_INT >= 11) {
                new DoBoardNetWorker(this, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                         new String[]{Integer.toString(BoardRequest.IMODE_ADD), title, _memo4sending, Integer.toString(_useGPS),
                                                                         _gpsLocation[0], _gpsLocation[1], _gpsLocation[2],
                                                                         "", _targetPks, "", "", "", "", _linkPreview, String.valueOf(_timerSet), _wifiTags, _isSecret,
                                                                         (_targetMoimSecKeysItem != null) ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0",
                                                                         ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)}
                                                                        );
            } else {
                new DoBoardNetWorker(this, this, true, -1L).execute(new String[]{Integer.toString(BoardRequest.IMODE_ADD), title, _memo4sending, Integer.toString(_useGPS),
                                                                   _gpsLocation[0], _gpsLocation[1], _gpsLocation[2],
                                                                   "", _targetPks, "", "", "", "", _linkPreview, String.valueOf(_timerSet), _wifiTags, _isSecret,
                                                                   (_targetMoimSecKeysItem != null) ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0",
                                                                   ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)}
                                                                  );
            }
        }
    }


	/**
	 * Saves a modified post. The item's own secret flag, group and key version are kept; a secret
	 * post without its key stops. With attachments the uploader sends the request; otherwise it is
	 * sent directly.
	 */
	private void modifyBoard() {
		_contentsInfo.clear();
		_firstImgInfo       =  null;
		if (_targetPks ==  null)
			_targetPks = _boardItemMody.targetPks;		
		_isSecret      =  _boardItemMody.isSecret;
		_targetMoimID  =  _boardItemMody.targetMoimID;
		_targetMoimSecKeysItem = MoimTools.getMoimSecretKeysItem(this, -1, _targetMoimID,  _boardItemMody.secKeyVer);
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
		if (_attachFiles.size() > 0) {
			if( _linkPreview.length() > 0){
				_contentsInfo.put(31, getString(R.string.msg_shareurl));				
			}else{	
				_contentsInfo.put(0, ToolTip.cutToWidth(_memo4sending, 100, true));				
			}
			_boardAttachFileUploader t = new _boardAttachFileUploader(this);
			t.execute();
		} else {
			_sg_seq     =  "";
				
        	// "-2" tells the server that already attached files are kept
        	if ( _sfileMody.size() > 0 ) {
        		// "-2" keeps the post's shared files when nothing new is uploaded.
        		_sg_seq = "-2"; 
        	}
        	
			if( _linkPreview.length() > 0){				
				_contentsInfo.put(31, getString(R.string.msg_shareurl));
			} else {
				_contentsInfo.put(0, ToolTip.cutToWidth(_memo4sending, 100, true));
			}
			
			String title =  ToolTip.cutToBytes(_memo4sending, 20);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DoBoardNetWorker(
				            this, 
						    this,
						    true, 
						    -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,						
					   new String[] {
				            Integer.toString(BoardRequest.IMODE_MODIFY), 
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
							Integer.toString(BoardRequest.IMODE_MODIFY),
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
	 * Decides whether an SNS save can go ahead. A new post without an SNS choice stops with a
	 * message; a modified post without one continues. The social network needs an open session,
	 * otherwise a login starts. Messenger choices need their app installed; SMS, email and other
	 * always pass.
	 */
	private boolean checkSnsInstallAndLogin(){
		int snsId = 0;
		
		if( _writeSnsShare ){
			snsId = (int) _quickMenuTargets.getActionItem(_quickMenuTargetsSelectedIndex).getActionId();
		} else if( this._execMode == EXEC_BOARDWRITE_NEW || this._execMode == EXEC_BOARDWRITE_MODIFY){
			snsId = this._subMenuSns;
		}
		
		boolean ret = false;
		
		if( this._execMode == EXEC_BOARDWRITE_NEW && snsId == 0 ){
			ShowMessage(getString(R.string.msg_choose_sns2share));
		} else if( this._execMode == EXEC_BOARDWRITE_MODIFY && snsId == 0 ){
			ret = true;
		} else if ( snsId == QUICK_MENU_SNS_FACEBOOK){
			Session session = Session.getActiveSession();			
			if( session != null && session.isOpened() ){
				ret = true;
			} else {				
				Intent it =  new Intent(this, FacebookLoginActivity.class);
				it.putExtra( "execMode", FacebookLoginActivity.MODE_LOGININFO);
				startActivityForResult(it, REQUEST_SNS_LOGIN_FACEBOOK);
			}		
		} else if ( snsId == QUICK_MENU_SNS_KAKAO){

			boolean b = AndroidTools.isPackageInstalled(getApplicationContext(), "com.kakao.talk");
			if ( b == true){
				ret = true;				
			} else {
				ShowMessage(getString(R.string.applink_errmsg, getString(R.string.lb_sns_kakao)));
			}
		} else if ( snsId == QUICK_MENU_SNS_BAND){
			boolean b = AndroidTools.isPackageInstalled(getApplicationContext(), "com.nhn.android.band");
			if ( b == true){
				ret = true;	
			}else {
				ShowMessage(getString(R.string.applink_errmsg, getString(R.string.lb_sns_band)));
			}			
		} else if ( snsId == QUICK_MENU_SNS_WHATSAPP){
			boolean b = AndroidTools.isPackageInstalled(getApplicationContext(), "com.whatsapp");
			if ( b == true){
				ret = true;	
			}else {
				ShowMessage(getString(R.string.applink_errmsg, getString(R.string.lb_sns_whatsapp)));
			}				
		} else if ( snsId == QUICK_MENU_SNS_LINE){
			boolean b = AndroidTools.isPackageInstalled(getApplicationContext(), "jp.naver.line.android");
			if ( b == true){
				ret = true;	
			}else {
				ShowMessage(getString(R.string.applink_errmsg, getString(R.string.lb_sns_line)));
			}				
		} else if ( snsId == QUICK_MENU_SNS_SMS){	
			ret = true;
		} else if ( snsId == QUICK_MENU_SNS_EMAIL){
			ret = true;
		} else if ( snsId == QUICK_MENU_SNS_OTHER){			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Uploads every attachment in _attachFiles in the background, then sends the post or reply
	 * request with the resulting file ids and applies the response. A progress dialog shows the
	 * share done; the back key offers to cancel the task.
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
		/**
		 * The dialog cannot be dismissed; back asks for confirmation and then cancels the task.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
	        _progressDlg =   new ProgressDialog (BoardWriteActivity.this);
	        _progressDlg.setProgressStyle( ProgressDialog.STYLE_SPINNER);
	        _progressDlg.setMessage(getString(R.string.msg_common_file_saving));
	        _progressDlg.setIndeterminate(false);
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
		            	return true;
		            }
		            return false;
		        }
	        });   
	        
	        _progressDlg.show();       	
		}
		
		/**
		 * Shows the progress as a percentage after the saving message.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			
			if ( _progressDlg != null) {
				String msg =  getString(R.string.msg_common_file_saving) + "(" +progress[0] +"%)";
				_progressDlg.setMessage(msg);
			}
		};			
		
		/**
		 * Uploads one file in 512000-byte chunks and returns the request with its result. For
		 * secret posts the name and content are AES encrypted with the group key, plus a preview
		 * for contacts and images. A 1,200,000-byte file goes as 512000, 512000 and 176000 bytes
		 * at offsets 0, 512000 and 1024000.
		 */
		protected AttachFileRequest uploadData(String chatAttachFileName, long fileSize, int attachType, int attachImgW, int attachImgH, InputStream _is) throws IOException, Exception{
			ByteArrayOutputStream baos = null;
			FileOutputStream fos = null;
			byte[] bFilename        = chatAttachFileName.getBytes();
			byte[] byteExtraData = null;
			
			// Secret boards: file name, content and preview data are encrypted with the moim key
			if ( "Y".equals(_isSecret) ) {
				// Contacts (type 4) also get an encrypted preview of their first 10 lines.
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
					// Images (type 1) are copied to a temporary file so a 300x300 thumbnail can be
					// made from the plain data; the copy is deleted afterwards.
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
			
			// Files smaller than a chunk use a buffer of their own size.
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
				// The first chunk carries the header (board or reply, by whether a parent exists);
				// later chunks carry only offset, length and data.
				if ( offset ==  0) {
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
				
			    // The upload is complete when the offset reaches the size with result 0 and a file
			    // number; a non-zero result stops it with an error message.
			    if (offset ==  fileSize && fileReq.getResCode() ==  0 && fileReq.getFileNo() >  0) {
					_errCode = fileReq.getResCode();
			        break;
			    }

				if (fileReq.getResCode() != 0) {
					_errCode = fileReq.getResCode();
					_errMsg  = getString(R.string.msg_error_sendfile) 
							+"\n("+fileReq.getResMsg()+")";
					break;
				}
			}
			return fileReq;
		}


        /**
         * Uploads each attachment in list order, collecting "fileNo;order%" entries such as
         * "501;0%502;1%", then sends the request for the current mode. Already uploaded items
         * reuse their file id. Shared and cloud files are not uploaded here; they are described in
         * _FNames and _CLDFiles.
         */
        @Override
        protected Integer doInBackground(String... params) {
            StringBuilder sbFileIds = new StringBuilder();
            AttachFileRequest fileReq = null;
            String fileName = "";
    		int imgW = 0, imgH = 0;
    		long fileSize = 0;
    		File delFile = null;
            int order = 0;
    		String sfKey = String.valueOf(System.currentTimeMillis());
    		StringBuilder sbSFDeletedFileIds = new StringBuilder();
    		String tempDirPath = NMConfiguration.getInstance(BoardWriteActivity.this).getNearFileTmpPath();
    		_firstImgInfo = null;
    		try {
    			for (int idx = 0; idx < _attachFiles.size(); idx++) {
    				BWAttachData bwatData = _attachFiles.get(idx);
    				if (idx > 0) {
    					// Progress is the share of attachments already handled: at 3 of 4 it shows
    					// 75.
    					int nProgress = (idx * 100) / _attachFiles.size();
    					this.publishProgress(nProgress);
    				}
    				else {
    					this.publishProgress(0);
    				}
    				
    				// When editing an item that had shared files, the new selection is compared
    				// with them: kept files only count toward the total size, new ones are
    				// registered and listed as "A;", and missing ones are listed as "D;" with
    				// their ids collected for the local cleanup.
    				if (bwatData.type == AttachFileInfo.TYPE_SHAREFILE && _sfileMody.size() > 0) { 
        				Hashtable<String , FileItem> sfileModyClone = (Hashtable<String, FileItem>) _sfileMody.clone();
    					if (bwatData.type == AttachFileInfo.TYPE_SHAREFILE) {
    						_sg_seq = String.valueOf(_boardItemMody.sgroup_seqno);
    						int sfileSizePrev = sfileModyClone.size();
    						ArrayList<String> sharedPaths = bwatData.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");						
    						if (sharedPaths != null && sharedPaths.size() > 0) {									
    							FileItem existFileItem = null;
    							FileDataManager fm = FileDataManager.getInstance(BoardWriteActivity.this);
    							String [] sfile = null;
    							StringBuilder sbF = new StringBuilder();
    							StringBuilder ivMsg = new StringBuilder();
    							int infoCnt = 0;
    							long sizeShareFile = 0;
    							// Registrations between the two rollback calls are grouped under
    							// sfKey, which links them to the group once the server answers.
    							fm.setRollbackIds(sfKey, true);
    							for (int i = 0 ; i < sharedPaths.size() ; i++) {
    								if (sfileModyClone.containsKey(sharedPaths.get(i))) {
    									existFileItem = sfileModyClone.remove(sharedPaths.get(i));
    									sizeShareFile += existFileItem.fileSize;
    								}
    								else {
    									sfile = fm.addSharedFile(sfKey, -1, 
    											sharedPaths.get(i), 
    											_useThumbSFileList.get(sharedPaths.get(i)), false, 0, null);
    									sbF.append("A" + ";" + sfile[1]);
    									sizeShareFile += ToolTip.getLongValue(sfile[3]);
    								}

    		                    	if (infoCnt < 5) {
        		                    	++infoCnt;
        		                    	if (infoCnt > 1) ivMsg.append("\n\n");
        		                    	ivMsg.append(BoardTools.getShareFileInfo(sharedPaths.get(i), -1, true));
    		                    	}
    	                    	
    							}
    							fm.setRollbackIds(sfKey, false);
    							
    							// files that are no longer selected are marked as deleted
    							if (sfileModyClone.size() > 0) {
    								Enumeration<FileItem> removedFile = sfileModyClone.elements();
    								int cnt = 0;
    								while(removedFile.hasMoreElements()) {
    									FileItem fitem = removedFile.nextElement();
    									if (cnt++ > 0) sbSFDeletedFileIds.append(",");
    									sbSFDeletedFileIds.append(fitem._id);
    					    			sbF.append("D" + ";" + fitem.getFileUploadInfo());
    								}							
    							}
    							
    							_contentsInfo.put(9000, String.valueOf(sharedPaths.size()));
    							_contentsInfo.put(9001, AndroidTools.getFileSizeDisplayed(sizeShareFile));
    							_contentsInfo.put(11, ivMsg.toString());	
    							_gName = AndroidTools.getAutoSharedGroupName(BoardWriteActivity.this, ChatTools.getSharedGroupName(sharedPaths));
    							_FNames = sbF.toString();
    						}
    						else if( sfileSizePrev > 0 ) {
    							_sg_seq = "-2";
    						}
    						sfileModyClone.clear();
    					}
    					else {
    						sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    						if (_firstImgInfo == null && bwatData.type == AttachFileInfo.TYPE_IMAGE) {
    							try {
    								Bitmap bitmapThumb = BitmapFactory.decodeFile((new BIAttachFileFetcher(BoardWriteActivity.this, bwatData.baf, true, _targetMoimID)).getId());
    								if (bitmapThumb.getWidth() > 0 && bitmapThumb.getHeight() > 0) {
    									_firstImgInfo = new String[]{String.valueOf(bwatData.baf.fileId), String.valueOf(bitmapThumb.getWidth()), String.valueOf(bitmapThumb.getHeight())};
    								}
    							} catch (Exception e) {
    							}
    						}
    					}
    				}
    				else {
    					InputStream inputStream = null;
    					// Long text is written to a temporary "SDA_" file and uploaded from there.
    					if (bwatData.type == AttachFileInfo.TYPE_LONGTEXT) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							continue;
    						}
    						String sdata = bwatData.data.getStringExtra("_longTextSRC");
    						delFile = new File(tempDirPath, "SDA_" + System.currentTimeMillis());
    						FileOutputStream fos = new FileOutputStream(delFile);
    						fos.write(sdata.getBytes());
    						fos.flush();
    						fos.close();
    						fileSize = delFile.length();
    						inputStream = new FileInputStream(delFile);
    					}
    					else if (bwatData.type == AttachFileInfo.TYPE_IMAGE) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							if (_firstImgInfo == null) {
    								try {
    									Bitmap bitmapThumb = BitmapFactory.decodeFile((new BIAttachFileFetcher(BoardWriteActivity.this, bwatData.baf, true, _targetMoimID)).getId());
    									if (bitmapThumb.getWidth() > 0 && bitmapThumb.getHeight() > 0) {
    										_firstImgInfo = new String[]{String.valueOf(bwatData.baf.fileId), String.valueOf(bitmapThumb.getWidth()), String.valueOf(bitmapThumb.getHeight())};
    									}
    								} catch (Exception e) {
    								}
    							}
    							_contentsInfo.put(1, getString(R.string.lb_common_image));
    							continue;
    						}
    						// Images are re-encoded to a temporary JPEG, and the encoder's width
    						// and height are sent with them.
    						File imgFile = new File(Uri.parse(bwatData.data.getAction()).getPath());
    						imgFile.length();
    						fileName = imgFile.getName();
    						String tmpPath = "_tmpUp" + idx + ".jpg";
    						delFile = new File(tempDirPath, tmpPath);
    						// re-encode the image as JPEG before uploading
    						FileOutputStream fout = new FileOutputStream(delFile);
    						ImageUtils.UploadImageInfo uploadImageInfo = ImageUtils.makeJPEGUploadDecodeBitmapFile(imgFile.getAbsolutePath(), fout);
    						imgW = uploadImageInfo.imgWidth;
    						imgH = uploadImageInfo.imgHeight;
    						fout.flush();
    						fout.close();
    						fileSize = delFile.length();
    						inputStream = new FileInputStream(delFile);
    						_contentsInfo.put(1, getString(R.string.lb_common_image));
    					}
    					else if (bwatData.type == AttachFileInfo.TYPE_VIDEO) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							_contentsInfo.put(2, getString(R.string.lb_common_video));
    							continue;
    						}
    						// Videos stream from their content URI; the name comes from MediaStore
    						// by the stored media id.
    						AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(bwatData.data.getData(), "r");
    						inputStream = afd.createInputStream();
    						int mid = bwatData.data.getIntExtra("_mediaID", 0);
    						String [] mediaColumns = {"_display_name", "title"};
    						Cursor ic = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, "_id=" + mid, null, null);
    						if (ic.getCount() > 0) {
    							ic.moveToFirst();
    							fileName = ic.getString(0);
    						}
    						ic.close();
    						imgW = imgH = 0;
    						fileSize = afd.getLength();
    						_contentsInfo.put(2, getString(R.string.lb_common_video));
    					}
    					else if (bwatData.type == AttachFileInfo.TYPE_CONTACT) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							_contentsInfo.put(4, getString(R.string.lb_attach_addrbook));
    							continue;
    						}
    						// Contacts are written to a private temporary file, one per line,
    						// after a "CNT=" header that is only written for more than one
    						// contact.
    						HashMap<Long, BaseMember> contactItems = (HashMap<Long, BaseMember>) bwatData.data.getSerializableExtra("_contactItems");
    						String groupType = bwatData.data.getStringExtra("_groupType");
    						if (contactItems != null && contactItems.size() > 0) {
    							String sendMsg = bwatData.data.getStringExtra("_retMsg");
    							ContactUtils cu = new ContactUtils(BoardWriteActivity.this, null, null, false);
    							StringBuilder sb = new StringBuilder();
    							sb.append("CNT=").append(Integer.toString(contactItems.size()))
    									.append(ContactUtils.SEP_SENDADDR).append(groupType)
    									.append(ContactUtils.SEP_SENDADDR).append(sendMsg)
    									.append(ContactUtils.SEP_LINE_SENDADDR);
    							String header = sb.toString();
    							Iterator<BaseMember> itr = contactItems.values().iterator();
    							String addrTmpFile = "SDA_" + System.currentTimeMillis();
    							FileOutputStream fos = openFileOutput(addrTmpFile, 0);
    							// the header line is written only for more than one contact
    							if (contactItems.size() > 1) fos.write(header.getBytes());
    							int cnt = 0;
    							while (itr.hasNext()) {
    								BaseMember bm = itr.next();
    								String tmp;
    								if (bm.getId() < 0 && bm.thumbData != null) {
    									tmp = new String(bm.thumbData) + ContactUtils.SEP_LINE_SENDADDR;
    								}
    								else {
    									tmp = cu.makeAddrViewInChat(Long.toString(bm.getId()), bm.getName(), null) + ContactUtils.SEP_LINE_SENDADDR;
    								}
    								fos.write(tmp.getBytes());
    								if ((cnt + 1) % 10 == 0) fos.flush();
    								cnt++;
    							}
    							fos.flush();
    							fos.close();
    							delFile = getFileStreamPath(addrTmpFile);
    							fileSize = delFile.length();
    							inputStream = openFileInput(addrTmpFile);
    							_contentsInfo.put(4, getString(R.string.lb_attach_addrbook));
    						}
    					}
    					else if (bwatData.type == AttachFileInfo.TYPE_CALENDAR) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							_contentsInfo.put(5, getString(R.string.lb_common_schedule));
    							continue;
    						}
    						// A calendar entry is uploaded as the bytes of its field string.
    						byte [] bData = bwatData.data.getStringExtra("iCalendar").getBytes();
    						inputStream = new ByteArrayInputStream(bData);
    						fileSize = bData.length;
    						_contentsInfo.put(5, getString(R.string.lb_common_schedule));
    					}
    					else if (bwatData.type == AttachFileInfo.TYPE_SHAREFILE) {
    						ArrayList<String> sharedPaths = bwatData.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
    						if (sharedPaths != null && sharedPaths.size() > 0) {
    							// "-1" asks the server to create a shared group for these files.
    							// The "A;" prefix is used only when editing.
    							_sg_seq = "-1";
    							FileDataManager fm = FileDataManager.getInstance(BoardWriteActivity.this);
    							StringBuilder sbF = new StringBuilder();
    							StringBuilder ivMsg = new StringBuilder();
    							int infoCnt = 0;
    							long sizeShareFile = 0;
    							fm.setRollbackIds(sfKey, true);
    							for (int i = 0 ; i < sharedPaths.size() ; i++) {
    								String [] sfile = fm.addSharedFile(sfKey, -1, 
    										sharedPaths.get(i), 
    										_useThumbSFileList.get(sharedPaths.get(i)), false, 0, null);
    								if (_execMode != EXEC_BOARDWRITE_MODIFY && _execMode != EXEC_BOARDWRITE_REPLYMODIFY) {
    									sbF.append(sfile[1]);
    								}
    								else {
    									sbF.append("A" + ";" + sfile[1]);
    								}
    								sizeShareFile += ToolTip.getLongValue(sfile[3]);
    								if (infoCnt < 5) {
    									++infoCnt;
    									if (infoCnt > 1) ivMsg.append("\n\n");
    									ivMsg.append(BoardTools.getShareFileInfo(sharedPaths.get(i), -1, true));
    								}
    							}
    							fm.setRollbackIds(sfKey, false);
    							_contentsInfo.put(9000, String.valueOf(sharedPaths.size()));
    							_contentsInfo.put(9001, AndroidTools.getFileSizeDisplayed(sizeShareFile));
    							_contentsInfo.put(11, ivMsg.toString());
    							_gName = AndroidTools.getAutoSharedGroupName(BoardWriteActivity.this, ChatTools.getSharedGroupName(sharedPaths));
    							_FNames = sbF.toString();
    						}
    						continue;
    					}
    					else if (bwatData.type == AttachFileInfo.TYPE_CLOUDFILE) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							if (_boardItemMody != null && bwatData.baf.thumbData != null) {
    								String [] line = bwatData.baf.thumbData.split("\n");
    								if (line.length > 0) {
    									StringBuilder sbMsg = new StringBuilder();
    									long sizeShareFile = 0;
    									int cldCnt;
    									for (cldCnt = 0; cldCnt < line.length; cldCnt++) {
    										FileItem fitem = BoardItem.getCloudFileItem(_boardItemMody, line[cldCnt]);
    										if (cldCnt < 5) {
    											if (cldCnt > 0) sbMsg.append("\n\n");
    											sbMsg.append(BoardTools.getShareFileInfo(fitem.fileName, fitem.fileSize, false));
    										}
    										sizeShareFile += fitem.fileSize;
    									}
    									_contentsInfo.put(9002, String.valueOf(cldCnt));
    									_contentsInfo.put(9003, AndroidTools.getFileSizeDisplayed(sizeShareFile));
    									_contentsInfo.put(21, sbMsg.toString());
    								}
    							}
    							continue;
    						}
    						// Each cloud item with a non-negative type is serialized as type;file
    						// type;size;hex name;hex URL;hex key, followed by "%".
    						ArrayList<FileItem> cldList = bwatData.data.getParcelableArrayListExtra("_cloudFileItem");
    						if (cldList != null) {
    							StringBuilder sbC = new StringBuilder();
    							StringBuilder ivMsg = new StringBuilder();
    							int infoCnt = 0;
    							long sizeShareFile = 0;
    							for (FileItem fitem : cldList) {
    								if (fitem.cType >= 0) {
    									sbC.append(fitem.cType).append(";")
    											.append(fitem.fType).append(";")
    											.append(fitem.fileSize).append(";")
    											.append(ByteUtils.toHexString(fitem.fileName.getBytes())).append(";")
    											.append(ByteUtils.toHexString(fitem.downUrl.getBytes())).append(";")
    											.append(fitem.cFileKey == null ? "" : ByteUtils.toHexString(fitem.cFileKey.getBytes()))
    											.append("%");
    									sizeShareFile += fitem.fileSize;
    									if (infoCnt < 5) {
    										++infoCnt;
    										if (infoCnt > 1) ivMsg.append("\n");
    										ivMsg.append(BoardTools.getShareFileInfo(fitem.fileName, fitem.fileSize, false));
    									}
    								}
    							}
    							_CLDFiles = sbC.toString();
    							_contentsInfo.put(9002, String.valueOf(cldList.size()));
    							_contentsInfo.put(9003, AndroidTools.getFileSizeDisplayed(sizeShareFile));
    							_contentsInfo.put(21, ivMsg.toString());
    						}
    						continue;
    					}
    					else if (bwatData.type == AttachFileInfo.TYPE_FILE) {
    						if (bwatData.baf != null) {
    							sbFileIds.append(bwatData.baf.fileId).append(";").append(order++).append("%");
    							continue;
    						}
    						ArrayList<String> sfileList = bwatData.data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
    						if (sfileList == null || sfileList.size() <= 0) {
    							continue;
    						}
    						imgW = imgH = 0;
    						// all files of one attachment share the same order
    						for (int i = 0; i < sfileList.size(); i++) {
    							// Every file of an other-files attachment is uploaded separately
    							// under the same order number; a failure throws and aborts the
    							// save.
    							File file = new File(sfileList.get(i));
    							fileSize = file.length();
    							InputStream fileStream = new FileInputStream(file);
    							fileReq = uploadData(file.getName(), fileSize, bwatData.type, imgW, imgH, fileStream);
    							fileStream.close();
    							if (fileReq.getResCode() != 0) {
    								throw new Exception(_errMsg);
    							}
    							sbFileIds.append(fileReq.getFileNo()).append(";").append(order).append("%");
    						}
    						order++;
    						continue;
    					}

    					fileReq = uploadData(fileName, fileSize, bwatData.type, imgW, imgH, inputStream);
    					inputStream.close();
    					// a failed upload stops the loop; the post is sent with the files uploaded so far
    					if (fileReq.getResCode() != 0) {
    						break;
    					}
    					sbFileIds.append(fileReq.getFileNo()).append(";").append(order++).append("%");
    					if (bwatData.type == AttachFileInfo.TYPE_IMAGE && _firstImgInfo == null) {
    						_firstImgInfo = new String[]{String.valueOf(fileReq.getFileNo()), String.valueOf(imgW), String.valueOf(imgH)};
    					}
    				}

    				// uploaded images and long texts are kept as cache files
    				if (delFile != null && delFile.exists()) {
    					// Uploaded images and long texts are renamed into the cache under their
    					// new file number; other temporary files are deleted.
    					if (bwatData.type == AttachFileInfo.TYPE_LONGTEXT || bwatData.type == AttachFileInfo.TYPE_IMAGE) {
    						String cachedPath;
    						if (_boardItemParent != null) {
    							cachedPath = BoardItem.getCacheFileName(String.valueOf(_boardItemParent.getRealBNO()), true, String.valueOf(fileReq.getFileNo()), null);
    						}
    						else {
    							cachedPath = BoardItem.getCacheFileName("0", false, String.valueOf(fileReq.getFileNo()), null);
    						}
    						File cf = new File(NMConfiguration.getInstance(BoardWriteActivity.this).getNearFileTmpPath(), cachedPath);
    						delFile.renameTo(cf);
    					}
    					delFile.delete();
    					delFile = null;
    				}
    			}

    			// The request is sent only when no upload failed; the post title is the content's
    			// first 20 bytes.
    			if (0 == _errCode) {
    				String command = null;
    				String contents = _memo4sending;
					if (_execMode == EXEC_BOARDWRITE_NEW) {
						if (contents.length() > 0) _contentsInfo.put(0, ToolTip.cutToWidth(contents, 100, true));
						if (_linkPreview.length() > 0) _contentsInfo.put(31, getString(R.string.msg_shareurl));
						String title = ToolTip.cutToBytes(contents, 20);
						command = String.valueOf(BoardRequest.IMODE_ADD);
						_res = BoardProtocolHelper.add(title, contents, String.valueOf(_useGPS), _gpsLocation[0], _gpsLocation[1], _gpsLocation[2], sbFileIds.toString(), _targetPks, _sg_seq, _gName, _FNames, _CLDFiles, _linkPreview, String.valueOf(_timerSet), _wifiTags, _isSecret, _targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null), false);
					}
					else if (_execMode == EXEC_BOARDWRITE_MODIFY) {
						if (contents.length() > 0) _contentsInfo.put(0, ToolTip.cutToWidth(contents, 100, true));
						if (_linkPreview.length() > 0) _contentsInfo.put(31, getString(R.string.msg_shareurl));
						String title = ToolTip.cutToBytes(contents, 20);
			    		// A modified item with a shared group and no other instruction keeps that
			    		// group ("-2").
			    		if (_boardItemMody.sgroup_seqno > 0 && (_sg_seq == null || _sg_seq.length() == 0))  _sg_seq = "-2";
						command = String.valueOf(BoardRequest.IMODE_MODIFY);
						_res = BoardProtocolHelper.modify(String.valueOf(_boardItemMody.getRealBNO()), title, contents, String.valueOf(_useGPS), _gpsLocation[0], _gpsLocation[1], _gpsLocation[2], sbFileIds.toString(), _targetPks, _sg_seq, _gName, _FNames, _CLDFiles, _linkPreview, String.valueOf(_timerSet), _wifiTags, _isSecret, _targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null), false);						
					}
					else if (_execMode == EXEC_BOARDWRITE_REPLYNEW) {
						command = String.valueOf(BoardRequest.IMODE_REPLY_ADD_EXT);
						_res = BoardProtocolHelper.addReplyExt(String.valueOf(_boardItemParent.getRealBNO()), contents, sbFileIds.toString(), _targetPks, _sg_seq, _gName, _FNames, _CLDFiles, _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2, _isSecret, _targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null), false);
					}
					else if (_execMode == EXEC_BOARDWRITE_REPLYMODIFY) {
						command = String.valueOf(BoardRequest.IMODE_REPLY_MODIFY_EXT);
						
						if (_boardItemMody.sgroup_seqno > 0 && (_sg_seq == null || _sg_seq.length() == 0))  _sg_seq = "-2";
						
						_res = BoardProtocolHelper.modifyReplyExt(String.valueOf(_boardItemParent.getRealBNO()), String.valueOf(_boardItemMody.getRealBNO()),
								contents, sbFileIds.toString(), _targetPks, _sg_seq, _gName, _FNames, _CLDFiles, _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2, _isSecret, _targetMoimSecKeysItem != null ? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString(_targetMoimSecKeysItem != null ? _targetMoimSecKeysItem.getSecretKey() : null), false);		
					}
	                
					if ( _res != null ) {
                        NMConfiguration.getInstance(NeMoimActivity.getContext()).setPunchLogoutOK();
                        if ( _res.isSuccess() ) {
                           int szMsg = _res.getSizeOfParams();
                           Map tokenMap = null;
                           String outmode = null;
                           MoimDBAdapter dba = MoimDBAdapter.getInstance(BoardWriteActivity.this);
                           FileDataManager fm = FileDataManager.getInstance(BoardWriteActivity.this);
                           long sg_seq = 0;
                           for ( int i = 0; i < szMsg; i++ ) {
                        	   	tokenMap = _res.getParamMap(i);
                        	   	outmode = (String) tokenMap.get(MoimResponse.KEY_OUTPUTMODE);
                        	   	// For a new reply (211) the local shared group is synced with the
                        	   	// server's sequence: a different sequence replaces the group, the
                        	   	// same one refreshes its members and drops deleted files, and no
                        	   	// group creates one. Type 0 is used for all targets, otherwise
                        	   	// type 9 limited to the parent's owner.
                        	   	if (outmode.equals("211")) {
                        	   		//REPLY
                        	   		_addedItemNo = ProtocolTools.getLongValue(tokenMap, "PL1", 0);
                        	   		sg_seq = ProtocolTools.getLongValue(tokenMap, "PL2", 0);
    								long [] idseq = dba.getSGroupIDSEQByBNO(_boardItemParent.getRealBNO(), _addedItemNo);
    								if (idseq[0] > 0) {
    									if (idseq[1] != sg_seq) {
    										dba.deleteSGroup(idseq[0]);	
    										long sgroupId = 0;
    										if (_targetPks.equals("0")) {											
    											sgroupId = dba.addSGroup(0, sg_seq, _gName, 0, 0, 0, _boardItemParent.getRealBNO(), _addedItemNo);
    										}
    										else {
	    										sgroupId = dba.addSGroup(9, sg_seq, _gName, 0, 0, 0, _boardItemParent.getRealBNO(), _addedItemNo);
	    										fm.setTargets4SGroup(sgroupId, "4" + ";" + _boardItemParent.ownerUopk + "%", dba);
    										}
											fm.setGroupIdSFids(sfKey, -1, sgroupId);
    									}
    									else {
    										dba.delSGroupMembers(idseq[0]);
    										dba.deleteAnyTable("SGFMap", "gid" + "=" + idseq[0] + " AND " + "fid" + " IN (" + sbSFDeletedFileIds.toString() +")", null);
    										fm.setGroupIdSFids(sfKey, -1, idseq[0]);
    					                    if (_targetPks.equals("0")) {											
    											fm.setTargets4SGroup(idseq[0], "0" + ";%", dba);
    					                    }
    					                    else {
    		                                    fm.setTargets4SGroup(idseq[0], "4" + ";" + _boardItemParent.ownerUopk + "%", dba);
    					                    }
    									}
    								}
    								else {
    									long sgroupId = 0;
    									if (_targetPks.equals("0")) {											
    										sgroupId = dba.addSGroup(0, sg_seq, _gName, 0, 0, 0, _boardItemParent.getRealBNO(), _addedItemNo);
    									}
    									else {
    										sgroupId = dba.addSGroup(9, sg_seq, _gName, 0, 0, 0, _boardItemParent.getRealBNO(), _addedItemNo);
    										fm.setTargets4SGroup(sgroupId, "4" + ";" + _boardItemParent.ownerUopk + "%", dba);
    									}
    									fm.setGroupIdSFids(sfKey, -1, sgroupId);
    								}
                        	   	}
                        	   	else if (outmode.equals("111")) {
	                        		// For a new post (111) the same sync applies, with the post's
	                        		// targets as group members.
	                        		_addedItemNo = ProtocolTools.getLongValue(tokenMap, BoardResponse.getKey(3), 0);
	                        		sg_seq = ProtocolTools.getLongValue(tokenMap, BoardResponse.getKey(48), 0);	
	                        		long [] idseq = dba.getSGroupIDSEQByBNO(_addedItemNo, 0);
									if (idseq[0] > 0) {
										if (idseq[1] != sg_seq) {
											dba.deleteSGroup(idseq[0]);	
											long sgroupId = dba.addSGroup(9, sg_seq, _gName, 0, 0, 0, _addedItemNo, 0);
											fm.setGroupIdSFids(sfKey, -1, sgroupId);
											fm.setTargets4SGroup(sgroupId, _targetPks, dba);
										}
										else {
											dba.delSGroupMembers(idseq[0]);
											dba.deleteAnyTable("SGFMap", "gid" + "=" + idseq[0] + " AND " + "fid" + " IN (" + sbSFDeletedFileIds.toString() +")", null);
											fm.setGroupIdSFids(sfKey, -1, idseq[0]);
											fm.setTargets4SGroup(idseq[0], _targetPks, dba);
										}
									}
									else {
										long sgroupId = dba.addSGroup(9, sg_seq, _gName, 0, 0, 0, _addedItemNo, 0);
										fm.setGroupIdSFids(sfKey, -1, sgroupId);
										fm.setTargets4SGroup(sgroupId, _targetPks, dba);
										
									}
                        		}
                               	else {
                            		// Every other output mode goes through processResponse.
                            		processResponse(4, command, outmode, tokenMap);
                               	}
                           }

                        }

                     }
	             }
    		} catch (FileNotFoundException fe) {
    			// A missing file sets error 1, any other failure error 2; the connection is closed
    			// and temporary files deleted either way.
    			Log.d("BoardNet", "Exception:"+fe);
    			fe.printStackTrace();
    			_errMsg = getString(R.string.msg_error_filenotfound);
    			_errCode = 1;
    		} catch (Exception e) {
    			Log.d("BoardNet", "Exception:"+e);
    			e.printStackTrace();
    			_errMsg = getString(R.string.msg_error_sendfile);
    			_errCode = 2;
    		} finally {
    			if (fileReq != null) fileReq.forceDisconnect();
    			if (delFile != null) delFile.delete();
			}
            return 0;
      }
  
        @Override
        protected void onPostExecute(Integer val) {
           super.onPostExecute(val);
        	if (_progressDlg != null && _progressDlg.isShowing()) {
        		try { _progressDlg.dismiss(); _progressDlg = null; } catch (Exception e) {}
        	}
        	_progressDlg = null;        	
        	if (_execMode == EXEC_BOARDWRITE_NEW) {
				// Results go to updateUI; without a response the code is "555" and the stored
				// error message is shown.
				if (_res != null ) updateUI(CMDTYPE_BOARD, Integer.toString(BoardRequest.IMODE_ADD), _res.getResCode(), _res.getResMsg(), "0");
				else updateUI(CMDTYPE_BOARD, Integer.toString(BoardRequest.IMODE_ADD), "555", _errMsg, "0");								
			}
			else if (_execMode == EXEC_BOARDWRITE_MODIFY) {
				if (_res != null ) updateUI(CMDTYPE_BOARD, Integer.toString(BoardRequest.IMODE_MODIFY), _res.getResCode(), _res.getResMsg(), "0");
				else updateUI(CMDTYPE_BOARD, Integer.toString(BoardRequest.IMODE_MODIFY), "555", _errMsg, "0");								
			}
			else {
				if (_res != null ) updateUI(CMDTYPE_BOARD, Integer.toString(BoardRequest.IMODE_REPLY_ADD_EXT), _res.getResCode(), _res.getResMsg(), "0");
				else updateUI(CMDTYPE_BOARD, Integer.toString(BoardRequest.IMODE_REPLY_ADD_EXT), "555", _errMsg, "0");								
			}
        }
        @Override
        protected void onCancelled() {
        	// On cancel only the dialog is closed; the save button stays disabled.
        	if (_progressDlg != null && _progressDlg.isShowing()) {
        		try { _progressDlg.cancel(); _progressDlg = null;} catch (Exception e) {}
        	}
        	super.onCancelled();
        }        
	}		
    
}

package com.melrenia.nearbig.board;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.melrenia.app.badge.BadgeImageButton;
import com.melrenia.app.controls.MultiTagsTextView;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.cloud.youtube.YouTubeTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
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
import com.leocardz.link.preview.library.TextCrawler;
import com.syravio.androidfilebrowser.FileBrowserActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Matcher;

import net.londatiga.android.ActionItem;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickAction;

public class BoardWriteActivity extends EzActivity implements AsyncTaskerUIListener, View.OnClickListener, OnActionItemClickListener, CustmDialogListener, MultiTagsTextView.URLTokenListener {
		
	private static BoardWriteActivity _instance = null;
	private TextCrawler textCrawler;
	private QuickSearchTextView _edMemo;
	private String _extraTextPreviewFailContents;
	private String _linkPreview;
	private int _viewWidth;
	
    private int mTouchSlop;

	private int _write_from = 0; // 1:chatRoom --> Board,  2:chatList --> Board 
	
	private int _action = 0;
	private MoimInfo _moimInfo = null;
	private BoardItem _boardItemParent = null;
	private BoardItem _boardItemMody = null;

	//------target quick menu ----------------------
	private QuickAction _quickMenuTargets = null;
	private int _quickMenuTargetsSelectedIndex = 0;
	private long _timerSet = 0;
	
	//-------------------------------------------
	private boolean _customTitleSupported = false;
	
	private String _memo4sending = null;
	
	private String[] _gpsLocation = {"","",""};
	private int _useGPS = 0;
	
	private String _targetPks = null;
	private String _wifiTags = null;
	private String _sg_seq = "";
	private String _targetUopks4Reply2 = null;
	private boolean _quickMode = false;
	private boolean _writeSnsShare = false;
	private LinearLayout _llAttachesOther = null;
	private LinearLayout _llAttachesImageLL = null;
	private ArrayList<BWAttachData> _attachFiles = new ArrayList<BWAttachData>();
	
	private String _isSecret = "N";
	private long _targetMoimID = 0;
	private MoimSecKeysItem _targetMoimSecKeysItem = null;
	
	// for modify
	private Hashtable<String, FileItem> _sfileMody = new Hashtable<String, FileItem>();
	
	ArrayList<String> arrExtraFilePath = new ArrayList<String>();
	boolean isExtraOnlyImage = true;
	boolean isExtraOnlyMovie = true;
	
	/**
	 * Canonical paths resolve ".." and symlinks before the prefix test. Appending the separator
	 * keeps a sibling directory whose name merely starts with the data dir's name from matching. A
	 * null path or an IOException counts as inside, so the caller skips that file.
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
		NMConfiguration conf = NMConfiguration.getInstance(this);
		if(conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else {
			// follow the device sensor
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// The theme and requestWindowFeature must come before super.onCreate and setContentView,
		// or the custom title feature cannot be requested.
		setTheme(R.style.custom_titlebar);
		_customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.board_writeactivityalist);
		
		// Modes seen here are 80 new board (default), 81 modify board, 85 write reply and 86
		// modify reply.
		_execMode = getIntent().getIntExtra("_execMode", 80);
		_action = getIntent().getIntExtra("action", 0);
		_quickMode = getIntent().getBooleanExtra("quickMode", false);
		_writeSnsShare = getIntent().getBooleanExtra("writeSnsShare", false);		
		
		_targetPks = getIntent().getStringExtra("targetPks");		
		_moimInfo = getIntent().getParcelableExtra("moimInfo");
		_wifiTags = getIntent().getStringExtra("wifiTags");
		_write_from = getIntent().getIntExtra("write_from", 0);
		
		int itemType = getIntent().getIntExtra("itemType", -1);
		String itemData = getIntent().getStringExtra("itemData");
		
		if(_execMode == 85 || _execMode == 86){
			_boardItemParent = getIntent().getParcelableExtra("boardItem");
			_boardItemMody = getIntent().getParcelableExtra("boardItemReply"); // exist only modify mode
			if(_boardItemMody != null){
				// The sgroup id and seqno are not carried in the parcel; they are looked up
				// locally from the parent and reply numbers.
				long[] sg_seqno = MoimDBAdapter.getInstance(this).getSGroupIDSEQByBNO(_boardItemParent.getRealBNO(), _boardItemMody.getRealBNO());
				_boardItemMody.sgroup_id = sg_seqno[0];
				_boardItemMody.sgroup_seqno = sg_seqno[1];
			}
		}else if(_execMode == 81){
			_boardItemParent = null;
			_boardItemMody = getIntent().getParcelableExtra("boardItem");
			
			// A top-level board has no parent, so -1L is passed as the reply number.
			long[] sg_id_seq = MoimDBAdapter.getInstance(this).getSGroupIDSEQByBNO(_boardItemMody.getRealBNO(), -1L);
			_boardItemMody.sgroup_id = sg_id_seq[0];
			_boardItemMody.sgroup_seqno = sg_id_seq[1];
			
			_targetPks = _boardItemMody.targetPks;
			_wifiTags = _boardItemMody.wifiTags;
		}
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
		
		// The save and back handlers are wired only when the custom title was granted.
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
	
					// Disabling blocks a second tap while saving; every early return below must
					// re-enable the button.
					v.setEnabled(false);
					
					if (!NetUtils.isNetworkAvailable(BoardWriteActivity.this)) {
						ShowMessage(getString(R.string.msg_checknetwork));
						v.setEnabled(true);
						return;
					}

					
					hideSoftKeyboard(_edMemo);
					
					String memo = _edMemo.getText().toString();
					
					// Only the first 1000 chars go out as text. The full memo rides along as a
					// type 9 attachment under "_longTextSRC", e.g. a 1500-char memo sends 1000 and
					// attaches all 1500. Because _attachFiles is then non-empty, the save takes
					// the uploader path.
					if(memo != null && memo.length() > 1000 ){
						_memo4sending = memo.substring(0, 1000);
						
						Intent idata = new Intent();
						idata.putExtra("_longTextSRC", memo);
						
						BWAttachData wad = new BWAttachData(9, idata, null, null);
						_attachFiles.add(wad);
					}else
						_memo4sending = memo;
					
					_linkPreview = getLinkPreview();
					if(_execMode == 85){ // write a reply
						if(_targetPks == null)
							_targetPks = "0";
						
						// Secrecy follows the parent board's target moim, not this reply's
						// targets.
						long targetMoimID = BoardTools.getTargetMoimID4TargetPks(BoardWriteActivity.this, _boardItemParent.targetPks);
						if(targetMoimID > 0 && MoimTools.isSecertMoim(BoardWriteActivity.this, targetMoimID)){
							_targetMoimSecKeysItem = MoimTools.getLastMoimSecretKeysItem(BoardWriteActivity.this, targetMoimID);
							// A missing key, or one of length 0 or 1, counts as absent; the secret
							// state is reset and the save stops.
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
						
						
						// With attachments the uploader task is started and the empty-content
						// check below is never reached.
						if( _attachFiles.size() > 0 ){
							new _boardAttachFileUploader(BoardWriteActivity.this).execute(new String[0]);
						}else{
							if ((_memo4sending == null || _memo4sending.length() == 0) && _attachFiles.size() == 0 && _linkPreview.length() == 0) {
								ShowMessage(getString(R.string.msg_error_nocontents));
								v.setEnabled(true);
								return;
							}else{
								// From API 11 the default execute() is serial, so the thread pool
								// lets this request run beside other AsyncTasks. The arguments are
								// positional; with no key the version is "0" and the key is
								// toHexString(null).
								if (Build.VERSION.SDK_INT >= 11) {
									new DoBoardNetWorker(BoardWriteActivity.this, BoardWriteActivity.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(211),
										String.valueOf(_boardItemParent.getRealBNO()), _memo4sending, "", _targetPks, "", "", "", "", _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2,
										_isSecret, _targetMoimSecKeysItem != null? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)
										);
								}else{
									new DoBoardNetWorker(BoardWriteActivity.this, BoardWriteActivity.this, true, -1L).execute(Integer.toString(211),
											String.valueOf(_boardItemParent.getRealBNO()), _memo4sending, "", _targetPks, "", "", "", "", _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2,
											_isSecret, _targetMoimSecKeysItem != null? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)
											);
								}
							}
						}
					}else if(_execMode == 86){ // modify a Reply.
						if(_targetPks == null)
							_targetPks = String.valueOf(_boardItemMody.isShare);
						// A modified reply keeps its stored secrecy, moim and key version instead
						// of re-deriving them from the parent.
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
									// "-2" is sent only when the reply being modified already had
									// files.
									_sg_seq = "";
									if(_sfileMody.size() > 0)
										_sg_seq = "-2";
									if (Build.VERSION.SDK_INT >= 11) {
										new DoBoardNetWorker(BoardWriteActivity.this, BoardWriteActivity.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(215),
											String.valueOf(_boardItemParent.getRealBNO()), String.valueOf(_boardItemMody.getRealBNO()), _memo4sending, "", _targetPks, _sg_seq, "", 
											"", "", _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2, _isSecret, _targetMoimSecKeysItem != null? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)
											);
									}else{
										new DoBoardNetWorker(BoardWriteActivity.this, BoardWriteActivity.this, true, -1L).execute(Integer.toString(215),
											String.valueOf(_boardItemParent.getRealBNO()), String.valueOf(_boardItemMody.getRealBNO()), _memo4sending, "", _targetPks, _sg_seq, "", 
											"", "", _linkPreview, String.valueOf(_timerSet), _targetUopks4Reply2, _isSecret, _targetMoimSecKeysItem != null? String.valueOf(_targetMoimSecKeysItem.getSecretKeyVer()) : "0", ByteUtils.toHexString((_targetMoimSecKeysItem != null) ? _targetMoimSecKeysItem.getSecretKey() : null)
											);
									}
								}
							}
							
						}
					}else if(_execMode == 80){ // write a New Board
						
						// Index -2 means no share target has been picked yet.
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
							
							startActivityForResult(intent, 903);
						}else if( !_writeSnsShare && _quickMenuTargetsSelectedIndex != 5 ){
							writeNewBoard();
						}else{
							if(checkSnsInstallAndLogin())
								writeNewBoard();
							else
								v.setEnabled(true);
						}
					}else if(_execMode == 81){ // modify/update a New Board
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
							
							startActivityForResult(intent, 903);
						}
						else{
							// Unlike a new board, modify checks SNS only for index 5 and ignores
							// _writeSnsShare.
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
		
		_instance = this;
		textCrawler = new TextCrawler(this);
		_edMemo = (QuickSearchTextView)findViewById(R.id.etMemo);
		_edMemo.setMinHeight(180);
		_edMemo.setFocusableInTouchMode(true);		
		_edMemo.setURLTokenListener(this);
		final ViewConfiguration configuration = ViewConfiguration.get(this);
        mTouchSlop = configuration.getScaledTouchSlop();

		ScrollView svBoard = (ScrollView)findViewById(R.id.svBoard);
		svBoard.setOnTouchListener(_touchL4EditBox);
		
		_llAttachesOther = (LinearLayout)findViewById(R.id.llAttachesOther);
        _llAttachesImageLL = (LinearLayout)findViewById(R.id.llAttaches);
        
        findViewById(R.id.btnCamera).setOnClickListener(this);
        findViewById(R.id.btnDocument).setOnClickListener(this);

        findViewById(R.id.sm_share_image).setOnClickListener(this);
        findViewById(R.id.sm_share_movie).setOnClickListener(this);
        
		ImageButton btnLocation = (ImageButton)findViewById(R.id.btnLocation);

        resetSlidingMenuButton();
		
		// Location and the Wi-Fi tag button exist only for boards; replies hide the location
		// button.
		if(_execMode == 80 || _execMode == 81){ // write or modify a New Board
			btnLeft.setText(R.string.lb_share);
			
			btnLocation.setVisibility(View.VISIBLE);
			btnLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!((ImageButton)v).isSelected()){
		        		boolean bACCESS_FINE_LOCATION = AppPermissionUtil.checkSelfPermission(BoardWriteActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
		        		boolean bACCESS_COARSE_LOCATION = AppPermissionUtil.checkSelfPermission(BoardWriteActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
		        		// Both permissions are needed. When one is missing the button stays
		        		// unselected, so the user taps again after granting.
		        		if(bACCESS_FINE_LOCATION && bACCESS_COARSE_LOCATION) {
							((ImageButton) v).setSelected(true);

							new GpsHelper(BoardWriteActivity.this, BoardWriteActivity.this).execute(new String[]{String.valueOf(4001)});
							// _gpsLocation holds latitude, longitude and place name in that order,
							// as restored for mode 81 below.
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
			
			
			BadgeImageButton bibtWifiTag = (BadgeImageButton)findViewById(R.id.bibtWifiTag);
			bibtWifiTag.setVisibility(View.GONE);
			bibtWifiTag.setOnClickListener(this);			
		}else { // write or modify a reply
			btnLeft.setText(R.string.lb_reply_write);
			btnLocation.setVisibility(View.GONE);
		}
		
		initTargetMenu();
		// The last used SNS share type is preselected through the same handler a menu pick uses.
		if(_writeSnsShare){
			int lastSnsShareType = NMConfiguration.getInstance(this).getLastSnsShareType();
			onItemClick(null, 0, lastSnsShareType);
		}
		
		findViewById(R.id.layoutTargets).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Targets of a secret board cannot change in modify mode. Otherwise the menu is
				// rebuilt before each show.
				if(_execMode == 81 && "Y".equals(_boardItemMody.isSecret)){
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
				
				ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.menu_timer_dlg)));
				FileBrowserActivity.popupMenuAdapter adapter = new FileBrowserActivity.popupMenuAdapter(BoardWriteActivity.this, R.layout.popupsfbrowser_item, alMenu, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(BoardWriteActivity.this);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The values match second counts: 60 is a minute, 86400 a day, 604800
						// seven days. Any index past 6 falls to 2592000, thirty days.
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
		
		// Modify modes keep the item's timer. Otherwise a missing extra reads as -1 and falls back
		// to the last saved setting.
		if(_execMode == 81 || _execMode == 86)
			_timerSet = _boardItemMody.timerSet;
		else{
			_timerSet = getIntent().getLongExtra("timerSet", -1);
			if(_timerSet < 0)
				_timerSet = NMConfiguration.getInstance(this).getLastBoardTimerSet();
		}
		TextView tvTimer = (TextView)findViewById(R.id.tvTime);
		tvTimer.setText(ProtocolTools.getTimerString(this,_timerSet));		
					
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 80 px is reserved from the screen width, e.g. 1080 gives 1000.
		_viewWidth = metrics.widthPixels-80;
		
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
			// Actions 5 and 6 act as if item1 or item2 had been tapped.
			onClick(findViewById(R.id.item1));
		}else if( _action == 6){
			onClick(findViewById(R.id.item2));
		}
		
		Uri uriImg[] = null, uriMov[] = null, uriAddr[] = null, uriEtc[] = null;
		String extraText = null;
		String[] strExtraImages = null;
		String[] strExtraCalendar = null;
		
		Intent itapp = getIntent();
		if(Intent.ACTION_SEND.equals(itapp.getAction())
				|| Intent.ACTION_VIEW.equals(itapp.getAction())){ // a single shared item
			Uri uri = null;
			
			// When extras exist, EXTRA_STREAM is used and the intent data is ignored. Text is read
			// only when no URI is found.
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
			// SEND_MULTIPLE assumes the extras bundle is present.
			ArrayList<Uri> arrParcelable = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
			if(arrParcelable != null && arrParcelable.size() > 0){
				uriImg = (Uri[])arrParcelable.toArray(new Uri[0]);
			}
			
		}
		
		ArrayList<String> tempArrImg = new ArrayList<String>();
		ArrayList<Uri> tempArrVideo = new ArrayList<Uri>();
		ArrayList<Uri> tempArrAddr = new ArrayList<Uri>();
		ArrayList<String> tempArrCalendar = new ArrayList<String>();
		ArrayList<Uri> tempArrEtc = new ArrayList<Uri>();
		if(uriImg != null ){
			for(int i=0;i< uriImg.length;i++){
				final int idx = i;
				// Content URIs sort by MIME type. Images keep a resolved file path, while videos,
				// vCards and others keep the URI. text/x-vcalendar content URIs are dropped from
				// every list.
				if("content".equalsIgnoreCase(uriImg[idx].getScheme())){
					if(getContentResolver().getType(uriImg[idx]).startsWith("image/")) {
						tempArrImg.add(getRealPathFromURI(uriImg[idx]));
						arrExtraFilePath.add(getRealPathFromURI(uriImg[idx]));
						// Both "only" flags start true; each file clears the flag its kind rules
						// out, so with no files both stay true.
						isExtraOnlyMovie = false;
					} else if(getContentResolver().getType(uriImg[idx]).startsWith("video/")) {
						tempArrVideo.add(uriImg[idx]);
						arrExtraFilePath.add(getRealPathFromURI(uriImg[idx]));
						isExtraOnlyImage = false;
					} else if(getContentResolver().getType(uriImg[idx]).equals("text/x-vcard")){
						tempArrAddr.add(uriImg[idx]);
					} else if(!getContentResolver().getType(uriImg[idx]).equals("text/x-vcalendar")){
						tempArrEtc.add(uriImg[idx]);
						arrExtraFilePath.add(getRealPathFromURI(uriImg[idx]));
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
						// A .vcs counts as a calendar only after BEGIN:VCALENDAR and a UID whose
						// last "/" segment is numeric, e.g. "UID:x/42" yields "42". Otherwise it
						// falls back to the etc list. .vcs files never touch arrExtraFilePath or
						// the "only" flags.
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
			strExtraImages = (String[])tempArrImg.toArray(new String[0]);
			uriMov = (Uri[])tempArrVideo.toArray(new Uri[0]);
			uriAddr = (Uri[])tempArrAddr.toArray(new Uri[0]);
			strExtraCalendar = (String[])tempArrCalendar.toArray(new String[0]);
			uriEtc = (Uri[])tempArrEtc.toArray(new Uri[0]);
		}
		
		// Only images, videos and other files go through the share-type selector (request 9498);
		// contacts and calendar items are added directly.
		if((strExtraImages != null && strExtraImages.length > 0)
				|| (uriMov != null && uriMov.length > 0)
				|| (uriEtc != null && uriEtc.length > 0))
			AndroidTools.showShareTypeSelector(this, 9498, isExtraOnlyMovie, isExtraOnlyImage, this);
		 
		if(uriAddr != null && uriAddr.length > 0){
			addExtraAddr(uriAddr);
		}
		if(strExtraCalendar != null && strExtraCalendar.length > 0){
			addExtraCalendar(strExtraCalendar);
		}
		
		// From a chat room, a type 0 item's data replaces any shared text.
		if( _write_from == 1 && itemType == 0 ){
			extraText = itemData;
		}
		
		if( extraText != null && extraText.length() > 0){
			String youtubeUrls;
			URL extraUrl;
			youtubeUrls = YouTubeTools.parseYouTubeShareText(extraText);
			extraUrl = BoardTools.checkURL(extraText);
			String contents = _edMemo.getText().toString();
			
			// Shared text is appended on a new line after whatever the memo already holds.
			if(contents != null && contents.length() > 0){
				contents += "\n" + extraText;
			}else
				contents = extraText;
			// A YouTube link wins over a plain URL. For a plain URL the editor is not filled here;
			// the text waits in _extraTextPreviewFailContents.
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
		
		ArrayList<ActionItem> list = new ArrayList<ActionItem>();
		Cursor c = MoimDBAdapter.getInstance(this).fetchMembers4Friends(12, null, null, -1L, null);

		if (c.getCount() > 0) {
			int nameI = c.getColumnIndex("name");
			int photoI = c.getColumnIndex("photoID");
			int uopkI = c.getColumnIndex("uopk");

			// The loop starts at the cursor's current position, so the cursor must already be on
			// its first row. Rows with uopk 0 or less are skipped, and a null photo id becomes 0.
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
		// Closed even when empty; only the ActionItems built above outlive it.
		c.close();

		_edMemo.addItemAll(list);
		
		if(_boardItemMody != null){
			if (_execMode == 81) {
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
			}else if (_execMode == 86) { // modify Reply
				parseAttacheItems();
			}
				
			// Tokens are a backspace char, '@' and the uopk. The user's own id is not in the
			// member list, so it maps to a local item.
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
						// Removing the member binds only its first mention; later tokens for the
						// same uopk find nothing and stay plain text.
						_hashQS.remove(qsuopk);
					}

				}
				// The text is set after all setObject calls so the bound mentions take effect.
				_edMemo.setText(spannable);

			}else{
				
				_edMemo.setText(_boardItemMody.contents);
			}

		}			
			
		// Chat room items are parsed last, after any modify content has been set.
		if(_write_from == 1 || _write_from == 2){
			parseAttacheItemsFromChatroom(itemType, itemData);
		}
		
	}
	
}

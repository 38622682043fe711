/*
 * Shows one of four lists in a pull-to-refresh view, chosen by the host activity's "_execMode"
 * extra: members near a GPS fix, a member name search, members and shared files on the same Wi-Fi
 * network or hotspot, or a database cursor of pending friend proposals. Requests go out through
 * DoJiinNetWorker, DoChatNetWorker or GpsHelper with this fragment as listener. preExecute
 * detaches the adapter, processResponse turns each response record into a WifiData row in
 * mItemsWifi, and updateUI reattaches the adapter and shows results. Friend buttons carry the
 * tapped member and mode code in _frndsItem/_frndsScMode until updateUI reads them back. In Wi-Fi
 * mode, refreshUI callbacks from NMConfiguration post runnables that rebuild or redraw the list.
 */
package com.melrenia.nearbig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CheckImageView;
import com.melrenia.app.CustomDialog;
import com.melrenia.app.CustomShareFileDialog;
import com.melrenia.nearbig.board.FileListViewAdapter;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BannerItem;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.JiinResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.setting.SettingProfileActivity;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.GpsHelper;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.whitebyte.wifihotspotutils.WifiApManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as the listener for network workers (preExecute, processResponse, updateUI) and for
 * configuration refresh callbacks (refreshUI); the search button, the title-bar right button and
 * the "more info" links all share the single onClick below.
 */
public class NearFriendFragment extends EzFragment implements AsyncTaskerUIListener, AdapterView.OnItemClickListener
			,View.OnClickListener, RefreshUIListener {

	/**
	 * Request code used when opening PopviewProfileActivity from onItemClick; onActivityResult has
	 * no branch for it, so an OK result falls into the branch that reloads the proposal cursor.
	 */
	public static final int POPVIEW_PROFILE = 5;
	
	/**
	 * Pull-to-refresh wrapper; the real ListView from getRefreshableView carries the header and
	 * footer views.
	 */
	private PullToRefreshListView mListview;
	/**
	 * Cursor adapter used only in proposal mode; its current cursor is closed in onDestroyView.
	 */
	private AddrbookAdapter mAdapter = null;
	private Cursor mDBCursor = null;

	/**
	 * Backing list for mAdapterWifi in every mode except proposals; processResponse appends rows
	 * to it while preExecute has detached the adapter, and changeWifiTarget or a new search
	 * empties it first.
	 */
	private ArrayList<WifiData> mItemsWifi = null;
	private _WDataAdapter mAdapterWifi = null;
	/**
	 * Paging cursor for the same-AP member list: when null, the pull-up request sends an empty
	 * string instead of a member uopk. Reset to null on pull-down in the default type and on back.
	 */
	private BaseMember _lastWifiUser = null;
	private final int MAX_DEFAULT_MEMBER = 5;
	/**
	 * Position of the "same AP members" header row in mItemsWifi, or -1 while that header has not
	 * been added; processResponse inserts the header only while this is negative, so exactly one
	 * header precedes the member rows.
	 */
	private int _idxSMAPMemb = -1;
	/**
	 * Same rule as _idxSMAPMemb for the header of the same-AP shared-file section.
	 */
	private int _idxSMAPSFile = -1;
	/**
	 * Same rule for the header of the Wi-Fi user shared-file section; all three indices are reset
	 * together before every list rebuild.
	 */
	private int _idxWifiSFile = -1;
	/**
	 * Set in updateUI from the last chat response ("Y" in strData[2]); pull-up continues the
	 * same-AP file list only while this is true.
	 */
	private boolean _hasNextPage = false;
	/**
	 * Command number of the last chat response; pull-up compares it with 147 and 150 to decide
	 * which file list to page.
	 */
	private int _lastReqCommand = 0;

	/**
	 * Member whose friend button was tapped; updateUI changes its status after the server answers,
	 * and processResponse "250" copies its name into the database.
	 */
	private BaseMember _frndsItem = null;
	/**
	 * Friend-management mode sent with the request: "0" request, "1" accept, "2" block, "3"
	 * cancel; updateUI picks its message by this value.
	 */
	private String _frndsScMode = null;
	/**
	 * Kept as strings because worker arguments are passed as a String array.
	 */
	private String _pageSize4USER = "20";
	private String _pageSize4File = "50";

	// wifi_target 기능
	public static final String TARGET_TYPE = "_targetType"; // Intent extra key for target type
	/**
	 * Default Wi-Fi view: a summary where each section header carries a "more info" link, and only
	 * pull-down refresh is enabled.
	 */
	public static final int WIFI_TARGET_TYPE_DEFAULT=0;

	/**
	 * Values 1, 2 and 8 reach _wifiTargetType through the "_moreInfo:" tags built from header
	 * rows, whose target is one of these constants.
	 */
	public static final int WIFI_TARGET_TYPE_SAMEAP_MEMB=1; // wifi 공유를 위한 멤버만 불러옴
	public static final int WIFI_TARGET_TYPE_SAMEAP_SFILE=2;
	public static final int WIFI_TARGET_TYPE_WIFI_SFILE=8;
	/**
	 * Read from the intent extra in onCreateView, replaced by "more info" clicks and reset to the
	 * default by onBackPressed.
	 */
	private int _wifiTargetType = WIFI_TARGET_TYPE_DEFAULT;

	/**
	 * Header view for near-search (GPS info) or member-search (search box); null in the other
	 * modes.
	 */
	private LinearLayout _headerLayout = null;
	/**
	 * -1 is passed as the file filter to every file-list request; _searchWord stays null and
	 * listMode stays "N" in the shown code, and both are passed as request arguments.
	 */
	private int _fileFilterType = -1;
	private String _searchWord = null;
	private String listMode = "N";

	/**
	 * File row last clicked; the chat 151/-1004 branch and the request-cancel result in updateUI
	 * change its share status.
	 */
	FileItem _selFileItem = null;
	/**
	 * Created only in Wi-Fi mode.
	 */
	WifiApManager _wifiApManager = null;

	/**
	 * Host activity captured in onCreateView; every later context, window and service lookup goes
	 * through it, so onCreateView must run first.
	 */
	private Activity activityPopup_ = null;
	/**
	 * Current position, taken from the fragment arguments or from a GPS result in updateUI;
	 * searchNear sends it as "lat%lon".
	 */
	private LatLng _myposLatLng = null;
	
	/**
	 * Friend button handler: picks the action from the tagged member's friend status. -5 opens the
	 * profile settings screen with request code 2; 1 cancels a sent request (mode "3"); 5 asks
	 * whether to accept or block; any other status sends a new request (mode "0"). Every request
	 * passes the command, the mode and the member's uopk followed by "%".
	 */
	private View.OnClickListener _fiendsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the member set on the button when the row was drawn; keeping it in a
			// field lets updateUI update that same object when the answer arrives.
			_frndsItem = (BaseMember)v.getTag();
			if(_frndsItem.getFrndStatus() == -5) {
				Intent i = new Intent(activityPopup_, SettingProfileActivity.class);
				i.putExtra("_moimGPK", _frndsItem.getUOPK());
				startActivityForResult(i, 2);
			} else if(_frndsItem.getFrndStatus() == 1) {
				_frndsScMode = "3";
				// executeOnExecutor exists from API 11; the thread pool lets this task run
				// alongside other AsyncTasks, while older systems fall back to plain execute. The
				// same split appears at every request in this class.
				if (Build.VERSION.SDK_INT >= 11) {
					new DoJiinNetWorker(activityPopup_, NearFriendFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, _frndsItem.getUOPK() + "%"});
				} else new DoJiinNetWorker(activityPopup_, NearFriendFragment.this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, _frndsItem.getUOPK() + "%"});
			} else if(_frndsItem.getFrndStatus() == 5) {
				// Status 5 is a request received from the other member, so the user confirms
				// before anything is sent.
				String msg = getString(R.string.msg_friendrequest_accept_confirm);
				final CustomDialog.Builder customBuilder = new CustomDialog.Builder(activityPopup_);
				customBuilder.setTitle(R.string.lb_common_reqfriend_tome)
						.setMessage(msg)
						.setPositiveButton(R.string.lb_common_accept, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								_frndsScMode = "1";
								if (Build.VERSION.SDK_INT >= 11) {
									// Uses the main activity as the worker's context when its
									// instance exists, otherwise the popup host activity.
									new DoJiinNetWorker(NeMoimActivity.getInstance()!=null?NeMoimActivity.getInstance():activityPopup_, NearFriendFragment.this, true)
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, _frndsItem.getUOPK() + "%"});
								} else new DoJiinNetWorker(NeMoimActivity.getInstance()!=null?NeMoimActivity.getInstance():activityPopup_, NearFriendFragment.this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, _frndsItem.getUOPK() + "%"});
							}
						})
						.setNegativeButton(R.string.lb_common_block, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Block uses mode "2"; updateUI then sets the member's status to
								// 8, whose button reads release.
								_frndsScMode = "2";
								if (Build.VERSION.SDK_INT >= 11) {
									new DoJiinNetWorker(NeMoimActivity.getInstance()!=null?NeMoimActivity.getInstance():activityPopup_, NearFriendFragment.this, true)
											.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, _frndsItem.getUOPK() + "%"});
								} else new DoJiinNetWorker(NeMoimActivity.getInstance()!=null?NeMoimActivity.getInstance():activityPopup_, NearFriendFragment.this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, _frndsItem.getUOPK() + "%"});
							}
						});
				Dialog dialog = customBuilder.create();
				dialog.show();
			} else {
				// Covers every other status, including 8, so tapping release also sends mode "0".
				_frndsScMode = "0";
				if (Build.VERSION.SDK_INT >= 11) {
					new DoJiinNetWorker(activityPopup_, NearFriendFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, _frndsItem.getUOPK() + "%"});
				} else new DoJiinNetWorker(activityPopup_, NearFriendFragment.this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, _frndsItem.getUOPK() + "%"});
			}
		}
	};
	
	/**
	 * Two roles: when the clicked view's tag is a CustomShareFileDialog (its button calling back
	 * here), it dismisses the dialog and opens a one-to-one chat with the file's owner; otherwise
	 * the tag is a row view whose own tag is the FileItem, and the share action starts.
	 */
	private final View.OnClickListener attachFileListener = new View.OnClickListener() {
		public void onClick(View sview) {
			if(sview.getTag() instanceof CustomShareFileDialog) {
				((Dialog) sview.getTag()).dismiss();
				// The chat member is built from the owner fields of the selected file, and its
				// local id is looked up by owner uopk.
				BaseMember bm = new BaseMember(_selFileItem.ownerPhone,_selFileItem.ownerName);
				bm.setUOPK(_selFileItem.ownerUopk);
				MoimDBAdapter dba = MoimDBAdapter.getInstance(activityPopup_);
				bm.setId(dba.getMemberID(_selFileItem.ownerUopk,bm));
				ArrayList<BaseMember> mChatMemberList = new ArrayList<>();
				mChatMemberList.add(bm);
				// Room lookup takes the single-member list; the chat view then opens on that room
				// id.
				long roomID = ChatDataManager.getInstance(activityPopup_).getRoomID(mChatMemberList, true, false);
				ChatTools.startChatView(activityPopup_, roomID, "", mChatMemberList, 1, 0, false);
		   } else {
				// Remembers the file so the later dialog callback and the chat responses in
				// processResponse act on it.
				_selFileItem = (FileItem)((View)sview.getTag()).getTag();
				// Rows with share status -2 ignore the click.
				if(_selFileItem.shstatus != -2) {
					// Only the missing storage permissions are requested, with request code 0;
					// when a request is made the share action does not run, so the user has to tap
					// the file again after granting.
					boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.READ_EXTERNAL_STORAGE");
					boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.WRITE_EXTERNAL_STORAGE");
					if (!bREAD_EXTERNAL_STORAGE && !bWRITE_EXTERNAL_STORAGE) {
						AppPermissionUtil.requestPermission(activityPopup_, null, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
					} else if (!bREAD_EXTERNAL_STORAGE) {
						AppPermissionUtil.requestPermission(activityPopup_, null, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 0);
					} else if (!bWRITE_EXTERNAL_STORAGE) {
						AppPermissionUtil.requestPermission(activityPopup_, null, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
					} else {
						// Passes this listener again so the dialog's button returns here with the
						// dialog as tag and takes the chat branch above.
						AndroidTools.sharedFileClick(activityPopup_, 20,
								_selFileItem, NearFriendFragment.this, null, attachFileListener);
					}
				}
		   }
	   }
	};
	
	/**
	 * Reads mode and Wi-Fi target from the host activity's intent, not from fragment arguments; a
	 * missing mode gives the proposal list and a missing target gives 0, the default.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		activityPopup_ = getActivity();

		// 파라미터가 전달되었으면 값을 변경해준다.
		Intent intentThis = activityPopup_.getIntent();
		_execMode = intentThis.getIntExtra("_execMode", EXEC_NFTYPE_PROPOSEFRNDS);

		// One list layout serves every mode; headers and adapters are attached in
		// onActivityCreated.
		View view = inflater.inflate(R.layout.listview_simple, container, false);

		// wifi_target 기능 predefined
		_wifiTargetType = intentThis.getIntExtra(NearFriendFragment.TARGET_TYPE, 0);

		mListview = (PullToRefreshListView)view.findViewById(R.id.mylist);
		// Row taps go to onItemClick; the friend buttons inside rows use _fiendsClick instead.
		mListview.setOnItemClickListener(this);
		
		return view;
	}
	/**
	 * Configures the title bar and the adapter for the current mode; relies on activityPopup_ and
	 * mListview set in onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 타이틀바 처리
		Window window = activityPopup_.getWindow();
		// The left title button runs the same back logic as onBackPressed, so in a narrowed Wi-Fi
		// list it returns to the summary instead of closing.
		Button btnLeft = (Button)window.findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		Button btnRight = (Button)window.findViewById(R.id.ctbar_btnright);
		// Only Wi-Fi mode uses the right button (hotspot settings); elsewhere it is made
		// INVISIBLE, which keeps its space in the bar.
		if(_execMode == EXEC_NFTYPE_WIFI) {
			btnRight.setOnClickListener(this);
		} else {
			btnRight.setText(btnLeft.getText());
			btnRight.setVisibility(View.INVISIBLE);
		}
		
		// An empty zero-line footer view; updateUI turns footer dividers on or off depending on
		// whether any rows exist.
		TextView view = new TextView(activityPopup_);
		view.setLines(0);
		mListview.getRefreshableView().addFooterView(view,null,true);
		mListview.getRefreshableView().setFooterDividersEnabled(true);
		
		// Near search: the GPS header's search box and reset button are hidden, and the header
		// shows a checking message until a fix arrives.
		if(_execMode == EXEC_NFTYPE_NEARSEARCH) {
			btnLeft.setText(R.string.lb_search_near);

			// A fix passed by the caller is used as the starting position; updateUI writes new
			// fixes back under the same "_GPSInfo" key.
			if(getArguments() != null) _myposLatLng = (LatLng)getArguments().getParcelable("_GPSInfo");

			// header gps info
			LayoutInflater li = (LayoutInflater) activityPopup_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_headerLayout = (LinearLayout) li.inflate(R.layout.search_gps, null);
			_headerLayout.findViewById(R.id.layoutSearch).setVisibility(View.GONE);
			_headerLayout.findViewById(R.id.btnResetGPS).setVisibility(View.GONE);
			mListview.getRefreshableView().addHeaderView(_headerLayout);

			mItemsWifi = new ArrayList<>();
			mAdapterWifi = new _WDataAdapter(activityPopup_, mItemsWifi);
			mListview.setAdapter(mAdapterWifi);

			((TextView)_headerLayout.findViewById(R.id.tvGPSInfo)).setText(R.string.msg_common_location_info_checking);
			// If GPS is off, checkGPS opens location settings with request 2000 and
			// onActivityResult resumes loading when the user comes back.
			if(checkGPS()) {
				loadGPSLocation();
			}
		} else if(_execMode == EXEC_NFTYPE_SEARCHMEMB) {
			btnLeft.setText(R.string.lb_search_member);
			// Member search loads only on button press, so pulling is disabled.
			mListview.setMode(PullToRefreshBase.Mode.DISABLED); // 타입에 따라서는 모드를 변경해주자.

			// header search info - LinearLayout
			LayoutInflater li = (LayoutInflater) activityPopup_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			_headerLayout = (LinearLayout) li.inflate(R.layout.search_layout, null);
			mListview.getRefreshableView().addHeaderView(_headerLayout);

			Button btnSearch = (Button) _headerLayout.findViewById(R.id.btnSearch);
			// The search button's click goes to onClick, which matches it by id.
			btnSearch.setOnClickListener(this);

			mItemsWifi = new ArrayList<>();
			mAdapterWifi = new _WDataAdapter(activityPopup_, mItemsWifi);
			mListview.setAdapter(mAdapterWifi);

			((EditText)_headerLayout.findViewById(R.id.edtSearch)).setHint(R.string.lb_common_namesearch);

		} else if(_execMode == EXEC_NFTYPE_WIFI) {
			// Pull-down rebuilds from the first page with fresh section headers; pull-up loads the
			// next page of the list currently shown.
			mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					_idxSMAPMemb = -1;
					_idxSMAPSFile = -1;
					_idxWifiSFile = -1;
					// Only the default summary forgets the last member; inside the member list the
					// paging cursor is kept.
					if(_wifiTargetType==WIFI_TARGET_TYPE_DEFAULT) _lastWifiUser = null;
					
					changeWifiTarget();
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// In the member list, pull-up asks for the next page of users on the same
					// BSSID, 20 at a time, after _lastWifiUser.
					if(_wifiTargetType==NearFriendFragment.WIFI_TARGET_TYPE_SAMEAP_MEMB) {
						if (Build.VERSION.SDK_INT >= 11) {
							new DoJiinNetWorker(activityPopup_, NearFriendFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new String[]{Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_USER),wifi_BSSID,_pageSize4USER,((_lastWifiUser!=null)?String.valueOf(_lastWifiUser.getUOPK()):"")});
						} else new DoJiinNetWorker(activityPopup_, NearFriendFragment.this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_USER),
								wifi_BSSID, _pageSize4USER, (_lastWifiUser!=null)?String.valueOf(_lastWifiUser.getUOPK()):""});
					} else if(_lastReqCommand == 147 && _hasNextPage == true) {
						// The file id of the last row is the paging cursor, -1 when the list is
						// empty; the last row has to be a file row here.
						long firstFid = -1;
						if(mItemsWifi.size() > 0) {
							WifiData wdata = mItemsWifi.get(mItemsWifi.size()-1);
							firstFid = wdata.fitem.fileid;
						}
						if (Build.VERSION.SDK_INT >= 11) {
							// The last constructor flag is the inverse of
							// DoChatNetWorker.canWork().
							new DoChatNetWorker(activityPopup_, NearFriendFragment.this,true, null, ((DoChatNetWorker.canWork()?false:true))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new String[]{Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP),wifi_BSSID,"0", Integer.toString(_fileFilterType),_searchWord,Long.toString(firstFid), listMode, _pageSize4File});
						} else new DoChatNetWorker(activityPopup_, NearFriendFragment.this,true, null, ((DoChatNetWorker.canWork()?false:true))).execute(new String[]{Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP),
								wifi_BSSID, "0", Integer.toString(_fileFilterType),_searchWord,Long.toString(firstFid), listMode, _pageSize4File});
					} else if(_lastReqCommand == 150) {
						// Continues the Wi-Fi user file list with the same last-row cursor; this
						// request has no "0" argument after the BSSID.
						long firstFid = -1;
						if(mItemsWifi.size() > 0) {
							WifiData wdata = mItemsWifi.get(mItemsWifi.size()-1);
							firstFid = wdata.fitem.fileid;
						}
						if (Build.VERSION.SDK_INT >= 11) {
							new DoChatNetWorker(activityPopup_, NearFriendFragment.this,true, null, ((DoChatNetWorker.canWork()?false:true))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new String[]{Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFIUSER),wifi_BSSID, Integer.toString(_fileFilterType),_searchWord,Long.toString(firstFid), listMode, _pageSize4File});
						} else new DoChatNetWorker(activityPopup_, NearFriendFragment.this,true, null, ((DoChatNetWorker.canWork()?false:true))).execute(new String[]{Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFIUSER),
								wifi_BSSID, Integer.toString(_fileFilterType),_searchWord,Long.toString(firstFid), listMode, _pageSize4File});
					} else {
						// Nothing to page, so the pull indicator is stopped here; otherwise it
						// would keep spinning, since no worker will reach updateUI.
						refreshView.onRefreshComplete();
					}
				}
			});
			mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
			});

			// Wifi HostSpot 처리
			_wifiApManager = new WifiApManager(activityPopup_);
			changeWifiTarget();
		} else {
			// Proposal mode: the pending list comes from the local database with argument 4, and
			// each row's button is wired to _fiendsClick.
			btnLeft.setText(R.string.lb_sm_propose_frnds);
			mDBCursor = MoimDBAdapter.getInstance(activityPopup_).fetchPndMoimsNRecvFrnds(4);
			mAdapter = new AddrbookAdapter(activityPopup_, R.layout.addrbook_listview_row,
					mDBCursor, 1, false, false, _fiendsClick, null);
			mListview.setAdapter(mAdapter);
		}

		registerForContextMenu(mListview);

		// Closes the banner popup on the main activity when that activity is alive.
		if(NeMoimActivity.getInstance()!=null) NeMoimActivity.getInstance().closePopviewBanner();
	}
	
	@Override
	public void onResume() {
		// Registers before super.onResume so hotspot state and file status changes reach refreshUI
		// while this fragment is shown.
		if(_execMode == EXEC_NFTYPE_WIFI) NMConfiguration.getInstance(activityPopup_).setRefreshListener(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// After changeCursor the adapter holds the newest cursor, so closing getCursor closes the
		// one still in use.
		if(mAdapter != null) {
			if(mAdapter.getCursor() != null) mAdapter.getCursor().close();
		}
		super.onDestroyView();
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) {
		// Only the visible fragment rebuilds the menu; clear removes items added by others before
		// the debug item (id 4444) is added.
		if(isVisible() == false) return;
		menu.clear();
		menu.add(0, 4444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_add); //디버깅
		super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(isVisible() && item.getItemId() == 4444) {
			// Dumps the proposal cursor; outside proposal mode mDBCursor is null.
			ToolTip.debugCursor("NearFriends", mDBCursor, true);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Network key sent with Wi-Fi requests: the MAC address without colons, each part padded to
	 * two digits. null means no usable network, and changeWifiTarget then sends nothing.
	 */
	private String wifi_BSSID = null;
	private String wifi_SSID = null;
	/**
	 * Fills wifi_BSSID and wifi_SSID from the hotspot when it is enabled, otherwise from the
	 * connected Wi-Fi, and sets both title buttons' labels; the right button's tag "on"/"off"
	 * records which hotspot action it offers.
	 */
	private void initWifiInfo() {
		wifi_BSSID = null;
		Window window = activityPopup_.getWindow();
		Button btnHotSpot = (Button)window.findViewById(R.id.ctbar_btnright);
		Button tvWifi = (Button)window.findViewById(R.id.ctbar_btnleft);

		WifiManager wifiManager = (WifiManager) activityPopup_.getSystemService(Context.WIFI_SERVICE);
		if(NetUtils.getWifiAPState(wifiManager) == NetUtils.WIFI_AP_STATE_ENABLED) { // hotspot
			btnHotSpot.setText(getString(R.string.lb_common_hotspot_switchoff));
			btnHotSpot.setTag("off");
			tvWifi.setText(getString(R.string.lb_common_hotspot));

			wifi_SSID = NetUtils.getWifiAPSSID(wifiManager);
			// The hotspot key comes from this device's own MAC; each part shorter than two
			// characters gets a leading 0, e.g. "2:0:3" becomes "020003".
			String[] mac = NetUtils.getLocalMacAddr(activityPopup_).split(":");
			wifi_BSSID = "";
			for (int i = 0; i < mac.length; i++) {
				if (mac[i].length() < 2) wifi_BSSID = wifi_BSSID + "0" + mac[i];
				else wifi_BSSID = wifi_BSSID + mac[i];
			}
		} else { // else wifi
			btnHotSpot.setText(getString(R.string.lb_common_hotspot_switchon));
			btnHotSpot.setTag("on");
			// Wi-Fi is used only when both connected and enabled; the AP's BSSID is uppercased
			// first, so "aa:b:cc" becomes "AA0BCC".
			if(NetUtils.isWifiConnected(activityPopup_) == true && wifiManager.isWifiEnabled()==true) {
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String bssid = wifiInfo.getBSSID();
				if(bssid!=null) {
					String[] mac = bssid.toUpperCase().split(":");
					wifi_BSSID = "";
					for(int i=0;i<mac.length;i++) {
						if(mac[i].length() < 2) wifi_BSSID = wifi_BSSID + "0" + mac[i];
						else wifi_BSSID = wifi_BSSID + mac[i];
					}
				}
				tvWifi.setText(getString(R.string.lb_common_wirelesslan));
				// Android reports the SSID wrapped in double quotes, which are stripped for the
				// header label.
				wifi_SSID = NetUtils.clearDoubleQuotesSsid(wifiInfo.getSSID());
			}
		}
		// No key from either source: the generic label and a null SSID make processResponse use
		// generic header text.
		if(wifi_BSSID == null) {
			tvWifi.setText(getString(R.string.lb_common_wirelesslan));
			wifi_SSID = null;
		}
	}
	
	/**
	 * Rebuilds the Wi-Fi list for the current target type: re-reads the network, allows pull-up
	 * paging only outside the default type, empties the list and sends the first request. Callers
	 * reset the three header indices beforehand, so the new rows get fresh headers.
	 */
	private void changeWifiTarget() {
		initWifiInfo();
		if(_wifiTargetType == WIFI_TARGET_TYPE_DEFAULT) mListview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		else mListview.setMode(PullToRefreshBase.Mode.BOTH);
		// Registered again because a rebuild can also follow a hotspot change rather than
		// onResume.
		NMConfiguration.getInstance(activityPopup_).setRefreshListener(this);

		if(mAdapterWifi == null) {
			mItemsWifi = new ArrayList<>();
			mAdapterWifi = new _WDataAdapter(activityPopup_, mItemsWifi);
			mListview.setAdapter(mAdapterWifi);
		} else mAdapterWifi.clear();

		if(wifi_BSSID != null) {
			// Types 0 and 1 share one request; the type is sent as an argument so the server
			// returns the summary or the full member list, with "10" passed after it.
			if(_wifiTargetType <= WIFI_TARGET_TYPE_SAMEAP_MEMB) {// 0:같이 접속한 멤버, 1:같은 광장의 멤버
				if (Build.VERSION.SDK_INT >= 11) {
					new DoJiinNetWorker(activityPopup_, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[]{Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP), wifi_BSSID, "0", String.valueOf(_wifiTargetType), "10"});
				} else
					new DoJiinNetWorker(activityPopup_, this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP),
							wifi_BSSID, "0", String.valueOf(_wifiTargetType), "10"});
			} else if(_wifiTargetType == NearFriendFragment.WIFI_TARGET_TYPE_SAMEAP_SFILE) {
				// The first page of same-AP files starts from cursor -1; the next pages come from
				// pull-up.
				long firstFid = -1;
				if (Build.VERSION.SDK_INT >= 11) {
					new DoChatNetWorker(activityPopup_, this, true, null, ((DoChatNetWorker.canWork() ? false : true))).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[]{Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP), wifi_BSSID, "0", Integer.toString(_fileFilterType), _searchWord, Long.toString(firstFid), listMode, _pageSize4File});
				} else new DoChatNetWorker(activityPopup_, this, true, null, ((DoChatNetWorker.canWork() ? false : true))).execute(new String[]{Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP),
						wifi_BSSID, "0", Integer.toString(_fileFilterType), _searchWord, Long.toString(firstFid), listMode, _pageSize4File});
			}
		}
	}


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSearch) {
			EditText edSearch = (EditText)_headerLayout.findViewById(R.id.edtSearch);
			String searchKeyword = edSearch.getText().toString();
			// An empty keyword shows a prompt and sends no request.
			if(searchKeyword.length()==0) {
				AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_common_searchword_input));
			} else {
				// Starts a new search: empty last name and "-1" last uopk request the first page
				// of 20.
				mItemsWifi.clear();
				String lastName = "";
				String lastUopk = "-1";
				if (Build.VERSION.SDK_INT >= 11) {
					new DoJiinNetWorker(activityPopup_, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new String[]{Integer.toString(JiinRequest.IMODE_JIIN_SEARCH), searchKeyword, "20", lastName, lastUopk});
				} else
					new DoJiinNetWorker(activityPopup_, this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_SEARCH),
							searchKeyword, "20", lastName, lastUopk});
			}
		} else if(_execMode == EXEC_NFTYPE_WIFI) {
			if(v.getId() == R.id.ctbar_btnright) {
				// Opens the system tethering screen through an explicit settings component; the
				// result (code 10) is ignored, and a hotspot state change arrives later through
				// refreshUI.
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, 10);
			} else if(v.getTag() instanceof String) {
				String cmd = (String) v.getTag();
				// Header links carry "_moreInfo:<target>", e.g. "_moreInfo:2" switches to the
				// same-AP file list; headers are reset and the list rebuilt.
				if (cmd.indexOf("_moreInfo:") == 0) {
					_wifiTargetType = ToolTip.getIntValue(cmd.substring("_moreInfo:".length()));
					_idxSMAPMemb = -1;
					_idxSMAPSFile = -1;
					_idxWifiSFile = -1;
					changeWifiTarget();
				}
			}
		} else {
			if(v.getTag() != null && v.getTag() instanceof BaseMember) {
				BaseMember item = (BaseMember) v.getTag();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Nothing is done on return from the hotspot settings.
		if(requestCode == 10) { // hotspot 설정
		} else if(requestCode == 2000) {
			// gps 사용 설정으로
			LocationManager locManager = (LocationManager) activityPopup_.getSystemService(Context.LOCATION_SERVICE);
			// Back from location settings: loading starts only if GPS is now on; otherwise the
			// header keeps its checking text.
			boolean gpsEnable = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(gpsEnable == true) {
				((TextView)_headerLayout.findViewById(R.id.tvGPSInfo)).setText(R.string.msg_gps_ing);
				loadGPSLocation();
			}
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				// The first "_retVal" entry is "name:phone", e.g. "A:0100" fills name "A" and
				// phone "0100"; it needs at least one colon because index 1 is read.
				ArrayList<String> newItems = intent.getStringArrayListExtra("_retVal");
				String[] namephone = newItems.get(0).split(":");
				
				EditText edName = (EditText)getView().findViewById(R.id.edtMembName);
				EditText edPhone = (EditText)getView().findViewById(R.id.edtMembPhone);
				edName.setText(namephone[0]);
				edPhone.setText(namephone[1]);			
			} else {
				// Any other OK result reloads the proposal cursor with argument 0; changeCursor
				// closes the previous cursor.
				mDBCursor = MoimDBAdapter.getInstance(activityPopup_).fetchPndMoimsNRecvFrnds(0);
				mAdapter.changeCursor(mDBCursor);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public void ShowMessage(String msg) {
		Toast.makeText(activityPopup_, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
		// Detaches the adapter before each request so rows can be appended to mItemsWifi without
		// the list drawing half-built data; updateUI reattaches it.
		mListview.getRefreshableView().setFooterDividersEnabled(false);
		mListview.setAdapter(null);
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		if(cmdType == CMDTYPE_JIIN) {
			if(outmode.equals("100")) {
				// drawmember
				// 숫자, 이름, 자기소개, 모델, 전화번호, 사진, 타입
				long uopk = ProtocolTools.getLongValue(resParams,"PL1",0);
				String name = ProtocolTools.getStringValue(resParams,"PSX1");
				String smalltalk = ProtocolTools.getStringValue(resParams,"PSX2");
				String model = ProtocolTools.getStringValue(resParams,"PSX3");
				String phoneInfo = ProtocolTools.getStringValue(resParams,"PS1");
				int existPhoto = ProtocolTools.getIntValue(resParams,"PI1",0);
				int type = ProtocolTools.getIntValue(resParams,"PI2",0);

				// Member rows start with an empty phone; the local id is looked up by uopk.
				BaseMember bm = new BaseMember("", name);
				bm.setUOPK(uopk);
				bm.setId(MoimDBAdapter.getInstance(activityPopup_).getMemberID(uopk, bm));
				bm.setProfileInfo(smalltalk);
				bm.setType(type);
				// Not stored locally: if the server has a photo, it is fetched into the local
				// cache once, and photoid -100 tells drawMemberView to load it from that cache.
				if(bm.getId() <= 0) {
					if(existPhoto == 1) {
						// 이미지가 있으면 로컬 캐시에 없을 때 가져와 저장한다.
						if(JiinDataManager.getInstance(activityPopup_).isExistsLocalCachedPhoto(uopk,true) == false) {
							JiinResponse res = JiinProtocolHelper.getProfilePhoto(uopk, true, false);
							JiinDataManager.getInstance(activityPopup_).saveProfilePhotoLocalChache(res);
						}
						bm.setPhotoid(-100L);
					}
				} else {
					// Stored locally: the photoID column of the member row gives the thumbnail,
					// loaded with size key "9" into thumbData, which drawMemberView prefers over
					// every other source.
					long l=0;
					Cursor c = MoimDBAdapter.getInstance(activityPopup_).getMemberInfo(uopk);
					int fiPhoto = c.getColumnIndex("photoID");
					if(c.isNull(fiPhoto) == false) {
						l = c.getLong(fiPhoto);
					}
					c.close();
					if(l > 0) bm.thumbData = MoimDBAdapter.getInstance(activityPopup_).getPhoto(l, "9");
				}

				// Creates the list and adapter if this mode never made them; the adapter is not
				// attached here.
				if(mAdapterWifi == null) {
					mItemsWifi = new ArrayList<>();
					mAdapterWifi = new _WDataAdapter(activityPopup_, mItemsWifi);
				}
				if(_execMode == EXEC_NFTYPE_WIFI) {
					// The first member of a rebuild inserts the header labelled with the SSID (or
					// a generic label) whose "more info" link targets the member list.
					if(_idxSMAPMemb < 0) {
						_idxSMAPMemb = mItemsWifi.size();
						if(wifi_SSID != null) {
							String label = getString(R.string.lb_wifi_sameap,wifi_SSID);
							mItemsWifi.add(new WifiData(0, label, WIFI_TARGET_TYPE_SAMEAP_MEMB));
						} else mItemsWifi.add(new WifiData(0, getString(R.string.lb_wifi_user), WIFI_TARGET_TYPE_SAMEAP_MEMB));
					}
					// Wi-Fi members keep model and phone tail so non-friends can be shown by
					// device.
					mItemsWifi.add(new WifiData(1, new WifiMember(0, bm, model, phoneInfo)));
				} else mItemsWifi.add(new WifiData(1, new WifiMember(0, bm)));
				return true;
			} else if(outmode.equals("250")) {
				long uopk = ProtocolTools.getLongValue(resParams,JiinResponse.getKey(JiinResponse.KEY_UOPK),0);
				int fType = ProtocolTools.getIntValue(resParams,JiinResponse.getKey(JiinResponse.KEY_FTYPE),0);
				long reqFrndsTime = ProtocolTools.getLongValue(resParams,"PI1",0)*1000;
				String shphone = ProtocolTools.getStringValue(resParams,JiinResponse.getKey(JiinResponse.KEY_SHPHONE));

				// Only fType 1 goes on; every other value returns false and is left to the caller.
				if(fType != 1) return false;
				if(uopk > 0) { // 전화번호 , 이름 적용
					if (fType != 1 && fType != 6) { // 요청 / 요청수락 인경우 같은 전화번호의 다른 신청이 있을경우 삭제한다.
						BaseMember bmBasePhone = new BaseMember(shphone,"");
						if (MoimDBAdapter.getInstance(activityPopup_).getMemberIDNotJoined(shphone, bmBasePhone, false) > 0) {
							if(bmBasePhone.getFrndStatus() == 1) {
								ContentValues setValues = new ContentValues();
								setValues.put("fstatus", 0);
								String whereStr = "phone=? and status!=1 and uopk!=" + uopk;
								String[] whereArg = new String[]{shphone};
								MoimDBAdapter.getInstance(activityPopup_).updateMember(whereStr, setValues, whereArg);
							}
						}
					}
					// The member is looked up by uopk; if missing, its info is fetched from the
					// server, parsed as "_frndsRequest" and looked up again, and nothing is
					// written if it is still missing.
					BaseMember bmOld = new BaseMember(shphone, "");
					long memberID = MoimDBAdapter.getInstance(activityPopup_).getMemberID(uopk, bmOld);
					if (memberID <= 0) {
						// 사용자 정보를 저장한다.
						String reqParam = uopk + "%";
						JiinResponse res = JiinProtocolHelper.addJiinNInfo(reqParam, true, false);
						if (res.isSuccess()) {
							String outm = (String) res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
							JiinDataManager.getInstance(activityPopup_).parseResponse("_frndsRequest", outm, res.getParamMap(0), -1L, res);
						}
						memberID = MoimDBAdapter.getInstance(activityPopup_).getMemberID(uopk, bmOld);
					}
					if (memberID > 0) {
						ContentValues setValues = new ContentValues();
						// For every fType except 5 the bookmark and follow flags are reset to 0.
						if(fType != 5) {
							setValues.put("bookmark", 0);
							setValues.put("follow", 0);
						}
						// The stored name comes from _frndsItem, so this path relies on a friend
						// button having set it before the request.
						int fstatus = ProtocolTools.getMemberFrndsStatusByFType(fType);
						setValues.put("name", _frndsItem.getName());
						setValues.put("ordertag", ToolTip.getOrderTag(_frndsItem.getName()));
						setValues.put("fstatus", fstatus);
						// PI1 is in seconds, e.g. 90 becomes 90000 ms; without it, fType 5 stamps
						// the current time.
						if(reqFrndsTime > 0) setValues.put("frndsTime", reqFrndsTime);
						else if(fType == 5) setValues.put("frndsTime", System.currentTimeMillis());
						setValues.put("modifiedTime", System.currentTimeMillis());
						MoimDBAdapter.getInstance(activityPopup_).updateMember(memberID, setValues);
					}
				} else if(fType == 0 || fType == 1) {
					// With no uopk, every row with that phone is updated to status 2 and the
					// mapped friend status; a null phone skips the update.
					ContentValues setValues = new ContentValues();
					setValues.put("status", 2);
					setValues.put("fstatus", ProtocolTools.getMemberFrndsStatusByFType(fType));
					if(shphone != null) MoimDBAdapter.getInstance(activityPopup_).updateMember("phone=?", setValues, new String[]{shphone});
				}
				return true;
			}
		} else if(cmdType == CMDTYPE_CHAT) {
			// This branch sets the status and re-requests the file but does not return true, so
			// the method ends with false.
			if(_command.equals(String.valueOf(151)) && outmode.equals("-1004")) {
				// 요청명이 이미 존재함 => 요청 및 상태 갱신
				_selFileItem.shstatus = -1;
				FileDataManager.getInstance(activityPopup_).requestSFile(1, _selFileItem);
			} else if(outmode.equals("146") || outmode.equals("148")) { // file item
				// File fields come from numbered chat keys; PI3 is the date in seconds, multiplied
				// by 1000 for milliseconds.
				long fileId = ProtocolTools.getLongValue(resParams,ChatResponse.getKey(21),0);
				long fileUId = ProtocolTools.getLongValue(resParams,ChatResponse.getKey(22),0);
				long uopk = 	ProtocolTools.getLongValue(resParams,ChatResponse.getKey(25),0);
				long udpk = 	ProtocolTools.getLongValue(resParams,ChatResponse.getKey(31),0);
				int fType = 	ProtocolTools.getIntValue(resParams,ChatResponse.getKey(19),0);
				String fileName = ProtocolTools.getStringValue(resParams,ChatResponse.getKey(11));
				int fileSize = ProtocolTools.getIntValue(resParams,ChatResponse.getKey(24),0);
				String sname = ProtocolTools.getStringValue(resParams,ChatResponse.getKey(7));
				long fileDate = ProtocolTools.getLongValue(resParams,"PI3",0);
				fileDate*=1000;
				int existThumb = ProtocolTools.getIntValue(resParams,"PI4",0);
				ProtocolTools.getIntValue(resParams,"PI11",0);
				ProtocolTools.getIntValue(resParams,"PI12",0);

				ProtocolTools.getStringValue(resParams,"PSX11");
				ProtocolTools.getStringValue(resParams,"PSX12");
				String isSecret = ProtocolTools.getStringValue(resParams, "PS1");

				ProtocolTools.getLongValue(resParams,"PL1",0);
				int alternateProfileCode = ProtocolTools.getIntValue(resParams,"PI5",-1);

				// Secret files are reported as handled but get no row.
				if("Y".equals(isSecret)) return true;
				// Local share history for owner and file gives the share status (-9 when there is
				// no record) and the downloaded file's path.
				Cursor c = MoimDBAdapter.getInstance(activityPopup_).getSHistory(uopk,fileId);
				int shstatus = -9; String filePath = null;
				if(c.getCount() > 0) {
					int idxS = c.getColumnIndex("status");
					if(c.isNull(idxS) == false) shstatus = c.getInt(idxS);
					filePath = c.getString(c.getColumnIndex("fileName")); // 다운로드된 파일
				}
				c.close();

				FileItem fi = new FileItem(fileId,fileUId,uopk,udpk, MoimDBAdapter.getInstance(activityPopup_).getCachedPhone(uopk), fType, fileName, fileSize, fileDate, shstatus, 'N');
				fi.filePath = filePath;
				fi.existThumb = existThumb;
				fi.alternateProfileCode = alternateProfileCode;

				// Only outmode "148" carries the owner's name.
				if(outmode.equals("148")) fi.ownerName = sname;

				// The same-AP file header is added only when the SSID is known, yet the index is
				// set either way, so a missing header is not retried on later records.
				if(_command.equals(String.valueOf(147)) && _idxSMAPSFile < 0) {
					_idxSMAPSFile = mItemsWifi.size();
					if(wifi_SSID != null) {
						String label = getString(R.string.lb_wifi_sameap,wifi_SSID);
						mItemsWifi.add(new WifiData(0, label, WIFI_TARGET_TYPE_SAMEAP_SFILE));
					}
				} else if(_command.equals(String.valueOf(150)) && _idxWifiSFile < 0) {
					// The Wi-Fi user file section always gets the generic label.
					_idxWifiSFile = mItemsWifi.size();
					mItemsWifi.add(new WifiData(0, getString(R.string.lb_wifi_user), WIFI_TARGET_TYPE_WIFI_SFILE));
				}
				mItemsWifi.add(new WifiData(2, fi));
				return true;
			}
		}
		return false;	
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if(cmdType == CMDTYPE_GPS) { // gpsInfo
			// strData[1] "0" brings a new fix with latitude in [2] and longitude in [3]; it is
			// stored in the arguments so the position survives.
			if(strData[1].equals("0") == true) { // gps 정보를 갱신한다.
				_myposLatLng = new LatLng(ToolTip.getDoubleValue(strData[2]), ToolTip.getDoubleValue(strData[3]));
				getArguments().putParcelable("_GPSInfo",_myposLatLng);
			}

			// No fix, or a fix at exactly 0,0, shows an alert and sends no search.
			if(_myposLatLng == null || (_myposLatLng.latitude == 0 && _myposLatLng.longitude == 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activityPopup_);
				builder.setMessage(getString(R.string.msg_cenw_gh_gpsinfo_noread));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

				// view 연결을 돌려 놓는다.
				onClick(_headerLayout.findViewById(R.id.btnResetGPS));
			} else {
				// strData[4] is the area text shown in the header before the near search starts.
				TextView tvGPS = (TextView) _headerLayout.findViewById(R.id.tvGPSInfo);
				if (strData[4] != null) {
					tvGPS.setText(String.format(getString(R.string.lb_common_periphery), strData[4]));
				} else tvGPS.setText("");

				searchNear();
			}
		} else {
			// Reattaches the adapter removed in preExecute and stops the pull indicator for every
			// non-GPS result.
			if(_execMode == EXEC_NFTYPE_PROPOSEFRNDS) {
				mListview.setAdapter(mAdapter);
			} else {
				mListview.setAdapter(mAdapterWifi);
			}
			mListview.onRefreshComplete();
			// Footer dividers show only when rows exist.
			if(mItemsWifi != null && mItemsWifi.size() > 0) {
				mListview.getRefreshableView().setFooterDividersEnabled(true);
			} else mListview.getRefreshableView().setFooterDividersEnabled(false);
			
			if(_execMode == EXEC_NFTYPE_PROPOSEFRNDS) {
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapterWifi.notifyDataSetChanged();
			}

			// A null result still gets the redraw above before returning.
			if(strData==null) return false;
			int _cmd = -1;
			// A non-numeric command leaves -1, which matches no branch below.
			try { _cmd = Integer.parseInt(strData[0]); } catch(Exception e) {}
			if(cmdType == CMDTYPE_JIIN) {
				// On success the tapped member's status changes locally (request 1, accept 9,
				// block 8, cancel 0) so the redrawn button shows the next action; on failure the
				// server text is appended to the message.
				if(_cmd == JiinRequest.IMODE_JIIN_FRNDSMGMT) {
					// 친구 요청/요청 수락/차단/친구 요청 취소
					if(_frndsScMode.equals("0")) {
						if(strData[1].equals("0")) {
							_frndsItem.setFrndStatus(1);
							String tempMsg = String.format(getString(R.string.msg_friendrequest), _frndsItem.getName());
							AndroidTools.showCustomDialog(activityPopup_, 9001, tempMsg);
						} else AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequest_fail)+"("+strData[2]+")");
					} else if(_frndsScMode.equals("1")) {
						if(strData[1].equals("0")) {
							if(NeMoimActivity.getInstance()!=null) {
								// Accept and block change friend counts, so the tab badge is
								// refreshed, or the app badge when the main activity is gone.
								NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
							} else {
								AndroidTools.badgeCountUpdate(activityPopup_);
							}
							_frndsItem.setFrndStatus(9);
							String tempMsg = String.format(getString(R.string.msg_friend_join), _frndsItem.getName());
							AndroidTools.showCustomDialog(activityPopup_, 9001, tempMsg );
						} else AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequestaccept_fail)+"("+strData[2]+")");
					} else if(_frndsScMode.equals("2")) {
						if(strData[1].equals("0")) {
							_frndsItem.setFrndStatus(8);
							AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_block));
							if(NeMoimActivity.getInstance()!=null) {
								NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
							} else AndroidTools.badgeCountUpdate(activityPopup_);
						} else AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_block_fail)+"("+strData[2]+")");
					} else if(_frndsScMode.equals("3")) {
						if(strData[1].equals("0")) {
							_frndsItem.setFrndStatus(0);
							AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequest_cancel));
						} else AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequest_cancel_fail)+"("+strData[2]+")");
					} else if(_frndsScMode.equals("4")) {
						if(strData[1].equals("0")) {
							AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_delete));
						} else AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_delete_fail)+"("+strData[2]+")");
					}

					if(strData[1].equals("0")) {
						// List modes only redraw; proposal mode re-queries the cursor with
						// argument 4, since the accepted or blocked member may leave the pending
						// list.
						if(_execMode == EXEC_NFTYPE_NEARSEARCH||_execMode == EXEC_NFTYPE_WIFI||_execMode == EXEC_NFTYPE_SEARCHMEMB) {
							mAdapterWifi.notifyDataSetChanged();
						} else {
							mDBCursor = MoimDBAdapter.getInstance(activityPopup_).fetchPndMoimsNRecvFrnds(4);
							mAdapter.changeCursor(mDBCursor);
							mAdapter.notifyDataSetChanged();
						}
					}
				} else if(_cmd == JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP) {
					// 같이 접속한 멤버 추가.
					if(strData[1].equals("0")) {
						mAdapterWifi.notifyDataSetChanged();
					} else AndroidTools.showCustomDialog(activityPopup_, 9001,strData[2]);
				} else if(_cmd == JiinRequest.IMODE_JIIN_SEARCH) {
					// 친구 검색 멤버 추가
					if(strData[1].equals("0")) {
						mAdapterWifi.notifyDataSetChanged();
					} else AndroidTools.showCustomDialog(activityPopup_, 9001,strData[2]);
				}
			} else {
				// Every chat result overwrites the paging state, so after a share request or
				// cancel the next pull-up finds neither 147 nor 150 unless that command uses one
				// of those numbers.
				_lastReqCommand = _cmd;
				// The length check guards results that carry fewer than three fields.
				if(strData.length > 2 && strData[2].equals("Y")) _hasNextPage = true;
				else _hasNextPage = false;
				if(_cmd ==ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP || _cmd == ChatRequest.IMODE_SFILE_GETLISTNEW4WIFIUSER) {
					if(strData[1].equals("0")) {
						mAdapterWifi.notifyDataSetChanged();
					}
				} else if(_cmd==ChatRequest.IMODE_SFILE_REQUEST) { // 공유요청
					if(strData[1].equals("0")) {
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request));
						mAdapterWifi.notifyDataSetChanged();
					} else AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request_fail)+"\n("+strData[2]+")");
				} else if(_cmd==ChatRequest.IMODE_SFILE_REQUEST_CANCEL) { // 공유요청 취소
					if(strData[1].equals("0")) {
						// A cancelled request returns the file to -9 and sets request status 11;
						// the shared relation is checked on success and on failure.
						_selFileItem.shstatus = -9;
						FileDataManager.getInstance(activityPopup_).setRequestSFileStatus(_selFileItem.ownerUdpk, _selFileItem.fileid, 11);
						mAdapterWifi.notifyDataSetChanged();
					} else  AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_requestcancel_fail)+"("+strData[2]+")");
					FileDataManager.getInstance(activityPopup_).checkSharedRelation(_selFileItem.ownerUdpk);
				}
			}
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parentview, View childview,
			int position, long id) {
		if(childview.getTag() instanceof BaseMember) {
			BaseMember _selectedProfile = (BaseMember)childview.getTag();
			if(_execMode != EXEC_NFTYPE_SEARCHMEMB && _execMode != EXEC_NFTYPE_WIFI && _execMode != EXEC_NFTYPE_NEARSEARCH) {
				if(id > 0) {
					if(_selectedProfile.getFrndStatus() != -5) {
						Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
						intent.putExtra("viewID", id);
						startActivityForResult(intent, POPVIEW_PROFILE);
					}
				} else if(id == -1) {
					Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
					intent.putExtra("viewID", id);
					startActivityForResult(intent, POPVIEW_PROFILE);
				}
			} else {
				if(_selectedProfile != null && _selectedProfile.getFrndStatus() == 9) {
					if(_selectedProfile.getId() > 0)  {
						Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
						intent.putExtra("viewID", _selectedProfile.getId());
						startActivityForResult(intent, POPVIEW_PROFILE);
					} else {
						Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
						intent.putExtra("viewMODE", 6);
						intent.putExtra("viewMember", _selectedProfile);
						startActivityForResult(intent, POPVIEW_PROFILE);
					}
				}
			}
		}
	}
	/**
	 * Hotspot turned on or off: the network key changes, so headers are reset and the list
	 * rebuilt.
	 */
	private Runnable changeAPRun = new Runnable() {
		public void run() {
			_idxSMAPMemb = -1;
			_idxSMAPSFile = -1;
			_idxWifiSFile = -1;
			changeWifiTarget();
		}
	};

	//----------------------------------------------------------------------------------------------------

	private Handler mHandler = new Handler();
	/**
	 * Redraw only; the data is unchanged.
	 */
	private Runnable reloadRun = new Runnable() {
		@Override
		public void run() {
			if(mAdapterWifi != null) mAdapterWifi.notifyDataSetChanged();
		}
	};

	/**
	 * Re-reads each file row's share status from local history, then redraws; rows without history
	 * or with a null status keep their status.
	 */
	private Runnable reloadDataRun = new Runnable() {
		@Override
		public void run() {
			if(mItemsWifi != null && mItemsWifi != null) {
				MoimDBAdapter dba = MoimDBAdapter.getInstance(activityPopup_);
				for(WifiData wd : mItemsWifi) {
					if(wd.type == 2 && wd.fitem != null) {
						Cursor c = dba.getSHistory(wd.fitem.ownerUopk,wd.fitem.fileid);
						if(c.getCount() > 0) {
							int idxS = c.getColumnIndex("status");
							if(c.isNull(idxS) == false) {
								wd.fitem.shstatus = c.getInt(idxS);
							}
						}
						c.close();
					}
				}
				mAdapterWifi.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * While bRefreshWork is true, refresh calls that come within 2000 ms of refreshIgnoreTime are
	 * dropped; refreshIgnoreTime starts at the first such call.
	 */
	private boolean bRefreshWork = false;
	private long refreshFItemId = 0, refreshIgnoreTime=0;
	@Override
	public boolean refreshUI(int type, String... strData) {
		if(strData != null && strData.length>0 && strData[0].equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			mHandler.post(changeAPRun);
		} else {
			if(_wifiTargetType != NearFriendFragment.WIFI_TARGET_TYPE_SAMEAP_MEMB) {
				if(bRefreshWork==true) {
					if(refreshIgnoreTime==0) refreshIgnoreTime = System.currentTimeMillis();
					
					long ctime = System.currentTimeMillis();
					// E.g. refreshIgnoreTime 1000: a call at 2500 (1500 ms later) is dropped; a
					// call at 3100 passes and restarts the window.
					if(ctime - refreshIgnoreTime < 2000) return true;
					else refreshIgnoreTime = ctime;
				}

				refreshFItemId = 0;
				if(mItemsWifi != null) {
					// With no list, refreshFItemId stays 0 and only clears bRefreshWork.
					if(strData != null && strData.length>0) refreshFItemId = ToolTip.getLongValue(strData[0]);
				}

				if(refreshFItemId > 0) mHandler.post(reloadRun);
				else if(refreshFItemId == -1) mHandler.post(reloadDataRun);
				else bRefreshWork = false;
			}
		}
		return true;
	}
	//----------------------------------------------------------------------------------------------------	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Swaps the banner image for the new orientation when the banner is visible: 1 (portrait)
		// uses the tall bitmap, 2 (landscape) the wide one, falling back to the built-in drawables
		// when no BannerItem is tagged.
		ViewGroup bnVG = (ViewGroup)getView().findViewById(R.id.layout_fbanner);
		if(bnVG != null && bnVG.getVisibility() == View.VISIBLE) {
			// banner resource
			ImageView ivBanner = (ImageView) getView().findViewById(R.id.ivBanner);
			BannerItem bi = null;
			if(ivBanner.getTag() != null) {
				bi = (BannerItem)ivBanner.getTag();
			}
			if(newConfig.orientation == 1){
				if(bi!=null) ivBanner.setImageBitmap(bi.getPhotoBitmap_h(activityPopup_));
				else ivBanner.setImageResource(R.drawable.banner_h);
			} else if (newConfig.orientation == 2){
				if(bi!=null) ivBanner.setImageBitmap(bi.getPhotoBitmap_w(activityPopup_));
				else ivBanner.setImageResource(R.drawable.banner_w);
			}
		}
	}

	/**
	 * In a narrowed Wi-Fi list, back returns to the default summary and returns false; otherwise
	 * it closes this activity and brings the main activity forward with CLEAR_TOP, returning true.
	 */
	public boolean onBackPressed() {
		if(_execMode == EXEC_NFTYPE_WIFI && _wifiTargetType > 0) {
			_idxSMAPMemb = -1;
			_idxSMAPSFile = -1;
			_idxWifiSFile = -1;
			_lastWifiUser = null;
			_wifiTargetType = WIFI_TARGET_TYPE_DEFAULT;
			changeWifiTarget();
			return false;
		} else {
			activityPopup_.finish();
			Intent it = new Intent(activityPopup_, NeMoimActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			return true;
		}
	}

	/**
	 * When the GPS provider is off, shows a hint and opens location settings with request 2000;
	 * false tells the caller to wait for onActivityResult.
	 */
	public boolean checkGPS() {
		LocationManager locManager = (LocationManager) activityPopup_.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnable = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(gpsEnable == false) {
			Toast.makeText(activityPopup_, R.string.msg_gps_use_check, Toast.LENGTH_LONG).show();

			startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 2000);
			return false;
		}
		return true;
	}

	public void loadGPSLocation() {
		// Location results come back through updateUI's CMDTYPE_GPS branch; needs _headerLayout,
		// so it is used only in near-search mode.
		new GpsHelper(activityPopup_, this).execute(new String[]{ String.valueOf(4001) });
		_headerLayout.findViewById(R.id.layoutGPS).setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the position as "lat%lon", e.g. 37.5 and 127.0 give "37.5%127.0"; an empty string when
	 * there is no fix.
	 */
	public void searchNear() {
		String latlng ="";
		if(_myposLatLng != null) latlng = (_myposLatLng.latitude+"%"+_myposLatLng.longitude);

		if (Build.VERSION.SDK_INT >= 11) {
			new DoJiinNetWorker(activityPopup_, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new String[]{Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_NEAR_USER), latlng});
		} else new DoJiinNetWorker(activityPopup_, this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_NEAR_USER), latlng});
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	private class WifiMember {
		/**
		 * type is 0 in every construction shown; bm is the member drawn by drawMemberView.
		 */
		public int type = 0;
		public BaseMember bm = null;
		public String model = null;
		public String phoneInfo = null;
		public WifiMember(int type, BaseMember bm) {
			this.type = type; this.bm = bm;
			this.model = null;
			this.phoneInfo = null;
		}
		public WifiMember(int type, BaseMember bm, String model, String phoneInfo) {
			this.type = type; this.bm = bm;
			this.model = model;
			this.phoneInfo = phoneInfo;
			
			// Members who are not friends are renamed to device model and masked phone tail, so
			// their shown name comes from the device info.
			if(bm.getFrndStatus() != 9 && model != null) bm.setName(getDisplayMP());
		}
		public String getDisplayMP() {
			StringBuilder sb = new StringBuilder();
			if(model!=null) sb.append(model);
			// Shows only the last two phone characters, e.g. model "X1" and phone "0101234" give
			// "X1(**34)"; phoneInfo needs at least two characters.
			if(phoneInfo!=null) sb.append("(**").append(phoneInfo.substring(phoneInfo.length()-2)).append(")");
			return sb.toString();
		}
	}

	private class WifiData {
		/**
		 * type selects the row kind and the adapter's view type: 0 label (label, target), 1 member
		 * (wmember), 2 file (fitem); target stays -1 for non-label rows.
		 */
		public int type = 0;
		public WifiMember wmember = null;
		public FileItem fitem = null;
		public String label = null;
		public int target = -1;

		public WifiData(int type, WifiMember wm) {
			this.type = type; this.wmember = wm;
		}
		public WifiData(int type, FileItem fm) {
			this.type = type; this.fitem = fm;
		}
		public WifiData(int type, String label, int target) {
			this.type = type;
			this.label = label;
			this.target = target;
		}
	}

	// type:0-label, type:1-member, type:2 file
	class _WDataAdapter extends ArrayAdapter<WifiData> {
		public _WDataAdapter(Context context, ArrayList<WifiData> objects) {
			// The layout passed to super is not used, because getView inflates its own layout for
			// each row type.
			super(context, R.layout.item_label, objects);
		}
		@Override
		public int getViewTypeCount() {return 3;}
		@Override
		public int getItemViewType(int position) {
			WifiData wdata = getItem(position);
			return wdata.type;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			WifiData wdata = getItem(position);
			if(wdata.type == 0) {
				if(convertView == null) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.item_row_label, null);
				}
				TextView tvTitle = (TextView) convertView.findViewById(R.id.tvLabelTitle);
				TextView tvLabelFunc = (TextView) convertView.findViewById(R.id.tvLabelFunc);
				tvTitle.setText(wdata.label);
				// The "more info" link appears only on headers with a target while the default
				// summary is shown; onClick parses its "_moreInfo:<target>" tag.
				if(wdata.target >= 0 && _wifiTargetType <= WIFI_TARGET_TYPE_DEFAULT) {
					tvLabelFunc.setText(Html.fromHtml("<a href=\"#\">"+getContext().getString(R.string.lb_moreinfo)+"</a>"));
					tvLabelFunc.setTag("_moreInfo:"+wdata.target);
					tvLabelFunc.setOnClickListener(NearFriendFragment.this);
					tvLabelFunc.setVisibility(View.VISIBLE);
				} else tvLabelFunc.setVisibility(View.INVISIBLE);
			} else if(wdata.type == 1){
				if(convertView == null) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.item_row_member, null);
				}
				drawMemberView(wdata.wmember, convertView, parent);
			} else {
				if(convertView == null) {
					LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.item_row_file, null);
				}
				
				// File rows are drawn by the shared file list code with attachFileListener as the
				// click handler, which reads the FileItem from the tag of the tagged view.
				FileListViewAdapter.drawFileItem(getContext(), 20, wdata.fitem, 0, false,
						null, null,MoimDBAdapter.getInstance(getContext()), NMConfiguration.getInstance(getContext()), JiinDataManager.getInstance(getContext()),
						attachFileListener,null, null, convertView);
			}

			return convertView;
		}

		/**
		 * Binds a member row: the photo comes from thumbData, then the stored photo id, then the
		 * cached file "thumb_<uopk>" when photoid is -100, and is decoded at 100x100, falling back
		 * to the default image.
		 */
		public View drawMemberView(WifiMember witem, View convertView, ViewGroup parent) {
			BaseMember item = witem.bm;
			if(witem != null) {
				// 선택 체크박스 제거
				convertView.findViewById(R.id.cbAddrbook).setVisibility(View.GONE);

				// 멤버 사진 처리
				CheckImageView iv = (CheckImageView)convertView.findViewById(R.id.ivAddrbookThumbnail);
				iv.setEnabled(false);
				iv.setClickable(false);
				iv.setSelectable(false);

				Bitmap bmp = null;
				if (item.thumbData!=null) { // db에서 읽어와 설정된 경우.
					bmp = ImageUtils.SafeDecodeBitmapArray(item.thumbData, 100, 100);
				} else if(item.getPhotoid() > 0) { // 아직 설정되지 않은경우
					byte[] blob = MoimDBAdapter.getInstance(activityPopup_).getPhoto(item.getPhotoid(), "9");
					if(blob != null) bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
				} else if(item.getPhotoid() == -100L) {
					if(JiinDataManager.getInstance(activityPopup_).isExistsLocalCachedPhoto(item.getUOPK(),true)) {
						File pfPhoto = new File(NMConfiguration.getInstance(activityPopup_).getProfilePhotoPath(),"thumb_"+item.getUOPK());
						bmp = ImageUtils.SafeDecodeBitmapFile(pfPhoto.getAbsolutePath(), 100, 100);
					}
				}

				if(bmp != null) iv.setImageBitmap(bmp);
				else iv.setImageResource(R.drawable.photo);
				iv.setVisibility(View.VISIBLE);

				// 이름 처리 및 친구신청 처리
				TextView tvName = (TextView)convertView.findViewById(R.id.tvAddrbookName);
				TextView tvPhone = (TextView)convertView.findViewById(R.id.tvAddrbookPhone);
				Button btnFrnds = (Button)convertView.findViewById(R.id.btnFRNDS);
				// The row is tagged with its member so onItemClick can find it.
				convertView.setTag(item);
				// Stored friends show their profile text and no button; everyone else gets a
				// button whose label follows the status (1 cancel, 5 accept, 8 release, others
				// request) and whose click goes to _fiendsClick with the member as tag.
				if(item.getId() > 0 && item.getFrndStatus() == 9) {
					if(item.getProfileInfo() != null && item.getProfileInfo().length() > 0) {
						tvPhone.setVisibility(View.VISIBLE);
						tvPhone.setText(item.getProfileInfo());
					} else tvPhone.setVisibility(View.GONE);
					
					tvName.setText(item.getName());
					btnFrnds.setVisibility(View.GONE);
				} else {
					tvPhone.setVisibility(View.GONE);
					
					if(witem.model!=null) tvName.setText(witem.getDisplayMP());
					else tvName.setText(item.getName());
					
					btnFrnds.setVisibility(View.VISIBLE);
					if(item.getFrndStatus() == 1) btnFrnds.setText(R.string.lb_cancel);
					else if(item.getFrndStatus() == 5) btnFrnds.setText(R.string.lb_accept);
					else if(item.getFrndStatus() == 8) btnFrnds.setText(R.string.lb_release);
					else btnFrnds.setText(R.string.lb_common_friend_reqest);
					btnFrnds.setOnClickListener(_fiendsClick);
					btnFrnds.setTag(item);
				}
			}	
			return convertView;
		}
	}
}

/*
 * Builds a list screen of groups, nearby members and shared files tied to the Wi-Fi access point
 * the device is connected to, keyed by the access point's BSSID. changeWifiTarget rebuilds the
 * header, clears the list and starts a group query. In the combined view, updateUI chains each
 * successful reply to the next query: groups, then members, then shared files. Each network worker
 * gets this fragment as its listener. processResponse turns each reply record into a WifiData row,
 * and updateUI reattaches the adapter and sets paging. The search mode, page number, label indexes
 * and per-section counters are fields shared by these paths, and they must be reset together
 * whenever the target or the view changes.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.JiinResponse;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.setting.SettingProfileActivity;
import com.melrenia.nearbig.wifitag.WifiBookmarkUtil;
import com.melrenia.nearbig.wifitag.WifiTagBookmarkSettingActivity;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.whitebyte.wifihotspotutils.WifiApManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * _execMode is inherited and chooses between the connect flow, which shows labelled sections with
 * model names, and the plain member list. The fragment is its own click, item-click, refresh and
 * worker listener, so the callbacks below share its fields.
 */
public class NearWifiSearchConnectFragment extends EzFragment implements AsyncTaskerUIListener, AdapterView.OnItemClickListener, View.OnClickListener, RefreshUIListener {
	/**
	 * Request code used for every PopviewProfileActivity launch from this fragment.
	 */
	public static final int POPVIEW_PROFILE = 5;
	/**
	 * Set to -1 in onCreateView and switched to SEARCH_TYPE_WIFI_ALL only in connect mode. Adapter
	 * labels treat any value up to 0 as the combined view.
	 */
	private int _searchViewType = 0;
	private final int SEARCH_TYPE_WIFI_ALL = 0;
	private final int SEARCH_TYPE_WIFI_GROUP = 1;
	private final int SEARCH_TYPE_WIFI_MEMBER = 2;
	/**
	 * The values 1 to 3 match the section numbers stored in label rows and in the "_moreInfo:"
	 * tags, so the label click can assign the parsed number straight to _searchViewType.
	 */
	private final int SEARCH_TYPE_WIFI_SFILE = 3;
	private PullToRefreshListView mListview;
	private final int ACT_RESULT_MODIFY = 100;
	private ArrayList<WifiData> mItemsWifi = null;
	private _WDataAdapter mAdapterWifi = null;
	private boolean _hasNextPage = false;
	/**
	 * Rows per section in the combined view; it is also the count at which a section's "more" link
	 * appears and the member cap in processResponse.
	 */
	private String PAGE_SIZE_ALL_VIEW = "5";
	private String PAGE_SIZE_DEF = "20";
	/**
	 * Number of section pages already loaded. Requests ask for _pageNo+1, and a reply that reports
	 * another page increments it.
	 */
	private int _pageNo = 0;
	private String  listMode = "N";
	/**
	 * Index in mItemsWifi of each section's label row, or -1 while the section has no label yet. A
	 * negative index is what lets a section add its label exactly once.
	 */
	private int _idxLabelGroup = -1;
	private int _idxLabelMember = -1;
	private int _idxLabelSfile = -1;
	/**
	 * Rows added per section since the last reset. In the combined view these counts decide the
	 * member cap and whether a "more" link is drawn.
	 */
	private int _cntGroup4Allview = 0;
	private int _cntMember4Allview = 0;
	private int _cntSfile4Allview = 0;
	private BaseMember _lastWifiUser = null;
	/**
	 * Member whose friend button was tapped last. It is the same object the row draws, so status
	 * changes made in updateUI show up after notifyDataSetChanged.
	 */
	private BaseMember _frndsItem = null;
	/**
	 * Friend action code sent with IMODE_JIIN_FRNDSMGMT. updateUI reads it back to pick the result
	 * message, so it must be set before the request starts.
	 */
	private String _frndsScMode = null;
	private LinearLayout _headerLayout = null;
	/**
	 * Filter and search word passed unchanged in every shared-file query; here they stay -1 and
	 * null.
	 */
	private int _fileFilterType = -1;
	private String _searchWord = null;
	/**
	 * File row tapped last. The share-request replies and the cancel handling in processResponse
	 * and updateUI act on it, so they assume a file was tapped first.
	 */
	FileItem _selFileItem = null;	
	WifiApManager _wifiApManager = null;
	private Activity activityPopup_ = null;
	/**
	 * Pairs a member with the device model and phone text reported by the same-AP search.
	 */
	private class WifiMember {
		public int type = 0;
		public BaseMember bm = null;
		public String model = null;
		public String phoneInfo = null;
		public WifiMember(int type, BaseMember bm) {
			super();
			this.type = type;
			this.bm = bm;
			this.model = null;
			this.phoneInfo = null;
		}
		/**
		 * In the connect flow, a member whose friend status is not 9 gets its name replaced by the
		 * model display string, so the row shows the device instead of the account name.
		 */
		public WifiMember(int type, BaseMember bm, String model, String phoneInfo) {
			super();
			this.type = type;
			this.bm = bm;
			this.model = model;
			this.phoneInfo = phoneInfo;
			if (bm.getFrndStatus() != 9 && model != null) {
				bm.setName(getDisplayMP());
			}
		}
		/**
		 * Joins the model with the last two characters of phoneInfo. For model "X1" and phoneInfo
		 * "01012345678" the result is "X1(**78)". phoneInfo must hold at least two characters, or
		 * substring throws.
		 */
		public String getDisplayMP() {
			StringBuilder sb = new StringBuilder();
			if (model != null) {
				sb.append(model);
			}

			if (phoneInfo != null) {
				sb.append("(**").append(phoneInfo.substring(phoneInfo.length()-2)).append(")");
			}
			
			return sb.toString();
		}		
	}
	
	/**
	 * One list row, which is a section label, a member, a shared file or a group. Only the field
	 * that matches type is filled.
	 */
	private class WifiData {
		public static final int TYPE_LABEL = 0;
		public static final int TYPE_DATA = 1;
		public static final int TYPE_DATA_SFILE = 2;
		/**
		 * The adapter uses these four values directly as view types, so getViewTypeCount must
		 * equal the number of types.
		 */
		public static final int TYPE_DATA_GROUP = 3;

		public int type = 0;
		public WifiMember wmember = null;
		public FileItem fitem = null;
		public MoimInfo mInfo = null;
		public String label = null;
		/**
		 * For label rows, the section number the "more" link switches to. It stays -1 for data
		 * rows.
		 */
		public int target = -1;
		public WifiData(int type, WifiMember wm) {
			super();
			this.type = type;
			this.wmember = wm;
		}		
		public WifiData(int type, FileItem fm) {
			super();
			this.type = type;
			this.fitem = fm;
		}
		
		public WifiData(int type, MoimInfo mi) {
			super();
			this.type = type;
			this.mInfo = mi;
		}
		
		public WifiData(int type, String label, int target) {
			super();
			this.type = type;
			this.label = label;
			this.target = target;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host activity is cached because the worker, dialog and database calls below all use
		// it as their Context.
		activityPopup_ = getActivity();
		// Launching intents choose the mode through the "_execMode" extra. Without the extra, the
		// screen runs the connect flow.
		_execMode = activityPopup_.getIntent().getIntExtra("_execMode", EXEC_NFTYPE_CONNECT);
		_searchViewType = -1;
		View view = inflater.inflate(R.layout.listview_simple, container, false);		
		mListview = (PullToRefreshListView) view
				.findViewById(R.id.mylist);
		mListview.setOnItemClickListener(this);		
		return view;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		activityPopup_.getWindow();
		// A footer view with zero lines gives the list a footer, so footer dividers can be turned
		// on and off as rows arrive.
		TextView view = new TextView(activityPopup_);
		view.setLines(0);
		mListview.getRefreshableView().addFooterView(view, null, true);
		mListview.getRefreshableView().setFooterDividersEnabled(true);
		mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pulling down does not reload; it only ends the refresh animation. Reloads come
				// from changeWifiTarget.
				refreshView.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// The next page loads only in a single-section view whose last reply reported more
				// data. Any other pull ends at once, so the pull indicator does not hang.
				if (_searchViewType != SEARCH_TYPE_WIFI_ALL && _hasNextPage) {
					if (_searchViewType == SEARCH_TYPE_WIFI_GROUP) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							// Outside the combined view both ternaries resolve to PAGE_SIZE_DEF
							// and _pageNo+1. After the first page (_pageNo 1), this asks for page
							// 2 with 20 rows. The thread-pool executor lets this task run
							// alongside other AsyncTasks rather than queueing behind them.
							new DoMoimNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true, -1
							).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", "",
								wifi_BSSID, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF, Integer.toString(_searchViewType != SEARCH_TYPE_WIFI_ALL ? _pageNo+1 : 1), "0"});
						}
						else
							new DoMoimNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true, -1
							).execute(new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", "", 
								wifi_BSSID, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF, Integer.toString(_searchViewType != SEARCH_TYPE_WIFI_ALL ? _pageNo+1 : 1), "0"});
					} else if (_searchViewType == SEARCH_TYPE_WIFI_MEMBER) {
						// The member search takes no page number. It repeats the same-AP query,
						// and the flag in its reply only updates _hasNextPage.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
							new DoJiinNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true
							).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP), wifi_BSSID, "0"});
						else
							new DoJiinNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true
							).execute(new String[] {Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP), wifi_BSSID, "0"});
					} else if (_searchViewType == SEARCH_TYPE_WIFI_SFILE) {
						// The file list pages by file id instead of page number. The last row's
						// fileid is the cursor, and -1 asks for the first page.
						long firstFid = -1L;
						// In the file view no label row is added, so the last item is always a
						// file row with a non-null fitem.
						if (mItemsWifi.size() > 0)
							firstFid = mItemsWifi.get(mItemsWifi.size() - 1).fitem.fileid;
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							new DoChatNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true, null, !DoChatNetWorker.canWork(
							)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP), wifi_BSSID, "0", 
								Integer.toString(_fileFilterType), _searchWord, Long.toString(firstFid), listMode, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF});
						} else {
							new DoChatNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true, null, !DoChatNetWorker.canWork(
							)).execute(new String[] {Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP), wifi_BSSID, "0", 
								Integer.toString(_fileFilterType), _searchWord, Long.toString(firstFid), listMode, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF});

						}
					} else {
						refreshView.onRefreshComplete();
					}
				} else {
					refreshView.onRefreshComplete();
				}
			}
		});
		mListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
			}
	
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Only the connect flow opens in the combined view; other modes keep -1 and show whatever
		// the first query returns.
		if (_execMode == EXEC_NFTYPE_CONNECT)
			_searchViewType = SEARCH_TYPE_WIFI_ALL;

		_wifiApManager = new WifiApManager(activityPopup_);
		
		// The first load needs the adapter and header built here, so it runs after the refresh
		// listener is installed.
		changeWifiTarget();	
		registerForContextMenu(mListview);
		
		// Closes the banner popup of the main activity, if one is running, when this screen
		// appears.
		if (NeMoimActivity.getInstance() != null)
			NeMoimActivity.getInstance().closePopviewBanner();
	}
	
	@Override
	public void onResume() {
		// Refresh events are listened for while resumed. changeWifiTarget also registers on
		// every reload.
		NMConfiguration.getInstance(activityPopup_).setRefreshListener(this);
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so refresh events stop while the fragment is
		// paused.
		NMConfiguration.getInstance(activityPopup_).setRefreshListener(this, true);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Rebuilding the menu only when visible keeps a hidden instance from replacing the host's
		// menu items.
		if (isVisible()) {
    		// 메뉴 및 액션바 구성
    		menu.clear();
    		// The only menu item added here; onOptionsItemSelected passes its id straight to the
    		// superclass.
    		menu.add(0, 4444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_add);
			super.onPrepareOptionsMenu(menu);
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);		
	}

	private String wifi_BSSID = null;
	private String wifi_SSID = null;
	/**
	 * Rebuilds the list header from the current Wi-Fi state and sets wifi_BSSID and wifi_SSID. A
	 * null BSSID afterwards means not connected, and changeWifiTarget then sends no queries.
	 */
	private void initWifiInfo() {
		wifi_BSSID = null;
		if (NetUtils.isWifiConnected(activityPopup_)) {
			// The old header is removed before a new one is inflated, so repeated reloads do not
			// stack headers.
			if (_headerLayout != null)
				mListview.getRefreshableView().removeHeaderView(_headerLayout);
			
			LayoutInflater inflater = (LayoutInflater) activityPopup_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			_headerLayout = (LinearLayout) inflater.inflate(R.layout.wifi_info_layout, null);
			
			ImageView ivWifiOnOff = (ImageView) _headerLayout.findViewById(R.id.ivWifiOnOff);
			TextView tvWifiName = (TextView) _headerLayout.findViewById(R.id.tvWifiName);
			Button btnWriteBoard = (Button) _headerLayout.findViewById(R.id.btnWriteBoard);
			
			mListview.getRefreshableView().addHeaderView(_headerLayout);
			
			// The returned array holds the BSSID at index 0 and the SSID at index 1; both are read
			// from it.
			String[] wifiInfo4Prs = NetUtils.Get_WIFIInfo4PRS(activityPopup_);
			wifi_BSSID = wifiInfo4Prs[0];
			wifi_SSID = wifiInfo4Prs[1];
			
			String orgSSID = wifiInfo4Prs[1];
			tvWifiName.setText(wifiInfo4Prs[1]);
			ivWifiOnOff.setVisibility(View.VISIBLE);
			btnWriteBoard.setVisibility(View.INVISIBLE);
			
			// The bookmark entry for this access point decides the button label. A share flag of 1
			// shows "modify", anything else shows "shared".
			final WifiTagBookmarkItem curWifiitem = WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(activityPopup_, orgSSID, wifiInfo4Prs[0], wifiInfo4Prs[1]);		
			if (curWifiitem.getIsShare() == 1)
				btnWriteBoard.setText(R.string.lb_common_modify);
			else
				btnWriteBoard.setText(R.string.lb_common_shared);
			
			btnWriteBoard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is set to shared before the setting screen opens. Returning with
					// RESULT_OK reloads the whole target in onActivityResult.
					curWifiitem.setIsShare(1);
				    Intent i = new Intent(activityPopup_, WifiTagBookmarkSettingActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			    
		    		i.putExtra("_wifiBookmarkItem", curWifiitem);
		    		i.putExtra("_isShowShare", true);
		    		startActivityForResult(i, ACT_RESULT_MODIFY);
				}
			});
			
			// Rows from the previous access point are dropped, so the new header is not shown
			// above stale results.
			mAdapterWifi.clear();
			mAdapterWifi.notifyDataSetChanged();
		} else {	
			if (_headerLayout != null) {
				mListview.getRefreshableView().removeHeaderView(_headerLayout);
			}
			
			LayoutInflater inflater = (LayoutInflater) activityPopup_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			// Without Wi-Fi the header becomes a no-result row with a "not connected" message, and
			// the list stays empty.
			_headerLayout = (LinearLayout) inflater.inflate(R.layout.item_row_noresult, null);
			
			mListview.getRefreshableView().addHeaderView(_headerLayout);
			
			// The lookup runs through the list, which now contains the header, so the message view
			// is found in the row just added.
			TextView tvMemo = (TextView) mListview.findViewById(R.id.tvMemo);			
			tvMemo.setText(getString(R.string.msg_notconnected_wifi));
		}
	}

	/**
	 * Resets the list for the current access point and starts loading. It runs at start, after the
	 * bookmark screen returns OK, on access-point state changes and on back from a section view.
	 * Pull-to-refresh stays off until a reply reports another page.
	 */
	private void changeWifiTarget() {
		mListview.setMode(Mode.DISABLED);
		NMConfiguration.getInstance(activityPopup_).setRefreshListener(this);
		// The adapter and its backing list are created once and then only cleared. mItemsWifi
		// stays the same object the adapter wraps.
		if (mAdapterWifi == null) {
	    	mItemsWifi = new ArrayList<WifiData>();
			mAdapterWifi = new _WDataAdapter(activityPopup_, mItemsWifi);
			mListview.setAdapter(mAdapterWifi);
		} else {
			mAdapterWifi.clear();
		}
		initWifiInfo();
		// Label indexes and counters go back to their empty state, so the next replies add fresh
		// labels and recount toward the "more" links.
		_idxLabelGroup = -1;
		_idxLabelMember = -1;
		_idxLabelSfile = -1;
		_cntGroup4Allview = 0;
		_cntMember4Allview = 0;
		_cntSfile4Allview = 0;
		// Only the group query starts here; in the combined view updateUI starts the member and
		// file queries in turn.
		if (wifi_BSSID != null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				new DoMoimNetWorker(activityPopup_, this, true, -1
				).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", "",
					wifi_BSSID, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF, Integer.toString(_searchViewType != SEARCH_TYPE_WIFI_ALL ? _pageNo+1 : 1), "0"});
			}
			else
				new DoMoimNetWorker(activityPopup_, this, true, -1
				).execute(new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", "", 
					wifi_BSSID, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF, Integer.toString(_searchViewType != SEARCH_TYPE_WIFI_ALL ? _pageNo+1 : 1), "0"});			
		}
		else {
			// With no access point nothing loads, so footer dividers are turned off for the empty
			// list.
			mListview.getRefreshableView().setFooterDividersEnabled(false);
		}
	}		
	
	@Override
	public void onClick(View v) {
		if (_execMode == EXEC_NFTYPE_CONNECT) {
			// The title-bar button opens the system tethering settings screen by component name,
			// with request code 10, whose result is ignored.
			if (v.getId() == R.id.ctbar_btnright) {
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivityForResult(intent, 10);
			} else if (v.getTag() instanceof String) {
				String cmd = (String) v.getTag();
				// Label "more" links are tagged "_moreInfo:" plus a section number. For
				// "_moreInfo:2" the view switches to the member section and reloads it alone.
				if (cmd.indexOf("_moreInfo:") == 0) {
					_searchViewType = ToolTip.getIntValue(cmd.substring("_moreInfo:".length()));
					// Paging and counters restart for the chosen section. mItemsWifi is cleared
					// directly, and the adapter sees the change when updateUI calls
					// notifyDataSetChanged.
					_pageNo = 0;
					_cntGroup4Allview = 0;
					_cntMember4Allview = 0;
					_cntSfile4Allview = 0;
					mItemsWifi.clear();
					// _searchViewType is no longer SEARCH_TYPE_WIFI_ALL here, so the request asks
					// for page _pageNo+1 = 1 with PAGE_SIZE_DEF rows.
					if (_searchViewType == SEARCH_TYPE_WIFI_GROUP) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							new DoMoimNetWorker(activityPopup_, this, true, -1
							).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", "", 
								wifi_BSSID, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF, Integer.toString(_searchViewType == SEARCH_TYPE_WIFI_ALL ? 1 : _pageNo+1), "0"});
						} else
							new DoMoimNetWorker(activityPopup_, this, true, -1
							).execute(new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", "",
								wifi_BSSID, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF, Integer.toString(_searchViewType == SEARCH_TYPE_WIFI_ALL ? 1 : _pageNo+1), "0"});
					} else if (_searchViewType == SEARCH_TYPE_WIFI_MEMBER) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
							new DoJiinNetWorker(activityPopup_, this, true
							).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP), wifi_BSSID, "0"});
						else
							new DoJiinNetWorker(activityPopup_, this, true
							).execute(new String[] {Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP), wifi_BSSID, "0"});
					} else if (_searchViewType == SEARCH_TYPE_WIFI_SFILE) {
						// A first-page file request always starts with no file-id cursor.
						long firstFid = -1L;
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							new DoChatNetWorker(activityPopup_, this, true, null, !DoChatNetWorker.canWork()
							).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP), wifi_BSSID, "0", 
								Integer.toString(_fileFilterType), _searchWord, Long.toString(firstFid), listMode, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF});
						} else {
							new DoChatNetWorker(activityPopup_, this, true, null, !DoChatNetWorker.canWork()
							).execute(new String[] {Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP), wifi_BSSID, "0", 
								Integer.toString(_fileFilterType), _searchWord, Long.toString(firstFid), listMode, _searchViewType == SEARCH_TYPE_WIFI_ALL ? PAGE_SIZE_ALL_VIEW : PAGE_SIZE_DEF});
						}
					}
				}
			}
		} else {
			// Outside the connect flow a member tag is read but nothing follows from it.
			if (v.getTag() != null && v.getTag() instanceof BaseMember) {
				@SuppressWarnings("unused")
				BaseMember tag = (BaseMember) v.getTag();	
			}	
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A saved bookmark can change how this access point is shown, so the whole target reloads.
		if (requestCode == ACT_RESULT_MODIFY) {
			if (resultCode == activityPopup_.RESULT_OK) {
				changeWifiTarget();
			}
		} else if (requestCode == 10) {
		} else {
			// Case 1 is the address-book pick. The picker returns a list whose first entry has the
			// form "name:phone", such as "A:0101234", which fills the name and phone fields.
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
				// 주소록 선택
				case 1:
					ArrayList<String> newItems = intent.getStringArrayListExtra("_retVal");
        			// The entry must contain a colon, or namephone[1] throws. Any text after a
        			// second colon is dropped.
        			String [] namephone = newItems.get(0).split(":");
					
					EditText edName = (EditText)getView().findViewById(R.id.edtMembName);
					EditText edPhone = (EditText)getView().findViewById(R.id.edtMembPhone);
	        		edName.setText(namephone[0]);
	        		edPhone.setText(namephone[1]);
					break;
				}
			}
		}
	}

	public void ShowMessage(String msg) {
		Toast.makeText(activityPopup_, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The adapter is detached while a request runs; updateUI reattaches it after the reply. The
	 * isAdded check skips view work once the fragment is detached.
	 */
	@Override
	public void preExecute(int cmdType, String... strData) {		
		if (isAdded()) {
			mListview.getRefreshableView().setFooterDividersEnabled(false);
			mListview.setAdapter(null);
		}
	}

	/**
	 * Handles one reply record per call, chosen by cmdType and outmode, by adding a row or
	 * updating local data. It returns true when it consumed the record and false when the fragment
	 * is detached or the record is not handled here.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean processResponse(int cmdType, String _command,
			String outmode, Map resParams) {
		boolean z = false;
		if (!isAdded()) {
			z = false;
		} else {
			// Outmode "100" carries one member found on the same access point; "250" carries a
			// friend-state update.
			if (cmdType == CMDTYPE_JIIN) {
				if (outmode.equals("100")) {
					// In the combined connect view, members past PAGE_SIZE_ALL_VIEW are consumed
					// but not added. With five rows already shown, a sixth record is dropped.
					if (_execMode == EXEC_NFTYPE_CONNECT && _searchViewType == SEARCH_TYPE_WIFI_ALL && _cntMember4Allview >= Integer.parseInt(PAGE_SIZE_ALL_VIEW))
						return true;
					long uopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
					String name = ProtocolTools.getStringValue(resParams, "PSX1");
					String smalltalk = ProtocolTools.getStringValue(resParams, "PSX2");
					String model = ProtocolTools.getStringValue(resParams, "PSX3");
					String phoneInfo = ProtocolTools.getStringValue(resParams, "PS1");
					int existPhoto = ProtocolTools.getIntValue(resParams, "PI1", 0);
					int type = ProtocolTools.getIntValue(resParams, "PI2", 0);
					
					BaseMember bm = new BaseMember("", name);
					bm.setUOPK(uopk);
					// A positive id means the member is stored locally; otherwise the member is
					// only known from this reply.
					bm.setId(MoimDBAdapter.getInstance(activityPopup_).getMemberID(uopk, bm));
					bm.setProfileInfo(smalltalk);
					bm.setType(type);
					
					if (bm.getId() <= 0) {
						// For an unknown member with a photo, the profile photo is fetched and
						// cached once. A cached file is not fetched again.
						if (existPhoto == 1) {
							if (!JiinDataManager.getInstance(activityPopup_).isExistsLocalCachedPhoto(uopk, true)) {
								JiinResponse res = JiinProtocolHelper.getProfilePhoto(uopk, true, false);
								JiinDataManager.getInstance(activityPopup_).saveProfilePhotoLocalChache(res);
							}
							// -100 marks "photo in the local profile cache", which drawMemberView
							// checks to load the thumb_ file.
							bm.setPhotoid(-100L);
						}
					} else {					
						// A stored member gets its thumbnail bytes from the photo row linked to
						// its local record, read at this point so drawing needs no query.
						Cursor c = MoimDBAdapter.getInstance(activityPopup_).getMemberInfo(uopk);
						int fiPhoto = c.getColumnIndex("photoID");
						long l = c.isNull(fiPhoto) ? 0 : c.getLong(fiPhoto);
						c.close();
						if (l > 0)
							bm.thumbData = MoimDBAdapter.getInstance(activityPopup_).getPhoto(l, "9");
					}
					
					// Replies can arrive before changeWifiTarget has built the adapter, so the
					// list and adapter are created on demand.
					if (mAdapterWifi == null) {
				    	mItemsWifi = new ArrayList<WifiData>();
						mAdapterWifi = new _WDataAdapter(activityPopup_, mItemsWifi);
					}
					
					if (_execMode == EXEC_NFTYPE_CONNECT) {
						// The section label is added before the first member row. Its index
						// doubles as the "already added" flag.
						if (_searchViewType == SEARCH_TYPE_WIFI_ALL && _idxLabelMember < 0) {
							_idxLabelMember = mItemsWifi.size();
							if (wifi_SSID != null) {
								String label = getString(R.string.lb_wifi_sameap, wifi_SSID);
								mItemsWifi.add(new WifiData(WifiData.TYPE_LABEL, label, SEARCH_TYPE_WIFI_MEMBER));
							} else
								mItemsWifi.add(new WifiData(WifiData.TYPE_LABEL, getString(R.string.lb_wifi_user), SEARCH_TYPE_WIFI_MEMBER));
						}
						// In the connect flow, rows carry model and phone info, so non-friends
						// show "model(**NN)". The counter drives the cap above and the "more"
						// link.
						mItemsWifi.add(new WifiData(WifiData.TYPE_DATA, new WifiMember(0, bm, model, phoneInfo)));
						_cntMember4Allview++;
					} else {
						// Other modes add plain member rows and do not count them.
						mItemsWifi.add(new WifiData(WifiData.TYPE_DATA, new WifiMember(0, bm)));
					}

				return true;
				} else if (outmode.equals("250")) {
					long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
					int fType = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_FTYPE), 0);
					// The time arrives in seconds and is stored in milliseconds; 1700000000
					// becomes 1700000000000.
					long reqFrndsTime = ProtocolTools.getLongValue(resParams, "PI1", 0) * 1000L;
					
					String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));

					// Only fType 1 is processed; other values return false, leaving the record
					// unconsumed.
					if (fType != 1)
						return false;

					// A positive uopk updates the member by account key. Otherwise the fallback
					// below matches by phone number.
					if (uopk > 0) {
						String reqParam = "";
						if (fType != 1 && fType != 6) {
							// 전화번호를 찾아서 먼저 업데이트
							BaseMember bmBasePhone = new BaseMember(shphone, "");
							long memberID = MoimDBAdapter.getInstance(activityPopup_).getMemberIDNotJoined(shphone, bmBasePhone, false);
							if (memberID > 0 && bmBasePhone.getFrndStatus() == 1) {
								// 요청중인 멤버가 있고 이미 친구아닌 상태이면 현재 친구들과는 요청상태를 제거
								ContentValues setValues = new ContentValues();
								setValues.put("fstatus", 0);
								String whereStr = "phone=? and status!=1 and uopk!=" + uopk;
								String[] whereArg = {shphone};
								MoimDBAdapter.getInstance(activityPopup_).updateMember(whereStr, setValues, whereArg);
							}
						}

						// If the account is not stored, its info is requested with the key
						// followed by "%", the same form the friend actions send, and parsed into
						// the database. The lookup is then repeated.
						BaseMember bmOld = new BaseMember(shphone, "");
						long memberID = MoimDBAdapter.getInstance(activityPopup_).getMemberID(uopk, bmOld);
						if (memberID <= 0) {
							reqParam = uopk + "%";
							JiinResponse res = JiinProtocolHelper.addJiinNInfo(reqParam, true, false);
							if (res.isSuccess()) {
								@SuppressWarnings("unchecked")
								String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
								JiinDataManager.getInstance(activityPopup_).parseResponse("_frndsRequest", outm, res.getParamMap(0), -1, res);
							}

							memberID = MoimDBAdapter.getInstance(activityPopup_).getMemberID(uopk, bmOld);
						}
						
						// The update copies the name of the member whose button was tapped, so
						// _frndsItem must be set when this reply arrives.
						if (memberID > 0) {
							ContentValues setValues = new ContentValues();
							
							// fType 5 keeps bookmark and follow flags; other types clear them.
							if (fType != 5) {
								setValues.put("bookmark", 0);
								setValues.put("follow", 0);
							}
							
							// The friend status column comes from a mapping of fType, not from the
							// reply.
							int fstatus = ProtocolTools.getMemberFrndsStatusByFType(fType);
							setValues.put("name", _frndsItem.getName());
							setValues.put("ordertag", ToolTip.getOrderTag(_frndsItem.getName()));
							setValues.put("fstatus", fstatus);
							// A time from the server wins; fType 5 without one uses the current
							// time, and other types leave frndsTime unchanged.
							if (reqFrndsTime > 0)
								setValues.put("frndsTime", reqFrndsTime);
							else if (fType == 5)
								setValues.put("frndsTime", System.currentTimeMillis());
							setValues.put("modifiedTime", System.currentTimeMillis());
							
							MoimDBAdapter.getInstance(activityPopup_).updateMember(memberID, setValues);
						}
					} else if (fType == 0 || fType == 1) {
						ContentValues setValues = new ContentValues();
						setValues.put("status", 2);	
						int fstatus = ProtocolTools.getMemberFrndsStatusByFType(fType);
						setValues.put("fstatus", fstatus);			
						MoimDBAdapter.getInstance(activityPopup_).updateMember("phone=?", setValues, new String[] {String.valueOf(shphone)});
					}
					return true;
				}
			} else if (cmdType == CMDTYPE_CHAT) {
				// Reply 151 with outmode "-1004" marks the selected file with shstatus -1 and asks
				// the file manager to request it again.
				if (_command.equals(String.valueOf(151)) && outmode.equals("-1004")) {
					_selFileItem.shstatus = -1;
					FileDataManager.getInstance(activityPopup_).requestSFile(1, _selFileItem);
				} else if (outmode.equals("146") || outmode.equals("148")) {
					long fileId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(21), 0);
					long fileUId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(22), 0);
					long uopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(25), 0);
					long udpk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(31), 0);
					int fType = ProtocolTools.getIntValue(resParams, ChatResponse.getKey(19), 0);
					String fileName = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(11));
					int fileSize = ProtocolTools.getIntValue(resParams, ChatResponse.getKey(24), 0);
					String sname = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(7));
					// The file date arrives in seconds and is scaled to milliseconds for FileItem.
					long fileDate = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000L;
					int existThumb = ProtocolTools.getIntValue(resParams, "PI4", 0);
					@SuppressWarnings("unused")
					int fWidth = ProtocolTools.getIntValue(resParams, "PI11", 0);
					@SuppressWarnings("unused")
					int fHeight = ProtocolTools.getIntValue(resParams, "PI12", 0);
					@SuppressWarnings("unused")
					String fileDesc = ProtocolTools.getStringValue(resParams, "PSX11");
					@SuppressWarnings("unused")
					String fileTag = ProtocolTools.getStringValue(resParams, "PSX12");
					String isSecret = ProtocolTools.getStringValue(resParams, "PS1");
					@SuppressWarnings("unused")
					long groupPK = ProtocolTools.getLongValue(resParams, "PL1", 0);
					int alternateProfileCode = ProtocolTools.getIntValue(resParams, "PI5", -1);
					// A secret file is consumed but never shown.
					if ("Y".equals(isSecret))
						return true;

					// The local share history provides the download status and saved path. Without
					// a history row, or with a null status, the status stays -9.
					Cursor c = MoimDBAdapter.getInstance(activityPopup_).getSHistory(uopk, fileId);
					int shstatus = -9;
					String filePath = null;
					if (c.getCount() > 0) {
						int idxS = c.getColumnIndex("status");
						shstatus = c.isNull(idxS) ? -9 : c.getInt(idxS);
						filePath = c.getString(c.getColumnIndex("fileName"));
					}
					c.close();
					
					// The owner phone comes from the local cache by account key, because the reply
					// carries no phone.
					FileItem fi = new FileItem(fileId, fileUId, uopk, udpk, MoimDBAdapter.getInstance(activityPopup_).getCachedPhone(uopk), 
							fType, fileName, fileSize, fileDate, shstatus, 'N');						
					fi.filePath = filePath;
					fi.existThumb = existThumb;
					fi.alternateProfileCode = alternateProfileCode;
					
					if (outmode.equals("148"))
						fi.ownerName = sname;
					
					// The shared-file label is added only in the combined view, before the first
					// file. The file view holds file rows only, which the pull-up cursor relies
					// on.
					if (_idxLabelSfile < 0 && _searchViewType == SEARCH_TYPE_WIFI_ALL) {
						_idxLabelSfile = mItemsWifi.size();
						mItemsWifi.add(new WifiData(WifiData.TYPE_LABEL, getString(R.string.lb_common_sharedfile), SEARCH_TYPE_WIFI_SFILE));
					}
					
					// Files are counted in every view, but the count only matters for the combined
					// view's "more" link.
					mItemsWifi.add(new WifiData(WifiData.TYPE_DATA_SFILE, fi));
					_cntSfile4Allview++;
					
					return true;
				}
			} else if (cmdType == CMDTYPE_MOIM) {
				// Outmode "341" carries one group found for this access point.
				if (outmode.equals("341")) {
					String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(0));
						
					// A group already stored locally is shown from local data, and the reply's
					// fields are ignored.
					MoimInfo tempMoimInfo = MoimDataManager.getInstance(activityPopup_).getMoimInfo(moimKey);	
					if (tempMoimInfo == null) {
						tempMoimInfo = new MoimInfo(moimKey, -1);
						
						tempMoimInfo.setTitle(ProtocolTools.getStringValue(resParams, MoimResponse.getKey(1)));
						tempMoimInfo.setMemo(ProtocolTools.getStringValue(resParams, MoimResponse.getKey(2)));
						tempMoimInfo.setOwnerUOPK(ProtocolTools.getLongValue(resParams, MoimResponse.getKey(32), 0));
						tempMoimInfo.setOwnerName(ProtocolTools.getStringValue(resParams, MoimResponse.getKey(3)));
						tempMoimInfo.setOwnerPhone(ProtocolTools.getStringValue(resParams, MoimResponse.getKey(4)));
						
						tempMoimInfo.setMemberCount(ProtocolTools.getIntValue(resParams, MoimResponse.getKey(5), 0));
						tempMoimInfo.setAcceptMemberCount(ProtocolTools.getIntValue(resParams, MoimResponse.getKey(6), 0));
						tempMoimInfo.allowSearch = ProtocolTools.getIntValue(resParams, "PI3", 0);
						tempMoimInfo.shareJoinType = ProtocolTools.getIntValue(resParams, "PI4", 0);
						tempMoimInfo.sharePasswordHint = ProtocolTools.getStringValue(resParams, "PSX2");
						tempMoimInfo.hasGPS = ProtocolTools.getIntValue(resParams, "PI5", 0);
						// The location arrives as "lat;lon". If parsing fails, the coordinates
						// keep their defaults, and the place name is still read.
						if (tempMoimInfo.hasGPS == 1) {
							String geom = ProtocolTools.getStringValue(resParams, "PS1");
							try {
								String[] tempGeom = geom.split(";");
								tempMoimInfo.latitude = Double.parseDouble(tempGeom[0]);
								tempMoimInfo.longitude = Double.parseDouble(tempGeom[1]);
							} catch (Exception e) {
							}
							tempMoimInfo.locName = ProtocolTools.getStringValue(resParams, "PSX3");
						}
						tempMoimInfo.wifiSsid = ProtocolTools.getStringValue(resParams, "PSX4");
						tempMoimInfo.wifiMac = ProtocolTools.getStringValue(resParams, "PSX5");
						tempMoimInfo.createTime = ProtocolTools.getLongValue(resParams, "PL2", 0);
						
						tempMoimInfo.moimType = ProtocolTools.getIntValue(resParams, "PI6", 0);
						tempMoimInfo.moimCopk = ProtocolTools.getLongValue(resParams, "PL3", -1L);
						tempMoimInfo.cgsType = ProtocolTools.getIntValue(resParams, "PI7", 0);
						
						tempMoimInfo.isSecret = ProtocolTools.getStringValue(resParams, "PS2");
						tempMoimInfo.linkedCompanyName = ProtocolTools.getStringValue(resParams, "PSX6");
						
						// With exactly one photo, a hex thumbnail is decoded into imsiThumb, which
						// drawMoimView uses when no stored photo exists.
						int photoCnt = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(61), 0);
						if (photoCnt == 1) {
							byte[] pdata = ByteUtils.toBytesFromHexString(ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]));
							tempMoimInfo.hasImsiThumb = true;
							tempMoimInfo.imsiThumb = ProtocolTools.convertThumbImage(pdata);
						}
					}
					
					// The group label is added once, in the combined view only, before the first
					// group row.
					if (_idxLabelGroup < 0 && _searchViewType == SEARCH_TYPE_WIFI_ALL) {
						_idxLabelGroup = mItemsWifi.size();
						mItemsWifi.add(new WifiData(WifiData.TYPE_LABEL, getString(R.string.lb_common_group), SEARCH_TYPE_WIFI_GROUP));
					}
					mItemsWifi.add(new WifiData(WifiData.TYPE_DATA_GROUP, tempMoimInfo));
					_cntGroup4Allview++;
					
					return true;
				}
			}
		}
		
		// Every handled branch returns directly, so this is reached only for records not handled
		// here or when the fragment is detached.
		return z;
	}

	/**
	 * Runs after each request and reattaches the adapter detached in preExecute. strData[0] is the
	 * command number and strData[1] is "0" on success. strData[2] is the error text, or for member
	 * and file lists the "Y" next-page flag. Group replies carry that flag in strData[4]. Always
	 * returns false.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {	
		// Reattaching must come before the paging and chaining steps, so the rows added in
		// processResponse appear.
		mListview.setAdapter(mAdapterWifi);
		mListview.onRefreshComplete();
		// Footer dividers show only when there are rows, matching the empty-footer setup in
		// onActivityCreated.
		if (mItemsWifi != null && mItemsWifi.size() > 0)
		mListview.getRefreshableView().setFooterDividersEnabled(true);
		else mListview.getRefreshableView().setFooterDividersEnabled(false);
		mAdapterWifi.notifyDataSetChanged();
		
		if (strData != null) {
			int _cmd = -1;
			// A non-numeric command leaves _cmd at -1, which matches no branch below.
			try {
				_cmd = Integer.parseInt(strData[0]);
			} catch (Exception e) {
			}
			if (cmdType == CMDTYPE_MOIM) {
				if (_cmd == MoimRequest.IMODE_MOIM_GET_SEARCHMOIM) {
					// Only a successful group reply continues; otherwise the server text is shown
					// in a dialog.
					if (strData[1].equals("0")) {
						// In the combined view a finished group load starts the member search for
						// the same BSSID, the second step of the chain.
						if (_searchViewType == SEARCH_TYPE_WIFI_ALL) {
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
								new DoJiinNetWorker(activityPopup_, this, true
										).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP), wifi_BSSID, "0"});
								else 
									new DoJiinNetWorker(activityPopup_, this, true
											).execute(new String[] {Integer.toString(JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP), wifi_BSSID, "0"});
						} else if (_searchViewType == SEARCH_TYPE_WIFI_GROUP) {
							// In the group view, "Y" enables pull-up and advances _pageNo, so the
							// next pull asks for the next page. Any other value stops paging.
							if (strData.length > 4 && strData[4].equals("Y")) {							
								_hasNextPage = true;
								mListview.setMode(Mode.PULL_FROM_END);
								_pageNo++;
							} else {
								_hasNextPage = false;
								mListview.setMode(Mode.DISABLED);
							}
						}
						mAdapterWifi.notifyDataSetChanged();
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001
								, strData[2]);
					}
				}
			} else if (cmdType == CMDTYPE_JIIN) {
				if (_cmd == JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP) {
					if (strData[1].equals("0")) {
						// In the combined view a finished member load starts the first shared-file
						// page: no cursor, list mode "N", PAGE_SIZE_ALL_VIEW rows. This is the
						// last step of the chain.
						if (_searchViewType == SEARCH_TYPE_WIFI_ALL) {
							long firstFid = -1L;
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								new DoChatNetWorker(activityPopup_, this, true, null, !DoChatNetWorker.canWork()
								).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP), wifi_BSSID, "0", 
									Integer.toString(_fileFilterType), _searchWord, Long.toString(firstFid), "N", PAGE_SIZE_ALL_VIEW});	
							} else {
								new DoChatNetWorker(activityPopup_, this, true, null, !DoChatNetWorker.canWork()
								).execute(new String[] {Integer.toString(ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP), wifi_BSSID, "0", 
									Integer.toString(_fileFilterType), _searchWord, Long.toString(firstFid), "N", PAGE_SIZE_ALL_VIEW});							
							}
						} else if (_searchViewType == SEARCH_TYPE_WIFI_MEMBER) {
							// The member view toggles pull-up from the flag but does not advance
							// _pageNo.
							if (strData.length > 2 && strData[2].equals("Y")) {							
								_hasNextPage = true;
								mListview.setMode(Mode.PULL_FROM_END);
							} else {
								_hasNextPage = false;
								mListview.setMode(Mode.DISABLED);
							}
						}
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001
								, strData[2]);
					}
				} else if (_cmd == JiinRequest.IMODE_JIIN_FRNDSMGMT) {
					// The mode saved in _fiendsClick tells which friend action this reply answers,
					// and the local status is updated to match. "0" request sets 1, "1" accept
					// sets 9, "2" block sets 8, "3" cancel sets 0, and "4" only shows a message.
					if (_frndsScMode.equals("0")) {
						if (strData[1].equals("0")) {
							_frndsItem.setFrndStatus(1);						
							String tempMsg = String.format(getString(R.string.msg_friendrequest), (_frndsItem.getName()));
							AndroidTools.showCustomDialog(activityPopup_, 9001
									, tempMsg);
						} else {
							AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequest_fail) + "(" + strData[2] +")");
						}
					} else if (_frndsScMode.equals("1")) {
						// After an accept, the friends tab badge is refreshed through the main
						// activity when it exists, or through the app badge helper otherwise.
						if (strData[1].equals("0")) {
							if (NeMoimActivity.getInstance() != null)
								NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
							else AndroidTools.badgeCountUpdate(activityPopup_);
							
							_frndsItem.setFrndStatus(9);
							
							String tempMsg = String.format(getString(R.string.msg_friend_join), (_frndsItem.getName()));
							AndroidTools.showCustomDialog(activityPopup_, 9001
									, tempMsg);
						} else {
							AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequestaccept_fail) + "(" + strData[2] +")");
						}						
					} else if (_frndsScMode.equals("2")) {
						if (strData[1].equals("0")) {
							_frndsItem.setFrndStatus(8);
							
							AndroidTools.showCustomDialog(activityPopup_, 9001
									, getString(R.string.msg_friend_block));
							
							if (NeMoimActivity.getInstance() != null)
								NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
							else AndroidTools.badgeCountUpdate(activityPopup_);
						} else {
							AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_block_fail) + "(" + strData[2] +")");
						}						
					} else if (_frndsScMode.equals("3")) {						
						if (strData[1].equals("0")) {							
							_frndsItem.setFrndStatus(0);
							AndroidTools.showCustomDialog(activityPopup_, 9001
									, getString(R.string.msg_friendrequest_cancel));
						} else {
							AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequest_cancel_fail) + "(" + strData[2] +")");
						}
					} else if (_frndsScMode.equals("4")) {						
						if (strData[1].equals("0")) {							
							AndroidTools.showCustomDialog(activityPopup_, 9001
									, getString(R.string.msg_friend_delete));
						} else {
							AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_delete_fail) + "(" + strData[2] +")");
						}
					}
					
					// Refreshing rows only on success redraws the button text for the changed
					// _frndsItem.
					if (strData[1].equals("0"))
						mAdapterWifi.notifyDataSetChanged();
				}
			} else if (_cmd == ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP) {
				// Only the file view sets paging from the flag in strData[2]. In the combined view
				// the file list is the last section, so only the redraw runs.
				if (strData[1].equals("0")) {
					if (_searchViewType == SEARCH_TYPE_WIFI_SFILE) {
						if (strData.length > 2 && strData[2].equals("Y")) {							
							_hasNextPage = true;
							mListview.setMode(Mode.PULL_FROM_END);
							_pageNo++;
						} else {
							_hasNextPage = false;
							mListview.setMode(Mode.DISABLED);
						}
					}

					mAdapterWifi.notifyDataSetChanged();
				} else {
					AndroidTools.showCustomDialog(activityPopup_, 9001
							, strData[2]);
				}
			} else if (_cmd == ChatRequest.IMODE_SFILE_REQUEST) {
				// A successful share request shows a confirmation and redraws, so the row reflects
				// the new request state.
				if (strData[1].equals("0")) {					
					AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request));
					mAdapterWifi.notifyDataSetChanged();
				} else {
					AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request_fail) + "\n(" + strData[2] + ")");
				}
			} else if (_cmd == ChatRequest.IMODE_SFILE_REQUEST_CANCEL) {
				if (strData[1].equals("0")) {
					// A cancelled request returns the file to -9, the same "no history" value
					// processResponse uses, and records status 11 for it in the file manager.
					_selFileItem.shstatus = -9;
					FileDataManager.getInstance(activityPopup_).setRequestSFileStatus(_selFileItem.ownerUdpk, _selFileItem.fileid, 11);
					mAdapterWifi.notifyDataSetChanged();
				} else {
					AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_requestcancel_fail) + "(" + strData[2] +")");
				}

				// The owner's shared relation is rechecked whether or not the cancel succeeded.
				FileDataManager.getInstance(activityPopup_).checkSharedRelation(_selFileItem.ownerUdpk);
			}
		}

		return false;
	}

	/**
	 * Draws the four row kinds from mItemsWifi; all row layouts are inflated here, not taken from
	 * the layout passed to the superclass.
	 */
	class _WDataAdapter extends ArrayAdapter<WifiData> {
		public _WDataAdapter(Context context, ArrayList<WifiData> objects) {
			super(context, R.layout.item_label, objects);
		}
		
		@Override
		public int getViewTypeCount() {
			return 4;
		}

		/**
		 * The row type is the view type, so a recycled convertView always comes from a row of the
		 * same kind and its child views exist.
		 */
		@Override
		public int getItemViewType(int position) {
			return getItem(position).type;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WifiData wdata = getItem(position);
			
			if (wdata.type == WifiData.TYPE_LABEL) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.item_row_label, null);		
				}

				TextView tvTitle = (TextView) convertView.findViewById(R.id.tvLabelTitle);
				TextView tvLabelFunc = (TextView) convertView.findViewById(R.id.tvLabelFunc);
				tvTitle.setText(wdata.label);	
				
				// A "more" link is possible only while _searchViewType is 0 or -1, so
				// single-section views show plain labels.
				if (wdata.target >= 0 && _searchViewType <= 0) {
					// The link appears once a section reaches PAGE_SIZE_ALL_VIEW rows. Five groups
					// give a count of 5, and since 5 >= 5 the group label shows it.
					if ((wdata.target == SEARCH_TYPE_WIFI_GROUP && _cntGroup4Allview >= Integer.parseInt(PAGE_SIZE_ALL_VIEW))
						|| (wdata.target == SEARCH_TYPE_WIFI_MEMBER && _cntMember4Allview >= Integer.parseInt(PAGE_SIZE_ALL_VIEW))
						|| (wdata.target == SEARCH_TYPE_WIFI_SFILE && _cntSfile4Allview >= Integer.parseInt(PAGE_SIZE_ALL_VIEW))) {
						tvLabelFunc.setText(Html.fromHtml("<a href=\"#\">" + getContext().getString(R.string.lb_moreinfo) + "</a>"));
						// The tag carries the target section, and the fragment's onClick parses it
						// back after "_moreInfo:".
						tvLabelFunc.setTag("_moreInfo:" + wdata.target);
						tvLabelFunc.setOnClickListener(NearWifiSearchConnectFragment.this);						
						tvLabelFunc.setVisibility(View.VISIBLE);
					} else {
						tvLabelFunc.setVisibility(View.INVISIBLE);						
					}
				} else {
					tvLabelFunc.setVisibility(View.INVISIBLE);
				}
			} else if (wdata.type == WifiData.TYPE_DATA) {
				// Member rows are drawn by drawMemberView, which returns the same view it
				// receives.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.item_row_member, null);		
				}

				return drawMemberView(wdata.wmember, convertView, parent);
			} else if (wdata.type == WifiData.TYPE_DATA_SFILE) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.item_row_file, null);		
				}

				// File rows are drawn by the shared file-list drawing code. attachFileListener
				// receives their taps, and 20 is the same constant passed to sharedFileClick.
				FileListViewAdapter.drawFileItem(getContext(), 20, wdata.fitem, 0
						, false, null, null, MoimDBAdapter.getInstance(getContext()), NMConfiguration.getInstance(getContext()), JiinDataManager.getInstance(getContext()), attachFileListener, null, null, convertView);
			} else if (wdata.type == WifiData.TYPE_DATA_GROUP) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.item_row_group, null);		
				}

				return drawMoimView(wdata.mInfo, convertView, parent);
			}
			
			return convertView;
		}
		
		/**
		 * Fills a member row with a thumbnail, name and friend button, and tags the row with the
		 * member so onItemClick can read it.
		 */
		@SuppressWarnings("deprecation")
		public View drawMemberView(WifiMember witem, View convertView, ViewGroup parent) {
			BaseMember item = witem.bm;
			
			if (witem != null) {
				convertView.findViewById(R.id.cbAddrbook).setVisibility(View.GONE);		
				CheckImageView iv = (CheckImageView) convertView.findViewById(R.id.ivAddrbookThumbnail);
				iv.setEnabled(false);
				iv.setClickable(false);
				iv.setSelectable(false);
				
				Bitmap bmp = null;
				// Thumbnail sources are tried in order: bytes already loaded, the stored photo
				// row, then the cache file for photoid -100. Decoding is bounded to 100 by 100,
				// and the default photo is used when none yields a bitmap.
				if (item.thumbData != null) {
					bmp = ImageUtils.SafeDecodeBitmapArray(item.thumbData, 100, 100);
				} else if (item.getPhotoid() > 0) {					
					byte[] blob = MoimDBAdapter.getInstance(activityPopup_).getPhoto(item.getPhotoid(), "9");
					if (blob != null)
						bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
				} else if (item.getPhotoid() == -100L) {
					if (JiinDataManager.getInstance(activityPopup_).isExistsLocalCachedPhoto(item.getUOPK(), true)) {
						// The cached file is named "thumb_" plus the account key in the profile
						// photo folder, matching what processResponse cached.
						File pfPhoto = new File(NMConfiguration.getInstance(activityPopup_).getProfilePhotoPath(), "thumb_" + item.getUOPK());
						bmp = ImageUtils.SafeDecodeBitmapFile(pfPhoto.getAbsolutePath(), 100, 100);
					}
				}
				
				if (bmp != null) {
					iv.setImageBitmap(bmp);
				} else {
					iv.setImageResource(R.drawable.photo);
				}
				
				iv.setVisibility(View.VISIBLE);
				
				TextView tvName = (TextView) convertView.findViewById(R.id.tvAddrbookName);
				TextView tvPhone = (TextView) convertView.findViewById(R.id.tvAddrbookPhone);
				Button btnFrnds = (Button) convertView.findViewById(R.id.btnFRNDS);
				
				// The member tag is what onItemClick checks, so rows of other kinds do not open
				// profiles.
				convertView.setTag(item);
				
				// A stored member with status 9 shows its name and small-talk text with no button.
				// Everyone else gets a button whose label depends on friend status.
				if (item.getId() > 0 && item.getFrndStatus() == 9) {
					if (item.getProfileInfo() != null && item.getProfileInfo().length() > 0) {
						tvPhone.setVisibility(View.VISIBLE);
						tvPhone.setText(item.getProfileInfo());
					} else
						tvPhone.setVisibility(View.GONE);
					
					tvName.setText(item.getName());
					btnFrnds.setVisibility(View.GONE);
				} else {
					// With model info the row shows the device display string instead of the
					// account name.
					tvPhone.setVisibility(View.GONE);
					if (witem.model != null)
						tvName.setText(witem.getDisplayMP());
					else tvName.setText(item.getName());
					btnFrnds.setVisibility(View.VISIBLE);
					
					// Status 1 offers cancel, 5 offers accept, 8 offers release, and any other
					// value offers a friend request; _fiendsClick maps the same statuses to
					// actions.
					if (item.getFrndStatus() == 1) {
						btnFrnds.setText(R.string.lb_cancel);
					} else if (item.getFrndStatus() == 5) {
						btnFrnds.setText(R.string.lb_accept);						
					} else if (item.getFrndStatus() == 8) {
						btnFrnds.setText(R.string.lb_release);						
					} else  {
						btnFrnds.setText(R.string.lb_common_friend_reqest);						
					}
					
					// The button's tag is the member object itself, so a status change made
					// through it shows in this row.
					btnFrnds.setOnClickListener(_fiendsClick);
					btnFrnds.setTag(item);					
				}
			}
			
			return convertView;
		}
		
		/**
		 * Fills a group row with title, creation date, joined-member count and thumbnail.
		 * createTime is held in seconds and scaled to milliseconds for the "yyyy.MM.dd" date. The
		 * thumbnail comes from the stored photo, then the thumbnail decoded from the reply, then
		 * the default icon.
		 */
		public View drawMoimView(MoimInfo mInfo, View convertView, ViewGroup parent) {
			if(mInfo != null) {	
				LinearLayout llMoimInfo = (LinearLayout) convertView.findViewById(R.id.llMoimInfo);
				CheckImageView ivMoimThumb = (CheckImageView)convertView.findViewById(R.id.ivMoimThumb);
				TextView tvMoimTitle = (TextView)convertView.findViewById(R.id.tvMoimTitle);
				TextView tvMoimMemo = (TextView)convertView.findViewById(R.id.tvMoimMemo);
				
				convertView.setTag(mInfo);
				// The row itself is neither focusable nor clickable. Taps go to the inner info
				// layout, whose tag is the group read by _groupListener.
				convertView.setFocusable(false);
				convertView.setClickable(false);

				int defIcon = R.drawable.icon_moim2;
				llMoimInfo.setOnClickListener(_groupListener);
				llMoimInfo.setTag(mInfo);
				
				// 제목
				tvMoimTitle.setText(mInfo.getTitle());
	
				// # 만든날, 멤버
				Date dtAt = new Date(mInfo.createTime * 1000L);
				String strAt = DateTimeUtil.getFormatString("yyyy.MM.dd", dtAt);
				String strJoinedCnt = getContext().getString(R.string.msg_group_joined_cnt, "" + mInfo.getAcceptMemberCount());
				tvMoimMemo.setText(strAt + ", " + strJoinedCnt);
				
				// PHOTO
				if (mInfo.getPhotoid() > 0) {
					byte[] blob = MoimDBAdapter.getInstance(getContext()).getPhoto(mInfo.getPhotoid(), "9");
					if (blob != null) {
						Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
						ivMoimThumb.setImageBitmap(bmp);
					}
					else {
						ivMoimThumb.setImageResource(defIcon);
					}
				}
				else if (mInfo.hasImsiThumb) {
					// Rows built from a reply carry their thumbnail in memory, because such groups
					// have no stored photo.
					Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(mInfo.imsiThumb, 100, 100);
					ivMoimThumb.setImageBitmap(bmp);
				}
				else {
					ivMoimThumb.setImageResource(defIcon);
				}
			}
			return convertView;
		}
	}	
	
	/**
	 * Maps the tapped member's friend status to an action and records it in _frndsItem and
	 * _frndsScMode before the request. updateUI reads both back when the reply arrives.
	 */
	private final View.OnClickListener _fiendsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_frndsItem = (BaseMember) v.getTag();
			// Status -5 opens the profile settings screen with request code 2 instead of sending a
			// friend request.
			if (_frndsItem.getFrndStatus() == -5) {
				Intent i = new Intent(activityPopup_, SettingProfileActivity.class);
				i.putExtra("_moimGPK", _frndsItem.getUOPK());
				startActivityForResult(i, 2);
			} else if (_frndsItem.getFrndStatus() == 1) {
				// A pending request (status 1) is cancelled with mode "3". Every mode sends the
				// account key followed by "%".
				_frndsScMode = "3";
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					new DoJiinNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true
							).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%"});
				else
					new DoJiinNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true
							).execute(new String[] {Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%"});
			} else if (_frndsItem.getFrndStatus() == 5) {
				// An incoming request (status 5) asks first. Accept sends mode "1", block sends
				// mode "2", and a dismissed dialog sends nothing.
				String msg = getString(R.string.msg_friendrequest_accept_confirm);
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(activityPopup_);
	        	customBuilder.setTitle(R.string.lb_common_reqfriend_tome)
	        		.setMessage(msg)
					.setPositiveButton(R.string.lb_common_accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							// The main activity, when it exists, is the worker's context, with
							// this fragment still as listener.
							_frndsScMode = "1";
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
								new DoJiinNetWorker(NeMoimActivity.getInstance() != null ? NeMoimActivity.getInstance() : activityPopup_, NearWifiSearchConnectFragment.this, true
										).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%"});
							else
								new DoJiinNetWorker(NeMoimActivity.getInstance() != null ? NeMoimActivity.getInstance() : activityPopup_, NearWifiSearchConnectFragment.this, true
										).execute(new String[] {Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%"});
						}
					})
					.setNegativeButton(R.string.lb_common_block, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							_frndsScMode = "2";
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
								new DoJiinNetWorker(NeMoimActivity.getInstance() != null ? NeMoimActivity.getInstance() : activityPopup_, NearWifiSearchConnectFragment.this, true
										).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%"});
							else
								new DoJiinNetWorker(NeMoimActivity.getInstance() != null ? NeMoimActivity.getInstance() : activityPopup_, NearWifiSearchConnectFragment.this, true
										).execute(new String[] {Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%"});
						}
					});
	        	                                       
	            Dialog dialog = customBuilder.create();
	            dialog.show();
			} else {
				// Any other status sends a new friend request with mode "0".
				_frndsScMode = "0";
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					new DoJiinNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true
							).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%"});
				else
					new DoJiinNetWorker(activityPopup_, NearWifiSearchConnectFragment.this, true
							).execute(new String[] {Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%"});
			}
		}
	};
	
	/**
	 * Serves both the file rows and the share dialog, which gets this listener through
	 * sharedFileClick. The view's tag tells the two cases apart.
	 */
	private final View.OnClickListener attachFileListener = new View.OnClickListener() {
		public void onClick(View view) {			
			// From the dialog's button, the dialog is closed and a one-to-one chat with the file's
			// owner opens.
			if (view.getTag() instanceof CustomShareFileDialog) {
				((Dialog)view.getTag()).dismiss();
				
				BaseMember bm = new BaseMember(_selFileItem.ownerPhone, _selFileItem.ownerName);
				bm.setUOPK(_selFileItem.ownerUopk);
				MoimDBAdapter dba = MoimDBAdapter.getInstance(activityPopup_);
				bm.setId(dba.getMemberID(_selFileItem.ownerUopk, bm));
				
				ArrayList<BaseMember> mChatMemberList = new ArrayList<BaseMember>();
				mChatMemberList.add(bm);
				
				// The room is looked up or created for a list holding only the owner.
				long roomID = ChatDataManager.getInstance(activityPopup_).getRoomID(mChatMemberList, true, false);
				ChatTools.startChatView(activityPopup_, roomID, "", mChatMemberList, 1, 0, false);
			} else {
				// A file row's tapped view is tagged with another view whose tag is the FileItem,
				// which becomes the current selection.
				_selFileItem = (FileItem)((View)view.getTag()).getTag();
				// Files with status -2 ignore taps.
				if (_selFileItem.shstatus != -2) {
					// Opening a shared file needs both storage permissions. If either is missing,
					// only the missing ones are requested, and the user must tap again once they
					// are granted.
					boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.READ_EXTERNAL_STORAGE);
					boolean bWRITE_EXTERNAL_STORAGE= AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
						AndroidTools.sharedFileClick(activityPopup_, 20, _selFileItem, NearWifiSearchConnectFragment.this, null, attachFileListener);
					} else {
						ArrayList<String> arrReqPermission = new ArrayList<String>();
						if (!bREAD_EXTERNAL_STORAGE) {
							arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
						}
						if (!bWRITE_EXTERNAL_STORAGE) {
							arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
						AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[] {}), 0);
					}
				}
			}
		}
	};	
	
	/**
	 * Opens the group profile for the tapped group. Accepted groups open with viewMODE 1, all
	 * others with viewMODE 11.
	 */
	private final View.OnClickListener _groupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.llMoimInfo) {
				MoimInfo tempInfo = (MoimInfo) v.getTag();
				if (tempInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {
					Intent intent = new Intent(getActivity(), PopviewProfileActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("viewMODE", 1);
					intent.putExtra("moimInfo", tempInfo);
					startActivityForResult(intent, POPVIEW_PROFILE);
				} else {
					Intent intent = new Intent(getActivity(), PopviewProfileActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("viewMODE", 11);
					intent.putExtra("moimInfo", tempInfo);
					startActivityForResult(intent, POPVIEW_PROFILE);
				}
			}
		}
	};

	/**
	 * Only rows tagged with a BaseMember respond, which drawMemberView sets; label, group and
	 * header rows are ignored here.
	 */
	@Override
	public void onItemClick(AdapterView<?> parentview, View childview,
			int position, long id) {
		if (childview.getTag() instanceof BaseMember) {
			BaseMember _selectedProfile = (BaseMember) childview.getTag();
			
			// In the search, connect and nearby modes only members with friend status 9 open a
			// profile. A stored member opens by local id, and one known only from the reply is
			// passed whole with viewMODE 6.
			if (_execMode == EXEC_NFTYPE_SEARCHMEMB 
					|| _execMode == EXEC_NFTYPE_CONNECT 
					|| _execMode == EXEC_NFTYPE_NEARSEARCH) {
				if (_selectedProfile != null && _selectedProfile.getFrndStatus() == 9) {
					if (_selectedProfile.getId() > 0) {					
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
			} else {
				// Other modes open by the list's item id. Positive ids skip status -5, and -1
				// opens too.
				if (id > 0) {
					if (_selectedProfile.getFrndStatus() != -5) {
						Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
						intent.putExtra("viewID", id);
						startActivityForResult(intent, POPVIEW_PROFILE);
					}
				} else if (id == -1L) {
					Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
					intent.putExtra("viewID", id);
					startActivityForResult(intent, POPVIEW_PROFILE);
				}
			}
		} 
	}

	/**
	 * Receives app-wide refresh events. An access-point state broadcast rebuilds the whole list;
	 * other events refresh rows or file states. Work is posted to mHandler, so it runs on the
	 * handler's thread, not the caller's.
	 */
	@Override
	public boolean refreshUI(int type, String... strData) {
		if (strData != null && strData.length > 0 && strData[0].equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			mHandler.post(changeAPRun);
		} else {
			// While bRefreshWork is set, events less than 2000 ms after the last accepted one are
			// dropped. One at 1500 ms is ignored, and one at 2500 ms runs and restarts the window.
			if (bRefreshWork) {
				if (_refreshIgnoreTime == 0)
					_refreshIgnoreTime = System.currentTimeMillis();
				long ctime = System.currentTimeMillis();
				if (ctime - _refreshIgnoreTime < 2000) {
					return true;
				}
				
				_refreshIgnoreTime = ctime;
			}
			
			// strData[0] is read as a number. A positive value redraws rows, -1 reloads file
			// states from the database, and anything else clears bRefreshWork.
			_refreshFItemId = 0;
			if (mItemsWifi != null && strData != null && strData.length > 0) {
				_refreshFItemId = ToolTip.getLongValue(strData[0]);
			}
			
			if (_refreshFItemId > 0) {
				mHandler.post(reloadRun);
			} else if (_refreshFItemId == -1) {
				mHandler.post(reloadDataRun);
			} else bRefreshWork = false;
		}		
		
		return true;
	}
	
	/**
	 * Throttle state for refreshUI. _refreshIgnoreTime is the time of the last accepted event, and
	 * 0 means none yet.
	 */
	private boolean bRefreshWork = false;
	private long _refreshFItemId = 0;
	private long _refreshIgnoreTime = 0;
	/**
	 * Created when the fragment is constructed, so posted runnables run on that thread's looper.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Redraws the current rows without touching their data.
	 */
	private Runnable reloadRun = new Runnable() {
		@Override
		public void run() {
			if (mAdapterWifi != null) {
				mAdapterWifi.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Copies the latest share status from the local history into each file row, then redraws. Rows
	 * with no history or a null status keep their current value.
	 */
	private Runnable reloadDataRun = new Runnable() {
		@Override
		public void run() {
			if (mItemsWifi != null && mItemsWifi != null) {
				MoimDBAdapter dba = MoimDBAdapter.getInstance(activityPopup_);
				for (WifiData wd: mItemsWifi) {
					if (wd.type == WifiData.TYPE_DATA_SFILE && wd.fitem != null) {
						Cursor c = dba.getSHistory(wd.fitem.ownerUopk, wd.fitem.fileid);
						if (c.getCount() > 0) {
							int idxS = c.getColumnIndex("status");
							if (!c.isNull(idxS))
								wd.fitem.shstatus = c.getInt(idxS);
						}
						c.close();
					}
				}
				
				mAdapterWifi.notifyDataSetChanged();
			}
		}
	};	
	
	/**
	 * Rebuilds everything for the current access point after an access-point state change.
	 */
	private Runnable changeAPRun = new Runnable() {
		@Override
		public void run() {
			changeWifiTarget();
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only a visible banner is redrawn. Portrait uses the _h image and landscape the _w image,
		// taken from the tagged banner item or from the built-in drawables.
		ViewGroup bnVG = (ViewGroup) getView().findViewById(R.id.layout_fbanner);
		if (bnVG != null && bnVG.getVisibility() == View.VISIBLE) {
			ImageView ivBanner = (ImageView) getView().findViewById(R.id.ivBanner);
			BannerItem bi = null;
			if (ivBanner.getTag() != null)
				bi = (BannerItem) ivBanner.getTag();
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_h(activityPopup_));
				} else {
					ivBanner.setImageResource(R.drawable.banner_h);
				}
			} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (bi != null) {
					ivBanner.setImageBitmap(bi.getPhotoBitmap_w(activityPopup_));
				} else {
					ivBanner.setImageResource(R.drawable.banner_w);
				}
			}					
		}
	}

	public boolean onBackPressed() {
		// In a single-section connect view, back returns to the combined view and reloads it, and
		// returns false.
		if (_execMode == EXEC_NFTYPE_CONNECT && _searchViewType > SEARCH_TYPE_WIFI_ALL) {
			_searchViewType = SEARCH_TYPE_WIFI_ALL;
			changeWifiTarget();
			return false;
		}
		
		// Otherwise the popup activity finishes and the main activity is brought to the front with
		// CLEAR_TOP, returning true.
		activityPopup_.finish();
		
		Intent it = new Intent(activityPopup_, NeMoimActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		startActivity(it);	

		return true;		
	}
}

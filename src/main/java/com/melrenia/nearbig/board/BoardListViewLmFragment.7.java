package com.melrenia.nearbig.board;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import com.melrenia.app.EzButton;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.NearWifiSearchConnectFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.PropertyUtil;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import net.daum.adam.publisher.AdView;

public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {
	private PullToRefreshListView mLvBoardView;
	private MoimInfo _moimInfo = null;
	private long _ownerUopk = 0;
	private String _ownerName;
	private Fragment fr;
	public BoardListViewLmAdapterVF mAdapter;
	public ArrayList<BoardItem> mItems;
	
	private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo();
	
	private long firstBno = -1;	// 리스트의 가장 처음 글
	private long lastBno = -1;	// 리스트의 가장 나중 글
	private String listMode ="N";
	private int pageSize = 10;
	private BoardItem _parentBoardItem = null;
	private boolean _bShowParent = false;
	private boolean _isPopup = false;
	private boolean _isSubTab = false;
	private int _sType = -1;
	private long _targetPk = -1;
	private Activity activityPopup_ = null;
	
	private LinearLayout _headerLayout = null;
	
	private boolean _bShowFirstJobIng = false;
	
	private BoardDataManager manager;
	
	private String _searchWord = null;
	private LatLng _myposLatLng = null;
	private BoardItem _dummyItem = null;
	
	private ViewGroup _view4ReplyInput = null;
	private int _searchViewType = -1;
	private static BoardListViewLmFragment _instance = null;
	private static BoardListViewLmFragment _instance_nearWifiTab = null;
	private boolean _isNearWifiTab = false;
	/* NearWifiTab 변수들 */
	private LinearLayout _boardListMainLayout = null;
	private LinearLayout _boardListFlagmentLayout = null;
	
	private LinearLayout _nearWifi3TabLayout = null;
	private View.OnClickListener _nearWifi3TabListener = null;
	private BadgeButton _nearWifi3TabButton0 = null;
	private BadgeButton _nearWifi3TabButton1 = null;
	private BadgeButton _nearWifi3TabButton2 = null;
	
	private boolean _bInitUIView = false;
	private QuickSearchTextView _replyEditText = null;
	private Button _btnReplySave = null;
	
	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;
	
	boolean flinging = false;
	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;
	private long previousActionTime = 0;
	private double speed = 0;
	private boolean _bRefreshNoNeed = false;
	
	// bno 내림차순 정렬
	Comparator<BoardItem> comparator = new Comparator<BoardItem>() {
		@Override
		public int compare(BoardItem o1, BoardItem o2) {
			// Descending by bno. For example, 5, 9, 7 sorts to 9, 7, 5. Comparisons are used
			// instead of subtraction, so long values cannot overflow an int result.
			return o1.bno > o2.bno ? -1 : o1.bno == o2.bno ? 0 : 1;
		}
	};
	
	boolean bCheckDeleteIgnore = false;
	Hashtable<Long, BoardItem> _checkDeleted = null;
	boolean isFirstReFreshList = true;
	
	private Handler mHandler = new Handler();
	// firstWorkJob 진행 상태를 확인한 뒤, 끝났으면 목록을 새로 고침.
	private Runnable reloadRun = new Runnable() {
		@Override
		public void run() {
			// The header is shown on every run while the first job is pending. The progress layout
			// is hidden only once the firstWorkJob property reaches 3. The refresh below runs only
			// after that flag is cleared.
			if(_bShowFirstJobIng)
			{
				if(PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0) >= 3)
				{
					_bShowFirstJobIng = false;
					getActivity().findViewById(R.id.layout_ing).setVisibility(View.GONE);
				}
				_headerLayout.setVisibility(View.VISIBLE);
			}
			System.out.println(">>>_bShowFirstJobIng:" + _bShowFirstJobIng);
			if(!_bShowFirstJobIng)
				_refreshListner4Board.onPullDownToRefresh(mLvBoardView);
		}
	};
	
	private boolean bRefreshWork = false;
	private long refreshFItemId = 0;
	private long refreshIgnoreTime = 0;
	private String wifi_BSSID = null;
	private String wifi_SSID = null;
	private boolean isConnectedWifi = false;
	private boolean isFixedWifi = false;
	private boolean _needLoadNewGroupSeach = false;
	
	/**
	 * The near-wifi instance wins only while it is visible; otherwise the last plain instance is
	 * returned. Each static is overwritten by whichever fragment of that kind last created its
	 * view.
	 */
	public static BoardListViewLmFragment getInstance()
	{
		if(_instance_nearWifiTab != null && _instance_nearWifiTab.isVisible())
			return _instance_nearWifiTab;
		return _instance;
	}

	public static BoardListViewLmFragment getInstance_nearWifiTab ()
	{
		return _instance_nearWifiTab;
	}
	
	/**
	 * An empty Bundle is set up front so getArguments() never returns null for this fragment.
	 */
	public BoardListViewLmFragment()
	{
		super();
		
		Bundle args = new Bundle();
		setArguments(args);	
		
	}
	
	/**
	 * True only when at least one activity can handle the intent. This relies on activityPopup_,
	 * which is set in onCreateView.
	 */
	private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo =
                activityPopup_.getPackageManager().queryIntentActivities(intent, 0);
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		View v;
		// The fragment tag picks the layout. "NearWifiBoard" gets the three-tab near-wifi layout,
		// and any other tag the plain list.
		String createMode = getTag();
		if("NearWifiBoard".equals(createMode) == true)
		{
			_isNearWifiTab = true;
			v = inflater.inflate(R.layout.board_list_pullmore_near, container, false);
			_boardListMainLayout = (LinearLayout) v.findViewById(R.id.boardListMain);
			_boardListFlagmentLayout = (LinearLayout) v.findViewById(R.id.board_list_fragment_place);
			_instance_nearWifiTab = this;
		}
		else
		{
			_isNearWifiTab = false;
			v = inflater.inflate(R.layout.board_list_pullmore, container, false);     
			_instance = this;
		}
		
		setHasOptionsMenu(true);		
		
		// Placeholder row shown when a list comes back empty.
		_dummyItem = new BoardItem(1000, getString(R.string.lb_common_noresult));
		
		// When hosted inside NeMoimActivity, the parent activity is used. Intents, fragment
		// manager, preferences and network workers then all use the parent.
		if(getActivity().getParent() instanceof NeMoimActivity)
			activityPopup_ = getActivity().getParent();
		else
			activityPopup_ = getActivity();
		
		Intent it = getActivity().getIntent();

		// In the near-wifi tab the activity intent is rewritten to exec mode 214, not a popup,
		// before the extras are read below. So this tab always starts in 214, whatever the caller
		// passed.
		if(_isNearWifiTab == true)
		{
			it.removeExtra("_execMode");
			it.removeExtra("_isPopup");
			
			it.putExtra("_execMode", 214);
			it.putExtra("_isPopup", false);
			_nearWifi3TabLayout = (LinearLayout) v.findViewById(R.id.button_layout_wifitab);
			_nearWifi3TabButton0 = (BadgeButton) _nearWifi3TabLayout.findViewById(R.id.btnSTF0);
			_nearWifi3TabButton1 = (BadgeButton) _nearWifi3TabLayout.findViewById(R.id.btnSTF1);
			_nearWifi3TabButton2 = (BadgeButton) _nearWifi3TabLayout.findViewById(R.id.btnSTF2);
			
			_nearWifi3TabButton0.setText(getString(R.string.lb_common_group));
			_nearWifi3TabButton1.setText(getString(R.string.lb_common_shared));
			_nearWifi3TabButton2.setText(getString(R.string.lb_common_wifi2));
			_nearWifi3TabListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentManager fm = activityPopup_.getFragmentManager();
					
					if(v.getId() == R.id.btnSTF0)
					{
						activityPopup_.getIntent().removeExtra("_execMode");
						activityPopup_.getIntent().removeExtra("_isPopup");
						
						activityPopup_.getIntent().putExtra("_execMode", 214);
						activityPopup_.getIntent().putExtra("_isPopup", false);
						
						FragmentTransaction fragmentTransaction = fm.beginTransaction(); 
						// Any child fragment from the wifi-search tab is removed before returning
						// to the board list. fr is cleared so the next search tab creates a fresh
						// one.
						if(fr != null)
						{
							fragmentTransaction.remove(fr);
							fr.onDestroy();
							fr = null;
						}
						fragmentTransaction.commit();
						
						_boardListMainLayout.setVisibility(View.VISIBLE);
						_boardListFlagmentLayout.setVisibility(View.GONE);
						
						_nearWifi3TabButton0.setSelected(true);
						_nearWifi3TabButton1.setSelected(false);
						_nearWifi3TabButton2.setSelected(false);
						
						_nearWifi3TabButton0.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
						_nearWifi3TabButton1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
						_nearWifi3TabButton2.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
						
						// Paging bounds, search word and position are reset so the list reloads
						// from empty instead of continuing from the previous tab's range.
						_searchViewType = -1;
						firstBno = -1;
						lastBno = -1;
						_searchWord = "";
						_myposLatLng = null;
						
						_execMode = 214;
						
						// Tab 0 disables pull-to-refresh, while tab 1 allows pulling from both
						// ends.
						if(mLvBoardView != null)
							mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
						
						if(mItems != null)
							mItems.clear();
						if(mAdapter != null)
						{
							mAdapter.setList(mItems);
							mAdapter.notifyDataSetChanged();
						}
						
						initRecommendMoimListAndNearSharedList();
					}
					else if(v.getId() == R.id.btnSTF1)
					{
						activityPopup_.getIntent().removeExtra("_execMode");
						activityPopup_.getIntent().removeExtra("_isPopup");
						
						activityPopup_.getIntent().putExtra("_execMode", 215);
						activityPopup_.getIntent().putExtra("_isPopup", false);
						
						FragmentTransaction fragmentTransaction = fm.beginTransaction(); 
						if(fr != null)
						{
							fragmentTransaction.remove(fr);
							fr.onDestroy();
							fr = null;
						}
						fragmentTransaction.commit();
						_boardListMainLayout.setVisibility(View.VISIBLE);
						_boardListFlagmentLayout.setVisibility(View.GONE);
						
						_nearWifi3TabButton0.setSelected(false);
						_nearWifi3TabButton1.setSelected(true);
						_nearWifi3TabButton2.setSelected(false);
						
						_nearWifi3TabButton0.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
						_nearWifi3TabButton1.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
						_nearWifi3TabButton2.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
						
						_searchViewType = -1;
						firstBno = -1;
						lastBno = -1;
						_searchWord = "";
						_myposLatLng = null;
						
						_execMode = 215;

						if(mLvBoardView != null)
							mLvBoardView.setMode(PullToRefreshBase.Mode.BOTH);
						
						if(mItems != null)
							mItems.clear();
						if(mAdapter != null)
						{
							mAdapter.setList(mItems);
							mAdapter.notifyDataSetChanged();
						}
						initRecommendMoimListAndNearSharedList();
					}
					else if(v.getId() == R.id.btnSTF2)
					{
						// This tab swaps in a new search fragment and shows only its container.
						// _execMode and the list paging state are left unchanged here.
						FragmentTransaction fragmentTransaction = fm.beginTransaction(); 
						
						activityPopup_.getIntent().removeExtra("_execMode");
						activityPopup_.getIntent().removeExtra("_isPopup");
						
						activityPopup_.getIntent().putExtra("_execMode", 212);
						activityPopup_.getIntent().putExtra("_isPopup", false);
						
						if(fr != null)
						{
							fragmentTransaction.remove(fr);
							fr.onDestroy();
							fr = null;
						}
						
						/*		NearWifi Search Operation Code	*/
						_boardListMainLayout.setVisibility(View.GONE);
						_boardListFlagmentLayout.setVisibility(View.VISIBLE);

						fr = new NearWifiSearchConnectFragment();
						fr.setArguments(new Bundle());
						
						_nearWifi3TabButton0.setSelected(false);
						_nearWifi3TabButton1.setSelected(false);
						_nearWifi3TabButton2.setSelected(true);
						
						_nearWifi3TabButton0.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
						_nearWifi3TabButton1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
						_nearWifi3TabButton2.setTextColor(getResources().getColor(R.color.subtab_button_font_on));


						fragmentTransaction.replace(R.id.board_list_fragment_place, fr);
						fragmentTransaction.commit();
					}
				}
			};
			
			_nearWifi3TabButton0.setOnClickListener(_nearWifi3TabListener);
			_nearWifi3TabButton1.setOnClickListener(_nearWifi3TabListener);
			_nearWifi3TabButton2.setOnClickListener(_nearWifi3TabListener);
		}
		
		// These are read after the near-wifi overwrite above, so that tab sees its forced values.
		_isPopup			= it.getBooleanExtra("_isPopup", false);
		_isSubTab 			= it.getBooleanExtra("_isSubTab", false);
		_execMode			= it.getIntExtra("_execMode", -1);
		
		// Modes 69 and 68 read the parent board item and always run as a popup. Mode 68 also
		// forces the parent to be shown, ignoring the showParent extra.
		if(_execMode == 69 ||
				_execMode == 68) // Popup Board Reply Mode
		{
			_parentBoardItem = it.getParcelableExtra("boardItem");
			_isPopup = true;

			_bShowParent		= it.getBooleanExtra("showParent", false);
			
			if(_execMode == 68)
				_bShowParent = true;
		}
		else {
			_targetPk			= it.getLongExtra("listTargetPk", -1);
			_moimInfo			= it.getParcelableExtra("moimInfo");
			
			_ownerUopk			= it.getLongExtra("ownerUopk", 0);
			_ownerName			= it.getStringExtra("ownerName");

			// With no exec mode given, the mode is derived. A moim with status 50 gives 64, any
			// other moim gives 61; both set _sType 1 and target its GPK. Otherwise a positive
			// ownerUopk gives 62, targeting that owner. Otherwise the mode is 60 with no target,
			// and _sType stays -1.
			if(_execMode == -1) {
				if(_moimInfo != null) {
					if(_moimInfo.getStatus() == 50) {
						_execMode = 64;
					}
					else {
						_execMode = 61;
					}
					
					_sType = 1;
					
					_targetPk = _moimInfo.getGPKLong();
				}
				else if(_ownerUopk > 0) {
					_execMode = 62;
					_targetPk = _ownerUopk;
					
					_sType = 2;	// U-List
					
				}
				else {
					_execMode = 60;	// default
					_targetPk = -1;
				}
			}
			else if(_execMode == 62) { // 모임원 작성리스트
				_sType = 2;	// U-List
			}
			else if(_execMode == 61) { // 모임 보드 리스트
				_sType = 1;	// Board-List.
			}
		}
		
		manager = BoardDataManager.getInstance(activityPopup_);
		
		return v;
	}
	
    /**
     * Items are cleared first in every case. Mode 68 is the reply list; any other value is treated
     * as the like list.
     */
    private void changeReplySymPathyMode(int execMode, boolean bNeedRefresh)
    {
    	EzButton tvInfo = (EzButton) getActivity().findViewById(R.id.ctbar_btnleft);
    	
    	if(mItems != null) mItems.clear();
    	if(execMode == 68)
    	{
    		_execMode = execMode;
    		if(bNeedRefresh == true)
    		{
    			// A refresh restarts from the top: firstBno -1 with list mode "N".
    			firstBno = -1;
    	    	listMode = "N";
    	    	
    	    	// The cache is read with pageSize*2 (10*2 = 20). The network request below asks
    	    	// for only pageSize (10) and sends the board numbers already held.
    	    	loadCachedItem(firstBno, listMode, (pageSize*2));
    	    	
    	    	// needUopk is "1" only when there is no parent item, so the reply carries owner
    	    	// data that this fragment lacks.
    	    	String needUopk = "0";
    	    	if(_parentBoardItem == null) needUopk = "1";
    			// From API 11, plain execute() runs AsyncTasks one at a time. The thread pool
    			// executor lets this request run beside other tasks.
    			if(Build.VERSION.SDK_INT >= 11)
    				new DoBoardNetWorker(activityPopup_, this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(203),
    						Long.toString(_targetPk), String.valueOf(firstBno), listMode, Integer.toString((pageSize)), mExistBNOs.toString(),
    						needUopk);
    			else
    				new DoBoardNetWorker(activityPopup_, this, true, -1).execute(Integer.toString(203),
    						Long.toString(_targetPk), String.valueOf(firstBno), listMode, Integer.toString((pageSize)), mExistBNOs.toString(),
    						needUopk);
    			
    			if(tvInfo != null)
            	{
            		// The title shows the parent owner's cached name only when the profile is not
            		// hidden (hiddenProfile 0); otherwise it shows the generic reply label.
            		if(_parentBoardItem != null && _parentBoardItem.hiddenProfile == 0)
            			tvInfo.setText(MoimDBAdapter.getInstance(getActivity()).getCachedName(_parentBoardItem.ownerUopk, _parentBoardItem.ownerName));
            		else
            			tvInfo.setText(getString(R.string.lb_common_reply));
            	}
    		}
    		else
    		{
    			if(tvInfo != null)
            	{
            		if(_parentBoardItem != null && _parentBoardItem.hiddenProfile == 0)
            			tvInfo.setText(MoimDBAdapter.getInstance(getActivity()).getCachedName(_parentBoardItem.ownerUopk, _parentBoardItem.ownerName));
            		else
            			tvInfo.setText(getString(R.string.lb_common_reply));
            	}
    		}
    		if(_view4ReplyInput != null)
    			_view4ReplyInput.setVisibility(View.VISIBLE);
    		
    		// top Navi...
	        Button btnRight = (Button)getActivity().findViewById(R.id.ctbar_btnright);
	        // INVISIBLE keeps the button's layout space while hiding it in reply mode.
	        if(btnRight != null) {
	        	btnRight.setText(R.string.lb_reply_write);
	        	btnRight.setVisibility(View.INVISIBLE);
	        	btnRight.setOnClickListener(_btnlistener4ReplySympathy);
	        }
    	}
    	else // 대공감 리스트 모드
    	{
    		_execMode = execMode;
    		if(bNeedRefresh == true)
    		{
    			firstBno = -1;
    			listMode = "N";
    	    	
    	    	String needUopk = "0";
    	    	if(_parentBoardItem == null) needUopk = "1";
    			if(Build.VERSION.SDK_INT >= 11)
    				new DoBoardNetWorker(activityPopup_, this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(170),
    						Long.toString(_targetPk), String.valueOf(firstBno), listMode, Integer.toString((pageSize*2)), needUopk);
    			else
    				new DoBoardNetWorker(activityPopup_, this, true, -1).execute(Integer.toString(170),
    						Long.toString(_targetPk), String.valueOf(firstBno), listMode, Integer.toString((pageSize*2)), needUopk);
    		}
    		
    		tvInfo.setText(R.string.lb_common_like);
    		
    		if(_view4ReplyInput != null)
    			_view4ReplyInput.setVisibility(View.GONE);
    		
    		// top Navi...
	        Button btnRight = (Button)getActivity().findViewById(R.id.ctbar_btnright);
	        if(btnRight != null) {
    			btnRight.setOnClickListener(_btnlistener4ReplySympathy);
    			
    			if(_parentBoardItem != null)
    			{
    				// The owner of the parent post gets no like button. Others see "like" when
    				// isSymed is 0 and "cancel" otherwise.
    				if(NMConfiguration.getInstance(activityPopup_).getUOPK() == _parentBoardItem.ownerUopk) {
    					btnRight.setVisibility(View.INVISIBLE);
    				}
    				else {
    		        	btnRight.setVisibility(View.VISIBLE);
    					
    					if(_parentBoardItem.isSymed == 0) // 공감 안 한상태. 공감 하기.
    						btnRight.setText(R.string.lb_common_like);
    					else				// 공감 한 상태. 공감: 취소.
    						btnRight.setText(R.string.lb_cancel);
    				}
    			}
	        }
    		
    	}
    	// The adapter is kept in step with the mode chosen above.
    	if(mAdapter != null)
    		mAdapter.setExecMode(_execMode);
    }
    
}

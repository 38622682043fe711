package com.melrenia.nearbig.board;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.chat.ChatSearchAsyncTask;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import net.londatiga.android.QuickAction;

public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener,
AbsListView.OnScrollListener, FileDownloadRequestListener {		
	
	
	public ArrayList<BoardItem> mItems;
	private PullToRefreshListView mLvBoardView;	
	private String _gpsJustFriends = "0";
	private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo();	
	private String listMode = "N";
	private int pageSize = 10;
	private Activity activityPopup_ = null;
	private LinearLayout _headerLayout = null;
	private LinearLayout _headerLayoutList = null;
	private LatLng _myposLatLng = null;

	/**
	 * The code also uses 1 for group search and 3 for ChatSearchAsyncTask. It stays -1 until a
	 * type is chosen.
	 */
	private int _searchViewType = -1; // 전체보기:0, 그룹, 이야기:2
	private int _cntBoardFromSearchViewType0 = 0;
	private int _cntMoimFromSearchViewType0 = 0;
	private int _cntChatFromSearchViewType0 = 0;
	/**
	 * Starts at 1 and is reset to 1 whenever the list is cleared or view type 0 searches.
	 */
	private int _searchMoimPageNo = 1;
	private boolean _isBlankSearch = false;

	private boolean _needLoadNewGroupSeach = false; // 새로운 장소를 찾았는가?

	private QuickAction _quickMenuFilter4My = null;	
		
	
	/**
	 * Builds two copies of the share/filter bar: the fixed one in the layout and one added as a
	 * list header row. Both open the same quick menu, which is read at click time, so
	 * _quickMenuFilter4My must be set before either is tapped.
	 */
	private void initHeaderView4Add(View cv, LayoutInflater inflater) {
		int shareIconResID = R.drawable.kakao03;
		
		if (this._headerLayout == null)
			this._headerLayout = (LinearLayout) cv.findViewById(R.id.button_layout);

		String shareNetworkName = getString(R.string.lb_sns_kakao);
		
		// 마지막으로 공유한 sns 종류별 이름과 아이콘
		int idx = NMConfiguration.getInstance(this.activityPopup_).getLastSnsShareType();
		// Any value not listed keeps the default label and icon set above.
		switch (idx)
		{
			case 71:
				shareNetworkName = getString(R.string.lb_sns_facebook);
				shareIconResID = R.drawable.facebook48;
				break;
			case 73:
				shareNetworkName = getString(R.string.lb_sns_whatsapp);
				shareIconResID = R.drawable.whatsapp;
				break;
			case 72:
				shareNetworkName = getString(R.string.lb_sns_band);
				shareIconResID = R.drawable.band;
				break;
			case 74:
				shareNetworkName = getString(R.string.lb_sns_line);
				shareIconResID = R.drawable.line;
				break;
			case 75:
				shareNetworkName = getString(R.string.lb_sns_sms);
				shareIconResID = R.drawable.sms48;
				break;
			case 76:
				shareNetworkName = getString(R.string.lb_sns_email);
				shareIconResID = R.drawable.email48;
				break;
			case 77:
				shareNetworkName = getString(R.string.lb_sns_other);
				shareIconResID = R.drawable.share;
				break;
		}

		String filterAttr = getString(R.string.lb_common_allview);
		
		BadgeButton btnSTF_A = (BadgeButton) this._headerLayout.findViewById(R.id.btnSTF0);
		btnSTF_A.setText(getString(R.string.lb_share));
		btnSTF_A.setOnClickListener(this);
		this._headerLayout.findViewById(R.id.btnSTF1).setVisibility(View.GONE);			
		
		((TextView)this._headerLayout.findViewById(R.id.tvPipeLineZ0)).setVisibility(View.VISIBLE);
		LinearLayout ll = (LinearLayout)this._headerLayout.findViewById(R.id.llSTFZ0);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_quickMenuFilter4My.show(v, -1, -1);
			}
		});
		ll.setVisibility(View.VISIBLE);
		
		((BadgeButton)this._headerLayout.findViewById(R.id.btnSTFZ0)).setText(filterAttr);
		ImageView iv = (ImageView)this._headerLayout.findViewById(R.id.ivSTFZ0_L);
		iv.setImageResource(shareIconResID);
		iv.setVisibility(View.GONE);
		
		this._headerLayout.setVisibility(View.VISIBLE);
		
		
		// List용 Header View 만들기.	
		this._headerLayoutList = (LinearLayout) inflater.inflate(R.layout.subtab_button_layout, null);
		
		BadgeButton btnSTF_A2 = (BadgeButton) this._headerLayoutList.findViewById(R.id.btnSTF0);
		btnSTF_A2.setText(getString(R.string.lb_share));
		btnSTF_A2.setOnClickListener(this);
		this._headerLayoutList.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
		
		((TextView)this._headerLayoutList.findViewById(R.id.tvPipeLineZ0)).setVisibility(View.VISIBLE);
		LinearLayout ll2 = (LinearLayout)this._headerLayoutList.findViewById(R.id.llSTFZ0);
		ll2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_quickMenuFilter4My.show(v, -1, -1);
			}
		});
		ll2.setVisibility(View.VISIBLE);
		
		((BadgeButton)this._headerLayoutList.findViewById(R.id.btnSTFZ0)).setText(filterAttr);
		ImageView iv2 = (ImageView)this._headerLayoutList.findViewById(R.id.ivSTFZ0_L);
		iv2.setImageResource(shareIconResID);
		iv2.setVisibility(View.GONE);
		
		// The fixed bar starts hidden because the list's own header copy is visible at the top.
		showHeaderView(false);
		// Before KitKat, ListView accepts header views only before an adapter is set.
		mLvBoardView.getRefreshableView().addHeaderView(this._headerLayoutList);
		
		mLvBoardView.getRefreshableView().setOnScrollListener(this);	
	}	
	
	
	/**
	 * Looks up the fixed bar lazily, which needs the fragment view to exist.
	 */
	private void showHeaderView(boolean bShow) {
		if (this._headerLayout == null) {
			this._headerLayout = (LinearLayout) getView().findViewById(R.id.button_layout);
			this._headerLayout.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
		}
		
		if (bShow) this._headerLayout.setVisibility(View.VISIBLE);
		else this._headerLayout.setVisibility(View.GONE);
	}
	/***********************************************************************************************************/
	//// Scroll Listener start
	/***********************************************************************************************************/
	boolean flinging = false;
	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0, previousActionTime = 0;
	private double speed = 0;
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (this.previousFirstVisibleItem != firstVisibleItem) {
				
			long currTime = System.currentTimeMillis();
			long timeToScrollOneElement = currTime - previousEventTime;
			// Items scrolled per second, from the time since the last change of first visible
			// item. For example, 125 ms per item gives 1000/125 = 8.0. If two changes land in the
			// same millisecond, the double division gives Infinity rather than throwing.
			speed = ((double)1 / timeToScrollOneElement) * 1000;						
						
			// Header show/hide toggles are throttled to one per 800 ms, so a jittery scroll does
			// not make the fixed header flicker.
			if ((currTime - previousActionTime) > 800) {
				if (this.previousFirstVisibleItem < firstVisibleItem) {
					showHeaderView(false);
					previousActionTime = currTime;
				}
				else if (this.previousFirstVisibleItem > firstVisibleItem) {
					// Any upward scroll that ends at position 1 or later shows the header whatever
					// the speed. The 8.0 speed threshold matters only when landing on position 0,
					// which the next check hides again.
					if (speed > 8.0 || firstVisibleItem >= 1) {
						showHeaderView(true);
						previousActionTime = currTime;
					}
				}					
			}
			
			// This runs outside the throttle, so reaching the top always hides the fixed header,
			// even within 800 ms of the last toggle.
			if (firstVisibleItem == 0)  showHeaderView(false);
			
			this.previousFirstVisibleItem = firstVisibleItem;
			this.previousEventTime = currTime;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			flinging = true;	            
	    } else {            	
	        flinging = false;
	    }
	}
	
	
	private String _searchWord = null;
	
	private void searchGPS(boolean bClearBList, String posLatLng) {
		int scntPageSize = 5;		
		if (bClearBList) this.mItems.clear();
		
		// In view type 0, every call restarts paging and the per-type counters. Other types keep
		// their page number unless the list is cleared.
		if (_searchViewType == 0 || bClearBList) {
			_searchMoimPageNo = 1;
			_cntChatFromSearchViewType0 = _cntMoimFromSearchViewType0 = _cntBoardFromSearchViewType0 = 0;
		}
		
		EditText edtSearch = (EditText) getView().findViewById(R.id.edtSearch);
		InputMethodManager imm = (InputMethodManager)activityPopup_.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && edtSearch != null)  imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		
		// Mode 70 with a blank search and an empty word, and mode 215, skip the minimum-length
		// check. This dereferences _searchWord, so it must be non-null here.
		if ((this._execMode == 70 && this._isBlankSearch && this._searchWord.length() == 0) || this._execMode == 215)
		{
			// 검색어 길이 확인 없이 진행
		}
		else if (this._execMode == 214)
		{
			// In mode 214, only a location string longer than 2 characters marks a new place for
			// group search.
			if (posLatLng != null && posLatLng.length() > 2) {
				_needLoadNewGroupSeach = true;
			}
			else {
				_needLoadNewGroupSeach = false;
			}
		}
		else
		{
			// With a location given outside mode 70, an empty word is allowed, but a single
			// character is rejected. Without a location, the word needs at least 2 characters.
			// posLatLng must be non-null on this path.
			if (posLatLng.length() > 0 && this._execMode != 70) {
				if (this._searchWord.length() != 0 && this._searchWord.length() < 2) {
					mLvBoardView.onRefreshComplete();
					AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_common_searchword_input_2));
					return;
				}
			}
			else {
				if (this._searchWord.length() < 2) {
					mLvBoardView.onRefreshComplete();
					AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_common_searchword_input_2));
					return;
				}
			}
		}
		
		String lastItemAsc = "-1";
		// The paging cursor is the last loaded bno plus one. For example, a last bno of 120 sends
		// "121". An empty or just-cleared list sends "-1". Clearing at the top of the method must
		// stay before this line.
		if (this.mItems != null && this.mItems.size() > 0) lastItemAsc = String.valueOf(this.mItems.get(this.mItems.size()-1).bno+1L);
		
		// View type 2 takes precedence over every exec mode and always sends request 91 with the
		// board cursor.
		if (this._searchViewType == 2) {
			// From Honeycomb on, execute() runs tasks one after another. The thread pool executor
			// lets these requests run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				new DoBoardNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new String[] {Integer.toString(91), lastItemAsc,
				Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), listMode, this._searchWord, 
						posLatLng, this.mExistBNOs.toString(), this._gpsJustFriends});
			else 
				new DoBoardNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(91), lastItemAsc,
				Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), listMode, this._searchWord, 
						posLatLng, this.mExistBNOs.toString(), this._gpsJustFriends});
			
		} else if (_execMode == 215) {
			// In mode 215 with an empty location, no request is started at all.
			if (posLatLng.length() > 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoBoardNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					new String[] {Integer.toString(91), lastItemAsc,
					Integer.toString(pageSize), listMode, this._searchWord, posLatLng, this.mExistBNOs.toString(), this._gpsJustFriends});
				else 
					new DoBoardNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(91), lastItemAsc,
					Integer.toString(pageSize), listMode, this._searchWord, posLatLng, this.mExistBNOs.toString(), this._gpsJustFriends});					
			}
		} else if (_execMode == 214) {
			// Mode 214 always asks for page 1 with 50 results, ignoring view type and page
			// counter.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new String[] { Integer.toString(341), this._searchWord, posLatLng, "", 
				"50", Integer.toString(1), "0"});
			else
				new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(341), this._searchWord, posLatLng, "", 
				"50", Integer.toString(1), "0"});				
		}			
		else if (_execMode == 70) {				
			// A blank search asks for page 1 with 10 results.
			if (this._isBlankSearch) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						new String[] {Integer.toString(341), this._searchWord, posLatLng, "", 
						"10", Integer.toString(1), "0"});
				else
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(341), this._searchWord, posLatLng, "", 
						"10", Integer.toString(1), "0"});
			} else {
				if (_searchViewType == 1) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {Integer.toString(341), this._searchWord, posLatLng, "", 
							Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "0"});
					else
						new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[]{Integer.toString(341), this._searchWord, posLatLng, "", 
							Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "0"});
				} else if (_searchViewType == 0 || _searchViewType == 3) {
					// View types 0 and 3 run ChatSearchAsyncTask. Type 0 always asks for page 1
					// with 5 results.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						new ChatSearchAsyncTask(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								new String[] {Integer.toString(0), this._searchWord
									, Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo)});
					else
						new ChatSearchAsyncTask(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(0), this._searchWord
								, Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : this._searchMoimPageNo)});
				}					
			}
		}
		else {
			// In other modes only view types 0 and 1 start a request. Types 2 and 3 are handled
			// above or send nothing.
			if (_searchViewType == 0 || _searchViewType == 1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {Integer.toString(341), this._searchWord, posLatLng, "", 
							Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "0"});
				else
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(341), this._searchWord, posLatLng, "", 
							Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "0"});						
			}
		}
	}
	
	
	private String wifi_BSSID = null;
	private boolean isConnectedWifi = false;
	/**
	 * The cursor comes from the caller and is not recomputed after mItems is cleared here.
	 */
	private void searchWifiTag(boolean bClearBList, String lastItemAsc) {
		if (bClearBList) this.mItems.clear();
		int scntPageSize = 5;			
		
		if (_searchViewType == 0) {
			// The combined view (type 0) turns pull-to-refresh off.
			mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
			_cntChatFromSearchViewType0 = _cntMoimFromSearchViewType0 = _cntBoardFromSearchViewType0 = 0;
		}
		
		// A BSSID of 5 characters or fewer is treated as no Wi-Fi tag, and the search falls back
		// to location.
		if (this.wifi_BSSID != null && this.wifi_BSSID.length() > 5) {
			if (_searchViewType == 2) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoBoardNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {Integer.toString(93), lastItemAsc, 
							Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), listMode, this.wifi_BSSID, 
									this.mExistBNOs.toString(), this.isConnectedWifi ? "1" : "3"});
				else 
					new DoBoardNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(93), lastItemAsc, 
							Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), listMode, this.wifi_BSSID, 
							this.mExistBNOs.toString(), this.isConnectedWifi ? "1" : "3"});
			}
			
			if (_searchViewType == 0 || _searchViewType == 1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {Integer.toString(341), "", "", this.wifi_BSSID, 
							Integer.toString(this._searchViewType == 0 ? 5 : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "1"});
				else
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(341), "", "", this.wifi_BSSID, 
							Integer.toString(this._searchViewType == 0 ? 5 : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "1"});
			}

		}
		else {
			if (isSearchByLocationInsteadWifi()) {
				// Mode 202 also clears the list on the first group page or in view type 0, even
				// when the caller asked not to clear.
				if (this._execMode == 202) {
					if (this._searchMoimPageNo < 2 || this._searchViewType == 0)
						this.mItems.clear();
				}
				
				// _myposLatLng is read without a null check, so it must be set whenever location
				// search replaces Wi-Fi.
				if (_searchViewType == 2) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						new DoBoardNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								new String[] {Integer.toString(91), lastItemAsc,
								Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), listMode, "", 
								this._myposLatLng.latitude+"%"+_myposLatLng.longitude, this.mExistBNOs.toString(), "0"});
					else 
						new DoBoardNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(91), lastItemAsc,
								Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), listMode, "", 
								this._myposLatLng.latitude+"%"+_myposLatLng.longitude, this.mExistBNOs.toString(), "0"});
				}
				
				// Group search sends the location as "lat%lng%", with a trailing separator, while
				// board search sends "lat%lng".
				if (_searchViewType == 0 || _searchViewType == 1) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								new String[] {Integer.toString(341), "", this._myposLatLng.latitude+"%"+_myposLatLng.longitude+"%", "",
								Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "-1"});
					else
						new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(341), "", this._myposLatLng.latitude+"%"+_myposLatLng.longitude+"%", "",
								Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "-1"});
				}
				
			}
			else {
				// With neither a usable Wi-Fi tag nor a location search, the list is reloaded
				// normally.
				refreshList();
			}
		}
	}
}

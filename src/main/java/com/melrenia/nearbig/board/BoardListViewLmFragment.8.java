package com.melrenia.nearbig.board;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoreItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.worker.BoardAttachFileDownloader;
import com.melrenia.nearbig.worker.logoutTasker;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class BoardListViewLmFragment extends EzFragment implements 
	AsyncTaskerUIListener, 
	RefreshUIListener,
	android.view.View.OnClickListener, 
	CustmDialogListener,
	AbsListView.OnScrollListener,
	FileDownloadRequestListener {

	private String _gpsJustFriends = "0"; // GPS친구만 여부
	private MoimInfo _moimInfo = null; // 해당 모임의 정보(그 모임의 그룹보드인 경우)
	
	private long _ownerUopk = 0; // 해당 모임의 소유자 UOPK(그 모임의 그룹보드인 경우)
	
	private PullToRefreshListView mLvBoardView = null;
	
	private long _notiBNO = -1; // 푸시로 인해 열려야 하는 경우의 BNO
	private int _notiType = 0; // 푸시로 인해 열려야 하는 경우의 Type
	private BoardItem _parentBoardItem = null; // 댓글 목록인 경우

	private boolean _isPopup = false; // 댓글 목록(등)인 경우
	private boolean _isSubTab = false; // Sub시작인 경우
	
	private int _sType = -1; // 보여줄 필터 타입
	
	private long _targetPk = -1; // 다른 화면에서 호출된 경우 해당 BNO를 보여줌

	private Activity activityPopup_ = null;
		
	private LinearLayout _headerLayout = null;
	
	private boolean _bShowFirstJobIng = false;
	
	private String _searchWord = null;

	private LatLng _myposLatLng = null; // gps좌표
	private String _myposLocname = ""; // gps위치이름
	
	private boolean _bReplyFromAlrim = false; // 댓글목록인 경우 강제로 리플창을 열어줌
	
	private int _searchViewType = -1;
	
	/**
	 * These titles are placeholders that onActivityCreated replaces with localized strings once a
	 * context exists. The number after the MoreItem is the same for every group entry.
	 */
	private BoardItem _moreItemBoard = new BoardItem(new MoreItem("게시글", "board"), 1);
	private BoardItem _moreItemMoim = new BoardItem(new MoreItem("그룹", "moim"), 3);
	private BoardItem _moreItemChat = new BoardItem(new MoreItem("채팅", "chat"), 5);
	private BoardItem _moreItemShareMoim = new BoardItem(new MoreItem("공개그룹", "moim"), 3);
	private BoardItem _moreItemShareMoimNew = new BoardItem(new MoreItem("New", "moim"), 3);
	private BoardItem _moreItemShareMoimVicinity = new BoardItem(new MoreItem("인근", "moim"), 3);
	
	private int _cntBoardFromSearchViewType0 = 0;
	private int _cntMoimFromSearchViewType0 = 0;
	private int _cntChatFromSearchViewType0 = 0;
	
	private boolean _isOnNearSearch4Keyword = false;
	
	private boolean _isNearWifiTab = false;
	
	private boolean _isBlankSearch = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 다국어처리
		_moreItemBoard = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_profile_board), "board"), 1);
		_moreItemMoim = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_group), "moim"), 3);
		_moreItemChat = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_chatting), "chat"), 5);
		_moreItemShareMoim = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_public_group), "moim"), 3);
		_moreItemShareMoimNew = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_new_moim), "moim"), 3);
		_moreItemShareMoimVicinity = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_vicinity), "moim"), 3);
		
		// 초기 다운로드(jiin) 작업을 수행해야 하는 경우 throbber를 연다
		int fwj = PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0);
		// The throbber is shown while firstWorkJob is below 3, and _bShowFirstJobIng records that
		// it was opened.
		if(fwj < 3) {
			View viewIng = getActivity().findViewById(R.id.layout_ing);
			viewIng.setVisibility(View.VISIBLE);
			TextView tving = (TextView)viewIng.findViewById(R.id.tv_ing);
			tving.setText(R.string.msg_common_jiin_downloading);
			_bShowFirstJobIng = true;
		}
		
		final Intent it = this.getActivity().getIntent();
		
		// 생성한 인텐트에서 변수를 추출한다
		LayoutInflater inflater = LayoutInflater.from(activityPopup_);
		
		final String notiBNO = it.getStringExtra("notiBNO");
		// The extra is removed once read, so the push target is acted on only once even if this
		// fragment is set up again from the same activity intent.
		it.removeExtra("notiBNO");
		if(notiBNO != null) { // 푸시로 인해 열려야 하는 경우
			// If parsing fails, _notiBNO stays -1, so in modes 68 and 69 the target is -1 and the
			// reply window is not forced open, because that needs a value above 0.
			try {_notiBNO = Long.parseLong(notiBNO);} catch (Exception e) {}
			if(_execMode == 68 || _execMode == 69) {
				_targetPk = _notiBNO;
				if(_notiBNO > 0) _bReplyFromAlrim = true;
			} else {
				final String notiType = it.getStringExtra("notiType");
				it.removeExtra("notiType");
				_notiType = ToolTip.getIntValue(notiType, 0);
				// Any other mode opened from a push is switched to mode 60 with no target, so the
				// checks below all see 60.
				_execMode = 60;
				_targetPk = -1;
			}
		}
		
		// FLAG_HARDWARE_ACCELERATED exists only from API 11.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			activityPopup_.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		if(_isPopup && !_isSubTab) { // 댓글목록인 경우 타이틀바를 별도로 사용하도록 한다
			final Window window = getActivity().getWindow();
			Button btnLeft = (Button)window.findViewById(R.id.ctbar_btnleft);
			btnLeft.setText(R.string.lb_close);
			btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Modes 68 and 69 close through back handling, and the other modes finish the
					// activity.
					if(_execMode == 68 || _execMode == 69) {
						activityPopup_.onBackPressed();
					} else {
						activityPopup_.finish();
					}
				}
			});
			
			// 그룹보드인 경우 필터식 메뉴를 사용해야 하는 경우 시작한다
			Button btnRight = (Button)window.findViewById(R.id.ctbar_btnright);
			if(_execMode == 63) {
				initFilterMenu();
			} else if(_execMode == 71) {
				_moreItemBoard.moreItem.title = activityPopup_.getApplicationContext().getString(R.string.lb_profile_board);
				_moreItemMoim.moreItem.title = activityPopup_.getApplicationContext().getString(R.string.lb_common_group);
				_moreItemChat.moreItem.title = activityPopup_.getApplicationContext().getString(R.string.lb_common_chatting);
				_moreItemShareMoim.moreItem.title = activityPopup_.getApplicationContext().getString(R.string.lb_common_public_group);
				
				_gpsJustFriends = it.getStringExtra("gpsJustFrnds");
				if(_gpsJustFriends == null) _gpsJustFriends = "0";
				
				if(getArguments() != null)
					_myposLatLng = (LatLng)getArguments().getParcelable("_GPSInfo");
				if(btnRight != null) btnRight.setVisibility(View.INVISIBLE);
			} else if(_moimInfo != null && _moimInfo.getStatus() != 50) { // 그 모임의 보드인 경우 글쓰기 메뉴를 표시하여야 한다
				if(btnRight != null) {
					if(_moimInfo.getOwnerUOPK() != NMConfiguration.getInstance(activityPopup_).getUOPK()
						&& _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL
						&& _moimInfo.cgsType == MoimDBAdapter.MoimColumns.CGSTYPE_HIDDEN) {
						btnRight.setVisibility(View.INVISIBLE);
					} else if(_moimInfo.getStatus() != MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {
						if(_moimInfo.getOwnerUOPK() != NMConfiguration.getInstance(activityPopup_).getUOPK())
							btnRight.setVisibility(View.INVISIBLE);
						else {
							btnRight.setText(R.string.lb_common_add);
							btnRight.setOnClickListener(new View.OnClickListener() {					
								@Override
								public void onClick(View v) {
									// 글쓰기
									showNewItemView();
								}
							});
						}
					} else {
						btnRight.setText(R.string.lb_common_add);
						btnRight.setOnClickListener(new View.OnClickListener() {					
							@Override
							public void onClick(View v) {
								// 글쓰기
								showNewItemView();
							}
						});
					}
				}
			} else if(_ownerUopk == NMConfiguration.getInstance(activityPopup_).getUOPK()) { // 그 모임의 모임보기인 경우 사용자가 소유하고있다면 필터식 메뉴를 사용해야 한다
				// The owner's view of a group becomes mode 65 before the filter menu is built.
				_execMode = 65;
				initFilterMenu();
			} else {
				if(btnRight != null) {
					btnRight.setText(btnLeft.getText());
					btnRight.setVisibility(View.INVISIBLE);
				}
			}
		}

		// 리스트뷰를 셋팅한다
		mLvBoardView = (PullToRefreshListView)this.getView().findViewById(R.id.listview_board);

		mLvBoardView.setSelected(true);

		mLvBoardView.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mLvBoardView.getRefreshableView().setDividerHeight(0);
		
		// Modes from 70 up get a search header, except 202, 701, 214 and 215. Mode 71 uses the GPS
		// layout, which has no near-search controls.
		if(_execMode >= 70 && _execMode != 202 && _execMode != 701 && _execMode != 214 && _execMode != 215) { // 검색모드인 경우 검색용 Header를 표시한다
			if(_execMode == 71) {
				_headerLayout = (LinearLayout) inflater.inflate(R.layout.search_gps, null);
			} else {
				_headerLayout = (LinearLayout) inflater.inflate(R.layout.search_layout, null);
				TextView tvSearchNear = (TextView)this._headerLayout.findViewById(R.id.tvSearchNear);
				tvSearchNear.setOnClickListener(this);
				Button btnSearchNearCancle = (Button)this._headerLayout.findViewById(R.id.btnSearchNearCancle);
				btnSearchNearCancle.setOnClickListener(this);
			}
			mLvBoardView.getRefreshableView().addHeaderView(_headerLayout);
			_searchViewType = 0;
			_cntChatFromSearchViewType0 = 0;
			_cntMoimFromSearchViewType0 = 0;
			_cntBoardFromSearchViewType0 = 0;
			Button btnSearch = (Button)this._headerLayout.findViewById(R.id.btnSearch);
			btnSearch.setOnClickListener(this);
			Button btnResetGPS = (Button)this._headerLayout.findViewById(R.id.btnResetGPS);
			// Only some header layouts contain this button.
			if(btnResetGPS != null) 
				btnResetGPS.setOnClickListener(this);
		} else {
			if( (_execMode == 68 || _execMode == 69) && _parentBoardItem == null ) {
				// 댓글보기 대상글이 인자로 제공되지 않은 경우 댓글/공감 모드로 전환한다
				changeReplySymPathyMode(_execMode, true);
				// This returns early, so no header, search or initUIView setup below runs for this
				// case.
				return;
			}
			
			if(!_isPopup && _execMode != 202 && _execMode != 214 && _execMode != 215) { // 댓글목록이 아닌 경우 보드글 추가를 위한 공통Header를 표시한다.
				initHeaderView4Add(this.getView(), inflater);
				
				if(_execMode == 60) {
					this.initFilterMenu4HeaderView();
				}
			} else if(_execMode == 701) { // 고정된 WiFi의 보드인 경우
				this.wifi_BSSID = it.getStringExtra("wifi_BSSID");
				this.wifi_SSID = it.getStringExtra("wifi_SSID");
				isFixedWifi = true;
				_searchViewType = 2;
				mLvBoardView.getRefreshableView().setBackgroundResource(R.color.subtab_underlayout_background);
			}
		}
		
		// False means the long-text file is being downloaded first, so initUIView is not run here.
		if( this.checkLongText() ) {
			// 화면 초기화
			try {
				this.initUIView(this.getView(), it, true);
			} catch(SQLiteException s) {
				// A database error while building the screen starts a logout instead of being
				// rethrown.
				new logoutTasker(activityPopup_, this).execute();
			}
		}
		
		if(_execMode == 70) {
			final EditText edtSearch = (EditText)this.getView().findViewById(R.id.edtSearch);
			edtSearch.setHint(R.string.msg_common_searchword_input);
			
			final String searchKeyWord = it.getStringExtra("_searchKeyWord");
			it.removeExtra("_searchKeyWord");
			// A keyword of one character or less counts as blank. For example, "a" runs a GPS
			// search with an empty word, and _isBlankSearch is true only while that call runs.
			if(searchKeyWord != null && searchKeyWord.length() > 1) {
				searchKeyWord(true, searchKeyWord);
			} else {
				_isBlankSearch = true;
				_searchWord = "";
				this.searchGPS(true, "");
				_isBlankSearch = false;
			}
		}
		
		if(_execMode == 202) { // WiFi위치검색시 리스트뷰쪽 BG를 셋팅하여주기 위한 처리
			_searchViewType = 0;
			_cntChatFromSearchViewType0 = 0;
			_cntMoimFromSearchViewType0 = 0;
			_cntBoardFromSearchViewType0 = 0;
			
			this.wifi_BSSID = it.getStringExtra("wifi_BSSID");
			this.wifi_SSID = it.getStringExtra("wifi_SSID");
			
			_headerLayout = (LinearLayout) inflater.inflate(R.layout.wifi_info_layout, null);
			mLvBoardView.getRefreshableView().addHeaderView(_headerLayout);
			mLvBoardView.getRefreshableView().setBackgroundResource(R.color.subtab_underlayout_background);

			// A BSSID longer than 10 characters is taken as a fixed WiFi. A colon-separated MAC
			// such as "aa:bb:cc:dd:ee:ff" has 17. A shorter or null value reads the current WiFi
			// unless this is the near-WiFi tab.
			if(wifi_BSSID != null && wifi_BSSID.length() > 10) {
				isFixedWifi = true;
			} else {
				isFixedWifi = false;
				if(!_isNearWifiTab) {
					this.initWifiInfo();
				}
			}
		} else if(_execMode == 214 || _execMode == 215) {
			_searchViewType = -1;
			_searchWord = "";
		}
	}

	/**
	 * Puts the word in the search box when asked, updates the near-search row, and runs the search
	 * with the current position.
	 */
	public void searchKeyWord(boolean isSetEditText, String keyWord) {
		if(isSetEditText) {
			final EditText edtSearch = (EditText)this.getView().findViewById(R.id.edtSearch);
			edtSearch.setText(keyWord);
		}
		_searchWord = keyWord;
		
		// The near-search row shows only in mode 70 with a trimmed keyword of at least two
		// characters.
		if(keyWord != null && keyWord.trim().length() > 1 && _execMode == 70) {
			final TextView tvSearchNear = (TextView)this.getView().findViewById(R.id.tvSearchNear);
			final Button btnSearchNearCancle = (Button)this.getView().findViewById(R.id.btnSearchNearCancle);
			this.getView().findViewById(R.id.llSearchNear).setVisibility(View.VISIBLE);
			if(_isOnNearSearch4Keyword) {
				tvSearchNear.setText(this.getString(R.string.msg_location_setresult, _myposLocname));
				tvSearchNear.setClickable(false);
				btnSearchNearCancle.setVisibility(View.VISIBLE);
			} else {
				// The keyword is HTML-encoded before going into the link markup, so characters
				// such as < in it cannot change the markup.
				tvSearchNear.setText(Html.fromHtml("<a href=\"#\">" + this.getString(R.string.msg_location_searchset, TextUtils.htmlEncode(keyWord.trim())) + "</a>"));
				tvSearchNear.setTag(keyWord.trim());
				tvSearchNear.setClickable(true);
				btnSearchNearCancle.setVisibility(View.INVISIBLE);
				btnSearchNearCancle.setTag(keyWord.trim());
			}
		} else {
			this.getView().findViewById(R.id.llSearchNear).setVisibility(View.GONE);
		}
		String latlng = "";
		// Latitude and longitude are joined with '%', for example "37.5%127.0". The value is empty
		// when there is no position.
		if(_myposLatLng != null) latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
		this.searchGPS(true, latlng);
	}
	
	/**
	 * Returns false only in mode 68 when the parent item's long-text file is not in the temp
	 * folder yet. In that case it starts the download, and this fragment gets the result as
	 * listener.
	 */
	private boolean checkLongText() {
		boolean bCanInitUI = true;
		if(_execMode == 68 && _parentBoardItem != null ) {
			if(_parentBoardItem.longTextFileId > 0) {
				String longTextFile = NMConfiguration.getInstance(activityPopup_).getNearFileTmpPath() + File.separator + BoardItem.getCacheFileName(_parentBoardItem.getRealBNO(), 0, _parentBoardItem.longTextFileId, null);
				File fileLT = new File(longTextFile);
				if( !fileLT.exists() ) {
					// 긴 글 파일이 없으면 먼저 내려받고 화면 초기화는 미룬다
					new BoardAttachFileDownloader(activityPopup_, _execMode, this).execute(new String[] { "dn_longtext", String.valueOf(_parentBoardItem.getRealBNO()), String.valueOf(_parentBoardItem.longTextFileId), String.valueOf(_parentBoardItem.targetMoimID) });
					bCanInitUI = false;
				}
			}
		}
		return bCanInitUI;
	}
	
	private QuickAction _quickMenuFilter4My = null;
	private float _menuTextWidth = 0;
	
	private String wifi_BSSID = null;
	private String wifi_SSID = null;
	private boolean isFixedWifi = false;
	
	/**
	 * Builds the filter menu and resets the view to all items (target -1, type -1).
	 */
	private void initFilterMenu() { // 필터메뉴
		Drawable drawLock = this.getResources().getDrawable(R.drawable.lock);

		// 전체(기본값) 보기부터 시작한다.
		_targetPk = -1;
		_sType = -1;
		
		Button btnRight = (Button)this.getActivity().findViewById(R.id.ctbar_btnright);
		if(btnRight != null) {
			btnRight.setBackgroundResource(R.drawable.btn_selector_flat_blue);
			if (Build.VERSION.SDK_INT >= 17) {
				btnRight.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.arrow_down_w24, 0);
			} else {
				btnRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down_w24, 0);
			}
			
			DisplayMetrics metrics = this.getResources().getDisplayMetrics();
			final int tempMaxWidth_2x = this.getResources().getDimensionPixelSize(R.dimen.btn_max_width) * 2;
			// The cap is the smaller of twice btn_max_width and two fifths of twice heightPixels.
			// For example, with btn_max_width 100 and height 1280 it is min(200, 512) = 200.
			final int tempScreenWidth_2x = metrics.heightPixels * 2;
			btnRight.getLayoutParams().width = Math.min(tempMaxWidth_2x, (tempScreenWidth_2x / 5));
		}
		// The fixed filters use negative ids -1, -2, -5, -10 and -11. Each group row adds its gpk
		// as id, with a lock icon when isSecret is "Y".
		_quickMenuFilter4My = new QuickAction(activityPopup_, 2, false);
		_quickMenuFilter4My.addActionItem(new ActionItem(-1L, getString(R.string.lb_common_allview), null));
		_quickMenuFilter4My.addActionItem(new ActionItem(-2L, getString(R.string.lb_targetshare_all), null));
		_quickMenuFilter4My.addActionItem(new ActionItem(-5L, getString(R.string.lb_targetshare_sns), null));
		_quickMenuFilter4My.addActionItem(new ActionItem(-10L, getString(R.string.lb_targetshare_allfriends), null));
		_quickMenuFilter4My.addActionItem(new ActionItem(-11L, getString(R.string.lb_targetshare_private), null));
		
		// An empty cursor adds no group items, and the cursor is closed in both cases.
		Cursor c = MoimDBAdapter.getInstance(activityPopup_).fetchMoims(2);
		if(c.getCount() > 0) {
			c.moveToFirst();
			final int igpk = c.getColumnIndex("gpk");
			final int ititle = c.getColumnIndex("title");
			final int iisSecret = c.getColumnIndex("isSecret");
			while(!c.isAfterLast()) {
				_quickMenuFilter4My.addActionItem(new ActionItem(c.getLong(igpk), c.getString(ititle), "Y".equals(c.getString(iisSecret)) ? drawLock : null));
				c.moveToNext();
			}
		}
		c.close();
		_quickMenuFilter4My.setOnActionItemClickListener(_filterItemClick);
		// The button starts with the first item's title, which is the all-items view.
		btnRight.setText(_quickMenuFilter4My.getActionItem(0).getTitle());		
		if(btnRight != null) {
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The menu is rebuilt on every click, so the group list shows the current
					// database rows, not the ones from setup.
					_quickMenuFilter4My = null;
					_quickMenuFilter4My = new QuickAction(activityPopup_, 2, false);
					_quickMenuFilter4My.addActionItem(new ActionItem(-1L, getString(R.string.lb_common_allview), null));
					_quickMenuFilter4My.addActionItem(new ActionItem(-2L, getString(R.string.lb_targetshare_all), null));
					_quickMenuFilter4My.addActionItem(new ActionItem(-5L, getString(R.string.lb_targetshare_sns), null));
					_quickMenuFilter4My.addActionItem(new ActionItem(-10L, getString(R.string.lb_targetshare_allfriends), null));
					_quickMenuFilter4My.addActionItem(new ActionItem(-11L, getString(R.string.lb_targetshare_private), null));
					Cursor c = MoimDBAdapter.getInstance(activityPopup_).fetchMoims(2);
					if(c.getCount() > 0) {
						c.moveToFirst();
						final int igpk = c.getColumnIndex("gpk");
						final int ititle = c.getColumnIndex("title");
						final int iisSecret = c.getColumnIndex("isSecret");
						while(!c.isAfterLast()) {
							_quickMenuFilter4My.addActionItem(new ActionItem(c.getLong(igpk), c.getString(ititle), "Y".equals(c.getString(iisSecret)) ? drawLock : null));
							c.moveToNext();
						}
					}
					c.close();
					_quickMenuFilter4My.setOnActionItemClickListener(_filterItemClick);
					_quickMenuFilter4My.show(v, -1, -1);
				}
			});
			
			btnRight.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// After the first layout, the button width is pinned to its measured
						// width, and the text width without the "▼" mark is stored in
						// _menuTextWidth.
						Paint p = btnRight.getPaint();
						float allw = p.measureText(btnRight.getText().toString());
						float markw = p.measureText("▼");
						_menuTextWidth = allw - markw;
						btnRight.getLayoutParams().width = btnRight.getWidth();
						// layout(가로세로 정보가) 결정된 후에 호출(삭제)	
						btnRight.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
		}
	}
}

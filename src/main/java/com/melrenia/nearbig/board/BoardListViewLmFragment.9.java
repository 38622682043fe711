package com.melrenia.nearbig.board;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.melrenia.app.EzButton;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.ByteLengthFilter;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

@SuppressWarnings("deprecation")
public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {

	private MoimInfo _moimInfo = null;
	private long _notiBNO = -1L;
	private int _notiType = 0;
	
	ArrayList<BoardItem> mItems4Parent = new ArrayList<BoardItem>();
	public ArrayList<BoardItem> mItems;
	public BoardListViewLmAdapterVF mAdapter, mAdapter4Parent;
	private PullToRefreshListView mLvBoardView;
	private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo();
	private String listMode = "N";
	private int pageSize = 10;

	private View _layoutParentView;

	// 댓글,공감, 첨부이미지 보기 요청시 관련사항
	private BoardItem _parentBoardItem = null;
	private boolean _bShowParent  = false;	
	private String _ownerName;
	
	private boolean _quickMode = false, _isPopup = false, _isSubTab = false;
	
	private int _sType = -1;
	private long _targetPk = -1L;

	private Activity activityPopup_ = null;
	
	private LinearLayout _headerLayout = null, _headerLayoutList = null;
	private LatLng _myposLatLng = null;
	
	// 댓글 작성하기 관련
	private ViewGroup _view4ReplyInput = null; 
	
	private int _searchViewType = -1; 
	
	private QuickAction _quickMenuFilter4My = null;
	
	private boolean _bInitUIView = false;
	
	private QuickSearchTextView _replyEditText = null;
	private Button _btnReplySave = null;
	
	private com.google.android.gms.ads.AdView adMob = null;
	
	private void initFilterMenu4HeaderView() {
		Drawable drawLock = getResources().getDrawable(R.drawable.lock);
		
		// The filter starts with no target selected.
		_targetPk = -1L;
		_sType = -1;
		
		// The fixed filters use negative ids, and joined groups use their gpk as the id.
		_quickMenuFilter4My = new QuickAction(activityPopup_, 2, false);
		_quickMenuFilter4My.addActionItem(new ActionItem(-1L,  getString(R.string.lb_common_allview),null));
		_quickMenuFilter4My.addActionItem(new ActionItem(-2L,  getString(R.string.lb_targetshare_all),null));
		_quickMenuFilter4My.addActionItem(new ActionItem(-10L, getString(R.string.lb_targetshare_allfriends),null));
		_quickMenuFilter4My.addActionItem(new ActionItem(-11L, getString(R.string.lb_targetshare_private),null));
		_quickMenuFilter4My.addActionItem(new ActionItem(-901L, getString(R.string.lb_common_group_make),null));
		
		Cursor c = MoimDBAdapter.getInstance(activityPopup_).fetchMoims(2); // 자신이 참여한 모임의 리스트를 가져옴.
		if (c.getCount() > 0) {
			// 첫페이지 부터 로드
			c.moveToFirst();
			int igpk = c.getColumnIndex("gpk");
            int ititle = c.getColumnIndex("title");
            int iisSecret = c.getColumnIndex("isSecret");
            
            while (!c.isAfterLast()) {
                // Groups with isSecret "Y" get the lock icon.
                _quickMenuFilter4My.addActionItem(new ActionItem(c.getLong(igpk), c.getString(ititle), "Y".equals(c.getString(iisSecret))?drawLock:null));
                c.moveToNext(); 
            }
		} 
		c.close();

		_quickMenuFilter4My.setOnActionItemClickListener(_filterItemClick4HeaderView);
		
		// The menu is rebuilt on each click, so groups joined after setup still show up.
		View.OnClickListener quickMenuListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_quickMenuFilter4My = null;
				_quickMenuFilter4My = new QuickAction(activityPopup_, 2, false);				
				_quickMenuFilter4My.addActionItem(new ActionItem(-1L, getString(R.string.lb_common_allview), null));
				_quickMenuFilter4My.addActionItem(new ActionItem(-2L, getString(R.string.lb_targetshare_all), null));
				_quickMenuFilter4My.addActionItem(new ActionItem(-10L, getString(R.string.lb_targetshare_allfriends), null));
				_quickMenuFilter4My.addActionItem(new ActionItem(-11L, getString(R.string.lb_targetshare_private), null));
				_quickMenuFilter4My.addActionItem(new ActionItem(-901L, getString(R.string.lb_common_group_make),null));
				
				Cursor c = MoimDBAdapter.getInstance(activityPopup_).fetchMoims(2);
				if (c.getCount() > 0) {
					// 첫페이지 부터 로드
					c.moveToFirst();
					int igpk = c.getColumnIndex("gpk");
		            int ititle = c.getColumnIndex("title");
		            int iisSecret = c.getColumnIndex("isSecret");
		            
		            while (!c.isAfterLast()) {
		                _quickMenuFilter4My.addActionItem(new ActionItem(c.getLong(igpk), c.getString(ititle), "Y".equals(c.getString(iisSecret))?drawLock:null));
		                c.moveToNext(); 
		            }
				} 
				c.close();
				
				_quickMenuFilter4My.setOnActionItemClickListener(_filterItemClick4HeaderView);
				_quickMenuFilter4My.show(v, -1, -1);
			}
		};
		
		if (_headerLayout != null) {
			LinearLayout llSTFZ0 = (LinearLayout)_headerLayout.findViewById(R.id.llSTFZ0);
			BadgeButton btnSTFZ0 = (BadgeButton)_headerLayout.findViewById(R.id.btnSTFZ0);
			
			// Item 0 is always the "all" entry, so the button starts with that title.
			btnSTFZ0.setText(_quickMenuFilter4My.getActionItem(0).getTitle());
			llSTFZ0.setOnClickListener(quickMenuListener);
			llSTFZ0.setVisibility(View.VISIBLE);
			
			ImageView ivSTFZ0_R = (ImageView)_headerLayout.findViewById(R.id.ivSTFZ0_R);
			ivSTFZ0_R.setImageResource(R.drawable.slide_expand_simple);
			ivSTFZ0_R.setVisibility(View.VISIBLE);
		}
		if (_headerLayoutList != null) {
			LinearLayout llSTFZ0List = (LinearLayout)_headerLayoutList.findViewById(R.id.llSTFZ0);
			BadgeButton btnSFZ0List = (BadgeButton)_headerLayoutList.findViewById(R.id.btnSTFZ0);
			btnSFZ0List.setText(_quickMenuFilter4My.getActionItem(0).getTitle());
			llSTFZ0List.setOnClickListener(quickMenuListener);
			llSTFZ0List.setVisibility(View.VISIBLE);
			
			ImageView ivSTFZ0_R = (ImageView)_headerLayoutList.findViewById(R.id.ivSTFZ0_R);
			ivSTFZ0_R.setImageResource(R.drawable.slide_expand_simple);
			ivSTFZ0_R.setVisibility(View.VISIBLE);
		}
	}

	private void initUIView(View cv, Intent it, boolean reloadData) {
		_bInitUIView = true;
		
		// refresh set listener
		if (_searchViewType != 0) mLvBoardView.setOnRefreshListener(_refreshListner4Board);
		mItems = new ArrayList<BoardItem>();
		int itemLayoutResource = R.layout.board_item_rowlmvf;
		// Modes 68 and 69 list replies, so their rows use the reply layout.
		if (_execMode == 68 || _execMode == 69)
			itemLayoutResource = R.layout.board_item_rowlmvf4reply;
		
		mAdapter = new BoardListViewLmAdapterVF(activityPopup_, _execMode, itemLayoutResource, mItems, attachFileListener,
				replyClickListener, sympathyClickListener, quickMenuListener,bookmarkListener, _shareClickListener,
				_textCopyLongClickListener, _replyQSListener);
 
		// Mode 61 needs _moimInfo to be set.
		if (_execMode == 61) mAdapter.setGroupOwner(_moimInfo.getOwnerUOPK());
		listMode = "N";
		
		EzButton tvInfo = (EzButton) getActivity().findViewById(R.id.ctbar_btnleft);			
		if (_execMode >= 70 && _execMode != 202 && 
			_execMode != 701 && _execMode != 214
			&& _execMode != 215) {

			if (_execMode == 71)
				tvInfo.setText(getString(R.string.lb_search_keyword));
			else
				tvInfo.setText(getString(R.string.lb_search_keyword));

			mLvBoardView.setAdapter(mAdapter);
			if (_execMode == 71 && _myposLatLng != null) {
			}
		} else if (_execMode != 68 && _execMode != 69) {
			// Loading starts here only when the "_menuLeftFilter" extra is absent or 0.
			if (it.getIntExtra("_menuLeftFilter", 0) == 0) {
				// DB캐쉬에 있는 목록을 우선적으로 표시하고 최신 항목은 BNO+1로 서버에서 전달한다.
				if (_notiBNO > 0) {
					listMode = "N";
					// 캐쉬로부터 _notiBNO 부터 2페이지 분량의 미리보기
					loadCachedItem(_notiBNO, listMode, pageSize * 2);
					// AsyncTask.execute() runs tasks one after another from Honeycomb on, so the
					// thread pool is named there to keep this fetch from waiting behind other
					// tasks. Older platforms already run execute() on a pool.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							new DoBoardNetWorker(activityPopup_, this, _notiType != 1, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(103),
									Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(_notiBNO + 1), listMode, Integer.toString(pageSize * 2),
									mExistBNOs.toString() });
					else new DoBoardNetWorker(activityPopup_, this, _notiType != 1, -1L).execute(new String[] { Integer.toString(103),
								Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(_notiBNO + 1), listMode, Integer.toString(pageSize * 2),
								mExistBNOs.toString() });
				} else _refreshListner4Board.onPullDownToRefresh(mLvBoardView);
			}
			if (_isPopup && !_isSubTab) {
				if (_execMode == 63) {
					if (tvInfo != null) tvInfo.setText(R.string.lb_common_bookmark_myboard);
				} else if (_moimInfo != null) {
					if (tvInfo != null) tvInfo.setText(_moimInfo.getTitle());
				} else if (tvInfo != null && (_execMode == 68 || _execMode == 69)) {
					if (_parentBoardItem.hiddenProfile == 1)
						tvInfo.setText(getString(R.string.lb_common_reply));
					else
						tvInfo.setText(_ownerName);
				}
			}
		} else {
			// Only modes 68 and 69 reach this branch, and they need a non-null _parentBoardItem.
			// Its bno becomes the target key for the reply or sympathy list.
			mAdapter.setParentItem(_parentBoardItem);
			_targetPk = _parentBoardItem.bno;
			
			mItems4Parent.add(_parentBoardItem);
			mAdapter4Parent = new BoardListViewLmAdapterVF(activityPopup_, 0, R.layout.board_item_rowlmvf, mItems4Parent, attachFileListener,
					replyClickListener, sympathyClickListener, quickMenuListener, bookmarkListener, 
					_shareClickListener, _textCopyLongClickListener, null);
			// 댓글 입력 뷰 초기화
			initReplyInputView(cv);
			// This must run after mAdapter4Parent is built above, because the header view comes
			// from that adapter.
			refreshParentView();
			changeReplySymPathyMode(_execMode, reloadData); // 댓글,공감 구분하여 실행 프로세스 기능을 변경한다.
		}
		
		// quick mode로 생성된 Fragment
		_quickMode = it.getBooleanExtra("quickMode", false);
		
		// add item icon.
		if (_quickMode) { showNewItemView(); it.removeExtra("quickMode"); }
	}
	
	// 부모 항목을 리스트뷰 헤더에 고정한다.
	private void refreshParentView() {

		if (_notiBNO > 0 || _bShowParent) {
			// The old header is removed before the new one is added, so calling this again never
			// stacks two parent headers.
			if (_layoutParentView != null) mLvBoardView.getRefreshableView().removeHeaderView(_layoutParentView);
			// mItems4Parent holds just the parent item, so position 0 is that item. Passing null
			// for convertView forces a new view.
			_layoutParentView = mAdapter4Parent.getView(0, null, null);
			// ListView headers need AbsListView.LayoutParams. Other layout params can fail when
			// the list lays out its children.
			_layoutParentView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			// The parent item's sections get this opaque tint so it stands apart from the rows
			// below it.
			int colorpos = 0xfff0f5fa;
			_layoutParentView.findViewById(R.id.llHeader).setBackgroundColor(colorpos);
			_layoutParentView.findViewById(R.id.tvMemo).setBackgroundColor(colorpos);
			_layoutParentView.findViewById(R.id.llAttachesOther).setBackgroundColor(colorpos);
			_layoutParentView.findViewById(R.id.llAttachesImage).setBackgroundColor(colorpos);
			_layoutParentView.findViewById(R.id.tvTargets).setBackgroundColor(colorpos);
			mLvBoardView.getRefreshableView().addHeaderView(_layoutParentView);
		}
	}
	
	private void initReplyInputView(View cv) {
		_view4ReplyInput = (ViewGroup)cv.findViewById(R.id.ll_replyinput);
		
		_replyEditText = (QuickSearchTextView)_view4ReplyInput.findViewById(R.id.editMsg);
	
		int maxLength = 2000;		
		// The reply length limit is 2000, counted by ByteLengthFilter with UTF-8.
		InputFilter[] filters = new InputFilter[] { new ByteLengthFilter(maxLength, "UTF-8") };			

		_replyEditText.setFilters(filters);
		_replyEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Save is enabled only while the reply has text. isEnabled() is checked so the
				// state is set only when it changes.
				if (s.length() == 0 && _btnReplySave.isEnabled())
					_btnReplySave.setEnabled(false);
				else if (s.length() > 0 && !_btnReplySave.isEnabled())
					_btnReplySave.setEnabled(true);

			}
		});

		ImageButton btnPlus = (ImageButton)_view4ReplyInput.findViewById(R.id.btnPlus);
		
		btnPlus.setOnClickListener(_btnlistener4ReplySympathy);
		
		// This field is assigned after the watcher is added. The watcher reads it only on later
		// text edits.
		_btnReplySave = (Button)_view4ReplyInput.findViewById(R.id.btnSave);
		_btnReplySave.setOnClickListener(_btnlistener4ReplySympathy);
		
		// 댓글 입력의 빠른 검색 대상 회원 목록
		Cursor c = MoimDBAdapter.getInstance(activityPopup_).fetchMembers4Friends(22, null, null, _parentBoardItem.bno, null);
		ArrayList<ActionItem> list = new ArrayList<ActionItem>();
		if (c.getCount() > 0 ) {
			int nameI = c.getColumnIndex("name"), photoI = c.getColumnIndex("photoID"), uopkI = c.getColumnIndex("uopk");
			
			while (!c.isAfterLast()) { 
				long uopk = c.getLong(uopkI);
				// Rows without a positive uopk are skipped, and a null photoID becomes 0.
				if (uopk > 0)
					list.add(new ActionItem(uopk, c.getString(nameI), c.isNull(photoI)?0:c.getLong(photoI)));
				c.moveToNext();
			}
		}
		c.close();
		
		_replyEditText.addItemAll(list);
	}
	
	public void requestAdView() {
		// A new ad is requested only when the current one is not on screen.
		if (adMob != null && !adMob.isShown())
			adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
	}
}

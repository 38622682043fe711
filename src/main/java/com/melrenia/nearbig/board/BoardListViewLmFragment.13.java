package com.melrenia.nearbig.board;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoreItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import java.util.ArrayList;
import java.util.Hashtable;

public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {
	private View _layoutParentView;

	private Intent intentNotiReply;

	// visible item들
	public ArrayList<BoardItem> mItems;
	// 기존 데이터 백업용...
	public ArrayList<BoardItem> mItemsClone;
	private long _notiBNO = -1;
	private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo();
	// 최초(최근) 번호 백업
	private long firstBno = -1;
	private long lastBno = -1;
	private BoardItem _parentBoardItem = null;
	private BoardItem _selBoardItem = null;
	private int _sType = -1;
	private long _targetPk = -1;
	private Activity activityPopup_ = null;
	private BoardItem _dummyItem = null;
	private int _searchViewType = -1;
	private BoardItem _moreItemBoard = new BoardItem(new MoreItem("\uac8c\uc2dc\uae00", "board"), 1);
	private BoardItem _moreItemMoim = new BoardItem(new MoreItem("\uadf8\ub8f9", "moim"), 3);
	private BoardItem _moreItemChat = new BoardItem(new MoreItem("\ucc44\ud305", "chat"), 5);
	private int _cntBoardFromSearchViewType0 = 0;
	private int _cntMoimFromSearchViewType0 = 0;
	private int _cntChatFromSearchViewType0 = 0;
	boolean bCheckDeleteIgnore = false;
	Hashtable<Long, BoardItem> _checkDeleted = null;

	private boolean _needLoadNewGroupSeach = false;

	protected void AddItem(BoardItem bi, boolean bCached) {

		if (mItemsClone == null)
			mItemsClone = new ArrayList<BoardItem>();

		if (bi == null)
			return;

		// 더보기 아이템은 링크를 숨기고 목록에 없을 때만 추가한다...
		if (bi.searchType == 1 || bi.searchType == 3
				|| bi.searchType == 5) {
			bi.moreItem.showLink = false;
			if (!mItemsClone.contains(bi)) {
				mItemsClone.add(bi);
			}
			return;
		}

		// 다시 받은 항목은 삭제 확인 목록에서 제외한다...
		if (_checkDeleted != null && _checkDeleted.containsKey(bi.bno)) {
			_checkDeleted.remove(bi.bno);
		}

		if (bi.timerSet > 0 && !mItemsTimerSet.containsKey(bi.bno)) {
			mItemsTimerSet.add(bi);
		}

		int i = 0;
		if (_execMode == 68) {
			// In this mode the list is kept in ascending bno order, and the scan stops at the
			// first larger bno, which becomes the insert position.
			for (i = 0; mItemsClone != null && i < mItemsClone.size() && mItemsClone.get(i).bno <= bi.bno; i++) {
				if (mItemsClone.get(i).bno == bi.bno) {

					if (mItemsClone.get(i).ver < bi.ver) {
						BoardItem rbi = mItemsClone.remove(i);
						if (!bCached)
							bi.isRecent = rbi.isRecent;
						mItemsClone.add(i, bi);
					}
					return;
				}
			}
		} else {
			// In other modes the list is ordered by descending searchType. Within searchType 0 it
			// is ordered by descending bno, and the scan stops at the end of the new item's group.
			for (i = 0; mItemsClone != null && i < mItemsClone.size() && mItemsClone.get(i).searchType >= bi.searchType; i++) {

				if (mItemsClone.get(i).searchType > bi.searchType)
					continue;

				// 같은 검색 타입에서 더 작은 번호를 만나면 그 앞에 넣는다...
				if (bi.searchType == 0 && mItemsClone.get(i).bno < bi.bno && mItemsClone.get(i).searchType == bi.searchType)
					break;

				// In mode 214, the same bno with a different qsExists is a separate entry, so
				// scanning continues instead of treating it as a duplicate.
				if (_execMode == 214 && mItemsClone.get(i).bno == bi.bno && mItemsClone.get(i).searchType == bi.searchType
						&& mItemsClone.get(i).qsExists != bi.qsExists)
					continue;

				if (mItemsClone.get(i).bno == bi.bno && mItemsClone.get(i).searchType == bi.searchType) {
					// With bType 90 or more, a repeated bno is inserted ahead of the existing
					// entry instead of replacing it, and it counts toward the board total.
					if (bi.bType >= 90) {
						mItemsClone.add(i, bi);
						_cntBoardFromSearchViewType0++;
						return;
					}

					// A duplicate is replaced only by a strictly newer ver. When the item is not
					// cached, it keeps the old entry's isRecent.
					if (mItemsClone.get(i).ver < bi.ver) {
						BoardItem rbi = mItemsClone.remove(i);

						if (!bCached)
							bi.isRecent = rbi.isRecent;

						mItemsClone.add(i, bi);
					}
					return;
				}
			}

		}

		// firstBno and lastBno follow only searchType 0 items placed at the head or tail.
		if (i == 0 && bi.searchType == 0)
			firstBno = bi.bno;

		if (mItemsClone != null) {
			if (i >= mItemsClone.size() && bi.searchType == 0)
				lastBno = bi.bno;

			mItemsClone.add(i, bi);

			// 타입별 개수가 4개를 넘으면 더보기 링크를 표시한다...
			if (bi.searchType == 4) {
				_cntChatFromSearchViewType0++;
				if (_cntChatFromSearchViewType0 > 4)
					_moreItemChat.moreItem.showLink = true;
				return;
			} else if (bi.searchType != 0) {
				_cntMoimFromSearchViewType0++;
				if (_cntMoimFromSearchViewType0 > 4)
					_moreItemMoim.moreItem.showLink = true;
				return;
			} else {
				_cntBoardFromSearchViewType0++;
				if (_cntBoardFromSearchViewType0 > 4)
					_moreItemBoard.moreItem.showLink = true;

			}
		}

		// DB 저장 처리
		if (_execMode == 68 && _parentBoardItem != null) {
			if (!MoimDBAdapter.getInstance(activityPopup_).isExistBoardReplyItem(bi.bno))
				MoimDBAdapter.getInstance(activityPopup_).insertBoardReplyItem(bi);
		} else {

			int existFlag = MoimDBAdapter.getInstance(activityPopup_).isExistBoardItem(bi.bno);

			if (_execMode == 60) {
				bi.isRecent = 1;
				// An existing row only gets isRecent set to 1, and its stored ver is kept.
				if (existFlag >= 0) {
					// ver은 변경하지 않는다...
					ContentValues initialValues = new ContentValues();
					initialValues.put("isRecent", 1);
					MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("Board", "_id=?", new String[] { Long.toString(bi.bno) }, initialValues);
				} else
					MoimDBAdapter.getInstance(activityPopup_).insertBoardItem(bi);
			} else {
				if (existFlag < 0) {
					long bno = MoimDBAdapter.getInstance(activityPopup_).insertBoardItem(bi);
					// The map row is written only when the insert returns the item's own bno.
					if (bno == bi.bno)
						MoimDBAdapter.getInstance(activityPopup_).setBoardMap(_sType, bno, _targetPk);
				} else
					MoimDBAdapter.getInstance(activityPopup_).setBoardMap(_sType, bi.bno, _targetPk);
			}
		}
		mExistBNOs.put(bi.bno, bi.ver);

		// Only the first matching item is taken, because _selBoardItem must still be null.
		if (_notiBNO > 0 && _selBoardItem == null && _notiBNO == bi.bno) {
			_selBoardItem = bi;
			if (intentNotiReply != null)
				intentNotiReply.putExtra("boardItem", _selBoardItem);
		}
	}

	protected void deleteItem(long delBno, int i, BoardItem nbi, ArrayList<BoardItem> listTargets) {
		BoardItem bi;
		// An out-of-range index skips the list removal, but the DB delete below still runs.
		if (listTargets != null && i >= 0 && i < listTargets.size()) {
			bi = listTargets.remove(i);
		}

		// 댓글인 경우에는 BoardReply 테이블에서 삭제한다.
		if (_execMode == 68 && _parentBoardItem != null)
			MoimDBAdapter.getInstance(activityPopup_).deleteAnyTable("BoardReply", "_id=?", new String[] { Long.toString(delBno) });
		else {
			// 수정된 항목이 있는 경우...
			if (nbi != null) {
				// A replacement item (nbi) passes false, and a plain delete passes true.
				MoimDBAdapter.getInstance(activityPopup_).deleteBoardItem(delBno, false);
			} else
				MoimDBAdapter.getInstance(activityPopup_).deleteBoardItem(delBno, true);
		}
	}

	protected void deleteItem(long delBno, BoardItem nbi) {

		int i = findItemIndex(delBno, mItemsClone);
		deleteItem(delBno, i, nbi, mItemsClone);

		// if delete item.. remove ExistMap
		mExistBNOs.remove(delBno);
	}

	protected void deleteItem(long delBno, BoardItem nbi, ArrayList<BoardItem> listTargets) {

		int i = findItemIndex(delBno, listTargets);
		deleteItem(delBno, i, nbi, listTargets);

		// if delete item.. remove ExistMap
		mExistBNOs.remove(delBno);
	}

	@Override
	public void preExecute(int msgType, String... strData) {
		if (isAdded()) {

			if (msgType == 4) {
				if (firstBno > 0 && mItems != null && mItems.size() > 0) {
					// This is a shallow copy, so new results merge into it while BoardItem objects
					// stay shared with mItems.
					mItemsClone = (ArrayList<BoardItem>) mItems.clone();

					if (_checkDeleted == null)
						_checkDeleted = new Hashtable<Long, BoardItem>();
					else
						_checkDeleted.clear();

					// Every current item starts out marked. AddItem unmarks each one received
					// again, so the items left were not returned by this reload.
					if (_execMode != 69 && !bCheckDeleteIgnore) {
						for (int i = 0; i < mItemsClone.size(); i++) {
							BoardItem bi = mItemsClone.get(i);
							_checkDeleted.put(bi.bno, bi);
						}
					}
					// The ignore flag applies to one refresh only.
					bCheckDeleteIgnore = false;

					// 더미 항목 제거
					if (_layoutParentView != null)
						mItemsClone.remove(_dummyItem);
				} else if (_searchViewType == 0 && mItems != null && mItems.size() > 0) {
					mItemsClone = (ArrayList<BoardItem>) mItems.clone();
				} else
					mItemsClone = new ArrayList<BoardItem>();

			} else if (msgType == 1 && (_execMode == 70 && _searchViewType == 0 || _searchViewType == 1)) {
				if (mItems != null && mItems.size() > 0) {
					mItemsClone = (ArrayList<BoardItem>) mItems.clone();
				} else
					mItemsClone = new ArrayList<BoardItem>();
			} else if (msgType == 1 && _execMode == 214 && !_needLoadNewGroupSeach) {
				if (mItems != null && mItems.size() > 0) {
					mItemsClone = (ArrayList<BoardItem>) mItems.clone();
				} else
					mItemsClone = new ArrayList<BoardItem>();
			} else if (msgType == 97 && _searchViewType == 3) {
				if (mItems != null && mItems.size() > 0) {
					mItemsClone = (ArrayList<BoardItem>) mItems.clone();
				} else
					mItemsClone = new ArrayList<BoardItem>();
			}
		}
	}
}

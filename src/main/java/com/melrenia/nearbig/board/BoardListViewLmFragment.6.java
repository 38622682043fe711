package com.melrenia.nearbig.board;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import java.util.ArrayList;

/**
 * A pull-to-refresh board list fragment. _execMode picks which list is shown and which request
 * each pull sends.
 */
public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener,  RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {

    public ArrayList<BoardItem> mItems;

    /**
     * This is compared with the configured UOPK to choose the own-board request. The default of 0
     * matches only if that value is 0.
     */
    private long _ownerUopk = 0;

    /**
     * Its toString() is sent as the last cursor-related argument of every board request, and
     * loadCachedItem is called just before each of those requests.
     */
    private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo(); // 현재 연결된 목록에 로딩되어 있는 내역들
    /**
     * The pull-down cursor. It is recomputed from mItems on each pull-down, except in modes 68, 69
     * and 70 or more.
     */
    private long firstBno = -1;
    /**
     * The pull-up cursor, sent with "N". Modes 68 and 69 use it on pull-down instead.
     */
    private long lastBno = -1;
    /**
     * "P" is used for pull-down and "N" for pull-up and for every search mode.
     */
    private String listMode = "N";
    /**
     * Pull-down requests ask for pageSize * 2 items, while pull-up requests outside mode 68 ask
     * for pageSize.
     */
    private int pageSize = 10;

    private BoardItem _parentBoardItem = null;

    /**
     * Values -3, 3, 0 and -1 take special paths when a board list is requested.
     */
    private int _sType = -1; // 게시판 Parent Type (사람, 그룹, 공지, 댓글)
    private long _targetPk = -1; // 특정 사람, upk (회원번호), or 그룹, or 공지, 댓글...)

    /**
     * This is the context given to every DoBoardNetWorker and to NMConfiguration.
     */
    private Activity activityPopup_ = null; //real context

    private String _searchWord = null;
    private LatLng _myposLatLng = null;
    private int _searchViewType = -1;
    private int _cntBoardFromSearchViewType0 = 0;
    private int _cntMoimFromSearchViewType0 = 0;
    private int _cntChatFromSearchViewType0 = 0;

    private int _searchMoimPageNo = 1;

    /**
     * Every pull-up that issues a load sets this to true first, except in mode 69.
     */
    boolean bCheckDeleteIgnore = false;

    // Decides, per _execMode, what to reload and which request to send when the list is pulled down or up.
    private PullToRefreshBase.OnRefreshListener2<ListView> _refreshListner4Board = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        // Pull-down recomputes cursors from the loaded items where the mode allows, then reloads
        // or pages in "P" mode.
        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            // Every mode of 70 or more is handled here before 68 and 69 are tested. The search
            // counters are reset on pull-down only, before any mode is dispatched.
            if (_execMode >= 70){
                _cntChatFromSearchViewType0 = 0;
                _cntMoimFromSearchViewType0 = 0;
                _cntBoardFromSearchViewType0 = 0;
                if(_execMode == 202) { // 상세게시판검색화면에서 진입
                    String lastBNO = "-1";
                    listMode = "N";
                    _searchMoimPageNo = 1;
                    // The list is emptied before the search is reissued from "-1", so the results
                    // replace the old ones instead of adding to them.
                    mItems.clear();
                    searchWifiTag(true, lastBNO);
                }
                else if(_execMode == 701) { // 채팅방 진입 인증하기 화면에서 진입 (전체 재로딩)
                    // This full reload keeps _searchMoimPageNo, unlike mode 202.
                    String lastBNO = "-1";
                    listMode = "N";
                    mItems.clear();
                    searchWifiTag(true, lastBNO);
                }
                else if(_execMode == 71 || (_searchWord != null && _searchWord.length() > 0 )) { // Line Combo에서 검색했을때
                    listMode = "N";
                    _searchMoimPageNo = 1;
                    String latlng = "";
                    if (_myposLatLng != null)
                        latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
                    searchGPS(true, latlng);
                }
                else if(_execMode == 215){ //주변 채팅
                    listMode = "N";
                    _searchMoimPageNo = 1;
                    String latlng = "";
                    if(_myposLatLng != null)
                        latlng = _myposLatLng.latitude+"%" + _myposLatLng.longitude;
                    searchGPS(true, latlng);
                }
                else
                    refreshView.onRefreshComplete();
            } else if(_execMode == 68) { // 공지 어드민 전용
                listMode = "P";
                // Admin notice paging goes newer from one past lastBno in "P" mode. It asks for
                // two pages both ways and sends a trailing "0".
                loadCachedItem(lastBno + 1, listMode, pageSize*2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // executeOnExecutor needs API 11 or later. From that level, plain execute()
                    // would queue tasks one after another, so the thread pool lets this request
                    // run beside other AsyncTasks. Older devices fall back to execute().
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(203), Long.toString(_parentBoardItem.bno), String.valueOf(lastBno + 1), listMode, Integer.toString(pageSize*2), mExistBNOs.toString(), "0");
                }
                else {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(203), Long.toString(_parentBoardItem.bno), String.valueOf(lastBno + 1), listMode, Integer.toString(pageSize*2), mExistBNOs.toString(), "0");
                }
            } else if(_execMode == 69) { // 공지 일반회원용
                listMode = "P";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(170),
                            Long.toString(_parentBoardItem.bno), Long.toString(firstBno), "P", "20");
                }
                else {
                    // The general member notice list reuses the stored firstBno as is, with a
                    // fixed "P" mode and a size of "20". It does not recompute the cursor from
                    // mItems and does not load the cache.
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(170), Long.toString(_parentBoardItem.bno), Long.toString(firstBno), "P", "20");
                }
            } else {
                // With pageSize 10, the request cursor sits just below the 10th loaded item and
                // the cache cursor just below the 20th. For example, 25 items with bno 200 down to
                // 176 give firstBno 190 and cachingBno 180. With 15 items, the cache cursor falls
                // back to the last item. With fewer than 10, both cursors use the last item.
                long cachingBno = -1;
                if(mItems.size() > 0) {
                    if (pageSize <= mItems.size()) {
                        firstBno = mItems.get(pageSize - 1).bno - 1;
                        if (pageSize * 2 <= mItems.size()) // 로딩된 항목의 갯수가 페이지당 로딩하는 게시물양의 2배수 이상인 경우
                            cachingBno = mItems.get(pageSize * 2 - 1).bno - 1;
                        else
                            cachingBno = mItems.get(mItems.size() - 1).bno - 1;
                    } else{
                        firstBno = mItems.get(mItems.size() - 1).bno - 1;
                        cachingBno = firstBno;
                    }
                }else{
                    // An empty list leaves both firstBno and cachingBno at -1, so the cache load
                    // and the request both start from -1.
                    firstBno = -1;
                }

                listMode = "P";
                // The cache is filled from cachingBno, up to two pages deep, before the request is
                // sent from firstBno. Both calls read mExistBNOs, so the cache load must stay
                // first.
                loadCachedItem(cachingBno, listMode, pageSize*2);

                if (_execMode == 60) { // Recent Activity Board
                    if (_sType == -3) { // 공지에서 찾은 경우
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    Integer.toString(403), Integer.toString(-1), Integer.toString(-1), String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), mExistBNOs.toString());
                        }
                        else {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(403), Integer.toString(-1), Integer.toString(-1), String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), mExistBNOs.toString());
                        }
                    }
                    else { // 게시판, 나, 남의 글,댓글에서 찾은경우
                        if (_sType == 3) { // 그룹 모임메뉴에서 그룹멤버 리스트에서 멤버 선택한 경우 uopk가 넘어온다.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(101), // sType이 그룹인 경우, Targetpk에 그룹번호를 담는다.
                                        String.valueOf(_sType), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(101), // sType이 그룹인 경우, Targetpk에 그룹번호를 담는다.
                                        String.valueOf(_sType), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                            }
                        } else { // 나를 포함한 모임 멤버들의 활동게시판은 모두 여기로 들어온다.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        Integer.toString(103), String.valueOf(_sType == 0 ? -1 : ((_sType == -1 ? 0 : _sType))), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(103), String.valueOf(_sType == 0 ? -1 : ((_sType == -1 ? 0 : _sType))), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                            }
                        }
                    }
                } else if (_execMode == 63) { // 각 모임 메뉴에서 해당하는 게시물-댓글 호출
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Integer.toString(403), String.valueOf(_sType), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), mExistBNOs.toString());
                    }
                    else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(403), String.valueOf(_sType), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), mExistBNOs.toString());
                    }
                } else if (_ownerUopk == NMConfiguration
                        .getInstance(activityPopup_).getUOPK()) { // 본인의 Board
                    // This resets only the request cursor. loadCachedItem above has already used
                    // cachingBno, so the own board is always requested from -1.
                    firstBno = -1;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(101), String.valueOf(_sType),
                                String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                    } else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(101), String.valueOf(_sType),
                                String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                    }
                } else { // 남의 Board
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Integer.toString(103), Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                    } else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(103), Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                    }
                }
            }
        }
        // Pull-up continues past the newest cursor in "N" mode, or pages the search results.
        @Override
        public void onPullUpToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            if (_execMode >= 70){
                if(_execMode == 202) { // 상세게시판검색화면에서 진입
                    // In search view type 0, pull-up only ends the refresh and loads nothing more.
                    if(_searchViewType == 0)
                        refreshView.onRefreshComplete();
                    else
                    {
                        String lastBNO = "-1";
                        boolean isClear = true;
                        listMode = "N";
                        // Only view type 2 pages on from the last loaded item, sending its bno + 1
                        // (last bno 87 sends "88") and keeping the list. View type 1 keeps the
                        // list only once page 2 or later has been loaded. Any other case reloads
                        // from "-1" with the list cleared.
                        if(_searchViewType == 2 && mItems != null && mItems.size() > 0) {
                            lastBNO = String.valueOf(mItems.get(mItems.size() - 1).bno + 1);
                            isClear = false;
                        }else if(_searchViewType == 1 && _searchMoimPageNo > 1) { // 모임 검색 화면에서 이미 2페이지 이상의 데이타가 있다면..
                            isClear = false;
                        }
                        bCheckDeleteIgnore = true;
                        searchWifiTag(isClear, lastBNO);
                    }
                }
                else if(_execMode == 701) { // 채팅방 진입시 인증하기 화면에서 열었다면(701)
                    String lastBNO = "-1";
                    boolean isClear = true;
                    listMode = "N";
                    if(mItems != null && mItems.size() > 0) {
                        // If items are loaded, paging continues from the last bno + 1 and keeps
                        // them. An empty list reloads from "-1" with clearing.
                        lastBNO = String.valueOf(mItems.get(mItems.size() - 1).bno + 1);
                        isClear = false;
                    }
                    bCheckDeleteIgnore = true;
                    searchWifiTag(isClear, lastBNO);
                }
                else if(_execMode == 71 || (_searchWord != null && _searchWord.length() > 0)) { // Line Combo에서 검색했을때
                    // The list is kept, not cleared, whenever it already holds items. The search
                    // itself is driven by position alone.
                    boolean isClear = true;
                    listMode = "N";
                    if(mItems != null && mItems.size() > 0) {
                        String.valueOf(mItems.get(mItems.size() - 1).bno + 1);
                        isClear = false;
                    }
                    String latlng = "";
                    if (_myposLatLng != null)
                        latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
                    bCheckDeleteIgnore = true;
                    searchGPS(isClear, latlng);
                }
                else if(_execMode == 215){//주변 채팅
                    boolean isClear = true;
                    listMode = "N";
                    if(mItems != null && mItems.size() > 0) {
                        String.valueOf(mItems.get(mItems.size() - 1).bno + 1);
                        isClear = false;
                    }
                    String latlng = "";
                    if(_myposLatLng != null)
                        latlng = _myposLatLng.latitude+"%" + _myposLatLng.longitude;
                    bCheckDeleteIgnore = true;
                    searchGPS(isClear, latlng);
                }
                else{
                    refreshView.onRefreshComplete();
                }
            }else if(_execMode == 68) { // 공지 어드민 전용
                bCheckDeleteIgnore = true;
                listMode = "N";
                    // On pull-up, admin notice paging moves older from one below firstBno in "N"
                    // mode. This mirrors lastBno + 1 on pull-down.
                    loadCachedItem(firstBno - 1, listMode, pageSize*2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(203), Long.toString(_parentBoardItem.bno), String.valueOf(firstBno - 1), listMode, Integer.toString(pageSize*2), mExistBNOs.toString(), "0");
                }
                else {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(203), Long.toString(_parentBoardItem.bno), String.valueOf(firstBno - 1), listMode, Integer.toString(pageSize*2), mExistBNOs.toString(), "0");
                }
            }  else if(_execMode == 69) { // 공지 일반회원용
                // Unlike every other pull-up branch, this one leaves listMode and
                // bCheckDeleteIgnore untouched and skips the cache. It sends lastBno with a
                // literal "N" and a size of "20".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(170),
                            Long.toString(_parentBoardItem.bno), Long.toString(lastBno), "N", "20");
                }
                else {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(170), Long.toString(_parentBoardItem.bno), Long.toString(lastBno), "N","20");
                }
            } else {
                bCheckDeleteIgnore = true;
                listMode = "N";
                // On pull-up, the cache is read two pages deep from lastBno, but every request
                // below asks for a single page.
                loadCachedItem(lastBno, listMode, pageSize*2);
                if (_execMode == 60) { // Recent Activity Board

                    if (_sType == -3) { // 공지에서 찾은 경우
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    Integer.toString(403), Integer.toString(-1), Integer.toString(-1), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                        }
                        else {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(403), Integer.toString(-1), Integer.toString(-1), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                        }
                    }
                    else { // 게시판, 나, 남의 글,댓글에서 찾은경우

                        if (_sType == 3) { // 그룹 모임메뉴에서 그룹멤버 리스트에서 멤버 선택한 경우 uopk가 넘어온다.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        Integer.toString(101), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                            }
                            else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(101), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                            }
                        } else { // 나를 포함한 모임 멤버들의 활동게시판은 모두 여기로 들어온다.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        Integer.toString(103), String.valueOf(_sType == 0 ? -1 : ((_sType == -1 ? 0 : _sType))), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                            }
                            else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(103), String.valueOf(_sType == 0 ? -1 : ((_sType == -1 ? 0 : _sType))), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                            }
                        }
                    }
                } else if (_execMode == 63) { // 각 모임 메뉴에서 해당하는 게시물-댓글 호출
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(403), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                    else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(403), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                } else if (_ownerUopk == NMConfiguration.getInstance(activityPopup_).getUOPK()) { // 본인의 Board
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(101), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                    else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(101), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                } else { // 남의 Board
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(103), Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                    else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(103), Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                }
            }
        }
    };
}

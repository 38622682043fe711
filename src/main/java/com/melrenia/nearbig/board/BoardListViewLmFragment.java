package com.melrenia.nearbig.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoreItem;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.Comparator;

public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {

    private static final String LOG_TAG = "boardLM";


    public static final int MENU_ID_REFRESH = 2;
    public static final int MENU_ID_NEW = 3;

    public static final int BOARDWRITE_NEW = 1004;
    public static final int BOARDWRITE_MODY = 1005;


    public static final int CHECK_GPS4SEARCH = 2000;
    public static final int SELECT_GPS4SEARCH = 2001;

    public static final int POPVIEW_PROFILE = 1050;
    public static final int QUICK_MENU_CHECKDIRECT = 1051;
    public static final int QUICK_MENU_REPLY_SETFRNDS = 1055;

    public static final int YOUTUBE_PLAYVIEW = 5000;


    private static BoardListViewLmFragment _instance = null;

    private static BoardListViewLmFragment _instance_nearWifiTab = null;

    private static int DLGID_REQ_GROUP_INVITE = 30;
    private static int DLGID_REQ_GROUP_ACCEPT = 31;
    private static int DLGID_REQ_GROUP_INVITE_RE = 32;


    private String _gpsJustFriends = "0";

    private MoimInfo _moimInfo = null;


    private PullToRefreshListView mLvBoardView;

    public BoardListViewLmAdapterVF mAdapter;
    public BoardListViewLmAdapterVF mAdapter4Parent;



    private BoardDataManager manager;

    public ArrayList<BoardItem> mItems;
    public ArrayList<BoardItem> mItemsClone;
    ArrayList<BoardItem> mItems4Parent = new ArrayList<BoardItem>();


    /**
     * Keeps items ordered by when their timer runs out, earliest first.
     */
    private BoardItemSortedList mItemsTimerSet = new BoardItemSortedList(new Comparator<BoardItem>() {

        @Override
        public int compare(BoardItem object1, BoardItem object2) {

            long diff1 = 0, diff2 = 0;
            // timerSet is scaled by 1000 before it is added to modifyTime, and the 1000L keeps the
            // product in long arithmetic so large timers cannot overflow int. For example,
            // modifyTime 5,000,000 with timerSet 60 sorts at 5,060,000. A null item counts as 0,
            // so it sorts before any real item.
            if(object1!=null) diff1 = object1.modifyTime + (object1.timerSet*1000L);
            if(object2!=null) diff2 = object2.modifyTime + (object2.timerSet*1000L);
            // This compares explicitly instead of returning diff1 - diff2, because casting a long
            // difference to int could flip its sign.
            return (diff1==diff2) ? 0 : (diff1>diff2 ? 1 : -1);
        }});


    private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo();
    private Fragment fr;

    private boolean _bOpenedAddMenu = false;
    private long _ownerUopk = 0;
    private long _notiBNO = -1;
    private int _notiType = 0;
    private Intent intentNotiReply;


    private static final int RECV_ATTACHFILE      =   1010;

    private static final int MODIFY_REPLY        =   1021;
    private static final int WRITE_REPLY        =   1020;
    private static final int REQ_REPLYLIST      =   1160;
    private static final int REQ_SYMPLIST       =   1170;


    private long firstBno = -1;
    private long lastBno = -1;
    private String listMode = "N";
    private int pageSize = 10;
    private BoardItem _parentBoardItem = null;
    private boolean _bShowParent = false;

    private BoardItem _selBoardItem = null;
    private VCardInfo _selVCardInfo = null;
    private BIAttachFile _selBIAttachFile = null;
    private boolean _bPopProfile = false;

    private boolean _quickMode = false;

    private boolean _bReloadDataWhenResumed = true;
    private boolean bFirstCall = true;



    private boolean _isPopup = false;
    private boolean _isSubTab = false;

    private int _sType = -1;
    private long _targetPk = -1;




    private Activity activityPopup_ = null;



    private LinearLayout _headerLayout = null;
    private LinearLayout _headerLayoutList = null;
    private boolean _bShowFirstJobIng = false;
    private boolean bCheckedMoimFirst = false;




    private String _searchWord = null;

    private LatLng _myposLatLng = null;
    private String _myposLocname = "";

    private boolean _bRefreshNeeded = false;

    private BoardItem _dummyItem = null;

    private String _ownerName;

    private ViewGroup _view4ReplyInput = null;
    private boolean _bReplyFromAlrim = false;





    private int _searchViewType = -1;


    private BoardItem _moreItemBoard = new BoardItem(new MoreItem("게시글", "board"), 1);
    private BoardItem _moreItemMoim = new BoardItem(new MoreItem("그룹", "moim"), 3);
    private BoardItem _moreItemChat = new BoardItem(new MoreItem("채팅", "chat"), 5);

    private BoardItem _moreItemShareMoim = new BoardItem(new MoreItem("공개그룹", "moim"), 3);
    private BoardItem _moreItemShareMoimNew = new BoardItem(new MoreItem("New", "moim"), 3);
    private BoardItem _moreItemShareMoimVicinity = new BoardItem(new MoreItem("인근", "moim"), 3);

    private int _cntBoardFromSearchViewType0 = 0;
    private int _cntMoimFromSearchViewType0 = 0;
    private int _cntChatFromSearchViewType0 = 0;

    private int _searchMoimPageNo = 1;

    private boolean _isOnNearSearch4Keyword = false;




    private boolean _isNearWifiTab = false;

    private boolean _isLoadingNearWifiTag = false;
    private boolean _isNeedRefreshNearWifiTag = false;

    private LinearLayout _boardListMainLayout = null;
    private LinearLayout _boardListFlagmentLayout = null;

    private LinearLayout _nearWifi3TabLayout = null;

    private View.OnClickListener _nearWifi3TabListener = null;
    private BadgeButton _nearWifi3TabButton0 = null;
    private BadgeButton _nearWifi3TabButton1 = null;
    private BadgeButton _nearWifi3TabButton2 = null;



    private boolean _isBlankSearch = false;


    // Long press on a text: copy it; the parent owner may also delete a reply or toggle its owner-only flag.
    private final View.OnLongClickListener _textCopyLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            // The view must carry its BoardItem under R.id.LongClick_TagKey. The dialog callbacks
            // read this field later, so it must still point at the pressed item when an option is
            // chosen.
            _selBoardItem = (BoardItem) v.getTag(R.id.LongClick_TagKey);
            String[] items;
            // Mode 68 assumes _parentBoardItem is set. Delete and the visibility toggle are
            // offered only when the current user owns the parent and the pressed item belongs to
            // someone else.
            if(_execMode==68) {
                if(_parentBoardItem.ownerUopk==NMConfiguration.getInstance(activityPopup_).getUDPK()
                        && _selBoardItem.ownerUopk!=_parentBoardItem.ownerUopk) {
                    items = new String[3];
                    items[1] = getString(R.string.lb_common_delete);
                    // The label offers the opposite of the item's current ownerOnly state.
                    if(_selBoardItem.ownerOnly==1) items[2] = getString(R.string.lb_common_allview);
                    else items[2] = getString(R.string.lb_reply_owneronly);
                } else {
                    items = new String[1];
                }
            } else {
                items = new String[1];
            }
            // Copy is always at index 0, so the whichButton values below match these array
            // positions.
            items[0] = getString(R.string.lb_common_copy);

            AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
            ab.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    if(whichButton==0) {
                        // ClipData and the content clipboard exist only from API 11. Older systems
                        // fall back to the text-only android.text.ClipboardManager.
                        if(Build.VERSION.SDK_INT>=11) {
                            ClipboardManager clipboardManager = (ClipboardManager) activityPopup_.getSystemService("clipboard");
                            ClipData clipData = ClipData.newPlainText("memo", _selBoardItem.contents);
                            clipboardManager.setPrimaryClip(clipData);
                        } else {
                            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) activityPopup_.getSystemService("clipboard");
                            clipboardManager.setText(_selBoardItem.contents);
                        }
                    } else if(whichButton==1) {
                        // Option 1 (delete) sends request 217 with the parent number and the item
                        // number. It can only be chosen when the three-item menu was built.
                        String[] params = new String[]{Integer.toString(217),
                                Long.toString(_selBoardItem.parentbno),
                                Long.toString(_selBoardItem.bno)};
                        // From API 11, execute() would queue behind other AsyncTasks on the serial
                        // executor, so the thread pool is used explicitly.
                        if(Build.VERSION.SDK_INT>=11) {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        } else {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L)
                                    .execute(params);
                        }
                    } else if(whichButton==2) {
                        // The flag is flipped: an item with ownerOnly 1 sends "0", and any other
                        // value sends "1".
                        String newIsShare = "1";
                        if(_selBoardItem.ownerOnly==1) newIsShare = "0";
                        // Request 216 takes the parent number, the item number, the new flag and a
                        // trailing null, in that order.
                        String[] params = new String[]{Integer.toString(216),
                                Long.toString(_selBoardItem.parentbno),
                                Long.toString(_selBoardItem.bno), newIsShare, null};
                        if(Build.VERSION.SDK_INT>=11) {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        } else {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L)
                                    .execute(params);
                        }
                    }
                }
            });
            Dialog dlg = ab.create();
            dlg.show();
            // Returning true consumes the long press, so a normal click is not also fired.
            return true;
        }
    };


    boolean bCheckLock;
    FileItem selFitem_ = null;

}

/*
 * Shows one pull-to-refresh list whose content depends on _execMode, which is read from the host
 * Intent: a board's posts, the replies or likes of one parent post, or search results that mix
 * posts, groups and chats found by keyword, location or Wi-Fi. Click listeners and pull gestures
 * start DoBoardNetWorker, DoMoimNetWorker or ChatSearchAsyncTask. Each worker calls preExecute,
 * which copies mItems into mItemsClone, then processResponse once per record, which merges items
 * through AddItem and caches them in MoimDBAdapter, then updateUI, which drops items that were not
 * returned and publishes mItemsClone through refreshList. onCreateView must run before
 * onActivityCreated and initUIView, which rely on _execMode and activityPopup_.
 */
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
import android.net.Uri;
import android.widget.TextView;
import android.widget.VideoView;
import com.melrenia.app.CheckImageView;
import com.melrenia.app.CustomShareFileDialog;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.AddrbookViewActivity;
import com.melrenia.nearbig.AttachFileActivity;
import com.melrenia.nearbig.NewMoimInputActivity;
import com.melrenia.nearbig.PopviewProfileActivity;
import com.melrenia.nearbig.calendar.CalendarPreviewActivity;
import com.melrenia.nearbig.chat.ChatViewActivity;
import com.melrenia.nearbig.cloud.youtube.YouTubePlayerActivity;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.ImageViewPager4BD;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.nearbig.schedule.MoimScheduleViewActivity;
import com.melrenia.nearbig.wifitag.WifiViewType1Activity;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;
import java.io.File;
import java.util.Map;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.melrenia.app.controls.QuickSearchTextView;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.glide.BIAttachFileFetcher;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.NetUtils;
import javax.crypto.Cipher;
import android.view.LayoutInflater;
import android.widget.Button;
import com.melrenia.app.CustomDialog;
import com.melrenia.util.StringUtil;
import java.util.HashMap;
import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import com.melrenia.app.EzButton;
import net.londatiga.android.OnActionItemClickListener;
import net.londatiga.android.QuickActionBase;
import android.widget.ListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.NearWifiSearchConnectFragment;
import com.melrenia.util.PropertyUtil;
import java.util.Hashtable;
import java.util.List;
import net.daum.adam.publisher.AdView;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import com.melrenia.nearbig.worker.BoardAttachFileDownloader;
import com.melrenia.nearbig.worker.logoutTasker;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.melrenia.util.ByteLengthFilter;
import com.melrenia.nearbig.chat.ChatSearchAsyncTask;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import com.melrenia.nearbig.PopupCheckedAction;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.worker.DoAuthTasker;
import android.location.LocationManager;
import android.content.ContentValues;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.PopupNotiviewActivity;
import com.melrenia.nearbig.worker.DoMoimFirstTasker;
import android.Manifest;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.wifitag.WifiFreeListFragment;
import com.melrenia.nearbig.worker.GpsHelper;
import java.util.Enumeration;
import com.melrenia.nearbig.protocol.BoardRequest;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.MoimRequest;

/**
 * Implements the worker callbacks (preExecute, processResponse, updateUI), the refreshUI hook
 * registered with NMConfiguration, header button clicks, custom dialog results and list scroll
 * events. Every request this fragment starts passes the fragment itself as its listener, so all
 * results come back to this same instance and share its fields.
 */
@SuppressWarnings("deprecation")
public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {

    private static final String LOG_TAG = "boardLM";


    public static final int MENU_ID_REFRESH = 2;
    /**
     * Matched by case 3 in onOptionsItemSelected, which opens the write screen through
     * showNewItemView.
     */
    public static final int MENU_ID_NEW = 3;

    /**
     * Request codes for BoardWriteActivity. After a new post, onActivityResult reloads the whole
     * list with a pull-down. After a modification, it refetches only the edited post with
     * IMODE_GETITEM.
     */
    public static final int BOARDWRITE_NEW = 1004;
    public static final int BOARDWRITE_MODY = 1005;


    /**
     * CHECK_GPS4SEARCH comes back from the system location settings that checkGPS opens;
     * onActivityResult then reads the GPS state again. SELECT_GPS4SEARCH comes back from
     * SelectLocationMapActivity with the picked latitude, longitude and place name.
     */
    public static final int CHECK_GPS4SEARCH = 2000;
    public static final int SELECT_GPS4SEARCH = 2001;

    /**
     * Request codes checked in onActivityResult. A profile popup may return an action to text or
     * call the post owner. The share-settings popup returns new targets for _selBoardItem. The
     * member picker returns the people a reply should be shown to.
     */
    public static final int POPVIEW_PROFILE = 1050;
    public static final int QUICK_MENU_CHECKDIRECT = 1051;
    public static final int QUICK_MENU_REPLY_SETFRNDS = 1055;

    /**
     * Request code for the video player opened from a FileItem whose cType is 100;
     * onActivityResult has no branch of its own for it.
     */
    public static final int YOUTUBE_PLAYVIEW = 5000;


    /**
     * Last fragment created or resumed outside the near-Wi-Fi tab. onCreateView and onResume set
     * it, and onDestroyView clears it.
     */
    private static BoardListViewLmFragment _instance = null;

    /**
     * Instance living in the near-Wi-Fi tab, the one whose fragment tag is "NearWifiBoard".
     * getInstance returns it in place of _instance only while it is visible.
     */
    private static BoardListViewLmFragment _instance_nearWifiTab = null;

	// statics
    private static int DLGID_REQ_GROUP_INVITE = 30;
    /**
     * Dialog ids that bookmarkListener passes to AndroidTools.showCustomDialog.
     * onDialogButtonClick matches them to accept a group request, send an invitation or resend
     * one.
     */
    private static int DLGID_REQ_GROUP_ACCEPT = 31;
    private static int DLGID_REQ_GROUP_INVITE_RE = 32;


    // sent with GPS searches
    private String _gpsJustFriends = "0"; // GPS친구만 여부

    /**
     * When set, showNewItemView passes it to the write screen instead of the owner fields,
     * checkDelete sends its GPK with a delete, and the share-settings result drops posts no longer
     * aimed at it.
     */
    private MoimInfo _moimInfo = null; // 해당 모임의 정보(그 모임의 그룹보드인 경우)


	/**
	 * Pull-to-refresh wrapper. Its getRefreshableView() is the ListView that receives the header
	 * views, the adapter and the selection calls.
	 */
	private PullToRefreshListView 	mLvBoardView = null;

    /**
     * Adapter over mItems. initUIView is the only place that creates mItems and mAdapter, so code
     * that runs before it must not touch them.
     */
    public BoardListViewLmAdapterVF mAdapter;
    /**
     * Adapter over mItems4Parent. It is used only to render the parent post once, as a list
     * header, in reply and like modes.
     */
    public BoardListViewLmAdapterVF mAdapter4Parent;



    /**
     * Shared board cache: bookmark state, cached posts and replies by bno, and the item last acted
     * on.
     */
    private BoardDataManager manager;

	// visible item들
    public ArrayList<BoardItem> mItems;
	// 기존 데이터 백업용...
    public ArrayList<BoardItem> mItemsClone;
    /**
     * Always holds just the parent post, so that mAdapter4Parent can build the header row. It is
     * cleared and refilled whenever the parent changes.
     */
    ArrayList<BoardItem> mItems4Parent = new ArrayList<BoardItem>();


    /**
     * Posts with a self-destruct timer, kept ordered by expiry time. refreshUI(95) removes the
     * expired ones from the front, and getCheckTime4TimerSet reads the first entry to schedule the
     * next wake-up through MoimService.
     */
    private BoardItemSortedList mItemsTimerSet = new BoardItemSortedList(new Comparator<BoardItem>() {

        @Override
        public int compare(BoardItem object1, BoardItem object2) {

            long diff1 = 0, diff2 = 0;
            // Expiry in milliseconds is modifyTime plus timerSet seconds. For example, 1,000,000 +
            // 60 × 1000 = 1,060,000. A null item counts as 0, so it sorts first.
            if(object1!=null) diff1 = object1.modifyTime + (object1.timerSet*1000L);
            if(object2!=null) diff2 = object2.modifyTime + (object2.timerSet*1000L);
            return (diff1==diff2) ? 0 : (diff1>diff2 ? 1 : -1);
        }});


    /**
     * Maps each bno loaded for the current view to its version. loadCachedItem fills it from the
     * cache, AddItem and deleteItem keep it current, and every list request sends its toString()
     * to the server.
     */
    private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo(); // 현재 연결된 목록에 로딩되어 있는 내역들
    /**
     * Child fragment shown in the third near-Wi-Fi tab. It is removed, and the reference dropped,
     * whenever another tab is chosen.
     */
    private Fragment fr;

    private boolean _bOpenedAddMenu = false;
    private long _ownerUopk = 0; // 해당 모임의 소유자 UOPK(그 모임의 그룹보드인 경우)
    private long _notiBNO = -1; // 푸시로 인해 열려야 하는 경우의 BNO
    private int _notiType = 0; // 푸시로 인해 열려야 하는 경우의 Type
    /**
     * Kept so that AddItem can put the pushed post into it as "boardItem" once that post is
     * received.
     */
    private Intent intentNotiReply;


    /**
     * Request code for AttachFileActivity and the image pager. The result's fileType decides
     * whether a downloaded shared file is opened, a contact card is imported, or reply and like
     * counts are copied back.
     */
    private static final int RECV_ATTACHFILE      =   1010;

    /**
     * Request codes for writing or editing a reply and for opening the reply and like list
     * screens. onActivityResult uses them to copy counts back or to refetch replies.
     */
    private static final int MODIFY_REPLY        =   1021;
    private static final int WRITE_REPLY        =   1020;
    private static final int REQ_REPLYLIST      =   1160;
    private static final int REQ_SYMPLIST       =   1170;


	// 최초(최근) 번호 백업
    private long firstBno = -1;	// 리스트의 가장 처음 글
    private long lastBno = -1;	// 리스트의 가장 나중 글
    /**
     * Paging direction sent with list requests and cache queries. Pull-down sends "P", pull-up and
     * first loads send "N", and a newly added reply sends "L", which refreshList turns into a
     * scroll to lastBno.
     */
    private String listMode = "N";
    /**
     * Page unit. Pull-down and first loads ask for pageSize × 2 = 20 items, pull-up on ordinary
     * boards asks for 10, and the mixed search summary asks for 5 per kind.
     */
    private int pageSize = 10;
	// 댓글,공감, 첨부이미지 보기 요청시 관련사항
    private BoardItem _parentBoardItem = null; // 댓글 목록인 경우
    /**
     * When true, refreshParentView pins the parent post as a list header. Reply mode always sets
     * it, whatever the intent says.
     */
    private boolean _bShowParent = false;

    private BoardItem _selBoardItem = null; // / 게시판 하나에 대한 액션이 발생할 경우 임시로
											// 저장.
    private VCardInfo _selVCardInfo = null;
    /**
     * Attachment last tapped. processResponse outcome 151 walks its _sfileItems to start each
     * accepted shared-file download.
     */
    private BIAttachFile _selBIAttachFile = null;
    /**
     * Set before a profile or notice popup opens. The next onResume skips its automatic reload
     * while this is true, then clears it.
     */
    private boolean _bPopProfile = false;

    /**
     * Set from the "quickMode" extra, in which the write screen opens at once. onActivityResult
     * then finishes the host activity after any non-location result.
     */
    private boolean _quickMode = false;

    /**
     * Cleared before viewers and sub-screens are launched, so that coming back does not start a
     * pull-down reload and lose the scroll position. onResume checks it and then sets it back to
     * true.
     */
    private boolean _bReloadDataWhenResumed = true;
    /**
     * Lets a list response with command 90 only redraw the view the first time after each onPause;
     * later ones go through the full result handling.
     */
    private boolean bFirstCall = true;



    private boolean _isPopup = false; // 댓글 목록(등)인 경우
    private boolean _isSubTab = false; // Sub시작인 경우

    // 보여줄 필터 타입
    private int _sType = -1; // 게시판 Parent Type (사람, 그룹, 공지, 댓글)
    // 다른 화면에서 호출된 경우 해당 BNO를 보여줌
    private long _targetPk = -1; // 특정 사람, upk (회원번호), or 그룹, or 공지, 댓글...)




    /**
     * Chosen in onCreateView: the parent activity when the host is nested in NeMoimActivity,
     * otherwise the host itself. It is used for dialogs, intents, system services and the workers.
     */
    private Activity activityPopup_ = null; //real context



    private LinearLayout _headerLayout = null;
    private LinearLayout _headerLayoutList = null;
    /**
     * True while the first-run download progress layout is showing. reloadRun holds back list
     * reloads until the "firstWorkJob" property reaches 3.
     */
    private boolean _bShowFirstJobIng = false;
    /**
     * Makes updateUI start DoMoimFirstTasker at most once per fragment.
     */
    private boolean bCheckedMoimFirst = false;




    /**
     * Current search text. searchGPS refuses non-empty words shorter than 2 characters, except in
     * the cases it lets through explicitly.
     */
    private String _searchWord = null;

    private LatLng _myposLatLng = null; // gps좌표
    private String _myposLocname = ""; // gps위치이름

    /**
     * Returned as "refreshNeeded" when a reply or like screen closes, so the caller knows to
     * update its copy of the post.
     */
    private boolean _bRefreshNeeded = false;

    /**
     * Placeholder row of type 1000 with the "no result" text. It is added to an empty reply list
     * while the parent header is shown, and preExecute removes it before new results are merged.
     */
    private BoardItem _dummyItem = null;

    private String _ownerName;

	// 댓글 작성하기 관련
    private ViewGroup _view4ReplyInput = null;
    /**
     * When set, refreshList skips its first scroll past the header rows in the reply list.
     */
    private boolean _bReplyFromAlrim = false; // 댓글목록인 경우 강제로 리플창을 열어줌





    /**
     * Values used in the code: 0 is the mixed summary (5 per kind), 1 groups only, 2 posts only, 3
     * chats only, and -1 in the recommend and nearby modes.
     */
    private int _searchViewType = -1; // 전체보기:0, 그룹, 이야기:2


    /**
     * Section header rows for mixed search results, told apart by searchType 1, 3 and 5. AddItem
     * adds each one at most once and turns on its "more" link when the section passes 4 items.
     * onActivityCreated rebuilds them with resource strings.
     */
    private BoardItem _moreItemBoard = new BoardItem(new MoreItem("게시글", "board"), 1);
    private BoardItem _moreItemMoim = new BoardItem(new MoreItem("그룹", "moim"), 3);
    private BoardItem _moreItemChat = new BoardItem(new MoreItem("채팅", "chat"), 5);

    private BoardItem _moreItemShareMoim = new BoardItem(new MoreItem("공개그룹", "moim"), 3);
    private BoardItem _moreItemShareMoimNew = new BoardItem(new MoreItem("New", "moim"), 3);
    private BoardItem _moreItemShareMoimVicinity = new BoardItem(new MoreItem("인근", "moim"), 3);

    /**
     * Items counted per section during a mixed search. They are reset before each new search and
     * drive the "more" links.
     */
    private int _cntBoardFromSearchViewType0 = 0;
    private int _cntMoimFromSearchViewType0 = 0;
    private int _cntChatFromSearchViewType0 = 0;

    /**
     * Next group or chat page to request. updateUI advances it when a response's fifth field is
     * "Y".
     */
    private int _searchMoimPageNo = 1;

    /**
     * True once a map point has been picked for a keyword search. searchKeyWord then shows the
     * place with a cancel button instead of the link to pick one.
     */
    private boolean _isOnNearSearch4Keyword = false;




	//near WIFI Tag 출력용
    private boolean _isNearWifiTab = false;

    /**
     * _isLoadingNearWifiTag makes onResume open the near-Wi-Fi tab's first tab only once.
     * _isNeedRefreshNearWifiTag asks for a Wi-Fi info reload after a post was written from that
     * tab.
     */
    private boolean _isLoadingNearWifiTag = false;
    private boolean _isNeedRefreshNearWifiTag = false;

	/* NearWifiTab 변수들 */
    private LinearLayout _boardListMainLayout = null;
    /**
     * List layout and placeholder for child fragments in the near-Wi-Fi tab; exactly one of the
     * two is visible at a time.
     */
    private LinearLayout _boardListFlagmentLayout = null;

    private LinearLayout _nearWifi3TabLayout = null;

    /**
     * Handles the three near-Wi-Fi tab buttons. onResume also calls it directly with the first
     * button to open the group tab.
     */
    private View.OnClickListener _nearWifi3TabListener = null;
    private BadgeButton _nearWifi3TabButton0 = null;
    private BadgeButton _nearWifi3TabButton1 = null;
    private BadgeButton _nearWifi3TabButton2 = null;



    /**
     * True only during the empty first search in onActivityCreated. It lets searchGPS skip the
     * word-length check and list 10 groups.
     */
    private boolean _isBlankSearch = false;


    // Long press on a text: copy it; the parent owner may also delete a reply or toggle its owner-only flag.
    private final View.OnLongClickListener _textCopyLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            // The item travels on the view under R.id.LongClick_TagKey, because the plain tag may
            // hold a different object.
            _selBoardItem = (BoardItem) v.getTag(R.id.LongClick_TagKey);
            String[] items;
            // Delete and visibility entries appear only in the reply list, for the parent's owner,
            // on replies written by someone else. Everyone else gets a one-entry menu with Copy at
            // index 0.
            if(_execMode==EXEC_BOARDLIST_REPLY) {
                if(_parentBoardItem.ownerUopk==NMConfiguration.getInstance(activityPopup_).getUOPK()
                        && _selBoardItem.ownerUopk!=_parentBoardItem.ownerUopk) {
                    items = new String[3];
                    items[1] = getString(R.string.lb_common_delete);
                    // The third entry offers the opposite of the reply's current state: all-view
                    // when it is owner-only, owner-only otherwise.
                    if(_selBoardItem.ownerOnly==1) items[2] = getString(R.string.lb_common_allview);
                    else items[2] = getString(R.string.lb_reply_owneronly);
                } else {
                    items = new String[1];
                }
            } else {
                items = new String[1];
            }
            items[0] = getString(R.string.lb_common_copy);

            AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
            ab.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    if(whichButton==0) {
                        // ClipData and the content clipboard exist from API 11; older devices fall
                        // back to the text clipboard.
                        if(Build.VERSION.SDK_INT>=11) {
                            ClipboardManager clipboardManager = (ClipboardManager) activityPopup_.getSystemService("clipboard");
                            ClipData clipData = ClipData.newPlainText("memo", _selBoardItem.contents);
                            clipboardManager.setPrimaryClip(clipData);
                        } else {
                            android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) activityPopup_.getSystemService("clipboard");
                            clipboardManager.setText(_selBoardItem.contents);
                        }
                    } else if(whichButton==1) {
                        // Parameters are the mode, the parent post's bno and the reply's bno. When
                        // the result arrives, updateUI marks the parent as changed and refetches
                        // the reply list.
                        String[] params = new String[]{Integer.toString(BoardRequest.IMODE_REPLY_DELETE_EXT),
                                Long.toString(_selBoardItem.parentbno),
                                Long.toString(_selBoardItem.bno)};
                        // From API 11, AsyncTask.execute runs tasks one at a time, so the thread
                        // pool executor lets this request run alongside others. Older versions
                        // only have execute.
                        if(Build.VERSION.SDK_INT>=11) {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        } else {
                            new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L)
                                    .execute(params);
                        }
                    } else if(whichButton==2) {
                        // "1" marks the reply owner-only and "0" opens it to all. The trailing
                        // null means no explicit target list is sent.
                        String newIsShare = "1";
                        if(_selBoardItem.ownerOnly==1) newIsShare = "0";
                        String[] params = new String[]{Integer.toString(BoardRequest.IMODE_REPLY_SETTARGETS_EXT),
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
            return true;
        }
    };


    boolean bCheckLock;
    FileItem selFitem_ = null;


	private final View.OnClickListener attachFileListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A "more" link in a search section. Its tag names the section to expand into its own
			// paged view.
			if (v.getId() == R.id.tvLabelFunc) {
				// The Wi-Fi board reloads the section by Wi-Fi tag, and the other modes by the
				// current search word. Either way the refresh listener is attached, because
				// initUIView only attaches it outside the mixed summary.
				if (_execMode == EXEC_NFTYPE_WIFI) {
					String link = (String) v.getTag();
					if ("board".equals(link)) {
						_searchViewType = 2;
						searchWifiTag(true, "-1");
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					} else if ("moim".equals(link)) {
						_searchViewType = 1;
						_searchMoimPageNo = 1;
						searchWifiTag(true, "-1");
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					}

				} else {
					String link = (String) v.getTag();

					if ("board".equals(link)) {
						_searchViewType = 2;
						searchKeyWord(false, _searchWord);
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					} else if ("moim".equals(link)) {
						_searchViewType = 1;
						_searchMoimPageNo = 1;
						searchKeyWord(false, _searchWord);
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					} else if ("chat".equals(link)) {
						_searchViewType = 3;
						_searchMoimPageNo = 1;
						searchKeyWord(false, _searchWord);
						mLvBoardView.setOnRefreshListener(_refreshListner4Board);
					}
				}
			} else if (v.getTag() instanceof ChatMessage) {
				ChatMessage chatMessage = (ChatMessage) v.getTag();
				ChatRoomInfo roomInfo = ChatDataManager.getInstance(getActivity()).getRoomInfo(String.valueOf(chatMessage.roomNum));
				ChatRoomSecKeysItem chatRoomSecKeysItem = roomInfo.getSecKeyItem4Ver(getActivity(), chatMessage.secKeyVer);
				if (roomInfo.isSecure == 1 && chatRoomSecKeysItem == null) {
					AndroidTools.showCustomDialog(getActivity(), 9001, getActivity().getString(R.string.msg_error_securechat_hasnokey));
					ChatDataManager.getInstance(getActivity()).checkChatRoomKeyRequested(roomInfo.getRoomNum(), String.valueOf(chatMessage.secKeyVer), true);
				} else {
					Intent intentChatViewActivity = new Intent(getActivity(), ChatViewActivity.class);
					intentChatViewActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intentChatViewActivity.putExtra("roomID", roomInfo.getID());
					intentChatViewActivity.putExtra("selectMsgID", chatMessage.getID());
					intentChatViewActivity.putExtra("backMode", 1);
					startActivity(intentChatViewActivity);
					getActivity().overridePendingTransition(0, 0);
				}
			} else if (v.getTag() instanceof VideoView) {
				VideoView vv = (VideoView) v.getTag();
				if (vv.isClickable()) {
					if (vv.isPlaying()) {
						vv.pause();
					} else {
						if (vv.getTag() != null)
							vv.setVideoURI((Uri) vv.getTag());
						else
							vv.start();
					}
				}
			} else if (v.getTag() instanceof File) {
				File loadF = (File) v.getTag();
				setUserRequestAction();

				_bReloadDataWhenResumed = false;

				AndroidTools.openLinkApp(activityPopup_, loadF,
						ToolTip.getFileExtention(loadF.getName()));
			} else if (v.getTag() instanceof MoimInfo) {
				if (v.getId() == R.id.llMoimInfo) {
					MoimInfo tempInfo = (MoimInfo) v.getTag();
					_bPopProfile = true;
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
				} else {
					_bPopProfile = true;
					Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
					intent.putExtra("viewMODE", 1);
					intent.putExtra("moimInfo", (MoimInfo) v.getTag());
					startActivityForResult(intent, POPVIEW_PROFILE);
				}
			} else if (v.getTag() instanceof FileItem) {
				// Shared and cloud files need both storage permissions. When one is missing, only
				// the missing ones are requested and nothing is opened.
				boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.READ_EXTERNAL_STORAGE");
				boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.WRITE_EXTERNAL_STORAGE");
				selFitem_ = (FileItem) v.getTag();

				// cType 100 is a video link. downUrl goes to the player as the video id, and
				// requestedFile reports the view to the server.
				if (selFitem_.cType == 100) {
					setUserRequestAction();
					_bReloadDataWhenResumed = false;

					Intent intent = new Intent(activityPopup_, YouTubePlayerActivity.class);
					intent.putExtra(YouTubePlayerActivity.VIDEO_ID, selFitem_.downUrl);
					startActivityForResult(intent, YOUTUBE_PLAYVIEW);

					requestedFile(selFitem_);
				} else {
					// A negative cType is a shared file. Status 'E' with a cached copy at least
					// fileSize long opens that copy. A partial or absent copy is downloaded
					// through AttachFileActivity first, and RECV_ATTACHFILE opens it afterwards.
					if (selFitem_.cType < 0) {
						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
							if (selFitem_.dstatus == 'E') {
								String filePath = NMConfiguration.getInstance(activityPopup_).getNearFileSFDirPath() + File.separator +
										BoardItem.getCacheFileName(0L, 0L, selFitem_.fileid, selFitem_.fileName);
								File dnFile = new File(filePath);
								if (dnFile.exists()
										&& dnFile.length() >= selFitem_.fileSize) {
									setUserRequestAction();
									_bReloadDataWhenResumed = false;

									AndroidTools.openLinkApp(activityPopup_, dnFile,
											ToolTip.getFileExtention(selFitem_.fileName));
								} else {
									_bReloadDataWhenResumed = false;

									Intent i = new Intent(activityPopup_,
											AttachFileActivity.class);
									i.putExtra("_execMode", EXEC_ATTACHFILE_BOARD);
									i.putExtra("msgId", "0");
									i.putExtra("fileNo", Long.toString(selFitem_.fileid));
									i.putExtra("fileSize", selFitem_.fileSize);
									i.putExtra("fileName", selFitem_.fileName);
									i.putExtra("fileType", 0);
									i.putExtra("targetMoimID", selFitem_.boardTargetMoimID);
									startActivityForResult(i, RECV_ATTACHFILE);
								}
							} else {
								// Other shared-file states: refresh the share-history status from
								// the database, then let AndroidTools decide whether to request,
								// cancel or open.
								MoimDBAdapter dbAdapter = MoimDBAdapter.getInstance(activityPopup_);
								selFitem_.shstatus = dbAdapter.checkSHistoryStatus(selFitem_.fileid);

								setUserRequestAction();
								_bReloadDataWhenResumed = false;

								AndroidTools.sharedFileClick(activityPopup_, -1, selFitem_, BoardListViewLmFragment.this, null, null);
							}
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bREAD_EXTERNAL_STORAGE)
								arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
							if (!bWRITE_EXTERNAL_STORAGE)
								arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
							AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 0);
						}
					} else {
						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
							setUserRequestAction();
							_bReloadDataWhenResumed = false;
							// Other cloud files. The preview image plays the file from the
							// shared-file directory as video; any other part of the row goes
							// through cloudFileClick.
							if (v.getId() == R.id.ivPreview) {
								String path = NMConfiguration.getInstance(activityPopup_).getNearFileSFDirPath()
										+ File.separator + selFitem_.fileName;
								Intent i = new Intent(Intent.ACTION_VIEW);
								Uri uri = Uri.parse("file://" + path);
								i.setDataAndType(uri, "video/*");
								startActivity(i);
							} else
								AndroidTools.cloudFileClick(activityPopup_, selFitem_, BoardListViewLmFragment.this, false);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bREAD_EXTERNAL_STORAGE)
								arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
							if (!bWRITE_EXTERNAL_STORAGE)
								arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
							AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 0);
						}
					}
				}
			} else if (v.getTag() instanceof BIAttachFile) {
				// Attachment of a post. _selBoardItem becomes its post, so that result handlers
				// know which item is involved.
				_selBIAttachFile = (BIAttachFile) v.getTag();
				_selBoardItem = _selBIAttachFile.getParent();
				// fileType 11 is a bundle of shared files downloaded together, after checking
				// there is enough free space.
				if (_selBIAttachFile.fileType == 11) {
					boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.READ_EXTERNAL_STORAGE");
					boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.WRITE_EXTERNAL_STORAGE");
					if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
						if (AndroidTools.checkDownloadableFileSize(activityPopup_,
								_selBIAttachFile._sfileItems.iterator())) {
							// Returns the ids still to request. An empty string means every file
							// was already requested, so only a notice is shown.
							String sfileIdStr = AndroidTools.getDownloadableFiles(
									_selBIAttachFile._sfileItems.iterator(),
									MoimDBAdapter.getInstance(activityPopup_));
							if (sfileIdStr.length() == 0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(activityPopup_);
								builder.setMessage(getString(R.string.msg_sharefile_already_requested));
								builder.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
								builder.show();
							} else {
								CustomShareFileDialog.Builder customBuilder = new CustomShareFileDialog.Builder(activityPopup_);
								customBuilder
										.setTitle(R.string.lb_common_sharedfile_download)
										.setMessage(getString(R.string.msg_sharefile_download_all))
										.setTransferWifiOnlyCheckBox(NMConfiguration.getInstance(activityPopup_).getSFileWifiOnly() == 1)
										.setPositiveButton(activityPopup_.getString(R.string.lb_common_yes),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, final int which) {
														dialog.dismiss();
														// The dialog's Wi-Fi-only checkbox is saved as the
														// new default before the multi-file request starts.
														if (dialog instanceof CustomShareFileDialog) {
															NMConfiguration conf = NMConfiguration.getInstance(((CustomShareFileDialog) dialog).getContext());
															boolean isWifiOnly = ((CustomShareFileDialog) dialog).isWifiOnlyChecked();
															conf.setSFileWifiOnly(isWifiOnly ? 1 : 0);
															conf.save();
														}

														// The last argument is true when
														// DoChatNetWorker.canWork() reports false.
														if (Build.VERSION.SDK_INT >= 11)
															new DoChatNetWorker(activityPopup_, BoardListViewLmFragment.this, true,
																	null, !DoChatNetWorker.canWork()).executeOnExecutor(
																	AsyncTask.THREAD_POOL_EXECUTOR,
																	new String[] {
																			Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_MULTI),
																			sfileIdStr });
														else
															new DoChatNetWorker(activityPopup_, BoardListViewLmFragment.this, true,
																	null, !DoChatNetWorker.canWork()).execute(new String[] {
																	Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_MULTI),
																	sfileIdStr });
													}
												})
										.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														dialog.cancel();
													}
												});
								final Dialog dialog = customBuilder.create();
								if (null != dialog) {
									dialog.show();
								}
							}
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(activityPopup_);
							builder.setMessage(getString(R.string.msg_common_savespace_noenough));
							builder.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
							builder.show();
						}
					} else {
						ArrayList<String> arrReqPermission = new ArrayList<String>();
						if (!bREAD_EXTERNAL_STORAGE)
							arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
						if (!bWRITE_EXTERNAL_STORAGE)
							arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
						AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 0);
					}
				} else if (_selBIAttachFile.fileType == 5) {
					if (_selBIAttachFile.thumbData != null) {
						_bReloadDataWhenResumed = false;

						try {
							Map<String, String> params = ProtocolTools.parseCalendar(new String(_selBIAttachFile.thumbData));
							String val = params.get("SCT");
							int msType = ToolTip.getIntValue(val, 0);
							String val1 = params.get("GSI");
							if (msType == 0) {
								if (val1 != null && val1.length() > 2)
									msType = 1;
							}
							if (msType == 1) {
								// The keys are the schedule sequence and the group key. The
								// schedule view opens only if the group exists locally and the
								// schedule has a group key of 0 or more.
								String[] tempKeys = val1.split(",");
								long tempMsSeq = Long.parseLong(tempKeys[0]);
								// A non-numeric second key throws here, which ends in the catch
								// and the plain calendar preview.
								Long.parseLong(tempKeys[1]);
								long tempMoimId = MoimDBAdapter.getInstance(activityPopup_).getMoimID(tempKeys[1], true);
								if (tempMoimId > -1) {
									MoimScheduleItem moimScheduleItem = MoimScheduleUtil.getMoimScheduleItemAndFirstDay(activityPopup_, tempMsSeq);
									if (moimScheduleItem != null && moimScheduleItem.getGpk() > -1) {
										Intent ib = new Intent(activityPopup_, MoimScheduleViewActivity.class);
										ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										ib.putExtra("_moimInfo", MoimDataManager.getInstance(activityPopup_).getMoimInfo(tempMoimId));
										ib.putExtra("_moimScheduleItem", moimScheduleItem);

										startActivityForResult(ib, 1);
										return;
									}
								}
							} else if (msType == 2) {
								String[] tempKeys = val1.split(",");
								long tempUopk = Long.parseLong(tempKeys[0]);
								long tempMoimId = Long.parseLong(tempKeys[1]);

								if (tempMoimId <= 0) {
									MoimScheduleItem moimScheduleItem = new MoimScheduleItem();
									moimScheduleItem.setMsType(52);
									moimScheduleItem.setStrCal(_selBIAttachFile.thumbData);
									moimScheduleItem.setMsSeq(-1L);
									moimScheduleItem.setMoimId(-1L);
									moimScheduleItem.setGpk(-1L);
									moimScheduleItem.setOwnerUopk(tempUopk);
									moimScheduleItem.setAttendYn("N");

									Intent ib = new Intent(activityPopup_, MoimScheduleViewActivity.class);
									ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									ib.putExtra("_moimScheduleItem", moimScheduleItem);

									startActivityForResult(ib, 1);
									return;
								}

								// Otherwise the second key is resolved as a group key, and the
								// schedule is attached to that group's id and GPK.
								tempMoimId = MoimDBAdapter.getInstance(activityPopup_).getMoimID(tempKeys[1], true);
								if (tempMoimId > -1) {
									MoimInfo tempMoimInfo = MoimDataManager.getInstance(activityPopup_).getMoimInfo(tempMoimId);
									MoimScheduleItem moimScheduleItem = new MoimScheduleItem();
									moimScheduleItem.setMsType(52);
									moimScheduleItem.setStrCal(_selBIAttachFile.thumbData);
									moimScheduleItem.setMsSeq(-1L);
									moimScheduleItem.setMoimId(tempMoimInfo.getId());
									moimScheduleItem.setGpk(tempMoimInfo.getGPKLong());
									moimScheduleItem.setOwnerUopk(tempUopk);
									moimScheduleItem.setAttendYn("N");

									Intent ib = new Intent(activityPopup_, MoimScheduleViewActivity.class);
									ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									ib.putExtra("_moimInfo", tempMoimInfo);
									ib.putExtra("_moimScheduleItem", moimScheduleItem);

									startActivityForResult(ib, 1);
									return;
								}
							}
						} catch (Exception e) {
						}
						// Reached whenever no schedule view was opened, including after any parse
						// error: show the raw calendar in the preview screen.
						Intent intent = new Intent(activityPopup_, CalendarPreviewActivity.class);
						intent.putExtra("ezCal", new String(_selBIAttachFile.thumbData));
						intent.putExtra("requestCode", -1);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivityForResult(intent, 1);
					}
				} else if (_selBIAttachFile.fileType == 1) {
					_bReloadDataWhenResumed = false;
					Intent i = new Intent(activityPopup_, ImageViewPager4BD.class);
					i.putExtra("_itemPos", _selBIAttachFile.itemPos);
					i.putExtra("_boardItem", _selBIAttachFile.getParent());
					startActivityForResult(i, RECV_ATTACHFILE);
				} else {
					File dnAttfile;
					String filePath = "";
					if (_selBoardItem.parentbno > 0
							&& _execMode == EXEC_BOARDLIST_REPLY) {
						// Reply attachments are cached under a name built with 1L and post
						// attachments with 0L, so the same file id under both never shares a cache
						// file.
						filePath = NMConfiguration.getInstance(activityPopup_).getNearFileTmpPath() + File.separator +
								BoardItem.getCacheFileName(
										_selBoardItem.bno,
										1L,
										_selBIAttachFile.fileId, null);
					} else {
						filePath = NMConfiguration.getInstance(activityPopup_).getNearFileTmpPath() + File.separator +
								BoardItem.getCacheFileName(
										_selBoardItem.bno,
										0L,
										_selBIAttachFile.fileId, null);
					}

					dnAttfile = new File(filePath);
					if (dnAttfile.exists()) {
						// Cached contact card: parse its token and let the user pick contacts to
						// import, in the reply or the post variant.
						if (_selBIAttachFile.fileType == 4) {
							_bReloadDataWhenResumed = false;

							_selVCardInfo = ProtocolTools
									.getVCardInfo_ConatctToken(
											5,
											_selBIAttachFile.thumbData);
							_selVCardInfo.vardFile = filePath;
							Intent i = new Intent(activityPopup_, AddrbookSelectActivity.class);
							if (_selBoardItem.parentbno > 0
									&& _execMode == EXEC_BOARDLIST_REPLY)
								i.putExtra("_execMode", EXEC_ADDRS_RECVADDRINBOARDREPLY);
							else
								i.putExtra("_execMode", EXEC_ADDRS_RECVADDRINBOARD);
							i.putExtra("_vcardinfo", _selVCardInfo);
							startActivity(i);
						} else {
							setUserRequestAction();
							_bReloadDataWhenResumed = false;

							AndroidTools.openLinkApp(activityPopup_, dnAttfile,
									ToolTip.getFileExtention(dnAttfile.getName()));
						}
					} else {
						// Not cached yet: download through AttachFileActivity. The RECV_ATTACHFILE
						// result then opens the file or imports the card.
						_bReloadDataWhenResumed = false;
						Intent i = new Intent(activityPopup_, AttachFileActivity.class);
						if (_selBoardItem.parentbno > 0
								&& _execMode == EXEC_BOARDLIST_REPLY)
							i.putExtra("_execMode", EXEC_ATTACHFILE_BOARDREPLY);
						else
							i.putExtra("_execMode", EXEC_ATTACHFILE_BOARD);
						i.putExtra("msgId", Long.toString(_selBoardItem.bno));
						i.putExtra("fileNo", Long.toString(_selBIAttachFile.fileId));
						i.putExtra("targetMoimID", _selBoardItem.targetMoimID);

						if (_selBIAttachFile.fileType == 4) {
							_selVCardInfo = ProtocolTools
									.getVCardInfo_ConatctToken(
											5,
											_selBIAttachFile.thumbData);
							// A card with at most one contact is shown straight from its token
							// without downloading, once both contacts permissions are granted
							// (otherwise they are requested with code 60001).
							if (_selVCardInfo.cnt <= 1) {
								boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.WRITE_CONTACTS");
								boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.READ_CONTACTS");
								if (bWRITE_CONTACTS && bREAD_CONTACTS) {
									Intent it = new Intent(activityPopup_, AddrbookViewActivity.class);
									it.putExtra("contactToken", _selVCardInfo.rcinfo);
									startActivity(it);
								} else {
									ArrayList<String> arrReqPermission = new ArrayList<String>();
									if (!bWRITE_CONTACTS)
										arrReqPermission.add("android.permission.WRITE_CONTACTS");
									if (!bREAD_CONTACTS)
										arrReqPermission.add("android.permission.READ_CONTACTS");
									AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 60001);
								}
								return;
							}
							_selVCardInfo.msgid = _selBIAttachFile.fileId;
							_selVCardInfo.rctype = 1;
							i.putExtra("fileType", 4);
						} else {
							i.putExtra("fileType", _selBIAttachFile.fileType);
						}
						startActivityForResult(i, RECV_ATTACHFILE);

					}
				}
			} else if (v.getTag() instanceof BoardItem) {
				_selBoardItem = (BoardItem) v.getTag();
				// Owner photo. For someone else, getMemberID fills bmOwner, and the profile opens
				// only when its type is 0. For the current user, vid stays -1 and no view mode is
				// set.
				if (v instanceof CheckImageView) {
					_bPopProfile = true;
					long vid = -1;
					BaseMember bmOwner = new BaseMember("", "");
					if (_selBoardItem.ownerUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
						vid = MoimDBAdapter.getInstance(activityPopup_).getMemberID(_selBoardItem.ownerUopk, bmOwner);
					}
					if (bmOwner.getType() == 0) {
						Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
						if (_selBoardItem.ownerUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
							intent.putExtra("viewMODE", 4);
							intent.putExtra("viewID", vid);
						} else {
							intent.putExtra("viewID", vid);
						}
						startActivityForResult(intent, POPVIEW_PROFILE);
					}
				} else if (v instanceof TextView
						&& (v.getId() == R.id.tvOwner || v.getId() == R.id.tvTime)) {
					_bPopProfile = true;
					long vid = -1;

					if (_selBoardItem.ownerUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
						vid = MoimDBAdapter.getInstance(activityPopup_).getMemberID(_selBoardItem.ownerUopk, null);
					}
					Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
					intent.putExtra("viewMODE", 4);
					intent.putExtra("viewID", vid);
					startActivityForResult(intent, POPVIEW_PROFILE);
				}
			} else {
				// Remaining taps carry a string tag of the form "COMMAND:argument", split on
				// colons.
				String[] cmdparams = ((String) v.getTag()).split(":");
				if (cmdparams != null) {
					if (cmdparams[0].equals("_LINKPV")) {
						// _LINKPV holds a hex-encoded address, which is decoded to bytes and
						// opened in a viewer app.
						setUserRequestAction();

						_bReloadDataWhenResumed = false;
						Uri uri = Uri.parse(new String(ByteUtils.toBytesFromHexString(cmdparams[1])));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					} else if (cmdparams[0].equals("_VCARD")) {
						_bReloadDataWhenResumed = false;
						boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.WRITE_CONTACTS");
						boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, "android.permission.READ_CONTACTS");
						if (bWRITE_CONTACTS && bREAD_CONTACTS) {
							Intent it = new Intent(activityPopup_, AddrbookViewActivity.class);
							it.putExtra("contactToken", cmdparams[1]);
							startActivity(it);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bWRITE_CONTACTS)
								arrReqPermission.add("android.permission.WRITE_CONTACTS");
							if (!bREAD_CONTACTS)
								arrReqPermission.add("android.permission.READ_CONTACTS");
							AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 60001);
						}
					} else if (cmdparams[0].equals("_MOIM")) {
						MoimInfo moimInfo = MoimDataManager.getInstance(activityPopup_)
								.getMoimInfo(cmdparams[1]);
						if (moimInfo != null) {
							Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
							intent.putExtra("viewMODE", 1);
							intent.putExtra("moimInfo", moimInfo);
							startActivityForResult(intent, POPVIEW_PROFILE);
						}
					} else if (cmdparams[0].equals("_MOIMVW")) {
						MoimInfo moimInfo = MoimDataManager.getInstance(activityPopup_)
								.getMoimInfo(cmdparams[1]);
						if (moimInfo != null) {
							_bReloadDataWhenResumed = false;

							Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							it.putExtra("moimInfo", moimInfo);
							it.putExtra("_isPopup", true);
							startActivity(it);
						}
					} else if (cmdparams[0].equals("_MKMOIM")) {
						_bReloadDataWhenResumed = false;
						ArrayList<BaseMember> membs = BoardTools.getTargetMembers(
								activityPopup_,
								cmdparams[1]);
						Intent it = new Intent(activityPopup_, NewMoimInputActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						it.putExtra("_moimMembers", membs);
						startActivity(it);
					} else if (cmdparams[0].equals("_MORE")) {
						_selBoardItem = (BoardItem) v.getTag(R.id.LongClick_TagKey);
						if (_selBoardItem.parentbno > 0) {
							Intent it = new Intent(activityPopup_, AttachFileActivity.class);
							it.putExtra("_execMode", EXEC_ATTACHFILE_BOARDREPLY);
							it.putExtra("msgId", Long.toString(_selBoardItem.bno));
							it.putExtra("fileNo", cmdparams[1]);
							it.putExtra("fileType", 9);
							it.putExtra("targetMoimID", _selBoardItem.targetMoimID);
							startActivity(it);
						} else {
							Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							it.putExtra("_execMode", EXEC_BOARDLIST_REPLY);
							it.putExtra("notiBNO", cmdparams[1]);
							startActivity(it);
						}
					} else if (cmdparams[0].equals("_USERPRO")) {
						long vid = -1;
						long tarUopk = Long.parseLong(cmdparams[1]);
						BaseMember bmOwner = new BaseMember("", "");
						if (tarUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
							vid = MoimDBAdapter.getInstance(activityPopup_).getMemberID(tarUopk, bmOwner);
						}
						if (bmOwner.getType() == 0) {
							Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
							if (tarUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
								intent.putExtra("viewMODE", 4);
								intent.putExtra("viewID", vid);
							} else {
								intent.putExtra("viewID", vid);
							}
							startActivityForResult(intent, POPVIEW_PROFILE);
						}
					} else if (cmdparams[0].equals("_WVT1WIFI")) {
						if (cmdparams.length > 3) {
							try {
								String tempWifiSsid = new String(
										ByteUtils.toBytesFromHexString(
												cmdparams[1].trim()));
								String tempWifiBSsid = new String(
										ByteUtils.toBytesFromHexString(
												cmdparams[2].trim()));
								String tempWifiName = new String(
										ByteUtils.toBytesFromHexString(
												cmdparams[3].trim()));
								Intent it = new Intent(activityPopup_,
										WifiViewType1Activity.class);
								it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								it.putExtra("_execMode", EXEC_WIFIVIEW_TYPE1);
								it.putExtra("wifi_SSID", tempWifiSsid);
								it.putExtra("wifi_BSSID", tempWifiBSsid);
								it.putExtra("wifi_NAME", tempWifiName);
								it.putExtra("_isPopup", true);
								startActivity(it);
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}
	};

    /**
     * Reply input with @-mention search. initReplyInputView creates it, only in reply and like
     * modes.
     */
    private QuickSearchTextView _replyEditText = null;

    /**
     * Only logs when a surface becomes ready. Returning true from onSurfaceTextureDestroyed lets
     * the view release the texture.
     */
    private TextureView.SurfaceTextureListener _surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d("!!!!", "onSurfaceTextureAvailable!!!");
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private final View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Reply counts do nothing inside the reply list itself.
            if (_execMode == EXEC_BOARDLIST_REPLY)
                return;

            if (_execMode == EXEC_BOARDLIST_SYMPATHY) {
                //공감리스트 모드이면 의견 모드로 변한다.
                changeReplySymPathyMode(68, true);
                return;
            }


            _selBoardItem = (BoardItem)view.getTag();

            manager.setSeletedItem(_selBoardItem);

            // With no replies yet the write screen opens directly. Otherwise the reply list opens
            // in a new activity, and its result copies counts back to _selBoardItem.
            if (_selBoardItem.repCnt == 0) {

                Intent it = new Intent(activityPopup_, BoardWriteActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("_execMode", EXEC_BOARDWRITE_REPLYNEW);
                it.putExtra("moimInfo", _moimInfo);
                it.putExtra("ownerUopk", _ownerUopk);
                it.putExtra("ownerName", _ownerName);
                it.putExtra("boardItem", _selBoardItem);
                startActivityForResult(it, WRITE_REPLY);
            } else {
                Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                it.putExtra("_execMode", EXEC_BOARDLIST_REPLY);
                it.putExtra("moimInfo", _moimInfo);
                it.putExtra("ownerUopk", _ownerUopk);
                it.putExtra("ownerName", _ownerName);
                it.putExtra("boardItem", _selBoardItem);
                startActivityForResult(it, REQ_REPLYLIST);
            }
        }
    };

    private final View.OnClickListener sympathyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Like counts do nothing inside the like list itself.
            if (_execMode == EXEC_BOARDLIST_SYMPATHY)
                return;

            if (_execMode == EXEC_BOARDLIST_REPLY) {
                //의견 리스트 모드이면 공감 모드로 변한다.
                changeReplySymPathyMode(69, true);
                return;
            }

            _selBoardItem = (BoardItem)view.getTag();

            manager.setSeletedItem(_selBoardItem);

            NMConfiguration conf = NMConfiguration.getInstance(activityPopup_);
            long m_UOPK = conf.getUOPK();

            // Someone else's post with no likes is liked at once. Own posts, and posts that
            // already have likes, open the like list instead.
            if (_selBoardItem.ownerUopk != m_UOPK && _selBoardItem.symCnt == 0) {
                DoBoardNetWorker myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                myDo.execute(Integer.toString(BoardRequest.IMODE_SYMPATHY_ADD), Long
                        .toString(_selBoardItem.bno));
            } else {
                Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                it.putExtra("_execMode", EXEC_BOARDLIST_SYMPATHY);
                it.putExtra("moimInfo", _moimInfo);
                it.putExtra("ownerUopk", _ownerUopk);
                it.putExtra("ownerName", _ownerName);
                it.putExtra("boardItem", _selBoardItem);
                startActivityForResult(it, REQ_SYMPLIST);
            }
        }
    };

    private final View.OnClickListener _shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            _selBoardItem = (BoardItem)view.getTag();

            // A secret post that could not be decrypted cannot be shared; the user is told that
            // the key is being requested.
            if ("Y".equals(_selBoardItem.isSecret) && _selBoardItem.encoded == 1) {
                AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_requesting_secretkey));
                return;
            }

            String keypath = "";

            // Encrypts the post number. The value is replaced below when an image attachment is
            // sent.
            try {
                AESCryptS aesCrypt = new AESCryptS("PLACEHOLDER_KEY1");
                aesCrypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                keypath = aesCrypt.encodeString(String.valueOf(_selBoardItem.bno));
            } catch (Exception e) {
                e.printStackTrace();
            }

            setUserRequestAction();

            Intent it = new Intent(activityPopup_, SnsPostActivity.class);
            String board_msg = getString(R.string.lb_common_share_post);
            String[] board_imgInfo = null;

            // 원글 게시물이 text 게시물이면 원글 게시물의 내용를 전달한다.
            if (_selBoardItem.contents != null && _selBoardItem.contents.length() > 0 ) {
                if (_selBoardItem.bType == 0)
                    board_msg += "\n[" + ToolTip.cutToWidth(_selBoardItem.contents, 100, true) + "]";
            }

            // The message handed to the sharing screen is the invite text that BoardTools builds
            // from the post number.
            board_msg = BoardTools.makeInviteMessage(activityPopup_, _selBoardItem.bno);

            // Secret posts never send an image. For other posts, the first image attachment whose
            // cached file decodes is used, and then the loop stops.
            if (!"Y".equals(_selBoardItem.isSecret)) {
                if (_selBoardItem.biAttachFiles != null) {
                    for (int i = 0; i < _selBoardItem.biAttachFiles.length; i++) {
                        //오직 이미지 파일만 올려준다.
                        if (_selBoardItem.biAttachFiles[i].fileType == 1) {
                            try {
                                BIAttachFileFetcher fileFetcher = new BIAttachFileFetcher(activityPopup_, _selBoardItem.biAttachFiles[i], true, _selBoardItem.targetMoimID);
                                String imgPath = fileFetcher.getId();
                                // decodeFile returns null for an unreadable file. The resulting
                                // exception is caught, so the loop moves on to the next image.
                                Bitmap bitmapThumb = BitmapFactory.decodeFile(imgPath);

                                if (bitmapThumb.getWidth() > 0 && bitmapThumb.getHeight() > 0) {
                                    // 해당 파일 FILEID를 암호화 처리 해서 BIT4SNS의 I 값으로 넘겨 줌.
                                    keypath = "0000000000" + _selBoardItem.biAttachFiles[i].fileId;

                                    // 암호화 키 생성.
                                    AESCryptS aesCrypt = new AESCryptS("PLACEHOLDER_KEY2");

                                    aesCrypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
                                    String encodeFileSeq = aesCrypt.encodeString(keypath);

                                    final String BIT4SNS_URL = "http://app.example/moim_admin/BIT4SNS";

                                    keypath = BIT4SNS_URL + "?I=" + encodeFileSeq;

                                    board_imgInfo = new String[] { keypath, String.valueOf(bitmapThumb.getWidth()), String.valueOf(bitmapThumb.getHeight()) };

                                    it.putExtra("_board_imgInfo", board_imgInfo);

                                    break;
                                }
                            } catch (Exception e) {
                            }

                        }
                    }
                }
            }

            it.putExtra("_board_itemno", _selBoardItem.bno);
            it.putExtra("_board_msg", board_msg);
            it.putExtra("_postAfterClose", true);

            startActivity(it);
        }

    };

    View.OnClickListener _btnlistener4ReplySympathy = new View.OnClickListener() {
        public void onClick(View v) {

            // All these buttons act on the parent post, so nothing happens before it is known, or
            // while offline.
            if (_parentBoardItem == null)
                return;

            if (!NetUtils.isNetworkAvailable(activityPopup_)) {
                Toast.makeText(activityPopup_, getString(R.string.msg_checknetwork), Toast.LENGTH_SHORT).show();
                return;
            }

            DoBoardNetWorker myDo;

            // The right title-bar button in the like list toggles the current user's like on the
            // parent. The post's owner cannot like their own post.
            if (v.getId() == R.id.ctbar_btnright) {

                if (_execMode == EXEC_BOARDLIST_REPLY)
                    return;

                if (_parentBoardItem.ownerUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        if (_parentBoardItem.isSymed == 0) {

                            myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                            myDo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_SYMPATHY_ADD), Long.toString(_parentBoardItem.bno));
                        } else {
                            myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                            myDo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_SYMPATHY_DELETE), Long.toString(_parentBoardItem.bno));
                        }

                    } else {
                        if (_parentBoardItem.isSymed == 0) {

                            myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                            myDo.execute(Integer.toString(BoardRequest.IMODE_SYMPATHY_ADD), Long.toString(_parentBoardItem.bno));
                        } else {
                            myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                            myDo.execute(Integer.toString(BoardRequest.IMODE_SYMPATHY_DELETE), Long.toString(_parentBoardItem.bno));
                        }

                    }
                }

            } else if (v.getId() == R.id.btnPlus) {
                // The plus button opens the full reply editor for attachments; the WRITE_REPLY
                // result refetches the replies.
                Intent it = new Intent(activityPopup_, BoardWriteActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("_execMode", EXEC_BOARDWRITE_REPLYNEW);
                it.putExtra("moimInfo", _moimInfo);
                it.putExtra("ownerUopk", _ownerUopk);
                it.putExtra("ownerName", _ownerName);
                it.putExtra("boardItem", _parentBoardItem);
                startActivityForResult(it, WRITE_REPLY);

            } else if (v.getId() == R.id.btnSave) {
                // Quick reply send. A parent aimed at a secret group needs the group's latest key,
                // longer than 1 byte; without it a toast is shown and nothing is sent.
                long targetMoimID = BoardTools.getTargetMoimID4TargetPks(activityPopup_, _parentBoardItem.targetPks);
                String tempIsSecret = "N";
                MoimSecKeysItem moimSecretKeysItem = null;

                if (targetMoimID > 0 && MoimTools.isSecertMoim(activityPopup_, targetMoimID)){

                    moimSecretKeysItem = MoimTools.getLastMoimSecretKeysItem(activityPopup_, targetMoimID);

                    if (moimSecretKeysItem == null || moimSecretKeysItem.getSecretKey() == null || moimSecretKeysItem.getSecretKey().length <= 1) {
                        ShowMessage(getString(R.string.msg_error_notexist_secretkey_save));
                        return;
                    }

                    tempIsSecret = "Y";
                }

                // The keyboard is hidden, and the text is taken and cleared from the field, before
                // the request starts.
                InputMethodManager imm = (InputMethodManager)activityPopup_.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_replyEditText.getWindowToken(), 0);

                String memo = _replyEditText.getText().toString();

                _replyEditText.setText("");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    //글작성 백그라운드 모드로 돌린다.
                    myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                    // Parameters: mode, the parent's real bno, the text, a run of fixed empty and
                    // zero slots, null, the secret flag, the key version ("0" without a key) and
                    // the hex key.
                    myDo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
                            , Integer.toString(BoardRequest.IMODE_REPLY_ADD_EXT)
                            , String.valueOf(_parentBoardItem.getRealBNO())
                            , memo
                            , ""
                            , "0"
                            , ""
                            , ""
                            , ""
                            , ""
                            , ""
                            , "0"
                            , null
                            , tempIsSecret
                            , moimSecretKeysItem != null ? String.valueOf(moimSecretKeysItem.getSecretKeyVer()) : "0"
                            , ByteUtils.toHexString(moimSecretKeysItem != null ? moimSecretKeysItem.getSecretKey() : null)
                    );
                } else {
                    //글작성 백그라운드 모드로 돌린다.
                    myDo = new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L);
                    myDo.execute(Integer.toString(BoardRequest.IMODE_REPLY_ADD_EXT)
                            , String.valueOf(_parentBoardItem.getRealBNO())
                            , memo
                            , ""
                            , "0"
                            , ""
                            , ""
                            , ""
                            , ""
                            , ""
                            , "0"
                            , null
                            , tempIsSecret
                            , moimSecretKeysItem != null ? String.valueOf(moimSecretKeysItem.getSecretKeyVer()) : "0"
                            , ByteUtils.toHexString(moimSecretKeysItem != null ? moimSecretKeysItem.getSecretKey() : null)
                    );
                }
            }
        }
    };


    /*************************************************************************************************************
     * 게시글 수정/삭제/공개설정 QuickMenu
     */
    private final View.OnClickListener quickMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Menu button on a row; its tag is the row's item.
            final BoardItem item = (BoardItem) v.getTag();

            // A reply (parentbno > 0) written by the current user gets the reply settings popup.
            // Anything else gets the post menu, for the post's owner or the group owner.
            if (item.parentbno > 0 && NMConfiguration.getInstance(activityPopup_).getUOPK() == item.ownerUopk) {
                _selBoardItem = item;

                final View.OnClickListener replyL = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each popup entry carries the dialog in its tag, so it can close the
                        // dialog first.
                        Dialog dlg = (Dialog) v.getTag();
                        dlg.dismiss();

                        if (v.getId() == R.id.tvModify) {
                            Intent ib = new Intent(activityPopup_, BoardWriteActivity.class);
                            ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            ib.putExtra("_execMode", EXEC_BOARDWRITE_REPLYMODIFY);
                            ib.putExtra("boardItem", _parentBoardItem);
                            ib.putExtra("boardItemReply", _selBoardItem);
                            ib.putExtra("ownerUopk", NMConfiguration.getInstance(activityPopup_).getUOPK());
                            ib.putExtra("ownerName", NMConfiguration.getInstance(activityPopup_).getUserName());

                            ib.putExtra("quickMode", true);

                            startActivityForResult(ib, MODIFY_REPLY);

                        } else if (v.getId() == R.id.tvDelete) {

                            if (Build.VERSION.SDK_INT >= 11) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_REPLY_DELETE_EXT), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno));
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(BoardRequest.IMODE_REPLY_DELETE_EXT), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno));
                            }

                        } else if (v.getId() == R.id.ll_allshre) {

                            // "Open to all" sends visibility "0" with no target list; "owner only"
                            // below sends "1".
                            String newIsShare = "0";

                            if (Build.VERSION.SDK_INT >= 11) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_REPLY_SETTARGETS_EXT), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno), newIsShare, null);
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(BoardRequest.IMODE_REPLY_SETTARGETS_EXT), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno), newIsShare, null);
                            }

                        } else if (v.getId() == R.id.ll_owner) {

                            String newIsShare = "1";

                            if (Build.VERSION.SDK_INT >= 11) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_REPLY_SETTARGETS_EXT), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno), newIsShare, null);
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(BoardRequest.IMODE_REPLY_SETTARGETS_EXT), Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno), newIsShare, null);
                            }

                        } else if (v.getId() == R.id.ll_settarget) {

                            // Choose who may see the reply, starting from the parent's targets.
                            // TPP_0 is the target menu type. Type 2 passes the group key from
                            // TPP_1; other types pass member keys from TPP_2 and phones from TPP_3
                            // when present.
                            Intent it = new Intent(activityPopup_, AddrbookSelectActivity.class);
                            it.putExtra("_execMode", EXEC_ADDRS_BOARDNOTIFY_REPLY);

                            HashMap<String, String> parentTargetParms = BoardTools.parseTargetPks(_parentBoardItem.targetPks);
                            int parentTargetMenu = ToolTip.getIntValue(parentTargetParms.get("TPP_0"));

                            it.putExtra("targetMenuType", parentTargetMenu);
                            if (parentTargetParms != null) {
                                if (parentTargetMenu == 2) {
                                    String value = parentTargetParms.get("TPP_1");
                                    it.putExtra("gpk", value);
                                } else {
                                    String value = parentTargetParms.get("TPP_2");
                                    if (value != null) {
                                        it.putExtra("targetPks", value);
                                    }
                                    value = parentTargetParms.get("TPP_3");
                                    if (value != null) {
                                        it.putExtra("targetPhones", value);
                                    }
                                }
                            }

                            startActivityForResult(it, QUICK_MENU_REPLY_SETFRNDS);
                        }
                    }
                };

                LayoutInflater layoutInflater = LayoutInflater.from(activityPopup_);
                View replysetMenuView = layoutInflater.inflate(R.layout.popupmenu_replysetting, null);

                // The popup is two thirds of the screen width, for example 720 px on a 1080 px
                // screen.
                int width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
                LinearLayout.LayoutParams svFP = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                replysetMenuView.setLayoutParams(svFP);

                CustomDialog.Builder ab = new CustomDialog.Builder(activityPopup_);
                ab.setMessageVisibility(View.GONE).setContentView(replysetMenuView);

                Dialog dlg = ab.create();

                View cv = replysetMenuView.findViewById(R.id.tvModify);
                cv.setOnClickListener(replyL);
                cv.setTag(dlg);
                if ("Y".equals(_selBoardItem.isSecret) && _selBoardItem.encoded == 1) { // 암호화된 비밀글은 수정 없이 삭제만...
                    cv.setVisibility(View.GONE);
                    replysetMenuView.findViewById(R.id.tvModify_down).setVisibility(View.GONE);
                }
                cv = replysetMenuView.findViewById(R.id.tvDelete);
                cv.setOnClickListener(replyL);
                cv.setTag(dlg);

                cv = replysetMenuView.findViewById(R.id.ll_allshre);
                cv.setOnClickListener(replyL);
                cv.setTag(dlg);
                // The "all" row is checked when isShare is 0; the row below it is checked when
                // isShare is not 0.
                if (_selBoardItem.isShare == 0) {
                    cv.findViewById(R.id.ivChecked).setVisibility(View.VISIBLE);
                } else {
                    cv.findViewById(R.id.ivChecked).setVisibility(View.INVISIBLE);
                }

                // Replies by the parent's owner get the target picker; replies by others get the
                // owner-only switch.
                if (_selBoardItem.ownerUopk == _parentBoardItem.ownerUopk) {
                    cv = replysetMenuView.findViewById(R.id.ll_settarget);
                    replysetMenuView.findViewById(R.id.ll_owner).setVisibility(View.GONE);
                } else {
                    cv = replysetMenuView.findViewById(R.id.ll_owner);
                    replysetMenuView.findViewById(R.id.ll_settarget).setVisibility(View.GONE);
                }

                cv.setOnClickListener(replyL);
                cv.setTag(dlg);
                if (_selBoardItem.isShare != 0) {
                    cv.findViewById(R.id.ivChecked).setVisibility(View.VISIBLE);
                } else {
                    cv.findViewById(R.id.ivChecked).setVisibility(View.INVISIBLE);
                }

                dlg.show();

            } else {
                // The post menu is offered to the post's owner, or to the group owner when viewing
                // a group board.
                boolean itemOwner = NMConfiguration.getInstance(activityPopup_).getUOPK() == item.ownerUopk ? true : false;
                boolean groupOwner = false;

                if (itemOwner == false && _moimInfo != null && NMConfiguration.getInstance(activityPopup_).getUOPK() == _moimInfo.getOwnerUOPK()) {
                    groupOwner = true;
                }

                if (itemOwner || groupOwner) {
                    // 게시글 수정/삭제 권한임...
                    // _selBoardItem 셋팅하고
                    // 게시글수정/삭제 팝업 실행...

                    if (_parentBoardItem != null) {
                        // In reply and like lists the menu acts on the parent post, not on the
                        // tapped row.
                        _selBoardItem = _parentBoardItem;
                    } else {
                        _selBoardItem = item;
                    }


                    // Request and notice posts (bType 2 to 7), and any post seen by the group
                    // owner who did not write it, only offer Delete.
                    if ((_selBoardItem.bType >= 2 && _selBoardItem.bType <= 7) || groupOwner) {
                        String[] items = {getString(R.string.lb_common_delete)};
                        AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
                        ab.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();

                                if (whichButton == 0) {
                                    checkDelete();
                                }
                            }
                        });
                        Dialog dlg = ab.create();
                        dlg.show();
                    } else {
                        // Normal posts offer Modify, Delete and Share settings. Secret posts lose
                        // sharing, and undecrypted secret posts keep only Delete.
                        String[] items = {getString(R.string.lb_common_modify), getString(R.string.lb_common_delete), getString(R.string.lb_common_shared_set)};

                        if ("Y".equals(_selBoardItem.isSecret)) {
                            if (_selBoardItem.encoded != 1) {
                                items = new String[]{getString(R.string.lb_common_modify), getString(R.string.lb_common_delete)};
                            } else {
                                items = new String[]{getString(R.string.lb_common_delete)};
                            }
                        }
                        AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
                        ab.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                // Delete is at index 1 in the longer lists but at index 0 in the
                                // delete-only list for undecrypted secret posts, which the second
                                // condition catches.
                                if (whichButton == 1 || ("Y".equals(_selBoardItem.isSecret) && _selBoardItem.encoded == 1 && whichButton == 0)) {
                                    checkDelete();
                                } else if (whichButton == 2) { // share set
                                    // Share settings: the popup returns new targets and Wi-Fi tags
                                    // under QUICK_MENU_CHECKDIRECT.
                                    Intent it = new Intent(activityPopup_, SharedDirectPopup.class);
                                    it.putExtra("viewType", 1); // share set mode
                                    it.putExtra("bno", _selBoardItem.bno);
                                    it.putExtra("targetPks", _selBoardItem.targetPks);
                                    it.putExtra("wifiTags", _selBoardItem.wifiTags);
                                    it.putExtra("expectSecretMoim", true);
                                    startActivityForResult(it, QUICK_MENU_CHECKDIRECT);
                                } else if (whichButton == 0) {
                                    Intent ib = new Intent(activityPopup_, BoardWriteActivity.class);
                                    ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                    ib.putExtra("_execMode", EXEC_BOARDWRITE_MODIFY);
                                    ib.putExtra("boardItem", _selBoardItem);
                                    ib.putExtra("ownerUopk", NMConfiguration.getInstance(activityPopup_).getUOPK());
                                    ib.putExtra("ownerName", NMConfiguration.getInstance(activityPopup_).getUserName());

                                    ib.putExtra("quickMode", true);

                                    startActivityForResult(ib, BOARDWRITE_MODY);
                                }
                            }
                        });
                        Dialog dlg = ab.create();
                        dlg.show();
                    }
                }
            }
        }
    };

    /**
     * Fields of a group-request post, split from its contents on ";" with empty fields kept. Token
     * 0 identifies the group and token 1 is the name shown in messages. updateUI clears them after
     * the accept result.
     */
    private String[] _groupReqTokens = null;

    /**
     * 즐겨찾기 등록/해제 및 그룹 요청 확인....
     */
    private final View.OnClickListener bookmarkListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            _selBoardItem = (BoardItem) v.getTag();

            // The action button on group-request posts: bType 4 asks whether to accept, 6 whether
            // to resend an invitation, and 8 whether to invite.
            if (v instanceof Button && v.getId() == R.id.btnHF) {

                if (_selBoardItem.bType == 4) {

                    _groupReqTokens = StringUtil.splitKeepingEmpty(_selBoardItem.contents, ";");
                    AndroidTools.showCustomDialog(activityPopup_, 9002, DLGID_REQ_GROUP_ACCEPT, getString(R.string.msg_board_group_askaccept, _groupReqTokens[1]), BoardListViewLmFragment.this);

                } else if (_selBoardItem.bType == 6) {

                    _groupReqTokens = StringUtil.splitKeepingEmpty(_selBoardItem.contents, ";");
                    AndroidTools.showCustomDialog(activityPopup_, 9002, DLGID_REQ_GROUP_INVITE_RE, getString(R.string.msg_board_group_askinvite, _groupReqTokens[1]), BoardListViewLmFragment.this);

                } else if (_selBoardItem.bType == 8) {

                    _groupReqTokens = StringUtil.splitKeepingEmpty(_selBoardItem.contents, ";");
                    AndroidTools.showCustomDialog(activityPopup_, 9002, DLGID_REQ_GROUP_INVITE, getString(R.string.msg_board_group_askinvite, _groupReqTokens[1]), BoardListViewLmFragment.this);
                }


            } else {  // 즐겨찾기 등록/해제
                // Any other tap toggles the bookmark. updateUI updates the manager once the server
                // answers "0".
                if (manager.isBookmark(_selBoardItem.bno) == true) {
                    if (Build.VERSION.SDK_INT >= 11) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_BOOKMARK_DELETE), Long.toString(_selBoardItem.bno));
                    } else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(BoardRequest.IMODE_BOOKMARK_DELETE), Long.toString(_selBoardItem.bno));
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 11) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_BOOKMARK_ADD), Long.toString(_selBoardItem.bno));
                    } else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1L).execute(Integer.toString(BoardRequest.IMODE_BOOKMARK_ADD), Long.toString(_selBoardItem.bno));
                    }
                }
            }
        }
    };

    /*************************************************************************************************************
     * Reply... 추가
     */
    private final View.OnClickListener _replyQSListener = new View.OnClickListener() {

        // In the reply list, a tap on a row adds an @-mention of its author to the input.
        // Elsewhere it behaves like an attachment tap.
        @Override
        public void onClick(View v) {

            if (_execMode == EXEC_BOARDLIST_REPLY) {

                BoardItem reqItem = (BoardItem) v.getTag();

                // The mention is stored as the author's uopk wrapped in marker characters, and the
                // input shows the author's name.
                _replyEditText.addObject(new ActionItem(reqItem.ownerUopk, reqItem.ownerName, 0L), "\b@" + reqItem.ownerUopk + "\b@");

            } else {
                attachFileListener.onClick(v);
            }
        }

    };


    /**
     * My Filter - 리스트 표시 옵션 메뉴.
     */
    private QuickAction _quickMenuFilter4My = null;
    /**
     * Last filter chosen; picking it again returns at once without reloading.
     */
    private long _prevFilterActionId = -1L;

    /**
     * Button text width without the arrow mark, measured after layout.
     */
    private float _menuTextWidth = 0.0f;


    /**
     * 게시물 필터 클릭 리스너
     */
    private OnActionItemClickListener _filterItemClick = new OnActionItemClickListener() {

        // Maps a filter id to _sType and _targetPk: -1 all (_sType -1), -2 to 0, -5 to 10, -10 to
        // 2, -11 to 3, and a group's GPK to 1 with the GPK as target. The -1 and -11 cases keep
        // the previous target. The list is then cleared and reloaded from the top.
        @Override
        public void onItemClick(QuickActionBase source, int pos, final long actionId) {
        	
        	if(_prevFilterActionId == actionId){
          		return;
        	}
            if (actionId == -1) {
                    //전체
                    _sType = -1;
            } else if (actionId == -2) {
                    //주변모임
                    _sType = 0;
                    _targetPk = -1;
            } else if (actionId == -5) {
            		//최신등록모임
            		_sType = 10;
                    _targetPk = -1;
            } else if (actionId == -10) {
                    //이야기팟
                    _sType = 2;
                    _targetPk = -1;
            } else if (actionId == -11) {
                    //모임 
                    _sType = 3;
            } else {
                    _sType = 1;
                    //카테고리, 히든 정보로 일반 카테고리 PK 담음
                    _targetPk = actionId;
            }

            mItems.clear();
            _refreshListner4Board.onPullDownToRefresh(mLvBoardView);

            EzButton btnRight = (EzButton)getActivity().findViewById(R.id.ctbar_btnright);
            if( btnRight != null ) {
            	
						// A filter with an icon, that is a secret group, shows the icon scaled to
						// the text height in front of its title.
						if(source.getActionItem(pos).getIcon() != null){
					    	Bitmap bitmapLock = ((BitmapDrawable)source.getActionItem(pos).getIcon()).getBitmap();
					    	Rect tempRect = new Rect();
					    	Paint tempPaint = btnRight.getPaint();
					    	tempPaint.getTextBounds(source.getActionItem(pos).getTitle(), 0, source.getActionItem(pos).getTitle().length(), tempRect);
					    	int pointPixelHeight = tempRect.height();
					    	float ff =1.0f*pointPixelHeight/bitmapLock.getHeight();

					    	int imgW = bitmapLock.getWidth();
					    	int imgH = bitmapLock.getHeight();
					    	// The scale factor is text height over icon height. With text 30 px
					    	// tall and a 60×48 icon, 30/48 = 0.625 gives 37×30, the width
					    	// truncated from 37.5.
					    	float newff = 1.0f*pointPixelHeight/imgH;
					    	imgW *=newff;
					    	imgH *=newff;

					    	Bitmap tempBit = Bitmap.createScaledBitmap(bitmapLock, imgW, imgH, true);
					    	Drawable tempDrawable = new BitmapDrawable(getResources(), tempBit);
					    	tempDrawable.setBounds(0, 0, imgW, imgH);
					    	// The leading space is the character that the ImageSpan replaces.
					    	Spannable buttonLabel = new SpannableString(" " + source.getActionItem(pos).getTitle());
					    	buttonLabel.setSpan(new ImageSpan(tempDrawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	
					    	btnRight.setText(buttonLabel);
						}else{
					    	btnRight.setText( source.getActionItem(pos).getTitle());
						}
				

            }

            _prevFilterActionId = actionId;
        }
    };

    /**
     * 헤더뷰 게시물 필터 클릭 리스너
     */
    private OnActionItemClickListener _filterItemClick4HeaderView = new OnActionItemClickListener() {

        // Header variant of the filter. -901 opens group creation without changing the filter or
        // the remembered id. -3 selects today's notices (_sType -3). The rest map as in
        // _filterItemClick, and both header copies get the new title and icon.
        @Override
        public void onItemClick(QuickActionBase source, int pos, final long actionId) {

        	if(_prevFilterActionId == actionId){
        		return;
        	}
        	
        	if (actionId == -901) {
            		//새 모임 등록 화면 열기
        		Intent it = new Intent(activityPopup_, NewMoimInputActivity.class);
        		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        		startActivity(it);

        	}else{
	            if (actionId == -1) {
	                    //전체
	                    _sType = -1;
	                    _targetPk = -1;
	            } else if (actionId == -2) {
	                    //주변모임
	                    _sType = 0;
	                    _targetPk = -1;
	            } else if (actionId == -3) {
            		//오늘발행
            		_sType = -3;
	            } else if (actionId == -10) {
	                    //이야기팟
	                    _sType = 2;
	                    _targetPk = -1;
	            } else if (actionId == -11) {
	                    //모임 
	                    _sType = 3;
	            } else {
	                    _sType = 1;
	                    //카테고리, 히든 정보로 일반 카테고리 PK 담음
	                    _targetPk = actionId;
	            }
	
	            mItems.clear();
	            _refreshListner4Board.onPullDownToRefresh(mLvBoardView);
	
	
	            BadgeButton btnSTFZ0 = (BadgeButton)_headerLayout.findViewById(R.id.btnSTFZ0);
	            if(btnSTFZ0 != null ){
	            	if(source.getActionItem(pos).getIcon() != null){
	            		btnSTFZ0.setLeftDrawble(source.getActionItem(pos).getIcon());
					}else{
	            		btnSTFZ0.setLeftDrawble(null);
					}
	            	btnSTFZ0.setText(source.getActionItem(pos).getTitle());
	            	btnSTFZ0.invalidate();
	            }
	            btnSTFZ0 = (BadgeButton)_headerLayoutList.findViewById(R.id.btnSTFZ0);
	            if(btnSTFZ0 != null ){
	            	if(source.getActionItem(pos).getIcon() != null){
	            		btnSTFZ0.setLeftDrawble(source.getActionItem(pos).getIcon());
					}else{
	            		btnSTFZ0.setLeftDrawble(null);
					}
	            	btnSTFZ0.setText(source.getActionItem(pos).getTitle());
	            	btnSTFZ0.invalidate();
	
	            }
	            _prevFilterActionId = actionId;
        	}
       }
    };


    /**
     * Set before paging requests, so that preExecute marks nothing for deletion: a next page does
     * not resend the items already shown. preExecute clears it again after each list request.
     */
    boolean bCheckDeleteIgnore = false;

    // Decides, per _execMode, what to reload and which request to send when the list is pulled down or up.
    private PullToRefreshBase.OnRefreshListener2<ListView> _refreshListner4Board = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        // Pull-down reloads the newest items for the current mode.
        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            // _execMode values from EXEC_BOARDLIST_SEARCHKEY upward are the search and nearby
            // modes. They reset the section counters and rerun their search from the start, or
            // just end the refresh animation.
            if (_execMode >= EXEC_BOARDLIST_SEARCHKEY){
                _cntChatFromSearchViewType0 = 0;
                _cntMoimFromSearchViewType0 = 0;
                _cntBoardFromSearchViewType0 = 0;
                if(_execMode == EXEC_NFTYPE_WIFI) { // 상세게시판검색화면에서 진입
                    String lastBNO = "-1";
                    listMode = "N";
                    _searchMoimPageNo = 1;
                    mItems.clear();
                    searchWifiTag(true, lastBNO);
                }
                else if(_execMode == EXEC_WIFIVIEW_TYPE1) { // 채팅방 진입 인증하기 화면에서 진입 (전체 재로딩)
                    String lastBNO = "-1";
                    listMode = "N";
                    mItems.clear();
                    searchWifiTag(true, lastBNO);
                }
                else if(_execMode == EXEC_BOARDLIST_SEARCHKEYGPS || (_searchWord != null && _searchWord.length() > 0 )) { // Line Combo에서 검색했을때
                    listMode = "N";
                    _searchMoimPageNo = 1;
                    String latlng = "";
                    if (_myposLatLng != null)
                        latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
                    searchGPS(true, latlng);
                }
                else if(_execMode == EXEC_NFTYPE_NEARSHARELINE){ //주변 채팅
                    listMode = "N";
                    _searchMoimPageNo = 1;
                    String latlng = "";
                    if(_myposLatLng != null)
                        latlng = _myposLatLng.latitude+"%" + _myposLatLng.longitude;
                    searchGPS(true, latlng);
                }
                else
                    refreshView.onRefreshComplete();
            } else if(_execMode == EXEC_BOARDLIST_REPLY) { // 공지 어드민 전용
                listMode = "P";
                loadCachedItem(lastBno + 1, listMode, pageSize*2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT), Long.toString(_parentBoardItem.bno), String.valueOf(lastBno + 1), listMode, Integer.toString(pageSize*2), mExistBNOs.toString(), "0");
                }
                else {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT), Long.toString(_parentBoardItem.bno), String.valueOf(lastBno + 1), listMode, Integer.toString(pageSize*2), mExistBNOs.toString(), "0");
                }
            } else if(_execMode == EXEC_BOARDLIST_SYMPATHY) { // 공지 일반회원용
                // Like list: from firstBno in "P" mode, 20 per page.
                listMode = "P";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_GETSYMPATHYLIST),
                            Long.toString(_parentBoardItem.bno), Long.toString(firstBno), "P", "20");
                }
                else {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETSYMPATHYLIST), Long.toString(_parentBoardItem.bno), Long.toString(firstBno), "P", "20");
                }
            } else {
                // The refetch covers the first two pages. With pageSize 10 and 25 items, firstBno
                // is item 9's bno - 1 and cachingBno is item 19's bno - 1. With 7 items, both are
                // the last bno - 1. With none, firstBno is -1.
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
                    firstBno = -1;
                }

                listMode = "P";
                loadCachedItem(cachingBno, listMode, pageSize*2);

                if (_execMode == EXEC_BOARDLIST_RECENT) { // Recent Activity Board
                    // Notices (_sType -3) use request 403, with -1 for both the type and the
                    // target.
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
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_GETLISTMY), // sType이 그룹인 경우, Targetpk에 그룹번호를 담는다.
                                        String.valueOf(_sType), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETLISTMY), // sType이 그룹인 경우, Targetpk에 그룹번호를 담는다.
                                        String.valueOf(_sType), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                            }
                        } else { // 나를 포함한 모임 멤버들의 활동게시판은 모두 여기로 들어온다.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // The list type maps 0 to -1 and -1 to 0 and passes other values
                                // through, so _sType 2 sends "2".
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        Integer.toString(BoardRequest.IMODE_GETLISTLM), String.valueOf(_sType == 0 ? -1 : ((_sType == -1 ? 0 : _sType))), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                            } else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETLISTLM), String.valueOf(_sType == 0 ? -1 : ((_sType == -1 ? 0 : _sType))), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                            }
                        }
                    }
                } else if (_execMode == EXEC_BOARDLIST_MYBOOKMARK) { // 각 모임 메뉴에서 해당하는 게시물-댓글 호출
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Integer.toString(403), String.valueOf(_sType), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), mExistBNOs.toString());
                    }
                    else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(403), String.valueOf(_sType), String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), mExistBNOs.toString());
                    }
                } else if (_ownerUopk == NMConfiguration
                        .getInstance(activityPopup_).getUOPK()) { // 본인의 Board
                    firstBno = -1;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_GETLISTMY), String.valueOf(_sType),
                                String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                    } else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETLISTMY), String.valueOf(_sType),
                                String.valueOf(_targetPk), String.valueOf(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                    }
                } else { // 남의 Board
                    // Someone else's board sends _execMode - 60 as the list type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Integer.toString(BoardRequest.IMODE_GETLISTLM), Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                    } else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETLISTLM), Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(firstBno), listMode, Integer.toString(pageSize * 2), mExistBNOs.toString());
                    }
                }
            }
        }
        @Override
        public void onPullUpToRefresh(
                PullToRefreshBase<ListView> refreshView) {
            // Pull-up asks for the next page after the last item shown.
            if (_execMode >= EXEC_BOARDLIST_SEARCHKEY){
                if(_execMode == EXEC_NFTYPE_WIFI) { // 상세게시판검색화면에서 진입
                    // The mixed summary has no further pages, so the refresh simply ends.
                    if(_searchViewType == 0)
                        refreshView.onRefreshComplete();
                    else
                    {
                        String lastBNO = "-1";
                        boolean isClear = true;
                        listMode = "N";
                        // Posts continue after the last bno + 1. Groups continue by page number,
                        // so the list is kept once page 2 or later has been reached.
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
                else if(_execMode == EXEC_WIFIVIEW_TYPE1) { // 채팅방 진입시 인증하기 화면에서 열었다면(701)
                    String lastBNO = "-1";
                    boolean isClear = true;
                    listMode = "N";
                    if(mItems != null && mItems.size() > 0) {
                        lastBNO = String.valueOf(mItems.get(mItems.size() - 1).bno + 1);
                        isClear = false;
                    }
                    bCheckDeleteIgnore = true;
                    searchWifiTag(isClear, lastBNO);
                }
                else if(_execMode == EXEC_BOARDLIST_SEARCHKEYGPS || (_searchWord != null && _searchWord.length() > 0)) { // Line Combo에서 검색했을때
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
                else if(_execMode == EXEC_NFTYPE_NEARSHARELINE){//주변 채팅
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
            }else if(_execMode == EXEC_BOARDLIST_REPLY) { // 공지 어드민 전용
                bCheckDeleteIgnore = true;
                listMode = "N";
                    loadCachedItem(firstBno - 1, listMode, pageSize*2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT), Long.toString(_parentBoardItem.bno), String.valueOf(firstBno - 1), listMode, Integer.toString(pageSize*2), mExistBNOs.toString(), "0");
                }
                else {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT), Long.toString(_parentBoardItem.bno), String.valueOf(firstBno - 1), listMode, Integer.toString(pageSize*2), mExistBNOs.toString(), "0");
                }
            }  else if(_execMode == EXEC_BOARDLIST_SYMPATHY) { // 공지 일반회원용
                // Like list: from lastBno in "N" mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_GETSYMPATHYLIST),
                            Long.toString(_parentBoardItem.bno), Long.toString(lastBno), "N", "20");
                }
                else {
                    new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETSYMPATHYLIST), Long.toString(_parentBoardItem.bno), Long.toString(lastBno), "N","20");
                }
            } else {
                // Other boards: from lastBno in "N" mode, one page of 10.
                bCheckDeleteIgnore = true;
                listMode = "N";
                loadCachedItem(lastBno, listMode, pageSize*2);
                if (_execMode == EXEC_BOARDLIST_RECENT) { // Recent Activity Board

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
                                        Integer.toString(BoardRequest.IMODE_GETLISTMY), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                            }
                            else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETLISTMY), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                            }
                        } else { // 나를 포함한 모임 멤버들의 활동게시판은 모두 여기로 들어온다.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        Integer.toString(BoardRequest.IMODE_GETLISTLM), String.valueOf(_sType == 0 ? -1 : ((_sType == -1 ? 0 : _sType))), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                            }
                            else {
                                new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETLISTLM), String.valueOf(_sType == 0 ? -1 : ((_sType == -1 ? 0 : _sType))), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                            }
                        }
                    }
                } else if (_execMode == EXEC_BOARDLIST_MYBOOKMARK) { // 각 모임 메뉴에서 해당하는 게시물-댓글 호출
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(403), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                    else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(403), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                } else if (_ownerUopk == NMConfiguration.getInstance(activityPopup_).getUOPK()) { // 본인의 Board
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_GETLISTMY), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                    else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETLISTMY), String.valueOf(_sType), String.valueOf(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                } else { // 남의 Board
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_GETLISTLM), Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                    else {
                        new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETLISTLM), Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(lastBno), listMode, Integer.toString(pageSize), mExistBNOs.toString());
                    }
                }
            }
        }
    };
	
	/**
	 * Set once initUIView has run. A reply or like response that arrives earlier makes updateUI
	 * call it.
	 */
	private boolean _bInitUIView = false;
	/**
	 * Enabled only while the reply input has text.
	 */
	private Button _btnReplySave = null;
	
	/**
	 * Ad views created on the first resume in keyword, GPS and Wi-Fi search modes, then paused,
	 * resumed and destroyed along with the fragment.
	 */
	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;
	
	//// Scroll Listener start
	/***********************************************************************************************************/
	boolean flinging = false;
	/**
	 * Scroll tracking for the floating header: the last first-visible row, the time of the last
	 * change, and the time of the last show or hide.
	 */
	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;
	private long previousActionTime = 0;
	private double speed = 0;
	private boolean _bRefreshNoNeed = false;
	
	// bno 내림차순 정렬
	Comparator<BoardItem> comparator = new Comparator<BoardItem>() {
		@Override
		public int compare(BoardItem o1, BoardItem o2) {
			// Descending order: for bno 5 and 3 it returns -1, so 5 comes first.
			return o1.bno > o2.bno ? -1 : o1.bno == o2.bno ? 0 : 1;
		}
	};
	/**
	 * Items shown before a request. AddItem removes each item it receives again, and
	 * checkDeletedItem drops the rest, which the server did not return.
	 */
	Hashtable<Long, BoardItem> _checkDeleted = null;
	/**
	 * Only the first refreshList of a reply list scrolls past the header rows.
	 */
	boolean isFirstReFreshList = true;
	
	/**
	 * Posts to the looper of the thread that created the fragment; refreshUI uses it to run list
	 * updates from its callbacks.
	 */
	private Handler mHandler = new Handler();
	// firstWorkJob 진행 상태를 확인한 뒤, 끝났으면 목록을 새로 고침.
	private Runnable reloadRun = new Runnable() {
		@Override
		public void run() {
			if(_bShowFirstJobIng)
			{
				// A "firstWorkJob" value of 3 or more ends the first-run progress display.
				if(PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0) >= 3)
				{
					_bShowFirstJobIng = false;
					getActivity().findViewById(R.id.layout_ing).setVisibility(View.GONE);
				}
				// Only the search and Wi-Fi boards have a header; the group board has none.
				if (_headerLayout != null)
					_headerLayout.setVisibility(View.VISIBLE);
			}
			System.out.println(">>>_bShowFirstJobIng:" + _bShowFirstJobIng);
			if(!_bShowFirstJobIng)
				_refreshListner4Board.onPullDownToRefresh(mLvBoardView);
		}
	};
	
	private boolean bRefreshWork = false;
	/**
	 * Item id from the last refresh request. A positive id, or refresh type 90, reloads the list.
	 */
	private long refreshFItemId = 0;
	/**
	 * Start of the current 2-second window in which repeated refresh requests are ignored.
	 */
	private long refreshIgnoreTime = 0;
	private String wifi_BSSID = null;
	private String wifi_SSID = null;
	private boolean isConnectedWifi = false; // whether this device is connected to the wifi
	/**
	 * True when the Wi-Fi board is bound to a given BSSID rather than to the network the device is
	 * on.
	 */
	private boolean isFixedWifi = false;
	private boolean _needLoadNewGroupSeach = false; // 새로운 장소를 찾았는가?
	
	/**
	 * Returns the near-Wi-Fi tab's fragment while it is visible, otherwise the last main fragment.
	 * Either may be null.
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
	 * An empty arguments bundle is set, so getArguments() is never null. updateUI stores the last
	 * GPS point there, and onActivityCreated reads it back.
	 */
	public BoardListViewLmFragment()
	{
		super();
		
		Bundle args = new Bundle();
		setArguments(args);	
		
	}
	
	/**
	 * True when at least one activity can handle the intent.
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
		String createMode = getTag();
		// The fragment tag chooses the near-Wi-Fi variant, with its own layout and three tab
		// buttons.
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
		
		_dummyItem = new BoardItem(1000, getString(R.string.lb_common_noresult));
		
		// Inside NeMoimActivity, the parent activity is used for dialogs and intents.
		if(getActivity().getParent() instanceof NeMoimActivity)
			activityPopup_ = getActivity().getParent();
		else
			activityPopup_ = getActivity();
		
		Intent it = getActivity().getIntent();

		// The near tab rewrites the host intent, so that the extras read below start it in
		// recommended-groups mode and not as a popup.
		if(_isNearWifiTab == true)
		{
			it.removeExtra("_execMode");
			it.removeExtra("_isPopup");
			
			it.putExtra("_execMode", EXEC_NFTYPE_RECOMMEND_MOIM);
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
					
					// Tab 1 shows recommended groups: remove any child fragment, reset paging and
					// search state, disable pull-to-refresh, and search by location.
					if(v.getId() == R.id.btnSTF0)
					{
						activityPopup_.getIntent().removeExtra("_execMode");
						activityPopup_.getIntent().removeExtra("_isPopup");
						
						activityPopup_.getIntent().putExtra("_execMode", EXEC_NFTYPE_RECOMMEND_MOIM);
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
						
						_nearWifi3TabButton0.setSelected(true);
						_nearWifi3TabButton1.setSelected(false);
						_nearWifi3TabButton2.setSelected(false);
						
						_nearWifi3TabButton0.setTextColor(getResources().getColor(R.color.subtab_button_font_on));
						_nearWifi3TabButton1.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
						_nearWifi3TabButton2.setTextColor(getResources().getColor(R.color.subtab_button_font_off));
						
						_searchViewType = -1;
						firstBno = -1;
						lastBno = -1;
						_searchWord = "";
						_myposLatLng = null;
						
						_execMode = EXEC_NFTYPE_RECOMMEND_MOIM;
						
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
						// Tab 2 is the nearby shared list. It uses the same reset, but pulling
						// both ways stays enabled for paging.
						activityPopup_.getIntent().removeExtra("_execMode");
						activityPopup_.getIntent().removeExtra("_isPopup");
						
						activityPopup_.getIntent().putExtra("_execMode", EXEC_NFTYPE_NEARSHARELINE);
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
						
						_execMode = EXEC_NFTYPE_NEARSHARELINE;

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
						// Tab 3 hides the list and shows NearWifiSearchConnectFragment in the
						// placeholder.
						FragmentTransaction fragmentTransaction = fm.beginTransaction(); 
						
						activityPopup_.getIntent().removeExtra("_execMode");
						activityPopup_.getIntent().removeExtra("_isPopup");
						
						activityPopup_.getIntent().putExtra("_execMode", EXEC_NFTYPE_CONNECT);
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
		
		// Mode flags come from the host intent; an _execMode of -1 means none was given.
		_isPopup			= it.getBooleanExtra("_isPopup", false);
		_isSubTab 			= it.getBooleanExtra("_isSubTab", false);
		_execMode			= it.getIntExtra("_execMode", -1);
		
		// Reply and like lists take the parent post from the intent and always behave as popups.
		// Reply lists always show the parent.
		if(_execMode == EXEC_BOARDLIST_SYMPATHY ||
				_execMode == EXEC_BOARDLIST_REPLY) // Popup Board Reply Mode
		{
			_parentBoardItem = it.getParcelableExtra("boardItem");
			_isPopup = true;

			_bShowParent		= it.getBooleanExtra("showParent", false);
			
			if(_execMode == EXEC_BOARDLIST_REPLY)
				_bShowParent = true;
		}
		else {
			_targetPk			= it.getLongExtra("listTargetPk", -1);
			_moimInfo			= it.getParcelableExtra("moimInfo");
			
			_ownerUopk			= it.getLongExtra("ownerUopk", 0);
			_ownerName			= it.getStringExtra("ownerName");

			// When no mode is given: a group with status 50 opens its address-group board, other
			// groups open their board (_sType 1, target = GPK), a positive owner uopk opens that
			// person's posts (_sType 2), and anything else opens recent activity.
			if(_execMode == -1) {
				if(_moimInfo != null) {
					if(_moimInfo.getStatus() == 50) {
						_execMode = EXEC_BOARDLIST_ADDRGROUP;
					}
					else {
						_execMode = EXEC_BOARDLIST_GROUP;
					}
					
					_sType = 1;
					
					_targetPk = _moimInfo.getGPKLong();
				}
				else if(_ownerUopk > 0) {
					_execMode = EXEC_BOARDLIST_FRNDS;
					_targetPk = _ownerUopk;
					
					_sType = 2;	// U-List
					
				}
				else {
					_execMode = EXEC_BOARDLIST_RECENT;	// default
					_targetPk = -1;
				}
			}
			else if(_execMode == EXEC_BOARDLIST_FRNDS) { // 모임원 작성리스트
				_sType = 2;	// U-List
			}
			else if(_execMode == EXEC_BOARDLIST_GROUP) { // 모임 보드 리스트
				_sType = 1;	// Board-List.
			}
		}
		
		manager = BoardDataManager.getInstance(activityPopup_);
		
		return v;
	}
	
    /**
     * Switches between the reply and like lists in place. It clears the items, optionally
     * refetches from the top, and reconfigures the title, the input row and the right button. When
     * no parent is known, needUopk "1" is sent, and the parent arrives as a 103/104 record.
     */
    private void changeReplySymPathyMode(int execMode, boolean bNeedRefresh)
    {
    	EzButton tvInfo = (EzButton) getActivity().findViewById(R.id.ctbar_btnleft);
    	
    	if(mItems != null) mItems.clear();
    	if(execMode == EXEC_BOARDLIST_REPLY)
    	{
    		_execMode = execMode;
    		if(bNeedRefresh == true)
    		{
    			firstBno = -1;
    	    	listMode = "N";
    	    	
    	    	// Reply mode reads 20 items from the start of the cache, then requests one page of
    	    	// 10 from the server.
    	    	loadCachedItem(firstBno, listMode, (pageSize*2));
    	    	
    	    	String needUopk = "0";
    	    	if(_parentBoardItem == null) needUopk = "1";
    			if(Build.VERSION.SDK_INT >= 11)
    				new DoBoardNetWorker(activityPopup_, this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT),
    						Long.toString(_targetPk), String.valueOf(firstBno), listMode, Integer.toString((pageSize)), mExistBNOs.toString(),
    						needUopk);
    			else
    				new DoBoardNetWorker(activityPopup_, this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT),
    						Long.toString(_targetPk), String.valueOf(firstBno), listMode, Integer.toString((pageSize)), mExistBNOs.toString(),
    						needUopk);
    			
    			if(tvInfo != null)
            	{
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
	        // The right button is hidden in reply mode but keeps the shared listener.
	        if(btnRight != null) {
	        	btnRight.setText(R.string.lb_reply_write);
	        	btnRight.setVisibility(View.INVISIBLE);
	        	btnRight.setOnClickListener(_btnlistener4ReplySympathy);
	        }
    	}
    	else // 대공감 리스트 모드
    	{
    		// Like mode hides the reply input. The right button likes or unlikes the parent,
    		// unless the current user owns it.
    		_execMode = execMode;
    		if(bNeedRefresh == true)
    		{
    			firstBno = -1;
    			listMode = "N";
    	    	
    	    	String needUopk = "0";
    	    	if(_parentBoardItem == null) needUopk = "1";
    			if(Build.VERSION.SDK_INT >= 11)
    				new DoBoardNetWorker(activityPopup_, this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(BoardRequest.IMODE_GETSYMPATHYLIST),
    						Long.toString(_targetPk), String.valueOf(firstBno), listMode, Integer.toString((pageSize*2)), needUopk);
    			else
    				new DoBoardNetWorker(activityPopup_, this, true, -1).execute(Integer.toString(BoardRequest.IMODE_GETSYMPATHYLIST),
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
    	// The adapter renders rows according to the mode, so it must be told the new mode.
    	if(mAdapter != null)
    		mAdapter.setExecMode(_execMode);
    }
	
	/**
	 * Builds the UI for the mode set in onCreateView, then starts the first load.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 다국어처리
		_moreItemBoard = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_profile_board), "board"), 1);
		// The section headers are rebuilt with resource strings in place of the literals in their
		// declarations.
		_moreItemMoim = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_group), "moim"), 3);
		_moreItemChat = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_chatting), "chat"), 5);
		_moreItemShareMoim = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_public_group), "moim"), 3);
		_moreItemShareMoimNew = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_new_moim), "moim"), 3);
		_moreItemShareMoimVicinity = new BoardItem(new MoreItem(activityPopup_.getApplicationContext().getString(R.string.lb_common_vicinity), "moim"), 3);
		
		// 초기 다운로드(jiin) 작업을 수행해야 하는 경우 throbber를 연다
		int fwj = PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0);
		// A "firstWorkJob" value below 3 means first-run data is still downloading: show the
		// progress layout, and reloadRun holds back reloads.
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
		
		// Push extras are removed once read, so later resumes do not handle them again. In reply
		// or like lists the pushed bno becomes the parent to load; other pushes switch to recent
		// activity.
		final String notiBNO = it.getStringExtra("notiBNO");
		it.removeExtra("notiBNO");
		if(notiBNO != null) { // 푸시로 인해 열려야 하는 경우
			try {_notiBNO = Long.parseLong(notiBNO);} catch (Exception e) {}
			if(_execMode == EXEC_BOARDLIST_REPLY || _execMode == EXEC_BOARDLIST_SYMPATHY) {
				_targetPk = _notiBNO;
				if(_notiBNO > 0) _bReplyFromAlrim = true;
			} else {
				final String notiType = it.getStringExtra("notiType");
				it.removeExtra("notiType");
				_notiType = ToolTip.getIntValue(notiType, 0);
				_execMode = EXEC_BOARDLIST_RECENT;
				_targetPk = -1;
			}
		}
		
		// Hardware acceleration is requested for the host window where it exists (API 11+).
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			activityPopup_.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		// Popups that are not inside a sub-tab own the title bar: the left button closes, and the
		// right one depends on the mode.
		if(_isPopup && !_isSubTab) { // 댓글목록인 경우 타이틀바를 별도로 사용하도록 한다
			final Window window = getActivity().getWindow();
			Button btnLeft = (Button)window.findViewById(R.id.ctbar_btnleft);
			btnLeft.setText(R.string.lb_close);
			btnLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reply and like lists close through the activity's back handling; other
					// popups simply finish.
					if(_execMode == EXEC_BOARDLIST_REPLY || _execMode == EXEC_BOARDLIST_SYMPATHY) {
						activityPopup_.onBackPressed();
					} else {
						activityPopup_.finish();
					}
				}
			});
			
			// 그룹보드인 경우 필터식 메뉴를 사용해야 하는 경우 시작한다
			Button btnRight = (Button)window.findViewById(R.id.ctbar_btnright);
			if(_execMode == EXEC_BOARDLIST_MYBOOKMARK) {
				initFilterMenu();
			} else if(_execMode == EXEC_BOARDLIST_SEARCHKEYGPS) {
				_moreItemBoard.moreItem.title = activityPopup_.getApplicationContext().getString(R.string.lb_profile_board);
				_moreItemMoim.moreItem.title = activityPopup_.getApplicationContext().getString(R.string.lb_common_group);
				_moreItemChat.moreItem.title = activityPopup_.getApplicationContext().getString(R.string.lb_common_chatting);
				_moreItemShareMoim.moreItem.title = activityPopup_.getApplicationContext().getString(R.string.lb_common_public_group);
				
				// Whether the GPS search covers friends only; defaults to "0".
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
				_execMode = EXEC_BOARDLIST_MY;
				initFilterMenu();
			} else {
				// Other popups copy the left label into the right button and hide it.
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
		
		// Keyword and GPS search modes get a search header as the first list row, and start in the
		// mixed view with fresh counters.
		if(_execMode >= EXEC_BOARDLIST_SEARCHKEY && _execMode != EXEC_NFTYPE_WIFI && _execMode != EXEC_WIFIVIEW_TYPE1 && _execMode != EXEC_NFTYPE_RECOMMEND_MOIM && _execMode != EXEC_NFTYPE_NEARSHARELINE) { // 검색모드인 경우 검색용 Header를 표시한다
			if(_execMode == EXEC_BOARDLIST_SEARCHKEYGPS) {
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
			if(btnResetGPS != null) 
				btnResetGPS.setOnClickListener(this);
		} else {
			// A reply or like list without a parent loads the parent first. initUIView then runs
			// from updateUI when the list response arrives.
			if( (_execMode == EXEC_BOARDLIST_REPLY || _execMode == EXEC_BOARDLIST_SYMPATHY) && _parentBoardItem == null ) {
				// 댓글보기 대상글이 인자로 제공되지 않은 경우 댓글/공감 모드로 전환한다
				changeReplySymPathyMode(_execMode, true);
				return;
			}
			
			// Ordinary boards get the floating header and the in-list add header; the recent board
			// also gets the filter menu in both.
			if(!_isPopup && _execMode != EXEC_NFTYPE_WIFI && _execMode != EXEC_NFTYPE_RECOMMEND_MOIM && _execMode != EXEC_NFTYPE_NEARSHARELINE) { // 댓글목록이 아닌 경우 보드글 추가를 위한 공통Header를 표시한다.
				initHeaderView4Add(this.getView(), inflater);
				
				if(_execMode == EXEC_BOARDLIST_RECENT) {
					this.initFilterMenu4HeaderView();
				}
			} else if(_execMode == EXEC_WIFIVIEW_TYPE1) { // 고정된 WiFi의 보드인 경우
				// A fixed Wi-Fi board shows posts (_searchViewType 2) for the BSSID it was opened
				// with.
				this.wifi_BSSID = it.getStringExtra("wifi_BSSID");
				this.wifi_SSID = it.getStringExtra("wifi_SSID");
				isFixedWifi = true;
				_searchViewType = 2;
				mLvBoardView.getRefreshableView().setBackgroundResource(R.color.subtab_underlayout_background);
			}
		}
		
		// A parent whose long text is not cached yet is downloaded first, and initUIView then
		// waits for the "dn_longtext" update. A database error logs the user out.
		if( this.checkLongText() ) {
			// 화면 초기화
			try {
				this.initUIView(this.getView(), it, true);
			} catch(SQLiteException s) {
				new logoutTasker(activityPopup_, this).execute();
			}
		}
		
		if(_execMode == EXEC_BOARDLIST_SEARCHKEY) {
			final EditText edtSearch = (EditText)this.getView().findViewById(R.id.edtSearch);
			edtSearch.setHint(R.string.msg_common_searchword_input);
			
			final String searchKeyWord = it.getStringExtra("_searchKeyWord");
			it.removeExtra("_searchKeyWord");
			// A keyword of 2 or more characters is searched at once; otherwise an empty search
			// lists groups.
			if(searchKeyWord != null && searchKeyWord.length() > 1) {
				searchKeyWord(true, searchKeyWord);
			} else {
				_isBlankSearch = true;
				_searchWord = "";
				this.searchGPS(true, "");
				_isBlankSearch = false;
			}
		}
		
		if(_execMode == EXEC_NFTYPE_WIFI) { // WiFi위치검색시 리스트뷰쪽 BG를 셋팅하여주기 위한 처리
			_searchViewType = 0;
			_cntChatFromSearchViewType0 = 0;
			_cntMoimFromSearchViewType0 = 0;
			_cntBoardFromSearchViewType0 = 0;
			
			this.wifi_BSSID = it.getStringExtra("wifi_BSSID");
			this.wifi_SSID = it.getStringExtra("wifi_SSID");
			
			_headerLayout = (LinearLayout) inflater.inflate(R.layout.wifi_info_layout, null);
			mLvBoardView.getRefreshableView().addHeaderView(_headerLayout);
			mLvBoardView.getRefreshableView().setBackgroundResource(R.color.subtab_underlayout_background);

			// A given BSSID longer than 10 characters binds the board to it. Otherwise the current
			// Wi-Fi, or the location, is used.
			if(wifi_BSSID != null && wifi_BSSID.length() > 10) {
				isFixedWifi = true;
			} else {
				isFixedWifi = false;
				if(!_isNearWifiTab) {
					this.initWifiInfo();
				}
			}
		} else if(_execMode == EXEC_NFTYPE_RECOMMEND_MOIM || _execMode == EXEC_NFTYPE_NEARSHARELINE) {
			_searchViewType = -1;
			_searchWord = "";
		}
	}

	/**
	 * Stores the keyword, updates the near-search row and restarts the search, with the chosen
	 * location if any.
	 */
	public void searchKeyWord(boolean isSetEditText, String keyWord) {
		if(isSetEditText) {
			final EditText edtSearch = (EditText)this.getView().findViewById(R.id.edtSearch);
			edtSearch.setText(keyWord);
		}
		_searchWord = keyWord;
		
		// The near-search row appears only in keyword mode, for trimmed keywords of 2 or more
		// characters: as a link to pick a location, or, once one is picked, with the place name
		// and a cancel button. The keyword is HTML-escaped inside the link.
		if(keyWord != null && keyWord.trim().length() > 1 && _execMode == EXEC_BOARDLIST_SEARCHKEY) {
			final TextView tvSearchNear = (TextView)this.getView().findViewById(R.id.tvSearchNear);
			final Button btnSearchNearCancle = (Button)this.getView().findViewById(R.id.btnSearchNearCancle);
			this.getView().findViewById(R.id.llSearchNear).setVisibility(View.VISIBLE);
			if(_isOnNearSearch4Keyword) {
				tvSearchNear.setText(this.getString(R.string.msg_location_setresult, _myposLocname));
				tvSearchNear.setClickable(false);
				btnSearchNearCancle.setVisibility(View.VISIBLE);
			} else {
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
		if(_myposLatLng != null) latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
		this.searchGPS(true, latlng);
	}
	
	/**
	 * Returns false, and starts the download, when the reply parent's long text is not cached yet.
	 */
	private boolean checkLongText() {
		boolean bCanInitUI = true;
		if(_execMode == EXEC_BOARDLIST_REPLY && _parentBoardItem != null ) {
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
	
	/**
	 * Builds the title-bar filter for own and bookmark boards. The ids are -1 for all, then -2,
	 * -5, -10 and -11 for share targets, then one entry per joined group keyed by its GPK, with a
	 * lock icon for secret groups.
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
			final int tempScreenWidth_2x = metrics.heightPixels * 2;
			// The button width is min(2 × btn_max_width, 2 × screen height / 5). With 100 px and
			// 1920 px that is min(200, 768) = 200.
			btnRight.getLayoutParams().width = Math.min(tempMaxWidth_2x, (tempScreenWidth_2x / 5));
		}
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
		btnRight.setText(_quickMenuFilter4My.getActionItem(0).getTitle());		
		if(btnRight != null) {
			// The menu is rebuilt on each tap, so that the group list matches the database.
			btnRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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

	private View _layoutParentView;
	
	/**
	 * The same filter for the recent board's headers, without -5 and with -901 for creating a
	 * group. Both header copies open it.
	 */
	private void initFilterMenu4HeaderView() {
		Drawable drawLock = getResources().getDrawable(R.drawable.lock);
		
		_targetPk = -1L;
		_sType = -1;
		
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
                _quickMenuFilter4My.addActionItem(new ActionItem(c.getLong(igpk), c.getString(ititle), "Y".equals(c.getString(iisSecret))?drawLock:null));
                c.moveToNext(); 
            }
		} 
		c.close();

		_quickMenuFilter4My.setOnActionItemClickListener(_filterItemClick4HeaderView);
		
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

	/**
	 * Creates mItems and the adapter for the mode, then starts the first load. With reloadData
	 * false, the reply and like refetch is skipped, because the data has already arrived.
	 */
	private void initUIView(View cv, Intent it, boolean reloadData) {
		_bInitUIView = true;
		
		// refresh set listener
		if (_searchViewType != 0) mLvBoardView.setOnRefreshListener(_refreshListner4Board);
		mItems = new ArrayList<BoardItem>();
		int itemLayoutResource = R.layout.board_item_rowlmvf;
		// Reply and like rows use a compact layout.
		if (_execMode == EXEC_BOARDLIST_REPLY || _execMode == EXEC_BOARDLIST_SYMPATHY)
			itemLayoutResource = R.layout.board_item_rowlmvf4reply;
		
		mAdapter = new BoardListViewLmAdapterVF(activityPopup_, _execMode, itemLayoutResource, mItems, attachFileListener,
				replyClickListener, sympathyClickListener, quickMenuListener,bookmarkListener, _shareClickListener,
				_textCopyLongClickListener, _replyQSListener);
 
		if (_execMode == EXEC_BOARDLIST_GROUP) mAdapter.setGroupOwner(_moimInfo.getOwnerUOPK());
		listMode = "N";
		
		EzButton tvInfo = (EzButton) getActivity().findViewById(R.id.ctbar_btnleft);			
		// Search modes attach the adapter at once; their searches are started elsewhere.
		if (_execMode >= EXEC_BOARDLIST_SEARCHKEY && _execMode != EXEC_NFTYPE_WIFI && 
			_execMode != EXEC_WIFIVIEW_TYPE1 && _execMode != EXEC_NFTYPE_RECOMMEND_MOIM
			&& _execMode != EXEC_NFTYPE_NEARSHARELINE) {

			if (_execMode == EXEC_BOARDLIST_SEARCHKEYGPS)
				tvInfo.setText(getString(R.string.lb_search_keyword));
			else
				tvInfo.setText(getString(R.string.lb_search_keyword));

			mLvBoardView.setAdapter(mAdapter);
			if (_execMode == EXEC_BOARDLIST_SEARCHKEYGPS && _myposLatLng != null) {
			}
		} else if (_execMode != EXEC_BOARDLIST_REPLY && _execMode != EXEC_BOARDLIST_SYMPATHY) {
			// Unless the left menu supplies a filter, which onResume handles, load now. After a
			// push, read the cache from the pushed bno and request items from bno + 1; otherwise
			// run a normal pull-down.
			if (it.getIntExtra("_menuLeftFilter", 0) == 0) {
				// DB캐쉬에 있는 목록을 우선적으로 표시하고 최신 항목은 BNO+1로 서버에서 전달한다.
				if (_notiBNO > 0) {
					listMode = "N";
					// 캐쉬로부터 _notiBNO 부터 2페이지 분량의 미리보기
					loadCachedItem(_notiBNO, listMode, pageSize * 2);
					// For a reply push (_notiType 1) the third argument is false.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							new DoBoardNetWorker(activityPopup_, this, _notiType != 1, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(BoardRequest.IMODE_GETLISTLM),
									Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(_notiBNO + 1), listMode, Integer.toString(pageSize * 2),
									mExistBNOs.toString() });
					else new DoBoardNetWorker(activityPopup_, this, _notiType != 1, -1L).execute(new String[] { Integer.toString(BoardRequest.IMODE_GETLISTLM),
								Integer.toString(_execMode - 60), Long.toString(_targetPk), Long.toString(_notiBNO + 1), listMode, Integer.toString(pageSize * 2),
								mExistBNOs.toString() });
				} else _refreshListner4Board.onPullDownToRefresh(mLvBoardView);
			}
			if (_isPopup && !_isSubTab) {
				if (_execMode == EXEC_BOARDLIST_MYBOOKMARK) {
					if (tvInfo != null) tvInfo.setText(R.string.lb_common_bookmark_myboard);
				} else if (_moimInfo != null) {
					if (tvInfo != null) tvInfo.setText(_moimInfo.getTitle());
				} else if (tvInfo != null && (_execMode == EXEC_BOARDLIST_REPLY || _execMode == EXEC_BOARDLIST_SYMPATHY)) {
					if (_parentBoardItem.hiddenProfile == 1)
						tvInfo.setText(getString(R.string.lb_common_reply));
					else
						tvInfo.setText(_ownerName);
				}
			}
		} else {
			// Reply and like lists: show the parent as header, target its bno, build the reply
			// input, and switch to the mode.
			mAdapter.setParentItem(_parentBoardItem);
			_targetPk = _parentBoardItem.bno;
			
			mItems4Parent.add(_parentBoardItem);
			mAdapter4Parent = new BoardListViewLmAdapterVF(activityPopup_, 0, R.layout.board_item_rowlmvf, mItems4Parent, attachFileListener,
					replyClickListener, sympathyClickListener, quickMenuListener, bookmarkListener, 
					_shareClickListener, _textCopyLongClickListener, null);
			// 댓글 입력 뷰 초기화
			initReplyInputView(cv);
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

		// Rebuilds the parent header from mAdapter4Parent, replacing the previous one, and paints
		// its sections with one fixed background color.
		if (_notiBNO > 0 || _bShowParent) {
			if (_layoutParentView != null) mLvBoardView.getRefreshableView().removeHeaderView(_layoutParentView);
			_layoutParentView = mAdapter4Parent.getView(0, null, null);
			_layoutParentView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			int colorpos = 0xfff0f5fa;
			_layoutParentView.findViewById(R.id.llHeader).setBackgroundColor(colorpos);
			_layoutParentView.findViewById(R.id.tvMemo).setBackgroundColor(colorpos);
			_layoutParentView.findViewById(R.id.llAttachesOther).setBackgroundColor(colorpos);
			_layoutParentView.findViewById(R.id.llAttachesImage).setBackgroundColor(colorpos);
			_layoutParentView.findViewById(R.id.tvTargets).setBackgroundColor(colorpos);
			mLvBoardView.getRefreshableView().addHeaderView(_layoutParentView);
		}
	}
	
	/**
	 * Sets up the reply input: a 2000-byte UTF-8 limit (about 666 three-byte Hangul syllables), a
	 * save button enabled only when there is text, and mention candidates taken from the parent's
	 * members.
	 */
	private void initReplyInputView(View cv) {
		_view4ReplyInput = (ViewGroup)cv.findViewById(R.id.ll_replyinput);
		
		_replyEditText = (QuickSearchTextView)_view4ReplyInput.findViewById(R.id.editMsg);
	
		int maxLength = 2000;		
		InputFilter[] filters = new InputFilter[] { new ByteLengthFilter(maxLength, "UTF-8") };			

		_replyEditText.setFilters(filters);
		_replyEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0 && _btnReplySave.isEnabled())
					_btnReplySave.setEnabled(false);
				else if (s.length() > 0 && !_btnReplySave.isEnabled())
					_btnReplySave.setEnabled(true);

			}
		});

		ImageButton btnPlus = (ImageButton)_view4ReplyInput.findViewById(R.id.btnPlus);
		
		btnPlus.setOnClickListener(_btnlistener4ReplySympathy);
		
		_btnReplySave = (Button)_view4ReplyInput.findViewById(R.id.btnSave);
		_btnReplySave.setOnClickListener(_btnlistener4ReplySympathy);
		
		// 댓글 입력의 빠른 검색 대상 회원 목록
		Cursor c = MoimDBAdapter.getInstance(activityPopup_).fetchMembers4Friends(22, null, null, _parentBoardItem.bno, null);
		// Rows without a positive uopk are skipped, and a null photo id becomes 0.
		ArrayList<ActionItem> list = new ArrayList<ActionItem>();
		if (c.getCount() > 0 ) {
			int nameI = c.getColumnIndex("name"), photoI = c.getColumnIndex("photoID"), uopkI = c.getColumnIndex("uopk");
			
			while (!c.isAfterLast()) { 
				long uopk = c.getLong(uopkI);
				if (uopk > 0)
					list.add(new ActionItem(uopk, c.getString(nameI), c.isNull(photoI)?0:c.getLong(photoI)));
				c.moveToNext();
			}
		}
		c.close();
		
		_replyEditText.addItemAll(list);
	}
	
	/**
	 * Loads an ad only when the ad view exists and is not already shown.
	 */
	public void requestAdView() {
		if (adMob != null && !adMob.isShown())
			adMob.loadAd(NMConfiguration.ADMOB_REQUEST);
	}
		
	
	/**
	 * Fills the floating header (button_layout) and a second copy added as the list's first
	 * header: a write-and-share button and the filter entry. The last sharing channel used picks
	 * an icon, which stays hidden.
	 */
	private void initHeaderView4Add(View cv, LayoutInflater inflater) {
		int shareIconResID = R.drawable.kakao03;
		
		if (this._headerLayout == null)
			this._headerLayout = (LinearLayout) cv.findViewById(R.id.button_layout);

		String shareNetworkName = getString(R.string.lb_sns_kakao);
		
		// 마지막으로 공유한 sns 종류별 이름과 아이콘
		int idx = NMConfiguration.getInstance(this.activityPopup_).getLastSnsShareType();
		switch (idx)
		{
			case SNS_TYPE_CODE_FACEBOOK:
				shareNetworkName = getString(R.string.lb_sns_facebook);
				shareIconResID = R.drawable.facebook48;
				break;
			case SNS_TYPE_CODE_WHATSAPP:
				shareNetworkName = getString(R.string.lb_sns_whatsapp);
				shareIconResID = R.drawable.whatsapp;
				break;
			case SNS_TYPE_CODE_BAND:
				shareNetworkName = getString(R.string.lb_sns_band);
				shareIconResID = R.drawable.band;
				break;
			case SNS_TYPE_CODE_LINE:
				shareNetworkName = getString(R.string.lb_sns_line);
				shareIconResID = R.drawable.line;
				break;
			case SNS_TYPE_CODE_SMS:
				shareNetworkName = getString(R.string.lb_sns_sms);
				shareIconResID = R.drawable.sms48;
				break;
			case SNS_TYPE_CODE_EMAIL:
				shareNetworkName = getString(R.string.lb_sns_email);
				shareIconResID = R.drawable.email48;
				break;
			case SNS_TYPE_CODE_OTHER:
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
		
		// The floating copy starts hidden, because the in-list copy is visible at the top;
		// onScroll toggles it.
		showHeaderView(false);
		mLvBoardView.getRefreshableView().addHeaderView(this._headerLayoutList);
		
		mLvBoardView.getRefreshableView().setOnScrollListener(this);	
	}	
	
	
	/**
	 * Shows or hides the floating header, looking it up from the view when needed.
	 */
	private void showHeaderView(boolean bShow) {
		if (this._headerLayout == null) {
			this._headerLayout = (LinearLayout) getView().findViewById(R.id.button_layout);
			this._headerLayout.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
		}
		
		if (bShow) this._headerLayout.setVisibility(View.VISIBLE);
		else this._headerLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Scrolling down hides the floating header. Scrolling up shows it when fast (over 8 rows a
	 * second) or past the first row. It changes at most once per 800 ms and is always hidden at
	 * row 0.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (this.previousFirstVisibleItem != firstVisibleItem) {
				
			long currTime = System.currentTimeMillis();
			long timeToScrollOneElement = currTime - previousEventTime;
			// Rows per second from the time since the last change: 50 ms gives 20. A zero gap
			// gives infinity, because this is double arithmetic.
			speed = ((double)1 / timeToScrollOneElement) * 1000;						
						
			if ((currTime - previousActionTime) > 800) {
				if (this.previousFirstVisibleItem < firstVisibleItem) {
					showHeaderView(false);
					previousActionTime = currTime;
				}
				else if (this.previousFirstVisibleItem > firstVisibleItem) {
					if (speed > 8.0 || firstVisibleItem >= 1) {
						showHeaderView(true);
						previousActionTime = currTime;
					}
				}					
			}
			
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
	
	/**
	 * Runs a search for the current mode and view. The mixed view asks for 5 per kind. Keyword
	 * mode chains chats, then groups, then posts through updateUI; GPS mode chains groups, then
	 * posts.
	 */
	private void searchGPS(boolean bClearBList, String posLatLng) {
		int scntPageSize = 5;		
		if (bClearBList) this.mItems.clear();
		
		if (_searchViewType == 0 || bClearBList) {
			_searchMoimPageNo = 1;
			_cntChatFromSearchViewType0 = _cntMoimFromSearchViewType0 = _cntBoardFromSearchViewType0 = 0;
		}
		
		EditText edtSearch = (EditText) getView().findViewById(R.id.edtSearch);
		InputMethodManager imm = (InputMethodManager)activityPopup_.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && edtSearch != null)  imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		
		// Blank searches and the nearby shared list skip word checks, and recommend mode records
		// whether a location was given. Other modes need 2+ characters, except an empty word with
		// a location outside keyword mode; "a" is refused.
		if ((this._execMode == EXEC_BOARDLIST_SEARCHKEY && this._isBlankSearch && this._searchWord.length() == 0) || this._execMode == EXEC_NFTYPE_NEARSHARELINE)
		{
			// 검색어 길이 확인 없이 진행
		}
		else if (this._execMode == EXEC_NFTYPE_RECOMMEND_MOIM)
		{
			if (posLatLng != null && posLatLng.length() > 2) {
				_needLoadNewGroupSeach = true;
			}
			else {
				_needLoadNewGroupSeach = false;
			}
		}
		else
		{
			if (posLatLng.length() > 0 && this._execMode != EXEC_BOARDLIST_SEARCHKEY) {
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
		
		// Post searches continue after the last bno + 1, or send "-1" on an empty list.
		String lastItemAsc = "-1";
		if (this.mItems != null && this.mItems.size() > 0) lastItemAsc = String.valueOf(this.mItems.get(this.mItems.size()-1).bno+1L);
		
		if (this._searchViewType == 2) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				new DoBoardNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new String[] {Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH), lastItemAsc,
				Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), listMode, this._searchWord, 
						posLatLng, this.mExistBNOs.toString(), this._gpsJustFriends});
			else 
				new DoBoardNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH), lastItemAsc,
				Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), listMode, this._searchWord, 
						posLatLng, this.mExistBNOs.toString(), this._gpsJustFriends});
			
		} else if (_execMode == EXEC_NFTYPE_NEARSHARELINE) {
			if (posLatLng.length() > 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoBoardNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					new String[] {Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH), lastItemAsc,
					Integer.toString(pageSize), listMode, this._searchWord, posLatLng, this.mExistBNOs.toString(), this._gpsJustFriends});
				else 
					new DoBoardNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH), lastItemAsc,
					Integer.toString(pageSize), listMode, this._searchWord, posLatLng, this.mExistBNOs.toString(), this._gpsJustFriends});					
			}
		} else if (_execMode == EXEC_NFTYPE_RECOMMEND_MOIM) {
			// Recommend mode asks for 50 groups from page 1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
				new String[] { Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), this._searchWord, posLatLng, "", 
				"50", Integer.toString(1), "0"});
			else
				new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), this._searchWord, posLatLng, "", 
				"50", Integer.toString(1), "0"});				
		}			
		else if (_execMode == EXEC_BOARDLIST_SEARCHKEY) {				
			// A blank keyword search lists 10 groups.
			if (this._isBlankSearch) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), this._searchWord, posLatLng, "", 
						"10", Integer.toString(1), "0"});
				else
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), this._searchWord, posLatLng, "", 
						"10", Integer.toString(1), "0"});
			} else {
				if (_searchViewType == 1) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), this._searchWord, posLatLng, "", 
							Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "0"});
					else
						new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), this._searchWord, posLatLng, "", 
							Integer.toString(_searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "0"});
				} else if (_searchViewType == 0 || _searchViewType == 3) {
					// The mixed and chat views start with chats; updateUI continues the chain.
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
			if (_searchViewType == 0 || _searchViewType == 1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), this._searchWord, posLatLng, "", 
							Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "0"});
				else
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), this._searchWord, posLatLng, "", 
							Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "0"});						
			}
		}
	}
	/**
	 * Wi-Fi board search. With a BSSID, it finds posts or groups tagged with it. Without one, it
	 * searches by location if known, and otherwise just redraws.
	 */
	private void searchWifiTag(boolean bClearBList, String lastItemAsc) {
		if (bClearBList) this.mItems.clear();
		int scntPageSize = 5;			
		
		// The mixed summary has no paging.
		if (_searchViewType == 0) {
			mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
			_cntChatFromSearchViewType0 = _cntMoimFromSearchViewType0 = _cntBoardFromSearchViewType0 = 0;
		}
		
		if (this.wifi_BSSID != null && this.wifi_BSSID.length() > 5) {
			if (_searchViewType == 2) {
				// The last value is "1" when the device is on this Wi-Fi and "3" otherwise.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoBoardNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH_WIFI), lastItemAsc, 
							Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), listMode, this.wifi_BSSID, 
									this.mExistBNOs.toString(), this.isConnectedWifi ? "1" : "3"});
				else 
					new DoBoardNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH_WIFI), lastItemAsc, 
							Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), listMode, this.wifi_BSSID, 
							this.mExistBNOs.toString(), this.isConnectedWifi ? "1" : "3"});
			}
			
			if (_searchViewType == 0 || _searchViewType == 1) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", "", this.wifi_BSSID, 
							Integer.toString(this._searchViewType == 0 ? 5 : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "1"});
				else
					new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", "", this.wifi_BSSID, 
							Integer.toString(this._searchViewType == 0 ? 5 : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "1"});
			}

		}
		else {
			// Without a usable BSSID the search falls back to the location. The group query puts a
			// trailing % after the longitude and passes -1 as the last value.
			if (isSearchByLocationInsteadWifi()) {
				if (this._execMode == EXEC_NFTYPE_WIFI) {
					if (this._searchMoimPageNo < 2 || this._searchViewType == 0)
						this.mItems.clear();
				}
				
				if (_searchViewType == 2) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						new DoBoardNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								new String[] {Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH), lastItemAsc,
								Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), listMode, "", 
								this._myposLatLng.latitude+"%"+_myposLatLng.longitude, this.mExistBNOs.toString(), "0"});
					else 
						new DoBoardNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH), lastItemAsc,
								Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), listMode, "", 
								this._myposLatLng.latitude+"%"+_myposLatLng.longitude, this.mExistBNOs.toString(), "0"});
				}
				
				if (_searchViewType == 0 || _searchViewType == 1) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						new DoMoimNetWorker(this.activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", this._myposLatLng.latitude+"%"+_myposLatLng.longitude+"%", "",
								Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "-1"});
					else
						new DoMoimNetWorker(this.activityPopup_, this, true, -1L).execute(new String[] {Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM), "", this._myposLatLng.latitude+"%"+_myposLatLng.longitude+"%", "",
								Integer.toString(this._searchViewType == 0 ? scntPageSize : pageSize), Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo), "-1"});
				}
				
			}
			else {
				refreshList();
			}
		}
	}
	
		
	@Override
	public void onClick(View view) {
 
			// Reset location: hide its row. With no keyword the list is cleared; otherwise the
			// keyword is searched again without a location.
			if(view.getId() == R.id.btnResetGPS) {

				_myposLatLng = null;
				
				View layoutGPS = _headerLayout.findViewById(R.id.layoutGPS);		
				layoutGPS.setVisibility(View.GONE);
				
			    if(_searchWord == null || _searchWord.length() == 0) {
					mItems.clear();
					mAdapter.setList(mItems);
			    }
			    else {
			    	searchKeyWord(false,_searchWord);    	
			    }
			}
			else if(view.getId() == R.id.btnReset || view.getId() == R.id.btnSearch) {
				if(view.getId() == R.id.btnReset) {
					((EditText)_headerLayout.findViewById(R.id.edtSearch)).setText("");
					_searchWord = "";
				}else
					_searchWord = ((EditText)_headerLayout.findViewById(R.id.edtSearch)).getText().toString();
				
				searchKeyWord(false,_searchWord);
			}
			else
			if(view.getId() == R.id.tvGPSInfo) {
				searchKeyWord(false,_searchWord);    	
			}
			else
			if(view.getId() == R.id.btnTF0) {
			    	Intent intent = new Intent(activityPopup_, FileListViewActivity.class);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    	intent.putExtra("flvMode", 3);
					intent.putExtra("ownerUopk",NMConfiguration.getInstance(activityPopup_).getUOPK());
					intent.putExtra("ownerName",NMConfiguration.getInstance(activityPopup_).getUserName());		     
			    	startActivity(intent);
			}
			else if(view.getId() == R.id.btnTF1) {
			    	Intent intent = new Intent(activityPopup_, FileListViewActivity.class);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    	intent.putExtra("flvMode", 2);
					intent.putExtra("ownerUopk",NMConfiguration.getInstance(activityPopup_).getUOPK());
					intent.putExtra("ownerName",NMConfiguration.getInstance(activityPopup_).getUserName());		     
			    	startActivity(intent);
			}
			else if(view.getId() == R.id.btnSTF0 ) {
				
				if(_execMode == EXEC_BOARDLIST_REPLY //팝업일 경우에는 쓰여지지 않도록 한다.
					|| _execMode == EXEC_BOARDLIST_SYMPATHY)
					return;
					
			    Intent ib =  new Intent(activityPopup_, BoardWriteActivity.class);
			    ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ib.putExtra("_execMode", EXEC_BOARDWRITE_NEW);		
				ib.putExtra("ownerUopk",NMConfiguration.getInstance(activityPopup_).getUOPK());
				ib.putExtra("ownerName",NMConfiguration.getInstance(activityPopup_).getUserName());		
				
				ib.putExtra("quickMode", true); 

				// write target follows the filter selected in the quick menu
					if(_execMode == EXEC_BOARDLIST_RECENT &&
					_quickMenuFilter4My != null && _sType != -1) {
						// Target from the filter: _sType 2 gives "2;pk%", 3 gives "3;-1%", 1 gives
						// "1;pk%", and others give "0;-1%". _sType 1 with GPK 77 gives "1;77%".
						String tempTargetPks="0;-1%";
				 		if(_sType == 2) 
				 			tempTargetPks = "2;"+_targetPk+"%";
				 		else
				 		if(_sType == 3) 
				 			tempTargetPks = "3;-1%";
				 		else
				 		if(_sType == 1) 
				 			tempTargetPks = "1;"+_targetPk+"%";
						ib.putExtra("targetPks",tempTargetPks);			
				}

				startActivityForResult(ib,BOARDWRITE_NEW);				
			}
			else if(view.getId() == R.id.llSTFZ0 ) {
					
				    Intent ib =  new Intent(activityPopup_, BoardWriteActivity.class);
				    ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ib.putExtra("_execMode", EXEC_BOARDWRITE_NEW);		
					ib.putExtra("ownerUopk",NMConfiguration.getInstance(activityPopup_).getUOPK());
					ib.putExtra("ownerName",NMConfiguration.getInstance(activityPopup_).getUserName());		
					
					ib.putExtra("quickMode", true); 
						
						ib.putExtra("writeSnsShare", true);	
						
					startActivityForResult(ib,BOARDWRITE_NEW);				
				}
			else
			if(view.getId() == R.id.tvSearchNear) { //이경우 검색어가 필요함.
				Object tempTag = view.getTag();
				if(tempTag != null && tempTag instanceof String) {
					_searchWord = (String)tempTag;
						
					final boolean bACCESS_FINE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, 
							android.Manifest.permission.ACCESS_FINE_LOCATION);
					final boolean bACCESS_COARSE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_,
							android.Manifest.permission.ACCESS_COARSE_LOCATION);
			
					if(NMConfiguration.getInstance(activityPopup_).allowSearchGPS() == false
							|| bACCESS_FINE_LOCATION == false || bACCESS_COARSE_LOCATION == false) {
						
						
					AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
					ab.setMessage(
						R.string.lb_cenb_flva_locationinfo_use)
						.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
								 
								(new DoAuthTasker(activityPopup_, BoardListViewLmFragment.this, false)).execute(
										Integer.toString(15)
										,"7"
										,new String(ByteUtils.toHexString("Y".getBytes())));
								
								NMConfiguration.getInstance(activityPopup_).setAllowSearchGPS("Y",true);
						
								if(bACCESS_FINE_LOCATION == false || bACCESS_COARSE_LOCATION == false) {
									ArrayList<String> arrReqPermission = new ArrayList<String>();
									if(bACCESS_FINE_LOCATION == false) arrReqPermission.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
									if(bACCESS_COARSE_LOCATION == false) arrReqPermission.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
									AppPermissionUtil.requestPermission(activityPopup_
											, null, arrReqPermission.toArray(new String[0]), 0);
									
								}else {
									
									if(checkGPS())
										selectGPSLocation();
								}
							}
						}).setNegativeButton(R.string.lb_common_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.cancel();
								}
						});
					AlertDialog alert = ab.create();
					alert.show();
				
				}else {
					if(checkGPS())
						selectGPSLocation();
				}
				}	
			}
			else
			if(view.getId() == R.id.btnSearchNearCancle) { //GPS search cancel 이경우 검색어가 필요함.
				Object tempTag = view.getTag();
				if(tempTag != null && tempTag instanceof String) {
					
					_isOnNearSearch4Keyword = false;
					
					String searchWord = (String)tempTag;
	
					_myposLatLng = null;					
						
					_searchWord = searchWord;
					searchKeyWord(false,_searchWord);
				}	
			}// GPS search cancel
	}
	
	/**
	 * Forwards configuration changes to the adapter.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if(mAdapter != null)
			mAdapter.onConfigurationChanged(newConfig);
		 
	}
	
	/**
	 * Reloads after returning unless suppressed, handles pushes and forwarded results, and starts
	 * ads.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if(isVisible()) {
		// Near-Wi-Fi tab: the first visible resume opens the group tab once, and after a post
		// written there the Wi-Fi info reloads; otherwise it stops here.
		if(_isNearWifiTab && _boardListMainLayout != null && _boardListMainLayout.getVisibility() == View.VISIBLE
				&& _isLoadingNearWifiTag == false) {
			_isLoadingNearWifiTag = true;
			_nearWifi3TabListener.onClick(_nearWifi3TabButton0);
		}else
		if(_isNearWifiTab && _isNeedRefreshNearWifiTag) {
			_isNeedRefreshNearWifiTag = false;
			if(_execMode == EXEC_NFTYPE_WIFI) 
				this.initWifiInfo();
		}else
		if(_isNearWifiTab) {
			return;
		}
	    	String tab2NdBtnTag;

	    	tab2NdBtnTag = getString(R.string.lb_sns_kakao);
	    	
        	int nlastSnsShareType=NMConfiguration.getInstance(activityPopup_).getLastSnsShareType();
        	switch(nlastSnsShareType) {
        	case SNS_TYPE_CODE_FACEBOOK: 
        		tab2NdBtnTag = getString(R.string.lb_sns_facebook); break;
        	case SNS_TYPE_CODE_BAND: 
        		tab2NdBtnTag = getString(R.string.lb_sns_band); break;	
        	case SNS_TYPE_CODE_WHATSAPP: 
        		tab2NdBtnTag = getString(R.string.lb_sns_whatsapp); break;
        	case SNS_TYPE_CODE_LINE: 
        		tab2NdBtnTag = getString(R.string.lb_sns_line); break;
        	case SNS_TYPE_CODE_SMS: 
        		tab2NdBtnTag = getString(R.string.lb_sns_sms); break;
        	case SNS_TYPE_CODE_EMAIL: 
        		tab2NdBtnTag = getString(R.string.lb_sns_email); break;
        	case SNS_TYPE_CODE_OTHER: 
        		tab2NdBtnTag = getString(R.string.lb_sns_other); break;
        	}
				
			// Whichever fragment resumes last becomes the static instance.
			if(_isNearWifiTab)
				_instance_nearWifiTab = this;
			else
				_instance = this;
				
		NeMoimActivity.setContextAss(activityPopup_); 
		  	 	
		if(activityPopup_ instanceof NeMoimActivity) {
			   if(PopupCheckedAction.getInstance() != null)
				   PopupCheckedAction.getInstance().dismiss();   
		}

		Intent intThis = getActivity().getIntent();

		// Push with a bno: show cached items around it. _notiType 1 opens the reply list and 2 the
		// like list; otherwise, when the worker is free, items from bno + 1 are requested.
		if(intThis.getStringExtra("notiBNO") != null) {
			String notiBNO = intThis.getStringExtra("notiBNO");
			intThis.removeExtra("notiBNO");
			if(notiBNO != null) {
				try {
					_notiBNO = Long.parseLong(notiBNO);
				} catch(Exception e) {

				}
			}
				
			String notiType = intThis.getStringExtra("notiType");
			intThis.removeExtra("notiType");
			_notiType = ToolTip.getIntValue(notiType);
				
			listMode = "N";
			if(_notiBNO > 0) {
				mItems.clear();
				mAdapter.notifyDataSetChanged();
				loadCachedItem(_notiBNO,listMode, pageSize * 2);
					
				_selBoardItem = manager.getCachedItem(_notiBNO);
					
				//답변이 목적이라면 답변 페이지를 호출 한다.
		   		if(_notiType == 1) {
					intentNotiReply = new Intent(activityPopup_, BoardListViewLmActivity.class);
					intentNotiReply.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentNotiReply.putExtra("_execMode",EXEC_BOARDLIST_REPLY);					
					intentNotiReply.putExtra("moimInfo", _moimInfo);
					intentNotiReply.putExtra("ownerUopk",_ownerUopk);
					intentNotiReply.putExtra("ownerName",_ownerName);
					
					if(_selBoardItem != null)
						intentNotiReply.putExtra("boardItem", _selBoardItem);
					else
						intentNotiReply.putExtra("notiBNO", String.valueOf(_notiBNO));
					intentNotiReply.putExtra("showParent", true);
					startActivityForResult(intentNotiReply,REQ_REPLYLIST);
					_notiBNO = -1;
					return;
		   		}
		   		else if(_notiType == 2) {
	
					intentNotiReply = new Intent(activityPopup_, BoardListViewLmActivity.class);
					intentNotiReply.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentNotiReply.putExtra("_execMode",EXEC_BOARDLIST_SYMPATHY);					
					intentNotiReply.putExtra("moimInfo", _moimInfo);
					intentNotiReply.putExtra("ownerUopk",_ownerUopk);
					intentNotiReply.putExtra("ownerName",_ownerName);
					
					if(_selBoardItem != null)
						intentNotiReply.putExtra("boardItem", _selBoardItem);
					else
						intentNotiReply.putExtra("notiBNO", String.valueOf(_notiBNO));
					intentNotiReply.putExtra("showParent", true);
					startActivityForResult(intentNotiReply,REQ_SYMPLIST);
					_notiBNO = -1;
					return;
				}else {
					if(DoBoardNetWorker.canWork()) {
	
					if (Build.VERSION.SDK_INT >= 11){
						new DoBoardNetWorker(activityPopup_, this, false, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								Integer.toString(BoardRequest.IMODE_GETLISTLM), Integer.toString(_execMode-60),
								Long.toString(_targetPk) , Long.toString(_notiBNO+1),listMode,Integer.toString(pageSize),mExistBNOs.toString());  
					}
					else new DoBoardNetWorker(activityPopup_, this,false, -1L).execute(
								Integer.toString(BoardRequest.IMODE_GETLISTLM), Integer.toString(_execMode-60),
								Long.toString(_targetPk) , Long.toString(_notiBNO+1),listMode,Integer.toString(pageSize),mExistBNOs.toString());
					}
				} 
			}
			else {
				// A push without a valid bno requests one page from firstBno.
				if(DoBoardNetWorker.canWork()) {
	
					if (Build.VERSION.SDK_INT >= 11){
						new DoBoardNetWorker(activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								Integer.toString(BoardRequest.IMODE_GETLISTLM), Integer.toString(_execMode-60),
								Long.toString(_targetPk) , Long.toString(firstBno),listMode,Integer.toString(pageSize),mExistBNOs.toString());  
					}
					else new DoBoardNetWorker(activityPopup_, this,true, -1L).execute(
								Integer.toString(BoardRequest.IMODE_GETLISTLM), Integer.toString(_execMode-60),
								Long.toString(_targetPk) , Long.toString(firstBno),listMode,Integer.toString(pageSize),mExistBNOs.toString());
				}
			}
		}//end notify start 
		else
		if(intThis.getIntExtra("_menuLeftFilter", 0) == 1) {
			// Left menu filter: reload with the given mode and target through refreshUI.
			int lType=intThis.getIntExtra("_execMode", 0);
			long lTarget=intThis.getLongExtra("_listTargetPk", 0);
			
				refreshUI(-1, "_menuLeftFilter"
					,Integer.toString(lType), Long.toString(lTarget));
			
		}
		else
		if(intThis.getIntExtra("_callActivityResult", 0) == 1) {
			// A result forwarded in the intent is replayed through onActivityResult.
			intThis.removeExtra("_callActivityResult");
			
			int requestCode = intThis.getIntExtra("requestCode", -1);
			int resultCode = intThis.getIntExtra("resultCode", 0);
			
			onActivityResult(requestCode, resultCode, intThis);
		
		}else{
		   // getRunningTasks(1) gives the top activity's name. No reload happens while a profile
		   // popup is on top, in popups, while the worker is busy, or when a suppression flag is
		   // set.
		   ActivityManager am = (ActivityManager)activityPopup_.getSystemService(Context.ACTIVITY_SERVICE);
		   ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;
		   String topactivityname = topActivity.getShortClassName();
		
			DoBoardNetWorker.getInstance();
			// no reload while a profile popup is on top
			if( !_isPopup &&
				topactivityname.indexOf("PopviewProfileActivity") == -1 && 
			   DoBoardNetWorker.canWork() && 
			   _bPopProfile == false && _bReloadDataWhenResumed) {
				
				_refreshListner4Board.onPullDownToRefresh(mLvBoardView);
				  
			}
		}
		
		// The suppression flags last for one resume only.
		_bPopProfile=false; 
		_bReloadDataWhenResumed = true;
		
		// Registers for refreshUI callbacks; onPause unregisters.
		NMConfiguration.getInstance(activityPopup_).setRefreshListener(this);
		
		// Ads are set up only in modes 70, 71 and 202, on the first resume; later ones resume them.
		if(adView != null) adView.resume();
		if(adMob != null) adMob.resume();
		if((_execMode == EXEC_BOARDLIST_SEARCHKEY
			|| _execMode == EXEC_BOARDLIST_SEARCHKEYGPS
			|| _execMode == EXEC_NFTYPE_WIFI) && adView == null && adMob == null) {
				Object[] objAd = AdViewManager.makeAdViewBoardList(activityPopup_, this.getView());
				this.adView = (AdView)objAd[0];
				this.adMob = (com.google.android.gms.ads.AdView)objAd[1];
		}
		
		// Keyword search redraws its rows on each resume.
		if(_execMode == EXEC_BOARDLIST_SEARCHKEY && mAdapter != null)
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {

		bFirstCall = true;
		// Unregisters the refresh listener (second argument true).
		NMConfiguration.getInstance(activityPopup_).setRefreshListener(this,true);

		if(adView != null) adView.pause();
		if(adMob != null) adMob.pause();
		super.onPause();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onDestroyView() {
		
		// Tells the service to stop the GPS used by the GPS search.
		if(_execMode == EXEC_BOARDLIST_SEARCHKEYGPS
				&& MoimService.getInstance() != null
				&& MoimService.getInstance()._ncbinder != null)
				MoimService.getInstance()._ncbinder.handleCommand("_disconnectGPS");
			
		if(_isNearWifiTab)
			_instance_nearWifiTab = null;
		else
			_instance = null;

		// Ads sit three parents above the list view; they are removed from that layout and
		// destroyed.
		if(adView != null) {
		    LinearLayout relativeLayout = (LinearLayout)this.getView().findViewById(R.id.listview_board).getParent().getParent().getParent();
		     relativeLayout.removeView(adView);
		     adView.destroy();
		     adView = null;
		}
		
		if(adMob != null) {
		    LinearLayout relativeLayout = (LinearLayout)this.getView().findViewById(R.id.listview_board).getParent().getParent().getParent();
		     relativeLayout.removeView(adMob);
		     adMob.destroy();
		     adMob = null;
		}

		super.onDestroyView();
	}

    /**
     * When visible, replaces the menu with two items, ids 999 and 444.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    		
    		if(isVisible()) {
        	menu.clear();    	    	
        	
        	MenuItem iteDev = menu.add(0, 999, Menu.NONE, "\uac1c\ubc1c\uc911");
            iteDev.setIcon(android.R.drawable.ic_menu_edit);
            MenuItem itemDubg = menu.add(0, 444, Menu.NONE, "\ub514\ubc84\uadf8");
            itemDubg.setIcon(android.R.drawable.ic_menu_edit);
        
        	super.onPrepareOptionsMenu(menu);
    		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    		
    		// Only ids 3 (new post) and 444 act; all others fall to the default handling.
    		if(isVisible()) {    		
      switch (item.getItemId()) {
        case 3:
        		this.showNewItemView();
            	break;
        case 444:
        	// dumps the local board tables for debugging
        	Cursor c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM Board order by _id desc");
        	ToolTip.debugCursor("BOARD",c,false);
            c.close();   
        	
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM BoardReply order by _id desc");
        	ToolTip.debugCursor("BoardReply",c,false);
            c.close();   
            
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM BMMap");
        	ToolTip.debugCursor("BMMap",c,false);
            c.close();   
            
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT _id,sgroupID,targetPks FROM Board order by _id desc");
        	ToolTip.debugCursor("BOARD view",c,false);
            c.close();   
            
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM Sgroup order by _id desc");
        	ToolTip.debugCursor("SGROUP",c,false);
            c.close();   
            
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM SGFMap");
        	ToolTip.debugCursor("SGFMap",c,false);
            c.close();
            
            c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM PunchIDHistory");
        	ToolTip.debugCursor("PunchIDHistColumns",c,false);
            c.close();
            
        	break;
        default:
        	break;
      }
    		}
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Handles the results of every screen this fragment starts.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Map picker result: 999 is the default for a missing coordinate. When both are present, a
		// keyword search starts there.
		if (requestCode == SELECT_GPS4SEARCH && resultCode == Activity.RESULT_OK) {
			// 근처검색 주소위치 선택 네비게이션
			double latitude = data.getDoubleExtra("_selectLatitude", 999.);
			double longitude = data.getDoubleExtra("_selectLongitude", 999.);
			String locName = data.getStringExtra("_selectLocName");

			if (latitude != 999. && longitude != 999.) {
				_myposLatLng = new LatLng(latitude, longitude);
				_myposLocname = locName;
				_isOnNearSearch4Keyword = true;

				searchKeyWord(false, _searchWord);
			}
		} else {
			// Quick mode finishes the host after any result.
			if (_quickMode) {
				if (resultCode == Activity.RESULT_OK) {
					_quickMode = false;
				}

				activityPopup_.finish();
			} else if (resultCode == Activity.RESULT_OK) {
				_quickMode = false;

				if (requestCode == POPVIEW_PROFILE) {
					// 게시판의 통화/톡 에서 되돌아 온 경우
					int action = data.getIntExtra("action", 0);
					// Profile action 3 texts the selected owner; action 2 calls the number the
					// profile returned.
					if (action == 3) {
						Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + _selBoardItem.ownerPhone));
						startActivity(it);
					} else if (action == 2) {
						Intent i = new Intent(Intent.ACTION_CALL, data.getData());
						startActivity(i);
					}
				} else if (requestCode == BOARDWRITE_NEW) {
					// 글쓰기 화면에서 되돌아 온 경우
					_refreshListner4Board.onPullDownToRefresh(mLvBoardView);
				} else if (requestCode == BOARDWRITE_MODY) {
					// Both branches use execute.
					if (Build.VERSION.SDK_INT >= 11) {
						new DoBoardNetWorker(activityPopup_, this, true, -1).execute(new String[] {
								String.valueOf(BoardRequest.IMODE_GETITEM), String.valueOf(_selBoardItem.bno) });
					} else {
						new DoBoardNetWorker(activityPopup_, this, true, -1).execute(new String[] {
								String.valueOf(BoardRequest.IMODE_GETITEM), String.valueOf(_selBoardItem.bno) });
					}
				} else if (requestCode == RECV_ATTACHFILE) {
					int fileType = data.getIntExtra("fileType", 0);

					// fileType 0: a shared file was downloaded; it is opened from the shared-file
					// directory. 4: a contact card was saved; import it. 1: updated counts for the
					// selected post.
					if (fileType == 0) { // MgFile
						String filePath = NMConfiguration.getInstance(activityPopup_).getNearFileSFDirPath()
								+ File.separator + BoardItem.getCacheFileName(0, 0, selFitem_.fileid, selFitem_.fileName);
						File dnFile = new File(filePath);
						setUserRequestAction();
						AndroidTools.openLinkApp(activityPopup_, dnFile, ToolTip.getFileExtention(selFitem_.fileName));
					} else if (fileType == 4) { // VCard
						_selVCardInfo.vardFile = data.getStringExtra("filePath");
						Intent i = new Intent(activityPopup_, AddrbookSelectActivity.class);
						if (_selBoardItem.parentbno > 0 && _execMode == EXEC_BOARDLIST_REPLY) {
							i.putExtra("_execMode", EXEC_ADDRS_RECVADDRINBOARDREPLY);
						} else {
							i.putExtra("_execMode", EXEC_ADDRS_RECVADDRINBOARD);
						}

						i.putExtra("_vcardinfo", _selVCardInfo);
						startActivity(i);
					} else if (fileType == 1) { // 보드리스트 갱신
						BoardItem re = data.getParcelableExtra("retBoardItem");
						if (re != null && _selBoardItem.bno == re.bno) {
							_selBoardItem.repCnt = re.repCnt;
							_selBoardItem.symCnt = re.symCnt;
							_selBoardItem.isSymed = re.isSymed;
							refreshList();
						}
					}
				} else if (requestCode == REQ_SYMPLIST || requestCode == REQ_REPLYLIST) {
					// Changed with a returned post: copy its counts. Changed without one: the row
					// is dropped from the list.
					boolean bChanged = data.getBooleanExtra("refreshNeeded", false);
					BoardItem re = data.getParcelableExtra("retBoardItem");
					if (bChanged) {
						if (re != null) {
							if (_selBoardItem != null && _selBoardItem.bno == re.bno) {
								_selBoardItem.isSymed = re.isSymed;
								_selBoardItem.repCnt = re.repCnt;
								_selBoardItem.symCnt = re.symCnt;
							}
						} else {
							mAdapter.remove(_selBoardItem);
							mItems.remove(_selBoardItem);
							_selBoardItem = null;
						}

						refreshList();
					}

					_bReloadDataWhenResumed = false;
				} else if (requestCode == WRITE_REPLY || requestCode == MODIFY_REPLY) {
					// A new or edited reply. In reply mode the replies are refetched with "L", so
					// refreshList scrolls to the last one. Elsewhere the counts are copied onto
					// the selected post, and the list is kept on resume.
					_bRefreshNeeded = true;

					if (_execMode == EXEC_BOARDLIST_REPLY && _parentBoardItem != null) {
						BoardItem re = data.getParcelableExtra("retBoardItem");
						if (_parentBoardItem.bno == re.bno) {
							_parentBoardItem.repCnt = re.repCnt;
							_parentBoardItem.symCnt = re.symCnt;
							refreshParentView();
						}

						listMode = "L";
						if (Build.VERSION.SDK_INT >= 11) {
							new DoBoardNetWorker(activityPopup_, this, true, -1).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
											Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT),
											Long.toString(_parentBoardItem.bno), String.valueOf(firstBno), listMode,
											Integer.toString(pageSize), mExistBNOs.toString(), "0" });
						} else {
							new DoBoardNetWorker(activityPopup_, this, true, -1).execute(new String[] {
									Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT),
									Long.toString(_parentBoardItem.bno), String.valueOf(firstBno), listMode,
									Integer.toString(pageSize), mExistBNOs.toString(), "0" });
						}
					} else {
						if (_selBoardItem != null) {
							BoardItem re = data.getParcelableExtra("retBoardItem");
							if (_selBoardItem.bno == re.bno) {
								_selBoardItem.repCnt = re.repCnt;
								_selBoardItem.symCnt = re.symCnt;
							}
						}

						refreshList();
						_bReloadDataWhenResumed = false;
					}

				} else if (requestCode == QUICK_MENU_CHECKDIRECT) {
					if (_selBoardItem != null) {
						// New share targets. Wi-Fi tags are kept only when the target equals the
						// Wi-Fi target string, and the profile display fields are copied.
						if (data != null) {
							_selBoardItem.targetPks = data.getStringExtra("targetPks");
							String tempWifiTags = data.getStringExtra("wifiTags");
							if (ProtocolTools.getShareFileTargets(11, "-1", null)
									.equals(_selBoardItem.targetPks)) {
								_selBoardItem.wifiTags = tempWifiTags;
							}

							int tempSDP__friendRelation = data.getIntExtra("SDP__friendRelation", 0);
							int tempSDP__hiddenProfile = data.getIntExtra("SDP__hiddenProfile", 0);
							String tempSDP__afImg = data.getStringExtra("SDP__afImg");
							String tempSDP__afThumb = data.getStringExtra("SDP__afThumb");

							_selBoardItem.friendRelation = tempSDP__friendRelation;
							_selBoardItem.hiddenProfile = tempSDP__hiddenProfile;
							if (tempSDP__afImg != null) {
								_selBoardItem.afImg = tempSDP__afImg;
							}
							if (tempSDP__afThumb != null) {
								_selBoardItem.afThumb = tempSDP__afThumb;
							}
						}

						// In a group board, a post no longer aimed at the group leaves the list.
						if (_moimInfo != null) {
							if (!ProtocolTools.isInTargets4Moim(_moimInfo.getGPK(), _selBoardItem.targetPks)) {
								mAdapter.remove(_selBoardItem);
								mItems.remove(_selBoardItem);
								_selBoardItem = null;
							}
						}

						if (_execMode == EXEC_BOARDLIST_REPLY || _execMode == EXEC_BOARDLIST_SYMPATHY) {
							EzButton tvInfo = (EzButton) getActivity().findViewById(R.id.ctbar_btnleft);
							if (_execMode == EXEC_BOARDLIST_REPLY) {
								if (_parentBoardItem != null && _parentBoardItem.hiddenProfile == 0) {
									tvInfo.setText(MoimDBAdapter.getInstance(getActivity()).getCachedName(
											_parentBoardItem.ownerUopk, _parentBoardItem.ownerName));
								} else {
									tvInfo.setText(getString(R.string.lb_common_reply));
								}
							} else if (_execMode == EXEC_BOARDLIST_SYMPATHY) {
								tvInfo.setText(R.string.lb_common_like);
							}

							mItems4Parent.clear();
							mItems4Parent.add(_parentBoardItem);
							mAdapter4Parent.notifyDataSetChanged();
							refreshParentView();
						}
						refreshList();
						_bReloadDataWhenResumed = false;
					}
				} else if (requestCode == QUICK_MENU_REPLY_SETFRNDS) {
					// Members chosen for a reply are sent with visibility "2" and their keys.
					ArrayList<BaseMember> members = data.getParcelableArrayListExtra("_selItems");
					if (members != null) {
						BaseMember[] membs = members.toArray(new BaseMember[members.size()]);
						HashMap targetInfo = ProtocolTools.getShareFileTargetsInfos(-1, null, membs);
						String targetUopks4Reply2 = (String) targetInfo.get("_targetPks");
						String newIsShare = "2";

						if (Build.VERSION.SDK_INT >= 11) {
							new DoBoardNetWorker(activityPopup_, this, true, -1).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { Integer.toString(BoardRequest.IMODE_REPLY_SETTARGETS_EXT),
											Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno),
											newIsShare, targetUopks4Reply2 });
						} else {
							new DoBoardNetWorker(activityPopup_, this, true, -1).execute(new String[] {
									Integer.toString(BoardRequest.IMODE_REPLY_SETTARGETS_EXT),
									Long.toString(_selBoardItem.parentbno), Long.toString(_selBoardItem.bno),
									newIsShare, targetUopks4Reply2 });
						}
					}
				}
			} else {
				// Cancelled results suppress the next reload.
				setPopProfileTrue();
			}
		}

		// Back from location settings: with GPS on, fetch the location; with it off, recommend
		// mode lists groups without a location.
		if (requestCode == CHECK_GPS4SEARCH) {
			LocationManager lm = (LocationManager) activityPopup_.getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (gpsEnable) {
				if (_headerLayout != null && _headerLayout.findViewById(R.id.tvGPSInfo) != null
						&& _headerLayout.findViewById(R.id.tvGPSInfo) instanceof TextView) {
					((TextView) _headerLayout.findViewById(R.id.tvGPSInfo)).setText(R.string.msg_gps_ing);
				}

				loadGPSLocation();
			} else {
				if (_execMode == EXEC_NFTYPE_RECOMMEND_MOIM) {
					searchGPS(true, "");
				}
			}
		}
	}

	/**
	 * Only btnType 1 acts, and only while request tokens are known.
	 */
	@Override
	public void onDialogButtonClick(int id, int btnType) {
		if (id == DLGID_REQ_GROUP_ACCEPT) {
			if (btnType == 1 && _groupReqTokens != null) {
				// Accept: clear the local pending entry, then send status "0" for the group.
				MoimDataManager.getInstance(activityPopup_).deletePendingMoimMembersInfo(
						ToolTip.getLongValue(_groupReqTokens[0]));

				// 수락을 보냄
				if (Build.VERSION.SDK_INT >= 11) {

					new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), _groupReqTokens[0], "0" });
				} else {
					new DoMoimNetWorker(activityPopup_, this, true).execute(new String[] {
							Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), _groupReqTokens[0], "0" });
				}
			}
		} else if (id == DLGID_REQ_GROUP_INVITE_RE) {
			if (btnType == 1 && _groupReqTokens != null) {
				long moimID = MoimDBAdapter.getInstance(activityPopup_).getMoimID(_groupReqTokens[0], false);
				// Secret groups need a key longer than 1 byte before anyone is invited.
				if (MoimTools.isSecertMoim(activityPopup_, moimID)) {
					MoimSecKeysItem tempMoimSecKeysItem = MoimTools.getLastMoimSecretKeysItem(activityPopup_, moimID);

					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null
							|| tempMoimSecKeysItem.getSecretKey().length <= 1) {
						AndroidTools.showCustomDialog(activityPopup_, 9001,
								getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}
				// 현재는 1명만 초대됨
				String targetName = _selBoardItem.ownerName;
				if (targetName == null) {
					targetName = MoimDBAdapter.getInstance(activityPopup_).getMemberName(_selBoardItem.ownerUopk,
							_selBoardItem.ownerPhone, _selBoardItem.ownerPhone);
				}

				// The invitee is sent as "phone;hex(name)%". The name falls back to the member
				// table when the post has none.
				String addparams = _selBoardItem.ownerPhone + ";" + ByteUtils.toHexString(targetName.getBytes()) + "%";

				// 재초대를 보냄
				if (Build.VERSION.SDK_INT >= 11) {
					new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE), _groupReqTokens[0], addparams,
									"1", "" });
				} else {
					new DoMoimNetWorker(activityPopup_, this, true).execute(new String[] {
							Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE), _groupReqTokens[0], addparams, "1", "" });
				}

			}
		} else if (id == DLGID_REQ_GROUP_INVITE) {
			if (btnType == 1 && _groupReqTokens != null) {
				long moimID = MoimDBAdapter.getInstance(activityPopup_).getMoimID(_groupReqTokens[0], false);
				if (MoimTools.isSecertMoim(activityPopup_, moimID)) {
					MoimSecKeysItem tempMoimSecKeysItem = MoimTools.getLastMoimSecretKeysItem(activityPopup_, moimID);

					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null
							|| tempMoimSecKeysItem.getSecretKey().length <= 1) {
						AndroidTools.showCustomDialog(activityPopup_, 9001,
								getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}

				// 현재는 1명만 초대됨
				String targetName = _selBoardItem.ownerName;
				if (targetName == null) {
					targetName = MoimDBAdapter.getInstance(activityPopup_).getMemberName(_selBoardItem.ownerUopk,
							_selBoardItem.ownerPhone, _selBoardItem.ownerPhone);
				}

				String addparams = _selBoardItem.ownerPhone + ";" + ByteUtils.toHexString(targetName.getBytes()) + "%";

				// 초대을 보냄
				if (Build.VERSION.SDK_INT >= 11) {
					new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] { Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER), _groupReqTokens[0], addparams,
									"1", "" });
				} else {
					new DoMoimNetWorker(activityPopup_, this, true).execute(new String[] {
							Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER), _groupReqTokens[0], addparams, "1", "" });
				}
			}
		}
	}

	@Override
	public void onDialogCancel() {

	}

	/**
	 * Opens the write screen unless offline or in a status-50 group. Group boards pass the group;
	 * others pass the owner and the quick-mode flag.
	 */
	protected void showNewItemView() {
		if (_bOpenedAddMenu == false) {
			// 새로운 글쓰기 발생
			if (!NetUtils.isNetworkAvailable(activityPopup_)) {
				ShowMessage(getString(R.string.msg_checknetwork));
				return;
			}

			// 상태가 50인 모임에서는 글쓰기 화면을 열지 않는다.
			if (_moimInfo != null && _moimInfo.getStatus() == 50) {
				return;
			}

			Intent i = new Intent(activityPopup_, BoardWriteActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
			if (_moimInfo != null) {
				i.putExtra("moimInfo", _moimInfo);
			} else {
				i.putExtra("ownerUopk", _ownerUopk);
				i.putExtra("ownerName", _ownerName);
				i.putExtra("quickMode", _quickMode);
			}

			startActivityForResult(i, BOARDWRITE_NEW);
		}
	}

	public void ShowMessage(String msg) {
		Toast.makeText(activityPopup_, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Queries the local cache for the range, chosen by mode, and fills mExistBNOs with bno →
	 * version from columns 0 and 1.
	 */
	protected void loadCachedItem(long sBno, String listMode, int limit) {
		Cursor cursor;

		if (_execMode == EXEC_BOARDLIST_REPLY && _parentBoardItem != null) {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardReplyListCached(_targetPk, sBno, listMode,
					pageSize * 2);
		} else if (_execMode == EXEC_BOARDLIST_RECENT && _sType == -3) {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached(63,
					-1, -1, sBno, listMode, pageSize * 2,
					BoardDataManager.getInstance(activityPopup_).getBookmarkBnos(","));
		} else if (_execMode == EXEC_BOARDLIST_RECENT && _sType == 3) {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached4My(
					NMConfiguration.getInstance(activityPopup_).getUOPK(), sBno, listMode, pageSize * 2);
		} else if (_execMode == EXEC_BOARDLIST_MYBOOKMARK) {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached(_execMode, _sType, _targetPk, sBno,
					listMode, pageSize * 2, BoardDataManager.getInstance(activityPopup_).getBookmarkBnos(","));
		} else if (_ownerUopk == NMConfiguration.getInstance(activityPopup_).getUOPK()) {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached4My(_ownerUopk, sBno, listMode,
					pageSize * 2);
		} else {
			cursor = MoimDBAdapter.getInstance(activityPopup_).getBoardListCached(_execMode, _sType, _targetPk, sBno,
					listMode, pageSize * 2, null);
		}

		mExistBNOs.clear();
		while (cursor.isAfterLast() == false) {
			mExistBNOs.put(cursor.getLong(0), cursor.getInt(1));
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Index of bno, or -1. Replies are ascending and posts descending, so the search stops early:
	 * in 30, 20, 10, bno 15 stops at 10.
	 */
	protected int findItemIndex(long bno, ArrayList<BoardItem> listTargets) {
		int len = 0;
		if (listTargets == null) {
			return -1;
		}

		len = listTargets.size();

		if (_execMode == EXEC_BOARDLIST_REPLY) {
			// 답글 목록은 오름차순이므로 더 큰 번호가 나오면 아이템이 없다는 얘기임
			for (int i = 0; i < len; i++) {
				if (listTargets.get(i).bno > bno) {
					break;
				} else if (listTargets.get(i).bno == bno) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < len; i++) {
				// Only post rows (searchType 0) are compared; section headers and other kinds are
				// skipped.
				if (listTargets.get(i).searchType == 0) {
					if (listTargets.get(i).bno < bno) { // 내림차순이므로 더 작은 번호가 나오면
														// 아이템이 없다는 얘기임...
						break;
					} else if (listTargets.get(i).bno == bno) {
						return i;
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Merges one item into mItemsClone in order, tracks section counts and the first and last bno,
	 * caches posts, and records the version in mExistBNOs. With bCached false, a replacing item
	 * inherits isRecent from the item it replaces.
	 */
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

		// Timed posts are registered once for expiry.
		if (bi.timerSet > 0 && !mItemsTimerSet.containsKey(bi.bno)) {
			mItemsTimerSet.add(bi);
		}

		int i = 0;
		// Replies are ascending: walk while bno ≤ the new bno. An equal bno is replaced only by a
		// higher version, otherwise ignored.
		if (_execMode == EXEC_BOARDLIST_REPLY) {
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
			// Other rows are grouped by searchType descending, and posts by bno descending: with
			// posts 50, 40, 30, a new 45 goes before 40.
			for (i = 0; mItemsClone != null && i < mItemsClone.size() && mItemsClone.get(i).searchType >= bi.searchType; i++) {

				if (mItemsClone.get(i).searchType > bi.searchType)
					continue;

				// 같은 검색 타입에서 더 작은 번호를 만나면 그 앞에 넣는다...
				if (bi.searchType == 0 && mItemsClone.get(i).bno < bi.bno && mItemsClone.get(i).searchType == bi.searchType)
					break;

				// Recommend mode keeps two rows for the same group when their qsExists differ, one
				// from the location search and one from the other.
				if (_execMode == EXEC_NFTYPE_RECOMMEND_MOIM && mItemsClone.get(i).bno == bi.bno && mItemsClone.get(i).searchType == bi.searchType
						&& mItemsClone.get(i).qsExists != bi.qsExists)
					continue;

				if (mItemsClone.get(i).bno == bi.bno && mItemsClone.get(i).searchType == bi.searchType) {
					// Ad rows (bType 90 and up) are inserted even beside a duplicate.
					if (bi.bType >= 90) {
						mItemsClone.add(i, bi);
						_cntBoardFromSearchViewType0++;
						return;
					}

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

		// Items placed at the top or the end of the post run update firstBno and lastBno.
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
		if (_execMode == EXEC_BOARDLIST_REPLY && _parentBoardItem != null) {
			// Posts are cached in Board (the recent board sets isRecent without changing ver),
			// replies in BoardReply. setBoardMap links a post to this list's type and target.
			if (!MoimDBAdapter.getInstance(activityPopup_).isExistBoardReplyItem(bi.bno))
				MoimDBAdapter.getInstance(activityPopup_).insertBoardReplyItem(bi);
		} else {

			int existFlag = MoimDBAdapter.getInstance(activityPopup_).isExistBoardItem(bi.bno);

			if (_execMode == EXEC_BOARDLIST_RECENT) {
				bi.isRecent = 1;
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
					// The map is set only when the insert returned the same bno.
					if (bno == bi.bno)
						MoimDBAdapter.getInstance(activityPopup_).setBoardMap(_sType, bno, _targetPk);
				} else
					MoimDBAdapter.getInstance(activityPopup_).setBoardMap(_sType, bi.bno, _targetPk);
			}
		}
		mExistBNOs.put(bi.bno, bi.ver);

		// The first received item that matches a push becomes _selBoardItem.
		if (_notiBNO > 0 && _selBoardItem == null && _notiBNO == bi.bno) {
			_selBoardItem = bi;
			if (intentNotiReply != null)
				intentNotiReply.putExtra("boardItem", _selBoardItem);
		}
	}

	/**
	 * Removes index i when it is in range, then deletes from the cache: from the reply table in
	 * reply mode, otherwise the post, with the second argument false when nbi replaces it and true
	 * when it is removed.
	 */
	protected void deleteItem(long delBno, int i, BoardItem nbi, ArrayList<BoardItem> listTargets) {
		BoardItem bi;
		if (listTargets != null && i >= 0 && i < listTargets.size()) {
			bi = listTargets.remove(i);
		}

		// 댓글인 경우에는 BoardReply 테이블에서 삭제한다.
		if (_execMode == EXEC_BOARDLIST_REPLY && _parentBoardItem != null)
			MoimDBAdapter.getInstance(activityPopup_).deleteAnyTable("BoardReply", "_id=?", new String[] { Long.toString(delBno) });
		else {
			// 수정된 항목이 있는 경우...
			if (nbi != null) {
				MoimDBAdapter.getInstance(activityPopup_).deleteBoardItem(delBno, false);
			} else
				MoimDBAdapter.getInstance(activityPopup_).deleteBoardItem(delBno, true);
		}
	}

	/**
	 * Deletes a bno from mItemsClone and the cache, and forgets its version.
	 */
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

	/**
	 * Before a request, decides whether the result replaces the list or merges into it, by copying
	 * mItems into mItemsClone or starting empty.
	 */
	@Override
	public void preExecute(int msgType, String... strData) {
		if (isAdded()) {

			if (msgType == 4) {
				// msgType 4 with posts loaded: copy them and mark all for the deletion check,
				// except in like lists or when paging. The placeholder row is removed.
				if (firstBno > 0 && mItems != null && mItems.size() > 0) {
					mItemsClone = (ArrayList<BoardItem>) mItems.clone();

					if (_checkDeleted == null)
						_checkDeleted = new Hashtable<Long, BoardItem>();
					else
						_checkDeleted.clear();

					if (_execMode != EXEC_BOARDLIST_SYMPATHY && !bCheckDeleteIgnore) {
						for (int i = 0; i < mItemsClone.size(); i++) {
							BoardItem bi = mItemsClone.get(i);
							_checkDeleted.put(bi.bno, bi);
						}
					}
					bCheckDeleteIgnore = false;

					// 더미 항목 제거
					if (_layoutParentView != null)
						mItemsClone.remove(_dummyItem);
				} else if (_searchViewType == 0 && mItems != null && mItems.size() > 0) {
					mItemsClone = (ArrayList<BoardItem>) mItems.clone();
				} else
					mItemsClone = new ArrayList<BoardItem>();

			} else if (msgType == 1 && (_execMode == EXEC_BOARDLIST_SEARCHKEY && _searchViewType == 0 || _searchViewType == 1)) {
				if (mItems != null && mItems.size() > 0) {
					mItemsClone = (ArrayList<BoardItem>) mItems.clone();
				} else
					mItemsClone = new ArrayList<BoardItem>();
			} else if (msgType == 1 && _execMode == EXEC_NFTYPE_RECOMMEND_MOIM && !_needLoadNewGroupSeach) {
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


	/**
	 * Handles one response record by cmdType and outmode. Returns true for chat-search and group
	 * records and for board outmodes 205, 105, 103 and 104; all others return false.
	 */
	@Override
	public boolean processResponse(final int cmdType, final String _command,
			final String outmode, Map resParams) {
		if (cmdType == CMDTYPE_CHATSEARCH) {
			// Chat search: wrap the message as a row, after the chat section header in the mixed
			// view.
			if (outmode.equals(Integer.toString(0))) {
				ChatMessage chatMessage = (ChatMessage) resParams.get("0");
				if(chatMessage != null) {
					BoardItem bi = new BoardItem(chatMessage);
					if(_searchViewType==0)
						AddItem(_moreItemChat, false);
					AddItem(bi, false);
				}					
				return true;
			}				
		} else if(cmdType == CMDTYPE_MOIM){
			// Group record 341: known groups come from the local store; unknown ones are built
			// from the response.
			if(outmode.equals("341")){
				String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(0));
				MoimInfo tempMoimInfo = MoimDataManager.getInstance(activityPopup_).getMoimInfo(moimKey);
				if(tempMoimInfo==null){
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
					if(tempMoimInfo.hasGPS == 1) {
						// location is sent as "latitude;longitude"
						String geom = ProtocolTools.getStringValue(resParams, "PS1");
						// A malformed location string leaves the coordinates unset.
						try {
							String[] tempGeom = geom.split(";");
							tempMoimInfo.latitude =  Double.parseDouble(tempGeom[0]);
							tempMoimInfo.longitude = Double.parseDouble(tempGeom[1]);
						} catch (Exception e) {
						}
						tempMoimInfo.locName = ProtocolTools.getStringValue(resParams, "PSX3");
					}
					tempMoimInfo.wifiSsid = ProtocolTools.getStringValue(resParams, "PSX4");
					tempMoimInfo.wifiMac = ProtocolTools.getStringValue(resParams, "PSX5");
					tempMoimInfo.createTime = ProtocolTools.getLongValue(resParams, "PL2", 0);
					
					tempMoimInfo.moimType = ProtocolTools.getIntValue(resParams, "PI6", 0);
					tempMoimInfo.moimCopk = ProtocolTools.getLongValue(resParams, "PL3", -1);
					tempMoimInfo.cgsType = ProtocolTools.getIntValue(resParams, "PI7", 0);
					tempMoimInfo.isSecret = ProtocolTools.getStringValue(resParams, "PS2");
					tempMoimInfo.linkedCompanyName = ProtocolTools.getStringValue(resParams, "PSX6");
					
					if(ProtocolTools.getIntValue(resParams, MoimResponse.getKey(61) , 0) == 1){
						byte[] pdata = ByteUtils.toBytesFromHexString( ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]) );				    		
						tempMoimInfo.hasImsiThumb = true;
			    	    tempMoimInfo.imsiThumb = ProtocolTools.convertThumbImage(pdata);
					}				    	    
				}
				
				BoardItem bi  = new BoardItem(tempMoimInfo);
				if(_execMode == EXEC_BOARDLIST_SEARCHKEY && _searchViewType==0 && (_searchWord==null || _searchWord.trim().length()==0))
					AddItem(_moreItemShareMoim, false);
				else if(_execMode == EXEC_NFTYPE_RECOMMEND_MOIM) {
					// Recommend mode: location results get qsExists 1 and the vicinity header. The
					// later pass without location gets 0 and the new-groups header, and skips
					// groups already listed.
					if(_needLoadNewGroupSeach) {
						bi.qsExists = 1;
						AddItem(_moreItemShareMoimVicinity, false);
					} else {
						bi.qsExists = 0;
						// skip groups that are already listed
						boolean bAlreadyList = false;
						for(int i=0;mItemsClone != null && i<mItemsClone.size();i++) {
							if(mItemsClone.get(i).bno == bi.bno && mItemsClone.get(i).searchType == bi.searchType) {
								bAlreadyList = true;
								break;
							}
						}							
						
						if(!bAlreadyList)
							AddItem(_moreItemShareMoimNew, false);							
						else
							return true;
					}
				}
				else if(_searchViewType==0)
					AddItem(_moreItemMoim, false);	
				AddItem(bi, false);
				return true;
			}
		} else if(cmdType == CMDTYPE_CHAT){
			// Shared-file result -1004 for a single request starts a local request. 151 requests
			// each bundle file with that id unless it was deleted on the client.
			if(_command.equals(String.valueOf(ChatRequest.IMODE_SFILE_REQUEST)) 
				&& outmode.equals("-1004")){
				selFitem_.shstatus = -1;
				FileDataManager.getInstance(activityPopup_).requestSFile(1, selFitem_);
			} else if(outmode.equals("151")){
				long fileId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(21), 0);
				int clientIsDel = ProtocolTools.getIntValue(resParams,ChatResponse.getKey(26) , 0);
				if(clientIsDel == 0){
					for(int i=0;i<_selBIAttachFile._sfileItems.size();i++){
						FileItem fItem = _selBIAttachFile._sfileItems.get(i);
						if(_selBIAttachFile._sfileItems.get(i).fileid == fileId){
							fItem.shstatus = -1;
							FileDataManager.getInstance(activityPopup_).requestSFile(1, fItem);
						}
					}
				}
				PropertyUtil.getInstance(activityPopup_).setPropertyInt("rc.download", 0);
			}					
		} else {
			
			// 161: new counts for the parent or the selected post.
			if(outmode.equals("161")){
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				int repCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(15), 0);
				int symCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(16), 0);
				if(_parentBoardItem!=null && _parentBoardItem.bno == bno){
					_parentBoardItem.repCnt = repCnt;
					_parentBoardItem.symCnt = symCnt;
					_bRefreshNeeded = true;						
				} else if(_selBoardItem!=null && _selBoardItem.bno == bno){
					_selBoardItem.repCnt = repCnt;
					_selBoardItem.symCnt = symCnt;
				}
			} else if(outmode.equals("170")){
				// 170: a like, added as a row of type 999. The current user's own like flips the
				// right button to Cancel.
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(8), 0);
				long oUopk = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(11), 0);
				String oPhone = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(12));
				String oName = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(13));
				long wTime = ProtocolTools.getLongValue(resParams, "PI1", 0)*1000;
				ProtocolTools.getExistNP(resParams);
				int friendRelation = ProtocolTools.getIntValue(resParams, "PI2", 0);
				String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS1");					
				
				BoardItem bi = new BoardItem(bno, null, oUopk,
						-1L, oName, oPhone, wTime, _parentBoardItem.repCnt, _parentBoardItem.symCnt, 
						0, null, null, -1, -1.0, 
						-1.0, -1, 
						-1, -1, null);
				bi.bType = 999;
				bi.parentbno = _targetPk;
				bi.friendRelation = friendRelation;
				bi.parentHiddenProfile = _parentBoardItem.hiddenProfile;
				if(alternateProfileInfo != null) {
					// "hiddenProfile;hex(afImg);hex(afThumb)"
					try {
						String[] apInfos = alternateProfileInfo.split(";");
						int hiddenProfile = Integer.parseInt(apInfos[0]);
						String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
						String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
						
						bi.hiddenProfile = hiddenProfile;
						bi.afImg = afImg;
						bi.afThumb = afThumb;
					} catch (Exception e) {}
				}
				
				if(oUopk == NMConfiguration.getInstance(activityPopup_).getUOPK() && _parentBoardItem != null && _parentBoardItem.isSymed == 0){
					_parentBoardItem.isSymed = 1;
					Button btnRight = (Button)getView().findViewById(R.id.ctbar_btnright);
					if(btnRight!=null)
						btnRight.setText(R.string.lb_cancel);
				}
				AddItem(bi, false);
			} else if(outmode.equals("206")){
				// 206: reply removed.
				long bno = ProtocolTools.getLongValue(resParams, "PL1", 0);
				deleteItem(bno, null);
			} else if(outmode.equals("205")){
				// 205: reply unchanged since the cached version. Take it from the deletion-check
				// set or the cache, update the shared-file info and any profile fields that
				// changed, and write them to BoardReply.
				long bno = ProtocolTools.getLongValue(resParams, "PL1", 0);
				String sfileDnInfo = ProtocolTools.getStringValue(resParams, "PS4");
				int friendRelation = ProtocolTools.getIntValue(resParams, "PI9", 0);
				String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS7");
				BoardItem bi = null;
				if(_checkDeleted != null && _checkDeleted.containsKey(bno)) {
					bi = _checkDeleted.get(bno);
				} else { 
					bi = manager.getCachedReplyItem(bno);
					bi.repCnt = _parentBoardItem.repCnt;
					bi.symCnt = _parentBoardItem.symCnt;
					bi.parentHiddenProfile = _parentBoardItem.hiddenProfile;
				}					
				// Undecrypted replies are not re-added.
				if(bi.encoded == 0) {
					bi.friendRelation = friendRelation;
					if("Y".equals(bi.isSecret)) {							
						try {
							MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(activityPopup_, -1, bi.targetMoimID, bi.secKeyVer);
							// A missing key is requested. The decode that follows then fails into
							// the catch, ending this record.
							if(moimSecKeysItem == null || moimSecKeysItem.getSecretKey() == null) {
								MoimTools.requestMoimSecureKey(activityPopup_, bi.targetMoimID, String.valueOf(bi.secKeyVer), false);
							}								 
							
							if(sfileDnInfo != null)
								sfileDnInfo = BoardTools.decodeSFileDnInfo(activityPopup_, moimSecKeysItem.getSecretKey(), sfileDnInfo);
						} catch(Exception e) {
							return true;
						}							 
					}		
					
					if(!StringUtil.equalsIgnoreCase(bi.sfileDnInfo, sfileDnInfo, true)) {
						bi.sfileDnInfo = sfileDnInfo;
						ContentValues setValues = new ContentValues();
						if(sfileDnInfo != null)
						    setValues.put("sfileDNInfo", bi.sfileDnInfo);
						else
							setValues.putNull("sfileDNInfo");						
						if(alternateProfileInfo != null) {
							try {
								String[] apInfos = alternateProfileInfo.split(";",10);
								int hiddenProfile = Integer.parseInt(apInfos[0]);
								String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
								String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
								
								if(bi.hiddenProfile != hiddenProfile) {
									bi.hiddenProfile = hiddenProfile;
									setValues.put("hiddenProfile", bi.hiddenProfile);
								}										
								
								if(!afImg.equals(bi.afImg)) {
									bi.afImg = afImg;
									setValues.put("afImg", bi.afImg);
								}
								
								if(!afThumb.equals(bi.afThumb)) {
									bi.afThumb = afThumb;
									setValues.put("afThumb", bi.afThumb);
								}
							} catch (Exception e) {}
						}						
						MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("BoardReply", "_id=?", new String[]{Long.toString(bi.bno)}, setValues);	
					} else if(alternateProfileInfo != null) {
						try {
							ContentValues setValues = new ContentValues();
							String[] apInfos = alternateProfileInfo.split(";",10);
							int hiddenProfile = Integer.parseInt(apInfos[0]);
							String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
							String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
							
							if(bi.hiddenProfile != hiddenProfile) {
								bi.hiddenProfile = hiddenProfile;
								setValues.put("hiddenProfile", bi.hiddenProfile);
							}										
							
							if(!afImg.equals(bi.afImg)) {
								bi.afImg = afImg;
								setValues.put("afImg", bi.afImg);
							}
							
							if(!afThumb.equals(bi.afThumb)) {
								bi.afThumb = afThumb;
								setValues.put("afThumb", bi.afThumb);
							}
							if(setValues.size()>0)
								MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("BoardReply", "_id=?", new String[]{Long.toString(bi.bno)}, setValues);	
							
						} catch (Exception e) {}
					}
					
					AddItem(bi, true);	
				}
				return true;			
				
			} else if(outmode.equals("203") || outmode.equals("204")){
				long bno = ProtocolTools.getLongValue(resParams, "PL1", 0);
				int mver = ProtocolTools.getIntValue(resParams, "PI2", 0);
				if(mver == -1){
					deleteItem(bno, null);
				} else {
					String contents = ProtocolTools.getStringValue(resParams, "PSX1");
					long oUopk = ProtocolTools.getLongValue(resParams, "PL2", 0);
					long oUdpk = ProtocolTools.getLongValue(resParams, "PL3", 0);
					String oPhone = ProtocolTools.getStringValue(resParams, "PS1");
					String oName = ProtocolTools.getStringValue(resParams, "PSX2");
					long wTime = ProtocolTools.getLongValue(resParams, "PI4", 0)*1000;
					String fileIds = ProtocolTools.getStringValue(resParams, "PS3");
					int isShare = ProtocolTools.getIntValue(resParams, "PI1", 0);
					int existThumbnail = ProtocolTools.getIntValue(resParams, "PI3", 0);
					String sfileDnInfo = ProtocolTools.getStringValue(resParams, "PS4");
					if(sfileDnInfo != null && sfileDnInfo.length() == 0)
						sfileDnInfo = null;
					long mTime = ProtocolTools.getLongValue(resParams, "PI5", 0)*1000;
					int timerSet = ProtocolTools.getIntValue(resParams, "PI6", 0);
					String targetPks = ProtocolTools.getStringValue(resParams, "PS5");
					int ownerOnly = ProtocolTools.getIntValue(resParams, "PI7", 0);
					int qsexists = ProtocolTools.getIntValue(resParams, "PI8", 0);
					String isSecret = ProtocolTools.getStringValue(resParams, "PS6");	
					String encContents = ProtocolTools.getStringValue(resParams, "PBX1");
					long secKeyVer = ProtocolTools.getLongValue(resParams, "PL4", 0);
					int friendRelation = ProtocolTools.getIntValue(resParams, "PI9", 0);
					String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS7");
					// Thumbnails come as hex under KEY_THUMB[i], one for each of the
					// existThumbnail slots.
					String[] thumbData =  new String[existThumbnail];
					 byte[][] byteThumbData =  new byte[existThumbnail][];
					
			    	if(existThumbnail > 0){
			    		for(int i=0; i < existThumbnail; i++) {
			    	        byte[] pdata = ByteUtils.toBytesFromHexString( ProtocolTools.getStringValue(resParams, BoardResponse.KEY_THUMB[i]) );
			    	        byteThumbData[i] = ProtocolTools.convertThumbImage(pdata);
			    	        thumbData[i] = new String(ProtocolTools.convertThumbImage(pdata));
			    		}
			    	}
			    	
			    	// secret replies arrive encrypted with the key of the parent's target moim
			    	long targetMoimID = 0;
			    	int encoded = 0;
			    	// Secret replies use the key of the parent's target group. Without a group, a
			    	// key or decoded text, the row is marked encoded with version 0 and no files
			    	// or thumbnails.
			    	if("Y".equals(isSecret)) {
			    		
			    		contents = encContents;
			    		targetMoimID = BoardTools.getTargetMoimID4TargetPks(activityPopup_,  _parentBoardItem.targetPks );
			    		if(targetMoimID > 0) {
			    			try {
				    			MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(activityPopup_, -1, targetMoimID, secKeyVer);
				    			if(moimSecKeysItem == null || moimSecKeysItem.getSecretKey() == null) {
									MoimTools.requestMoimSecureKey(activityPopup_, targetMoimID, String.valueOf(secKeyVer), false);
								}	
				    			
			    				String decContents = MoimTools.decodeMsg(encContents, moimSecKeysItem.getSecretKey());
				    			
			    				if(existThumbnail > 0) {			    				
				    				BoardTools.decodeThumbInfos(activityPopup_, moimSecKeysItem.getSecretKey(), fileIds, thumbData, byteThumbData);
				    			}	
			    				
			    				if(sfileDnInfo != null)
									sfileDnInfo = BoardTools.decodeSFileDnInfo(activityPopup_, moimSecKeysItem.getSecretKey(), sfileDnInfo);
			    				
				    			if(decContents == null) {
				    				encoded = 1;
				    				mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
				    			} else {
				    				encoded = 0;
				    				contents = decContents;
			    				}		
			    			}catch(Exception e){
			    				targetMoimID = 0;
			    				encoded = 1;
								mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
			    			}
			    		} else {
			    			targetMoimID = 0;
							encoded = 1;
							mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
						}
			    	}
			    	
			    	if(thumbData!=null && thumbData.length>0) {
			    		BoardTools.decodeThumbSchedule(activityPopup_, targetMoimID, fileIds, thumbData);	
			    	}
			    	
					BoardItem bi = new BoardItem(bno, contents, oUopk, oUdpk, oName, oPhone,
							wTime, _parentBoardItem.repCnt, _parentBoardItem.symCnt, existThumbnail,
							fileIds, thumbData, -1, -1.0, 
							-1.0, isShare, -1, mver, null);
					bi.parentbno = _targetPk;
					bi.sfileDnInfo = sfileDnInfo;
					bi.modifyTime = mTime;
					bi.timerSet = timerSet;
					bi.targetPks = targetPks;
					bi.ownerOnly = ownerOnly;
					bi.qsExists = qsexists;
					bi.isSecret = isSecret;
					bi.targetMoimID = targetMoimID;
					bi.encoded = encoded;
					bi.secKeyVer = secKeyVer;
					bi.friendRelation = friendRelation;
					bi.parentHiddenProfile = _parentBoardItem.hiddenProfile;
					if(alternateProfileInfo != null) {
						try {
							String[] apInfos = alternateProfileInfo.split(";", 10);
							int hiddenProfile = Integer.parseInt(apInfos[0]);
							String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
							String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
							
							bi.hiddenProfile = hiddenProfile;
							bi.afImg = afImg;
							bi.afThumb = afThumb;
						} catch (Exception e) {}
					}
					
					if(outmode.equals("204")){
						deleteItem(bi.bno, null);
					}
					
					AddItem(bi, false);						
				}
			} else if(outmode.equals("106")){	
				// 106: post removed.
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				deleteItem(bno, null);
			} else if(outmode.equals("1105")){
				// 1105: search hit for a post already held, which is reused.
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				BoardItem bi = null;
				if(_checkDeleted != null && _checkDeleted.containsKey(bno)) {
					bi = _checkDeleted.get(bno);
				} else { 
					bi = manager.getCachedItem(bno);
				}
				if(_searchViewType==0)
					AddItem(_moreItemBoard, false);
				AddItem(bi, true);
			} else if(outmode.equals("105")){
				// 105: post unchanged except its counts and file info; only the differences are
				// written to Board.
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				int repCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(15), 0);
				int symCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(16), 0);
				int isSym = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(38), 0);
				String sfileDnInfo = ProtocolTools.getStringValue(resParams, "PS1");
				int friendRelation = ProtocolTools.getIntValue(resParams, "PI6", 0);
				String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS4");	
				
				if(sfileDnInfo != null && sfileDnInfo.length() == 0)
					sfileDnInfo = null;
				BoardItem bi = null;
				if(_checkDeleted != null && _checkDeleted.containsKey(bno)) {
					bi = _checkDeleted.get(bno);
				} else { 
					bi = manager.getCachedItem(bno);
				}					
				if(bi != null) {
					if(bi.encoded == 0) {
						bi.friendRelation = friendRelation;
						if("Y".equals(bi.isSecret)) {							
							try {
								MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(activityPopup_, -1, bi.targetMoimID, bi.secKeyVer);
								if(moimSecKeysItem == null || moimSecKeysItem.getSecretKey() == null) {
									MoimTools.requestMoimSecureKey(activityPopup_, bi.targetMoimID, String.valueOf(bi.secKeyVer), false);
								}								 
								
								if(sfileDnInfo != null)
									sfileDnInfo = BoardTools.decodeSFileDnInfo(activityPopup_, moimSecKeysItem.getSecretKey(), sfileDnInfo);
							} catch(Exception e) {
								return true;
							}							 
						}
						// Counts and file info unchanged: only profile fields may be updated.
						if(bi.repCnt == repCnt && bi.symCnt == symCnt &&
								bi.isSymed == isSym && StringUtil.equalsIgnoreCase(bi.sfileDnInfo, sfileDnInfo, true)){
							if(alternateProfileInfo != null) {
								try {
									ContentValues setValues = new ContentValues();
									String[] apInfos = alternateProfileInfo.split(";", 10);
									int hiddenProfile = Integer.parseInt(apInfos[0]);
									String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
									String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
									
									if(bi.hiddenProfile != hiddenProfile) {
										bi.hiddenProfile = hiddenProfile;
										setValues.put("hiddenProfile", bi.hiddenProfile);
									}	
									
									if(!afImg.equals(bi.afImg)) {
										bi.afImg = afImg;
										setValues.put("afImg", bi.afImg);
									}
									
									if(!afThumb.equals(bi.afThumb)) {
										bi.afThumb = afThumb;
										setValues.put("afThumb", bi.afThumb);
									}
									if(setValues.size()>0)
										MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("Board", "_id=?", new String[]{Long.toString(bi.bno)}, setValues);
								} catch (Exception e) {}
							} 
						} else {
							bi.repCnt = repCnt;
							bi.symCnt = symCnt;
							bi.isSymed = isSym;
							bi.sfileDnInfo = sfileDnInfo;
							ContentValues setValues = new ContentValues();
							setValues.put("symCnt", bi.symCnt);
							setValues.put("repCnt", bi.repCnt);
							setValues.put("isSymed", bi.isSymed);
							if(sfileDnInfo != null)
							    setValues.put("sfileDNInfo", bi.sfileDnInfo);
							else
								setValues.putNull("sfileDNInfo");
							
							if(alternateProfileInfo != null) {
								try {
									String[] apInfos = alternateProfileInfo.split(";", 10);
									int hiddenProfile = Integer.parseInt(apInfos[0]);
									String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
									String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
									
									if(bi.hiddenProfile != hiddenProfile) {
										bi.hiddenProfile = hiddenProfile;
										setValues.put("hiddenProfile", bi.hiddenProfile);
									}										
									
									if(!afImg.equals(bi.afImg)) {
										bi.afImg = afImg;
										setValues.put("afImg", bi.afImg);
									}
									
									if(!afThumb.equals(bi.afThumb)) {
										bi.afThumb = afThumb;
										setValues.put("afThumb", bi.afThumb);
									}
								} catch (Exception e) {}
							}
							
							MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("Board", "_id=?", new String[]{Long.toString(bi.bno)}, setValues);
						}							
						if(_searchViewType==0)
							AddItem(_moreItemBoard, false);
						AddItem(bi, true);
					}							
				}					
				return true;
			} else if(outmode.equals("103") ||
					outmode.equals("104")){
				// 103/104: a full post. mver -1 deletes it; 104 replaces the old copy unless it is
				// an ad (bType 90 and up).
				long bno = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(3), 0);
				int repCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(15), 0);
				int symCnt = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(16), 0);
				int isSym = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(38), 0);
				int mver = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(41), 0);
				if(mver == -1)
					deleteItem(bno, null);
				else {
					String contents = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(2));
					long oUopk = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(11), 0);
					long oUdpk = ProtocolTools.getLongValue(resParams, BoardResponse.getKey(52), 0);
					String oPhone = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(12));
					String oName = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(13));
					long wTime = ProtocolTools.getLongValue(resParams, "PI1", 0)*1000;
					String fileIds = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(25));
					int existThumbnail = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(19), 0);
					int existGPS = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(26), 0);						
					String lat = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(27));
					String lng = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(28));
			    	int bType = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(36), 0);
			    	int isShare = ProtocolTools.getIntValue(resParams, BoardResponse.getKey(37), 0);	
					
			    	String locName = null;
			    	if(existGPS == 1)
			    		locName = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(45));
			    	
			    	String targetPks = ProtocolTools.getStringValue(resParams, BoardResponse.getKey(51));
			    	long bnoAD = -1;
			    	
			    	// Ad posts carry their ad number in PL1.
			    	if(bType >= 90) {
			    		bnoAD = ProtocolTools.getLongValue(resParams, "PL1", -1);
			    	}
			    		
			    	String sfileDnInfo = ProtocolTools.getStringValue(resParams, "PS1");
					if(sfileDnInfo != null && sfileDnInfo.length() == 0)
						sfileDnInfo = null;
			    	
					long mTime = ProtocolTools.getLongValue(resParams, "PI2", 0)*1000;
			    	int timerSet = ProtocolTools.getIntValue(resParams, "PI3", 0);		    	
			    	int qsexists = ProtocolTools.getIntValue(resParams, "PI4", 0);
			    	String wifiTags = ProtocolTools.getStringValue(resParams, "PS2");
			    	String isSecret = ProtocolTools.getStringValue(resParams, "PS3");	
			    	ProtocolTools.getStringValue(resParams, "PBX1");	
			    	String encContents = ProtocolTools.getStringValue(resParams, "PBX2");
			    	long secKeyVer = ProtocolTools.getLongValue(resParams, "PL2", 0);
			    	int friendRelation = ProtocolTools.getIntValue(resParams, "PI6", 0);
			    	String alternateProfileInfo = ProtocolTools.getStringValue(resParams, "PS4");
			    	
					double latitude = 0.0;
					double longitude = 0.0;
					if(existGPS == 1) {
						try {
							latitude = Double.parseDouble(lat);
				    	    longitude = Double.parseDouble(lng);							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
			    	String[] thumbData =  new String[existThumbnail];
			    	byte[][] byteThumbData =  new byte[existThumbnail][];
			    	if(existThumbnail > 0){
			    		for(int i=0; i < existThumbnail; i++) {
			    	        byte[] pdata = ByteUtils.toBytesFromHexString( ProtocolTools.getStringValue(resParams, BoardResponse.KEY_THUMB[i]) );
			    	        byteThumbData[i] = ProtocolTools.convertThumbImage(pdata);
			    	        thumbData[i] = new String(ProtocolTools.convertThumbImage(pdata));
			    		}
			    	}
			    	
			    	// Another account using the user's own phone number is shown by that number.
			    	if(oPhone.equals(NMConfiguration.getInstance(activityPopup_).getPhoneNum()) && 
			    			oUopk != NMConfiguration.getInstance(activityPopup_).getUOPK()){
			    		oName = oPhone;
			    	}
			    	
			    	// secret posts arrive encrypted with the key of their target moim
			    	long targetMoimID = 0;
			    	int encoded = 0;
			    	// Secret posts are decrypted with the target group's key; failures mark them
			    	// encoded.
			    	if("Y".equals(isSecret)) {
			    		
			    		contents = encContents;
			    		targetMoimID = BoardTools.getTargetMoimID4TargetPks(activityPopup_,  targetPks );
			    		if(targetMoimID > 0) {
			    			try {
				    			MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(activityPopup_, -1, targetMoimID, secKeyVer);
				    			if(moimSecKeysItem == null || moimSecKeysItem.getSecretKey() == null) {
									MoimTools.requestMoimSecureKey(activityPopup_, targetMoimID, String.valueOf(secKeyVer), false);
								}	
				    			
			    				String decContents = MoimTools.decodeMsg(encContents, moimSecKeysItem.getSecretKey());
				    			
			    				if(existThumbnail > 0) {			    				
				    				BoardTools.decodeThumbInfos(activityPopup_, moimSecKeysItem.getSecretKey(), fileIds, thumbData, byteThumbData);
				    			}	
			    				
			    				if(sfileDnInfo != null)
									sfileDnInfo = BoardTools.decodeSFileDnInfo(activityPopup_, moimSecKeysItem.getSecretKey(), sfileDnInfo);
			    				
				    			if(decContents == null) {
				    				encoded = 1;
				    				mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
				    			} else {
				    				encoded = 0;
				    				contents = decContents;
			    				}		
			    			}catch(Exception e){
			    				targetMoimID = 0;
			    				encoded = 1;
								mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
			    			}
			    		} else {
			    			targetMoimID = 0;
							encoded = 1;
							mver = 0; fileIds = ""; existThumbnail=0; thumbData =  new String[existThumbnail];
						}
			    	}
			    	
			    	if(thumbData!=null && thumbData.length>0) {
			    		BoardTools.decodeThumbSchedule(activityPopup_, targetMoimID, fileIds, thumbData);	
			    	}
			    	
					BoardItem bi = new BoardItem(bno, contents, oUopk, oUdpk, oName, oPhone,
							wTime, repCnt, symCnt, existThumbnail,
							fileIds, thumbData, existGPS, latitude, longitude, isShare, isSym, mver, locName);
					bi.targetPks = targetPks;
					bi.bType = bType;
					bi.bnoAD = bnoAD;
					bi.sfileDnInfo = sfileDnInfo;
					bi.modifyTime = mTime;
					bi.timerSet = timerSet;
					bi.qsExists = qsexists;
					bi.wifiTags = wifiTags;
					bi.isSecret = isSecret;
					bi.targetMoimID = targetMoimID;
					bi.encoded = encoded;
					bi.secKeyVer = secKeyVer;
					bi.friendRelation = friendRelation;
					if(alternateProfileInfo != null) {
						try {
							String[] apInfos = alternateProfileInfo.split(";", 10);
							int hiddenProfile = Integer.parseInt(apInfos[0]);
							String afImg = new String(ByteUtils.toBytesFromHexString(apInfos[1]));
							String afThumb = new String(ByteUtils.toBytesFromHexString(apInfos[2]));
							
							bi.hiddenProfile = hiddenProfile;
							bi.afImg = afImg;
							bi.afThumb = afThumb;
						} catch (Exception e) {}
					}
					
					// Reply and like lists receive their parent post this way.
					if(_execMode == EXEC_BOARDLIST_REPLY || _execMode == EXEC_BOARDLIST_SYMPATHY){
						_parentBoardItem = bi;
					} else {
						
						if(outmode.equals("104") && bType < 90)
							deleteItem(bi.bno, bi);
						
						if(_searchViewType==0)
							AddItem(_moreItemBoard, false);
						AddItem(bi, false);						
					}
				}					
				return true;
			} else 
				return false;
		}
		return false;
	}


	/**
	 * Runs when a request finishes. strData holds the command, the result code, a message and, at
	 * index 4, "Y" when more pages exist. It continues search chains, reports results and
	 * publishes the merged list.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if (!isAdded()) return false;

		// The first non-popup update starts DoMoimFirstTasker once, when allowed.
		if (_isPopup == false && bCheckedMoimFirst == false && DoMoimFirstTasker.isWorking() == false) {
			if (NMConfiguration.getInstance(activityPopup_).canJiinAdd()) {
				bCheckedMoimFirst = true;
		        new DoMoimFirstTasker(activityPopup_
		                , BoardListViewLmFragment.this, false).execute("_5");
			}
		}

		if (strData == null) {
			return false;
		}
		if (activityPopup_.isFinishing()) {
			return false;
		}
		if (strData.length > 1) {
			// upgrade required or authentication failed
			if (AndroidTools.checkUpgradeNAuth(activityPopup_, strData[1], strData.length > 2 ? strData[2] : null)) {
				return true;
			}
		}
		if (cmdType == CMDTYPE_CHATSEARCH) {
			int _cmd = ToolTip.getIntValue(strData[0], -1);
			// Chats have arrived: show them and, in the mixed view, continue with 5 groups.
			if (_cmd == 0) {
				refreshList();
				if (_searchViewType == 0) {
					String latlng = "";
					if (_myposLatLng != null) {
						latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
					}
					if (Build.VERSION.SDK_INT >= 11) {
						new DoMoimNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM)
								,_searchWord
								,latlng
								, ""
								, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
								, Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo)
								, "0"
								);
					} else {
						new DoMoimNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(
								Integer.toString(MoimRequest.IMODE_MOIM_GET_SEARCHMOIM)
								,_searchWord
								,latlng
								, ""
								, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
								, Integer.toString(_searchViewType == 0 ? 1 : _searchMoimPageNo)
								, "0"
								);
					}
					return true;
				} else if (_searchViewType == 3) {
					// More chat pages advance the page number.
					if (strData.length > 4 && "Y".equals(strData[4])) {
						_searchMoimPageNo++;
					}
				}
			}
		} else if (cmdType == CMDTYPE_GPS) {
			// GPS result: "0" means coordinates in fields 2 and 3, stored in the arguments. 0,0
			// counts as no fix.
			if (strData[1].equals("0") == true) {
				_myposLatLng = new LatLng(ToolTip.getDoubleValue(strData[2]), ToolTip.getDoubleValue(strData[3]));
				getArguments().putParcelable("_GPSInfo", _myposLatLng);
			}
			if (_myposLatLng == null || (_myposLatLng.latitude == 0 && _myposLatLng.longitude == 0)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activityPopup_);
				builder.setMessage(getString(R.string.msg_cenw_gh_gpsinfo_noread));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
				builder.create().show();
				// No fix: recommend mode searches without a location, and other modes reset the
				// GPS filter.
				if (_execMode == EXEC_NFTYPE_RECOMMEND_MOIM) {
					searchGPS(true, "");
				} else if (_execMode != EXEC_NFTYPE_WIFI && _execMode != EXEC_NFTYPE_NEARSHARELINE) {
					onClick(_headerLayout.findViewById(R.id.btnResetGPS));
				}
			} else {
				// Fix: nearby modes search, the Wi-Fi board shows the place name and reloads, and
				// keyword mode labels the location and searches.
				if (_execMode == EXEC_NFTYPE_RECOMMEND_MOIM || _execMode == EXEC_NFTYPE_NEARSHARELINE) {
					searchGPS(true, _myposLatLng.latitude + "%" + _myposLatLng.longitude);
				} else if (_execMode == EXEC_NFTYPE_WIFI) {
					ImageView ivWifiOnOff = (ImageView)_headerLayout.findViewById(R.id.ivWifiOnOff);
					TextView tvWifiName = (TextView)_headerLayout.findViewById(R.id.tvWifiName);
					Button btnWriteBoard = (Button) _headerLayout.findViewById(R.id.btnWriteBoard);
					ivWifiOnOff.setVisibility(View.GONE);
					if (strData[4] != null) tvWifiName.setText(String.format(getString(R.string.lb_common_periphery), strData[4]));
					else tvWifiName.setText("");
					btnWriteBoard.setVisibility(View.GONE);
					_refreshListner4Board.onPullDownToRefresh(mLvBoardView);
				} else {
					TextView tvGPS = (TextView)_headerLayout.findViewById(R.id.tvGPSInfo);
					tvGPS.setText(String.format(getString(R.string.lb_common_periphery), strData[4]));
					tvGPS.setOnClickListener(this);
					onClick(_headerLayout.findViewById(R.id.btnSearch));
				}
			}
		} else {
			// After the first-run task, unread popup notices open once.
			if (strData[0].equals("_5") && NMConfiguration.getInstance(activityPopup_).getPopupNoti().size() > 0 && !NMConfiguration.getInstance(activityPopup_).isOpenPopupNoti()) {
				Intent it = new Intent(activityPopup_, PopupNotiviewActivity.class);
				startActivity(it);
				_bPopProfile = true;
			} else if (strData[0].equals("dn_longtext")) { // long texts were downloaded, reload the view
			    try {
			    	initUIView(getView(), getActivity().getIntent(), true);
				} catch (SQLiteException e) {
					new logoutTasker(activityPopup_, this).execute();
				}
				return true;
			}
			AndroidTools.checkUpgradeSel(activityPopup_);
			
			int _cmd = ToolTip.getIntValue(strData[0],-1);
			
			if (cmdType == CMDTYPE_MOIM) {

				// Accept result: "0" confirms and updates badges, "11251" is silent, and 11103,
				// 11203 and 11301 delete the group locally; any other code shows the failure.
				if (_cmd == MoimRequest.IMODE_MOIM_SET_PENDINGMOIM) {
					if (strData[1].equals("0"))
					{
						AndroidTools.showCustomDialog(activityPopup_, 9001, _groupReqTokens[1]
								+ getString(R.string.msg_group_join_ok));
		
						if( NeMoimActivity.getInstance() != null ) {
							NeMoimActivity.getInstance().updateBadgeInfo(4) ;
						} else {
							AndroidTools.badgeCountUpdate( activityPopup_ ) ;
						}
		
						if( MoimListFragment.getInstance() != null ) {
							MoimListFragment.getInstance().refreshUI(1) ;
						}
						
						mAdapter.notifyDataSetChanged();
					} else if (!"11251".equals(strData[1])) {
						if (!strData[1].equals("11103") && !strData[1].equals("11203") && !strData[1].equals("11301")) {
							AndroidTools.showCustomDialog(activityPopup_, 9001, _groupReqTokens[1]
		            				+ getString(R.string.msg_group_join_fail) +"(" + strData[2]+")");
						} else {
							// the group is no longer available, remove it locally
							AndroidTools.showCustomDialog(activityPopup_, 9001, strData[2]);
							long moimID = MoimDBAdapter.getInstance(activityPopup_).getMoimID(_groupReqTokens[0], false);
					        MoimDBAdapter.getInstance(activityPopup_).deleteMoim(moimID);
							if( NeMoimActivity.getInstance() != null ) {
								NeMoimActivity.getInstance().updateBadgeInfo(4) ;
							} else {
								AndroidTools.badgeCountUpdate( activityPopup_ ) ;
							}
						}
					}
					// The tokens are used once.
					_groupReqTokens = null;
					
				} else if (_cmd == MoimRequest.IMODE_MOIM_ADD_MEMBER_RE) {
					if (!strData[1].equals("0") && !strData[1].equals("11103")) {
						AndroidTools.showCustomDialog(activityPopup_, 9001, _groupReqTokens[1] +" "+
									getString(R.string.msg_cens_spa_newmember_add_fail) + "(" + strData[2] +")");
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, _groupReqTokens[1] +" " + getString(R.string.msg_cens_spa_group_add_retry_success));
					}
				} else if (_cmd == MoimRequest.IMODE_MOIM_GET_SEARCHMOIM) {
					refreshList();
					if (_execMode == EXEC_NFTYPE_WIFI) {
						if (isSearchByLocationInsteadWifi()) {
							if (_searchViewType == 0) {
								String latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
								if (Build.VERSION.SDK_INT >= 11) {
									new DoBoardNetWorker(activityPopup_,
											BoardListViewLmFragment.this, true, -1).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH)
												, "-1"
												, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
												, listMode
			                                    , ""
			                                    , latlng
												, mExistBNOs.toString()
												, "0");
								} else {
									new DoBoardNetWorker(activityPopup_,
											BoardListViewLmFragment.this, true, -1).execute(
											Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH)
												, "-1"
												, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
												, listMode
			                                    , ""
			                                    , latlng
												, mExistBNOs.toString()
												, "0");
								}
								return true;
							} else if (_searchViewType == 1) {
								if (strData.length > 4 ) {
									if ("Y".equals(strData[4])) {
										_searchMoimPageNo++;
										mLvBoardView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									} else {
										mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
									}
								}
							}
						} else {
							if (_searchViewType == 0) {
								if (Build.VERSION.SDK_INT >= 11) {
									new DoBoardNetWorker(activityPopup_,
											BoardListViewLmFragment.this, true, -1).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH_WIFI)
												, "-1"
												, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
												, listMode
												, wifi_BSSID
												, mExistBNOs.toString()
												, isConnectedWifi?"1":"3");
								} else {
									new DoBoardNetWorker(activityPopup_,
											BoardListViewLmFragment.this, true, -1).execute(
											Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH_WIFI)
												, "-1"
												, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
												, listMode
												, wifi_BSSID
												, mExistBNOs.toString()
												, isConnectedWifi?"1":"3");
								}
								return true;
							} else if (_searchViewType == 1) {
								if (strData.length > 4 ) {
									if ("Y".equals(strData[4])) {
										_searchMoimPageNo++;
										mLvBoardView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
									} else {
										mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
									}
								}
							}
						}
					} else if (_execMode == EXEC_NFTYPE_RECOMMEND_MOIM) {
						// Recommend mode: no pull. After the location pass, list groups without a
						// location.
						mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
						if (_needLoadNewGroupSeach) {
							searchGPS(false, "");
						}
						return true;
					} else {
						// A blank keyword search stops after the groups.
						if (_execMode == EXEC_BOARDLIST_SEARCHKEY && _searchViewType == 0
								&& (_searchWord == null || _searchWord.trim().length() == 0)) {
							return true;
						}
						if (_searchViewType == 0) {
							String latlng = "";
							if (_myposLatLng != null) {
								latlng = _myposLatLng.latitude + "%" + _myposLatLng.longitude;
							}
							if (Build.VERSION.SDK_INT >= 11) {
								new DoBoardNetWorker(activityPopup_,
										BoardListViewLmFragment.this, true, -1).executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH)
											, "-1"
											, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
											, listMode
                                            , _searchWord
                                            , latlng
											, mExistBNOs.toString()
											, _gpsJustFriends);
							} else {
								new DoBoardNetWorker(activityPopup_,
										BoardListViewLmFragment.this, true, -1).execute(
										Integer.toString(BoardRequest.IMODE_GETLIST_SEARCH)
											, "-1"
											, Integer.toString(_searchViewType == 0 ? 5 : pageSize)
											, listMode
                                            , _searchWord
                                            , latlng
											, mExistBNOs.toString()
											, _gpsJustFriends);
							}
							return true;
						} else if (_searchViewType == 1 ) {
							if (strData.length > 4 ) {
								if ("Y".equals(strData[4])) {
									_searchMoimPageNo++;
								}
							}
						}
					}
				} else if( NeMoimActivity.getInstance() != null ) {
					NeMoimActivity.getInstance().updateBadgeInfo(10) ;
				} else {
					AndroidTools.badgeCountUpdate( activityPopup_ ) ;
				}
			} else if (cmdType == CMDTYPE_CHAT) {
				// Shared-file responses report their result, then redraw.
				if (_cmd == ChatRequest.IMODE_SFILE_DELNOEXISTS) {
					if (strData[1].equals("0")) {
						refreshList();
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_delete_fail) + "(" + strData[2] + ")" );
					}
				} else if (_cmd == ChatRequest.IMODE_SFILE_REQUEST) {

					if (strData[1].equals("0")) {
	
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request));
	
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request_fail) +"\n("+ strData[2] + ")");

					}
					refreshList();

				} else if (_cmd == ChatRequest.IMODE_SFILE_REQUEST_MULTI) {

					if (strData[1].equals("0")) {
						
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request));
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_request_fail) +"\n("+ strData[2] + ")");
					}
	                refreshList();
				} else if (_cmd == ChatRequest.IMODE_SFILE_REQUEST_CANCEL) {
					if (strData[1].equals("0")) {
						// Cancelled request: set status 11 locally, then recheck the sharing
						// relation.
						FileDataManager.getInstance(activityPopup_).setRequestSFileStatus(selFitem_.ownerUdpk, selFitem_.fileid, 11 );
					} else {
						AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_sharedfile_requestcancel_fail) + "(" + strData[2] + ")" );
					}
					FileDataManager.getInstance(activityPopup_).checkSharedRelation( selFitem_.ownerUdpk);
					refreshList();
				}
			} else if (_cmd != BoardRequest.IMODE_GETLISTLM && _cmd != 403 && _cmd != BoardRequest.IMODE_GETLISTRECENT && _cmd != BoardRequest.IMODE_GETLIST_SEARCH && _cmd != BoardRequest.IMODE_GETLIST_SEARCH_WIFI) {
				if (_cmd == BoardRequest.IMODE_DELETE) {
					// A delete succeeds on "0" or "15001". A parent deletion closes this screen
					// with the result; a row deletion drops the row. Stored groups linked to the
					// post are deleted.
					if (!strData[1].equals("0") && !strData[1].equals("15001")) {
						ShowMessage(strData[2]);
					} else {
						MoimDBAdapter dba = MoimDBAdapter.getInstance(activityPopup_);
						if (_parentBoardItem != null) {
							dba.deleteBoardItem( _parentBoardItem.bno, true);
							String gids = dba.getSGroupIDByBNO( _parentBoardItem.bno, -1);
							if (gids != null && gids.length() > 0) {
								dba.deleteSGroups(gids);
							}
							Intent it = new Intent();
							it.putExtra("refreshNeeded", _bRefreshNeeded);
							activityPopup_.setResult(Activity.RESULT_OK, it);
							activityPopup_.finish();
						} else {
							deleteItem(_selBoardItem.bno, null);
							String gids = dba.getSGroupIDByBNO( _selBoardItem.bno, -1);
							if (gids != null && gids.length() > 0) {
								dba.deleteSGroups(gids);
							}
							refreshList();
						}
					}
				} else if (_cmd != BoardRequest.IMODE_SYMPATHY_ADD && _cmd != BoardRequest.IMODE_SYMPATHY_DELETE) {
					if (_cmd != BoardRequest.IMODE_GETREPLYLIST_EXT && _cmd != BoardRequest.IMODE_GETSYMPATHYLIST) {
						if (_cmd == BoardRequest.IMODE_REPLY_SETTARGETS_EXT) {
							if (strData[1].equals("0")) {
								refreshList();
							}
						} else if (_cmd != BoardRequest.IMODE_REPLY_DELETE_EXT && _cmd != BoardRequest.IMODE_REPLY_ADD_EXT) {
							// GETITEM in reply or like mode refreshes the header, the adapter's
							// parent and the title.
							if (_cmd != BoardRequest.IMODE_BOOKMARK_ADD && _cmd != BoardRequest.IMODE_BOOKMARK_DELETE) {
								if (_cmd == BoardRequest.IMODE_GETITEM && (_execMode == EXEC_BOARDLIST_REPLY || _execMode == EXEC_BOARDLIST_SYMPATHY) && _parentBoardItem != null) {
									if (mAdapter4Parent != null) {
										mItems4Parent.clear();
										mItems4Parent.add(_parentBoardItem);
										mAdapter4Parent.notifyDataSetChanged();
										refreshParentView();
									}
									if (mAdapter != null) {
										mAdapter.setParentItem(_parentBoardItem);
									}
									EzButton tvInfo = (EzButton) getActivity().findViewById(R.id.ctbar_btnleft);
									if (_execMode == EXEC_BOARDLIST_REPLY) {
										if (_parentBoardItem != null && _parentBoardItem.hiddenProfile == 0) {
											tvInfo.setText(MoimDBAdapter.getInstance(getActivity()).getCachedName(
													_parentBoardItem.ownerUopk, _parentBoardItem.ownerName));
										} else {
											tvInfo.setText(getString(R.string.lb_common_reply));
										}
									} else if (_execMode == EXEC_BOARDLIST_SYMPATHY) {
										tvInfo.setText(R.string.lb_common_like);
									}
									refreshList();
									if (mItems.size() > 0) {
										firstBno = mItems.get(0).bno;
										lastBno = mItems.get(mItems.size() - 1).bno;
									}
								} else {
									refreshList();
									if (mItems.size() > 0) {
										firstBno = mItems.get(0).bno;
										lastBno = mItems.get(mItems.size() - 1).bno;
									}
								}
							} else if (strData[1].equals("0")) {
								// 411 adds a bookmark, 417 removes it
								long bno = _selBoardItem.bno;
								if (_cmd == BoardRequest.IMODE_BOOKMARK_ADD) {
									manager.addBookmark(bno);
								} else {
									manager.deleteBookmark(bno);
								}
								refreshList();
							} else {
								AndroidTools.showCustomDialog(activityPopup_, 9001, strData[2]);
							}
						} else {
							// Reply added or removed: refetch from the top, with "L" after an add.
							_bRefreshNeeded = true;
							if (_parentBoardItem != null) {
								refreshParentView();
								firstBno = -1;
								loadCachedItem(-1, "P", pageSize * 2);
								if (_cmd == BoardRequest.IMODE_REPLY_ADD_EXT) {
									listMode = "L";
								}
								if( Build.VERSION.SDK_INT >= 11 ) {
									new DoBoardNetWorker( activityPopup_, BoardListViewLmFragment.this
					            			, true, -1 ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				            			Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT), Long.toString(_parentBoardItem.bno)
			            				, String.valueOf(firstBno), listMode, Integer.toString(pageSize)
			            				, mExistBNOs.toString(), "0");
								} else {
									new DoBoardNetWorker( activityPopup_, BoardListViewLmFragment.this
					            			, true, -1 ).execute(Integer.toString(BoardRequest.IMODE_GETREPLYLIST_EXT), Long.toString(_parentBoardItem.bno)
			            				, String.valueOf(firstBno), listMode, Integer.toString(pageSize)
			            				, mExistBNOs.toString(), "0" );
								}
							} else {
								refreshList();
							}
						}
					} else {
						// Reply or like list ended. Codes 15001 and 15008 show the message; a
						// missing parent shows an error.
						if (strData[1].equals("15001") || strData[1].equals("15008")) {
							AndroidTools.showCustomDialog(activityPopup_, 9001, 999, strData[2], this);
							return false;
						}
						if (_parentBoardItem == null) {
							AndroidTools.showCustomDialog(activityPopup_, 9001, 999, getString( R.string.msg_error_unprepared ), this);
							return false;
						}

						// First data for a list opened without a parent: build the UI now, unless
						// the long text must be downloaded first.
						if( _bInitUIView == false ) {
							if( checkLongText() == false )
								return true;
							try {
								initUIView( getView(), getActivity().getIntent(),false);
							} catch (SQLiteException e) {
								new logoutTasker(activityPopup_, this).execute();
							}
						}
						// First and last come from the merged rows; an empty list gets the
						// placeholder if the parent header exists.
						if (mItemsClone != null && mItemsClone.size() > 0) {
							firstBno = mItemsClone.get(0).bno;
							lastBno = mItemsClone.get(mItemsClone.size() - 1).bno;
						} else {
							if( _layoutParentView != null ) {
								mItemsClone.add( _dummyItem) ;
							}
						}
						checkDeletedItem();
						refreshList();
					}
				} else {
					// 171 sets the like mark, 177 removes it
					_bRefreshNeeded = true;
					// Like changes. Outside like lists, mark the row liked and cache it. Inside,
					// update the parent and the button, and reload the likes.
					if (_execMode != EXEC_BOARDLIST_SYMPATHY) {
						if (_cmd == BoardRequest.IMODE_SYMPATHY_ADD) {
							_selBoardItem.isSymed = 1;
							MoimDBAdapter.getInstance(activityPopup_).updateBoardItem(
									_selBoardItem.bno, _selBoardItem.repCnt, _selBoardItem.symCnt, _selBoardItem.isSymed, _selBoardItem.ver );
						}
						refreshList();
					} else {
						_parentBoardItem.isSymed = (_cmd == BoardRequest.IMODE_SYMPATHY_ADD) ? 1 : 0;
						refreshParentView();
						Button btnRight = (Button) getActivity().findViewById(R.id.ctbar_btnright);
						if (btnRight != null) {
			            	if (_parentBoardItem.isSymed == 0)
			            		btnRight.setText(R.string.lb_common_like);
			            	else
			            		btnRight.setText(R.string.lb_cancel);
			            }
						MoimDBAdapter.getInstance(activityPopup_).updateBoardItem(
								_parentBoardItem.bno, _parentBoardItem.repCnt, _parentBoardItem.symCnt, _parentBoardItem.isSymed, _parentBoardItem.ver );
						mItems.clear();
						firstBno = -1;
						listMode = "N";
						if( Build.VERSION.SDK_INT >= 11 ) {
							new DoBoardNetWorker( activityPopup_, BoardListViewLmFragment.this
			            			, true, -1 ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
		            			Integer.toString(BoardRequest.IMODE_GETSYMPATHYLIST), Long.toString(_targetPk)
	            				, String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), "0");
						} else {
							new DoBoardNetWorker( activityPopup_, BoardListViewLmFragment.this
			            			, true, -1 ).execute(Integer.toString(BoardRequest.IMODE_GETSYMPATHYLIST), Long.toString(_targetPk)
	            				, String.valueOf(firstBno), listMode, Integer.toString(pageSize*2), "0" );
						}
					}
				}
			} else if (strData[1].equals("99998")) {
				// 99998 shows the message.
				AndroidTools.showCustomDialog(activityPopup_, 9001, strData[2]);
			} else {
				// List loads: remove rows that were not returned, then publish.
				checkDeletedItem();

				if (_cmd == 90 && bFirstCall) {

					bFirstCall = false;

					refreshList();
					
				} else {

					// Empty results (91, 93) get a placeholder of type 990 or 980; near-Wi-Fi tag
					// lists use their own text.
					if (_cmd == 91) {
						if (mItemsClone==null) {
							mItemsClone = new ArrayList<BoardItem>();
						}
						if (mItemsClone.size() == 0) {
							// show a placeholder item when nothing was found
							if (_execMode == EXEC_NFTYPE_NEARSHARELINE) {
								BoardItem bi = new BoardItem(990, getString(R.string.msg_nearsearch_noresult));
								mItemsClone.add(bi);
							} else if (_searchWord != null) {
								BoardItem bi = new BoardItem(990, String.format(getString(R.string.msg_search_noresult), _searchWord));
								mItemsClone.add(bi);
							} else {
								BoardItem bi = null;
								if (_execMode == EXEC_NFTYPE_WIFI && _isNearWifiTab) {
									bi = new BoardItem(980, getString(R.string.lb_common_noresult_near_tag));
								} else if (_execMode != EXEC_WIFIVIEW_TYPE1 && !_isNearWifiTab) {
									bi = new BoardItem(990, getString(R.string.lb_common_noresult));
								} else {
									bi = new BoardItem(980, getString(R.string.lb_common_noresult));
								}
								mItemsClone.add(bi);
							}
						}
					} else if (_cmd == 93) {
						if (mItemsClone==null) {
							mItemsClone = new ArrayList<BoardItem>();
						}
						if (mItemsClone.size() == 0) {
							BoardItem bi = null;
							if (_execMode == EXEC_NFTYPE_WIFI && _isNearWifiTab) {
								bi = new BoardItem(980, getString(R.string.lb_common_noresult_near_tag));
							} else if (_execMode != EXEC_WIFIVIEW_TYPE1 && !_isNearWifiTab) {
								bi = new BoardItem(990, getString(R.string.lb_common_noresult));
							} else {
								bi = new BoardItem(980, getString(R.string.lb_common_noresult));
							}
							mItemsClone.add(bi);
						}
					}
					
					// The Wi-Fi post view pages from the end while the response says "Y".
					if ((_execMode == EXEC_NFTYPE_WIFI || _execMode == EXEC_WIFIVIEW_TYPE1) && _searchViewType == 2) {
						if (strData.length > 4) {
							if ("Y".equals(strData[4])) {
								mLvBoardView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
							} else {
								mLvBoardView.setMode(PullToRefreshBase.Mode.DISABLED);
							}
						}
					}
					refreshList();
				}

				if (mItems.size() > 0) {
					firstBno = mItems.get(0).bno;
					lastBno = mItems.get(mItems.size() - 1).bno;
				}
			}
		}
		return false;
	}
	
	/**
	 * Removes rows still marked after a load.
	 */
	private void checkDeletedItem() {
		if(_checkDeleted != null) {
			Enumeration<BoardItem> items = _checkDeleted.elements();
			while(items.hasMoreElements()) {
				BoardItem bi = items.nextElement();
				mItemsClone.remove(bi);
			}
		}
	}
	
	/**
	 * Makes the next pull-down refetch from the top.
	 */
	public void changedTab() {
		firstBno = -1;
	}
	
	/**
	 * Publishes mItemsClone as mItems and ends the refresh. It scrolls to a pushed or newly added
	 * row, schedules the timer wake-up, and skips the headers on the first reply view.
	 */
	public void refreshList() {
		// refresh list
		if(_checkDeleted != null) {
			_checkDeleted.clear();
		}
		if(mItemsClone != null) {
			mItems = mItemsClone;
			mAdapter.setList(mItemsClone);
			mItemsClone = null;
		}
		
		if(mLvBoardView.getRefreshableView().getAdapter() == null) {
			mLvBoardView.getRefreshableView().setAdapter(mAdapter);
		}
		mLvBoardView.onRefreshComplete();
		mAdapter.notifyDataSetChanged();
		
		if(listMode.equals("L")) {
			_notiBNO = lastBno;
		}
		if(_notiBNO > 0) {
			int selPos = findItemIndex(_notiBNO, mItems);
			// The selection adds 1 for the header; an item not found gives 0.
			mLvBoardView.getRefreshableView().setSelection(selPos + 1);
			_notiBNO = -1;
		}
		
		if(mItemsTimerSet.size() > 0 && MoimService.getInstance() != null) {
			MoimService.getInstance().wakeUpJob(-98, getCheckTime4TimerSet());
		}
		
		if(isFirstReFreshList && _execMode == EXEC_BOARDLIST_REPLY) {
			if(_bShowParent && !_bReplyFromAlrim) {
				// Selection 2 places row 2 at the top, past the header rows.
				mLvBoardView.getRefreshableView().setSelectionFromTop(2, 0);
				isFirstReFreshList = false;
			}
		}
	}
	
	public void setPopProfileTrue() {
		_bPopProfile = true;
	}
	
	/**
	 * Asks for the presence of the owners of visible rows that have shared files and are not yet
	 * known. The udpks go as uppercase hex joined by ";" (255 and 4096 give "FF;1000") in a
	 * broadcast with command 402.
	 */
	private void checkPresenceNfo() {
		int fpos = getValidFirstVisiblePosition();
		int lpos = mLvBoardView.getRefreshableView().getLastVisiblePosition();
		
		// The last visible position is clamped to the list size, or set to size - 1 when negative.
		if(lpos > mItems.size())
			lpos = mItems.size();
		
		if(lpos < 0) {
			lpos = mItems.size() - 1;
		}
		
		// STEP : 이미 보관된 PRS 데이타 확인 후 실제 요청할 udpk 리스트 확인.
		ArrayList<Long> qryKey = new ArrayList<Long>();
		long myudpk = NMConfiguration.getInstance(activityPopup_).getUDPK();
		
		// STEP : udpk 리스트를 문자열로 생성.
		StringBuilder sbPRSUser = new StringBuilder();
		try{
			PresenceManager prm = PresenceManager.getInstance(activityPopup_);
			
			int uc = 0;
			while(fpos < lpos) {
				BoardItem bitem = mItems.get(fpos);
				if(bitem.hasShareFile == 1 && bitem.ownerUdpk != myudpk && !qryKey.contains(bitem.ownerUdpk)) {
					if(prm.getPRSInfo(bitem.ownerUdpk) == null) {//이미 받은것 인지 검색
						if(uc > 0) {
							sbPRSUser.append(";");
						}
						
						sbPRSUser.append(Long.toHexString(mItems.get(fpos).ownerUdpk).toUpperCase());
						qryKey.add(bitem.ownerUdpk);
						uc++;
					}
				}
				fpos++;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(qryKey.size() > 0) {
			Intent it = new Intent(getString(R.string.BCMSG_PRS_ACTION));
			it.setClass(activityPopup_, MoimReceiver.class);
			it.putExtra("_PRS_CMD_", 402);
			it.putExtra("_PRS_PARAMS_", sbPRSUser.toString());
			activityPopup_.sendBroadcast(it);
		}
		qryKey.clear();
	}
	
	/**
	 * Confirm, then delete _selBoardItem, with the group GPK or an empty string.
	 */
	private void checkDelete() {
		AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
		ab.setMessage(R.string.msg_ceu_list_delete)
		.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton){
				 dialog.dismiss();
					if(Build.VERSION.SDK_INT>=11) {
		   				new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
		   						new String[]{Integer.toString(BoardRequest.IMODE_DELETE), Long.toString(_selBoardItem.bno), _moimInfo != null ? _moimInfo.getGPK() : ""});
		   			} else {
		   				new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(
		   						new String[]{Integer.toString(BoardRequest.IMODE_DELETE), Long.toString(_selBoardItem.bno), _moimInfo != null ? _moimInfo.getGPK() : ""});
		   			}
				}
		 	})
		.setNegativeButton(getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton){
		   	      dialog.cancel(); 
		   	    }
		  	});
		
		Dialog dlg = ab.create();
		dlg.show();
	}
	
	/**
	 * Type 95 expires timed posts, 21 redraws, and others reload or apply a filter.
	 */
	@Override
	public boolean refreshUI(int type, String... strData) {
		if(type == 95) {
			if(mItemsTimerSet.size() == 0) {
				return false;
			}
			
			// remove the leading items whose timer has expired
			boolean bRefresh = false;
			// Walks from the earliest expiry: with 10:00 and 10:05 at 10:03, the first is deleted
			// and the walk stops at the second. Returns whether timers remain.
			int di = 0;
			for(di = 0; di < mItemsTimerSet.size(); di++) {
				BoardItem bi = mItemsTimerSet.get(di);
				if(bi.modifyTime + (bi.timerSet * 1000L) < System.currentTimeMillis()) {
					deleteItem(bi.bno, bi, mItems);
					bRefresh = true;
					continue;
				}
				break;
			}

			for(int j = di - 1; j >= 0; j--) {
				mItemsTimerSet.remove(j);
			}
			
			if(bRefresh) {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						mAdapter.setList(mItems);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
			
			return (mItemsTimerSet.size() > 0 ) ? true : false;
		} else if(type == 21) {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();	
				}
			});
			return true;
		} else {
			// ignore repeated refresh requests within 2 seconds while a refresh is running
			if(bRefreshWork) {
				// While a refresh runs, repeated requests within 2 seconds are ignored.
				if(refreshIgnoreTime == 0) {
					refreshIgnoreTime = System.currentTimeMillis();
				}
				
				long ctime = System.currentTimeMillis();
				if(ctime - refreshIgnoreTime < 2000) {
					return true;
				}
				
				refreshIgnoreTime = ctime;
			}
			
			// Left menu filter: set the new mode and target, reset paging, and reload.
			if(strData != null && strData.length > 0 && strData[0].equals("_menuLeftFilter")) {
				if(strData.length == 3) {
					_execMode = ToolTip.getIntValue(strData[1]);
					_targetPk = ToolTip.getLongValue(strData[2]);
				}
				
				firstBno = -1;
				lastBno = -1;
				mItems.clear();
				
				_refreshListner4Board.onPullDownToRefresh(mLvBoardView);
			} else {
				refreshFItemId = 0;
				if(mItems != null) {
					if(strData != null && strData.length > 0) {
						refreshFItemId = ToolTip.getLongValue(strData[0]);
					}
				}

				// A positive item id or type 90 reloads through reloadRun on the handler.
				if(refreshFItemId > 0 || type == 90) {
					mHandler.post(reloadRun);
				} else {
					bRefreshWork = false;
				}
			}
			return true;
		}
	}
	
	public void updateBadgeInfo() {
		
	}
	
	/**
	 * If GPS is off, open the location settings; the result comes back as CHECK_GPS4SEARCH.
	 */
	public boolean checkGPS() {
		boolean isGPS = ((LocationManager)activityPopup_.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER); //gps check
		
		if (!isGPS) {
			Toast.makeText(activityPopup_, R.string.msg_gps_use_check, Toast.LENGTH_LONG).show();
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), CHECK_GPS4SEARCH);
			return false;
		}
		
		return true;
	}
	
	/**
	 * GpsHelper (4001) reports through updateUI. The location row is shown except in the nearby
	 * and Wi-Fi modes.
	 */
	public void loadGPSLocation()
	{	
		new GpsHelper(activityPopup_, this).execute(new String[]{Integer.toString(4001)});
		
		if(_execMode != EXEC_NFTYPE_WIFI
			&& _execMode != EXEC_NFTYPE_RECOMMEND_MOIM
			&& _execMode != EXEC_NFTYPE_NEARSHARELINE)
			_headerLayout.findViewById(R.id.layoutGPS).setVisibility(View.VISIBLE);
	}
	
	public void selectGPSLocation() {
		Intent it = new Intent(activityPopup_, SelectLocationMapActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(it, SELECT_GPS4SEARCH);
	}
	
	/**
	 * Outside the main activity, restart it. Reply and like lists return refreshNeeded and the
	 * parent. Returns true when handled.
	 */
	public boolean onBackPressed() {
		boolean bRet = false;
		
		if(NeMoimActivity.getInstance() == null) {
			Intent it = new Intent(activityPopup_, NeMoimActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			this.getActivity().finish();
			bRet = true;
		} else {
			if(_execMode == EXEC_BOARDLIST_REPLY || _execMode == EXEC_BOARDLIST_SYMPATHY) {
				Intent it = new Intent();
				it.putExtra("refreshNeeded", _bRefreshNeeded);
				it.putExtra("retBoardItem", _parentBoardItem);
				activityPopup_.setResult(Activity.RESULT_OK, it);
				activityPopup_.finish();
				bRet = true;
			}
		}
        return bRet;
	}

	/**
	 * Adapter position of the first visible row: first visible 3 with 2 headers gives 1, and never
	 * below 0.
	 */
	private int getValidFirstVisiblePosition() {
		int fvpos = mLvBoardView.getRefreshableView().getFirstVisiblePosition();
		fvpos = fvpos - mLvBoardView.getRefreshableView().getHeaderViewsCount();
		if(fvpos < 0)
			fvpos = 0;
		return fvpos;
	}
	
	/**
	 * Reports a viewed cloud file with the key "cType;cFileKey%" (100 and "abc" give "100;abc%").
	 * Without a root it sends parentNo and "0"; otherwise the root and parentNo.
	 */
	@Override
	public void requestedFile(FileItem fitem) {
		String reqKey = fitem.cType + ";" + fitem.cFileKey + "%";
		
		if(fitem.parentRootNo <= 0) {
			new DoBoardNetWorker(activityPopup_, this, false, -1).execute(
				new String[] {Integer.toString(BoardRequest.IMODE_REQUESTED_CFILE_DOWNLOAD), 
				String.valueOf(fitem.parentNo), "0", reqKey});
		} else {
			new DoBoardNetWorker(activityPopup_, this, false, -1).execute(
				new String[] {Integer.toString(BoardRequest.IMODE_REQUESTED_CFILE_DOWNLOAD), 
				String.valueOf(fitem.parentRootNo), String.valueOf(fitem.parentNo), reqKey});
		}
	}
	

	/**
	 * Earliest expiry, or Long.MAX_VALUE when no timed posts exist.
	 */
	public long getCheckTime4TimerSet() {
		long l = 0;
		if(mItemsTimerSet.size() == 0) {
			l = Long.MAX_VALUE;
		} else {
			BoardItem bi = mItemsTimerSet.get(0);
			l = bi.modifyTime + (bi.timerSet * 1000L);
		}
		return l;
	}
	
	/**
	 * Shows the current Wi-Fi and picks the BSSID to search. Unbound boards use the connected
	 * network and enable writing a tagged post; bound ones note whether the device is on that
	 * network. Without Wi-Fi, fall back to GPS after consent.
	 */
	private void initWifiInfo() {
		if(!isFixedWifi) {
			wifi_BSSID = null;
		}
		
		Window window = activityPopup_.getWindow();
		
		ImageView ivWifiOnOff = (ImageView) window.findViewById(R.id.ivWifiOnOff);
		TextView tvWifiName = (TextView) window.findViewById(R.id.tvWifiName);
		Button btnWriteBoard = (Button) window.findViewById(R.id.btnWriteBoard);
		
		WifiManager systemService = (WifiManager)activityPopup_.getSystemService(Context.WIFI_SERVICE);
		if(NetUtils.isWifiConnected(activityPopup_)) {
			final String[] wifiInfo4Prs = NetUtils.Get_WIFIInfo4PRS(activityPopup_);
			if(!isFixedWifi) {
				wifi_BSSID = wifiInfo4Prs[0];
				tvWifiName.setText(wifiInfo4Prs[1]);
				ivWifiOnOff.setVisibility(View.VISIBLE);
				btnWriteBoard.setVisibility(View.INVISIBLE);
				isConnectedWifi = true;
				
				btnWriteBoard.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(activityPopup_, BoardWriteActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
						// The new post is aimed at target "0;%" and tagged with this network.
						i.putExtra("targetPks", String.valueOf(0) + ";%");
						i.putExtra("wifiTags", BoardItem.parseWifiTagsArrayToString( new String[][]{{ wifiInfo4Prs[1], wifiInfo4Prs[0]} } ));
						startActivity(i);
						
						if(_isNearWifiTab) {
							_isNeedRefreshNearWifiTag = true;
						}
					}
				});
			} else {
				if(wifiInfo4Prs[0].equals(wifi_BSSID)) {
					isConnectedWifi = true;
				} else {
					isConnectedWifi = false;
				}
			}
		} else {
			ivWifiOnOff.setVisibility(View.GONE);
			tvWifiName.setText(R.string.msg_notconnected_wifi);
			btnWriteBoard.setVisibility(View.INVISIBLE);
			if(!isFixedWifi) {
				wifi_BSSID = null;
				
				final boolean bACCESS_FINE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.ACCESS_FINE_LOCATION);
				final boolean bACCESS_COARSE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.ACCESS_COARSE_LOCATION);
				
				if(!NMConfiguration.getInstance(activityPopup_).allowSearchGPS() || !bACCESS_FINE_LOCATION || !bACCESS_COARSE_LOCATION) {
					AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
					ab.setMessage(R.string.lb_cenb_flva_locationinfo_use)
					.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton){
							 dialog.dismiss();
							 new DoAuthTasker(activityPopup_, BoardListViewLmFragment.this, false).execute(new String[] {
				  						Integer.toString(15),
				  						"7",
				  						ByteUtils.toHexString("Y".getBytes())});
	 						NMConfiguration.getInstance(activityPopup_).setAllowSearchGPS("Y", true);
	 						
	 						if(!bACCESS_FINE_LOCATION || !bACCESS_COARSE_LOCATION) {
	 							ArrayList<String> arrReqPermission = new ArrayList<>();
	 							
	 							if(!bACCESS_FINE_LOCATION) {
	 								arrReqPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
	 							}
	 							if(!bACCESS_COARSE_LOCATION) {
	 								arrReqPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
	 							}
	 							
	 							AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[]{}), 0);
	 						} else {
								if(checkGPS()) {
									loadGPSLocation();
								}
		 	 				}
 						}
		 			 	})
		 			.setNegativeButton(R.string.lb_common_no, new DialogInterface.OnClickListener() {
						 	public void onClick(DialogInterface dialog, int whichButton){
					   	  		dialog.cancel(); 
								}
				  			});
				  			AlertDialog alert = ab.create();
				  			alert.show();
				} else {
					if(checkGPS()) {
						loadGPSLocation();
					}
				}
			}
			isConnectedWifi = false;
		}
	}
	
	/**
	 * True in an unbound Wi-Fi board without a BSSID (shorter than 6 characters) but with non-zero
	 * coordinates.
	 */
	public boolean isSearchByLocationInsteadWifi() {
		if(_execMode == EXEC_NFTYPE_WIFI
				&& !isFixedWifi
				&& (wifi_BSSID == null || wifi_BSSID.length() < 6))
		{
			
			if(_myposLatLng != null && _myposLatLng.latitude != 0 && _myposLatLng.longitude != 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Forwarded to WifiFreeListFragment when it is the child.
	 */
	public void initDataWifiFreeListFragment() {
		if(fr != null && fr instanceof WifiFreeListFragment) {
			((WifiFreeListFragment)fr).initData();
		}
	}
		
	public void initDataWifiFreeListFragment_MyPoint() {
		if(fr != null && fr instanceof WifiFreeListFragment) {
			if(((WifiFreeListFragment)fr).checkGPS(true)) {
				((WifiFreeListFragment)fr).loadGPSLocation();
			}
		}
	}
	
	/**
	 * The nearby lists need consent and permissions. Declining searches without a location; the
	 * permission request uses code 40003.
	 */
	public void initRecommendMoimListAndNearSharedList() {
		final boolean bACCESS_FINE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.ACCESS_FINE_LOCATION);
		final boolean bACCESS_COARSE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.ACCESS_COARSE_LOCATION);
		
		if(!NMConfiguration.getInstance(activityPopup_).allowSearchGPS() || !bACCESS_FINE_LOCATION || !bACCESS_COARSE_LOCATION) {
			AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
			ab.setMessage(R.string.lb_cenb_flva_locationinfo_use)
			.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.dismiss();
						new DoAuthTasker(activityPopup_, BoardListViewLmFragment.this, false).execute(new String[] {
			  						Integer.toString(15),
			  						"7",
			  						ByteUtils.toHexString("Y".getBytes())});
							NMConfiguration.getInstance(activityPopup_).setAllowSearchGPS("Y", true);
							
							if(bACCESS_FINE_LOCATION && bACCESS_COARSE_LOCATION) {
								if(checkGPS()) {
									loadGPSLocation();
								}
							} else {
	 							ArrayList<String> arrReqPermission = new ArrayList<>();
	 							
	 							if(!bACCESS_FINE_LOCATION) {
	 								arrReqPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
	 							}
	 							if(!bACCESS_COARSE_LOCATION) {
	 								arrReqPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
	 							}
	 							
	 							AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[]{}), 40003);
		 	 				}
						
					}
				})
				.setNegativeButton(R.string.lb_common_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							 dialog.cancel(); 
							searchGPS(true, "");
						}
					});
				AlertDialog alert = ab.create();
				alert.show();
		} else {
			if(checkGPS()) {
				loadGPSLocation();
			}
		}
	}

}

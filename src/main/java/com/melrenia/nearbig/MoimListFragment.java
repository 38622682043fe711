/*
 * Shows the user's groups as a two-level tree. Group rows are read from the local database, sorted
 * into sections (linked-company groups, channels, bookmarks, follows, plain groups and OEM address
 * groups), and turned into header nodes with group children in an in-memory tree state manager,
 * which TreeViewList draws through MoimListAdapter. Taps, context menus and the checked-node popup
 * open profile, chat, board, calendar and SMS screens, or send group requests (join or reject,
 * invite, remove a member, add members) through DoMoimNetWorker. Replies come back through
 * processResponse and updateUI, which write the result to the database and rebuild the tree.
 * selectedNode is shared state: it holds the node the user last tapped or long-pressed, and the
 * dialogs, activity results and network replies that follow read it when they run.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.app.treeview.InMemoryTreeStateManager;
import com.melrenia.app.treeview.TreeBuilder;
import com.melrenia.app.treeview.TreeStateManager;
import com.melrenia.app.treeview.TreeViewList;
import com.melrenia.nearbig.auth.AuthAskRegister;
import com.melrenia.nearbig.board.BoardListViewLmActivity;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.MoimNodeTV;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.moim.MoimNotiActivity;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimCalendarActivity;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;
import com.melrenia.util.ToolTip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fragment is its own click listener, network UI listener and scroll listener, so all buttons,
 * worker callbacks and list scroll events arrive at methods of this one object and share its
 * fields.
 */
public class MoimListFragment extends EzFragment implements View.OnClickListener,
        AsyncTaskerUIListener, AbsListView.OnScrollListener {

    /**
     * Command string handed to updateUI as strData[0] to force a full reload from the database;
     * refreshRun sends it when a refresh signal arrives.
     */
    public static final String _CMD_REFRESHLIST = "_refresh_list_";
    // Menu
    private static final int MENU_ID_NEWMOIM = Menu.FIRST + 1;
    /**
     * Handled in onOptionsItemSelected, where the checked member nodes are joined into one smsto:
     * recipient list.
     */
    private static final int MENU_ID_NEWMESSAGE = Menu.FIRST + 2;
    private static final int MENU_ID_DEMO1 = Menu.FIRST + 3;
    private static final int MENU_ID_DEMO2 = Menu.FIRST + 4;
    // DIALOG
    private static final int DIALOG_ID_MOIMINFOVIEW = 1011;
    /**
     * Dialog id for a plain message box: showCustomDialog shows strData[0] as the message with a
     * single OK button that closes it.
     */
    private static final int DIALOG_ID_MSGVIEW = 1014;
    // action
    public static final int EMAIL_ASKREGISTER = 1001;
    // popup
    public static final int POPVIEW_PROFILE = 6;
    /**
     * Request code for the add-members picker; its result branch sends an add-member request for
     * the chosen people to the group in selectedNode.
     */
    public static final int POPVIEW_ADDMOIMUSER = 2100;
    private static final String TAG = MoimListFragment.class.getSimpleName();
    /**
     * Intent extra read and removed in onResume; the value "_updateList" clears the tree and
     * reloads it, and any other non-null value skips the reload.
     */
    public static String INTENT_LIST_PARAM = "_listparam";
    /**
     * Set in onCreateView and cleared in onDestroy only when it still points at this fragment, so
     * a newer instance is not wiped by an older one being destroyed.
     */
    private static MoimListFragment _instance = null;
    /**
     * Depth limit passed to MoimListAdapter; the tree built here uses two levels, headers and
     * their group children, plus member rows the adapter can query under a group.
     */
    private static final int LEVEL_NUMBER = 4;
    /**
     * Set of checked nodes shared with the adapter, which reads and clears it through
     * getCheckedNode and clearCheckAll.
     */
    private final Set<MoimNodeTV> selected = new HashSet<MoimNodeTV>();
    /**
     * Holds the whole tree. loadMoimDB clears and refills it on every reload, and the adapter and
     * the context-menu code read parents and children from it.
     */
    private final TreeStateManager<MoimNodeTV> manager = new InMemoryTreeStateManager<MoimNodeTV>();
    private TreeViewList treeView;
    private MoimListAdapter mAdapter;
    /**
     * Rebuilt on each load over the same manager; it appends each section header as a new
     * top-level node in the order loadMoimDB adds them.
     */
    private TreeBuilder<MoimNodeTV> treeBuilder = null;
    private LinearLayout _buttonLayout = null;
    /**
     * True while the "downloading" banner is visible because the property firstWorkJob was below 4
     * when the header was built; loadMoimDB and updateUI hide the banner once the property reaches
     * 4.
     */
    private boolean _bShowFirstJobIng = false;
    /**
     * Register prompt row placed in the fixed button bar, present only when getRegType() is 1;
     * removed after the register screen returns with a different reg type.
     */
    private LinearLayout layoutEmail4Fixed = null;
    /**
     * The same register prompt placed in the list header that scrolls with the rows; it is hidden,
     * not removed, once registration changes the reg type.
     */
    private LinearLayout layoutEmail4Float = null;
    /**
     * Spinner shown while an add-member request runs; updateUI dismisses it in the
     * IMODE_MOIM_ADD_MEMBER branch on both success and failure.
     */
    private ProgressDialog _progressDlg = null;
    private ArrayList addMemberList = null;
    /**
     * The node the user last tapped or long-pressed. Dialog buttons, activity results and updateUI
     * read it later, so a reply is applied to whichever node is selected when that reply arrives.
     */
    private MoimNodeTV selectedNode = null;
    /**
     * 0 means a join was sent from the group info dialog, 1 a reject, and -1 none pending;
     * updateUI picks its message by this value and resets it to -1.
     */
    private int pendMoimStatus = -1; // UPDATE STATUS 참여 거절 등을 나누어 처리한다.
    /**
     * Starts true so the first onResume loads from the database. It is set false before opening a
     * profile popup so that coming back only re-expands the list, and set true again when a change
     * needs a reload later.
     */
    private boolean bRefreshNeed = true;
    /**
     * Context used for dialogs, database, toasts and network workers: the parent activity when
     * this fragment's activity runs inside NeMoimActivity, otherwise the fragment's own activity.
     */
    private Activity activityPopup_ = null;
    /**
     * Dispatches a row tap by the node type stored in the row view's tag; each type opens a
     * different screen or dialog.
     */
    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view,
                                int position, long id) {
            // The tapped row's tag is the node; when it is null the tap does nothing.
            selectedNode = (MoimNodeTV) view.getTag();
            if (selectedNode != null) {
                // Type 3 rows open the group info dialog whose buttons send a join or a reject
                // request.
                if (selectedNode.getType() == 3) {
                    showCustomDialog(DIALOG_ID_MOIMINFOVIEW);
                } else if (selectedNode.getType() == 5) {
                    // Type 5 nodes are the channel headers built in loadMoimDB; returning from the
                    // notice screen reloads the tree because bRefreshNeed is set true.
                    Intent intent = new Intent(getActivity(), MoimNotiActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 기존 최상위 액티비티를 삭제
                    intent.putExtra("moimInfo", selectedNode.getMoim());
                    startActivity(intent);
                    bRefreshNeed = true;
                } else if (selectedNode.getType() == 1) {
                    // Type 1 is a group node. The profile popup opens in mode 1 and its result
                    // comes back to onActivityResult as POPVIEW_PROFILE; bRefreshNeed false keeps
                    // onResume from reloading the tree afterwards.
                    bRefreshNeed = false;
                    Intent intent = new Intent(getActivity(),
                            PopviewProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 기존 최상위 액티비티를 삭제
                    intent.putExtra("viewMODE", 1);
                    intent.putExtra("moimInfo", selectedNode.getMoim());
                    startActivityForResult(intent, POPVIEW_PROFILE);
                } else if (selectedNode.getType() == 4) {
                    // Type 4 nodes are the OEM address groups added in loadMoimDB; they open the
                    // same popup in mode 5.
                    bRefreshNeed = false;
                    Intent intent = new Intent(getActivity(),
                            PopviewProfileActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 기존 최상위 액티비티를 삭제
                    intent.putExtra("viewMODE", 5);
                    intent.putExtra("moimInfo", selectedNode.getMoim());
                    startActivityForResult(intent, POPVIEW_PROFILE);
                } else if (selectedNode.getType() == 2) {
                    // Type 2 is a member row under a group. Its MoimMember supplies the id, phone
                    // and status passed to the profile popup.
                    MoimMember mm = selectedNode.getMember();
                    // Members without a phone number are ignored.
                    if (mm.getPhoneNum() != null) {
                        // A row that carries the local phone number under a different UOPK is not
                        // opened; only the row for the local account itself, or rows with other
                        // numbers, reach the popup.
                        if (mm.getPhoneNum().equals(NMConfiguration.getInstance(activityPopup_).getPhoneNum()) && mm.getUOPK() != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
                            return;
                        }
                        bRefreshNeed = false;
                        int viewMode = 7;
                        // Member status 50 switches the popup to mode 8 instead of 7; the status
                        // itself is passed along as group_mmsv.
                        if (mm.getStatus() == 50) {
                            viewMode = 8;
                        }
                        Intent intent = new Intent(getActivity(),
                                PopviewProfileActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 기존 최상위 액티비티를 삭제
                        intent.putExtra("viewMODE", viewMode);
                        intent.putExtra("viewID", mm.getId());
                        intent.putExtra("group_mmsv", mm.getStatus());
                        startActivityForResult(intent, POPVIEW_PROFILE);
                    }
                }
            }
        }
    };
    /**
     * Created lazily the first time a check box changes, then reused for every later show and
     * dismiss.
     */
    private PopupCheckedAction _popupCheckedAction = null;
    /**
     * Given to the adapter as the check-change listener: the popup is shown while at least one
     * node is checked and dismissed when the count falls to zero.
     */
    private View.OnClickListener _checkedListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (_popupCheckedAction == null) {
                _popupCheckedAction = new PopupCheckedAction(getActivity(), MoimListFragment.this);
            }
            if (mAdapter.getCheckedNodeCount() > 0) {
                _popupCheckedAction.show(getActivity());
            } else {
                _popupCheckedAction.dismiss();
            }
        }
    };
    /**
     * True while the list is in the fling scroll state; onScrollStateChanged keeps it current.
     */
    boolean flinging = false;
    /**
     * Index of the first visible row at the previous scroll callback; onScroll compares it with
     * the new index to tell scrolling down from scrolling up.
     */
    private int previousFirstVisibleItem = 0;
    /**
     * previousEventTime is the time of the last change of first visible row and sets the speed
     * estimate; previousActionTime is the time the header bar was last shown or hidden and sets
     * the 800 ms pause between changes.
     */
    private long previousEventTime = 0, previousActionTime = 0;
    /**
     * Estimated rows per second from the last step, computed in onScroll as 1000 divided by the
     * milliseconds between two changes of the first visible row.
     */
    private double speed = 0;
    /**
     * Bound to the thread that constructs the fragment, which is the main thread, so refreshRun
     * runs there and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * True from the moment refreshUI posts refreshRun until the run finishes, so refresh signals
     * arriving in between do not queue extra reloads.
     */
    private boolean bWork = false;
    private Runnable refreshRun = new Runnable() {

        @Override
        public void run() {
            // updateUI ignores cmdType here; the reload happens because strData[0] equals
            // _CMD_REFRESHLIST.
            updateUI(9, _CMD_REFRESHLIST);
            // Cleared after the reload so the next refresh signal can post again.
            bWork = false;
        }
    };
    /**
     * Time of the last channel request batch; reloadChannelList sends again only when more than
     * 300000 ms have passed. The initial 0 lets the first call through.
     */
    private long _timeReloadChannelList = 0;

    /**
     * 호출하는 객체는 참조만 하여, release가 된후 사용하는것을 주의.
     */
    public static MoimListFragment getInstance() {
        // Null before the first onCreateView and after the registered instance is destroyed.
        return _instance;
    }

    /**
     * Unchecks every node and closes the action popup; returns true only when the popup was
     * showing and this call dismissed it.
     */
    public boolean releaseChecked() {
        boolean bPopupRelease = false;
        if (mAdapter.getCheckedNodeCount() > 0) {
            mAdapter.clearCheckAll();
        }
        if (_popupCheckedAction != null
                && _popupCheckedAction.mPopupWindow.isShowing()) {
            _popupCheckedAction.dismiss();
            bPopupRelease = true;
        }
        return bPopupRelease;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout supplies the TreeViewList and the fixed button bar that initHeaderView fills.
        View view = inflater.inflate(R.layout.treeview_activity, container, false);
        setHasOptionsMenu(true);//메뉴 사용
        // Static reference returned by getInstance. It is set on every view creation and
        // cleared when this fragment is destroyed.
        _instance = this;
        // Must run before initHeaderView, which reads a property through activityPopup_.
        if (getActivity().getParent() instanceof NeMoimActivity) {
            activityPopup_ = getActivity().getParent();
        } else {
            activityPopup_ = getActivity();
        }
        // treeView is looked up before initHeaderView because that method adds the scrolling
        // header row to it.
        treeView = (TreeViewList) view.findViewById(R.id.mainTreeView);
        initHeaderView(view);

        // Registers this fragment with the top activity when one exists, so that activity can call
        // back into the list.
        if (NeMoimActivity.getInstance() != null) {
            NeMoimActivity.getInstance().setMoimListener(MoimListFragment.this);
        }
        // The adapter shares the selected set and the tree manager with this fragment; it is set
        // after initHeaderView has added the header, the order older ListView versions require for
        // header views.
        mAdapter = new MoimListAdapter(getActivity(), selected, manager, LEVEL_NUMBER, this, _checkedListener);
        treeView.setAdapter(mAdapter);
        // A cache color hint of 0 makes the scrolling cache transparent, so the list background
        // shows through while scrolling.
        treeView.setCacheColorHint(0);
        treeView.setOnItemClickListener(mItemClickListener);
        registerForContextMenu(treeView);
        treeView.setDivider(new ColorDrawable(0xFFB3B7BB));
        treeView.setDividerHeight(1);
        // Throttled to one batch every five minutes; replies arrive in updateUI and reload the
        // tree when they succeed.
        reloadChannelList();
        return view;
    }

    /**
     * Builds two copies of the make-group button and the register prompt: one in the fixed bar
     * from the layout, which onScroll hides and shows, and one in a header row that scrolls away
     * with the list. The fixed bar is set up only while _buttonLayout is still null.
     */
    private void initHeaderView(View cv) {
        if (_buttonLayout == null) {
            _buttonLayout = (LinearLayout) cv.findViewById(R.id.button_layout);
            _buttonLayout.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
            // The downloading banner appears while the firstWorkJob property is below 4, that is,
            // while first-run work is still in progress.
            if (PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0) < 4) {
                cv.findViewById(R.id.layout_ing).setVisibility(View.VISIBLE);
                ((TextView) cv.findViewById(R.id.tv_ing)).setText(R.string.msg_common_group_downloading);
                _bShowFirstJobIng = true;
            }
        }
        // Both copies use id btnSTF0 and this fragment as listener, so onClick handles them the
        // same way through the BadgeButton branch.
        BadgeButton btnSF0 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF0);
        btnSF0.setText(getString(R.string.lb_common_group_make));
        btnSF0.setOnClickListener(this);

        NMConfiguration conf = NMConfiguration.getInstance(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Reg type 1 adds the register prompt row; its "_EmailAskRegister" tag is what onClick
        // matches to open the register screen.
        if (conf.getRegType() == 1) {
            layoutEmail4Fixed = (LinearLayout) inflater.inflate(R.layout.header_askregister, null);
            layoutEmail4Fixed.setOnClickListener(this);
            layoutEmail4Fixed.setTag("_EmailAskRegister");
            _buttonLayout.addView(layoutEmail4Fixed);
        }

        _buttonLayout.setVisibility(View.VISIBLE);

        // Second button row that becomes the list header; its second button is hidden the same way
        // as in the fixed bar.
        LinearLayout hv = (LinearLayout) inflater.inflate(
                R.layout.subtab_button_layout, null);
        hv.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
        BadgeButton btnSF01 = (BadgeButton) hv.findViewById(R.id.btnSTF0);
        btnSF01.setText(getString(R.string.lb_common_group_make));
        btnSF01.setOnClickListener(this);

        if (conf.getRegType() == 1) {
            layoutEmail4Float = (LinearLayout) inflater.inflate(R.layout.header_askregister, null);
            layoutEmail4Float.setOnClickListener(this);
            layoutEmail4Float.setTag("_EmailAskRegister");
            hv.addView(layoutEmail4Float);
        }
        treeView.addHeaderView(hv);
        // Scroll events go to onScroll, which hides the fixed bar on scrolling down and shows it
        // again on scrolling up.
        treeView.setOnScrollListener(this);
    }

    /**
     * Finds the fixed bar lazily from the fragment view when initHeaderView has not set it, then
     * shows or hides it.
     */
    private void showHeaderView(boolean bShow) {
        if (_buttonLayout == null) {
            _buttonLayout = (LinearLayout) getView().findViewById(R.id.button_layout);
            _buttonLayout.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
        }
        if (bShow) {
            _buttonLayout.setVisibility(View.VISIBLE);
        } else {
            _buttonLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Acts only when the first visible row changes. Speed is rows per second from the last
        // step: a change 50 ms after the previous one gives 1000/50 = 20, above the threshold of
        // 12; a change 200 ms later gives 5. When the two times are equal the double division
        // gives Infinity rather than an exception.
        if (previousFirstVisibleItem != firstVisibleItem) {
            long currTime = System.currentTimeMillis();
            speed = ((double) 1 / (currTime - previousEventTime)) * 1000;
            // At most one show or hide every 800 ms, so the bar does not flicker during a single
            // gesture.
            if (currTime - previousActionTime > 800) {
                // Scrolling toward later rows hides the bar.
                if (previousFirstVisibleItem < firstVisibleItem) {
                    showHeaderView(false);
                    previousActionTime = currTime;
                } else if (previousFirstVisibleItem > firstVisibleItem && (speed > 12 || firstVisibleItem >= 1)) {
                    showHeaderView(true);
                    previousActionTime = currTime;
                }
            }
            // Both values are updated on every change, including changes that fall inside the 800
            // ms pause.
            previousFirstVisibleItem = firstVisibleItem;
            previousEventTime = currTime;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the fling state sets the flag; idle and touch scrolling both clear it.
        if (scrollState != SCROLL_STATE_FLING) {
            flinging = false;
        } else {
            flinging = true;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the static only when it still refers to this object.
        if (_instance == this)
            _instance = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            Intent intThis = getActivity().getIntent();
            // The host intent drives three paths; each path removes its extra, so one intent is
            // handled once per resume.
            int showTab = intThis.getIntExtra("SHOWTAB", -1);
            // SHOWTAB means the screen was opened from another window; only the throttled channel
            // reload runs, not a database load.
            if (showTab >= 0) { // 다른 창에서 콜한경우
                intThis.removeExtra("SHOWTAB");
                reloadChannelList();
            } else if (intThis.getIntExtra("_callActivityResult", 0) == 1) {
                // Another screen saved an activity result in the host intent; it is replayed here
                // through onActivityResult with the same intent as data.
                intThis.removeExtra("_callActivityResult");
                int requestCode = intThis.getIntExtra("requestCode", -1);
                int resultCode = intThis.getIntExtra("resultCode", 0);
                onActivityResult(requestCode, resultCode, intThis);
            } else {
                // Normal resume: reload the tree when needed, hide the group notification and
                // refresh the badges.
                String listParam = intThis
                        .getStringExtra(INTENT_LIST_PARAM);
                intThis.removeExtra(INTENT_LIST_PARAM);
                // Registered on each resume so configuration-driven refresh signals reach
                // refreshUI.
                NMConfiguration.getInstance(getActivity())
                        .setRefreshListener(this);
                if (listParam == null) {
                    // Coming back from a profile popup: reload only when the tree is empty,
                    // re-expand, and return before the badge and notification updates.
                    if (bRefreshNeed == false) {
                        if (manager.getVisibleCount() == 0) { // 현재 메모리에 DB에 저장된 데이터를 로드
                            loadMoimDB(true);
                        }
                        mAdapter.listExpand();
                        return;
                    } else {
                        loadMoimDB(true);
                    }
                } else if (listParam.equals("_updateList")) {
                    // Clears the tree before the reload, although loadMoimDB clears it too.
                    manager.clear();
                    loadMoimDB(true);
                }
                AndroidTools.hideNotify(getActivity(), AndroidTools.DEF_PENDING_MOIM_ID);

                if (NeMoimActivity.getInstance() != null) {
                    NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
                } else {
                    // 최상위가 뮤브드채팅, 채팅뷰
                    AndroidTools.badgeCountUpdate(activityPopup_);
                }
                // Later resumes skip the reload until something sets the flag again.
                bRefreshNeed = false;
                mAdapter.listExpand();
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Replaces the whole options menu with a single item 4444 while this fragment is visible.
        if (isVisible()) {
            menu.clear();
            menu.add(0, 4444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_agenda);

            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (isVisible()) {

            // Item 4444 dumps the Moim, Members, MoimMembers and contactsnamemap tables, one
            // joined query, and contact groups through ToolTip.debugCursor; nothing in the list
            // changes.
            if (item.getItemId() == 4444) {
                Cursor c = null;
                MoimDBAdapter dba=MoimDBAdapter.getInstance(getActivity());

                c = dba.getDatabase().query("Moim", null, null,//
                        null, null, null, null);
                if (c != null) {
                    c.moveToFirst();
                    ToolTip.debugCursor(c);
                }
                c.close();
                c = dba.getDatabase().query("Members", null, null,//
                        null, null, null, null);

                if (c != null) {
                    c.moveToFirst();
                    ToolTip.debugCursor(c);
                }
                c.close();

                c = dba.getDatabase().query("MoimMembers", null, null,//
                        null, null, null, null);

                if (c != null) {
                    c.moveToFirst();
                    ToolTip.debugCursor(c);
                    c.close();
                }
                c = dba.getDatabase().query("contactsnamemap", null, null,//
                        null, null, null, null);

                if (c != null) {
                    c.moveToFirst();
                    ToolTip.debugCursor("contactsnamemap", c, true);
                }
                c.close();

                String qry = "SELECT nm._name,recordid,recordpid FROM members m,contactsnamemap nm  " +
                        "WHERE m.phone='01055550123' AND recordid >0  AND m.recordid=nm._id";


                c = dba.getDatabase().rawQuery(qry, null);
                if (c != null) {
                    c.moveToFirst();
                    ToolTip.debugCursor("query deubug", c, true);
                }
                c.close();


                // Contact groups are read only when both contact permissions are granted.
                boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS);
                boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);

                if (bWRITE_CONTACTS && bREAD_CONTACTS) {

                    ContactUtils c_utils = new ContactUtils(getActivity(), null, null, false);
                    c = c_utils.getGroups(true);

                    ToolTip.debugCursor(c);
                    c.close();
                }

                return true;
            }
            // MENU_ID_NEWMESSAGE joins the phones of checked member nodes (type 2) with ";". A
            // phone already in dup is skipped: checked members A (111), B (222) and A again give
            // "111;222".
            switch (item.getItemId()) {
                case MENU_ID_NEWMESSAGE:
                    HashMap<String, String> dup = new HashMap<String, String>();
                    MoimNodeTV[] selected = mAdapter.getCheckedNode();
                    String targetPhone = "";

                    for (int i = 0, mi = 0; i < selected.length; i++) {
                        if (selected[i]._nodeType == 2
                                && !dup.containsKey(selected[i].getMember()
                                .getPhoneNum())) {
                            // mi counts phones already added, so ";" goes only between entries and
                            // never before the first.
                            if (mi++ > 0) {
                                targetPhone += ";";
                            }

                            targetPhone += selected[i].getMember().getPhoneNum();
                            dup.put(selected[i].getMember().getPhoneNum(), null);
                        }
                    }
                    dup.clear();
                    // With no member phones, a toast is shown and the SMS screen is not opened.
                    if (targetPhone.length() == 0) {
                        String message = getString(R.string.msg_error_select_target_none);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    Intent it = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("smsto:" + targetPhone));
                    startActivity(it);
                    break;
            }
        }
        // Item 4444 returns true before this line; every other item, handled or not, falls through
        // to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Adapter adapter = treeView.getAdapter();
        // getAdapter returns the list's own adapter, which with a header view counts the header
        // row, so info.position lines up with the rows on screen; the header row's item is null
        // and the check below returns.
        selectedNode = (MoimNodeTV) adapter.getItem(info.position);
        if (selectedNode == null) {
            return;
        }
        // Group nodes get the group menu; member nodes get the member menu only when joined (join
        // status 1), registered (UOPK above 0) and not the local account.
        if (selectedNode.getType() == 1) { //groupactivity context menu
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.moim_context_menu, menu);
        } else if (selectedNode.getType() == 2) {
            MenuInflater inflater = getActivity().getMenuInflater();
            MoimMember mm = selectedNode.getMember();
            if (mm.getJoinStatus() == 1
                    && mm.getUOPK() > 0
                    && mm.getUOPK() != NMConfiguration.getInstance(activityPopup_).getUOPK()) {
                inflater.inflate(R.menu.member_context_menu, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bResultSelected = false;
        // Returns false while hidden, so another fragment of the same activity can handle the
        // item.
        if (!isVisible()) {
            return bResultSelected;
        }
        switch (item.getItemId()) {
            // member
            case R.id.frnd_ctxmenu_chat:
                // Both chat items use selectedNode's member; the secure variant requires an
                // unexpired key on that member.
                make1vs1Chat(false);
                break;
            case R.id.frnd_ctxmenu_securechat:
                make1vs1Chat(true);
                break;
            case R.id.frnd_ctxmenu_share:
                // Opens the board writer in new-post mode with share targets built from the
                // selected member.
                Intent i = new Intent(activityPopup_, BoardWriteActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
                i.putExtra("action", 1);
                // selectedNode
                i.putExtra(
                        "targetPks",
                        ProtocolTools.getShareFileTargets(
                                2, null,
                                new BaseMember[]{selectedNode.getMember()}));
                startActivity(i);
                break;
            case R.id.frnd_ctxmenu_board: {
                // Opens the board list as a popup filtered to the selected member's posts by UOPK
                // and name.
                Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 기존 최상위 액티비티를 삭제
                it.putExtra("_isPopup", true);
                it.putExtra("ownerUopk", selectedNode.getMember().getUOPK());
                it.putExtra("ownerName", selectedNode.getMember().getName());
                startActivity(it);
                break;
            }
            case R.id.member_ctxmenu_invite: {//그룹초대보내기
                // The invite goes to the group that is the parent of the selected member node.
                MoimNodeTV parentMoim = manager.getParent(selectedNode);
                MoimMember mm = selectedNode.getMember();
                MoimSecKeysItem tempMoimSecKeysItem = null;
                // A secret group needs its latest key item with a key longer than one byte;
                // otherwise a message is shown and nothing is sent.
                if ("Y".equals(parentMoim.getMoim().isSecret)) { //비밀메세지 그룹
                    tempMoimSecKeysItem = parentMoim.getMoim().getLastSecKeyItem();
                    if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
                        showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_error_notexist_secretkey_groupinvite));
                        break;
                    }
                }
                //초대
                if (mm.getUOPK() > 0) {
                    // One entry "phone;hexname%", the name bytes written as hex. A name whose
                    // bytes are 0x41 0x42 gives "phone;4142%".
                    String addparams = mm.getPhoneNum() + ";"
                            + ByteUtils.toHexString(mm.getName().getBytes())
                            + "%";
                    StringBuilder sbTargetSecret = new StringBuilder();

                    // Current time in seconds, compared with the member's _keyExpire.
                    long curNows4Sec = System.currentTimeMillis() / 1000;
                    // The group key is encrypted for the member only when the group is secret and
                    // the member has an unexpired key; otherwise the secret argument is an empty
                    // string.
                    if ("Y".equals(parentMoim.getMoim().isSecret) && tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null
                            && mm._keyExpire > curNows4Sec && mm._secureKey != null) { //키가 있는 경우만 세팅
                        String moimEncKey = RSATools.encodeMoimKey4Member(mm._secureKey, mm._keyExpire,
                                tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
                        if (moimEncKey != null) {
                            // Secret entry format is "uopk;encryptedKey;keyVersion%".
                            sbTargetSecret.append(mm.getUOPK()).append(";").append(moimEncKey).append(";")
                                    .append(tempMoimSecKeysItem.getSecretKeyVer()).append('%');
                        }
                    }
                    // On Honeycomb and later, requests run on the thread pool executor instead of
                    // the default serial executor, so one slow request does not hold up others;
                    // older platforms use execute, which already runs in parallel there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE),
                                parentMoim.getMoim().getGPK(), addparams, "1", sbTargetSecret.toString());
                    } else {

                        new DoMoimNetWorker(activityPopup_, this, true).execute(
                                Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE),
                                parentMoim.getMoim().getGPK(), addparams, "1", sbTargetSecret.toString());
                    }
                } else {
                    String inviteMsg = getString(R.string.msg_invite);
                    // Members without an account are invited by SMS with the generic invite text.
                    AndroidTools.sendSMSTO(getActivity(), mm.getPhoneNum(), inviteMsg);
                }
                break;
            }
            // 내보내기
            case R.id.member_ctxmenu_withdraw: {
                // Removal request for one member: the parent group's GPK and a "uopk;phone" entry.
                // The reply is handled in updateUI under IMODE_MOIM_WITHDRAW_MEMBER.
                MoimNodeTV parentMoim = manager.getParent(selectedNode);
                String targetUsers = selectedNode.getMember().getUOPK() + ";"
                        + selectedNode.getMember().getPhoneNum();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER),
                            parentMoim.getMoim().getGPK(), targetUsers);
                } else {
                    new DoMoimNetWorker(activityPopup_, this, true).execute(
                            Integer.toString(MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER),
                            parentMoim.getMoim().getGPK(), targetUsers);
                }
                break;

            }
            case R.id.member_ctxmenu_profile: {
                // Same profile popup as a member tap, fixed to mode 7 without the status-50
                // switch.
                Intent intent = new Intent(getActivity(), PopviewProfileActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 기존 최상위 액티비티를 삭제
                intent.putExtra("viewMODE", 7);
                intent.putExtra("viewID", selectedNode.getMember().getId());
                startActivityForResult(intent, POPVIEW_PROFILE);
                break;
            }
            //그룹채팅
            //'일반' : 특이사항 없음
            // '해지신청':채팅가능
            //'참여신청' :접근권한요청단계(즉각 채팅불가)
            case R.id.moim_ctxmenu_groupchat: {
                // Before the member list is read, the adapter queries the group's members into the
                // tree when they are not loaded yet.
                if (selectedNode.isQueryChild == false) {// 멤버가 채워졌는지, 멤버가 채워졌어도 로컬의 정보로 변경
                    mAdapter.queryMoimMembers(selectedNode);
                    manager.collapseChildren(selectedNode); // 멤버의 상태(그룹을 나감 등) 로컬에서 확인할수 있도록 close 한다.
                }
                // The children of the group node are its member nodes after the query above.
                List<MoimNodeTV> membersNode = manager.getChildren(selectedNode);

                ArrayList<BaseMember> chatMembers = new ArrayList<>();
                for (MoimNodeTV node : membersNode) {
                    MoimMember mm = node.getMember();
                    // Chat members are those isMemberJoinsInGroup counts as joined, minus the
                    // local account.
                    if (MoimMember.isMemberJoinsInGroup(mm.getJoinStatus(), mm.getStatus())
                            && mm.getUOPK() != NMConfiguration.getInstance(getActivity()).getUOPK()) {
                        chatMembers.add(mm);
                    }
                }
                // With nobody to chat with, a message is shown and true is returned without
                // calling the superclass.
                if (chatMembers.size() == 0) {
                    AndroidTools.showCustomDialog(getActivity(), 9001, getString(R.string.msg_error_chat_join_user_none));
                    return true;
                }
                boolean bSecureChat = false;
                MoimSecKeysItem tempMoimSecKeysItem = null;
                // A secret group opens a secure chat with its latest key item; a missing or
                // too-short key stops here with a message.
                if ("Y".equals(selectedNode.getMoim().isSecret)) {
                    tempMoimSecKeysItem = selectedNode.getMoim().getLastSecKeyItem();
                    if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null
                            || tempMoimSecKeysItem.getSecretKey().length <= 1) {
                        AndroidTools.showCustomDialog(getActivity(), 9001,
                                getString(R.string.msg_error_notexist_secretkey_groupchat));
                        return true;
                    }
                    bSecureChat = true;
                }
                // The chat room is looked up by the group's GPK, so the group chat reuses one room
                // per group.
                long roomID;
                if (bSecureChat == false) {
                    MoimInfo moimInfo = selectedNode.getMoim();
                    roomID = ChatDataManager.getInstance(getActivity()).getRoomIDByGPK(moimInfo.getGPK());
                    ChatTools.startChatView(getActivity(), roomID, moimInfo.getTitle(), chatMembers,
                            1, 1, false, moimInfo.getGPK());
                } else {//그룹비밀채팅
                    roomID = ChatDataManager.getInstance(getActivity()).getRoomIDByGPK(selectedNode.getMoim().getGPK());
                    ChatTools.startChatView(getActivity(), roomID, selectedNode.getMoim().getTitle(), chatMembers,
                            1, 1, true, selectedNode.getMoim().getGPK(),
                            tempMoimSecKeysItem);
                }
                break;
            }
            //그룹 공유 선택목록보내기
            case R.id.moim_ctxmenu_share: {
                // Opens the board writer in new-post mode for the selected group.
                Intent it = new Intent(getActivity(), BoardWriteActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
                it.putExtra("moimInfo", selectedNode.getMoim());
                startActivity(it);
                break;
            }
            case R.id.moim_ctxmenu_board:
                // Opens the group's board list as a popup.
                Intent itTmp = new Intent(getActivity(), BoardListViewLmActivity.class);
                itTmp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 기존 최상위 액티비티를 삭제
                itTmp.putExtra("_isPopup", true);
                itTmp.putExtra("moimInfo", selectedNode.getMoim());
                startActivity(itTmp);
                break;
            case R.id.moim_ctxmenu_calendar:
                // Opens the calendar in group view for the selected group.
                startActivity(new Intent(getActivity(), MoimCalendarActivity.class)
                        .putExtra("_view_type", MoimCalendarActivity.VIEW_TYPE_MOIM).putExtra("_moimInfo", selectedNode.getMoim()));
                break;
            default:
                break;
        }
        // Every case that does not return early ends here, so the value comes from the superclass.
        bResultSelected = super.onContextItemSelected(item);
        return bResultSelected;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Also reached from onResume when another screen stored a result in the host intent.
        super.onActivityResult(requestCode, resultCode, intent);

        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            // Request code 6 equals POPVIEW_PROFILE. Action 5 opens the settings profile screen
            // through checkLock and marks the tree for reload; actions 2, 1 and 3 call, chat with,
            // or text the member in selectedNode.
            if (requestCode == 6) {// 프로파일보기
                int action = intent.getIntExtra("action", 0);
                if (action == 5) {
                    bRefreshNeed = true;
                    NMConfiguration.getInstance(activity).checkLock(activity, null,
                            "com.melrenia.nearbig.setting.SettingProfileActivity",
                            -1, false);
                } else if (selectedNode != null) {
                    if (action == 2) {
                        Intent i = new Intent(Intent.ACTION_CALL,
                                Uri.parse("tel:"
                                        + selectedNode.getMember().getPhoneNum()));
                        startActivity(i);
                    } else if (action == 1) {
                        make1vs1Chat(false);
                    } else if (action == 3) {
                        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                                + selectedNode.getMember().getPhoneNum()));
                        startActivity(it);
                    }
                }
            } else if (requestCode == POPVIEW_ADDMOIMUSER) {
                // The selected members are read from the host activity's intent extra _selItems.
                addMemberList = getActivity().getIntent().getParcelableArrayListExtra("_selItems");
                StringBuilder sb = new StringBuilder();
                if (addMemberList != null && addMemberList.size() > 0) {
                    _progressDlg = new ProgressDialog(activityPopup_);
                    _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    _progressDlg.setMessage(getString(R.string.msg_common_member_checking));
                    _progressDlg.setIndeterminate(false);
                    // The spinner stays up until updateUI receives the command-121 result and
                    // dismisses it, or until the secret key check below fails.
                    _progressDlg.show();

                    StringBuilder sbTargetSecret = new StringBuilder();
                    long curNows4Sec = System.currentTimeMillis() / 1000;
                    MoimSecKeysItem tempMoimSecKeysItem = null;
                    // A secret group without a usable latest key closes the spinner, shows a
                    // message and sends nothing.
                    if ("Y".equals(selectedNode.getMoim().isSecret)) {
                        tempMoimSecKeysItem = selectedNode.getMoim().getLastSecKeyItem();
                        if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
                            _progressDlg.dismiss();
                            showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_error_notexist_secretkey_groupinvite));
                            return;
                        }
                    }

                    // 이미 그룹 멤버인 사용자는 목록에서 제외한다.
                    int mi = 0;
                    MoimDBAdapter dba=MoimDBAdapter.getInstance(getActivity());
                    // Entries that are already members are removed in place, and i is stepped back
                    // so the element that moves into slot i is checked next. With [X, Y] and X a
                    // member, X is removed, i goes back to -1 and then to 0, and Y is checked.
                    for (int i = 0; i < addMemberList.size(); i++) {
                        BaseMember c = (BaseMember) addMemberList.get(i);

                        if (dba.isMoimMember(selectedNode.getId(), c.getId()) == true) {
                            addMemberList.remove(i);
                            i--;
                            continue;
                        }
                        // '%' goes only between entries here, so two people give
                        // "p1;hex1%p2;hex2", without the trailing '%' the single invite adds.
                        if (mi++ > 0) {
                            sb.append('%');
                        }
                        sb.append(c.getPhoneNum()).append(';').append(ByteUtils.toHexString(c.getName().getBytes()));

                        // Only registered people with an unexpired key get an encrypted group key
                        // entry.
                        if (c.getUOPK() > 0 && "Y".equals(selectedNode.getMoim().isSecret)
                                && tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null
                                && c._keyExpire > curNows4Sec && c._secureKey != null) { //키가 있는 경우만 세팅
                            String moimEncKey = RSATools.encodeMoimKey4Member(c._secureKey, c._keyExpire,
                                    tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
                            if (moimEncKey != null) {
                                sbTargetSecret.append(c.getUOPK()).append(";").append(moimEncKey).append(";")
                                        .append(tempMoimSecKeysItem.getSecretKeyVer()).append('%');
                            }
                        }
                    }

                    String members = sb.toString();
                    Log.d(MoimListFragment.class.getSimpleName(), "addNewMember:" + members);

                    // "0" is sent here where the single invite sends "1"; the reply comes back to
                    // updateUI under IMODE_MOIM_ADD_MEMBER, which closes the spinner.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DoMoimNetWorker(activityPopup_, MoimListFragment.this, true)
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER),
                                        selectedNode.getMoim().getGPK(), members, "0", sbTargetSecret.toString());
                    } else {
                        new DoMoimNetWorker(activityPopup_, MoimListFragment.this, true)
                                .execute(Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER),
                                        selectedNode.getMoim().getGPK(), members, "0", sbTargetSecret.toString());
                    }
                }
            } else if (requestCode == EMAIL_ASKREGISTER) { //전화번호 등록 이메일 로그인 상황에서 전화번호를 설정할 경우
                // Once the register screen has changed the reg type away from 1, the fixed prompt
                // is removed from the bar and the floating prompt is hidden.
                if (NMConfiguration.getInstance(activityPopup_).getRegType() != 1) {
                    if (_buttonLayout != null && layoutEmail4Fixed != null) {
                        _buttonLayout.removeView(layoutEmail4Fixed);
                        layoutEmail4Fixed = null;
                    }
                    if (layoutEmail4Float != null) {
                        layoutEmail4Float.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Screen mode 2 forces landscape and mode 1 portrait in the configuration passed on; other
        // modes leave the orientation unchanged.
        NMConfiguration conf = NMConfiguration.getInstance(getActivity());
        if (conf.getScreenMode() == 2) {
            newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        } else if (conf.getScreenMode() == 1) {
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        super.onConfigurationChanged(newConfig);
    }

    protected void showCustomDialog(int id, String... strData) {
        Dialog dialog = null;
        switch (id) {
            // Group info dialog built from selectedNode. Join and reject both send
            // IMODE_MOIM_SET_PENDINGMOIM, with "0" for join and "1" for reject.
            case DIALOG_ID_MOIMINFOVIEW:
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(activityPopup_);
                customBuilder.setTitle(R.string.lb_common_groupinfo)
                        .setMessage(
                                selectedNode.getMoim().getDetailText(getActivity()))
                        .setPositiveButton(R.string.lb_common_join,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        // pendMoimStatus is set before the request starts, so
                                        // updateUI knows which answer it is reading when the reply
                                        // comes.
                                        pendMoimStatus = 0;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            new DoMoimNetWorker(getActivity(),
                                                    MoimListFragment.this, true)
                                                    .executeOnExecutor(
                                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                                            Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM),
                                                            selectedNode.getMoim()
                                                                    .getGPK(), "0");
                                        } else {
                                            new DoMoimNetWorker(getActivity(),
                                                    MoimListFragment.this, true)
                                                    .execute(
                                                            Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM),
                                                            selectedNode.getMoim()
                                                                    .getGPK(), "0");
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.lb_moim_reject,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        pendMoimStatus = 1;
                                        // Same request as the join button, with "1" to reject and
                                        // pendMoimStatus 1.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            new DoMoimNetWorker(getActivity(),
                                                    MoimListFragment.this, true)
                                                    .executeOnExecutor(
                                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                                            Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM),
                                                            selectedNode.getMoim()
                                                                    .getGPK(), "1");
                                        } else {
                                            new DoMoimNetWorker(getActivity(),
                                                    MoimListFragment.this, true)
                                                    .execute(
                                                            Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM),
                                                            selectedNode.getMoim()
                                                                    .getGPK(), "1");
                                        }
                                    }
                                });
                dialog = customBuilder.create();
                break;
            case DIALOG_ID_MSGVIEW:
                // The message is the first extra argument; callers of this id always pass one.
                String msg = strData[0];
                customBuilder = new CustomDialog.Builder(activityPopup_);
                customBuilder.setTitle(R.string.lb_common_group).setMessage(msg)
                        .setPositiveButton(getString(R.string.lb_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                });
                dialog = customBuilder.create();
                break;
        }

        // An unknown id leaves dialog null and nothing is shown.
        if (dialog != null) {
            dialog.show();
        }
    }


    /**
     * Rebuilds the whole tree from the database. Each row goes into one or more section lists, and
     * then each non-empty section becomes a header with group children. With bLoadData false the
     * tree is only cleared.
     */
    public void loadMoimDB(boolean bLoadData) {

        // The first-run banner is hidden once firstWorkJob reaches 4.
        if (_bShowFirstJobIng) {
            int fwj = PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0);
            if (fwj >= 4) {
                _bShowFirstJobIng = false;
                getView().findViewById(R.id.layout_ing).setVisibility(View.GONE);
            }
        }

        // When the fragment is not attached, the reload is deferred to onResume and the tree keeps
        // its old contents.
        if (isAdded() == false) {
            bRefreshNeed = true;
            return;
        }
        // treeBuilder must be recreated after clear so its sequence of top-level nodes starts
        // empty.
        manager.clear();
        treeBuilder = new TreeBuilder<MoimNodeTV>(manager);
        if (bLoadData == true) {
            MoimDBAdapter dba = MoimDBAdapter.getInstance(activityPopup_);
            Cursor mDBCursor;
            boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.WRITE_CONTACTS);
            boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.READ_CONTACTS);

            // The fetch variant depends on whether both contact permissions are granted.
            if (bWRITE_CONTACTS && bREAD_CONTACTS) {
                mDBCursor = dba.fetchMoims(61);
            } else {
                mDBCursor = dba.fetchMoims(62);
            }

            // Columns are read by fixed index 0 to 32, so the order must match the query behind
            // fetchMoims.
            mDBCursor.moveToFirst();
            long id;
            String gpk;
            String title;
            String memo;
            long ouopk;
            String own;
            String owp;
            int memCnt;
            int acpMemCnt;
            long photoId;
            int follow, bookmark, addmemtype;
            int allowSearch, shareJoinType, hasGPS;
            String sharePassword, sharePasswordHint, locName, wifiMac, wifiSsid, isSecret;
            double latitude, longitude;
            int reqMemCnt, reqRejectMemCnt;
            long moimCopk;
            int moimType, cgsType;
            MoimInfo minfo;
            long createTime;
            int newReqMemberCnt;
            String linkedCompanyName;
            Hashtable<String, ArrayList<MoimInfo>> linkedCompanyMoim;

            ArrayList<MoimInfo> moimListBK, moimListFW, moimList, moimListOem;
            ArrayList<MoimInfo> moimListOnoffmix, moimListChannel, moimListShared;
            int status;
            moimListBK = new ArrayList<MoimInfo>();
            moimListFW = new ArrayList<MoimInfo>();
            moimList = new ArrayList<MoimInfo>();
            moimListOem = new ArrayList<MoimInfo>();
            moimListOnoffmix = new ArrayList<MoimInfo>();
            moimListChannel = new ArrayList<MoimInfo>();
            moimListShared = new ArrayList<MoimInfo>();

            linkedCompanyMoim = new Hashtable<String, ArrayList<MoimInfo>>();
            long lastViewNotiSeq = 0;
            int noViewNotiCnt = 0;
            String lastNotiTitle = "";
            ArrayList<MoimSecKeysItem> arrMoimSecKeys;
            while (mDBCursor.isAfterLast() == false) {
                id = mDBCursor.getLong(0);
                gpk = mDBCursor.getString(1);
                status = mDBCursor.getInt(2);
                title = mDBCursor.getString(3);
                memo = mDBCursor.getString(4);
                ouopk = mDBCursor.getLong(5);
                own = mDBCursor.getString(6);
                owp = mDBCursor.getString(7);
                memCnt = mDBCursor.getInt(8);
                // Negative member counts from the database are shown as 0.
                if (memCnt < 0) {
                    memCnt = 0;
                }
                acpMemCnt = mDBCursor.getInt(9);
                if (acpMemCnt < 0) {
                    acpMemCnt = 0;
                }
                // A null photo column becomes -1.
                if (mDBCursor.isNull(10)) {
                    photoId = -1;
                } else {
                    photoId = mDBCursor.getLong(10);
                }
                follow = mDBCursor.getInt(11);
                bookmark = mDBCursor.getInt(12);
                addmemtype = mDBCursor.getInt(13);
                allowSearch = mDBCursor.getInt(14);
                shareJoinType = mDBCursor.getInt(15);
                sharePassword = mDBCursor.getString(16);
                sharePasswordHint = mDBCursor.getString(17);
                hasGPS = mDBCursor.getInt(18);
                latitude = mDBCursor.getDouble(19);
                longitude = mDBCursor.getDouble(20);
                locName = mDBCursor.getString(21);
                reqMemCnt = mDBCursor.getInt(22);
                reqRejectMemCnt = mDBCursor.getInt(23);
                wifiMac = mDBCursor.getString(24);
                wifiSsid = mDBCursor.getString(25);
                moimCopk = mDBCursor.getLong(26);
                moimType = mDBCursor.getInt(27);
                cgsType = mDBCursor.getInt(28);
                isSecret = mDBCursor.getString(29);
                createTime = mDBCursor.getLong(30) / 1000;
                linkedCompanyName = mDBCursor.getString(31);
                newReqMemberCnt = mDBCursor.getInt(32);

                // Secret key lists are loaded only for secret groups and shared by every copy of
                // that group's MoimInfo.
                if ("Y".equals(isSecret)) {
                    arrMoimSecKeys = MoimTools.getMoimSecretKeysArrayList(activityPopup_, id);
                } else {
                    arrMoimSecKeys = null;
                }

                // Linked groups with this one copk go to their own section; follow, bookmark and
                // search flags add more copies to the other lists.
                if (moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_LINKED && moimCopk == 2975L) { //온앤오프믹스
                    // Each section gets its own MoimInfo object for the same row, so a group shown
                    // in several sections has a separate node and object in each.
                    minfo =
                            new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                    minfo.addmemType = addmemtype;
                    minfo.follow = follow;
                    minfo.bookmark = bookmark;
                    minfo.allowSearch = allowSearch;
                    minfo.shareJoinType = shareJoinType;
                    minfo.sharePassword = sharePassword;
                    minfo.sharePasswordHint = sharePasswordHint;
                    minfo.hasGPS = hasGPS;
                    minfo.latitude = latitude;
                    minfo.longitude = longitude;
                    minfo.locName = locName;
                    minfo.reqMemberCnt = reqMemCnt;
                    minfo.reqRejectCnt = reqRejectMemCnt;
                    minfo.wifiMac = wifiMac;
                    minfo.wifiSsid = wifiSsid;
                    minfo.moimCopk = moimCopk;
                    minfo.moimType = moimType;
                    minfo.cgsType = cgsType;
                    minfo.isSecret = isSecret;
                    minfo.createTime = createTime;
                    minfo.linkedCompanyName = linkedCompanyName;
                    minfo.newReqMemberCnt = newReqMemberCnt;
                    minfo.setSecKeys(arrMoimSecKeys);
                    moimListOnoffmix.add(minfo);

                    // Follow and bookmark are independent, so one row can be copied into both
                    // lists.
                    if (follow == 1 || bookmark == 1) {
                        if (follow == 1) {
                            minfo =
                                    new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                            minfo.addmemType = addmemtype;
                            minfo.follow = follow;
                            minfo.bookmark = bookmark;
                            minfo.allowSearch = allowSearch;
                            minfo.shareJoinType = shareJoinType;
                            minfo.sharePassword = sharePassword;
                            minfo.sharePasswordHint = sharePasswordHint;
                            minfo.hasGPS = hasGPS;
                            minfo.latitude = latitude;
                            minfo.longitude = longitude;
                            minfo.locName = locName;
                            minfo.reqMemberCnt = reqMemCnt;
                            minfo.reqRejectCnt = reqRejectMemCnt;
                            minfo.wifiMac = wifiMac;
                            minfo.wifiSsid = wifiSsid;
                            minfo.moimCopk = moimCopk;
                            minfo.moimType = moimType;
                            minfo.cgsType = cgsType;
                            minfo.isSecret = isSecret;
                            minfo.createTime = createTime;
                            minfo.linkedCompanyName = linkedCompanyName;
                            minfo.newReqMemberCnt = newReqMemberCnt;
                            minfo.setSecKeys(arrMoimSecKeys);
                            moimListFW.add(minfo);
                        }
                        if (bookmark == 1) {
                            minfo =
                                    new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                            minfo.addmemType = addmemtype;
                            minfo.follow = follow;
                            minfo.bookmark = bookmark;
                            minfo.allowSearch = allowSearch;
                            minfo.shareJoinType = shareJoinType;
                            minfo.sharePassword = sharePassword;
                            minfo.sharePasswordHint = sharePasswordHint;
                            minfo.hasGPS = hasGPS;
                            minfo.latitude = latitude;
                            minfo.longitude = longitude;
                            minfo.locName = locName;
                            minfo.reqMemberCnt = reqMemCnt;
                            minfo.reqRejectCnt = reqRejectMemCnt;
                            minfo.wifiMac = wifiMac;
                            minfo.wifiSsid = wifiSsid;
                            minfo.moimCopk = moimCopk;
                            minfo.moimType = moimType;
                            minfo.cgsType = cgsType;
                            minfo.isSecret = isSecret;
                            minfo.createTime = createTime;
                            minfo.linkedCompanyName = linkedCompanyName;
                            minfo.newReqMemberCnt = newReqMemberCnt;
                            minfo.setSecKeys(arrMoimSecKeys);
                            moimListBK.add(minfo);
                        }
                    }
                    // Searchable groups are also copied into moimListShared.
                    if (allowSearch == 1) {
                        minfo =
                                new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                        minfo.addmemType = addmemtype;
                        minfo.follow = follow;
                        minfo.bookmark = bookmark;
                        minfo.allowSearch = allowSearch;
                        minfo.shareJoinType = shareJoinType;
                        minfo.sharePassword = sharePassword;
                        minfo.sharePasswordHint = sharePasswordHint;
                        minfo.hasGPS = hasGPS;
                        minfo.latitude = latitude;
                        minfo.longitude = longitude;
                        minfo.locName = locName;
                        minfo.reqMemberCnt = reqMemCnt;
                        minfo.reqRejectCnt = reqRejectMemCnt;
                        minfo.wifiMac = wifiMac;
                        minfo.wifiSsid = wifiSsid;
                        minfo.moimCopk = moimCopk;
                        minfo.moimType = moimType;
                        minfo.cgsType = cgsType;
                        minfo.isSecret = isSecret;
                        minfo.createTime = createTime;
                        minfo.linkedCompanyName = linkedCompanyName;
                        minfo.newReqMemberCnt = newReqMemberCnt;
                        minfo.setSecKeys(arrMoimSecKeys);
                        moimListShared.add(minfo);
                    }
                } else if (moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_LINKED) { //신규 연계 그룹(온오프믹스 제외)
                    // Other linked groups are grouped per company by the key "name|copk"; for the
                    // name N and copk 12 the key is "N|12".
                    minfo =
                            new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                    minfo.addmemType = addmemtype;
                    minfo.follow = follow;
                    minfo.bookmark = bookmark;
                    minfo.allowSearch = allowSearch;
                    minfo.shareJoinType = shareJoinType;
                    minfo.sharePassword = sharePassword;
                    minfo.sharePasswordHint = sharePasswordHint;
                    minfo.hasGPS = hasGPS;
                    minfo.latitude = latitude;
                    minfo.longitude = longitude;
                    minfo.locName = locName;
                    minfo.reqMemberCnt = reqMemCnt;
                    minfo.reqRejectCnt = reqRejectMemCnt;
                    minfo.wifiMac = wifiMac;
                    minfo.wifiSsid = wifiSsid;
                    minfo.moimCopk = moimCopk;
                    minfo.moimType = moimType;
                    minfo.cgsType = cgsType;
                    minfo.isSecret = isSecret;
                    minfo.createTime = createTime;
                    minfo.linkedCompanyName = linkedCompanyName;
                    minfo.newReqMemberCnt = newReqMemberCnt;
                    minfo.setSecKeys(arrMoimSecKeys);

                    String tempOrderKey = minfo.linkedCompanyName + "|" + minfo.moimCopk;

                    // The first group for a key creates its list, and later groups append to it.
                    if (linkedCompanyMoim.containsKey(tempOrderKey)) {
                        linkedCompanyMoim.get(tempOrderKey).add(minfo);
                    } else {
                        ArrayList<MoimInfo> tempArrayMoim = new ArrayList<>();
                        tempArrayMoim.add(minfo);
                        linkedCompanyMoim.put(tempOrderKey, tempArrayMoim);
                    }

                    // Copies go to the follow and bookmark lists the same way as in the branch
                    // above.
                    if (follow == 1 || bookmark == 1) {
                        if (follow == 1) {
                            minfo =
                                    new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                            minfo.addmemType = addmemtype;
                            minfo.follow = follow;
                            minfo.bookmark = bookmark;
                            minfo.allowSearch = allowSearch;
                            minfo.shareJoinType = shareJoinType;
                            minfo.sharePassword = sharePassword;
                            minfo.sharePasswordHint = sharePasswordHint;
                            minfo.hasGPS = hasGPS;
                            minfo.latitude = latitude;
                            minfo.longitude = longitude;
                            minfo.locName = locName;
                            minfo.reqMemberCnt = reqMemCnt;
                            minfo.reqRejectCnt = reqRejectMemCnt;
                            minfo.wifiMac = wifiMac;
                            minfo.wifiSsid = wifiSsid;
                            minfo.moimCopk = moimCopk;
                            minfo.moimType = moimType;
                            minfo.cgsType = cgsType;
                            minfo.isSecret = isSecret;
                            minfo.createTime = createTime;
                            minfo.linkedCompanyName = linkedCompanyName;
                            minfo.newReqMemberCnt = newReqMemberCnt;
                            minfo.setSecKeys(arrMoimSecKeys);
                            moimListFW.add(minfo);
                        }
                        if (bookmark == 1) {
                            minfo =
                                    new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                            minfo.addmemType = addmemtype;
                            minfo.follow = follow;
                            minfo.bookmark = bookmark;
                            minfo.allowSearch = allowSearch;
                            minfo.shareJoinType = shareJoinType;
                            minfo.sharePassword = sharePassword;
                            minfo.sharePasswordHint = sharePasswordHint;
                            minfo.hasGPS = hasGPS;
                            minfo.latitude = latitude;
                            minfo.longitude = longitude;
                            minfo.locName = locName;
                            minfo.reqMemberCnt = reqMemCnt;
                            minfo.reqRejectCnt = reqRejectMemCnt;
                            minfo.wifiMac = wifiMac;
                            minfo.wifiSsid = wifiSsid;
                            minfo.moimCopk = moimCopk;
                            minfo.moimType = moimType;
                            minfo.cgsType = cgsType;
                            minfo.isSecret = isSecret;
                            minfo.createTime = createTime;
                            minfo.linkedCompanyName = linkedCompanyName;
                            minfo.newReqMemberCnt = newReqMemberCnt;
                            minfo.setSecKeys(arrMoimSecKeys);
                            moimListBK.add(minfo);
                        }
                    }
                    // Searchable linked groups are also copied into moimListShared.
                    if (allowSearch == 1) {
                        minfo =
                                new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                        minfo.addmemType = addmemtype;
                        minfo.follow = follow;
                        minfo.bookmark = bookmark;
                        minfo.allowSearch = allowSearch;
                        minfo.shareJoinType = shareJoinType;
                        minfo.sharePassword = sharePassword;
                        minfo.sharePasswordHint = sharePasswordHint;
                        minfo.hasGPS = hasGPS;
                        minfo.latitude = latitude;
                        minfo.longitude = longitude;
                        minfo.locName = locName;
                        minfo.reqMemberCnt = reqMemCnt;
                        minfo.reqRejectCnt = reqRejectMemCnt;
                        minfo.wifiMac = wifiMac;
                        minfo.wifiSsid = wifiSsid;
                        minfo.moimCopk = moimCopk;
                        minfo.moimType = moimType;
                        minfo.cgsType = cgsType;
                        minfo.isSecret = isSecret;
                        minfo.createTime = createTime;
                        minfo.linkedCompanyName = linkedCompanyName;
                        minfo.newReqMemberCnt = newReqMemberCnt;
                        minfo.setSecKeys(arrMoimSecKeys);
                        moimListShared.add(minfo);
                    }
                } else if (moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL
                        || moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS) {
                    //수신전용 그룹은 어차피 그룹멤버 정보 업놁다.
                    //참여는 했으나 수신전용목록이 빈값인경우 -> 공개 그룹인데 수신전용이 빈값이면 관리자가 프로 입장에서 안넣은경우
                    //참여신청상태일때는 참여그룹에 표시하지 않는다.
                    if (status != MoimDBAdapter.MoimColumns.STATUS_ACCEPTED
                            && moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS
                            && cgsType == MoimDBAdapter.MoimColumns.CGSTYPE_HIDDEN) {
                        // Hidden channel-plus rows that are not accepted are skipped; moving the
                        // cursor before continue is required, or the loop would read the same row
                        // forever.
                        mDBCursor.moveToNext();
                        continue;
                    }

                    // Plain channels carry the last viewed notice sequence, the unread count and
                    // the last notice title. Any failure, such as a number that does not parse,
                    // resets them to 0, 0 and an empty string.
                    if (moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL) {
                        try {
                            String[] lastViewNotiSeqAndNewCntAndTitle =
                                    MoimDataManager.getInstance(activityPopup_)
                                            .getLastViewNotiSeqAndNewCntAndTitle4Moim(id);
                            lastViewNotiSeq = Long.parseLong(lastViewNotiSeqAndNewCntAndTitle[0]);
                            noViewNotiCnt = Integer
                                    .parseInt(lastViewNotiSeqAndNewCntAndTitle[1]);
                            lastNotiTitle = lastViewNotiSeqAndNewCntAndTitle[2];
                        } catch (Exception e) {
                            lastViewNotiSeq = 0;
                            noViewNotiCnt = 0;
                            lastNotiTitle = "";
                        }
                    } else {
                        lastViewNotiSeq = 0;
                        noViewNotiCnt = 0;
                        lastNotiTitle = "";
                    }

                    minfo =
                            new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                    minfo.addmemType = addmemtype;
                    minfo.follow = follow;
                    minfo.bookmark = bookmark;
                    minfo.allowSearch = allowSearch;
                    minfo.shareJoinType = shareJoinType;
                    minfo.sharePassword = sharePassword;
                    minfo.sharePasswordHint = sharePasswordHint;
                    minfo.hasGPS = hasGPS;
                    minfo.latitude = latitude;
                    minfo.longitude = longitude;
                    minfo.locName = locName;
                    minfo.reqMemberCnt = reqMemCnt;
                    minfo.reqRejectCnt = reqRejectMemCnt;
                    minfo.wifiMac = wifiMac;
                    minfo.wifiSsid = wifiSsid;
                    minfo.moimCopk = moimCopk;
                    minfo.moimType = moimType;
                    minfo.cgsType = cgsType;
                    minfo.lastViewNotiSeq = lastViewNotiSeq;
                    minfo.noViewNotiCnt = noViewNotiCnt;
                    minfo.lastNotiTitle = lastNotiTitle;
                    minfo.isSecret = isSecret;
                    minfo.createTime = createTime;
                    minfo.linkedCompanyName = linkedCompanyName;
                    minfo.newReqMemberCnt = newReqMemberCnt;
                    minfo.setSecKeys(arrMoimSecKeys);
                    // Every channel row that is not skipped goes into moimListChannel whatever its
                    // status; the follow and bookmark copies below require the accepted status.
                    moimListChannel.add(minfo);

                    if (status == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED
                            && (follow == 1 || bookmark == 1)) {
                        if (follow == 1) {
                            minfo =
                                    new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                            minfo.addmemType = addmemtype;
                            minfo.follow = follow;
                            minfo.bookmark = bookmark;
                            minfo.allowSearch = allowSearch;
                            minfo.shareJoinType = shareJoinType;
                            minfo.sharePassword = sharePassword;
                            minfo.sharePasswordHint = sharePasswordHint;
                            minfo.hasGPS = hasGPS;
                            minfo.latitude = latitude;
                            minfo.longitude = longitude;
                            minfo.locName = locName;
                            minfo.reqMemberCnt = reqMemCnt;
                            minfo.reqRejectCnt = reqRejectMemCnt;
                            minfo.wifiMac = wifiMac;
                            minfo.wifiSsid = wifiSsid;
                            minfo.moimCopk = moimCopk;
                            minfo.moimType = moimType;
                            minfo.cgsType = cgsType;
                            minfo.lastViewNotiSeq = lastViewNotiSeq;
                            minfo.noViewNotiCnt = noViewNotiCnt;
                            minfo.lastNotiTitle = lastNotiTitle;
                            minfo.isSecret = isSecret;
                            minfo.createTime = createTime;
                            minfo.linkedCompanyName = linkedCompanyName;
                            minfo.newReqMemberCnt = newReqMemberCnt;
                            minfo.setSecKeys(arrMoimSecKeys);
                            moimListFW.add(minfo);
                        }
                        if (bookmark == 1) {
                            minfo =
                                    new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                            minfo.addmemType = addmemtype;
                            minfo.follow = follow;
                            minfo.bookmark = bookmark;
                            minfo.allowSearch = allowSearch;
                            minfo.shareJoinType = shareJoinType;
                            minfo.sharePassword = sharePassword;
                            minfo.sharePasswordHint = sharePasswordHint;
                            minfo.hasGPS = hasGPS;
                            minfo.latitude = latitude;
                            minfo.longitude = longitude;
                            minfo.locName = locName;
                            minfo.reqMemberCnt = reqMemCnt;
                            minfo.reqRejectCnt = reqRejectMemCnt;
                            minfo.wifiMac = wifiMac;
                            minfo.wifiSsid = wifiSsid;
                            minfo.moimCopk = moimCopk;
                            minfo.moimType = moimType;
                            minfo.cgsType = cgsType;
                            minfo.lastViewNotiSeq = lastViewNotiSeq;
                            minfo.noViewNotiCnt = noViewNotiCnt;
                            minfo.lastNotiTitle = lastNotiTitle;
                            minfo.isSecret = isSecret;
                            minfo.createTime = createTime;
                            minfo.linkedCompanyName = linkedCompanyName;
                            minfo.newReqMemberCnt = newReqMemberCnt;
                            minfo.setSecKeys(arrMoimSecKeys);
                            moimListBK.add(minfo);
                        }
                    }
                } else if (status == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED
                        || status == MoimDBAdapter.MoimColumns.STATUS_NOACTIVATE) {
                    // Plain groups that are accepted or not yet active go into the main group
                    // section.
                    minfo =
                            new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                    minfo.addmemType = addmemtype;
                    minfo.follow = follow;
                    minfo.bookmark = bookmark;
                    minfo.allowSearch = allowSearch;
                    minfo.shareJoinType = shareJoinType;
                    minfo.sharePassword = sharePassword;
                    minfo.sharePasswordHint = sharePasswordHint;
                    minfo.hasGPS = hasGPS;
                    minfo.latitude = latitude;
                    minfo.longitude = longitude;
                    minfo.locName = locName;
                    minfo.reqMemberCnt = reqMemCnt;
                    minfo.reqRejectCnt = reqRejectMemCnt;
                    minfo.wifiMac = wifiMac;
                    minfo.wifiSsid = wifiSsid;
                    minfo.moimCopk = moimCopk;
                    minfo.moimType = moimType;
                    minfo.cgsType = cgsType;
                    minfo.isSecret = isSecret;
                    minfo.createTime = createTime;
                    minfo.linkedCompanyName = linkedCompanyName;
                    minfo.newReqMemberCnt = newReqMemberCnt;
                    minfo.setSecKeys(arrMoimSecKeys);
                    moimList.add(minfo);

                    if (follow == 1 || bookmark == 1) {
                        if (follow == 1) {
                            minfo =
                                    new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                            minfo.addmemType = addmemtype;
                            minfo.follow = follow;
                            minfo.bookmark = bookmark;
                            minfo.allowSearch = allowSearch;
                            minfo.shareJoinType = shareJoinType;
                            minfo.sharePassword = sharePassword;
                            minfo.sharePasswordHint = sharePasswordHint;
                            minfo.hasGPS = hasGPS;
                            minfo.latitude = latitude;
                            minfo.longitude = longitude;
                            minfo.locName = locName;
                            minfo.reqMemberCnt = reqMemCnt;
                            minfo.reqRejectCnt = reqRejectMemCnt;
                            minfo.wifiMac = wifiMac;
                            minfo.wifiSsid = wifiSsid;
                            minfo.moimCopk = moimCopk;
                            minfo.moimType = moimType;
                            minfo.cgsType = cgsType;
                            minfo.isSecret = isSecret;
                            minfo.createTime = createTime;
                            minfo.linkedCompanyName = linkedCompanyName;
                            minfo.newReqMemberCnt = newReqMemberCnt;
                            minfo.setSecKeys(arrMoimSecKeys);
                            moimListFW.add(minfo);
                        }
                        if (bookmark == 1) {
                            minfo =
                                    new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                            minfo.addmemType = addmemtype;
                            minfo.follow = follow;
                            minfo.bookmark = bookmark;
                            minfo.allowSearch = allowSearch;
                            minfo.shareJoinType = shareJoinType;
                            minfo.sharePassword = sharePassword;
                            minfo.sharePasswordHint = sharePasswordHint;
                            minfo.hasGPS = hasGPS;
                            minfo.latitude = latitude;
                            minfo.longitude = longitude;
                            minfo.locName = locName;
                            minfo.reqMemberCnt = reqMemCnt;
                            minfo.reqRejectCnt = reqRejectMemCnt;
                            minfo.wifiMac = wifiMac;
                            minfo.wifiSsid = wifiSsid;
                            minfo.moimCopk = moimCopk;
                            minfo.moimType = moimType;
                            minfo.cgsType = cgsType;
                            minfo.isSecret = isSecret;
                            minfo.createTime = createTime;
                            minfo.linkedCompanyName = linkedCompanyName;
                            minfo.newReqMemberCnt = newReqMemberCnt;
                            minfo.setSecKeys(arrMoimSecKeys);
                            moimListBK.add(minfo);
                        }
                    }
                    // Unlike linked groups, plain groups are copied to the search list only when
                    // accepted.
                    if (status == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED
                            && allowSearch == 1) {
                        minfo =
                                new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, memCnt, acpMemCnt, photoId);
                        minfo.addmemType = addmemtype;
                        minfo.follow = follow;
                        minfo.bookmark = bookmark;
                        minfo.allowSearch = allowSearch;
                        minfo.shareJoinType = shareJoinType;
                        minfo.sharePassword = sharePassword;
                        minfo.sharePasswordHint = sharePasswordHint;
                        minfo.hasGPS = hasGPS;
                        minfo.latitude = latitude;
                        minfo.longitude = longitude;
                        minfo.locName = locName;
                        minfo.reqMemberCnt = reqMemCnt;
                        minfo.reqRejectCnt = reqRejectMemCnt;
                        minfo.wifiMac = wifiMac;
                        minfo.wifiSsid = wifiSsid;
                        minfo.moimCopk = moimCopk;
                        minfo.moimType = moimType;
                        minfo.cgsType = cgsType;
                        minfo.isSecret = isSecret;
                        minfo.createTime = createTime;
                        minfo.linkedCompanyName = linkedCompanyName;
                        minfo.newReqMemberCnt = newReqMemberCnt;
                        minfo.setSecKeys(arrMoimSecKeys);
                        moimListShared.add(minfo);
                    }
                } else if (status == MoimDBAdapter.MoimColumns.STATUS_OEMGROUP) {
                    int[] addrInfo = dba.getOEMAddrInfo(id);
                    if (addrInfo[0] > 0) {
                        minfo =
                                new MoimInfo(id, gpk, title, memo, status, ouopk, own, owp, addrInfo[0], addrInfo[1],
                                        -1);
                        moimListOem.add(minfo);
                    }
                }
                // The single advance point for every branch except the hidden channel skip above.
                mDBCursor.moveToNext();
            } // end of while

            // Sections are added top to bottom in this order: this linked list, other linked
            // groups sorted by key, channels, bookmarks, follows, plain groups, and OEM addresses.
            // Header nodes are built as (0, label, 0).
            if (moimListOnoffmix.size() > 0) {
                MoimNodeTV lbOnoffmix = new MoimNodeTV(
                        0, moimListOnoffmix.get(0).linkedCompanyName, 0);
                treeBuilder.sequentiallyAddNextNode(lbOnoffmix, 0);
                for (MoimInfo moim : moimListOnoffmix) {//일반 그룹들이 이 노드에 속한다.
                    manager.addAfterChild(lbOnoffmix, new MoimNodeTV(moim,
                            1), null);
                }
            }
            if (linkedCompanyMoim.size() > 0) {
                List<String> keyList = new ArrayList<String>(linkedCompanyMoim.keySet());
                // Keys are sorted as strings, so companies appear in the order of "name|copk".
                Collections.sort(keyList);

                for (String key : keyList) {
                    ArrayList<MoimInfo> tempArrMoim = linkedCompanyMoim.get(key);
                    if (tempArrMoim.size() > 0) {
                        MoimNodeTV lbLinkedMoim = new MoimNodeTV(
                                0, tempArrMoim.get(0).linkedCompanyName, 0);
                        treeBuilder.sequentiallyAddNextNode(lbLinkedMoim, 0);
                        for (MoimInfo moim : tempArrMoim) {//일반 그룹들이 이 노드에 속한다.
                            manager.addAfterChild(lbLinkedMoim, new MoimNodeTV(moim,
                                    1), null);
                        }
                    }
                }
            }

            if (moimListChannel.size() > 0) {// 채널 그룹
                MoimNodeTV lbChannel = null;
                for (MoimInfo moim : moimListChannel) {// 자식
                    // Each plain channel becomes a top-level type 5 node. It also gets itself as a
                    // type 1 child when accepted and either owned by the local account or of
                    // cgsType VIEW.
                    if (moim.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL) {
                        lbChannel = new MoimNodeTV(moim, 5);
                        treeBuilder.sequentiallyAddNextNode(lbChannel, 0);
                        if (moim.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED
                                && (moim.getOwnerUOPK() == NMConfiguration.getInstance(getActivity())
                                .getUOPK() || moim.cgsType == MoimDBAdapter.MoimColumns.CGSTYPE_VIEW)) {
                            manager.addAfterChild(lbChannel, new MoimNodeTV(moim, 1), null);
                        }
                    } else {
                        // Channel-plus groups are attached as type 1 children of the channel node
                        // most recently added before them in cursor order.
                        manager.addAfterChild(lbChannel, new MoimNodeTV(moim,
                                1), null);
                    }
                }
            }

            if (moimListBK.size() > 0) {// 내대화방
                MoimNodeTV lbBookmark = new MoimNodeTV(
                        0, getString(R.string.lb_common_bookmark),
                        0);
                // Bookmarked groups appear under a label from the string resources, each as a type
                // 1 child.
                treeBuilder.sequentiallyAddNextNode(lbBookmark, 0);
                for (MoimInfo moim : moimListBK) {// 자식
                    manager.addAfterChild(lbBookmark, new MoimNodeTV(moim,
                            1), null);
                }
            }
            if (moimListFW.size() > 0) {// 친구아닌친구
                MoimNodeTV lbFollow = new MoimNodeTV(
                        0, getString(R.string.lb_cen_mal_followgroup_list),
                        0);
                treeBuilder.sequentiallyAddNextNode(lbFollow, 0);
                for (MoimInfo moim : moimListFW) {// 자식
                    manager.addAfterChild(lbFollow, new MoimNodeTV(moim,
                            1), null);
                }
            }
            if (moimList.size() > 0) {// 그룹대기방
                MoimNodeTV lbGroup = new MoimNodeTV(
                        0, getString(R.string.lb_common_group),
                        0);
                treeBuilder.sequentiallyAddNextNode(lbGroup, 0);
                for (MoimInfo moim : moimList) {// 자식
                    manager.addAfterChild(lbGroup,
                            new MoimNodeTV(moim, 1), null);
                }
            }
            // OEM groups become type 4 nodes, the type the row tap handler opens in profile mode
            // 5.
            if (moimListOem.size() > 0) {// OEM 주소
                MoimNodeTV lbGp = new MoimNodeTV(0,
                        getString(R.string.lb_targetshare_oemaddr),
                        0);
                treeBuilder.sequentiallyAddNextNode(lbGp, 0);
                for (MoimInfo moim : moimListOem) {
                    manager.addAfterChild(lbGp,
                            new MoimNodeTV(moim, 4), null);
                }
            }
            // Closed only on this path, after every row has been read.
            mDBCursor.close();
        }
    }

    /**
     * Called by the worker before it starts a request; this fragment does nothing at that point.
     */
    public void preExecute(int cmdType, String... strData) {
    }


    /**
     * Runs for each server response before updateUI; it returns true when the response was handled
     * here. Command 201 is declined outright, 103 with outmode "353" applies an owner change, and
     * 121/121 stores the member list sent by the server.
     */
    public boolean processResponse(int cmdType, String _command,
                                   String outmode, Map resParams) {
        boolean bResult = false;
        int icommand = ToolTip.getIntValue(_command);
        if (icommand == 201) {
            return false;
        } else if (icommand == 103) {
            // Reads the group GPK (key 0), changed users (key 30) and last message id (key 29).
            // Member info changes only when selectedNode's parent group has the same GPK, while
            // the sync sequence is updated in both cases.
            if (outmode.equals("353")) {// 그룹 대표관리자 변경
                long gpk = ProtocolTools.getLongValue(resParams,
                        MoimResponse.getKey(0), 0);
                String modifyUsers = ProtocolTools.getStringValue(resParams,
                        MoimResponse.getKey(30));
                String lastMsgId = ProtocolTools.getStringValue(resParams,
                        MoimResponse.getKey(29));
                // Requires selectedNode to be a member node whose parent is a group.
                MoimNodeTV parentMoim = manager.getParent(selectedNode);
                if (parentMoim.getMoim().getGPKLong() == gpk) {
                    // 해당 그룹에 대해서만 맴버 변경작업한다.
                    MoimDataManager.getInstance(activityPopup_).chanageMemberInfo(parentMoim.getId(),
                            modifyUsers);
                    MoimDataManager.getInstance(activityPopup_).updateSyncSEQ(lastMsgId);
                    return true;
                } else {
                    MoimDataManager.getInstance(activityPopup_).updateSyncSEQ(lastMsgId);
                }
            }
        } else if (outmode.equals("121") && icommand == 121) {
            // Replaces the local member list of the group found by GPK with the users in key 8.
            String gpk = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(0));
            String targetUsers = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(8));
            MoimDataManager.getInstance(activityPopup_).setMoimMembers(
                    MoimDBAdapter.getInstance(activityPopup_).getMoimID(gpk, false), targetUsers, false);
            return true;
        }
        return bResult;
    }

    public boolean updateUI(int cmdType, String... strData) {
        /*
         * strData[0]:cmd strData[1]:result strData[2]:message strData[3]:some
         * mark
         */
        if (_bShowFirstJobIng == true) {
            int fwj = PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0);
            if (fwj >= 4) {
                _bShowFirstJobIng = false;
                getView().findViewById(R.id.layout_ing).setVisibility(View.GONE);
            }
        }
        // A null strData only re-expands the list.
        if (strData == null) {
            mAdapter.listExpand();
            return false;
        }
        // When the result code means an upgrade or re-authentication is needed, checkUpgradeNAuth
        // takes over and the reply is not processed further.
        if (strData.length > 1
                && AndroidTools.checkUpgradeNAuth(activityPopup_, strData[1],
                strData.length > 2 ? strData[2] : null)) {
            return true;
        }
        String cmd = strData[0].trim();
        int _cmd = ToolTip.getIntValue(strData[0]);
        // "_1", "_2" and the refresh command all trigger a full reload.
        if (cmd.equals("_1") || cmd.equals("_2") || cmd.equals(_CMD_REFRESHLIST)) {
            loadMoimDB(true);
            treeView.invalidate();
        } else if (_cmd == MoimRequest.IMODE_MOIM_SET_PENDINGMOIM) { //그룹참여/거부
            if (pendMoimStatus == 1) {
                if (strData[1].equals("0")) { //거부
                    showCustomDialog(
                            DIALOG_ID_MSGVIEW,
                            selectedNode.getMoim().getTitle()
                                    + getString(R.string.msg_group_reject_ok));
                    MoimDBAdapter.getInstance(activityPopup_)
                            .updateMoimStatus(
                                    selectedNode.getMoim().getId(),
                                    MoimDBAdapter.MoimColumns.STATUS_REJECT);
                    if (NeMoimActivity.getInstance() != null) {
                        NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
                    } else {
                        // 최상위가 뮤브드채팅, 채팅뷰
                        AndroidTools.badgeCountUpdate(activityPopup_);
                    }
                    loadMoimDB(true);
                    treeView.invalidate();
                } else if ("11251".equals(strData[1])) {
                } else if (strData[1].equals("11103") || strData[1].equals("11203") || strData[1].equals("11301")) {
                    // 탈퇴 확인
                    showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
                    if (NeMoimActivity.getInstance() != null) {
                        NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
                    } else {
                        // 최상위가 뮤브드채팅, 채팅뷰
                        AndroidTools.badgeCountUpdate(activityPopup_);
                    }
                    loadMoimDB(true);
                    treeView.invalidate();
                } else {
                    MoimDBAdapter.getInstance(activityPopup_).deleteMoim(
                            selectedNode.getId());
                    showCustomDialog(
                            DIALOG_ID_MSGVIEW,
                            selectedNode.getMoim().getTitle()
                                    + getString(R.string.msg_group_reject_fail)
                                    + "(" + strData[2] + ")");
                }
            } else if (pendMoimStatus == 0) {
                if (strData[1].equals("0")) { //참여
                    showCustomDialog(
                            DIALOG_ID_MSGVIEW,
                            selectedNode.getMoim().getTitle()
                                    + getString(R.string.msg_group_join_ok));
                    if (NeMoimActivity.getInstance() != null) {
                        NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
                    } else {
                        AndroidTools.badgeCountUpdate(activityPopup_);
                    }
                    loadMoimDB(true);
                    treeView.invalidate();
                } else if (strData[1].equals("11103") || strData[1].equals("11203") || strData[1].equals("11301")) {
                    // 탈퇴 확인
                    showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
                    MoimDBAdapter.getInstance(activityPopup_).deleteMoim(
                            selectedNode.getId());
                    if (NeMoimActivity.getInstance() != null) {
                        NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
                    } else {
                        AndroidTools.badgeCountUpdate(activityPopup_);
                    }
                    loadMoimDB(true);
                    treeView.invalidate();
                } else {
                    showCustomDialog(
                            DIALOG_ID_MSGVIEW,
                            selectedNode.getMoim().getTitle()
                                    + getString(R.string.msg_group_join_fail)
                                    + "(" + strData[2] + ")");
                }
            }
            // Reset after every reply to this command, whatever the outcome.
            pendMoimStatus = -1; // 상태 초기화
        } else if (_cmd == MoimRequest.IMODE_MOIM_WITHDRAW_MOIM) { //탈퇴
            // Leaving a group removes its member map, marks it rejected and reloads; a failure
            // shows the server message in brackets.
            if (strData[1].equals("0")) {
                MoimDBAdapter.getInstance(activityPopup_).deleteMoimMemberMap(
                        selectedNode.getMoim().getId());
                MoimDBAdapter.getInstance(activityPopup_).updateMoimStatus(
                        selectedNode.getMoim().getId(),
                        MoimDBAdapter.MoimColumns.STATUS_REJECT);
                loadMoimDB(true);
                treeView.invalidate();
            } else {
                showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_out_fail)
                        + "(" + strData[2] + ")");
            }
        } else if (_cmd == MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER) {
            // Removing a member takes one from the total count, and one from the accepted count
            // when the removed member's status is 1; accepted is then capped at the total. With 10
            // total and 8 accepted and status 1, this gives 9 and 7; with 10 and 10 and status 0,
            // it gives 9 and 9 after the cap.
            if (strData[1].equals("0")) { //강제탈퇴
                // Without a selected node there is nothing to update locally.
                if (selectedNode == null) {
                    return true;
                }
                try {
                    MoimNodeTV parentMoim = manager.getParent(selectedNode);
                    int memCnt = parentMoim.getMoim().getMemberCount() - 1;
                    int acpMemCnt = parentMoim.getMoim().getAcceptMemberCount();
                    if (selectedNode.getMember().getStatus() == 1) {
                        acpMemCnt -= 1;
                    }
                    if (acpMemCnt > memCnt) {
                        acpMemCnt = memCnt;
                    }
                    MoimDBAdapter.getInstance(activityPopup_).deleteMoimMember(
                            parentMoim.getId(), selectedNode.getId());
                    MoimDBAdapter.getInstance(activityPopup_).updateMoimData(
                            parentMoim.getId(),
                            "memALLCount", Integer
                                    .toString(memCnt),
                            "memACPCount",
                            Integer.toString(acpMemCnt));
                    loadMoimDB(true);
                    treeView.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_coercionout_fail)
                        + "(" + strData[2] + ")");
            }
        } else if (_cmd == MoimRequest.IMODE_MOIM_CHANGE_OWNER) {
            // An owner change reloads on success; member rows were already changed by
            // processResponse.
            if (strData[1].equals("0") == true) {
                showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_admin_change));
                loadMoimDB(true);
                treeView.invalidate();
            } else {
                showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_admin_change_fail)
                        + "(" + strData[2] + ")");
            }
        } else if (_cmd == MoimRequest.IMODE_MOIM_SET_STATE) {
            // Deletes the selected node's group row locally, then reloads.
            if (strData[1].equals("0") || strData[1].equals("11103")) { //0이면 성공 11103이면 이미 삭제된 그룹
                showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_delete));
                MoimDBAdapter.getInstance(activityPopup_).deleteMoim(
                        selectedNode.getId());
                loadMoimDB(true);
                treeView.invalidate();
            } else {
                showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_delete_fail)
                        + "(" + strData[2] + ")");
            }
        } else if (_cmd == MoimRequest.IMODE_MOIM_ADD_MEMBER) {
            // "11103" counts as success here as well; the spinner is dismissed in both branches,
            // after the reload on success.
            if (strData[1].equals("0") || strData[1].equals("11103")) {
                loadMoimDB(true);
                treeView.invalidate();
                _progressDlg.dismiss();
                showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_cen_mla_newmember_add));
            } else {
                _progressDlg.dismiss();
                showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_cen_mla_newmember_add_fail)
                        + "(" + strData[2] + ")");
            }
        } else if (_cmd == MoimRequest.IMODE_MOIM_ADD_MEMBER_RE) {
            // A re-invite shows only a message; the tree is not reloaded.
            if (strData[1].equals("0") || strData[1].equals("11103")) {
                AndroidTools.showCustomDialog(activityPopup_,
                        9001,
                        getString(R.string.msg_cens_spa_group_add_retry_success));
            } else {
                AndroidTools.showCustomDialog(activityPopup_,
                        9001, getString(R.string.msg_cens_spa_newmember_add_fail)
                                + "(" + strData[2] + ")");
            }
        } else if (_cmd == MoimRequest.IMODE_MOIM_GET_REQUESTLIST_CHANNEL_PLUS) { //327
            // Channel-plus request lists reload only on success, and this branch returns before
            // listExpand.
            if (strData[1].equals("0")) {
                loadMoimDB(true);
                treeView.invalidate();
            }
            return true;
        } else if (strData.length > 3 && strData[3].equals("1")) {
            loadMoimDB(true);
            treeView.invalidate();
        }
        // Every branch that does not return early re-expands the list after any reload.
        mAdapter.listExpand();
        return true;
    }

    public void onClick(View v) {
        // Dispatch order: popup action tags, the make-group buttons, a row's invite button, and
        // finally string tags such as the register prompt.
        if (v.getTag() instanceof PopupCheckedAction.PCAction) {
            PopupCheckedAction.PCAction action = (PopupCheckedAction.PCAction) v.getTag();
            switch (action) {
                case PCA_BTNCHAT:
                case PCA_BTNSMS: {
                    MoimNodeTV[] selected = mAdapter.getCheckedNode();
                    // Nothing checked shows a toast and returns before the checks are cleared.
                    if (selected == null || selected.length == 0) {
                        String message = getString(R.string.msg_error_select_target_none);
                        Toast.makeText(activityPopup_, message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Members are de-duplicated by phone in both modes, and the local number is
                    // dropped.
                    String myPhone = NMConfiguration.getInstance(activityPopup_).getPhoneNum();
                    ArrayList<BaseMember> membs = new ArrayList<>();
                    ArrayList<String> phone = new ArrayList<>();
                    // SMS takes every checked member node; chat keeps only joined, registered
                    // members.
                    if (action == PopupCheckedAction.PCAction.PCA_BTNSMS) {
                        for (MoimNodeTV node : selected) {
                            if (node._nodeType == 2) {
                                MoimMember mm = node.getMember();
                                if (phone.contains(mm.getPhoneNum())) {
                                    continue;
                                }
                                if (myPhone.equals(mm.getPhoneNum())) {
                                    continue;
                                }
                                membs.add(mm);
                                phone.add(mm.getPhoneNum());
                            }
                        }
                    } else {
                        for (MoimNodeTV node : selected) {
                            if (node._nodeType == 2) {
                                MoimMember mm = node.getMember();
                                if (phone.contains(mm.getPhoneNum())) {
                                    continue;
                                }
                                if (mm.getJoinStatus() == 1
                                        && mm.getUOPK() > 0
                                        && myPhone.equals(mm.getPhoneNum()) == false) {
                                    membs.add(mm);
                                    phone.add(mm.getPhoneNum());
                                }
                            }
                        }
                    }
                    // The SMS screen is opened even when the member list is empty.
                    if (action == PopupCheckedAction.PCAction.PCA_BTNSMS) {
                        Intent itsms = new Intent(getActivity(),
                                NewMoimInputActivity.class);
                        itsms.putExtra("_execMode",
                                NewMoimInputActivity.EXCE_MODE_SENDSMS);
                        itsms.putParcelableArrayListExtra("_members", membs);
                        startActivity(itsms);
                    } else {
                        // Chat needs at least one eligible member; otherwise a toast is shown and
                        // the method returns before the checks are cleared.
                        if (membs.size() == 0) {
                            String message = getString(R.string.msg_error_chat_join_user_none);
                            Toast.makeText(activityPopup_, message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ChatTools.makeChatRoom(activityPopup_, membs, false);
                    }
                }
                // The chat and SMS cases have no break, so after starting a screen they run on
                // into this case and uncheck every node.
                case PCA_BTNCLOSE:
                    mAdapter.clearCheckAll();
                    break;
            }

        } else if (v instanceof BadgeButton) {
            // Both make-group buttons share this id and open the new-group screen.
            if (v.getId() == R.id.btnSTF0) {
                Intent it = new Intent(getActivity(), NewMoimInputActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(it);
            }
        } else if (v.getId() == R.id.btnFRNDS) {
            // A row's invite button holds its member node in the tag; the parent node gives the
            // group, its GPK and its secret flag.
            MoimNodeTV nodeMM = (MoimNodeTV) v.getTag();
            MoimMember mm = nodeMM.getMember();
            MoimInfo _mi = manager.getParent(nodeMM).getMoim();
            String moimGPK = _mi.getGPK();
            MoimSecKeysItem tempMoimSecKeysItem = null;
            if ("Y".equals(_mi.isSecret)) { //비밀메세지 그룹
                tempMoimSecKeysItem = _mi.getLastSecKeyItem();
                // Same key check as the context-menu invite: a secret group without a usable
                // latest key shows a message and returns.
                if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
                    showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_error_notexist_secretkey_groupinvite));
                    return;
                }
            }
            //초대하기
            if (mm.getUOPK() > 0) {
                // Same single entry "phone;hexname%" and optional secret entry as the context-menu
                // invite; the reply is handled under IMODE_MOIM_ADD_MEMBER_RE.
                String addparams = mm.getPhoneNum() + ";"
                        + ByteUtils.toHexString(mm.getName().getBytes()) + "%";
                StringBuilder sbTargetSecret = new StringBuilder();
                long curNows4Sec = System.currentTimeMillis() / 1000;
                if ("Y".equals(_mi.isSecret) && tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null
                        && mm._keyExpire > curNows4Sec && mm._secureKey != null) { //키가 있는 경우만 세팅
                    String moimEncKey = RSATools.encodeMoimKey4Member(mm._secureKey, mm._keyExpire,
                            tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
                    if (moimEncKey != null) {
                        sbTargetSecret.append(mm.getUOPK()).append(";").append(moimEncKey).append(";")
                                .append(tempMoimSecKeysItem.getSecretKeyVer()).append('%');
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE),
                            moimGPK, addparams, "1", sbTargetSecret.toString());
                } else {
                    new DoMoimNetWorker(activityPopup_, this, true).execute(
                            Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE),
                            moimGPK, addparams, "1", sbTargetSecret.toString());
                }
            } else { // SMS 전송
                // A member without an account is asked to confirm first, then sent an SMS with the
                // group join message built for this group.
                String sendMSG = String.format(
                        getString(R.string.msg_group_asksendms_unit), mm.getName());
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(activityPopup_);
                customBuilder.setMessage(sendMSG)
                        .setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String inviteMsg = ProtocolTools.getInviteMsgGroupJoin(activityPopup_, _mi);
                                AndroidTools.sendSMSTO(activityPopup_, mm.getPhoneNum(), inviteMsg);

                            }
                        }).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                customBuilder.create().show();
            }
        } else {
            // The register prompt rows carry the tag set in initHeaderView; other tags are
            // ignored.
            String tag = (String) v.getTag();
            if (tag != null) {
                if (tag.equals("_EmailAskRegister")) { //미등록 빈이메일인 경우 Email 등록 요청
                    Intent it = new Intent(activityPopup_, AuthAskRegister.class);
                    it.putExtra("_viewMode", 19);
                    startActivityForResult(it, EMAIL_ASKREGISTER);
                }
            }
        }
    }

    /**
     * Opens a one-to-one chat with selectedNode's member. A secure chat needs a key that is
     * present and expires after the current second.
     */
    private void make1vs1Chat(boolean bSecureChat) {
        BaseMember target = selectedNode.getMember();
        if (bSecureChat) {
            long curNows4Sec = System.currentTimeMillis() / 1000;
            if (target._keyExpire <= curNows4Sec || target._secureKey == null) {
                // The format has no arguments, so the resource text is shown as it is.
                String tempMsg = String.format(getString(R.string.msg_error_securechat_g));
                AndroidTools.showCustomDialog(activityPopup_, 9001, tempMsg);
                return;
            }
        }
        // The room is looked up by member and secure flag, so plain and secure chats with one
        // person use different rooms.
        long roomID = ChatDataManager.getInstance(activityPopup_).getRoomID(target, bSecureChat);

        ArrayList<BaseMember> mChatMemberList = new ArrayList<BaseMember>();
        mChatMemberList.add(target);
        ChatTools.startChatView(activityPopup_, roomID, "", mChatMemberList,
                1, 0, bSecureChat);
    }

    @Override
    public boolean refreshUI(int type, String... strData) {
        boolean result = false;
        if (type == 2
                || type == 1) {
            result = true;
            if (strData.length > 0 && strData[0].equals("refreshData")
                    && isVisible() == false) { // 화면이 보여지지 않는데 업데이트 신호가 온경우 새로고침 신호를 저장하여, onResume()에서 화면 처리를 한다.
                bRefreshNeed = true;
            } else if (bWork == false) {
                bWork = true;
                mHandler.post(refreshRun);
            }
        }
        return result;
    }

    private void reloadChannelList() {
        // The timestamp is updated before the list is read, so a call with no channels still
        // blocks the next five minutes. Calls at t and t+60 s send once; a call at t+301 s sends
        // again.
        if (System.currentTimeMillis() - _timeReloadChannelList > 300000) {
            _timeReloadChannelList = System.currentTimeMillis();
        } else {
            return;
        }
        // Maps each copk to its gpk list for channels and channel-plus groups that are not active
        // yet.
        HashMap<Long, String> hashChannelPlus =
                MoimDataManager.getInstance(activityPopup_).getChannelAndPlusNoactivateList();
        if (hashChannelPlus != null && hashChannelPlus.size() > 0) {
            Set<Long> setCopks = hashChannelPlus.keySet();
            Long[] copks = setCopks.toArray(new Long[0]);
            String gpkList;
            long lastViewNotiSeq;
            for (int i = 0; i < copks.length; i++) {
                // One request per copk, with its gpk list and last viewed notice sequence;
                // successful replies make updateUI reload the tree.
                gpkList = hashChannelPlus.get(copks[i]);
                lastViewNotiSeq =
                        MoimDataManager.getInstance(activityPopup_).getLastViewNotiSeq4Copk(copks[i]);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoMoimNetWorker(activityPopup_, this, false).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(MoimRequest.IMODE_MOIM_GET_REQUESTLIST_CHANNEL_PLUS),
                            copks[i].toString(), "1", gpkList, String.valueOf(lastViewNotiSeq));
                } else {
                    new DoMoimNetWorker(activityPopup_, this, false).execute(
                            Integer.toString(MoimRequest.IMODE_MOIM_GET_REQUESTLIST_CHANNEL_PLUS),
                            copks[i].toString(), "1", gpkList, String.valueOf(lastViewNotiSeq));
                }
            }
        }
    }
}

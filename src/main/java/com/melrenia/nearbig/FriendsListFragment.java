/*
 * Shows the member list as a searchable, indexed list with multi-select, per-row context actions
 * and a profile popup for each row. loadAddrData fetches the member cursor from MoimDBAdapter and
 * binds it to AddrbookAdapter. Refresh requests arrive through refreshUI or onResume and go
 * through reloadData, which either requeries the bound cursor or reopens it. Friend-management
 * requests go to DoJiinNetWorker, and updateUI turns their outcome into a dialog and a reload. The
 * row picked for a context menu (_frndsItem) and the request mode (_frndsScMode) are stored first
 * and read later by these callbacks.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.board.BoardListViewLmActivity;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;
import com.woozzu.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Friends list screen.
 */
public class FriendsListFragment extends EzFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener,
        RefreshUIListener,
        AbsListView.OnScrollListener,
        AsyncTaskerUIListener
{
    /**
     * Request code for the profile popup; onActivityResult acts only on results that carry this
     * code.
     */
    public static final int POPVIEW_PROFILE = 6;
    public static final String TAG = "FriendsListFragment";

    /**
     * Latest fragment whose view was created, exposed through getInstance; onDestroy clears it
     * only if it still points at the fragment being destroyed.
     */
    private static FriendsListFragment _instance = null;

    private IndexableListView mLvAddrbook; // address book list
    private AddrbookAdapter mAdapter; // address book adapter

    private Cursor mDBCursor = null;
    /**
     * Activity used for intents, dialogs and preferences: the hosting NeMoimActivity parent when
     * there is one, otherwise the fragment's own activity.
     */
    private Activity activityPopup_ = null;

    private LinearLayout _buttonLayout = null;

    /**
     * True while the "downloading" notice is on screen; set only when the firstWorkJob property is
     * below 3 and cleared by whichever of onResume, loadAddrData or reloadRun first sees it reach
     * 3.
     */
    private boolean _bShowFirstJobIng = false;

    public static FriendsListFragment getInstance() {
        return _instance;
    }

    /**
     * Initial filter passed to the last loadAddrData call, replayed when a reload has to reopen
     * the cursor.
     */
    private String _pInitial;

    protected String _searchText = null;

    private ContactItem[] _checkedItems = null;

    /**
     * Snapshot of the row whose context menu was opened; the context actions and the later
     * updateUI messages read the name, uopk and secure key from it.
     */
    ContactItem _frndsItem = null;
    /**
     * Friend-management mode of the last request; updateUI reads it to pick the success or failure
     * message, so it must be set before the worker starts.
     */
    String _frndsScMode = "";

    /**
     * Set by refreshUI when a data refresh arrives while the fragment is hidden; onResume then
     * reloads the cursor and clears both flags.
     */
    private boolean bReloadNeed = false;
    /**
     * Set after the profile popup returns action 5; onResume only redraws the list for it unless a
     * full reload is due anyway.
     */
    private boolean bRefreshNeed = false;

    /**
     * Unchecks every row and dismisses the checked-items popup; returns true only when that popup
     * was actually showing, so a caller can tell whether anything was closed.
     */
    public boolean releaseChecked() {
        boolean bRet = false;

        if (mAdapter.getCheckedItemCount() > 0)
            mAdapter.checkAll(false);

        if (_popupCheckedAction != null) {
            if (_popupCheckedAction.mPopupWindow.isShowing()) {
                _popupCheckedAction.dismiss();
                bRet = true;
            }
        }
        return bRet;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load happens here, after onCreateView has created mLvAddrbook, with no search
        // text or initial so every member is listed.
        this.loadAddrData( null, null );
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState)
    {
        View vv = inflater.inflate(R.layout.friendslist_tab_activity, container, false);
        setHasOptionsMenu(true);

        _instance = this;

        mLvAddrbook = (IndexableListView) vv.findViewById(R.id.lv_addrbook);
        // Multiple choice mode lets rows stay checked; the checked rows drive the popup opened by
        // _checkedListener.
        mLvAddrbook.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        mLvAddrbook.setFastScrollEnabled(true);

        // When this screen sits inside a NeMoimActivity tab host, the parent activity is used for
        // launching screens and showing dialogs.
        if (getActivity().getParent() instanceof NeMoimActivity)
            activityPopup_ = getActivity().getParent();
        else
            activityPopup_ = getActivity();

        // initHeaderView needs activityPopup_ and mLvAddrbook, so both are set before this call.
        initHeaderView(vv);
        this.updateBadgeInfo();

        vv.findViewById(R.id.layerCheckAll).setVisibility(View.GONE);
        vv.findViewById(R.id.layerTextInfo).setVisibility(View.GONE);

        mLvAddrbook.setOnItemClickListener(this);
        // Registering the list gives each row a long-press menu built in onCreateContextMenu.
        registerForContextMenu(mLvAddrbook);

        // close the popup banner
        if ( NeMoimActivity.getInstance() != null )
            NeMoimActivity.getInstance().closePopviewBanner();

        return vv;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        // The cursor is owned by this fragment and is closed here; the static instance is cleared
        // only if no newer fragment has replaced it.
        if (mDBCursor != null && !mDBCursor.isClosed())
            mDBCursor.close();
        if (_instance == this)
            _instance = null;
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if ( isVisible() && !isVisibleToUser ) {
           Log.d( "MyFragment", "Not visible anymore.  Stopping audio." );
        }
     }

    @Override
    public void onResume() {
        super.onResume();

        // hide the "downloading" notice once the first sync job has finished
        if (_bShowFirstJobIng) {
            // The notice goes away once the firstWorkJob property reaches 3; a value of 2 keeps it
            // visible.
            if (PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0) >= 3) {
                _bShowFirstJobIng = false;
                getView().findViewById(R.id.layout_ing).setVisibility(View.GONE);
            }
        }

        // A full reload runs when one was deferred by refreshUI or, above API 11, when the list
        // cursor has been closed while the fragment was away.
        if (bReloadNeed ||
                            ((Build.VERSION.SDK_INT > 11) && (mDBCursor != null && mDBCursor.isClosed()))) {
            this.reloadData(true);
            bReloadNeed = false;
            bRefreshNeed = false;
        }
        else if (bRefreshNeed) {
            bRefreshNeed = false;
            mLvAddrbook.invalidate();
        }

        this.updateBadgeInfo();

        // Registers this fragment to receive refreshUI calls from the configuration object each
        // time it resumes.
        NMConfiguration.getInstance(activityPopup_).setRefreshListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Header rows give no cursor from the adapter, so they get no menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        Cursor c = (Cursor) mLvAddrbook.getAdapter().getItem(info.position);
        if (c == null)
            return;

        long _id = c.getLong(c.getColumnIndex("_id"));

        if (_id > 0) {
            long uopk = c.getLong(c.getColumnIndex("uopk"));
            String name = c.getString(c.getColumnIndex("name"));
            String phone = c.getString(c.getColumnIndex("phone"));
            // A null photoID column becomes -1 instead of the 0 that getLong would return.
            long photoID = c.isNull(c.getColumnIndex("photoID"))?-1:c.getLong(c.getColumnIndex("photoID"));
            int status = c.getInt(c.getColumnIndex("status"));
            int fstatus = c.getInt(c.getColumnIndex("fstatus"));

            // The row is copied into _frndsItem because the cursor may move or be requeried before
            // a menu item is chosen.
            _frndsItem = new ContactItem(_id, name, phone, uopk, photoID, "");
            _frndsItem._secureKey = c.getString(c.getColumnIndex("secKey"));
            _frndsItem._keyExpire = c.getLong(c.getColumnIndex("keyExpire"));

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.frnd_context_menu, menu);

            // Item positions 0, 1, 2 and 5 are hidden unless the member has a positive uopk and
            // status 1; positions 2 and 3 are also hidden unless fstatus is 9, so both rules can
            // hide position 2.
            if (uopk <= 0 || status != 1 ) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
                menu.getItem(5).setVisible(false);
            }

            if (fstatus != 9) {
                menu.getItem(2).setVisible(false);
                menu.getItem(3).setVisible(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections reach every fragment; a hidden one returns false so the event
        // can go on to the visible one.
        if (!isVisible())
            return false;

        switch (item.getItemId()) {
            case R.id.frnd_ctxmenu_chat:
            {
                ArrayList<BaseMember> mChatMemberList = new ArrayList<BaseMember>();
                mChatMemberList.add(_frndsItem);

                boolean bSecChat = (item.getItemId() == R.id.frnd_ctxmenu_securechat);
                // Looks up or creates the chat room for this single member through
                // ChatDataManager, then opens the chat view for it.
                long roomID = ChatDataManager.getInstance(activityPopup_).getRoomID(mChatMemberList, true, bSecChat);

                ChatTools.startChatView(activityPopup_, roomID, "", mChatMemberList, 1, 0, bSecChat);
            }
                break;

            case R.id.frnd_ctxmenu_securechat:
            {
                // keyExpire is compared in seconds; with now at 1000 s and keyExpire 1500 s, a
                // non-null key opens the secure chat, while keyExpire 900 shows the error dialog.
                long curNows4Sec = System.currentTimeMillis()/1000;
                // secure chat needs an unexpired secure key
                if ( _frndsItem._keyExpire > curNows4Sec && _frndsItem._secureKey != null ) {
                    ArrayList<BaseMember> mChatMemberList = new ArrayList<BaseMember>();
                    mChatMemberList.add(_frndsItem);

                    long roomID = ChatDataManager.getInstance(activityPopup_).getRoomID(mChatMemberList, true, true);

                    ChatTools.startChatView(activityPopup_, roomID, "", mChatMemberList, 1, 0, true);
                } else {
                    String tempMsg = String.format(getString(R.string.msg_error_securechat_s), _frndsItem.getName());
                    AndroidTools.showCustomDialog(this.activityPopup_, 9001, tempMsg);
                }
            }
                break;

            case R.id.frnd_ctxmenu_share:
            { // send a shared file
                Intent i = new Intent(activityPopup_, BoardWriteActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
                i.putExtra("action", 1);
                // The friend is passed as the only share target, built by ProtocolTools from the
                // member array.
                i.putExtra("targetPks", ProtocolTools.getShareFileTargets(2, null, new BaseMember[]{_frndsItem}));
                startActivity(i);
            }
                break;

            case R.id.frnd_ctxmenu_delete:
                // Mode "4" is stored before the request so updateUI can show the delete outcome;
                // the uopk is sent with a trailing "%".
                _frndsScMode = "4";
                // From Honeycomb on, execute runs tasks one after another, so the thread pool
                // executor is used to let this request run alongside other tasks.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                    new DoJiinNetWorker(this.activityPopup_, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
                }
                else {
                    new DoJiinNetWorker(this.activityPopup_, this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
                }
                break;

            case R.id.frnd_ctxmenu_reject:
                // Mode "2" marks a block request; updateUI matches it against the same string when
                // the reply arrives.
                _frndsScMode = "2";
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                    new DoJiinNetWorker(this.activityPopup_, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
                }
                else {
                    new DoJiinNetWorker(this.activityPopup_, this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
                }
                break;

            // show the friend's board
            case R.id.frnd_ctxmenu_board:
            {
                Intent it = new Intent(activityPopup_, BoardListViewLmActivity.class);
                // CLEAR_TOP reuses an existing board screen in the task, and the owner uopk and
                // name tell it whose board to list.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                it.putExtra("_isPopup", true);
                it.putExtra("ownerUopk", _frndsItem.getUOPK());
                it.putExtra("ownerName", _frndsItem.getName());
                startActivity(it);
            }
                break;

            default:
                break;
        }

        // Every handled case still falls through to the superclass, whose return value is
        // returned.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt only while this fragment is visible, with one item using the fixed
        // id 4444 that onOptionsItemSelected checks.
        if (isVisible()) {
            menu.clear();
            menu.add(0, 4444, 0, "\ub514\ubc84\uae45").setIcon(android.R.drawable.ic_menu_add);
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        if ( isVisible() && item.getItemId() == 4444 ) {
            // For item 4444 the job rows, every Members row and the current list cursor are passed
            // to ToolTip.debugCursor; the two cursors opened here are closed afterwards but
            // mDBCursor is left open for the list.
            MoimDBAdapter dba = MoimDBAdapter.getInstance( activityPopup_ );
            Cursor c = dba.getJob( -1, 100 );
            c.close();

            String qry = "select * from Members";
            Cursor c1 = dba.getDatabase().rawQuery( qry, null );
            ToolTip.debugCursor( c1 );
            c1.close();

            ToolTip.debugCursor( mDBCursor );
        }
        else
            b = super.onOptionsItemSelected(item);
        return b;
    }

    @Override
    public void onItemClick(AdapterView<?> parentview, View childview, int position, long id) {
        // Real rows have a positive id and a ContactItem tag; header rows of a ListView report id
        // -1.
        ContactItem tag = (ContactItem) childview.getTag();

        if (id > 0) {
            // Stored so onActivityResult knows which member a call, chat or SMS action refers to.
            _selectedProfile = (ContactItem) childview.getTag();
            // Members with friend status -5 do not open a profile.
            if ( _selectedProfile.getFrndStatus() == -5 )
                return;

            Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
            intent.putExtra("viewID", id);
            intent.putExtra("autoResume", false);
            startActivityForResult(intent, POPVIEW_PROFILE);
        }
        else if (id == -1) {
            // The header row opens the profile popup with viewID -1.
            Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);
            intent.putExtra("viewID", id);
            intent.putExtra("autoResume", false);
            startActivityForResult(intent, POPVIEW_PROFILE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data );

        Activity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == POPVIEW_PROFILE) {
                // The profile popup reports the chosen action as an int extra: 5 opens settings
                // after a lock check, 2 calls, 1 opens a chat, 3 sends an SMS.
                int action = data.getIntExtra("action", 0);
                if (action == 5) {
                    bRefreshNeed = true;

                    // Also marks a redraw for onResume, then passes the settings profile activity
                    // name to checkLock.
                    NMConfiguration.getInstance(activityPopup_).checkLock(activityPopup_, null, "com.melrenia.nearbig.setting.SettingProfileActivity", -1, false);
                 } else {
                    // Actions 1 to 3 need a previously clicked member; without one the result is
                    // dropped.
                    if (_selectedProfile == null)
                        return;

                    if (action == 2) { // phone call
                        Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + _selectedProfile.getPhoneNum()));
                        startActivity(i);
                    } else if (action == 1) { // open chat
                        ArrayList<BaseMember> membs = new ArrayList<BaseMember>();
                        membs.add(_selectedProfile);
                        ChatTools.makeChatRoom(activityPopup_, membs, false);
                        // Clears any checked rows after starting the chat with the selected
                        // member.
                        mAdapter.clearChoices();
                    } else if (action == 3) { // send SMS
                        Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + _selectedProfile.getPhoneNum()));
                        startActivity(it);
                    }
                }
            }
        }
    }

    /**
     * Wires two copies of the search bar: the fixed one in button_layout and one added as a list
     * header row. Both update _searchText and reload the list on every text change. Each reset
     * button keeps its own EditText as a tag so onClick can clear the right box.
     */
    private void initHeaderView(View cv) {
        // The fixed layout is looked up only once; showHeaderView reuses the same reference.
        if (_buttonLayout == null) {
            _buttonLayout = (LinearLayout) cv.findViewById(R.id.button_layout);
            _buttonLayout.findViewById(R.id.btnSTF1).setVisibility(View.GONE);

            // While the firstWorkJob property is below 3 the downloading notice is shown; the
            // three later checks hide it once the value reaches 3.
            if (PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0) < 3) {
                cv.findViewById(R.id.layout_ing).setVisibility(View.VISIBLE);
                ((TextView) cv.findViewById(R.id.tv_ing)).setText(R.string.msg_common_jiin_downloading);
                _bShowFirstJobIng = true;
            }
        }

        BadgeButton btnSF0 = ((BadgeButton) _buttonLayout.findViewById(R.id.btnSTF0));
        btnSF0.setText(getString(R.string.lb_frndsinvite));
        btnSF0.setOnClickListener(this);

        Button btnReset = ((Button) _buttonLayout.findViewById(R.id.btnReset));
        btnReset.setOnClickListener(this);
        // Tagging the reset button with its EditText lets onClick clear that field; clearing fires
        // afterTextChanged, which hides the button and reloads the unfiltered list.
        btnReset.setTag(_buttonLayout.findViewById(R.id.edtSearch));

        EditText edtSearch = ((EditText) _buttonLayout.findViewById(R.id.edtSearch));
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Button btnReset = ((Button) _buttonLayout.findViewById(R.id.btnReset));
                if (s.length() == 0) {
                    btnReset.setVisibility(View.GONE);
                }
                else {
                    btnReset.setVisibility(View.VISIBLE);
                }

                // Every keystroke reopens the cursor with the new search text, so an empty string
                // reloads the unfiltered list.
                _searchText = s.toString();
                loadAddrData(_searchText, null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        _buttonLayout.setVisibility(View.VISIBLE);

        // Second search bar inflated as a list header so it scrolls with the rows; it shares the
        // same listeners as the fixed bar.
        LinearLayout hv = (LinearLayout) LayoutInflater.from(activityPopup_)
                                                                .inflate(R.layout.header_button_search_layout, null);
        hv.findViewById(R.id.btnSTF1).setVisibility(View.GONE);

        BadgeButton btnSF01 = ((BadgeButton) hv.findViewById(R.id.btnSTF0));
        btnSF01.setText(getString(R.string.lb_frndsinvite));
        btnSF01.setOnClickListener(this);

        EditText edtSearch1 = ((EditText) hv.findViewById(R.id.edtSearch));
        edtSearch1.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Looks up the reset button inside this header copy, not in button_layout.
                Button btnReset = (Button) hv.findViewById(R.id.btnReset);
                if (s.length() == 0) {
                    btnReset.setVisibility(View.GONE);
                }
                else {
                    btnReset.setVisibility(View.VISIBLE);
                }

                _searchText = s.toString();
                loadAddrData(_searchText, null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        Button btnReset1 = ((Button) hv.findViewById(R.id.btnReset));
        btnReset1.setOnClickListener(this);
        btnReset1.setTag(edtSearch1);

        mLvAddrbook.addHeaderView(hv);
        mLvAddrbook.setOnScrollListener(this);

        // Moves the index bar down by 90 dp, converted to pixels for the device density.
        mLvAddrbook.setIndexerOffetY((int) AndroidTools.dipToPixels(activityPopup_, 90));

        // Fast scrolling stays on only when the configured language code is "KO".
        if (!"KO".equals(NMConfiguration.getInstance(activityPopup_).getSlanguageCode()))
            mLvAddrbook.setFastScrollEnabled(false);
    }

    /**
     * Shows or hides the fixed button bar; called from onScroll while the list is flung.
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
    public void onClick(View v) {

        // Buttons of the checked-items popup carry a PCAction tag; other views are told apart by
        // their id.
        if (v.getTag() instanceof PopupCheckedAction.PCAction) {
            PopupCheckedAction.PCAction which = (PopupCheckedAction.PCAction) v.getTag();
            String msg;

            switch (which) {
                case PCA_BTNSMS:
                case PCA_BTNCHAT:
                {
                    // With no checked rows a toast is shown and the method returns before the
                    // checks would be cleared below.
                    if ( mAdapter.getCheckedItemCount() == 0 ) {
                        msg = getString(R.string.msg_error_select_target_none);
                        Toast.makeText(activityPopup_, msg, Toast.LENGTH_SHORT).show();

                        return;
                    }

                    // Kept in a field as well as copied into the member list that the SMS screen
                    // or the new chat room receives.
                    _checkedItems = mAdapter.getCheckedItem();

                    ArrayList<BaseMember> membs = new ArrayList<BaseMember>();
                    membs.addAll(Arrays.asList(_checkedItems));

                    if ( which == PopupCheckedAction.PCAction.PCA_BTNSMS ) {
                        Intent itsms = new Intent(activityPopup_, NewMoimInputActivity.class);
                        itsms.putExtra("_execMode", NewMoimInputActivity.EXCE_MODE_SENDSMS); // send SMS
                        itsms.putParcelableArrayListExtra("_members", membs);

                        startActivity(itsms);
                    } else {
                        ChatTools.makeChatRoom(activityPopup_, membs, false);
                    }
                }

                // Fall Through

                case PCA_BTNCLOSE:
                {
                    // Reached after SMS, chat or close, so every popup action leaves no rows
                    // checked.
                    mAdapter.clearChoices(false);
                    mAdapter.notifyDataSetChanged();
                }

                break;

                default:
                break;
            }
        }
        else {

            switch ( v.getId() ) {
                case R.id.btnSTF0:
                {
                    Intent i = new Intent(activityPopup_, FriendsInviteActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("_execMode", EXEC_FRIENDINVITE_FRIEND);
                    startActivity(i);
                    break;
                }

                case R.id.btnReset:
                {
                    ((EditText) v.getTag()).setText("");
                    break;
                }

                case R.id.btnFRNDS:
                {
                    try {
                        // Both contact permissions are needed; missing ones are requested with
                        // code 60001 and the tap ends there, so the user has to tap again after
                        // granting.
                        boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.WRITE_CONTACTS);
                        boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.READ_CONTACTS);
                        if (!(bWRITE_CONTACTS && bREAD_CONTACTS)) {
                            ArrayList<String> arrReqPermission = new ArrayList<>();
                            if (!bWRITE_CONTACTS)
                                arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
                            if (!bREAD_CONTACTS)
                                arrReqPermission.add(Manifest.permission.READ_CONTACTS);

                            AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 60001);
                            return;
                        }

                        // add the member to the phone's contacts and store the new contact ids
                        final ContactItem c = ((ContactItem) v.getTag());
                        ContactUtils ctools = new ContactUtils(activityPopup_, null, null, true, null);
                        long[] ids = ctools.insertContact(c.getName(), c.getPhoneNum(), null, null, null);
                        // A positive first id means the contact was inserted; otherwise nothing is
                        // stored and no message is shown.
                        if (ids[0] > 0) { // contact inserted

                            // When the third returned id is positive, every member row with the
                            // same phone first has recordID and recordPID reset to -1 before this
                            // member gets the new ids.
                            if (ids[2] > 0) {
                                ContentValues setValues = new ContentValues();
                                setValues.put("recordID", -1);
                                setValues.put("recordPID", -1);

                                StringBuilder sbWhere = new StringBuilder();
                                // sqlEscapeString quotes the phone number and escapes any quote
                                // inside it so the where clause is a valid SQL literal.
                                sbWhere.append("phone").append("=").append(DatabaseUtils.sqlEscapeString(String.valueOf(c.getPhoneNum())));

                                String where = sbWhere.toString();

                                MoimDBAdapter.getInstance(activityPopup_).updateMember(where, setValues);
                            }

                            ContentValues initialValues = new ContentValues();
                            // Stores the first two returned ids on this member's row and then
                            // reloads the list directly.
                            initialValues.put("recordID", ids[0]);
                            initialValues.put("recordPID", ids[1]);
                            MoimDBAdapter.getInstance(activityPopup_).updateMember(c.getId(), initialValues);

                            reloadData(true);
                            Toast.makeText(activityPopup_, getString(R.string.msg_cen_ppa_address_save), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch ( Exception e ) {
                        // Any failure while inserting or updating is printed and otherwise
                        // ignored, so the list is not reloaded.
                        e.printStackTrace();
                    }
                }

                break;
            }
        }
    }

    /**
     * Created on first use by _checkedListener and reused afterwards; releaseChecked dismisses it.
     */
    private PopupCheckedAction _popupCheckedAction = null;

    /**
     * Runs when a row's check state changes: shows the action popup while at least one row is
     * checked and dismisses it when none are.
     */
    private View.OnClickListener _checkedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (_popupCheckedAction == null)
                _popupCheckedAction = new PopupCheckedAction( activityPopup_, FriendsListFragment.this );

            if (mAdapter.getCheckedItemCount() > 0)
                _popupCheckedAction.show(activityPopup_);
            else
                _popupCheckedAction.dismiss();
        }

    };

    private ContactItem _selectedProfile = null;

    /**
     * flinging is set by onScrollStateChanged; the other fields hold the last first-visible row,
     * the time of the last row change and of the last header toggle, and the computed speed.
     */
    boolean flinging = false;
    private int previousFirstVisibleItem = 0;
    private long previousEventTime = 0;
    private long previousActionTime = 0;
    private double speed = 0;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if (flinging) {
            // While flinging, hide or show the header buttons depending on direction and speed
            if (previousFirstVisibleItem != firstVisibleItem) {
                long currTime = System.currentTimeMillis();
                // Speed is one row change per elapsed interval, scaled to per second: 50 ms since
                // the last change gives 1/50 × 1000 = 20, above the threshold of 12.
                speed = ((double) 1 / (currTime - previousEventTime)) * 1000;

                // Header toggles are at least 800 ms apart so a fast fling does not make the bar
                // flicker.
                if ((currTime - previousActionTime) > 800) {
                    if (previousFirstVisibleItem < firstVisibleItem) {
                        // Scrolling down
                        showHeaderView(false);
                        previousActionTime = currTime;
                    } else {
                        // Scrolling up
                        if ((speed > 12) || (firstVisibleItem >= 1)) {
                            showHeaderView(true);
                            previousActionTime = currTime;
                        }
                    }
                }

                // Updated on every row change, even when the 800 ms gap blocks a toggle, so the
                // next speed is measured from this event.
                previousFirstVisibleItem = firstVisibleItem;
                previousEventTime = currTime;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a fling enables header toggling; idle and touch scrolling leave the bar as it is.
        if (scrollState != SCROLL_STATE_FLING) {
            flinging = false;
        } else {
            flinging = true;
        }
    }

    /**
     * Created with the fragment, so posted runnables run on the thread that built it.
     */
    private Handler mHandler = new Handler();

    /**
     * With bDriect the bound cursor is requeried in place, node counts are recomputed and the list
     * redrawn; if the cursor is missing or closed, loadAddrData reopens it with the last search
     * and initial. Without bDriect the same work is posted to mHandler through reloadRun, which
     * suits callers on other threads such as refreshUI.
     */
    public synchronized void reloadData(boolean bDriect) {
        if (bWork)
            return;

        bWork = true;

        if ( bDriect ) {
            if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
                mAdapter.getCursor().requery();

                mAdapter.checkNodeCount(mAdapter.getCursor());
                mAdapter.notifyDataSetChanged();
            }
            else {
                loadAddrData(_searchText, _pInitial);
            }

            mLvAddrbook.invalidate();
        }
        else {
            mHandler.post(reloadRun);
        }

        bWork = false;
    }

    /**
     * Same reload as the direct branch of reloadData, but run from the handler; it also hides the
     * downloading notice and checks for a missing adapter and view first.
     */
    private Runnable reloadRun = new Runnable() {
        @Override
        public void run() {
            if (_bShowFirstJobIng && PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0) >= 3) {
                _bShowFirstJobIng = false;
                if (getView() != null && getView().findViewById(R.id.layout_ing) != null)
                    getView().findViewById(R.id.layout_ing).setVisibility(View.GONE);
            }

            if (mAdapter != null && mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
                mAdapter.getCursor().requery();
                mAdapter.checkNodeCount(mAdapter.getCursor());
                mAdapter.notifyDataSetChanged();
            }
            else {
                loadAddrData(_searchText, _pInitial);
            }

            mLvAddrbook.invalidate();
        }
    };

    private boolean bWork = false;
    private	ProgressDialog _progressDlg = null;

    /**
     * Replaces the list cursor with a new member query filtered by search. The old cursor is
     * closed first, the adapter is created on the first call and switched to the new cursor
     * afterwards. The search is saved last so reloads repeat it.
     */
    private void loadAddrData(String search, String initial) {
        if (_progressDlg != null) {
            _progressDlg.show();
        }

        // hide the "downloading" notice once the first sync job has finished
        if (_bShowFirstJobIng && _buttonLayout != null) {
            if (PropertyUtil.getInstance(activityPopup_).getPropertyInt("firstWorkJob", 0) >= 3) {
                _bShowFirstJobIng = false;
                getView().findViewById(R.id.layout_ing).setVisibility(View.GONE);
            }
        }

        this._pInitial = initial;
        // The previous query is closed before a new one is opened, so only one list cursor is held
        // at a time.
        if (mDBCursor != null && !mDBCursor.isClosed())
            mDBCursor.close();

        mDBCursor = MoimDBAdapter.getInstance( activityPopup_ ).fetchMembers4Friends(9, search, null, -1, null);

        boolean resetListView = true;

        if ( resetListView ) {
            if ( mAdapter == null ) {
                // The adapter receives _checkedListener, so every check change updates the popup,
                // and this fragment as the click listener for row buttons.
                mAdapter = new AddrbookAdapter(getActivity(), R.layout.addrbook_listview_row, mDBCursor, 0, false, false, this, _checkedListener);
                mLvAddrbook.setAdapter(mAdapter);
            }
            else {
                mAdapter.changeCursor(mDBCursor);
            }

            if (mLvAddrbook.getAdapter() == null)
                mLvAddrbook.setAdapter(mAdapter);

            // A cache color hint of 0 turns off the list's solid-color scrolling cache, so row
            // backgrounds stay as drawn while scrolling.
            mLvAddrbook.setCacheColorHint(0);
            mAdapter.notifyDataSetChanged();
        }

        // The dialog is used at most once; after dismissal the reference is cleared and later
        // loads skip it.
        if ( _progressDlg != null ) {
            _progressDlg.dismiss();
            _progressDlg = null;
        }

        this._searchText = search;
    }

    public void updateBadgeInfo() {
    }

    @Override
    public boolean refreshUI(int iCode, String... str) {
        boolean bRet = false;
        // Codes 1 and 2 are handled. A "refreshData" request while hidden is deferred to onResume;
        // everything else reloads through the handler. Returns true only for these codes.
        if (iCode == 2 || iCode == 1 ) {
            if ( str.length > 0 && str[0].equals("refreshData") && !isVisible() ) {
                // reload on the next resume
                bReloadNeed = true;
            }
            else
                reloadData(false);
            bRet = true;
        }

        return bRet;
    }

    @Override
    public void preExecute(int cmdType, String... strPass) {}

    @Override
    public boolean processResponse(int cmdType, String string, String exeMode, Map _resParam) { return false; }

    @Override
    public boolean updateUI(int cmdType, String... strTrace) {
        int nCommand = 0;
        boolean bRet = false;
        boolean bRefresh = false;

        if ( strTrace != null ) {
            // The three list markers all map to -1, which only reloads the list.
            if ( strTrace[0].equals("_1") || strTrace[0].equals("_2") || strTrace[0].equals("_refresh_list_") ) { // list refresh requests
                nCommand = -1;
            } else {
                try {
                    // A non-numeric command becomes 0, which matches no case, so nothing is shown
                    // or reloaded but the call still returns true.
                    nCommand = Integer.parseInt(strTrace[0].trim());
                } catch (Exception e) {
                    nCommand = 0;
                    e.printStackTrace();
                }
            }

            switch (nCommand) {
                case -1:
                    bRefresh = true;

                    break;

                case JiinRequest.IMODE_JIIN_FRNDSMGMT:

                    // The stored mode, not the response, selects the message; each success also
                    // sets a reload.
                    if (_frndsScMode.equals("0")) { // friend request
                        if (strTrace[1].equals("0")) { // success
                            bRefresh = true;
                            String tempMsg = String.format(getString(R.string.msg_friendrequest), _frndsItem.getName());
                            AndroidTools.showCustomDialog(activityPopup_, 9001, tempMsg);
                        }
                        else {
                            AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequest_fail) + "(" + strTrace[2] + ")");
                        }
                    }
                    else if (_frndsScMode.equals("1")) { // accept friend request
                        if (strTrace[1].equals("0")) { // success
                            // After an accepted request the friends tab badge is updated through
                            // the host activity, or through AndroidTools when no host instance
                            // exists.
                            if ( NeMoimActivity.getInstance() != null )
                                NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
                            else
                                AndroidTools.badgeCountUpdate(activityPopup_);

                            String tempMsg = String.format(getString(R.string.msg_friend_join), _frndsItem.getName());
                            AndroidTools.showCustomDialog(activityPopup_, 9001, tempMsg);
                            bRefresh = true;
                        }
                        else {
                            AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequestaccept_fail) + "(" + strTrace[2] + ")");
                        }
                    }
                    else if (_frndsScMode.equals("2")) { // block friend
                        if (strTrace[1].equals("0")) { // success
                            AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_block));
                            bRefresh = true;
                        }
                        else {
                            AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_block_fail) + "(" + strTrace[2] + ")");
                        }
                    } else if ( _frndsScMode.equals("3") ) { // cancel friend request
                        if (strTrace[1].equals("0")) { // success
                            AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequest_cancel));
                            bRefresh = true;
                        }
                        else {
                            AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friendrequest_cancel_fail) + "(" + strTrace[2] + ")");
                        }
                    }
                    else if ( _frndsScMode.equals("4") ) { // delete friend
                        if (strTrace[1].equals("0")) { // success
                            AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_delete));
                            bRefresh = true;
                        }
                        else {
                            AndroidTools.showCustomDialog(activityPopup_, 9001, getString(R.string.msg_friend_delete_fail) + "(" + strTrace[2] + ")");
                        }
                    }

                    break;
            }

            // Reloads with no search text or initial, so a successful action lists every member
            // again.
            if ( bRefresh ) {
                loadAddrData(null, null);
                mLvAddrbook.invalidate();
            }

            // Returns true whenever strTrace was supplied, handled or not; null input returns
            // false.
            bRet = true;
        }

        return bRet;
    }
}

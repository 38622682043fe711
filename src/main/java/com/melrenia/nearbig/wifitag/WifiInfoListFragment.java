/*
 * Shows a pageable, pull-to-refresh list of shared Wi-Fi entries for one network and handles the
 * actions on each row. The network comes from the host activity's intent, either as a numeric key
 * or as a BSSID. Loads start on the first resume and on pull-down or pull-up, and each sends a
 * list request through DoMoimNetWorker with this fragment as the listener. processResponse turns
 * each 632 response into a WifiTagBookmarkItem merged with its local WIFIHistory row, and updateUI
 * refreshes the adapter and the paging. Bookmark changes are held in _deleteMode and _deleteItem
 * between a request and its result, when updateUI writes them to WIFIHistory.
 */
package com.melrenia.nearbig.wifitag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.PopviewProfileActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.ImageViewPager4WB;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.nearbig.worker.WifiConnectTasker;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as the result listener, row-click listener and refresh listener in one. The same instance
 * is passed to every DoMoimNetWorker and DoJiinNetWorker it starts, so all worker results come
 * back to processResponse and updateUI here.
 */
public class WifiInfoListFragment extends EzFragment implements AsyncTaskerUIListener,
        OnItemClickListener, OnClickListener, RefreshUIListener {

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on ACT_RESULT_MODIFY,
     * which is used as the request code when the settings screen is opened, and on
     * ACT_REQUEST_SHAREWIFIDETAIL_VIEW. Results from the map, attachment and profile screens are
     * not handled.
     */
    private final int ACT_REQUEST_MAPVIEW = 0;
    private final int ACT_REQUEST_ATTACHFILE_VIEW = 1010;
    private final int ACT_REQUEST_POPVIEW_PROFILE = 1050;
    private final int ACT_RESULT_MODIFY = 100;
    private final int ACT_REQUEST_SHAREWIFIDETAIL_VIEW = 200;

    /**
     * The one dialog id that showCustomDialog understands; any other id shows nothing.
     */
    private static final int DIALOG_ID_MSGVIEW = 1001;

    private PullToRefreshListView mListview;
    /**
     * This list object is also handed to mAdapter, so a change made here appears on screen only
     * after notifyDataSetChanged. It stays null until onActivityCreated runs.
     */
    ArrayList<WifiTagBookmarkItem> itemList;
    private ShareWifiInfoListAdapter mAdapter;

    private Activity activityPopup_ = null;

    /**
     * Chooses the list query. A key above 0 wins and sends GET_LIST. Otherwise a non-blank BSSID
     * sends GET_LIST4MAC. With neither, no load is ever started.
     */
    private long _wifiKey = 0;

    private boolean _hasNextPage = false;
    /**
     * Sent as the page length with every list request.
     */
    private int _pageSize = 20;
    /**
     * The page that the next load asks for. Pull-down resets it to 1, and updateUI advances it
     * after each successful page whose hasNextPage flag is "Y".
     */
    private int _pageNo = 1;

    /**
     * Holds the action code of the pending bookmark request: 3 or 4 from the owner's delete menu,
     * 10 or 2 from the bookmark toggle, and -1 before any request. _deleteItem is the row it acts
     * on, and updateUI reads both when the WIFIBOOKMARK_MANAGE result arrives.
     */
    private int _deleteMode = -1;
    private WifiTagBookmarkItem _deleteItem;

    private String _wifiBSsid;

    /**
     * Only the first onResume starts a load. Later resumes, such as returning from a detail
     * screen, leave the list as it is.
     */
    private boolean isFirstSearch = true;

    /**
     * The owner key of the last profile lookup sent to the server, read back in updateUI when that
     * lookup succeeds.
     */
    private long _profileSearchUopk = -1;

    /**
     * Reads the target network from the host activity's intent and inflates the list. The adapter
     * and the refresh listeners are attached later, in onActivityCreated, which must run after
     * this method.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* get intent data begin */
        activityPopup_ = getActivity();
        // The extras come from the host activity's intent, not from fragment arguments. A missing
        // wifiKey leaves the key at 0 and a missing wifi_BSSID leaves the BSSID null, which
        // together mean no load.
        Intent intentThis = activityPopup_.getIntent();

        // Falls back to EXEC_WIFIVIEW_TYPE1 when the extra is absent.
        _execMode = intentThis.getIntExtra("_execMode", EXEC_WIFIVIEW_TYPE1);
        _wifiKey = intentThis.getLongExtra("wifiKey", 0);
        _wifiBSsid = intentThis.getStringExtra("wifi_BSSID");
        /* get intent data end */

        View  root = inflater.inflate(R.layout.listview_simple, container, false);
        mListview = (PullToRefreshListView) root.findViewById(R.id.mylist);
        mListview.setOnItemClickListener(this);
        // Row separators are removed both on the pull-to-refresh wrapper and, below, on its inner
        // ListView.
        mListview
                .setShowDividers(android.widget.LinearLayout.SHOW_DIVIDER_NONE);
        mListview.getRefreshableView().setDividerHeight(0);

        return root;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The title-bar left button is looked up in the activity window, not in this fragment's
        // view, and it closes the host activity through onBackPressed.
        Button ubLeft = (Button) activityPopup_.getWindow().findViewById(
                R.id.ctbar_btnleft);

        ubLeft.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A zero-line TextView is added as a selectable footer after the item rows.
        TextView headView = new TextView(activityPopup_);
        headView.setLines(0);
        mListview.getRefreshableView().addFooterView(headView, null, true);
        mListview.getRefreshableView().setFooterDividersEnabled(true);

        itemList = new ArrayList<WifiTagBookmarkItem>();

        // The adapter gets this fragment as its click listener and the shared itemList, so the row
        // buttons it creates report back to onClick.
        mAdapter = new ShareWifiInfoListAdapter(activityPopup_,
                R.layout.wifi_free_item_row, ShareWifiInfoListAdapter.TYPE_INFO, this, itemList);

        mListview.setAdapter(mAdapter);

        // Mode.BOTH allows both pull-down and pull-up until the first successful result sets the
        // mode from the hasNextPage flag.
        mListview.setMode(Mode.BOTH);
        mListview
                .setShowDividers(android.widget.LinearLayout.SHOW_DIVIDER_NONE);

        mListview
                .setOnRefreshListener(new OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // Pull-down restarts from page 1 and empties itemList before sending, so
                        // processResponse refills the list from scratch rather than appending to
                        // old rows.
                        _pageNo = 1;
                        itemList.clear();

                        // The parameters are the command code, the key or BSSID, the page size and
                        // the page number, all passed as strings.
                        if (_wifiKey > 0) {

                            // executeOnExecutor with THREAD_POOL_EXECUTOR exists from API 11 and
                            // lets this request run alongside other AsyncTasks. Older platforms
                            // fall back to execute(), which takes the same parameters.
                            if (Build.VERSION.SDK_INT >= 11)
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST),
                                                String.valueOf(_wifiKey),
                                                String.valueOf(_pageSize),
                                                String.valueOf(_pageNo));
                            else
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .execute(
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST),
                                                String.valueOf(_wifiKey),
                                                String.valueOf(_pageSize),
                                                String.valueOf(_pageNo));

                        } else if (_wifiBSsid != null && _wifiBSsid.trim().length() > 0) {

                            // This branch is used only when no key above 0 was given. The blank
                            // check trims the BSSID, but the value is sent as it was received.
                            if (Build.VERSION.SDK_INT >= 11)
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST4MAC),
                                                _wifiBSsid,
                                                String.valueOf(_pageSize),
                                                String.valueOf(_pageNo));
                            else
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .execute(
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST4MAC),
                                                _wifiBSsid,
                                                String.valueOf(_pageSize),
                                                String.valueOf(_pageNo));
                        }

                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // Pull-up asks for _pageNo as already advanced by updateUI. After page 1
                        // returns with hasNextPage "Y", this requests page 2. With an empty list,
                        // nothing is sent.
                        if (itemList.size() > 0) {

                            if (_wifiKey > 0) {

                                if (Build.VERSION.SDK_INT >= 11)
                                    new DoMoimNetWorker(
                                            activityPopup_,
                                            (AsyncTaskerUIListener) WifiInfoListFragment.this,
                                            true)
                                            .executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST),
                                                    String.valueOf(_wifiKey),
                                                    String.valueOf(_pageSize),
                                                    String.valueOf(_pageNo));
                                else
                                    new DoMoimNetWorker(
                                            activityPopup_,
                                            (AsyncTaskerUIListener) WifiInfoListFragment.this,
                                            true).execute(
                                            Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST),
                                            String.valueOf(_wifiKey),
                                            String.valueOf(_pageSize),
                                            String.valueOf(_pageNo));

                            } else if (_wifiBSsid != null && _wifiBSsid.trim().length() > 0) {

                                if (Build.VERSION.SDK_INT >= 11)
                                    new DoMoimNetWorker(
                                            activityPopup_,
                                            (AsyncTaskerUIListener) WifiInfoListFragment.this,
                                            true)
                                            .executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST4MAC),
                                                    _wifiBSsid,
                                                    String.valueOf(_pageSize),
                                                    String.valueOf(_pageNo));
                                else
                                    new DoMoimNetWorker(
                                            activityPopup_,
                                            (AsyncTaskerUIListener) WifiInfoListFragment.this,
                                            true).execute(
                                            Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST4MAC),
                                            _wifiBSsid,
                                            String.valueOf(_pageSize),
                                            String.valueOf(_pageNo));

                            }
                        }
                    }
                });
    }

    /**
     * Puts an edited item back in place. The returned item replaces the first list entry that
     * equals it, at the same index, so the row keeps its position in the list.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This is the request code used when the settings screen is opened from the owner's menu.
        // Only a RESULT_OK result is applied.
        if (requestCode == ACT_RESULT_MODIFY) {

            if (resultCode == Activity.RESULT_OK) {

                WifiTagBookmarkItem tempItem = data
                        .getParcelableExtra("_wifiBookmarkItem");

                // With no item returned or an empty list, there is nothing to replace.
                if (tempItem != null && itemList.size() > 0) {

                    // The loop stops at the first match, so at most one row is replaced, and the
                    // adapter is notified only when a match is found.
                    for (int i = 0; i < itemList.size(); i++) {
                        if (itemList.get(i).equals(tempItem)) {
                            itemList.remove(i);
                            itemList.add(i, tempItem);
                            mAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    return;
                }

            }

        } else if (requestCode == ACT_REQUEST_SHAREWIFIDETAIL_VIEW) {

            // The detail screen's result is applied whatever its result code, using the same
            // equals-based replacement as the modify case.
            WifiTagBookmarkItem tempItem = data
                    .getParcelableExtra("_wifiBookmarkItem");
            if (tempItem != null && itemList.size() > 0) {
                for (int i = 0; i < itemList.size(); i++) {
                    if (itemList.get(i).equals(tempItem)) {
                        itemList.remove(i);
                        itemList.add(i, tempItem);
                        mAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } else {
                return;
            }

        }

    }

    /**
     * Starts the first page load once, 100 ms after the first resume. It uses the same
     * key-or-BSSID choice as pull-down, and _pageNo starts at 1 from its initial value.
     */
    public void onResume() {
        super.onResume();

        if (isFirstSearch) {
            isFirstSearch = false;
        } else {
            return;
        }

        // The Handler is created on the thread running onResume, which is the main thread, so the
        // runnable and the worker start both run there.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (_wifiKey > 0) {

                    if (Build.VERSION.SDK_INT >= 11)
                        new DoMoimNetWorker(
                                activityPopup_,
                                (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST),
                                        String.valueOf(_wifiKey),
                                        String.valueOf(_pageSize),
                                        String.valueOf(_pageNo));
                    else
                        new DoMoimNetWorker(
                                activityPopup_,
                                (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                .execute(
                                        Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST),
                                        String.valueOf(_wifiKey),
                                        String.valueOf(_pageSize),
                                        String.valueOf(_pageNo));

                } else if (_wifiBSsid != null && _wifiBSsid.trim().length() > 0) {

                    if (Build.VERSION.SDK_INT >= 11)
                        new DoMoimNetWorker(
                                activityPopup_,
                                (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                .executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST4MAC),
                                        _wifiBSsid,
                                        String.valueOf(_pageSize),
                                        String.valueOf(_pageNo));
                    else
                        new DoMoimNetWorker(
                                activityPopup_,
                                (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                .execute(
                                        Integer.toString(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST4MAC),
                                        _wifiBSsid,
                                        String.valueOf(_pageSize),
                                        String.valueOf(_pageNo));
                }
            }
        }, 100);
    }

    /**
     * Dispatches clicks from row child views by view id. The row's WifiTagBookmarkItem, or a
     * WIAttachFile, is taken from the view tag, and a view whose tag is of neither type does
     * nothing.
     */
    @Override
    public void onClick(View v) {

        Object tagObj = v.getTag();

        // The bookmark button gives the owner of a shared entry a modify/delete menu, while any
        // other user toggles the bookmark directly with no menu.
        if (v.getId() == R.id.btnBookmark && tagObj instanceof WifiTagBookmarkItem) {
            final WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;

            // Ownership means the current user's key from NMConfiguration equals the item's owner
            // key. An owner whose item has isShare other than 1 gets neither a menu nor a request.
            if (NMConfiguration.getInstance(activityPopup_).getUOPK() == tagItem
                    .getOwnerUopk()) {

                if (tagItem.getIsShare() == 1) {
                    String[] menuList =
                            new String[] {
                                    getString(R.string.lb_common_modify),
                                    getString(R.string.lb_common_delete)
                            };

                    AlertDialog.Builder ab = new AlertDialog.Builder(
                            activityPopup_);

                    ab.setItems(menuList, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            // Index 0 is modify and index 1 is delete, following the order of
                            // menuList.
                            if (whichButton == 0) {

                                // The settings screen receives the item and the _isShowShare flag.
                                // Its result returns in onActivityResult under ACT_RESULT_MODIFY.
                                Intent intent = new Intent(activityPopup_,
                                        WifiTagBookmarkSettingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("_wifiBookmarkItem", tagItem);
                                intent.putExtra("_isShowShare", true);
                                startActivityForResult(intent, ACT_RESULT_MODIFY);

                            } else {

                                if (_deleteItem != null && !DoMoimNetWorker.canWork())
                                    return;

                                // Action 3 is sent when the item's isBookmark is 0, and action 4
                                // otherwise. The item's sKey with a trailing "%" follows six empty
                                // fields, and the remaining slots are empty.
                                if (Build.VERSION.SDK_INT >= 11)
                                    new DoMoimNetWorker(
                                            activityPopup_,
                                            (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                            .executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
                                                    (tagItem.getIsBookmark() == 0 ? "3" : "4"),
                                                    "", "", "", "", "",
                                                    "",
                                                    tagItem.getsKey() + "%",
                                                    "", "", "", "", "", "", "");
                                else
                                    new DoMoimNetWorker(
                                            activityPopup_,
                                            (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                            .execute(
                                                    Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
                                                    (tagItem.getIsBookmark() == 0 ? "3" : "4"),
                                                    "", "", "", "", "", "",
                                                    tagItem.getsKey() + "%",
                                                    "", "", "", "", "", "", "");

                                // Recorded after the request starts. updateUI reads _deleteMode
                                // and _deleteItem when the 601 result comes in, so only one
                                // pending 601 is tracked; a tap while that request runs sends nothing.
                                _deleteMode = (tagItem.getIsBookmark() == 0 ? 3 : 4);
                                _deleteItem = tagItem;
                            }

                        }
                    });
                    Dialog dlg = ab.create();
                    dlg.show();
                }
            } else {

                // Other users toggle the bookmark. isBookmark 1 sends action 10, and any other
                // value sends action 2, using the same argument layout as the owner's delete
                // request.
                if (_deleteItem != null && !DoMoimNetWorker.canWork())
                    return;
                if (Build.VERSION.SDK_INT >= 11)
                    new DoMoimNetWorker(activityPopup_, (AsyncTaskerUIListener) this, true)
                            .executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
                                    (tagItem.getIsBookmark() == 1 ? "10" : "2"),
                                    "", "", "", "", "", "",
                                    tagItem.getsKey() + "%",
                                    "", "", "", "", "", "", "");
                else
                    new DoMoimNetWorker(activityPopup_, (AsyncTaskerUIListener) this, true)
                            .execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
                                    (tagItem.getIsBookmark() == 1 ? "10" : "2"),
                                    "", "", "", "", "", "",
                                    tagItem.getsKey() + "%",
                                    "", "", "", "", "", "", "");

                // The action code sent is remembered so that updateUI knows whether to write,
                // unshare or delete the local WIFIHistory rows for this item.
                _deleteMode = (tagItem.getIsBookmark() == 1 ? 10 : 2);
                _deleteItem = tagItem;
            }
        } else if (v.getId() == R.id.btnWifiConn && tagObj instanceof WifiTagBookmarkItem) {

            // Connecting is handed to WifiConnectTasker with the row's item, and this fragment
            // gets no result back from it.
            connectWifi((WifiTagBookmarkItem) tagObj);

        } else if (v.getId() == R.id.tvLocName && tagObj instanceof WifiTagBookmarkItem) {

            WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;

            // The map opens only for items whose hasGPS is 1, a value processResponse derives from
            // the latitude.
            if (tagItem.getHasGPS() == 1) {

                Intent it = new Intent(activityPopup_, SelectLocationMapActivity.class);

                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The map screen opens in EXEC_LOCATION_VIEW mode with the item's coordinates as a
                // LatLng. Its result is not handled here.
                it.putExtra("_execMode", SelectLocationMapActivity.EXEC_LOCATION_VIEW);
                it.putExtra("latLng", new LatLng(tagItem.getLatitude(), tagItem
                        .getLongitude()));

                startActivityForResult(it, ACT_REQUEST_MAPVIEW);

            }

        } else if (v.getId() == R.id.llSymGood && tagObj instanceof WifiTagBookmarkItem) {
            final WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;

            String[] menuList;
            // When myGoodBad is 0, the first menu entry removes a vote of type 0 through SYM_DEL;
            // otherwise it adds one through SYM_ADD. Index 1 is the cancel label and sends
            // nothing.
            if (tagItem.getMyGoodBad() == 0) {
                menuList =
                        new String[] {
                                getString(R.string.msg_sym_cancel),
                                getString(R.string.lb_cancel)
                        };
            } else {
                menuList =
                        new String[] {
                                getString(R.string.msg_sym),
                                getString(R.string.lb_cancel)
                        };
            }

            AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);

            ab.setItems(menuList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                    if (whichButton == 0) {

                        if (tagItem.getMyGoodBad() == 0) {

                            // SYM_DEL takes the wifi key, the sKey and the vote type, which is 0
                            // in this case.
                            if (Build.VERSION.SDK_INT >= 11)
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL),
                                                String.valueOf(tagItem.getWifiKey()),
                                                String.valueOf(tagItem.getsKey()),
                                                "0");
                            else
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .execute(
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL),
                                                String.valueOf(tagItem.getWifiKey()),
                                                String.valueOf(tagItem.getsKey()),
                                                "0"
                                        );

                        } else {

                            // SYM_ADD takes the same fields plus a reason index. This vote always
                            // sends 0 for both the type and the reason.
                            if (Build.VERSION.SDK_INT >= 11)
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD),
                                                String.valueOf(tagItem.getWifiKey()),
                                                String.valueOf(tagItem.getsKey()),
                                                "0",
                                                "0");
                            else
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .execute(
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD),
                                                String.valueOf(tagItem.getWifiKey()),
                                                String.valueOf(tagItem.getsKey()),
                                                "0",
                                                "0");

                        }
                    }

                }
            });
            Dialog dlg = ab.create();
            dlg.show();

        } else if (v.getId() == R.id.llSymBad && tagObj instanceof WifiTagBookmarkItem) {
            final WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;

            String[] menuList;
            // When myGoodBad is 1, the only action is removing the type 1 vote. Otherwise the menu
            // lists four reasons at indices 0 to 3, followed by a cancel entry at index 4.
            if (tagItem.getMyGoodBad() == 1) {
                menuList =
                        new String[] {
                                getString(R.string.msg_symbad_cancel),
                                getString(R.string.lb_cancel)
                        };
            } else {
                menuList =
                        new String[] {
                                getString(R.string.lb_symbad_0),
                                getString(R.string.lb_symbad_1),
                                getString(R.string.lb_symbad_2),
                                getString(R.string.lb_symbad_3),
                                getString(R.string.lb_cancel)
                        };
            }

            AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);

            ab.setItems(menuList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();

                    // The branch uses the same myGoodBad test that built menuList, so whichButton
                    // is read against the menu that was actually shown.
                    if (tagItem.getMyGoodBad() == 1) {

                        if (whichButton == 0) {

                            if (Build.VERSION.SDK_INT >= 11)
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL),
                                                String.valueOf(tagItem.getWifiKey()),
                                                String.valueOf(tagItem.getsKey()),
                                                "1");
                            else
                                new DoMoimNetWorker(
                                        activityPopup_,
                                        (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                        .execute(
                                                Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL),
                                                String.valueOf(tagItem.getWifiKey()),
                                                String.valueOf(tagItem.getsKey()),
                                                "1"
                                        );
                        }

                    } else if (whichButton >= 0 && whichButton <= 3) {

                        // The chosen index is sent as the reason. Picking the third reason gives
                        // whichButton 2 and the call SYM_ADD(wifiKey, sKey, "1", "2"). Index 4,
                        // the cancel entry, lies outside 0 to 3 and sends nothing.
                        if (Build.VERSION.SDK_INT >= 11)
                            new DoMoimNetWorker(
                                    activityPopup_,
                                    (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                    .executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD),
                                            String.valueOf(tagItem.getWifiKey()),
                                            String.valueOf(tagItem.getsKey()),
                                            "1",
                                            String.valueOf(whichButton));
                        else
                            new DoMoimNetWorker(
                                    activityPopup_,
                                    (AsyncTaskerUIListener) WifiInfoListFragment.this, true)
                                    .execute(
                                            Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD),
                                            String.valueOf(tagItem.getWifiKey()),
                                            String.valueOf(tagItem.getsKey()),
                                            "1",
                                            String.valueOf(whichButton));

                    }

                }
            });
            Dialog dlg = ab.create();
            dlg.show();

        } else if (v.getId() == R.id.llReply && tagObj instanceof WifiTagBookmarkItem) {
            WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;

            // The detail screen receives the item. When it returns, onActivityResult swaps the
            // returned copy into the list.
            Intent i = new Intent(activityPopup_, ShareWifiDetailActivity.class);
            i.putExtra("_wifiBookmarkItem", tagItem);
            startActivityForResult(i, ACT_REQUEST_SHAREWIFIDETAIL_VIEW);

        } else if (tagObj instanceof WIAttachFile) {

            // Attachment views carry a WIAttachFile tag, and this test does not check the view id.
            // Only fileType 1 opens the image pager, with the file id and the item the attachment
            // belongs to; other file types do nothing.
            WIAttachFile wiAttachFile = (WIAttachFile) v.getTag();

            if (wiAttachFile.fileType == 1) {
                Intent i = new Intent(activityPopup_, ImageViewPager4WB.class);
                i.putExtra("_itemFileId", wiAttachFile.fileId);
                i.putExtra("_wifiItem", wiAttachFile.getParent());
                startActivityForResult(i, ACT_REQUEST_ATTACHFILE_VIEW);
            }
        }else if (v.getId() == R.id.tvOwner && tagObj instanceof WifiTagBookmarkItem) {

            // Tapping the owner name opens that owner's profile, and searches the server if the
            // owner is not in the local member table.
            WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;

            viewProfilePopup(tagItem.getOwnerUopk(), true);

        }
    }

    /**
     * Row taps themselves do nothing. Actions come only from the tagged child views handled in
     * onClick.
     */
    @Override
    public void onItemClick(AdapterView<?> parentview, View childview,
                            int position, long id) {
    }

    /**
     * Takes no action and reports the refresh as not handled.
     */
    @Override
    public boolean refreshUI(int type, String... strData) {
        return false;
    }

    /**
     * Handles one server response, keyed by command and outmode, and changes only data. It never
     * notifies the adapter, leaving that to updateUI. It returns true when the response was
     * consumed and false for any other command or outmode.
     */
    @Override
    public boolean processResponse(int cmdType, String _command, String outmode,
                                   Map resParams) {

        if (cmdType == CMDTYPE_MOIM) {

            // Both list commands share one parser, so pages fetched by key and by BSSID produce
            // the same kind of item.
            if (_command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST))
                    || _command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST4MAC))) {

                // Outmode 632 carries one shared entry. Its named fields are copied into a new
                // item, with defaults where a field is absent: -1 for the wifi key and myGoodBad,
                // 999.0 for the coordinates, and 0 for the remaining numeric fields.
                if (outmode
                        .equals("632")) {

                    WifiTagBookmarkItem tempItem = new WifiTagBookmarkItem();

                    tempItem.setWifiKey(ProtocolTools
                            .getLongValue(resParams, "PL1", -1));
                    tempItem.setsKey(ProtocolTools
                            .getLongValue(resParams, "PL2", 0));
                    tempItem.setOwnerUopk(ProtocolTools
                            .getLongValue(resParams, "PL3", 0));
                    tempItem.setOwnerShphone(ProtocolTools
                            .getStringValue(resParams, "PS1"));
                    tempItem.setOwnerName(ProtocolTools
                            .getStringValue(resParams, "PSX1"));
                    tempItem.setWifiSSID(ProtocolTools
                            .getStringValue(resParams, "PSX2"));
                    tempItem.setWifiBSSID(ProtocolTools
                            .getStringValue(resParams, "PSX3"));
                    tempItem.setLatitude(ProtocolTools
                            .getDoubleValue(resParams, "PD1", 999.0));
                    tempItem.setLongitude(ProtocolTools
                            .getDoubleValue(resParams, "PD2", 999.0));
                    tempItem.setLocName(ProtocolTools
                            .getStringValue(resParams, "PSX4"));
                    tempItem.setName(ProtocolTools
                            .getStringValue(resParams, "PSX5"));
                    tempItem.setShareTime(ProtocolTools
                            .getLongValue(resParams, "PL4", 0));
                    tempItem.setWifiPw(ProtocolTools
                            .getStringValue(resParams, "PSX6"));
                    tempItem.setMemo(ProtocolTools
                            .getStringValue(resParams, "PSX7"));
                    tempItem.setIconType(ProtocolTools
                            .getIntValue(resParams, "PI1", 0));
                    tempItem.setCntReply(ProtocolTools
                            .getIntValue(resParams, "PI2", 0));
                    tempItem.setCntGoodWifi(ProtocolTools
                            .getIntValue(resParams, "PI3", 0));
                    tempItem.setCntBadWifi(ProtocolTools
                            .getIntValue(resParams, "PI4", 0));
                    tempItem.setMyGoodBad(ProtocolTools
                            .getIntValue(resParams, "PI5", -1));

                    // PS2 holds the attachment information, handed to the item as the raw string.
                    String attatFileInfos = ProtocolTools.getStringValue(
                            resParams, "PS2");

                    tempItem.setAttatFileIds(attatFileInfos);
                    tempItem.setViewAuth(ProtocolTools
                            .getIntValue(resParams, "PI6", 0));

                    // Coordinates below 200 in absolute value count as a real location. A latitude
                    // of 37.5 gives hasGPS 1, while the 999.0 default for a missing PD1 gives
                    // hasGPS 0.
                    tempItem.setHasGPS((Math.abs(tempItem.getLatitude()) < 200.0 ? 1 : 0));
                    // isBookmark defaults to 1 and is replaced by the local value when WIFIHistory
                    // has a row for this sKey.
                    tempItem.setIsBookmark(1);

                    // Looks up the local row by sKey. Because sKey is a long, the appended text is
                    // only a number.
                    StringBuilder sbQuery = new StringBuilder();

                    sbQuery.append("select A.").append("_id")
                            .append(",A.").append("regTime")
                            .append(",A.").append("isBookmark")
                            .append(",A.").append("isShare")
                            .append(",A.").append("wifiPwShareType")
                            .append(",A.").append("bookmarkTime")
                            .append(" from ").append("WIFIHistory").append(" A ")
                            .append(" where ")
                            .append("A.").append("sKey").append(" = ").append(tempItem.getsKey());

                    // The query passes no selection arguments, since the value is already in the
                    // query text.
                    Cursor mDBCursor = MoimDBAdapter.getInstance(activityPopup_)
                            .queryAnyTable(sbQuery.toString(), new String[0]);

                    // only the first matching local row is used
                    if (mDBCursor != null) {
                        mDBCursor.moveToFirst();
                        if (!mDBCursor.isAfterLast()) {
                            // The row supplies id, regTime, isBookmark, wifiPwShareType and
                            // bookmarkTime by column position in the select list, so the select
                            // order and these indexes must change together.
                            tempItem.setId(mDBCursor.getLong(0));
                            tempItem.setRegTime(mDBCursor.getLong(1));
                            tempItem.setIsBookmark(mDBCursor.getInt(2));
                            // isShare is set to 1 only when a local row exists and the current
                            // user owns the entry. Otherwise it keeps the item's default.
                            if (NMConfiguration.getInstance(activityPopup_).getUOPK() == tempItem.getOwnerUopk()) {
                                tempItem.setIsShare(1);
                            }
                            tempItem.setWifiPwShareType(mDBCursor.getInt(4));
                            tempItem.setBookmarkTime(mDBCursor.getLong(5));

                            mDBCursor.moveToNext();

                        }
                        // The cursor is closed whether or not a row was found.
                        mDBCursor.close();
                    }

                    // contains relies on WifiTagBookmarkItem.equals. A record equal to one already
                    // listed is dropped, and the earlier copy stays in place.
                    if (!itemList.contains(tempItem)) {
                        itemList.add(tempItem);
                    }

                    return true;
                }

            } else if (_command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_DEL))
                    || _command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_ADD))) {

                // Outmode 631 returns the new reply, good and bad counts and the current user's
                // vote for one entry. These are written into the list item with the same sKey.
                if (outmode
                        .equals("631")) {

                    long tempWKey = ProtocolTools.getLongValue(resParams, "PL1", -1);
                    long tempSKey = ProtocolTools.getLongValue(resParams, "PL2", -1);
                    int tempRepCnt = ProtocolTools.getIntValue(resParams, "PI1", 0);
                    int tempGoodCnt = ProtocolTools.getIntValue(resParams, "PI2", 0);
                    int tempBadCnt = ProtocolTools.getIntValue(resParams, "PI3", 0);
                    int tempMyGoodBad = ProtocolTools.getIntValue(resParams, "PI4", -1);

                    // With a null list the loop does not run. If no item matches the sKey, the
                    // response is still consumed without changes.
                    int mItemWifiCnt = 0;

                    if (itemList != null)
                        mItemWifiCnt = itemList.size();

                    for (int i = 0; i < mItemWifiCnt; i++) {
                        WifiTagBookmarkItem tempItem = itemList
                                .get(i);

                        // Items are matched by sKey alone, and the loop stops at the first match.
                        if (tempItem.getsKey() != tempSKey) {
                            continue;
                        } else {
                            tempItem.setCntReply(tempRepCnt);
                            tempItem.setCntGoodWifi(tempGoodCnt);
                            tempItem.setCntBadWifi(tempBadCnt);
                            tempItem.setMyGoodBad(tempMyGoodBad);

                            break;
                        }
                    }

                    return true;
                }
            }

        }

        return false;
    }

    @Override
    public void preExecute(int cmdType, String... strData) {
    }

    /**
     * Runs when a worker finishes, with strData laid out as noted below. It applies results to the
     * screen and, for bookmark changes, to the local WIFIHistory table. It returns true for
     * commands it recognises.
     */
    @Override
    public boolean updateUI(int cmdType, String... strData) {

        // strData[0] : CMD strData[1] : RESULTCODE strData[2] : ERRMSG
        // strData[4] : hasNextPage

        if (cmdType == CMDTYPE_MOIM) {
            if (strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST))
                    || strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFIINFO_GET_LIST4MAC))) {

                // If the fragment is no longer attached, the result is dropped without touching
                // the views.
                if (!isAdded())
                    return true;

                // A non-zero result code leaves the list and the paging untouched and only ends
                // the refresh.
                if (strData[1].equals("0")) {

                    // Any value other than "Y" means there is no further page.
                    _hasNextPage = (strData[4].equals("Y") ? true : false);

                    mAdapter.notifyDataSetChanged();

                    mListview.onRefreshComplete();

                    // If page 1 returns "Y", _pageNo becomes 2 and Mode.BOTH stays on. If page 2
                    // then returns "N", _pageNo stays 2 and only PULL_FROM_START is allowed, so
                    // pull-up is disabled until a pull-down.
                    if (_hasNextPage) {
                        _pageNo++;
                        mListview.setMode(Mode.BOTH);
                    } else {
                        mListview.setMode(Mode.PULL_FROM_START);
                    }
                } else {
                    mListview.onRefreshComplete();
                }

            } else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_ADD))) {

                if (!isAdded())
                    return true;

                // On result 0, the adapter redraws with the counts that processResponse stored in
                // the item. Otherwise the server's message is shown.
                if (strData[1].equals("0")) {

                    mAdapter.notifyDataSetChanged();

                } else {
                    showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
                }

            } else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_DEL))) {

                if (!isAdded())
                    return true;

                if (strData[1].equals("0")) {

                    mAdapter.notifyDataSetChanged();

                } else {
                    showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
                }

            } else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE))) {
                // A failed bookmark request clears _deleteItem, which releases the guard in
                // onClick, and shows the server message only while the fragment is attached.
                if (!strData[1].equals("0")) {
                    _deleteItem = null;
                    if (isAdded())
                        showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
                    return true;
                }
                if (_deleteMode == 3 || _deleteMode == 4) {

                    // 삭제했을 경우임, bookmark item 은 공유해제, bookmark 아닌 item 은 isShare 체크해제 또는 삭제
                    if (_deleteItem.getIsBookmark() == 1) {
                        // bookmark item 은 공유해제로
                        ContentValues initialValues = new ContentValues();

                        // isShare and shareTime are cleared on every WIFIHistory row with this
                        // sKey, and the row itself is kept.
                        initialValues.put("isShare", 0);
                        initialValues.put("shareTime", 0);

                        MoimDBAdapter
                                .getInstance(activityPopup_).updateAnyTable("WIFIHistory",
                                "sKey = ? ",
                                new String[] {
                                        String.valueOf(_deleteItem.getsKey())
                                },
                                initialValues);
                    } else {
                        // bookmark item 아닌거는 삭제
                        if (0 >= MoimDBAdapter.getInstance(activityPopup_).deleteAnyTable(
                                "WIFIHistory",
                                "sKey = ? and regTime = 0 ",
                                new String[] {
                                        String.valueOf(_deleteItem.getsKey())
                                })) {

                            // Reached only when no row with this sKey and regTime 0 was deleted. A
                            // row with another regTime is therefore kept and only unshared.
                            ContentValues initialValues = new ContentValues();

                            initialValues.put("isShare", 0);
                            initialValues.put("shareTime", 0);

                            MoimDBAdapter
                                    .getInstance(activityPopup_).updateAnyTable("WIFIHistory",
                                    "sKey = ? ",
                                    new String[] {
                                            String.valueOf(_deleteItem.getsKey())
                                    },
                                    initialValues);
                        }
                    }

                    // The database is changed before this check, so the local table is updated
                    // even when the fragment is gone. Only the list update is skipped.
                    if (!isAdded())
                        return true;

                    // The item leaves the list in both cases, and the removal matches by equals.
                    itemList.remove(_deleteItem);
                    mAdapter.notifyDataSetChanged();

                } else if (_deleteMode == 2) {

                    // bookmark item 삭제
                    MoimDBAdapter
                            .getInstance(activityPopup_).deleteAnyTable("WIFIHistory",
                            "sKey = ? ",
                            new String[] {
                                    String.valueOf(_deleteItem.getsKey())
                            });
                    // All local rows for the sKey are deleted, and isBookmark is set to 1, the
                    // value processResponse gives an item with no local row. The item then looks
                    // the same as it would after a fresh load.
                    _deleteItem.setIsBookmark(1);

                    if (!isAdded())
                        return true;

                    mAdapter.notifyDataSetChanged();

                } else if (_deleteMode == 10) {
                    // bookmark item 추가
                    _deleteItem.setBookmarkTime(System.currentTimeMillis() / 1000);
                    // bookmarkTime is stored in whole seconds, milliseconds divided by 1000.
                    // isBookmark 0 is written here, the opposite of the 1 set after action 2.
                    _deleteItem.setIsBookmark(0);

                    // Every column except sKey is filled from the item, so an update overwrites
                    // the local row with the item's current values.
                    ContentValues initialValues = new ContentValues();

                    initialValues.put("wifiSSID", _deleteItem.getWifiSSID());
                    initialValues.put("hasGPS", _deleteItem.getHasGPS());
                    initialValues.put("latitude", _deleteItem.getLatitude());
                    initialValues.put("longitude", _deleteItem.getLongitude());
                    initialValues.put("locName", _deleteItem.getLocName());
                    initialValues.put("name", _deleteItem.getName());
                    initialValues.put("wifiPw", _deleteItem.getWifiPw());
                    initialValues.put("memo", _deleteItem.getMemo());
                    initialValues.put("isBookmark", _deleteItem.getIsBookmark());
                    initialValues.put("isShare", _deleteItem.getIsShare());
                    initialValues.put("iconType", _deleteItem.getIconType());
                    initialValues.put("attatInfos", _deleteItem.getAttatFileIdsForServer());
                    initialValues.put("wifiKey", _deleteItem.getWifiKey());
                    initialValues.put("wifiPwShareType", _deleteItem.getWifiPwShareType());
                    initialValues.put("ownerUopk", _deleteItem.getOwnerUopk());
                    initialValues.put("bookmarkTime", _deleteItem.getBookmarkTime());
                    initialValues.put("shareTime", _deleteItem.getShareTime());
                    initialValues.put("wifiBSSID", _deleteItem.getWifiBSSID());

                    // Updates first. If no row has this sKey and the update count is below 1, sKey
                    // is added and a new row inserted, and its row id becomes the item's id. With
                    // an existing row, the item keeps the id read in processResponse.
                    if (1 > MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory",
                            "sKey = ? ",
                            new String[] {
                                    String.valueOf(_deleteItem.getsKey())
                            }, initialValues)) {

                        initialValues.put("sKey",
                                _deleteItem.getsKey());
                        long wifi_id = MoimDBAdapter
                                .getInstance(activityPopup_).insertAnyTable("WIFIHistory",
                                        initialValues);
                        _deleteItem.setId(wifi_id);
                    }

                    if (!isAdded())
                        return true;

                    mAdapter.notifyDataSetChanged();

                }

                // Clearing _deleteItem ends the pending action for every mode, including a mode
                // that matched none of the branches.
                _deleteItem = null;
                return true;
            }
        } else if (cmdType == CMDTYPE_JIIN) {

            // Profile lookups are dropped once the fragment has detached.
            if (!isAdded())
                return true;

            if (strData[0].equals(String.valueOf(JiinRequest.IMODE_JIIN_ADDNINFO))) {
                if (strData[1].equals("0")) {
                    // On success, the popup is retried for the remembered owner with needSearch
                    // false. A member still missing locally then does not start another lookup.
                    viewProfilePopup(_profileSearchUopk, false);
                } else {
                    showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Shows strData[0] in a CustomDialog with one OK button that dismisses it. Any id other than
     * DIALOG_ID_MSGVIEW shows nothing.
     */
    protected void showCustomDialog(int id, String... strData) {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_ID_MSGVIEW:

                String msg = strData[0];

                CustomDialog.Builder customBuilder = new CustomDialog.Builder(
                        activityPopup_);
                customBuilder
                        .setMessage(msg)
                        .setPositiveButton(getString(R.string.lb_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                dialog = customBuilder.create();

                break;

            default:
                dialog = null;
        }

        if (dialog != null)
            dialog.show();
    }

    /**
     * Opens PopviewProfileActivity for a user key. For another user, a stored member of type 0
     * opens with viewMODE 4, a stored member of another type opens nothing, and an unknown member
     * starts a server lookup when needSearch is true. For the current user, the popup opens with
     * viewID -1 and no viewMODE.
     */
    private void viewProfilePopup(long uopk, boolean needSearch) {
        Intent intent = new Intent(activityPopup_, PopviewProfileActivity.class);

        long vid = -1;
        BaseMember bmOwner = new BaseMember("", "");
        if (uopk != NMConfiguration.getInstance(activityPopup_).getUOPK()) {

            // A vid above -1 counts as found. bmOwner is filled by the lookup, and its type
            // decides whether the popup opens.
            vid = MoimDBAdapter
                    .getInstance(activityPopup_).getMemberID(uopk,
                            bmOwner);

            if (vid > -1) {

                if (bmOwner.getType() == 0) {

                    intent.putExtra("viewMODE", 4);
                    intent.putExtra("viewID", vid);
                    startActivityForResult(intent, ACT_REQUEST_POPVIEW_PROFILE);
                    return;

                }
            } else if (needSearch) {

                if (Build.VERSION.SDK_INT >= 11)
                    new DoJiinNetWorker(activityPopup_, (AsyncTaskerUIListener) this, true)
                            .executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    Integer.toString(JiinRequest.IMODE_JIIN_ADDNINFO),
                                    uopk + "%");
                else
                    new DoJiinNetWorker(activityPopup_, (AsyncTaskerUIListener) this, true)
                            .execute(Integer.toString(JiinRequest.IMODE_JIIN_ADDNINFO),
                                    uopk + "%");

                // The key is recorded so that updateUI can reopen this popup when the lookup
                // succeeds. A later lookup overwrites it.
                _profileSearchUopk = uopk;

            }

        } else {

            intent.putExtra("viewID", vid);
            startActivityForResult(intent, ACT_REQUEST_POPVIEW_PROFILE);

        }
    }

    /**
     * Closes the whole host activity and reports the back press as handled.
     */
    public boolean onBackPressed() {
        activityPopup_.finish();
        return true;
    }

    /**
     * Starts WifiConnectTasker for the given item, on the thread pool from API 11 and with
     * execute() on older platforms.
     */
    public void connectWifi(WifiTagBookmarkItem wifiItem) {

        if (Build.VERSION.SDK_INT >= 11)
            new WifiConnectTasker(activityPopup_).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, wifiItem);
        else
            new WifiConnectTasker(activityPopup_).execute(wifiItem);

    }
}

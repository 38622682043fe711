/*
 * Shows the user's shared Wi-Fi bookmarks as a pull-to-refresh list, filled page by page from the
 * server, with the connected network placed first when it qualifies. onActivityCreated builds the
 * adapter over itemList. It then resolves the connected network through initConnectedWifiInfo,
 * which reads or creates its local WIFIHistory row and asks the server for details by MAC when
 * that row changes, and requests the first page. Server records reach processResponse, which
 * writes detail records to the local table and queues list edits as Runnables; updateUI runs those
 * edits, clears the queue and redraws. Row buttons lead to a modify screen, whose result returns
 * through onActivityResult, or to a delete request finished in updateUI. itemList, _connectedItem
 * and _deleteItem are shared by all these paths.
 */
package com.melrenia.nearbig.wifitag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.NetUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Map;

public class WifiTagShareListFragment extends EzFragment implements AsyncTaskerUIListener, AdapterView.OnItemClickListener,
                                                                View.OnClickListener, RefreshUIListener {

    /**
     * Adapter over itemList, created in onActivityCreated; every list edit below must be followed
     * by notifyDataSetChanged on it to show up.
     */
    private WifiTagAdapter mAdapter = null;

    /**
     * Cursor for the single local lookup in initConnectedWifiInfo, reassigned on each call and
     * closed before that method goes on.
     */
    private Cursor mDBCursor = null;

    /**
     * Host activity captured in onCreateView; onActivityCreated and every later method depend on
     * it being set first.
     */
    private Activity activityPopup_ = null;

    private PullToRefreshListView mListview;

    /**
     * Private and only read in this class, so it keeps false. With false, the connected network is
     * listed only when its isShare is 1.
     */
    private boolean connectItemAlwaysAdd = false;

    /**
     * Rows shown by mAdapter, in display order. The connected network, when listed, sits at index
     * 0, and the last element's sKey is the cursor for the next page.
     */
    ArrayList<WifiTagBookmarkItem> itemList;

    /** The page's rows, read on the worker's thread, that updateUI puts in itemList. */
    private final ArrayList<Runnable> pageRows = new ArrayList<Runnable>();

    /** The connected network's row, read on the worker's thread, that updateUI puts in itemList. */
    private Runnable connectedRow = null;

    /**
     * Set from strData[4] of each successful list response ("Y" means more); pull-up only requests
     * another page while this is true.
     */
    private boolean _hasNextPage = false;

    /**
     * Page size sent with every list request.
     */
    private String _pageSize = "50";

    /**
     * _connectedItem is the local row for the Wi-Fi network currently joined, or null when none
     * is. _deleteItem is the item whose delete request is in flight, cleared once updateUI handles
     * the reply.
     */
    private WifiTagBookmarkItem _connectedItem, _deleteItem;

    /**
     * Request code for the setting screen, matched in onActivityResult.
     */
    private final int ACT_RESULT_MODIFY = 100;


    public WifiTagShareListFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activityPopup_ = getActivity();

        // Read into the inherited _execMode, defaulting to 200 when the launching intent has no
        // such extra.
        _execMode = activityPopup_.getIntent().getIntExtra("_execMode", 200);

        final View view = inflater.inflate(R.layout.listview_simple, container, false);

        // mListview must be assigned here because onActivityCreated attaches the footer, adapter
        // and refresh listener to it.
        mListview = (PullToRefreshListView) view.findViewById(R.id.mylist);
        mListview.setClickable(true);
        mListview.setOnItemClickListener(this);
        mListview.requestFocus();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Window appWnd = activityPopup_.getWindow();

        /** 좌측 버튼 **/
        Button btnLeft = (Button) appWnd.findViewById(R.id.ctbar_btnleft);

        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        /** 우측 버튼 **/
        Button btnRight = (Button) appWnd.findViewById(R.id.ctbar_btnright);
        btnRight.setVisibility(View.INVISIBLE);

        // A zero-line footer row. Its position lies one past the last item, so onItemClick's range
        // check rejects it.
        TextView emptyView = new TextView(activityPopup_);
        emptyView.setLines(0);
        mListview.getRefreshableView().addFooterView(emptyView, null, true);

        mListview.getRefreshableView().setFooterDividersEnabled(true);

        // Created here, before initConnectedWifiInfo is first called, because that method's
        // not-connected branch edits itemList and mAdapter.
        itemList = new ArrayList<WifiTagBookmarkItem>();

        mAdapter = new WifiTagAdapter(activityPopup_, R.layout.item_row_wifihistory, WifiTagAdapter.VIEW_MODE_SHARE, itemList, this);
        mListview.setAdapter(mAdapter);

        // BOTH enables pull-down (reload from the start) and pull-up (next page).
        mListview.setMode(PullToRefreshBase.Mode.BOTH);

        mListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // The list is emptied at once but only redrawn when the page response reaches
                // updateUI.
                itemList.clear();

                // Re-reads the connected network first so a page row with the same sKey can
                // replace it in processResponse.
                initConnectedWifiInfo();
                if( connectItemAlwaysAdd &&
                        _connectedItem != null && _connectedItem.isCurrentWifi() ) itemList.add(_connectedItem);


                // "-1" asks for the first page; pull-up sends the last shown sKey instead.
                String sKey = "-1";

                // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool
                // executor is named to let this request run alongside others.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    new DoMoimNetWorker(activityPopup_,
                            WifiTagShareListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_LIST),
                            sKey, _pageSize, "2");
                } else {
                    new DoMoimNetWorker(activityPopup_,
                            WifiTagShareListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_LIST),
                            sKey, _pageSize, "2");
                }


            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Without a next page, the refresh spinner is stopped at once and nothing is
                // requested.
                if (_hasNextPage) {
                    if (itemList.size() > 0) {

                        // Keyset paging. If the last row has sKey 1234, the next request carries
                        // "1234" and the server returns the page after it.
                        String sKey = String.valueOf(itemList.get(itemList.size() - 1).getsKey());

                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            new DoMoimNetWorker(activityPopup_,
                                    WifiTagShareListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_LIST),
                                    sKey, _pageSize, "2");
                        } else {
                            new DoMoimNetWorker(activityPopup_,
                                    WifiTagShareListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_LIST),
                                    sKey, _pageSize, "2");
                        }

                    }
                } else {
                    refreshView.onRefreshComplete();
                }
            }
        });

        // Initial load, the same steps as pull-down minus the clear, since itemList is still empty
        // here.
        initConnectedWifiInfo();
        if( connectItemAlwaysAdd &&
                _connectedItem != null && _connectedItem.isCurrentWifi() ) itemList.add(_connectedItem);


        String sKey = "-1";

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new DoMoimNetWorker(activityPopup_,
                    WifiTagShareListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_LIST),
                    sKey, _pageSize, "2");
        } else {
            new DoMoimNetWorker(activityPopup_,
                    WifiTagShareListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_LIST),
                    sKey, _pageSize, "2");
        }

	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch( requestCode )
    	{
    		case ACT_RESULT_MODIFY:
    		{
    			// Only a result from the setting screen with RESULT_OK changes the list; a cancel
    			// leaves it unchanged.
    			if( Activity.RESULT_OK == resultCode )
    			{
                    // Refreshes _connectedItem first so the comparison below uses the current
                    // network state.
                    initConnectedWifiInfo();
                    WifiTagBookmarkItem tempItem = data.getParcelableExtra("_wifiBookmarkItem");
                    // Position of the edited row, found through WifiTagBookmarkItem.equals, taken
                    // before removal so the row can return to the same slot.
                    int tempIdx = itemList.indexOf(tempItem);
                    // When the edited item is the connected network, the returned copy takes the
                    // local _id and current-network flag, replaces _connectedItem and goes to
                    // index 0 if it still qualifies.
                    if( _connectedItem != null && _connectedItem.isCurrentWifi() && _connectedItem.equals(tempItem) ) {
                        tempItem.setId(_connectedItem.getId());
                        tempItem.setIsCurrentWifi(_connectedItem.isCurrentWifi());

                        itemList.remove(_connectedItem);
                        _connectedItem = tempItem;
                        if( connectItemAlwaysAdd || _connectedItem.getIsShare() == 1 ) itemList.add(0, _connectedItem);
                    } else {
                        // Any other row is removed, then put back at its old index (or at the end
                        // if it was not listed) only while still shared. Unsharing on the setting
                        // screen therefore drops it from this list.
                        itemList.remove(tempItem);
                        if( tempItem.getIsShare() == 1 )
                            if( tempIdx > -1 ) itemList.add(tempIdx, tempItem);
                            else itemList.add(tempItem);
                    }
                    mAdapter.notifyDataSetChanged();
    			}
    		}
    		break;
    	}
	}
    
    /**
     * Resolves the joined Wi-Fi network to its local WIFIHistory row, found by BSSID and owner,
     * and keeps it in _connectedItem. If no row exists, one is inserted. If the row's _id differs
     * from the previous one, a detail request by MAC is sent, whose reply updateUI merges. When
     * Wi-Fi is off, the previous item is unmarked, kept in place only if shared, and
     * _connectedItem becomes null.
     */
    public void initConnectedWifiInfo() {

        // -1 never matches a real _id, so the first resolved network always triggers the detail
        // request below.
        long preWifiHistoryID = -1;

        if( _connectedItem != null ) preWifiHistoryID =  _connectedItem.getId();

        if(NetUtils.isWifiConnected(activityPopup_)) {
            // Current BSSID, used both in the query and for the isCurrentWifi comparison below.
            String curWifiBSsid = NetUtils.GetBSSID_WIFI4PRS(activityPopup_);

            StringBuilder sbQuery = new StringBuilder();
            sbQuery.append("select A.").append("_id");
            sbQuery.append(",A.").append("sKey");
            sbQuery.append(",A.").append("name");
            sbQuery.append(",A.").append("wifiSSID");
            sbQuery.append(",A.").append("wifiBSSID");
            sbQuery.append(",A.").append("hasGPS");
            sbQuery.append(",A.").append("latitude");
            sbQuery.append(",A.").append("longitude");
            sbQuery.append(",A.").append("locName");
            sbQuery.append(",A.").append("regTime");
            sbQuery.append(",A.").append("wifiPw");
            sbQuery.append(",A.").append("memo");
            sbQuery.append(",A.").append("isBookmark");
            sbQuery.append(",A.").append("isShare");
            sbQuery.append(",A.").append("iconType");
            sbQuery.append(",A.").append("attatInfos");
            sbQuery.append(",A.").append("wifiPwShareType");
            sbQuery.append(",A.").append("ownerUopk");
            sbQuery.append(",A.").append("bookmarkTime");
            sbQuery.append(",A.").append("shareTime");
            sbQuery.append(",A.").append("wifiKey");
            sbQuery.append(" from ").append("WIFIHistory").append(" A ");
            // The BSSID and owner id are written into the SQL text itself, and the selection args
            // array stays empty.
            sbQuery.append(" where ").append("A.").append("wifiBSSID").append(" = '").append(curWifiBSsid).append("'");
            sbQuery.append(" and ").append("A.").append("ownerUopk");
            sbQuery.append(" = ").append(NMConfiguration.getInstance(activityPopup_).getUOPK());

            // Column order in the select list fixes the indexes 0 to 20 read below.
            mDBCursor = MoimDBAdapter.getInstance(activityPopup_).queryAnyTable(sbQuery.toString(), new String[]{});

            if (mDBCursor != null && mDBCursor.getCount() > 0) {

                // Only the first matching row is read, even if the BSSID and owner match several
                // rows.
                mDBCursor.moveToFirst();
                // only the first matching row is used
                if (!mDBCursor.isAfterLast()) {

                    // An existing _connectedItem is updated in place, so the same object held in
                    // itemList shows the new values without being swapped.
                    if( _connectedItem != null ) {
                        _connectedItem.setId(mDBCursor.getLong(0));
                        _connectedItem.setsKey(mDBCursor.getLong(1));
                        _connectedItem.setName(mDBCursor.getString(2));
                        _connectedItem.setWifiSSID(mDBCursor.getString(3));
                        _connectedItem.setWifiBSSID(mDBCursor.getString(4));
                        _connectedItem.setHasGPS(mDBCursor.getInt(5));
                        _connectedItem.setLatitude(mDBCursor.getDouble(6));
                        _connectedItem.setLongitude(mDBCursor.getDouble(7));
                        _connectedItem.setLocName(mDBCursor.getString(8));
                        _connectedItem.setRegTime(mDBCursor.getLong(9));
                        _connectedItem.setWifiPw(mDBCursor.getString(10));
                        _connectedItem.setMemo(mDBCursor.getString(11));
                        _connectedItem.setIsBookmark(mDBCursor.getInt(12));
                        _connectedItem.setIsShare(mDBCursor.getInt(13));
                        _connectedItem.setIconType(mDBCursor.getInt(14));
                        _connectedItem.setAttatFileIds(mDBCursor.getString(15));
                        _connectedItem.setWifiPwShareType(mDBCursor.getInt(16));
                        _connectedItem.setOwnerUopk(mDBCursor.getLong(17));
                        _connectedItem.setBookmarkTime(mDBCursor.getLong(18));
                        _connectedItem.setShareTime(mDBCursor.getLong(19));
                        _connectedItem.setWifiKey(mDBCursor.getLong(20));
                        // The query already filtered on this BSSID, so this is true for a row
                        // found here.
                        _connectedItem.setIsCurrentWifi(_connectedItem.getWifiBSSID().equals(curWifiBSsid));

                    } else {
                        // Constructor arguments follow the same 21-column order as the select
                        // list.
                        _connectedItem = new WifiTagBookmarkItem(mDBCursor.getLong(0), mDBCursor.getLong(1),
                                mDBCursor.getString(2), mDBCursor.getString(3), mDBCursor.getString(4),
                                mDBCursor.getInt(5), mDBCursor.getDouble(6), mDBCursor.getDouble(7),
                                mDBCursor.getString(8), mDBCursor.getLong(9), mDBCursor.getString(10),
                                mDBCursor.getString(11), mDBCursor.getInt(12), mDBCursor.getInt(13),
                                mDBCursor.getInt(14), mDBCursor.getString(15), mDBCursor.getInt(16),
                                mDBCursor.getLong(17), mDBCursor.getLong(18), mDBCursor.getLong(19), mDBCursor.getLong(20));
                        _connectedItem.setIsCurrentWifi(_connectedItem.getWifiBSSID().equals(curWifiBSsid));
                    }

                    mDBCursor.moveToNext();
                }

            } else {
                // No local row yet: one is inserted from the live Wi-Fi info, where element 0 is
                // the BSSID and element 1 the SSID, the latter also used as the display name.
                try {
                    String[] wifiInfo4Prs = NetUtils.Get_WIFIInfo4PRS(activityPopup_);

                    ContentValues initialValues = new ContentValues();
                    // Registration time in whole seconds, not milliseconds.
                    initialValues.put("regTime", System.currentTimeMillis() / 1000);
                    initialValues.put("wifiSSID", wifiInfo4Prs[1]);

                    initialValues.put("name", wifiInfo4Prs[1]);

                    initialValues.put("wifiBSSID", wifiInfo4Prs[0]);
                    initialValues.put("ownerUopk", NMConfiguration.getInstance(activityPopup_).getUOPK());

                    long wifiId = MoimDBAdapter.getInstance(activityPopup_).insertAnyTable("WIFIHistory", initialValues);

                    // The in-memory item is built only if the insert returned a row id; latitude
                    // and longitude 999 mark it as having no location, as with hasGPS 0.
                    if( wifiId > 0 ) {
                        _connectedItem = new WifiTagBookmarkItem(wifiId, 0, wifiInfo4Prs[1],
                                wifiInfo4Prs[1], wifiInfo4Prs[0], 0, 999, 999,
                                "", System.currentTimeMillis() / 1000, "", "",
                                1, 0, 0, "", 0, NMConfiguration.getInstance(activityPopup_).getUOPK(), 0, 0, 0);
                        _connectedItem.setIsCurrentWifi(true);
                    }
                } catch (Exception e) {

                }
            }

            // Closed on both branches before any request is started, since the cursor is not read
            // again.
            if(mDBCursor!=null) {
                mDBCursor.close();
            }

            // A detail request is sent only when the resolved row changed. Reloading on the same
            // network, with the same _id, sends none.
            if( _connectedItem != null && preWifiHistoryID != _connectedItem.getId() ) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    new DoMoimNetWorker(activityPopup_,
                            WifiTagShareListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC),
                            _connectedItem.getWifiBSSID());
                } else {
                    new DoMoimNetWorker(activityPopup_,
                            WifiTagShareListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC),
                            _connectedItem.getWifiBSSID());
                }
            }
        } else {
            // Wi-Fi is off. A shared item keeps its slot, being removed and re-added at the same
            // index so the redraw shows it as not current; an unshared one leaves the list.
            if( _connectedItem != null ) {
                _connectedItem.setIsCurrentWifi(false);

                if( _connectedItem.getIsShare() == 1 ) {
                    int tempIdx = itemList.indexOf(_connectedItem);
                    if( tempIdx > -1 ) {
                        itemList.remove(_connectedItem);
                        itemList.add(tempIdx, _connectedItem);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    itemList.remove(_connectedItem);
                    mAdapter.notifyDataSetChanged();
                }
            }
            // Cleared last, so page and detail handlers treat every row as an ordinary shared row
            // until a network is found again.
            _connectedItem = null;
        }
    }

	@Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnBookmark:
                if (v instanceof ImageButton) {

                    // Each row's bookmark button carries its item as the view tag, set by the
                    // adapter.
                    final WifiTagBookmarkItem wifiItem = (WifiTagBookmarkItem) v.getTag();

                    // Shared rows get a Modify/Delete menu. Other rows go straight to the setting
                    // screen, with the share option shown only for the current network.
                    if( wifiItem.getIsShare() == 1 ) {

                        final String[] menuList = {
                                getString(R.string.lb_common_modify),
                                getString(R.string.lb_common_delete)
                        };

                        final AlertDialog.Builder builder = new AlertDialog.Builder(activityPopup_);

                        builder.setItems(menuList, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();

                                // Menu index 0 is Modify and index 1 is Delete, matching the order
                                // of menuList.
                                if (whichButton == 0) {
                                    Intent intent = new Intent(activityPopup_, WifiTagBookmarkSettingActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                                    intent.putExtra("_wifiBookmarkItem", wifiItem);
                                    intent.putExtra("_isShowShare", true);
                                    startActivityForResult(intent, ACT_RESULT_MODIFY);
                                } else {

                                    // A new delete is refused only when an earlier one is still
                                    // pending and the worker reports it cannot take work.
                                    if (_deleteItem != null && !DoMoimNetWorker.canWork())
                                        return;
                                    // The action code is "3" when the item is not bookmarked and
                                    // "4" otherwise; the item's sKey with a trailing "%" goes in
                                    // the ninth argument.
                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                        new DoMoimNetWorker(activityPopup_,
                                                WifiTagShareListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
                                                (wifiItem.getIsBookmark() == 0) ? "3" : "4",
                                                "", "", "", "", "", "", String.valueOf(wifiItem.getsKey()) + "%",
                                                "", "", "", "", "", "", "");
                                    } else {
                                        new DoMoimNetWorker(activityPopup_,
                                                WifiTagShareListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE),
                                                (wifiItem.getIsBookmark() == 0) ? "3" : "4",
                                                "", "", "", "", "", "", String.valueOf(wifiItem.getsKey()) + "%",
                                                "", "", "", "", "", "", "");
                                    }

                                    // Remembered after the request starts so updateUI knows which
                                    // row the MANAGE reply refers to.
                                    _deleteItem = wifiItem;
                                }
                            }
                        });

                        final AlertDialog dlg = builder.create();
                        dlg.show();
                    } else {
                        Intent intent = new Intent(activityPopup_, WifiTagBookmarkSettingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        intent.putExtra("_wifiBookmarkItem", wifiItem);
                        intent.putExtra("_isShowShare", wifiItem.isCurrentWifi());
                        startActivityForResult(intent, ACT_RESULT_MODIFY);
                    }
                }
                break;
            default:
        }
        
	}

	@Override
	public void onItemClick(AdapterView<?> parentview, View childview,
			int position, long id) {

		// Positions are offset by one, so valid rows are 1 to itemList.size(). Position 1 maps to
		// itemList[0], while 0 and the footer at size()+1 are ignored.
		if( position > 0 && position <= itemList.size() ) {

            WifiTagBookmarkItem tempWifiItem = itemList.get(position-1);

            if (tempWifiItem != null) {

                Intent intent = new Intent(activityPopup_, WifiViewType1Activity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                intent.putExtra("_execMode", EXEC_WIFIVIEW_TYPE1);
                intent.putExtra("_wifiBookmarkItem", tempWifiItem);
                intent.putExtra("_isPopup", true);
                startActivity(intent);
            }
        }
	}

	@Override
	public boolean refreshUI(int type, String... strData) {
		return false;
	}

    @Override
    public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
        if (cmdType == CMDTYPE_MOIM) {
            if (_command.equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC))) {
                // Only outmode "601" records are handled; anything else falls through to return
                // false.
                if( outmode.equals("601") ) {

                    final WifiTagBookmarkItem tempItem = new WifiTagBookmarkItem();
                    tempItem.setWifiSSID(ProtocolTools.getStringValue(resParams, "PSX1"));
                    tempItem.setWifiBSSID(ProtocolTools.getStringValue(resParams, "PSX2"));
                    tempItem.setLatitude(ProtocolTools.getDoubleValue(resParams, "PD1", 999));
                    tempItem.setLongitude(ProtocolTools.getDoubleValue(resParams, "PD2", 999));
                    tempItem.setLocName(ProtocolTools.getStringValue(resParams, "PSX3"));
                    tempItem.setName(ProtocolTools.getStringValue(resParams, "PSX4"));
                    tempItem.setBookmarkTime(ProtocolTools.getLongValue(resParams, "PL1", 0));
                    tempItem.setsKey(ProtocolTools.getLongValue(resParams, "PL2", 0));
                    tempItem.setWifiPw(ProtocolTools.getStringValue(resParams, "PSX5"));
                    tempItem.setMemo(ProtocolTools.getStringValue(resParams, "PSX6"));
                    tempItem.setIsBookmark(ProtocolTools.getIntValue(resParams, "PI1", 0));
                    tempItem.setIsShare(ProtocolTools.getIntValue(resParams, "PI2", 0));
                    tempItem.setIconType(ProtocolTools.getIntValue(resParams, "PI3", 0));
                    tempItem.setWifiPwShareType(ProtocolTools.getIntValue(resParams, "PI4", 0));
                    String attatFileInfos = ProtocolTools.getStringValue(resParams, "PS2");
                    tempItem.setWifiKey(ProtocolTools.getLongValue(resParams, "PL3", -1));
                    tempItem.setOwnerUopk(ProtocolTools.getLongValue(resParams, "PL4", -1));
                    tempItem.setShareTime(ProtocolTools.getLongValue(resParams, "PL5", 0));
                    tempItem.setAttatFileIds(attatFileInfos);

                    // Coordinates default to 999 when missing, so hasGPS is 1 only for a real
                    // latitude: 37.5 gives 1 and 999 gives 0.
                    tempItem.setHasGPS(Math.abs(tempItem.getLatitude()) < 200 ? 1 : 0);

                    // remaining fields are read but not used here
                    ProtocolTools.getStringValue(resParams, "PS1");
                    // These values are read and discarded.
                    ProtocolTools.getStringValue(resParams, "PSX7");
                    ProtocolTools.getIntValue(resParams, "PI5", 0);

                    ContentValues initialValues = new ContentValues();
                    initialValues.put("wifiSSID", tempItem.getWifiSSID());
                    initialValues.put("wifiBSSID", tempItem.getWifiBSSID());
                    initialValues.put("hasGPS", tempItem.getHasGPS());
                    initialValues.put("latitude", tempItem.getLatitude());
                    initialValues.put("longitude", tempItem.getLongitude());
                    initialValues.put("locName", tempItem.getLocName());
                    initialValues.put("name", tempItem.getName());
                    initialValues.put("sKey", tempItem.getsKey());
                    initialValues.put("wifiPw", tempItem.getWifiPw());
                    initialValues.put("memo", tempItem.getMemo());
                    initialValues.put("isBookmark", tempItem.getIsBookmark());
                    initialValues.put("isShare", tempItem.getIsShare());
                    initialValues.put("iconType", tempItem.getIconType());
                    initialValues.put("attatInfos", attatFileInfos);
                    initialValues.put("wifiKey", tempItem.getWifiKey());
                    initialValues.put("wifiPwShareType", tempItem.getWifiPwShareType());
                    initialValues.put("ownerUopk", tempItem.getOwnerUopk());
                    initialValues.put("bookmarkTime", tempItem.getBookmarkTime());
                    initialValues.put("shareTime", tempItem.getShareTime());


                    // Upsert into WIFIHistory keyed by BSSID and owner: when the update touches no
                    // row, the record is inserted and its new _id stored on the item.
                    if (MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "wifiBSSID = ? and ownerUopk = ? ", new String[]{tempItem.getWifiBSSID(), String.valueOf(tempItem.getOwnerUopk())}, initialValues) < 1) {

                        long wifiId = MoimDBAdapter.getInstance(activityPopup_).insertAnyTable("WIFIHistory", initialValues);

                        tempItem.setId(wifiId);
                    }

                    // Matching here goes by WifiTagBookmarkItem.equals, unlike the page handler,
                    // which compares sKey. The adapter's list is changed in updateUI, on the main thread.
                    connectedRow = new Runnable() { public void run() {
                    if( _connectedItem != null && _connectedItem.isCurrentWifi() &&
                            _connectedItem.equals(tempItem) ) {
                        tempItem.setId(_connectedItem.getId());
                        tempItem.setIsCurrentWifi(_connectedItem.isCurrentWifi());

                        itemList.remove(_connectedItem);
                        _connectedItem = tempItem;
                        if( connectItemAlwaysAdd || _connectedItem.getIsShare() == 1 ) itemList.add(0, _connectedItem);
                    }
                    }};
                    return true;
                }
            } else if (_command.equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_GET_LIST))) {
                if (outmode.equals("601")) {

                    // A fresh item per record, captured by the queued Runnable below, so each page
                    // row keeps its own values.
                    WifiTagBookmarkItem tempItem = new WifiTagBookmarkItem();
                    tempItem.setWifiSSID(ProtocolTools.getStringValue(resParams, "PSX1"));
                    tempItem.setWifiBSSID(ProtocolTools.getStringValue(resParams, "PSX2"));
                    tempItem.setLatitude(ProtocolTools.getDoubleValue(resParams, "PD1", 999));
                    tempItem.setLongitude(ProtocolTools.getDoubleValue(resParams, "PD2", 999));
                    tempItem.setLocName(ProtocolTools.getStringValue(resParams, "PSX3"));
                    tempItem.setName(ProtocolTools.getStringValue(resParams, "PSX4"));
                    tempItem.setBookmarkTime(ProtocolTools.getLongValue(resParams, "PL1", 0));
                    tempItem.setsKey(ProtocolTools.getLongValue(resParams, "PL2", 0));
                    tempItem.setWifiPw(ProtocolTools.getStringValue(resParams, "PSX5"));
                    tempItem.setMemo(ProtocolTools.getStringValue(resParams, "PSX6"));
                    tempItem.setIsBookmark(ProtocolTools.getIntValue(resParams, "PI1", 0));
                    tempItem.setIsShare(ProtocolTools.getIntValue(resParams, "PI2", 0));
                    tempItem.setIconType(ProtocolTools.getIntValue(resParams, "PI3", 0));
                    tempItem.setWifiPwShareType(ProtocolTools.getIntValue(resParams, "PI4", 0));
                    final String attatFileInfos = ProtocolTools.getStringValue(resParams, "PS2");
                    tempItem.setWifiKey(ProtocolTools.getLongValue(resParams, "PL3", -1));
                    tempItem.setOwnerUopk(ProtocolTools.getLongValue(resParams, "PL4", -1));
                    tempItem.setShareTime(ProtocolTools.getLongValue(resParams, "PL5", 0));
                    tempItem.setAttatFileIds(attatFileInfos);

                    tempItem.setHasGPS(Math.abs(tempItem.getLatitude()) < 200 ? 1 : 0);

                    // remaining fields are read but not used here
                    ProtocolTools.getStringValue(resParams, "PS1");
                    ProtocolTools.getStringValue(resParams, "PSX7");
                    ProtocolTools.getIntValue(resParams, "PI5", 0);

                    // A page row with the same sKey as the connected network replaces the local
                    // item in place at index 0, keeping the local _id and the current-network
                    // flag. The adapter's list is changed in updateUI, on the main thread.
                    pageRows.add(new Runnable() { public void run() {
                    // Runs later, from updateUI. Page rows are matched to the connected network by
                    // sKey; for example, connected sKey 77 with record sKey 77 replaces it at
                    // index 0 and keeps the local _id.
                    if (_connectedItem != null && _connectedItem.isCurrentWifi() &&
                            _connectedItem.getsKey() == tempItem.getsKey()) {
                        tempItem.setId(_connectedItem.getId());
                        tempItem.setIsCurrentWifi(_connectedItem.isCurrentWifi());

                        itemList.remove(_connectedItem);

                        _connectedItem = tempItem;

                        itemList.add(0, _connectedItem);

                    } else {
                        // A connected item that is no longer current but has this sKey is dropped,
                        // so the fresh server copy is not listed twice.
                        if (_connectedItem != null && !_connectedItem.isCurrentWifi() &&
                                _connectedItem.getsKey() == tempItem.getsKey())
                            itemList.remove(_connectedItem);

                        // Other records append, keeping the server's page order after any earlier
                        // rows.
                        itemList.add(tempItem);
                    }
                    }});
                    return true;
                }
            }

        }
        return false;
    }

    @Override
	public void preExecute(int cmdType, String... strData) {

	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if(cmdType == CMDTYPE_MOIM)
		{
			if (strData[0].equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC))){
                // Applies the queued connected-row edit even when the fragment is detached; only
                // the redraw depends on isAdded.
                if (connectedRow != null) connectedRow.run();
                connectedRow = null;

                if (!isAdded())
                    return true;

                // A strData[1] of "0" leads to the redraw; any other value returns false without
                // redrawing.
                if (strData[1].equals("0")) {
                    mAdapter.notifyDataSetChanged();
                    return true;
                }
            } else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE))) {


                // Local cleanup for a delete happens only when strData[1] is "0"; otherwise
                // _deleteItem stays set.
                if (strData[1].equals("0")) {
                    if (_deleteItem != null) {
                        // Deleting the current network's share keeps its local row and only clears
                        // isShare and shareTime, found by sKey.
                        if(_deleteItem.isCurrentWifi()) {

                            ContentValues initialValues = new ContentValues();
                            initialValues.put("isShare", 0);
                            initialValues.put("shareTime", 0);

                            MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "sKey = ? ",
                                    new String[]{String.valueOf(_deleteItem.getsKey())}, initialValues);

                            // The database change above is kept even if the fragment is gone; only
                            // the list and object updates are skipped.
                            if (!isAdded())
                                return true;

                            _deleteItem.setIsShare(0);
                            _deleteItem.setShareTime(0);

                            itemList.remove(_deleteItem);

                            // The unshared item stays as _connectedItem and is re-listed only when
                            // connectItemAlwaysAdd is set.
                            _connectedItem = _deleteItem;
                            if( connectItemAlwaysAdd ) itemList.add(0, _connectedItem);

                            mAdapter.notifyDataSetChanged();

                            _deleteItem = null;
                        } else {
                            // Not bookmarked: the share flags are cleared. Bookmarked: rows with
                            // this sKey and regTime 0 are deleted, and if none was deleted the
                            // share flags are cleared instead. Rows inserted by
                            // initConnectedWifiInfo carry a nonzero regTime, so they are never
                            // deleted here.
                            if( _deleteItem.getIsBookmark() == 0 ) {
                                ContentValues initialValues = new ContentValues();
                                initialValues.put("isShare", 0);
                                initialValues.put("shareTime", 0);

                                MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "sKey = ? ",
                                        new String[]{String.valueOf(_deleteItem.getsKey())}, initialValues);
                            } else  if( 1 > MoimDBAdapter.getInstance(activityPopup_).deleteAnyTable("WIFIHistory",
                                    "sKey = ? and regTime = 0 ",
                                    new String[]{String.valueOf(_deleteItem.getsKey())}) ) {
                                ContentValues initialValues = new ContentValues();
                                initialValues.put("isShare", 0);
                                initialValues.put("shareTime", 0);

                                MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "sKey = ? ",
                                        new String[]{String.valueOf(_deleteItem.getsKey())}, initialValues);
                            }

                            if (!isAdded())
                                return true;

                            itemList.remove(_deleteItem);

                            mAdapter.notifyDataSetChanged();

                            _deleteItem = null;
                        }
                    }
                    // Runs for every successful MANAGE reply, including one where _deleteItem was
                    // already null.
                    mAdapter.notifyDataSetChanged();
                    return true;
                }
            } else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_GET_LIST))) {
                // Applies all rows queued by processResponse for this page, then empties the queue
                // so the next page starts clean.
                for (Runnable r : pageRows) r.run();
                pageRows.clear();

                // The queued edits above change itemList even when detached; only the redraw and
                // refresh completion need the fragment attached.
                if (!isAdded())
                    return true;

                if (strData[1].equals("0")) {

                    // The next-page flag comes from strData[4], and only the value "Y" enables
                    // further pull-up requests.
                    _hasNextPage = strData[4].equals("Y");

                    mAdapter.notifyDataSetChanged();
                    mListview.onRefreshComplete();
                    return true;
                }
            }
		}
		return false;
	}

    public boolean onBackPressed() {
        // Back finishes the whole host activity rather than popping this fragment.
        activityPopup_.finish();
        return true;
    }
}

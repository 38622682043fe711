/*
 * Shows the user's Wi-Fi history rows whose sKey is above 0 and isBookmark is 0 in a
 * pull-to-refresh list, and keeps the row for the connected network at the top. initData reloads
 * the list from the WIFIHistory table. Before that, initConnectedWifiInfo finds or inserts the
 * connected network's row and, when that row changes, asks the server for its details. Row buttons
 * open an edit screen or send a manage request. processResponse saves server details to the
 * database and queues the list change, and updateUI applies delete and detail results to the
 * database, itemList and the adapter. itemList, _connectedItem and _deleteItem are the state these
 * steps share.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as its own listener for row taps, row buttons, network worker callbacks and refresh
 * callbacks; the adapter is also given this fragment when it is built.
 */
public class WifiTagBookmarkListFragment extends EzFragment implements AsyncTaskerUIListener, AdapterView.OnItemClickListener, View.OnClickListener, RefreshUIListener {
	private PullToRefreshListView mListview;
	private WifiTagAdapter mAdapter = null;
	/**
	 * Shared by initData and initConnectedWifiInfo; each reassigns it with a new query and closes
	 * that cursor before returning normally.
	 */
	private Cursor mDBCursor = null;
	/**
	 * Host activity captured in onCreateView; used as the context for database, configuration and
	 * network calls, and finished by onBackPressed.
	 */
	private Activity activityPopup_ = null;
    /**
     * Backing data for mAdapter, which is built with this same list; the fragment changes it in
     * place and then calls notifyDataSetChanged, so it must not be swapped for a new list after
     * onActivityCreated.
     */
    ArrayList<WifiTagBookmarkItem> itemList;

    /** The connected network's row, read on the worker's thread, that updateUI puts in itemList. */
    private Runnable connectedRow = null;
    /**
     * _connectedItem is the WIFIHistory row for the network the device is on, or null when Wi-Fi
     * is off or no row could be found or made. _deleteItem is the item whose manage request was
     * last sent; updateUI reads it when the result arrives and clears it on success.
     */
    private WifiTagBookmarkItem _connectedItem, _deleteItem;
    /**
     * Stays false in this class, so the connected item goes back to the top only when its
     * isBookmark is 0.
     */
    private boolean connectItemAlwaysAdd = false;
    /**
     * Request code that ties onActivityResult to the edit screen started from onClick.
     */
    private final int ACT_RESULT_MODIFY = 100;
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) {
		// Captured first because every other method uses this reference as its context.
		activityPopup_ = getActivity();
        // The launching intent's mode, 200 when the extra is absent.
        _execMode = activityPopup_.getIntent().getIntExtra("_execMode", 200);
		View view = inflater.inflate(R.layout.listview_simple, container, false);
		
		//PullRefreshListView
		mListview = (PullToRefreshListView) view.findViewById(R.id.mylist);
		mListview.setClickable(true);
		// Row taps go to onItemClick, which maps list positions back to itemList indexes.
		mListview.setOnItemClickListener(this);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title bar buttons live in the activity's window, not in this fragment's view: the
		// left one finishes the activity and the right one is hidden.
		Window window = activityPopup_.getWindow();
		Button btnLeft = (Button) window.findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		Button btnRight = (Button) window.findViewById(R.id.ctbar_btnright);
		btnRight.setVisibility(View.INVISIBLE);
		
		// An empty footer is added so the list ends with a divider. It has to be added before
		// setAdapter below, because ListView on older platform levels rejects footers added after
		// the adapter. The footer also takes a list position, which onItemClick skips.
		TextView view = new TextView(activityPopup_);
    	view.setLines(0);
    	mListview.getRefreshableView().addFooterView(view, null, true);
    	mListview.getRefreshableView().setFooterDividersEnabled(true);
		
    	itemList = new ArrayList<WifiTagBookmarkItem>();
		// The adapter is given this fragment, whose onClick reads the item from a row button's
		// tag.
		mAdapter = new WifiTagAdapter(activityPopup_, R.layout.item_row_wifihistory, WifiTagAdapter.VIEW_MODE_BOOKMARK, itemList, this);
		mListview.setAdapter(mAdapter);
		// Runs last because initData clears itemList and notifies mAdapter, so both must exist
		// first.
		initData();
		
	}

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
          case ACT_RESULT_MODIFY:
              // Only the edit screen's OK result changes the list. initConnectedWifiInfo runs
              // first so that _connectedItem reflects the current network before it is compared
              // with the edited item.
              if (Activity.RESULT_OK == resultCode) {
                  initConnectedWifiInfo();
                  // The returned item is a new unparcelled object, so indexOf, remove and equals
                  // below rely on WifiTagBookmarkItem.equals rather than on identity.
                  WifiTagBookmarkItem tempItem = (WifiTagBookmarkItem)data.getParcelableExtra("_wifiBookmarkItem");
                  
                  // The old position is taken before removal so an edited row can go back where it
                  // was. For example, an item at index 3 whose isBookmark is still 0 returns to
                  // index 3, while one whose isBookmark is no longer 0 stays removed.
                  int tempIdx = itemList.indexOf(tempItem);
                  
                  // For the connected network, the edited copy takes over the local id and the
                  // current flag, replaces _connectedItem and returns to the top of the list.
                  if(_connectedItem != null && _connectedItem.isCurrentWifi() && _connectedItem.equals(tempItem)) {
                      tempItem.setId(_connectedItem.getId());
                      tempItem.setIsCurrentWifi(_connectedItem.isCurrentWifi());
                      itemList.remove(_connectedItem);
                      _connectedItem = tempItem;
                      if(connectItemAlwaysAdd || _connectedItem.getIsBookmark() == 0) {
                          itemList.add(0, _connectedItem);
                      }
                  } else {
                      // If the item was not in the list, tempIdx is -1 and a still-listed item is
                      // appended at the end.
                      itemList.remove(tempItem);
                      if(tempItem.getIsBookmark() == 0) {
                          if(tempIdx > -1) {
                              itemList.add(tempIdx, tempItem);
                          } else {
                              itemList.add(tempItem);
                          }
                      }
                      
                  }
                  
                  mAdapter.notifyDataSetChanged();
              }
              break;
          default:
              break;
      }
  }
	
	/**
	 * Rebuilds itemList from the database. The rows read here are new objects; any owned row whose
	 * BSSID matches the connected network is marked current and placed first.
	 */
	public void initData() {
	    
	    initConnectedWifiInfo();
	    
        // curWifiBSsid stays null when not on Wi-Fi, so the equals check below is false and no row
        // is marked current.
        String curWifiBSsid = null;
        if(_connectedItem != null && _connectedItem.isCurrentWifi()) {
            curWifiBSsid = _connectedItem.getWifiBSSID();
        }
        
        // Cleared only after initConnectedWifiInfo, because that call may itself reorder or remove
        // the connected item in itemList.
        itemList.clear();
        
        // Only rows with sKey above 0 and isBookmark 0 are read. The columns come in a fixed order
        // that the constructor below reads by index 0 to 20, so adding or moving a column means
        // changing every index there.
        StringBuilder sbQuery = new StringBuilder();
        sbQuery.append("select A.").append("_id")
            .append(",A.").append("sKey")
            .append(",A.").append("name")
            .append(",A.").append("wifiSSID")
            .append(",A.").append("wifiBSSID")
            .append(",A.").append("hasGPS")
            .append(",A.").append("latitude")
            .append(",A.").append("longitude")
            .append(",A.").append("locName")   
            .append(",A.").append("regTime")
            .append(",A.").append("wifiPw")
            .append(",A.").append("memo")
            .append(",A.").append("isBookmark")
            .append(",A.").append("isShare")
            .append(",A.").append("iconType")
            .append(",A.").append("attatInfos")
            .append(",A.").append("wifiPwShareType")
            .append(",A.").append("ownerUopk")
            .append(",A.").append("bookmarkTime")
            .append(",A.").append("shareTime")
            .append(",A.").append("wifiKey")
            .append(" from ").append("WIFIHistory").append(" A ")
            .append(" where ").append("A.").append("sKey").append(" > 0 ")
            .append(" and A.").append("isBookmark").append(" = 0 ")
            ;
        
        mDBCursor = MoimDBAdapter.getInstance(activityPopup_).queryAnyTable(sbQuery.toString(), new String[] {});

        Log.e("wifibookmark", "count:" + mDBCursor.getCount());
        if (mDBCursor != null) {
            mDBCursor.moveToFirst();
            while (!mDBCursor.isAfterLast()) {
                WifiTagBookmarkItem tempData = new WifiTagBookmarkItem(
                    mDBCursor.getLong(0)
                    , mDBCursor.getLong(1)
                    , mDBCursor.getString(2)
                    , mDBCursor.getString(3)
                    , mDBCursor.getString(4)
                    , mDBCursor.getInt(5)
                    , mDBCursor.getDouble(6)
                    , mDBCursor.getDouble(7)
                    , mDBCursor.getString(8)
                    , mDBCursor.getLong(9)
                    , mDBCursor.getString(10)
                    , mDBCursor.getString(11)
                    , mDBCursor.getInt(12)
                    , mDBCursor.getInt(13)
                    , mDBCursor.getInt(14)
                    , mDBCursor.getString(15)
                    , mDBCursor.getInt(16)
                    , mDBCursor.getLong(17)
                    , mDBCursor.getLong(18)
                    , mDBCursor.getLong(19)
                    , mDBCursor.getLong(20)
                    );

                // Only rows owned by the signed-in user are compared with the connected BSSID;
                // rows with another owner are never marked current here.
                if(tempData.getOwnerUopk() == NMConfiguration.getInstance(activityPopup_).getUOPK()) {
                    tempData.setIsCurrentWifi(tempData.getWifiBSSID().equals(curWifiBSsid));
                } 
                // Each current row goes to index 0 and the rest keep query order: rows A, B
                // (current), C become B, A, C.
                if(tempData.isCurrentWifi()) {
                        itemList.add(0, tempData);
                } else {
                    itemList.add(tempData);
                }
                mDBCursor.moveToNext();
            }
            mDBCursor.close();
        }
        
        // This makes the connected network show even when the query skipped its row. An example is
        // a freshly inserted row with sKey 0 and isBookmark 1.
        if(connectItemAlwaysAdd && _connectedItem != null && _connectedItem.isCurrentWifi() && !itemList.contains(_connectedItem)) {
            itemList.add(0, _connectedItem);
        }
        
        mAdapter.notifyDataSetChanged();
        
	}
	
	/**
	 * Finds the WIFIHistory row for the current Wi-Fi network and owner. It updates _connectedItem
	 * in place, creates it, or inserts a new row when none exists. When Wi-Fi is off, it drops the
	 * current flag and clears _connectedItem. The previous id is kept so that a detail request is
	 * sent only when the connected row changes.
	 */
	public void initConnectedWifiInfo() {
        // On the first call _connectedItem is null, so this is -1, and a found row with id 12
        // triggers a request. A later call on the same network finds id 12 again and sends
        // nothing; moving to a network whose row has id 15 sends a new request.
        long preWifiHistoryID;
        if(_connectedItem != null) {
            preWifiHistoryID = _connectedItem.getId();
        } else {
            preWifiHistoryID = -1;
        }
        
        if (NetUtils.isWifiConnected(activityPopup_)) {
            String curWifiBSsid = NetUtils.GetBSSID_WIFI4PRS(activityPopup_);
            
            // Rows must match both the current BSSID and the signed-in owner; the columns keep the
            // same order and indexes as in initData.
            StringBuilder sbQuery = new StringBuilder();
            sbQuery.append("select A.").append("_id")
                .append(",A.").append("sKey")
                .append(",A.").append("name")
                .append(",A.").append("wifiSSID")
                .append(",A.").append("wifiBSSID")
                .append(",A.").append("hasGPS")
                .append(",A.").append("latitude")
                .append(",A.").append("longitude")
                .append(",A.").append("locName")   
                .append(",A.").append("regTime")
                .append(",A.").append("wifiPw")
                .append(",A.").append("memo")
                .append(",A.").append("isBookmark")
                .append(",A.").append("isShare")
                .append(",A.").append("iconType")
                .append(",A.").append("attatInfos")
                .append(",A.").append("wifiPwShareType")
                .append(",A.").append("ownerUopk")
                .append(",A.").append("bookmarkTime")
                .append(",A.").append("shareTime")
                .append(",A.").append("wifiKey")
                .append(" from ").append("WIFIHistory").append(" A ")
                .append(" where ").append("A.").append("wifiBSSID").append(" = '").append(curWifiBSsid).append("'")
                .append(" and ").append("A.").append("ownerUopk").append(" = ").append(NMConfiguration.getInstance(activityPopup_).getUOPK())
                ;
            
            mDBCursor = MoimDBAdapter.getInstance(activityPopup_).queryAnyTable(sbQuery.toString(), new String[] {});

            // Only the first matching row is used.
            if(mDBCursor != null && mDBCursor.getCount() > 0) {
                mDBCursor.moveToFirst();
                if (!mDBCursor.isAfterLast()) {
                    // Updating the existing object rather than replacing it means any list entry
                    // holding this same instance shows the new values.
                    if(_connectedItem != null) {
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
                        
                        _connectedItem.setIsCurrentWifi(_connectedItem.getWifiBSSID().equals(curWifiBSsid));
                        
                    } else {
                        _connectedItem = new WifiTagBookmarkItem(
                            mDBCursor.getLong(0)
                            , mDBCursor.getLong(1)
                            , mDBCursor.getString(2)
                            , mDBCursor.getString(3)
                            , mDBCursor.getString(4)
                            , mDBCursor.getInt(5)
                            , mDBCursor.getDouble(6)
                            , mDBCursor.getDouble(7)
                            , mDBCursor.getString(8)
                            , mDBCursor.getLong(9)
                            , mDBCursor.getString(10)
                            , mDBCursor.getString(11)
                            , mDBCursor.getInt(12)
                            , mDBCursor.getInt(13)
                            , mDBCursor.getInt(14)
                            , mDBCursor.getString(15)
                            , mDBCursor.getInt(16)
                            , mDBCursor.getLong(17)
                            , mDBCursor.getLong(18)
                            , mDBCursor.getLong(19)
                            , mDBCursor.getLong(20)
                            );
                        _connectedItem.setIsCurrentWifi(_connectedItem.getWifiBSSID().equals(curWifiBSsid));
                    }
                    mDBCursor.moveToNext();
                }
            } else {
                // No row exists for this network yet, so a minimal row is inserted from NetUtils'
                // Wi-Fi info: index 0 is stored as the BSSID and index 1 as both SSID and name.
                // Any exception is swallowed and leaves _connectedItem as it was.
                try {
                    String[] wifiInfo4Prs =  NetUtils.Get_WIFIInfo4PRS(activityPopup_);
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("regTime", System.currentTimeMillis() / 1000);
                    initialValues.put("wifiSSID", wifiInfo4Prs[1]);
                    initialValues.put("name", wifiInfo4Prs[1]);
                    initialValues.put("wifiBSSID", wifiInfo4Prs[0]);
                    initialValues.put("ownerUopk", NMConfiguration.getInstance(activityPopup_).getUOPK());
                    long wifi_id = MoimDBAdapter.getInstance(activityPopup_).insertAnyTable("WIFIHistory", initialValues);
                    if(wifi_id > 0) {
                        // The in-memory item mirrors the insert with sKey 0, isBookmark 1 and
                        // coordinates 999, so initData's query does not list it.
                        _connectedItem = new WifiTagBookmarkItem(wifi_id, 0, wifiInfo4Prs[1], wifiInfo4Prs[1], wifiInfo4Prs[0], 0, 999, 999,"", System.currentTimeMillis()/1000, "", "", 1, 0, 0, "", 0, NMConfiguration.getInstance(activityPopup_).getUOPK(), 0, 0, 0);
                        _connectedItem.setIsCurrentWifi(true);
                    }
                } catch (Exception e) {
                }
            }
            if(mDBCursor != null) {
                mDBCursor.close();
            }
            
            // The result of this detail request comes back through processResponse and updateUI.
            if(_connectedItem != null && preWifiHistoryID != _connectedItem.getId()) {
                // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread
                // pool executor is used to let this request run alongside others.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC), _connectedItem.getWifiBSSID());
                } else {
                    new DoMoimNetWorker(activityPopup_, this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC), _connectedItem.getWifiBSSID());
                }
            }
        } else {
            // Wi-Fi is off, so the former connected item loses its current flag. If it is still
            // listed (isBookmark 0), it is removed and reinserted at the same index so the adapter
            // redraws it in place; otherwise it is removed.
            if(_connectedItem != null) {
                _connectedItem.setIsCurrentWifi(false);
                if(_connectedItem.getIsBookmark() == 0) {
                    int tempIdx = itemList.indexOf(_connectedItem);
                    if(tempIdx > -1) {
                        itemList.remove(_connectedItem);
                        itemList.add(tempIdx, _connectedItem);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    itemList.remove(_connectedItem);
                    mAdapter.notifyDataSetChanged();
                }
                // Once this is null, the next connection always counts as a change, because
                // preWifiHistoryID will be -1.
                _connectedItem = null;
            }
        }
	}
	
	/**
	 * Handles the row bookmark button. For the user's own rows with isBookmark 0, a menu offers
	 * edit or delete; other own rows open the edit screen directly. A row owned by someone else is
	 * removed through a manage request with no menu.
	 */
	@Override
	public void onClick(View v) {
		if (v instanceof ImageButton) {
		    if(v.getId() == R.id.btnBookmark) {
	            final WifiTagBookmarkItem wifiItem = (WifiTagBookmarkItem) v.getTag();
	            if(wifiItem.getOwnerUopk() == NMConfiguration.getInstance(activityPopup_).getUOPK()) {
	                if(wifiItem.getIsBookmark() == 0) {
	                    // Menu index 0 is modify and index 1 is delete, matching the whichButton
	                    // check below.
	                    String[] menuList = { getString(R.string.lb_common_modify), getString(R.string.lb_common_delete)};
	                    AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
	                    ab.setItems(menuList, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            dialog.dismiss();
	                            if(whichButton==0) {
	                                Intent intent = new Intent(activityPopup_, WifiTagBookmarkSettingActivity.class);
	                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                                intent.putExtra("_wifiBookmarkItem",wifiItem);
	                                // _isShowShare tells the edit screen whether this row is the
	                                // connected network.
	                                intent.putExtra("_isShowShare", wifiItem.isCurrentWifi());
	                                startActivityForResult(intent, ACT_RESULT_MODIFY);
	                            } else {
	                                // A new delete is refused only while an earlier one is pending
	                                // (_deleteItem set) and the worker reports that it cannot take
	                                // work.
	                                if (_deleteItem != null && !DoMoimNetWorker.canWork())
	                                    return;
	                                // The first manage argument is "2" for shared items and "4"
	                                // otherwise. The ninth is the item's sKey followed by "%", and
	                                // the rest are empty.
	                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                                    new DoMoimNetWorker(activityPopup_, WifiTagBookmarkListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
	                                        Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE), wifiItem.getIsShare() == 1 ? "2" : "4", "", "", "", "", "", "", String.valueOf(wifiItem.getsKey()) + "%", "", "", "", "", "", "", "");
	                                } else {
	                                    new DoMoimNetWorker(activityPopup_, WifiTagBookmarkListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE), wifiItem.getIsShare() == 1 ? "2" : "4", "", "", "", "", "", "", String.valueOf(wifiItem.getsKey()) + "%", "", "", "", "", "", "", "");
	                                }
	                                // Set right after the request starts; updateUI reads it when
	                                // the result comes back to decide what to change locally.
	                                _deleteItem = wifiItem;
	                            }
	                        }
	                    });
	                    Dialog dlg = ab.create();
	                    dlg.show();
	                } else {
	                    Intent intent = new Intent(activityPopup_, WifiTagBookmarkSettingActivity.class);
	                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    intent.putExtra("_wifiBookmarkItem",wifiItem);
	                    intent.putExtra("_isShowShare", wifiItem.isCurrentWifi());
	                    startActivityForResult(intent, ACT_RESULT_MODIFY);
	                }
	            } else {
	                // Another owner's row is always sent with "2", the same value as a shared own
	                // row.
	                if (_deleteItem != null && !DoMoimNetWorker.canWork())
	                    return;
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	                    new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE), "2", "", "", "", "", "", "", String.valueOf(wifiItem.getsKey()) + "%", "", "", "", "", "", "", "");
	                } else {
	                    new DoMoimNetWorker(activityPopup_, this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE), "2", "", "", "", "", "", "", String.valueOf(wifiItem.getsKey()) + "%", "", "", "", "", "", "", "");
	                }
	                _deleteItem = wifiItem;
	            }
	        }
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parentview, View childview, int position, long id) {
		// Position 0 is not an item, and positions 1 to itemList.size() map to itemList[position -
		// 1], so the footer at size + 1 is ignored. For example, position 1 opens itemList[0].
		if (position > 0 && position <= itemList.size()) {
		    WifiTagBookmarkItem tempWifiItem = itemList.get(position - 1);
			if (tempWifiItem != null) {
                // Opens the detail screen in popup mode with the tapped item.
                Intent it = new Intent(activityPopup_,WifiViewType1Activity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("_execMode", EXEC_WIFIVIEW_TYPE1);
				it.putExtra("_wifiBookmarkItem", tempWifiItem);
				it.putExtra("_isPopup", true);
				startActivity(it);
			}
		}
	}


    @Override
    public boolean refreshUI(int type, String... strData) {
        return false;
    }

    @Override
    public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
        if(cmdType == CMDTYPE_MOIM) {
            if(_command.equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC)) && outmode.equals("601")) {
                
                final WifiTagBookmarkItem tempItem = new WifiTagBookmarkItem();
                
                tempItem.setWifiSSID(ProtocolTools.getStringValue(resParams, "PSX1"));
                tempItem.setWifiBSSID(ProtocolTools.getStringValue(resParams, "PSX2"));
                // Missing coordinates default to 999, which the hasGPS rule below turns into 0.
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
                // hasGPS is 1 only for a real latitude: 37.5 gives 1, while the default 999 gives
                // 0 because its absolute value is not below 200.
                tempItem.setHasGPS(Math.abs(tempItem.getLatitude())<200 ? 1 : 0);
                
                ProtocolTools.getStringValue(resParams, "PS1");
                ProtocolTools.getStringValue(resParams, "PSX7");
                ProtocolTools.getIntValue(resParams, "PI5", 0);

                // The reply's values, not the local row's, are what get stored.
                ContentValues initialValues = new ContentValues();
                initialValues.put("wifiBSSID", tempItem.getWifiBSSID());
                initialValues.put("wifiSSID", tempItem.getWifiSSID());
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

                // insert when no existing row was updated
                if(1 > MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "wifiBSSID = ? and ownerUopk = ? ", new String[] {tempItem.getWifiBSSID(), String.valueOf(tempItem.getOwnerUopk())}, initialValues)) {
                    // Only a newly inserted row gives tempItem an id here. After an update the id
                    // stays unset, and connectedRow copies it from _connectedItem when the reply
                    // is for the connected network.
                    long wifi_id = MoimDBAdapter.getInstance(activityPopup_).insertAnyTable("WIFIHistory", initialValues);
                    tempItem.setId(wifi_id);
                }
                
                // When the answer is for the connected network, the item keeps the local id and
                // current flag and replaces the connected item at the top. The list is changed in
                // updateUI, on the main thread, and the adapter notified when the 603 result is "0".
                connectedRow = new Runnable() { public void run() {
                if(_connectedItem != null && _connectedItem.isCurrentWifi() && _connectedItem.equals(tempItem)) {
                    tempItem.setId(_connectedItem.getId());
                    tempItem.setIsCurrentWifi(_connectedItem.isCurrentWifi());
                    itemList.remove(_connectedItem);
                    _connectedItem = tempItem;
                    
                    if(connectItemAlwaysAdd || _connectedItem.getIsBookmark() == 0) {
                        itemList.add(0, _connectedItem);
                    }
                }
                }};
                
                // The database is already written at this point; the list changes later, when
                // updateUI runs connectedRow.
                return true;
            }
        }
        return false;
    }

    @Override
    public void preExecute(int cmdType, String... strData) {
    }

    @Override
    public boolean updateUI(int cmdType, String... strData) {
        if(cmdType == CMDTYPE_MOIM) {
            if (strData[0].equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_MANAGE))) {
                if(strData[1].equals("0")) {
                    // Refreshes _connectedItem first so the current-network check below reflects
                    // the network now in use.
                    initConnectedWifiInfo(); 
                    // 다른사람 와이파이를 지운 경우 DB에서 삭제처리
                    if(_deleteItem.getOwnerUopk() == NMConfiguration.getInstance(activityPopup_).getUOPK()) {
                        // The connected network's row is kept but hidden with isBookmark 1 and
                        // bookmarkTime 0. The item stays as _connectedItem so the network is still
                        // tracked.
                        if(_deleteItem.isCurrentWifi()) {
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("isBookmark", 1);
                            initialValues.put("bookmarkTime", 0);
                            MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "_id = ? ", new String[]{String.valueOf(_deleteItem.getId())}, initialValues);
                            if(!isAdded()) {
                                return true;
                            }
                            _deleteItem.setIsBookmark(1);
                            _deleteItem.setBookmarkTime(0);
                            itemList.remove(_deleteItem);
                            _connectedItem = _deleteItem;
                            if(connectItemAlwaysAdd) {
                                itemList.add(0, _connectedItem);
                            }
                            mAdapter.notifyDataSetChanged();
                            _deleteItem = null;
                        } else {
                            // Shared rows, and rows with regTime above 0, are kept with isBookmark
                            // 1. Only an unshared row with regTime 0 or less is deleted outright.
                            if(_deleteItem.getIsShare() == 1) {
                                ContentValues initialValues = new ContentValues();
                                initialValues.put("isBookmark", 1);
                                initialValues.put("bookmarkTime", 0);
                                MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "_id = ? ", new String[]{String.valueOf(_deleteItem.getId())}, initialValues);
                            } else {
                                if(_deleteItem.getRegTime() > 0) {
                                    ContentValues initialValues = new ContentValues();
                                    initialValues.put("isBookmark", 1);
                                    initialValues.put("bookmarkTime", 0);
                                    MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "_id = ? ", new String[]{String.valueOf(_deleteItem.getId())}, initialValues);
                                } else {
                                    MoimDBAdapter.getInstance(activityPopup_).deleteAnyTable("WIFIHistory", "_id = ? ", new String[]{String.valueOf(_deleteItem.getId())});
                                }
                            }
                            if(!isAdded()) {
                                return true;
                            }
                            itemList.remove(_deleteItem);
                            mAdapter.notifyDataSetChanged();
                            _deleteItem = null;
                        } 
                        
                    } else {
                        MoimDBAdapter.getInstance(activityPopup_).deleteAnyTable("WIFIHistory", "_id = ? ", new String[]{String.valueOf(_deleteItem.getId())});
                        if(!isAdded()) {
                            return true;
                        }
                        itemList.remove(_deleteItem);
                        mAdapter.notifyDataSetChanged();
                        _deleteItem = null;
                    }
                }
                // Returns true for any manage result. A result other than "0" leaves _deleteItem
                // set, so a later delete in onClick goes ahead only if the worker can take work.
                return true;
            } else if (strData[0].equals(String.valueOf(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC))) {
                // The queued change runs before the isAdded check, so _connectedItem and itemList
                // are updated even when the fragment is detached. It is then cleared so it runs
                // only once.
                if (connectedRow != null) connectedRow.run();
                connectedRow = null;
                if(!isAdded()) {
                    return true;
                }
                // Only a result of "0" redraws the list.
                if(strData[1].equals("0")) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        } 
        // Other commands and command types return false.
        return false;
    }

	/**
	 * Closes the host activity; the title bar's left button also calls this.
	 */
	public boolean onBackPressed() {
	    activityPopup_.finish();
		return true;
	}
}

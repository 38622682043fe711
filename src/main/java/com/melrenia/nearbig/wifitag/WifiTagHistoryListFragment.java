/*
 * Lists the current user's Wi-Fi connection history from the local WIFIHistory table, flagging the
 * row whose BSSID matches the network the device is on now. initData rebuilds the shared itemList
 * from a query and notifies the adapter, and tapping a row opens a detail screen. The bookmark
 * button either offers modify or delete, or goes straight to a server fetch through
 * DoMoimNetWorker. processResponse then writes the fetched record into WIFIHistory and replaces
 * _editItem, and updateUI opens the bookmark setting screen for a result. onActivityResult reloads
 * the list when that screen returns RESULT_OK.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

//WIFI 연결 내역
public class WifiTagHistoryListFragment extends EzFragment implements AsyncTaskerUIListener, AdapterView.OnItemClickListener, View.OnClickListener, RefreshUIListener{
	
	/**
	 * Data
	 */
	private WifiTagAdapter mAdapter = null;
	private PullToRefreshListView	mListview;
	private Cursor mDBCursor = null;
	/**
	 * Hosting activity cached in onCreateView; every later method uses it for context, so
	 * onCreateView must run first.
	 */
	private Activity activityPopup_ = null;
	View mDlgView;
	
	/**
	 * Backing list handed to the adapter once; initData clears and refills this same instance so
	 * the adapter keeps seeing it.
	 */
	ArrayList<WifiTagBookmarkItem> itemList;
	private final int ACT_RESULT_MODIFY = 100;
	/**
	 * Carries the tapped item from onClick into processResponse and updateUI, where it is replaced
	 * by the server's version.
	 */
	private WifiTagBookmarkItem _editItem = null;	// 편집용

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		activityPopup_ = this.getActivity();
		 // Falls back to 200 when the launching intent has no "_execMode" extra.
		 _execMode = activityPopup_.getIntent().getIntExtra("_execMode", 200);	// get mode
		View contentView = inflater.inflate(R.layout.listview_simple, container, false);
		mListview = (PullToRefreshListView)contentView.findViewById(R.id.mylist);
		mListview.setClickable(true);
		mListview.setOnItemClickListener(this);
		
		return contentView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
				
		Window window = activityPopup_.getWindow();
		
		Button btnLeft = (Button)window.findViewById(R.id.ctbar_btnleft);
			btnLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});

		Button btnRight = (Button)window.findViewById(R.id.ctbar_btnright);
			btnRight.setVisibility(View.INVISIBLE);
		
		// Adds a zero-line TextView as a selectable footer below the rows.
		TextView foot = new TextView(activityPopup_);
		foot.setLines(0);
		mListview.getRefreshableView().addFooterView(foot,null,true);
		mListview.getRefreshableView().setFooterDividersEnabled(true);
		
		itemList = new ArrayList<WifiTagBookmarkItem>();
	    // The fragment is passed in as the listener; onClick expects each bookmark button's tag to
	    // hold its WifiTagBookmarkItem.
	    mAdapter = new WifiTagAdapter(activityPopup_, R.layout.item_row_wifihistory, WifiTagAdapter.VIEW_MODE_HISTORY, itemList, this);
	    mListview.setAdapter(mAdapter);
		
		initData();
	}
	
	
    /**
     * After return from the bookmark setting screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if(requestCode == ACT_RESULT_MODIFY)
    	{
    		// Only RESULT_OK reloads; a cancelled settings screen leaves the list as it was.
    		if (resultCode == activityPopup_.RESULT_OK)
    			initData();
    	}
    }
    
    public void initData()
    {
        // Stays null when Wi-Fi is not connected, so no row is flagged current at the equals test
        // below.
        String curWifiBSsid = null;
        if(NetUtils.isWifiConnected(activityPopup_))
        	curWifiBSsid = NetUtils.GetBSSID_WIFI4PRS(activityPopup_);

        itemList.clear();

	    // Column order fixes the cursor indexes read below, 0 through 20: for example index 4 is
	    // wifiBSSID, 9 is regTime, 17 is ownerUopk and 20 is wifiKey.
	    StringBuilder sbQuery = new StringBuilder();
	    sbQuery.append("select ");
	    sbQuery.append("A._id");
	    sbQuery.append(",A.sKey");
	    sbQuery.append(",A.name");
	    sbQuery.append(",A.wifiSSID");
	    sbQuery.append(",A.wifiBSSID");
	    sbQuery.append(",A.hasGPS");
	    sbQuery.append(",A.latitude");
	    sbQuery.append(",A.longitude");
	    sbQuery.append(",A.locName");
	    sbQuery.append(",A.regTime");
	    sbQuery.append(",A.wifiPw");
	    sbQuery.append(",A.memo");
	    
	    sbQuery.append(",A.isBookmark");
	    sbQuery.append(",A.isShare");
	    sbQuery.append(",A.iconType");
	    sbQuery.append(",A.attatInfos");
	    sbQuery.append(",A.wifiPwShareType");
	    sbQuery.append(",A.ownerUopk");
	    sbQuery.append(",A.bookmarkTime");
	    sbQuery.append(",A.shareTime");
	    sbQuery.append(",A.wifiKey");
	    sbQuery.append(" from ");
	    sbQuery.append("WIFIHistory" + " A ");
	    sbQuery.append(" where ");
	    // Rows with regTime 0 are hidden; the delete path uses this to drop a row from the history
	    // without removing it from the table.
	    sbQuery.append("A.regTime" + " > 0 ");
	    sbQuery.append(" and ");
	    // The owner key is joined straight into the SQL text, so only the current user's rows come
	    // back.
	    sbQuery.append("A.ownerUopk" + " = " + NMConfiguration.getInstance(activityPopup_).getUOPK());
	    sbQuery.append(" order by ");
	    sbQuery.append("regTime" + " desc ");
		mDBCursor = MoimDBAdapter.getInstance(activityPopup_).queryAnyTable(sbQuery.toString(), new String[0]);
		
	    
	    Log.e("wifihistory","count:"+mDBCursor.getCount());
	    
		if(mDBCursor != null) {
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// adds nothing and the list shows empty.
			mDBCursor.moveToFirst();
			while (!mDBCursor.isAfterLast()) {
				WifiTagBookmarkItem tempData = new WifiTagBookmarkItem(
						mDBCursor.getLong(0),mDBCursor.getLong(1),mDBCursor.getString(2),mDBCursor.getString(3),mDBCursor.getString(4),mDBCursor.getInt(5),mDBCursor.getDouble(6),mDBCursor.getDouble(7),mDBCursor.getString(8),mDBCursor.getLong(9),mDBCursor.getString(10),mDBCursor.getString(11),
						mDBCursor.getInt(12),mDBCursor.getInt(13),mDBCursor.getInt(14),mDBCursor.getString(15),mDBCursor.getInt(16),mDBCursor.getLong(17),mDBCursor.getLong(18),mDBCursor.getLong(19),mDBCursor.getLong(20) );

				// equals against a null curWifiBSsid gives false, so every row is non-current when
				// off Wi-Fi.
				tempData.setIsCurrentWifi(tempData.getWifiBSSID().equals(curWifiBSsid));
				itemList.add(tempData);
				mDBCursor.moveToNext();
			}
			// Closed once all rows are copied into items, so nothing in the list depends on the
			// cursor afterwards.
			mDBCursor.close();
		}
			
	    mAdapter.notifyDataSetChanged();
    }

	@Override
	public void onClick(View v) 
	{
		// Only the row's bookmark image button is handled; other clicks routed here do nothing.
		if((v instanceof ImageButton) && (v.getId() == R.id.btnBookmark))
		{
			final WifiTagBookmarkItem wifiItem = (WifiTagBookmarkItem)v.getTag();
			// A network that is not the connected one gets a modify or delete menu; the connected
			// one skips the menu and goes straight to editing.
			if(!wifiItem.isCurrentWifi())
			{
				String[] menuList = new String[2];
				menuList[0] = getString(R.string.lb_common_modify);
				menuList[1] = getString(R.string.lb_common_delete);

				ArrayAdapter<String>menuListAdapter = new ArrayAdapter<String>(activityPopup_, R.layout.simple_list_item_2, menuList);
				AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
				ab.setItems(menuList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int whichButton) 
					{
						// Index 0 is modify, which fetches the server's detail for this BSSID
						// before the settings screen opens.
						if(whichButton == 0)
						{
						    // From API 11 the worker runs on the thread pool instead of the
						    // default serial executor, so it does not queue behind other tasks.
						    if (Build.VERSION.SDK_INT >= 11)
						    {
						        new DoMoimNetWorker(activityPopup_, WifiTagHistoryListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC), wifiItem.getWifiBSSID());
						    }
						    else
						    {
						        new DoMoimNetWorker(activityPopup_, WifiTagHistoryListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC), wifiItem.getWifiBSSID());
						    }						    
						    // Remembered so that processResponse can copy its id and current flag
						    // onto the fetched record.
						    _editItem = wifiItem;
						}
						else
						{
							// Rows that are not bookmarked, or are shared, are kept but hidden by
							// zeroing regTime; any other row is deleted outright.
							if(wifiItem.getIsBookmark() == 0 || wifiItem.getIsShare() == 1)
							{
								ContentValues initialValues = new ContentValues();
								initialValues.put("regTime", 0);
								
							    MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "_id = ? ", new String[]{String.valueOf(wifiItem.getId())}, initialValues);
								// initData rebuilds the whole list from the table right after, so
								// this removal only matters until then.
								itemList.remove(wifiItem);
								initData();
							}
							else
							{
								MoimDBAdapter.getInstance(activityPopup_).deleteAnyTable("WIFIHistory", "_id = ? ", new String[] {String.valueOf(wifiItem.getId())});
								itemList.remove(wifiItem);
								initData();
							}
						}
						dialog.dismiss();
					}
				});
				AlertDialog alert = ab.create();
				alert.show();
			}
			else
			{
				// Connected network: same detail fetch as the modify choice, with no menu shown.
				if (Build.VERSION.SDK_INT >= 11)
		        {
		            new DoMoimNetWorker(activityPopup_, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC), wifiItem.getWifiBSSID());
		        }
		        else
		        {
		            new DoMoimNetWorker(activityPopup_, this, true).execute(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC), wifiItem.getWifiBSSID());
		        }
				
				_editItem = wifiItem;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parentview, View childview, int position, long id)
	{
		// Positions are one ahead of itemList indexes: with 3 items, positions 1 to 3 map to
		// indexes 0 to 2, and any other position, such as the footer's, is ignored.
		if(position > 0 && position <= itemList.size())
		{
			WifiTagBookmarkItem tempWifiItem = itemList.get(position - 1);
			if(tempWifiItem != null)
			{
				// Opens the item's detail screen with the whole item as an extra; CLEAR_TOP drops
				// any activities above an existing copy of that screen in the task.
				Intent it = new Intent(activityPopup_, WifiViewType1Activity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("_execMode", EXEC_WIFIVIEW_TYPE1);
				it.putExtra("_wifiBookmarkItem", tempWifiItem);
				it.putExtra("_isPopup", true);
				startActivity(it);
			}
		}
	}

	@Override
	public boolean refreshUI(int cmdType, String... strData) {
		// No refresh handling; it always reports false.
		return false;
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
		
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) 
	{
		boolean bUseData = false;
		
		if ( cmdType == CMDTYPE_MOIM )
	    {
			// Only the detail-by-MAC command with outmode "601" is consumed; any other response
			// leaves bUseData false.
			if(_command.equals(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC)) && outmode.equals("601"))
			{
				WifiTagBookmarkItem tempItem = new WifiTagBookmarkItem();

				tempItem.setWifiSSID(ProtocolTools.getStringValue(resParams, "PSX1"));		// WifiSSID
				tempItem.setWifiBSSID(ProtocolTools.getStringValue(resParams, "PSX2"));		// WifiBSSID
				// A missing coordinate defaults to 999, which fails the under-200 test below, so
				// hasGPS becomes 0; a latitude of 37.5 gives abs 37.5 < 200 and hasGPS 1.
				tempItem.setLatitude(ProtocolTools.getDoubleValue(resParams, "PD1", 999));		// Latitude
				tempItem.setLongitude(ProtocolTools.getDoubleValue(resParams, "PD2", 999));		// Longitude
				tempItem.setLocName(ProtocolTools.getStringValue(resParams, "PSX3"));			// LocName
				tempItem.setName(ProtocolTools.getStringValue(resParams, "PSX4"));				// WifiName
				tempItem.setBookmarkTime(ProtocolTools.getLongValue(resParams, "PL1", 0));			//북마크 시간
				tempItem.setsKey(ProtocolTools.getLongValue(resParams, "PL2", 0));				// sKey
				tempItem.setWifiPw(ProtocolTools.getStringValue(resParams, "PSX5"));			// WifiPw
				tempItem.setMemo(ProtocolTools.getStringValue(resParams, "PSX6"));			// Memo
				tempItem.setIsBookmark(ProtocolTools.getIntValue(resParams, "PI1", 0));	//북마크 여부
				tempItem.setIsShare(ProtocolTools.getIntValue(resParams, "PI2", 0));				// 공유여부
				tempItem.setIconType(ProtocolTools.getIntValue(resParams, "PI3", 0));				// 아이콘 타입 값
				tempItem.setWifiPwShareType(ProtocolTools.getIntValue(resParams, "PI4", 0));				// WifiPwShareType
				String attatFileInfos = ProtocolTools.getStringValue(resParams, "PS2"); //첨부 정보
				tempItem.setWifiKey(ProtocolTools.getLongValue(resParams, "PL3", -1));		// WifiKey
				tempItem.setOwnerUopk(ProtocolTools.getLongValue(resParams, "PL4", -1));	// ownerUopk
				tempItem.setShareTime(ProtocolTools.getLongValue(resParams, "PL5", 0));	//공유시간
				tempItem.setAttatFileIds(attatFileInfos);
				tempItem.setHasGPS(Math.abs(tempItem.getLatitude()) < 200 ? 1:0);

				String userName= 	ProtocolTools.getStringValue(resParams, "PS1");	//이름
				String readCnt=ProtocolTools.getStringValue(resParams, "PSX7");	//조회수
				int isLike=ProtocolTools.getIntValue(resParams, "PI5", 0);			//좋아요 여부
				
				ContentValues initialValues = new ContentValues();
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
				initialValues.put("wifiPwShareType",tempItem.getWifiPwShareType());
				initialValues.put("ownerUopk", tempItem.getOwnerUopk());
				initialValues.put("bookmarkTime", tempItem.getBookmarkTime());
				initialValues.put("shareTime", tempItem.getShareTime());
				
				// insert the row when no existing row for this BSSID and owner was updated
				if(1 > MoimDBAdapter.getInstance(activityPopup_).updateAnyTable("WIFIHistory", "wifiBSSID = ? and ownerUopk = ? ", new String[]{tempItem.getWifiBSSID(), String.valueOf(tempItem.getOwnerUopk())}, initialValues))
				{
					// wifiBSSID is added only for the insert, because the update already matched
					// on it.
					initialValues.put("wifiBSSID", tempItem.getWifiBSSID());
					long wifi_id = MoimDBAdapter.getInstance(activityPopup_).insertAnyTable("WIFIHistory", initialValues);
					tempItem.setId(wifi_id);
					// A fresh insert gives the tapped item the new row id, so the copy below
					// carries it forward.
					_editItem.setId(wifi_id);
				}
					
				// After an update, the fetched record takes the id the tapped item already had.
				tempItem.setId(_editItem.getId());
					
				// The server response has no current-network flag, so it is carried over from the
				// tapped item.
				tempItem.setIsCurrentWifi(_editItem.isCurrentWifi());
				// The server version is what updateUI passes to the settings screen.
				_editItem = tempItem;
				
				bUseData = true;
			}
	    }
		
        return bUseData;
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) 
	{
		boolean bResult = true;

		// Once the fragment is detached, it reports success without starting any screen.
		if(!isAdded())
			return bResult;
		
		// strData[0] is the command string the worker was started with.
		if(cmdType == CMDTYPE_MOIM && strData[0].equals(Integer.toString(MoimRequest.INMODE_WIFIBOOKMARK_GET_DETAIL4MAC)))
		{
			Intent intent = new Intent(activityPopup_, WifiTagBookmarkSettingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("_wifiBookmarkItem", _editItem);
			// The share option is shown only when the item is the connected network.
			intent.putExtra("_isShowShare", _editItem.isCurrentWifi());
			// The result comes back to onActivityResult under ACT_RESULT_MODIFY, where RESULT_OK
			// triggers initData.
			startActivityForResult(intent,ACT_RESULT_MODIFY);
		}
		else
			bResult = false;
		
		return bResult;
	}
	
	/**
	 * Wired to the title bar's left button in onActivityCreated; it closes the whole hosting
	 * activity.
	 */
	public boolean onBackPressed()
	{
		activityPopup_.finish();
		return true;
	}
}

/*
 * Shows a pull-to-refresh list of Wi-Fi history records and returns the ones the user checks to
 * the hosting activity as a tag string. onCreateView reads the mode extras and wires the list.
 * onActivityCreated then sets up the title-bar buttons and the adapter and runs initCurWifiInfo,
 * initPrevTargets and initData in that order: the previous targets are built with the current
 * BSSID, and the list build starts from those previous targets. The adapter and initData share
 * itemList, and the right button reads the checked rows back through getSelectedTargets.
 */
package com.melrenia.nearbig.wifitag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.SelectedTargetsListener;
import com.melrenia.util.NetUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * 전체 접속 Wifi 보여진다.
 *
 */
public class WifiSelectTargetAllWifiFragment extends EzFragment implements AdapterView.OnItemClickListener, View.OnClickListener, SelectedTargetsListener {
	
	/** 내가 선택한 대상이 어떤 방식인지? */
	private int _selectType = 0;
	
	private PullToRefreshListView mListview;
	private WifiSelectTargetWifiAdapter mAdapter = null;
	/**
	 * Each initData call replaces this cursor and closes it after reading.
	 */
	private Cursor mDBCursor = null;
	private Activity activityPopup_ = null;
	/**
	 * Stays null when not on Wi-Fi, so no row is marked as the current network.
	 */
	private String _curWifiBSsid;
	/**
	 * Stays null when the intent carries no previous tags.
	 */
	private WifiTagBookmarkItem[] _prevTargets;
	
	/**
	 * The adapter holds this same list, so initData fills it in place and then notifies the
	 * adapter.
	 */
	ArrayList<WifiTagBookmarkItem> itemList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		activityPopup_ = getActivity();
		Intent intentThis = activityPopup_.getIntent();
		
		// 200 is used when the intent omits the extra.
		_execMode = intentThis.getIntExtra("_execMode", 200);
		_selectType = intentThis.getIntExtra("_selectType", 0);
		
		View view = inflater.inflate(R.layout.listview_simple, container, false);
		
		//0. listView 설정
		mListview = (PullToRefreshListView) view.findViewById(R.id.mylist);
		mListview.setClickable(true);
		mListview.setOnItemClickListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The title-bar buttons belong to the activity window, not to this fragment's view, so
		// they are looked up here once the activity exists.
		Window window = activityPopup_.getWindow();
		
		Button btnLeft = (Button) window.findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	activityPopup_.setResult(Activity.RESULT_CANCELED);
		    	activityPopup_.finish();
		    }
		});
		
		Button btnRight = (Button) window.findViewById(R.id.ctbar_btnright);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				// 0. 넘길 데이터 준비한다 .
		    	Intent resultIt = new Intent();
				// Outside the member all-Wi-Fi auth mode, the incoming targetPks and _selItems
				// extras are passed back under new keys. In that mode, a fixed target string
				// replaces them.
				if (_selectType != WifiSelectTargetActivity.SELECT_TYPE_MEMBER_ALLWIFI_AUTH) {
					resultIt.putExtra("_targetPks", activityPopup_.getIntent().getStringExtra("targetPks"));
					resultIt.putParcelableArrayListExtra("_selItems", activityPopup_.getIntent().getParcelableArrayListExtra("_selItems"));
				} else {
					resultIt.putExtra("_targetPks", "11;-1%");
				}
				
				// This is null when nothing is checked.
				resultIt.putExtra("_wifiTags", getSelectedTargets());
				
		    	// 1. 데이터를 다시 전달하고(두번째 인자에는 전달한 데이터가 intent 안에 담겨있다)
		        activityPopup_.setResult(Activity.RESULT_OK, resultIt);
		    	// 2. Activity 를 종료시킨다.
		    	activityPopup_.finish();
		    }
		});
		
		// An empty zero-line footer with footer dividers enabled makes the list draw a divider
		// after the last real row.
		TextView view = new TextView(activityPopup_);
		view.setLines(0);
		
		mListview.getRefreshableView().addFooterView(view, null, true);
		mListview.getRefreshableView().setFooterDividersEnabled(true);

		itemList = new ArrayList<WifiTagBookmarkItem>();
		
		// The fragment passes itself as the SelectedTargetsListener.
		mAdapter = new WifiSelectTargetWifiAdapter(activityPopup_, _selectType, R.layout.item_row_wifihistory, itemList, this);
		mListview.setAdapter(mAdapter);
		
		initCurWifiInfo();
		initPrevTargets();
		initData();
	}
	
	/**
	 * 현재 와이파이 정보 설정
	 */
	public void initCurWifiInfo() {
		// Resetting to null first clears a stale BSSID when Wi-Fi is no longer connected.
		_curWifiBSsid = null;
		if (NetUtils.isWifiConnected(activityPopup_)) {
			_curWifiBSsid =  NetUtils.GetBSSID_WIFI4PRS(activityPopup_);
		}
	}
	
	/**
	 * 이전에 선택해서 넘어온 target 이 있으면 설정해준다
	 */
	public void initPrevTargets() {
		// The input key is "wifiTags", while the result uses "_wifiTags".
		String prevWifiTags = activityPopup_.getIntent().getStringExtra("wifiTags");
		
		String [][] strWifiTagsArray = BoardItem.parseStringToWifiTagsArray(prevWifiTags);
		if (strWifiTagsArray != null) {
			_prevTargets = new WifiTagBookmarkItem[strWifiTagsArray.length];
			for (int i = 0; i < strWifiTagsArray.length; i++) {
				// Each parsed pair holds the SSID at index 0 and the BSSID at index 1, the same
				// layout getSelectedTargets writes. The current BSSID is passed in so the item can
				// be marked as the current network.
				_prevTargets[i] = WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(activityPopup_, strWifiTagsArray[i][0], strWifiTagsArray[i][1], _curWifiBSsid);
			}
			
			mAdapter.prevTargets(_prevTargets);
		}
	}

	/**
	 * 데이터셋 설정
	 */
	public void initData() {
		// Clearing first keeps repeated calls from duplicating rows.
		itemList.clear();
		
		int prevWifiCnt = 0;
		if (_prevTargets != null) {
			prevWifiCnt = _prevTargets.length;
		}
		
		// Previous targets go first, and the current-network one jumps to index 0. For example,
		// previous [X, C, Y] with C current gives [X], then [C, X], then [C, X, Y].
		for (int i = 0; i < prevWifiCnt; i++) {
			if (_prevTargets[i].isCurrentWifi()) {
				itemList.add(0, _prevTargets[i]);
			} else {
				itemList.add(_prevTargets[i]);
			}
		}
		
		// The inner select gives rows owned by this user's UOPK ord1 = 0 and others 1. It keeps
		// rows with regTime > 0 or isBookmark = 0. The outer select keeps one row per wifiBSSID
		// and sorts by isBookmark, then newest bookmarkTime, then newest regTime. The UOPK is
		// written straight into the SQL text.
		StringBuilder sbQuery = new StringBuilder();
		
		// 내 소유의 기록을 우선하여 BSSID 별로 하나씩 조회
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
		.append(" from ( ")
		.append(" select A.*,case ownerUopk when ")
		.append(NMConfiguration.getInstance(activityPopup_).getUOPK())
		.append(" then 0 else 1 end as ord1 ")
		.append(" from ").append("WIFIHistory").append(" A ")
		.append(" where ").append("A.").append("regTime")
		.append(" > 0 ")
		.append(" or ").append("A.").append("isBookmark")
		.append(" = 0 ")
		.append(" order by ord1 desc ")
		.append(" ) A ")
		.append(" group by A.").append("wifiBSSID")
		.append(" order by A.").append("isBookmark").append(" asc ")
		.append(" , A.").append("bookmarkTime").append(" desc ")
		.append(" , A.").append("regTime").append(" desc ");
		
		// The select list's order fixes the cursor indexes read below, from 0 (_id) to 20
		// (wifiKey).
		mDBCursor = MoimDBAdapter.getInstance(activityPopup_).queryAnyTable(sbQuery.toString(), new String[0]);
		
		Log.e("wifihistory", "count:" + mDBCursor.getCount());
		
		
		if (mDBCursor != null) {
			mDBCursor.moveToFirst();
			while (!mDBCursor.isAfterLast()) {
 				// The item is built from all 21 columns by position, so any change to the select
 				// list needs a matching change here.
 				WifiTagBookmarkItem tempData = new WifiTagBookmarkItem(mDBCursor.getLong(0),mDBCursor.getLong(1),mDBCursor.getString(2),
						mDBCursor.getString(3),mDBCursor.getString(4),mDBCursor.getInt(5),
						mDBCursor.getDouble(6),mDBCursor.getDouble(7),mDBCursor.getString(8),mDBCursor.getLong(9),
						mDBCursor.getString(10),mDBCursor.getString(11),mDBCursor.getInt(12),mDBCursor.getInt(13),
						mDBCursor.getInt(14), mDBCursor.getString(15), mDBCursor.getInt(16), mDBCursor.getLong(17),
						mDBCursor.getLong(18), mDBCursor.getLong(19), mDBCursor.getLong(20));
				
 				// equals against a null BSSID yields false.
 				tempData.setIsCurrentWifi(tempData.getWifiBSSID().equals(_curWifiBSsid));

				// contains uses WifiTagBookmarkItem's equals to skip rows already added as
				// previous targets.
				if (!itemList.contains(tempData)) {
					// A current-network history row is placed at index 0, ahead of anything
					// already there.
					if (tempData.isCurrentWifi()) {
						itemList.add(0, tempData);
					} else {
						itemList.add(tempData);
					}
				}
				mDBCursor.moveToNext();
			}
			mDBCursor.close();
		}
		// The list was changed in place, so the adapter must be told to redraw.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parentview, View childview, int position, long id) {
	}

	
	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean refreshUI(int type, String... strData) {
		return false;
	}


	@Override
	public String getSelectedTargets() {
		// The result stays null when there is no adapter or nothing is checked.
		String ret = null;
		
		int checkedCnt = (mAdapter != null) ? mAdapter.getCheckedItemCount() : 0;
		
		if (mAdapter != null && checkedCnt > 0) {
			WifiTagBookmarkItem[] checkedItems = mAdapter.getCheckedItem();
			// This builds one [SSID, BSSID] pair per checked item. For example, 2 checked items
			// give a 2x2 array, which BoardItem serializes into the tag string.
			String [][] wifiTagsArray = new String[checkedCnt][2];
			for (int i = 0; i < checkedCnt; i++) {
				wifiTagsArray[i][0] = checkedItems[i].getWifiSSID();
				wifiTagsArray[i][1] = checkedItems[i].getWifiBSSID();
			}
			
			ret = BoardItem.parseWifiTagsArrayToString(wifiTagsArray);
		}
	
		return ret;
	}

	/**
	 * Back cancels the same way as the left button and reports true after finishing.
	 */
	public boolean onBackPressed() {
		activityPopup_.setResult(Activity.RESULT_CANCELED);
    	activityPopup_.finish();
    	return true;
	}
	
}

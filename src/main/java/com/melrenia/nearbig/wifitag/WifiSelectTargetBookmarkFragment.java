/*
 * Shows the user's non-bookmarked Wi-Fi history as a checkable list and returns the chosen
 * networks to the hosting activity as a tag string. onActivityCreated wires the title-bar buttons
 * and adapter, then runs initCurWifiInfo, initPrevTargets and initData in that order, because the
 * previous targets need the current BSSID and the list build needs them. initPrevTargets splits
 * incoming tags into shown items and bookmarked ones that the list never displays.
 * getSelectedTargets rejoins the two groups, except in radio mode.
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

public class WifiSelectTargetBookmarkFragment extends EzFragment implements AdapterView.OnItemClickListener, View.OnClickListener, SelectedTargetsListener {
	private PullToRefreshListView mListview;
	private WifiSelectTargetWifiAdapter mAdapter = null;

	private Cursor mDBCursor = null;
	
	private Activity activityPopup_ = null;
	private int _selectType = 0;
	/**
	 * This is null when not on Wi-Fi, so no row is marked as current.
	 */
	private String _curWifiBSsid;
	/**
	 * These previous targets are not bookmarked; they are listed and handed to the adapter.
	 */
	private WifiTagBookmarkItem[] _prevTargets;
	/**
	 * These previous targets are bookmarked; the query never shows them, but they are kept for the
	 * result.
	 */
	private WifiTagBookmarkItem[] _prevNoViewTargets;
	
	/**
	 * The adapter holds this same list, which initData rebuilds in place.
	 */
	ArrayList<WifiTagBookmarkItem> itemList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activityPopup_ = getActivity();
        Intent intentThis = activityPopup_.getIntent();
        
        _execMode =  intentThis.getIntExtra("_execMode", 200);
        // The default here is 1, unlike the all-Wi-Fi fragment's 0.
        _selectType = intentThis.getIntExtra("_selectType", 1);
		
		View view = inflater.inflate(R.layout.listview_simple, container, false);
		
		mListview = (PullToRefreshListView) view.findViewById(R.id.mylist);
		mListview.setClickable(true);
		mListview.setOnItemClickListener(this);	
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The buttons are looked up in the activity window because they sit outside this
		// fragment's view.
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
		    	// Only the tag string is returned, and it is null when nothing is selected or
		    	// kept.
		    	resultIt.putExtra("_wifiTags", getSelectedTargets());
            	
		    	// 1. 데이터를 다시 전달하고(두번째 인자에는 전달한 데이터가 intent 안에 담겨있다) 
		        activityPopup_.setResult(Activity.RESULT_OK, resultIt);
		    	// 2. Activity 를 종료시킨다. 
		    	activityPopup_.finish();
		    }
		});
		
		TextView view = new TextView(activityPopup_);
		view.setLines(0);
		
		// An empty zero-line footer with dividers enabled draws a divider after the last real row.
		mListview.getRefreshableView().addFooterView(view, null, true);
		mListview.getRefreshableView().setFooterDividersEnabled(true);

		itemList = new ArrayList<WifiTagBookmarkItem>();
		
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
		// Resetting first drops a stale BSSID once Wi-Fi is gone.
		_curWifiBSsid = null;
		if (NetUtils.isWifiConnected(activityPopup_)) {
			_curWifiBSsid =  NetUtils.GetBSSID_WIFI4PRS(activityPopup_);
		}
	}
	
	/**
	 * 이전에 선택해서 넘어온 target 이 있으면 설정해준다
	 */
	public void initPrevTargets() {
		ArrayList<WifiTagBookmarkItem> tempPrevTargets = new ArrayList<WifiTagBookmarkItem>();
		ArrayList<WifiTagBookmarkItem> tempPrevNoViewTargets = new ArrayList<WifiTagBookmarkItem>();
		
		String prevWifiTags = activityPopup_.getIntent().getStringExtra("wifiTags");
		
		// This returns null when the intent has no previous tags, leaving both arrays null.
		String [][] strWifiTagsArray = BoardItem.parseStringToWifiTagsArray(prevWifiTags);
		if (strWifiTagsArray != null) {
	
			for (int i = 0; i < strWifiTagsArray.length; i++) {
				// Each pair is [SSID, BSSID], resolved with the current BSSID so the item can be
				// marked current.
				WifiTagBookmarkItem tempWifiItem = WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(activityPopup_, strWifiTagsArray[i][0], strWifiTagsArray[i][1], _curWifiBSsid);
				// Bookmarked items are set aside, since the list query excludes them.
				if (tempWifiItem.getIsBookmark() == 1) {
					tempPrevNoViewTargets.add(tempWifiItem);
				} else {
					tempPrevTargets.add(tempWifiItem);
				}
			}
			
			// A zero-length seed array means a group with no items becomes an empty array, not
			// null.
			_prevTargets = tempPrevTargets.toArray(new WifiTagBookmarkItem[0]);
			_prevNoViewTargets = tempPrevNoViewTargets.toArray(new WifiTagBookmarkItem[0]);
			
			mAdapter.prevTargets(_prevTargets);
		}
	}

	/**
	 * 데이터셋 설정
	 */
	public void initData() {
		// Clearing first prevents duplicates on repeated calls.
		itemList.clear();
		
		int prevWifiCnt = 0;
		if (_prevTargets != null) {
			prevWifiCnt = _prevTargets.length;
		}
		
		// Shown previous targets come first, with the current network moved to index 0. For
		// example, [X, C] with C current gives [C, X].
		for (int i = 0; i < prevWifiCnt; i++) {
			if (_prevTargets[i].isCurrentWifi()) {
				itemList.add(0, _prevTargets[i]);
			} else {
				itemList.add(_prevTargets[i]);
			}
		}
		
		// The inner select keeps only isBookmark = 0 rows and gives this user's own rows (UOPK
		// match) ord1 = 0, others 1. The outer select keeps one row per wifiBSSID, sorted by
		// isBookmark, newest bookmarkTime, then newest regTime.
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
		.append(" where ").append("A.").append("isBookmark")
		.append(" = 0 ")
		.append(" order by ord1 desc ")
		.append(" ) A ")
		.append(" group by A.").append("wifiBSSID")
		.append(" order by A.").append("isBookmark").append(" asc ")
		.append(" , A.").append("bookmarkTime").append(" desc ")
		.append(" , A.").append("regTime").append(" desc ");
		
		// The cursor indexes below follow the select list's order, from 0 (_id) to 20 (wifiKey).
		mDBCursor = MoimDBAdapter.getInstance(activityPopup_).queryAnyTable(sbQuery.toString(), new String[0]);
		
		Log.e("wifihistory", "count:" + mDBCursor.getCount());
		
		if (mDBCursor != null) {
			mDBCursor.moveToFirst();
			while (!mDBCursor.isAfterLast()) {
				
 				// All 21 columns are read by position, so the select list and this constructor
 				// call must change together.
 				WifiTagBookmarkItem tempData = new WifiTagBookmarkItem(mDBCursor.getLong(0),mDBCursor.getLong(1),mDBCursor.getString(2),
						mDBCursor.getString(3),mDBCursor.getString(4),mDBCursor.getInt(5),
						mDBCursor.getDouble(6),mDBCursor.getDouble(7),mDBCursor.getString(8),mDBCursor.getLong(9),
						mDBCursor.getString(10),mDBCursor.getString(11),mDBCursor.getInt(12),mDBCursor.getInt(13),
						mDBCursor.getInt(14), mDBCursor.getString(15), mDBCursor.getInt(16), mDBCursor.getLong(17),
						mDBCursor.getLong(18), mDBCursor.getLong(19), mDBCursor.getLong(20));
				
 				// Comparing with a null current BSSID gives false.
 				tempData.setIsCurrentWifi(tempData.getWifiBSSID().equals(_curWifiBSsid));
 				
 				// contains relies on the item's equals to skip rows already added from previous
 				// targets.
 				if (!itemList.contains(tempData)) {
					if (tempData.isCurrentWifi()) {
						itemList.add(0, tempData);
					} else {
						itemList.add(tempData);
					}
				}
 				mDBCursor.moveToNext();
			}
			// The cursor is closed after every row is read.
			mDBCursor.close();
		}
		// The adapter is notified because itemList was changed in place.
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
		String ret = null;
		
		// Radio mode returns only what is checked, so hidden bookmarked targets are dropped.
		if (_selectType == WifiSelectTargetActivity.SELECT_TYPE_HISTORY_BOOKMARK_RADIO) {
			int checkedCnt = (mAdapter != null) ? mAdapter.getCheckedItemCount() : 0;
			if (mAdapter != null && checkedCnt > 0) {
				WifiTagBookmarkItem[] checkedItems = mAdapter.getCheckedItem();
				String [][] wifiTagsArray = new String[checkedCnt][2];
				for (int i = 0; i < checkedCnt; i++) {
					wifiTagsArray[i][0] = checkedItems[i].getWifiSSID();
					wifiTagsArray[i][1] = checkedItems[i].getWifiBSSID();
				}
				ret = BoardItem.parseWifiTagsArrayToString(wifiTagsArray);
			}
		} else {
			int checkedCnt = (mAdapter != null) ? mAdapter.getCheckedItemCount() : 0;
			int noViewCnt = 0;
			if (_prevNoViewTargets != null) {
				noViewCnt = _prevNoViewTargets.length;
			}
			
			// 목록에 보이지 않는 이전 대상도 함께 포함한다
			if (mAdapter != null && checkedCnt + noViewCnt > 0) {
				WifiTagBookmarkItem[] checkedItems = mAdapter.getCheckedItem();
				// Checked items fill the first rows, and hidden ones follow. For example, 2
				// checked plus 1 hidden give a 3x2 array with the hidden pair at index 2.
				String [][] wifiTagsArray = new String[checkedCnt + noViewCnt][2];
				
				for (int i = 0; i < checkedCnt; i++) {
					wifiTagsArray[i][0] = checkedItems[i].getWifiSSID();
					wifiTagsArray[i][1] = checkedItems[i].getWifiBSSID();
				}
				
				for (int i = 0; i < noViewCnt; i++) {
					wifiTagsArray[checkedCnt + i][0] = _prevNoViewTargets[i].getWifiSSID();
					wifiTagsArray[checkedCnt + i][1] = _prevNoViewTargets[i].getWifiBSSID();
				}
				
				ret = BoardItem.parseWifiTagsArrayToString(wifiTagsArray);
			}
		}
	
		return ret;
	}
	
	/**
	 * Back cancels like the left button and reports true after finishing.
	 */
	public boolean onBackPressed() {
		activityPopup_.setResult(Activity.RESULT_CANCELED);
    	activityPopup_.finish();
    	return true;
	}
	
}

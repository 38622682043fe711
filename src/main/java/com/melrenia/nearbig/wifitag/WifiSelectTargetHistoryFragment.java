/*
 * Lets the user pick Wi-Fi networks from the WIFIHistory table as share targets, in a popup with
 * title-bar buttons. onActivityCreated sets up the list and the adapter, reads the current BSSID,
 * and then calls initPrevTargets and initData in that order. Previous targets are split by whether
 * they have a history, and the shown ones are listed ahead of the history rows. Checked state
 * lives in WifiSelectTargetWifiAdapter and is read back by getSelectedTargets. The right button
 * returns it as a wifi-tags string in "_wifiTags" with RESULT_OK; the left button cancels.
 */
package com.melrenia.nearbig.wifitag;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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
 * 접속이력 Wifi 선택. Lists the networks with a connection history (regTime > 0), one row per BSSID
 * with the user's own record first. Previous targets without a history are not shown, but they are
 * still returned unless a single choice (_selectType 10 or 11) is made.
 */
public class WifiSelectTargetHistoryFragment extends EzFragment implements AdapterView.OnItemClickListener, View.OnClickListener, SelectedTargetsListener {
	private PullToRefreshListView mListview;
	private WifiSelectTargetWifiAdapter mAdapter = null;

	private Activity activityPopup_ = null;
	private int _selectType = 0;
	private String _curWifiBSsid;
	/**
	 * Previous targets with regTime > 0; they are listed and handed to the adapter.
	 */
	private WifiTagBookmarkItem[] _prevTargets;
	/**
	 * Previous targets without a history; they are never listed, but multi-choice types add them
	 * back to the result.
	 */
	private WifiTagBookmarkItem[] _prevNoViewTargets;

	/**
	 * The backing list shared with mAdapter; it is cleared and refilled in place so the adapter
	 * sees the changes.
	 */
	ArrayList<WifiTagBookmarkItem> itemList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activityPopup_ = getActivity();
		Intent intentThis = activityPopup_.getIntent();
		// Defaults to 200 when the caller sets none.
		_execMode = intentThis.getIntExtra("_execMode", 200);
		_selectType = intentThis.getIntExtra("_selectType", WifiSelectTargetActivity.SELECT_TYPE_HISTORY_ONLY);

		View view = inflater.inflate(R.layout.listview_simple, container, false);
		mListview = (PullToRefreshListView) view.findViewById(R.id.mylist);
		mListview.setClickable(true);
		mListview.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Window window = activityPopup_.getWindow();
		Button btnLeft = (Button) window.findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the system back: cancels with no result data.
				onBackPressed();
			}
		});

		Button btnRight = (Button) window.findViewById(R.id.ctbar_btnright);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// null when nothing is selected or kept
				Intent resultIt = new Intent();
				resultIt.putExtra("_wifiTags", getSelectedTargets());
				activityPopup_.setResult(Activity.RESULT_OK, resultIt);
				activityPopup_.finish();
			}
		});

		// An empty footer, so the last row also gets a divider.
		TextView view = new TextView(activityPopup_);
		view.setLines(0);
		mListview.getRefreshableView().addFooterView(view, null, true);
		mListview.getRefreshableView().setFooterDividersEnabled(true);

		itemList = new ArrayList<WifiTagBookmarkItem>();
		mAdapter = new WifiSelectTargetWifiAdapter(activityPopup_, _selectType, R.layout.item_row_wifihistory, itemList, this);
		mListview.setAdapter(mAdapter);

		// The current BSSID is needed by the previous targets, and those by initData.
		_curWifiBSsid = NetUtils.isWifiConnected(activityPopup_) ? NetUtils.GetBSSID_WIFI4PRS(activityPopup_) : null;
		initPrevTargets();
		initData();
	}

	/**
	 * 이전에 선택해서 넘어온 target 이 있으면 설정해준다. Targets with no connection history stay aside.
	 */
	public void initPrevTargets() {
		// Each entry is an SSID and BSSID pair, the same layout getSelectedTargets writes. When
		// this is null, both previous-target arrays stay null.
		String[][] strWifiTagsArray = BoardItem.parseStringToWifiTagsArray(activityPopup_.getIntent().getStringExtra("wifiTags"));
		if (strWifiTagsArray != null) {
			ArrayList<WifiTagBookmarkItem> shown = new ArrayList<WifiTagBookmarkItem>();
			ArrayList<WifiTagBookmarkItem> hidden = new ArrayList<WifiTagBookmarkItem>();
			for (int i = 0; i < strWifiTagsArray.length; i++) {
				WifiTagBookmarkItem tempWifiItem = WifiBookmarkUtil.getWifiTagBookmarkItem4WifiBSsid(activityPopup_, strWifiTagsArray[i][0], strWifiTagsArray[i][1], _curWifiBSsid);
				(tempWifiItem.getRegTime() > 0 ? shown : hidden).add(tempWifiItem);
			}
			// Example: three previous targets, one of them never connected, give _prevTargets of
			// two and _prevNoViewTargets of one.
			_prevTargets = shown.toArray(new WifiTagBookmarkItem[0]);
			_prevNoViewTargets = hidden.toArray(new WifiTagBookmarkItem[0]);
			mAdapter.prevTargets(_prevTargets);
		}
	}

	/**
	 * 데이터셋 설정: the connection history, the current Wi-Fi on top.
	 */
	public void initData() {
		itemList.clear();
		if (_prevTargets != null) {
			for (WifiTagBookmarkItem prev : _prevTargets) {
				// Current networks go to index 0. A later one added at 0 pushes the earlier one
				// down, so the last current item seen ends up first.
				if (prev.isCurrentWifi()) itemList.add(0, prev);
				else itemList.add(prev);
			}
		}

		// 내 소유의 기록을 우선하여 BSSID 별로 하나씩 조회. The column order fixes the indexes below.
		String query = "select A._id,A.sKey,A.name,A.wifiSSID,A.wifiBSSID,A.hasGPS,A.latitude,A.longitude,A.locName,A.regTime"
				+ ",A.wifiPw,A.memo,A.isBookmark,A.isShare,A.iconType,A.attatInfos,A.wifiPwShareType,A.ownerUopk,A.bookmarkTime,A.shareTime,A.wifiKey"
				+ " from ( select A.*,case ownerUopk when ? then 0 else 1 end as ord1 from WIFIHistory A where A.regTime > 0 order by ord1 desc ) A"
				+ " group by A.wifiBSSID order by A.regTime desc ";
		// The only bind argument is the user's uopk. The inner select gives the user's own rows
		// ord1 0 and all others 1, sorts them before grouping, and the outer select keeps one row
		// per BSSID, newest regTime first.
		Cursor c = MoimDBAdapter.getInstance(activityPopup_).queryAnyTable(query, new String[] {String.valueOf(NMConfiguration.getInstance(activityPopup_).getUOPK())});
		if (c != null) {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				WifiTagBookmarkItem tempData = new WifiTagBookmarkItem(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5),
						c.getDouble(6), c.getDouble(7), c.getString(8), c.getLong(9), c.getString(10), c.getString(11), c.getInt(12), c.getInt(13),
						c.getInt(14), c.getString(15), c.getInt(16), c.getLong(17), c.getLong(18), c.getLong(19), c.getLong(20));
				// When the device is not on Wi-Fi, _curWifiBSsid is null and no row is marked
				// current.
				tempData.setIsCurrentWifi(tempData.getWifiBSSID().equals(_curWifiBSsid));
				// Skips rows already added as previous targets; the check uses
				// WifiTagBookmarkItem.equals.
				if (!itemList.contains(tempData)) {
					if (tempData.isCurrentWifi()) itemList.add(0, tempData);
					else itemList.add(tempData);
				}
			}
			c.close();
		}
		// Called once after both passes, so the list redraws with the final order.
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

	/**
	 * The checked rows as wifi tags, plus the hidden previous targets unless a single choice is
	 * made. null when there is nothing.
	 */
	@Override
	public String getSelectedTargets() {
		WifiTagBookmarkItem[] checkedItems = mAdapter.getCheckedItem();
		ArrayList<WifiTagBookmarkItem> targets = new ArrayList<WifiTagBookmarkItem>();
		if (checkedItems != null) {
			for (WifiTagBookmarkItem item : checkedItems) targets.add(item);
		}
		// Radio (single-choice) types return only what is checked and drop the hidden previous
		// targets.
		if (_selectType != WifiSelectTargetActivity.SELECT_TYPE_HISTORY_BOOKMARK_RADIO && _selectType != WifiSelectTargetActivity.SELECT_TYPE_HISTORY_ONLY_RADIO && _prevNoViewTargets != null) {
			for (WifiTagBookmarkItem item : _prevNoViewTargets) targets.add(item);
		}
		// Returns null rather than an empty tags string when nothing is checked and nothing is
		// kept.
		if (targets.size() == 0) return null;

		// Row i holds { SSID, BSSID }, matching what initPrevTargets reads from "wifiTags".
		String[][] wifiTagsArray = new String[targets.size()][2];
		for (int i = 0; i < targets.size(); i++) {
			wifiTagsArray[i][0] = targets.get(i).getWifiSSID();
			wifiTagsArray[i][1] = targets.get(i).getWifiBSSID();
		}
		return BoardItem.parseWifiTagsArrayToString(wifiTagsArray);
	}

	/**
	 * Always returns true after finishing the activity with RESULT_CANCELED and no data.
	 */
	public boolean onBackPressed() {
		activityPopup_.setResult(Activity.RESULT_CANCELED);
		activityPopup_.finish();
		return true;
	}
}

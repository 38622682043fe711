package com.melrenia.nearbig.board;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.wifitag.WifiFreeListFragment;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.nearbig.worker.GpsHelper;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class BoardListViewLmFragment extends EzFragment implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener, FileDownloadRequestListener {
	
	private PullToRefreshListView mLvBoardView;
	
	private Fragment fr;
	
	private MoimInfo _moimInfo = null;
	
	private long _notiBNO = -1;
	private long firstBno = -1, lastBno = -1;
	private String listMode = "N";
	
	private BoardItem _parentBoardItem = null;
	private boolean _bShowParent = false;
	private BoardItem _selBoardItem = null;
	
	private boolean _bPopProfile = false;
	private long _targetPk = -1;
	private Activity activityPopup_ = null;
	private LinearLayout _headerLayout = null;
	private LatLng _myposLatLng = null;
	
	private boolean _bRefreshNeeded = false;
	private boolean _bReplyFromAlrim = false;
	
	private boolean _isNearWifiTab = false;
	private boolean _isNeedRefreshNearWifiTag = false;
	
	public BoardListViewLmAdapterVF mAdapter; 
	
	public ArrayList<BoardItem> mItems;
	
	public ArrayList<BoardItem> mItemsClone;
	
	Hashtable<Long, BoardItem> _checkDeleted = null;
	
	private void checkDeletedItem() {
		if(_checkDeleted != null) {
			Enumeration<BoardItem> items = _checkDeleted.elements();
			while(items.hasMoreElements()) {
				BoardItem bi = items.nextElement();
				// Items marked as deleted during loading are dropped from the clone before it is
				// swapped in.
				mItemsClone.remove(bi);
			}
		}
	}
	
	public void changedTab() {
		// Resetting firstBno makes the next load start from the top for the new tab.
		firstBno = -1;
	}
	
	public void refreshList() {
		// refresh list
		if(_checkDeleted != null) {
			_checkDeleted.clear();
		}
		if(mItemsClone != null) {
			// The clone built during loading becomes the live list, and it is nulled so a later
			// call does not swap it in again.
			mItems = mItemsClone;
			mAdapter.setList(mItemsClone);
			mItemsClone = null;
		}
		
		if(mLvBoardView.getRefreshableView().getAdapter() == null) {
			mLvBoardView.getRefreshableView().setAdapter(mAdapter);
		}
		mLvBoardView.onRefreshComplete();
		mAdapter.notifyDataSetChanged();
		
		// In mode "L" the list jumps to the last loaded bno instead of a notified one.
		if(listMode.equals("L")) {
			_notiBNO = lastBno;
		}
		if(_notiBNO > 0) {
			int selPos = findItemIndex(_notiBNO, mItems);
			// The ListView position is one more than the item's index in mItems. _notiBNO is reset
			// afterwards so the jump happens only once.
			mLvBoardView.getRefreshableView().setSelection(selPos + 1);
			_notiBNO = -1;
		}
		
		if(mItemsTimerSet.size() > 0 && MoimService.getInstance() != null) {
			// Schedules a wake-up at the earliest timer expiry, taken from the head of
			// mItemsTimerSet.
			MoimService.getInstance().wakeUpJob(-98, getCheckTime4TimerSet());
		}
		
		// In mode 68 with the parent shown, the list scrolls to row 2 once, on the first refresh
		// only. It does not do this when opened as a reply from an alarm.
		if(isFirstReFreshList && _execMode == 68) {
			if(_bShowParent && !_bReplyFromAlrim) {
				mLvBoardView.getRefreshableView().setSelectionFromTop(2, 0);
				isFirstReFreshList = false;
			}
		}
	}
	
	boolean isFirstReFreshList = true;
	
	public void setPopProfileTrue() {
		_bPopProfile = true;
	}
	
	private void checkPresenceNfo() {
		int fpos = getValidFirstVisiblePosition();
		int lpos = mLvBoardView.getRefreshableView().getLastVisiblePosition();
		
		// Clamps the last position to the list size. A negative value (nothing laid out yet) falls
		// back to the last index.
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
				// Queries only owners of shared files who are not this user, and each owner only
				// once. Owners whose presence info is already cached are skipped.
				if(bitem.hasShareFile == 1 && bitem.ownerUdpk != myudpk && !qryKey.contains(bitem.ownerUdpk)) {
					if(prm.getPRSInfo(bitem.ownerUdpk) == null) {//이미 받은것 인지 검색
						if(uc > 0) {
							sbPRSUser.append(";");
						}
						
						// Owner keys are sent as upper-case hex joined by ';'. For example, udpks
						// 255 and 4096 give "FF;1000".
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
		
		// The broadcast is sent only when at least one owner needs a presence query.
		if(qryKey.size() > 0) {
			Intent it = new Intent(getString(R.string.BCMSG_PRS_ACTION));
			it.setClass(activityPopup_, MoimReceiver.class);
			it.putExtra("_PRS_CMD_", 402);
			it.putExtra("_PRS_PARAMS_", sbPRSUser.toString());
			activityPopup_.sendBroadcast(it);
		}
		qryKey.clear();
	}
	
	private void checkDelete() {
		AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
		ab.setMessage(R.string.msg_ceu_list_delete)
		.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton){
				 dialog.dismiss();
					// On API 11 and later the task runs on the thread pool executor instead of the
					// default serial one. The group key is empty when no moim info is set.
					if(Build.VERSION.SDK_INT>=11) {
		   				new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
		   						new String[]{Integer.toString(117), Long.toString(_selBoardItem.bno), _moimInfo != null ? _moimInfo.getGPK() : ""});
		   			} else {
		   				new DoBoardNetWorker(activityPopup_, BoardListViewLmFragment.this, true, -1).execute(
		   						new String[]{Integer.toString(117), Long.toString(_selBoardItem.bno), _moimInfo != null ? _moimInfo.getGPK() : ""});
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
	
	@Override
	public boolean refreshUI(int type, String... strData) {
		if(type == 95) {
			if(mItemsTimerSet.size() == 0) {
				return false;
			}
			
			// remove the leading items whose timer has expired
			boolean bRefresh = false;
			int di = 0;
			for(di = 0; di < mItemsTimerSet.size(); di++) {
				BoardItem bi = mItemsTimerSet.get(di);
				// Only the leading run of expired items is removed, so mItemsTimerSet has to be
				// ordered by expiry time (modifyTime plus timerSet seconds). The first item still
				// alive ends the scan.
				if(bi.modifyTime + (bi.timerSet * 1000L) < System.currentTimeMillis()) {
					deleteItem(bi.bno, bi, mItems);
					bRefresh = true;
					continue;
				}
				break;
			}

			// Removal runs from index di-1 down to 0 so the indices still to be removed stay
			// valid. For example, with di = 2, index 1 is removed before index 0.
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
			
			// True while timed items remain, meaning another expiry check is still needed.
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
				if(refreshIgnoreTime == 0) {
					refreshIgnoreTime = System.currentTimeMillis();
				}
				
				long ctime = System.currentTimeMillis();
				if(ctime - refreshIgnoreTime < 2000) {
					return true;
				}
				
				refreshIgnoreTime = ctime;
			}
			
			if(strData != null && strData.length > 0 && strData[0].equals("_menuLeftFilter")) {
				// Only a three-element filter request carries a new exec mode and target pk.
				// Shorter ones keep the current values.
				if(strData.length == 3) {
					_execMode = ToolTip.getIntValue(strData[1]);
					_targetPk = ToolTip.getLongValue(strData[2]);
				}
				
				// The bno range and the items are cleared before the pull-down so the list reloads
				// from scratch under the new filter.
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

				// A reload is posted only for a positive item id or type 90. Any other request
				// just ends the refresh-in-progress state.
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
	
	private boolean bRefreshWork = false;
	private Handler mHandler = new Handler();
			
	private String wifi_BSSID = null;
	private boolean isConnectedWifi = false;
	private boolean isFixedWifi = false;
	
	private long refreshFItemId = 0;
	private long refreshIgnoreTime = 0;
	
	public boolean checkGPS() {
		boolean isGPS = ((LocationManager)activityPopup_.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER); //gps check
		
		// When GPS is off, the location settings screen opens with request code 2000 and false is
		// returned.
		if (!isGPS) {
			Toast.makeText(activityPopup_, R.string.msg_gps_use_check, Toast.LENGTH_LONG).show();
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 2000);
			return false;
		}
		
		return true;
	}
	
	public void loadGPSLocation()
	{	
		new GpsHelper(activityPopup_, this).execute(new String[]{Integer.toString(4001)});
		
		// The GPS header row stays hidden in modes 202, 214 and 215.
		if(_execMode != 202
			&& _execMode != 214
			&& _execMode != 215)
			_headerLayout.findViewById(R.id.layoutGPS).setVisibility(View.VISIBLE);
	}
	
	public void selectGPSLocation() {
		Intent it = new Intent(activityPopup_, SelectLocationMapActivity.class);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(it, 2001);
	}
	
	public boolean onBackPressed() {
		boolean bRet = false;
		
		// If the main activity is not running, it is started with CLEAR_TOP and this activity
		// finishes. In modes 68 and 69 the refresh flag and the parent item are returned as the
		// activity result.
		if(NeMoimActivity.getInstance() == null) {
			Intent it = new Intent(activityPopup_, NeMoimActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
			this.getActivity().finish();
			bRet = true;
		} else {
			if(_execMode == 68 || _execMode == 69) {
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

	private int getValidFirstVisiblePosition() {
		int fvpos = mLvBoardView.getRefreshableView().getFirstVisiblePosition();
		// Header rows are subtracted so the value indexes mItems. The result is clamped to 0 while
		// a header is on screen.
		fvpos = fvpos - mLvBoardView.getRefreshableView().getHeaderViewsCount();
		if(fvpos < 0)
			fvpos = 0;
		return fvpos;
	}
	
	@Override
	public void requestedFile(FileItem fitem) {
		// Request key format is "cType;cFileKey%". A file on a top-level post (parentRootNo <= 0)
		// is requested with the post number and "0". Otherwise the root number and the post number
		// are sent.
		String reqKey = fitem.cType + ";" + fitem.cFileKey + "%";
		
		if(fitem.parentRootNo <= 0) {
			new DoBoardNetWorker(activityPopup_, this, false, -1).execute(
				new String[] {Integer.toString(190), 
				String.valueOf(fitem.parentNo), "0", reqKey});
		} else {
			new DoBoardNetWorker(activityPopup_, this, false, -1).execute(
				new String[] {Integer.toString(190), 
				String.valueOf(fitem.parentRootNo), String.valueOf(fitem.parentNo), reqKey});
		}
	}
	

	/**
	 * Returns the expiry time in milliseconds of the head timed item, or Long.MAX_VALUE when none
	 * is pending. For example, modifyTime 1000000 with timerSet 30 gives 1030000.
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
	
	private void initWifiInfo() {
		// A fixed Wi-Fi keeps its BSSID. In that case the current connection is only compared
		// against it.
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
						i.putExtra("_execMode", 80);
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
				
				// Location search needs both the stored opt-in and both location permissions.
				// Otherwise the user is asked first.
				if(!NMConfiguration.getInstance(activityPopup_).allowSearchGPS() || !bACCESS_FINE_LOCATION || !bACCESS_COARSE_LOCATION) {
					AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
					ab.setMessage(R.string.lb_cenb_flva_locationinfo_use)
					.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton){
							 dialog.dismiss();
							 // On consent the opt-in is sent to the server and stored locally.
							 // Missing permissions are requested next; if both are already
							 // granted, the GPS check and lookup run straight away.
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
	
	public boolean isSearchByLocationInsteadWifi() {
		// Location replaces Wi-Fi only in mode 202, without a fixed Wi-Fi, when the BSSID is
		// absent or shorter than 6 characters.
		if(_execMode == 202
				&& !isFixedWifi
				&& (wifi_BSSID == null || wifi_BSSID.length() < 6))
		{
			
			// A latitude or longitude of exactly 0 is treated as no position.
			if(_myposLatLng != null && _myposLatLng.latitude != 0 && _myposLatLng.longitude != 0) {
				return true;
			}
		}
		
		return false;
	}
	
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
	 							
	 							// Same consent flow as for the Wi-Fi header, but the permission
	 							// request uses code 40003.
	 							AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[]{}), 40003);
		 	 				}
						
					}
				})
				.setNegativeButton(R.string.lb_common_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							 dialog.cancel(); 
							// Declining still runs the search, called with true and an empty
							// string.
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

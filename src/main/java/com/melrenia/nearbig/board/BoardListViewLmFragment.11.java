package com.melrenia.nearbig.board;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.PopupCheckedAction;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.ad.AdViewManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.nearbig.worker.DoBoardNetWorker;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ToolTip;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;

import net.daum.adam.publisher.AdView;
import net.londatiga.android.QuickAction;

public class BoardListViewLmFragment extends EzFragment 
implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, CustmDialogListener, AbsListView.OnScrollListener,
FileDownloadRequestListener{

	private static BoardListViewLmFragment _instance = null;
	private static BoardListViewLmFragment _instance_nearWifiTab = null;
	
	private MoimInfo _moimInfo = null;
	private	long _ownerUopk = 0;
	private String _ownerName;
	
	private Intent intentNotiReply;
	
	/**
	 * -1 means no notified post is pending. Only values above 0 trigger the notification path in
	 * onResume.
	 */
	private long _notiBNO = -1;
	private int _notiType = 0;
			
	public ArrayList<BoardItem> mItems;
	public BoardListViewLmAdapterVF mAdapter;

	
	private PullToRefreshListView mLvBoardView;
		
	private BoardDataManager manager;
	
	private BoardListCacheInfo mExistBNOs = new BoardListCacheInfo();
	
	private long firstBno = -1;
	private String listMode = "N" ;
	/**
	 * Page size for board requests, doubled when loading around a notified post.
	 */
	private int pageSize = 10 ;
	
	private BoardItem _selBoardItem=null;
	private boolean _bPopProfile=false;
	private boolean _bReloadDataWhenResumed=true;
	
	private boolean bFirstCall = true;
	private boolean _isPopup=false;
	private int _sType=-1;
	private long _targetPk = -1;
	private Activity activityPopup_=null;
	
	private LinearLayout _headerLayout=null;
	private String _searchWord=null;
	
	private LatLng _myposLatLng=null;
	
	private boolean _isOnNearSearch4Keyword=false;
	
	//near WIFI Tag 출력용
	private boolean _isNearWifiTab=false;
	private boolean _isLoadingNearWifiTag=false;
	private boolean _isNeedRefreshNearWifiTag=false;
	
	private LinearLayout _boardListMainLayout=null;
	private View.OnClickListener _nearWifi3TabListener=null;
	private BadgeButton _nearWifi3TabButton0=null;
	
	private QuickAction _quickMenuFilter4My = null;	
	
	private AdView adView = null;
	private com.google.android.gms.ads.AdView adMob = null;
	
		
	@Override
	public void onClick(View view) {
 
			if(view.getId() == R.id.btnResetGPS) {

				_myposLatLng = null;
				
				View layoutGPS = _headerLayout.findViewById(R.id.layoutGPS);		
				layoutGPS.setVisibility(View.GONE);
				
			    // Without a keyword, clearing the location simply empties the list instead of
			    // running a new search.
			    if(_searchWord == null || _searchWord.length() == 0) {
					mItems.clear();
					mAdapter.setList(mItems);
			    }
			    else {
			    	searchKeyWord(false,_searchWord);    	
			    }
			}
			else if(view.getId() == R.id.btnReset || view.getId() == R.id.btnSearch) {
				if(view.getId() == R.id.btnReset) {
					((EditText)_headerLayout.findViewById(R.id.edtSearch)).setText("");
					_searchWord = "";
				}else
					_searchWord = ((EditText)_headerLayout.findViewById(R.id.edtSearch)).getText().toString();
				
				searchKeyWord(false,_searchWord);
			}
			else
			if(view.getId() == R.id.tvGPSInfo) {
				searchKeyWord(false,_searchWord);    	
			}
			else
			if(view.getId() == R.id.btnTF0) {
			    	Intent intent = new Intent(activityPopup_, FileListViewActivity.class);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    	intent.putExtra("flvMode", 3);
					intent.putExtra("ownerUopk",NMConfiguration.getInstance(activityPopup_).getUOPK());
					intent.putExtra("ownerName",NMConfiguration.getInstance(activityPopup_).getUserName());		     
			    	startActivity(intent);
			}
			else if(view.getId() == R.id.btnTF1) {
			    	Intent intent = new Intent(activityPopup_, FileListViewActivity.class);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    	intent.putExtra("flvMode", 2);
					intent.putExtra("ownerUopk",NMConfiguration.getInstance(activityPopup_).getUOPK());
					intent.putExtra("ownerName",NMConfiguration.getInstance(activityPopup_).getUserName());		     
			    	startActivity(intent);
			}
			else if(view.getId() == R.id.btnSTF0 ) {
				
				// Modes 68 and 69 are the reply screens that onResume opens for notifications, so
				// the write shortcut does nothing there.
				if(_execMode == 68 //팝업일 경우에는 쓰여지지 않도록 한다.
					|| _execMode == 69)
					return;
					
			    Intent ib =  new Intent(activityPopup_, BoardWriteActivity.class);
			    ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				ib.putExtra("_execMode", 80);		
				ib.putExtra("ownerUopk",NMConfiguration.getInstance(activityPopup_).getUOPK());
				ib.putExtra("ownerName",NMConfiguration.getInstance(activityPopup_).getUserName());		
				
				ib.putExtra("quickMode", true); 

				// write target follows the filter selected in the quick menu
					if(_execMode == 60 &&
					_quickMenuFilter4My != null && _sType != -1) {
						// targetPks is "type;pk%". With _sType 2 and _targetPk 42 it becomes
						// "2;42%". Type 3 always sends pk -1, and any other _sType keeps "0;-1%".
						String tempTargetPks="0;-1%";
				 		if(_sType == 2) 
				 			tempTargetPks = "2;"+_targetPk+"%";
				 		else
				 		if(_sType == 3) 
				 			tempTargetPks = "3;-1%";
				 		else
				 		if(_sType == 1) 
				 			tempTargetPks = "1;"+_targetPk+"%";
						ib.putExtra("targetPks",tempTargetPks);			
				}

				startActivityForResult(ib,1004);				
			}
			else if(view.getId() == R.id.llSTFZ0 ) {
					
				    Intent ib =  new Intent(activityPopup_, BoardWriteActivity.class);
				    ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ib.putExtra("_execMode", 80);		
					ib.putExtra("ownerUopk",NMConfiguration.getInstance(activityPopup_).getUOPK());
					ib.putExtra("ownerName",NMConfiguration.getInstance(activityPopup_).getUserName());		
					
					ib.putExtra("quickMode", true); 
						
						ib.putExtra("writeSnsShare", true);	
						
					startActivityForResult(ib,1004);				
				}
			else
			if(view.getId() == R.id.tvSearchNear) { //이경우 검색어가 필요함.
				// The tag carries the keyword. A missing or non-String tag makes the click do
				// nothing.
				Object tempTag = view.getTag();
				if(tempTag != null && tempTag instanceof String) {
					_searchWord = (String)tempTag;
						
					final boolean bACCESS_FINE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, 
							android.Manifest.permission.ACCESS_FINE_LOCATION);
					final boolean bACCESS_COARSE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_,
							android.Manifest.permission.ACCESS_COARSE_LOCATION);
			
					// The dialog appears if GPS search is turned off in the configuration or if
					// either location permission is missing.
					if(NMConfiguration.getInstance(activityPopup_).allowSearchGPS() == false
							|| bACCESS_FINE_LOCATION == false || bACCESS_COARSE_LOCATION == false) {
						
						
					AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
					ab.setMessage(
						R.string.lb_cenb_flva_locationinfo_use)
						.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
								 
								(new DoAuthTasker(activityPopup_, BoardListViewLmFragment.this, false)).execute(
										Integer.toString(15)
										,"7"
										,new String(ByteUtils.toHexString("Y".getBytes())));
								
								NMConfiguration.getInstance(activityPopup_).setAllowSearchGPS("Y",true);
						
								// These are the permission states captured when the dialog was
								// built, not rechecked on OK. Only the missing permissions are
								// requested. In that case location selection is not started from
								// this callback.
								if(bACCESS_FINE_LOCATION == false || bACCESS_COARSE_LOCATION == false) {
									ArrayList<String> arrReqPermission = new ArrayList<String>();
									if(bACCESS_FINE_LOCATION == false) arrReqPermission.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
									if(bACCESS_COARSE_LOCATION == false) arrReqPermission.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
									AppPermissionUtil.requestPermission(activityPopup_
											, null, arrReqPermission.toArray(new String[0]), 0);
									
								}else {
									
									if(checkGPS())
										selectGPSLocation();
								}
							}
						}).setNegativeButton(R.string.lb_common_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.cancel();
								}
						});
					AlertDialog alert = ab.create();
					alert.show();
				
				}else {
					if(checkGPS())
						selectGPSLocation();
				}
				}	
			}
			else
			if(view.getId() == R.id.btnSearchNearCancle) { //GPS search cancel 이경우 검색어가 필요함.
				Object tempTag = view.getTag();
				if(tempTag != null && tempTag instanceof String) {
					
					// Leaving near search drops the stored position so the keyword search runs
					// without location.
					_isOnNearSearch4Keyword = false;
					
					String searchWord = (String)tempTag;
	
					_myposLatLng = null;					
						
					_searchWord = searchWord;
					searchKeyWord(false,_searchWord);
				}	
			}// GPS search cancel
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// The adapter may not exist yet, so the change is forwarded only when it does.
		if(mAdapter != null)
			mAdapter.onConfigurationChanged(newConfig);
		 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Everything in onResume is skipped while the fragment is hidden.
		if(isVisible()) {
		// On the near-wifi tab, the first visible resume simulates a click on the first tab
		// button. The loading flag is set first so later resumes do not click it again.
		if(_isNearWifiTab && _boardListMainLayout != null && _boardListMainLayout.getVisibility() == View.VISIBLE
				&& _isLoadingNearWifiTag == false) {
			_isLoadingNearWifiTag = true;
			_nearWifi3TabListener.onClick(_nearWifi3TabButton0);
		}else
		if(_isNearWifiTab && _isNeedRefreshNearWifiTag) {
			_isNeedRefreshNearWifiTag = false;
			if(_execMode == 202) 
				this.initWifiInfo();
		}else
		if(_isNearWifiTab) {
			return;
		}
	    	String tab2NdBtnTag;

	    	tab2NdBtnTag = getString(R.string.lb_sns_kakao);
	    	
        	int nlastSnsShareType=NMConfiguration.getInstance(activityPopup_).getLastSnsShareType();
        	switch(nlastSnsShareType) {
        	case 71: 
        		tab2NdBtnTag = getString(R.string.lb_sns_facebook); break;
        	case 72: 
        		tab2NdBtnTag = getString(R.string.lb_sns_band); break;	
        	case 73: 
        		tab2NdBtnTag = getString(R.string.lb_sns_whatsapp); break;
        	case 74: 
        		tab2NdBtnTag = getString(R.string.lb_sns_line); break;
        	case 75: 
        		tab2NdBtnTag = getString(R.string.lb_sns_sms); break;
        	case 76: 
        		tab2NdBtnTag = getString(R.string.lb_sns_email); break;
        	case 77: 
        		tab2NdBtnTag = getString(R.string.lb_sns_other); break;
        	}
				
			// One static reference is kept per kind of list. onDestroyView clears the matching
			// one.
			if(_isNearWifiTab)
				_instance_nearWifiTab = this;
			else
				_instance = this;
				
		NeMoimActivity.setContextAss(activityPopup_); 
		  	 	
		if(activityPopup_ instanceof NeMoimActivity) {
			   if(PopupCheckedAction.getInstance() != null)
				   PopupCheckedAction.getInstance().dismiss();   
		}

		Intent intThis = getActivity().getIntent();

		// The notification extras are removed once read, so a later resume does not open the same
		// post again.
		if(intThis.getStringExtra("notiBNO") != null) {
			String notiBNO = intThis.getStringExtra("notiBNO");
			intThis.removeExtra("notiBNO");
			if(notiBNO != null) {
				try {
					// A malformed number leaves _notiBNO at its previous value, which is -1 unless
					// set earlier, and nothing is loaded.
					_notiBNO = Long.parseLong(notiBNO);
				} catch(Exception e) {

				}
			}
				
			String notiType = intThis.getStringExtra("notiType");
			intThis.removeExtra("notiType");
			_notiType = ToolTip.getIntValue(notiType);
				
			listMode = "N";
			if(_notiBNO > 0) {
				mItems.clear();
				mAdapter.notifyDataSetChanged();
				// This preloads twice the page size from the cache around the notified post, which
				// is 20 items with the default of 10.
				loadCachedItem(_notiBNO,listMode, pageSize * 2);
					
				_selBoardItem = manager.getCachedItem(_notiBNO);
					
				//답변이 목적이라면 답변 페이지를 호출 한다.
		   		if(_notiType == 1) {
					intentNotiReply = new Intent(activityPopup_, BoardListViewLmActivity.class);
					intentNotiReply.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentNotiReply.putExtra("_execMode",68);					
					intentNotiReply.putExtra("moimInfo", _moimInfo);
					intentNotiReply.putExtra("ownerUopk",_ownerUopk);
					intentNotiReply.putExtra("ownerName",_ownerName);
					
					if(_selBoardItem != null)
						intentNotiReply.putExtra("boardItem", _selBoardItem);
					else
						intentNotiReply.putExtra("notiBNO", String.valueOf(_notiBNO));
					intentNotiReply.putExtra("showParent", true);
					startActivityForResult(intentNotiReply,1160);
					// The value is cleared before returning so the next resume does not reopen the
					// reply screen. The return also skips the listener and ad setup below.
					_notiBNO = -1;
					return;
		   		}
		   		else if(_notiType == 2) {
	
					intentNotiReply = new Intent(activityPopup_, BoardListViewLmActivity.class);
					intentNotiReply.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intentNotiReply.putExtra("_execMode",69);					
					intentNotiReply.putExtra("moimInfo", _moimInfo);
					intentNotiReply.putExtra("ownerUopk",_ownerUopk);
					intentNotiReply.putExtra("ownerName",_ownerName);
					
					if(_selBoardItem != null)
						intentNotiReply.putExtra("boardItem", _selBoardItem);
					else
						intentNotiReply.putExtra("notiBNO", String.valueOf(_notiBNO));
					intentNotiReply.putExtra("showParent", true);
					startActivityForResult(intentNotiReply,1170);
					_notiBNO = -1;
					return;
				}else {
					if(DoBoardNetWorker.canWork()) {
	
					// From API 11, execute() runs tasks one at a time, so the thread pool is used
					// to keep the board fetch from waiting on other AsyncTasks.
					if (Build.VERSION.SDK_INT >= 11){
						// Command 103 takes the mode offset by 60 and starts one above the
						// notified number. For example, _execMode 70 and post 500 send "10" and
						// "501".
						new DoBoardNetWorker(activityPopup_, this, false, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								Integer.toString(103), Integer.toString(_execMode-60),
								Long.toString(_targetPk) , Long.toString(_notiBNO+1),listMode,Integer.toString(pageSize),mExistBNOs.toString());  
					}
					else new DoBoardNetWorker(activityPopup_, this,false, -1L).execute(
								Integer.toString(103), Integer.toString(_execMode-60),
								Long.toString(_targetPk) , Long.toString(_notiBNO+1),listMode,Integer.toString(pageSize),mExistBNOs.toString());
					}
				} 
			}
			else {
				if(DoBoardNetWorker.canWork()) {
	
					if (Build.VERSION.SDK_INT >= 11){
						// A normal resume starts from firstBno, which is -1 until set, and passes
						// the already cached numbers so the worker can skip them.
						new DoBoardNetWorker(activityPopup_, this, true, -1L).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
								Integer.toString(103), Integer.toString(_execMode-60),
								Long.toString(_targetPk) , Long.toString(firstBno),listMode,Integer.toString(pageSize),mExistBNOs.toString());  
					}
					else new DoBoardNetWorker(activityPopup_, this,true, -1L).execute(
								Integer.toString(103), Integer.toString(_execMode-60),
								Long.toString(_targetPk) , Long.toString(firstBno),listMode,Integer.toString(pageSize),mExistBNOs.toString());
				}
			}
		}//end notify start 
		else
		if(intThis.getIntExtra("_menuLeftFilter", 0) == 1) {
			int lType=intThis.getIntExtra("_execMode", 0);
			long lTarget=intThis.getLongExtra("_listTargetPk", 0);
			
				refreshUI(-1, "_menuLeftFilter"
					,Integer.toString(lType), Long.toString(lTarget));
			
		}
		else
		if(intThis.getIntExtra("_callActivityResult", 0) == 1) {
			intThis.removeExtra("_callActivityResult");
			
			int requestCode = intThis.getIntExtra("requestCode", -1);
			int resultCode = intThis.getIntExtra("resultCode", 0);
			
			// Replays a result that was stored as extras on the host intent. The flag is removed
			// first so the replay runs only once. A missing requestCode defaults to -1 and a
			// missing resultCode to 0.
			onActivityResult(requestCode, resultCode, intThis);
		
		}else{
		   ActivityManager am = (ActivityManager)activityPopup_.getSystemService(Context.ACTIVITY_SERVICE);
		   // Only the topmost task's top activity is checked.
		   ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;
		   String topactivityname = topActivity.getShortClassName();
		
			DoBoardNetWorker.getInstance();
			// no reload while a profile popup is on top
			if( !_isPopup &&
				topactivityname.indexOf("PopviewProfileActivity") == -1 && 
			   DoBoardNetWorker.canWork() && 
			   _bPopProfile == false && _bReloadDataWhenResumed) {
				
				_refreshListner4Board.onPullDownToRefresh(mLvBoardView);
				  
			}
		}
		
		// Both flags only suppress a single reload. They are reset here so the next resume reloads
		// by default.
		_bPopProfile=false; 
		_bReloadDataWhenResumed = true;
		
		NMConfiguration.getInstance(activityPopup_).setRefreshListener(this);
		
		// Ads are set up only in modes 70, 71 and 202.
		if(_execMode == 70
			|| _execMode == 71
			|| _execMode == 202) {
				// The manager returns two views: index 0 is the AdView and index 1 the AdMob view.
				Object[] objAd = AdViewManager.makeAdViewBoardList(activityPopup_, this.getView());
				this.adView = (AdView)objAd[0];
				this.adMob = (com.google.android.gms.ads.AdView)objAd[1];
		}
		
		if(_execMode == 70 && mAdapter != null)
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {

		// bFirstCall is reset on every pause.
		bFirstCall = true;
		// onResume registers this fragment as the refresh listener, and onPause makes the same
		// call with true.
		NMConfiguration.getInstance(activityPopup_).setRefreshListener(this,true);

		if(adView != null) adView.pause();
		if(adMob != null) adMob.pause();
		super.onPause();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onDestroyView() {
		
		// In mode 71 the service is told to disconnect GPS when the view goes away. The null
		// checks cover the case where the service or its binder is not running.
		if(_execMode == 71
				&& MoimService.getInstance() != null
				&& MoimService.getInstance()._ncbinder != null)
				MoimService.getInstance()._ncbinder.handleCommand("_disconnectGPS");
			
		if(_isNearWifiTab)
			_instance_nearWifiTab = null;
		else
			_instance = null;

		if(adView != null) {
		    // The ad container is the third parent of the list view, and it must be a LinearLayout
		    // for this cast. The ad is detached before it is destroyed.
		    LinearLayout relativeLayout = (LinearLayout)this.getView().findViewById(R.id.listview_board).getParent().getParent().getParent();
		     relativeLayout.removeView(adView);
		     adView.destroy();
		     // Nulling the field keeps onPause and a repeated onDestroyView from touching a
		     // destroyed ad.
		     adView = null;
		}
		
		if(adMob != null) {
		    LinearLayout relativeLayout = (LinearLayout)this.getView().findViewById(R.id.listview_board).getParent().getParent().getParent();
		     relativeLayout.removeView(adMob);
		     adMob.destroy();
		     adMob = null;
		}

		super.onDestroyView();
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    		
    		// The menu is rebuilt only while visible, and super is called only in that case.
    		if(isVisible()) {
        	menu.clear();    	    	
        	
        	MenuItem iteDev = menu.add(0, 999, Menu.NONE, "\uac1c\ubc1c\uc911");
            iteDev.setIcon(android.R.drawable.ic_menu_edit);
            MenuItem itemDubg = menu.add(0, 444, Menu.NONE, "\ub514\ubc84\uadf8");
            itemDubg.setIcon(android.R.drawable.ic_menu_edit);
        
        	super.onPrepareOptionsMenu(menu);
    		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    		
    		if(isVisible()) {    		
      switch (item.getItemId()) {
        case 3:
        		this.showNewItemView();
            	break;
        case 444:
        	// dumps the local board tables for debugging
        	Cursor c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM Board order by _id desc");
        	ToolTip.debugCursor("BOARD",c,false);
            c.close();   
        	
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM BoardReply order by _id desc");
        	ToolTip.debugCursor("BoardReply",c,false);
            c.close();   
            
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM BMMap");
        	ToolTip.debugCursor("BMMap",c,false);
            c.close();   
            
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT _id,sgroupID,targetPks FROM Board order by _id desc");
        	ToolTip.debugCursor("BOARD view",c,false);
            c.close();   
            
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM Sgroup order by _id desc");
        	ToolTip.debugCursor("SGROUP",c,false);
            c.close();   
            
        	c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM SGFMap");
        	ToolTip.debugCursor("SGFMap",c,false);
            c.close();
            
            c = MoimDBAdapter.getInstance(activityPopup_).getRawQuery("SELECT * FROM PunchIDHistory");
        	ToolTip.debugCursor("PunchIDHistColumns",c,false);
            c.close();
            
        	break;
        default:
        	break;
      }
    		}
        // The method always falls through to super and returns its result, even for items handled
        // here.
        return super.onOptionsItemSelected(item);
    }
}

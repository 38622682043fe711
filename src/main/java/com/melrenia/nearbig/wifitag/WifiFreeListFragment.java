/*
 * Shows shared Wi-Fi spots around a point as a list under a map header, and keeps the list and map
 * in step with the map camera. Once the map is ready, initData picks a start position from a GPS
 * fix or a last known location. Each camera move then goes through addQueueSearch and
 * SearchRunable, which pace the requests, to searchData, which sends the visible area to the
 * server as a box. processResponse stages each returned record into temporary item and marker
 * lists, and updateUI swaps them into the adapter's list and onto the map in one step when the
 * zone query succeeds. Header buttons and row views route through onClick to detail screens, Wi-Fi
 * connection or vote requests, and vote replies patch the matching item in place.
 */
package com.melrenia.nearbig.wifitag;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.EzFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.map.WorkaroundMapFragment;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.nearbig.worker.GpsHelper;
import com.melrenia.nearbig.worker.WifiConnectTasker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ToolTip;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.whitebyte.wifihotspotutils.WifiApManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class WifiFreeListFragment extends EzFragment implements AsyncTaskerUIListener, AdapterView.OnItemClickListener, View.OnClickListener, RefreshUIListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {
    /**
     * Request codes for startActivityForResult; onActivityResult branches on the last three, and a
     * result for ACT_REQUEST_MAPVIEW gets no handling.
     */
    private final int ACT_REQUEST_MAPVIEW = 0;
	private final int ACT_REQUEST_PICK_FROM_MAP = 44;
	private final int ACT_REQUEST_SHAREWIFIDETAIL_VIEW = 200;
    private final int ACT_REQUEST_CHECK_GPS4SEARCH = 2000;
	
	/**
	 * Host activity captured in onCreateView and used as the context for intents, dialogs, tasks
	 * and system services.
	 */
	private Activity activityPopup_ = null;
	private PullToRefreshListView mListview = null;
	
	private LinearLayout _headerLayout = null;
	
	/**
	 * Map header fragment; frMyMapHeight is its collapsed height in pixels, recomputed from the
	 * screen in onActivityCreated and onConfigurationChanged, and isFrMyMapExpand records whether
	 * it currently fills the list height.
	 */
	private WorkaroundMapFragment frMyMap = null;
    private int frMyMapHeight = 300;
    private boolean isFrMyMapExpand = false;
    
	/**
	 * Links each drawn Wi-Fi marker to its item so an info window tap can open that item; count
	 * markers get no entry. It is cleared and refilled together with the map markers in updateUI.
	 */
	private Hashtable<Marker, WifiTagBookmarkItem> _markerWifiItemMap = new Hashtable<Marker, WifiTagBookmarkItem>();
	
	private int _searchViewType = 0;
	
	private String _searchWord = null;
	/**
	 * Map center at the time of the last search, set in searchData; onCameraChange compares
	 * against it and processResponse measures each item's distance from it.
	 */
	private LatLng _myposLatLng = new LatLng(0, 0);
	/**
	 * Last zoom seen by onCameraChange; any different zoom counts as a change that needs a new
	 * search.
	 */
	private float _mapZoom = 15;
	
	private MapView _mapView = null;
	private GoogleMap _googleMap = null;
	private Marker lastOpenedMaker = null;
	
	WifiApManager _wifiApManager = null;
	
	/**
	 * Backing list of the adapter; it is changed in place so the adapter keeps seeing the same
	 * instance.
	 */
	private ArrayList<WifiTagBookmarkItem> _mItemsWifi = null;
	private ShareWifiInfoListAdapter mAdapterWifi = null;

	/**
	 * Size of the drawn count markers: the text size in pixels comes from a dimension resource,
	 * and the image side is given here in dp and turned into pixels in onCreateView, e.g. 32 dp at
	 * density 2 becomes 64 px.
	 */
	private int _makerNumberTextSize = 11;
	private int _makerNumberImageSize = 32;
	
	/**
	 * Staging lists filled by processResponse while a zone query runs; updateUI moves them onto
	 * the map and into _mItemsWifi on success, and searchData clears them before each new request.
	 */
	private ArrayList<WifiMarkerMap> _mItemMarker;
	private ArrayList<WifiTagBookmarkItem> _mItemsWifiTemp = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activityPopup_ = getActivity();
		_makerNumberTextSize = activityPopup_.getResources().getDimensionPixelSize(R.dimen.font_size_label_micro);
		// Converts the marker side from dp to pixels for the current display.
		_makerNumberImageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _makerNumberImageSize, activityPopup_.getResources().getDisplayMetrics());
		_execMode = activityPopup_.getIntent().getIntExtra("_execMode", 212);
		
		
		_searchViewType = -1;
		
		View view = inflater.inflate(R.layout.listview_simple, container, false);
		mListview = (PullToRefreshListView) view.findViewById(R.id.mylist);
		mListview.setOnItemClickListener(this);
		mListview.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
	
		try
		{
			// The header holds the search box, the location buttons and the map container, and
			// scrolls with the list as its first header row.
			_headerLayout = (LinearLayout) inflater.inflate(R.layout.wifi_free_header_layout, null);
			mListview.getRefreshableView().addHeaderView(_headerLayout);
		}
		catch (InflateException e)
		{
		    e.printStackTrace();
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The collapsed map is a third of the screen height but at least 100 dp; e.g. a 1920 px
		// screen at density 3 gives max(640, 300) = 640 px, while a 480 px screen at density 2
		// gives max(160, 200) = 200 px.
		int minMapHehght = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
		frMyMapHeight = metrics.heightPixels/3;
		frMyMapHeight = Math.max(frMyMapHeight, minMapHehght);		  
	    // An empty, zero-line footer view is added after the rows.
	    TextView view = new TextView(activityPopup_);
		view.setLines(0);
		mListview.getRefreshableView().addFooterView(view, null, true);
		mListview.getRefreshableView().setFooterDividersEnabled(true);
		mListview.getRefreshableView().setDividerHeight(0);
		
		// mListview 를 Pull Refresh 기능없이 돌린다.
		mListview.setMode(PullToRefreshBase.Mode.DISABLED);
		
		_wifiApManager = new WifiApManager(activityPopup_);
		
		registerForContextMenu(mListview);
		
	    if(NeMoimActivity.getInstance() != null) {
			NeMoimActivity.getInstance().closePopviewBanner();
		}

	    // All header buttons route to this fragment's onClick.
	    TextView tvResetMyLoc = (TextView) _headerLayout.findViewById(R.id.tvResetMyLoc);
	    tvResetMyLoc.setOnClickListener(this);
	    
	    TextView tvModifyLoc = (TextView) _headerLayout.findViewById(R.id.tvModifyLoc);
	    tvModifyLoc.setOnClickListener(this);
	    _headerLayout.findViewById(R.id.btnSearch).setOnClickListener(this);

	    FragmentManager fm;
        // Below Lollipop the map fragment lives in the activity's fragment manager, otherwise in
        // this fragment's child manager; onDestroyView makes the same choice, so it removes the
        // fragment from the manager that holds it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fm = getFragmentManager();
        } else {
            fm = getChildFragmentManager();
        }
        
        // Reuses a map fragment already present, found by id or else by tag, and only creates and
        // inserts a new one when neither lookup finds one.
        frMyMap = (WorkaroundMapFragment)fm.findFragmentById(R.id.frMyMap);
        if(frMyMap==null) {
        	frMyMap = (WorkaroundMapFragment)fm.findFragmentByTag("wifi_free_header_layout_frMyMap");
	        if(frMyMap==null){
	        	frMyMap = WorkaroundMapFragment.newInstance();
	        	fm.beginTransaction().replace(R.id.frMyMap, frMyMap).commit();
	        }
        }

	    // Sets the collapsed height directly on the map view's existing layout params.
	    final ViewGroup.LayoutParams layoutParams = frMyMap.getView().getLayoutParams();
	    layoutParams.height=frMyMapHeight;
	    
	    frMyMap.setExpandOnClickListener(this);
	    // Mode 1 is used whenever the map is at its collapsed height, and mode 2 when it is
	    // expanded.
	    frMyMap.showHideExpandButton(1);
	    
	    // Everything that needs the GoogleMap, including initData, waits for onMapReady.
	    frMyMap.getMapAsync(this);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Re-derives the collapsed height for the new screen size and forces the map back to
        // collapsed, because the expanded height was taken from the old list height.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
		int minMapHehght = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
		frMyMapHeight = metrics.heightPixels/3;
		frMyMapHeight = Math.max(frMyMapHeight, minMapHehght);
		
		if(frMyMap!=null) {
			final ViewGroup.LayoutParams layoutParams = frMyMap.getView().getLayoutParams();
			layoutParams.height=frMyMapHeight;
			
			if(isFrMyMapExpand) {
				frMyMap.showHideExpandButton(1);
				isFrMyMapExpand = false;
			}
		}
    }
	
	@Override
	public void onClick(View v) {
		
		// Row views carry their WifiTagBookmarkItem as the tag; the branches that need an item
		// check the tag type, so a view without one does not enter them.
		Object tagObj = v.getTag();

		if(v.getId() == R.id.tvResetMyLoc) {
			// Both location permissions are needed. With both and GPS on, a fresh fix is
			// requested; with GPS off, checkGPS(true) opens the settings; missing permissions are
			// requested with code 40002.
			boolean bACCESS_FINE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.ACCESS_FINE_LOCATION);
			boolean bACCESS_COARSE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.ACCESS_COARSE_LOCATION);
			
			if(bACCESS_FINE_LOCATION && bACCESS_COARSE_LOCATION) {
				if(checkGPS(true)) {
					loadGPSLocation();
				}
			}
			else {
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if(!bACCESS_FINE_LOCATION) arrReqPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
				if(!bACCESS_COARSE_LOCATION) arrReqPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);

				AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 40002);
			}
		}
		else if(v.getId() == R.id.tvModifyLoc) {
			// The picked point comes back to onActivityResult under ACT_REQUEST_PICK_FROM_MAP.
			Intent it = new Intent(activityPopup_, SelectLocationMapActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(it, ACT_REQUEST_PICK_FROM_MAP);
		}
		else if(v.getId() == R.id.btnSearch) {
			// Moving the next allowed time into the past and passing false runs searchData at once
			// on this thread, instead of through SearchRunable.
			_searchNextTime = System.currentTimeMillis()-1;
			addQueueSearch(false);
		}
		else if(v.getId() == R.id.llWifiTitle && tagObj instanceof WifiTagBookmarkItem) {
			WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;
			
			Intent it = new Intent(activityPopup_, WifiViewType1Activity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("_execMode", EXEC_WIFIVIEW_TYPE1);
			it.putExtra("_wifiBookmarkItem", tagItem);
			it.putExtra("_isPopup", true);
			startActivity(it);
		}
		else if(v.getId() == R.id.btnWifiConn && tagObj instanceof WifiTagBookmarkItem) {
			WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;
			connectWifi(tagItem);
		}
		else if(v.getId() == R.id.tvLocName && tagObj instanceof WifiTagBookmarkItem) {
			WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;
			// Only items with a usable position (hasGPS 1, set in processResponse) open the
			// location map.
			if(tagItem.getHasGPS() == 1) {
				Intent it = new Intent(activityPopup_, SelectLocationMapActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("_execMode", SelectLocationMapActivity.EXEC_LOCATION_VIEW);
				it.putExtra("latLng", new LatLng(tagItem.getLatitude(), tagItem.getLongitude()));
				startActivityForResult(it, ACT_REQUEST_MAPVIEW);
			}
		}
		else if(v.getId() == R.id.llSymGood && tagObj instanceof WifiTagBookmarkItem) {
			final WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;
			
	    	String[] menuList = null;
	    	// When getMyGoodBad is 0, the first entry sends SYM_DEL with type "0"; otherwise it
	    	// sends SYM_ADD with type "0" and a last argument of "0". Only index 0 acts; the
	    	// second entry just closes the dialog.
	    	if(tagItem.getMyGoodBad() == 0) {
	    		menuList = new String[] {getString(R.string.msg_sym_cancel), getString(R.string.lb_cancel)};
	    	}
	    	else {
	    		menuList = new String[] {getString(R.string.msg_sym), getString(R.string.lb_cancel)};
	    	}

	        AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
	        ab.setItems(menuList, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			dialog.dismiss();
	    			
	    			if(whichButton == 0) {
	    	    		if(tagItem.getMyGoodBad() == 0) {
		    		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    			// From HONEYCOMB on, the task runs on the shared thread pool, so
				    			// it does not queue behind other AsyncTasks on the serial
				    			// executor; older versions use plain execute.
				    			new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL), String.valueOf(tagItem.getWifiKey()), String.valueOf(tagItem.getsKey()), "0");
		    		    	}
		    		    	else {
		    		    		new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL), String.valueOf(tagItem.getWifiKey()), String.valueOf(tagItem.getsKey()), "0");
		    		    	}
	    	    		}
	    	    		else {
		    		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    			new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD), String.valueOf(tagItem.getWifiKey()), String.valueOf(tagItem.getsKey()), "0", "0");
		    		    	}
		    		    	else {
		    		    		new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD), String.valueOf(tagItem.getWifiKey()), String.valueOf(tagItem.getsKey()), "0", "0");
		    		    	}
	    	    		}
	    			}
	    		}
	    	});

	        Dialog dlg = ab.create();
	        dlg.show();
		}
		else if(v.getId() == R.id.llSymBad && tagObj instanceof WifiTagBookmarkItem) {
			final WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;
			
	    	String[] menuList = null;
	    	// When getMyGoodBad is 1, the single action sends SYM_DEL with type "1". Otherwise
	    	// entries 0 to 3 send SYM_ADD with type "1" and the chosen index as the last argument,
	    	// e.g. the third entry sends "2". Entry 4, and the cancel entry of the short menu, do
	    	// nothing.
	    	if(tagItem.getMyGoodBad() == 1) {
	    		menuList = new String[] {getString(R.string.msg_symbad_cancel), getString(R.string.lb_cancel)};
	    	}
	    	else {
	    		menuList = new String[] {getString(R.string.lb_symbad_0), getString(R.string.lb_symbad_1), getString(R.string.lb_symbad_2), getString(R.string.lb_symbad_3), getString(R.string.lb_cancel)};
	    	}

	        AlertDialog.Builder ab = new AlertDialog.Builder(activityPopup_);
	        ab.setItems(menuList, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			dialog.dismiss();
	    			
	    			// Re-reads getMyGoodBad when the entry is tapped, matching the check that
	    			// built the menu.
	    			if(tagItem.getMyGoodBad() == 1) {
		    			if(whichButton == 0) {
		    		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    			new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL), String.valueOf(tagItem.getWifiKey()), String.valueOf(tagItem.getsKey()), "1");
		    		    	}
		    		    	else {
		    		    		new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_DEL), String.valueOf(tagItem.getWifiKey()), String.valueOf(tagItem.getsKey()), "1");
		    		    	}
	    				}
	    	    	}
	    	    	else if(whichButton >= 0 && whichButton <= 3) {
	    		    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    			new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD), String.valueOf(tagItem.getWifiKey()), String.valueOf(tagItem.getsKey()), "1", String.valueOf(whichButton));
	    		    	}
	    		    	else {
	    		    		new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_SHAREWIFI_SYM_ADD), String.valueOf(tagItem.getWifiKey()), String.valueOf(tagItem.getsKey()), "1", String.valueOf(whichButton));
	    		    	}
	    	    	}
	    		}
	    	});

	        Dialog dlg = ab.create();
	        dlg.show();
		}
		else if(v.getId() == R.id.llReply && tagObj instanceof WifiTagBookmarkItem) {
			WifiTagBookmarkItem tagItem = (WifiTagBookmarkItem) tagObj;

			// The detail screen gets the item and a reload flag; the item it returns replaces the
			// list entry in onActivityResult.
			Intent i = new Intent(activityPopup_, ShareWifiDetailActivity.class);
			i.putExtra("_wifiBookmarkItem", tagItem);
			i.putExtra("NeedReloadWifiTagItem", true);
			startActivityForResult(i, ACT_REQUEST_SHAREWIFIDETAIL_VIEW);
		}
		else if(v instanceof ImageView) 
		{
			// Expanding sets the map to the full list height and scrolls to the header so the map
			// fills the view; reducing restores the collapsed height.
			if("ivExpand".equals(v.getTag()))
			{
				frMyMap.getView().getLayoutParams().height = mListview.getHeight();
				frMyMap.showHideExpandButton(2);
				mListview.getRefreshableView().setSelection(0);
				isFrMyMapExpand = true;
			}
			else if("ivReduce".equals(v.getTag()))
			{
				frMyMap.getView().getLayoutParams().height = frMyMapHeight;
				frMyMap.showHideExpandButton(1);
				isFrMyMapExpand = false;
			}
		}
	}
	
	/**
	 * Pacing state shared by the UI thread and SearchRunable: no search starts before
	 * _searchNextTime, nor while _isQueryGoing marks a zone query in flight. SearchRunable waits
	 * on _searchLock and addQueueSearch notifies it; _addQueueSearchLock keeps two callers from
	 * both creating a runner.
	 */
	private long _searchNextTime = System.currentTimeMillis();
	private boolean _isQueryGoing = false;
	private final Object _searchLock = new Object();
	private final Object _addQueueSearchLock = new Object();
	
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// 줌이나 위치가 변경된 경우에만 검색
    	boolean isSearch = false;
		// Any difference at all from the last-search center or zoom queues a search. The center is
		// not updated here, only in searchData, so several small moves before a search all compare
		// against the old center.
		if(_myposLatLng!=null) {
			if(_mapZoom != cameraPosition.zoom) {
				_mapZoom = cameraPosition.zoom;
		    	isSearch = true;
			}
			if(Math.abs(_myposLatLng.latitude- cameraPosition.target.latitude)>0) {
		    	isSearch = true;
			}
			if(Math.abs(_myposLatLng.longitude- cameraPosition.target.longitude)>0) {
		    	isSearch = true;
			}
		}
		
		if(isSearch) {
	    	addQueueSearch(true);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		super.onActivityResult(requestCode, responseCode, data);
		
    	// Back from location settings: the GPS provider is checked again, and a fix is requested
    	// only if it is now on.
    	if(requestCode == ACT_REQUEST_CHECK_GPS4SEARCH) {
    		LocationManager manager = (LocationManager) activityPopup_.getSystemService( Context.LOCATION_SERVICE );
    		boolean gpsEnable = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    		if(gpsEnable) {
    			TextView tvGPS = (TextView) _headerLayout.findViewById(R.id.tvMyLocName);
    			tvGPS.setText(R.string.msg_gps_ing);
    			loadGPSLocation();
    		}
    	}
    	else if(requestCode == ACT_REQUEST_PICK_FROM_MAP) {
    		if(responseCode == Activity.RESULT_OK) {
    			// The picked point only moves the camera; the camera change then leads through
    			// onCameraChange to a queued search of that area.
    			double latitude = data.getDoubleExtra("_selectLatitude", 999);
    			double longitude = data.getDoubleExtra("_selectLongitude", 999);
    	        data.getStringExtra("_selectLocName");

    	        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude));
    	        _googleMap.moveCamera(cameraUpdate);

    	        _searchNextTime = System.currentTimeMillis()-1;
    		}
    	}
    	else if(requestCode == ACT_REQUEST_SHAREWIFIDETAIL_VIEW) {
        	// Replaces the first entry that WifiTagBookmarkItem.equals matches with the returned
        	// copy, keeps its position, and redraws the list.
        	WifiTagBookmarkItem tempItem = (WifiTagBookmarkItem) data.getParcelableExtra("_wifiBookmarkItem");
        	
        	if(tempItem != null && _mItemsWifi.size() > 0) {
        		for(int i=0;i<_mItemsWifi.size();i++) {
        			if(_mItemsWifi.get(i).equals(tempItem)) {
        				_mItemsWifi.remove(i);
        				_mItemsWifi.add(i, tempItem);
        				mAdapterWifi.notifyDataSetChanged();

        				break;
        			}
        		}
        	}
    	}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parentview, View childview, int position, long id) {
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(_mapView != null) {
			_mapView.onResume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		if(_mapView != null) {
			_mapView.onPause();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(_mapView != null) {
			_mapView.onDestroy();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Removes the map fragment through the same manager choice as onActivityCreated; any
		// exception here is ignored.
		try{
			FragmentManager fm;
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	            fm = getFragmentManager();
	        } else {
	            fm = getChildFragmentManager();
	        }
	        
        	FragmentTransaction ft = fm.beginTransaction();
        	ft.remove(frMyMap);
        	ft.commit();
		} catch(Exception e) {}
		
	}

	@Override
	public void preExecute(int cmdType, String... strData) {
	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		
		// Responses that arrive after the fragment is detached are dropped before any resource or
		// view is touched.
		if(!this.isAdded())
        { 
            return true;  // fragment is not attached to parent activity
        }
		
		if(cmdType == CMDTYPE_MOIM) {
			long tempSKey = -1;
			
	       	// For command "622", each call handles one record: outmode "622" describes a count
	       	// marker and outmode "623" a single shared Wi-Fi. Both only add to the staging lists;
	       	// nothing is shown until updateUI.
	       	if(_command.equals("622")) {
	       		if(outmode.equals("622")) {
	       			double latitude = ProtocolTools.getDoubleValue(resParams, "PD1", 999d);
	       			double longitude = ProtocolTools.getDoubleValue(resParams, "PD2", 999d);
	       			int wifiCnt = ProtocolTools.getIntValue(resParams, "PI1", 0);

	       			String strWifiCnt;
	       			// The 999 defaults fail the 200 limit, so a record without a position, or with
	       			// a zero count, adds no marker.
	       			if(Math.abs(latitude)<=200 && Math.abs(longitude)<=200 && wifiCnt>0) {
	       				
	       				// Counts are shortened with truncating division: 999 stays "999", 1500
	       				// becomes "1K", 2500000 becomes "2M"; the int range tops out near 2.1
	       				// billion, shown as "2G".
	       				if(wifiCnt<1000) {
	       					strWifiCnt = "" + wifiCnt;
	       				}
	       				else if(wifiCnt<1000000) {
	       					strWifiCnt = "" + wifiCnt/1000 + "K";
	       				}
	       				else if(wifiCnt<1000000000) {
	       					strWifiCnt = "" + wifiCnt/1000000 + "M";
	       				}
	       				else {
	       					strWifiCnt = "" + wifiCnt/1000000000 + "G";
	       				}
	
	       				Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
		       			// Builds the marker bitmap from the ball image scaled to the marker side,
		       			// with the count text drawn on top.
		       			Bitmap bmp = Bitmap.createBitmap(_makerNumberImageSize, _makerNumberImageSize, conf);
		       			Canvas canvas1 = new Canvas(bmp);
		
		       			Bitmap unscaledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ball_sky32);
		       			Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, bmp.getWidth(), bmp.getHeight(), true);
		
		       			Paint color = new Paint();
		       			color.setTextSize(_makerNumberTextSize);
		       			color.setColor(Color.BLACK);
		       			
		       			int _fontHeight = AndroidTools.getFontHeightPX(_makerNumberTextSize, getResources(), true);
		       			int tempTextWidth = AndroidTools.getDisplayStringWidth(strWifiCnt, _makerNumberTextSize, getResources(), true);
		       			
		       			canvas1.drawBitmap(scaledBitmap, 0, 0, color); // 왼쪽 위구석
		       			// 건수 텍스트를 마커 이미지 가운데에 그린다.
		       			canvas1.drawText(strWifiCnt, 1f*(_makerNumberImageSize-tempTextWidth)/2, 1f*(_makerNumberImageSize+_fontHeight)/2, color);
		       			
						LatLng tempLatLng = new LatLng(latitude, longitude);
						
						// A null item marks a count marker, which updateUI draws without an entry
						// in _markerWifiItemMap.
						_mItemMarker.add(new WifiMarkerMap(null, new MarkerOptions()
												   					.position(tempLatLng)
												   					.icon(BitmapDescriptorFactory.fromBitmap(bmp))
												   					.anchor(.5f, .5f)));
	       			}
	       		}
	       		else if(outmode.equals("623")) {
	       			WifiTagBookmarkItem tempItem = new WifiTagBookmarkItem();
	       			
	   	            // Missing fields fall back to defaults: -1 for the key, 999 for the
	   	            // coordinates, 0 for the counts and -1 for the vote state.
	   	            tempItem.setWifiKey(ProtocolTools.getLongValue(resParams, "PL1", -1));
	   	            tempItem.setsKey(ProtocolTools.getLongValue(resParams, "PL2", 0));
	   	            tempItem.setWifiSSID(ProtocolTools.getStringValue(resParams, "PSX1"));
	   	            tempItem.setWifiBSSID(ProtocolTools.getStringValue(resParams, "PSX2"));
	   	            tempItem.setLatitude(ProtocolTools.getDoubleValue(resParams, "PD1", 999d));
	   	            tempItem.setLongitude(ProtocolTools.getDoubleValue(resParams, "PD2", 999d));
	   	            tempItem.setLocName(ProtocolTools.getStringValue(resParams, "PSX3"));
	   	            tempItem.setName(ProtocolTools.getStringValue(resParams, "PSX4"));
	   	            tempItem.setShareTime(ProtocolTools.getLongValue(resParams, "PL3", 0));
	   	            tempItem.setWifiPw(ProtocolTools.getStringValue(resParams, "PSX6"));
	
	   	            tempItem.setIconType(ProtocolTools.getIntValue(resParams, "PI1", 0));
	   	            tempItem.setCntReply(ProtocolTools.getIntValue(resParams, "PI2", 0));
	   	            tempItem.setCntGoodWifi(ProtocolTools.getIntValue(resParams, "PI3", 0));
	   	            tempItem.setCntBadWifi(ProtocolTools.getIntValue(resParams, "PI4", 0));
	   	            tempItem.setMyGoodBad(ProtocolTools.getIntValue(resParams, "PI5", -1));
	
	   	            String attatFileInfos = ProtocolTools.getStringValue(resParams, "PS2");
	   	            tempItem.setAttatFileIds(attatFileInfos);
	   	            
	   	            tempItem.setViewAuth(ProtocolTools.getIntValue(resParams, "PI6", 0));
	   	            tempItem.setWifiKey4Cnt(ProtocolTools.getIntValue(resParams, "PI7", 0));
	   	            
	   	            // hasGPS is 1 only when the absolute latitude is below 200, so the 999 default
	   	            // clears it; the distance is then measured in meters from the last search
	   	            // center.
	   	            tempItem.setHasGPS(Math.abs(tempItem.getLatitude())<200?1:0);
	   	            float[] distance = new float[1];
	   	            if(tempItem.getHasGPS()==1) {
	   	            	Location.distanceBetween(_myposLatLng.latitude, _myposLatLng.longitude, tempItem.getLatitude(), tempItem.getLongitude(), distance);
	   	            	tempItem.setDistanceMeters(distance[0]);
	   	            }
	   	            
	   	            _mItemsWifiTemp.add(tempItem);
	   	            
	   	            // Items with both coordinates within 200 also get a Wi-Fi marker titled with
	   	            // the item name.
	   	            if(Math.abs(tempItem.getLatitude())<=200 && Math.abs(tempItem.getLongitude())<=200) {
	   	            	LatLng tempLatLng = new LatLng(tempItem.getLatitude(), tempItem.getLongitude());
	   	            	_mItemMarker.add(new WifiMarkerMap(tempItem, new MarkerOptions().position(tempLatLng).title(tempItem.getName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.wifi24))));
	   	            }
	       		}
	       	}
	       	else if(_command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_ADD)) || _command.equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_DEL))) {
	       		// Vote replies carry fresh reply, good and bad counts and the user's vote state
	       		// for one sKey; the first list item with that sKey is updated in place, and
	       		// updateUI redraws it.
	       		if(outmode.equals("631")) {
	       			ProtocolTools.getLongValue(resParams, "PL1", -1);
	       			tempSKey = ProtocolTools.getLongValue(resParams, "PL2", -1);
	
	       			int tempRepCnt = ProtocolTools.getIntValue(resParams, "PI1", 0);
	       			int tempGoodCnt = ProtocolTools.getIntValue(resParams, "PI2", 0);
	       			int tempBadCnt = ProtocolTools.getIntValue(resParams, "PI3", 0);
	       			int tempMyGoodBad = ProtocolTools.getIntValue(resParams, "PI4", -1);
	
	       			int mItemWifiCnt = 0;
	       			// _mItemsWifi is still null before initData has run, and the loop then does
	       			// nothing.
	       			if(_mItemsWifi!=null) mItemWifiCnt = _mItemsWifi.size();
	       			for(int i=0;i<mItemWifiCnt;i++) {
	       				WifiTagBookmarkItem tempItem = _mItemsWifi.get(i);
	
	       				if(tempItem.getsKey()==tempSKey) {
	       					tempItem.setCntReply(tempRepCnt);
	       					tempItem.setCntGoodWifi(tempGoodCnt);
	       					tempItem.setCntBadWifi(tempBadCnt);
	       					tempItem.setMyGoodBad(tempMyGoodBad);
	       					break;
	       				}
	       			}
	       		}
	       	}
		}
		
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		
		if(!this.isAdded())
        { 
			// A detached fragment still clears _isQueryGoing for zone queries; otherwise a waiting
			// SearchRunable would keep polling every 100 ms.
			if(cmdType == CMDTYPE_MOIM && strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_GET_LIST4ZONE))) _isQueryGoing = false;
            return true;  // fragment is not attached to parent activity
        }
		
		if(cmdType == CMDTYPE_GPS) {
			LatLng tempLatLng = null;
			// Only when strData[1] is "0" are strData[2] and strData[3] read as latitude and
			// longitude; a missing fix or exactly (0, 0) shows a notice instead of moving the map.
			if(strData[1].equals("0")) {
				tempLatLng = new LatLng(ToolTip.getDoubleValue(strData[2]), ToolTip.getDoubleValue(strData[3]));
			}
			
			if(tempLatLng==null || (tempLatLng.latitude==0 && tempLatLng.longitude==0)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(activityPopup_);
				builder.setMessage(getString(R.string.msg_cenw_gh_gpsinfo_noread));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.lb_ok, new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else {
				TextView tvGPS = (TextView) _headerLayout.findViewById(R.id.tvMyLocName);
				// Shows the address from strData[4] through the periphery format string, or clears
				// the label when none came back.
				if(strData[4]!=null && strData[4].length()>0) tvGPS.setText(String.format(getString(R.string.lb_common_periphery), strData[4]));
				else tvGPS.setText("");
				
		        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(tempLatLng);
		        // The camera move goes through onCameraChange, which queues the search for the new
		        // spot.
		        _googleMap.moveCamera(cameraUpdate);

		        _searchNextTime = System.currentTimeMillis()-1;
			}
		}
		else if(cmdType == CMDTYPE_MOIM) {
	       	if(strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_GET_LIST4ZONE))) {
	       		// A finished zone query clears the in-flight flag and holds off the next search
	       		// for 1.5 s, as seen by SearchRunable. On success (strData[1] "0"), the staged
	       		// items replace the list and all markers are redrawn from the staged markers, so
	       		// the list and map change together; the staging lists are then emptied.
	       		_isQueryGoing = false;
	       		_searchNextTime = System.currentTimeMillis()+1500;
	       		
	       		if(strData[1].equals("0")) {
	       			_mItemsWifi.clear();
					_mItemsWifi.addAll(_mItemsWifiTemp);
					

					// clear() also drops the markers from earlier searches, so the marker-to-item
					// map is emptied with it to avoid stale keys.
					_googleMap.clear();
					_markerWifiItemMap.clear();
					
					if(_mItemMarker!=null && _mItemMarker.size()>0) {
						for(int i=0;i<_mItemMarker.size();i++) {
							WifiMarkerMap tempMap = _mItemMarker.get(i);
							if(tempMap.wifiItem!=null) {
								_markerWifiItemMap.put(_googleMap.addMarker(tempMap.makerOptions), tempMap.wifiItem);
							}
							else {
								_googleMap.addMarker(tempMap.makerOptions);
							}
						}
					}
	       			
					mAdapterWifi.notifyDataSetChanged();
					_mItemsWifiTemp.clear();
					_mItemMarker.clear();
					
					return true;
	       		}
	       	}
	       	else if(strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_ADD))) {
	       		// Vote results: success only redraws, because processResponse already patched the
	       		// item; failure shows the message in strData[2].
	       		if(strData[1].equals("0")) mAdapterWifi.notifyDataSetChanged();
	       		else showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
	       	}
			else if(strData[0].equals(String.valueOf(MoimRequest.INMODE_SHAREWIFI_SYM_DEL))) {
				if(strData[1].equals("0")) mAdapterWifi.notifyDataSetChanged();
				else showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
			}
		}
		
		return false;
	}

	@Override
	public boolean refreshUI(int type, String... strData) {
		return false;
	}
	
	private static final int DIALOG_ID_MSGVIEW = 1001;
	
	/**
	 * Only DIALOG_ID_MSGVIEW is handled; other ids build no dialog and nothing is shown.
	 * strData[0] must hold the message.
	 */
	protected void showCustomDialog(int id, String... strData) {
		Dialog dialog = null;

		switch(id) {
			case DIALOG_ID_MSGVIEW:
				String msg = strData[0];
				
				CustomDialog.Builder customBuilder = new CustomDialog.Builder(activityPopup_);
				customBuilder.setMessage(msg)
						.setPositiveButton(getString(R.string.lb_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

				dialog = customBuilder.create();

				break;
		}

		if (dialog != null) {
			dialog.show();
		}
	}
	
	/**
	 * Resets the lists and the adapter, then picks a start position; it runs from onMapReady, so
	 * _googleMap is already set. The first call creates the adapter on _mItemsWifi and later calls
	 * clear it instead; the staging lists are likewise created once and cleared afterwards.
	 */
	public void initData() {
		
		if(mAdapterWifi == null) {
			_mItemsWifi = new ArrayList<WifiTagBookmarkItem>();
			
			mAdapterWifi = new ShareWifiInfoListAdapter(activityPopup_, R.layout.wifi_free_item_row, ShareWifiInfoListAdapter.TYPE_FREE, this, _mItemsWifi);
			mListview.setAdapter(mAdapterWifi);
		}
		else {
			mAdapterWifi.clear();
		}
		
		if(_mItemMarker == null) {
			_mItemMarker = new ArrayList<WifiMarkerMap>();
		}
		else {
			_mItemMarker.clear();
		}
		
		if(_mItemsWifiTemp == null) {
			_mItemsWifiTemp = new ArrayList<WifiTagBookmarkItem>();
		}
		else {
			_mItemsWifiTemp.clear();
		}
		
		
		mAdapterWifi.notifyDataSetChanged();
		mListview.onRefreshComplete();
		
		// With both permissions, GPS on requests a fresh fix, and GPS off falls back to the last
		// known location of an enabled provider; if there is none, checkGPS(true) opens the
		// location settings. Missing permissions are requested with code 40001.
		boolean bACCESS_FINE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.ACCESS_FINE_LOCATION);
		boolean bACCESS_COARSE_LOCATION = AppPermissionUtil.checkSelfPermission(activityPopup_, Manifest.permission.ACCESS_COARSE_LOCATION);
		
		if(bACCESS_FINE_LOCATION && bACCESS_COARSE_LOCATION) {
			if(checkGPS(false)) {
				loadGPSLocation();
			}
			else {
				LocationManager lm = (LocationManager) activityPopup_.getSystemService(Context.LOCATION_SERVICE);
				Criteria criteria = new Criteria();
				// getBestProvider is called with an empty Criteria and enabledOnly true; if that
				// gives nothing usable, the first enabled provider from getAllProviders is taken.
				String provider = lm.getBestProvider(criteria, true);
				
				if (provider == null || !lm.isProviderEnabled(provider)) {
					List<String> list = lm.getAllProviders();
					for (int i = 0; i < list.size(); i++) {
						String tem = list.get(i);
						if (lm.isProviderEnabled(tem)) {
							provider = tem;
							break;
						}
					}
				}
				
				Location location = provider != null ? lm.getLastKnownLocation(provider) : null;
				
				if(location != null) {
			        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
			        _googleMap.moveCamera(cameraUpdate);
			        
			        // Reuses the search button path, so the search starts right away on this
			        // thread.
			        onClick(_headerLayout.findViewById(R.id.btnSearch));
				}
				else {
					checkGPS(true);
				}
			}
		}
		else {
			ArrayList<String> arrReqPermission = new ArrayList<String>();
			if(!bACCESS_FINE_LOCATION) arrReqPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
			if(!bACCESS_COARSE_LOCATION) arrReqPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);

			AppPermissionUtil.requestPermission(activityPopup_, null, arrReqPermission.toArray(new String[0]), 40001);
		}
	}
	
	// _searchNextTime 까지 기다렸다가 진행중인 검색이 끝나면 메인 스레드에서 검색을 실행한다.
	private class SearchRunable implements Runnable {

		/**
		 * Runs on a background thread. While _searchNextTime is ahead, it waits out the remainder,
		 * e.g. 1500 ms after a finished query; while a query is in flight, it waits in 100 ms
		 * steps. A notify from addQueueSearch wakes it early to re-check. When both conditions
		 * clear, it posts searchData to the main looper and ends, and clearing searchRun lets the
		 * next request start a new runner.
		 */
		@Override
		public void run() {
			
			long l = _searchNextTime-System.currentTimeMillis();
			
			long temp;
			while(true) {
				try {
					temp = _searchNextTime-System.currentTimeMillis();
					if(temp>0) {
						synchronized (_searchLock) {
							_searchLock.wait(temp);
						}
					}
					else if(_isQueryGoing) {
						synchronized (_searchLock) {
							_searchLock.wait(100);
						}
					}
					else {
						// The search goes to the main looper because searchData reads and updates
						// views and the map.
						Handler mHandler = new Handler(Looper.getMainLooper());
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									// _isQueryGoing is set before the request and reset in
									// updateUI; if building the request throws, it is reset here
									// so the runner loop is not held.
									_isQueryGoing = true;
									searchData();
								} catch(Exception e) {
									_isQueryGoing = false;
								}
							}
						}, 0);

						break;
					}
				} catch (Exception e1) {
					try {
						wait(100);
					} catch (Exception e) {}
				}
			}
			
			searchRun = null;
		}
	}
	
	private SearchRunable searchRun = null;
	
	/**
	 * isWait true (camera moves) makes the search eligible at once and hands it to SearchRunable;
	 * if a runner already exists, it is only woken to re-check, so repeated camera moves share one
	 * runner. isWait false runs searchData on the caller's thread, which has to be the main thread
	 * because it updates header views.
	 */
	private void addQueueSearch(boolean isWait) {
		
		synchronized (_addQueueSearchLock) {
			try {
				if(isWait) {
					_searchNextTime = System.currentTimeMillis()-1;
				}
				
				if(searchRun != null) {
					synchronized (_searchLock)
					{
						_searchLock.notify();
						return;
					}
				}
				
				if(isWait) {
					searchRun = new SearchRunable();
					new Thread(searchRun).start();
				}
				else {
					try {
						_isQueryGoing = true;
						searchData();
					} catch(Exception e) {
						_isQueryGoing = false;
					}
				}
			} catch (Exception e1) {
				
			}
		}
	}
	
	/**
	 * Sends the zone query for the current map view. The search half-size is the distance from the
	 * visible center to its far-left corner, stretched to the list's proportions when the map is
	 * collapsed, and then turned into a latitude and longitude box.
	 */
	private void searchData() {
		_mItemsWifiTemp.clear();
		_mItemMarker.clear();
		
		// Half sizes in pixels of the map height, the full list height and the list width.
		int viewMinHeightHalf = frMyMap.getView().getHeight()/2;
		int viewMaxHeightHalf = mListview.getHeight()/2;
		int viewWidthHalf = (mListview.getWidth())/2;
		
		VisibleRegion visibleRegion = _googleMap.getProjection().getVisibleRegion();
		_myposLatLng = visibleRegion.latLngBounds.getCenter();
		
		// Reverse-geocodes the new center for the header label; an empty result clears the label.
		String address = AndroidTools.getCurrentAddrss(getActivity(), _myposLatLng.latitude, _myposLatLng.longitude);
		TextView tvGPS = (TextView) _headerLayout.findViewById(R.id.tvMyLocName);
		if(address!=null && address.length()>0) tvGPS.setText(String.format(getString(R.string.lb_common_periphery), address));
		else tvGPS.setText("");
		
		float[] distance = new float[1]; 
		Location.distanceBetween(_myposLatLng.latitude, _myposLatLng.longitude, visibleRegion.farLeft.latitude, visibleRegion.farLeft.longitude, distance);
					
		double gpsUnitDistance = distance[0];

		// When the map is shorter than the list, the corner distance is scaled by the ratio of the
		// list's half-diagonal to the map's; the /2 terms cancel. Example: a half width of 540, a
		// map half of 320 and a list half of 800 give 965.2 / 627.7 ≈ 1.54, so 1000 m becomes
		// about 1538 m.
		if(viewMinHeightHalf!=viewMaxHeightHalf) {
			gpsUnitDistance = Math.sqrt(viewWidthHalf*viewWidthHalf + viewMaxHeightHalf*viewMaxHeightHalf)/2*distance[0]/(Math.sqrt(viewWidthHalf*viewWidthHalf + viewMinHeightHalf*viewMinHeightHalf)/2);
		}
		
		// 미터를 km 단위로 환산
		gpsUnitDistance = gpsUnitDistance/1000;
		
		// About 111.1 km per degree of latitude; longitude degrees shrink by cos(latitude).
		// Example at latitude 37.5 with 1.538 km: ±0.0138° of latitude and ±0.0174° of longitude
		// around the center.
		double shLat1 = _myposLatLng.latitude + (gpsUnitDistance)/111.1;
		double shLon1 = _myposLatLng.longitude + (gpsUnitDistance)/(111.1*Math.cos(Math.toRadians(_myposLatLng.latitude)));
		double shLat2 = _myposLatLng.latitude - (gpsUnitDistance)/111.1;
		double shLon2 = _myposLatLng.longitude - (gpsUnitDistance)/(111.1*Math.cos(Math.toRadians(_myposLatLng.latitude)));
        
		// The current text of the search box goes along as the keyword, which may be empty.
		EditText edSearch = (EditText) _headerLayout.findViewById(R.id.edtSearch);
		String searchKeyword = edSearch.getText().toString();
		
		// The request strings are '%'-separated with a trailing '%': the box lists the larger
		// latitude and longitude first, then the smaller pair, followed by the center point.
		String searchZone = shLat1 + "%" + shLon1 + "%" + shLat2 + "%" + shLon2 + "%";
		String searchMyPoint = visibleRegion.latLngBounds.getCenter().latitude + "%" + visibleRegion.latLngBounds.getCenter().longitude + "%";
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.INMODE_SHAREWIFI_GET_LIST4ZONE), searchZone, searchMyPoint, searchKeyword);
		}
		else {
			new DoMoimNetWorker(activityPopup_, WifiFreeListFragment.this, true).execute(Integer.toString(MoimRequest.INMODE_SHAREWIFI_GET_LIST4ZONE), searchZone, searchMyPoint, searchKeyword);
		}
	}
	
	/**
	 * Returns whether the GPS provider is enabled. When it is not and showMsg is true, a toast is
	 * shown and the location settings open; the result comes back as ACT_REQUEST_CHECK_GPS4SEARCH,
	 * where the provider is checked again.
	 */
	public boolean checkGPS(boolean showMsg) {
		boolean z = true;
		LocationManager manager = (LocationManager) activityPopup_.getSystemService( Context.LOCATION_SERVICE );
		boolean gpsEnable = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		
		if(!gpsEnable) {
			if(showMsg) {
				Toast.makeText(activityPopup_, R.string.msg_gps_use_check, Toast.LENGTH_LONG).show();
				Intent intent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
				startActivityForResult(intent, this.ACT_REQUEST_CHECK_GPS4SEARCH);
			}
			z = false;
		}
		
		return z;
	}
	
	public void loadGPSLocation() {
		// Runs GpsHelper for a location plus an address with this fragment as its listener; the
		// CMDTYPE_GPS branch of updateUI reads the result.
		new GpsHelper(activityPopup_, WifiFreeListFragment.this).execute(String.valueOf(GpsHelper.GET_GPSLOCNADDR));
	}
	
	public void connectWifi(WifiTagBookmarkItem wifiItem) {
		// The connection runs in WifiConnectTasker, on the thread pool from HONEYCOMB on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new WifiConnectTasker(activityPopup_).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, wifiItem);
		}
		else {
			new WifiConnectTasker(activityPopup_).execute(wifiItem);
		}
	}
	
	/**
	 * Converts radians to degrees, e.g. π gives 180.
	 */
	public static double rad2deg(double rad) {
		return (rad * 180d / Math.PI);
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Map setup once the map is available: no my-location button or layer, custom marker and
		// info window clicks, an initial zoom of 16, then the camera listener, and initData last,
		// because it needs _googleMap.
		_googleMap = googleMap;
		_googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		_googleMap.setMyLocationEnabled(false);
		_googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Tapping a marker hides the previous info window, and tapping the same marker
				// again leaves it closed. Returning true consumes the tap, so the map does not
				// apply its default behavior on top.
				if(lastOpenedMaker != null) {
					lastOpenedMaker.hideInfoWindow();
					if(lastOpenedMaker.equals(marker)) {
						lastOpenedMaker = null;
						return true;
					}
				}
				marker.showInfoWindow();
				lastOpenedMaker = marker;
				return true;
			}
		});
		
		_googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Infowindow click event
				WifiTagBookmarkItem tempWifiItem = _markerWifiItemMap.get(marker);

				// Only Wi-Fi markers are in the map; count markers give null and do nothing.
				if(tempWifiItem!=null) {
					Intent it = new Intent(activityPopup_, WifiViewType1Activity.class);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					it.putExtra("_execMode", EXEC_WIFIVIEW_TYPE1);
					it.putExtra("_wifiBookmarkItem", tempWifiItem);
					it.putExtra("_isPopup", true);
					startActivity(it);
					
				}
			}
		});

        try {
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        _googleMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        _googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location) {
			}
		});
        _googleMap.setOnCameraChangeListener(this);
        
        initData();
	}
	
	/**
	 * Pairs staged MarkerOptions with their item until updateUI adds them to the map; a null item
	 * marks a count marker.
	 */
	private class WifiMarkerMap
	{
		public WifiTagBookmarkItem wifiItem;
		public MarkerOptions makerOptions;
		
		public WifiMarkerMap(){}
		public WifiMarkerMap(WifiTagBookmarkItem wifiItem, MarkerOptions makerOptions) {
			this.wifiItem  = wifiItem;
			this.makerOptions=makerOptions;
		}
	}
}

/*
 * Shows a Google map in which the user picks, changes or only views a location, chosen by the
 * integer extra "_execMode" of the starting intent. In the select and modify modes the map gets
 * long-click and info-window listeners, a keyword search box and a my-location button. In view
 * mode only a marker for the passed "latLng" is drawn. GpsHelper tasks are started with this
 * activity as their listener; updateUI handles replies for commands 4003 and 4004 by adding a
 * titled marker and caching the address of the user's or the viewed position. Tapping a marker's
 * info window ends the activity with that marker's coordinates and title as the result.
 */
package com.melrenia.nearbig.map;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.EzButton;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.worker.GpsHelper;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ToolTip;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 맵 검색을 위한 화면
 * </pre>
 */
public class SelectLocationMapActivity extends FragmentActivity implements LocationSource, LocationListener, AsyncTaskerUIListener
                                        , GoogleMap.OnMapLongClickListener, GoogleMap.OnInfoWindowClickListener {
  /**
   * Tag used by the Log.d calls in onActivityResult, processResponse and updateUI.
   */
  private final static String LOG_TAG = "SelectLocationMapActivity";

  /**
   * 맵 모드 선택(맵 길게 클릭)
   */
  public final static int EXCE_LOCATION_SELECT = 0;
  
  /**
   * 맵 모드 보기(Viewer)
   */
  public final static int EXEC_LOCATION_VIEW = 1;
  
  /**
   * 맵 모드 변경(위치 변경)
   */
  public final static int EXEC_LOCATION_MODIFY = 2;
  
  /** Listener supplied by the map for this LocationSource */
  private LocationSource.OnLocationChangedListener mListener;

  /** Provider object for accessing the GoogleMap */
  private GoogleMap mMap;
  
  /** Object to handle location services */
  private LocationManager locationManager;
  
  /**
   * 나의 위치 정보(위도, 경도)
   */
  private LatLng _myposLatLng = null;
  
  /**
   * 나의 위치 주소정보
   */
  private String _myAddress = null;
  
  /**
   * 뷰어 생성시 받은 위치 정보(위도, 경도)
   */
  private LatLng _viewposLatLng = null;
  
  /**
   * 뷰어 생성시 받은 위치 주소정보
   */
  private String _viewAddress = null;
  
  /**
   * 실행 모드
   */
  private int _execMode = EXCE_LOCATION_SELECT;
  
  /**
   * 이동 플래그
   */
  boolean isMoving = false;
  
  /**
   * 작업 플래그
   */
  boolean isWorking = false;
  
  /**
   * 맵 프래그먼트
   */
  MySupportMapFragment _mapFragment = null;
  
  /**
   * 검색 최대 Reply 카운트
   */
  private String searchMaxResultCnt = "50";
  
  /**
   * GPS 권한 획득 유무
   */
  boolean isAppPermissionGps = false;
  
  /**
   * 현재 위치 불러와 보여주고 가져갈것인지 설정하는 플래그 <br>
   * 디폴트값은 true <br>
  */
  boolean isLoadMyPos = true;
  
  int i = 0;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Screen mode 1 fixes the screen to portrait and 2 fixes it to landscape; any other value lets
    // the sensor decide the orientation.
    NMConfiguration conf = NMConfiguration.getInstance(this);
    if(conf.getScreenMode() == 1) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else if(conf.getScreenMode() == 2) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    // worksaround for titlebar ////////////////////////////////////////////////////
    setTheme(R.style.custom_titlebar);
    // The custom title feature has to be requested before setContentView adds content. The title
    // layout itself can only be installed afterwards, with setFeatureInt.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    //////////////////////////////////////////////////////////////////////// worksaround for titlebar
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mapviewer);
    
    // worksaround for titlebar ////////////////////////////////////////////////////
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
    //////////////////////////////////////////////////////////////////////// worksaround for titlebar
    
    //
    // Intent에서 execmode를 받는다.
    //
    _execMode = getIntent().getIntExtra("_execMode", EXCE_LOCATION_SELECT);
    
    //
    // add button and set title
    //
    Button btnLeft = (Button)findViewById(R.id.ctbar_btnleft);
    btnLeft.setText(R.string.lb_set_location);
    
    // Finishing here sets no result, so the caller gets RESULT_CANCELED with no data, unlike the
    // return path in onInfoWindowClick.
    btnLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    
    // Location features are enabled only when both fine and coarse permission are granted. A
    // single grant leaves isAppPermissionGps false, which hides the my-location button and skips
    // resetMyPos during map setup.
    boolean isGpsFine = AppPermissionUtil.checkSelfPermission(SelectLocationMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
    boolean isGpsCoarse = AppPermissionUtil.checkSelfPermission(SelectLocationMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
    
    if (isGpsFine && isGpsCoarse) {
      isAppPermissionGps = true;
    }
    
    //
    // 위치획득 모드일때
    //
    if(_execMode == EXCE_LOCATION_SELECT) {
      
      // In select mode the right title-bar button re-centres on the user's position through
      // resetMyPos. The button is hidden again just below when location permission is missing.
      EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
      btnRight.setText(R.string.lb_common_mylocation);
      btnRight.setVisibility(View.VISIBLE);
      
      btnRight.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          resetMyPos();
        }
      });
      
      if (isAppPermissionGps == false) {
        // Gps Permission이 없을 경우 버튼 Hide
        btnRight.setVisibility(View.GONE);
      }
      
      //
      // Search help
      //
      Button btnSearch = (Button)findViewById(R.id.btnSearch);
      // Each search starts a new GpsHelper task with command 4100, the trimmed keyword, and the
      // result cap searchMaxResultCnt ("50").
      btnSearch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          
          // search keyword
          EditText edtSearch = (EditText)findViewById(R.id.edtSearch);
          
          String keyword = edtSearch.getText().toString().trim();
          
          // Get address lists
          new GpsHelper(SelectLocationMapActivity.this, SelectLocationMapActivity.this).execute(String.valueOf(4100), keyword, searchMaxResultCnt);
        }
      });
      
      //
      // 맵 설정
      //
      if (isAppPermissionGps) {
        // With permission, the location manager is fetched before initMapProvider, which needs it
        // to pick a provider. Without permission the map is set up directly, so location updates
        // are never requested.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        initMapProvider();
      } else {
        setUpMapIfNeeded();
      }
    }
    //
    // 위치변경 모드 일때
    //
    else if(_execMode == EXEC_LOCATION_MODIFY) {
      //
      // 내위치 보기 기능 다른데서 실행되는 루틴에서 관여토록 변경한다., START ===========================
      //=========================================================================
      isLoadMyPos = false;
      //=========================================================================
      // 내위치 보기 기능 다른데서 실행되는 루틴에서 관여토록 변경한다., END ============================
      //=========================================================================
      
      //
      // 내위치 관련 설정
      //
      EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
      btnRight.setText(R.string.lb_common_mylocation);
      btnRight.setVisibility(View.VISIBLE);
      
      // resetMyPos does nothing while isLoadMyPos is false, so the flag is switched on only for
      // the duration of this call. Other paths in modify mode that reach resetMyPos, such as
      // setUpMapIfNeeded, therefore leave the passed position on screen.
      btnRight.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          //
          // 내위치 보기 기능 다른데서 실행되는 루틴에서 관여토록 변경한다., START =======================
          //
          isLoadMyPos = true;
          // 내위치 보기를 실행한다.
          resetMyPos();
          // 위치변경시에 위치를 보여주기 위함. 
          isLoadMyPos = false;
          //=========================================================================
          // 내위치 보기 기능 다른데서 실행되는 루틴에서 관여토록 변경한다., END =========================
          //=========================================================================
        }
      });
      
      //
      // Search help
      //
      Button btnSearch = (Button)findViewById(R.id.btnSearch);
      btnSearch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // search keyword
          EditText edtSearch = (EditText)findViewById(R.id.edtSearch);
          
          String keyword = edtSearch.getText().toString().trim();
          
          // Get address lists
          new GpsHelper(SelectLocationMapActivity.this, SelectLocationMapActivity.this).execute(String.valueOf(4100), keyword, searchMaxResultCnt);
        }
      });
      
      if (isAppPermissionGps == false) {
        btnRight.setVisibility(View.GONE);
      }
      
      //
      // 맵 설정
      //
      if (isAppPermissionGps) {
        // Map setup runs before the passed position is read, so in modify mode the long-click and
        // info-window listeners are registered by the time the marker for that position appears.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        initMapProvider();
      } else {
        setUpMapIfNeeded();
      }
      
      // The "latLng" extra is the position being edited. The camera moves there at zoom 17, and a
      // 4003 request for its coordinates lets updateUI place the titled marker and store
      // _viewAddress.
      _viewposLatLng = getIntent().getParcelableExtra("latLng");
      
      //
      // 맵뷰 설정
      //
      _mapFragment = (MySupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
      
      mMap = _mapFragment.getMap();
      mMap.setOnMapLongClickListener(this);
      mMap.setOnInfoWindowClickListener(this);
      
      // Clearing here removes any markers drawn before the passed position is shown.
      mMap.clear();
      
      MarkerOptions markerOptions = new MarkerOptions();
      markerOptions.position(_viewposLatLng);
      
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(_viewposLatLng, 17f));
      
      // Marker Setting
      new GpsHelper(SelectLocationMapActivity.this, SelectLocationMapActivity.this).execute(String.valueOf(4003), String.valueOf(_viewposLatLng.latitude), String.valueOf(_viewposLatLng.longitude));
    }
    else {
      // In view mode no long-click or info-window listener is registered, so tapping the marker
      // cannot return it as a result.
      _viewposLatLng = getIntent().getParcelableExtra("latLng");
      
      LinearLayout llSearch = (LinearLayout)findViewById(R.id.llSearch);
      llSearch.setVisibility(View.GONE);
      
      EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
      btnRight.setVisibility(View.GONE);
      
      //
      // 맵뷰 설정
      //
      _mapFragment = (MySupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
      
      mMap = _mapFragment.getMap();
      
      // The layer stays off, because onResume turns it on only when locationManager is non-null,
      // and that field is only assigned in the other two modes.
      mMap.setMyLocationEnabled(false);
      
      mMap.clear();
      
      MarkerOptions markerOptions = new MarkerOptions();
      markerOptions.position(_viewposLatLng);
      
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(_viewposLatLng, 17f));
      
      // Marker Setting
      new GpsHelper(SelectLocationMapActivity.this, SelectLocationMapActivity.this).execute(String.valueOf(4003), String.valueOf(_viewposLatLng.latitude), String.valueOf(_viewposLatLng.longitude));
    }
  }
  
  /**
   * initMapProvider
   */
  private void initMapProvider(){
    // The GPS provider is preferred over the network provider. With no manager, or neither
    // provider enabled, a dialog offers to open the location settings instead.
    if(locationManager == null) {
      buildAlertMessageNoGps();
    } else {
      boolean gpsIsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      boolean networkIsEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      if(gpsIsEnabled) {
        // Updates arrive at most every 5000 ms and after at least 10 m of movement, and go to
        // onLocationChanged. setUpMapIfNeeded runs only when a provider is enabled, so otherwise
        // the map stays unset until the settings screen returns.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
        setUpMapIfNeeded();
      } else if(networkIsEnabled) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
        setUpMapIfNeeded();
      } else {
        buildAlertMessageNoGps();
      }
    }
  }
  
  /**
   * buildAlertMessageNoGps
   */
  private void buildAlertMessageNoGps() {
    // Back cannot dismiss the dialog. Yes opens the system location settings with request code 0,
    // which onActivityResult matches to run initMapProvider again; No only closes the dialog.
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.msg_cenb_bma_locationinfo_search_set)
      .setCancelable(false)
      .setPositiveButton(R.string.lb_common_yes,
          new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          SelectLocationMapActivity.this.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
        }
      })
      .setNegativeButton(R.string.lb_common_no,
          new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
              dialog.cancel();
            }
          });
    final AlertDialog alert = builder.create();
    alert.show();
  }
  
  /** Called when the activity is paused */
  @Override
  public void onPause() {
    // Updates are removed on pause so no fixes arrive while the activity is in the background;
    // onResume requests them again.
    if(locationManager != null) {
      locationManager.removeUpdates(this);
    }
    super.onPause();
  }
  
  /** Called when the activity is resumed */
  @Override
  public void onResume() {
    super.onResume();
    // The my-location layer is switched on here, and location updates removed in onPause are
    // requested again from the enabled provider.
    if(locationManager != null) {
      if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
      } else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
      }
    }
    if((locationManager != null) && (mMap != null)) {
      mMap.setMyLocationEnabled(true);
    }
  }
  
  /** Called at setting result being returned */
  @Override
  public void onActivityResult(int request, int result, Intent data) {
    // The result code is ignored. initMapProvider re-checks the providers itself, so if location
    // is still disabled the dialog simply appears again.
    super.onActivityResult(request, result, data);
    Log.d(LOG_TAG, "onActivityResult:request:"+request+" result:"+result);
    if(request == 0) {
      initMapProvider();
    }
  }

  /***********************************************************************************************
   * Map setup
   **********************************************************************************************/
  private void setUpMapIfNeeded() {
      // The body runs only while mMap is null, so later calls through initMapProvider, for example
      // after returning from the settings screen, change nothing once the map exists.
      if (mMap == null) {
        _mapFragment = (MySupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
          mMap = _mapFragment.getMap();
          mMap.setOnMapLongClickListener(this);
          mMap.setOnInfoWindowClickListener(this);
          // The my-location layer follows the permission flag; setUpMap below applies the same
          // rule again.
          mMap.setMyLocationEnabled(isAppPermissionGps);

          // setting initialize value
          mMap.moveCamera(CameraUpdateFactory.zoomTo(12f));
          // set information window click listener, the edit bar will show when clicked.
          mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
              // Returning null from getInfoWindow keeps the map's default window frame. The map
              // then asks getInfoContents for the inner view, which shows the marker title in the
              // custom layout.
              @Override
              public View getInfoWindow(Marker marker) {
                  return null;
              }

            @Override
            public View getInfoContents(Marker marker) {
              // Getting view from the layout file info_window_layout
              View v = getLayoutInflater().inflate(R.layout.mapviewer_infowindow, null);

              // Getting reference to the TextView to set the location name
              TextView loc_name = (TextView) v.findViewById(R.id.loc_name);

              // Setting the marker title
              loc_name.setText(marker.getTitle());

              // Returning the view containing InfoWindow contents
              return v;

            }
          });

        // Check whether Google Maps is installed
        if(isGoogleMapsInstalled()) {
            
            // Setting this activity as the location source makes the my-location layer take its
            // fixes from onLocationChanged rather than from the map's own provider.
            if(mMap != null) {
              // For Location Controll
              mMap.setLocationSource(this);
              
              if (isAppPermissionGps) {
                resetMyPos();
              }
              
              setUpMap();
            }
        } else {
            // Without Google Maps installed, a non-cancelable dialog offers only an Install
            // button, which opens the store page and closes this activity.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //set message to alertdialog
            builder.setMessage(R.string.msg_cenb_bma_maps_install_use);
            builder.setCancelable(false);
            builder.setPositiveButton("Install", getGoogleMapsListener());
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
      }
  }
  
  /**
   * <pre>
   * Google Maps 설치 유무 체크
   * </pre>
   */
  public boolean isGoogleMapsInstalled() {
      boolean installed = false;
      try {
          // getApplicationInfo throws NameNotFoundException when the package is absent, and only
          // that case leaves installed false.
          this.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
          installed = true;
      } catch(final PackageManager.NameNotFoundException e) {
      }
      return installed;
  }

  /**
   * <pre>
   * Google Maps 설치 화면으로 이동하는 리스너(다이얼로그 버튼클릭)
   * </pre>
   */
  public DialogInterface.OnClickListener getGoogleMapsListener() {
      return new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
              // The market: URI opens the store page for the maps package, and this activity
              // finishes right after starting it.
              final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
              startActivity(intent);
              finish();
          }
      };
  }
  
  /**
   * Keeps the my-location layer in step with isAppPermissionGps.
   */
  private void setUpMap() {
    if (isAppPermissionGps) {
      mMap.setMyLocationEnabled(true);
    } else {
      mMap.setMyLocationEnabled(false);
    }
  }
  
  /***********************************************************************************************
   * LocationSource
   **********************************************************************************************/
  @Override
  public void activate(OnLocationChangedListener listener) {
    // The map passes the listener that onLocationChanged feeds after setLocationSource(this).
    // deactivate drops that listener, and fixes are ignored from then on.
    mListener = listener;
  }

  @Override
  public void deactivate() {
    mListener = null;
  }
  
  
  /***********************************************************************************************
   * LocationListener
   **********************************************************************************************/
  @Override
  public void onLocationChanged(Location locChanged) {
    // Fixes are ignored until the map has activated this source. The camera pans only when the new
    // position falls outside the visible region, so small moves within the view leave the camera
    // where it is.
    if( mListener != null ) {
      mListener.onLocationChanged( locChanged );
      LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
      if( !bounds.contains( new LatLng(locChanged.getLatitude(), locChanged.getLongitude())) ) {
          //Move the camera to the user's location once it's available!
          mMap.animateCamera(CameraUpdateFactory.newLatLng(
                  new LatLng(locChanged.getLatitude(), locChanged.getLongitude())));
      }
    }
  }
  
  @Override
  public void onProviderDisabled(String provider) {
    // These provider callbacks only show short toasts and change no state.
    Toast.makeText( this, "provider disabled", Toast.LENGTH_SHORT).show();
  }
  @Override
  public void onProviderEnabled(String provider) {
    Toast.makeText( this, "provider enabled", Toast.LENGTH_SHORT).show();
  }
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    Toast.makeText( this, "status changed", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onMapLongClick(LatLng latLng) {
    // All markers are cleared, then GpsHelper is asked (command 4003) for the address of the
    // pressed point. updateUI adds the new marker when the reply arrives.
    mMap.clear();
    
    // Marker Setting
    new GpsHelper(SelectLocationMapActivity.this, SelectLocationMapActivity.this).execute(String.valueOf(4003), String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
  }

  @Override
  public void onInfoWindowClick(Marker m) {
    // Result extras are "_selectLatitude" and "_selectLongitude" as doubles, and "_selectLocName"
    // holding the marker title, which is the address text shown in the info window.
    Intent intent = new Intent();
    intent.putExtra("_selectLatitude", m.getPosition().latitude);
    intent.putExtra("_selectLongitude", m.getPosition().longitude);
    intent.putExtra("_selectLocName", m.getTitle());

    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * <pre>
   * 나의 위치를 재설정합니다.
   * </pre>
   */
  protected void resetMyPos() {
    
    // Nothing happens when isLoadMyPos is false or the map is not ready. With both a cached
    // position and address, the marker is redrawn directly with no request. Otherwise the position
    // comes from the map's my-location layer, and when that has no fix a 4004 request is sent,
    // whose reply fills both cached fields in updateUI.
    if (isLoadMyPos && mMap != null) {
        if (_myposLatLng != null && _myAddress != null) {
          
          mMap.clear();
            
          MarkerOptions markerOptions = new MarkerOptions();
          markerOptions.position(_myposLatLng);
          markerOptions.title(_myAddress);
          
          mMap.animateCamera(CameraUpdateFactory.newLatLng(_myposLatLng));
                    
          Marker marker = mMap.addMarker(markerOptions);
          marker.showInfoWindow();
        }
        else {
          
          Location myLoc = mMap.getMyLocation();
          
          if(myLoc != null) {
            _myposLatLng = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
          }
          else {
            new GpsHelper(SelectLocationMapActivity.this, SelectLocationMapActivity.this).execute(String.valueOf(4004));
          }
          
          // If a position is known here, whether from the layer or from an earlier fix that has no
          // address, the map is cleared and a 4003 request is sent. updateUI then stores the
          // returned address in _myAddress when the coordinates match.
          if (_myposLatLng != null) {
            mMap.clear();
            
            new GpsHelper(SelectLocationMapActivity.this, SelectLocationMapActivity.this).execute(String.valueOf(4003), String.valueOf(_myposLatLng.latitude), String.valueOf(_myposLatLng.longitude));
          }
        }
    }
  }
  
  /***********************************************************************************************
   * AsyncTaskerUIListener
   **********************************************************************************************/
  @Override
  public void preExecute(int cmdType, String... strData) {
  }

  @Override
  public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
    // Only logs the command and always returns false.
    Log.d(LOG_TAG, "######### _command:"+_command + " outmode :"+outmode);
    return false;
  }

  /**
   * A null or empty list shows a "no result" dialog built from the current search text. A single
   * address is marked straight away. Several addresses are offered as a list of their first
   * address lines; for example, three matches give three items, and picking the third marks
   * listAddress.get(2).
   */
  public boolean processResponse4Address(final List<Address> listAddress) {
    if(listAddress != null && listAddress.size() > 0) {
      if(listAddress.size() > 1) {
        String[] addrItems = new String[listAddress.size()];

        for (int i = 0; i < listAddress.size(); i++) {
          addrItems[i] = listAddress.get(i).getAddressLine(0);
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(this);

        ab.setTitle(R.string.lb_common_search);
        ab.setItems(addrItems, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // which indexes addrItems, and that array lines up with listAddress because both are
            // filled in the same order.
            LatLng searchLatlng = new LatLng(listAddress.get(which).getLatitude(), listAddress.get(which).getLongitude());

            mMap.clear();
            
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(searchLatlng);
            markerOptions.title(listAddress.get(which).getAddressLine(0));
            
            mMap.animateCamera(CameraUpdateFactory.newLatLng(searchLatlng));
            Marker marker = mMap.addMarker(markerOptions);
            marker.showInfoWindow();

            dialog.dismiss();
          }
        });

        ab.show();
      }
      else {
        LatLng searchLatlng = new LatLng(listAddress.get(0).getLatitude(), listAddress.get(0).getLongitude());

        mMap.clear();
        
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(searchLatlng);
        markerOptions.title(listAddress.get(0).getAddressLine(0));
        
        mMap.animateCamera(CameraUpdateFactory.newLatLng(searchLatlng));
        Marker marker = mMap.addMarker(markerOptions);
        marker.showInfoWindow();
      }
    }
    else {
      String[] items = {String.format(getString(R.string.msg_search_noresult), ((EditText)findViewById(R.id.edtSearch)).getText().toString().trim())};
      
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      // The msg_search_noresult format receives the trimmed text still in the search box.
      builder.setMessage(String.format(getString(R.string.msg_search_noresult), ((EditText)findViewById(R.id.edtSearch)).getText().toString().trim()));
      builder.setPositiveButton(R.string.lb_close, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
          }
        });
      builder.show();
    }
    
    return true;
  }
  
  @Override
  public boolean updateUI(int cmdType, String... strData) {
    Log.d(LOG_TAG, "###### updateUI called:"+strData[0]);
    if(strData != null) {
      if(cmdType == CMDTYPE_GPS) {
        // Reply layout for 4003: strData[1] is a status, strData[2] the address used as the marker
        // title, and strData[3] "lat;lng". For example, "37.5;127.0" splits into 37.5 and 127.0.
        // Only status "0" with a non-empty address places a marker; anything else clears the map
        // and shows msg_gps_hasnoinfo.
        if(Integer.parseInt(strData[0]) == 4003) {
          if(strData[1].equals("0")) {
            if(strData[2] != null && strData[2].length() > 0) {
              // 해당 주소 정보에 좌표정보 획득(위도,경도)
              String[] tempLatLng = strData[3].split(";");
              
              LatLng latLng = new LatLng(Double.parseDouble(tempLatLng[0]), Double.parseDouble(tempLatLng[1]));
              
              MarkerOptions markerOptions = new MarkerOptions();
              markerOptions.position(latLng);
              markerOptions.title(strData[2]);
              
              // The marker is added without clearing the map, so callers that want a single marker
              // clear it before sending 4003, as onMapLongClick and resetMyPos do.
              mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        
              Marker marker = mMap.addMarker(markerOptions);
              marker.showInfoWindow();

              // 나의 위치 Address 일경우 저장 한다.
              if(_myposLatLng != null) {
                // The comparison is exact on doubles. The address is cached only when the reply's
                // coordinates equal the stored position, for example (37.5, 127.0) against
                // _myposLatLng (37.5, 127.0). That cache lets resetMyPos redraw next time without
                // another request.
                if (_myposLatLng.latitude == latLng.latitude && _myposLatLng.longitude == latLng.longitude) {
                  _myAddress = strData[2];
                }
              }
              
              // 뷰어용 위치 Address 일경우 저장한다.
              if(_viewposLatLng != null) {
                // The same exact match against the viewed position fills _viewAddress.
                if (_viewposLatLng.latitude == latLng.latitude && _viewposLatLng.longitude == latLng.longitude) {
                  _viewAddress = strData[2]; 
                }
              }
            } else {
                mMap.clear();
              Toast.makeText(this, R.string.msg_gps_hasnoinfo, Toast.LENGTH_SHORT).show();
            }
          } else {
              mMap.clear();
            Toast.makeText(this, R.string.msg_gps_hasnoinfo, Toast.LENGTH_SHORT).show();
          }
        }
        else if(Integer.parseInt(strData[0]) == 4004) {
          // Reply layout for 4004: strData[2] is the latitude, strData[3] the longitude and
          // strData[4] the address. A marker is placed only for status "0" with a non-empty
          // address.
          if(strData[1].equals("0")) {
            if(strData[4] != null && strData[4].length() > 0) {
              LatLng latLng = new LatLng(Double.parseDouble(strData[2]), Double.parseDouble(strData[3]));
              
              MarkerOptions markerOptions = new MarkerOptions();
              markerOptions.position(latLng);
              markerOptions.title(strData[4]);
              
              mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
               
              Marker marker = mMap.addMarker(markerOptions);
              marker.showInfoWindow();

              // The position is cached through ToolTip.getDoubleValue, not the Double.parseDouble
              // values used for the marker. Because the address is cached too, the next resetMyPos
              // call redraws without a request.
              _myposLatLng = new LatLng( ToolTip.getDoubleValue(strData[2]), ToolTip.getDoubleValue(strData[3]) );
              _myAddress = strData[4];
            } else {
                mMap.clear();
              Toast.makeText(this, R.string.msg_gps_hasnoinfo, Toast.LENGTH_SHORT).show();
            }
          } else {
              mMap.clear();
            Toast.makeText(this, R.string.msg_gps_hasnoinfo, Toast.LENGTH_SHORT).show();
          }
        }
        else {
          // Other commands and other command types return false. true is returned only after a
          // 4003 or 4004 reply has been handled, including failures that cleared the map.
          return false;
        }
      } else {
        return false;
      }
      return true;
    }
    else {
      return false;
    }
  }

}

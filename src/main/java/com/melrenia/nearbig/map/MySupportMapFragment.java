package com.melrenia.nearbig.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

/**
 * <pre>
 * MySupportMapFragment
 *     support-library map fragment; the map view lies in a TouchableWrapper
 *     so the hosting activity learns of the user's touches
 * </pre>
 */
public class MySupportMapFragment extends Fragment {
  private MapView _mapView = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    _mapView = new MapView(getActivity());
    _mapView.onCreate(savedInstanceState);
    TouchableWrapper touchView = new TouchableWrapper(getActivity());
    touchView.addView(_mapView);
    return touchView;
  }

  @Override
  public void onResume() {
    super.onResume();
    _mapView.onResume();
  }

  @Override
  public void onPause() {
    _mapView.onPause();
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    _mapView.onDestroy();
    super.onDestroyView();
  }

  /**
   * The map, or null before the view is created.
   */
  public GoogleMap getMap() {
    return _mapView == null ? null : _mapView.getMap();
  }
}

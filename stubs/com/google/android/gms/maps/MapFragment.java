// Stand-in for Google Maps' MapFragment: a framework fragment whose view is the stand-in MapView.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
	private MapView mapView;
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		for (OnMapReadyCallback callback : pending) mapView.getMapAsync(callback);
		pending.clear();
		return mapView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mapView = null;
	}

	/**
	 * No main-thread check here, unlike Google Maps, which throws IllegalStateException off the
	 * main thread.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (mapView != null) mapView.getMapAsync(callback);
		else pending.add(callback);
	}
}

// Stand-in for Google Maps' GoogleMap (Play services are not on this machine). It draws no map: it
// keeps the camera, markers, my-location source and listeners the app sets, answers from them,
// shows a marker's info window in its MapView, and turns taps and long presses on that view into
// the marker, info-window and long-click callbacks.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap implements Marker.InfoWindowHost {
	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0, 0);
	private Marker infoMarker;
	private View infoView;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapLongClickListener onMapLongClickListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;

	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		public void onLocationChanged(Location location) {
			myLocation = location;
			if (onMyLocationChangeListener != null) onMyLocationChangeListener.onMyLocationChange(location);
		}
	};

	GoogleMap(MapView view) {
		this.view = view;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
	}

	/**
	 * Jumps at once through moveCamera, where the real map animates.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		showInfoWindow(infoMarker, false);
		markers.clear();
	}

	/**
	 * Unlike the real map, no location permission is checked here (the real one throws
	 * SecurityException without it), and with no source set no fix ever arrives, where the real
	 * map uses its own provider.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) return;
		myLocationEnabled = enabled;
		if (locationSource != null) {
			if (enabled) locationSource.activate(locationListener);
			else locationSource.deactivate();
		}
		if (!enabled) myLocation = null;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Location getMyLocation() {
		return myLocation;
	}

	public void setLocationSource(LocationSource source) {
		if (myLocationEnabled && locationSource != null) locationSource.deactivate();
		locationSource = source;
		if (myLocationEnabled && source != null) source.activate(locationListener);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		onMapLongClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	/** A tap at (x, y) of the map view: the nearest marker within 24 dp is clicked. */
	void onTap(float x, float y) {
		Projection projection = getProjection();
		float slop = 24 * view.getResources().getDisplayMetrics().density;
		Marker hit = null;
		for (Marker m : markers) {
			Point p = projection.toScreenLocation(m.getPosition());
			float dist = (float) Math.hypot(p.x - x, p.y - y);
			if (dist <= slop) {
				hit = m;
				slop = dist;
			}
		}
		if (hit == null) {
			showInfoWindow(infoMarker, false);
		} else if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(hit)) {
			hit.showInfoWindow();
			moveCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
		}
	}

	void onLongPress(float x, float y) {
		if (onMapLongClickListener != null)
			onMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
	}

	@Override
	public void showInfoWindow(final Marker marker, boolean show) {
		if (infoView != null) view.removeView(infoView);
		infoView = null;
		infoMarker = null;
		if (!show || !markers.contains(marker)) return;
		View v = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
		if (v == null && infoWindowAdapter != null) v = infoWindowAdapter.getInfoContents(marker);
		if (v == null && marker.getTitle() != null) {
			v = new TextView(view.getContext());
			((TextView) v).setText(marker.getTitle());
		}
		if (v == null) return;
		// the whole window is one button, as on a real map
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clicked) {
				if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		// Placed in the centre of the view, not above the marker as on the real map, and showing
		// only the title where the real default window adds the snippet.
		view.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		infoView = v;
		infoMarker = marker;
	}

	@Override
	public boolean isInfoWindowShown(Marker marker) {
		return marker != null && marker == infoMarker;
	}
}

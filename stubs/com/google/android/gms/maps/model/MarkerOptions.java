// Stand-in for Google Maps' MarkerOptions: what addMarker places.
package com.google.android.gms.maps.model;

/**
 * Holds far fewer options than Google Maps' MarkerOptions, and no anchor getters.
 */
public final class MarkerOptions {
	private LatLng position;
	private String title;
	private BitmapDescriptor icon;
	private float anchorU = 0.5f, anchorV = 1f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}

// Stand-in for Google Maps' Marker: a placed marker; its info window is shown by the map's view.
package com.google.android.gms.maps.model;

public final class Marker {
	/** What the map does when a marker's info window opens or closes. */
	public interface InfoWindowHost {
		void showInfoWindow(Marker marker, boolean show);
		boolean isInfoWindowShown(Marker marker);
	}

	private final InfoWindowHost host;
	private final LatLng position;
	private final String title;

	public Marker(InfoWindowHost host, MarkerOptions options) {
		this.host = host;
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void showInfoWindow() {
		host.showInfoWindow(this, true);
	}

	public void hideInfoWindow() {
		host.showInfoWindow(this, false);
	}

	public boolean isInfoWindowShown() {
		return host.isInfoWindowShown(this);
	}
}

// Stand-in for Google Maps' Projection: screen points and coordinates of the camera's view, on a
// flat (equirectangular) map of 256 px per 360 degrees at zoom 0.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		// a view not laid out yet is taken as one 256 px tile
		this.width = width > 0 ? width : 256;
		this.height = height > 0 ? height : 256;
	}

	private double degreesPerPixel() {
		return 360d / (256d * Math.pow(2, camera.zoom));
	}

	public LatLng fromScreenLocation(Point point) {
		double d = degreesPerPixel();
		return new LatLng(camera.target.latitude - (point.y - height / 2d) * d, camera.target.longitude + (point.x - width / 2d) * d);
	}

	public Point toScreenLocation(LatLng location) {
		double d = degreesPerPixel();
		return new Point((int) Math.round(width / 2d + (location.longitude - camera.target.longitude) / d),
				(int) Math.round(height / 2d - (location.latitude - camera.target.latitude) / d));
	}

	public VisibleRegion getVisibleRegion() {
		LatLng nearLeft = fromScreenLocation(new Point(0, height));
		LatLng farRight = fromScreenLocation(new Point(width, 0));
		return new VisibleRegion(nearLeft, fromScreenLocation(new Point(width, height)), fromScreenLocation(new Point(0, 0)), farRight,
				new LatLngBounds(nearLeft, farRight));
	}
}

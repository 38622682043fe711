// Stand-in for Google Maps' LatLng (Play services are not on this machine): a parcelable point.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLng implements Parcelable {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90d, Math.min(90d, latitude));
		// longitude is kept in [-180, 180), as on a map
		this.longitude = (longitude >= -180d && longitude < 180d) ? longitude : ((longitude - 180d) % 360d + 360d) % 360d - 180d;
	}

	@Override
	public boolean equals(Object o) {
		// The == test makes 0.0 equal -0.0 and NaN equal nothing, unlike Google Maps, which
		// compares the doubles' bit patterns.
		return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Creator<LatLng> CREATOR = new Creator<LatLng>() {
		public LatLng createFromParcel(Parcel in) {
			return new LatLng(in.readDouble(), in.readDouble());
		}

		public LatLng[] newArray(int size) {
			return new LatLng[size];
		}
	};
}

// Stand-in for Google Maps' GoogleMapOptions: the stand-in map has no options to carry.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleMapOptions implements Parcelable {
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Creator<GoogleMapOptions> CREATOR = new Creator<GoogleMapOptions>() {
		public GoogleMapOptions createFromParcel(Parcel in) {
			return new GoogleMapOptions();
		}

		public GoogleMapOptions[] newArray(int size) {
			return new GoogleMapOptions[size];
		}
	};
}

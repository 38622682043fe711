package com.melrenia.util;

import android.location.Location;

public class GPSTools {

	/** Receives a found location and, when known, its address. */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location, String locAddrs);
	}
}

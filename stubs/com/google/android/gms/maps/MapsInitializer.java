// Stand-in for Google Maps' MapsInitializer: nothing to load for a map that draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	public static int initialize(Context context) {
		return 0;
	}
}

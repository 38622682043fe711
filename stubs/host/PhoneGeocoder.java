// Plain stand-in of the host: the phone's geocoder (a Robolectric shadow of Geocoder). It knows a few places
// and answers the nearest one for a point, and those whose address has the name asked for (none for a blank
// name); HOME is the phone's last known location.
package host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PhoneGeocoder {
	/** latitude, longitude, feature (house number) and street of each place, in Korea. */
	static final Object[][] PLACES = { { 37.5663, 126.9779, "110", "Sejong-daero" }, { 37.4979, 127.0276, "396", "Gangnam-daero" },
			{ 35.1798, 129.0750, "1001", "Jungang-daero" } };
	public static final double[] HOME = { 37.5663, 126.9779 };

	static Address place(Object[] p) {
		Address a = new Address(Locale.US);
		a.setLatitude((Double) p[0]);
		a.setLongitude((Double) p[1]);
		a.setFeatureName((String) p[2]);
		a.setThoroughfare((String) p[3]);
		a.setCountryName("Korea");
		a.setAddressLine(0, "Korea " + p[3] + " " + p[2]);
		return a;
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lng, int max) {
		Object[] near = PLACES[0];
		for (Object[] p : PLACES)
			if (Math.hypot((Double) p[0] - lat, (Double) p[1] - lng) < Math.hypot((Double) near[0] - lat, (Double) near[1] - lng)) near = p;
		List<Address> l = new ArrayList<Address>();
		l.add(place(near));
		return l;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) {
		List<Address> l = new ArrayList<Address>();
		for (Object[] p : PLACES)
			if (l.size() < max && name.trim().length() > 0 && place(p).getAddressLine(0).toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US))) l.add(place(p));
		return l;
	}
}

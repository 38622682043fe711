// Stand-in for Daum AdAm's AdInterstitial: loading does nothing, so no interstitial is ever shown.
package net.daum.adam.publisher;

import android.app.Activity;

public class AdInterstitial {
	private String clientId;
	private boolean adCache;

	public AdInterstitial(Activity activity) {
	}

	public void setClientId(String id) {
		clientId = id;
	}

	public void setAdCache(boolean cache) {
		adCache = cache;
	}

	public void loadAd() {
	}
}

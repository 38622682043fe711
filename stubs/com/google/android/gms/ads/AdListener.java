// Stand-in for Google Mobile Ads' AdListener: called back by the stand-in ads, which never load one.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}

package com.melrenia.nearbig.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;

import net.daum.adam.publisher.AdView;

/**
 * Builds the banner ad of a screen. Index 0 of the result is the Daum AdView (country KR), index 1
 * the AdMob view (any other country); the other slot is null. The view is added to the banner
 * container, where the callers remove it before destroying it.
 */
public class AdViewManager {

	public static Object[] makeAdView(Activity activity) {
		return addTo(activity, (ViewGroup) activity.findViewById(R.id.llBanner));
	}

	/**
	 * The board list keeps its ad in the third parent of its list view.
	 */
	public static Object[] makeAdViewBoardList(Activity activity, View root) {
		View lv = root.findViewById(R.id.listview_board);
		return addTo(activity, (ViewGroup) lv.getParent().getParent().getParent());
	}

	private static Object[] addTo(Activity activity, ViewGroup container) {
		Object[] ret = new Object[2];
		if ("KR".equalsIgnoreCase(NMConfiguration.getInstance(activity).getScountryCode())) {
			AdView adView = new AdView(activity);
			adView.setClientId("YOUR_ADAM_CLIENT_ID");
			ret[0] = adView;
		} else {
			com.google.android.gms.ads.AdView adMob = new com.google.android.gms.ads.AdView(activity);
			adMob.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
			ret[1] = adMob;
		}
		if (container != null) {
			container.addView((View) (ret[0] != null ? ret[0] : ret[1]),
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return ret;
	}
}

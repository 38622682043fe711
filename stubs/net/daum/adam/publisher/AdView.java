// Stand-in for Daum AdAm's banner AdView: an empty frame (no height), since no ad network is reachable here.
package net.daum.adam.publisher;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String clientId;

	public AdView(Context context) {
		super(context);
	}

	public void setClientId(String id) {
		clientId = id;
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}

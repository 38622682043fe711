// Stand-in for the YouTube Android Player API (not served): this device has no YouTube service,
// so initialize always reports SERVICE_MISSING and the caller shows its own placeholder.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {
	public interface OnInitializedListener {
		void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

		void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult errorReason);
	}

	public YouTubeThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(String developerKey, final OnInitializedListener listener) {
		post(() -> listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING));
	}
}

// Stand-in for the YouTube Android Player API (not served).
package com.google.android.youtube.player;

/**
 * Lacks the YouTube API loader's playlist calls, such as next.
 */
public interface YouTubeThumbnailLoader {
	enum ErrorReason { NETWORK_ERROR, UNKNOWN }

	interface OnThumbnailLoadedListener {
		void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

		void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
	}

	void setVideo(String videoId);

	void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

	void release();
}

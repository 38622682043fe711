package com.melrenia.nearbig.cloud.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Plays the YouTube video whose id comes in VIDEO_ID by handing its watch page to the YouTube app
 * or the browser, then closes.
 */
public class YouTubePlayerActivity extends Activity {
	public static final String VIDEO_ID = "video_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoId = getIntent().getStringExtra(VIDEO_ID);
		if (videoId != null) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
		}
		finish();
	}
}

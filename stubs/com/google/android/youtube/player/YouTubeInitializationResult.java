// Stand-in for the YouTube Android Player API (not served): why the YouTube service could not start.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult { SUCCESS, SERVICE_MISSING }

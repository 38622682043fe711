/*
 * Runs GoogleDriveLinkActivity's behavior unchanged under a separate activity class.
 */
package com.melrenia.nearbig.cloud.googledrive;

import android.os.Bundle;

public class GoogleDriveLinkActivity4Direct extends GoogleDriveLinkActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

/*
 * Runs DropBoxLinkActivity unchanged; its onCreate only delegates to the parent.
 */
package com.melrenia.nearbig.cloud.dropbox;

import android.os.Bundle;

public class DropBoxLinkActivity4Direct extends DropBoxLinkActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}

/*
 * Behaves exactly like OneDriveLinkActivity but under a separate activity class.
 */
package com.melrenia.nearbig.cloud.onedrive;

import android.os.Bundle;

public class OneDriveLinkActivity4Direct extends OneDriveLinkActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}

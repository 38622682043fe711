package com.melrenia.nearbig.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrenia.nearbig.conf.NMConfiguration;

/**
 * Registered by NeMoimActivity for screen on/off. Turning the screen off resets the lock check, so
 * the lock password is asked again when the user comes back.
 */
public class ScreenReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			NMConfiguration.getInstance(context).setLockCheckReset();
		}
	}
}

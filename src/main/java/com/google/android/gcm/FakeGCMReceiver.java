/*
 * Turns a broadcast with one specific action into a GCM-style receive intent with empty payload
 * extras, and hands it to the app's GCM intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melrenia.nearbig.NeMoimActivity;

public class FakeGCMReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		// The receiver's context is stored only when none is set yet, so code that reads
		// NeMoimActivity.getContext() later has one.
		if( NeMoimActivity.getContext() == null )
			NeMoimActivity.setContextAss( context );
		Log.d("MoimReceiver", "onReceive FakeGCMReceiver");
		if (intent.getAction().equals("com.ez.nemoim.c2dm.FakeC2DM")) {
			intent.putExtra("s", "f");
			intent.putExtra("av", "");
			intent.putExtra("msg", "");	
			intent.putExtra("rm", "");
			intent.putExtra("mi", "");
			intent.putExtra("bno", "");
			intent.putExtra("gpk", "");
			intent.putExtra("tuopk", "");	
			intent.putExtra("from", "YOUR_GCM_SENDER_ID");
			intent.putExtra("collapse_key", "LOCAL");
			// The package-name category and the receive action make the rewritten intent look like
			// a GCM delivery to the service.
			intent.addCategory( context.getApplicationContext().getPackageName() );
			intent.setAction("com.google.android.c2dm.intent.RECEIVE");
			String className = "com.melrenia.nearbig.GCMIntentService";
			Log.d("MoimReceiver", "GCM IntentService class: " + className);
			GCMBaseIntentService.runIntentInService(context, intent,	className);
		}
	}
}

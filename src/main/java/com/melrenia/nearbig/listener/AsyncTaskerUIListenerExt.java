/*
 * Async UI callbacks like the string-argument listener, except setup and update arguments arrive
 * in an Intent.
 */
package com.melrenia.nearbig.listener;

import android.content.Intent;

import java.util.Map;

public interface AsyncTaskerUIListenerExt extends AysncTaskerDef {
	void preExecute(int requesttype, Intent params);
	boolean updateUI(int requesttype, Intent params);
	boolean processResponse(int commandtype, String inMode, String outMode, Map resParams);

}

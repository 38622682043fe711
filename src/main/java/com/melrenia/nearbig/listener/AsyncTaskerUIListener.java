/*
 * Callbacks for UI driving numbered async commands: before running, updating with string
 * arguments, and handling response maps.
 */
package com.melrenia.nearbig.listener;

import java.util.Map;

public interface AsyncTaskerUIListener extends AysncTaskerDef{

	void preExecute(int requesttype, String ...params);
	boolean updateUI(int requesttype, String ...params);
	boolean processResponse(int commandtype, String inMode, String outMode, Map resParams);
	
}

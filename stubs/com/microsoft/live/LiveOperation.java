// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
package com.microsoft.live;

import org.json.JSONObject;

/** One request: its JSON answer once done; a cancelled operation reports nothing more. */
public class LiveOperation {
	JSONObject result;
	volatile boolean cancelled;

	public JSONObject getResult() {
		return result;
	}

	public String getRawResult() {
		return result.toString();
	}

	public void cancel() {
		cancelled = true;
	}
}

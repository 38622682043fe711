// Replacement for the Live SDK (not served): OneDrive kept in a local folder (files dir/onedrive).
package com.microsoft.live;

public enum LiveStatus { UNKNOWN, CONNECTED, NOT_CONNECTED }

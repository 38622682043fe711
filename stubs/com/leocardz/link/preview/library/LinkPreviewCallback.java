// Replacement for the link preview library (not served): told before a crawl starts and when it ends.
package com.leocardz.link.preview.library;

public interface LinkPreviewCallback {
	void onPre();

	/** isNull is true when the page could not be read. */
	void onPos(SourceContent sourceContent, boolean isNull);
}

/*
 * Callback that receives the FileItem a download was requested for.
 */
package com.melrenia.nearbig.listener;

import com.melrenia.nearbig.data.FileItem;

public interface FileDownloadRequestListener {
	void requestedFile(FileItem reqFileItem);

}

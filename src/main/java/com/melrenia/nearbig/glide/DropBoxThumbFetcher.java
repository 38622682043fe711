/*
 * Loads a 128x128 JPEG thumbnail through the Dropbox API for a model string that carries a
 * "DropBox:" prefix. The full prefixed string is the Glide cache key, and the stripped path is
 * what the API receives.
 */
package com.melrenia.nearbig.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.IOException;
import java.io.InputStream;

public class DropBoxThumbFetcher implements DataFetcher<InputStream> {

    String _model; // Dropbox path prefixed with "DropBox:"
    DropboxAPI<AndroidAuthSession> mApi;
    private InputStream stream;

    public DropBoxThumbFetcher(String model, DropboxAPI<AndroidAuthSession> api) {
        _model = model;
        mApi = api;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // replace removes each occurrence of the prefix, so "DropBox:/a.jpg" becomes "/a.jpg".
        String topath = _model.replace("DropBox:", "");
        InputStream is = mApi.getThumbnailStream(topath, DropboxAPI.ThumbSize.ICON_128x128, DropboxAPI.ThumbFormat.JPEG);
        // Kept so that cleanup can close the API stream after decoding.
        stream = is;


        return is;

    }

    @Override
    public String getId() {
        return _model;
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignored
            }
            stream = null;
        }
    }

    @Override
    public void cancel() {

    }
}

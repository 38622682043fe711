/*
 * Glide stream model loader for WIAttachFile models. Each fetcher request first shows the given
 * progress bar, if one was supplied. It then returns a WIAttachFileFetcher built from the context,
 * the model and the thumbnail flag fixed at construction.
 */
package com.melrenia.nearbig.wifitag;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

public class WifiTagBookmarkAttachFileInfoModelLoader implements StreamModelLoader<WIAttachFile> {
    private Context _context;
    private boolean _isThumb = true;

    private ProgressBar _pbar = null;

    public WifiTagBookmarkAttachFileInfoModelLoader(Context context, ProgressBar pbar, boolean isThumb) {
        this._context = context;
        this._pbar = pbar;
        this._isThumb = isThumb;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final WIAttachFile model, int width, int height) {
        if (_pbar != null) {
            _pbar.setVisibility(View.VISIBLE);
        }
        return new WIAttachFileFetcher(_context, model, _isThumb);
    }
}

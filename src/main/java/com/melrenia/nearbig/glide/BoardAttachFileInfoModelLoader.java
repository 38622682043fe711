/*
 * Glide model loader for board attachments. For each load it shows the optional progress bar and
 * hands the BIAttachFile to a new BIAttachFileFetcher, along with this loader's thumbnail flag and
 * target id.
 */
package com.melrenia.nearbig.glide;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.melrenia.nearbig.data.BIAttachFile;

import java.io.InputStream;

public class BoardAttachFileInfoModelLoader implements StreamModelLoader<BIAttachFile> {

    private boolean _isThumb;
    private Context _context;
    private ProgressBar _pbar = null;
    private long _targetMoimID;
    public BoardAttachFileInfoModelLoader(Context context,ProgressBar pbar, boolean isThumb,
                                          long targetMoimID)
    {
        _context = context;
        _pbar = pbar;
        _isThumb = isThumb;
        _targetMoimID = targetMoimID;
    }
    @Override
    public DataFetcher<InputStream> getResourceFetcher(BIAttachFile model, int width, int height) {
        // The bar is made visible when the fetcher is set up, before any data arrives. A null bar
        // is skipped.
        if(_pbar != null)
            _pbar.setVisibility(View.VISIBLE);
        return new BIAttachFileFetcher(_context, model, _isThumb, _targetMoimID);
    }
}

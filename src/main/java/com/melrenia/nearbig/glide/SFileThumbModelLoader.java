/*
 * Glide model loader that wraps each FileItem in a new SFileThumbFetcher using the stored context.
 */
package com.melrenia.nearbig.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.melrenia.nearbig.data.FileItem;

import java.io.InputStream;

public class SFileThumbModelLoader implements StreamModelLoader<FileItem> {

    private Context _context;
    public SFileThumbModelLoader(Context context)
    {
        _context = context;
    }
    @Override
    public DataFetcher<InputStream> getResourceFetcher(FileItem model, int width, int height) {
        return new SFileThumbFetcher(_context, model);
    }
}

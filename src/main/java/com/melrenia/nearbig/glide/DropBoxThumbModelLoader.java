/*
 * Glide model loader that turns a prefixed Dropbox path string into a DropBoxThumbFetcher, using
 * the API object that DropBoxTools holds.
 */
package com.melrenia.nearbig.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.melrenia.nearbig.cloud.dropbox.DropBoxTools;

import java.io.InputStream;

public class DropBoxThumbModelLoader implements StreamModelLoader<String> {
    private final Context context;

    public DropBoxThumbModelLoader(Context context) {
        // Keeping the application context stops this loader from holding on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(String model, int width, int height) {
        return new DropBoxThumbFetcher(model, DropBoxTools.getInstance(context).getApi());
    }
}

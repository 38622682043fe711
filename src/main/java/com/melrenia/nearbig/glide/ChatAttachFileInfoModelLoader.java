/*
 * Glide model loader for chat attachments. Each load shows the optional progress bar and returns a
 * new AttachFileFetcher tied to the room number given to this loader.
 */
package com.melrenia.nearbig.glide;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.melrenia.nearbig.data.AttachFileInfo;

import java.io.InputStream;

public class ChatAttachFileInfoModelLoader implements StreamModelLoader<AttachFileInfo> {
    private String _roomNum = null;
    private Context _context;
    private ProgressBar _pbar = null;
    public ChatAttachFileInfoModelLoader(Context context,String roomNum,ProgressBar pbar)
    {
        _context = context;
        _roomNum = roomNum;
        _pbar = pbar;
    }
    @Override
    public DataFetcher<InputStream> getResourceFetcher(AttachFileInfo model, int width, int height) {
        // A null bar is allowed and is skipped. The bar is shown before the fetch starts.
        if(_pbar != null)
            _pbar.setVisibility(View.VISIBLE);
        return new AttachFileFetcher(_context, model, _roomNum);
    }
}

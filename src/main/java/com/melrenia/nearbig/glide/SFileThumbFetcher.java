/*
 * Gives Glide a preview thumbnail for a FileItem. getId finds the preview path from the configured
 * preview folder, the item and getUOPK, and caches it. loadData reads that file if it exists.
 * Otherwise it requests the thumbnail by file id, looping until the reported size has been
 * received, and then opens the same path. On an exception the partial file is deleted and the
 * exception is rethrown. The opened stream is held for cleanup.
 */
package com.melrenia.nearbig.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.protocol.AttachFileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SFileThumbFetcher implements DataFetcher<InputStream> {
    public static final String PARAM_ROOMNUM = "aff.param.roomnum";
    public static final String PARAM_ATTACHFILEINFO = "aff.param.atfi";
    private FileItem _fitem;
    private Context _context;
    private String _myIds = null;
    private InputStream _stream = null;
    public SFileThumbFetcher(Context context, FileItem fitem) {
        _context = context;
        _fitem = fitem;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {

        if(_fitem != null) {
            int offset = 0;
            File imgFile = new File(getId());
            if(imgFile.exists()) {
                return _stream = new FileInputStream(imgFile);

            }

            AttachFileRequest _request = new AttachFileRequest(_context, false, "DIEKLKJLSKJEIFTH");
            try {
                // Download in chunks until the whole file has been received
                while(true) {

                    // Each pass sends the same request by file id. The loop goes on only while
                    // each reply's offset matches the running total.
                    _request.setDownloadThumbImage4SFile(_fitem.fileid);
                    _request.doWork(true);
                    if (_request.getResCode() != 0 || _request.getOffset() != offset) {
                        break;
                    }

                    // Example: a first reply at offset 0 with 500 bytes received and a fileSize of
                    // 500 brings offset to 500, which ends the loop.
                    offset += _request.getRecvSize();
                    int fileSize = _request.getFileSize();

                    if (offset >= fileSize) {
                        break;
                    } else if (offset < fileSize) {
                        continue;
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
                // The part written so far is not kept, or the next load would serve it as whole.
                imgFile.delete();
                throw e;
            }
            finally {
                _request.forceDisconnect();
            }

            // This is still 0 after a normal end of the loop. The file is then opened at the getId
            // path rather than at a path taken from the request.
            if(_request.getResCode() == 0) {
                return _stream = new FileInputStream(new File(getId()));
            }
        }

        return null;
    }

    @Override
    public String getId() {
        // Computed once, and left null when _fitem is null.
        if(_myIds == null) {
            if(_fitem != null) {
                NMConfiguration conf = NMConfiguration.getInstance(_context);
                _myIds = FileItem.getPrevImagePath(conf.getDnTempDirPath4Preview(), _fitem, conf.getUOPK());
            }
        }
        return _myIds;
    }

    @Override
    public void cleanup() {
        if(_stream != null) {
            try {
                _stream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
            _stream = null;
        }
    }

    @Override
    public void cancel() {

    }
}

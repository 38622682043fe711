/*
 * Gives Glide an input stream for an attachment on a board post or reply, as the full file or as a
 * thumbnail. getId builds a cache path from the post number, the reply flag, the file id and the
 * thumbnail flag. loadData serves that file when it already exists. Otherwise it downloads in
 * pieces and opens the same path once the download is complete. Failures are rethrown to Glide
 * after the partial file is deleted. The opened stream is held for cleanup to close.
 */
package com.melrenia.nearbig.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BIAttachFile;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.protocol.AttachFileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BIAttachFileFetcher implements DataFetcher<InputStream> {
    public static final String PARAM_ROOMNUM = "aff.param.roomnum";
    public static final String PARAM_ATTACHFILEINFO = "aff.param.atfi";

    /**
     * Passed with every download request this fetcher makes.
     */
    private long _targetMoimID;
    private BIAttachFile _bafi;
    private Context _context;
    /**
     * Chooses the thumbnail requests and a separate cache file name, so a thumbnail and the full
     * file never share a path.
     */
    private boolean _isThumb;
    private String _myIds = null;
    private InputStream _stream = null;
    public BIAttachFileFetcher(Context context, BIAttachFile bafi, boolean isThumb, long targetMoimID)
    {
        _context = context;
        _bafi = bafi;
        _isThumb = isThumb;

        _targetMoimID = targetMoimID;

    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        AttachFileRequest _request = new AttachFileRequest(_context, false, "DIEKLKJLSKJEIFTH");
        int offset = 0;
        boolean complete = false;
        if(_bafi != null) {
            File imgFile = new File(getId());
            String ifn = imgFile.getName();
            String ipath = imgFile.getAbsolutePath();
            if(imgFile.exists()) {
                return _stream = new FileInputStream(imgFile);
            }

            boolean isReply = false;
            // A parent with parentbno above zero marks a reply. getId uses the same test when it
            // builds the cache name.
            if(_bafi.getParent().parentbno > 0)
                isReply = true;

            try {
                // Download in chunks until the whole file has been received
                while(true) {
                    // Four request kinds come from reply or post, crossed with thumbnail or full
                    // file. Only the full-file calls carry the offset.
                    if(isReply) {
                        if(_isThumb)
                            _request.setDownloadBoardReplyFileThumb(_bafi.getParent().bno, _bafi.fileId, _targetMoimID);
                        else
                            _request.setDownloadFile4BoardReply(_bafi.getParent().bno, _bafi.fileId, offset, 600000, _targetMoimID);
                    }
                    else {
                        if (_isThumb)
                            _request.setDownloadBoardFileThumb(_bafi.getParent().bno, _bafi.fileId, _targetMoimID);
                        else
                            _request.setDownloadFile4Board(_bafi.getParent().bno, _bafi.fileId, offset, 600000, _targetMoimID);
                    }
                    _request.doWork(true);
                    // Any error code or offset mismatch ends the loop with complete false, and the
                    // finally block then deletes the partial file.
                    if (_request.getResCode() != 0 || _request.getOffset() != offset) {
                        break;
                    }

                    // Example: a fileSize of 900 with replies of 500 gives offsets of 500 and then
                    // 1000, so the second pass completes.
                    offset += _request.getRecvSize();
                    int fileSize = _request.getFileSize();

                    if (offset >= fileSize) {
                        complete = true;
                        break;
                    } else if (offset < fileSize) {
                        continue;
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
                // Unlike the chat fetcher, this one rethrows, so Glide sees the failure. The
                // finally block still runs first.
                throw e;
            }
            finally {
                _request.forceDisconnect();
                // The download is written straight to the getId() path, so a partial file is
                // removed to keep the next load from serving it.
                if(!complete) imgFile.delete();
            }

            if(complete && _request.getResCode() == 0) {
                return _stream = new FileInputStream(imgFile);
            }
        }
        return null;
    }

    @Override
    public String getId() {
        if(_myIds == null && _bafi != null) {
            // The name uses getRealBNO, while the requests use bno.
            String cachedFileName = BoardItem.getCacheFileName(String.valueOf(_bafi.getParent().getRealBNO()),
                    _bafi.getParent().parentbno > 0, String.valueOf(_bafi.fileId), null,
                    _isThumb);
            String myFile = NMConfiguration.getInstance(null).getNearFileTmpPath() + File.separator +
                    cachedFileName;
            _myIds = myFile;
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

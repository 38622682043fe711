/*
 * Gives Glide an input stream for a chat attachment, read from a local file when one is present
 * and otherwise downloaded in pieces through an AttachFileRequest and moved into the temp folder.
 * getId works out that local path once and caches it in _myIds. loadData checks that path before
 * any network call, so a file that was sent or downloaded earlier is read from disk. The stream it
 * opens is kept in _stream so that cleanup can close it after Glide has decoded it.
 */
package com.melrenia.nearbig.glide;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.protocol.AttachFileRequest;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AttachFileFetcher implements DataFetcher<InputStream> {
    private String _roomNum;
    private AttachFileInfo _afi;
    private Context _context;
    /**
     * Set only after a full download, to the absolute path of the file once it has been moved into
     * the temp folder.
     */
    public String _savedFilePath;
    /**
     * Cached result of getId. It stays null while _afi is null.
     */
    private String _myIds = null;
    private InputStream _stream = null;
    public AttachFileFetcher(Context context, AttachFileInfo afi, String roomNum) {
        _context = context;
        _afi = afi;
        _roomNum = roomNum;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        AttachFileRequest _request = new AttachFileRequest(_context, false, "DIEKLKJLSKJEIFTH");
        int offset = 0;
        boolean complete = false;
        if(_afi != null) {
            // For a file this user sent that still exists, getId returns its own path, so it is
            // read with no download.
            File imgFile = new File(getId());
            if(imgFile.exists()) {
                return _stream = new FileInputStream(imgFile);
            }

            // This is the same name getId builds, so a later load finds the moved file and skips
            // the network.
            String targetFileName = AttachFileInfo.getSavedFileName(_roomNum, String.valueOf(_afi.msgId),
                    String.valueOf(_afi.fileNo), _afi.fileName);

            try {
                // Download in chunks until the whole file has been received
                while(true) {
                    // Each pass asks for the same message and file, starting at the current
                    // offset.
                    _request.setDownloadFile(_afi.fileDate, ToolTip.getLongValue(_roomNum),
                            _afi.msgId, _afi.fileNo, offset, 600000);
                    _request.doWork(true);
                    // A nonzero result code, or a reply that starts somewhere other than the
                    // requested offset, ends the loop with complete still false.
                    if (_request.getResCode() != 0 || _request.getOffset() != offset) {
                        Log.d(AttachFileFetcher.class.getSimpleName(),
                                "_resCode:" + _request.getResCode() + " _resMsg:" + _request.getResMsg());
                        break;
                    }

                    // Example: with a fileSize of 1000 and 400 bytes per reply, offset goes 400,
                    // 800, 1200, and the third pass sets complete.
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
            }
            finally {
                // Runs on every exit from the loop, including after an exception.
                _request.forceDisconnect();
            }

            // The request first saves the data at its own path, which is then renamed to the
            // temp-folder name.
            if(complete && _request.getResCode() == 0) {
                String filePath = _request.getSavedFilePath();
                File sf = new File(filePath);
                File df = new File(NMConfiguration.getInstance(_context).getNearFileTmpPath() + File.separator + targetFileName);
                sf.renameTo(df);
                _savedFilePath = df.getAbsolutePath();
                return _stream = new FileInputStream(df);
            }
        }
        // Reached when _afi is null or the download did not complete.
        return null;
    }

    @Override
    public String getId() {
        // A file that was not received (isRecv false) and whose fileName exists on disk keys on
        // that path. Any other file keys on the temp folder plus its saved name. The choice is
        // made once per fetcher.
        if(_myIds == null && _afi != null) {
            if(!_afi.isRecv) {
                File imgF = new File(_afi.fileName);
                if(imgF.exists()) {
                    _myIds = _afi.fileName;
                }
            }
            if(_myIds == null) {
                String targetFileName = AttachFileInfo.getSavedFileName(_roomNum, String.valueOf(_afi.msgId),
                        String.valueOf(_afi.fileNo), _afi.fileName);
                _myIds = NMConfiguration.getInstance(_context).getNearFileTmpPath() + File.separator + targetFileName;
            }
        }
        return _myIds;
    }

    @Override
    public void cleanup() {
        // Clearing _stream after closing it makes a second cleanup call do nothing.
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

/*
 * Glide DataFetcher that supplies an attached file or its thumbnail as an InputStream. If a local
 * cache file exists it is served directly; otherwise the file is requested from the server through
 * AttachFileRequest and the same path is then opened. getId gives both that cache path and the
 * fetcher's id. loadData keeps the opened stream in _stream so that cleanup can close it.
 */
package com.melrenia.nearbig.wifitag;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.protocol.AttachFileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WIAttachFileFetcher implements DataFetcher<InputStream> {
	public static final String PARAM_ROOMNUM = "aff.param.roomnum";
	public static final String PARAM_ATTACHFILEINFO = "aff.param.atfi";
	
	private String _myIds = null;
	private Context _context;
	private WIAttachFile _wafi;
	private boolean _isThumb;
	private InputStream _stream;
	
	public WIAttachFileFetcher(Context context, WIAttachFile wafi, boolean isThumb){
		_context = context;
		_wafi = wafi;
		_isThumb = isThumb; 
	}
	
	@Override
	public void cleanup() {
		if(_stream != null){
			try{
				_stream.close();
			}catch(IOException e){
				e.printStackTrace();
			}
			_stream = null;
		}
	}

	@Override
	public void cancel() {

	}

	@Override
	public InputStream loadData(Priority priority) throws Exception {
		AttachFileRequest _request = new AttachFileRequest(_context, false, "DIEKLKJLSKJEIFTH");
		
		if(_wafi != null){
			File imgFile = new File(getId());
			String sfname = imgFile.getName();
			String sfpath = imgFile.getAbsolutePath();
			
			if(imgFile.exists()){
				return _stream = new FileInputStream(imgFile);
			}else{
				try{
					// chunk size per download request
					int _totalRequestSize = 600000;
					int offset = 0;
					do{
						if( _isThumb )
							_request.setDownloadWifiTagBookmarkFileThumb(0, _wafi.fileId);
						else
							_request.setDownloadWifiTagBookmarkFile(0, _wafi.fileId, offset, _totalRequestSize);
						_request.doWork( true );
						
						// A round counts only if the response code is 0 and the server reports the
						// same offset that was asked for. Any other reply stops the loop, and the
						// response-code check below then decides the result.
						if( _request.getResCode() == 0 && _request.getOffset() == offset ){
							offset += _request.getRecvSize();
						}else{
							break;
						}
					}while (offset < _request.getFileSize());
				}catch(Exception e){
					e.printStackTrace();
					// The part written so far is not kept, or the next load would serve it as whole.
					imgFile.delete();
					throw e;
				}finally{
					// Runs after success, after a break and after an exception, so the connection
					// is always dropped.
					_request.forceDisconnect();
				}
				
				if(_request.getResCode() == 0){
					return _stream = new FileInputStream(imgFile);
				}
			}
		}
		// Reached when there is no attachment or when the last response code was not 0.
		return null;
	}

	@Override
	public String getId() {
		if(_myIds == null && _wafi != null){
			String cachedName = WifiTagBookmarkItem.getCacheFileName(String.valueOf(_wafi.getParent().getsKey()), _isThumb, String.valueOf(_wafi.fileId));
			_myIds = NMConfiguration.getInstance(null).getNearFileTmpPath() + File.separator +  cachedName;
		}
		return _myIds;
	}
}

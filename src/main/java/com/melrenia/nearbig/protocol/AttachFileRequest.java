/*
 * Sends one request to the file server over a socket and handles its single reply. The requests
 * cover chunked uploads and downloads of chat, board, shared and bookmark files, as well as
 * thumbnails, emoticons, rule tables and ask files. A caller first runs one set... method, which
 * fills inputMode, _SRFileInfo and gpk or msgid, and then calls doWork. send builds the body with
 * setCommonHeader, getRawBuffer and SRFileInfo's writers, encrypts it with the seed key in
 * getEncBuffer and frames it; receive reads one length-prefixed reply, and parseRecvedMessage
 * decrypts it, updates _SRFileInfo and stores the received bytes. A shared timer disconnects any
 * send or receive still running after 60 seconds.
 */
package com.melrenia.nearbig.protocol;

import android.content.Context;
import android.util.Log;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class AttachFileRequest {	
	private static final String LOG_TAG = "AttachFileRequest";
    
	/**
	 * Connection states held in state; the shown code moves it only among DISCONNECTED, CONNECTING
	 * and CONNECTED.
	 */
	protected static final int DISCONNECTED = 0;
	protected static final int CONNECTING = 1;
	protected static final int CONNECTED = 2;
	protected static final int AUTHENTICATING = 3;
	protected static final int AUTHENTICATED = 4;
	protected static final int LISTENING = 5;	
	
	/**
	 * Server host and port that connect uses for every request of this class.
	 */
	private String SVR_URI = ServerInfo.FILE_SVR;
	private int SVR_PORT = 30301;
	
	/**
	 * Written at the start of chat upload and download bodies and used to find the chat room key
	 * and the save path of chat downloads. The board, bookmark and ask setters set it to 0, while
	 * the shared, preview, emoticon and rule-table setters leave it as it was.
	 */
	private long gpk;
	
	/**
	 * Per-request file state, filled by the setters before sending and updated by
	 * parseRecvedMessage from the reply, so the getters below read the server's values after
	 * doWork. The chunk download setters reuse it between chunks when the offset is not 0.
	 */
	SRFileInfo _SRFileInfo = null;
	
	/**
	 * Read and changed by doWork, connect and disconnect; a value of CONNECTED lets doWork(true)
	 * reuse the socket left open by an earlier call.
	 */
	protected int state = DISCONNECTED;
	
	private ConnectionManager connectionManager = ConnectionManager.getInstance();
	
	private SocketAdapter sc = null;
	private OutputStream os = null;
	private InputStream is = null;
	/**
	 * One daemon timer shared by all instances, so its thread never keeps the process alive; each
	 * send and receive schedules a ConnectionTimer on it.
	 */
	private static final Timer timer = new Timer(true);
	/**
	 * Holds one of the mode codes below. It picks the body layout in getRawBuffer and the parser
	 * in parseRecvedMessage, and it is also sent as the 4-byte mode field of the header, so a
	 * setter must run before doWork.
	 */
	private String inputMode;
	
	private Context _context;
	/**
	 * Key for the AES/ECB layer that wraps each request body and the reply payload.
	 */
	private String _seedKey = null;
	private boolean _bSSL = false;
	/**
	 * Absolute path of the last file written by parseRecvedMessage; modes that write no file, or
	 * that do not set it, leave it null or at its earlier value.
	 */
	private String _savedFilePath = null;
	
	/**
	 * Message id set by the download setters; it is never sent and is used only to build the cache
	 * or save file name of the received data.
	 */
	private long msgid;
	
	/**
	 * Frame length that getEncBuffer writes into the 4-byte prefix, not counting the prefix
	 * itself.
	 */
	private int len;
	
	/**
	 * Mode codes: each is sent as four ASCII bytes in the header and compared with inputMode to
	 * choose how the request is built and the reply is handled.
	 */
	public final static String UPLOAD_SHARE_FILE_SPLIT = "3001";
	public final static String DOWNLOAD_SHARE_FILE_SPLIT = "3002";
	
	public final static String UPLOAD_BOARD_FILE_SPLIT = "1001";	// upload 1001
	public final static String DOWNLOAD_BOARD_FILE_SPLIT = "1002";
	public final static String UPLOAD_BOARDREPLY_FILE_SPLIT = "1003";
	public final static String DOWNLOAD_BOARDREPLY_FILE_SPLIT = "1004";
	public final static String DOWNLOAD_BOARD_FILE_THUMB = "1012";
	public final static String DOWNLOAD_BOARDREPLY_FILE_THUMB = "1014";
	public final static String DOWNLOAD_THUMBIMG4SFILE = "1102";
	public final static String DOWNLOAD_EMOTICON = "8002";
	public final static String DOWNLOAD_PUNCHRULE = "9002";
	public final static String UPLOAD_ASKFILE = "9101";
	public final static String DOWNLOAD_ASKFILE = "9102";
	
	public final static String UPLOAD_FILE_SPLIT = "0003";
	public final static String DOWNLOAD_FILE_SPLIT = "0004";
	
	public final static String UPLOAD_WIFITAGBOOKMARK_FILE_SPLIT = "6001";
	public final static String DOWNLOAD_WIFITAGBOOKMARK_FILE_SPLIT = "6002";
	public final static String DOWNLOAD_WIFITAGBOOKMARK_FILE_THUMB = "6102";
	
	/**
	 * Body size worked out by each setter from the header and field sizes; for example, the 292 of
	 * setDownloadBoardFileThumb is the 284-byte common header plus the 8-byte fileno.
	 */
	private int _rawBuflen;
	private String _resMsg;
	/**
	 * Stays -1 until a reply is parsed; doWork sets it to 7001 when the attempt ends in an
	 * exception.
	 */
	private int _resCode = -1;
	
	/**
	 * Only stores its arguments; no connection is made until doWork runs.
	 */
	public AttachFileRequest(Context context, boolean bSSL, String seedKey) {
		_context = context;
		_bSSL = bSSL;
		_seedKey = seedKey;
	}
	
	public String getSavedFilePath() {
	    return _savedFilePath;
	}
	
	public int getResCode() {
		return _resCode;
	}
	
	public String getResMsg() {
		return _resMsg;
	}
	
	/**
	 * These getters return -1, or an empty name, when no setter has run; after doWork they show
	 * the values that parseRecvedMessage read from the reply.
	 */
	public int getFileSize() {
		return _SRFileInfo == null ? -1 : _SRFileInfo.getFileSize();
	}
	
	public int getOffset() {
		return _SRFileInfo == null ? -1 : _SRFileInfo.getOffset();
	}

	public int getRecvSize() {
		return _SRFileInfo == null ? -1 : _SRFileInfo.getDatalen();
	}
	
	public long getFileNo() {
		return _SRFileInfo == null ? -1 : _SRFileInfo.getFileno();
	}
	
	public long getMsgId() {
		return _SRFileInfo == null ? -1 : _SRFileInfo.getMsgId();
	}
	
	public String getFileName() {
		return _SRFileInfo == null ? "" : new String(_SRFileInfo.getFilename());
	}
	
	/**
	 * Prepares a chat file chunk upload; the body is gpk followed by
	 * SRFileInfo.setFileInfo2Buffer. Example of _rawBuflen: a 10-byte name, an empty message, a
	 * 1000-byte chunk and no extradata give 10 + 340 + 0 + 1000 + 8 = 1358.
	 */
	public void setUploadFile(long no, long fileno, int filetype, byte[] filename, byte[] message, String regDate, int fsize, int foffset, 
			int length, byte[] filedata, long timerSet, int isSecure, byte[] extradata, int emoticon, long secKeyVer ) {
		inputMode = UPLOAD_FILE_SPLIT;
		// setFileInfo2Buffer reads message.length on the last chunk, so a null message is replaced
		// by an empty array here.
		if (message == null) {
			message = new byte[0];
		}
		gpk = no;
		// Image width and height are -1 because the chat body does not send them.
		_SRFileInfo = new SRFileInfo(fileno, filetype, filename, message, regDate, fsize, foffset, length, filedata, -1, -1);
		_SRFileInfo.timerSet = timerSet;
		_SRFileInfo.isSecure = isSecure;
		_SRFileInfo.extradata = extradata;
		_SRFileInfo.emoticon = emoticon;
		_SRFileInfo.secKeyVer = secKeyVer;
		
		_rawBuflen = filename.length + 340 + message.length + length;
		if (extradata != null) {
			_rawBuflen += extradata.length;
		}
		_rawBuflen += 8;
	}
	
	/**
	 * Moves an upload prepared by an upload setter to its next chunk and keeps the name, size and
	 * other fields; _SRFileInfo must already exist.
	 */
	public void setUploadFileSplitInfo(int foffset, int length, byte[] filedata) {
		SRFileInfo uf = _SRFileInfo;
		uf.setOffset(foffset);
		uf.setData(filedata);
		uf.setDatalen(length);
	}

	/**
	 * Prepares a chat chunk download. At offset 0 a fresh SRFileInfo is made; at a later offset
	 * the existing one is kept, so the values from earlier replies survive and only the offset and
	 * chunk size change, and in that branch the passed fileno and regDate are not applied.
	 */
	public void setDownloadFile(String regDate,long no, long msgid, long fileno, int fileoffset, int filesplitsize) {
		inputMode = DOWNLOAD_FILE_SPLIT;
		gpk = no;
		this.msgid = msgid;
		if (fileoffset == 0) {
			_SRFileInfo = new SRFileInfo(fileno, regDate, fileoffset, filesplitsize);
		} else if (_SRFileInfo == null) {
			_SRFileInfo = new SRFileInfo(fileno, regDate, fileoffset, filesplitsize);
		} else {
			SRFileInfo uf = _SRFileInfo;
			uf.setOffset(fileoffset);
			uf.setDatalen(filesplitsize);
		}
		_rawBuflen = 316; 
	}
	
	/*
	 * 게시판 
	 */
	public void setUploadFile4Board(long inputFileNo,int filetype, byte[] filename, int fsize, int foffset, int length, byte[] filedata, int imageW, int imageH, int isSecure, byte[] extradata, long secKeyVer) {
		// Board upload, whose body comes from setFileInfo2Buffer4Board: the file name goes only
		// with the first chunk and extradata only with the last. gpk is 0 because board bodies do
		// not carry it.
		inputMode = UPLOAD_BOARD_FILE_SPLIT;
		gpk = 0;
		
		_SRFileInfo = new SRFileInfo(inputFileNo, filetype, filename, null, null, fsize, foffset, length, filedata, imageW, imageH);
		_SRFileInfo.isSecure = isSecure;
		_SRFileInfo.extradata = extradata;
		_SRFileInfo.secKeyVer = secKeyVer;
		
		// Example: a 12-byte name and a 4096-byte chunk give 12 + 312 + 4096 + 24 = 4444 before
		// any extradata.
		_rawBuflen = _SRFileInfo.getFilename().length + 312 + length;
		_rawBuflen += 8;
		_rawBuflen += 8;
		_rawBuflen += 8;
		if (extradata != null) {
			_rawBuflen += extradata.length;
		}
	}
	
	public void setUploadFile4BoardReply(long inputFileNo, int filetype, byte[] filename, int fsize, int foffset, int length, byte[] filedata, int imageW, int imageH, int isSecure, byte[] extradata, long secKeyVer) {
		// Same body and reply handling as setUploadFile4Board; only the mode code sent in the
		// header differs.
		inputMode = UPLOAD_BOARDREPLY_FILE_SPLIT;
		gpk = 0;
		
		_SRFileInfo = new SRFileInfo(inputFileNo, filetype, filename, null, null, fsize, foffset, length, filedata, imageW, imageH);
		_SRFileInfo.isSecure = isSecure;
		_SRFileInfo.extradata = extradata;
		_SRFileInfo.secKeyVer = secKeyVer;
		
		_rawBuflen = _SRFileInfo.getFilename().length + 312 + length;
		
		_rawBuflen += 8; 
		_rawBuflen += 8; 
		_rawBuflen += 8; 
		if (extradata != null) {
			_rawBuflen += extradata.length;
		}
	}
	
	/**
	 * Board chunk download; targetMoimID selects the key used for secure content when the reply is
	 * parsed. The 300 is the 284-byte header plus fileno, offset and chunk size (8 + 4 + 4).
	 */
	public void setDownloadFile4Board(long msgid, long fileno, int fileoffset, int filesplitsize, long targetMoimID) {
		inputMode = DOWNLOAD_BOARD_FILE_SPLIT;
		gpk = 0;
		this.msgid = msgid;
		
		// Offset 0 starts a new download with fresh state; later offsets keep the file name read
		// from the first reply, which parseRecvedMessage replaces only at offset 0.
		if (fileoffset == 0) {
			_SRFileInfo = new SRFileInfo(fileno, null, fileoffset, filesplitsize); 
		} else {
			if (_SRFileInfo == null) {
				_SRFileInfo = new SRFileInfo(fileno, null, fileoffset, filesplitsize);
			} else {
				SRFileInfo uf = _SRFileInfo;
				uf.setOffset(fileoffset);
				uf.setDatalen(filesplitsize);
			}
		}
		
		_SRFileInfo.targetMoimID = targetMoimID;
		
		_rawBuflen = 300;
	}
	
	/**
	 * Reply-attachment twin of setDownloadFile4Board; for this mode parseRecvedMessage passes 1L
	 * instead of 0L to BoardItem.getCacheFileName.
	 */
	public void setDownloadFile4BoardReply(long msgid, long fileno, int fileoffset, int filesplitsize, long targetMoimID) {
		inputMode = DOWNLOAD_BOARDREPLY_FILE_SPLIT;
		gpk = 0;
		this.msgid = msgid;
		
		if (fileoffset == 0) {
			_SRFileInfo = new SRFileInfo(fileno, null, fileoffset, filesplitsize);
		} else {
			if (_SRFileInfo == null) {
				_SRFileInfo = new SRFileInfo(fileno, null, fileoffset, filesplitsize);
			} else {
				SRFileInfo uf = _SRFileInfo;
				uf.setOffset(fileoffset);
				uf.setDatalen(filesplitsize);
			}
		}
		
		_SRFileInfo.targetMoimID = targetMoimID;
		
		_rawBuflen = 300;
	}
	
	/**
	 * Thumbnail download: only the file id is sent (292 = 284-byte header + 8), and the whole
	 * thumbnail arrives in one reply.
	 */
	public void setDownloadBoardFileThumb(long msgid, long fileid, long targetMoimID) {
		inputMode = DOWNLOAD_BOARD_FILE_THUMB;
		gpk = 0;
		this.msgid = msgid;
		
		SRFileInfo sf = new SRFileInfo(fileid, null, 0, 0);
		_SRFileInfo = sf;
		_SRFileInfo.targetMoimID = targetMoimID;
		
		_rawBuflen = 292;
	}
	
	public void setDownloadBoardReplyFileThumb(long msgid, long fileid, long targetMoimID) {
		inputMode = DOWNLOAD_BOARDREPLY_FILE_THUMB;
		gpk = 0;
		this.msgid = msgid;
		
		SRFileInfo sf = new SRFileInfo(fileid, null, 0, 0);
		_SRFileInfo = sf;
		_SRFileInfo.targetMoimID = targetMoimID;
		
		_rawBuflen = 292;
	}
	
	/**
	 * Shared-file preview thumbnail; gpk and msgid keep their earlier values because this body
	 * sends only the file id.
	 */
	public void setDownloadThumbImage4SFile(long fileid) {
		inputMode = DOWNLOAD_THUMBIMG4SFILE;
		
		SRFileInfo sf = new SRFileInfo(fileid, null, 0, 0);
		_SRFileInfo = sf;
		
		_rawBuflen = 292;
	}
	
	/**
	 * Shared-file upload chunk; reqUopk is stored in msgId, and setFileInfo2Buffer4Shared writes
	 * it right after the file id.
	 */
	public void setUploadFile4Shared(long fileid, long reqUopk, int filesize, int splitoffset, int splitlen, byte[] filedata) {
		inputMode = UPLOAD_SHARE_FILE_SPLIT;
		
		_SRFileInfo = new SRFileInfo(fileid, reqUopk, filesize, splitoffset, splitlen, filedata);
		
		// Example: a 2048-byte chunk gives 2048 + 312 = 2360.
		_rawBuflen = splitlen + 312;
	}

	/**
	 * Shared-file download: filepath travels in filename, and parseRecvedMessage uses it to choose
	 * or create the local file, while msgid is sent as the file id.
	 */
	public void setDownloadFile4Shared(long msgid, String filepath, int fileoffset, int filesplitsize) {
		inputMode = DOWNLOAD_SHARE_FILE_SPLIT;
		
		SRFileInfo sf = new SRFileInfo(msgid, null, fileoffset, filesplitsize);
		sf.filename = filepath.getBytes();
		_SRFileInfo = sf;
		
		_rawBuflen = 300;
	}
	
	/*
	 * 웨어태그북마킹
	 */
	public void setUploadWifiTagBookmarkFile(long inputFileNo,int filetype, String filename, int fsize, int foffset, int length, byte[] filedata, int imageW, int imageH) {
		// Bookmark upload; setFileInfo2Buffer4WifiTagBookmark sends the file name with every chunk
		// and has no security or extradata fields.
		inputMode = UPLOAD_WIFITAGBOOKMARK_FILE_SPLIT;
		gpk = 0;
		
		_SRFileInfo = new SRFileInfo(inputFileNo, filetype, filename.getBytes(), null, null, fsize, foffset, length, filedata, imageW, imageH);
		
		_rawBuflen = _SRFileInfo.getFilename().length + 312 + length;
		
		_rawBuflen += 8; 
	}
	
	/**
	 * Bookmark chunk download. It reuses state between chunks like the board download but sets no
	 * targetMoimID, because parseRecvedMessage sets isSecure to 0 for these replies.
	 */
	public void setDownloadWifiTagBookmarkFile(long msgid, long fileno, int fileoffset, int filesplitsize) {
		inputMode = DOWNLOAD_WIFITAGBOOKMARK_FILE_SPLIT;
		gpk = 0;
		this.msgid = msgid;
		
		if (fileoffset == 0) {
			_SRFileInfo = new SRFileInfo(fileno, null, fileoffset, filesplitsize);
		} else {
			if (_SRFileInfo == null) {
				_SRFileInfo = new SRFileInfo(fileno, null, fileoffset, filesplitsize);
			} else {
				SRFileInfo uf = _SRFileInfo;
				uf.setOffset(fileoffset);
				uf.setDatalen(filesplitsize);
			}
		}
		
		_rawBuflen = 300;
	}
	
	/**
	 * Bookmark thumbnail; parseRecvedMessage reads no security fields for this mode and isSecure
	 * stays 0, so the image is always written as received.
	 */
	public void setDownloadWifiTagBookmarkFileThumb(long msgid, long fileid) {
		inputMode = DOWNLOAD_WIFITAGBOOKMARK_FILE_THUMB;
		gpk = 0;
		this.msgid = msgid;
		
		SRFileInfo sf = new SRFileInfo(fileid, null, 0, 0);
		_SRFileInfo = sf;
		
		_rawBuflen = 292;
	}
	
	/*
	 * 이모티콘 다운로드
	 */
	public void setDownloadEmoticon(String dlmode, String dlstr) {
		// Emoticon request: dlstr goes in message and dlmode in filename, and getRawBuffer sends
		// message first. The size is the 284-byte header plus two 4-byte lengths plus both
		// strings.
		inputMode = DOWNLOAD_EMOTICON;
		
		SRFileInfo rf = new SRFileInfo(dlmode.getBytes(), dlstr.getBytes());
		_SRFileInfo = rf;
		
		_rawBuflen = dlmode.getBytes().length + 288 + 4 + dlstr.getBytes().length;
	}

	public void setDownloadPunchRule(int version, String fname, long mvenderCode) {
		inputMode = DOWNLOAD_PUNCHRULE;
		
		// The version goes into fileno and regDate is eight spaces, because getRawBuffer writes
		// exactly 8 bytes of regDate and then writes fileno as a 4-byte int; 308 = 284 + 8 + 8 + 4
		// + 4.
		SRFileInfo rf = new SRFileInfo(version, "        ", 0); //규칙테이블 다운로드시 msgid는 vendercode
		rf.filename = fname.getBytes();
		rf.msgId = mvenderCode;
		
		_SRFileInfo = rf;
		
		_rawBuflen = 308;
	}
	
	/**
	 * Ask-file upload; setFileInfo2Buffer4Ask adds a 4-byte zero after the file id, which accounts
	 * for the 12 extra bytes here against the bookmark's 8.
	 */
	public void setUploadASKFile(long inputFileNo,int filetype, String filename, int fsize, int foffset, int length, byte[] filedata, int imageW, int imageH) {
		inputMode = UPLOAD_ASKFILE;
		gpk = 0;
		
		_SRFileInfo = new SRFileInfo(inputFileNo, filetype, filename.getBytes(), null, null, fsize, foffset, length, filedata, imageW, imageH);
		
		_rawBuflen = _SRFileInfo.getFilename().length + 312 + length;
		
		_rawBuflen += 12;
	}
	
	/**
	 * Runs one request. With bContdConnection false, the state is reset at the start and the
	 * socket is closed at the end; with true, a socket left CONNECTED by an earlier call is reused
	 * and kept open.
	 */
	public void doWork(boolean bContdConnection) {
		
		if (!bContdConnection) {
			state = DISCONNECTED;
		}
		
		int connectionTentatives = 0;		
		// With the limit at 0, the loop ends after the first pass that counts a connection
		// attempt, since connectionTentatives becomes 1 > 0. A reused connection is not counted,
		// so if it fails, the next pass reconnects once before giving up.
		int MAX_CONNECTION_TENTATIVES = 0;
		boolean done = false;
		
        while (!done) {
            try {
                if (state != CONNECTED) {
                    connectionTentatives++;
                    connect(connectionTentatives - 1);
                }

                if (state == CONNECTED) {
                    // One request and one reply per pass; done is set only after the reply is
                    // parsed, so a parse failure counts as a failed attempt.
                    send();
                    
                    byte[] recvedMessage = receiveWithTimeout();
                    	
                    if (recvedMessage != null) {
                        parseRecvedMessage(recvedMessage);
                        done = true;
                    }
                }
            }
            catch (Throwable e) {
				e.printStackTrace();
				if (!done){
					Log.d(LOG_TAG, "Exception reading stream: " + e.toString());
				} else {
					Log.d(LOG_TAG, "Forced Disconnection , disconnecting");
				}
				// Any failure, including one thrown while parsing, closes the socket. Once the
				// attempt limit is passed, the result becomes 7001 with the network error text,
				// replacing any code that parseRecvedMessage had already stored.
				disconnect();
				if (connectionTentatives > MAX_CONNECTION_TENTATIVES) {
					_resCode = 7001;
					_resMsg = _context.getString(R.string.msg_error_network);
				}
			}
			if (connectionTentatives > MAX_CONNECTION_TENTATIVES) {
				done = true;
			}
		}
		
		if (!bContdConnection) {
			disconnect();
		}
	}
	
	/**
	 * Decrypts the reply payload with the seed key and returns null when decryption fails, which
	 * parseRecvedMessage turns into an exception.
	 */
	private byte[] decodeBuf(byte[] buf) {
		byte[] decodeBuf = null;
		
		try {
			AESCryptS aes4 = new AESCryptS(_seedKey);
        	aes4.init("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE);
        	decodeBuf = aes4.decodeByte(buf);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return decodeBuf;
	}
	
	/**
	 * Reply layout: a 4-byte result code, a 4-byte message length, that many message bytes and
	 * then, when the code is 0, an AES payload whose fields depend on inputMode. Example: code 0
	 * with a 5-byte message puts the payload at byte 13.
	 */
	private void parseRecvedMessage(byte[] buf) throws Exception {
        int rawMsgPosition = 0;
		
		this._resCode = ByteUtils.Bytes2Int(buf[rawMsgPosition++], buf[rawMsgPosition++], buf[rawMsgPosition++], buf[rawMsgPosition++]);
		int msgLen = ByteUtils.Bytes2Int(buf[rawMsgPosition++], buf[rawMsgPosition++], buf[rawMsgPosition++], buf[rawMsgPosition++]);
		if (msgLen > 0) {
			this._resMsg = new String(buf, rawMsgPosition, msgLen);
		} else {
			_resMsg = "";
		}
		rawMsgPosition += msgLen;
		
		// Only code 0 carries a payload; code 5 calls resetUopk, and other codes leave just
		// _resCode and _resMsg.
		if (this._resCode == 0) {
		byte[] extBufE = new byte[buf.length - rawMsgPosition];
		System.arraycopy(buf, rawMsgPosition, extBufE, 0, extBufE.length);
		
		byte[] extBuf = extBufE;
		// Emoticon payloads are read as sent; every other mode is decrypted with the seed key
		// first.
		if (!inputMode.equals(DOWNLOAD_EMOTICON)) {
            byte[] decode = decodeBuf(extBufE);
            extBuf = decode;	            	            	
            
            if (decode == null) {
            	Log.e(LOG_TAG, "decode is null");
            	throw new Exception("decrypt Error");
            }
		}
		
		int rawFileInfoPosition = 0;
		
		// Chat upload reply: the server file number, the message id, and then the registration
		// time in seconds.
		if (inputMode.equals(UPLOAD_FILE_SPLIT)) {
			SRFileInfo uc = _SRFileInfo;									            				            			
			uc.setFileno(ByteUtils.Bytes2Long(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++],
												extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]));
			uc.setMsgId(ByteUtils.Bytes2Long(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++],
											extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]));
			// 1000L makes the multiplication long; with int arithmetic, 3,000,000 seconds would
			// already overflow.
			long time = 1000L * ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			uc.setRegTime(time);
		} else if (inputMode.equals(UPLOAD_BOARD_FILE_SPLIT) || inputMode.equals(UPLOAD_BOARDREPLY_FILE_SPLIT)
				||inputMode.equals(UPLOAD_ASKFILE) || inputMode.equals(UPLOAD_WIFITAGBOOKMARK_FILE_SPLIT)) {
			// Board, reply, ask and bookmark upload replies carry just the server file number.
			SRFileInfo uc = _SRFileInfo;
			Log.d(LOG_TAG, inputMode + ":" + rawFileInfoPosition);
			uc.setFileno(ByteUtils.Bytes2Long(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++],
					extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]));
		} else if (inputMode.equals(UPLOAD_SHARE_FILE_SPLIT)) {
			SRFileInfo uc = _SRFileInfo;
			long fileId = ByteUtils.Bytes2Long(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++],
					extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			// The assert compares the echoed id only when Java assertions are enabled; otherwise
			// the value is read and dropped.
			assert uc.getFileno() == fileId;
		} else if (inputMode.equals(DOWNLOAD_BOARD_FILE_SPLIT)
				||inputMode.equals(DOWNLOAD_BOARDREPLY_FILE_SPLIT)|| inputMode.equals(DOWNLOAD_WIFITAGBOOKMARK_FILE_SPLIT)) {
			// Chunk download layout: a 4-byte name length, the name, the file size, the offset,
			// the chunk size and the chunk bytes; for board modes, isSecure and an 8-byte key
			// version follow the bytes.
			int flen = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			byte[] recvfname = new byte[flen];
			System.arraycopy(extBuf, rawFileInfoPosition, recvfname, 0, flen);
			rawFileInfoPosition += flen;
			
			SRFileInfo uf = _SRFileInfo;
			int fSize = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			int offset = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			int recvsize = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++],
					extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			uf.setFileSize(fSize);
			uf.setOffset(offset);
			uf.setDatalen(recvsize);      					
			
			MoimSecKeysItem moimSecKeysItem = null;
			
			if (inputMode.equals(DOWNLOAD_BOARD_FILE_SPLIT) || inputMode.equals(DOWNLOAD_BOARDREPLY_FILE_SPLIT)) {
				// security fields follow the file data
				int secPosition = rawFileInfoPosition + recvsize;
				uf.isSecure = ByteUtils.Bytes2Int(extBuf[secPosition++], extBuf[secPosition++], extBuf[secPosition++], extBuf[secPosition++]);
				
				long secKeyVer = ByteUtils.Bytes2Long(extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]);
				uf.secKeyVer = secKeyVer;
				
				// Looks up the group key for targetMoimID at that version. When the key is
				// missing, a key request is sent and the chunk below is written as received,
				// without decryption.
				moimSecKeysItem = MoimTools.getMoimSecretKeysItem(_context, -1, _SRFileInfo.targetMoimID, _SRFileInfo.secKeyVer);
				if (moimSecKeysItem == null || moimSecKeysItem.getSecretKey() == null) {
					MoimTools.requestMoimSecureKey(_context, _SRFileInfo.targetMoimID, ""+_SRFileInfo.secKeyVer, false);
				}
			} else  {
				uf.isSecure = 0;
			}
			
			// The name is taken only from the first chunk's reply; later chunks reuse the
			// SRFileInfo and so keep it.
			if (offset == 0) {
				uf.filename = recvfname;
				if (uf.isSecure == 1 && moimSecKeysItem != null && moimSecKeysItem.getSecretKey() != null) {
					AESCryptS aes = new AESCryptS(moimSecKeysItem.getSecretKey());
					aes.init("AES/ECB/PKCS7Padding", Cipher.DECRYPT_MODE);
					uf.filename = aes.decodeByte(uf.filename);
				}
			}
			
			// Reply attachments pass 1L and board attachments 0L to getCacheFileName, while
			// bookmarks use their own naming.
			String fname;
			if (inputMode.equals(DOWNLOAD_BOARDREPLY_FILE_SPLIT)) {
				fname = BoardItem.getCacheFileName(msgid, 1L, uf.getFileno(), null);
			} else if (inputMode.equals(DOWNLOAD_WIFITAGBOOKMARK_FILE_SPLIT)) {
				fname = WifiTagBookmarkItem.getCacheFileName(""+msgid, false, ""+uf.getFileno());
			} else {
				fname = BoardItem.getCacheFileName(msgid, 0L, uf.getFileno(), null);
			}
			
			File mf = new File(NMConfiguration.getInstance(_context).getNearFileTmpPath(), fname);
			// Chunks are appended, so the first chunk removes any file left by an earlier download
			// under the same name.
			if ( offset == 0 && mf.exists() ) {
				mf.delete();
			}
			
			OutputStream fos = null;
			try {
				// Each chunk is decrypted as a separate ECB ciphertext with its own padding and
				// streamed 8 bytes at a time into the appended file; getSavedFilePath is not
				// updated in this branch.
				if (uf.isSecure == 1 && moimSecKeysItem != null && moimSecKeysItem.getSecretKey() != null) {
					AESCryptS aes = new AESCryptS(moimSecKeysItem.getSecretKey());
					Cipher cipher = aes.init("AES/ECB/PKCS7Padding", Cipher.DECRYPT_MODE);
					ByteArrayInputStream bins = new ByteArrayInputStream(extBuf, rawFileInfoPosition, recvsize);
					CipherInputStream cis = new CipherInputStream(bins, cipher);
					fos = new FileOutputStream(mf, true);
					byte[] b = new byte[8];
                    int nr;
                    while ((nr = cis.read(b)) != -1)
                    	fos.write(b, 0, nr);
                    cis.close();      
                    fos.flush();          
      				fos.close();
				} else {
					fos = new FileOutputStream(mf, true);
					fos.write(extBuf, rawFileInfoPosition, recvsize);
      				fos.flush();
      				fos.close();
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (fos != null)
					fos.close();
			}
		} else if (inputMode.equals(DOWNLOAD_BOARD_FILE_THUMB) 
				|| inputMode.equals(DOWNLOAD_BOARDREPLY_FILE_THUMB) 
				|| inputMode.equals(DOWNLOAD_WIFITAGBOOKMARK_FILE_THUMB)) {
			// Thumbnail reply: a 4-byte length and the whole image; board and reply thumbnails
			// then carry isSecure and an 8-byte key version, and bookmark thumbnails do not.
			int flen = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			byte[] recvfile = new byte[flen];
							            		
			System.arraycopy(extBuf, rawFileInfoPosition, recvfile, 0, flen);
							            		
			MoimSecKeysItem secItem = null;
			// The position moves past the image only here, because only board and reply thumbnails
			// have fields after it.
			if (inputMode.equals(DOWNLOAD_BOARD_FILE_THUMB) || inputMode.equals(DOWNLOAD_BOARDREPLY_FILE_THUMB)) {
				rawFileInfoPosition += flen;
				
				_SRFileInfo.isSecure = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
				
				long secVer = ByteUtils.Bytes2Long(extBuf[rawFileInfoPosition++], 
						extBuf[rawFileInfoPosition++], 
						extBuf[rawFileInfoPosition++], 
						extBuf[rawFileInfoPosition++], 
						extBuf[rawFileInfoPosition++], 
						extBuf[rawFileInfoPosition++], 
						extBuf[rawFileInfoPosition++], 
						extBuf[rawFileInfoPosition++]);
				_SRFileInfo.secKeyVer = secVer;
				
				secItem = MoimTools.getMoimSecretKeysItem(_context, -1, _SRFileInfo.targetMoimID, _SRFileInfo.secKeyVer);
				if (secItem == null || secItem.getSecretKey() == null) {
					MoimTools.requestMoimSecureKey(_context, _SRFileInfo.targetMoimID, ""+_SRFileInfo.secKeyVer, false);
				}
			} 
			
			String fname = null;
			
			if (inputMode.equals(DOWNLOAD_BOARD_FILE_THUMB)) {
				fname = BoardItem.getCacheFileName(""+ msgid, false, ""+_SRFileInfo.fileno, null, true);
			} else if (inputMode.equals(DOWNLOAD_BOARDREPLY_FILE_THUMB)) {
				fname = BoardItem.getCacheFileName(""+ msgid, true, ""+_SRFileInfo.fileno, null, true);
			} else if (inputMode.equals(DOWNLOAD_WIFITAGBOOKMARK_FILE_THUMB)) {
				// Bookmark thumbnails are named from the file number alone, with an empty string
				// in place of msgid.
				fname = WifiTagBookmarkItem.getCacheFileName("", true, ""+_SRFileInfo.fileno);
			}
			
			// Thumbnails arrive whole, so the file is overwritten rather than appended.
			File thumbF = new File(NMConfiguration.getInstance(_context).getNearFileTmpPath(), fname);
			OutputStream fos = null;
			try {
				if (_SRFileInfo.isSecure == 1 && secItem != null && secItem.getSecretKey() != null) {
					AESCryptS aes = new AESCryptS(secItem.getSecretKey());
					Cipher cipher = aes.init("AES/ECB/PKCS7Padding", Cipher.DECRYPT_MODE);
					ByteArrayInputStream bins = new ByteArrayInputStream(recvfile, 0, flen);
					CipherInputStream cis = new CipherInputStream(bins, cipher);
					fos = new FileOutputStream(thumbF, false);
					byte[] b = new byte[8];
                    int nr;
                    while ((nr = cis.read(b)) != -1) {
                    	fos.write(b, 0, nr);
                    }
                    cis.close();      
                    fos.flush();          
					fos.close();
				} else {
					fos = new FileOutputStream(thumbF, false);
					fos.write(recvfile, 0, flen);
					fos.flush();
					fos.close();
				}	
			} catch(IOException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (fos != null) fos.close();
			}
            
			_savedFilePath = thumbF.getAbsolutePath();
		} else if (inputMode.equals(DOWNLOAD_THUMBIMG4SFILE)) {
			// Preview thumbnail: a length and the bytes, written over the preview image path for
			// the file id and never decrypted.
			int fsize = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			byte[] recvfile = new byte[fsize];
			System.arraycopy(extBuf, rawFileInfoPosition, recvfile, 0, fsize);
			
			File thumbF = new File(FileItem.getPrevImagePath(NMConfiguration.getInstance(_context).getDnTempDirPath4Preview(), _SRFileInfo.fileno, false));
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(thumbF, false);
				fos.write(recvfile, 0, fsize);
				fos.flush();
				fos.close();	
			} catch(IOException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (fos != null) fos.close();
			}
			
			_savedFilePath = thumbF.getAbsolutePath();
		} else if (inputMode.equals(DOWNLOAD_EMOTICON)) {
			// the two leading fields are not used
			ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++]);
            ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++]);
            
            // Next come the name length and name, a 4-byte kind, and the data length and data;
            // none of it is written to disk here.
            int len4name = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++]);
            byte[] name = new byte[len4name];
            System.arraycopy(extBuf, rawFileInfoPosition, name, 0, len4name);
            rawFileInfoPosition += len4name; //name
            
            int kind = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++]);
            
            int len4data = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++]);
            byte[] data = new byte[len4data];						            		
            System.arraycopy(extBuf, rawFileInfoPosition, data, 0, len4data); //data
            
            //파일로 저장하지 않고 emoticontable에 저장한다.
            SRFileInfo uf = _SRFileInfo;
            // uf.filename holds dlmode and uf.message holds dlstr, as set by setDownloadEmoticon.
            ChatTools.getInstance(_context).addRcvedEmoData(new String(uf.filename), new String(uf.message), new String(name), kind, 1, 2, data);
                
		} else if (inputMode.equals(DOWNLOAD_PUNCHRULE)){
			// Rule-table reply: the file size and offset, then the rest of the file from that
			// offset. Example: size 5000 at offset 0 gives curSize 5000.
			int fileSize = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++],extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			int offset = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			int curSize = fileSize-offset;
			
			SRFileInfo uf = _SRFileInfo;
			uf.setFileSize(fileSize);
			uf.setOffset(offset);
			uf.setDatalen(curSize);
			FileOutputStream fOut = null;
			try {
				// openFileOutput with MODE_PRIVATE replaces the app-private file named by filename
				// on each call, so the table is stored in one piece.
				fOut = this._context.openFileOutput(new String(uf.filename), Context.MODE_PRIVATE);
				fOut.write(extBuf, rawFileInfoPosition, curSize);
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (fOut != null) fOut.close();
			}
		} else {
			// Among the modes the setters assign, only DOWNLOAD_FILE_SPLIT and
			// DOWNLOAD_SHARE_FILE_SPLIT reach this branch; both replies start with the file size,
			// offset and chunk size, followed by the chunk.
			int fSize = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			int offset = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			int recvsize = ByteUtils.Bytes2Int(extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++],
					extBuf[rawFileInfoPosition++], extBuf[rawFileInfoPosition++]);
			SRFileInfo uf = _SRFileInfo;
			uf.setFileSize(fSize);
			uf.setOffset(offset);
			uf.setDatalen(recvsize);
			
			if (inputMode.equals(DOWNLOAD_FILE_SPLIT)) {
				// security fields follow the file data
				int secPosition = rawFileInfoPosition + recvsize;
				uf.isSecure = ByteUtils.Bytes2Int(extBuf[secPosition++], extBuf[secPosition++], extBuf[secPosition++], extBuf[secPosition++]);
				
				long secKeyVer = ByteUtils.Bytes2Long(extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]
						, extBuf[secPosition++]);
				uf.secKeyVer = secKeyVer;
				
				// The chat room key is looked up through the room id of gpk at the reply's key
				// version; the chained call needs a keys item for that room and version to exist.
				if (uf.isSecure == 1) {
					uf.secureKey = ChatTools.getChatRoomSecretKeysItem(_context, -1, MoimDBAdapter.getInstance(_context).getChatRoomID(""+gpk), uf.secKeyVer).getSecretKey();
				}
			} else  {
				uf.isSecure = 0;
			}
			
			//컨텐츠 경로확보
			File mf = null;
			// A path already inside the shared directory is written in place; any other name is
			// turned into a not-yet-used file name there. Storing the absolute path back in
			// filename lets getFileName return it, so later chunks given that path append to the
			// same file.
			if ( inputMode.equals(DOWNLOAD_SHARE_FILE_SPLIT) ) {
				String fname = new String(uf.filename);					
				if ( fname.contains(NMConfiguration.getInstance(_context).getNearFileSFDirPath()) ) {
					mf = new File(fname);
					if ( offset == 0 && mf.exists() ) mf.delete();	
				} else {
					fname = AndroidTools.getSavedFileNameNotExists(NMConfiguration.getInstance(_context).getNearFileSFDirPath(), fname);
					mf = new File(fname); 
				}								
				uf.filename = mf.getAbsolutePath().getBytes();
			} else {
				// Chat downloads go to a temp path built from gpk, msgid and the file number; the
				// stored name is passed only when filedata is set, otherwise null.
				String fpath = AttachFileInfo.getSavedFilePath(NMConfiguration.getInstance(_context).getNearFileTmpPath(), ""+gpk, msgid, 
						uf.getFileno(),  uf.filedata != null ? new String(uf.filename) : null , 100);
				mf = new File(fpath);
				mf.getName();
				if ( offset == 0 && mf.exists() ) {
					mf.delete();
				}
			}
			
			OutputStream os = null;	
			try {
				// Decrypts only when the chat key was found; otherwise the chunk is appended as
				// received.
				if (uf.isSecure == 1 && uf.secureKey != null) {
					AESCryptS aes = new AESCryptS(uf.secureKey);
					Cipher cipher = aes.init("AES/ECB/PKCS7Padding", Cipher.DECRYPT_MODE);
					ByteArrayInputStream bins = new ByteArrayInputStream(extBuf, rawFileInfoPosition, recvsize);
					CipherInputStream cis = new CipherInputStream(bins, cipher);
					os = new FileOutputStream(mf, true);
					byte[] b = new byte[8];
                    int nr;
                    while ((nr = cis.read(b)) != -1)
                    	os.write(b, 0, nr);
                    cis.close();      
                    os.flush();          
      				os.close();
				} else {
					os = new FileOutputStream(mf, true);
					os.write(extBuf, rawFileInfoPosition, recvsize);
      				os.flush();
      				os.close();
				}
				// Set only after the chunk is written, so a failed write leaves the previous path.
				_savedFilePath = mf.getAbsolutePath();																	
			}
			catch (IOException e) {
				throw e;
			}
			catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			finally {
				if (os != null)
					os.close();
			}
		}
		} else if (this._resCode == 5) {
			NMConfiguration.getInstance(this._context).resetUopk(_context);
		}
	}
	
	/**
	 * Frames a request as a 4-byte length, 6 version bytes, message type 2, request mode 21 and
	 * then the AES body. Example: a 300-byte body pads to 304 encrypted bytes, so len = 6 + 8 +
	 * 304 = 318 and the buffer is 322 bytes. Returns null if encryption fails.
	 */
	protected byte[] getEncBuffer(String seedKey) {
		NMConfiguration conf = NMConfiguration.getInstance(_context);
		byte[] rawBuffer = getRawBuffer();
		
		byte[] enc = null;
		
		try {
			AESCryptS aes = new AESCryptS(seedKey);
        	aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
        	enc = aes.encodeByte(rawBuffer);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		byte[] buf = null;
		if (enc == null) {
            buf = null;
        } else {
        	len = 0;
        	len += 6; //version
        	len += 4+4; //messagetype, reqmode
        	len += enc.length; //rawbuflen
        	
        	buf = new byte[4+len]; //length자료형 4+전체
		    
		    int offset = 0;
		    ByteUtils.setIntToByte(len, buf, offset);
		    offset += 4;
		    byte[] vbuf = conf.getVersion().getBytes();
		    // Exactly 6 bytes are copied, so getVersion must yield at least 6 bytes; any beyond
		    // that are cut.
		    System.arraycopy(vbuf, 0, buf, offset, 6);
		    offset += 6;
		    ByteUtils.setIntToByte(2, buf, offset); //messagetype
		    offset += 4;
		    ByteUtils.setIntToByte(21, buf, offset); //reqmode
		    offset += 4;
		    System.arraycopy(enc, 0, buf, offset, enc.length);
        }

		return buf;
	}
	
	/**
	 * Common start of every body: the 8-byte UDPK value, the IMEI in 250 bytes, the country number
	 * in 22 bytes and the mode in 4 bytes, each zero-padded or cut to its width, 284 bytes in all.
	 */
	private void setCommonHeader(ByteArrayOutputStream baos) {
		NMConfiguration conf = NMConfiguration.getInstance(_context);
		
		baos.write(ByteUtils.toBytes(conf.getUDPK()), 0, 8);
		
		String svalue = conf.getIMEI();
		byte [] tempB = new byte[250];
		System.arraycopy(svalue.getBytes(), 0, tempB, 0, Math.min(svalue.getBytes().length, 250));
		baos.write(tempB, 0, 250);
		svalue = conf.getPhoneCountryNum();
		tempB = new byte[22];
		System.arraycopy(svalue.getBytes(), 0, tempB, 0, Math.min(svalue.getBytes().length, 22));
		baos.write(tempB, 0, 22);
		svalue = inputMode;
		tempB = new byte[4];
		System.arraycopy(svalue.getBytes(), 0, tempB, 0, Math.min(svalue.getBytes().length, 4));
		baos.write(tempB, 0, 4);
	}
	
	/**
	 * Plain body made of the common header followed by the fields for inputMode; getEncBuffer
	 * encrypts the result.
	 */
	protected byte[] getRawBuffer() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		setCommonHeader(baos);
		
		// A chat download sends gpk, the file number, the offset and the requested chunk size.
		if (inputMode.equals(DOWNLOAD_FILE_SPLIT)) {
			SRFileInfo uf = _SRFileInfo;
			baos.write(ByteUtils.toBytes(gpk), 0, 8);
			baos.write(ByteUtils.toBytes(uf.getFileno()), 0, 8);
			baos.write(ByteUtils.toBytes(uf.getOffset()), 0, 4);
			baos.write(ByteUtils.toBytes(uf.getDatalen()), 0, 4);
				
		} else if (inputMode.equals(UPLOAD_BOARD_FILE_SPLIT) || inputMode.equals(UPLOAD_BOARDREPLY_FILE_SPLIT)) {
			_SRFileInfo.setFileInfo2Buffer4Board(baos);
		} else if (inputMode.equals(DOWNLOAD_BOARD_FILE_SPLIT) || inputMode.equals(DOWNLOAD_BOARDREPLY_FILE_SPLIT)) {
			SRFileInfo uf = _SRFileInfo;
			baos.write(ByteUtils.toBytes(uf.getFileno()), 0, 8);
			baos.write(ByteUtils.toBytes(uf.getOffset()), 0, 4);
			baos.write(ByteUtils.toBytes(uf.getDatalen()), 0, 4);
		} else if (inputMode.equals(DOWNLOAD_BOARD_FILE_THUMB) || inputMode.equals(DOWNLOAD_BOARDREPLY_FILE_THUMB)) {
			SRFileInfo uf = _SRFileInfo;
			baos.write(ByteUtils.toBytes(uf.getFileno()), 0, 8);
		} else if (inputMode.equals(UPLOAD_SHARE_FILE_SPLIT)) {
			_SRFileInfo.setFileInfo2Buffer4Shared(baos);
		} else if (inputMode.equals(DOWNLOAD_SHARE_FILE_SPLIT)) {
			SRFileInfo sf = _SRFileInfo;
			baos.write(ByteUtils.toBytes(sf.getFileno()), 0, 8);
			baos.write(ByteUtils.toBytes(sf.getOffset()), 0, 4);
			baos.write(ByteUtils.toBytes(sf.getDatalen()), 0, 4);
			Log.e(LOG_TAG, "uf.getOffset():"+sf.getOffset()+" datalen:"+sf.getDatalen());
		} else if (inputMode.equals(UPLOAD_WIFITAGBOOKMARK_FILE_SPLIT)) {
			_SRFileInfo.setFileInfo2Buffer4WifiTagBookmark(baos);
		} else if (inputMode.equals(DOWNLOAD_WIFITAGBOOKMARK_FILE_SPLIT)) {
			SRFileInfo uf = _SRFileInfo;
			baos.write(ByteUtils.toBytes(uf.getFileno()), 0, 8);
			baos.write(ByteUtils.toBytes(uf.getOffset()), 0, 4);
			baos.write(ByteUtils.toBytes(uf.getDatalen()), 0, 4);
		} else if (inputMode.equals(DOWNLOAD_WIFITAGBOOKMARK_FILE_THUMB)) {
			SRFileInfo uf = _SRFileInfo;
			baos.write(ByteUtils.toBytes(uf.getFileno()), 0, 8);
		} else if (inputMode.equals(DOWNLOAD_THUMBIMG4SFILE)) {
			SRFileInfo uf = _SRFileInfo;
			baos.write(ByteUtils.toBytes(uf.getFileno()), 0, 8);
		} else if (inputMode.equals(DOWNLOAD_EMOTICON)) {
			SRFileInfo uf = _SRFileInfo;
			int len4fname = uf.message.length;
			baos.write(ByteUtils.toBytes(len4fname), 0, 4);
			baos.write(uf.message, 0, len4fname);
			
			len4fname = uf.filename.length;
			baos.write(ByteUtils.toBytes(len4fname), 0, 4);
			baos.write(uf.filename, 0, len4fname);
		} else if (inputMode.equals(DOWNLOAD_PUNCHRULE)) {
			SRFileInfo rf = _SRFileInfo;
			baos.write(rf.getRegDate().getBytes(), 0, 8);
			baos.write(ByteUtils.toBytes(rf.getMsgId()), 0, 8);
			// For rule tables, fileno holds the version and is sent as a 4-byte int.
			baos.write(ByteUtils.toBytes((int)rf.getFileno()), 0, 4);
			baos.write(ByteUtils.toBytes(rf.getOffset()), 0, 4);
		} else if (inputMode.equals(UPLOAD_ASKFILE)) {
			_SRFileInfo.setFileInfo2Buffer4Ask(baos);
		} else {
			// Among the modes the setters assign, only UPLOAD_FILE_SPLIT reaches this branch.
			baos.write(ByteUtils.toBytes(gpk), 0, 8);
			_SRFileInfo.setFileInfo2Buffer(baos);
		}
        
		return baos.toByteArray();
	}
	
	/**
	 * Opens the socket and both streams; on failure the state returns to DISCONNECTED and the
	 * exception passes up to doWork.
	 */
	protected void connect(int tentative) throws IOException {
		state = CONNECTING;
		
		try {
			sc = connectionManager.openSocketConnection(SVR_URI, SVR_PORT, 0, false);
			
    		sc.setSocketOption((byte) 2, 5);
    		
			os = sc.openOutputStream();
			is = sc.openInputStream();
		} catch (IOException ioe) {
			Log.e(LOG_TAG, "Cannot open CTP connection to: ", ioe);
			state = DISCONNECTED;
			throw ioe;
		}
		state = CONNECTED;		
	}
	
	/**
	 * A second call only logs, so doWork, forceDisconnect and the timer can each call it.
	 */
	protected void disconnect() {
		if (state != DISCONNECTED) {
			state = DISCONNECTED;
			closeConnection();
		} else {
			Log.d(LOG_TAG, "CTP is already in DISCONNECTED state, I've nothing to do!");
		}
	}
	
	/**
	 * Encrypts and writes the whole frame, and the ConnectionTimer disconnects if the write has
	 * not finished within 60 seconds. A null frame from getEncBuffer makes the write throw, which
	 * is reported as an IOException.
	 */
	protected void send() throws IOException {
		byte[] msgBytes;
        
		//AES 암호화 사용
        msgBytes = getEncBuffer(_seedKey);
		
		if (os == null) {
			throw new IOException("Output stream is null, cannot write");
		}
		synchronized (os) {
			ConnectionTimer connTimer = new ConnectionTimer();
			timer.schedule(connTimer, connTimer.getDelay());
			try {
				os.write(msgBytes);
				os.flush();
				connTimer.endOperation();
			} catch (Exception e) {
				connTimer.endOperation();
				throw new IOException("[CTPService.sendMessage]Cannot write output stream: " + e);
			}
		}
	}

	/**
	 * Bounds one receive with a 60-second ConnectionTimer; the task is not cancelled, but it does
	 * nothing once endOperation has run.
	 */
	protected byte[] receiveWithTimeout() throws IOException {
		byte [] res = null;
		
		ConnectionTimer connTimer = new ConnectionTimer();
		timer.schedule(connTimer, connTimer.getDelay());
		try {
			res = receive();
			
			connTimer.endOperation();
		} catch (IOException e) {
			e.printStackTrace();
			connTimer.endOperation();
			throw e;
		}
		return res;
	}
	
	/**
	 * Reads a 4-byte length and then that many bytes, looping because one read may return fewer
	 * bytes than asked for.
	 */
	protected byte[] receive() throws IOException {
		byte[] bytes = new byte[4];
		int bytesRead = 0;
		while (bytesRead < 4) {
			int n = is.read(bytes, bytesRead, 4 - bytesRead);
			if (n < 0) {
				throw new IOException ("Cannot read message size");
			}
			bytesRead += n;
		}
		int size = ByteUtils.Bytes2Int(bytes);

		byte[] rawMessage = new byte[size];
		int readed_size = 0;
		while (readed_size < size) {
			
			int reading_size;
		    reading_size = size - readed_size;			
			bytesRead = is.read(rawMessage, readed_size, reading_size);
			readed_size = readed_size + bytesRead;
		}
		
		return rawMessage;
		
	}		
	
	/**
	 * Lets another thread close the socket of a running request.
	 */
	public void forceDisconnect() { 
		disconnect();
	}

	/**
	 * Closes the output stream, the input stream and the socket in turn, ignoring close errors and
	 * clearing each field so that a later connect starts afresh.
	 */
	protected void closeConnection() {
		if (os != null) {
			try {
				os.close();
			} catch (IOException ioe) {
				// nothing to do here...
			}
			finally {
				os = null;
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException ioe) {
				// nothing to do here...
			}
			finally {
				is = null;
			}
		}
		if (sc != null) {
			try {
				sc.close();
			}
			catch (IOException ioe) {
				Log.e(LOG_TAG, "Cannot force socket closure");
			}
			finally {
				sc = null;
			}
		} else {
			Log.d(LOG_TAG, "No need to close socket...");
		}
	}

	/**
	 * Watchdog for one send or receive: made per operation and run once by the shared timer after
	 * the delay, it disconnects this request unless endOperation was called first.
	 */
	protected class ConnectionTimer extends TimerTask {

		private int delay = -1;
		private boolean terminated = false;
		
		public ConnectionTimer() {
			this.delay = 60000;			
		}

		public void endOperation() {
			terminated = true;
		}
		
		public int getDelay() {
			return delay;
		}
		
		/**
		 * Runs on the timer thread, so disconnect there closes the streams that the worker's send
		 * or receive is using.
		 */
		public void run() {
			if (!terminated) {
				Log.d(LOG_TAG, "An IO operation did not complete before maximum allowed time. Restart the CTPService");
				// The timer expired without the termination of the operation
				AttachFileRequest.this.disconnect();
			}			
		}
	}	

	/**
	 * Fields shared by the SRFileInfo shapes: the name bytes, the image size and the chunk data to
	 * upload.
	 */
	abstract class _ATFile {
		protected byte[] filename;
		protected int imageW;
		protected int imageH;
		protected byte[] filedata;
		public byte[] getFilename() {
			return filename;
		}
		public void setData(byte[] data) {
			filedata = null;
			filedata = data;
		}
		public byte[] getFiledata() {
			return filedata;
		}
	}
	
	/**
	 * Holds one request's file fields. Each constructor fills only the fields a mode uses, and the
	 * setFileInfo2Buffer methods write them in the order each upload body expects.
	 */
	class SRFileInfo extends _ATFile	{
		private long fileno;
		private int filetype;
		private byte[] message;	//메시지
		private String regDate;
		private int fsize;
		private int foffset;
		/**
		 * Chunk length: the bytes sent in an upload, or the bytes requested or received in a
		 * download.
		 */
		private int fSplitSize; //전송된 length

		public long timerSet; //설정시간
		public int isSecure; //보안전송여부(0:일반, 1:보안)
		public byte[] secureKey = null;
		public byte[] extradata = null;
		public int emoticon = 0;	//이모티콘
		private long regTime;
		private long msgId;
		
		public long targetMoimID;	// 대상 모임ID , 이모임에 대해서 보안컨텐츠이다.
        public long secKeyVer;

		public SRFileInfo(int filetype, byte[] filename, byte[] message, byte[] data) {
			this.filetype = filetype;
			this.filename = filename;
			this.message = message;
			this.filedata = data;
			this.foffset = -1;
	    }

		public SRFileInfo(long fileno, int filetype, byte[] filename, byte[] message, String regDate, int fsize, int foffset, int fSplitSize, byte[] filedata, int imageW, int imageH) {
			this.fileno = fileno;
			this.filetype = filetype;
			this.filename = filename;
			this.message = message;
			this.filedata = filedata;
			this.fsize = fsize;
			this.regDate = regDate;
			this.foffset = foffset;
			this.fSplitSize = fSplitSize;
			this.imageW = imageW;
			this.imageH = imageH;
	    }
		
		/**
		 * Shared-upload shape: msgId carries the reqUopk value that is sent after the file id.
		 */
		public SRFileInfo(long fileid, long requopk, int fsize, int splitoffset, int splitlen, byte[] data) {
			this.fileno = fileid;
			this.msgId = requopk;
			this.fsize = fsize;
			this.foffset = splitoffset;
			this.fSplitSize = splitlen;
			this.filedata = data;
	    }
		
		//대용량 다운로드
		public SRFileInfo(long fileno, String regDate, int offset) {
			this.fileno = fileno;
			this.regDate = regDate;
			this.foffset = offset;
	    }
		//대용량 다운로드
		public SRFileInfo(long fileno, String regDate, int offset, int splitsize) {
			this.fileno = fileno;
			this.regDate = regDate;
			this.foffset = offset;
			this.fSplitSize = splitsize;
	    }
		
		//이모티콘 다운로드
		public SRFileInfo(byte[] filename, byte[] message) {
			this.filename = filename;
			this.message = message;
	    }
		
		public void setFileno(long fileno) {
			this.fileno = fileno;
		}
		
		public long getFileno() {
			return fileno;
		}

		public int getFiletype() {
			return filetype;
		}
		
		public byte[] getMessage() {
			return message;
		}
		
		public void setRegDate(String regdate) {
			this.regDate = regdate;
		}

		public String getRegDate() {
			return regDate;
		}
		
		public int getOffset() {
			return foffset;
		}
		
		public int getDatalen() {
			return fSplitSize;
		}
		
		public void setOffset(int newoffset) {
			foffset = newoffset;
		}
		
		public void setDatalen(int newdatalen) {
			fSplitSize = newdatalen;
		}
		
		public int getFileSize() {
			return fsize;
		}
		
		public void setFileSize(int filesize) {
			fsize = filesize;
		}		
		
		public long getMsgId() {
			return msgId;
		}
		
		public void setMsgId(long msgid) {
			msgId = msgid;
		}
		
		public long getRegTime() {
			return regTime;
		}
		
		public void setRegTime(long regTime) {
			this.regTime = regTime;
		}
		
		/**
		 * Shared upload body: the file id, reqUopk, size, offset, chunk length and chunk bytes;
		 * filedata must hold at least fSplitSize bytes.
		 */
		public void setFileInfo2Buffer4Shared(ByteArrayOutputStream baos) {
			baos.write(ByteUtils.toBytes(fileno), 0, 8); 
			baos.write(ByteUtils.toBytes(msgId), 0, 8);
			baos.write(ByteUtils.toBytes(fsize), 0, 4);	
			baos.write(ByteUtils.toBytes(foffset), 0, 4);
			baos.write(ByteUtils.toBytes(fSplitSize), 0, 4);
			
			baos.write(filedata, 0, fSplitSize);
		}

		/**
		 * Board body. Example: a 3000-byte file sent in 1000-byte chunks sends the name only with
		 * offset 0 and the extradata only with offset 2000, where 2000 + 1000 equals the size; the
		 * other chunks send 0 lengths instead.
		 */
		public void setFileInfo2Buffer4Board(ByteArrayOutputStream baos) {
		
			baos.write(ByteUtils.toBytes(fileno), 0, 8); //8 fileno
			baos.write(ByteUtils.toBytes(filetype), 0, 4); //4 filetype

			if (foffset == 0) {
				int len4fname = filename.length;
				baos.write(ByteUtils.toBytes(len4fname), 0, 4); //4 fnamesize
				baos.write(filename, 0, len4fname); //filename
				
			} else {
				baos.write(ByteUtils.toBytes(0), 0, 4); //4 fnamesize
			}

			baos.write(ByteUtils.toBytes(imageW), 0, 4); //4 imageW
			baos.write(ByteUtils.toBytes(imageH), 0, 4); //4 imageH
			baos.write(ByteUtils.toBytes(fsize), 0, 4);	//4 fsize
			baos.write(ByteUtils.toBytes(foffset), 0, 4);	//4 foffset
			baos.write(ByteUtils.toBytes(fSplitSize), 0, 4); //4 fSplitSize
			baos.write(filedata, 0, fSplitSize); //filedata
			
			baos.write(ByteUtils.toBytes(isSecure), 0, 4); //isSecure
			baos.write(ByteUtils.toBytes(secKeyVer), 0, 8); //보안키버젼
			
			if (extradata != null) {
				if (fsize == foffset + fSplitSize) {
					baos.write(ByteUtils.toBytes(extradata.length), 0, 4); //4 databuf		//extdata len
					baos.write(extradata, 0, extradata.length); //extdata
				} else {
					baos.write(ByteUtils.toBytes(0), 0, 4); //4 databuf
				}
			} else {
				baos.write(ByteUtils.toBytes(0), 0, 4); //4 databuf
			}
		}
		
		/**
		 * Bookmark body: the board fields, except that the name goes with every chunk and nothing
		 * follows the data.
		 */
		public void setFileInfo2Buffer4WifiTagBookmark(ByteArrayOutputStream baos) {
			baos.write(ByteUtils.toBytes(fileno), 0, 8); //8 fileno
			baos.write(ByteUtils.toBytes(filetype), 0, 4); //4 filetype

			int len4fname = filename.length;
			baos.write(ByteUtils.toBytes(len4fname), 0, 4); //4 fnamesize
			baos.write(filename, 0, len4fname); //filename

			baos.write(ByteUtils.toBytes(imageW), 0, 4); //4 imageW
			baos.write(ByteUtils.toBytes(imageH), 0, 4); //4 imageH
			baos.write(ByteUtils.toBytes(fsize), 0, 4);	//4 fsize
			baos.write(ByteUtils.toBytes(foffset), 0, 4);	//4 foffset
			baos.write(ByteUtils.toBytes(fSplitSize), 0, 4); //4 fSplitSize
			baos.write(filedata, 0, fSplitSize); //filedata
		}
		
		/**
		 * Ask body: the bookmark layout with a 4-byte zero after the file id.
		 */
		public void setFileInfo2Buffer4Ask(ByteArrayOutputStream baos) {
			
			baos.write(ByteUtils.toBytes(fileno), 0, 8); //8 fileno
			
			baos.write(ByteUtils.toBytes(0), 0, 4);
			
			baos.write(ByteUtils.toBytes(filetype), 0, 4); //4 filetype

			int len4fname = filename.length;
			baos.write(ByteUtils.toBytes(len4fname), 0, 4); //4 fnamesize
			baos.write(filename, 0, len4fname); //filename

			baos.write(ByteUtils.toBytes(imageW), 0, 4); //4 imageW
			baos.write(ByteUtils.toBytes(imageH), 0, 4); //4 imageH
			baos.write(ByteUtils.toBytes(fsize), 0, 4);	//4 fsize
			baos.write(ByteUtils.toBytes(foffset), 0, 4);	//4 foffset
			baos.write(ByteUtils.toBytes(fSplitSize), 0, 4); //4 fSplitSize
			baos.write(filedata, 0, fSplitSize); //filedata
		}
		
		/**
		 * Chat body, which getRawBuffer precedes with gpk. The name, message and extradata are
		 * sent only on the last chunk, where fsize equals foffset + fSplitSize, and earlier chunks
		 * send 0 lengths. Example: a 1000-byte file split at 600 sends them with the 400-byte
		 * chunk at offset 600.
		 */
		public void setFileInfo2Buffer(ByteArrayOutputStream baos) {
			baos.write(ByteUtils.toBytes(filetype), 0, 4); //4 filetype
			baos.write(ByteUtils.toBytes(fileno), 0, 8); //8 fileno			
			
			if (fsize == foffset + fSplitSize) {
				int len4fname = filename.length;
				baos.write(ByteUtils.toBytes(len4fname), 0, 4); //4 fnamesize
				baos.write(filename, 0, len4fname); //filename
			} else {
				baos.write(ByteUtils.toBytes(0), 0, 4); //4 fnamesize
			}
			
			if (fsize == foffset + fSplitSize) {
				int len4message = message.length;
				baos.write(ByteUtils.toBytes(len4message), 0, 4); //4 messagesize
				baos.write(message, 0, len4message); //text 
			} else {
				baos.write(ByteUtils.toBytes(0), 0, 4); //4 messagesize
			}
			
			baos.write(ByteUtils.toBytes(fsize), 0, 4); 
			baos.write(ByteUtils.toBytes(foffset), 0, 4); 
			baos.write(ByteUtils.toBytes(fSplitSize), 0, 4); 
			baos.write(filedata, 0, fSplitSize); //filedata

			// timerSet is narrowed to int to fit its 4-byte field.
			baos.write(ByteUtils.toBytes((int) timerSet), 0, 4); //4 filetimerset
			baos.write(ByteUtils.toBytes(isSecure), 0, 4); //4 isSecure
			
			if (extradata != null) {
				if (fsize == foffset + fSplitSize) {
					baos.write(ByteUtils.toBytes(extradata.length), 0, 4); //4 databuf		//extdata len
					baos.write(extradata, 0, extradata.length); //extdata
				} else {
					baos.write(ByteUtils.toBytes(0), 0, 4); //4 databuf
				}
			} else {
				baos.write(ByteUtils.toBytes(0), 0, 4); //4 databuf
			}
			
			baos.write(ByteUtils.toBytes(emoticon), 0, 4); //4 emoticon
			
			baos.write(ByteUtils.toBytes(secKeyVer), 0, 8); //보안키버젼
			
		}							
	}
}

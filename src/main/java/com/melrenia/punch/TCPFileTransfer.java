/*
 * Moves files between two peers over one connection with a small byte protocol, either directly on
 * the socket streams or through packets passed by pm.relayWorker. The receiving side, recvLPFTP,
 * asks for each queued history item with an 18-byte request holding the file id, the length
 * already saved in its temp file so a partial download resumes, and a more-files flag. The sending
 * side, sendLPFTP, answers each request with a 10-byte status reply and then streams the file's
 * remaining bytes, while the receiver sends a keep-alive byte about once a second and acknowledges
 * a finished file with 0x0B. Every reply and request also carries a flag saying the other side has
 * files waiting, and a run that ends normally with that flag set makes the two methods call each
 * other to swap roles on the same connection. The fields fileSize and transBytes and the shared
 * PHMember are overwritten for each file.
 */
package com.melrenia.punch;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.SHistoryItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.db.MoimDBAdapter.SHistoryColumns;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.ArrayList;

import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;

/**
 * Subclasses provide setSocketTimeout and getFileReadDirPath and must assign _socket before
 * sendLPFTP reaches a file's data phase, since that phase changes the socket's read timeout.
 */
public abstract class TCPFileTransfer implements PunchWorker {
	/**
	 * Status codes sent as byte 0 of the sender's 10-byte reply; recvLPFTP stores the byte it
	 * reads in _lastError and branches on it.
	 */
	public final static int ERR_OK                 = 1;
	public final static int ERR_UNDEFINED          = 2;
	public final static int ERR_FILE_NOT_FOUND     = 3;
	public final static int ERR_INVAILD_USER       = 4;
	public final static int ERR_NO_EXTRA_DATA      = 8;
	public final static int ERR_INVALID_SUBREQ     = 9;
	public final static int ERR_CONNECT_FAIL       = 32;

	/**
	 * Byte 0 of every request; the sender's command loop treats any byte equal to this as the
	 * start of an 18-byte request.
	 */
	public final static int TRS_DATA_REQ           = 0x01;
	public final static int TRS_DATA_DONE          = 0x08;
	
	/**
	 * Chunk size for file data on the direct streams; the relay variants size their buffers from
	 * pm.relayWorker.getDataBufferSize() instead.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024;

	public enum TransferStatus {
		TSNone, TSReady, TSConnected, TSFileInfoRecv, TSFileTransIng, TSFileTrasnDone, TSErrorEnd
	};
	
	protected FileTransNotifyListener notifyLisenter_;
	protected int socketTimeout_;
	
	/**
	 * Last reply status byte read by recvLPFTP, left in place after the method returns so a caller
	 * can read it through getLastError.
	 */
	protected int _lastError = 0;
	
	/**
	 * Size of the file in progress; the receiver takes it from the reply, the sender from the
	 * file's length. transBytes counts from 0 on the receiving side but starts at the resume
	 * offset on the sending side.
	 */
	protected long fileSize = 0;
	protected long transBytes = 0;
	
	/**
	 * Only used to shorten the read timeout during a send and restore it afterwards; the data
	 * itself goes through the streams or relay worker passed in.
	 */
	protected Socket _socket = null;
	/**
	 * Passed to ezPostNotify as the reporting worker when set; otherwise this object reports
	 * itself.
	 */
	protected PunchWorker _parent = null;
	
	public int getLastError() { return _lastError; }
	public void setWorker(PunchWorker pw) { };
	public abstract void setSocketTimeout(int timeouts)throws Exception ;

	/**
	 * Requests each item of trFiles in order over the direct streams and appends received bytes to
	 * its temp file. A file that completes, is missing or has nothing left moves the loop on; any
	 * other outcome stops it. After the loop it either hands the connection to sendLPFTP, when
	 * every file ended normally and the last reply flagged waiting uploads, or posts the final 'C'
	 * notification.
	 */
	protected void recvLPFTP(final Context context_, final PHMember pm, final java.io.InputStream is, final java.io.OutputStream os, ArrayList<SHistoryItem> trFiles) throws Exception {
		FileOutputStream output = null;
		// Request layout: byte 0 TRS_DATA_REQ, bytes 1-8 the file id, bytes 9-16 the resume
		// offset, byte 17 set to 1 when more requests follow. Byte 0 is written once here and kept
		// for every request.
		byte[] bufHeader = new byte[18];
		boolean hasUpload = false;
		boolean endedWithNormal = true;
		FileDataManager fileDataManager = null;

		bufHeader[0] =TRS_DATA_REQ;
		if (notifyLisenter_!=null) notifyLisenter_.ezPreNotify(pm, 'C', true, "0");

		StringBuilder sbDoneIds = new StringBuilder();
		int iDoneIds = 0;
		for (int ii=0; ii<trFiles.size(); ii++) {
			SHistoryItem recvItem = trFiles.get(ii);

			// Sub-requests are marked with validity 0 on the shared member, other items with 1.
			if (recvItem.isSubReq) pm.validity = 0;
			else pm.validity = 1;
			
			iDoneIds++;
			if (iDoneIds>1) sbDoneIds.append(",");
			sbDoneIds.append(recvItem.id);
			// Only on the last item are all ids joined and passed on at once; for items with ids
			// 5, 9 and 12 the string is "5,9,12". If the loop breaks earlier this call does not
			// happen.
			if (trFiles.size()-ii==1) {
				if (fileDataManager==null) fileDataManager = FileDataManager.getInstance(context_);
				fileDataManager.checkAddedTransferFiles(pm.udpk, sbDoneIds.toString(), trFiles);
				iDoneIds = 0;
				sbDoneIds = new StringBuilder();
			}

			// The temp file's current length becomes the resume offset, so a file with 4096 bytes
			// already saved is requested from byte 4096 and new data is appended after them.
			File file = new File(NMConfiguration.getInstance(context_).getNearFileSFTempDirPath(), recvItem.getTempFileName());
			if (file.exists()) {
				recvItem.offset = file.length();
			} else {
				recvItem.offset = 0;
			}
			
			ByteUtils.setLongToByte(recvItem.fileId, bufHeader, 1);
			ByteUtils.setLongToByte(recvItem.offset, bufHeader, 9);
			// With three items the flags sent are 1, 1 and 0, so the sender knows the third
			// request is the last.
			bufHeader[17] = (byte)(trFiles.size()-ii>1?1:0);
			
			os.write(bufHeader);
			os.flush();
			
			// Keep-alive bytes 0x16 from the sender may arrive before the status byte and are
			// skipped here.
			do {		
				_lastError = is.read();
			} while (_lastError==0x16);
			// Error replies also carry nine more bytes, the sender's flag last. A refused
			// sub-request moves on to the next file.
			if (_lastError==ERR_FILE_NOT_FOUND||_lastError==ERR_NO_EXTRA_DATA||_lastError==ERR_INVALID_SUBREQ) {
				byte[] bufRest = new byte[9];
				readBuffer(is, bufRest);
				hasUpload = bufRest[8]>0;
				if (_lastError==ERR_INVALID_SUBREQ) continue;
			}
			
			// A 0x23 status byte is read as the start of a line: bytes are collected until CR LF,
			// the end of the stream or 1024 bytes, whichever comes first.
			if (_lastError==0x23) {
				// 이전 버전의 상대방과 통신시 구버전 펀치서버 오류 패킷 수신.
				ByteBuffer bf = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
				int b;
				int pb = 0;
				bf.put((byte)0x23);
				while (bf.hasRemaining() && (b=is.read())!=-1) {
					bf.put((byte)b);
					if (pb == '\r' && b == '\n') break;
					pb = b;
				}
				bf.flip();
				byte[] puchPrefix = new byte[bf.limit()];
				bf.get(puchPrefix);
				
				PunchClient.sendTCPEnc(pm.toTCPOS, puchPrefix);
				// The whole collected line, the 0x23 included, has already been forwarded through
				// pm.toTCPOS; throwing leaves the method without the final notification below.
				throw new IPhoneCorruptException("corrupted old version");

			} else if (_lastError==ERR_OK) {
				// Rest of the 10-byte reply: bytes 0-7 the size, byte 8 the sender's flag that it
				// has files to fetch from us. Only the last reply's flag counts, since each
				// one overwrites hasUpload.
				byte[] bufFSize = new byte[9];
				readBuffer(is, bufFSize);
				fileSize = ByteUtils.Bytes2Long(bufFSize);
				if (bufFSize[8]>0) hasUpload = true;
				else hasUpload = false;
				
				pm.fileSize = fileSize;
				pm.fileSid = recvItem.fileId;
				pm.fileName = recvItem.fileName;
				
				if (notifyLisenter_!=null) notifyLisenter_.ezPreNotify(pm, 'C', false, ""+fileSize);
				
				// Progress is reported in whole percent from the resume point: offset 250 of 1000
				// gives curTransRate 25, so the first report comes once 26 percent is reached.
				long offset = recvItem.offset;
				int curTransRate = fileSize>0 ? (int)(offset*100/fileSize) : 0;
				int nextTransRate = curTransRate+1;
				
				try {
					// Opened in append mode so the bytes saved earlier stay and the new data
					// follows them at the offset that was requested.
					output = new FileOutputStream(file, true);
				} catch (IOException e) {
					Log.e("LPFT", "Error: could not open local file for writing.");
					Log.e("LPFT", e.getMessage());
					endedWithNormal = false;
					break;
				}
				
				transBytes = 0;
				long alivedSendTime;
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				try {
					int readBytes = 0;
					try {
						alivedSendTime = System.currentTimeMillis();
						// When fileSize is 0 or the offset already covers it, the loop body never
						// runs and the status check below decides the outcome.
						while (transBytes+offset < fileSize ) {
							readBytes = is.read(buffer);
							if (readBytes<=0) break;
							
							// The last write is clipped to the file's size: with fileSize 1000,
							// offset 0, transBytes 900 and a 1024-byte read, only 100 bytes go to
							// disk, though transBytes still grows by 1024.
							if (transBytes+offset+readBytes<=fileSize)
								output.write(buffer, 0, readBytes);
							else
								output.write(buffer, 0, (int)(fileSize-transBytes-offset));
							transBytes+=readBytes;
							
							long curTime = System.currentTimeMillis();
				    		// Sends a keep-alive byte at most once per second of transfer and
				    		// records the time on the member in cmdTime.
				    		if (curTime - alivedSendTime > 1000) { 
				    			os.write(0x16);
				    			os.flush();
				    			alivedSendTime = curTime;
                                pm.cmdTime = curTime;
				    		}
				    		
							curTransRate = (int)((transBytes+offset)*100/fileSize);
							// Reports only when the percentage reaches the next step, then the
							// step moves one past the current rate, so a jump from 25 to 40 yields
							// one report.
							if (curTransRate>=nextTransRate && notifyLisenter_!=null) {
								notifyLisenter_.ezProcessNotify(pm, 'C', recvItem.fileId, transBytes+offset);
							}							
							// Completion is judged against the item's expected size; status 7 is
							// set here before the save check runs.
							if (recvItem.fileSize<=transBytes+offset){
								recvItem.shstatus = 7;
								break;
							}
							
							nextTransRate = curTransRate+1;				
						}
					} catch (IOException e) {
						e.printStackTrace();			
						Log.d("LPFT", "socket is closed!!! : "+(transBytes+offset)+"/"+fileSize+", "+readBytes+", "+e.getMessage());
						endedWithNormal = false;
					}					

				} finally {
					// Runs even after a socket error, so bytes received before the failure stay in
					// the temp file and are resumed on the next attempt.
					output.flush();
					output.close();
				}
				
				// Decides the item's final status from the temp file; only a result of
				// STATUS_DNDONE counts as success below.
				PunchTools.checkDownloadingFileNSave(context_, file, recvItem);
				
				// 0x0B is the acknowledgement the sender waits for after streaming; it is sent
				// before the completion notice, which carries the received length in TFTP packet
				// objects.
				if (recvItem.shstatus==SHistoryColumns.STATUS_DNDONE) {
					os.write(0x0B);
					os.flush();
					TFTPReadRequestPacket itftp = new TFTPReadRequestPacket(null, pm.lpfpPort, 1, Long.toString(recvItem.fileId), 1);
					itftp.setSentLength(transBytes+offset);
					TFTPPacket otftp = new TFTPDataPacket(null, pm.lpfpPort, 0, null, (int)transBytes, 0);
					notifyLisenter_.ezPostNotify(pm, 'C', false, itftp, otftp, recvItem, _parent!=null?_parent:this);
				} else {
					endedWithNormal = false;
					break;
				}
				
			} else if (_lastError==ERR_FILE_NOT_FOUND) {
				// A missing file is reported through an error packet and the loop moves on to the
				// next item.
				pm.fileSid = recvItem.fileId;
				
				TFTPReadRequestPacket itftp = new TFTPReadRequestPacket(null, pm.lpfpPort, 1, Long.toString(recvItem.fileId), 1);
				TFTPPacket otftp = new TFTPErrorPacket(null, pm.lpfpPort, TFTPErrorPacket.FILE_NOT_FOUND, "file not found");
				notifyLisenter_.ezPostNotify(pm, 'C', false, itftp, otftp, recvItem, _parent!=null?_parent:this);

			} else if (_lastError==ERR_NO_EXTRA_DATA) {
				// The sender had nothing beyond our offset, so the temp file is treated as
				// complete and passed to the same save check.
				recvItem.shstatus = 7;
				PunchTools.checkDownloadingFileNSave(context_, file, recvItem);
				
				TFTPReadRequestPacket itftp = new TFTPReadRequestPacket(null, pm.lpfpPort, 1, Long.toString(recvItem.fileId), 1);
				TFTPPacket otftp = new TFTPErrorPacket(null, pm.lpfpPort, 8, "no extra data");
				notifyLisenter_.ezPostNotify(pm, 'C', false, itftp, otftp, recvItem, _parent!=null?_parent:this);

			} else {
				// Any unrecognised status ends the loop as abnormal, so no role swap follows.
				endedWithNormal = false;
				break;
			}
		}
		
		// Roles swap only if every file ended normally and the last reply asked for it;
		// otherwise a final notice closes this side. fileSid is zeroed before the sending side
		// starts filling it from requests.
		if (endedWithNormal&&hasUpload) {
			pm.fileSid = 0;
			setSocketTimeout(6000);
			sendLPFTP(context_, pm, is, os);			
		} else {
			notifyLisenter_.ezPostNotify(pm, 'C', true, null, null, null, _parent!=null?_parent:this);
		}
	}

	/**
	 * Relay form of recvLPFTP: same requests, replies and file handling, but every message goes
	 * through pm.relayWorker and each read first takes one relay packet into rPacket. Force-exit,
	 * reconnect and user-halt codes return at once without any notification.
	 */
	protected void recvLPFTP(final Context context_, final PHMember pm, ArrayList<SHistoryItem> trFiles) throws Exception {
		FileOutputStream output;
		byte[] bufHeader = new byte[18];
		boolean hasUpload = false;
		boolean endedWithNormal = true;

		FileDataManager fileDataManager = null;
		bufHeader[0] = TRS_DATA_REQ;
		if (notifyLisenter_!=null) notifyLisenter_.ezPreNotify(pm, 'C', true, "0");

		StringBuilder sbDoneIds = new StringBuilder();
		int iDoneIds = 0;
		// One packet object is reused for every receive, so each read consumes bytes from the
		// packet most recently received.
		RelayPacket rPacket = new RelayPacket();
		for (int ii=0; ii<trFiles.size(); ii++) {
			SHistoryItem recvItem = trFiles.get(ii);

			if (recvItem.isSubReq) pm.validity = 0;
			else pm.validity = 1;
			
			iDoneIds++;
			if (iDoneIds>1) sbDoneIds.append(",");
			sbDoneIds.append(recvItem.id);
			if (trFiles.size()-ii==1) {
				if (fileDataManager==null) fileDataManager = FileDataManager.getInstance(context_);
				fileDataManager.checkAddedTransferFiles(pm.udpk, sbDoneIds.toString(), trFiles);
				iDoneIds = 0;
				sbDoneIds = new StringBuilder();
			}

			File file = new File(NMConfiguration.getInstance(context_).getNearFileSFTempDirPath(), recvItem.getTempFileName());
			if (file.exists()) {
				recvItem.offset = file.length();
			} else {
				recvItem.offset = 0;
			}
			
			ByteUtils.setLongToByte(recvItem.fileId, bufHeader, 1);
			ByteUtils.setLongToByte(recvItem.offset, bufHeader, 9);
			bufHeader[17] = (byte)(trFiles.size()-ii>1?1:0);
			
			pm.relayWorker.sendTcp(bufHeader, true);
			
			while (true) {
				// 연결 유지(0x16) 패킷은 건너뛴다.
				int retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
				// These three codes abort the whole method, not just this file, leaving the temp
				// file and member state as they are.
				if (retCode==PunchClient.RCMD_M_EXITFORCE||
						retCode==PunchClient.RCMD_M_RECONNECT||
						retCode==PunchClient.RCMD_P_HALTEDBYUSER)
					return;				
				
				_lastError = rPacket.read();
				if (_lastError!=0x16)
					break;
			}
			// The rest of an error reply is read from the same packet that carried its status
			// byte.
			if (_lastError==ERR_FILE_NOT_FOUND||_lastError==ERR_NO_EXTRA_DATA||_lastError==ERR_INVALID_SUBREQ) {
				byte[] bufRest = new byte[9];
				rPacket.read(bufRest);
				hasUpload = bufRest[8]>0;
				if (_lastError==ERR_INVALID_SUBREQ) continue;
			}
			
			if (_lastError==ERR_OK) {
				byte[] bufFSize = new byte[9];
				rPacket.read(bufFSize);
				fileSize = ByteUtils.Bytes2Long(bufFSize);
				if (bufFSize[8]>0) hasUpload = true;
				else hasUpload = false;
				
				pm.fileSize = fileSize;
				pm.fileSid = recvItem.fileId;
				pm.fileName = recvItem.fileName;
				
				if (notifyLisenter_!=null) notifyLisenter_.ezPreNotify(pm, 'C', false, ""+fileSize);
				
				long offset = recvItem.offset;
				int curTransRate = fileSize>0 ? (int)(offset*100/fileSize) : 0;
				int nextTransRate = curTransRate+1;
				
				try {
					output = new FileOutputStream(file, true);
				} catch (IOException e) {
					Log.e("LPFT", "Error: could not open local file for writing.");
					Log.e("LPFT", e.getMessage());
					endedWithNormal = false;
					break;
				}
				
				transBytes = 0;
				long alivedSendTime;
				// Sized to the relay's data buffer so a single packet's payload fits in one read.
				byte[] buffer = new byte[pm.relayWorker.getDataBufferSize()];
				try {
					int readBytes = 0;
					try {
						alivedSendTime = System.currentTimeMillis();
						while (transBytes+offset < fileSize ) {
							// Each chunk needs its own relay packet; a packet that yields zero
							// bytes leaves the counters unchanged and the loop asks for the next
							// one.
							int retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
							if (retCode==PunchClient.RCMD_M_EXITFORCE||
									retCode==PunchClient.RCMD_M_RECONNECT||
									retCode==PunchClient.RCMD_P_HALTEDBYUSER)
								return;				
							
							readBytes = rPacket.read(buffer);
							if (readBytes<0) break;
							
							if (transBytes+offset+readBytes<=fileSize)
								output.write(buffer, 0, readBytes);
							else
								output.write(buffer, 0, (int)(fileSize-transBytes-offset));
							transBytes+=readBytes;
							
							long curTime = System.currentTimeMillis();
				    		if (curTime - alivedSendTime > 1000) {
				    			// The keep-alive goes out as a relay message rather than a raw
				    			// byte, at the same once-per-second pace as the direct form.
				    			pm.relayWorker.sendTcp(0x16, true);
				    			alivedSendTime = curTime;
                                pm.cmdTime = curTime;
				    		}
				    		
							curTransRate = (int)((transBytes+offset)*100/fileSize);
							if (curTransRate>=nextTransRate && notifyLisenter_!=null) {
								notifyLisenter_.ezProcessNotify(pm, 'C', recvItem.fileId, transBytes+offset);
							}							
							if (recvItem.fileSize<=transBytes+offset){
								recvItem.shstatus = 7;
								break;
							}
							
							nextTransRate = curTransRate+1;				
						}
					} catch (IOException e) {
						e.printStackTrace();			
						Log.d("LPFT", "socket is closed!!! : "+(transBytes+offset)+"/"+fileSize+", "+readBytes+", "+e.getMessage());
						endedWithNormal = false;
					}					

				} finally {
					output.flush();
					output.close();
				}
				
				PunchTools.checkDownloadingFileNSave(context_, file, recvItem);
				
				if (recvItem.shstatus==SHistoryColumns.STATUS_DNDONE) {
					pm.relayWorker.sendTcp(0x0B, true);
					// Instead of TFTP packets, the completion notice carries the received length
					// in the item's offset, here the resume point plus the bytes just read.
					recvItem.offset = transBytes+offset;
					notifyLisenter_.ezPostNotify(pm, 'C', false, null, null, recvItem, _parent!=null?_parent:this);
				} else {
					endedWithNormal = false;
					break;
				}
				
			} else if (_lastError==ERR_FILE_NOT_FOUND) {
				pm.fileSid = recvItem.fileId;
				
				TFTPReadRequestPacket itftp = new TFTPReadRequestPacket(null, pm.lpfpPort, 1, Long.toString(recvItem.fileId), 1);
				TFTPPacket otftp = new TFTPErrorPacket(null, pm.lpfpPort, TFTPErrorPacket.FILE_NOT_FOUND, "file not found");
				notifyLisenter_.ezPostNotify(pm, 'C', false, itftp, otftp, recvItem, _parent!=null?_parent:this);

			} else if (_lastError==ERR_NO_EXTRA_DATA) {
				recvItem.shstatus = 7;
				PunchTools.checkDownloadingFileNSave(context_, file, recvItem);
				
				TFTPReadRequestPacket itftp = new TFTPReadRequestPacket(null, pm.lpfpPort, 1, Long.toString(recvItem.fileId), 1);
				TFTPPacket otftp = new TFTPErrorPacket(null, pm.lpfpPort, 8, "no extra data");
				notifyLisenter_.ezPostNotify(pm, 'C', false, itftp, otftp, recvItem, _parent!=null?_parent:this);

			} else {
				endedWithNormal = false;
				break;
			}
		}
		
		// Same swap rule as the direct form, continuing as the relay sender.
		if (endedWithNormal&&hasUpload) {
			pm.fileSid = 0;
			setSocketTimeout(6000);
			sendLPFTP(context_, pm);			
		} else {
			notifyLisenter_.ezPostNotify(pm, 'C', true, null, null, null, _parent!=null?_parent:this);
		}
	}
	
	/**
	 * Serves requests from the peer over the direct streams until a request flagged as last is
	 * handled. Each request is answered with a 10-byte reply: byte 0 a status, bytes 1-8 the size
	 * when the status is ERR_OK, byte 9 whether files wait for the peer. Returns an UNDEFINED
	 * error packet if streaming a file throws, otherwise null after the swap or final notice.
	 */
	protected TFTPPacket sendLPFTP(Context context_, final PHMember pm, final java.io.InputStream is, final java.io.OutputStream ros) throws Exception {
		final DataOutputStream os = new DataOutputStream(ros);
		
		boolean hasDownload = false;
		boolean endedWithNormal = true;
		boolean hasNext = true;
		
		InputStream fis = null;

		byte[] bufHeader = new byte[17];
		byte[] ackHeader = new byte[10];

		// Starts the sending session with the 'S' side of the notifications, as recvLPFTP does
		// with 'C'.
		notifyLisenter_.ezPreNotify(pm, 'S', true, "0");
		
		// Read before the loop; each branch below either ends the session or reads the next
		// command byte before looping again.
		int _command = is.read();
		
		// Link files are only counted as pending downloads when the setting allows them and the
		// device is on Wi-Fi or running a Wi-Fi hotspot.
		boolean canCheckSubLink = false;
		if (NMConfiguration.getInstance(context_).allowSFUploadLink()) {
			if (NetUtils.isWifiConnected(context_) || 
					NetUtils.getWifiAPState(context_)==NetUtils.WIFI_AP_STATE_ENABLED)
				canCheckSubLink = true;
		}
		
		Cursor c;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context_);
		do {
			// A closed stream (-1), the peer's error byte 2, or a bare 0x0B outside a file
			// transfer all end the session by exception.
			if (_command==-1) {
				throw new IOException("Cannot access files outside of sendLPFTP.");
			} else if (_command==2) {
				throw new IOException("Opponent is closed of sendLPFTP.");
			} else if (_command==0x16) {
				Log.d("LPFT", ">>>>: connection sync received");
				_command = is.read();
			} else if (_command==0x0B) {
				Log.d("LPFT", ">>>>: connection end");
				throw new IOException("Command 0x0B recved. Session close forcelly.");
				
			} else if (_command==TRS_DATA_REQ) {
				// The command byte is already consumed, so the 17 bytes read here are the id, the
				// offset and the more-requests flag.
				readBuffer(is, bufHeader);
				pm.fileSid = ByteUtils.Bytes2Long(bufHeader);
				pm.offset = ByteUtils.Bytes2Long(bufHeader, 8);
				
				if (bufHeader[16]>0) {
					hasNext = true;
				} else {
					hasNext = false;
				}
				
				try {
					File f = null;
					// The download flag is recomputed on every request from the history table,
					// falling back to the -44 query only when nothing else is waiting; it rides on
					// byte 9 of each reply.
					c = dba.getFIFOSHistory(1, pm.udpk, null, false);				
					if (c.getCount()>0) hasDownload = true;
					else hasDownload = false;
					c.close();
					
					if (!hasDownload&&canCheckSubLink) {
						//내가 상대에게 받아야 할 파일에 내가 접속하는 상대에 대한 링크파일이 있는지 확인
						c = dba.fetchSHistory(-44, pm.udpk);
						if (c.getCount()>0) hasDownload = true;
						else hasDownload = false;
						c.close();
					} 
					
					// Element 0 is the stored path, element 1 the registration time, element 2 the
					// validity; a null path means no matching record.
					String[] filePathNTime = dba.getSFilePathNTimeBySID(pm.udpk, pm.fileSid, pm.validity);
					if (filePathNTime[0]==null) {
						ackHeader[0] = ERR_FILE_NOT_FOUND;
						ackHeader[9] = (byte)(hasDownload?1:0);
						os.write(ackHeader);
						os.flush();
						
						if (!hasNext) break;
						_command = is.read();
						continue;
					}
					
					// The member's validity is replaced by the stored value here, and the swap at
					// the end uses it to choose which files to request back.
					pm.fileRegTime = Long.parseLong(filePathNTime[1]);
					pm.validity = ToolTip.getIntValue(filePathNTime[2]);
					// A validity 0 entry is refused as missing when the upload-link setting is
					// off, and as an invalid sub-request when Wi-Fi is not connected.
					if (pm.validity==0) {
						if (!NMConfiguration.getInstance(context_).allowSFUploadLink()) {
							ackHeader[0] = ERR_FILE_NOT_FOUND;
							ackHeader[9] = (byte)(hasDownload?1:0);
							os.write(ackHeader);
							os.flush();
							
							if (!hasNext) break;
							_command = is.read();
							continue;
						}
						if (!NetUtils.isWifiConnected(context_)) {
							ackHeader[0] = ERR_INVALID_SUBREQ;
							ackHeader[9] = (byte)(hasDownload?1:0);
							os.write(ackHeader);
							os.flush();
							
							if (!hasNext) break;
							_command = is.read();
							continue;
						}
					}
					
					// When the stored path no longer exists, its directory part is stripped and
					// the rest is rebuilt under getFileReadDirPath; buildSafeFile's IOException
					// for a path outside that directory is not caught here and leaves the method.
					f = new File(filePathNTime[0]);
					if (!f.exists()) {
						File dirPath = getFileReadDirPath(filePathNTime[0]);
						filePathNTime[0] = filePathNTime[0].replace(dirPath.getAbsolutePath(), "");
						f = buildSafeFile(dirPath, filePathNTime[0], false);
					}
					
					pm.fileName = f.getName();
					fileSize = pm.fileSize = f.length();
					
					// Nothing lies past the requested offset, so ERR_NO_EXTRA_DATA is answered and
					// no data follows; this check also keeps fileSize above a non-negative offset
					// for the percentage division below.
					if (pm.fileSize<=pm.offset) {
						ackHeader[0] = ERR_NO_EXTRA_DATA;
						ackHeader[9] = (byte)(hasDownload?1:0);
						os.write(ackHeader);
						os.flush();
						
						if (!hasNext) break;
						_command = is.read();
						continue;
					}
					
					notifyLisenter_.ezPreNotify(pm, 'S', false, Long.toString(fileSize), f.getName());

					RandomAccessFile raf;
					try {
						// The ERR_OK reply must be fully written before any file data, since the
						// receiver reads exactly ten bytes and then treats everything after them
						// as file content.
						byte[] fsize = ByteUtils.LongToByte(pm.fileSize);
						byte[] sendBuf = new byte[10];
						int curTransRate = (int)(pm.offset*100/pm.fileSize);
						int nextTransRate = curTransRate+1;

						int readBytes=0;
						byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
						
						sendBuf[0]=ERR_OK;
						System.arraycopy(fsize, 0, sendBuf, 1, 8);
						sendBuf[9] = (byte)(hasDownload?1:0);
						os.write(sendBuf);
						os.flush();
						
						raf = new RandomAccessFile(f, "r");
						// The channel is positioned at the requested offset so only the missing
						// tail is sent; with offset 4096 the first byte sent is the file's 4097th.
						fis = new BufferedInputStream(Channels.newInputStream(raf.getChannel().position(pm.offset)), 8192);
						// Unlike the receiver, counting starts at the offset, so the loop ends
						// when transBytes reaches the file's full length.
						transBytes = pm.offset;
						// The 10 ms timeout lets the once-per-second read below return quickly
						// with SocketTimeoutException when the peer has sent nothing.
						_socket.setSoTimeout(10);
						try {
							long prevtime = System.currentTimeMillis();
							
							while ( transBytes< fileSize ) {
								readBytes=fis.read(buffer);
								if (readBytes==-1) break;
								
								if (readBytes>0) {
									os.write(buffer, 0, readBytes);
									transBytes+=readBytes;
									pm.transBytes += readBytes;
									
									curTransRate = (int)(transBytes*100/pm.fileSize);
									if (curTransRate>=nextTransRate && notifyLisenter_!=null) {
										notifyLisenter_.ezProcessNotify(pm, 'S', pm.fileSid, transBytes);
										nextTransRate = curTransRate+1;				
									}							
								} 

								// Reads and discards at most one incoming byte, such as the
								// receiver's keep-alive, so the input does not fill up during a
								// long send.
								if (System.currentTimeMillis()-prevtime>1000) {
									// 커맨드가 있을수 있으므로 nonblocking으로 읽는다.
									prevtime = System.currentTimeMillis();
									try {
										is.read();
									} catch (SocketTimeoutException e) {
									}
									pm.cmdTime = System.currentTimeMillis();
								}
							}
							os.flush();
							
						} catch (IOException e) {
							e.printStackTrace();
							Log.d("LPFT", "socket is closed!!! : "+transBytes+"/"+fileSize+", "+readBytes+", "+e.getMessage());
							endedWithNormal = false;
						}
						// Restores the normal timeout before waiting for the receiver's
						// acknowledgement, which can take longer than 10 ms.
						_socket.setSoTimeout(PunchClient.TCP_FILE_SOCKET_TIMEOUT);
						
						// Keep-alive bytes are skipped; 0x0B posts the completion notice; any
						// other positive byte or end of stream marks the session abnormal; a zero
						// byte leaves the loop with the state unchanged.
						if (transBytes>=fileSize) {
							while (true) {
								_command = is.read();
								if (_command>0) {
									if (_command==0x16) {
										pm.cmdTime = System.currentTimeMillis();
										continue;
									} else if (_command==0x0B) {
										TFTPReadRequestPacket itftp = new TFTPReadRequestPacket(null, pm.lpfpPort, 1, Long.toString(pm.fileSid), 1);
										itftp.setSentLength(transBytes);
										TFTPDataPacket otftp = new TFTPDataPacket(null, pm.lpfpPort, 0, null, (int)transBytes, 0);
										notifyLisenter_.ezPostNotify(pm, 'S', false, itftp, otftp, null, _parent!=null?_parent:this);
									} else {
										endedWithNormal = false;
									}
								}
								
								if (_command<0) {
									endedWithNormal = false;
								}
								break;
							}
							
						} else {
							endedWithNormal = false;
						}
						
						raf.close();
						// After an abnormal file or a request flagged as last, the loop stops and
						// the file handle is already closed.
						if (hasNext&&endedWithNormal) {
							_command = is.read();
						} else {
							break;
						}						
						
					} catch (Exception e) { 							
						e.printStackTrace();
						Log.e("LPFT", ">>>>: Exception="+e);
						if (os!=null) {
							os.write(2);
							os.flush();
						}
						
						TFTPPacket packet = new TFTPErrorPacket(null, 0, TFTPErrorPacket.UNDEFINED, e.getMessage());
						return packet;
					} finally {
						if(fis!=null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (FileNotFoundException e) {
					Log.e("LPFT", ">>>>: FileNotFoundException="+e);
					ackHeader[0] = ERR_FILE_NOT_FOUND;
					ackHeader[9] = (byte)(hasDownload?1:0);
					os.write(ackHeader);
					os.flush();
					
					if (!hasNext) break;
					_command = is.read();
					continue;
				}
				
			} else _command = is.read();
			
		} while (hasNext);
		
		// On a normal end with files waiting for us, this side turns receiver with the list for
		// the peer and the validity set by the last request; the methods can keep alternating in
		// nested calls.
		if (endedWithNormal&&hasDownload) {
			pm.fileSid = 0;
			ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(context_).getTransferFiles(pm.udpk, pm.validity);
			recvLPFTP(context_, pm, is, os, trFiles);
		} else {
			// The error byte 2 tells the peer this side stopped abnormally; a failure to send it
			// is ignored so the final notice is still posted.
			if (!endedWithNormal) {
				try {
					os.write(2);
					os.flush();
				} catch (Exception e) { }
			}
			notifyLisenter_.ezPostNotify(pm, 'S', true, null, null, null, _parent!=null?_parent:this);
		}
		return null;
	}
	
	/**
	 * Relay form of sendLPFTP: requests arrive as relay packets and replies and data go through
	 * pm.relayWorker.sendTcp, with the data rate throttled. The first read and the idle branches
	 * stop on force-exit or reconnect codes, while reads after a reply or after data also stop on
	 * a user halt; each stop returns null without notifications.
	 */
	protected TFTPPacket sendLPFTP(Context context_, final PHMember pm) throws Exception {
		RelayPacket rPacket;
		boolean hasDownload = false;
		boolean endedWithNormal = true;
		boolean hasNext = true;
		
		InputStream fis = null;

		byte[] bufHeader = new byte[17];
		byte[] ackHeader = new byte[10];

		notifyLisenter_.ezPreNotify(pm, 'S', true, "0");
		
		rPacket = new RelayPacket();
		
		// The first command is taken from this packet; later commands come from packets received
		// in the branches below.
		int retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
		if (retCode==PunchClient.RCMD_M_EXITFORCE||
				retCode==PunchClient.RCMD_M_RECONNECT) {
			return null;
		} else {
			int _command = rPacket.read();
			
			boolean canCheckSubLink = false;
			if (NMConfiguration.getInstance(context_).allowSFUploadLink()) {
				if (NetUtils.isWifiConnected(context_) || 
						NetUtils.getWifiAPState(context_)==NetUtils.WIFI_AP_STATE_ENABLED)
					canCheckSubLink = true;
			}
			
			Cursor c;
			MoimDBAdapter dba = MoimDBAdapter.getInstance(context_);
			do {
				if (_command==-1) {
					throw new IOException("Cannot access files outside of sendLPFTP.");
				} else if (_command==2) {
					throw new IOException("Opponent is closed of sendLPFTP.");
				} else if (_command==0x16) {
					Log.d("LPFT", ">>>>: connection sync received");
					retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
					if (retCode==PunchClient.RCMD_M_EXITFORCE||
							retCode==PunchClient.RCMD_M_RECONNECT)
						return null;
					_command = rPacket.read();
				} else if (_command==TRS_DATA_REQ) {
					rPacket.read(bufHeader);
					pm.fileSid = ByteUtils.Bytes2Long(bufHeader);
					pm.offset = ByteUtils.Bytes2Long(bufHeader, 8);
					
					if (bufHeader[16]>0) {
						hasNext = true;
					} else {
						hasNext = false;
					}
					
					try {
						File f = null;
						c = dba.getFIFOSHistory(1, pm.udpk, null, false);				
						if (c.getCount()>0) hasDownload = true;
						else hasDownload = false;
						c.close();
						
						if (!hasDownload&&canCheckSubLink) {
							//내가 상대에게 받아야 할 파일에 내가 접속하는 상대에 대한 링크파일이 있는지 확인
							c = dba.fetchSHistory(-44, pm.udpk);
							if (c.getCount()>0) hasDownload = true;
							else hasDownload = false;
							c.close();
						} 
						
						String[] filePathNTime = dba.getSFilePathNTimeBySID(pm.udpk, pm.fileSid, pm.validity);
						if (filePathNTime[0]==null) {
							ackHeader[0] = ERR_FILE_NOT_FOUND;
							ackHeader[9] = (byte)(hasDownload?1:0);
							pm.relayWorker.sendTcp(ackHeader, true);
							
							if (!hasNext) break;
							retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
							if (retCode==PunchClient.RCMD_M_EXITFORCE||
									retCode==PunchClient.RCMD_M_RECONNECT||
									retCode==PunchClient.RCMD_P_HALTEDBYUSER)
								return null;				
								
							_command = rPacket.read();
							continue;
						}
						
						pm.fileRegTime = Long.parseLong(filePathNTime[1]);
						pm.validity = ToolTip.getIntValue(filePathNTime[2]);
						if (pm.validity==0) {
							if (!NMConfiguration.getInstance(context_).allowSFUploadLink()) {
								ackHeader[0] = ERR_FILE_NOT_FOUND;
								ackHeader[9] = (byte)(hasDownload?1:0);
								pm.relayWorker.sendTcp(ackHeader, true);
								
								if (!hasNext) break;
								
								retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
								if (retCode==PunchClient.RCMD_M_EXITFORCE||
										retCode==PunchClient.RCMD_M_RECONNECT||
										retCode==PunchClient.RCMD_P_HALTEDBYUSER)
									return null;				
	
								_command = rPacket.read();
								continue;
							}
							if (!NetUtils.isWifiConnected(context_)) {
								ackHeader[0] = ERR_INVALID_SUBREQ;
								ackHeader[9] = (byte)(hasDownload?1:0);
								pm.relayWorker.sendTcp(ackHeader, true);
								
								if (!hasNext) break;
								
								retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
								if (retCode==PunchClient.RCMD_M_EXITFORCE||
										retCode==PunchClient.RCMD_M_RECONNECT||
										retCode==PunchClient.RCMD_P_HALTEDBYUSER)
									return null;				
								
								_command = rPacket.read();
								continue;
							}
						}
						
						f = new File(filePathNTime[0]);
						if (!f.exists()) {
							File dirPath = getFileReadDirPath(filePathNTime[0]);
							filePathNTime[0] = filePathNTime[0].replace(dirPath.getAbsolutePath(), "");
							f = buildSafeFile(dirPath, filePathNTime[0], false);
						}
						
						pm.fileName = f.getName();
						fileSize = pm.fileSize = f.length();
						
						if (pm.fileSize<=pm.offset) {
							ackHeader[0] = ERR_NO_EXTRA_DATA;
							ackHeader[9] = (byte)(hasDownload?1:0);
							pm.relayWorker.sendTcp(ackHeader, true);
							
							if (!hasNext) break;
							
							retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
							if (retCode==PunchClient.RCMD_M_EXITFORCE||
									retCode==PunchClient.RCMD_M_RECONNECT||
									retCode==PunchClient.RCMD_P_HALTEDBYUSER)
								return null;				

							_command = rPacket.read();
							continue;
						}
						
						notifyLisenter_.ezPreNotify(pm, 'S', false, Long.toString(fileSize), f.getName());

						RandomAccessFile raf;
						try {
							byte[] fsize = ByteUtils.LongToByte(pm.fileSize);
							byte[] sendBuf = new byte[10];
							int curTransRate = (int)(pm.offset*100/pm.fileSize);
							int nextTransRate = curTransRate+1;

							int readBytes=0;
							byte[] buffer = new byte[pm.relayWorker.getDataBufferSize()];
							
							sendBuf[0]=ERR_OK;
							System.arraycopy(fsize, 0, sendBuf, 1, 8);
							sendBuf[9] = (byte)(hasDownload?1:0);
							pm.relayWorker.sendTcp(sendBuf, true);
							
							raf = new RandomAccessFile(f, "r");
							fis = new BufferedInputStream(Channels.newInputStream(raf.getChannel().position(pm.offset)), pm.relayWorker.getDataBufferSize());
							transBytes = pm.offset;
							_socket.setSoTimeout(10);
							try {
								// Target pause per chunk in whole seconds of relay throughput,
								// computed with integer division: a 8192-byte buffer at 4096 bytes
								// per second gives 2 * 1000 = 2000 ms, while a limit above the
								// buffer size gives 0 and no pause. A limit of 0 throws
								// ArithmeticException, caught by the handler below.
								long sleepMillis = pm.relayWorker.getDataBufferSize()/pm.relayWorker.getLimitBytesPerSecond()*1000L;
								
								long prevtime = System.currentTimeMillis();
								long chkT = System.currentTimeMillis();
								while ( transBytes< fileSize ) {
									readBytes=fis.read(buffer);
									if (readBytes==-1) break;
									
									if (readBytes>0) {
										pm.relayWorker.sendTcp(buffer, 0, readBytes, true);
										transBytes+=readBytes;
										pm.transBytes += readBytes;
										
										curTransRate = (int)(transBytes*100/pm.fileSize);
										if (curTransRate>=nextTransRate && notifyLisenter_!=null) {
											notifyLisenter_.ezProcessNotify(pm, 'S', pm.fileSid, transBytes);
											nextTransRate = curTransRate+1;				
										}							
									} 

									if (System.currentTimeMillis()-prevtime>1000) {
										// 커맨드가 있을수 있으므로 nonblocking으로 읽는다.
										prevtime = System.currentTimeMillis();
										// After each poll the pause is recomputed from the size of
										// the last read, with the same integer division.
										sleepMillis = readBytes/pm.relayWorker.getLimitBytesPerSecond()*1000L;
										try {
											// Takes one pending relay packet and consumes its
											// first byte; a timeout is only logged and sending
											// goes on.
											retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
											if (retCode==PunchClient.RCMD_M_EXITFORCE||
													retCode==PunchClient.RCMD_M_RECONNECT||
													retCode==PunchClient.RCMD_P_HALTEDBYUSER)
												return null;				
											
											rPacket.read();
										} catch (SocketTimeoutException e) {
											e.printStackTrace();
										}
										pm.cmdTime = System.currentTimeMillis();
									}

									// Sleeps only for the part of the target pause not already
									// spent since the previous chunk, so slow reads or polls are
									// not slowed further.
									long diffT = System.currentTimeMillis() - chkT; 
									if (sleepMillis>diffT)
										Thread.sleep(sleepMillis-diffT);
									chkT = System.currentTimeMillis();
								}
							} catch (IOException e) {
								e.printStackTrace();
								Log.d("LPFT", "socket is closed!!! : "+transBytes+"/"+fileSize+", "+readBytes+", "+e.getMessage());
								endedWithNormal = false;
							}
							_socket.setSoTimeout(PunchClient.TCP_FILE_SOCKET_TIMEOUT);
							
							if (transBytes>=fileSize) {
								// Keep-alive packets are skipped while packets keep arriving with
								// data; 0x0B posts the completion notice and any other byte marks
								// the session abnormal.
								do {
									retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
									if (retCode==PunchClient.RCMD_M_EXITFORCE||
											retCode==PunchClient.RCMD_M_RECONNECT||
											retCode==PunchClient.RCMD_P_HALTEDBYUSER)
										return null;				
									_command = rPacket.read();
									if (_command==0x16) {
										pm.cmdTime = System.currentTimeMillis();
                                    } else if (_command==0x0B) {
                                        TFTPReadRequestPacket itftp = new TFTPReadRequestPacket(null, pm.lpfpPort, 1, Long.toString(pm.fileSid), 1);
                                        itftp.setSentLength(transBytes);
                                        TFTPDataPacket otftp = new TFTPDataPacket(null, pm.lpfpPort, 0, null, (int)transBytes, 0);
                                        notifyLisenter_.ezPostNotify(pm, 'S', false, itftp, otftp, null, _parent!=null?_parent:this);
                                        break;
                                    } else {
                                        endedWithNormal = false;
                                        break;
                                    }
								} while (rPacket.getData()!=null);								
							} else {
								endedWithNormal = false;
							}
							
							raf.close();
							if (hasNext&&endedWithNormal) {
								retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
								if (retCode==PunchClient.RCMD_M_EXITFORCE||
										retCode==PunchClient.RCMD_M_RECONNECT||
										retCode==PunchClient.RCMD_P_HALTEDBYUSER)
									return null;				
								_command = rPacket.read();
							} else {
								break;
							}						
							
						} catch (Exception e) { 							
							e.printStackTrace();
							Log.e("LPFT", ">>>>: Exception="+e);
							// As in the direct form, the error byte goes to the peer and an
							// UNDEFINED error packet is returned without the final notice.
							pm.relayWorker.sendTcp(2, true);
							
							TFTPPacket packet = new TFTPErrorPacket(null, 0, TFTPErrorPacket.UNDEFINED, e.getMessage());
							return packet;
						} finally {
							if(fis!=null) {
								try {
									fis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					} catch (FileNotFoundException e) {
						Log.e("LPFT", ">>>>: FileNotFoundException="+e);
						ackHeader[0] = ERR_FILE_NOT_FOUND;
						ackHeader[9] = (byte)(hasDownload?1:0);
						pm.relayWorker.sendTcp(ackHeader, true);
						
						if (!hasNext) break;
						retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
						if (retCode==PunchClient.RCMD_M_EXITFORCE||
								retCode==PunchClient.RCMD_M_RECONNECT||
								retCode==PunchClient.RCMD_P_HALTEDBYUSER)
							return null;				
						
						_command = rPacket.read();
						continue;
					}
					
				} else {
					// Unknown commands are skipped by receiving the next relay packet.
					retCode = pm.relayWorker.receiveDataOnlyTarget(rPacket);
					if (retCode==PunchClient.RCMD_M_EXITFORCE||
							retCode==PunchClient.RCMD_M_RECONNECT)
					return null;
					_command = rPacket.read();
				}
				
			} while (hasNext);
		}
		
		// Same swap rule as the direct form, continuing with the relay receiver.
		if (endedWithNormal&&hasDownload) {
			pm.fileSid = 0;
			ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(context_).getTransferFiles(pm.udpk, pm.validity);
			recvLPFTP(context_, pm, trFiles);
		} else {
			if (!endedWithNormal) {
				try {
					pm.relayWorker.sendTcp(2, true);
				} catch (Exception e) { }
			}
			notifyLisenter_.ezPostNotify(pm, 'S', true, null, null, null, _parent!=null?_parent:this);
		}
		return null;
	}
	
	/**
	 * Resolves fileName under serverDirectory and throws IOException when the canonical result is
	 * not below it, so a name such as "../x" is rejected.
	 */
	protected File buildSafeFile(File serverDirectory, String fileName, boolean createSubDirs) throws IOException {
	 	// Don't allow access to files outside the root.
		File temp = new File(serverDirectory, fileName);
		// Canonical form removes "." and ".." parts and follows links before the containment
		// check.
		temp = temp.getCanonicalFile();
		if (!isSubdirectoryOf(serverDirectory, temp)) {
			throw new IOException("Cannot access files outside of tftp server root.");
		} 
		return temp;
	}
	
	/**
	 * Walks up the child's parent chain one level per call, returning true on a parent equal to
	 * the given directory and false once the root is passed; File.equals compares path strings, so
	 * the two paths must be written in the same form to match.
	 */
	protected boolean isSubdirectoryOf(File parent, File child) {
		File childsParent = child.getParentFile();
	    if (childsParent == null)
	      return false;
	    if (childsParent.equals(parent))
	      return true;	    
	    return isSubdirectoryOf(parent, childsParent);
	}
	
	/**
	 * Directory under which a stored path is rebuilt when it no longer exists as stored.
	 */
	abstract protected File getFileReadDirPath(String filePath);
	
	/**
	 * byte[]의 데이터 사이즈가 큰 경우 socket의 데이터 사이즈가 크면 1024바이트 이하로만 읽어지는 경우가 있다.
	 * */
	private int readBuffer(InputStream in, byte[] buffer) throws Exception{
		int length = buffer.length;
		int readed_size = 0;
		
		int rsize = -1;
		
		// Keeps reading until the buffer is full, since one read can return fewer bytes than
		// asked; a zero or negative read stops early and leaves the rest unfilled.
		while(readed_size < buffer.length){
			int reading_size = buffer.length - readed_size;
			rsize = in.read(buffer, readed_size, reading_size);
			
			if(rsize <= 0){
				break;
			}
			readed_size += rsize;
		}
		
		// Returns -1 only when the stream ended before any byte arrived; a partial fill returns
		// the count read.
		if(rsize == -1 && readed_size == 0){
			//끝났음. SocketClosed되었음
			readed_size = -1;
		}
		
		return readed_size;
	}
	
	/**
	 * Sends the message's bytes in the platform default charset through PunchClient.sendTCPEnc on
	 * the member's punch-server stream.
	 */
	protected void sendPunchServer(PHMember pm, String sendMsg) throws Exception{
		PunchClient.sendTCPEnc(pm.toTCPOS, sendMsg.getBytes());
	}
	
	/**
	 * Stream and command kept from the last sendPunchCMDLocalPort call.
	 */
	private java.io.BufferedOutputStream _tos;
	private String _lPunchCmd;
	
	/**
	 * Substitutes the local port into the command and sends it to tos, either on the caller's
	 * thread or on a new thread; a null command does nothing and send failures are only printed.
	 */
	public void sendPunchCMDLocalPort(java.io.BufferedOutputStream tos, int port, String lPunchCmd, boolean bDirect) {
		if (lPunchCmd!=null) {
			_tos = tos;
			// Every literal "$PORT" is replaced, so "LP $PORT" with port 5000 becomes "LP 5000".
			_lPunchCmd = lPunchCmd.replaceAll("\\$PORT", Integer.toString(port));
			if (bDirect) {
				try {
					PunchClient.sendTCPEnc(_tos, _lPunchCmd.getBytes());
				} catch (Exception e) { e.printStackTrace(); }
			} else {
				// The thread sends _tos and _lPunchCmd as they are when started; it clears both
				// fields afterwards.
				final java.io.BufferedOutputStream threadTos = _tos;
				final String threadCmd = _lPunchCmd;
				new Thread() {
					public void run() {
						try {
							PunchClient.sendTCPEnc(threadTos, threadCmd.getBytes());
						} catch (Exception e) { e.printStackTrace(); }
						// The fields are cleared after the send even when it failed, which can
						// also clear values a later call stored meanwhile.
						_tos = null;
						_lPunchCmd = null;
					}
				}.start();				
			}
			
		}
	}
}

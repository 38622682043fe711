package com.melrenia.punch;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.SHistoryItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.PRSRule;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionHandler;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPServer;
import org.apache.commons.net.tftp.TFTPSynPacket;

public class PunchClient implements Runnable, RejectedExecutionHandler {
	byte[] _synMsg;
	byte[] _synBigMsg;
	private Context _context;

	private class punchSvrCommand {
		public String _cmd;
		public char _cmdChar;
		public String []_cmdToken;
		public long _reqTime;
		public punchSvrCommand() { this._reqTime = System.currentTimeMillis(); }
		public punchSvrCommand(char cmdchar, String []toks) { 
			this._cmdChar = cmdchar;
			this._cmdToken = toks;
			this._reqTime = System.currentTimeMillis();
		}
	}

	private class UDPJobWorker extends PunchJobWorker implements Runnable {
		FileReceivingClient _tcpFRC;
		FileReceivingServer _tcpFRS;
		FileSendingServer _tcpFSS;
		
		TFTPClient _tftpC;
		TFTPServer _tftpS;

		PeerWorker _peerWorker[] = new PeerWorker[4];

		private PHMember    _punchedMember = null;
		boolean _isReverse= false;

		private boolean bShutdownWorker = false;

		private int tcp_io(punchSvrCommand command) throws Exception {
			int ret = 0;

			BannerManager.getInstance(_context).notify(9, 0L, 
					_context.getString(R.string.lb_punch_step_1), 0);

			if(command._cmdChar == '@' || command._cmdChar == '2'){
				//punch 명령
				ret = punch(_punchedMember, command, PRSRule.FileOwnerAccessable.AccessableNotDefined);
				if(ret != 0){
					bShutdownWorker = true;
					ret = 2;
				}
				else ret = 10;
			} 
			else if(command._cmdChar == '*' || command._cmdChar == '~' || command._cmdChar == '^' 
					|| command._cmdChar == '('){
				//연결요청
				PHMember pm = get_correspondent_address(_punchedMember, command);
				if(pm == null){
					// With no correspondent but a member already punched with '@', returns 10 to
					// wait for another command instead of denying with 1.
					if (_punchedMember != null && _punchedMember.punchedChar == '@') {
						Log.e("punch", "punch wait other command");
						ret = 10;  //다른 punch명령을 기다려 본다.
					} else  {
						Log.e("punch", "punch denied");
						ret = 1;
					}
				} else {
					_punchedMember = pm;
					// A member with version above 0 returns 10 without transferring here.
					if(_punchedMember.version > 0) ret = 10;
					else if(_punchedMember.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirect 
							|| _punchedMember.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirectByServer){
						//구성원이 서로 접속이 보장된다. holepunching 과정을 생략하고 file 통신을 한다.
						_punchedMember.transStatus = 2;
						_punchedMember.cmdTime = System.currentTimeMillis();
						
						try {
							if (_punchedMember.punchedCharFirst == '*') {
								ret = startFileSendClientLPFP(null, _punchedMember, 0, this);
							}
							else {
								ret = startFileRecvServerLPFP(_punchedMember, 0, 
										getInternalPortInfo(_punchedMember.udpk), 0);
							}
							// Results 32 and 1 count as success (0). Anything else shuts the
							// worker down and returns 2. With execution type 0,
							// startFileRecvServerLPFP returns 0, so that path always reaches the
							// shutdown branch.
							if(ret != 32) {
								if(ret == 1) ret = 0;
								else {
									bShutdownWorker = true;
									ret = 2;
								}
							} else ret = 0;
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
					else if( _punchedMember.punchedChar == ')'){
						_punchedMember.transStatus = 2;
						_punchedMember.cmdTime = System.currentTimeMillis();
						try{
							startFileSendServerLPFP(_punchedMember, 0, getInternalPortInfo(_punchedMember.udpk), 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else if( _punchedMember.punchedChar == '^'){
						_punchedMember.transStatus = 2;
						_punchedMember.cmdTime = System.currentTimeMillis();
						try{
							ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(_punchedMember.udpk, _punchedMember.validity);

							_tcpFRC = new FileReceivingClient(_context,
									_punchedMember.addrs[_punchedMember.conType], _punchedMember.lpfpPort, this, 0);
							_tcpFRC.setSocketTimeout(24000);
							_tcpFRC.start(_punchedMember, null, false, false, trFiles, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						boolean bCheckFSS = false;
						if(_punchedMember.punchedChar == '~' || _punchedMember.punchedCharFirst == '@'){
							if(_punchedMember.punchedCharFirst == '@'){
								// When a TCP server answers on lpfpPort within 3 s, files are
								// received over it and UDP punching is skipped.
								if(_punchedMember.lpfpPort > 0 ){
									//lpfpPort로 TCP 서버 확인 -> 있으면 수신 후 리턴
									Socket socket = PunchTools.checkTCPServer(_punchedMember, null, 0, 3000);
									if (socket != null) {
										try{
											startFileRecvClientLPFP(socket, _punchedMember, 0, this);
										} catch (Exception e) {
											e.printStackTrace();
										}
										return 0;
									}
								}
								else if(_punchedMember.punchedChar == '~'){
									ret = punchPRNotDefined(_punchedMember, true);
									if(ret != 0){
										bShutdownWorker = true;
										return 2;
									}
								}
							}
						}
						else {
							//1. tcp 연결 시도 , 2. udp를 이용한 접속.
							bCheckFSS = true;
							if(_punchedMember.punchedCharFirst != '@' && _punchedMember.punchedChar == '*'){
								ret = punchPRNotDefined(_punchedMember, false);
								if(ret != 0){
									bShutdownWorker = true;
									return 2;
								}
							}
							//tcp접속 시도.
							try {
								// Exceptions from the TCP attempt are swallowed so the UDP path
								// below still runs.
								if(pm.lpfpPort > 0 && startFileSendClientLPFP(null, _punchedMember, 0, this) == 1)return 0;
							} catch (Exception e) {
								
							}
						}
						if(true) { 
							int synCnt = 0;
							_punchedMember.conType = 1;
							boolean bSynRecved = false;
							// If worker slot 2 is still punching and has no SYN yet, this blocks
							// until something notifies on that worker, then takes its result.
							if (_peerWorker[2] != null) {
								if (_peerWorker[2].isWorking()) {
									if (!_peerWorker[2]._recvSYN) {
										synchronized (_peerWorker[2]) {
											_peerWorker[2].wait();
										}
									}
								}
								bSynRecved = _peerWorker[2]._recvSYN;
							} else {								
								// In reverse mode only the second attempt runs, with the flag
								// opposite to the first attempt's.
								if(!_isReverse) {
									if(_punchedMember.punchedCharFirst != '@'){
										bSynRecved = checkUDPHolePunching(false);
									} else {
										bSynRecved = checkUDPHolePunching(true);
									}
								}

								if(!bSynRecved){
									if(_punchedMember.punchedCharFirst != '@'){
										bSynRecved = checkUDPHolePunching(true);
									} else {
										bSynRecved = checkUDPHolePunching(false);
									}
								}
							}
							
							// Clears slot 2 so a later round punches afresh instead of reusing the
							// old worker.
							_peerWorker[2] = null; 
							if (bSynRecved) synCnt = 1;
							if (synCnt > 0) {
								// Only the worker that wins for this udpk runs TFTP. A losing
								// worker stops its TCP sending server.
								if(PunchClient.this.setWinner(_punchedMember.udpk, this)){
									startUDPTFTP(bCheckFSS, this);
								} else {
									if(bCheckFSS && _tcpFSS != null) {
										_tcpFSS.halt();
										_tcpFSS = null;
									}
								}
							} 
							else if(_punchedMember != null){
								if(bCheckFSS && _tcpFSS != null) {
									_tcpFSS.halt();
									_tcpFSS = null;
								}
								if(synCnt <= 0){
									// The first failure switches to reverse mode and returns 20. A
									// failure while already reversed goes to checkFailedPunch.
									if(_isReverse){
										checkFailedPunch();
									} else {
										//reset punch port .., reverse punch.
										_isReverse = true;
										try { 
											// Dropping the socket and port makes
											// checkUDPHolePunching open a new DatagramSocket on
											// the next try.
											if(_punchedMember.socket != null) _punchedMember.socket.close(); 
											_punchedMember.socket  = null;
										} catch (Exception ignore) {}
										_punchedMember.port = 0;
										if(_punchedMember.punchedCharFirst == '@'){
											_punchedMember.cmdTime = System.currentTimeMillis();
											ret = 20;
										}
										else { 
											punchPRNotDefined(_punchedMember, true);
											ret = 20; 
											_punchedMember.cmdTime = System.currentTimeMillis();
										}
									}
								}
							}
						}
					}
				}
			}
			return ret;
		}
		
		/**
		 * Sends up to 10 rounds of three _synMsg plus one packet whose first byte is 22, stopping
		 * at the first accepted reply. A socket made here gets a 500 ms timeout, so the receive
		 * waits add up to about 5 s (10 × 500 ms) before giving up.
		 */
		public boolean checkUDPHolePunching(boolean bRecv) throws Exception {
			DatagramSocket dsoc = _punchedMember.socket;
			boolean bSynRecved = false;

			if(dsoc == null || dsoc.isClosed()) { 
				dsoc = new DatagramSocket();
				dsoc.setSoTimeout(500); 
				_punchedMember.socket = dsoc;
			}		
			
			int maxFR = 10;
			while(maxFR > 0){
				_synBigMsg[0] = 22;
				DatagramPacket packet = new DatagramPacket(_synBigMsg, _synBigMsg.length, _punchedMember.addrs[_punchedMember.conType], _punchedMember.port);
				correspond(_punchedMember, dsoc, _synMsg);
				correspond(_punchedMember, dsoc, _synMsg);
				correspond(_punchedMember, dsoc, _synMsg);
				dsoc.send(packet);
				
				byte b = recvUDPSYN(dsoc);
				if (b == 22) {
					_punchedMember.transStatus = 2;
					_punchedMember.cmdTime = System.currentTimeMillis();
					// Answers once more after a SYN arrives, so the peer also gets a packet
					// through the now-open mapping.
					correspond(_punchedMember, dsoc, _synMsg); 	
					dsoc.send(packet);
					bSynRecved = true;
					break;
				}
				maxFR--;
			}
			return bSynRecved;
		}

		/**
		 * Returns the whole 1024-byte buffer, not trimmed to the received length, or null on any
		 * error.
		 */
		public byte[] recvUDP(DatagramSocket socket)
		{
			byte[] retData = null;
			byte[] receiveData = new byte[1024];
			try {
				DatagramPacket receivePacket =
						new DatagramPacket(receiveData, receiveData.length);
				socket.receive(receivePacket);
				retData = receivePacket.getData();
			} catch (SocketException se) {
			} catch (IOException eio) {
			}
			return retData;
		}

		public byte recvUDPSYN(DatagramSocket socket)
		{
			byte retData = 0;
			byte[] receiveData = new byte[1024];
			try {
				DatagramPacket receivePacket =
						new DatagramPacket(receiveData, receiveData.length);
				socket.receive(receivePacket);
				byte[] data = receivePacket.getData();
				// Accepts a 22 marker or a packet starting with 0 followed by 1 or 11. Its source
				// address and port overwrite addrs[1] and port, so later sends follow the address
				// the peer was actually seen from.
				if(data[0] == 22 || (data[0] == 0  && (data[1] == 1 || data[1] == 11)) ){
					_punchedMember.addrs[1] = receivePacket.getAddress();
					_punchedMember.port = receivePacket.getPort();
					_punchedMember.have_address = 1;
					retData = 22;
					
					// A packet starting 0,1 carries a TFTP read-request opcode. It is kept so
					// startFileSendServerUDP can serve it, because it will not be received again.
					if(data[0] != 22) _punchedMember.rrq_pakcet = receivePacket;
				}

			} catch (SocketException se){
				Log.e("punch","recvUDPSYN:"+se);
				retData = -1;
			} catch (IOException eio){
				Log.e("punch","recvUDPSYN:"+eio);
			}
			return retData;
		}

		private int startFileRecvServerLPFP(PHMember pm, int thrdExecType, String send2PunchServer, int priority) throws Exception {
			_tcpFRS = new FileReceivingServer(_context, pm, priority, this);
			_tcpFRS.setSocketTimeout(5000);
			// Type 0 blocks through accept and transfer and always returns 0. Any other type runs
			// in a thread and returns its port, or 0 after closing when no port was bound.
			if(thrdExecType == 0 ){
				try{
					_tcpFRS.accept(send2PunchServer);
					long targetUdpk = pm.udpk;
					ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(targetUdpk, pm.validity);
					_tcpFRS.start(trFiles);
				}catch(SocketException so){
					so.printStackTrace();
				} finally {
					_tcpFRS = null;
				}
			} else {
				long targetUdpk = pm.udpk;
				ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(targetUdpk, pm.validity);
				_tcpFRS.startThreadRun(trFiles);
				if(_tcpFRS.getPort() != 0) return _tcpFRS.getPort();
				_tcpFRS.close(); _tcpFRS = null;
			}
			return 0;
		}

		private int startFileSendServerLPFP(PHMember pm, int execType, String sendPunchInfo, int priority) throws Exception {
			String extSDCardPath = null;
			File extDir = null;
			if (extSDCardPath != null) {
				extDir = new File(extSDCardPath);
			}
			int port = 0;
			_tcpFSS = new FileSendingServer(_context, 
					Environment.getExternalStorageDirectory(), 
					extDir, pm, priority, this);
			_tcpFSS.setSocketTimeout(5000);
			// Type 0 blocks and returns 0. Otherwise a positive port is returned and _tcpFSS is
			// kept so it can be halted later.
			if(execType == 0){
				_tcpFSS.start(sendPunchInfo);
				_tcpFSS = null;
				return 0;
			} 
			else {
				try {
					port = _tcpFSS.startThreadRun();
					if(port > 0) return port;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(port <= 0) _tcpFSS = null;
				}
			}
			return port;
		}

		private void startUDPTFTP(boolean bCheckFSS, PunchWorker pWorker) {
			_punchedMember.punchWorker = pWorker;
			_punchedMember.transStatus = 2;
			_punchedMember.cmdTime = System.currentTimeMillis();

			// UDP has won, so a parallel TCP sending server is stopped for members with version 0
			// or below.
			if(_punchedMember.version <= 0 && bCheckFSS && _tcpFSS != null){
				_tcpFSS.halt(); _tcpFSS = null; 
			}
			// The '@' side receives first, then uploads if there are pending type 2 history
			// entries. The other side serves first, then receives if type 1 entries exist.
			if(_punchedMember.punchedCharFirst == '@'){
				try{
					startFileRecvClientUDP(_punchedMember);
					// 자신이 업로드할 파일이 있으면 조사후 업로드 
					Cursor c = MoimDBAdapter.getInstance(_context).getFIFOSHistory(2, _punchedMember.udpk, null, false);
					if(c.getCount() > 0) startFileSendServerUDP(_punchedMember, false);
					c.close();

				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// Notification is sent even when the transfer throws.
					ezPostNotify(_punchedMember, 'C', true, null, null, null, pWorker != null ? pWorker: this);
					_tftpC = null;
				}
			} else {
				try {
					boolean hasDownload = false;
					Cursor c = MoimDBAdapter.getInstance(_context).getFIFOSHistory(1, _punchedMember.udpk, null, false);
					if(c.getCount() > 0) hasDownload = true;
					c.close();

					startFileSendServerUDP(_punchedMember, hasDownload);
					if (hasDownload) startFileRecvClientUDP(_punchedMember);
					ezPostNotify(_punchedMember, 'S', true, null, null, null, 
							pWorker != null ? pWorker: this);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(_tftpS != null) _tftpS.shutdown();
					_tftpS = null;
				}
			}
		}

		private void startFileSendServerUDP(PHMember pm, boolean hasDownload) throws Exception {			
			String extSDCardPath = null;
			File extDir = null;
			if (extSDCardPath != null) {
				extDir = new File(extSDCardPath);
			}
			TFTP serverTftp_ = new TFTP();
			TFTPPacket tftpPacket = null;

			// TFTP runs over the hole-punched socket itself, because only that local port is known
			// to pass the peer's NAT.
			serverTftp_.setRawSocket(pm.socket);
			try {
				boolean bFirst = true;
				boolean shutdownServer = false;
				serverTftp_.beginBufferedOps();
				int failTry = 0;
				while (!shutdownServer) {
					serverTftp_.setSoTimeout(1000);
					// A stored read request is served before anything new is received.
					if(pm.rrq_pakcet != null){
						tftpPacket = TFTPPacket.newTFTPPacket(pm.rrq_pakcet);
						pm.rrq_pakcet = null;
					} else {
						try {
							tftpPacket = serverTftp_.receive();
						} catch (SocketTimeoutException e) { 
							e.printStackTrace(); 
							failTry++;
							// Counts consecutive 1 s timeouts, reset by any packet. More than 6
							// (about 7 s idle) ends serving with an 'S' notification.
							if(failTry > 6) {
								ezPostNotify(pm, 'S', true, null, null, null, this);
								break;
							}
						}
					}
					if(tftpPacket != null){
						failTry = 0;
						// SYN packets are punching traffic and are skipped. Every other packet
						// gets its own TFTPServer, and bFirst is true only for the first of them.
						if(!(tftpPacket instanceof TFTPSynPacket)){
							if(tftpPacket instanceof TFTPReadRequestPacket) {
								TFTPReadRequestPacket trrp = (TFTPReadRequestPacket) tftpPacket;
								if (trrp.getMode() == 2) {
								}
							}
							_tftpS = new TFTPServer(
									Environment.getExternalStorageDirectory(), 
									Environment.getExternalStorageDirectory(),
									extDir,
									extDir, pm,
									TFTPServer.ServerMode.GET_AND_PUT, null, null, _context, this);
							// A true result from sendFiles ends the session.
							if(_tftpS.sendFiles(tftpPacket, hasDownload, bFirst)) { 
								break;
							}
							bFirst = false;
						}
						tftpPacket = null;
					}
				}
			} catch (Exception e) {
				Log.e("TFTP", "Exception: " + e);
			}
			if(_tftpS != null) _tftpS.shutdown();
			_tftpS = null;
		}
	}

}

package com.melrenia.punch;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.SHistoryItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionHandler;

public class PunchClient implements Runnable, RejectedExecutionHandler {

	String myaddrs_int;
	private Object _relaySingleStatLock = new Object();
	private Context _context;
	private RelayJobWorker _relayJobWorker = null;
	private PunchWorker _winnerWorker;
	
	
	public class RelayJobWorker extends PunchJobWorker implements Runnable {
		private int _lastStatus = 0;
		private int _nextActionTo = 0;
		private int _loginAction = 0;
		private boolean _isAlive = true;
		private long _limitBytesPerSec = 65536L;
		private int _dataBufferSize = 65536;
		private int _failRetry = 0;
		public PHMember _punchedMember = null;
		FileReceivingClient _tcpFRC = null;
		FileSendingClient _tcpFSC = null;
		DataInputStream _fromServerTCPRelay;
		BufferedOutputStream _toServerTCPRelay;
		Socket _tcpSocketRelay;
		private boolean _bHalted = false;
		private Thread _curThread = null;
		private boolean _bWinner = false;
		private String _key;
		
		/**
		 * Loops until halted, answering each 'D' with a 'D'. Returns 900001 or 900002 from an 'M'
		 * packet, 0 on a 'T' packet and 800001 once halted. On a 0 return, rpakcet still holds the
		 * 'T' packet, and the caller reads the role byte from it.
		 */
		public int receiveDataOnlyTarget(RelayPacket rpakcet) throws Exception {
			while (_bHalted == false) {
				receiveData(rpakcet);
				switch (rpakcet.getCommand()) {
				case 'M':
					byte[] rdata = rpakcet.getData();
					// The first 4 bytes hold the code. An 8-byte code-2 payload adds the byte rate
					// limit. Any other code-2 length ends with 900002.
					int code = ByteUtils.Bytes2Int(rdata, 0);
					switch (code) {
					case 2:
						if (rdata.length == 8) {
							_limitBytesPerSec = ByteUtils.Bytes2Int(rpakcet.getData(), 4);
						} else {
							_nextActionTo = 900002;
							return code;	
						}
						break;
					case 900001:
						_nextActionTo = code;
						return code;
					case 900002:
						_nextActionTo = code;
						return code;
					}
					break;
				case 'D':
					_toServerTCPRelay.write('D');
					_toServerTCPRelay.flush();
					break;
				}
				if (rpakcet.getCommand()=='T')
					return 0;
			}
			_nextActionTo = 800001;
			return 800001;
		}
		private void connectServer(InetAddress host, int port, int timeout) throws Exception {
			InetSocketAddress isa = new InetSocketAddress(host, port);
			_tcpSocketRelay = new Socket();

			_tcpSocketRelay.setSoTimeout(timeout);
			_tcpSocketRelay.setTcpNoDelay(true);
			_tcpSocketRelay.setKeepAlive(false);

			_tcpSocketRelay.connect(isa, 10000);

			PunchClient.this.myaddrs_int = _tcpSocketRelay.getLocalAddress().getHostAddress();
			_toServerTCPRelay = new BufferedOutputStream(_tcpSocketRelay.getOutputStream());
			_fromServerTCPRelay = new DataInputStream(_tcpSocketRelay.getInputStream());
		}
		/**
		 * Drops any earlier socket first, because run() calls this again on every retry.
		 */
		private void login() throws Exception {
			if (_tcpSocketRelay != null) {
				_tcpSocketRelay.close();
				_tcpSocketRelay = null;
			}
			try {
				connectServer(_punchedMember.addrs[1], _punchedMember.lpfpPort, 4 * 1000);
			} catch (ConnectException ce) {
				try {
					// The 3 s pause before rethrowing keeps the retry loop in run() from
					// reconnecting immediately to an unreachable peer.
					Thread.sleep(3000);
				} catch (Exception ex) {}
				throw ce;
			}
			
			boolean canReadStorage = AppPermissionUtil.checkSelfPermission(_context, "android.permission.READ_EXTERNAL_STORAGE");
			boolean canWriteStorage = AppPermissionUtil.checkSelfPermission(_context, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (!canReadStorage || !canWriteStorage) {
				// Nothing in this class sets _loginAction back to 0, so once 901 is set it is sent
				// on every later login.
				_loginAction = 901;
			}
			
			NMConfiguration conf = NMConfiguration.getInstance(_context);
			// 29 bytes are fixed ('C', four ints, two longs). The version and key bytes must fit
			// in the remaining 995 bytes, or put() throws BufferOverflowException.
			ByteBuffer bb = ByteBuffer.allocate(1024);
			bb.put("C".getBytes());
			bb.putInt(38);
			bb.put(conf.getVersion().getBytes());
			bb.putInt(21);
			bb.putLong(conf.getUDPK());
			bb.putLong(_punchedMember.udpk);
			bb.put(_key.getBytes());
			bb.putInt(_loginAction);
			((Buffer) bb).flip();
			byte[] buf = new byte[bb.limit()];
			bb.get(buf);
			_toServerTCPRelay.write(buf);
			_toServerTCPRelay.flush();
			((Buffer) bb).clear();
			_punchedMember.fileSid = 0;
		}
		@Override
		public void run() {
			// Wakes the thread waiting on this lock as soon as the worker is running, before any
			// network work.
			synchronized (PunchClient.this._relaySingleStatLock) {
				PunchClient.this._relaySingleStatLock.notify();
			}
			PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NearBig Punch");			
			wakeLock.acquire();
			_bHalted = false;
			_isAlive = true;
			_curThread = Thread.currentThread();
			_lastStatus = 2;
			MoimDBAdapter.getInstance(_context).updateRelayRequestWork(_punchedMember.udpk, _lastStatus);
			int noWork = 0;
			for (;;) {
				int code = 0;
				// Every attempt ends with _bHalted set, so it is cleared before the next login.
				_bHalted = false;
				try {
					login();
					// Login connects with a 4 s read timeout. The relay session waits up to 60 s
					// per packet.
					_tcpSocketRelay.setSoTimeout(60000);
					RelayPacket rPacket = new RelayPacket();
					for (;;) {
						receiveData(rPacket);
						if (rPacket.getCommand() == 'D') {
							// Keep-alive: after several idle rounds, end the relay when no sending job is left
							if (noWork++ > 3) {
								noWork = 0;
								// noWork lives outside the retry loop, so 'D' packets count across
								// logins. Values 0..3 pass and 4 triggers, so jobs are checked on
								// every fifth 'D'.
								int nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99, _punchedMember.udpk);								
								if (nSHJob == 0) {
									code = 900001;
									_bHalted = true;
									sendCommand("M", 900001);	
									MoimDBAdapter.getInstance(_context).deleteRelayRequestWork(_punchedMember.udpk);
									break;
								}
							}
							_toServerTCPRelay.write('D');
							_toServerTCPRelay.flush();
						} else {
							switch (rPacket.getCommand()) {
							case 'M':
								byte[] rdata = rPacket.getData();
								code = ByteUtils.Bytes2Int(rdata, 0);
								switch (code) {
								case 1:
									_failRetry = 0;
									// A 12-byte payload is code, rate limit and buffer size. An
									// 8-byte payload keeps the default 65536-byte buffer. Any
									// other size halts with 900002.
									if (rdata.length == 12) {
										_limitBytesPerSec = ByteUtils.Bytes2Int(rdata, 4);
										_dataBufferSize = ByteUtils.Bytes2Int(rdata, 8);
									} else if (rdata.length == 8 ) {
										_limitBytesPerSec = ByteUtils.Bytes2Int(rdata, 4);
										_dataBufferSize = 65536;
									} else {
										_bHalted = true;
										_nextActionTo = 900002;
										break;
									}
									_nextActionTo = 0;
									_lastStatus = 5;
									MoimDBAdapter.getInstance(_context).updateRelayRequestWork(_punchedMember.udpk, _lastStatus);
									NMConfiguration.getInstance(_context).setPunchState(PunchStatus.RelayWorking);
									long myudpk = NMConfiguration.getInstance(_context).getUDPK();
									byte[] downRole = new byte[1];
									// Only the side whose peer has the larger udpk picks the
									// roles. It becomes 'C' (receiver) when it has files to fetch,
									// otherwise 'S'. It then tells the peer, so both sides never
									// pick the same role.
									if (_punchedMember.udpk > myudpk) {
										ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(_punchedMember.udpk, _punchedMember.validity);
										if (trFiles.size() > 0)
											downRole[0] = 'C';
										else
											downRole[0] = 'S';
										sendTcp(downRole,true);
										if (downRole[0]=='C') {
									    	_tcpFRC = new FileReceivingClient(_context, _tcpSocketRelay, this, 5);
									    	_tcpFRC.setSocketTimeout(24000);
									    	_tcpFRC.start(_punchedMember,
									    			null,
									    			true,
									    			true,
									    			trFiles,
									    			null);
										} else {
											File extDir = null;
											String extSDCardPath = null ;
											if (extSDCardPath != null) {
												extDir = new File(extSDCardPath);
											}
						    		    	_tcpFSC = new FileSendingClient(_context,
						    	    				Environment.getExternalStorageDirectory(),
						    	    				extDir,
								    	    		_punchedMember, 
								    	    		_tcpSocketRelay,
								    	    		this,
								    	    		5);
						    		    	_tcpFSC.setSocketTimeout(24000);
						    		    	_tcpFSC.start(null, null);							
										}
									} else {			
										int retCode = receiveDataOnlyTarget(rPacket);
										if (retCode == 900001 || retCode == 900002) {
											_bHalted = true;
											break;
										}
										downRole[0] = (byte)rPacket.read();
										// The peer's 'S' means it sends, so this side receives.
										if (downRole[0]=='S') {
											ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(_punchedMember.udpk, _punchedMember.validity);
									    	_tcpFRC = new FileReceivingClient(_context, _tcpSocketRelay, this, 5);
									    	_tcpFRC.setSocketTimeout(24000);
											_tcpFRC.start(_punchedMember,
													null,
													true,
													true,
													trFiles,
													null);
										} else {
											File extDir = null;
											String extSDCardPath = null ;
											if (extSDCardPath != null) {
												extDir = new File(extSDCardPath);
											}
						    		    	_tcpFSC = new FileSendingClient(_context,
						    	    				Environment.getExternalStorageDirectory(),
						    	    				extDir,
								    	    		_punchedMember, 
								    	    		_tcpSocketRelay,
								    	    		this,
								    	    		5);
						    		    	_tcpFSC.setSocketTimeout(24000);
						    		    	_tcpFSC.start(null, null);							
										}
									}
									ezPostNotify(null, 'R', true, null, null, null, this);
									if (_nextActionTo == 900001 || _nextActionTo == 900002) {
										_bHalted = true;
										break;
									}						
									int nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99, _punchedMember.udpk);
									try {
										// 3 asks for another round while sending jobs remain.
										// 900001 ends the relay.
										if (nSHJob > 0) sendCommand("M", 3); else sendCommand("M", 900001);
									} catch (Exception ex) {
										ex.printStackTrace();
										_nextActionTo = 900002;
										_bHalted = true;
										if (nSHJob == 0)
											_loginAction = 901;
										break;
									}
									break;
								case 2:
									if (rdata.length == 8) {
										_failRetry = 0;
										_limitBytesPerSec = ByteUtils.Bytes2Int(rdata, 4);
									} else {
										_bHalted = true;
										_nextActionTo = 900002;
										break;									
									}
									break;
								// This removes the request but does not halt. The session
								// continues until another packet or a socket error ends it.
								case 900001:
									MoimDBAdapter.getInstance(_context).deleteRelayRequestWork(_punchedMember.udpk);
									break;
								case 900002:
									_failRetry = 0;							
									_bHalted = true;
								}
								break;
							case 'S':
								// Any nonzero 8-byte value in an 'S' packet ends the session.
								if (ByteUtils.Bytes2Long(rPacket.getData())!=0) {
									_bHalted = true;
									break;
								}
								_failRetry = 0;							
								break;
							case 'T':
								_bHalted = true;
								_nextActionTo = 900002;
								break;
							}
						}
						if (_curThread.isInterrupted() || _bHalted) {
							break;
						}
					}
				} catch (SocketException sockEx) {
					// Socket Reading Error Handling
					if (code!=900001) {
						// Backoff grows with consecutive failures: 1 s at 0, 3 s at 1–2, 10 s from
						// 3. A deliberate 900001 stop skips both the wait and the retry.
						if (_failRetry < 1)
							try {Thread.sleep(1000);} catch (Exception ex) {}
						else if (_failRetry < 3)
							try {Thread.sleep(3000);} catch (Exception ex) {}
						else
							try {Thread.sleep(10000);} catch (Exception ex) {}
						code = 900002;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Retries happen only while the relay request is still stored, and only for
				// 900002. A pending _nextActionTo overrides the caught code, and once _failRetry
				// passes 3 the code becomes 900001 and the loop stops.
				if (MoimDBAdapter.getInstance(_context).hasRelayRequest(_punchedMember.udpk, false)) {
					if (_nextActionTo > 0)
						code = _nextActionTo;
					_nextActionTo = 0;
					_failRetry++;
					if (_failRetry > 3)	// 최대 네번까지 재시도 
						code = 900001;
					if (code == 900002) {
						continue;
					}
				}
				break;
			}
			try {
				_tcpSocketRelay.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// For downloaded ids 5 and 7 this builds "5;p5%7;p7%" (p being each profile code) for
			// job 159, and "5,7" for checkTransCompleted.
			if (_downloadDonefileidList.size() > 0) {
				MoimDBAdapter moimDBAdapter = MoimDBAdapter.getInstance(_context);
				StringBuilder sbDB = new StringBuilder();
				StringBuilder sb = new StringBuilder();
				for (int i=0;i<_downloadDonefileidList.size();i++) {
					sb.append(_downloadDonefileidList.get(i)).append(";");
					sb.append(moimDBAdapter.getShistoryAlternateProfileCode(_downloadDonefileidList.get(i).longValue())).append("%");
					if (i>0) sbDB.append(",");
					sbDB.append(_downloadDonefileidList.get(i));
				}
				ChatRequest req = ChatProtocolHelper.getRequest(159, true);
				req.setParam("PS1", sb.toString());
				String jobdata = req.toParamString();
				MoimDBAdapter.getInstance(_context).addJob(159, 0, 4, jobdata);
				FileDataManager.getInstance(_context).checkTransCompleted(sbDB.toString());
				_downloadDonefileidList.clear();
			}
			// Frees the winner slot for this peer so a later worker can claim it.
			if (PunchClient.this.isWinner(_punchedMember.udpk))
				PunchClient.this.retireWinner(_punchedMember.udpk);			
			MoimDBAdapter.getInstance(_context).checkSHistoryDone4RelayRequest();
			MoimDBAdapter.getInstance(_context).updateRelayRequestWork(_punchedMember.udpk, _lastStatus);
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				
			}
			Intent it = new Intent(_context.getString(R.string.BCMSG_P2PLOGIN));
			it.setClass(_context, MoimReceiver.class);
			_context.sendBroadcast(it);
			// Releasing a wake lock that is not held throws, so it is checked first.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			PunchClient.this._relayJobWorker = null;
			_bWinner = false;
			_curThread = null;
			NMConfiguration.getInstance(_context).setPunchState(PunchStatus.None);
			_isAlive = false;
		}
		@Override
		public boolean ezAccepted(PHMember pm, PunchWorker worker) {
			_bWinner = PunchClient.this.setWinner(pm.udpk, worker);
			if (!_bWinner && PunchClient.this._winnerWorker.getPWPriority() == getPWPriority()) {
				_bWinner = true;
			}
			return _bWinner;
		}
	}
	// end class RelayJobWorker implements Runnable

	

}

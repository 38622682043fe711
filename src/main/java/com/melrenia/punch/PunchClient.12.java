package com.melrenia.punch;
import android.util.Log;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.RejectedExecutionHandler;

public class PunchClient implements Runnable, RejectedExecutionHandler {
	byte[] _synMsg;// SYN封包
	byte[] _synBigMsg;// SYN封包

	private class UDPJobWorker extends PunchJobWorker implements Runnable {
		PeerWorker[] _peerWorker = new PeerWorker[4];
		private PHMember _punchedMember = null;

		class PeerWorker implements Runnable, PunchWorker {
			public static final int PEER_TCP_SERVER = 0;
			public static final int PEER_TCP_CLIENT = 1;
			public static final int PEER_UDP_SERVER = 2;
			public static final int PEER_UDP_CLIENT = 3;

			public Thread _thisThread = null;
			public int _peerType = PEER_TCP_SERVER;
			public int _priority = 0;
			public DatagramSocket _udpSocket;
			public DatagramPacket _udpRecvPacket;
			public Socket _socketTCP = null;
			private ServerSocket _serverSocket;
			public int _svrPort = 0;
			private PunchWorker _innerPW = null;

			private int _shutdownFrom = 0;

			public boolean _recvSYN = false;
			public boolean _isRRQ = false;

			public boolean isWorking() {
				if (_thisThread == null)
					return false;
				return (_thisThread.isAlive() && !_thisThread.isInterrupted());
			}

			public int getPWPriority() {
				return _priority;
			}

			public void shutdown(int from) {
				_shutdownFrom = from;
				if ((_peerType >= PEER_UDP_SERVER) && (_udpSocket != null))
					_udpSocket.close();

				if (_innerPW != null)
					_innerPW.shutdown(from);

				if (_thisThread != null)
					_thisThread.interrupt();
			}

			public void setWorker(PunchWorker pw) {
				_innerPW = pw;
			}

			public PeerWorker(int peerType, int priority) {
				_peerType = peerType;
				_priority = priority;

				if (_peerType == PEER_TCP_SERVER) {
					try {
						_serverSocket = new ServerSocket(0);
						_serverSocket.setSoTimeout(5000);
						_svrPort = _serverSocket.getLocalPort();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			public void setUDPSocket(DatagramSocket dsocket) {
				_udpSocket = dsocket;
			}

			public void run() {
				_thisThread = Thread.currentThread();
				boolean bCanSendSyn;
				boolean bCleanOtherWorker = false;

				Log.d("punch","PEER WORKER RUN:" + _peerType + " " + _priority + " " + this);
				try {
					switch (_peerType) {
					case PEER_TCP_SERVER: {
						if (_svrPort > 0) {
							_socketTCP = _serverSocket.accept();

							if ((_socketTCP != null) && _socketTCP.isConnected()) {
								if (setWinner(_punchedMember.udpk, this))
									bCleanOtherWorker = true;
							} else
								return;
						} else {
							return;
						}

						break;
					}
					case PEER_TCP_CLIENT: {
						_socketTCP = PunchTools.checkTCPServer(
								_punchedMember, null, 0, 5000);
						if ((_socketTCP != null) && _socketTCP.isConnected()) {
							if (setWinner(_punchedMember.udpk, this))
								bCleanOtherWorker = true;
						} else
							return;
						break;
					}
					case PEER_UDP_SERVER: {
						byte[] receiveData = new byte[1024];
						_udpRecvPacket = new DatagramPacket(receiveData,
								receiveData.length);
						_synBigMsg[0] = 22;
						_udpSocket.setSoTimeout(500);
						int maxTry = 10;

						for (int i = 0; i < maxTry; i++) {
							if (_punchedMember.version > 0
									&& _punchedMember.punchedCharFirst != '@'
									&& (_punchedMember.punchedCharFirst != '2'
											|| !_punchedMember.bUDPPktClientSent)) {
								bCanSendSyn = false;
							} else {
								bCanSendSyn = true;
							}

							try {
								if ((_punchedMember.port > 0) && bCanSendSyn) {
									if (_punchedMember.punchedCharFirst == '@'){
										if(i > 2)	_punchedMember.bUDPPktClientSent = true;
									}
									correspond(_punchedMember, _udpSocket,
											_synMsg);
									correspond(_punchedMember, _udpSocket,
											_synMsg);
									correspond(_punchedMember, _udpSocket,
											_synMsg);
								} else {
									correspond2Server(_punchedMember, _synMsg);
								}

								_udpRecvPacket.setData(receiveData);
								_udpSocket.receive(_udpRecvPacket);
								byte[] bb = _udpRecvPacket.getData();
								if ((bb[0] == 22)
										|| (bb[0] == 0)
										&& ((bb[1] == 1) || (bb[1] == 11))) {
									_recvSYN = true;
									_punchedMember.addrs[1] = _udpRecvPacket
											.getAddress();
									_punchedMember.port = _udpRecvPacket
											.getPort();
									_punchedMember.have_address = 1;

									if (bb[0] == 22) {
										correspond(_punchedMember, _udpSocket,
												_synMsg);
										correspond(_punchedMember, _udpSocket,
												_synMsg);
										correspond(_punchedMember, _udpSocket,
												_synMsg);
									} else {
										_isRRQ = true;
										_punchedMember.rrq_pakcet = _udpRecvPacket;
									}
									break;
								}

							} catch (SocketTimeoutException sex) {
								Log.e("punch",
										">>>>UdpRevThread Socket:"
												+ _udpSocket.getLocalPort()
												+ " " + sex);
								// keep waiting while the peer port is still unknown
								if (_punchedMember.port <= 0)
									maxTry += 1;
							} catch (Exception ex) {
								Log.e("punch", ">>>>UdpRevThread Exception:" + ex);
								break;
							}
						}

						if (_punchedMember.version > 0) {
							if (_recvSYN) {
								if (setWinner(_punchedMember.udpk, this)) {
									// stop the opposite UDP worker
									int oppIdx = (_peerType == PEER_UDP_SERVER) ? PEER_UDP_CLIENT : PEER_UDP_SERVER;
									if (_peerWorker[oppIdx] != null)
										_peerWorker[oppIdx].shutdown(9);
									_punchedMember.socket = _udpSocket;
									startUDPTFTP(false, this);
								}
							}

							if (_shutdownFrom >= 0) {
								if ((_punchedMember.port > 0)
										&& (!isWinner(_punchedMember.udpk))) {

									if (!_recvSYN) {
										checkFailedPunch();
									}
								}
							}
						} else {
							synchronized (this) {
								notify();
							}
						}

						break;
					}
					case PEER_UDP_CLIENT: {
						byte[] receiveData = new byte[1024];
						_udpRecvPacket = new DatagramPacket(receiveData,
								receiveData.length);
						_synBigMsg[0] = 22;
						_udpSocket.setSoTimeout(500);
						int maxTry = 10;
						for (int i = 0; i < maxTry; i++) {
							if (_punchedMember.version > 0
									&& _punchedMember.punchedCharFirst != '2'
									&& (_punchedMember.punchedCharFirst != '@'
											|| !_punchedMember.bUDPPktClientSent)) {
								bCanSendSyn = false;
							} else {
								bCanSendSyn = true;
							}

							try {
								if ((_punchedMember.port > 0) && bCanSendSyn) {
									if (_punchedMember.punchedCharFirst == '2'){
										if(i > 2)	_punchedMember.bUDPPktClientSent = true;
									}
									correspond(_punchedMember.addrs[1],
											_punchedMember.port + 10,
											_udpSocket, _synMsg);
									correspond(_punchedMember.addrs[0],
											_punchedMember.port + 10,
											_udpSocket, _synMsg);
									correspond(_punchedMember.addrs[1],
											_punchedMember.port + 10,
											_udpSocket, _synMsg);
									correspond(_punchedMember.addrs[0],
											_punchedMember.port + 10,
											_udpSocket, _synMsg);
								} else {
									correspond2Server(_punchedMember, _synMsg);
								}

								_udpRecvPacket.setData(receiveData);
								_udpSocket.receive(_udpRecvPacket);
								byte[] bb = _udpRecvPacket.getData();
								if ((bb[0] == 22)
										|| (bb[0] == 0)
										&& ((bb[1] == 1) || (bb[1] == 11))) {
									_recvSYN = true;
									_punchedMember.addrs[1] = _udpRecvPacket
											.getAddress();
									_punchedMember.port = _udpRecvPacket
											.getPort();
									_punchedMember.have_address = 1;

									if (bb[0] == 22) {
										correspond(_punchedMember, _udpSocket,
												_synMsg);
										correspond(_punchedMember, _udpSocket,
												_synMsg);
										correspond(_punchedMember, _udpSocket,
												_synMsg);
									} else {
										_isRRQ = true;
										_punchedMember.rrq_pakcet = _udpRecvPacket;
									}
									break;
								}

							} catch (SocketTimeoutException sex) {
								Log.e("punch",
										">>>>UdpRevThread Socket:"
												+ _udpSocket.getLocalPort()
												+ " " + sex);
							} catch (Exception ex) {
								Log.e("punch", ">>>>UdpRevThread Exception:" + ex);
								break;
							}
						}
						if (_punchedMember.version > 0) {
							if (_recvSYN) {
								if (setWinner(_punchedMember.udpk, this)) {
									// stop the opposite UDP worker
									int oppIdx = (_peerType == PEER_UDP_SERVER) ? PEER_UDP_CLIENT : PEER_UDP_SERVER;
									if (_peerWorker[oppIdx] != null)
										_peerWorker[oppIdx].shutdown(9);
									_punchedMember.socket = _udpSocket;
									startUDPTFTP(false, this);
								}
							}

							if (_shutdownFrom >= 0) {
								if ((_punchedMember.port > 0)
										&& (!isWinner(_punchedMember.udpk))) {

									if (!_recvSYN) {
										checkFailedPunch();
									}
								}
							}

						} else {
							synchronized (this) {
								notify();
							}
						}
						break;
					}
					default:
						break;
					}

					if (bCleanOtherWorker) {
						switch (_peerType) {
						case PEER_TCP_SERVER:
							for (int i = 0; i < _peerWorker.length; i++) {
								try {
									Log.d("punch", "_peerWorker[i]=" + _peerWorker[i]);
									if ((_peerWorker[i] != null)
											&& !_peerWorker[i].equals(this)
											&& (_peerWorker[i].getPWPriority() > _priority)) {
										_peerWorker[i]
												.shutdown(_peerType);
										_peerWorker[i] = null;
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							break;

						case PEER_TCP_CLIENT:
							for (int i = 0; i < _peerWorker.length; i++) {
								try {
									if (_peerWorker[i] != null && (_peerWorker[i]!= this )&& _peerWorker[i].getPWPriority() > _priority) {
										_peerWorker[i].shutdown(_peerType);
										_peerWorker[i] = null;
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							break;
						}

						if (_punchedMember.punchedCharFirst == '@') {
							startFileRecvClientLPFP(_socketTCP, _punchedMember,
									_priority, this);
						} else
							startFileSendClientLPFP(_socketTCP, _punchedMember,
									_priority, this);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Log.d("punch", "PeerWorker PeerWorker:" + ex.toString());
					return;
				} finally {
					Log.d("punch", "PeerWorker End _peerType:" + _peerType + " priority:"+ _priority + " " + this);
					_thisThread = null;
				}
			}
		}
	}

	class _failedPunchIDCandiateData {
		long udpk;
		long punchID;
		long mypunchID;
		long regtime;

		public _failedPunchIDCandiateData(long tudpk, long tpunchid, long mypunchid) {
			udpk = tudpk;
			punchID = tpunchid;
			mypunchID = mypunchid;
			regtime = System.currentTimeMillis();
		}
	}

}

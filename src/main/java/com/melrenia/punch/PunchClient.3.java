package com.melrenia.punch;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.PRSData;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.ToolTip;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * TCP client of the punch server. run() is the body of the punch thread, and the instance is also
 * the rejection handler of its own UDP worker pool.
 */
public class PunchClient implements Runnable, RejectedExecutionHandler {

	/**
	 * One parsed server command. _reqTime records when the object was created.
	 */
	private class punchSvrCommand {
		public long _reqTime = System.currentTimeMillis();
		public String _cmd;
		public char _cmdChar;
		public String[] _cmdToken;

		public punchSvrCommand(char cmdchar, String tokens[]) {
			_cmdChar = cmdchar;
			_cmdToken = tokens;
		}

		public punchSvrCommand() {

		}
	}

	private static PunchClient _instance = null;

	Hashtable<Long, Long> _subLinkerInfo;
	private long _myPunchID;
	private Boolean _bRefreshList = false;
	private Context _context;
	private long _lastLogoutTime;
	private ArrayList<_linkerInfo4Punch> _reqLinkerList;
	private _linkerInfo4Punch _reqLastlinker;

	Socket _tcpSocket;
	ThreadPoolExecutor _executorPool4UDP;
	private String _lastSentList;

	public Hashtable<Long, PunchJobWorker> _jobWorkerList;

	private long _timeoutCheck;
	private String RVZ_HOST4UDP = "share.rendezvous.example";
	private boolean _tcp_stopped;
	private long _winnerKey;
	private PunchWorker _winnerWorker;

	private long _punchServerDeadTime = 0;

	boolean _isConnected;
	private Thread _currentThreadPunch;
	boolean _bSetSubLinkerTimeOut;
	int _nSubLinkerTimeOut;
	ArrayList<Long> _failedUDPKs;
	Hashtable<Long, _failedPunchIDCandiateData> _failedPunchIDCandidate;
	int _punchTimeOutCount;
	int _id;

	DataInputStream fromServerTCP;

	// Main loop of the punch thread: reads server commands over TCP and dispatches them
	// to UDP job workers; read timeouts drive the login retries and keep-alive checks.
	public void run() {
		PowerManager pm = (PowerManager) _context
				.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the connection is up. The finally block
		// releases it on every exit path.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NearBig Punch");
		wl.acquire();
		NMConfiguration.getInstance(_context).setPunchState(PunchStatus.Ready);

		_lastSentList = null;
		_failedUDPKs.clear();
		_failedPunchIDCandidate.clear();
		_jobWorkerList.clear();

		ThreadFactory tf = Executors.defaultThreadFactory();
		// A SynchronousQueue holds no tasks. A worker runs at once on an idle or new thread, up to
		// 10 threads. Beyond that, execute() hands the task to rejectedExecution() of this class.
		// Idle threads above the core size of 3 are kept for 5000 seconds.
		_executorPool4UDP = new ThreadPoolExecutor(3, 10, 5000, TimeUnit.SECONDS, 
				new SynchronousQueue<Runnable>(), tf, this);
		_timeoutCheck = System.currentTimeMillis();
		_bRefreshList = true;
		boolean bLogin = false;
		_tcp_stopped = false;
		_reqLastlinker = null;
		// Each server frame is a 2-byte big-endian length followed by that many bytes of text,
		// read through byte2Text.
		byte[] nLengthArray = new byte[2];
		byte[] byte2Text = new byte[5 * 1000];

		if ( FileDataManager.getInstance(_context).checkTransCompleted(null) == true && 
				NMConfiguration.getInstance(_context).getRefreshListener() != null )
			NMConfiguration.getInstance(_context).getRefreshListener().refreshUI(21, "-1");

		long lastLinkerUdpk = 0;
		int tryCntLogin = 0;
		int punchPnlCheck = -1;
		int linkerPnl4TimeOut = Integer.MAX_VALUE;
		_punchTimeOutCount = 0;

		try {
			NMConfiguration.getInstance(_context).setPunchLogoutOK();
			login();
			tryCntLogin++;
			_isConnected = true;
			String caller = null;
			while (!_currentThreadPunch.isInterrupted() && !_tcp_stopped) {
				try {
					fromServerTCP.readFully(nLengthArray);						

					Log.d("punch",_id + "fromServerTCP.read:" + nLengthArray[0] +" " + nLengthArray[1]);
					// Java bytes are signed, so each byte is masked with 0xff before shifting. For
					// example, bytes 0x01 0x2C give a length of 300. Without the mask, a byte of
					// 0x80 or more would sign-extend and give a negative length.
					int nLength = (nLengthArray[0] & 0xff) << 8;
					nLength |= (nLengthArray[1] & 0xff);

					Log.d("punch",_id + "fromServerTCP.read:" + nLength);
					String jdata = readFully(byte2Text,0,nLength);

					if ( jdata == null ) {
						Log.e("punch",_id + "fromServerTCP.read:" + nLength);
						throw new IOException("fromServerTCP Error Read " + nLength);
					}
					if (jdata.length() > 0) {
						char cmdChar = jdata.charAt(0);
						// Until 'O' arrives, any other command counts as a failed login. With the
						// first login at count 1, at most three logins are sent this way, then the
						// connection is dropped.
						if (!bLogin) {
							if (cmdChar == 'O') {
								bLogin = true;
								// After login, every read waits at most 2 s. Each
								// SocketTimeoutException therefore stands for about 2 s, and the
								// timeout counters below rely on that.
								_tcpSocket.setSoTimeout(2000);
								// The 'O' payload is tab-separated: [0] the external IP, [1] the
								// rendezvous host for UDP, and optional target entries from [2]
								// on.
								String[] results = jdata.substring(1).split("\t");
								long nLocalPNID = _myPunchID;

								if ( PresenceManager.getInstance(_context).checkExternalIP(results[0]) == true ) {				
									nLocalPNID = PresenceManager.getInstance(_context).getPunchID();
									PresenceManager.getInstance(_context).registeMyPresenceInfo(false);
								}
								RVZ_HOST4UDP = results[1];

								if (results.length > 2) {
									caller = requestTargetUserPunchLogin(results, 2);
									Thread.sleep(100);
								}
								if (_bRefreshList) {
									// An unchanged punch ID sends the '>' list. A new ID is
									// adopted and announced with ']'.
									if (_myPunchID == nLocalPNID) {
										setRefreshList(false);
										sendRecvList(">", caller);
									} else {
										_myPunchID = nLocalPNID;
										setRefreshList(false);
										sendRecvList("]" + _myPunchID + "\t", null);
									}
								}
								continue;
							} else {
								// no login answer yet: retry the login a limited number of times
								if (tryCntLogin > 2)
									throw new IOException("No Login Error");
								login();
								tryCntLogin++;
								continue;
							}
						}

						if (cmdChar == '@' || cmdChar == '2') {
							// New punch requests are taken only while there is no winner. A winner
							// is cleared by setting _winnerKey to -1.
							if (_winnerKey < 0) {
								punchSvrCommand pcmd = parseCmdLine(jdata);
								if (pcmd._cmdToken != null) {
									long dud = -1, ipnk = 0;
									MoimDBAdapter mdb = MoimDBAdapter.getInstance(_context);
									StringBuilder errorPnis = new StringBuilder();
									int nPNIs = 0;

									// Each token is "dud,ipnk". A token without a comma fails on
									// pnis[1].
									for (String pni : pcmd._cmdToken) {
										String[] pnis = pni.split(",");
										dud = ToolTip.getLongValue(pnis[0]);										
										ipnk = ToolTip.getLongValue(pnis[1]);
										int validMemberIdx = checkValidUser(dud);
										Log.d("punch", "checkValidUser:" + validMemberIdx);

										if (validMemberIdx >= 0) {
											this.resetFailedPunchID(dud, false);
											if (mdb.isFailedPunchID(_myPunchID, dud, ipnk, true) == false) {
												UDPJobWorker worker = (UDPJobWorker) getJobWorker(dud);

												Log.d("punch", "ujw:" + worker);

												// A worker with no punched member, or one that is
												// dead or idle, is shut down so that a fresh worker
												// can replace it.
												if (worker != null
														&& (worker._punchedMember == null || !worker.isAlive() || !worker.isWorking())) {
													Log.e("punch", "invalid worker shutdown:" + dud);												
													shutdownJobWorker(dud);
													worker = null;
												}

												if (worker == null) {
													_executorPool4UDP.execute(new UDPJobWorker(_context, 
															dud, new punchSvrCommand(cmdChar, new String[] {pni}), validMemberIdx));

												}
											}
											else {
												// The tab goes only between entries. Three failed
												// tokens give "a\tb\tc".
												if (nPNIs++ > 0)
													errorPnis.append("\t");

												errorPnis.append(pni);
											}
										} else
											sendTCP(("k" + dud).getBytes());
									}

									if ( nPNIs > 0 ) {
										sendTCP(("d" + errorPnis.toString()).getBytes());

										if ( _reqLastlinker != null )
											_reqLastlinker = null;

										ChatProtocolHelper.registerRelay(String.valueOf(dud) + "%", true,false);

										if (MoimService.getInstance() != null)
											MoimService.getInstance().wakeUpJob(-91, 0);
									}
								}
							}
							_punchTimeOutCount = 0;
							continue;
						} else if (cmdChar == '*' || cmdChar == '~') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							PRSData prsData = new PRSData(pcmd._cmdToken[0], false, true);
							// A key of 0 also counts as "no winner" here, unlike the '@'/'2' and
							// '^' branches, which test < 0.
							if (_winnerKey <= 0) {
								long dud = prsData.getUDPK();
								int validMemberIdx = checkValidUser(dud);

								Log.d("punch", "checkValidUser:" + validMemberIdx);

								if (validMemberIdx >= 0) {
									this.resetFailedPunchID(dud, false);
									UDPJobWorker worker = null;
									PunchJobWorker pworker = getJobWorker(dud);
									if (pworker instanceof UDPJobWorker)
										worker = (UDPJobWorker) getJobWorker(dud);

									// Only a started, stale worker is replaced, and only if it did
									// not come from a '@' or '2' punch.
									if (worker != null
											&& (worker._punchedMember == null
											|| !worker.isAlive() || !worker.isWorking())
											&& worker.isStarted() && (worker._punchedMember == null || worker._punchedMember.punchedChar != '@'
											&& worker._punchedMember.punchedChar != '2')) {
										shutdownJobWorker(dud);
										worker = null;
									}
									if (worker != null) {
										worker.addCommand(pcmd);
									} else if (pworker != null) {
										sendTCP(("g" + dud).getBytes());
									} else {
										_executorPool4UDP.execute(new UDPJobWorker(_context, dud, pcmd,
												validMemberIdx));
									}
								} else
									sendTCP(("k" + dud).getBytes());
							} else {
								// While a winner is set, a command for any other udpk is answered
								// with 'r'.
								if (_winnerKey != prsData.getUDPK()) {
									try {
										sendTCP(("r" + prsData.getUDPK()).getBytes());
									} catch (Exception se) {
										se.printStackTrace();
									}
								}
							}
							_punchTimeOutCount = 0;
						} else if (cmdChar == '^') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							if (_winnerKey < 0) {
								long dud = ToolTip.getLongValue(pcmd._cmdToken[0]);
								int validMemberIdx = checkValidUser(dud);
								Log.d("punch", "checkValidUser:" + validMemberIdx);
								if (validMemberIdx >= 0) {
									UDPJobWorker worker = (UDPJobWorker) getJobWorker(dud);
									if (worker != null) {
										worker.addCommand(pcmd);
									} else {
										_executorPool4UDP.execute(new UDPJobWorker(_context, dud, pcmd,
												validMemberIdx));
									}
								} else {
									sendTCP(("k" + dud).getBytes());
								}
							} else {
								if (_winnerKey != ToolTip.getLongValue(pcmd._cmdToken[0])) {
									try {
										sendTCP(("r" + pcmd._cmdToken[0]).getBytes());
									} catch (Exception se) {
										se.printStackTrace();
									}
								}
							}
							_punchTimeOutCount = 0;
						} else if (cmdChar == '0') {
							caller = requestTargetUserPunchLogin(
									new String[] { jdata.substring(1) }, 0);
							_punchTimeOutCount = 0;
						} else if (cmdChar == 'k') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							long dud = ToolTip.getLongValue(pcmd._cmdToken[0]);
							shutdownJobWorker(dud);
							FileDataManager.getInstance(_context).setNoSharedRelateUser(dud, 0);
							_punchTimeOutCount = 0;
						} else if (cmdChar == '7') {
							caller = requestTargetUserPunchLogin(
									jdata.substring(1).split("\t"), 0);
							_punchTimeOutCount = 0;
						} else if (cmdChar == '$') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							long dud = ToolTip.getLongValue(pcmd._cmdToken[0]);
							shutdownJobWorker(dud);
						} else if ( cmdChar == 'F' ) {
							punchSvrCommand pcmd = parseCmdLine(jdata);

							long dud = ToolTip.getLongValue(pcmd._cmdToken[0]);

							long dppk = ToolTip.getLongValue(pcmd._cmdToken[1]);

							// Only handled when the failure is addressed to this client and a
							// punch ID has been assigned.
							if ( dppk == _myPunchID && _myPunchID > 0 ) {
								long prsPNID = ToolTip.getLongValue( pcmd._cmdToken[2] );

								if ( isValidFailedPunchID(dud,prsPNID) >= 0  ) {
									sendTCP(("/" + _myPunchID + "\t" + dud + "\t" + prsPNID ).getBytes());

									if ( _failedUDPKs.contains(dud) == false )
										_failedUDPKs.add(dud);

									if ( MoimDBAdapter.getInstance(_context).addFiledPunchID(_myPunchID,dud,prsPNID) == true ) {
										ChatProtocolHelper.registerRelay(String.valueOf(dud) + "%", true,false);

										if (MoimService.getInstance() != null)
											MoimService.getInstance().wakeUpJob(-91, 0);
									}

									sendRecvList(">", caller);
								}
							}

							_punchTimeOutCount = 0;
						} else if (cmdChar == 'Z') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							long dud = ToolTip.getLongValue(pcmd._cmdToken[1]);
							long prsPNID = ToolTip.getLongValue(pcmd._cmdToken[2]);

							if ( _failedUDPKs.contains(dud) == false )
								_failedUDPKs.add(dud);

							long dppk = ToolTip.getLongValue(pcmd._cmdToken[0]);

							if ( MoimDBAdapter.getInstance(_context).addFiledPunchID(dppk,dud,prsPNID) == true ) {
								ChatProtocolHelper.registerRelay(String.valueOf(dud) + "%", true,false);

								if (MoimService.getInstance() != null)
									MoimService.getInstance().wakeUpJob(-91, 0);
							}

							sendRecvList(">", caller);

							_punchTimeOutCount = 0;
						} else if (cmdChar == 'R') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							long dud = ToolTip.getLongValue(pcmd._cmdToken[0]);
							if (_reqLinkerList != null && _reqLastlinker != null && _reqLastlinker.udpk == dud) {

								// The current linker is put back into the list once (bChecked),
								// and only if other linkers are still queued.
								if ( _reqLastlinker.bChecked == false && _reqLinkerList.size() > 0 ) {
									_reqLastlinker.bChecked = true;
									_reqLinkerList.add(_reqLastlinker);
								}

								// When no linker is left to try, the loop ends and the finally
								// block logs out.
								if (requestLinkerPunchLogin() == false) {
									_reqLastlinker = null;
									_tcp_stopped = true;
									break;
								}
							}

							_punchTimeOutCount = 0;
						} else if (cmdChar == 'B') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							String where = "udpk=?";
							MoimDBAdapter.getInstance(_context).deleteAnyTable("SHistoryLinkerMap", where,
									new String[] { pcmd._cmdToken[0] });
							_punchTimeOutCount = 0;
						} else if ( cmdChar == 'q' ) {
							if ( requestLinkerPunchLogin() == false ) {
								_reqLastlinker = null;
								_tcp_stopped = true;
								break;
							}
							_punchTimeOutCount = 0;
						} else if (cmdChar == 'g') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							long udpk = ToolTip.getLongValue(pcmd._cmdToken[0]);

							if (_reqLastlinker != null && _reqLastlinker.udpk == udpk && _reqLinkerList != null) {
								_reqLinkerList.add(_reqLastlinker);
							}

							_punchTimeOutCount = 0;
						} else if (cmdChar == 'n') {
							_bSetSubLinkerTimeOut = true;
							// The wait is in seconds, plus 3 s of margin. A 10 s wait gives 13000
							// ms, which is reached after 7 read timeouts of 2 s.
							_nSubLinkerTimeOut = PresenceManager.getInstance(_context).getRule().getWaitSecLinkerPunchLogin()*1000 + 3000;
						} else if (cmdChar == 'S') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							long learnerUDPK = ToolTip.getLongValue(pcmd._cmdToken[0]);
							long learnerUOPK = ToolTip.getLongValue(pcmd._cmdToken[1]);

							String msg = null;
							// Learners are accepted only when field 5 of the presence data is "B".
							// A learner who is also a moim member gets 'c', anyone else gets 'b',
							// and 'r' is sent otherwise.
							if ( PresenceManager.getInstance(_context).getMyPRS().objectAt(5)
									.equals("B") == true ) {
								long musn = MoimDBAdapter.getInstance(_context).getMemberID(learnerUOPK, null);
								if ( MoimDBAdapter.getInstance(_context).isMoimMember(-1, musn) )
								{
									_subLinkerInfo.put(learnerUDPK, learnerUOPK);		
									msg = "c" + learnerUDPK + "\t" + (_myPunchID);
								}
								else
									msg = "b" + learnerUDPK;
							}
							else {
								msg = "r" + learnerUDPK;
							}

							sendTCP(msg.getBytes());
							_punchTimeOutCount = 0;
						} else if ( cmdChar == 'u' || cmdChar == 'w' ) {
							if ( requestLinkerPunchLogin() == false ) {
								_reqLastlinker = null;
								_tcp_stopped = true;
								break;
							}
							_punchTimeOutCount = 0;
						}
						else if (cmdChar == 'e') {													
							// Expects _reqLastlinker to be set by an earlier linker request. Here
							// the wait has no 3 s margin: 10 s gives 5 timeouts.
							sendTCP( ("s" + _reqLastlinker.udpk + "\t" + _reqLastlinker.fileid + "\t" + _reqLastlinker.count + "\t" + 
									NMConfiguration.getInstance(_context).getUOPK()).getBytes());
							_bSetSubLinkerTimeOut = true;
							_nSubLinkerTimeOut = PresenceManager.getInstance(_context).getRule().getWaitSecLinkerPunchLogin()*1000;
							_punchTimeOutCount = 0;
						}
					} else
						continue;
				} catch (SocketTimeoutException e) {
					// read timeout: retry the login, watch the winner worker and run the linker checks
					System.gc();
					_timeoutCheck = System.currentTimeMillis();

					if (!bLogin) {
						// Before login, a timeout sends the login again. When the count reaches 2,
						// the loop stops.
						if (tryCntLogin < 2) {
							login();
							tryCntLogin++;
							continue;
						} else {
							_tcp_stopped = true;
							break;
						}
					} else {
						if (getWinnerJobWorker() != null) {
							if (getWinnerJobWorker() instanceof UDPJobWorker) {
								UDPJobWorker udpWorker = (UDPJobWorker) getWinnerJobWorker();
								// A stale winner is cleared so that new punch requests are
								// accepted again.
								if (udpWorker != null && 
										(udpWorker._punchedMember == null || !udpWorker.isAlive() || !udpWorker.isWorking())) {
									shutdownJobWorker(_winnerKey);
									_winnerKey = -1;
									_winnerWorker = null;
								}
								continue;
							} else
								_tcp_stopped = true;
						} else {
							_punchTimeOutCount++;
							if (_bSetSubLinkerTimeOut && _reqLastlinker != null) {
								// On the first expiry for a linker, 'x' is sent. On the second
								// expiry for the same udpk, the next linker is tried.
								if (_punchTimeOutCount * 2000 >= _nSubLinkerTimeOut) {
									if (lastLinkerUdpk != _reqLastlinker.udpk) {
										lastLinkerUdpk = _reqLastlinker.udpk;
										sendTCP(("x" + _reqLastlinker.udpk).getBytes());
										_punchTimeOutCount = 0;
										continue;
									}
									else {
										if ( requestLinkerPunchLogin() == false ) {
											_reqLastlinker = null;
										}
										else {
											_punchTimeOutCount = 0;
											linkerPnl4TimeOut = 0;
										}
										continue;
									}
								}
							} else {
								// 11 timeouts in a row, about 22 s, end the loop when no UDP
								// worker is valid. With valid workers, punchPnlCheck starts at -1,
								// so the fifth such round ends the loop.
								if ( _punchTimeOutCount > 10 ) {
									if ( hasValidUdpJobWorker() == false ) {
										_tcp_stopped = true;
										break;
									}
									else {
										punchPnlCheck++;
										_punchTimeOutCount = 0;
										if ( punchPnlCheck > 3 ) {
											_tcp_stopped = true;
											break;
										}
									}
								}
								else if (_bRefreshList) {
									setRefreshList(false);
									sendRecvList(">", caller);
									continue;
								}
								else if ( _punchTimeOutCount >= 5 && ( linkerPnl4TimeOut -  _punchTimeOutCount) > 4 ) {
									linkerPnl4TimeOut = _punchTimeOutCount;

									if ( registerPunchInfo(false,1) == true ) {
										_punchTimeOutCount = 0;
										linkerPnl4TimeOut = 0;
									}
									else {
										if ( requestLinkerPunchLogin() == false ) {
											_reqLastlinker = null;
										}
										else {
											_punchTimeOutCount = 0;
											linkerPnl4TimeOut = 0;
										}
									}
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("punch",_id + "IOException:" + e);
					_tcp_stopped = true;
					break;
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Log.i("punch", _id + ">>>>>>>>> PunchClient Thread finally");
			if(wl.isHeld()) {
				wl.release();
			}
			setRefreshList(false);
			if ( _executorPool4UDP != null )
				_executorPool4UDP.shutdown();
			_executorPool4UDP = null;

			// The dead time is recorded only when the server never confirmed the login.
			if ( bLogin == false )
				_punchServerDeadTime = System.currentTimeMillis();

			logout();
			close();	

			_tcp_stopped = true;
			_isConnected = false;
			_lastLogoutTime = System.currentTimeMillis();

			// Errors here are ignored so that the rest of the cleanup still runs.
			try { MoimDBAdapter.getInstance(_context).checkSHistoryDone4RelayRequest(); } catch ( Exception ge ) {}

			PresenceManager.getInstance(_context).resetInfo();

			_failedPunchIDCandidate.clear();
			_failedUDPKs.clear();
			_reqLinkerList = null;
			_reqLastlinker = null;
		}
		Log.e("punch",_id + "PunchClient Thread exit>>>>>>>>>>>:" + _currentThreadPunch);
		_timeoutCheck = 0L;
		try {
			NMConfiguration.getInstance(_context).setPunchState(PunchStatus.None);
			NMConfiguration.getInstance(_context).setPunchLogout();
			Intent intent = new Intent(_context.getString(R.string.BCMSG_PRS_ACTION));
			intent.setClass(_context, MoimReceiver.class);
			intent.putExtra("_PRS_CMD_", 401);
			_context.sendBroadcast(intent);
			_currentThreadPunch = null;
			// Only the thread of the newest instance (_id not lower) queues the follow-up request.
			// A superseded thread skips it.
			if (_instance != null && _id >= _instance._id) {
				String jobparam = null;
				if (NeMoimActivity.getInstance() != null) {
					jobparam = ChatProtocolHelper.getRequest(0, false)
							.toParamString();
					MoimDBAdapter.getInstance(_context).addJob(0, 0,
							4, jobparam);
				} else {
					ChatProtocolHelper.recvMessage("", "", false, false);
				}
			}
			checkRelayTargets(_context,true);
		} catch (Exception e) {
			;
		}
		Log.e("punch",_id + "PunchClient Thread exit>>>>>>>>>>>:done");
		if ( _bRefreshList ) { // ask the service to start the P2P login again
			MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN));
		}
	}	
	
	
}

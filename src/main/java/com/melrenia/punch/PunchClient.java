/*
 * Keeps the device logged in to a punch rendezvous server over a TCP link that carries
 * AES-encrypted, length-prefixed text commands. For each command it receives, it routes work to a
 * per-target UDPJobWorker in _jobWorkerList, and those workers try TCP connections and UDP hole
 * punching to reach the peer. Whichever path wins the single transfer slot (setWinner/retireWinner
 * under _winnerMutext) then moves shared files over TCP or over TFTP on the punched UDP socket. A
 * RelayJobWorker instead carries the same transfers through a relay server named in a database
 * request. Callers use start() to spawn the run() thread and halt(0, 0) to stop it and log out.
 */
package com.melrenia.punch;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.db.MoimDBAdapter.SHistoryColumns;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import javax.crypto.Cipher;
import com.melrenia.nearbig.protocol.PRSData;
import com.melrenia.nearbig.protocol.PRSLinkerData;
import android.content.Intent;
import android.util.Log;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.service.MoimReceiver;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.melrenia.nearbig.protocol.PRSRule;
import java.io.EOFException;
import java.util.Arrays;
import java.util.Enumeration;
import android.os.Environment;
import com.melrenia.nearbig.data.SHistoryItem;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.util.AppPermissionUtil;
import java.io.File;
import java.net.ConnectException;
import java.net.SocketException;
import java.nio.Buffer;
import android.content.ContentValues;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BannerManager;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPServer;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import com.melrenia.nearbig.protocol.PRSRule.FileOwnerAccessable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPSynPacket;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPRequestPacket;
import java.net.ServerSocket;

/*******************************************************************************
 * Main classes...
 *******************************************************************************/
public class PunchClient implements Runnable, RejectedExecutionHandler {

	/**
	 * One linker device to ask the punch server about. It holds the device key, one file id it is
	 * mapped to, the punch ID last recorded as failed for it, and how many mapped rows it has,
	 * which is also sent in the 's' request.
	 */
	class _linkerInfo4Punch {
		long udpk;
		long fileid;
		long punchid;
		int count;
		int punchOnState;
		boolean bChecked;
		
    	public _linkerInfo4Punch(long udpk, long fileid, long punchid, int count) {
    		// punchOnState is filled from presence field 3 when an 's' request goes out. bChecked
    		// lets the 'R' handler put a linker back into the queue only once.
    		this.punchOnState = 0;
    		this.bChecked = false;
    		this.udpk = udpk;
    		this.fileid = fileid;
    		this.punchid = punchid;
    		this.count = count;
    	}
		
	}
	
    // for punch ID Check;
    class _failedPunchIDCandiateData {
		/**
		 * Entry kept by isValidFailedPunchID after the first failure report for a target.
		 * mypunchID and regtime decide whether a second report confirms the failure.
		 */
		long mypunchID;
		long udpk;
		long punchID;
		long regtime;
		public _failedPunchIDCandiateData(long tudpk, long tpunchid, long mypunchid) {
			udpk = tudpk;
			punchID = tpunchid;
			mypunchID = mypunchid;
			// Time of the first report; a confirmation must come within 36 s of it.
			regtime = System.currentTimeMillis();
		}
		
	}	
	
    private final boolean _bDEBUG = false;
	/**
	 * Host used for the TCP login. UDP registrations go to RVZ_HOST4UDP instead, which the login
	 * reply can replace.
	 */
	public static final String RVZ_HOST = ServerInfo.PUNCH_SVR;
	/**
	 * The TCP login and the UDP registration datagrams both use this port.
	 */
	public static final int RVZ_PORT = 3008;

	/**
	 * Separates the fields of every text command sent to or read from the punch server.
	 */
	public static final String SEP_TOK = "\t";
	public static final String SEP_MSG = "";
	/**
	 * Sent as the last field of the first login message.
	 */
	private static final int PUNCH_VERSION = 1;
	private static final int CONNTYPE_EXTERNAL = 1;
	private static final int CONNTYPE_INTERNAL = 0;
	
	/**
	 * Singleton made by getInstance. Its _id also decides which instance may log out and queue the
	 * end-of-session jobs.
	 */
	private static PunchClient _instance = null;
	
	/**
	 * One-byte probe sent to the peer's addresses during hole punching. Receivers answer by
	 * echoing SYNs.
	 */
	byte[] _synMsg = { _SYN };// SYN封包
	/**
	 * 990-byte probe. Its first byte is set to _SYN before use, and checkUDPHolePunching sends it
	 * after the three one-byte probes of each round.
	 */
	byte[] _synBigMsg = new byte[990];// SYN封包
	byte[] _noopMsg = { _NOOP };

	/**
	 * Results of tcp_io. UDPJobWorker.run keeps the worker alive only for _END_WAIT_OTHER and
	 * _WAIT_PUNCH_REVERSE.
	 */
	public static final int _END_OK = 0;
	public static final int _END_ERR = 1;
	public static final int _END_FAIL = 2;
	public static final int _END_WAIT_OTHER = 10;
	public static final int _WAIT_PUNCH_REVERSE = 20;
	
	
	public static final int PUNCH_FAIL_RTRY = 5;
	/**
	 * Most SHistory rows sendRecvList reads per call, so one list names at most 100 targets.
	 */
	public static final int MAX_PUNCHLIST = 100;
    /**
     * Read timeout in ms on the UDP socket used to register with the punch server. recvUDP returns
     * null after 1 s, so sendUDP2PunchServer can send again.
     */
    public static final int PUNCH_SOCKET_TIMEOUT = 1000;
	public static final int UDP_MESSAGE_MAX = 1024;
	
	/**
	 * Priority in seconds sent in UDP registrations. sendRecvList resets it to the current time
	 * and then lowers it to the oldest registration time among the targets it lists.
	 */
	private long _myPriority = System.currentTimeMillis()/1000;
	
	/**
	 * Learner device key to account key, filled when the 'S' command is accepted. checkValidUser
	 * then accepts that key, and UDPJobWorker copies the account key into its member.
	 */
	Hashtable<Long, Long> _subLinkerInfo = new Hashtable<Long, Long>();
	/**
	 * -1 until login() reads it from PresenceManager. The 'O' reply handling may replace it with a
	 * newer ID.
	 */
	private long _myPunchID = -1;
	
	/**
	 * Last device key returned by getPunchUserDevices. It is reset to -1 when a page comes back
	 * empty, so paging starts over.
	 */
	private long _lastUdpk = -1;
	/**
	 * Page offset for registerPunchInfo. It is 0 on the first login and grows by 20 with each call
	 * (0, 20, 40, ...).
	 */
	private int _offset4PunchLoginReq = 0;
	
	/**
	 * Linkers whose presence was just queried. requestLinkerPunchLogin takes them from the front
	 * until one qualifies for an 's' request.
	 */
	private ArrayList<_linkerInfo4Punch> _checkedLinkerList = new ArrayList<_linkerInfo4Punch>();
	/**
	 * Linkers not yet queried. It is null until first built by getSFLinkerList and is cleared
	 * again in run's finally block.
	 */
	private ArrayList<_linkerInfo4Punch> _reqLinkerList = null;
	/**
	 * Linker named in the most recent 's' request. Read timeouts and the 'R', 'g' and 'e' commands
	 * act on it.
	 */
	private _linkerInfo4Punch _reqLastlinker = null;
	/**
	 * Text of the last receive list sent. sendRecvList skips an identical list, and run() and
	 * UDPJobWorker.ezPostNotify null it to force the next one out.
	 */
	private String _lastSentList = null;
	
	/**
	 * Monitor notified by punch_cancel and both ezPostNotify methods when a transfer ends.
	 */
	Object _serverEndWait = new Object();
	Object _synRecvWait = new Object();
	/**
	 * Set when the punch thread ends. isSFLinkerDownloadable answers false until 10 minutes have
	 * passed since then.
	 */
	private long _lastLogoutTime = 0;
	
	/**
	 * Set at thread start and on every read timeout. isAlive treats the session as dead once 40 s
	 * pass without a refresh.
	 */
	private long _timeoutCheck = 0;
	private long CHECK_ALIVE_TIMEOUT = 40000; 
	/**
	 * True after the first login is sent and false again once run() ends; isConnected also
	 * requires it.
	 */
	boolean _isConnected = false;

	/**
	 * Connection to the punch server and its streams. Every login replaces them and close() nulls
	 * them.
	 */
	Socket _tcpSocket;	
	BufferedOutputStream toServerTCP;
	DataInputStream fromServerTCP;
	/**
	 * Local interface address of the most recent connection. getInternalPortInfo sends it to the
	 * server, and the relay connect also overwrites it.
	 */
	String myaddrs_int;
	/**
	 * Runs UDPJobWorkers. It is built in run() and shut down by halt, close and run's finally
	 * block.
	 */
	ThreadPoolExecutor _executorPool4UDP;
	private Context _context;
	/**
	 * Ends the read loop in run(). It also makes isConnected and isAlive report false.
	 */
	private boolean _tcp_stopped = false;
	
	
	// Start, Refresh
	private Boolean _bRefreshList = false;
	
	/**
	 * The punch thread. start() creates a new one only when this is null or no longer alive.
	 */
	private Thread _currentThreadPunch = null;
	

	
	/**
	 * While set and a linker request is pending, read timeouts count toward _nSubLinkerTimeOut
	 * instead of the idle-exit rules.
	 */
	boolean _bSetSubLinkerTimeOut = false;
	/**
	 * Milliseconds to wait for a linker answer. The default of 6000 ms equals three 2 s read
	 * timeouts.
	 */
	int _nSubLinkerTimeOut = 6000;
	
	/**
	 * Targets whose punch failed in this session. sendRecvList leaves them out of every receive
	 * list.
	 */
	ArrayList<Long> _failedUDPKs = new ArrayList<Long>();
	/**
	 * First-report records for failed punches, keyed by target. Access is synchronized on the
	 * table itself.
	 */
	Hashtable<Long, _failedPunchIDCandiateData> _failedPunchIDCandidate = new Hashtable<Long, _failedPunchIDCandiateData>();
	
	/**
	 * Consecutive 2 s read timeouts with no command. Most command handlers reset it to 0.
	 */
	int _punchTimeOutCount = 0;
	
	/**
	 * Workers keyed by target device key. Each worker adds itself in its constructor, and
	 * UDPJobWorker removes itself when its run() ends.
	 */
	public Hashtable<Long, PunchJobWorker> _jobWorkerList = new Hashtable<Long, PunchJobWorker>();
	/**
	 * Guards _winnerKey and _winnerWorker, the single slot that decides which target may transfer.
	 */
	private Object _winnerMutext = new Object();
	/**
	 * Key of the target holding the transfer slot; -1 means none. Readers treat any value of 0 or
	 * less as free.
	 */
	private long _winnerKey = -1;
	private PunchWorker _winnerWorker = null;
	
	/**
	 * Destination host for UDP registrations and SYN pings. The 'O' login reply replaces it with
	 * its second field.
	 */
	private String RVZ_HOST4UDP = RVZ_HOST;
	/**
	 * Serial number of this instance. logout and run's closing jobs act only when it is at least
	 * the current singleton's id.
	 */
	int _id;
	static int _id_global_maker = 0;
	
    /**
     * Static so that the static sendTCPEnc can use it. The last constructed instance sets it for
     * all instances.
     */
    private static String _seedKey;
	
	private NotificationManager _nm;

	/**
	 * Time of a session that never received a login reply. start() refuses to begin a new one
	 * within 10 s of it.
	 */
	private long _punchServerDeadTime = 0;
	
	/**
	 * Creates the singleton on the first call that passes a non-null context. A null context only
	 * returns what already exists, which may be null.
	 */
	public static PunchClient getInstance(Context context) {
		synchronized (PunchClient.class) {
			if (context != null) {
				if (_instance == null) {
					_instance = new PunchClient(context, "YOUR_SEED_KEY_16");
				}
			}
			return _instance;
		}
	}

	public PunchClient(Context context, String seedKey) {
		_context = context;
		_seedKey = seedKey;
		// Each new instance takes the next id, so it outranks older instances in logout and in
		// run's cleanup.
		_id = ++ _id_global_maker;
	}
	
	/**
	 * Starts punching or a relay if conditions allow. It requires the battery check to return 10
	 * or more and at least 10 s since a dead-server session, resumes or starts a relay, and starts
	 * the punch thread only when the database counts jobs for it.
	 */
	public void start() {
		if (AndroidTools.checkAllowSFUploadBattery(_context) >= 10) {
			if (System.currentTimeMillis() - _punchServerDeadTime >= 10 * 1000) {	
				// A partial wake lock covers only these checks and is released at the end of the
				// method.
				PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Demo Punch");
				wl.acquire();
				
				long relayUDPK = 0;
				// A relay worker still marked working but whose thread has ended is restarted with
				// login action 0. Its target key then selects the job count below.
				if (_relayJobWorker !=  null && _relayJobWorker.isWorking()) {
					if (!_relayJobWorker.isAlive()) {
				    	NMConfiguration.getInstance(_context).setPunchState(PunchStatus.RelayReady);
				    	startRelayIfValid(0);						
					}
					if (_relayJobWorker.getPunchMember() != null)
						relayUDPK = _relayJobWorker.getPunchMember().udpk;
				}
				
				// With no relay running, hasRelayRequestValid may start one from the database. It
				// returns that relay's target, or 0.
				if (relayUDPK == 0) {
					relayUDPK = hasRelayRequestValid();
				}
				
				// Counts jobs with kind 94 for a relay target and with kind 99 otherwise. A count
				// of 0 starts nothing.
				int nSHJob = 0;
				if (relayUDPK > 0)
					nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(94, relayUDPK);
				else
					nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99, 0);
				if (nSHJob > 0) {
					// Only one punch thread runs at a time. If one is already live, it is asked
					// for a fresh receive list instead.
					if (_currentThreadPunch == null || _currentThreadPunch.isAlive() == false) {
						_currentThreadPunch = new Thread(this);
						_currentThreadPunch.start();
					} else {
						setRefreshList(true);
					}			
				}				
				
				if (wl.isHeld())
					wl.release();
			}
		}
	}
	
	/**
	 * The single relay worker. Its constructor stores itself here and its run() clears the field
	 * on exit.
	 */
	private RelayJobWorker _relayJobWorker = null;
	/**
	 * Held while a relay thread is created or restarted. The new thread notifies this lock on
	 * entry, so the starter waits at most 1 s for it to begin.
	 */
	private Object _relaySingleStatLock = new Object();

	/**
	 * Starts a relay for this target and server unless a working worker with the same target, key,
	 * server and port exists. A different or stale worker is forced to shut down first.
	 */
	public void startRelay(long targetudpk, String server, int port, String key, long reqtime) {
		if (_relayJobWorker != null) {
			if (!_relayJobWorker.isWorking() || !_relayJobWorker.isSameRequest(targetudpk, key, server, port)) {
				shutdownWaitRelayJob(targetudpk, key, true, server, port);
			}
		}

		synchronized(_relaySingleStatLock) {
			// A worker is created only when the field is empty. If the old worker outlived
			// shutdownWaitRelayJob, the field stays set and no new worker is made.
			if (_relayJobWorker == null) {
				_relayJobWorker = new RelayJobWorker(_context, targetudpk, server, port, key, reqtime, 0);
				(new Thread(_relayJobWorker)).start();
				
				try {
					// Released by the notify at the top of RelayJobWorker.run, or after 1 s.
					_relaySingleStatLock.wait(1000);
				} catch (Exception e) {
				}				
			}
		}	
	}
	
	/**
	 * Halts a live relay worker with EXITFORCE and sleeps 1 s after each halt. It halts at most
	 * four times (nctry 0..3) until the thread ends. With bForce false, an identical request is
	 * left running. It always returns true.
	 */
	public boolean shutdownWaitRelayJob(long targetudpk, String key,  boolean bForce, String serverIp, int serverPort) {
		
		if (_relayJobWorker != null && _relayJobWorker.isAlive()) {
			if (!bForce && _relayJobWorker.isSameRequest(targetudpk, key, serverIp, serverPort) == true)
				return true;
			
			int nctry = 0;
			
			do {
				_relayJobWorker.halt(RCMD_M_EXITFORCE);
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}		
				nctry++;
			} while ( nctry <= 3 && _relayJobWorker != null && _relayJobWorker.isAlive());
		}
		return true;
	}



	
	
	/**
	 * Restarts the existing relay worker in a new thread when Wi-Fi is connected or the Wi-Fi-only
	 * setting is 0. The worker must still be working with its thread ended. loginA becomes the
	 * last int of the relay login frame.
	 */
	public void startRelayIfValid(int loginA) {
		if (NetUtils.isWifiConnected(_context) || NMConfiguration.getInstance(_context).getSFileWifiOnly() == 0) {
			synchronized(_relaySingleStatLock) {
				if (_relayJobWorker != null && _relayJobWorker.isWorking() && !_relayJobWorker.isAlive()) {
					_relayJobWorker.setLoginAction(loginA);
					(new Thread(_relayJobWorker)).start();
					
					try {
						_relaySingleStatLock.wait(1000);
					} catch (Exception e) {
					}				
				}
			}
		}
	}
	
	/**
	 * Asks run() to send a fresh receive list after the login reply or on the next read timeout.
	 * The thread also checks the flag at its end to request a new P2P login.
	 */
	public void setRefreshList(boolean bSet) {
		synchronized(_bRefreshList) {
			_bRefreshList = bSet;
		}
	}
	
	/**
	 * Resolves the host on every call. The 4 s login timeout applies to both connect and reads,
	 * and the 'O' handler later shortens reads to 2 s.
	 */
	private void connectPunchServer() throws Exception {
		connectServer(InetAddress.getByName(RVZ_HOST), RVZ_PORT, PunchClient.TCP_SOCKET_TIMEOUT4LOGIN);		
	}

	private void connectServer(InetAddress host, int port, int timeout) throws Exception {
		_tcpSocket = new Socket();
		_tcpSocket.connect(new InetSocketAddress(host, port), timeout);

		// Recorded for getInternalPortInfo, which sends this address to peers.
		myaddrs_int = _tcpSocket.getLocalAddress().getHostAddress();
		_tcpSocket.setSoTimeout(timeout);
		// Nagle's algorithm is turned off so each short command leaves at once.
		_tcpSocket.setTcpNoDelay(true);
		_tcpSocket.setKeepAlive(false);

		toServerTCP = new BufferedOutputStream(_tcpSocket.getOutputStream());
		fromServerTCP = new DataInputStream(_tcpSocket.getInputStream());		
	}	
	
	/**
	 * Frames one command: AES/ECB/PKCS5Padding with the seed key, then a 2-byte length from
	 * ByteUtils.Short2Bytes followed by the ciphertext. For example, 20 bytes of text pad to 32
	 * bytes of ciphertext, giving a 34-byte frame. If encryption throws, the exception is printed
	 * and nothing is written.
	 */
	public static void sendTCPEnc(BufferedOutputStream os, byte[] srcBuf) throws IOException {
		if (os != null && srcBuf != null) {
			byte[] encBuf = null;
			try {
				AESCryptS aes = new AESCryptS(_seedKey);
				aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
				encBuf = aes.encodeByte(srcBuf);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (encBuf != null) {
				// packet = 2-byte length prefix + encrypted payload
				byte[] bPacketLen = ByteUtils.Short2Bytes((short)encBuf.length);
				ByteBuffer bb = ByteBuffer.allocate(bPacketLen.length + encBuf.length);
				
				bb.put(bPacketLen);
				bb.put(encBuf);
				
				// flip does not change what array() returns. The backing array is exactly prefix
				// plus ciphertext because allocate sized it that way.
				bb.flip();
				final byte[] sendbuf = bb.array();
				os.write(sendbuf);
				os.flush();				
			}
		}
	}
	
	/**
	 * Shared by the punch thread and worker threads, so writes are serialized on the output
	 * stream. Null or empty input sends nothing. Before a connection exists, or after close(),
	 * toServerTCP is null and the synchronized block throws NullPointerException.
	 */
	public void sendTCP(byte[] srcBuf) throws IOException {
		if (srcBuf != null && srcBuf.length != 0) {
			synchronized(toServerTCP) {
				sendTCPEnc(toServerTCP, srcBuf);
			}
		}

	}
	
	/**
	 * First byte of a hole-punching probe. Receivers also accept a datagram starting with 0,1 or
	 * 0,11 as proof that the path is open.
	 */
	public static final byte _SYN = (byte) 0x16;
	public static final byte _NOOP = (byte) 0x20;
	
	/**
	 * Read timeout for file transfer sockets, used both direct and over the relay.
	 */
	public static final int	TCP_FILE_SOCKET_TIMEOUT = 24000;
	public static final int TCP_FILE_CONN_TIMEOUT = 5000;
	/**
	 * Read timeout after login. Each expiry is one tick of the timeout logic in run().
	 */
	public static final int TCP_SOCKET_TIMEOUT = 2000;
	public static final int TCP_SOCKET_TIMEOUT4LOGIN = 4000;
	public static final int	TCP_MESSAGE_MAX = 5000;
	/**
	 * More than 10 idle ticks (over 20 s) end the session, unless a UDP worker is still working.
	 */
	public static final int	TCP_TIMEOUT_COUNT_EXIT = 10;
	/**
	 * From 5 idle ticks on, run() pages more devices to the server or falls back to linker
	 * requests.
	 */
	public static final int	TCP_TIMEOUT_COUNT_STEP1 = 5;
    public static final String whitespace = " \\t\\n\\r\\v\\f";    
	
	/**
	 * Relay control codes carried in 'M' frames. EXITFORCE ends the relay worker and RECONNECT
	 * makes it log in again.
	 */
	public static final int RCMD_M_EXITFORCE	= 900001;
	public static final int RCMD_M_RECONNECT	= 900002;
	
	/**
	 * Login action that the relay login sends when storage permissions are missing or, after a
	 * failed command send, when no jobs remain.
	 */
	public static final int RCMD_L_EXIT	= 901;
	/**
	 * Returned by receiveDataOnlyTarget when halt() set _bHalted while it was waiting.
	 */
	public static final int RCMD_P_HALTEDBYUSER	= 800001;
	
	
	
	/**
	 * Sent with a file id over the relay when an upload starts (UPSTARTFID) or a download finishes
	 * (DOWNENDFID).
	 */
	public static final int RCMD_M_UPSTARTFID = 100001;
	public static final int RCMD_M_DOWNENDFID = 100002;
	/**
	 * Relay transfer codes: STARTTRANS carries a rate and optionally a buffer size, CHANGESPEED
	 * carries a new rate, and RESTARTTRANS asks for another round.
	 */
	public static final int	RCMD_M_STARTTRANS = 1;
	public static final int	RCMD_M_CHANGESPEED = 2;
	public static final int	RCMD_M_RESTARTTRANS = 3;
	
	/**
	 * Per-packet timeout in ms and the maximum number of timeouts set on each TFTPClient in
	 * recvFilesUDP.
	 */
	public static final int	TFTP_SOCKET_TIMEOUT = 50;
	public static final int	TFTP_FAIL_RTRY_RESEND_U = 20;
	public static final int	TFTP_FAIL_RTRY_RESEND_F = 40;
	public static final int	TFTP_FAIL_RTRY_MAX = 80;
	public static final int	LOGIN_NTRY = 2;
	/**
	 * Read timeout in ms while recvFilesUDP waits for the file-info reply to its request.
	 */
	public static final int	TFTP_SOTIME_FILEINFO = 1000;
	public static final int	TFTP_SOTIME_FILEINFO_TRY = 6;
	
	/**
	 * Reconnects from scratch: it closes any old socket, connects with the login timeout, reads
	 * the current punch ID and sends the first registration page.
	 */
	private void login() throws Exception {
		if (_tcpSocket != null) {
			_tcpSocket.close();
			_tcpSocket = null;
		}
		connectPunchServer();
		PresenceManager prsm = PresenceManager.getInstance(_context);
		_myPunchID = prsm.getPunchID();
		registerPunchInfo(true, PUNCH_VERSION);
	}
	
	/**
	 * Registers up to 20 device keys per call. With bFirst it sends the '~' login: account key,
	 * punch ID, device id, country number, the first page and the version. Later calls send '&'
	 * with the next page and return false when the page is empty, and run() then turns to linker
	 * requests.
	 */
	private boolean registerPunchInfo(boolean bFirst, int version) throws Exception {
		if (bFirst)
			_offset4PunchLoginReq = 0;		
		
		String regDev = getPunchUserDevices(_offset4PunchLoginReq);
		String loginParam = null;
		// The offset grows even when the page was short. getPunchUserDevices restarts the paging
		// through _lastUdpk.
		_offset4PunchLoginReq += 20;
		
		if (bFirst) {
			NMConfiguration conf = NMConfiguration.getInstance(_context);		
			loginParam = "~" + conf.getUDPK() + SEP_TOK + _myPunchID + SEP_TOK 
							+ conf.getIMEI() +	SEP_TOK 
							+ conf.getPhoneCountryNum() + SEP_TOK
							+ regDev +  SEP_TOK + version;
		} else {
			if (regDev.length() == 0)
				return false;
			loginParam = "&" + regDev;
		}
		sendTCP(loginParam.getBytes());					
		return true;
	}
	
	/**
	 * Builds a comma list of device keys from one page of the history query, leaving out the relay
	 * worker's current target. If the page is empty while _lastUdpk is set, it resets _lastUdpk to
	 * -1 and queries once more.
	 */
	public String getPunchUserDevices(int offset) {
		int nc = 0;
		StringBuilder sb = new StringBuilder();
		
		Cursor c = MoimDBAdapter.getInstance(_context).fetchSHistoryUserDevices(_lastUdpk, 20, offset);
		if (c.getCount() == 0 && _lastUdpk > 0) {
			_lastUdpk = -1;
			c.close();
			c = MoimDBAdapter.getInstance(_context).fetchSHistoryUserDevices(_lastUdpk, 20, offset);			
		}
	
		
		long relayWorkUdpk = 0;
		
		if (_relayJobWorker != null && _relayJobWorker.isWorking() && _relayJobWorker.getPunchMember() != null) {
			relayWorkUdpk = _relayJobWorker.getPunchMember().udpk;
		}	
		
		while (!c.isAfterLast()) {
			// _lastUdpk ends as the last key of the page, even when that key was the skipped relay
			// target.
			_lastUdpk = c.getLong(0);	
			
			if (relayWorkUdpk != _lastUdpk) {
				if (nc > 0)
					sb.append(",");

				sb.append(String.valueOf(_lastUdpk));
				nc++;
			}
			c.moveToNext();
		}	
		c.close();
		
		return sb.toString();
	}
	
	/**
	 * Sends '-' with account key, device id and country number, and adds the punch ID when Wi-Fi
	 * is up or Wi-Fi-only is off. Only the newest instance sends it. A send failure is printed and
	 * returns false.
	 */
	public boolean logout() {
		boolean bOk = false;
		if (_instance != null && _id >= _instance._id) {
			try {
				NMConfiguration conf = NMConfiguration.getInstance(_context);
				String logoutParam = "-" + conf.getUOPK() + SEP_TOK + conf.getIMEI() + SEP_TOK + conf.getPhoneCountryNum(); 
				if (NetUtils.isWifiConnected(_context) || conf.getSFileWifiOnly() == 0)
					logoutParam = logoutParam + SEP_TOK + _myPunchID;
				sendTCP(logoutParam.getBytes());
				bOk = true;
			} catch (Exception e) {
				bOk = false;
				e.printStackTrace(); 
			}
			
		}
		
		return bOk;
	}
	
	/**
	 * Keeps, from index sidx on, only the entries whose first field names a target with kind-99
	 * jobs. A two-field entry is requested. An entry with more than four fields is requested
	 * unless its third field is "1". Requested keys go out together in one 'h' message. The return
	 * value lists every kept key, requested or not; for example "12,1" and "15,a,1,b,c" send '12'
	 * and return "12,15".
	 */
	private String requestTargetUserPunchLogin(String[] params, int sidx) throws Exception {
		if (params == null || params.length == 0)
			return null;
		String rv = null;
		String[] tok;
		StringBuilder sb = new StringBuilder();
		StringBuilder sbValidTarget4Qry = new StringBuilder();
		int ncnt = 0;
		int ncnt4qry = 0;
		long n;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		StringBuilder sbRelayReq = new StringBuilder();
		
		for (int i = sidx; i < params.length; i++) {
			tok = params[i].split(",");
			
			n = ToolTip.getLongValue(tok[0]);

			// only request targets that still have waiting jobs
			if (dba.getCountSHJob(99, n) > 0) {
				// Two-field entries are always both listed and requested.
				if (tok.length == 2) {
					if (ncnt > 0)
						sb.append(SEP_TOK);
					sb.append(tok[0]);
					
					if (ncnt4qry > 0)
						sbValidTarget4Qry.append(",");
					sbValidTarget4Qry.append(tok[0]);
					
					ncnt++;
					ncnt4qry++;
				} else if (tok.length > 4) {
					if (ncnt4qry > 0)
						sbValidTarget4Qry.append(",");
					sbValidTarget4Qry.append(tok[0]);
					ncnt4qry++;
					// A third field of "1" keeps the target in the filter but leaves it out of the
					// request.
					if (!tok[2].equals("1")) {
						if (ncnt > 0)
							sb.append(SEP_TOK);
						sb.append(tok[0]);
						ncnt++;						
					}
				}
			}
		}	
		
		if (ncnt > 0) {
			String netMode = PresenceManager.getInstance(_context).getMyPRS().objectAt(5);
			// Request header: my punch ID, 1, network mode (presence field 5) and the send status
			// from getSendFileStatus, then the tab-separated keys.
			final String reqMsg = "h" + _myPunchID + ",1," + netMode + "," + getSendFileStatus() + SEP_TOK + sb.toString();
			sendTCP(reqMsg.getBytes());
		}
			
		if (sbRelayReq.length() > 0) {
			ChatProtocolHelper.registerRelay(sbRelayReq.toString(), true, false);
			if (MoimService.getInstance() != null) {
				MoimService.getInstance().wakeUpJob(-91, 0);
			}
		}
		// Becomes the validTarget filter that sendRecvList passes to its history query.
		rv = sbValidTarget4Qry.toString();

		return rv;
	}

    /**
     * Looks for a linker through which the server should punch. It first takes queried linkers
     * from the front of _checkedLinkerList and sends 's' for the first whose presence qualifies
     * and has no recorded failed punch ID. Failing that, it moves up to 20 more from
     * _reqLinkerList, queries their presence and tries again. It returns false once both lists are
     * empty.
     */
    private boolean requestLinkerPunchLogin() throws Exception {
        if (_checkedLinkerList.size() > 0) {
            do {
                _linkerInfo4Punch linker = _checkedLinkerList.remove(0);
                PRSData prs = PresenceManager.getInstance(_context).getPRSInfo(linker.udpk);
                // Qualifies when presence field 1 is "1", unless field 3 is "1" while field 2 is
                // not "0".
                if (prs != null && prs.objectAt(1).equals("1") &&
                        !(prs.objectAt(3).equals("1") && !prs.objectAt(2).equals("0"))) {
                    if (!MoimDBAdapter.getInstance(_context).isFailedPunchID(_myPunchID, linker.udpk, ToolTip.getLongValue(prs.objectAt(13), 0x10, 0L), false)) {
                        // 's' request: linker key, a mapped file id, its mapped-row count and my
                        // account key, tab separated.
                        String reqMSG = "s" + linker.udpk + "\t" + linker.fileid + "\t" + linker.count + "\t" + NMConfiguration.getInstance(_context).getUOPK();
                        sendTCP(reqMSG.getBytes());
                        _reqLastlinker = linker;
                        _reqLastlinker.punchOnState = ToolTip.getIntValue(prs.objectAt(3));
                        _bSetSubLinkerTimeOut = true;
                        // The wait rule is in seconds. Times 1000 it is compared against 2 s read
                        // ticks; for example, 10 s needs 5 ticks.
                        _nSubLinkerTimeOut = PresenceManager.getInstance(_context).getRule().getWaitSecLinkerPunchLogin() * 1000;
                        return true;
                    }
                }
                if (_checkedLinkerList.size() <= 0) break;
            } while (true);
        }
        // Built once per session and cleared to null in run's finally block.
        if (_reqLinkerList == null) {
            _reqLinkerList = getSFLinkerList();
        }
        StringBuilder sbReq = new StringBuilder();
        // Batch of at most 20, each entry 'hexkey,punchid', joined by ';'; for example
        // "1a,3;2f,-1".
        for (int i = 0; i < 20 && _reqLinkerList.size() > 0; ++i) {
            _linkerInfo4Punch linker = _reqLinkerList.remove(0);
            _checkedLinkerList.add(linker);
            if (i > 0) {
                sbReq.append(";");
            }
            sbReq.append(Long.toHexString(linker.udpk) + "," + linker.punchid);
        }
        if (_checkedLinkerList.size() > 0) {
            PresenceManager.getInstance(_context).queryLinker4PunchPRS(sbReq.toString());
            // The recursion ends: every pass moves entries out of _reqLinkerList, and the first
            // branch empties _checkedLinkerList.
            return requestLinkerPunchLogin();
        }
        return false;
    }

    /**
     * True when any linker row maps to a history file with status 1 to 5. The optional exclusion
     * list is pasted into the SQL as given, so it must be a comma list of numbers.
     */
    public boolean hasSFLinker(String exceptUdpks) {
        boolean bRet = false;
        String query = "SELECT udpk,fileId FROM SHistoryLinkerMap WHERE fileId IN ( SELECT fileId FROM SHistory WHERE STATUS >0 AND STATUS<6)";
        if (exceptUdpks != null && exceptUdpks.length() > 0) {
            query = query + " AND udpk NOT IN (" + exceptUdpks + ")";
        }
        Cursor c = MoimDBAdapter.getInstance(_context).queryAnyTable(query, null);
        if (c.getCount() > 0) {
            bRet = true;
        }
        c.close();
        return bRet;
    }

    /**
     * One candidate per linker device for files with status 1 to 5, in order of most mapped rows
     * first. Each candidate carries the last punch ID recorded as failed with it.
     */
    public ArrayList<_linkerInfo4Punch> getSFLinkerList() {
        ArrayList<_linkerInfo4Punch> llist = new ArrayList<_linkerInfo4Punch>();
        String query = "SELECT udpk,fileId,count(*) cnt  FROM SHistoryLinkerMap WHERE fileId IN ( SELECT fileId FROM SHistory WHERE STATUS >0 AND STATUS<6) GROUP BY udpk  ORDER BY cnt DESC";
        MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
        Cursor c = dba.queryAnyTable(query, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                long udpk = c.getLong(0);
                long punchID = dba.getLastFailedPunchID(_myPunchID, udpk);
                llist.add(new _linkerInfo4Punch(udpk, c.getLong(1), punchID, c.getInt(2)));
                c.moveToNext();
            }
        }
        c.close();
        return llist;
    }

    /**
     * Sends the command prefix followed by tab-separated 'key,0' entries for the targets of up to
     * 100 pending rows. It skips the relay target, failed targets and duplicates. The list is sent
     * only when it differs from the last one sent.
     */
    public void sendRecvList(String cmd, String validTarget) throws IOException {
        StringBuilder sbSFList = new StringBuilder();
        ArrayList<String> reqList = new ArrayList<String>();
        long relayWorkUdpk = 0L;
        if (_relayJobWorker != null && _relayJobWorker.isWorking() && _relayJobWorker.getPunchMember() != null) {
            relayWorkUdpk = _relayJobWorker.getPunchMember().udpk;
        }
        sbSFList.append(cmd);
        MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
        Cursor c = dba.getFIFOSHistory(1, 0L, validTarget, true);
        // Resets the priority to now in seconds; the loop below can only lower it.
        this._myPriority = System.currentTimeMillis() / 1000L;
        if (c.getCount() > 0) {
            int iudpk = c.getColumnIndex("targetUdpk");
            ArrayList<Long> chkUdpkList = new ArrayList<Long>();
            if (relayWorkUdpk > 0L) {
                chkUdpkList.add(Long.valueOf(relayWorkUdpk));
            }
            // The relay target and failed targets are seeded as already seen, so they never reach
            // reqList.
            chkUdpkList.addAll(this._failedUDPKs);
            long myudpk = NMConfiguration.getInstance(this._context).getUDPK();
            int i = 0;
            long regTime = 0L;
            while (!c.isAfterLast() && i < MAX_PUNCHLIST) {
                ++i;
                long udpk = c.getLong(iudpk);
                regTime = c.getLong(c.getColumnIndex("regTime")) / 1000L;
                // Each target is handled once, at its first row.
                if (!chkUdpkList.contains(udpk)) {
                    chkUdpkList.add(udpk);
                    boolean bExcept = false;
                    if (myudpk > udpk) {
                        Cursor cu = dba.getFIFOSHistory(2, udpk, null, true);
                        if (cu.getCount() > 0) {
                            bExcept = true;
                        }
                        cu.close();
                    }
                    if (!bExcept) {
                        reqList.add(udpk + ",0");
                    }
                    // The priority only decreases. With now at 5000 s and a row registered at
                    // 4200000 ms (4200 s), it becomes 4200.
                    this._myPriority = Math.min(this._myPriority, regTime);
                }
                c.moveToNext();
            }
        }
        c.close();
        int addM = 0;
        for (int i = 0; i < reqList.size(); ++i) {
            if (addM++ > 0) {
                sbSFList.append("\t");
            }
            sbSFList.append(reqList.get(i));
        }
        String sfList = sbSFList.toString().trim();
        sfList = sfList + "";
        // An unchanged list is not sent again. Clearing _lastSentList elsewhere forces the next
        // one out.
        if (this._lastSentList == null || this._lastSentList != null && !this._lastSentList.equals(sfList)) {
            this._lastSentList = sfList;
            this.sendTCP(sfList.getBytes());
        }
    }

    /**
     * Builds cmd + target, punch id and count, separated by tabs. ezPreNotify uses '!' (download)
     * or '=' (upload) with the time and count 1, and ezPostNotify uses them with "0" and count 0.
     */
    public void sendConnectInfo(long targetUdpk, String _cmd, String punchid, int count) throws Exception {
        StringBuilder sbR = new StringBuilder();
        sbR.append(_cmd).append(targetUdpk).append("\t").append(punchid).append("\t").append(count).append("\t").append("");
        String sendMsg = sbR.toString();
        this.sendTCP(sendMsg.getBytes());
    }

    /**
     * ')' message with my key, the target, the local address and the literal text "$PORT". It is
     * handed to the TCP file servers as the text they send to the punch server.
     */
    public String getInternalPortInfo(long targetUdpk) {
        StringBuilder sbR = new StringBuilder();
        sbR.append(")").append(NMConfiguration.getInstance(_context).getUDPK()).append("\t").append(targetUdpk).append("\t").append(this.myaddrs_int).append("\t").append("$PORT").append("");
        String sendMsg = sbR.toString();
        return sendMsg;
    }

    /**
     * Stops the UDP pool and every job worker, then closes the streams and socket. If a close
     * throws, the exception is printed and the remaining fields keep their values.
     */
    private void close() {
        try {
            if (_executorPool4UDP != null) {
                _executorPool4UDP.shutdown();
            }
            _executorPool4UDP = null;
            shutdownJobWorker(-1L);
            if (this.fromServerTCP != null) {
                this.fromServerTCP.close();
            }
            if (this.toServerTCP != null) {
                this.toServerTCP.close();
            }
            if (this._tcpSocket != null) {
                this._tcpSocket.close();
            }
            this.toServerTCP = null;
            this.fromServerTCP = null;
            this._tcpSocket = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All five conditions must hold: a socket exists, it is connected and not closed, the loop is
     * not stopped, and login was sent.
     */
    public boolean isConnected() {
        return this._tcpSocket != null && this._tcpSocket.isConnected() && !this._tcpSocket.isClosed() && !this._tcp_stopped && this._isConnected;
    }

    /**
     * True while the punch thread is alive and its winner's transfer is in state 1 to 3. Otherwise
     * it is true only when bCheckRelay is set and the relay worker is alive and working.
     */
    public boolean isWorking(boolean bCheckRelay) {
        boolean result = true;
        if (isAlive()) {
            PunchJobWorker winnerWorker = getWinnerJobWorker();
            if (winnerWorker != null) {
                PHMember punchMember = winnerWorker.getPunchMember();
                if (punchMember != null && punchMember.transStatus > 0 && punchMember.transStatus < 4) {
                    return result;
                }
            }
        }
        if (!(bCheckRelay && this._relayJobWorker != null && this._relayJobWorker.isAlive() && this._relayJobWorker.isWorking())) {
            result = false;
        }
        return result;
    }

    /**
     * Only while no punch session runs, the ready status is not "0" and over 10 minutes (600000
     * ms) have passed since the last logout. It then asks presence about every linker and returns
     * true if any has field 2 "1" and field 3 not "0".
     */
    public boolean isSFLinkerDownloadable() {
        long logoutDur = System.currentTimeMillis() - this._lastLogoutTime;
        if (!this.isAlive() && !NMConfiguration.getInstance(this._context).getPunchReadyStatus().equals("0") && logoutDur > 600000L) {
            String reqLinker = this.getSFLinkerList4Idle();
            if (reqLinker.length() > 0) {
                ArrayList<PRSLinkerData> linkerList = PresenceManager.getInstance(this._context).queryLinker4PunchTransStus(reqLinker);
                if (linkerList != null && linkerList.size() > 0) {
                    for (PRSLinkerData pld : linkerList) {
                        if (pld.objectAt(2).equals("1") && !pld.objectAt(3).equals("0")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Comma list of every linker key in upper-case hex, most mapped rows first; keys 255 and 16
     * give "FF,10".
     */
    public String getSFLinkerList4Idle() {
        StringBuilder sbList = new StringBuilder();
        String query = "SELECT udpk,fileId,count(*) cnt  FROM SHistoryLinkerMap GROUP BY udpk  ORDER BY cnt DESC";
        Cursor c = MoimDBAdapter.getInstance(this._context).queryAnyTable(query, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            int i = 0;
            while (!c.isAfterLast()) {
                if (i++ > 0) {
                    sbList.append(",");
                }
                sbList.append(Long.toHexString(c.getLong(0)).toUpperCase());
                c.moveToNext();
            }
        }
        c.close();
        return sbList.toString();
    }

    /**
     * Besides a live, unstopped thread, this requires a read timeout within the last 40 s, since
     * _timeoutCheck changes only at thread start and on timeouts.
     */
    public boolean isAlive() {
        return this._currentThreadPunch != null && this._currentThreadPunch.isAlive() && !this._tcp_stopped && System.currentTimeMillis() - this._timeoutCheck < this.CHECK_ALIVE_TIMEOUT;
    }

    /**
     * 1 when isWorking(false) holds and a winner worker exists, otherwise 0. It is sent inside the
     * 'h' request.
     */
    public int getSendFileStatus() {
        int i = 0;
        if (isWorking(false)) {
            PunchJobWorker winnerWorker = getWinnerJobWorker();
            if (winnerWorker != null) {
                i = 1;
            }
        }
        return i;
    }

    /**
     * Returns 1 when the target has history rows with updown below 2 and status below 6. It
     * returns 0 when the target is the pending linker, or an accepted learner while linking
     * uploads are allowed. Otherwise it returns -1, which run() answers with 'k'.
     */
    public int checkValidUser(long udpk) {
        boolean bDirectUser = false;
        String qryStatus = " AND updown<2 AND status<6";
        Cursor c = MoimDBAdapter.getInstance(this._context).getSHistory(udpk, -1L, qryStatus);
        if (c.getCount() > 0) {
            bDirectUser = true;
        }
        c.close();
        return bDirectUser ? 1 : (this._reqLastlinker != null && this._reqLastlinker.udpk == udpk ? 0 : (NMConfiguration.getInstance(this._context).allowSFUploadLink() && this._subLinkerInfo.containsKey(udpk) ? 0 : -1));
    }

    /**
     * udpk 0 with fileSid 0 stops everything: the relay is forced out, the pool stopped, the
     * thread interrupted, then logout and close. Other values stop one transfer: the relay
     * reconnects if its target matches or udpk is not positive, and the winner on that target and
     * file shuts down; with no winner, that target's worker is removed.
     */
    public void halt(long udpk, long fileSid) {
        if (this._relayJobWorker != null) {
            // Relay request rows are checked before any halt.
            MoimDBAdapter.getInstance(this._context).checkSHistoryDone4RelayRequest();
            if (udpk == 0L && fileSid == 0L) {
                this._relayJobWorker.halt(RCMD_M_EXITFORCE);
            } else if (this._relayJobWorker._punchedMember != null && (this._relayJobWorker._punchedMember.udpk == udpk || udpk <= 0L)) {
                this._relayJobWorker.halt(RCMD_M_RECONNECT);
            }
        }
        // Logout runs before close() because it writes on the stream close() shuts.
        if (udpk == 0L && fileSid == 0L) {
            this._tcp_stopped = true;
            if (_executorPool4UDP != null) {
                _executorPool4UDP.shutdownNow();
            }
            if (this._currentThreadPunch != null) {
                this._currentThreadPunch.interrupt();
                this.logout();
                this.close();
            }
        } else {
            // With a winner, only an exact target-and-file match stops anything.
            PunchJobWorker winnerWorker = getWinnerJobWorker();
            if (winnerWorker != null) {
                PHMember punchMember = winnerWorker.getPunchMember();
                if (punchMember != null && punchMember.udpk == udpk && punchMember.fileSid == fileSid) {
                    retireWinner(punchMember.udpk);
                    winnerWorker.shutdown(-1);
                }
            } else {
                retireWinner(udpk);
                shutdownJobWorker(udpk);
            }
        }
    }

    /**
     * Prints bytes from offset, stopping at len bytes or the end of the buffer, whichever comes
     * first.
     */
    public static void printDebug(String header, byte[] buf, int offset, int len) {
        System.out.print(header + ":");
        for (int i = offset; i < offset + len && i < buf.length; ++i) {
            System.out.print(buf[i] + " ");
        }
    }

    /**
     * Reads exactly len ciphertext bytes and decrypts them; mode 2 is Cipher.DECRYPT_MODE.
     * Decryption failure returns null, and run() turns that into an IOException.
     */
    private String readFully(byte[] buffer, int offset, int len) throws Exception {
        this.fromServerTCP.readFully(buffer, offset, len);

        String retS = null;
        try {
            AESCryptS aes = new AESCryptS(_seedKey);
            aes.init("AES/ECB/PKCS5Padding", 2);
            byte[] dec = aes.decodeByte(buffer, offset, len);
            retS = new String(dec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retS;
    }

    /**
     * Two-step confirmation of a failed punch. The first report for a target stores a record and
     * returns 0. The next report removes it and returns 1 when my punch ID is unchanged and it
     * came within 36 s, else -1. For example, a report at t=0 stores; t=20 s gives 1, while t=40 s
     * would give -1.
     */
    public int isValidFailedPunchID(long tudpk, long tpunchid) {
        synchronized (this._failedPunchIDCandidate) {
            int validFPID;
            if (this._failedPunchIDCandidate.containsKey(tudpk)) {
                _failedPunchIDCandiateData fpicd = this._failedPunchIDCandidate.remove(tudpk);
                if (fpicd.mypunchID == this._myPunchID && System.currentTimeMillis() - fpicd.regtime < 36000L) {
                    validFPID = 1;
                } else {
                    validFPID = -1;
                }
            } else {
                this._failedPunchIDCandidate.put(tudpk, new _failedPunchIDCandiateData(tudpk, tpunchid, this._myPunchID));
                validFPID = 0;
            }
            return validFPID;
        }
    }

    /**
     * Removes the record when forced or when it is older than 10 minutes (600000 ms).
     */
    private void resetFailedPunchID(long tudpk, boolean bForce) {
        synchronized (this._failedPunchIDCandidate) {
            if (this._failedPunchIDCandidate.containsKey(tudpk)) {
                _failedPunchIDCandiateData fpicd = this._failedPunchIDCandidate.get(tudpk);
                if (bForce || System.currentTimeMillis() - fpicd.regtime > 600000L) {
                    this._failedPunchIDCandidate.remove(tudpk);
                }
            }
        }
    }


	/* ----------
	 * command received from the punch server
	 */
	private class punchSvrCommand {
		/**
		 * _reqTime is when the command was built. _cmdToken holds the tab-split fields after the
		 * command character.
		 */
		public long _reqTime;
		public String _cmd;
		public char _cmdChar;
		public String[] _cmdToken;

		/**
		 * Used to wrap a single token, such as one 'key,punchid' entry of a '@' or '2' list.
		 */
		public punchSvrCommand(char cmdchar, String[] toks) {
			_cmdChar = cmdchar;
			_cmdToken = toks;
			_reqTime = System.currentTimeMillis();
		}

    	public punchSvrCommand() {
    		_reqTime = System.currentTimeMillis();
    	}
	}

	// Main loop of the punch thread: reads server commands over TCP and dispatches them
	// to UDP job workers; read timeouts drive the login retries and keep-alive checks.
	public void run() {
		// The wake lock is held for the whole session and released in the finally block.
		PowerManager pm = (PowerManager) _context
				.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NearBig Punch");
		wl.acquire();
		NMConfiguration.getInstance(_context).setPunchState(PunchStatus.Ready);

		// Per-session state is reset, so a new session resends its list and forgets earlier
		// failures and workers.
		_lastSentList = null;
		_failedUDPKs.clear();
		_failedPunchIDCandidate.clear();
		_jobWorkerList.clear();

		// 3 core and 10 maximum threads with a SynchronousQueue: each job goes straight to a
		// thread. When all 10 are busy, rejectedExecution answers 'r' for that target.
		ThreadFactory tf = Executors.defaultThreadFactory();
		_executorPool4UDP = new ThreadPoolExecutor(3, 10, 5000, TimeUnit.SECONDS, 
				new SynchronousQueue<Runnable>(), tf, this);
		_timeoutCheck = System.currentTimeMillis();
		// Set true so the login reply sends the first receive list.
		_bRefreshList = true;
		boolean bLogin = false;
		_tcp_stopped = false;
		_reqLastlinker = null;
		// Buffer for the 2-byte frame length. byte2Text holds the ciphertext, up to
		// TCP_MESSAGE_MAX bytes.
		byte[] nLengthArray = new byte[2];
		byte[] byte2Text = new byte[TCP_MESSAGE_MAX];

		if ( FileDataManager.getInstance(_context).checkTransCompleted(null) == true && 
				NMConfiguration.getInstance(_context).getRefreshListener() != null )
			NMConfiguration.getInstance(_context).getRefreshListener().refreshUI(21, "-1");

		// Linker for which 'x' was already sent. A second expiry on the same linker moves to the
		// next one instead.
		long lastLinkerUdpk = 0;
		// Logins sent so far. The first login counts as 1.
		int tryCntLogin = 0;
		// Counts idle exits skipped because a UDP worker still works. Starting at -1, the fifth
		// skip ends the session.
		int punchPnlCheck = -1;
		// Tick at which devices were last paged. MAX_VALUE makes the difference test pass the
		// first time the count reaches 5.
		int linkerPnl4TimeOut = Integer.MAX_VALUE;
		_punchTimeOutCount = 0;

		try {
			NMConfiguration.getInstance(_context).setPunchLogoutOK();
			login();
			tryCntLogin++;
			_isConnected = true;
			String caller = null;
			// Runs until the thread is interrupted, a handler sets _tcp_stopped, or a read error
			// breaks out.
			while (!_currentThreadPunch.isInterrupted() && !_tcp_stopped) {
				try {
					fromServerTCP.readFully(nLengthArray);						

					Log.d("punch",_id + "fromServerTCP.read:" + nLengthArray[0] +" " + nLengthArray[1]);
					// Unsigned big-endian length: bytes 0x01,0x2C give 300.
					int nLength = (nLengthArray[0] & 0xff) << 8;
					nLength |= (nLengthArray[1] & 0xff);

					Log.d("punch",_id + "fromServerTCP.read:" + nLength);
					String jdata = readFully(byte2Text,0,nLength);

					// Null means decryption failed; this ends the session through the IOException
					// handler.
					if ( jdata == null ) {
						Log.e("punch",_id + "fromServerTCP.read:" + nLength);
						throw new IOException("fromServerTCP Error Read " + nLength);
					}
					if (jdata.length() > 0) {
						char cmdChar = jdata.charAt(0);
						// Until login is confirmed only 'O' is accepted. Any other message sends
						// another login, up to three logins in all, before failing.
						if (!bLogin) {
							// Login accepted. Reads drop to 2 s. results[0] is passed to
							// checkExternalIP, results[1] becomes the UDP host, and later fields
							// are target entries.
							if (cmdChar == 'O') {
								bLogin = true;
								_tcpSocket.setSoTimeout(TCP_SOCKET_TIMEOUT);
								String[] results = jdata.substring(1).split("\t");
								// Starts as the current punch ID. It changes only when
								// checkExternalIP reports true and PresenceManager hands out
								// another ID.
								long nLocalPNID = _myPunchID;

								if ( PresenceManager.getInstance(_context).checkExternalIP(results[0]) == true ) {				
									nLocalPNID = PresenceManager.getInstance(_context).getPunchID();
									PresenceManager.getInstance(_context).registeMyPresenceInfo(false);
								}
								RVZ_HOST4UDP = results[1];

								// Target entries start at index 2. The sleep gives the 'h' request
								// a short lead before the receive list follows.
								if (results.length > 2) {
									caller = requestTargetUserPunchLogin(results, 2);
									Thread.sleep(100);
								}
								// If the punch ID did not change, the list goes out with '>' and
								// the filter built from the target entries. Otherwise the new ID
								// is adopted and sent at the head of a ']' list with no filter.
								if (_bRefreshList) {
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

						// Punch requests are ignored while any target holds the slot. Each token
						// is 'key,punchid'. A known target without a recorded failed punch ID gets
						// a new UDPJobWorker, unless a live working one exists or a non-UDP worker
						// owns the key. Recorded failures are collected for a 'd' reply, and
						// unknown targets get 'k'.
						if (cmdChar == '@' || cmdChar == '2') {
							if (_winnerKey < 0) {
								punchSvrCommand pcmd = parseCmdLine(jdata);
								if (pcmd._cmdToken != null) {
									long dud = -1, ipnk = 0;
									MoimDBAdapter mdb = MoimDBAdapter.getInstance(_context);
									StringBuilder errorPnis = new StringBuilder();
									int nPNIs = 0;

									for (String pni : pcmd._cmdToken) {
										String[] pnis = pni.split(",");
										dud = ToolTip.getLongValue(pnis[0]);										
										ipnk = ToolTip.getLongValue(pnis[1]);
										// 1 for a direct target, 0 for a linker or learner, -1 for
										// unknown. The value becomes the worker's validity.
										int validMemberIdx = checkValidUser(dud);
										Log.d("punch", "checkValidUser:" + validMemberIdx);

										if (validMemberIdx >= 0) {
											this.resetFailedPunchID(dud, false);
											// true here means the pair (my punch ID, target, its
											// punch ID) is already stored as failed, so punching
											// again is skipped.
											if (mdb.isFailedPunchID(_myPunchID, dud, ipnk, true) == false) {
												UDPJobWorker worker = null;
												PunchJobWorker pworker = getJobWorker(dud);
												if (pworker instanceof UDPJobWorker)
													worker = (UDPJobWorker) pworker;

												Log.d("punch", "ujw:" + worker);

												// A worker that lost its member, thread or activity
												// is shut down and replaced.
												if (worker != null
														&& (worker._punchedMember == null || !worker.isAlive() || !worker.isWorking())) {
													Log.e("punch", "invalid worker shutdown:" + dud);												
													shutdownJobWorker(dud);
													worker = null;
												}

												// A key owned by a relay or other non-UDP worker
												// gets no UDP worker.
												if (worker == null && (pworker == null || pworker instanceof UDPJobWorker)) {
													_executorPool4UDP.execute(new UDPJobWorker(_context, 
															dud, new punchSvrCommand(cmdChar, new String[] {pni}), validMemberIdx));

												}
											}
											else {
												if (nPNIs++ > 0)
													errorPnis.append("\t");

												errorPnis.append(pni);
											}
										} else
											sendTCP(("k" + dud).getBytes());
									}

									// Failed entries are returned in one 'd' message. The pending
									// linker is dropped, the key left in dud is registered for
									// relay and the relay job is woken.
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
							// Any punch command resets the idle tick count, even when it was
							// ignored.
							_punchTimeOutCount = 0;
							continue;
						} else if (cmdChar == '*' || cmdChar == '~') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							PRSData prsData = new PRSData(pcmd._cmdToken[0], false, true);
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

									// A stale worker is replaced only if it already handled its
									// first command and was not started by '@' or '2'. Otherwise
									// the stale worker still receives the command.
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

							if ( dppk == _myPunchID && _myPunchID > 0 ) {
								long prsPNID = ToolTip.getLongValue( pcmd._cmdToken[2] );

								// 0 for the first report and 1 for a confirmed one both pass; -1
								// (stale or my ID changed) drops it.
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

								if ( _reqLastlinker.bChecked == false && _reqLinkerList.size() > 0 ) {
									_reqLastlinker.bChecked = true;
									_reqLinkerList.add(_reqLastlinker);
								}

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
							_nSubLinkerTimeOut = PresenceManager.getInstance(_context).getRule().getWaitSecLinkerPunchLogin()*1000 + 3000;
						} else if (cmdChar == 'S') {
							punchSvrCommand pcmd = parseCmdLine(jdata);
							long learnerUDPK = ToolTip.getLongValue(pcmd._cmdToken[0]);
							long learnerUOPK = ToolTip.getLongValue(pcmd._cmdToken[1]);

							String msg = null;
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
							// Resends the 's' request for the pending linker and restarts its
							// wait.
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
					// Each timeout proves the loop is alive, for isAlive().
					_timeoutCheck = System.currentTimeMillis();

					// With no login reply yet, a timeout sends one more login while tryCntLogin is
					// below 2; after that the session ends.
					if (!bLogin) {
						if (tryCntLogin < 2) {
							login();
							tryCntLogin++;
							continue;
						} else {
							_tcp_stopped = true;
							break;
						}
					} else {
						// A UDP winner that lost its member, thread or activity is dropped so new
						// punches are accepted. A winner of any other type ends this session.
						if (getWinnerJobWorker() != null) {
							if (getWinnerJobWorker() instanceof UDPJobWorker) {
								UDPJobWorker udpWorker = (UDPJobWorker) getWinnerJobWorker();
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
							// No winner: one more idle tick.
							_punchTimeOutCount++;
							// Pending linker: once the ticks reach the wait (6000 ms = 3 ticks of
							// 2 s), the first expiry sends 'x' for it. A second expiry on the same
							// linker tries the next one.
							if (_bSetSubLinkerTimeOut && _reqLastlinker != null) {
								if (_punchTimeOutCount * TCP_SOCKET_TIMEOUT >= _nSubLinkerTimeOut) {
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
								// More than 10 idle ticks end the session when no UDP worker
								// works. Otherwise the count starts over, and the fifth such
								// restart ends it anyway.
								if ( _punchTimeOutCount > TCP_TIMEOUT_COUNT_EXIT ) {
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
									// A requested refresh goes out on the next idle tick.
									setRefreshList(false);
									sendRecvList(">", caller);
									continue;
								}
								else if ( _punchTimeOutCount >= TCP_TIMEOUT_COUNT_STEP1 && ( linkerPnl4TimeOut -  _punchTimeOutCount) > 4 ) {
									// From tick 5, the next 20 devices are paged with '&'. When
									// there are none left, linker requests take over.
									linkerPnl4TimeOut = _punchTimeOutCount;

									if ( registerPunchInfo(false,PUNCH_VERSION) == true ) {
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
					// Read and write errors end the session.
					e.printStackTrace();
					Log.e("punch",_id + "IOException:" + e);
					_tcp_stopped = true;
					break;
				} catch (Exception e) {
					// Any other error leaves the loop; the finally block sets _tcp_stopped.
					e.printStackTrace();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit: it releases the wake lock, stops the pool, logs out, closes the
			// connection and clears session state.
			Log.i("punch", _id + ">>>>>>>>> PunchClient Thread finally");
			if(wl.isHeld()) {
				wl.release();
			}
			// Cleared here, so the restart request at the end fires only if something sets the
			// flag again during cleanup.
			setRefreshList(false);
			if ( _executorPool4UDP != null )
				_executorPool4UDP.shutdown();
			_executorPool4UDP = null;

			// A session that never got 'O' marks the server dead, which holds off start() for 10
			// s.
			if ( bLogin == false )
				_punchServerDeadTime = System.currentTimeMillis();

			// logout writes on the still-open stream, so it must come before close().
			logout();
			close();	

			_tcp_stopped = true;
			_isConnected = false;
			_lastLogoutTime = System.currentTimeMillis();

			try { MoimDBAdapter.getInstance(_context).checkSHistoryDone4RelayRequest(); } catch ( Exception ge ) {}

			PresenceManager.getInstance(_context).resetInfo();

			// The failure records last for one session only.
			_failedPunchIDCandidate.clear();
			_failedUDPKs.clear();
			_reqLinkerList = null;
			_reqLastlinker = null;
		}
		Log.e("punch",_id + "PunchClient Thread exit>>>>>>>>>>>:" + _currentThreadPunch);
		// isAlive now reports false at once.
		_timeoutCheck = 0L;
		try {
			NMConfiguration.getInstance(_context).setPunchState(PunchStatus.None);
			NMConfiguration.getInstance(_context).setPunchLogout();
			// Broadcasts presence command 401 to the app's receiver.
			Intent intent = new Intent(_context.getString(R.string.BCMSG_PRS_ACTION));
			intent.setClass(_context, MoimReceiver.class);
			intent.putExtra("_PRS_CMD_", 401);
			_context.sendBroadcast(intent);
			_currentThreadPunch = null;
			// Only the newest instance queues the follow-up chat request, or calls recvMessage
			// directly when no activity instance exists.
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
			// Registers relay for targets whose punch ID pair is stored as failed.
			checkRelayTargets(_context,true);
		} catch (Exception e) {
			;
		}
		Log.e("punch",_id + "PunchClient Thread exit>>>>>>>>>>>:done");
		if ( _bRefreshList ) { // ask the service to start the P2P login again
			// The restart goes through the service's command handler.
			MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN));
		}
	}	

	/**
	 * Carries transfers through a relay server. It logs in with a 'C' frame naming both devices
	 * and the request key, then reads frames that start with one command byte. 'D' is a keep-alive
	 * that is echoed back, 'M' carries control codes, and 'S' with a non-zero value or 'T' ends
	 * the current connection. On STARTTRANS the side with the smaller key picks the roles, and a
	 * file client runs over the relay socket.
	 */
	public class RelayJobWorker
		extends PunchJobWorker implements Runnable
	{
		/**
		 * Written to the relay request row: 2 when run() starts, 5 when a transfer starts, and
		 * again on exit.
		 */
		private int							_lastStatus				= 0;
		/**
		 * Action chosen while reading (EXITFORCE, RECONNECT, HALTEDBYUSER). The outer loop of
		 * run() turns it into the next step.
		 */
		private int							_nextActionTo			= 0;
		/**
		 * Sent as the last int of the login frame.
		 */
		private int							_loginAction			= 0;
		/**
		 * True from construction until run() ends; isAlive and isStarted both report it.
		 */
		private boolean						_isAlive				= true;
		/**
		 * Rate and buffer size from STARTTRANS or CHANGESPEED, read by the file clients through
		 * the getters. receiveData also bounds its first buffer by the size.
		 */
		private long						_limitBytesPerSec		= 65536L;
		private int							_dataBufferSize			= 65536;
		/**
		 * Failed connections in a row. A STARTTRANS, CHANGESPEED or zero 'S' resets it.
		 */
		private int							_failRetry				= 0;

		public PHMember						_punchedMember			= null;
		Socket								_tcpSocketRelay;
		BufferedOutputStream				_toServerTCPRelay;
		DataInputStream						_fromServerTCPRelay;
		FileReceivingClient					_tcpFRC					= null;
		FileSendingClient					_tcpFSC					= null;
		/**
		 * Ends the inner read loop and makes receiveDataOnlyTarget return HALTEDBYUSER.
		 */
		private boolean						_bHalted				= false;
		private Thread						_curThread				= null;
		private int							STATUS_BAR_NOTIFICATION	= 992;
		/**
		 * Set by ezAccepted when the relay holds the transfer slot, so ezPostNotify can give it
		 * up.
		 */
		private boolean						_bWinner				= false;

		private String						_key;
		private String						_serverIp;
		private int							_serverPort;
		private long						_reqTime;

		/**
		 * Builds a member with punch character 'M' and validity 999 whose address and ports point
		 * at the relay server. The worker registers itself as the relay worker and in
		 * _jobWorkerList under the target key.
		 */
		public RelayJobWorker(Context context, long udpk, String server, int port, String key, long reqTime, int action) {
			super(context);
			PunchClient.this._relayJobWorker = this;
			_punchedMember = new PHMember();
			_punchedMember.punchedCharFirst = 'M';
			_punchedMember.punchedChar = 'M';
			_punchedMember.udpk = udpk;
			_punchedMember.prsStatus = PRSRule.FileOwnerAccessable.AccessableNotDefined;
			_punchedMember.validity = 999;
			_punchedMember.cmdTime = System.currentTimeMillis();

			_punchedMember.port = port;
			_punchedMember.lpfpPort = port;

			try {
				// An unresolvable host leaves addrs[1] null, and the connect in login() then
				// fails.
				_punchedMember.addrs[1] = InetAddress.getByName(server);
			} catch (Exception e) {
			}

			_punchedMember.relayWorker = this;
			_key = key;
			_serverIp = server;
			_serverPort = port;
			_reqTime = reqTime;
			_loginAction = action;
			PunchClient.this.putJob(_punchedMember.udpk, this);
		}

		public void setLoginAction(int action) {
			_loginAction = action;
		}

		public long getLimitBytesPerSecond() {
			return _limitBytesPerSec;
		}

		public int getDataBufferSize() {
			return _dataBufferSize;
		}

		@Override
		public boolean isWorking() {
			// Valid while the member is a relay member, the request row exists and the member was
			// active within 60 s. Each notify callback refreshes cmdTime.
			boolean bChecked = _punchedMember != null
								&& _punchedMember.punchedChar == 'M'
								&& MoimDBAdapter.getInstance(_context).hasRelayRequest(_punchedMember.udpk, false)
								&& (System.currentTimeMillis() - _punchedMember.cmdTime < 60000L);

			return bChecked;
		}

		@Override
		public int getPWPriority() {
			// Fixed at 5. In setWinner a lower number displaces a higher one.
			int prio = 5;

			return prio;
		}

		/**
		 * The relay is stopped through halt(), not through this method.
		 */
		@Override
		public void shutdown(int param) {

		}

		@Override
		public void setWorker(PunchWorker pw) {

		}

		/**
		 * Same only when target, key, server and port all match and the member is still a relay
		 * member.
		 */
		public boolean isSameRequest(long udpk, String key, String server, int port) {
			boolean bSame = false;
			bSame = (_punchedMember != null
						&& _punchedMember.punchedChar == 'M'
						&& _punchedMember.udpk == udpk
						&& _key != null
						&& _key.equals(key)
						&& _serverIp != null
						&& _serverIp.equals(server)
						&& _serverPort == port);

			return bSame;
		}

		@Override
		public boolean isStarted() {
			return _isAlive;
		}

		@Override
		public boolean isAlive() {
			return _isAlive;
		}

		/**
		 * Records the next action, interrupts the thread and closes the socket, so a blocked read
		 * fails at once with a SocketException.
		 */
		public void halt(int nextAction) {
			this._nextActionTo = nextAction;
			_bHalted = true;
			if (_curThread != null)
				_curThread.interrupt();
			try {
				_tcpSocketRelay.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Control frame of 9 bytes, big-endian: header, length 4, code. 'M' with 1 gives 'M' 00 00
		 * 00 04 00 00 00 01.
		 */
		public void sendCommand(String header, int data) throws Exception {
			synchronized (_toServerTCPRelay) {
				byte[] b = new byte[9];
				ByteBuffer bb = ByteBuffer.wrap(b);
				bb.put(header.getBytes());
				bb.putInt(4);
				bb.putInt(data);
				_toServerTCPRelay.write(b);
				_toServerTCPRelay.flush();
				bb.clear();
			}
		}

		/**
		 * Control frame of 17 bytes: header, length 12, int code, long value (a file id in the
		 * notify methods).
		 */
		public void sendCommand(String header, int data, long data2) throws Exception {
			synchronized (_toServerTCPRelay) {
				byte[] b = new byte[17];
				ByteBuffer bb = ByteBuffer.wrap(b);
				bb.put(header.getBytes());
				bb.putInt(12);
				bb.putInt(data);
				bb.putLong(data2);
				_toServerTCPRelay.write(b);
				_toServerTCPRelay.flush();
				bb.clear();
			}
		}

		// Relay-wrapped frames: 'T', 4-byte payload length, payload
		public void sendTcp(int b, boolean isRelayCommand) throws Exception {
			// Wrapped single byte is 6 bytes: 'T', 00 00 00 01, b. Unwrapped, the byte goes out
			// alone.
			synchronized (_toServerTCPRelay) {
				if (isRelayCommand) {
					byte[] bb = new byte[6];
					ByteBuffer buf = ByteBuffer.wrap(bb);
					buf.put("T".getBytes());
					buf.putInt(1);
					buf.put((byte) b);
					_toServerTCPRelay.write(bb);
					_toServerTCPRelay.flush();
					buf.clear();
				} else {
					_toServerTCPRelay.write(b);
					_toServerTCPRelay.flush();
				}
			}
		}

		/**
		 * Wrapped frame is 'T', a 4-byte length and the buffer. Unwrapped, the raw bytes go
		 * straight to the relay.
		 */
		public void sendTcp(byte[] buf, boolean isRelayCommand) throws Exception {
			synchronized (_toServerTCPRelay) {
				if (isRelayCommand) {
					byte[] bb = new byte[buf.length + 5];
					ByteBuffer b = ByteBuffer.wrap(bb);
					b.put("T".getBytes());
					b.putInt(buf.length);
					b.put(buf);
					_toServerTCPRelay.write(bb);
					_toServerTCPRelay.flush();
					b.clear();
				} else {
					_toServerTCPRelay.write(buf);
					_toServerTCPRelay.flush();
				}
			}
		}

		/**
		 * Same framing for a slice: the length field is len, not the buffer's full size.
		 */
		public void sendTcp(byte[] buf, int offset, int len, boolean isRelayCommand) throws Exception {
			synchronized (_toServerTCPRelay) {
				if (isRelayCommand) {
					byte[] bb = new byte[len + 5];
					ByteBuffer b = ByteBuffer.wrap(bb);
					b.put("T".getBytes());
					b.putInt(len);
					b.put(buf, offset, len);
					_toServerTCPRelay.write(bb);
					_toServerTCPRelay.flush();
					b.clear();
				} else {
					_toServerTCPRelay.write(buf, offset, len);
					_toServerTCPRelay.flush();
				}
			}
		}

		/**
		 * Reads one frame: a command byte and, unless it is 'D', a 4-byte length and that many
		 * bytes of payload. A negative length or an early end of stream throws. A 'D' frame leaves
		 * the data null.
		 */
		public void receiveData(RelayPacket packet) throws Exception {
			byte command = _fromServerTCPRelay.readByte();
			packet.setCommand(command);
			packet.setData((byte[]) null);
			if (packet.getCommand() == 'D') {
				return;
			}
			byte[] lenB = new byte[4];
			_fromServerTCPRelay.readFully(lenB);
			int _dataLen = ByteUtils.Bytes2Int(lenB);
			if (_dataLen < 0) {
				throw new IOException("Invalid relay payload length: " + _dataLen);
			}
			// The buffer starts at min(length, buffer size) and doubles as it fills. For length
			// 200000 with size 65536: 65536, then 131072, then 200000. Length 0 skips the loop and
			// yields an empty array.
			byte[] data = new byte[Math.min(_dataLen, Math.max(_dataBufferSize, 1))];
			int read = 0;
			// Read timeouts within a frame are retried until 3 s have passed since its first read.
			long timout = System.currentTimeMillis();
			while (read < _dataLen) {
				if (read == data.length) {
					data = Arrays.copyOf(data, (int) Math.min((long) _dataLen, Math.max(data.length * 2L, 1L)));
				}
				try {
					int n = _fromServerTCPRelay.read(data, read, data.length - read);
					if (n < 0) {
						throw new EOFException();
					}
					read += n;
				} catch (SocketTimeoutException e) {
					if ((System.currentTimeMillis() - timout) >= 3000) {
						throw new SocketTimeoutException("Time out 3sec");
					}
				}
			}
			packet.setData(data);
		}
		
		/**
		 * Waits for the peer's 'T' frame. Meanwhile it echoes 'D' keep-alives, applies
		 * CHANGESPEED, and returns at once on EXITFORCE or RECONNECT. It returns 0 with the 'T'
		 * payload still in the packet.
		 */
		public int receiveDataOnlyTarget(RelayPacket rpakcet) throws Exception {
			while (_bHalted == false) {
				receiveData(rpakcet);
				switch (rpakcet.getCommand()) {
				case 'M':
					byte[] rdata = rpakcet.getData();
					int code = ByteUtils.Bytes2Int(rdata, 0);
					switch (code) {
					case RCMD_M_CHANGESPEED:
						// CHANGESPEED must be exactly code plus rate (8 bytes). Any other size
						// asks for a reconnect.
						if (rdata.length == 8) {
							_limitBytesPerSec = ByteUtils.Bytes2Int(rpakcet.getData(), 4);
						} else {
							_nextActionTo = RCMD_M_RECONNECT;
							return code;	
						}
						break;
					case RCMD_M_EXITFORCE:
						_nextActionTo = code;
						return code;
					case RCMD_M_RECONNECT:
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
			_nextActionTo = RCMD_P_HALTEDBYUSER;
			return RCMD_P_HALTEDBYUSER;
		}
		private void connectServer(InetAddress host, int port, int timeout) throws Exception {
			InetSocketAddress isa = new InetSocketAddress(host, port);
			_tcpSocketRelay = new Socket();

			// The timeout argument becomes the read timeout. Connect itself waits up to 10 s.
			_tcpSocketRelay.setSoTimeout(timeout);
			_tcpSocketRelay.setTcpNoDelay(true);
			_tcpSocketRelay.setKeepAlive(false);

			_tcpSocketRelay.connect(isa, 10000);

			// The relay's local address also replaces myaddrs_int.
			PunchClient.this.myaddrs_int = _tcpSocketRelay.getLocalAddress().getHostAddress();
			_toServerTCPRelay = new BufferedOutputStream(_tcpSocketRelay.getOutputStream());
			_fromServerTCPRelay = new DataInputStream(_tcpSocketRelay.getInputStream());
		}
		/**
		 * Reconnects to the relay server and sends the 'C' login frame. Missing storage
		 * permissions turn the login action into exit.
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
					Thread.sleep(3000);
				} catch (Exception ex) {}
				throw ce;
			}
			
			boolean canReadStorage = AppPermissionUtil.checkSelfPermission(_context, "android.permission.READ_EXTERNAL_STORAGE");
			boolean canWriteStorage = AppPermissionUtil.checkSelfPermission(_context, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (!canReadStorage || !canWriteStorage) {
				_loginAction = RCMD_L_EXIT;
			}
			
			NMConfiguration conf = NMConfiguration.getInstance(_context);
			// Frame: 'C', int 38, version string, int 21, my key, target key, request key and
			// login action. Only the filled part is written, after flip.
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
			// No file is selected at login.
			_punchedMember.fileSid = 0;
		}
		@Override
		public void run() {
			// Wakes startRelay or startRelayIfValid, which wait on this lock for at most 1 s.
			synchronized (PunchClient.this._relaySingleStatLock) {
				PunchClient.this._relaySingleStatLock.notify();
			}
			PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NearBig Punch");			
			wakeLock.acquire();
			_bHalted = false;
			_isAlive = true;
			_curThread = Thread.currentThread();
			// Status 2 is written to the request row on every start.
			_lastStatus = 2;
			MoimDBAdapter.getInstance(_context).updateRelayRequestWork(_punchedMember.udpk, _lastStatus);
			int noWork = 0;
			// One relay connection per pass. It repeats only for RECONNECT while the request row
			// exists.
			for (;;) {
				int code = 0;
				_bHalted = false;
				try {
					login();
					// Login reads use 4 s; after login, the read timeout is 60 s.
					_tcpSocketRelay.setSoTimeout(60000);
					RelayPacket rPacket = new RelayPacket();
					for (;;) {
						receiveData(rPacket);
						// Keep-alive. Every fifth 'D' (noWork above 3) checks for kind-99 jobs for
						// this target. With none, the server gets EXITFORCE, the request row is
						// deleted and the loop ends. Otherwise the 'D' is echoed.
						if (rPacket.getCommand() == 'D') {
							// Keep-alive: after several idle rounds, end the relay when no sending job is left
							if (noWork++ > 3) {
								noWork = 0;
								int nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99, _punchedMember.udpk);								
								if (nSHJob == 0) {
									code = RCMD_M_EXITFORCE;
									_bHalted = true;
									sendCommand("M", RCMD_M_EXITFORCE);	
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
								// Payload is code + rate (8 bytes), with the buffer size
								// defaulting to 65536, or code + rate + size (12 bytes). Any other
								// size reconnects.
								case RCMD_M_STARTTRANS:
									_failRetry = 0;
									if (rdata.length == 12) {
										_limitBytesPerSec = ByteUtils.Bytes2Int(rdata, 4);
										_dataBufferSize = ByteUtils.Bytes2Int(rdata, 8);
									} else if (rdata.length == 8 ) {
										_limitBytesPerSec = ByteUtils.Bytes2Int(rdata, 4);
										_dataBufferSize = 65536;
									} else {
										_bHalted = true;
										_nextActionTo = RCMD_M_RECONNECT;
										break;
									}
									_nextActionTo = 0;
									_lastStatus = 5;
									MoimDBAdapter.getInstance(_context).updateRelayRequestWork(_punchedMember.udpk, _lastStatus);
									NMConfiguration.getInstance(_context).setPunchState(PunchStatus.RelayWorking);
									// Roles are picked by the side with the smaller key: 'C' to
									// receive when it has files to take from the peer, otherwise
									// 'S'. The choice goes to the peer in a 'T' frame.
									long myudpk = NMConfiguration.getInstance(_context).getUDPK();
									byte[] downRole = new byte[1];
									if (_punchedMember.udpk > myudpk) {
										ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(_punchedMember.udpk, _punchedMember.validity);
										if (trFiles.size() > 0)
											downRole[0] = 'C';
										else
											downRole[0] = 'S';
										sendTcp(downRole,true);
										if (downRole[0]=='C') {
									    	// Both file clients run on the relay socket itself, so
									    	// the data passes through the relay server.
									    	_tcpFRC = new FileReceivingClient(_context, _tcpSocketRelay, this, 5);
									    	_tcpFRC.setSocketTimeout(TCP_FILE_SOCKET_TIMEOUT);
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
						    		    	_tcpFSC.setSocketTimeout(TCP_FILE_SOCKET_TIMEOUT);
						    		    	_tcpFSC.start(null, null);							
										}
									} else {			
										// The side with the larger key waits for the peer's
										// choice. Peer 'S' means this side receives.
										int retCode = receiveDataOnlyTarget(rPacket);
										if (retCode == RCMD_M_EXITFORCE || retCode == RCMD_M_RECONNECT) {
											_bHalted = true;
											break;
										}
										downRole[0] = (byte)rPacket.read();
										if (downRole[0]=='S') {
											ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(_punchedMember.udpk, _punchedMember.validity);
									    	_tcpFRC = new FileReceivingClient(_context, _tcpSocketRelay, this, 5);
									    	_tcpFRC.setSocketTimeout(TCP_FILE_SOCKET_TIMEOUT);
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
						    		    	_tcpFSC.setSocketTimeout(TCP_FILE_SOCKET_TIMEOUT);
						    		    	_tcpFSC.start(null, null);							
										}
									}
									// Notifications are cleared before deciding on another round.
									ezPostNotify(null, 'R', true, null, null, null, this);
									if (_nextActionTo == RCMD_M_EXITFORCE || _nextActionTo == RCMD_M_RECONNECT) {
										_bHalted = true;
										break;
									}						
									// With jobs left, RESTARTTRANS asks for another round;
									// otherwise EXITFORCE. If the send fails, a reconnect is set
									// up, and with no jobs the next login action is exit.
									int nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99, _punchedMember.udpk);
									try {
										if (nSHJob > 0) sendCommand("M", RCMD_M_RESTARTTRANS); else sendCommand("M", RCMD_M_EXITFORCE);
									} catch (Exception ex) {
										ex.printStackTrace();
										_nextActionTo = RCMD_M_RECONNECT;
										_bHalted = true;
										if (nSHJob == 0)
											_loginAction = RCMD_L_EXIT;
										break;
									}
									break;
								case RCMD_M_CHANGESPEED:
									if (rdata.length == 8) {
										_failRetry = 0;
										_limitBytesPerSec = ByteUtils.Bytes2Int(rdata, 4);
									} else {
										_bHalted = true;
										_nextActionTo = RCMD_M_RECONNECT;
										break;									
									}
									break;
								// The server ended the relay: the request row is deleted, and the
								// loop goes on until a stop or a read error.
								case RCMD_M_EXITFORCE:
									MoimDBAdapter.getInstance(_context).deleteRelayRequestWork(_punchedMember.udpk);
									break;
								case RCMD_M_RECONNECT:
									_failRetry = 0;							
									_bHalted = true;
								}
								break;
							// A non-zero value stops this connection; zero resets the failure
							// count.
							case 'S':
								if (ByteUtils.Bytes2Long(rPacket.getData())!=0) {
									_bHalted = true;
									break;
								}
								_failRetry = 0;							
								break;
							// An unexpected 'T' here means the roles are out of step, so the
							// worker reconnects.
							case 'T':
								_bHalted = true;
								_nextActionTo = RCMD_M_RECONNECT;
								break;
							}
						}
						if (_curThread.isInterrupted() || _bHalted) {
							break;
						}
					}
				} catch (SocketException sockEx) {
					// Socket Reading Error Handling
					if (code!=RCMD_M_EXITFORCE) {
						// Backoff before reconnecting: 1 s after the first failure, 3 s for the
						// next two, 10 s after that.
						if (_failRetry < 1)
							try {Thread.sleep(1000);} catch (Exception ex) {}
						else if (_failRetry < 3)
							try {Thread.sleep(3000);} catch (Exception ex) {}
						else
							try {Thread.sleep(10000);} catch (Exception ex) {}
						code = RCMD_M_RECONNECT;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Only while the request row exists: a pending action overrides the code. After
				// more than three failed passes the code becomes EXITFORCE, and only RECONNECT
				// loops.
				if (MoimDBAdapter.getInstance(_context).hasRelayRequest(_punchedMember.udpk, false)) {
					if (_nextActionTo > 0)
						code = _nextActionTo;
					_nextActionTo = 0;
					_failRetry++;
					if (_failRetry > 3)	// 최대 네번까지 재시도 
						code = RCMD_M_EXITFORCE;
					if (code == RCMD_M_RECONNECT) {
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
			// Downloads finished on this relay are reported in one chat job as 'fileid;code%'
			// entries and marked complete.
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
				ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_DOWNLOAND_DONE, true);
				req.setParam("PS1", sb.toString());
				String jobdata = req.toParamString();
				MoimDBAdapter.getInstance(_context).addJob(ChatRequest.IMODE_SFILE_DOWNLOAND_DONE, 0, 4, jobdata);
				FileDataManager.getInstance(_context).checkTransCompleted(sbDB.toString());
				_downloadDonefileidList.clear();
			}
			// Gives up the slot if the relay still holds it.
			if (PunchClient.this.isWinner(_punchedMember.udpk))
				PunchClient.this.retireWinner(_punchedMember.udpk);			
			MoimDBAdapter.getInstance(_context).checkSHistoryDone4RelayRequest();
			MoimDBAdapter.getInstance(_context).updateRelayRequestWork(_punchedMember.udpk, _lastStatus);
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				
			}
			// Asks the receiver to start a P2P login again.
			Intent it = new Intent(_context.getString(R.string.BCMSG_P2PLOGIN));
			it.setClass(_context, MoimReceiver.class);
			_context.sendBroadcast(it);
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			// Clearing the field lets startRelay create a new worker.
			PunchClient.this._relayJobWorker = null;
			_bWinner = false;
			_curThread = null;
			NMConfiguration.getInstance(_context).setPunchState(PunchStatus.None);
			_isAlive = false;
		}
		@Override
		public boolean ezAccepted(PHMember pm, PunchWorker worker) {
			// A claim that loses to a winner of equal priority is still treated as won.
			_bWinner = PunchClient.this.setWinner(pm.udpk, worker);
			if (!_bWinner && PunchClient.this._winnerWorker.getPWPriority() == getPWPriority()) {
				_bWinner = true;
			}
			return _bWinner;
		}

    	/**
    	 * Runs when a file transfer starts. It reports an upload start over the relay, updates or
    	 * creates the history row with size and status, and shows the notification and banner.
    	 * strData[0] is the file size and strData[1], when present, the file name.
    	 */
    	public boolean ezPreNotify(PHMember pm, char from, boolean isFirst, String...strData) {
    		if(strData != null && strData.length >= 1) {
    			// file share
    			if(pm.fileSid > 0 && from=='S') {
    				// 코멘트 100001, 다운로드 시작
					try {
						sendCommand("M", RCMD_M_UPSTARTFID, pm.fileSid);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
    			}
    			
    			// file shared transfer
    			if(pm.fileSid <= 0) return true;
    			
    			// transStatus 3 means the transfer is moving data, which setSHStatus shows as a
    			// percent.
    			pm.ownerName = MoimDBAdapter.getInstance(_context).getMemberName(pm.udpk, pm.fileSid);
    			pm.transStatus = 3;
    			pm.cmdTime = System.currentTimeMillis();
    			pm.fileSize = ToolTip.getLongValue(strData[0], -1L);
    			
    			// DB PROCESS (DB에 파일 업데이트 한다.
    			ContentValues initialValues = new ContentValues();
    			
    			if(from == 'C') {
    				initialValues.put("status", SHistoryColumns.STATUS_DOWNLOADING);
    			}
    			else {
    				initialValues.put("status", SHistoryColumns.STATUS_UPLOADING);
    			}
    			initialValues.put("fileSize", pm.fileSize);
    			int rv = 0;
    			// With validity above 0, the row is matched by target and file. Otherwise it is
    			// matched by file alone. An upload to a peer with no receive row gets one inserted
    			// (updown 2), copying group and file name from the upload row.
    			if(pm.validity > 0) {
    				String where = "targetUdpk=" + pm.udpk + " AND fileId=" + pm.fileSid;
    				rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, null, initialValues);
    			}
    			else { 
					String where = "fileId=" + pm.fileSid;
					if(from == 'C')
    					rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, null, initialValues);
    				else {	// 피어간 전송.
    					long transBytes = -1;
    					// 받는 사람이 히스토리에 있으면 이어받기를 시도하기 위한 전송량을 가져오고
    					where = "SELECT  transBytes FROM SHistory WHERE updown=2 AND fileId=" + pm.fileSid
    							+ " AND targetUdpk=" + pm.udpk;
    					Cursor c = MoimDBAdapter.getInstance(_context).queryAnyTable(where, null);
    					if(c.getCount() > 0) {
    						c.moveToFirst();
    						transBytes = c.getLong(0);
    					}
    					c.close();
    					// No receive row yet: the transfer starts from 0 bytes.
    					if(transBytes < 0) {
    						pm.transBytes = 0;
    						// 발신자를 업로더로 이해한다.
    						where = "SELECT sgseq,fileName FROM SHistory WHERE updown=1 AND fileId=" + pm.fileSid;
        					c = MoimDBAdapter.getInstance(_context).queryAnyTable(where, null);
        					if(c.getCount() > 0) {
        						c.moveToFirst();
        						initialValues.put("sgseq", c.getLong(0));
        						initialValues.put("fileName", c.getString(1));
        					}
        					c.close();
							// 수신자에게 Insert
							// 시작 정보 입력
							initialValues.put("updown", 2);
							initialValues.put("targetUdpk", pm.udpk);
							initialValues.put("targetUopk", pm.uopk);
							initialValues.put("fileId", pm.fileSid);
							initialValues.put("offset", pm.offset);
							initialValues.put("regTime", System.currentTimeMillis());
							MoimDBAdapter.getInstance(_context).insertSHistory(initialValues);
    					}
    					else {
    						pm.transBytes = transBytes;
    					}
    					rv = 1;
    				}
    			}
    			// Only after the database update does the notification change to the connecting
    			// state.
    			if(rv > 0) {
    				//DB가 저장이 되었으므로 이전 notification을 변경한다.
    				//notification을 다시 겁니다.
    				if(from == 'S') {
        				if(strData.length > 1)
        					pm.fileName = strData[1];
        				else {
        					String fpath = MoimDBAdapter.getInstance(_context).getSFilePathBySID(pm.fileSid);
        					pm.fileName = ToolTip.getFileName(fpath);
        				}
    				}

        			if(PunchClient.this._nm == null)
            			PunchClient.this._nm = 
            			(NotificationManager) _context.
            			getSystemService(Context.NOTIFICATION_SERVICE);

        			CharSequence tickerText;
        			if(from == 'S') {
        				tickerText = NeMoimActivity.getContext().
        									getString(R.string.lb_ceu_pc_sharedfile_upload) + ":" + pm.fileName;
        			}
        			else {
        				tickerText = NeMoimActivity.getContext().
									getString(R.string.lb_ceu_pc_sharedfile_download) + ":" + pm.fileName;
        			}
        			long when = System.currentTimeMillis();
        			String displayname = pm.ownerName;
        			CharSequence title = 
	           			 ((from == 'S') ? (_context.getString(R.string.lb_upload) + "(") :
	           				 _context.getString(R.string.lb_download) + "(")
	           			 + _context.getString(R.string.lb_connecting)   
	           			 + ") "	+ displayname + ":" + pm.fileName;
           			_noti = showFileTransNoti(STATUS_BAR_NOTIFICATION, 
        					tickerText, title, when, (from != 'C'), PunchClient.this._nm);
    				
    				// banner manager
    				BannerManager.getInstance(_context).notify(10, pm.udpk, title.toString(), 0);

    				RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
    				
    				if(l != null)
    					l.refreshUI(21, Long.toString(pm.fileSid));
    			}
    		}
    		if(pm != null)
    			pm.cmdTime = System.currentTimeMillis();
    		return true;
    	}
    	
    	/**
    	 * Progress callback. It stores the offset, marks the relay row 5 and shows the percent.
    	 * For example, 512000 of 1024000 bytes gives 50.
    	 */
    	public boolean ezProcessNotify(PHMember pm, char from, long fileId, long offset) {
    		if(pm != null) {
    			pm.cmdTime = System.currentTimeMillis();

    			// file share
    			ContentValues initialValues = new ContentValues();
				initialValues.put("offset", offset);
				if(pm.validity > 0) 
        			FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, fileId, initialValues, false);
				else if(from == 'C') {
					FileDataManager.getInstance(_context).setRequestSFileStatus(-1L, fileId, initialValues, false);
				}
				if(pm.punchedChar == 'M') {
					// transfer status를 바로설정
    				MoimDBAdapter.getInstance(_context).
    				updateRelayRequestWork(pm.udpk, 5);
				}
    			
    			// Integer percent; the multiplication is done in long before the division.
    			int tp = (int) ((offset * 100) / pm.fileSize);
       			CharSequence title = 
           			 (((from == 'S') ? (_context.getString(R.string.lb_upload) + "(") :
           				 _context.getString(R.string.lb_download) + "(")) + tp + "%) "
           			 + pm.ownerName + ":" + pm.fileName;
    			if(_noti == null) {
        			CharSequence tickerText;
        			if(from == 'S')
        				tickerText = NeMoimActivity.getContext().
        				getString(R.string.lb_ceu_pc_sharedfile_upload) + ":" + pm.fileName;
        			else
        				tickerText = NeMoimActivity.getContext().
        				getString(R.string.lb_ceu_pc_sharedfile_download) + ":" + pm.fileName;
        			
        			long when = System.currentTimeMillis();
        			
        			_noti = showFileTransNoti(STATUS_BAR_NOTIFICATION, 
        					tickerText, title, when, (from != 'C'), PunchClient.this._nm);
    			}
    			else {
    				_noti.contentView.setTextViewText(R.id.status_text, title);
    				_noti.contentView.setProgressBar(R.id.status_progress, 100, tp, false);
    				PunchClient.this._nm.notify(STATUS_BAR_NOTIFICATION, _noti);
    			}

       			// banner manager
				BannerManager.getInstance(_context).notify(10, pm.udpk, title.toString(), tp);
    			
    			RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
    			if(l != null) {
    				l.refreshUI(21, Long.toString(fileId));
    			}
    		}

    		// Always returns false.
    		return false;
    	}

    	/**
    	 * Runs when a transfer ends. It clears the notification and banner, writes the final
    	 * status from the TFTP packets or the received item, and reports a finished download over
    	 * the relay. It then refreshes UI and badges and gives up the slot.
    	 */
    	public boolean ezPostNotify(PHMember pm, char from, boolean isLast, TFTPPacket itftp, 
    			TFTPPacket otftp, SHistoryItem recvItem, PunchWorker worker) {
    		if(PunchClient.this._nm != null)
	    		PunchClient.this._nm.cancel(STATUS_BAR_NOTIFICATION);
    		_noti = null;
    		
    		// banner manager
    		BannerManager.getInstance(_context).cancle(2);

			if(pm == null) return false;
	    		// db에 정보를 저장한다.
    			boolean _bWaitSever = false;
				if(itftp != null) {
					// Read request with its reply. FILE_NOT_FOUND removes the history or linker
					// row, error 0 marks the upload failed, and error 8 marks the transfer done.
					if(itftp instanceof TFTPReadRequestPacket) {
						TFTPReadRequestPacket itftprr = (TFTPReadRequestPacket) itftp;
		    			ContentValues initialValues = new ContentValues();
		    			initialValues.put("offset", itftprr.getSentLength());
						
						if(otftp instanceof TFTPErrorPacket) {
							TFTPErrorPacket otftper = (TFTPErrorPacket) otftp;
							if(otftper.getError() == TFTPErrorPacket.FILE_NOT_FOUND) {
								if(pm.validity > 0) 
									MoimDBAdapter.getInstance(_context).deleteSHistory(pm.udpk, itftprr.getFileId());
								else
									MoimDBAdapter.getInstance(_context).deleteAnyTable("SHistoryLinkerMap",
			    					"fileId=" + pm.fileSid + " AND udpk=" + pm.udpk, null);
								if(itftp.getType() == 1)
									;
							}
							else if(otftper.getError() == 0) {
								initialValues.put("status", SHistoryColumns.STATUS_UPFAIL_NOMORE);
							}
							else if(otftper.getError() == 8) {
								if(from == 'C') {
									initialValues.put("status", SHistoryColumns.STATUS_DNDONE);
									if(recvItem != null)
										initialValues.put("savedPath", recvItem.savedPath);
									// 파일 공유 버튼을 수정한다.
									setDownloadDone(itftprr.getFileId(), recvItem.savedPath);
								}
								else {
									initialValues.put("status", SHistoryColumns.STATUS_UPDONE);
								}
							}
						}
						else if(otftp instanceof TFTPDataPacket) {
							// A data packet counts as completion only when the sent length reached
							// the file size.
							if(itftprr != null && pm != null && itftprr.getSentLength() >= pm.fileSize) {
								// DB에 업데이트 한다.
								if(from == 'C') {
									initialValues.put("status", SHistoryColumns.STATUS_DNDONE);
									if(recvItem != null)
										initialValues.put("savedPath", recvItem.savedPath);
									// 파일 공유 버튼을 수정한다.
									setDownloadDone(itftprr.getFileId(), recvItem.savedPath);
								}
								else {
									initialValues.put("status", SHistoryColumns.STATUS_UPDONE);
								}
							}
							// fileds check
							FileDataManager.getInstance(_context).checkSharedRelation(pm.udpk);
						}
		    			
		    			// Peer-to-peer uploads (validity not above 0, not a download) store only
		    			// transBytes.
		    			if(initialValues.size() > 0 && itftprr != null && pm != null) {
		        			if(pm.validity > 0) 
		        				FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, itftprr.getFileId(), initialValues, false);
		        			else if(from == 'C')
		        				FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, itftprr.getFileId(), initialValues, false);
		        			else {
		        				// transfer status를 바로설정
		        				initialValues.clear();
		    					initialValues.put("transBytes", pm.transBytes);
		        				FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, itftprr.getFileId(), initialValues, false);
		        			}
		    			}
					}
					else if(itftp instanceof TFTPWriteRequestPacket) {
						;							
					}
				}
    			else if(recvItem != null) {
	    			// A received item carries its own offset and status. A finished one also
	    			// records its path and tells the relay.
	    			ContentValues initialValues = new ContentValues();
					initialValues.put("offset", recvItem.offset);
					initialValues.put("status", recvItem.shstatus);
					if(recvItem.shstatus == SHistoryColumns.STATUS_DNDONE)
						initialValues.put("savedPath", recvItem.savedPath);
	    			FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, recvItem.fileId, initialValues, false);
	    			
	    			if(recvItem.shstatus == SHistoryColumns.STATUS_DNDONE) {
			       		setDownloadDone(recvItem.fileId, recvItem.savedPath);
			    		
			    		// 코멘트 100002, 다운로드 완료
						try {
							sendCommand("M", RCMD_M_DOWNENDFID, pm.fileSid);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
	    			}
    			}
    			else if(isLast && !_bWaitSever && PunchClient.this._serverEndWait != null) {
					// 전송의 끝이면서 server에 결과를 전송할 필요가 있는 경우.
					synchronized (PunchClient.this._serverEndWait) {
						PunchClient.this._serverEndWait.notify();
					}							
				}
		    			
	    		RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
	    		
	    		if(l != null)
	    			l.refreshUI(21, "-1");
	    		
	    		// update badge information
	    		if(NeMoimActivity.getInstance() != null) {
	    			NeMoimActivity.getInstance().updateBadgeInfoByThread(5);
	    			NeMoimActivity.getInstance().updateBadgeInfoByThread(6);
	    		}
	    		
	    		// Gives up the slot only when this worker claimed it.
	    		if(_bWinner)
	    			PunchClient.this.retireWinner(_punchedMember.udpk);
	    		_bWinner = false;
	    		
	    		return true;
    	}

	}
	// end class RelayJobWorker implements Runnable

	


	private boolean setWinner(long key, PunchWorker pw) {
		// Grants the slot to a key only when the slot is free or already holds that key. A
		// different worker replaces the winner only with a lower priority number; for example, 5
		// replaces 9. The displaced worker is shut down outside the lock. The state is set to
		// Working even when the claim fails.
		boolean bSetKey = false;
		PunchWorker killWinner = null;
		synchronized (_winnerMutext) {
			if (_winnerKey <= 0 || _winnerKey == key) {
				if (_winnerWorker != null)
				{
					if (_winnerWorker.equals(pw)) {
						bSetKey = true;
					} else if (_winnerWorker.getPWPriority() > pw.getPWPriority()) {
						killWinner = _winnerWorker;
						_winnerKey = key;
						_winnerWorker = pw;
						bSetKey = true;
					}
				} else {
					_winnerKey = key;
					_winnerWorker = pw;
					bSetKey = true;
				}
			}
		}
		// shutdown receives the new winner's priority.
		if (killWinner != null) {
			killWinner.shutdown(_winnerWorker.getPWPriority());
		}

		NMConfiguration.getInstance(_context).setPunchState(PunchStatus.Working);
		return bSetKey;
	}

	/**
	 * Frees the slot only for the matching key, but always sets the state back to Ready.
	 */
	public void retireWinner(long key) {
		synchronized (_winnerMutext) {
			if (_winnerKey == key) {
				_winnerKey = -1;
				_winnerWorker = null;
			}
		}
		NMConfiguration.getInstance(_context).setPunchState(PunchStatus.Ready);
		return;
	}

	/**
	 * Clears the worker but keeps the key, so isWinner still matches that key.
	 */
	public void retireWinnerWorker(PunchWorker worker) {
		synchronized (_winnerMutext) {
			if (_winnerWorker != null
					&& _winnerWorker.equals(worker)) {
				_winnerWorker = null;
			}
			return;
		}
	}

	/**
	 * Keys of 0 or less never match.
	 */
	private boolean isWinner(long key) {
		boolean bWiner = false;
		if (_winnerKey > 0 && _winnerKey == key)
			bWiner = true;

		return bWiner;
	}

	/**
	 * Looks up the winner's key in the worker table; null when the slot is free.
	 */
	public PunchJobWorker getWinnerJobWorker() {
		if (_winnerKey > 0)
			return _jobWorkerList.get(_winnerKey);
		else
			return null;
	}

	public void putJob(long udpk, PunchJobWorker listener) {
		synchronized (_jobWorkerList) {
			_jobWorkerList.put(udpk, listener);
		}
	}

	public void removeJob(long udpk) {
		synchronized (_jobWorkerList) {
			_jobWorkerList.remove(udpk);
		}
	}

	public PunchJobWorker getJobWorker(long udpk) {
		PunchJobWorker pjw = null;
		if (_jobWorkerList.containsKey(udpk)) {
			pjw = _jobWorkerList.get(udpk);
		}
		return pjw;
	}

	/**
	 * -1 shuts down every worker but leaves them in the table. A specific key is removed first and
	 * then shut down.
	 */
	public void shutdownJobWorker(long udpk) {
		if (udpk == -1) {
			for (Enumeration<PunchJobWorker> e = _jobWorkerList.elements(); e.hasMoreElements();) {
				PunchJobWorker pjw = e.nextElement();
				pjw.shutdown(-1);
			}
		} else if (_jobWorkerList.containsKey(udpk)) {
			_jobWorkerList.remove(udpk).shutdown(-1);
		}
	}

	/**
	 * Looks for a UDP worker that is alive and working, but only while the pool has active
	 * threads.
	 */
	private boolean hasValidUdpJobWorker() {
		if (_executorPool4UDP.getActiveCount() > 0) {
			for (Enumeration<PunchJobWorker> e = _jobWorkerList.elements(); e.hasMoreElements();) {
				PunchJobWorker pjw = e.nextElement();
				if (pjw instanceof UDPJobWorker) {
					if (pjw.isAlive() && ((UDPJobWorker) pjw).isWorking())
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Splits everything after the first character on tabs: "F7\t3\t9" gives 'F' with
	 * ["7","3","9"], and "k15" gives 'k' with ["15"].
	 */
	public punchSvrCommand parseCmdLine(String cmdStr) {
		char cmd = cmdStr.charAt(0);
		punchSvrCommand psr = new punchSvrCommand();
		psr._cmd = cmdStr;
		psr._cmdChar = cmd;
		String token = cmdStr.substring(1);
		psr._cmdToken = token.split("\t");
		return psr;
	}

	/**
	 * For a list row: when it is the file the relay or winner is moving, it shows sending with the
	 * percent (state above 2, below 100 %) or connecting (state 1 or 2). Otherwise AndroidTools
	 * handles it.
	 */
	public int setSHStatus(ImageView iv, TextView tv, long udpk, long fileid, int status, int per) {
		PHMember pm = null;
		if (_relayJobWorker != null
			&& _relayJobWorker.isAlive()
			&& _relayJobWorker.isWorking()
			&& _relayJobWorker.getPunchMember() != null
			&& _relayJobWorker.getPunchMember().udpk == udpk)
			pm = _relayJobWorker.getPunchMember();
		else {
			PunchJobWorker worker = getWinnerJobWorker();
			if (worker != null) {
				pm = worker.getPunchMember();
			}
		}

		if (pm != null && pm.udpk == udpk && pm.fileSid == fileid) {
			if (pm.transStatus > 2) {
				if (per < 100) {
					int image = AndroidTools.getSHStatusIcon(status);
					iv.setImageResource(image);
					String str = NeMoimActivity.getContext().getString(R.string.lb_ceu_pc_sending);
					tv.setText(str + "(" + per + "%)");
					return image;
				}
			} else if (pm.transStatus > 0) {
				int image = AndroidTools.getSHStatusIcon(status);
				tv.setText(NeMoimActivity.getContext().getString(R.string.lb_connecting));
				iv.setImageResource(image);
				return image;
			}
		}
		return AndroidTools.setSHStatus(_context, iv, tv, status, per);
	}

	/**
	 * Progress bar version. For the active file in a downloading or uploading state, it shows the
	 * percent while data moves and hides the bar while connecting. Other rows show only percents
	 * from 1 to 99.
	 */
	public void setSHStatus(ProgressBar pb, long udpk, long fileid, int status, int per) {
		PHMember pm = null;
		if (_relayJobWorker != null
			&& _relayJobWorker.isAlive()
			&& _relayJobWorker.isWorking()
			&& _relayJobWorker.getPunchMember() != null
			&& _relayJobWorker.getPunchMember().udpk == udpk)
			pm = _relayJobWorker.getPunchMember();
		else {
			PunchJobWorker worker = getWinnerJobWorker();
			if (worker != null) {
				pm = worker.getPunchMember();
			}
		}

		if (pm != null && pm.udpk == udpk && pm.fileSid == fileid && (status == SHistoryColumns.STATUS_DOWNLOADING
																		|| status == SHistoryColumns.STATUS_UPLOADING)) {
			if (pm.transStatus > 2) {
				pb.setProgress(per);
				pb.setVisibility(View.VISIBLE);
				return;
			} else if (pm.transStatus > 0) {
				pb.setProgress(0);
				pb.setVisibility(View.INVISIBLE);
				return;
			}
		}

		if (per > 0 && per < 100) {
			pb.setProgress(per);
			pb.setVisibility(View.VISIBLE);
		} else {
			pb.setProgress(0);
			pb.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		// Called when all 10 pool threads are busy. The server gets 'r' with the worker's key, and
		// the worker never runs.
		UDPJobWorker ujw = (UDPJobWorker) r;
		String sendMSG = "r" + ujw.getKey();
		try {
			sendTCP(sendMSG.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a relay from the first row returned for kind 2 and returns its target, or 0 when
	 * there is none.
	 */
	public long hasRelayRequestValid() {
		long targetUdpk = 0L;
		Cursor c = MoimDBAdapter.getInstance(_context).fetchRelayRequestTarget(2);
		if (c.getCount() > 0) {
			c.moveToFirst();
			targetUdpk = c.getLong(0);
			String server = c.getString(1);
			int port = c.getInt(2);
			String key = c.getString(3);
			long reqTime = c.getLong(4);
			startRelay(targetUdpk, server, port, key, reqTime);
		}
		c.close();
		return targetUdpk;
	}

	/**
	 * Registers the target for relay and wakes the relay job when my current punch ID and the
	 * target's are stored as a failed pair.
	 */
	public static boolean checkRelayRequestNeed(Context context, long targetUdpk) {
		PresenceManager prsManager = PresenceManager.getInstance(context);
		long myPunchID = prsManager.getPunchID();
		long oppPunchID = prsManager.getPunchID(targetUdpk);
		boolean bNeed;
		if (MoimDBAdapter.getInstance(context).isFailedPunchID(myPunchID, targetUdpk, oppPunchID, false)) {
			ChatProtocolHelper.registerRelay(String.valueOf(targetUdpk) + "%", true, false);
			if (MoimService.getInstance() != null) {
				MoimService.getInstance().wakeUpJob(-91, 0L);
			}
			bNeed = true;
		} else {
			bNeed = false;
		}
		return bNeed;
	}

	/**
	 * After the adapter checks its requests, it reads relay targets (kind 1 with bForce, else 0).
	 * Those whose current punch ID pair is stored as failed are registered for relay together. It
	 * returns whether any target row existed.
	 */
	public static boolean checkRelayTargets(Context context, boolean bForce) {
		ArrayList<Long> targetList = new ArrayList<>();
		MoimDBAdapter dba = MoimDBAdapter.getInstance(context);
		dba.checkRelayRequestTarget();
		Cursor c = dba.fetchRelayRequestTarget(bForce ? 1 : 0);
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				targetList.add(Long.valueOf(c.getLong(0)));
				c.moveToNext();
			}
		}
		c.close();
		boolean bHasTargets;
		if (targetList.size() > 0) {
			StringBuilder sbTarget = new StringBuilder();
			PresenceManager prsMgr = PresenceManager.getInstance(context);
			long myPunchID = prsMgr.getPunchID();
			for (int i = 0; i < targetList.size(); i++) {
				long udpk = targetList.get(i).longValue();
				long oppPunchID = prsMgr.getPRSInfoRightNow(udpk).getPunchID();
				if (dba.isFailedPunchID(myPunchID, udpk, oppPunchID, true)) {
					sbTarget.append(udpk).append("%");
				}
			}
			if (sbTarget.length() > 0) {
				ChatProtocolHelper.registerRelay(sbTarget.toString(), true, false);
				if (MoimService.getInstance() != null) {
					MoimService.getInstance().wakeUpJob(-91, 0L);
				}
			}
			bHasTargets = true;
		} else {
			bHasTargets = false;
		}
		return bHasTargets;
	}

	public boolean isRelayAlive() {
		return _relayJobWorker != null && _relayJobWorker.isAlive();
	}

	/*
	 * punch network:Worker thread for UDP protocol
	 */
	private class UDPJobWorker extends PunchJobWorker implements Runnable
	{
    	/**
    	 * Worker for one target, run on the UDP pool. It takes commands from its queue and runs
    	 * tcp_io for each: register with the punch server, read the peer's addresses, then try TCP
    	 * to its file port, UDP hole punching or a reverse punch. Up to four PeerWorkers race in
    	 * parallel, and whoever wins setWinner moves the files. The worker ends after idle waits
    	 * with no activity or on a final result.
    	 */
    	TFTPClient _tftpC;
    	TFTPServer _tftpS;
    	
 	    private int _priority;

    	/**
    	 * Working while any peer worker thread runs and the member was active within 15 s.
    	 */
    	public boolean isWorking() {
    		boolean workerAlive = false;
    		if(_peerWorker != null) {
    			for(int i=0;i < _peerWorker.length;i++) {
    				PeerWorker pw = _peerWorker[i];
    				if(pw != null) {
    					if(pw.isWorking()) {workerAlive = true; break;}
    				}
    				
    			}
    		}    		
    		return (_punchedMember != null && workerAlive && (System.currentTimeMillis() - _punchedMember.cmdTime) < 15000L);
    	}
    	
    	public int getPWPriority() {
    		return _priority;
    	}
    	
    	public void setWorker(PunchWorker worker) {
    		
    	}
    	
    	FileReceivingClient _tcpFRC;
    	FileSendingServer _tcpFSS;
    	
    	FileReceivingServer _tcpFRS;
    	FileSendingClient _tcpFSC;
    	
    	/**
    	 * Key kept after _punchedMember is cleared, so run's cleanup can still retire and remove
    	 * this worker.
    	 */
    	long _mykey = 0;
        /**
         * Commands queued by run() through addCommand, guarded by the list itself.
         */
        private ArrayList<punchSvrCommand> _cmdTCPBuffer;
        private Thread _currentThread = null;
        
        private boolean bShutdownWorker = false;
        
        /**
         * run() waits here up to 2 s for a command; addCommand notifies it.
         */
        private Object _waitObject = new Object();
    	
        /**
         * Cached result of checkIOSpeed; -1 until measured.
         */
        private long _ioSpeed = -1;
        private int STATUS_BAR_NOTIFICATION = 991;
        
        /**
         * Registers itself in _jobWorkerList and queues the first command before the pool runs it.
         * punchedCharFirst records that command's character.
         */
        public UDPJobWorker(Context context, long key, punchSvrCommand pscmd, int nValidity) {
        	super(context);
        	_cmdTCPBuffer = new ArrayList<punchSvrCommand>();
            _punchedMember = new PHMember();
            _punchedMember.punchedCharFirst = pscmd._cmdChar;
    		_punchedMember.udpk = key;
    		_punchedMember.cmdTime = System.currentTimeMillis();
    		_punchedMember.validity = nValidity;
    		// A linker (validity 0) that was accepted as a learner uses the stored account key.
    		if(nValidity == 0 && _subLinkerInfo.containsKey(key)) {
    			_punchedMember.uopk = _subLinkerInfo.get(key);
    		}
    		this._mykey = key;

    		PunchClient.this.putJob(key, this);
    		
    		_cmdTCPBuffer.add(pscmd);
        }
        
        /**
         * True when a file server has stopped after finishing its file.
         */
        private boolean isServerWorkDone() {
        	if(this._tcpFSS != null && !this._tcpFSS.isWorking())
        		if(this._tcpFSS.getStatus() == TCPFileTransfer.TransferStatus.TSFileTrasnDone)
        			return true;
        	if(this._tcpFRS != null && !this._tcpFRS.isWorking())
        		if(this._tcpFRS.getStatus() == TCPFileTransfer.TransferStatus.TSFileTrasnDone)
        			return true;
        	return false;
        }

        public long getKey() {
        	return _punchedMember.udpk;
        }

    	public void addCommand(punchSvrCommand pscmd) {
    		if(pscmd != null) {
    			synchronized (_cmdTCPBuffer) {
    				_cmdTCPBuffer.add(pscmd);
    			}
				wakeUp();
    		}
    	}
        
    	public punchSvrCommand pollCommand() {
    		punchSvrCommand pcommand = null;
            //lock object
            synchronized (_cmdTCPBuffer) {
	            if(_cmdTCPBuffer.size() > 0)
	            	pcommand = _cmdTCPBuffer.remove(0);
            }
            return pcommand;
    	}
    	
    	/**
    	 * Marks shutdown, interrupts the thread and cancels the punch. Before the thread starts,
    	 * _currentThread is null and the interrupt throws, which is ignored.
    	 */
    	public void shutdown(int bycall) {
        	bShutdownWorker = true;
	        try {
	        	_currentThread.interrupt();
	        }
	        catch(Exception e) {
	        }
        	if(_punchedMember != null)
        		punch_cancel(_punchedMember);
    		_punchedMember = null;
    		_currentThread = null;
    	}
    	
    	public void wakeUp() {
    		synchronized (_waitObject) {
    			this._waitObject.notify();
    		}
    	}

    	/**
    	 * Set after the first command, so run()'s replacement rules treat the worker as started.
    	 */
    	boolean _firstCommandChecked = false;
		private PHMember _punchedMember = null;
		/**
		 * Set after a failed direct punch; the next attempt is the reverse one. A second failure
		 * is reported through checkFailedPunch.
		 */
		boolean _isReverse = false;
        
    	// peer thread
        PeerWorker _peerWorker[] = new PeerWorker[4];
		public boolean isStarted() {
			return (this._currentThread != null) && this._firstCommandChecked;
		}
		
		public boolean isAlive() {
			return (this._currentThread != null) && this._currentThread.isAlive();
		}
		
		public PHMember getPunchMember() {
			return this._punchedMember;
		}
		
		/*
		 * encrypt msg and send it to the punch server over UDP (up to 4 tries).
		 * on an 'O' reply, restart the UDP server worker on dsocket unless we are the winner
		 */
		private boolean sendUDP2PunchServer(DatagramSocket dsocket, String msg, boolean bRequester) 
				throws Exception
		{
			// Encrypts like sendTCPEnc but without a length prefix and sends the datagram to the
			// UDP host. It waits 1 s for a reply on the member's socket, sending up to four times.
			boolean bRecvOK = false;
			byte[] buffer = msg.getBytes();

			byte[] encBuf = null;
			try { 
				AESCryptS aes = new AESCryptS(_seedKey);
				aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
				encBuf = aes.encodeByte(buffer);
			}
			catch(Exception e) {e.printStackTrace();}
			
			if(encBuf != null)
			{
				DatagramPacket packet = new DatagramPacket(encBuf, encBuf.length, 
						InetAddress.getByName(RVZ_HOST4UDP), RVZ_PORT);
				
				int nTry = 0;
				byte[] result = null;
				do
				{
					dsocket.send(packet);
					// The reply is read on _punchedMember.socket; punch and punchPRNotDefined pass
					// that same socket as dsocket.
					result = recvUDP(_punchedMember.socket);
				} while(nTry++ < 3 && result == null);
				
				// The reply's first byte is compared as received. Only 'O' counts as accepted.
				if(result != null && result[0] == 'O') 
				{
					bRecvOK = true;
				}
			}// end of if
			
			if(bRecvOK) 
			{
				/* index 2: UDP server worker */
				Log.d("punch", "sendUDP2PunchServer _peerWorker[PeerWorker.PEER_UDP_SERVER]:" 
						+ _peerWorker[2]);
				// Restarts the UDP server worker on this socket, unless this target already holds
				// the slot.
				if(_peerWorker[2] != null)
					{_peerWorker[2].shutdown(-1);}
				
				if(!isWinner(_punchedMember.udpk))
				{
					/* UDP Workers */
					_peerWorker[2] = new PeerWorker(2, 9);
					Thread thrdUDP = new Thread(_peerWorker[2]);
					_peerWorker[2].setUDPSocket(dsocket);
					thrdUDP.start();
				}

				/*
				 * wait briefly until the UDP worker runs
				 */
				int i = 0;
				// Waits up to about 110 ms (11 sleeps of 10 ms) for that worker to start.
				do
				{
					Thread.yield();
					Thread.sleep(10);
					
				}while(i++ < 10 
					   && !isWinner(_punchedMember.udpk)
					   && _peerWorker[2] != null && 
					   !_peerWorker[2].isWorking());
			}// end of if
			
			return bRecvOK;
		}
		
		/*
		 * punch to pm: '(' asks the server by TCP, ')' waits,
		 * others open a UDP socket and, for '@' or '2', register with the punch server.
		 * returns 0 on success, 2 if the punch server did not respond
		 */
		public int punch(PHMember pm, punchSvrCommand command, FileOwnerAccessable punchRule)
				throws Exception
		{
			final char _puchCmd = command._cmdChar;
			StringBuilder sbSend = new StringBuilder();
			
			if(_puchCmd == '(')
			{
				// '(' asks the server by TCP for the next step, in the form "(<tab>udpk".
				pm.toTCPOS = toServerTCP;
				pm.punchedChar = _puchCmd;
				pm.cmdTime = System.currentTimeMillis();
				
				/* TCP request: "(<tab>udpk" */
				StringBuilder sbR = new StringBuilder(); 
				sbR.append("(").append("\t").append(pm.udpk).append("");
				String sendMsg = sbR.toString();
				sendTCP(sendMsg.getBytes());
			}
			else if(_puchCmd == ')')
			{
				// ')' uses no UDP socket and marks the member connected (state 2).
				pm.toTCPOS = toServerTCP;
				pm.punchedChar = _puchCmd;
				pm.cmdTime = System.currentTimeMillis();
				pm.socket = null;
				pm.transStatus = 2;
			}
			else
			{
				pm.toTCPOS = toServerTCP;
				// Fresh socket with a 1 s read timeout for the server exchange.
				pm.socket = new DatagramSocket();
				pm.socket.setReuseAddress(true);
				pm.socket.setSoTimeout(PUNCH_SOCKET_TIMEOUT);
				pm.punchedChar = _puchCmd;
				pm.cmdTime = System.currentTimeMillis();
				
				/* punch status */
				pm.transStatus = 1;
	
				/* member punch ID */
				String[] subtok = command._cmdToken[0].split(",");
				// Token 'key,punchid[,version]'; a missing version means 0.
				pm.punchID = ToolTip.getLongValue(subtok[1]);
				pm.version = (subtok.length > 2) ? ToolTip.getIntValue(subtok[2]) : 0;
				
				if(_puchCmd == '@' || _puchCmd == '2')
				{
					int lpfpport;
					int priority = PunchTools.getPriority(_puchCmd, _puchCmd,
							pm.udpk, NMConfiguration.getInstance(_context).getUDPK());
					// Peers with version above 0 get a TCP server PeerWorker and its ephemeral
					// port. Older peers get a receive server for '@' or a send server for '2'.
					if(pm.version > 0)
					{
						/* index 0: TCP server worker */
						_peerWorker[0] = new PeerWorker(0, priority);
						new Thread(_peerWorker[0]).start();
						lpfpport = _peerWorker[0]._svrPort;
					}
					else if(_puchCmd == '@')
						{lpfpport = startFileRecvServerLPFP(pm, 1, null, priority);}
					else
						{lpfpport = startFileSendServerLPFP(pm, 1, null, priority);}
					
					// Registration: '>' target, my presence, file port, my key, my priority and
					// version.
					sbSend.append(">").append(pm.udpk).append("\t");
					sbSend.append(PresenceManager.getInstance(_context).getMyPRSInfo()).append("\t").append(lpfpport);
					sbSend.append("\t").append(NMConfiguration.getInstance(_context).getUDPK())
						   .append("\t").append(_myPriority)
						   .append("\t").append(pm.version);
					sbSend.append("");
					
					/*
					 * send UDP & wait for the response
					 */
					boolean bRequester = true;
					if(pm.version > 0) bRequester = false;
					if(!sendUDP2PunchServer(pm.socket, sbSend.toString(), bRequester))
					{
						// No 'O' from the server: the worker stops and 2 is returned.
						bShutdownWorker = true;
						return 2;
					}
				}
			}// UDP packet send
			
			return 0;
		}
		
		/*
		 * handle case when prs is not defined
		 */
		private int punchPRNotDefined(PHMember pm, boolean isReverse)
				throws Exception
		{
			/* ----------
			 * format to punch server:
			 * ">udpk<tab>myPRS<tab>port<tab>udpk<tab>myPriority" ('<' when reverse)
			 */
			pm.socket = new DatagramSocket();
			// 1 s read timeout, so sendUDP2PunchServer can resend.
			pm.socket.setSoTimeout(PUNCH_SOCKET_TIMEOUT);
			int port = 0;
			// A forward punch opens a send server for the peer to reach. A reverse punch sends
			// port 0.
			if(!isReverse) port = startFileSendServerLPFP(pm, 1, null, 0);
			
			StringBuilder sbSend = new StringBuilder();
			if(!isReverse) sbSend.append(">");
			else           sbSend.append("<");
			
			sbSend.append(pm.udpk).append("\t");
			sbSend.append(PresenceManager.getInstance(_context).getMyPRSInfo());
			sbSend.append("\t").append(port);
			sbSend.append("\t").append(pm.udpk).append("\t").append(_myPriority).append("");
			if(!sendUDP2PunchServer(pm.socket, sbSend.toString(), false))
			{
				bShutdownWorker = true;
				return 2;
			}

			return 0;
		}// end of punchPRNotDefined
		
		/*
		 * cancel the punch and close all transfer servers, clients and workers
		 */
		public int punch_cancel(PHMember phm)
		{
			// Returns 1 when a member was cancelled, 0 for null.
			int correspondent_deleted = 0;
			if(phm != null)
			{
				// A started transfer (state above 1) ends through ezPostNotify, as a download for
				// '@' and an upload otherwise.
				if(phm.transStatus > 1)
				{
					if(phm.punchedCharFirst == '@')
					{
	        			ezPostNotify(
	        					_punchedMember, 
	        					'C', true, null, null, null, null);
					}
					else
					{
	        			ezPostNotify(
	        					_punchedMember, 
	        					'S', true, null, null, null, null);
					}
				}
				// State 4 marks the member cancelled; callers null their reference afterwards.
				phm.transStatus = 4;
				try {phm.socket.close();}
				catch(Exception e) {}
				phm.socket = null;
				phm.have_address = 0;
				
				/* used within punch WorkThread */
				correspondent_deleted = 1;
				// Closing the TFTP server also wakes anyone waiting on _serverEndWait.
				if(_tftpS != null)
				{
					/* XFile server :notify end to waiters */
					_tftpS.shutdown();
					_tftpS = null;
					if(_serverEndWait != null)
					{
						synchronized (_serverEndWait)
						{
							_serverEndWait.notify();
						}
					}
				}
				if(_tftpC != null)
				{
					_tftpC.close();
					_tftpC = null;
				}
				if(_tcpFRS != null)
				{
					_tcpFRS.close();
					_tcpFRS = null;
				}
				if(_tcpFSS != null)
				{
					_tcpFSS.close();
					_tcpFSS = null;
				}
				if(_tcpFRC != null)
				{
					_tcpFRC.close();
					_tcpFRC = null;
				}
				if(_tcpFSC != null)
				{
					_tcpFSC.close();
					_tcpFSC = null;
				}
				
				/* TODO: for multiple target cancel, should I wait and check? */
				for(int i = 0; i < _peerWorker.length; i++)
				{
					if(_peerWorker[i] != null)
					{
						_peerWorker[i].shutdown(-1);
						_peerWorker[i] = null;
					}
				}
				
				/* remove the banner */
				BannerManager.getInstance(_context).cancle(1);
			}
			
			return correspondent_deleted;
		}
		
		/*
		 * fill pm with the correspondent's address from a punch server command
		 */
		private PHMember get_correspondent_address(
				PHMember               pm, 
				punchSvrCommand        command)
						throws Exception
		{
			/* ----------
			 * fill members ..
			 */
			if(command._cmdToken == null ||
				(command._cmdChar == '^' && command._cmdToken.length != 3) ||
				(command._cmdChar == '(' && command._cmdToken.length != 1)) return null;
			
			// Fills pm from a command. For '*' and '~', token 0 is the presence record, 1 the UDP
			// port, 3 the file port, 4 the originator's key, 5 its priority and 6 its version. It
			// returns null when the tokens do not match the command.
			long   fromUdpk      = 0l;
			long   fromPriority  = Long.MAX_VALUE;
			int    oppVersion    = 0; 
			PRSData oppPRS;
			
			FileOwnerAccessable status      = null;
			int lpfpPort = 0;
			pm.punchedChar = command._cmdChar;
			// '(' becomes ')' and is handled as reachable by client: no UDP socket, connection
			// type 0.
			if(command._cmdChar == '(')
			{
				/* request next command */
				command._cmdChar = ')';
				punch(pm, command, FileOwnerAccessable.AccessableDirectByClient);
				pm.conType = 0;
				pm.prsData = null;
				pm.prsStatus = FileOwnerAccessable.AccessableDirectByClient;
			}
			else if(command._cmdChar == '*' || command._cmdChar == '~')
			{
				int udpPort = ToolTip.getIntValue(command._cmdToken[1].trim());
				lpfpPort = ToolTip.getIntValue(command._cmdToken[3].trim());
				if(command._cmdToken.length > 4)
					{fromUdpk = ToolTip.getLongValue(command._cmdToken[4].trim());}
				if(command._cmdToken.length > 5)
					{fromPriority = ToolTip.getLongValue(command._cmdToken[5].trim());}
				if(command._cmdToken.length > 6)
					{oppVersion = ToolTip.getIntValue(command._cmdToken[6].trim());}				
				oppPRS = new PRSData(command._cmdToken[0], true, true);
				pm.punchID = oppPRS.getPunchID();
				// checkPRS turns the peer's presence into an access status that selects the path
				// below.
				status = PresenceManager.getInstance(_context).checkPRS(oppPRS, true);
				
				if(oppVersion > 0)
				{
					/* ----------
					 * peer uses the newer protocol (version > 0):
					 * direct access means TCP only
					 */
					boolean bTCPOnly = false;
					if( status == FileOwnerAccessable.AccessableDirect ||
						status == FileOwnerAccessable.AccessableDirectByClient ||
						status == FileOwnerAccessable.AccessableDirectByServer) 
						{bTCPOnly = true;}
					
					/* peer addresses from PRS fields 9 and 7 */
					pm.addrs[1] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(9));
					pm.addrs[0] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(7));
					// Direct access means TCP only, so the UDP port is kept only otherwise.
					if(!bTCPOnly) pm.port = udpPort;
					
					pm.prsData     = oppPRS;
					pm.prsStatus   = status;
					pm.lpfpPort  = lpfpPort;
					pm.fromUdpk     = fromUdpk;
					pm.fromPriority = fromPriority;
					pm.version      = oppVersion;
					pm.have_address = 1;
					
					int priority = PunchTools.getPriority(_punchedMember.punchedChar, 
							_punchedMember.punchedCharFirst,
							_punchedMember.udpk, NMConfiguration.getInstance(_context).getUDPK());
					// Unless the originator already holds the slot, a TCP client starts toward the
					// peer's file port. Unless TCP-only, a UDP client also starts on the local UDP
					// port + 10.
					if(!isWinner(fromUdpk))
					{
						/* TCP client (index 1) */
						_peerWorker[1] = new PeerWorker(1, priority);
						new Thread(_peerWorker[1]).start();
						
						/* TCP Only protocol communicate by TCP */
						if(!bTCPOnly)
						{
							/* UDP client (index 3) */
							DatagramSocket dsockC = null;
							try
							{
								// The peer's UDP client also sits at its own port + 10;
								// PEER_UDP_CLIENT sends there.
								dsockC = new DatagramSocket(pm.socket.getLocalPort() + 10);
							}
							catch(Exception e) {e.printStackTrace();}
							
							if(dsockC != null)
							{
								_peerWorker[3] = new PeerWorker(3, 9);
								_peerWorker[3].setUDPSocket(dsockC);
								new Thread(_peerWorker[3]).start();
							}
						}
						else
						{
							/* kill UDP server. */
							if(_peerWorker[2] != null)
								{_peerWorker[2].shutdown(-1);}
						}
					}
					
					return pm;
				}
				
				if(pm.punchedCharFirst == '@')
				{
   					/* if the command came from me, 
					 * then do FS in this side.
					 */
					if(fromUdpk == NMConfiguration.getInstance(_context).getUDPK())
					{
						/* kill existing File Receiver. */
						if(_tcpFRS != null)
						{
							_tcpFRS.halt();
							_tcpFRS = null;
						}
						pm.toTCPOS = toServerTCP;
						pm.lpfpPort = lpfpPort;
						pm.addrs[1] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(9));
						pm.addrs[0] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(7));
						pm.port = udpPort;
						pm.have_address = 1;
						pm.prsData = oppPRS;
						pm.fromUdpk = fromUdpk;
						pm.fromPriority = fromPriority;
						pm.prsStatus = status;
						
						return pm;
					}
					else
					{
						/* drop the UDP server worker */
						_peerWorker[2] = null;
					}
				}
							
				// '~', direct and server-reachable peers use connection type 0, which picks
				// addrs[0] for file connections. Punch-sure or undefined peers use type 1, which
				// picks addrs[1].
				if(command._cmdChar == '~')
				{
					pm.toTCPOS = toServerTCP;
					pm.punchedChar = command._cmdChar;
					pm.cmdTime = System.currentTimeMillis();
					pm.conType  = 0;
					pm.prsData = oppPRS;
					pm.prsStatus = status;
				}
				else if(status == FileOwnerAccessable.AccessableDirect || 
						status == FileOwnerAccessable.AccessableDirectByServer)
				{
					pm.toTCPOS = toServerTCP;
					pm.punchedChar = command._cmdChar;
					pm.cmdTime = System.currentTimeMillis();
					pm.conType  = 0;
					pm.prsData = oppPRS;
					pm.prsStatus = status;
				}
				else if(status == FileOwnerAccessable.AccessableDirectByClient)
				{
					/* request next command */
					command._cmdChar = ')';
					punch(pm, command, status);
					pm.conType  = 0;
					pm.prsData = oppPRS;
					pm.prsStatus = status;
				}
				else if(status == FileOwnerAccessable.AccessableNotDefined ||
						status == FileOwnerAccessable.AccessablePunchSure)
				{
					pm.toTCPOS  = toServerTCP;
					pm.punchedChar = command._cmdChar;
					pm.cmdTime     = System.currentTimeMillis();
					pm.conType     = 1;
					pm.prsData     = oppPRS;
					pm.prsStatus   = status;
				}
				else
				{
					// Any other status punches as '*', and a punch failure ends the worker with
					// null.
					command._cmdChar = '*';
					if(punch(pm, command, status) 
							!= 0)
					{
						bShutdownWorker = true;
						return null;
					}
					
					pm.conType = 1;
					pm.prsData = oppPRS;
					pm.prsStatus = status;
				}
				
				/* ----------
				 * take the correspondent's address from its prs info
				 */
				pm.port = udpPort;
				pm.lpfpPort = lpfpPort;
				pm.addrs[1] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(9));
				pm.addrs[0] = PRSData.parsePRSFormatAddr(oppPRS.objectAt(7));
				pm.fromUdpk = fromUdpk;
				pm.fromPriority = fromPriority;
				pm.have_address = 1;
				
				// Reverse and client paths may have no socket yet.
				if(pm.socket == null)
					{pm.socket = new DatagramSocket();}
				pm.socket.setReuseAddress(true);
				
				/* if counter is proto v2, no hole puncing with UDP */
				if(pm.version <= 0 && pm.punchedChar != '~' && 
					!(status == FileOwnerAccessable.AccessableDirect || 
					status == FileOwnerAccessable.AccessableDirectByServer))
				{
					/* wait worker thread to start ! */
					_peerWorker[2] = new PeerWorker(2, 9);
					// Old-protocol UDP server worker; waits up to about 110 ms for it to start.
					Thread trdThis = new Thread(_peerWorker[2]);
					_peerWorker[2].setUDPSocket(pm.socket);
					trdThis.start();
					int i = 0;
					do
					{
						Thread.yield();
						Thread.sleep(10);
						
					}while(i++ < 10 && !_peerWorker[2].isWorking());
				}// end of if
			}// end of if
			else
			{
				/* other commands: direct address and port from the tokens
				 */
				if(_tcpFRS != null)
				{
					/* kill existing File Receiver */
					_tcpFRS.halt();
					_tcpFRS = null;
				}
				// Other commands ('^'): token 0 is the key, 1 the host and 2 the file port, used
				// for both addresses.
				lpfpPort = ToolTip.getIntValue(command._cmdToken[2].trim());
			
				if(pm == null) 
				{
					pm = new PHMember();
					pm.udpk = ToolTip.getLongValue(command._cmdToken[0]);
					pm.ownerName = null;
				}
				
				pm.prsStatus = FileOwnerAccessable.AccessableDirect;
				pm.punchedChar = command._cmdChar;
				pm.toTCPOS = toServerTCP;
				pm.port = lpfpPort;
				pm.lpfpPort = lpfpPort;
				pm.addrs[1] = InetAddress.getByName(command._cmdToken[1].trim());
				pm.addrs[0] = InetAddress.getByName(command._cmdToken[1].trim());
				pm.have_address = 1;
			}
			
			return pm;
		}// end of get_correspondent_address
		
		/*
		 * send buffer to target over dsock
		 */
		private void correspond(
				InetAddress target, int targetPort, DatagramSocket dsock, 
				byte[] buffer)
						throws Exception
		{
			// Sends one datagram. A null target or buffer is only logged, and send errors are
			// printed rather than thrown.
			if(target == null || buffer == null)
			{
				Log.e("punch", "targetIP: " + target + " buffer:" + buffer);
				return;
			}
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, target, targetPort);
			
			if(dsock == null)
			{
				throw new Exception("corresphone socket is null");
			}
			try
			{
				dsock.send(packet);
			}
			catch(Exception e) {e.printStackTrace();}
		}

		/**
		 * Sends to the external address and, if known, the internal one, both at pm.port. It
		 * throws only when the member has no socket. For old-protocol peers a send error cancels
		 * the punch.
		 */
		private void correspond(PHMember pm, DatagramSocket dsock, byte[] buffer)
				throws Exception {
			if (pm == null || buffer == null) {
				Log.e("punch", "pm: " + pm + " buffer:" + buffer);
				return;
			}
			
			DatagramPacket packetE = new DatagramPacket(buffer, buffer.length, pm.addrs[1], pm.port);
			DatagramPacket packetI = null;
			
			if(pm.addrs[0]!=null)	packetI = new DatagramPacket(buffer, buffer.length, pm.addrs[0], pm.port);
			if(pm.socket==null){
				throw new Exception("corresphone socket is null");
			}
			if (pm.version>0) {
				dsock.send(packetE);
				if(packetI!=null) dsock.send(packetI);
			} else {
				try {
					dsock.send(packetE);
					if(packetI!=null) dsock.send(packetI);
				}catch(Exception e){
					Log.e("punch", e.toString()+"\n punch_cancel called");
					e.printStackTrace();
					punch_cancel(pm);
				}
			} 
		}
		private void correspond2Server(PHMember pm, byte[] buffer)
				throws Exception {
			if (pm == null || buffer == null) {
				return;
			}
			// Sends from the member's socket to the punch server's UDP port, not to the peer.
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(PunchClient.this.RVZ_HOST4UDP), RVZ_PORT);
			if(pm.socket==null){
				throw new Exception("corresphone socket is null");
			}
			try {
				pm.socket.send(packet);
			} catch (Exception e) {
				Log.e("punch",e.toString());
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			// Recorded so that shutdown can interrupt this thread.
			_currentThread=Thread.currentThread();
			BannerManager.getInstance(_context).notify(9, 0, _context.getString(R.string.lb_punch_step_0),0);
			int retV = -1;
			bShutdownWorker = false;
			int noWork = 0;
			try {
				// One command per pass. Empty 2 s waits count noWork, and after more than three
				// with no working peer worker the punch is cancelled.
				while (bShutdownWorker == false && _currentThread!=null&&!_currentThread.isInterrupted() && _punchedMember != null) {
					punchSvrCommand _workingCommand = pollCommand();
					if (_workingCommand == null) {
						try {
							Thread.yield();
							synchronized (_waitObject){
								_waitObject.wait(2000);
							}
							noWork++;
						} catch (InterruptedException e) {
							Log.e("punch", "JobWorker:" + e);
						} catch (Exception e) {
							Log.e("punch", "JobWorker:" + e);
							e.printStackTrace();
						} finally {
							if (noWork > 3) {
								if(isWorking()==false) {
									Log.d("punch", "punch_cancel call 1");
									punch_cancel(_punchedMember);
									_punchedMember=null;
									bShutdownWorker = true;
								}else noWork=0;
							} else if (_punchedMember!=null && _punchedMember.version<=0 && PunchClient.this.isWinner(_punchedMember.udpk)
										&& _isReverse == false && isServerWorkDone()) {
								Log.d("punch", "punch_cancel call 2");
								punch_cancel(_punchedMember);
								_punchedMember=null;
								bShutdownWorker = true; 
							}
						}
						continue;
					}
					// noWork is reset here, so in the finally block below only the
					// winner-and-server-done check can end the worker.
					noWork = 0;
					try {
						retV = tcp_io(_workingCommand);
						if (_firstCommandChecked == false) {
							_firstCommandChecked = true;
						}
						if (_workingCommand._cmdChar == '~')
							_isReverse = false;
						// any result other than 10 or 20 ends the worker loop
						if (retV != _WAIT_PUNCH_REVERSE && retV != _END_WAIT_OTHER)
							break;
					} catch (InterruptedException e) {
						Log.e("punch", "JobWorker:" + e);
					} catch (Exception e) {
						Log.e("punch", "JobWorker:" + e);
						e.printStackTrace();
					} finally {
						if (retV == _WAIT_PUNCH_REVERSE) {
							if(noWork > 3) {
								if(isWorking()==false) {
									Log.d("punch", "punch_cancel call 1");
									punch_cancel(_punchedMember);
									_punchedMember=null;
									bShutdownWorker = true;
								}else noWork=0;
							}else if (_punchedMember!=null && _punchedMember.version<=0 && PunchClient.this.isWinner(_punchedMember.udpk)
									&& _isReverse == false && isServerWorkDone() ) {
								Log.d("punch", "punch_cancel call 2");
								punch_cancel(_punchedMember);
								_punchedMember=null;
								bShutdownWorker = true;
							}
						} else if (retV == _END_WAIT_OTHER) {
							if(noWork > 3) {
								if(isWorking()==false) {
									Log.d("punch", "punch_cancel call 1");
									punch_cancel(_punchedMember);
									_punchedMember=null;
									bShutdownWorker = true;
								}else noWork=0;
							}else if (_punchedMember!=null && _punchedMember.version<=0 && PunchClient.this.isWinner(_punchedMember.udpk)
									&& _isReverse == false && isServerWorkDone()) {
								Log.d("punch", "punch_cancel call 2");
								punch_cancel(_punchedMember);
								_punchedMember=null;
								bShutdownWorker = true;
							}
						} else {
							if(noWork > 3) {
								if(isWorking()==false) {
									Log.d("punch", "punch_cancel call 1");
									punch_cancel(_punchedMember);
									_punchedMember=null;
									bShutdownWorker = true;
								}
							}else if (_punchedMember!=null && _punchedMember.version<=0 && PunchClient.this.isWinner(_punchedMember.udpk)
										&& _isReverse == false && isServerWorkDone()) {
									Log.d("punch", "punch_cancel call 2");
									punch_cancel(_punchedMember);
									_punchedMember=null;
									bShutdownWorker = true;
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("punch", "UDPWorker Error:" + e);
				e.printStackTrace();
			} finally {
				// A peer reached directly clears any failed-punch record for it.
				if(_punchedMember!=null && 
						(_punchedMember.prsStatus==PRSRule.FileOwnerAccessable.AccessableDirect||
						 _punchedMember.prsStatus==PRSRule.FileOwnerAccessable.AccessableDirectByClient||
						 _punchedMember.prsStatus==PRSRule.FileOwnerAccessable.AccessableDirectByServer)
				  )PunchClient.this.resetFailedPunchID(_punchedMember.udpk,true);
				BannerManager.getInstance(_context).cancle(1);
				// Finished downloads are reported in one chat job, marked complete, and a fresh
				// list is requested.
				if(_downloadDonefileidList.size()>0){
					MoimDBAdapter moimDBAdapter = MoimDBAdapter.getInstance(_context);
					
					StringBuilder sbDB = new StringBuilder();
					StringBuilder sb = new StringBuilder();
					for(int i=0;i<_downloadDonefileidList.size();i++){
						sb.append(_downloadDonefileidList.get(i)).append(";").append(moimDBAdapter.getShistoryAlternateProfileCode(_downloadDonefileidList.get(i))).append("%");
						if(i>0) sbDB.append(",");
						sbDB.append(_downloadDonefileidList.get(i));
					}
					ChatRequest chatRequest = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_DOWNLOAND_DONE,true);
					chatRequest.setParam("PS1", sb.toString());
					String jobdata = chatRequest.toParamString();
					MoimDBAdapter.getInstance(_context).addJob(ChatRequest.IMODE_SFILE_DOWNLOAND_DONE, 0, 4,jobdata);
					FileDataManager.getInstance(_context).checkTransCompleted(sbDB.toString());
					_downloadDonefileidList.clear();
					PunchClient.this.setRefreshList(true);
				}
				// Always retires and unregisters by _mykey, since _punchedMember may already be
				// null.
				PunchClient.this.retireWinner(_mykey);
				PunchClient.this.removeJob(_mykey);
				if(_punchedMember!=null) {
					punch_cancel(_punchedMember);
					_punchedMember=null;
				}
				_currentThread=null;
				bShutdownWorker = false;
			}
			Log.e("punch",">>>>>>>>>> UDPJobWorker("+_mykey+") exit >>>>>>>>>>>>>>+"+PunchClient.this._winnerKey);
		}
		private void checkFailedPunch() throws Exception{
			// Confirmed failure (1): report '/' and store it, registering relay when newly stored.
			// First report (0): send 'f' with the target, its punch ID and mine. -1 sends nothing.
			int retV = PunchClient.this.isValidFailedPunchID(_punchedMember.udpk,_punchedMember.punchID);
			if(retV>0){
				String sendMSG= "/" + PunchClient.this._myPunchID + "\t" + _punchedMember.udpk + "\t" + _punchedMember.punchID;
				PunchClient.this.sendTCP(sendMSG.getBytes());
				boolean bOk = MoimDBAdapter.getInstance(_context).addFiledPunchID(PunchClient.this._myPunchID, _punchedMember.udpk, _punchedMember.punchID);
				if(bOk) {
					ChatProtocolHelper.registerRelay(String.valueOf(_punchedMember.udpk) + '%', true, false);
					if(MoimService.getInstance()!=null) MoimService.getInstance().wakeUpJob(-91, 0);
				}
			}else if(retV == 0){
				StringBuilder sbR = new StringBuilder();
				sbR.append('f').append(_punchedMember.udpk).append("\t");
				sbR.append(_punchedMember.punchID).append("\t");
				sbR.append(PunchClient.this._myPunchID).append("");
				String sendMSG = sbR.toString();
				PunchClient.this.sendTCP(sendMSG.getBytes());
				PunchClient.this._punchTimeOutCount=0;
			}
		}

		private int tcp_io(punchSvrCommand command) throws Exception {
			int ret = 0;

			BannerManager.getInstance(_context).notify(9, 0L, 
					_context.getString(R.string.lb_punch_step_1), 0);

			// '@' and '2' only register; the result arrives later as another command, hence
			// _END_WAIT_OTHER.
			if(command._cmdChar == '@' || command._cmdChar == '2'){
				//punch 명령
				ret = punch(_punchedMember, command, PRSRule.FileOwnerAccessable.AccessableNotDefined);
				if(ret != 0){
					bShutdownWorker = true;
					ret = 2;
				}
				else ret = _END_WAIT_OTHER;
			} 
			else if(command._cmdChar == '*' || command._cmdChar == '~' || command._cmdChar == '^' 
					|| command._cmdChar == '('){
				//연결요청
				PHMember pm = get_correspondent_address(_punchedMember, command);
				// A '@' worker waits for another command; anything else is denied and ends the
				// worker.
				if(pm == null){
					if (_punchedMember != null && _punchedMember.punchedChar == '@') {
						Log.e("punch", "punch wait other command");
						ret = _END_WAIT_OTHER;  //다른 punch명령을 기다려 본다.
					} else  {
						Log.e("punch", "punch denied");
						ret = 1;
					}
				} else {
					_punchedMember = pm;
					// New-protocol peers are handled by the PeerWorkers that
					// get_correspondent_address started.
					if(_punchedMember.version > 0) ret = _END_WAIT_OTHER;
					else if(_punchedMember.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirect 
							|| _punchedMember.prsStatus == PRSRule.FileOwnerAccessable.AccessableDirectByServer){
						//구성원이 서로 접속이 보장된다. holepunching 과정을 생략하고 file 통신을 한다.
						_punchedMember.transStatus = 2;
						_punchedMember.cmdTime = System.currentTimeMillis();
						
						try {
							// The side whose first command was '*' connects as a send client. The
							// other side runs a receive server and sends the server its internal
							// address.
							if (_punchedMember.punchedCharFirst == '*') {
								ret = startFileSendClientLPFP(null, _punchedMember, 0, this);
							}
							else {
								ret = startFileRecvServerLPFP(_punchedMember, 0, 
										getInternalPortInfo(_punchedMember.udpk), 0);
							}
							// Result 1 and ERR_CONNECT_FAIL both become 0; anything else stops the
							// worker with 2. All end run()'s loop.
							if(ret != TCPFileTransfer.ERR_CONNECT_FAIL) {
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
						// Reached on the reachable-by-client path: a send server runs in this
						// thread.
						_punchedMember.transStatus = 2;
						_punchedMember.cmdTime = System.currentTimeMillis();
						try{
							startFileSendServerLPFP(_punchedMember, 0, getInternalPortInfo(_punchedMember.udpk), 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else if( _punchedMember.punchedChar == '^'){
						// '^' connects as a receive client to the given address and file port.
						_punchedMember.transStatus = 2;
						_punchedMember.cmdTime = System.currentTimeMillis();
						try{
							ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(_punchedMember.udpk, _punchedMember.validity);

							_tcpFRC = new FileReceivingClient(_context,
									_punchedMember.addrs[_punchedMember.conType], _punchedMember.lpfpPort, this, 0);
							_tcpFRC.setSocketTimeout(TCP_FILE_SOCKET_TIMEOUT);
							_tcpFRC.start(_punchedMember, null, false, false, trFiles, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						boolean bCheckFSS = false;
						// '~' or a '@' start: the '@' side first tries TCP to a known file port
						// for 3 s and receives over it if connected. A '~' without that port
						// registers as a reverse punch.
						if(_punchedMember.punchedChar == '~' || _punchedMember.punchedCharFirst == '@'){
							if(_punchedMember.punchedCharFirst == '@'){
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
							// A forward '*' punch registers first, then a TCP send client is tried
							// on the file port.
							if(_punchedMember.punchedCharFirst != '@' && _punchedMember.punchedChar == '*'){
								ret = punchPRNotDefined(_punchedMember, false);
								if(ret != 0){
									bShutdownWorker = true;
									return 2;
								}
							}
							//tcp접속 시도.
							try {
								if(pm.lpfpPort > 0 && startFileSendClientLPFP(null, _punchedMember, 0, this) == 1)return 0;
							} catch (Exception e) {
								
							}
						}
						if(true) { 
							// Hole punching always uses connection type 1 (addrs[1]).
							int synCnt = 0;
							_punchedMember.conType = 1;
							boolean bSynRecved = false;
							// A UDP server worker from registration is already probing; wait until
							// it sees SYN or stops.
							if (_peerWorker[2] != null) {
								if (_peerWorker[2].isWorking()) {
									if (!_peerWorker[2]._recvSYN) {
										synchronized (_peerWorker[2]) {
											while (_peerWorker[2].isWorking() && !_peerWorker[2]._recvSYN)
												_peerWorker[2].wait(500);
										}
									}
								}
								bSynRecved = _peerWorker[2]._recvSYN;
							} else {								
								// Without that worker, this side probes itself, up to twice.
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
							
							// The UDP server worker is done with; the reference is dropped.
							_peerWorker[2] = null; 
							if (bSynRecved) synCnt = 1;
							if (synCnt > 0) {
								// Only the slot winner runs TFTP; a loser stops its send server.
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
									// Second failure: report it through checkFailedPunch.
									if(_isReverse){
										checkFailedPunch();
									} else {
										//reset punch port .., reverse punch.
										_isReverse = true;
										try { 
											if(_punchedMember.socket != null) _punchedMember.socket.close(); 
											_punchedMember.socket  = null;
										} catch (Exception ignore) {}
										_punchedMember.port = 0;
										// The '@' side waits for the peer's reverse punch. The
										// other side sends a '<' registration itself.
										if(_punchedMember.punchedCharFirst == '@'){
											_punchedMember.cmdTime = System.currentTimeMillis();
											ret = _WAIT_PUNCH_REVERSE;
										}
										else { 
											punchPRNotDefined(_punchedMember, true);
											ret = _WAIT_PUNCH_REVERSE; 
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
		
		public boolean checkUDPHolePunching(boolean bRecv) throws Exception {
			// Up to 10 rounds. Each round sends three one-byte SYNs to both addresses and one
			// 990-byte packet to the chosen address, then waits once for a reply (500 ms on a
			// socket made here). On a reply, one more SYN and one big packet go to the address
			// learned from it.
			DatagramSocket dsoc = _punchedMember.socket;
			boolean bSynRecved = false;

			if(dsoc == null || dsoc.isClosed()) { 
				dsoc = new DatagramSocket();
				dsoc.setSoTimeout(500); 
				_punchedMember.socket = dsoc;
			}		
			
			int maxFR = 10;
			while(maxFR > 0){
				_synBigMsg[0] = _SYN;
				DatagramPacket packet = new DatagramPacket(_synBigMsg, _synBigMsg.length, _punchedMember.addrs[_punchedMember.conType], _punchedMember.port);
				correspond(_punchedMember, dsoc, _synMsg);
				correspond(_punchedMember, dsoc, _synMsg);
				correspond(_punchedMember, dsoc, _synMsg);
				dsoc.send(packet);
				
				byte b = recvUDPSYN(dsoc);
				if (b == _SYN) {
					_punchedMember.transStatus = 2;
					_punchedMember.cmdTime = System.currentTimeMillis();
					correspond(_punchedMember, dsoc, _synMsg); 	
					dsoc.send(packet);
					bSynRecved = true;
					break;
				}
				maxFR--;
			}
			return bSynRecved;
		}

		public byte[] recvUDP(DatagramSocket socket)
		{
			// Returns the whole 1024-byte buffer, not trimmed to the packet, or null on timeout or
			// error.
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
			// Returns _SYN, -1 on a socket error, otherwise 0.
			byte retData = 0;
			byte[] receiveData = new byte[1024];
			try {
				DatagramPacket receivePacket =
						new DatagramPacket(receiveData, receiveData.length);
				socket.receive(receivePacket);
				byte[] data = receivePacket.getData();
				// A SYN, or a datagram starting 0,1 or 0,11, proves the path. Its source becomes
				// the peer's address and port, and a non-SYN datagram is kept for
				// startFileSendServerUDP to serve first.
				if(data[0] == _SYN || (data[0] == 0  && (data[1] == 1 || data[1] == 11)) ){
					_punchedMember.addrs[1] = receivePacket.getAddress();
					_punchedMember.port = receivePacket.getPort();
					_punchedMember.have_address = 1;
					retData = _SYN;
					
					if(data[0] != _SYN) _punchedMember.rrq_pakcet = receivePacket;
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
			// Mode 0 accepts and receives in this thread, closing the server afterwards. Other
			// modes run it in a thread and return its port, or 0 when it got none.
			_tcpFRS = new FileReceivingServer(_context, pm, priority, this);
			_tcpFRS.setSocketTimeout(5000);
			if(thrdExecType == 0 ){
				try{
					_tcpFRS.accept(send2PunchServer);
					long targetUdpk = pm.udpk;
					ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(targetUdpk, pm.validity);
					_tcpFRS.start(trFiles);
				}catch(SocketException so){
					so.printStackTrace();
				} finally {
					if(_tcpFRS != null) _tcpFRS.close();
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
			// Mode 0 runs the send server in this thread and returns 0. Other modes start it in a
			// thread and return its port; a port of 0 or less drops the server.
			int port = 0;
			_tcpFSS = new FileSendingServer(_context, 
					Environment.getExternalStorageDirectory(), 
					extDir, pm, priority, this);
			_tcpFSS.setSocketTimeout(5000);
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
			// Winner path over UDP. The '@' side receives first, then serves its own uploads if
			// any. The other side serves first, then receives if it has downloads. The end is
			// reported either way.
			_punchedMember.punchWorker = pWorker;
			_punchedMember.transStatus = 2;
			_punchedMember.cmdTime = System.currentTimeMillis();

			// Old-protocol peers stop the TCP send server started earlier.
			if(_punchedMember.version <= 0 && bCheckFSS && _tcpFSS != null){
				_tcpFSS.halt(); _tcpFSS = null; 
			}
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
			// Serves requests on the punched socket. A request caught during the SYN exchange is
			// served first. Seven 1 s timeouts in a row end serving, and SYN packets are skipped.
			TFTP serverTftp_ = new TFTP();
			TFTPPacket tftpPacket = null;

			serverTftp_.setRawSocket(pm.socket);
			try {
				boolean bFirst = true;
				boolean shutdownServer = false;
				serverTftp_.beginBufferedOps();
				int failTry = 0;
				while (!shutdownServer) {
					serverTftp_.setSoTimeout(1000);
					if(pm.rrq_pakcet != null){
						tftpPacket = TFTPPacket.newTFTPPacket(pm.rrq_pakcet);
						pm.rrq_pakcet = null;
					} else {
						try {
							tftpPacket = serverTftp_.receive();
						} catch (SocketTimeoutException e) { 
							e.printStackTrace(); 
							failTry++;
							if(failTry > 6) {
								ezPostNotify(pm, 'S', true, null, null, null, this);
								break;
							}
						}
					}
					if(tftpPacket != null){
						failTry = 0;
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
							// Each request gets a new TFTPServer; sendFiles returning true ends
							// serving.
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


		private int startFileSendClientLPFP(final Socket socket, final PHMember pm, int priority, PunchWorker parent) throws Exception
		{
			// Needs a connected socket or a known file port, otherwise ERR_CONNECT_FAIL.
			if(socket == null && pm.lpfpPort <= 0)
				return TCPFileTransfer.ERR_CONNECT_FAIL;

			File extDir = null;
			String extStorageStr = null;

			// a separate external storage directory is currently never used
			if(false)
			{
				extDir = new File(extStorageStr);
			}

			// Prefix: the peer's presence, then my account key and my presence.
			String prefixCmd = null;
			if(pm.prsData != null)
				prefixCmd = pm.prsData.toPRSFormat() + "\t" + NMConfiguration.getInstance(_context).getUOPK() + ";" + PresenceManager.getInstance(_context).getMyPRSInfo();

			FileSendingClient tcpFSC;
			if(socket != null)
			{
				tcpFSC = new FileSendingClient(_context, Environment.getExternalStorageDirectory()
						, extDir
						, pm
						, socket
						, this
						, priority);
			}
			else
			{
				final String oppExternalIP = pm.prsData.objectAt(9);
				final String myExternalIP = PresenceManager.getInstance(_context).getMyPRS().objectAt(9);
				// A peer with the same external address is on my network, so its internal address
				// is used.
				if(myExternalIP != null && myExternalIP.equals(oppExternalIP))
				{
					tcpFSC = new FileSendingClient(_context, Environment.getExternalStorageDirectory()
							, extDir
							, pm
							, pm.addrs[0]
							, pm.lpfpPort
							, this
							, priority);
				}
				else
				{
					tcpFSC = new FileSendingClient(_context, Environment.getExternalStorageDirectory()
							, extDir
							, pm
							, pm.addrs[1]
							, pm.lpfpPort
							, this
							, priority);
				}
			}

			tcpFSC.setSocketTimeout(TCP_FILE_SOCKET_TIMEOUT);
			if(parent != null)
				parent.setWorker(tcpFSC);
			// Old-protocol clients stay in the field for punch_cancel. For new-protocol ones, the
			// PeerWorker holds them through setWorker.
			if(pm.version <= 0)
				_tcpFSC = tcpFSC;
			return tcpFSC.start(prefixCmd, parent);
		}

		public void startFileRecvClientLPFP(final Socket socket, final PHMember pm, int priority, PunchWorker parent) throws Exception
		{
			FileReceivingClient tcpFRC = new FileReceivingClient(_context, socket, this, priority);
			tcpFRC.setSocketTimeout(TCP_FILE_SOCKET_TIMEOUT);
			if(parent != null)
				parent.setWorker(tcpFRC);
			// Old-protocol clients stay in the field, so punch_cancel closes them.
			if(pm.version <= 0)
				_tcpFRC = tcpFRC;

			long targetUdpk = pm.udpk;

			ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(targetUdpk, pm.validity);
			tcpFRC.start(pm, null, true, true, trFiles, parent);
		}

		private long checkIOSpeed()
		{
			// Times one write of 32 × 990 bytes to a temp file and caches the ms. An I/O error
			// gives 20000. The value is sent in every file request.
			if(_ioSpeed > 0)
				return _ioSpeed;
			long ioSpeed = System.currentTimeMillis();
			File tFile = null;
			FileOutputStream fos = null;
			try
			{
				tFile = new File(NMConfiguration.getInstance(_context).getNearFileSFTempDirPath(), "0_0");
				fos = new FileOutputStream(tFile);
				if(!tFile.exists())
					tFile.createNewFile();
				byte[] bBuf = new byte[990];
				for(int cc=0;cc<32;cc++)
					fos.write(bBuf);
				fos.flush();
				fos.close();
				ioSpeed = System.currentTimeMillis() - ioSpeed;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ioSpeed = 20000;
			}
			finally
			{
				if(fos != null)
				{
					try
					{
						fos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			_ioSpeed = ioSpeed;
			return _ioSpeed;
		}

		public void startFileRecvClientUDP(PHMember pm) throws Exception
		{
			// Receives each transfer file in order over the punched socket. Before the last file,
			// checkAddedTransferFiles gets the comma list of every id. FILE_NOT_FOUND and code 8
			// skip to the next file; other TFTP errors stop.
			long targetUdpk = pm.udpk;
			ArrayList<SHistoryItem> trFiles = FileDataManager.getInstance(_context).getTransferFiles(targetUdpk, pm.validity);
			long ioSpeed = checkIOSpeed();
			SHistoryItem recvItem;
			int done = 0;
			StringBuilder sbWorkingFileIds = new StringBuilder();
			for(int i = 0; i < trFiles.size(); i++)
			{
				recvItem = trFiles.get(i);
				if(done++ > 0)
					sbWorkingFileIds.append(",");
				sbWorkingFileIds.append(recvItem.id);
				if(trFiles.size() - i == 1)
				{
					FileDataManager.getInstance(_context).checkAddedTransferFiles(pm.udpk, sbWorkingFileIds.toString(), trFiles);
					done = 0;
					sbWorkingFileIds = new StringBuilder();
				}

				try
				{
					recvFilesUDP(pm, recvItem, i == 0 ? true : false, i == trFiles.size() - 1 ? true : false, 0, ioSpeed);
				}
				catch (TFTPPacketException e)
				{
					if (e.errorCode == TFTPErrorPacket.FILE_NOT_FOUND)
						Log.e("punch", "request file not found:" + recvItem.fileName + "(" + recvItem.fileId + ")");
					else if (e.errorCode != 8)
					{
						Log.e("punch", "Illegal operation");
						return;
					}
				}
				catch(TFTPFileNotFoundException e)
				{
					Log.e("punch", "request file not found:" + recvItem.fileName + "(" + recvItem.fileId + ")");
				}
			}
		}

		public void recvFilesUDP(PHMember pm, SHistoryItem recvItem, boolean first, boolean last, int rfType, long ioSpeed) throws Exception
		{
			// Resumes from the temp file: an existing file with offset 0 and some bytes is deleted
			// and restarted; otherwise its length becomes the offset. For example, a 4096-byte
			// temp file with offset 100 resumes at 4096.
			pm.fileSid = recvItem.fileId;

			TFTPPacket pktFileInfo;
			long recvSize = 0;
			pm.fileName = recvItem.fileName;
			pm.fileRegTime = recvItem.fileDate;
			String reqFName;

			File file = new File(NMConfiguration.getInstance(_context).getNearFileSFTempDirPath(), recvItem.getTempFileName());
			if(file.exists())
			{
				if(recvItem.offset == 0 && file.length() > 0)
				{
					file.delete();
					recvItem.offset = 0;
					file = new File(NMConfiguration.getInstance(_context).getNearFileSFTempDirPath(), recvItem.getTempFileName());
				}
				else
					recvItem.offset = file.length();
			}
			else
				recvItem.offset = 0;

			FileOutputStream output = null;
			try
			{
				// Opened in append mode, so bytes continue after the resumed offset.
				output = new FileOutputStream(file, true);
			}
			catch (IOException e)
			{
				Log.e("punch", "Error: could not open local file for writing.");
				Log.e("punch", e.getMessage());
				return;
			}

			try
			{
				// Request name 'fileId|offset|more|ioSpeed', with more 0 for the last file; for
				// example "42|4096|1|35".
				reqFName = "" + recvItem.fileId + "|" + recvItem.offset + "|" + (last ? 0 : 1) + "|" + ioSpeed;

				pm.fileSid = recvItem.fileId;
				if(last)
					pktFileInfo = new TFTPReadRequestPacket(pm.addrs[pm.conType], pm.port, 11, reqFName, 1);
				else
					pktFileInfo = new TFTPReadRequestPacket(pm.addrs[pm.conType], pm.port, 1, reqFName, 1);
				// Three request sends; a SYN reply does not use one up.
				final int maxWaitRetry		= 3;

				TFTP tftpClient = new TFTP();
				tftpClient.setRawSocket(pm.socket);
				tftpClient.setSoTimeout(TFTP_SOTIME_FILEINFO);
				tftpClient.beginBufferedOps();
				//보내기 3번 시도
				for(int cc = 0;cc<maxWaitRetry;cc++)
				{
					long enduranceTime = System.currentTimeMillis();
					tftpClient.bufferedSend(pktFileInfo);
					while(true)
					{
						int recvSize2 = 0;
						try
						{
							tftpClient.bufferedReceiveA();
							recvSize2 = tftpClient.__receiveDatagram.getLength();
							boolean piece = false;
							if(recvSize2 > 0 && tftpClient.__receiveBuffer[0] == _SYN)	// Syn message
								piece = true;
							// SYN leftovers and datagrams shorter than 5 bytes are skipped.
							if(piece || recvSize2 < 5)
								continue;

						}
						catch (SocketException e)
						{
							Log.e("TFTP", "SocketException:" + e);
							break;
						}
						catch (InterruptedIOException e)
						{
							Log.e("TFTP", "InterruptedIOException" + e);
							break;
						}

						if(recvSize2 > 0)
						{

							if(tftpClient.__receiveBuffer[0] == _SYN)	// Syn message
							{
								if(cc > 0)
									cc--;
								Log.d("TFTP", "received synpacket : "+Integer.toString(cc));
								break;
							}
							else if(tftpClient.__receiveBuffer[0] != 0)
							{
								Log.d("TFTP", "TFTPPacketException");
								tftpClient.endBufferedOps();
								throw new IOException("Bad packet");
							}
							// Opcode 12 is the file-info reply. Bytes 6 to 13 hold the file size,
							// byte 14 an upload flag and bytes 15 to 19 a mode.
							if(tftpClient.__receiveBuffer[1] == 12)
							{
								if(recvSize2 < 14)
								{
									Log.d("TFTP", "TFTPPacketException");
									throw new IOException("Bad packet");
								}
								byte[] tmp = new byte[8];
								System.arraycopy(tftpClient.__receiveBuffer, 6, tmp, 0, 8);
								long serverFileSize = ByteUtils.Bytes2Long(tmp);

								pm.fileSize = serverFileSize;
								recvItem.fileSize = serverFileSize;
								ezPreNotify(pm, 'C', first, Long.toString(serverFileSize));

								boolean bExistUpload = false;
								if(recvSize2 > 14)	//1Byte
								{
									if(tftpClient.__receiveBuffer[14] > 0)	//1Byte
										bExistUpload = true;
								}

								if(recvSize2 > 19)	//5Byte mode
								{
									tmp = new byte[5];
									System.arraycopy(tftpClient.__receiveBuffer, 15, tmp, 0, 5);
									String udtmode = TFTPRequestPacket._modeStrings[2];
									String mode = new String(tmp);
									if(mode.equals(udtmode))
									{
									}
								}

								//ack
								TFTPAckPacket ack = new TFTPAckPacket(pm.addrs[pm.conType], pm.port, 0);
								ack.setBlockNumber(0);
								ack.setDelayedTime(0L);
								// Converts the start time into twice the elapsed ms plus 500000
								// before it goes to receiveFile.
								if(enduranceTime > 1000*1000)
									enduranceTime = (System.currentTimeMillis() - enduranceTime) * 2 + 500000;
								tftpClient.bufferedSend(ack);

								_tftpC = new TFTPClient(pm.socket, recvItem.fileId, this);
								_tftpC.setDefaultTimeout(TFTP_SOCKET_TIMEOUT);
								_tftpC.setMaxTimeouts(TFTP_FAIL_RTRY_MAX);
								recvSize = _tftpC.receiveFile(
										pm,
										output, serverFileSize, bExistUpload, enduranceTime,
										pm.addrs[pm.conType],
										pm.port,
										recvItem.fileSize,
										recvItem.offset,
										first, last,
										ioSpeed);
								// The file is done; the finally block saves progress.
								return;
							}
							else if(tftpClient.__receiveBuffer[1] == TFTPPacket.ERROR)
							{
								// The error code is the sum of the two code bytes.
								int errorCode = tftpClient.__receiveBuffer[2] + tftpClient.__receiveBuffer[3];
								if (errorCode == TFTPErrorPacket.FILE_NOT_FOUND)
								{
									throw new TFTPPacketException("FILE_NOT_FOUND", TFTPErrorPacket.FILE_NOT_FOUND);
								}
								else if(errorCode == 8)
								{
									throw new TFTPPacketException("NO_EXTRA_DATA", 8);
								}
								else
								{
									throw new TFTPPacketException("ILLEGAL_OPERATION", 4);
								}

							}
						}
						break;
					}
				}

				return;
			}
			catch (UnknownHostException e)
			{
				e.printStackTrace();
				if(_tftpC != null)
					recvItem.offset += _tftpC.getBytesWrite();
			}
			catch (TFTPPacketException e)
			{
				e.printStackTrace();
				// Code 8 marks this file done without rethrowing.
				if (e.errorCode == 8)
				{
					recvItem.shstatus = SHistoryColumns.STATUS_DNDONE;
					return;
				}
				throw e;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if(_tftpC != null)
				{
					recvItem.offset += _tftpC.getBytesWrite();
					if(_tftpC.getLastError() != null)
					{
						if(_tftpC.getLastError().getError() == TFTPErrorPacket.FILE_NOT_FOUND)
						{
							recvItem.shstatus = SHistoryColumns.STATUS_DNFAIL_FILENOTFOUND;
							throw new TFTPFileNotFoundException("File Not Found");
						}
						else if(_tftpC.getLastError().getError() == 0)
							recvItem.shstatus = SHistoryColumns.STATUS_DNFAIL_NOMORE;
					}
				}
			}
			finally
			{
				// Always saves progress: offset plus received bytes, done once it reaches the
				// size, then checkDownloadingFileNSave and the end notice.
				if (output != null)
				{
					try
					{
						output.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				if(recvSize == 0 && _tftpC != null)
					recvSize = _tftpC.getBytesWrite();

				// For example, offset 4096 plus 1020 received gives 5116; with size 5116 the file
				// is done.
				recvItem.offset+=recvSize;
				if(recvItem.fileSize <= recvItem.offset)
					recvItem.shstatus = SHistoryColumns.STATUS_DNDONE;

				PunchTools.checkDownloadingFileNSave(_context, file, recvItem);
				ezPostNotify(pm, 'C', last, null, null, recvItem, _punchedMember.punchWorker != null ? _punchedMember.punchWorker : this);
			}
		}

		@Override
		public boolean ezAccepted(PHMember pm, PunchWorker worker)
		{
			// A won claim with priority below 9 shuts down peer workers with higher numbers.
			boolean bSetWinner = PunchClient.this.setWinner(pm.udpk, worker);
			if(bSetWinner && worker.getPWPriority() < 9)
			{
				for(int i = 0;i < _peerWorker.length; i++)
				{
					if(_peerWorker[i] != null)
					{
						if(_peerWorker[i].getPWPriority() > worker.getPWPriority())
						{
							_peerWorker[i].shutdown(worker.getPWPriority());
							_peerWorker[i] = null;
						}
					}
				}
			}
			return bSetWinner;
		}

        @Override
        public boolean ezPreNotify(PHMember pm, char from, boolean isFirst, String... strData) {
            // On the first file, non-relay members report the start to the server: '!' for
            // download, '=' for upload, with the time in seconds.
            if (strData != null && strData.length >= 1) {
                if (isFirst) {
                    if (pm.punchedChar != 'M') {
                        pm.bDoneTransEndPacket = false;
                        try {
                            long time = System.currentTimeMillis() / 1000;
                            if (from == 'C') {
                                sendConnectInfo(pm.udpk, "!", Long.toString(time), 1);
                            } else {
                                sendConnectInfo(pm.udpk, "=", Long.toString(time), 1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pm.transStatus = 2;
                    }
                }
                // A call without a file id stops after the start report.
                if (pm.fileSid <= 0) {
                    return true;
                }
                pm.ownerName = MoimDBAdapter.getInstance(_context).getMemberName(pm.udpk, pm.fileSid);
                pm.transStatus = 3;
                pm.cmdTime = System.currentTimeMillis();
                pm.fileSize = ToolTip.getLongValue(strData[0], -1L);

                String where;
                int rv;
                ContentValues initialValues = new ContentValues();
                if (from == 'C') {
                    initialValues.put("status", Integer.valueOf(SHistoryColumns.STATUS_DOWNLOADING));
                } else {
                    initialValues.put("status", Integer.valueOf(SHistoryColumns.STATUS_UPLOADING));
                }
                initialValues.put("fileSize", pm.fileSize);
                // Same row handling as the relay: by target and file with validity above 0,
                // otherwise by file, inserting a receive row for an upload to a peer.
                if (pm.validity > 0) {
                    where = "targetUdpk=" + pm.udpk + " AND fileId=" + pm.fileSid;
                    rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, null, initialValues);
                } else {
                    where = "fileId=" + pm.fileSid;
                    if (from == 'C') {
                        rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, null, initialValues);
                    } else {
                        long transBytes = -1;
                        where = "SELECT  transBytes FROM SHistory WHERE updown=2 AND fileId=" + pm.fileSid
                            + " AND targetUdpk=" + pm.udpk;
                        Cursor c = MoimDBAdapter.getInstance(_context).queryAnyTable(where, null);
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            transBytes = c.getLong(0);
                        }
                        c.close();
                        if (transBytes < 0) {
                            pm.transBytes = 0;
                            where = "SELECT sgseq,fileName FROM SHistory WHERE updown=1 AND fileId=" + pm.fileSid;
                            c = MoimDBAdapter.getInstance(_context).queryAnyTable(where, null);
                            if (c.getCount() > 0) {
                                c.moveToFirst();
                                initialValues.put("sgseq", c.getLong(0));
                                initialValues.put("fileName", c.getString(1));
                            }
                            c.close();
                            initialValues.put("updown", Integer.valueOf(2));
                            initialValues.put("targetUdpk", pm.udpk);
                            initialValues.put("targetUopk", Long.valueOf(pm.uopk));
                            initialValues.put("fileId", pm.fileSid);
                            initialValues.put("offset", pm.offset);
                            initialValues.put("regTime", System.currentTimeMillis());
                            MoimDBAdapter.getInstance(_context).insertSHistory(initialValues);
                        } else {
                            pm.transBytes = transBytes;
                        }
                        rv = 1;
                    }
                }
                if (rv > 0) {    
                    if (from == 'S') {
                        if (strData.length > 1) {
                            pm.fileName = strData[1];
                        } else {
                            String fpath = MoimDBAdapter.getInstance(_context).getSFilePathBySID(pm.fileSid);
                            pm.fileName = ToolTip.getFileName(fpath);
                        }
                    }
                    if (_nm == null) {
                        _nm = (NotificationManager)_context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                    }
                    CharSequence tickerText;
                    if (from == 'S') {
                        tickerText = NeMoimActivity.getContext().getString(R.string.lb_ceu_pc_sharedfile_upload) + ":" + pm.fileName;
                    } else {
                        tickerText = NeMoimActivity.getContext().getString(R.string.lb_ceu_pc_sharedfile_download) + ":" + pm.fileName;
                    }
                    long when = System.currentTimeMillis();
                    CharSequence contentTitle = new StringBuilder()
                    .append(from == 'S'?_context.getString(R.string.lb_upload) + "(" : _context.getString(R.string.lb_download) + "(")
                    .append(_context.getString(R.string.lb_connecting)).append(") ").append(pm.ownerName).append(":").append(pm.fileName).toString();
                    _noti = showFileTransNoti (STATUS_BAR_NOTIFICATION, tickerText, contentTitle, when, from != 'C', _nm);
                    BannerManager.getInstance(_context).notify(9, pm.udpk, contentTitle.toString(), 0);   // percent = 0으로 최초 노티
                    RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
                    if (l != null) l.refreshUI(21, Long.toString(pm.fileSid));
                }
            }
            if (pm != null) pm.cmdTime = System.currentTimeMillis();
            return true;
        }
        @Override
        public boolean ezProcessNotify(PHMember pm, char from, long fileId, long offset) {
            // Stores the offset and updates the percent in the notification and banner.
            if (pm != null) {
                pm.cmdTime = System.currentTimeMillis();
                ContentValues initialValues = new ContentValues();
                initialValues.put("offset", offset);
                if (pm.validity > 0) {
                    FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, fileId, initialValues, false);
                } else {
                    if (from == 'C') {
                        FileDataManager.getInstance(_context).setRequestSFileStatus(-1L, fileId, initialValues, false);
                    }
                }
                // For example, 300 of 1200 bytes gives 25.
                int tp = (int)((offset * 100) / pm.fileSize);
                CharSequence contentTitle = new StringBuilder()
                .append(from == 'S'?_context.getString(R.string.lb_upload) + "(" : _context.getString(R.string.lb_download) + "(")
                .append(tp).append("%) ").append(pm.ownerName).append(":").append(pm.fileName).toString();
                if (_noti == null) {
                    CharSequence tickerText;
                    if (from == 'S') {
                        tickerText = NeMoimActivity.getContext().getString(R.string.lb_ceu_pc_sharedfile_upload) + ":" + pm.fileName;
                    } else {
                        tickerText = NeMoimActivity.getContext().getString(R.string.lb_ceu_pc_sharedfile_download) + ":" + pm.fileName;
                    }
                    long when = System.currentTimeMillis();
                    _noti = showFileTransNoti(STATUS_BAR_NOTIFICATION, tickerText, contentTitle, when, from != 'C', _nm);
                } else {
                    _noti.contentView.setTextViewText(R.id.status_text, contentTitle);
                    _noti.contentView.setProgressBar(R.id.status_progress, 100, tp, false);
                    _nm.notify(STATUS_BAR_NOTIFICATION, _noti);
                }
                BannerManager.getInstance(_context).notify(9, pm.udpk, contentTitle.toString(), tp);
                RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
                if (l != null) l.refreshUI(21, Long.toString(fileId));
            }
            return false;
        }
        /**
         * True while any peer worker thread runs.
         */
        private boolean isExistsWorker() {
            for (int i = 0; i < _peerWorker.length; i++) {
                if (_peerWorker[i] != null && _peerWorker[i].isWorking()) return true;
            }
            return false;
        }
        @Override
        public boolean ezPostNotify(PHMember pm, char from, boolean isLast, TFTPPacket itftp, TFTPPacket otftp, SHistoryItem recvItem, PunchWorker worker) {
            // Every end clears the last sent list, so the next list goes out even if unchanged.
            _lastSentList = null;
            if ((pm != null && worker != null) && isWinner(pm.udpk) && !_winnerWorker.equals(worker)){
                // 전달된 worker가 저장된 winner worker와 다르면 아무것도 하지 않는다.
                return false;
            }
            if (isLast) {
                // 종료 패킷은 한 번만 보낸다
                if (pm != null) {
                    if (pm.punchedChar != 'M') {
                        if (!pm.bDoneTransEndPacket) {
                            pm.bDoneTransEndPacket = true;
                            try {
                                setRefreshList(true);
                                if (from == 'C') {
                                    sendConnectInfo(pm.udpk, "!", "0", 0);
                                } else {
                                    sendConnectInfo(pm.udpk, "=", "0", 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (_nm != null) {
                _nm.cancel(STATUS_BAR_NOTIFICATION);
            }
            _noti = null;
            BannerManager.getInstance(_context).cancle(1);
            // The notification is cleared even when there is no member.
            if (pm == null) return false;
            ContentValues initialValues;
            boolean _bWaitSever = false;
            if (itftp != null) {
                if (itftp instanceof TFTPReadRequestPacket) {
                    TFTPReadRequestPacket itftprr = (TFTPReadRequestPacket)itftp;
                    initialValues = new ContentValues();
                    initialValues.put("offset", Long.valueOf(itftprr.getSentLength()));
                    if (otftp instanceof TFTPErrorPacket) {
                        TFTPErrorPacket otftper = (TFTPErrorPacket)otftp;
                        if (otftper.getError() == TFTPErrorPacket.FILE_NOT_FOUND) {
                            if (pm.validity > 0) {
                                MoimDBAdapter.getInstance(_context).deleteSHistory(pm.udpk, itftprr.getFileId());
                            } else {
                                MoimDBAdapter.getInstance(_context).deleteAnyTable("SHistoryLinkerMap",
                                        "fileId=" + pm.fileSid + " AND udpk=" + pm.udpk, null);
                            }
                            if (itftp.getType() == 1) {
                            }
                        } else if (otftper.getError() == 0) {
                            initialValues.put("status", Integer.valueOf(SHistoryColumns.STATUS_UPFAIL_NOMORE));
                        } else if (otftper.getError() == 8) {
                            if (from == 'C') {
                                initialValues.put("status", Integer.valueOf(SHistoryColumns.STATUS_DNDONE));
                                if (recvItem != null) initialValues.put("savedPath", recvItem.savedPath);
                                PunchJobWorker winner = getWinnerJobWorker();
                                if (winner != null) {
                                    winner.setDownloadDone(itftprr.getFileId(), recvItem.savedPath);
                                }
                            } else {
                                initialValues.put("status", Integer.valueOf(SHistoryColumns.STATUS_UPDONE));
                            }
                        }
                    } else if (otftp instanceof TFTPDataPacket) {
                        if (itftprr != null && pm != null && itftprr.getSentLength() >= pm.fileSize) {
                            if (from ==  'C') {
                                initialValues.put("status", Integer.valueOf(SHistoryColumns.STATUS_DNDONE));
                                if (recvItem != null) initialValues.put("savedPath", recvItem.savedPath);
                                PunchJobWorker winner = getWinnerJobWorker();
                                if (winner != null) {
                                    winner.setDownloadDone(itftprr.getFileId(), recvItem.savedPath);
                                }
                            } else {
                                initialValues.put("status", Integer.valueOf(SHistoryColumns.STATUS_UPDONE));
                            }
                        }
                        // Shared relations are checked after any data-packet end.
                        FileDataManager.getInstance(_context).checkSharedRelation(pm.udpk);
                    }
                    if (initialValues.size() > 0 && itftprr != null && pm != null){
                        if (pm.validity > 0) {
                            FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, itftprr.getFileId(), initialValues, false);
                        } else {
                            if (from == 'C') {
                                FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, itftprr.getFileId(), initialValues, false);
                            } else {
                                initialValues.clear();
                                initialValues.put("transBytes", pm.transBytes);
                                FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, itftprr.getFileId(), initialValues, false);
                            }
                        }
                    }
                } else if (itftp instanceof TFTPWriteRequestPacket) {
                }
            } else if (recvItem != null) {
                initialValues = new ContentValues();
                initialValues.put("offset", Long.valueOf(recvItem.offset));
                initialValues.put("status", Integer.valueOf(recvItem.shstatus));
                if (recvItem.shstatus == SHistoryColumns.STATUS_DNDONE) {
                    initialValues.put("savedPath", recvItem.savedPath);
                }
                FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, recvItem.fileId, initialValues, false);
                if (recvItem.shstatus == SHistoryColumns.STATUS_DNDONE) {
                    PunchJobWorker winner = getWinnerJobWorker();
                    if (winner != null) winner.setDownloadDone(recvItem.fileId, recvItem.savedPath);
                }
            } else if (isLast && !_bWaitSever && _serverEndWait != null) {
                synchronized (_serverEndWait) {
                    _serverEndWait.notify();
                }
            }
            RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
            if (l != null) l.refreshUI(21, "-1");
            if (NeMoimActivity.getInstance() != null) {
                NeMoimActivity.getInstance().updateBadgeInfoByThread(5);
                NeMoimActivity.getInstance().updateBadgeInfoByThread(6);
            }
            // State 5 marks the member finished.
            pm.transStatus = 5;
            return true;
        }

		/**
		 * One path racing to the peer, stored at its type index in _peerWorker: TCP server on an
		 * ephemeral port, TCP client to the peer's file port, or UDP server or client sending SYN
		 * probes. The first to connect claims the slot, shuts rivals with higher numbers and runs
		 * the file transfer.
		 */
		class PeerWorker implements Runnable, PunchWorker {
			public static final int PEER_TCP_SERVER = 0;
			public static final int PEER_TCP_CLIENT = 1;
			public static final int PEER_UDP_SERVER = 2;
			public static final int PEER_UDP_CLIENT = 3;

			public Thread _thisThread = null;
			public int _peerType = PEER_TCP_SERVER;
			/**
			 * Lower numbers win in setWinner and displace higher ones.
			 */
			public int _priority = 0;
			public DatagramSocket _udpSocket;
			public DatagramPacket _udpRecvPacket;
			public Socket _socketTCP = null;
			private ServerSocket _serverSocket;
			/**
			 * Port of the TCP server, sent to the punch server as the file port; 0 when opening
			 * failed.
			 */
			public int _svrPort = 0;
			/**
			 * File client or server this worker started. shutdown passes on to it.
			 */
			private PunchWorker _innerPW = null;

			/**
			 * Value passed to shutdown. Any negative value (cancel passes -1) skips the failure
			 * report after a UDP race.
			 */
			private int _shutdownFrom = 0;

			/**
			 * Set when a SYN or a request arrived. tcp_io waits on this worker until it turns true
			 * or the thread stops.
			 */
			public boolean _recvSYN = false;
			public boolean _isRRQ = false;

			/**
			 * Working while its thread is alive and not interrupted; false before run() starts.
			 */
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
				// Closing the UDP socket unblocks a receive in progress.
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

				// The TCP server waits at most 5 s for the peer to connect.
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
						// A port of 0 means the server socket failed to open, so nothing happens.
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
						// Connects to the peer's file port, waiting up to 5 s.
						_socketTCP = PunchTools.checkTCPServer(
								_punchedMember, null, 0, TCP_FILE_CONN_TIMEOUT);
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
						_synBigMsg[0] = _SYN;
						_udpSocket.setSoTimeout(500);
						int maxTry = 10;

						for (int i = 0; i < maxTry; i++) {
							// For the new protocol, the UDP server sends SYN to the peer only when
							// the start was '@', or '2' once bUDPPktClientSent is set. Otherwise
							// it sends SYN to the punch server.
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
										// From the fourth try, the '@' side sets
										// bUDPPktClientSent, which the UDP client's own rule
										// reads.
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
								// A SYN or a datagram starting 0,1 or 0,11 ends the race. The
								// sender's address and port become the peer's, and a SYN is
								// answered with three more.
								if ((bb[0] == _SYN)
										|| (bb[0] == 0)
										&& ((bb[1] == 1) || (bb[1] == 11))) {
									_recvSYN = true;
									_punchedMember.addrs[1] = _udpRecvPacket
											.getAddress();
									_punchedMember.port = _udpRecvPacket
											.getPort();
									_punchedMember.have_address = 1;

									if (bb[0] == _SYN) {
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

						// New protocol: a SYN that wins the slot stops the opposite UDP worker and
						// runs TFTP on this socket.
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

							// Not cancelled, peer port known, no SYN and no winner: the punch is
							// reported as failed.
							if (_shutdownFrom >= 0) {
								if ((_punchedMember.port > 0)
										&& (!isWinner(_punchedMember.udpk))) {

									if (!_recvSYN) {
										checkFailedPunch();
									}
								}
							}
						} else {
							// Old protocol: wakes tcp_io, which waits on this worker.
							synchronized (this) {
								notify();
							}
						}

						break;
					}
					// Sends to port + 10 at both addresses, matching the peer's UDP client socket
					// at its own local port + 10.
					case PEER_UDP_CLIENT: {
						byte[] receiveData = new byte[1024];
						_udpRecvPacket = new DatagramPacket(receiveData,
								receiveData.length);
						_synBigMsg[0] = _SYN;
						_udpSocket.setSoTimeout(500);
						int maxTry = 10;
						for (int i = 0; i < maxTry; i++) {
							// Mirror of the server's rule: sends to the peer for a '2' start, or
							// for '@' once bUDPPktClientSent is set.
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
								if ((bb[0] == _SYN)
										|| (bb[0] == 0)
										&& ((bb[1] == 1) || (bb[1] == 11))) {
									_recvSYN = true;
									_punchedMember.addrs[1] = _udpRecvPacket
											.getAddress();
									_punchedMember.port = _udpRecvPacket
											.getPort();
									_punchedMember.have_address = 1;

									if (bb[0] == _SYN) {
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

					// A TCP winner shuts down rival peer workers with higher numbers, then moves
					// files over its socket: receiving for a '@' start, sending otherwise.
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
					if (_serverSocket != null) {
						try {
							_serverSocket.close();
						} catch (Exception ex) {
						}
					}
					_thisThread = null;
				}
			}
		}
    }
	
}

package com.melrenia.punch;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.PowerManager;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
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

public class PunchClient implements Runnable, RejectedExecutionHandler {

	class _linkerInfo4Punch {
		long udpk;
		long fileid;
		long punchid;
		int count;
		int punchOnState;
		boolean bChecked;
		
		public _linkerInfo4Punch(long udpk, long fileid, long punchid, int count) {
			punchOnState = 0;
			bChecked = false;
			this.udpk= udpk;
			this.fileid = fileid;
			this.punchid = punchid;
			this.count = count;
		}
		
	}
	
	class _failedPunchIDCandiateData {
		long mypunchID;
		long udpk;
		long punchID;
		long regtime;
		public _failedPunchIDCandiateData(long tudpk, long tpunchid, long mypunchid) {
			udpk = tudpk;
			punchID = tpunchid;
			mypunchID = mypunchid;
			regtime = System.currentTimeMillis();
		}
		
	}	
	
    private final boolean _bDEBUG = false;
	public static final String RVZ_HOST = ServerInfo.PUNCH_SVR;
	public static final int RVZ_PORT = 3008;

	public static final String SEP_TOK = "\t";
	public static final String SEP_MSG = "";
	private static final int PUNCH_VERSION = 1;
	private static final int CONNTYPE_EXTERNAL = 1;
	private static final int CONNTYPE_INTERNAL = 0;
	
	private static PunchClient _instance = null;
	
	byte[] _synMsg = { _SYN };
	byte[] _synBigMsg = new byte[990];
	byte[] _noopMsg = { _NOOP };

	public static final int _END_OK = 0;
	public static final int _END_ERR = 1;
	public static final int _END_FAIL = 2;
	public static final int _END_WAIT_OTHER = 10;
	public static final int _WAIT_PUNCH_REVERSE = 20;
	
	
	public static final int PUNCH_FAIL_RTRY = 5;
	public static final int MAX_PUNCHLIST = 100;
    public static final int PUNCH_SOCKET_TIMEOUT = 1000;
	public static final int UDP_MESSAGE_MAX = 1024;
	
	private long _myPriority = System.currentTimeMillis()/1000;
	
	Hashtable<Long, Long> _subLinkerInfo = new Hashtable<Long, Long>();
	private long _myPunchID = -1;
	
	private long _lastUdpk = -1;
	private int _offset4PunchLoginReq = 0;
	
	private ArrayList<_linkerInfo4Punch> _checkedLinkerList = new ArrayList<_linkerInfo4Punch>();
	private ArrayList<_linkerInfo4Punch> _reqLinkerList = null;
	private _linkerInfo4Punch _reqLastlinker = null;
	private String _lastSentList = null;
	
	Object _serverEndWait = new Object();
	Object _synRecvWait = new Object();
	private long _lastLogoutTime = 0;
	
	private long _timeoutCheck = 0;
	private long CHECK_ALIVE_TIMEOUT = 40000; 
	boolean _isConnected = false;

	Socket _tcpSocket;	
	BufferedOutputStream toServerTCP;
	DataInputStream fromServerTCP;
	String myaddrs_int;
	ThreadPoolExecutor _executorPool4UDP;
	private Context _context;
	private boolean _tcp_stopped = false;
	
	
	// Start, Refresh
	private Boolean _bRefreshList = false;
	
	private Thread _currentThreadPunch = null;
	

	
	boolean _bSetSubLinkerTimeOut = false;
	int _nSubLinkerTimeOut = 6000;
	
	ArrayList<Long> _failedUDPKs = new ArrayList<Long>();
	Hashtable<Long, _failedPunchIDCandiateData> _failedPunchIDCandidate = new Hashtable<Long, _failedPunchIDCandiateData>();
	
	int _punchTimeOutCount = 0;
	
	public Hashtable<Long, PunchJobWorker> _jobWorkerList = new Hashtable<Long, PunchJobWorker>();
	private Object _winnerMutext = new Object();
	private long _winnerKey = -1;
	private PunchWorker _winnerWorker = null;
	
	private String RVZ_HOST4UDP = RVZ_HOST;
	int _id;
	static int _id_global_maker = 0;
	
    private static String _seedKey;
	
	private NotificationManager _nm;

	private long _punchServerDeadTime = 0;
	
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
		_id = ++ _id_global_maker;
	}
	
	public void start() {
		if (AndroidTools.checkAllowSFUploadBattery(_context) >= 10) {
			if (System.currentTimeMillis() - _punchServerDeadTime >= 10 * 1000) {	
				PowerManager pm = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Demo Punch");
				wl.acquire();
				
				long relayUDPK = 0;
				if (_relayJobWorker !=  null && _relayJobWorker.isWorking()) {
					if (!_relayJobWorker.isAlive()) {
				    	NMConfiguration.getInstance(_context).setPunchState(PunchStatus.RelayReady);
				    	startRelayIfValid(0);						
					}
					if (_relayJobWorker.getPunchMember() != null)
						relayUDPK = _relayJobWorker.getPunchMember().udpk;
				}
				
				if (relayUDPK == 0) {
					relayUDPK = hasRelayRequestValid();
				}
				
				int nSHJob = 0;
				if (relayUDPK > 0)
					nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(94, relayUDPK);
				else
					nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99, 0);
				if (nSHJob > 0) {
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
	
	private RelayJobWorker _relayJobWorker = null;
	private Object _relaySingleStatLock = new Object();

	public void startRelay(long targetudpk, String server, int port, String key, long reqtime) {
		if (_relayJobWorker != null) {
			if (!_relayJobWorker.isWorking() || !_relayJobWorker.isSameRequest(targetudpk, key, server, port)) {
				shutdownWaitRelayJob(targetudpk, key, true, server, port);
			}
		}

		synchronized(_relaySingleStatLock) {
			if (_relayJobWorker == null) {
				_relayJobWorker = new RelayJobWorker(_context, targetudpk, server, port, key, reqtime, 0);
				(new Thread(_relayJobWorker)).start();
				
				try {
					_relaySingleStatLock.wait(1000);
				} catch (Exception e) {
				}				
			}
		}	
	}
	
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
	
	public void setRefreshList(boolean bSet) {
		synchronized(_bRefreshList) {
			_bRefreshList = bSet;
		}
	}
	
	private void connectPunchServer() throws Exception {
		connectServer(InetAddress.getByName(RVZ_HOST), RVZ_PORT, PunchClient.TCP_SOCKET_TIMEOUT4LOGIN);		
	}

	private void connectServer(InetAddress host, int port, int timeout) throws Exception {
		_tcpSocket = new Socket();
		_tcpSocket.connect(new InetSocketAddress(host, port), timeout);

		myaddrs_int = _tcpSocket.getLocalAddress().getHostAddress();
		_tcpSocket.setSoTimeout(timeout);
		_tcpSocket.setTcpNoDelay(true);
		_tcpSocket.setKeepAlive(false);

		toServerTCP = new BufferedOutputStream(_tcpSocket.getOutputStream());
		fromServerTCP = new DataInputStream(_tcpSocket.getInputStream());		
	}	
	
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
				
				bb.flip();
				final byte[] sendbuf = bb.array();
				os.write(sendbuf);
				os.flush();				
			}
		}
	}
	
	public void sendTCP(byte[] srcBuf) throws IOException {
		if (srcBuf != null && srcBuf.length != 0) {
			synchronized(toServerTCP) {
				sendTCPEnc(toServerTCP, srcBuf);
			}
		}

	}
	
	public static final byte _SYN = (byte) 0x16;
	public static final byte _NOOP = (byte) 0x20;
	
	public static final int	TCP_FILE_SOCKET_TIMEOUT = 24000;
	public static final int TCP_FILE_CONN_TIMEOUT = 5000;
	public static final int TCP_SOCKET_TIMEOUT = 2000;
	public static final int TCP_SOCKET_TIMEOUT4LOGIN = 4000;
	public static final int	TCP_MESSAGE_MAX = 5000;
	public static final int	TCP_TIMEOUT_COUNT_EXIT = 10;
	public static final int	TCP_TIMEOUT_COUNT_STEP1 = 5;
    public static final String whitespace = " \\t\\n\\r\\v\\f";    
	
	public static final int RCMD_M_EXITFORCE	= 900001;
	public static final int RCMD_M_RECONNECT	= 900002;
	
	public static final int RCMD_L_EXIT	= 901;
	public static final int RCMD_P_HALTEDBYUSER	= 800001;
	
	
	
	public static final int RCMD_M_UPSTARTFID = 100001;
	public static final int RCMD_M_DOWNENDFID = 100002;
	public static final int	RCMD_M_STARTTRANS = 1;
	public static final int	RCMD_M_CHANGESPEED = 2;
	public static final int	RCMD_M_RESTARTTRANS = 3;
	
	public static final int	TFTP_SOCKET_TIMEOUT = 50;
	public static final int	TFTP_FAIL_RTRY_RESEND_U = 20;
	public static final int	TFTP_FAIL_RTRY_RESEND_F = 40;
	public static final int	TFTP_FAIL_RTRY_MAX = 80;
	public static final int	LOGIN_NTRY = 2;
	public static final int	TFTP_SOTIME_FILEINFO = 1000;
	public static final int	TFTP_SOTIME_FILEINFO_TRY = 6;
	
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
	
	private boolean registerPunchInfo(boolean bFirst, int version) throws Exception {
		if (bFirst)
			_offset4PunchLoginReq = 0;		
		
		String regDev = getPunchUserDevices(_offset4PunchLoginReq);
		String loginParam = null;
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
			final String reqMsg = "h" + _myPunchID + ",1," + netMode + "," + getSendFileStatus() + SEP_TOK + sb.toString();
			sendTCP(reqMsg.getBytes());
		}
			
		if (sbRelayReq.length() > 0) {
			ChatProtocolHelper.registerRelay(sbRelayReq.toString(), true, false);
			if (MoimService.getInstance() != null) {
				MoimService.getInstance().wakeUpJob(-91, 0);
			}
		}
		rv = sbValidTarget4Qry.toString();

		return rv;
	}
	
}

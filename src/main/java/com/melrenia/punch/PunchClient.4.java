package com.melrenia.punch;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.PRSRule;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class PunchClient
	implements Runnable, RejectedExecutionHandler
{
	private RelayJobWorker _relayJobWorker	= null;
	ThreadPoolExecutor						_executorPool4UDP;

	public Hashtable<Long, PunchJobWorker>	_jobWorkerList;

	private long							_winnerKey;
	private PunchWorker						_winnerWorker;
	private Object							_winnerMutext;
	private Context							_context;

	private class punchSvrCommand
	{
		public String	_cmd;
		public long		_reqTime;
		public char		_cmdChar;
		public String[]	_cmdToken;

		public punchSvrCommand() {
			_reqTime = System.currentTimeMillis();
		}

		public punchSvrCommand(char cmdchar, String[] toks) {
			_cmdChar = cmdchar;
			_cmdToken = toks;
			_reqTime = System.currentTimeMillis();
		}
	}

	public class RelayJobWorker
		extends PunchJobWorker implements Runnable
	{
		private int							_lastStatus				= 0;
		private int							_nextActionTo			= 0;
		private int							_loginAction			= 0;
		private boolean						_isAlive				= true;
		private long						_limitBytesPerSec		= 65536L;
		private int							_dataBufferSize			= 65536;
		private int							_failRetry				= 0;

		public PHMember						_punchedMember			= null;
		Socket								_tcpSocketRelay;
		BufferedOutputStream				_toServerTCPRelay;
		DataInputStream						_fromServerTCPRelay;
		FileReceivingClient					_tcpFRC					= null;
		FileSendingClient					_tcpFSC					= null;
		private boolean						_bHalted				= false;
		private Thread						_curThread				= null;
		private int							STATUS_BAR_NOTIFICATION	= 992;
		private boolean						_bWinner				= false;

		private String						_key;
		private String						_serverIp;
		private int							_serverPort;
		private long						_reqTime;

		/**
		 * Registers itself both as the client's relay worker and in the job table under udpk. It
		 * marks the member with 'M', which isWorking and isSameRequest test for. If the server
		 * name cannot be resolved, addrs[1] is left as it was.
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
			// Counts as working only within 60 s of cmdTime and while the relay request row still
			// exists.
			boolean bChecked = _punchedMember != null
								&& _punchedMember.punchedChar == 'M'
								&& MoimDBAdapter.getInstance(_context).hasRelayRequest(_punchedMember.udpk, false)
								&& (System.currentTimeMillis() - _punchedMember.cmdTime < 60000L);

			return bChecked;
		}

		@Override
		public int getPWPriority() {
			int prio = 5;

			return prio;
		}

		@Override
		public void shutdown(int param) {

		}

		@Override
		public void setWorker(PunchWorker pw) {

		}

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
		 * Closing the socket after the interrupt is what unblocks a thread stuck in a socket read,
		 * since interrupting alone does not.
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

		public void sendCommand(String header, int data) throws Exception {
			synchronized (_toServerTCPRelay) {
				// The frame is 1-byte header, 4-byte length (4), 4-byte int, 9 bytes in all. The
				// header must encode to exactly one byte; a longer one throws
				// BufferOverflowException.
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

		public void sendCommand(String header, int data, long data2) throws Exception {
			synchronized (_toServerTCPRelay) {
				// The frame is 1-byte header, 4-byte length (12), int, long, 17 bytes in all. The
				// same one-byte header rule applies.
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
			// Locking the output stream keeps frames written from different threads from
			// interleaving. Relay mode wraps the byte as 'T', length 1, byte, 6 bytes in all.
			// Otherwise the raw byte is written.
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

		public void receiveData(RelayPacket packet) throws Exception {
			byte command = _fromServerTCPRelay.readByte();
			packet.setCommand(command);
			packet.setData((byte[]) null);
			if (packet.getCommand() == 'D') {
				return;
			}
			// Every command except 'D' is followed by a 4-byte length and that many payload bytes.
			// 'D' carries nothing more, so the packet's data stays null.
			byte[] lenB = new byte[4];
			_fromServerTCPRelay.readFully(lenB);
			int _dataLen = ByteUtils.Bytes2Int(lenB);
			if (_dataLen < 0) {
				throw new IOException("Invalid relay payload length: " + _dataLen);
			}
			// The buffer starts at the smaller of the length and the configured buffer size, then
			// doubles up to the exact length. For example, 200000 bytes with 65536 configured
			// grows 65536 -> 131072 -> 200000. A zero length yields an empty array and skips the
			// loop.
			byte[] data = new byte[Math.min(_dataLen, Math.max(_dataBufferSize, 1))];
			int read = 0;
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
					// The 3 s limit counts from the start of the payload, not from the last byte
					// received. It is only checked when a read times out, so a slow but steady
					// stream is never cut off.
					if ((System.currentTimeMillis() - timout) >= 3000) {
						throw new SocketTimeoutException("Time out 3sec");
					}
				}
			}
			packet.setData(data);
		}

	}

	/**
	 * Claims the winner slot for key. It succeeds when no key is held or the same key is held. A
	 * different worker displaces the current one only if its getPWPriority() is strictly lower;
	 * equal priority keeps the incumbent and returns false. The same worker calling again returns
	 * true.
	 */
	private boolean setWinner(long key, PunchWorker pw) {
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
		// The displaced worker is shut down outside the mutex, so its shutdown cannot block other
		// callers of setWinner. It receives the new winner's priority.
		if (killWinner != null) {
			killWinner.shutdown(_winnerWorker.getPWPriority());
		}

		NMConfiguration.getInstance(_context).setPunchState(PunchStatus.Working);
		return bSetKey;
	}

	public void retireWinner(long key) {
		// -1 marks "no winner"; isWinner and getWinnerJobWorker treat any key <= 0 as none.
		if (_winnerKey == key) {
			_winnerKey = -1;
			_winnerWorker = null;
		}
		NMConfiguration.getInstance(_context).setPunchState(PunchStatus.Ready);
		return;
	}

	public void retireWinnerWorker(PunchWorker worker) {
		synchronized (_winnerMutext) {
			if (_winnerWorker != null
					&& _winnerWorker.equals(worker)) {
				_winnerWorker = null;
			}
			return;
		}
	}

	private boolean isWinner(long key) {
		boolean bWiner = false;
		if (_winnerKey > 0 && _winnerKey == key)
			bWiner = true;

		return bWiner;
	}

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
	 * With -1 every worker is shut down but left in the table. A specific udpk is removed first
	 * and then shut down.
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

	private boolean hasValidUdpJobWorker() {
		// The table is scanned only while the UDP executor has active threads.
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
	 * The first character is the command and the rest is split on tabs. "A" gives one empty token,
	 * and an empty string throws StringIndexOutOfBoundsException.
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

	public int setSHStatus(ImageView iv, TextView tv, long udpk, long fileid, int status, int per) {
		PHMember pm = null;
		// The live relay worker's member is preferred when it matches udpk. Otherwise the current
		// winner's member is used.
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
			// transStatus above 2 shows the sending label with a percentage, and 1..2 shows
			// connecting. At 100 % or a status of 0 or below, the generic display is used.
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

		// The member's transfer state only overrides the bar for status 2 or 3. Otherwise the bar
		// shows just for 1..99 %.
		if (pm != null && pm.udpk == udpk && pm.fileSid == fileid && (status == 3
																		|| status == 2)) {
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
		// Only UDPJobWorker tasks may be submitted to this pool, or the cast fails. A rejected job
		// is reported over TCP as 'r' followed by its key.
		UDPJobWorker ujw = (UDPJobWorker) r;
		String sendMSG = "r" + ujw.getKey();
		try {
			sendTCP(sendMSG.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long hasRelayRequestValid() {
		long targetUdpk = 0L;
		// Only the first returned row is used, read as udpk, server, port, key, request time. The
		// method returns 0 when there is no row.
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

	public static boolean checkRelayRequestNeed(Context context, long targetUdpk) {
		PresenceManager prsManager = PresenceManager.getInstance(context);
		long myPunchID = prsManager.getPunchID();
		long oppPunchID = prsManager.getPunchID(targetUdpk);
		boolean bNeed;
		if (MoimDBAdapter.getInstance(context).isFailedPunchID(myPunchID, targetUdpk, oppPunchID, false)) {
			// Targets are registered as udpk values each followed by '%'.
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
				prsMgr.getPRSInfoRightNow(udpk).getPunchID();
				if (dba.isFailedPunchID(myPunchID, udpk, myPunchID, true)) {
					sbTarget.append(udpk).append("%");
				}
			}
			if (sbTarget.length() > 0) {
				ChatProtocolHelper.registerRelay(sbTarget.toString(), true, false);
				if (MoimService.getInstance() != null) {
					MoimService.getInstance().wakeUpJob(-91, 0L);
				}
			}
			// Returns true whenever any target rows were found, even if none passed the
			// failed-punch check and nothing was registered.
			bHasTargets = true;
		} else {
			bHasTargets = false;
		}
		return bHasTargets;
	}

	public boolean isRelayAlive() {
		return _relayJobWorker != null && _relayJobWorker.isAlive();
	}
}

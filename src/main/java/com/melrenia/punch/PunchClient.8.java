package com.melrenia.punch;
import android.content.Context;
import android.util.Log;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.PRSRule;
import com.melrenia.nearbig.service.MoimService;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.RejectedExecutionHandler;

public class PunchClient implements Runnable,RejectedExecutionHandler{
	private Context _context;
	private String RVZ_HOST4UDP = "rendezvous.example";
	private long _myPunchID;
	private long _winnerKey = 0;

	int _punchTimeOutCount = 0;

	/**
	 * Holds one command from the rendezvous server; _reqTime is always stamped at construction, so
	 * it records when the command was created, not when it was handled.
	 */
	private class punchSvrCommand {
		public String _cmd;
		public long _reqTime;
		public char _cmdChar;
		public String[] _cmdToken;

		public punchSvrCommand() {
			_reqTime = System.currentTimeMillis();
		}

		public punchSvrCommand(char cmdchar, String[] toks) {
			_cmdChar = cmdchar;
			_cmdToken = toks;
			_reqTime = System.currentTimeMillis();
		}
	}

	private class UDPJobWorker extends PunchJobWorker implements Runnable {
		long _mykey = 0;
		private PHMember _punchedMember = null;
		boolean _isReverse = false;
		boolean _firstCommandChecked = false;
		private Thread _currentThread = null;
		private boolean bShutdownWorker = false;
		private Object _waitObject = new Object();

		/**
		 * Sends the same buffer to the peer's external address (addrs[1]) and, when one is known,
		 * also to its internal address (addrs[0]), both on pm.port, so whichever path is reachable
		 * gets the packet.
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
			// Peers with version > 0 let send failures propagate to the caller; older peers
			// (version <= 0) have the punch cancelled on a failed send instead.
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
		/**
		 * Server traffic always goes to port 3008 of RVZ_HOST4UDP; the host name is resolved on
		 * every call. A failed send is only logged, never rethrown.
		 */
		private void correspond2Server(PHMember pm, byte[] buffer)
				throws Exception {
			if (pm == null || buffer == null) {
				return;
			}
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(PunchClient.this.RVZ_HOST4UDP), 3008);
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
			_currentThread=Thread.currentThread();
			BannerManager.getInstance(_context).notify(9, 0, _context.getString(R.string.lb_punch_step_0),0);
			int retV = -1;
			bShutdownWorker = false;
			int noWork = 0;
			try {
				// The loop ends on the shutdown flag, on interrupt, or once _punchedMember has
				// been cleared by a cancel.
				while (bShutdownWorker == false && _currentThread!=null&&!_currentThread.isInterrupted() && _punchedMember != null) {
					punchSvrCommand _workingCommand = pollCommand();
					if (_workingCommand == null) {
						try {
							Thread.yield();
							synchronized (_waitObject){
								// Each empty poll waits up to 2000 ms, and a notify on _waitObject
								// ends the wait early. After four empty polls in a row (noWork >
								// 3, about 8 s), the worker stops unless isWorking() is still
								// true, in which case the count starts over.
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
					noWork = 0;
					try {
						retV = tcp_io(_workingCommand);
						if (_firstCommandChecked == false) {
							_firstCommandChecked = true;
						}
						// A '~' command clears the reverse state, which allows the winner cancel
						// rule above to apply.
						if (_workingCommand._cmdChar == '~')
							_isReverse = false;
						// any result other than 10 or 20 ends the worker loop
						if (retV != 20 && retV != 10)
							break;
					} catch (InterruptedException e) {
						Log.e("punch", "JobWorker:" + e);
					} catch (Exception e) {
						Log.e("punch", "JobWorker:" + e);
						e.printStackTrace();
					} finally {
						if (retV == 20) {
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
						} else if (retV == 10) {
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
				if(_punchedMember!=null && 
						(_punchedMember.prsStatus==PRSRule.FileOwnerAccessable.AccessableDirect||
						 _punchedMember.prsStatus==PRSRule.FileOwnerAccessable.AccessableDirectByClient||
						 _punchedMember.prsStatus==PRSRule.FileOwnerAccessable.AccessableDirectByServer)
				  )PunchClient.this.resetFailedPunchID(_punchedMember.udpk,true);
				BannerManager.getInstance(_context).cancle(1);
				// For completed ids 5 and 7, sb becomes "5;<code5>%7;<code7>%" for job 159, and
				// sbDB becomes "5,7" for the completion check.
				if(_downloadDonefileidList.size()>0){
					MoimDBAdapter moimDBAdapter = MoimDBAdapter.getInstance(_context);
					
					StringBuilder sbDB = new StringBuilder();
					StringBuilder sb = new StringBuilder();
					for(int i=0;i<_downloadDonefileidList.size();i++){
						sb.append(_downloadDonefileidList.get(i)).append(";").append(moimDBAdapter.getShistoryAlternateProfileCode(_downloadDonefileidList.get(i))).append("%");
						if(i>0) sbDB.append(",");
						sbDB.append(_downloadDonefileidList.get(i));
					}
					ChatRequest chatRequest = ChatProtocolHelper.getRequest(159,true);
					chatRequest.setParam("PS1", sb.toString());
					String jobdata = chatRequest.toParamString();
					MoimDBAdapter.getInstance(_context).addJob(159, 0, 4,jobdata);
					FileDataManager.getInstance(_context).checkTransCompleted(sbDB.toString());
					_downloadDonefileidList.clear();
					PunchClient.this.setRefreshList(true);
				}
				// The winner is retired and the job removed before any final cancel, and this
				// happens on every exit path.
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
		/**
		 * A positive result reports the failure with "/", then registers a relay only if the DB
		 * insert succeeded. A zero result sends an 'f' message and resets the timeout count. A
		 * negative result does nothing.
		 */
		private void checkFailedPunch() throws Exception{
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
	}
}

package com.melrenia.punch;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.SHistoryItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.BannerManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.util.ToolTip;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.RejectedExecutionHandler;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPServer;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

public class PunchClient
implements Runnable, RejectedExecutionHandler  {
    private NotificationManager _nm;
    Hashtable<Long, Long> _subLinkerInfo;
    Object _serverEndWait;
    private Context _context;

    public class RelayJobWorker extends PunchJobWorker implements Runnable {
    	public PHMember _punchedMember = null;
    	/**
    	 * Differs from the 991 used by UDPJobWorker, so the two kinds of transfer never replace
    	 * each other's status-bar entry.
    	 */
    	private int STATUS_BAR_NOTIFICATION = 992;
    	private boolean _bWinner = false;

    	public boolean ezPreNotify(PHMember pm, char from, boolean isFirst, String...strData) {
    		if(strData != null && strData.length >= 1) {
    			// file share
    			if(pm.fileSid > 0 && from=='S') {
    				// 코멘트 100001, 다운로드 시작
					try {
						// A failed command send is only logged, and the DB update still proceeds.
						sendCommand("M", 100001, pm.fileSid);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
    			}
    			
    			// file shared transfer
    			if(pm.fileSid <= 0) return true;
    			
    			pm.ownerName = MoimDBAdapter.getInstance(_context).getMemberName(pm.udpk, pm.fileSid);
    			pm.transStatus = 3;
    			pm.cmdTime = System.currentTimeMillis();
    			pm.fileSize = ToolTip.getLongValue(strData[0], -1L);
    			
    			// DB PROCESS (DB에 파일 업데이트 한다.
    			ContentValues initialValues = new ContentValues();
    			
    			if(from == 'C') {
    				initialValues.put("status", 3);
    			}
    			else {
    				initialValues.put("status", 2);
    			}
    			initialValues.put("fileSize", pm.fileSize);
    			int rv = 0;
    			// With validity > 0 only the row for this target and file is updated. Otherwise
    			// the 'C' side updates every row for the file.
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
    					// A negative transBytes means the receiver has no download row (updown=2)
    					// yet. A fresh row is inserted starting from 0, and sgseq and fileName are
    					// copied from the uploader's row (updown=1) when it exists.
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
    						// An existing download row means the receiver resumes from the bytes
    						// already stored.
    						pm.transBytes = transBytes;
    					}
    					// The peer path either inserts or resumes a row rather than updating one,
    					// so rv is forced to 1 and the notification below is still shown.
    					rv = 1;
    				}
    			}
    			if(rv > 0) {
    				//DB가 저장이 되었으므로 이전 notification을 변경한다.
    				//notification을 다시 겁니다.
    				if(from == 'S') {
        				// On the sending side the name comes from strData[1] when given, else from
        				// the stored file path.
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
           			// Kept in _noti so ezProcessNotify can update the progress in place instead of
           			// posting a new notification.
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
    	 * Always returns false, whatever was updated.
    	 */
    	public boolean ezProcessNotify(PHMember pm, char from, long fileId, long offset) {
    		if(pm != null) {
    			pm.cmdTime = System.currentTimeMillis();

    			// file share
    			ContentValues initialValues = new ContentValues();
				initialValues.put("offset", offset);
				// With validity > 0 the offset is saved per member. On the 'C' side it is saved
				// with -1L as the member. Otherwise no offset is stored.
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
    			
    			// Progress percentage is computed in long before the int cast, so offset*100
    			// cannot overflow int. fileSize must be nonzero here or the long division throws.
    			// Example: offset 512000 of fileSize 2048000 gives 25.
    			int tp = (int) ((offset * 100) / pm.fileSize);
       			CharSequence title = 
           			 (((from == 'S') ? (_context.getString(R.string.lb_upload) + "(") :
           				 _context.getString(R.string.lb_download) + "(")) + tp + "%) "
           			 + pm.ownerName + ":" + pm.fileName;
    			// If ezPreNotify posted nothing, a notification is created here. Otherwise the
    			// same id is re-posted with the new text and progress, which replaces the earlier
    			// one.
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

    		return false;
    	}

    	public boolean ezPostNotify(PHMember pm, char from, boolean isLast, TFTPPacket itftp, 
    			TFTPPacket otftp, SHistoryItem recvItem, PunchWorker worker) {
    		if(PunchClient.this._nm != null)
	    		PunchClient.this._nm.cancel(STATUS_BAR_NOTIFICATION);
    		// Cleared so the next transfer creates a fresh notification instead of updating a
    		// cancelled one.
    		_noti = null;
    		
    		// banner manager
    		BannerManager.getInstance(_context).cancle(2);

			// The status-bar entry and banner are cleared even when pm is null.
			if(pm == null) return false;
	    		// db에 정보를 저장한다.
    			boolean _bWaitSever = false;
				if(itftp != null) {
					if(itftp instanceof TFTPReadRequestPacket) {
						TFTPReadRequestPacket itftprr = (TFTPReadRequestPacket) itftp;
		    			ContentValues initialValues = new ContentValues();
		    			initialValues.put("offset", itftprr.getSentLength());
						
						if(otftp instanceof TFTPErrorPacket) {
							TFTPErrorPacket otftper = (TFTPErrorPacket) otftp;
							// Error 1 removes the history row (validity > 0) or the linker map
							// entry. Error 0 marks status 12. Error 8 marks completion: 7 with the
							// saved path on the 'C' side, 6 otherwise.
							if(otftper.getError() == 1) {
								if(pm.validity > 0) 
									MoimDBAdapter.getInstance(_context).deleteSHistory(pm.udpk, itftprr.getFileId());
								else
									MoimDBAdapter.getInstance(_context).deleteAnyTable("SHistoryLinkerMap",
			    					"fileId=" + pm.fileSid + " AND udpk=" + pm.udpk, null);
								if(itftp.getType() == 1)
									;
							}
							else if(otftper.getError() == 0) {
								initialValues.put("status", 12);
							}
							else if(otftper.getError() == 8) {
								if(from == 'C') {
									initialValues.put("status", 7);
									if(recvItem != null)
										initialValues.put("savedPath", recvItem.savedPath);
									// 파일 공유 버튼을 수정한다.
									setDownloadDone(itftprr.getFileId(), recvItem.savedPath);
								}
								else {
									initialValues.put("status", 6);
								}
							}
						}
						else if(otftp instanceof TFTPDataPacket) {
							// A data packet counts as complete only once the sent length reaches
							// the announced fileSize.
							if(itftprr != null && pm != null && itftprr.getSentLength() >= pm.fileSize) {
								// DB에 업데이트 한다.
								if(from == 'C') {
									initialValues.put("status", 7);
									if(recvItem != null)
										initialValues.put("savedPath", recvItem.savedPath);
									// 파일 공유 버튼을 수정한다.
									setDownloadDone(itftprr.getFileId(), recvItem.savedPath);
								}
								else {
									initialValues.put("status", 6);
								}
							}
							// fileds check
							FileDataManager.getInstance(_context).checkSharedRelation(pm.udpk);
						}
		    			
		    			// offset is always put above, so this writes on every read request. On the
		    			// peer path with from 'S', only transBytes is stored and offset and status
		    			// are dropped.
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
	    			ContentValues initialValues = new ContentValues();
					initialValues.put("offset", recvItem.offset);
					initialValues.put("status", recvItem.shstatus);
					if(recvItem.shstatus == 7)
						initialValues.put("savedPath", recvItem.savedPath);
	    			FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, recvItem.fileId, initialValues, false);
	    			
	    			if(recvItem.shstatus == 7) {
			       		setDownloadDone(recvItem.fileId, recvItem.savedPath);
			    		
			    		// 코멘트 100002, 다운로드 완료
						try {
							sendCommand("M", 100002, pm.fileSid);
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
	    		
	    		// retireWinner uses _punchedMember, so it must run before the flag is reset.
	    		if(_bWinner)
	    			PunchClient.this.retireWinner(_punchedMember.udpk);
	    		_bWinner = false;
	    		
	    		return true;
    	}

    }

    class _linkerInfo4Punch {
    	int punchOnState;
    	long udpk;
    	long fileid;
    	long punchid;
    	int count;
    	boolean bChecked;
    	
    	/**
    	 * A new entry always starts with punchOnState 0 and unchecked.
    	 */
    	public _linkerInfo4Punch(long udpk, long fileid, long punchid, int count) {
    		this.punchOnState = 0;
    		this.bChecked = false;
    		this.udpk = udpk;
    		this.fileid = fileid;
    		this.punchid = punchid;
    		this.count = count;
    	}

    }

    private class punchSvrCommand {
    	public long _reqTime;
    	public char _cmdChar;
    	public String _cmd;
    	public String[] _cmdToken;
    	
    	public punchSvrCommand() {
    		// _reqTime records when the command was created, for age checks.
    		_reqTime = System.currentTimeMillis();
    	}
    	
    	public punchSvrCommand(char cmdchar, String[] toks) {
    		_cmdChar = cmdchar;
    		_cmdToken = toks;
        	_reqTime = System.currentTimeMillis();
    	}

    }

    private class UDPJobWorker extends PunchJobWorker implements Runnable {
    	TFTPClient _tftpC;
    	TFTPServer _tftpS;
    	
 	    private int _priority;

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
    		// Counts as working only when a member is set, at least one peer worker is working,
    		// and the last command is under 15000 ms (15 s) old.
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
    	
    	long _mykey = 0;
        private ArrayList<punchSvrCommand> _cmdTCPBuffer;
        private Thread _currentThread = null;
        
        private boolean bShutdownWorker = false;
        
        private Object _waitObject = new Object();
    	
        private long _ioSpeed = -1;
        private int STATUS_BAR_NOTIFICATION = 991;
        
        public UDPJobWorker(Context context, long key, punchSvrCommand pscmd, int nValidity) {
        	super(context);
        	_cmdTCPBuffer = new ArrayList<punchSvrCommand>();
            _punchedMember = new PHMember();
            _punchedMember.punchedCharFirst = pscmd._cmdChar;
    		_punchedMember.udpk = key;
    		_punchedMember.cmdTime = System.currentTimeMillis();
    		_punchedMember.validity = nValidity;
    		// Only with validity 0 is uopk taken from _subLinkerInfo, and only when the key is
    		// present there.
    		if(nValidity == 0 && _subLinkerInfo.containsKey(key)) {
    			_punchedMember.uopk = _subLinkerInfo.get(key);
    		}
    		this._mykey = key;

    		// The worker is registered under its key before its first command is queued. No wakeUp
    		// is issued because the thread has not started yet.
    		PunchClient.this.putJob(key, this);
    		
    		_cmdTCPBuffer.add(pscmd);
        }
        
        /**
         * Done when either server-side transfer has stopped with the done status.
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

    	/**
    	 * Queued under the buffer lock, then the worker is woken outside it.
    	 */
    	public void addCommand(punchSvrCommand pscmd) {
    		if(pscmd != null) {
    			synchronized (_cmdTCPBuffer) {
    				_cmdTCPBuffer.add(pscmd);
    			}
				wakeUp();
    		}
    	}
        
    	/**
    	 * Commands come out in FIFO order. Returns null when the buffer is empty.
    	 */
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
    	 * The flag is set before the interrupt so the woken loop sees it. Any exception from the
    	 * interrupt, including a null thread, is swallowed.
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
    	
    	/**
    	 * notify wakes one waiter. A signal sent while nobody waits is lost.
    	 */
    	public void wakeUp() {
    		synchronized (_waitObject) {
    			this._waitObject.notify();
    		}
    	}

    	boolean _firstCommandChecked = false;
		private PHMember _punchedMember = null;
		boolean _isReverse = false;
        
    	// peer thread
        PeerWorker _peerWorker[] = new PeerWorker[4];
		/**
		 * Started means the thread exists and the first command has been checked.
		 */
		public boolean isStarted() {
			return (this._currentThread != null) && this._firstCommandChecked;
		}
		
		public boolean isAlive() {
			return (this._currentThread != null) && this._currentThread.isAlive();
		}
		
		public PHMember getPunchMember() {
			return this._punchedMember;
		}
    }
    
}

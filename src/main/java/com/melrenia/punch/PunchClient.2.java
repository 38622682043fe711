package com.melrenia.punch;

import android.content.Context;
import android.database.Cursor;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.PRSData;
import com.melrenia.nearbig.protocol.PRSLinkerData;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.ToolTip;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class PunchClient implements Runnable, RejectedExecutionHandler {
    private static String _seedKey;
    ThreadPoolExecutor _executorPool4UDP;
    Socket _tcpSocket;
    DataInputStream fromServerTCP;
    String myaddrs_int;
    BufferedOutputStream toServerTCP;
    private RelayJobWorker _relayJobWorker = null;
    private long _myPriority;
    Hashtable<Long, Long> _subLinkerInfo;
    private long _myPunchID;
    private ArrayList<_linkerInfo4Punch> _checkedLinkerList;
    private ArrayList<_linkerInfo4Punch> _reqLinkerList;
    private _linkerInfo4Punch _reqLastlinker;
    private String _lastSentList;
    private long _lastLogoutTime;
    private long _timeoutCheck;
    private long CHECK_ALIVE_TIMEOUT;
    boolean _isConnected;
    private boolean _tcp_stopped;
    private Thread _currentThreadPunch;
    boolean _bSetSubLinkerTimeOut;
    int _nSubLinkerTimeOut;
    ArrayList<Long> _failedUDPKs;
    Hashtable<Long, _failedPunchIDCandiateData> _failedPunchIDCandidate;
    private Context _context;

    private boolean requestLinkerPunchLogin() throws Exception {
        if (_checkedLinkerList.size() > 0) {
            do {
                _linkerInfo4Punch linker = _checkedLinkerList.remove(0);
                PRSData prs = PresenceManager.getInstance(_context).getPRSInfo(linker.udpk);
                if (prs != null && prs.objectAt(1).equals("1") &&
                        !(prs.objectAt(3).equals("1") && !prs.objectAt(2).equals("0"))) {
                    if (!MoimDBAdapter.getInstance(_context).isFailedPunchID(_myPunchID, linker.udpk, ToolTip.getLongValue(prs.objectAt(13), 0x10, 0L), false)) {
                        String reqMSG = "s" + linker.udpk + "\t" + linker.fileid + "\t" + linker.count + "\t" + NMConfiguration.getInstance(_context).getUOPK();
                        sendTCP(reqMSG.getBytes());
                        _reqLastlinker = linker;
                        _reqLastlinker.punchOnState = ToolTip.getIntValue(prs.objectAt(3));
                        _bSetSubLinkerTimeOut = true;
                        _nSubLinkerTimeOut = PresenceManager.getInstance(_context).getRule().getWaitSecLinkerPunchLogin() * 1000;
                        return true;
                    }
                }
                if (_checkedLinkerList.size() <= 0) break;
            } while (true);
        }
        if (_reqLinkerList == null) {
            _reqLinkerList = getSFLinkerList();
        }
        StringBuilder sbReq = new StringBuilder();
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
            return requestLinkerPunchLogin();
        }
        return false;
    }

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
        this._myPriority = System.currentTimeMillis() / 1000L;
        if (c.getCount() > 0) {
            int iudpk = c.getColumnIndex("targetUdpk");
            ArrayList<Long> chkUdpkList = new ArrayList<Long>();
            if (relayWorkUdpk > 0L) {
                chkUdpkList.add(Long.valueOf(relayWorkUdpk));
            }
            chkUdpkList.addAll(this._failedUDPKs);
            long myudpk = NMConfiguration.getInstance(this._context).getUDPK();
            int i = 0;
            long regTime = 0L;
            while (!c.isAfterLast() && i < 100) {
                ++i;
                long udpk = c.getLong(iudpk);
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
        if (this._lastSentList == null || this._lastSentList != null && !this._lastSentList.equals(sfList)) {
            this._lastSentList = sfList;
            this.sendTCP(sfList.getBytes());
        }
    }

    public void sendConnectInfo(long targetUdpk, String _cmd, String punchid, int count) throws Exception {
        StringBuilder sbR = new StringBuilder();
        sbR.append(_cmd).append(targetUdpk).append("\t").append(punchid).append("\t").append(count).append("\t").append("");
        String sendMsg = sbR.toString();
        this.sendTCP(sendMsg.getBytes());
    }

    public String getInternalPortInfo(long targetUdpk) {
        StringBuilder sbR = new StringBuilder();
        sbR.append(")").append(NMConfiguration.getInstance(_context).getUDPK()).append("\t").append(targetUdpk).append("\t").append(this.myaddrs_int).append("\t").append("$PORT").append("");
        String sendMsg = sbR.toString();
        return sendMsg;
    }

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

    public boolean isConnected() {
        return this._tcpSocket != null && this._tcpSocket.isConnected() && !this._tcpSocket.isClosed() && !this._tcp_stopped && this._isConnected;
    }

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

    public boolean isSFLinkerDownloadable() {
        long logoutDur = System.currentTimeMillis() - this._lastLogoutTime;
        if (!this.isAlive() && !NMConfiguration.getInstance(this._context).getPunchReadyStatus().equals("0") && logoutDur > 600000L) {
            String reqLinker = this.getSFLinkerList4Idle();
            if (reqLinker.length() > 0) {
                ArrayList<PRSLinkerData> linkerList = PresenceManager.getInstance(this._context).queryLinker4PunchTransStus(reqLinker);
                if (linkerList != null && linkerList.size() > 0) {
                    for (PRSLinkerData pld : linkerList) {
                        if (pld.objectAt(2).equals("1") && !pld.objectAt(3).equals("0")) {}
                        return true;
                    }
                }
            }
        }
        return false;
    }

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

    public boolean isAlive() {
        return this._currentThreadPunch != null && this._currentThreadPunch.isAlive() && !this._tcp_stopped && System.currentTimeMillis() - this._timeoutCheck < this.CHECK_ALIVE_TIMEOUT;
    }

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

    public void halt(long udpk, long fileSid) {
        if (this._relayJobWorker != null) {
            MoimDBAdapter.getInstance(this._context).checkSHistoryDone4RelayRequest();
            if (udpk == 0L && fileSid == 0L) {
                this._relayJobWorker.halt(900001);
            } else if (this._relayJobWorker._punchedMember != null && (this._relayJobWorker._punchedMember.udpk == udpk || udpk <= 0L)) {
                this._relayJobWorker.halt(900002);
            }
        }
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

    public static void printDebug(String header, byte[] buf, int offset, int len) {
        System.out.print(header + ":");
        for (int i = offset; i < offset + len && i < buf.length; ++i) {
            System.out.print(buf[i] + " ");
        }
    }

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

    // for punch ID Check;
    class _failedPunchIDCandiateData {
        long udpk;
        long punchID;
        long mypunchID;
        long regtime;

        public _failedPunchIDCandiateData(long tudpk, long tpunchid, long mypunchid) {
            this.udpk = tudpk;
            this.punchID = tpunchid;
            this.mypunchID = mypunchid;
            this.regtime = System.currentTimeMillis();
        }
    }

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

    class _linkerInfo4Punch {
        int punchOnState;
        long udpk;
        long fileid;
        long punchid;
        int count;
        boolean bChecked;

        public _linkerInfo4Punch(long udpk, long fileid, long punchid, int count) {
            this.punchOnState = 0;
            this.bChecked = false;
            this.udpk = udpk;
            this.fileid = fileid;
            this.punchid = punchid;
            this.count = count;
        }
    }
}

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
import java.util.concurrent.RejectedExecutionHandler;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;

public class PunchClient implements Runnable, RejectedExecutionHandler {

    private NotificationManager _nm;

    private PunchWorker _winnerWorker;
    private String _lastSentList;
    Object _serverEndWait = null;
    private Context _context;

    private class UDPJobWorker extends PunchJobWorker implements Runnable {

        PeerWorker[] _peerWorker = new PeerWorker[4];

        private int STATUS_BAR_NOTIFICATION = 991;

        @Override
        public boolean ezPreNotify(PHMember pm, char from, boolean isFirst, String... strData) {
            if (strData != null && strData.length >= 1) {
                if (isFirst) {
                    if (pm.punchedChar != 'M') {
                        pm.bDoneTransEndPacket = false;
                        try {
                            // Seconds, not milliseconds, are sent as the connect info value.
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
                // Returning here skips all DB and notification work and also the cmdTime refresh
                // at the end of the method.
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
                    initialValues.put("status", Integer.valueOf(3));
                } else {
                    initialValues.put("status", Integer.valueOf(2));
                }
                initialValues.put("fileSize", pm.fileSize);
                // With validity > 0 the row is matched by both peer and file. Otherwise only by
                // fileId, which updates every row for that file.
                if (pm.validity > 0) {
                    where = "targetUdpk=" + pm.udpk + " AND fileId=" + pm.fileSid;
                    rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, null, initialValues);
                } else {
                    where = "fileId=" + pm.fileSid;
                    if (from == 'C') {
                        rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, null, initialValues);
                    } else {
                        // transBytes stays -1 unless an updown=2 row exists for this file and
                        // peer. In that case the stored byte count is reused. Otherwise a new row
                        // is inserted, copying sgseq and fileName from the updown=1 row of the
                        // same fileId.
                        long transBytes = -1;
                        where = "SELECT  transBytes FROM SHistory WHERE updown=2 AND fileId=" + pm.fileSid
                            + " AND targetUdpk=" + pm.udpk;
                        Cursor c = MoimDBAdapter.getInstance(_context).queryAnyTable(where, null);
                        // Reading only when the cursor has rows leaves transBytes at -1 for an
                        // empty result.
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
                        // Forced to 1 so the notification below is still shown on this path, where
                        // no update count exists.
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
                    // Fetched lazily and kept for later progress updates and for the cancel in
                    // ezPostNotify, which skips cancelling while it is still null.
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
            if (pm != null) {
                pm.cmdTime = System.currentTimeMillis();
                ContentValues initialValues = new ContentValues();
                initialValues.put("offset", offset);
                // Without validity, only the 'C' side stores progress, under udpk -1.
                if (pm.validity > 0) {
                    FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, fileId, initialValues, false);
                } else {
                    if (from == 'C') {
                        FileDataManager.getInstance(_context).setRequestSFileStatus(-1L, fileId, initialValues, false);
                    }
                }
                // Percent is computed in long before the int cast, e.g. offset 2500 of fileSize
                // 10000 gives 25.
                int tp = (int)((offset * 100) / pm.fileSize);
                CharSequence contentTitle = new StringBuilder()
                .append(from == 'S'?_context.getString(R.string.lb_upload) + "(" : _context.getString(R.string.lb_download) + "(")
                .append(tp).append("%) ").append(pm.ownerName).append(":").append(pm.fileName).toString();
                // _noti is null after ezPostNotify has run, so progress for a new transfer
                // rebuilds the notification instead of touching a cancelled one.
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
                    // Reposting under the same id 991 replaces the shown notification rather than
                    // adding a new one.
                    _noti.contentView.setTextViewText(R.id.status_text, contentTitle);
                    _noti.contentView.setProgressBar(R.id.status_progress, 100, tp, false);
                    _nm.notify(STATUS_BAR_NOTIFICATION, _noti);
                }
                BannerManager.getInstance(_context).notify(9, pm.udpk, contentTitle.toString(), tp);
                RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
                if (l != null) l.refreshUI(21, Long.toString(fileId));
            }
            // Always false, unlike ezPreNotify and the accepted path of ezPostNotify.
            return false;
        }
        /**
         * True if any of the four slots holds a worker that reports it is still working. Empty
         * slots are skipped.
         */
        private boolean isExistsWorker() {
            for (int i = 0; i < _peerWorker.length; i++) {
                if (_peerWorker[i] != null && _peerWorker[i].isWorking()) return true;
            }
            return false;
        }
        @Override
        public boolean ezPostNotify(PHMember pm, char from, boolean isLast, TFTPPacket itftp, TFTPPacket otftp, SHistoryItem recvItem, PunchWorker worker) {
            // Cleared before the winner check, so even a call that is ignored as coming from a
            // non-winner worker resets the last sent list.
            _lastSentList = null;
            if ((pm != null && worker != null) && isWinner(pm.udpk) && !_winnerWorker.equals(worker)){
                // 전달된 worker가 저장된 winner worker와 다르면 아무것도 하지 않는다.
                return false;
            }
            if (isLast) {
                // 종료 패킷은 한 번만 보낸다
                if (pm != null) {
                    if (pm.punchedChar != 'M') {
                        // The flag is set before sending, so a send that throws is not retried on
                        // a later last notify. ezPreNotify sets it back to false on the first
                        // notify of a new transfer.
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
            // Runs for every post notify, even when pm is null, so the progress notification never
            // outlives a finished or failed transfer.
            if (_nm != null) {
                _nm.cancel(STATUS_BAR_NOTIFICATION);
            }
            _noti = null;
            BannerManager.getInstance(_context).cancle(1);
            // UI cleanup above always happens, but without a member there is nothing to record in
            // the DB.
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
                        // Error 1 removes the history entry instead of updating its status. Valid
                        // members lose their SHistory row, others only their SHistoryLinkerMap
                        // link.
                        if (otftper.getError() == 1) {
                            if (pm.validity > 0) {
                                MoimDBAdapter.getInstance(_context).deleteSHistory(pm.udpk, itftprr.getFileId());
                            } else {
                                MoimDBAdapter.getInstance(_context).deleteAnyTable("SHistoryLinkerMap",
                                        "fileId=" + pm.fileSid + " AND udpk=" + pm.udpk, null);
                            }
                            if (itftp.getType() == 1) {
                            }
                        } else if (otftper.getError() == 0) {
                            initialValues.put("status", Integer.valueOf(12));
                        } else if (otftper.getError() == 8) {
                            if (from == 'C') {
                                initialValues.put("status", Integer.valueOf(7));
                                if (recvItem != null) initialValues.put("savedPath", recvItem.savedPath);
                                PunchJobWorker winner = getWinnerJobWorker();
                                if (winner != null) {
                                    winner.setDownloadDone(itftprr.getFileId(), recvItem.savedPath);
                                }
                            } else {
                                initialValues.put("status", Integer.valueOf(6));
                            }
                        }
                    } else if (otftp instanceof TFTPDataPacket) {
                        // The transfer counts as complete only once the sent length reaches the
                        // size taken from the first notify.
                        if (itftprr != null && pm != null && itftprr.getSentLength() >= pm.fileSize) {
                            if (from ==  'C') {
                                initialValues.put("status", Integer.valueOf(7));
                                if (recvItem != null) initialValues.put("savedPath", recvItem.savedPath);
                                PunchJobWorker winner = getWinnerJobWorker();
                                if (winner != null) {
                                    winner.setDownloadDone(itftprr.getFileId(), recvItem.savedPath);
                                }
                            } else {
                                initialValues.put("status", Integer.valueOf(6));
                            }
                        }
                        FileDataManager.getInstance(_context).checkSharedRelation(pm.udpk);
                    }
                    if (initialValues.size() > 0 && itftprr != null && pm != null){
                        if (pm.validity > 0) {
                            FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, itftprr.getFileId(), initialValues, false);
                        } else {
                            if (from == 'C') {
                                FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, itftprr.getFileId(), initialValues, false);
                            } else {
                                // Drops the offset and status gathered above, so for this side
                                // only transBytes is written.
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
                if (recvItem.shstatus == 7) {
                    initialValues.put("savedPath", recvItem.savedPath);
                }
                FileDataManager.getInstance(_context).setRequestSFileStatus(pm.udpk, recvItem.fileId, initialValues, false);
                if (recvItem.shstatus == 7) {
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
            // The member ends in state 5 only when the post notify was accepted. ezPreNotify moves
            // it through 2 and 3 earlier.
            pm.transStatus = 5;
            return true;
        }
    }

}

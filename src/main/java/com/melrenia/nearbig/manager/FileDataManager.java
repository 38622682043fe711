/*
 * Keeps a local database record of shared files and their transfer requests, using MoimDBAdapter.
 * addSharedFile registers a file. Between setRollbackIds(key, true) and setRollbackIds(key, false)
 * it also collects the new file ids under that key; rollbackSFids then deletes them, or
 * setGroupIdSFids moves them to another group, and either one drops the key's record. Transfer
 * requests are rows of the SHistory table. recvRequestSFile and requestSFile insert or refresh
 * those rows, and the setRequestSFileStatus overloads change status, offset and size and notify
 * the refresh listener. Several steps also send a P2P login command to the running MoimService or
 * wake one of its jobs.
 */
package com.melrenia.nearbig.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardListViewLmFragment;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.data.SHistoryItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Lazy singleton: the first Context passed to getInstance is kept, and later calls return the same
 * object and ignore their argument.
 */
public class FileDataManager extends BaseManager {
	private static FileDataManager _instance = null;
	public static FileDataManager getInstance(Context ctx) {
		if (_instance == null) _instance = new FileDataManager(ctx);		
		return _instance;
	}
	
	private static final String LOG_TAG = "FileDataManager";
	
	/**
	 * Maps each caller's key to its rollback record; setRollbackIds creates entries, and
	 * rollbackSFids or setGroupIdSFids removes them.
	 */
	protected Hashtable<String, _rollbackDS> htRollback = new Hashtable<String, _rollbackDS>();
	
	/**
	 * sbRollback collects file uids while bSetRoolbackIds is true, with nCntRolback counting them
	 * so that a comma precedes every id but the first; sRollback holds the frozen comma-separated
	 * list once collection stops.
	 */
	class _rollbackDS {
		public boolean bSetRoolbackIds;		
		public String sRollback;
		public int nCntRolback;
		public StringBuilder sbRollback;
	}
	
	public FileDataManager(Context ctx) {
		_context = ctx;
	}
	
	/**
	 * Passing true starts a fresh collection and discards any earlier list for the key. Passing
	 * false turns the builder into sRollback, so it must follow a true call for the same key,
	 * because it reads the builder that call made.
	 */
	public void setRollbackIds(String Customkey, boolean bStart) {		
		_rollbackDS rds = null;
		if (htRollback.containsKey(Customkey))
			rds =  htRollback.get(Customkey);
		
		if (rds == null) {
			rds = new _rollbackDS();		
			htRollback.put(Customkey, rds);
		}
		
		rds.bSetRoolbackIds = bStart;
		if (rds.bSetRoolbackIds) {
			rds.sRollback = null;
			rds.sbRollback = new StringBuilder();
			rds.nCntRolback = 0;			
		} else {
			rds.sRollback = rds.sbRollback.toString();
			rds.sbRollback = null;
		}
	}
	
	/**
	 * Returns six strings: the new file uid, the message segment (or null if the insert failed),
	 * the hex of the name bytes, the size, the type, and the encrypted name (or null). For type 2,
	 * uid 15, size 1024 and no encryption, the segment is "2;15;1024;" plus the hex of the name,
	 * then ";%".
	 */
	public String[] addSharedFile(String Customkey, long gid,
			String filePath, Bitmap bitmapThumb, boolean ifnullThumbnake,int isSecure, byte[] secureKey) {
		File file = new File(filePath);
		String fname = file.getName();
		// Decomposed (NFD) names are recomposed to NFC, so the same visible name always yields the
		// same stored value, bytes and hex below.
		boolean nfd = Normalizer.isNormalized(fname, Normalizer.Form.NFD);
		if (nfd) {
			fname = Normalizer.normalize(fname, Normalizer.Form.NFC);
		}

		int ftype = AndroidTools.getFileType(fname);
		long fsize = file.length();
		// The cipher object is built every time but only used when isSecure is 1 and a key is
		// present; any exception leaves secureFName null and the file is still registered.
		AESCryptS aes = new AESCryptS(secureKey);
		String secureFName = null;
		if (isSecure == 1 && secureKey != null) {
			try {
				aes.init("AES/ECB/PKCS7Padding", 1);
				secureFName = aes.encodeString(fname.getBytes());
			} catch (Exception e) {
			}
		}
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		_rollbackDS rds = null;
		if (htRollback.containsKey(Customkey))	rds =  htRollback.get(Customkey);
		
		// A non-positive uid means the insert failed: nothing is recorded for rollback, retV stays
		// null, and the first returned element carries that id.
		long fileUid = dba.addSGroupFile(gid, fname, filePath, ftype);
		StringBuilder sbM = null;
		String retV = null;
		if (fileUid > 0) {
			
			if (rds != null && rds.bSetRoolbackIds) {
				// The post-increment puts a comma only before later ids, so uids 15 then 16 give
				// "15,16".
				if (rds.nCntRolback++ > 0) rds.sbRollback.append(",");
				rds.sbRollback.append(Long.toString(fileUid));
			}
			sbM = new StringBuilder();
			sbM.append(Integer.toString(ftype)).append(";")
					.append(Long.toString(fileUid)).append(";")
					.append(Long.toString(fsize));
			
			// In secure mode the segment carries the hex of "share_" plus the uid instead of the
			// real name; the real name is returned only in encrypted form as the last element.
			if (isSecure == 1 && secureKey != null) {
				String sf = "share_" + fileUid;
				sbM.append(";").append(ByteUtils.toHexString(sf.getBytes()));
			} else {
				sbM.append(";").append(ByteUtils.toHexString(fname.getBytes()));
			}
			sbM.append(";%");
			retV = sbM.toString();
		}
		return new String[]{Long.toString(fileUid), 
				retV, 
				ByteUtils.toHexString(fname.getBytes()), 
				Long.toString(fsize), 
				Integer.toString(ftype),
				secureFName
				};		
	}
	
	/**
	 * Deletes the group's files listed in the key's frozen list, then forgets the key; does
	 * nothing for an unknown key.
	 */
	public void rollbackSFids(String Customkey, long gid) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);		
		if (htRollback.containsKey(Customkey)) {
			_rollbackDS rds =  htRollback.get(Customkey);			
			dba.delSGroupFiles(gid, rds.sRollback);
			htRollback.remove(Customkey);
		}
	}
	
	/**
	 * Moves the key's frozen list of files from prevgid to gid, then forgets the key; unknown keys
	 * are ignored.
	 */
	public void setGroupIdSFids(String Customkey, long prevgid, long gid) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);		
		if (htRollback.containsKey(Customkey)) {
			_rollbackDS rds =  htRollback.get(Customkey);			
			dba.setGroupIdSGroupFiles(prevgid, gid, rds.sRollback);
			htRollback.remove(Customkey);
		}
	}
	
	/**
	 * Returns 0 when the request may be served, 7 when either storage permission is missing, 1
	 * when the requester has no access to the share group, and 5 when the requested file has no
	 * readable, non-empty copy on disk.
	 */
	public int isValidRequest(long suopk, long sgseq, long fileUId) {
		int retV = 0;
		boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(_context, "android.permission.READ_EXTERNAL_STORAGE");
		boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(_context, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (!bREAD_EXTERNAL_STORAGE || !bWRITE_EXTERNAL_STORAGE) {
			retV = 7;
		} else {
			MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
			BaseMember bm = new BaseMember("", "");
			long membID = dba.getMemberID(suopk, bm);
			long shreGID = dba.getSGroupID(sgseq, -1);
			String qryFrns = String.valueOf(suopk);
			// A member whose friend status is 9 also matches rows with uid -1; for suopk 42 the
			// list becomes "42,-1".
			if (bm.getFrndStatus() == 9) {
				qryFrns += ",-1";
			}
			// Subquery for the group keys of every Moim that the requesting member belongs to.
			String qryMoims = "SELECT DISTINCT gpk FROM Moim WHERE _id IN (SELECT moimID FROM MoimMembers WHERE memberID="+membID+")";
			// Access holds when the share group maps the requester directly (type 0), or maps one
			// of the requester's Moims (type 1), or when the SGroup row itself has type 0. Only
			// whether the count is above zero matters.
			String qry =
					"SELECT COUNT(*) FROM (SELECT gid FROM " + "SGUMap" + " WHERE " + "gid"
					+ "=" + shreGID + " AND ((" + "type" + "=0 AND " + "uid" + " IN (" + qryFrns + "))"
					+ " OR (" + "type" + "=1 AND " + "uid" + " IN (" + qryMoims + ")) )"
					+ " UNION "
					+ " SELECT _id FROM " + "SGroup" + " WHERE " + "_id" + "=" + shreGID + " AND " + "type" + "=0"
					+ ")";

			Cursor c = dba.queryAnyTable(qry, null);
			c.moveToFirst();
			int countV = c.getInt(0);
			c.close();
			if (countV > 0) {
				long flen = 0;
				String readFilePath = dba.getSFilePathByUID(fileUId);
				if (readFilePath != null) {
					File file = new File(readFilePath);
					if (file.exists()) {
						flen = file.length();
					}
				}
				
				// flen stays 0 when the path is unknown, the file is absent or the file is empty,
				// and each of these gives 5.
				if (flen <= 0) {
					retV = 5;
				}
			} else {
				c.close();
				retV = 1;
			}		
		}
		return retV;		
	}
	
	/**
	 * Handles an incoming request, stored with updown 0. An existing row for the same owner and
	 * file is only restarted, and only when its status is 6 or more. Otherwise a new row is
	 * inserted, sized from the local file, starting at offset 0.
	 */
	public long recvRequestSFile(long suopk, long sudpk, String sphone, long targetPk, long fileId, long fileUId,
			String fileName, long reqDate, int shstatus, int alternateProfileCode) {
		long _id;
		Cursor c = MoimDBAdapter.getInstance(_context).getRequestedSharedFile(suopk, fileId, 0);
		if (c.getCount() > 0) {
			// exists
			_id = c.getLong(c.getColumnIndex("_id"));
			int status = c.getInt(c.getColumnIndex("status"));
			c.close();
			
			if (status>=6) {
				setRequestSFileStatus(_id, shstatus,reqDate);
			}
			
			PunchClient.checkRelayRequestNeed(_context, sudpk);
		} else {
			c.close();
			// new file request
			long flen = 0;
			String readFilePath = MoimDBAdapter.getInstance(_context).getSFilePathByUID(fileUId);
			if (readFilePath != null) {
				File file = new File(readFilePath);
				if (file.exists()) {
					flen = file.length();
				}
			}
			
			// A missing or non-positive request time is replaced by the current time for the
			// stored row, while the command below still passes the original reqDate.
			long regTime = reqDate;
			if (regTime <= 0) {
				regTime = System.currentTimeMillis();
			}
			ContentValues initialValues = new ContentValues();
			initialValues.put("updown", Integer.valueOf(0));
			initialValues.put("targetUopk", Long.valueOf(suopk));
			initialValues.put("targetUdpk", Long.valueOf(sudpk));
			initialValues.put("targetPhone", sphone);
			initialValues.put("sgseq", Long.valueOf(targetPk));
			initialValues.put("fileId", Long.valueOf(fileId));
			initialValues.put("fileUId", Long.valueOf(fileUId));
			initialValues.put("fileName", fileName);
			initialValues.put("fileSize", Long.valueOf(flen));
			initialValues.put("offset", Integer.valueOf(0));
			initialValues.put("status", Integer.valueOf(shstatus));
			initialValues.put("regTime", Long.valueOf(regTime));
			initialValues.put("alternateProfileCode", alternateProfileCode);

			_id = MoimDBAdapter.getInstance(_context).insertSHistory(initialValues);
			if (_id > 0) {
				// Short-circuit: a negative shstatus always sends the P2P login command without
				// asking about relays; otherwise it is sent only when checkRelayRequestNeed
				// returns false.
				if (shstatus < 0 || !PunchClient.checkRelayRequestNeed(_context, sudpk)) {
					MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN),
							"171", String.valueOf(sudpk), String.valueOf(reqDate));
				}
				// Code 20 with "-1" is the refresh signal that every SHistory change in this class
				// sends.
				RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
				if (l != null)
					l.refreshUI(20, "-1");
			}
		}
		return _id;
	}
	
	/**
	 * Synchronized on the singleton, so two calls cannot both find no row for the same file and
	 * both insert one.
	 */
	public synchronized long requestSFile(int updown, FileItem fileItem) {		
		long _id;
		Cursor c = MoimDBAdapter.getInstance(_context).getRequestedSharedFile(fileItem.ownerUopk, fileItem.fileid, updown);
		if (c.getCount() > 0) {
			// exists
			_id = c.getLong(c.getColumnIndex("_id"));
			int status = c.getInt(c.getColumnIndex("status"));
			c.close();			
			// An existing row's stored status wins when it is below 7; otherwise the caller's
			// status is written back, and the three-argument overload resets the offset and
			// savedPath when it is 1 or less.
			if (status<7) {
				fileItem.shstatus = status;
			}
			setRequestSFileStatus(_id, fileItem.shstatus, System.currentTimeMillis());	
			
			MoimService ms = MoimService.getInstance();
			if (ms != null) ms.wakeUpJob(-91, 0);
		} else {			
			c.close();
			// new file request
			ContentValues initialValues = new ContentValues();
			initialValues.put("updown", Integer.valueOf(updown));
			initialValues.put("targetUopk", Long.valueOf(fileItem.ownerUopk));
			initialValues.put("targetUdpk", Long.valueOf(fileItem.ownerUdpk));
			initialValues.put("targetPhone", fileItem.ownerPhone);
			initialValues.put("sgseq", Long.valueOf(fileItem.sgseq));
			initialValues.put("fileId", Long.valueOf(fileItem.fileid));
			initialValues.put("fileUId", Long.valueOf(fileItem.fileuid));
			initialValues.put("fileName", fileItem.fileName);
			initialValues.put("fileSize", Long.valueOf(fileItem.fileSize));
			initialValues.put("offset", Integer.valueOf(0));
			initialValues.put("status", Integer.valueOf(fileItem.shstatus));
			initialValues.put("regTime", Long.valueOf(System.currentTimeMillis()));
			initialValues.put("alternateProfileCode", fileItem.alternateProfileCode);

			_id = MoimDBAdapter.getInstance(_context).insertSHistory(initialValues);
			if (_id > 0) {				
				RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
				if (l != null)	l.refreshUI(20, "-1");
			}
			MoimService ms = MoimService.getInstance();
			// The job wake-up with -91 runs whether or not the insert succeeded.
			if (ms != null) ms.wakeUpJob(-91, 0);
		}
		return _id;            	
	}
	
	/**
	 * The linker is a %-separated list of peer ids. "11%22%" loses its trailing % and becomes
	 * {"11","22"}, and the map rows for fileId are replaced by one row for each positive id.
	 */
	public void setDownloadSFLinker(long fileId, String linker) {
		if (linker != null && linker.length() > 0) {
			int li = linker.lastIndexOf("%");
			if (li == linker.length() - 1) {
				linker = linker.substring(0, li);
			}
			String[] udpks = linker.split("%");
			String where = "fileId"+"="+fileId;
			MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
			dba.deleteAnyTable("SHistoryLinkerMap", where, null);
			ContentValues cvMap = new ContentValues();
			cvMap.put("fileId", fileId);
			long ludpk;
			// cvMap is reused: fileId stays and udpk is overwritten on each pass, so each insert
			// carries one peer.
			for(String udpk : udpks) {
				ludpk = ToolTip.getLongValue(udpk);
				if (ludpk> 0) {
					cvMap.put("udpk", ludpk);
					dba.insertAnyTable("SHistoryLinkerMap", cvMap);
				}
			}
		}
	}
	
	/**
	 * Takes the peer from the first SHistory row for the file (0 if none). Sending 0 as sudpk
	 * makes the update hit every row with this fileId. Linkers, the P2P login and the board
	 * refresh with code "501" follow only if some row was updated.
	 */
	public void acceptRequestDownloadSFile(long fileId, String linker) {
		long targetUdpk = 0;
		StringBuilder sbQuery = new StringBuilder();
		sbQuery.append("SELECT ").append("targetUdpk").append(" FROM ").append("SHistory").append("  WHERE ")
				.append("fileId").append("=").append(fileId);
		Cursor c = MoimDBAdapter.getInstance(_context).queryAnyTable(sbQuery.toString(), null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			targetUdpk = c.getLong(0);
		}
		c.close();
		
		ContentValues initialValues = new ContentValues();		
		initialValues.put("status", Integer.valueOf(1));
		initialValues.put("offset", Integer.valueOf(0));
	    
		if (setRequestSFileStatus(0, fileId, initialValues, true) > 0) {
			// acceptRequest
			setDownloadSFLinker(fileId, linker);
			if (targetUdpk <= 0 || !PunchClient.checkRelayRequestNeed(_context, targetUdpk)) {
				MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN));
				
				Log.d(LOG_TAG, "called P2PLOGIN");
			}
			if (BoardListViewLmFragment.getInstance() != null)
				BoardListViewLmFragment.getInstance().refreshUI(20, "501");
		}
	}
	
	/**
	 * Status 10 deletes the row instead of updating it. Statuses -2 and 0 restart the transfer,
	 * re-reading the size from disk and setting the offset to 0. Statuses 6 and up also refresh
	 * the UI.
	 */
	public void setRequestSFileStatus(long sudpk, long fileId, int status) {
		ContentValues initialValues = new ContentValues();		
		initialValues.put("status", Integer.valueOf(status));
		
		boolean bRefresh = false;
		if (status == 10) {
			// delete
			MoimDBAdapter.getInstance(_context).deleteSHistory(sudpk, fileId);
			RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
			if (l != null)
				l.refreshUI(20, "-1");
		} else {
			// set status, and offset => 0 request retry
			if (status == -2 || status == 0) {
				/**** fileSize 바꾸기 */
				long flen = 0;
				String readFilePath = MoimDBAdapter.getInstance(_context).getSFilePathBySID(fileId);
				File file = new File(readFilePath);
				if (file.exists()) {
					flen = file.length();
				}
				initialValues.put("fileSize", Long.valueOf(flen));
				initialValues.put("offset", Integer.valueOf(0));
				bRefresh = true;
			} else if (status >= 6) {
				bRefresh = true;
			}
			setRequestSFileStatus(sudpk, fileId, initialValues, bRefresh);
			// The login command is skipped only when the status is 0 and checkRelayRequestNeed
			// reports that a relay is needed.
			if (status != 0 || !PunchClient.checkRelayRequestNeed(_context, sudpk)) {
				MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN), "171", String.valueOf(sudpk));
			}
		}
	}
	
	/**
	 * A positive sudpk limits the update to that peer's row for the file; otherwise every row with
	 * the fileId changes. Returns the number of rows updated.
	 */
	public int setRequestSFileStatus(long sudpk, long fileId, ContentValues initialValues,boolean bRefreshUI) {
		int rv;
		String where;
		if (sudpk>0) where = "targetUdpk" + "=" + sudpk + " AND " + "fileId" + "=" + fileId;
		else		 where = "fileId" + "=" + fileId;
		
		rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, null, initialValues);
		if (rv > 0) {
			// Callers put an Integer under "status", which the cast relies on. Reaching status 7
			// clears the file's linker map.
			if(initialValues.containsKey("status") && ((Integer)initialValues.get("status")).intValue()==7) {
				MoimDBAdapter.getInstance(_context).deleteAnyTable("SHistoryLinkerMap", "fileId" + "=" +fileId, null);
			}
			if (bRefreshUI) {
				RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
				if (l != null) l.refreshUI(20, "-1");
			}
		}
		return rv;
	}

	/**
	 * Updates a single row by its _id. A status of 1 or less restarts from offset 0 and clears
	 * savedPath, so the transfer begins again.
	 */
	public void setRequestSFileStatus(long shid, int status, long reqTime) {
		// reRequest
		ContentValues initialValues = new ContentValues();
		initialValues.put("status", Integer.valueOf(status));
	    initialValues.put("regTime", Long.valueOf(reqTime));
	    if (status<=1) {
	    	initialValues.put("offset", Integer.valueOf(0));
	    	initialValues.putNull("savedPath");
	    }
	    String where = "_id=?";
		String[] params = new String[] { Long.toString(shid) };
		int rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, params, initialValues);
		if (rv > 0) {
			RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
			if (l != null)
				l.refreshUI(20, "-1");
		}
	}
	
	/**
	 * Changes only the status of every row with the given fileId; offset and size are kept.
	 */
	public void setRequestSFileStatusByFileId(long fileid, int status) {
		// reRequest
		ContentValues initialValues = new ContentValues();
		initialValues.put("status", Integer.valueOf(status));
	    String where = "fileId="+ fileid;
		int rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, null, initialValues);
		if (rv > 0) {
			RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
			if (l != null)	l.refreshUI(20, "-1");
		}
	}

	/**
	 * An empty value set is skipped, since an update with no columns has nothing to write.
	 */
	public void setSFileValues(long shid, ContentValues initialValues) {
		if (initialValues.size()!=0) {
			String where = "_id=?";
			String[] params = new String[] { Long.toString(shid) };
			MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, params, initialValues);
		}
	}
	
	/**
	 * Collects rows whose status is at least 1 and below 7. A second query, with -44, adds rows
	 * marked isSubReq, but only when the configuration allows upload links and Wi-Fi is connected
	 * or the hotspot is on. Cursor columns 3 and 4 are not read.
	 */
	public ArrayList<SHistoryItem> getTransferFiles(long targetUdpk, int validity) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		boolean canCheckSubLink = false;
		if (NMConfiguration.getInstance(_context).allowSFUploadLink()
				&& (NetUtils.isWifiConnected(_context)||NetUtils.getWifiAPState(_context)==NetUtils.WIFI_AP_STATE_ENABLED)) {
			canCheckSubLink = true;			
		}

		ArrayList<SHistoryItem> data = new ArrayList<SHistoryItem>();		
		SHistoryItem fitem;
		Cursor c = dba.fetchSHistory(-4, targetUdpk);
		while (c.isAfterLast() == false) {
			fitem = new SHistoryItem (c.getLong(0),c.getLong(1),c.getLong(2),c.getLong(5),c.getLong(6),
					c.getString(7),c.getLong(8),c.getLong(9), c.getInt(10), c.getLong(11));
			if (fitem.shstatus>=1 && fitem.shstatus<7) {
				data.add(fitem);
			}
			c.moveToNext();
		}
		c.close();
		if (canCheckSubLink) {
			c = dba.fetchSHistory(-44, targetUdpk); 
			while (c.isAfterLast() == false) {
				fitem = new SHistoryItem (c.getLong(0), c.getLong(1),c.getLong(2),c.getLong(5),c.getLong(6),
						c.getString(7),c.getLong(8),c.getLong(9), c.getInt(10), c.getLong(11));
				fitem.isSubReq = true;
				if (fitem.shstatus>=1 && fitem.shstatus<7) {
					data.add(fitem);
				}
				c.moveToNext();
			}
			c.close();	
		}		
		return data;
	}
	
	/**
	 * Appends the matching rows to the caller's list rather than returning a new one; exceptIds is
	 * passed to the query unchanged.
	 */
	public void checkAddedTransferFiles(long targetUdpk, String exceptIds, ArrayList<SHistoryItem> data) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);	
		SHistoryItem fitem;
		Cursor c = dba.fetchSHistoryDOWN(targetUdpk, exceptIds);
		while (c.isAfterLast() == false) {
			fitem = new SHistoryItem (c.getLong(0),c.getLong(1),c.getLong(2),c.getLong(5),c.getLong(6),
					c.getString(7),c.getLong(8),c.getLong(9), c.getInt(10), c.getLong(11));
			if (fitem.shstatus>=1 && fitem.shstatus<7) {
				data.add(fitem);
			}
			c.moveToNext();
		}		
		c.close();
	}
	
	/**
	 * When the peer has no jobs of kind 99, a background thread reports the missing relation,
	 * sending "1" if it has any kind-97 jobs and "0" otherwise, so the caller does not wait for
	 * it.
	 */
	public void checkSharedRelation(long udpk) {
		int nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99, udpk);
		final int nDNJob_asked = MoimDBAdapter.getInstance(_context).getCountSHJob(97, udpk);
		if (nSHJob==0) {
			
			// The anonymous Thread can only capture final locals, hence this copy.
			final long lChkUdpk = udpk;			
			new Thread() {
				public void run() {
					ChatProtocolHelper.setNoRelateUser(Long.toString(lChkUdpk), nDNJob_asked>0 ? "1":"0", true, false);															
				}
			}.start();
		}
	}
	
	/**
	 * Deletes this owner's unfinished updown-0 rows (status 0 to 5 with offset below size) and
	 * marks its updown-1 rows with status 1 to 6 as status 13.
	 */
	public void setNoSharedRelateUser(long uopk, long udpk) {
		
		String qryW = "targetUopk" + "=" + uopk + " AND " + "updown" + "=0 AND " +
		          "status>=0 AND status<6 AND offset<fileSize";
		
		MoimDBAdapter.getInstance(_context).deleteAnyTable("SHistory", qryW, null);
		
		qryW = "targetUopk" + "=" + uopk + " AND " + "updown" + "=1 AND " +
			          "status>=1 AND status<7";
			    
		ContentValues initialValues = new ContentValues();		
		initialValues.put("status", Integer.valueOf(13));		
		MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", qryW, null, initialValues);
	}

	/**
	 * targetPks is a list of "type;id" tokens separated by %. For "1;5%2;-1%", group 5 is added
	 * with flag true, member -1 with flag false, and the group type ends as 9.
	 */
	public void setTargets4SGroup(long sgroupId, String targetPks, MoimDBAdapter dba) {
		String[] tokens = targetPks.split("%");
		boolean bResetDefault = false;
		for (int ti=0;ti<tokens.length;ti++) {
			if (tokens[ti].length()>0) {
				String[] itok = tokens[ti].split(";");
				if (itok != null && itok.length>0) {
					
					// The type is checked before the token length, so a bare "0" also matches. The
					// loop stops here, but members added by earlier tokens stay, and a true
					// bResetDefault still sets type 9 afterwards: "1;5%0%" ends with type 9.
					if (itok[0].equals("0")||itok[0].equals("10")) { // all friends
						dba.editSGroup(sgroupId, 0,null,0); //SocialGroup.TYPE,SocialGroup.FLAG
						break;
					} else if (itok[0].equals("3")) { // notme
						dba.editSGroup(sgroupId, 3,null,0); //SocialGroup.TYPE,SocialGroup.FLAG
						break;
					}
					if (itok.length>1) {
						bResetDefault = true;
						if (itok[0].equals("1")) { // group
							dba.addSGroupMember(sgroupId, ToolTip.getLongValue(itok[1]), true);
						} else if (itok[0].equals("2")) { // 개별... if -1 then, it is exceptMe
							if (itok[1].equals("-1")) dba.addSGroupMember(sgroupId, -1, false);
							else	dba.addSGroupMember(sgroupId, ToolTip.getLongValue(itok[1]), false);
						} else if (itok[0].equals("4")) { // 친구
							dba.addSGroupMember(sgroupId, ToolTip.getLongValue(itok[1]), false);
						} else if (itok[0].equals("11")) {// exceptuopk
							if (itok[1].equals("-1")) {
								// Only this case clears bResetDefault, and a later token that
								// carries an id sets it again.
								bResetDefault = false;
								dba.editSGroup(sgroupId, 0,null,0); //SocialGroup.TYPE,SocialGroup.FLAG - reset
							} else {
								dba.addSGroupMember(sgroupId, ToolTip.getLongValue(itok[1]), false);
							}							
						}
					}
				}
			}
		}
		if (bResetDefault) {
			dba.editSGroup(sgroupId, 9,null,0); //9: ALL_GROUP
		}
	}	
	
	/**
	 * Marks as completed (status 7) the updown-1 rows with status 1 to 3 whose offset has reached
	 * fileSize, provided a file of exactly that size exists on disk. Returns true if any row
	 * changed.
	 */
	public boolean checkTransCompleted(String downloadedFileIds) {
		String qryW = "updown" + "=1";
		if (downloadedFileIds != null) {
			// The caller's id list is rebuilt from numbers only before it is placed in the query.
			qryW += " AND fileId IN (" + toIdList(downloadedFileIds) +") ";
		}
		qryW += " AND status>=1 AND status<=3 AND offset=fileSize";
		StringBuilder sbQuery;
		sbQuery = new StringBuilder();		
		sbQuery.append("SELECT ").append("_id")
		                         .append(",").append("fileName")
		                         .append(",").append("fileSize")
		                         .append(",").append("savedPath")
		                         .append(" From ").append("SHistory")
		               .append(" WHERE ").append(qryW); 
		
		String filePath;
		StringBuilder sbUpdateIds = new StringBuilder();
		int cntIds = 0;
		Cursor c = MoimDBAdapter.getInstance(_context).getDatabase().rawQuery(sbQuery.toString(), null);
		if (c.getCount()>0) {
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				long _id = c.getLong(0);				
				String fileName = c.getString(1);
				long fileSize = c.getLong(2);
				if (!c.isNull(3)) {
					filePath = c.getString(3);
				} else {
					// Without a savedPath, the file is looked up under the configured shared-file
					// directory by its stored name.
					filePath = NMConfiguration.getInstance(_context).getNearFileSFDirPath() + File.separator + fileName;					
				}
				File f = new File(filePath);
				if (f.exists()) {					
					if (f.length() == fileSize) {
						if (cntIds++>0) sbUpdateIds.append(",");
						sbUpdateIds.append(_id);
					}
				}
			    c.moveToNext();
			}
		}
		c.close();
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("status", Integer.valueOf(7));
		String where = "_id" + " IN (" + sbUpdateIds + ")";
		int rv = MoimDBAdapter.getInstance(_context).updateAnyTable("SHistory", where, null, initialValues);
		
		return rv>0;
	}

	/**
	 * Splits on commas, trims each token and keeps only those that parse as longs: "7, ,abc,9"
	 * gives "7,9", and input with no numbers gives an empty string.
	 */
	private static String toIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String token : ids.split(",")) {
			String t = token.trim();
			if (t.length() == 0) continue;
			try {
				long v = Long.parseLong(t);
				if (sb.length() > 0) sb.append(",");
				sb.append(v);
			} catch (NumberFormatException e) {
			}
		}
		return sb.toString();
	}
}

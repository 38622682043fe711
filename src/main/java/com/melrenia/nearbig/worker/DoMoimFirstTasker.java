/*
 * Runs on a worker thread the app's startup and resync pipeline: it mirrors the device address
 * book and its contact groups into the local Members and Moim tables, then pulls profile, Jiin,
 * moim, chat, follow, bookmark and schedule data from the server through the protocol helpers and
 * hands each response to a data manager. The first execute argument picks the path:
 * CMD_CHECK_OEMADDRBOOK does no work, CMD_CHECK_NORMAL only refreshes pending moim lists and
 * prunes caches, and every other command passes a static one-run gate. Inside the gate a persisted
 * "firstWorkJob" counter lets build commands skip steps an earlier run finished. The address-book
 * diff fills the shared fields _curOEMGroupInfo, groupSyncAdd and groupSyncDel, which
 * stepSyncGroup drains near the end. onPostExecute and onCancelled release the gate and clear the
 * static instance, and only onPostExecute reports to the listener and refreshes badges.
 */
package com.melrenia.nearbig.worker;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.melrenia.nearbig.FriendsListFragment;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardListViewLmFragment;
import com.melrenia.nearbig.chat.ChatRoomListFragment;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.manager.BoardDataManager;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.BoardProtocolHelper;
import com.melrenia.nearbig.protocol.BoardRequest;
import com.melrenia.nearbig.protocol.BoardResponse;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.DebugMsgSender;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.JiinResponse;
import com.melrenia.nearbig.protocol.MoimParams;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimScheduleAlarmUtil;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.storage.ContactMapPair;
import com.melrenia.storage.ContactNameMapSQLiteStore;
import com.melrenia.storage.ContactPhoneMapSQLiteStore;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * Takes String commands, publishes Integer progress that is ignored, and returns 1 only when the
 * gated pipeline runs to its end, 0 otherwise.
 */
public class DoMoimFirstTasker extends AsyncTask<String, Integer, Long> {
	
    public final static String LOG_TAG = "DoMoimFirstTasker";
    /**
     * Command codes compared against the first argument passed to execute; any string other than
     * CMD_CHECK_OEMADDRBOOK and CMD_CHECK_NORMAL goes through the gate, and only CMD_BUILD_MEMBERS
     * and CMD_BUILD_MEMBERS_N_REQDATA save the step counter.
     */
    public final static String CMD_BUILD_MEMBERS = "_1";
    public final static String CMD_BUILD_MEMBERS_N_REQDATA = "_2";
    public final static String CMD_CHECK_OEMADDRBOOK = "_3";
    public final static String CMD_CHECK_OEMADDRBOOKBYBG = "_4";
    public final static String CMD_CHECK_NORMAL = "_5";
    
	/**
	 * Set by every constructor call and cleared in onPostExecute and onCancelled, so it refers to
	 * the newest task, not necessarily a running one.
	 */
	private static DoMoimFirstTasker _instance = null;
	public static DoMoimFirstTasker getInstance() {
		return _instance;
	}
	/**
	 * Together with _bImWorking this forms the process-wide gate in doInBackground; the flag is
	 * tested and raised only inside a synchronized block on this lock.
	 */
	private static Object _lockObj = new Object();
	private static boolean _bImWorking = false;
	
	/**
	 * Looks only at the newest constructed task; an older instance still running after a newer one
	 * was created is not reported.
	 */
	public static boolean isWorking() {
		return (_instance != null && _instance.getStatus() == Status.RUNNING);
	}
    
    private Context _context;
    private AsyncTaskerUIListener _listener;
    private boolean _bProgress = false;
    private ProgressDialog _progressDlg;
    private String _command;
    /**
     * Marks the run that raised _bImWorking, so onPostExecute and onCancelled of a run that lost
     * the gate leave the winner's flag alone.
     */
    private boolean _bGateOwner = false;
	
	/**
	 * Stores the context and listener and registers this task as the static instance; the
	 * bProgress argument is not used.
	 */
	public DoMoimFirstTasker(Context context, AsyncTaskerUIListener l, boolean bProgress) {
		_context = context;
		_listener = l;
		// the progress dialog is always disabled
		_bProgress = false;
		_progressDlg = null;
		_instance = this;
	}
	
	/**
	 * Returns an empty string until doInBackground has stored the first argument.
	 */
	public String getCommand() {
		return _command == null ? "" : _command;
	}
	
	@Override
	protected void onPreExecute() {
		if (_bProgress) {
			_progressDlg = new ProgressDialog(_context);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(_context.getString(R.string.msg_common_jiin_initializing));
			_progressDlg.setIndeterminate(true);
			_progressDlg.show();
		}
		super.onPreExecute();
	}
    
	/**
	 * Database adapter, set in the gated branch of doInBackground or lazily by checkCachedMemory;
	 * every helper below that touches tables expects it to be set first.
	 */
	MoimDBAdapter dba = null;
	/**
	 * Last MoimResponse kept by stepProfile, stepMoimList, stepGetFollows or stepMoimSchedule;
	 * onPostExecute forwards its result code and message to the listener, or calls the shorter
	 * updateUI form when it stays null.
	 */
	private MoimResponse _res = null;
	
	/**
	 * Created only when both contact permissions are granted; the address-book and group helpers
	 * that use it are reached only in that case.
	 */
	private ContactUtils _contactUtils = null;
	/**
	 * Sync sequence read from NMConfiguration before the moim steps, possibly replaced by an
	 * outmode 100 row in stepMoimList, and written back by stepPendingMoimList.
	 */
	private String _syncMoimSeq = null;
	
	/**
	 * Expands a contact's group id list into one addGroupMap call per id; it does nothing when the
	 * list is null or the group table has not been built.
	 */
	private void addGroupMap(long[] cgids, long memid, String phone) {
		if (cgids == null || _curOEMGroupInfo == null)
			return;
		for (int i=0;i<cgids.length;i++) {
			addGroupMap(cgids[i], memid, phone);
		}
	}
	
	/**
	 * Links a member to the local moim row that mirrors contact group cgid and queues the phone
	 * for a server add. A constraint failure means the link already existed, and the phone is
	 * still queued; any other failure leaves longRet at -1, so nothing is queued. Groups absent
	 * from _curOEMGroupInfo are ignored.
	 */
	private void addGroupMap(long cgid, long memid, String phone) {
		if (_curOEMGroupInfo != null && _curOEMGroupInfo.containsKey(cgid)) {
			_tmpGroupInfo gi = _curOEMGroupInfo.get(cgid);
			long longRet = -1;
			try {
				longRet = dba.insertOrThrowMoimMember(gi._id, memid, 1, 0, 0L);
			} catch (SQLiteConstraintException e) {
				setGroupSync(cgid, phone, true);
			} catch (Exception e) {
				Log.e("addGroupMap", "addGroupMap ERROR:"+e.hashCode());
			}
			// group map did not exist yet
			if (longRet>-1)
				setGroupSync(cgid, phone, true);
		}

	}

	/**
	 * Removes members whose address-book records vanished and returns their phones as a comma
	 * list, or null if none were removed. oemphoneIds goes into the SQL text as written, so it
	 * must be a comma-separated id list, matched against recordID when type is 0 and recordPID
	 * when type is 1.
	 */
	private String  deleteOEMMember(String oemphoneIds, int nCount, int type) { // 0:oemid 1:recordpid
		String delPhones = null;
		StringBuilder sbDelIdsQuery = new StringBuilder();
		String delColum = "recordID";
		if (type==1)
			delColum = "recordPID";
		String delOEMWhere = delColum+" IN ("+oemphoneIds+") ";
		
		// Candidate ids are the matching members whose status is not 1, minus any id still
		// referenced by MoimMembers. The same subquery feeds the phone lookup and the delete, so a
		// member kept by a moim link or by status 1 survives and its phone is not returned.
		sbDelIdsQuery.append("SELECT ").append("_id").append(" FROM ").
		append("Members").append(" WHERE ").
		append("status").append("!=").append(1).append(" AND ").
		append(delOEMWhere).
		append(" EXCEPT SELECT DISTINCT ").append("memberID").
		append(" FROM ").append("MoimMembers");
		 
		String delidsQuery = sbDelIdsQuery.toString();
		StringBuilder sbDelPhoneQuery = new StringBuilder();
		// Phones are read before the delete, since the rows and their numbers are gone afterwards.
		sbDelPhoneQuery.append("SELECT ").append("phone").append(" FROM ").append("Members").
		append(" m,(").
		append(delidsQuery).
		append(") i WHERE m.").append("_id").append("=i.").append("_id");

		
		Cursor c = null;
		int ndel = 0;
		// phones for del
		c = dba.getDatabase().rawQuery(sbDelPhoneQuery.toString(), null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				if (ndel++==0) {
					delPhones = c.getString(0);
				} else {
					delPhones = delPhones+","+c.getString(0);
				}
				c.moveToNext();
			}
		}
		c.close();
		
		/**
		 *  Moim sync OEM Group for delete member..
		*/
		StringBuilder sbMapQuery = new StringBuilder();	
		// Every matching member still linked to an OEM-group moim has its phone offered for
		// removal from that group; setGroupSync only queues it when the contact group no longer
		// lists the number.
		sbMapQuery.append("SELECT ").append("gpk").append(",").append("phone").append(" FROM ").append("Members").
		append(" m,").
		append("Moim").append(" g,").
		append("MoimMembers").append(" mm ").
		append(" WHERE m.").append(delOEMWhere).append(" AND g.").
		append("status").append("=" + MoimDBAdapter.MoimColumns.STATUS_OEMGROUP).	
		append(" AND m.").append("_id").append("=mm.").append("memberID").
		append(" AND mm.").append("moimID").append("=g.").append("_id");
		
		c = dba.getDatabase().rawQuery(sbMapQuery.toString(), null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Column 0 is the gpk, read as a string and turned into the long contact group id.
				setGroupSync(ToolTip.getLongValue(c.getString(0)), c.getString(1), false);
				c.moveToNext();
			}
		}
		c.close();
		
		// ALL Member Info: sub delete	
		dba.getDatabase().delete("Members", 
								"_id"+" IN ("+delidsQuery+")", 
								null);
		
		// check again...
		StringBuilder sbQry = new StringBuilder();
		// Members that survived the delete may still exist under another record. Their phone is
		// looked up in the address book and, if found, recordID and recordPID are moved to the new
		// raw contact id and data row id.
		sbQry.append("SELECT ").append("_id").append(",").append("phone").
		append(" FROM ").append("Members").
		append(" WHERE ").
		append(delOEMWhere);
		
		c = dba.getDatabase().rawQuery(sbQry.toString(), null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String phone = c.getString(1);
				String[] addr = _contactUtils.getOEMAddrsInfo(phone,null);
				if (addr!=null && addr[1]!=null) {
					ContentValues initialValues = new ContentValues();
					initialValues.put("recordID", ToolTip.getLongValue(addr[1]));
					initialValues.put("recordPID", ToolTip.getLongValue(addr[2]));
					dba.getDatabase().update("Members", initialValues, "_id="+c.getLong(0), null);
				}
				
				c.moveToNext();
			}
		}
		c.close();
		
		// all initialize.
		ContentValues initialValues = new ContentValues();
		// Whatever still matches the original id list is then unlinked. A survivor re-pointed
		// above to ids outside the list keeps its new link; one that could not be re-pointed ends
		// with both columns null.
		initialValues.putNull("recordID");
		initialValues.putNull("recordPID");
		
		dba.getDatabase().update("Members", initialValues, delOEMWhere, null);

		return delPhones;
	}
	
	/**
	 * Fans out setGroupSync over each group id; a null list is ignored.
	 */
	private void setGroupSync(long[] groupid, String phone, boolean badd) {
		if (groupid==null)
			return;
		for (int i=0;i<groupid.length;i++) {
			setGroupSync(groupid[i], phone, badd);
		}
	}
	
	/**
	 * Adds queue the phone for the group in groupSyncAdd without duplicates. Removals go to
	 * groupSyncDel only after isDelPhoneForGroup confirms the group no longer holds the number, so
	 * a number still carried by another contact in that group is kept.
	 */
	private void setGroupSync(long groupid, String phone, boolean badd) {
		if (badd) {
			ArrayList<String> phlist = null;
			if (groupSyncAdd.containsKey((Long)groupid)) {
				phlist = groupSyncAdd.remove((Long)groupid);
			}
			if (phlist==null) {
				phlist = new ArrayList<String>();
			}
			if (!phlist.contains(phone)) {
				phlist.add(phone);
			}
			groupSyncAdd.put((Long)groupid, phlist);
		} else {
			if (isDelPhoneForGroup(groupid, phone)) {
				ArrayList<String> phlist = null;
				if (groupSyncDel.containsKey((Long)groupid)) {
					phlist = groupSyncDel.remove((Long)groupid);
				}
				if (phlist==null) {
					phlist = new ArrayList<String>();
				}
				if (!phlist.contains(phone)) {
					phlist.add(phone);
				}
				groupSyncDel.put((Long)groupid, phlist);
			}
		}
	}
	
	/**
	 * Answers whether a phone is absent from a contact group. The group's raw contact ids come
	 * back as a comma list, and their phones are fetched in chunks of 30 ids; the first chunk
	 * holding the number returns false. An empty or missing member list returns true.
	 */
	private boolean isDelPhoneForGroup(long groupid, String phone) {
		boolean isDel = true;
		String  list_raw_contact_ids = _contactUtils.getGroupMembersIds(""+groupid);
		if (list_raw_contact_ids!=null && list_raw_contact_ids.length()>0) {
    		String[] arrRaw_contact_ids = list_raw_contact_ids.split(",");
    		int cntRaw_contact_ids = arrRaw_contact_ids==null ? 0 : arrRaw_contact_ids.length;
    		if (cntRaw_contact_ids>0) {
    			String newList = null;
    			// Example: with 65 ids the chunk of ids 0 to 29 is checked when i reaches 30, ids
    			// 30 to 59 when i reaches 60, and ids 60 to 64 after the loop.
    			for (int i=0; i<cntRaw_contact_ids; i++) {
    				// look up the member phones in batches of 30 ids
    				if (i>0&&(i%30)==0) {
    					ArrayList<String> arrPhones = _contactUtils.getArrayList_GroupMemberPhone(newList);
    					if (arrPhones.contains(phone)) {
    						return false; // still in the group, not deleted
    					}
    					arrPhones.clear();
    					
    					newList = null; // reset..
    				}
    				// Add list
    				if (newList!=null)
    					newList += ","+arrRaw_contact_ids[i];
    				else
    					newList = arrRaw_contact_ids[i];
    			}
    			// last items...
    			if (newList!=null && _contactUtils.getArrayList_GroupMemberPhone(newList).contains(phone)) {
    				isDel = false;
    			}
			}
		}
		return isDel;
	}
    
	/**
	 * Scratch maps of the address-book diff, keyed by raw contact id with the contact version as
	 * value. The build path reuses newItemsKey as a phone-to-name set that keeps one member per
	 * number.
	 */
	protected Hashtable<String, String> newItemsKey;
	protected Hashtable<String, String> updatedItemsKey;
	protected Hashtable<String, String> deletedItemsKey;
	/**
	 * Local OEM-group moims keyed by contact group id. It is loaded at the start of the gated
	 * path, grown by stepCheckAddedGroup and emptied by stepSyncGroup, which treats whatever is
	 * left as groups deleted from the address book.
	 */
	Hashtable<Long, _tmpGroupInfo> _curOEMGroupInfo = null; 
	/**
	 * Phones to add to, or remove from, each contact group on the server, keyed by contact group
	 * id. stepSyncGroup sends both maps and then nulls them, so setGroupSync must not run on this
	 * instance after it.
	 */
	protected Hashtable<Long, ArrayList<String> > groupSyncAdd = new Hashtable<Long, ArrayList<String> >(); 
	protected Hashtable<Long, ArrayList<String> > groupSyncDel = new Hashtable<Long, ArrayList<String> >();
	/**
	 * Runs the selected pipeline off the UI thread and returns 0 at once when there are no
	 * arguments. Each numbered step is guarded by isCancelled and by the step counter, and every
	 * early return after winning the gate resets _bImWorking before leaving.
	 */
	@Override
	protected Long doInBackground(String... strData) {

		long lnRecvMsg = 0L;

		int numberOfParams = strData.length;
		if (numberOfParams < 1) {
			return lnRecvMsg;
		}
		// Stored before any branch so getCommand and the listener callbacks see the command even
		// when the run returns early.
		_command = strData[0];
		
		if (_command.equals(CMD_CHECK_OEMADDRBOOK)) {
			// nothing to do for this command
		} else if (_command.equals(CMD_CHECK_NORMAL)) {
			// Passing null keeps stepPendingMoimList from writing a sync sequence on this ungated
			// path.
			stepPendingMoimList(null);
			// 데이터를 정리한다.
			checkCachedMemory();
		} else {			
			// At most one run at a time gets past this gate. A second concurrent run returns 0 at
			// once. Every later return path and the winner's onPostExecute/onCancelled reset
			// _bImWorking, so a new branch that returns must do the same.
			boolean bImWinner = false;		
			synchronized (_lockObj) {
				if (!_bImWorking) {
					bImWinner = true;
					_bImWorking = true;	
					_bGateOwner = true;
				}
			}
			
			if (!bImWinner) {
				Log.e(LOG_TAG, ">>>> Loser return");
				return lnRecvMsg;
			}
			Log.e(LOG_TAG, "Winner work start");
			
			// Persisted progress counter for the build pipeline, 0 when never run. Each step below
			// runs only while the counter is under that step's number and then raises it. Build
			// commands save the new value at once, so a killed or cancelled build resumes at the
			// first unfinished step; other commands raise only the local copy.
			int _firstWorkJobStep = PropertyUtil.getInstance(_context).getPropertyInt("firstWorkJob", 0);
			boolean bUpdateFirstJobProperty = true;
			// The true above is overwritten: only the two build commands persist the counter.
			bUpdateFirstJobProperty = _command.equals(CMD_BUILD_MEMBERS_N_REQDATA) || _command.equals(CMD_BUILD_MEMBERS);
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(_context, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(_context, Manifest.permission.READ_CONTACTS);
			// Both read and write contact permissions are required; without them the resolver and
			// _contactUtils stay null and every address-book and group step is skipped.
			boolean bAppPermissionsContracts = bWRITE_CONTACTS && bREAD_CONTACTS;
			
			dba = MoimDBAdapter.getInstance(_context);
			ContentResolver resolver = bAppPermissionsContracts?_context.getContentResolver():null;
			_contactUtils = bAppPermissionsContracts?new ContactUtils(_context,null,null,false):null;

			/**
			 * OEM List..
			 */
			_curOEMGroupInfo = new Hashtable<Long, _tmpGroupInfo>();
			
			Cursor cursorGroup;
			int idxId = 0;
			int idxN = 0;
			int idxOemId = 0;
			if (bAppPermissionsContracts) {

				// Loads the local rows returned by fetchMoims(50) and indexes them by their oemId
				// column, the contact group id, together with the local _id and name.
				cursorGroup = dba.fetchMoims(50);
				cursorGroup.moveToFirst();
				idxId = cursorGroup.getColumnIndex("_id");
				idxN = cursorGroup.getColumnIndex("name");
				// The column indexes stay 0 when permission is missing, and idxOemId and idxN are
				// later handed to stepSyncGroup.
				idxOemId = cursorGroup.getColumnIndex("oemId");
				while (!cursorGroup.isAfterLast()) {
					_curOEMGroupInfo.put(cursorGroup.getLong(idxOemId), 
											new _tmpGroupInfo(cursorGroup.getLong(idxId), 
																cursorGroup.getString(idxN),
																cursorGroup.getLong(idxOemId)));
					cursorGroup.moveToNext();
				}
				cursorGroup.close();
			}
			
			// Address-book diff, reached with permissions held for the background check command.
			// New contact groups are mirrored first, then raw contacts and phone rows are compared
			// with the snapshots saved by the previous run.
			if (bAppPermissionsContracts && (_command.equals(CMD_CHECK_OEMADDRBOOK) || _command.equals(CMD_CHECK_OEMADDRBOOKBYBG))) {
				stepCheckAddedGroup();
				
				// checked changed name id list
				ArrayList<Long> changeNameIDs = new ArrayList<Long>();
				
				/* Clear tmp data */
				newItemsKey = new Hashtable<String, String>();
				updatedItemsKey = new Hashtable<String, String>();
				deletedItemsKey = new Hashtable<String, String>();

				// addedPhoneItems maps a newly added phone to its name and also keeps the same
				// number from being inserted twice in one run. deletedPhoneItems collects phone
				// data row ids whose rows disappeared, and changeNameIDs above collects raw
				// contact ids whose display name changed.
				Hashtable<String, String> addedPhoneItems = new Hashtable<String, String>();
				Hashtable<String, String> deletedPhoneItems = new Hashtable<String, String>();
				
				// Initialize status store
				ContactNameMapSQLiteStore cnmStatus = new ContactNameMapSQLiteStore(_context, "moimdb", "contactsnamemap", dba.getDatabase());
				// Fetch a cursor with a snapshot of the current contact list
				String[] colsRaw = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DELETED, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.LAST_TIME_CONTACTED };
				// Current raw contacts ordered by id ascending, including rows flagged DELETED.
				// The merge below assumes cnmStatus.keyValuePairs yields its stored entries in the
				// same ascending id order.
				Cursor snapshot = _context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, colsRaw, null, null, ContactsContract.RawContacts._ID + " ASC");

				String snapshotKey;
				String statusKey;
				String snapshotVersion;
				String statusVersion;
				int snapshotDeleted;
				boolean found;
				try {
					int keyColumnIndex = snapshot.getColumnIndexOrThrow(ContactsContract.RawContacts._ID);
					int valueColumnIndex = snapshot.getColumnIndexOrThrow(ContactsContract.RawContacts.VERSION);
					int deletedColumnIndex = snapshot.getColumnIndexOrThrow(ContactsContract.RawContacts.DELETED);

					Enumeration nameKVPs = cnmStatus.keyValuePairs();
					snapshot.moveToFirst();

					// Two-pointer merge of stored ids against the snapshot. Example: stored 3 and
					// 7, snapshot 2, 3, 5, 9. For stored 3, id 2 is new and id 3 matches; for
					// stored 7, id 5 is new and 9 is larger, so the walk breaks and 7 is recorded
					// as deleted. The loop after this one then records 9 as new.
					while (nameKVPs.hasMoreElements()) {
						ContactMapPair nameKVP = (ContactMapPair)nameKVPs.nextElement();
						statusKey = nameKVP.getId();
						statusVersion = nameKVP.getVersion();
						found = false;

						while (!snapshot.isAfterLast() && !found) {
							snapshotKey = snapshot.getString(keyColumnIndex);
							snapshotVersion = snapshot.getString(valueColumnIndex);
							snapshotDeleted = snapshot.getInt(deletedColumnIndex);

							// Ids are compared as numbers through ToolTip.getLongValue, so 10
							// sorts after 9 as it does in the cursor.
							if(ToolTip.getLongValue(snapshotKey) <= ToolTip.getLongValue(statusKey))
							{
								// As both lists are ordered by ID, if the current snapshot item id is > current status item id
								// we know that the status item has been deleted
								if(snapshotKey.equals(statusKey)){
									// Item still exists in the snapshot
									found = true;
									// A stored contact that is still present but flagged DELETED
									// counts as deleted; otherwise only a version change marks it
									// updated.
									if(snapshotDeleted == 1){
										deletedItemsKey.put(statusKey, statusVersion);
									}else{
										if(!statusVersion.equals(snapshotVersion)){
											updatedItemsKey.put(snapshotKey, snapshotVersion);
										}
									}
								}
								else if(snapshotDeleted != 1)
								{
									newItemsKey.put(snapshotKey, snapshotVersion);
								}
							}
							else
							{
								// Leaving without moveToNext keeps this snapshot row for the next
								// stored id.
								break;
							}


							snapshot.moveToNext();
						}

						// If the status item is not found in the snapshot, it has been deleted
						if (!found)
						{
							deletedItemsKey.put(statusKey, statusVersion);
						}
					}

					// Snapshot rows past the largest stored id are all new unless flagged DELETED.
					while(!snapshot.isAfterLast())
					{
						snapshotKey = snapshot.getString(keyColumnIndex);
						snapshotVersion = snapshot.getString(valueColumnIndex);
						snapshotDeleted = snapshot.getInt(deletedColumnIndex);

						if(snapshotDeleted != 1)
						{
							Log.d(LOG_TAG, "Found a new item with key: " + snapshotKey);
							newItemsKey.put(snapshotKey, snapshotVersion);
						}

						snapshot.moveToNext();
					}
				}
				finally
				{
					if (snapshot != null)
					{
						snapshot.close();
					}
				}
				
				// Initialize sync store
				ContactPhoneMapSQLiteStore phoneStatus = new ContactPhoneMapSQLiteStore(_context, "moimdb", "contacts", dba.getDatabase());
				// Fetch a cursor with a snapshot of the current contact list
				try{
					// phoneStatus holds one entry per phone data row, with its version, raw
					// contact id and phone, as saved by the previous run.
					phoneStatus.load();

					// Columns read by index below: 0 data row id, 1 raw contact id, 2 data
					// version, 3 display name, 4 number, 5 type.
					String[] cols = {Phone._ID, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.DATA_VERSION, ContactsContract.Data.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE };
					
					// First loop through new items
					
					Enumeration<String> e1 = newItemsKey.keys();
					String key;
					String version;
					String oemName;
					while (e1.hasMoreElements())
					{
						// New raw contacts: each of their phone rows becomes or links a member,
						// and the contact's groups are recorded for the server.
						key = e1.nextElement();
						version = newItemsKey.get(key);
	
						snapshot = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cols, ContactsContract.Data.RAW_CONTACT_ID +" = ?",
								new String[]{ key }, ContactsContract.CommonDataKinds.Phone._ID + " ASC");
	
						int phonenumidx;
						String phone;
						int nameidx;
						String name;
						int ridx;
						long recordid;
						// bRCOK lets only the first phone row write the contact's name entry, so
						// each raw contact has one name-map entry.
						boolean bRCOK = false;
						long memid;
						Cursor mc;
						ContentValues initialValues;
						if (snapshot.getCount() > 0) {
							// Contact groups of this raw contact, fetched once and reused for each
							// of its phone rows.
							long[] gids = _contactUtils.getGroupIds(ToolTip.getLongValue(key));

							snapshot.moveToFirst();
							while (!snapshot.isAfterLast()) {
								nameidx = snapshot.getColumnIndex(Phone.DISPLAY_NAME);
								name = snapshot.getString(nameidx);
								phonenumidx = snapshot.getColumnIndex(Phone.NUMBER);
								if (snapshot.isNull(phonenumidx)) {
									phone = null;
								} else {
									phone = ToolTip.getPhoneNum(snapshot.getString(phonenumidx));
								}
								if (!bRCOK) {
									cnmStatus.add(key, version, name);	
									bRCOK = true;
								}
								
								if (phone != null && phone.length() > 0) {
									// For a phone that is already a member: if that member has no
									// address-book link yet (recordID null or not above 0), it is
									// linked to this raw contact and data row; otherwise
									// insertMember is called for the number and memid takes its
									// result. Either way the member is attached to the contact's
									// groups, but the phone is not added to phoneStatus or
									// addedPhoneItems.
									memid = dba.getMemberID(phone, null);
									if (memid>0) {
										mc = dba.fetchMember(memid);
										ridx = mc.getColumnIndex("recordID");
										recordid = -1;
										if (!mc.isNull(ridx)) 
											recordid = mc.getLong(ridx);
										mc.close();
										if (recordid<=0) {
											initialValues = new ContentValues();
											initialValues.put("recordID", ToolTip.getLongValue(key));
											initialValues.put("recordPID", snapshot.getLong(0));
											dba.updateMember(memid, initialValues);
										} else {
											memid = dba.insertMember(name,
																		phone,
																		0,
																		snapshot.getInt(1),
																		snapshot.getInt(0),0L,0,0L);	
										}
										if (gids != null)
											addGroupMap(gids, memid, phone);
									} else {
										// Does not exists in our members
										memid = dba.insertMember(name, phone, 
												0,
												snapshot.getInt(1),
												snapshot.getInt(0),0L,0,0L);
										// Only numbers with no existing member are saved in
										// phoneStatus and listed in addedPhoneItems, so only they
										// are reported to the server as added.
										phoneStatus.add(snapshot.getString(0), snapshot.getString(2), key, phone);	
										addedPhoneItems.put(phone, name);
										
										if (gids != null)
										addGroupMap(gids, memid, phone);
									}
								}
								
								snapshot.moveToNext();
							}
							snapshot.close();
						}else{
							// A raw contact without phone rows still gets a name-map entry, taken
							// from its first Data row, so later diffs see it as known instead of
							// new.
							snapshot.close();
							
							cursorGroup = _context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
									   new String[]{ContactsContract.Data.DISPLAY_NAME},
									   ContactsContract.Data.RAW_CONTACT_ID+"="+key,
									   null,
									   null);
							cursorGroup.moveToFirst();
							if (!cursorGroup.isAfterLast()) {
								cnmStatus.add(key, version, cursorGroup.getString(0));	
							}
							cursorGroup.close();
						}						
					}
	
					// THEN CHECK UPDATED AND IF ANY REMOVE
					Enumeration<String> e2 = updatedItemsKey.keys();
					// Updated raw contacts: the display name is refreshed first, then the
					// contact's phone rows are merged against phoneStatus.
					ContentResolver cr = _context.getContentResolver();
					while (e2.hasMoreElements())
					{
						key = e2.nextElement();
						version = updatedItemsKey.get(key);
						
						cursorGroup = cr.query(ContactsContract.Data.CONTENT_URI,
										   new String[]{ContactsContract.Data.DISPLAY_NAME},
										   ContactsContract.Data.RAW_CONTACT_ID+"="+key,
										   null,
										   null);
						oemName = "";
						if (cursorGroup.getCount()>0) {
							cursorGroup.moveToFirst();
							oemName = cursorGroup.getString(0);
						}
						cursorGroup.close();
						// cnmStatus.get always finds an entry here because updated keys come only
						// from stored entries. A changed name updates the members linked by raw
						// contact id and queues the id for the server; an empty name is used when
						// the contact has no Data row.
						if (!oemName.equals(cnmStatus.get(key).getData())) {
							long cid = Long.parseLong(key);
							dba.updateMemberNameByOEM(cid, oemName);
							changeNameIDs.add(cid);
						}
						cnmStatus.update(key, version, oemName);
						
						long[] gids = _contactUtils.getGroupIds(ToolTip.getLongValue(key));
						
						snapshot = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cols, ContactsContract.Data.RAW_CONTACT_ID +" = ?",
								new String[]{ key }, ContactsContract.CommonDataKinds.Phone._ID + " ASC");
	
						// Next check snapshot vs store
						Enumeration statusKVPs = phoneStatus.keyValuePairs(key);
	
						// Second ordered merge, of this raw contact's stored phone rows against
						// its current ones, both by data row id; it relies on
						// phoneStatus.keyValuePairs(key) returning ascending ids.
						snapshot.moveToFirst();
	
						String name;
						String phone;
						while(statusKVPs.hasMoreElements()){
							ContactMapPair statusKVP = (ContactMapPair)statusKVPs.nextElement();
							statusKey = statusKVP.getId();
							statusVersion = statusKVP.getVersion();
							String statusPhone = statusKVP.getPhone();
							
							found = false;
							while (!snapshot.isAfterLast() && !found) {
								snapshotKey = snapshot.getString(0);
								int rcid = snapshot.getInt(1);
								snapshotVersion = snapshot.getString(2);
								name = snapshot.getString(3);
								if (snapshot.isNull(4)) {
									phone = null;
								} else {
									phone = ToolTip.getPhoneNum(snapshot.getString(4));
								}
								// Rows without a number move the cursor on without consuming the
								// stored entry.
								if (phone != null && phone.length() > 0) {

									// As both lists are ordered by ID, if the current snapshot item id is > current status item id
									// we know that the status item has been deleted
									int keyComp = Long.valueOf(ToolTip.getLongValue(snapshotKey)).compareTo(ToolTip.getLongValue(statusKey));
									if (keyComp == 0) {
										found = true;
										// The four columns are read as member id, join flag, phone
										// and moim count; with no row, memberID stays -1 and the
										// member branches below are skipped.
										Cursor c = dba.getMemberInfoByOEMKey(Long.parseLong(snapshotKey));
										long memberID = -1;
										int join = -1;
										int moimcnt = 0;
										String ophone = "";
										if (c.getCount()>0) {
											memberID = c.getLong(0);
											join = c.getInt(1);
											ophone = c.getString(2);
											moimcnt = c.getInt(3);
										}
										c.close();
										
										// The version compare chooses between the number-change
										// handling and the group reconciliation in the else
										// branch; only the first case updates the stored entry
										// afterwards.
										if (!statusVersion.equals(snapshotVersion)){
											if (memberID>0) {
												// When the number changed, a member who has joined
												// (join 1) or belongs to any moim is kept, and the
												// new number is added as a separate member. Any
												// other member is deleted, an existing member with
												// the new number takes over the record ids, and the
												// new number is offered to setGroupSync for removal.
												if (!ophone.equals(phone)) {
													if (join==1 || moimcnt > 0) {
														if (!addedPhoneItems.containsKey(phone)) {
															if (dba.getMemberID(phone, null) < 0) {
																long memid = dba.insertMember(name,
																		phone, 
																		0,
																		rcid,
																		Integer.parseInt(snapshotKey),0L,0,0L);	
																addedPhoneItems.put(phone, name);
																addGroupMap(gids, memid, phone);
															}
														}
													} else {
														long nID = dba.getMemberID(phone, null);
														dba.deleteMember(memberID);
														if (nID>0) {
															ContentValues initialValues = new ContentValues();
															initialValues.put("recordID", rcid);
															initialValues.put("recordPID", Long.parseLong(snapshotKey));
															dba.updateMember(nID, initialValues);
														}
														setGroupSync(gids, phone, false); 
													}
												} else {
													// add the phone if not registered yet
													if (!addedPhoneItems.containsKey(phone)) {
														if (dba.getMemberID(phone, null) < 0) {
															long memid = dba.insertMember(name,
																	phone, 
																	0,
																	rcid,
																	Integer.parseInt(snapshotKey),0L,0,0L);
	
															addedPhoneItems.put(phone, name);
															addGroupMap(gids, memid, phone);
														}
													}
												}
											}
											
											
											phoneStatus.update(snapshotKey, snapshotVersion, key, phone);
										} else {
											// Unchanged row: the member's OEM-group links are
											// reconciled with the contact's current groups.
											if (memberID>0) {
												// Check each OEM group the member belongs to
												StringBuilder sbQuery = new StringBuilder();
												// Links of this member to moims with status 50, read
												// as pairs of local moim id and gpk, the contact
												// group id.
												sbQuery.append("SELECT ").append("moimID").
														append(",").append("gpk").
														append(" FROM ").
														append("MoimMembers").append(" mm,").
														append("Moim").append(" m ").
														append(" WHERE mm.").append("memberID").append("=").append(memberID).
														append(" AND mm.").append("moimID").append("=m.").append("_id").
														append(" AND m.").append("status").append("=50");
												Cursor gc = dba.getRawQuery(sbQuery.toString());
												gc.moveToFirst();
												int aj = 0;
												// The walk treats the links and gids as ascending
												// lists. A link below the next contact group id is
												// deleted and queued for removal, an equal one is
												// kept and advances aj, and contact groups left
												// after the last link are added. Example: links 4
												// and 7 with gids [4, 9]: 4 matches and aj becomes
												// 1; 7 is below 9, so its link is deleted; 9 is then
												// added by the loop after the cursor.
												while (!gc.isAfterLast()) {
													long mid = gc.getLong(0);
													long cgid = gc.getLong(1);
													if (gids != null) {
														if (aj<gids.length) {
															for (;aj<gids.length;aj++) {
																if (cgid < gids[aj]) { // no longer in this OEM group
																	dba.deleteAnyTable("MoimMembers", 
																						"moimID=? AND memberID=?", 
																						new String[]{String.valueOf(mid), String.valueOf(memberID)});
																		setGroupSync(cgid, phone, false);
																		break;
																} else if (cgid == gids[aj]) {
																	aj++;
																	break;
																}
															}
														} else {
															dba.deleteAnyTable("MoimMembers", 
																				"moimID=? AND memberID=?", 
																				new String[]{String.valueOf(mid), String.valueOf(memberID)});															
															setGroupSync(cgid, phone, false);
														}
													} else {
														dba.deleteAnyTable("MoimMembers", 
																			"moimID=? AND memberID=?", 
																			new String[]{String.valueOf(mid), String.valueOf(memberID)});												
														setGroupSync(cgid, phone, false);
													}
													gc.moveToNext();
												}
												gc.close();
												// add the remaining OEM groups
												if (gids != null && aj < gids.length) {
													for (;aj<gids.length;aj++) { 
														addGroupMap(gids[aj], memberID, phone);
													}
												}
											}
										}
	
										snapshot.moveToNext();
										
									} else if (keyComp > 0){
										// The stored phone row is gone. Its id goes to the
										// recordPID delete, its entry is dropped and its number is
										// offered for group removal; the break keeps the current
										// cursor row for the next stored entry.
										deletedPhoneItems.put(statusKey, statusVersion);
										phoneStatus.remove(statusKey);
										
										setGroupSync(gids, statusPhone, false);
										break;
									} else {
										// 새로운 항목을 발견했다.
										Log.d(LOG_TAG, "Found a new item with key: " + snapshotKey);
	
										// New phone row: a member is inserted when the number is
										// unknown and not yet added, and the groups are attached
										// whenever a member id exists.
										long memid = dba.getMemberID(phone, null);
										if (!addedPhoneItems.containsKey(phone)) {
											if (memid<0) {
												memid = dba.insertMember(name,
																		phone, 
																		0,
																		rcid,
																		Integer.parseInt(snapshotKey),0L,0,0L);
												addedPhoneItems.put(phone, name);
											}
										}
										
										if (memid>=0)
											addGroupMap(gids, memid, phone);
										
										phoneStatus.add(snapshotKey, snapshotVersion, key, phone);
										snapshot.moveToNext();
									}
								}else{
									// skip entries without a phone number
									snapshot.moveToNext();
								}									
							}
							// The cursor ran out before this stored entry matched, so it is
							// treated as deleted.
							if (!found)
							{
								deletedPhoneItems.put(statusKey, statusVersion);
								phoneStatus.remove(statusKey);
								
								setGroupSync(gids, statusPhone, false);
							}
						}
						// Check for any remaining new items in the snapshot
						while (!snapshot.isAfterLast()) {
							// Cursor rows left after all stored entries are new phone rows,
							// handled like the new-row case above.
							snapshotKey = snapshot.getString(0);
							int rcid = snapshot.getInt(1);
							snapshotVersion = snapshot.getString(2);
							name = snapshot.getString(3);
							if (snapshot.isNull(4)) {
								phone = null;
							} else {
								phone = ToolTip.getPhoneNum(snapshot.getString(4));
							}
							if (phone != null && phone.length() > 0) {						
								long memid = dba.getMemberID(phone, null);
								if (!addedPhoneItems.containsKey(phone)) {
									if (memid<0) {
										// First Add name ..
										memid = dba.insertMember(name,
												phone, 
												0,
												rcid,
												Integer.parseInt(snapshotKey),0L,0,0L);	
										addedPhoneItems.put(phone, name);
									}
								}
								
								if (memid>=0)
									addGroupMap(gids, memid, phone);
								phoneStatus.add(snapshotKey, snapshotVersion, key, phone);
							}
			
							snapshot.moveToNext();
						}
	
						//Close snapshot
						snapshot.close();
					}
					
					// Deleted raw contacts: their ids are joined with commas, dropped from the
					// name map and passed to deleteOEMMember by recordID.
					String deletedPhone = null;
					String delids = "";
					int n = 0;
					if (deletedItemsKey.size()>0) {
						e2 = deletedItemsKey.keys();
						while (e2.hasMoreElements()) {
							key = e2.nextElement();
							if (n++==0) {
								delids = key;
							} else {
								delids = delids + "," + key;
							}						
							cnmStatus.remove(key);						
						}
						deletedPhone = deleteOEMMember(delids,deletedItemsKey.size(),0);
					}

					// Deleted phone rows go to deleteOEMMember by recordPID, and the phones of
					// both passes are joined into one list.
					if (deletedPhoneItems.size()>0) {
						delids = null;
					 	n = 0;
						e2 = deletedPhoneItems.keys();
						while (e2.hasMoreElements()) {
							key = e2.nextElement();
							if (n++==0) {
								delids = key;
							} else {
								delids = delids + "," + key;
							}						
						}
						String deletedPhone1 = deleteOEMMember(delids,deletedPhoneItems.size(),1);
						if (deletedPhone!=null && deletedPhone.length()>0)
							deletedPhone = deletedPhone + "," + deletedPhone1;
						else
							deletedPhone = deletedPhone1;
					}

					// The comma list is turned into a %-separated list for syncDeletedMembers.
					if (deletedPhone!=null) {
						// jiin delete
						JiinDataManager.getInstance(_context).syncDeletedMembers(deletedPhone.replaceAll(",", "%"));
					}
				}catch(Exception e){
					// Any exception ends the diff here, but the finally block still saves both
					// stores with every change made so far.
					e.printStackTrace();
				}finally{
					try{
						phoneStatus.save();
					}catch(Exception ex){
					}
					try{
						cnmStatus.save();
					}catch(Exception ex){
					}
				}
				
				// Newly added numbers are sent after the stores are saved, and a failure is only
				// logged.
				if (addedPhoneItems.size()>0) {
					// 추가된회원을 전송한다.
					try {
						JiinDataManager.getInstance(_context).syncOEMAddedMembers(0, addedPhoneItems);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(LOG_TAG, e.toString());
					}
				}

				// Members whose names changed are sent as entries made of the phone, the name
				// bytes passed through ByteUtils.toHexString and Y, separated by semicolons, with
				// each entry ending in %.
				if (changeNameIDs.size()>0) {
					StringBuilder sbT = new StringBuilder();
					Cursor c;
					StringBuilder sbTargets = new StringBuilder();
					for (int ki=0;ki<changeNameIDs.size();ki++) {
						if (ki>0)
							sbT.append(",");
						sbT.append(String.valueOf(changeNameIDs.get(ki)));
					}
					String contactIds = sbT.toString();
					c = dba.getPhoneNameByOEMCIDs(contactIds);
					if (c.getCount() > 0) {
						while (!c.isAfterLast()) {

							sbTargets.append(c.getString(0)).
									  append(";").
									  append(ByteUtils.toHexString(c.getString(1).getBytes())).
									  append(";").
									  append("Y").
									  append("%");

							c.moveToNext();
						}
					}
					c.close();
					String target = sbTargets.toString();
					if (target.length()>0) {
						JiinProtocolHelper.changeName(target, false);
					}
				}
			} else if ( _command.equals(CMD_BUILD_MEMBERS) ||  _command.equals(CMD_BUILD_MEMBERS_N_REQDATA) ) {
				// The data-request build first registers presence and loads board bookmark
				// numbers, before the contact import.
				if ( _command.equals(CMD_BUILD_MEMBERS_N_REQDATA)) {
					PresenceManager.getInstance(_context).registeMyPresenceInfo(true); // synchronous.
					
					BoardResponse res = BoardProtocolHelper.getBookmarkBnos(false);
					BoardDataManager.getInstance(_context).parseResponse(String.valueOf(BoardRequest.IMODE_BOOKMARK_BNOS), res);
				}
				
				Cursor cur = null;
				if (bAppPermissionsContracts) {
					// Every phone data row, ordered by raw contact id; the name-map pass below
					// depends on this order.
					String colsRaws[] = {Phone._ID, ContactsContract.Data.RAW_CONTACT_ID, Phone.NUMBER, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA_VERSION };
					cur = resolver.query(ContactsContract.Data.CONTENT_URI,
							colsRaws,
							"mimetype='vnd.android.cursor.item/phone_v2'",
							null,
							ContactsContract.Data.RAW_CONTACT_ID+ " ASC");
				} else { // not permitted
					// Without contact permissions the import counts as done, so the network steps
					// still run.
					if (_firstWorkJobStep<1)
						_firstWorkJobStep = 1;
				}
				
				newItemsKey = new Hashtable<String, String>();
				// Step 0, the full contact import, runs only on a first build. phoneStatus is
				// reset, each distinct number becomes one member with newItemsKey as the set of
				// numbers seen, and every phone row is stored even when its number repeats.
				if (_firstWorkJobStep<1) {
					ContactPhoneMapSQLiteStore phoneStatus = new ContactPhoneMapSQLiteStore(_context, "moimdb", "contacts", dba.getDatabase());
	
					int phoneKeyidx = 0;			
					int contactKeyidx = 0;	
					int phonenumidx = 0;
					int nameidx = 0;
					int versionidx = 0;
	
					// The transaction is marked successful in the finally block, even after an
					// exception or a cancel.
					dba.beginTrans();
					
					try{
						phoneStatus.reset();		
						if (cur.getCount() > 0) {
							cur.moveToFirst();
							phoneKeyidx = cur.getColumnIndex(Phone._ID);
							contactKeyidx = cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
							phonenumidx = cur.getColumnIndex(Phone.NUMBER);
							nameidx = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
							versionidx = cur.getColumnIndex(ContactsContract.Data.DATA_VERSION);
	
							long phid;
							long ctid;
							String name;
							String phone;
							while (!cur.isAfterLast() && !isCancelled()) {
								phid = cur.getLong(phoneKeyidx);
								ctid = cur.getLong(contactKeyidx);
								name = cur.getString(nameidx);
								phone = ToolTip.getPhoneNum(cur.getString(phonenumidx));
	
								String version = cur.getString(versionidx);
								if (phone != null && phone.length() > 0) {
									if (!newItemsKey.containsKey(phone)) {
										dba.insertMember(name,
																phone, 
																0,
																ctid,
																phid,0L,0,0L);
										newItemsKey.put(phone, name);
									}
									// The store key is the data row id, stored with its version,
									// raw contact id and number, which is the layout the diff path
									// reads later.
									phoneStatus.add(Long.toString(phid), version, Long.toString(ctid), phone);
								}
	
								cur.moveToNext();
							}
						}	
					}catch(Exception e){
						DebugMsgSender.doPostHttp(NMConfiguration.getInstance(_context).getPhoneNum(), "exception:"+e);
						e.printStackTrace();
						Log.e(LOG_TAG, e.toString());
					}finally{
						try{
							phoneStatus.save();
						}catch (Exception e) {
						}
						
						dba.setTransOK();
						dba.endTrans();
					}
					
					if (isCancelled()) {
						_bImWorking = false;
						return lnRecvMsg;
					}
					
					// Builds the name map by walking raw contacts that are not deleted against the
					// rewound phone cursor, both ascending by raw contact id. Each raw contact
					// with a phone row gets one entry with its raw version and the name of its
					// first phone row; contacts without phone rows get none. Example: raw ids 1,
					// 2, 4 and phone rows 1, 1, 4: id 1 matches the first row, id 2 skips the
					// second row 1 and stops at 4, and id 4 matches it.
					ContactNameMapSQLiteStore cmap = new ContactNameMapSQLiteStore(_context, "moimdb", "contactsnamemap", dba.getDatabase());
					String[] colsRaw = {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION };
					Cursor rawcur = _context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, colsRaw, ContactsContract.RawContacts.DELETED+"<>1", null, ContactsContract.RawContacts._ID + " ASC");
						
					dba.beginTrans();
					
					try {
						rawcur.moveToFirst();
						cur.moveToFirst();
						int ctKeyColumnIndex = rawcur.getColumnIndexOrThrow(ContactsContract.RawContacts._ID);
						int rawVersionColumnIndex = rawcur.getColumnIndexOrThrow(ContactsContract.RawContacts.VERSION);
						int curKeyColumnIndex = cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
						long ctKey;
						int rawVersion;
						long curKey;
						nameidx = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
						while (!rawcur.isAfterLast() && !isCancelled()) {
							ctKey = rawcur.getLong(ctKeyColumnIndex);
							rawVersion = rawcur.getInt(rawVersionColumnIndex);
							boolean found = false;
							while (!cur.isAfterLast() && !found) {
								curKey = cur.getLong(curKeyColumnIndex);
								if (ctKey==curKey) {
									found = true;
	
									String rcid = Long.toString(curKey);
									String rVersion = Integer.toString(rawVersion);
									cmap.add(rcid,rVersion,cur.getString(nameidx));
									cur.moveToNext();
								} else if (ctKey<curKey) {
									break;
								} else {
									cur.moveToNext();
								}
							}
							
							rawcur.moveToNext();
						} 
					} catch (Exception e) {
						DebugMsgSender.doPostHttp(NMConfiguration.getInstance(_context).getPhoneNum(), "exception:"+e);
						e.printStackTrace();
						Log.e(LOG_TAG, e.toString());
					} finally {
						rawcur.close();
						cur.close();
						try{		
							cmap.save();
						}catch (Exception e) {
						}
						
						dba.setTransOK();
						dba.endTrans();
					}
						
					if (isCancelled()) {
						_bImWorking = false;
						return lnRecvMsg;
					}
					
					// The import is complete, so step 1 is recorded; a build that returns on
					// cancel before this line redoes the import next time.
					_firstWorkJobStep = 1;
					if (bUpdateFirstJobProperty)
						PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);
				} else if (cur != null) {
					cur.close();
				}
				
				// 1. Get Profiles
				if (isCancelled()) {
					_bImWorking = false;
					return lnRecvMsg;
				}
				// Steps 2 and 3 load the profile and the first Jiin list pages, and each is saved
				// as soon as it finishes.
				if (_firstWorkJobStep<2) {
					stepProfile();
					_firstWorkJobStep = 2;
					if (bUpdateFirstJobProperty)
						PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);
				}
				
				// 2. Jiin List 1st
				if (isCancelled()) {
					_bImWorking = false;
					return lnRecvMsg;
				}				
				if (_firstWorkJobStep<3) {
					stepJiin1st();
					_firstWorkJobStep = 3;
					if (bUpdateFirstJobProperty)
						PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);
				}
				
				// Open list fragments are told to refresh once the contact and profile steps are
				// done.
				if (BoardListViewLmFragment.getInstance() != null) {
					BoardListViewLmFragment.getInstance().refreshUI(90);
				}
				if (FriendsListFragment.getInstance() != null) {
					FriendsListFragment.getInstance().refreshUI(2);
				}
			}
			
			if (isCancelled()) {
				_bImWorking = false;
				return lnRecvMsg;
			}
			
			// The background address-book command skips the moim steps and goes straight to the
			// remaining ones.
			if (!_command.equals(CMD_CHECK_OEMADDRBOOKBYBG)) {
				// 4. Moim List & Checked Delete/Exit/Join
				_syncMoimSeq = NMConfiguration.getInstance(_context).getSyncMoimSEQ();
				if (_command.equals(CMD_BUILD_MEMBERS) || _command.equals(CMD_BUILD_MEMBERS_N_REQDATA)) {
					if (isCancelled()) {
						_bImWorking = false;
						return lnRecvMsg;
					}
					if (_firstWorkJobStep<4) {
						stepMoimList();
						_firstWorkJobStep = 4;
						if (bUpdateFirstJobProperty)
							PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);	
					}
	
					if (isCancelled()) {
						_bImWorking = false;
						return lnRecvMsg;
					}
					if (_firstWorkJobStep<6) {
						stepRejectMoimList();
						_firstWorkJobStep = 6;
						if (bUpdateFirstJobProperty)
							PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);
					}
				}
				
				// 5. Pending Moim List
				if (isCancelled()) {
					_bImWorking = false;
					return lnRecvMsg;
				}
				// Non-build commands refresh pending moims on every run regardless of the counter;
				// builds do it only while the counter is below 7.
				if (_firstWorkJobStep<7||!bUpdateFirstJobProperty) {
					stepPendingMoimList(_syncMoimSeq);
					_firstWorkJobStep = 7;
					if (bUpdateFirstJobProperty)
						PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);
				}
				
				if (MoimListFragment.getInstance() != null)
					MoimListFragment.getInstance().refreshUI(1);
			}

			if (isCancelled()) {
				_bImWorking = false;
				return lnRecvMsg;
			}
			// Step 8 fetches chat history only for the data-request build; other commands only
			// advance the counter.
			if (_firstWorkJobStep<8) {
				if (_command.equals(CMD_BUILD_MEMBERS_N_REQDATA))
					stepChatMessage();
				_firstWorkJobStep = 8;
				if (bUpdateFirstJobProperty)
					PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);	
				
				if (ChatRoomListFragment.getInstance() != null) {
					ChatRoomListFragment.getInstance().refreshUI(3, "refreshData");
				} 
			}
		
			// 6. Jiin List
			if (isCancelled()) {
				_bImWorking = false;
				return lnRecvMsg;
			}
			// Step 9 syncs added members for the build commands, with mode 0 when a stored
			// sync.slow.offset is above 0 and mode 1 otherwise. The sync gets three tries: a
			// success sets nFailRTry to 4 and ends the loop, failures one and two retry, and the
			// third returns 0 without advancing the counter, so the next build retries this step.
			if (_firstWorkJobStep<9) {
				if (_command.equals(CMD_BUILD_MEMBERS)||_command.equals(CMD_BUILD_MEMBERS_N_REQDATA)) {
					int startOffset = PropertyUtil.getInstance(_context).getPropertyInt("sync.slow.offset", 0);
					int nFailRTry = 0;
					do {
						try {
							if (startOffset>0) {
								JiinDataManager.getInstance(_context).syncAddedMembers(0, true, this);
							} else {
								JiinDataManager.getInstance(_context).syncAddedMembers(1, true, this);
							}
							PropertyUtil.getInstance(_context).setPropertyInt("sync.slow", 1);
							nFailRTry = 4;
						} catch (Exception e) {
							e.printStackTrace();
							nFailRTry++;
							if (nFailRTry>=3) {
								_bImWorking = false;
								return lnRecvMsg;
							}
							continue;
						}
					} while (nFailRTry<=3);
				} else if (_command.equals(CMD_BUILD_MEMBERS)) {
					int nFailRTry = 0;
					do {
						try {
							JiinDataManager.getInstance(_context).syncAddedMembers(1, true, this);
							nFailRTry = 4;
						} catch (Exception e) {
							e.printStackTrace();
							nFailRTry++;
							if (nFailRTry>=3) {
								_bImWorking = false;
								return lnRecvMsg;
							}
							continue;
						}
					} while (nFailRTry<=3);
				}
				// For non-build commands this only raises the local counter.
				_firstWorkJobStep = 9;
				if (bUpdateFirstJobProperty)
					PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);	
				
				if (FriendsListFragment.getInstance() != null) {
					FriendsListFragment.getInstance().refreshUI(2);
				}
			}			
			
			// 7. Get Follows
			if (isCancelled()) {
				_bImWorking = false;
				return lnRecvMsg;
			}			
			if (_firstWorkJobStep<10) {
				stepGetFollows();
				_firstWorkJobStep = 10;
				if (bUpdateFirstJobProperty)
					PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);	
			}			
			
			// 8. Get Bookmarks 
			if (isCancelled()) {
				_bImWorking = false;
				return lnRecvMsg;
			}			
			// Steps 11 and 12 raise the counter only when the helper reports success, so a failed
			// bookmark or schedule fetch is retried by the next build.
			if (_firstWorkJobStep<11) {
				if (stepWifiBookmarkList()) {
					_firstWorkJobStep = 11;
					if (bUpdateFirstJobProperty)
						PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);
				}
			}
			
			// 9. Get Moim Schedule
			if (isCancelled()) {
				_bImWorking = false;
				return lnRecvMsg;
			}			
			if (_firstWorkJobStep<12) {
				if (stepMoimSchedule()) {
					_firstWorkJobStep = 12;
					if (bUpdateFirstJobProperty)
						PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", _firstWorkJobStep);
				}
			}
			
			// Group sync sends the add and remove queues built during the address-book diff, and
			// mirrors contact group creation, renames and deletions.
			if (bAppPermissionsContracts) {
				stepSyncGroup(idxOemId,idxN);
			}
			
			// Cache cleanup runs last; the result becomes 1 and progress 0 is published, which
			// onProgressUpdate ignores.
			checkCachedMemory();
			lnRecvMsg = 1L;
			publishProgress(Integer.valueOf(0));
		}
		
		return lnRecvMsg;
	}
	
    /**
     * Prunes local storage: deleted or old shared groups, old punch failures, cached board items
     * and replies past fixed counts, and temp files older than a cutoff that tightens as free
     * space shrinks. It runs at the end of the gated pipeline and on CMD_CHECK_NORMAL.
     */
    private void checkCachedMemory() {
		NMConfiguration conf = NMConfiguration.getInstance(_context);
		if (dba==null)
			dba = MoimDBAdapter.getInstance(_context);
		
		// Delete db
		StringBuilder sb = new StringBuilder();
		// Removes SGroup rows flagged deleted, except those whose files still have a history row
		// with status below 7.
		sb.append("deleted").append("=1").
		append(" AND ").
		append("_id").
		append(" NOT IN (").
		append("SELECT g._id FROM ").
		append("SHistory").append(" h,").
		append("SGFMap").append(" m,").
		append("SGroup").append(" g ").
		append(" WHERE g.").append("deleted").append("=1").
		append(" AND g._id=m.").append("gid").
		append(" AND m.").append("fid").append("=h.").append("fileUId").
		append(" AND h.").append("status").append("<").append(7);
		sb.append(")");
		dba.deleteAnyTable("SGroup", sb.toString(), null); // delete in deleted status..
		
		// 2. older than 6 months
		long time6month = System.currentTimeMillis() - 15552000000L;
		dba.deleteAnyTable("SGroup", 
				"_id in (select _id from SGroup where REGTIME <"+time6month+" )", null);
		
		// 3. PunchFailedHistory 2hours
		long time7days = System.currentTimeMillis() - 7200000L;
		dba.deleteAnyTable("PunchFailedHistory", 
				"_id in (select _id from PunchFailedHistory where regTime <"+time7days+" )", null);
		
		// 5. Counted stat by over fetch items
		Cursor c = dba.queryAnyTable("select _id from board order by freq desc, _id desc limit -1 offset 100", null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			BoardDataManager bmanager = BoardDataManager.getInstance(_context); 
			BoardItem bi;
			while (!c.isAfterLast()) {
				bi = bmanager.getCachedItem(c.getLong(0));
				BoardItem.deleteTmpFiles(bi, conf.getDnTempDirPath());
				c.moveToNext();
			}
		}
		c.close();
		
		// 6. Counted stat by over fetch items

		String where = "_id in (select _id from Board where BOOKMARK!=1 order by freq desc, createdTime desc, _id desc limit -1 offset 500)";
		
		// Keeps the top 500 non-bookmarked board rows and the top 500 replies, ranked by freq,
		// then creation time and id; bookmarked board rows are never counted or deleted here.
		dba.deleteAnyTable("Board", where, null);
		dba.deleteAnyTable("BoardReply", "_id in (select _id from BoardReply order by freq desc, createdTime desc, _id desc limit -1 offset 500)", 
							null);
		
		// 7. delete old temp files
		File tmpDir = new File(conf.getDnTempDirPath());

		// Free space chooses the cutoff: under 100,000,000 bytes, files older than 2 days go;
		// under 300,000,000, older than 5; under 800,000,000, older than 10; otherwise older than
		// 30. Example: 250,000,000 bytes free gives a 5-day cutoff.
		long freeSpace = _context.getDir("data", 0).getUsableSpace();
		boolean bEror = !tmpDir.exists() || !tmpDir.canRead();
		if (!bEror) {
			final long modiTime;
			int remDay;

			remDay = -30; // more than 1 month
			if (freeSpace < 100000000L) {
				remDay = -2; // more than 48 hours. not ok
			} else if (freeSpace < 300000000L) {
				remDay = -5; // more than 5 day. not ok
			} else if (freeSpace < 800000000L) {
				remDay = -10; // more than 10 day
			}

			Calendar calnow = Calendar.getInstance();
			calnow.add(Calendar.DAY_OF_MONTH, remDay);
			modiTime = calnow.getTimeInMillis();

			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.lastModified() < modiTime;
				}
			};

			File[] fList = tmpDir.listFiles(filter);
			for (File file : fList) {
				file.delete();
			}
		}
    }

	
	/**
	 * Pages through the first Jiin list 50 entries at a time, feeding each param map to
	 * JiinDataManager, and marks the first query done in NMConfiguration once no next key is
	 * returned.
	 */
	private void stepJiin1st() {
		JiinDataManager jmanager = JiinDataManager.getInstance(_context);
		String firstKey = null;
		JiinResponse _jres;
		do {
			_jres = JiinProtocolHelper.getJiinList1ST(firstKey, "50", false);
			// Result code 30301 is parsed like a success, and it is the only code that continues
			// the loop.
			if ( _jres.isSuccess() || _jres.getResCode().equals("30301") ) {
				int szMsg = _jres.getSizeOfParams();
				for (int i = 0; i < szMsg; i++) {
					Map resParams = _jres.getParamMap(i);
					String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
					jmanager.parseResponse(Integer.toString(JiinRequest.IMODE_JIIN_QUERY1ST), outmode, resParams, -1L, _jres);
				}
			}
			
			firstKey = null;
			if (_jres.getResCode().equals("30301")) { // more data: the response message holds the next start key
				firstKey=_jres.getResMsg();
			}
		} while (firstKey != null);
		
		NMConfiguration.getInstance(_context).setJiin1stQueryDone();
	}
	
	/**
	 * Downloads the moim list, inserts each moim, then fetches and resets each moim's members, all
	 * inside one transaction that is marked successful only when every step finishes without an
	 * exception.
	 */
	private void stepMoimList() {
		MoimDataManager manager = MoimDataManager.getInstance(_context);
		/* phase 1 - moim list, for channel */
		_res = MoimProtocolHelper.getMyMoimList(false);
		if ( _res.isSuccess() ) {
			MoimInfo moim;
			
			int szMsg = _res.getSizeOfParams();
			
			ArrayList<MoimInfo> alMoim = new ArrayList<MoimInfo>();
			Map resParams;
			dba.beginTrans();
			try{
				for (int i=0; i<szMsg; i++) {
					resParams = _res.getParamMap(i);
					String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
					if ( outmode.equals("301") ) { /** MyMoimItem **/
						String 	moimKey  = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
						String 	title    = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_TITLE));
						String 	memo     = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMO));
						long 	owneruopk = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERUOPK), 0L);
						String 	ownername  = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERNAME));
						String 	ownerphone = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERPHONE));
						int     memberCnt  = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMBERCNT), 0);
						int     acpMemberCnt= ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_ACPMEMBERCNT), 0);
						int 	status = ProtocolTools.getIntValue(resParams, "PI1", -1);
						int	    addmemtype = ProtocolTools.getIntValue(resParams, "PI2", 0);
						int     allowSearch = ProtocolTools.getIntValue(resParams, "PI3", 0);
						int     shareJoinType = ProtocolTools.getIntValue(resParams, "PI4", 0);
						String	sharePassword = ProtocolTools.getStringValue(resParams, "PSX1");
						String	sharePasswordHint = ProtocolTools.getStringValue(resParams, "PSX2");
						int     hasGPS = ProtocolTools.getIntValue(resParams, "PI5", 0);
						String 	geom = ProtocolTools.getStringValue(resParams, "PS1");
						String	locName = ProtocolTools.getStringValue(resParams, "PSX3");
						String	wifiSsid = ProtocolTools.getStringValue(resParams, "PSX4"); 
						String	wifiMac = ProtocolTools.getStringValue(resParams, "PSX5");
						long 	createTime = ProtocolTools.getLongValue(resParams, "PL2", 0L);
						int     moimType = ProtocolTools.getIntValue(resParams, "PI6", 0);
						long    moimCopk = ProtocolTools.getLongValue(resParams, "PL3", -1L);
						int     cgsType = ProtocolTools.getIntValue(resParams, "PI7", 0);
						String 	isSecret = ProtocolTools.getStringValue(resParams, "PS2");
						String 	linkedCompanyName = ProtocolTools.getStringValue(resParams, "PSX6");
						
						// 999 marks a moim without coordinates; with GPS, the geom value is split
						// on a semicolon into latitude, then longitude.
						double latitude = 999.0;
						double longitude = 999;
						if (hasGPS == 1) {
							String[] tempArr = geom.split(";");
							latitude = Double.parseDouble(tempArr[0]);
							longitude = Double.parseDouble(tempArr[1]);
						}
						
						// Re-Define status Code
						int mStatus = 0;
						// Server status 0 maps to pending, any positive value to accepted, -2 to
						// exit, -4 to join request and -10 to channel not joined; every other
						// value leaves mStatus at 0.
						if (status==0) { // 승인대기!
							mStatus = MoimDBAdapter.MoimColumns.STATUS_PENDING;
						} else if (status>0) { // 성공, 받는입장에서 - 수신상태.
							mStatus = MoimDBAdapter.MoimColumns.STATUS_ACCEPTED;
						} else if (status==-2) { // OUT!!
							mStatus = MoimDBAdapter.MoimColumns.STATUS_EXIT;
						} else if (status==-4) { // Request JOIN!!(LEAVE)
							mStatus = MoimDBAdapter.MoimColumns.STATUS_REQJOIN;
						} else if (status==-10) { // channel, not joined
							mStatus = MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN;
						}
									
						long photoId;
						// A thumbnail flag of 1 means an image string is present; it is converted
						// and stored, and its photo id is kept on the moim, otherwise the id is
						// -1.
						int existThumb = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_EXISTPHOTO), 0);
						if (existThumb == 1) {
							String	thumbImg =  ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]);
							byte[] pdata = ByteUtils.toBytesFromHexString(thumbImg);
							byte[] byteArrayThumb = ProtocolTools.convertThumbImage(pdata);
							photoId = dba.insertPhoto(1, byteArrayThumb);
						} else {
							photoId = -1;
						}
								
						moim = new MoimInfo(-1L, moimKey, title, memo, mStatus, owneruopk,
											ownername, ownerphone, memberCnt, acpMemberCnt, photoId);
						moim.addmemType = addmemtype;
						moim.allowSearch = allowSearch;
						moim.shareJoinType = shareJoinType;
						moim.sharePassword = sharePassword;
						moim.sharePasswordHint = sharePasswordHint;
						
						moim.hasGPS = hasGPS;
						moim.latitude = latitude;
						moim.longitude = longitude;
						moim.locName = locName;
						moim.wifiMac = wifiMac;
						moim.wifiSsid = wifiSsid;
						moim.createTime = createTime;
						moim.moimType = moimType;
						moim.moimCopk = moimCopk;
						moim.cgsType = cgsType;
						
						moim.isSecret = isSecret;
						moim.linkedCompanyName = linkedCompanyName;
						
						// The local row id returned by insertMoim is put on the object, so the
						// member loop below can attach members to it.
						moim.setId(dba.insertMoim(moim));
						alMoim.add(moim);
					}
					else if ( outmode.equals("100") ) { /** Send PUT Action **/
						// An outmode 100 row replaces the sync sequence that stepPendingMoimList
						// later saves.
						_syncMoimSeq = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
					}
				}
				
				// retrieve moim members
				for (int i=0; i<alMoim.size(); i++) {
					// Each inserted moim gets a member request, and outmode 303 rows carry the
					// member list used to reset its members.
					MoimInfo tempMoimInfo = alMoim.get(i);
					_res = MoimProtocolHelper.getMoimMembers(tempMoimInfo.getGPK(), false);
					
					long moimID = tempMoimInfo.getId();
					
					szMsg = _res.getSizeOfParams();
					for (int j=0; j<szMsg; j++) {
						resParams = _res.getParamMap(j);
						String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
						if ( outmode.equals("303") ) { /** MyMoimMemberDetailItem **/
							ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
							String targetUsers = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_TARGERUSERS));
							manager.resetMoimMembers(moimID, targetUsers, true);
						} 
					}
					
					// get security key if moim isSecret and status = accept
					if (tempMoimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED 
							&& "Y".equals(tempMoimInfo.isSecret)) {
						// Accepted moims flagged secret with Y also request their security key.
						MoimTools.requestMoimSecureKey(_context, tempMoimInfo.getGPK(), "-1", true);
					}
					
				}
				dba.setTransOK();
			}catch (Exception e) {
				e.printStackTrace();
				Log.e(LOG_TAG, e.toString());
			} finally {
				dba.endTrans();
			}
		}
	}
	
	/**
	 * Fetches the profile and passes every param map to MoimDataManager under the profile mode; a
	 * failed response changes nothing.
	 */
	private void stepProfile() {
		MoimDataManager manager = MoimDataManager.getInstance(_context);
		/* phase 1*/
		_res = MoimProtocolHelper.getProfile(false);
		if ( _res.isSuccess() ) {
			int szMsg = _res.getSizeOfParams();
			
			for (int i = 0; i < szMsg; i++) {
				Map resParams = _res.getParamMap(i);
    			String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
    			
    			manager.parseResponse(Integer.toString(MoimRequest.IMODE_MOIM_GETPROFILE), outmode, resParams);
			}
		}
	}
	
	/**
	 * Same pattern as stepProfile, for the follow list.
	 */
	private void stepGetFollows() {
		MoimDataManager manager = MoimDataManager.getInstance(_context);
		//phase 3
		_res = MoimProtocolHelper.getFollows(false);
		if ( _res.isSuccess() ) {
			int szMsg = _res.getSizeOfParams();
			
			for (int i = 0; i < szMsg; i++) {
				Map resParams = _res.getParamMap(i);
    			String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
    			
    			manager.parseResponse(Integer.toString(MoimRequest.IMODE_MOIM_GETFOLLOWS), outmode, resParams);
			}
		}
	}
	
	/**
	 * Same pattern, for the rejected moim list; the response stays local and does not replace
	 * _res.
	 */
	private void stepRejectMoimList() {
		MoimDataManager manager = MoimDataManager.getInstance(_context);
		//phase 4
		MoimResponse res = MoimProtocolHelper.getRejectMoimList(false);
		if ( res.isSuccess() ) {
			int szMsg = res.getSizeOfParams();
			
			for (int i = 0; i < szMsg; i++) {
				Map resParams = res.getParamMap(i);
    			String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
    			
    			manager.parseResponse(Integer.toString(MoimRequest.IMODE_MOIM_GET_REJECTLIST), outmode, resParams);
			}
		}
	}
	
	/**
	 * Refreshes the pending and requested moim lists and the notice and FAQ count, each parsed
	 * only on success, and ignores the boolean results of parseResponse. A non-null syncSeq is
	 * saved between the request list and the count, whether or not those responses succeeded.
	 */
	private void stepPendingMoimList(String syncSeq) {
		MoimDataManager manager = MoimDataManager.getInstance(_context);
		//phase 2
		MoimResponse res = MoimProtocolHelper.getPendingMoimList(false);
		if ( res.isSuccess() ) {
			int szMsg = res.getSizeOfParams();
			
			for (int i = 0; i < szMsg; i++) {
				Map resParams = res.getParamMap(i);
    			
    			String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
    			if ( manager.parseResponse(Integer.toString(MoimRequest.IMODE_MOIM_GET_PENDINGLIST), outmode, resParams) ) {}
			}
		}
		
		//phase 3
		res = MoimProtocolHelper.getRequestMoimList(false);
		if ( res.isSuccess() ) {
			int szMsg = res.getSizeOfParams();
			
			for (int i = 0; i < szMsg; i++) {
				Map resParams = res.getParamMap(i);
    			String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
    			
    			if ( manager.parseResponse(Integer.toString(MoimRequest.IMODE_MOIM_GET_REQUESTLIST), outmode, resParams) ) {}
			}			
		}		
		
		if (syncSeq!=null) {
			NMConfiguration conf = NMConfiguration.getInstance(_context);
			conf.setSyncMoimSEQ(syncSeq);
		}
		
		//phase 5
		res = MoimProtocolHelper.checkNotiFAQ(false);
		if ( res.isSuccess() ) {
			int szMsg = res.getSizeOfParams();
			
			for (int i = 0; i < szMsg; i++) {
				Map resParams = res.getParamMap(i);
    			String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
    			
    			if ( manager.parseResponse(Integer.toString(MoimRequest.IMODE_NOTIFAQ_COUNT), outmode, resParams) ) {}
			}
		}		
	}
	
	/**
	 * Mirrors contact groups that have no local moim yet. Each gets a local OEM-group row with its
	 * member ids, is announced to the server with its members' phones, and is added to
	 * _curOEMGroupInfo so addGroupMap can find it during the diff.
	 */
	private void stepCheckAddedGroup() {		
		Cursor cgroup;
		
		cgroup = _contactUtils.getGroups(true);
		int idxOemGId = cgroup.getColumnIndex("_id");
		int idxN = cgroup.getColumnIndex("title");
		
		cgroup.moveToFirst();
		long grpoemid;
		String gname;
		long gid;
		String phones;
		String cids;
		while (!cgroup.isAfterLast()) {
			grpoemid = cgroup.getLong(idxOemGId);
			if (!_curOEMGroupInfo.containsKey(grpoemid)) {
				// only add
				gname = cgroup.getString(idxN);
				// new oem data..
				cids = _contactUtils.getGroupMembersIds(Long.toString(grpoemid));
				gid = dba.insertMoim4OEMGroup(gname, grpoemid, cids);
				phones = _contactUtils.getGroupMemberPhone(cids);
				JiinProtocolHelper.addGroup(Long.toString(grpoemid), gname, phones, false);
				
				_curOEMGroupInfo.put(grpoemid, new _tmpGroupInfo(gid, gname, grpoemid));
			}
			
			cgroup.moveToNext();
		}
		cgroup.close();
	}
	
	/**
	 * Final group reconciliation. Contact groups are walked again: unknown ones are created
	 * locally and on the server, and known ones are removed from _curOEMGroupInfo and renamed when
	 * their title changed. Entries left in the map belong to deleted contact groups and are
	 * deleted on the server and locally; then the queued member adds and removals are sent and
	 * both queues are nulled.
	 */
	private void stepSyncGroup(int idxOemId, int idxN) {
		Cursor cgroup;
		// setting deleted
		_tmpGroupInfo gi = new _tmpGroupInfo(0, "", 0);
		
		cgroup = _contactUtils.getGroups(true);
		int idxOemGId = cgroup.getColumnIndex("_id");
		int idxN_ = cgroup.getColumnIndex("title");
		cgroup.moveToFirst();
		while (!cgroup.isAfterLast()) {
			gi._name = cgroup.getString(idxN_);
			gi._oemid = cgroup.getLong(idxOemGId);
			_tmpGroupInfo tgi;
			if (!_curOEMGroupInfo.containsKey(gi._oemid)) {
				// only add
				// new oem data..
				groupSyncAdd.remove(Long.valueOf(gi._oemid));
				String cids = _contactUtils.getGroupMembersIds(Long.toString(gi._oemid));
				dba.insertMoim4OEMGroup(gi._name, gi._oemid, cids);
				String phones = _contactUtils.getGroupMemberPhone(cids);
				JiinProtocolHelper.addGroup(Long.toString(gi._oemid), gi._name, phones, false);
			} else {
				// Removing known groups from the map leaves only deleted ones for the loop below.
				tgi = _curOEMGroupInfo.remove(Long.valueOf(gi._oemid));
				if (!tgi._name.equals(gi._name)) {
					dba.updateMoimData(tgi._id, "title", gi._name);
					JiinProtocolHelper.modifyGroupName(Long.toString(gi._oemid), gi._name, "", false);
				}
			}
			cgroup.moveToNext();
		}
		cgroup.close();
		// deleted info setting.
		StringBuilder sbDMid = new StringBuilder();
		StringBuilder sbDGid = new StringBuilder();
		_tmpGroupInfo tgi;
		int k = 0;
		// Leftovers are deleted on the server, their queued removals are dropped, and their local
		// ids and contact group ids are collected as comma lists.
		Enumeration<_tmpGroupInfo> rg = _curOEMGroupInfo.elements();
		while (rg.hasMoreElements()) { // oem deleted! jiin also!!
			tgi = rg.nextElement();			
			if (k++>0) {
				sbDMid.append(",");
				sbDGid.append(",");
			}
			sbDMid.append(Long.toString(tgi._id));
			sbDGid.append(Long.toString(tgi._oemid));
			
			groupSyncDel.remove(Long.valueOf(tgi._oemid));
			JiinProtocolHelper.delGroup(Long.toString(tgi._oemid), false);
		}
		String sDM = sbDMid.toString();
		String sDG = sbDGid.toString();
		// Member links are deleted by local moim id, and moim rows by gpk together with the
		// OEM-group status.
		if (sDG.length()>0) {
			dba.deleteAnyTable("MoimMembers", "moimID IN ("+sDM+")", null);
			dba.deleteAnyTable("Moim", 
					                   "status="+MoimDBAdapter.MoimColumns.STATUS_OEMGROUP+" AND "+
					                   "gpk IN ("+sDG+")"
					                   , null);
		}
						
		// Each group's queued phones are joined, each followed by %; for example, phones A and B
		// give A%B%.
		if (groupSyncAdd.size()>0) {
			Enumeration<Long> e = groupSyncAdd.keys();
			while (e.hasMoreElements()) {
				long gid = e.nextElement();
				ArrayList<String> phones = groupSyncAdd.get(gid);				
				if (phones!=null && phones.size()>0) {
					StringBuilder sb = new StringBuilder();
					for (int i=0;i<phones.size();i++)
						sb.append(phones.get(i)).append("%");
					JiinProtocolHelper.addGroupMember(Long.toString(gid), sb.toString(), false);
				}
			}
		}
		groupSyncAdd.clear();
		groupSyncAdd = null;
		
		if (groupSyncDel.size()>0) {
			Enumeration<Long> e = groupSyncDel.keys();
			while (e.hasMoreElements()) {
				long gid = e.nextElement();
				ArrayList<String> phones = groupSyncDel.get(gid);				
				if (phones!=null && phones.size()>0) {
					StringBuilder sb = new StringBuilder();
					for (int i=0;i<phones.size();i++)
						sb.append(phones.get(i)).append("%");
					JiinProtocolHelper.delGroupMember(Long.toString(gid), sb.toString(), false);
				}
			}
		}
		groupSyncDel.clear();
		groupSyncDel = null;
	}
	
	/**
	 * Downloads chat history in pages of 100, starting from message id 0. After each non-empty
	 * successful page, the next start id is re-read from the chat sync sequence in
	 * NMConfiguration. The loop runs while the response says more pages exist, and then
	 * checkTimerSetMessage runs once.
	 */
	private void stepChatMessage() {		
		ChatDataManager cm = ChatDataManager.getInstance(_context);
		String msgId = "0";
		ChatResponse chres = null;
		String outmode = null;
		do {
			chres = ChatProtocolHelper.getPrevChatMessage(msgId, "100", true, false);
			if (chres.isSuccess()) {
				int szMsg = chres.getSizeOfParams();
				if (szMsg > 0) {
					Map pMap;
					for (int i = 0; i < szMsg; i++) {
						pMap = chres.getParamMap(i);
						outmode = (String) pMap.get(ChatResponse.KEY_OUTPUTMODE);
			 			cm.parseResponse("99", outmode, pMap, null, null);
					}
					
					// re-get last msgid...
					msgId = String.valueOf(NMConfiguration.getInstance(_context).getSyncChatSEQ());
					if (msgId==null)
						break;
				}
			}
			
		} while (chres.getExistNP()!=null && chres.getExistNP().equals("Y"));
		
		cm.checkTimerSetMessage(-1L, null, true);
	}
	
	/**
	 * Pages through WiFi bookmarks 100 at a time, using the PL2 value of the last row as the next
	 * start. It returns false when a page fails or when a page with rows ends on a sequence below
	 * 1, and true once a successful page reports no next page.
	 */
	private boolean stepWifiBookmarkList() {
		MoimDataManager manager = MoimDataManager.getInstance(_context);
		long lastSeq = 0;
		boolean existNp = false; 
		boolean sucess = true;
		MoimResponse res = null;
		do{
			res = MoimProtocolHelper.getWifiBookMarkList(String.valueOf(lastSeq), "100", "1", false);
			if ( res.isSuccess() ) {
				existNp = "Y".equals(res.getExistNP());
				int szMsg = res.getSizeOfParams();
				for (int i = 0; i < szMsg; i++) {
					Map resParams = res.getParamMap(i);
					String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);
	    			manager.parseResponse(Integer.toString(602), outmode, resParams);
	    			lastSeq = ProtocolTools.getLongValue(resParams, "PL2", 0L);
				}
				// stop on a page without a valid sequence to avoid looping forever
				if (szMsg>0 && lastSeq<1) {
					sucess = false;
					break;
				}
				
			} else {
				sucess = false;
				break;
			}
		}while( existNp && sucess );
		return sucess;
	}
	
	/**
	 * For each moim returned by fetchMoims(2), reads column 0 as its local id and column 1 as its
	 * gpk, fetches up to 1000 schedules and applies the schedule and attendance rows in a per-moim
	 * transaction. A failure inside one moim is logged and the others continue. The schedule
	 * alarms are re-registered afterwards, and false is returned only when an exception escapes
	 * this outer block.
	 */
	private boolean stepMoimSchedule() {
		MoimDataManager.getInstance(_context);
		try {
			Cursor cursor = dba.fetchMoims(2);
			if (cursor!=null && cursor.getCount() > 0) {
				cursor.moveToFirst();  
				while(!cursor.isAfterLast()) {
					long reqMoimId = cursor.getLong(0);
					String reqGpk = cursor.getString(1);
					_res = MoimProtocolHelper.getMoimScheduleList(reqGpk, "0", "1000","-1" ,"Y", false);
	
					if ( _res.isSuccess() ) {
						int szMsg = _res.getSizeOfParams();
						dba.beginTrans();
						try{
							for (int i = 0; i < szMsg; i++) {
								Map resParams = _res.getParamMap(i);
								String outmode = (String) resParams.get(MoimResponse.KEY_OUTPUTMODE);								
								if (outmode.equals("424")) {
									String 	moimKey  = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));									
									// Rows for the requested gpk reuse the known id; other rows
									// are looked up by gpk.
									long moimID = (reqGpk.equals(moimKey)) ? reqMoimId : dba.getMoimID(moimKey,false);									
									long 	ownerUopk  = ProtocolTools.getLongValue(resParams, "PL1", 0L);
									long 	msSeq  = ProtocolTools.getLongValue(resParams, "PL2", 0L);
									String 	ezCal  = ProtocolTools.getStringValue(resParams, "PSX1");
									String 	attendYn  = ProtocolTools.getStringValue(resParams, "PS1");
									String 	isResetAttendInfo  = ProtocolTools.getStringValue(resParams, "PS2");
									String 	isSecret  = ProtocolTools.getStringValue(resParams, "PS3");
									
									MoimScheduleItem msItem = new MoimScheduleItem();
									msItem.setMsSeq(msSeq);
									msItem.setGpk(Long.parseLong(moimKey));
									msItem.setMoimId(moimID);
									msItem.setOwnerUopk(ownerUopk);
									msItem.setAttendYn(attendYn);
									msItem.setIsSecret(isSecret);
									// 정상인 경우...EZCAL , 비정상인 경우 -  보안키 버전.
									if ("Y".equals(isSecret)) {										
										// Secret schedules are decoded with the moim's key; when
										// decoding returns null, the raw text is kept and the item
										// is marked encoded.
										String tempEzCal = MoimScheduleUtil.decodeSchedule(_context, moimID, ezCal);
										if (tempEzCal != null) {
											msItem.setStrCal(tempEzCal);
											msItem.setEncoded(0);
										} else {
											msItem.setStrCal(ezCal);
											msItem.setEncoded(1);
										}
									} else {
										msItem.setStrCal(ezCal);
										msItem.setEncoded(0);
									}
									
									// Decoded or plain schedules replace the stored one, and a PS2
									// value of Y clears the attendance recorded for that schedule.
									if (msItem.getEncoded() == 0) {										
										MoimScheduleUtil.replaceMoimSchedule(_context, msItem, 0L);										
										if ("Y".equals(isResetAttendInfo)) {
											dba.deleteAnyTable("MoimScheduleAttend", "msSeq = ? ", new String[]{String.valueOf(msSeq)});
										}										
									} else {
										// Encoded schedules are stored only when a key version
										// above 0 can be read, and that key version is requested
										// so a later run can decode them.
										long secKeyVer = MoimScheduleUtil.getSecKeyVer4Ezcal(ezCal);
										if (secKeyVer>0) {											
											msItem.setSecKeyVer(secKeyVer);											
											MoimScheduleUtil.replaceMoimSchedule(_context, msItem, 0L);
											MoimTools.requestMoimSecureKey(_context, moimID, String.valueOf(secKeyVer), false);
										}
									} 
								} else if (outmode.equals("425")) {
									String 	moimKey  = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));									
									long moimID = (reqGpk.equals(moimKey)) ? reqMoimId : dba.getMoimID(moimKey,false);
									long 	msSeq  = ProtocolTools.getLongValue(resParams, "PL1", 0L);
									int 	attendDh  = ProtocolTools.getIntValue(resParams, "PI1", 0);
									String 	attendYList  = ProtocolTools.getStringValue(resParams, "PS1");
									String 	attendNList  = ProtocolTools.getStringValue(resParams, "PS2");
																		
									// Attendance rows apply only when a day id above 0 exists for
									// the schedule and the attend day.
									long    msdSeq = MoimScheduleUtil.getMoimScheduleDayId(_context, msSeq, attendDh);
									int cntUopks = 0; 
									long attendUopk = -1l;
									ContentValues initialValues = null;
									if (msdSeq > 0 
											&& attendYList != null
											&& attendYList.length() > 0) {
										// The text before the first ; of each %-separated entry is
										// the uopk; for example, 12;a%15;b gives 12 and 15.
										// Entries that fail to parse are skipped silently.
										String[] uopks = attendYList.split("%");
										cntUopks = uopks == null ? 0 : uopks.length; 
										
										for (int j=0; j<cntUopks; j++) {
											try{
												attendUopk = Long.parseLong(uopks[j].split(";")[0]);
												// insert or update
												initialValues = new ContentValues();
												initialValues.put("msSeq", msSeq);
												initialValues.put("msdSeq", msdSeq);
												initialValues.put("moimID", moimID);
												initialValues.put("uopk", attendUopk);
												initialValues.put("attendYn", "Y");
												initialValues.put("regTime", System.currentTimeMillis());
												// The update runs first and the insert only when no
												// row matched, so repeated runs update the existing
												// row instead of adding another.
												if(dba.updateAnyTable("MoimScheduleAttend", "msdSeq = ?  and uopk = ? ", new String[]{String.valueOf(msdSeq),String.valueOf(attendUopk)}, initialValues)<1){
													dba.insertAnyTable("MoimScheduleAttend", initialValues);
												}
											}catch(Exception e){												
											}
										}
									}
									if (msdSeq > 0 
											&& attendNList != null
											&& attendNList.length() > 0) {
										String[] uopks = attendNList.split("%");
										cntUopks = uopks == null ? 0 : uopks.length; 
										
										for (int j=0; j<cntUopks; j++) {
											try{
												attendUopk = Long.parseLong(uopks[j].split(";")[0]);
												// insert or update
												initialValues = new ContentValues();
												initialValues.put("msSeq", msSeq);
												initialValues.put("msdSeq", msdSeq);
												initialValues.put("moimID", moimID);
												initialValues.put("uopk", attendUopk);
												initialValues.put("attendYn", "N");
												initialValues.put("regTime", System.currentTimeMillis());
												if(dba.updateAnyTable("MoimScheduleAttend", "msdSeq = ?  and uopk = ? ", new String[]{String.valueOf(msdSeq),String.valueOf(attendUopk)}, initialValues)<1){
													dba.insertAnyTable("MoimScheduleAttend", initialValues);
												}
											}catch(Exception e){												
											}
										}
									}									
								}
							}  // for
							
							dba.setTransOK();
						}catch(Exception e){
							e.printStackTrace();
							Log.e(LOG_TAG, e.toString());
						}finally{
							dba.endTrans();
						}
					} // end if
					cursor.moveToNext();
				} // end while
				cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}
			
			// 일정알림 기능도 재설정
			MoimScheduleAlarmUtil.addAlarm_MoimScheduleDay(_context);
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, e.toString());
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	}
	
	/**
	 * Runs on the UI thread after doInBackground finishes. It releases the gate only for the
	 * winning run, reports to the listener, refreshes the badge through the activity when one
	 * exists or directly otherwise, wakes the service and clears the static instance.
	 */
	@Override
	protected void onPostExecute(Long result) {
		if (_bGateOwner)
			_bImWorking = false;
		if (_progressDlg!=null) {
			try {
				_progressDlg.dismiss();
				_progressDlg = null;
			} catch (Exception e) {
			}
		}
		if (_listener != null) {
			if (_res != null)
				_listener.updateUI(AysncTaskerDef.CMDTYPE_MOIM,
									_command, 
									_res == null ? "" : _res.getResCode(),
									_res == null ? "" : _res.getResMsg());
			else
				_listener.updateUI(AysncTaskerDef.CMDTYPE_MOIM, _command);
		}
		
		// The available flag is set only when the activity instance exists.
		if (NeMoimActivity.getInstance()!=null) {
			NMConfiguration.getInstance(_context).available = true;
			NeMoimActivity.getInstance().updateBadgeInfo(10);
		} else {
			AndroidTools.badgeCountUpdate(_context);
		}
		
		if (MoimService.getInstance() != null)
			MoimService.getInstance().wakeUpJob();
		
		_instance = null;
		super.onPostExecute(result);
		Log.d(LOG_TAG, "end");		
	}
	
	/**
	 * A cancelled run skips the listener, badge and service updates; it only releases the gate,
	 * dismisses any dialog and clears the static instance.
	 */
	@Override
	protected void onCancelled() {
		if (_bGateOwner)
			_bImWorking = false;
		Log.d(LOG_TAG, "canceled");
		if (_progressDlg!=null) {
			try {
				_progressDlg.dismiss();
				_progressDlg = null;
			} catch (Exception e) {
			}
		}
		_instance = null;
		super.onCancelled();
	}
	
    /**
     * Pairs a local moim row id with the contact group's title and its contact group id.
     */
    private class _tmpGroupInfo {
    	String _name;
    	long _id;
    	long _oemid;
		public _tmpGroupInfo(long id, String n, long oemid) {
			_name = n;
			_id = id;
			_oemid = oemid;
		}
    	
    }
}

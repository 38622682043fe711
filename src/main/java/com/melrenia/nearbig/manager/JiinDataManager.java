/*
 * Applies server replies about contacts to the local member table and to the user's own
 * configuration, and uploads the address book to the server in resumable batches. parseResponse
 * reads the fields of one reply map through ProtocolTools, branches on its output-mode string and
 * writes member rows through the shared MoimDBAdapter; it can also queue follow-up jobs, post
 * notifications and refresh any visible list fragment. Several branches fetch a further reply at
 * once and feed it back into parseResponse, and the monitor of the synchronized method is
 * reentrant, so this nesting does not block. syncAddedMembers writes the member phones into a map
 * file, sends that file one line at a time and parses each reply, then marks the rows that got no
 * answer. State shared across calls is the single instance, a table of pending deleted keys and
 * the list of uopk values that already have a queued info job.
 */
package com.melrenia.nearbig.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.FriendsListFragment;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.NearbigDef;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.DebugMsgSender;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.JiinResponse;
import com.melrenia.nearbig.protocol.MoimParams;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Holds one manager per process through getInstance; every database access goes through the
 * adapter taken in the constructor.
 */
public class JiinDataManager extends BaseManager {
	
	private static final String LOG_TAG = "JiinDataManager";
	/**
	 * Created by the first getInstance call, so the Context passed at that call stays in use for
	 * the life of the process.
	 */
	private static JiinDataManager _instance = null;
	
	/**
	 * Comes from MoimDBAdapter.getInstance, so this manager writes to the same adapter as the rest
	 * of the app.
	 */
	MoimDBAdapter mDBAdapter = null;
	
	/**
	 * Only the keys are read here, by getDeledtedJiin, which empties the table each time it
	 * reports them.
	 */
	Hashtable<String, Integer> _deletedJiin = new Hashtable<String, Integer>();
	/**
	 * uopk values for which checkJIIN has queued an ADDNINFO job; it stops a second job for the
	 * same uopk until removeReqJiin drops the value.
	 */
	ArrayList<Long> reqJiin = new ArrayList<Long>();
	
	/**
	 * Later calls return the existing instance and ignore their Context argument.
	 */
	public static JiinDataManager getInstance(Context c){
		if (_instance == null){
			_instance = new JiinDataManager(c);
		}
		return _instance;
	}
	
	/**
	 * Public, so a caller can still build a separate instance that shares the adapter singleton
	 * but not the reqJiin list of the shared instance.
	 */
	public JiinDataManager(Context c){
		_context = c;
		mDBAdapter = MoimDBAdapter.getInstance(_context);
	}
	
	/**
	 * Joins the keys with commas in the table's enumeration order, which has no defined sort, and
	 * returns null when the table is empty. The table is cleared afterwards, so each key is
	 * reported once; for keys "a" and "b" the result is "a,b" or "b,a".
	 */
	public String getDeledtedJiin(){
		String dellist = null;
		if (_deletedJiin.size() > 0) {
			Enumeration<String> e = _deletedJiin.keys();
			int i = 0;
			while(e.hasMoreElements()){
				String ph = e.nextElement();
				// The first key starts the string with no leading comma, and each later key is
				// added after a comma.
				if (i++ == 0) {
					dellist = ph;
				} else {
					dellist += ("," + ph);
				}
			}
			_deletedJiin.clear();
		}
		return dellist;
	}
	
	/**
	 * Treats a null phone, or one that is one character or shorter after trimming, as invalid and
	 * sends the user's own phone number with the reply's debug text through a DebugMsgSender. It
	 * only reports the problem: the caller goes on processing the same phone afterwards.
	 */
	private void checkPhoneValidiry(String phone, JiinResponse res) {
		if (phone == null || phone.trim().length() <= 1) {
			NeMoimActivity currentAct  = NeMoimActivity.getInstance();
			DebugMsgSender msgSender = null;
			if (currentAct != null) {
				// Uses the current activity as the sender's context when one exists, and the
				// manager's stored context otherwise.
				msgSender = new DebugMsgSender(NeMoimActivity.getInstance());
			} else {
				msgSender = new DebugMsgSender(_context);
			}
			NMConfiguration config = NMConfiguration.getInstance(null);
			msgSender.execute(new String[]{config.getPhoneNum(), "JiinPhone Not Valid:"+res.toDebugString()});
		}
		
	}

	/**
	 * Returns true when a phone-change branch ("21" or "26") leaves a member at sync=0 because no
	 * local row or address-book entry matched the new number, which tells the caller that another
	 * sync is needed. The last message id is read before dispatch and stored as the sync sequence
	 * after dispatch.
	 */
	public synchronized boolean parseResponse(String inmode, String outmode, Map resParams, long jobID, JiinResponse jres){
		boolean bSyncNeeded = false;
		String lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
		boolean bSetId = true; //false when the sync sequence has already been updated
				
		// A null, empty or "0" outmode skips every branch, but the message id below is still
		// stored.
		if (outmode != null && outmode.length() > 0 && !outmode.equals("0")){
			// These modes share one path that updates or inserts the member named by the reply.
			// The path ends with the friend-request notification for "251", or with a reqJiin
			// cleanup for the other modes.
			if (outmode.equals("11")
					|| outmode.equals("251")	//Request Friendship
					|| outmode.equals("311")
					|| outmode.equals("50")
					){
				
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				// Only reports a bad phone; the code below still uses shphone as it is.
				checkPhoneValidiry(shphone, jres);
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String name = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SNAME));
				String smalltalk = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_LINEMSG));
				int existPhoto = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_EXISTPHOTO), 0);
				String birthday = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_BIRTHDAY));
				int fType = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_FTYPE), 0);
				long reqFrndsTime = ProtocolTools.getLongValue(resParams, "PI1", 0) * 1000L;
				int memb_type = ProtocolTools.getIntValue(resParams, "PI2", 0);
				// Every mode except "50" counts as joined; only "50" reads the join flag from PI3,
				// and a missing PI3 there reads as 0, which means not joined.
				int join_status = 1;
				if (outmode.equals("50")) {
					//PI3 : Join Status 1:JOIN. 0:unjoin
					join_status = ProtocolTools.getIntValue(resParams, "PI3", 0);
				}
				String secKey = ProtocolTools.getStringValue(resParams, "PBX1");
				long keyExpire = ProtocolTools.getLongValue(resParams, "PL1", 0);
				
				// Passed to the lookups below and read afterwards for the stored phone,
				// address-book ids and friend status of the matched row.
				BaseMember bmOld = new BaseMember(shphone, "");
				if (uopk > 0){
					// Looks for a row that matches both uopk and phone first, then falls back to a
					// match on uopk alone.
					long memberID = mDBAdapter.getMemberIDByUopkNPhone(uopk, shphone, bmOld);
					if (memberID <= 0){
						memberID = mDBAdapter.getMemberID(uopk, bmOld);
					}
					
					if (memberID > 0L){
						ContentValues initialValues = new ContentValues();
						initialValues.put("uopk", uopk);
						
						// The stored friend status is kept before the update overwrites it,
						// because the frndsTime rule and the notification below both compare
						// against the old value.
						int fstatus_db = bmOld.getFrndStatus();
						
						if (join_status == 1) {
							// On a phone change the row takes the address-book record of the new
							// number. Any address-book link held for the old number moves to
							// another row with that old phone, or, when no such row exists,
							// copyMembersExceptUOPK is called for this member.
							if (!shphone.equals(bmOld.getPhoneNum())){	//폰번호 변경
								String[] oemInfo = mDBAdapter.getNameFromOEMAddr(shphone, name);
								initialValues.put("phone", shphone);
								// getNameFromOEMAddr returns strings: index 0 is a name and
								// indexes 1 and 2 are the record and record-phone ids;
								// ToolTip.getLongValue turns a missing or non-numeric id into -1.
								initialValues.put("recordID", ToolTip.getLongValue(oemInfo[1], -1));
								initialValues.put("recordPID", ToolTip.getLongValue(oemInfo[2], -1));
								
								if (bmOld.getOemRawID() > 0L) {
									long changeOEM_MID = mDBAdapter.getMemberIDExceptMe(bmOld.getPhoneNum(), memberID);
									if (changeOEM_MID > 0){
										ContentValues setValues = new ContentValues();
										setValues.put("recordID", bmOld.getOemRawID());
										setValues.put("recordPID", bmOld.getOemPhoneID());
										mDBAdapter.updateMember(changeOEM_MID, setValues);
									} else {
										mDBAdapter.copyMembersExceptUOPK(memberID);
									}
								}
								
							} else {
								// Same phone and no address-book link yet: when the address book
								// has the number, this row takes the link, and any other row with
								// the same phone and the same ids loses it, so one row holds it.
								// When the address book has no match, only the name and sort tag
								// are refreshed from oemInfo[0].
								if (bmOld.getOemRawID() <= 0){
									String[] oemInfo = mDBAdapter.getNameFromOEMAddr(shphone, name);
									long oemRID = ToolTip.getLongValue(oemInfo[1], -1);
									if (oemRID > 0){
										initialValues.put("recordID", oemRID);
										initialValues.put("recordPID", ToolTip.getLongValue(oemInfo[2], -1));
										
										ContentValues setValues = new ContentValues();
										setValues.put("recordID", -1);
										setValues.put("recordPID", -1);
										
										StringBuilder sbWhere = new StringBuilder();
										sbWhere.append("phone").append("=? AND ");
										// The two ids are written into the SQL text, while the
										// phone is bound as a "?" argument.
										sbWhere.append("recordID").append("=" + oemInfo[1]).append(" AND ");
										sbWhere.append("recordPID").append("=" + oemInfo[2]);
										
										String where = sbWhere.toString();
										mDBAdapter.updateMember(where, setValues, new String[]{shphone});
									} else {
										initialValues.put("name", oemInfo[0]);
										initialValues.put("ordertag", ToolTip.getOrderTag(oemInfo[0]));
									}
								}
							}
							
							initialValues.put("status", 1);
						} else {
							//not joined
							initialValues.put("status", 2);
						}
						
						initialValues.put("smallTalk", smalltalk);
						// sync=1 marks the row as answered by the server. The not-joined step in
						// syncAddedMembers only touches rows still at sync=0, so it cannot
						// overwrite the status set here.
						initialValues.put("sync", 1);
						int frndsStatus = ProtocolTools.getMemberFrndsStatusByFType(fType);
						initialValues.put("fstatus", frndsStatus);
						
						// frndsTime changes only for joined members whose stored status is not 9.
						// With fType 5, on the first query or when the "sync.slow" property is 0,
						// the value 1 replaces the server time; otherwise the server time is kept,
						// and 0 leaves the column as it is.
						if (join_status == 1 && fstatus_db != 9){
							int slowsync = PropertyUtil.getInstance(_context).getPropertyInt("sync.slow", 0);
							if ((inmode.equals(String.valueOf(JiinRequest.IMODE_JIIN_QUERY1ST)) || slowsync==0) 
									&& fType == 5){
								reqFrndsTime = 1;	
							}
							if (reqFrndsTime > 0){
								initialValues.put("frndsTime", reqFrndsTime);
							}
						}

						initialValues.put("modifiedTime", System.currentTimeMillis());

						// An empty or absent birthday is stored as NULL, so the old value is
						// cleared rather than kept.
						if (birthday != null && birthday.length() > 0){
							initialValues.put("birthday", birthday);
						} else {
							initialValues.putNull("birthday");
						}
						initialValues.put("mtype", memb_type);
						// A missing key is stored as NULL, and keyExpire is written as read, with
						// 0 when absent.
						if (secKey != null){
							initialValues.put("secKey", secKey);
						} else {
							initialValues.putNull("secKey");
						}
						initialValues.put("keyExpire", keyExpire);							
												
						// All the values gathered above go out in one update of the matched row.
						mDBAdapter.updateMember(memberID, initialValues);
												
						// For the first-query and ADDNINFO input modes the thumbnail is fetched
						// over the network at once, inside this synchronized method. For other
						// modes a PROFILEPHOTO job for the uopk is queued instead.
						if (existPhoto == 1){
							if (inmode.equals(String.valueOf(JiinRequest.IMODE_JIIN_QUERY1ST)) || inmode.equals(String.valueOf(JiinRequest.IMODE_JIIN_ADDNINFO))){
								JiinResponse res = JiinProtocolHelper.getProfilePhoto(uopk, true, false);
								saveProfilePhotoLocalChache(res);
							} else {
								JiinRequest req = JiinProtocolHelper.getRequest(JiinRequest.IMODE_JIIN_PROFILEPHOTO, true);
								req.setParam("targetUopk", uopk);
								String jobdata = req.toParamString();
								mDBAdapter.addJob(JiinRequest.IMODE_JIIN_PROFILEPHOTO, 4, 2, jobdata);
							}
						}
						
						// A member turning fType 5 whose stored status was not 9 raises the
						// make-friend notification. It lists the name of each row from
						// fetchMembers4Friends(29, ...) that has a positive uopk.
						if (fType == 5 && fstatus_db != 9) {
							int notiID = AndroidTools.DEF_MAKE_FRIEND_ID;
							Intent it = new Intent(_context, NeMoimActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							it.putExtra("_boot", "SHOWTAB");
							it.putExtra("SHOWTAB_MAIN", 1);
							it.putExtra("SHOWTAB_SUB", 0);
							
							String notiMsg = null;
							// The cursor is closed after the loop, whether or not it had rows.
							Cursor c = MoimDBAdapter.getInstance(_context).fetchMembers4Friends(29, null, null, -1, null);
							if (c.getCount() > 0){
						    	int nameI = c.getColumnIndex("name");
						    	int uopkI = c.getColumnIndex("uopk");
						    	while (!c.isAfterLast()){
						    		if (c.getLong(uopkI) > 0){
						    			if (notiMsg != null){
						    				notiMsg += "\n"+String.format(_context.getString(R.string.msg_friend_join), c.getString(nameI));
						    			} else {
						    				notiMsg = String.format(_context.getString(R.string.msg_friend_join), c.getString(nameI));
						    			}
						    			
						    			// Before Jelly Bean the loop stops after the first
						    			// matching name, so the message holds one line; on later
						    			// versions each name adds a line.
						    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						    				break;
						    			}
						    		}
						    		c.moveToNext();
						    	}
							}							
							c.close();
		    				
		    				// Nothing is posted when no row with a positive uopk was found.
		    				if (notiMsg != null){
								AndroidTools.showNotify(_context, notiID, "J", lastMsgId, it, null, notiMsg, false);
		    				}
							
						}
					} else {
						// No local row has this uopk: a new row is inserted, with status 2 when
						// the reply says not joined and status 1 otherwise.
						int status = 1;
						if (join_status == 0) {
							status = 2;
						}

						// On the first query an fType 5 member gets frndsTime 1 and no
						// notification. Every other input mode inserts the row and then notifies
						// when fType is 5.
						if (inmode.equals(String.valueOf(JiinRequest.IMODE_JIIN_QUERY1ST))) {
							//sync requested
							if (fType == 5){
								reqFrndsTime = 1;
							}
							
							// The last argument true makes addUser fetch the thumbnail at once
							// instead of queueing a job.
							addUser(uopk, name, shphone, smalltalk, status, fType, existPhoto, jobID, birthday, reqFrndsTime,memb_type, secKey, keyExpire, 1, true);
						} else {
							addUser(uopk, name, shphone, smalltalk, status, fType, existPhoto, jobID, birthday, reqFrndsTime,memb_type, secKey, keyExpire, 1, true);
							if (fType == 5) {
								int notiID = AndroidTools.DEF_MAKE_FRIEND_ID;
								Intent it = new Intent(_context, NeMoimActivity.class);
								it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								it.putExtra("_boot", "SHOWTAB");
								it.putExtra("SHOWTAB_MAIN", 1);
								it.putExtra("SHOWTAB_SUB", 0);
								
								String notiMsg = null;
								Cursor c = MoimDBAdapter.getInstance(_context).fetchMembers4Friends(29, null, null, -1, null);
								if (c.getCount() > 0){
							    	int nameI = c.getColumnIndex("name");
							    	int uopkI = c.getColumnIndex("uopk");
							    	while (!c.isAfterLast()){
							    		if (c.getLong(uopkI) > 0){
							    			if (notiMsg != null){
							    				notiMsg += "\n"+String.format(_context.getString(R.string.msg_friend_join), c.getString(nameI));
							    			} else {
							    				notiMsg = String.format(_context.getString(R.string.msg_friend_join), c.getString(nameI));
							    			}
							    			
							    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
							    				break;
							    			}
							    		}
							    		c.moveToNext();
							    	}
								}							
								c.close();
			    				
			    				if (notiMsg != null){
									AndroidTools.showNotify(_context, notiID, "J", lastMsgId, it, null, notiMsg, false);
			    				}
							}
						}
					}
				} else {	//uopk <= 0
					// A reply without a positive uopk concerns a phone-only contact. With fType 1
					// and no row for the phone, a row is inserted with status 2; in every other
					// case all rows with that phone are set to status 2 and sync 1.
					boolean bAdded = false;
					if (fType == 1){
						long memberID = mDBAdapter.getMemberID(shphone, bmOld);
						// The phone lookup signals no row with a negative id, and the insert
						// happens only in that case.
						if (memberID < 0L){				
							addUser(uopk, name, shphone, smalltalk, 2, fType, existPhoto, jobID, birthday, reqFrndsTime, memb_type, secKey, keyExpire, 1, true);
							bAdded = true;
						}
					}
					
					if (!bAdded){
						//미조인과 아무런 관계가 아닌 사용자
						ContentValues setValues = new ContentValues();
						setValues.put("status", 2);
						setValues.put("fstatus", ProtocolTools.getMemberFrndsStatusByFType(fType));
						setValues.put("sync", 1);
						// Matches by phone alone, so every row holding this number is updated.
						mDBAdapter.updateMember("phone=?", setValues, new String[]{String.valueOf(shphone)});
					}	
				}

				
				// A friend request pops a notification whose id is derived from the uopk and which
				// opens AddrbookSelectActivity on the received-requests view. The badge and the
				// friends list are refreshed, the "rc.reqfrndstome" counter is reset, and an
				// ADDNINFO job is queued for the sender.
				if (outmode.equals("251")){
					int notiID = AndroidTools.getJiinNotiID(uopk);
					Intent it = new Intent(_context, AddrbookSelectActivity.class);
					it.putExtra("_execMode", NearbigDef.EXEC_ADDRS_TABFRNDSRECV);
					it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The sender's name is looked up by the uopk as text.
					String notiMsg = String.format(this._context.getString(R.string.msg_requestfriend), mDBAdapter.getMemberName(Long.toString(uopk)));
					AndroidTools.showNotify(_context, notiID, "J", lastMsgId, it, null, notiMsg, true);
				
					if (NeMoimActivity.getInstance() != null){
						NeMoimActivity.getInstance().updateBadgeInfoByThread(4);
					}
					if (FriendsListFragment.getInstance() != null) {
						FriendsListFragment.getInstance().refreshUI(2);
					}
					
					PropertyUtil.getInstance(_context).setPropertyInt("rc.reqfrndstome", 0);
					
					JiinRequest req = JiinProtocolHelper.getRequest(JiinRequest.IMODE_JIIN_ADDNINFO, true);
					// The target is the uopk followed by "%", the same record separator the sync
					// lines use, so uopk 42 becomes "42%".
					req.setParam("targetUopks", uopk+"%");
					String jobdata = req.toParamString();
					mDBAdapter.addJob(JiinRequest.IMODE_JIIN_ADDNINFO, 4, 2, jobdata);
				} else {
					//변경된 주소록 반영 요청 완료 목록 제거
					removeReqJiin(uopk);
					// Once the uopk has left reqJiin, a later checkJIIN may queue a new info job
					// for it; the "rc.reqfrndsbyme" counter is also reset to 0 here.
					PropertyUtil.getInstance(_context).setPropertyInt("rc.reqfrndsbyme", 0);
					if (FriendsListFragment.getInstance() != null) {
						FriendsListFragment.getInstance().refreshUI(2);
					}
				}
			} else if (outmode.equals("50")){
				//Response of OtherUser's Profile
			} else if (outmode.equals("12")){
				// Moves a joined member from preuopk to uopk. Rows joined under preuopk drop to
				// status 2 and rows with the phone lose their address-book link; then the row for
				// uopk is updated to status 1 with a fresh link, or inserted when no such row
				// exists.
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				long preuopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_PREUOPK), 0);
				String name = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SNAME));
				String smalltalk = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_LINEMSG));
				int existPhoto = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_EXISTPHOTO), 0);
				String birthday = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_BIRTHDAY));
				int fType = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_FTYPE), 0);
				long reqFrndsTime = ProtocolTools.getLongValue(resParams, "PI1", 0) * 1000L;
				int type = ProtocolTools.getIntValue(resParams, "PI2", 0);
				String secKey = ProtocolTools.getStringValue(resParams, "PBX1");
				long keyExpire = ProtocolTools.getLongValue(resParams, "PL1", 0);

				// With no name in the reply, the phone is passed to the address-book lookup in its
				// place.
				name = (!StringUtil.isNullOrEmpty(name) ? name : shphone);
				String[] oemInfo = mDBAdapter.getNameFromOEMAddr(shphone, name);
				
				ContentValues setValues = new ContentValues();
				setValues.put("status", 2);
				// preuopk is written into the SQL text, so a missing preuopk (0) matches the
				// joined rows whose uopk is 0.
				mDBAdapter.updateMember("uopk" + "=" + preuopk + " AND " + "status" + 
						"=" + 1, setValues);
				
				// setValues still holds status 2, so this phone-wide update also demotes the rows
				// besides clearing their link.
				setValues.put("recordID", -1);
				setValues.put("recordPID", -1);
				mDBAdapter.updateMember("phone=?", setValues, new String[]{String.valueOf(shphone)});
				
				long memberID = mDBAdapter.getMemberID(uopk, null);
				if (memberID > 0){
					int nameset = 0;
					
					Cursor c = mDBAdapter.fetchMember(memberID, false);
					// Reads nameset; the stored name is replaced from the address book only when
					// it is 0 and the address book gives a non-empty name.
					nameset = c.getInt(c.getColumnIndex("nameset"));
					c.close();
					
					setValues.clear();
					setValues.put("status", 1);
					setValues.put("sync", 1);
					
					int frndsStatus = ProtocolTools.getMemberFrndsStatusByFType(fType);
					setValues.put("fstatus", frndsStatus);
					// A member who reaches status 9 with no server time gets the current time, so
					// frndsTime is never stored as 0 in that case.
					if (frndsStatus == 9 && reqFrndsTime <= 0) {
						reqFrndsTime = System.currentTimeMillis();
					}
					
					if (birthday != null && birthday.length() > 0){
						setValues.put("birthday", birthday);
					} else {
						setValues.putNull("birthday");
					}					
					
					if(nameset == 0 && !StringUtil.isNullOrEmpty(oemInfo[0])) {
					    setValues.put("name", oemInfo[0]);
						setValues.put("ordertag", ToolTip.getOrderTag(oemInfo[0]));
					}
					
					setValues.put("recordID", ToolTip.getLongValue(oemInfo[1], -1));
					setValues.put("recordPID", ToolTip.getLongValue(oemInfo[2], -1));
					setValues.put("frndsTime", reqFrndsTime);					
					setValues.put("modifiedTime", System.currentTimeMillis());
					setValues.put("mtype", type);
					if (secKey != null){
						setValues.put("secKey", secKey);
					} else {
						setValues.putNull("secKey");
					}
					setValues.put("keyExpire", keyExpire);
					
					mDBAdapter.updateMember(memberID, setValues);
					// Runs after the row update and is keyed by uopk, not by member id.
					mDBAdapter.resetSHistory(uopk);
				} else {
					// The new row is stored as joined (status 1) and already synced (sync 1).
					mDBAdapter.insertMember(oemInfo[0], shphone, 1, ToolTip.getLongValue(oemInfo[1], -1),
												ToolTip.getLongValue(oemInfo[2], -1), uopk, 1, smalltalk, ProtocolTools.getMemberFrndsStatusByFType(fType), birthday, reqFrndsTime, type, secKey, keyExpire);
				}
				
				if (existPhoto == 1){
					JiinRequest req = JiinProtocolHelper.getRequest(JiinRequest.IMODE_JIIN_PROFILEPHOTO, true);
					req.setParam("targetUopk", uopk);
					String jobdata = req.toParamString();
					mDBAdapter.addJob(JiinRequest.IMODE_JIIN_PROFILEPHOTO, 4, 2, jobdata);
				}
				
				if (FriendsListFragment.getInstance() != null) {
					FriendsListFragment.getInstance().refreshUI(2);
				}
	
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2);
				}

			} else if (outmode.equals("13") || outmode.equals("14")){
				// Refreshes only the key and its expiry of a known member. An unknown uopk gets
				// one queued info job through checkJIIN; "13" also calls setNoSharedRelateUser for
				// the uopk.
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String secKey = ProtocolTools.getStringValue(resParams, "PBX1");
				long keyExpire = ProtocolTools.getLongValue(resParams, "PL1", 0);
				
				long memberID = mDBAdapter.getMemberID(uopk, null);
				if (memberID > 0){
					ContentValues setValues = new ContentValues();
					if (secKey != null){
						setValues.put("secKey", secKey);
					} else {
						setValues.putNull("secKey");
					}
					setValues.put("keyExpire", keyExpire);							
					mDBAdapter.updateMember(memberID, setValues);
				} else {
					//JIIN을 찾아 등록함
					checkJIIN(uopk, true);
				}
				
				if (outmode.equals("13")){
					FileDataManager fmr = FileDataManager.getInstance(_context);
					fmr.setNoSharedRelateUser(uopk, 0L);
				}
			} else if (outmode.equals("16")){
				// Marks a known member as not joined and resets its history by uopk; an unknown
				// uopk changes nothing.
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				
				long memberID = mDBAdapter.getMemberID(uopk, null);
				if (memberID > 0){
					ContentValues setValues = new ContentValues();
					setValues.put("status", 2);
					mDBAdapter.updateMember(memberID, setValues);
					mDBAdapter.resetSHistory(uopk);
				}
			} else if (outmode.equals("21")){
				// Phone change of a joined member. First, every joined row holding either the old
				// or the new number drops to status 2; the member found by uopk is then moved to
				// the new number.
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String newshphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_NEWSHPHONE));
				
				ContentValues setValues = new ContentValues();
				setValues.put("status", 2);
				
				StringBuilder sbWhere = new StringBuilder();
				sbWhere.append("(").append("phone").append("=? OR ");
				sbWhere.append("phone").append("=?) AND ");
				sbWhere.append("status").append("=").append(1);
				String where = sbWhere.toString();		
				// String.valueOf turns a null phone into the text "null" before it is bound.
				mDBAdapter.updateMember(where, setValues, new String[]{String.valueOf(shphone), String.valueOf(newshphone)});
				
				BaseMember bmOld = new BaseMember(shphone, "");
				long memberID = mDBAdapter.getMemberID(uopk, bmOld);				
				if (memberID > 0){		//조인 사용자
					BaseMember bmNew = new BaseMember(newshphone, "");
					// bmNew is filled from the row that already holds the new number, if there is
					// one.
					long memberIDNP = mDBAdapter.getMemberID(newshphone, bmNew);
					if (memberIDNP > 0){		//신전화번호 RID삭제
						//memberIDNP = 신번호 사용자
						setValues.clear();
						setValues.put("recordID", -1);
						setValues.put("recordPID", -1);
						mDBAdapter.updateMember(memberIDNP, setValues);
					}
					
					// The old number's address-book link passes to another row with that number;
					// without one, copyMembersExceptUOPK is called for this member.
					if (bmOld.getOemRawID() > 0){
						long memberIDOH = mDBAdapter.getMemberIDExceptMe(shphone, memberID);					
						if (memberIDOH > 0){
							setValues.clear();
							setValues.put("recordID", bmOld.getOemRawID());
							setValues.put("recordPID", bmOld.getOemPhoneID());
							mDBAdapter.updateMember(memberIDOH, setValues);
						} else {
							mDBAdapter.copyMembersExceptUOPK(memberID);
						}
					}

					setValues.clear();
					setValues.put("phone", newshphone);
					// The name from the new number's row is used only when this member's nameset
					// is 0 and that name is non-empty.
					if (bmOld.nameset == 0 && !StringUtil.isNullOrEmpty(bmNew.getName())) {
					    setValues.put("name", bmNew.getName());
						setValues.put("ordertag", ToolTip.getOrderTag(bmNew.getName()));
					}
					setValues.put("status", 1);
					if (bmNew.getOemRawID() > 0L){
						setValues.put("recordID", bmNew.getOemRawID());
						setValues.put("recordPID", bmNew.getOemPhoneID());
					} else {
						setValues.put("recordID", -1);
						setValues.put("recordPID", -1);
					}					
					// No row held the new number, so the member is left at sync=0 and the method
					// reports that a sync is needed.
					if (memberIDNP < 0){
						setValues.put("sync", 0);
						bSyncNeeded = true;
					}
					mDBAdapter.updateMember(memberID, setValues);
				}
				
			} else if (outmode.equals("26")){
				// Phone and profile update for a uopk. A known row is rewritten in full from the
				// reply; an unknown uopk is inserted as joined, and its thumbnail is queued rather
				// than fetched.
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String newshphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_NEWSHPHONE));
				String name = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SNAME));
				String smalltalk = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_LINEMSG));
				int existPhoto = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_EXISTPHOTO), 0);
				String birthday = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_BIRTHDAY));
				int fType = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_FTYPE), 0);
				long reqFrndsTime = ProtocolTools.getLongValue(resParams, "PI1", 0) * 1000L;
				int type = ProtocolTools.getIntValue(resParams, "PI2", 0);
				String secKey = ProtocolTools.getStringValue(resParams, "PBX1");
				long keyExpire = ProtocolTools.getLongValue(resParams, "PL1", 0);
				
				BaseMember bm = new BaseMember("", "");
				long memberID = mDBAdapter.getMemberID(uopk, bm);
				if (memberID > 0L){
					ContentValues setValues = new ContentValues();
					// bm holds the stored phone after the lookup; a differing phone counts as a
					// change of number.
					if (!bm.getPhoneNum().equals(newshphone)){
						String[] oemInfo = mDBAdapter.getNameFromOEMAddr(newshphone, name);
						
						StringBuilder sbWhere = null;
						//OEM 전환 - 변경
						setValues.put("recordID", -1);
						setValues.put("recordPID", -1);
						sbWhere = new StringBuilder();
						sbWhere.append("phone").append("=?");
						String where = sbWhere.toString();		
						// Every row with the old number loses its address-book link before this
						// member takes the record of the new number.
						mDBAdapter.updateMember(where, setValues, new String[]{String.valueOf(shphone)});

						setValues.clear();
						
						long oemRID = ToolTip.getLongValue(oemInfo[1], -1);
						setValues.put("recordID", oemRID);
						setValues.put("recordPID", ToolTip.getLongValue(oemInfo[2], -1));
						setValues.put("name", oemInfo[0]);
						setValues.put("ordertag", ToolTip.getOrderTag(oemInfo[0]));
						// No address-book record for the new number: the row stays at sync=0 and a
						// sync is requested.
						if (oemRID < 0){
							setValues.put("sync", 0);
							bSyncNeeded = true;
						}
					} else {
						setValues.put("recordID", -1);
						setValues.put("recordPID", -1);
					}
					setValues.put("phone", newshphone);
					setValues.put("status", 1);
					// Unlike other fields, an empty small talk leaves the stored text as it is.
					if (smalltalk != null && smalltalk.length() > 0){
						setValues.put("smallTalk", smalltalk);
					}
					setValues.put("fstatus", ProtocolTools.getMemberFrndsStatusByFType(fType));
					if (birthday != null && birthday.length() > 0){
						setValues.put("birthday", birthday);
					} else {
						setValues.putNull("birthday");
					}
					setValues.put("frndsTime", reqFrndsTime);
					setValues.put("modifiedTime", System.currentTimeMillis());
					setValues.put("mtype", type);
					if (secKey != null){
						setValues.put("secKey", secKey);
					} else {
						setValues.putNull("secKey");
					}
					setValues.put("keyExpire", keyExpire);
					
					mDBAdapter.updateMember(memberID, setValues);
					
					if (existPhoto == 1){
						JiinRequest req = JiinProtocolHelper.getRequest(JiinRequest.IMODE_JIIN_PROFILEPHOTO, true);
						req.setParam("targetUopk", uopk);
						String jobdata = req.toParamString();
						mDBAdapter.addJob(JiinRequest.IMODE_JIIN_PROFILEPHOTO, 4, 2, jobdata);
					}
					mDBAdapter.resetSHistory(uopk);
				} else {
					addUser(uopk, name, newshphone, smalltalk, 1, fType, existPhoto, jobID, birthday, reqFrndsTime,type, secKey, keyExpire, 1, false);
				}
			} else if (outmode.equals("51")){
				// Saves the thumbnail from the reply, then refreshes both lists so they show it.
				saveProfilePhotoLocalChache(outmode, resParams);
				
				if (FriendsListFragment.getInstance() != null) {
					FriendsListFragment.getInstance().refreshUI(2);
				}
	
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2);
				}
			} else if (outmode.equals("52")){
				// Name change from the server. It is applied only when nameset is 0 and the row
				// has no positive address-book record id, and a record id of exactly -99 also
				// blocks it.
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				String scvlaue = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SCVALUE));
				
				long memberID = mDBAdapter.getMemberID(uopk, null);
				if (memberID > 0){
					Cursor c = mDBAdapter.fetchMember(memberID, false);
					int nameset = c.getInt(c.getColumnIndex("nameset"));
					long recordID = 0;
					// A NULL recordID is treated as 0 and so allows the rename.
					if (!c.isNull(c.getColumnIndex("recordID"))){
						recordID = c.getLong(c.getColumnIndex("recordID"));
					}
					c.close();
					
					if (nameset == 0 && recordID <= 0 && recordID != -99L){
						//사용자 이름을 바꿈
						ContentValues initialValues = new ContentValues();
						initialValues.put("name", scvlaue);
						initialValues.put("ordertag", ToolTip.getOrderTag(scvlaue));
						mDBAdapter.updateMember(memberID, initialValues);
					}
				}
				
			} else if (outmode.equals("53")){
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				String scvlaue = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SCVALUE));
				
				long memberID = mDBAdapter.getMemberID(uopk, null);
				if (memberID > 0){
					ContentValues initialValues = new ContentValues();
					// Copies the value into smallTalk of a known member; an unknown uopk is
					// ignored.
					initialValues.put("smallTalk", scvlaue);
					mDBAdapter.updateMember(memberID, initialValues);
				}
				
			} else if (outmode.equals("54")){
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				String scvlaue = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SCVALUE));
				// When the photo is set ("1"), the sequence is stored now and bSetId goes false,
				// so the outer call does not store it again after the nested reply stored its own
				// id. Any other value deletes the cached full-size file and clears the member's
				// photo.
				if (scvlaue.equals("1")){
					updateSyncSEQ(lastMsgId);
					bSetId = false;
					JiinResponse res = JiinProtocolHelper.getProfilePhoto(uopk, true, false);
					String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
					parseResponse(inmode, outm, res.getParamMap(0), jobID, res);					
				} else {
					//remove local chache
					File pfPhoto = new File(NMConfiguration.getInstance(_context).getProfilePhotoPath(), Long.toString(uopk));
					if (pfPhoto.exists()){
						pfPhoto.delete();
					}
					long memberID = mDBAdapter.getMemberID(uopk, null);
					if (memberID > 0){
						mDBAdapter.updateMemberPhoto(memberID, null);
					}
				}
			} else if (outmode.equals("55")){
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				String scvlaue = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SCVALUE));
				
				long memberID = mDBAdapter.getMemberID(uopk, null);
				if (memberID > 0){
					ContentValues initialValues = new ContentValues();
					initialValues.put("birthday", scvlaue);
					mDBAdapter.updateMember(memberID, initialValues);
				} 
			} else if (outmode.equals("58")){
				// Changes to the user's own profile, chosen by sctype. Name, small talk and
				// birthday are kept in NMConfiguration and also written to the config row; a null
				// value becomes "".
				int sctype = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SCTYPE), 0);
				String scvalue = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SCVALUE));
				
				NMConfiguration conf = NMConfiguration.getInstance(_context);
				if (sctype == 1){
					//1:사용자 이름
					if (scvalue == null) scvalue = "";
					conf.setUserName(scvalue);
					
					ContentValues upValues = new ContentValues();
					upValues.put("userName", scvalue);
					mDBAdapter.updateConfigData(conf.getVersion(), upValues);
				} else if (sctype == 2){
					//2:한줄소개
					if (scvalue == null) scvalue = "";
					conf.setSmallTalk(scvalue);
					
					ContentValues upValues = new ContentValues();
					upValues.put("smallTalk", scvalue);
					mDBAdapter.updateConfigData(conf.getVersion(), upValues);
				} else if (sctype == 3){
					//3:프로필 사진
					if (scvalue.equals("0")){
						conf.setProfilePhoto(0);
						ContentValues upValues = new ContentValues();
						upValues.putNull("profilePhoto");
						mDBAdapter.updateConfigData(conf.getVersion(), upValues);
					} else {
						JiinRequest req = JiinProtocolHelper.getRequest(JiinRequest.IMODE_JIIN_PROFILEPHOTO, true);
						req.setParam("targetUopk", conf.getUOPK());
						String jobdata = req.toParamString();
						mDBAdapter.addJob(JiinRequest.IMODE_JIIN_PROFILEPHOTO, 4, 2, jobdata);
					}
				} else if (sctype == 5){
					//5:생년월일
					if (scvalue == null) scvalue = "";
					conf.setBirthday(scvalue, true);
					
					ContentValues upValues = new ContentValues();
					upValues.put("birthday", scvalue);
					mDBAdapter.updateConfigData(conf.getVersion(), upValues);
					
				} else if (sctype == 6){
					//6:나의 이름으로 검색허용 여부
					NMConfiguration.getInstance(_context).setAllowSearchName(scvalue, true);
				} else if (sctype == 10){
					//10:j모임에서 친구자동등록
					NMConfiguration.getInstance(_context).setAutoFriendsMode(ToolTip.getIntValue(scvalue), true);
				}				
			} else if (outmode.equals("59")){
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				long memberID = mDBAdapter.getMemberID(uopk, null);
				if (memberID > 0){
					mDBAdapter.resetProfile(memberID);
				}
			} else if (outmode.equals("60")){
				// The uopk stays a string and names the file the thumbnail is written to.
				String uopk = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK));
				int existPhoto = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_EXISTPHOTO), 0);
				if (existPhoto == 1){
					String thumbImg = ProtocolTools.getStringValue(resParams, "THUMB");
					byte[] pdata = ByteUtils.toBytesFromHexString(thumbImg);
					byte[] byteArrayThumb = ProtocolTools.convertThumbImage(pdata);					
					
					try{
						// The "." child makes getCanonicalPath resolve to the photo directory
						// itself, so it can serve as the base for isInsideDir.
						File photoDir = new File(NMConfiguration.getInstance(_context).getProfilePhotoPath(), ".");
						File pfile = new File(NMConfiguration.getInstance(_context).getProfilePhotoPath(), uopk);
						// The file is written only when its canonical path lies under the photo
						// directory; a uopk that resolves elsewhere, for example through "..", is
						// skipped. Any exception while writing is ignored.
						if (isInsideDir(photoDir, pfile)) {
							FileOutputStream fout = new FileOutputStream(pfile);
							fout.write(byteArrayThumb);
							fout.flush();
							fout.close();
						}
					} catch (Exception e){}
				}				
			} else if (outmode.equals("61")){
				// This mode uses different keys: the uopk comes from PL1, the status from PI1 and
				// the expiry from PL2. Only a status of 1 queues an info job for an unknown uopk.
				long uopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
				int status = ProtocolTools.getIntValue(resParams, "PI1", 0);
				String secKey = ProtocolTools.getStringValue(resParams, "PBX1");
				long keyExpire = ProtocolTools.getLongValue(resParams, "PL2", 0);
				
				long memberID = mDBAdapter.getMemberID(uopk, null);
				if (memberID > 0){
					ContentValues setValues = new ContentValues();
					if (secKey != null){
						setValues.put("secKey", secKey);
					} else {
						setValues.putNull("secKey");
					}
					setValues.put("keyExpire", keyExpire);							
					mDBAdapter.updateMember(memberID, setValues);
				} else {
					if (status == 1){
						//JIIN을 찾아 등록함
						checkJIIN(uopk, true);
					}
				}
				
			} else if (outmode.equals("201")){
				ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_NEWSHPHONE));
				ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SNAME));
				ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_FTYPE), 0);
				ProtocolTools.getLongValue(resParams, "PI1", 0);
				ProtocolTools.getIntValue(resParams, "PI2", 0);
			} else if (outmode.equals("250")){
				// Friend status change. For a positive uopk and an fType other than 1 or 6, a
				// not-joined row with this phone and status 1 has its fstatus reset to 0, and so
				// do the other unjoined rows with that phone and a different uopk; the member row
				// is then updated, or fetched at once when unknown.
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				int fType = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_FTYPE), 0);
				long reqFrndsTime = ProtocolTools.getLongValue(resParams, "PI1", 0) * 1000L;
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				
				if (uopk > 0){				
					if (fType != 1 && fType != 6) {
						BaseMember bmBasePhone = new BaseMember(shphone, "");
						//전화번호로 등록된 사용자가 있으며 알게되었음 이면 상태를 제거함
						long prevMemberPhoneID = mDBAdapter.getMemberIDNotJoined(shphone, bmBasePhone, false);
						if (prevMemberPhoneID > 0 && bmBasePhone.getFrndStatus() == 1) {
							ContentValues setValues = new ContentValues();
							setValues.put("fstatus", 0);
							String whereStr = "phone" + "=? and " + "status" +"!="+ 1 +" and " + 
							"uopk" + "!=" + uopk; 
							String[] whereArg = new String[]{shphone};
							mDBAdapter.updateMember(whereStr, setValues, whereArg);
						}
					}
					
					BaseMember bmOld = new BaseMember(shphone, "");
					long memberID = mDBAdapter.getMemberID(uopk, bmOld);
					
					if (memberID > 0){
						int fstatus_db = bmOld.getFrndStatus();
						
						ContentValues setValues = new ContentValues();
						// Any fType other than 5 clears bookmark and follow.
						if (fType != 5){
							//j모임 북마크와 팔로우 제거
							setValues.put("bookmark", 0);
							setValues.put("follow", 0);
						}
						
						setValues.put("fstatus", ProtocolTools.getMemberFrndsStatusByFType(fType));
						// The server time wins when present; otherwise fType 5 gets the current
						// time, and other types keep the stored frndsTime.
						if (reqFrndsTime > 0){
							setValues.put("frndsTime", reqFrndsTime);
						} else if (fType == 5) {
							setValues.put("frndsTime", System.currentTimeMillis());
						}
						setValues.put("modifiedTime", System.currentTimeMillis());
						mDBAdapter.updateMember(memberID, setValues);
						
						if (fType == 5 && fstatus_db != 9) {
							int notiID = AndroidTools.DEF_MAKE_FRIEND_ID;
							Intent it = new Intent(_context, NeMoimActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							it.putExtra("_boot", "SHOWTAB");
							it.putExtra("SHOWTAB_MAIN", 1);
							it.putExtra("SHOWTAB_SUB", 0);
							
							String notiMsg = null;
							Cursor c = MoimDBAdapter.getInstance(_context).fetchMembers4Friends(29, null, null, -1, null);
							if (c.getCount() > 0){
						    	int nameI = c.getColumnIndex("name");
						    	int uopkI = c.getColumnIndex("uopk");
						    	while (!c.isAfterLast()){
						    		if (c.getLong(uopkI) > 0){
						    			if (notiMsg != null){
						    				notiMsg += "\n"+String.format(_context.getString(R.string.msg_friend_join), c.getString(nameI));
						    			} else {
						    				notiMsg = String.format(_context.getString(R.string.msg_friend_join), c.getString(nameI));
						    			}
						    			
						    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						    				break;
						    			}
						    		}
						    		c.moveToNext();
						    	}
							}							
							c.close();
		    				
		    				if (notiMsg != null){
								AndroidTools.showNotify(_context, notiID, "J", lastMsgId, it, null, notiMsg, false);
		    				}
							
						}
					} else {
						// The uopk is sent as "uopk%". The first param map of the reply is parsed
						// under the same input mode and job id, and only a successful reply is
						// parsed.
						JiinResponse res = JiinProtocolHelper.addJiinNInfo(uopk+"%", true, false);
						if (res.isSuccess()){
							String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
							parseResponse(inmode, outm, res.getParamMap(0), jobID, res);
						}
					}
				} else {
					// Without a positive uopk, only fType 0 or 1 updates the rows with this phone.
					if (fType == 0 || fType == 1){
						ContentValues setValues = new ContentValues();
						setValues.put("status", 2);
						setValues.put("fstatus", ProtocolTools.getMemberFrndsStatusByFType(fType));
												
						mDBAdapter.updateMember("phone=?", setValues, new String[]{String.valueOf(shphone)});
					}					
				}
			} else if (outmode.equals("252") || outmode.equals("253")){
				// Same friend-status cleanup as "250". Moving from a stored status of 0, 1 or 5 to
				// 9 stamps the current time and updates the badge; "253" also rewrites the profile
				// fields and fetches the thumbnail at once.
				long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				int fType = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_FTYPE), 0);
				long reqFrndsTime = ProtocolTools.getLongValue(resParams, "PI1", 0) * 1000L;
				if (uopk > 0){
					if (fType != 1 && fType != 6) {
						BaseMember bmBasePhone = new BaseMember(shphone, "");
						//전화번호로 등록된 사용자가 있으며 알게되었음 이면 상태를 제거함
						long prevMemberPhoneID = mDBAdapter.getMemberIDNotJoined(shphone, bmBasePhone, false);
						if (prevMemberPhoneID > 0 && bmBasePhone.getFrndStatus() == 1) {
							ContentValues setValues = new ContentValues();
							setValues.put("fstatus", 0);
							String whereStr = "phone" + "=? and " + "status" +"!="+ 1 +" and " + 
							"uopk" + "!=" + uopk; 
							String[] whereArg = new String[]{shphone};
							mDBAdapter.updateMember(whereStr, setValues, whereArg);
						}
					}
					
					BaseMember bm = new BaseMember("", "");
					long memberID = mDBAdapter.getMemberID(uopk, bm);
					if (memberID > 0L){
						int fstatus_db = bm.getFrndStatus();
						
						ContentValues setValues = new ContentValues();
						int fstatus = ProtocolTools.getMemberFrndsStatusByFType(fType);
						setValues.put("fstatus", fstatus);
						if (fstatus == 9 && 
								(fstatus_db == 0 || 
								fstatus_db == 1 || 
								fstatus_db == 5)){
							setValues.put("frndsTime", System.currentTimeMillis());
							if (NeMoimActivity.getInstance() != null){
								NeMoimActivity.getInstance().updateBadgeInfoByThread(4);
							} else {
								AndroidTools.badgeCountUpdate(_context);
							}
						} else if (reqFrndsTime > 0L){
							setValues.put("frndsTime", reqFrndsTime);
						}
						setValues.put("modifiedTime", System.currentTimeMillis());
						
						if (outmode.equals("253")){
							String name = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SNAME));
							String smalltalk = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_LINEMSG));
							int existPhoto = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_EXISTPHOTO), 0);
							String birthday = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_BIRTHDAY));
							int type = ProtocolTools.getIntValue(resParams, "PI2", 0);
							
							String[] oemInfo = mDBAdapter.getNameFromOEMAddr(shphone, name);
							// The stored name comes from the address-book lookup, not straight
							// from the reply's name field.
							setValues.put("name", oemInfo[0]);
							setValues.put("ordertag", ToolTip.getOrderTag(oemInfo[0]));
							setValues.put("smallTalk", smalltalk);
							if (birthday != null && birthday.length() > 0){
								setValues.put("birthday", birthday);
							} else {
								setValues.putNull("birthday");
							}
							setValues.put("mtype", type);
							mDBAdapter.updateMember(memberID, setValues);
							
							if (existPhoto == 1){
								JiinResponse res = JiinProtocolHelper.getProfilePhoto(uopk, true, false);
								saveProfilePhotoLocalChache(res);
							}							
						} else {
							mDBAdapter.updateMember(memberID, setValues);
							
							// A name that contains "(**" after its first character, such as
							// "ab(**", triggers an info fetch that is parsed at once; a name
							// starting with "(**" does not, because indexOf must return a value
							// above 0.
							if (bm.getName().indexOf("(**") > 0){
								JiinResponse res = JiinProtocolHelper.addJiinNInfo(String.valueOf(uopk), true, false);
								String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
								parseResponse(inmode, outm, res.getParamMap(0), jobID, res);
								// Re-reads the row into bm after the nested parse has updated it.
								memberID = mDBAdapter.getMemberID(uopk, bm);
							}
						}
						
						
						if (fType == 5 && fstatus_db != 9) {
							int notiID = AndroidTools.DEF_MAKE_FRIEND_ID;
							Intent it = new Intent(_context, NeMoimActivity.class);
							it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							it.putExtra("_boot", "SHOWTAB");
							it.putExtra("SHOWTAB_MAIN", 1);
							it.putExtra("SHOWTAB_SUB", 0);
							
							String notiMsg = null;
							Cursor c = MoimDBAdapter.getInstance(_context).fetchMembers4Friends(29, null, null, -1, null);
							if (c.getCount() > 0){
						    	int nameI = c.getColumnIndex("name");
						    	int uopkI = c.getColumnIndex("uopk");
						    	while (!c.isAfterLast()){
						    		if (c.getLong(uopkI) > 0){
						    			if (notiMsg != null){
						    				notiMsg += "\n"+String.format(_context.getString(R.string.msg_friend_join), c.getString(nameI));
						    			} else {
						    				notiMsg = String.format(_context.getString(R.string.msg_friend_join), c.getString(nameI));
						    			}
						    			
						    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
						    				break;
						    			}
						    		}
						    		c.moveToNext();
						    	}
							}							
							c.close();
		    				
		    				if (notiMsg != null){
								AndroidTools.showNotify(_context, notiID, "J", lastMsgId, it, null, notiMsg, false);
		    				}
							
						}
						
						if (FriendsListFragment.getInstance() != null) {
							FriendsListFragment.getInstance().refreshUI(2);
						}
					}
				} else {
					// Without a positive uopk, every row with this phone becomes not joined with
					// the friend status taken from fType.
					ContentValues setValues = new ContentValues();
					setValues.put("status", 2);
					setValues.put("fstatus", ProtocolTools.getMemberFrndsStatusByFType(fType));
					
					mDBAdapter.updateMember("phone=?", setValues, new String[]{String.valueOf(shphone)});
				}
			} else if (outmode.equals("321")){
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				// Deletes the rows by phone, with no lookup by uopk.
				mDBAdapter.deleteMemberByPhone(shphone);
			} else if (outmode.equals("326")){
				String shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
				String newphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SNAME));
			} 
			else {
				// Output modes not listed here go to BaseManager.
				super.parseResponse(inmode, outmode, resParams);
			}			
		}
		
		// The sequence is stored unless the "54" branch already stored it before recursing.
		if (lastMsgId != null & bSetId) {
			updateSyncSEQ(lastMsgId);
		}
		
		return bSyncNeeded;
	}
	
	/**
	 * Inserts one member row whose name always comes from the address-book lookup. When that
	 * lookup finds a record, the link is first removed from other rows with the same phone and
	 * ids, so the new row becomes its only holder.
	 */
	private void addUser(long uopk, String name, String shphone, String smalltalk, int status, int fType, 
					int existPhoto, long jobID, String birthday, long reqFrndTime, int mem_type, String secKey,
					long keyExpire, int syncStatus, boolean reqThumbDirect){
		long oemID, oemPID;
		String[] oemInfo = mDBAdapter.getNameFromOEMAddr(shphone, name);
		oemID = ToolTip.getLongValue(oemInfo[1]);
		oemPID = ToolTip.getLongValue(oemInfo[2]);
		
		StringBuilder sbWhere;
		ContentValues setValues;
		
		if (oemID > 0){
			setValues = new ContentValues();
			setValues.put("recordID", -1);
			setValues.put("recordPID", -1);
			
			sbWhere = new StringBuilder();
			sbWhere.append("phone").append("=? AND ");
			sbWhere.append("recordID").append("=" + oemInfo[1]).append(" AND ");
			sbWhere.append("recordPID").append("=" + oemInfo[2]);
			
			String where = sbWhere.toString();		
			mDBAdapter.updateMember(where, setValues, new String[]{String.valueOf(shphone)});
		}

		// The name argument only feeds the lookup above; the stored name is oemInfo[0].
		name = oemInfo[0];
		long pID = mDBAdapter.insertMember(name, shphone, status, oemID, oemPID, uopk, syncStatus, smalltalk, ProtocolTools.getMemberFrndsStatusByFType(fType), birthday, reqFrndTime, mem_type, secKey, keyExpire);
		// The photo is handled only when the insert returned a positive id and the reply reports a
		// photo. reqThumbDirect picks between an immediate fetch and a queued PROFILEPHOTO job.
		if (pID > 0 && existPhoto == 1){
			if (reqThumbDirect){
				JiinResponse res = JiinProtocolHelper.getProfilePhoto(uopk, true, false);
				saveProfilePhotoLocalChache(res);
			} else {
				JiinRequest req = JiinProtocolHelper.getRequest(JiinRequest.IMODE_JIIN_PROFILEPHOTO, true);
				req.setParam("targetUopk", uopk);
				String jobdata = req.toParamString();
				mDBAdapter.addJob(JiinRequest.IMODE_JIIN_PROFILEPHOTO, 4, 2, jobdata);
			}
		}
	}	

	/**
	 * Sends every entry of the table as one request, built by makeJiinMessagePhoneNamePair,
	 * instead of through the map file.
	 */
	public void syncOEMAddedMembers(int mode, Hashtable newItems) throws Exception{
		Set pnpairset = newItems.entrySet();
		String target = ProtocolTools.makeJiinMessagePhoneNamePair(pnpairset);
		
		syncAddedMembers(mode, target);
	}
	
	/**
	 * With scMode 1 every row is reset to sync=0 before the upload, and the first request carries
	 * mode 1. Otherwise a first sync resumes from the line saved in "sync.slow.offset". The map
	 * file is reused when it still exists, so an interrupted run continues from the same file.
	 */
	public void syncAddedMembers(int scMode, boolean bFirstSync, AsyncTask tasker) throws Exception{
    	int startOffsetLine = 0;
    	if (1 == scMode){
    		ContentValues initialValues = new ContentValues();
    		initialValues.put("sync", 0);
    		// updateMember is called with a null where clause and sync=0.
    		mDBAdapter.updateMember(null, initialValues);
    	} else {
    		if (bFirstSync){
    			startOffsetLine = PropertyUtil.getInstance(_context).getPropertyInt("sync.slow.offset", 0);
    		}
    	}

		String dirPathTmp = NMConfiguration.getInstance(_context).getDnTempDirPath();
		File syncMapFile = new File(dirPathTmp, "sync_addr.map");
		// The file is built only when absent. It holds one record per member with a phone longer
		// than four characters, in the form phone;hex-name;Y or N%, with 100 records per
		// CRLF-terminated line, so 250 members give lines of 100, 100 and 50 records.
		if (!syncMapFile.exists()){
        	FileOutputStream fout = null;
        	try{
				if (!syncMapFile.exists()){
					syncMapFile.createNewFile();
				}

				fout = new FileOutputStream(syncMapFile, false);
				int mcount = 0;
				StringBuilder sbR = new StringBuilder();
				String phone;
				Cursor c = mDBAdapter.fetchMembers(3, null);
				try {
				while (!c.isAfterLast()){
					phone = c.getString(0);
					if (phone != null && phone.length() > 4){
						sbR.append(phone);
						sbR.append(";"); 
						// The name is hex-encoded from its bytes, so the ";" and "%" separators
						// cannot appear inside it.
						sbR.append(ByteUtils.toHexString(c.getString(1).getBytes()));
						sbR.append(";");
						// "Y" when the third column of the cursor is positive, "N" otherwise.
						if (c.getLong(2) > 0){
							sbR.append("Y");
						} else {
							sbR.append("N");
						}
						sbR.append("%");
						
						mcount++;
						// Every 100 records the line is closed, written, flushed and started over.
						if (mcount >= 100){
							mcount = 0;
							sbR.append("\r\n");
							fout.write(sbR.toString().getBytes());
							fout.flush();
							sbR = new StringBuilder();
						}
					}
					c.moveToNext();
				}
				} finally {
					c.close();
				}
				
				// Writes the last, shorter line if any records are left.
				if (sbR.length() > 0){
					sbR.append("\r\n");
					fout.write(sbR.toString().getBytes());
					fout.flush();
				}
				
				fout.close();
			} finally{
				if (fout != null){
					fout.close();
				}
			}
		}
		
		FileInputStream fis = null;
		BufferedReader reader = null;
		
		try {       
			fis = new FileInputStream(new File(dirPathTmp, "sync_addr.map"));
			reader = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			
			int tofIndex = 0;
			while(tofIndex <= startOffsetLine){
				line = reader.readLine();
				tofIndex++;
			}
			
			// An empty file under a full resync still sends one request with an empty target.
			if (1 == scMode && line == null){
				//모든 계정이 삭제됨 전송
				syncAddedMembers(scMode, "");
			}
			
			while (line != null){				
				syncAddedMembers(scMode, line);
				
				if (1 == scMode){
					// Only the first request carries mode 1; every later line goes out with mode
					// 0.
					scMode = 0;
				}

                // The friends list reloads after each line, so it shows the progress.
                FriendsListFragment friendsListFragment = FriendsListFragment.getInstance();
                if(friendsListFragment != null)
				    friendsListFragment.refreshUI(2, "refreshData");

				if (bFirstSync) {
					// The offset is saved after each line sent during a first sync, so a failed
					// run resumes after the last line that went through.
					PropertyUtil.getInstance(_context).setPropertyInt("sync.slow.offset", ++startOffsetLine);
				}
				line = reader.readLine();
			}
			
		}
		catch (Throwable e){
			// Rethrown so the caller sees the failure; the steps after the try block do not run.
			throw e; 
		}
		finally {
			try {if (reader != null) reader.close();} catch (Exception e1){}
			try {if (fis != null) fis.close();} catch (Exception e2){}
		}			

		// Once every line is sent, the replies and the not-joined step have marked the rows of the
		// sent phones, and every row still at sync=0, such as one the file left out, is marked
		// synced.
		commitSync(0, 0);

		// The map file is deleted only after every line was sent. An exception leaves both the
		// file, the saved offset and the unsent rows at sync=0 in place for the next run.
		new File(dirPathTmp, "sync_addr.map").delete();
		
	}
	
	/**
	 * Sends one batch with the given mode and throws when the server reports failure. Each param
	 * map of the reply is parsed under the ADD4AUTH input mode with job id -1. Afterwards every
	 * phone in the target whose row is still at sync=0, so got no reply, is set to status 2 and
	 * sync 1.
	 */
	public void syncAddedMembers(int mode, String target) throws Exception{
        JiinResponse _jres = null;
		try {
			_jres = JiinProtocolHelper.sendComand(JiinRequest.IMODE_JIIN_ADD, mode, target, false);
			if (!_jres.isSuccess()){
				throw new Exception("Jiin Sync Error:"+_jres.getResMsg());
			}
			int szMsg = _jres.getSizeOfParams();
			try {
				String outm, inm;
				
				inm = Integer.toString(JiinRequest.IMODE_JIIN_ADD4AUTH);
				for (int i=0; i < szMsg; i++){
					Map resParams = _jres.getParamMap(i);
					outm = (String) resParams.get(JiinResponse.KEY_OUTPUTMODE);
					parseResponse(inm, outm, resParams, -1, _jres);
				}
				if (target != null){
					// Records split on "%" and fields on ";"; split drops the trailing empty part,
					// so "p1;..;Y%p2;..;N%" gives the phones "p1" and "p2". An empty target gives
					// one empty record.
					String[] targets = target.trim().split("%");
					for (int i=0; i < targets.length; i++){
						String[] temp = targets[i].trim().split(";");
						ContentValues initialValuesOther = new ContentValues();
						initialValuesOther.put("status", 2);
						initialValuesOther.put("sync", 1);
						mDBAdapter.updateMember("phone=? AND sync=0", initialValuesOther, new String[]{temp[0]});
					}
				}
			} catch (Exception e) {
				// Logged, then rethrown so syncAddedMembers stops before it saves the next offset.
				e.printStackTrace();
				Log.e(LOG_TAG, e.toString());
				throw e;
			}
		} catch (Throwable e) {
			throw e;
		}
	}
	
	/**
	 * Sends the delete command with mode 0; the reply is not examined.
	 */
	public void syncDeletedMembers(String target){
		JiinProtocolHelper.sendComand(JiinRequest.IMODE_JIIN_DELETE, 0, target, false);
	}
	
	/**
	 * A positive limit marks one window of rows still at sync=0, taken in _id order: limit 50 with
	 * offset 100 marks the 101st to the 150th such row. A limit of 0 or less marks every row at
	 * sync=0.
	 */
	public void commitSync(int limit, int offset){
		ContentValues initialValues = new ContentValues();
		initialValues.put("sync", 1);
		String where;
		if (limit > 0){
			where = "_id IN (SELECT _id FROM " + "Members" + " WHERE sync=0 ORDER BY _id ASC "
							+ " limit "+limit+" offset " + offset+")";
		} else {
			where = "sync=0";
		}
		mDBAdapter.updateMember(where, initialValues);
	}
	
	/**
	 * Ignores a null, empty or "0" id. Otherwise it sets the id in NMConfiguration and also writes
	 * it to the config row keyed by the configuration version.
	 */
	public synchronized void updateSyncSEQ(String lastMsgId){
		if (lastMsgId != null && lastMsgId.length() != 0 && !lastMsgId.equals("0")){
			NMConfiguration conf = NMConfiguration.getInstance(_context);
			conf.setSyncJiinSEQ(lastMsgId);
			
			ContentValues upValues = new ContentValues();
			upValues.put("syncJNSEQ", lastMsgId);		
			mDBAdapter.updateConfigData(conf.getVersion(), upValues);			
		}
	}
	
	public void removeReqJiin(long uopk) {
		// Boxes the uopk, so remove matches by value instead of treating it as an index.
		if (reqJiin.contains(uopk)) {
			reqJiin.remove(uopk);
		}
	}
	
	/**
	 * Queues one ADDNINFO job for a uopk not yet in reqJiin and records it there; with bRequest
	 * false it does nothing. The result is true in every case.
	 */
	public boolean checkJIIN(long uopk, boolean bRequest) {
		boolean bTrue = true;
		if (bRequest && !reqJiin.contains(uopk)) {
			JiinRequest req = JiinProtocolHelper.getRequest(JiinRequest.IMODE_JIIN_ADDNINFO, true);
			// Here the target is the bare uopk, without the "%" used by the "251" branch.
			req.setParam("targetUopks", Long.toString(uopk));										
			String jobdata = req.toParamString();
			
			mDBAdapter.addJob(JiinRequest.IMODE_JIIN_ADDNINFO, 4, 2, jobdata);
			
			reqJiin.add(uopk);
		}
		return bTrue;
	}

	/**
	 * Compares canonical paths and adds a trailing separator to the base, so "/x/photo" does not
	 * accept "/x/photos/a" while "/x/photo/a" passes.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	public boolean isExistsLocalCachedPhoto(long uopk, boolean isThumb) {
		String imgName;
		// Thumbnails of non-members are stored under "thumb_" plus the uopk; the other cached file
		// uses the bare uopk.
		if (isThumb) {
			imgName = "thumb_"+uopk;
		} else {
			imgName = Long.toString(uopk);
		}
		File pfPhoto = new File(NMConfiguration.getInstance(_context).getProfilePhotoPath(), imgName);
		return pfPhoto.exists();
	}
	
	/**
	 * Reads the output mode and the fields from the first param map only.
	 */
	public long saveProfilePhotoLocalChache(JiinResponse res) {
		String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
		
		return saveProfilePhotoLocalChache(outm, res.getParamMap(0));
	}
	
	//썸네일을 내부에 캐슁 후, 썸네일의 내부 DB 인덱스를 리턴함
	public long saveProfilePhotoLocalChache(String outmode, Map resParams){
		// Stays -1 for a non-member, whose thumbnail goes to a file instead of a table row.
		long photoId = -1;
		long uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
		int existPhoto = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_EXISTPHOTO), 0);
		
		byte[] byteArrayThumb = null;
		// Without a photo the array stays null, and null is what gets stored.
		if (existPhoto == 1){
			String thumbImg = ProtocolTools.getStringValue(resParams, "THUMB");
			byte[] pdata = ByteUtils.toBytesFromHexString(thumbImg);
			
			byteArrayThumb = ProtocolTools.convertThumbImage(pdata);					
		}
		
		//My Profile Photo
		if (uopk == NMConfiguration.getInstance(_context).getUOPK()){
			photoId = mDBAdapter.insertPhoto(2, byteArrayThumb);
			
			if (NMConfiguration.getInstance(_context).getProfilePhoto() > 0){
				mDBAdapter.deletePhoto(NMConfiguration.getInstance(_context).getProfilePhoto());
			}
			
			//프로파일 사진 등록
			NMConfiguration.getInstance(_context).setProfilePhoto((int)photoId);
			ContentValues upValues = new ContentValues();
			upValues.put("profilePhoto", (int)photoId);		
			mDBAdapter.updateConfigData(NMConfiguration.getInstance(_context).getVersion(), upValues);
		} else {
			// For another uopk the cached full-size file is deleted first, and a known member gets
			// the thumbnail in its row.
			File pfPhoto = new File(NMConfiguration.getInstance(_context).getProfilePhotoPath(), Long.toString(uopk));
			if (pfPhoto.exists()){
				pfPhoto.delete();
			}
			long memberID = mDBAdapter.getMemberID(uopk, null);
			if (memberID > 0){			
				photoId = mDBAdapter.updateMemberPhoto(memberID, byteArrayThumb);
			} else {
				//모이니 사용자가 아님. 썸네일만 저장함
				File pfPhoto1 = new File(NMConfiguration.getInstance(_context).getProfilePhotoPath(), "thumb_"+uopk);					
				// A stale thumbnail file is removed before writing. A null array writes nothing,
				// and a failed write deletes the partly written file.
				if (pfPhoto1.exists()){
					pfPhoto1.delete();
				}
				FileOutputStream fout = null;
				try{
					if (byteArrayThumb != null){
						fout = new FileOutputStream(pfPhoto1);
						fout.write(byteArrayThumb);
						fout.flush();
					}
				} catch (Exception e){
					Log.e(LOG_TAG, e.toString());
					pfPhoto1.delete();
				} finally {
					try {if (fout != null) fout.close();} catch (Exception e1){}
				}
			}
		}
		
		return photoId;
	}
}

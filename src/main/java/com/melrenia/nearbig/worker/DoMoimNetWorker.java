/*
 * Runs one request to the group server off the UI thread, passing the command code as the first
 * execute argument and that command's own arguments after it. doInBackground parses the code and
 * stops early if there is no network, the stored UOPK is negative or the "firstWorkJob" gate is
 * unmet. Otherwise it calls the matching MoimProtocolHelper method (or sendFailRetry for a retried
 * job) and keeps the reply in _res. Each reply parameter map goes to the listener, and to
 * MoimDataManager when the listener does not consume it; those parses may flag a refresh.
 * onPostExecute then closes the spinner, reports the result code to the listener, updates badges
 * and may open a web popup. A static _instance records the running worker so canWork can report
 * whether another may start.
 */
package com.melrenia.nearbig.worker;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.PopupWebViewDialog;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.conf.ServerInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.NetUtils;
import com.melrenia.util.PropertyUtil;

import java.util.Map;

/**
 * Takes String arguments, publishes Integer progress and returns 1L once a request path ran
 * through, or 0L when it was skipped early.
 */
public class DoMoimNetWorker extends AsyncTask<String, Integer, Long> {

	private AsyncTaskerUIListener _listener;								// UI listener
	private Context _context;
	private ProgressDialog _progressDlg;
	private int  _command;
	private boolean _bProgress = false;
	private MoimResponse _res = null;
	/**
	 * Set to true if any response map parsed by MoimDataManager asks for it, and it then stays
	 * true because of the OR. It selects "1" versus "0" in updateUI and triggers the list and
	 * badge refresh in onPostExecute.
	 */
	private boolean bLoginRefreshNeed = false;
	/**
	 * A positive value switches doInBackground into retry mode, where params[1] is resent through
	 * sendFailRetry instead of going through the command switch.
	 */
	private long _jobID = -1;
	/**
	 * Set in onPreExecute. It is cleared in onPostExecute or onCancelled, but only while it still
	 * points at this worker.
	 */
	private static DoMoimNetWorker _instance = null;
	/**
	 * Returns true when no worker has been recorded, or the recorded one is PENDING or FINISHED.
	 * It returns false only while a recorded worker is RUNNING.
	 */
	public static boolean canWork() {
		if ( _instance == null ) {
			return true;
		} else if ( _instance.getStatus() != AsyncTask.Status.RUNNING ) {
			return true;
		}
		return false;
	}
	/**
	 * The context is used for dialogs, strings, properties and data managers. With bProgress a
	 * spinner is shown during the request.
	 */
	public DoMoimNetWorker(Context ctx, AsyncTaskerUIListener l, boolean bProgress, long jobid) {
		_context = ctx;
		_listener = l;
		_bProgress = bProgress;
		_progressDlg = null;
		_jobID = jobid;
	}

	/**
	 * Passes -1 as the job id, so the request goes through the normal command switch rather than
	 * the retry path.
	 */
	public DoMoimNetWorker(Context ctx, AsyncTaskerUIListener l, boolean bProgress) {
		this(ctx, l, bProgress, -1);
	}

	/**
	 * Runs on the UI thread before doInBackground. It records this worker, optionally shows the
	 * spinner, then tells the listener the work is starting.
	 */
	protected void onPreExecute() {
		// From here until completion or cancellation, canWork returns false for as long as this
		// task is RUNNING.
		_instance = this;
		if(_bProgress) {
			_progressDlg = new ProgressDialog(_context);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if ( _command == MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST) {
				_progressDlg.setMessage(_context.getString(R.string.msg_common_groupmember_searching));
			} else {
				_progressDlg.setMessage(_context.getString(R.string.msg_common_server_checking));
			}
			_progressDlg.setIndeterminate(false);
			_progressDlg.show();
		}
		super.onPreExecute();
		if(_listener != null) {
			_listener.preExecute(1);
		}
	}

	/**
	 * Reads params[0] as the command code. Every argument count checked below includes that code
	 * entry, so a case needing two arguments requires three entries.
	 */
	protected Long doInBackground(String... params) {
		if(_context == null) return 0L;
		int numberOfParams = params.length;
		if(numberOfParams < 1) return 0L;

		// A non-numeric params[0] is swallowed by the empty catch, and _command stays 0.
		_command = 0;
		try {
			_command = Integer.parseInt(params[0]);
		} catch (Exception e) {}
		// Posts to onProgressUpdate on the UI thread, where _command is now set. That lets the
		// pending-member-list command switch the spinner text.
		publishProgress(0);
		if(NetUtils.isNetworkAvailable(_context)) {
			// A negative UOPK from the configuration ends the request with 0L and sends nothing.
			long uopk = NMConfiguration.getInstance(NeMoimActivity.getContext()).getUOPK();
			if ( uopk < 0 ) return 0L;

			// Except for IMODE_PPSIMAGE_LIST, nothing is sent while the "firstWorkJob" property
			// (default 0) is below 9. For example, a value of 5 returns 0L.
			int first = PropertyUtil.getInstance(_context).getPropertyInt("firstWorkJob", 0);
			if ( _command != MoimRequest.IMODE_PPSIMAGE_LIST&&  ( first < 9 ) ) return 0L;

			// In retry mode the parsed _command is not dispatched, but it still steers the
			// post-processing after the reply.
			if ( _jobID > 0 ) {
				_res = MoimProtocolHelper.sendFailRetry(params[1],false);  // false for async mode
			} else {
				// Each case checks the argument count before indexing params and returns 0L when
				// too few are given. If no case matches, _res stays null, so no data is parsed and
				// the listener gets no updateUI.
				switch (_command) {
					//-- Common
					case MoimRequest.IMODE_MOIM_LOGIN:
						_res = MoimProtocolHelper.login(false);
						break;
					case MoimRequest.IMODE_MOIM_REQ_SETPUSHTOKEN:
						if ( numberOfParams < 2 ) return 0L;
						_res = MoimProtocolHelper.setC2DMToken(0, params[1],false);
						break;
					case MoimRequest.IMODE_MOIM_SETPROFILE:
						// The overload depends on the count. With 10 entries all nine arguments
						// are passed. With 9 entries eight are passed plus "N". With 4 to 8
						// entries the first three are passed. With exactly 3 entries two are
						// passed plus "N". Fewer entries leave _res null.
						if ( numberOfParams == 10 )
							_res = MoimProtocolHelper.setProfile(params[1],params[2],params[3],params[4],params[5],params[6],params[7],params[8],params[9],false);
						else if ( numberOfParams == 9 )
							_res = MoimProtocolHelper.setProfile(params[1],params[2],params[3],params[4],params[5],params[6],params[7],params[8],"N", false);
						else if ( numberOfParams > 3 )
							_res = MoimProtocolHelper.setProfile(params[1],params[2],params[3], false);
						else if ( numberOfParams > 2 )
							_res = MoimProtocolHelper.setProfile(params[1],params[2],"N", false);
						break;
					case MoimRequest.IMODE_MOIM_CHANGELANG:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.setLanguage(params[1],params[2],false);
						break;
					case MoimRequest.IMODE_MOIM_REG_SECKEY:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.registerSecKey(params[1],params[2],false);
						// The "sec.register" property records the outcome: 3 after a successful
						// registration, 1 otherwise.
						if ( _res.isSuccess() ) {
							PropertyUtil.getInstance(_context).setPropertyInt("sec.register", 3);
						} else {
							PropertyUtil.getInstance(_context).setPropertyInt("sec.register", 1);
						}
						break;
					case MoimRequest.IMODE_MOIM_SETFOLLOW:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.setFollow(params[1], params[2], false);  // false for async mode
						break;
					//-- Command 1 Request
					case MoimRequest.IMODE_MOIM_NEW_MOIM:
						if ( numberOfParams < 18 ) return 0L;
						_res = MoimProtocolHelper.makeNewMoim(params[1],params[2],params[3],
																params[4],params[5],params[6],params[7],params[8],params[9],params[10],
																params[11],params[12],params[13],params[14],params[15],params[16],params[17], false);
						break;
					case MoimRequest.IMODE_MOIM_SET_STATE:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.setPendigMoimState(params[1],params[2],false);
						break;
					case MoimRequest.IMODE_MOIM_CHANGE_OWNER:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.changeOwner(params[1], params[2], false);  // false for async mode
						break;
					case MoimRequest.IMODE_MOIM_CHANGEINFO:
						// Needs at least 4 entries and an even count. params[1] is passed alone
						// and the rest, from index 2, is copied into a new array. For example, 6
						// entries give a 4-element array holding params[2] to params[5].
						if ( numberOfParams >= 4 && ((numberOfParams % 2) == 0) ) {
							String[] cprms = new String[numberOfParams - 2];
							System.arraycopy(params, 2, cprms, 0, numberOfParams - 2);
							_res = MoimProtocolHelper.changeMoimInfo(params[1], cprms, false);
						} else {
							return 0L;
						}
						break;
					case MoimRequest.IMODE_MOIM_REQOWNER:
						_res = MoimProtocolHelper.reqMoimOwner(params[1], false);
						break;
					case MoimRequest.IMODE_MOIM_REQ_SECKEY:
						if ( numberOfParams < 5 ) return 0L;
						_res = MoimProtocolHelper.reqMoimSeckey(params[1],params[2],params[3],params[4],false);  // false for aysnc mode
						break;
					case MoimRequest.IMODE_MOIM_RES_SECKEY:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.resMoimSeckey(params[1],params[2],false);  // false for aysnc mode
						break;
						
					case MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.withdrawMember(params[1],params[2],false);
						break;
					case MoimRequest.IMODE_MOIM_ADD_MEMBER:
					case MoimRequest.IMODE_MOIM_ADD_MEMBER_RE:
						if ( numberOfParams < 5 ) return 0L;
						_res = MoimProtocolHelper.addNewMoimMember(params[1], params[2], params[3], params[4], false);
						break;
					//-- Command 2 Request
					case MoimRequest.IMODE_MOIM_SET_PENDINGMOIM:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.setPendingMoim(params[1],params[2],false);
						break;
					case MoimRequest.IMODE_MOIM_WITHDRAW_MOIM:
						if ( numberOfParams < 2 ) return 0L;
						_res = MoimProtocolHelper.withdrawMoim(params[1], false);  // false for async mode
						break;
					case MoimRequest.IMODE_MOIM_WITHDRAW_ALL:
						_res = MoimProtocolHelper.withdrawMoimAll(false);
						break;
					case MoimRequest.IMODE_MOIM_MOIM_DELETE:
						_res = MoimProtocolHelper.deleteMoim(params[1], false);
						break;
					//-- Command 22 Request
					case MoimRequest.IMODE_MOIM_SEND_JOIN_REQUESTCANCEL:
						if ( numberOfParams < 5 ) return 0L;
						_res = MoimProtocolHelper.sendJoinMoimRequestCancel(params[1], params[2], params[3], params[4], false);
						break;
					case MoimRequest.IMODE_MOIM_SNS_JOIN:
						if ( numberOfParams < 2 ) return 0L;
						_res = MoimProtocolHelper.moimSnsJoin(params[1], false);  // false for async mode
						break;
					case MoimRequest.IMODE_MOIM_APPROVEREJECT_JOIN_REQUEST:
						if ( numberOfParams < 4 ) return 0L;
						_res = MoimProtocolHelper.sendRequestJoinMoimApproveReject(params[1],params[2],params[3],false);
						break;
					//-- Command 3 Request
					case MoimRequest.IMODE_MOIM_GET_MYLIST:
						_res = MoimProtocolHelper.getMyMoimList(false);
						break;
					case MoimRequest.IMODE_MOIM_GET_MEMBERS:
						if ( numberOfParams < 2 ) return 0L;
						_res = MoimProtocolHelper.getMoimMembers(params[1], false);  // false for async mode
						break;
					case MoimRequest.IMODE_MOIM_GET_MOIMINFO:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.getMoimInfo(params[1], params[2], false);
						break;
					case MoimRequest.IMODE_MOIM_GET_MOIMPHOTO:
						if ( numberOfParams < 2 ) return 0L;
						_res = MoimProtocolHelper.getMoimPhoto(params[1],false);
						break;
					case MoimRequest.IMODE_MOIM_GET_PENDINGLIST:
						_res = MoimProtocolHelper.getPendingMoimList(false);
						break;
					case MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST:
						if ( numberOfParams < 2 ) return 0L;
						_res = MoimProtocolHelper.getPendingMoimMemberList(params[1],false);
						break;
					case MoimRequest.IMODE_MOIM_GET_REQUESTLIST:
						_res = MoimProtocolHelper.getRequestMoimList(false);
						break;
					case MoimRequest.IMODE_MOIM_GET_REQUESTLIST_CHANNEL_PLUS:
						if ( numberOfParams < 5 ) return 0L;
						_res = MoimProtocolHelper.getRequestMoimListChannelPlus(params[1],params[2],params[3],params[4],false);
						break;
						
					case MoimRequest.IMODE_MOIM_GET_SEARCHMOIM:
						if ( numberOfParams < 7 ) return 0L;
						_res = MoimProtocolHelper.searchMoim(params[1],params[2],params[3],params[4],params[5],params[6],false);
						break;
						
					//Command 41 Request - Schedule
					case MoimRequest.IMODE_MOIM_ADD_SCHEDULE:
						if ( numberOfParams < 11 ) return 0L;
						_res = MoimProtocolHelper.addMoimSchedule(params[1],params[2],params[3],params[4],
								params[5],params[6],params[7],params[8],params[9],params[10],false);
						break;
					case MoimRequest.IMODE_MOIM_MOD_SCHEDULE:
						if ( numberOfParams < 17 ) return 0L;
						_res = MoimProtocolHelper.modifyMoimSchedule(params[1], params[2], params[3], params[4], 
								params[5], params[6], params[7], params[8], params[9], params[10], 
								params[11], params[12], params[13], params[14], params[15], params[16], false);
						break;
					case MoimRequest.IMODE_MOIM_DEL_SCHEDULE:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.delMoimSchedule(params[1],params[2],false);
						break;
					case MoimRequest.IMODE_MOIM_SCHEDULE_SET_ATTEND:
						if ( numberOfParams < 5 ) return 0L;
						_res = MoimProtocolHelper.setMoimScheduleAttend(params[1], params[2], params[3], params[4], false);  // false for async mode
						break;
					case MoimRequest.IMODE_MOIM_GET_SCHEDULES:
						if ( numberOfParams < 6 ) return 0L;
						_res = MoimProtocolHelper.getMoimScheduleList(params[1], params[2], params[3], params[4], params[5], false);  // false for aysnc mode
						break;

					//-- 600: Wifi
					case 601:
						if ( numberOfParams < 16 ) return 0L;
						_res = MoimProtocolHelper.sendWifiBookMarkManage(params[1], params[2], params[3],
								params[4], params[5], params[6], params[7], params[8], params[9], params[10],
								params[11], params[12], params[13], params[14], params[15], false);  // false for aysnc
						break;
					case 602:
						if ( numberOfParams < 4 ) return 0L;
						_res = MoimProtocolHelper.getWifiBookMarkList(params[1], params[2], params[3], false);  // false for aysnc mode
						break;
					case 603:
						if ( numberOfParams < 2 ) return 0L;
						_res = MoimProtocolHelper.getWifiBookMarkDetail4Mac(params[1], false);  // false for aysnc mode
						break;
					case 621:
						if ( numberOfParams < 6 ) return 0L;
						_res = MoimProtocolHelper.getShareWifiList(params[1], params[2], params[3], params[4], params[5], false);  // false for aysnc mode
						break;
					case 622:
						if ( numberOfParams < 4 ) return 0L;
						_res = MoimProtocolHelper.getShareWifiList4Zone(params[1], params[2], params[3], false);  // false for aysnc mode
						break;
					case 631:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.getShareWifiDetail(params[1], params[2], false);  // false for aysnc mode
						break;
					case 632:
						if ( numberOfParams < 4 ) return 0L;
						_res = MoimProtocolHelper.getShareWifiInfoList(params[1], params[2], params[3], false);  // false for aysnc mode
						break;
					case 633:
						if ( numberOfParams < 4 ) return 0L;
						_res = MoimProtocolHelper.getShareWifiInfoList4Mac(params[1], params[2], params[3], false);  // false for aysnc mode
						break;
					case 636:
						if ( numberOfParams < 5 ) return 0L;
						_res = MoimProtocolHelper.getShareWifiRepList(params[1], params[2], params[3], params[4], false);  // false for aysnc mode
						break;
					case 638:
						if ( numberOfParams < 6 ) return 0L;
						_res = MoimProtocolHelper.getShareWifiSymList(params[1], params[2], params[3], params[4], params[5], false);  // false for aysnc mode
						break;
					case 641:
						if ( numberOfParams < 4 ) return 0L;
						_res = MoimProtocolHelper.addShareWifiRep(params[1], params[2], params[3], false);
						break;
					case 642:
						if ( numberOfParams < 5 ) return 0L;
						_res = MoimProtocolHelper.modShareWifiRep(params[1], params[2], params[3], params[4], false);
						break;
					case 643:
						if ( numberOfParams < 4 ) return 0L;
						_res = MoimProtocolHelper.delShareWifiRep(params[1], params[2], params[3], false);  // false for aysnc mode
						break;
					case 651:
						if ( numberOfParams < 5 ) return 0L;
						_res = MoimProtocolHelper.addShareWifiSym(params[1], params[2], params[3], params[4], false);
						break;
					case 653:
						if ( numberOfParams < 4 ) return 0L;
						_res = MoimProtocolHelper.delShareWifiSym(params[1], params[2], params[3], false);  // false for aysnc mode
						break;

					// Spam Report
					case MoimRequest.IMODE_REPORT_SPAM:
						if ( numberOfParams < 3 ) return 0L;
						_res = MoimProtocolHelper.sendReportSpam(params[1], params[2], false);  // false for aysnc mode
						break;

					//EZ API
					case MoimRequest.IMODE_PPSIMAGE_LIST:
						// Unlike the other cases, this one requires exactly two entries.
						if ( numberOfParams != 2 ) return 0L;
						_res = MoimProtocolHelper.getPPSImage(params[1], false);  // false for aysnc mode
						break;
					case MoimRequest.IMODE_PPSIMAGE_RANDOM:
						_res = MoimProtocolHelper.getPPSImageRandom(false);  // false for aysnc mode
						break;
				}
			}

			// Any reply marks the punch logout as OK. Parameter maps are parsed only when the
			// reply carries at least one. An empty reply to the push-token command deletes the
			// stored device token.
			if(_res != null) {
				NMConfiguration.getInstance(NeMoimActivity.getContext()).setPunchLogoutOK();

				if(_res.getSizeOfParams() > 0)
					processResponse(_res);
				else {
		    		if ( _command == MoimRequest.IMODE_MOIM_REQ_SETPUSHTOKEN) {
		    			NMConfiguration.getInstance(_context).delDeviceToken();
		    		}
				}
				
			    // For a pending-group request with params[2] equal to "0" that returns code
			    // "11251", a join URL is built from the user's UOPK and params[1]. onPostExecute
			    // opens it in a popup once back on the UI thread.
			    if ( _command == MoimRequest.IMODE_MOIM_SET_PENDINGMOIM
			    		&& "11251".equals(_res.getResCode()) 
			    		&& numberOfParams > 2 
			    		&& "0".equals(params[2]) ) {
			    	showWebViewUrl = ServerInfo.COMPANY_JOIN_URL + "?u="
			    			+ NMConfiguration.getInstance(_context).getUOPK() + "&g=" + params[1];
			    }

				// Code "11253" for the channel-plus list request removes the channel group named
				// by params[1] from local data. It then reloads the list fragment if one exists,
				// and any failure is only printed.
				if ( _command == MoimRequest.IMODE_MOIM_GET_REQUESTLIST_CHANNEL_PLUS
					&& "11253".equals(_res.getResCode())
					&& numberOfParams > 1 ) {
					try {
			    		MoimDataManager.getInstance(_context).deleteChannelMoim(params[1]);
			    		if ( MoimListFragment.getInstance() != null ) 
			    			MoimListFragment.getInstance().loadMoimDB(true);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}

				// After a successful ("0") join-related or withdraw command, schedule jobs are
				// added or removed for the group in params[1], or for all groups. The empty
				// catches keep failures here from changing the 1L result.
				if ( _command == MoimRequest.IMODE_MOIM_SET_PENDINGMOIM
			    		&& "0".equals(_res.getResCode()) 
			    		&& numberOfParams > 2 
			    		&& "0".equals(params[2]) ) {
			    	try {
						MoimScheduleUtil.addJob_SearchMoimScheduleList(_context, params[1]);

			    	} catch (Exception e) {}
				} else if ( _command == MoimRequest.IMODE_MOIM_SNS_JOIN
						&& "0".equals(_res.getResCode()) 
					    && numberOfParams > 1 ) {
			    	try {
				    	MoimScheduleUtil.addJob_SearchMoimScheduleList(_context, params[1]);

			    	} catch (Exception e) {}
				} else if ( _command == MoimRequest.IMODE_MOIM_WITHDRAW_MOIM
						&& "0".equals(_res.getResCode()) 
					    && numberOfParams > 1 ) {
			    	try {
						MoimScheduleUtil.deleteMoimSchedule4Gpk(_context, params[1]);

			    	} catch (Exception e) {}
				} else if ( _command == MoimRequest.IMODE_MOIM_WITHDRAW_ALL
					    && "0".equals(_res.getResCode())) {
			    	try {
						MoimScheduleUtil.deleteMoimScheduleAll(_context);

			    	} catch (Exception e) {}
				}
			}

			// Runs after any dispatched request, including one that left _res null. When the
			// "sync.slow" property is 1 and the DB reports added members, they are synced, with
			// this worker passed along.
			int syncslow = PropertyUtil.getInstance(_context).getPropertyInt("sync.slow", 0);
			int addedMember = MoimDBAdapter.getInstance(_context).getAddedMemberCount();
			if ( syncslow == 1 && addedMember > 0 ) {  
				try {
					JiinDataManager.getInstance(_context).syncAddedMembers(0, false, this);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			publishProgress(0);
			return 1L;
		}
		return 0L;
	}
	
	/**
	 * Walks the parameter maps from index 0 to the last, reading each one's output mode. If the
	 * listener returns true, that map is skipped. Otherwise MoimDataManager parses it, and the
	 * non-short-circuit | still parses later maps once the flag is set.
	 */
	private void processResponse(MoimResponse res) {
		int szMsg = res.getSizeOfParams();
		for( int i = 0 ; i < szMsg ; i++) {
			Map pMap = res.getParamMap(i);
			String outmode = (String) pMap.get(MoimResponse.KEY_OUTPUTMODE);
			if(_listener != null && _listener.processResponse(AysncTaskerDef.CMDTYPE_MOIM,Integer.toString(_command),outmode,pMap)) continue;
			bLoginRefreshNeed = bLoginRefreshNeed | MoimDataManager.getInstance(_context).parseResponse(Integer.toString(_command), outmode, pMap );
		}
	}

	/**
	 * The progress value is ignored. Only the spinner message is refreshed, and only for the
	 * pending-member-list command.
	 */
	protected void onProgressUpdate(Integer... progress) {
		if ( _progressDlg != null && _command == MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST) {
			_progressDlg.setMessage(_context.getString(R.string.msg_common_groupmember_searching));
		}
	}

	/**
	 * Runs on the UI thread after doInBackground. Dismiss errors are swallowed so that the
	 * listener update and cleanup below still run.
	 */
	protected void onPostExecute(Long result) {
		if(_progressDlg != null) {
			try {
				_progressDlg.dismiss();
				_progressDlg = null;
			} catch(Exception e) {}
		}
		// The listener is told only when a reply exists. The fifth argument is "1" when a refresh
		// was flagged and "0" otherwise, and the code, message and getExistNP value come from the
		// reply.
		if(_listener != null && _res != null ) {
			if(bLoginRefreshNeed) {
				// When the listener is not the list fragment, the fragment is refreshed directly,
				// so the group list still updates after a refresh-flagging request started
				// elsewhere.
				if ( !( _listener instanceof MoimListFragment) && MoimListFragment.getInstance() != null ) {
					MoimListFragment.getInstance().refreshUI(2, "refreshData");
				}
				_listener.updateUI(AysncTaskerDef.CMDTYPE_MOIM, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), "1",_res.getExistNP());
			} else
				_listener.updateUI(AysncTaskerDef.CMDTYPE_MOIM, Integer.toString(_command), _res.getResCode(), _res.getResMsg(), "0",_res.getExistNP());
		}
		// A flagged refresh updates badges through the activity when it exists, or through
		// AndroidTools when it does not.
		if ( bLoginRefreshNeed && NeMoimActivity.getInstance() != null ) {
			NeMoimActivity.getInstance().updateBadgeInfo(4);
		} else if(bLoginRefreshNeed) {
			AndroidTools.badgeCountUpdate(_context);
		}

		// When the reply's getESU value is 1, the P2P login broadcast command is sent through the
		// service binder, with "1" and the reply's HPL1 value.
		if ( _res != null && _res.getESU() == 1 && _context != null ) {
			MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN), "1", String.valueOf(_res.getHPL1()));
		}

		// Clearing only a self-reference keeps a newer recorded worker from being forgotten.
		if ( _instance == this ) _instance = null;
		super.onPostExecute(result);
		
	    // The URL was set in doInBackground for the pending-group "11251" case. The popup receives
	    // the same listener as this worker.
	    if ( showWebViewUrl != null ) {
	        PopupWebViewDialog createChannelDialog
            = new PopupWebViewDialog(_context, showWebViewUrl, 0.7f);
	        createChannelDialog.setAsyncTaskerUIListener(_listener);
	        createChannelDialog.show();
	    }
	}

	/**
	 * Runs instead of onPostExecute after cancellation. The listener is not called, but the
	 * spinner is closed and the static record is released so canWork can return true.
	 */
	protected void onCancelled() {
		if(_progressDlg != null) {
			try {
				_progressDlg.dismiss();
				_progressDlg = null;
			} catch(Exception e) {}
		}
		if ( _instance == this ) _instance = null;
		super.onCancelled();
	}

	/**
	 * Returns null until doInBackground stores a reply, and stays null when the request was
	 * skipped or no case matched.
	 */
	public MoimResponse getResponse() {
		return _res;
	}
	private String _mReturnKey;
	/**
	 * Written on the background thread and read in onPostExecute. A non-null value is what makes
	 * the web popup appear.
	 */
	String showWebViewUrl = null;
}

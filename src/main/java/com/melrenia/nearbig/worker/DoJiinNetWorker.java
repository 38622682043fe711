/*
 * Runs one friend-related server request off the UI thread and hands the reply to a UI listener
 * and to JiinDataManager. The first string parameter is a numeric command that picks the
 * JiinProtocolHelper call, and the remaining strings are its arguments. When a job ID above zero
 * is given, the stored job is retried instead and its database row is updated. onPreExecute
 * registers the task as the static current worker and may show a spinner. doInBackground sends the
 * request, routes the reply, and may run a shared-file query and a member sync; onPostExecute
 * reports to the listener and clears the registration.
 */
package com.melrenia.nearbig.worker;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.AysncTaskerDef;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.JiinResponse;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.NetUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;

import java.util.Map;

public class DoJiinNetWorker extends AsyncTask<String, Integer, Long> {
	
	private boolean _bProgress = false;
	private ProgressDialog _progressDlg;
	private Context _context;
	/**
	 * Reassigned to the chat shared-file command before that follow-up query, so later checks and
	 * onPostExecute see the new value.
	 */
	private int _command; //명령구분자 0=로그인, 100=친구찾기, 101=Wifi 친구찾기
	private AsyncTaskerUIListener _listener;
	private JiinResponse _res = null;
	/**
	 * Set by processResponse when JiinDataManager.parseResponse accepts any map; it forces
	 * syncAddedMembers in the sync step.
	 */
	private boolean bSyncNeed = false;
	/**
	 * A value above zero selects the retry path, where strData[1] is passed to sendFailRetry and
	 * the job row is marked done or retried.
	 */
	private long _jobID = -1;
	
	public DoJiinNetWorker(Context context,AsyncTaskerUIListener l, boolean bProgress) {
		// Passes -1 so the command switch is used rather than the retry path.
		this(context, l, bProgress, -1);
	 }
	 
    public DoJiinNetWorker(Context context,AsyncTaskerUIListener l, boolean bProgress, long jobID) {
		super();
		this._context = context;
		this._listener = l;
		this._bProgress = bProgress;
		this._progressDlg = null;
		this._jobID = jobID;
	}
 
	
	/**
	 * Holds the last worker that reached onPreExecute, and is read by canWork.
	 */
	private static DoJiinNetWorker _instance = null;
	
	/**
	 * Returns false only while the registered worker is RUNNING; a pending or absent worker allows
	 * new work.
	 */
	public static boolean canWork(){
		if(_instance ==  null){
			return true;
		}else{
			switch (_instance.getStatus()) {
				case RUNNING: // 연결 시도 중
					return false;
			}
		}
		
		return true;
	}

	@Override
	protected void onPreExecute() {
		_instance = this;
		
		if (_bProgress && (_context != null)) {
			_progressDlg = new ProgressDialog(_context);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(_context.getString(R.string.msg_common_server_checking));
			_progressDlg.setIndeterminate(false);
			_progressDlg.show();
		}
		
		super.onPreExecute();
		
		if(_listener!=null){
			_listener.preExecute(2);
		}
	}

	@Override
	protected Long doInBackground(String... strData) {
		
		// Starts at -99; becomes -98 with no network, and 1 once the request path completes.
		long lnRecvMsg = ERROR_LN_RECV_MSG_UNKNOWN;
		int numberOfParams = strData.length;
		
		if (NetUtils.isNetworkAvailable(_context) == false) {
			lnRecvMsg = ERROR_LN_RECV_MSG_NETWORK;
			return lnRecvMsg;
		}
		
		//로그인이 안된 상태에서는 실행하지 않음
		if(NMConfiguration.getInstance(_context).getUOPK() < 0){
			lnRecvMsg = ERROR_LN_RECV_MSG_UNKNOWN;
			return lnRecvMsg;
		}
		// The early returns here leave _res null, so onPostExecute takes the error branch and asks
		// the listener to refresh the list.
		if(PropertyUtil.getInstance(_context).getPropertyInt("firstWorkJob", 0) < 9){
			lnRecvMsg = ERROR_LN_RECV_MSG_UNKNOWN;
			return lnRecvMsg;
		}
		
		if (numberOfParams < 1) {
			lnRecvMsg = ERROR_LN_RECV_MSG_UNKNOWN;
		} else {
			_command = 0;
			// A non-numeric first parameter leaves _command at 0.
			try{_command = Integer.parseInt(strData[0]);}catch(Exception ex){}
			if(_jobID > 0){
				_res = JiinProtocolHelper.sendFailRetry(strData[1], false);
			}else{
				switch (_command) {
					case JiinRequest.IMODE_JIIN_LOGIN: //로그인
						_res = JiinProtocolHelper.login(false);
						break;
					case JiinRequest.IMODE_JIIN_FRNDSLIST: //친구 가져오기
						_res = JiinProtocolHelper.getFrndsList(strData[1], strData[2], strData[3], false);
						break;
					case JiinRequest.IMODE_JIIN_SEARCH: //친구 찾기
						_res = JiinProtocolHelper.searchMember(strData[1], strData[2], strData[3], strData[4], false);
						break;
					case JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP: //Wifi 친구 찾기
						_res = JiinProtocolHelper.searchMemberWifi(strData[1], strData[2], false);
						break;
					case JiinRequest.IMODE_JIIN_SEARCH_WIFI_USER: //Wifi 사용자 친구 찾기
						_res = JiinProtocolHelper.searchMemberWifiUser(strData[1], strData[2], strData[3], false);
						break;
					case JiinRequest.IMODE_JIIN_SEARCH_NEAR_USER: //NearBig 친구 찾기
						_res = JiinProtocolHelper.searchMemberNearUser(strData[1], false);
						break;
					case JiinRequest.IMODE_JIIN_ADD: //친구 신청 및 즉시 추가		
						int scMode = 0;
						try{scMode = Integer.parseInt(strData[1]);}catch(Exception ex){}
						_res = JiinProtocolHelper.addJiin(scMode, strData[2], false);
						break;
					case JiinRequest.IMODE_JIIN_AUTOFRNDS: //자동 친구 설정
						_res = JiinProtocolHelper.setAutoFriends(strData[1], false);
						break;
					case JiinRequest.IMODE_JIIN_DELETE: //친구 사용자 상태 설정
					case JiinRequest.IMODE_JIIN_QUERY: //친구 사용자 상태 설정
						int statusMode = 0;
						try{statusMode = Integer.parseInt(strData[1]);}catch(Exception ex){}
						
						// The third string is optional; null is sent when only two parameters are
						// given.
						if(numberOfParams < 3){
							_res = JiinProtocolHelper.sendComand(_command,statusMode, null, false);
						}else{
							_res = JiinProtocolHelper.sendComand(_command,statusMode, strData[2], false);
						}
						break;
					case JiinRequest.IMODE_JIIN_CHANGENAME: //친구 표출명 변경					
						_res = JiinProtocolHelper.changeName(strData[1], false);
						break;
					case JiinRequest.IMODE_JIIN_PROFILEPHOTO: //Atom Profile Image Byte[] 요청
						// Returning here leaves _res null, so onPostExecute sees -99 and requests
						// a list refresh.
						if (numberOfParams != 2) {
							return lnRecvMsg;
						}else{
							_res = JiinProtocolHelper.getProfilePhoto(ToolTip.getLongValue(strData[1],0), true, false);
						}
						break;						
					case JiinRequest.IMODE_JIIN_PROFILEPHOTOSRC: //Profile Image URL 요청
						if (numberOfParams != 2) {
							return lnRecvMsg;
						}else{
							_res = JiinProtocolHelper.getProfilePhotoSRC(strData[1],false);
						}
						break;
					case JiinRequest.IMODE_JIIN_FRNDSREQ: //Atom 친구 신청 수락,거절,취소 등등
						_res = JiinProtocolHelper.sendFrndsReq(strData[1], false);
						break;
					case JiinRequest.IMODE_JIIN_FRNDSMGMT: //Atom 친구 수락,거절,취소 등등
						if(numberOfParams > 3){
							_res = JiinProtocolHelper.sendFrndsMgmt(strData[1],strData[2],strData[3], false);
						}else{
							_res = JiinProtocolHelper.sendFrndsMgmt(strData[1],strData[2],null, false);
						}
						// On success the listener gets an extra call with outmode "-1004" and no
						// map, before the per-map processing below.
						if(_res.isSuccess()){
							if(_listener!=null){
								_listener.processResponse(AysncTaskerDef.CMDTYPE_JIIN,
										Integer.toString(_command), "-1004", null);
							}
						}
						break;
					case JiinRequest.IMODE_JIIN_ADDNINFO: //Atom 개인정보 요청
						if (numberOfParams != 2) {
							return lnRecvMsg;
						}else{
							_res = JiinProtocolHelper.addJiinNInfo(strData[1], true, false);
						}
						break;
					case JiinRequest.IMODE_JIIN_GETSECUREKEY: //객체에 대한 보안키 획득
						if (numberOfParams != 3) {
							return lnRecvMsg;
						}else{
							_res = JiinProtocolHelper.getSecureKey(strData[1],strData[2], false);
						}
						break;
				}
			}
			
			// A success stores the numeric result code and message as the job outcome; a failure
			// only increments the job's try count.
			if(_jobID > 0){
				if(_res.isSuccess() ){
					MoimDBAdapter.getInstance(_context).setDoneJob(_jobID, Integer.parseInt(_res.getResCode()), _res.getResMsg());
				}else{
					MoimDBAdapter.getInstance(_context).updateJobTryCount(_jobID);
				}		
			}
			
			if(_res != null ){
				NMConfiguration.getInstance(NeMoimActivity.getContext()).setPunchLogoutOK();
				if(_res.getSizeOfParams() > 0){
					processResponse(_res,_jobID);
				}
				
				//SFL Wifi 자동 질의
				boolean bQuerySFile = false;
				String pageSizeSFile = "10";
				// Example: params {cmd, a, b, "0", "20"} for a same-AP search set the page size to
				// "20"; a wifi user search needs six params with "0" in the fifth.
				if(_command == JiinRequest.IMODE_JIIN_SEARCH_WIFI_SAMEAP&& strData.length == 5 && strData[3].equals("0")){
					bQuerySFile = true;
					pageSizeSFile = strData[4];
				}
				if(_command == JiinRequest.IMODE_JIIN_SEARCH_WIFI_USER&& strData.length == 6 && strData[4].equals("0")){
					bQuerySFile = true;
					pageSizeSFile = strData[5];
				}
				if(bQuerySFile
						&& strData[1] != null 
						&& strData[1].length() > 0){
					
					// The query uses strData[1] and strData[2], and its maps are reported as chat
					// responses under this new command.
					_command = ChatRequest.IMODE_SFILE_GETLISTNEW4WIFISAMEAP;
					ChatResponse cres = ChatProtocolHelper.getSharedFListNew4WIFI(
							strData[1], strData[2], "-1", "", "-1", "N", pageSizeSFile, true, false);
					processResponse4SFile(cres, _jobID);
				}			
			}
			
			// Sync runs only when "sync.slow" is 1, and it tests _command after any shared-file
			// reassignment above.
			int syncslow = PropertyUtil.getInstance(_context).getPropertyInt("sync.slow",0);
			if(syncslow == 1
					&& _command != JiinRequest.IMODE_JIIN_PROFILEPHOTOSRC
					&& _command < 201){
				
				JiinDataManager jmanager = JiinDataManager.getInstance(_context);
				// The deleted list is comma-separated; commas become '%' before it is passed to
				// syncDeletedMembers.
				String deltedPhone = jmanager.getDeledtedJiin();
				if(deltedPhone != null){
					JiinDataManager.getInstance(_context).syncDeletedMembers(deltedPhone.replaceAll(",", "%"));
				}
				
				// Added members are synced when a response asked for it or the database still
				// counts added members.
				if(bSyncNeed || MoimDBAdapter.getInstance(_context).getAddedMemberCount() > 0 ){
					try {
						jmanager.syncAddedMembers(0,false,this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			
			// The result is 1 whether or not the server reported success; publishProgress reaches
			// an empty onProgressUpdate.
			lnRecvMsg = 1;
			publishProgress(new Integer[]{0});			
		}
		
		return lnRecvMsg;
	}
	
	/**
	 * These codes matter only when _res is null, where onPostExecute uses them to choose the toast
	 * or the refresh.
	 */
	private static long ERROR_LN_RECV_MSG_NETWORK = -98;
	private static long ERROR_LN_RECV_MSG_UNKNOWN = -99;
	
	/**
	 * Each response map goes first to the listener; if it returns true the map is consumed and
	 * JiinDataManager never sees it. bSyncNeed is reset first, so only this response decides
	 * whether a sync is needed.
	 */
	private void processResponse(JiinResponse res,long jobID){
		
		int szMsg = res.getSizeOfParams();
		bSyncNeed = false;
		for (int i = 0; i < szMsg; i += 1) {
			Map pMap = res.getParamMap(i);
			String outmode = (String)pMap.get(JiinResponse.KEY_OUTPUTMODE);
			// Response 통해서 처리한 후에 Local Sync 또다시 호출함
			if(_listener!=null){
				if(_listener.processResponse(AysncTaskerDef.CMDTYPE_JIIN,
						 							Integer.toString(_command), outmode, pMap)){
					continue;
				}
			}
			
			if(JiinDataManager.getInstance(_context).parseResponse
					(Integer.toString(_command), outmode, pMap,jobID,res)){
				bSyncNeed = true;
			}
		}
	}
	
	/**
	 * Shared-file maps go only to the listener as CMDTYPE_CHAT; its return value is ignored and no
	 * data manager parsing happens.
	 */
	private void processResponse4SFile(ChatResponse res,long jobID){
		
		int szMsg = res.getSizeOfParams();
		for (int i = 0; i < szMsg; i += 1) {
			Map pMap = res.getParamMap(i);
			String outmode = (String)pMap.get(ChatResponse.KEY_OUTPUTMODE);
			if(_listener!=null){
				_listener.processResponse(AysncTaskerDef.CMDTYPE_CHAT,
						 							Integer.toString(_command), outmode, pMap);
			}
		}
	}
	

	@Override
	protected void onProgressUpdate(Integer... values) {
		
	}
	

	@Override
	protected void onPostExecute(Long ln) {
		if (_progressDlg != null) {
			// Exceptions from dismiss are swallowed so the listener update and instance cleanup
			// still run.
			try {
				_progressDlg.dismiss();
				_progressDlg = null;
			} catch (Exception e) {
			}
		}
		if (_res != null) {
			// Result code "30000" skips the listener and shows the reset-needed dialog, but only
			// if a NeMoimActivity instance exists.
			if(!_res.getResCode().equals("30000")){
				if(_listener!=null){
					// Profile photo URL, personal info, and any command 61 or higher report their
					// own command string; all others ask for "_refresh_list_".
					if( (_command == JiinRequest.IMODE_JIIN_PROFILEPHOTOSRC)
							|| (_command == JiinRequest.IMODE_JIIN_ADDNINFO)
							|| (_command >= 61)
						){
						_listener.updateUI(AysncTaskerDef.CMDTYPE_JIIN, 
								Integer.toString(_command),_res.getResCode(),_res.getResMsg());	
					}else{
						_listener.updateUI(AysncTaskerDef.CMDTYPE_JIIN, 
								"_refresh_list_", _res.getResCode(), _res.getResMsg());						
					}
				}
			}else{
				if (NeMoimActivity.getInstance() != null) {	
					AndroidTools.showCustomDialog(NeMoimActivity.getContext(), 
							9002,30000, 
							_context.getString(R.string.msg_cenw_djnw_reset_need), NeMoimActivity.getInstance());					
				}
			}
			
			// When the response's ESU value is 1, the service binder is sent the P2P login command
			// with "2" and the response's HPL1 value.
			if(_res != null && _res.getESU() == 1 ){
				MoimService.getInstance()._ncbinder.handleCommand( 
						_context.getString(R.string.BCMSG_P2PLOGIN), "2",
							String.valueOf(_res.getHPL1()));				 
			}
		} else {
			// A null _res with result 1, such as when no case matched the command, triggers no
			// listener call at all.
			if (ln.longValue() == ERROR_LN_RECV_MSG_NETWORK) {
				Toast.makeText(_context,
						_context.getString(R.string.msg_checknetwork),
						Toast.LENGTH_SHORT).show();
				if(_listener!=null){
					_listener.updateUI(AysncTaskerDef.CMDTYPE_JIIN,
							"_refresh_list_");
				}
			} else if (ln.longValue() == ERROR_LN_RECV_MSG_UNKNOWN) {
				if(_listener!=null){
					_listener.updateUI(AysncTaskerDef.CMDTYPE_JIIN,
							"_refresh_list_");
				}
			}
		}
		// Cleared only if still this task, so a newer worker's registration is kept.
		if(_instance == this) _instance = null;
		super.onPostExecute(ln);
	}

	@Override
	protected void onCancelled() {
		// Cancellation does the same dialog and registration cleanup, but the listener is not
		// called.
		if (_progressDlg != null) {
			try {
				_progressDlg.dismiss();
				_progressDlg = null;
			} catch (Exception e) {
			}
		}
		if(_instance == this) _instance = null;
		super.onCancelled();
	}

	/**
	 * Stays null until doInBackground gets a reply, so read it only after the task finishes.
	 */
	public JiinResponse getResponse(){
		return _res;
	}
}

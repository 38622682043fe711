/*
 * Drives the final steps of creating a group, after the request has been sent, by handling the
 * responses that come back through updateUI. When a create succeeds, the code stores the thumbnail
 * and the group in the local database. It then adds each selected member once per phone number
 * inside a transaction and starts a follow-up state request. The accept (102) and invite (105)
 * responses forward the group to another screen. Result messages use a CustomDialog whose buttons
 * depend on a dialog id, and one variant can compose an invitation SMS.
 */
package com.melrenia.nearbig;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.ToolTip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class NewMoimImplActivity extends EzActivity implements AsyncTaskerUIListener{
	/**
	 * Dialog ids that pick the button set in showMessageDialog(int, String); any other id gets a
	 * single Done button.
	 */
	protected static final int DIALOG_ID_OKDONE = 1101;
	protected static final int DIALOG_ID_OKCANCEL4SMS = 1102;
	
	/**
	 * Values compared with getActivityPopup(); in POPUP_STYLE the dialog buttons also finish this
	 * activity.
	 */
	protected static int TAB_STYLE=0;
	protected static int POPUP_STYLE=1;
	
	/**
	 * Replaced by a new worker for the follow-up state request, so getResponse() reads from
	 * whichever worker ran last.
	 */
	protected DoMoimNetWorker moimWorker;
	/**
	 * Group being created; the create branch fills in its photo id, server key and local row id
	 * before it is handed to later screens.
	 */
	protected MoimInfo _reqMoim;
	protected byte [] _reqMoimThumb=null;
	/**
	 * Members picked for the group; the same phone number may appear more than once and is
	 * filtered when members are inserted.
	 */
	protected ArrayList<BaseMember> _addrItems = new ArrayList<BaseMember>();
	/**
	 * Created on the first member insert and given one member per distinct phone number;
	 * sendInviteSMS reads it.
	 */
	private ArrayList<BaseMember> _addrItemsNotReg=null;
	
	protected String _ppsImageUrl=null;
	
	public void preExecute(int cmd, String... params){
		return;
	}
	
	/**
	 * Only for mode "966" under CMDTYPE_MOIM does this read response values, keeping the "PSX2"
	 * string in _ppsImageUrl; every path returns false.
	 */
	public boolean processResponse(int cmd, String _command, String outmode, Map _resParam){
		if(cmd==CMDTYPE_MOIM && outmode.equals("966")){
			long _mpws = ProtocolTools.getLongValue(_resParam, "PL1", 0);
			long _mhts = ProtocolTools.getLongValue(_resParam, "PL2", 0);
			String _sipimageurl = ProtocolTools.getStringValue(_resParam, "PSX1");
			_ppsImageUrl = ProtocolTools.getStringValue(_resParam, "PSX2");
			String _sppsJdata = ProtocolTools.getStringValue(_resParam, "PSX3");
		}
		return false;
	}
	
	/**
	 * params[0] is the sub-command code and params[1] the status, where "0" means success; the
	 * method returns true on every path.
	 */
	public boolean updateUI(int cmd, String...params){
		if(cmd==CMDTYPE_MOIM){ // moim proc
			// A non-numeric code becomes 0, which matches no branch.
			int cmdResp = ToolTip.getIntValue(params[0],0);
			if(cmdResp==MoimRequest.IMODE_MOIM_NEW_MOIM){ // 구룹생성
				if(params[1]!=null && params[1].equals("0")){
					//-- Moim Create Response
					MoimResponse res = moimWorker.getResponse();
					Map _paraMap = null;
					if(res!=null) _paraMap = res.getParamMap(0);
					
					// A missing response or param map takes the same failure path as an output
					// mode other than "101".
					if(_paraMap==null||!_paraMap.get(MoimResponse.KEY_OUTPUTMODE).equals("101")){
						showMessageDialog(getString(R.string.msg_cen_nmia_group_make_fail_unknownerror));
						return true;
					}
					
					MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
					// The photo row is inserted first so the moim row is saved with its photo id.
					if(_reqMoimThumb!=null){
						long photoid =dba.insertPhoto(2, _reqMoimThumb);
						_reqMoim.setPhotoid(photoid);
					}
					
					// The server key is read from response key 0 and stored on the group before
					// its local insert.
					final String gpk = (String)_paraMap.get(MoimResponse.getKey(0));
					_reqMoim.setGPK(gpk);
					final long id = dba.insertMoim(_reqMoim);
					// With a non-positive row id, no members are added and no state request is
					// sent.
					if(id>0) {
						_reqMoim.setId(id);
					
						try{
							dba.beginTrans();
				
							long reqtime = System.currentTimeMillis();
							// ret starts at 1 and keeps the minimum of all insert results, so one
							// non-positive result stops setTransOK from being called.
							long ret=1;
							ArrayList<String> insPhone = new ArrayList<String>();
							
							// insPhone skips repeated phone numbers, e.g. members A, B, A give two
							// inserts; all inserts share the one reqtime.
							for(int i=0;i<_addrItems.size();i++){
								BaseMember bm = _addrItems.get(i);
								if(!insPhone.contains(bm.getPhoneNum())){
									insPhone.add(bm.getPhoneNum());
									
									ret = Math.min(ret, dba.insertMoimMember(id, bm.getId(), 0,
										1, reqtime));
									if(_addrItemsNotReg==null) _addrItemsNotReg = new ArrayList<BaseMember>();
									_addrItemsNotReg.add(bm);
								}
							}
				            // Transaction successful.
							if(ret>0) {
								dba.setTransOK();
							}else{
								showMessageDialog(getString(R.string.msg_cen_nmia_group_make_fail_innerdberror));
								return true;
							}
						}catch(Exception e){
							System.out.println("#############err:"+e);
							showMessageDialog(getString(R.string.msg_cen_nmia_group_make_fail_innerdberror));
							return true;
						}finally{
							// End the transaction.
							dba.endTrans();
						}
						
						//-- Group List 갱신
						if(MoimListFragment.getInstance()!=null){
							MoimListFragment.getInstance().refreshUI(1, "refreshData");
						}
					
						// Asks the server to set the new group's state to "1"; its result comes
						// back through updateUI.
						moimWorker = new DoMoimNetWorker(getPopupContext(), this, true);
						// From API 11, plain execute() runs AsyncTasks one after another, so the
						// thread pool lets this task run alongside others.
						if(Build.VERSION.SDK_INT>=11){
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_SET_STATE), gpk, "1");
						}else{
							moimWorker.execute(Integer.toString(MoimRequest.IMODE_MOIM_SET_STATE), gpk, "1");
						}
					}
				}else{
					// This branch appends params[2] to the message, while the accept and invite
					// branches append params[1].
					showMessageDialog(getString(R.string.msg_cen_nmia_group_make_fail)+
							"("+params[2]+")");
				}
			}else if(cmdResp==102){ // 그룹수락
				// On success the local status becomes accepted before moving on; a status update
				// that changes no row shows the database error instead.
				if(params[1]!=null && params[1].equals("0")){
					final MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
					int ret = dba.updateMoimStatus(_reqMoim.getId(), MoimDBAdapter.MoimColumns.STATUS_ACCEPTED);
					if(ret>0){
						// Reuses the incoming intent so its extras carry over, and CLEAR_TOP
						// removes screens above the target.
						final Intent intent = getIntent();
						intent.setClass(this, NewMoimInputStep1Activity.class);
						intent.putExtra("_execMode", getIntent().getIntExtra("_execMode",0));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("moimInfo", _reqMoim);
					
						startActivity(intent);
					
						finish();
					}else{
						showMessageDialog(
								getString(R.string.msg_cen_nmia_group_make_fail_innerdberror));
					}
				}else{
					showMessageDialog(getString(R.string.msg_cen_nmia_group_make_fail)+
								"("+params[1]+")");
				}
			}else if(cmdResp==105){
				if(params[1]!=null && params[1].equals("0")){
					final Intent intent = getIntent();
					intent.setClass(this, FriendsInviteActivity.class);
					intent.putExtra("_execMode", EXEC_FRIENDINVITE_GROUP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("moimInfo", _reqMoim);
					startActivity(intent);
					finish();					
				}else{
					showMessageDialog(getString(R.string.msg_cen_nmia_group_make_fail)+
							"("+params[1]+")");
				}
			}
		}
		return true;
	}
	
    /**
     * -1 matches neither dialog id, so a plain dialog with one Done button is shown.
     */
    protected void showMessageDialog(String message) {
    	showMessageDialog(-1,message);
    }
    
    protected void showMessageDialog(int dialogId, String message) {
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(getPopupContext());
        
        if(dialogId==DIALOG_ID_OKDONE){
	        customBuilder.setTitle(R.string.lb_common_group_create)
				.setMessage(message)
				.setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
			                // Dismisses the dialog, closes a popup-style screen, then refreshes
			                // the group list if it exists.
			                if(getActivityPopup()==POPUP_STYLE) NewMoimImplActivity.this.finish();
			                if(MoimListFragment.getInstance()!=null){
			                	MoimListFragment.getInstance().refreshUI(1);
			                }
	                    }
	                });
        }else if(dialogId==DIALOG_ID_OKCANCEL4SMS){
        	customBuilder.setTitle(R.string.lb_common_group_create)
				.setMessage(message)
				.setPositiveButton(R.string.lb_common_yes, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				                // "Yes" composes the invitation SMS before the same
				                // close-and-refresh steps that "No" also runs.
				                sendInviteSMS();
			                if(getActivityPopup()==POPUP_STYLE) NewMoimImplActivity.this.finish();
			                if(MoimListFragment.getInstance()!=null){
			                	MoimListFragment.getInstance().refreshUI(1);
			                }
	                    }
	                })
	             .setNegativeButton(R.string.lb_common_no, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                            dialog.cancel();
	            				if(getActivityPopup()==POPUP_STYLE) NewMoimImplActivity.this.finish();
	            				if(MoimListFragment.getInstance()!=null){
	            					MoimListFragment.getInstance().refreshUI(1);
	            				}
	                    }
	                });
        }else{
	        customBuilder.setTitle(R.string.lb_common_group_create)
				.setMessage(message)
				.setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
	                    }
	                });
        }

		customBuilder.create().show();
    }
    
    /**
     * Overridable hook for the dialog context; this base returns the activity itself.
     */
    protected Context getPopupContext() {
    	return this;
    }
    
    protected int getActivityPopup(){
    	return POPUP_STYLE;
    }
    
    /**
     * Expects _addrItemsNotReg to have been filled by a successful create in updateUI.
     */
    protected void sendInviteSMS(){
		HashMap<String,String> dup = new HashMap<String,String>();
		String targetPhone=""; int mi=0;
		for(int i=0;i<_addrItemsNotReg.size();i++){
			BaseMember bm = _addrItemsNotReg.get(i);
			if(!dup.containsKey(bm.getPhoneNum())){
				// mi counts added numbers so ";" goes before every number but the first, e.g. A,
				// B, A gives "A;B".
				if(mi++>0) targetPhone+=";";
				targetPhone +=bm.getPhoneNum();
				dup.put(bm.getPhoneNum(), null);
			}
		}
		
		Intent itsms = new Intent(this,NewMoimInputActivity.class);
		itsms.putExtra("_execMode",NewMoimInputActivity.EXCE_MODE_SENDSMS);
		itsms.putExtra("_groupId", _reqMoim.getId());
		// Status 50 maps to group type 4, and any other status to 1.
		itsms.putExtra("_groupType", (_reqMoim.getStatus()==50)?4:1);
		
		String groupUrl = "http://groups.example/join/"+NMConfiguration.getInstance(this).getSlanguageCode();
		try{
			AESCryptS aes = new AESCryptS("CHANGE_ME_KEY_16");
			aes.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
			// Appends "/G" and the encrypted text "id;seconds;", e.g. "12;1000;" for group 12 at
			// epoch second 1000; if encryption throws, the link keeps no suffix.
			groupUrl += "/G"+aes.encodeString(_reqMoim.getId()+";"+(int)(System.currentTimeMillis()/1000)+";");
		}catch(Exception e){}
		// The user name followed by the phone in parentheses, or the phone alone when no name is
		// set.
		String name = NMConfiguration.getInstance(this).getUserName();
		if(name==null) name = NMConfiguration.getInstance(this).getPhoneNum();
		else name =name+"("+NMConfiguration.getInstance(this).getPhoneNum()+")";
		
		String inviteMsg = String.format(getString(R.string.msg_invite_group1),
				name,  _reqMoim.getTitle(), groupUrl);
		itsms.putExtra("sms_body", inviteMsg);
		startActivity(itsms);
		
		dup.clear();
	}
}

/*
 * Lets the user invite people either as friends or into a group (moim), depending on the
 * "_execMode" intent extra. Picks from the address book, Wi-Fi list, nearby-friend list or the
 * manual input dialog come back through onActivityResult, which builds '%'-separated target
 * strings and starts a DoMoimNetWorker or DoJiinNetWorker with this activity as listener. Server
 * replies arrive in processResponse, which fills the per-person lists or stores group members, and
 * then in updateUI, which shows result dialogs and can hand unregistered people to SMS. Messenger
 * rows instead share a text plus a link whose tail is AES-encrypted. The fields _reqCode,
 * _frndsName, _frndsScMode and _frndsID carry state from a request to its reply.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.facebook.FacebookLoginActivity;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.JiinResponse;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.wifitag.WifiSelectTargetActivity;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.nearbig.worker.SMSSender;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.NetUtils;
import com.melrenia.util.RSATools;
import com.melrenia.util.ToolTip;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Handles the invite rows' clicks itself and receives worker callbacks through
 * AsyncTaskerUIListener, so each request started here reports back into processResponse and
 * updateUI of the same instance.
 */
public class FriendsInviteActivity extends EzActivity implements OnClickListener, AsyncTaskerUIListener {
	/**
	 * Replaced in onCreate by the intent extra; every group-mode branch below dereferences
	 * _moimInfo, which is only loaded when this equals EXEC_FRIENDINVITE_GROUP.
	 */
	private			int			_execMode = EXEC_FRIENDINVITE_FRIEND;
	/**
	 * Request codes matched in onActivityResult; REQ_ADDRBOOK and REQ_INPUT are also stored in
	 * _reqCode so the friend-request reply can be routed to the picker summary or to the
	 * single-person handling.
	 */
	private final 	int 		REQ_ADDRBOOK = 1;
	private final 	int 		REQ_KAKAO = 2;
	private final 	int 		REQ_INPUT = 3;
	/**
	 * Root of the manual input dialog, set when that dialog opens and cleared when it closes; the
	 * call-log result writes its name and phone into this view, so it must still be open then.
	 */
	private View 				_viewInput; 
	private final 	int 		REQ_CALLLOG = 6;
	private final 	int 		REQ_NEARBIG = 7;
	private final 	int 		REQ_WIFI_USER = 8;
	private final 	int 		SEND_INVITESMS = 9;
	
	/**
	 * Created lazily on the first share and reused afterwards together with the builder below, so
	 * later shares send the message built the first time.
	 */
	private KakaoLink 						kakaoLink;
	private KakaoTalkLinkMessageBuilder 	kakaoTalkLinkMessageBuilder;
	
	/**
	 * Friend-mode picker results sorted by processResponse: registered friends, registered
	 * non-friends, and people without an account; updateUI turns them into the summary popup, and
	 * all three are nulled once that popup or the SMS round ends.
	 */
	private ArrayList<BaseMember>		_alFrndsOKList = null;
	private ArrayList<BaseMember>		_alFrndsReqList = null;
	private ArrayList<BaseMember>		_alJoinReqList = null;
	/**
	 * Maps the normalized phone number to the picked member, so a per-person reply carrying that
	 * phone can update the same object that sits in the lists.
	 */
	private Hashtable<String, BaseMember>	htFrndsReq = null;
	/**
	 * Set to REQ_ADDRBOOK before a picker-based friend request and to REQ_INPUT before a manual
	 * one; processResponse only collects per-person info while it is REQ_ADDRBOOK.
	 */
	private int							_reqCode = -1; // 1:선택, 3:직접입력, 제외:목록친구 선택
	/**
	 * Manual-invite state: the typed name for messages, the friend-management mode ("0" or "1")
	 * and the local member row id read back by updateUI.
	 */
	private String		_frndsName = null;
	private String		_frndsScMode = null;
	private long		_frndsID = -1L;
	/**
	 * Group picks after already-joined members are removed; addedMemberNotRegister receives the
	 * picks that have no user key (UOPK not above zero).
	 */
	private ArrayList<BaseMember>	addMemberList;
	private ArrayList<BaseMember>	addedMemberNotRegister;
	/**
	 * Only loaded in group mode from the "moimInfo" extra; holds the group key (GPK), secrecy
	 * flag, member count and secret keys.
	 */
	private	MoimInfo		_moimInfo = null;
	private UiLifecycleHelper	lifecycleHelper;
	/**
	 * Forwards every session change from the Facebook SDK to onSessionStateChanged.
	 */
	Session.StatusCallback _facebookCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	onSessionStateChanged(session, state, exception);
        }
    };
	/**
	 * Only ever set to false here; nothing in this class reads it.
	 */
	private boolean 		pickFriendsWhenSessionOpened;
	private String	encoding = "UTF-8";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// 화면 회전모드 설정
		final NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 locks portrait, 2 locks landscape and any other value follows the sensor.
		if(conf.getScreenMode() == 1)
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(conf.getScreenMode() == 2)
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		setTheme(R.style.custom_titlebar);  //setContentView()보다 필수 먼저 사용해야 함.
		// Window features must be requested before setContentView, and the custom title layout is
		// attached only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

        setContentView(R.layout.friendsadd_activity);
        
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		
		// Defaults to friend mode when the extra is missing.
		_execMode = getIntent().getIntExtra("_execMode", EXEC_FRIENDINVITE_FRIEND);

		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.INVISIBLE);
		btnLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The right title button labelled "done" just closes the screen; invites are sent as soon
		// as a channel is used.
		EzButton btnRight = (EzButton) findViewById(R.id.ctbar_btnright);
		btnRight.setText(R.string.lb_common_done);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The nearby-friend row is made visible only in group mode, which matters because its
		// click handler reads _moimInfo.
		if(_execMode == EXEC_FRIENDINVITE_GROUP){
			_moimInfo = getIntent().getParcelableExtra("moimInfo");
			btnLeft.setText(R.string.lb_moiminvite);
			
			findViewById(R.id.tv_line_invite_nearbig_friend).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_invite_nearbig_friend).setVisibility(View.VISIBLE);
		} else {
			btnLeft.setText(R.string.lb_frndsinvite);
		}
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.ll_invite_addrbook);
		ll.setOnClickListener(this);
		
		ll = (LinearLayout)findViewById(R.id.ll_invite_wifi);
		ll.setOnClickListener(this);
		// The Wi-Fi row and its divider are removed when the device is not on Wi-Fi, so
		// REQ_WIFI_USER can only start from a Wi-Fi connection.
		if(!NetUtils.isWifiConnected(this)) {
			findViewById(R.id.ll_invite_wifi).setVisibility(View.GONE);
			findViewById(R.id.tv_line_invite_wifi).setVisibility(View.GONE);
		}

		ll = (LinearLayout)findViewById(R.id.ll_invite_kakao);
		ll.setOnClickListener(this);
		
		ll = (LinearLayout)findViewById(R.id.ll_invite_whatsapp);
		ll.setOnClickListener(this);
		
		ll = (LinearLayout)findViewById(R.id.ll_invite_line);
		ll.setOnClickListener(this);
		
		ll = (LinearLayout)findViewById(R.id.ll_invite_band);
		ll.setOnClickListener(this);
		
		ll = (LinearLayout)findViewById(R.id.ll_invite_facebook);
		// The Facebook row and divider are hidden, so its listener is not reachable from this
		// layout.
		findViewById(R.id.ll_invite_facebook).setVisibility(View.GONE);
		findViewById(R.id.tv_line_invite_facebook).setVisibility(View.GONE);
		ll.setOnClickListener(this);
		
		ll = (LinearLayout)findViewById(R.id.ll_invite_input);
		ll.setOnClickListener(this);
		
		ll = (LinearLayout)findViewById(R.id.ll_invite_nearbig_friend);
		ll.setOnClickListener(this);
		
        // Facebook
        lifecycleHelper = new UiLifecycleHelper(this, _facebookCallback);
        // The Facebook UI helper needs the saved state to restore a pending session.
        lifecycleHelper.onCreate(savedInstanceState);
    }

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Anything other than RESULT_OK, including a cancelled picker, is ignored.
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			// Group invitations from the address book, manual input (called directly by
			// inviteGroupMemberByInput) and the nearby-friend list share this path; Wi-Fi picks go
			// to the next branch even in group mode.
			if(_execMode == EXEC_FRIENDINVITE_GROUP && (requestCode == REQ_ADDRBOOK || requestCode == REQ_INPUT || requestCode == REQ_NEARBIG)) {
				// Both codes return the picks under the same "_selItems" extra.
				if(requestCode == REQ_ADDRBOOK)		addMemberList = data.getParcelableArrayListExtra("_selItems");
				else								addMemberList = data.getParcelableArrayListExtra("_selItems");
				
				StringBuilder sb = new StringBuilder();
				
				// An empty or missing list sends nothing.
				if(addMemberList != null && addMemberList.size() > 0) {
					// mi counts the picked people who are not yet group members; it feeds the
					// capacity check after the loop.
					int mi = 0;
					
					if(addedMemberNotRegister == null)	addedMemberNotRegister = new ArrayList<BaseMember>();
					else												addedMemberNotRegister.clear();
					
					StringBuilder		sbTargetSecret = new StringBuilder();
					// Current time in seconds, compared with each member's _keyExpire to decide
					// whether their public key may still be used.
					final long			curNows4Sec = (System.currentTimeMillis()/1000L);
					MoimSecKeysItem		tempMoimSecKeysItem = null;
					
					// A secret group needs its latest secret key with more than one byte;
					// otherwise an error dialog is shown and nothing is sent.
					if("Y".equals(_moimInfo.isSecret))
					{
						tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
						if(tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1)
						{
							AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_error_notexist_secretkey_groupinvite));
							return;
						}
					}
					
					MoimDBAdapter	dba = MoimDBAdapter.getInstance(this);

					// Members already in the group are removed and i is stepped back so the
					// element that shifts into slot i is checked too: with [A,B,C] and B a member,
					// B is removed at i=1, i becomes 0, then the loop reaches C at index 1.
					for (int i = 0, mi1=0; i < addMemberList.size(); i++) {
						final BaseMember c = addMemberList.get(i);
						if(!dba.isMoimMember(_moimInfo.getId(), c.getId())){
							mi1 = mi + 1;
							// Entries are joined as "phone;hexName" with '%' between them, not
							// after the last one; a name "A" encodes its bytes in the platform
							// default charset to hex "41", giving e.g. "0101;41%0102;42".
							if(mi > 0) sb.append("%");
							sb.append((c.getPhoneNum())).append(";");
							sb.append(ByteUtils.toHexString(c.getName().getBytes()));
							
							// A pick without a user key is not a registered user; it is still sent
							// by phone but gets no encrypted group key.
							if(c.getUOPK() <= 0){
								addedMemberNotRegister.add(c);
								mi = mi1;
							}
							else{
								if("Y".equals(_moimInfo.isSecret) && tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null)
								{
									// Only registered members whose published key has not expired
									// get the group secret encrypted for them; the others are
									// silently left out of sbTargetSecret.
									if(c._keyExpire > curNows4Sec && c._secureKey != null)
									{
										String 	moimEncKey = RSATools.encodeMoimKey4Member(c._secureKey, c._keyExpire, tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
										if(moimEncKey != null)
										{
											// Each secret entry has the form
											// "uopk;encryptedKey;keyVersion%", with a trailing
											// '%'.
											sbTargetSecret.append(c.getUOPK()).append(";")
														.append(moimEncKey).append(";")
														.append(_moimInfo.getLastSecKeyItem().getSecretKeyVer()).append("%");
										}
									}
								}
								mi = mi1;
							}
						}
						else {
							// 이미 그룹 멤버인 경우 제외하고 같은 위치를 다시 확인
			    			addMemberList.remove(i);
			    			i--;
			    		}
					}
					
					// Rejects the whole batch when it would exceed the cap: with 98 current
					// members, 3 new picks and a cap of 100, 101 > 100 shows the limit dialog and
					// no request is sent.
					if(_moimInfo.getMemberCount() + mi > MAX_MOIM_MEMBERS) {
						AndroidTools.showCustomDialog(this, 9001,
								getString(R.string.msg_moim_maxuser, MAX_MOIM_MEMBERS));
						
						return;
					}
	            	
					String	members = sb.toString();
					// From Honeycomb onward execute() runs tasks one at a time, so the thread-pool
					// executor lets this worker run alongside others; the arguments are mode,
					// group key, member string, "0" and the secret string.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER), _moimInfo.getGPK(), members, "0", sbTargetSecret.toString());
					else
						new DoMoimNetWorker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER), _moimInfo.getGPK(), members, "0", sbTargetSecret.toString());
					
				}
			} else if(requestCode == REQ_ADDRBOOK || requestCode == REQ_WIFI_USER) {
				// Friend-mode address-book picks and Wi-Fi picks from either mode arrive here.
				ArrayList<BaseMember>	selItems = data.getParcelableArrayListExtra("_selItems");
				
				if(selItems != null && selItems.size() > 0) {
					// Fresh collections for every batch, so answers from an earlier batch cannot
					// mix into this summary.
					htFrndsReq = new Hashtable<String, BaseMember>();
					_alFrndsOKList = new ArrayList<BaseMember>();
					_alFrndsReqList = new ArrayList<BaseMember>();
					_alJoinReqList = new ArrayList<BaseMember>();

					StringBuilder sbTarget = new StringBuilder();
					StringBuilder		sbTargetSecret = new StringBuilder();
					final long			curNows4Sec = (System.currentTimeMillis()/1000L);
					MoimSecKeysItem		tempMoimSecKeysItem = null;
					
					// The secret-key check applies only to group invites; friend requests carry no
					// group key.
					if(_execMode == EXEC_FRIENDINVITE_GROUP && "Y".equals(_moimInfo.isSecret))
					{
						tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
						if(tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1)
						{
							AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_error_notexist_secretkey_groupinvite));
							return;
						}
					}
					
					MoimDBAdapter	dba = MoimDBAdapter.getInstance(this);
					
					for (int i = 0; i < selItems.size(); i++) {
						final BaseMember c = selItems.get(i);
						// The phone is normalized and the local member id resolved before the
						// phone is used as the hash key, so server replies must echo the same
						// normalized form to be matched.
						c.setPhoneNum(ToolTip.getPhoneNum(c.getPhoneNum()));
						c.setId(dba.getMemberID(c.getPhoneNum(), c));
						htFrndsReq.put(c.getPhoneNum(), c);
						if(_execMode == EXEC_FRIENDINVITE_GROUP){
							// Group format per person is "phone;hexName%"; friend format below
							// adds a third field.
							sbTarget.append(c.getPhoneNum()).append(";");
							sbTarget.append(ByteUtils.toHexString(c.getName().getBytes())).append("%");
							// tempMoimSecKeysItem is non-null here because a secret group without
							// a usable key already returned above.
							if(c.getUOPK() > 0 && "Y".equals(_moimInfo.isSecret) && tempMoimSecKeysItem.getSecretKey() != null)
							{
								if(c._keyExpire > curNows4Sec && c._secureKey != null)
								{
									String 	moimEncKey = RSATools.encodeMoimKey4Member(c._secureKey, c._keyExpire, tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
									if(moimEncKey != null)
									{
										sbTargetSecret.append(c.getUOPK()).append(";")
										.append(moimEncKey).append(";")
										.append(tempMoimSecKeysItem.getSecretKeyVer()).append("%");
									}
								}							
							}
						} else {
							sbTarget.append(c.getPhoneNum()).append(";");
							sbTarget.append(ByteUtils.toHexString(c.getName().getBytes())).append(";");
							// The third field is "Y" when the pick is linked to a device contact
							// row (getOemRawID above zero), else "N".
							sbTarget.append(c.getOemRawID() > 0? "Y" : "N").append("%");
						}
					}
					
					String targetPhones = sbTarget.toString();
					if(targetPhones.length() > 0){
						// Marks the reply as coming from a picker batch so processResponse fills
						// the three lists and updateUI shows the summary popup.
						this._reqCode = REQ_ADDRBOOK;
						if(_execMode == EXEC_FRIENDINVITE_GROUP){
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
								new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER), _moimInfo.getGPK(), targetPhones, "0", sbTargetSecret.toString());
							else
								new DoMoimNetWorker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER), _moimInfo.getGPK(), targetPhones, "0", sbTargetSecret.toString());
						}
						else{
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
								new DoJiinNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSREQ), targetPhones);
							else
								new DoJiinNetWorker(this, this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSREQ), targetPhones);
						}
					}
				}
			}
			else if(requestCode == REQ_CALLLOG){
				// The call-log picker returns "name:phone" strings; only the first pick is used
				// and copied into the open input dialog.
				ArrayList<String> newItems = data.getStringArrayListExtra("_retVal"); 
	        	String[] namephone = newItems.get(0).split(":");

	        	EditText edName = (EditText)_viewInput.findViewById(R.id.edtMembName);
	        	EditText edPhone = (EditText)_viewInput.findViewById(R.id.edtMembPhone);

	        	edName.setText(namephone[0]);
	        	edPhone.setText(namephone[1]);
			}
		}
	}
	/**
	 * Short toast helper; nothing in this class calls it.
	 */
	public void ShowMessage(String message) {
	    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.ll_invite_addrbook : {
			// The address-book picker requires both contact permissions; when either is missing
			// only the missing ones are requested and the picker is not opened by this click.
			boolean			bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
			boolean			bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
			if(bWRITE_CONTACTS && bREAD_CONTACTS) {
				Intent it = new Intent(this, AddrbookSelectActivity.class);
				// Group mode passes the numeric group key as "moimID"; friend mode uses the
				// new-user selection mode.
				if(_execMode == EXEC_FRIENDINVITE_GROUP){
					it.putExtra("_execMode", EXEC_ADDRS_ADDMOIMUSER_A);
					it.putExtra("_title", getString(R.string.lb_moiminvite));
					it.putExtra("moimID", _moimInfo.getGPKLong());
				} else {
					it.putExtra("_execMode", EXEC_ADDRS_NEWMOIMUSER);
					it.putExtra("_title", getString(R.string.lb_frndsinvite));
				}
				it.putExtra("_isGroupViewFirst", false);
				startActivityForResult(it, REQ_ADDRBOOK);
			} else {
				final ArrayList<String> arrReqPermission = new ArrayList<String>();
				if(!bWRITE_CONTACTS)
					arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
				if(!bREAD_CONTACTS)
					arrReqPermission.add(Manifest.permission.READ_CONTACTS);
				
				AppPermissionUtil.requestPermission(this, null
						, arrReqPermission.toArray(new String[] {})
						, 60001);
			}
			
			break;
		}
		case R.id.ll_invite_wifi : {
			Intent intent = new Intent(this, WifiSelectTargetActivity.class);	
			// The selection type and group id tell the Wi-Fi picker which invitation it serves;
			// friend mode passes -1 as the id.
			if(_execMode == EXEC_FRIENDINVITE_GROUP){ //그룹초대시
				intent.putExtra("_selectType", 31);	
				intent.putExtra("_moimID", _moimInfo.getId());
			}
			else{
				intent.putExtra("_selectType", 32);	
				intent.putExtra("_moimID", (long)-1);
			}
			startActivityForResult(intent, REQ_WIFI_USER);
		
			break;
		}
		// Any failure while building or sending the share is only printed, so the user sees
		// nothing unless sendUrlLink4Kakao raised its own alert.
		case R.id.ll_invite_kakao : {
			try {
				sendUrlLink4Kakao();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case R.id.ll_invite_band : {
			sendUrlLink4Band();
			break;
		}
		case R.id.ll_invite_whatsapp : {
			sendUrlLink4Whatsapp();
			break;
		}
		case R.id.ll_invite_line : {
			sendUrlLink4Line();
			break;
		}
		case R.id.ll_invite_facebook : {
			sendUrlLink4FaceBook();
			break;
		}
		case R.id.ll_invite_input : {
			// A new input view is inflated for each dialog so that _viewInput always points at the
			// dialog currently shown.
			_viewInput = LayoutInflater.from(this).inflate(R.layout.friendsadd_popinput, null);
			TextView btnCallLogChoice = (TextView)_viewInput.findViewById(R.id.btnCallLogChoice);
			btnCallLogChoice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Same permission gate as the address-book row, using the same request code
					// 60001.
					boolean			bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(FriendsInviteActivity.this, android.Manifest.permission.WRITE_CONTACTS);
					boolean			bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(FriendsInviteActivity.this, android.Manifest.permission.READ_CONTACTS);
					if(bWRITE_CONTACTS && bREAD_CONTACTS) {
						Intent it = new Intent(FriendsInviteActivity.this, CallLogSelectActivity.class);
						it.setAction("ez.ACTION_PICK");
						startActivityForResult(it, REQ_CALLLOG);
					} else {
						final ArrayList<String> arrReqPermission = new ArrayList<String>();
						if(!bWRITE_CONTACTS)
							arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
						if(!bREAD_CONTACTS)
							arrReqPermission.add(Manifest.permission.READ_CONTACTS);
						
						AppPermissionUtil.requestPermission(FriendsInviteActivity.this, null
								, arrReqPermission.toArray(new String[] {})
								, 60001);
					}
				}
			});
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
	    	customBuilder
	    	.setMessageVisibility(View.GONE)
	    	.setContentView(_viewInput)
	    	.setPositiveButton(R.string.lb_ok,
	    		new DialogInterface.OnClickListener() {
	    			// The dialog is dismissed first, then the field values are read from
	    			// _viewInput by the invite method before it is cleared.
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    				
	    				if(_execMode == EXEC_FRIENDINVITE_GROUP)	inviteGroupMemberByInput();
	    				else					inviteFriendsByInput();
	    				
	    				_viewInput = null;
	    			}
	    		}).setNegativeButton(R.string.lb_cancel,
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.cancel();
	    					_viewInput = null;
	    				}
	    			});
	    	Dialog dialog = customBuilder.create();
	    	if (dialog != null) dialog.show();
			break;
		}
		// The row is only visible in group mode; unlike the address-book row it passes the local
		// group id rather than the group key.
		case R.id.ll_invite_nearbig_friend : {
			Intent it = new Intent(this, AddrbookSelectActivity.class);
			it.putExtra("_execMode", EXEC_ADDRS_NEWMOIMUSER_F);
			it.putExtra("_title", getString(R.string.lb_moim_memadd));
			it.putExtra("moimID", _moimInfo.getId());
			startActivityForResult(it, REQ_NEARBIG);
			
			break;
		}		
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Reacts only to the contact-permission request started by this screen; if either
		// permission is still denied nothing happens, and if both are granted
		// AppPermissionUtil.sendIntentCheckAddrbook is called rather than reopening a picker.
		if (requestCode == 60001) {
			boolean			bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
			boolean			bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
			if(bWRITE_CONTACTS && bREAD_CONTACTS) {
				AppPermissionUtil.sendIntentCheckAddrbook(this);
			} 
		}
	}
	
	/**
	 * Invites one typed person as a friend: known registered users get a friend-management
	 * request, everyone else gets a join request that may end in an SMS invite.
	 */
	private void inviteFriendsByInput()
	{
		EditText edName = (EditText)_viewInput.findViewById(R.id.edtMembName);
    	EditText edPhone = (EditText)_viewInput.findViewById(R.id.edtMembPhone);
    	String name = edName.getText().toString();
    	// The phone is normalized before the empty check, so input that normalizes to nothing is
    	// treated as missing.
    	String	phone = ToolTip.getPhoneNum(edPhone.getText().toString());

    	if (name.length() == 0) {
    		String message = getString(R.string.lb_input_name_req);
    		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    		
    		return;
    	} else if(phone.length() == 0) {
    		String message = getString(R.string.lb_input_phone_req);
    		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    		return;
    	} else {
    		// Fields are cleared before any request is sent, so the values live on only in name,
    		// phone and the _frnds fields.
    		edName.setText("");
    		edPhone.setText("");
    		edName.requestFocus();
    		
    		boolean	bNeedReqJiinInfo = true;
    		MoimDBAdapter	dba = MoimDBAdapter.getInstance(this);
    		
    		_frndsName = name;
    		// A value above zero means the phone already has a local member row.
    		_frndsID = dba.getMemberID(phone, null);
    		
    		if(_frndsID > 0){
    			Cursor c = dba.fetchMember(_frndsID, false);
    			int status = c.getInt(c.getColumnIndex("status"));
    			int fstatus = c.getInt(c.getColumnIndex("fstatus"));
    			long uopk = c.getInt(c.getColumnIndex("uopk"));
    			c.close();
    			
    			// Only rows with a user key and status 1 count as registered users; those skip the
    			// join request.
    			if (uopk > 0 && status == 1) { // 기존 회원
    				bNeedReqJiinInfo = false;
    				
    				// fstatus 9 means the person is already a friend, so only a notice is shown
    				// and no request is sent.
    				if(fstatus == 9){
    					AndroidTools.showCustomDialog(this, 9001, 
    						String.format(getString(R.string.msg_frnds_alreday), _frndsName));
    				}
    				else{
    					_frndsScMode = "0";
    					// fstatus 5 switches to mode "1", which updateUI treats as approving an
    					// existing request; mode "0" sends a new friend request.
    					if(fstatus == 5){ //기존친구에서 등록된경우
    						_frndsScMode = "1";
    					}
    					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
    						new DoJiinNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
    								, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(uopk) + "%");
    					else
    						new DoJiinNetWorker(this, this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT)
    								, _frndsScMode, Long.toString(uopk)+"%");
    				}
    			}
    		}

    		// Unknown or unregistered numbers get a join request in the picker format
    		// "phone;hexName;N%", with a local row inserted first so updateUI can read it back by
    		// _frndsID.
    		if(bNeedReqJiinInfo){ 
    			// 회원 추가요청
    			String targetPhones = phone + ";" + ByteUtils.toHexString(name.getBytes()) + ";N%";
    			
    			if(_frndsID <= 0)	_frndsID = dba.insertMember(name, phone, 2, -1, -1, 0, 0, 0);
    			
    			// Routes the reply to the single-person branch of updateUI.
    			_reqCode = REQ_INPUT;
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
    				new DoJiinNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSREQ), targetPhones);
    			else
    				new DoJiinNetWorker(this, this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSREQ), targetPhones);
    		}
    	}
	}

	/**
	 * Turns typed input into a one-element "_selItems" list and feeds it into onActivityResult as
	 * a REQ_INPUT result, reusing the group-invite path there.
	 */
	private void inviteGroupMemberByInput()
	{
		EditText edName = (EditText)_viewInput.findViewById(R.id.edtMembName);
    	EditText edPhone = (EditText)_viewInput.findViewById(R.id.edtMembPhone);
    	String name = edName.getText().toString();
    	String	phone = ToolTip.getPhoneNum(edPhone.getText().toString());

    	if (name.length() == 0) {
    		String message = getString(R.string.lb_input_name_req);
    		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    		
    		return;
    	} else if(phone.length() == 0) {
    		String message = getString(R.string.lb_input_phone_req);
    		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

    		return;
    	} else {
    		edName.setText("");
    		edPhone.setText("");
    		edName.requestFocus();
    		
    		BaseMember bm = null;
    		MoimDBAdapter	dba = MoimDBAdapter.getInstance(this);
    		long	mrid = dba.getMemberID(phone, null);
    		// A new number is also written to the device contacts when WRITE_CONTACTS is granted;
    		// without it both contact ids are -1 and only the local row is created.
    		if(mrid < 0){ //add record
    			long[] ids;
    			boolean			bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
    			if(bWRITE_CONTACTS) {
    				ContactUtils cu = new ContactUtils(this, null, null, false);
					ids = cu.insertContact(name
    							, phone
    							, null
    							, null
    							, null);
    			} else {
    				ids = new long[] {-1, -1};
				}
    			mrid = dba.insertMember(name, phone, 0, ids[0], ids[1], 0, 0, 0);
    			bm = new BaseMember(mrid, phone, name);
    		}
    		else{ //exist record
    			// For a known number the stored name (column 1 of the row) replaces the typed one.
    			Cursor c = dba.fetchMember(mrid);
        		name = c.getString(1);
        		c.close();
        		
    			bm = new BaseMember(mrid, phone, name);
    		}
    			
    		if(bm != null){
    			ArrayList<BaseMember>	addrItems = new ArrayList<BaseMember>();
    			addrItems.add(bm);
    			
    			Intent data = new Intent();
    			data.putExtra("_selItems", addrItems);
    			
       			// Calling the handler directly depends on _execMode being group mode, which the
       			// dialog's OK handler checks before calling this method.
       			onActivityResult(REQ_INPUT, RESULT_OK, data);
    		}
    		else{
    			String message = getString(R.string.lb_input_errmsg_5);
        		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    		}
    	}
	}
	
	// AsyncTaskerUIListener
	@Override
	public void preExecute(int cmdType, String... strData) {}
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		// Stays false for per-person info replies and becomes true only when a group member-add
		// reply has been stored.
		boolean	bCompleted = false;
		
		// Per-person info replies are collected only during a picker batch; an unmatched phone is
		// ignored.
		if(outmode.equals("11") && _reqCode == REQ_ADDRBOOK){ // 개인정보 조회
			final String 	shphone = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SHPHONE));
			final long 		uopk = ProtocolTools.getLongValue(resParams, JiinResponse.getKey(JiinResponse.KEY_UOPK), 0);
			final String 	name = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_SNAME));
			final String 	smalltalk = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_LINEMSG));
			final int 		emphoto = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_EXISTPHOTO), 0);
			final String 	birthday = ProtocolTools.getStringValue(resParams, JiinResponse.getKey(JiinResponse.KEY_BIRTHDAY));
			final int 		fType = ProtocolTools.getIntValue(resParams, JiinResponse.getKey(JiinResponse.KEY_FTYPE), 0);
			// PI1 is read in seconds and scaled to milliseconds, but the value is not used
			// further.
			final long 		l = ProtocolTools.getLongValue(resParams, "PI1", 0) * 1000;
			if(this.htFrndsReq.containsKey(shphone)) {
				BaseMember bm = this.htFrndsReq.get(shphone);
				bm.setUOPK(uopk);
				bm.setProfileInfo(smalltalk);
				// Members with a user key get status 1 and the rest status 2, matching the
				// registered check used in inviteFriendsByInput.
				if(uopk > 0) bm.setStatus(1);
				else bm.setStatus(2);
				bm.setFrndStatus(ProtocolTools.getMemberFrndsStatusByFType(fType));
				// Registered friends (status 9) go to the OK list, other registered users to the
				// request list, and people without a key to the join list that may receive SMS.
				if(bm.getUOPK() > 0){
					if(bm.getFrndStatus() == 9)					
						this._alFrndsOKList.add(bm);
					else
						this._alFrndsReqList.add(bm);
				}
				else{
					this._alJoinReqList.add(bm);
				}
			}
		}
		else{
			if(cmdType == CMDTYPE_MOIM)
			{
				if (outmode.equals("121")) 
				{
				    // Command 121 under output mode "121" is the group add-member reply: the
				    // returned member string is stored against the local id looked up from the
				    // group key.
				    switch (ToolTip.getIntValue(_command)) {
				    case 121 :
				    {
				    	final String 	gpk = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(0));
				    	final String 	targetUsers = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(8));
				    	
				    	MoimDataManager.getInstance(this).setMoimMembers(MoimDBAdapter.getInstance(this).getMoimID(gpk, false), targetUsers, false);
				    	
				    	bCompleted = true;
				    	break;
				    }
				    }
				}
			}
		}
		
		return bCompleted;
	}
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		// A missing result is treated as handled; otherwise strData[0] is the command, strData[1]
		// "0" means success and strData[2] holds the error code shown in parentheses.
		if(strData == null) return true;
		int		_cmd = -1;
		// A non-numeric command leaves _cmd at -1, which matches no branch below.
		try{ _cmd = Integer.parseInt(strData[0]); }
		catch(Exception e){}
			
		// The SMS sender has finished, so the picker batch state is dropped.
		if(cmdType == CMDTYPE_SMS)
		{
			AndroidTools.showCustomDialog(this, 9001, 
					getString(R.string.msg_frnds_asksendms_done));
			
			this._alFrndsOKList = null;
			this._alFrndsReqList = null;
			this._alJoinReqList = null;
			this.htFrndsReq = null;
		}
		else if(cmdType == CMDTYPE_JIIN){
			if(_cmd == JiinRequest.IMODE_JIIN_FRNDSMGMT) { 
				if(_frndsScMode.equals("0")) { 
					
					if(strData[1].equals("0")) { 
						AndroidTools.showCustomDialog(this, 9001, 
								String.format(getString(R.string.msg_friendrequest), _frndsName));
	    			} else { 
	    				AndroidTools.showCustomDialog(this, 9001, 
	    						getString(R.string.msg_friendrequest_fail) + "(" + strData[2] + ")");
	    			}
				} else if(_frndsScMode.equals("1")) { // 친구 승인
	    			// After a successful approval the badge is refreshed through the main activity
	    			// when it exists, otherwise through AndroidTools.
	    			if(strData[1].equals("0")) {
	    				// 승인 완료
	    				if(NeMoimActivity.getInstance() != null)
	    					NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
						else
							AndroidTools.badgeCountUpdate(this);
						
	    				AndroidTools.showCustomDialog(this, 9001, 
	    						String.format(getString(R.string.msg_friend_join), _frndsName));
	    			} else { 
	    				AndroidTools.showCustomDialog(this, 9001, 
	    						getString(R.string.msg_friendrequestaccept_fail) + "(" + strData[2] + ")");
					}
	    		}
			} else if(_cmd == JiinRequest.IMODE_JIIN_FRNDSREQ){
				if(strData[1].equals("0")) {
					// The popup lists a header row (id -9) followed by its members for each
					// non-empty group, in the order friends, requested, not joined.
					if(_reqCode == REQ_ADDRBOOK) { // 선택
				    	ArrayList<BaseMember> array = new ArrayList<BaseMember>();
				    	
				    	if(_alFrndsOKList.size() > 0) {
			    			array.add(new BaseMember(-9, null, getString(R.string.lb_common_friend)));
				    		
			    			array.addAll(_alFrndsOKList);
			    		}

				    	if(_alFrndsReqList.size() > 0) {
				    		array.add(new BaseMember(-9, null, getString(R.string.lb_common_friend_reqest)));
				    		
				    		array.addAll(_alFrndsReqList);
			    		}
				    	
				    	if(_alJoinReqList.size() > 0) {
				    		array.add(new BaseMember(-9, null, getString(R.string.lb_frnds_notjoiner)));

				    		array.addAll(_alJoinReqList);
			    		}
				    	
						View viewPopup = LayoutInflater.from(this).inflate(R.layout.frndsinvite_asksmspopup, null);
						TextView tvMain = (TextView)viewPopup.findViewById(R.id.tvMain);
						TextView tvSub = (TextView)viewPopup.findViewById(R.id.tvSub);
						ListView memberList = (ListView)viewPopup.findViewById(R.id.mylist);

						BaseMemberListAdapter ba = new BaseMemberListAdapter(this, array, null, 5);
						memberList.setAdapter(ba);
						// The row count includes headers: 2 friends and 4 unregistered give 2
						// headers plus 6 members, 8 rows, which is above 5, so the list is fixed
						// to 550 pixels high.
						if(ba.getCount() > 5) memberList.getLayoutParams().height = 550;
						
						CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
				    	customBuilder.setContentView(viewPopup);
				    	
				    	// Only when someone has no account does the popup offer SMS; OK sends the
				    	// invite text to the join list and the completion comes back as
				    	// CMDTYPE_SMS.
				    	if(_alJoinReqList.size() > 0) {
				    	
							tvMain.setText(R.string.msg_frnds_asksendms);
							tvSub.setText(R.string.lb_sms_info);
			            	
			        		customBuilder
			            	.setMessageVisibility(View.GONE)
			            	.setPositiveButton(R.string.lb_ok,
			            		new DialogInterface.OnClickListener() {
			            			public void onClick(DialogInterface dialog, int which) {
			            				dialog.dismiss();
			            				
			            				String inviateMsg = getString(R.string.msg_invite);
			            				new SMSSender(FriendsInviteActivity.this, _alJoinReqList, FriendsInviteActivity.this).execute(new String[] {inviateMsg});
			        				}
			            		}).setNegativeButton(R.string.lb_cancel, 
			            			new DialogInterface.OnClickListener() {
			            				public void onClick(DialogInterface dialog, int which) {
			            					dialog.cancel();
			            					// Cancelling drops the batch state here, because no
			            					// SMS callback will do it.
			            					_alFrndsOKList = null;
			            					_alFrndsReqList = null;
			            					_alJoinReqList = null;
			            					htFrndsReq = null;
			        					}
			            			});
				    	} else {
							tvMain.setText(R.string.msg_frnds_requested_multi_nosms);
							tvSub.setVisibility(View.GONE);
				    		
			        		customBuilder
			            	.setMessageVisibility(View.GONE)
			            	.setPositiveButton(R.string.lb_ok,
			            		new DialogInterface.OnClickListener() {
			            			public void onClick(DialogInterface dialog, int which) {
			            				dialog.dismiss();
			                			_alFrndsOKList = null;
			            				_alFrndsReqList = null;
			            				_alJoinReqList = null;
			            				htFrndsReq = null;
			        				}
			            		});
				    	}
			        	Dialog dialog = customBuilder.create();
			        	if (dialog != null) dialog.show();
				    }
				    else { // 직접입력
				    	// Single-person reply: the member row saved before the request decides
				    	// whether a notice is shown or an SMS composer opens.
				    	MoimDBAdapter	dba = MoimDBAdapter.getInstance(this);
				    	Cursor c = dba.fetchMember(_frndsID, false);
				    	int status = c.getInt(c.getColumnIndex("status"));
				    	int fstatus = c.getInt(c.getColumnIndex("fstatus"));
				    	long uopk = c.getInt(c.getColumnIndex("uopk"));
				    	String phonenum = c.getString(c.getColumnIndex("phone"));
				    	c.close();
				    	
				    	// Registered users only get a message; friend status 9 shows the joined
				    	// text, any other status the request-sent text.
				    	if (uopk > 0) { // 회원
				    		if(fstatus == 9) { // 친구
				    			AndroidTools.showCustomDialog(this, 9001, 
				    					String.format(getString(R.string.msg_friend_join), _frndsName));
				    		} else {
				    			AndroidTools.showCustomDialog(this, 9001, 
						    			String.format(getString(R.string.msg_friendrequest), _frndsName));
				    		}
				    	} else {
				    		// Unregistered people are invited by SMS to the phone stored in their
				    		// local row.
				    		sendSMS4Invite(phonenum);
				    	}
				    }
				} else { 
    				AndroidTools.showCustomDialog(this, 9001, 
    						getString(R.string.msg_friendrequest_fail) + "(" + strData[2] + ")");
                }
	        }
		}

		return true;
	}

	private void sendSMS4Invite(String phonenum)
	{
		final String inviateMsg = getString(R.string.msg_invite);
		
		// Opens the SMS composer for that number with the invite text prefilled; the user still
		// has to send it.
		Intent it = new Intent(android.content.Intent.ACTION_SENDTO, 
				Uri.parse("smsto:" + phonenum)); 
		it.putExtra("sms_body", inviateMsg); 
		startActivityForResult(it, SEND_INVITESMS);
	}
	
	public void sendUrlLink4Kakao() throws KakaoParameterException {
		// The message and link are built only when kakaoLink is null, so the text and time-stamped
		// link are fixed at the first share.
		if (kakaoLink == null) { //한번만 생성해도 됨
			try {
				kakaoLink = KakaoLink.getKakaoLink(this);
				kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
				
				String inviateMsg = getString(R.string.kakaolink_msg);
				if(_execMode == EXEC_FRIENDINVITE_GROUP && _moimInfo != null){
					inviateMsg = String.format(getString(R.string.kakaolink_invite_group), NMConfiguration.getInstance(this).getUserName(), _moimInfo.getTitle());
				}
				kakaoTalkLinkMessageBuilder.addText(inviateMsg);
				String kakaoInviateLink = getString(R.string.kakaolink_url);
				try {
					// The link suffix is "/Z" plus the encrypted "groupKey;seconds;" for a group
					// or "/F" plus the encrypted "userKey;seconds;" for a friend invite; if
					// encryption throws, the plain URL is sent.
					AESCryptS	m_aesCrypt = new AESCryptS("YOUR_AES_KEY_16B");
					m_aesCrypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
					
					if(_execMode == EXEC_FRIENDINVITE_GROUP){
						kakaoInviateLink += ("/Z" + m_aesCrypt.encodeString(_moimInfo.getGPK() + ";" + (int)(System.currentTimeMillis()/1000) + ";"));
					}
					else{
						kakaoInviateLink += ("/F" + m_aesCrypt.encodeString(NMConfiguration.getInstance(this).getUOPK() + ";" + (int)(System.currentTimeMillis()/1000) + ";"));
					}
				} catch (Exception e) {
				}
				kakaoTalkLinkMessageBuilder.addWebButton(getString(R.string.kakaolink_url_text), kakaoInviateLink);
			} catch (Exception e) {
				e.printStackTrace();
				
				alert(getString(R.string.kakaolink_errmsg));
				
				return;
			}
		}
		// Guards the case where the link object could not be obtained.
		if (kakaoLink == null) {
			alert(getString(R.string.kakaolink_errmsg));
		} else {
			kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), this);
		}
	}
	
	public void sendUrlLink4Band() {
		// Sharing goes through an explicit package, so the app must be installed; otherwise an
		// alert explains it.
		if (!isPackageInstalled("com.nhn.android.band")) {
			alert(getString(R.string.bandlink_errmsg));
			return;
		}
		else {
			String inviateMsg = getString(R.string.kakaolink_msg);
			if(_execMode == EXEC_FRIENDINVITE_GROUP && _moimInfo != null){
				inviateMsg = String.format(getString(R.string.kakaolink_invite_group), NMConfiguration.getInstance(this).getUserName(), _moimInfo.getTitle());
			}
			String kakaoInviateLink = getString(R.string.kakaolink_url);
			try {
				AESCryptS	m_aesCrypt = new AESCryptS("YOUR_AES_KEY_16B");
				m_aesCrypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
				
				if(_execMode == EXEC_FRIENDINVITE_GROUP){
					kakaoInviateLink += ("/Z" + m_aesCrypt.encodeString(_moimInfo.getGPK() + ";" + (int)(System.currentTimeMillis()/1000) + ";"));
				}
				else{
					kakaoInviateLink += ("/F" + m_aesCrypt.encodeString(NMConfiguration.getInstance(this).getUOPK() + ";" + (int)(System.currentTimeMillis()/1000) + ";"));
				}
			} catch (Exception e) {
			}
			
			// The invite text goes in as the subject and the link as the body of a plain-text
			// share addressed to that package only.
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("text/plain");

		    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,  inviateMsg);
		    intent.putExtra(android.content.Intent.EXTRA_TEXT, kakaoInviateLink);
		    intent.setPackage("com.nhn.android.band");
		    startActivity(intent);
		}
	}

	public void sendUrlLink4Whatsapp() {
		// Same installed-app check and link construction as the other messenger shares.
		if (!isPackageInstalled("com.whatsapp")) {
			alert(getString(R.string.applink_errmsg, getString(R.string.lb_sns_whatsapp)));
			return;
		}
		else {
			String inviateMsg = getString(R.string.kakaolink_msg);
			if(_execMode == EXEC_FRIENDINVITE_GROUP && _moimInfo != null){
				inviateMsg = String.format(getString(R.string.kakaolink_invite_group), NMConfiguration.getInstance(this).getUserName(), _moimInfo.getTitle());
			}
			String kakaoInviateLink = getString(R.string.kakaolink_url);
			try {
				AESCryptS	m_aesCrypt = new AESCryptS("YOUR_AES_KEY_16B");
				m_aesCrypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
				
				if(_execMode == EXEC_FRIENDINVITE_GROUP){
					kakaoInviateLink += ("/Z" + m_aesCrypt.encodeString(_moimInfo.getGPK() + ";" + (int)(System.currentTimeMillis()/1000) + ";"));
				}
				else{
					kakaoInviateLink += ("/F" + m_aesCrypt.encodeString(NMConfiguration.getInstance(this).getUOPK() + ";" + (int)(System.currentTimeMillis()/1000) + ";"));
				}
			} catch (Exception e) {
			}
			
			try {
				// Message and link are joined by a newline and URL-encoded as UTF-8 into the text
				// parameter of the app's URI scheme; if no app handles it, the exception is only
				// printed.
				String lineuri = "whatsapp://send?text=" 
						+ URLEncoder.encode(inviateMsg 
								+ "\n" + kakaoInviateLink, "utf-8");
				Uri uri = Uri.parse(lineuri);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendUrlLink4Line() {
		// Uses the same message and link as the other shares, but passes them as a path segment of
		// the app's URI.
		if (!isPackageInstalled("jp.naver.line.android")) {
			alert(getString(R.string.applink_errmsg, getString(R.string.lb_sns_line)));
			return;
		}
		else {
			String inviateMsg = getString(R.string.kakaolink_msg);
			if(_execMode == EXEC_FRIENDINVITE_GROUP && _moimInfo != null){
				inviateMsg = String.format(getString(R.string.kakaolink_invite_group), NMConfiguration.getInstance(this).getUserName(), _moimInfo.getTitle());
			}
			String kakaoInviateLink = getString(R.string.kakaolink_url);
			try {
				AESCryptS	m_aesCrypt = new AESCryptS("YOUR_AES_KEY_16B");
				m_aesCrypt.init("AES/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE);
				
				if(_execMode == EXEC_FRIENDINVITE_GROUP){
					kakaoInviateLink += ("/Z" + m_aesCrypt.encodeString(_moimInfo.getGPK() + ";" + (int)(System.currentTimeMillis()/1000) + ";"));
				}
				else{
					kakaoInviateLink += ("/F" + m_aesCrypt.encodeString(NMConfiguration.getInstance(this).getUOPK() + ";" + (int)(System.currentTimeMillis()/1000) + ";"));
				}
			} catch (Exception e) {
			}
			
			try {
				// The encoded text is appended after "msg/text/", so the newline and any slashes
				// inside the link are percent-escaped.
				String lineuri = "line://msg/text/" 
						+ URLEncoder.encode(inviateMsg 
								+ "\n" + kakaoInviateLink, "utf-8");
				Uri uri = Uri.parse(lineuri);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendUrlLink4FaceBook() {
		// Hands the Facebook flow to a separate login activity; nothing is posted from here.
		final Intent i = new Intent(this, FacebookLoginActivity.class);
		startActivity(i);
	}

	/**
	 * Returns true only when an open session already exists; otherwise it starts opening one with
	 * this screen's callback and returns false, so the caller must wait for onSessionStateChanged.
	 */
	private boolean ensureOpenSession() {
        if (Session.getActiveSession() == null ||
                !Session.getActiveSession().isOpened()) {
            Session.openActiveSession(this, true, _facebookCallback);
            return false;
        }
        return true;
    }
	
	private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
        // Non-opened states are ignored; an opened session triggers a profile request whose answer
        // is discarded, then reopens the login activity.
        if (state.isOpened()) {
            pickFriendsWhenSessionOpened = false;
    		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
    	        // callback after Graph API response with user object
    	        @Override
    	        public void onCompleted(GraphUser user, Response response) {
    	        }
    	    });

            sendUrlLink4FaceBook();
        }
    }
	
	/**
	 * Hashes each signing certificate with SHA, logs it in Base64 and returns the last one; it
	 * returns null if the package or the digest algorithm cannot be found.
	 */
	public String getAppHashKey(){
	    try {
	            PackageInfo info = getPackageManager().getPackageInfo(
	                            getApplicationContext().getPackageName(), 
	                            PackageManager.GET_SIGNATURES);
	            String hashKey = null;
	            for (Signature signature : info.signatures) {
	                    MessageDigest md = MessageDigest.getInstance("SHA");
	                    md.update(signature.toByteArray());
	                    hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	                    Log.d("facebook hash key", hashKey);
	            }
	            
	            return hashKey;
	    } catch (PackageManager.NameNotFoundException e) {
	
	    } catch (NoSuchAlgorithmException e) {

	    }
	    return null;
	}	


	/** 다른 어플리케이션의 설치여부 확인.
	 *
	 * @param pkgName the package name to check
	 * @return true: if the package is installed
	 */
	public boolean isPackageInstalled(String pkgName) {
	    // Any package lookup that does not throw NameNotFoundException counts as installed.
	    boolean found = true;
	    try {
	        getPackageManager().getPackageInfo(pkgName,PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	        found = false;
	    }
	    return found;
	}

	/**
	 * Plain alert titled with the app name and a single OK button that only closes it.
	 */
	private void alert(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }
}

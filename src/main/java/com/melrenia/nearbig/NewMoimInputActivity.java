/*
 * A screen that runs in one of two modes, chosen by the "_execMode" intent extra: sending a text
 * message to a list of members, or creating a new group (moim) with a title, memo, photo, optional
 * map location, optional secret key and members. Both modes keep recipients in the inherited
 * _addrItems list, which BaseMemberListAdapter displays. Members come from intent extras, a
 * contacts group, the address book picker, the call log picker or a manual entry dialog. Photos
 * move from the camera or album through CropImage into the "grpprof" temp file, and network images
 * reach the same file through setImage. The done button packs everything into positional strings
 * for DoMoimNetWorker, whose results come back through updateUI.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.melrenia.app.CustomDialog;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.EzImagePickerNet;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;
import com.melrenia.util.ToolTip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewMoimInputActivity extends NewMoimImplActivity implements View.OnClickListener, ImageDownloaderSetter {
	/**
	 * Mode values for the "_execMode" extra; onCreate builds the SMS screen only for
	 * EXCE_MODE_SENDSMS and the new-group screen for every other value.
	 */
	public static int EXCE_MODE_NEWMOIM = 0;
	public static int EXCE_MODE_SENDSMS = 2;

	/**
	 * Request codes for startActivityForResult. onActivityResult also uses the literal codes 1
	 * (address book) and 2 (call log), so new codes must not reuse those numbers.
	 */
	private static final int PICK_FROM_ALBUM = 11;
	private static final int PICK_FROM_CAMERA = 10;
	private static final int CROP_FROM_FILE = 33;
	private static final int PICK_FROM_MAP = 44;
	private static final int PICK_FROM_PPSIMAGE = 15;
	/**
	 * Id passed to showDialog; onCreateDialog builds the manual member entry dialog for it.
	 */
	private static final int DIALOG_ID_INPUTMEMBER = 1100;

	private ListView mLvMembers;
	private BaseMemberListAdapter mAdapter;
	private View mDlgViewInput;
	/**
	 * File URI of the current group photo, or null for none. The camera sets it to the capture
	 * target, the album to the resolved file path, and cropping and setImage set it to the
	 * "grpprof" temp file; the done button reads it to build the upload thumbnail.
	 */
	private Uri mImageCaptureUri;

	private int pendMoimStatus;

	/**
	 * Non-null only while _SMSSender is running. The send button checks it to refuse a second
	 * send, and onPostExecute and onCancelled set it back to null.
	 */
	ProgressDialog _progressDlg = null;

	// work mode
	private int _execMode = EXCE_MODE_NEWMOIM;

	// Moim Info
	private MoimInfo _moimInfo = null;

	// tempLocation
	private double _tempLatitude = 999, _tempLongitude = 999;
	/**
	 * Location picked on the map screen. 999 in latitude and longitude means none has been chosen,
	 * a value outside any real coordinate; onActivityResult treats a latitude above 200 as unset.
	 */
	private String _tempLocName = "";

	// sms, mms용
	private EditText _edMessage = null;
	/**
	 * Byte counter label paired with _edMessage. Both are assigned only in SMS mode, and that is
	 * the only mode that attaches _editREvent.
	 */
	private TextView _tvByteCount = null;

	/**
	 * SMS text watcher: onTextChanged shows the length in KSC5601 bytes and afterTextChanged
	 * enforces a 400-byte cap. Editing the Editable inside afterTextChanged fires the watcher
	 * again, so text pasted to 403 bytes loses its final character on each pass until it fits.
	 */
	private TextWatcher _editREvent = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// 포커스 되어있을때만 동작
			if (_edMessage.isFocusable()) {
				// 바이트수 확인
				try {
					// In this encoding an ASCII character takes one byte and a Hangul syllable
					// two, so "안녕 hi" counts 2*2 + 1 + 2 = 7 bytes. If the charset is unavailable,
					// the exception is swallowed and the label keeps its old text.
					byte[] bytetext = _edMessage.getText().toString()
							.getBytes("KSC5601");
					_tvByteCount.setText(bytetext.length + " byte");
				} catch (Exception e) {

				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// MMS용 400 byte 제한
			String s1 = s.toString();
			try {
				byte[] getbyte = s1.getBytes("KSC5601");
				if (getbyte.length > 400) {
					// Removes the last character of the whole text, not necessarily the character
					// just typed.
					s.delete(s.length() - 1, s.length());
				}
			} catch (Exception e) {

			}
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Setting the screen mode and orientation
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Orientation comes from the saved configuration: 1 forces portrait, 2 forces landscape,
		// and any other value follows the sensor.
		if (conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// The theme and custom title feature must be set before super.onCreate and setContentView,
		// because requestWindowFeature throws once content has been added.
		setTheme(R.style.custom_titlebar);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_inputstyle_activity);
		// Installs the title bar layout that holds ctbar_btnleft and ctbar_btnright. Each mode
		// below relabels both buttons and gives the right one its action.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar_left);

		_execMode = getIntent().getIntExtra("_execMode", EXCE_MODE_NEWMOIM);
		mLvMembers = (ListView) findViewById(R.id.mylist);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The left title button only closes the screen in both modes; just its label differs.
		Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
		if (_execMode == EXCE_MODE_SENDSMS) {
			// ADD SMS GUI
			RelativeLayout Rl = (RelativeLayout) inflater.inflate(
					R.layout.sms_send_header, null);
			// SMS mode: the message composer header is inflated and placed above the member list.
			LinearLayout myRl = (LinearLayout) findViewById(R.id.list_header);
			myRl.addView(Rl);

			// sms,mms일 경우
			long groupId = getIntent().getLongExtra("_groupId", 0);
			int groupType = getIntent().getIntExtra("_groupType", 0);
			ArrayList<BaseMember> members = getIntent()
					.getParcelableArrayListExtra("_members");
			// "_addExtra" defaults to true; when false the manual-input and address-book buttons
			// are hidden.
			boolean addExtra = getIntent().getBooleanExtra("_addExtra", true);
			String sms_body = getIntent().getStringExtra("sms_body");

			_edMessage = (EditText) Rl.findViewById(R.id.edtMessage);
			_tvByteCount = (TextView) Rl.findViewById(R.id.tvByteCount);
			// Stops the parent from intercepting touches while the finger is down on the message
			// box, so the box can scroll its own text inside the list. It returns false so the
			// EditText still handles the event.
			_edMessage.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					if (view.getId() == R.id.edtMessage) {
						view.getParent().requestDisallowInterceptTouchEvent(
								true);
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_UP:
							view.getParent().requestDisallowInterceptTouchEvent(
									false);
							break;
						}
					}
					return false;
				}
			});
			// The watcher is attached before sms_body is filled in, so prefilled text is also
			// counted and trimmed to 400 bytes.
			_edMessage.addTextChangedListener(_editREvent);
			if (sms_body!=null) {
				_edMessage.setText(sms_body);
			}

			// Recipients come from a positive "_groupId" first, then from "_members". Group type 4
			// reads a contacts group; any other type loads stored group members and hides the
			// add-extra controls, so that list cannot be extended.
			if (groupId > 0) {
				if (groupType == 4) { // 주소 그룹
					boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
					boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
					if (bWRITE_CONTACTS && bREAD_CONTACTS) {
						ContactUtils cu = new ContactUtils(this, null, null, false);
						_addrItems = cu.getGroupMembers(Long.toString(groupId));
					} else {
						// Without both contact permissions, the contacts group cannot be read and
						// the recipient list starts empty.
						_addrItems.clear();
					}
				} else { // 모임방 그룹
					_addrItems.clear();
					_addrItems.addAll(MoimDataManager.getInstance(this).getMoimMembersInOEM(groupId));
					Rl.findViewById(R.id.tvUpLineAddExtra).setVisibility(View.GONE);
					Rl.findViewById(R.id.layoutAddExtra).setVisibility(View.GONE);
				}
			} else if (members != null) {
				// 그룹멤버들중 연락처에 있는 멤버당 체크필요
				ArrayList<BaseMember> tempmembers = new ArrayList<BaseMember>();

				boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
				boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);

				// Only passed members whose phone number exists in device contacts are kept. For
				// example, 3 passed members with 1 in contacts leave 1 recipient. Without both
				// contact permissions nothing is kept and the list is emptied.
				if (bREAD_CONTACTS && bWRITE_CONTACTS) {
					for (int i = 0; i < members.size(); i++) {
						BaseMember tempMember = members.get(i);
						if (ContactUtils.checkOEMAddrContainsPhone(getContentResolver(), -1, tempMember.getPhoneNum())) {
							tempmembers.add(tempMember);
						}
					}
				}

				_addrItems.clear();
				_addrItems.addAll(tempmembers);
			}

			// The adapter is created after _addrItems has been reassigned or refilled, so it gets
			// the final list. _SMSSender and mBtnDeleteListener both index _addrItems by position.
			mAdapter = new BaseMemberListAdapter(this, _addrItems, mBtnDeleteListener, 0);
			btnLeft.setText(R.string.lb_common_sendsms);
			
			// Send handler: the button disables itself first to block double taps, and every early
			// return enables it again.
			btnRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					findViewById(R.id.ctbar_btnright).setEnabled(false);
					// 현재 작업이 있을
					if (_progressDlg != null) {
						ShowMessage(getString(R.string.msg_common_working));
						findViewById(R.id.ctbar_btnright).setEnabled(true);
						return;
					}

					// 문자메시지 전송해야
					EditText edMessage = (EditText) findViewById(R.id.edtMessage);
					String message = edMessage.getText().toString();
					if (message.length() == 0) {
						ShowMessage(getString(R.string.msg_common_sendmessage_input));
						findViewById(R.id.ctbar_btnright).setEnabled(true);
						return;
					}

					// The message is sent off the UI thread; _SMSSender shows progress and
					// finishes the screen when done.
					new _SMSSender().execute(message);
				}
			});
			btnRight.setText(R.string.lb_common_send);

			if (!addExtra) {
				View v = findViewById(R.id.layoutAddExtra);
				v.setVisibility(View.GONE);
			} else {
				// 멤버 추가 버튼 리스너 설정
				Button btnUserInput = (Button) findViewById(R.id.btnUserInput);
				btnUserInput.setOnClickListener(this);
				Button btnAddList = (Button) findViewById(R.id.btnAddrChoice);
				btnAddList.setOnClickListener(this);
			}
			
			// SEND_SMS is requested with code 50001. If it is still not granted afterwards,
			// onRequestPermissionsResult closes the screen.
			if(!AppPermissionUtil.checkSelfPermission(this, Manifest.permission.SEND_SMS)){
				AppPermissionUtil.requestPermission(this, null, new String[]{Manifest.permission.SEND_SMS}, 50001);
			}
		} else {
			// ADD NEW MOIM GUI
			RelativeLayout Rl = (RelativeLayout) inflater.inflate(
					R.layout.moim_new_header, null);
			LinearLayout myRl = (LinearLayout) findViewById(R.id.list_header);
			myRl.addView(Rl);

			// New-group mode: the title is prefilled from "_moimTitle", falling back to the
			// contacts group name in "_OEMGName".
			Intent myIt = getIntent();
			String moimTitle = myIt.getStringExtra("_moimTitle");
			if (moimTitle == null) {
				moimTitle = myIt.getStringExtra("_OEMGName");
			}
			long oemGroupId = myIt.getLongExtra("_OEMGId", 0);

			// A positive contacts group id replaces the list with that group's members, or leaves
			// it empty without both contact permissions. Otherwise any "_moimMembers" are
			// appended.
			if (oemGroupId > 0) {
				boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
				boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
				if (bWRITE_CONTACTS && bREAD_CONTACTS) {
					//주소 그룹
					ContactUtils cu = new ContactUtils(this, null, null, false);
					_addrItems = cu.getGroupMembers(Long
							.toString(oemGroupId));
				} else {
					_addrItems.clear();
				}
			} else {
				// 모임멤버를 파라미터로부터 가져와야 한다.
				ArrayList<BaseMember> members = myIt
						.getParcelableArrayListExtra("_moimMembers");
				if(members!=null){
					_addrItems.addAll(members);
				}
			}

			mAdapter = new BaseMemberListAdapter(this, _addrItems, mBtnDeleteListener, 0);
			btnLeft.setText(R.string.lb_common_group_make);
			// Done handler: builds the thumbnail, checks the title and member count, fills
			// _reqMoim, then starts the create request. The button stays disabled until updateUI
			// enables it again on the worker's result.
			btnRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					findViewById(R.id.ctbar_btnright).setEnabled(false);
					// The thumbnail is reset on every tap, so a photo removed since the last tap
					// is not sent.
					_reqMoimThumb = null;
					if (mImageCaptureUri != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// The chosen photo file is recompressed as JPEG into memory; later it is
						// sent as a hex string.
						ImageUtils.makeJPEGUploadDecodeBitmapFile(
								mImageCaptureUri.getPath(), stream);
						_reqMoimThumb = stream.toByteArray();
					}

					EditText edTitle = (EditText) findViewById(R.id.edtMoimTitle);
					String title = edTitle.getText().toString();

					// An empty title is refused, and so is a title that already exists in the
					// local group database.
					if (title.length() == 0) {
						String message = getString(R.string.lb_newmoim_msg);
						ShowMessage(message);
						findViewById(R.id.ctbar_btnright).setEnabled(true);
						return;
					}else{
						if(MoimDBAdapter.getInstance(NewMoimInputActivity.this).isExistMoim(title))
						{
							String message = getString(R.string.lb_newmoim_existsametitle);
							ShowMessage(message);
							findViewById(R.id.ctbar_btnright).setEnabled(true);
							return;
						}
					}

					EditText edMemo = (EditText) findViewById(R.id.edtMoimMemo);
					String memo = edMemo.getText().toString();

					String members = "";
					// Outside new-group mode at least one member is required. In new-group mode
					// zero members are allowed and the members string stays "". In both cases a
					// count strictly above MAX_MOIM_MEMBERS is refused, while exactly the limit
					// passes.
					if (_execMode != EXCE_MODE_NEWMOIM) {
						if (mAdapter.getCount() == 0) {
							String message1 = getString(R.string.lb_newmoim_msg1);
							ShowMessage(message1);
							findViewById(R.id.ctbar_btnright).setEnabled(true);
							return;
						}else if (mAdapter.getCount() > MAX_MOIM_MEMBERS) {
							AndroidTools.showCustomDialog(
									NewMoimInputActivity.this, 9001,
									getString(R.string.msg_moim_maxuser, MAX_MOIM_MEMBERS));
							findViewById(R.id.ctbar_btnright).setEnabled(true);
							return;
						} else {
							members = mAdapter.getMoimMembers();
						}
					} else {
						if (mAdapter.getCount() > MAX_MOIM_MEMBERS) {
							AndroidTools.showCustomDialog(
									NewMoimInputActivity.this, 9001,
									getString(R.string.msg_moim_maxuser, MAX_MOIM_MEMBERS));
							findViewById(R.id.ctbar_btnright).setEnabled(true);
							return;
						} else if (mAdapter.getCount() > 0) {
							members = mAdapter.getMoimMembers();
						}
					}

					NMConfiguration conf = NMConfiguration.getInstance(NewMoimInputActivity.this);
					
					// 방장을 본인으로 설정.
					String ownername = conf.getUserName();
					String ownerphone = conf.getPhoneNum();
					// The owner is the current user; if no user name is configured, the phone
					// number stands in as the name.
					if(ownername==null || ownername.length()==0) ownername = ownerphone;
					// The group starts with id -1 and the not-activated status. The count is
					// adapter rows + 1 to include the owner, so 3 chosen members give 4.
					_reqMoim = new MoimInfo(-1, null, title, memo, MoimDBAdapter.MoimColumns.STATUS_NOACTIVATE,
							conf.getUOPK(), ownername, ownerphone,
							mAdapter.getCount() + 1, 1, -1);

					// 멤버 추가 방식
					_reqMoim.addmemType = 0;

					// 검색 허용
					_reqMoim.allowSearch = 0;

					// 공유 범위
					_reqMoim.shareJoinType = 1;

					// 비밀번호
					_reqMoim.sharePassword="";

					// 힌트
					_reqMoim.sharePasswordHint="";

					// 좌표정보
					CheckBox cbShareLocation = (CheckBox) findViewById(R.id.cbShareLocation);
					// The location is sent only when the checkbox is ticked; otherwise the 999
					// markers and an empty name are sent.
					_reqMoim.hasGPS = cbShareLocation.isChecked() ? 1 : 0;
					if (_reqMoim.hasGPS == 1) {
						_reqMoim.latitude = _tempLatitude;
						_reqMoim.longitude = _tempLongitude;
						_reqMoim.locName = _tempLocName;
					} else {
						_reqMoim.latitude = 999;
						_reqMoim.longitude = 999;
						_reqMoim.locName = "";
					}
					
					// Wifi
					_reqMoim.wifiMac = "";
					_reqMoim.wifiSsid = "";

					// 암호화여부
					StringBuilder sbTargetSecret = new StringBuilder();
                    // Secret groups get a fresh AES key whose version is the current time in
                    // milliseconds, stored as the group's only key item. For each member with an
                    // unexpired public key, the group key is encoded for that member and appended
                    // as "UOPK;encodedKey;version%". Members without a key or with an expired key
                    // are skipped.
                    CheckBox cbIsSecret = (CheckBox)findViewById(R.id.cbIsSecret);
                    if(cbIsSecret.isChecked()){
                        _reqMoim.isSecret = "Y";
						ArrayList<MoimSecKeysItem> tempArrSecKeys = new ArrayList<MoimSecKeysItem>();
						byte[] tempSecretKey = ChatTools.generateAESKey();
						long tempSecretKeyVer = System.currentTimeMillis();
						MoimSecKeysItem mO = new MoimSecKeysItem(-1, _reqMoim.getId(), tempSecretKeyVer, tempSecretKey, System.currentTimeMillis());
						tempArrSecKeys.add(mO);
						_reqMoim.setSecKeys(tempArrSecKeys);

                        BaseMember[] targetMembers = mAdapter.getAllItems();
                        int i = 0, count = targetMembers!=null ? targetMembers.length : 0;
                        // _keyExpire is compared in seconds, hence the division: a member whose
                        // expiry equals the current second is already treated as expired.
                        long curNows4Sec = System.currentTimeMillis()/1000L;
                        for(i=0;i<count;i++) {
							if( tempSecretKey != null && targetMembers[i]._keyExpire > curNows4Sec && targetMembers[i]._secureKey != null ) {
								String moimEncKey = RSATools.encodeMoimKey4Member(targetMembers[i]._secureKey, targetMembers[i]._keyExpire, tempSecretKey, tempSecretKeyVer);
								if(moimEncKey != null)
									sbTargetSecret.append(targetMembers[i].getUOPK()).append(";").append(moimEncKey).append(";").append(tempSecretKeyVer).append("%");
							}
                        }
                    }
					
					
					// The worker reads these 18 strings by position: mode, title, memo, members,
					// add type, thumbnail hex, search flag, join type, password, hint, GPS flag,
					// latitude, longitude, place name, wifi MAC, SSID, secret flag, member keys.
					// Both branches must keep the same order, and the member keys are null when
					// none were built.
					moimWorker = new DoMoimNetWorker(
							NewMoimInputActivity.this, NewMoimInputActivity.this, true);
					// From API 11, plain execute runs AsyncTasks one at a time, so
					// executeOnExecutor with the thread pool keeps this request from waiting
					// behind other tasks.
					if (Build.VERSION.SDK_INT >= 11) {
						moimWorker
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										Integer.toString(MoimRequest.IMODE_MOIM_NEW_MOIM),
										title,
										memo,
										members,
										String.valueOf(_reqMoim.addmemType),
										ByteUtils.toHexString(_reqMoimThumb),
										String.valueOf(_reqMoim.allowSearch),
										String.valueOf(_reqMoim.shareJoinType),
										_reqMoim.sharePassword,
										_reqMoim.sharePasswordHint,
										String.valueOf(_reqMoim.hasGPS),
										String.valueOf(_reqMoim.latitude),
										String.valueOf(_reqMoim.longitude),
										_reqMoim.locName,
										_reqMoim.wifiMac,
										_reqMoim.wifiSsid,
                                        _reqMoim.isSecret,
                                        sbTargetSecret.length() > 0 ? sbTargetSecret.toString() : null);
					} else {
						moimWorker
								.execute(
										Integer.toString(MoimRequest.IMODE_MOIM_NEW_MOIM),
										title,
										memo,
										members,
										String.valueOf(_reqMoim.addmemType),
										ByteUtils.toHexString(_reqMoimThumb),
										String.valueOf(_reqMoim.allowSearch),
										String.valueOf(_reqMoim.shareJoinType),
										_reqMoim.sharePassword,
										_reqMoim.sharePasswordHint,
										String.valueOf(_reqMoim.hasGPS),
										String.valueOf(_reqMoim.latitude),
										String.valueOf(_reqMoim.longitude),
										_reqMoim.locName,
										_reqMoim.wifiMac,
										_reqMoim.wifiSsid,
                                        _reqMoim.isSecret,
                                        sbTargetSecret.length() > 0 ? sbTargetSecret.toString() : null);
					}
				}
			});
			btnRight.setText(R.string.lb_common_done);

			// Tapping the photo opens the source chooser in onClick.
			ImageView iv = (ImageView) findViewById(R.id.iv_profile);
			iv.setOnClickListener(this);

			if (moimTitle != null) {
				EditText edTitle = (EditText) findViewById(R.id.edtMoimTitle);
				edTitle.setText(moimTitle);
			}

			// Ticking the checkbox opens the map picker. Unticking resets the location to the 999
			// markers and restores the prompt text; this also runs when onActivityResult unticks
			// it after a cancelled pick.
			CheckBox cbShareLocation = (CheckBox) findViewById(R.id.cbShareLocation);
			cbShareLocation
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								Intent it = new Intent(
										NewMoimInputActivity.this,
										SelectLocationMapActivity.class);
								// 중복으로 불러도 하나만 띄운다.
								it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// With CLEAR_TOP, repeated ticks bring back one map screen instead
								// of stacking several; its result comes back as PICK_FROM_MAP.
								startActivityForResult(it, PICK_FROM_MAP);
							} else {
								// 위치정보 초기화
								_tempLatitude = 999;
								_tempLongitude = 999;
								_tempLocName = "";
								TextView tv = (TextView) findViewById(R.id.tvShareLocation);
								tv.setText(R.string.msg_group_location_set);
							}
						}
					});
			
			// On entry a random proposed image is requested; updateUI shows it when the worker
			// reports back.
			moimWorker = new DoMoimNetWorker(this, this, true);
			if (Build.VERSION.SDK_INT >= 11) {
				moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						Integer.toString(MoimRequest.IMODE_PPSIMAGE_RANDOM));
			} else {
				moimWorker
						.execute(Integer
								.toString(MoimRequest.IMODE_PPSIMAGE_RANDOM));
			}
		}

		// An empty list is made INVISIBLE; otherwise its height is fitted to its rows so it lays
		// out fully inside the surrounding layout.
		mLvMembers.setAdapter(mAdapter);
		if (mAdapter.getCount() == 0)
			mLvMembers.setVisibility(View.INVISIBLE);
		else
			AndroidTools.setListViewHeightBasedOnChildren(mLvMembers, true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_profile) {
			// The switch below depends on this order: 0 album, 1 camera, 2 proposed image, 3
			// delete.
			final String[] items = new String[] {
					getString(R.string.lb_common_photoalbum),
					getString(R.string.lb_common_camera),
					getString(R.string.lb_common_proposeimage),
					getString(R.string.lb_common_delete) };

			// make builder
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.lb_cens_spa_photo_select);
			ab.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Permissions are checked when an item is picked. Missing ones are requested
					// with code 0, which onRequestPermissionsResult does not handle, so the user
					// has to pick the item again after granting.
					boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(NewMoimInputActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
					boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(NewMoimInputActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					boolean bCAMERA = AppPermissionUtil.checkSelfPermission(NewMoimInputActivity.this, Manifest.permission.CAMERA);
					switch (whichButton) {
					// 카메라로 사진 촬영
					case 1: {
						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE && bCAMERA) {
							_bUserRequestedAction = true;

							// save the file with date_time format
							String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
							String url = "groupthumb_" + timeStamp + ".jpg";
							mImageCaptureUri = Uri.fromFile(new File(NMConfiguration.getInstance(
									NewMoimInputActivity.this).getNearFileTmpPath(), url));

							// capturefile 경로 저장
							PropertyUtil propMan = PropertyUtil
									.getInstance(NewMoimInputActivity.this);
							// The capture path is also stored under the "groupCaptureUri"
							// property.
							propMan.setProperty(
									"groupCaptureUri",
									mImageCaptureUri.getPath());

							// take photo
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);
							// The camera writes to EXTRA_OUTPUT instead of returning a bitmap in
							// the result; onActivityResult checks that the file exists.
							intent.putExtra("return-data",false);
							startActivityForResult(intent, PICK_FROM_CAMERA);
						} else{
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bREAD_EXTERNAL_STORAGE) {
								arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
							}
							if (!bWRITE_EXTERNAL_STORAGE) {
								arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							}
							if (!bCAMERA) {
								arrReqPermission.add(Manifest.permission.CAMERA);
							}
							AppPermissionUtil.requestPermission(NewMoimInputActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
						}
						break;
					}
					// 앨범에서 select
					case 0: {
						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
							_bUserRequestedAction = true;
							// The album pick returns a content URI, which onActivityResult
							// resolves to a file path before cropping.
							Intent i = new Intent(Intent.ACTION_PICK);
							i.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"vnd.android.cursor.dir/image");
							startActivityForResult(i, PICK_FROM_ALBUM);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bREAD_EXTERNAL_STORAGE) {
								arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
							}
							if (!bWRITE_EXTERNAL_STORAGE) {
								arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
							}
							AppPermissionUtil.requestPermission(NewMoimInputActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
						}

						break;
					}
					case 2: {
						// The proposed-image gallery returns a network URL in
						// "ezgallery.return.paths", handled under PICK_FROM_PPSIMAGE.
						Intent intent = new Intent(NewMoimInputActivity.this,EzImagePickerNet.class);
						startActivityForResult(intent, PICK_FROM_PPSIMAGE);
						break;
					}
					// 이미지 제거
					case 3: {
						// Deleting clears the URI, so the next done tap uploads no thumbnail, and
						// the view falls back to the default drawable.
						mImageCaptureUri = null;
						try {
							setProfilePhoto(mImageCaptureUri);
						} catch (Exception e) {
						}

						break;
					}
					default:
						break;
					}
					dialog.dismiss();
				}
			});

			Dialog dlg = ab.create();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});

			dlg.show();
		} else if (v.getId() == R.id.btnUserInput) {
			// showDialog calls onCreateDialog only on first use and then reuses the dialog, so
			// mDlgViewInput and its fields persist between openings.
			showDialog(DIALOG_ID_INPUTMEMBER);
		} else if (v.getId() == R.id.btnAddrChoice) {
			// 주소록 선택
			Intent it = new Intent(this, AddrbookSelectActivity.class);
			// The address book picker returns its chosen members in "_selItems" under request code
			// 1.
			it.putExtra("_execMode", EXEC_ADDRS_NEWMOIMUSER);
			it.putExtra("_title", getString(R.string.lb_common_group_make));
			startActivityForResult(it, 1);
		} else if (v.getId() == R.id.btnCallLogChoice) {
			// 통화기록 선택
			Intent it = new Intent(this, CallLogSelectActivity.class);
			// The call log picker returns "name:phone" strings in "_retVal" under request code 2.
			startActivityForResult(it, 2);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_ID_INPUTMEMBER:
			mDlgViewInput = getLayoutInflater().inflate(
					R.layout.moim_meminput_dlgview, null);

			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(R.string.lb_common_directinput)
					.setMessage(getString(R.string.lb_input_comment_addr))
					.setPositiveButton(R.string.lb_common_done,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Fields are read from the saved dialog view, because the
									// dialog is built once and reused.
									EditText edName = (EditText) mDlgViewInput
											.findViewById(R.id.edtMembName);
									EditText edPhone = (EditText) mDlgViewInput
											.findViewById(R.id.edtMembPhone);

									// 연락처 확인
									String name = edName.getText().toString();
									String phone = edPhone.getText()
											.toString();

									// Checks run in order: name present, phone present, phone not
									// the user's own. Each failure shows a toast and adds nothing.
									if (name.length() == 0) {
										String message = getString(R.string.lb_input_name_req);
										Toast.makeText(
												NewMoimInputActivity.this,
												message, Toast.LENGTH_SHORT)
												.show();
									} else if (phone.length() == 0) {
										String message = getString(R.string.lb_input_phone_req);
										Toast.makeText(
												NewMoimInputActivity.this,
												message, Toast.LENGTH_SHORT)
												.show();
									} else if (NMConfiguration.getInstance(NewMoimInputActivity.this)
											.getPhoneNum().equals(phone)) {
										// 본인은 추가할 수 없다.
										String message = getString(R.string.lb_input_errmsg_4);
										Toast.makeText(
												NewMoimInputActivity.this,
												message, Toast.LENGTH_SHORT)
												.show();
									} else {
										// On success the fields are cleared and focus returns to
										// the name field, so the reused dialog opens blank next
										// time.
										dialog.dismiss();
										edName.setText("");
										edPhone.setText("");
										edName.requestFocus();

										// bShowErr is true here, so an existing or duplicate
										// member is reported with a toast.
										addMember(name, phone, true);

										// 멤버목록 리스트뷰에 표시
										AndroidTools.setListViewHeightBasedOnChildren(mLvMembers, true);
										if (mAdapter.getCount() == 0)
											mLvMembers.setVisibility(View.INVISIBLE);
										else
											mLvMembers.setVisibility(View.VISIBLE);
									}
								}
							})
					.setContentView(mDlgViewInput)
					.setNegativeButton(R.string.lb_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = customBuilder.create();
			break;
		default:
			break;

		}
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == Activity.RESULT_OK) {
			// Address book result: each member is added without toasts, and numbers already in the
			// list are skipped silently.
			if (requestCode == 1) {
				ArrayList<BaseMember> newItems = intent
						.getParcelableArrayListExtra("_selItems");
				BaseMember tempItem = null;
				for (int i = 0; i < newItems.size(); i++) {
					tempItem = newItems.get(i);
					addMember(tempItem, false);
				}

				// 멤버목록 리스트뷰에 표시
				AndroidTools.setListViewHeightBasedOnChildren(mLvMembers, true);
				if (mAdapter.getCount() == 0)
					mLvMembers.setVisibility(View.INVISIBLE);
				else
					mLvMembers.setVisibility(View.VISIBLE);
			} else if (requestCode == 2) {
				// 통화기록 선택
				ArrayList<String> newItems = intent
						.getStringArrayListExtra("_retVal");
				String tempVal = null;
				String[] namephone = null;
				for (int i = 0; i < newItems.size(); i++) {
					tempVal = newItems.get(i);
					// Each entry is split on ":" into name and phone; "Kim:0101234" gives name
					// "Kim" and phone "0101234".
					namephone = tempVal.split(":");
					addMember(namephone[0], namephone[1], false);
				}

				// 멤버목록 리스트뷰에 표시
				AndroidTools.setListViewHeightBasedOnChildren(mLvMembers, true);
				if (mAdapter.getCount() == 0)
					mLvMembers.setVisibility(View.INVISIBLE);
				else
					mLvMembers.setVisibility(View.VISIBLE);
			} else if (requestCode == PICK_FROM_ALBUM
					|| requestCode == PICK_FROM_CAMERA) {
				boolean bExistImage = false;
				// Camera result: if the expected capture file is missing, the URI falls back to
				// AndroidTools.getLastCapturedUri and that file's existence is checked instead.
				if (requestCode == PICK_FROM_CAMERA) {
					if (mImageCaptureUri != null) {
						bExistImage = (new File(mImageCaptureUri.getPath()))
								.exists();
					}
					if (!bExistImage) {
						// fall back to the last captured image
						mImageCaptureUri = AndroidTools
								.getLastCapturedUri(this);
						bExistImage = (new File(mImageCaptureUri.getPath()))
								.exists();
					}
				} else {
					// After image select
					if (intent != null) {
						// The content URI is resolved through the MediaStore DATA column to a file
						// path. Uri.parse of a bare path keeps that path in getPath, which is what
						// the crop screen needs.
						mImageCaptureUri = intent.getData();

						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor actualimagecursor = getContentResolver()
								.query(mImageCaptureUri, proj, null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						mImageCaptureUri = Uri.parse(actualimagecursor
								.getString(actual_image_column_index));
						actualimagecursor.close();

						bExistImage = (new File(mImageCaptureUri.getPath()))
								.exists();
					}
				}

				// Cropping runs only when the source file exists. The crop screen reads
				// "image-path" and writes a 320x320 square to "save-path".
				if (bExistImage) {
					Intent intentCrop = new Intent(
							NewMoimInputActivity.this,
							CropImage.class);
					intentCrop.putExtra("image-path", mImageCaptureUri.getPath());

					try {
						File saveFile = new File(
								NMConfiguration.getInstance(
										NewMoimInputActivity.this)
										.getDnTempDirPath(), "grpprof");
						// The output file is created first; if that fails, the error is logged and
						// mImageCaptureUri still points at the source image.
						saveFile.createNewFile();
						mImageCaptureUri = Uri.fromFile(saveFile);
					} catch (Exception e) {
						e.printStackTrace();
					}

					intentCrop.putExtra("save-path", mImageCaptureUri.getPath());
					intentCrop.putExtra("outputX", 320);
					intentCrop.putExtra("outputY", 320);
					intentCrop.putExtra("aspectX", 1);
					intentCrop.putExtra("aspectY", 1);
					intentCrop.putExtra("scale", true);
					intentCrop.putExtra("scaleUpIfNeeded", true);
					intentCrop.putExtra("cropMode", 2);

					startActivityForResult(intentCrop, CROP_FROM_FILE);
				}
			} else if (requestCode == CROP_FROM_FILE) {
				// mImageCaptureUri was set to the crop output before the crop started, so this
				// loads the cropped file.
				try {
					setProfilePhoto(mImageCaptureUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == PICK_FROM_PPSIMAGE) {
				// Only network URLs are loaded, with disk caching off. Once the bitmap is ready,
				// setImage shows it and writes it to the "grpprof" file.
				String imgUrl = intent
						.getStringExtra("ezgallery.return.paths");
				final ImageView iv = (ImageView) findViewById(R.id.iv_profile);
				if (imgUrl != null && URLUtil.isNetworkUrl(imgUrl)) {
					Glide.with(this)
							.load(imgUrl)
							.asBitmap()
							.animate(R.anim.fade_in)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.into(new BitmapImageViewTarget(iv) {
								@Override
								public void onResourceReady(Bitmap bitmap,
										GlideAnimation anim) {
									super.onResourceReady(bitmap, anim);
									setImage(iv, bitmap);
								}
							});
				}
			} else if (requestCode == PICK_FROM_MAP) {
				// The 999 defaults leave the markers in place if the map screen returns no
				// coordinates.
				_tempLatitude = intent.getDoubleExtra("_selectLatitude", 999);
				_tempLongitude = intent.getDoubleExtra("_selectLongitude", 999);
				_tempLocName = intent.getStringExtra("_selectLocName");

				findViewById(R.id.tvShareLocation).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tvShareLocation))
						.setText(_tempLocName);
			}
		} else {
			// A cancelled map pick unticks the box only when no location was chosen before
			// (latitude still above 200); an earlier choice is kept.
			if (requestCode == PICK_FROM_MAP && _tempLatitude > 200) {
				CheckBox cbShareLocation = (CheckBox) findViewById(R.id.cbShareLocation);
				cbShareLocation.setChecked(false);
				_tempLatitude = 999;
				_tempLongitude = 999;
				_tempLocName = "";
			}
		}
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only the SEND_SMS request from onCreate; without that permission the SMS screen
		// closes.
		if(requestCode == 50001){
			boolean bSEND_SMS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.SEND_SMS);
			if(!bSEND_SMS){
				finish();
			}
		}
	}

	// update profile photo
	private void setProfilePhoto(Uri uri) throws Exception {
		// Decodes the whole file at full size into the profile view; a null URI shows the default
		// drawable. Errors opening the file propagate to callers, which catch them.
		ImageView iv = (ImageView) findViewById(R.id.iv_profile);

		if (uri != null) {
			// image 세팅
			File imgFile = new File(uri.getPath());
			FileInputStream fis = new FileInputStream(imgFile);
			Bitmap imageBitmap;
			try {
				imageBitmap = BitmapFactory.decodeStream(fis);
			} finally {
				fis.close();
			}
			iv.setImageBitmap(imageBitmap);
		} else {
			iv.setImageResource(R.drawable.photo);
		}
	}

	/**
	 * Adds a picked member only if both name and phone are non-empty and no row with that phone
	 * already exists. With bShowErr the reason is shown as a toast.
	 */
	private void addMember(BaseMember bm, boolean bShowErr) {
		// 추가에 대한 처리를 해야
		if (bm.getName().length() == 0 || bm.getPhoneNum().length() == 0) {
			if (bShowErr) {
				String message = getString(R.string.lb_input_errmsg_2);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		} else if (mAdapter.containsKey(bm.getPhoneNum())) {
			if (bShowErr) {
				String message = getString(R.string.lb_input_errmsg_1);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		} else {
			mAdapter.add(bm);
		}
	}

	/**
	 * Finds the local member id by phone. An unknown number is inserted locally, and also into
	 * device contacts when both contact permissions are held. A known number uses its stored name
	 * and, with bShowErr, a toast says it already exists.
	 */
	private void addMember(String name, String phone, boolean bShowErr) {
		// check member adress , phone, insert if not exist and get index
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		long mrid = dba.getMemberID(phone, null);
		if (mrid < 0) {
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
			if (bWRITE_CONTACTS && bREAD_CONTACTS) {
				ContactUtils ctools = new ContactUtils(this, null, null, false);
				// The two contact ids returned are stored with the member; without permissions, -1
				// is stored for both instead.
				long[] ids = ctools.insertContact(name, phone, null, null, null);
				mrid = dba.insertMember(name, phone, 0, ids[0], ids[1], 0, 0, 0);
				addMember(mrid, name, phone, bShowErr);
			} else {
				mrid = dba.insertMember(name, phone, 0, -1L, -1L, 0, 0, 0);
				addMember(mrid, name, phone, bShowErr);
			}
		} else {
			if (bShowErr) {
				String message = getString(R.string.lb_input_errmsg_3);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}

			Cursor c = dba.fetchMember(mrid);
			// Column 1 of the member row is used as the display name, replacing the name that was
			// typed.
			String string = c.getString(1);
			c.close();

			addMember(mrid, string, phone, bShowErr);
		}
	}

	// add adapter and set height of listview
	private void addMember(long memId, String name, String phone,
			boolean bShowErr) {
		// 추가에 대한 처리를 해야
		if (name.length() == 0 || phone.length() == 0) {
			// Final gate shared by the manual and call-log paths: empty fields or a phone already
			// in the list add nothing.
			if (bShowErr) {
				String message = getString(R.string.lb_input_errmsg_2);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		} else if (mAdapter.containsKey(phone)) {
			if (bShowErr) {
				String message = getString(R.string.lb_input_errmsg_1);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		} else {
			mAdapter.add(new BaseMember(memId, phone, name));
		}
	}

	/**
	 * Row delete handler. The button's tag holds its row index into _addrItems, and an index past
	 * the end is ignored.
	 */
	private final View.OnClickListener mBtnDeleteListener = new View.OnClickListener() {
		public void onClick(View v) {

			int i = (Integer) v.getTag();
			if (i < _addrItems.size()) {
				mAdapter.removeItem(_addrItems.get(i));
				mAdapter.notifyDataSetChanged();
				AndroidTools.setListViewHeightBasedOnChildren(mLvMembers, true);
				// After the last row is removed, the list is hidden the same way onCreate hides an
				// empty one.
				if (mAdapter.getCount() == 0)
					mLvMembers.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Short toast helper used by both button handlers.
	 */
	public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Every worker result enables the title bar's right button again, which undoes the disable
	 * done by the send and done handlers.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		boolean bUpdated = true;
		findViewById(R.id.ctbar_btnright).setEnabled(true);
		// For a CMDTYPE_MOIM result whose first value is 966, the proposed image in _ppsImageUrl
		// is loaded into the profile view. Every other result goes to the superclass.
		if (cmdType == CMDTYPE_MOIM
				&& ToolTip.getIntValue(strData[0], 0) == 966) {
			// 사용자의 profile photo
			final ImageView iv = (ImageView) findViewById(R.id.iv_profile);
			if (_ppsImageUrl != null && URLUtil.isNetworkUrl(_ppsImageUrl)) {
				Glide.with(this)
						.load(_ppsImageUrl)
						.asBitmap()
						.animate(R.anim.fade_in)
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.into(new BitmapImageViewTarget(iv) {
							@Override
							public void onResourceReady(Bitmap bitmap,
									GlideAnimation anim) {
								super.onResourceReady(bitmap, anim);
								setImage(iv, bitmap);
							}
						});
			}
		} else {
			bUpdated = super.updateUI(cmdType, strData);
		}
		return bUpdated;
	}

	// ImageDownloaderSetter
	@Override
	public void setImage(ImageView iv, Bitmap bmp) {
		// Shows the bitmap, writes it as JPEG at quality 100 to the "grpprof" temp file, and
		// points mImageCaptureUri there. The done button then uploads a downloaded image the same
		// way as a cropped one.
		iv.setImageBitmap(bmp);

		// save profile bitmap to file
		NMConfiguration conf = NMConfiguration.getInstance(this);
		File profilPhotoFile = new File(conf.getDnTempDirPath(), "grpprof");
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(profilPhotoFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The view is reloaded from the saved file, so what is shown matches what will be
		// uploaded.
		mImageCaptureUri = Uri.fromFile(profilPhotoFile);
		try {
			setProfilePhoto(mImageCaptureUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one message to every member in _addrItems on a background thread, records each in the
	 * sent box, then finishes the activity.
	 */
	public class _SMSSender extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Assigning _progressDlg here is what makes the send button refuse new sends until
			// this task ends.
			_progressDlg = new ProgressDialog(NewMoimInputActivity.this);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setMessage(getString(R.string.msg_common_sms_sending));
			_progressDlg.setIndeterminate(false);
			_progressDlg.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// params[0] - message
			String message = params[0];
			SmsManager smsManager = SmsManager.getDefault();

			// divideMessage splits the text to fit single messages. One part is sent as a plain
			// message, while two or more parts go out as one multipart message per recipient.
			ArrayList<String> parts = smsManager.divideMessage(message);
			if (parts.size() < 2) {
				parts = null;
			}

			ContentValues values = new ContentValues();
			values.put("body", message.toString());

			// Recipients are sent to in list order. The same ContentValues is reused, with only
			// "address" changed for each row written to the sent box.
			for (int i = 0; i < _addrItems.size(); i++) {
				if (parts != null)
					smsManager
							.sendMultipartTextMessage(_addrItems.get(i)
									.getPhoneNum(), null, parts, null, null);
				else
					smsManager.sendTextMessage(_addrItems.get(i).getPhoneNum(),
							null, message, null, null);

				values.put("address", _addrItems.get(i).getPhoneNum());
				getContentResolver().insert(Uri.parse("content://sms/sent"),
						values);
			}

			// The result is always 0, and no sent or delivery intents are passed, so failures are
			// not reported here.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer val) {
			super.onPostExecute(val);

			if (_progressDlg != null) {
				try {
					_progressDlg.dismiss();
					_progressDlg = null;
				} catch (Exception e) {
				}
			}

			// The screen finishes as soon as sending ends; the button is enabled again afterwards
			// anyway.
			finish();
			findViewById(R.id.ctbar_btnright).setEnabled(true);
		}

		@Override
		protected void onCancelled() {
			// On cancel the progress dialog is cleared and the button enabled, but the screen
			// stays open.
			if (_progressDlg != null) {
				try {
					_progressDlg.dismiss();
					_progressDlg = null;
				} catch (Exception e) {
				}
			}

			findViewById(R.id.ctbar_btnright).setEnabled(true);
			super.onCancelled();
		}
	}
}

/*
 * Shows and edits either the user's own profile (name, status message, photo, birthday) when no
 * MoimInfo arrives with the intent, or one group's settings, read-only detail, member list,
 * waiting-join list or pending invitation. onCreate picks the layout from whether a MoimInfo is
 * present, then one init method builds the screen for the current _execMode and group status,
 * wiring views with string tags that onClick dispatches on. Edits go out through DoMoimNetWorker
 * or DoAuthTasker with the request type as the first string parameter, and updateUI matches
 * results by that same type and reloads state through refreshMoimInfo. Child screens (field
 * editor, pickers, map, WiFi list, file browser, crop) come back through onActivityResult keyed by
 * request code. _moimInfo, _execMode, _groupViewType, the temporary location fields,
 * mImageCaptureUri and the checked-member arrays are the state shared across these paths.
 */
package com.melrenia.nearbig.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.GroupMemberAdapter;
import com.melrenia.nearbig.ImageDownloaderSetter;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.util.ImageUtils;
import java.util.ArrayList;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter.MoimColumns;
import com.melrenia.nearbig.map.SelectLocationMapActivity;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.wifitag.WifiSelectTargetActivity;
import com.melrenia.util.DateTimeUtil;
import java.util.Date;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Build;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import android.database.Cursor;
import android.view.ViewGroup;
import com.melrenia.nearbig.MoimListFragment;
import android.content.DialogInterface;
import com.melrenia.app.CustomBirthdayPicker;
import com.melrenia.nearbig.worker.DoAuthTasker;
import com.melrenia.util.ByteUtils;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.URLUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.nearbig.data.BoardItem;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.RSATools;
import com.melrenia.util.ToolTip;
import java.io.File;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Toast;
import com.melrenia.app.CustomDialog;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.CallLogSelectActivity;
import com.melrenia.nearbig.FriendsInviteActivity;
import com.melrenia.nearbig.gallery.EzImagePickerNet;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.NetUtils;
import com.melrenia.util.PropertyUtil;
import com.syravio.androidfilebrowser.FileBrowserActivity;
import java.text.SimpleDateFormat;
import android.view.Menu;
import android.view.MenuItem;
import com.melrenia.nearbig.NewMoimInputActivity;
import com.melrenia.nearbig.PopviewProfileActivity;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.util.ContactUtils;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Map;
import com.melrenia.nearbig.AddrbookAdapter;
import com.melrenia.nearbig.FriendsListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.board.BoardListViewLmFragment;
import com.melrenia.nearbig.chat.ChatViewActivity;
import java.io.FileOutputStream;

/**
 * Implements the click, item-click, image, async-result, dialog and refresh listener interfaces so
 * the activity can pass itself as `this` to its network workers, list adapters, dialogs and
 * NMConfiguration.
 */
public class SettingProfileActivity extends EzActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		ImageDownloaderSetter, AsyncTaskerUIListener, CustmDialogListener, RefreshUIListener {
	/**
	 * Request code used when a member row opens PopviewProfileActivity from the list.
	 */
	private static final int POPVIEW_PROFILE = 6;

	/**
	 * Request code for the member-management child screen; its result, like INVITE_GROUP_MEMBER
	 * and GOTO_WATIJOINMEMBER_MGMT, only triggers refreshMoimInfo(true).
	 */
	private static final int GOTO_MEMBER_MGMT = 101;
	/**
	 * Request code for FriendsInviteActivity opened by the SNS invite commands.
	 */
	private static final int INVITE_GROUP_MEMBER = 100;
	/**
	 * Request code for EzImagePickerNet; its result carries a network URL that is downloaded with
	 * Glide and then uploaded as the photo.
	 */
	private static final int PICK_FROM_PPSIMAGE = 15;
	/**
	 * Camera and album results both lead to the same crop step, which returns under
	 * CROP_FROM_FILE.
	 */
	private static final int PICK_FROM_CAMERA = 10;
	private static final int PICK_FROM_ALBUM = 11;
	/**
	 * Request code for the CropImage screen; on RESULT_OK the cropped file at mImageCaptureUri is
	 * uploaded.
	 */
	private static final int CROP_FROM_FILE = 33;

	/**
	 * Dialog id for a plain message with an OK button that only dismisses it.
	 */
	private static final int DIALOG_ID_MSGVIEW = 1014;

	/**
	 * Same message dialog, but OK also finishes the activity; used when the group no longer
	 * exists, was left, deleted or the join request cancelled.
	 */
	private static final int DIALOG_ID_MSGVIEW_EXIT = 1015;
	/**
	 * Yes/No dialog offering an SMS invite to members who had no UOPK when they were added.
	 */
	private static final int DIALOG_ID_MSGVIEW_INVITE = 1016;

	/**
	 * Dialog id passed to AndroidTools.showCustomDialog with this activity as listener;
	 * onDialogButtonClick answers it with RESULT_OK and finish().
	 */
	private static final int DIALOG_ID_PENDINGMOIM = 1101;
	/**
	 * Request code for the waiting-join child screen, a second instance of this activity in
	 * EXEC_GROUP_MGMT_WAITJOINMEMBER mode.
	 */
	private static final int GOTO_WATIJOINMEMBER_MGMT = 102;

	private static final int MENU_ID_NEWMESSAGE = 2;
	private static final int MENU_ID_CHAT = 3;
	private static final int MENU_ID_ADDMEMBER = 4;
	private static final int MENU_ID_MOIMBOARD = 9;
	private static final int MENU_ID_WITHDRAWMOIM = 5;
	private static final int MENU_ID_INVITESMS = 10;
	/**
	 * Request code for member lists picked from the address book or friends; the manual-input
	 * dialog also re-enters onActivityResult with this value (4) directly.
	 */
	private static final int MOIM_VIEW_ADDMEMBER = 4;
	/**
	 * Request code for CallLogSelectActivity, whose result is a list of "name:phone" strings
	 * rather than BaseMember objects.
	 */
	private static final int MOIM_VIEW_ADDMEMBER_CL = 5;

	private static final int MENU_ID_MNG_DELMOIM = 6;
	private static final int MENU_ID_MNG_DELMEMBER = 7;
	private static final int MENU_ID_MNG_CHGOWNER = 8;

	/**
	 * Request code for choosing the directory that the group's secure-key file is exported into.
	 */
	private static final int PICK_FROM_SECKEY_STORE_DIR = 68;

	/**
	 * Request code for choosing the key file to import; exactly one selected path is accepted.
	 */
	private static final int PICK_FROM_SECKEY_FILE = 69;

	/**
	 * Request code for SelectLocationMapActivity opened when the share-location box is checked.
	 */
	private static final int PICK_FROM_MAP = 44;

	// 0: owner, 1: member
	private int _groupViewType = 0; // 0 : 제조자, 1: 참여자    
	/**
	 * Null means the personal-profile screen; almost every branch of this class tests it to choose
	 * between group and personal handling.
	 */
	private MoimInfo _moimInfo = null;

	/**
	 * Collected while adding members: those with UOPK <= 0, handed to the SMS invite dialog after
	 * a successful add; cleared and reused on each add.
	 */
	private ArrayList<BaseMember> addedMemberNotRegister = null;

	// 위치 미설정 시 Lat,Lng는 999를 기본값으로 가짐
    // 추가 임시 위치 정보
	private double _tempLatitude = 999;
	/**
	 * The pair is sent as "latitude;longitude" when settings are saved; a latitude above 200 is
	 * read as "no location chosen" when the map picker is cancelled.
	 */
	private double _tempLongitude = 999;
	/**
	 * Place name shown under the share-location box and sent with the coordinates on save; reset
	 * to "" whenever the location is cleared.
	 */
	private String _tempLocName = "";

	/**
	 * Member list view; hidden (INVISIBLE) in the info and view modes and sized to its rows in the
	 * list modes.
	 */
	private ListView mlist = null;
	// 그룹멤버 어팁터
	private GroupMemberAdapter mAdapter = null;
	/**
	 * Members selected for accept, reject or forced withdrawal; the withdrawal result handler
	 * reads it again to delete those same members locally, so it must not be replaced while that
	 * request is running.
	 */
	private MoimMember[] _checkedItems = null;
	/**
	 * The single member chosen in the owner-transfer popup; the CHANGE_OWNER result copies its
	 * UOPK, name and phone into _moimInfo and then clears it.
	 */
	private ContactItem[] _checkedItemsCop = null;

	/**
	 * Set just before a batch of settings changes is sent; a successful CHANGEINFO result then
	 * closes the screen instead of reloading it.
	 */
	private boolean _moimInfoChangeAfterClose = false;

	/**
	 * Spinner shown while added members are checked and sent; dismissed on the size-limit error,
	 * the missing-key error and in the ADD_MEMBER result.
	 */
	private ProgressDialog _progressDlg = null;

	// 입력창.
	// 그룹멤버추가시 사용하는 다이얼로그 뷰
	private View mDlgViewInput;

	/**
	 * Which pending-invitation answer was sent: 0 join, 1 reject; the SET_PENDINGMOIM result reads
	 * it and resets it to -1.
	 */
	private int _pendMoimStatus;

	/**
	 * Members chosen in the last add-member result; entries already in the group are removed
	 * before the request is built.
	 */
	private ArrayList<BaseMember> addMemberList;

	String appVer;
	String serviceDate;

	/**
	 * Last birthday value shown and sent; an empty string after the delete button, and a value
	 * shorter than 6 characters is treated as unset.
	 */
	private String _prevBirth;

	/**
	 * Shared file URI for the photo flow: first the camera output or picked image, then the crop
	 * destination, finally the file uploaded by setProfilePhoto.
	 */
	private Uri mImageCaptureUri = null;
	/**
	 * Request code for WifiSelectTargetActivity; an instance field, unlike the other request
	 * codes.
	 */
	private int REQUEST_WIFI_SELECT = 903;

	/**
	 * Main-thread handler that runs refreshRun; refreshUI posts to it instead of refreshing
	 * directly.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True while a refreshRun is queued, so refreshUI calls arriving before it runs are dropped
	 * instead of queuing more reloads.
	 */
	private boolean bWork = false;

	// Reloads the group info and clears the busy flag afterwards.
	private Runnable refreshRun = new Runnable() {
		@Override
		public void run() {
			// Reloads from MoimDataManager, not from the possibly stale _moimInfo copy.
			refreshMoimInfo(true);
			// Cleared only after the reload so that any refresh requested during it is dropped,
			// not queued again.
			bWork = false;
		}
	};

	/**
	 * Orientation and the custom title feature must be set up before the content view, so this
	 * order of steps is kept; the layout then depends on whether a group was supplied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 forces portrait, 2 forces landscape, any other value follows the sensor.
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		Window win = getWindow();
		// Android requires requestFeature before setContentView, so it comes before super.onCreate
		// and before either layout is set.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		Intent thisIntent = getIntent();
		// Reads the mode that selects which group screen initGroupProfile builds; 0 when the extra
		// is absent.
		_execMode = thisIntent.getIntExtra("_execMode", 0);
		_moimInfo = (MoimInfo) thisIntent.getParcelableExtra("moimInfo");
		// A caller may pass only the group's GPK; it is used to load the group when no Parcelable
		// MoimInfo was sent.
		long moimGPK = getIntent().getLongExtra("_moimGPK", 0L);
		// GPK 0 (the default when the extra is absent) skips the lookup, which leaves _moimInfo
		// null and selects the personal profile.
		if (_moimInfo == null && moimGPK > 0L) {
			_moimInfo = MoimDataManager.getInstance(this).getMoimInfo(Long.toString(moimGPK));
		}

		if (_moimInfo != null) {
			// Group screens share this list-style layout; their header content is inflated into
			// list_header by the init methods.
			setContentView(com.melrenia.nearbig.R.layout.listview_inputstyle_activity);
			// Non-owners only get the member view mode
			if (_execMode == EXEC_GROUP_MGMT_INFO && _moimInfo.getOwnerUOPK() != NMConfiguration.getInstance(this).getUOPK()) {
				// Someone who is not the owner asking for the editable info screen gets the
				// read-only view mode instead.
				_execMode = EXEC_GROUP_MGMT_VIEW;
			}
		} else {
			// No group: the personal profile layout is used directly.
			setContentView(com.melrenia.nearbig.R.layout.setting_profile);
		}

		// setFeatureInt is only valid after the content view exists, hence its place after both
		// setContentView calls.
		win.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, com.melrenia.nearbig.R.layout.titlebar_left);

		EzButton btnLeft = (EzButton) findViewById(com.melrenia.nearbig.R.id.ctbar_btnleft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		EzButton btnRight = (EzButton) findViewById(com.melrenia.nearbig.R.id.ctbar_btnright);
		btnRight.setText(com.melrenia.nearbig.R.string.lb_close);
		// Kept invisible; only the group info mode turns it into a visible Done button.
		btnRight.setVisibility(View.INVISIBLE);

		if (_moimInfo != null) {
			// Any status other than accepted or channel-plus-nojoin (for example an invitation or
			// a sent join request) gets the pending screen instead of the normal group screens.
			if (_moimInfo.getStatus() != MoimDBAdapter.MoimColumns.STATUS_ACCEPTED
					&& _moimInfo.getStatus() != MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN) {
				initPNDGroupProfile();
			} else {
				initGroupProfile();
			}
			// Registers for refreshUI callbacks only on group screens; the personal profile never
			// registers.
			NMConfiguration.getInstance(this).setRefreshListener(this);
		} else {
			initPrivateProfile();
		}
	}

	/**
	 * Fills the personal profile from NMConfiguration: phone, name, status message, photo and
	 * birthday.
	 */
	private void initPrivateProfile() {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		((EzButton) findViewById(com.melrenia.nearbig.R.id.ctbar_btnleft))
				.setText(com.melrenia.nearbig.R.string.lb_setting_pitem1);

		TextView tvPhone = (TextView) findViewById(com.melrenia.nearbig.R.id.tv_phonenum);
		EditText etMessage = (EditText) findViewById(com.melrenia.nearbig.R.id.et_message);
		ImageView ivProfile = (ImageView) findViewById(com.melrenia.nearbig.R.id.iv_profile);

		tvPhone.setText(conf.getPhoneNum());

		EditText etName = (EditText) findViewById(com.melrenia.nearbig.R.id.et_name);
		etName.setText(conf.getUserName());
		// The tag travels to SettingProfileSetActivity and back; a returned tag "smalltalk"
		// updates the message, any other tag on this screen updates the name.
		etName.setTag("name");
		etName.setOnClickListener(this);

		etMessage.setText(conf.getSmallTalk());
		etMessage.setTag("smalltalk");
		etMessage.setOnClickListener(this);

		// Photo id 0 means no photo; otherwise the blob is read from the local database and
		// decoded at 100x100, and a null blob leaves the default image.
		if (conf.getProfilePhoto() > 0L) {
			byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(conf.getProfilePhoto(), "9");
			if (blob != null) {
				Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
				ivProfile.setImageBitmap(bmp);
			}
		}

		// Sets up the birthday buttons; only this personal screen calls it.
		initBirth();
		ivProfile.setOnClickListener(this);
	}

	/*
	 * 모임방 관리 설정
	 */

    // 모임방 프로필 보기/수정/멤버목록< 메뉴화면
    private void initGroupProfile() {
        // Builds one of four group screens, chosen by _execMode: editable info, read-only view,
        // waiting-join list, or member list (the fallback branch).
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout profileVG = (LinearLayout) findViewById(R.id.list_header);

        EzButton btnLeft = (EzButton)findViewById(R.id.ctbar_btnleft);
        
         mlist = (ListView) findViewById(R.id.mylist);

        
         // 그룹 옵션 정보
        if(_execMode == EXEC_GROUP_MGMT_INFO) {
            // Reloads by GPK because the Parcelable copy may be outdated; a null result means the
            // group is gone and the exit dialog closes the screen.
            _moimInfo = MoimDataManager.getInstance(this).getMoimInfo(_moimInfo.getGPK());
            if(_moimInfo == null) {
                showCustomDialog(DIALOG_ID_MSGVIEW_EXIT, getString(R.string.msg_moim_error_not_exist));
                return;
			}
            EzButton btnRight = (EzButton)findViewById(R.id.ctbar_btnright);
            // Done submits all settings at once in onClick; it is disabled there while a request
            // runs and re-enabled by refreshMoimInfo and updateUI.
            btnRight.setText(R.string.lb_common_done);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(this);

            // The settings panel is inflated into the list header so it scrolls with the list.
            profileVG.addView(inflater.inflate(R.layout.setting_group, null), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            ImageView iv_profile = (ImageView) findViewById(R.id.iv_profile);
            TextView tvProfileModifiy = (TextView) findViewById(R.id.tv_profileModifiy);
            EditText etGroupTitle = (EditText) findViewById(R.id.etGroupTitle);
            TextView tvAdminInfo = (TextView) findViewById(R.id.tvAdminInfo);
            TextView tvMemberCnt = (TextView) findViewById(R.id.tvMemberCnt);
            TextView tvOpenDay = (TextView) findViewById(R.id.tvOpenDay);
            Button btnReqAdmin = (Button) findViewById(R.id.btnReqAdmin);
            Button btnNegative = (Button) findViewById(R.id.btnNegative);
            EditText et_message = (EditText) findViewById(R.id.et_message);

            Button btnInvite = (Button) findViewById(R.id.btnInvite);
            Button btnWaitJoin = (Button) findViewById(R.id.btnWaitJoin);
            Button btnMember = (Button) findViewById(R.id.btnMember);
            
            // 방정보에 대한 설명 사항
            TextView tv_label3_up = (TextView) findViewById(R.id.tv_label3_up);
            TextView tv_label3 = (TextView) findViewById(R.id.tv_label3);
            TextView tv_ownerinfo_up = (TextView) findViewById(R.id.tv_ownerinfo_up);
            LinearLayout ll_ownerinfo = (LinearLayout) findViewById(R.id.ll_ownerinfo);
            
            // 비밀채팅방 설정
            TextView tvLine_set_isSecret = (TextView) findViewById(R.id.tvLine_set_isSecret);
            LinearLayout ll_set_isSecret = (LinearLayout) findViewById(R.id.ll_set_isSecret);
            TextView tvIsSecretSub = (TextView) findViewById(R.id.tvIsSecretSub);
            CheckBox cbIsSecret = (CheckBox) findViewById(R.id.cbIsSecret);
            
            // 멤버합류방법
            TextView tvLine_set_addmemType = (TextView) findViewById(R.id.tvLine_set_addmemType);
            LinearLayout ll_set_addmemType = (LinearLayout) findViewById(R.id.ll_set_addmemType);
            
            // 방에 도착 알림 WiFi 설정
            TextView tvLine_wifiInfo = (TextView) findViewById(R.id.tvLine_wifiInfo);
            LinearLayout ll_wifiInfo = (LinearLayout) findViewById(R.id.ll_wifiInfo);

            // 방 검색 대상 여부
            TextView tvLine_isSearch = (TextView) findViewById(R.id.tvLine_isSearch);
            LinearLayout ll_isSearch = (LinearLayout) findViewById(R.id.ll_isSearch);
            
            //비밀키 관리 
            TextView tv_label4_up = (TextView) findViewById(R.id.tv_label4_up);
            TextView tv_label4 = (TextView) findViewById(R.id.tv_label4);
            TextView tv_seckeymanagement_up = (TextView) findViewById(R.id.tv_seckeymanagement_up);
            LinearLayout ll_seckeymanagement = (LinearLayout) findViewById(R.id.ll_seckeymanagement);
            Button btnseckeyout = (Button) findViewById(R.id.btnseckeyout);
            Button btnseckeyin = (Button) findViewById(R.id.btnseckeyin);
            Button btnseckeymake = (Button) findViewById(R.id.btnseckeymake);
            
            // The key-management section starts hidden and is shown further down only for secret
            // groups.
            tv_label4_up.setVisibility(TextView.GONE);
            tv_label4.setVisibility(TextView.GONE);
            tv_seckeymanagement_up.setVisibility(TextView.GONE);
            ll_seckeymanagement.setVisibility(LinearLayout.GONE);
            
            btnseckeymake.setVisibility(TextView.GONE);
            
            
            tvAdminInfo.setText(getString(R.string.lb_common_admin) + " : " + _moimInfo.getOwnerName());

            // The format string receives accepted and total member counts, in that order.
            tvMemberCnt.setText(getString(R.string.lb_common_group_partycount_s1, _moimInfo.getAcceptMemberCount(), _moimInfo.getMemberCount()));

            // createTime is in seconds and Date wants milliseconds, hence the factor 1000; a
            // createTime of 86400 becomes 86,400,000 ms, one day after the epoch.
            tvOpenDay.setText(getString(R.string.lb_common_group_opening_day)
                            + " : "
                            + DateTimeUtil.getFormatString("yyyy.MM.dd", new Date(_moimInfo.createTime * 1000L)));
            
            // Button text carries the count of waiting join requests; its tag opens the
            // waiting-join screen.
            btnWaitJoin.setText(getString(R.string.lb_wait_join_cnt, _moimInfo.reqMemberCnt));
            btnWaitJoin.setTag("_gotoWaitJoinMemberMgmt");
            btnWaitJoin.setOnClickListener(this);

            btnInvite.setTag("_addGroupMemberSns");
            btnInvite.setOnClickListener(this);
            
            
            // 멤버합류방법
            CheckBox cbAddmemType = (CheckBox) findViewById(R.id.cbAddmemType);
            // The listener only swaps the explanation text; the box's value is read when Done is
            // pressed.
            cbAddmemType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					if(isChecked) {
						((TextView)findViewById(R.id.tvAddmemTypeSub)).setText(R.string.layout_mnh_m3_sub2);
					} else {
						((TextView)findViewById(R.id.tvAddmemTypeSub)).setText(R.string.layout_mnh_m3_sub1);
					}
				}
            	
            });
            
            
            // 방 모임 위치 설정
            CheckBox cbShareLocation = (CheckBox) findViewById(R.id.cbShareLocation);
            // setChecked here runs before the listener below is attached, so restoring a stored
            // location does not open the map picker.
            if (_moimInfo.hasGPS == 1) {
            	cbShareLocation.setChecked(true);
            	((TextView) findViewById(R.id.tvShareLocation)).setText(_moimInfo.locName);
			}
            
           // Checking opens the map picker, whose result fills the temporary location; unchecking
           // resets the temporary values to 999 and "".
           cbShareLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						Intent it = new Intent(SettingProfileActivity.this, SelectLocationMapActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(it, PICK_FROM_MAP);
					} else {
						// 위치 해제 시 기본값 999로 되돌림
						_tempLatitude = 999;
						_tempLongitude = 999;
						_tempLocName = "";
						
						((TextView) findViewById(R.id.tvShareLocation)).setText(R.string.msg_group_location_set);
					}
				}
			});
            
			// 위치정보 저장값 초기화
			_tempLatitude = _moimInfo.latitude;
			// Working copies start from the stored values so that Done can compare them with
			// _moimInfo and send only a changed location.
			_tempLongitude = _moimInfo.longitude;
			_tempLocName = _moimInfo.locName;
            
            
            
            // 방에 도착 알림 WiFi
            TextView tvAddWifiInfo = (TextView) findViewById(R.id.tvAddWifiInfo);
            CheckBox cbAddWifiInfo = (CheckBox) findViewById(R.id.cbAddWifiInfo);
            // A stored MAC longer than 10 characters counts as present; the MAC and SSID ride on
            // the checkbox as tags, which Done reads back.
            if( _moimInfo.wifiMac != null && _moimInfo.wifiMac.length() > 10) { // 유효한 MAC 정보가 있는 경우만 표시
	            // Set before the listener below is attached, so restoring stored WiFi info does
	            // not open the WiFi picker.
	            cbAddWifiInfo.setChecked(true);
	            cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, _moimInfo.wifiMac);
	            cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, _moimInfo.wifiSsid);
	            tvAddWifiInfo.setText(getString(R.string.lb_wifi_info_add) + "(" + _moimInfo.wifiSsid + ")");
            } else {
	            cbAddWifiInfo.setChecked(false);
	            cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, null);
	            cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, null);
	            tvAddWifiInfo.setText(R.string.lb_wifi_info_add);
            }
            
            cbAddWifiInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						Intent intent = new Intent(SettingProfileActivity.this, WifiSelectTargetActivity.class);
						// The picker is restricted to history entries with single selection; its
						// result is handled under REQUEST_WIFI_SELECT.
						intent.putExtra("_selectType", WifiSelectTargetActivity.SELECT_TYPE_HISTORY_ONLY_RADIO);
						startActivityForResult(intent, REQUEST_WIFI_SELECT);
					} else {
						// Clearing the tags makes Done send empty MAC and SSID values when the
						// stored ones differ.
						buttonView.setTag(R.id.NearBig_TagKey0, null);
						buttonView.setTag(R.id.NearBig_TagKey1, null);

						((TextView) findViewById(R.id.tvAddWifiInfo)).setText(R.string.lb_wifi_info_add);
					}
				}
			});
            
            // 방검색 설정 
            CheckBox cbIsSearch = (CheckBox) findViewById(R.id.cbIsSearch);
            // Visibility cascade: search on shows the auto-confirm row; if auto-confirm is off the
            // join-type row shows; if the password join type is checked the password row shows.
            // Search off hides all three.
            cbIsSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						((TextView) findViewById(R.id.tvIsSearch)).setText(R.string.msg_allow_search_sub2);
						
						findViewById(R.id.tvLineAutoConfirm).setVisibility(View.VISIBLE);
						findViewById(R.id.llAutoConfirm).setVisibility(View.VISIBLE);
						
						if(((CheckBox) findViewById(R.id.cbAutoConfirm)).isChecked()) {
							findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
							findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
							findViewById(R.id.llPassword).setVisibility(View.GONE);
						} else {
							findViewById(R.id.tvLineSearchJoinType).setVisibility(View.VISIBLE);
							findViewById(R.id.llSearchJoinType).setVisibility(View.VISIBLE);
							
							if(((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
								findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
							} 
						}
					} else {
						((TextView) findViewById(R.id.tvIsSearch)).setText(R.string.msg_allow_search_sub1);
						
						findViewById(R.id.tvLineAutoConfirm).setVisibility(View.GONE);
						findViewById(R.id.llAutoConfirm).setVisibility(View.GONE);
						
						findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
						findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
						
						findViewById(R.id.llPassword).setVisibility(View.GONE);
					}
				}
			});
            
            CheckBox cbAutoConfirm = (CheckBox) findViewById(R.id.cbAutoConfirm);
            // Auto-confirm on hides the join-type and password rows; off shows the join-type row
            // and, when the password type is checked, the password row.
            cbAutoConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
						findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
						findViewById(R.id.llPassword).setVisibility(View.GONE);
						
						((TextView) findViewById(R.id.tvAutoConfirm)).setText(R.string.msg_group_auto_confirm_sub2);
					} else {
						findViewById(R.id.tvLineSearchJoinType).setVisibility(View.VISIBLE);
						findViewById(R.id.llSearchJoinType).setVisibility(View.VISIBLE);
						if(((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
							findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
						}
						
						
						((TextView) findViewById(R.id.tvAutoConfirm)).setText(R.string.msg_group_auto_confirm_sub1);
					}
				}
            });
            
            
            CheckBox cbSearchJoinType = (CheckBox) findViewById(R.id.cbSearchJoinType);
            // The password row is visible only while the password join type is checked.
            cbSearchJoinType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (isChecked) {
						findViewById(R.id.llPassword).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.llPassword).setVisibility(View.GONE);
					}
				}
            });
            
            Button btnPositive = (Button) findViewById(R.id.btnPositive);
            // Owner view sets _groupViewType 0, which refreshMoimInfo uses to show the user's own
            // name as admin.
            if (_moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {// 방 제조자인경우
            	
            	_groupViewType = 0;
            	
				btnLeft.setText(R.string.lb_common_group_mgmt);
				btnPositive.setVisibility(View.GONE);

				// For both channel types the owner gets neither owner-transfer nor delete.
				if (_moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL_PLUS) {// 채널형 모임방인 경우
					btnReqAdmin.setVisibility(View.GONE);
					btnNegative.setVisibility(View.GONE);
				} else {
					// For other types the admin-request button is reused as the owner-transfer
					// button, and the negative button deletes the group.
					btnReqAdmin.setText(R.string.lb_moim_chgowner);
					btnReqAdmin.setOnClickListener(this);
					btnReqAdmin.setTag("_changeGroupOwner");
					btnReqAdmin.setVisibility(View.VISIBLE);

					btnNegative.setVisibility(View.VISIBLE);
					btnNegative.setText(R.string.lb_moim_del);
					btnNegative.setOnClickListener(this);
					btnNegative.setTag("_deleteGroup");
				}
				
				btnMember.setOnClickListener(this);
				btnMember.setTag("_gotoMemberMgmt");
				
				// The stored value 1 checks the box; the listener is already attached, so its
				// explanation text updates too.
				if(_moimInfo.addmemType == 1) {
					cbAddmemType.setChecked(true);
				}
			} else {// 방 참여자 경우
				// Member view sets _groupViewType 1, which makes refreshMoimInfo look up the
				// owner's name in the member table.
				_groupViewType = 1;
				btnLeft.setText(R.string.lb_common_group_detail);

				btnPositive.setVisibility(View.GONE);
				
				// Channel-plus members get no withdraw button; for other types it is tagged
				// _withdrawGroup.
				if (_moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL_PLUS) {					
					btnNegative.setVisibility(View.GONE);
				} else {
					btnNegative.setVisibility(View.VISIBLE);
					btnNegative.setText(R.string.lb_withdraw);
					btnNegative.setOnClickListener(this);
					btnNegative.setTag("_withdrawGroup");
				}
			}
            
            
            // 비밀채팅방의 경우 정보 표시
            if("Y".equals(_moimInfo.isSecret)) {
            	// Secret groups show the secret row; the key-management section depends on
            	// ownership and status below.
            	tvLine_set_isSecret.setVisibility(TextView.VISIBLE);
                ll_set_isSecret.setVisibility(LinearLayout.VISIBLE);
            	
	            if (_moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
	       		 	// The owner always sees the key section; the make-key button is hidden but
	       		 	// still has its handler.
	       		 	cbIsSecret.setChecked(true);	// 비밀채팅방
	       		 	
	       		 	tv_label4_up.setVisibility(TextView.VISIBLE);
		            tv_label4.setVisibility(TextView.VISIBLE);
		            tv_seckeymanagement_up.setVisibility(TextView.VISIBLE);
		            ll_seckeymanagement.setVisibility(LinearLayout.VISIBLE);
		            
	       		 	btnseckeymake.setVisibility(TextView.GONE);
	       		 	btnseckeymake.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Creates a new key item for the group through MoimTools and then
							// tells the user.
							MoimTools.makeMoimSecKeysItem(SettingProfileActivity.this, _moimInfo.getId());
							showCustomDialog(DIALOG_ID_MSGVIEW, 
									SettingProfileActivity.this.getString(R.string.msg_make_secret_group_key));
						}
					});
	            } else {
	            	// A non-owner sees the key section only once accepted.
	            	if(_moimInfo.getStatus() == MoimColumns.STATUS_ACCEPTED) {
	            		tv_label4_up.setVisibility(TextView.VISIBLE);
		                tv_label4.setVisibility(TextView.VISIBLE);
		                tv_seckeymanagement_up.setVisibility(TextView.VISIBLE);
		                ll_seckeymanagement.setVisibility(LinearLayout.VISIBLE);
	            	}
	            }
	            
	            // Export is enabled only when the latest key item has a key longer than 1 byte;
	            // import below is always enabled.
	            MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
	            if(tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null && 
	            		tempMoimSecKeysItem.getSecretKey().length > 1) {
	            	btnseckeyout.setOnClickListener(this);
	            	btnseckeyout.setEnabled(true);
	            } else {
	            	btnseckeyout.setOnClickListener(null);
	            	btnseckeyout.setEnabled(false);
	            }
	       		btnseckeyin.setOnClickListener(this);
 				
            } else {
            	tvLine_set_isSecret.setVisibility(TextView.GONE);
                ll_set_isSecret.setVisibility(LinearLayout.GONE);
            }
            
            
            etGroupTitle.setText(_moimInfo.getTitle());
            etGroupTitle.setTag("group_title");
            etGroupTitle.setVisibility(View.VISIBLE);
            // Focus goes to the title field; for non-owners it is disabled further down.
            etGroupTitle.requestFocus();
            
            TextView tvL2 = (TextView) findViewById(R.id.tv_label2);
            tvL2.setText(R.string.lb_common_notify);
            et_message.setText(_moimInfo.getMemo());
            et_message.setTag("group_memo");
            
            // Fills admin name, counts and join settings; its setChecked calls also run the
            // cascades attached above.
            refreshMoimInfo(false);		// 멤버정보 관련 구성사항 업데이트			

            // 사진정보
            if (_moimInfo.getPhotoid() > 0) {
                 // Photo id above 0 loads the blob and decodes it at 100x100; otherwise the
                 // default group icon is shown.
                 byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(_moimInfo.getPhotoid(), "9");
                 if (blob != null) {
                      Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
                      iv_profile.setImageBitmap(bmp);
                 }
            } else {
                 iv_profile.setImageResource(R.drawable.icon_moim2);
            }
            
            
            // 방 참여자는 프로필 수정 불가
            if (_moimInfo.getOwnerUOPK() != NMConfiguration.getInstance(this).getUOPK()) { // 방 참여자 경우
            	// Members cannot edit: the edit hint is hidden and title and notice fields are
            	// disabled.
            	profileVG.findViewById(R.id.tv_profileModifiy).setVisibility(View.INVISIBLE);
            	etGroupTitle.setBackgroundResource(R.color.transparent_background);
            	etGroupTitle.setEnabled(false);
            	
            	
            	
            	et_message.setFocusable(false);
            	et_message.setEnabled(false);
            }
            
            // Photo click still reaches onClick, which offers the photo menu only to the owner.
            iv_profile.setOnClickListener(this);
            
            // Channel groups hide owner info, member-add rule, WiFi, search and join-type rows.
            if (_moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL_PLUS) {// 채널형 모임방인 경우
            	
            	tv_label3_up.setVisibility(TextView.GONE);
	            tv_label3.setVisibility(TextView.GONE);
	            tv_ownerinfo_up.setVisibility(TextView.GONE);
	            ll_ownerinfo.setVisibility(LinearLayout.GONE);
	            
	            tvLine_set_addmemType.setVisibility(TextView.GONE);
	            ll_set_addmemType.setVisibility(LinearLayout.GONE);
	            
	            tvLine_wifiInfo.setVisibility(TextView.GONE);
	            ll_wifiInfo.setVisibility(LinearLayout.GONE);	
	            
	            tvLine_isSearch.setVisibility(TextView.GONE);
	            ll_isSearch.setVisibility(LinearLayout.GONE);	    
	            findViewById(R.id.tvLineAutoConfirm).setVisibility(View.GONE);
				findViewById(R.id.llAutoConfirm).setVisibility(View.GONE);
				
				findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
				findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
				
				findViewById(R.id.llPassword).setVisibility(View.GONE);
			} 
            
            // The info screen has no member list; member lists live on the EXEC_GROUP_MGMT_MEMBER
            // and waiting-join screens.
            mlist.setVisibility(View.INVISIBLE);
        } else if(_execMode == EXEC_GROUP_MGMT_VIEW) {
            // Read-only detail for non-owners, reached also when onCreate downgraded an info
            // request.
            profileVG.addView(inflater.inflate(R.layout.setting_group, null), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        
            ImageView iv_profile = (ImageView) findViewById(R.id.iv_profile);
            TextView tv_profileModifiy = (TextView) findViewById(R.id.tv_profileModifiy);
            EditText etGroupTitle = (EditText) findViewById(R.id.etGroupTitle);
            TextView tvGroupTitle = (TextView) findViewById(R.id.tvGroupTitle);
            TextView tvAdminInfo = (TextView) findViewById(R.id.tvAdminInfo);
            TextView tvMemberCnt = (TextView) findViewById(R.id.tvMemberCnt);
            TextView tvOpenDay = (TextView) findViewById(R.id.tvOpenDay);
            Button btnReqAdmin = (Button) findViewById(R.id.btnReqAdmin);
            Button btnNegative = (Button) findViewById(R.id.btnNegative);
            Button btnPositive = (Button) findViewById(R.id.btnPositive);  
            LinearLayout ll_notice_admin_view = (LinearLayout) findViewById(R.id.ll_notice_admin_view);
            LinearLayout ll_notice_member_view = (LinearLayout) findViewById(R.id.ll_notice_member_view);
            TextView tv_message = (TextView) findViewById(R.id.tv_message);
            
            Button btnInvite = (Button) findViewById(R.id.btnInvite);
            Button btnWaitJoin = (Button) findViewById(R.id.btnWaitJoin);
            Button btnMember = (Button) findViewById(R.id.btnMember);
            
            LinearLayout ll_setting_layout = (LinearLayout) findViewById(R.id.ll_setting_layout);
            
            //비밀키 관리 
            TextView tv_label4_up = (TextView) findViewById(R.id.tv_label4_up);
            TextView tv_label4 = (TextView) findViewById(R.id.tv_label4);
            TextView tv_seckeymanagement_up = (TextView) findViewById(R.id.tv_seckeymanagement_up);
            LinearLayout ll_seckeymanagement = (LinearLayout) findViewById(R.id.ll_seckeymanagement);
            Button btnseckeyout = (Button) findViewById(R.id.btnseckeyout);
            Button btnseckeyin = (Button) findViewById(R.id.btnseckeyin);
            Button btnseckeymake = (Button) findViewById(R.id.btnseckeymake);
            
            tv_label4_up.setVisibility(TextView.GONE);
            tv_label4.setVisibility(TextView.GONE);
            tv_seckeymanagement_up.setVisibility(TextView.GONE);
            ll_seckeymanagement.setVisibility(LinearLayout.GONE);
            
            btnseckeymake.setVisibility(TextView.GONE);
            
            // 참여자용 비밀키 관리
            TextView tv_member_label4_up = (TextView) findViewById(R.id.tv_member_label4_up);
            TextView tv_member_label4 = (TextView) findViewById(R.id.tv_member_label4);
            TextView tv_member_seckeymanagement_up = (TextView) findViewById(R.id.tv_member_seckeymanagement_up);
            LinearLayout ll_member_seckeymanagement = (LinearLayout) findViewById(R.id.ll_member_seckeymanagement);
            Button btn_member_seckeyout = (Button) findViewById(R.id.btn_member_seckeyout);
            Button btn_member_seckeyin = (Button) findViewById(R.id.btn_member_seckeyin);
            
                                        
         	// Swaps the editable title for a plain text view and the admin notice panel for the
         	// member one, and hides all settings.
         	tv_profileModifiy.setVisibility(View.INVISIBLE);
         	etGroupTitle.setVisibility(View.GONE);
         	tvGroupTitle.setVisibility(View.VISIBLE);
         	ll_notice_admin_view.setVisibility(View.GONE);
         	ll_notice_member_view.setVisibility(View.VISIBLE);
         	ll_setting_layout.setVisibility(View.GONE);
         	
        	btnLeft.setText(R.string.lb_common_group_detail);
        	
        	tvAdminInfo.setText(getString(R.string.lb_common_admin) + " : "
                    + _moimInfo.getOwnerName());
        	
        	tvMemberCnt.setText(getString(R.string.lb_common_group_partycount_s1, _moimInfo.getAcceptMemberCount(), _moimInfo.getMemberCount()));

            tvOpenDay.setText(getString(R.string.lb_common_group_opening_day)
                            + " : "
                            + DateTimeUtil.getFormatString("yyyy.MM.dd", new Date(_moimInfo.createTime * 1000L)));
            
           // This view is always the member view, whatever the stored owner is.
           _groupViewType = 1; // 참여자
           
           btnPositive.setVisibility(View.GONE);
 		   // Channel-plus hides withdrawal; other types offer it under the _withdrawGroup tag.
 		   if(_moimInfo.moimType == MoimColumns.MOIMTYPE_CHANNEL_PLUS) {
 			   btnNegative.setVisibility(View.GONE);
 		   } else {
 			   btnNegative.setVisibility(View.VISIBLE);
 			   btnNegative.setText(R.string.lb_withdraw);
 			   btnNegative.setOnClickListener(this);
 			   btnNegative.setTag("_withdrawGroup");
 		   }
 		   
 		   tvGroupTitle.setText(_moimInfo.getTitle());
 		   
           tv_message.setText(_moimInfo.getMemo());
           
           // In this mode refreshMoimInfo only updates admin name, admin-request button and
           // counts.
           refreshMoimInfo(false);		// 멤버정보 관련 구성사항 업데이트
           
           // 사진정보
           if (_moimInfo.getPhotoid() > 0) {
                byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(_moimInfo.getPhotoid(), "9");
                if (blob != null) {
                     Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
                     iv_profile.setImageBitmap(bmp);
                }
           } else {
                iv_profile.setImageResource(R.drawable.icon_moim2);
           }
           
           // 비밀채팅방의 경우 참여자용 비밀키 관리 표시
           if("Y".equals(_moimInfo.isSecret)) {

        	   // The member key section appears only for accepted members of a secret group.
        	   if(_moimInfo.getStatus() == MoimColumns.STATUS_ACCEPTED) {
	           		tv_member_label4_up.setVisibility(TextView.VISIBLE);
	                tv_member_label4.setVisibility(TextView.VISIBLE);
	                tv_member_seckeymanagement_up.setVisibility(TextView.VISIBLE);
	                ll_member_seckeymanagement.setVisibility(LinearLayout.VISIBLE);
           	}
	            
            // Export is enabled only when the latest key has more than 1 byte; import is always
            // wired.
            MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
            if(tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null && 
            		tempMoimSecKeysItem.getSecretKey().length > 1) {
            	btn_member_seckeyout.setOnClickListener(this);
            	btn_member_seckeyout.setEnabled(true);
            } else {
            	btn_member_seckeyout.setOnClickListener(null);
            	btn_member_seckeyout.setEnabled(false);
            }
       		btn_member_seckeyin.setOnClickListener(this);
				
           	}
           
           // No member list in this mode either.
           mlist.setVisibility(View.INVISIBLE);
        } else  if(_execMode == EXEC_GROUP_MGMT_WAITJOINMEMBER) {
            
            // Waiting-join mode: refreshMoimInfo loads the waiting requests into the list.
            btnLeft.setText(R.string.lb_wait_join);
            
            refreshMoimInfo(false);		// 멤버정보 관련 구성사항 업데이트
            
            // Row clicks open a member profile, but onItemClick does so only when the group status
            // is accepted.
            mlist.setOnItemClickListener(this);

            // Registers the list for a context menu.
            registerForContextMenu(mlist); // 리스트뷰 안에 들어가는 데이터에 컨텍스트 메뉴 추가.
            
            // The global layout listener stays registered, so every layout pass scrolls the page
            // back to the top.
            final ScrollView scrollView = (ScrollView)findViewById(R.id.sv_main); // 강제 최상단 이동
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
		            @Override
		            public void onGlobalLayout(){
		            	scrollView.fullScroll(View.FOCUS_UP);
		            }
		          });
            
            
            // The footer is reduced to two actions, accept and reject, acting on the rows checked
            // in the adapter.
            LinearLayout _footerButtonLayout = (LinearLayout) this.findViewById(R.id.button_layout);
            
            _footerButtonLayout.setVisibility(View.VISIBLE);
            
            
            
			BadgeButton btnSF0 = (BadgeButton) _footerButtonLayout.findViewById(com.melrenia.nearbig.R.id.btnSTF0);	
			// onClick matches this button by id btnSTF0 and then by this tag.
			btnSF0.setTag("_acceptGroupWaitJoinMember");
			btnSF0.setText(getString(R.string.lb_common_accept));
			btnSF0.setOnClickListener(this);
			
			// The middle footer button is not used on this screen.
			_footerButtonLayout.findViewById(com.melrenia.nearbig.R.id.btnSTF1).setVisibility(View.GONE);  
			
			TextView tvPipeLine1 = (TextView) _footerButtonLayout.findViewById(R.id.tvPipeLine1);
			tvPipeLine1.setVisibility(View.VISIBLE); 
			LinearLayout llSTF2 = (LinearLayout) _footerButtonLayout.findViewById(R.id.llSTF2);
			// The reject tag sits on the llSTF2 layout, which onClick matches by that id rather
			// than by button.
			llSTF2.setTag("_rejectGroupWaitJoinMember");
			llSTF2.setOnClickListener(this);
			
			llSTF2.setVisibility(View.VISIBLE);  
			BadgeButton btnSF2 = (BadgeButton) _footerButtonLayout.findViewById(com.melrenia.nearbig.R.id.btnSTF2);
			btnSF2.setText(getString(R.string.lb_common_reject));

		} else {
            // Fallback branch, used for EXEC_GROUP_MGMT_MEMBER: the title bar shows the group's
            // title and refreshMoimInfo builds the footer and member list.
            btnLeft.setText(_moimInfo.getTitle());
            
            refreshMoimInfo(false);		// 멤버정보 관련 구성사항 업데이트
            
            // Same row and context-menu handling and the same scroll-to-top listener as in the
            // waiting-join branch.
            mlist.setOnItemClickListener(this);

            registerForContextMenu(mlist); // 리스트뷰 안에 들어가는 데이터에 컨텍스트 메뉴 추가.
            
            final ScrollView scrollView = (ScrollView)findViewById(R.id.sv_main); // 강제 최상단 이동
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
		            @Override
		            public void onGlobalLayout(){
		            	scrollView.fullScroll(View.FOCUS_UP);
		            }
		          });
            
        }
    }

    private void initPNDGroupProfile() {
        // Builds the screen for a group that is not yet joined: an invitation to accept or reject,
        // or the user's own join request to cancel.
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout profileVG = (LinearLayout) findViewById(R.id.list_header);
        // Reuses the personal profile layout inside the list header, relabelling its fields for
        // group data.
        profileVG.addView(inflater.inflate(R.layout.setting_profile, null),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button btnPositive = (Button) findViewById(R.id.btnPositive);
        Button btnNegative = (Button) findViewById(R.id.btnNegative);
        // 9 marks this pending screen; refreshMoimInfo only compares _groupViewType with 0, so 9
        // takes its non-owner paths.
        _groupViewType = 9;
        EzButton btnLeft = (EzButton) findViewById(R.id.ctbar_btnleft);
        btnLeft.setText(R.string.lb_common_group_reqest);

        btnPositive.setVisibility(View.VISIBLE);
        btnPositive.setText(R.string.lb_common_join);
        btnPositive.setOnClickListener(this);
        // Join and reject tags lead onClick to send SET_PENDINGMOIM with "0" or "1".
        btnPositive.setTag("_joinGroup");

        btnNegative.setVisibility(View.VISIBLE);
        btnNegative.setText(R.string.lb_moim_reject);
        btnNegative.setOnClickListener(this);
        btnNegative.setTag("_rejectGroup");
        // For a sent join request there is nothing to accept: only a cancel button, tagged
        // _cancelReqJoinGroup.
        if (_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_REQJOIN) {
            btnPositive.setVisibility(View.GONE);
            btnNegative.setText(R.string.lb_cancel);
            btnNegative.setTag("_cancelReqJoinGroup");
        }

        TextView tvP = (TextView) profileVG.findViewById(R.id.tv_phonenum);
        EditText edP = (EditText) profileVG.findViewById(R.id.ed_phonenum);
        EditText etM = (EditText) profileVG.findViewById(R.id.et_message);
        ImageView iv = (ImageView) profileVG.findViewById(R.id.iv_profile);

        TextView tvL = (TextView) findViewById(R.id.tv_label1);
        tvL.setText(R.string.lb_common_groupname);// 그룹명
        tvP.setVisibility(View.GONE);
        // The phone field shows the group title here, so a returned "group_title" edit is written
        // into ed_phonenum.
        edP.setText(_moimInfo.getTitle());
        edP.setTag("group_title");
        edP.setOnClickListener(this);
        edP.setVisibility(View.VISIBLE);
        edP.requestFocus();
        findViewById(R.id.ll_nameinfo).setVisibility(View.GONE);
        findViewById(R.id.tv_nameinfo_div).setVisibility(View.GONE);
        TextView tvL2 = (TextView) findViewById(R.id.tv_label2);
        tvL2.setText(R.string.lb_common_notify);// 공지사항
        etM.setText(_moimInfo.getMemo());
        etM.setTag("group_memo");
        etM.setOnClickListener(this);
        findViewById(R.id.ll_extinfo).setVisibility(View.VISIBLE);
        TextView tvGOwner = (TextView) profileVG.findViewById(R.id.tv_groupowner);
        TextView tvGInfo = (TextView) profileVG.findViewById(R.id.tv_groupinfo);
        tvGOwner.setText(_moimInfo.getOwnerInfo(this));
        tvGInfo.setText(_moimInfo.getMemberInfo(this));

        // The extra buttons of the reused layout are not used on this screen.
        profileVG.findViewById(R.id.btnPositive1).setVisibility(View.GONE);
        profileVG.findViewById(R.id.btnNegative1).setVisibility(View.GONE);
        if (_moimInfo.getPhotoid() > 0) {
            byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(_moimInfo.getPhotoid(), "9");
            if (blob != null) {
                Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
                iv.setImageBitmap(bmp);
            }
        } else {
            iv.setImageResource(R.drawable.icon_moim2);
        }

        // The birthday row of the reused layout does not apply to groups.
        findViewById(R.id.ll_birth).setVisibility(View.GONE);

        mlist = (ListView) findViewById(R.id.mylist);
        // A sent join request shows no member list.
        if (_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_REQJOIN) {
            mlist.setVisibility(View.GONE);
        } else {
            // The pending member string is cached on MoimInfo; when absent it is fetched and the
            // GET_PENDINGMEMBLIST result fills it in and calls initPendingGroupMemberData.
            String membs = _moimInfo.getPendingMembers();
            if (membs == null) {
                // pending members not cached yet: request them from the server (action 323)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // On Honeycomb and later the task goes to the thread pool executor so it can
                    // run in parallel with other tasks; older versions use execute().
                    new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {
                            Integer.toString(MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST), _moimInfo.getGPK()
                    });
                } else {
                    new DoMoimNetWorker(this, this, true).execute(new String[] {
                            Integer.toString(MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST), _moimInfo.getGPK()
                    });

                }
            } else {
                // Cached members are shown at once without a request.
                initPendingGroupMemberData();
            }
            mlist.setOnItemClickListener(this);
            registerForContextMenu(mlist);
        }
        // Everything on the pending screen is read-only; the photo click still reaches onClick.
        profileVG.findViewById(R.id.tv_profileModifiy).setVisibility(View.INVISIBLE);
        edP.setBackgroundResource(R.color.transparent_background);
        edP.setEnabled(false);
        etM.setFocusable(false);
        etM.setEnabled(false);
        iv.setOnClickListener(this);
    }

    /**
     * Parses the cached pending member string into BaseMember objects and shows them through an
     * in-memory cursor.
     */
    private void initPendingGroupMemberData() {
        ArrayList<BaseMember> members = new ArrayList<BaseMember>();
        MoimDataManager.getInstance(this).setPendingMembers(members, _moimInfo.getPendingMembers());
        // The adapter reads these column names; "_id" is the column a cursor-backed adapter needs.
        String[] columns = new String[] {
                "_id", "name", "phone", "uopk", "photoid"
        };
        MatrixCursor mDBCursor = new MatrixCursor(columns);
        BaseMember bm = null;
        for (int i = 0; i < members.size(); i++) {
            bm = members.get(i);

            // _id is the row position plus 1, so three members get ids 1, 2 and 3, independent of
            // their member ids.
            mDBCursor.addRow(new Object[] {
                    Long.valueOf(i + 1), bm.getName(), bm.getPhoneNum(), Long.valueOf(bm.getUOPK()), Long.valueOf(bm.getPhotoid())
            });
        }
        mAdapter = new GroupMemberAdapter(this, R.layout.groupmember_item, mDBCursor, _execMode, this, null);
        mAdapter.setMoimInfo(_moimInfo);
        mlist.setAdapter(mAdapter);
        // An empty list is hidden; otherwise its height is set from its children.
        if (mAdapter.getCount() == 0) {
            mlist.setVisibility(View.INVISIBLE);
        } else {
            AndroidTools.setListViewHeightBasedOnChildren(mlist, true);
        }
    }


	////////////////////////////////////////////////////////////////////////////////////////
	// UI Management
	private void refreshMoimInfo(boolean bReload) {		
		
		// true re-reads the group by GPK; false reuses the object already held.
		if ( bReload ) {
			_moimInfo = MoimDataManager.getInstance(this).getMoimInfo(_moimInfo.getGPK());
		}
		// A group that no longer exists shows the exit dialog, whose OK finishes the activity.
		if ( _moimInfo == null) {
			showCustomDialog(DIALOG_ID_MSGVIEW_EXIT, getString(R.string.msg_moim_error_not_exist));
			return;
		}
		ViewGroup profileVG = (LinearLayout)findViewById(R.id.list_header);

		if ( _execMode == EXEC_GROUP_MGMT_INFO ) {
			// Re-enables Done, which onClick disables while a save is pending.
			findViewById(R.id.ctbar_btnright).setEnabled(true);
			ImageView iv_profile 		= (ImageView) findViewById(R.id.iv_profile);
			TextView tvProfileModifiy 	= (TextView)findViewById(R.id.tv_profileModifiy);
			EditText etGroupTitle 		= (EditText)findViewById(R.id.etGroupTitle);
			
			TextView tvAdminInfo 		= (TextView)findViewById(R.id.tvAdminInfo);
			TextView tvMemberCnt 		= (TextView)findViewById(R.id.tvMemberCnt);
			TextView tvOpenDay 			= (TextView)findViewById(R.id.tvOpenDay);
			
			Button btnReqAdmin = (Button)profileVG.findViewById(R.id.btnReqAdmin);			
			
			Button btnNegative 				= (Button)findViewById(R.id.btnNegative);
			EditText etMessage 				= (EditText)findViewById(R.id.et_message);
			
			Button btnInvite 				= (Button)findViewById(R.id.btnInvite);
			Button btnWaitJoin 				= (Button)findViewById(R.id.btnWaitJoin);
			Button btnMember 				= (Button)findViewById(R.id.btnMember);
			
			TextView tv_label3_up = (TextView)findViewById(R.id.tv_label3_up);
			TextView tv_label3 = (TextView)findViewById(R.id.tv_label3);
			
			TextView tv_ownerinfo_up = (TextView)findViewById(R.id.tv_ownerinfo_up);
			LinearLayout ll_ownerinfo = (LinearLayout)findViewById(R.id.ll_ownerinfo);
			
			TextView tvLine_set_isSecret = (TextView)findViewById(R.id.tvLine_set_isSecret);
			LinearLayout ll_set_isSecret = (LinearLayout)findViewById(R.id.ll_set_isSecret);
			CheckBox cbIsSecret = (CheckBox)findViewById(R.id.cbIsSecret);
			
			TextView tvLine_set_addmemType = (TextView)findViewById(R.id.tvLine_set_addmemType);
			LinearLayout ll_set_addmemType = (LinearLayout)findViewById(R.id.ll_set_addmemType);
			TextView tvLine_wifiInfo = (TextView)findViewById(R.id.tvLine_wifiInfo);
			LinearLayout ll_wifiInfo = (LinearLayout)findViewById(R.id.ll_wifiInfo);
			TextView tvLine_isSearch = (TextView)findViewById(R.id.tvLine_isSearch);
			LinearLayout ll_isSearch = (LinearLayout)findViewById(R.id.ll_isSearch);
			
			TextView tv_label4_up = (TextView)findViewById(R.id.tv_label4_up);
			TextView tv_label4 = (TextView)findViewById(R.id.tv_label4);
			TextView tv_seckeymanagement_up = (TextView)findViewById(R.id.tv_seckeymanagement_up);
			LinearLayout ll_seckeymanagement = (LinearLayout)findViewById(R.id.ll_seckeymanagement);
			Button btnseckeyout = (Button)findViewById(R.id.btnseckeyout);
			Button btnseckeyin = (Button)findViewById(R.id.btnseckeyin);
			Button btnseckeymake = (Button)findViewById(R.id.btnseckeymake);
			
			// The key section is hidden before being re-decided so that a refresh after a change
			// of status or ownership cannot leave it showing.
			tv_label4_up.setVisibility(View.GONE);
			tv_label4.setVisibility(View.GONE);
			tv_seckeymanagement_up.setVisibility(View.GONE);
			ll_seckeymanagement.setVisibility(View.GONE);
			btnseckeymake.setVisibility(View.GONE);
			
			CheckBox cbIsSearch = (CheckBox)findViewById(R.id.cbIsSearch);
			CheckBox cbAutoConfirm = (CheckBox)findViewById(R.id.cbAutoConfirm);
			CheckBox cbSearchJoinType = (CheckBox)findViewById(R.id.cbSearchJoinType);
			
			if( _moimInfo.getPhotoid() > 0 ){
				byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(_moimInfo.getPhotoid(), "9");
				if (blob != null) {
					Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
					iv_profile.setImageBitmap(bmp);
				}
			}
			else{
				iv_profile.setImageResource(R.drawable.icon_moim2);
			}
			
			// An owner UOPK of 0 or less means the group has no admin; non-channel groups then
			// offer an admin request under the _requestAdmin tag.
			if (_moimInfo.getOwnerUOPK() <= 0 ) {
				tvAdminInfo.setText(R.string.lb_profile_moimadmin_noexist1);
				if( _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS ){
					btnReqAdmin.setVisibility(View.GONE);
				}
				else{				
					btnReqAdmin.setText(R.string.lb_profile_moimadmin_request);			
					btnReqAdmin.setOnClickListener(this);
					btnReqAdmin.setTag("_requestAdmin");
					btnReqAdmin.setVisibility(View.VISIBLE);
				}
			} else {
				// The owner sees their own configured name; others get the name from the member
				// table when a row exists, else the display name held on MoimInfo.
				String ownerName = _moimInfo.getDisplayOwnerName();
				if (_groupViewType == 0) {
					ownerName = NMConfiguration.getInstance(this).getUserName();
				} else {
					Cursor c = MoimDBAdapter.getInstance(this).getMemberInfo(_moimInfo.getOwnerUOPK());
					if (c.getCount() > 0) {
						ownerName = c.getString(c.getColumnIndex("name"));
					}
					// The cursor is closed whether or not a row was found.
					c.close();
				}
				tvAdminInfo.setText(getString(R.string.lb_common_admin) + " : " + ownerName);		
			}
			tvMemberCnt.setText(getString(R.string.lb_common_group_partycount_s1, _moimInfo.getAcceptMemberCount(), _moimInfo.getMemberCount()));
			btnWaitJoin.setText(getString(R.string.lb_wait_join_cnt, _moimInfo.reqMemberCnt ));
			// shareJoinType 2 means password join and 3 auto-confirm; allowSearch 1 allows search.
			// The sub-boxes are set before cbIsSearch so its listener sees their final state, e.g.
			// type 2 with search on leaves the join-type and password rows visible.
			cbSearchJoinType.setChecked(_moimInfo.shareJoinType == 2);
			cbAutoConfirm.setChecked(_moimInfo.shareJoinType == 3);
			cbIsSearch.setChecked(_moimInfo.allowSearch == 1);
			((EditText)findViewById(R.id.etSharePass)).setText(_moimInfo.sharePassword);
			((EditText)findViewById(R.id.etSharePassHint)).setText(_moimInfo.sharePasswordHint);
			// Channel groups hide the same rows as in initGroupProfile; other groups explicitly
			// show them again.
			if( _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS ){
				tv_label3_up.setVisibility(View.GONE);
				tv_label3.setVisibility(View.GONE);
				
				tv_ownerinfo_up.setVisibility(View.GONE);
				ll_ownerinfo.setVisibility(View.GONE);
				
				tvLine_set_addmemType.setVisibility(View.GONE);
				ll_set_addmemType.setVisibility(View.GONE);
				
				tvLine_wifiInfo.setVisibility(View.GONE);
				ll_wifiInfo.setVisibility(View.GONE);
				
				tvLine_isSearch.setVisibility(View.GONE);
				ll_isSearch.setVisibility(View.GONE);
				
				findViewById(R.id.tvLineAutoConfirm).setVisibility(View.GONE);
				findViewById(R.id.llAutoConfirm).setVisibility(View.GONE);
				
				findViewById(R.id.tvLineSearchJoinType).setVisibility(View.GONE);
				findViewById(R.id.llSearchJoinType).setVisibility(View.GONE);
				
				findViewById(R.id.llPassword).setVisibility(View.GONE);
			}
			else{
				tv_label3_up.setVisibility(View.VISIBLE);
				tv_label3.setVisibility(View.VISIBLE);
				
				tv_ownerinfo_up.setVisibility(View.VISIBLE);
				ll_ownerinfo.setVisibility(View.VISIBLE);
				
				tvLine_set_addmemType.setVisibility(View.VISIBLE);
				ll_set_addmemType.setVisibility(View.VISIBLE);
				
				tvLine_wifiInfo.setVisibility(View.VISIBLE);
				ll_wifiInfo.setVisibility(View.VISIBLE);
				
				tvLine_isSearch.setVisibility(View.VISIBLE);
				ll_isSearch.setVisibility(View.VISIBLE);
			}
			
			// Same secret-group rules as in initGroupProfile: the owner always sees key
			// management, others only when accepted.
			if ( "Y".equals(_moimInfo.isSecret)) {
				tvLine_set_isSecret.setVisibility(View.VISIBLE);
				ll_set_isSecret.setVisibility(View.VISIBLE);
				if( _moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
					cbIsSecret.setChecked(true);
					
					tv_label4_up.setVisibility(View.VISIBLE);
					tv_label4.setVisibility(View.VISIBLE);
					tv_seckeymanagement_up.setVisibility(View.VISIBLE);
					ll_seckeymanagement.setVisibility(View.VISIBLE);
					
					btnseckeymake.setVisibility(View.GONE);
					btnseckeymake.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MoimTools.makeMoimSecKeysItem(SettingProfileActivity.this, _moimInfo.getId());
							showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_make_secret_group_key));
						}
					});
				}
				else{
					if(_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED){
						tv_label4_up.setVisibility(View.VISIBLE);
						tv_label4.setVisibility(View.VISIBLE);
						tv_seckeymanagement_up.setVisibility(View.VISIBLE);
						ll_seckeymanagement.setVisibility(View.VISIBLE);
					}
				}
				// Export stays enabled only while the latest key has more than 1 byte, so a
				// refresh after an import updates it.
				MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
				if(tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null && tempMoimSecKeysItem.getSecretKey().length > 1){
					btnseckeyout.setOnClickListener(this);
					btnseckeyout.setEnabled(true);
				}
				else{
					btnseckeyout.setOnClickListener(null);
					btnseckeyout.setEnabled(false);
					
				}
				btnseckeyin.setOnClickListener(this);
			} else {
				tvLine_set_isSecret.setVisibility(View.GONE);
				ll_set_isSecret.setVisibility(View.GONE);
			}

		} else if ( _execMode == EXEC_GROUP_MGMT_VIEW ) {
			// View mode refreshes only the admin line, the admin-request button and the member
			// counts.
			TextView tvAdminInfo = (TextView)findViewById(R.id.tvAdminInfo);
			TextView tvMemberCnt = (TextView)findViewById(R.id.tvMemberCnt);
			Button btnReqAdmin = (Button)profileVG.findViewById(R.id.btnReqAdmin);
			if ( _moimInfo.getOwnerUOPK() <= 0 ) {
				tvAdminInfo.setText(R.string.lb_profile_moimadmin_noexist1);
				if( _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL || _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS ){
					btnReqAdmin.setVisibility(View.GONE);
				}
				else{				
					btnReqAdmin.setText(R.string.lb_profile_moimadmin_request);			
					btnReqAdmin.setOnClickListener(this);
					btnReqAdmin.setTag("_requestAdmin");
					btnReqAdmin.setVisibility(View.VISIBLE);
				}
			} else {
				String ownerName = _moimInfo.getDisplayOwnerName();
				if (_groupViewType == 0) {
					ownerName = NMConfiguration.getInstance(this).getUserName();
				} else {
					Cursor c = MoimDBAdapter.getInstance(this).getMemberInfo(_moimInfo.getOwnerUOPK());
					if (c.getCount() > 0) {
						ownerName = c.getString(c.getColumnIndex("name"));
					}
					c.close();
				}
				tvAdminInfo.setText(getString(R.string.lb_common_admin) + " : " + ownerName);
				// With a known owner the admin-request button is hidden.
				btnReqAdmin.setVisibility(View.GONE);
			}
			tvMemberCnt.setText(getString(R.string.lb_common_group_partycount_s1, _moimInfo.getAcceptMemberCount(), _moimInfo.getMemberCount()));
		} 
		else if( _execMode == EXEC_GROUP_MGMT_WAITJOINMEMBER) {
			// Waiting-join mode decides owner versus member view again from the fresh owner UOPK.
			if ( _moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {				
				_groupViewType = 0;				
			}
			else{
				_groupViewType = 1;
			}
			// Loads the members of this group who are waiting to join.
			Cursor mDBCursor = MoimDBAdapter.getInstance(this)
					.fetchWaitJoinMembersInMoim(_moimInfo.getId(), 1);
			// The adapter is built on the first refresh; later refreshes swap in the new cursor
			// and notify the adapter.
			if (mAdapter == null) {
				mAdapter = new GroupMemberAdapter(
						this
						, R.layout.groupmember_item
						, mDBCursor
						, _execMode
						, this
						, null);
				// Only the owner gets checkboxes, which are what accept and reject act on.
				if ( _moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
					mAdapter.setShowCheckBox(true);
				}

				mAdapter.setMoimInfo(_moimInfo);
				mlist.setAdapter(mAdapter);
			} else {
				mAdapter.setMoimInfo(_moimInfo);
				mAdapter.changeCursor(mDBCursor);
				mAdapter.notifyDataSetChanged();
			}
			if ( mAdapter.getCount()==0 ) {
				mlist.setVisibility(View.INVISIBLE);
			} else {
				AndroidTools.setListViewHeightBasedOnChildren(mlist, true);
				mlist.setVisibility(View.VISIBLE);
			}
			
			// Records that the waiting list was viewed, then tells the group list fragment to
			// refresh.
			MoimDBAdapter.getInstance(this).updateMoim_LastViewMemReqTime(_moimInfo.getId());
			if (MoimListFragment.getInstance() != null) {
				MoimListFragment.getInstance().refreshUI(1, "refreshData" );
			}


		} 
		else {
			
			// Member list mode: the footer is rebuilt on every refresh from the current owner and
			// member-add rule.
			LinearLayout footerButtonLayout = (LinearLayout) findViewById(R.id.button_layout);
			LinearLayout llSTFZ0 = (LinearLayout)footerButtonLayout.findViewById(R.id.llSTFZ0);
			BadgeButton btnSTFZ0 = (BadgeButton)footerButtonLayout.findViewById(R.id.btnSTFZ0);
			TextView tvPipeLineZ0 = (TextView)footerButtonLayout.findViewById(R.id.tvPipeLineZ0);
			BadgeButton btnSF0	= (BadgeButton)footerButtonLayout.findViewById(R.id.btnSTF0);
			View btnSF1 = footerButtonLayout.findViewById(R.id.btnSTF1);
			btnSF1.setVisibility(View.GONE);
			
			TextView tvPipeLine1 = (TextView)footerButtonLayout.findViewById(R.id.tvPipeLine1);
			LinearLayout llSTF2 = (LinearLayout)footerButtonLayout.findViewById(R.id.llSTF2);
			BadgeButton btnSF2	= (BadgeButton)footerButtonLayout.findViewById(R.id.btnSTF2);
			
			// The waiting-join shortcut starts hidden and is shown only for the owner below.
			llSTFZ0.setVisibility(View.GONE);
			btnSTFZ0.setVisibility(View.GONE);
			tvPipeLineZ0.setVisibility(View.GONE);
			
			// Channel groups show no footer at all.
			if( _moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL ||
				_moimInfo.moimType == MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS ){
				footerButtonLayout.setVisibility(View.GONE);
				
			}
			else{
				// The owner gets forced withdrawal, member add and the waiting-join shortcut with
				// its count.
				if (_moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
					_groupViewType = 0;
					footerButtonLayout.setVisibility(View.VISIBLE);
					btnSF0.setTag("_deleteGroupMember");
					btnSF0.setText(getString(R.string.lb_moim_forcewithdraw));
					btnSF0.setOnClickListener(this);
					btnSF0.setVisibility(View.VISIBLE);
					tvPipeLine1.setVisibility(View.VISIBLE);
					llSTF2.setTag("_addGroupMemberSns");
					llSTF2.setOnClickListener(this);
					llSTF2.setVisibility(View.VISIBLE);
					btnSF2.setText(getString(R.string.lb_moim_memadd));
					
					llSTFZ0.setTag("_gotoWaitJoinMemberMgmt");
					llSTFZ0.setOnClickListener(this);
					btnSTFZ0.setText(getString(R.string.lb_wait_join_cnt, _moimInfo.reqMemberCnt));
					llSTFZ0.setVisibility(View.VISIBLE);
					btnSTFZ0.setVisibility(View.VISIBLE);
					tvPipeLineZ0.setVisibility(View.VISIBLE);
				} else if (_moimInfo.getOwnerUOPK() <= 0 ) {
					footerButtonLayout.setVisibility(View.VISIBLE);
					btnSF0.setTag("_requestAdmin");
					btnSF0.setText(getString(R.string.lb_profile_moimadmin_request));
					btnSF0.setOnClickListener(this);
					btnSF0.setVisibility(View.VISIBLE);
					if( _moimInfo.addmemType == 0 ) {
						
						tvPipeLine1.setVisibility(View.VISIBLE);
						llSTF2.setTag("_addGroupMemberSns");
						llSTF2.setOnClickListener(this);
						llSTF2.setVisibility(View.VISIBLE);
						btnSF2.setText(getString(R.string.lb_moim_memadd));
						
					}
					else{
						
						tvPipeLine1.setVisibility(View.GONE);
						llSTF2.setVisibility(View.GONE);
						
					}				
				} else {
					// A plain member sees only the add button, and only when addmemType is 0;
					// otherwise the footer is hidden.
					_groupViewType = 1;
					btnSF0.setVisibility(View.GONE);
					tvPipeLine1.setVisibility(View.GONE);
					if( _moimInfo.addmemType == 0 ) {
						footerButtonLayout.setVisibility(View.VISIBLE);
						btnSF0.setVisibility(View.GONE);
						tvPipeLine1.setVisibility(View.GONE);
						llSTF2.setTag("_addGroupMemberSns");
						llSTF2.setOnClickListener(this);
						llSTF2.setVisibility(View.VISIBLE);
						btnSF2.setText(getString(R.string.lb_moim_memadd));
					} else {
						footerButtonLayout.setVisibility(View.GONE);
					}
				}
			}
			// Loads the group's members for the list; same create-once, then swap-cursor handling
			// as the waiting-join branch.
			Cursor mDBCursor = MoimDBAdapter.getInstance(this)
					.fetchMembersInMoim(_moimInfo.getId(), 1);
			if (mAdapter == null) {
				mAdapter = new GroupMemberAdapter(
						this
						, R.layout.groupmember_item
						, mDBCursor
						, _execMode
						, this
						, null);
				if ( _moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()) {
					mAdapter.setShowCheckBox(true);
				}
	
				mAdapter.setMoimInfo(_moimInfo);
				mlist.setAdapter(mAdapter);
			} else {
				mAdapter.setMoimInfo(_moimInfo);
				mAdapter.changeCursor(mDBCursor);
				mAdapter.notifyDataSetChanged();
			}
			if ( mAdapter.getCount()==0 ) {
				mlist.setVisibility(View.INVISIBLE);
			} else {
				AndroidTools.setListViewHeightBasedOnChildren(mlist, true);
				mlist.setVisibility(View.VISIBLE);
			}
		}
	}
	
	// Shows the birthday on the button; the delete button is only visible when a birthday is set
	private void setBirth(String ezBirthFrom) {
		// Shows the birthday on the button when it has at least 6 characters; e.g. "19900101" is
		// shown with the delete button visible, while "" only hides the delete button and leaves
		// the button text as it was.
		Button btnBirth = (Button) findViewById(R.id.btnBirth);
		Button btnBirthDel = (Button) findViewById(R.id.btnBirthDel);
		
		if(ezBirthFrom != null && ezBirthFrom.length() >= 6) {
			btnBirth.setText(AndroidTools.getBirthdayDisplay(this, ezBirthFrom));
			btnBirthDel.setVisibility(View.VISIBLE);
		
		} else {
			btnBirthDel.setVisibility(View.INVISIBLE);
		}
	}
	 
	// Sets up the birthday picker and delete buttons
	private void initBirth() {
		
		// Wires the birthday button to a picker dialog and the delete button to clearing the
		// value.
		Button btnBirth = (Button) findViewById(R.id.btnBirth);
		Button btnBirthDel = (Button) findViewById(R.id.btnBirthDel);
		// The stored birthday seeds both the button text and the picker's initial value.
		_prevBirth = NMConfiguration.getInstance(this).getBirthday();
		setBirth(_prevBirth);
		
		btnBirth.setOnClickListener(new View.OnClickListener()
		         {
		           public void onClick(View v)
		           {
		        	 final CustomBirthdayPicker.Builder customBuilder = new CustomBirthdayPicker.Builder(SettingProfileActivity.this);
		        	 customBuilder.setMessage(getString(R.string.msg_birthday_set))
		                  .setPositiveButton(getString(R.string.lb_ok),
		                        new DialogInterface.OnClickListener() {
		                           public void onClick(DialogInterface dialog, int which) { 
		                        	   	dialog.dismiss();
		                        	   	// The picked value is shown, sent as profile mode "5" (hex
		                        	   	// of its bytes), and stored locally with the second
		                        	   	// argument true.
		                        	   	_prevBirth = ((CustomBirthdayPicker) dialog).getBirthday();
		                        	   	setBirth(_prevBirth);
		                        	   	DoAuthTasker ezTasker = new DoAuthTasker(SettingProfileActivity.this, SettingProfileActivity.this, true);
		                       			ezTasker.execute(Integer.toString(MoimRequest.IMODE_MOIM_SETPROFILE), "5", ByteUtils.toHexString(_prevBirth.getBytes()));
		                       			NMConfiguration.getInstance(SettingProfileActivity.this).setBirthday(_prevBirth, true);
		                           }
		                       })
		                       .setNegativeButton(getString(R.string.lb_cancel),
		                               new DialogInterface.OnClickListener() {
		                                  public void onClick(DialogInterface dialog, int which) {
		                                     dialog.cancel();
		                                  }
		                       });
		             
		             		CustomBirthdayPicker dialog = customBuilder.create();
		             		// The picker is pre-filled only when the stored value has at least 6
		             		// characters.
		             		if(_prevBirth != null && _prevBirth.length() >= 6) {
			             		dialog.setBirthday(_prevBirth);
		             		}
		             dialog.show();
		         }
		     });
		     btnBirthDel.setOnClickListener(new View.OnClickListener()
		     {
			   public void onClick(View v)
			   {
			  	  Button btnSetJob = (Button) findViewById(R.id.btnBirth);
			  	  // Deleting clears the text, hides the delete button and sends the same mode "5"
			  	  // request with an empty value.
			  	  btnSetJob.setText("");
			  	  v.setVisibility(View.INVISIBLE);
			  	  
			  	  _prevBirth = "";
			  	  setBirth(_prevBirth);
			  	  DoAuthTasker ezTasker = new DoAuthTasker(SettingProfileActivity.this, SettingProfileActivity.this, true);
     			  ezTasker.execute(Integer.toString(MoimRequest.IMODE_MOIM_SETPROFILE), "5", ByteUtils.toHexString(_prevBirth.getBytes()));
     			  NMConfiguration.getInstance(SettingProfileActivity.this).setBirthday(_prevBirth, true);
			   }
		     });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Registers again as refresh listener, because a child instance of this activity (member
        // or waiting-join screen) registers itself in its own onCreate.
        if (_moimInfo != null)
            NMConfiguration.getInstance(this).setRefreshListener(this);

        Log.d("setting", "onActivityResult:request:" + requestCode + " result:" + resultCode);

        if (requestCode == PICK_FROM_SECKEY_STORE_DIR) {
            // 보안키 내보내기 - 디렉토리 선택 결과 처리
            if (resultCode == RESULT_OK) {
                // The file browser returns the chosen directory; the file name is the group title
                // with spaces turned into underscores plus ".nms", e.g. directory "/keys" and
                // title "My Group" give "/keys/My_Group.nms".
                String savePath = intent.getStringExtra("com.syravio.androidfilebrowser.directoryPathRet");
                // 디렉토리를 선택하고 파일명을 결정한다.
                savePath += File.separator + _moimInfo.getTitle().replaceAll(" ", "_") + ".nms";

                // Any exception from the export is shown in the failure dialog with its message
                // appended.
                try {
                    boolean seckeyout = MoimTools.exportMoimSecureKeys(this,
                            NMConfiguration.getInstance(this).getUOPK(), _moimInfo.getGPK(), _moimInfo.getId(), savePath);

                    if (seckeyout)
                        showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.lb_common_export_sucess));
                    else
                        showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.lb_common_export_fail));
                } catch (Exception e) {
                    showCustomDialog(DIALOG_ID_MSGVIEW,
                            getString(R.string.lb_common_export_fail) + "(" + e.getMessage() + ")");
                }
            }
        } else if (requestCode == PICK_FROM_SECKEY_FILE) {
            // 보안키 가져오기 - 파일 선택 후 _execMode 구분하여 처리
            if (resultCode == RESULT_OK) {
                // Only a selection of exactly one file is imported; any other count does nothing.
                ArrayList<String> afp = intent.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
                if (afp != null && afp.size() == 1) {
                    String filePath = afp.get(0);
                    try {
                        boolean seckeyout = MoimTools.importMoimSecureKeys(this,
                                NMConfiguration.getInstance(this).getUOPK(), _moimInfo.getGPK(), _moimInfo.getId(),
                                filePath);

                        if (seckeyout) {
                            // Reloads the group so getLastSecKeyItem reflects the imported key,
                            // then enables the export button of the current mode.
                            _moimInfo = MoimDataManager.getInstance(this).getMoimInfo(_moimInfo.getGPK());
                            if (_execMode == EXEC_GROUP_MGMT_INFO) {
                                // 모임설정 버튼 찾아 활성화
                                MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
                                if (tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null
                                        && tempMoimSecKeysItem.getSecretKey().length > 1) {
                                    Button btnseckeyout = (Button) findViewById(R.id.btnseckeyout);
                                    btnseckeyout.setOnClickListener(this);
                                    btnseckeyout.setEnabled(true);
                                }
                            } else if (_execMode == EXEC_GROUP_MGMT_VIEW) {
                                // 구성원 버튼 찾아 활성화
                                MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
                                if (tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null
                                        && tempMoimSecKeysItem.getSecretKey().length > 1) {
                                    Button btn_member_seckeyout = (Button) findViewById(R.id.btn_member_seckeyout);
                                    btn_member_seckeyout.setOnClickListener(this);
                                    btn_member_seckeyout.setEnabled(true);
                                }
                            }

                            showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.lb_common_import_sucess));
                            // Tells the group list fragment to refresh after a successful import.
                            if (MoimListFragment.getInstance() != null)
                                MoimListFragment.getInstance().refreshUI(1);
                        } else
                            showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.lb_common_import_fail));
                    } catch (Exception e) {
                        showCustomDialog(DIALOG_ID_MSGVIEW,
                                getString(R.string.lb_common_import_fail) + "(" + e.getMessage() + ")");
                    }
                }
            }
        }
        // WIFI 설정 화면 종료시 확인
        else if (requestCode == REQUEST_WIFI_SELECT) {
            // The WiFi picker returns a tag string; its first entry gives the SSID at [0][0] and
            // the BSSID at [0][1], stored as the checkbox's MAC and SSID tags.
            CheckBox cbAddWifiInfo = (CheckBox) findViewById(R.id.cbAddWifiInfo);
            TextView tvAddWifiInfo = (TextView) findViewById(R.id.tvAddWifiInfo);
            if (resultCode == RESULT_OK) {
                String tempWifiSsid = null;
                String tempWifiBSsid = null;

                // Any parse error leaves both values null and is handled like an empty selection
                // below.
                try {
                    String[][] arrWifiTags = BoardItem.parseStringToWifiTagsArray(intent.getStringExtra("_wifiTags"));
                    tempWifiSsid = arrWifiTags[0][0];
                    tempWifiBSsid = arrWifiTags[0][1];
                } catch (Exception e) {
                }

                // Without both values the box is unchecked and its tags and label are cleared.
                if (tempWifiSsid == null || tempWifiBSsid == null) {
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, null);
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, null);
                    cbAddWifiInfo.setChecked(false);
                    tvAddWifiInfo.setText(R.string.lb_wifi_info_add);
                } else {
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey0, tempWifiBSsid);
                    cbAddWifiInfo.setTag(R.id.NearBig_TagKey1, tempWifiSsid);
                    tvAddWifiInfo.setText(getString(R.string.lb_wifi_info_add) + "(" + tempWifiSsid + ")");
                }
            } else {
                // Cancelling unchecks the box; its listener then clears the tags and resets the
                // label.
                cbAddWifiInfo.setChecked(false);
            }
        }
        else if (requestCode == INVITE_GROUP_MEMBER || requestCode == GOTO_MEMBER_MGMT || requestCode == GOTO_WATIJOINMEMBER_MGMT) {
            // Child screens may have changed members or invitations, so the group is reloaded from
            // storage.
            refreshMoimInfo(true);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Result of SettingProfileSetActivity: the tag names the edited field and value is the
            // new text.
            String tag = intent.getStringExtra("tag");
            String value = intent.getStringExtra("value");

            // 이름이나 메시지 네트워크 전송
            if (_moimInfo != null) {
                // 모임설정
                String mode = "1";
                // Group edits update the local Moim row first and then send CHANGEINFO with a
                // mode: 4 member-add rule, 1 title, any other tag 2 notice.
                if (tag.equals("group_addmemtype")) {
                    mode = "4";
                    ContentValues upValues = new ContentValues();
                    upValues.put("addmemtype", Integer.valueOf(ToolTip.getIntValue(value)));
                    MoimDBAdapter.getInstance(this).updateAnyTable("Moim", "_id=" + _moimInfo.getId(), null, upValues);
                } else if (tag.equals("group_title")) {
                    mode = "1";
                    EditText etT = (EditText) findViewById(R.id.ed_phonenum);
                    etT.setText(value);
                    ContentValues upValues = new ContentValues();
                    upValues.put("title", value);
                    MoimDBAdapter.getInstance(this).updateAnyTable("Moim", "_id=" + _moimInfo.getId(), null, upValues);
                } else {
                    mode = "2";
                    EditText etM = (EditText) findViewById(R.id.et_message);
                    etM.setText(value);
                    ContentValues upValues = new ContentValues();
                    upValues.put("description", value);
                    MoimDBAdapter.getInstance(this).updateAnyTable("Moim", "_id=" + _moimInfo.getId(), null, upValues);
                }

                // The changed value is sent as hex of its bytes, like every text value this screen
                // sends.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            Integer.toString(MoimRequest.IMODE_MOIM_CHANGEINFO), _moimInfo.getGPK(), mode,
                            ByteUtils.toHexString(value.getBytes()));
                else
                    new DoMoimNetWorker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_CHANGEINFO),
                            _moimInfo.getGPK(), mode, ByteUtils.toHexString(value.getBytes()));
            } else {
                // profile
                String mode = "1";
                // Personal edits: "smalltalk" sends mode "2", any other tag is the name with mode
                // "1"; each is stored in NMConfiguration and the config table before DoAuthTasker
                // sends it.
                NMConfiguration conf = NMConfiguration.getInstance(this);
                if (tag.equals("smalltalk")) {
                    mode = "2";
                    EditText etM = (EditText) findViewById(R.id.et_message);
                    etM.setText(value);
                    conf.setSmallTalk(value);
                    ContentValues upValues = new ContentValues();
                    upValues.put("smallTalk", value);
                    MoimDBAdapter.getInstance(this).updateConfigData(conf.getVersion(), upValues);
                } else {
                    EditText etN = (EditText) findViewById(R.id.et_name);
                    etN.setText(value);
                    conf.setUserName(value);
                    ContentValues upValues = new ContentValues();
                    upValues.put("userName", value);
                    MoimDBAdapter.getInstance(this).updateConfigData(conf.getVersion(), upValues);
                }
                new DoAuthTasker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_SETPROFILE), mode,
                        ByteUtils.toHexString(value.getBytes()));
            }
        } else if ((requestCode == PICK_FROM_CAMERA
                || requestCode == PICK_FROM_ALBUM) && resultCode == RESULT_OK) {
            boolean bExistImage = false;

            // For the camera the file at mImageCaptureUri is checked first, and the last captured
            // image is used when the field is null or the file does not exist.
            if (requestCode == PICK_FROM_CAMERA) {
                // 카메라 - 촬영 파일 존재 및 last uri 조회
                if (mImageCaptureUri != null)
                    bExistImage = (new File(mImageCaptureUri.getPath())).exists();

                if (!bExistImage) {
                    mImageCaptureUri = AndroidTools.getLastCapturedUri(this);
                    bExistImage = (new File(mImageCaptureUri.getPath())).exists();
                }
            } else {
                // gallery
                if (intent == null)
                    return;

                // The gallery returns a content URI; its file path is read from the MediaStore
                // DATA column of the first row.
                mImageCaptureUri = intent.getData();

                String[] proj = { MediaStore.Images.Media.DATA };
                Cursor actualimagecursor = getContentResolver().query(mImageCaptureUri, proj, null, null, null);

                int actual_image_column_index = actualimagecursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                actualimagecursor.moveToFirst();
                String img_path = actualimagecursor.getString(actual_image_column_index);

                actualimagecursor.close();
                File imgFile = new File(img_path);
                bExistImage = imgFile.exists();
                // The URI is replaced with a file URI for the resolved path, which the crop intent
                // reads as its source.
                mImageCaptureUri = Uri.fromFile(imgFile);
            }

            /**
             * CROP 화면 활성
             */
            if (bExistImage) {
                // The crop screen reads the picked image from "image-path" and writes the result
                // to "save-path".
                Intent intentCrop = new Intent(this, CropImage.class);
                intentCrop.putExtra("image-path", mImageCaptureUri.getPath());

                try {
                    String url = "myprofile";
                    // The crop result goes to a fixed "myprofile" file in external storage;
                    // mImageCaptureUri then points at it, which is what the CROP_FROM_FILE branch
                    // uploads.
                    File saveFile = new File(Environment.getExternalStorageDirectory(), url);
                    saveFile.createNewFile();
                    mImageCaptureUri = Uri.fromFile(saveFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                intentCrop.putExtra("save-path", mImageCaptureUri.getPath());

                /**
                 * CROP 화면에서 640 x 640으로 자른다.
                 */
                intentCrop.putExtra("outputX", 640);
                // A 1:1 aspect with scaling gives a square 640 x 640 result.
                intentCrop.putExtra("outputY", 640);
                intentCrop.putExtra("aspectX", 1);
                intentCrop.putExtra("aspectY", 1);
                intentCrop.putExtra("scale", true);
                intentCrop.putExtra("scaleUpIfNeeded", true);
                intentCrop.putExtra("cropMode", 2);
                startActivityForResult(intentCrop, CROP_FROM_FILE);

            }
        }
        // Album선택
        else if (requestCode == PICK_FROM_PPSIMAGE && resultCode == RESULT_OK) {
            // EzImagePickerNet returns a path; only a network URL is loaded, anything else is
            // ignored.
            String imgUrl = intent.getStringExtra("ezgallery.return.paths");
            final ImageView iv = (ImageView) findViewById(R.id.iv_profile);

            if (imgUrl != null && URLUtil.isNetworkUrl(imgUrl)) {

                // byte 형태로 불러오기
                Glide.with(this).load(imgUrl).asBitmap().toBytes(Bitmap.CompressFormat.JPEG, 90)
                        .animate(R.anim.fade_in).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(new SimpleTarget<byte[]>(1024, 1024) {

                                  @Override
                                  public void onResourceReady(byte[] inByte, GlideAnimation anim) {
                                      if (anim != null && anim instanceof Animatable)
                                          ((Animatable) anim).start();

                                      // byte 형태의 이미지를 bitmap으로
                                      Bitmap bitmap = BitmapFactory.decodeByteArray(inByte, 0, inByte.length);
                                      // target bitmap 설정
                                      setImage(iv, bitmap);
                                  }
                              }
                        );

            }
        }
        // CROP 결과
        else if (requestCode == CROP_FROM_FILE && resultCode == RESULT_OK) {
            try {
                // Uploads the cropped file; errors are only logged.
                setProfilePhoto(mImageCaptureUri, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 초대할 멤버 선택 결과
        else if (resultCode == RESULT_OK
                && (requestCode == MOIM_VIEW_ADDMEMBER || requestCode == MOIM_VIEW_ADDMEMBER_CL)) {
            // Call-log results are "name:phone" strings; each is split on ":" and resolved through
            // getMember, e.g. "A:123" gives name "A" and phone "123".
            if (requestCode == MOIM_VIEW_ADDMEMBER_CL) {
                addMemberList = new ArrayList<BaseMember>();
                ArrayList<String> newItems = intent.getStringArrayListExtra("_retVal");
                for (int i = 0; i < newItems.size(); i++) {
                    String[] namephone = newItems.get(i).split(":");
                    BaseMember bm = getMember(namephone[0], namephone[1]);
                    if (bm != null)
                        addMemberList.add(bm);
                }
            } else {
                // Address-book, friend and manual-input results already carry BaseMember objects.
                addMemberList = intent.getParcelableArrayListExtra("_selItems");
            }

            StringBuilder sb = new StringBuilder();
            // An empty or null selection sends nothing.
            if (addMemberList != null && addMemberList.size() > 0) {
                int count = 0;

                // 이미 회원검색
                _progressDlg = new ProgressDialog(this);
                _progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                _progressDlg.setMessage(getString(R.string.msg_common_member_checking));
                _progressDlg.setIndeterminate(false);
                _progressDlg.show();

                // The unregistered list is reused across adds and emptied first, so the invite
                // dialog only sees this add's members.
                if (addedMemberNotRegister == null)
                    addedMemberNotRegister = new ArrayList<BaseMember>();
                else
                    addedMemberNotRegister.clear();

                StringBuilder sbTargetSecret = new StringBuilder();
                long curNows4Sec = System.currentTimeMillis() / 1000;
                MoimSecKeysItem tempMoimSecKeysItem = null;

                // A secret group needs a key of more than 1 byte before anyone can be invited;
                // otherwise the add stops with an error.
                if ("Y".equals(_moimInfo.isSecret)) {
                    // 모임키 검사 - 없으면 초대 불가 처리
                    tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
                    if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null
                            || tempMoimSecKeysItem.getSecretKey().length <= 1) {
                        _progressDlg.dismiss();
                        showCustomDialog(DIALOG_ID_MSGVIEW,
                                getString(R.string.msg_error_notexist_secretkey_groupinvite));
                        return;
                    }
                }

                // 회원검증
                MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
                BaseMember member = null;
                // Members already in the group are removed; i-- compensates for the shift, so for
                // [a, b, c] with b present, c is still visited next.
                for (int i = 0; i < addMemberList.size(); i++) {
                    member = addMemberList.get(i);
                    if (dba.isMoimMember(_moimInfo.getId(), member.getId())) {
                        addMemberList.remove(i--);
                        continue;
                    }

                    // Entries are "phone;hexName" joined by "%", with no separator before the
                    // first; count counts only the members kept.
                    if (count++ > 0)
                        sb.append("%");
                    sb.append(member.getPhoneNum()).append(";")
                            .append(ByteUtils.toHexString(member.getName().getBytes()));

                    // Members with UOPK <= 0 are collected for the SMS invite; registered members
                    // with an unexpired key in a secret group get the group key encrypted for them
                    // as "UOPK;encKey;version%".
                    if (member.getUOPK() <= 0)
                        addedMemberNotRegister.add(member);
                    else if ("Y".equals(_moimInfo.isSecret) && tempMoimSecKeysItem != null
                            && tempMoimSecKeysItem.getSecretKey() != null && member._keyExpire > curNows4Sec
                            && member._secureKey != null) {
                        // 회원의 보안키가 유효할 때만 모임키를 미리 암호화하여 전달 문자열을 만든다
                        String moimEncKey = RSATools.encodeMoimKey4Member(member._secureKey, member._keyExpire,
                                tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
                        if (moimEncKey != null)
                            sbTargetSecret.append(member.getUOPK()).append(";")
                                    .append(moimEncKey).append(";")
                                    .append(tempMoimSecKeysItem.getSecretKeyVer()).append("%");
                    }
                }

                // The group may hold at most 500 members: 498 existing plus 3 new gives 501 and is
                // refused, plus 2 gives 500 and is sent.
                if (_moimInfo.getMemberCount() + count > 500) {
                    _progressDlg.dismiss();
                    AndroidTools.showCustomDialog(this, 9001,
                            getString(R.string.msg_moim_maxuser, 500));
                } else {
                    String members = sb.toString();

                    // ADD_MEMBER carries the member list, flag "0" and the encrypted-key list;
                    // re-invitation from onClick sends flag "1" instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER), _moimInfo.getGPK(), members, "0",
                                sbTargetSecret.toString());
                    else
                        new DoMoimNetWorker(this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER),
                                _moimInfo.getGPK(), members, "0", sbTargetSecret.toString());
                }
            }
        } else if (requestCode == PICK_FROM_MAP) {
            if (resultCode == RESULT_OK) {
                // The map returns coordinates (999 when absent) and a place name, shown under the
                // checkbox.
                _tempLatitude = intent.getDoubleExtra("_selectLatitude", 999);
                _tempLongitude = intent.getDoubleExtra("_selectLongitude", 999);
                _tempLocName = intent.getStringExtra("_selectLocName");
                findViewById(R.id.tvShareLocation).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvShareLocation)).setText(_tempLocName);
            } else {
                // 위치 선택 취소의 경우 위치 추가 Check 해제
                if (_tempLatitude > 200) {
                    ((CheckBox) findViewById(R.id.cbShareLocation)).setChecked(false);
                    // Cancelling while no location was chosen (latitude still above 200) unchecks
                    // the box and resets the values; an earlier location stays checked and kept.
                    _tempLatitude = 999;
                    _tempLongitude = 999;
                    _tempLocName = "";
                }
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only the contacts request (60001) is acted on; with both contact permissions granted,
        // AppPermissionUtil.sendIntentCheckAddrbook is called.
        if (requestCode == 60001) {

            boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this,
                    Manifest.permission.WRITE_CONTACTS);

            boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS);

            if (bWRITE_CONTACTS && bREAD_CONTACTS) {
                AppPermissionUtil.sendIntentCheckAddrbook(this);
            }
        }
    }


	@Override
	public void onClick(View v) {
		// Import needs both storage permissions; missing ones are requested with code 0, which
		// onRequestPermissionsResult ignores, so the user taps again after granting.
		if (v.getId() == R.id.btnseckeyin || v.getId() == R.id.btn_member_seckeyin) {
			// 보안키 파일 선택
			boolean bALBUM_LOAD = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean bALBUM_SAVE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if ( bALBUM_LOAD && bALBUM_SAVE) {
				// Single-file selection with the key-file filter value; the result arrives under
				// PICK_FROM_SECKEY_FILE.
				Intent fileIntent = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
				fileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				fileIntent.putExtra("_execMode", _execMode);
				fileIntent.putExtra("com.syravio.androidfilebrowser.selectType", 0);
				fileIntent.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 100001);
				fileIntent.putExtra("com.syravio.androidfilebrowser.multiSelectType", 1);
				startActivityForResult(fileIntent, PICK_FROM_SECKEY_FILE);
			} else {
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if (!bALBUM_LOAD) {
					arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				if (!bALBUM_SAVE) {
					arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
			}
		} else if (v.getId() == R.id.btnseckeyout || v.getId() == R.id.btn_member_seckeyout) {
			// 보안키 저장 폴더 선택
			boolean bALBUM_LOAD = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean bALBUM_SAVE = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if ( bALBUM_LOAD && bALBUM_SAVE) {
				// Directory selection for export; the result arrives under
				// PICK_FROM_SECKEY_STORE_DIR.
				Intent fileIntent = new Intent("com.syravio.androidfilebrowser.SELECT_DIRECTORY_ACTION", null, this, FileBrowserActivity.class);
				fileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				fileIntent.putExtra("_execMode", _execMode);
				fileIntent.putExtra("com.syravio.androidfilebrowser.selectType", 0);
				fileIntent.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 100000);
				startActivityForResult(fileIntent, PICK_FROM_SECKEY_STORE_DIR);
			} else {
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if (!bALBUM_LOAD) {
					arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
				}
				if (!bALBUM_SAVE) {
					arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				}
				AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
			}
		} else if (v.getId() == R.id.ctbar_btnright) {

			if (_execMode == EXEC_GROUP_MGMT_INFO) {
				// Done is disabled against a second submit and re-enabled on every validation
				// failure, on zero changes, and by refreshMoimInfo and updateUI.
				findViewById(R.id.ctbar_btnright).setEnabled(false);
				// 변경된 모임정보 설정한다.
				String title = ((EditText) findViewById(R.id.etGroupTitle)).getText().toString();

				// 그룹이름중복체크
				if (title.length() == 0) {
					// An empty title is refused.
					String message = getString(R.string.lb_newmoim_msg);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					findViewById(R.id.ctbar_btnright).setEnabled(true);
					return;
				} else if (!title.equals(_moimInfo.getTitle())) {
					// A changed title must not match an existing group title; an unchanged title
					// skips this check.
					if (MoimDBAdapter.getInstance(this).isExistMoim(title)) {
						String message = getString(R.string.lb_newmoim_existsametitle);
						Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
						findViewById(R.id.ctbar_btnright).setEnabled(true);
						return;
					}
				}

				if (((CheckBox) findViewById(R.id.cbIsSearch)).isChecked()) {
					if (!((CheckBox) findViewById(R.id.cbAutoConfirm)).isChecked()) {
						if (((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
							String sCheckPassWd = ((EditText) findViewById(R.id.etSharePass)).getText().toString();
							// With search on, auto-confirm off and password join chosen, the
							// trimmed password must be 4 to 32 characters: "abc" fails, " abcd "
							// passes.
							if (sCheckPassWd.trim().length() < 4 || sCheckPassWd.trim().length() > 32) {
								Toast.makeText(this, getString(R.string.msg_groupjoin_error_input_pw), Toast.LENGTH_SHORT).show();
								findViewById(R.id.ctbar_btnright).setEnabled(true);
								return;
							}

						}
					}

				}

				String memo = ((EditText) findViewById(R.id.et_message)).getText().toString();

				// Parallel lists: each change adds a field code to chgMode and its hex-encoded
				// value at the same index in chgValue.
				ArrayList<String> chgMode = new ArrayList<String>();
				ArrayList<String> chgValue = new ArrayList<String>();

				// Code 1 carries the title and code 2 the notice, each sent only when it differs
				// from the stored value.
				if (!_moimInfo.getTitle().equals(title)) {
					chgMode.add("1");
					chgValue.add(ByteUtils.toHexString(title.getBytes()));
				}

				if (!_moimInfo.getMemo().equals(memo)) {
					chgMode.add("2");
					chgValue.add(ByteUtils.toHexString(memo.getBytes()));
				}

				// Location uses code 9 for the on/off flag, 10 for "lat;lng" and 11 for the place
				// name; turning it on sends all three, moving it sends 10 and 11, e.g.
				// "37.5;127.0".
				if (((CheckBox) findViewById(R.id.cbShareLocation)).isChecked()) {
					if (_moimInfo.hasGPS == 0) {
						chgMode.add("9");
						chgValue.add(ByteUtils.toHexString("1".getBytes()));
						chgMode.add("10");
						chgValue.add(ByteUtils.toHexString((_tempLatitude + ";" + _tempLongitude).getBytes()));
						chgMode.add("11");
						chgValue.add(ByteUtils.toHexString(_tempLocName.getBytes()));
					} else if (_moimInfo.latitude != _tempLatitude || _moimInfo.longitude != _tempLongitude) {
						chgMode.add("10");
						chgValue.add(ByteUtils.toHexString((_tempLatitude + ";" + _tempLongitude).getBytes()));
						chgMode.add("11");
						chgValue.add(ByteUtils.toHexString(_tempLocName.getBytes()));
					}
				} else {
					// 체크해제된 경우는 위치정보를 지운다
					if (_moimInfo.hasGPS == 1) {
						// Turning location off sends flag "0", "999;999" and an empty name.
						chgMode.add("9");
						chgValue.add(ByteUtils.toHexString("0".getBytes()));
						chgMode.add("10");
						chgValue.add(ByteUtils.toHexString("999;999".getBytes()));
						chgMode.add("11");
						chgValue.add(ByteUtils.toHexString("".getBytes()));
					}
				}

				// 멤버추가허용정보 변경
				if (((CheckBox) findViewById(R.id.cbAddmemType)).isChecked()) {
					// Code 4 carries the member-add rule, 1 when checked and 0 when not, sent only
					// when it changed.
					if (_moimInfo.addmemType != 1) {
						chgMode.add("4");
						chgValue.add(ByteUtils.toHexString("1".getBytes()));
					}
				} else {
					if (_moimInfo.addmemType != 0) {
						chgMode.add("4");
						chgValue.add(ByteUtils.toHexString("0".getBytes()));
					}
				}

				// wifi 정보를 저장
				Object tempWifiMac = ((CheckBox) findViewById(R.id.cbAddWifiInfo)).getTag(R.id.NearBig_TagKey0);
				// An absent tag counts as "", so a stored null MAC also differs from "" and sends
				// code 13 with an empty value.
				String strWifiMac = "";
				if (tempWifiMac != null && tempWifiMac instanceof String)
					strWifiMac = (String) tempWifiMac;
				if (!strWifiMac.equals(_moimInfo.wifiMac)) {
					// Code 13 carries the MAC and code 12 below the SSID.
					chgMode.add("13");
					chgValue.add(ByteUtils.toHexString(strWifiMac.getBytes()));
				}

				Object tempWifiSsid = ((CheckBox) findViewById(R.id.cbAddWifiInfo)).getTag(R.id.NearBig_TagKey1);
				String strWifiSsid = "";
				if (tempWifiSsid != null && tempWifiSsid instanceof String)
					strWifiSsid = (String) tempWifiSsid;
				if (!strWifiSsid.equals(_moimInfo.wifiSsid)) {
					chgMode.add("12");
					chgValue.add(ByteUtils.toHexString(strWifiSsid.getBytes()));
				}

				// isSearch //모임찾기 가능 여부. 값 : [0,1]
				// shareJoinType //공유자 가입 방식. 값: [1,2,3]
				// 1 : 공유자 승인 2 : 암호인증 3 : 자동 승인
				if (((CheckBox) findViewById(R.id.cbIsSearch)).isChecked()) {
					// Code 5 carries the search flag, sent only when it changed.
					if (_moimInfo.allowSearch != 1) {
						chgMode.add("5");
						chgValue.add(ByteUtils.toHexString("1".getBytes()));
					}

					// 자동승인
					if (((CheckBox) findViewById(R.id.cbAutoConfirm)).isChecked()) {
						// Switching to auto-confirm sends code 6 with "3"; leaving password join
						// (type 2) also clears password (7) and hint (8).
						if (_moimInfo.shareJoinType != 3) {
							chgMode.add("6");
							chgValue.add(ByteUtils.toHexString("3".getBytes()));
							if (_moimInfo.shareJoinType == 2) {
								chgMode.add("7");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
								chgMode.add("8");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
							}
						}
					} // 암호인증
					else if (((CheckBox) findViewById(R.id.cbSearchJoinType)).isChecked()) {
						// Switching to password join sends 6, 7 and 8 together; staying on it
						// sends 7 or 8 only for a changed password or hint.
						if (_moimInfo.shareJoinType != 2) {
							chgMode.add("6");
							chgValue.add(ByteUtils.toHexString("2".getBytes()));
							chgMode.add("7");
							chgValue.add(ByteUtils.toHexString(((EditText) findViewById(R.id.etSharePass)).getText().toString().getBytes()));
							chgMode.add("8");
							chgValue.add(ByteUtils.toHexString(((EditText) findViewById(R.id.etSharePassHint)).getText().toString().getBytes()));
						} else {
							// 암호/힌트만 변경된 경우
							if (!((EditText) findViewById(R.id.etSharePass)).getText().toString().equals(_moimInfo.sharePassword)) {
								chgMode.add("7");
								chgValue.add(ByteUtils.toHexString(((EditText) findViewById(R.id.etSharePass)).getText().toString().getBytes()));
							}
							if (!((EditText) findViewById(R.id.etSharePassHint)).getText().toString().equals(_moimInfo.sharePasswordHint)) {
								chgMode.add("8");
								chgValue.add(ByteUtils.toHexString(((EditText) findViewById(R.id.etSharePassHint)).getText().toString().getBytes()));
							}
						} // 공유자승인
					} else {
						// Neither box checked means approval join, type 1, with the same clearing
						// when leaving type 2.
						if (_moimInfo.shareJoinType != 1) {
							chgMode.add("6");
							chgValue.add(ByteUtils.toHexString("1".getBytes()));
							if (_moimInfo.shareJoinType == 2) {
								chgMode.add("7");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
								chgMode.add("8");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
							}
						}
					}
				} else {
					// Turning search off also returns the join type to 1, clearing password and
					// hint when it was 2.
					if (_moimInfo.allowSearch != 0) {
						chgMode.add("5");
						chgValue.add(ByteUtils.toHexString("0".getBytes()));
						if (_moimInfo.shareJoinType != 1) {
							chgMode.add("6");
							chgValue.add(ByteUtils.toHexString("1".getBytes()));
							if (_moimInfo.shareJoinType == 2) {
								chgMode.add("7");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
								chgMode.add("8");
								chgValue.add(ByteUtils.toHexString("".getBytes()));
							}
						}
					}
				}

				// Without a network only a dialog is shown.
				if (!NetUtils.isNetworkAvailable(this)) {
					AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_checknetwork));
				} else {
					// At most 12 changes can be collected (title, notice, three location, rule,
					// two WiFi, four search), so every reachable count has a case; 0 falls to
					// default.
					int chgCnt = chgMode.size();
					int tempIdx = 0;

					DoMoimNetWorker moimWorker = new DoMoimNetWorker(this, this, true);

					// Set before sending so the CHANGEINFO result closes the screen on success.
					_moimInfoChangeAfterClose = true;

					// 변경항목마다 (항목코드, 값) 쌍을 순서대로 전달한다.
					switch (chgCnt) {
					case 1:
						// Array initializers are evaluated left to right, so chgMode.get(tempIdx)
						// reads each index before chgValue.get(tempIdx++) advances it; one change
						// gives [105, gpk, mode0, value0]. The same literal 105 is the request
						// type in every case.
						int currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 2:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 3:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 4:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 5:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 6:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 7:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 8:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 9:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 10:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker
									.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 11:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker
									.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
											chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 12:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					case 13:
						currenctProtocol = 105;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							moimWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						} else {
							moimWorker.execute(new String[] { Integer.toString(currenctProtocol), _moimInfo.getGPK(), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++),
									chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++), chgMode.get(tempIdx), chgValue.get(tempIdx++) });
						}
						break;
					default:
						// No changes: nothing is sent, the flag is reset, Done is re-enabled and
						// the screen refreshed.
						_moimInfoChangeAfterClose = false;
						findViewById(R.id.ctbar_btnright).setEnabled(true);
						refreshMoimInfo(false);
						break;
					}

				}
			}
		} else if (v.getId() == R.id.llSTF2) {
			// ..모임멤버 추가
			if ("_addGroupMember".equals(v.getTag())) {
				// Offers four sources: address book, manual input, friends, call log.
				new AlertDialog.Builder(this).setItems(new String[] { getString(R.string.lb_fromoemaddrbook), getString(R.string.lb_common_directinput), getString(R.string.lb_targetshare_friends),
						getString(R.string.lb_cens_spa_callrecord) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Contact permissions are checked once for all four choices.
						boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.WRITE_CONTACTS);
						boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.READ_CONTACTS);

						switch (whichButton) {
						// 연락처에서 불러오기
						case 0:
							// The address book requires both contact permissions; otherwise they
							// are requested with 60001.
							if (bWRITE_CONTACTS && bREAD_CONTACTS) {
								Intent it = new Intent(SettingProfileActivity.this, AddrbookSelectActivity.class);
								it.putExtra("_execMode", EXEC_ADDRS_ADDMOIMUSER_A);
								it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								it.putExtra("_title", getString(R.string.lb_moim_memadd));
								it.putExtra("moimID", _moimInfo.getId());
								it.putExtra("_isGroupViewFirst", false);
								startActivityForResult(it, MOIM_VIEW_ADDMEMBER);
							} else {
								ArrayList<String> arrReqPermission = new ArrayList<String>();
								if (!bWRITE_CONTACTS) {
									arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
								}
								if (!bREAD_CONTACTS) {
									arrReqPermission.add(Manifest.permission.READ_CONTACTS);
								}
								AppPermissionUtil.requestPermission(SettingProfileActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
							}
							break;
						// 수기로 입력
						case 1:
							// The input view is kept in a field so the positive-button handler can
							// read its fields.
							mDlgViewInput = getLayoutInflater().inflate(R.layout.moim_meminput_dlgview, null);
							CustomDialog.Builder customBuilder = new CustomDialog.Builder(SettingProfileActivity.this);
							// The hint about adding to the address book is shown only when contact
							// permissions are granted, since getMember writes a contact only then.
							customBuilder.setTitle(R.string.lb_common_directinput).setMessage(bWRITE_CONTACTS && bREAD_CONTACTS ? getString(R.string.lb_input_comment_addr) : null).setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									EditText edName = (EditText) mDlgViewInput.findViewById(R.id.edtMembName);
									EditText edPhone = (EditText) mDlgViewInput.findViewById(R.id.edtMembPhone);
									// 이름입력확인
									String name = edName.getText().toString();
									String phone = edPhone.getText().toString();

									// Checks in order: name present, phone present, and not the
									// user's own number.
									if (name.length() == 0) {
										String message = getString(R.string.lb_input_name_req);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else if (phone.length() == 0) {
										String message = getString(R.string.lb_input_phone_req);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else if (NMConfiguration.getInstance(SettingProfileActivity.this).getPhoneNum().equals(phone)) {
										String message = getString(R.string.lb_input_errmsg_4);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else {
										dialog.dismiss();
										edName.setText("");
										edPhone.setText("");
										edName.requestFocus();
										// getMember finds or creates the local member; the
										// single-item list then goes through the normal add path
										// by calling onActivityResult with code 4.
										BaseMember bm = getMember(name, phone);
										if (bm != null) {
											ArrayList<BaseMember> addrItems = new ArrayList<BaseMember>();
											addrItems.add(bm);
											Intent data = new Intent();
											data.putExtra("_selItems", addrItems);
											onActivityResult(4, RESULT_OK, data);
										} else {
											String message = getString(R.string.lb_input_errmsg_5);
											Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
										}
									}
								}
							}).setContentView(mDlgViewInput).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							Dialog dlgInput = customBuilder.create();
							dlgInput.show();
							break;
						// 공유자에서 선택
						case 2:
							// Friends selection needs no permission check.
							Intent it = new Intent(SettingProfileActivity.this, AddrbookSelectActivity.class);
							it.putExtra("_execMode", EXEC_ADDRS_NEWMOIMUSER_F);
							it.putExtra("_title", getString(R.string.lb_moim_memadd));
							it.putExtra("moimID", _moimInfo.getId());
							startActivityForResult(it, MOIM_VIEW_ADDMEMBER);
							break;
						// 통화기록에서 선택
						case 3:
							// The call log requires both contact permissions as well.
							if (bWRITE_CONTACTS && bREAD_CONTACTS) {
								it = new Intent(SettingProfileActivity.this, CallLogSelectActivity.class);
								startActivityForResult(it, MOIM_VIEW_ADDMEMBER_CL);
							} else {
								ArrayList<String> arrReqPermission = new ArrayList<String>();
								if (!bWRITE_CONTACTS) {
									arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
								}
								if (!bREAD_CONTACTS) {
									arrReqPermission.add(Manifest.permission.READ_CONTACTS);
								}
								AppPermissionUtil.requestPermission(SettingProfileActivity.this, null, arrReqPermission.toArray(new String[0]),
										60001);
							}
							break;
						default:
							break;
						}
					}
				}).create().show();

			} // ..SNS로 멤버 초대
			else if ("_addGroupMemberSns".equals(v.getTag())) {
				// A secret group without a key longer than 1 byte cannot invite through SNS
				// either.
				if ("Y".equals(_moimInfo.isSecret)) {
					// 서버에서 받은 비밀키가 있으면 이 모임의 모임원에 SNS로 초대할 수 있음(최종 비밀키버전의 비밀키 적용)
					MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
						showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}
				// A copy of this activity's own intent is used, so the class, flags and extras
				// set here do not remain on it afterwards.
				Intent intent = new Intent(getIntent());
				// FriendsInviteActivity opens in group-invite mode with the current group; its
				// result refreshes the group.
				intent.setClass(this, FriendsInviteActivity.class);
				intent.putExtra("_execMode", EXEC_FRIENDINVITE_GROUP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("moimInfo", _moimInfo);
				startActivityForResult(intent, INVITE_GROUP_MEMBER);
			} // ..멤버가입거부
			else if ("_rejectGroupWaitJoinMember".equals(v.getTag())) {
				// Rejection sends "UOPK;%" per checked member with flag "1"; e.g. UOPKs 11 and 12
				// give "11;%12;%".
				_checkedItems = mAdapter.getCheckedItem();
				if (_checkedItems == null || _checkedItems.length == 0) {
					String message = getString(R.string.msg_error_select_target_none);
					Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					StringBuilder sb = new StringBuilder();
					for (int idx = 0; idx < _checkedItems.length; idx++) {
						sb.append(_checkedItems[idx].getUOPK()).append(";%");
					}
					String targetUsers = sb.toString();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(MoimRequest.IMODE_MOIM_APPROVEREJECT_JOIN_REQUEST), _moimInfo.getGPK(), "1", targetUsers });
					} else {
						new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_APPROVEREJECT_JOIN_REQUEST), _moimInfo.getGPK(), "1", targetUsers });
					}
				}
			}
		} else if (v.getTag() instanceof MoimMember) {
			// 이 모임모임원 정보 호출
			if (_moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED) {

				// Tapping a member-tagged view re-invites that member, only while the group status
				// is accepted, and in a secret group only with a key.
				MoimSecKeysItem tempMoimSecKeysItem = null;

				if ("Y".equals(_moimInfo.isSecret)) {
					// 서버에서 받은 비밀키가 있으면 이 모임의 모임원에 초대할 수 있음(최종 비밀키버전의 비밀키 적용)
					tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
						showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}
				MoimMember _frndsItem = (MoimMember) v.getTag();

				// Registered members are re-invited on the server with flag "1" and, when their
				// key is valid, the group key encrypted for them.
				if (_frndsItem.getUOPK() > 0) {
					// 이미 가입된 멤버일경우 공유자로 초대를 서버에 요청한다.
					StringBuilder sbTarget = new StringBuilder();
					sbTarget.append(_frndsItem.getPhoneNum()).append(";").append(ByteUtils.toHexString(_frndsItem.getName().getBytes())).append("%");

					StringBuilder sbTargetSecret = new StringBuilder();

					long curNows4Sec = System.currentTimeMillis() / 1000;

					if ("Y".equals(_moimInfo.isSecret) && tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null && _frndsItem._keyExpire > curNows4Sec && _frndsItem._secureKey != null) {
						// 모임에 키가 있고, 멤버의 키가 유효기간 내라면 멤버의 공개키로 모임이 손유하고있는 비밀키를 암호하 처리함(신규멤버, 키변경발생이력)
						String moimEncKey = RSATools.encodeMoimKey4Member(_frndsItem._secureKey, _frndsItem._keyExpire, tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
						if (moimEncKey != null) {
							// UOPK;시크릿키(RSA인코딩);적용한 시크릿키버전%
							sbTargetSecret.append(_frndsItem.getUOPK()).append(";").append(moimEncKey).append(";").append(tempMoimSecKeysItem.getSecretKeyVer()).append("%");
						}
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[] { Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE), _moimInfo.getGPK(), sbTarget.toString(), "1", sbTargetSecret.toString() });
					} else {
						new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER_RE), _moimInfo.getGPK(), sbTarget.toString(), "1",
								sbTargetSecret.toString() });
					}
				} else {
					// Members with no UOPK get an SMS invite instead.
					String inviteMsg = ProtocolTools.getInviteMsgGroupJoin(this, _moimInfo);
					AndroidTools.sendSMSTO(this, _frndsItem.getPhoneNum(), inviteMsg);
				}
			}
		} else if (v instanceof Button) {
			// Buttons here carry String command tags set by the init methods.
			String _cmd = (String) v.getTag();
			// ..그룹가입
			if (_cmd.equals("_joinGroup")) {
				// Joining records 0 in _pendMoimStatus, drops the cached pending members and sends
				// SET_PENDINGMOIM with "0".
				_pendMoimStatus = 0;
				MoimDataManager.getInstance(this).deletePendingMoimMembersInfo(_moimInfo.getGPKLong());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), _moimInfo.getGPK(), "0" });
				} else {
					new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), _moimInfo.getGPK(), "0" });
				}
			} else if (_cmd.equals("_rejectGroup")) { // ..그룹가입거부
				// Rejecting records 1 and sends "1"; updateUI reads the recorded value to choose
				// its handling.
				_pendMoimStatus = 1;
				MoimDataManager.getInstance(this).deletePendingMoimMembersInfo(_moimInfo.getGPKLong());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), _moimInfo.getGPK(), "1" });
				} else {
					new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), _moimInfo.getGPK(), "1" });
				}
			} else if (_cmd.equals("_requestAdmin")) {
				// Asks the server for the admin role; success finishes the screen in updateUI.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(MoimRequest.IMODE_MOIM_REQOWNER), _moimInfo.getGPK() });
				else
					new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_REQOWNER), _moimInfo.getGPK() });
			} else if (_cmd.equals("_changeGroupOwner")) {
				// Opens the single-choice list of accepted members.
				popupGroupOwnerSetter();
			} else if (_cmd.equals("_deleteGroup")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Deletion asks for confirmation and then sends SET_STATE with "2".
				builder.setMessage(R.string.msg_cens_spa_group_delete_ask).setNeutralButton(R.string.lb_common_delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SET_STATE),
									_moimInfo.getGPK(), "2" });
						} else {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SET_STATE), _moimInfo.getGPK(), "2" });
						}
					}
				}).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.create().show();
			} else if (_cmd.equals("_withdrawGroup")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Withdrawal asks for confirmation; success marks the group rejected locally and
				// closes the screen.
				builder.setMessage(R.string.msg_ask_withgraw_group).setNeutralButton(R.string.lb_withdraw, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(MoimRequest.IMODE_MOIM_WITHDRAW_MOIM),
									_moimInfo.getGPK() });
						} else {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_WITHDRAW_MOIM), _moimInfo.getGPK() });
						}
					}
				}).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.create().show();
			} else if (_cmd.equals("_addGroupMemberSns")) {
				// Same key requirement and invite intent as the llSTF2 SNS branch.
				if ("Y".equals(_moimInfo.isSecret)) {
					// 서버에서 받은 비밀키가 있으면 이 모임의 모임원에 SNS로 초대할 수 있음(최종 비밀키버전의 비밀키 적용)
					MoimSecKeysItem tempMoimSecKeysItem = _moimInfo.getLastSecKeyItem();
					if (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
						showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_error_notexist_secretkey_groupinvite));
						return;
					}
				}
				Intent intent = new Intent(getIntent());
				intent.setClass(this, FriendsInviteActivity.class);
				intent.putExtra("_execMode", EXEC_FRIENDINVITE_GROUP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("moimInfo", _moimInfo);
				startActivityForResult(intent, INVITE_GROUP_MEMBER);
			} else if (_cmd.equals("_addGroupMember")) {
				// Same four sources as the llSTF2 version, but this menu opens the address book
				// and call log without checking contact permissions.
				new AlertDialog.Builder(this).setItems(new String[] { getString(R.string.lb_fromoemaddrbook), getString(R.string.lb_common_directinput), getString(R.string.lb_targetshare_friends),
						getString(R.string.lb_cens_spa_callrecord) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						switch (whichButton) {
						// 연락처에서 불러오기
						case 0:
							Intent it = new Intent(SettingProfileActivity.this, AddrbookSelectActivity.class);
							it.putExtra("_execMode", EXEC_ADDRS_ADDMOIMUSER_A);
							it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							it.putExtra("_title", getString(R.string.lb_moim_memadd));
							it.putExtra("moimID", _moimInfo.getId());
							it.putExtra("_isGroupViewFirst", false);
							startActivityForResult(it, MOIM_VIEW_ADDMEMBER);
							break;
						// 수기로 입력
						case 1:
							mDlgViewInput = getLayoutInflater().inflate(R.layout.moim_meminput_dlgview, null);
							CustomDialog.Builder customBuilder = new CustomDialog.Builder(SettingProfileActivity.this);
							customBuilder.setTitle(R.string.lb_common_directinput).setMessage(getString(R.string.lb_input_comment_addr)).setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									EditText edName = (EditText) mDlgViewInput.findViewById(R.id.edtMembName);
									EditText edPhone = (EditText) mDlgViewInput.findViewById(R.id.edtMembPhone);
									// 이름입력확인
									String name = edName.getText().toString();
									String phone = edPhone.getText().toString();

									if (name.length() == 0) {
										String message = getString(R.string.lb_input_name_req);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else if (phone.length() == 0) {
										String message = getString(R.string.lb_input_phone_req);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else if (NMConfiguration.getInstance(SettingProfileActivity.this).getPhoneNum().equals(phone)) {
										String message = getString(R.string.lb_input_errmsg_4);
										Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
									} else {
										dialog.dismiss();
										edName.setText("");
										edPhone.setText("");
										edName.requestFocus();
										BaseMember bm = getMember(name, phone);
										if (bm != null) {
											ArrayList<BaseMember> addrItems = new ArrayList<BaseMember>();
											addrItems.add(bm);
											Intent data = new Intent();
											data.putExtra("_selItems", addrItems);
											onActivityResult(4, RESULT_OK, data);
										} else {
											String message = getString(R.string.lb_input_errmsg_5);
											Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
										}
									}
								}
							}).setContentView(mDlgViewInput).setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							Dialog dlgInput = customBuilder.create();
							dlgInput.show();
							break;
						// 공유자에서 선택
						case 2:
							it = new Intent(SettingProfileActivity.this, AddrbookSelectActivity.class);
							it.putExtra("_execMode", EXEC_ADDRS_NEWMOIMUSER_F);
							it.putExtra("_title", getString(R.string.lb_moim_memadd));
							it.putExtra("moimID", _moimInfo.getId());
							startActivityForResult(it, MOIM_VIEW_ADDMEMBER);
							break;
						// 통화기록에서 선택
						case 3:
							it = new Intent(SettingProfileActivity.this, CallLogSelectActivity.class);
							startActivityForResult(it, MOIM_VIEW_ADDMEMBER_CL);
							break;
						default:
							break;
						}
					}
				}).create().show();
			}// ..멤버관리
			else if (_cmd.equals("_gotoMemberMgmt")) {
				// 멤버관리 호출
				Intent it = new Intent(this, SettingProfileActivity.class);
				// Opens a second instance of this activity in member-list mode; its result reloads
				// this screen.
				it.putExtra("_execMode", EXEC_GROUP_MGMT_MEMBER);
				it.putExtra("moimInfo", _moimInfo);
				this.startActivityForResult(it, GOTO_MEMBER_MGMT);
			} // .. 멤버가입승인관리
			else if (_cmd.equals("_gotoWaitJoinMemberMgmt")) {
				Intent it = new Intent(this, SettingProfileActivity.class);
				// Opens the waiting-join screen; its result reloads this screen.
				it.putExtra("_execMode", EXEC_GROUP_MGMT_WAITJOINMEMBER);
				it.putExtra("moimInfo", _moimInfo);
				this.startActivityForResult(it, GOTO_WATIJOINMEMBER_MGMT);
			} else if (_cmd.equals("_cancelReqJoinGroup")) {
				// 가입요청 취소
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Cancels the user's own join request; success deletes the local group and
					// closes the screen.
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SEND_JOIN_REQUESTCANCEL), _moimInfo.getGPK(), "1", "", "" });
				} else {
					new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SEND_JOIN_REQUESTCANCEL), _moimInfo.getGPK(), "1", "", "" });
				}
			}
		} else if (v.getId() == R.id.btnSTF0) {
			// ..멤버가입승인
			if ("_acceptGroupWaitJoinMember".equals(v.getTag())) {
				// Approval sends flag "0" with "UOPK;encKey%" per checked member, or "UOPK;%" when
				// no key can be encrypted; unlike the add request no key version is included.
				_checkedItems = mAdapter.getCheckedItem();
				if (_checkedItems == null || _checkedItems.length == 0) {
					String message = getString(R.string.msg_error_select_target_none);
					Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					StringBuilder sbTargetSecret = new StringBuilder();

					long curNows4Sec = System.currentTimeMillis() / 1000;

					for (int idx = 0; idx < _checkedItems.length; idx++) {
						if (_checkedItems[idx].getUOPK() > 0 && "Y".equals(_moimInfo.isSecret) && _moimInfo.getLastSecKeyItem() != null && _moimInfo.getLastSecKeyItem().getSecretKey() != null && _checkedItems[idx]._keyExpire > curNows4Sec && _checkedItems[idx]._secureKey != null) {
							// 모임에 키가 있고, 멤버의 키가 유효기간 내라면 멤버의 공개키로 모임이 손유하고있는 비밀키를 암호하 처리함(신규멤버, 키변경발생이력)
							String moimEncKey = RSATools.encodeMoimKey4Member(_checkedItems[idx]._secureKey, _checkedItems[idx]._keyExpire, _moimInfo.getLastSecKeyItem().getSecretKey(), _moimInfo.getLastSecKeyItem().getSecretKeyVer());
							if (moimEncKey != null) {
								// UOPK;시크릿키(RSA인코딩)%
								sbTargetSecret.append(_checkedItems[idx].getUOPK()).append(";").append(moimEncKey).append("%");
							} else {
								sbTargetSecret.append(_checkedItems[idx].getUOPK()).append(";").append("%");
							}
						} else {
							sbTargetSecret.append(_checkedItems[idx].getUOPK()).append(";").append("%");
						}
					}

					String targetUsers = sbTargetSecret.toString();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(MoimRequest.IMODE_MOIM_APPROVEREJECT_JOIN_REQUEST), _moimInfo.getGPK(), "0", targetUsers });
					} else {
						new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_APPROVEREJECT_JOIN_REQUEST), _moimInfo.getGPK(), "0", targetUsers });
					}
				}
			} // ..멤버삭제
			else if ("_deleteGroupMember".equals(v.getTag())) {
				// Forced withdrawal sends "UOPK;phone%" per checked member; the result deletes the
				// same members locally.
				_checkedItems = mAdapter.getCheckedItem();
				if (_checkedItems == null || _checkedItems.length == 0) {
					String message = getString(R.string.msg_error_select_target_none);
					Toast.makeText(SettingProfileActivity.this, message, Toast.LENGTH_SHORT).show();
				} else {
					StringBuilder sb = new StringBuilder();
					for (int idx = 0; idx < _checkedItems.length; idx++) {
						sb.append(_checkedItems[idx].getUOPK()).append(";").append(_checkedItems[idx].getPhoneNum()).append("%");
					}
					String targetUsers = sb.toString();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { Integer.toString(MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER), _moimInfo.getGPK(), targetUsers });
					} else {
						new DoMoimNetWorker(this, this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER), _moimInfo.getGPK(), targetUsers });
					}
				}
			}
		} else if (v.getId() == R.id.iv_profile) {
			// 내 모임인 경우에는 사진변경 대화상자로 전환한다.
			if (_moimInfo == null || ((_moimInfo.getOwnerUOPK() == NMConfiguration.getInstance(this).getUOPK()))) {
				// 사진선택팝업출력한다.
				String[] items = { getString(R.string.lb_common_photoalbum), getString(R.string.lb_common_camera), getString(R.string.lb_common_proposeimage), getString(R.string.lb_common_delete) };
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(R.string.lb_cens_spa_photo_select);
				ab.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						boolean bALBUM_LOAD = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
						boolean bALBUM_SAVE = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						boolean bCAMERA = AppPermissionUtil.checkSelfPermission(SettingProfileActivity.this, Manifest.permission.CAMERA);
						switch (whichButton) {
						case 0:
							// The album needs both storage permissions; missing ones are requested
							// with code 0.
							if ( bALBUM_LOAD && bALBUM_SAVE) {
								_bUserRequestedAction = true;
								Intent pickIntent = new Intent(Intent.ACTION_PICK);
								pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
								startActivityForResult(pickIntent, PICK_FROM_ALBUM);
							} else {
								ArrayList<String> arrReqPermission = new ArrayList<String>();
								if (!bALBUM_LOAD) {
									arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
								}
								if (!bALBUM_SAVE) {
									arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
								}
								AppPermissionUtil.requestPermission(SettingProfileActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
							}
							break;
						case 1:
							if (bALBUM_LOAD && bALBUM_SAVE && bCAMERA) {
								_bUserRequestedAction = true;
								// A time-stamped file in the app's temp path receives the camera
								// output; its path is also saved under "profileCaptureUri".
								String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
								String url = "profilethumb_" + timeStamp + ".jpg";
								mImageCaptureUri = Uri.fromFile(new File(NMConfiguration.getInstance(SettingProfileActivity.this).getNearFileTmpPath(), url));
								PropertyUtil.getInstance(SettingProfileActivity.this).setProperty("profileCaptureUri", mImageCaptureUri.getPath());
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
								intent.putExtra("return-data", false);
								startActivityForResult(intent, PICK_FROM_CAMERA);
							} else {
								ArrayList<String> arrReqPermission = new ArrayList<String>();
								if (!bALBUM_LOAD) {
									arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
								}
								if (!bALBUM_SAVE) {
									arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
								}
								if (!bCAMERA) {
									arrReqPermission.add(Manifest.permission.CAMERA);
								}
								AppPermissionUtil.requestPermission(SettingProfileActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
							}
							break;
						case 2:
							// 기본영상중선택기능 호출
							Intent intent = new Intent(SettingProfileActivity.this, EzImagePickerNet.class);
							// Proposed images come back under PICK_FROM_PPSIMAGE.
							startActivityForResult(intent, PICK_FROM_PPSIMAGE);

							break;
						case 3:
							// Deleting a group photo removes the stored blob, zeroes the Moim
							// row's photo id, shows the placeholder and sends CHANGEINFO mode "3"
							// with toHexString(null).
							if (_moimInfo != null) {
								if (_moimInfo.getPhotoid() > 0) {
									// 진짜 이미지를 삭제한다.
									MoimDBAdapter moimDB = MoimDBAdapter.getInstance(SettingProfileActivity.this);
									moimDB.deletePhoto(_moimInfo.getPhotoid());
								}
								_moimInfo.setPhotoid(0);

								ContentValues upValues = new ContentValues();
								upValues.put("photoID", 0);

								MoimDBAdapter.getInstance(SettingProfileActivity.this).updateAnyTable("Moim", "_id=" + _moimInfo.getId(), null, upValues);

								((ImageView) findViewById(R.id.iv_profile)).setImageResource(R.drawable.photo);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { Integer.toString(MoimRequest.IMODE_MOIM_CHANGEINFO), _moimInfo.getGPK(), "3", ByteUtils.toHexString(null) });
								} else {
									new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_CHANGEINFO), _moimInfo.getGPK(), "3",
											ByteUtils.toHexString(null) });
								}
							} else {
								// Deleting the personal photo clears the config, shows the
								// placeholder and sends SETPROFILE mode "3" with an empty value
								// and "N".
								NMConfiguration conf = NMConfiguration.getInstance(SettingProfileActivity.this);
								if (conf.getProfilePhoto() > 0) {
									// 진짜 이미지를 삭제한다.
									MoimDBAdapter moimDB = MoimDBAdapter.getInstance(SettingProfileActivity.this);
									moimDB.deletePhoto(conf.getProfilePhoto());
								}
								conf.setProfilePhoto(0);

								ContentValues upValues = new ContentValues();
								upValues.put("profilePhoto", 0);

								MoimDBAdapter.getInstance(SettingProfileActivity.this).updateConfigData(conf.getVersion(), upValues);

								((ImageView) findViewById(R.id.iv_profile)).setImageResource(R.drawable.photo);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
											new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SETPROFILE), "3", "", "N" });
								} else {
									new DoAuthTasker(SettingProfileActivity.this, SettingProfileActivity.this, true).execute(new String[] { Integer.toString(MoimRequest.IMODE_MOIM_SETPROFILE), "3", "",
											"N" });
								}
							}
							break;
						}
						// The menu is dismissed after every choice, including ones that only
						// requested permissions.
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
			}
		} else if (v.getId() == R.id.llSTFZ0) {
			String _cmd = (String) v.getTag();
			// Opens the waiting-join screen from the footer shortcut.
			if (_cmd.equals("_gotoWaitJoinMemberMgmt")) {
				Intent it = new Intent(this, SettingProfileActivity.class);
				it.putExtra("_execMode", EXEC_GROUP_MGMT_WAITJOINMEMBER);
				it.putExtra("moimInfo", _moimInfo);
				this.startActivityForResult(it, GOTO_WATIJOINMEMBER_MGMT);
			}
		} else {
			// 항목값 편집화면 호출
			String tag = (String) v.getTag();
			// The last branch assumes an EditText and opens the field editor with its tag and
			// text; the result returns under request code 1.
			String value = ((EditText) v).getText().toString();
			Intent it = new Intent(this, SettingProfileSetActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (_moimInfo != null) {
				it.putExtra("moimInfo", _moimInfo);
			}
			it.putExtra("tag", tag);
			it.putExtra("value", value);
			startActivityForResult(it, 1);
		}
	}

	/**
	 * strData[0] is the message; an id not listed builds no dialog and shows nothing.
	 */
	protected void showCustomDialog(int id, String... strData)
	{
		Dialog dialog = null;
		CustomDialog.Builder customBuilder = null;

		switch (id)
		{
			case DIALOG_ID_MSGVIEW:
			{
				customBuilder = new CustomDialog.Builder(this);
				customBuilder.setMessage(strData[0]).setPositiveButton(getString(R.string.lb_ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

						}

					});
				dialog = customBuilder.create();
			}
			break;
			case DIALOG_ID_MSGVIEW_EXIT:
			{
				customBuilder = new CustomDialog.Builder(this);
				customBuilder.setMessage(strData[0]).setPositiveButton(getString(R.string.lb_ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							// Finishing after OK is what makes the exit variant close the screen.
							SettingProfileActivity.this.finish();

						}

					});
				dialog = customBuilder.create();
			}
			break;
			case DIALOG_ID_MSGVIEW_INVITE:
			{
				customBuilder = new CustomDialog.Builder(this);
				customBuilder.setMessage(strData[0])
					.setPositiveButton(R.string.lb_common_yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							// The invite text is built for this group and sent through
							// NewMoimInputActivity in SMS mode to the unregistered members of the
							// last add.
							String inviateMsg = ProtocolTools.getInviteMsgGroupJoin(SettingProfileActivity.this, SettingProfileActivity.this._moimInfo);
							Intent itsms = new Intent(SettingProfileActivity.this, NewMoimInputActivity.class);

							// to send sms
							itsms.putExtra("_execMode", NewMoimInputActivity.EXCE_MODE_SENDSMS);
							itsms.putExtra("sms_body", inviateMsg);
							itsms.putExtra("_members", addedMemberNotRegister);

							startActivity(itsms);
						}
					}).setNegativeButton(R.string.lb_common_no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();

						}
					});
				dialog = customBuilder.create();
			}
			break;
		}

		if (dialog != null)
		{
			dialog.show();
		}
	}

	/**
	 * Decodes the image at mImageCaptureUri, not at the uri argument, closing the stream even when
	 * decoding throws.
	 */
	private void setProfilePhoto(Uri uri, boolean isNetwork) throws Exception
	{
		File imgFile = new File(mImageCaptureUri.getPath());
		FileInputStream fis = new FileInputStream(imgFile);
		Bitmap imageBitmap;
		try {
			imageBitmap = BitmapFactory.decodeStream(fis);
		} finally {
			fis.close();
		}
		setProfilePhoto(imageBitmap, isNetwork);
	}

	/**
	 * Needs a network; otherwise only a dialog is shown and nothing is stored.
	 */
	private void setProfilePhoto(Bitmap imageBitmap, boolean isNetwork) throws Exception
	{
		ImageView iv = null;
		if (!NetUtils.isNetworkAvailable(this))
		{
			AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_checknetwork));
		}
		else
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The upload bytes come from the file at mImageCaptureUri, re-encoded as JPEG; the
			// bitmap argument is only displayed.
			ImageUtils.makeJPEGUploadDecodeBitmapFile(mImageCaptureUri.getPath(), stream);
			byte[] byteArrayThumb = stream.toByteArray();

			// Stores the bytes as a local photo of type 2 and keeps the new row id.
			long id = MoimDBAdapter.getInstance(this).insertPhoto(2, byteArrayThumb);

			// group profile image
			if (_moimInfo != null)
			{// 그룹 프로파일 이미지 전송
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					// A group photo is sent as CHANGEINFO mode "3" with the hex bytes.
					new DoMoimNetWorker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
							Integer.toString(MoimRequest.IMODE_MOIM_CHANGEINFO), this._moimInfo.getGPK(), "3", ByteUtils.toHexString(byteArrayThumb)});
				}
				else
				{
					new DoMoimNetWorker(this, this, true).execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_CHANGEINFO), this._moimInfo.getGPK(),
							"3", ByteUtils.toHexString(byteArrayThumb)});
				}
			}
			else
			{
				// set profile image
				iv = (ImageView)findViewById(R.id.iv_profile);
				// A personal photo is shown at once and replaces the previous stored photo.
				iv.setImageBitmap(imageBitmap);

				NMConfiguration conf = NMConfiguration.getInstance(this);

				if (conf.getProfilePhoto() > 0)
				{
					MoimDBAdapter.getInstance(this).deletePhoto(conf.getProfilePhoto());
				}

				// The new row id is stored as an int in the config.
				conf.setProfilePhoto((int)id);

				ContentValues upValues = new ContentValues();
				upValues.put("profilePhoto", (int)id);
				MoimDBAdapter.getInstance(this).updateConfigData(conf.getVersion(), upValues);

				// Deletes the cached profile file named by the user's UOPK.
				File myProfilPhotoFile = new File(NMConfiguration.getInstance(this).getProfilePhotoPath(), Long.toString(conf.getUOPK()));

				if (myProfilPhotoFile.exists() == true)
				{
					myProfilPhotoFile.delete();
				}

				// send to server
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				{
					// Sends SETPROFILE mode "3"; the last field is "N" when isNetwork is true and
					// "Y" otherwise.
					new DoAuthTasker(this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
							Integer.toString(MoimRequest.IMODE_MOIM_SETPROFILE), "3", ByteUtils.toHexString(byteArrayThumb), isNetwork ? "N" : "Y"});
				}
				else
				{
					new DoAuthTasker(this, this, true).execute(new String[]{Integer.toString(MoimRequest.IMODE_MOIM_SETPROFILE), "3",
							ByteUtils.toHexString(byteArrayThumb), isNetwork ? "N" : "Y"});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu is rebuilt on each preparation, so it always holds just the single debug item
		// 4444.
		menu.clear();

		menu.add(0, 4444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_add);
		return super.onPrepareOptionsMenu(menu);
	}

	private BaseMember getMember(String name, String phone)
	{
		BaseMember member = null;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
		long mrid = dba.getMemberID(phone, null);

		if (mrid < 0)
		{
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS);
			if (bWRITE_CONTACTS && bREAD_CONTACTS)
			{

				ContactUtils ctools = new ContactUtils(this, null, null, false);
				long[] ids = ctools.insertContact(name, phone, null, null, null);
				// The contact ids from insertContact are stored with the new member.
				mrid = dba.insertMember(name, phone, 0, ids[0], ids[1], 0L, 0, 0L);
				member = new BaseMember(mrid, phone, name);
			}
			else
			{
				// Without contact permissions the member is stored with contact ids -1.
				mrid = dba.insertMember(name, phone, 0, -1L, -1L, 0L, 0, 0L);
				member = new BaseMember(mrid, phone, name);
			}
		}
		else
		{
			Cursor c = dba.fetchMember(mrid);
			// An existing member keeps its stored name: typed "B" for a number stored as "A"
			// yields a member named "A".
			String storedName = c.getString(1);
			c.close();

			member = new BaseMember(mrid, phone, storedName);
		}

		return member;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rstValue = false;

		switch (item.getItemId())
		{
			case 4444:
				// The debug item dumps the adapter's current cursor through ToolTip.debugCursor.
				if (mAdapter != null) ToolTip.debugCursor(mAdapter.getCursor());
				break;
			default:
				rstValue = super.onOptionsItemSelected(item);
				break;
		}

		return rstValue;
	}

	@Override
	public void onItemClick(AdapterView<?> parentview, View childview, int position, long id)
	{
		// Profiles open only for accepted groups; the row view's tag must be a MoimMember.
		if (this._moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_ACCEPTED)
		{
			MoimMember mm = (MoimMember)childview.getTag();

			Intent intent = new Intent(SettingProfileActivity.this, PopviewProfileActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Opens the member's profile popup in view mode 7 with the member id and status.
			intent.putExtra("viewMODE", 7);
			intent.putExtra("viewID", mm.getId());

			intent.putExtra("group_mmsv", mm.getStatus());

			startActivityForResult(intent, POPVIEW_PROFILE);
		}
	}

	@Override
	public void preExecute(int cmdType, String... strData)
	{

	}

	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams)
	{
		boolean rstData = false;

		// moim info response: refresh the group's member list
		if ((outmode.equals("121") == true) && (ToolTip.getIntValue(_command) == 121))
		{
			String gpk = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(0));

			String targetUsers = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(8));

			MoimDataManager.getInstance(this).setMoimMembers(MoimDBAdapter.getInstance(this).getMoimID(gpk, false), targetUsers, false);

			rstData = true;
		}

		return rstData;
	}


	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if (strData == null) return false;
		
		// A type that cannot be parsed becomes 0, which matches no branch below.
		int type = ToolTip.getIntValue(strData[0], 0);
		
		// Profile and info changes refresh the chat view, group list, friends list and board
		// screens, and re-enable Done.
		if (type == MoimRequest.IMODE_MOIM_SETPROFILE || type == MoimRequest.IMODE_MOIM_CHANGEINFO) {
			findViewById(R.id.ctbar_btnright).setEnabled(true);
			if (ChatViewActivity.getInstance() != null) {
				ChatViewActivity.getInstance().refreshList(false);
			}
			if (MoimListFragment.getInstance() != null) {
				MoimListFragment.getInstance().refreshUI(2, "refreshData");
			}
			
			if (FriendsListFragment.getInstance() != null) {
				FriendsListFragment.getInstance().reloadData(false);
			}
			
			if (type == MoimRequest.IMODE_MOIM_SETPROFILE) {
				// A changed profile resets the cached name for the user's own UOPK.
				MoimDBAdapter.getInstance(this).resetNameCache(NMConfiguration.getInstance(this).getUOPK());
			}			
			
			if (BoardListViewLmFragment.getInstance() != null) {
				BoardListViewLmFragment.getInstance().refreshUI(4, "500");
			}
			
			if (type == MoimRequest.IMODE_MOIM_CHANGEINFO) {
				// A successful info change closes the screen after a batched save, else reloads
				// the group; a failure shows the server message.
				if (strData[1].equals("0")) {
					if (_moimInfoChangeAfterClose) {
						onBackPressed();
						return true;
					}
					refreshMoimInfo(true);
				} else {
					AndroidTools.showCustomDialog(this, 9001, strData[2]);
				}
			}
			// The flag is cleared after every profile or info result.
			_moimInfoChangeAfterClose = false;
			return true;
		}
		
		// Everything below needs a group; the personal profile stops here.
		if (_moimInfo == null) return true;
		
		if (type == MoimRequest.IMODE_MOIM_REQOWNER) {
			// A successful admin request shows a message and finishes the screen.
			if (strData[1].equals("0")) {
				AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_moim_requestowner_ok));
				finish();				
			} else {
				AndroidTools.showCustomDialog(this, 9001, strData[2]);			
			}
		} else if (type == MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST) {
			if (strData[1].equals("0")) {
				// Stores the fetched pending members and shows them.
				_moimInfo.setPendingMembers(MoimDataManager.getInstance(this).getPendingMoimMembersInfo(_moimInfo.getGPKLong()));
				initPendingGroupMemberData();
			} else {
				// For these three result codes the local group is deleted as well; every failure
				// shows the message and finishes.
				if (strData[1].equals("11103") || strData[1].equals("11203") || strData[1].equals("11301")) {
					MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
				}
				AndroidTools.showCustomDialog(this, 9001, DIALOG_ID_PENDINGMOIM, strData[2], this);
				finish();				
			}
	    } else if (type == MoimRequest.IMODE_MOIM_SET_PENDINGMOIM) {
	    	// 1: rejecting the invitation
	    	if (_pendMoimStatus == 1) {
		    	// Successful rejection marks the group rejected and updates the badge and group
		    	// list.
		    	if (strData[1].equals("0")) {
		    		AndroidTools.showCustomDialog(this, 9001, DIALOG_ID_PENDINGMOIM, _moimInfo.getTitle() + getString(R.string.msg_group_reject_ok), this);
		    		MoimDBAdapter.getInstance(this).updateMoimStatus(_moimInfo.getId(), MoimDBAdapter.MoimColumns.STATUS_REJECT);
		    		if (NeMoimActivity.getInstance() != null) {
						NeMoimActivity.getInstance().updateBadgeInfo(4);	
		    		} else {
		    			AndroidTools.badgeCountUpdate(this);
		    		}
		    		if (MoimListFragment.getInstance() != null) {
						MoimListFragment.getInstance().refreshUI(1);
					}
		    	} else {
		    		// Result "11251" produces no dialog and no local change.
		    		if (!"11251".equals(strData[1])) {			    		
		    			if (strData[1].equals("11103") || strData[1].equals("11203") || strData[1].equals("11301")) {
		    				AndroidTools.showCustomDialog(this, 9001, DIALOG_ID_PENDINGMOIM, strData[2], this);
							MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
							if (NeMoimActivity.getInstance() != null) {
								NeMoimActivity.getInstance().updateBadgeInfo(4);	
				    		} else {
				    			AndroidTools.badgeCountUpdate(this);
				    		}
							if (MoimListFragment.getInstance() != null) {
								MoimListFragment.getInstance().refreshUI(1);
							}
		    			} else {
		    				// Other failures delete the local group and show the title with the
		    				// server message.
		    				MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
		    				AndroidTools.showCustomDialog(this, 9001, DIALOG_ID_PENDINGMOIM, _moimInfo.getTitle() + getString(R.string.msg_group_reject_fail) + "(" + strData[2] + ")", this);	  				
		    			}
		    		}	    		
		    	}
	    	// 0: joining the group
	    	} else if (_pendMoimStatus == 0) {
	    		// A successful join shows a message and updates the badge and the group list.
	    		if (strData[1].equals("0")) {
	    			AndroidTools.showCustomDialog(this, 9001, DIALOG_ID_PENDINGMOIM, _moimInfo.getTitle() + getString(R.string.msg_group_join_ok), this);
	    			if (NeMoimActivity.getInstance() != null) {
						NeMoimActivity.getInstance().updateBadgeInfo(4);
		    		} else {
		    			AndroidTools.badgeCountUpdate(this);
		    		}
	    			if (MoimListFragment.getInstance() != null) {
						MoimListFragment.getInstance().refreshUI(1);
					}
	    		} else {
	    			if (!"11251".equals(strData[1])) {
	    				if (strData[1].equals("11103") || strData[1].equals("11203") || strData[1].equals("11301")) {
		    				AndroidTools.showCustomDialog(this, 9001, DIALOG_ID_PENDINGMOIM, strData[2], this);
							MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
							if (NeMoimActivity.getInstance() != null) {
								NeMoimActivity.getInstance().updateBadgeInfo(4);	
				    		} else {
				    			AndroidTools.badgeCountUpdate(this);
				    		}
		    			} else {
			    			// Any other failure keeps the local group and shows the title with the
			    			// server message.
			    			AndroidTools.showCustomDialog(this, 9001, _moimInfo.getTitle() + getString(R.string.msg_group_join_fail) + "(" + strData[2] + ")");	    			
		    			}
	    			}
	    		}
	    	}
	    	// Reset so that a later response matches neither branch.
	    	_pendMoimStatus = -1;
		} else if (type == MoimRequest.IMODE_MOIM_WITHDRAW_MOIM) {
			if (strData[1].equals("0")) {
				// After withdrawal the member map is dropped, the group marked rejected, and the
				// exit dialog closes the screen.
				MoimDBAdapter.getInstance(this).deleteMoimMemberMap(_moimInfo.getId());
				MoimDBAdapter.getInstance(this).updateMoimStatus(_moimInfo.getId(), MoimDBAdapter.MoimColumns.STATUS_REJECT);
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2, "refreshData");
				}
				showCustomDialog(DIALOG_ID_MSGVIEW_EXIT, getString(R.string.msg_cens_spa_group_out));
			} else {
				showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_out_fail) + "(" + strData[2] + ")");
			}
		} else if (type == MoimRequest.IMODE_MOIM_ADD_MEMBER || type == MoimRequest.IMODE_MOIM_ADD_MEMBER_RE) {
			// Result "11103" is handled like success for adds and re-invites.
			if(strData[1].equals("0") || strData[1].equals("11103")) {
				if (type == MoimRequest.IMODE_MOIM_ADD_MEMBER_RE) {
					// A re-invite only reports success; no spinner was shown for it.
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_cens_spa_group_add_retry_success));
					return true;
				}
				
				if (_progressDlg != null) _progressDlg.dismiss();
				// When the add included unregistered members, the SMS invite dialog is offered.
				if (addedMemberNotRegister != null && addedMemberNotRegister.size() > 0) {
					showCustomDialog(DIALOG_ID_MSGVIEW_INVITE, getString(R.string.msg_add_success) + "\n" + getString(R.string.msg_cens_spa_sms_invite));
				} else {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_add_success));
				}
				refreshMoimInfo(true);
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(1);
				}
				                  
            } else {
            	if (_progressDlg != null) _progressDlg.dismiss();
            	showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_cens_spa_newmember_add_fail) + "(" + strData[2] + ")");
            }
			return true;
        } else if (type == MoimRequest.IMODE_MOIM_WITHDRAW_MEMBER) {
			if(strData[1].equals("0")) {
				// Deletes locally exactly the members sent in the request, then recounts, clears
				// selections and reloads the list.
				for(int i=0; i<_checkedItems.length; i++) {
					MoimDBAdapter.getInstance(this).deleteMoimMember(_moimInfo.getId(), _checkedItems[i].getId());
				}
				_checkedItems = null;
				MoimDBAdapter.getInstance(this).updateMoimMemCount(_moimInfo.getId());
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2, "refreshData");
				}
				mAdapter.clearChoices(false);
				Cursor cur = MoimDBAdapter.getInstance(this).fetchMembersInMoim(_moimInfo.getId(), 1);
				mAdapter.changeCursor(cur);
				mAdapter.notifyDataSetChanged();  
				refreshMoimInfo(true);
				AndroidTools.setListViewHeightBasedOnChildren(mlist, true);
			} else {
				showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_coercionout_fail) + "(" + strData[2] + ")");
			}
			return true;
		} else if (type == MoimRequest.IMODE_MOIM_CHANGE_OWNER) {
			if(strData[1].equals("0")) {
				// Dialog 1000 reopens this screen in info mode once closed; the new owner's data
				// is copied from the chosen member.
				AndroidTools.showCustomDialog(this, 9001, 1000, getString(R.string.msg_group_admin_change), this);
				if (mAdapter != null) mAdapter.clearChoices();
				_moimInfo.setOwnerUOPK(_checkedItemsCop[0].getUOPK());
				_moimInfo.setOwnerName(_checkedItemsCop[0].getName());
				_moimInfo.setOwnerPhone(_checkedItemsCop[0].getPhoneNum());
				_checkedItemsCop = null;
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2, "refreshData");
				}
			} else {
				showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_admin_change_fail) + "(" + strData[2] + ")");
			}
		} else if (type == MoimRequest.IMODE_MOIM_SET_STATE) {
			// Result "11103" counts as success: the local group is deleted and the exit dialog
			// closes the screen.
			if(strData[1].equals("0") || strData[1].equals("11103")) {
				showCustomDialog(DIALOG_ID_MSGVIEW_EXIT, getString(R.string.msg_group_delete));
				MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(2, "refreshData");
				}
			} else {
				showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_group_delete_fail) + "(" + strData[2] + ")");
			}
		} else if (type == MoimRequest.IMODE_MOIM_SEND_JOIN_REQUESTCANCEL) {
			if(strData[1].equals("0") || strData[1].equals("11103")) {
				// The local group is deleted and the screen finished.
				MoimDBAdapter.getInstance(this).deleteMoim(_moimInfo.getId());
				showCustomDialog(DIALOG_ID_MSGVIEW_EXIT, getString(R.string.msg_public_group_reqjoin_cancel));
				finish();
			} else {
				showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_public_group_reqjoin_cancel_fail) + "(" + strData[2] + ")");
			}
		} else if (type == MoimRequest.IMODE_MOIM_APPROVEREJECT_JOIN_REQUEST) {
			if(strData[1].equals("0")) {
				// A successful approval or rejection reloads the waiting list.
				refreshMoimInfo(true);
			} else {
				showCustomDialog(DIALOG_ID_MSGVIEW, strData[2]);
			}
		}
		// Every type that reaches here reports true.
		return true;
	}
	@Override
	public boolean refreshUI(int cmdType, String... strData) {
		// Only types 1 and 2 refresh; a second call before the queued reload runs returns false
		// and posts nothing.
		if (cmdType == 2 || cmdType == 1) {
			if (!bWork) {
				bWork = true;
				mHandler.post(refreshRun);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onDialogButtonClick(int dialogID, int which) {
		// 1000 follows the owner change and restarts this screen in info mode; the pending-screen
		// dialog returns RESULT_OK and finishes; other ids do nothing.
		if (dialogID == 1000) {
			finish();			
			Intent it = new Intent(this, SettingProfileActivity.class);
			it.putExtra("_execMode", EXEC_GROUP_MGMT_INFO);
			it.putExtra("moimInfo", _moimInfo);
			startActivity(it);
		} else if (dialogID == DIALOG_ID_PENDINGMOIM) {
				setResult(RESULT_OK);
		         finish();
		}
	}
	
	@Override
	public void onDialogCancel() {
	}
	
	@Override
	public void setImage(ImageView iv, Bitmap bmp) {
		iv.setImageBitmap(bmp);
		NMConfiguration conf = NMConfiguration.getInstance(this);
		File profilPhotoFile;
		if (_moimInfo != null) {
			profilPhotoFile = new File(conf.getDnTempDirPath(), "grpprof");
		} else {
			profilPhotoFile = new File(conf.getProfilePhotoPath(), Long.toString(conf.getUOPK()));	
		}
		try {
			FileOutputStream fout = new FileOutputStream(profilPhotoFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fout);
			fout.flush();
			fout.close();
		}catch (Exception e) {
			e.printStackTrace();
			return; // a missing or partial file is not uploaded
		}
		
		// setProfilePhoto reads from mImageCaptureUri, so it must point at the file just written.
		mImageCaptureUri = Uri.fromFile(profilPhotoFile);
		try {
			setProfilePhoto (mImageCaptureUri, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void popupGroupOwnerSetter() {
		// Only accepted members can become owner; with none the user gets a message.
		Cursor cursor = MoimDBAdapter.getInstance(this).fetchAcceptedMembersInMoim(_moimInfo.getId(), true);
		if (cursor.getCount() == 0) {
			cursor.close();
			AlertDialog.Builder ab = new AlertDialog.Builder(this); 
			ab.setMessage(R.string.msg_cenb_spa_group_noselectable_user).setPositiveButton(getString(R.string.lb_ok), 
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();   
						}
					});
			AlertDialog alert = ab.create();
			alert.show();
		} else {
			final AddrbookAdapter mAdapterCOP = new AddrbookAdapter(this, R.layout.addrbook_listview_row, cursor, 20, false, false, null, null);		
			// Mode 21 makes the list selectable; it is set back to 20 after sending.
			mAdapterCOP.setMode(21, false);
			Dialog _dlgPopup 
			= new AlertDialog.Builder(this) 
	        .setTitle(R.string.lb_moim_chgowner)
			.setAdapter(mAdapterCOP, null)
	        .setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() { 
	        	@Override
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		int cnt = mAdapterCOP.getCheckedItemCount();
					// Exactly one member must be checked; otherwise an error dialog with id 1001
					// is shown, which onDialogButtonClick leaves without action.
					if (cnt == 1) {
						_checkedItemsCop = mAdapterCOP.getCheckedItem();
						// API level 11 is Honeycomb, the same split as the other requests.
						if (Build.VERSION.SDK_INT >= 11) {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_CHANGE_OWNER), _moimInfo.getGPK(), Long.toString(_checkedItemsCop[0].getUOPK()));
						} else {
							new DoMoimNetWorker(SettingProfileActivity.this, SettingProfileActivity.this, true)
							.execute(Integer.toString(MoimRequest.IMODE_MOIM_CHANGE_OWNER), _moimInfo.getGPK(), Long.toString(_checkedItemsCop[0].getUOPK()));
						}
						mAdapterCOP.clearChoices();
						mAdapterCOP.setMode(20, false);
					} else {
			            AndroidTools.showCustomDialog(SettingProfileActivity.this, 9001, 1001, getString(R.string.msg_cens_spa_group_admin_change_fail1), SettingProfileActivity.this);
					} 
	            } 
	        })
	        .setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() { 
	        	@Override
	        	public void onClick(DialogInterface dialog, int whichButton) {
    				dialog.cancel();
    				// Cancelling also clears any selection in the main member adapter.
    				if (mAdapter != null) mAdapter.clearChoices();
	        	} 
	        })
	        .create();
			_dlgPopup.show();
		}
	}
}

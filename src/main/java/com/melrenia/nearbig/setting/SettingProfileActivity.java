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

/**
 * Shows either a group's profile, when a MoimInfo arrives by parcel or by group key, or otherwise
 * the user's own profile.
 */
public class SettingProfileActivity extends EzActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		ImageDownloaderSetter, AsyncTaskerUIListener, CustmDialogListener, RefreshUIListener {
	private static final int POPVIEW_PROFILE = 6;

	private static final int GOTO_MEMBER_MGMT = 101;
	private static final int INVITE_GROUP_MEMBER = 100;
	private static final int PICK_FROM_PPSIMAGE = 15;
	private static final int PICK_FROM_CAMERA = 10;
	private static final int PICK_FROM_ALBUM = 11;
	private static final int CROP_FROM_FILE = 33;

	private static final int DIALOG_ID_MSGVIEW = 1014;

	private static final int DIALOG_ID_MSGVIEW_EXIT = 1015;
	private static final int DIALOG_ID_MSGVIEW_INVITE = 1016;

	private static final int DIALOG_ID_PENDINGMOIM = 1101;
	private static final int GOTO_WATIJOINMEMBER_MGMT = 102;

	private static final int MENU_ID_NEWMESSAGE = 2;
	private static final int MENU_ID_CHAT = 3;
	private static final int MENU_ID_ADDMEMBER = 4;
	private static final int MENU_ID_MOIMBOARD = 9;
	private static final int MENU_ID_WITHDRAWMOIM = 5;
	private static final int MENU_ID_INVITESMS = 10;
	private static final int MOIM_VIEW_ADDMEMBER = 4;
	private static final int MOIM_VIEW_ADDMEMBER_CL = 5;

	private static final int MENU_ID_MNG_DELMOIM = 6;
	private static final int MENU_ID_MNG_DELMEMBER = 7;
	private static final int MENU_ID_MNG_CHGOWNER = 8;

	private static final int PICK_FROM_SECKEY_STORE_DIR = 68;

	private static final int PICK_FROM_SECKEY_FILE = 69;

	private static final int PICK_FROM_MAP = 44;

	private int _groupViewType;
	private MoimInfo _moimInfo = null;

	private ArrayList<BaseMember> addedMemberNotRegister;

	/**
	 * 999 lies outside every valid latitude and longitude, so it cannot be taken for a real
	 * position.
	 */
	private double _tempLatitude = 999;
	private double _tempLongitude = 999;
	private String _tempLocName = "";

	private ListView mlist = null;
	private GroupMemberAdapter mAdapter;
	private MoimMember[] _checkedItems = null;
	private ContactItem[] _checkedItemsCop = null;

	private boolean _moimInfoChangeAfterClose = false;

	private ProgressDialog _progressDlg = null;

	// 입력창.
	private View mDlgViewInput;

	private int _pendMoimStatus;

	private ArrayList<BaseMember> addMemberList;

	String appVer;
	String serviceDate;

	private String _prevBirth;

	private Uri mImageCaptureUri;
	private int REQUEST_WIFI_SELECT = 903;

	private Handler mHandler = new Handler();
	private boolean bWork = false;

	// Reloads the group info and clears the busy flag afterwards.
	private Runnable refreshRun = new Runnable() {
		@Override
		public void run() {
			refreshMoimInfo(true);
			bWork = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Mode 1 forces portrait, 2 forces landscape; any other value, including 0, follows the
		// sensor.
		if (conf.getScreenMode() == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (conf.getScreenMode() == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

		Window win = getWindow();
		// Custom title must be requested before any content view is set, so this has to run before
		// setContentView below.
		win.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		Intent thisIntent = getIntent();
		_execMode = thisIntent.getIntExtra("_execMode", 0);
		_moimInfo = (MoimInfo) thisIntent.getParcelableExtra("moimInfo");
		long moimGPK = getIntent().getLongExtra("_moimGPK", 0L);
		// Falls back to loading the group by key only when no parcel was passed; a key of 0, the
		// default when the extra is absent, means the private profile.
		if (_moimInfo == null && moimGPK > 0L) {
			_moimInfo = MoimDataManager.getInstance(this).getMoimInfo(Long.toString(moimGPK));
		}

		if (_moimInfo != null) {
			setContentView(com.melrenia.nearbig.R.layout.listview_inputstyle_activity);
			// Non-owners only get the member view mode
			if (_execMode == 500 && _moimInfo.getOwnerUOPK() != NMConfiguration.getInstance(this).getUOPK()) {
				_execMode = 503;
			}
		} else {
			setContentView(com.melrenia.nearbig.R.layout.setting_profile);
		}

		// The custom title layout can only be applied after setContentView, whichever layout was
		// chosen.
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
		// INVISIBLE rather than GONE keeps the button's space in the title bar.
		btnRight.setVisibility(View.INVISIBLE);

		// Any status other than accepted or channel-plus-nojoin is treated as pending and gets the
		// pending profile.
		if (_moimInfo != null) {
			if (_moimInfo.getStatus() != MoimDBAdapter.MoimColumns.STATUS_ACCEPTED
					&& _moimInfo.getStatus() != MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN) {
				initPNDGroupProfile();
			} else {
				initGroupProfile();
			}
			// Refresh callbacks are registered only for group profiles, not for the private one.
			NMConfiguration.getInstance(this).setRefreshListener(this);
		} else {
			initPrivateProfile();
		}
	}

	/**
	 * Fills the user's own profile from the stored configuration; name, message and photo all
	 * report clicks to this activity.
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
		// Both text fields share this activity as click listener and carry different tags.
		etName.setTag("name");
		etName.setOnClickListener(this);

		etMessage.setText(conf.getSmallTalk());
		etMessage.setTag("smalltalk");
		etMessage.setOnClickListener(this);

		// A photo id of 0 or less means no stored photo, so the database is not queried.
		if (conf.getProfilePhoto() > 0L) {
			byte[] blob = MoimDBAdapter.getInstance(this).getPhoto(conf.getProfilePhoto(), "9");
			// With no stored blob the view keeps its layout image.
			if (blob != null) {
				// Decoded at a 100 by 100 request.
				Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100);
				ivProfile.setImageBitmap(bmp);
			}
		}

		initBirth();
		ivProfile.setOnClickListener(this);
	}
}

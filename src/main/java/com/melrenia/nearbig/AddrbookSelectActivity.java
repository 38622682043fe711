/*
 * Lets the user pick friends, groups, phone-book contacts or received vCards, then hands the picks
 * to chat, group, board or contact-saving flows. The `_execMode` intent extra chooses the flow.
 * `onCreate` sets up the title bar, buttons and permissions for that mode, then `changeMode` calls
 * `loadAddrData`, which puts the matching cursor or array adapter on `mLvAddrbook`. Buttons and
 * menus copy the checked rows into `_checkedItems`. `doWorkDone` then starts a chat, returns a
 * result intent, or runs `DoWorkAddrbook` in the background to build a vCard message or save
 * contacts. Network replies arrive in `updateUI`, which shows a message and reloads the list.
 */
package com.melrenia.nearbig;

import android.Manifest;
import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.badge.BadgeButton;
import com.melrenia.nearbig.board.BoardListViewLmActivity;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.board.MoimSelectAdapter;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.chat.ChatViewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ContactItem;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.CustmDialogListener;
import com.melrenia.nearbig.listener.GroupSelectMenuListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.JiinDataManager;
import com.melrenia.nearbig.manager.MoimDataManager;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.setting.SettingProfileActivity;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.RSATools;
import com.melrenia.util.ToolTip;
import com.woozzu.android.widget.IndexableListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The listener interfaces route events back into this one activity. Row taps go to `onItemClick`.
 * Header and bottom buttons go to `onClick`. Global refreshes arrive in `refreshUI` once
 * `onResume` registers this object with `NMConfiguration`. Group picks from the contact-group menu
 * arrive in `menuSelected`, and custom dialog buttons arrive in `onDialogButtonClick`.
 */
public class AddrbookSelectActivity extends NewMoimImplActivity implements OnItemClickListener, OnClickListener, RefreshUIListener, GroupSelectMenuListener, OnScrollListener, CustmDialogListener {
	/**
	 * Request code used when a contact's detail screen is opened in the phone-book send mode.
	 * `onActivityResult` passes that screen's OK result straight back to this activity's caller
	 * and finishes.
	 */
	public static final int ADDRVIEW_SEND = 1;
	/**
	 * Result-intent extra keys read by the caller. `RETVAL_ITEMS` holds the picked members,
	 * `RETVAL_MSG` and `RETVAL_GROUPTYPE` describe a vCard send, `RETVAL_SECURECHAT` carries the
	 * secure-chat choice, and `RETVAL_ROOMID` names the chat room.
	 */
	public static final String RETVAL_ITEMS = "_selItems";
	public static final String RETVAL_MSG = "_retMsg";
	public static final String RETVAL_GROUPTYPE = "_groupType";
	public static final String RETVAL_SECURECHAT = "_secureChat";
	public static final String RETVAL_ROOMID = "roomID";
	public static final String TAB_CHANGE = "_tabChange";

	/**
	 * Request codes for child activities started with `startActivityForResult`, plus input extras:
	 * `INVAL_MSGID` names a sent chat message whose vCards are listed, and `INVAL_VCARD` carries a
	 * received vCard bundle.
	 */
	public static final int VIEW_ONE_ADDRBOOK = 9;
	public static final int MOIM_VIEW_ADDMEMBER = 4;
	public static final int MOIM_VIEW_ADDMEMBER_CL = 5;
	public static final int POPVIEW_PROFILE = 6;
	public static final String INVAL_MSGID = "_msgid";
	public static final String INVAL_VCARD = "_vcardinfo";

	public static final String TAG = "AddrbookSelectActivity";
	
	/**
	 * Option-menu item ids. `onResume`, `loadAddrData` and `doWorkDone` also compare `_execMode`
	 * against `MENU_ID_ADDMEMBER`, `MENU_ID_MOIMBOARD` and `MENU_ID_ADDMEMBER_INPUT`, so changing
	 * these values changes those branches as well.
	 */
	private static final int MENU_ID_NEWMESSAGE = 2;
	private static final int MENU_ID_INVITESMS = 9;
	private static final int MENU_ID_CHAT = 3;
	private static final int MENU_ID_ADDMEMBER = 4;
	private static final int MENU_ID_WITHDRAWMOIM = 5;
	private static final int MENU_ID_MNG_DELMOIM = 6;
	private static final int MENU_ID_ADDMEMBER_INPUT = 10;
	private static final int MENU_ID_ADDRGROUP = 11;
	private static final int MENU_ID_MOIMBOARD = 12;

	/**
	 * Ids passed to `showCustomDialog`. It stores the id in `_dlgID`, so the OK handler of a
	 * shared dialog can tell the plain variant from the `_EXIT` variant, which also finishes the
	 * activity.
	 */
	private static final int DIALOG_ID_FRNDSRECV = 1020;
	private static final int DIALOG_ID_MSGVIEW = 1014;
	private static final int DIALOG_ID_MSGVIEW_EXIT = 1015;
	private static final int DIALOG_ID_MSGVIEW_INVITE = 1016;
	private static final int DIALOG_ID_INPUTMEMBER = 1100;
	private static final int DIALOG_ID_PENDINGMOIM = 1101;
	private static final int DIALOG_ID_MOIM_MSGVIEW = 1114;
	private static final int DIALOG_ID_MOIM_MSGVIEW_EXIT = 1115;
	
	/**
	 * Permission request codes. `onRequestPermissionsResult` creates `ContactUtils` for TYPE1 and
	 * reloads the list for TYPE2. Both finish with `RESULT_CANCELED` if the contacts permissions
	 * are still denied. The literal 60001 used elsewhere only sends the address-book check intent
	 * once permission is granted.
	 */
	private final int APP_PERMISSIONS_REQUEST_TYPE1 = 1;
	private final int APP_PERMISSIONS_REQUEST_TYPE2 = 2;

	/**
	 * At most one of these adapters feeds `mLvAddrbook` at a time, chosen in `loadAddrData`.
	 * `mAdapter` wraps `mDBCursor`. The groups adapter lists phone-book groups, the vCard adapter
	 * lists inline vCard lines, and `mAdapter4Moim` lists joined groups for chat invites.
	 */
	private AddrbookAdapter mAdapter;
	private AddrbookAdapter4Groups mAdapter4Groups;
	private AddrbookAdapter4VCard mAdapter4VCard;
	private MoimSelectAdapter mAdapter4Moim;

	/**
	 * Current list cursor. Each `loadAddrData` branch that replaces it closes the old one first,
	 * and `onStop` closes it. `onResume` reloads when it finds the cursor closed, so coming back
	 * to the screen rebuilds the list.
	 */
	private Cursor mDBCursor = null;

	private EditText edSearch;
	private View mDlgViewInput;

	/**
	 * True while the list shows groups rather than people. `changeMode` toggles it, and
	 * `loadAddrData`, `DoWorkAddrbook` and `doWorkDone` branch on it.
	 */
	private boolean _groupMode = false;
	/**
	 * Last search text applied by `loadAddrData`, which stores whatever it was called with.
	 * Reloads reuse it so a refresh keeps the current filter.
	 */
	protected String _searchText = null;
	/**
	 * Phone-book group whose contacts are listed in the phone-book send mode. `onItemClick` sets
	 * it from the tapped group row, or to -1 when the all-groups header row is tapped.
	 */
	protected long _groupId = -1;
	/**
	 * Set when a profile popup returns action 5. The next `onResume` only invalidates the list
	 * view instead of reloading data.
	 */
	private boolean bRefreshNeed = false;
	/**
	 * Chat room the invite is for. Values of 0 or below mean there is no room yet, and
	 * `doWorkDone` then creates a new chat instead of returning the picks.
	 */
	private long _roomID = -1;

	/**
	 * `_moimID` is the local id of the group being edited or shared to. It comes from a "moimID"
	 * extra or is resolved from a "gpk" extra through `MoimDBAdapter`.
	 */
	private long _moimID = -1;
	/**
	 * `_bSecureChatAvail` is the caller's "_secureChat" extra and enables the secure chat button.
	 * `_bSecureChatSelected` records whether the user chose it. `doWorkDone` then requires every
	 * pick to hold an unexpired member key.
	 */
	private boolean _bSecureChatAvail = false;
	private boolean _bSecureChatSelected = false;

	/**
	 * `_moimInfo` is read for the group id, status and GPK when sending SMS invites and adding
	 * members. `bRefreshMoim` asks `loadAddrData` to re-read the group header row from the
	 * database once.
	 */
	private MoimInfo _moimInfo = null;
	boolean bRefreshMoim = false;

	/**
	 * `_vcardInfo` is the received vCard bundle. Its `rctype` picks between database rows and an
	 * inline text list. `_msgId` names the sent message whose vCards are shown in the sent-vCard
	 * mode.
	 */
	private VCardInfo _vcardInfo = null;
	private long _msgId = -1;

	/**
	 * Selection handed from the button handlers to `doWorkDone` and `DoWorkAddrbook`. Every path
	 * rebuilds it right before use, so stale contents from an earlier screen state are not read.
	 */
	private ContactItem[] _checkedItems = null;
	/**
	 * Set by `requestReload`, by the join-request detail view and by the add-member mode. The next
	 * `onResume` then requeries or reloads the list before showing it.
	 */
	private boolean bReloadNeed = false;

	/**
	 * Target phone-book group and account for saving received vCards. `menuSelected` fills them,
	 * and `DoWorkAddrbook`'s save branch passes them to `ProtocolTools.saveContactToken`. A group
	 * id of 0 means none was chosen.
	 */
	private long _selGroupID = 0;
	private Account _selAccount = null;

	/**
	 * Re-read from the "sgid" extra on every resume and passed to the board-share friend query.
	 */
	private long _sharedGid = -1;

	/**
	 * The list that every mode draws into. `_totalGroupLVHeader` is the "all groups" row that
	 * `changeMode` adds to it only while the phone-book send mode shows groups.
	 */
	private IndexableListView mLvAddrbook;
	private View _totalGroupLVHeader;

	/**
	 * Device phone-book helper. It is created only after both contacts permissions are granted, so
	 * phone-book branches check it for null or wait for the permission callback.
	 */
	ContactUtils _contactUtils = null;

	/**
	 * `_frndsScMode` remembers which friend-management request was last sent ("0" request, "1"
	 * accept, "2" block, "3" cancel, "4" delete). `updateUI` uses it to pick the matching success
	 * or failure message. `_frndsItem` is the row that request concerns.
	 */
	String _frndsScMode = "";
	ContactItem _frndsItem = null;
	private LinearLayout _buttonLayout = null;

	/**
	 * 2 shows people and 1 shows groups. The header tab handlers switch it, `changeMode`
	 * highlights the matching tab, and `loadAddrData` picks the query from it. The board-share
	 * query also tests for 20.
	 */
	private int _friendsTargetType = 2; // 페이지의 친구 선택 여부
	/**
	 * `_prevTargetPks` holds share targets chosen earlier, as given by the caller. When
	 * `_prevTargetPksShow` is 1 they are pre-checked in the adapter. When it is 0 they are split
	 * into the pk and phone lists below, which feed the database queries instead.
	 */
	private String _prevTargetPks = null;
	private int _prevTargetPksShow = 1;
	private String _prevTargetPks4Query = null;
	private String _prevTargetPhones4Query = null;

	/**
	 * Result of `requestWindowFeature`. When true the screen runs standalone with its own title
	 * bar. When false it is embedded and most mode setup in `onCreate` is skipped.
	 */
	boolean _customTitleSupported = false;

	/**
	 * Context used for dialogs and chat launches. It is this activity when standalone, or the
	 * parent activity when embedded.
	 */
	Context contextPopup_ = null;

	/**
	 * Row whose profile popup is open. `onActivityResult` uses it to call, chat with or text that
	 * person according to the returned action.
	 */
	private ContactItem _selectedProfile = null;

	/**
	 * Popup context for the superclass's dialogs and workers. It is this activity or its parent,
	 * as set in `onCreate`.
	 */
	@Override
	protected Context getPopupContext() {
		return contextPopup_;
	}

	@Override
	protected int getActivityPopup() {
		return TAB_STYLE;
	}

	/**
	 * Reads `_execMode` before `super.onCreate`, because the theme and the custom title feature
	 * must be requested before the content view is set. It then configures buttons, titles,
	 * permissions and listeners per mode, and finishes with `changeMode`, which loads the first
	 * list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// 단말기에서 설정된 화면회전 정보 강제 적용
		NMConfiguration conf = NMConfiguration.getInstance(this);
		// Screen mode 1 forces portrait, 2 forces landscape, and any other value follows the
		// sensor.
		if (conf.getScreenMode() == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (conf.getScreenMode() == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		_execMode = getIntent().getIntExtra("_execMode", 0);
		final String title = getIntent().getStringExtra("_title");

		// The friends tab is embedded and uses its own layout without the custom title, so
		// `_customTitleSupported` stays false and the long standalone setup below is skipped.
		if (_execMode == EXEC_ADDRS_TABFRNDS) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.friendslist_tab_activity);
		} else {
			setTheme(R.style.custom_titlebar);
			_customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			super.onCreate(savedInstanceState);
			setContentView(R.layout.listview_addrtype_activity);
		}

		// Choice mode 2 is `AbsListView.CHOICE_MODE_MULTIPLE`, so several rows can stay checked at
		// once.
		mLvAddrbook = (IndexableListView) findViewById(R.id.lv_addrbook);
		mLvAddrbook.setChoiceMode(2);

		if (_execMode == EXEC_ADDRS_TABFRNDS) {
			mLvAddrbook.setFastScrollEnabled(true);
		}

		// The two "check all" bars start from the layout's visibility. Each mode below shows or
		// hides them, and the listener at the end of `onCreate` is attached only if the plain bar
		// ends up visible.
		LinearLayout chkallLayout = (LinearLayout) findViewById(R.id.layerCheckAll);
		LinearLayout chkallfriendLayout = (LinearLayout) findViewById(R.id.layerCheckAllFriend);
		Button tvTitle = null;

		// 타이틀 위치에 표시
		if (_customTitleSupported) {
			// 사용자 또는 관리자의 잠금 설정에 대한 요청을 한다.
			NMConfiguration.getInstance(this).checkLock(this, null, null, -99, false);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
			contextPopup_ = this;

			// The left title button doubles as the title text and as a back button. `tvTitle`
			// aliases it, so later `setText` calls on `tvTitle` relabel the back button.
			final Button btnLeft = (Button) findViewById(R.id.ctbar_btnleft);
			final Button btnRight = (Button) findViewById(R.id.ctbar_btnright);
			tvTitle = btnLeft;

			btnLeft.setVisibility(View.VISIBLE);
			// Closing this screen when the main activity is not running would leave no screen
			// behind. The handler therefore restarts the main activity with `CLEAR_TOP` after
			// `finish()`.
			btnLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
					if (NeMoimActivity.getInstance() == null) {
						Intent it = new Intent(AddrbookSelectActivity.this, NeMoimActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(it);
					}
				}
			});

			LinearLayout layerTextInfo = (LinearLayout) findViewById(R.id.layerTextInfo);
			layerTextInfo.setVisibility(View.GONE);

			// Adding users to a new group: starts on the people list (`_groupMode` false) and
			// shows the search and tab header.
			if (_execMode == EXEC_ADDRS_NEWMOIMUSER_F) {
				_groupMode = false;
				_moimID = getIntent().getLongExtra("moimID", -1);
				initHeaderView();
			} else if (_execMode == EXEC_ADDRS_RECVADDRINCHAT || _execMode == EXEC_ADDRS_RECVADDRINBOARD || _execMode == EXEC_ADDRS_RECVADDRINBOARDREPLY || _execMode == EXEC_ADDRS_SENDEDADDRINCHAT) { // vCard 첨부
				if (_execMode == EXEC_ADDRS_SENDEDADDRINCHAT) {
					_msgId = getIntent().getLongExtra(INVAL_MSGID, -1);
				}

				chkallLayout.setVisibility(View.VISIBLE);
				final TextView tvInfo = (TextView) findViewById(R.id.ctbar_info);
				tvInfo.setVisibility(View.VISIBLE);
				tvInfo.setText(getString(R.string.lb_group_notset));
				_bottomMenu = (LinearLayout) findViewById(R.id.menu_layout);

				// F1 opens the phone-book group menu. The choice comes back through
				// `menuSelected`, which sets `_selGroupID` and `_selAccount` and shows the group
				// name in the info label.
				Button btnF1 = (Button) _bottomMenu.findViewById(R.id.btnF1);
				btnF1.setText(R.string.lb_group_set);
				btnF1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						_contactUtils.showGroupSelectMenuList(AddrbookSelectActivity.this, _selGroupID, "", AddrbookSelectActivity.this);
					}
				});

				Button btnF2 = (Button) _bottomMenu.findViewById(R.id.btnF2);
				btnF2.setText(R.string.lb_save);
				// F2 takes the checked rows from the vCard adapter when inline vCards are shown,
				// otherwise from the cursor adapter. It refuses an empty selection with a toast.
				// Otherwise it calls `doWorkDone`, which for these modes runs `DoWorkAddrbook` to
				// save the contacts.
				btnF2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// vCard 전송 그룹 동기화
						if (_execMode == EXEC_ADDRS_SENDADDRINCHAT) {
							if (_groupMode) {
								if (!_bCheckAllGroup && mAdapter4Groups.getCheckedItemCount() == 0) {
									String message = getString(R.string.msg_error_select_target_none);
									Toast.makeText(AddrbookSelectActivity.this, message, Toast.LENGTH_SHORT).show();
									return;
								}
							} else {
								_checkedItems = mAdapter.getCheckedItem();
								if (_checkedItems == null || _checkedItems.length == 0) {
									String message = getString(R.string.msg_error_select_target_none);
									Toast.makeText(AddrbookSelectActivity.this, message, Toast.LENGTH_SHORT).show();
									return;
								}
							}
						} else {
							if (mAdapter4VCard != null)
								_checkedItems = mAdapter4VCard.getCheckedItem();
							else
								_checkedItems = mAdapter.getCheckedItem();
							if (_checkedItems == null || _checkedItems.length == 0) {
								String message = getString(R.string.msg_error_select_target_none);
								Toast.makeText(AddrbookSelectActivity.this, message, Toast.LENGTH_SHORT).show();
								return;
							}
						}

						doWorkDone(0, null);
					}
				});

				// `_vcardInfo` must be set before the first `loadAddrData`, which reads its
				// `rctype` and `msgid` in these modes.
				_vcardInfo = getIntent().getParcelableExtra(INVAL_VCARD);
				// Saving contacts needs both contacts permissions. If either is missing, both
				// missing ones are requested under TYPE1. The callback then creates
				// `ContactUtils`, or finishes the screen as cancelled.
				boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
				boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
				if (bWRITE_CONTACTS && bREAD_CONTACTS) { // 권한 허용됨
					if (_contactUtils == null)
						_contactUtils = new ContactUtils(AddrbookSelectActivity.this, null, null, true, this);
				} else { // 권한 허용 안됨
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (bWRITE_CONTACTS == false)
						arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
					if (bREAD_CONTACTS == false)
						arrReqPermission.add(Manifest.permission.READ_CONTACTS);
					AppPermissionUtil.requestPermission(AddrbookSelectActivity.this, null, arrReqPermission.toArray(new String[0]), APP_PERMISSIONS_REQUEST_TYPE1);
				}
			} else if (_execMode == EXEC_ADDRS_SENDADDRINCHAT) { // vCard 그룹 동기화
				chkallLayout.setVisibility(View.GONE);
				_groupMode = false;

				boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
				boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
				if (bWRITE_CONTACTS && bREAD_CONTACTS) { // 권한 허용됨
					if (_contactUtils == null)
						_contactUtils = new ContactUtils(AddrbookSelectActivity.this, null, null, true, this);
				} else { // 권한 허용 안됨
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (bWRITE_CONTACTS == false)
						arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
					if (bREAD_CONTACTS == false)
						arrReqPermission.add(Manifest.permission.READ_CONTACTS);
					AppPermissionUtil.requestPermission(AddrbookSelectActivity.this, null, arrReqPermission.toArray(new String[0]), APP_PERMISSIONS_REQUEST_TYPE1);
				}

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				_totalGroupLVHeader = inflater.inflate(R.layout.addrbook_listview_row, null);
				View layout_Label = _totalGroupLVHeader.findViewById(R.id.layout_Label);
				layout_Label.setVisibility(View.GONE);
				View ivAddrbookThumbnail = _totalGroupLVHeader.findViewById(R.id.ivAddrbookThumbnail);
				ivAddrbookThumbnail.setVisibility(View.GONE);
				View tvAddrbookPhone = _totalGroupLVHeader.findViewById(R.id.tvAddrbookPhone);
				tvAddrbookPhone.setVisibility(View.GONE);
				View tvAddrbookName = _totalGroupLVHeader.findViewById(R.id.tvAddrbookName);
				((TextView) tvAddrbookName).setText(getString(R.string.lb_group_all));
				CheckBox cbox = (CheckBox) _totalGroupLVHeader.findViewById(R.id.cbAddrbook);
				cbox.setOnClickListener(_groupAllCheck);
				initHeaderView();
			} else if (_execMode == EXEC_ADDRS_BOARDNOTIFY) {
				// 공유하기 화면에서 대상 선택
				chkallLayout.setBackgroundColor(0xFFF7F7F7);
				// Share-target selection for a board post. The all-friends checkbox has an empty
				// listener because the done button reads its state directly. An invite button
				// opens the friend-invite screen.
				chkallLayout.setVisibility(View.VISIBLE);
				chkallfriendLayout.setVisibility(View.GONE);

				CheckBox cbCheckAllFriend = (CheckBox) findViewById(R.id.cbCheckAllFriend);
				cbCheckAllFriend.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					}
				});

				Button btnFrndsInvite = (Button) findViewById(R.id.btnFrndsInvite);
				btnFrndsInvite.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent ib = new Intent(AddrbookSelectActivity.this, FriendsInviteActivity.class);
						ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						ib.putExtra("_execMode", EXEC_FRIENDINVITE_FRIEND);
						startActivity(ib);
					}
				});
				btnFrndsInvite.setVisibility(View.VISIBLE);

				// `_roomID` and the group come from the caller. A group key is turned into a local
				// id only when it is non-empty.
				_roomID = getIntent().getLongExtra("roomID", 0);
				String gpk = getIntent().getStringExtra("gpk");
				if (gpk != null && gpk.length() > 0) {
					_moimID = MoimDBAdapter.getInstance(this).getMoimID(gpk, true);
				}
				// With `targetPksShow` 0, `ProtocolTools.getTargetUsers` splits the earlier
				// targets. Element 0 feeds the pk filter and element 1 the phone filter of the
				// share query, and a null result leaves both filters null.
				_prevTargetPks = getIntent().getStringExtra("targetPks");
				_prevTargetPksShow = getIntent().getIntExtra("targetPksShow", 1);
				if (_prevTargetPksShow == 0) {
					String[] re = ProtocolTools.getTargetUsers(_prevTargetPks, ",");
					if (re != null) {
						_prevTargetPks4Query = re[0];
						_prevTargetPhones4Query = re[1];
					}
				}

				initHeaderView();
			} else if (_execMode == EXEC_ADDRS_BOARDNOTIFY_REPLY) {
				// 공유하기 화면에서 대상 해제
				String gpk = getIntent().getStringExtra("gpk");
				// Share-target removal for a reply: the caller passes the current target pks and
				// phones directly, and `loadAddrData` uses them to list only those targets.
				if (gpk != null && gpk.length() > 0) {
					_moimID = MoimDBAdapter.getInstance(this).getMoimID(gpk, true);
				}
				_prevTargetPks4Query = getIntent().getStringExtra("targetPks");
				_prevTargetPhones4Query = getIntent().getStringExtra("targetPhones");

				initHeaderView();
			} else if (_execMode >= EXEC_ADDRS_ADDCHATUSER) { // start chat
				_roomID = getIntent().getLongExtra(RETVAL_ROOMID, 0);
				_bSecureChatAvail = getIntent().getBooleanExtra("_secureChat", false);
				// With secure chat offered for a new chat, the right "done" button is hidden and
				// the bottom F1 (normal) and F2 (secure) buttons start the chat through `onClick`.
				// `_checkedListener` shows that bar only while something is checked.
				if (_bSecureChatAvail && _execMode == EXEC_ADDRS_ADDCHATUSER) {
					btnRight.setVisibility(View.INVISIBLE);

					_bottomMenu = (LinearLayout) findViewById(R.id.menu_layout);
					Button button = (Button) _bottomMenu.findViewById(R.id.btnF1);
					button.setOnClickListener(this);
					Button button1 = (Button) _bottomMenu.findViewById(R.id.btnF2);
					button1.setOnClickListener(this);
				}

				// A "gpk" extra, when present and non-empty, overrides the "moimID" extra.
				_moimID = getIntent().getLongExtra("moimID", -1);
				String gpk = getIntent().getStringExtra("gpk");
				if (gpk != null && gpk.length() > 0) {
					_moimID = MoimDBAdapter.getInstance(this).getMoimID(gpk, true);
				}

				if (_execMode <= EXEC_ADDRS_ADDCHATUSER4SETTING) {
					initHeaderView();
				}
			} else if (_execMode == EXEC_ADDRS_NEWMOIMUSER || _execMode == EXEC_ADDRS_ADDMOIMUSER_A) { // 그룹에 유저 추가 or 화면 전환
				// Adding users to an existing group: `moimID` selects the group, and the last
				// block of `onCreate` sets the starting tab from "_isGroupViewFirst".
				chkallLayout.setVisibility(View.GONE);
				_moimID = getIntent().getLongExtra("moimID", -1);
				initHeaderView();
			} else if (_execMode == EXEC_ADDRS_TABMOIMSENDREQJOIN) { // 공개그룹리스트
			} else {
				// Request-list modes and any other remaining mode. Above `EXEC_ADDRS_FRNDSREJECT`
				// the title button is restyled as a tab and toggles the list through `changeMode`
				// instead of acting as back.
				chkallLayout.setVisibility(View.GONE);
				_moimID = getIntent().getLongExtra("moimID", -1);
				if (_execMode > EXEC_ADDRS_FRNDSREJECT) {
					tvTitle.setBackgroundResource(R.drawable.btn_bg_subtab_selector);
					tvTitle.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							changeMode(v);
						}
					});
				}
			}

			// A caller-supplied "_title" wins. Otherwise the label is chosen per mode, with a
			// generic group label as the fallback.
			if (tvTitle != null) {
				if (title != null)
					btnLeft.setText(title);
				else if (_execMode == EXEC_ADDRS_TABFRNDSRECV)
					tvTitle.setText(R.string.lb_common_reqfriend_tome);
				else if (_execMode == EXEC_ADDRS_TABFRNDSSEND)
					tvTitle.setText(R.string.lb_sm_reqfrnds_byme);
				else if (_execMode == EXEC_ADDRS_TABMOIMRECV)
					tvTitle.setText(R.string.lb_sm_reqmoim);
				else if (_execMode == EXEC_ADDRS_FRNDSREJECT)
					tvTitle.setText(R.string.lb_frndsrejected);
				else if (_execMode == EXEC_ADDRS_TABMOIMSENDREQJOIN)
					tvTitle.setText(R.string.lb_sm_sent_reqjoinmoim);
				else if (_execMode == EXEC_ADDRS_NEWMOIMUSER_F)
					tvTitle.setText(R.string.lb_common_group_add);
				else if (_execMode == EXEC_ADDRS_RECVADDRINCHAT || _execMode == EXEC_ADDRS_RECVADDRINBOARD) // vCard 첨부
					tvTitle.setText(R.string.lb_group_notset);
				else if (_execMode == EXEC_ADDRS_ADDCHATUSER || _execMode == EXEC_ADDRS_ADDCHATUSER4SETTING)
					tvTitle.setText(R.string.lb_common_chat_user_invite);
				else if (_execMode == EXEC_ADDRS_BOARDNOTIFY || _execMode == EXEC_ADDRS_BOARDNOTIFY_REPLY)
					tvTitle.setText(R.string.lb_targetshare_friends);
				else
					tvTitle.setText(R.string.lb_addr_viewgroup);
			}

			if (btnRight != null) {
				// List-only modes up to `EXEC_ADDRS_TABMOIMSENDREQJOIN` keep the right button
				// invisible but still laid out, carrying the left button's text. The vCard modes
				// drop it because their bottom bar has its own save button.
				if (_execMode <= EXEC_ADDRS_TABMOIMSENDREQJOIN) {
					btnRight.setText(btnLeft.getText());
					btnRight.setVisibility(View.INVISIBLE);
				} else if (_execMode != EXEC_ADDRS_RECVADDRINCHAT && _execMode != EXEC_ADDRS_RECVADDRINBOARD && _execMode != EXEC_ADDRS_RECVADDRINBOARDREPLY && _execMode != EXEC_ADDRS_SENDEDADDRINCHAT) {
					btnRight.setText(getString(R.string.lb_common_done));
					// "Done" handler. It validates the selection for the active mode, and in
					// board-share mode treats the all-friends checkbox or an empty selection as a
					// valid answer. It then calls `doWorkDone`.
					btnRight.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// In the group list of the phone-book send mode, the checked
							// all-groups header counts as a selection even though
							// `mAdapter4Groups` has nothing checked.
							if (_execMode == EXEC_ADDRS_SENDADDRINCHAT && _groupMode) {
								if (!_bCheckAllGroup && mAdapter4Groups.getCheckedItemCount() == 0) {
									String message = getString(R.string.msg_error_select_target_none);
									Toast.makeText(AddrbookSelectActivity.this, message, Toast.LENGTH_SHORT).show();
									return;
								}
							} else {
								// Board share with all friends checked returns only
								// `_isAllFriends=true` and skips the per-row selection.
								if (_execMode == EXEC_ADDRS_BOARDNOTIFY) {
									CheckBox cbcb = (CheckBox) findViewById(R.id.cbCheckAllFriend);
									if (cbcb.isChecked()) {
										// 친구 전체 체크 => 친구 전체에 공유하기
										Intent it = new Intent();
										it.putExtra("_isAllFriends", true);
										setResult(RESULT_OK, it);
										finish();
										return;
									}
								}
								if (mAdapter4VCard != null)
									_checkedItems = mAdapter4VCard.getCheckedItem();
								else
									_checkedItems = mAdapter.getCheckedItem();

								// For board share and reply an empty selection is a valid answer.
								// The screen returns `RESULT_OK` with no items instead of the
								// usual "select a target" toast.
								if (_checkedItems == null || _checkedItems.length == 0) {
									if (_execMode == EXEC_ADDRS_BOARDNOTIFY || _execMode == EXEC_ADDRS_BOARDNOTIFY_REPLY) {
										Intent it = new Intent();
										setResult(RESULT_OK, it);
										finish();
										return;
									}

									String message = getString(R.string.msg_error_select_target_none);
									Toast.makeText(AddrbookSelectActivity.this, message, Toast.LENGTH_SHORT).show();
									return;
								}
							}

							// In the chat-settings invite, secure chat is selected automatically
							// whenever it is available, so `doWorkDone` applies the member-key
							// check.
							if (_execMode == EXEC_ADDRS_ADDCHATUSER4SETTING && _bSecureChatAvail)
								_bSecureChatSelected = true;
							
							doWorkDone(0, null);
						}
					});
				} else
					btnRight.setVisibility(View.GONE);
			} else
				btnRight.setVisibility(View.GONE);
		} else {
			// Embedded in a parent (no custom title): dialogs are built on the parent's context,
			// and the check-all bar and info text are hidden.
			contextPopup_ = this.getParent();
			chkallLayout.setVisibility(View.GONE);
			LinearLayout layerTextInfo = (LinearLayout) findViewById(R.id.layerTextInfo);
			layerTextInfo.setVisibility(View.GONE);
		}

		// The plain check-all box checks or clears every row in whichever list is active: the
		// vCard list when it exists, otherwise the cursor list.
		if (chkallLayout.getVisibility() == View.VISIBLE) {
			CheckBox cbCheckAll = (CheckBox) findViewById(R.id.cbCheckAll);
			cbCheckAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (mAdapter4VCard != null)
						mAdapter4VCard.checkAll(isChecked);
					else
						mAdapter.checkAll(isChecked);
				}
			});
		}

		// Row taps and the long-press menu are registered only for the friend-tab modes and the
		// vCard and phone-book modes. Other modes act only through row buttons and checkboxes.
		if (_execMode <= EXEC_ADDRS_TABFRNDSMAX || _execMode == EXEC_ADDRS_SENDADDRINCHAT || _execMode == EXEC_ADDRS_RECVADDRINCHAT || _execMode == EXEC_ADDRS_RECVADDRINBOARD || _execMode == EXEC_ADDRS_SENDEDADDRINCHAT) {
			mLvAddrbook.setOnItemClickListener(this);
			registerForContextMenu(mLvAddrbook);
		}

		// `changeMode` flips `_groupMode` for these modes. The flag is inverted here first, so
		// after the flip it equals the "_isGroupViewFirst" extra. `_friendsTargetType` is set to
		// match, so the header highlights the same tab.
		if (_execMode == EXEC_ADDRS_NEWMOIMUSER || _execMode == EXEC_ADDRS_ADDMOIMUSER_A) {
			_groupMode = getIntent().getBooleanExtra("_isGroupViewFirst", true);
			if (_groupMode)
				_friendsTargetType = 1;
			else
				_friendsTargetType = 2;
			_groupMode = !_groupMode;
			changeMode(tvTitle);
		} else
			changeMode(null);

		// The main activity's banner popup is closed whenever this screen opens.
		if (NeMoimActivity.getInstance() != null)
			NeMoimActivity.getInstance().closePopviewBanner();
	}

	/**
	 * Wires the friend/address tabs, the reset button and the search box in the header bar. Every
	 * text change stores the text and calls `loadAddrData` immediately, so typing filters the list
	 * letter by letter.
	 */
	private void initHeaderView() {
		if (_buttonLayout == null)
			_buttonLayout = (LinearLayout) findViewById(R.id.button_layout);

		// These modes hide the whole tab row and keep only the search field.
		if (_execMode == EXEC_ADDRS_ADDCHATUSER4SETTING || _execMode == EXEC_ADDRS_BOARDNOTIFY || _execMode == EXEC_ADDRS_BOARDNOTIFY_REPLY || _execMode == EXEC_ADDRS_NEWMOIMUSER_F) {
			_buttonLayout.findViewById(R.id.ll_btnHeader).setVisibility(View.GONE); // 친구와 주소록 버튼 숨김 처리
		}

		BadgeButton btnSF0 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF0);
		btnSF0.setText(getString(R.string.lb_common_friend));
		btnSF0.setOnClickListener(this);

		BadgeButton btnSF1 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF1);
		btnSF1.setText(getString(R.string.lb_common_group_addr));
		btnSF1.setOnClickListener(this);

		Button btnReset = (Button) _buttonLayout.findViewById(R.id.btnReset);
		btnReset.setOnClickListener(this);
		// The reset button keeps the search box in its tag. `onClick` clears that box, which fires
		// the watcher and reloads the list with an empty filter.
		btnReset.setTag(_buttonLayout.findViewById(R.id.edtSearch));

		EditText edtSearch = (EditText) _buttonLayout.findViewById(R.id.edtSearch);

		// The reset button shows only while the search box has text. An empty box still runs
		// `loadAddrData` with "", which differs from null in the invite-mode empty-result dialog
		// check.
		edtSearch.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				Button btnReset = (Button) _buttonLayout.findViewById(R.id.btnReset);
				if (s.length() == 0) {
					btnReset.setVisibility(View.GONE);
				} else {
					btnReset.setVisibility(View.VISIBLE);
				}

				_searchText = s.toString();
				loadAddrData(_searchText);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		if (_execMode == EXEC_ADDRS_BOARDNOTIFY) {
			_buttonLayout.setVisibility(View.VISIBLE);
		} else {
			_buttonLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows or hides the header bar while the list is flung. In board-share mode it always hides.
	 */
	private void showHeaderView(boolean bShow) {
		if (_buttonLayout == null) {
			_buttonLayout = (LinearLayout) findViewById(R.id.button_layout);
			// Hides the address tab only when the bar is looked up here first. When
			// `initHeaderView` ran earlier the tab stays visible.
			_buttonLayout.findViewById(R.id.btnSTF1).setVisibility(View.GONE);
		}

		if (bShow && _execMode != EXEC_ADDRS_BOARDNOTIFY) {
			_buttonLayout.setVisibility(View.VISIBLE);
		} else {
			_buttonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Fling state for `onScroll`. `flinging` is set by `onScrollStateChanged`. The other fields
	 * hold the last first-visible row, when it changed, when the header was last toggled, and the
	 * computed rows-per-second speed.
	 */
	boolean flinging = false;
	private int previousFirstVisibleItem = 0;
	private long previousEventTime = 0;
	private long previousActionTime = 0;
	private double speed = 0;

	/**
	 * Tracks only flings. Each time the first visible row changes it measures the speed and may
	 * toggle the header, at most once every 800 ms.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (flinging) {
			if (previousFirstVisibleItem != firstVisibleItem) {

				long currTime = System.currentTimeMillis();
				long timeToScrollOneElement = currTime - previousEventTime;
				// The speed is rows per second from the gap between two row changes, for example
				// 50 ms gives 1/50*1000 = 20. A 0 ms gap divides a double by zero, which gives
				// infinity rather than an exception.
				speed = ((double) 1 / timeToScrollOneElement) * 1000;

				if ((currTime - previousActionTime) > 800) {
					// Moving further down the list hides the header. Moving back up shows it only
					// if the fling is faster than 12 rows per second or the list has not reached
					// the top row.
					if (previousFirstVisibleItem < firstVisibleItem) { // uplist hide
						showHeaderView(false);
						previousActionTime = currTime;

					} else if (previousFirstVisibleItem > firstVisibleItem && (speed > 12 || firstVisibleItem >= 1)) { // downlist show
						showHeaderView(true);
						previousActionTime = currTime;
					}
				}

				previousFirstVisibleItem = firstVisibleItem;
				previousEventTime = currTime;
			}
		}
	}

	/* call back when scroll states change */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any state other than a fling turns tracking off, so slow drags never toggle the header.
		if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
			flinging = false; // no fling = no need to scroll
			return;
		} else
			flinging = true;
	}

	/**
	 * Closes the list cursor and stores `_execMode` back into the intent. `onResume` re-reads it
	 * from there and rebuilds the list, because it finds the cursor closed.
	 */
	@Override
	protected void onStop() {
		if (mDBCursor != null) {
			mDBCursor.close();
		}
		getIntent().putExtra("_execMode", _execMode);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Restores the mode and the shared group id from the intent. It then reloads when asked to or
	 * when `onStop` closed the cursor (on platforms newer than Honeycomb). Otherwise it may only
	 * invalidate the list. Finally it registers for global refresh callbacks.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		_execMode = getIntent().getIntExtra("_execMode", _execMode);
		_sharedGid = getIntent().getLongExtra("sgid", -1);

		if (bReloadNeed || (Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB && mDBCursor != null && mDBCursor.isClosed())) {
			reloadData(true);
			bReloadNeed = false;
			bRefreshNeed = false;
		} else if (_execMode == MENU_ID_ADDMEMBER) {

			// When the mode value equals `MENU_ID_ADDMEMBER` (4), nothing is reloaded now, but the
			// next resume is marked to reload.
			bReloadNeed = true;
		} else if (bRefreshNeed) {
			bRefreshNeed = false;
			mLvAddrbook.invalidate();
		}

		NMConfiguration.getInstance(this).setRefreshListener(this);
	}

	/**
	 * Reloads the list on restart, with the search box text when the box is set, visible and not
	 * blank, otherwise with no filter.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (edSearch == null || edSearch.getVisibility() != View.VISIBLE || edSearch.getText().toString().trim().length() <= 0) {
			// 검색어가 없는 경우 처리....
			loadAddrData(null);
		} else {
			loadAddrData(edSearch.getText().toString().trim());
		}
	}

	// ==== Context Menu

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
		// No long-press menu for modes past the friend tabs or for the received-request lists.
		// Otherwise the tapped cursor row becomes `_frndsItem`, and menu entries are hidden by
		// index according to the row's status columns.
		if (_execMode > EXEC_ADDRS_TABFRNDSMAX || _execMode == EXEC_ADDRS_TABFRNDSRECV || _execMode == EXEC_ADDRS_TABMOIMRECV)
			return;

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		Cursor c = (Cursor) mLvAddrbook.getAdapter().getItem(info.position);

		long id = c.getLong(c.getColumnIndex("_id"));
		// Rows with an `_id` of 0 or below get no menu.
		if (id <= 0)
			return;
		long uopk = c.getLong(c.getColumnIndex("uopk"));
		String name = c.getString(c.getColumnIndex("name"));
		String phone = c.getString(c.getColumnIndex("phone"));
		long photoId = c.isNull(c.getColumnIndex("photoID")) ? -1 : c.getLong(c.getColumnIndex("photoID"));

		int status = c.getInt(c.getColumnIndex("status"));
		int fstatus = c.getInt(c.getColumnIndex("fstatus"));

		_frndsItem = new ContactItem(id, name, phone, uopk, photoId, "");

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.frnd_context_menu, menu);

		// A row without a positive uopk, or with a status other than 1, loses menu entries 0, 1
		// and 4. A row whose fstatus is not 9 loses entries 1 and 2.
		if (uopk <= 0 || status != 1) {
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(false);
			menu.getItem(4).setVisible(false);
		}
		if (fstatus != 9) {
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		}
	}

	/**
	 * Runs the chosen entry for `_frndsItem`: chat, delete, reject, share or board. Delete and
	 * reject store `_frndsScMode` first, so `updateUI` can show the matching result message.
	 * Always reports the item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);

		Intent i = null;
		switch (item.getItemId()) {
		case R.id.frnd_ctxmenu_chat:
			ArrayList<BaseMember> mChatMemberList = new ArrayList<BaseMember>();
			mChatMemberList.add(_frndsItem);
			// Looks up or creates the one-to-one room for this member, then opens its chat view.
			long roomID = ChatDataManager.getInstance(contextPopup_).getRoomID(mChatMemberList, true, false);
			ChatTools.startChatView(contextPopup_, roomID, "", mChatMemberList, 1, 0, false);
			break;
		case R.id.frnd_ctxmenu_delete:
			// Delete is friend-management sub-mode "4" and reject is "2". The target list is the
			// uopk followed by "%", the same separator used for the other target lists in this
			// activity.
			_frndsScMode = "4";
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				new DoJiinNetWorker(getParent(), this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
			else
				new DoJiinNetWorker(getParent(), this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
			break;
		case R.id.frnd_ctxmenu_reject:
			_frndsScMode = "2";
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
				new DoJiinNetWorker(getParent(), this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
			else
				new DoJiinNetWorker(getParent(), this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
			break;
		case R.id.frnd_ctxmenu_share:
			// Opens a new board post with this friend already set as the share target.
			i = new Intent(this, BoardWriteActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
			i.putExtra("action", 1);
			i.putExtra("targetPks", ProtocolTools.getShareFileTargets(2, null, new BaseMember[] { _frndsItem }));
			startActivity(i);
			break;
		case R.id.frnd_ctxmenu_board:
			// Opens this friend's board list as a popup, clearing any board screens above it.
			Intent it = new Intent(this, BoardListViewLmActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			it.putExtra("_isPopup", true);
			it.putExtra("ownerUopk", _frndsItem.getUOPK());
			it.putExtra("ownerName", _frndsItem.getName());
			startActivity(it);
			break;
		default:
			break;

		}
		return true;
	}

	// ==== Option Menu

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every open. Direct member input is offered only in
		// `EXEC_ADDRS_ADDMOIMUSER_A`. The debug item (id 4444) is always added.
		menu.clear();

		if (_execMode >= EXEC_ADDRS_TABFRNDSMAX && _execMode == EXEC_ADDRS_ADDMOIMUSER_A) {
			menu.add(Menu.NONE, MENU_ID_ADDMEMBER_INPUT, 0, getString(R.string.lb_common_directinput)).setIcon(android.R.drawable.ic_menu_directions);
		}

		// Debug
		menu.add(Menu.NONE, 4444, 0, "디버깅").setIcon(android.R.drawable.ic_menu_add);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the debug dump (item 4444) first. For every other item except withdraw, add-member,
	 * delete-group and the ids from `MENU_ID_ADDMEMBER_INPUT` upward, it needs at least one
	 * checked row, copied into `_checkedItems`.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemid;

		if (item.getItemId() == 4444) {
			Cursor c;
			MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
			boolean bNotClose = false;

			// In these two modes the live list cursor is dumped and must not be closed. In other
			// modes a member query is opened and closed, and a job cursor is opened and closed,
			// before the whole Members table and the current list cursor are printed.
			if (_execMode == EXEC_ADDRS_SENDADDRINCHAT || _execMode == EXEC_ADDRS_TABFRNDS) {
				c = mDBCursor;
				bNotClose = true;
			} else
				c = dba.fetchMembers(9, null);
			if (c != null) {
				c.moveToFirst();
			}
			if (bNotClose == false) {
				c.close();
				dba.getJob(-1, 100).close();
			}

			String qry = "select * from Members";
			Cursor c1 = dba.getDatabase().rawQuery(qry, null);
			ToolTip.debugCursor(c1);
			c1.close();
			ToolTip.debugCursor(mDBCursor);
			handled = true;
		} else {
			itemid = item.getItemId();
			// Items below `MENU_ID_ADDMEMBER_INPUT` act on the current selection. An empty
			// selection ends the handler with a toast and skips `super.onOptionsItemSelected`.
			if (itemid != MENU_ID_WITHDRAWMOIM && itemid != MENU_ID_ADDMEMBER && itemid != MENU_ID_MNG_DELMOIM && itemid < MENU_ID_ADDMEMBER_INPUT) {
				_checkedItems = mAdapter.getCheckedItem();
				if (_checkedItems == null || _checkedItems.length == 0) {
					String message = getString(R.string.msg_error_select_target_none);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					return true;
				}
			}

			switch (itemid) {

			// Creates a chat with every checked member and clears the checks. Outside the friend
			// tabs the screen then closes.
			case MENU_ID_CHAT:
				ArrayList<BaseMember> membs = new ArrayList<BaseMember>();
				membs.addAll(Arrays.asList(_checkedItems));
				ChatTools.makeChatRoom(this, membs, false);
				mAdapter.clearChoices();
				if (_execMode > EXEC_ADDRS_TABFRNDSMAX)
					finish();
				break;

			case MENU_ID_NEWMESSAGE:
			case MENU_ID_INVITESMS:

				// Builds a ";"-joined phone list without repeats. For example checked phones A, B,
				// A give "A;B", and `dup` then holds 2 entries, which decides the SMS route below.
				HashMap<String, String> dup = new HashMap<String, String>();
				int mi = 0;
				String targetPhone = "";
				if (_execMode == EXEC_ADDRS_TABFRNDS) {
					for (int j = 0; j < _checkedItems.length; j++) {
						if (!dup.containsKey(_checkedItems[j].getPhoneNum())) {
							if (mi++ > 0)
								targetPhone += ";";
							targetPhone += _checkedItems[j].getPhoneNum();
							dup.put(_checkedItems[j].getPhoneNum(), null);
						}
					}
				} else if (_execMode == EXEC_ADDRS_TABFRNDSRECV) {
					// Pending-group rows (friend status -5) add the phones of that group's pending
					// members instead of their own. Join-request rows (-17) add nothing. All other
					// rows add their own phone.
					for (int j = 0; j < _checkedItems.length; j++) {
						if (_checkedItems[j].getFrndStatus() == -5 || _checkedItems[j].getFrndStatus() == -17) {
							MoimInfo mInfo = MoimDataManager.getInstance(this).getMoimInfo(Long.toString(_checkedItems[j].getUOPK()));
							if (_checkedItems[j].getFrndStatus() == -5) {
								String smembs = mInfo.getPendingMembers();
								if (smembs != null) {
									ArrayList<BaseMember> membs2 = new ArrayList<BaseMember>();
									MoimDataManager.getInstance(this).setPendingMembers(membs2, smembs);
									for (int k = 0; k < membs2.size(); k++) {
										if (!dup.containsKey(membs2.get(k).getPhoneNum())) {
											if (mi++ > 0)
												targetPhone += ";";
											targetPhone += membs2.get(k).getPhoneNum();
											dup.put(membs2.get(k).getPhoneNum(), null);
										}
									}
								}
							}
						} else {
							if (!dup.containsKey(_checkedItems[j].getPhoneNum())) {
								if (mi++ > 0)
									targetPhone += ";";
								targetPhone += _checkedItems[j].getPhoneNum();
								dup.put(_checkedItems[j].getPhoneNum(), null);
							}
						}
					}
				}

				// Up to 20 distinct phones go to the system SMS app through an `smsto:` URI. More
				// than that opens the in-app SMS screen for the group, with group type 4 when the
				// group status is 50 and 1 otherwise.
				if (dup.size() <= 20) {
					Intent itsms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + targetPhone));
					if (itemid == MENU_ID_INVITESMS) {
						String inviateMsg = getString(R.string.msg_invite);
						itsms.putExtra("sms_body", inviateMsg);
					}
					startActivity(itsms);
				} else {
					Intent itsms = new Intent(this, NewMoimInputActivity.class);
					itsms.putExtra("_execMode", NewMoimInputActivity.EXCE_MODE_SENDSMS);
					itsms.putExtra("_groupId", _moimInfo.getId());
					itsms.putExtra("_groupType", _moimInfo.getStatus() == 50 ? 4 : 1);
					if (itemid == MENU_ID_INVITESMS) {
						String inviateMsg = getString(R.string.msg_invite);
						itsms.putExtra("sms_body", inviateMsg);
					}
					startActivity(itsms);
				}
				dup.clear();
				break;

			// Opens the direct name/phone input dialog built in `onCreateDialog`.
			case MENU_ID_ADDMEMBER_INPUT:
				showDialog(DIALOG_ID_INPUTMEMBER);
				break;

			case MENU_ID_MOIMBOARD: {
				Intent it = new Intent(this, BoardListViewLmActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("_isPopup", true);
				it.putExtra("moimInfo", _moimInfo);
				startActivity(it);
			}
				break;

			default:
				break;
			}
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the direct member input dialog. OK validates the name, then the phone. A phone that
	 * is already a member reuses that member with its stored name. An unknown phone is inserted
	 * into the phone book and the local member table. Either way the one member is returned
	 * through `doWorkDone`.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case DIALOG_ID_INPUTMEMBER:
			mDlgViewInput = getLayoutInflater().inflate(R.layout.moim_meminput_dlgview, null);
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);

			customBuilder.setTitle(getString(R.string.lb_common_directinput)).setMessage(getString(R.string.lb_input_comment_addr)).setPositiveButton(R.string.lb_common_done, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText edName = (EditText) mDlgViewInput.findViewById(R.id.edtMembName);
					EditText edPhone = (EditText) mDlgViewInput.findViewById(R.id.edtMembPhone);
					String name = edName.getText().toString();
					String phone = edPhone.getText().toString();

					// A missing name or phone only shows a toast and leaves the dialog open. Valid
					// input clears the fields, so a reopened dialog starts empty.
					if (name.length() == 0) {
						String message = getString(R.string.lb_input_name_req);
						Toast.makeText(AddrbookSelectActivity.this, message, Toast.LENGTH_SHORT).show();
					} else if (phone.length() == 0) {
						String message = getString(R.string.lb_input_phone_req);
						Toast.makeText(AddrbookSelectActivity.this, message, Toast.LENGTH_SHORT).show();
					} else {
						dialog.dismiss();
						edName.setText("");
						edPhone.setText("");
						edName.requestFocus();

						MoimDBAdapter dba = MoimDBAdapter.getInstance(AddrbookSelectActivity.this);
						// A negative result means the phone is unknown locally, and a new contact
						// and member are created.
						long mrid = dba.getMemberID(phone, null);
						if (mrid < 0) {
							long[] ids;
							String grpID = null;
							if (_selGroupID > 0)
								grpID = Long.toString(_selGroupID);
							// The contact goes into the chosen phone-book group only when
							// `_selGroupID` is positive. The two returned ids are stored with the
							// new member row.
							ids = _contactUtils.insertContact(name, phone, grpID, null, null);
							mrid = dba.insertMember(name, phone, 0, ids[0], ids[1], 0L, 0, 0L);

							_checkedItems = new ContactItem[1];
							_checkedItems[0] = new ContactItem(mrid, name, phone, -1, -1, null);
							doWorkDone(0, null);
						} else {
							String message = AddrbookSelectActivity.this.getString(R.string.lb_input_errmsg_3);
							Toast.makeText(AddrbookSelectActivity.this, message, Toast.LENGTH_SHORT).show();

							// For a phone that is already known, the stored name from column 1
							// replaces what was typed, so the result matches the existing member.
							Cursor c = dba.fetchMember(mrid);
							name = c.getString(1);
							c.close();

							_checkedItems = new ContactItem[1];
							_checkedItems[0] = new ContactItem(mrid, name, phone, -1, -1, null);
							doWorkDone(0, null);
						}
					}
				}
			});

			customBuilder.setContentView(mDlgViewInput);
			dialog = customBuilder.create();
			break; // end DIALOG_ID_INPUTMEMBER

		default:
			break;
		}

		return dialog;
	}

	// 친구 <-> 그룹
	private void changeMode(View v) {
		// Switches between the people and group lists, or just restyles the tabs, depending on the
		// mode. It always ends by reloading through `loadAddrData` with no filter and updating the
		// adapter's mode. Modes up to `EXEC_ADDRS_TABMOIMSENDREQJOIN` only clear their checks.
		if (_execMode > EXEC_ADDRS_TABMOIMSENDREQJOIN && _execMode != EXEC_ADDRS_BOARDNOTIFY && _execMode != EXEC_ADDRS_BOARDNOTIFY_REPLY) {
			// In the phone-book send mode each call flips between the group list, with the
			// all-groups header row, and the people list.
			if (_execMode == EXEC_ADDRS_SENDADDRINCHAT) {
				_groupMode = !_groupMode;
				if (_groupMode) {
					// The adapter is cleared before the header is added, because `ListView` on
					// older platforms accepts header views only while no adapter is set.
					_friendsTargetType = 1;
					// 그룹 리스트 표시
					mLvAddrbook.setAdapter(null);
					mLvAddrbook.addHeaderView(_totalGroupLVHeader);
				} else {
					_friendsTargetType = 2;
					mLvAddrbook.removeHeaderView(_totalGroupLVHeader);
				}
			} else if (_execMode == EXEC_ADDRS_NEWMOIMUSER_F || _execMode == EXEC_ADDRS_RECVADDRINBOARD || _execMode == EXEC_ADDRS_RECVADDRINBOARDREPLY || _execMode == EXEC_ADDRS_SENDEDADDRINCHAT || _execMode == EXEC_ADDRS_RECVADDRINCHAT) {
			} else if (_execMode == EXEC_ADDRS_ADDCHATUSER || _execMode == EXEC_ADDRS_ADDCHATUSER4SETTING) {
				// Chat invites always list people. A new-chat invite also runs `_checkedListener`,
				// so the secure-chat button bar matches the now empty selection.
				_groupMode = false;
				if (_execMode == EXEC_ADDRS_ADDCHATUSER)
					_checkedListener.onClick(null);
			} else
				_groupMode = !_groupMode;

			// The header tabs are restyled from `_groupMode`, and in the new-chat invite from
			// `_friendsTargetType`. The search field shows only on the people tab.
			if (_buttonLayout != null) {
				BadgeButton btnSF0 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF0);
				BadgeButton btnSF1 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF1);
				mLvAddrbook.setAdapter(null);

				boolean bTabPrivate = false;

				if (!_groupMode)
					bTabPrivate = true;

				if (_execMode == EXEC_ADDRS_ADDCHATUSER) {
					if (_friendsTargetType == 2)
						bTabPrivate = true;
					else
						bTabPrivate = false;
				}

				if (bTabPrivate) {
					_buttonLayout.findViewById(R.id.ll_searchHeader).setVisibility(View.VISIBLE);
					btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
					btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
				} else {
					_buttonLayout.findViewById(R.id.ll_searchHeader).setVisibility(View.GONE);
					btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
					btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
				}
			}

		} else if (_execMode == EXEC_ADDRS_BOARDNOTIFY || _execMode == EXEC_ADDRS_BOARDNOTIFY_REPLY) {
			// Board share keeps its list type. Only the tab highlight follows
			// `_friendsTargetType`.
			if (_buttonLayout != null) {
				// 친구 헤더 선택한 경우
				BadgeButton btnSF0 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF0);
				BadgeButton btnSF1 = (BadgeButton) _buttonLayout.findViewById(R.id.btnSTF1);
				if (_friendsTargetType == 2) {
					btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
					btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
				} else {
					btnSF0.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_selector));
					btnSF1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_subtab_checked));
				}
			}
		} else {

			// Request-list modes stay as they are apart from dropping any checked rows.
			if (mAdapter != null)
				mAdapter.clearChoices(false);
		}

		loadAddrData(null);

		if (mAdapter != null)
			mAdapter.setMode(_execMode, _groupMode);

	}

	// synchronized로 선언된 메소드는 한번에 하나의 쓰레드만 접근 가능함(가장 간단한 방법)
	public synchronized void reloadData(boolean bDriect) {
		// Refreshes the list in place. The direct path requeries the adapter's open cursor, or
		// reloads with the last search when that cursor is gone. The indirect path posts
		// `reloadRun` to the main thread. `bWork` is cleared right after posting, so the guard
		// covers only the synchronous part.
		Log.d(TAG, "reloadData: bWork:" + bWork + " bDirect:" + bDriect);

		if (bWork == false) {
			bWork = true;
			if (bDriect) {
				if (mAdapter.getCursor() != null && !mAdapter.getCursor().isClosed()) {
					mAdapter.getCursor().requery();
					mAdapter.notifyDataSetChanged();
				} else
					loadAddrData(_searchText);

				mLvAddrbook.invalidate();
			} else
				mHandler.post(reloadRun);

			bWork = false;
		}
	}

	/**
	 * Main-thread handler used to run `reloadRun`. `refreshUI` can be called from elsewhere, and
	 * list work must happen on the main thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Same refresh as the direct path, with null checks, because it runs later when the adapter
	 * may not exist yet.
	 */
	private Runnable reloadRun = new Runnable() {
		public void run() {
			if (!(mAdapter == null || mAdapter.getCursor() == null || mAdapter.getCursor().isClosed())) {
				mAdapter.getCursor().requery();
				mAdapter.notifyDataSetChanged();
			} else
				loadAddrData(_searchText);

			mLvAddrbook.invalidate();
		}
	};

	/**
	 * Guard that keeps overlapping `reloadData` calls from refreshing twice.
	 */
	private boolean bWork = false;

	/**
	 * Picks the data source for the current mode and filter. Cursor-based modes replace
	 * `mDBCursor` and set `resetListView`, so the shared `mAdapter` is built or re-pointed at the
	 * end. Array-based modes install their own adapter directly. The filter is then stored in
	 * `_searchText`.
	 */
	private void loadAddrData(String search) {

		// A progress dialog left in `_progressDlg` is shown for the load and then dismissed and
		// dropped, so it appears only once.
		if (_execMode <= EXEC_ADDRS_TABFRNDSMAX && _progressDlg != null)
			_progressDlg.show();

		MoimDBAdapter dba;
		boolean resetListView = false;
		// Sent vCards for `_msgId` come from the local database.
		if (_execMode == EXEC_ADDRS_SENDEDADDRINCHAT) {

			if (mDBCursor != null) {
				if (!mDBCursor.isClosed())
					mDBCursor.close();
				mDBCursor = null;
			}

			dba = MoimDBAdapter.getInstance(this);
			mDBCursor = dba.getSendVCards(0, _msgId);
			resetListView = true;
		} else if (_execMode == EXEC_ADDRS_RECVADDRINCHAT || _execMode == EXEC_ADDRS_RECVADDRINBOARD || _execMode == EXEC_ADDRS_RECVADDRINBOARDREPLY) {
			// `rctype` 1 means the received vCards are stored in the database, queried by message
			// id with source 0 for chat, 1 for board and 2 for board reply. Otherwise `rcinfo`
			// holds them inline as text.
			if (_vcardInfo.rctype == 1) {
				if (mDBCursor != null) {
					if (!mDBCursor.isClosed())
						mDBCursor.close();
					mDBCursor = null;
				}
				dba = MoimDBAdapter.getInstance(this);

				if (_execMode == EXEC_ADDRS_RECVADDRINCHAT)
					mDBCursor = dba.getRecvVCards(0, _vcardInfo.msgid);
				else if (_execMode == EXEC_ADDRS_RECVADDRINBOARD)
					mDBCursor = dba.getRecvVCards(1, _vcardInfo.msgid);
				else if (_execMode == EXEC_ADDRS_RECVADDRINBOARDREPLY)
					mDBCursor = dba.getRecvVCards(2, _vcardInfo.msgid);

				resetListView = true;
			} else {
				// The inline text holds one vCard token per line after a header line. The loop
				// starts at index 1, so a three-line text gives a two-item list.
				String[] items = _vcardInfo.rcinfo.split("\n");
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 1; i < items.length; i++)
					list.add(items[i]);

				mAdapter4VCard = new AddrbookAdapter4VCard(this, R.layout.addrbook_listview_row, list);
				mLvAddrbook.setAdapter(mAdapter4VCard);
				mLvAddrbook.setCacheColorHint(0);
				mAdapter4VCard.notifyDataSetChanged();
			}
		} else if (_execMode == EXEC_ADDRS_SENDADDRINCHAT) {
			// The group list adapter is built once from `ContactUtils`. Without `ContactUtils`
			// (permission still pending) nothing loads, and the permission callback calls this
			// again.
			if (_groupMode) {
				if (mAdapter4Groups == null) {
					if (_contactUtils == null)
						return;
					ArrayList<ContactUtils.AddrGroup> list = _contactUtils.getGroups4Attaches();
					mAdapter4Groups = new AddrbookAdapter4Groups(this, R.layout.addrbook_listview_row, list, null);
				}
				mLvAddrbook.setAdapter(mAdapter4Groups);
				mLvAddrbook.setCacheColorHint(0);
				mAdapter4Groups.notifyDataSetChanged();

			} else {
				if (mDBCursor != null) {
					if (!mDBCursor.isClosed())
						mDBCursor.close();
					mDBCursor = null;
				}
				// Contacts of the selected phone-book group (-1 when none is chosen), filtered by
				// the search text.
				mDBCursor = _contactUtils.getOEMAddrs(Long.toString(_groupId), search);
				resetListView = true;
			}
		} else if (_execMode == EXEC_ADDRS_ADDCHATUSER) {
			// New-chat invite: the people tab uses member query type 5 for this group and room.
			// The group tab refills one reused `MoimSelectAdapter` with the joined groups.
			if (_friendsTargetType == 2) {
				dba = MoimDBAdapter.getInstance(this);
				mDBCursor = dba.fetchMembers(5, search, _moimID, _roomID);
				resetListView = true;
			} else {
				if (mAdapter4Moim == null) {
					mAdapter4Moim = new MoimSelectAdapter(this, R.layout.item_2line, new ArrayList<MoimInfo>(), _checkedListener, true);
				}
				ArrayList<MoimInfo> items = MoimTools.getMoimInfos(this, 0, mAdapter4Moim, null);
				mAdapter4Moim.clear();
				mAdapter4Moim.addAll(items);

				mLvAddrbook.setAdapter(mAdapter4Moim);
			}
		} else if (_execMode > EXEC_ADDRS_TABFRNDSMAX && _execMode != EXEC_ADDRS_FRNDSREJECT && _execMode != EXEC_ADDRS_TABMOIMSENDREQJOIN && _execMode != MENU_ID_MOIMBOARD && _execMode < EXEC_ADDRS_ADDCHATUSER) {
			// In add-member modes the people tab lists local members, and
			// `EXEC_ADDRS_ADDMOIMUSER_A` limits them to the group's query. The group tab needs
			// both contacts permissions, lists phone-book groups, and asks for missing permissions
			// under TYPE2.
			if (_groupMode == false) {
				if (mDBCursor != null) {
					if (!mDBCursor.isClosed())
						mDBCursor.close();
					mDBCursor = null;
				}

				dba = MoimDBAdapter.getInstance(this);
				if (_execMode == EXEC_ADDRS_ADDMOIMUSER_A) { // 멤버만 가져옴
					mDBCursor = dba.fetchMembers(1, search, _moimID);
				} else
					mDBCursor = dba.fetchMembers(1, search);
				resetListView = true;
			} else {
				boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
				boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
				if (bWRITE_CONTACTS && bREAD_CONTACTS) { // 권한 허용됨
					if (mDBCursor != null) {
						if (!mDBCursor.isClosed())
							mDBCursor.close();
						mDBCursor = null;
					}

					if (_contactUtils == null)
						_contactUtils = new ContactUtils(AddrbookSelectActivity.this, null, null, false);
					mDBCursor = _contactUtils.getGroups(true);

					resetListView = true;
				} else { // 권한 허용 안됨
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (bWRITE_CONTACTS == false)
						arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
					if (bREAD_CONTACTS == false)
						arrReqPermission.add(Manifest.permission.READ_CONTACTS);
					AppPermissionUtil.requestPermission(AddrbookSelectActivity.this, null, arrReqPermission.toArray(new String[0]), APP_PERMISSIONS_REQUEST_TYPE2);
				}
			}
		} else {

			// All remaining modes run a database query chosen per mode below. Modes from
			// `EXEC_ADDRS_ADDMOIMUSER_A` up to just below `EXEC_ADDRS_BOARDNOTIFY` may first
			// refresh the group's info text when `bRefreshMoim` is set.
			if (mDBCursor != null) {
				if (!mDBCursor.isClosed())
					mDBCursor.close();
				mDBCursor = null;
			}

			// Copies the group row's columns 3 to 9 (title, memo, owner uopk, name and phone,
			// member and accepted counts) into `_moimInfo` and redraws the info text once.
			if (_execMode < EXEC_ADDRS_BOARDNOTIFY && _execMode >= EXEC_ADDRS_ADDMOIMUSER_A && bRefreshMoim) {
				Cursor mc = MoimDBAdapter.getInstance(this).fetchMoim(_moimID);
				_moimInfo.setTitle(mc.getString(3));
				_moimInfo.setMemo(mc.getString(4));
				_moimInfo.setOwnerUOPK(mc.getLong(5));
				_moimInfo.setOwnerName(mc.getString(6));
				_moimInfo.setOwnerPhone(mc.getString(7));
				_moimInfo.setMemberCount(mc.getInt(8));
				_moimInfo.setAcceptMemberCount(mc.getInt(9));
				mc.close();

				TextView tvInfo = (TextView) findViewById(R.id.tvInfo); // 모임 기본 정보
				tvInfo.setText(Html.fromHtml(_moimInfo.getDetailHtml(getApplicationContext())));
				tvInfo.invalidate();

				bRefreshMoim = false;
			}

			dba = MoimDBAdapter.getInstance(this);
			if (_execMode == EXEC_ADDRS_BOARDNOTIFY) {
				// Board share lists friends, minus earlier targets where given. A target type of
				// 20 lists phone-book entries that are not friends, minus earlier phones.
				if (_friendsTargetType == 20) {
					mDBCursor = dba.fetchMembersOEMAddrExceptFrnds(search, _prevTargetPhones4Query);
				} else
					mDBCursor = dba.fetchMembers4Friends(11, search, null, _sharedGid, _prevTargetPks4Query);
			} else if (_execMode == EXEC_ADDRS_BOARDNOTIFY_REPLY) {
				// The reply variant lists only the current targets, given as pks and phones.
				mDBCursor = dba.fetchMembers4Friends(12, search, _prevTargetPhones4Query, _moimID, _prevTargetPks4Query);
			} else if (_execMode == MENU_ID_MOIMBOARD) {
				mDBCursor = dba.fetchMembers4Friends(10, search, null, _moimID, null);
			} else if (_execMode >= EXEC_ADDRS_ADDCHATUSER) {
				mDBCursor = dba.fetchMembers(5, search, _moimID, _roomID);
			} else if (_execMode == EXEC_ADDRS_TABFRNDSRECV) {
				mDBCursor = dba.fetchPndMoimsNRecvFrnds(1);
			} else if (_execMode == EXEC_ADDRS_TABFRNDSSEND) {
				mDBCursor = dba.fetchPndMoimsNRecvFrnds(3);
			} else if (_execMode == EXEC_ADDRS_TABMOIMRECV) {
				mDBCursor = dba.fetchPndMoimsNRecvFrnds(2);
			} else if (_execMode == EXEC_ADDRS_FRNDSREJECT) {
				mDBCursor = dba.fetchMembers4Friends(8, search, null, -1L, null);
			} else if (_execMode == EXEC_ADDRS_TABMOIMSENDREQJOIN) {
				mDBCursor = dba.fetchPndMoimsNRecvFrnds(17);
			} else
				mDBCursor = dba.fetchMembers(2, search, _moimID);
			// An invite list that is empty while the search is an empty or blank string (not null)
			// means nobody is left to invite. The dialog then closes the screen when dismissed.
			if (mDBCursor.getCount() == 0 && search != null && search.trim().length() == 0 && _execMode >= EXEC_ADDRS_ADDCHATUSER) {
				String msg = getString(R.string.msg_moim_noinvitememb);
				showCustomDialog(DIALOG_ID_MSGVIEW_EXIT, msg);
			}

			resetListView = true;
		}

		// The cursor adapter is created once and later re-pointed with `setIsGroup` and
		// `changeCursor`. Earlier share targets are re-applied each time when `targetPksShow` is
		// 1, so they stay checked after every search.
		if (resetListView) {
			if (mAdapter == null) {
				mAdapter = new AddrbookAdapter(this, R.layout.addrbook_listview_row, mDBCursor, _execMode, _groupMode, _bSecureChatAvail, _fiendsClick, _checkedListener);

				if (_prevTargetPks != null && _prevTargetPksShow == 1)
					mAdapter.setPrevTargetPks(_prevTargetPks, _friendsTargetType);
			} else {
				mAdapter.setIsGroup(_groupMode, mDBCursor);
				mAdapter.changeCursor(mDBCursor);

				if (_prevTargetPks != null && _prevTargetPksShow == 1)
					mAdapter.setPrevTargetPks(_prevTargetPks, _friendsTargetType);
			}
			mLvAddrbook.setAdapter(mAdapter);
			mLvAddrbook.setCacheColorHint(0);
			mAdapter.notifyDataSetChanged();
		}

		if (_execMode <= EXEC_ADDRS_TABFRNDSMAX && _progressDlg != null) {
			_progressDlg.dismiss();
			_progressDlg = null;
		}
		_searchText = search;
	}

	/**
	 * Taps open a detail view whose kind depends on the mode. vCard rows open the address-book
	 * viewer, or ask for contacts permissions. In the phone-book send mode, group rows switch to
	 * that group's contacts and contact rows open a detail screen for sending. Request rows open
	 * group details, and other rows open a profile popup or, for address-book group rows, the
	 * group input screen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parentview, View childview, int position, long id) {
		if (_execMode == EXEC_ADDRS_RECVADDRINCHAT || _execMode == EXEC_ADDRS_SENDEDADDRINCHAT || _execMode == EXEC_ADDRS_RECVADDRINBOARD || _execMode == EXEC_ADDRS_RECVADDRINBOARDREPLY) {

			// vCard rows carry a `ContactItem` whose profile info holds the raw contact token. The
			// viewer saves into the chosen group and account when set.
			ContactItem c = (ContactItem) childview.getTag();

			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
			if(bREAD_CONTACTS && bWRITE_CONTACTS) {
				Intent i = new Intent(this, AddrbookViewActivity.class);
				i.putExtra("contactToken", c.getProfileInfo());

				if (_selGroupID > 0)
					i.putExtra("groupID", _selGroupID);
				if (_contactUtils != null) {
					i.putExtra("accountName", _contactUtils.getAccountName());
					i.putExtra("accountType", _contactUtils.getAccountType());
				}
				startActivityForResult(i, VIEW_ONE_ADDRBOOK);
			} else { // 권한 허용 안됨
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if (bWRITE_CONTACTS == false)
					arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
				if (bREAD_CONTACTS == false)
					arrReqPermission.add(Manifest.permission.READ_CONTACTS);
				AppPermissionUtil.requestPermission(AddrbookSelectActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
			}
		} else if (_execMode == EXEC_ADDRS_SENDADDRINCHAT) {
			if (_groupMode) {
				// Position 0 is the all-groups header row, so it selects every contact (-1). Any
				// other row filters by that group. `changeMode` then flips to the people list.
				if (position == 0) {
					_groupId = -1;
					changeMode(null);
				} else {
					ContactUtils.AddrGroup agroup = (ContactUtils.AddrGroup) childview.getTag();
					_groupId = agroup.id;
					changeMode(null);
				}
			} else {
				boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
				boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
				if(bREAD_CONTACTS && bWRITE_CONTACTS) {
					ContactItem c = (ContactItem) childview.getTag();
					Intent i = new Intent(this, AddrbookViewActivity.class);
					i.putExtra("contactMember", c);
					i.putExtra("contactID", Long.toString(c.getId()));
					i.putExtra("display_name", c.getName());
					startActivityForResult(i, ADDRVIEW_SEND);
				} else { // 권한 허용 안됨
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (bWRITE_CONTACTS == false)
						arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
					if (bREAD_CONTACTS == false)
						arrReqPermission.add(Manifest.permission.READ_CONTACTS);
					AppPermissionUtil.requestPermission(AddrbookSelectActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
				}
			}
		} else if (_execMode == EXEC_ADDRS_TABFRNDSRECV || _execMode == EXEC_ADDRS_TABMOIMRECV) {
			// Only pending-group rows (status -5) open their detail. Other received-request rows
			// react through their buttons in `_fiendsClick`.
			_frndsItem = (ContactItem) childview.getTag();
			if (_frndsItem.getFrndStatus() == -5) {
				showPendingGroupDetailView();
			}
		} else if (_execMode == EXEC_ADDRS_TABMOIMSENDREQJOIN) {
			_frndsItem = (ContactItem) childview.getTag();
			if (_frndsItem.getFrndStatus() == -17) {
				showReqJoinGroupDetailView();
			}
		} else {
			ContactItem c = (ContactItem) childview.getTag();
			// Level 50 marks an address-book group row. Its group id travels in the uopk field,
			// and the row opens the group input screen instead of a profile.
			if (c != null && c.level == 50) {
				Intent it = new Intent(this, NewMoimInputActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				it.putExtra("_OEMGId", c.getUOPK());
				it.putExtra("_OEMGName", c.getName());
				startActivity(it);
			} else if (id > 0) {
				// Both profile branches open the same popup. The profile is kept in
				// `_selectedProfile` so the returned action can call, text or chat with it. The
				// friends tab asks the popup not to auto-resume.
				_selectedProfile = (ContactItem) childview.getTag();

				if (_selectedProfile.getFrndStatus() != -5) {
					Intent intent = new Intent(this, PopviewProfileActivity.class);
					intent.putExtra("viewID", id);
					if (_execMode == EXEC_ADDRS_TABFRNDS) {
						intent.putExtra("autoResume", false);
					}
					startActivityForResult(intent, POPVIEW_PROFILE);
				} else if (_selectedProfile.getFrndStatus() != -17) {
					Intent intent = new Intent(this, PopviewProfileActivity.class);
					intent.putExtra("viewID", id);
					if (_execMode == EXEC_ADDRS_TABFRNDS) {
						intent.putExtra("autoResume", false);
					}
					startActivityForResult(intent, POPVIEW_PROFILE);
				}
			} else if (id == -1) { // 등록되지 않은 사용자 처리
				// An id of -1 marks a user who is not registered. The popup still opens, with that
				// id.
				Intent intent = new Intent(this, PopviewProfileActivity.class);
				intent.putExtra("viewID", id);
				if (_execMode == EXEC_ADDRS_TABFRNDS) {
					intent.putExtra("autoResume", false);
				}
				startActivityForResult(intent, POPVIEW_PROFILE);
			}
		}
	}

	/**
	 * Opens the pending group's detail view, with the group key held in the row's uopk field.
	 */
	private void showPendingGroupDetailView() {
		Intent i = new Intent(this, SettingProfileActivity.class);
		i.putExtra("_moimGPK", _frndsItem.getUOPK());
		i.putExtra("_execMode", EXEC_GROUP_PENDINGVIEW);
		startActivity(i);
	}

	private void showReqJoinGroupDetailView() {
		Intent i = new Intent(this, SettingProfileActivity.class);
		i.putExtra("_moimGPK", _frndsItem.getUOPK());
		i.putExtra("_execMode", EXEC_GROUP_REQJOINVIEW);
		startActivity(i);
		// After the join-request detail view, the list is marked for reload on return, because the
		// request may have been cancelled there.
		bReloadNeed = true;
	}

	/**
	 * Handles only OK results. The phone-book send detail is passed through. Profile popup actions
	 * are carried out. Member lists from the add-member screens are turned into an add-member
	 * request for the current group.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			if (requestCode == ADDRVIEW_SEND) {
				setResult(RESULT_OK, intent);
				finish();
			} else if (requestCode == POPVIEW_PROFILE) {

				// Popup action 5 marks a light refresh and runs the lock check for the profile
				// settings screen. Actions 2, 1 and 3 call, chat with or text the selected
				// profile.
				int action = intent.getIntExtra("action", 0);

				if (action == 5) {
					bRefreshNeed = true;
					NMConfiguration.getInstance(this).checkLock(AddrbookSelectActivity.this, null, "com.melrenia.nearbig.setting.SettingProfileActivity", -1, false);
				} else {
					if (_selectedProfile != null) {
						if (action == 2) {
							Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + _selectedProfile.getPhoneNum()));
							startActivity(i);
						} else if (action == 1) {
							ArrayList<BaseMember> membs = new ArrayList<BaseMember>();
							membs.add(_selectedProfile);
							ChatTools.makeChatRoom(this, membs, false);
							mAdapter.clearChoices();
							if (_execMode > EXEC_ADDRS_TABFRNDSMAX)
								finish();
						} else if (action == 3) {
							Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + _selectedProfile.getPhoneNum()));
							startActivity(it);
						}
					}
				}
			} else if (requestCode == MOIM_VIEW_ADDMEMBER || requestCode == MOIM_VIEW_ADDMEMBER_CL) {
				// The `_CL` variant returns "name:phone" strings, resolved to members. Entries
				// with no local member are dropped. The other variant returns member objects
				// directly.
				if (requestCode == MOIM_VIEW_ADDMEMBER_CL) {
					addMemberList = new ArrayList<BaseMember>();
					ArrayList<String> newItems = intent.getStringArrayListExtra("_retVal");
					for (int i = 0; i < newItems.size(); i++) {
						String[] namephone = newItems.get(i).split(":");
						BaseMember bm = JiinDataManager.getInstance(this).getMember(namephone[0], namephone[1]);
						if (bm != null)
							addMemberList.add(bm);
					}
				} else
					addMemberList = intent.getParcelableArrayListExtra(RETVAL_ITEMS);

				StringBuilder sb = new StringBuilder();
				if (addMemberList != null && addMemberList.size() > 0) {
					int mi = 0;
					_progressDlg = new ProgressDialog(AddrbookSelectActivity.this);
					_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					_progressDlg.setMessage(getString(R.string.msg_common_member_checking));
					_progressDlg.setIndeterminate(false);
					_progressDlg.show();
					// `addMemberNotRegCount` and `addMemberNotRegPhones` keep the unregistered
					// picks for the later SMS invite dialog, which uses the count to choose
					// between the SMS app and the in-app sender.
					addMemberNotRegCount = 0;

					StringBuilder sbTargetSecret = new StringBuilder();
					long curNows4Sec = System.currentTimeMillis() / 1000;
					StringBuilder sbNR = new StringBuilder();
					MoimSecKeysItem tempMoimSecKeysItem = null;
					// A secret group needs its latest secret key. If the key item or key is
					// absent, or the key is 1 byte or shorter, the invite stops with an error
					// dialog.
					if ("Y".equals(_reqMoim.isSecret)) {
						tempMoimSecKeysItem = _reqMoim.getLastSecKeyItem();
						if(tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null || tempMoimSecKeysItem.getSecretKey().length <= 1) {
							showCustomDialog(DIALOG_ID_MOIM_MSGVIEW, getString(R.string.msg_error_notexist_secretkey_groupinvite));
							return;
						}
					}

					MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
					for (int i = 0; i < addMemberList.size(); i++) {
						BaseMember c = addMemberList.get(i);
						// People already in the group are removed from the list. The index is
						// stepped back so the next element is not skipped.
						if (dba.isMoimMember(_moimID, c.getId())) {
							addMemberList.remove(i--);
							continue;
						}

						if (mi++ > 0)
							sb.append("%");
						// Each member adds "phone;hex(name bytes)", joined by "%". For example two
						// members give "P1;H1%P2;H2".
						sb.append(c.getPhoneNum()).append(";").append(ByteUtils.toHexString(c.getName().getBytes()));

						// 미가입 사용자는 문자 초대 대상으로 모음
						if (c.getUOPK() <= 0) {
							// Members without a positive uopk are collected as ";"-joined phones
							// for a later SMS invite and skip the key step.
							if (addMemberNotRegCount++ > 0)
								sbNR.append(";");
							sbNR.append(c.getPhoneNum());
							continue;
						}

						// 그룹 초대 시, 비밀번화 처리를 해야하는 그룹인지 체크
						if("Y".equals(_reqMoim.isSecret) && tempMoimSecKeysItem != null && tempMoimSecKeysItem.getSecretKey() != null) {
							// 이력 해제 이후에 다시 추가된 타겟이라면, Target User 로 등록되지 않도록 처리 하기 위해서, '단말의 시간'과 비교하여 사용 가능한 Key인지 체크
							//   => Server time 과 단말 time의 차이 존재하므로, 우선 단말 time 기준으로 비교하여, 만료된 경우만 처리함
							//   => Server로 Target User offer key 전송 시, Server time 기준 비교할 것임.
							if(c._keyExpire > curNows4Sec && c._secureKey != null) {
								// 타겟킹의 Target user key 생성
								String moimEncKey = RSATools.encodeMoimKey4Member(c._secureKey, c._keyExpire, tempMoimSecKeysItem.getSecretKey(), tempMoimSecKeysItem.getSecretKeyVer());
								// For registered members whose key is still valid by device time,
								// the group key is encrypted for them. An entry
								// "uopk;key;version%" is added to the secret target list sent with
								// the request.
								if(moimEncKey != null) {
									// 멤버별(targetpk;encrypted with member public key;key seq 형태로 구성 => 추가 내용이 변겨되면, 처리 쪽에서 확인할 것
									sbTargetSecret.append(c.getUOPK()).append(";").append(moimEncKey).append(";").append(_reqMoim.getLastSecKeyItem().getSecretKeyVer()).append("%");
								}
							}
						}
					}
					String members = sb.toString();
					addMemberNotRegPhones = sbNR.toString();

					Log.d(TAG, "addNewMember:" + members);
					// Sends the add request with the group GPK, the member list, "0" and the
					// secret target list. The reply comes back through `processResponse` and
					// `updateUI`.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						new DoMoimNetWorker(AddrbookSelectActivity.this, this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER), _moimInfo.getGPK(), members, "0", sbTargetSecret.toString());
					else
						new DoMoimNetWorker(AddrbookSelectActivity.this, this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_ADD_MEMBER), _moimInfo.getGPK(), members, "0", sbTargetSecret.toString());
				}
			}

		}
	}

	/**
	 * Back first closes the checked-items popup if it is showing. In the phone-book send mode,
	 * back from the contacts returns to the group list, and dropping `mAdapter` makes the next
	 * contact list build a fresh adapter. Mode 0 asks before leaving. Otherwise the main activity
	 * is restarted when it is not running.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed:" + _execMode);

		if (_popupCheckedAction != null && _popupCheckedAction.mPopupWindow.isShowing()) {
			_popupCheckedAction.dismiss();
			return;
		} else if (_execMode == EXEC_ADDRS_SENDADDRINCHAT && !_groupMode) {
			mAdapter = null;
			changeMode(null);
		} else if (_execMode < 1) {
			AlertDialog.Builder ab = new AlertDialog.Builder(contextPopup_);
			ab.setMessage(getString(R.string.msg_appclose)).setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					AddrbookSelectActivity.super.onBackPressed();
				}
			}).setNegativeButton(getString(R.string.lb_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			AlertDialog alert = ab.create();
			alert.show();
		} else {
			if (NeMoimActivity.getInstance() == null) {
				finish();
				Intent it = new Intent(this, NeMoimActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(it);
			} else
				super.onBackPressed();
		}
	}

	/**
	 * On the friends tab, taps from the checked-items popup carry a `PCAction` tag and send SMS or
	 * open a chat for the checked rows. All other views are told apart by id: start chat (F1 or
	 * secure F2), switch tabs, or clear the search.
	 */
	@Override
	public void onClick(View v) {
		if (_execMode == EXEC_ADDRS_TABFRNDS && v.getTag() instanceof PopupCheckedAction.PCAction) {
			// 선택 항목 팝업 버튼 처리
			PopupCheckedAction.PCAction action = (PopupCheckedAction.PCAction) v.getTag();
			switch (action) {
			case PCA_BTNSMS:
			case PCA_BTNCHAT:
				if (mAdapter.getCheckedItemCount() == 0) {
					String message = getString(R.string.msg_error_select_target_none);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
					return;
				}
				_checkedItems = mAdapter.getCheckedItem();
				ArrayList<BaseMember> membs = new ArrayList<BaseMember>();
				membs.addAll(Arrays.asList(_checkedItems));
				// More than 20 recipients are not checked here. SMS always goes through the in-app
				// sender with the member list.
				if (action == PopupCheckedAction.PCAction.PCA_BTNSMS) {
					Intent itsms = new Intent(this, NewMoimInputActivity.class);
					itsms.putExtra("_execMode", NewMoimInputActivity.EXCE_MODE_SENDSMS);
					itsms.putParcelableArrayListExtra("_members", membs);
					startActivity(itsms);
				} else
					ChatTools.makeChatRoom(this, membs, false);
				break;
			case PCA_BTNCLOSE:
				break;
			default:
				return;
			}
			// After any popup action the checks are cleared and the rows redrawn.
			mAdapter.clearChoices(false);
			mAdapter.notifyDataSetChanged();
		} else {
			int id = v.getId();
			if (id == R.id.btnF1 || id == R.id.btnF2) {
				// 대화 시작 (btnF2: 보안 대화)
				int callType = 0;
				Object selectedMoim = null;
				// On the people tab the checked rows are the recipients. On the group tab the
				// recipients are gathered from the checked groups.
				if (_friendsTargetType == 2) {
					_checkedItems = mAdapter.getCheckedItem();
				} else {
					// 선택된 그룹들의 가입 멤버를 중복 없이 모음
					ArrayList<MoimInfo> moims = new ArrayList<MoimInfo>(mAdapter4Moim.getCheckedItem().values());
					// Collects joined members of every checked group. The own uopk is seeded into
					// `checkedUopk` first, so the user never appears, and someone in two groups is
					// added only once.
					ArrayList<ContactItem> checked = new ArrayList<ContactItem>();
					ArrayList<Long> checkedUopk = new ArrayList<Long>();
					MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
					checkedUopk.add(Long.valueOf(NMConfiguration.getInstance(this).getUOPK()));
					for (MoimInfo info : moims) {
						// Columns 0 to 6 are id, status, join status, name, phone, uopk and photo
						// id. A null photo id becomes 0.
						Cursor c = dba.fetchMembersInMoim(info.getId(), 1);
						if (c.getCount() > 0) {
							c.moveToFirst();
							while (!c.isAfterLast()) {
								long _id = c.getLong(0);
								int status = c.getInt(1);
								int joinstatus = c.getInt(2);
								String name = c.getString(3);
								String phone = c.getString(4);
								long uopk = c.getLong(5);
								long photoid;
								if (!c.isNull(6))
									photoid = c.getLong(6);
								else
									photoid = 0;
								c.getLong(14);
								if (!checkedUopk.contains(uopk) && MoimMember.isMemberJoinsInGroup(joinstatus, status)) {
									checkedUopk.add(Long.valueOf(uopk));
									ContactItem citem = new ContactItem(_id, name, phone, uopk, 0L, null);
									citem.setPhotoid(photoid);
									checked.add(citem);
								}
								c.moveToNext();
							}
						}
						c.close();
					}
					_checkedItems = checked.toArray(new ContactItem[0]);
					// Exactly one checked group with the normal chat button opens that group's own
					// chat (`callType` 1) instead of a new room.
					if (id == R.id.btnF1 && moims.size() == 1) {
						callType = 1;
						selectedMoim = moims.get(0);
					}
				}

				// F2 selects secure chat. An empty selection, including groups with no joined
				// members, only shows a toast.
				if (_checkedItems != null && _checkedItems.length != 0) {
					if (id == R.id.btnF2)
						_bSecureChatSelected = true;
					else
						_bSecureChatSelected = false;
					doWorkDone(callType, selectedMoim);
				} else {
					String message = getString(R.string.msg_error_select_target_none);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.btnSTF0) {
				// A tab tap does nothing when that tab is already active. Otherwise it switches
				// the type and reloads through `changeMode`.
				if (_friendsTargetType == 1) {
					_friendsTargetType = 2;
					changeMode(v);
				}
			} else if (id == R.id.btnSTF1) {
				if (_friendsTargetType == 2) {
					_friendsTargetType = 1;
					changeMode(v);
				}
			} else if (id == R.id.btnReset) {
				EditText edt = (EditText) v.getTag();
				edt.setText("");
			}
		}
	}

	// ==================================================

	private class DoWorkAddrbook extends AsyncTask<String, Integer, Long> {
		/**
		 * Runs the slow phone-book work off the main thread behind a spinner. Command "1" builds
		 * the vCard message for a chat send. No command saves the picked vCards into the phone
		 * book. `onPostExecute` finishes with the built intent, or shows the save confirmation.
		 */
		Intent intentRetVal = null;
		/**
		 * `_command` is kept on the task, so the progress and completion steps on the main thread
		 * know which job ran.
		 */
		int _command = 0;

		@Override
		protected void onPreExecute() {
			_progressDlg = new ProgressDialog(AddrbookSelectActivity.this);
			_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_progressDlg.setIndeterminate(false);
			_progressDlg.show();
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... strData) {
			long lnRecvMsg = 0L;

			// A missing or empty argument leaves the command at 0, which selects the save branch.
			_command = 0;
			if (strData != null && strData.length > 0) {
				_command = ToolTip.getIntValue(strData[0]);
			}

			// UI 로딩
			if (_command == 1) {
				String groupType = "N";
				String sendMsg = "";

				// Group-mode send: one checked group makes type "G", with the group name as the
				// message. Several groups are joined as "3,7". With all groups checked the id list
				// stays empty, so every contact is read.
				if (_groupMode) {
					ArrayList<ContactItem> membList = new ArrayList<ContactItem>();
					String groupIds = "";
					// The done buttons refuse an empty group selection unless all groups are
					// checked, so `getCheckedItem` holds at least one group here.
					if (!_bCheckAllGroup) {
						ContactUtils.AddrGroup[] gitems = mAdapter4Groups.getCheckedItem();
						if (gitems.length == 1) {
							groupType = "G";
							sendMsg = gitems[0].name;
							groupIds = Long.toString(gitems[0].id);
						} else {
							for (int i = 0; i < gitems.length; i++) {
								if (i > 0)
									groupIds += ",";
								groupIds += Long.toString(gitems[i].id);
							}
						}
					}
					publishProgress(0); // 1초 이상 시간이 소요될 수 있으므로 정상적으로 실행됨을 보임...

					Cursor mcur = _contactUtils.getOEMAddrs(groupIds, null);
					mcur.moveToFirst();
					int i = 0;
					while (!mcur.isAfterLast()) {
						// Contact column 2 holds the id as text and column 1 the name. Progress is
						// published every 20 rows to show the spinner is still working.
						membList.add(new ContactItem(Long.parseLong(mcur.getString(2)), mcur.getString(1), null, -1, -1, null));
						i++;
						if (i % 20 == 0)
							publishProgress(0);
						mcur.moveToNext();
					}
					mcur.close();

					_checkedItems = membList.toArray(new ContactItem[0]);

					// With no message yet, it is named after the first contact plus the count of
					// others. For example 5 contacts give the string with that name and 4.
					if (sendMsg.length() == 0 && _checkedItems.length > 0)
						sendMsg = getString(R.string.lb_roomname_multi, _checkedItems[0].getName(), _checkedItems.length - 1);
				} else {
					if (_checkedItems.length > 1)
						sendMsg = getString(R.string.lb_roomname_multi, _checkedItems[0].getName(), _checkedItems.length - 1);
				}
				
				publishProgress(30); // 정상적으로 실행됨을 보임...
				intentRetVal = new Intent(AddrbookSelectActivity.this, ChatViewActivity.class);
				intentRetVal.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intentRetVal.putExtra("_execMode", _execMode);
				intentRetVal.putExtra(RETVAL_ROOMID, _roomID);
				intentRetVal.putExtra(RETVAL_ITEMS, _checkedItems);
				intentRetVal.putExtra(RETVAL_MSG, sendMsg);
				intentRetVal.putExtra(RETVAL_GROUPTYPE, groupType);

				// The header is "CNT=" count, group type and message, joined by `SEP_SENDADDR` and
				// ended by `SEP_LINE_SENDADDR`. Its size counts toward the byte limit below.
				StringBuilder sb = new StringBuilder();
				sb.append("CNT=").append(Integer.toString(_checkedItems.length)).append(ContactUtils.SEP_SENDADDR);
				sb.append(groupType).append(ContactUtils.SEP_SENDADDR);
				sb.append(sendMsg).append(ContactUtils.SEP_LINE_SENDADDR);
				String header = sb.toString();

				StringBuilder sbB = new StringBuilder();
				// Contacts are added inline while header plus body stay within 2000 bytes.
				// `msgOver10` snapshots the body after the tenth contact. For example a 40-byte
				// header and 300-byte entries fit six (1840 bytes). The seventh would reach 2140,
				// so the loop stops at index 6 and `msgOver10` stays empty.
				int msgSize = header.getBytes().length;
				String msgOver10 = "";
				// 최대 2000byte를 초과하지 않는 이내에서 가능한 10개의 contact을 보낸다.
				int i = 0;
				for (; i < _checkedItems.length; i++) {
					BaseMember bm = _checkedItems[i];

					String tmp = _contactUtils.makeAddrViewInChat(Long.toString(bm.getId()), bm.getName(), null);
					tmp += ContactUtils.SEP_LINE_SENDADDR;
					int tmpSize = tmp.getBytes().length;
					if (msgSize + tmpSize <= 2000) {
						msgSize += tmpSize;
						sbB.append(tmp);

						if (i == 9)
							msgOver10 = sbB.toString();
					} else
						break;
				}
				intentRetVal.putExtra("_vcardHeader", header);
				// When every contact fit, the whole body travels inline. Otherwise the header, the
				// inline part and the rest are written to a temporary file, and only `msgOver10`
				// is sent inline with it.
				if (i == _checkedItems.length)
					intentRetVal.putExtra("_vcardBody", sbB.toString());
				else
				// 10개 이상의 contact은 파일로 변경하여 전송한다.
				{
					// The file is named from the current time in milliseconds. A write failure is
					// printed and the selection is cancelled.
					String vcardFileName = "SDA_" + System.currentTimeMillis(); // random name
					File vcardFile = new File(NMConfiguration.getInstance(AddrbookSelectActivity.this).getNearFileTmpPath(), vcardFileName);
					FileOutputStream fos = null;
					boolean bWritten = false;
					try {
						fos = new FileOutputStream(vcardFile);
						fos.write(header.getBytes());
						fos.write(sbB.toString().getBytes());
						for (; i < _checkedItems.length; i++) {
							BaseMember bm = _checkedItems[i];
							String tmp = _contactUtils.makeAddrViewInChat(Long.toString(bm.getId()), bm.getName(), null);
							tmp += ContactUtils.SEP_LINE_SENDADDR;

							fos.write(tmp.getBytes());

							// The file is flushed and progress is published every 10 contacts.
							if ((i + 1) % 10 == 0) {
								fos.flush();
								publishProgress(60);
							}
						}
						fos.flush();
						fos.close();
						bWritten = true;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
							}
						}
					}

					// A failed write deletes the partial file and drops the result intent, so
					// `onPostExecute` reports `RESULT_CANCELED`.
					if (bWritten) {
						intentRetVal.putExtra("_vcardBody", msgOver10);
						intentRetVal.putExtra("_vcardFile", vcardFile.getAbsolutePath());
					} else {
						vcardFile.delete();
						intentRetVal = null;
					}
				}
			}
			// UI 저장
			else {
				// Saves each non-null picked vCard token into the phone book, in the chosen group
				// and account. Both are null when no account was picked. Progress is published
				// every 20 items.
				ContentResolver resolver = getContentResolver();
				String accounName = null;
				String accountType = null;
				if (_selAccount != null) {
					accounName = _selAccount.name;
					accountType = _selAccount.type;
				}

				if (_checkedItems != null) {
					for (int i = 0; i < _checkedItems.length; i++) {
						if (_checkedItems[i] != null) {
							ProtocolTools.saveContactToken(resolver, _checkedItems[i].getProfileInfo(), _selGroupID, accounName, accountType);
						}
						if (i % 20 == 0)
							publishProgress(0);
					}
				}
			}
			publishProgress(0); // 정상적으로 실행됨을 보임...

			return lnRecvMsg;
		}

		/**
		 * Progress values are ignored. Each update only resets the spinner text to "loading" or
		 * "saving" by command.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (_progressDlg != null) {
				if (_command == 1) {
					_progressDlg.setMessage(getString(R.string.msg_common_address_loading));
				} else {
					_progressDlg.setMessage(getString(R.string.msg_common_address_saving));
				}
			}
		}

		/**
		 * Drops the spinner, ignoring errors from a window that is already gone. The send job
		 * returns its intent (OK only when built) and closes. The save job shows the confirmation
		 * dialog.
		 */
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			if (_progressDlg != null) {
				try {
					_progressDlg.dismiss();
					_progressDlg = null;
				} catch (Exception exe) {
				}
			}

			if (_command == 1) {
				setResult(intentRetVal != null ? RESULT_OK : RESULT_CANCELED, intentRetVal);
				finish();
			} else {
				saveOK();
			}
		}

		@Override
		protected void onCancelled() {
			if (_progressDlg != null) {
				try {
					_progressDlg.dismiss();
					_progressDlg = null;
				} catch (Exception exe) {
				}
			}
			super.onCancelled();
		}
	}

	/**
	 * Shows the save confirmation. OK returns `RESULT_OK` with no data and closes the screen.
	 */
	private void saveOK() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this).setTitle(R.string.lb_common_address_save).setMessage(getString(R.string.msg_cen_asa_address_save))
				.setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						dialog.dismiss();

						setResult(RESULT_OK);
						finish();
					}
				});

		AlertDialog alert = ab.create();
		alert.show();
	}

	/**
	 * True while the all-groups header row is checked. It counts as a selection in the done checks
	 * and as "no group filter" in `DoWorkAddrbook`.
	 */
	private boolean _bCheckAllGroup = false;

	// 그룹목록 선택
	private OnClickListener _groupAllCheck = new OnClickListener() {
		// Checking the all-groups row clears every individual check, in the people list and the
		// group list, so the two kinds of choice never mix. Unchecking leaves other checks as they
		// are.
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v;
			_bCheckAllGroup = cb.isChecked();

			if (_bCheckAllGroup) {
				if (mAdapter4VCard != null) {
					mAdapter4VCard.clear();
					mAdapter4VCard.notifyDataSetChanged();
				} else if (mAdapter != null) {
					mAdapter.clearChoices();
					mAdapter.notifyDataSetChanged();
				}

				if (mAdapter4Groups != null) {
					mAdapter4Groups.clearChoices();
					mAdapter4Groups.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Bottom button bar. The vCard list shows it while anything is checked, and secure-chat
	 * invites show it through `_checkedListener`.
	 */
	private LinearLayout _bottomMenu;

	/**
	 * Floating bar shown on the friends tab while rows are checked. Back closes it before anything
	 * else.
	 */
	private PopupCheckedAction _popupCheckedAction = null;

	/**
	 * Flips check-all on whichever list is active: the vCard list when it exists, otherwise the
	 * cursor list.
	 */
	private OnClickListener _checkAll = new OnClickListener() {
		public void onClick(View v) {
			if (mAdapter4VCard != null)
				mAdapter4VCard.checkAll();
			else
				mAdapter.checkAll();
		}
	};

	/**
	 * Runs after selection changes. On the friends tab it shows the checked-items popup while
	 * anything is checked. Elsewhere, with secure chat offered, it shows the bottom chat buttons
	 * only while the active people or group list has a check.
	 */
	private OnClickListener _checkedListener = new OnClickListener() {
		public void onClick(View view) {
			if (_execMode == EXEC_ADDRS_TABFRNDS) {
				if (_popupCheckedAction == null)
					_popupCheckedAction = new PopupCheckedAction(AddrbookSelectActivity.this, AddrbookSelectActivity.this);

				if (mAdapter.getCheckedItemCount() > 0)
					_popupCheckedAction.show(AddrbookSelectActivity.this);
				else
					_popupCheckedAction.dismiss();
			} else {
				if (_bSecureChatAvail && _bottomMenu != null) {
					if (_friendsTargetType == 2 && mAdapter != null) {
						if (mAdapter.getCheckedItemCount() > 0)
							_bottomMenu.setVisibility(View.VISIBLE);
						else
							_bottomMenu.setVisibility(View.GONE);
					} else if (mAdapter4Moim != null) {
						if (mAdapter4Moim.getCheckedItem().size() > 0)
							_bottomMenu.setVisibility(View.VISIBLE);
						else
							_bottomMenu.setVisibility(View.GONE);
					}
				}
			}
		}
	};

	/**
	 * Handles the action button on a row, chosen by the row's level and friend status. Group rows
	 * open the group input screen. The friend statuses map to accept/block, cancel request,
	 * re-request, accept or cancel a group join, send a friend request, or an SMS invite.
	 */
	private OnClickListener _fiendsClick = new OnClickListener() {

		public void onClick(View v) {
			_frndsItem = (ContactItem) v.getTag();
			if (_frndsItem.level == 50) {
				// contact utils 어답터에서 가지 짖은 그룹
				Intent it = new Intent(AddrbookSelectActivity.this, NewMoimInputActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				it.putExtra("_OEMGId", _frndsItem.getUOPK());
				it.putExtra("_OEMGName", _frndsItem.getName());
				startActivity(it);
			} else if (_frndsItem.getFrndStatus() == 5) {
				// An incoming friend request (status 5) asks the user to accept or block. The
				// dialog sends the request itself.
				String msg = getString(R.string.msg_friendrequest_accept_confirm);
				showCustomDialog(DIALOG_ID_FRNDSRECV, msg);
			} else if (_frndsItem.getFrndStatus() == 1) {
				// Cancelling the user's own request (status 1) targets the uopk when the row is a
				// registered user with a positive uopk, and otherwise the phone. The other list is
				// sent empty.
				_frndsScMode = "3";
				String targetUopks = "";
				String targetPhones = "";
				if (_frndsItem.getStatus() == 1 && _frndsItem.getUOPK() > 0) {
					targetUopks = _frndsItem.getUOPK() + "%";
				} else
					targetPhones = _frndsItem.getPhoneNum() + "%";
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					new DoJiinNetWorker(getPopupContext(), AddrbookSelectActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, targetUopks, targetPhones);
				else
					new DoJiinNetWorker(getPopupContext(), AddrbookSelectActivity.this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, targetUopks, targetPhones);
			} else if (_frndsItem.getFrndStatus() == 8) {
				// Status 8 sends a new friend request ("0") to this user.
				_frndsScMode = "0";
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					new DoJiinNetWorker(getPopupContext(), AddrbookSelectActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
				else
					new DoJiinNetWorker(getPopupContext(), AddrbookSelectActivity.this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
			} else if (_frndsItem.getFrndStatus() == -5) {
				// For a pending group (status -5) the info button opens details. Any other button
				// drops the stored pending members and accepts the group through the pending-group
				// request with "0".
				if (v.getId() == R.id.btnGroupInfo) {
					showPendingGroupDetailView();
				} else {
					MoimDataManager.getInstance(AddrbookSelectActivity.this).deletePendingMoimMembersInfo(_frndsItem.getUOPK());

					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						new DoMoimNetWorker(AddrbookSelectActivity.this, AddrbookSelectActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), String.valueOf(_frndsItem.getUOPK()), "0");
					else
						new DoMoimNetWorker(AddrbookSelectActivity.this, AddrbookSelectActivity.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_SET_PENDINGMOIM), String.valueOf(_frndsItem.getUOPK()), "0");
				}
			} else if (_frndsItem.getFrndStatus() == -17) {
				// For the user's own join request (status -17) the info button opens details. Any
				// other button cancels the request.
				if (v.getId() == R.id.btnGroupInfo) {
					showReqJoinGroupDetailView();
				} else {
					MoimDataManager.getInstance(AddrbookSelectActivity.this).deletePendingMoimMembersInfo(_frndsItem.getUOPK());

					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						new DoMoimNetWorker(AddrbookSelectActivity.this, AddrbookSelectActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_SEND_JOIN_REQUESTCANCEL), String.valueOf(_frndsItem.getUOPK()), "1", "", "");
					else
						new DoMoimNetWorker(AddrbookSelectActivity.this, AddrbookSelectActivity.this, true).execute(Integer.toString(MoimRequest.IMODE_MOIM_SEND_JOIN_REQUESTCANCEL), String.valueOf(_frndsItem.getUOPK()), "1", "", "");
				}
			} else if (_frndsItem.getUOPK() > 0) {
				// Any other registered user gets a friend request. A row without a positive uopk
				// gets an SMS invite instead.
				_frndsScMode = "0";
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
					new DoJiinNetWorker(getPopupContext(), AddrbookSelectActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
				else
					new DoJiinNetWorker(getPopupContext(), AddrbookSelectActivity.this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
			} else {
				String inviateMsg = getString(R.string.msg_invite);
				AndroidTools.sendSMSTO(AddrbookSelectActivity.this, _frndsItem.getPhoneNum(), inviateMsg);
			}
		}
	};

	/**
	 * Reply code "353" of command 103 is swallowed here, and other replies of command 103 are
	 * dropped too. All other commands go to the superclass. The method always returns false.
	 */
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map resParams) {
		if (_command.equals(Integer.toString(103))) {
			if (outmode.equals("353")) {
			}
		} else {
			super.processResponse(cmdType, _command, outmode, resParams);
		}
		return false;
	}

	/**
	 * Shows the outcome of a finished request and reloads when it changed the list. `strData[0]`
	 * is the command, or a refresh token. `strData[1]` is "0" on success or an error code, and
	 * `strData[2]` is the error text shown in brackets.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if (strData == null)
			return false;

		// "_1", "_2" and "_refresh_list_" only ask for a reload (`cmd` -1). A command that cannot
		// be parsed leaves `cmd` at 0 and falls through to the superclass.
		int cmd = 0;
		// 친구 창 리스트 갱신 메시지 받는 경우
		if (strData[0].equals("_1") || strData[0].equals("_2") || strData[0].equals("_refresh_list_")) { // 리스트 갱신
			cmd = -1;
		} else {
			try {
				cmd = Integer.parseInt(strData[0].trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		boolean bRefresh = false;
		String tempMsg;
		if (cmd == -1) {
			bRefresh = true;
		} else if (_execMode <= EXEC_ADDRS_TABFRNDSMAX && cmd == JiinRequest.IMODE_JIIN_FRNDSMGMT) {
			// In friend-tab modes the message depends on which friend request was sent. Accept and
			// block (on the received list) also refresh the friends tab badge, through the main
			// activity when it is running.
			if (_frndsScMode.equals("0")) {
				if (strData[1].equals("0")) {
					tempMsg = String.format(getString(R.string.msg_friendrequest), _frndsItem.getName());
					showCustomDialog(DIALOG_ID_MSGVIEW, tempMsg);
					bRefresh = true;
				} else {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friendrequest_fail) + "(" + strData[2] + ")");
				}
			} else if (_frndsScMode.equals("1")) {
				if (strData[1].equals("0")) {

					if (NeMoimActivity.getInstance() != null)
						NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
					else
						AndroidTools.badgeCountUpdate(this);

					tempMsg = String.format(getString(R.string.msg_friend_join), _frndsItem.getName());
					showCustomDialog(DIALOG_ID_MSGVIEW, tempMsg);
					bRefresh = true;
				} else {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friendrequestaccept_fail) + "(" + strData[2] + ")");
				}
			} else if (_frndsScMode.equals("2")) {
				if (strData[1].equals("0")) {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friend_block));
					bRefresh = true;
					if (_execMode == EXEC_ADDRS_TABFRNDSRECV) {
						if (NeMoimActivity.getInstance() != null)
							NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
						else
							AndroidTools.badgeCountUpdate(this);
					}
				} else {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friend_block_fail) + "(" + strData[2] + ")");
				}
			} else if (_frndsScMode.equals("3")) {
				if (strData[1].equals("0")) {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friendrequest_cancel));
					bRefresh = true;
				} else {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friendrequest_cancel_fail) + "(" + strData[2] + ")");
				}
			} else if (_frndsScMode.equals("4")) {
				if (strData[1].equals("0")) {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friend_delete));
					bRefresh = true;
				} else {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friend_delete_fail) + "(" + strData[2] + ")");
				}
			}
		}
		// 차단 리스트에서 호출
		else if (_execMode == EXEC_ADDRS_FRNDSREJECT) {
			// On the blocked list the reply can only follow unblocking ("0") or cancelling a
			// request. The message is picked from `_frndsScMode`.
			if (_frndsScMode.equals("0")) {
				if (strData[1].equals("0")) {
					// 차단이 취소된 경우
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friendblock_cancel));
					bRefresh = true;
				} else {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friendblock_cancel_fail) + "(" + strData[2] + ")");
				}
			} else {
				// 친구 신청이 취소된 경우
				if (strData[1].equals("0")) {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friendrequest_cancel));
					bRefresh = true;
				} else {
					showCustomDialog(DIALOG_ID_MSGVIEW, getString(R.string.msg_friendrequest_cancel_fail) + "(" + strData[2] + ")");
				}
			}
		} else if (cmd == MoimRequest.IMODE_MOIM_SET_PENDINGMOIM) {

			// A successful group join reports through a dialog whose button reloads the list in
			// `onDialogButtonClick`. It updates the badge by hand and refreshes the group list
			// screen.
			if (strData[1].equals("0")) {
				AndroidTools.showCustomDialog(this, 9001, DIALOG_ID_PENDINGMOIM, _frndsItem.getName() + getString(R.string.msg_group_join_ok), this);

				// 그룹 가입시 푸시를 줄 수 없어서, 수동으로 배지를 카운팅 해줌
				if (NeMoimActivity.getInstance() != null)
					NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
				else
					AndroidTools.badgeCountUpdate(this);
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(1);
				}
				bRefresh = true;
			} else if (!strData[1].equals("11251")) {
				// 소모임 인원 가득차거나 소모임 가입기간 종료 및 소모임 삭제
				// 소모임 탈퇴 처리 한다.
				if (strData[1].equals("11103") || strData[1].equals("11203") || strData[1].equals("11301")) {
					// Codes 11103, 11203 and 11301 delete the group locally and show the server's
					// text. Code 11251 is silent, and other codes show a join-failure message.
					AndroidTools.showCustomDialog(this, 9001, DIALOG_ID_PENDINGMOIM, strData[2], this);
					MoimDBAdapter.getInstance(this).deleteMoim(_frndsItem.getId());

					if (NeMoimActivity.getInstance() != null)
						NeMoimActivity.getInstance().updateBadgeInfo(NeMoimActivity.TAB_FRNDS);
					else
						AndroidTools.badgeCountUpdate(this);
				} else {
					AndroidTools.showCustomDialog(this, 9001, _frndsItem.getName() + getString(R.string.msg_group_join_fail) + "(" + strData[2] + ")");
				}
			}
		} else if (_execMode == EXEC_ADDRS_TABMOIMSENDREQJOIN) {
			// A cancelled join request succeeds on "0" and also on "11103", which is treated as
			// the same result.
			if (strData[1].equals("0") || strData[1].equals("11103")) { // 요청 취소했거나 이미 요청된 경우
				showCustomDialog(DIALOG_ID_MOIM_MSGVIEW, getString(R.string.msg_public_group_reqjoin_cancel));
				bRefresh = true;
			} else {
				showCustomDialog(DIALOG_ID_MOIM_MSGVIEW, getString(R.string.msg_public_group_reqjoin_cancel_fail) + "(" + strData[2] + ")");
			}
		} else {
			super.updateUI(cmdType, strData);

		}

		// Any success reloads the whole list and asks the friends list screen to reload its data
		// as well.
		if (bRefresh) {
			loadAddrData(null);
			mLvAddrbook.invalidate();
			if (FriendsListFragment.getInstance() != null) {
				FriendsListFragment.getInstance().refreshUI(2, "refreshData");
			}
		}
		return true;
	}

	/**
	 * Id of the dialog last shown by `showCustomDialog`. Its OK handlers read it when clicked, so
	 * a later dialog replaces the choice.
	 */
	private int _dlgID = 0;

	/**
	 * Builds and shows one of the shared message dialogs from its id, with `strData[0]` as the
	 * text. The `_EXIT` variants close the screen on OK. The invite variant offers SMS to the
	 * unregistered people just added.
	 */
	protected void showCustomDialog(int id, String... strData) {
		String msg;
		Dialog dialog = null;

		_dlgID = id;
		switch (id) {

		// Accept sends friend-management "1" and block sends "2" for `_frndsItem`. The worker uses
		// the main activity as its context when it is running.
		case DIALOG_ID_FRNDSRECV:
			msg = strData[0];
			CustomDialog.Builder customBuilder2 = new CustomDialog.Builder(contextPopup_);
			customBuilder2.setTitle(R.string.lb_common_reqfriend_tome).setMessage(msg).setPositiveButton(R.string.lb_common_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					_frndsScMode = "1";
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						new DoJiinNetWorker(NeMoimActivity.getInstance() != null ? NeMoimActivity.getInstance() : getPopupContext(), AddrbookSelectActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
					else
						new DoJiinNetWorker(NeMoimActivity.getInstance() != null ? NeMoimActivity.getInstance() : getPopupContext(), AddrbookSelectActivity.this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
				}
			}).setNegativeButton(R.string.lb_common_block, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					_frndsScMode = "2";
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						new DoJiinNetWorker(NeMoimActivity.getInstance() != null ? NeMoimActivity.getInstance() : getPopupContext(), AddrbookSelectActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");
					else
						new DoJiinNetWorker(NeMoimActivity.getInstance() != null ? NeMoimActivity.getInstance() : getPopupContext(), AddrbookSelectActivity.this, true).execute(Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), _frndsScMode, Long.toString(_frndsItem.getUOPK()) + "%");

				}
			});

			dialog = customBuilder2.create();
			break;

		case DIALOG_ID_MSGVIEW:
		case DIALOG_ID_MSGVIEW_EXIT:
			msg = strData[0];
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(contextPopup_);
			customBuilder.setTitle(R.string.lb_common_friend).setMessage(msg).setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (_dlgID == DIALOG_ID_MSGVIEW_EXIT)
						AddrbookSelectActivity.this.finish();
				}
			});

			dialog = customBuilder.create();
			break;

		// 초대 후 문자를 보내야 하는 경우
		case DIALOG_ID_MSGVIEW_INVITE:
			CustomDialog.Builder customBuilder1 = new CustomDialog.Builder(this);

			customBuilder1.setMessage(strData[0]).setPositiveButton(R.string.lb_common_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					String inviateMsg = getString(R.string.msg_invite);

					// Up to 20 unregistered phones go to the SMS app. More than that opens the
					// in-app sender for the whole group, with group type 4 when the status is 50.
					if (addMemberNotRegCount <= 20) {
						Intent itsms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + addMemberNotRegPhones));
						itsms.putExtra("sms_body", inviateMsg);
						startActivity(itsms);
					} else {
						Intent itsms = new Intent(AddrbookSelectActivity.this, NewMoimInputActivity.class);
						itsms.putExtra("_execMode", NewMoimInputActivity.EXCE_MODE_SENDSMS);
						itsms.putExtra("_groupId", _moimInfo.getId());
						itsms.putExtra("_groupType", _moimInfo.getStatus() == 50 ? 4 : 1);
						itsms.putExtra("sms_body", inviateMsg);
						startActivity(itsms);
					}
				}
			}).setNegativeButton(R.string.lb_common_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			dialog = customBuilder1.create();
			break;

		case DIALOG_ID_MOIM_MSGVIEW:
		case DIALOG_ID_MOIM_MSGVIEW_EXIT:
			msg = strData[0];
			CustomDialog.Builder customBuilder3 = new CustomDialog.Builder(contextPopup_);

			customBuilder3.setTitle(R.string.lb_common_group).setMessage(msg).setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (_dlgID == DIALOG_ID_MOIM_MSGVIEW_EXIT)
						AddrbookSelectActivity.this.finish();
				}
			});

			dialog = customBuilder3.create();
			break;

		default:
			break;
		}

		if (dialog != null)
			dialog.show();
	}

	// ==== Etc

	public void requestReload() {
		// Marks the list for a reload on the next `onResume` instead of reloading now.
		bReloadNeed = true;
	}

	/**
	 * Types 1 and 2 trigger a posted reload, so callers off the main thread are served safely.
	 * Other types are ignored and report false.
	 */
	@Override
	public boolean refreshUI(int type, String... strData) {
		boolean result = false;

		if (type == 2 || type == 1) {
			reloadData(false);
			result = true;
		}
		return result;
	}

	@Override
	public void onDialogButtonClick(int id, int btnID) {
		if (id == DIALOG_ID_PENDINGMOIM) {
			reloadData(true);
		}
	}

	@Override
	public void onDialogCancel() {
	}

	/**
	 * Callback from the group menu opened by F1. It stores the chosen group and account for saving
	 * and shows the group name in the title info label.
	 */
	@Override
	public void menuSelected(long groupID, String groupName, Account account) {
		_selGroupID = groupID;
		_selAccount = account;

		TextView tvTitle = (TextView) findViewById(R.id.ctbar_info);
		tvTitle.setText(groupName);
	}

	/**
	 * Lists phone-book groups with a checkbox each. Checked groups are kept in `hashDataInfos` by
	 * group id, and id 0 stands for the whole phone book, which excludes the rest.
	 */
	class AddrbookAdapter4Groups extends ArrayAdapter<ContactUtils.AddrGroup> implements View.OnClickListener {
		private Context mContext;
		private int mResource;
		private LayoutInflater mInflater;
		private boolean _bCheckAll = false;

		public Hashtable<Long, ContactUtils.AddrGroup> hashDataInfos = new Hashtable<Long, ContactUtils.AddrGroup>();

		public AddrbookAdapter4Groups(Context context, int layoutResource, ArrayList<ContactUtils.AddrGroup> objects, View.OnClickListener btnl) {
			super(context, layoutResource, objects);

			mContext = context;
			mResource = layoutResource;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Reuses recycled rows and hides the label, picture and phone parts. The checkbox state
		 * comes from `hashDataInfos`, so recycling cannot carry a stale check. Groups with a
		 * positive id show their member count.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(mResource, null);
			}

			ContactUtils.AddrGroup item = getItem(position);
			v.setTag(item);

			LinearLayout layerMain = (LinearLayout) v.findViewById(R.id.layout_addr);
			layerMain.setVisibility(View.VISIBLE);
			LinearLayout layerLabel = (LinearLayout) v.findViewById(R.id.layout_Label);
			layerLabel.setVisibility(View.GONE);

			CheckBox cBox = (CheckBox) v.findViewById(R.id.cbAddrbook);
			cBox.setVisibility(View.VISIBLE);

			if (hashDataInfos.containsKey(item.id))
				cBox.setChecked(true);
			else
				cBox.setChecked(false);

			cBox.setOnClickListener(this);
			cBox.setTag(item);

			ImageView iv = (ImageView) v.findViewById(R.id.ivAddrbookThumbnail);
			iv.setVisibility(View.GONE);

			TextView tvName = (TextView) v.findViewById(R.id.tvAddrbookName);
			TextView tvPhone = (TextView) v.findViewById(R.id.tvAddrbookPhone);

			if (item.id > 0)
				tvName.setText(item.name + String.format(mContext.getString(R.string.lb_unitpeople), String.valueOf(item.summary_count)));
			else
				tvName.setText(item.name);
			tvPhone.setVisibility(View.GONE);
			TextView tvPhone2 = (TextView) v.findViewById(R.id.tvAddrbookPhone2);
			tvPhone2.setVisibility(View.GONE);

			return v;
		}

		/**
		 * Checking id 0 clears every other group, and checking any other group drops id 0. For
		 * example checking 3 after 0 leaves only {3}. Unchecking only removes that group without
		 * redrawing.
		 */
		public void onClick(View v) {
			CheckBox cBox = (CheckBox) v;
			ContactUtils.AddrGroup item = (ContactUtils.AddrGroup) cBox.getTag();

			if (cBox.isChecked()) {
				if (item.id == 0) { // 전체 주소록은 모두 선택하는 것으로 표시
					hashDataInfos.clear();
					hashDataInfos.put(item.id, item);
				} else {
					if (hashDataInfos.containsKey((long) 0))
						hashDataInfos.remove((long) 0);
					if (!hashDataInfos.containsKey(item.id))
						hashDataInfos.put(item.id, item);
				}
				notifyDataSetChanged();
			} else {
				if (hashDataInfos.containsKey(item.id))
					hashDataInfos.remove(item.id);
			}
		}

		public int getCheckedItemCount() {
			return hashDataInfos == null ? 0 : hashDataInfos.size();
		}

		/**
		 * Returns null when nothing is checked. The order follows `Hashtable` iteration, not the
		 * list.
		 */
		public ContactUtils.AddrGroup[] getCheckedItem() {
			if (hashDataInfos == null || hashDataInfos.size() == 0)
				return null;

			return hashDataInfos.values().toArray(new ContactUtils.AddrGroup[hashDataInfos.size()]);
		}

		public void clearChoices() {
			hashDataInfos.clear();
		}
	}

	/**
	 * Lists inline vCard tokens with a checkbox each. Checks are kept in `hashDataInfos` by row
	 * position, so the map stays valid only while the list is not rebuilt.
	 */
	class AddrbookAdapter4VCard extends ArrayAdapter<String> implements View.OnClickListener {
		private Context mContext;
		private int mResource;
		private LayoutInflater mInflater;

		private boolean _bCheckAll = false;

		public Hashtable<Integer, String> hashDataInfos = new Hashtable<Integer, String>();

		public AddrbookAdapter4VCard(Context context, int layoutResource, ArrayList<String> objects) {
			super(context, layoutResource, objects);

			mContext = context;
			mResource = layoutResource;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(mResource, null);
			}

			String item = getItem(position);
			String name = ProtocolTools.getName_ContactToken(item);
			String phone = ProtocolTools.getFirstPhone_ContactToken(item);

			// The row's tag is a `ContactItem` whose id is the row position and whose profile info
			// is the raw token. `onItemClick` passes that token to the viewer.
			ContactItem c = new ContactItem(position, name, null, -1, -1, item);

			v.setTag(c);

			LinearLayout layerMain = (LinearLayout) v.findViewById(R.id.layout_addr);
			layerMain.setVisibility(View.VISIBLE);
			LinearLayout layerLabel = (LinearLayout) v.findViewById(R.id.layout_Label);
			layerLabel.setVisibility(View.GONE);

			CheckBox cBox = (CheckBox) v.findViewById(R.id.cbAddrbook);
			cBox.setVisibility(View.VISIBLE);

			// The checkbox tag holds the row position, and its state is restored from
			// `hashDataInfos` on every bind.
			if (hashDataInfos.containsKey(position))
				cBox.setChecked(true);
			else
				cBox.setChecked(false);

			cBox.setOnClickListener(this);
			cBox.setTag(position);

			ImageView iv = (ImageView) v.findViewById(R.id.ivAddrbookThumbnail);
			iv.setVisibility(View.GONE);

			TextView tvName = (TextView) v.findViewById(R.id.tvAddrbookName);
			TextView tvPhone = (TextView) v.findViewById(R.id.tvAddrbookPhone);
			tvName.setText(name);
			tvPhone.setVisibility(View.GONE);
			TextView tvPhone2 = (TextView) v.findViewById(R.id.tvAddrbookPhone2);
			tvPhone2.setText(phone);
			tvPhone2.setVisibility(View.VISIBLE);

			return v;
		}

		/**
		 * Toggles this row's check and shows the bottom save bar only while at least one row is
		 * checked.
		 */
		public void onClick(View v) {
			CheckBox cBox = (CheckBox) v;
			int pos = (Integer) cBox.getTag();

			if (cBox.isChecked()) {
				if (!hashDataInfos.containsKey(pos)) {
					hashDataInfos.put(pos, getItem(pos));
				}
			} else {
				if (hashDataInfos.containsKey(pos))
					hashDataInfos.remove(pos);
			}

			if (hashDataInfos.size() > 0)
				_bottomMenu.setVisibility(View.VISIBLE);
			else
				_bottomMenu.setVisibility(View.GONE);
		}

		public int getCheckedItemCount() {
			return hashDataInfos == null ? 0 : hashDataInfos.size();
		}

		/**
		 * Rebuilds items from the checked tokens. Their ids are indexes into the returned array,
		 * not list positions, and the order follows `Hashtable` iteration. Returns null when
		 * nothing is checked.
		 */
		public ContactItem[] getCheckedItem() {
			if (hashDataInfos == null || hashDataInfos.size() == 0)
				return null;

			String[] vcards = hashDataInfos.values().toArray(new String[hashDataInfos.size()]);
			String name;
			ContactItem[] citems = new ContactItem[vcards.length];

			for (int i = 0; i < vcards.length; i++) {
				name = ProtocolTools.getName_ContactToken(vcards[i]);
				citems[i] = new ContactItem(i, name, null, -1, -1, vcards[i]);
			}

			return citems;
		}

		public void clearChoices() {
			hashDataInfos.clear();
		}

		/**
		 * Without an argument check-all flips the last state, so repeated calls alternate between
		 * all and none.
		 */
		public void checkAll() {
			checkAll(!_bCheckAll);
		}

		/**
		 * False clears every check. True adds every row position still missing. Either way the
		 * rows are redrawn.
		 */
		public void checkAll(boolean bCheck) {
			_bCheckAll = bCheck;

			if (!_bCheckAll)
				hashDataInfos.clear();
			else {
				int count = getCount();
				for (int i = 0; i < count; i++) {
					if (!hashDataInfos.containsKey(i)) {
						hashDataInfos.put(i, getItem(i));
					}
				}
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Resumes work once the user answers a contacts permission request. Any request still lacking
	 * either permission closes the screen as cancelled, except the 60001 request, which only sends
	 * the check intent when granted.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == APP_PERMISSIONS_REQUEST_TYPE1) {
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
			if (bWRITE_CONTACTS && bREAD_CONTACTS) { // 권한 허용됨
				// 원하는 기능 수행
				if (_contactUtils == null)
					_contactUtils = new ContactUtils(AddrbookSelectActivity.this, null, null, true, this);
				// After TYPE1 is granted, the phone-book send mode reloads, because `loadAddrData`
				// returned early without `ContactUtils`.
				AppPermissionUtil.sendIntentCheckAddrbook(AddrbookSelectActivity.this);
				if (_execMode == EXEC_ADDRS_SENDADDRINCHAT)
					loadAddrData(_searchText);
			} else { // 권한 허용 안됨
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if (requestCode == APP_PERMISSIONS_REQUEST_TYPE2) {
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
			if (bWRITE_CONTACTS && bREAD_CONTACTS) { // 권한 허용됨
				// 원하는 기능 수행
				AppPermissionUtil.sendIntentCheckAddrbook(AddrbookSelectActivity.this);
				loadAddrData(_searchText);
			} else { // 권한 허용 안됨
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if (requestCode == 60001) {
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
			if (bWRITE_CONTACTS && bREAD_CONTACTS) { // 권한 허용됨
				AppPermissionUtil.sendIntentCheckAddrbook(AddrbookSelectActivity.this);
			}
		}
	}

	// ===================================================

	private ProgressDialog _progressDlg;
	/**
	 * Members being added to the group. `addMemberNotRegCount` and `addMemberNotRegPhones` hold
	 * the unregistered ones for the SMS invite dialog.
	 */
	private ArrayList<BaseMember> addMemberList = null;
	private int addMemberNotRegCount = 0;
	private String addMemberNotRegPhones = null;

	/**
	 * Completes the selection. vCard modes save through `DoWorkAddrbook` and the phone-book send
	 * mode builds a vCard message, both after a permission check. Chat-invite modes open or return
	 * a chat. All other modes return the picked members to the caller.
	 */
	private void doWorkDone(int callType, Object selectedMoimInfo) {

		if (_execMode == EXEC_ADDRS_SENDEDADDRINCHAT || _execMode == EXEC_ADDRS_RECVADDRINCHAT || _execMode == EXEC_ADDRS_RECVADDRINBOARD || _execMode == EXEC_ADDRS_RECVADDRINBOARDREPLY) {
			// vCard 보내기 / 주소록/전화번호부 권한 체크
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
			if (bREAD_CONTACTS && bWRITE_CONTACTS) { // 권한 허용됨
				// 원하는 기능 수행
				new DoWorkAddrbook().execute();
			} else { // 권한 허용 안됨
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if (bWRITE_CONTACTS == false)
					arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
				if (bREAD_CONTACTS == false)
					arrReqPermission.add(Manifest.permission.READ_CONTACTS);
				AppPermissionUtil.requestPermission(AddrbookSelectActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
			}
		} else if (_execMode == EXEC_ADDRS_SENDADDRINCHAT) {
			// 주소록 그룹 선택
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.READ_CONTACTS);
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(AddrbookSelectActivity.this, Manifest.permission.WRITE_CONTACTS);
			if (bREAD_CONTACTS && bWRITE_CONTACTS) { // 권한 허용됨
				// 원하는 기능 수행
				new DoWorkAddrbook().execute("1");
			} else { // 권한 허용 안됨
				ArrayList<String> arrReqPermission = new ArrayList<String>();
				if (bWRITE_CONTACTS == false)
					arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
				if (bREAD_CONTACTS == false)
					arrReqPermission.add(Manifest.permission.READ_CONTACTS);
				AppPermissionUtil.requestPermission(AddrbookSelectActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
			}
		} else if (_execMode >= EXEC_ADDRS_ADDCHATUSER && _execMode < EXEC_ADDRS_BOARDNOTIFY) {
			// 초대된 멤버가 이력 해제된 상태에서 TargetKey가 없다면, 코드 생성 및 초대 불가함
			boolean isInvalideCode = false;
			// Secure chat needs every pick to have a member key that expires after the current
			// time. For example a key expiring at 100 while the time is 200 blocks the whole
			// invite.
			if (_bSecureChatSelected) {
				long curNow4Sec = System.currentTimeMillis() / 1000;
				for (int i = 0; i < _checkedItems.length; i++) {
					if (_checkedItems[i]._keyExpire < curNow4Sec || _checkedItems[i]._secureKey == null) {
						isInvalideCode = true;
						break;
					}
				}
			}

			// 대화방이 없는 경우
			if (_roomID <= 0) {
				// Without a room a new chat starts: the group's own chat when one group was picked
				// with the normal button, otherwise a new room, secure when chosen.
				if(isInvalideCode) {
					// 새로 추가하려는 대화방 참여자에 이력해제 상태가 있습니다.
					String tempMsg = String.format(getString(R.string.msg_error_securechat_g));
					AndroidTools.showCustomDialog(AddrbookSelectActivity.this, 9001, tempMsg);
					return;
				}
				ArrayList<BaseMember> membs = new ArrayList<BaseMember>();
				membs.addAll(Arrays.asList(_checkedItems));
				if (callType == 1) {
					MoimInfo tempMoimInfo = (MoimInfo) selectedMoimInfo;
					long tempRoomID = ChatDataManager.getInstance(AddrbookSelectActivity.this).getRoomIDByGPK(tempMoimInfo.getGPK());
					ChatTools.startChatView(AddrbookSelectActivity.this, tempRoomID, tempMoimInfo.getTitle(), membs, 1, 1, false, tempMoimInfo.getGPK());
				} else {
					ChatTools.makeChatRoom(AddrbookSelectActivity.this, membs, _bSecureChatSelected);
				}
				mAdapter.clearChoices();
			} else {
				// 기존 대화방 초대
				if(isInvalideCode) {
					// 새로 추가하려는 대화방 참여자에 이력해제 상태가 있습니다.
					String tempMsg = String.format(getString(R.string.msg_error_securechat_g));
					AndroidTools.showCustomDialog(AddrbookSelectActivity.this, 9001, tempMsg);
					return;
				}

				// With an existing room the picks go back to the chat screen as a result. The
				// secure flag is added only when secure chat was offered.
				Intent intentChatViewActivity = new Intent();
				intentChatViewActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				intentChatViewActivity.putExtra("_execMode", EXEC_ADDRS_ADDCHATUSER);
				intentChatViewActivity.putExtra(RETVAL_ROOMID, _roomID);
				intentChatViewActivity.putExtra(RETVAL_ITEMS, _checkedItems);

				if (_bSecureChatAvail)
					intentChatViewActivity.putExtra(RETVAL_SECURECHAT, _bSecureChatSelected);

				setResult(RESULT_OK, intentChatViewActivity);
			}
			finish();
		} else {
			// vcard 전송
			ArrayList<BaseMember> addrItems = new ArrayList<BaseMember>();
			// Group picks are expanded to their members, for example ids 3 and 7 as "3,7". People
			// picks with an id of 0 or below are skipped.
			if (_groupMode) {
				String groupIDs = "";
				for (int i = 0; i < _checkedItems.length; i++) {
					if (i > 0)
						groupIDs += "," + _checkedItems[i].getId();
					else
						groupIDs += _checkedItems[i].getId();
				}
				addrItems = _contactUtils.getGroupMembers(groupIDs);
			} else {
				for (int i = 0; i < _checkedItems.length; i++) {
					if (_checkedItems[i].getId() <= 0)
						continue;
					addrItems.add(_checkedItems[i]);
				}
			}

			if (_execMode == EXEC_ADDRS_ADDMOIMUSER_A) {
				Intent i = new Intent();
				i.putExtra(RETVAL_ITEMS, addrItems);

				setResult(RESULT_OK, i);
			} else {
				// A group pick that yields no members is refused with a toast when the mode value
				// equals `MENU_ID_ADDMEMBER_INPUT`. Other modes return the list even when it is
				// empty.
				if (_execMode == MENU_ID_ADDMEMBER_INPUT && addrItems.size() == 0 && _groupMode) {
					String message = getString(R.string.msg_moim_nophoneuser);
					Toast.makeText(AddrbookSelectActivity.this, message, Toast.LENGTH_SHORT).show();
					return;
				}

				Intent it = new Intent();
				it.putExtra(RETVAL_ITEMS, addrItems);
				setResult(RESULT_OK, it);
			}
			finish();
		}
	}

}

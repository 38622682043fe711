package com.melrenia.nearbig.chat;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.melrenia.app.slidingmenu.SimpleSideDrawer;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.MakeMessageActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.calendar.CalendarListActivity;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeLinkActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syravio.androidfilebrowser.FileBrowserActivity;
import com.syravio.androidfilebrowser.FileBrowserActivity4Direct;
import java.util.ArrayList;
import java.util.Arrays;

public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener,
		View.OnClickListener, FileDownloadRequestListener {
	private ChatDataManager _manager;
	private ChatRoomInfo _roomInfo;
	private ChatViewDBAdapter mAdapter;
	private Cursor mDBCursor;
	private PullToRefreshListView mLvChatView;
	private EditText mMessage;

	private boolean bMakedRoomFirst = true;

	private long _sgroupId = -1;
	private long _sgroupSeq = -1;

	/**
	 * Opens a chat room for the given members, reusing an existing room when one matches and
	 * otherwise building a temporary one. Lists longer than ChatTools.MAX_CHATMEMBERS only get a
	 * dialog. The list must hold at least one member, because the first member's name is passed
	 * when naming the room.
	 */
	private void makeNewChatRoom(ArrayList<BaseMember> mChatMemberList, boolean bSecureChat) {
		if (mChatMemberList.size() > ChatTools.MAX_CHATMEMBERS) {
			AndroidTools.showCustomDialog(
					this,
					9001,
					getString(R.string.msg_chat_maxuser, Integer.valueOf(ChatTools.MAX_CHATMEMBERS)));
		} else {
			// A negative id means no matching room exists yet.
			long roomID = ChatDataManager.getInstance(this).getRoomID(mChatMemberList, false, bSecureChat);
			if (roomID < 0) {
				// The temporary room number is the current time to the second, as 14 digits.
				String tempRoomNum = DateTimeUtil.getFormatString("yyyyMMddHHmmss");
				String roomType = "0";
				// Type "1" covers secure rooms and rooms with two or more members. Only a plain
				// one-to-one room keeps "0".
				if (bSecureChat || mChatMemberList.size() > 1)
					roomType = "1";
				String chatRoomName = ChatTools.getChatRoomName(mChatMemberList,
						NMConfiguration.getInstance(this).getPhoneNum(), mChatMemberList.get(0).getName());

				_roomInfo = ChatRoomInfo.getChatRoomInfo(this, tempRoomNum, roomType, chatRoomName, "", 0, true);
				_roomInfo.setChatMembers(mChatMemberList);
				if (bSecureChat) {
					_roomInfo.isSecure = 1;
					ArrayList<ChatRoomSecKeysItem> tempArrChatRoomSecKeys = new ArrayList<ChatRoomSecKeysItem>();
					// A new secure room starts with exactly one key entry. It has id -1 and a
					// freshly generated AES key, stamped with the current time in milliseconds.
					tempArrChatRoomSecKeys.add(new ChatRoomSecKeysItem(-1L, _roomInfo.getID(), 0L, ChatTools
							.generateAESKey(), System.currentTimeMillis()));
					_roomInfo.setSecKeys(tempArrChatRoomSecKeys);
				} else
					_roomInfo.isSecure = 0;

				ChatDataManager.getInstance(this).addTempRoom(_roomInfo);
				// The old cursor is released before the adapter is dropped, so the rebuilt adapter
				// does not keep reading a closed or unmanaged cursor.
				if (mDBCursor != null) {
					stopManagingCursor(mDBCursor);
					mDBCursor.close();
				}
				mAdapter = null;
				initChatRoomEnv();

				resetDBAdapter(true, -1);
				// Only the new-room path rebinds the list view to the rebuilt adapter.
				mLvChatView.getRefreshableView().setAdapter(mAdapter);
				mLvChatView.invalidate();

			} else {
				// 기존에 해당 정보로의 채팅방이 남아있는 경우
				_roomInfo = _manager.getRoomInfo(roomID, true);
				initChatRoomEnv();
				resetDBAdapter(true, -1);
			}
		}
	}

	private long refreshFItemId = 0;
	private long refreshIgnoreTime = 0;

	@Override
	public boolean refreshUI(int type, String... strData) {
		boolean bProcess = false;
		if (type == 3 || type == 20 || type == 21) {
			refreshFItemId = ToolTip.getLongValue(strData[0]);
			// File item refreshes are throttled to one per 2 seconds
			if (refreshFItemId > 0) {
				// The throttle window opens on the first positive id, so that call is dropped as
				// well. For calls at 0, 1500 and 2100 ms, the first two are dropped and the third
				// refreshes and starts a new window. Dropped calls still return true.
				if (refreshIgnoreTime == 0)
					refreshIgnoreTime = System.currentTimeMillis();
				long cTime = System.currentTimeMillis();
				if (cTime - refreshIgnoreTime < 2000) {
					return true;
				} else
					refreshIgnoreTime = cTime;
			}

			// An id of 0 skips the throttle. For any id other than -1 the adapter must already
			// exist.
			if (refreshFItemId == -1 || mAdapter.isContainFileItem(refreshFItemId))
				refreshList(false);
			bProcess = true;
		}
		return bProcess;
	}

	private void hideSoftKeyboard() {
		// "input_method" is the value of Context.INPUT_METHOD_SERVICE.
		InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
		imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The secure button only acts while the room is not yet secure. Every member needs a
		// non-null key whose expiry, in seconds, is still in the future. A single failing member
		// blocks the switch and clears the button's selection.
		if (id == R.id.btnSecure && _roomInfo.isSecure == 0) {
			v.setSelected(true);
			BaseMember[] chatMembers = _roomInfo.getChatMembers();
			boolean invaildUser = false;
			long curNows4Sec = System.currentTimeMillis() / 1000;
			for (BaseMember bm : chatMembers) {
				if (bm._keyExpire <= curNows4Sec || bm._secureKey == null) {
					invaildUser = true;
					break;
				}
			}
			if (invaildUser) {
				String tempMsg = String.format(getString(R.string.msg_error_securechat_g));
				AndroidTools.showCustomDialog(this, 9001, tempMsg);
				v.setSelected(false);
			} else {
				ArrayList<BaseMember> members = new ArrayList<BaseMember>();
				members.addAll(Arrays.asList(chatMembers));
				// A secure chat is a new room built from the same members, not a change to the
				// current room.
				bMakedRoomFirst = true;
				makeNewChatRoom(members, true);
			}
			return;
		}

		// Drawer menu clicks are ignored while the drawer is closed.
		if (slide_me.isClosed())
			return;

		boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean bCAMERA = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.CAMERA);

		// When a permission is missing, the matching case requests it and returns before the
		// picker opens. The drawer stays open so the item can be tapped again.
		ArrayList<String> arrReqPermission = new ArrayList<String>();
		Intent i;
		switch (id) {
		case R.id.citem1:
			i = new Intent(this, GoogleDriveLinkActivity4Direct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
			// Request code 20 marks results from cloud pickers.
			startActivityForResult(i, 20);

			slide_me.closeLeftSide();
			break;
		case R.id.citem2:
			i = new Intent(this, DropBoxLinkActivity4Direct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("_cloudActionTo", DropBoxLinkActivity4Direct.DROPBOX_SELECT4DIRECT);
			startActivityForResult(i, 20);

			slide_me.closeLeftSide();
			break;
		case R.id.citem3:
			i = new Intent(this, OneDriveLinkActivity4Direct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
			startActivityForResult(i, 20);

			slide_me.closeLeftSide();
			break;
		case R.id.citem4:
			i = new Intent(this, YouTubeLinkActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("_cloudActionTo", YouTubeLinkActivity.YOUTUBE_SELECT);
			startActivityForResult(i, 20);

			slide_me.closeLeftSide();
			break;
		case R.id.close:
			slide_me.closeLeftSide();
			break;
		case R.id.item1:
		case R.id.item2:
		case R.id.item4:
		case R.id.item5:
		case R.id.item6:
		case R.id.item7:
		case R.id.item8:
			i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION",
					null, this, FileBrowserActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("com.syravio.androidfilebrowser.selectType", 2);
			// The share-group lookup runs until it finds a positive id. After that the cached id
			// and sequence are reused for the life of the activity.
			if (_sgroupId <= 0) {
				_sgroupId = MoimDBAdapter.getInstance(this).getSGroupID(
						ToolTip.getLongValue(_roomInfo.getRoomNum()), 1);
				if (_sgroupId > 0) {
					Cursor c = MoimDBAdapter.getInstance(this).getSGroup(_sgroupId);
					_sgroupSeq = c.getLong(c.getColumnIndex("sgpk"));
					c.close();
				}
			}
			i.putExtra("shareCloud", 1);
			switch (id) {
			case R.id.item1:
				// Only items 1 and 2 also need the camera, and only they switch to the direct file
				// browser.
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE && bCAMERA) {
					i.setClass(this, FileBrowserActivity4Direct.class);
					i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 500);
				} else {
					if (!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!bCAMERA)
						arrReqPermission.add(Manifest.permission.CAMERA);
					AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
					return;
				}
				break;
			case R.id.item2:
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE && bCAMERA) {
					i.setClass(this, FileBrowserActivity4Direct.class);
					i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 501);
				} else {
					if (!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!bCAMERA)
						arrReqPermission.add(Manifest.permission.CAMERA);
					AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
					return;
				}
				break;
			case R.id.item4:
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 1);
				} else {
					if (!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
					return;
				}
				break;
			case R.id.item5:
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 2);
				} else {
					if (!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
					return;
				}
				break;
			case R.id.item6:
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 3);
				} else {
					if (!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
					return;
				}
				break;
			case R.id.item7:
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 6);
				} else {
					if (!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
					return;
				}
				break;
			case R.id.item8:
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
					i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 0);
				} else {
					if (!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
					AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
					return;
				}
				break;
			}
			i.putExtra("ezgallery.set.showattach", 1);

			i.putExtra("_execMode", 80);
			// Request code 35 is shared by the file browser and the message composer.
			startActivityForResult(i, 35);
			slide_me.closeLeftSide();
			break;
		case R.id.item9:
			if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
				i = new Intent(this, MakeMessageActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("shareCloud", 1);
				startActivityForResult(i, 35);

				i.putExtra("com.syravio.androidfilebrowser.fileExtFilter", 0);

				slide_me.closeLeftSide();
			} else {
				if (!bREAD_EXTERNAL_STORAGE)
					arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (!bWRITE_EXTERNAL_STORAGE)
					arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
				return;
			}
			break;
		case R.id.item10:
			boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this,
					Manifest.permission.WRITE_CONTACTS);
			boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this,
					Manifest.permission.READ_CONTACTS);
			if (bWRITE_CONTACTS && bREAD_CONTACTS) {
				Intent it = new Intent(this, AddrbookSelectActivity.class);
				it.putExtra("_execMode", 40);
				it.putExtra("_title", getString(R.string.lb_targetshare_oemaddr));
				// Contact sharing uses request code 3, and its permission request uses 60001
				// instead of 0.
				startActivityForResult(it, 3);
				slide_me.closeLeftSide();
			} else {
				if (!bWRITE_CONTACTS)
					arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
				if (!bREAD_CONTACTS)
					arrReqPermission.add(Manifest.permission.READ_CONTACTS);
				AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]),
						60001);
				return;
			}
			break;
		case R.id.item11:
			if (AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)) {
				Intent it = new Intent(this, CalendarListActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Calendar selection uses request code 4.
				startActivityForResult(it, 4);
				slide_me.closeLeftSide();
			} else {
				AppPermissionUtil.requestPermission(this, null,
						new String[] { Manifest.permission.READ_CALENDAR }, 0);
				return;
			}
			break;
		}
	}

	private SimpleSideDrawer slide_me;

	/**
	 * Creates a new drawer each time it is called and replaces slide_me. Every id wired here needs
	 * a matching case in onClick, or its click does nothing.
	 */
	public void resetSlidingMenuButton() {
		slide_me = new SimpleSideDrawer(this);
		View contentV = slide_me.setLeftBehindContentView(R.layout.sliding_menu4share);

		contentV.findViewById(R.id.close).setOnClickListener(this);
		contentV.findViewById(R.id.item1).setOnClickListener(this);
		contentV.findViewById(R.id.item2).setOnClickListener(this);
		contentV.findViewById(R.id.item4).setOnClickListener(this);
		contentV.findViewById(R.id.item5).setOnClickListener(this);
		contentV.findViewById(R.id.item6).setOnClickListener(this);
		contentV.findViewById(R.id.item7).setOnClickListener(this);
		contentV.findViewById(R.id.item8).setOnClickListener(this);
		contentV.findViewById(R.id.item9).setOnClickListener(this);
		contentV.findViewById(R.id.item10).setOnClickListener(this);
		contentV.findViewById(R.id.item11).setOnClickListener(this);
		contentV.findViewById(R.id.citem1).setOnClickListener(this);
		contentV.findViewById(R.id.citem2).setOnClickListener(this);
		contentV.findViewById(R.id.citem3).setOnClickListener(this);
		contentV.findViewById(R.id.citem4).setOnClickListener(this);
	}

	@Override
	public void requestedFile(FileItem fitem) {
		String reqKey = fitem.cType + ";" + fitem.cFileKey + "%";
		// From Honeycomb on, plain execute() runs tasks one at a time. The thread pool lets this
		// request run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(98), String
							.valueOf(fitem.parentRootNo), String.valueOf(fitem.parentNo), reqKey);
		} else {
			new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer
					.toString(98), String.valueOf(fitem.parentRootNo), String
					.valueOf(fitem.parentNo), reqKey);
		}
	}
}

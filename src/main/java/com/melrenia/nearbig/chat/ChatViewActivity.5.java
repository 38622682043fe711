package com.melrenia.nearbig.chat;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.melrenia.app.EzButton;
import com.melrenia.app.slidingmenu.SimpleSideDrawer;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.auth.AuthLogin;
import com.melrenia.nearbig.auth.AuthMain;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.setting.SettingChatRoom;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.NetUtils;
import com.melrenia.util.PropertyUtil;
import com.syravio.androidfilebrowser.FileBrowserActivity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Chat screen for one room. It holds the message list, the send bar, the per-room message timer,
 * and the side drawer for files.
 */
public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener,
OnClickListener, FileDownloadRequestListener { 

	private static ChatViewActivity _instance = null;
	private Button mBtnSend;
	private Cursor mDBCursor, mDBCursorR;
	private ChatViewDBAdapter mAdapter;
	private EditText mMessage;
	private ChatDataManager _manager;
	private ChatRoomInfo _roomInfo;
	private SimpleSideDrawer slide_me; // 메뉴
	private long mLastMsgId = -1;

	private int _mFirstScrollEnd = 0;

	private int pagelimit = 50;
	private int totalmsgcount = 0;

	public boolean isTopActivity = false;
	private boolean isPaused = false;

	private boolean bLastItemIsShown = true;

	// 타이머 설정
	private long _timerSet = 0L;
	private long _timerSetPrev = 0L;

	private void initView(long selectMsgId) {
		if (selectMsgId > -1 && _roomInfo != null)
			_mFirstScrollEnd = 99;
		if (_roomInfo != null) {
			ChatMessage msg = _manager.getLastMessage(_roomInfo.getID(), false, false);
			if (msg != null)
				this.mLastMsgId = msg.getID();
		}
		initReportSpamLayout();
		checkLastMsgId(true);
		_manager.checkTimerSetMessage(_roomInfo.getID(), null, true);

		// 백 버튼 추가
		EzButton btnLeft = (EzButton) findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ImageButton btnSecure = (ImageButton) findViewById(R.id.btnSecure);
		btnSecure.setOnClickListener(this);
		if (_roomInfo.getRoomTypeInt() == 2
				&& _roomInfo.isSecure == 0)
			btnSecure.setVisibility(View.GONE);
		// 타이머 설정
		_timerSet = _roomInfo.timerSet;
		ImageButton btnTimer = (ImageButton) findViewById(R.id.btnTimer);
		btnTimer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
						R.array.menu_timer_dlg)));
				FileBrowserActivity.popupMenuAdapter adapter = new FileBrowserActivity.popupMenuAdapter(
						ChatViewActivity.this, R.layout.popupsfbrowser_item, alMenu, null);
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The old value is kept so the server is told only when the choice
						// actually changes.
						_timerSetPrev = _timerSet;
						switch (which) {
							case 0: // none
								_timerSet = 0L;
								break;
							case 1: // 2 secs
								_timerSet = 2;
								break;
							case 2: // 5 secs
								_timerSet = 5;
								break;
							case 3: // 1 min
								_timerSet = 60;
								break;
							case 4: // 1 hour
								_timerSet = 60 * 60;
								break;
							case 5: // 1 day
								_timerSet = 60 * 60 * 24;
								break;
							case 6: // 1 week
								_timerSet = 60 * 60 * 24 * 7;
								break;
							// Index 7, and any index past the listed ones, means 30 days:
							// 2,592,000 seconds, still within int range.
							default: // 30 days
								_timerSet = 60 * 60 * 24 * 30;
								break;
						}
						// A temporary room is created with the new setting instead of being sent a
						// change request.
						if (_roomInfo.isTempRoom()) {
							makeRoom(null, false);
						} else {
							if (_timerSetPrev != _timerSet) {
								// 타이머 설정 변경을 서버에 알림
								if (Build.VERSION.SDK_INT >= 11) {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo,
											!DoChatNetWorker.canWork()).executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, Integer
													.toString(61),
											_roomInfo.getRoomNum(), String.valueOf(_timerSet));
								} else {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo,
											!DoChatNetWorker.canWork()).execute(Integer
											.toString(61),
											_roomInfo.getRoomNum(), String.valueOf(_timerSet));
								}
							}
						}
					}
				});
				View vtitle = LayoutInflater.from(ChatViewActivity.this).inflate(R.layout.popupsfbrowser_title, null);
				TextView tvTitle = (TextView) vtitle.findViewById(R.id.tv_title);
				tvTitle.setText(getString(R.string.lb_title_settimer));
				builder.setCustomTitle(vtitle).setNegativeButton(R.string.lb_cancel, null);
				Dialog dlgPopup = builder.create();
				dlgPopup.show();
			}
		});
		refreshTimerUI();
		// 셋팅 설정
		ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent it = new Intent(ChatViewActivity.this, SettingChatRoom.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				it.putExtra("SETMODE", SettingChatRoom.SET_MODE_CHATROOM);
				startActivityForResult(it, 90);
			}
		});
		// 타이틀 설정
		setTitle(_roomInfo.getRoomName4Chat());
		mMessage = (EditText) findViewById(R.id.editMsg);
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShareFile);
		btnShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideSoftKeyboard();
				// 파일 보내기
				if (_roomInfo.getCountofChatMembers() <= 0) {
					ShowMessage(getString(R.string.msg_cenc_cva_no_chat_member));
				} else {
					// 내 파일 크기 업데이트
					try {
						LinearLayout side_me = (LinearLayout) slide_me.getLeftBehindView()
								.findViewById(R.id.ll_profile_myfile);
						TextView tvMyFile = (TextView) side_me.findViewById(R.id.tvMyfile);
						long dirsize = AndroidTools.getFileSize(new File(NMConfiguration.getInstance(
								ChatViewActivity.this).getNearFileSFDirPath()), false);
						tvMyFile.setText(getString(R.string.lb_sm_myfile) + " ("
								+ AndroidTools.getFileSizeDisplayedShort(dirsize) + ")");
					} catch (Exception e) {
					}
					slide_me.toggleLeftDrawer();
				}
			}
		});

		ImageButton btnEmo = (ImageButton) findViewById(R.id.btnEmo);
		btnEmo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent it = new Intent(ChatViewActivity.this, EmoTabActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(it, 8);
			}
		});

		mBtnSend = (Button) findViewById(R.id.btnSendMsg);
		mBtnSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String sendMsg = mMessage.getText().toString();
				// trim() would also strip a leading '\b', since it removes every char up to
				// U+0020. So a message starting with '\b' keeps that marker and only the rest is
				// trimmed.
				if (sendMsg.length() > 0 && sendMsg.charAt(0) != '\b') {
					sendMsg = sendMsg.trim();
				} else if (sendMsg.length() > 0 && sendMsg.charAt(0) == '\b') {
					sendMsg = "\b" + sendMsg.substring(1).trim();
				}
				sendMessage(sendMsg);
			}
		});
		mMessage.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// The button is toggled only when its state has to change, so it is enabled
				// exactly while the field is non-empty.
				if (s.length() == 0 && mBtnSend.isEnabled()) {
					mBtnSend.setEnabled(false);
				} else if (s.length() > 0 && !mBtnSend.isEnabled()) {
					mBtnSend.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		pagelimit = 50;
		initChatRoomEnv();
		// 스크롤 위치 설정
		int selectionPos = -1;
		// Jumping to a message clears bLastItemIsShown, so the list is not treated as scrolled to
		// the newest item.
		if (selectMsgId > -1) {
			bLastItemIsShown = false;
			MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
			this.totalmsgcount = dba.getCountChatMessage(_roomInfo.getID(), 0);
			int nextMsgCnt = dba.getCountNestChatMessage(_roomInfo.getID(), selectMsgId, 0);
			// Opening at a chosen message. With 50 or more newer messages, the page grows to hold
			// all of them plus the chosen one, which becomes row 0. Otherwise the first page is
			// kept and the row is counted back from its end: 120 in total and 10 newer gives
			// min(120, 50) - 10 = row 40.
			if (nextMsgCnt >= 50) {
				this.pagelimit = nextMsgCnt + 1;
				selectionPos = 0;
			} else {
				selectionPos = Math.min(totalmsgcount, 50) - nextMsgCnt;
			}
		}
		resetDBAdapter(true, selectionPos);
		resetSlidingMenuButton();
		if (!_roomInfo.isTempRoom()) {
			if (NetUtils.isNetworkAvailable(this)) {
				if (Build.VERSION.SDK_INT >= 11) {
					new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(0),
							_roomInfo.getRoomNum());
				} else {
					new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer
							.toString(0), _roomInfo.getRoomNum());
				}
			}

			// 채팅 방 읽지 않은 갯수 0 업데이트
			_manager.setRoomUnReadCnt(_roomInfo.getID(), _roomInfo.getRoomTypeInt(), 0);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		isTopActivity = true;

		_instance = this;
		// A logged-out user is sent to the login screen chosen by "auth.startView". The method
		// returns before any room state is touched.
		if (NMConfiguration.getInstance(this) != null) {
			if (NMConfiguration.getInstance(this).getUOPK() <= 0) { // 로그아웃했으면
				String authV = PropertyUtil.getInstance(this).getProperty("auth.startView");
				if (authV != null && (authV.equals("AuthLogin") || authV.equals("AuthLoginOnce"))) {// 단일 로그인일때
					Intent intentAuth = new Intent(this, AuthLogin.class);
					intentAuth.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentAuth);
					finish();
				} else {
					Intent intentAuth = new Intent(this, AuthMain.class);
					intentAuth.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentAuth);
					finish();
				}
				return;
			}
			if (NMConfiguration.getInstance(this).getForceExit()) {
				finish();
				return;
			}
			Locale l = getResources().getConfiguration().locale;
			String newSL = l.getLanguage().toUpperCase();
			// When the device language changes, the upper-cased code is saved and a request is
			// queued as a job rather than sent now. Emoticon data is then reloaded.
			if (!NMConfiguration.getInstance(this).getSlanguageCode().equals(newSL)) {
				NMConfiguration.getInstance(this).setSlanguageCode(newSL);
				NMConfiguration.getInstance(this).save();
				// 업데이트 요청
				MoimRequest req = MoimProtocolHelper.getRequest(17, true);
				req.setParam(MoimRequest.getKey(67), newSL);
				String jobdata = req.toParamString();
				MoimDBAdapter.getInstance(this).addJob(17,
						1, 4, jobdata);
				if (ChatTools.getInstance(this) != null)
					ChatTools.getInstance(this).reloadEmoData();
			}
		}

		if (_roomInfo != null) {
			_roomInfo.bIsActive = true;
			if (Build.VERSION.SDK_INT >= 11) {
				// A closed cursor is re-fetched with the current pagelimit, so a page enlarged in
				// initView stays enlarged.
				if (mAdapter != null && mDBCursor != null) {
					if (mDBCursor.isClosed()) {
						checkLastMsgId(true);
						_manager.checkTimerSetMessage(_roomInfo.getID(), null, false);
						mDBCursor = MoimDBAdapter.getInstance(this).fetchChatMessage(_roomInfo.getID(), pagelimit, -1,
								false, false);
						mAdapter.changeCursor(mDBCursor);
					}
				}
			}
			// 변경되었을 경우 Chatmanagaer 에 업데이트 하고 다시 초기화한다.
			if (_roomInfo.isSetChanged) {
				initChatRoomEnv();
				_manager.saveChatRoomEnv(_roomInfo.getID(), _roomInfo.getRoomSet(false));
				_roomInfo.isSetChanged = false;
			}
			AndroidTools.hideNotify(this, AndroidTools.getChatNotiID(_roomInfo.getID()));
			AndroidTools.hideNotify(this, AndroidTools.getChatRNUMNotiID(_roomInfo.getRoomNum()));
			NMConfiguration.getInstance(this).setRefreshListener(this);

			// The list is reloaded only when coming back from a pause, not on the first resume.
			if (isPaused) {
				isPaused = false;
				refreshList(true);
			}
			// job이 대기중이면 wakeup 시켜준다
			if (MoimService.getInstance() != null) {
				MoimService.getInstance().wakeUpChatTimer(1); // 타이머를 동작 시킨다.
				MoimService.getInstance().wakeUpJob();
			}
		}
	}

	@Override
	protected void onPause() {
		isTopActivity = false;
		if (_roomInfo != null) {
			// Leaving the room marks its messages as read and flags the room inactive, so later
			// messages are counted as unread.
			_manager.setRoomUnReadCnt(_roomInfo.getID(), _roomInfo.getRoomTypeInt(), 0);
			_roomInfo.bIsActive = false;
		}
		isPaused = true;
		// badgecount Update
		if (NeMoimActivity.getInstance() != null)
			NeMoimActivity.getInstance().updateBadgeInfo(-1);
		else
			AndroidTools.badgeCountUpdate(this);

		super.onPause();
	}

	@Override
	protected void onStop() {
		isTopActivity = false;
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// On API 11 and later, both cursors are closed and dropped. The adapter's cursor is closed
		// in any case.
		if (Build.VERSION.SDK_INT >= 11) {
			if (this.mDBCursor != null)
				this.mDBCursor.close();
			this.mDBCursor = null;
			if (this.mDBCursorR != null)
				this.mDBCursorR.close();
			this.mDBCursorR = null;
		}
		if (mAdapter != null)
			if (mAdapter.getCursor() != null)
				mAdapter.getCursor().close();
		// A temporary room's number is cleared in the manager when the screen closes.
		if (_roomInfo != null && _roomInfo.isTempRoom()) {
			_manager.setRoomNum(_roomInfo.getRoomNum(), null);
		}
		// The room's timerSet is written back on destroy, not each time the timer changes.
		if (_manager != null && _roomInfo != null)
			_manager.setRoomTimerSet(_roomInfo.getID(), _roomInfo.timerSet);
		isTopActivity = false;
		// _instance is set in onResume and cleared only here, so it outlives pauses and stops.
		_instance = null;
		// badgecount Update
		if (NeMoimActivity.getInstance() != null)
			NeMoimActivity.getInstance().updateBadgeInfo(3);
		else
			AndroidTools.badgeCountUpdate(this);
		super.onDestroy();
	}

}

package com.melrenia.nearbig.chat;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.melrenia.nearbig.AttachFileActivity;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.PopviewProfileActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.NetUtils;
import com.melrenia.util.ToolTip;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;

public class ChatViewActivity extends EzActivity implements
		AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener,
		FileDownloadRequestListener

{
	private static ChatViewActivity _instance = null;

	private ChatViewDBAdapter mAdapter;
	private Cursor mDBCursor;

	private int mFirstVisiblePos = 0;
	/**
	 * Number of most recent messages fetched when the cursor is reloaded.
	 */
	private int pagelimit = 50;
	ArrayList<Long> _sendMsgNo = new ArrayList<Long>();

	private PullToRefreshListView mLvChatView;

	private String ownerPhone;

	private ChatRoomInfo _roomInfo;
	private ChatDataManager _manager;
	private Intent _intentNext;
	private int _nextAction = -1;

	private EditText mMessage;
	private ClipboardManager clipboard;

	public static ChatViewActivity getInstance() {
		return _instance;
	}

	/**
	 * True only when an instance exists with a room that is not temporary and is flagged active.
	 */
	public static boolean isActivie() {
		if (_instance != null && _instance.getChatRoomInfo() != null
				&& !_instance.getChatRoomInfo().isTempRoom()
				&& _instance.getChatRoomInfo().bIsActive)
			return true;
		else
			return false;
	}

	public ChatRoomInfo getChatRoomInfo() {
		return _roomInfo;
	}

	private class _longClickParams {
		public long id = 0, memID = 0;
		public int type = 0;
		public String data;
		public long msgId;
		public long secKeyVer;
	}

	private boolean bLastItemIsShown = true;
	private boolean _bChangeTimerSet = false;
	private long _timerSet = 0;

	private _longClickParams _lcParams = null;
	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View view) {
			Cursor c = null;
			if (view.getTag(R.id.LongClick_TagKey) != null) {
				int pos = ToolTip.getIntValue((String) view
						.getTag(R.id.LongClick_TagKey), -1);
				// Position 0 and tags that do not parse (giving -1) show no menu.
				if (pos > 0)
					c = (Cursor) mAdapter.getItem(pos);
			}

			// Cleared so a long-click without a cursor leaves no values from an earlier click.
			_lcParams = null;

			if (c != null) {
				_lcParams = new _longClickParams();
				_lcParams.id = c.getLong(c
						.getColumnIndex("_id")); // chat id
				_lcParams.memID = c.getLong(c
						.getColumnIndex("memberID")); // owner id
				_lcParams.type = c.getInt(c
						.getColumnIndex("type"));
				_lcParams.msgId = c.getLong(c
						.getColumnIndex("msgID"));
				if (_lcParams.type == 0) {
					_lcParams.data = c
							.getString(c
									.getColumnIndex("data")); // message
				}
				_lcParams.secKeyVer = c.getLong(c
						.getColumnIndex("secretKeyVer")); // sec ver

				ArrayList<String> items = new ArrayList<String>();

				// 공통으로 있어야 하는 복사.
				if (_lcParams.type == 0) // message 일때만.
					items.add(getString(R.string.lb_common_copy));

				// 내가 보낸건 삭제/북마크, 상대방 건은 삭제만
				if (_lcParams.memID <= 0) {
					items.add(getString(R.string.lb_common_delete));
					items.add(getString(R.string.lb_common_collect));
				} else {
					items.add(getString(R.string.lb_common_delete));
				}

				AttachFileInfo tempAttachFileIfno = null;
				if (_lcParams.type == 0) { // message
					if (_lcParams.data != null)
						items.add(getString(R.string.lb_to_share_line)); // Line
				} else if (_lcParams.type == 1) { // photo
					_lcParams.data = c
							.getString(c
									.getColumnIndex("photoID")); // photoID
					if (view.getTag() instanceof AttachFileInfo)
						tempAttachFileIfno = (AttachFileInfo) view.getTag();
					if (tempAttachFileIfno != null)
						items.add(getString(R.string.lb_to_share_line)); // Line
				} else if (_lcParams.type == 5) {
					_lcParams.data = c
							.getString(c
									.getColumnIndex("data")); // message
					if (_lcParams.data != null)
						items.add(getString(R.string.lb_to_share_line)); // Line
				} else if (_lcParams.type == 6) {
					_lcParams.data = c
							.getString(c
									.getColumnIndex("data")); // message
					if (_lcParams.data != null)
						items.add(getString(R.string.lb_to_share_line)); // Line
				} else if (_lcParams.type == 7) {
					_lcParams.data = c
							.getString(c
									.getColumnIndex("data")); // message
					if (_lcParams.data != null)
						items.add(getString(R.string.lb_to_share_line)); // Line
				} else if (_lcParams.type == 10) { // 비밀채팅 auto 삭제 message
					// The auto-delete message text is shareable only for this user's own messages
					// in a secure room. Otherwise data stays null and no share entry is added.
					if (_roomInfo.isSecure == 1 && _lcParams.memID <= 0) {
						_lcParams.data = c
								.getString(c
										.getColumnIndex("data")); // message.
						if (_lcParams.data != null)
							items.add(getString(R.string.lb_to_share_line)); // Line
					}
				} else if (_lcParams.type == 20) { // 보드
					_lcParams.data = c
							.getString(c
									.getColumnIndex("data")); // message
					if (_lcParams.data != null)
						items.add(getString(R.string.lb_to_share_line)); // Line
				}

				final AttachFileInfo lcAttachFilInfo = tempAttachFileIfno;
				// Menu order follows the adds above: copy, delete, collect, share.
				final String[] arrMenus = items.toArray(new String[items.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ChatViewActivity.this);
				// The choice is matched by label text, not by index, so every menu label string
				// must differ from the others.
				builder.setItems(arrMenus, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (arrMenus[which]
								.equals(getString(R.string.lb_common_copy))) {
							clipboard.setText(_lcParams.data);
						} else if (arrMenus[which]
								.equals(getString(R.string.lb_common_delete))) {
							_manager.deleteChatMessage(_lcParams.id);
							refreshList(false);
						} else if (arrMenus[which]
								.equals(getString(R.string.lb_common_collect))) { // 북마크.
							// From Honeycomb on, execute runs tasks one at a time, so the thread
							// pool is named to let this request run alongside other tasks.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								new DoChatNetWorker(ChatViewActivity.this,
										ChatViewActivity.this, false,
										_roomInfo, !DoChatNetWorker.canWork())
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														Integer.toString(60),
														_roomInfo.getRoomNum(),
														_lcParams.msgId + "%" });
							} else {
								new DoChatNetWorker(ChatViewActivity.this,
										ChatViewActivity.this, false,
										_roomInfo, !DoChatNetWorker.canWork())
										.execute(new String[] {
												Integer.toString(60),
												_roomInfo.getRoomNum(),
												_lcParams.msgId + "%" });
							}
						} else if (arrMenus[which]
								.equals(getString(R.string.lb_to_share_line))) {
							Intent ib = new Intent(ChatViewActivity.this,
									BoardWriteActivity.class);
							ib
									.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							ib.putExtra("_execMode", 80);

							// Each target ends with "%". Room types 0 and 1 list members as
							// "2;<key>%", so members 11 and 12 give "2;11%2;12%". Type 2 gives
							// "1;<GPK>%". Other types leave the list empty.
							String targetPks = "";

							if (_roomInfo.getRoomTypeInt() == 0) {
								Long[] memberUopks = _roomInfo
										.getChatMembersUopkKey();
								if (memberUopks != null && memberUopks.length > 0) {
									for (int i = 0; i < memberUopks.length; i++)
										targetPks += "2;" + memberUopks[i] + "%";
								}
							} else if (_roomInfo.getRoomTypeInt() == 1) {
								Long[] memberUopks = _roomInfo
										.getChatMembersUopkKey();
								if (memberUopks != null && memberUopks.length > 0) {
									for (int i = 0; i < memberUopks.length; i++)
										targetPks += "2;" + memberUopks[i] + "%";
								}
							} else if (_roomInfo.getRoomTypeInt() == 2) {
								targetPks = "1;" + _roomInfo.getGPK() + "%";
							}

							// The key is looked up by the message's own key version, not the
							// room's latest, so the shared item carries the key it was stored
							// with.
							ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools
									.getChatRoomSecretKeysItem(
											ChatViewActivity.this, -1L,
											_roomInfo.getID(), _lcParams.secKeyVer);

							ib.putExtra("write_from", 1);
							ib.putExtra("targetPks", targetPks);
							ib.putExtra("itemType", _lcParams.type);
							ib.putExtra("itemData", _lcParams.data);
							ib.putExtra("timerSet", _roomInfo.timerSet);
							ib.putExtra("isSecureChat", _roomInfo.isSecure);
							ib.putExtra("secureKeyChat",
									(chatRoomSecKeysItem != null ? chatRoomSecKeysItem
											.getSecretKey()
											: null));
							// Images are shared through the async task with the attach info from
							// the view tag. For type 1, the share entry is offered only when that
							// tag is set, so the task never gets null.
							if (_lcParams.type == 1) { // 이미지 별도로 처리
								AttatchImageShareAsyncTask attatchImageShareAsyncTask = new AttatchImageShareAsyncTask();
								attatchImageShareAsyncTask
										.setSecKeyVer(_lcParams.secKeyVer);
								attatchImageShareAsyncTask
										.execute(lcAttachFilInfo);
							} else {
								startActivityForResult(ib, 1004);
							}
						}
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				// The dialog's click handler reads only _lcParams and lcAttachFilInfo, never the
				// cursor, so the cursor can be closed as soon as the dialog is shown.
				c.close();
			}
			return true;
		}
	};

	private final View.OnClickListener txtMsgClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideSoftKeyboard();

			String cmd = (String) v.getTag();
			if (cmd != null) {
				String[] cmdparams = ((String) v.getTag()).split(":");
				// The tag has the form "_MORE:<position>". A negative or unparsable position does
				// nothing.
				if (cmdparams[0].equals("_MORE")) { // cmdparams[1] = position
					// 전송 이미지 더보기
					int pos = ToolTip.getIntValue(cmdparams[1], -1);
					if (pos < 0)
						return;
					Cursor c = (Cursor) mAdapter.getItem(pos);
					long msgId = c.getLong(c
							.getColumnIndex("msgID")); // msgid

					long attFileNum = c.getLong(c
							.getColumnIndex("attFileNum")); // attFileNum

					Intent i = new Intent(ChatViewActivity.this,
							AttachFileActivity.class);
					i.putExtra("_execMode", 110);
					i.putExtra("roomNum", _roomInfo.getRoomNum());
					i.putExtra("msgId", Long.toString(msgId));
					i.putExtra("fileType", 9);
					i.putExtra("fileNo", String.valueOf(attFileNum));
					startActivityForResult(i, 19);
				}

			}
		}
	};

	private final View.OnClickListener profileClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag must hold a Long member ID.
			long memId = (Long) v.getTag();

			Intent intent = new Intent(ChatViewActivity.this,
					PopviewProfileActivity.class);
			// Room type "0" opens the profile in mode 2, and any other type uses mode 3.
			if (_roomInfo.getRoomType().equals("0")) {
				intent.putExtra("viewMODE", 2); // 친구 채팅방.
			} else {
				intent.putExtra("viewMODE", 3); // 친구 그룹 채팅방.
			}
			intent.putExtra("viewID", memId);
			startActivityForResult(intent, 9);
		}
	};

	private ProgressDialog _progressDlg = null;
	private boolean bMakedRoomFirst = true;

	private void sendMessage(String sendMsg) {
		if (NetUtils.isNetworkAvailable(ChatViewActivity.this) == false) {
			ShowMessage(getString(R.string.msg_checknetwork));
			return;
		}

		if (sendMsg.length() > 0) {
			if (_roomInfo.getCountofChatMembers() <= 0) {
				ShowMessage(getString(R.string.msg_cenc_cva_no_chat_member));
				return;
			}

			boolean bInEmo = false;

			// Text over 1000 characters, for example 1001, is sent as a long-text attachment
			// through "_longTextSRC", not as a chat line. In a temporary room, the room is made
			// first and _nextAction 50 sends the text afterwards.
			if (sendMsg.length() > 1000) {
				_intentNext = new Intent();
				_intentNext.putExtra("_longTextSRC", sendMsg);

				if (_roomInfo.isTempRoom()) { // 개설후 메시지 보냄 처리하기.
					_nextAction = 50;
					makeRoom(null, bInEmo);
					mMessage.setText(""); // message 받아오면 입력창 지우기.
					return;
				} else {
					String s = sendMsg;
					try {
						sendAttachFile(null, 0, -1L, s);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mMessage.setText(""); // message 받아오면 입력창 지우기.
				}
			} else {
				// Emoticon conversion is tried only when "(" exists and the first ")" is at index
				// 2 or later. For example, "(a)" is checked, but "()" is not, since its ")" is at
				// index 1.
				if (sendMsg.indexOf("(") > -1 && sendMsg.indexOf(")") > 1) { // 이모티콘 있으면
					Object[] emo = ChatTools.getInstance(
							ChatViewActivity.this)
							.isImoMsgAndconvertSendChattingMsgEmoticon(sendMsg);
					if (emo != null) {
						bInEmo = (Boolean) emo[0];
						sendMsg = (String) emo[1];
					}
				}

				if (_roomInfo.isTempRoom()) { // 임시 개설 한 경우.

					// Only the first send in a temporary room makes the room. Later sends before
					// it exists show a wait dialog, and their text is neither sent nor cleared.
					if (bMakedRoomFirst) {
						bMakedRoomFirst = false;
						makeRoom(sendMsg, bInEmo);
						mMessage.setText(""); // message 받아오면 입력창 지우기.
					} else {
						_progressDlg = new ProgressDialog(ChatViewActivity.this);
						_progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						_progressDlg.setMessage(getString(R.string.msg_common_please_wait));
						_progressDlg.setIndeterminate(false);
						_progressDlg.show();
					}
				} else {
					ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo
							.getLastSecKeyItem();
					int memCnt = _roomInfo.getCountofChatMembers();
					ChatMessage msg = new ChatMessage(ownerPhone, sendMsg,
							(bInEmo ? "Y" : "N"), memCnt); // msg
					// Owner ID 0 marks the message as sent by this user. The long-click menu
					// treats memID <= 0 as its own message.
					msg.setOwnerID(0L);
					msg.timerSet = _timerSet;
					// A room with no key item sends key version 0.
					msg.secKeyVer = (chatRoomSecKeysItem != null ? chatRoomSecKeysItem
							.getSecretKeyVer()
							: 0L);

					// The message is stored locally first, and its local ID is kept in _sendMsgNo
					// and passed to the worker with the send request.
					long msgID = _manager.addMessage(_roomInfo.getID(), msg,
							memCnt, 0, 0, true);

					_sendMsgNo.add(msgID);

					refreshList(); // 내가 sendMessage 처리 할때 list refresh 처리 되게.

					// Only the network payload is encoded; the copy stored by addMessage above
					// keeps the plain text. A secure room must have a key item here, or
					// getSecretKey is called on null.
					if (_roomInfo.isSecure == 1) { // 시크릿 채팅방.. encode 처리함.
						sendMsg = ChatTools.encodeMsg(sendMsg,
								chatRoomSecKeysItem.getSecretKey()); // encrypt msg.
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								new DoChatNetWorker(ChatViewActivity.this,
										ChatViewActivity.this, false, _roomInfo,
										!DoChatNetWorker.canWork())
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														Integer.toString(4),
														sendMsg,
														(bInEmo ? "Y" : "N"),
														Long.toString(msgID),
														String.valueOf(_timerSet),
														String
																.valueOf(_roomInfo.isSecure),
														(chatRoomSecKeysItem != null ? String
														.valueOf(chatRoomSecKeysItem
																.getSecretKeyVer())
														: "0") });
							} else {
								new DoChatNetWorker(ChatViewActivity.this,
										ChatViewActivity.this, false, _roomInfo,
										!DoChatNetWorker.canWork())
										.execute(new String[] {
												Integer.toString(4),
												sendMsg,
												(bInEmo ? "Y" : "N"),
												Long.toString(msgID),
												String.valueOf(_timerSet),
												String.valueOf(_roomInfo.isSecure),
												(chatRoomSecKeysItem != null ? String
														.valueOf(chatRoomSecKeysItem
																.getSecretKeyVer())
														: "0") });
							}
					mMessage.setText(""); // message 받아오면 입력창 지우기.
				}
			}
			// After any send attempt, the list follows new rows to the bottom.
			bLastItemIsShown = true; // 맨 아래.
			mLvChatView.getRefreshableView().setTranscriptMode(
					ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		} else {
			ShowMessage(getString(R.string.msg_common_sendmessage_input));
		}
	}

	private Handler mHandler = new Handler();
	private boolean bWork = false;
	private Runnable refreshRun = new Runnable() {
		public void run() {

			if (mAdapter == null) {
				resetDBAdapter(true, mFirstVisiblePos);
			} else if (mFirstVisiblePos == -1 || bLastItemIsShown == true) {
				if (mAdapter.getCursor() == null
						|| mAdapter.getCursor().isClosed()) {
					mDBCursor = MoimDBAdapter.getInstance(ChatViewActivity.this)
							.fetchChatMessage(_roomInfo.getID(), pagelimit, -1,
									false, false);
					mAdapter.changeCursor(mDBCursor);
				} else {
					mAdapter.getCursor().requery();
				}

			}

			// title 갱신
			if (_roomInfo.isSetChanged)
				setTitle(_roomInfo.getRoomName4Chat());

			if (_bChangeTimerSet) {
				refreshTimerUI();
			}

		}
	};

	private String[] _multiImgPath = null;
	private int _sendIdx = 0;
	private boolean _bCheckedSecureChatUser = false;
	private String _sendMsg4makeRoom = null;
	private boolean _bInEmo4makeRoom = false;
	private boolean bChangeRoomName = false;
	private long refreshFItemId = 0;
	private long refreshIgnoreTime = 0;

}

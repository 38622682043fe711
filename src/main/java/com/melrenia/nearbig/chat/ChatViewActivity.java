package com.melrenia.nearbig.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.melrenia.app.slidingmenu.SimpleSideDrawer;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.EmoData;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, FileDownloadRequestListener {
    private static final String LOG_TAG = "ChatView";

	private static final int FT_IMAGE = 1;
	private static final int FT_VIDEO = 2;
	private static final int FT_FILE  = 4;
	private static final int FT_ADDRBOOK = 7;
	private static final int FT_IMAGES = 19;

	/**
	 * Static handle that ChatTools.getInstance is given when looking up emoticons.
	 */
	private static ChatViewActivity _instance = null;
	
	private static final int PAGE_SCROLLSIZE = 50;
	
	private ClipboardManager clipboard;

	private PullToRefreshListView mLvChatView;
	private ChatViewDBAdapter mAdapter; 
	private Cursor mDBCursor;
	private Cursor mDBCursorR;
	private long mLastMsgId = -1L;
	private int mFirstVisiblePos = 0;
	private int mFirstVisiblePosOffset = 0;
	private int mFirstVisiblePosRefresh = 0;
	private int _mFirstScrollEnd = 0;
	public static final String PARAM_SELECT_MSGID = "selectMsgID";

	private int _backMode = 0;
	
	private ChatRoomInfo _roomInfo;

	public static final String PARAM_ROOMNUM = "roomNum";
	public static final String PARAM_TEMPROOMNUM = "tempRoomNum";
	public static final String PARAM_ROOMID = "roomID";
	public static final String PARAM_BACKMODE = "backMode";

	private EditText mMessage;
	private Button mBtnSend;
	private TextView mTvNewMsg;
	private ChatDataManager _manager;
	public boolean isTopActivity = false;
	private boolean isPaused = false;

	private boolean bLastItemIsShown = true;
	private String ownerPhone;

	private Uri mImageCaptureUri;

	private final static int PICK_FROM_CAMERA = 0;
	private final static int PICK_FROM_ALBUM = 1;
	private final static int PICK_FROM_VIDEO = 2;
	private final static int PICK_FROM_ADDRBOOK = 3;
	private final static int PICK_FROM_CALENDAR = 4;
	private final static int PICK_FROM_ETCFILE = 5;
	private final static int PICK_FROM_EMOTICONS = 8;
	private final static int RECV_ATTACHFILE = 10;
	private final static int VIEW_SENDED_ADDRBOOK = 15;
	private final static int VIEW_RECVED_ADDRBOOK = 16;
	private final static int VIEW_ONE_ADDRBOOK = 17;
	private final static int LONGTEXT_SEND = 50;

	private final static int VIEW_LONGTEXT = 19;
	public final static int PROFILE_VIEW = 9;
	boolean bCheckLock;
	private SimpleSideDrawer slide_me;

	private final static int MENU_ID_INVITEMEMBER =1;
	private final static int MENU_ID_EXITROOM =2;
	private final static int MENU_ID_SETTING =3;

	private final static int INVITE_MEMBER = 88;
	private final static int SETTING = 90;
	
	private final static int PICK_FROM_SHAREFILE = 35;
	
	private final static int PICK_FROM_CLOUDLINK = 20;
	
	/**
	 * These values only have meaning in _nextAction. Other constants with the same numbers, such
	 * as VIEW_LONGTEXT and PICK_FROM_CLOUDLINK, are unrelated to them.
	 */
	private final static int _NEXT_PROCESS_ATTACH = 19;
	private final static int _NEXT_PROCESS_SENTFAIL = 20;

	public static final int DROPBOX_MULTIUPLOAD_LINK = 21;
	public static final int DROPBOX_CHOOSER_REQUEST = 22;
	public static final int GDRIVE_MULTIUPLOAD_LINK = 23;
	public static final int GDRIVE_CHOOSER_REQUEST = 24;
	public static final int ONEDRIVE_CHOOSER_REQUEST = 26;
	public static final int YOUTUBE_PLAYVIEW = 5000;
	
	/**
	 * Saved and sent text for one shared file, stored in _htSFileMsgInfo under a string key.
	 */
	class _sfileMsgInfo {
		public String _chatSaveMsg4SF;
		public String _chatSendMsg4SF;
	};

	private ArrayList<String> _sfiles;

	// Resends or deletes a message whose sending failed, or offers to invite its owner
	private final View.OnClickListener btnSentFailLitener = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			// Kept in a field because the dialog callbacks below read it later; a second tap
			// before the dialog is answered replaces it.
			ChatViewActivity.this.sentfailMsg = (ChatMessage)v.getTag();

			ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
			
			// For a temporary room the failed message is not resent here. The worker is started
			// with code "1", a null message and msgID -1, and the tapped view is remembered for
			// the follow-up step.
			if (_roomInfo.isTempRoom()) {
				String sendMsg = null;
				boolean bInEmo = false;
				long msgID = -1;
				// From Honeycomb on, execute() runs AsyncTasks one at a time on a single thread,
				// so the thread pool is named to let this run alongside other tasks. Both branches
				// must pass the same arguments in the same order.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							Integer.toString(1),
							_roomInfo.getStatus() == 1 ? _roomInfo.getRoomName() : "", 
							sendMsg, 
							bInEmo ? "Y" : "N",
							Long.toString(msgID),
							_roomInfo.getRoomType(),
							_roomInfo.getGPK(), String.valueOf(_timerSet));
				} else {
					new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(
							Integer.toString(1), 
							_roomInfo.getStatus() == 1 ? _roomInfo.getRoomName() : "", 
							sendMsg, 
							bInEmo ? "Y" : "N",
							Long.toString(msgID),
							_roomInfo.getRoomType(),
							_roomInfo.getGPK(), String.valueOf(_timerSet));
				}
				_nextAction = _NEXT_PROCESS_SENTFAIL;
				_nextProcessFailView = v;
			} else {
				// Type 11 messages get an invite prompt for their owner. Every other type gets the
				// resend or delete choice.
				if (sentfailMsg.getDataType() != 11) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatViewActivity.this);
					alertDialog.setPositiveButton(R.string.lb_sendsms, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (sentfailMsg.getDataType() == 0 || 
									sentfailMsg.getDataType() == 5 ||
									sentfailMsg.getDataType() == 6) {
								// The message is reassigned to the local phone with owner ID 0 and
								// status 0, and the list is refreshed so the row shows this before
								// the network call.
								sentfailMsg.setOwnerPhone(ownerPhone);
								sentfailMsg.setOwnerID(0);
								_manager.updateChatMessageStatus(sentfailMsg.getID(), 0);

								ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
								refreshList();		// Update msg status
								boolean bInEmo = false; 
								// Counts as an emoticon only when the text starts with "(" and its
								// first ")" after that is the last character: "(smile)" qualifies,
								// "(a)b)" does not. The message must be non-empty, because
								// charAt(0) is read first.
								if (sentfailMsg.getMessage().charAt(0) == '(' &&
										sentfailMsg.getMessage().charAt(sentfailMsg.getMessage().length() - 1) == ')' &&
										sentfailMsg.getMessage().indexOf(')', 1) == sentfailMsg.getMessage().length() - 1 )  {
									EmoData emo = ChatTools.getInstance(_instance).findEmoticon(sentfailMsg.getMessage());
									if (emo != null)
										bInEmo = true;
								}
								String sendMsg = sentfailMsg.getMessage();
								// Secure rooms resend the text encoded with the room's latest key,
								// and the version of that key goes with it.
								if (_roomInfo.isSecure == 1) {
									sendMsg = ChatTools.encodeMsg(sendMsg, chatRoomSecKeysItem.getSecretKey());
								}
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
											Integer.toString(4),
											sendMsg,
											bInEmo ? "Y" : "N", 
											Long.toString(sentfailMsg.getID()), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0L));
								} else {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(4), 
											sendMsg,
											bInEmo ? "Y" : "N",
											Long.toString(sentfailMsg.getID()), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0L));
								}		
							} else if (sentfailMsg.getDataType() == 1 || 
									sentfailMsg.getDataType() == 2 ||
									sentfailMsg.getDataType() == 3 ||
									sentfailMsg.getDataType() == 4 ||
									sentfailMsg.getDataType() == 7) {
								// For attachment types the message text is the file URI, and the
								// file is sent again under the same message ID. Any failure is
								// swallowed, so the message stays as it is.
								try {
									Uri uriImage = Uri.parse(sentfailMsg.getMessage());
									sendAttachFile(uriImage, sentfailMsg.getDataType(), sentfailMsg.getID());
								} catch (Exception e) {
								}
							} else if (sentfailMsg.getDataType() == 10) {
								sentfailMsg.setOwnerPhone(ownerPhone);
								sentfailMsg.setOwnerID(0);
								_manager.updateChatMessageStatus(sentfailMsg.getID(), 0);
								refreshList();		// Update msg status
								
								// Type 10 carries its URL between the first "[" and the next "]".
								// For example, "ab[cd]ef" sends "cd".
								String tmp = sentfailMsg.getMessage();
								int si = tmp.indexOf("[");
								int ei = tmp.indexOf("]", si+1);
								String tmpURL = tmp.substring(si+1, ei);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
											Integer.toString(14), 
											tmpURL, 
											Long.toString(sentfailMsg.getID()),
											String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(sentfailMsg.secKeyVer));
								} else {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(14), 
											tmpURL, 
											Long.toString(sentfailMsg.getID()),
											String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(sentfailMsg.secKeyVer));
								}
							}
						}
					});
					alertDialog.setNegativeButton(R.string.lb_common_delete, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Type 1 messages are deleted together with their photo ID.
							if (sentfailMsg.getDataType() == 1) {
								if (_manager.deleteChatMessage(sentfailMsg.getID(), sentfailMsg.getPhotoID())) {
									refreshList();
								}
							} else {
								if (_manager.deleteChatMessage(sentfailMsg.getID())) {
									refreshList();
								}
							}
						}
					});
					alertDialog.setMessage(R.string.msg_resendsms);
					alertDialog.show();
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatViewActivity.this);
					alertDialog.setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
				    		// Simulates the invite picker returning this single member, so the
				    		// normal INVITE_MEMBER result path does the invitation.
				    		BaseMember bm = _manager.getMember(sentfailMsg.getOwnerID());
							Intent idata = new Intent();
							BaseMember[]  addrItems = new BaseMember[1];
							addrItems[0] = bm;
							idata.putExtra("_selItems", addrItems);
							onActivityResult(INVITE_MEMBER, RESULT_OK, idata);
						}
					})
					.setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alertDialog.setMessage(String.format(getString(R.string.msg_invitechat), sentfailMsg.getOwnerPhone()));
					alertDialog.show();
				}
			}
		}
	};
	private ChatMessage sentfailMsg;
	
	private long _sgroupId = -1;
	private long _sgroupSeq = -1;
	private Hashtable<String, _sfileMsgInfo> _htSFileMsgInfo = new Hashtable<String, _sfileMsgInfo>();
	private View _nextProcessFailView = null;

	public static final int DLGID_SHAREFILE = 2001;
	private static final int CROP_FROM_FILE = 33;

	private int _imgH;
	private int _imgW;
	private Intent _intentNext;
	private int _requestCodeNext;
	private int _resultCodeNext;
	private boolean bOpenedAttachMenu = false;
	private String _sendAddrbookTempFile = null;
	private ChatMessage _sendAddrbookMsg = null;
	private int pagelimit = 50;
	private int totalmsgcount = 0;
	ArrayList<Long> _sendMsgNo = new ArrayList<Long>();
	private int _nextAction = -1;
	private FileItem _selFileItem = null;
	private Hashtable<Long, FileItem> _dnallFileItems = null;
	private AttachFileInfo _attachedFileInfo = null;
	private File _attachedFile = null;
	private int _contextMenuOpenType = 0;
	private boolean _bChangeTimerSet = false;
	/**
	 * Sent as a string with every worker request.
	 */
	private long _timerSet = 0L;
	private long _timerSetPrev = 0L;

}

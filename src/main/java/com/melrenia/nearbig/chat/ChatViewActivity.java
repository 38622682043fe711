/*
 * Shows one chat room's messages from the local database through a paged cursor, and sends text,
 * emoticons, photos, video, files, contacts, calendar items, cloud links and shared-file groups.
 * Each send first stores a row with ChatDataManager.addMessage, keeps its local id in _sendMsgNo
 * and starts a DoChatNetWorker task. Results come back through processResponse and updateUI, which
 * set server message ids and status and then call refreshList. A temporary room must be created on
 * the server first, so deferred work is parked in _nextAction, _intentNext and related fields and
 * resumed in updateUI. Secure rooms encrypt outgoing payloads with the room's latest key and send
 * that key's version.
 */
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
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import android.Manifest;
import android.util.Log;
import android.widget.ListView;
import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.AddrbookViewActivity;
import com.melrenia.nearbig.AttachFileActivity;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.calendar.CalendarPreviewActivity;
import com.melrenia.nearbig.cloud.youtube.YouTubePlayerActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.VCardInfo;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.gallery.ImageViewPager4CT;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ToolTip;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import android.app.ProgressDialog;
import android.os.Handler;
import com.melrenia.nearbig.PopviewProfileActivity;
import com.melrenia.nearbig.board.BoardWriteActivity;
import com.melrenia.util.NetUtils;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.util.DateTimeUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import com.melrenia.app.EzButton;
import com.melrenia.nearbig.auth.AuthLogin;
import com.melrenia.nearbig.auth.AuthMain;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.setting.SettingChatRoom;
import com.melrenia.util.PropertyUtil;
import com.syravio.androidfilebrowser.FileBrowserActivity;
import java.util.Arrays;
import java.util.Locale;
import android.annotation.TargetApi;
import android.os.Parcelable;
import android.text.Selection;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;
import com.melrenia.app.CustomDialog;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.RSATools;
import com.melrenia.app.cropimage.CropImage;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import com.melrenia.nearbig.data.ChatRoomSetting;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.util.ImageUtils;
import java.text.Normalizer;
import com.melrenia.nearbig.board.FileListViewActivity;
import com.melrenia.nearbig.protocol.ChatResponse;
import java.util.Map;
import android.view.inputmethod.InputMethodManager;
import com.melrenia.nearbig.MakeMessageActivity;
import com.melrenia.nearbig.calendar.CalendarListActivity;
import com.melrenia.nearbig.cloud.dropbox.DropBoxLinkActivity4Direct;
import com.melrenia.nearbig.cloud.googledrive.GoogleDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.onedrive.OneDriveLinkActivity4Direct;
import com.melrenia.nearbig.cloud.youtube.YouTubeLinkActivity;
import com.syravio.androidfilebrowser.FileBrowserActivity4Direct;
import com.melrenia.nearbig.glide.AttachFileFetcher;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import java.io.InputStream;

/**
 * The activity is its own callback for network workers (AsyncTaskerUIListener: processResponse and
 * updateUI), for file-refresh pushes from NMConfiguration (refreshUI), for drawer and
 * secure-button clicks (onClick), and for cloud download requests (requestedFile).
 */
public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, FileDownloadRequestListener {
    private static final String LOG_TAG = "ChatView";

	/**
	 * Attachment kinds passed as attType to sendAttachFile and on to the worker. FT_IMAGES marks
	 * an image from a multi-select path list; sendAttachFile rewrites it to FT_IMAGE before the
	 * request is built.
	 */
	private static final int FT_IMAGE = 1;
	private static final int FT_VIDEO = 2;
	private static final int FT_FILE  = 4;
	private static final int FT_ADDRBOOK = 7;
	private static final int FT_IMAGES = 19;

	/**
	 * Set in onResume and cleared in onDestroy, so getInstance and isActivie only see a live chat
	 * screen; the sent-fail emoticon lookup also passes it to ChatTools.
	 */
	private static ChatViewActivity _instance = null;
	
	/**
	 * Each pull-to-refresh grows pagelimit by this many rows, so the cursor re-reads a larger tail
	 * of the room's messages.
	 */
	private static final int PAGE_SCROLLSIZE = 50;
	
	private ClipboardManager clipboard;

	private PullToRefreshListView mLvChatView;
	/** For the Pull to refresh */
	private ChatViewDBAdapter mAdapter; 
	/**
	 * Cursor behind mAdapter. It is replaced by resetDBAdapter, refreshRun (when closed), onResume
	 * (when closed) and getMoreItems; onDestroy closes it.
	 */
	private Cursor mDBCursor;
	/**
	 * Holds the larger cursor that getMoreItems builds in the background until onPostExecute swaps
	 * it into mDBCursor.
	 */
	private Cursor mDBCursorR;
	/**
	 * Id of the newest message already seen; updateUI shows the new-message banner only when the
	 * last stored message has a higher id.
	 */
	private long mLastMsgId = -1L;
	/**
	 * Updated on every onScroll; refreshRun treats -1 like "at the bottom", and refreshList passes
	 * it to resetDBAdapter when no adapter exists yet.
	 */
	private int mFirstVisiblePos = 0;
	private int mFirstVisiblePosOffset = 0;
	/**
	 * Row to select after an older page is loaded, computed in onRefresh so the row that was on
	 * top stays in view.
	 */
	private int mFirstVisiblePosRefresh = 0;
	/**
	 * Counts the first onScroll callbacks while the list settles (up to 10); 99 marks settling as
	 * finished so later overflow is no longer ignored.
	 */
	private int _mFirstScrollEnd = 0;
	public static final String PARAM_SELECT_MSGID = "selectMsgID";

	/**
	 * 0 makes back navigation finish this screen and restart NeMoimActivity; any other value uses
	 * the default back behaviour when NeMoimActivity exists.
	 */
	private int _backMode = 0;
	
	private ChatRoomInfo _roomInfo;	//현재 채팅 정보

	public static final String PARAM_ROOMNUM = "roomNum";
	public static final String PARAM_TEMPROOMNUM = "tempRoomNum";
	public static final String PARAM_ROOMID = "roomID";
	public static final String PARAM_BACKMODE = "backMode";

	private EditText mMessage;
	private Button mBtnSend;
	private TextView mTvNewMsg;
	private ChatDataManager _manager;
	/**
	 * True between onResume and onPause/onStop; read from outside through the public field.
	 */
	public boolean isTopActivity = false;
	/**
	 * Set in onPause so the next onResume refreshes the list once.
	 */
	private boolean isPaused = false;

	/**
	 * True while the newest row is visible; refreshRun requeries only then, resetDBAdapter jumps
	 * to the end only then, and updateUI shows the banner only when it is false.
	 */
	private boolean bLastItemIsShown = true;
	private String ownerPhone; //채팅방을 소유한 사람의 전화번호

	private Uri mImageCaptureUri;

	/**
	 * Request codes for startActivityForResult; onActivityResult and processAttach dispatch on
	 * them. Some values repeat other constants here, but each is compared only with the
	 * requestCode parameter.
	 */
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
	/**
	 * Also used by profileClickListener; a result carrying action 2 starts a phone call.
	 */
	public final static int PROFILE_VIEW = 9;
	boolean bCheckLock;
	//방목록 열고 닫기
	private SimpleSideDrawer slide_me; // 메뉴

	/**
	 * Option-menu ids built in onCreateOptionsMenu; 5 is used directly for the debug item.
	 */
	private final static int MENU_ID_INVITEMEMBER =1;
	private final static int MENU_ID_EXITROOM =2;
	private final static int MENU_ID_SETTING =3;

	/**
	 * Request codes for the member picker and the room settings screen.
	 */
	private final static int INVITE_MEMBER = 88;
	private final static int SETTING = 90;
	
	private final static int PICK_FROM_SHAREFILE = 35;
	
	private final static int PICK_FROM_CLOUDLINK = 20;
	
	/**
	 * Values for _nextAction, checked in updateUI after a successful response to resume work that
	 * waited for a temporary room to be created.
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
	 * Pair of strings built in shareFile4Local: the text stored locally and the text sent to the
	 * server. It is kept in _htSFileMsgInfo until the shared-group request succeeds and updateUI
	 * turns it into a type-10 chat message.
	 */
	class _sfileMsgInfo {
		public String _chatSaveMsg4SF;
		public String _chatSendMsg4SF;
	};

	/**
	 * One-element path list handed from showCustomDialog to its OK button, which passes it to
	 * shareFile4Local and then drops it.
	 */
	private ArrayList<String> _sfiles;

	// Resends or deletes a message whose sending failed, or offers to invite its owner
	private final View.OnClickListener btnSentFailLitener = new View.OnClickListener() {
		@Override public void onClick(final View v) {
			// The clicked view's tag must be the failed ChatMessage; it is kept in a field so the
			// dialog callbacks and the rerun after room creation read the same message.
			ChatViewActivity.this.sentfailMsg = (ChatMessage)v.getTag();

			ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
			
			// A temporary room has no server number yet, so the room is created first with no
			// message text (msgID -1). updateUI later calls this listener again with the saved
			// view, when the room is no longer temporary and the resend dialog can open.
			if (_roomInfo.isTempRoom()) {
				String sendMsg = null;
				boolean bInEmo = false;
				long msgID = -1;
				// executeOnExecutor with THREAD_POOL_EXECUTOR lets several workers run in
				// parallel; on releases before Honeycomb only execute exists. The same two-way
				// start repeats for every worker in this class.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							Integer.toString(ChatRequest.IMODE_CHAT_MAKEROOM),
							_roomInfo.getStatus() == 1 ? _roomInfo.getRoomName() : "", 
							sendMsg, 
							bInEmo ? "Y" : "N",
							Long.toString(msgID),
							_roomInfo.getRoomType(),
							_roomInfo.getGPK(), String.valueOf(_timerSet));
				} else {
					new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(
							Integer.toString(ChatRequest.IMODE_CHAT_MAKEROOM), 
							_roomInfo.getStatus() == 1 ? _roomInfo.getRoomName() : "", 
							sendMsg, 
							bInEmo ? "Y" : "N",
							Long.toString(msgID),
							_roomInfo.getRoomType(),
							_roomInfo.getGPK(), String.valueOf(_timerSet));
				}
				// Consumed in updateUI after a successful response, which then replays this click
				// on _nextProcessFailView.
				_nextAction = _NEXT_PROCESS_SENTFAIL;
				_nextProcessFailView = v;
			} else {
				// Data type 11 gets an invitation dialog for the message owner instead of the
				// resend/delete choice.
				if (sentfailMsg.getDataType() != 11) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChatViewActivity.this);
					alertDialog.setPositiveButton(R.string.lb_sendsms, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Types 0, 5 and 6 are resent as text. Owner phone and owner id 0 mark
							// the row as our own, and status 0 followed by refreshList shows it as
							// pending before the worker starts.
							if (sentfailMsg.getDataType() == 0 || 
									sentfailMsg.getDataType() == 5 ||
									sentfailMsg.getDataType() == 6) {
								sentfailMsg.setOwnerPhone(ownerPhone);
								sentfailMsg.setOwnerID(0);
								_manager.updateChatMessageStatus(sentfailMsg.getID(), 0);

								ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
								refreshList();		// Update msg status
								boolean bInEmo = false; 
								// Treats a message as one emoticon only if its first character is
								// '(' and the first ')' after index 0 is its last character. For
								// "(abc)" indexOf(')', 1) is 4 and length-1 is 4, so findEmoticon
								// decides. The message must be non-empty here.
								if (sentfailMsg.getMessage().charAt(0) == '(' &&
										sentfailMsg.getMessage().charAt(sentfailMsg.getMessage().length() - 1) == ')' &&
										sentfailMsg.getMessage().indexOf(')', 1) == sentfailMsg.getMessage().length() - 1 )  {
									EmoData emo = ChatTools.getInstance(_instance).findEmoticon(sentfailMsg.getMessage());
									if (emo != null)
										bInEmo = true;
								}
								String sendMsg = sentfailMsg.getMessage();
								// Only the network copy is encrypted; the local row keeps the
								// plain text. The key version sent is that of the latest key item
								// read at the top of this callback.
								if (_roomInfo.isSecure == 1) {
									sendMsg = ChatTools.encodeMsg(sendMsg, chatRoomSecKeysItem.getSecretKey());
								}
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
											Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG),
											sendMsg,
											bInEmo ? "Y" : "N", 
											Long.toString(sentfailMsg.getID()), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0L));
								} else {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG), 
											sendMsg,
											bInEmo ? "Y" : "N",
											Long.toString(sentfailMsg.getID()), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0L));
								}		
							} else if (sentfailMsg.getDataType() == 1 || 
									sentfailMsg.getDataType() == 2 ||
									sentfailMsg.getDataType() == 3 ||
									sentfailMsg.getDataType() == 4 ||
									sentfailMsg.getDataType() == 7) {
								// For types 1, 2, 3, 4 and 7 the message text is the local file
								// URI. Passing the existing id makes sendAttachFile only reset
								// that row's status instead of adding a new one; parse or send
								// errors are ignored.
								try {
									Uri uriImage = Uri.parse(sentfailMsg.getMessage());
									sendAttachFile(uriImage, sentfailMsg.getDataType(), sentfailMsg.getID());
								} catch (Exception e) {
								}
							} else if (sentfailMsg.getDataType() == 10) {
								// Type 10 rows are shared-file notices whose text is the save part
								// followed by "[send part]", as built in updateUI. Only the
								// bracketed part is resent, with the key version stored on the
								// message.
								sentfailMsg.setOwnerPhone(ownerPhone);
								sentfailMsg.setOwnerID(0);
								_manager.updateChatMessageStatus(sentfailMsg.getID(), 0);
								refreshList();		// Update msg status
								
								String tmp = sentfailMsg.getMessage();
								int si = tmp.indexOf("[");
								int ei = tmp.indexOf("]", si+1);
								// For "A;B%[12;A%]" si is 4 and ei is 10, so tmpURL is "12;A%".
								String tmpURL = tmp.substring(si+1, ei);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
											Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG4SFILE), 
											tmpURL, 
											Long.toString(sentfailMsg.getID()),
											String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(sentfailMsg.secKeyVer));
								} else {
									new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG4SFILE), 
											tmpURL, 
											Long.toString(sentfailMsg.getID()),
											String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(sentfailMsg.secKeyVer));
								}
							}
						}
					});
					// Deleting a photo row also passes its photo id so the manager can remove that
					// as well; other types are deleted by message id only. The list refreshes only
					// if the delete reports success.
					alertDialog.setNegativeButton(R.string.lb_common_delete, new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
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
				    		// Builds a one-member selection and feeds it into onActivityResult as
				    		// if the member picker had returned it, so the INVITE_MEMBER path (or
				    		// room creation first, for a temporary room) runs unchanged.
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
	/**
	 * Message targeted by the last sent-fail click; see btnSentFailLitener.
	 */
	private ChatMessage sentfailMsg;
	
	/**
	 * Local shared-file group row id and its server sequence, -1 when unknown. The drawer's file
	 * items look them up from the room number, shareFile4Local resets them, and outmode 101 in
	 * processResponse fills them in.
	 */
	private long _sgroupId = -1;
	private long _sgroupSeq = -1;
	/**
	 * Keyed by the rollback key string created in shareFile4Local; updateUI reads the entry whose
	 * key comes back in strData[5].
	 */
	private Hashtable<String, _sfileMsgInfo> _htSFileMsgInfo = new Hashtable<String, _sfileMsgInfo>();
	/**
	 * View whose sent-fail click is replayed after a temporary room is created.
	 */
	private View _nextProcessFailView = null;

	public static final int DLGID_SHAREFILE = 2001;
	private static final int CROP_FROM_FILE = 33;

	/**
	 * Thumbnail size in pixels from dimension resources, used by ChatTools.makeAttachThumb for
	 * outgoing images.
	 */
	private int _imgH;
	private int _imgW;
	/**
	 * Either a deferred activity result (with _requestCodeNext and _resultCodeNext) or a carrier
	 * for long text under "_longTextSRC", replayed by updateUI.
	 */
	private Intent _intentNext;
    // for redo after choosing temp room
	private int _requestCodeNext;
	private int _resultCodeNext;
	/**
	 * Cleared on every activity result.
	 */
	private boolean bOpenedAttachMenu = false;
	/**
	 * Name of the contact file sent with FT_ADDRBOOK; sendAttachFile sends it as the file name,
	 * and processResponse appends the text of _sendAddrbookMsg to the stored data after upload.
	 */
	private String _sendAddrbookTempFile = null;
	private ChatMessage _sendAddrbookMsg = null;
	/**
	 * Number of newest rows loaded into the cursor; reset to 50 in initView, enlarged by onRefresh
	 * or by a jump to an old message.
	 */
	private int pagelimit = 50;
	/**
	 * Count of messages in the room, refreshed by resetDBAdapter, getMoreItems and initView;
	 * onRefresh compares pagelimit with it.
	 */
	private int totalmsgcount = 0;
	//전송하고 있는 메시지 번호를 갖는다.
	ArrayList<Long> _sendMsgNo = new ArrayList<Long>();
	/**
	 * -1 means nothing pending. LONGTEXT_SEND, _NEXT_PROCESS_ATTACH and _NEXT_PROCESS_SENTFAIL are
	 * set before a room is created and handled by updateUI.
	 */
	private int _nextAction = -1;
	/**
	 * File item from the last clicked attachment; the context menu, the transfer-cancel dialog and
	 * several response handlers read it.
	 */
	private FileItem _selFileItem = null;
	/**
	 * Map of file id to item from a "download all" view tag; outmode 151 looks up the reported
	 * file id in it.
	 */
	private Hashtable<Long, FileItem> _dnallFileItems = null;
	/**
	 * Last tapped inline attachment and its local file; the save and open-with context items use
	 * them.
	 */
	private AttachFileInfo _attachedFileInfo = null;
	private File _attachedFile = null;
	// 1: sent files list
	private int _contextMenuOpenType = 0;	//for attached files.
	/**
	 * Set when the server reports the room timer; refreshRun then calls refreshTimerUI to show it.
	 */
	private boolean _bChangeTimerSet = false;
	// 타이머 설정
	private long _timerSet = 0L;
	/**
	 * Timer value before the last dialog choice, so a server update is sent only when the value
	 * changed. Timer values are seconds.
	 */
	private long _timerSetPrev = 0L;
	// 리스트뷰의 각메세지 이벤트등의 정보를 리턴하기 위한 클래스
	private class _longClickParams
	{
		/**
		 * Fields copied from the cursor row at long-click time, so the menu callback works without
		 * the cursor.
		 */
		public String data = null;
		public long msgId = 0;
		public long id = 0;
		public long secKeyVer = 0;
		public long	memID = 0;
		public int type = 0;
	}
	/**
	 * Rebuilt on each long click and read by the menu callback and by AttatchImageShareAsyncTask.
	 */
	private _longClickParams _lcParams = null;

	// 이미지 및 파일 다운로드 리스너
	private final View.OnClickListener btnAttachFileListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both storage permissions are checked once per click; every branch that touches
			// storage needs both and otherwise requests only the missing ones with request code 0.
			boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			// The tag type selects the action: FileItem, Hashtable of items, command String, File,
			// or AttachFileInfo.
			if (v.getTag() instanceof FileItem) {
				
				_selFileItem = (FileItem)v.getTag();
				// A negative cType marks a shared file rather than a cloud item. Owner 0 opens the
				// sent-file context menu (type 1); other owners go through
				// AndroidTools.sharedFileClick.
				if (_selFileItem.cType < 0) {
					if (_selFileItem.ownerUopk == 0) {
						_contextMenuOpenType = 1;
						openContextMenu(mLvChatView);
					} else {
						
						if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {

							setUserRequestAction();
							AndroidTools.sharedFileClick(ChatViewActivity.this, 0, _selFileItem, ChatViewActivity.this, _roomInfo, null);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bREAD_EXTERNAL_STORAGE)
								arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
							if (!bWRITE_EXTERNAL_STORAGE)
								arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

							AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
						}
					}
				} else if (_selFileItem.cType == FileItem.FICLOUDE_YOUTUBE) {
					// The player gets the item's download URL as the video id, and requestedFile
					// then reports the open to the server.
					setUserRequestAction();
					
					Intent intent = new Intent(ChatViewActivity.this, YouTubePlayerActivity.class);
					intent.putExtra(YouTubePlayerActivity.VIDEO_ID, _selFileItem.downUrl);
					startActivityForResult(intent, YOUTUBE_PLAYVIEW);
					
					requestedFile(_selFileItem);
				} else {
					
					if(bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
						
						// Other cloud items are handled by AndroidTools.cloudFileClick.
						AndroidTools.cloudFileClick(ChatViewActivity.this, _selFileItem, ChatViewActivity.this, false);
					} else {
						ArrayList<String> arrReqPermission = new ArrayList<String>();
						if (!bREAD_EXTERNAL_STORAGE)
							arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
						if (!bWRITE_EXTERNAL_STORAGE)
							arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

						AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
					}
				}
			}
			else if (v.getTag() instanceof Hashtable) {
				// A Hashtable tag means "download all". The free space is checked first, then
				// getDownloadableFiles builds the id list for files not already requested; an
				// empty list shows the already-requested message.
				if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {

					_dnallFileItems = (Hashtable<Long, FileItem>) v.getTag();

					if (AndroidTools.checkDownloadableFileSize(
							ChatViewActivity.this, _dnallFileItems.values().iterator())) {
						String fileIds = AndroidTools
								.getDownloadableFiles(
										_dnallFileItems.values().iterator(),
										MoimDBAdapter
												.getInstance(ChatViewActivity.this));
						// The id string is empty when every file was already requested.
						if (fileIds.length() == 0) {

							AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);

							builder.setMessage(R.string.msg_sharefile_already_requested);
							builder.setPositiveButton(
									R.string.lb_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									});
							builder.show();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);

							builder.setMessage(R.string.msg_sharefile_download_all);
							builder.setPositiveButton(
									R.string.lb_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											// IMODE_SFILE_REQUEST_MULTI asks for all listed files;
											// the reply arrives as outmode 151 once per file.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
												new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, true, null, !DoChatNetWorker.canWork()).executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR,
														Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_MULTI),
														fileIds);
											} else {
												new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, true, null, !DoChatNetWorker.canWork()).execute(
														Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_MULTI),
														fileIds);
											}
										}
									}).setNegativeButton(
									R.string.lb_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.cancel();
										}
									});
							builder.show();
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);

						builder.setMessage(R.string.msg_common_savespace_noenough);
						builder.setPositiveButton(R.string.lb_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
						builder.show();
					}
				} else {
					ArrayList<String> arrReqPermission = new ArrayList<String>();
					if (!bREAD_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
					if (!bWRITE_EXTERNAL_STORAGE)
						arrReqPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

					AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 0);
				}

			} else if (v.getTag() instanceof String) {
				// Command parse
				String[] cmdparams = ((String) v.getTag()).split(":");

				/*  
				protocol text = "_SHOWTAB:MainTabIndex:SubTabIndex"
				    ex] _SHOWTAB:0:0
				*/
				if (cmdparams != null) {
					// Expects the form "_SHOWTAB:main:sub". The tab indices go to NeMoimActivity,
					// and this screen finishes because FLAG_ACTIVITY_CLEAR_TOP returns to that
					// activity.
					if (cmdparams[0].equals("_SHOWTAB")) {
						Intent i = new Intent(ChatViewActivity.this, NeMoimActivity.class);
						i.putExtra("_boot", "SHOWTAB");
						i.putExtra("SHOWTAB_MAIN", ToolTip.getIntValue(cmdparams[1]));
						i.putExtra("SHOWTAB_SUB", ToolTip.getIntValue(cmdparams[2]));
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ChatViewActivity.this.startActivity(i);
						finish();
					} else if (cmdparams[0].equals("_VCARD")) {
						// "_VCARD:token" opens the contact viewer. Request code 60001 is answered
						// in onRequestPermissionsResult.
						boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.WRITE_CONTACTS);
						boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.READ_CONTACTS);

						if (bWRITE_CONTACTS && bREAD_CONTACTS) {
							Intent i = new Intent(ChatViewActivity.this, AddrbookViewActivity.class);
							i.putExtra("contactToken", cmdparams[1]);

							startActivityForResult(i, VIEW_ONE_ADDRBOOK);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bWRITE_CONTACTS)
								arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
							if (!bREAD_CONTACTS)
								arrReqPermission.add(Manifest.permission.READ_CONTACTS);

							AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
						}

					}
				}
			} else if(v.getTag() instanceof File) {
				// A File tag is opened with an external app chosen by the file's extension.
				File loadF = (File)v.getTag();

				setUserRequestAction();
				AndroidTools.openLinkApp(ChatViewActivity.this, loadF, ToolTip.getFileExtention(loadF.getName()));
			} else if(v.getTag() instanceof AttachFileInfo) {
				// AttachFileInfo types: 5 contact token, 6 calendar data, 1 image; any other type
				// is looked up as a downloaded file in the temporary folder.
				_attachedFileInfo = (AttachFileInfo)v.getTag();
				
				Log.w("ChatView", "type:"+_attachedFileInfo.type + " uri:"+_attachedFileInfo.uri);
				// A token holding at most one contact opens the single-contact viewer; more
				// contacts open the selection list in receive mode.
				if(_attachedFileInfo.type == 5) {
					VCardInfo vi = ProtocolTools.getVCardInfo_ConatctToken(_attachedFileInfo.type,
								_attachedFileInfo.uri);
					
					if(vi.cnt <= 1) {
						boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.WRITE_CONTACTS);
						boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(ChatViewActivity.this, Manifest.permission.READ_CONTACTS);

						if(bWRITE_CONTACTS && bREAD_CONTACTS) {

							Intent i = new Intent(ChatViewActivity.this, AddrbookViewActivity.class);
							i.putExtra("contactToken", _attachedFileInfo.uri);
							startActivityForResult(i, VIEW_ONE_ADDRBOOK);
						} else {
							ArrayList<String> arrReqPermission = new ArrayList<String>();
							if (!bWRITE_CONTACTS)
								arrReqPermission.add(Manifest.permission.WRITE_CONTACTS);
							if (!bREAD_CONTACTS)
								arrReqPermission.add(Manifest.permission.READ_CONTACTS);

							AppPermissionUtil.requestPermission(ChatViewActivity.this, null, arrReqPermission.toArray(new String[0]), 60001);
						}
					} else {
					
						Intent i = new Intent(ChatViewActivity.this, AddrbookSelectActivity.class);
						i.putExtra("_execMode", EXEC_ADDRS_RECVADDRINCHAT);
						i.putExtra("_vcardinfo", vi);
						startActivityForResult(i, VIEW_RECVED_ADDRBOOK);
					}
				} else if(_attachedFileInfo.type == 6) {
					// The calendar preview opens without a request code (-1), so no result comes
					// back here.
					Intent intent = new Intent(ChatViewActivity.this, CalendarPreviewActivity.class);
					intent.putExtra("ezCal", _attachedFileInfo.uri);

					intent.putExtra("requestCode", -1);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else {
					
					// Images open in a pager that starts at this message id and browses the room's
					// images.
					if(_attachedFileInfo.type == 1) {
						Intent i = new Intent(ChatViewActivity.this, ImageViewPager4CT.class);
						i.putExtra("_chatRoomInfo", _roomInfo);
						i.putExtra("_selectedID", _attachedFileInfo.msgId);
						
						startActivity(i);
					} else {
										
						// Local path built from the temporary folder, the room number and the
						// attachment info.
						String filepath = AttachFileInfo.getSavedFilePath(NMConfiguration.getInstance(ChatViewActivity.this).getNearFileTmpPath(),
								_roomInfo.getRoomNum(), _attachedFileInfo,
								100);
						_attachedFile = new File(filepath);
						// A missing file is downloaded first through AttachFileActivity; its
						// result comes back as RECV_ATTACHFILE.
						if(!_attachedFile.exists()) {
	
							Intent i = new Intent(ChatViewActivity.this, AttachFileActivity.class);
							i.putExtra("roomNum", _roomInfo.getRoomNum());
							i.putExtra("msgId", Long.toString(_attachedFileInfo.msgId));
							i.putExtra("fileUri", _attachedFileInfo.uri);
							i.putExtra("fileType", _attachedFileInfo.type);
							i.putExtra("fileDate", _attachedFileInfo.fileDate);
							i.putExtra("fileNo", String.valueOf(_attachedFileInfo.fileNo));
							i.putExtra("fileName", _attachedFileInfo.fileName);
							startActivityForResult(i, RECV_ATTACHFILE);
						} else {
							
							// For a file we sent, the contact lines are copied into the sent-vCard
							// table once and the list is then shown from that table.
							if(!_attachedFileInfo.isRecv) {
								MoimDBAdapter dba = MoimDBAdapter
										.getInstance(ChatViewActivity.this);
								
								// The parsed flag stops the lines from being added again on every
								// tap.
								if (!dba.isParsedSendVCards(0, _attachedFileInfo.msgId)) {
									try {
										FileInputStream fileInputStream = new FileInputStream(_attachedFile);
										
										BufferedReader reader = new BufferedReader(new InputStreamReader(
												fileInputStream));
										reader.readLine(); // Skip header line.
										String line;
										
										while ((line = reader.readLine()) != null) {
											dba.addSendVCard(0, _attachedFileInfo.msgId, line);
										}
										
										fileInputStream.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								Intent i = new Intent(ChatViewActivity.this,
										AddrbookSelectActivity.class);
								i.putExtra("_execMode", EXEC_ADDRS_SENDEDADDRINCHAT);
								i.putExtra("_msgid", _attachedFileInfo.msgId);
								startActivityForResult(i, VIEW_SENDED_ADDRBOOK);
								
							} else {
								 // A received file is shown from its token with type 7; the
								 // message id is attached so the picker can link back.
								 VCardInfo vi = ProtocolTools.getVCardInfo_ConatctToken(
										 7, _attachedFileInfo.uri);
								 vi.msgid = _attachedFileInfo.msgId;
		
								 Intent it = new Intent(ChatViewActivity.this, AddrbookSelectActivity.class);
								 it.putExtra("_execMode", EXEC_ADDRS_RECVADDRINCHAT);
								 it.putExtra("_vcardinfo", vi);
								 startActivityForResult(it, VIEW_RECVED_ADDRBOOK);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Tapping the new-message banner forces auto-scroll and reloads the adapter; selection -1
	 * jumps to the last row.
	 */
	private final View.OnClickListener newmsgInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        	resetDBAdapter(true, -1);
    	}
    };

	/**
	 * Null when no chat screen is alive; see _instance.
	 */
	public static ChatViewActivity getInstance() {
		return _instance;
	}

	/**
	 * True only for a live, non-temporary room whose bIsActive flag is set.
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
	/**
	 * Builds a per-message menu from the long-pressed row. Menu items are matched by label text
	 * because the list changes with the message type.
	 */
	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		public boolean onLongClick(View view) {
			Cursor c = null;
			// The row position is stored as a String tag; only positions above 0 get a cursor,
			// otherwise no menu is shown and the click is still consumed.
			if (view.getTag(R.id.LongClick_TagKey) != null) {
				int pos = ToolTip.getIntValue((String) view
						.getTag(R.id.LongClick_TagKey), -1);
				if (pos > 0)
					c = (Cursor) mAdapter.getItem(pos);
			}

			// Cleared first so an earlier row's values never leak into this menu.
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
				// Text rows keep their data for copying; other types read their data column
				// further down.
				if (_lcParams.type == 0) {
					_lcParams.data = c
							.getString(c
									.getColumnIndex("data")); // message
				}
				_lcParams.secKeyVer = c.getLong(c
						.getColumnIndex("secretKeyVer")); // sec ver

				// Copy appears only for text rows; delete for every row; collect only for our own
				// rows (memID 0 or less).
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

				// A photo can be shared only when the view also carries its AttachFileInfo, which
				// the image share task needs to fetch the file.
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
					// Type-10 rows are offered for sharing only in a secure room and only for our
					// own messages.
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
				// The label array is final so the click callback can compare the chosen label.
				final String[] arrMenus = items.toArray(new String[items.size()]);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ChatViewActivity.this);
				// dismiss runs after every branch, including the share branch that starts another
				// screen.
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
							// IMODE_CHAT_COLLECTMSG takes a "%"-terminated id list; here it holds
							// one id.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								new DoChatNetWorker(ChatViewActivity.this,
										ChatViewActivity.this, false,
										_roomInfo, !DoChatNetWorker.canWork())
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												new String[] {
														Integer.toString(ChatRequest.IMODE_CHAT_COLLECTMSG),
														_roomInfo.getRoomNum(),
														_lcParams.msgId + "%" });
							} else {
								new DoChatNetWorker(ChatViewActivity.this,
										ChatViewActivity.this, false,
										_roomInfo, !DoChatNetWorker.canWork())
										.execute(new String[] {
												Integer.toString(ChatRequest.IMODE_CHAT_COLLECTMSG),
												_roomInfo.getRoomNum(),
												_lcParams.msgId + "%" });
							}
						} else if (arrMenus[which]
								.equals(getString(R.string.lb_to_share_line))) {
							Intent ib = new Intent(ChatViewActivity.this,
									BoardWriteActivity.class);
							ib
									.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							ib.putExtra("_execMode", EXEC_BOARDWRITE_NEW);

							// Targets use "2;uopk%" per member for room types 0 and 1 and
							// "1;groupKey%" for type 2. Members 10 and 11 give "2;10%2;11%".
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

							// The key item is looked up by the message's own key version, not the
							// latest, and passed on with the item so the board writer gets the key
							// that matches the data.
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
							// Images need the file fetched first; the task opens the same board
							// writer itself. Request code 1004 is ignored by onActivityResult.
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
				// cursor. The cursor belongs to the adapter, so it is left open here.
			}
			return true;
		}
	};

	private final View.OnClickListener txtMsgClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			hideSoftKeyboard();

			// Text tags use "_MORE:position"; a click on any other text only hides the keyboard.
			String cmd = (String) v.getTag();
			if (cmd != null) {
				String[] cmdparams = ((String) v.getTag()).split(":");
				if (cmdparams[0].equals("_MORE")) { // cmdparams[1] = position
					// 전송 이미지 더보기
					int pos = ToolTip.getIntValue(cmdparams[1], -1);
					// A position that fails to parse gives -1 and nothing opens.
					if (pos < 0)
						return;
					Cursor c = (Cursor) mAdapter.getItem(pos);
					long msgId = c.getLong(c
							.getColumnIndex("msgID")); // msgid

					// The attachment number tells AttachFileActivity which long-text file holds
					// the full message.
					long attFileNum = c.getLong(c
							.getColumnIndex("attFileNum")); // attFileNum

					Intent i = new Intent(ChatViewActivity.this,
							AttachFileActivity.class);
					i.putExtra("_execMode", EXEC_ATTACHFILE_LONGTEXT);
					i.putExtra("roomNum", _roomInfo.getRoomNum());
					i.putExtra("msgId", Long.toString(msgId));
					i.putExtra("fileType", 9);
					i.putExtra("fileNo", String.valueOf(attFileNum));
					startActivityForResult(i, VIEW_LONGTEXT);
				}

			}
		}
	};

	private final View.OnClickListener profileClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag must be the member id as a Long.
			long memId = (Long) v.getTag();

			Intent intent = new Intent(ChatViewActivity.this,
					PopviewProfileActivity.class);
			// Room type "0" opens the profile in view mode 2; any other type uses mode 3.
			if (_roomInfo.getRoomType().equals("0")) {
				intent.putExtra("viewMODE", 2); // 친구 채팅방.
			} else {
				intent.putExtra("viewMODE", 3); // 친구 그룹 채팅방.
			}
			intent.putExtra("viewID", memId);
			startActivityForResult(intent, PROFILE_VIEW);
		}
	};

	/**
	 * Spinner shown when a second text is sent while a temporary room is being created; updateUI
	 * dismisses it when a make-room or send result arrives.
	 */
	private ProgressDialog _progressDlg = null;
	/**
	 * Only the first send in a temporary room creates it; later sends wait behind the spinner.
	 * onNewIntent and the secure-room button set it back to true.
	 */
	private boolean bMakedRoomFirst = true;

	/**
	 * Sends one typed or emoticon text. Over 1000 characters it goes as a long-text attachment;
	 * otherwise it becomes a local row plus an IMODE_CHAT_SENDMSG worker. Temporary rooms are
	 * created first.
	 */
	private void sendMessage(String sendMsg) {
		// Without a network nothing is stored, so no pending row is left behind.
		if (NetUtils.isNetworkAvailable(ChatViewActivity.this) == false) {
			ShowMessage(getString(R.string.msg_checknetwork));
			return;
		}

		if (sendMsg.length() > 0) {
			// A room with no members cannot send; the text stays in the box.
			if (_roomInfo.getCountofChatMembers() <= 0) {
				ShowMessage(getString(R.string.msg_cenc_cva_no_chat_member));
				return;
			}

			boolean bInEmo = false;

			// At 1001 characters and above the text goes through sendAttachFile with attType 0;
			// exactly 1000 characters is still sent as ordinary text.
			if (sendMsg.length() > 1000) {
				_intentNext = new Intent();
				_intentNext.putExtra("_longTextSRC", sendMsg);

				// The long text waits in _intentNext while the room is made; updateUI sends it on
				// LONGTEXT_SEND after the room is created.
				if (_roomInfo.isTempRoom()) { // 개설후 메시지 보냄 처리하기.
					_nextAction = LONGTEXT_SEND;
					makeRoom(null, bInEmo);
					mMessage.setText(""); // message 받아오면 입력창 지우기.
					return;
				} else {
					String s = sendMsg;
					try {
						// Attachment type 0 stores a 400-character preview and uploads the full
						// text.
						sendAttachFile(null, 0, -1L, s);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mMessage.setText(""); // message 받아오면 입력창 지우기.
				}
			} else {
				// The converter runs only if "(" occurs and ")" occurs at index 2 or later; for
				// "a)" indexOf(")") is 1, so it is skipped. It returns whether an emoticon was
				// found and the converted text.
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

					// A second send while the room is still being made shows only the spinner; the
					// message is not stored and stays in the input box.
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
					// The row is stored before the network call so it shows at once. The local id
					// goes to the worker; processResponse matches the reply by "__CLIENT_MSGID__"
					// and updateUI reads it back from strData[4].
					ChatMessage msg = new ChatMessage(ownerPhone, sendMsg,
							(bInEmo ? "Y" : "N"), memCnt); // msg
					msg.setOwnerID(0L);
					msg.timerSet = _timerSet;
					msg.secKeyVer = (chatRoomSecKeysItem != null ? chatRoomSecKeysItem
							.getSecretKeyVer()
							: 0L);

					long msgID = _manager.addMessage(_roomInfo.getID(), msg,
							memCnt, 0, 0, true);

					// Removed again when outmode 4 arrives or when updateUI sets the send status.
					_sendMsgNo.add(msgID);

					refreshList(); // 내가 sendMessage 처리 할때 list refresh 처리 되게.

					// Encrypting after the local insert keeps plain text in the database and sends
					// ciphertext only.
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
														Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG),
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
												Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG),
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
			// Sending jumps to the newest row, even if the user was reading older messages.
			bLastItemIsShown = true; // 맨 아래.
			mLvChatView.getRefreshableView().setTranscriptMode(
					ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		} else {
			ShowMessage(getString(R.string.msg_common_sendmessage_input));
		}
	}

	/**
	 * Posts refreshRun to the main thread when refreshList is called with bDriect false.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Guards refreshList against nested calls; it is cleared as soon as the refresh ran or was
	 * posted.
	 */
	private boolean bWork = false;
	/**
	 * Reloads visible data: builds the adapter if missing, else requeries only while the bottom is
	 * shown, so reading older rows is not disturbed. It also reapplies the title and the timer
	 * when those flags are set.
	 */
	private Runnable refreshRun = new Runnable() {
		public void run() {

			if (mAdapter == null) {
				resetDBAdapter(true, mFirstVisiblePos);
			} else if (mFirstVisiblePos == -1 || bLastItemIsShown == true) {
				// A closed cursor cannot be requeried, so a new one is fetched for the current
				// page size.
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

			// Set by processResponse on a timer change; refreshTimerUI clears it.
			if (_bChangeTimerSet) {
				refreshTimerUI();
			}

		}
	};

	/**
	 * Paths of a multi-image send and the index now being sent; updateUI continues with the next
	 * path after each IMODE_CHAT_SENDFILE result.
	 */
	private String[] _multiImgPath = null;
	private int _sendIdx = 0;
	private boolean _bCheckedSecureChatUser = false;
	/**
	 * Text and emoticon flag that updateUI passes to makeRoom when a secure-key lookup
	 * (IMODE_JIIN_GETSECUREKEY) succeeds.
	 */
	private String _sendMsg4makeRoom = null;
	private boolean _bInEmo4makeRoom = false;
	/**
	 * When set, the next updateUI reapplies the room title.
	 */
	private boolean bChangeRoomName = false;
	/**
	 * Throttle state for refreshUI: last file item id and the time of the last accepted refresh.
	 */
	private long refreshFItemId = 0;
	private long refreshIgnoreTime = 0;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // "roomID" is preferred; when it is missing the room is found by "roomNum" or
        // "tempRoomNum".
        Intent intentThis = getIntent();
        long roomID = intentThis.getLongExtra("roomID", -1);
        long selectMsgId = intentThis.getLongExtra("selectMsgID", -1);

        NMConfiguration conf = NMConfiguration.getInstance(this);
        // Screen mode 1 locks portrait, 2 locks landscape, anything else follows the sensor.
        if(conf.getScreenMode() == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if(conf.getScreenMode() == 2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // The custom title feature must be requested before content is set, so the theme and
        // feature come before super.onCreate and setContentView.
        setTheme(R.style.custom_titlebar);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        // A logged-out user gets no layout here; onResume then sends them to a login screen.
        if(NMConfiguration.getInstance(this).getUOPK() <= 0)
        {
            return;
        }
        setContentView(R.layout.chat_view_activity);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_chatview);
        // Thumbnail size comes from resources so it matches the chat row layout.
        _imgW = getResources().getDimensionPixelSize(R.dimen.photo_width_chat);
        _imgH = getResources().getDimensionPixelSize(R.dimen.photo_height_chat);

        // The monitor service is started on every open of the screen.
        conf.startMoimMonitorService(this);
        _manager = ChatDataManager.getInstance(this);

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mLvChatView = (PullToRefreshListView) findViewById(R.id.listview_chatview);
        mLvChatView.setSelected(false);

        // 구분자 설정
        mLvChatView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.divider_chatlist));
        mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL); // ListView의 항목이 갱신될때 자동으로 최하단으로 스크롤함.
        // Tapping a row only hides the keyboard; rows handle their own clicks through the adapter
        // listeners.
        mLvChatView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                hideSoftKeyboard();
            }
        });

        // Tracks whether the newest row is in view. That switches auto-scroll on or off, hides the
        // banner, and reloads the newest page when the user reaches the bottom again.
        mLvChatView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mFirstVisiblePos = firstVisibleItem;
                View v = view.getChildAt(0);
                if (v != null) {
                    mFirstVisiblePosOffset = v.getTop();
                }

                ListView lv = mLvChatView.getRefreshableView();
                ListView listview = mLvChatView.getRefreshableView();

                // Positive direction: true while the list can still scroll down.
                boolean canScroll = lv.canScrollVertically(32);

                int dl = 0;
                boolean bViewScroll = false;
                // bViewScroll is true when the last visible row is cut off by the list's bottom
                // edge. During the first ten callbacks dl holds that overhang so initial layout
                // can be told apart from a real scroll.
                if (totalItemCount > 0){
                    View bottomView;
                    bottomView = view.getChildAt(visibleItemCount - 1);
                    if (bottomView != null) {
                        int bottom = bottomView.getBottom();
                        bottomView.getTop();
                        int listviewBottom = view.getBottom();
                        if (listviewBottom - bottom < 0)
                        {
                            bViewScroll = true;
                        }
                        if(_mFirstScrollEnd < 10)
                        {
                            dl = Math.max(bottom - listviewBottom, 0);
                            _mFirstScrollEnd++;
                        }
                    }
                }

                // While settling, a cut-off last row near the end counts as "at the bottom", so
                // the first layout does not switch auto-scroll off.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount - 1) && (bViewScroll == true && canScroll == true) && dl > 0)
                {
                    canScroll = false;
                    bViewScroll = false;
                }

                // More than one row below the visible window means the user scrolled up; with 52
                // rows, first 40 and 10 visible, 50 < 51 qualifies, while first 41 gives 51 and
                // falls through.
                if(firstVisibleItem + visibleItemCount < totalItemCount - 1)
                {
                    _mFirstScrollEnd = 99;
                    bLastItemIsShown = false;
                    mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }
                else if(bViewScroll == true && canScroll == true)
                {
                    // The last row is visible but cut off and more content lies below, so it is
                    // still not at the bottom.
                    bLastItemIsShown = false;
                    mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                }
                else
                {
                    // A settled bottom view ends the initial phase; reaching the bottom after
                    // being away reloads the newest page with resetDBAdapter.
                    if(dl == 0)
                        _mFirstScrollEnd = 99;
                    boolean bChanged = bLastItemIsShown;
                    bLastItemIsShown = true;
                    mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    if(mTvNewMsg != null)
                        mTvNewMsg.setVisibility(View.INVISIBLE);
                    if(bChanged != bLastItemIsShown)
                    {
                        resetDBAdapter(true, -1);
                    }
                }
                // Either way, a room marked inactive (by onPause) is reactivated on the first
                // scroll: the last message is marked, timed messages are checked and the service's
                // timer and jobs are woken.
                if(bLastItemIsShown){
                    if(_roomInfo != null) {
                        if (_roomInfo.bIsActive == false) {
                            _roomInfo.bIsActive = true;
                            checkLastMsgId(true);
                            _manager.checkTimerSetMessage(_roomInfo.getID(), null, false);
                            if(MoimService.getInstance() != null)
                            {
                                MoimService.getInstance().wakeUpChatTimer(1);
                                MoimService.getInstance().wakeUpJob();
                            }
                        }
                    }
                }
                else {
                    if(_roomInfo != null) {
                        if (_roomInfo.bIsActive == false) {
                            _roomInfo.bIsActive = true;
                            checkLastMsgId(true);
                            _manager.checkTimerSetMessage(_roomInfo.getID(), null, false);
                            if(MoimService.getInstance() != null)
                            {
                                MoimService.getInstance().wakeUpChatTimer(1);
                                MoimService.getInstance().wakeUpJob();
                            }
                        }
                    }
                }
            }
        });

        // 새로고침 리스너 설정
        mLvChatView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Grows the page by 50 rows before fetching. With 200 messages, 50→100 stays
                // within the total, so row 51 is selected after loading.
                pagelimit = pagelimit + PAGE_SCROLLSIZE;
                // When the new page passes the total, the restore row is derived from what is
                // actually added: total 120 and 100 rows shown give |120 − 100 + 1| = 21.
                if(pagelimit <= totalmsgcount)
                    mFirstVisiblePosRefresh = 51;
                else {
                    if(mAdapter != null)
                        mFirstVisiblePosRefresh = Math.abs(totalmsgcount - mAdapter.getCount() + 1);
                }
                // The cursor is built off the main thread; onPostExecute swaps it in and restores
                // the position.
                new getMoreItems().execute();
            }
        });

        // Needed so openContextMenu(mLvChatView) can show the file menus from the attachment
        // listener and RECV_ATTACHFILE.
        registerForContextMenu(mLvChatView);

        // Banner for new messages that arrive while scrolled up; hidden until updateUI fills it.
        mTvNewMsg = (TextView) findViewById(R.id.newmsginfo);
        mTvNewMsg.setVisibility(View.INVISIBLE);
        mTvNewMsg.setOnClickListener(newmsgInfoClickListener);

        ownerPhone = NMConfiguration.getInstance(this).getPhoneNum();

        // Defaults to 1; the extra is removed from the stored intent so a later getIntent() no
        // longer carries it.
        _backMode = intentThis.getIntExtra("backMode", 1);
        intentThis.removeExtra("backMode");

        // Without a room id the room is found by number; an unknown number asks the server with
        // IMODE_CHAT_STARTVIEW and returns before initView.
        if(roomID < 0) {
            String roomNum = intentThis.getStringExtra("roomNum");
            if(roomNum == null){
                roomNum = intentThis.getStringExtra("tempRoomNum");
            }
            _roomInfo = _manager.getRoomInfo(roomNum);
            _sgroupId = -1;
            _sgroupSeq = -1;

            // The screen stays uninitialized here; it is set up later if an intent with a known
            // room number reaches onNewIntent.
            if(_roomInfo == null) {
                if(Build.VERSION.SDK_INT >= 11)
                    new DoChatNetWorker(this, ChatViewActivity.this, true, null, (DoChatNetWorker.canWork() == false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_CHAT_STARTVIEW), roomNum, "");
                else
                    new DoChatNetWorker(this, ChatViewActivity.this, true, null, (DoChatNetWorker.canWork() == false)).execute(Integer.toString(ChatRequest.IMODE_CHAT_STARTVIEW), roomNum, "");
                return;
            }
        }
        else {
            // A stored room without a number gets a timestamp number (yyyyMMddHHmmss) and is saved
            // as a temporary room.
            _roomInfo = _manager.getRoomInfo(roomID, true);
            String roomNum = _roomInfo != null ? _roomInfo.getRoomNum() : null;
            if(_roomInfo != null && (roomNum == null || roomNum.length() == 0)) {
                _roomInfo.setRoomNum(DateTimeUtil.getFormatString("yyyyMMddHHmmss"), true);
                _manager.addTempRoom(_roomInfo);
            }
            _sgroupId = -1;
            _sgroupSeq = -1;
        }

        if(_roomInfo == null) {
            Log.e("ChatView", "finished");
            finish();
        }
        else {
            // A temporary group room (type 2) is created on the server at once; other rooms with
            // no members fetch room info before the list is shown.
            if(_roomInfo.isTempRoom() && _roomInfo.getRoomTypeInt() == 2)
                makeRoom(null, false);
            else if(_roomInfo.getCountofChatMembers() == 0) {
                if(Build.VERSION.SDK_INT >= 11)
                    new DoChatNetWorker(this, ChatViewActivity.this, true, _roomInfo, (DoChatNetWorker.canWork() == false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_CHAT_ROOMINFO), _roomInfo.getRoomNum());
                else
                    new DoChatNetWorker(this, ChatViewActivity.this, true, _roomInfo, (DoChatNetWorker.canWork() == false)).execute(Integer.toString(ChatRequest.IMODE_CHAT_ROOMINFO), _roomInfo.getRoomNum());
            }
            // initView also loads the list, the drawer and the unread reset.
            initView(selectMsgId);

            if(NeMoimActivity.getInstance() != null)
                NeMoimActivity.getInstance().closePopviewBanner();
            mTvNewMsg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inserts an empty MediaStore row to get a content URI that the camera writes into; the result
     * is handled as PICK_FROM_CAMERA in processAttach.
     */
    public void captureCameraImage()
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "IMG_" + timeStamp + ".jpg");

        setUserRequestAction();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // mImageCaptureUri is read later; processAttach falls back to the last captured image if
        // this file is missing.
        mImageCaptureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        startActivityForResult(intent, PICK_FROM_CAMERA);
    }

    /**
     * Shows the timer text for _timerSet, copies it into the room info and clears the pending
     * flag.
     */
    private void refreshTimerUI()
    {
        TextView tv = (TextView)findViewById(R.id.tvTime);
        String szTime = ProtocolTools.getTimerString(this, _timerSet);
        tv.setText(szTime);
        _roomInfo.timerSet = _timerSet;
        _bChangeTimerSet = false;
    }


	/**
	 * Binds the title bar, input and drawer controls to the current room and loads the list,
	 * optionally scrolled to selectMsgId. onNewIntent calls it again for a room that was unknown
	 * at creation.
	 */
	private void initView(long selectMsgId) {
		// When jumping to a message, the initial settling phase is skipped so onScroll does not
		// count the first layout as "at the bottom".
		if (selectMsgId > -1 && _roomInfo != null)
			_mFirstScrollEnd = 99;
		if (_roomInfo != null) {
			// Baseline for the new-message banner in updateUI.
			ChatMessage msg = _manager.getLastMessage(_roomInfo.getID(), false, false);
			if (msg != null)
				this.mLastMsgId = msg.getID();
		}
		initReportSpamLayout();
		// true also checks messages still marked sending and unread counts; checkTimerSetMessage
		// gets true only here.
		checkLastMsgId(true);
		_manager.checkTimerSetMessage(_roomInfo.getID(), null, true);

		// 백 버튼 추가
		EzButton btnLeft = (EzButton) findViewById(R.id.ctbar_btnleft);
		btnLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The secure button is hidden for non-secure group rooms; elsewhere onClick uses it to
		// start a secure copy of the room.
		ImageButton btnSecure = (ImageButton) findViewById(R.id.btnSecure);
		btnSecure.setOnClickListener(this);
		if (_roomInfo.getRoomTypeInt() == 2
				&& _roomInfo.isSecure == 0)
			btnSecure.setVisibility(View.GONE);
		// 타이머 설정
		_timerSet = _roomInfo.timerSet;
		ImageButton btnTimer = (ImageButton) findViewById(R.id.btnTimer);
		// Dialog rows map to seconds: 0 none, 2, 5, 60, 3600, 86400, 604800, and any later row
		// 2592000 (30 days); row 4 gives 60×60 = 3600.
		btnTimer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> alMenu = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
						R.array.menu_timer_dlg)));
				FileBrowserActivity.popupMenuAdapter adapter = new FileBrowserActivity.popupMenuAdapter(
						ChatViewActivity.this, R.layout.popupsfbrowser_item, alMenu, null);
				android.app.AlertDialog.Builder builder = new AlertDialog.Builder(ChatViewActivity.this);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Kept so a server update is sent only when the value really changed.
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
							default: // 30 days
								_timerSet = 60 * 60 * 24 * 30;
								break;
						}
						// A temporary room is created with the new timer, since makeRoom sends
						// _timerSet.
						if (_roomInfo.isTempRoom()) {
							makeRoom(null, false);
						} else {
							// Existing rooms send command 61 with the room number and timer; a
							// later outmode 61 for this room updates _timerSet.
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
		// Shows the loaded timer and copies it into the room.
		refreshTimerUI();
		// 셋팅 설정
		ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent it = new Intent(ChatViewActivity.this, SettingChatRoom.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				it.putExtra("SETMODE", SettingChatRoom.SET_MODE_CHATROOM);
				startActivityForResult(it, SETTING);
			}
		});
		// 타이틀 설정
		setTitle(_roomInfo.getRoomName4Chat());
		mMessage = (EditText) findViewById(R.id.editMsg);
		ImageButton btnShare = (ImageButton) findViewById(R.id.btnShareFile);
		// Opens the share drawer, refreshing the size of the user's shared folder first; lookup
		// errors only skip the label update.
		btnShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideSoftKeyboard();
				// 파일 보내기
				if (_roomInfo.getCountofChatMembers() <= 0) {
					ShowMessage(getString(R.string.msg_cenc_cva_no_chat_member));
				} else {
					// 내 파일 크기 업데이트
					try {
						// slide_me is created by resetSlidingMenuButton later in initView, so it
						// exists by the time this button can be tapped.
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

		// The emoticon picker answers with PICK_FROM_EMOTICONS; type 1 is inserted into the text,
		// others are sent at once.
		ImageButton btnEmo = (ImageButton) findViewById(R.id.btnEmo);
		btnEmo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent it = new Intent(ChatViewActivity.this, EmoTabActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(it, PICK_FROM_EMOTICONS);
			}
		});

		mBtnSend = (Button) findViewById(R.id.btnSendMsg);
		// Trims the text but keeps a leading '\b' marker: "\b  hi " becomes "\bhi", and "  hi "
		// becomes "hi".
		mBtnSend.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String sendMsg = mMessage.getText().toString();
				if (sendMsg.length() > 0 && sendMsg.charAt(0) != '\b') {
					sendMsg = sendMsg.trim();
				} else if (sendMsg.length() > 0 && sendMsg.charAt(0) == '\b') {
					sendMsg = "\b" + sendMsg.substring(1).trim();
				}
				sendMessage(sendMsg);
			}
		});
		// Send is enabled only while the input is non-empty.
		mMessage.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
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

		// Each initView starts from the newest 50 rows; a jump below may enlarge this.
		pagelimit = 50;
		initChatRoomEnv();
		// 스크롤 위치 설정
		int selectionPos = -1;
		// nextMsgCnt is treated as the number of rows after the selected message. At 50 or more
		// the page is widened to include it and it becomes row 0; otherwise its row is the page
		// size minus that count.
		if (selectMsgId > -1) {
			bLastItemIsShown = false;
			MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
			this.totalmsgcount = dba.getCountChatMessage(_roomInfo.getID(), 0);
			int nextMsgCnt = dba.getCountNestChatMessage(_roomInfo.getID(), selectMsgId, 0);
			if (nextMsgCnt >= 50) {
				this.pagelimit = nextMsgCnt + 1;
				selectionPos = 0;
			} else {
				// With 120 messages and 10 after the target, the target is row min(120, 50) − 10 =
				// 40.
				selectionPos = Math.min(totalmsgcount, 50) - nextMsgCnt;
			}
		}
		// Builds or refreshes the adapter and applies the position.
		resetDBAdapter(true, selectionPos);
		// initChatRoomEnv ran above before the drawer existed on the first call, so its background
		// went to the window instead of the drawer.
		resetSlidingMenuButton();
		// Temporary rooms have nothing on the server yet, so only real rooms fetch new messages
		// and reset the unread count.
		if (!_roomInfo.isTempRoom()) {
			if (NetUtils.isNetworkAvailable(this)) {
				if (Build.VERSION.SDK_INT >= 11) {
					new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG),
							_roomInfo.getRoomNum());
				} else {
					new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer
							.toString(ChatRequest.IMODE_CHAT_RECVMSG), _roomInfo.getRoomNum());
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

		// Registered as the live chat screen for getInstance and isActivie.
		_instance = this;
		if (NMConfiguration.getInstance(this) != null) {
			// A logged-out user goes to the login screen selected by the "auth.startView"
			// property, and this screen finishes.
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
			// A forced-exit flag in the configuration closes the screen at once.
			if (NMConfiguration.getInstance(this).getForceExit()) {
				finish();
				return;
			}
			// When the system language changed, the new code is saved, a job with it is queued for
			// the server, and emoticon data is reloaded.
			Locale l = getResources().getConfiguration().locale;
			String newSL = l.getLanguage().toUpperCase();
			if (!NMConfiguration.getInstance(this).getSlanguageCode().equals(newSL)) {
				NMConfiguration.getInstance(this).setSlanguageCode(newSL);
				NMConfiguration.getInstance(this).save();
				// 업데이트 요청
				MoimRequest req = MoimProtocolHelper.getRequest(17, true);
				req.setParam(MoimRequest.getKey(67), newSL);
				String jobdata = req.toParamString();
				// Queued in the database job table rather than sent directly; the service's
				// wakeUpJob below can process it.
				MoimDBAdapter.getInstance(this).addJob(17,
						1, 4, jobdata);
				if (ChatTools.getInstance(this) != null)
					ChatTools.getInstance(this).reloadEmoData();
			}
		}

		if (_roomInfo != null) {
			_roomInfo.bIsActive = true;
			if (Build.VERSION.SDK_INT >= 11) {
				// From Honeycomb on, cursors here are not managed by the activity, so a closed one
				// is replaced by hand.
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
				// Applies the new background, title, font size and secure state, then stores the
				// settings and clears the flag.
				initChatRoomEnv();
				_manager.saveChatRoomEnv(_roomInfo.getID(), _roomInfo.getRoomSet(false));
				_roomInfo.isSetChanged = false;
			}
			// Clears both notification ids for this room, one by room id and one by room number.
			AndroidTools.hideNotify(this, AndroidTools.getChatNotiID(_roomInfo.getID()));
			AndroidTools.hideNotify(this, AndroidTools.getChatRNUMNotiID(_roomInfo.getRoomNum()));
			// Registers this screen for refreshUI pushes.
			NMConfiguration.getInstance(this).setRefreshListener(this);

			if (isPaused) {
				isPaused = false;
				refreshList(true);
			}
			// job이 대기중이면 wakeup 시켜준다
			if (MoimService.getInstance() != null) {
				// Starts the service's chat timer and wakes pending jobs.
				MoimService.getInstance().wakeUpChatTimer(1); // 타이머를 동작 시킨다.
				MoimService.getInstance().wakeUpJob();
			}
		}
	}

	@Override
	protected void onPause() {
		isTopActivity = false;
		if (_roomInfo != null) {
			// Leaving the screen zeroes the unread count, since everything shown counts as read.
			_manager.setRoomUnReadCnt(_roomInfo.getID(), _roomInfo.getRoomTypeInt(), 0);
			// updateUI ignores most responses while this is false, and onScroll turns it on again.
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
		// Cursors are closed by hand from Honeycomb on; earlier releases used startManagingCursor.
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
		// A temporary room that was never created keeps no number.
		if (_roomInfo != null && _roomInfo.isTempRoom()) {
			_manager.setRoomNum(_roomInfo.getRoomNum(), null);
		}
		// Stores the timer of the room now shown, since onNewIntent may have switched rooms.
		if (_manager != null && _roomInfo != null)
			_manager.setRoomTimerSet(_roomInfo.getID(), _roomInfo.timerSet);
		isTopActivity = false;
		// Cleared before super.onDestroy so getInstance no longer returns a dying screen.
		_instance = null;
		// badgecount Update
		if (NeMoimActivity.getInstance() != null)
			NeMoimActivity.getInstance().updateBadgeInfo(3);
		else
			AndroidTools.badgeCountUpdate(this);
		super.onDestroy();
	}


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // activity handler

    @Override
    protected void onNewIntent(Intent intent) {
        // Each new intent lets the next send create a temporary room again.
        bMakedRoomFirst = true;
        // Answer from the member picker. The new members are not in the room info yet, so their
        // keys come from the picked entries.
        if (intent.getIntExtra("_execMode", 0) == EXEC_ADDRS_ADDCHATUSER) {
            // response for chat member invitation : roomInfo not yet changed. but exists in DB.
            Parcelable[] addMembs = intent.getParcelableArrayExtra("_selItems");
            // Built as "uopk%" per member, e.g. "10%11%".
            String targetUopks = "";
            String secureKeys4make = "";
            StringBuilder sb = new StringBuilder();

            // secure 체크
            long curNows4Sec = System.currentTimeMillis() / 1000L;
            // In a secure room, picked members with an unexpired key get the latest room key
            // encrypted for them as "uopk;key%"; the others get none.
            ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
            for (int i = 0; i < addMembs.length; ++i) {
                BaseMember bm = (BaseMember) addMembs[i];
                targetUopks += bm.getUOPK() + "%";
                if (_roomInfo.isSecure == 1) {
                    // 유효한 secure key 만 재인증 시킨다.
                    // invite 요청 시에는 아직 roomInfo에 멤버가 들어가지 않아 멤버 정보를 가져올 수 없음.
                    if (bm._keyExpire > curNows4Sec && bm._secureKey != null) {
                        String chatEncKey = RSATools.encodeChatKey4Member(bm._secureKey, bm._keyExpire, chatRoomSecKeysItem.getSecretKey());
                        sb.append(bm.getUOPK()).append(";").append(chatEncKey).append("%");
                    }
                }
            }
            if (_roomInfo.isSecure == 1)
                secureKeys4make = sb.toString();

            // Without a network the invitation is not sent.
            if (NetUtils.isNetworkAvailable(this)) {
                if (Build.VERSION.SDK_INT >= 11) {
                    new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{Integer.toString(ChatRequest.IMODE_CHAT_INVITE), targetUopks, String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), secureKeys4make,
                                    chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0"});
                } else {
                    new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(ChatRequest.IMODE_CHAT_INVITE), targetUopks,
                            String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), secureKeys4make, chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0"});
                }
            }
        } else if (_roomInfo == null) {
            // The screen had no room yet (see onCreate); a known number now runs initView, an
            // unknown one closes the screen.
            String roomNum = intent.getStringExtra("roomNum");
            _roomInfo = _manager.getRoomInfo(roomNum);
            _sgroupId = -1;
            _sgroupSeq = -1;
            if (_roomInfo == null) {
                finish();
            } else {
                initView(-1L);
            }
        } else {
            // An intent for another room switches this screen to it: group ids reset, title, read
            // state, fetch and list reload.
            long roomID = intent.getLongExtra("roomID", -1);
            if (_roomInfo != null && roomID != _roomInfo.getID()) {
                ChatRoomInfo rinfo = _manager.getRoomInfo(roomID, true);
                if (rinfo != null) {
                    _roomInfo = rinfo;
                    _sgroupId = -1L;
                    _sgroupSeq = -1L;

                    setTitle(_roomInfo.getRoomName4Chat()); // reset title

                    checkLastMsgId(true);
                    _manager.checkTimerSetMessage(roomID, null, false);

                    if (NetUtils.isNetworkAvailable(this)) {
                        if (Build.VERSION.SDK_INT >= 11) {
                            new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), _roomInfo.getRoomNum() });
                        } else {
                            new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG),
                                    _roomInfo.getRoomNum() });
                        }
                    }

                    resetDBAdapter(true, -1);
                    _manager.setRoomUnReadCnt(_roomInfo.getID(), _roomInfo.getRoomTypeInt(), 0);
                }
            }
            // The room number extra is removed so it is not reused later.
            intent.removeExtra("roomNum");
        }

	    if (NeMoimActivity.getInstance() != null) NeMoimActivity.getInstance().closePopviewBanner();
    }

    /**
     * Refreshes the room's last message id and, when that message has status 0, adds it to the
     * read list for the room number. With bFirst it also checks rows still marked sending and
     * updates unread counts.
     */
    private void checkLastMsgId(boolean bFirst) {
        MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
        _roomInfo.setLastMsgId(dba.getLastChatRoomMsgId(_roomInfo.getID()));
        int status = dba.getChatMessageStatus(_roomInfo.getID(), _roomInfo.getLastMsgId());
        if (status == 0) {
            _manager.addReadMsgIds(_roomInfo.getRoomNum(), _roomInfo.getLastMsgId());
        }
        if (bFirst) {
            dba.checkChatMessageSending(_roomInfo.getID());
            dba.updateChatMessage4URCNT(_roomInfo.getID());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_ID_INVITEMEMBER, 0, getString(R.string.lb_common_chat_user_invite)).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, MENU_ID_EXITROOM, 0, getString(R.string.lb_common_chatroom_out)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	    // Item 5 is a debug entry handled in onOptionsItemSelected.
	    menu.add(0, 5, 0, "debug").setIcon(android.R.drawable.ic_menu_agenda);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_INVITEMEMBER: // invite members
                // A temporary room has no server number yet, so invitations are refused.
                if (_roomInfo.isTempRoom()) {
                    Toast.makeText(this, R.string.msg_roomnotready, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The picker returns INVITE_MEMBER; for a secure room it is told so with
                // "_secureChat".
                Intent it = new Intent(this, AddrbookSelectActivity.class);
                it.putExtra("roomID", _roomInfo.getID());
                it.putExtra("_execMode", EXEC_ADDRS_ADDCHATUSER4SETTING); // added invite members to chatroom
                if (_roomInfo.isSecure == 1)
                    it.putExtra("_secureChat", true);
                if (_roomInfo.getRoomType().equals("2")) {
                }
                startActivityForResult(it, INVITE_MEMBER);
                break;
            case MENU_ID_EXITROOM:
                exitRoom();
                break;

            case MENU_ID_SETTING: // setting
                it = new Intent(this, SettingChatRoom.class);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                it.putExtra("SETMODE", SettingChatRoom.SET_MODE_CHATROOM);
                startActivityForResult(it, SETTING);
                break;
		    case 5:
			    ToolTip.debugCursor(mDBCursor);
			    // Debug item: dumps the current cursor and this room's ChatMembers rows to the
			    // log, then closes its own cursor.
			    Cursor c = MoimDBAdapter.getInstance(this).getDatabase().query("ChatMembers", null, "roomID=" + _roomInfo.getID(), null, null, null, null);
			    ToolTip.debugCursor(c);
			    c.close();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Only file clicks set _selFileItem; without one the menu stays empty.
        if (_selFileItem != null) {
            @SuppressWarnings("unused")
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            MenuInflater inflater = getMenuInflater();

            menu.setHeaderView(AndroidTools.getSFileContextMenuHeader(this, _selFileItem.fileName));

            if (_contextMenuOpenType == 1) {
                inflater.inflate(R.menu.chat_sentfile_context_menu, menu);
                // The sent-file menu reads the share history status for this owner and file; -9
                // stands for "no row" or a null status.
                Cursor c = MoimDBAdapter.getInstance(this).getSHistory(_selFileItem.ownerUopk, _selFileItem.fileid);
                int shstatus = -9;
                if (c.getCount() > 0) {
                    int idxS = c.getColumnIndex("status");
                    if (!c.isNull(idxS))
                        shstatus = c.getInt(idxS);
                }
                c.close();
                _selFileItem.shstatus = shstatus;

                // The second menu item shows only for a status above 0.
                if (_selFileItem.shstatus > 0)
                    menu.getItem(1).setVisible(true);
                else
                    menu.getItem(1).setVisible(false);
            } else {
                inflater.inflate(R.menu.chat_file_context_menu, menu);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Permission names are spelled out here; they match the Manifest constants used elsewhere.
        boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE");
        boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        switch (item.getItemId()) {
            case R.id.chat_file_ctxmenu_openwith:
                // The sent-file menu opens the shared file with mode 5; the inline-attachment menu
                // opens _attachedFile.
                if (_contextMenuOpenType == 1) {

                    if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                        AndroidTools.sharedFileClick(this, 5, _selFileItem, this, _roomInfo, null);
                    } else {
                        ArrayList<String> arrReqPermission = new ArrayList<>();

                        if (!bREAD_EXTERNAL_STORAGE) {
                            arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
                        }
                        if (!bWRITE_EXTERNAL_STORAGE) {
                            arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
                        }

                        AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
                    }

                } else
                    AndroidTools.openLinkApp(this, _attachedFile);
                break;

            case R.id.chat_file_ctxmenu_save:
                if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
                    String savedDir = NMConfiguration.getInstance(this).getNearFileSFDirPath();
                    // Copies the attachment into the shared-files folder under its bare name; an
                    // existing file of that name is kept and nothing is copied.
                    File savedF = new File(savedDir, new File(_attachedFileInfo.fileName).getName());
                    if (!savedF.exists()) {
                        try {
                            AndroidTools.copyFile(_attachedFile, savedF);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ArrayList<String> arrReqPermission = new ArrayList<>();

                    if (!bREAD_EXTERNAL_STORAGE) {
                        arrReqPermission.add("android.permission.READ_EXTERNAL_STORAGE");
                    }
                    if (!bWRITE_EXTERNAL_STORAGE) {
                        arrReqPermission.add("android.permission.WRITE_EXTERNAL_STORAGE");
                    }

                    AppPermissionUtil.requestPermission(this, null, arrReqPermission.toArray(new String[0]), 0);
                }

                break;

            case R.id.chat_file_ctxmenu_transcancel:
                // Confirming stops an upload: the local history row is removed, and unless its
                // status is 6 the server gets a deny message and the transfer client is halted.
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
                String msg = "\"" + ToolTip.cutToWidth(_selFileItem.fileName, 20, true) + "\"";
                msg += " " + getString(R.string.msg_cenc_cva_upload_stop);
                customBuilder.setTitle(R.string.lb_common_sharedfile_upload).setMessage(msg).setPositiveButton(getString(R.string.lb_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final MoimDBAdapter dba = MoimDBAdapter.getInstance(ChatViewActivity.this);
                        dba.deleteSHistory(_selFileItem.ownerUdpk, _selFileItem.fileid);
                        if (_selFileItem.shstatus != 6) {
                            // Deny list entry "0;fileid;fileuid;ownerUdpk%".
                            String rejectInfos = "0;" + _selFileItem.fileid + ";" + _selFileItem.fileuid + ";" + _selFileItem.ownerUdpk + "%";
                            // When no other share job (types 99 and 97) remains for this owner,
                            // the owner is also sent as having no related files.
                            int nSHJob = dba.getCountSHJob(99, _selFileItem.ownerUdpk);
                            int nAskedSHJob = dba.getCountSHJob(97, _selFileItem.ownerUdpk);
                            String noRelatedUser = "";
                            if (nSHJob == 0 && nAskedSHJob == 0) noRelatedUser = _selFileItem.ownerUdpk + "%";

                            if (Build.VERSION.SDK_INT >= 11) {
                                new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, true, _roomInfo, !DoChatNetWorker.canWork())
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_DENY), rejectInfos, noRelatedUser });
                            } else {
                                new DoChatNetWorker(ChatViewActivity.this, ChatViewActivity.this, true, _roomInfo, !DoChatNetWorker.canWork())
                                        .execute(new String[]{Integer.toString(ChatRequest.IMODE_SFILE_REQUEST_DENY), rejectInfos, noRelatedUser});
                            }
                            // getInstance(null) may return null when no transfer client exists;
                            // halt is then skipped.
                            PunchClient _punchC = PunchClient.getInstance(null);
                            if (_punchC != null)
                                _punchC.halt(_selFileItem.ownerUdpk, _selFileItem.fileid);
                        }
                    }
                }).setNegativeButton(R.string.lb_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                Dialog dlg = customBuilder.create();
                dlg.show();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cleared on every activity result.
        bOpenedAttachMenu = false;
        // execute before check resultCode
        if (requestCode == 1004) {
            // Board write results need no further work here.
            return;
        } else if (requestCode == SETTING) {
            // 채팅방 정보 바뀐 후 setting activity로부터 받은 결과
            if (resultCode == RESULT_OK && intent != null) {
                // The settings screen can ask this screen to close or to run the invitation flow
                // with its result.
                if (intent.getBooleanExtra("_exitRoom", false)) {
                    // exit room
                    finish();
                    return;
                } else if (intent.getBooleanExtra("_inviteMember", false)) {
                    processAttach(INVITE_MEMBER, resultCode, intent);
                }
            }
            // Font size may have changed, so rows are measured again even if settings was
            // cancelled.
            if (mAdapter != null) {
                mAdapter.checkFontSize(this);
                mAdapter.notifyDataSetChanged();
            }
            return;
        }

        // Everything below needs a successful result.
        if (resultCode != RESULT_OK) return; // not processed

        if (requestCode == PROFILE_VIEW) {
            // Action 2 from the profile screen places a call to the returned data URI.
            if (intent.getIntExtra("action", 0) == 2) {
                Intent i = new Intent(Intent.ACTION_CALL, intent.getData());
                this.startActivity(i);
            }
        } else if (requestCode == PICK_FROM_EMOTICONS) {
            EmoData edata = intent.getParcelableExtra("_emoItem");
            // Type 1 emoticons are appended to the typed text as an image span at the row's
            // emoticon height, or at the room font height when no adapter exists; the cursor moves
            // to the end.
            if (edata.type == 1) {
                if (mAdapter != null) {
                    mMessage.setText(ChatTools.getInstance(this).getEmoText(mMessage.getText().toString() + edata.getEmoPattern(), mAdapter.getEmoticonHeight(), false, 0L, null));
                } else {
                    int fontH = AndroidTools.getFontHeight(_roomInfo.getRoomSet().fontSize, this.getResources(), false);
                    mMessage.setText(ChatTools.getInstance(this).getEmoText(mMessage.getText().toString() + edata.getEmoPattern(), fontH, false, 0L, null));
                }
                int position = mMessage.length();
                Editable etext = mMessage.getText();
                Selection.setSelection(etext, position);
            } else {
                // Other emoticon types are sent at once as their pattern text.
                sendMessage(edata.getEmoPattern());
            }

        } else {
            // A picked file in a temporary room must wait for the room: the result is parked and
            // replayed by updateUI as _NEXT_PROCESS_ATTACH.
            if (_roomInfo.isTempRoom()) {
                // 임시채팅방에서 파일/사진 선택 직후
                _requestCodeNext = requestCode;
                // Result code is kept with the request code and intent so processAttach gets the
                // same arguments later.
                _resultCodeNext = resultCode;
                _intentNext = intent;
                _nextAction = _NEXT_PROCESS_ATTACH;
                makeRoom(null, false);
            } else {
                // Real rooms handle the picked item immediately.
                processAttach(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 60001 is the code used for contact permission requests; if both are granted the address
        // book check is started.
        if (60001 == requestCode) {
            boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(this, "android.permission.WRITE_CONTACTS");
            boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(this, "android.permission.READ_CONTACTS");
            if (bWRITE_CONTACTS && bREAD_CONTACTS) { AppPermissionUtil.sendIntentCheckAddrbook(this); }
        }

    }

    /**
     * Sends picked cloud files as one data-type-20 message whose entries are
     * cType;type;size;name;url;key, with name, url and key hex-encoded (AES-encrypted first in a
     * secure room).
     */
    private void addCloudItem(Intent data) {

        // Only actions 21, 23, 24 and 26 fill the message text; the default is 22.
        int actionTo = data.getIntExtra("_cloudActionTo", 22);
        ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();

        StringBuilder sbMsg = new StringBuilder();
        if (actionTo == 21
                || actionTo == 24
                || actionTo == 23
                || actionTo == 26) {

            ArrayList<FileItem> upfiles = data.getParcelableArrayListExtra("_cloudFileItem");

            // Encryption needs a secure room and a key item with a key; otherwise the plain bytes
            // are hex-encoded.
            if((_roomInfo.isSecure == 1) && (chatRoomSecKeysItem != null) && (chatRoomSecKeysItem.getSecretKey() != null)) {

                AESCryptS aes = new AESCryptS(chatRoomSecKeysItem.getSecretKey());
                try {
                    // AES with ECB and PKCS7 padding, mode 1 set in AESCryptS.init. An exception
                    // stops the loop and leaves the entries built so far.
                    aes.init("AES/ECB/PKCS7Padding", 1);
                    for (FileItem fitem : upfiles) {
                        // cType;file type;file size;file name;download url;file key
                        sbMsg.append(fitem.cType).append(";").append(AndroidTools.getFileType(fitem.fileName)).append(";")
                                .append(fitem.fileSize).append(";").
                                append(ByteUtils.toHexString(aes.encodeByte(fitem.fileName.getBytes()))).append(";").
                                append(ByteUtils.toHexString(aes.encodeByte(fitem.downUrl.getBytes()))).append(";").
                                append(fitem.cFileKey == null ? "" : ByteUtils.toHexString(aes.encodeByte(fitem.cFileKey.getBytes()))).append("%");
                    }
                }
                catch(Exception e) {
                }
            } else {
                for (FileItem fitem : upfiles) {
                    sbMsg.append(fitem.cType).append(";").append(AndroidTools.getFileType(fitem.fileName)).append(";")
                            .append(fitem.fileSize).append(";").append(ByteUtils.toHexString(fitem.fileName.getBytes()))
                            .append(";").append(ByteUtils.toHexString(fitem.downUrl.getBytes()))
                            .append(";").append(fitem.cFileKey == null ? "" : ByteUtils.toHexString(fitem.cFileKey.getBytes())).append("%");
                }
            }
        }

        // Sending jumps to the newest row.
        bLastItemIsShown = true;
        mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        String sendMsg = sbMsg.toString();

        int memCnt = _roomInfo.getCountofChatMembers();

        ChatMessage msg = new ChatMessage(ownerPhone, sendMsg, "N", memCnt);
        // Type 20 tells the adapter and server this row is a cloud link list.
        msg.setDataType(20);
        msg.setOwnerID(0l);
        msg.timerSet = _timerSet;
        msg.secKeyVer = (chatRoomSecKeysItem != null) ? chatRoomSecKeysItem.getSecretKeyVer() : 0L;

        // Local id returned by the manager; it goes to the worker and into _sendMsgNo.
        long msgID = _manager.addMessage(_roomInfo.getID(), msg, memCnt, 0, 0, true);
        _sendMsgNo.add(msgID);

        if (Build.VERSION.SDK_INT >= 11) {
            new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] {Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG4CLOUD), sendMsg, String.valueOf(msgID), String.valueOf(_timerSet),
                            String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
        } else {
            new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG4CLOUD), sendMsg, String.valueOf(msgID), String.valueOf(_timerSet),
                    String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
        }

    }

    /**
     * Turns a picker result into a send; also used by updateUI to replay a result that waited for
     * room creation. The room must not be temporary here.
     */
    private void processAttach(int requestCode, int resultCode, Intent data) {

        // Latest key item, used for key versions and for encryption in secure rooms.
        ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();

        switch (requestCode) {
            case PICK_FROM_CAMERA:

                // The capture URI may not point to a real file, so the last captured image is
                // tried next.
                boolean bExistImage = false;
                if (mImageCaptureUri != null)
                    bExistImage = (new File(mImageCaptureUri.getPath())).exists();

                if (!bExistImage) {

                    mImageCaptureUri = AndroidTools.getLastCapturedUri(this);

                    bExistImage = (new File(mImageCaptureUri.getPath())).exists();
                }

                if (bExistImage) {
                    setUserRequestAction();

                    // The photo is cropped before sending; the crop screen writes to a new empty
                    // file named roomNumber_millis in the temporary folder.
                    Intent intent = new Intent(this, CropImage.class);
                    intent.putExtra("image-path", mImageCaptureUri.getPath());
                    try {
                        String url = _roomInfo.getRoomNum() + "_" + System.currentTimeMillis();
                        File saveFile = new File(NMConfiguration.getInstance(this).getNearFileTmpPath(), url);
                        saveFile.createNewFile();
                        mImageCaptureUri = Uri.fromFile(saveFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // mImageCaptureUri now names the crop target, not the photo.
                    intent.putExtra("save-path", mImageCaptureUri.getPath());
                    intent.putExtra("scale", false);

                    startActivityForResult(intent, CROP_FROM_FILE);
                }
                break;

            case CROP_FROM_FILE:
                try {
                    // The crop screen returns the saved path as the intent's action string.
                    sendAttachFile(Uri.parse(data.getAction()), FT_IMAGE, -1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case PICK_FROM_ALBUM:
                // Tries paths from the first one until one starts sending; errors skip to the
                // next. For [a, b, c] with a failing, b is sent and updateUI continues after it.
                String[] all_path = data.getStringArrayExtra("ezgallery.return.paths");

                boolean bExit = false;
                int idx = 0;
                while(!bExit && idx < all_path.length) {
                    try {
                        sendImageFiles(all_path, idx++);
                        bExit = true;
                    } catch (Exception e) {
                        // 한장만 처리 하고 나간다.
                    }
                }
                break;

            case PICK_FROM_VIDEO:
                try {
                    sendAttachFile(data.getData(), FT_VIDEO, -1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Only the first returned path is sent.
            case PICK_FROM_ETCFILE:

                ArrayList<String> alfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");

                String s = alfileList.get(0);
                try {
                    sendAttachFile(Uri.parse(s), FT_FILE, -1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case RECV_ATTACHFILE: // 메시지 옵션에서 컨택을 주소록에 저장 한다.
                // AttachFileActivity can ask for the file context menu instead of a contact
                // import.
                if (data.getAction() != null && data.getAction().equals("_showContextMenu")) {
                    openContextMenu(mLvChatView);
                    break;
                }

                data.getStringExtra("roomNum");
                String msgId = data.getStringExtra("msgId");

                String fileUri = data.getStringExtra("fileUri");
                int fileType = data.getIntExtra("fileType", 0);
                data.getStringExtra("fileNo");

                // The downloaded file is shown as a contact list in receive mode, with its message
                // id.
                VCardInfo vi = ProtocolTools.getVCardInfo_ConatctToken(fileType, fileUri);
                vi.msgid = Long.parseLong(msgId);
                Intent it = new Intent(this, AddrbookSelectActivity.class);
                it.putExtra("_execMode", EXEC_ADDRS_RECVADDRINCHAT);
                it.putExtra("_vcardinfo", vi);
                startActivityForResult(it, VIEW_RECVED_ADDRBOOK);

                break;
            case PICK_FROM_CLOUDLINK:  // 클라우드
                addCloudItem(data);

                break;

            // Several contacts go as a vCard file when one was written, else as inline text; one
            // contact goes as an inline view token; without a selection the token comes from
            // "contactToken".
            case PICK_FROM_ADDRBOOK:
                Parcelable[] addMembs = data.getParcelableArrayExtra("_selItems");
                data.getStringExtra("_groupType");
                String contactToken;
                String _vcardHeader;
                String _vcardBody;
                File vcardFile;

                if (addMembs != null) {
                    if (addMembs.length > 1) {
                        _vcardHeader = data.getStringExtra("_vcardHeader");
                        _vcardBody = data.getStringExtra("_vcardBody");

                        String _vcardFilePath = data.getStringExtra("_vcardFile");
                        vcardFile = null;

                        if (_vcardFilePath != null && _vcardFilePath.length() > 0) {
                            vcardFile = new File(_vcardFilePath);
                        }

                        // The file name is remembered for sendAttachFile and processResponse.
                        if (vcardFile != null && vcardFile.exists()) {
                            _sendAddrbookTempFile = vcardFile.getName();
                            Uri uri = Uri.fromFile(vcardFile);
                            try {
                                sendAttachFile(uri, FT_ADDRBOOK, -1L, _vcardHeader + _vcardBody);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        } else {
                            contactToken = _vcardHeader + _vcardBody;
                        }
                    } else {
                        // Builds the inline token for one contact from its id and name.
                        ContactUtils cu = new ContactUtils(this, null, null, false);
                        BaseMember bm = (BaseMember) addMembs[0];

                        contactToken = cu.makeAddrViewInChat(Long.toString(bm.getId()), bm.getName(), null);
                    }
                } else {
                    contactToken = data.getStringExtra("contactToken");
                }

                // Inline contact tokens are stored as type 5 rows and sent with
                // IMODE_CHAT_SENDVCARD.
                if (contactToken != null) {
                    ChatMessage msg = new ChatMessage(ownerPhone, contactToken, null, 5, -1L, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
                    msg.setOwnerID(0l);
                    msg.timerSet = _timerSet;
                    msg.secKeyVer = (chatRoomSecKeysItem != null) ? chatRoomSecKeysItem.getSecretKeyVer() : 0L;

                    long msgID = _manager.addMessage(_roomInfo.getID(), msg, _roomInfo.getCountofChatMembers(), 0, 0, true);
                    _sendMsgNo.add(msgID);
                    refreshList();

                    // Only the network copy is encrypted; the local row keeps the plain token.
                    if (_roomInfo.isSecure == 1)
                        contactToken = ChatTools.encodeMsg(contactToken, chatRoomSecKeysItem.getSecretKey());

                    if (Build.VERSION.SDK_INT >= 11) {
                        new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[] {Integer.toString(ChatRequest.IMODE_CHAT_SENDVCARD), contactToken, Long.toString(msgID), String.valueOf(_timerSet),
                                        String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                    } else {
                        new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(ChatRequest.IMODE_CHAT_SENDVCARD), contactToken, Long.toString(msgID), String.valueOf(_timerSet),
                                String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                    }
                }
                break;
            case PICK_FROM_CALENDAR:
                String ical = data.getStringExtra("iCalendar");

                // Calendar data is stored as a type 6 row and sent with IMODE_CHAT_SENDVCAL.
                ChatMessage msg = new ChatMessage(ownerPhone, ical, "N", null, 6, -1L, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
                msg.setOwnerID(0l);
                msg.timerSet = _timerSet;
                msg.secKeyVer = (chatRoomSecKeysItem != null) ? chatRoomSecKeysItem.getSecretKeyVer() : 0L;

                long msgID = _manager.addMessage(_roomInfo.getID(), msg, _roomInfo.getCountofChatMembers(), 0, 0, true);
                _sendMsgNo.add(msgID);
                refreshList();

                if (_roomInfo.isSecure == 1)
                    ical = ChatTools.encodeMsg(ical, chatRoomSecKeysItem.getSecretKey());

                if(Build.VERSION.SDK_INT >= 11) {
                    new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[] {Integer.toString(ChatRequest.IMODE_CHAT_SENDVCAL), ical, Long.toString(msgID), String.valueOf(_timerSet),
                                    String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                } else {
                    new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(ChatRequest.IMODE_CHAT_SENDVCAL), ical, Long.toString(msgID), String.valueOf(_timerSet),
                            String.valueOf(_roomInfo.isSecure), (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                }

                break;
            case PICK_FROM_SHAREFILE:
                // The share picker can also return cloud items, marked by "_cloudActionTo".
                if (data.hasExtra("_cloudActionTo")) {
                    addCloudItem(data);
                    break;
                }

                int shareType = data.getIntExtra("ezgallery.return.sharetype", -1);
                // Share type -2 means gallery images; they use the same one-at-a-time image path
                // as PICK_FROM_ALBUM.
                if (shareType == -2) {
                    all_path = data.getStringArrayExtra("ezgallery.return.paths");

                    bExit = false;
                    idx = 0;
                    while(!bExit && idx < all_path.length) {
                        try {
                            sendImageFiles(all_path, idx++);
                            bExit = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }

                // Other files become a shared-file group; the thumbnail flag is passed through.
                ArrayList<String> sfileList = data.getStringArrayListExtra("com.syravio.androidfilebrowser.filePathRet");
                int usePreviewImage = data.getIntExtra("ezgallery.return.usethumb", 0);

                if (sfileList != null && sfileList.size() > 0)
                    shareFile4Local(sfileList, usePreviewImage);
                break;
            case SETTING:
                if (mAdapter != null) {
                    mAdapter.checkFontSize(this);
                    mAdapter.notifyDataSetChanged();
                }
                break;
            // Invitation result, also reached from the settings screen and the sent-fail dialog.
            case INVITE_MEMBER:
                // 멤버 추가
                addMembs = data.getParcelableArrayExtra("_selItems");

                String targetUopks = "";
                // A one-to-one room (type "0") is not extended; a new room is made with the old
                // and new members together.
                if (_roomInfo.getRoomType().equals("0")) {
                    BaseMember pmemb[] = _roomInfo.getChatMembers();

                    ArrayList<BaseMember> newMem = new ArrayList<BaseMember>();

                    for (int i = 0; i < pmemb.length; i++)
                        newMem.add(pmemb[i]);

                    for (int i = 0; i < addMembs.length; i++)
                        newMem.add((BaseMember) addMembs[i]);

                    makeNewChatRoom(newMem, false);
                } else {
                    // Other rooms reject invitations that would pass ChatTools.MAX_CHATMEMBERS.
                    if ((_roomInfo.getChatMembers().length + addMembs.length) > ChatTools.MAX_CHATMEMBERS) {
                        AndroidTools.showCustomDialog(this, 9001, getString(R.string.msg_chat_maxuser, ChatTools.MAX_CHATMEMBERS));
                    } else {
                        String secureKeys4make = "";
                        StringBuilder sb = new StringBuilder();
                        long curNows4Sec = (System.currentTimeMillis() / 1000L);
                        String chatEncKey;
                        for (int i = 0; i < addMembs.length; i++) {
                            BaseMember bm = (BaseMember) addMembs[i];
                            targetUopks = targetUopks + bm.getUOPK() + "%";
                            // In a secure room only members with an unexpired key get the latest
                            // room key, as "uopk;key%".
                            if ((_roomInfo.isSecure == 1) && (bm._keyExpire > curNows4Sec) && (bm._secureKey != null)) {
                                chatEncKey = RSATools.encodeChatKey4Member(bm._secureKey, bm._keyExpire, chatRoomSecKeysItem.getSecretKey());
                                sb.append(bm.getUOPK()).append(";").append(chatEncKey).append("%");
                            }
                        }

                        if (_roomInfo.isSecure == 1)
                            secureKeys4make = sb.toString();

                        if (Build.VERSION.SDK_INT >= 11) {
                            new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[] {Integer.toString(ChatRequest.IMODE_CHAT_INVITE), targetUopks, String.valueOf(_timerSet),
                                            String.valueOf(_roomInfo.isSecure), secureKeys4make, (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                        } else {
                            new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[] {Integer.toString(ChatRequest.IMODE_CHAT_INVITE), targetUopks, String.valueOf(_timerSet),
                                    String.valueOf(_roomInfo.isSecure), secureKeys4make, (chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0")});
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        Log.d("ChatView", "onBackPressed:" + _backMode + " " + NeMoimActivity.getInstance());
        // With backMode 0 or no main activity, this screen finishes and NeMoimActivity is brought
        // to the top instead.
        if (_backMode != 0 && NeMoimActivity.getInstance() != null) {
            super.onBackPressed();
        } else {
            this.finish();
            Intent it = new Intent(this, NeMoimActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(it);
        }
    }

    /**
     * Reloads the list now (bDriect true, also refreshing the spam bar) or posts refreshRun to the
     * handler.
     */
    public void refreshList(boolean bDriect) {

        // Skips a call made while a refresh is already running on this thread.
        if (!bWork) {
            bWork = true;

            if (bDriect) {
                if (mAdapter == null) {
                    resetDBAdapter(true, mFirstVisiblePos);
                } else
                    refreshRun.run();

                initReportSpamLayout();
            } else {
                mHandler.post(refreshRun);
            }
            // Cleared right after running or posting, so it only stops nested synchronous calls.
            bWork = false;
        }
    }

    /**
     * Most callers use the direct refresh.
     */
    public void refreshList() {
        refreshList(true);
    }

    /**
     * Reloads room info and count, refreshes the badge, fetches a new cursor of pagelimit rows and
     * gives it to the adapter (creating it once), then sets the scroll position. Rooms with id 0
     * or less skip the reload.
     */
    public void resetDBAdapter(boolean bRefresh, int selectionPos) {
        if (_roomInfo != null && _roomInfo.getID() > 0) {
            MoimDBAdapter dba;
            dba = MoimDBAdapter.getInstance(this);
            // The room info is replaced by a fresh copy from the manager.
            _roomInfo = ChatDataManager.getInstance(this).refreshRoomInfo(_roomInfo);

            totalmsgcount = dba.getCountChatMessage(_roomInfo.getID(), 0);

            if (NeMoimActivity.getInstance() != null) {
                NeMoimActivity.getInstance().updateBadgeInfoByThread(3);
            } else {
                AndroidTools.badgeCountUpdate(this);
            }

            mDBCursor = dba.fetchChatMessage(_roomInfo.getID(), pagelimit, -1, false, false);
            // Before Honeycomb the activity manages the cursor; from then on it is closed by hand.
            if (Build.VERSION.SDK_INT < 11)
                startManagingCursor(mDBCursor);

            // Every row callback (sent-fail, attachment, long click, text, profile) is passed to
            // the adapter here.
            if (mAdapter == null) {
                mAdapter = new ChatViewDBAdapter(
                        this, mDBCursor, _roomInfo,
                        btnSentFailLitener, btnAttachFileListener, longClickListener, txtMsgClickListener);
                mAdapter.setProfileListener(profileClickListener);
                mLvChatView.getRefreshableView().setAdapter(mAdapter);
            } else {
                mAdapter.changeCursor(mDBCursor);
            }
        }

        if (mAdapter != null) {
            // A given position is used only while not at the bottom; otherwise the list goes to
            // the last row.
            if (selectionPos != -1 && !bLastItemIsShown) {
                mLvChatView.getRefreshableView().setSelection(selectionPos);
            } else {
                mLvChatView.getRefreshableView().setSelection(mAdapter.getCursor().getCount());
            }
        }
    }


	//미디어 DB에서 사진(1) 또는 동영상(2)의 표시 이름을 찾는다.
	private String getFileName(int gID, int attType) {
		// Looks up the display name by media id; returns null for other types or when no row
		// matches.
		String fileName = null;
		if (attType == FT_IMAGE) {
			String[] projection = {"_display_name"};
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=" + gID, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				fileName = cursor.getString(0);
			}
			cursor.close();
		} else if (attType == FT_VIDEO) {
			String[] projection = {"_display_name"};
			Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_id=" + gID, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				fileName = cursor.getString(0);
			}
			cursor.close();
		}
		return fileName;
	}

	/**
	 * Stores the list and index so updateUI can send the next image; any exception from
	 * sendAttachFile reaches the caller, which then tries the next index.
	 */
	private void sendImageFiles(String [] _multiImgPath, int idx) throws Exception {
		this._multiImgPath = _multiImgPath;
		_sendIdx = idx;
		sendAttachFile(Uri.fromFile(new File(this._multiImgPath[_sendIdx])), FT_IMAGES, -1);
	}
	
	/**
	 * Attachment without an extra message text.
	 */
	private void sendAttachFile(Uri resultUri, int attType, long msgID) throws Exception {
		sendAttachFile ( resultUri, attType, msgID, null);
	}
	

	/**
	 * Builds the local row for an attachment, checks its size and content, stores or re-marks the
	 * row, then starts IMODE_CHAT_SENDFILE. A msgID above 0 resends an existing row. A null row
	 * (no thumbnail) sends nothing.
	 */
	private void sendAttachFile(Uri resultUri, int attType, long msgID, String message) throws Exception {
		ChatMessage sendMsg = null;
		String sendedFile = null;

		boolean bInEmo = false;

		// Latest key item, used only for the key version here; the worker gets the secure flag
		// separately.
		ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();

		// Type 0 is long text: the row keeps a preview of up to 400 characters with emoticons
		// converted, while the full text is sent as the message argument.
		if (attType == 0) {
			String shortMsg = ChatTools.getInstance(this).substring4emo(message, 0, 400);
			if ( (shortMsg.indexOf("(") > -1) && (shortMsg.indexOf(")") > 1) ) { 
				Object[] emo = ChatTools.getInstance(this).isImoMsgAndconvertSendChattingMsgEmoticon(shortMsg);
				if (emo != null) {
					bInEmo = (Boolean)emo[0];
					shortMsg = (String)emo[1];
				}
			}
			// No file is attached to this row, marked by attFileNum -1.
			sendMsg = new ChatMessage(ownerPhone, shortMsg, (bInEmo ? "Y" : "N"), 0, -1, _roomInfo.getCountofChatMembers() /*msgSeq도 없음*/, System.currentTimeMillis());
			sendMsg.attFileNum = -1;							//파일수없음
		} else if (attType == FT_ADDRBOOK) {		//연락처
			// A contact file row keeps the vCard text; it is remembered for processResponse, which
			// appends it after upload.
			sendMsg = new ChatMessage(ownerPhone, message, null, attType, -1, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
			_sendAddrbookMsg = sendMsg ;
		} else if (attType == FT_VIDEO) {	
			// The descriptor gives the video size; it is closed on every branch below.
			AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(resultUri, "r");
			String uriStr = resultUri.toString();
			// The media id is the number after the last "/", e.g. ".../media/42" gives 42; 0 when
			// that part is not a number.
			int lIdx = uriStr.lastIndexOf("/");
			int gID = 0;
			if (lIdx > 0) {
				try { gID = Integer.parseInt(uriStr.substring(lIdx + 1)); 
						}catch (Exception e) { }
			}

			//크기 체크
			if (afd.getLength() > 3145728L) {
				// Over 3145728 bytes (3 × 1024 × 1024) the video is not attached; the dialog
				// offers sending its file path as a shared file.
				afd.close();
				String[] filePathColumn = {MediaStore.Video.Media.DATA};
				@SuppressWarnings("deprecation")
				Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filePathColumn, MediaStore.Video.Media._ID + "=" + gID, null, null );
				String mediaPath = "";
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					mediaPath = cursor.getString(0);
				}
				cursor.close();
				showCustomDialog(getString(R.string.msg_error_file_select4send), DLGID_SHAREFILE, mediaPath);
				return;
			} 
			//0일때 처리 
			if (afd.getLength() == 0) {
				// An empty video cannot be sent.
				afd.close();
				showCustomDialog(getString(R.string.msg_error_file_select4send), 0, null);	//0은 아무런 일도 안한다.
				return;
			} else {
				afd.close();
				// The display name from the media database becomes the file name.
				sendedFile 	= 	getFileName( gID, attType);
				sendMsg = new ChatMessage(ownerPhone, resultUri.toString(), null, attType, -1, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
				
			}
		} else if (attType == FT_IMAGE || attType == FT_IMAGES ) {	
			// Images and batch images are read from the URI's path.
			File imgFile = new File(resultUri.getPath());
			//0일때 처리 
			if (imgFile.length() == 0) {
				// An empty image file cannot be sent.
				showCustomDialog(getString(R.string.msg_error_file_select4send), 0, null);
				return;
			}

			// No thumbnail means the image is not sent and no row is created.
			byte[] byteArrayThumb = ChatTools.makeAttachThumb(imgFile.getAbsolutePath(), _imgW, _imgH); 
			//썸네일을 만들지 못한 이미지는 보내지 않는다.
			if (byteArrayThumb != null) {
				sendedFile 	= 	imgFile.getName();
				sendMsg 	= 	new ChatMessage(ownerPhone, resultUri.getPath(), "N", byteArrayThumb, 1, -1, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
			}
			// Batch images are sent as ordinary photos from here on.
			attType = FT_IMAGE;				//사진
		} else if (attType == FT_FILE) {
			File etcFile = new File(resultUri.getPath());
			sendedFile = etcFile.getName();
			//크기 체크
			if (etcFile.length() > 3145728L) {
				// Files over 3 MiB are offered as a shared file instead of an attachment.
				showCustomDialog(getString(R.string.msg_cenc_cva_bigfile_sharedfile), DLGID_SHAREFILE, resultUri.getPath());
				return;
			} 
			//0일때 처리 
			if (etcFile.length() == 0) {
				showCustomDialog(getString(R.string.msg_error_file_select4send), 0, null);
				return;
			}
			
			//NFD로 된 파일명은 NFC로 바꾼다.
			if ( Normalizer.isNormalized(sendedFile, Normalizer.Form.NFD) ) {
				// Decomposed (NFD) file names are recomposed to NFC before sending.
				sendedFile = Normalizer.normalize(sendedFile, Normalizer.Form.NFC);
			}
			sendMsg = new ChatMessage(ownerPhone, resultUri.toString(), null, attType, -1, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
		} 
		// Our own outgoing row: owner id 0, current timer and latest key version.
		if (sendMsg != null) {
			sendMsg.setOwnerID(0);	//전송일 경우 반드시 수신, 발신 관리번호가 필요하다.
			sendMsg.timerSet = _timerSet;
			sendMsg.secKeyVer = chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0;

			// A resend only resets status to 0; the row already exists.
			if (msgID > 0) {
				_manager.updateChatMessageStatus(msgID, 0);
			} else {
				msgID = _manager.addMessage(_roomInfo.getID(), sendMsg, _roomInfo.getCountofChatMembers(), 0, 0, true);
			}
			// Tracked until a response removes it; the list jumps to the newest row.
			_sendMsgNo.add(msgID);
			bLastItemIsShown = true;
			mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			refreshList ();

			// Without a known name the file is called roomNumber_msgId.
			if (sendedFile == null) {
				sendedFile = _roomInfo.getRoomNum() + "_" + msgID;
			}
			// Contact files use the name stored in _sendAddrbookTempFile.
			if (attType == FT_ADDRBOOK) {
				sendedFile = _sendAddrbookTempFile;
			}
			
			// This worker gets the adapter rather than the flags used elsewhere; its arguments are
			// id, file name, type, URI, text, timer, secure flag, emoticon flag ("1"/"0") and key
			// version.
			if ( Build.VERSION.SDK_INT >= 11 )
			new DoChatNetWorker(this, this, mAdapter, _roomInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_CHAT_SENDFILE), Long.toString(msgID), sendedFile, Integer.toString(attType), resultUri != null ? resultUri.toString() : "", message, String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), bInEmo ? "1" : "0", String.valueOf(sendMsg.secKeyVer));
			else
			new DoChatNetWorker(this, this, mAdapter, _roomInfo).execute( Integer.toString(ChatRequest.IMODE_CHAT_SENDFILE), Long.toString(msgID), sendedFile, Integer.toString(attType), resultUri != null ? resultUri.toString() : "", message, String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), bInEmo ? "1" : "0", String.valueOf(sendMsg.secKeyVer));
		}
	}

	/**
	 * Creates the current temporary room locally and on the server, optionally with a first
	 * message. In a secure room each member with an unexpired key gets the room key encrypted as
	 * "uopk;key%".
	 */
	private void makeRoom(String sendMsg, boolean bInEmo) {
		String secureKeys4make = "";
		ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
		if (_roomInfo.isSecure == 1) {
			long curNows4Sec = System.currentTimeMillis() / 1000;
			StringBuilder sb = new StringBuilder();
			StringBuilder sbInvalid = new StringBuilder();
			BaseMember[] membs = _roomInfo.getChatMembers();
			// These property reads have no effect on the result below.
			PropertyUtil.getInstance(this).getProperty("sec.pubkey");
			PropertyUtil.getInstance(this).getPropertyLong("sec.expire", 0L);
			//키가 만료되지 않은 멤버에게만 채팅방 키를 암호화해서 넘긴다.
			for (int i = 0; i < membs.length; i++) {
				// Members without an unexpired key are left out of the key list.
				if (membs[i]._keyExpire > curNows4Sec && membs[i]._secureKey != null) {
					String chatEncKey = RSATools.encodeChatKey4Member(membs[i]._secureKey, membs[i]._keyExpire, chatRoomSecKeysItem.getSecretKey());
					sb.append(membs[i].getUOPK()).append(";").append(chatEncKey).append("%");
				}
			}
			sbInvalid.toString();
			secureKeys4make = sb.toString();
		}
		// The room is saved locally before the request; processResponse later swaps the temporary
		// number for the server's.
		_manager.makeChatRoom(_roomInfo);
		long msgID = -1;
		// A first message becomes a local row before the room exists, so it shows at once.
		if (sendMsg != null && sendMsg.length() > 0) {
			ChatMessage msg = new ChatMessage(ownerPhone, sendMsg, (bInEmo ? "Y" : "N"), _roomInfo.getCountofChatMembers());
			msg.setOwnerID(0);
			msg.timerSet = _timerSet;
			msg.secKeyVer = chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0;
			msgID = _manager.addMessage(_roomInfo.getID(), msg, _roomInfo.getCountofChatMembers(), 0, 0, true);
			_sendMsgNo.add(msgID);
			resetDBAdapter(false, -1);
		}
		// Only the network copy of the first message is encrypted.
		if (_roomInfo.isSecure == 1) {
			sendMsg = ChatTools.encodeMsg(sendMsg, chatRoomSecKeysItem.getSecretKey());
		}
		// The room name is sent only when the room status is 1; otherwise an empty name goes.
		if ( Build.VERSION.SDK_INT >= 11 )
		new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_CHAT_MAKEROOM), _roomInfo.getStatus() == 1 ? _roomInfo.getRoomName() : "", sendMsg, bInEmo ? "Y" : "N", Long.toString(msgID), _roomInfo.getRoomType(), _roomInfo.getGPK(), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), secureKeys4make, chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0");
		else
		new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(ChatRequest.IMODE_CHAT_MAKEROOM), _roomInfo.getStatus() == 1 ? _roomInfo.getRoomName() : "", sendMsg, bInEmo ? "Y" : "N", Long.toString(msgID), _roomInfo.getRoomType(), _roomInfo.getGPK(), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), secureKeys4make, chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0");
	}

	/**
	 * Nothing needs doing before a worker runs.
	 */
	@Override
	public void preExecute(int cmdType, String... progress) {
	}

	/**
	 * Shows a warning; for DLGID_SHAREFILE with a path, OK sends that file as a shared file (with
	 * preview image) instead.
	 */
	protected void showCustomDialog(String warning, int dlgID, String filePath) {
		CustomDialog.Builder ATPbuilder = new CustomDialog.Builder(this);
		// Any other id, including 0, gets only an OK button.
		if (dlgID == DLGID_SHAREFILE && filePath != null) {
			_sfiles = new ArrayList<String>();
			_sfiles.add(filePath);
			ATPbuilder.setTitle(R.string.lb_common_chatting).setMessage(warning).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The one-element list is cleared after use.
					shareFile4Local(_sfiles, 1);
					_sfiles = null;
				}
			}) .setNegativeButton(R.string.lb_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			ATPbuilder.setTitle(R.string.lb_common_chatting).setMessage(warning).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		Dialog appToprecommendDialog = ATPbuilder.create();
		if (appToprecommendDialog != null) appToprecommendDialog.show();
	};

	/**
	 * Short toast used for all plain user messages.
	 */
	public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Registers local files as shared files and asks the server to create a shared group for the
	 * room; on success updateUI posts a type-10 message naming them. The rollback key ties this
	 * batch to later responses.
	 */
	public void shareFile4Local( ArrayList<String> sfileList, int usePreviewImage) {
		FileDataManager fm = FileDataManager.getInstance(this);
		StringBuilder sbF = new StringBuilder();
		int roomType = _roomInfo.getRoomTypeInt();
		// Resetting the group id to 0 sends this batch to the IMODE_SFILE_ADDSGROUP branch below;
		// the group row is made when outmode 101 arrives.
		_sgroupId = 0;
		_sgroupSeq = -1;
		StringBuilder sbChatMsg = new StringBuilder();
		StringBuilder sbChatSaveMsg = new StringBuilder();

		ChatRoomSecKeysItem chatRoomSecKeysItem = null;
		if (_roomInfo.isSecure == 1) {
			chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
		}

		// The key is a negative timestamp string, e.g. "-1700000000000", unique per batch.
		String key = String.valueOf( - System.currentTimeMillis());
		// Rollback marking is turned on while files are added and off afterwards.
		fm.setRollbackIds(key, true);
		String[] sfile;
		for (int i = 0; i < sfileList.size(); i++) {
            String filePath = sfileList.get(i);
            // addSharedFile returns an array; index 1 goes into the server file list, 0 is the
            // file id, and 2 to 5 feed the two message texts.
            sfile = fm.addSharedFile(key, _sgroupId, filePath, null, true, _roomInfo.isSecure, chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null );
            sbF.append(sfile[1]);

            // Each send entry starts with the group sequence, still -1 here; updateUI replaces
            // "-1;" with the real sequence. A secure room adds element 5.
            if (_roomInfo.isSecure == 1) {
                sbChatMsg.append(_sgroupSeq).append(";").append(sfile[0]).append(";").append(sfile[5]).append("%");
            } else {
                sbChatMsg.append(_sgroupSeq).append(";").append(sfile[0]).append("%");
            }
            // Saved entry: id;[4];[2];[3];own device key%.
            sbChatSaveMsg.append(sfile[0]).append(";").append(sfile[4]).append(";").append(sfile[2]).append(";").append(sfile[3]).append(";").append( NMConfiguration.getInstance(this).getUDPK()).append("%"); 
		}

		fm.setRollbackIds(key, false);
		_sfileMsgInfo sfmi = new _sfileMsgInfo();
		sfmi._chatSendMsg4SF = sbChatMsg.toString();
		sfmi._chatSaveMsg4SF = sbChatSaveMsg.toString();
		// Kept for updateUI, which finds it by the key echoed in strData[5].
		_htSFileMsgInfo.put(key, sfmi);

		if (_sgroupId > 0) {
			if ( Build.VERSION.SDK_INT >= 11 )
			new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_SFILE_ADD), Long.toString(_sgroupSeq), sbF.toString(), key);
			else
			new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(ChatRequest.IMODE_SFILE_ADD), Long.toString(_sgroupSeq), sbF.toString(), key);
		} else {
			//[type:1]그룹 식별 번호로 전송
			//[type:2]멤버 식별 번호로 전송
			String targetPks;
			// In a group room the whole group is targeted, plus members whose status is not 1;
			// other rooms target each member.
			if (roomType == 2) {
				targetPks = ProtocolTools.getShareFileTargets(1, _roomInfo.getGPK(), null);
				//모임 멤버가 아닌 멤버는 따로 대상에 추가한다.
				if (_roomInfo.hasMemberNotMoimMember() ) {
					BaseMember[] members = _roomInfo.getChatMembers();
					for (int i = 0; i < members.length; i++) {
						if (members[i].getMBStatus() != 1) {
							targetPks += ProtocolTools.getShareFileTargets(2, Long.toString(members[i].getUOPK()), null);
						}
					}
				}
			} else {
				BaseMember membs[] = _roomInfo.getChatMembers();
				targetPks = ProtocolTools.getShareFileTargets(2, null, membs);
			}
			// Secure rooms send mode "2", others "0", with the current timer and the rollback key.
			if ( Build.VERSION.SDK_INT >= 11 )
			new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_SFILE_ADDSGROUP), _roomInfo.getRoomName(), targetPks, sbF.toString(), _roomInfo.isSecure == 1 ? "2" : "0", String.valueOf(_timerSet), key);
			else
			new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(ChatRequest.IMODE_SFILE_ADDSGROUP), _roomInfo.getRoomName(), targetPks, sbF.toString(), _roomInfo.isSecure == 1 ? "2" : "0", String.valueOf(_timerSet), key);
		}
		bLastItemIsShown = true;
		mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}
	
	/**
	 * Applies the room's background, title, input font size and secure-button state.
	 */
	private void initChatRoomEnv() {
		ChatRoomSetting roomSet = _roomInfo.getRoomSet();
		// A colour index selects from chatbg_colors, with 0x6788b1 as fallback; it goes to the
		// drawer if it exists, else to the window.
		if (roomSet.bgcolor != -1) {
			TypedArray bgcolors = getResources().obtainTypedArray(R.array.chatbg_colors);
			if ( slide_me != null ) {
				slide_me.setBackgroundBG(new ColorDrawable(bgcolors.getColor(roomSet.bgcolor, 0x6788b1)));
			} else {
				getWindow().setBackgroundDrawable(new ColorDrawable(bgcolors.getColor(roomSet.bgcolor, 0x6788b1)));
			}
			bgcolors.recycle();
		} else if (roomSet.bgImageUri != null) {
			// A background image is decoded to about 400 pixels and rotated by its EXIF
			// orientation; errors leave the background unchanged.
			try {
				Bitmap bmp = ImageUtils.SafeDecodeBitmapFile(roomSet.bgImageUri, 400);
				int degree = ImageUtils.GetExifOrientation(roomSet.bgImageUri);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(ImageUtils.GetRotatedBitmap(bmp, degree));
				if ( slide_me != null ) {
					slide_me.setBackgroundBG(bitmapDrawable);
				} else {
					getWindow().setBackgroundDrawable(bitmapDrawable);
				}
			} catch(Exception e ){
				e.printStackTrace();
			}
		}
		// The title also sets the back button text (see setTitle).
		setTitle(_roomInfo.getRoomName4Chat());
		mMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _roomInfo.getRoomSet().fontSize);

		ImageButton btnSecure = (ImageButton)findViewById(R.id.btnSecure);
		// A secure room shows the button selected and disabled; otherwise it can start a secure
		// copy.
		if (_roomInfo.isSecure == 1) {
			btnSecure.setSelected (true);		//선택을 한다.
			btnSecure.setEnabled(false);		//클릭 할 수 없다.
		} else {
			btnSecure.setSelected (false);		//선택 아니다.
			btnSecure.setEnabled(true);			//클릭을 할 수 있어야 한다.
		}
	}
	
	/**
	 * The custom title bar shows the name on its left button as well as the window title.
	 */
	private void setTitle(String _title) {
		EzButton _ctbar_btnleft = (EzButton) findViewById(R.id.ctbar_btnleft);
		_ctbar_btnleft.setText(_title);
		super.setTitle(_title);
	}


	/**
	 * Applies server replies to local data and returns true when handled. Outmodes: 1 room
	 * created, 4 message accepted, 21 read info, 101 shared group added, 151 download result, 61
	 * timer; Jiin 61 stores a member key.
	 */
	@Override
	public boolean processResponse(int cmdType, String inmode, String outmode, Map resParams) {
		// With no room nothing is applied.
		if (_roomInfo == null) return false;

		if (cmdType == CMDTYPE_JIIN) {
			// Stores the member's key and expiry so later invites and secure rooms can include
			// them.
			if (outmode.equals("61")) {
				long uopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
				ProtocolTools.getIntValue(resParams, "PI1", 0);
				String secKey = ProtocolTools.getStringValue(resParams, "PBX1");
				long keyExpire = ProtocolTools.getLongValue(resParams, "PL2", 0);
	
				BaseMember memb = _roomInfo.getChatMemberByUopk(uopk);
				if (memb != null) {
					memb._secureKey = secKey;
					memb._keyExpire = keyExpire;
				}
			}
			return false;
		}
		// Code -1004 for a single file request re-requests that file through FileDataManager with
		// status -1.
		if (inmode.equals(String.valueOf(ChatRequest.IMODE_SFILE_REQUEST)) && outmode.equals("-1004")) {
			_selFileItem.shstatus = -1;
			FileDataManager.getInstance(this).requestSFile(1, _selFileItem);
		}
		else if (outmode.equals("1")) {	// 방생성
			// The server's room number replaces the temporary one locally, and the members are
			// saved from the returned target list (or by photo for one-to-one rooms).
			String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(0));
			String targetPks = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(30));

			String tempRoomNum = _roomInfo.getRoomNum();

			_roomInfo.setRoomNum(roomNum, false);
			try {
				_manager.setRoomNum(tempRoomNum, _roomInfo);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			if (_roomInfo.getRoomType().equals("0") == false) {
				_manager.setChatMembersForUopk(_roomInfo, targetPks);
				// Thumb 작업
				ChatTools.makeChatRoomThumb(this, _roomInfo);
			}
			else {
				_manager.setChatMembersPhoto(_roomInfo);
			}
			
			// The server's timer is applied on the next refreshRun.
			_timerSet = ProtocolTools.getLongValue(resParams, "PI4", 0);
			_bChangeTimerSet = true;
			return true;
		}
		else if (outmode.equals("4")) {
			// Replies for other rooms are ignored.
			String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(0));
			if (_roomInfo.getRoomNum().equals(roomNum) == false) return false;

			long msgId = ProtocolTools
					.getLongValue(resParams, ChatResponse.getKey(13), 0);
			// The server time is in seconds and stored in milliseconds: 1700000000 becomes
			// 1700000000000.
			long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0) * 1000;

			// The reply carries the local row id the worker was given; -1 means none.
			long sendMsgNo = ProtocolTools.getLongValue(resParams, "__CLIENT_MSGID__", -1);
			if (sendMsgNo > -1) {
				// If the server message is already stored (from another path), the local copy is
				// deleted instead of renamed.
				boolean bExistMessage = ChatDataManager.getInstance(this).isExistMessage(_roomInfo.getID(), msgId);
				if (bExistMessage == false) {
					long fileNo = ProtocolTools
							.getLongValue(resParams, ChatResponse.getKey(10), 0);
					int fileType = ProtocolTools.getIntValue(resParams,ChatResponse.getKey(8), 0);

					// File sends with a file number store extra data: type 0 long text keeps only
					// ids; type 7 moves the temporary contact file to its download path; others
					// store "fileNo|millis|name".
					if (inmode.equals(String.valueOf(ChatRequest.IMODE_CHAT_SENDFILE)) && fileNo > 0)  {
						String filename = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(11));
						if (fileType == 0) {
							_manager.setChatMessageId4ATF(sendMsgNo, msgId, fileNo, reqDate, null);
						}
						else if (fileType == 7) {
							// The temporary contact file is renamed into the path viewers look
							// for, so it is not downloaded again.
							File tempfile = new File(filename);
							if (tempfile.exists()) {
								filename = tempfile.getName();
								String dnfilepath = AttachFileInfo.getSavedFilePath(NMConfiguration.getInstance(this)
										.getNearFileTmpPath(),_roomInfo.getRoomNum(), msgId, fileNo, filename, 100);
								File dnFile = new File(dnfilepath);
								tempfile.renameTo(dnFile);
							}
							String data = fileNo + "|" + System.currentTimeMillis() + "|" + filename;
							_manager.setChatMessageId4ATF(sendMsgNo, msgId, -1, reqDate,data + ContactUtils.SEP_LINE_SENDADDR
								+_sendAddrbookMsg.getMessage());
						}
						else {
							String data = fileNo + "|" + System.currentTimeMillis() + "|" + filename;
							_manager.setChatMessageId4ATF(sendMsgNo, msgId, -1, reqDate, data);
						}
					}
					else
						_manager.setChatMessageId(sendMsgNo, msgId, reqDate);
					
					// Releases the manager's lock for this message id.
					_manager.releaseSyncLockMessageInsertUpdate(msgId);
				}
				else
					_manager.deleteChatMessage(sendMsgNo);

				// Removes by value; a plain long would be taken as an index.
				_sendMsgNo.remove(Long.valueOf(sendMsgNo));
			}
			return true;
		}
		else if (outmode.equals("21")) {
			// Read ids are applied to the current room and, for other rooms, to that room's info
			// from the manager.
			String roomNum = ProtocolTools.getStringValue(
					resParams, ChatResponse.getKey(0));

			String readMsgIds = ProtocolTools.getStringValue(
					resParams, ChatResponse.getKey(17));
			
			if (_roomInfo.getRoomNum().equals(roomNum)) {
				if (_roomInfo.isChangeReadInfo(readMsgIds)) {
					_manager
							.setChatMessage4URCNTForUopk(_roomInfo, readMsgIds);
					if (MoimService.getInstance() != null)
						MoimService.getInstance().wakeUpJob();
					_manager.checkTimerSetMessage(_roomInfo.getID(), null, false);
				}
			} else {
				ChatRoomInfo roomInfo = _manager.getRoomInfo(roomNum);
				if (roomInfo.isChangeReadInfo(readMsgIds))
					_manager.setChatMessage4URCNTForUopk(roomInfo, readMsgIds);
			}
			return true;
		}
		else if (outmode.equals("101")) {//그룹에 추가
			// The server's group sequence and two numbers are saved as a local group of kind 9
			// tied to the room number, with every room member added.
			_sgroupSeq = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(20), 0);
			long bno = ProtocolTools.getLongValue(resParams, "PL1", 0);
			long rebno = ProtocolTools.getLongValue(resParams, "PL2", 0);
			String sfKey = ProtocolTools.getStringValue(resParams, "__sfKEY__");

			MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
			_sgroupId = dba.addSGroup(9, _sgroupSeq, _roomInfo.getRoomName()
				, 0, 1, ToolTip.getLongValue(_roomInfo.getRoomNum()), bno, rebno);

			// CMR DB에 그룹멤버들을 입력한다.
			BaseMember[] mebms = _roomInfo.getChatMembers();
			for (int i=0; i < mebms.length; i++) {
				dba.addSGroupMember(_sgroupId, mebms[i].getUOPK(), false);
			}

			// Ties the batch's files to the new group id.
			FileDataManager.getInstance(this).setGroupIdSFids(sfKey, 0, _sgroupId);

			return true;
		}
		else if (outmode.equals("151")) {
			// retKind 0 means the file can be downloaded; it is looked up in the download-all map
			// and requested.
			long fileId = ProtocolTools.getLongValue(resParams,  ChatResponse.getKey(21), 0);
			FileListViewActivity.DnReqStatus ds = new FileListViewActivity.DnReqStatus();
			ds.retKind =  ProtocolTools.getIntValue(resParams,  ChatResponse.getKey(26), 0);
			ds.retMsg = ProtocolTools.getStringValue(resParams,  ChatResponse.getKey(28));

			if (ds.retKind == 0) {
				FileItem fi = _dnallFileItems.get(fileId);

				fi.shstatus = -1;
				FileDataManager.getInstance(this).requestSFile(1, fi);
			}

			PropertyUtil.getInstance(this).setPropertyInt("rc.download", 0);
			return true;
		}
		else if (outmode.equals("61")) {
			// Only the current room's timer is updated; it is shown on the next refreshRun.
			String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(0));
			if (_roomInfo != null && _roomInfo.getRoomNum().equals(roomNum)) {//현재채팅중인 방이면
				_timerSet = ProtocolTools.getLongValue(resParams, "PI4", 0);
				_bChangeTimerSet = true;
			}
		}
		return false;
	}

	/**
	 * Handles finished workers on the UI side. strData is read as command, result ("0" is
	 * success), message, room id, local message id and rollback key. It updates send status, shows
	 * errors, resumes deferred work and refreshes the list.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if (strData == null) return false;

		// 버전에러를 처리한다.
		if (strData.length > 1 && AndroidTools.checkUpgradeNAuth(this, strData[1],strData.length > 2 ? strData[2] : null)) {
			// A version or auth error from checkUpgradeNAuth closes this screen.
			finish();
			return true;
		}

		if (cmdType == CMDTYPE_JIIN) {
			// After a secure-key lookup, room creation runs with the parked text.
			if (strData[0].equals(String.valueOf(JiinRequest.IMODE_JIIN_GETSECUREKEY))) {
				makeRoom(_sendMsg4makeRoom, _bInEmo4makeRoom);
			} 
			else if (strData[0].equals(String
					.valueOf(JiinRequest.IMODE_JIIN_FRNDSMGMT))) {
				// Friend request or block succeeded: status 8 leaves the room; 1 or 9 clears the
				// spam inviter.
				if (strData[1].equals("0")) {
					long targetUopk = _roomInfo.spamInviteUopk;
					Cursor c = MoimDBAdapter.getInstance(this).getMemberInfo(targetUopk);
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						int fstatus = c.getInt(c.getColumnIndex("fstatus"));
						if (fstatus == 8) {
							// exit ChatView
							exitRoom();
						} else if (fstatus == 1
								|| fstatus == 9) {
							// Clears the inviter in the database and in memory, then hides the
							// spam bar.
							MoimDBAdapter dba = MoimDBAdapter
									.getInstance(this);
							dba.updateChatRoom(_roomInfo.getID(),
									"spamInviteUopk",
									String.valueOf(0));
							_roomInfo.spamInviteUopk = 0;
							initReportSpamLayout();
						}
					}
				} else {
					AndroidTools.showCustomDialog(this,
							9001, getString(
									R.string.lb_err_net, strData[2]));
				}
			}
			return true;
		}
		else if (cmdType == CMDTYPE_MOIM
				&& strData[0].equals(String
				.valueOf(MoimRequest.IMODE_REPORT_SPAM))) {
			// A successful spam report leaves the room.
			if (strData[1].equals("0")) {
				exitRoom();
			} else {
				AndroidTools.showCustomDialog(this,
						9001, getString(
								R.string.lb_err_net, strData[2]));
			}
			return true;
		}
		
		// Results for an inactive (paused) room are dropped here.
		if (_roomInfo.bIsActive == false) return false;
	
		int _cmd = -1;
		try {
			// A non-numeric command reopens this screen for room number strData[3] through
			// onNewIntent.
			_cmd = Integer.parseInt(strData[0]);
		}
		catch (Exception e) {}
	
		if (_cmd == -1) {
			Intent it = new Intent(this, ChatViewActivity.class);
	    	it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        it.putExtra("roomNum", strData[3]);
	        startActivity(it);
			return true;
		}
		
		// Results for another room id are ignored.
		long roomID = -1;
		try {
			if (strData.length > 3 && strData[3] != null) {
				roomID = Long.parseLong(strData[3]);
			}
		}
		catch (Exception e) {}
		
		if (roomID != _roomInfo.getID()) return false;
	    
		// Group creation or addition succeeded: the stored texts are posted as a type-10 message;
		// on failure the files are rolled back and an error is shown.
		if (_cmd == ChatRequest.IMODE_SFILE_ADDSGROUP || _cmd == ChatRequest.IMODE_SFILE_ADD) {
			String sfKey = null;
			if (strData.length > 5) {
				sfKey = strData[5];
			}

			if (strData[1].equals("0")) {
				int memCnt = _roomInfo.getCountofChatMembers();
				if (sfKey != null && _htSFileMsgInfo.containsKey(sfKey)) {
					_sfileMsgInfo sfmi = _htSFileMsgInfo.get(sfKey);
					String saveMsg4SF = sfmi._chatSaveMsg4SF;
					String sendMsg4SF = sfmi._chatSendMsg4SF;
					
					// Fills in the real sequence: "-1;77%" with sequence 12 becomes "12;77%".
					sendMsg4SF = sendMsg4SF.replaceAll("-1;", _sgroupSeq + ";");
					ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
					
					// Saved text and bracketed send text form one row: "save[send]".
					ChatMessage msg = new ChatMessage(NMConfiguration.getInstance(this).getPhoneNum(), saveMsg4SF + "[" + sendMsg4SF + "]", "N", memCnt);
	                msg.setOwnerID(0);
	                // Type 10 marks a shared-file notice; btnSentFailLitener resends its bracketed
	                // part.
	                msg.setDataType(10);
	                msg.timerSet = _timerSet;
	                msg.secKeyVer = chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0;
	
					long msgID = ChatDataManager.getInstance(this).addMessage(_roomInfo.getID(), msg, memCnt, 0, 0, true);
					_sendMsgNo.add(msgID);
	                if (Build.VERSION.SDK_INT >= 11) {
						new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[]{Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG4SFILE), sendMsg4SF, Long.toString(msgID), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(msg.secKeyVer)});
	                }
	                else
	                	new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(ChatRequest.IMODE_CHAT_SENDMSG4SFILE), sendMsg4SF, Long.toString(msgID), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(msg.secKeyVer)});
				}
			} else {
				// Rolls back the batch's file ids for this group.
				FileDataManager.getInstance(this).rollbackSFids(sfKey, _sgroupId);
				AndroidTools.showCustomDialog(this,
						9001, getString(
								R.string.lb_filesharedgroup_add_fail) + "(" + strData[2] + ")");
			}
		}
		else if (_cmd == ChatRequest.IMODE_SFILE_REQUEST) {
			// Single request: success or failure dialog only.
			if (strData[1].equals("0")) {
				AndroidTools
						.showCustomDialog(this,
								9001,
								getString(R.string.msg_sharedfile_request));
			} else {
				AndroidTools.showCustomDialog(this,
						9001, 
						getString(R.string.msg_sharedfile_request_fail) 
						+ "(" + strData[2] + ")");
			}
		} else if (_cmd == ChatRequest.IMODE_SFILE_REQUEST_MULTI) {
			// Successful multi-requests are handled per file by outmode 151.
			if (strData[1].equals("0")) {
			}
		} else if (_cmd == ChatRequest.IMODE_SFILE_REQUEST_CANCEL) {
			// A cancelled request gets status 11; either way the owner's share relation is checked
			// again.
			if (strData[1].equals("0")) {
				//요청을 삭제한다.
				FileDataManager.getInstance(this)
					.setRequestSFileStatus(_selFileItem.ownerUdpk, _selFileItem.fileid, 11);
				AndroidTools.showCustomDialog(this, 9001, 
						getString(R.string.msg_cenc_cva_sharedfile_request_cancel));
					
			} else {
				AndroidTools.showCustomDialog(this, 9001,
					  getString(R.string.msg_sharedfile_requestcancel_fail)
					  + "(" + strData[2] + ")");
			}
			FileDataManager.getInstance(this).checkSharedRelation(_selFileItem.ownerUdpk);
		} else if (_cmd == ChatRequest.IMODE_CHAT_MAKEROOM || _cmd == ChatRequest.IMODE_CHAT_SENDMSG 
				|| _cmd == ChatRequest.IMODE_CHAT_SENDFILE || _cmd == ChatRequest.IMODE_CHAT_SENDVCARD 
				|| _cmd == ChatRequest.IMODE_CHAT_SENDVCAL) {
			// A reply to a create or send closes the waiting spinner.
			if (_progressDlg != null) {
				_progressDlg.dismiss();
				_progressDlg = null;
			}
	
			// Status 1 on success and 2 on failure, for the row with this local id.
			long msgID = ToolTip.getLongValue(strData[4], -1);
			if (msgID > 0) {
				// Any result other than "0" marks the row failed, which shows the sent-fail
				// button.
				int status = 1;
				if (strData[1].equals("0") == false)
					status = 2;

				_manager.updateChatMessageStatus(msgID, status);
				_sendMsgNo.remove(Long.valueOf(msgID));
			}

			// Wakes pending jobs after a send finishes.
			if (MoimService.getInstance() != null)
				MoimService.getInstance().wakeUpJob();
		}
		
		
			
		// Any failure shows the server message; deferred work waits for a success.
		if (strData[1].equals("0") == false) {
			ShowMessage(strData[2]);
		}
		else {
			// The long text parked during room creation is sent now as attachment type 0.
			if (_nextAction == LONGTEXT_SEND) {
				String sendMsg = _intentNext.getStringExtra("_longTextSRC");
				_nextAction = 0;
				_intentNext = null;
				try {
					sendAttachFile(null, 0, -1, sendMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			else if (_nextAction == _NEXT_PROCESS_ATTACH) {
				// The parked picker result is processed now that the room exists.
				_nextAction = -1;
				processAttach(_requestCodeNext, _resultCodeNext, _intentNext);
				return true;
			}
		}
	
		// A newer last message while scrolled up shows its short text in the banner; messages
		// without an owner phone are not shown.
		ChatMessage msg = _manager.getLastMessage(_roomInfo.getID(), false, false);
		if (msg != null && mLastMsgId != msg.getID() && mLastMsgId < msg.getID()) {
			mLastMsgId = msg.getID();
			if (bLastItemIsShown == false && msg.getOwnerPhone() != null) {
				String sm = msg.getShortText(this, _roomInfo);
				if (sm != null) {
					mTvNewMsg.setText(sm);
					mTvNewMsg.setVisibility(View.VISIBLE);
				}
			}
		}
		
	
		// Reapplies the title once when flagged.
		if (bChangeRoomName) {
			bChangeRoomName = false;
			setTitle(_roomInfo.getRoomName4Chat());
		}
	
		// Posted so the list reloads after this callback returns.
		refreshList(false);

		// Replays the sent-fail click that waited for room creation.
		if (_nextAction == _NEXT_PROCESS_SENTFAIL) {
			btnSentFailLitener.onClick(_nextProcessFailView);
			_nextAction = -1;
			return true;
		}
	
		// 멀티 이미지를 전송한당.
		if (_cmd == ChatRequest.IMODE_CHAT_SENDFILE && _multiImgPath != null) {
			// Each image result starts the next path after _sendIdx, skipping ones that throw.
			if (_sendIdx < _multiImgPath.length) {
				int idx = _sendIdx + 1;
				boolean bExit = false;
				while (bExit == false && idx < _multiImgPath.length) {
					try {
						int tempidx = idx;
						idx++;
						sendImageFiles(_multiImgPath, tempidx);
						bExit = true;
					}
					catch (Exception e) {}
				}
			}
			else {
				// Clears the batch once the index is past the end.
				_multiImgPath = null;
			}
		}

		return true;
	}

	/**
	 * Switches the screen to a room for these members: an existing matching room, or a new
	 * temporary room (type "1" when secure or more than one member). Lists over MAX_CHATMEMBERS
	 * are refused.
	 */
	private void makeNewChatRoom(ArrayList<BaseMember> mChatMemberList, boolean bSecureChat) {
		if (mChatMemberList.size() > ChatTools.MAX_CHATMEMBERS) {
			AndroidTools.showCustomDialog(
					this,
					9001,
					getString(R.string.msg_chat_maxuser, Integer.valueOf(ChatTools.MAX_CHATMEMBERS)));
		} else {
			// Looks up a stored room with the same members and secure flag; a negative id means
			// none.
			long roomID = ChatDataManager.getInstance(this).getRoomID(mChatMemberList, false, bSecureChat);
			if (roomID < 0) {
				// New rooms use a timestamp number (yyyyMMddHHmmss) until the server assigns one.
				String tempRoomNum = DateTimeUtil.getFormatString("yyyyMMddHHmmss");
				String roomType = "0";
				if (bSecureChat || mChatMemberList.size() > 1)
					roomType = "1";
				// The name is built from the members, excluding the user's own phone number.
				String chatRoomName = ChatTools.getChatRoomName(mChatMemberList,
						NMConfiguration.getInstance(this).getPhoneNum(), mChatMemberList.get(0).getName());

				_roomInfo = ChatRoomInfo.getChatRoomInfo(this, tempRoomNum, roomType, chatRoomName, "", 0, true);
				_roomInfo.setChatMembers(mChatMemberList);
				// A secure room gets one key item, version 0, with a new AES key.
				if (bSecureChat) {
					_roomInfo.isSecure = 1;
					ArrayList<ChatRoomSecKeysItem> tempArrChatRoomSecKeys = new ArrayList<ChatRoomSecKeysItem>();
					tempArrChatRoomSecKeys.add(new ChatRoomSecKeysItem(-1L, _roomInfo.getID(), 0L, ChatTools
							.generateAESKey(), System.currentTimeMillis()));
					_roomInfo.setSecKeys(tempArrChatRoomSecKeys);
				} else
					_roomInfo.isSecure = 0;

				// Saved as temporary; the first send or attachment creates it on the server.
				ChatDataManager.getInstance(this).addTempRoom(_roomInfo);
				// The old room's cursor is closed and the adapter dropped so resetDBAdapter builds
				// a new one for this room.
				if (mDBCursor != null) {
					stopManagingCursor(mDBCursor);
					mDBCursor.close();
				}
				mAdapter = null;
				initChatRoomEnv();

				resetDBAdapter(true, -1);
				mLvChatView.getRefreshableView().setAdapter(mAdapter);
				mLvChatView.invalidate();

			} else {
				// 기존에 해당 정보로의 채팅방이 남아있는 경우
				_roomInfo = _manager.getRoomInfo(roomID, true);
				// An existing room is reloaded in place.
				initChatRoomEnv();
				resetDBAdapter(true, -1);
			}
		}
	}

	/**
	 * Handles file progress pushes (types 3, 20, 21) by refreshing the list at most once per 2
	 * seconds for a file id above 0.
	 */
	@Override
	public boolean refreshUI(int type, String... strData) {
		boolean bProcess = false;
		if (type == 3 || type == 20 || type == 21) {
			// strData[0] is the file item id; -1 always refreshes.
			refreshFItemId = ToolTip.getLongValue(strData[0]);
			// File item refreshes are throttled to one per 2 seconds
			if (refreshFItemId > 0) {
				// The first push only starts the clock: at t = 0 it is skipped, at 2500 ms it
				// refreshes and restarts the clock, at 3000 ms it is skipped again.
				if (refreshIgnoreTime == 0)
					refreshIgnoreTime = System.currentTimeMillis();
				long cTime = System.currentTimeMillis();
				if (cTime - refreshIgnoreTime < 2000) {
					return true;
				} else
					refreshIgnoreTime = cTime;
			}

			// Only refreshes when the adapter shows this file.
			if (refreshFItemId == -1 || mAdapter.isContainFileItem(refreshFItemId))
				refreshList(false);
			bProcess = true;
		}
		return bProcess;
	}

	/**
	 * Hides the keyboard for the message input.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
		imm.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
	}

	/**
	 * Handles the secure button and the share drawer items.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A secure copy needs every member to have an unexpired key; otherwise an error shows and
		// the button is deselected.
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
				// The secure room gets the same members; the next send creates it.
				ArrayList<BaseMember> members = new ArrayList<BaseMember>();
				members.addAll(Arrays.asList(chatMembers));
				bMakedRoomFirst = true;
				makeNewChatRoom(members, true);
			}
			return;
		}

		// Drawer items are ignored while the drawer is closed.
		if (slide_me.isClosed())
			return;

		boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean bCAMERA = AppPermissionUtil.checkSelfPermission(this, Manifest.permission.CAMERA);

		// Collects missing permissions for the branches below.
		ArrayList<String> arrReqPermission = new ArrayList<String>();
		Intent i;
		switch (id) {
		case R.id.citem1:
			// Cloud pickers return PICK_FROM_CLOUDLINK, handled by addCloudItem.
			i = new Intent(this, GoogleDriveLinkActivity4Direct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
			startActivityForResult(i, PICK_FROM_CLOUDLINK);

			slide_me.closeLeftSide();
			break;
		case R.id.citem2:
			i = new Intent(this, DropBoxLinkActivity4Direct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("_cloudActionTo", DropBoxLinkActivity4Direct.DROPBOX_SELECT4DIRECT);
			startActivityForResult(i, PICK_FROM_CLOUDLINK);

			slide_me.closeLeftSide();
			break;
		case R.id.citem3:
			i = new Intent(this, OneDriveLinkActivity4Direct.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("_cloudActionTo", GoogleDriveLinkActivity4Direct.GOOGLEDRIVE_SELECT4DIRECT);
			startActivityForResult(i, PICK_FROM_CLOUDLINK);

			slide_me.closeLeftSide();
			break;
		case R.id.citem4:
			i = new Intent(this, YouTubeLinkActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("_cloudActionTo", YouTubeLinkActivity.YOUTUBE_SELECT);
			startActivityForResult(i, PICK_FROM_CLOUDLINK);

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
			// All file items open the file browser with a filter code; items 1 and 2 also need the
			// camera and use the direct browser.
			i = new Intent("com.syravio.androidfilebrowser.SELECT_FILE_ACTION",
					null, this, FileBrowserActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("com.syravio.androidfilebrowser.selectType", 2);
			// The room's shared group is looked up once by room number; its server sequence is
			// read from the group row.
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
			// The browser's result arrives as PICK_FROM_SHAREFILE.
			i.putExtra("ezgallery.set.showattach", 1);

			i.putExtra("_execMode", 80);
			startActivityForResult(i, PICK_FROM_SHAREFILE);
			slide_me.closeLeftSide();
			break;
		case R.id.item9:
			if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
				// Composed messages also come back as PICK_FROM_SHAREFILE.
				i = new Intent(this, MakeMessageActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				i.putExtra("shareCloud", 1);
				startActivityForResult(i, PICK_FROM_SHAREFILE);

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
			// Picked contacts return as PICK_FROM_ADDRBOOK; contact permissions use code 60001.
			if (bWRITE_CONTACTS && bREAD_CONTACTS) {
				Intent it = new Intent(this, AddrbookSelectActivity.class);
				it.putExtra("_execMode", EXEC_ADDRS_SENDADDRINCHAT);
				it.putExtra("_title", getString(R.string.lb_targetshare_oemaddr));
				startActivityForResult(it, PICK_FROM_ADDRBOOK);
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
			// Calendar items return as PICK_FROM_CALENDAR.
			if (AppPermissionUtil.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)) {
				Intent it = new Intent(this, CalendarListActivity.class);
				it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(it, PICK_FROM_CALENDAR);
				slide_me.closeLeftSide();
			} else {
				AppPermissionUtil.requestPermission(this, null,
						new String[] { Manifest.permission.READ_CALENDAR }, 0);
				return;
			}
			break;
		}
	}

	/**
	 * Builds a new drawer each call and binds every item to onClick.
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
		// Request entry "cType;cFileKey%", sent with the parent folder numbers.
		String reqKey = fitem.cType + ";" + fitem.cFileKey + "%";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(ChatRequest.IMODE_REQUESTED_CFILE_DOWNLOAD), String
							.valueOf(fitem.parentRootNo), String.valueOf(fitem.parentNo), reqKey);
		} else {
			new DoChatNetWorker(this, this, false, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer
					.toString(ChatRequest.IMODE_REQUESTED_CFILE_DOWNLOAD), String.valueOf(fitem.parentRootNo), String
					.valueOf(fitem.parentNo), reqKey);
		}
	}

	/**
	 * Returns the manager's next timer check time for a real room, or Long.MAX_VALUE when there is
	 * none.
	 */
	public long getCheckTime4TimerSet(long lastTimerSetTime) {
		if(_roomInfo != null && !_roomInfo.isTempRoom()) {
			return _manager.getCheckTime4TimerSet(_roomInfo.getID());
		}
		
		return Long.MAX_VALUE;
	}
	
	/**
	 * Shows the spam bar when the room's inviter is set and has no relation to the user, and
	 * clears the inviter and hides the bar otherwise.
	 */
	private void initReportSpamLayout() {
		LinearLayout llReportSpan = (LinearLayout)findViewById(R.id.llReportSpan);
		if(_roomInfo != null && _roomInfo.spamInviteUopk > 0) {
			MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
			// A related inviter is cleared in the database and memory, and the bar is reset.
			if(dba.isUnrelatedChatInviter(_roomInfo.spamInviteUopk)) {
				// The bar is set up only once while it stays visible.
				if(llReportSpan.getVisibility() == LinearLayout.GONE) {
					Button btnReportSpan0 = (Button)findViewById(R.id.btnReportSpan0);
					Button btnReportSpan1 = (Button)findViewById(R.id.btnReportSpan1);
					Button btnReportSpan2 = (Button)findViewById(R.id.btnReportSpan2);
					// Buttons send friend request ("0"), block ("2") or spam report for the
					// inviter; updateUI handles the replies.
					View.OnClickListener reportSpanClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(v.getTag() instanceof String) {
								if("_REQUEST".equals(v.getTag())) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										new DoJiinNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), "0", Long.toString(_roomInfo.spamInviteUopk) + "%"});
									else
										new DoJiinNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), "0", Long.toString(_roomInfo.spamInviteUopk) + "%"});
								}
								else if("_BLOCK".equals(v.getTag())) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										new DoJiinNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), "2", Long.toString(_roomInfo.spamInviteUopk) + "%"});
									else
										new DoJiinNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).execute(new String[]{Integer.toString(JiinRequest.IMODE_JIIN_FRNDSMGMT), "2", Long.toString(_roomInfo.spamInviteUopk) + "%"});
								}
								else if("_REPORTSPAM".equals(v.getTag())) {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
										new DoMoimNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(MoimRequest.IMODE_REPORT_SPAM), Long.toString(_roomInfo.spamInviteUopk) + "%", "0"});
									else
										new DoMoimNetWorker(ChatViewActivity.this, ChatViewActivity.this, true).execute(new String[]{Integer.toString(MoimRequest.IMODE_REPORT_SPAM), Long.toString(_roomInfo.spamInviteUopk) + "%", "0"});
								}
							}
						}
					};
					
					btnReportSpan0.setText(R.string.lb_request);
					// An inviter with status 5 shows "accept" instead of "request".
					Cursor tempC = dba.getMemberInfo(_roomInfo.spamInviteUopk);
					if(tempC != null) {
						int fiStatus = tempC.getColumnIndex("status");
						if(tempC.getInt(fiStatus) == 5)
							btnReportSpan0.setText(R.string.lb_common_accept);
						tempC.close();
					}
					
					btnReportSpan0.setOnClickListener(reportSpanClickListener);
					btnReportSpan1.setOnClickListener(reportSpanClickListener);
					btnReportSpan2.setOnClickListener(reportSpanClickListener);
					
					btnReportSpan0.setTag("_REQUEST");
					btnReportSpan1.setTag("_BLOCK");
					btnReportSpan2.setTag("_REPORTSPAM");
					
					llReportSpan.setVisibility(LinearLayout.VISIBLE);
				}
			}
			else {
				dba.updateChatRoom(_roomInfo.getID(), "spamInviteUopk", String.valueOf(0));
				_roomInfo.spamInviteUopk = 0;
				
				Button btnReportSpan0 = (Button)findViewById(R.id.btnReportSpan0);
				Button btnReportSpan1 = (Button)findViewById(R.id.btnReportSpan1);
				Button btnReportSpan2 = (Button)findViewById(R.id.btnReportSpan2);
				btnReportSpan0.setOnClickListener(null);
				btnReportSpan1.setOnClickListener(null);
				btnReportSpan2.setOnClickListener(null);
				
				llReportSpan.setVisibility(LinearLayout.GONE);
			}
		}
		else {
			// Without an inviter a visible bar is hidden and its listeners removed.
			if(llReportSpan.getVisibility() == LinearLayout.VISIBLE) {
				Button btnReportSpan0 = (Button)findViewById(R.id.btnReportSpan0);
				Button btnReportSpan1 = (Button)findViewById(R.id.btnReportSpan1);
				Button btnReportSpan2 = (Button)findViewById(R.id.btnReportSpan2);
				btnReportSpan0.setOnClickListener(null);
				btnReportSpan1.setOnClickListener(null);
				btnReportSpan2.setOnClickListener(null);

				llReportSpan.setVisibility(LinearLayout.GONE);
			}
		}
	}

	/**
	 * Leaves the room: real rooms mark the last message read and tell the server; then the local
	 * room is removed and the screen closes.
	 */
	private void exitRoom() {
		if(!_roomInfo.isTempRoom()) {
			// 마지막 메시지 읽음 처리
			long lastMsgId = _manager.getLastMsgId(_roomInfo.getID());
			if(lastMsgId > 0) {
				_manager.addReadMsgIds(_roomInfo.getRoomNum(), lastMsgId);
			}
			
			// 방나가기 요청
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new DoChatNetWorker(this, null, false, null, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Integer.toString(ChatRequest.IMODE_CHAT_EXITROOM), _roomInfo.getRoomNum()});
			else
				new DoChatNetWorker(this, null, false, null, !DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(ChatRequest.IMODE_CHAT_EXITROOM), _roomInfo.getRoomNum()});
		}
		
		// 채팅정보 DB에서 삭제
		try {
			// Local removal runs even for temporary rooms; errors are logged.
			_manager.removeRoom(_roomInfo.getID(), ToolTip.getLongValue(_roomInfo.getRoomNum()), _roomInfo.isSecure);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		finish();	// 종료
	}
	
	/**
	 * Loads a larger page off the main thread for pull-to-refresh, then swaps the cursor in and
	 * restores the position.
	 */
	private class getMoreItems extends AsyncTask<ArrayList<String>, Integer, Long> {
		@Override
		protected Long doInBackground(ArrayList<String>... params) {
			long st = System.currentTimeMillis();
		    MoimDBAdapter dba = MoimDBAdapter.getInstance(ChatViewActivity.this);
		    totalmsgcount = dba.getCountChatMessage(_roomInfo.getID(), 0);
			mDBCursorR = dba.fetchChatMessage(_roomInfo.getID(), pagelimit, 0, false, false);
			// The task takes at least 1500 ms: a 400 ms query sleeps 1100 ms; a query over 1500 ms
			// still sleeps 300 ms.
			long diff = 1500 - (System.currentTimeMillis() - st);
			if(diff < 0)
				diff = 300;
			try {
				Thread.sleep(diff);
			}
			catch(Exception e) {
				;
			}

			return null;
		}
		
	    @Override
	    protected void onPostExecute(Long result) {
	    	super.onPostExecute(result);
	    	
	    	// The old cursor is closed before the new one becomes current.
	    	if(mDBCursor != null) {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					stopManagingCursor(mDBCursor);
				mDBCursor.close();
	    	}
    		mDBCursor = mDBCursorR;
    		mDBCursorR = null;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				startManagingCursor(mDBCursor);
			if(mAdapter != null) {
				mAdapter.changeCursor(mDBCursor);
			}

			// Ends the pull animation and keeps the previous top row in view.
			mLvChatView.onRefreshComplete();

	    	// 이전 위치로 이동
			mLvChatView.getRefreshableView().setSelection(mFirstVisiblePosRefresh);
	    }
	}
	
	/**
	 * Fetches a chat image to a local file, then opens the board writer with its path.
	 */
	private class AttatchImageShareAsyncTask extends AsyncTask<AttachFileInfo, Integer, String> {
		/**
		 * Key version of the shared message, set before execute.
		 */
		private long aisatSecKeyVer;
		
		public void setSecKeyVer(long secKeyVer) {
			aisatSecKeyVer = secKeyVer;
		}
		
		@Override
		protected String doInBackground(AttachFileInfo... params) {
			String rtnVal =  null;
			
			try {
				// The fetcher's id is used as the local file path; a non-null stream means the
				// file is available.
				AttachFileFetcher attachFileFetcher = new AttachFileFetcher(ChatViewActivity.this, params[0], _roomInfo.getRoomNum());
				File imgFile = new File(attachFileFetcher.getId());
				InputStream is = attachFileFetcher.loadData(null);
				if(is != null)
					rtnVal = imgFile.getPath();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			return rtnVal;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				// Targets are built as in the long-click menu; null means the file could not be
				// fetched.
				if(result != null) {
					Intent ib = new Intent(ChatViewActivity.this, BoardWriteActivity.class);
					ib.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					ib.putExtra("_execMode", EXEC_BOARDWRITE_NEW);
					String targetPks = "";
					if(_roomInfo.getRoomTypeInt() == 0) {	//single
						Long[] memberUopks = _roomInfo.getChatMembersUopkKey();
						if(memberUopks != null && memberUopks.length > 0) {
							for(int i = 0 ; i < memberUopks.length; i++)
								targetPks += "2;" + memberUopks[i] + "%";
						}
					}
					else if(_roomInfo.getRoomTypeInt() == 1) {	//multi
						Long[] memberUopks = _roomInfo.getChatMembersUopkKey();
						if(memberUopks != null && memberUopks.length > 0) {
							for(int i = 0 ; i < memberUopks.length; i++)
								targetPks += "2;" + memberUopks[i] + "%";
						}
					}
					else if(_roomInfo.getRoomTypeInt() == 2) {	//group
						targetPks = "1;" + _roomInfo.getGPK() + "%";
					}

					// Uses the key for the message's own version.
					ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(ChatViewActivity.this, -1L, _roomInfo.getID(), aisatSecKeyVer);
					ib.putExtra("write_from", 1); //chat
					ib.putExtra("targetPks", targetPks);
					ib.putExtra("itemType", _lcParams.type);
					ib.putExtra("itemData", result);
					ib.putExtra("timerSet", _roomInfo.timerSet);
					ib.putExtra("isSecureChat", _roomInfo.isSecure);
					ib.putExtra("secureKeyChat", (chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null));
					startActivityForResult(ib, 1004);
				}
				else {
					Toast.makeText(ChatViewActivity.this, R.string.msg_error_filenotfound, Toast.LENGTH_SHORT).show(); 
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

}

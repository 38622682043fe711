package com.melrenia.nearbig.chat;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.melrenia.app.CustomDialog;
import com.melrenia.app.EzButton;
import com.melrenia.app.slidingmenu.SimpleSideDrawer;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.ChatRoomSetting;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Chat room screen. It sends text, photos, videos, contacts and files, creates the room on the
 * server, and applies the room's background, font size and secure state.
 */
public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, FileDownloadRequestListener {
	private String			_sendAddrbookTempFile = null;
	private ChatMessage		_sendAddrbookMsg = null;

	private String			ownerPhone; //채팅방을 소유한 사람의 전화번호
	private ChatDataManager _manager;
	private ChatRoomInfo	_roomInfo;	//현재 채팅 정보

	private int				_imgW;
	private int				_imgH;
	
	//방목록 열고 닫기
	private SimpleSideDrawer slide_me;	

	//전송하고 있는 메시지 번호를 갖는다.
	ArrayList<Long> 		_sendMsgNo = new ArrayList<Long>();

	/** For the Pull to refresh */
	private ChatViewDBAdapter				mAdapter;
	private PullToRefreshListView			mLvChatView;
	private EditText						mMessage;
	
	private boolean	bLastItemIsShown = true;
	
	private ArrayList<String>	_sfiles;
	private long 	_sgroupId = -1, _sgroupSeq = -1;
	/**
	 * Holds the two message strings built for one shared-file batch. One is used for sending and
	 * one for saving.
	 */
	class _sfileMsgInfo {
		public String _chatSendMsg4SF;
		public String _chatSaveMsg4SF;
	}
	/**
	 * Keyed by the rollback key that shareFile4Local creates, so a batch's messages can be found
	 * again by that key.
	 */
	private Hashtable<String,_sfileMsgInfo> _htSFileMsgInfo = new Hashtable<String,_sfileMsgInfo>();  

	private long _timerSet = 0;

	private String [] _multiImgPath = null;
	/**
	 * Index into _multiImgPath of the image currently being sent.
	 */
	private int _sendIdx = 0;

	//미디어 DB에서 사진(1) 또는 동영상(2)의 표시 이름을 찾는다.
	private String getFileName(int gID, int attType) {
		// Returns null when no media row matches gID, or when attType is neither 1 nor 2.
		String fileName = null;
		if (attType == 1) {
			String[] projection = {"_display_name"};
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "_id=" + gID, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				fileName = cursor.getString(0);
			}
			cursor.close();
		} else if (attType == 2) {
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
	 * Stores the path array and index so later steps can continue the batch. Each path is sent as
	 * type 19, which sendAttachFile treats as a photo.
	 */
	private void sendImageFiles(String [] _multiImgPath, int idx) throws Exception {
		this._multiImgPath = _multiImgPath;
		_sendIdx = idx;
		sendAttachFile(Uri.fromFile(new File(this._multiImgPath[_sendIdx])), 19, -1);
	}
	
	private void sendAttachFile(Uri resultUri, int attType, long msgID) throws Exception {
		sendAttachFile ( resultUri, attType, msgID, null);
	}
	

	/**
	 * attType 0 is text, 7 a contact, 2 a video, 1 or 19 a photo and 4 a file. Any other type
	 * builds no message, so nothing is stored or sent. A msgID above 0 resends an existing row.
	 */
	private void sendAttachFile(Uri resultUri, int attType, long msgID, String message) throws Exception {
		ChatMessage sendMsg = null;
		String sendedFile = null;

		boolean bInEmo = false;

		ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();

		if (attType == 0) {
			// Text is cut to 400 by substring4emo before emoticon conversion.
			String shortMsg = ChatTools.getInstance(this).substring4emo(message, 0, 400);
			// Emoticon conversion is only tried when "(" appears and ")" sits at index 2 or later.
			if ( (shortMsg.indexOf("(") > -1) && (shortMsg.indexOf(")") > 1) ) { 
				Object[] emo = ChatTools.getInstance(this).isImoMsgAndconvertSendChattingMsgEmoticon(shortMsg);
				if (emo != null) {
					bInEmo = (Boolean)emo[0];
					shortMsg = (String)emo[1];
				}
			}
			sendMsg = new ChatMessage(ownerPhone, shortMsg, (bInEmo ? "Y" : "N"), 0, -1, _roomInfo.getCountofChatMembers() /*msgSeq도 없음*/, System.currentTimeMillis());
			sendMsg.attFileNum = -1;							//파일수없음
		} else if (attType == 7) {		//연락처
			sendMsg = new ChatMessage(ownerPhone, message, null, attType, -1, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
			_sendAddrbookMsg = sendMsg ;
		} else if (attType == 2) {	
			AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(resultUri, "r");
			String uriStr = resultUri.toString();
			int lIdx = uriStr.lastIndexOf("/");
			int gID = 0;
			// gID comes from the last URI segment, for example ".../media/123" gives 123. It stays
			// 0 when that segment is not an integer.
			if (lIdx > 0) {
				try { gID = Integer.parseInt(uriStr.substring(lIdx + 1)); 
						}catch (Exception e) { }
			}

			//크기 체크
			if (afd.getLength() > 3145728L) {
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
				showCustomDialog(getString(R.string.msg_error_file_select4send), 2001, mediaPath);
				return;
			} 
			//0일때 처리 
			if (afd.getLength() == 0) {
				afd.close();
				showCustomDialog(getString(R.string.msg_error_file_select4send), 0, null);	//0은 아무런 일도 안한다.
				return;
			} else {
				sendedFile 	= 	getFileName( gID, attType);
				sendMsg = new ChatMessage(ownerPhone, resultUri.toString(), null, attType, -1, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
				
			}
		} else if (attType == 1 || attType == 19 ) {	
			File imgFile = new File(resultUri.getPath());
			//0일때 처리 
			if (imgFile.length() == 0) {
				showCustomDialog(getString(R.string.msg_error_file_select4send), 0, null);
				return;
			}

			// A photo whose thumbnail cannot be made leaves sendMsg null, so nothing is sent.
			byte[] byteArrayThumb = ChatTools.makeAttachThumb(imgFile.getAbsolutePath(), _imgW, _imgH); 
			//썸네일을 만들지 못한 이미지는 보내지 않는다.
			if (byteArrayThumb != null) {
				sendedFile 	= 	imgFile.getName();
				sendMsg 	= 	new ChatMessage(ownerPhone, resultUri.getPath(), "N", byteArrayThumb, 1, -1, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
			}
			// From here on type 19 is sent as 1.
			attType = 1;				//사진
		} else if (attType == 4) {
			File etcFile = new File(resultUri.getPath());
			sendedFile = etcFile.getName();
			//크기 체크
			if (etcFile.length() > 3145728L) {
				showCustomDialog(getString(R.string.msg_cenc_cva_bigfile_sharedfile), 2001, resultUri.getPath());
				return;
			} 
			//0일때 처리 
			if (etcFile.length() == 0) {
				showCustomDialog(getString(R.string.msg_error_file_select4send), 0, null);
				return;
			}
			
			//NFD로 된 파일명은 NFC로 바꾼다.
			if ( Normalizer.isNormalized(sendedFile, Normalizer.Form.NFD) ) {
				sendedFile = Normalizer.normalize(sendedFile, Normalizer.Form.NFC);
			}
			sendMsg = new ChatMessage(ownerPhone, resultUri.toString(), null, attType, -1, _roomInfo.getCountofChatMembers(), System.currentTimeMillis());
		} 
		if (sendMsg != null) {
			sendMsg.setOwnerID(0);	//전송일 경우 반드시 수신, 발신 관리번호가 필요하다.
			sendMsg.timerSet = _timerSet;
			sendMsg.secKeyVer = chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0;

			// On a resend the stored row's status is reset to 0 instead of adding a duplicate row.
			if (msgID > 0) {
				_manager.updateChatMessageStatus(msgID, 0);
			} else {
				msgID = _manager.addMessage(_roomInfo.getID(), sendMsg, _roomInfo.getCountofChatMembers(), 0, 0, true);
			}
			_sendMsgNo.add(msgID);
			bLastItemIsShown = true;
			// Always-scroll keeps the new outgoing message in view.
			mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			refreshList ();

			// Fallback name is roomNum_msgID, for example room 12 and message 345 give "12_345".
			if (sendedFile == null) {
				sendedFile = _roomInfo.getRoomNum() + "_" + msgID;
			}
			// Contacts always use the temp file, even if a name was set above.
			if (attType == 7) {
				sendedFile = _sendAddrbookTempFile;
			}
			
			// The thread-pool executor keeps the send from queuing behind other AsyncTasks.
			// executeOnExecutor only exists from API 11.
			if ( Build.VERSION.SDK_INT >= 11 )
			new DoChatNetWorker(this, this, mAdapter, _roomInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(11), Long.toString(msgID), sendedFile, Integer.toString(attType), resultUri != null ? resultUri.toString() : "", message, String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), bInEmo ? "1" : "0", String.valueOf(sendMsg.secKeyVer));
			else
			new DoChatNetWorker(this, this, mAdapter, _roomInfo).execute( Integer.toString(11), Long.toString(msgID), sendedFile, Integer.toString(attType), resultUri != null ? resultUri.toString() : "", message, String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), bInEmo ? "1" : "0", String.valueOf(sendMsg.secKeyVer));
		}
	}

	/**
	 * Creates the room locally and on the server. An optional first message is stored before the
	 * request goes out.
	 */
	private void makeRoom(String sendMsg, boolean bInEmo) {
		String secureKeys4make = "";
		ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
		if (_roomInfo.isSecure == 1) {
			long curNows4Sec = System.currentTimeMillis() / 1000;
			StringBuilder sb = new StringBuilder();
			StringBuilder sbInvalid = new StringBuilder();
			BaseMember[] membs = _roomInfo.getChatMembers();
			PropertyUtil.getInstance(this).getProperty("sec.pubkey");
			PropertyUtil.getInstance(this).getPropertyLong("sec.expire", 0L);
			//키가 만료되지 않은 멤버에게만 채팅방 키를 암호화해서 넘긴다.
			for (int i = 0; i < membs.length; i++) {
				// _keyExpire is compared in seconds, since curNows4Sec is millis divided by 1000.
				// Members with an expired or absent key get no room key.
				if (membs[i]._keyExpire > curNows4Sec && membs[i]._secureKey != null) {
					String chatEncKey = RSATools.encodeChatKey4Member(membs[i]._secureKey, membs[i]._keyExpire, chatRoomSecKeysItem.getSecretKey());
					// Each entry is "UOPK;encryptedKey%", for example "101;k1%202;k2%".
					sb.append(membs[i].getUOPK()).append(";").append(chatEncKey).append("%");
				}
			}
			sbInvalid.toString();
			secureKeys4make = sb.toString();
		}
		// This runs before addMessage, which files the message under _roomInfo.getID().
		_manager.makeChatRoom(_roomInfo);
		long msgID = -1;
		// A null or empty message adds no row. msgID then stays -1, but the room request is still
		// sent.
		if (sendMsg != null && sendMsg.length() > 0) {
			ChatMessage msg = new ChatMessage(ownerPhone, sendMsg, (bInEmo ? "Y" : "N"), _roomInfo.getCountofChatMembers());
			msg.setOwnerID(0);
			msg.timerSet = _timerSet;
			msg.secKeyVer = chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0;
			msgID = _manager.addMessage(_roomInfo.getID(), msg, _roomInfo.getCountofChatMembers(), 0, 0, true);
			_sendMsgNo.add(msgID);
			resetDBAdapter(false, -1);
		}
		// Encoding happens after the local save, so the stored row keeps the plain text.
		if (_roomInfo.isSecure == 1) {
			sendMsg = ChatTools.encodeMsg(sendMsg, chatRoomSecKeysItem.getSecretKey());
		}
		if ( Build.VERSION.SDK_INT >= 11 )
		new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(1), _roomInfo.getStatus() == 1 ? _roomInfo.getRoomName() : "", sendMsg, bInEmo ? "Y" : "N", Long.toString(msgID), _roomInfo.getRoomType(), _roomInfo.getGPK(), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), secureKeys4make, chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0");
		else
		new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(1), _roomInfo.getStatus() == 1 ? _roomInfo.getRoomName() : "", sendMsg, bInEmo ? "Y" : "N", Long.toString(msgID), _roomInfo.getRoomType(), _roomInfo.getGPK(), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), secureKeys4make, chatRoomSecKeysItem != null ? String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()) : "0");
	}

	@Override
	public void preExecute(int cmdType, String... progress) {
	}

	/**
	 * Dialog 2001 with a path offers to share that file as a shared file. Every other ID only
	 * shows an OK button.
	 */
	protected void showCustomDialog(String warning, int dlgID, String filePath) {
		CustomDialog.Builder ATPbuilder = new CustomDialog.Builder(this);
		if (dlgID == 2001 && filePath != null) {
			// Kept in a field for the click handler, and cleared once the share starts.
			_sfiles = new ArrayList<String>();
			_sfiles.add(filePath);
			ATPbuilder.setTitle(R.string.lb_common_chatting).setMessage(warning).setPositiveButton(R.string.lb_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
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

	public void ShowMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Registers each file with FileDataManager under one rollback key. It builds the send and save
	 * message strings, then sends a network request for the batch.
	 */
	public void shareFile4Local( ArrayList<String> sfileList, int usePreviewImage) {
		FileDataManager fm = FileDataManager.getInstance(this);
		StringBuilder sbF = new StringBuilder();
		int roomType = _roomInfo.getRoomTypeInt();
		_sgroupId = 0;
		_sgroupSeq = -1;
		StringBuilder sbChatMsg = new StringBuilder();
		StringBuilder sbChatSaveMsg = new StringBuilder();

		ChatRoomSecKeysItem chatRoomSecKeysItem = null;
		if (_roomInfo.isSecure == 1) {
			chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
		}

		// The key is the negated current time in millis, for example 1000 gives "-1000".
		String key = String.valueOf( - System.currentTimeMillis());
		// Rollback tracking is on only while the files are being added, and is switched off at
		// 346.
		fm.setRollbackIds(key, true);
		String[] sfile;
		for (int i = 0; i < sfileList.size(); i++) {
            String filePath = sfileList.get(i);
            sfile = fm.addSharedFile(key, _sgroupId, filePath, null, true, _roomInfo.isSecure, chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKey() : null );
            sbF.append(sfile[1]);

            if (_roomInfo.isSecure == 1) {
                // Secure rooms append sfile[5] to each "seq;id" entry.
                sbChatMsg.append(_sgroupSeq).append(";").append(sfile[0]).append(";").append(sfile[5]).append("%");
            } else {
                sbChatMsg.append(_sgroupSeq).append(";").append(sfile[0]).append("%");
            }
            // Save entry: id;sfile[4];sfile[2];sfile[3];UDPK, ending in "%".
            sbChatSaveMsg.append(sfile[0]).append(";").append(sfile[4]).append(";").append(sfile[2]).append(";").append(sfile[3]).append(";").append( NMConfiguration.getInstance(this).getUDPK()).append("%"); 
		}

		fm.setRollbackIds(key, false);
		_sfileMsgInfo sfmi = new _sfileMsgInfo();
		sfmi._chatSendMsg4SF = sbChatMsg.toString();
		sfmi._chatSaveMsg4SF = sbChatSaveMsg.toString();
		_htSFileMsgInfo.put(key, sfmi);

		if (_sgroupId > 0) {
			if ( Build.VERSION.SDK_INT >= 11 )
			new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(121), Long.toString(_sgroupSeq), sbF.toString(), key);
			else
			new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(121), Long.toString(_sgroupSeq), sbF.toString(), key);
		} else {
			//[type:1]그룹 식별 번호로 전송
			//[type:2]멤버 식별 번호로 전송
			String targetPks;
			// Room type 2 targets the group by GPK. Members whose status is not 1 are appended one
			// by one.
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
			if ( Build.VERSION.SDK_INT >= 11 )
			new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(101), _roomInfo.getRoomName(), targetPks, sbF.toString(), _roomInfo.isSecure == 1 ? "2" : "0", String.valueOf(_timerSet), key);
			else
			new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(Integer.toString(101), _roomInfo.getRoomName(), targetPks, sbF.toString(), _roomInfo.isSecure == 1 ? "2" : "0", String.valueOf(_timerSet), key);
		}
		bLastItemIsShown = true;
		mLvChatView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}
	
	private void initChatRoomEnv() {
		ChatRoomSetting roomSet = _roomInfo.getRoomSet();
		// A bgcolor of -1 means no color is set. Otherwise it indexes chatbg_colors, with 0x6788b1
		// used when that entry holds no color.
		if (roomSet.bgcolor != -1) {
			TypedArray bgcolors = getResources().obtainTypedArray(R.array.chatbg_colors);
			// With a side drawer the background goes on the drawer, otherwise on the window.
			if ( slide_me != null ) {
				slide_me.setBackgroundBG(new ColorDrawable(bgcolors.getColor(roomSet.bgcolor, 0x6788b1)));
			} else {
				getWindow().setBackgroundDrawable(new ColorDrawable(bgcolors.getColor(roomSet.bgcolor, 0x6788b1)));
			}
			bgcolors.recycle();
		} else if (roomSet.bgImageUri != null) {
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
		setTitle(_roomInfo.getRoomName4Chat());
		mMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _roomInfo.getRoomSet().fontSize);

		ImageButton btnSecure = (ImageButton)findViewById(R.id.btnSecure);
		// A secure room cannot be switched back from here.
		if (_roomInfo.isSecure == 1) {
			btnSecure.setSelected (true);		//선택을 한다.
			btnSecure.setEnabled(false);		//클릭 할 수 없다.
		} else {
			btnSecure.setSelected (false);		//선택 아니다.
			btnSecure.setEnabled(true);			//클릭을 할 수 있어야 한다.
		}
	}
	
	/**
	 * Shows the title on the left title-bar button as well as the activity title.
	 */
	private void setTitle(String _title) {
		EzButton _ctbar_btnleft = (EzButton) findViewById(R.id.ctbar_btnleft);
		_ctbar_btnleft.setText(_title);
		super.setTitle(_title);
	}
}

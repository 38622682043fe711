package com.melrenia.nearbig.chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import com.melrenia.nearbig.EzActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.FileListViewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.listener.FileDownloadRequestListener;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.manager.ChatDataManager;
import com.melrenia.nearbig.manager.FileDataManager;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Chat room screen. It applies server replies in processResponse and worker results in updateUI.
 * Both return false for results that belong to another room or were not handled here.
 */
public class ChatViewActivity extends EzActivity implements AsyncTaskerUIListener, RefreshUIListener, View.OnClickListener, FileDownloadRequestListener {
	private long mLastMsgId = -1;

	private TextView mTvNewMsg;

	private ChatMessage _sendAddrbookMsg = null;
	/**
	 * Local ids of sent messages that are still waiting for a server id or a final status.
	 */
	ArrayList<Long> _sendMsgNo = new ArrayList<Long>();
	private int _nextAction = -1;
	private Intent _intentNext;
	private int _requestCodeNext;
	private int _resultCodeNext;
	
	private boolean bLastItemIsShown = true;
	
	private long _sgroupId = -1;
	private long _sgroupSeq = -1; 

	private FileItem _selFileItem = null;
	
	/**
	 * Shared-file message texts keyed by sfKey, used once the matching group result arrives.
	 */
	private Hashtable<String, _sfileMsgInfo> _htSFileMsgInfo = new Hashtable<String, _sfileMsgInfo>();
	class _sfileMsgInfo {
		public String _chatSaveMsg4SF;
		public String _chatSendMsg4SF;
	}
	
	private Hashtable<Long, FileItem> _dnallFileItems = null;

	private ChatDataManager _manager;
	private ChatRoomInfo _roomInfo;

	private boolean _bChangeTimerSet = false;
	private long _timerSet = 0;
	private View _nextProcessFailView = null;
	private ProgressDialog _progressDlg = null;
	private String[] _multiImgPath = null;
	private int _sendIdx = 0;
	private String _sendMsg4makeRoom = null;
	private boolean _bInEmo4makeRoom = false;
	private boolean bChangeRoomName = false;
	

	@Override
	public boolean processResponse(int cmdType, String inmode, String outmode, Map resParams) {
		if (_roomInfo == null) return false;

		// Key replies only store the member's key and expiry and never count as handled.
		if (cmdType == 2) {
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
		if (inmode.equals(String.valueOf(151)) && outmode.equals("-1004")) {
			_selFileItem.shstatus = -1;
			FileDataManager.getInstance(this).requestSFile(1, _selFileItem);
		}
		else if (outmode.equals("1")) {	// 방생성
			String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(0));
			String targetPks = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(30));

			// The old room number is read before setRoomNum so the manager can re-key the room
			// from it.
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
			
			// A room-creation reply also carries the timer setting, which later outgoing messages
			// copy.
			_timerSet = ProtocolTools.getLongValue(resParams, "PI4", 0);
			_bChangeTimerSet = true;
			return true;
		}
		else if (outmode.equals("4")) {
			String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(0));
			if (_roomInfo.getRoomNum().equals(roomNum) == false) return false;

			long msgId = ProtocolTools
					.getLongValue(resParams, ChatResponse.getKey(13), 0);
			// The PI3 value is scaled by 1000 before storing, e.g. 5 becomes 5000.
			long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0) * 1000;

			// A -1 client id means the message was not sent from this screen, so nothing local is
			// matched.
			long sendMsgNo = ProtocolTools.getLongValue(resParams, "__CLIENT_MSGID__", -1);
			if (sendMsgNo > -1) {
				// If the server id is already stored, the pending local copy is deleted so the
				// message is not shown twice.
				boolean bExistMessage = ChatDataManager.getInstance(this).isExistMessage(_roomInfo.getID(), msgId);
				if (bExistMessage == false) {
					long fileNo = ProtocolTools
							.getLongValue(resParams, ChatResponse.getKey(10), 0);
					int fileType = ProtocolTools.getIntValue(resParams,ChatResponse.getKey(8), 0);

					if (inmode.equals(String.valueOf(11)) && fileNo > 0)  {
						String filename = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(11));
						if (fileType == 0) {
							_manager.setChatMessageId4ATF(sendMsgNo, msgId, fileNo, reqDate, null);
						}
						else if (fileType == 7) {
							// The temporary file is moved to the saved path built from this
							// message id, and only its bare name is kept in the stored data.
							File tempfile = new File(filename);
							if (tempfile.exists()) {
								filename = tempfile.getName();
								String dnfilepath = AttachFileInfo.getSavedFilePath(NMConfiguration.getInstance(this)
										.getNearFileTmpPath(),_roomInfo.getRoomNum(), msgId, fileNo, filename, 100);
								File dnFile = new File(dnfilepath);
								tempfile.renameTo(dnFile);
							}
							// Stored attachment data has the form "fileNo|currentMillis|name".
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
					
					// The insert/update lock for this server id is released only after the local
					// row carries that id.
					_manager.releaseSyncLockMessageInsertUpdate(msgId);
				}
				else
					_manager.deleteChatMessage(sendMsgNo);

				_sendMsgNo.remove(Long.valueOf(sendMsgNo));
			}
			return true;
		}
		else if (outmode.equals("21")) {
			String roomNum = ProtocolTools.getStringValue(
					resParams, ChatResponse.getKey(0));

			String readMsgIds = ProtocolTools.getStringValue(
					resParams, ChatResponse.getKey(17));
			
			if (_roomInfo.getRoomNum().equals(roomNum)) {
				// Read counts are rewritten only when the read info changed. Only the open room
				// also wakes the service and rechecks timer messages.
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
			_sgroupSeq = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(20), 0);
			long bno = ProtocolTools.getLongValue(resParams, "PL1", 0);
			long rebno = ProtocolTools.getLongValue(resParams, "PL2", 0);
			String sfKey = ProtocolTools.getStringValue(resParams, "__sfKEY__");

			MoimDBAdapter dba = MoimDBAdapter.getInstance(this);
			// The group row is created before its members and files, since both are linked through
			// _sgroupId.
			_sgroupId = dba.addSGroup(9, _sgroupSeq, _roomInfo.getRoomName()
				, 0, 1, ToolTip.getLongValue(_roomInfo.getRoomNum()), bno, rebno);

			// CMR DB에 그룹멤버들을 입력한다.
			BaseMember[] mebms = _roomInfo.getChatMembers();
			for (int i=0; i < mebms.length; i++) {
				dba.addSGroupMember(_sgroupId, mebms[i].getUOPK(), false);
			}

			FileDataManager.getInstance(this).setGroupIdSFids(sfKey, 0, _sgroupId);

			return true;
		}
		else if (outmode.equals("151")) {
			long fileId = ProtocolTools.getLongValue(resParams,  ChatResponse.getKey(21), 0);
			FileListViewActivity.DnReqStatus ds = new FileListViewActivity.DnReqStatus();
			ds.retKind =  ProtocolTools.getIntValue(resParams,  ChatResponse.getKey(26), 0);
			ds.retMsg = ProtocolTools.getStringValue(resParams,  ChatResponse.getKey(28));

			if (ds.retKind == 0) {
				FileItem fi = _dnallFileItems.get(fileId);

				fi.shstatus = -1;
				FileDataManager.getInstance(this).requestSFile(1, fi);
			}

			// The download flag is cleared whatever retKind was returned.
			PropertyUtil.getInstance(this).setPropertyInt("rc.download", 0);
			return true;
		}
		else if (outmode.equals("61")) {
			String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(0));
			if (_roomInfo != null && _roomInfo.getRoomNum().equals(roomNum)) {//현재채팅중인 방이면
				_timerSet = ProtocolTools.getLongValue(resParams, "PI4", 0);
				_bChangeTimerSet = true;
			}
		}
		return false;
	}

	@Override
	public boolean updateUI(int cmdType, String... strData) {
		if (strData == null) return false;

		// 버전에러를 처리한다.
		if (strData.length > 1 && AndroidTools.checkUpgradeNAuth(this, strData[1],strData[2])) {
			finish();
			return true;
		}

		if (cmdType == 2) {
			if (strData[0].equals(String.valueOf(61))) {
				// A key reply for command 61 resumes the room creation that was waiting for it,
				// with the saved message and emoticon flag.
				makeRoom(_sendMsg4makeRoom, _bInEmo4makeRoom);
			} 
			else if (strData[0].equals(String
					.valueOf(250))) {
				if (strData[1].equals("0")) {
					long targetUopk = _roomInfo.spamInviteUopk;
					Cursor c = MoimDBAdapter.getInstance(this).getMemberInfo(targetUopk);
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						int fstatus = c.getInt(c.getColumnIndex("fstatus"));
						// Status 8 closes the room. Statuses 1 and 9 clear the spam marker in the
						// database first, then in memory, before the layout is rebuilt.
						if (fstatus == 8) {
							// exit ChatView
							exitRoom();
						} else if (fstatus == 1
								|| fstatus == 9) {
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
		else if (cmdType == 1
				&& strData[0].equals(String
				.valueOf(930))) {
			if (strData[1].equals("0")) {
				exitRoom();
			} else {
				AndroidTools.showCustomDialog(this,
						9001, getString(
								R.string.lb_err_net, strData[2]));
			}
			return true;
		}
		
		// An inactive room ignores all later results, including pending next actions.
		if (_roomInfo.bIsActive == false) return false;
	
		int _cmd = -1;
		try {
			_cmd = Integer.parseInt(strData[0]);
		}
		catch (Exception e) {}
	
		// A non-numeric command reopens this screen for the room in strData[3]. SINGLE_TOP reuses
		// the instance when it is on top.
		if (_cmd == -1) {
			Intent it = new Intent(this, ChatViewActivity.class);
	    	it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        it.putExtra("roomNum", strData[3]);
	        startActivity(it);
			return true;
		}
		
		long roomID = -1;
		try {
			// roomID stays -1 when strData[3] is missing or not a number, so such results are
			// dropped by the next check.
			if (strData.length > 3 && strData[3] != null) {
				roomID = Long.parseLong(strData[3]);
			}
		}
		catch (Exception e) {}
		
		if (roomID != _roomInfo.getID()) return false;
	    
		if (_cmd == 101 || _cmd == 121) {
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
					
					// Every "-1;" in the stored send text is replaced by the shared-group sequence
					// set by the "101" response, e.g. "a-1;b" with _sgroupSeq 42 becomes "a42;b".
					// A group response arriving first leaves it at -1.
					sendMsg4SF = sendMsg4SF.replaceAll("-1;", _sgroupSeq + ";");
					ChatRoomSecKeysItem chatRoomSecKeysItem = _roomInfo.getLastSecKeyItem();
					
					ChatMessage msg = new ChatMessage(NMConfiguration.getInstance(this).getPhoneNum(), saveMsg4SF + "[" + sendMsg4SF + "]", "N", memCnt);
	                msg.setOwnerID(0);
	                msg.setDataType(10);
	                msg.timerSet = _timerSet;
	                msg.secKeyVer = chatRoomSecKeysItem != null ? chatRoomSecKeysItem.getSecretKeyVer() : 0;
	
					long msgID = ChatDataManager.getInstance(this).addMessage(_roomInfo.getID(), msg, memCnt, 0, 0, true);
					_sendMsgNo.add(msgID);
	                if (Build.VERSION.SDK_INT >= 11) {
						new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new String[]{Integer.toString(14), sendMsg4SF, Long.toString(msgID), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(msg.secKeyVer)});
	                }
	                else
	                	new DoChatNetWorker(this, this, true, _roomInfo, !DoChatNetWorker.canWork()).execute(new String[]{Integer.toString(14), sendMsg4SF, Long.toString(msgID), String.valueOf(_timerSet), String.valueOf(_roomInfo.isSecure), String.valueOf(msg.secKeyVer)});
				}
			} else {
				FileDataManager.getInstance(this).rollbackSFids(sfKey, _sgroupId);
				AndroidTools.showCustomDialog(this,
						9001, getString(
								R.string.lb_filesharedgroup_add_fail) + "(" + strData[2] + ")");
			}
		}
		else if (_cmd == 151) {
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
		} else if (_cmd == 152) {
			if (strData[1].equals("0")) {
			}
		} else if (_cmd == 157) {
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
		} else if (_cmd == 1 || _cmd == 4 
				|| _cmd == 11 || _cmd == 12 
				|| _cmd == 13) {
			if (_progressDlg != null) {
				_progressDlg.dismiss();
				_progressDlg = null;
			}
	
			long msgID = ToolTip.getLongValue(strData[4], -1);
			if (msgID > 0) {
				// Status 1 marks a confirmed send and status 2 a failed one. The message also
				// leaves the pending list either way.
				int status = 1;
				if (strData[1].equals("0") == false)
					status = 2;

				_manager.updateChatMessageStatus(msgID, status);
				_sendMsgNo.remove(Long.valueOf(msgID));
			}

			if (MoimService.getInstance() != null)
				MoimService.getInstance().wakeUpJob();
		}
		
		
			
		if (strData[1].equals("0") == false) {
			ShowMessage(strData[2]);
		}
		else {
			if (_nextAction == 50) {
				String sendMsg = _intentNext.getStringExtra("_longTextSRC");
				// The pending action is cleared before sending, so a throwing send is not
				// repeated. The early return skips the list refresh.
				_nextAction = 0;
				_intentNext = null;
				try {
					sendAttachFile(null, 0, -1, sendMsg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			else if (_nextAction == 19) {
				_nextAction = -1;
				processAttach(_requestCodeNext, _resultCodeNext, _intentNext);
				return true;
			}
		}
	
		ChatMessage msg = _manager.getLastMessage(_roomInfo.getID(), false, false);
		// The new-message banner shows only for a newer message while the list is not scrolled to
		// the bottom. mLastMsgId starts at -1 so the first message always counts.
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
		
	
		if (bChangeRoomName) {
			bChangeRoomName = false;
			setTitle(_roomInfo.getRoomName4Chat());
		}
	
		refreshList(false);

		// A failed-send retry runs only after the list has been refreshed.
		if (_nextAction == 20) {
			btnSentFailLitener.onClick(_nextProcessFailView);
			_nextAction = -1;
			return true;
		}
	
		// 멀티 이미지를 전송한당.
		if (_cmd == 11 && _multiImgPath != null) {
			if (_sendIdx < _multiImgPath.length) {
				int idx = _sendIdx + 1;
				boolean bExit = false;
				// Tries the next image after _sendIdx and stops at the first one that sends
				// without throwing. idx is advanced before the call, so a throwing path is skipped
				// rather than retried, e.g. with 3 paths and _sendIdx 0, index 1 is tried, then 2
				// if 1 threw.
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
				_multiImgPath = null;
			}
		}

		return true;
	}
}

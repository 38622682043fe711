/*
 * Keeps the local chat store in step with what the chat server pushes. parseResponse dispatches
 * each decoded record by its output mode: it creates rooms and members on demand, stores messages
 * through addMessage, decrypts secure-room content when a room key is at hand, and advances the
 * configuration's sync sequence once a record is handled. Rooms that have no server number yet
 * live only in the in-memory temp table, keyed by room number, until setRoomNum drops them; every
 * other room is rebuilt from the DB adapter by getRoomInfo. Read positions per room gather in a
 * synchronized table, are written to the ChatRoom row at once by addReadMsgIds, and are drained
 * into request parameters by getReadMsgIds. Timed messages use the timerSet and timerSetSTime
 * columns, which checkTimerSetMessage starts and expires and getCheckTime4TimerSet schedules;
 * parseResponse is synchronized and re-enters itself on the same thread through processMessage.
 */
package com.melrenia.nearbig.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.util.Log;

import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.board.FileListViewActivity;
import com.melrenia.nearbig.chat.ChatRoomListFragment;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.chat.ChatViewActivity;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.AttachFileInfo;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.ChatMessage;
import com.melrenia.nearbig.data.ChatRoomInfo;
import com.melrenia.nearbig.data.ChatRoomSecKeysItem;
import com.melrenia.nearbig.data.ChatRoomSetting;
import com.melrenia.nearbig.data.FileItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.glide.AttachFileFetcher;
import com.melrenia.nearbig.protocol.ChatProtocolHelper;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.protocol.ChatResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.punch.PunchClient;
import com.melrenia.punch.PunchStatus;
import com.melrenia.util.AESCryptS;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.ImageUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;
import com.melrenia.util.StorageUtils;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Output modes that parseResponse does not recognise, and records at or below the sync sequence,
 * are handed to the base class's three-argument parseResponse.
 */
public class ChatDataManager extends BaseManager {
	/**
	 * Created by the first getInstance call, with the context given then; contexts passed on later
	 * calls are ignored.
	 */
	private static ChatDataManager _instance = null;
	private static final String LOG_TAG = "ChatView";
	/**
	 * Room numbers for which a secure-key request has been sent or queued.
	 * checkChatRoomKeyRequested skips these unless the user forces a request, and parseResponse
	 * removes a room once checkEncodedMsg has decrypted every pending message with a newly
	 * received key, so a later failure can ask again.
	 */
	public ArrayList<String> _secureKeyRequested = new ArrayList<String>();

	/**
	 * Lazily builds the shared instance; every caller after the first shares the same caches and
	 * read-id table.
	 */
	public static ChatDataManager getInstance(Context context) {
		if (_instance == null) {
			_instance = new ChatDataManager(context);
		}
		return _instance;
	}

	/**
	 * initReadMsgIds runs last because it fills _msgReadIds, which its field initializer has
	 * already created before the constructor body starts, and because it needs _context to reach
	 * the DB adapter.
	 */
	public ChatDataManager(Context context) {
		_context = context;
		_entitiesTemp = new Hashtable<String, ChatRoomInfo>();
		_recvlastMesg = new Hashtable<Long, ChatMessage>();
		_time4DateLabel = new Hashtable<Long, Long>();
		initReadMsgIds();
	}

	/**
	 * Set when a shared-file request is auto-accepted in mode 153, and cleared at the start of
	 * every record that passes the sync-sequence gate in parseResponse.
	 */
	private boolean bRequeryJobNeeded = false;

	/**
	 * Read-and-clear accessor: with bReset true, the flag is returned and reset in one call, so a
	 * second call sees false until another mode 153 record sets it again.
	 */
	public boolean isRequeryJobNeeded(boolean bReset) {
		boolean bJN = bRequeryJobNeeded;
		if (bReset)
			bRequeryJobNeeded = false;
		return bJN;
	}

	/**
	 * Temporary rooms keyed by room number. getRoomInfo(String) looks here before the DB, so these
	 * in-memory objects take precedence over any stored row.
	 */
	private Hashtable<String, ChatRoomInfo> _entitiesTemp = null;

	/**
	 * Last message stored per room id, written by parseResponse after each insert.
	 */
	private Hashtable<Long, ChatMessage> _recvlastMesg = null;
	/**
	 * Room number parsed to a long, mapped to the highest message id read but not yet reported to
	 * the server. All access goes through synchronized blocks on this table.
	 */
	private Hashtable<Long, Long> _msgReadIds = new Hashtable<Long, Long>();
	/**
	 * Room id mapped to the epoch milliseconds of its latest date label; it saves a DB lookup on
	 * every message insert.
	 */
	private Hashtable<Long, Long> _time4DateLabel = null;

	/**
	 * Both statements are compiled on first use in updateChatRoomReadMsg and then reused with
	 * fresh bindings on every later call.
	 */
	private SQLiteStatement _stmt4LastReadMsgId = null;
	private SQLiteStatement _stmt4SentReadMsgId = null;

	// loads a member from the DB when it is missing or was collected
	@SuppressWarnings("serial")
	public class BaseMemberCache extends
			HashMap<Long, SoftReference<BaseMember>> {
		/**
		 * Reloads through getMember when the key is absent or its soft reference has been cleared.
		 * Ids of zero or less are never loaded, so for them the plain map value, possibly null, is
		 * returned. This is an overload of HashMap.get(Object), so only calls whose argument is
		 * typed Long or long reach the loading path.
		 */
		public SoftReference<BaseMember> get(Long key) {
			if (super.containsKey(key) == false
					|| super.get(key).get() == null) {
				BaseMember bm = null;
				if (key > 0)
					bm = getMember(key);
				if (bm != null)
					put(key, new SoftReference<BaseMember>(bm));
			}
			return super.get(key);
		}
	}

	/**
	 * Soft references let the garbage collector drop cached members under memory pressure;
	 * BaseMemberCache.get then rebuilds them from the DB.
	 */
	private BaseMemberCache _cacheMembers = new BaseMemberCache();

	/**
	 * Returns the new ChatRoom row id, or -1 when the room has no room number. Group rooms (type
	 * "2") with a GPK take the moim name; other rooms with status 0 get a generated name.
	 * Temporary rooms are stored with an empty room number and kept in _entitiesTemp, while server
	 * rooms are stored under their number and the room list is told to refresh. Members are
	 * written only after a row was created.
	 */
	public long makeChatRoom(ChatRoomInfo roomInfo) {
		if (roomInfo.getRoomNum() == null)
			return -1;
		
		long _id = -1;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		
		if (roomInfo.getRoomType().equals("2")
				&& roomInfo.getGPK() != null) {
			String moimName = dba.getMoimName(roomInfo.getGPK());
			if (moimName != null)
				roomInfo.setRoomName(moimName);
		} else if (roomInfo.getStatus() == 0) {
			roomInfo.setRoomName(ChatTools.getChatRoomName(roomInfo, _context));
		}

		// A temporary room has no server number yet, so the row is inserted with an empty number;
		// setRoomNum later writes the real one.
		if (roomInfo.isTempRoom()) { // 임시방
			if (roomInfo.getRoomType().equals("0")) {
				BaseMember cbm = roomInfo.getChatMembers()[0];
				// In a 1:1 room the partner must have a local member id before the ChatMembers
				// rows are written. It is looked up by phone, a new member row is inserted when
				// the lookup returns a negative id, and the member is then removed and added again
				// under its UOPK.
				if (cbm.getId() <= 0) {
					long memID = dba.getMemberID(cbm.getPhoneNum(), cbm);
					if (memID < 0)
						memID = dba.insertMember(cbm.getName(),
								cbm.getPhoneNum(), 9, -1L,
								-1L, cbm.getUOPK(), 2, 0L);
					cbm.setId(memID);
					roomInfo.removeChatMembers(cbm.getUOPK());
					roomInfo.addChatMembers(cbm);
				}

				_id = dba.insertChatRoom("", roomInfo.getRoomName(),
						roomInfo.getRoomType(), roomInfo.getGPK(), 0L,
						roomInfo.getStatus(), roomInfo.timerSet,
						roomInfo.isSecure, 0L, roomInfo.serverLastTime);
			}

			else {
				_id = dba.insertChatRoom("", roomInfo.getRoomName(), 
						roomInfo.getRoomType(), roomInfo.getGPK(), 0L,
						roomInfo.getStatus(), roomInfo.timerSet,
						roomInfo.isSecure, 0L, roomInfo.serverLastTime);
			}
			// The id must be set before the keys are stored, because insertChatRoomSecKeys files
			// them under the room id.
			roomInfo.setID(_id);
			ChatTools.insertChatRoomSecKeys(_context, roomInfo);

			// Caching the object here is what lets getRoomInfo(roomNum) return it while no DB row
			// carries its number.
			_entitiesTemp.put(roomInfo.getRoomNum(), roomInfo);
		} 
		else {
			if (roomInfo.getRoomType().equals("0")) {
				_id = dba.insertChatRoom(roomInfo.getRoomNum(),
						roomInfo.getRoomName(), roomInfo.getRoomType(),
						roomInfo.getGPK(), 0L, roomInfo.getStatus(),
						roomInfo.timerSet, roomInfo.isSecure, 0L,
						roomInfo.serverLastTime);
			} 
			else {
				_id = dba.insertChatRoom(
						roomInfo.getRoomNum(), roomInfo.getRoomName(),
						roomInfo.getRoomType(), roomInfo.getGPK(),
						0L, roomInfo.getStatus(), roomInfo.timerSet,
						roomInfo.isSecure,
						0L, roomInfo.serverLastTime);
			}
			ChatTools.insertChatRoomSecKeys(_context, roomInfo);
			
			if (ChatRoomListFragment.getInstance() != null)
				ChatRoomListFragment.getInstance().refreshUI(
						3, "refreshData");
		}

		// A failed insert leaves _id at -1 or below, and in that case no member rows or name
		// updates are written.
		if (_id > 0) {
			BaseMember[] mbs = roomInfo.getChatMembers();
			
			for (int i = 0; mbs != null && i < mbs.length; i++) {
				// Members still lacking a local id are resolved by phone just before their
				// ChatMembers row is inserted.
				if (mbs[i].getId() < 0)
					mbs[i].setId(dba.getMemberID(mbs[i].getPhoneNum(), mbs[i]));
				dba.insertChatMember(_id, mbs[i].getId(),
						mbs[i].getFirstMsgId(), mbs[i].getLastMsgId());
			}

			// The name can still be empty here, for example when the group name lookup found
			// nothing or the status was not 0, so a generated name is computed and written back.
			if (roomInfo.getRoomName() == null
					|| roomInfo.getRoomName().length() == 0) {
				roomInfo.setRoomName(ChatTools.getChatRoomName(roomInfo,
						_context));
				dba.updateChatRoom(_id, "title",
						roomInfo.getRoomName());
			}
			// A 1:1 room shows its single partner, so the partner's member id becomes the room's
			// photoID.
			if (roomInfo.getRoomType().equals("0")
					&& mbs.length > 0)
				dba.updateChatRoom(_id, "photoID",
						Long.toString(mbs[0].getId()));
		}

		return _id;
	}

	/**
	 * Inserts a date-separator row of type 8 when a message is more than 24 hours newer than the
	 * room's last label, and returns regDate unchanged. If the label is at midnight of day D, a
	 * message at D+1 09:00 is 33 hours later and gets a label at midnight of D+1; a message at
	 * exactly D+1 00:00 is exactly 24 hours later, which is not more, so no label is added.
	 */
	private long checkDateLabel(long roomID, long regDate) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);

		long epochTime = regDate;

		long epochTimeDateLabel = 0;
		
		if (_time4DateLabel.containsKey(roomID)) {
			epochTimeDateLabel = _time4DateLabel.get(roomID);
		} 
		else {
			// A DB value of 0 is not cached, so the next call queries again. Against a zero label
			// time the difference is the whole epoch time, so the first message of a room always
			// gets a label.
			epochTimeDateLabel = dba.getCreateTimeDateLabel(roomID);

			if (epochTimeDateLabel != 0)
				_time4DateLabel.put(roomID, epochTimeDateLabel);
		}

		// more than a day since the last date label: insert a new one
		if ((epochTime - epochTimeDateLabel) > (1000 * 60 * 60 * 24)) {
			// The label time is the message's own day truncated to local midnight, not the current
			// time.
			Calendar calAt = DateTimeUtil.getNow();

			calAt.setTimeInMillis(regDate);
			calAt.set(Calendar.HOUR_OF_DAY, 0);
			calAt.set(Calendar.MINUTE, 0);
			calAt.set(Calendar.SECOND, 0);
			calAt.set(Calendar.MILLISECOND, 0);
			epochTimeDateLabel = calAt.getTimeInMillis();
			
			// The label reuses the room's last message id as its msgID and midnight as its
			// createTime, with status 1 and no owner.
			long lastid = dba.getLastChatRoomMsgId(roomID);
			String strDateFormat = NeMoimActivity.getContext().getString(R.string.lb_common_timeview_ymde);
					
			dba.insertChatMessage(
					roomID,
					0L,
					DateTimeUtil.getFormatedDate(
							new Date(epochTimeDateLabel),
							strDateFormat),
					"N", 8,
					1, 0, lastid, 0,
					epochTimeDateLabel, 0L, "", "",
					0L, 0L, 0, false, 0L);
			// The cache is refreshed so that the next message on the same day compares against the
			// new midnight.
			_time4DateLabel.remove(roomID);	
			_time4DateLabel.put(roomID, epochTimeDateLabel);
		}

		return epochTime;
	}
	
	/**
	 * Stores one message and returns its local row id, or -1 if no branch inserted. Photo data of
	 * type 1 goes into the photo table first. The message is stored as the user's own when its
	 * owner id is 0 or its owner UOPK is the user's; otherwise it is stored under the sender's
	 * member id, which is looked up by UOPK if missing. Afterwards the room's new-message summary
	 * is updated and the insert reservation for the server id is released.
	 */
	public long addMessage(long roomID, ChatMessage message, int memberCount, int status, int isNew, boolean bActiveRoom) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		long epochTime = checkDateLabel(roomID, message.getMsgAt());
		
		if (message.getDataType() == 1 && message.getData() != null) {
			// The thumbnail is stored in photo category 3 and the message keeps only the photo row
			// id.
			long photoID = dba.insertPhoto(3, message.getData());
			message.setPhotoID((int)photoID);
		} 
		else {
			message.setPhotoID(0);
		}

		long msgID = -1;
		
		if (message.getOwnerID() == 0 || message.getOwnerUopk() == NMConfiguration.getInstance(_context).getUOPK()) {
			// A message of the user's own that already carries a server id has reached the server,
			// so its status is raised from 0 to 1.
			if (status == 0
					&& message.getMsgId() > 0)
				status = 1;
			
			msgID = dba.insertChatMessage(roomID, 0L, message.getMessage(), message.getInEmo(), message.getDataType(), status,
										  message.getPhotoID(), message.getMsgId(), memberCount, epochTime,
										  message.getOwnerUopk(),
										  message.getOwnerPhone(), message.getOwnerName(),
										  message.timerSet, message.attFileNum, message.encoded, bActiveRoom, message.secKeyVer);
		} 
		else {
			if (message.getOwnerID() > 0) {
				msgID = dba.insertChatMessage(roomID, message.getOwnerID(),
						message.getMessage(),
						message.getInEmo(),
						message.getDataType(), status, message.getPhotoID(),
						message.getMsgId(), memberCount, epochTime,
						message.getOwnerUopk(),
						message.getOwnerPhone(),
						message.getOwnerName(), message.timerSet,
						message.attFileNum, message.encoded, bActiveRoom, 
						message.secKeyVer);
			} 
			else {
				// The looked-up id is written back onto the message, so callers and later steps
				// see the sender's member id.
				long memID = dba.getMemberID(message.getOwnerUopk(), null);

				message.setOwnerID(memID);
				msgID = dba.insertChatMessage(roomID, memID,
						message.getMessage(),
						message.getInEmo(), message.getDataType(), status,
						message.getPhotoID(), message.getMsgId(), memberCount,
						epochTime, message.getOwnerUopk(),
						message.getOwnerPhone(),
						message.getOwnerName(), message.timerSet,
						message.attFileNum, message.encoded, bActiveRoom, 
						message.secKeyVer);
			}
		}

		// Type 9 rows do not touch the room summary. The owner is passed as 0 when PI1 flagged the
		// message as new or when it belongs to the room open on top; otherwise the owner id is
		// passed.
		if (message.getDataType() != 9) {
			if (isNew == 1) {
				dba.updateChatRoomNewMsg(roomID, 0L, message.getMsgAt());
			} 
			else if (ChatViewActivity.getInstance() != null
					&& ChatViewActivity.getInstance().getChatRoomInfo() != null
					&& ChatViewActivity.getInstance().isTopActivity == true) {

				if (ChatViewActivity.getInstance().getChatRoomInfo().getID() == roomID) {
					dba.updateChatRoomNewMsg(roomID, 0L, message.getMsgAt());
				} 
				else {
					dba.updateChatRoomNewMsg(roomID, message.getOwnerID(), message.getMsgAt());
				}
			} 
			else {
				dba.updateChatRoomNewMsg(roomID, message.getOwnerID(), message.getMsgAt());
			}
		}
		// Pairs with isExistMessage, which reserves a server id before insertion. The release runs
		// whether or not a row was inserted.
		releaseSyncLockMessageInsertUpdate(message.getMsgId());
		return msgID;
	}

	/**
	 * Marks a local row as delivered and replaces its createTime with the server time in
	 * milliseconds. It returns true when a row was changed.
	 */
	public boolean setChatMessageSent(long msgID, long regDate) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		ContentValues initialValues = new ContentValues();

		initialValues.put("status", 1);
		initialValues.put("createTime", regDate);

		return dba.updateChatMessage(msgID, initialValues) > 0;
	}

	/**
	 * Used when a pushed record turns out to match a message already stored. The row is found by
	 * room and server msgID rather than by local id.
	 */
	private void setChatMessageSentByMsgId(long roomID, long sMsgId, long regDate) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("status", 1);
		initialValues.put("createTime", regDate);
		MoimDBAdapter.getInstance(_context).updateAnyTable("Chat",
				"roomID=" + roomID + " AND msgID=" + sMsgId, null, initialValues);
	}

	/**
	 * Gives a locally sent row its server id once the server acknowledges it in mode 4. If another
	 * row already holds that server id, the local row is deleted instead and the result of the
	 * delete is returned.
	 */
	public boolean setChatMessageId(long msgID, long sMsgId, long regDate) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		if (dba.checkDuplicateChatMsgId(msgID, sMsgId) == true) { // 발송 meg가 이미
																	// chat에 존재하면
																	// 삭제해
																	// 준다.

			return dba.deleteChatMessage(msgID);
		}

		long epochTime = regDate;
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("msgID", sMsgId);
		initialValues.put("status", 1);
		initialValues.put("createTime", epochTime);
		return dba.updateChatMessage(msgID, initialValues) > 0;
	}

	/**
	 * Attachment variant of setChatMessageId. A null msg keeps the stored data, and attFileNum is
	 * written only when it is positive.
	 */
	public boolean setChatMessageId4ATF(long msgID, long sMsgId, long attFileNum, long regDate, String msg) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		
		if (dba.checkDuplicateChatMsgId(msgID, sMsgId) == true) { // 발송 meg가 이미
																	// chat에 존재하면
																	// 삭제해
																	// 준다.
			return dba.deleteChatMessage(msgID);
		}
		long epochTime = regDate;

		ContentValues initialValues = new ContentValues();
		initialValues.put("msgID", sMsgId);
		if (msg != null)
			initialValues.put("data", msg);
		initialValues.put("status", 1);
		if (attFileNum > 0)
			initialValues.put("attFileNum", attFileNum);
		initialValues.put("createTime", epochTime);

		return dba.updateChatMessage(msgID, initialValues) > 0;
	}

	/**
	 * Returns, in milliseconds, when the earliest timed message in the room expires, or
	 * Long.MAX_VALUE when none qualifies. A row qualifies when timerSet is positive and it is
	 * either the user's own and read by everyone (memberID <= 0 with unreadCnt 0) or from another
	 * member. timerSetSTime and timerSet are in seconds, so a start of 1000 with a timer of 30
	 * gives 1,030,000 ms.
	 */
	public long getCheckTime4TimerSet(long roomId) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		StringBuilder sb = new StringBuilder();

		sb.append("SELECT ").append("timerSet").append(",")
			.append("timerSetSTime").append(",").append("createTime")
			.append(" FROM ").append("Chat")
			.append(" WHERE ")
			.append("roomID").append("=").append(roomId)
			.append(" AND ((")
			.append("memberID").append("<=0")
			.append(" AND ").append("unreadCnt")
			.append("=0)")
			.append(" OR ")
			.append("memberID").append(">0)")
			.append(" AND ")
			.append("timerSet").append(">0")
			.append(" ORDER BY ").append("(")
			.append("timerSetSTime").append("+").append("timerSet")
			.append(") ASC LIMIT 1");
		
		Cursor c = dba.queryAnyTable(sb.toString(), null);
		// 대상이 없으면 최소 시점을 계산 자체가 안되도록
		long retTime = Long.MAX_VALUE;
		if (c.getCount() > 0) {
			c.moveToFirst();
			long timerset = c.getLong(0);	
			long timersetST =c.getLong(1);
			if (timersetST == 253370765569L) {
				// timer not started yet: fall back to the creation time
				timersetST = c.getLong(2);
			}
			
			retTime = (timersetST + timerset) * 1000;
		}
		c.close();
		return retTime;
	}

	/**
	 * Starts the timers of qualifying messages that have not started yet by stamping the current
	 * time in seconds, skipping timer labels of type 12. A roomId of 0 or less applies the update
	 * to all rooms. With bFirstWork, rows whose start plus timer is at or before now are deleted
	 * right away; otherwise the service's chat timer is woken so it can schedule the expiry.
	 */
	public void checkTimerSetMessage(long roomId, MoimDBAdapter dba, boolean bFirstWork) {
		long curTime = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder();

		ContentValues initialValues = new ContentValues();
		// Stored in seconds: a current time of 1,000,500 ms is written as 1000.
		initialValues.put("timerSetSTime", curTime / 1000);
		
		if (roomId > 0)
			sb.append("roomID").append("=").append(roomId).append(" AND ");
		
		sb.append("((")
		  .append("memberID").append("<=0")
		  .append(" AND ").append("unreadCnt").append("=0)")
		  .append(" OR ").append("memberID").append(">0)")
		  .append(" AND ").append("type").append("!=")
		  .append(12)
		  .append(" AND ").append("timerSet").append(">0")
		  .append(" AND ").append("timerSetSTime")
		  .append("=253370765569");
		  
		if (dba == null) {
			dba = MoimDBAdapter.getInstance(_context);
		}
		dba.updateAnyTable("Chat", sb.toString(), null, initialValues);

		// Expiry is computed in seconds, so a message started at 1000 with a 30-second timer is
		// deleted from second 1030 onward.
		if (bFirstWork) {
			sb = new StringBuilder();
			
			if (roomId > 0)
				sb.append("roomID").append("=").append(roomId).append(" AND ");
			sb.append("((")
			  .append("memberID").append("<=0")
			  .append(" AND ").append("unreadCnt").append("=0)")
			  .append(" OR ").append("memberID").append(">0)")
			  .append(" AND ").append("timerSet").append(">0")
			  .append(" AND (").append("timerSetSTime")
			  .append("+").append("timerSet").append(")<=")
			  .append(curTime / 1000);

			dba.deleteAnyTable("Chat", sb.toString(), null);
		}
		else if (MoimService.getInstance() != null)
			MoimService.getInstance().wakeUpChatTimer(1);
	}

	public void setChatMessage4URCNTbyMe(ChatRoomInfo roomInfo, String readMsgIds) {
	}

	/**
	 * readMsgIds holds entries of the form "uopk;lastmsgid%". Each member's lastMsgId only moves
	 * forward, because the update matches rows whose stored value is lower; for "11;57%12;60%",
	 * member 11 moves to 57 only if it was below 57. Entries that do not have exactly two fields,
	 * or whose UOPK is not in the room, are skipped. Unread counts are then recomputed, and for
	 * the active room the timers of now-read messages start.
	 */
	public void setChatMessage4URCNTForUopk(ChatRoomInfo roomInfo, String readMsgIds) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);

		if (readMsgIds != null && readMsgIds.length() > 0) {
			String[] tokens = readMsgIds.split("%");
			String[] chatmembs;
			ContentValues initialValues = new ContentValues();
			
			dba.beginTrans();
			for (int i = 0; tokens != null && i < tokens.length; i++) {
				// splitKeepingEmpty keeps empty fields, so "11;" still yields two fields and
				// passes the length check.
				chatmembs = StringUtil.splitKeepingEmpty(tokens[i], ";");
				if (chatmembs != null && chatmembs.length == 2) {	// uopk;lastmsgid
					BaseMember bm = roomInfo.getMemberForUopk(ToolTip.getLongValue(chatmembs[0]));
					if (bm != null) {
						bm.setLastMsgId(chatmembs[1]);
						
						// One ContentValues is reused for every entry; each put overwrites the
						// previous lastMsgId.
						initialValues.put("lastMsgId", bm.getLastMsgId());
						dba.updateAnyTable("ChatMembers", "roomID=" + roomInfo.getID()
							+ " AND memberID=" + bm.getId() + " AND lastMsgId"
							+ "<" + bm.getLastMsgId(), null, initialValues);
					}
				}
			}
			dba.setTransOK();
			dba.endTrans();
		}
		
		// Runs even when readMsgIds is empty, so calling with an empty string just recounts the
		// room's unread messages.
		dba.updateChatMessage4URCNT(roomInfo.getID());

		// Only the room the user is viewing starts timers here, because reading is what starts a
		// timed message's countdown.
		if (roomInfo.bIsActive) {
			checkTimerSetMessage(roomInfo.getID(), dba, false);
		}
	}

	/**
	 * Unlike setChatMessageSent, the createTime written here is the device clock in milliseconds,
	 * not a server time.
	 */
	public boolean updateChatMessageStatus(long msgID, int status) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		long ctime = System.currentTimeMillis();
		ContentValues initialValues = new ContentValues();

		initialValues.put("status", status);
		initialValues.put("createTime", ctime);

		return dba.updateChatMessage(msgID, initialValues) > 0;
	}

	/**
	 * The photo row is deleted before the message that refers to it.
	 */
	public boolean deleteChatMessage(long msgID, long photoID) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		dba.deletePhoto(photoID);

		return dba.deleteChatMessage(msgID);
	}

	public boolean deleteChatMessage(long msgID) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		
		return dba.deleteChatMessage(msgID);
	}

	public long getRoomID(String roomNum) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		
		return dba.getChatRoomID(roomNum);
	}

	public long getRoomIDByGPK(String gpk) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		
		return dba.getChatRoomIDByGPK(gpk);
	}

	public boolean setChatMembersForUopk(ChatRoomInfo roomInfo, String members) {
		// Delegates with no added phone and 0 as the first and last message ids of new members.
		return setChatMembersForUopk(roomInfo, members, null, 0);
	}

	/**
	 * members holds entries of the form "uopk;hexname%"; the name is the hex-decoded bytes, or
	 * "GUEST" when absent. Returns false when isChangeTarget reports no change or the list is
	 * empty. Each listed member other than the user is looked up or inserted, flagged as a moim
	 * member in group rooms, given a photo and message ids, written to ChatMembers, and set on the
	 * room. Members that were in the room but are no longer listed are deleted afterwards.
	 */
	public boolean setChatMembersForUopk(ChatRoomInfo roomInfo, String members,
			String addedPhone, long msgIds) {
		String[] uopknamepair;
		String[] memb;
		String name;

		if (!roomInfo.isChangeTarget(members))
			return false;

		if (members != null && members.length() != 0) {
			// hashMem starts with every current UOPK; listed members are removed from it, so
			// whatever remains after the loop is the set of departed members.
			Long[] membKeys = roomInfo.getChatMembersUopkKey();
			Hashtable<Long, Integer> hashMem = new Hashtable<Long, Integer>();
			for (int i = 0; membKeys != null && i < membKeys.length; i++)
				hashMem.put(membKeys[i], 1);

			MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
			memb = members.split("%");
			long myuopk = NMConfiguration.getInstance(_context).getUOPK();
			int roomType = roomInfo.getRoomTypeInt();

			for (int i = 0; memb != null && i < memb.length; i++) {

				uopknamepair = memb[i].split(";");
				long uopk = ToolTip.getLongValue(uopknamepair[0]);
				if (uopknamepair.length > 1)
					name = new String(ByteUtils.toBytesFromHexString(uopknamepair[1]));
				else
					name = "GUEST";

				if (myuopk != uopk) {
					BaseMember bm = roomInfo.getMemberForUopk(uopk);
					if (bm != null)
						hashMem.remove(uopk);

					bm = new BaseMember("", "");
					bm.setUOPK(uopk);

					long memID = dba.getMemberID(uopk, bm);
					// A negative id means the UOPK is unknown, so a fresh member is built with an
					// empty phone, the decoded name, and the UOPK text.
					if (memID < 0) {
						bm = new BaseMember(-1L, "", name,
								uopknamepair[0],
								0);
					}

					if (memID <= 0) {
						memID = dba.insertMember(bm.getName(),
								bm.getPhoneNum(), 9, -1L,
								-1L, uopk, 1, 0L);
					}

					bm.setId(memID);
					// Group rooms mark members who also belong to the linked moim with status 1.
					if (roomType == 2) {

						if (dba.isMoimMember(
								dba.getMoimID(roomInfo.getGPK(), false), memID))
							bm.setMBStatus(1);
					}

					if (bm.getPhoto() == null && bm.getPhotoid() > 0) {
						byte[] blob = dba.getPhoto(bm.getPhotoid(),
								"9");

						if (blob != null) {
							Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob,
									100, 100); // W,H
							bm.setPhoto(bmp);
						}
					}

					// Every member set in one call shares the same first and last message id.
					bm.setFirstMsgId(msgIds);
					bm.setLastMsgId(msgIds);

					// Any exception from the insert is printed and ignored; the member is still
					// set on the room object.
					try {
						if (roomInfo.getID() > 0)
							dba.insertChatMember(roomInfo.getID(), bm.getId(),
									bm.getFirstMsgId(), bm.getLastMsgId());
					} catch (Exception e) {
						e.printStackTrace();
					}

					roomInfo.setChatMembers(bm);
				}
			}

			// members no longer in the target list are removed
			Long[] membKeys1 = hashMem.keySet().toArray(
					new Long[hashMem.size()]);
			if (membKeys1 != null) {
				for (int i = 0; membKeys1 != null && i < membKeys1.length; i++) {
					BaseMember bm = roomInfo.getMemberForUopk(membKeys1[i]);
					if (bm != null) {
						dba.deleteChatMember(roomInfo.getID(), bm.getId());
						roomInfo.removeChatMembers(membKeys1[i]);
					}
				}
			}

			// Rooms with status 0 derive their name from their members, so the name is regenerated
			// after the member list changes.
			if (roomInfo.getStatus() == 0) {
				roomInfo.setRoomName(ChatTools.getChatRoomName(roomInfo, _context));
			}

			return true;
		}

		return false;
	}

	/**
	 * Decodes a 100x100 bitmap only for members that have a photo id but no bitmap, so repeated
	 * calls cost nothing once photos are loaded.
	 */
	public void setChatMembersPhoto(ChatRoomInfo roomInfo) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		BaseMember[] chatMemb = roomInfo.getChatMembers();

		for (int i = 0; i < chatMemb.length; i++) {
			BaseMember bm = roomInfo.getMember(chatMemb[i].getId());
			if (bm != null) {
				if (bm.getPhoto() == null && bm.getPhotoid() > 0) {
					byte[] blob = dba.getPhoto(bm.getPhotoid(),
							"9");
					if (blob != null) {
						Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob,
								100, 100); // W,H
						bm.setPhoto(bmp);
					}
				}
			}
		}
	}

	public void addTempRoom(ChatRoomInfo roomInfo) {
		_entitiesTemp.put(roomInfo.getRoomNum(), roomInfo);
	}

	/**
	 * Looks for an existing 1:1 room (type "0") containing exactly this member's UOPK, honouring
	 * the secure flag.
	 */
	public long getRoomID(BaseMember member, boolean bSecureChat) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);

		return dba.getChatRoomIDByUOPKS(String.valueOf(member.getUOPK()), 1,
				"0", bSecureChat);
	}

	/**
	 * Builds a comma-separated list of the other members' UOPKs, leaving out the user, and passes
	 * its count. For members [me, 11, 22] this gives "11,22" with count 2. The room type is "0"
	 * when b1vs1 is set and null otherwise, which leaves the type unrestricted.
	 */
	public long getRoomID(ArrayList<BaseMember> members, boolean b1vs1,
			boolean bSecureChat) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		long myUopk = NMConfiguration.getInstance(_context).getUOPK();
		BaseMember bm;
		StringBuilder sbUopks = new StringBuilder();
		int addMemCnt = 0;
		for (int i = 0; i < members.size(); i++) {
			bm = members.get(i);
			if (myUopk != bm.getUOPK()) {
				if (addMemCnt > 0)
					sbUopks.append(",").append(bm.getUOPK());
				else
					sbUopks.append(bm.getUOPK());

				addMemCnt++;
			}
		}
		
		String roomType = null;
		
		if (b1vs1) { 
			roomType = "0"; 
		}
		
		return dba.getChatRoomIDByUOPKS(sbUopks.toString(), addMemCnt, 
										roomType, bSecureChat);
	}

	/**
	 * Returns -1 for a negative id or a missing room. The row is read without moveToFirst, so this
	 * relies on fetchChatRoom returning a cursor already on its first row.
	 */
	public int getRoomInfoNotiset(long roomID) {
		int i = -1;
		if (roomID >= 0) {
			MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
			Cursor c = dba.fetchChatRoom(roomID);
			if (c != null) {
				i = c.getInt(c.getColumnIndex("notiset"));
				c.close();
			}
		}
		
		return i;
	}

	/**
	 * Temporary rooms are answered from memory. Otherwise the room is rebuilt from the DB with its
	 * members; an unknown number gives a negative id, which getRoomInfo(long, boolean) turns into
	 * null.
	 */
	public ChatRoomInfo getRoomInfo(String roomNum) {
		if (roomNum == null)
			return null;
		
		if (_entitiesTemp.containsKey(roomNum)) {
			return _entitiesTemp.get(roomNum);
		} 
		else {
			return getRoomInfo(getRoomID(roomNum), true);
		}
	}
	
	/**
	 * Reloads the room from the DB when the last refresh is more than 100 seconds old. A refresh
	 * 120,000 ms ago reloads, while one 60,000 ms ago returns the same object. A temporary room
	 * keeps its in-memory number, and the active flag is carried over because the DB has no such
	 * column.
	 */
	public ChatRoomInfo refreshRoomInfo(ChatRoomInfo _roomInfo) {
		ChatRoomInfo _roomInfoRF;
		long refreshTime = 1000 * 100;
		
		if ((System.currentTimeMillis() - _roomInfo.getRefreshTime()) > refreshTime) {
			_roomInfoRF = getRoomInfo(_roomInfo.getID(), true);

			if (_roomInfoRF != null) {
				if (_roomInfo.isTempRoom())
					_roomInfoRF.setRoomNum(_roomInfo.getRoomNum(), true);
				_roomInfoRF.bIsActive = _roomInfo.bIsActive;
				_roomInfo = _roomInfoRF;
			}
		}

		return _roomInfo;
	}

	/**
	 * Rebuilds a room from its ChatRoom row using fixed column positions, so the column order of
	 * fetchChatRoom must not change. A bgColor of -1 means the background is an image, and a null
	 * font size falls back to the setting's default. Secure rooms load their key list. Members are
	 * loaded only when bReqMemberInfo is set.
	 */
	public ChatRoomInfo getRoomInfo(long roomID, boolean bReqMemberInfo) {
		if (roomID < 0)
			return null;

		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		
		Cursor rc = dba.fetchChatRoom(roomID);
		if (rc == null) {
			return null;
		}
		
		int status = 0;
		if (rc.isNull(12) == false)
			status = rc.getInt(12);
		
		ChatRoomInfo roomInfo = new ChatRoomInfo(_context, 
							rc.getLong(0), 
							rc.getString(1),
							rc.getString(9),
							rc.getString(2),
							rc.getString(10),
							rc.getInt(8),
							status, 
							false);
		ChatRoomSetting rs = roomInfo.getRoomSet();
		
		// A null bgColor column leaves both colour and image at their defaults.
		if (rc.isNull(4) == false) {
			int bgColor = rc.getInt(4);
			if (bgColor != -1)
				roomInfo.setRoomBGColor(bgColor);
			else 
				roomInfo.setRoomBGImage(rc.getString(5));
		}

		roomInfo.setRoomFontSize(rc.isNull(6) ? 
				rs.fontSize:rc.getInt(6));
		
		rs.notiset = rc.getInt(7);
		if (rc.isNull(11) == false)
			rs.setFontFace(rc.getString(11));	
		roomInfo.timerSet = rc.getLong(14);
		roomInfo.isSecure = rc.getInt(15);
		roomInfo.isSetChanged = false;
		roomInfo.spamInviteUopk = rc.getLong(16);
		if (roomInfo.isSecure == 1) {
			roomInfo.setSecKeys(ChatTools.getChatSecretKeysArrayList(_context, roomInfo.getID()));
		}

		rc.close();

		long moimid = -1;
		int roomType = roomInfo.getRoomTypeInt();
		// Group rooms pass the moim id to fetchChatMembers so that column 6 can report moim
		// membership.
		if (roomType == 2) {
			moimid = dba.getMoimID(roomInfo.getGPK(), false);
		}

		if (bReqMemberInfo == false)
			return roomInfo;

		rc = dba.fetchChatMembers(roomID, moimid);
		// Like fetchChatRoom, the members cursor is read from its current position without
		// moveToFirst, so it must arrive positioned on the first row.
		while (!rc.isAfterLast()) {
			BaseMember bm = new BaseMember(rc.getLong(0), rc.getString(1),
					rc.getString(2), rc.getString(3), rc.getInt(5));

			// photo
			if (rc.isNull(4) == false) {
				long photoId = rc.getLong(4);
				if (photoId > 0) {
					byte[] blob = dba.getPhoto(photoId,
							"9");

					if (blob != null) {
						Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob,
								100, 100); // W,H
						bm.setPhoto(bmp);
					}
				}
			}

			// A positive value in column 6 marks the member as belonging to the group's moim,
			// which is flagged as status 1.
			long iv = rc.getLong(6);
			if (roomType == 2
					&& iv > 0) {
				bm.setMBStatus(1);
			}
			
			bm._secureKey = rc.getString(7);
			bm._keyExpire = rc.getLong(8);
			roomInfo.addChatMembers(bm);
			rc.moveToNext();
		}
		
		rc.close();

		return roomInfo;
	}

	/**
	 * Same row mapping as the member loop in getRoomInfo, but with no moim id, so no membership
	 * status is set.
	 */
	public ArrayList<BaseMember> getRoomMembers(long roomID) {
		BaseMember bm;
		ArrayList<BaseMember> members = new ArrayList<BaseMember>();
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);

		Cursor rc = dba.fetchChatMembers(roomID, -1L);
		while (!rc.isAfterLast()) {
			bm = new BaseMember(rc.getLong(0), rc.getString(1),
					rc.getString(2), rc.getString(3), rc.getInt(5));

			// photo
			if (rc.isNull(4) == false) {
				long photoId = rc.getLong(4);
				if (photoId > 0) {
					byte[] blob = dba.getPhoto(photoId,
							"9");
					if (blob != null) {
						Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob,
								100, 100); // W,H
						bm.setPhoto(bmp);
					}
				}
			}

			bm._secureKey = rc.getString(7);
			bm._keyExpire = rc.getLong(8);
			members.add(bm);
			rc.moveToNext();
		}

		rc.close();

		return members;
	}

	/**
	 * For secure rooms, shared groups linked to the room (linkType 1, linkID equal to the room
	 * number) are removed first. Their local ids are joined with commas for the local delete, and
	 * their sgpk values are joined with "%" for a queued server request. Two groups (5,"A") and
	 * (6,"B") give "5,6" and "A%B%". The job service is woken so that the queued delete goes out.
	 */
	public void removeRoom(long roomID, long roomNum, int isSecure) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		if (isSecure == 1) {
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT ").append("_id")
				.append(",").append("sgpk")
				.append(" FROM ").append("SGroup")
				.append(" WHERE ").append("linkType").append("=1")
				.append(" AND ").append("linkID").append("=").append(roomNum); 
			Cursor c = dba.queryAnyTable(sb.toString(), null);
			
			String sgids = null;
			StringBuilder sbReq = new StringBuilder();
			if (c.getCount() > 0) {
				int sgc = 0;
				StringBuilder sb1 = new StringBuilder();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					if (sgc++ > 0)
						sb1.append(",");
					sb1.append(c.getLong(0));
					sbReq.append(c.getString(1)).append("%");	
					c.moveToNext();
				}
				
				sgids = sb1.toString();
			}
			c.close();
			
			if (sgids != null) { // shared group exists
				ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_SFILE_DELSGROUP, true);
				req.setParam(ChatRequest.KEY_SGSEQ, sbReq.toString());
				String jobdata = req.toParamString();				
				dba.addJob(ChatRequest.IMODE_SFILE_DELSGROUP, 0, 4, jobdata); 

				dba.deleteSGroups(sgids);
			}
		}
		
		dba.deleteChatRoom(roomID);
		
		if (MoimService.getInstance() != null) {
			MoimService.getInstance().wakeUpJob();
		}
	}

	/**
	 * The member is dropped from the room object and flagged with status 9 only when the
	 * ChatMembers row was actually deleted.
	 */
	public void removeChatMembersForUopk(ChatRoomInfo roomInfo, Long uopk) {
		BaseMember bm = roomInfo.getMemberForUopk(uopk);
		if (bm != null) {
			MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
			if (dba.deleteChatMember(roomInfo.getID(), bm.getId())) {
				roomInfo.removeChatMembers(uopk);
				bm.setMBStatus(9);
			}
		}
	}

	/**
	 * roomNum is the key under which the temporary room was cached. The number written to the DB
	 * is the one roomInfo now carries, so the caller sets the new number on roomInfo first. Rooms
	 * not in the temp table are left untouched.
	 */
	public void setRoomNum(String roomNum, ChatRoomInfo roomInfo) {
		if (_entitiesTemp.containsKey(roomNum)) {
			_entitiesTemp.remove(roomNum);

			if (roomInfo != null) {
				MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
				dba.updateChatRoom(roomInfo.getID(),
						"roomNum",
						roomInfo.getRoomNum());
			}
		}
	}

	public void setRoomName(long roomID, String roomName, int status) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		dba.updateChatRoom(roomID, "title",
				roomName, "status",
				Integer.toString(status));
	}

	public void setRoomNotiset(long roomID, int nset) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		dba.updateChatRoom(roomID, "notiset", Integer.toString(nset));
	}

	/**
	 * Writes the four display columns together; a null setting writes nothing.
	 */
	public void saveChatRoomEnv(long roomID, ChatRoomSetting set) {
		if (set != null) {
			MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
			dba.updateChatRoom(roomID, "bgColor", 
					Integer.toString(set.bgcolor), "bgImage",
					set.bgImageUri, "fontSize", 
					Integer.toString(set.fontSize), "fontStyle", set.fontFace);
		}
	}

	/**
	 * A count of 0 also marks all messages as read, and in 1:1 rooms it clears the per-message
	 * unread counts. The badge is updated through the main activity when it exists, and directly
	 * otherwise.
	 */
	public void setRoomUnReadCnt(long roomID, int roomType, int unReadCnt) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		
		dba.updateChatRoom(roomID, "unreadCnt", 
						   Integer.toString(unReadCnt));
		if (unReadCnt == 0) {
			dba.updateChatMessageStaus2Readed(roomID);
			if (roomType == 0)
				dba.updateChatMessageUnReadCnt2Readed4One2One(roomID);
		}
		if (NeMoimActivity.getInstance() != null)
			NeMoimActivity.getInstance().updateBadgeInfoByThread(3);
		else
			AndroidTools.badgeCountUpdate(_context);
	}

	public void setRoomTimerSet(long roomID, long timerSet) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		dba.updateChatRoom(roomID, "timerSet", String.valueOf(timerSet));
	}

	/**
	 * Returns null when the room has no matching message. Only the fields needed for a preview are
	 * filled, plus the local id, the encoded flag and the key version, so callers can decide
	 * whether to decrypt.
	 */
	public ChatMessage getLastMessage(long roomID, boolean bExceptMe, boolean bExceptLabel) {
		ChatMessage msg = null;
		Cursor c;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);

		c = dba.fetchChatMessage(roomID, 1, 0, bExceptMe, bExceptLabel);

		if (c.getCount() > 0 && c.moveToFirst()) {
			
			msg = new ChatMessage(c.getString(c
					.getColumnIndex("name")),//owner name
					c.getString(c
							.getColumnIndex("data")),//message
					c.getString(c
							.getColumnIndex("inEmo")),//inemo
					c.getInt(c
							.getColumnIndex("type")),//data type
					c.getLong(c
							.getColumnIndex("msgID")) /// msgid
					, 0, 0L);
			
			msg.setID(c.getLong(c.getColumnIndex("_id")));
			msg.encoded = c.getInt(c.getColumnIndex("encoded"));
			msg.secKeyVer = c.getLong(c.getColumnIndex("secretKeyVer"));
		}
		c.close();

		return msg;
	}
	
	/**
	 * MAX over the delivered rows (status 1) always returns one row. For a room with no delivered
	 * message that row holds NULL, so the result is whatever the cursor returns for NULL rather
	 * than -1.
	 */
	public long getLastMsgId(long roomID) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("SELECT MAX(").append("msgID").append(")")
		  .append(" FROM ").append("Chat")
		  .append(" WHERE ").append("roomID").append("=").append(roomID)
		  .append(" AND ").append("status").append("=").append(1);
		String qry = sb.toString();
		
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		long lastMsgId = -1;
		Cursor c = dba.queryAnyTable(qry, null);
		if (c.getCount() > 0 && c.moveToFirst()) {
			lastMsgId = c.getLong(0);
		}
		c.close();
		
		return lastMsgId;
	}
	
	/**
	 * Stores a type 12 label announcing a timer change. The user's own change uses the plain
	 * wording with owner 0, while another member's change names the sender; a timerSet of 0
	 * selects the "off" text. The label goes through addMessage with status 1 and as inactive, so
	 * it also gets a date label when needed.
	 */
	public ChatMessage insertTimerSetLabel(ChatRoomInfo roomInfo, long senderUopk, String senderPhone, String senderName,
            long msgId, long regDate, long timerSet, int isNew) {
        String msgTimerSet;
        int memCnt = roomInfo.getCountofChatMembers();
       
        ChatMessage msg;
        if (senderUopk == NMConfiguration.getInstance(_context).getUOPK()) {
            if (timerSet > 0)
                msgTimerSet = String.format(_context.getString(R.string.msg_timerset),
                		ProtocolTools.getTimerStringDisplay(_context, timerSet));
            else
                msgTimerSet = _context.getString(R.string.msg_timerset_off);

            msg = new ChatMessage(0L, senderPhone, senderName,
                    msgTimerSet, "N",
                    null, 12, msgId, 0, regDate);
            msg.setOwnerID(0L);
            msg.timerSet = timerSet;
        } else {
            if (timerSet > 0)
                msgTimerSet = String.format(_context.getString(R.string.msg_timerset_recv), 
                		senderName, ProtocolTools.getTimerStringDisplay(_context, timerSet));
            else
                msgTimerSet = String.format(_context.getString(R.string.msg_timerset_recv_off), senderName);
            msg = new ChatMessage(senderUopk, senderPhone, senderName, msgTimerSet, "N",
                    null, 12,
                    msgId, 0, regDate);
            msg.timerSet = timerSet;
        }

        msg.setID(addMessage(roomInfo.getID(), msg, memCnt, 1, isNew, false));

        return msg;
    }
	
	/**
	 * Decrypts stored messages from other members that were saved encrypted with key version
	 * secKeyVer, covering types up to 7. Each decoded row gets its data rewritten and its encoded
	 * flag cleared. Returns true only if every row decoded; rows whose decode returns null stay
	 * encoded.
	 */
	public boolean checkEncodedMsg(long roomID, byte[] secureKey, long secKeyVer) {
		boolean bEndOk = true;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ").append("_id")
			.append(",").append("data")
			.append(",").append("type")
			.append(",").append("photoID")
			.append(" FROM ").append("Chat")
			.append(" WHERE ").append("roomID").append("=").append(roomID)
			.append(" AND ").append("memberID").append(">0")
			.append(" AND ").append("type").append("<= 7")
			.append(" AND ").append("encoded").append("=1")
			.append(" AND ").append("secretKeyVer").append("=").append(secKeyVer);
		
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		Cursor c = dba.queryAnyTable(sb.toString(), null);
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			
			ContentValues initialValues = new ContentValues();
			while (!c.isAfterLast()) {
				long _id = c.getLong(0); 
				String msg = c.getString(1);
				int type =  c.getInt(2);
				long photoID = 0;
				
				// Photo rows keep their text, and the thumbnail blob in the photo table is
				// decrypted in place. A decryption failure only makes the result false.
				if (type == 1) {
					if (c.isNull(3) == false)
						photoID = c.getLong(3);
					
					if (photoID > 0) {
						byte[] byteArrayThumb = dba.getPhoto(photoID, "9");
						try {
							AESCryptS aes = new AESCryptS(secureKey);
							aes.init("AES/ECB/PKCS7Padding", 2);
							byteArrayThumb = aes.decodeByte(byteArrayThumb);
							
							ContentValues up = new ContentValues();
							up.put("image", byteArrayThumb);
							dba.updateAnyTable("Photos", 
									"_id=" + photoID, null, up);
							up = null;
						} catch (Exception e) {
							e.printStackTrace();
							bEndOk = false;
						}
					}
				}
				else if (type == 7) {
					// Contact rows hold "a|b|name SEP address". Only the two halves of the third
					// field are encrypted, so each half is decoded separately and the text is
					// reassembled.
					String[] tok = msg.split("\\|");
					String[] vcardh = tok[2].split(""+ContactUtils.SEP_LINE_SENDADDR);
					msg = tok[0]+"|"+tok[1];
					msg += "|"+ChatTools.decodeMsg(vcardh[0], secureKey)+ContactUtils.SEP_LINE_SENDADDR+ChatTools.decodeMsg(vcardh[1], secureKey);
				}
				else if (type == 2 ||
						type == 3 || type == 4) {	// filename
					// File rows hold "fileNum|time|name|size", and only the name is encrypted. For
					// example, "12|500|<enc>|2048" becomes "12|500|report.pdf|2048".
					String[] tok = msg.split("\\|");
					msg = tok[0]+"|"+tok[1];
					msg += "|"+ChatTools.decodeMsg(tok[2], secureKey)+"|"+tok[3];	
				}
				else {
					msg = ChatTools.decodeMsg(msg, secureKey);
				}

				// For photo rows msg is still the stored text, so they are written back unchanged
				// with encoded cleared.
				if (msg != null) {
					initialValues.put("data", msg);
					initialValues.put("encoded", 0);
					dba.updateChatMessage(_id, initialValues);
				} else
					bEndOk = false;
				
				c.moveToNext();
			}
			
			initialValues = null;
		}
		c.close();
		
		return bEndOk;
	}
	
	/**
	 * Handles one decoded server record and returns the id of the room it stored into, or -1 for
	 * records that were skipped, duplicates, or modes that set no room. Records pass the gate when
	 * the mode is "6" or the msgId is above the stored sync sequence. For a sequence of 500, msgId
	 * 499 goes to the base class and 501 is handled here. The method is synchronized, and the
	 * nested processMessage calls re-enter it on the same thread.
	 */
	public synchronized long parseResponse(String inmode, String outmode, Map resParams, ChatRoomInfo _roomInfo, String _msgID) {
		long msgId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_MSGID), 0L);
		NMConfiguration conf = NMConfiguration.getInstance(_context);
		long roomID;
		if ("6".equals(outmode) || conf.getSyncChatSEQ() < msgId) {	// room info or new message
			bRequeryJobNeeded = false;
			
			roomID = -1;
			ChatRoomInfo roomInfo = null;
			if (outmode != null && outmode.length() > 0) {
				// Text-like modes share one path: 12 stores type 5, 13 type 6, 14 type 10, 15 type
				// 20, 61 a timer label, and 0 a normal text with emoji and attachment number.
				if (outmode.equals("0") 
						|| outmode.equals("12") 
						|| outmode.equals("13") 
						|| outmode.equals("14")
						|| outmode.equals("15")
						|| outmode.equals("61")) {
					String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNUM));
					String roomType = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMTYPE));
					// PI3 carries seconds; multiplying by 1000 gives the millisecond createTime,
					// so 1000 becomes 1,000,000.
					long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000;

					int status = 0;
					boolean bActiveRoom = false;
					// A record for the room the caller passed in is stored with status 1 and takes
					// that room's active flag.
					if (_roomInfo != null && _roomInfo.getRoomNum().equals(roomNum)) {
						roomInfo = _roomInfo;
						roomID = _roomInfo.getID();
						bActiveRoom = roomInfo.bIsActive;
						status = 1;
					} 
					else {
						roomID = getRoomID(roomNum);
					}

					// The message is already stored, typically the user's own send coming back, so
					// it is only marked delivered and roomID is set to -1 so that nothing else is
					// done.
					if (roomID > 0 && MoimDBAdapter.getInstance(_context).isExistChatMsgId(roomID, msgId)) {
						// already stored: mark as sent
						setChatMessageSentByMsgId(roomID, msgId, reqDate);
						conf.setSyncChatSEQ(msgId);
						roomID = -1;
					} 
					else {
						String senderphone = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERPHONE));
						String message = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_MESSAGE));
						String sendername = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SNAME));
						String gpk = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_GPK));
						long senderuopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
						String inEmo = ProtocolTools.getStringValue(resParams, "inEmo");
						int isNew = ProtocolTools.getIntValue(resParams, "PI1", 0);
						long timerSet = ProtocolTools.getLongValue(resParams, "PI4", 0L);
						int isSecure = ProtocolTools.getIntValue(resParams, "PI5", 0);
						long attFileNum = ProtocolTools.getLongValue(resParams, "fileNum", 0L);
						long secKeyVer = ProtocolTools.getLongValue(resParams, "PL1", 0L);
						
						// An unknown sender is inserted as a member and checkJIIN is run for them.
						// In a 1:1 room, a record not flagged as new (PI1 0) marks the sender as
						// an unrelated inviter: always for a new member, and by the DB check for a
						// known one.
						boolean isUnrelatedUser = false;
						if (senderuopk != conf.getUOPK()) {
							MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
							if (dba.getMemberID(senderuopk, null) <= 0) {
								dba.insertMember(sendername, senderphone, 9, -1L, -1L, senderuopk, 2, 0L);
								JiinDataManager.getInstance(_context).checkJIIN(senderuopk, true);
								
								if (isNew == 0 && roomType.equals("0")) {
									isUnrelatedUser = true;
								}
							}
							else if (isNew == 0 && roomType.equals("0")) {
								isUnrelatedUser = dba.isUnrelatedChatInviter(senderuopk);
							}
						}
						
						// A missing 1:1 room is created locally from the sender alone. Any other
						// missing room is fetched from the server, processed as a mode 6 record,
						// and then reloaded. Secure rooms are never created on this path, so their
						// messages can end with no room.
						if (roomID == -1 && isSecure == 0) {
							if (roomType.equals("0")) {
								// Same "uopk;hexname" form that setChatMembersForUopk parses.
								String targetPks = senderuopk + ";" + ByteUtils.toHexString(sendername.getBytes());
								roomInfo = ChatRoomInfo.getChatRoomInfo(_context, roomNum, roomType, null, gpk, 0, false);
								roomInfo.timerSet = timerSet;
								setChatMembersForUopk(roomInfo, targetPks);
								roomID = makeChatRoom(roomInfo);
								roomInfo.setID(roomID);
								
								if (isUnrelatedUser) {
									MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
									dba.updateChatRoom(roomInfo.getID(), "spamInviteUopk", String.valueOf(senderuopk));
								}
							}
							else {
								ChatResponse res = ChatProtocolHelper.getRoomInfo(roomNum, getReadMsgIds(), true, false);
								if (res.isSuccess()) {
									processMessage(res, "6", inmode, _roomInfo, _msgID);
								}
								roomInfo = getRoomInfo(roomNum);
							}
						}

						// Falls back to the room open in the chat view, whose object may not be in
						// the DB yet.
						if (roomInfo == null) {
							if (ChatViewActivity.getInstance() != null) {
								ChatRoomInfo ri = ChatViewActivity.getInstance().getChatRoomInfo();
								if (ri != null && ri.getRoomNum().equals(roomNum)) {
									roomInfo = ri;
									bActiveRoom = roomInfo.bIsActive;
								}
							}
							if (roomInfo == null)
								roomInfo = getRoomInfo(roomNum);
						}
						
						if (roomInfo != null) {
							// Records not flagged as new get an unread count; flagged records are
							// stored as delivered.
							int urcnt = 0;
							if (isNew == 0)
								urcnt = getUnreadCountForUopk(roomInfo, roomType, senderuopk, bActiveRoom);
							else
								status = 1;

							ChatMessage mesg;
							if (outmode.equals("61")) {
								BaseMember bm = roomInfo.getMemberForUopk(senderuopk);
								mesg = insertTimerSetLabel(roomInfo, 
										senderuopk, senderphone, bm != null ? bm.getName() : sendername,
										msgId, reqDate, timerSet, isNew);
								setRoomTimerSet(roomInfo.getID(), timerSet);
							}
							else if (outmode.equals("14")) {
								mesg = new ChatMessage(
										senderuopk, senderphone, sendername, 
										message, "N", null, 10, 
										msgId, urcnt, reqDate);
								mesg.timerSet = timerSet;
								mesg.secKeyVer = secKeyVer; 
								
								if (senderuopk == conf.getUOPK()) 
									mesg.setOwnerID(0L);
								mesg.setID(addMessage(roomID, mesg, urcnt, status, isNew, bActiveRoom));
							}
							else if (outmode.equals("15")) {
								mesg = new ChatMessage(
										senderuopk, senderphone, sendername, 
										message, "N", null, 20, 
										msgId, urcnt, reqDate);
								mesg.timerSet = timerSet;
								mesg.secKeyVer = secKeyVer; 
								
								if (senderuopk == conf.getUOPK()) 
									mesg.setOwnerID(0L);
								mesg.setID(addMessage(roomID, mesg, urcnt, status, isNew, bActiveRoom));
							}
							else {
								int encoded = 0;
								
								// A secure message is decoded with the key of its version. If no
								// key exists or decoding fails, it is stored encoded and a key
								// request is made, at most once per room unless forced.
								if (roomInfo.isSecure == 1) {
									ChatRoomSecKeysItem chatRoomSecKeysItem = roomInfo.getSecKeyItem4Ver(_context, secKeyVer);
									if (chatRoomSecKeysItem != null && 
											chatRoomSecKeysItem.getSecretKey() != null) {
										String dec = ChatTools.decodeMsg(message, chatRoomSecKeysItem.getSecretKey());
										if (dec == null)
											encoded = 1;
										else
											message = dec;
									}
									else 
										encoded = 1;
								}
								
								if (encoded == 1) {
									checkChatRoomKeyRequested(roomNum, String.valueOf(secKeyVer), false);
								}
								
								if (outmode.equals("12")) {
									mesg = new ChatMessage(
											senderuopk, senderphone, sendername, 
											message, "N", null, 5,
											msgId, urcnt, reqDate);
								}
								else if (outmode.equals("13")) {
									mesg = new ChatMessage(
											senderuopk, senderphone, sendername, 
											message, "N", null, 6,
											msgId, urcnt, reqDate);
								}
								else {
									mesg = new ChatMessage(senderuopk,
											senderphone, sendername, 
											message,
											inEmo, msgId, urcnt, reqDate);
									mesg.attFileNum = attFileNum;
								}
								
								mesg.timerSet = timerSet;
								mesg.encoded = encoded;
								mesg.secKeyVer = secKeyVer; 
								
								if (senderuopk == conf.getUOPK())
									mesg.setOwnerID(0L);
								mesg.setID(addMessage(roomID, mesg, urcnt, status, isNew, bActiveRoom));
							}

							_recvlastMesg.put(roomID, mesg);
							if (isNew == 0)
								conf.setSyncChatSEQ(msgId);
							
							// The sender has evidently read everything up to their own message, so
							// "uopk;msgId%" is applied at once to lower the unread counts.
							if (senderuopk != conf.getUOPK()) {
								String readMsgIds = senderuopk + ";" + msgId + "%";
								setChatMessage4URCNTForUopk(roomInfo, readMsgIds); // 즉시 반영한다.
							}

							// In the active room the new message counts as read straight away, and
							// the job service is woken to report it; otherwise only the room list
							// refreshes.
							if (bActiveRoom) {
								addReadMsgIds(roomNum, msgId);
								if (MoimService.getInstance() != null)
									MoimService.getInstance().wakeUpJob();
							} 
							else if (ChatRoomListFragment.getInstance() != null) {
								ChatRoomListFragment.getInstance().refreshUI(3, "refreshData");
							}
						} 
						else if (isNew == 0) {
							conf.setSyncChatSEQ(msgId);
						}
					}
				}
				else if (outmode.equals("9")) {	// secure key requested by a member
					String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNUM));
					ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMTYPE));
					String gpk = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_GPK));
					String message = ProtocolTools.getStringValue(resParams, "PBX1");
					String senderphone = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERPHONE));
					long senderuopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					String sendername = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SNAME));
					int isNew = ProtocolTools.getIntValue(resParams, "PI1", 0);
					ProtocolTools.getLongValue(resParams, "PI3", 0L);
					ProtocolTools.getLongValue(resParams, "PI4", 0L);
					long reqSecKeyVer = ProtocolTools.getLongValue(resParams, "PL1", -1L);

					if (_roomInfo != null && _roomInfo.getRoomNum().equals(roomNum)) {
						Log.d(LOG_TAG, "###### parseResponse :_roomInfo.id=" + _roomInfo.getID());
						roomInfo = _roomInfo;
					} 
					else {
						roomInfo = getRoomInfo(roomNum);
					}

					if (roomInfo != null) {
						// The lookup is expected to fill bm with the member's stored key and
						// expiry, which are compared next.
						BaseMember bm = new BaseMember(senderphone, sendername);
						long memberID = MoimDBAdapter.getInstance(_context).getMemberID(senderuopk, bm);
						// the gpk field carries the key expiry of the requester
						long keyExpire = ToolTip.getLongValue(gpk);
						if (memberID > 0) {
							// A newer expiry from the request replaces the stored key and expiry;
							// otherwise the stored pair is used. With a stored expiry of 100, a
							// request carrying 200 updates the stored pair, while one carrying 50
							// sends with the stored key and expiry 100.
							if (bm._keyExpire < keyExpire) {
								ContentValues setValues = new ContentValues();
								if (message != null)
									setValues.put("secKey", message);
								else
									setValues.putNull("secKey");
								setValues.put("keyExpire", keyExpire);
								MoimDBAdapter.getInstance(_context).updateMember(memberID, setValues);
							}
							else {
								keyExpire = bm._keyExpire;
								message = bm._secureKey;
							}

							// A PL1 of -1, the default when absent, means no version was named, so
							// every room key is wrapped for the member and forwarded. A named
							// version forwards only that key. A null wrapped key is skipped.
							if (reqSecKeyVer == -1) {
								ArrayList<ChatRoomSecKeysItem> arrChatRoomSecKeys = ChatTools.getChatSecretKeysArrayList(_context, roomInfo.getID());
								if (arrChatRoomSecKeys != null && arrChatRoomSecKeys.size() > 0) {
									for (int i = 0; i < arrChatRoomSecKeys.size(); i++) {
										ChatRoomSecKeysItem chatRoomSecKeysItem = arrChatRoomSecKeys.get(i);
										String chatEncKey = RSATools.encodeChatKey4Member(message, keyExpire,
												chatRoomSecKeysItem.getSecretKey());
										if (chatEncKey != null) {
											ChatProtocolHelper.forwardSecureKey(roomNum, String.valueOf(senderuopk),
													chatEncKey, String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()),
													getReadMsgIds(), true, false);
										}
									}
								}
							}
							else if (reqSecKeyVer > -1) {
								ChatRoomSecKeysItem chatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(_context,
										-1L, roomInfo.getID(), reqSecKeyVer);
								if (chatRoomSecKeysItem != null) {
									String chatEncKey = RSATools.encodeChatKey4Member(message, keyExpire,
											chatRoomSecKeysItem.getSecretKey());
									if (chatEncKey != null) {
										ChatProtocolHelper.forwardSecureKey(roomNum, String.valueOf(senderuopk),
												chatEncKey, String.valueOf(chatRoomSecKeysItem.getSecretKeyVer()),
												getReadMsgIds(), true, false);
									}
								}
							}
						}
						else {
							JiinDataManager.getInstance(_context).checkJIIN(senderuopk, true);
						}
					}

					if (isNew == 0)
						conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("3") || outmode.equals("8")) {
					String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNUM));
					String roomType = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMTYPE));
					String gpk = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_GPK));
					long secKeyVer = 0;
					byte[] secureKey = null;
					String message;
					int isSecure;
					if (outmode.equals("8")) {
						secKeyVer = ProtocolTools.getLongValue(resParams, "PL1", 0L);
						message = ProtocolTools.getStringValue(resParams, "PBX1");
						isSecure = 1;
						secureKey = ChatTools.parseSecureKey(_context, message);
						if (secureKey == null || secureKey.length == 0) {
							if (!RSATools.isValidSecureKey(_context)) {
								PropertyUtil.getInstance(_context).setPropertyInt("sec.register", 0);
								RSATools.checkSecurKey(_context, true, null);
							}
							checkChatRoomKeyRequested(roomNum, String.valueOf(secKeyVer), false);
						}
					}
					else {
						message = ProtocolTools.getStringValue(resParams, "PS1");
						isSecure = ProtocolTools.getIntValue(resParams, "PI5", 0);
					}
					String roomName = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNAME));
					String targetPks = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_TARGETPKS));
					String senderphone = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERPHONE));
					long senderuopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					String sendername = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SNAME));
					int isNew = ProtocolTools.getIntValue(resParams, "PI1", 0);
					long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000;
					long timerSet = ProtocolTools.getLongValue(resParams, "PI4", 0L);

					if (_roomInfo != null && _roomInfo.getRoomNum().equals(roomNum)) {
						Log.d(LOG_TAG, "###### parseResponse :_roomInfo.id=" + _roomInfo.getID());
						roomInfo = _roomInfo;
					} 
					else {
						roomInfo = getRoomInfo(roomNum);
					}

					// An unknown room is created unless it is a secure invitation (mode 3 with PI5
					// 1). With a version above 0 the key is also stored as version 0: version 3
					// creates entries for versions 0 and 3 holding the same key.
					if (roomInfo == null) {
						if ((!outmode.equals("3") || isSecure != 1) && !outmode.equals("9")) {
							roomInfo = ChatRoomInfo.getChatRoomInfo(_context, roomNum, roomType, roomName, gpk, 0, false);
							roomInfo.timerSet = timerSet;
							roomInfo.isSecure = isSecure;
							ArrayList<ChatRoomSecKeysItem> arrChatRoomSecKeysItem = new ArrayList<ChatRoomSecKeysItem>();
							if (secKeyVer > 0) {
								arrChatRoomSecKeysItem.add(new ChatRoomSecKeysItem(-1L, roomInfo.getID(), 0L,
										secureKey, System.currentTimeMillis()));
							}
							arrChatRoomSecKeysItem.add(new ChatRoomSecKeysItem(-1L, roomInfo.getID(), secKeyVer,
									secureKey, System.currentTimeMillis()));
							roomInfo.setSecKeys(arrChatRoomSecKeysItem);
							setChatMembersForUopk(roomInfo, targetPks);
							roomID = makeChatRoom(roomInfo);
							roomInfo.setID(roomID);
							ChatTools.makeChatRoomThumb(_context, roomInfo);
						}
					}
					else {
						// A key for a known room is stored only if that version is missing or its
						// bytes differ. Stored messages of that version are then decrypted, and
						// the room leaves the requested set if all of them decoded.
						if (outmode.equals("8") && secureKey != null) {
							ChatRoomSecKeysItem preChatRoomSecKeysItem = ChatTools.getChatRoomSecretKeysItem(_context,
									-1L, roomInfo.getID(), secKeyVer);
							if (preChatRoomSecKeysItem == null
									|| !ByteUtils.equalsBytes(preChatRoomSecKeysItem.getSecretKey(), secureKey)) {
								if (secKeyVer > 0) {
									ChatTools.insertChatRoomSecKeysItem(_context,
											new ChatRoomSecKeysItem(-1L, roomInfo.getID(), 0L, secureKey,
													System.currentTimeMillis()));
								}
								ChatRoomSecKeysItem tempChatRoomSecKeysItem = new ChatRoomSecKeysItem(-1L,
										roomInfo.getID(), secKeyVer, secureKey, System.currentTimeMillis());
								ChatTools.insertChatRoomSecKeysItem(_context, tempChatRoomSecKeysItem);
								if (checkEncodedMsg(roomInfo.getID(), secureKey, secKeyVer))
									_secureKeyRequested.remove(roomNum);
							}
						}
						setChatMembersForUopk(roomInfo, targetPks);
						// && binds tighter than ||, so the name is regenerated when it is empty,
						// or when the room is not a group and has status 0.
						if (roomInfo.getRoomName() == null || roomInfo.getRoomName().length() == 0
								|| !roomType.equals("2") && roomInfo.getStatus() == 0) {
							roomInfo.setRoomName(ChatTools.getChatRoomName(roomInfo, _context));
							setRoomName(roomInfo.getID(), roomInfo.getRoomName(), 0);
						}
						ChatTools.makeChatRoomThumb(_context, roomInfo);
					}

					// An invitation is stored as a type 13 notice with no unread count.
					if (roomInfo != null && outmode.equals("3")) {
						ChatMessage mesg = new ChatMessage(senderuopk, senderphone, sendername, message, "N", null,
								13, msgId, 0, reqDate);
						mesg.setID(addMessage(roomInfo.getID(), mesg, 0, 1, isNew, false));
						_recvlastMesg.put(roomInfo.getID(), mesg);
						if (message != null) {
							try {
								MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
								boolean isUnrelatedUser = false;
								// The notice text holds entries "uopk;...%". If the user's UOPK is
								// among them, the sender is checked as an unrelated inviter and
								// recorded on the room. A split limit of 3 keeps the rest of each
								// entry intact. A non-numeric UOPK throws, and the exception is
								// printed and skipped.
								String[] tempMsg1 = message.split("%");
								for (int i = 0; i < tempMsg1.length; i++) {
									String[] tempMsg2 = tempMsg1[i].split(";", 3);
									if (conf.getUOPK() == Long.parseLong(tempMsg2[0])) {
										isUnrelatedUser = dba.isUnrelatedChatInviter(senderuopk);
										break;
									}
								}
								if (isUnrelatedUser) {
									dba.updateChatRoom(roomInfo.getID(), "spamInviteUopk",
											String.valueOf(senderuopk));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					if (isNew == 0)
						conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("2")) {	// a member left the room
					String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNUM));
					String senderphone =  ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERPHONE));
					String message = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_MESSAGE));
					String targetPks = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_TARGETPKS));
					long senderuopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					int isNew = ProtocolTools.getIntValue(resParams, "PI1", 0);
					String sendername = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SNAME));
					long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000;

					if (_roomInfo != null && _roomInfo.getRoomNum().equals(roomNum)) {
						roomInfo = _roomInfo;
					} 
					else {
						roomInfo = getRoomInfo(roomNum);
					}

					if (roomInfo != null) {
						// When the user is the one who left, the whole room is removed, together
						// with its shared groups when secure.
						if (senderuopk == conf.getUOPK()) { // 나에 의해
							removeRoom(roomInfo.getID(), ToolTip.getLongValue(roomNum), roomInfo.isSecure);
						} 
						else if (roomInfo.getRoomTypeInt() != 0) {
							roomInfo.isChangeTarget(targetPks);

							BaseMember bm = roomInfo.getMemberForUopk(senderuopk);
							// The notice starts with the member's name and puts the phone in
							// parentheses: with phone 555, " 555 left" becomes "<name> (555)
							// left". An unknown sender's name is just prefixed.
							if (bm != null)
								message = bm.getName() + message.replace(senderphone, "(" + senderphone + ")");
							else
								message = sendername + message;
							ChatMessage mesg = new ChatMessage(senderuopk, senderphone, sendername, message, "N", 
									null, 11,
									msgId, 0, reqDate);
							
							mesg.setID(addMessage(roomInfo.getID(), mesg, 0, 1, isNew, false));
							
							_recvlastMesg.put(roomInfo.getID(), mesg);
							removeChatMembersForUopk(roomInfo, senderuopk);
							if (!roomInfo.getRoomType().equals("2") && roomInfo.getStatus() == 0) {
								roomInfo.setRoomName(ChatTools.getChatRoomName(roomInfo, _context));
								setRoomName(roomInfo.getID(), roomInfo.getRoomName(), 0);
							}
							if (roomInfo.getRoomTypeInt() != 0) {
								ChatTools.makeChatRoomThumb(_context, roomInfo);
							}
							// Only when the caller passed a room object is the notice counted as
							// read and the sender's read position applied.
							if (_roomInfo != null) {
								addReadMsgIds(roomNum, msgId);
								String readMsgIds = senderuopk + ";" + msgId + "%";
								setChatMessage4URCNTForUopk(_roomInfo, readMsgIds);
							}
						}
					} 
					else {
						Log.d(LOG_TAG, "###### Three is no ROOM: so do nothing");
					}

					if (isNew == 0)
						conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("6")) {	// room info
					String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNUM));
					String roomType = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMTYPE));
					String roomName = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNAME));
					String gpk = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_GPK));
					String targetPks = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_TARGETPKS));
					long timerSet = ProtocolTools.getLongValue(resParams, "PI4", 0L);
					long lastTime = ProtocolTools.getLongValue(resParams, "PI3", 0L);
					
					if (_roomInfo != null && _roomInfo.getRoomNum().equals(roomNum)) {
						Log.d(LOG_TAG, "###### parseResponse :_roomInfo.id=" + _roomInfo.getID());
						roomInfo = _roomInfo;
					} 
					else {
						roomInfo = getRoomInfo(roomNum);	
					}
					
					// lastTime comes in seconds and is stored in milliseconds as the room's server
					// time. This mode never advances the sync sequence, so it can be replayed
					// through processMessage at any time.
					if (roomInfo == null) {
						roomInfo = ChatRoomInfo.getChatRoomInfo(_context, roomNum, roomType, roomName, gpk, 0, false);
						roomInfo.timerSet = timerSet;
						roomInfo.serverLastTime = lastTime * 1000;
						setChatMembersForUopk(roomInfo, targetPks);

						roomID = makeChatRoom(roomInfo);
						roomInfo.setID(roomID);
						
						if (!roomType.equals("0")){
							ChatTools.makeChatRoomThumb(_context, roomInfo);
						}
					}
					else{
						setChatMembersForUopk(roomInfo, targetPks);
					}
				}
				else if (outmode.equals("11")) {	// photo, file, vcard and location messages
					// Follows the text path, but secure rooms that are missing are created or
					// fetched too. The stored text is "fileNum|now|name|size", for example "7|<now
					// ms>|a.jpg|2048"; contact cards (kind 4) use "fileNum|now|name SEP text".
					String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNUM));
					long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000;

					int status = 0;
					boolean bInRoom = false;
					boolean bActiveRoom = false;
					if (_roomInfo != null
							&& _roomInfo.getRoomNum().equals(roomNum)) {
						roomInfo = _roomInfo;
						roomID = _roomInfo.getID();
						bInRoom = true;
						bActiveRoom = roomInfo.bIsActive;
						status = 1;
					} 
					else {
						roomID = getRoomID(roomNum);
					}

					if (roomID > 0 && MoimDBAdapter.getInstance(_context).isExistChatMsgId(roomID, msgId)) {
						setChatMessageSentByMsgId(roomID, msgId, reqDate);
						conf.setSyncChatSEQ(msgId);
						roomID = -1;
					} 
					else {
						long senderuopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
						String roomType = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMTYPE));
						String senderphone = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERPHONE));
						String sendername = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SNAME));
						String gpk = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_GPK));
						int fileKind = ProtocolTools.getIntValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILEKIND), 0);
						int fileNum = ProtocolTools.getIntValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILENUM), 0);
						String fileName = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILENAME));
						String msg = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_MESSAGE));
						int isNew = ProtocolTools.getIntValue(resParams, "PI1", 0);
						int fileSize = ProtocolTools.getIntValue(resParams, "PI2", 0);
						long timerSet = ProtocolTools.getLongValue(resParams, "PI4", 0L);
						long secKeyVer = ProtocolTools.getLongValue(resParams, "PL1", 0L);
						
						boolean isUnrelatedUser = false;
						if (senderuopk != conf.getUOPK()) {
							MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
							if (dba.getMemberID(senderuopk, null) <= 0) {
								dba.insertMember(sendername, senderphone, 9, -1L, -1L, senderuopk, 2, 0L);
								JiinDataManager.getInstance(_context).checkJIIN(senderuopk, true);
								
								if (isNew == 0 && roomType.equals("0")) {
									isUnrelatedUser = true;
								}
							}
							else if (isNew == 0 && roomType.equals("0")) {
								isUnrelatedUser = dba.isUnrelatedChatInviter(senderuopk);
							}
						}

						if (roomID == -1) {
							if (roomType.equals("0")) {
								String targetPks = senderuopk + ";"
										+ ByteUtils.toHexString(sendername.getBytes());
								roomInfo = ChatRoomInfo.getChatRoomInfo(_context, roomNum, roomType, null, gpk, 0, false);
								roomInfo.timerSet = timerSet;
								setChatMembersForUopk(roomInfo, targetPks);
								roomID = makeChatRoom(roomInfo);
								roomInfo.setID(roomID);
								
								if (isUnrelatedUser) {
									MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
									dba.updateChatRoom(roomInfo.getID(), "spamInviteUopk", String.valueOf(senderuopk));
								}
							} 			
							else {
								ChatResponse res = ChatProtocolHelper.getRoomInfo(roomNum, getReadMsgIds(), true, false);
								if (res.isSuccess())
									processMessage(res, "6", inmode, _roomInfo, _msgID);

								roomInfo = getRoomInfo(roomNum);
							}
						}

						if (roomInfo == null) {
							if (ChatViewActivity.getInstance() != null) {
								ChatRoomInfo ri = ChatViewActivity.getInstance().getChatRoomInfo();
								if (ri != null && ri.getRoomNum().equals(roomNum)) {
									roomInfo = ri;
									bInRoom = true;
									bActiveRoom = roomInfo.bIsActive;
								}
							}
							
							if (roomInfo == null)
								roomInfo = getRoomInfo(roomNum);
						}
						
						// Without a room the record is dropped, but the sequence still advances
						// for records not flagged as new.
						if (roomInfo == null) {
							if (isNew == 0)
								conf.setSyncChatSEQ(msgId);
							return roomID;
						}
						
						ChatMessage mesg = null;
						int urcnt = 0;
						if (isNew == 0)
							urcnt = getUnreadCountForUopk(roomInfo, roomType, senderuopk, bActiveRoom);
						else
							status = 1;
						
						int encoded = 0;
						ChatRoomSecKeysItem chatRoomSecKeysItem = roomInfo.getSecKeyItem4Ver(_context, secKeyVer);
						if (roomInfo.isSecure == 1) {
							if (chatRoomSecKeysItem != null && 
									chatRoomSecKeysItem.getSecretKey() != null) {
								String dec = ChatTools.decodeMsg(fileName, chatRoomSecKeysItem.getSecretKey());
								if (dec == null)
									encoded = 1;
								else
									fileName = dec;
							}
							else 
								encoded = 1;
						}
						
						String message;
						if (fileKind == 4) {
							if (roomInfo.isSecure == 1 && 
									chatRoomSecKeysItem != null && 
									chatRoomSecKeysItem.getSecretKey() != null) {
								msg = ChatTools.decodeMsg(msg, chatRoomSecKeysItem.getSecretKey());
							}
							message = fileNum + "|" + System.currentTimeMillis() + "|" + fileName + ContactUtils.SEP_LINE_SENDADDR + msg; 
						} 
						else {
							message = fileNum + "|" + System.currentTimeMillis() + "|"
									+ fileName + "|" + fileSize;
						}

						if (encoded == 1) {
							checkChatRoomKeyRequested(roomNum, String.valueOf(secKeyVer), false);
						}
						
						// A photo takes its thumbnail from the record when KEY_THUMBNAIL is 1: hex
						// THUMB is converted and, in secure rooms, decrypted, and a decryption
						// failure keeps the encrypted bytes. In a secure room without a thumbnail
						// the file is downloaded and a thumbnail is built from the saved copy at
						// the chat photo size.
						if (fileKind == 1) {
							byte[] byteArrayThumb = null;

							if (ProtocolTools.getIntValue(resParams, ChatResponse.getKey(ChatResponse.KEY_THUMBNAIL), 0) == 1) {
								byteArrayThumb = ProtocolTools.convertThumbImage(ByteUtils.toBytesFromHexString(ProtocolTools
											.getStringValue(resParams, "THUMB")));
								
								if (roomInfo.isSecure == 1 && chatRoomSecKeysItem != null && 
										chatRoomSecKeysItem.getSecretKey() != null) {
									try {
										AESCryptS aes = new AESCryptS(chatRoomSecKeysItem.getSecretKey());
										aes.init("AES/ECB/PKCS7Padding", 2);
										byteArrayThumb = aes.decodeByte(byteArrayThumb);
										aes = null;
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
							} 
							else if (roomInfo.isSecure == 1 && 
									chatRoomSecKeysItem != null && 
									chatRoomSecKeysItem.getSecretKey() != null) {
								// no thumbnail attached: fetch the file and build one
								AttachFileInfo atfInfo = new AttachFileInfo(msgId, 1, true, message);
								AttachFileFetcher aff = new AttachFileFetcher(_context, atfInfo, roomInfo.getRoomNum());
								
								try {
									InputStream is = aff.loadData(null);
									if (is != null) {
										// Only the saved file is used, so the stream is closed at
										// once.
										is.close();
										Resources res = _context.getResources(); 
										int _imgW = res.getDimensionPixelSize(R.dimen.photo_width_chat);
										int _imgH = res.getDimensionPixelSize(R.dimen.photo_height_chat);
										byteArrayThumb = ChatTools.makeAttachThumb(aff._savedFilePath, _imgW, _imgH);
									}
									aff = null;
								}
								catch (Exception e) { 
									e.printStackTrace();
								}
							}

							mesg = new ChatMessage(
									senderuopk, senderphone, sendername, 
									message, "N",
									byteArrayThumb, 1, msgId, urcnt, reqDate);
							mesg.timerSet = timerSet;
							mesg.encoded = encoded;
							mesg.secKeyVer = secKeyVer;
							long msgID = addMessage(roomID, mesg, urcnt, status, isNew, bActiveRoom); 
							mesg.setID(msgID);
						} 
						else if (fileKind == 2) {
							mesg = new ChatMessage(
									senderuopk, senderphone, sendername, 
									message, "N",
									null, 2, msgId, urcnt, reqDate);
							mesg.timerSet = timerSet;
							mesg.encoded = encoded;
							mesg.secKeyVer = secKeyVer;
							long msgID = addMessage(roomID, mesg, urcnt, status, isNew, bActiveRoom); 
							mesg.setID(msgID);
						}
						else if (fileKind != 3) {
							if (fileKind == 4) {
								mesg = new ChatMessage(
										senderuopk, senderphone, sendername, 
										message, "N",
										null, 7, msgId, urcnt, reqDate);
								mesg.timerSet = timerSet;
								mesg.encoded = encoded;
								mesg.secKeyVer = secKeyVer;
								long msgID = addMessage(roomID, mesg, urcnt, status, isNew, bActiveRoom); 
								mesg.setID(msgID);
							}
							else {
								mesg = new ChatMessage(
										senderuopk, senderphone, sendername, 
										message, "N",
										null, 4, msgId, urcnt, reqDate);
								mesg.timerSet = timerSet;
								mesg.encoded = encoded;
								mesg.secKeyVer = secKeyVer;
								long msgID = addMessage(roomID, mesg, urcnt, status, isNew, bActiveRoom); 
								mesg.setID(msgID);
							}
						}
						
						if (mesg != null)
							_recvlastMesg.put(roomID, mesg);
						if (isNew == 0)
							conf.setSyncChatSEQ(msgId);
						
						if (bActiveRoom) {
							addReadMsgIds(roomNum, msgId);
							if (MoimService.getInstance() != null)
								MoimService.getInstance().wakeUpJob();
						} 

						// bInRoom covers both the room passed in and the room open in the chat
						// view, so in either case the sender's read position is applied.
						if (bInRoom) {
							String readMsgIds = senderuopk+";"+msgId+"%";
							setChatMessage4URCNTForUopk(roomInfo, readMsgIds); // 즉시 반영한다.
						}
					}
				}
				else if (outmode.equals("4")) {	// server id for my sent message
					ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNUM));
					long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000;
					// A _msgID that is not a number leaves inid at -1, and that id is passed on to
					// setChatMessageId.
					if (_msgID != null) {
						long inid = -1;
						try {
							inid = Long.parseLong(_msgID);
						} catch (Exception e) {
						}
						setChatMessageId(inid, msgId, reqDate);
					}
				}
				else if (outmode.equals("22")) {	// read notice: start the timers of the read messages
					String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNUM));
					String message = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_MESSAGE));
					long senderuopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					int isNew = ProtocolTools.getIntValue(resParams, "PI1", 0);
					// Unlike the other modes, PI3 stays in seconds here.
					long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0L);

					if (_roomInfo != null && _roomInfo.getRoomNum().equals(roomNum)) {
						roomInfo = _roomInfo;
					} 
					else {
						roomInfo = getRoomInfo(roomNum);
					}

					if (roomInfo != null) {
						StringBuilder qryB = new StringBuilder();
						StringBuilder readMsgB = new StringBuilder();
						String[] msgids = message.split("%");
						for (int i = 0; i < msgids.length; i++) {
							if (i > 0)
								qryB.append(",");
							qryB.append(msgids[i]);
							readMsgB.append(senderuopk).append(";").append(msgids[i]).append("%");
						}
						// only numeric id lists go into the statement
						if (qryB.toString().matches("-?\\d+(,-?\\d+)*")) {
							StringBuilder qry = new StringBuilder();
							// Each listed message starts its timer at the read time if it was
							// created before it, and at its own creation second otherwise. With
							// reqDate 2000, a row created at 1,500,000 ms gets 2000 and a row
							// created at 2,500,000 ms gets 2500.
							qry.append("UPDATE ").append("Chat").append(" SET ").append("timerSetSTime")
								.append(" = CASE WHEN ").append("createTime").append("<")
								.append(1000 * reqDate).append(" THEN ").append(reqDate).append(" ELSE ")
								.append("createTime").append("/1000").append(" END WHERE ").append("roomID")
								.append("=").append(roomInfo.getID()).append(" AND ").append("msgID")
								.append(" IN (").append(qryB.toString()).append(")");
							MoimDBAdapter.getInstance(_context).getDatabase().execSQL(qry.toString());
						}
						setChatMessage4URCNTForUopk(roomInfo, readMsgB.toString());
					}

					if (isNew == 0)
						conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("60")) {	// delete messages
					String roomNum = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_ROOMNUM));
					String message = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_MESSAGE));
					ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					int isNew = ProtocolTools.getIntValue(resParams, "PI1", 0);

					if (_roomInfo != null && _roomInfo.getRoomNum().equals(roomNum)) {
						roomInfo = _roomInfo;
					} 
					else {
						roomInfo = getRoomInfo(roomNum);	
					}

					if (roomInfo != null) {
						// The trailing "%" is dropped and the rest turned into commas: "5%6%"
						// becomes "5,6".
						if (message.charAt(message.length()-1) == '%')
							message = message.substring(0, message.length()-1);
						
						message = message.replaceAll("%", ",");
						// only numeric id lists go into the statement
						if (message.matches("-?\\d+(,-?\\d+)*")) {
							String delW = "roomID="+roomInfo.getID()+
										" AND msgID IN ("+message+")";
							MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
							dba.deleteAnyTable("Chat", delW, null);
						}
					} 
					if (isNew == 0)
						conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("112")) {
					long sg_seq = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SGSEQ), 0L);
					String targetPks = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_TARGETPKS));
					MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
					// Group members are rebuilt from targetPks; history is updated only when the
					// group exists locally.
					long gid = setTargetSharedGroup(sg_seq, targetPks, dba);
					if (gid > 0)
						dba.delSHistoryBySGroupMembersUpdate(gid);
				}
				else if (outmode.equals("113")) {
					long sg_seq = ProtocolTools.getLongValue(resParams, "PL1", 0L);
					MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
					long gid = dba.getSGroupID(sg_seq, -1);
					// The group is only flagged as deleted while getCountSHJob(80, gid) reports
					// pending work; otherwise the row is removed.
					if (dba.getCountSHJob(80, gid) > 0) {
						ContentValues upValues = new ContentValues();
						upValues.put("deleted", 1);
						dba.updateAnyTable("SGroup", "_id=" + gid, null, upValues);
					}
					else {
						dba.deleteSGroup(gid);
					}
					conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("114")) {
					// Stores the linked board numbers on the shared group; mode 121 does the same
					// without advancing the sequence.
					long sg_seq = ProtocolTools.getLongValue(resParams, "PL1", 0L);
					long bno = ProtocolTools.getLongValue(resParams, "PL2", 0L);
					long rebno = ProtocolTools.getLongValue(resParams, "PL3", 0L);
					MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
					long gid = dba.getSGroupID(sg_seq, 0);
					ContentValues upV = new ContentValues();
					upV.put("linkBno", bno);
					upV.put("linkReBno", rebno);
					dba.updateAnyTable("SGroup", "_id=" + gid, null, upV);
					conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("121")) {
					long sg_seq = ProtocolTools.getLongValue(resParams, "PL1", 0L);
					long bno = ProtocolTools.getLongValue(resParams, "PL2", 0L);
					long rebno = ProtocolTools.getLongValue(resParams, "PL3", 0L);
					MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
					long gid = dba.getSGroupID(sg_seq, 0);
					ContentValues upV = new ContentValues();
					upV.put("linkBno", bno);
					upV.put("linkReBno", rebno);
					dba.updateAnyTable("SGroup", "_id=" + gid, null, upV);
				}
				else if (outmode.equals("153")) {	// shared file request
					long suopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					long sudpk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUDPK), 0L);
					String sphone = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERPHONE));
					long sgseq = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SGSEQ), 0L);
					long fileId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILEID), 0L);
					long fileUId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILEUID), 0L);
					String fileName = ProtocolTools.getStringValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILENAME));
					long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000;
					int alternateProfileCode = ProtocolTools.getIntValue(resParams, "PI4", -1);
					String readFilePath = MoimDBAdapter.getInstance(_context).getSFilePathByUID(fileUId);
					if (readFilePath != null) {
						File file = new File(readFilePath);
						if (file.exists())
							fileName = file.getName();
					}
					int checkV = FileDataManager.getInstance(_context).isValidRequest(suopk, sgseq, fileUId);
					boolean bError = false;
					// A check result of 0 means the request is valid. With automatic upload on,
					// the request is accepted with the failed punch ids ("fileId;<ids><code>%")
					// and recorded, and the requery flag is set. Otherwise it is recorded with
					// status -2 and the user is notified; the notification opens the file list in
					// mode 3.
					if (checkV == 0) {
						if (conf.getSFileUpAuto() == 1) {
							bRequeryJobNeeded = true;
							String failedInfo = String.valueOf(fileId) + ";"
									+ PresenceManager.getInstance(_context).getFailedPunchIDs(sudpk)
									+ alternateProfileCode + "%";
							if (ChatProtocolHelper.requestAcceptSharedFile(failedInfo, true, false).isSuccess()) {
								FileDataManager.getInstance(_context).recvRequestSFile(suopk, sudpk, sphone, sgseq,
										fileId, fileUId, fileName, reqDate, 0, alternateProfileCode);
							}
							else {
								bError = true;
							}
						}
						else {
							FileDataManager.getInstance(_context).recvRequestSFile(suopk, sudpk, sphone, sgseq,
									fileId, fileUId, fileName, reqDate, -2, alternateProfileCode);
							Intent it = new Intent(NeMoimActivity.getContext(), FileListViewActivity.class);
							it.setFlags(134217728);
							it.putExtra("flvMode", 3);
							it.putExtra("ownerUopk", conf.getUOPK());
							it.putExtra("ownerName", conf.getUserName());
							int notiID = AndroidTools.getSharedFileID(fileId);
							String ownerName = MoimDBAdapter.getInstance(_context).getCachedName(suopk, null);
							if (ownerName == null)
								ownerName = sphone;
							// A profile code replaces the owner name: 1 shows the user's own
							// label, 5 a friend label, 55 a friend-of-friend label, and any other
							// code the anonymous label. With -1 the cached name, or else the
							// phone, is kept.
							if (alternateProfileCode != -1) {
								switch (alternateProfileCode) {
									case 1:
										ownerName = _context.getString(R.string.lb_common_me);
										break;
									case 5:
										ownerName = _context.getString(R.string.lb_alternate_profile_name_friend);
										break;
									case 55:
										ownerName = _context.getString(R.string.lb_alternate_profile_name_friend_of_friend);
										break;
									default:
										ownerName = _context.getString(R.string.lb_alternate_profile_name_anonymous);
										break;
								}
							}
							String tempMsg = String.format(_context.getString(R.string.msg_cendm_cdm_sharedfile_request),
									ownerName, fileName);
							AndroidTools.showNotify(_context, notiID, "C", Integer.toString(notiID), it,
									_context.getString(R.string.lb_common_sharedfile_noti), tempMsg, true);
						}
						PropertyUtil.getInstance(_context).setPropertyInt("rc.upload", 0);
					}
					else if (checkV == 1) {
						String jobdata = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_RECVMSG, true).toParamString();
						MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
						dba.addJob(ChatRequest.IMODE_CHAT_RECVMSG, 0, 4, jobdata);
						String rejectInfos = "0;" + fileId + ";" + fileUId + ";" + sudpk + "%";
						int nSHJob = dba.getCountSHJob(99, sudpk);
						int nAskedSHJob = dba.getCountSHJob(97, sudpk);
						String noRelatedUser = "";
						if (nSHJob == 0 && nAskedSHJob == 0)
							noRelatedUser = sudpk + "%";
						if (!ChatProtocolHelper.requestDenySharedFile(rejectInfos, noRelatedUser, true, false).isSuccess())
							bError = true;
					}
					else {
						String jobdata = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_RECVMSG, true).toParamString();
						MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
						dba.addJob(ChatRequest.IMODE_CHAT_RECVMSG, 0, 4, jobdata);
						String rejectInfos = "1;" + fileId + ";" + fileUId + ";" + sudpk + "%";
						int nSHJob = dba.getCountSHJob(99, sudpk);
						int nAskedSHJob = dba.getCountSHJob(97, sudpk);
						String noRelatedUser = "";
						if (nSHJob == 0 && nAskedSHJob == 0)
							noRelatedUser = sudpk + "%";
						if (!ChatProtocolHelper.requestDenySharedFile(rejectInfos, noRelatedUser, true, false).isSuccess())
							bError = true;
					}
					// On a failed server call the sequence stays put, so the record is delivered
					// again.
					if (!bError)
						conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("154")) {
					ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					long sudpk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUDPK), 0L);
					long fileId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILEID), 0L);
					ProtocolTools.getLongValue(resParams, "PI3", 0L);
					// Stops any running transfer for the device, sets the request to status 9, and
					// drops relay work when no jobs counted under 99 or 97 remain.
					PunchClient _punchC = PunchClient.getInstance(null);
					if (_punchC != null)
						_punchC.halt(sudpk, fileId);
					FileDataManager.getInstance(_context).setRequestSFileStatus(sudpk, fileId, 9);
					MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
					int nSHJob = dba.getCountSHJob(99, sudpk);
					int nAskedSHJob = dba.getCountSHJob(97, sudpk);
					if (nSHJob == 0 && nAskedSHJob == 0)
						dba.deleteRelayRequestWork(sudpk);
					conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("156")) {
					long fileId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILEID), 0L);
					ProtocolTools.getStringValue(resParams, "PS1");
					String shareLinker = ProtocolTools.getStringValue(resParams, "PS2");
					ProtocolTools.getLongValue(resParams, "PI3", 0L);
					FileDataManager.getInstance(_context).acceptRequestDownloadSFile(fileId, shareLinker);
					conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("158")) {
					ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					long sudpk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUDPK), 0L);
					long fileId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILEID), 0L);
					ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILEUID), 0L);
					ProtocolTools.getLongValue(resParams, "PI3", 0L);
					FileDataManager.getInstance(_context).setRequestSFileStatus(sudpk, fileId, 10);
					PunchClient _punchC = PunchClient.getInstance(null);
					if (_punchC != null)
						_punchC.halt(sudpk, fileId);
					MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
					int nSHJob = dba.getCountSHJob(99, sudpk);
					int nAskedSHJob = dba.getCountSHJob(97, sudpk);
					if (nSHJob == 0 && nAskedSHJob == 0)
						dba.deleteRelayRequestWork(sudpk);
					conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("159")) {
					ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					long sudpk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUDPK), 0L);
					long fileId = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILEID), 0L);
					ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_FILEUID), 0L);
					ProtocolTools.getLongValue(resParams, "PI3", 0L);
					FileDataManager.getInstance(_context).setRequestSFileStatus(sudpk, fileId, 6);
					conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("160")) {
					long fileId = ProtocolTools.getLongValue(resParams, "PL1", 0L);
					ProtocolTools.getStringValue(resParams, "PS1");
					String shareLinker = ProtocolTools.getStringValue(resParams, "PS2");
					FileDataManager.getInstance(_context).setDownloadSFLinker(fileId, shareLinker);
				}
				else if (outmode.equals("162")) {
					long fileId = ProtocolTools.getLongValue(resParams, "PL1", 0L);
					long fileUId = ProtocolTools.getLongValue(resParams, "PL2", 0L);
					long suopk = ProtocolTools.getLongValue(resParams, "PL3", 0L);
					long sudpk = ProtocolTools.getLongValue(resParams, "PL4", 0L);
					long filesize = ProtocolTools.getLongValue(resParams, "PL5", 0L);
					int ftype = ProtocolTools.getIntValue(resParams, "PI4", 0);
					String sphone = ProtocolTools.getStringValue(resParams, "PS1");
					String fileName = ProtocolTools.getStringValue(resParams, "PSX1");
					long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000;
					boolean bREAD_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(_context,
							"android.permission.READ_EXTERNAL_STORAGE");
					boolean bWRITE_EXTERNAL_STORAGE = AppPermissionUtil.checkSelfPermission(_context,
							"android.permission.WRITE_EXTERNAL_STORAGE");
					// Both storage permissions are needed. The file is requested only when the
					// shared-file directory has room for filesize; otherwise the user is told
					// there is not enough space. The sequence advances either way.
					if (bREAD_EXTERNAL_STORAGE && bWRITE_EXTERNAL_STORAGE) {
						if (StorageUtils.checkAvailableStorage(NMConfiguration.getInstance(_context).getNearFileSFDirPath())
								&& filesize < StorageUtils.getAvailableStorage(NMConfiguration.getInstance(_context)
										.getNearFileSFDirPath())) {
							if (ChatProtocolHelper.requestSharedFile(String.valueOf(fileId), "-1", true, false).isSuccess()) {
								FileItem fitem = new FileItem(fileId, fileUId, suopk, sudpk, sphone, ftype,
										fileName, filesize, reqDate, -1, 'N');
								FileDataManager.getInstance(_context).requestSFile(1, fitem);
							}
						}
						else {
							AndroidTools.showNotify(_context, (int) fileId, "C", String.valueOf(fileId),
									new Intent(), _context.getString(R.string.lb_common_sharedfile_noti),
									_context.getString(R.string.msg_common_savespace_noenough_follow), true);
						}
					}
					conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("170")) {
					long suopk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUOPK), 0L);
					long sudpk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUDPK), 0L);
					ProtocolTools.getLongValue(resParams, "PI3", 0L);
					FileDataManager.getInstance(_context).setNoSharedRelateUser(suopk, sudpk);
					conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("171")) {
					long sudpk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUDPK), 0L);
					long reqDate = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000;
					int nShareJob = 0;
					Cursor c = MoimDBAdapter.getInstance(_context).getFIFOSHistory(10, -1L, null, true);
					if (c != null) {
						nShareJob = c.getCount();
						c.close();
					}
					// Pending share history sends a login command to the service. For another
					// device with no jobs counted under 99, the unrelated-user notice is sent with
					// "1" when jobs counted under 97 exist.
					if (nShareJob > 0) {
						MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN),
								"171", String.valueOf(sudpk), String.valueOf(reqDate));
					}
					if (conf.getUDPK() != sudpk) {
						int nSHJob = MoimDBAdapter.getInstance(_context).getCountSHJob(99, sudpk);
						int nDNJob_asked = MoimDBAdapter.getInstance(_context).getCountSHJob(97, sudpk);
						if (nSHJob == 0) {
							ChatProtocolHelper.setNoRelateUser(Long.toString(sudpk),
									nDNJob_asked > 0 ? "1" : "0", true, false);
						}
					}
					// Records arriving in answer to a previous-message request do not move the
					// sequence.
					if (!inmode.equals(String.valueOf(ChatRequest.IMODE_CHAT_GETPREVMSG)))
						conf.setSyncChatSEQ(msgId);
				}
				else if (outmode.equals("181")) {	// relay server assigned
					long targetudpk = ProtocolTools.getLongValue(resParams, ChatResponse.getKey(ChatResponse.KEY_SENDERUDPK), 0L);
					long reqTime = ProtocolTools.getLongValue(resParams, "PI3", 0L) * 1000;
					String serverIp = ProtocolTools.getStringValue(resParams, "PSX1");
					int serverPort = ProtocolTools.getIntValue(resParams, "PI1", 0);
					String passwd = ProtocolTools.getStringValue(resParams, "PSX2");
					// Relay details older than five minutes are ignored: a request at 1,000,000 ms
					// seen at 1,250,000 ms is 250,000 ms old and still used.
					if (System.currentTimeMillis() - reqTime < 300000L) {
						NMConfiguration.getInstance(_context).setPunchState(PunchStatus.RelayReady);
						PunchClient pc = PunchClient.getInstance(_context);
						// The relay is started and its details stored only when the waiting relay
						// job for the target shuts down successfully.
						if (pc.shutdownWaitRelayJob(targetudpk, passwd, false, serverIp, serverPort)) {
							ContentValues setParams = new ContentValues();
							setParams.put("serverIp", serverIp);
							setParams.put("serverPort", serverPort);
							setParams.put("serverKey", passwd);
							setParams.put("lastStatus", 1);
							setParams.put("regTime", reqTime);
							setParams.put("lastWTime", System.currentTimeMillis());
							MoimDBAdapter.getInstance(_context).updateRelayRequestWork(targetudpk, setParams);
							pc.startRelay(targetudpk, serverIp, serverPort, passwd, reqTime);
							if (MoimService.getInstance() != null)
								MoimService.getInstance().wakeUpJob(-90, 0L);
						}
					}
					if (!inmode.equals(String.valueOf(ChatRequest.IMODE_CHAT_GETPREVMSG)))
						conf.setSyncChatSEQ(msgId);
				}
				else {
					super.parseResponse(inmode, outmode, resParams);	
				}
			}
		} 
		else {
			// Records at or below the sync sequence are passed on as they are, and no room id is
			// reported.
			super.parseResponse(inmode, outmode, resParams);
			roomID = -1;
		}

		return roomID;
	}

	/**
	 * Parses only the parameter maps whose output mode equals defOutMode; the others in the same
	 * response are skipped.
	 */
	public void processMessage(ChatResponse _res, String defOutMode, String inmode, ChatRoomInfo _roomInfo, String _msgID) {
		String om;

		int szMsg = _res.getSizeOfParams();
		for (int i = 0; i < szMsg; i++) {
			Map pMap1 = _res.getParamMap(i);
			om = (String) pMap1.get(ChatResponse.KEY_OUTPUTMODE);

			if (om.equals(defOutMode)) {
				parseResponse(inmode, om, pMap1, _roomInfo, _msgID);
			}
		}
	}

	/**
	 * Keeps only the highest read id per room. With 40 stored, 38 is ignored and 45 replaces it.
	 * Each change is also written to the room's lastReadMsgId at once, so it survives a restart
	 * before being reported.
	 */
	public void addReadMsgIds(String roomNum, long msgId) {
		synchronized (_msgReadIds) {
			boolean bUpdate = false;
			long lroomnum = ToolTip.getLongValue(roomNum); 
			if (_msgReadIds.containsKey(lroomnum)) {
				long previd = _msgReadIds.get(lroomnum);
				if (msgId > previd) {
					_msgReadIds.put(ToolTip.getLongValue(roomNum), msgId);
					bUpdate = true;
				}
			} 
			else {
				_msgReadIds.put(ToolTip.getLongValue(roomNum), msgId);
				bUpdate = true;
			}
		
			if (bUpdate)
				updateChatRoomReadMsg(roomNum, msgId, false);	// 읽은 순간 바로 반영
		}
	}

	public boolean hasReadMsgIds() {
		return _msgReadIds.size() > 0;
	}
	
	public String getReadMsgIds() {
		return getReadMsgIds(true);
	}
	
	/**
	 * Produces "roomNum;msgId%" entries in the table's enumeration order, so {101:45, 102:7}
	 * yields "101;45%102;7%" in some order. With remove set, the table is cleared; ids whose
	 * report never arrives are restored by initReadMsgIds, since their sentReadMsgId stays below
	 * lastReadMsgId.
	 */
	public String getReadMsgIds(boolean remove) {
		String msgids = "";
		Long keyIter;
		Long msgid;
		synchronized (_msgReadIds) {
			Enumeration< Long> keys = _msgReadIds.keys();
			while (keys.hasMoreElements()) {
				keyIter = keys.nextElement();
				long roomNum = keyIter;
				msgid = _msgReadIds.get(keyIter);
				msgids = msgids + roomNum+";"+msgid+"%";
			}

			if (remove)
				_msgReadIds.clear();
		}

		return msgids;
	}

	/**
	 * Called with a string from getReadMsgIds once it has been reported. It records each entry as
	 * sent, and entries that do not have exactly two fields are skipped.
	 */
	public void commitReadMsgIds(String msgids) { // roomNum;msgId%
		String[] msgtok = msgids.split("%");
		String[] rnumids;

		for (int i = 0; i < msgtok.length; i++) {
			rnumids = msgtok[i].split(";");
			
			if(rnumids.length == 2)
				updateChatRoomReadMsg(rnumids[0], ToolTip.getLongValue(rnumids[1]), true);
		}
	}

	/**
	 * Reloads rooms whose last read id was never confirmed as sent, so they are reported again.
	 */
	public void initReadMsgIds() {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);

		StringBuilder sbQry = new StringBuilder();
		sbQry.append("SELECT ").append("roomNum")
			.append(",").append("lastReadMsgId")
			.append(" FROM ").append("ChatRoom")
			.append(" WHERE ").append("sentReadMsgId")
			.append("<").append("lastReadMsgId");

		Cursor c = dba.queryAnyTable(sbQry.toString(), null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				_msgReadIds.put(c.getLong(0), c.getLong(1));
				c.moveToNext();
			}
		}
		c.close();
	}

	/**
	 * Writes either the read position or the confirmed-sent position with the cached statements,
	 * each inside its own non-exclusive transaction. Returns true when a room row was changed.
	 */
	public boolean updateChatRoomReadMsg(String roomNum, long msgid, boolean bSent) {
		int nRet;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		
		if (_stmt4LastReadMsgId == null) {
			String sql = "UPDATE ChatRoom SET lastReadMsgId=? WHERE roomNum=?";
			_stmt4LastReadMsgId = dba.getDatabase().compileStatement(sql);
		}

		if (_stmt4SentReadMsgId == null) {
			String sql = "UPDATE ChatRoom SET sentReadMsgId=? WHERE roomNum=?";
			_stmt4SentReadMsgId = dba.getDatabase().compileStatement(sql);
		}

		dba.getDatabase().beginTransactionNonExclusive();
		if (bSent) {
			_stmt4SentReadMsgId.bindLong(1, msgid);
			_stmt4SentReadMsgId.bindString(2, roomNum);
			nRet = _stmt4SentReadMsgId.executeUpdateDelete();
			_stmt4SentReadMsgId.clearBindings();
		}
		else {
			_stmt4LastReadMsgId.bindLong(1, msgid);
			_stmt4LastReadMsgId.bindString(2, roomNum);
			nRet = _stmt4LastReadMsgId.executeUpdateDelete();
			_stmt4LastReadMsgId.clearBindings();
		}
		
		dba.getDatabase().setTransactionSuccessful();
		dba.getDatabase().endTransaction();

		return nRet <= 0 ? false:true;
	}
	
	/**
	 * Returns null when no member row exists. The row is read without moveToFirst, so fetchMember
	 * must return a cursor already on its row.
	 */
	public BaseMember getMember(long memId) {
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		Cursor c = dba.fetchMember(memId, false);
		BaseMember bm = null;
		
		if (c.getCount() > 0) {
			bm = new BaseMember(c.getLong(c.getColumnIndex("_id")), 
					c.getString(c.getColumnIndex("phone")),
					c.getString(c.getColumnIndex("name")),
					c.getString(c.getColumnIndex("uopk")),
					c.getInt(c.getColumnIndex("status")));

			int pidx = c.getColumnIndex("photoID");
			if (c.isNull(pidx) == false) {
				long photoId = c.getLong(pidx);
				if (photoId > 0) {
					byte[] blob = dba.getPhoto(photoId, "9");
					if (blob != null) {
						Bitmap bmp = ImageUtils.SafeDecodeBitmapArray(blob, 100, 100); // W,H
						bm.setPhoto(bmp);
					}
				}
			}
			bm._keyExpire = c.getLong(c.getColumnIndex("keyExpire"));
			bm._secureKey = c.getString(c.getColumnIndex("secKey"));
		}
		c.close();
		
		return bm;
	}

	/**
	 * Goes through BaseMemberCache.get, so a miss loads the member from the DB; null comes back
	 * only when no member exists.
	 */
	public BaseMember getCache(long memId) {
		SoftReference<BaseMember> sr = _cacheMembers.get(memId);
		return sr != null ? sr.get() : null;
	}

	public void putCache(BaseMember bm) {
		_cacheMembers.put(bm.getId(), new SoftReference<BaseMember>(bm));
	}

	/**
	 * 1:1 rooms count 0 while the user is in the room and 1 otherwise. Other rooms use the member
	 * count or, with no room, the number of "%" entries minus one, and never less than 1. "a%b%c%"
	 * splits into three entries, since trailing empties are dropped, giving 2.
	 */
	public int getUnreadCount(ChatRoomInfo roomInfo, String roomType, 
			String targetphones, boolean bInRoom) {
		
		int urcnt = 0;

		if (roomType.equals("0")) {
			if (bInRoom) // 채팅방 들어와 있으면 더이상 읽지 않은 메시지 아님.
				urcnt = 0;
			else
				urcnt = 1;
		}
		else {
			if (roomInfo != null)
				urcnt = roomInfo.getCountofChatMembers();
			else {
				String[] targets = targetphones.split("%");
				urcnt = targets.length - 1;
				if (urcnt > 0 && targets[urcnt - 1].length() < 0) {
					urcnt--;
				}
			}
			
			if ( urcnt == 0 ) {
				urcnt = 1;
			}
		}

		return urcnt;
	}

	/**
	 * Same rule as getUnreadCount without a target list; a group room with no room object counts
	 * 1.
	 */
	public int getUnreadCountForUopk(ChatRoomInfo roomInfo, String roomType, long senderUopk, boolean bInRoom) {
		int urcnt = 1;

		if (roomType.equals("0")) {
			if (bInRoom) // 채팅방 들어와 있으면 더이상 읽지 않은 메시지 아님.
				urcnt = 0;
			else
				urcnt = 1;
		} 
		else {
			if (roomInfo != null)
				urcnt = roomInfo.getCountofChatMembers();

			if (urcnt == 0) {
				urcnt = 1;
			}
		}

		return urcnt;
	}

	/**
	 * Rebuilds a shared group's members from "kind;value%" entries, but only when the group
	 * exists. Kind "0" sets the group type to -1 and kind "3" sets it to 3, each ending the loop;
	 * kind "1" and kind "2" add a member with the flag true or false. "1;11%2;22%" adds two
	 * members. Returns the group id.
	 */
	public long setTargetSharedGroup(long sgseq, String targetPks, MoimDBAdapter dba) {
		String[] tokens;
		String[] itok;

		long gid = dba.getSGroupID(sgseq, -1);
		if (gid > 0) {
			dba.delSGroupMembers(gid);

			tokens = targetPks.split("%");
			for (int i = 0; i < tokens.length; i++) {

				if (tokens[i].length() > 0) {
					itok = tokens[i].split(";");

					if (itok != null && itok.length > 0) {
						if (itok[0].equals("0")) {
							ContentValues initialValues = new ContentValues();
							initialValues.put("type", -1);
							dba.updateAnyTable("SGroup", "_id=" + gid, null, initialValues);
							break;
						} 
						else if (itok[0].equals("3")) {
							ContentValues initialValues = new ContentValues();
							initialValues.put("type", 3);
							dba.updateAnyTable("SGroup", "_id=" + gid, null, initialValues);
							break;
						} 
						else if (itok.length > 1) {
							if (itok[0].equals("1")) { // uopks
								dba.addSGroupMember(gid, ToolTip.getLongValue(itok[1]), true);
							} 
							else if (itok[0].equals("2")) {
								dba.addSGroupMember(gid, ToolTip.getLongValue(itok[1]), false);
							}
						}
					}
				}
			}
		}
		
		return gid;
	}
	
	/**
	 * Server message ids reserved by isExistMessage until addMessage releases them, so two threads
	 * cannot both insert the same message.
	 */
	ArrayList<Long> _syncLockMessageInsertUpdate = new ArrayList<Long>();
	/**
	 * Returns true when the id is reserved or already stored. Otherwise it reserves the id and
	 * returns false, and the caller must then store the message through addMessage, whose release
	 * frees the reservation.
	 */
	public boolean isExistMessage(long roomID, long msgID) {
		synchronized (_syncLockMessageInsertUpdate) {
			
			if (_syncLockMessageInsertUpdate.contains(msgID)) {
				return true;
			}
			else {
				MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
				if (!dba.isExistChatMsgId(roomID, msgID)) {
					_syncLockMessageInsertUpdate.add(msgID);
					return false;
				} 
			}
			
		}
		return true;
	}
	
	public void releaseSyncLockMessageInsertUpdate(long msgID) {
		synchronized (_syncLockMessageInsertUpdate) {
			// Long.valueOf selects remove(Object); a bare long would widen to no remove(int) and
			// would not compile, while an int index would remove by position.
			_syncLockMessageInsertUpdate.remove(Long.valueOf(msgID));
		}
	}
	
	/**
	 * Requests a room key for version secKeyVer, sending the user's public key and its expiry. A
	 * user-forced request is queued as job 107 and marked at once. An automatic request is sent
	 * right away and marked only if it succeeds, so a failed attempt is retried on the next
	 * encoded message.
	 */
	public void checkChatRoomKeyRequested(String roomNum, String secKeyVer, boolean bForceByUser) {
		if (bForceByUser || !_secureKeyRequested.contains(roomNum)) {
			String pubKey = PropertyUtil.getInstance(_context)
					.getProperty("sec.pubkey");
			ChatResponse res;
							
			String keyExpire = String.valueOf(PropertyUtil.getInstance(_context)
					.getPropertyLong("sec.expire", 0));
			if (bForceByUser) {	// by user
				ChatRequest req = ChatProtocolHelper.getRequest(ChatRequest.IMODE_CHAT_REQUESTSECKEY, true);
				req.setParam(ChatRequest.KEY_ROOMNUM, roomNum);
				req.setParam("PBX1", pubKey);
				req.setParam("PL1", keyExpire);
				req.setParam("PL2", secKeyVer);
				String jobdata = req.toParamString();
				MoimDBAdapter.getInstance(_context).addJob(107, 0, 4, jobdata);
				_secureKeyRequested.add(roomNum);
			}
			else {
				res = ChatProtocolHelper.requestSecureKey(roomNum, pubKey, 
						keyExpire, secKeyVer, getReadMsgIds(), true, false);
				if (res.isSuccess()) {
					_secureKeyRequested.add(roomNum);
				}
			}
		}
	}
}

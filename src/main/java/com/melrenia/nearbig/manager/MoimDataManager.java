/*
 * Applies server response messages to local state and offers read helpers over the same data:
 * groups ("Moim"), their members and join requests, group secret keys, schedules and attendance,
 * profile settings, banners, linked apps and Wi-Fi bookmarks. parseResponse dispatches on the
 * outmode code, reads typed values from the response map through ProtocolTools, and writes through
 * the MoimDBAdapter and NMConfiguration singletons. Most group branches end by storing the
 * message's last id through updateSyncSEQ. When a referenced group or member is unknown, the code
 * either queues a follow-up request as a job or fetches the data at once and feeds the reply back
 * into a parser. Pending member lists are kept in private files named by group key rather than in
 * the database; setPendingMoimMembersInfo writes them and getMoimInfo reads them back for pending
 * groups. The remaining methods turn cursors into MoimInfo and MoimMember objects and group
 * channel rows by company key.
 */
package com.melrenia.nearbig.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;

import com.melrenia.nearbig.AddrbookSelectActivity;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.NearbigDef;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.data.BaseMember;
import com.melrenia.nearbig.data.MoimInfo;
import com.melrenia.nearbig.data.MoimMember;
import com.melrenia.nearbig.data.MoimScheduleItem;
import com.melrenia.nearbig.data.MoimSecKeysItem;
import com.melrenia.nearbig.data.WifiTagBookmarkItem;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.moim.MoimTools;
import com.melrenia.nearbig.protocol.JiinProtocolHelper;
import com.melrenia.nearbig.protocol.JiinResponse;
import com.melrenia.nearbig.protocol.MoimParams;
import com.melrenia.nearbig.protocol.MoimProtocolHelper;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.protocol.MoimResponse;
import com.melrenia.nearbig.protocol.ProtocolTools;
import com.melrenia.nearbig.schedule.MoimScheduleAlarmUtil;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.nearbig.setting.SettingMainFragment;
import com.melrenia.nearbig.setting.SettingProfileActivity;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.ByteUtils;
import com.melrenia.util.ContactUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.RSATools;
import com.melrenia.util.StringUtil;
import com.melrenia.util.ToolTip;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Any outmode not matched in parseResponse is passed to BaseManager.parseResponse, and the
 * _context field used throughout is the one the constructor assigns on the superclass.
 */
public class MoimDataManager extends BaseManager {
	final static private String TAG = "MoimDataManager";

	private static MoimDataManager _instance = null;
	/**
	 * Lazily creates a single shared instance from the first context passed in. Later calls ignore
	 * their context argument and return that same object, so the stored context stays the one from
	 * the first call.
	 */
	public static MoimDataManager getInstance(final Context context) {
		if (_instance == null) _instance = new MoimDataManager(context);
		return _instance;
	}
	
	/**
	 * Adapter looked up once in the constructor and used by every helper below. parseResponse
	 * declares a local of the same name, also taken from MoimDBAdapter.getInstance.
	 */
	MoimDBAdapter mDBAdapter = null;
	
	public MoimDataManager(final Context context) {
		_context = context;
		mDBAdapter = MoimDBAdapter.getInstance(_context);
	}

	@Override
	public synchronized boolean parseResponse(String inmode, String outmode, Map resParams) {
		boolean bRefreshNeed = false;
		String lastMsgId = null;
		
		// A message without an outmode has no branch to run, so nothing is changed and false is
		// returned.
		if (outmode == null || outmode.length() <= 0) return bRefreshNeed;
		
		MoimDBAdapter mDBAdapter = MoimDBAdapter.getInstance(_context); 
		// Registration result. It is only applied when the request was a user registration or an
		// account change; for any other inmode the message is ignored and false is returned.
		if (outmode.equals("2")) {
			if (!inmode.equals(String.valueOf(MoimRequest.IMODE_MOIM_REG_USER)) && !inmode.equals(String.valueOf(MoimRequest.IMODE_MOIM_CHANGEACCOUNT))) return bRefreshNeed;
			
			long uopk = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_UOPK), 0);
			long udpk = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_UDPK), 0); 
			int regType = ProtocolTools.getIntValue(resParams, "PI1", 0);
			String email = ProtocolTools.getStringValue(resParams, "PSX1");
			String imgurl = ProtocolTools.getStringValue(resParams, "PSX2");
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));

			// A default of -1 means no account id has been stored yet on this device.
			long initUopk = PropertyUtil.getInstance(_context).getPropertyLong("init.uopk", -1);
			 
			// A different account id than the one stored earlier triggers a wipe of the local
			// database and all properties before the new ids are saved. Example: stored 1001 and
			// received 2002 resets everything; stored -1 on a first run, or stored 1001 and
			// received 1001 again, keeps existing data.
			if(initUopk > 0 && initUopk != uopk){
				MoimDBAdapter.getInstance(_context).reset();
				PropertyUtil.getInstance(_context).reset();
				// This property is written after the property reset, so the wipe above cannot
				// clear it again.
				PropertyUtil.getInstance(_context).setPropertyInt("firstWorkJob", 0);
			}

			// Written after the comparison above, so the next registration compares against this
			// account's id.
			PropertyUtil.getInstance(_context).setPropertyLong("init.uopk", uopk);
			PropertyUtil.getInstance(_context).setProperty("init.profile.url", imgurl);
			PropertyUtil.getInstance(_context).setPropertyInt("sec.register", 3);//등록에 성공
			
			// Account ids, sync position, registration type and email all go into the shared
			// configuration, and save persists them once after all five are set.
			NMConfiguration conf = NMConfiguration.getInstance(_context);
			conf.setUOPK(uopk);
			conf.setUDPK(udpk);
			conf.setSyncMoimSEQ(lastMsgId);
			conf.setRegType(regType);
			conf.setRegEmail(email);
			
			conf.save();
			
			// Presence data is reset only after the new ids are in the configuration.
			PresenceManager.getInstance(_context).resetInfo();
		} else if (outmode.equals("13")) {
			// GCMRegistrar.checkDevice and checkManifest throw when the device or manifest cannot
			// use push messaging, which would end this call before any registration is attempted.
			GCMRegistrar.checkDevice(_context.getApplicationContext());
			GCMRegistrar.checkManifest(_context.getApplicationContext());
			final String regId = GCMRegistrar.getRegistrationId(_context.getApplicationContext());
			
			// With no registration id stored the device registers directly; otherwise it
			// unregisters first and then registers, so in both cases a new registration is
			// requested.
			if (regId.equals("")) {
				GCMRegistrar.register(_context.getApplicationContext(), "YOUR_GCM_SENDER_ID");
			}
			else {
				GCMRegistrar.unregister(_context.getApplicationContext());
				GCMRegistrar.register(_context.getApplicationContext(), "YOUR_GCM_SENDER_ID");
			}
		} else if (outmode.equals("16")) {
			ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_UOPK), 0);
			// Profile settings message. Each value is written both to the in-memory configuration
			// and, through upValues, to the config table row selected by the configuration
			// version.
			String sname = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_SNAME));
			String smalltalk = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LINEMSG));
			int existPhoto = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_EXISTPHOTO), 0);
			String birthday = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_BIRTHDAY));
			String allowSCName = ProtocolTools.getStringValue(resParams, "PS1");
			String allowSCGPS = ProtocolTools.getStringValue(resParams, "PS2");
			String allowSCWifi = ProtocolTools.getStringValue(resParams, "PS3");
			String allowSubLink = ProtocolTools.getStringValue(resParams, "PS4");
			int autoFriends = ProtocolTools.getIntValue(resParams, "PS5", 0);
			
			NMConfiguration conf = NMConfiguration.getInstance(_context);
			conf.setUserName(sname);
			conf.setSmallTalk(smalltalk);
			conf.setBirthday(birthday, false);
			conf.setAllowSearchName(allowSCName, false);
			conf.setAllowSearchGPS(allowSCGPS, false);
			conf.setAllowSFUploadLink(allowSubLink, false);
			conf.setAutoFriendsMode(autoFriends, false);
			
			ContentValues upValues = new ContentValues();
			upValues.put("userName", sname);
			upValues.put("smallTalk", smalltalk);
			// An empty or missing birthday is stored as SQL NULL rather than as an empty string.
			if (birthday != null && birthday.length() > 0) 		upValues.put("birthday", birthday);
			else 		upValues.putNull("birthday");
			
			// When the profile has a photo, the hex thumbnail is decoded, converted and stored as
			// a type 2 photo. The new row is inserted before the previous profile photo row is
			// deleted, and both the configuration and the config table then point at the new id.
			if (existPhoto == 1) {
				String thumbImg = ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]);
				byte byteArrayStream[] = ByteUtils.toBytesFromHexString(thumbImg);
			  byte[] byteArrayThumb = ProtocolTools.convertThumbImage(byteArrayStream);
				
				long id = mDBAdapter.insertPhoto(2, byteArrayThumb);
				if (conf.getProfilePhoto() > 0)
					mDBAdapter.deletePhoto(conf.getProfilePhoto());
				conf.setProfilePhoto((int)id);
				upValues.put("profilePhoto", (int)id);
			} else {
				upValues.putNull("profilePhoto");
				conf.setProfilePhoto(0);
			}
			upValues.put("allowSearchName", allowSCName);
			upValues.put("useGPS", allowSCGPS);
			upValues.put("allowSearchWifi", allowSCWifi);
			upValues.put("allowSFUploadLink", allowSubLink);
			upValues.put("autoFriends", autoFriends);
			
			mDBAdapter.updateConfigData(conf.getVersion(), upValues);
			// The settings screen only receives the auto-friends flag when an instance of it
			// exists.
			if (SettingMainFragment.getInstance() != null)SettingMainFragment.getInstance().setAutoFriendsFlag(autoFriends);
		}else if (outmode.equals("18")) {
			PropertyUtil.getInstance(_context).setPropertyInt("sec.register", 0);//등록에 실패
			// After the registration flag is cleared, RSATools is asked to check the secure key
			// again.
			RSATools.checkSecurKey(_context, true, null);			
		} else if (outmode.equals("26")) {
			// Follow targets arrive as "type;key" entries joined by "%". Type 1 marks the Moim row
			// with that gpk as followed, type 2 marks the Members row with that uopk; empty
			// entries and other types are skipped. Example: "1;500%2;77%" sets follow=1 on group
			// 500 and on member 77.
			String targets= ProtocolTools.getStringValue(resParams, "PS1");
			String[] tmembs = targets.split("%");
			for (String tok : tmembs) {
				if (tok.length() > 0) {
					String[] typepk= tok.split(";");
					int type = ToolTip.getIntValue(typepk[0]);
					if (type == 1) {
						ContentValues upValues = new ContentValues();
						upValues.put("follow", 1);
						
						mDBAdapter.updateAnyTable("Moim", "gpk=?", new String[] { typepk[1] }, upValues);
					}else if (type == 2) {
						ContentValues upValues = new ContentValues();
						upValues.put("follow", 1);
						mDBAdapter.updateAnyTable("Members", "uopk=?", new String[] { typepk[1] }, upValues);
					}
				}
			}
		} else if (outmode.equals("100")) {
			// Carries only a new sync position.
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			updateSyncSEQ(lastMsgId);
		} else if(outmode.equals("103")) {
			// Owner data for one group: the group is marked as owned locally and its join requests
			// are replaced by the list in the message.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			ProtocolTools.getStringValue(resParams, "PSX1");
			String reqTargetInofs = ProtocolTools.getStringValue(resParams, "PS2");
			mDBAdapter.setMoimOwner(moimKey);
			// All stored join requests for the group are deleted before the list is re-inserted,
			// so the table mirrors the server list exactly, including when the list is empty.
			mDBAdapter.deleteAnyTable("MoimReqMembers", "moimID=?", new String[] { String.valueOf(moimID) } );
			if (reqTargetInofs != null && reqTargetInofs.length() > 0) {
				String[] tmembs = reqTargetInofs.split("%");
				for (String tok : tmembs) {
					// Entries of five characters or fewer are skipped. The six fields are used
					// positionally, as in the outmode 221 branch: uopk, phone, hex-encoded name,
					// an int, hex-encoded message, and a time in seconds scaled to milliseconds,
					// so "5" becomes 5000.
					if (tok.length() > 5) {
						String[] typepk= StringUtil.splitKeepingEmpty(tok, ";");
						mDBAdapter.insertMoimReqMember(moimID, ToolTip.getLongValue(typepk[0]), typepk[1], new String(ByteUtils.toBytesFromHexString(typepk[2])),
								ToolTip.getIntValue(typepk[3]), new String(ByteUtils.toBytesFromHexString(typepk[4])), ToolTip.getLongValue(typepk[5])*1000, false);
					}
				}
			}
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			bRefreshNeed = true;
			updateSyncSEQ(lastMsgId);
		} else if (outmode.equals("351")) {
			// Invitation to a new or known group. The group is stored with pending status, the
			// pending member list is written to its file, views are refreshed and a notification
			// may be shown.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			String title = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_TITLE));
			String memo = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMO));
			long ownerUopk = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERUOPK), 0);
			String ownername = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERNAME));
			String ownerphone = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERPHONE));
			int memberCnt = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMBERCNT), 0);
			// The accepted member count is not part of this message, so -1 is stored.
			int acpMemberCnt = -1;
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			byte[] byteArrayThumb = null;
			int existPhoto = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_EXISTPHOTO), 0);
			String sendername = ProtocolTools.getStringValue(resParams, "PSX1");
			String senderphone = ProtocolTools.getStringValue(resParams, "PS1");
			long senderuopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
			
			int allowSearch = ProtocolTools.getIntValue(resParams, "PI3", 0);
			int shareJoinType = ProtocolTools.getIntValue(resParams, "PI4", 0);
			String sharePasswordHint = ProtocolTools.getStringValue(resParams, "PSX2");
			int hasGPS = ProtocolTools.getIntValue(resParams, "PI5", 0);
			String geom = ProtocolTools.getStringValue(resParams, "PS2");
			String locName = ProtocolTools.getStringValue(resParams, "PSX3");
			String wifiSsid = ProtocolTools.getStringValue(resParams, "PSX4");
			String wifiMac = ProtocolTools.getStringValue(resParams, "PSX5");
			long createTime = ProtocolTools.getLongValue(resParams, "PL2", 0L);
			int moimType = ProtocolTools.getIntValue(resParams, "PI6", 0);
			long moimCopk = ProtocolTools.getLongValue(resParams, "PL3", -1);
			int cgsType = ProtocolTools.getIntValue(resParams, "PI7", 0);
			String isSecret = ProtocolTools.getStringValue(resParams, "PS3");
			String linkedCompanyName = ProtocolTools.getStringValue(resParams, "PSX6");

			// 999 is stored for both coordinates when the group has no location. With hasGPS 1 the
			// geom value is "lat;lng", for example "37.5;127.0" gives 37.5 and 127.0.
			double latitude = 999.0;
			double longitude = 999.0;
			if (hasGPS == 1) {
				String[] tempArr = geom.split(";");
				latitude = Double.parseDouble(tempArr[0]);
				longitude = Double.parseDouble(tempArr[1]);
			}

			if (existPhoto == 1) {
				String thumbImg = ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]);
				byte byteArrayStream[] = ByteUtils.toBytesFromHexString(thumbImg);
					byteArrayThumb = ProtocolTools.convertThumbImage(byteArrayStream);
			}			
			String targetUsers = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_TARGERUSERS));
			// The pending member list is written to a file keyed by the numeric group key before
			// the database row is touched; getMoimInfo reads it back for pending groups.
			setPendingMoimMembersInfo(ToolTip.getLongValue(moimKey), targetUsers);
			
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			int moimStatus;
			// A negative id means there is no local row yet. A thumbnail is stored first as a type
			// 1 photo so its id can go into the new row, and -1 is used when there is no
			// thumbnail.
			if (moimID < 0) {
				long photoId = -1;
				if (byteArrayThumb != null) photoId = mDBAdapter.insertPhoto(1, byteArrayThumb);
				MoimInfo minfo = new MoimInfo(-1, moimKey, title, memo, MoimDBAdapter.MoimColumns.STATUS_PENDING, ownerUopk, ownername, ownerphone, memberCnt, acpMemberCnt, photoId );
				minfo.allowSearch = allowSearch;
				minfo.shareJoinType = shareJoinType;
				minfo.sharePasswordHint = sharePasswordHint;
				minfo.hasGPS = hasGPS;
				minfo.latitude = latitude;
				minfo.longitude = longitude;
				minfo.locName = locName;
				minfo.wifiMac = wifiMac;
				minfo.wifiSsid = wifiSsid;
				minfo.createTime = createTime;
				minfo.moimType = moimType;
				minfo.moimCopk = moimCopk;
				minfo.cgsType = cgsType;
				minfo.isSecret = isSecret;
				minfo.linkedCompanyName = linkedCompanyName;
				moimID = mDBAdapter.insertMoim(minfo);
				moimStatus = MoimDBAdapter.MoimColumns.STATUS_PENDING;
				bRefreshNeed = true;

				// Cleared whenever a new invited group is inserted.
				PropertyUtil.getInstance(_context).setPropertyInt("rc.reqmoims", 0);
			} else {
				// An existing row is overwritten with the invitation data: status goes back to
				// pending, the stored share password is cleared and the add-member type is reset
				// to 0.
				ContentValues initialValues = new ContentValues();
				initialValues.put("title", title);
				initialValues.put("description", memo);
				initialValues.put("status", MoimDBAdapter.MoimColumns.STATUS_PENDING);
				initialValues.put("ownerUOPK", ownerUopk);
				initialValues.put("ownerName", ownername);
				initialValues.put("ownerPhone", ownerphone);
				initialValues.put("memALLCount", memberCnt);
				initialValues.put("memACPCount", acpMemberCnt);
				initialValues.put("addmemtype", 0);
				initialValues.put("allowSearch", allowSearch);
				initialValues.put("shareJoinType", shareJoinType);
				initialValues.put("sharePassword", "");
				initialValues.put("sharePasswordHint", sharePasswordHint);

				initialValues.put("hasGPS", hasGPS);
				initialValues.put("latitude", latitude);
				initialValues.put("longitude", longitude);
				initialValues.put("locName", locName);

				initialValues.put("wifiMac", wifiMac);
				initialValues.put("wifiSsid", wifiSsid);
				// createTime arrives in seconds and is stored multiplied by 1000. getMoimInfo
				// divides by 1000 again, so MoimInfo carries seconds, which is also what
				// insertMoim receives on the insert path.
				initialValues.put("createTime", 1000*createTime);
				initialValues.put("modifiedTime", System.currentTimeMillis());
				initialValues.put("moimType", moimType);
				initialValues.put("moimCopk", moimCopk);
				initialValues.put("cgsType", cgsType);
				initialValues.put("isSecret", isSecret);
				initialValues.put("linkedCompanyName", linkedCompanyName);
				mDBAdapter.updateAnyTable("Moim", "_id=" + moimID, null, initialValues);
				updateMoimPhoto(moimID, byteArrayThumb);

				bRefreshNeed = true;
				// Status is read back from the updated row rather than assumed.
				moimStatus = getMoimStatus(moimID);
			}
			RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
			if (l != null) {
				l.refreshUI(1, outmode);
			}
			NMConfiguration conf = NMConfiguration.getInstance(_context);
			// The invitation notification is skipped for rejected groups and while the stored sync
			// position is null or "0". updateSyncSEQ runs after this check, so the test uses the
			// position from before this message.
			if (moimStatus != MoimDBAdapter.MoimColumns.STATUS_REJECT && conf.getSyncMoimSEQ() != null && !conf.getSyncMoimSEQ().equals("0"))  {
				String sender = mDBAdapter.getMemberName(senderuopk, senderphone, sendername);
				showNotify(moimID, title, sender);
			}
			updateSyncSEQ(lastMsgId);
		} else if (outmode.equals("323")) {
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			String targetUsers = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_TARGERUSERS));
			setPendingMoimMembersInfo(ToolTip.getLongValue(moimKey), targetUsers);
		} else if (outmode.equals("105")) {
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			String title = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_TITLE));
			String memo = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMO));
			int addmemtype = ProtocolTools.getIntValue(resParams, "PI1", 0);
			int modPhoto = ProtocolTools.getIntValue(resParams, "PI2", 0);
			int allowSearch = ProtocolTools.getIntValue(resParams, "PI3", 0);
			int shareJoinType = ProtocolTools.getIntValue(resParams, "PI4", 0);
			String sharePassword = ProtocolTools.getStringValue(resParams, "PSX1");
			String sharePasswordHint = ProtocolTools.getStringValue(resParams, "PSX2");
			int hasGPS = ProtocolTools.getIntValue(resParams, "PI5", 0);
			String geom = ProtocolTools.getStringValue(resParams, "PS1");
			String locName = ProtocolTools.getStringValue(resParams, "PSX3");
			String wifiSsid = ProtocolTools.getStringValue(resParams, "PSX4");
			String wifiMac = ProtocolTools.getStringValue(resParams, "PSX5");
			int cgsType = ProtocolTools.getIntValue(resParams, "PI6", 0);

			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));

			double latitude = 999;
			double longitude = 999;
			if (hasGPS == 1) {
				String[] tempArr = geom.split(";");
				latitude = Double.parseDouble(tempArr[0]);
				longitude = Double.parseDouble(tempArr[1]);
			}
			
			byte[] byteArrayThumb = null;
			int existPhoto = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_EXISTPHOTO), 0);
			// A thumbnail is decoded only when the group has a photo and the photo was changed;
			// otherwise byteArrayThumb stays null.
			if (existPhoto == 1 && modPhoto == 1) {
				String thumbImg = ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]);
				byte byteArrayStream[] = ByteUtils.toBytesFromHexString(thumbImg);
				byteArrayThumb = ProtocolTools.convertThumbImage(byteArrayStream);
			}			
			
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			if (moimID < 0) {
				// 그룹 정보가 없으면 그룹 정보 요청 작업을 등록한다.
				MoimRequest req = MoimProtocolHelper.getRequest(MoimRequest.IMODE_MOIM_GET_MOIMINFO, true);
				req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
				req.setParam(MoimRequest.getKey(MoimParams.KEY_SCMODE), "1");
				String jobdata = req.toParamString();
				// The arguments 1 and 4 are the same for every job queued in this class.
				mDBAdapter.addJob(MoimRequest.IMODE_MOIM_GET_MOIMINFO, 1, 4, jobdata);
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put("title", title);
				initialValues.put("description", memo);
				initialValues.put("addmemtype", addmemtype);
				initialValues.put("allowSearch", allowSearch);
				initialValues.put("shareJoinType", shareJoinType);
				initialValues.put("sharePassword", sharePassword);
				initialValues.put("sharePasswordHint", sharePasswordHint);
				initialValues.put("hasGPS", hasGPS);
				initialValues.put("latitude", latitude);
				initialValues.put("longitude", longitude);
				initialValues.put("locName", locName);
				initialValues.put("wifiMac", wifiMac);
				initialValues.put("wifiSsid", wifiSsid);
				initialValues.put("modifiedTime", System.currentTimeMillis());
				initialValues.put("cgsType", cgsType);

				mDBAdapter.updateAnyTable("Moim", "_id=" + moimID, null, initialValues);
				// Only when the photo changed is it replaced; a null thumbnail then clears the
				// group photo. A received thumbnail also queues a request for the full photo.
				if (modPhoto == 1) {
					updateMoimPhoto(moimID, byteArrayThumb);
					if (byteArrayThumb != null) {
						MoimRequest req = MoimProtocolHelper.getRequest(MoimRequest.IMODE_MOIM_GET_MOIMPHOTO, true);
						req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);

						String jobdata = req.toParamString();
						mDBAdapter.addJob(MoimRequest.IMODE_MOIM_GET_MOIMPHOTO, 1, 4, jobdata);
					}
					// The chat room of the group, if any, gets its own JPEG copy of the thumbnail
					// at quality 85 stored as a type 5 photo. The old room photo id is read from
					// cursor column 13 first and deleted only after the room points at the new id,
					// or at 0 when there is no thumbnail. Any exception here is swallowed so the
					// group update above still stands.
					try {
						long moimRoomID = ChatDataManager.getInstance(_context).getRoomIDByGPK(moimKey);
						if (moimRoomID > 0) {
							long moimChatPhotoId =0;
							Cursor rc = mDBAdapter.fetchChatRoom(moimRoomID);
							if (rc != null) {
								moimChatPhotoId = rc.getLong(13);
								rc.close();
							}
							if (byteArrayThumb != null && byteArrayThumb.length > 0) {
								Bitmap bitmap = BitmapFactory.decodeByteArray(byteArrayThumb, 0, byteArrayThumb.length);						
								ByteArrayOutputStream bao = new ByteArrayOutputStream();
								bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bao);
								byte[] roomThumbs = bao.toByteArray();
								
								long photoId = mDBAdapter.insertPhoto(5, roomThumbs);
								if (photoId > 0) {
									mDBAdapter.updateChatRoom(moimRoomID, "photoID", Long.toString(photoId));
								}
							} else {
								mDBAdapter.updateChatRoom(moimRoomID, "photoID", Long
										.toString(0));
							}
							if (moimChatPhotoId > 0) {
								mDBAdapter.deletePhoto(moimChatPhotoId);
							}
						}
					} catch (Exception e) {
					}
				}
			}					
		
			// The sync position is stored before the listener and the group list are refreshed.
			updateSyncSEQ(lastMsgId);
			RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
			if (l != null) {
				l.refreshUI(1, inmode, outmode, moimKey);
			}

			if (MoimListFragment.getInstance() != null)MoimListFragment.getInstance().refreshUI(1, outmode);
			
		} else if (outmode.equals("111")) {
			// 그룹 비밀대화를 위한 복호화 암호 수신 
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			String resSecretKey = ProtocolTools.getStringValue(resParams, "PBX1");
			byte[] secretKey = null;
			long version = 0;
			// parseSecureKey yields the key bytes and the version bytes. Both must be present;
			// otherwise the key stays null and nothing is stored.
			byte[][] secretKeyInfo = MoimTools.parseSecureKey(_context, resSecretKey);
			if (secretKeyInfo != null && secretKeyInfo.length > 1 && secretKeyInfo[0] != null && secretKeyInfo[1] != null) {
				secretKey = secretKeyInfo[0];
				version = ByteUtils.Bytes2Long(secretKeyInfo[1]);
			}

			long moimID = mDBAdapter.getMoimID(moimKey, false);
			// A received key is stored with the current time, schedules encrypted with that
			// version are refreshed, and reciveMoimSecureKey is told the key and its version have
			// arrived.
			if (secretKey != null) {
				MoimSecKeysItem moimSecKeysItem = new MoimSecKeysItem(-1, moimID, version, secretKey,System.currentTimeMillis());
				MoimTools.insertMoimSecKeysItem(_context, moimSecKeysItem);
				MoimScheduleUtil.refreshMoimSchedule4Seckeyver(_context, moimKey, moimID, version);
				MoimTools.reciveMoimSecureKey(moimKey, String.valueOf(version));
			}
		} else if (outmode.equals("112")) {
			// 임의의 그룹멤버가 비밀대화를 위한 복호화 암호 요청
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			// The request is answered only when it comes from another device (different udpk) and
			// the sender is a member of the group.
			long senderUopk = ProtocolTools.getLongValue(resParams, "PL1", -1);
			long senderUdpk = ProtocolTools.getLongValue(resParams, "PL2", -1);
			String senderPubKey = ProtocolTools.getStringValue(resParams, "PBX1");
			long senderPubExpire = ProtocolTools.getLongValue(resParams, "PL3", -1);
			long reqSecKeyVer = ProtocolTools.getLongValue(resParams, "PL4", -1);
			
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			if (NMConfiguration.getInstance(_context).getUDPK() != senderUdpk) {
				BaseMember bm = new BaseMember(null, null);
				bm.setUOPK(senderUopk);
				long memberID = MoimDBAdapter.getInstance(_context).getMemberID(senderUopk, bm);
				if (MoimDBAdapter.getInstance(_context).isMoimMember(moimID, memberID)) {
					// 그룹멤버이면 가장 최신 공개키로 그룹 암호를 암호화하여 전송한다.
					if (bm._keyExpire < senderPubExpire) {
						ContentValues setValues = new ContentValues();
						if (senderPubKey != null) 	setValues.put("secKey", senderPubKey);
						else 	                    setValues.putNull("secKey");
						setValues.put("keyExpire", senderPubExpire);
						MoimDBAdapter.getInstance(_context).updateMember(memberID, setValues);
					} else {
						senderPubExpire=bm._keyExpire;
						senderPubKey = bm._secureKey;
					}

					getMoimInfo(moimID);					
					
					if (reqSecKeyVer == -1 ) {
						// 버전 지정 없음 - 보유한 모든 그룹 암호를 보낸다.
						ArrayList<MoimSecKeysItem> arrMoimSecKeys = MoimTools.getMoimSecretKeysArrayList(_context, moimID);
						if (arrMoimSecKeys != null && arrMoimSecKeys.size() > 0) {
							String targetKeysList = "";
							// Each key version is encrypted for the sender and appended as
							// "uopk;encrypted;version%". A version whose encoding returns null is
							// left out. Example: versions 3 and 4 for uopk 77 give
							// "77;<enc3>;3%77;<enc4>;4%".
							for (int i = 0; i < arrMoimSecKeys.size(); i++) {
								MoimSecKeysItem moimSecKeysItem = arrMoimSecKeys.get(i);
								String targetKyes = RSATools.encodeMoimKey4Member(senderPubKey, senderPubExpire, moimSecKeysItem.getSecretKey(), moimSecKeysItem.getSecretKeyVer());
								if (targetKyes != null) {
									targetKeysList += (senderUopk + ";" + targetKyes + ";" + moimSecKeysItem.getSecretKeyVer() + "%");
								}
							}
							MoimProtocolHelper.resMoimSeckey(moimKey, targetKeysList, false);
						}
						
					} else if (reqSecKeyVer > -1) {
						// 특정 버전의 그룹 암호를 보낸다.
						MoimSecKeysItem moimSecKeysItem = MoimTools.getMoimSecretKeysItem(_context, -1, moimID, reqSecKeyVer);
						if (moimSecKeysItem != null) {
							String targetKyes = RSATools.encodeMoimKey4Member(senderPubKey, senderPubExpire, moimSecKeysItem.getSecretKey(), moimSecKeysItem.getSecretKeyVer());
							if (targetKyes != null) {
								targetKyes = senderUopk + ";" + targetKyes + ";" + moimSecKeysItem.getSecretKeyVer() + "%";
								MoimProtocolHelper.resMoimSeckey(moimKey, targetKyes, false);
							}
						}
					}
					
				}
			}
			// The sync position advances even when the request was ignored.
			updateSyncSEQ(lastMsgId);
		} else if (outmode.equals("113")) {
			// 변경된 그룹 암호 수신
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			ProtocolTools.getLongValue(resParams, "PL1", -1);
			// Changed group key. Messages sent from this same device (same udpk) are ignored apart
			// from the sync position.
			long senderUdpk = ProtocolTools.getLongValue(resParams, "PL2", -1);
			String resSecretKey = ProtocolTools.getStringValue(resParams, "PBX1");
			
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			if (NMConfiguration.getInstance(_context).getUDPK() != senderUdpk) {
				byte[] secretKey = null;
				long version = 0;
				byte[][] secretKeyInfo = MoimTools.parseSecureKey(_context, resSecretKey);
				if (secretKeyInfo != null && secretKeyInfo.length > 1 && secretKeyInfo[0] != null && secretKeyInfo[1] != null) {
					secretKey = secretKeyInfo[0];
					version = ByteUtils.Bytes2Long(secretKeyInfo[1]);
				}

				long moimID = mDBAdapter.getMoimID(moimKey, false);
				if (secretKey != null) {
					MoimSecKeysItem preMoimSecKeysItem = MoimTools.getMoimSecretKeysItem(_context, -1, moimID, version);
					MoimSecKeysItem moimSecKeysItem = new MoimSecKeysItem(-1, moimID, version, secretKey,System.currentTimeMillis());
					
					// The key is stored and dependent schedules refreshed only when this version
					// is new or its bytes differ, so a repeated delivery of the same key changes
					// nothing but the reciveMoimSecureKey call below.
					if (preMoimSecKeysItem == null || !ByteUtils.equalsBytes(preMoimSecKeysItem.getSecretKey(), moimSecKeysItem.getSecretKey())) {
						MoimTools.insertMoimSecKeysItem(_context, moimSecKeysItem);
						MoimScheduleUtil.refreshMoimSchedule4Seckeyver(_context, moimKey, moimID, version);
						
						if(MoimListFragment.getInstance() != null)
							MoimListFragment.getInstance().refreshUI(1, outmode);
					}
					
					MoimTools.reciveMoimSecureKey(moimKey, String.valueOf(version));
				}
				
				// For a secret group that still has no key for this version, a key request is
				// sent. If parsing failed, version stays 0 and the request is made for version
				// "0".
				MoimInfo tempMoimInfo = getMoimInfo(moimID);
				MoimSecKeysItem tempMoimSecKeysItem = MoimTools.getMoimSecretKeysItem(_context, -1, moimID, version);
				if(tempMoimInfo != null && "Y".equals(tempMoimInfo.isSecret)
						&& (tempMoimSecKeysItem == null || tempMoimSecKeysItem.getSecretKey() == null)){
					MoimTools.requestMoimSecureKey(_context, moimKey, String.valueOf(version), true);
				}
			}
			updateSyncSEQ(lastMsgId);
		} else if (outmode.equals("221")) {
			// Someone asked to join a group. A notification is shown and the list refreshed only
			// when insertMoimReqMember returns true.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			
			long reqUopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
			String reqPhone = ProtocolTools.getStringValue(resParams, "PS1");
			String reqName = ProtocolTools.getStringValue(resParams, "PSX1");
			String reqMsg = ProtocolTools.getStringValue(resParams, "PSX2");
			// The request time arrives in seconds and is stored in milliseconds.
			long newReqTime = ProtocolTools.getLongValue(resParams, "PL2", 0);
			
			if (mDBAdapter.insertMoimReqMember(moimID, reqUopk, reqPhone, reqName, 0, reqMsg, newReqTime * 1000, false)) {
				MoimInfo moimInfo = getMoimInfo(moimID);
				// The notification id is derived from the message's last id, read here as a long
				// with default 0.
				showNotifyRequestMoimJoin(moimInfo, reqName, ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID), 0));
				if (MoimListFragment.getInstance() != null) {
					MoimListFragment.getInstance().refreshUI(1, outmode);
				}
			}
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			updateSyncSEQ(lastMsgId);
		} else if (outmode.equals("222")) {
			// A join request was withdrawn: the request row for that member is removed and the
			// group's member counts recomputed.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			
			long reqUopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
			long memberId = mDBAdapter.getMemberID(reqUopk, null);
			
		 	mDBAdapter.deleteAnyTable("MoimReqMembers", "moimID=? and memberID=?",
		 			new String[] { String.valueOf(moimID), String.valueOf(memberId) });
		 	
		 	mDBAdapter.updateMoimMemCount(moimID);
		 	
		 	lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
		 	
	    	if (MoimListFragment.getInstance() != null)MoimListFragment.getInstance().refreshUI(1, outmode);
		 	
	    	updateSyncSEQ(lastMsgId);
			
		} else if (outmode.equals("226")) {
			// This device's membership was accepted. For a known group the status becomes accepted
			// and any received key is stored; an unknown group gets an info request queued. A
			// schedule list search job is queued in both cases.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
	    	String resSecretKey = ProtocolTools.getStringValue(resParams, "PBX1");
	    	
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			if (moimID > 0) {
				mDBAdapter.updateMoimStatus(moimID, MoimDBAdapter.MoimColumns.STATUS_ACCEPTED);
				
				byte[] secretKey = null;
				// This branch reads the version as an int through Bytes2Int, while the other key
				// branches read a long.
				int version = 0;
				byte[][] secretKeyInfo = MoimTools.parseSecureKey(_context, resSecretKey);
				if (secretKeyInfo != null && secretKeyInfo.length > 1 && secretKeyInfo[0] != null && secretKeyInfo[1] != null) {
					secretKey = secretKeyInfo[0];
					version = ByteUtils.Bytes2Int(secretKeyInfo[1]);
				}

				if (secretKey != null) {
					MoimSecKeysItem preMoimSecKeysItem = MoimTools.getMoimSecretKeysItem(_context, -1, moimID, version);
					MoimSecKeysItem moimSecKeysItem = new MoimSecKeysItem(-1, moimID, version, secretKey,System.currentTimeMillis());
					if (preMoimSecKeysItem == null || !ByteUtils.equalsBytes(preMoimSecKeysItem.getSecretKey(), moimSecKeysItem.getSecretKey())) {
						MoimTools.insertMoimSecKeysItem(_context, moimSecKeysItem);
					}
				}
				
				MoimInfo tempMoimInfo = getMoimInfo(moimID);
				// A secret group with no key at all after this step asks for every key version,
				// which "-1" selects.
				if("Y".equals(tempMoimInfo.isSecret) && tempMoimInfo.getLastSecKeyItem() == null){
					MoimTools.requestMoimSecureKey(_context, moimKey, "-1", true);
				}
			} else {
				MoimRequest req = MoimProtocolHelper.getRequest(MoimRequest.IMODE_MOIM_GET_MOIMINFO, true);
				req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
				req.setParam(MoimRequest.getKey(MoimParams.KEY_SCMODE), "1");
				String jobdata = req.toParamString();
				mDBAdapter.addJob(MoimRequest.IMODE_MOIM_GET_MOIMINFO, 1, 4, jobdata);
			}

			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			MoimScheduleUtil.addJob_SearchMoimScheduleList(_context, moimKey);
			updateSyncSEQ(lastMsgId);
		} else if (outmode.equals("227")) {
			// A join request was approved: the request row gets status 1 and the member counts are
			// recomputed.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			
			long reqUopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
			long memberId = mDBAdapter.getMemberID(reqUopk, null);

			ContentValues initialValues = new ContentValues();
			initialValues.put("status", 1);
			
			mDBAdapter.updateAnyTable("MoimReqMembers", "moimID=? and memberID=?",
					new String[] { String.valueOf(moimID), String.valueOf(memberId) } , initialValues);

			mDBAdapter.updateMoimMemCount(moimID);
			
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			updateSyncSEQ(lastMsgId);
		} else if (outmode.equals("352")) {
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			// Owner and count update. The counts are read as strings and written as such into the
			// Moim row.
			String ownername = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERNAME));
			String ownerphone = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERPHONE));
			String memberCnt= ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMBERCNT));
			String acpMemberCnt= ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ACPMEMBERCNT));
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			long ownerUopk = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERUOPK), 0);
			
			// The cached group photo file "mm_<gpk>" written by the outmode 305 branch is deleted
			// on every such message, even when the group is unknown locally.
			File pfFile = new File(NMConfiguration.getInstance(_context).getProfilePhotoPath(), "mm_" + moimKey);
			if (pfFile.exists())	pfFile.delete();
			
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			if (moimID < 0) {
				MoimRequest req = MoimProtocolHelper.getRequest(MoimRequest.IMODE_MOIM_GET_MOIMINFO, true);
				req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
				req.setParam(MoimRequest.getKey(MoimParams.KEY_SCMODE), "1");
				String jobdata = req.toParamString();
				mDBAdapter.addJob(MoimRequest.IMODE_MOIM_GET_MOIMINFO, 1, 4, jobdata);
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put("ownerUOPK", ownerUopk);
				initialValues.put("ownerName", ownername);
				initialValues.put("ownerPhone", ownerphone);
				initialValues.put("memALLCount", memberCnt);
				initialValues.put("memACPCount", acpMemberCnt);
				initialValues.put("modifiedTime", System.currentTimeMillis());
				mDBAdapter.updateAnyTable("Moim", "_id=" + moimID, null, initialValues);
				bRefreshNeed = true;

			}					
			updateSyncSEQ(lastMsgId);
		} else if (outmode.equals("353")) {
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			// Member changes for a known group are applied through chanageMemberInfo; unknown
			// groups are skipped.
			String modifyUsers = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MODIFYUSERS));
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			if (moimID > 0) {
				chanageMemberInfo(moimID, modifyUsers);
				bRefreshNeed = true;
			}
			updateSyncSEQ(lastMsgId);
			// The group list is refreshed, and the registered listener too when it is a different
			// object; when no list fragment exists, only the listener is refreshed. This refresh
			// pattern is shared by the 353, 354 and 371 branches.
			RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
			if (MoimListFragment.getInstance() != null) {
				MoimListFragment.getInstance().refreshUI(1, outmode);
				if (l != null && !l.equals(MoimListFragment.getInstance())) {
					l.refreshUI(1, outmode);
				}
			} else if (l != null) {
				l.refreshUI(1, outmode);
			}
		} else if (outmode.equals("354")) {
			// The group was deleted on the server and its local row is deleted too.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));

			
			long moimID = mDBAdapter.getMoimID(moimKey, false);

			mDBAdapter.deleteMoim(moimID);
			bRefreshNeed = true;

			updateSyncSEQ(lastMsgId);
			RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
			if (MoimListFragment.getInstance() != null) {
				MoimListFragment.getInstance().refreshUI(1, outmode);
				if (l != null && !l.equals(MoimListFragment.getInstance())) {
					l.refreshUI(1, outmode);
				}
			} else if (l != null) {
				l.refreshUI(1, outmode);
			}
		} else if (outmode.equals("370")) {
			// Full group reset: the sync position is stored first, then all groups are reset and
			// jobs queued to reload the pending group list and pending member list.
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			updateSyncSEQ(lastMsgId);
			mDBAdapter.resetMoim();
			mDBAdapter.addJob(MoimRequest.IMODE_MOIM_GET_PENDINGLIST, 1, 4, "");
			mDBAdapter.addJob(MoimRequest.IMODE_MOIM_GET_PENDINGMEMBLIST, 1, 4, "");
		} else if (outmode.equals("371")) {
			// This device's join state changed. "R" and other non-"J" values update a known
			// group's status; "J" or an unknown group triggers an immediate info request.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			String scValue = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_SCVALUE));
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			if (moimID > 0 && !"J".equals(scValue)) {
				// "R" maps to the join-requested status, any other value except "J" (including
				// null) to accepted.
				if ("R".equals(scValue))	mDBAdapter.updateMoimStatus(moimID, MoimDBAdapter.MoimColumns.STATUS_REQJOIN);
				else	mDBAdapter.updateMoimStatus(moimID, MoimDBAdapter.MoimColumns.STATUS_ACCEPTED);
			} else {
				MoimRequest req = MoimProtocolHelper.getRequest(MoimRequest.IMODE_MOIM_GET_MOIMINFO, true);
				req.setParam(MoimRequest.getKey(MoimParams.KEY_MOIMGPK), moimKey);
				// scmode "0" is sent for "R" and "1" otherwise. The request is posted
				// synchronously, and each message in a reply whose result code is "0" is parsed
				// recursively with the info-request inmode, which inserts or updates the group
				// row.
				req.setParam(MoimRequest.getKey(MoimParams.KEY_SCMODE), "R".equals(scValue)?"0":"1");
				req.toParamString();
			    MoimResponse tempRes = MoimProtocolHelper.doPostHttp(req);
				
				if (tempRes != null && "0".equals(tempRes.getResCode())) {
					int szMsg = tempRes.getSizeOfParams();
					for(int i=0; i < szMsg; i++) {
						Map pMap = tempRes.getParamMap(i);
						String tempOutmode = (String)pMap.get(MoimResponse.KEY_OUTPUTMODE);
						parseResponse(Integer.toString(MoimRequest.IMODE_MOIM_GET_MOIMINFO), tempOutmode, pMap);
					}
				}
				
			}
			// The id is looked up again because the recursive parse may have created the row.
			moimID = mDBAdapter.getMoimID(moimKey, false);
			if (moimID > 0 && !"R".equals(scValue)) {
				MoimInfo tempMoimInfo = getMoimInfo(moimID);
				if("Y".equals(tempMoimInfo.isSecret) && tempMoimInfo.getLastSecKeyItem() == null){
					MoimTools.requestMoimSecureKey(_context, moimKey, "-1", true);
				}
			}
			
			// Only "J" queues a schedule list search for the group.
			if ("J".equals(scValue)) {
				MoimScheduleUtil.addJob_SearchMoimScheduleList(_context, moimKey);
			}
			bRefreshNeed = true;
			updateSyncSEQ(lastMsgId);
			RefreshUIListener l = NMConfiguration.getInstance(_context).getRefreshListener();
			if (MoimListFragment.getInstance() != null) {
				MoimListFragment.getInstance().refreshUI(1, outmode);
				if (l != null && !l.equals(MoimListFragment.getInstance())) {
					l.refreshUI(1, outmode);
				}
			} else if (l != null) {
				l.refreshUI(1, outmode);
			}
		} else if (outmode.equals("372")) {
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			// This device left or was removed from a group.
			String scValue = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_SCVALUE));
			lastMsgId = 	ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			
			mDBAdapter.getMoimID(moimKey, false);
			
			if (scValue != null && (scValue.equals("R") || scValue.equals("M"))) { //그룹 멤버 제거가 아님.
				mDBAdapter.withdrawMoim(moimKey);
			} else {
				// Any other scValue, including null, deletes the group row entirely instead of
				// marking it withdrawn.
				mDBAdapter.deleteMoim(mDBAdapter.getMoimID(moimKey, false));
			}
			bRefreshNeed = true;
			
			updateSyncSEQ(lastMsgId);
		} else if (outmode.equals("381")) {
			// Only the linked company name of the group changes.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			ProtocolTools.getLongValue(resParams, "PL1", -1);
			String linkedCompanyName = ProtocolTools.getStringValue(resParams, "PSX1");
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			ContentValues initialValues = new ContentValues();
			initialValues.put("linkedCompanyName", linkedCompanyName);
			mDBAdapter.updateAnyTable("Moim", "_id=" + moimID, null, initialValues);
			
			bRefreshNeed = true;
			if(MoimListFragment.getInstance() != null)	{
				MoimListFragment.getInstance().refreshUI(1, outmode);
			}
			updateSyncSEQ(lastMsgId);
		} else if(outmode.equals("321") || outmode.equals("325") || outmode.equals("331")) {
			// Group info in three variants that differ only in status: 321 stores pending, 325
			// join-requested and 331 rejected. Only 325 keeps the accepted member count; the other
			// two store -1.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			String title = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_TITLE));
			String memo = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMO));
			long ownerUopk = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERUOPK), 0);
			String ownername = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERNAME));
			String ownerphone = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERPHONE));
			int memberCnt = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMBERCNT), 0);
			int acpMemberCnt = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_ACPMEMBERCNT), 0);
			
			int allowSearch = ProtocolTools.getIntValue(resParams, "PI3", 0);
			int shareJoinType = ProtocolTools.getIntValue(resParams, "PI4", 0);
			String sharePasswordHint = ProtocolTools.getStringValue(resParams, "PSX2");
			int hasGPS = ProtocolTools.getIntValue(resParams, "PI5", 0);
			String geom = ProtocolTools.getStringValue(resParams, "PS1");
			String locName = ProtocolTools.getStringValue(resParams, "PSX3");
			String wifiSsid = ProtocolTools.getStringValue(resParams, "PSX4");
			String wifiMac = ProtocolTools.getStringValue(resParams, "PSX5");
			long createTime = ProtocolTools.getLongValue(resParams, "PL2", 0L);
			int moimType = ProtocolTools.getIntValue(resParams, "PI6", 0);
			long moimCopk = ProtocolTools.getLongValue(resParams, "PL3", -1);
			int cgsType = ProtocolTools.getIntValue(resParams, "PI7", 0);
			String isSecret = ProtocolTools.getStringValue(resParams, "PS2");
			String linkedCompanyName = ProtocolTools.getStringValue(resParams, "PSX6");

			double latitude = 999.0;
			double longitude = 999.0;
			if (hasGPS == 1) {
				String[] tempArr = geom.split(";");
				latitude = Double.parseDouble(tempArr[0]);
				longitude = Double.parseDouble(tempArr[1]);
			}

			byte[] byteArrayThumb = null;
			int existPhoto = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_EXISTPHOTO), 0);
			if (existPhoto == 1) {
				String thumbImg = ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]);
				byte byteArrayStream[] = ByteUtils.toBytesFromHexString(thumbImg);
				byteArrayThumb = ProtocolTools.convertThumbImage(byteArrayStream);
			}			
			
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			int mstatus = MoimDBAdapter.MoimColumns.STATUS_PENDING;
			if (outmode.equals("325"))	mstatus = MoimDBAdapter.MoimColumns.STATUS_REQJOIN;
			else if (outmode.equals("331"))	mstatus = MoimDBAdapter.MoimColumns.STATUS_REJECT;
			
			if (moimID < 0) {
				long photoId = -1;
				if (byteArrayThumb != null) photoId = mDBAdapter.insertPhoto(1, byteArrayThumb);
				MoimInfo minfo = new MoimInfo(-1, moimKey, title, memo, mstatus, ownerUopk, ownername, ownerphone, memberCnt, -1, photoId );
				minfo.allowSearch = allowSearch;
				minfo.shareJoinType = shareJoinType;
				minfo.sharePasswordHint = sharePasswordHint;
				minfo.hasGPS = hasGPS;
				minfo.latitude = latitude;
				minfo.longitude = longitude;
				minfo.locName = locName;
				minfo.wifiMac = wifiMac;
				minfo.wifiSsid = wifiSsid;
				minfo.createTime = createTime;
				minfo.moimType = moimType;
				minfo.moimCopk = moimCopk;
				minfo.cgsType = cgsType;
				minfo.isSecret = isSecret;
				minfo.linkedCompanyName = linkedCompanyName;
				// For 325 the accepted count replaces the -1 passed to the constructor.
				if (outmode.equals("325")) minfo.setAcceptMemberCount(acpMemberCnt);
				mDBAdapter.insertMoim(minfo);
				bRefreshNeed = true;
			} else {
				ContentValues initialValues = new ContentValues();
				initialValues.put("title", title);
				initialValues.put("description", memo);
				initialValues.put("status", mstatus);
				initialValues.put("ownerUOPK", ownerUopk);
				initialValues.put("ownerName", ownername);
				initialValues.put("ownerPhone", ownerphone);
				initialValues.put("memALLCount", memberCnt);
				// -1 is written first and replaced by the received count for 325 just below.
				initialValues.put("memACPCount", -1);
				initialValues.put("addmemtype", 0);
				initialValues.put("allowSearch", allowSearch);
				initialValues.put("shareJoinType", shareJoinType);
				initialValues.put("sharePassword", "");
				initialValues.put("sharePasswordHint", sharePasswordHint);

				initialValues.put("hasGPS", hasGPS);
				initialValues.put("latitude", latitude);
				initialValues.put("longitude", longitude);
				initialValues.put("locName", locName);
				initialValues.put("wifiMac", wifiMac);
				initialValues.put("wifiSsid", wifiSsid);
				initialValues.put("createTime", 1000*createTime);
				initialValues.put("modifiedTime", System.currentTimeMillis());
				initialValues.put("moimType", moimType);
				initialValues.put("moimCopk", moimCopk);
				initialValues.put("cgsType", cgsType);
				initialValues.put("isSecret", isSecret);
				initialValues.put("linkedCompanyName", linkedCompanyName);

				if (outmode.equals("325")) {
					initialValues.put("memACPCount", acpMemberCnt);
				}
				
				mDBAdapter.updateAnyTable("Moim", "_id=" + moimID, null, initialValues);
				updateMoimPhoto(moimID, byteArrayThumb);

				bRefreshNeed = true;
			}
		} else if (outmode.equals("901")) {
			// New notice and FAQ counts. When neither last id has been set yet, the counts seed
			// those ids instead of being reported as new; otherwise only the new notice count is
			// updated.
			int notiCnt = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_NEWNOTICNT), 0);
			int faqCnt = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_NEWFAQCNT), 0);
			NMConfiguration conf = NMConfiguration.getInstance(_context);
			if (conf.getLastNotiID() <= 0 && conf.getLastFaqID() <= 0) {
				conf.setLastNotiID(notiCnt, true);
				conf.setLastFaqID(faqCnt, true);
			} else {
				conf.setNewNotiCnt(notiCnt);
			}
			// The settings screen is refreshed when it exists.
			if (SettingMainFragment.getInstance() != null) SettingMainFragment.getInstance().refreshUI(1);
		} else if (outmode.equals("950")) {
			// setBannerVer returns true when the version was taken; only then a banner list
			// request is queued with the screen size and the ids of banners already stored.
			String bannerver = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_BANNERVER));
			if (NMConfiguration.getInstance(_context).setBannerVer(bannerver, true)) {
				MoimRequest req = MoimProtocolHelper.getRequest(MoimRequest.IMODE_BANNER_LIST, true);
				NMConfiguration.getInstance(_context);
				Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();
				String bannerIds = mDBAdapter.getBannerListIds();
				req.setParam(MoimRequest.getKey(MoimParams.KEY_OS), "ANDROID");
				req.setParam(MoimRequest.getKey(MoimParams.KEY_LCDWIDTH), width);
				req.setParam(MoimRequest.getKey(MoimParams.KEY_LCDHEIGHT), height);
				req.setParam(MoimRequest.getKey(MoimParams.KEY_ITEMIDS), bannerIds);
				String jobdata = req.toParamString();
				mDBAdapter.addJob(MoimRequest.IMODE_BANNER_LIST, 1, 4, jobdata);
			}
		} else if (outmode.equals("951")) {
			// One banner item. Start and end arrive in seconds and are stored in milliseconds, so
			// 10 becomes 10000.
			long itemId = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMID), 0);
			String itemVer = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMVER));
			String itemDv = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMDV));
			String itemFlg = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMFLG));
			int itemRt = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMRT), 0);
			String itemTitle = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMTITLE));
			String itemLink = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMLINK));
			String itemChBody = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMCHBODY));
			long itemStDt = ProtocolTools.getLongValue(resParams, "PI1", 0) * 1000;
			long itemEndDt = ProtocolTools.getLongValue(resParams, "PI2", 0) * 1000;
			long photoId_w = -1;
			long photoId_h = -1;
			// For itemDv "1" two images are stored as type 4 photos, the first thumbnail as the _w
			// id and the second as the _h id; otherwise both stay -1.
			if (itemDv.equals("1")) {
				byte[] byteArrayThumb = ProtocolTools.convertThumbImage(ByteUtils.toBytesFromHexString(ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0])));
				photoId_w = mDBAdapter.insertPhoto(4, byteArrayThumb);
				byteArrayThumb = ProtocolTools.convertThumbImage(ByteUtils.toBytesFromHexString(ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[1])));
				photoId_h = mDBAdapter.insertPhoto(4, byteArrayThumb);
			}
			mDBAdapter.addBanner(itemId, itemVer, itemDv, itemFlg, itemRt, itemTitle, itemStDt, itemEndDt, itemLink, itemChBody, photoId_w, photoId_h);
		} else if (outmode.equals("952")) {
			// Ids arrive joined by "%" and are turned into a comma list with the trailing comma
			// removed. Example: "3%7%" becomes "3,7," and then "3,7".
			String itemIds = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMIDS));
			itemIds = itemIds.replaceAll("%", ",");
			if (itemIds.lastIndexOf(",") == itemIds.length() - 1) { 
				itemIds = itemIds.substring(0, itemIds.lastIndexOf(",")); 
			}
			mDBAdapter.deleteBanner(itemIds); 
		} else if (outmode.equals("301")) {
			// Full group info with the server's status code. Codes -3 and -1 delete the local
			// group; any other code inserts or updates it. The branch returns true without storing
			// a sync position.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			String title = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_TITLE));
			String memo = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMO));
			long owneruopk = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERUOPK), 0);
			String ownername = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERNAME));
			String ownerphone = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_OWNERPHONE));
			int memberCnt = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_MEMBERCNT), 0);
			int acpMemberCnt = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_ACPMEMBERCNT), 0);
			int status = ProtocolTools.getIntValue(resParams, "PI1", -1);
			byte[] byteArrayThumb = null;
			int existPhoto = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_EXISTPHOTO), 0);
			if (existPhoto == 1) {
				String thumbImg = ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]);
				byte byteArrayStream[] = ByteUtils.toBytesFromHexString(thumbImg);
				byteArrayThumb = ProtocolTools.convertThumbImage(byteArrayStream);
			}	

			if (status == -3 || status == -1) {
				long moimID = mDBAdapter.getMoimID(moimKey, false);
				if (moimID > 0) {
					MoimDBAdapter.getInstance(_context).deleteMoim(moimID);
				}
			} else {
				int addmemtype = ProtocolTools.getIntValue(resParams, "PI2", 0);
				int allowSearch = ProtocolTools.getIntValue(resParams, "PI3", 0);
				int shareJoinType = ProtocolTools.getIntValue(resParams, "PI4", 0);
				String sharePassword = ProtocolTools.getStringValue(resParams, "PSX1");
				String sharePasswordHint = ProtocolTools.getStringValue(resParams, "PSX2");
				int hasGPS = ProtocolTools.getIntValue(resParams, "PI5", 0);
				String geom = ProtocolTools.getStringValue(resParams, "PS1");
				String locName = ProtocolTools.getStringValue(resParams, "PSX3");
				String wifiSsid = ProtocolTools.getStringValue(resParams, "PSX4");
				String wifiMac = ProtocolTools.getStringValue(resParams, "PSX5");
				long createTime = ProtocolTools.getLongValue(resParams, "PL2", 0L);
				int moimType = ProtocolTools.getIntValue(resParams, "PI6", 0);
				long moimCopk = ProtocolTools.getLongValue(resParams, "PL3", -1);
				int cgsType = ProtocolTools.getIntValue(resParams, "PI7", 0);
				String isSecret = ProtocolTools.getStringValue(resParams, "PS2");
				String linkedCompanyName = ProtocolTools.getStringValue(resParams, "PSX6");

				double latitude = 999.0;
				double longitude = 999.0;
				if (hasGPS == 1) {
					String[] tempArr = geom.split(";");
					latitude = Double.parseDouble(tempArr[0]);
					longitude = Double.parseDouble(tempArr[1]);
				}

				// Status mapping: 0 is pending, any positive value accepted, -2 exit, -4
				// join-requested, -10 channel-plus not joined. Other negative codes such as -5
				// leave the status at 0.
				int mStatus = 0;
				if (status == 0) {
					mStatus = MoimDBAdapter.MoimColumns.STATUS_PENDING;
				} else if (status > 0) {
					mStatus = MoimDBAdapter.MoimColumns.STATUS_ACCEPTED;
				} else if (status == -2) {
					mStatus = MoimDBAdapter.MoimColumns.STATUS_EXIT;
				} else if (status == -4) {
					mStatus = MoimDBAdapter.MoimColumns.STATUS_REQJOIN;
				} else if (status == -10) {
					mStatus = MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN;
				}

				long moimID = mDBAdapter.getMoimID(moimKey, false);

				// Unlike the 321 and 351 branches, the update here keeps the server's add-member
				// type and share password.
				if (moimID > 0) {
					ContentValues initialValues = new ContentValues();
					initialValues.put("title", title);
					initialValues.put("description", memo);
					initialValues.put("status", mStatus);
					initialValues.put("ownerUOPK", owneruopk);
					initialValues.put("ownerName", ownername);
					initialValues.put("ownerPhone", ownerphone);
					initialValues.put("memALLCount", memberCnt);
					initialValues.put("memACPCount", acpMemberCnt);
					initialValues.put("addmemtype", addmemtype);
					initialValues.put("allowSearch", allowSearch);
					initialValues.put("shareJoinType", shareJoinType);
					initialValues.put("sharePassword", sharePassword);
					initialValues.put("sharePasswordHint", sharePasswordHint);

					initialValues.put("hasGPS", hasGPS);
					initialValues.put("latitude", latitude);
					initialValues.put("longitude", longitude);
					initialValues.put("locName", locName);
					initialValues.put("wifiMac", wifiMac);
					initialValues.put("wifiSsid", wifiSsid);
					initialValues.put("createTime", 1000*createTime);
					initialValues.put("modifiedTime", System.currentTimeMillis());
					initialValues.put("moimType", moimType);
					initialValues.put("moimCopk", moimCopk);
					initialValues.put("cgsType", cgsType);
					initialValues.put("isSecret", isSecret);
					initialValues.put("linkedCompanyName", linkedCompanyName);
					mDBAdapter.updateAnyTable("Moim", "_id=" + moimID, null,	initialValues);
					updateMoimPhoto(moimID, byteArrayThumb);
				} else {
					long photoId = -1;
					if (byteArrayThumb != null)
						photoId = mDBAdapter.insertPhoto(1, byteArrayThumb);
					MoimInfo minfo = new MoimInfo(-1, moimKey, title, memo, mStatus, owneruopk, ownername, ownerphone, memberCnt, acpMemberCnt, photoId);
					minfo.addmemType = addmemtype;
					minfo.allowSearch = allowSearch;
					minfo.shareJoinType = shareJoinType;
					minfo.sharePassword = sharePassword;
					minfo.sharePasswordHint = sharePasswordHint;
					minfo.hasGPS = hasGPS;
					minfo.latitude = latitude;
					minfo.longitude = longitude;
					minfo.locName = locName;
					minfo.wifiMac = wifiMac;
					minfo.wifiSsid = wifiSsid;
					minfo.createTime = createTime;
					minfo.moimType = moimType;
					minfo.moimCopk = moimCopk;
					minfo.cgsType = cgsType;
					minfo.isSecret = isSecret;
					minfo.linkedCompanyName = linkedCompanyName;
					mDBAdapter.insertMoim(minfo);
				}
			}

			if(MoimListFragment.getInstance() != null)	{
				MoimListFragment.getInstance().refreshUI(1, outmode);
			}
			return true;
		} else if (outmode.equals("305")) {
			// Group photo: the thumbnail is written to the file "mm_<gpk>" in the profile photo
			// directory. Any write error is ignored, and without a photo nothing is written.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));

			int existPhoto = ProtocolTools.getIntValue(resParams, MoimResponse.getKey(MoimParams.KEY_EXISTPHOTO), 0);
			if (existPhoto == 1) {
				String thumbImg = ProtocolTools.getStringValue(resParams, MoimResponse.KEY_THUMBIMG[0]);
				byte byteArrayStream[] = ByteUtils.toBytesFromHexString(thumbImg);
				byte[] byteArrayThumb = ProtocolTools.convertThumbImage(byteArrayStream);

				try {
					File pfile = new File(NMConfiguration.getInstance(_context).getProfilePhotoPath(), "mm_" + moimKey);
					FileOutputStream fout = new FileOutputStream(pfile);
					fout.write(byteArrayThumb);
					fout.flush();
					fout.close();
				} catch (Exception e) {
				}
			}
		} else if (outmode.equals("303")) {
			// Member list of a group: members are replaced from the target list and join requests
			// from the request list, using the same six-field request format as the outmode 103
			// branch.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			String targetUsers = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_TARGERUSERS));
			String reqTargetInofs = ProtocolTools.getStringValue(resParams, "PS1");
			
			resetMoimMembers(moimID, targetUsers, false);
			mDBAdapter.deleteAnyTable("MoimReqMembers", "moimID=?", new String[] { String.valueOf(moimID) } );
			if (reqTargetInofs != null && reqTargetInofs.length() > 0) {
				String[] tmembs = reqTargetInofs.split("%");
				for (String tok : tmembs) {
					if (tok.length() > 5) {
						String[] typepk= StringUtil.splitKeepingEmpty(tok, ";");
						mDBAdapter.insertMoimReqMember(moimID, ToolTip.getLongValue(typepk[0]), typepk[1], new String(ByteUtils.toBytesFromHexString(typepk[2])), 
								ToolTip.getIntValue(typepk[3]), new String(ByteUtils.toBytesFromHexString(typepk[4])), ToolTip.getLongValue(typepk[5])*1000, false);
					}
				}
			}
			return true;
		}else if (outmode.equals("411")) {		//일정을 등록
			// Schedule entries in 411, 414 and 424 follow the same steps. An owner unknown locally
			// is fetched at once and parsed by JiinDataManager; when the owner is still unknown,
			// the schedule is dropped.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			long ownerUopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
			long msSeq = ProtocolTools.getLongValue(resParams, "PL2", 0);
			String ezCal = ProtocolTools.getStringValue(resParams, "PSX1");
			String attendYn = ProtocolTools.getStringValue(resParams, "PS1");
			String isSecret = ProtocolTools.getStringValue(resParams, "PS2");
			
			long memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
			if (memberId == -1) {
				JiinResponse res = JiinProtocolHelper.addJiinNInfo(String.valueOf(ownerUopk), true, false);
				if (res.isSuccess())  {
					String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
					JiinDataManager.getInstance(_context).parseResponse("_frndsRequest", outm, res.getParamMap(0), -1, res);
					memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
				}
			}
			
			if (memberId > -1)	{
				MoimScheduleItem msItem = new MoimScheduleItem();
				msItem.setMsSeq(msSeq);
				// The group key must be numeric, since it is parsed with Long.parseLong.
				msItem.setGpk(Long.parseLong(moimKey));
				msItem.setMoimId(moimID);
				msItem.setOwnerUopk(ownerUopk);
				msItem.setAttendYn(attendYn);
				msItem.setIsSecret(isSecret);
				
				// Secret schedules are decoded with the group key. When decoding returns null, the
				// ciphertext is kept and the item marked encoded (1).
				if ("Y".equals(isSecret)) {
					String tempEzCal = MoimScheduleUtil.decodeSchedule(_context, moimID, ezCal);
					if (tempEzCal != null) {
						msItem.setStrCal(tempEzCal);
						msItem.setEncoded(0);
					} else {
						msItem.setStrCal(ezCal);
						msItem.setEncoded(1);
					}
				} else {
					msItem.setStrCal(ezCal);
					msItem.setEncoded(0);
				}
				
				
				// Plain or decoded schedules are stored and the day alarms rebuilt. Encoded ones
				// are stored only when the key version read from the ciphertext is above 0, and
				// the key is then requested; otherwise the schedule is not stored.
				if (msItem.getEncoded() == 0) {
					MoimScheduleUtil.replaceMoimSchedule(_context, msItem, 0);
					MoimScheduleAlarmUtil.addAlarm_MoimScheduleDay(_context);
				} else  {
					long secKeyVer = MoimScheduleUtil.getSecKeyVer4Ezcal(ezCal);
					if (secKeyVer > 0) {
						msItem.setSecKeyVer(secKeyVer);
						MoimScheduleUtil.replaceMoimSchedule(_context, msItem, 0);
						MoimTools.requestMoimSecureKey(_context, moimID, String.valueOf(secKeyVer), false);
					}
				}
			}
			
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			updateSyncSEQ(lastMsgId);
			return true;
		} else if (outmode.equals("414")) {		//일정을 변경
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			long ownerUopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
			long msSeq = ProtocolTools.getLongValue(resParams, "PL2", 0);
			String ezCal = ProtocolTools.getStringValue(resParams, "PSX1");
			String attendYn = ProtocolTools.getStringValue(resParams, "PS1");
			// Time from which attendance is deleted. A missing or non-numeric value falls back to
			// 0.
			String delAttendTime = ProtocolTools.getStringValue(resParams, "PS2");
			String isSecret = ProtocolTools.getStringValue(resParams, "PS3");
			
			long memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
			if (memberId == -1) {
				JiinResponse res = JiinProtocolHelper.addJiinNInfo(String.valueOf(ownerUopk), true, false);
				if (res.isSuccess())  {
					String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
					JiinDataManager.getInstance(_context).parseResponse("_frndsRequest", outm, res.getParamMap(0), -1, res);
					memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
				}
			}
			
			if (memberId > -1)	{
				long longDelAttendTime = 0;
				try {	longDelAttendTime = Long.parseLong(delAttendTime);	} catch (Exception e) {};
				MoimScheduleItem msItem = new MoimScheduleItem();
				msItem.setMsSeq(msSeq);
				msItem.setGpk(Long.parseLong(moimKey));
				msItem.setMoimId(moimID);
				msItem.setOwnerUopk(ownerUopk);
				msItem.setAttendYn(attendYn);
				msItem.setIsSecret(isSecret);
				
				if ("Y".equals(isSecret)) {
					String tempEzCal = MoimScheduleUtil.decodeSchedule(_context, moimID, ezCal);
					if (tempEzCal != null) {
						msItem.setStrCal(tempEzCal);
						msItem.setEncoded(0);
					} else {
						msItem.setStrCal(ezCal);
						msItem.setEncoded(1);
					}
				} else {
					msItem.setStrCal(ezCal);
					msItem.setEncoded(0);
				}
				
				
				if (msItem.getEncoded() == 0) {
					// longDelAttendTime is handed to replaceMoimSchedule here, where the 411
					// branch passes 0.
					MoimScheduleUtil.replaceMoimSchedule(_context, msItem, longDelAttendTime);
					MoimScheduleAlarmUtil.addAlarm_MoimScheduleDay(_context);
				} else  {
					long secKeyVer = MoimScheduleUtil.getSecKeyVer4Ezcal(ezCal);
					if (secKeyVer > 0) {
						msItem.setSecKeyVer(secKeyVer);
						MoimScheduleUtil.replaceMoimSchedule(_context, msItem, longDelAttendTime);
						MoimTools.requestMoimSecureKey(_context, moimID, String.valueOf(secKeyVer), false);
					}
				}
			}
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			updateSyncSEQ(lastMsgId);
			return true;
		} else if (outmode.equals("417")) {		//일정을 삭제
			// Only the schedule sequence is needed to delete the schedule.
			ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long msSeq = ProtocolTools.getLongValue(resParams, "PL1", 0);

			MoimScheduleUtil.deleteMoimSchedule(_context, msSeq);
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			updateSyncSEQ(lastMsgId);
			
			return true;
		}else if (outmode.equals("421")) {		//일정에 참석
			// One member's attendance for one schedule day. The day row is found by schedule
			// sequence and day number, and nothing is stored when it does not exist.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			long ownerUopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
			long msSeq = ProtocolTools.getLongValue(resParams, "PL2", 0);
			int attendDh = ProtocolTools.getIntValue(resParams, "PI1", 0);
			String attendYn = ProtocolTools.getStringValue(resParams, "PS1");
			long memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
			if (memberId == -1) {
				JiinResponse res = JiinProtocolHelper.addJiinNInfo(String.valueOf(ownerUopk), true, false);
				if (res.isSuccess())  {
					String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
					JiinDataManager.getInstance(_context).parseResponse("_frndsRequest", outm, res.getParamMap(0), -1, res);
					memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
				}
			}
			
			if (memberId > -1) {
				long msdSeq = MoimScheduleUtil.getMoimScheduleDayId(_context, msSeq, attendDh);
				if (msdSeq > 0) {
					ContentValues initialValues = new ContentValues();
					initialValues.put("msSeq", msSeq);
					initialValues.put("msdSeq", msdSeq);
					initialValues.put("moimID", moimID);
					initialValues.put("uopk", ownerUopk);
					initialValues.put("attendYn", attendYn);
					initialValues.put("regTime", System.currentTimeMillis());
					
					// Upsert: the row for this day and user is updated, and inserted only when no
					// row matched.
					if (1 > mDBAdapter.updateAnyTable("MoimScheduleAttend", "msdSeq = ?  and uopk = ? " ,
							new String[] { String.valueOf(msdSeq) , String.valueOf(ownerUopk) } , initialValues)) {
						mDBAdapter.insertAnyTable("MoimScheduleAttend", initialValues);
					}
				}
			}
			
			lastMsgId = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_LASTMSGID));
			updateSyncSEQ(lastMsgId);
			return true; 
		}else if (outmode.equals("424")) {		//일정을 변경
			// Like 414, but it has no delete time, adds no day alarm and stores no sync position.
			// When resetAttendInfo is "Y", all attendance for the schedule is deleted after a
			// plain schedule is stored.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			long ownerUopk = ProtocolTools.getLongValue(resParams, "PL1", 0);
			long msSeq = ProtocolTools.getLongValue(resParams, "PL2", 0);
			String ezCal = ProtocolTools.getStringValue(resParams, "PSX1");
			String attendYn = ProtocolTools.getStringValue(resParams, "PS1");
			String resetAttendInfo = ProtocolTools.getStringValue(resParams, "PS2");
			String isSecret = ProtocolTools.getStringValue(resParams, "PS3");
			
			long memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
			if (memberId == -1) {
				JiinResponse res = JiinProtocolHelper.addJiinNInfo(String.valueOf(ownerUopk), true, false);
				if (res.isSuccess())  {
					String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
					JiinDataManager.getInstance(_context).parseResponse("_frndsRequest", outm, res.getParamMap(0), -1, res);
					memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
				}
			}
				
			if (memberId > -1) {
				MoimScheduleItem msItem = new MoimScheduleItem();
				msItem.setMsSeq(msSeq);
				msItem.setGpk(Long.parseLong(moimKey));
				msItem.setMoimId(moimID);
				msItem.setOwnerUopk(ownerUopk);
				msItem.setAttendYn(attendYn);
				msItem.setIsSecret(isSecret);
				
				if ("Y".equals(isSecret)) {
					String tempEzCal = MoimScheduleUtil.decodeSchedule(_context, moimID, ezCal);
					if (tempEzCal != null) {
						msItem.setStrCal(tempEzCal);
						msItem.setEncoded(0);
					} else {
						msItem.setStrCal(ezCal);
						msItem.setEncoded(1);
					}
				} else {
					msItem.setStrCal(ezCal);
					msItem.setEncoded(0);
				}
				
				
				if (msItem.getEncoded() == 0) {
					MoimScheduleUtil.replaceMoimSchedule(_context, msItem, 0);
					if ("Y".equals(resetAttendInfo)) 	mDBAdapter.deleteAnyTable("MoimScheduleAttend", "msSeq = ? ", new String[] { String.valueOf(msSeq) } ); 
				} else  {
					long secKeyVer = MoimScheduleUtil.getSecKeyVer4Ezcal(ezCal);
					if (secKeyVer > 0) {
						msItem.setSecKeyVer(secKeyVer);
						MoimScheduleUtil.replaceMoimSchedule(_context, msItem, 0);
						MoimTools.requestMoimSecureKey(_context, moimID, String.valueOf(secKeyVer), false);
					}
				}
			}
			return true;
		} else if (outmode.equals("425")) {		//일정에 전체 명단 (Y or N)
			// Full attendance list for one schedule day. Existing rows for the day are deleted
			// first, then a "Y" row is inserted for each uopk in PS1 and an "N" row for each in
			// PS2.
			String moimKey = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_MOIMGPK));
			long moimID = mDBAdapter.getMoimID(moimKey, false);
			long msSeq = ProtocolTools.getLongValue(resParams, "PL1", 0);
			int attendDh = ProtocolTools.getIntValue(resParams, "PI1", 0);
			String attendUsersY = ProtocolTools.getStringValue(resParams, "PS1");
			String attendUsersN = ProtocolTools.getStringValue(resParams, "PS2");
			
			long msdSeq = MoimScheduleUtil.getMoimScheduleDayId(_context, msSeq, attendDh);
			if (msdSeq > 0) {
				mDBAdapter.deleteAnyTable("MoimScheduleAttend", "msdSeq = ? ", new String[] { String.valueOf(msdSeq) } ); 

				// Entries are "uopk;..." joined by "%", and only the part before the first ";" is
				// used. Example: "77;a%88;b" gives uopk 77 and 88. Each entry has its own try
				// block, so one bad entry is skipped without stopping the rest.
				String[] attendY = attendUsersY.split("%");
				if (attendY != null && attendY.length > 0) {
					for (int i = 0; i < attendY.length; i++) {
						try {
							long ownerUopk = Long.parseLong(attendY[i].split(";")[0]);
							long memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
							if (memberId == -1) {
								JiinResponse res = JiinProtocolHelper.addJiinNInfo(String.valueOf(ownerUopk), true, false);
								if (res.isSuccess())  {
									String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
									JiinDataManager.getInstance(_context).parseResponse("_frndsRequest", outm, res.getParamMap(0), -1, res);
									memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
								}
							}
								
							if (memberId > -1) {
								ContentValues initialValues = new ContentValues();
								initialValues.put("msSeq", msSeq);
								initialValues.put("msdSeq", msdSeq);
								initialValues.put("moimID", moimID);
								initialValues.put("uopk", ownerUopk);
								initialValues.put("attendYn", "Y");
								initialValues.put("regTime", System.currentTimeMillis());
								mDBAdapter.insertAnyTable("MoimScheduleAttend", initialValues);
							}
						} catch (Exception e) {	}
					}
				}
				
				String[] attendN = attendUsersN.split("%");
				if (attendN != null && attendN.length > 0) {
					for (int i = 0; i < attendN.length; i++) {
						try {
							long ownerUopk = Long.parseLong(attendN[i].split(";")[0]);
							long memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
							if (memberId == -1) {
								JiinResponse res = JiinProtocolHelper.addJiinNInfo(String.valueOf(ownerUopk), true, false);
								if (res.isSuccess())  {
									String outm = (String)res.getParamMap(0).get(JiinResponse.KEY_OUTPUTMODE);
									JiinDataManager.getInstance(_context).parseResponse("_frndsRequest", outm, res.getParamMap(0), -1, res);
									memberId = MoimDBAdapter.getInstance(_context).getMemberID(ownerUopk, null);
								}
							}
								
							if (memberId > -1) {
								ContentValues initialValues = new ContentValues();
								initialValues.put("msSeq", msSeq);
								initialValues.put("msdSeq", msdSeq);
								initialValues.put("moimID", moimID);
								initialValues.put("uopk", ownerUopk);
								initialValues.put("attendYn", "N");
								initialValues.put("regTime", System.currentTimeMillis());
								mDBAdapter.insertAnyTable("MoimScheduleAttend", initialValues);
							}
						} catch (Exception e) {	}
					}
				}
			}
			return true; 
		}else if (outmode.equals("601")) {
			// Wi-Fi bookmark shared from the server. Coordinates default to 999 when absent.
			WifiTagBookmarkItem tempItem = new WifiTagBookmarkItem();
			tempItem.setWifiSSID(ProtocolTools.getStringValue(resParams, "PSX1"));
			tempItem.setWifiBSSID(ProtocolTools.getStringValue(resParams, "PSX2"));
			tempItem.setLatitude(ProtocolTools.getDoubleValue(resParams, "PD1", 999));
			tempItem.setLongitude(ProtocolTools.getDoubleValue(resParams, "PD2", 999));
			tempItem.setLocName(ProtocolTools.getStringValue(resParams, "PSX3"));
						
			tempItem.setName(ProtocolTools.getStringValue(resParams, "PSX4"));
			tempItem.setBookmarkTime(ProtocolTools.getLongValue(resParams, "PL1", 0));
			tempItem.setsKey(ProtocolTools.getLongValue(resParams, "PL2", 0));
			tempItem.setWifiPw(ProtocolTools.getStringValue(resParams, "PSX5"));
						
			tempItem.setMemo(ProtocolTools.getStringValue(resParams, "PSX6"));
			tempItem.setIsBookmark(ProtocolTools.getIntValue(resParams, "PI1", 0));
			tempItem.setIsShare(ProtocolTools.getIntValue(resParams, "PI2", 0));
			tempItem.setIconType(ProtocolTools.getIntValue(resParams, "PI3", 0));
						
			tempItem.setWifiPwShareType(ProtocolTools.getIntValue(resParams, "PI4", 0));
			String attatFileInfos = ProtocolTools.getStringValue(resParams, "PS2");

			tempItem.setWifiKey(ProtocolTools.getLongValue(resParams, "PL3", -1));
			tempItem.setOwnerUopk(ProtocolTools.getLongValue(resParams, "PL4", -1));
			tempItem.setShareTime(ProtocolTools.getLongValue(resParams, "PL5", 0));

			tempItem.setAttatFileIds(attatFileInfos);
						
			// Latitude within ±200 means the bookmark has a location. Example: the default 999
			// gives hasGPS 0, while 37.5 gives 1.
			tempItem.setHasGPS(Math.abs(tempItem.getLatitude()) < 200? 1:0);
			ProtocolTools.getStringValue(resParams, "PS1");
			ProtocolTools.getStringValue(resParams, "PSX7");
			ProtocolTools.getIntValue(resParams, "PI5", 0);

			ContentValues initialValues = new ContentValues();
			initialValues.put("wifiBSSID", tempItem.getWifiBSSID());
			initialValues.put("wifiSSID", tempItem.getWifiSSID());
			initialValues.put("hasGPS", tempItem.getHasGPS());
			initialValues.put("latitude", tempItem.getLatitude());
			initialValues.put("longitude", tempItem.getLongitude());
			initialValues.put("locName", tempItem.getLocName());
			initialValues.put("name", tempItem.getName());
			initialValues.put("sKey", tempItem.getsKey());
			initialValues.put("wifiPw", tempItem.getWifiPw());
			initialValues.put("memo", tempItem.getMemo());
			initialValues.put("isBookmark", tempItem.getIsBookmark());
			initialValues.put("isShare", tempItem.getIsShare());
			initialValues.put("iconType", tempItem.getIconType());
			initialValues.put("attatInfos", attatFileInfos);
			initialValues.put("wifiKey", tempItem.getWifiKey());
			initialValues.put("wifiPwShareType", tempItem.getWifiPwShareType());
			initialValues.put("ownerUopk", tempItem.getOwnerUopk());
			initialValues.put("bookmarkTime", tempItem.getBookmarkTime());
			initialValues.put("shareTime", tempItem.getShareTime());
		
			// Upsert keyed on BSSID and owner uopk. The item's id is set only when a new row is
			// inserted.
			if (1 > mDBAdapter.updateAnyTable("WIFIHistory", "wifiBSSID = ? and ownerUopk = ? " ,
				new String[] { tempItem.getWifiBSSID() , String.valueOf(tempItem.getOwnerUopk()) } , initialValues)) {
				long wifi_id = mDBAdapter.insertAnyTable("WIFIHistory", initialValues);
				tempItem.setId(wifi_id);
			}
		} else if (outmode.equals("960")) { // 추천 애플리케이션 버전 확인
			String rcmappver = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_RCMAPPVER));
			// A list request for linked apps is queued only when setRcmAppVer returns true,
			// passing the ids already stored.
			if (NMConfiguration.getInstance(_context).setRcmAppVer(rcmappver, true)) {
				MoimRequest req = MoimProtocolHelper.getRequest(MoimRequest.IMODE_LINKAPP_LIST, true);
				String itemsIds = mDBAdapter.getLinkAppItemIds();
				req.setParam(MoimRequest.getKey(MoimParams.KEY_ITEMIDS), itemsIds);
				String jobdata = req.toParamString();
				mDBAdapter.addJob(MoimRequest.IMODE_LINKAPP_LIST, 1, 4, jobdata);
			}
		} else if (outmode.equals("961")) { // 추천 애플리케이션 항목 조회 (결과)
			// One linked app item is added to the local table.
			long itemId = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMID), 0);
			String itemVer = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMVER));
			String itemExt = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMEXT));
			String itemName = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMNAME));
			String itemPack = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMPACK));
			mDBAdapter.addLinkAppItem(itemId, itemVer, itemExt, itemName, itemPack);
		} else if (outmode.equals("962")) {
			// Same id conversion as the banner deletion, then each id becomes a bound parameter.
			// Example: "3%7%" becomes "3,7", the clause becomes "_id IN (?,?)" and the arguments
			// {"3","7"}.
			String itemIds = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMIDS));
			itemIds = itemIds.replaceAll("%", ",");
			if (itemIds.lastIndexOf(",") == itemIds.length() - 1) { 
				itemIds = itemIds.substring(0, itemIds.lastIndexOf(",")); 
			}
			mDBAdapter.deleteAnyTable("LinkApp", "_id IN (" + itemIds.replaceAll("[^,]+", "?") + ")", itemIds.split(",")); 
		} else if (outmode.equals("930")) { // 팝업 공지사항 Items 메시지 
			long itemId = ProtocolTools.getLongValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMID), 0);
			String itemLink = ProtocolTools.getStringValue(resParams, MoimResponse.getKey(MoimParams.KEY_ITEMLINK));

			NMConfiguration conf = NMConfiguration.getInstance(_context); 
			// A popup notice is queued only when its id is higher than the last one stored.
			if (conf.getLastPoupNotiID() < itemId) {
				conf.addPoupNoti(new String[] { Long.toString(itemId),  itemLink});
			}
		} else if (outmode.equals("390")) { // 채널 그룹 정보 업데이트
			// Unread notice count and last notice title are written to every channel-type group
			// row with this company key. Keys of 0 or less are ignored.
			long copk = ProtocolTools.getLongValue(resParams, "PL1", -1);
			int newCnt = ProtocolTools.getIntValue(resParams, "PI1", 0);
			String lastNotiTitle = ProtocolTools.getStringValue(resParams, "PSX1");
			if(copk > 0 ){
				ContentValues initialValues = new ContentValues();
				initialValues.put("noViewNotiCnt", newCnt);
				initialValues.put("lastNotiTitle", lastNotiTitle);
				mDBAdapter.updateAnyTable("Moim", "moimCopk = ? and moimType = ? ",
						new String[] { String.valueOf(copk) , String.valueOf(MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL) } , initialValues);
			}
		} else {
			super.parseResponse(inmode, outmode, resParams);
		}
		// Reached by every branch that does not return early; branches that never set it return
		// false.
		return bRefreshNeed;
	} 

	/**
	 * Writes both ids to the in-memory configuration and to the config table row selected by the
	 * configuration version, so the two stay in step.
	 */
	public synchronized void updateNotiFaqID(int lastNId, int lastFId) {
		ContentValues upValues = null;
		NMConfiguration conf = NMConfiguration.getInstance(_context);
		
		conf.setLastNotiID(lastNId);
		conf.setLastFaqID(lastFId);

		upValues = new ContentValues();
		upValues.put("lastNotiID", lastNId);
		upValues.put("lastFaqID", lastFId);			
		mDBAdapter.updateConfigData(conf.getVersion(), upValues);
	}
	
	/**
	 * Records the last processed message id, both in the configuration and in the config table's
	 * syncMMSEQ column. The outmode 351 notification check reads this value back through
	 * getSyncMoimSEQ.
	 */
	public synchronized void updateSyncSEQ(String lastMsgId) {
		ContentValues upValues = null;

		NMConfiguration conf = NMConfiguration.getInstance(_context);
		conf.setSyncMoimSEQ(lastMsgId);
		
		upValues = new ContentValues();
		upValues.put("syncMMSEQ", lastMsgId);
		mDBAdapter.updateConfigData(conf.getVersion(), upValues);
	}
	
	/**
	 * Delete-then-insert replaces a group's member rows with the given list; calling
	 * setMoimMembers alone would add to the existing rows.
	 */
	public synchronized void resetMoimMembers(long moimID, String targetUsers, boolean bFirst) {
		deleteAllMoimMembers(moimID);
		setMoimMembers(moimID, targetUsers, bFirst);
	}

	public synchronized void deleteAllMoimMembers(long moimID) {
		mDBAdapter.deleteAnyTable("MoimMembers", "moimID=?", new String[] { String.valueOf(moimID) } );
	}

	/**
	 * Each "%"-separated entry is "uopk;phone;hexName;joinType;int;seconds;hexCdName". The join
	 * type is mapped to a member status, seconds are scaled to milliseconds, and the last two
	 * fields may be missing (time defaults to 0). Example: "77;010;<hexName>;1;0;10" inserts uopk
	 * 77 with time 10000 ms. The member counts are recomputed once after all inserts.
	 */
	public synchronized void setMoimMembers(long moimID, String targetUsers, boolean bFirst) {
		String[] lines = targetUsers.split("%");
		for (int ii = 0; lines != null && ii < lines.length; ii++) {
			String[] membs = StringUtil.splitKeepingEmpty(lines[ii], ";");
			if (membs != null) {
				int joinType = ToolTip.getIntValue(membs[3], 0);
				long uopk = ToolTip.getLongValue(membs[0], -1);
				mDBAdapter.insertMoimMember(moimID, uopk, membs[1], new String(ByteUtils.toBytesFromHexString(membs[2])), MoimDBAdapter.MoimMemberColumns.getMoimMemberStatus(joinType), ToolTip.getIntValue(membs[4]),
						ToolTip.getLongValue(ToolTip.getStrValue(membs, 5, null), 0)*1000, new String(ByteUtils.toBytesFromHexString(ToolTip.getStrValue(membs, 6, null)) ), bFirst);
			}
		}
		
		mDBAdapter.updateMoimMemCount(moimID);
	}
	
	/**
	 * Replaces a group's photo. The current photo id is read from the Moim row and that photo row
	 * deleted. A new photo is inserted through the three-argument insertPhoto with the old id when
	 * one existed, else the two-argument form, and the row is pointed at it. A null photo sets the
	 * column to NULL. Returns true only when the Moim row was updated.
	 */
	public boolean updateMoimPhoto(long _id, byte[] photo) {
		boolean done = false;
		long photoId = 0;
		String cols[] = new String[] {"photoID"};
		Cursor mCursor = mDBAdapter.getDatabase().query(true, "Moim", cols, "_id=" + _id, null, null, null, null, null);
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			if (!mCursor.isNull(0))
				photoId = mCursor.getLong(0);
		}
		mCursor.close();

		if (photoId > 0) {
			mDBAdapter.deletePhoto(photoId);
		}

		if (photo != null) {
			if (photoId > 0) {
				photoId = mDBAdapter.insertPhoto(1, photoId, photo);
			} else {
				photoId = mDBAdapter.insertPhoto(1, photo);
			}

			if (photoId > 0) {
				ContentValues initialValues = new ContentValues();
				initialValues.put("photoID", photoId);
				done = (mDBAdapter.updateAnyTable("Moim", "_id=" + _id, null, initialValues) > 0);
			}
		} else {
			ContentValues initialValues = new ContentValues();
			initialValues.putNull("photoID");
			done = (mDBAdapter.updateAnyTable("Moim", "_id=" + _id, null,	initialValues) > 0);
		}
		return done;
	}

	/**
	 * Applies added (A), updated (U) and deleted (D) member entries to one group and recomputes
	 * the member counts once at the end. Entries for this user's own uopk are skipped.
	 */
	public synchronized void chanageMemberInfo(long moimID, String modifyUsers) {
		// 형식: "A|U|D;" + uopk + ";" + phone + ";" + hex(name) + ";" + status + ";" + hex(cdName) + "%"
		String[] musers = modifyUsers.split("%");
		for (int i = 0; musers != null && i < musers.length; i++) {
			String[] param = musers[i].split(";");
			if (param != null) {
				long uopk = ToolTip.getLongValue(param[1], 0);
				String cdName = new String(ByteUtils.toBytesFromHexString(ToolTip.getStrValue(param, 5, null)));
				if (uopk == NMConfiguration.getInstance(_context).getUOPK()) {
					// 나 자신에 대한 항목은 건너뜀
				} else if (param[0].equalsIgnoreCase("A") || param[0].equalsIgnoreCase("U")) {
					// Status from the entry's fifth field; the phone and decoded name build the
					// lookup member.
					int status = MoimDBAdapter.MoimMemberColumns.getMoimMemberStatus(param[4]);
					BaseMember bm = new BaseMember(param[2], new String(ByteUtils.toBytesFromHexString(param[3])));
					long memberID = mDBAdapter.getMemberID(uopk, bm);
					if (uopk == 0) {
						// 가입 신청 외부 맴버
						if (memberID < 0) {
							mDBAdapter.insertMoimMember(moimID, uopk,	bm.getPhoneNum(), bm.getName(), status, 0, 0, cdName, false);
						} else if (mDBAdapter.isMoimMember(moimID, memberID)) {
							ContentValues initialValues = new ContentValues();
							initialValues.put("status", status);
							initialValues.put("cdName", cdName);
							mDBAdapter.updateAnyTable("MoimMembers", "moimID=" + moimID + " AND "
											+ "memberID=" + memberID, null, initialValues);
						} else {
							mDBAdapter.insertMoimMember(moimID, memberID, status, 0, 0, cdName);
						}
					} else if (status == 0) {
						// 비회원으로 변경
						mDBAdapter.deleteMoimMember(moimID, memberID);
						// After the member's row is removed, a phone-only member (uopk 0) is
						// looked up, reused if found and created otherwise.
						memberID = mDBAdapter.getMemberIDByUopkNPhone(0, bm.getPhoneNum(), null);
						if (memberID < 0) {
							mDBAdapter.insertMoimMember(moimID, 0, bm.getPhoneNum(), bm.getName(), status, 0, 0, cdName, false);
						} else {
							mDBAdapter.insertMoimMember(moimID, memberID, status, 0, 0, cdName);
						}
						
						// 해당 사용자의 일정 참여 정보 삭제
						MoimScheduleUtil.deleteMoimScheduleAttend4Uopk(_context, moimID, uopk);
					} else if (!mDBAdapter.isMoimMember(moimID, memberID)) {
						// The phone-only row, if any, is removed so the member is stored once,
						// keyed by uopk.
						memberID = mDBAdapter.getMemberIDByUopkNPhone(0, bm.getPhoneNum(), null);
						if (memberID > 0)
							mDBAdapter.deleteMoimMember(moimID, memberID);
						// 전화번호로 등록된 멤버 정보를 삭제하고 UOPK로 다시 생성
						mDBAdapter.insertMoimMember(moimID, uopk, bm.getPhoneNum(), bm.getName(), status, 0, 0, cdName, false);
					} else {
						// Existing member: status and display name are updated and any pending
						// join request of that member removed.
						ContentValues initialValues = new ContentValues();
						initialValues.put("status",	status);
						initialValues.put("cdName",	cdName);
						mDBAdapter.updateAnyTable("MoimMembers", "moimID=" + moimID + " AND "
										+ "memberID=" + memberID, null, initialValues);
						mDBAdapter.deleteMoimReqMember(moimID, memberID); 
					}
				} else if (param[0].equalsIgnoreCase("D")) {
					// Deletion uses the uopk together with the phone from the entry.
					mDBAdapter.deleteMoimMember(moimID, uopk, param[2]);
				}
			}
		}
		mDBAdapter.updateMoimMemCount(moimID);
	}

	/**
	 * True when the group's stored owner phone equals this device's phone number; false when the
	 * group has no owner phone.
	 */
	public boolean amIMoimUser(String gpk) {
		String owphone = mDBAdapter.getMoimOwnerPhone(gpk);
		if (owphone != null && NMConfiguration.getInstance(_context).getPhoneNum().equals(owphone)) 
			return true;
		else 
			return false;
	}
	
	/**
	 * Notifies about a new group invitation. With no NeMoimActivity instance, the notification
	 * opens that activity as single top; otherwise it opens the address book selection on its
	 * received-groups tab. Both use the same fixed notification id and message.
	 */
	private void showNotify(long moimID, String moimTitle, String senderName) {
		if (NeMoimActivity.getInstance() == null) {
			Intent it = new Intent(_context, NeMoimActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			it.putExtra("_boot", "C2DM2MOIM");

			String notiTitle = _context.getString(R.string.msg_cendm_mdm_new_group_add_guide);
			int notiID = AndroidTools.DEF_PENDING_MOIM_ID;
			String tempMsg = String.format(_context.getString(R.string.msg_cendm_mdm_new_group_add_complete), senderName, moimTitle);
			
			AndroidTools.showNotify(_context, notiID, "M", Integer.toString(notiID), it, notiTitle, tempMsg, true);
		} else {
			Intent it = new Intent(_context, AddrbookSelectActivity.class);
			it.putExtra("_execMode", NearbigDef.EXEC_ADDRS_TABMOIMRECV);
			it.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			it.putExtra("_boot", "C2DM2MOIM");

			String notiTitle = _context.getString(R.string.msg_cendm_mdm_new_group_add_guide);
			int notiID = AndroidTools.DEF_PENDING_MOIM_ID;
			String tempMsg = String.format(_context.getString(R.string.msg_cendm_mdm_new_group_add_complete), senderName, moimTitle);
			
			AndroidTools.showNotify(_context, notiID, "M", Integer.toString(notiID), it, notiTitle, tempMsg, true);
		}
		
	}

	/**
	 * Join request notification that opens the waiting-members screen with the group passed as an
	 * extra. The notification id is derived from the message id.
	 */
	private void showNotifyRequestMoimJoin(MoimInfo moimInfo, String senderName, long msgId) {
		Intent it = new Intent(_context, SettingProfileActivity.class);
		it.putExtra("_execMode", NearbigDef.EXEC_GROUP_MGMT_WAITJOINMEMBER);
		it.putExtra("moimInfo", moimInfo);
		String notiTitle = _context.getString(R.string.lb_noti_title);
		int notiID = AndroidTools.getExtNotiID(msgId);
		String tempMsg = _context.getString(R.string.msg_request_group_joined, senderName, moimInfo.getTitle());
		
		AndroidTools.showNotify(_context, notiID, "M", Integer.toString(notiID), it, notiTitle, tempMsg, true);
	}			

	/**
	 * Returns 0 when the target is already a member, 2 when the target's member status is 0, 1
	 * when adding is allowed (this user owns the group or its add-member type is 0) and 0
	 * otherwise. bType 8 skips the membership check. Example: owner 5, myuopk 6 and addmemtype 1
	 * give 0.
	 */
	public int canAddMember(int bType, String gpk, long targetUopk, long myuopk) {
		long moimID = MoimDBAdapter.getInstance(_context).getMoimID(gpk, false);
		boolean bMember = (bType==8) ? false :  MoimDBAdapter.getInstance(_context).isMoimMember(moimID, MoimDBAdapter.getInstance(_context).getMemberID(targetUopk, null) );
		if(bMember) return 0;
		
		int iMemberStatus = MoimDBAdapter.getInstance(_context).getStatusMoimMember(moimID, MoimDBAdapter.getInstance(_context).getMemberID(targetUopk, null));
		if(iMemberStatus == 0) return 2; //가입 신청됨.
		
		boolean bOk = false;
		Cursor c = MoimDBAdapter.getInstance(_context).fetchMoim(moimID);
		if (c != null && c.getCount() > 0) {
			int cidxO = c.getColumnIndex("ownerUOPK");
			int cidxA = c.getColumnIndex("addmemtype");
			long ownerUopk = c.getLong(cidxO);
			int addMemType = c.getInt(cidxA);
			if (ownerUopk == myuopk || addMemType == 0)
				bOk = true;
		}
		c.close();
		
		return (bOk)?1:0;
	}

	/**
	 * Status is cursor column 2 of the group row, or -1 when no row is found.
	 */
	public int getMoimStatus(String gpk) {
		long moimID = MoimDBAdapter.getInstance(_context).getMoimID(gpk, false);
		int status = -1;
		Cursor c = MoimDBAdapter.getInstance(_context).fetchMoim(moimID);
		if (c != null && c.getCount() > 0) {
			status = c.getInt(2);
		}
		c.close();
		return status;
	}
	
	public int getMoimStatus(long moimID) {
		int status = -1;
		Cursor c = MoimDBAdapter.getInstance(_context).fetchMoim(moimID);
		if (c != null && c.getCount() > 0) {
			status = c.getInt(2);
		}
		c.close();
		return status;
	}

	/**
	 * Resolves the group key to a local id and delegates.
	 */
	public MoimInfo getMoimInfo(String gpk) {
		long moimID = MoimDBAdapter.getInstance(_context).getMoimID(gpk, false);
		return getMoimInfo(moimID);
	}
	
	/**
	 * Builds a MoimInfo from the group row by fixed cursor column positions, so a column order
	 * change in fetchMoim must be mirrored here. Returns null for an id below 0 or a missing row.
	 * createTime is divided by 1000 back to seconds. Pending groups also load their pending member
	 * file, and secret groups ("Y") load their key list.
	 */
	public MoimInfo getMoimInfo(long moimID) {
		MoimInfo moimInfo = null;
		if (moimID > -1) {
			Cursor c = MoimDBAdapter.getInstance(_context).fetchMoim(moimID);
			if (c != null && c.getCount() > 0) {
				moimInfo = new MoimInfo(moimID, c.getString(1), c.getString(3), c.getString(4), c.getInt(2), c.getLong(5), c.getString(6), c.getString(7), c.getInt(8), c.getInt(9), c.getLong(10));
				moimInfo.follow = c.getInt(11);
				moimInfo.bookmark = c.getInt(12);
				moimInfo.addmemType = c.getInt(13);
				moimInfo.allowSearch = c.getInt(14);
				moimInfo.shareJoinType = c.getInt(15);
				moimInfo.sharePassword = c.getString(16);
				moimInfo.sharePasswordHint = c.getString(17);

				moimInfo.hasGPS = c.getInt(18);
				moimInfo.latitude = c.getDouble(19);
				moimInfo.longitude = c.getDouble(20);
				moimInfo.locName = c.getString(21);

				moimInfo.reqMemberCnt = c.getInt(22);
				moimInfo.reqRejectCnt = c.getInt(23);

				moimInfo.wifiMac = c.getString(24);
				moimInfo.wifiSsid = c.getString(25);
				moimInfo.createTime = c.getLong(26) / 1000;
				
				moimInfo.moimType = c.getInt(27);
				moimInfo.moimCopk = c.getLong(28);
				moimInfo.cgsType = c.getInt(29);
				moimInfo.isSecret = c.getString(30);
				moimInfo.linkedCompanyName = c.getString(31);
				
				moimInfo.newReqMemberCnt = c.getInt(32);
				c.close();

				if (moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_PENDING
						|| moimInfo.getStatus() == MoimDBAdapter.MoimColumns.STATUS_PENDING_ACPF) {
					moimInfo.setPendingMembers(getPendingMoimMembersInfo(moimInfo.getGPKLong()));
				}
				
				if("Y".equals(moimInfo.isSecret)){
					moimInfo.setSecKeys(MoimTools.getMoimSecretKeysArrayList(_context, moimInfo.getId()));
				}
			}
			if (c != null)	c.close();
		}
		
		return moimInfo;
	}
	
	/**
	 * Builds a comma-separated name list from "phone;hexName" entries joined by "%". The stored
	 * name for the phone is used when found. When the lookup returns the phone itself, the hex
	 * name is decoded; when nothing is found, the phone is shown. Example: two entries with known
	 * names "Kim" and "Lee" give "Kim,Lee".
	 */
	public synchronized String getPendingMembersName(String targetUsers) {
		String[] lines = targetUsers.split("%");
		StringBuilder sbNames = new StringBuilder();
		int mi = 0;
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		for (int ii = 0; lines != null && ii < lines.length; ii++) {
			String[] membs = lines[ii].split(";");
			String name = null;
			if (membs != null) {
				if (membs.length > 1) {
					name = dba.getMemberNameByPhone(membs[0]);
				} 

				if (name == null) {
					name = membs[0];
				} else if (name.equals(membs[0])) {
					name = new String(ByteUtils.toBytesFromHexString(membs[1].trim()));
				}
				mi++;
				if (mi > 1) sbNames.append(",");
				sbNames.append(name);
			}
		}
		return sbNames.toString();
	}
	
	/**
	 * Appends a BaseMember for each "phone;hexName;uopk;flag" entry to lists. Returns at once for
	 * a null or empty list, and blank entries are skipped.
	 */
	public synchronized void setPendingMembers(ArrayList<BaseMember> lists, String targetUsers) {
		if (targetUsers == null || targetUsers.length() == 0)	return;
		
		String[] lines = targetUsers.split("%");
		String[] membs;
		String myphone = NMConfiguration.getInstance(_context).getPhoneNum();
		long myuopk = NMConfiguration.getInstance(_context).getUOPK();
		MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
		Cursor c;
		for (int ii = 0; lines != null && ii < lines.length; ii++) {
			if (lines[ii].trim().length() > 0) {
				membs = StringUtil.splitKeepingEmpty(lines[ii], ";");
				long longValue = 0;
				if (membs != null && membs.length > 1) {
					if (membs.length > 2) {
						longValue = ToolTip.getLongValue(membs[2]);
					}

					if (membs.length > 1) {
						// This user's own entry is skipped when the phone matches and the uopk is
						// missing, 0 or equal to this user's. Example: same phone with uopk 0 is
						// skipped, while same phone with a different uopk is kept.
						if (myphone.equals(membs[0]) && (!(longValue > 0) || !(longValue != myuopk) )) {
							// myphone
						} else {
							// search userinfo

							String name = dba.getMemberNameByPhone(membs[0]);
							if (name.equals(membs[0])) {
								name = new String(ByteUtils.toBytesFromHexString(membs[1].trim()));
							}
							BaseMember bm = new BaseMember(membs[0], name);
							if (membs.length > 3) {
								// A flag of 1 or more attaches the uopk and, if the member is
								// known, its photo id.
								if (ToolTip.getIntValue(membs[3]) >= 1) {
									bm.setUOPK(longValue);
									c = dba.getMemberInfo(bm.getUOPK());
									if (c.getCount() > 0) {
										bm.setPhotoid(c.getLong( c.getColumnIndex("photoID")));
									}
									c.close();
								}
							}
							lists.add(bm);

						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads the private file "pdm_<gpk>.pmi" in full, 1024 chars at a time. Returns null on any
	 * failure, including a missing file.
	 */
	public String getPendingMoimMembersInfo(long gpk) {
		String filename = "pdm_" + gpk+ ".pmi";
		FileInputStream fis = null;
		StringBuffer  fileContent = new StringBuffer();
		
		try {
			fis = _context.openFileInput(filename);
			InputStreamReader reader = new InputStreamReader(fis);
			char[] buffer = new char[1024];
			int num = -1;
			
			while ((num = reader.read(buffer)) != -1) {
				fileContent.append(buffer, 0, num);
			}
		} catch (Exception e) {
			e.printStackTrace();
			fileContent = null;
		} finally {
			try {	if (fis != null)	fis.close();
			} catch (Exception e) {}
		}

		return (fileContent !=null)? fileContent.toString():null;
	}
	
	/**
	 * Replaces the file content: any old file is deleted before the list is written in the default
	 * charset. Write errors are only printed.
	 */
	public void setPendingMoimMembersInfo(long gpk, String targetUsers){
		String filename = "pdm_" + gpk+ ".pmi";
		File file = _context.getFileStreamPath(filename);

        if (file.exists() == true) {  
                file.delete();
        }
        
		FileOutputStream fos = null;
		try {
			fos = _context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(targetUsers.getBytes());
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {	if (fos != null)	fos.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Removes the pending member file of a group when it exists.
	 */
	public void deletePendingMoimMembersInfo(long gpk){
		String filename = "pdm_" + gpk+ ".pmi";
		File file = _context.getFileStreamPath(filename);

        if (file.exists() == true) {  
                file.delete();
        }
	}

	/**
	 * Builds the group's members from fetchMembersInMoim in cursor order. Columns 9 and 10 carry
	 * the member's secure key and its expiry, and column 14 the device contact id.
	 */
	public ArrayList<MoimMember> getMembers(long moimId) {
		Cursor c = mDBAdapter.fetchMembersInMoim(moimId, 1);
		ArrayList<MoimMember> membs = new ArrayList<MoimMember>();
		if (c != null) {
			while (!c.isAfterLast()) {
				long _id, uopk, photoid;
				int status, joinstatus;
				String name, phone, info;
				String birthday;
				_id = c.getLong(0);
				status = c.getInt(1);
				joinstatus = c.getInt(2);
				name = c.getString(3);
				phone = c.getString(4);
				uopk = c.getLong(5);
				if (!c.isNull(6))
					photoid = c.getLong(6);
				else
					photoid = 0;
				info = c.getString(7);
				birthday = c.getString(8);
				int mmsv = c.getInt(11);
				int msv = c.getInt(12);
				long recordPid = c.getLong(14);
				if(mmsv == 0 || msv == 0){	//0일 경우 멤버 자료가 없는 경우로 정상적인 멤버가 아니다 
					status = 0;
					joinstatus = 0;
					birthday = null;
					uopk = -1;
					photoid = 0;
				}
				
				MoimMember mm = new MoimMember(_id, phone, name, info, status, joinstatus, uopk, photoid);
				mm.setBirthday(birthday);
				mm._secureKey = c.getString(9);
				mm._keyExpire = c.getLong(10);
				mm.setOemPhoneID(recordPid);
				membs.add(mm);
				c.moveToNext();
			}
			c.close();
		}
		return membs;
	}
	
	/**
	 * Same mapping as getMembers, but only members whose phone is found in the device contacts are
	 * kept. Without both contact permissions no member passes, so the list is empty.
	 */
	public ArrayList<MoimMember> getMoimMembersInOEM(long moimId){
		Cursor c = mDBAdapter.fetchMembersInMoim(moimId, 1);
		boolean isoemaddr;
		
		boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(_context, "android.permission.READ_CONTACTS");
		boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(_context, "android.permission.WRITE_CONTACTS");
		
		ArrayList<MoimMember> membs = new ArrayList<MoimMember>();
		if (c != null) {
			while (!c.isAfterLast()) {
				isoemaddr = false;
				long _id, uopk, photoid;
				int status, joinstatus;
				String name, phone, info;
				String birthday;
				_id = c.getLong(0);
				status = c.getInt(1);
				joinstatus = c.getInt(2);
				name = c.getString(3);
				phone = c.getString(4);
				uopk = c.getLong(5);
				if (!c.isNull(6))	photoid = c.getLong(6);
				else	photoid = 0;
				info = c.getString(7);
				birthday = c.getString(8);
				int mmsv = c.getInt(11);
				int msv = c.getInt(12);
				long recordPid = c.getLong(14);
				if (mmsv == 0 || msv == 0) { // 0일 경우 멤버 자료가 없는 경우로 정상적인 멤버가 아니다
					status = 0;
					joinstatus = 0;
					birthday = null;
					uopk = -1;
					photoid = 0;
				}

				MoimMember mm = new MoimMember(_id, phone, name, info, status,	joinstatus, uopk, photoid);
				mm.setBirthday(birthday);
				mm._secureKey = c.getString(9);
				mm._keyExpire = c.getLong(10);
				mm.setOemPhoneID(recordPid);
				if(bREAD_CONTACTS && bWRITE_CONTACTS){
					if(ContactUtils.checkOEMAddrContainsPhone(_context.getContentResolver(), -1, phone)) {
						isoemaddr = true;
					}
				}
				
				if (isoemaddr) {
					membs.add(mm);
				}
				c.moveToNext();
			}
			c.close();
		}
		return membs;
	}
	
	
	/**
	 * 현재 기기에 등록된 특정 그룹의 맴버를 가져온다. - 참여하지 않은 정보도 함께.
	 */
	public ArrayList<MoimMember> getMembersInOEMGroup(String gpk){
		// Empty unless both contact permissions are granted.
		ArrayList<MoimMember> list = new ArrayList<MoimMember>(); 
		
		boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(_context, "android.permission.WRITE_CONTACTS");
		boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(_context, "android.permission.READ_CONTACTS");
		
		if(bWRITE_CONTACTS && bREAD_CONTACTS){
			ContactUtils cu = new ContactUtils(_context, null, null, false); // 현재 그룹에 속해 있는 contactIds를 알아야 함
			String contactIds = cu.getGroupMembersIds(gpk);
			
			MoimDBAdapter dba = MoimDBAdapter.getInstance(_context);
			
			Cursor c = dba.fetchMembersInOEMGroup(contactIds);
			
			ArrayList<String> chkPhone = new ArrayList<String>();
			if (c != null) {
				while (!c.isAfterLast()) {
					long _id, uopk, photoid;
					int status, joinstatus;
					String name, phone, info;
					
					_id = c.getLong(0);
					status = c.getInt(1);
					joinstatus = c.getInt(2);
					name = c.getString(3);
					phone = c.getString(4);
					uopk = c.getLong(5);
					if (!c.isNull(6))
						photoid = c.getLong(6);
					else
						photoid = 0;
					info = c.getString(7);
					c.getString(9);
					c.getLong(10);
					
					// Rows are de-duplicated by phone, keeping the first. A member not joined
					// (joinstatus other than 1) is replaced by the joined member record with the
					// same phone when one exists.
					if (!chkPhone.contains(phone)){
						chkPhone.add(phone);
						if(joinstatus != 1){
							Cursor jc = dba.getJoinedMemberInfoByPhone(phone);
							if(jc.getCount() > 0){
								_id = jc.getLong(0);
								status = jc.getInt(1);
								joinstatus = jc.getInt(2);
								name = jc.getString(3);
								phone = jc.getString(4);
								uopk = jc.getLong(5);
								if (!jc.isNull(6))
									photoid = jc.getLong(6);
								else
									photoid = 0;
								info = jc.getString(7);
								jc.getString(9);
								jc.getLong(10);
							}
							
							jc.close();
						}
						
						MoimMember mm = new MoimMember(_id, phone, name, info, status, joinstatus, uopk, photoid);
						
						list.add(mm);
					}
					c.moveToNext();
				}
				c.close();
			}
		}
		
		return list;
	}
	
	/**
	 * 현재 기기에 등록된 특정 그룹의 맴버를 가져온다. - 참여중인 명단만.
	 * @param id moimID
	 */
	public ArrayList<MoimMember> getJoinedMembersInOEMGroup(long id, String gpk){
		ArrayList<MoimMember> list = new ArrayList<MoimMember>(); 
		
		Cursor c = mDBAdapter.fetchJoinedMembersInOEMGroup(id);
		
		ArrayList<String> chkPhone = new ArrayList<String>();
		if (c != null) {
			while (!c.isAfterLast()) {
				long _id, uopk, photoid;
				int status, joinstatus;
				String name, phone, info;
				
				_id = c.getLong(0);
				status = c.getInt(1);
				joinstatus = c.getInt(2);
				name = c.getString(3);
				phone = c.getString(4);
				uopk = c.getLong(5);
				if (!c.isNull(6))
					photoid = c.getLong(6);
				else
					photoid = 0;
				info = c.getString(7);
				
				if (!chkPhone.contains(phone)){
					chkPhone.add(phone);
					if(joinstatus != 1){
						Cursor jc = mDBAdapter.getJoinedMemberInfoByPhone(phone);
						if(jc.getCount() > 0){
							_id = jc.getLong(0);
							status = jc.getInt(1);
							joinstatus = jc.getInt(2);
							name = jc.getString(3);
							phone = jc.getString(4);
							uopk = jc.getLong(5);
							if (!jc.isNull(6))
								photoid = jc.getLong(6);
							else
								photoid = 0;
							info = jc.getString(7);
						}
						
						jc.close();
					}
					
					MoimMember mm = new MoimMember(_id, phone, name, info, status, joinstatus, uopk, photoid);
					
					list.add(mm);
				}
				c.moveToNext();
			}
			c.close();
		}
		
		return list;
	}


	/**
	 * Maps each company key to the "%"-joined keys of its channel-plus groups not yet joined,
	 * limited to companies whose channel group is accepted. Rows come sorted by company key, so a
	 * key change closes the previous entry. Example: (5,100,accepted), (5,101,no-join),
	 * (5,102,no-join), (9,200,accepted) give {5:"101%102%", 9:""}.
	 */
	public HashMap<Long, String> getChannelAndPlusNoactivateList() {
		HashMap<Long, String> hashChannelPlus = new HashMap<Long, String>();
		
		StringBuilder sbQ = new StringBuilder();
		sbQ.append("SELECT ").append("_id").append(",").append("gpk").append(",").append("moimCopk").append(",").append("status")
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("moimType").append(" in (")
			.append(MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL).append(",").append(MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL_PLUS)
			.append(") ").append(" and ").append("moimCopk").append(">0 ")
			.append(" and ").append("moimCopk").append(" in ( ")
			.append(" select ").append("moimCopk")
			.append(" from ").append("Moim")
			.append(" where ").append("moimType").append(" = ").append(MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL)
			.append(" and ").append("moimCopk").append(">0")
			.append(" and ").append("status").append("=").append(MoimDBAdapter.MoimColumns.STATUS_ACCEPTED)
			.append(" )")
			.append(" order by ").append("moimCopk").append(",").append("moimType");
		
		Cursor c = mDBAdapter.queryAnyTable(sbQ.toString(), null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			long preCopk = -1;
			long gpk, copk;
			int status;
			String gpkList="";
			while (!c.isAfterLast()) {
				c.getLong(0); //moimId
				gpk = c.getLong(1);
				copk = c.getLong(2);
				status = c.getInt(3);
				
				if(preCopk == -1){
					preCopk = copk;
					gpkList="";
					if(status == MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN )	{
						gpkList = gpk + "%";
					}
				}else if ( preCopk != copk){
					hashChannelPlus.put(new Long(preCopk), gpkList);
					preCopk = copk;
					gpkList = "";
					if(status == MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN )	{
						gpkList = gpk + "%";
					}
				}else{	//같을경우
					if(status == MoimDBAdapter.MoimColumns.STATUS_CHANNEL_PLUS_NOJOIN )	{
						gpkList += gpk + "%";
					}
				}
				
				c.moveToNext();
			}
			
			// The last company seen is stored after the loop, since no key change follows it.
			if(preCopk > 0 )	{
				hashChannelPlus.put(new Long(preCopk), gpkList);
			}
			
			c.close();
		}
		
		return hashChannelPlus;
	}
	
	/**
	 * Last viewed notice sequence of one group, or 0 when the row is missing.
	 */
	public long getLastViewNotiSeq4Moim(long moimID) {
		long lastViewNotiSeq = 0;
		
		StringBuilder sbQ = new StringBuilder();
		sbQ.append("SELECT ").append("lastViewNotiSeq")
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("_id").append("=").append(moimID)
			;
		
		Cursor c = mDBAdapter.queryAnyTable(sbQ.toString(), null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				lastViewNotiSeq = c.getLong(0);
			}
			
			c.close();
		}
		
		return lastViewNotiSeq;
	}
	
	/**
	 * Same value for the channel-type group with this company key, or 0.
	 */
	public long getLastViewNotiSeq4Copk(long copk) {
		long lastViewNotiSeq = 0;
		
		StringBuilder sbQ = new StringBuilder();
		sbQ.append("SELECT ").append("lastViewNotiSeq")
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("moimCopk").append("=").append(copk)
			.append(" and ").append("moimType").append("=").append(MoimDBAdapter.MoimColumns.MOIMTYPE_CHANNEL)
			;
		
		Cursor c = mDBAdapter.queryAnyTable(sbQ.toString(), null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				lastViewNotiSeq = c.getLong(0);
			}
			
			c.close();
		}
		
		return lastViewNotiSeq;
	}
	
	/**
	 * Returns {last viewed sequence, unread count, last title} as strings. Defaults are "0", "0"
	 * and an empty title, kept when the row is missing or the title is NULL.
	 */
	public String[] getLastViewNotiSeqAndNewCntAndTitle4Moim(long moimID) {
		String[] seqAndTitle = new String[] {"0","0", ""};
		
		StringBuilder sbQ = new StringBuilder();
		sbQ.append("SELECT ").append("lastViewNotiSeq").append(" ,").append("noViewNotiCnt").append(" ,").append("lastNotiTitle")
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("_id").append("=").append(moimID)
			;
		
		Cursor c = mDBAdapter.queryAnyTable(sbQ.toString(), null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				seqAndTitle[0] = String.valueOf(c.getLong(0));
				seqAndTitle[1] = String.valueOf(c.getInt(1));
				if(c.getString(2) != null)	seqAndTitle[2] = c.getString(2);
			}
			
			c.close();
		}
		
		return seqAndTitle;
	}

	/** 채널한개에 속한 +채널들을 같이 삭제 */
	public synchronized void deleteChannelMoim(String copk) {
		// Every row whose company key matches is removed with its own deleteMoim call, the
		// channel's own row included.
		StringBuilder sbQ = new StringBuilder();
		sbQ.append("SELECT ").append("_id").append(",").append("gpk")
			.append(" FROM ").append("Moim")
			.append(" WHERE ").append("moimCopk").append("=?")
			;
		
		Cursor c = mDBAdapter.queryAnyTable(sbQ.toString(), new String[]{copk});
		
		if (c != null) {
			long moimId;
			if (c.getCount() > 0) {
				c.moveToFirst();
			}
			
			while (!c.isAfterLast()) {
				moimId = c.getLong(0);
				
				mDBAdapter.deleteMoim(moimId);
				
				c.moveToNext();
			}
			
			c.close();
		}
	}
}

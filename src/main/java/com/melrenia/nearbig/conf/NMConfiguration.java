/*
 * Keeps one process-wide copy of the app's settings. getInstance builds it on the first call that
 * has a Context and loads it from the database at once, and every later caller shares that object.
 * load fills the plain fields from the stored row and keeps a field's current value for any column
 * that is missing, null or unparsable, which is why reset clears to defaults() before loading.
 * Stored values then change through per-column store calls or a full save(). A second group of
 * fields (lock check, popup notices, refresh keys, punch state, upgrade offer) lives only in
 * memory, and the path getters derive folders from a root held in PropertyUtil, creating them on
 * demand.
 */
package com.melrenia.nearbig.conf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.AdRequest;
import com.melrenia.nearbig.data.AlrimConfig;
import com.melrenia.nearbig.data.ChatRoomSetting;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.RefreshUIListener;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.punch.PunchStatus;
import com.melrenia.util.EzAddrUtil;
import com.melrenia.util.PropertyUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * The app's settings. The persistent values live in the moimConf row of the running version
 * (MoimDBAdapter), which some managers also update directly through updateConfigData. Setters that
 * take a boolean write the row only when it is true; the other setters of a stored value write it at
 * once, except the chat sequence, which saveCHSEQ writes. save() writes every value.
 */
public class NMConfiguration {

	/**
	 * Built once when the class loads and shared by every caller that loads an ad; it carries no
	 * per-request options.
	 */
	public static final AdRequest ADMOB_REQUEST = new AdRequest.Builder().build();

	/**
	 * Key of the moimConf row this build reads and writes: every store and save call targets it,
	 * and it also starts the string from getVersionOsProtocalver.
	 */
	private static final String VERSION = "001004";
	private static final String PROTOCOL_VER = "1";
	private static final String PPARAM_JIIN1STQUERY = "jiin.1stQuery";

	/**
	 * Set only inside getInstance, which is synchronized, so concurrent first calls still create a
	 * single object.
	 */
	private static NMConfiguration _instance = null;

	/** True once the configuration of a registered user is loaded (MoimService waits for it). */
	public boolean available = false;
	/** 1 on Wi-Fi, 0 on another network, -1 with no network (MoimReceiver keeps it). */
	public int isWifiConnected_ = -1;

	/**
	 * Holds the application context when there is one, so the singleton does not keep alive the
	 * Activity that first asked for it.
	 */
	private final Context _context;

	/**
	 * These fields mirror the moimConf columns, but several columns have other names (syncMoimSEQ
	 * is syncMMSEQ, syncJiinSEQ is syncJNSEQ, syncChatSEQ is syncCHSEQ, rcmAppVer is linkappVer,
	 * sfileUpAuto is sfileUPAUTO, defChatRoomSetting is chatRoomSET), so load, save and the
	 * setters must use the column name.
	 */
	private long uopk, udpk, firstAuthTime, lastPopupNotiID, lastViewTimeFriendtab;
	private long timeZoneHours, timeZoneSeconds, syncChatSEQ, lastBoardTimerSet;
	private String phoneNum, deviceToken, imei, passwd, userName, smallTalk, birthday, regEmail;
	private String syncMoimSEQ, syncJiinSEQ, bannerVer, rcmAppVer, mgrVersion;
	private String countryCode, languageCode, useGPS, allowSearchName, allowSFUploadLink;
	private int setLock, profilePhoto, lastNotiID, lastFaqID, screenMode, sfileUpAuto, sfileWifiOnly;
	private int autoFriends, regType, allowSFUploadRechangeOnly, allowSFUploadBetteryPercent, lastSnsShareType;
	private AlrimConfig alrimConfig;
	private ChatRoomSetting defChatRoomSetting;

	// held for this run only
	private boolean lockChecked = false;
	private int newNotiCnt = 0;
	/**
	 * Popup notices queued this run, each a two-element array; isOpenPopupNoti looks only at the
	 * first entry's id.
	 */
	private final ArrayList<String[]> popupNoti = new ArrayList<String[]>();
	private RefreshUIListener refreshListener;
	/**
	 * Keys added by setRefreshNeed and consumed one at a time by isRefreshNeed; adding a key twice
	 * before it is read still yields one true.
	 */
	private final HashSet<String> refreshNeed = new HashSet<String>();
	private PunchStatus punchState = PunchStatus.None;
	private int punchLogoutChanged = 0;
	/**
	 * Filled by setUpgradeInfo in the order appVer, mgrVer, serviceDate, description; null means
	 * there is no offer this run.
	 */
	private String[] upgradeInfo;
	private boolean upgradeForced = false;
	private boolean forceExit = false;

	private NMConfiguration(Context context) {
		Context app = context.getApplicationContext();
		_context = app != null ? app : context;
		// defaults() runs before load so that any column absent from the row still leaves a
		// defined value in its field.
		defaults();
	}

	/** The values of a new row (the column defaults of moimConf). */
	private void defaults() {
		// A uopk of -1 marks a user who is not registered; load raises available only for a
		// positive uopk.
		uopk = -1; udpk = 0; firstAuthTime = 0; lastPopupNotiID = 0; lastViewTimeFriendtab = 0;
		timeZoneHours = 0; timeZoneSeconds = 0; syncChatSEQ = 0; lastBoardTimerSet = 0;
		phoneNum = deviceToken = passwd = userName = smallTalk = birthday = regEmail = null;
		bannerVer = rcmAppVer = mgrVersion = null;
		syncMoimSEQ = "0"; syncJiinSEQ = "0";
		countryCode = "KR"; languageCode = "KO"; useGPS = "N"; allowSearchName = "Y"; allowSFUploadLink = "Y";
		setLock = 0; profilePhoto = 0; lastNotiID = 0; lastFaqID = 0; screenMode = 0;
		sfileUpAuto = 1; sfileWifiOnly = 0; autoFriends = 1; regType = 0;
		allowSFUploadRechangeOnly = 0; allowSFUploadBetteryPercent = 20; lastSnsShareType = 70;
		alrimConfig = null; defChatRoomSetting = null;
		// Run-only state is cleared as well (lock check, notice count, popups, refresh keys,
		// upgrade info), while the refresh listener, punch state and upgradeForced keep their
		// values.
		available = false; forceExit = false; lockChecked = false; newNotiCnt = 0;
		popupNoti.clear(); refreshNeed.clear(); upgradeInfo = null;
	}

	/** The first call needs a Context; later calls may pass null. */
	public static synchronized NMConfiguration getInstance(Context context) {
		// With a null context and no instance yet, nothing is created and null is returned, so
		// callers that pass null must run after the first real call.
		if (_instance == null && context != null) {
			_instance = new NMConfiguration(context);
			_instance.load();
		}
		return _instance;
	}

	/** Reads the stored row of this version, taking over the newest older row when there is none. */
	public synchronized void load() {
		MoimDBAdapter db = MoimDBAdapter.getInstance(_context);
		// Cursor over the row stored for VERSION; its count decides whether this version already
		// has a row.
		Cursor c = db.getConfigData(VERSION);
		boolean exists = c != null && c.getCount() > 0;
		if (!exists) {
			// The empty cursor is closed before it is replaced by the newest older row, whose
			// values carry the settings over to this version.
			if (c != null) c.close();
			c = db.getConfigDataLastVersion();
		}
		// Each read passes the field's current value as its default, so a missing or null column
		// leaves the field unchanged; for example, a row without timeZoneSeconds keeps the 0 set
		// by defaults().
		if (c != null && c.getCount() > 0) {
			uopk = getLong(c, "uopk", uopk);
			udpk = getLong(c, "udpk", udpk);
			phoneNum = getString(c, "phoneNum", phoneNum);
			deviceToken = getString(c, "deviceToken", deviceToken);
			imei = getString(c, "imei", imei);
			syncMoimSEQ = getString(c, "syncMMSEQ", syncMoimSEQ);
			syncJiinSEQ = getString(c, "syncJNSEQ", syncJiinSEQ);
			syncChatSEQ = getLong(c, "syncCHSEQ", syncChatSEQ);
			setLock = (int) getLong(c, "setLock", setLock);
			passwd = getString(c, "passwd", passwd);
			userName = getString(c, "userName", userName);
			profilePhoto = (int) getLong(c, "profilePhoto", profilePhoto);
			smallTalk = getString(c, "smallTalk", smallTalk);
			lastNotiID = (int) getLong(c, "lastNotiID", lastNotiID);
			lastFaqID = (int) getLong(c, "lastFaqID", lastFaqID);
			bannerVer = getString(c, "bannerVer", bannerVer);
			String alrim = getString(c, "alrimConfig", null);
			// Built even when the column is null, so a loaded row always yields an AlrimConfig
			// object.
			alrimConfig = new AlrimConfig(_context, alrim);
			screenMode = (int) getLong(c, "screenMode", screenMode);
			defChatRoomSetting = new ChatRoomSetting(getString(c, "chatRoomSET", null));
			sfileUpAuto = (int) getLong(c, "sfileUPAUTO", sfileUpAuto);
			sfileWifiOnly = (int) getLong(c, "sfileWIFIOnly", sfileWifiOnly);
			rcmAppVer = getString(c, "linkappVer", rcmAppVer);
			firstAuthTime = getLong(c, "firstAuthTime", firstAuthTime);
			lastPopupNotiID = getLong(c, "lastPopupNotiID", lastPopupNotiID);
			mgrVersion = getString(c, "mgrVersion", mgrVersion);
			countryCode = getString(c, "countryCode", countryCode);
			languageCode = getString(c, "languageCode", languageCode);
			autoFriends = (int) getLong(c, "autoFriends", autoFriends);
			useGPS = getString(c, "useGPS", useGPS);
			birthday = getString(c, "birthday", birthday);
			allowSearchName = getString(c, "allowSearchName", allowSearchName);
			allowSFUploadLink = getString(c, "allowSFUploadLink", allowSFUploadLink);
			regType = (int) getLong(c, "regType", regType);
			regEmail = getString(c, "regEmail", regEmail);
			allowSFUploadRechangeOnly = (int) getLong(c, "allowSFUploadRechangeOnly", allowSFUploadRechangeOnly);
			allowSFUploadBetteryPercent = (int) getLong(c, "allowSFUploadBetteryPercent", allowSFUploadBetteryPercent);
			lastSnsShareType = (int) getLong(c, "lastSnsShareType", lastSnsShareType);
			lastBoardTimerSet = getLong(c, "lastBoardTimerSet", lastBoardTimerSet);
			lastViewTimeFriendtab = getLong(c, "lastViewTimeFriendtab", lastViewTimeFriendtab);
			timeZoneHours = getLong(c, "timeZoneHours", timeZoneHours);
			timeZoneSeconds = getLong(c, "timeZoneSeconds", timeZoneSeconds);
		}
		if (c != null) c.close();
		// Covers the case where no row was found at all, so getAlrimConfig and
		// getDefChatRoomSetting return objects after any load.
		if (alrimConfig == null) alrimConfig = new AlrimConfig(_context, null);
		if (defChatRoomSetting == null) defChatRoomSetting = new ChatRoomSetting();
		// The device id is read only when the row had none; reset keeps the old id so that a
		// stored id is not swapped for a new random one.
		if (imei == null) imei = readDeviceId();
		// When this version had no row, the taken-over or default values are written under VERSION
		// at once.
		if (!exists) save();
		// Within this class, available becomes true only here; a non-positive uopk such as the
		// default -1 leaves it unchanged.
		if (uopk > 0) available = true;
	}

	/**
	 * Returns def when the column is absent (index -1) or holds SQL NULL.
	 */
	private static String getString(Cursor c, String col, String def) {
		int i = c.getColumnIndex(col);
		return (i < 0 || c.isNull(i)) ? def : c.getString(i);
	}

	/**
	 * Reads the column as text and parses it, so numbers kept as strings (such as syncCHSEQ) load
	 * too; " 42 " gives 42 after trim, while "abc" falls back to def.
	 */
	private static long getLong(Cursor c, String col, long def) {
		int i = c.getColumnIndex(col);
		if (i < 0 || c.isNull(i)) return def;
		try {
			return Long.parseLong(c.getString(i).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Tries three sources in order: the telephony device id (any exception, such as a refused
	 * permission, is ignored), then Settings.Secure.ANDROID_ID, then a random UUID with its dashes
	 * removed, which gives 32 hex characters.
	 */
	private String readDeviceId() {
		String id = null;
		try {
			id = ((TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) { }
		if (id == null || id.length() == 0)
			id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0)
			id = UUID.randomUUID().toString().replace("-", "");
		return id;
	}

	/** Writes every stored value to this version's row. */
	public synchronized void save() {
		// Puts every persistent field into one ContentValues, so the whole row is updated in a
		// single updateConfigData call; null strings are written as SQL NULL.
		ContentValues v = new ContentValues();
		v.put("uopk", uopk);
		v.put("udpk", udpk);
		v.put("phoneNum", phoneNum);
		v.put("deviceToken", deviceToken);
		v.put("imei", imei);
		v.put("syncMMSEQ", syncMoimSEQ);
		v.put("syncJNSEQ", syncJiinSEQ);
		// Stored as text, the same way saveCHSEQ stores it, and read back through getLong's parse.
		v.put("syncCHSEQ", Long.toString(syncChatSEQ));
		v.put("setLock", setLock);
		v.put("passwd", passwd);
		v.put("userName", userName);
		v.put("profilePhoto", profilePhoto);
		v.put("smallTalk", smallTalk);
		v.put("lastNotiID", lastNotiID);
		v.put("lastFaqID", lastFaqID);
		v.put("bannerVer", bannerVer);
		// Serialized forms of the two setting objects; load rebuilds them through their
		// String-taking constructors.
		v.put("alrimConfig", alrimConfig != null ? alrimConfig.toString() : (String) null);
		v.put("screenMode", screenMode);
		v.put("chatRoomSET", defChatRoomSetting != null ? defChatRoomSetting.toDBString() : (String) null);
		v.put("sfileUPAUTO", sfileUpAuto);
		v.put("sfileWIFIOnly", sfileWifiOnly);
		v.put("linkappVer", rcmAppVer);
		v.put("firstAuthTime", firstAuthTime);
		v.put("lastPopupNotiID", lastPopupNotiID);
		v.put("mgrVersion", mgrVersion);
		v.put("countryCode", countryCode);
		v.put("languageCode", languageCode);
		v.put("autoFriends", autoFriends);
		v.put("useGPS", useGPS);
		v.put("birthday", birthday);
		v.put("allowSearchName", allowSearchName);
		v.put("allowSFUploadLink", allowSFUploadLink);
		v.put("regType", regType);
		v.put("regEmail", regEmail);
		v.put("allowSFUploadRechangeOnly", allowSFUploadRechangeOnly);
		v.put("allowSFUploadBetteryPercent", allowSFUploadBetteryPercent);
		v.put("lastSnsShareType", lastSnsShareType);
		v.put("lastBoardTimerSet", lastBoardTimerSet);
		v.put("lastViewTimeFriendtab", lastViewTimeFriendtab);
		v.put("timeZoneHours", timeZoneHours);
		v.put("timeZoneSeconds", timeZoneSeconds);
		MoimDBAdapter.getInstance(_context).updateConfigData(VERSION, v);
	}

	/**
	 * Updates a single column of this version's row: null writes SQL NULL, Long and Integer keep
	 * their numeric type, and anything else is written through toString.
	 */
	private void store(String column, Object value) {
		ContentValues v = new ContentValues();
		if (value == null) v.putNull(column);
		else if (value instanceof Long) v.put(column, (Long) value);
		else if (value instanceof Integer) v.put(column, (Integer) value);
		else v.put(column, value.toString());
		MoimDBAdapter.getInstance(_context).updateConfigData(VERSION, v);
	}

	/** After logout the database is empty: back to the defaults, stored as a new row. */
	public synchronized void reset() {
		// defaults() clears imei too; restoring it means load does not call readDeviceId again,
		// which could produce a different random id.
		String keepImei = imei;
		defaults();
		imei = keepImei;
		load();
	}

	/** Moim and Jiin data are fetched again from the start. */
	public void resetSEQ4INIT() {
		// "0" matches defaults(); the fields change before the stores so that the getters and the
		// row agree.
		syncMoimSEQ = "0";
		syncJiinSEQ = "0";
		store("syncMMSEQ", syncMoimSEQ);
		store("syncJNSEQ", syncJiinSEQ);
	}

	/** The server dropped the login: the user must authenticate again. */
	public void resetUopk(Context context) {
		// setUOPK stores -1 in the row, and forceExit then stays true until a later setUOPK with a
		// positive id clears it.
		setUOPK(-1);
		available = false;
		forceExit = true;
	}

	public boolean getForceExit() { return forceExit; }

	// ---- version
	public String getVersion() { return VERSION; }
	/**
	 * For example, VERSION "001004" gives "001004_A_1".
	 */
	public String getVersionOsProtocalver() { return VERSION + "_A_" + PROTOCOL_VER; }
	public String getIMEI() { return imei; }

	// ---- account
	public long getUOPK() { return uopk; }
	public void setUOPK(long v) {
		uopk = v;
		// Only a positive id clears forceExit; storing 0 or -1 leaves it as it was.
		if (v > 0) forceExit = false;
		store("uopk", v);
	}
	public long getUDPK() { return udpk; }
	public void setUDPK(long v) { udpk = v; store("udpk", v); }
	public String getPhoneNum() { return phoneNum; }
	public void setPhoneNum(String v) { phoneNum = v; store("phoneNum", v); }
	/** The phone number in the form the servers use (with the country number). */
	public String getPhoneCountryNum() {
		// A null phone number gives null without calling EzAddrUtil; otherwise the number is
		// converted with the current countryCode.
		return phoneNum == null ? null : EzAddrUtil.convertInphoneToOutphone(phoneNum, countryCode);
	}
	public String getScountryCode() { return countryCode; }
	public void setScountryCode(String v) { countryCode = v; store("countryCode", v); }
	public String getSlanguageCode() { return languageCode; }
	public void setSlanguageCode(String v) { languageCode = v; store("languageCode", v); }
	public String getDeviceToken() { return deviceToken; }
	public void setDeviceToken(String v) { deviceToken = v; store("deviceToken", v); }
	public void delDeviceToken() { setDeviceToken(null); }
	public int getRegType() { return regType; }
	public void setRegType(int v) { regType = v; store("regType", v); }
	public String getRegEmail() { return regEmail; }
	public void setRegEmail(String v) { regEmail = v; store("regEmail", v); }
	public long getAuthFirstTime() { return firstAuthTime; }
	/**
	 * Takes the current wall-clock time in milliseconds; callers cannot pass their own time.
	 */
	public void setAuthFirstTime() { firstAuthTime = System.currentTimeMillis(); store("firstAuthTime", firstAuthTime); }
	public long getTimeZoneHours() { return timeZoneHours; }
	public void setTimeZoneHours(long v) { timeZoneHours = v; store("timeZoneHours", v); }
	public long getTimeZoneSeconds() { return timeZoneSeconds; }
	public void setTimeZoneSeconds(long v) { timeZoneSeconds = v; store("timeZoneSeconds", v); }

	// ---- profile
	public String getUserName() { return userName; }
	public void setUserName(String v) { userName = v; store("userName", v); }
	public String getSmallTalk() { return smallTalk; }
	public void setSmallTalk(String v) { smallTalk = v; store("smallTalk", v); }
	public int getProfilePhoto() { return profilePhoto; }
	public void setProfilePhoto(int v) { profilePhoto = v; store("profilePhoto", v); }
	public String getBirthday() { return birthday; }
	/**
	 * With bSave false only memory changes; the value reaches the row on a later save() or on a
	 * call with bSave true.
	 */
	public void setBirthday(String v, boolean bSave) { birthday = v; if (bSave) store("birthday", v); }
	public int getAutoFriendsMode() { return autoFriends; }
	public void setAutoFriendsMode(int v, boolean bSave) { autoFriends = v; if (bSave) store("autoFriends", v); }
	/**
	 * True only for exactly "Y"; null or any other text counts as off.
	 */
	public boolean allowSearchGPS() { return "Y".equals(useGPS); }
	public String getAllowSearchGPS() { return useGPS; }
	public void setAllowSearchGPS(String v, boolean bSave) { useGPS = v; if (bSave) store("useGPS", v); }
	public String getAllowSearchName() { return allowSearchName; }
	public void setAllowSearchName(String v, boolean bSave) { allowSearchName = v; if (bSave) store("allowSearchName", v); }
	public boolean allowSFUploadLink() { return "Y".equals(allowSFUploadLink); }
	public String getAllowSFUploadLink() { return allowSFUploadLink; }
	public void setAllowSFUploadLink(String v, boolean bSave) { allowSFUploadLink = v; if (bSave) store("allowSFUploadLink", v); }

	// ---- sync sequences
	public String getSyncMoimSEQ() { return syncMoimSEQ; }
	public void setSyncMoimSEQ(String v) { syncMoimSEQ = v; store("syncMMSEQ", v); }
	public String getSyncJiinSEQ() { return syncJiinSEQ; }
	public void setSyncJiinSEQ(String v) { syncJiinSEQ = v; store("syncJNSEQ", v); }
	public long getSyncChatSEQ() { return syncChatSEQ; }
	/** Kept in memory; saveCHSEQ stores it. A lower id never moves the sequence back. */
	public synchronized void setSyncChatSEQ(long v) { if (v > syncChatSEQ) syncChatSEQ = v; }
	/**
	 * Writes the in-memory chat sequence as text. It is meant to follow a batch of setSyncChatSEQ
	 * calls: for example, ids 40, 60 and 55 leave 60 to be stored.
	 */
	public void saveCHSEQ() { store("syncCHSEQ", Long.toString(syncChatSEQ)); }

	// ---- notices, banner, recommended apps, upgrade
	public int getLastNotiID() { return lastNotiID; }
	/**
	 * The one-argument form always stores.
	 */
	public void setLastNotiID(int v) { setLastNotiID(v, true); }
	public void setLastNotiID(int v, boolean bSave) { lastNotiID = v; if (bSave) store("lastNotiID", v); }
	public int getLastFaqID() { return lastFaqID; }
	public void setLastFaqID(int v) { setLastFaqID(v, true); }
	public void setLastFaqID(int v, boolean bSave) { lastFaqID = v; if (bSave) store("lastFaqID", v); }
	public int getNewNotiCnt() { return newNotiCnt; }
	public void setNewNotiCnt(int v) { newNotiCnt = v; }
	public ArrayList<String[]> getPopupNoti() { return popupNoti; }
	/** item = {id, url}. */
	public void addPoupNoti(String[] item) { popupNoti.add(item); }
	public long getLastPoupNotiID() { return lastPopupNotiID; }
	public void setLastPopupNotiID(long v, boolean bSave) { lastPopupNotiID = v; if (bSave) store("lastPopupNotiID", v); }
	/** The queued notices have been shown already (their first id is not above the last one shown). */
	public boolean isOpenPopupNoti() {
		// Only the first queued notice decides: a first id "12" with lastPopupNotiID 12 gives true
		// and with 11 gives false, and an id that is not a number gives false.
		if (popupNoti.isEmpty()) return false;
		try {
			return Long.parseLong(popupNoti.get(0)[0]) <= lastPopupNotiID;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	public String getBannerVer() { return bannerVer; }
	/** Returns true when the version changed. */
	public boolean setBannerVer(String v, boolean bSave) {
		// Null or an unchanged value returns false and leaves both field and row alone; a change
		// with bSave false updates memory only.
		if (v == null || v.equals(bannerVer)) return false;
		bannerVer = v;
		if (bSave) store("bannerVer", v);
		return true;
	}
	public String getRcmAppVer() { return rcmAppVer; }
	/** Returns true when the version changed. */
	public boolean setRcmAppVer(String v, boolean bSave) {
		if (v == null || v.equals(rcmAppVer)) return false;
		rcmAppVer = v;
		if (bSave) store("linkappVer", v);
		return true;
	}
	/** {appVer, mgrVer, serviceDate, description} from the server. */
	public void setUpgradeInfo(boolean bForce, String appVer, String mgrVer, String svcDate, String desc) {
		upgradeForced = bForce;
		// Replaces any earlier offer; getUpgradeInfo(int) reads the array by index 0 to 3.
		upgradeInfo = new String[] { appVer, mgrVer, svcDate, desc };
	}
	/** 0: none, 1: known but forced or already declined (mgrVersion), 2: to offer. */
	public int hasUpgradeInfo() {
		if (upgradeInfo == null) return 0;
		// A forced upgrade always gives 1; otherwise the server's manager version (index 1) is
		// compared with the stored mgrVersion, so "5" against "5" gives 1 and "6" against "5"
		// gives 2.
		if (upgradeForced || (upgradeInfo[1] != null && upgradeInfo[1].equals(mgrVersion))) return 1;
		return 2;
	}
	public String[] getUpgradeInfo() { return upgradeInfo; }
	/**
	 * Once info is set, an idx outside 0 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public String getUpgradeInfo(int idx) { return upgradeInfo == null ? null : upgradeInfo[idx]; }
	/** The declined manager version; the same offer is not made again. */
	public void setMgrVersion(String v) { mgrVersion = v; store("mgrVersion", v); }

	// ---- screen and chat look, alerts
	public int getScreenMode() { return screenMode; }
	public AlrimConfig getAlrimConfig() { return alrimConfig; }
	public ChatRoomSetting getDefChatRoomSetting() { return defChatRoomSetting; }
	/**
	 * Stores the default chat room setting after callers have edited, in place, the object
	 * returned by getDefChatRoomSetting.
	 */
	public void saveChatRoomEnv() { store("chatRoomSET", defChatRoomSetting.toDBString()); }
	public int getLastSnsShareType() { return lastSnsShareType; }
	public void setLastSnsShareType(int v) { lastSnsShareType = v; store("lastSnsShareType", v); }
	public long getLastBoardTimerSet() { return lastBoardTimerSet; }
	public void setLastBoardTimerSet(long v) { lastBoardTimerSet = v; store("lastBoardTimerSet", v); }
	public long getLastViewTimeFriendtab() { return lastViewTimeFriendtab; }
	public void setLastViewTimeFriendtab(long v) { lastViewTimeFriendtab = v; store("lastViewTimeFriendtab", v); }

	// ---- shared files
	public int getSFileUpAuto() { return sfileUpAuto; }
	public int getSFileWifiOnly() { return sfileWifiOnly; }
	public void setSFileWifiOnly(int v) { sfileWifiOnly = v; store("sfileWIFIOnly", v); }
	public int getAllowSFUploadRechangeOnly() { return allowSFUploadRechangeOnly; }
	public int getAllowSFUploadBetteryPercent() { return allowSFUploadBetteryPercent; }

	// ---- app lock (setLock, passwd)
	public int getLockStatus() { return setLock; }
	/** status 0 turns the lock off; a non-null password replaces the stored one. */
	public void setLockStatus(int status, String pwd) {
		// The status is stored before the password, and lockChecked follows the status: turning
		// the lock on counts as passed for this run, so the next checkLock does not ask at once,
		// while status 0 clears the check.
		setLock = status;
		store("setLock", status);
		if (pwd != null) setLockPasswd(pwd);
		lockChecked = status > 0;
	}
	public String getLockPasswd() { return passwd; }
	public void setLockPasswd(String v) { passwd = v; store("passwd", v); }
	/**
	 * A null stored password never matches, not even a null argument.
	 */
	public boolean isEqualsPw(String pwd) { return passwd != null && passwd.equals(pwd); }
	public boolean isLockChecked() { return lockChecked; }
	public void setLockCheckOK() { lockChecked = true; }
	public void setLockCheckReset() { lockChecked = false; }

	/**
	 * Opens nextActivity (a class name, may be null) behind the password check when the lock is on
	 * and not yet passed (or bForce); otherwise opens it directly. requestCode < 0: no result.
	 */
	public void checkLock(Activity activity, Bundle extras, String nextActivity, int requestCode, boolean bForce) {
		Intent it;
		// bForce asks for the password again even after a pass this run, but only while the lock
		// is on.
		if (getLockStatus() > 0 && (!lockChecked || bForce)) {
			// PasswordChecker's extras: mode 2 = check the password
			it = new Intent();
			it.setClassName(activity, "com.melrenia.nearbig.PasswordChecker");
			it.putExtra("mode", 2);
			it.putExtra("requestCode", requestCode);
			it.putExtra("forceCheck", bForce);
			if (nextActivity != null) it.putExtra("nextActivity", nextActivity);
		} else if (nextActivity != null) {
			it = new Intent();
			it.setClassName(activity, nextActivity);
		} else {
			// The lock is off or already passed and there is no target, so nothing is started.
			return;
		}
		// Caller extras are added last, so a key such as mode or requestCode among them replaces
		// the value set above.
		if (extras != null) it.putExtras(extras);
		// For the password screen, requestCode travels both as the request code and as an extra.
		if (requestCode >= 0) activity.startActivityForResult(it, requestCode);
		else activity.startActivity(it);
	}

	// ---- refresh callbacks
	public RefreshUIListener getRefreshListener() { return refreshListener; }
	public void setRefreshListener(RefreshUIListener l) { refreshListener = l; }
	/** With bRemove the listener is dropped if it is the current one. */
	public void setRefreshListener(RefreshUIListener l, boolean bRemove) {
		// Removal compares identity, so a screen that drops its own listener does not clear one
		// set later by another screen.
		if (!bRemove) refreshListener = l;
		else if (refreshListener == l) refreshListener = null;
	}
	public synchronized void setRefreshNeed(String key) { refreshNeed.add(key); }
	/** Read and clear. */
	public synchronized boolean isRefreshNeed(String key) { return refreshNeed.remove(key); }

	// ---- first Jiin query (kept in PropertyUtil)
	public void setJiin1stQueryNeed() { PropertyUtil.getInstance(_context).setPropertyInt(PPARAM_JIIN1STQUERY, 1); }
	/**
	 * 1 means the first query is still pending and 0 means it is done; canJiinAdd also treats an
	 * unset property as done.
	 */
	public void setJiin1stQueryDone() { PropertyUtil.getInstance(_context).setPropertyInt(PPARAM_JIIN1STQUERY, 0); }
	/** Contacts may be added once the first Jiin list has been fetched. */
	public boolean canJiinAdd() { return PropertyUtil.getInstance(_context).getPropertyInt(PPARAM_JIIN1STQUERY, 0) == 0; }

	// ---- punch (P2P) state
	public PunchStatus getPunchState() { return punchState; }
	public void setPunchState(PunchStatus s) { punchState = s; }
	/** "1" while the puncher is ready or working, "0" otherwise. */
	public String getPunchReadyStatus() {
		// Any other state, including None, gives "0".
		return (punchState == PunchStatus.Ready || punchState == PunchStatus.Working) ? "1" : "0";
	}
	/** 1 after a punch logout not yet followed by a login. */
	public int getPunchLogoutChangedValue() { return punchLogoutChanged; }
	public void setPunchLogout() { punchLogoutChanged = 1; }
	public void setPunchLogoutOK() { punchLogoutChanged = 0; }

	/** Starts MoimService only when it is not running: each start broadcasts PRS 401, whose receiver calls this again. */
	public void startMoimMonitorService(Context context) {
		if (!MoimService.isRunning()) context.startService(new Intent().setClassName(context, "com.melrenia.nearbig.service.MoimService"));
	}

	// ---- storage
	public String getStorageRoot() {
		// A root saved by checkStoredDirInternal wins; otherwise NearBig under external storage is
		// used.
		String root = PropertyUtil.getInstance(_context).getProperty(PropertyUtil.PPARAM_STOTRAGEROOT);
		if (root == null) root = new File(Environment.getExternalStorageDirectory(), "NearBig").getAbsolutePath();
		return root;
	}

	/** Falls back to the app's internal storage when the stored root cannot be written. */
	public void checkStoredDirInternal() {
		File root = new File(getStorageRoot());
		// Falls back when the root is not a directory and cannot be created, or when it exists but
		// cannot be written.
		if (!(root.isDirectory() || root.mkdirs()) || !root.canWrite()) {
			root = new File(_context.getFilesDir(), "NearBig");
			root.mkdirs();
			// Saving the new root makes every later getStorageRoot call, and so every path getter,
			// use internal storage.
			PropertyUtil.getInstance(_context).setProperty(PropertyUtil.PPARAM_STOTRAGEROOT, root.getAbsolutePath());
		}
	}

	private String dir(String sub) {
		// Each call creates the folder if it is missing, parents included, so asking for
		// nearfile/.temp also creates nearfile.
		File f = new File(getStorageRoot(), sub);
		if (!f.isDirectory()) f.mkdirs();
		return f.getAbsolutePath();
	}
	public String getNearFileSFDirPath() { return dir("nearfile"); }
	public String getNearFileSFTempDirPath() { return dir("nearfile/.temp"); }
	public String getNearFileTmpPath() { return dir(".tmp"); }
	public String getProfilePhotoPath() { return dir(".profile"); }
	public String getDnTempDirPath() { return dir(".dntemp"); }
	public String getDnTempDirPath4Preview() { return dir(".dntemp/preview"); }
	public String getDnEmoDirPath() { return dir(".emo"); }
}

/*
 * Handles app-wide broadcasts, but only once a positive user key exists. It calls
 * startMoimMonitorService, then branches on the action: connectivity changes, hotspot changes,
 * address-book checks, presence commands, chat and peer logins, first-work jobs, polling, schedule
 * alarms, and time-zone and locale changes. Most branches forward a command string to
 * MoimService's binder when that service instance exists, or queue a DB job when only the activity
 * exists. A static hashtable throttles repeated user queries across receiver instances. A static
 * flag repeats a time-zone and language catch-up check until it completes once. The receiver is
 * also the UI listener for the first-work tasks it starts itself.
 */
package com.melrenia.nearbig.service;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bumptech.glide.Glide;
import com.melrenia.nearbig.FriendsListFragment;
import com.melrenia.nearbig.MoimListFragment;
import com.melrenia.nearbig.NeMoimActivity;
import com.melrenia.nearbig.R;
import com.melrenia.nearbig.chat.ChatTools;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.manager.PresenceManager;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.nearbig.schedule.MoimScheduleAlarmUtil;
import com.melrenia.nearbig.schedule.MoimScheduleUtil;
import com.melrenia.nearbig.wifitag.WifiHistoryAddThread;
import com.melrenia.nearbig.worker.DoMoimFirstTasker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.AppPermissionUtil;
import com.melrenia.util.DateTimeUtil;
import com.melrenia.util.NetUtils;
import com.melrenia.util.PropertyUtil;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class MoimReceiver extends WakefulBroadcastReceiver implements AsyncTaskerUIListener {
	/**
	 * Set at the start of onReceive and read later by addDelNoti, updateUI and the cache-clearing
	 * thread, so those rely on onReceive having run on this same instance first.
	 */
	private Context _context = null;
	/**
	 * Static, so it outlives single receiver instances; it turns true only after the catch-up
	 * check finishes without an exception.
	 */
	private static boolean bCheckTimeAndLang = false;
	private boolean bChnagedNetworkInfo = false;	// 네트웍 변환
	
	/**
	 * Maps a query-users parameter string to an entry holding the time it was last accepted;
	 * shared by every instance, emptied by command 490 and whenever it holds more than 50 entries.
	 */
	private static	Hashtable<String, _innserPRSData> _filterPRS = new Hashtable<String, _innserPRSData>();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		_context = context;
		NeMoimActivity.setContextAss(_context);
		String action = intent.getAction();
		// Nothing happens until a user key is set; the same check is made again after the monitor
		// service start below.
		if(NMConfiguration.getInstance(_context).getUOPK() > 0) {
			if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				// Alarms registered with the system do not survive a reboot, so schedule alarms
				// are added again on boot.
				MoimScheduleAlarmUtil.readdAlarm4Reboot(_context);
			}
			// 모임맨서비스는 살아있어야 하는데 아닌 경우를 방지한다.
			NMConfiguration.getInstance(_context).startMoimMonitorService(_context);
			if(NMConfiguration.getInstance(context).getUOPK() > 0) {
				// Read once per broadcast but used only by the first-work branch, where a value of
				// 0 lets a running task be replaced.
				int _firstWorkJobStep = PropertyUtil.getInstance(context).getPropertyInt("firstWorkJob", 0); 
				if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
					// Wifi state is kept as 1 on wifi, 0 on another network and -1 after a
					// disconnect; the previous value is saved so a transition can be detected.
					int prevWifi = NMConfiguration.getInstance(context).isWifiConnected_;
					if(NetUtils.isNetworkAvailable(context)) {
						NMConfiguration.getInstance(context).isWifiConnected_ = NetUtils.isWifiConnected(context) ? 1: 0;
						
						boolean bForce = false;
						// 와이파이 접속이고 접속된 와이파이의 아이디가 레지시트된 아이디와 다른 경우 다시 알린다...
						if(NMConfiguration.getInstance(context).isWifiConnected_ == 1) {
							WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
							if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
								// A new access point forces re-registration even when wifi stays
								// connected; the current BSSID is compared with the value at index
								// 12 of the stored presence record.
								String nBSSID = NetUtils.GetBSSID_WIFI4PRS(context);
								String pBSSID = PresenceManager.getInstance(context).getMyPRS().objectAt(12);
								if(nBSSID != null && !nBSSID.equals(pBSSID)) {
									bForce = true;
									try {
										String[] wifiInfo4Prs = NetUtils.Get_WIFIInfo4PRS(context);
										// 먼저 기존 등록된 WIFIHistory에는 위치정보가 들어가 있어야 하고 만약 아니면 위치추출이 필요한 것이다.
										boolean tempNeedGps = false;
										// When GPS search is allowed, a history row with hasGPS 0,
										// or no row at all, means a location must be fetched, and
										// WifiHistoryAddThread is used instead of a direct write.
										if(NMConfiguration.getInstance(context).allowSearchGPS()) {
											final String tempQry = " select _id,hasGPS from WIFIHistory where wifiBSSID = ? and ownerUopk=? ";
											final Cursor cursor = MoimDBAdapter.getInstance(context).queryAnyTable(tempQry, new String[] {wifiInfo4Prs[0], String.valueOf(NMConfiguration.getInstance(_context).getUOPK())});
											if(cursor!=null && cursor.getCount() > 0) {
												cursor.moveToFirst();
												if(cursor.getInt(1) == 0) {
													tempNeedGps = true;
												}
											}
											else {
												tempNeedGps = true;
											}
											// The cursor is closed whether or not it had rows,
											// before any write to the same table.
											if(cursor != null) cursor.close();
										}
										if(!tempNeedGps) {
											ContentValues initialValues = new ContentValues();
											initialValues.put("regTime", System.currentTimeMillis() / 1000L);
											initialValues.put("wifiSSID", wifiInfo4Prs[1]);
											// Update-then-insert: if no row for this BSSID and
											// user was updated, a new row is inserted using the
											// SSID as its first name; with GPS search off,
											// tempNeedGps stays false and this path is taken.
											if(1 > MoimDBAdapter.getInstance(context).updateAnyTable("WIFIHistory", "wifiBSSID = ? and ownerUopk=? ", new String[] {wifiInfo4Prs[0], String.valueOf(NMConfiguration.getInstance(_context).getUOPK())}, initialValues)) {
												initialValues.put("name", wifiInfo4Prs[1]);
												initialValues.put("wifiBSSID", wifiInfo4Prs[0]);
												initialValues.put("ownerUopk",NMConfiguration.getInstance(context).getUOPK());
												MoimDBAdapter.getInstance(context).insertAnyTable("WIFIHistory", initialValues);
											}
										}
										else {
											// 히스토리에 등록 쓰래드...
											new WifiHistoryAddThread(context, wifiInfo4Prs).start();
										}
									} 
									catch(Exception ex) { }
								}
							}
						}
						// Runs on a new access point or on any change of the wifi state, e.g. 0 to
						// 1 when moving from mobile data onto wifi.
						if(bForce || prevWifi != NMConfiguration.getInstance(context).isWifiConnected_) {
							if(NMConfiguration.getInstance(context).isWifiConnected_ == 0) {
								// Leaving wifi for another network hides the notification whose id
								// comes from getExtNotiID(101L).
								AndroidTools.hideNotify(context, AndroidTools.getExtNotiID(101L));
							}
							// 와이파이의 경우 네트웍 변경을 감지된다.
							PresenceManager.getInstance(context).resetInfo();
							if(MoimService.getInstance() != null) {
								NMConfiguration.getInstance(_context).startMoimMonitorService(_context);
								MoimService.getInstance()._ncbinder.handleCommand("_regPRS");
							}
							if(NeMoimActivity.getInstance()!=null) {
								NeMoimActivity.getInstance().resetWifiButton();
							}
							if(MoimService.getInstance() != null) {
								MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_CHAT_LOGIN));			// 우선 채팅 접속부터 처리하고 칭구도 처리하도록
								MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN));			// 전대상자 p2p 접속을 시도한다.
							}
							// The upload-stopped notification is updated from the old and new wifi
							// state.
							addDelNoti(prevWifi, NMConfiguration.getInstance(context).isWifiConnected_);
						}
					}
					else {
						// 모든 채널 접속을 해제한다.
						PunchClient _punchC = PunchClient.getInstance(null);
						if(_punchC != null) {
							// With no usable network, the punch client is halted if an instance
							// exists. The state then becomes -1, so the next connection counts as
							// a change.
							_punchC.halt(0, 0);
						}
						NMConfiguration.getInstance(context).isWifiConnected_ = -1;		// disconnect
						addDelNoti(prevWifi, -1);
					}
				} 
				else if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
					// 와이파이의 경우 네트웍 변경을 감지된다.
					PresenceManager.getInstance(context).resetInfo();
					if(MoimService.getInstance() != null) {
						NMConfiguration.getInstance(_context).startMoimMonitorService(_context);
						MoimService.getInstance()._ncbinder.handleCommand("_regPRS");
					}
					if(NMConfiguration.getInstance(context).getRefreshListener()!=null)
						NMConfiguration.getInstance(context).getRefreshListener().refreshUI(22, action);
				}
				else if(action.equals(_context.getString(R.string.BCMSG_CheckAddrbook))) {
					// 일단은 하루 한번 또는 주소록 추가시 만 처리하도록 한다.
					int checkNeed = PropertyUtil.getInstance(context).getPropertyInt("checkaddrbook", 0); 
					long checktime = PropertyUtil.getInstance(context).getPropertyLong("checkaddrbook.time", 0); 
					long now = System.currentTimeMillis();
					// Runs when the flag is 1 or more than 24 hours (86,400,000 ms) have passed;
					// the flag and time are reset before the permission checks, so a run blocked
					// by permissions still uses up the day.
					if(checkNeed == 1 || (now - checktime) > (1000*60*60*24)) {
						PropertyUtil.getInstance(context).setPropertyInt("checkaddrbook", 0);
						PropertyUtil.getInstance(context).setPropertyLong("checkaddrbook.time", now);
						boolean bWRITE_CONTACTS = AppPermissionUtil.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS); 
						boolean bREAD_CONTACTS = AppPermissionUtil.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
						if(bWRITE_CONTACTS && bREAD_CONTACTS && !DoMoimFirstTasker.isWorking() && NMConfiguration.getInstance(context).canJiinAdd()) {
							// executeOnExecutor needs API 11 or newer, so older versions fall back
							// to execute. A live activity is passed as both context and listener;
							// otherwise the task gets the receiver's context and no listener.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
								if(NeMoimActivity.getInstance() != null) {
									new DoMoimFirstTasker(NeMoimActivity.getInstance(), NeMoimActivity.getInstance(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"_4"});
								} else {
									new DoMoimFirstTasker(context, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"_4"});
								}
							} else {
								if(NeMoimActivity.getInstance() != null) {
									new DoMoimFirstTasker(NeMoimActivity.getInstance(), NeMoimActivity.getInstance(), false).execute(new String[]{"_4"});
								} else {
									new DoMoimFirstTasker(context, null, false).execute(new String[]{"_4"});
								}
							}
						}
					}
				}
				else if(action.equals(_context.getString(R.string.BCMSG_PRS_ACTION))) {
					final int prs_cmd = intent.getIntExtra("_PRS_CMD_", 0);
					// Command 490 empties the throttle table and Glide's disk cache;
					// clearDiskCache must not run on the main thread, hence the separate thread.
					if(prs_cmd == 490) {
						_filterPRS.clear();
						// 이미지 디스크 캐시도 지운다.
						Thread clearCache = new Thread(){
							public void run() {
								try {
									Glide.get(_context).clearDiskCache();
								}
								catch(Exception ex) {}
							}									
						};
						clearCache.start();
					}
					else if(prs_cmd == 402) {
						final String qryusers = intent.getStringExtra("_PRS_PARAMS_");
						if(qryusers!=null && qryusers.length()>0) {
							// The same parameter string is dropped if it was accepted less than
							// 60,000 ms ago: a repeat after 30 s is ignored, while one after 90 s
							// goes through and renews the timestamp.
							boolean bIns = true;
							if(_filterPRS.containsKey(qryusers)) {
								_innserPRSData pr = _filterPRS.get(qryusers);
								if((System.currentTimeMillis() - pr.reqtime) < (1000*60)) {			//1분 이내 요청이 있었으면 캔슬
									bIns = false;
								}
							}
							// The size cap is applied before the put, so the table can reach 51
							// entries before the next clear.
							manageFilterPRS();
							if(bIns) {
								_filterPRS.put(qryusers, new _innserPRSData(qryusers));
								// With the activity up, the query is queued as a DB job unless an
								// equal job is pending, and the service job loop is woken.
								// Otherwise it goes straight to the service binder; if neither
								// exists, it is only recorded in the throttle table.
								if(NeMoimActivity.getInstance() !=null) {
									if(!MoimDBAdapter.getInstance(_context).hasPRSJob(qryusers)) {
										MoimDBAdapter.getInstance(_context).addJob(prs_cmd, 8, 4, qryusers);
										if(MoimService.getInstance()!=null) MoimService.getInstance().wakeUpJob();
									}
								}
								else {
									if(MoimService.getInstance() != null) {
										NMConfiguration.getInstance(_context).startMoimMonitorService(_context);
										MoimService.getInstance()._ncbinder.handleCommand("_qryUser", qryusers);
									}
								}
							}
						}							
					}
					else if(prs_cmd == 401) {
						// Command 401 registers presence through the service; without the service,
						// it is queued as a DB job only when the activity exists.
						if(MoimService.getInstance() != null) {
							NMConfiguration.getInstance(_context).startMoimMonitorService(_context);
							MoimService.getInstance()._ncbinder.handleCommand("_regPRS");
						}
						else {
							if(NeMoimActivity.getInstance() !=null) {
								MoimDBAdapter.getInstance(_context).addJob(prs_cmd, 8, 4, "");
								if(MoimService.getInstance()!=null) MoimService.getInstance().wakeUpJob();
							}
						}
					}
					else if(prs_cmd == 400) {
						// Command 400 follows the same pattern as 401 but sends the forced
						// registration command.
						if(MoimService.getInstance() != null) {
							NMConfiguration.getInstance(_context).startMoimMonitorService(_context);
							MoimService.getInstance()._ncbinder.handleCommand("_regPRSForce");
						}
						else {
							if(NeMoimActivity.getInstance() !=null) {
								MoimDBAdapter.getInstance(_context).addJob(prs_cmd, 8, 4, "");
								if(MoimService.getInstance()!=null) MoimService.getInstance().wakeUpJob();
							}
						}
					}
				}
				else if(action.equals(_context.getString(R.string.BCMSG_P2PLOGIN))) {
					final int from = intent.getIntExtra("from", 0);
					final long targetUdpk = intent.getLongExtra("targetUdpk", 0);
					if(MoimService.getInstance() != null) {
						// Both extras default to 0 when absent and are passed on to the binder as
						// strings.
						MoimService.getInstance()._ncbinder.handleCommand(_context.getString(R.string.BCMSG_P2PLOGIN), String.valueOf(from), String.valueOf(targetUdpk));
					}
				}
				else if(action.equals(_context.getString(R.string.BCMSG_CHAT_LOGIN))) {
					if(MoimService.getInstance() != null) {
						NMConfiguration.getInstance(_context).startMoimMonitorService(_context);
						MoimService.getInstance()._ncbinder.handleCommand(action);
					}
				}
				else if(action.equals(_context.getString(R.string.BCMSG_FIRSTWORK))) {
					final String fwcommand = intent.getStringExtra("fwcommand");
					// 상태에 따라 기존작업을 처리하고 없으면 새롭게 하고 아니면 기존 작업중인 경우는 cancel하고 해야한다.
					if(_firstWorkJobStep == 0 && (fwcommand.equals("_1") || fwcommand.equals("_2"))) {
						if(DoMoimFirstTasker.getInstance() != null) {
							String cmd = DoMoimFirstTasker.getInstance().getCommand();
							if(cmd.equals("_1") || cmd.equals("_2")) {
								return;
							}
							DoMoimFirstTasker.getInstance().cancel(true);
						}
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
							// This receiver is passed as the listener, so the task's results reach
							// updateUI below.
							new DoMoimFirstTasker(context, this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{fwcommand});
						} else {
							new DoMoimFirstTasker(context, this, false).execute(new String[]{fwcommand});
						}
					}
					else if(!DoMoimFirstTasker.isWorking()) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
							new DoMoimFirstTasker(context, this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{fwcommand});
						} else {
							new DoMoimFirstTasker(context, this, false).execute(new String[]{fwcommand});
						}
					}
				}
				else if(action.equals(_context.getString(R.string.BCMSG_POOLING))) {
					final String poolingInfo = intent.getStringExtra("pooling");
					if(MoimService.getInstance() != null) {
						MoimService.getInstance()._ncbinder.handleCommand(action, poolingInfo);
					}
				}
				// 정기 모임 공지알람에 대한...
				else if(action.equals(_context.getString(R.string.BCMSG_MOIM_SCHEDULE_NOTIFY))) {
					// -1 is used when the extra is missing.
					final long msdSeq = intent.getLongExtra("_msdSeq", -1);
					MoimScheduleAlarmUtil.addNotification_MoimScheduleAlarm(_context, msdSeq);
				}
				// 시간대가 변경된 경우 체크해서 서버에 등록이 필요할 수 있다.
				else if(action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					try {
						long timeZoneHoursNew = DateTimeUtil.getGMTOffsetHours();
						long timeZoneSecondsNew = DateTimeUtil.getGMTOffsetSeconds();
						boolean changeTimeZoneSeconds = false;
						// Only a change in the hour offset is sent to the server, together with
						// the stored language. A change in the seconds offset alone, with the same
						// hour value, only shifts local schedules.
						if(timeZoneHoursNew != NMConfiguration.getInstance(_context).getTimeZoneHours()) {
							// 시간대가 변경된 경우는 서버에 다시 등록해야 한다.
							new DoMoimNetWorker(context, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(MoimRequest.IMODE_MOIM_CHANGELANG), NMConfiguration.getInstance(_context).getSlanguageCode(), String.valueOf(timeZoneHoursNew)});
							NMConfiguration.getInstance(_context).setTimeZoneHours(timeZoneHoursNew);
							changeTimeZoneSeconds = true;
						}
						else if(timeZoneSecondsNew != NMConfiguration.getInstance(_context).getTimeZoneSeconds()) {
							// 서버는 동일하지만 디바이스의 시간대가 변경 된 경우... 
							changeTimeZoneSeconds = true;
						}
						if(changeTimeZoneSeconds) {
							MoimScheduleUtil.changeTimeZoneSeconds(_context, timeZoneSecondsNew);
							NMConfiguration.getInstance(_context).setTimeZoneSeconds(timeZoneSecondsNew);
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				// 언어가 변경된 경우 체크해서 서버에 등록이 필요할 수 있다.
				else if(action.equals(Intent.ACTION_LOCALE_CHANGED)) {
					try {
						// The language code is upper-cased before it is compared with the stored
						// code, e.g. ko becomes KO.
						String languageCodeNew = Locale.getDefault().getLanguage().toUpperCase();
						if(languageCodeNew !=null && !languageCodeNew.equals(NMConfiguration.getInstance(_context).getSlanguageCode())) {
							// 언어가 변경된 경우는 서버에 다시 등록해야 한다.
							new DoMoimNetWorker(context, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(MoimRequest.IMODE_MOIM_CHANGELANG), languageCodeNew, String.valueOf(NMConfiguration.getInstance(_context).getTimeZoneHours())});
							// The new code is stored and saved after the request is started, and
							// ChatTools, if present, reloads its data.
							NMConfiguration.getInstance(_context).setSlanguageCode(languageCodeNew);
							NMConfiguration.getInstance(_context).save();
							if(ChatTools.getInstance(_context) != null) {
								ChatTools.getInstance(_context).reloadEmoData();
							}
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				// Catch-up for changes made while nothing was listening, e.g. before a reboot; it
				// runs on whichever broadcast comes first. One CHANGELANG request carries both
				// language and hour offset, so a double change is sent once.
				if(!bCheckTimeAndLang) {
					// 시스템 재부팅 시 한번은 하도록 하자.
					try {
						long timeZoneHoursNew = DateTimeUtil.getGMTOffsetHours();
						long timeZoneSecondsNew = DateTimeUtil.getGMTOffsetSeconds();
						boolean changeTimeZoneHours = false;
						boolean changeTimeZoneSeconds = false;
						// An hour change also implies a seconds change, so local schedules are
						// shifted in either case.
						if(timeZoneHoursNew != NMConfiguration.getInstance(_context).getTimeZoneHours()) {
							changeTimeZoneHours = true;
							changeTimeZoneSeconds = true;
						}
						else if(timeZoneSecondsNew != NMConfiguration.getInstance(_context).getTimeZoneSeconds()) {
							changeTimeZoneSeconds = true;
						}
						if(changeTimeZoneSeconds) {
							MoimScheduleUtil.changeTimeZoneSeconds(_context, timeZoneSecondsNew);
							NMConfiguration.getInstance(_context).setTimeZoneSeconds(timeZoneSecondsNew);
						}
						String languageCodeNew = Locale.getDefault().getLanguage().toUpperCase();
						if(languageCodeNew !=null && !languageCodeNew.equals(NMConfiguration.getInstance(_context).getSlanguageCode())) {
							if(changeTimeZoneHours) {
								// 시간과 언어가 모두 변경된 경우는 서버에 다시 등록해야 한다.
								new DoMoimNetWorker(context, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(MoimRequest.IMODE_MOIM_CHANGELANG), languageCodeNew, String.valueOf(timeZoneHoursNew)});
								NMConfiguration.getInstance(_context).setTimeZoneHours(timeZoneHoursNew);
								NMConfiguration.getInstance(_context).setSlanguageCode(languageCodeNew);
							}
							else {
								// 언어만 변경된 경우는 서버에 다시 등록해야 한다.
								new DoMoimNetWorker(context, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(MoimRequest.IMODE_MOIM_CHANGELANG), languageCodeNew, String.valueOf(NMConfiguration.getInstance(_context).getTimeZoneHours())});
								NMConfiguration.getInstance(_context).setSlanguageCode(languageCodeNew);
							}
							NMConfiguration.getInstance(_context).save();
							if(ChatTools.getInstance(_context) != null) {
								ChatTools.getInstance(_context).reloadEmoData();
							}
						}
						else if(changeTimeZoneHours) {
							// 시간만 변경된 경우는 서버에 다시 등록해야 한다.
							new DoMoimNetWorker(context, null, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(MoimRequest.IMODE_MOIM_CHANGELANG), NMConfiguration.getInstance(_context).getSlanguageCode(), String.valueOf(timeZoneHoursNew)});
							NMConfiguration.getInstance(_context).setTimeZoneHours(timeZoneHoursNew);
						}
						// Reached only when no exception was thrown; otherwise the flag stays
						// false and the next broadcast retries.
						bCheckTimeAndLang = true;
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Clears the whole table rather than dropping old entries, so all throttling restarts after
	 * the 51st distinct string.
	 */
	private void manageFilterPRS() {
		if(_filterPRS.size() > 50) {		//	50개 초과면 전체정리
			_filterPRS.clear();
		}
	}

	/**
	 * Throttle entry; reqtime is the creation time in milliseconds and is what the 60 s check
	 * reads.
	 */
	class _innserPRSData {
		String data = "";
		long reqtime = 0l;
		public _innserPRSData(String data) {
			this.data = data;
			reqtime = System.currentTimeMillis();
		}
	}


	/**
	 * Callback from first-work tasks started with this receiver as listener. After a _1 or _2 run,
	 * it refreshes any open friend and moim lists and restarts the monitor service. It returns
	 * false only when no data is passed.
	 */
	@Override
	public boolean updateUI(int cmdType, String... strData) {
		boolean bok = true;
		if(strData!=null && strData.length>=1) {
			final String cmd = strData[0].trim();
			if(cmd.equals("_1") || cmd.equals("_2")) {
				if(FriendsListFragment.getInstance()!=null) FriendsListFragment.getInstance().refreshUI(2, "refreshData"); 
				if(MoimListFragment.getInstance()!=null) MoimListFragment.getInstance().refreshUI(1, "refreshData"); 
				NMConfiguration.getInstance(_context).startMoimMonitorService(_context);
			}
		}
		else {
			bok = false;
		}
		return bok;
	}

	/**
	 * Responses are not handled here; the result is false.
	 */
	@Override
	public boolean processResponse(int cmdType, String _command, String outmode, Map _resParam) {
		return false;
	}

	@Override
	public void preExecute(int cmdType, String... strData) {}



	/**
	 * Shows or hides the upload-stopped notification on a change of the wifi state, as long as
	 * some jobs of type 99 are pending; with none pending, the notification is hidden.
	 */
	private void addDelNoti(int prevWifi, int newWifi) {
		if(prevWifi != newWifi) {
			Context appContext = _context.getApplicationContext();
			int nSHJob = MoimDBAdapter.getInstance(appContext).getCountSHJob(99);
			if(nSHJob > 0) {
				// 모바일데이터를 통한 파일전송까지 허용한다.
				// 하지만 단, 와이파이전용 전송에 체크시는 적용되지 않도록 주의 해야 한다.
				if(NMConfiguration.getInstance(appContext).getSFileWifiOnly() == 0) {
					if(prevWifi != -1 && newWifi == -1) {
						AndroidTools.showNotify_SFUploadStop(appContext, null, appContext.getString(R.string.msg_sfupload_fail_nonetwork), false);
					}
					else if(newWifi != -1 && AndroidTools.checkAllowSFUploadBattery(appContext) > 10){
						AndroidTools.hideNotify(appContext, AndroidTools.DEF_SFUPLOAD_STOP_ID);
					}
				}
				else {
					// With wifi-only uploads, leaving wifi for no network or for mobile data shows
					// the wifi-only message, and reaching wifi hides it when the battery check
					// exceeds 10.
					if(prevWifi == 1 && newWifi == -1) {
						AndroidTools.showNotify_SFUploadStop(appContext, null, appContext.getString(R.string.msg_sfupload_fail_wifionly), false);
					}
					if(prevWifi == 1 && newWifi == 0) {
						AndroidTools.showNotify_SFUploadStop(appContext, null, appContext.getString(R.string.msg_sfupload_fail_wifionly), false);
					}
					else if(newWifi == 1 && AndroidTools.checkAllowSFUploadBattery(appContext) > 10){
						AndroidTools.hideNotify(appContext, AndroidTools.DEF_SFUPLOAD_STOP_ID);
					}
				}
			}
			else {
				AndroidTools.hideNotify(appContext, AndroidTools.DEF_SFUPLOAD_STOP_ID);
			}
		}
	}
}

/*
 * Watches power and battery broadcasts for a logged-in user (UOPK above 0) and keeps an on/off
 * flag, allowSFBattery, driven by them. Each path reduces the state to one integer,
 * presentBattery. A value below 10 while the flag is on turns it off, halts PunchClient and may
 * post a stop notification. A value above 0 while the flag is off turns it back on and may hide
 * that notification. Both transitions also start a DoChatNetWorker in IMODE_CHAT_RECVMSG mode, and
 * any exception is logged and swallowed.
 */
package com.melrenia.nearbig.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.melrenia.nearbig.R;
import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.db.MoimDBAdapter;
import com.melrenia.nearbig.protocol.ChatRequest;
import com.melrenia.nearbig.worker.DoChatNetWorker;
import com.melrenia.punch.PunchClient;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.NetUtils;

public class BatteryMonitorReceiver extends BroadcastReceiver {
	
	private static final String _TAG = "BatteryMonitorReceiver";

	public static final String CHANGE_BATTERY_SETTING = "com.melrenia.BatteryMonitorReceiver.CHANGE_BATTERY_SETTING";
	
	private Context _context;
	/**
	 * Starts true. It lives on this receiver instance, so its value carries between broadcasts
	 * only while the same instance receives them.
	 */
	private boolean allowSFBattery = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this._context = context;
		try {
			NMConfiguration config = NMConfiguration.getInstance(this._context);
			String action = intent.getAction();

			if( config.getUOPK() > 0 ) {
				if( action.equals(Intent.ACTION_POWER_DISCONNECTED) ) {
					if (allowSFBattery) {
						// For plug events the value comes from
						// AndroidTools.checkAllowSFUploadBattery instead of intent extras, but the
						// same thresholds apply.
						int presentBattery = AndroidTools.checkAllowSFUploadBattery(this._context);
						if (presentBattery < 10) {
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								// From API 11 the task goes to THREAD_POOL_EXECUTOR so it can run
								// alongside other AsyncTasks; older versions fall back to execute.
								new DoChatNetWorker(this._context, null, false, null, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), "" });
				
							} else {
								new DoChatNetWorker(this._context, null, false, null, !DoChatNetWorker.canWork()).execute(new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), "" });
							}
							PunchClient.getInstance(this._context).halt(0L, 0L);
							this.allowSFBattery = false;
							addNoti(presentBattery);
						}
					}
				} else if( action.equals(Intent.ACTION_POWER_CONNECTED)) {
					// Re-enabling only happens from the disabled state, so repeated connect events
					// while the flag is on do nothing.
					if (!allowSFBattery) {
						int presentBattery = AndroidTools.checkAllowSFUploadBattery(this._context);
						if (presentBattery > 0) {
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								new DoChatNetWorker(this._context, null, false, null, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), "" });
							} else {
								new DoChatNetWorker(this._context, null, false, null, !DoChatNetWorker.canWork()).execute(new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), "" });
							}
							this.allowSFBattery = true;
							delNoti();
						}
					}
				} else if(action.equals(Intent.ACTION_BATTERY_CHANGED) || action.equals(CHANGE_BATTERY_SETTING)) {
					int allowLimit = config.getAllowSFUploadRechangeOnly();
					int allowBatterLimit = config.getAllowSFUploadBetteryPercent();
	
					int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
					boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
					
					// EXTRA_PLUGGED defaults to -1 when absent. A full battery counts as charging
					// only if a power source is plugged in.
					boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
			                plugged > 0 && status == BatteryManager.BATTERY_STATUS_FULL;
			        // While charging, presentBattery stays 100, which is at least 10 and above 0,
			        // so charging can only keep or restore the enabled state.
			        float batteryPct = 0;
			        int presentBattery = 100;
			        if (!isCharging) {
			            // The percent is level/scale truncated; for example, level 45 of scale 100
			            // gives 45. When getAllowSFUploadRechangeOnly returns 1, the value is
			            // forced to -100 whenever the device is not charging. Otherwise a percent
			            // below getAllowSFUploadBetteryPercent is negated: with a limit of 50, 45
			            // becomes -45 and falls under 10, while 80 stays 80.
			            batteryPct = level / (float) scale;
			            presentBattery = (int)(batteryPct*100);
	
			            if (allowLimit == 1) {
			            	presentBattery = -100;
			            } else {
			            	if (allowBatterLimit > presentBattery) {
			            		presentBattery *= -1;
			            	}
			            }
			        }
					
			        
			        // The thresholds differ: below 10 disables and above 0 enables. A value from 1
			        // to 9 therefore disables when the flag is on and enables when it is off.
			        if (allowSFBattery) {
			        	if (presentBattery < 10) {
			        		if (android.os.Build.VERSION.SDK_INT >= 11) {
			        			new DoChatNetWorker(this._context, null, false, null, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
			        					new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), "" });
			        			
			        		} else {
			        			new DoChatNetWorker(this._context, null, false, null, !DoChatNetWorker.canWork()).execute(new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), "" });
			        		}
			        		PunchClient.getInstance(this._context).halt(0L, 0L);
			        		this.allowSFBattery = false;
			        		addNoti(presentBattery);
			        	}
			        } else {
			        	if (presentBattery > 0) {
			        		if (android.os.Build.VERSION.SDK_INT >= 11) {
								new DoChatNetWorker(this._context, null, false, null, !DoChatNetWorker.canWork()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), "" });
							} else {
								new DoChatNetWorker(this._context, null, false, null, !DoChatNetWorker.canWork()).execute(new String[] { Integer.toString(ChatRequest.IMODE_CHAT_RECVMSG), "" });
							}
			        		this.allowSFBattery = true;
			        		delNoti();
			        	}
			        }
				}
			}
		} catch (Exception e) {
			Log.e(_TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Posts the stop notification only when getCountSHJob(99) is above 0. Its text names either
	 * the recharge-only setting or the configured battery percent, depending on
	 * getAllowSFUploadRechangeOnly.
	 */
	private void addNoti(int batLavel) {
		int nSHJob = MoimDBAdapter.getInstance(this._context).getCountSHJob(99);
		if(nSHJob > 0) {
			if (NMConfiguration.getInstance(this._context).getAllowSFUploadRechangeOnly() == 1) {
				AndroidTools.showNotify_SFUploadStop(this._context, null, this._context.getString(R.string.msg_sfupload_fail_poweronly), false);
			} else {
				AndroidTools.showNotify_SFUploadStop(this._context, null, this._context.getString(R.string.msg_sfupload_fail_batterlimit,"" +NMConfiguration.getInstance(this._context).getAllowSFUploadBetteryPercent()), false);
			}
		}
	}
	/**
	 * Hides the stop notification when Wi-Fi is connected or getSFileWifiOnly is 0. Otherwise it
	 * hides it only when that setting is exactly 1 and the Wi-Fi access point state reads enabled,
	 * and leaves it shown in every other case.
	 */
	private void delNoti() {
		
		if ( !NetUtils.isWifiConnected(this._context) && NMConfiguration.getInstance(this._context).getSFileWifiOnly() != 0) {
			if (NMConfiguration.getInstance(this._context).getSFileWifiOnly() == 1 && (NetUtils.getWifiAPState(this._context) == NetUtils.WIFI_AP_STATE_ENABLED)) {
				AndroidTools.hideNotify(this._context, AndroidTools.DEF_SFUPLOAD_STOP_ID);
			}
		} else {
			AndroidTools.hideNotify(this._context, AndroidTools.DEF_SFUPLOAD_STOP_ID);
		}
	}
}

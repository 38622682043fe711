/*
 * Receives GCM pushes: a registration stores the device token in NMConfiguration, and each
 * message's string extras are read, msg is URL-decoded as UTF-8, and all of it goes to
 * handleMessage. Dispatch happens only while logged in (UOPK above 0), and the first matching
 * branch of the if-else chain wins. Login commands go straight to the running MoimService binder
 * when an instance exists, otherwise they are broadcast to MoimReceiver. Sync work for chat, moim
 * and J messages runs only after the firstWorkJob step has passed 8.
 */
package com.melrenia.nearbig;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.melrenia.nearbig.conf.NMConfiguration;
import com.melrenia.nearbig.listener.AsyncTaskerUIListener;
import com.melrenia.nearbig.service.MoimReceiver;
import com.melrenia.nearbig.service.MoimService;
import com.melrenia.nearbig.worker.DoJiinNetWorker;
import com.melrenia.nearbig.worker.DoMoimNetWorker;
import com.melrenia.nearbig.protocol.JiinRequest;
import com.melrenia.nearbig.protocol.MoimRequest;
import com.melrenia.util.AndroidTools;
import com.melrenia.util.NetUtils;
import com.melrenia.util.PropertyUtil;
import com.melrenia.util.ToolTip;
import com.google.android.gcm.GCMBaseIntentService;

import java.net.URLDecoder;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * The only sender id returned from getSenderIds.
	 */
	String SENDER_ID = "nearbig";
	
	@Override
	protected void onRegistered(Context ctx, String registration) {
		Log.e("moimGCM", "handleRegistration");
		if (registration != null) {
			Log.e("moimGCM", "registered");
			
			// A null registration is ignored and the stored token is left unchanged.
			NMConfiguration.getInstance(ctx).setDeviceToken(registration);
		}
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// 강제로 등록 취소된 경우..
		Log.e("moimGCM", "unregistered");
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		String service=intent.getStringExtra("s");
		String av=intent.getStringExtra("av");
		String msg=intent.getStringExtra("msg");
		String rm=intent.getStringExtra("rm");
		String mi=intent.getStringExtra("mi");
		String bno=intent.getStringExtra("bno");
		String gpk=intent.getStringExtra("gpk");
		String tuopk=intent.getStringExtra("tuopk");
		
		// If decoding fails, msg stays in its received, still-encoded form.
		if (msg != null) {
			try {
				// 받을때 다시 URL 디코딩 그리고 캐릭터셋 설정도 해줘야 한글이 깨져서 오지 않는다.
				msg=URLDecoder.decode(msg, "UTF-8");
			} catch (Exception ee) {
			
			}
		}
		
		String ft=intent.getStringExtra("ft");
		
		handleMessage(context, service, av, msg, rm, mi, bno, gpk, tuopk, ft);
	}
	
	@Override
	protected void onError(Context context, String error) {
		Log.e("moimGCM", "error:" + error);
		Toast.makeText(context, "error:" + error, 5000).show();
	}
	
	public GCMIntentService() {
		Log.e("moimGCM", "GCMIntentService Create.");
	}

	// 부모 메소드에서 직접 참조하는 방식으로 동작되어 SENDER를 등록해야 한다. 
	@Override
	protected String[] getSenderIds(Context context) {
		String[] ids={SENDER_ID};
	
		return ids;
	}
	
	private void handleMessage(Context context, String service, String av, String msg, String rm, String mi, String bno, String gpk, String tuopk, String ft) {
		NMConfiguration conf = NMConfiguration.getInstance(context);
		// Set first so the NeMoimActivity.getContext calls in the Wi-Fi branch have a context to
		// return.
		NeMoimActivity.setContextAss(context);
		
		// 로그인이 되어 있는 상태에서만 동작하도록 한다.
		if (conf.getUOPK() > 0) {
			// Stored progress value, default 0, that gates the sync branches at the end.
			int _firstWorkJobStep = PropertyUtil.getInstance(context).getPropertyInt("firstWorkJob", 0);
			
			// Checked before any service test, so any message with av "F" only shows a
			// notification.
			if ("F".equals(av)) {
				// 알림만 하고 끝난다.
				AndroidTools.showNotify(context, service, av, msg, rm, mi, bno, gpk, tuopk, ft);
			} else if ("P".equals(service)) {
				/////////////////////////////////////////////////////
				// 점유 이동을 할 경우..
				if (MoimService.getInstance() != null) {
					// tuopk goes through String.valueOf, so a missing extra is sent as the text
					// "null".
					MoimService.getInstance()._ncbinder.handleCommand(getString(R.string.BCMSG_P2PLOGIN), "99", String.valueOf(tuopk));
				} else {
					Intent it=new Intent(getString(R.string.BCMSG_P2PLOGIN));
					it.setClass(this, MoimReceiver.class);
					it.putExtra("from", 99);
					it.putExtra("tuopk", tuopk);
					sendBroadcast(it);
				}
			} else if ("C".equals(service) && "-4".equals(rm)) {
				if (MoimService.getInstance() != null) {
					MoimService.getInstance()._ncbinder.handleCommand(getString(R.string.BCMSG_P2PLOGIN), "-4");
				} else {
					Intent it=new Intent(getString(R.string.BCMSG_P2PLOGIN));
					it.setClass(this, MoimReceiver.class);
					it.putExtra("from", -4);
					sendBroadcast(it);
				}
			} else if (("C".equals(service) && "-3".equals(rm)) || "F".equals(service)) {
				///////////////////////////////////////////////////////
				// 채팅 로그인을 하라는 메시지를 보낸다.
				if (MoimService.getInstance() != null) {
					MoimService.getInstance()._ncbinder.handleCommand(getString(R.string.BCMSG_CHAT_LOGIN));
				} else {
					Intent it=new Intent(getString(R.string.BCMSG_CHAT_LOGIN));
					it.setClass(this, MoimReceiver.class);
					sendBroadcast(it);
				}
			} else if ("J".equals(service) && gpk != null && "101".equals(gpk)) {
				// Without Wi-Fi the message is dropped and no notification is shown.
				if (NetUtils.isWifiConnected(context)) {
					/////////////////////////////////////////////////////
					// Wi-Fi 연결 시 주변 알림을 띄운다.
					int notiID = AndroidTools.getExtNotiID(101);
					Intent it = new Intent(NeMoimActivity.getContext(), NearFriendActivity.class);
						
					// SINGLE_TOP reuses a NearFriendActivity already at the top instead of
					// stacking a new one.
					it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					it.putExtra("_execMode", NearbigDef.EXEC_NFTYPE_WIFI);
					it.putExtra("_targetType", 0);// THAT_NEAR
					
					AndroidTools.showNotify(NeMoimActivity.getContext(), notiID, "J", gpk, it, null, msg, true);
				}
			} else if ("B".equals(service) && "Y".equals(av)) {
				/////////////////////////////////////////////////////
				// 알림만 한다.
				AndroidTools.showNotify(context, service, av, msg, rm, mi, bno, gpk, tuopk, ft);
			} else if (_firstWorkJobStep > 8) {
				/////////////////////////
				// 1. 채팅에 관련한 처리이다.
				if ("C".equals(service) || "F".equals(service)) {
					// mi is read as a long with default 0; against a sync sequence of 100, mi
					// "120" requests a login, mi "90" does nothing, and 0 or below always requests
					// one.
					long lmi = ToolTip.getLongValue(mi, 0);
					if (lmi <= 0 || lmi > NMConfiguration.getInstance(context).getSyncChatSEQ()) {
						// 로그인을 요청한다.
						Intent it=new Intent(getString(R.string.BCMSG_CHAT_LOGIN));
						it.setClass(this, MoimReceiver.class);
						it.putExtra("from", -4);
						sendBroadcast(it);
					}
				} 
				
				/////////////////////////
				// 2. 모임에 관련한 처리이다.
				if ("M".equals(service)) {
					// 강제로 동기화한다.
					AsyncTaskerUIListener moimListener = null;
												
					// The listener stays null when no NeMoimActivity exists, and the worker is
					// started with it anyway.
					if (NeMoimActivity.getInstance() != null) 
						moimListener = NeMoimActivity.getInstance().getMoimUIListener();
					
					if (DoMoimNetWorker.canWork() && _firstWorkJobStep >= 4) {
						// From API 11 the worker runs on the thread pool executor so it can run in
						// parallel with other tasks; older versions use plain execute.
						if (android.os.Build.VERSION.SDK_INT >= 11) 
							(new DoMoimNetWorker(context, moimListener, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(MoimRequest.IMODE_MOIM_LOGIN));
						else 
							(new DoMoimNetWorker(context, moimListener, false)).execute(Integer.toString(MoimRequest.IMODE_MOIM_LOGIN));
					}
				} 
				
				/////////////////////////
				// 3. J 서비스에 대한 처리이다.
				if ("J".equals(service) && DoJiinNetWorker.canWork() && _firstWorkJobStep >= 3) {
					// Same API split as the moim worker, with FriendsListFragment's current
					// instance as the UI listener.
					if (android.os.Build.VERSION.SDK_INT >= 11) 
						(new DoJiinNetWorker(context, FriendsListFragment.getInstance(), false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(JiinRequest.IMODE_JIIN_LOGIN));
					else 
						(new DoJiinNetWorker(context, FriendsListFragment.getInstance(), false)).execute(Integer.toString(JiinRequest.IMODE_JIIN_LOGIN));
				}
			}
		}
    }
}
